/*
 * Hospital record with id, name, city and coordinates, each with a getter and setter; Serializable
 * so it can travel in intents.
 */
package garrelia.org.aice.dto;

import java.io.Serializable;

public class HospitalDTO implements Serializable {

	private Long id;
	private String name;
	private String city;
	/**
	 * Primitive coordinates read 0.0 when never set, unlike the id, which stays null.
	 */
	private double latitude;
	private double longitude;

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
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
