package rs.tp.msharpchat.helper;

import android.content.Context;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;
import rs.tp.snapi.R;

public class NotificationMessage {

    private List<Conversation> conversations = new ArrayList<Conversation>();
    private Context context;

    public NotificationMessage(Context ctx){
        this.context = ctx;
    }

    public void addConversation(Conversation conversation){
        this.conversations.add(conversation);
    }

    public boolean multipleUnreadConversations(){
        return this.conversations.size() > 1;
    }

    public IMSharpContact getFirstContact(){

        if ( this.conversations.size() > 0 ){
            Conversation conversation = this.conversations.get(0);
            IMSharpConversation mSharpConversation = conversation.getMSharpConversation();
            if ( mSharpConversation.getContacts().size() > 0 ){
                IMSharpContact contact = (IMSharpContact) mSharpConversation.getContacts().get(0);
                return contact;
            }
        }

        return null;
    }

    public Conversation getFirstConversation(){

        if ( this.conversations.size() > 0 ){
            return this.conversations.get(0);
        }

        return null;
    }

    public String getLastMessage(){
        if ( this.conversations.size() > 0 ){
            Conversation conversation = this.conversations.get(0);

            DatabaseManager dbm = SessionData.getDatabaseManager();

            List<Message> messageList = dbm.getLastMessagesInConversationByConversationId(conversation.getId(), 1);
            if(!messageList.isEmpty() && messageList.get(0).getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                return messageList.get(0).getMessage();
            }else if (!messageList.isEmpty() && messageList.get(0).getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
                return this.context.getString(R.string.file_message_conversation_text);
            }else if (!messageList.isEmpty() && messageList.get(0).getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) {
                return this.context.getString(R.string.call_message_conversation_text);
            }
        }

        return "";
    }

    public String getMultipleTitle(){
        return this.context.getString(R.string.multi_unread_messages_text);
    }

    public String getMultipleContacts(DatabaseManager dbManager){
        String retval = "";

        for ( int i = 0; i < this.conversations.size(); i++ ){
            Conversation conversation = this.conversations.get(i);

            if ( ! conversation.isSingleConversation() ){
                retval += conversation.getName();
                if ( i < this.conversations.size() - 1 ){
                    retval += ", ";
                }
            }else{

                if ( conversation.getContacts().size() > 0 ){
                    Contact contact = (Contact) conversation.getContacts().get(0);
                    Contact pkContact = dbManager.getContactByUserName(contact.getUserName(), SessionData.getUser_2().getId());

                    if ( conversation.isSingleConversation() && pkContact != null ){
                        retval += pkContact.getDisplayName();
                        if ( i < this.conversations.size() - 1 ){
                            retval += ", ";
                        }
                    }
                }
            }
        }

        return retval;
    }

    public List<Conversation> getAllConversations(){
        return this.conversations;
    }
}
