/*
 * Requests a CMS image by its hash and reads back the encoded file and file type from the reply.
 * The caller sets the hash with setImageHash, and getXmlContent wraps it, escaped, in an
 * image_hash element. initMessage then fills the hash, the encoded image and the type from the
 * children of each getcmsimage element in the reply.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class GetCMSImageMessage extends SystemMessage {

    public static final String MESSAGE_NAME = "getcmsimage";
    public static final String NAMESPACE = "tp.rs.getcmsimage";

    public static final String CMS_IMAGE_HASH_TAG = "image_hash";
    public static final String CMS_ENCODED_IMAGE_FILE_TAG = "encoded_file";
    public static final String CMS_IMAGE_FILE_TYPE = "file_type";

    private String mImageHash;
    private String mEncodedImage;
    private String mImageType;

    public GetCMSImageMessage() {

    }

    /**
     * Only the hash is sent; the encoded image and the type are never serialized.
     */
    public String getXmlContent() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(createTag(CMS_IMAGE_HASH_TAG));
        buffer.append(createEscapeString(mImageHash));
        buffer.append(createEndTag(CMS_IMAGE_HASH_TAG));

        return buffer.toString();
    }

    /**
     * A field is set only when its tag appears. If the reply omits a tag, the value from an
     * earlier call, or from setImageHash, stays in place. A hash present in the reply replaces the
     * one that was requested.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {

        if (inData != null && inData.size() > 0) {

            for (IQChildElement message : inData) {

                if (message.getName().equals(MESSAGE_NAME)) {

                    List<IQChildElement> messageElements = message.getChildren();


                    for (IQChildElement messageElement : messageElements) {

                        if (messageElement.getName().equals(CMS_IMAGE_HASH_TAG)) {
                            setImageHash(messageElement.getValue());
                        }

                        if (messageElement.getName().equals(CMS_ENCODED_IMAGE_FILE_TAG)) {
                            setEncodedImage(messageElement.getValue());
                        }
                        if (messageElement.getName().equals(CMS_IMAGE_FILE_TYPE)) {
                            setImageType(messageElement.getValue());
                        }
                    }
                }
            }
        }
    }

    public IMSharpSystemMessageType getMessageType() {
        return GET_MESSAGE;
    }

    public String getImageHash() {
        return mImageHash;
    }

    public void setImageHash(String inImageHash) {
        mImageHash = inImageHash;
    }

    public String getEncodedImage() {
        return mEncodedImage;
    }

    public void setEncodedImage(String inEncodedImage) {
        mEncodedImage = inEncodedImage;
    }

    public void setImageType(String inImageType) {
        this.mImageType = inImageType;
    }

    public String getImageType() {
        return this.mImageType;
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
