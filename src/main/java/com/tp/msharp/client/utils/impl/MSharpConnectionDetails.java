/*
 * Holds the settings for reaching a server: host, port, service name, and a certificate supplied
 * as an input stream together with its password. Each setter only stores its value and each getter
 * returns it unchanged, with no checks.
 */
package com.tp.msharp.client.utils.impl;

import com.tp.msharp.client.utils.IMSharpConnectionDetails;

import java.io.InputStream;

public class MSharpConnectionDetails implements IMSharpConnectionDetails{

	private int port;
	private String service;
	private String host;	
	private String certificatePassword;
	private InputStream certificate;
	
	@Override
	public int getPort() {
		return port;
	}
	@Override
	public void setPort(int inPort) {
		this.port = inPort;
	}
	@Override
	public String getService() {
		return service;
	}
	@Override
	public void setService(String inService) {
		this.service = inService;
	}
	@Override
	public String getHost() {
		return host;
	}
	@Override
	public void setHost(String inHost) {
		this.host = inHost;
	}
	@Override
	public InputStream getCertificate() {
		return certificate;
	}	
	/**
	 * Despite its name this takes the certificate stream itself, and getCertificate hands back
	 * that same stream object.
	 */
	@Override
	public void setCertificatePath(InputStream inCertificate) {
		this.certificate = inCertificate;
	}
	@Override
	public String getCertificatePassword() {
		return certificatePassword;
	}
	@Override
	public void setCertificatePassword(String inCertificatePassword) {
		this.certificatePassword = inCertificatePassword;
	}
}
