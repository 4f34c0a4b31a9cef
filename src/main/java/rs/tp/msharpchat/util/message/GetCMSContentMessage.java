/*
 * Builds a request for a range of content from a CMS provider and parses the reply into two lists.
 * Before sending, the caller sets the provider, the category and the index range (through
 * setFeedIndices), and getXmlContent serializes them inside a provider element. When the reply
 * arrives, initMessage turns each element child into a CMSContentElement stamped with the provider
 * and category fields, files it as important or regular, and records the read_only flag. The
 * provider and category must still be set on the same instance when the reply is parsed, since the
 * items take them from these fields.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.model.CMSContentElement;

public class GetCMSContentMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "getcmscontent";
    public static final String NAMESPACE = "tp.rs.getcmscontent";
    public static final String PROVIDER_TAG = "provider";
    public static final String START_INDEX_TAG = "startindex";
    public static final String END_INDEX_TAG = "endindex";
    public static final String PROVIDER_ID_TAG = "id";
    public static final String PROVIDER_CATEGORY_TAG = "category";
    public static final String PROVIDER_READ_ONLY_TAG = "read_only";
    public static final String ELEMENT_TAG = "element";
    public static final String ELEMENT_NAME_TAG = "title";
    public static final String ELEMENT_IMAGE_TAG = "imagelink";
    public static final String ELEMENT_ID_TAG = "id";
    public static final String ELEMENT_IMPORTANT_TAG = "important";
    public static final String ELEMENT_ENCODED_FILE_TAG = "encoded_file";

    private int startIndex;
    private int endIndex;
    private String provider;
    private String category;
    /**
     * Items not flagged important, in the order the reply lists them. importantContent holds the
     * flagged ones, so each parsed item ends up in exactly one of the two lists.
     */
    private ArrayList<CMSContentElement> content;
    private ArrayList<CMSContentElement> importantContent;

    private boolean readOnlyProvider;

    public GetCMSContentMessage() {
        content = new ArrayList<CMSContentElement>();
        // Both lists must be non-null from construction on, because initMessage starts by calling
        // clear on them.
        this.setImportantContent(new ArrayList<CMSContentElement>());
    }

    /**
     * Stored as given and written verbatim, e.g. setFeedIndices(0, 19) sends startindex 0 and
     * endindex 19.
     */
    public void setFeedIndices(int inFrom, int inTo) {
        startIndex = inFrom;
        endIndex = inTo;
    }

    public String getXmlContent() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(createTag(PROVIDER_TAG));

        // The provider and category are strings and pass through createEscapeString before being
        // embedded. The indices below are ints appended as plain decimal digits.
        buffer.append(createTag(PROVIDER_ID_TAG));
        buffer.append(createEscapeString(provider));
        buffer.append(createEndTag(PROVIDER_ID_TAG));

        buffer.append(createTag(PROVIDER_CATEGORY_TAG));
        buffer.append(createEscapeString(category));
        buffer.append(createEndTag(PROVIDER_CATEGORY_TAG));

        buffer.append(createTag(START_INDEX_TAG));
        buffer.append(startIndex);
        buffer.append(createEndTag(START_INDEX_TAG));

        buffer.append(createTag(END_INDEX_TAG));
        buffer.append(endIndex);
        buffer.append(createEndTag(END_INDEX_TAG));

        buffer.append(createEndTag(PROVIDER_TAG));

        return buffer.toString();
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {

        // Clearing keeps the same list objects, so references obtained earlier from getContent or
        // getImportantContent see the new results.
        content.clear();
        importantContent.clear();

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();

                    for (IQChildElement messageElement : messageElements) {

                        if (messageElement.getName().equals(ELEMENT_TAG)) {

                            // Each item starts with the request's provider and category. A
                            // category child inside the item overrides the request value, because
                            // it is applied afterwards.
                            CMSContentElement cmsContentElement = new CMSContentElement(provider);
                            cmsContentElement.setCategory(category);

                            List<IQChildElement> contentElements = messageElement.getChildren();
                            for (IQChildElement contentElement : contentElements) {

                                if (contentElement.getName().equals(ELEMENT_IMAGE_TAG)) {
                                    cmsContentElement.setImageLink(contentElement.getValue());
                                }

                                if (contentElement.getName().equals(ELEMENT_NAME_TAG)) {
                                    cmsContentElement.setTitle(contentElement.getValue());
                                }

                                if (contentElement.getName().equals(ELEMENT_ID_TAG)) {
                                    cmsContentElement.setId(contentElement.getValue());
                                }

                                if (contentElement.getName().equals(ELEMENT_IMPORTANT_TAG)) {
                                    // Boolean.parseBoolean returns true only for "true" in any
                                    // letter case, so any other value, including an empty one,
                                    // parses as false.
                                    cmsContentElement.setImportant(Boolean.parseBoolean(contentElement.getValue()));
                                }

                                if (contentElement.getName().equals(ELEMENT_ENCODED_FILE_TAG)) {
                                    cmsContentElement.setEncodedImage(contentElement.getValue());
                                }

                                if (contentElement.getName().equals(PROVIDER_CATEGORY_TAG)) {
                                    cmsContentElement.setCategory(contentElement.getValue());
                                }

                            }

                            // Routing happens after all of the item's children are read, so the
                            // important tag may appear in any position within the element.
                            if (cmsContentElement.isImportant()) {
                                importantContent.add(cmsContentElement);
                            } else {
                                content.add(cmsContentElement);
                            }
                        } else if (messageElement.getName().equals(PROVIDER_READ_ONLY_TAG)) {
                            try {
                                readOnlyProvider = Boolean.parseBoolean(messageElement.getValue());
                            } catch (Exception inEx) {
                                readOnlyProvider = false;
                            }
                        }
                    }
                }
            }
        }
    }

    public IMSharpSystemMessageType getMessageType() {

        return GET_MESSAGE;
    }

    /**
     * Returns the live list, which the next initMessage empties and refills in place.
     */
    public ArrayList<CMSContentElement> getContent() {
        return content;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String inProvider) {
        provider = inProvider;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String inCategory) {
        category = inCategory;
    }

    public ArrayList<CMSContentElement> getImportantContent() {
        return importantContent;
    }

    public boolean isReadOnly() {
        return readOnlyProvider;
    }

    public void setImportantContent(ArrayList<CMSContentElement> inImportantContent) {
        importantContent = inImportantContent;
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
