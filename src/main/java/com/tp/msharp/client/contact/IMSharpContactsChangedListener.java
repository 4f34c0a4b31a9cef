/*
 * Callback pair for contacts: one receives a contact map, the other takes no arguments.
 */
package com.tp.msharp.client.contact;

import java.util.Map;

/**
 * Interface for handling contact changes
 *
 */
public interface IMSharpContactsChangedListener {
    public void contactsChanged(Map<String, IMSharpContact> aContacts);

    public void contactsListInitialized();
}
