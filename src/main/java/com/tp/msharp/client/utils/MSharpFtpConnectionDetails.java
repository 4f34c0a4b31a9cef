package com.tp.msharp.client.utils;

/**
 * Process-wide FTP settings for file messages sent or received by URL. Set through
 * MSharpUtilsFactory.setFtpConnectionDetails; fields keep their defaults until then.
 */
public class MSharpFtpConnectionDetails {

	private static String serverAddress;
	private static int serverPort;
	private static String username;
	private static String password;

	public static String getServerAddress() {
		return serverAddress;
	}
	public static void setServerAddress(String inServerAddress) {
		serverAddress = inServerAddress;
	}
	public static int getServerPort() {
		return serverPort;
	}
	public static void setServerPort(int inServerPort) {
		serverPort = inServerPort;
	}
	public static String getUsername() {
		return username;
	}
	public static void setUsername(String inUsername) {
		username = inUsername;
	}
	public static String getPassword() {
		return password;
	}
	public static void setPassword(String inPassword) {
		password = inPassword;
	}
}
