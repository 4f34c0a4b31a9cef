/*
 * Extends the login details with a first name and mail address, so one object carries user name,
 * password and both extra fields; each accessor simply stores or returns its field.
 */
package com.tp.msharp.client.utils.impl;

import com.tp.msharp.client.utils.IMSharpRegistrationDetails;

public class MSharpRegistrationDetails extends MSharpLoginDetails implements IMSharpRegistrationDetails {

	private String firstName;
	private String mail;
	
	@Override
	public String getFirstName() {
		return this.firstName;
	}

	@Override
	public void setFirstName(String inFirstName) {
		this.firstName = inFirstName;
	}

	@Override
	public String getMail() {
		return this.mail;
	}

	@Override
	public void setMail(String inMail) {
		this.mail = inMail;
	}

}
