package rs.tp.msharpchat.model;

/*
 * Holds country data and its phone code.
 */
public class CountryPhoneCode {
	/**
	 * Plain public fields with no validation; each stays null until assigned.
	 */
	public String code;
	public String name;
	public String phoneCode;

}
