/*
 * Callbacks reporting whether a looked-up contact exists, is missing, or the lookup failed.
 */
package com.tp.msharp.client.utils;

public interface IMSharpFindContactListener {
    
    void onContactExists(String inContact);
 
    void onContactMissing(String inContact);
 
    void onFindContactFailed(String inContact, Exception e);
 
}
