/*
 * Models a content provider with an image, a name, an id, a list of content elements and a list of
 * categories without duplicates, and exposes it as an alphabetical list item. Two orderings exist.
 * compareTo compares raw names case-sensitively, while ProviderComparatorDisplayName compares
 * upper-cased names with the default locale's collation. The copy constructor shares the source's
 * lists.
 */
package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CMSProvider implements Comparable<CMSProvider>, IAlphabeticalListItem {

    /**
     * The Collator is created once, when this static comparator is initialized, so it keeps the
     * locale in effect at that moment. Upper-casing first makes "abc" and "ABC" compare equal.
     * Names must be non-null, or toUpperCase throws.
     */
    public static Comparator<CMSProvider> ProviderComparatorDisplayName = new Comparator<CMSProvider>()
    {
        Collator myCollator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(CMSProvider o1, CMSProvider o2)
        {
            String s1 = o1.getName();
            String s2 = o2.getName();
            String u1 = s1.toUpperCase();
            String u2 = s2.toUpperCase();
            return myCollator.compare(u1, u2);
        }
    };

    private String encodedImage, imageLink, name, id;
    private List<CMSContentElement> content = new ArrayList<>();
    private List<ProviderCategory> mCategories = new ArrayList<>();

    public CMSProvider() {
        content = new ArrayList<CMSContentElement>();
    }

    /**
     * The content and category lists come from the field initializers, so they start empty rather
     * than null.
     */
    public CMSProvider(String inImageLink, String inName) {
        this.imageLink = inImageLink;
        this.name = inName;
    }

    /**
     * Copies references, not contents. The new provider uses the same content and category lists,
     * so an element or category added to either provider shows up in both.
     */
    public CMSProvider(CMSProvider inProvider) {
        this.imageLink = inProvider.getImageLink();
        this.name = inProvider.getName();
        this.content = inProvider.getContent();
        this.mCategories = inProvider.getCategories();
        this.encodedImage = inProvider.getEncodedImage();
        this.id = inProvider.getId();
    }

    @Override
    public String getEncodedImage() {
        return encodedImage;
    }

    public void setEncodedImage(String inEncodedImage) {
        encodedImage = inEncodedImage;
    }

    @Override
    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String inImageLink) {
        imageLink = inImageLink;
    }
    @Override
    public String getName() {
        return name;
    }

    public void setName(String inName) {
        name = inName;
    }

    public List<CMSContentElement> getContent()
    {
        return content;
    }

    public void addContentElement(CMSContentElement inElement)
    {
        content.add(inElement);
    }

    /**
     * A plain provider has no single category and returns null; CMSProviderWithCategory overrides
     * this.
     */
    public ProviderCategory getCategory() {
        return null;
    }

    /**
     * getImageUri, getServiceProviderType, getValue and getPresenceStatus all return null for a
     * provider, so list code must accept null for them.
     */
    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.PROVIDER;
    }

    @Override
    public ServiceProviderType getServiceProviderType() {
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Uses String.compareTo, so names are ordered by character code and case matters: "Zeta" sorts
     * before "alpha".
     */
    @Override
    public int compareTo(CMSProvider o) {
        if (this.getName() != null && o.getName() != null)
            return this.getName().compareTo(o.getName());
        return -1;
    }

    @Override
    public IMSharpContact.PresenceStatus getPresenceStatus() {
        return null;
    }

    /**
     * Adds a category only if no equal ProviderCategory is present, so each category appears once.
     */
    public void addCategory(ProviderCategory inCategory){
        if(!mCategories.contains(inCategory)) {
            mCategories.add(inCategory);
        }
    }

    public List<ProviderCategory> getCategories() {
        return mCategories;
    }
}
