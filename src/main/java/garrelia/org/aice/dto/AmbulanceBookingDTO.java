/*
 * Carries one ambulance booking between layers and as JSON: who booked it, the patient, drop
 * hospital, reason, timing, payment, assigned driver, fare, status and pickup coordinates. The
 * accessors only store and return values. create and serialize convert the whole object to and
 * from JSON, including nested DTOs and inherited fields, using a new Gson instance on each call.
 * Because it extends APIResponseErrorDTO, the same object also carries that class's fields.
 */
package garrelia.org.aice.dto;

import garrelia.org.aice.enums.BookingStatus;
import garrelia.org.aice.enums.PaymentMethod;
import garrelia.org.aice.enums.ReasonForCalling;
import garrelia.org.aice.enums.UserBookingType;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Date;

public class AmbulanceBookingDTO extends APIResponseErrorDTO implements Serializable{

	private Long id;
	/**
	 * Primitive, so a payload that omits it deserializes as false rather than null.
	 */
	private boolean emergencyBooking;
	/**
	 * Holds a full PatientDTO object, and that nested object is written and read along with the
	 * booking.
	 */
	private PatientDTO patientName;
	private UserDetailsDTO userDetails;
	private UserBookingType userBookingType;
	private HospitalDTO preferredDropHospital;
	private ReasonForCalling reasonForBooking;
	/**
	 * The date and the time are each kept in two independent forms, Date plus String and Date plus
	 * Long. No accessor here converts or syncs between them, so callers must set whichever form
	 * the reader expects.
	 */
	private Date bookingDate;
	private String bookingDateStr;
	private Long bookingTimeLong;
	private Date bookingTime;
	private PaymentMethod paymentMethod;
	private String bookingRefId;
	private DriverDTO driver;
	/**
	 * Boxed, so null can mean no estimate yet, unlike the primitive coordinates below.
	 */
	private Double estimatedFare;
	private BookingStatus bookingStatus;
	/**
	 * Primitive doubles, so an unset pickup point reads as 0.0, 0.0, which is also a real
	 * coordinate and cannot be told apart from it.
	 */
	private double startLatitude;
	private double startLongitude;
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public boolean isEmergencyBooking() {
		return emergencyBooking;
	}
	public void setEmergencyBooking(boolean emergencyBooking) {
		this.emergencyBooking = emergencyBooking;
	}
	public PatientDTO getPatientName() {
		return patientName;
	}
	public void setPatientName(PatientDTO patientName) {
		this.patientName = patientName;
	}
	public UserDetailsDTO getUserDetails() {
		return userDetails;
	}
	public void setUserDetails(UserDetailsDTO userDetails) {
		this.userDetails = userDetails;
	}
	public UserBookingType getUserBookingType() {
		return userBookingType;
	}
	public void setUserBookingType(UserBookingType userBookingType) {
		this.userBookingType = userBookingType;
	}
	public HospitalDTO getPreferredDropHospital() {
		return preferredDropHospital;
	}
	public void setPreferredDropHospital(HospitalDTO preferredDropHospital) {
		this.preferredDropHospital = preferredDropHospital;
	}
	public ReasonForCalling getReasonForBooking() {
		return reasonForBooking;
	}
	public void setReasonForBooking(ReasonForCalling reasonForBooking) {
		this.reasonForBooking = reasonForBooking;
	}
	public Date getBookingDate() {
		return bookingDate;
	}
	public void setBookingDate(Date bookingDate) {
		this.bookingDate = bookingDate;
	}
	public Date getBookingTime() {
		return bookingTime;
	}
	public void setBookingTime(Date bookingTime) {
		this.bookingTime = bookingTime;
	}
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public String getBookingRefId() {
		return bookingRefId;
	}
	public void setBookingRefId(String bookingRefId) {
		this.bookingRefId = bookingRefId;
	}
	public DriverDTO getDriver() {
		return driver;
	}
	public void setDriver(DriverDTO driver) {
		this.driver = driver;
	}
	public Double getEstimatedFare() {
		return estimatedFare;
	} 
	public void setEstimatedFare(Double estimatedFare) {
		this.estimatedFare = estimatedFare;
	}
	public String getBookingDateStr() {
		return bookingDateStr;
	}
	public void setBookingDateStr(String bookingDateStr) {
		this.bookingDateStr = bookingDateStr;
	}
	public Long getBookingTimeLong() {
		return bookingTimeLong;
	}
	public void setBookingTimeLong(Long bookingTimeLong) {
		this.bookingTimeLong = bookingTimeLong;
	}
	public BookingStatus getBookingStatus() {
		return bookingStatus;
	}
	/**
	 * Builds a booking from JSON by reflection over its fields. A null argument yields null, and
	 * malformed JSON makes Gson throw JsonSyntaxException. Keys missing from the text leave fields
	 * at their Java defaults (null, false or 0.0).
	 */
	public static AmbulanceBookingDTO create(String ambulanceBookingDTO){
	    	return new Gson().fromJson(ambulanceBookingDTO, AmbulanceBookingDTO.class);
	    }
	public double getStartLatitude() {
		return startLatitude;
	}
	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}
	public double getStartLongitude() {
		return startLongitude;
	}
	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}
	public void setBookingStatus(BookingStatus bookingStatus) {
		this.bookingStatus = bookingStatus;
	}
	/**
	 * Writes every non-null field, including nested DTOs and inherited ones. Null fields are left
	 * out of the output, and Date fields use Gson's default date format.
	 */
	public String serialize(){
		return new Gson().toJson(this);
	}
}
