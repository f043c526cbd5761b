/*
 * Reuses the full PatientDTO field set for a user's details and adds only Gson conversion in both
 * directions.
 */
package garrelia.org.aice.dto;

import com.google.gson.Gson;

import java.io.Serializable;

public class UserDetailsDTO extends PatientDTO implements Serializable{

	public static UserDetailsDTO create(String userDetailsDTO){
    	return new Gson().fromJson(userDetailsDTO, UserDetailsDTO.class);
    }
	
	public String serialize(){
		return new Gson().toJson(this);
	}

}
