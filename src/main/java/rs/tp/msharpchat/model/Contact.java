package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import rs.tp.snapi.R;

/*
 * Contact represents the object that can represent contact in Roster.
 */
public class Contact implements Comparable<Contact>, IAlphabeticalListItem {
    private String displayName = null;
    private Uri image = null;
    private int id;
    private String userName;
    private String shortUserName;
    /**
     * This is null when the contact comes from the content provider. The name getters then fall
     * back to the stored fields.
     */
    private IMSharpContact mSharpContact = null;
    private List<Conversation> conversations = null;
    private int totalNumberOfMessages;
    private String phonebookContactId;
    private long creationTime;
	private String cleanShortUserName;

    /*
     * Sort contacts by number of messages in conversation.
     */
    public static Comparator<Contact> ContactComparatorNumberOfMessage = new Comparator<Contact>() {
        public int compare(Contact c1, Contact c2) {
            // The counts are boxed so compareTo can be used. The arguments are swapped to give
            // descending order, with the most messages first.
            Integer number1 = c1.getTotalNumberOfMessages();
            Integer number2 = c2.getTotalNumberOfMessages();

            //descending order
            return number2.compareTo(number1);
        }
    };

    /*
     * Sort contacts by their display name.
     */
    public static Comparator<Contact> ContactComparatorDisplayName = new Comparator<Contact>() {
        // The collator uses the default locale at the time the comparator is created. Names are
        // upper-cased first so letter case does not change the order.
        Collator myCollator = Collator.getInstance(Locale.getDefault());

        public int compare(Contact c1, Contact c2) {
            String displayName1 = Objects.toString(c1.getName(), "").toUpperCase();
            String displayName2 = Objects.toString(c2.getName(), "").toUpperCase();

            //ascending order
            return myCollator.compare(displayName1, displayName2);
        }
    };

    /*
     * Constructor used when using data from our own content provider.
     */
    public Contact(int id, String userName, String shortUserName, String displayName, Uri imageUri, List<Conversation> convs, int totalNumberOfMessages, long creationTime, String contactPhoneBookId) {
        this.id = id;
        this.displayName = displayName;
        this.image = imageUri;
        this.userName = userName;
        this.shortUserName = shortUserName;
        this.conversations = convs;
        this.totalNumberOfMessages = totalNumberOfMessages;
        this.creationTime = creationTime;
        this.phonebookContactId = contactPhoneBookId;
    }

    /*
     * Constructor used when we get data from server.
     */
    public Contact(IMSharpContact contact) {
        id = contact.getId();
        // A server contact starts with its short user name as the display name.
        displayName = contact.getShortUserName();
        mSharpContact = contact;
        userName = mSharpContact.getUserName();
        shortUserName = mSharpContact.getShortUserName();
    }

    /*
     * Copies the data of another contact.
     */
    public Contact(Contact contact) {
        // Copies the name fields, id, image and the same conversations list reference. Message
        // count, creation time, phonebook id and the server object stay at their defaults.
        displayName = contact.getDisplayName();
        image = contact.getImageUri();
        id = contact.getId();
        userName = contact.getUserName();
        shortUserName = contact.getShortUserName();
        conversations = contact.getConversations();
    }


    /*
     * Override equals method so when cal list.contains method it return whether contact is already in that list.
     */
    @Override
    public boolean equals(Object otherObject) {
        // Compares the first key both sides have, in this order: short user name, display name,
        // user name. Contacts that lack all three are never equal.
        if (!(otherObject instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) otherObject;
        if ((getShortUserName() != null) && (other.getShortUserName() != null)) {
            return getShortUserName().equals(other.getShortUserName());
        }else if ((getDisplayName() != null) && (other.getDisplayName() != null)){
            return getDisplayName().equals(other.getDisplayName());
        }else if ((getUserName() != null) && (other.getUserName() != null)){
            return getUserName().equals(other.getUserName());
        }else{
             return false;
        }
    }

    public String getDisplayName() {
        String contactName = displayName;
        // With no display name set, the server's short user name is used instead.
        if (contactName == null && mSharpContact != null) {
            contactName = mSharpContact.getShortUserName();
        }
        if (contactName != null) {
            //Remove _snbd from the name if it exists
            if (contactName.endsWith("_snbd")) {
                // "_snbd" is five characters, so the last five are cut; for example "anna_snbd"
                // becomes "anna".
                contactName = contactName.substring(0, contactName.length() - 5);
            }
        }
        return contactName;
    }

    /*
     * If the Contact object is constructed using data from our content provider its mSharpContact will be null so
     * return instance variable userName.
     */
    public String getUserName() {
        // A server object, when present, takes precedence over the stored userName.
        if (mSharpContact == null) {
            return userName;
        } else {
            return mSharpContact.getUserName();
        }
    }

    /*
     * If the Contact object is constructed using data from our content provider its mSharpContact will be null so
     * return instance variable shortUserName.
     */
    public String getShortUserName() {
        if (mSharpContact == null) {
            return shortUserName;
        } else {
            return mSharpContact.getShortUserName();
        }
    }

    /*
     * Get clean short user name without _snbd appendix.
     */
    public String getCleanShortUserName() {
        // Same source as getShortUserName, with the five-character "_snbd" suffix removed.
        String cleanShortUserName = mSharpContact == null ? shortUserName : mSharpContact.getShortUserName();
        //Remove _snbd from the name if it exists
        if (cleanShortUserName.endsWith("_snbd")) {
            cleanShortUserName = cleanShortUserName.substring(0, cleanShortUserName.length() - 5);
        }
        return cleanShortUserName;
    }

    /*
     * Get presence status of contact. If sharp contact is null the status is always offline.
     */
    @Override
    public IMSharpContact.PresenceStatus getPresenceStatus() {
        if (mSharpContact == null) {
            return IMSharpContact.PresenceStatus.offline;
        } else {
            return mSharpContact.getPresenceStatus();
        }
    }

    /*
     * Get presence status text.This text is used when displaying contact in list.
     */
    public int getPresenceStatusText() {
        // A missing server contact and a missing status both map to offline.
        if (mSharpContact == null) {
            return R.string.contact_status_offline;
        }
        if(mSharpContact.getPresenceStatus() == null){
            return R.string.contact_status_offline;
        }else{
            return convertPresenceStatus(mSharpContact.getPresenceStatus());
        }
        
    }

    /*
     * Get name of contact, used when displaying it in list.
     */
    public String getName() {
        String contactName = "";
        try{
            // Only a trailing "_snbd" is removed here. If displayName is null, the thrown
            // exception is caught and null is returned.
            contactName = displayName;
            //Remove _snbd from the name if it exists
            if (contactName.endsWith("_snbd")) {
                contactName = contactName.substring(0, contactName.length() - 5);
            }
        }catch (Throwable t){

        }

        return contactName;
    }

    /*
     * Get url of image.
     */
    public Uri getImageUri() {
        return image;
    }

    /*
     * Get object datatype.
     */
    public DataType getDataType() {
        return DataType.CONTACT;
    }

    @Override
    public String getImageLink() {
        return null;
    }

    /*
     * Base64 encoded image, not available for contacts.
     */
    @Override
    public String getEncodedImage() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public ServiceProviderType getServiceProviderType() {
        return null;
    }

    /*
     * Get the fullJID of contact, used for opening chat with contact.
     */
    public String getFullJID() {
        // Returns an empty string rather than null when there is no server JID.
        if ((mSharpContact == null) || (mSharpContact.getFullJID() == null)) {
            return "";
        } else {
            return mSharpContact.getFullJID();
        }
    }

    /*
     * Get MSharpContact object.
     */
    public IMSharpContact getMSharpContact() {
        return mSharpContact;
    }

    /*
     * Set MSharpContact object.
     */
    public void setMSharpContact(IMSharpContact contact) {
        mSharpContact = contact;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setShortUserName(String shortUserName) {
        this.shortUserName = shortUserName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImageUri(Uri imageUri) {
        this.image = imageUri;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    /*
     * Get the last conversation of contact.
     */
    public Conversation getLastConvesation() {
        // Returns null when no list is set or it is empty; otherwise the last element.
        return conversations == null || conversations.isEmpty() ? null : conversations.get(conversations.size() - 1);
    }

    /*
     * Compare two contacts regarding their display name.
     */
    public int compareTo(Contact otherContact) {
        // Orders by display name when both have one, otherwise by short user name. This uses plain
        // case-sensitive String order, unlike ContactComparatorDisplayName.
        if ((getDisplayName()!= null) && (otherContact.getDisplayName()!= null)) {
            return getDisplayName().compareTo(otherContact.getDisplayName());
        } else {
            return getShortUserName().compareTo(otherContact.getShortUserName());
        }
    }

    /*
     * Get presence status as string resource id.
     */
    public int convertPresenceStatus(IMSharpContact.PresenceStatus presenceStatus) {
        // Null and unlisted statuses both map to the offline string.
        int result;
        if (presenceStatus != null) {
            switch (presenceStatus) {
                case available:
                    result = R.string.contact_status_available;
                    break;
                case away:
                    result = R.string.contact_status_away;
                    break;
                case offline:
                    result = R.string.contact_status_offline;
                    break;
                default:
                    result = R.string.contact_status_offline;
                    break;
            }
        } else {
            result = R.string.contact_status_offline;
        }
        return result;
    }

    /*
     * Get total number of messages in all conversations between contact and user.
     */
    public int getTotalNumberOfMessages() {
        return totalNumberOfMessages;
    }


    public void setTotalNumberOfMessages(int totalNumberOfMessages) {
        this.totalNumberOfMessages = totalNumberOfMessages;
    }

    /*
     * Get importance level based on its number of messages.
     */
    public ImportanceLevel getImportanceLevel() {
        // More than 50 messages is most important, 21 to 50 is important, and 20 or fewer is not
        // important. Conversation uses the same thresholds.
        if (totalNumberOfMessages > 50) {
            return ImportanceLevel.MOST_IMPORTANT;
        } else if (totalNumberOfMessages > 20) {
            return ImportanceLevel.IMPORTANT;
        } else {
            return ImportanceLevel.NOT_IMPORTANT;
        }
    }

    /*
     * Get timestamp when contact is created.
     */
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /*
     * Get id of contact in android phone book.
     */
    public String getPhonebookContactId() {
        return phonebookContactId;
    }

    public void setPhonebookContactId(String phonebookContactId) {
        this.phonebookContactId = phonebookContactId;
    }

    /*
     * Returns hash code of the fields that help identify the object; overridden together with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(shortUserName, displayName, phonebookContactId);
    }
}
