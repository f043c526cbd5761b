/*
 * Extends the shared person data with a patient's medical profile: three yes/no conditions, two
 * free-text notes, a preferred hospital, an emergency contact, a donor, the reason for calling and
 * insurance. The accessors only store and return values, and nothing here validates or combines
 * them. UserDetailsDTO builds on this class and adds the JSON conversion.
 */
package garrelia.org.aice.dto;

import garrelia.org.aice.enums.ReasonForCalling;

import java.io.Serializable;

public class PatientDTO extends PersonDTO implements Serializable{

	/**
	 * Primitive flags default to false, so a condition that was never recorded looks the same as
	 * one recorded as absent.
	 */
	private boolean bloodPressure;
	private boolean cardiacHistory;
	private boolean diabetic;
	/**
	 * Two separate free-text fields, and nothing links or merges them.
	 */
	private String medicalAllegories;
	private String allegies;
	private HospitalDTO preferedHospital;
	private String emergencyContact;
	/**
	 * Declared as PersonDTO, so when Gson rebuilds a UserDetailsDTO it creates a plain PersonDTO
	 * here and ignores any subclass-only keys.
	 */
	private PersonDTO bloodDoner;
	/**
	 * Independent of the reason field of the same type on AmbulanceBookingDTO; setting one does
	 * not update the other.
	 */
	private ReasonForCalling reasonForCalling;
	private InsuranceDTO insurance;
	
	public boolean isBloodPressure() {
		return bloodPressure;
	}
	public void setBloodPressure(boolean bloodPressure) {
		this.bloodPressure = bloodPressure;
	}
	public boolean isCardiacHistory() {
		return cardiacHistory;
	}
	public void setCardiacHistory(boolean cardiacHistory) {
		this.cardiacHistory = cardiacHistory;
	}
	public boolean isDiabetic() {
		return diabetic;
	}
	public void setDiabetic(boolean diabetic) {
		this.diabetic = diabetic;
	}
	public String getMedicalAllegories() {
		return medicalAllegories;
	}
	public void setMedicalAllegories(String medicalAllegories) {
		this.medicalAllegories = medicalAllegories;
	}
	public HospitalDTO getPreferedHospital() {
		return preferedHospital;
	}
	public void setPreferedHospital(HospitalDTO preferedHospital) {
		this.preferedHospital = preferedHospital;
	}
	public String getEmergencyContact() {
		return emergencyContact;
	}
	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}
	public PersonDTO getBloodDoner() {
		return bloodDoner;
	}
	public void setBloodDoner(PersonDTO bloodDoner) {
		this.bloodDoner = bloodDoner;
	}
	public ReasonForCalling getReasonForCalling() {
		return reasonForCalling;
	}
	public void setReasonForCalling(ReasonForCalling reasonForCalling) {
		this.reasonForCalling = reasonForCalling;
	}
	public InsuranceDTO getInsurance() {
		return insurance;
	}
	public void setInsurance(InsuranceDTO insurance) {
		this.insurance = insurance;
	}
	public String getAllegies() {
		return allegies;
	}
	public void setAllegies(String allegies) {
		this.allegies = allegies;
	}
	
	
}
