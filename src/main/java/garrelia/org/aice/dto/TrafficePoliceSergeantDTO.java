/*
 * Adds an associated police station, held as a plain String, to the shared person data, and
 * converts the result to and from JSON with Gson.
 */
package garrelia.org.aice.dto;

import com.google.gson.Gson;

import java.io.Serializable;

public class TrafficePoliceSergeantDTO extends PersonDTO implements Serializable {

	private String associatePoliceStation;

	/**
	 * Null input yields null, and malformed JSON makes Gson throw JsonSyntaxException.
	 */
	public static TrafficePoliceSergeantDTO create(String trafficePoliceDTO){
    	return new Gson().fromJson(trafficePoliceDTO, TrafficePoliceSergeantDTO.class);
    }

	public String serialize(){
		return new Gson().toJson(this);
	}
	public String getAssociatePoliceStation() {
		return associatePoliceStation;
	}

	public void setAssociatePoliceStation(String associatePoliceStation) {
		this.associatePoliceStation = associatePoliceStation;
	}
}
