/*
 * Callbacks for adding a contact: a duplicate, success with the user's JID, or failure.
 */
package com.tp.msharp.client.utils;

public interface IMSharpContactAddedListener {

    void onContactDuplicated(String dealerName);

    void onAddSucceed(String userJid);

    void onAddFailed(String inContact, Exception e);

}
