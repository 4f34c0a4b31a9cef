/*
 * Callbacks for connection, reconnection and login outcomes, with login failure carrying its
 * exception.
 */
package com.tp.msharp.client.utils;

public interface IMSharpConnectionListener {

    void connected();

    void reconnectionSuccessful();

    void onLoginSuccess();

    void onLoginFailed(Exception e);
}
