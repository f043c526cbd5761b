/*
 * Runs the customer home screen: a toolbar with a navigation drawer, a ViewPager filled by
 * CustomerHomeAdapter, a support call button and an options menu. onCreate builds the views
 * through InitializeDashboard before calling checkFirebaseDBAndLogout, whose callback needs the
 * AppCore that InitializeDashboard creates. When the Realtime Database has no Users/Customers
 * entry for the uid, the cache is cleared, the user is signed out and sent to LauncherActivity.
 * The profile and insurance drawer items run APITaskLogin, which stores a token and starts
 * APITask. APITask fetches the user by email and opens the profile or insurance screen, chosen by
 * the insuranceUpdate flag.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.adapters.CustomerHomeAdapter;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class CustomerDashboardActivity extends AppCompatActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageView callButton;
    private AppCore settings;
    /**
     * Written by APITask on its background thread and passed on in the next screen's intent.
     */
    private UserDetailsDTO userDetailsDTO;

    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    /**
     * Picks the screen APITask opens: true for insurance, false for profile. It is set right after
     * the task starts, yet still before the task's onPostExecute, because that runs later on the
     * main thread.
     */
    boolean insuranceUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_dashboard);
        InitializeDashboard();
        checkFirebaseDBAndLogout();
    }

    /**
     * One-time read of Users/Customers/<uid>; only an absent node triggers sign-out. A cancelled
     * read is ignored, which leaves the user signed in.
     */
    private void checkFirebaseDBAndLogout() {
        try {
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference customerDetailsRef = mFirebaseDatabase.getReference().child("Users").child("Customers").child(auth.getUid());
            customerDetailsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (!snapshot.exists()) {
                        settings.clearCache();
                        auth.signOut();
                        startActivity(new Intent(CustomerDashboardActivity.this, LauncherActivity.class));
                        finish();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } catch (Resources.NotFoundException e) {
            // Only Resources.NotFoundException is caught here; it is logged and the check is
            // dropped.
            Crashlytics.logException(e);
        }
    }

    /**
     * Must run after setContentView, because every view is looked up from that layout. It also
     * creates the AppCore used by the database callback.
     */
    public void InitializeDashboard() {
        settings = new AppCore(this);
        toolbar = findViewById(R.id.app_bar_drawer);
        callButton = findViewById(R.id.imageView2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = findViewById(R.id.main_drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button. syncState matches its
        // indicator to the drawer's current state, and setNavigationIcon then replaces the icon.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.ic_aice_tool_bar_menu);

        final TextView dashboardTitle = toolbar.findViewById(R.id.toolbar_title_drawer);
        // Title font loaded from the app's assets folder.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-ExtraBold_0.ttf");
        dashboardTitle.setTypeface(font);

        // Cached user from AppCore; its name labels the drawer header.
        UserDetailsDTO userDetails = settings.getUserDetails();

        callButton.setOnClickListener(this);
        ViewPager homeViewPager = findViewById(R.id.home_view_pager);
        homeViewPager.setAdapter(new CustomerHomeAdapter(getSupportFragmentManager()));

        final NavigationView mNavigationView = findViewById(R.id.nav_view);
        // Header view at index 0, the drawer's first header.
        View mHeaderView = mNavigationView.getHeaderView(0);

        TextView loginName = mHeaderView.findViewById(R.id.tv_login_name);
        loginName.setText(userDetails.getName());

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Booking, emergency tracking, history and service items open their screens
                // directly, while profile and insurance go through the login-and-fetch chain.
                // Every choice closes the drawer and is reported as handled.
                switch (item.getItemId()) {

                    case R.id.nav_book:
                        Intent intent = new Intent(CustomerDashboardActivity.this, ScheduleBookingActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.nav_book_emergency:
                        Intent intentLocationSync = new Intent(CustomerDashboardActivity.this, CustomerTrackAmbulanceActivity.class);
                        startActivity(intentLocationSync);
                        break;

                    case R.id.nav_profile:
                        new APITaskLogin().execute(firebaseAuth.getCurrentUser().getEmail(),
                                firebaseAuth.getCurrentUser().getUid());
                        insuranceUpdate = false;
                        break;
                    case R.id.nav_insurance:
                        new APITaskLogin().execute(firebaseAuth.getCurrentUser().getEmail(),
                                firebaseAuth.getCurrentUser().getUid());
                        insuranceUpdate = true;
                        break;
                    case R.id.nav_history:
                        Intent intentHistory = new Intent(CustomerDashboardActivity.this, TripHistoryActivity.class);
                        startActivity(intentHistory);
                        break;
                    case R.id.nav_service:
                        Intent intentAboutUs = new Intent(CustomerDashboardActivity.this, KnowMoreActivity.class);
                        startActivity(intentAboutUs);
                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView2) {
            if (ActivityCompat.checkSelfPermission(CustomerDashboardActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: dials the str_supp_number resource at once with ACTION_CALL.
                Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.str_supp_number)));
                intentCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentCall);
            } else {
                // Not granted: asks for CALL_PHONE with request code 1, and no call is placed on
                // this tap.
                ActivityCompat.requestPermissions(CustomerDashboardActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hospital search and rates open their screens; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_search_hospital:
                startActivity(new Intent(CustomerDashboardActivity.this, SearchHospitalActivity.class));
                return true;
            case R.id.action_rates:
                startActivity(new Intent(CustomerDashboardActivity.this, RateViewActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Login step: exchanges the Firebase email and uid for a token and stores it in
     * RetrofitClient.accessToken. It then starts APITask to load the user's details. After a
     * failed login the fetch does not run and the dashboard stays.
     */
    private class APITaskLogin extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            retrofit2.Call<JsonObject> loginCall = restService.basicLogin(params[0], params[1], "password");

            String accessToken = null;

            try {
                Response<JsonObject> loginResponse = loginCall.execute();

                JsonObject accessTokenObj = loginResponse.body();
                accessToken = accessTokenObj.get("access_token").getAsString();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return accessToken;

        }


        @Override
        protected void onPostExecute(String value) {
            if (value == null) {
                Toast.makeText(CustomerDashboardActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            APITask getDTO = new APITask();
            RetrofitClient.accessToken = value;
            getDTO.execute(firebaseAuth.getCurrentUser().getEmail());
        }
    }

    /**
     * Fetches the user by email and opens UserInsuranceActivity when insuranceUpdate is set,
     * otherwise UserSignUpActivity. The details go in the intent as "userDetailsDTO", and the
     * dashboard finishes; when the fetch fails it stays.
     */
    private class APITask extends AsyncTask<String, Void, UserDetailsDTO> {

        @Override
        protected UserDetailsDTO doInBackground(String... email) {
            // Reads the token that APITaskLogin stored before starting this task.
            Call<UserDetailsDTO> call = restService.getUserDetailsByEmail(email[0], RetrofitClient.accessToken);
            try {
                Response<UserDetailsDTO> userDetailsDTOResponse = call.execute();
                // A non-success response leaves a null body here, and no next screen opens.
                userDetailsDTO = userDetailsDTOResponse.body();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return null;
            }
            return userDetailsDTO;
        }

        @Override
        protected void onPostExecute(UserDetailsDTO userDetailsDTO) {
            // A null parameter covers both the exception path and an empty body.
            if (userDetailsDTO == null) {
                Toast.makeText(CustomerDashboardActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
                return;
            }
            if (insuranceUpdate) {
                Intent intent = new Intent(CustomerDashboardActivity.this, UserInsuranceActivity.class);
                // The field and the parameter hold the same object here, because doInBackground
                // returned the field.
                intent.putExtra("userDetailsDTO", CustomerDashboardActivity.this.userDetailsDTO);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(CustomerDashboardActivity.this, UserSignUpActivity.class);
                intent.putExtra("userDetailsDTO", CustomerDashboardActivity.this.userDetailsDTO);
                startActivity(intent);
                finish();
            }
        }
    }
}
