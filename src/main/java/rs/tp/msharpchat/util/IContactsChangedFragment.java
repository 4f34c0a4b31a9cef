/*
 * Fragment operations on a contact list: read it, open a chat, and show or cancel contact removal.
 */
package rs.tp.msharpchat.util;

import android.view.View;

import java.util.List;

import rs.tp.msharpchat.model.Contact;

public interface IContactsChangedFragment {
    List<Contact> getContactList();
    void openChat(Contact inContact);
    void cancelDeleteContact();
    void showRemoveContactOption(Contact inContact, View inContactView);
}
