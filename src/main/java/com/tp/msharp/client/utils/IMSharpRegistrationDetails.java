/*
 * Login details extended with a first name and a mail address.
 */
package com.tp.msharp.client.utils;

public interface IMSharpRegistrationDetails extends IMSharpLoginDetails {

    String getFirstName();

    void setFirstName(String inFirstName);

    String getMail();

    void setMail(String inMail);

}
