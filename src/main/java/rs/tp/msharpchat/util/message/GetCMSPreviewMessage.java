/*
 * Requests previews of content from CMS providers and parses the reply into a list of CMSProvider
 * objects, each holding its own content items. getXmlContent sends the preview count, the client
 * id when one is set, and a show_categories flag fixed at false. initMessage clears the provider
 * list, then builds a CMSProvider for each provider child of a getcmspreview element from its id,
 * name, image link and encoded image. Each nested element child becomes a CMSContentElement added
 * to that provider's content. Content items copy provider details at the moment they are created,
 * so the order of tags inside a provider matters.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.CMSProvider;

public class GetCMSPreviewMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "getcmspreview";
    public static final String NAMESPACE = "tp.rs.getcmspreview";

    public static final String PROVIDER_TAG = "provider";
    public static final String PROVIDER_ID_TAG = "id";
    public static final String PROVIDER_NAME_TAG = "name";
    public static final String PROVIDER_CATEGORY_TAG = "provider_category";
    public static final String PROVIDER_IMAGE_TAG = "imagelink";
    public static final String PROVIDER_ENCODED_FILE_TAG = "encoded_file";

    public static final String ELEMENT_TAG = "element";
    public static final String ELEMENT_ID_TAG = "id";
    public static final String ELEMENT_DATE_TAG = "date";
    public static final String ELEMENT_IMAGE_TAG = "imagelink";
    public static final String ELEMENT_NAME_TAG = "title";
    public static final String ELEMENT_IMPORTANT_TAG = "important";
    public static final String ELEMENT_ENCODED_FILE_TAG = "encoded_file";
    public static final String ELEMENT_CATEGORY_TAG = "content_category";
    public static final String ELEMENT_TEXT_TAG = "text";

    public static final String PREVIEW_COUNT_TAG_NAME = "preview_count";
    public static final String PREVIEW_SHOW_CATEGORIES_TAG = "show_categories";

    public static final String PREVIEW_CLIENT_ID_TAG = "client";

    /**
     * Package-private, unlike the other fields. The no-arg constructor leaves it at 0, which is
     * then sent as the requested count.
     */
    int previewCount;
    private ArrayList<CMSProvider> CMSProviders;
    private String mClientId;

    /**
     * The count is set only here; no setter changes it later.
     */
    public GetCMSPreviewMessage(int inPreviewCount) {
        previewCount = inPreviewCount;
        CMSProviders = new ArrayList<CMSProvider>();
    }

    public GetCMSPreviewMessage() {
        CMSProviders = new ArrayList<CMSProvider>();
    }

    public String getXmlContent() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(createTag(PREVIEW_COUNT_TAG_NAME));
        buffer.append(previewCount);
        buffer.append(createEndTag(PREVIEW_COUNT_TAG_NAME));
        // A null or empty client id leaves out the client element entirely rather than sending an
        // empty tag. For example, previewCount 3 and client "a1" produce preview_count 3, client
        // a1 and show_categories false, in that order.
        if (mClientId != null && !mClientId.isEmpty()) {
            buffer.append(createTag(PREVIEW_CLIENT_ID_TAG));
            buffer.append(createEscapeString(mClientId));
            buffer.append(createEndTag(PREVIEW_CLIENT_ID_TAG));
        }
        buffer.append(createTag(PREVIEW_SHOW_CATEGORIES_TAG));
            // Always written as the literal false, whatever else the message holds.
            buffer.append("false");
        buffer.append(createEndTag(PREVIEW_SHOW_CATEGORIES_TAG));

        return buffer.toString();
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {

        // Emptied in place, so a list obtained earlier from getCMSProviders reflects the new
        // reply.
        CMSProviders.clear();

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();
                    for (IQChildElement messageElement : messageElements) {

                        if (messageElement.getName().equals(PROVIDER_TAG)) {

                            // A new provider for each provider tag, added to the list only after
                            // all its children are read. Two provider tags with the same id yield
                            // two separate entries.
                            CMSProvider provider = new CMSProvider();

                            List<IQChildElement> providerElements = messageElement.getChildren();
                            for (IQChildElement providerElement : providerElements) {

                                if (providerElement.getName().equals(PROVIDER_IMAGE_TAG)) {
                                    provider.setImageLink(providerElement.getValue());
                                }

                                if (providerElement.getName().equals(PROVIDER_NAME_TAG)) {
                                    provider.setName(providerElement.getValue());
                                }

                                if (providerElement.getName().equals(PROVIDER_ID_TAG)) {
                                    provider.setId(providerElement.getValue());
                                }

                                // the provider category is read but not stored
                                if (providerElement.getName().equals(PROVIDER_CATEGORY_TAG)) {
                                    providerElement.getValue();
                                }

                                if (providerElement.getName().equals(PROVIDER_ENCODED_FILE_TAG)) {
                                    provider.setEncodedImage(providerElement.getValue());
                                }

                                // The item takes the provider's id, name and image link as read so
                                // far. If the id, name or imagelink child comes after an element
                                // child, that item gets whatever value the provider held before
                                // that child was read.
                                if (providerElement.getName().equals(ELEMENT_TAG)) {

                                    CMSContentElement cmsContentElement = new CMSContentElement(provider.getId());
                                    cmsContentElement.setProviderName(provider.getName());
                                    cmsContentElement.setProviderImageLink(provider.getImageLink());

                                    List<IQChildElement> contentElements = providerElement.getChildren();
                                    for (IQChildElement contentElement : contentElements) {

                                        // Item children reuse tag names such as id, imagelink and
                                        // encoded_file. They are matched only in this nested loop,
                                        // so they never change the provider's own fields.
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
                                            // Any value other than "true" in any letter case gives
                                            // false.
                                            cmsContentElement.setImportant(Boolean.parseBoolean(contentElement.getValue()));
                                        }

                                        if (contentElement.getName().equals(ELEMENT_ENCODED_FILE_TAG)) {
                                            cmsContentElement.setEncodedImage(contentElement.getValue());
                                        }

                                        if (contentElement.getName().equals(ELEMENT_TEXT_TAG)) {
                                            cmsContentElement.setContentShortPreview(contentElement.getValue());
                                        }

                                        if (contentElement.getName().equals(ELEMENT_DATE_TAG)) {
                                            // The value is read as milliseconds since the epoch,
                                            // as java.util.Date expects, e.g. "0" is the start of
                                            // the epoch.
                                            cmsContentElement.setContentDate(new Date(Long.parseLong(contentElement.getValue())));
                                        }

                                        if (contentElement.getName().equals(ELEMENT_CATEGORY_TAG)) {
                                            cmsContentElement.setCategory(contentElement.getValue());
                                        }
                                    }

                                    // Appends to the list returned by provider.getContent(), so
                                    // items stay under their provider in reply order.
                                    provider.getContent().add(cmsContentElement);
                                }
                            }

                            CMSProviders.add(provider);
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
     * Live list, emptied and refilled in place by each initMessage.
     */
    public ArrayList<CMSProvider> getCMSProviders() {
        return CMSProviders;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String inClientId) {
        mClientId = inClientId;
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
