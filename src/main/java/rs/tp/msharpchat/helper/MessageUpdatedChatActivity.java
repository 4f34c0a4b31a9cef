/*
 * Bundles three boolean flags with an IMSharpMessage and a Message, and implements Parcelable.
 * Only the three flags are written to and read from a Parcel, so an instance rebuilt from a Parcel
 * has null mSharpMessage and message. MESSAGE_UPDATE_CHAT_ACTIVITY is a fixed string key prefixed
 * with the class name.
 */
package rs.tp.msharpchat.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.tp.msharp.client.message.IMSharpMessage;

import rs.tp.msharpchat.model.Message;

public class MessageUpdatedChatActivity implements Parcelable {

    public static final String MESSAGE_UPDATE_CHAT_ACTIVITY = "MessageUpdatedChatActivity.MESSAGE_UPDATE_CHAT_ACTIVITY";
    /**
     * Android rebuilds instances through this CREATOR, which passes the Parcel to the protected
     * constructor.
     */
    public static final Parcelable.Creator<MessageUpdatedChatActivity> CREATOR = new Parcelable.Creator<MessageUpdatedChatActivity>() {

        @Override
        public MessageUpdatedChatActivity createFromParcel(Parcel in) {
            return new MessageUpdatedChatActivity(in);
        }

        @Override
        public MessageUpdatedChatActivity[] newArray(int size) {
            return new MessageUpdatedChatActivity[size];
        }
    };


    private boolean setReadStatusToAllMessages = false;
    private boolean updateMessages = false;
    private boolean isStatusMessage = false;

    private IMSharpMessage mSharpMessage;
    private Message message;

    /**
     * Any nonzero int reads as true. The two object fields are not read here, so they keep their
     * null default.
     */
    protected MessageUpdatedChatActivity(Parcel in) {
        setReadStatusToAllMessages = in.readInt() == 0 ? false : true;
        updateMessages = in.readInt() == 0 ? false : true;
        isStatusMessage = in.readInt() == 0 ? false : true;
    }

    /**
     * This constructor is the only place the message objects are set; the getters expose all five
     * values and there are no setters.
     */
    public MessageUpdatedChatActivity(boolean setReadStatusToAllMessages, boolean updateMessages, boolean isStatusMessage, IMSharpMessage mSharpMessage, Message message) {
        this.setReadStatusToAllMessages = setReadStatusToAllMessages;
        this.updateMessages = updateMessages;
        this.isStatusMessage = isStatusMessage;
        this.mSharpMessage = mSharpMessage;
        this.message = message;
    }

    public boolean getSetReadStatusToAllMessages() {
        return this.setReadStatusToAllMessages;
    }

    public boolean getUpdateMessages() {
        return this.updateMessages;
    }

    public boolean getIsStatusMessage() {
        return isStatusMessage;
    }

    public IMSharpMessage getMSharpMessage() {
        return this.mSharpMessage;
    }

    public Message getMessage(){
        return this.message;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read in the Parcel constructor
        dest.writeInt(setReadStatusToAllMessages ? 1 : 0);
        dest.writeInt(updateMessages ? 1 : 0);
        dest.writeInt(isStatusMessage ? 1 : 0);
    }
}
