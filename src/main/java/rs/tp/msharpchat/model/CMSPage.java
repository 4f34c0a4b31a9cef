package rs.tp.msharpchat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One CMS page of a provider: either a full page from a page request or a new-page entry from a
 * CMS notification, where the page name is kept as the title.
 */
public class CMSPage
{
    private String id, title, category, imageLink, text, link, encodedImage;
    private long date;
    private int commentsCount;
    private boolean commentsEnabled;
    private List<CMSComment> previewComments = new ArrayList<>();

    public CMSPage() {}

    public CMSPage(String inId, String inName, String inCategory) {
        id = inId;
        title = inName;
        category = inCategory;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String inTitle) {
        title = inTitle;
    }

    public String getCategory() {
        return category;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String inImageLink) {
        imageLink = inImageLink;
    }

    public String getText() {
        return text;
    }

    public void setText(String inText) {
        text = inText;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long inDate) {
        date = inDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String inLink) {
        link = inLink;
    }

    public void setEncodedImage(String inEncodedImage) {
        encodedImage = inEncodedImage;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int inCommentsCount) {
        commentsCount = inCommentsCount;
    }

    public boolean getCommentsEnabled() {
        return commentsEnabled;
    }

    public void setCommentsEnabled(boolean inCommentsEnabled) {
        commentsEnabled = inCommentsEnabled;
    }

    public List<CMSComment> getPreviewComments() {
        return previewComments;
    }
}
