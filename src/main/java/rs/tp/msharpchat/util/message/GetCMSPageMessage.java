/*
 * Fetches one full CMS page, identified by a provider id and a content element id, and parses the
 * reply into a CMSPage. getXmlContent sends the two ids nested as provider/id and
 * provider/element/id. initMessage creates a fresh CMSPage on every call, then copies the title,
 * text, image link, encoded image, date, link, comment count, comments-enabled flag and preview
 * comments from each page child of a getcmspage element. getPage returns null until initMessage
 * has run once.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

import rs.tp.msharpchat.model.CMSComment;
import rs.tp.msharpchat.model.CMSPage;

public class GetCMSPageMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "getcmspage";
    public static final String NAMESPACE = "tp.rs.getcmspage";

    public static final String PROVIDER_TAG = "provider";
    public static final String PROVIDER_ID_TAG = "id";
    public static final String ELEMENT_TAG = "element";
    public static final String ELEMENT_ID_TAG = "id";

    public static final String PAGE_TAG = "page";
    public static final String PAGE_IMAGE_TAG = "imagelink";
    public static final String PAGE_NAME_TAG = "title";
    public static final String PAGE_TEXT_TAG = "text";
    public static final String PAGE_DATE_TAG = "date";
    public static final String PAGE_LINK_TAG = "link";
    public static final String PAGE_ENCODED_FILE_TAG = "encoded_file";
    public static final String PAGE_COMMENTS_TAG = "comments";
    public static final String PAGE_COMMENT_TAG = "comment";
    public static final String PAGE_COMMENTS_COUNT_TAG = "comments_count";
    public static final String PAGE_COMMENTS_ENABLED_TAG = "comments_enabled";

    private String provider;
    /**
     * Replaced, not cleared, on every initMessage, so a page obtained from an earlier getPage call
     * keeps its old contents.
     */
    private CMSPage page;
    private String contentElement;

    public GetCMSPageMessage() {

    }

    public String getXmlContent() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(createTag(PROVIDER_TAG));

        buffer.append(createTag(PROVIDER_ID_TAG));
        buffer.append(createEscapeString(provider));
        buffer.append(createEndTag(PROVIDER_ID_TAG));

        buffer.append(createTag(ELEMENT_TAG));

            buffer.append(createTag(ELEMENT_ID_TAG));
                // Nesting under element is the only thing separating this id from the provider id,
                // which uses the same "id" tag name.
                buffer.append(createEscapeString(contentElement));
            buffer.append(createEndTag(ELEMENT_ID_TAG));

        buffer.append(createEndTag(ELEMENT_TAG));

        buffer.append(createEndTag(PROVIDER_TAG));
        

        return buffer.toString();
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {

        // Created even when inData is null or empty. After any parse, getPage therefore returns a
        // non-null page, whose fields keep the CMSPage defaults when the reply holds no page data.
        page = new CMSPage();

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();
                    for (IQChildElement messageElement : messageElements) {

                        // Several page children, or several getcmspage elements, all write into
                        // the same CMSPage. Single-valued fields take the last value seen, and
                        // preview comments accumulate.
                        if (messageElement.getName().equals(PAGE_TAG)) {

                            List<IQChildElement> pageElements = messageElement.getChildren();

                            for (IQChildElement pageElement : pageElements) {

                                if (pageElement.getName().equals(PAGE_IMAGE_TAG)) {
                                    page.setImageLink(pageElement.getValue());
                                }

                                if (pageElement.getName().equals(PAGE_NAME_TAG)) {
                                    page.setTitle(pageElement.getValue());
                                }

                                if (pageElement.getName().equals(PAGE_TEXT_TAG)) {
                                    page.setText(pageElement.getValue());
                                }

                                if (pageElement.getName().equals(PAGE_DATE_TAG)) {
                                    try {
                                        // The date is parsed as a long, e.g. "1500" gives 1500. A
                                        // missing tag leaves the CMSPage default, while a present
                                        // but non-numeric value is set to 0.
                                        page.setDate(Long.parseLong(pageElement.getValue()));
                                    } catch (NumberFormatException inEx) {
                                        page.setDate(0L);
                                    }
                                }

                                if (pageElement.getName().equals(PAGE_LINK_TAG)) {
                                    page.setLink(pageElement.getValue());
                                }

                                if (pageElement.getName().equals(PAGE_ENCODED_FILE_TAG)) {
                                    page.setEncodedImage(pageElement.getValue());
                                }

                                if (pageElement.getName().equals(PAGE_COMMENTS_COUNT_TAG)) {
                                    try {
                                        // Same scheme as the date: "12" gives 12 and "twelve"
                                        // gives 0. The count comes from the reply and is
                                        // independent of how many preview comments are listed
                                        // under comments.
                                        page.setCommentsCount(Integer.parseInt(pageElement.getValue()));
                                    } catch (NumberFormatException inEx) {
                                        page.setCommentsCount(0);
                                    }
                                }
                                
                                if (pageElement.getName().equals(PAGE_COMMENTS_TAG)) {

                                    List<IQChildElement> commentElements = pageElement.getChildren();

                                    for (IQChildElement commentElement : commentElements) {

                                        if (commentElement.getName().equals(PAGE_COMMENT_TAG)) {

                                            CMSComment comment = new CMSComment();
                                            comment.setText(commentElement.getValue());
                                            // Appends to the list the page itself returns, so the
                                            // text lands in the page's own preview list; this
                                            // class keeps no separate list.
                                            page.getPreviewComments().add(comment);
                                        }
                                    }
                                }

                                if (pageElement.getName().equals(PAGE_COMMENTS_ENABLED_TAG)) {
                                    try {
                                        // Boolean.parseBoolean yields true only for "true" in any
                                        // letter case, so "yes" or an empty value disables
                                        // comments.
                                        page.setCommentsEnabled(Boolean.parseBoolean(pageElement.getValue()));
                                    } catch (Exception inEx) {
                                        page.setCommentsEnabled(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String getTo() {
        return null;
    }

    public String getFrom() {
        return null;
    }

    public IMSharpSystemMessageType getMessageType() {
        return GET_MESSAGE;
    }

    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    public String getMessageName() {
        return MESSAGE_NAME;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String inProvider) {
        provider = inProvider;
    }

    public String getContentElement() {
        return contentElement;
    }

    public void setContentElement(String inContentElement) {
        contentElement = inContentElement;
    }

    /**
     * Null before the first initMessage call; afterwards it is the page built by the most recent
     * call.
     */
    public CMSPage getPage() {
        return page;
    }
}
