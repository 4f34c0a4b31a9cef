/*
 * Callback that receives a refreshed list of contacts.
 */
package rs.tp.msharpchat.util;

import java.util.List;

import rs.tp.msharpchat.model.Contact;

public interface IContactRefreshListener {
    void onContactRefresh(final List<Contact> inContacts);
}
