/*
 * Books a scheduled, non-emergency ambulance from an Android screen. onCreate starts location
 * updates, or asks for location permission first, and wires the hospital search, the two spinners
 * and the submit button. Picking a hospital asks for a driving route from the newest location fix;
 * onRoutingSuccess stores the distance and starts a chain: fetch an access token, then fetch the
 * fare into estimatedFare. Submitting checks the form, builds ambulanceBookingDTO and starts
 * another chain: fetch a token, save the booking, then scheduleAmbulanceBooking queues a persisted
 * periodic job and posts a notification. The static RetrofitClient.accessToken set by each login
 * task is read by the next request in its chain.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.HospitalDTO;
import garrelia.org.aice.dto.PatientDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.BloodGroup;
import garrelia.org.aice.enums.BookingStatus;
import garrelia.org.aice.enums.Gender;
import garrelia.org.aice.enums.PaymentMethod;
import garrelia.org.aice.enums.ReasonForCalling;
import garrelia.org.aice.enums.UserBookingType;
import garrelia.org.aice.fragments.DatePickerFragmentBookingDOB;
import garrelia.org.aice.fragments.DatePickerFragmentBookingDate;
import garrelia.org.aice.fragments.TimePickerFragmentBookingTime;
import garrelia.org.aice.service.ScheduleBookService;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;

public class ScheduleBookingActivity extends AppCompatActivity implements RoutingListener {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    private static final String TAG = ScheduleBookingActivity.class.getSimpleName();
    private Button btn_sch_booking;
    private PlaceAutocompleteFragment pref_hospital;
    private String selectedBloodGroupValue;
    private String reasonForCalling;
    private AutocompleteFilter typeFilter;
    /**
     * Built once per activity instance and shared by every AsyncTask below; the per-request token
     * is passed separately from RetrofitClient.accessToken.
     */
    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "CLIENT_ID", "CLIENT_SECRET");
    /**
     * Route length in kilometres, set in onRoutingSuccess and sent to the fare request; stays 0.0
     * until a route has been found.
     */
    double distance = 0.0;
    /**
     * Written only by APITaskCalcFare.onPostExecute; if the user submits before the fare chain
     * ends, the booking is saved with 0.0.
     */
    double estimatedFare = 0.0;
    private LocationRequest mLocationRequest;
    /**
     * Set together with hospitalDTO in onPlaceSelected, so passing the hospital check on submit
     * guarantees it is non-null when scheduleAmbulanceBooking reads it.
     */
    private Place mDestinationPlace;
    /**
     * Counts from 0 for each activity instance; the post-increment in scheduleAmbulanceBooking
     * gives the first job id 0.
     */
    private int mJobId = 0;
    private ComponentName mServiceComponent;
    JobScheduler mjJobScheduler;

    private FusedLocationProviderClient mfFusedLocationProviderClient;

    /**
     * Replaced on every submit, then overwritten by the server's response in APITaskSaveBooking,
     * so scheduleAmbulanceBooking serialises the saved copy.
     */
    private AmbulanceBookingDTO ambulanceBookingDTO;

    private Location mLastLocation;
    /**
     * Fixed notification id; posting again with the same id replaces the earlier confirmation
     * instead of stacking a new one.
     */
    private static final int not_id = 22113;
    NotificationCompat.Builder notification;

    /**
     * Every location in the batch overwrites the last one, so only the newest fix is kept.
     * mLastLocation stays null until the first fix arrives, and the booking click handler refuses
     * to book until then.
     */
    final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            for (Location location : locationList) {
                if (getApplicationContext() != null) {
                    mLastLocation = location;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Local, but captured by both the place listener and the submit handler; only
        // onPlaceSelected fills it, so a null name on submit means no hospital was picked.
        HospitalDTO hospitalDTO = new HospitalDTO();
        // Created before super.onCreate; onDestroy and the permission result use this same client,
        // so both must refer to the callback registered here.
        mfFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ScheduleBookingActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_booking);
        mLocationRequest = new LocationRequest();
        // Asks for a fix every 500 ms at high accuracy; the callback keeps only the newest one, so
        // submit uses a recent start position.
        mLocationRequest.setInterval(500);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Runtime permissions exist from API 23; on older versions the permission is granted at
        // install, so updates are requested directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //Location Permission already granted
                mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } else {
                //Request Location Permission
                checkLocationPermission();
            }
        } else {
            mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
        // Shown on every creation of the screen, including recreation after a rotation.
        new AlertDialog.Builder(ScheduleBookingActivity.this)
                .setMessage("All fields are mandatory")
                .setPositiveButton("OK", null)
                .show();
        btn_sch_booking = findViewById(R.id.btn_sch_booking);
        // Limits hospital suggestions to the country code "IN".
        typeFilter = new AutocompleteFilter.Builder().setCountry("IN").build();
        // Retrieve the PlaceAutocompleteFragment
        pref_hospital = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.pref_hospital);
        pref_hospital.setFilter(typeFilter);
        pref_hospital.setHint(getString(R.string.str_preferred_hospital_hint));
        // Register a listener to receive callbacks when a place has been selected or an error has
        // occurred.
        pref_hospital.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // The place's full address is stored in the city field. The route that follows
                // runs from the last fix to this place; with no fix yet, getRouteToMarker does
                // nothing and distance and fare keep their earlier values.
                hospitalDTO.setName(place.getName().toString());
                hospitalDTO.setCity(place.getAddress().toString());
                hospitalDTO.setLatitude(place.getLatLng().latitude);
                hospitalDTO.setLongitude(place.getLatLng().longitude);
                mDestinationPlace = place;
                getRouteToMarker(place.getLatLng());
            }

            @Override
            public void onError(Status status) {

            }
        });

        Spinner spinner = findViewById(R.id.booking_blood_group_value);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.blood_group_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The raw label from blood_group_array; submit converts it with
                // BloodGroup.getBloodGroup.
                selectedBloodGroupValue = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner ambBreakdownSpinner = findViewById(R.id.reason_for_calling_value);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> ambBreakdownAdapter = ArrayAdapter.createFromResource(this,
                R.array.reason_for_calling_emergency_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        ambBreakdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        ambBreakdownSpinner.setAdapter(ambBreakdownAdapter);
        ambBreakdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Later passed to ReasonForCalling.valueOf, so every entry in
                // reason_for_calling_emergency_array must match an enum constant name exactly; any
                // other label makes submit throw IllegalArgumentException.
                reasonForCalling = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_sch_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both DTOs are rebuilt on each click, so a rejected attempt leaves nothing
                // half-filled for the next one.
                PatientDTO patientDTO = new PatientDTO();
                ambulanceBookingDTO = new AmbulanceBookingDTO();
                int selectedId;
                RadioGroup radioGroup;
                RadioButton radioButton;
                EditText nameEditText = findViewById(R.id.booking_userNameValue);
                TextView dobEditText = findViewById(R.id.booking_dobValue);
                EditText mobileEditText = findViewById(R.id.booking_phone_emergency);
                EditText allergiesEditText = findViewById(R.id.booking_medical_allergies_value);
                TextView booking_dateStrEditText = findViewById(R.id.booking_dateValue);
                TextView booking_timeLongEditText = findViewById(R.id.booking_timeValue);

                radioGroup = findViewById(R.id.genderRadio);
                selectedId = radioGroup.getCheckedRadioButtonId();
                radioButton = findViewById(selectedId);
                // The checks run in a fixed order and the first failure returns, so only one
                // problem is reported per tap; for example, an empty name and an empty phone
                // number show only "Please fill name".
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(ScheduleBookingActivity.this, "Please select Gender", Toast.LENGTH_LONG).show();
                    return;
                } else if ("".equals(nameEditText.getText().toString())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please fill name", Toast.LENGTH_LONG).show();
                    nameEditText.setError("Required");
                    return;
                } else if ("".equals(dobEditText.getText().toString())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please fill DOB", Toast.LENGTH_LONG).show();
                    dobEditText.setError("Required");
                    return;
                } else if ("".equals(allergiesEditText.getText().toString())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please fill allergies", Toast.LENGTH_LONG).show();
                    allergiesEditText.setError("Required");
                    return;
                } else if (selectedBloodGroupValue == null) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please select blood group", Toast.LENGTH_LONG).show();
                    return;
                } else if (reasonForCalling == null) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please select Reason for calling", Toast.LENGTH_LONG).show();
                    return;
                } else if ("".equals(mobileEditText.getText().toString())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please fill phone", Toast.LENGTH_LONG).show();
                    mobileEditText.setError("Required");
                    return;
                } else if ("".equals(booking_timeLongEditText.getText())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please select booking time", Toast.LENGTH_LONG).show();
                    booking_timeLongEditText.setError("Required");
                    return;
                } else if ("".equals(booking_dateStrEditText.getText())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please select booking date", Toast.LENGTH_LONG).show();
                    booking_dateStrEditText.setError("Required");
                    return;
                } else if (hospitalDTO.getName() == null || "".equals(hospitalDTO.getName())) {
                    // error
                    Toast.makeText(ScheduleBookingActivity.this, "Please select Preferred Hospital ", Toast.LENGTH_LONG).show();
                    pref_hospital.setText("");
                    pref_hospital.setHint("Required to select Hospital");
                    return;
                } else if (mobileEditText.getText().toString().trim().length() != 10) {
                    Toast.makeText(ScheduleBookingActivity.this, "Phone Number Invalid Length", Toast.LENGTH_LONG).show();
                    mobileEditText.setError("10 Digits");
                    return;
                } else if (mLastLocation == null) {
                    Toast.makeText(ScheduleBookingActivity.this, "Location Access required for our services to operate.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Time is split as hour:minute and date as day/month/year; the month is reduced by
                // one because Calendar months start at 0, so a month field of 3 becomes Calendar
                // index 2.
                String[] timeStr = booking_timeLongEditText.getText().toString().split(":");
                String[] dateStr = booking_dateStrEditText.getText().toString().split("/");
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(timeStr[1]));
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.DATE, Integer.parseInt(dateStr[0]));
                    calendar.set(Calendar.MONTH, Integer.parseInt(dateStr[1]) - 1);
                    calendar.set(Calendar.YEAR, Integer.parseInt(dateStr[2]));
                    ambulanceBookingDTO.setBookingTimeLong(calendar.getTimeInMillis());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                patientDTO.setName(nameEditText.getText().toString());
                patientDTO.setDobStr(dobEditText.getText().toString());
                // Age is derived from the DOB text through UserSignUpActivity's static parser and
                // age helper, so the DOB must be in the format that stringToDate expects.
                patientDTO.setAge(UserSignUpActivity.getAge(UserSignUpActivity.stringToDate(dobEditText.getText().toString())));
                patientDTO.setBloodGroup(BloodGroup.getBloodGroup(selectedBloodGroupValue));
                patientDTO.setEmergencyContact(mobileEditText.getText().toString());
                patientDTO.setCardiacHistory(false);
                patientDTO.setBloodPressure(false);
                patientDTO.setDiabetic(false);
                patientDTO.setMobile(mobileEditText.getText().toString());
                patientDTO.setAllegies(allergiesEditText.getText().toString());
                patientDTO.setPreferedHospital(hospitalDTO);
                // Any checked button whose label is not exactly "Male" maps to FEMALE.
                patientDTO.setGender(radioButton.getText().toString().equals("Male") ? Gender.MALE : Gender.FEMALE);
                ambulanceBookingDTO.setReasonForBooking(ReasonForCalling.valueOf(reasonForCalling));
                ambulanceBookingDTO.setEmergencyBooking(false);
                ambulanceBookingDTO.setPreferredDropHospital(hospitalDTO);
                ambulanceBookingDTO.setUserBookingType(UserBookingType.KNOWN);
                ambulanceBookingDTO.setBookingDateStr(booking_dateStrEditText.getText().toString());
                // Holds whatever the fare chain has produced so far; it is 0.0 if no route or fare
                // response has arrived yet.
                ambulanceBookingDTO.setEstimatedFare(estimatedFare);
                ambulanceBookingDTO.setBookingStatus(BookingStatus.SCHEDULED);
                ambulanceBookingDTO.setPaymentMethod(PaymentMethod.CASH);
                ambulanceBookingDTO.setStartLatitude(mLastLocation.getLatitude());
                ambulanceBookingDTO.setStartLongitude(mLastLocation.getLongitude());
                ambulanceBookingDTO.setPatientName(patientDTO);
                UserDetailsDTO userDetailsDTO = new UserDetailsDTO();
                AuthenticationDTO authenticationDTO = new AuthenticationDTO();
                // Requires a signed-in Firebase user; the account email becomes the booking's
                // username and, with the uid, the login credentials in APITask.
                authenticationDTO.setUsername(auth.getCurrentUser().getEmail());
                userDetailsDTO.setAuthentication(authenticationDTO);
                ambulanceBookingDTO.setUserDetails(userDetailsDTO);
                // First get a fresh token, then save the booking (APITask posts
                // APITaskSaveBooking). The activity finishes right away, so the save finishes
                // after the screen is gone; it schedules the booking or reports its failure.
                APITask apiTask = new APITask();
                apiTask.execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
                Intent cutomerDashBoardIntent = new Intent(ScheduleBookingActivity.this, CustomerDashboardActivity.class);
                startActivity(cutomerDashBoardIntent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the high-rate updates so the callback is not invoked after the screen is gone.
        mfFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Called from APITaskSaveBooking.onPostExecute once the save succeeds. Job extras must be a
     * PersistableBundle, which holds only simple values, so the DTO and the place are stored as
     * JSON strings, and the destination coordinates are also stored as plain doubles for direct
     * reads.
     */
    private void scheduleAmbulanceBooking() {
        Gson gson = new Gson();
        String bookingDto = gson.toJson(ambulanceBookingDTO);
        String destPlace = gson.toJson(mDestinationPlace);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("booking_dto", bookingDto);
        extras.putString("dest_place", destPlace);
        extras.putDouble("dest_lat", mDestinationPlace.getLatLng().latitude);
        extras.putDouble("dest_lng", mDestinationPlace.getLatLng().longitude);
        mServiceComponent = new ComponentName(this, ScheduleBookService.class);
        JobInfo.Builder builder = new JobInfo.Builder(mJobId++, mServiceComponent);
        // 600000 ms is ten minutes; ScheduleBookService is run repeatedly at roughly that period
        // on any network, and setPersisted keeps the job across device reboots.
        builder.setPeriodic(600000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        builder.setExtras(extras);
        JobInfo jobInfo = builder.build();
        mjJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        mjJobScheduler.schedule(jobInfo);
        // Posted right after the job is queued, although the activity has usually finished by
        // then, since submit calls finish() before the save returns.
        notification = new NotificationCompat.Builder(ScheduleBookingActivity.this);
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.mipmap.ic_aice_logo_round);
        notification.setWhen(System.currentTimeMillis());
        notification.setTicker("Ambilcance scheduled successfully!");
        notification.setContentTitle("Booking Confirmed!");
        notification.setContentText("We will notify the assigned driver before 1 hour of the booking time.Thank you for booking our service.");

        Intent intent = new Intent(this, TripHistoryActivity.class);
        // Tapping the notification opens TripHistoryActivity; FLAG_UPDATE_CURRENT refreshes an
        // existing PendingIntent with request code 0 instead of creating another one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.setContentIntent(pi);
        nm.notify(not_id, notification.build());
    }


    /**
     * Public with a single View parameter, the signature Android requires for click handlers named
     * by android:onClick; opens the date-of-birth picker.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragmentBookingDOB();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Uses the same "datePicker" tag as the date-of-birth picker; the two dialogs differ only in
     * the fragment class.
     */
    public void showBookingDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragmentBookingDate();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Opens the booking time picker; submit later reads its result from booking_timeValue as
     * hour:minute.
     */
    public void showBookingTimePickerDialog(View v) {
        DialogFragment newFragment = new TimePickerFragmentBookingTime();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Request code 1 must match the case handled in onRequestPermissionsResult. When the user has
     * denied before, an explanation dialog is shown first and the request is sent only after OK is
     * pressed.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                new android.app.AlertDialog.Builder(this)
                        .setTitle("Provide permission")
                        .setMessage("Location Access required for our services to operate.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(ScheduleBookingActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        1);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 1 is handled. A grant starts the same location updates as onCreate; a
        // denial leaves mLastLocation null, so submit keeps refusing with the location message.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {


                        mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                } else {

                    // Permission denied, Disable the functionality that depends on this permission.
                    Toast.makeText(getApplicationContext(), "Please provide the permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Builds a driving route with no alternatives from the newest fix to the given point; without
     * a fix it returns silently and no routing callback fires.
     */
    private void getRouteToMarker(LatLng pickupCoord) {
        if (mLastLocation != null) {
            Routing routing = new Routing.Builder().travelMode(AbstractRouting.TravelMode.DRIVING).withListener(this).alternativeRoutes(false).key(getString(R.string.google_api_key)).waypoints(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), pickupCoord).build();
            routing.execute();
        }
    }


    @Override
    public void onRoutingFailure(RouteException e) {
        if (e != null) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Something went wrong, Try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex) {
        // The distance value is in metres and is divided by 1000 to give kilometres for the fare
        // request; a fresh token is fetched first because the fare endpoint needs
        // RetrofitClient.accessToken.
        Toast.makeText(getApplicationContext(), "Route " + (shortestRouteIndex + 1) + ": distance - " + route.get(shortestRouteIndex).getDistanceValue() + ": duration - " + route.get(shortestRouteIndex).getDurationValue(), Toast.LENGTH_SHORT).show();
        distance = (route.get(shortestRouteIndex).getDistanceValue() / 1000);
        APITaskUpdateToken apiTaskUpdateToken = new APITaskUpdateToken();
        apiTaskUpdateToken.execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Sends the distance as a string and returns the fare, or null when the request or the body
     * fails.
     */
    private class APITaskCalcFare extends AsyncTask<String, Void, Double> {

        @Override
        protected Double doInBackground(String... params) {
            Call<Double> objectCall = restService.getFare(params[0], RetrofitClient.accessToken);
            Double response = null;
            try {
                response = objectCall.execute().body();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return response;
        }

        /**
         * Unboxing a null response throws, which is caught here, so a failed fare request leaves
         * estimatedFare at its previous value.
         */
        protected void onPostExecute(Double response) {
            try {
                estimatedFare = response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Logs in with a password grant using the email and the Firebase uid; any failure, including a
     * missing access_token field, yields null.
     */
    private class APITaskUpdateToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Call<JsonObject> objectCall = restService.basicLogin(params[0], params[1], "password");
            String response = null;
            try {
                response = objectCall.execute().body().get("access_token").getAsString();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return response;
        }

        /**
         * Stores the token, even a null one, in the shared static field and then always starts the
         * fare request with the current distance.
         */
        protected void onPostExecute(String response) {
            APITaskCalcFare apiTaskCalcFare = new APITaskCalcFare();
            RetrofitClient.accessToken= response;
            apiTaskCalcFare.execute(String.valueOf(distance));
        }

    }

    /**
     * Sends the booking with the current token; the result decides whether a job is scheduled.
     */
    private class APITaskSaveBooking extends AsyncTask<AmbulanceBookingDTO, Void, AmbulanceBookingDTO> {

        @Override
        protected AmbulanceBookingDTO doInBackground(AmbulanceBookingDTO... params) {
            Call<AmbulanceBookingDTO> objectCall = restService.saveAmbulanceBooking(params[0], RetrofitClient.accessToken);
            AmbulanceBookingDTO response = null;
            try {
                response = objectCall.execute().body();
                // The server's copy replaces the field; it is null when the save failed.
                ambulanceBookingDTO = response;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return response;
        }

        /**
         * Runs on the main thread after the activity has finished and uses it as the Context for
         * scheduling and notifying; a null response shows a toast and schedules nothing.
         */
        protected void onPostExecute(AmbulanceBookingDTO response) {
            if (response != null) {
                scheduleAmbulanceBooking();
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Makes the same login request as APITaskUpdateToken, but chains to saving the booking instead
     * of fetching the fare.
     */
    private class APITask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Call<JsonObject> objectCall = restService.basicLogin(params[0], params[1], "password");
            String response = null;
            try {
                response = objectCall.execute().body().get("access_token").getAsString();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return response;
        }

        /**
         * The save is started even when login returned null, in which case it is sent with a null
         * token.
         */
        protected void onPostExecute(String response) {
            RetrofitClient.accessToken = response;
            APITaskSaveBooking apiTaskSaveBooking = new APITaskSaveBooking();
            apiTaskSaveBooking.execute(ambulanceBookingDTO);
        }

    }

}
