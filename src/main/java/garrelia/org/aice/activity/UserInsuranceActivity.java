/*
 * Shows a form for a user's insurance policy, prefilled from details passed in the intent or
 * stored locally, checks the fields, and saves them through a REST call made on a background task.
 * The button handler builds an InsuranceDTO, attaches it to the shared userDetails object, reads
 * the existingUser extra and then starts APITask. APITask sends the details in doInBackground, and
 * in onPostExecute stores the returned id locally and opens either the dashboard or the OTP
 * screen. The handler and the task share the userDetails and existingUser fields, so existingUser
 * must be set before the task is executed, because the background step reads it.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.InsuranceDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.fragments.DatePickerFragmentPolicyEndDate;
import garrelia.org.aice.fragments.DatePickerFragmentPolicyStartDate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import retrofit2.Call;
import retrofit2.Response;

public class UserInsuranceActivity extends AppCompatActivity {

    private UserDetailsDTO userDetails;

    private Button btn_signup_insurance;
    private EditText policyProviderValue;
    private EditText policyNameValue;
    private EditText policyNumberValue;
    private TextView policyStartDateValue;
    private TextView policyEndDateValue;
    private EditText claimPhoneValue;
    private EditText coverageValue;
    /**
     * Read from the intent on each click, just before the task starts; it stays null until the
     * first click.
     */
    Boolean existingUser;

    /**
     * Built once per activity instance; every APITask of this activity uses this same service.
     */
    private ServiceContract restService = RetrofitClient
            .createService(ServiceContract.class,
                    "<client-id>", "<client-secret>");
    /**
     * Holds the most recent task only; each valid click starts a new one.
     */
    private APITask apiTask;

    private AppCore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_insurance);
        settings = new AppCore(this);
        // Without the extra, the locally stored details are used.
        userDetails = (UserDetailsDTO) getIntent().getSerializableExtra("userDetailsDTO");
        if (userDetails == null) {
            userDetails = settings.getUserDetails();
        }

        btn_signup_insurance = findViewById(R.id.btn_signup_insurance);
        policyProviderValue = findViewById(R.id.policy_provider_value);
        policyNameValue = findViewById(R.id.policy_name_value);
        policyNumberValue = findViewById(R.id.policy_number_value);
        policyStartDateValue = findViewById(R.id.policy_start_date_value);
        policyEndDateValue = findViewById(R.id.policy_end_date_value);
        claimPhoneValue = findViewById(R.id.claim_phone_value);
        coverageValue = findViewById(R.id.coverage_value);
        // Both the details and their insurance can be absent, for example on first sign-up, in
        // which case the form starts empty.
        if(userDetails !=null && userDetails.getInsurance()!=null){
            policyProviderValue.setText(userDetails.getInsurance().getPolicyProvider());
            policyNameValue.setText(userDetails.getInsurance().getPolicyName());
            policyNumberValue.setText(userDetails.getInsurance().getPolicyNumber());
            policyStartDateValue.setText(userDetails.getInsurance().getPolicyStartDateStr());
            policyEndDateValue.setText(userDetails.getInsurance().getPolicyEndDateStr());
            claimPhoneValue.setText(userDetails.getInsurance().getClaimNumber());
            coverageValue.setText(userDetails.getInsurance().getPolicyCoverage());
        }

        btn_signup_insurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First rule: if either the provider or the number has text, both are required.
                // Example: a number without a provider stops here with "Please fill Policy
                // Provider".
                if(validateEditText( new EditText[] { policyProviderValue, policyNumberValue })){
                    if("".equals(policyProviderValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Provider", Toast.LENGTH_LONG).show();
                        policyProviderValue.setError("Required");
                        return;
                    }
                    if("".equals(policyNumberValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Number", Toast.LENGTH_LONG).show();
                        policyNumberValue.setError("Required");
                        return;
                    }
                }
                // once any field is filled, all of them become required
                if (validateEditText( new EditText[] { policyProviderValue, policyNumberValue, policyNameValue, claimPhoneValue, coverageValue })
                        || validateTextView(new TextView[] { policyStartDateValue, policyEndDateValue })) {
                    if("".equals(policyProviderValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Provider", Toast.LENGTH_LONG).show();
                        policyProviderValue.setError("Required");
                        return;
                    }
                    if("".equals(policyNumberValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Number", Toast.LENGTH_LONG).show();
                        policyNumberValue.setError("Required");
                        return;
                    }

                    if("".equals(policyNameValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Name", Toast.LENGTH_LONG).show();
                        policyNameValue.setError("Required");
                        return;
                    }

                    // The dates are TextViews filled by the date picker dialogs, so they are
                    // checked with the same empty-string test as the typed fields.
                    if("".equals(policyStartDateValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Start Date", Toast.LENGTH_LONG).show();
                        policyStartDateValue.setError("Required");
                        return;
                    }
                    if("".equals(policyEndDateValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy End Date", Toast.LENGTH_LONG).show();
                        policyEndDateValue.setError("Required");
                        return;
                    }
                    if("".equals(claimPhoneValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Claim Number", Toast.LENGTH_LONG).show();
                        claimPhoneValue.setError("Required");
                        return;
                    }if("".equals(coverageValue.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Coverage", Toast.LENGTH_LONG).show();
                        coverageValue.setError("Required");
                        return;
                    }
                    // Only the trimmed length is checked, not whether the characters are digits.
                    // The empty checks above use the untrimmed text, so a field of only spaces
                    // passes them and fails here. For example, "98765 4321" has length 10 and
                    // passes.
                    if(claimPhoneValue.getText().toString().trim().length() != 10 ){
                        Toast.makeText(UserInsuranceActivity.this, "Invalid Claim Number", Toast.LENGTH_LONG).show();
                        claimPhoneValue.setError("10 digit");
                        return;
                    }
                }
                InsuranceDTO insuranceDTO = new InsuranceDTO();
                insuranceDTO.setPolicyProvider(policyProviderValue.getText().toString());
                insuranceDTO.setPolicyName(policyNameValue.getText().toString());
                insuranceDTO.setPolicyNumber(policyNumberValue.getText().toString());
                insuranceDTO.setPolicyStartDateStr(policyStartDateValue.getText().toString());
                insuranceDTO.setPolicyEndDateStr(policyEndDateValue.getText().toString());
                insuranceDTO.setClaimNumber(claimPhoneValue.getText().toString());
                insuranceDTO.setPolicyCoverage(coverageValue.getText().toString());
                // Carries over the id of the insurance already on the details, so the DTO sent
                // keeps that id. The other fields are always taken from the form.
                if(userDetails.getInsurance()!=null && userDetails.getInsurance().getId()!=null){
                    insuranceDTO.setId(userDetails.getInsurance().getId());
                }
                // Replaces the insurance on the shared userDetails object, which is the same
                // object passed to the task below.
                userDetails.setInsurance(insuranceDTO);

                // Save user details information API call
                existingUser = getIntent().getBooleanExtra("existingUser", false);
                apiTask = new APITask(userDetails);
                apiTask.execute();
            }
        });
    }

    /**
     * Takes a View so that it matches the signature of a click handler. Both pickers are shown
     * under the same "datePicker" tag.
     */
    public void showDatePickerDialogStartDate(View v) {
        DialogFragment newFragment = new DatePickerFragmentPolicyStartDate();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    public void showDatePickerDialogEndDate(View v) {
        DialogFragment newFragment = new DatePickerFragmentPolicyEndDate();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Returns true as soon as one field has non-empty text, and false for all-empty or empty
     * input. The second method does the same test for TextViews.
     */
    private boolean validateEditText(EditText[] all){
        for(int i=0;i< all.length;i++){
            if(!"".equals(all[i].getText().toString())){
                return true;
            }
        }
        return false;
    }

    private boolean validateTextView(TextView[] all){
        for(int i=0;i< all.length;i++){
            if(!"".equals(all[i].getText().toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the details passed in, and on success stores the returned id locally and opens the
     * next screen. The String params are never used.
     */
    private class APITask extends AsyncTask<String, Void, UserDetailsDTO> {
        private UserDetailsDTO userDetailsDTO;
        public APITask(UserDetailsDTO userDetailsDTO){
            this.userDetailsDTO = userDetailsDTO;
        }
        @Override
        protected UserDetailsDTO doInBackground(String... params) {
            // execute() runs the call synchronously, which is allowed here because doInBackground
            // runs off the main thread.
            Call<UserDetailsDTO> userDetailsDTOCall =restService.saveUserDetails(userDetailsDTO, existingUser);
            Response<UserDetailsDTO> response = null;
            try {
                response = userDetailsDTOCall.execute();
            } catch (Exception e) {
                // A network or conversion failure is logged and leaves response null, so the
                // method returns null.
                Crashlytics.logException(e);
            }
            // In Retrofit, a non-successful HTTP response has a null body, so server errors also
            // reach onPostExecute as null.
            return response!=null? response.body():null;
        }

        @Override
        protected void onPostExecute(UserDetailsDTO userDetailsDTORes) {
            // A null result, from either an exception or an error response, only shows a toast.
            // The form stays open, so the user can submit again.
            if(userDetailsDTORes!=null){
                // userDetailsDTO is the same object as the activity's userDetails, so the server's
                // id is included in the copy saved on the next line.
                userDetailsDTO.setId(userDetailsDTORes.getId());
                settings.saveUserDetails(userDetails);
                // Navigation waits for the save. The insurance id tested here is the one carried
                // over from the incoming details, not the server reply.
                if( userDetails.getInsurance()!=null && userDetails.getInsurance().getId()!=null && !existingUser ) {
                    Intent intent = new Intent(UserInsuranceActivity.this, CustomerDashboardActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Existing users, and anyone whose insurance had no id, are sent to the OTP
                    // screen with the full details. The local status is set to "NOTINSURED" after
                    // that screen is started.
                    Intent intent = new Intent(UserInsuranceActivity.this, OTPActivity.class);
                    intent.putExtra("userDetailsDTO", userDetails);
                    startActivity(intent);
                    settings.setUserStatus("NOTINSURED");
                    finish();
                }
            } else {
                Toast.makeText(UserInsuranceActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
