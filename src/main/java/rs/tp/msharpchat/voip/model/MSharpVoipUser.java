package rs.tp.msharpchat.voip.model;

/**
 * A SIP user: the account name and, for the own user, its password.
 */
public class MSharpVoipUser {

	private String userName;
	private String password;

	public MSharpVoipUser(String inUserName, String inPassword) {
		userName = inUserName;
		password = inPassword;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
