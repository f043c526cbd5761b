package garrelia.org.aice.dto;

import garrelia.org.aice.enums.UserType;

import java.io.Serializable;

/**
 * The backend login of a user: the email as username and the Firebase uid as password.
 */
public class AuthenticationDTO implements Serializable {

	private String username;
	private String password;
	private String plainPassword;
	private UserType type;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPlainPassword(String plainPassword) {
		this.plainPassword = plainPassword;
	}
	public void setType(UserType type) {
		this.type = type;
	}
}
