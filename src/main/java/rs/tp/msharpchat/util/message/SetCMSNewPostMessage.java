/*
 * Serializes a new CMS post into a setcmsnewpost message of type Set. The post holds a provider
 * id, a category, an importance flag, a title, body text, and a file name with file content.
 * Callers fill the fields through setters before getXmlContent is asked for the payload. Every
 * field starts as null or false, and nothing is checked before writing. initMessage is empty, so a
 * reply to this message leaves every field unchanged.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SetCMSNewPostMessage extends SystemMessage {
    public final static String NAMESPACE                  = "tp.rs.setcmsnewpost";
    public final static String MESSAGE_NAME               = "setcmsnewpost";
    public final static String PROVIDER_TAG              = "provider";
    public final static String PROVIDER_ID_TAG           = "id";
    public final static String PROVIDER_CATEGORY_TAG     = "category";

    public final static String PAGE_TAG                  = "page";
    public final static String PAGE_TEXT_TAG             = "text";
    public final static String PAGE_IMAGE_TAG            = "imagelink";
    public final static String PAGE_LINK_TAG             = "link";
    public final static String TITLE_TEXT_TAG            = "title";
    public final static String ELEMENT_IMPORTANT_TAG     = "important";
    public final static String ELEMENT_ENCODED_FILE_TAG  = "encoded_file";
    public final static String ELEMENT_FILE_NAME_TAG     = "file_name";

    /**
     * The provider id as a plain string, written inside the id element under provider.
     */
    private String  provider    = null;
    private String  category    = null;
    private String  title       = null;
    private String  text        = null;
    /**
     * This is written as the literal text true or false through StringBuffer.append(boolean),
     * without escaping.
     */
    private boolean important   = false;
    private String  fileName    = null;
    /**
     * File content as a string supplied by the caller. No encoding is done here; it is only
     * escaped like the other text fields.
     */
    private String  encodedFile = null;

    public SetCMSNewPostMessage() {
    }

    @Override
    public IMSharpSystemMessageType getMessageType() {
        return IMSharpSystemMessageType.Set;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEncodedFile() {
        return encodedFile;
    }

    public void setEncodedFile(String encodedFile) {
        this.encodedFile = encodedFile;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String getFrom() {
        return null;
    }

    @Override
    public String getTo() {
        return null;
    }

    /**
     * Message namespace
     *
     * @return - namespace as string
     */
    @Override
    public  String getMessageNameSpace()
    {
        return NAMESPACE;
    }

    /**
     * Message name
     *
     * @return string with message name.
     */
    @Override
    public String getMessageName()
    {
        return MESSAGE_NAME;
    }


    /**
     * Returning xml content as string (content is xml text between iq tag)
     *
     * @return xml content of the message as string without <xml-version..> tag
     */
    @Override
    public String getXmlContent()
    {
        final StringBuffer buff = new StringBuffer();
        // All post fields are nested inside one provider element in a fixed order: id, category,
        // important, title, text, file_name, encoded_file. For example, provider "7", category
        // "news" and important true give a provider element whose id holds 7, whose category holds
        // news and whose important holds true, followed by the title.
        buff.append(createTag(PROVIDER_TAG));
        buff.append(createTag(PROVIDER_ID_TAG));
        buff.append(createEscapeString(provider));
        buff.append(createEndTag(PROVIDER_ID_TAG));
        buff.append(createTag(PROVIDER_CATEGORY_TAG));
        buff.append(createEscapeString(category));
        buff.append(createEndTag(PROVIDER_CATEGORY_TAG));
        buff.append(createTag(ELEMENT_IMPORTANT_TAG));
        // Since important is a boolean, it is always present as true or false, even when
        // setImportant was never called.
        buff.append(important);
        buff.append(createEndTag(ELEMENT_IMPORTANT_TAG));
        buff.append(createTag(TITLE_TEXT_TAG));
        buff.append(createEscapeString(title));
        buff.append(createEndTag(TITLE_TEXT_TAG));
        buff.append(createTag(PAGE_TEXT_TAG));
        buff.append(createEscapeString(text));
        buff.append(createEndTag(PAGE_TEXT_TAG));
        // Both file elements are written even when no file was set, so the payload always carries
        // the file_name and encoded_file tags.
        buff.append(createTag(ELEMENT_FILE_NAME_TAG));
        buff.append(createEscapeString(fileName));
        buff.append(createEndTag(ELEMENT_FILE_NAME_TAG ));
        buff.append(createTag(ELEMENT_ENCODED_FILE_TAG));
        buff.append(createEscapeString(encodedFile));
        buff.append(createEndTag(ELEMENT_ENCODED_FILE_TAG));
        buff.append(createEndTag(PROVIDER_TAG));
        return buff.toString();
    }

    /**
     * Init message contents.
     *
     * @param inData - collection with children elements
     */
    @Override
    public void initMessage(List<IQChildElement> inData)
    {
    }
}
