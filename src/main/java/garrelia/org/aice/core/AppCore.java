package garrelia.org.aice.core;

import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's local settings: first run, the user's sign-up status, the user's details and the
 * last saved ambulance booking, kept in SharedPreferences.
 */
public class AppCore {

    private static final String PREFERENCES = "aice_settings";
    private static final String FIRST_RUN = "firstRun";
    private static final String USER_STATUS = "userStatus";
    private static final String USER_DETAILS = "userDetails";
    private static final String AMBULANCE_STATUS = "ambulanceStatus";

    private final SharedPreferences preferences;

    public AppCore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * True until the app has once run: asking marks the first run as done.
     */
    public boolean isFirstRun() {
        boolean firstRun = preferences.getBoolean(FIRST_RUN, true);
        preferences.edit().putBoolean(FIRST_RUN, false).apply();
        return firstRun;
    }

    public void resetFirstRun() {
        preferences.edit().putBoolean(FIRST_RUN, true).apply();
    }

    /**
     * One of NEW, REGISTERED, NOTINSURED and COMPLETE.
     */
    public void setUserStatus(String userStatus) {
        preferences.edit().putString(USER_STATUS, userStatus).apply();
    }

    public String getUserStatus() {
        return preferences.getString(USER_STATUS, "NEW");
    }

    public void saveUserDetails(UserDetailsDTO userDetailsDTO) {
        preferences.edit().putString(USER_DETAILS, userDetailsDTO.serialize()).apply();
    }

    public UserDetailsDTO getUserDetails() {
        return UserDetailsDTO.create(preferences.getString(USER_DETAILS, null));
    }

    public void setAmbulanceStatus(AmbulanceBookingDTO ambulanceBookingDTO) {
        preferences.edit().putString(AMBULANCE_STATUS, ambulanceBookingDTO.serialize()).apply();
    }

    public AmbulanceBookingDTO getAmbulanceStatus() {
        return AmbulanceBookingDTO.create(preferences.getString(AMBULANCE_STATUS, null));
    }

    public void clearCache() {
        preferences.edit().clear().apply();
    }

    /**
     * The access token of the last login; the backend calls log in again for a fresh one.
     */
    public String getTokens() {
        return RetrofitClient.accessToken;
    }
}
