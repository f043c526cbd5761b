/*
 * Takes a single high-accuracy location fix and builds an emergency booking at that point, then
 * hands it to AdditionalBookingDetailsActivity. onCreate starts location updates or asks for the
 * permission, and onRequestPermissionsResult starts them once it is granted. The location callback
 * stops the updates and books once, guarded by ambulanceBookingDTO. onResume then shows the
 * booking that AppCore has stored, but only after this screen has handed one on.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.BookingStatus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Emergency booking: the first location fix is the pick-up point of an emergency booking that
 * AdditionalBookingDetailsActivity completes and saves. Back here, the saved booking's
 * reference and status are shown.
 */
public class CustomerTrackAmbulanceActivity extends AppCompatActivity {

    /**
     * bookEmergency reads the current user's email, so a signed-in Firebase user is needed.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private FusedLocationProviderClient mfFusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    private AppCore settings;
    private TextView bookingStatus;
    /**
     * Null until the first fix; once set, it stops a second booking and lets onResume show the
     * stored one.
     */
    private AmbulanceBookingDTO ambulanceBookingDTO;

    final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Updates stop at the first result; the null check also drops any result already on
            // its way.
            mfFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            if (ambulanceBookingDTO == null) {
                bookEmergency(locationResult.getLastLocation());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_track_ambulance);
        settings = new AppCore(this);
        bookingStatus = findViewById(R.id.tv_booking_status);
        mfFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = new LocationRequest();
        // A 500 ms interval asks for a fix as soon as possible.
        mLocationRequest.setInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates may only be requested with fine location granted; otherwise the request (code 1)
        // is answered in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, as one permission was asked for; on denial the toast
        // shows and no booking is made.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } else {
            Toast.makeText(getApplicationContext(), "Please provide the permission", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Once the booking has been handed on, shows the booking that AdditionalBookingDetailsActivity
     * saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AmbulanceBookingDTO savedBooking = settings.getAmbulanceStatus();
        // Before this screen books, a booking stored by an earlier session is not shown;
        // afterwards the stored copy is shown, not the local object.
        if (ambulanceBookingDTO != null && savedBooking != null) {
            bookingStatus.setText("Booking " + savedBooking.getBookingRefId() + ": " + savedBooking.getBookingStatus());
        }
    }

    /**
     * The booking is for the signed-in user, with the user's preferred hospital as drop hospital.
     */
    private void bookEmergency(Location location) {
        Date now = new Date();
        ambulanceBookingDTO = new AmbulanceBookingDTO();
        ambulanceBookingDTO.setEmergencyBooking(true);
        ambulanceBookingDTO.setStartLatitude(location.getLatitude());
        ambulanceBookingDTO.setStartLongitude(location.getLongitude());
        // Needs the user details that AppCore saved earlier.
        ambulanceBookingDTO.setPreferredDropHospital(settings.getUserDetails().getPreferedHospital());
        ambulanceBookingDTO.setBookingStatus(BookingStatus.REQUESTED);
        ambulanceBookingDTO.setBookingDate(now);
        // Same day/month/year text as the booking date picker writes, without leading zeros.
        ambulanceBookingDTO.setBookingDateStr(new SimpleDateFormat("d/M/yyyy").format(now));
        ambulanceBookingDTO.setBookingTimeLong(now.getTime());
        UserDetailsDTO userDetailsDTO = new UserDetailsDTO();
        // Only the username is set, giving the booking the user's email.
        AuthenticationDTO authenticationDTO = new AuthenticationDTO();
        authenticationDTO.setUsername(auth.getCurrentUser().getEmail());
        userDetailsDTO.setAuthentication(authenticationDTO);
        ambulanceBookingDTO.setUserDetails(userDetailsDTO);
        Intent intent = new Intent(this, AdditionalBookingDetailsActivity.class);
        // The next activity must read the booking under this same key.
        intent.putExtra("ambulanceBookingDTO", ambulanceBookingDTO);
        startActivity(intent);
    }
}
