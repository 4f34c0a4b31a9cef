/*
 * Holds the current user's multi-user conversations and, through one lazily created instance,
 * joins or leaves them on the client. The constructor loads the conversations from the database
 * for SessionData's user. joinGroups runs once per instance, joining active groups with their
 * phone-book contacts and leaving inactive ones. createAndOpenMultiChat attaches the shared
 * message listener to a conversation that has a client-side conversation object.
 */
package rs.tp.msharpchat.util;

import android.content.Context;
import android.util.Log;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.ICreateOrOpenMultiChat;
import rs.tp.msharpchat.IMessageUpdated;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.util.listener.MultiChatConversationCreatedServiceListener;
import rs.tp.msharpchat.util.listener.ServiceMessageUpdateListener;

public class GroupManager implements ICreateOrOpenMultiChat, IMessageUpdated {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static GroupManager groupManagerInstance;

    /**
     * Replaced for each active conversation in joinGroups, so after the loop it refers to the
     * listener of the last one.
     */
    private MultiChatConversationCreatedServiceListener multiConversationCreatedListener;

    private ServiceMessageUpdateListener messageUpdateListener = null;
    private List<Conversation> conversations;

    /**
     * Becomes true at the end of the first joinGroups call, whatever that call's outcome, so later
     * calls do nothing.
     */
    private boolean clientJoinOrLeaveGroupProcedureIsDone = false;

    /**
     * SessionData's database manager and user must be set before the first getInstance call.
     */
    public GroupManager(){
        super();
        this.conversations = SessionData.getDatabaseManager().getAllMultiConversations(SessionData.getUser_2().getId());
        this.messageUpdateListener = new ServiceMessageUpdateListener(this);
    }

    public static GroupManager getInstance(){
        if (GroupManager.groupManagerInstance == null){
            GroupManager.groupManagerInstance = new GroupManager();
        }

        return GroupManager.groupManagerInstance;
    }

    /**
     * For each active conversation, joins with its resolvable contacts and the timestamp of the
     * last stored message in it. Inactive conversations are left with false. A failure in one
     * conversation is logged and the loop moves on.
     */
    public void joinGroups(IMSharpClient inClient, Context inContext){
        if (this.clientJoinOrLeaveGroupProcedureIsDone == false) {
            for (Conversation conversation : this.conversations) {
                try {
                    if (conversation.getActive()) {
                        this.multiConversationCreatedListener = new MultiChatConversationCreatedServiceListener(this, conversation);
                        ArrayList<IMSharpContact> mSharpContacts = getMSharpContactsFromConversationContacts(conversation);

                        long lastUpdateInMilli = DatabaseManager.getInstance(inContext).getLastMessageTimestampByConversationId(conversation.getId());

                        inClient.joinGroup(conversation.getNameForApplication(), mSharpContacts, multiConversationCreatedListener, lastUpdateInMilli);
                        Log.i("GM.joinGroups", "joined group: " + conversation.getNameForApplication());
                    } else {
                        inClient.leaveGroup(conversation.getNameForApplication(), false);
                    }
                } catch (Exception inEx) {
                    Log.e("GM.joinGroups", inEx.toString());
                }
            }
        }
        this.clientJoinOrLeaveGroupProcedureIsDone = true;
    }

    /**
     * Contacts without a phone-book entry of the same id are dropped, so the result can be shorter
     * than the conversation's contact list.
     */
    private ArrayList<IMSharpContact> getMSharpContactsFromConversationContacts(Conversation inConversation){
        ArrayList<IMSharpContact> mSharpContacts = new ArrayList<>();
        IMSharpContact mSharpContact = null;
        for (Contact conversationContact : inConversation.getContacts()){
            mSharpContact = getMSharpContactFromContact(conversationContact.getId());

            if (mSharpContact != null) {
                mSharpContacts.add(mSharpContact);
            }
        }
        return mSharpContacts;
    }

    /**
     * Linear search of the phone-book list. Returns the client contact of the first id match, or
     * null.
     */
    private IMSharpContact getMSharpContactFromContact(int inContactId){
        for (Contact contact : SessionData.getPhoneBookContactList()){
            if (contact.getId() == inContactId){
                return contact.getMSharpContact();
            }
        }

        return null;
    }

    @Override
    public void createAndOpenMultiChat(IMSharpConversation inMSharpConversation) {

    }

    /**
     * Every conversation gets the same listener, built in the constructor; nothing is added when
     * there is no client conversation.
     */
    @Override
    public void createAndOpenMultiChat(Conversation inConversation) {
        if (inConversation.getMSharpConversation() != null){
            inConversation.getMSharpConversation().addMessagesUpdatedListener(this.messageUpdateListener);
        }
    }

    @Override
    public void runOnUiThread(Runnable run){

    }

    /**
     * Empty body, so message updates delivered to this manager cause no action here.
     */
    @Override
    public void messageUpdated(IMSharpMessage inMSharpMessage, int inConversationId, Message inMessage){
    }
}
