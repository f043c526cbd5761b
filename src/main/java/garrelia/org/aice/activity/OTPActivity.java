/*
 * Verifies the user's mobile number with a one-time code. Each server step first gets an access
 * token through basicLogin, using the Firebase e-mail and uid. It stores the token in the static
 * RetrofitClient.accessToken, then calls generateOtp or validateOtp with it. Validation chains
 * ValidateOTPGetToken into ValidateOTPTask, and resending, offered after a 30-second countdown,
 * chains GenerateOTPTask into GenerateOTP. Success sets the AppCore status to COMPLETE, writes a
 * customer record if none exists, and opens the dashboard; a wrong code restarts this activity.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.core.SmsListener;
import garrelia.org.aice.core.SmsReceiver;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.dto.UserOtpDTO;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chaos.view.PinView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class OTPActivity extends AppCompatActivity {

    /**
     * Static so it survives the restart that follows a wrong code. Each validation replaces it
     * with the retry count from the server. Example: once the server returns 4, the next tap shows
     * "You are blocked!" and sends no request.
     */
    private static int otpCount = 0;
    Button btn_login3;
    CountDownTimer timer;
    UserDetailsDTO userDetailsDTO;
    ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "CLIENT_ID", "CLIENT_SECRET");
    private TextView otp_resend;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Seconds shown by the countdown; each tick lowers it and a resend resets it to 30.
     */
    int time = 30;
    private AppCore settings;
    private String warningMessage = "If you did not receive the OTP please check your mail ID. If your mobile number is DO NOT DISTURB registered, OTP will not be received.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        // Shown on every create, including the restart after a wrong code.
        new AlertDialog.Builder(this)
                .setMessage(warningMessage)
                .setPositiveButton("OK", null)
                .show();
        settings = new AppCore(this);
        btn_login3 = findViewById(R.id.btn_login3);
        otp_resend = findViewById(R.id.otp_resend);
        TextView tv_enter_otp, tv_relax, tv_verify_ph, tv_otp;
        tv_enter_otp = findViewById(R.id.tv_enter_otp);
        tv_relax = findViewById(R.id.tv_relax);
        tv_verify_ph = findViewById(R.id.tv_verify_ph);
        tv_otp = findViewById(R.id.tv_otp);
        PinView pinView = findViewById(R.id.pinView);
        Typeface dosisRegular = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Regular.ttf");
        Typeface openSansExtraBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-ExtraBold_0.ttf");
        Typeface openSansBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-BoldItalic_0.ttf");
        otp_resend.setTypeface(openSansBoldItalic);
        btn_login3.setTypeface(dosisRegular);
        tv_relax.setTypeface(openSansExtraBold);
        tv_verify_ph.setTypeface(openSansExtraBold);
        tv_enter_otp.setTypeface(openSansBoldItalic);
        tv_otp.setTypeface(openSansExtraBold);
        // Details come from the intent extra, as sent on the launcher's NOTINSURED path, or else
        // from AppCore. Their mobile number is what generate and validate send.
        userDetailsDTO = (UserDetailsDTO) getIntent().getSerializableExtra("userDetailsDTO");
        if (userDetailsDTO == null) {
            userDetailsDTO = settings.getUserDetails();
        }
        // Text reported by SmsReceiver is put into the pin field as it is.
        SmsReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                PinView pinView = findViewById(R.id.pinView);
                pinView.setText(messageText);
            }
        });
        // Asked for only when not yet granted; without it, incoming SMS are not delivered and the
        // code has to be typed.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);
        }
        btn_login3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked against the count from the last validation response, before
                // any network call.
                if (otpCount < 4) {
                    new ValidateOTPGetToken().execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
                } else {
                    Toast.makeText(OTPActivity.this, "You are blocked!", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Counts down 30 seconds in one-second ticks. Each tick shows time before lowering it, so
        // it starts at "0:30" and, for example, time 7 shows "0:07".
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                otp_resend.setText("0:" + checkDigit(time));
                time--;
            }

            @Override
            public void onFinish() {
                otp_resend.setText("Resend");
                // The click listener is attached only when a countdown ends, so a resend cannot be
                // asked for within the first 30 seconds.
                otp_resend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A resend restarts the countdown with time back at 30.
                        new GenerateOTPTask().execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
                        time = 30;
                        timer.start();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so that ticks do not keep updating views after the activity is gone.
        timer.cancel();
    }

    /**
     * Pads to two digits for the "0:ss" display: 5 gives "05" and 12 gives "12".
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    /**
     * Token step for a resend, called with e-mail and uid and the grant type "password". A null
     * body or a missing access_token field throws inside the try, so null is returned.
     */
    private class GenerateOTPTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            Call<JsonObject> call = restService.basicLogin(args[0], args[1], "password");
            String accessToken = null;
            try {
                JsonObject response = call.execute().body();
                accessToken = response.get("access_token").getAsString();
            } catch (Exception e) {
                Log.i("Error", e.getMessage());
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(String accessToken) {
            // Without a token no OTP request is sent; the user sees the network toast instead.
            if (accessToken == null) {
                Toast.makeText(OTPActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            GenerateOTP generateOTP = new GenerateOTP();
            // Stored statically because GenerateOTP reads the token from RetrofitClient, not from
            // its arguments.
            RetrofitClient.accessToken = accessToken;
            generateOTP.execute(String.valueOf(otpCount), userDetailsDTO.getMobile());
        }
    }

    /**
     * Asks the server to send a code to the mobile number in args[1]. The response is ignored and
     * failures only go to Crashlytics, so the user gets no feedback either way.
     */
    private class GenerateOTP extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            Call<Map<Integer, String>> call = restService.generateOtp(String.valueOf(args[1]), RetrofitClient.accessToken);
            try {
                call.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Token step for validation, the same as for a resend; when the token arrives it starts
     * ValidateOTPTask.
     */
    private class ValidateOTPGetToken extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            Call<JsonObject> call = restService.basicLogin(args[0], args[1], "password");
            String accessToken = null;
            try {
                accessToken = call.execute().body().get("access_token").getAsString();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(String accessToken) {
            if (accessToken == null) {
                Toast.makeText(OTPActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            ValidateOTPTask validateOTPTask = new ValidateOTPTask();
            PinView pinView = findViewById(R.id.pinView);
            RetrofitClient.accessToken = accessToken;
            // The pin text is read when the token arrives, so digits typed after the tap are
            // included.
            validateOTPTask.execute(pinView.getText().toString(), userDetailsDTO.getMobile());
        }
    }

    /**
     * Sends the entered code and mobile number. Example: a response with success false and retry
     * count 2 sets otpCount to 2, shows "Invalid OTP!" and restarts the screen.
     */
    private class ValidateOTPTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean isSuccess = false;
            UserOtpDTO userOtpDTO = new UserOtpDTO();
            userOtpDTO.setOtpValue(args[0]);
            userOtpDTO.setMobile(args[1]);
            Call<UserOtpDTO> call = restService.validateOtp(userOtpDTO, RetrofitClient.accessToken);
            Response<UserOtpDTO> response = null;
            try {
                response = call.execute();
                // otpCount is updated before success is read. A null body throws here and counts
                // as a failed validation.
                otpCount = response.body().getOtpRetryCount();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return isSuccess;
            }
            isSuccess = response.body().isSuccess();
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                // COMPLETE makes the launcher send this user straight to the dashboard next time.
                settings.setUserStatus("COMPLETE");
                saveUserDetails();
                startActivity(new Intent(OTPActivity.this, CustomerDashboardActivity.class));
                finish();
            } else {
                Toast.makeText(OTPActivity.this, "Invalid OTP!", Toast.LENGTH_LONG).show();
                // Relaunching with the same intent keeps the userDetailsDTO extra, while otpCount
                // carries over through the static field.
                startActivity(getIntent());
                finish();
            }
        }

        /**
         * Reads Users/Customers/<uid> once and, only if it does not exist, writes the e-mail, name
         * and phone from the details in AppCore. An existing record is left as it is, and a
         * cancelled read writes nothing.
         */
        public void saveUserDetails(){
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final DatabaseReference custRef = FirebaseDatabase.getInstance().getReference().child("Users").child("Customers").child(firebaseAuth.getUid());
            custRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (!snapshot.exists()) {
                        UserDetailsDTO user = settings.getUserDetails();
                        custRef.child("email").setValue(user.getAuthentication().getUsername());
                        custRef.child("name").setValue(user.getName());
                        custRef.child("phone").setValue(user.getMobile());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }
    }
}
