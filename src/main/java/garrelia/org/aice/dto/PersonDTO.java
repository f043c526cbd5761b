/*
 * Person fields shared by its subclasses, with the backend login nested as an AuthenticationDTO;
 * Serializable so a booking's user details travel in intents with it.
 */
package garrelia.org.aice.dto;

import garrelia.org.aice.enums.BloodGroup;
import garrelia.org.aice.enums.Gender;

import java.io.Serializable;

/**
 * Superclass of patients, drivers, hospital users and traffic police.
 */
public class PersonDTO implements Serializable {

	private Long id;
	private String name;
	private String mobile;
	/**
	 * Long rather than long, so an unknown age stays null.
	 */
	private Long age;
	/**
	 * Date of birth as text, with a setter and no getter.
	 */
	private String dobStr;
	private BloodGroup bloodGroup;
	private Gender gender;
	/**
	 * CustomerTrackAmbulanceActivity fills only its username, the signed-in email.
	 */
	private AuthenticationDTO authentication;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public Long getAge() {
		return age;
	}
	public void setAge(Long age) {
		this.age = age;
	}
	public void setDobStr(String dobStr) {
		this.dobStr = dobStr;
	}
	public BloodGroup getBloodGroup() {
		return bloodGroup;
	}
	public void setBloodGroup(BloodGroup bloodGroup) {
		this.bloodGroup = bloodGroup;
	}
	public Gender getGender() {
		return gender;
	}
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	public AuthenticationDTO getAuthentication() {
		return authentication;
	}
	public void setAuthentication(AuthenticationDTO authentication) {
		this.authentication = authentication;
	}
}
