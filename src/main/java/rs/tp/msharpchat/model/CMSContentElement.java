/*
 * Represents one content item published by a provider and exposes it through
 * IConversationContentItem, so it can be listed alongside conversations. It is built with only the
 * provider id; the title, images, preview, date and flags are filled in later by setters. The
 * important flag decides the importance level reported to lists, and compareTo sorts elements
 * newest first.
 */
package rs.tp.msharpchat.model;

import android.net.Uri;

import java.util.Date;
import java.util.List;

public class CMSContentElement implements Comparable<CMSContentElement>, IConversationContentItem {

    private  String contentShortPreview;
    private String encodedImage, title, id, category;
    private String imageLink;
    private Date contentDate;

    private String providerName;
    private String providerImageLink;
    private String providerId;
    private boolean important;
    private boolean read;

    /**
     * Starts as neither important nor read; every other field except the provider id stays null
     * until it is set.
     */
    public CMSContentElement(String inProviderId) {
        this.providerId = inProviderId;
        important = false;
        read = false;
    }

    /**
     * The title also serves as the display name.
     */
    @Override
    public String getName() { return title;}


    public String getEncodedImage() { return encodedImage; }

    //vraca id proider kome pripadaju ove vesti da se moze videti sa kim je razgovor
    @Override
    public String getContentProviderId()
    {
        return providerId;
    }

    /**
     * There is no local image URI; images come from getImageLink or getEncodedImage.
     */
    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.CONTENT_ELEMENT;
    }

    /**
     * Returns null rather than an empty list, so callers that read participants must handle null.
     */
    @Override
    public List<Contact> getParticipants() {
        return null;
    }

    @Override
    public ImportanceLevel getImportanceLevel() {
        // Only two importance levels are ever produced: MOST_IMPORTANT when the element is flagged
        // important, and NOT_IMPORTANT otherwise.
        if (important)
            return ImportanceLevel.MOST_IMPORTANT;
        return ImportanceLevel.NOT_IMPORTANT;
    }

    @Override
    public boolean isSingleConversation() {
        return false;
    }

    @Override
    public Date getDate()
    {
        return contentDate;
    }

    public void setEncodedImage(String inEncodedImage)
    {
        this.encodedImage = inEncodedImage;
    }

    @Override
    public String getImageLink()
    {
        return imageLink;
    }

    public void setImageLink(String inImageLink)
    {
        this.imageLink = inImageLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getContentShortPreview() {
        return contentShortPreview;
    }

    public void setContentShortPreview(String contentShortPreview) {
        this.contentShortPreview = contentShortPreview;
    }

    public void setContentDate (Date inContentDate){
        contentDate = inContentDate;
    }

    /**
     * Returns the same value as getDate.
     */
    public Date getContentDate()
    {
        return this.contentDate;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String inContentProviderName) {
        providerName = inContentProviderName;
    }

    @Override
    public String getProviderImageLink() {
        return providerImageLink;
    }

    public void setProviderImageLink(String inProviderImageLink) {
        providerImageLink = inProviderImageLink;
    }



    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Reverses the natural date order by comparing the other element's date with this one. If this
     * element is dated a day before another, the result is positive and this element sorts after
     * it. Both dates must be non-null, or Date.compareTo throws NullPointerException.
     */
    @Override
    public int compareTo(CMSContentElement another) {
        //noviji sadrzaj ide prvi
        return another.getContentDate().compareTo(this.contentDate);
    }
}
