/*
 * Callback reporting whether a password change succeeded or failed with an exception.
 */
package com.tp.msharp.client.utils;

public interface IMSharpChangePasswordListener {

    void onPasswordChangeSucceed();

    void onPasswordChangeFailed(Exception e);

}
