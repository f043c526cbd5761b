/*
 * Extends the shared person data with a driving licence number and its issue and expiry dates, and
 * converts itself to and from JSON with Gson. Each date is kept twice, as a Date and as a String,
 * in independent fields.
 */
package garrelia.org.aice.dto;

import com.google.gson.Gson;

import java.util.Date;

public class DriverDTO extends PersonDTO{
	
	private String drivingLisenseNumber;
	private Date dateofIssue;
	private Date dateofExpiry;
	/**
	 * Not derived from the Date fields above, so setting one form leaves the other untouched.
	 */
	private String dateofIssueStr;
	private String dateofExpiryStr;
	
	/**
	 * Deserializes into DriverDTO, so inherited PersonDTO keys in the JSON are filled too. Null
	 * input gives null.
	 */
	public static DriverDTO create(String driverDTO){
    	return new Gson().fromJson(driverDTO, DriverDTO.class);
    }
	
	public String serialize(){
		return new Gson().toJson(this);
	}

	public String getDrivingLisenseNumber() {
		return drivingLisenseNumber;
	}

	public void setDrivingLisenseNumber(String drivingLisenseNumber) {
		this.drivingLisenseNumber = drivingLisenseNumber;
	}

	public Date getDateofIssue() {
		return dateofIssue;
	}

	public void setDateofIssue(Date dateofIssue) {
		this.dateofIssue = dateofIssue;
	}

	public Date getDateofExpiry() {
		return dateofExpiry;
	}

	public void setDateofExpiry(Date dateofExpiry) {
		this.dateofExpiry = dateofExpiry;
	}

	public String getDateofExpiryStr() {
		return dateofExpiryStr;
	}

	public void setDateofExpiryStr(String dateofExpiryStr) {
		this.dateofExpiryStr = dateofExpiryStr;
	}

	public String getDateofIssueStr() {
		return dateofIssueStr;
	}

	public void setDateofIssueStr(String dateofIssueStr) {
		this.dateofIssueStr = dateofIssueStr;
	}

}
