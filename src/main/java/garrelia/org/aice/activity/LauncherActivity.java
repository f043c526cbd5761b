/*
 * Decides where the app goes at launch and after sign-in. A one-time read of a version record in
 * Firebase Realtime Database may show an update dialog. Otherwise, on any run but the first,
 * authenticateUser either forwards an already signed-in Firebase user by the status kept in
 * AppCore, or opens the FirebaseUI sign-in screen. A successful sign-in comes back through
 * onActivityResult, which starts GetExistingUserDetailsTask to look up the account by e-mail over
 * the REST service. The result is saved to AppCore with status REGISTERED before
 * UserSignUpActivity opens.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.UserType;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to pick out the sign-in result; both sign-in
     * launches use it.
     */
    private static final int RC_SIGN_IN = 123;
    /**
     * The sign-in providers offered (e-mail and Google), shared by the two places that build the
     * sign-in intent.
     */
    private static List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build());

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "CLIENT_ID", "CLIENT_SECRET");
    private final String ACTIVITY_NAME = LauncherActivity.class.getName();
    private Button btn_sign_up, btn_sign_in;
    private AppCore settings;
    /**
     * Set by GetExistingUserDetailsTask to either the fetched account or a newly built one, then
     * saved to AppCore.
     */
    private UserDetailsDTO userDetailsDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        checkAppVersion();
        // The version listener reads settings, and it is assigned only after the read has started;
        // this works because the database callback is delivered later on the main thread.
        settings = new AppCore(this);
        btn_sign_up = findViewById(R.id.btn_sign_up);
        btn_sign_in = findViewById(R.id.btn_sign_in);

        // Finishing the launcher keeps it from staying under the sign-up flow.
        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LauncherActivity.this, SignUpDisclaimerActivity.class));
                finish();
            }
        });
        btn_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticateUser();
            }
        });
    }

    /**
     * Compares the installed versionCode with latestVersion under AppVersion/aice. Example:
     * installed 12 and latest "14" with hardUpdate "true" shows a dialog with only OK, which opens
     * the store and finishes. With any other hardUpdate value, Cancel continues to sign-in. If
     * installed is 14 or more, no dialog appears and sign-in follows, except on a first run.
     */
    private void checkAppVersion() {
        FirebaseDatabase.getInstance().getReference("AppVersion").child("aice").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Both values are read as strings: hardUpdate is matched case-insensitively
                // against "true", and latestVersion must parse as an int.
                String hardUpdate = dataSnapshot.child("hardUpdate").getValue().toString();
                String latestVersion = dataSnapshot.child("latestVersion").getValue().toString();
                try {
                    int newVersion = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if (newVersion < Integer.parseInt(latestVersion)) {
                        // Hard update: there is no Cancel, and OK finishes after opening the
                        // store, so the app cannot go on.
                        if ("true".equalsIgnoreCase(hardUpdate)) {
                            new AlertDialog.Builder(LauncherActivity.this)
                                    .setMessage("You need to update the app")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garrelia.org.aice"));
                                            startActivity(browserIntent);
                                            finish();
                                        }
                                    }).show();
                        } else {
                            // Soft update: OK opens the store but leaves the launcher open, and
                            // Cancel carries on as if the app were current.
                            new AlertDialog.Builder(LauncherActivity.this)
                                    .setMessage("You need to update the app")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garrelia.org.aice"));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // On a first run nothing starts on its own, and the
                                            // user goes on with the two buttons.
                                            if (!settings.isFirstRun()) {
                                                authenticateUser();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        if (!settings.isFirstRun()) {
                            authenticateUser();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed version read does not block the user; the flow continues as if no
                // update were needed.
                if (!settings.isFirstRun()) {
                    authenticateUser();
                }
            }
        });
    }

    /**
     * A signed-in user is routed by stored status. Otherwise the status is reset to NEW before
     * sign-in opens. So if sign-in succeeds but the account lookup then fails, the user is signed
     * in with status NEW, and the next launch reopens sign-in through launchNextAcivity.
     */
    private void authenticateUser() {
        // Launch sign in screen
        if (auth.getCurrentUser() != null) {
            launchNextAcivity();
        } else {
            settings.setUserStatus("NEW");
            startActivityForResult(AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(providers)
                            .setLogo(R.mipmap.ic_aice_logo)      // Set logo drawable
                            .setTheme(R.style.AppTheme)      // Set theme
                            .setTosUrl("http://www.app-site.example/privacy")
                            .setPrivacyPolicyUrl("http://www.app-site.example/privacy")
                            .build(),
                    RC_SIGN_IN);
        }
    }

    /**
     * Maps the stored status to the next screen. REGISTERED resumes sign-up with the stored
     * authentication, NOTINSURED goes to OTP verification with the stored details, COMPLETE goes
     * to the dashboard, and NEW reopens sign-in.
     */
    private void launchNextAcivity() {
        Intent intent;
        switch (settings.getUserStatus()) {
            case "REGISTERED":
                settings.getTokens();
                AuthenticationDTO authenticationDTO = settings.getUserDetails().getAuthentication();
                intent = new Intent(LauncherActivity.this, UserSignUpActivity.class);
                intent.putExtra("authenticationDTO", authenticationDTO);
                startActivity(intent);
                break;
            case "NOTINSURED":
                settings.getTokens();
                intent = new Intent(LauncherActivity.this, OTPActivity.class);
                intent.putExtra("userDetailsDTO", settings.getUserDetails());
                startActivity(intent);
                break;
            case "COMPLETE":
                settings.getTokens();
                intent = new Intent(LauncherActivity.this, CustomerDashboardActivity.class);
                intent.putExtra("userDetailsDTO", settings.getUserDetails());
                startActivity(intent);
                break;
            case "NEW":
                startActivityForResult(AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .setLogo(R.mipmap.ic_aice_logo)      // Set logo drawable
                                .setTheme(R.style.AppTheme)      // Set theme
                                .setTosUrl("http://www.app-site.example/privacy")
                                .setPrivacyPolicyUrl("http://www.app-site.example/privacy")
                                .build(),
                        RC_SIGN_IN);
                // The launcher stays to take the sign-in result.
                return;
            default:
                break;
        }
        // Reached for every status except NEW, so the launcher closes once the next screen has
        // started.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request is handled here. Any result other than RESULT_OK, including the
        // user backing out of the sign-in screen, shows the network toast.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // The e-mail of the user who just signed in is the lookup key; the task reads only
                // args[0].
                new GetExistingUserDetailsTask().execute(auth.getCurrentUser().getEmail());
            } else {
                Toast.makeText(this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the account lookup off the main thread, then on the main thread either reports a
     * failure or stores the details and opens sign-up.
     */
    private class GetExistingUserDetailsTask extends AsyncTask<String, Void, UserDetailsDTO> {
        // Set when the lookup itself failed, as opposed to finding no account.
        private boolean failed;

        @Override
        protected UserDetailsDTO doInBackground(String... args) {
            Call<UserDetailsDTO> call = restService.getExistingUserDetails(args[0]);
            Response<UserDetailsDTO> response = null;
            try {
                response = call.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // Both a thrown exception (response stays null) and a non-2xx status count as failure.
            // Example: a 404 sets failed, shows the toast and saves nothing. A 200 with an empty
            // body is not a failure and is treated as a new account.
            failed = response == null || !response.isSuccessful();
            return response != null ? response.body() : null;
        }

        @Override
        protected void onPostExecute(UserDetailsDTO userDetailsDTO) {
            if (failed) {
                Toast.makeText(LauncherActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(LauncherActivity.this, UserSignUpActivity.class);
            // With no account, or one without an id, a new authentication is built from the
            // Firebase user: uid as both password fields, e-mail as username, and type USER.
            if (userDetailsDTO == null || userDetailsDTO.getId() == null) {
                AuthenticationDTO authenticationDTO = new AuthenticationDTO();
                authenticationDTO.setPassword(auth.getCurrentUser().getUid());
                authenticationDTO.setPlainPassword(auth.getCurrentUser().getUid());
                authenticationDTO.setUsername(auth.getCurrentUser().getEmail());
                authenticationDTO.setType(UserType.USER);
                intent.putExtra("authenticationDTO", authenticationDTO);
                LauncherActivity.this.userDetailsDTO = new UserDetailsDTO();
                LauncherActivity.this.userDetailsDTO.setAuthentication(authenticationDTO);
            } else {
                // For an existing account, the fetched details are passed on with existingUser set
                // to true.
                LauncherActivity.this.userDetailsDTO = userDetailsDTO;
                intent.putExtra("userDetailsDTO", LauncherActivity.this.userDetailsDTO);
                intent.putExtra("existingUser", true);
            }
            startActivity(intent);
            // Saving with status REGISTERED means a later launch with this signed-in user goes
            // straight back to UserSignUpActivity.
            settings.saveUserDetails(LauncherActivity.this.userDetailsDTO);
            settings.setUserStatus("REGISTERED");
            finish();
        }
    }
}
