/*
 * Shows a sign-up disclaimer and resolves the Firebase user to a backend account before opening
 * UserSignUpActivity. Cancel resets the first-run flag, marks the user NEW and closes. Sign up
 * looks up the account immediately if a Firebase user is already signed in. Otherwise it launches
 * the FirebaseUI email/Google sign-in and does the lookup in onActivityResult. APITask fetches
 * existing details by email. It then either builds fresh credentials for a new user or forwards
 * the existing record, stores the details, marks the user REGISTERED and finishes.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.UserType;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SignUpDisclaimerActivity extends AppCompatActivity {

    /**
     * Ties the sign-in intent started on the sign-up button to the result branch in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 123;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    private Button btn_sign_up;
    private Button btn_cancel;
    /**
     * Static and shared by every instance: offers the email and Google providers only.
     */
    private static List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build());

    private UserDetailsDTO userDetailsDTO;
    private AppCore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_disclaimer);
        settings = new AppCore(this);

        btn_sign_up = findViewById(R.id.btn_sign_up_disc);
        btn_cancel = findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.resetFirstRun();
                settings.setUserStatus("NEW");
                finish();
            }
        });

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(auth.getCurrentUser() != null) {
                    new APITask().execute(auth.getCurrentUser().getEmail());
                }else{
                    // Marked NEW before sign-in, so a sign-in that fails or is abandoned leaves
                    // the status NEW.
                    settings.setUserStatus("NEW");
                    startActivityForResult(
                            AuthUI.getInstance()
                                    .createSignInIntentBuilder()
                                    .setAvailableProviders(providers)
                                    .setLogo(R.mipmap.ic_aice_logo)
                                    .setTheme(R.style.AppTheme)
                                    .setTosUrl("http://www.medride.example/privacy")
                                    .setPrivacyPolicyUrl("http://www.medride.example/privacy")
                                    .build(),
                            RC_SIGN_IN);

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // The lookup needs the Firebase user's email, so it only starts after a successful
                // sign-in.
                new APITask().execute(auth.getCurrentUser().getEmail());
            } else {
                // Any non-OK result, including the user backing out of sign-in, shows the network
                // message and leaves the screen open.
                Toast.makeText(this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class APITask extends AsyncTask<String, Void, UserDetailsDTO> {
        // Set when the lookup itself failed, as opposed to finding no account.
        private boolean failed;

        @Override
        protected UserDetailsDTO doInBackground(String... strings) {
            Call<UserDetailsDTO> userDetailsCall = restService.getExistingUserDetails(strings[0]);
            Response<UserDetailsDTO> userDetailsResponse = null;
            try {
                userDetailsResponse = userDetailsCall.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // An exception leaves the response null. That case and any non-2xx reply count as
            // failure. A successful reply with no body is not a failure and is treated below as no
            // account.
            failed = userDetailsResponse == null || !userDetailsResponse.isSuccessful();
            return (userDetailsResponse != null) ? userDetailsResponse.body() : null;

        }

        @Override
        protected void onPostExecute(UserDetailsDTO result) {
            // Set on the background thread and read here. AsyncTask makes doInBackground results
            // visible to onPostExecute.
            if (failed) {
                Toast.makeText(SignUpDisclaimerActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            Intent userSignUp = new Intent(SignUpDisclaimerActivity.this, UserSignUpActivity.class);
            AuthenticationDTO authentication;
            // No record, or a record without an id, means a new user. The credentials are built
            // from the Firebase uid (as both password fields) and the email, with type USER.
            if(result == null || result.getId() == null){
                authentication = new AuthenticationDTO();
                authentication.setPassword(auth.getCurrentUser().getUid());
                authentication.setPlainPassword(auth.getCurrentUser().getUid());
                authentication.setUsername(auth.getCurrentUser().getEmail());
                authentication.setType(UserType.USER);
                userSignUp.putExtra("authenticationDTO",authentication);
                userDetailsDTO = new UserDetailsDTO();
                userDetailsDTO.setAuthentication(authentication);
            } else{
                userDetailsDTO = result;
                // The existingUser flag tells UserSignUpActivity it received a stored record
                // rather than bare credentials.
                userSignUp.putExtra("userDetailsDTO", userDetailsDTO);
                userSignUp.putExtra("existingUser",true);
            }

            startActivity(userSignUp);
            // Both branches leave userDetailsDTO set, so the saved details are either the fresh
            // wrapper or the fetched record.
            settings.saveUserDetails(userDetailsDTO);
            settings.setUserStatus("REGISTERED");
            // Closing the disclaimer keeps it out of the back stack behind the sign-up screen.
            finish();
        }
    }
}
