/*
 * Pairs a person's details with one hospital and converts the pair to and from JSON with Gson.
 */
package garrelia.org.aice.dto;

import com.google.gson.Gson;

import java.io.Serializable;

public class HospitalUserDTO extends PersonDTO implements Serializable {
	private HospitalDTO hospital;

	/**
	 * The nested hospital object is rebuilt from the JSON alongside the inherited person fields.
	 */
	public static HospitalUserDTO create(String trafficePoliceDTO){
    	return new Gson().fromJson(trafficePoliceDTO, HospitalUserDTO.class);
    }

	public String serialize(){
		return new Gson().toJson(this);
	}
	public HospitalDTO getHospital() {
		return hospital;
	}

	public void setHospital(HospitalDTO hospital) {
		this.hospital = hospital;
	}

}
