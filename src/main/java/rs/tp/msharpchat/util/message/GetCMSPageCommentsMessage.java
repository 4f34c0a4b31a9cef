/*
 * Asks for the comments on one content element of a provider and collects them as CMSComment
 * objects. setProvider and setContentElement supply the two ids, which getXmlContent nests as
 * provider/id and provider/element/id. initMessage then clears the comment list and adds one
 * comment for each comment child of a getcmspagecomments element, in the order the reply gives
 * them.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.model.CMSComment;

public class GetCMSPageCommentsMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "getcmspagecomments";
    public static final String NAMESPACE = "tp.rs.getcmspagecomments";

    public static final String PROVIDER_TAG = "provider";
    public static final String PROVIDER_ID_TAG = "id";
    public static final String ELEMENT_TAG = "element";
    /**
     * Shares the tag name "id" with PROVIDER_ID_TAG. The two are told apart only by nesting: the
     * provider id sits directly under provider, and the element id sits under element.
     */
    public static final String ELEMENT_ID_TAG = "id";
    public static final String COMMENT_TEXT_TAG = "comment";


    private String provider;
    private ArrayList<CMSComment> comments;
    private String contentElement;

    public GetCMSPageCommentsMessage() {
        comments = new ArrayList<CMSComment>();
    }

    public String getXmlContent() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(createTag(PROVIDER_TAG));

        buffer.append(createTag(PROVIDER_ID_TAG));
        buffer.append(createEscapeString(provider));
        buffer.append(createEndTag(PROVIDER_ID_TAG));

        buffer.append(createTag(ELEMENT_TAG));

            buffer.append(createTag(ELEMENT_ID_TAG));
                buffer.append(createEscapeString(contentElement));
            buffer.append(createEndTag(ELEMENT_ID_TAG));

        buffer.append(createEndTag(ELEMENT_TAG));

        buffer.append(createEndTag(PROVIDER_TAG));

        return buffer.toString();
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {

        // Clears the list in place instead of replacing it, so a list passed in through
        // setComments is the one that gets emptied and refilled.
        comments.clear();

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();
                    for (IQChildElement messageElement : messageElements) {

                        // Only the element's text value is copied; nested children of a comment
                        // element are not read.
                        if (messageElement.getName().equals(COMMENT_TEXT_TAG)) {

                            CMSComment comment = new CMSComment();
                            comment.setText(messageElement.getValue());
                            comments.add(comment);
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
        return IMSharpSystemMessageType.Get;
    }

    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    public String getMessageName() {
        return MESSAGE_NAME;
    }

    public String getContentElement() {
        return contentElement;
    }

    public void setContentElement(String inContentElement) {
        contentElement = inContentElement;
    }

    public ArrayList<CMSComment> getComments() {
        return comments;
    }

    /**
     * Replaces the list object. The next initMessage clears and reuses whatever list was set, so
     * it must not be null by then.
     */
    public void setComments(ArrayList<CMSComment> inComments) {
        comments = inComments;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String inProvider) {
        provider = inProvider;
    }
}
