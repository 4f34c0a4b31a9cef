/*
 * Mutable user name and password pair; MSharpUtilsFactory fills one in createLoginDetails.
 */
package com.tp.msharp.client.utils;

public interface IMSharpLoginDetails {

    String getUserName();

    void setUserName(String inUserName);

    String getPassword();

    void setPassword(String inPassword);

}
