/*
 * Holds one user account's id, names, password, email, phone country code, active value and
 * phonebook-merge flag, each with a getter and setter. The merge flag comes in to the constructor
 * as an int but is kept as a boolean, while active stays a plain int. getCleanUserName returns the
 * user name without a trailing "_snbd".
 */
package rs.tp.msharpchat.model;

import java.io.Serializable;

/**
 * Because User is Serializable, any field added here must itself be serializable, or writing a
 * User throws NotSerializableException.
 */
public class User implements Serializable
{
	private int id;
	private String name;
	private String userName;
	private String password;
	private String email;
	private boolean contactsPhonebookMerged;
	private String phoneCountryCode;
	/**
	 * The shown code stores active as given and puts no range on it.
	 */
	private int active;

	/* Constructor. Creates a new User object using input User parameters */
	public User(int inId, String inName, String inUserName, String inPassword, String inPhoneCountryCode, String inEmail, int inContactsPhonebookMerged, int inActive)
	{
		this.id = inId;
		this.name = inName;
		this.userName = inUserName;
		this.password = inPassword;
		this.phoneCountryCode = inPhoneCountryCode;
		this.email = inEmail;
		this.active = inActive;
		// Any nonzero value, such as 1 or -1, counts as merged; only 0 means not merged.
		this.contactsPhonebookMerged = inContactsPhonebookMerged != 0 ? true : false;
	}

	/* Getters and Setters */
	public int getId()
	{
		return id;
	}
	public void setId(int inId)
	{
		this.id = inId;
	}
	public String getName() {
		return name;
	}
	public void setName(String inName) {
		this.name = inName;
	}
	public String getUserName()
	{
		return userName;
	}

	/* Returns the user name without the trailing "_snbd" suffix */
	public String getCleanUserName(){
		// Requires a non-null user name. A trailing "_snbd" drops the last five characters,
		// so "bob_snbd" gives "bob".
		String tmpUserName=userName;
		if(tmpUserName.endsWith("_snbd")){
			return tmpUserName.substring(0,tmpUserName.length()-5);
		}
		return tmpUserName;
	}

	public void setUserName(String inUserName)
	{
		this.userName = inUserName;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String inPassword)
	{
		this.password = inPassword;
	}

	public String getPhoneCountryCode()
	{
		return phoneCountryCode;
	}

	public void setPhoneCountryCode(String inPhoneCountryCode)
	{
		this.phoneCountryCode = inPhoneCountryCode;
	}

	public String getEmail()
	{
		return email;
	}
	public void setEmail(String inEmail)
	{
		this.email = inEmail;
	}
	public int getActive()
	{
		return active;
	}
	public void setActive(int inActive)
	{
		this.active = inActive;
	}

	public boolean isContactsPhonebookMerged() {
		return contactsPhonebookMerged;
	}

	public void setContactsPhonebookMerged(boolean contactsPhonebookMerged) {
		this.contactsPhonebookMerged = contactsPhonebookMerged;
	}
}
