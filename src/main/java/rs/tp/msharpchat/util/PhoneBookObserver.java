/*
 * Keeps stored contacts in step with edits to the phone book. On each change notification, while a
 * user is logged in, it rereads every phone row and cleans the number the way PhoneBookManager
 * does. It then looks up the stored contact by the suffixed user name. When a field differs, the
 * contact is written to the database and its name, image and phone-book id are copied into
 * PhoneBookManager's in-memory phone book. Errors are logged and dropped.
 */
package rs.tp.msharpchat.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;

public class PhoneBookObserver extends ContentObserver {
    Context context;

    public PhoneBookObserver(Context inContext) {
        // No Handler is given, so onChange is not posted to any looper thread.
        super(null);
        this.context = inContext;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Skips the rescan when no user is in session, since every lookup uses that user's id.
        if (SessionData.getUser_2() != null) {
            ChangeContactDataInDbIfExists();
        }
    }

    private void ChangeContactDataInDbIfExists() {

        try {
            String name;
            String phoneNumber;
            String clearPhoneNumber;
            String imageUriString;
            String currentImageUriString;

            String phonebookContactId;
            String currentPhonebookContactId;

            PhoneBookManager phoneBookManager = PhoneBookManager.getInstance();
            // query for get all contacts in phone book
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            // for each row in list (if any exist)
            try {
            // Rows are per phone number, so a person with several numbers is checked once per
            // number.
            while (phones.moveToNext()) {
                name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                imageUriString = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                phonebookContactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                clearPhoneNumber = phoneBookManager.getClearPhoneNumber(phoneNumber);

                // The cleared number with the app's suffix is matched against the stored short user
                // name for this user.
                Contact contact = SessionData.getDatabaseManager().getContactByShortUserName(
                        clearPhoneNumber + "_snbd", SessionData.getUser_2().getId());

                if (contact != null) {
                    currentImageUriString = null;
                    currentPhonebookContactId = null;
                    if (contact.getImageUri() != null) {
                        currentImageUriString = contact.getImageUri().toString();
                    }

                    if (contact.getPhonebookContactId() != null) {
                        currentPhonebookContactId = contact.getPhonebookContactId();
                    } else {
                        // A stored null phone-book id is compared as "", so a row with an empty id
                        // does not trigger an update.
                        currentPhonebookContactId = "";
                    }

                    // At most one field changes per row, checked in order: display name, then
                    // image, then phone-book id. Example: if both the name and the photo changed,
                    // only the name is written on this pass.
                    boolean neeToBeUpdate = false;
                    if (!contact.getDisplayName().equals(name)) {
                        neeToBeUpdate = true;
                        contact.setDisplayName(name);
                    } else if (imageUriString != null && !imageUriString.equals(currentImageUriString)) {
                        neeToBeUpdate = true;
                        contact.setImageUri(Uri.parse(imageUriString));
                    } else if (phonebookContactId != null && !phonebookContactId.equals(currentPhonebookContactId)) {
                        neeToBeUpdate = true;
                        contact.setPhonebookContactId(phonebookContactId);
                    }

                    if (neeToBeUpdate) {
                        // The in-memory phone book is changed only when the database update
                        // succeeds.
                        if (SessionData.getDatabaseManager().updateContact(contact)) {

                            // change display name in contact list
                            List<Contact> phonebookContact = new ArrayList<>();
                            List<Contact> phonebook = PhoneBookManager.getInstance().getPhoneBook();

                            // An empty in-memory phone book is left as it is.
                            if (phonebook.size() > 0) {
                                for (Contact contact1 : phonebook) {
                                    // Entries are matched by short user name, so every entry with
                                    // that name takes the new values.
                                    if (contact1.getShortUserName().equals(contact.getShortUserName())) {
                                        contact1.setDisplayName(contact.getDisplayName());
                                        contact1.setImageUri(contact.getImageUri());
                                        contact1.setPhonebookContactId(contact.getPhonebookContactId());
                                    }
                                    phonebookContact.add(contact1);
                                }
                                PhoneBookManager.getInstance().setPhoneBook(phonebookContact);
                            }
                        }
                    }
                }
            }
            } finally {
                phones.close();
            }

        } catch (Exception e) {
            Log.e("PBO.ChangeContactInDb", e.toString());
        }

    }
}
