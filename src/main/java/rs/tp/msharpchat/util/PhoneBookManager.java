/*
 * Turns the device phone book into app contacts, merges them with the contacts reported by the
 * chat client library, stores them in the local database and sends contact requests.
 * buildPhoneBook reads every phone row once and turns each cleaned number into a user name. It
 * then reads the owner profile and runs updateContact, handing the result to the registered
 * refresh listeners. When the client is connected, it also sends contact requests and joins
 * groups. updateContact returns contacts only after the build has finished. It fills library
 * contacts with phone-book names, images and ids and publishes them through SessionData.
 */
package rs.tp.msharpchat.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.utils.IMSharpContactAddedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.constants.IChatConstants;

public class PhoneBookManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PhoneBookManager instance;
    /**
     * The latest contact map from the library. updateContact and addContactsToOpenfireRoster each
     * replace it with a copy of their input, and buildPhoneBook reads it after the phone rows are
     * loaded.
     */
    private ConcurrentHashMap<String, IMSharpContact> contactsFromLibrary = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    private List<Contact> phoneBook = new ArrayList<>();
    private List<IContactRefreshListener> contactRefreshListenerList = new ArrayList<>();
    private OwnerEntry owner;
    /**
     * Set before anything is read, so buildPhoneBook does its work at most once per instance, even
     * when that attempt fails.
     */
    private boolean phoneBookListBuilt = false;
    /**
     * Set only after the phone rows and owner info are loaded. updateContact returns an empty list
     * until then.
     */
    private boolean phoneBookBuildIsDone = false;
    /**
     * Guards addContactRequests so its body runs at most once per instance.
     */
    private boolean contactRequestIsTriggered = false;

    private PhoneBookManager() {
        owner = null;
    }

    public static PhoneBookManager getInstance() {
        if (instance == null) {
            instance = new PhoneBookManager();
        }
        return instance;
    }

    /**
     * The synchronized lock covers only starting the thread. The build and the listener callback
     * both run later on the "BuildPhoneBook" thread.
     */
    public synchronized void buildAsynchronousPhoneBook(final Context context,
                                                        final IPhoneBookBuildListener phoneBookBuildListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                buildPhoneBook(context);
                if (phoneBookBuildListener != null) {
                    phoneBookBuildListener.onPhoneBookBuildFinished();
                }
            }
        }, "BuildPhoneBook").start();
    }

    public void buildPhoneBook(Context context) {
        try {
            // A second call, or a call after a failed first one, does nothing because the flag is
            // already set.
            if (!phoneBookListBuilt) {
                phoneBookListBuilt = true;

                // query for get all contacts in phone book
                Cursor phones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                String name;
                String phoneNumber;
                Uri imageUri;
                String imageUriString;
                String phonebookContactId;
                Contact contact;
                // for each row in list (if any exist)
                try {
                // Each row is one phone number, so a person with two numbers gives two contacts.
                while (phones.moveToNext()) {
                    name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    imageUriString = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    phonebookContactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    imageUri = null;
                    if (imageUriString != null) {
                        imageUri = Uri.parse(imageUriString);
                    }

                    String clearPhoneNumber = getClearPhoneNumber(phoneNumber);

                    // The user name is the cleaned number with "_snbd" appended, the same form
                    // PhoneBookObserver looks up.
                    contact = new Contact(-1, null, clearPhoneNumber + "_snbd", name, imageUri, null, 0, 0,
                            phonebookContactId);
                    // Duplicate rows, as judged by Contact.equals, are added only once.
                    if (!phoneBook.contains(contact)) {
                        phoneBook.add(contact);
                    }
                }
                } finally {
                    // Closes the cursor even when reading a row throws.
                    phones.close();
                }

                // Get Owner info
                getOwnerInfo(context);

                // Must be set before updateContact, or that call would return an empty list.
                phoneBookBuildIsDone = true;
                Log.i("PBM.buildPhoneBook", "updateContact(), " + "Thread id: " + Thread.currentThread().getId());
                // Uses whatever library contacts were stored so far, which may be none. The
                // listeners are called on this build thread.
                refreshContactList(updateContact(contactsFromLibrary));

                // create contact requests and join to all groups; before login both are done once
                // the contact list is initialized
                if (getMSharpClient().isConnected()) {
                    // Only runs when the client is already connected.
                    addContactRequests(context.getApplicationContext());
                    GroupManager.getInstance().joinGroups(getMSharpClient(), context);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged. Because the flag was set earlier, the build is not
            // retried on this instance.
            Log.e("PBM.buildPhoneBook", e.toString());
        }
    }

    /**
     * Removes every non-word character and restores a leading plus. Example: "+381 (64) 123-45"
     * becomes "+3816412345". A number whose cleaned form starts with "0" has its first "0"
     * replaced by the current user's phone country code, so "064 123" becomes that code followed
     * by "64123".
     */
    public String getClearPhoneNumber(String inPhoneNumber) {
        boolean containsPlus = inPhoneNumber.startsWith("+");
        String phoneNumber = inPhoneNumber.replaceAll("\\W", "");
        if (containsPlus) {
            phoneNumber = "+" + phoneNumber;
        }

        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.replaceFirst("0", SessionData.getUser_2().getPhoneCountryCode());
        }
        return phoneNumber;
    }

    /**
     * Returns the merged contact list, or an empty list before the build is done, in which case
     * SessionData is left untouched. Library contacts are merged only when the map is non-empty
     * and a cached database list exists. Each one is turned into a Contact and given the name,
     * image and phone-book id of the equal phone-book entry. It is then written to the database
     * and added to the result once. The sorted result becomes SessionData's phone-book contact
     * list.
     */
    public synchronized List<Contact> updateContact(Map<String, IMSharpContact> inContactsList) {
        Log.i("PBM.updateContact", "START TIME: " + System.currentTimeMillis() + ", " + "Thread id: " +
                Thread.currentThread().getId());
        // Stores a copy even when the build is not done, so a later buildPhoneBook merges this
        // map.
        contactsFromLibrary = new ConcurrentHashMap<>(inContactsList);

        List<Contact> returnList = new ArrayList<>();
        if (phoneBookBuildIsDone) {
            List<Contact> matchedList = new ArrayList<>();
            // Iterates over a snapshot, so a setPhoneBook call during the merge does not change
            // this loop.
            List<Contact> phoneBookTempList = new ArrayList<>(phoneBook);
            List<Contact> dbContactList = SessionData.getDbContactList();

            if (contactsFromLibrary.size() > 0 && dbContactList != null) {
                Contact contact;
                for (Map.Entry<String, IMSharpContact> contactFromLibraryEntry : contactsFromLibrary.entrySet()) {
                    // update phonebook data
                    IMSharpContact contactFromLibrary = contactFromLibraryEntry.getValue();

                    contact = new Contact(contactFromLibrary);
                    // The phone-book entry is found by Contact.equals, and its name, image and
                    // phone-book id replace the library values.
                    if (phoneBookTempList.size() > 0 && phoneBookTempList.contains(contact)) {
                        int phonebookContactIndex = phoneBookTempList.indexOf(contact);
                        contact.setDisplayName(phoneBookTempList.get(phonebookContactIndex).getDisplayName());
                        contact.setImageUri(phoneBookTempList.get(phonebookContactIndex).getImageUri());
                        contact.setPhonebookContactId(phoneBookTempList.get(phonebookContactIndex).getPhonebookContactId());
                    }

                    // add contact to database
                    addContactToDatabase(contactFromLibrary, contact, dbContactList);

                    if (!returnList.contains(contact)) {
                        returnList.add(contact);
                    }
                    if (!matchedList.contains(contact) && phoneBookTempList.contains(contact)) {
                        matchedList.add(contact);
                    }
                }

            }

            // Sorted by Contact's natural order.
            Collections.sort(returnList);
            SessionData.setPhoneBookContactList(returnList);

            // reload contacts from DB
            SessionData.setDbContactList(SessionData.getDatabaseManager().getContacts(SessionData.getUser_2().getId()));
            Log.i("PBM.updateContact", "END TIME: " + System.currentTimeMillis() + ", " + "Thread id: " +
                    Thread.currentThread().getId());
        }

        return returnList;
    }

    /**
     * Sends to the client the short user name of each cached database contact whose user name is
     * not among the library contacts. Example: if the database has a, b and c and the library has
     * a, then b and c are sent. Nothing is sent when the cached list is null or every contact
     * matches. Failures are only logged.
     */
    public synchronized void addContactsToOpenfireRoster(Map<String, IMSharpContact> inContactList) {
        Log.i("PhoneBookManager", "addContactsToOpenfireRoster");
        try {
            List<String> addNewContactsToRosterList = new ArrayList<>();

            List<Contact> dbContacts = SessionData.getDbContactList();
            contactsFromLibrary = new ConcurrentHashMap<>(inContactList);

            if (dbContacts != null) {
                for (Contact dbContactItem : dbContacts) {
                    boolean contactsFromLibraryContainsDbContact = false;
                    if (contactsFromLibrary.size() > 0) {
                        for (Map.Entry<String, IMSharpContact> contactFromLibraryEntry : contactsFromLibrary.entrySet()) {
                            IMSharpContact contactFromLibrary = contactFromLibraryEntry.getValue();
                            if (dbContactItem.getUserName().equals(contactFromLibrary.getUserName())) {
                                contactsFromLibraryContainsDbContact = true;
                                break;
                            }
                        }
                    }
                    // if contact not found add to openfire Roster
                    if (!contactsFromLibraryContainsDbContact) {
                        addNewContactsToRosterList.add(dbContactItem.getShortUserName());
                    }
                }
            }

            if (addNewContactsToRosterList.size() > 0) {
                addContactToClient(getMSharpClient(), addNewContactsToRosterList);
            }
        } catch (Exception e) {
            Log.i("PBM.addContactsToOpenfireRoster", e.getMessage());
        }
    }

    /**
     * Runs at most once per instance, because the flag is set first. The requests go out when the
     * phone-book hash changed or a day has passed since the last build; the hash and the current
     * time are saved before they go out.
     */
    public synchronized void addContactRequests(Context inContext) {
        try {
            if (!contactRequestIsTriggered) {
                contactRequestIsTriggered = true;

                DatabaseManager databaseManager = DatabaseManager.getInstance(inContext);

                long lastPhonebookBuildTime = 0;
                lastPhonebookBuildTime = databaseManager.getLastPhonebookBuildTime(SessionData.getUser_2().getId());

                // The stored hash is compared with the List hash of the phone book, which depends
                // on the order of the entries and on Contact.hashCode.
                if (databaseManager.getPhonebookHash(SessionData.getUser_2().getId()) != phoneBook.hashCode() ||
                        System.currentTimeMillis() - lastPhonebookBuildTime > IChatConstants.INTERVAL_DAY) {
                    databaseManager.updateUserPhonebookData(SessionData.getUser_2().getId(), System.currentTimeMillis(),
                            phoneBook.hashCode());

                    List<Contact> phoneBookTempList = phoneBook;
                    // Has the client's own user name, so the phone-book entry for the user's own
                    // number, which is equal under Contact.equals, is left out.
                    Contact selfContact = new Contact(-1, null, getMSharpClient().getUserName(),
                            null, null, null, 0, 0, "");

                    List<String> addNewContactsToRosterList = new ArrayList<>();
                    List<Contact> dbContactList = SessionData.getDbContactList();
                    for (Contact contact : phoneBookTempList) {
                        if (!contact.equals(selfContact)) {
                            // add every phone book contact except the user to the contact requests
                            if (dbContactList.size() > 0) {
                                // Each short user name is sent only once, even when several rows
                                // share it.
                                if (!addNewContactsToRosterList.contains(contact.getShortUserName())) {
                                    addNewContactsToRosterList.add(contact.getShortUserName());
                                }
                            } else {
                                if (!addNewContactsToRosterList.contains(contact.getShortUserName())) {
                                    addNewContactsToRosterList.add(contact.getShortUserName());
                                }
                            }
                        }
                    }
                    addContactToClient(SessionData.getClient(), addNewContactsToRosterList);
                }
            }
        } catch (Exception e) {
            Log.e("addContactRequests", e.toString(), e);
        }

    }

    /**
     * Registered listeners receive the merged list after each build.
     */
    public synchronized void addContactRefreshListener(IContactRefreshListener inContactRefreshListener) {
        contactRefreshListenerList.add(inContactRefreshListener);
    }

    public synchronized void removeContactRefreshListener(IContactRefreshListener inContactRefreshListener) {
        contactRefreshListenerList.remove(inContactRefreshListener);
    }

    public boolean isPhoneBookBuildIsDone() {
        return phoneBookBuildIsDone;
    }

    public List<Contact> getPhoneBook() {
        return phoneBook;
    }

    /**
     * PhoneBookObserver uses this to install a rebuilt list after a phone-book edit.
     */
    public void setPhoneBook(List<Contact> inPhoneBook) {
        this.phoneBook = inPhoneBook;
    }

    public OwnerEntry getOwner() {
        return owner;
    }

    /**
     * Calls each listener in turn on the calling thread.
     */
    private void refreshContactList(final List<Contact> inFragmentList) {
        if (contactRefreshListenerList != null && !contactRefreshListenerList.isEmpty()) {
            for (IContactRefreshListener listener : contactRefreshListenerList) {
                listener.onContactRefresh(inFragmentList);
            }
        }
    }

    /**
     * Works out the id, message count, creation time and phone-book id of a contact. They come
     * from the cached database list when it holds an equal contact, and that contact's row is also
     * updated. Otherwise they come from a database lookup by user name. If neither has the
     * contact, a new row is inserted with zero messages, zero creation time and an empty
     * phone-book id. The resulting id is also set on the attached library contact.
     */
    private synchronized void addContactToDatabase(IMSharpContact contactFromLibrary, Contact inContact,
                                                   List<Contact> inDbContactList) {
        if (inContact != null) {

            int contactId;
            String phonebookContactId;
            int totalNumberOfMessages = 0;
            long creationTime;
            if (inDbContactList.contains(inContact)) {
                SessionData.getDatabaseManager().updateContact(inContact);
                int indexOfContact = inDbContactList.indexOf(inContact);
                contactId = inDbContactList.get(indexOfContact).getId();
                totalNumberOfMessages = inDbContactList.get(indexOfContact).getTotalNumberOfMessages();
                creationTime = inDbContactList.get(indexOfContact).getCreationTime();
                phonebookContactId = inDbContactList.get(indexOfContact).getPhonebookContactId();
            } else {
                Contact multiChatContact = SessionData.getDatabaseManager().getContactByUserNameWithNumberOfMessages(
                        inContact.getUserName(), SessionData.getUser_2().getId());
                if (multiChatContact != null) {
                    contactId = multiChatContact.getId();
                    totalNumberOfMessages = multiChatContact.getTotalNumberOfMessages();
                    creationTime = multiChatContact.getCreationTime();
                    phonebookContactId = multiChatContact.getPhonebookContactId();
                } else {
                    contactId = SessionData.getDatabaseManager().insertNewContact(inContact,
                            SessionData.getUser_2().getId());
                    phonebookContactId = "";
                    creationTime = 0;
                }
            }

            inContact.setId(contactId);
            inContact.setTotalNumberOfMessages(totalNumberOfMessages);
            inContact.setCreationTime(creationTime);
            inContact.setPhonebookContactId(phonebookContactId);

            // If no library contact is attached yet, the one from the map is attached with the
            // resolved id.
            if (inContact.getMSharpContact() == null) {
                contactFromLibrary.setId(contactId);
                inContact.setMSharpContact(contactFromLibrary);
            } else {
                inContact.getMSharpContact().setId(contactId);
            }
        }
    }

    private void updateContactInDatabase(Contact inContact, List<Contact> inDbContactList) {
        int indexOFContact = inDbContactList.indexOf(inContact);
        if (indexOFContact > 0) {
            // update contact info in Database
            SessionData.getDatabaseManager().updateContact(inContact);
        }
    }

    /**
     * The add callbacks are empty, so success, duplicates and failures all go unreported.
     */
    private void addContactToClient(IMSharpClient inMSharpClient, List<String> inContactsUserName) {
        inMSharpClient.addContact(inContactsUserName, new IMSharpContactAddedListener() {
            @Override
            public void onAddSucceed(String contactUserName) {

            }

            @Override
            public void onContactDuplicated(String contactUserName) {

            }

            @Override
            public void onAddFailed(String contactUserName, Exception e) {

            }
        });
    }

    /**
     * Reads the device owner's profile and takes the display name and photo of the first row. With
     * no profile row, the owner becomes "Me" with no image.
     */
    private void getOwnerInfo(Context context) {
        Cursor c = context.getApplicationContext().getContentResolver().query
                (ContactsContract.Profile.CONTENT_URI, null, null, null, null);

        final int count = c.getCount();
        if (count != 0) {
            c.moveToFirst();

            String displayName;
            String imageUriString;
            Uri imageUri;

            displayName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            imageUriString = c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_URI));
            imageUri = null;
            if (imageUriString != null) {
                imageUri = Uri.parse(imageUriString);
            }
            owner = new OwnerEntry(displayName, imageUri);

        } else {
            owner = new OwnerEntry("Me", null);
        }
        c.close();
    }

    /**
     * Returns the session client. If there is none, it creates one from the ServerInfo endpoints
     * and stores it in SessionData first.
     */
    private IMSharpClient getMSharpClient() {
        IMSharpClient client;
        if (SessionData.getClient() == null) {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        } else {
            client = SessionData.getClient();
        }
        return client;
    }

}
