/*
 * Reads a CMS notification from the parsed child elements of an incoming packet and exposes its
 * fields through getters; it builds no outgoing content. initMessage scans each top-level element
 * named cmsnotification and copies the CMS id, name, category, new-content count and a list of new
 * pages from its children into fields, which the getters then return. The fields are reset at the
 * start of each initMessage call, so only the last parse is visible. If several matching top-level
 * elements arrive, their values overwrite one another and the later one wins.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.model.CMSPage;

public class CMSNotificationMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "cmsnotification";
    public static final String NAMESPACE = "tp.rs.cmsnotification";

    public static final String CMS_ID_TAG = "cmsid";
    public static final String CMS_PAGE_ID_TAG = "pageid";
    public static final String CMS_NAME_TAG = "cmsname";
    public static final String CMS_COUNT_VALUE_TAG = "cmsnewcount";

    public static final String CMS_PAGES_TAG = "newpages";
    public static final String CMS_PAGE_TAG = "newpage";
    public static final String CMS_CATEGORY_TAG = "cms_category";
    public static final String CMS_PAGE_NAME_TAG = "pagename";
    public static final String CMS_PAGE_CATEGORY_TAG = "page_category";

    /**
     * Holds 0 until a parse finds a numeric cmsid child, and is also 0 when that child cannot be
     * parsed.
     */
    private int cmsId;
    private String cmsName;
    private String cmsCategory;

    private int newContentCount;

    private List<CMSPage> newPages;

    @Override
    public void initMessage(List<IQChildElement> inData) {

        // Reset first so a reused instance never carries values from a previous packet. Every
        // getter then returns a non-null default (0, empty string or empty list) when inData is
        // null or empty, or lacks the expected tags.
        cmsId = 0;
        cmsName = "";
        cmsCategory = "";

        newContentCount = 0;
        newPages = new ArrayList<CMSPage>();

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();
                    for (IQChildElement messageElement : messageElements) {

                        // The tag checks are separate ifs, not else-ifs, so each child is tested
                        // against every name. Children that match no name are ignored, and a
                        // repeated tag overwrites the earlier value.
                        if (messageElement.getName().equals(CMS_ID_TAG)) {
                            try {
                                // A non-numeric value such as "abc" throws NumberFormatException,
                                // which is caught below and mapped to 0, the same value a missing
                                // tag leaves.
                                cmsId = Integer.parseInt(messageElement.getValue());
                            } catch (NumberFormatException inEx) {
                                cmsId = 0;
                            }
                        }
                        if (messageElement.getName().equals(CMS_CATEGORY_TAG)) {
                            cmsCategory = messageElement.getValue();
                        }
                        if (messageElement.getName().equals(CMS_NAME_TAG)) {
                            cmsName = messageElement.getValue();
                        }
                        if (messageElement.getName().equals(CMS_PAGES_TAG)) {
                            List<IQChildElement> children = messageElement.getChildren();

                            for (IQChildElement element : children) {

                                if (element.getName().equals(CMS_PAGE_TAG)) {
                                    List<IQChildElement> elementChildren = element.getChildren();

                                    // pageId starts as null rather than empty so that a newpage
                                    // entry lacking a pageid child can be detected. Name and
                                    // category default to empty strings when their tags are
                                    // missing.
                                    String pageId = null;
                                    String category = "";
                                    String name = "";

                                    for (IQChildElement childrenElement : elementChildren) {

                                        if (childrenElement.getName().equals(CMS_PAGE_ID_TAG)) {
                                            pageId = childrenElement.getValue();
                                        }

                                        if (childrenElement.getName().equals(CMS_PAGE_NAME_TAG)) {
                                            name = childrenElement.getValue();
                                        }

                                        if (childrenElement.getName().equals(CMS_PAGE_CATEGORY_TAG)) {
                                            category = childrenElement.getValue();
                                        }
                                    }

                                    // pages without an id are skipped
                                    if (pageId != null) {
                                        newPages.add(new CMSPage(pageId, name, category));
                                    }
                                }
                            }
                        }
                        if (messageElement.getName().equals(CMS_COUNT_VALUE_TAG)) {
                            try {
                                // Same fallback as for cmsid: "7" gives 7, while an empty or
                                // non-numeric value gives 0.
                                newContentCount = Integer.parseInt(messageElement.getValue());
                            } catch (NumberFormatException inEx) {
                                newContentCount = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getXmlContent() {

        // No content is serialized; the fields are filled only by initMessage.
        return "";
    }

    @Override
    public IMSharpSystemMessageType getMessageType() {

        return GET_MESSAGE;
    }

    /**
     * Returns the list built by the last initMessage itself, not a copy, so changes a caller makes
     * to it show up in this message.
     */
    public List<CMSPage> getNewPages() {
        return newPages;
    }

    public int getCmsId() {
        return cmsId;
    }

    public String getCmsName() {
        return cmsName;
    }

    public String getCmsCategory() {
        return cmsCategory;
    }

    public int getNewContentCount() {
        return newContentCount;
    }

    public String getTo() {
        return null;
    }

    public String getFrom() {
        return null;
    }

    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    public String getMessageName() {
        return MESSAGE_NAME;
    }
}
