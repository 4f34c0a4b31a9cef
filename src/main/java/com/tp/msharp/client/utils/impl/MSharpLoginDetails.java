/*
 * Carries a user name and password as plain strings; setters store values unchecked and getters
 * return them, null until set.
 */
package com.tp.msharp.client.utils.impl;

import com.tp.msharp.client.utils.IMSharpLoginDetails;

public class MSharpLoginDetails implements IMSharpLoginDetails {

	private String userName;
	private String password;
	
	@Override
	public String getUserName() {
		return userName;
	}
	@Override
	public void setUserName(String inUserName) {
		this.userName = inUserName;
	}
	@Override
	public String getPassword() {
		return password;
	}
	@Override
	public void setPassword(String inPassword) {
		this.password = inPassword;		
	}

 
}
