/*
 * Describes one ambulance: its identity and registration, a driver, a hospital, insurance, a
 * patient, its current position and an ETA date. Every member is a plain field with a getter and
 * setter. There is no JSON helper here, and the inherited APIResponseErrorDTO fields travel with
 * each instance.
 */
package garrelia.org.aice.dto;

import java.util.Date;

public class AmbulanceDetailsDTO extends APIResponseErrorDTO{
	private Long id;
	private String name;
	private String vehicleRegistrationNo;
	private DriverDTO driver;
	private HospitalDTO hospital;
	private InsuranceDTO insurance;
	/**
	 * Primitive position, so a value that was never set reads as 0.0 and is indistinguishable from
	 * a real zero coordinate.
	 */
	private double ambulanceLat;
	private double ambulanceLon;
	private PatientDTO patient;
	/**
	 * The setter stores the caller's Date reference as is, so mutating that Date afterwards also
	 * changes the value seen here.
	 */
	private Date ETA;
	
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
	public String getVehicleRegistrationNo() {
		return vehicleRegistrationNo;
	}
	public void setVehicleRegistrationNo(String vehicleRegistrationNo) {
		this.vehicleRegistrationNo = vehicleRegistrationNo;
	}
	public DriverDTO getDriver() {
		return driver;
	}
	public void setDriver(DriverDTO driver) {
		this.driver = driver;
	}
	public HospitalDTO getHospital() {
		return hospital;
	}
	public void setHospital(HospitalDTO hospital) {
		this.hospital = hospital;
	}
	public InsuranceDTO getInsurance() {
		return insurance;
	}
	public void setInsurance(InsuranceDTO insurance) {
		this.insurance = insurance;
	}
	public double getAmbulanceLat() {
		return ambulanceLat;
	}
	public void setAmbulanceLat(double ambulanceLat) {
		this.ambulanceLat = ambulanceLat;
	}
	public double getAmbulanceLon() {
		return ambulanceLon;
	}
	public void setAmbulanceLon(double ambulanceLon) {
		this.ambulanceLon = ambulanceLon;
	}
	public PatientDTO getPatient() {
		return patient;
	}
	public void setPatient(PatientDTO patient) {
		this.patient = patient;
	}
	public Date getETA() {
		return ETA;
	}
	public void setETA(Date date) {
		this.ETA = date;
	}
	
	
}
