/*
 * Mutable settings for reaching the server: host, service name, port, and a certificate supplied
 * as an InputStream together with its password.
 */
package com.tp.msharp.client.utils;

import java.io.InputStream;

public interface IMSharpConnectionDetails {

    String getHost();

    void setHost(String inHost);

    String getService();

    void setService(String inService);

    int getPort();

    void setPort(int inPort);

    InputStream getCertificate();

    void setCertificatePath(InputStream inPath);

    String getCertificatePassword();

    void setCertificatePassword(String inPassword);

}
