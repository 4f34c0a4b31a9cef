package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/*
 * Class that represent a conversation between the user and contacts of user.
 */
public class Conversation implements Comparable<Conversation>, IConversationContentItem {
    private List<Contact> contacts = new ArrayList<Contact>();
    private List<Message> messages = new ArrayList<Message>();
    private int id;
    private int numberOfUnreadMessages;
    private boolean singleConversation;
    private String name;
    private Object chatAdmin;
    private Date createdDate;
    private boolean active;
    private IMSharpConversation mSharpConversation = null;
    private int totalNumberOfMessages;

    /*
     * Constructor used when we use data from our CP.
     */
    public Conversation(int id, List<Contact> contacts, List<Message> messages, int singleConversation, int numberOfUnreadMessages, String name, long createdDate, int active, int totalNumberOfMessages) {
        super();
        this.id = id;
        // Null lists keep the empty ArrayLists from the field initializers. The int flags decode
        // as follows: single only when exactly 1, active when greater than 0.
        if (contacts != null) {
            this.contacts = contacts;
        }
        if (messages != null) {
            this.messages = messages;
        }
        this.numberOfUnreadMessages = numberOfUnreadMessages;
        this.singleConversation = singleConversation == 1;
        this.name = name;
        // A stored date of 0 means unknown and is replaced by the current time.
        this.createdDate = createdDate == 0 ? new Date(System.currentTimeMillis()) : new Date(createdDate);
        this.active = active > 0;
        this.totalNumberOfMessages = totalNumberOfMessages;
    }

    /*
     * Constructor used when we get data from server.
     */
    public Conversation(IMSharpConversation msharpConversation, int numberOfUnreadMessages, boolean active) {
        super();
        // Each server contact is wrapped in a new Contact. createdDate and totalNumberOfMessages
        // are not set here, so getDate returns null for a conversation with no messages.
        mSharpConversation = msharpConversation;
        id = mSharpConversation.getId();
        this.numberOfUnreadMessages = numberOfUnreadMessages;
        List<IMSharpContact> contactList = msharpConversation.getContacts();
        Iterator<IMSharpContact> it = contactList.iterator();
        while (it.hasNext()) {
            contacts.add(new Contact(it.next()));
        }
        singleConversation = msharpConversation.isSingleConversation();
        name = msharpConversation.getConversationName();
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contact) {
        this.contacts = contact;
    }

    public void addContact(Contact contact) {
        List<Contact> contactList = this.contacts;
        contactList.add(contact);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public IMSharpConversation getMSharpConversation() {
        return mSharpConversation;
    }

    public void setMSharpConversation(IMSharpConversation msharpConversation) {
        mSharpConversation = msharpConversation;
    }

    public Message getLastMessage() {
        if (messages.size() == 0) {
            return null;
        } else {
            // Index 0 is treated as the latest message.
            return messages.get(0);
        }
    }

    public void addMessageToMessageList(Message message) {
        List<Message> messageList = messages;
        messageList.add(message);
    }

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public boolean hasUnreadMessages(){
        return numberOfUnreadMessages > 0 ? true : false;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public void setAllMessagesRead(){
        numberOfUnreadMessages = 0;
    }

    /*
     * Get the boolean value that indicates if there is only one or more than one contact in conversations.
     * Used when displaying list of conversations.
     */
    @Override
    public boolean isSingleConversation() {
        return singleConversation;
    }

    /*
     * Get the messages of conversation used as a short preview.
     */
    @Override
    public List<Message> getContentShortPreview() {
        return messages;
    }

    @Override
    public String getContentProviderId() {
        return null;
    }

    /*
     * If it's single conversation get the name of contact, otherwise the display name of the chat room.
     */
    public String getName() {
        if (singleConversation) {
            // A single conversation is expected to hold at least one contact.
            return getContacts().get(0).getDisplayName();
        } else {
            return getDisplayName();
        }
    }

    @Override
    public String getImageLink() {
        return null;
    }

    @Override
    public String getProviderImageLink() {
        return null;
    }

    /*
     * Get the url of picture, if it's single conversation get the picture of contact otherwise null.
     */
    @Override
    public Uri getImageUri() {
        // A single conversation uses its first contact's image, which may be null. Group
        // conversations always return null.
        return singleConversation ? contacts.get(0).getImageUri() != null ? contacts.get(0).getImageUri() : null : null;
    }

    /*
     * Get the data type of object.
     */
    @Override
    public DataType getDataType() {
        return DataType.CONVERSATION;
    }

    /*
     * Get the importance level of conversation based on its number of messages.
     */
    @Override
    public ImportanceLevel getImportanceLevel() {
        // More than 50 messages is most important, 21 to 50 is important, and 20 or fewer is not
        // important.
        if (totalNumberOfMessages > 50) {
            return ImportanceLevel.MOST_IMPORTANT;
        } else if (totalNumberOfMessages > 20) {
            return ImportanceLevel.IMPORTANT;
        } else {
            return ImportanceLevel.NOT_IMPORTANT;
        }
    }

    /*
     * If conversation has last message return the date of it otherwise return the date of its creation.
     */
    @Override
    public Date getDate() {
        if (getLastMessage() != null) {
            return getLastMessage().getServerDate();
        } else {
            return createdDate;
        }
    }

    @Override
    public List<Contact> getParticipants() {
        return contacts;
    }

    /*
     * A name of chat room.
     */
    public String getDisplayName() {
    	// The name must contain '@'. The part before the last '@' is kept and "\20" becomes a
    	// space; for example "team\20chat@server" becomes "team chat".
    	String tmpname = name.substring(0, name.lastIndexOf("@"));
    	return tmpname.replace("\\20", " ");
    }

    public String getNameForApplication(){
        // Same cut as getDisplayName, but "\20" escapes are kept.
        return name.substring(0,name.lastIndexOf("@"));
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active > 0;
    }

    /*
     * Compare conversation based on the date of last message in it.
     */
    @Override
    public int compareTo(Conversation another) {
        // Sorts newest first by getDate, the last message's date or else the creation date. A
        // conversation with neither, as one built from server data without messages, goes last.
        Date date = getDate();
        Date anotherDate = another.getDate();
        if (date == null || anotherDate == null) {
            return (date == null) ? ((anotherDate == null) ? 0 : 1) : -1;
        }
        return anotherDate.compareTo(date);
    }

    /*
     * The total number of messages in conversation.
     */
    public int getTotalNumberOfMessages() {
        return totalNumberOfMessages;
    }

    public void setTotalNumberOfMessages(int totalNumberOfMessages) {
        this.totalNumberOfMessages = totalNumberOfMessages;
    }
}
