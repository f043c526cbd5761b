/*
 * A JSON error stops the loop: Crashlytics logs it and parse returns the places read so far, or an
 * empty list when the answer has no results array.
 */
package garrelia.org.aice.core;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a Places text search answer into one map per place, with the keys place_name,
 * formatted_address and, when the place has a photo, photo_reference.
 */
public class DataParser {

    public List<HashMap<String, String>> parse(String jsonData) {
        List<HashMap<String, String>> placesList = new ArrayList<>();
        try {
            JSONArray results = new JSONObject(jsonData).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                placesList.add(getPlace(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return placesList;
    }

    private HashMap<String, String> getPlace(JSONObject googlePlaceJson) throws JSONException {
        HashMap<String, String> googlePlaceMap = new HashMap<>();
        // optString gives an empty string for a missing name or address, so those keys are always
        // present.
        googlePlaceMap.put("place_name", googlePlaceJson.optString("name"));
        googlePlaceMap.put("formatted_address", googlePlaceJson.optString("formatted_address"));
        JSONArray photos = googlePlaceJson.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            // Only the first photo counts; a photo without photo_reference throws, dropping this
            // place and every later one.
            googlePlaceMap.put("photo_reference", photos.getJSONObject(0).getString("photo_reference"));
        }
        return googlePlaceMap;
    }
}
