/*
 * Finds hospitals near the device's current position and lists them in a RecyclerView. Once
 * location permission is held, the fused provider delivers fixes to mLocationCallback. Each fix
 * becomes mLastLocation and starts searchHospitals. That method downloads a Places text search
 * built by getUrl on a background thread, then parses the JSON and swaps in a new
 * SearchHospitalAdapter on the UI thread. If permission is still missing when the activity is
 * created, updates start later from onRequestPermissionsResult. Updates are removed in onDestroy.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.adapters.SearchHospitalAdapter;
import garrelia.org.aice.core.DataParser;
import garrelia.org.aice.core.DownloadURL;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SearchHospitalActivity extends FragmentActivity {

    private RecyclerView rv_hospital;
    private SearchHospitalAdapter adapter;

    private FusedLocationProviderClient mfFusedLocationProviderClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * Last downloaded response, kept across searches. A run that builds an empty URL returns
     * whatever is left here, which is null before the first download.
     */
    String googlePlacesData;
    List<HashMap<String, String>> nearbyPlaceList ;
    /**
     * Sent as the Places radius, which is in metres, so the search covers roughly 10 km around the
     * fix.
     */
    int PROXIMITY_RADIUS = 10000;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hospital);

        rv_hospital = findViewById(R.id.rv_hospital);
        rv_hospital.setLayoutManager(new LinearLayoutManager(SearchHospitalActivity.this));

        mfFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy favours GPS-level fixes over coarse network positions.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The permission request is asynchronous, so the check below only passes when permission
        // was already granted before this screen opened.
        checkLocationPermission();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Looper.myLooper() is the main looper here because onCreate runs on the UI thread, so
            // callbacks arrive on the UI thread.
            mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.myLooper());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops fixes reaching the callback, which would otherwise keep starting searches and
        // touching views of a destroyed activity.
        mfFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            List<Location> locationList = locationResult.getLocations();
            // A batch can hold several fixes. Each one overwrites mLastLocation and starts its own
            // search, and the last adapter set wins.
            for(Location location : locationList)
            {
                mLastLocation = location;
                searchHospitals();
            }
        }
    };
    public void searchHospitals(){

        // Each call creates a new one-shot task, because an AsyncTask instance can execute only
        // once.
        AsyncTask<Object, String, String> getNearbyPlacesData = new AsyncTask<Object, String, String>() {

            @Override
            protected String doInBackground(Object[] params) {
                DownloadURL downloadUrl = new DownloadURL();
                try {
                    // getUrl yields an empty string while no location is known. In that case no
                    // download happens and the shared field is returned unchanged.
                    if(!getUrl().isEmpty())
                    googlePlacesData = downloadUrl.readUrl(getUrl());
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result makes onPostExecute show the network toast instead of parsing.
                    return null;
                }
                return googlePlacesData;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so replacing the RecyclerView adapter here is allowed.
                if(result != null) {
                    DataParser parser = new DataParser();
                    nearbyPlaceList = parser.parse(result);
                    adapter=new SearchHospitalAdapter(nearbyPlaceList, SearchHospitalActivity.this);
                    rv_hospital.setAdapter(adapter);
                } else {
                    Toast.makeText(getApplicationContext(), "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                }
            }

        };
        getNearbyPlacesData.execute();
    }

    /**
     * Builds the Places text search URL for the last known location, or an empty string if none is known yet.
     */
    private String getUrl(){
        // Starts empty so the method returns an empty string when there is no fix yet.
        StringBuilder googlePlaceUrl = new StringBuilder();
        if (mLastLocation != null) {
            googlePlaceUrl = new StringBuilder("https://maps.googleapis.com/maps/api/place/textsearch/json?");
            // For example, a fix at 12.97, 77.59 gives
            // location=12.97,77.59&radius=10000&query=hospital followed by the key parameter.
            googlePlaceUrl.append("location=" + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            googlePlaceUrl.append("&radius=" + PROXIMITY_RADIUS);
            googlePlaceUrl.append("&query=hospital");
            googlePlaceUrl.append("&key=" + "YOUR_GOOGLE_PLACES_API_KEY");
        }
        return googlePlaceUrl.toString();
    }

    private void checkLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously*
                new AlertDialog.Builder(this)
                        .setTitle("Provide permission")
                        .setMessage("Location Access required for our services to operate.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Request code 1 must match the case handled in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(SearchHospitalActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission results come back here after either request path in checkLocationPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, start receiving location updates.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // This is the only place updates begin when permission was not held at
                        // creation time.
                        mfFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.myLooper());
                    }

                } else {

                    // Permission denied, ask the user to provide it.
                    Toast.makeText(getApplicationContext(), "Please provide the permission", Toast.LENGTH_LONG).show();
                }
                // Any other request code falls through the switch and is ignored.
                return;
            }

        }
    }
}
