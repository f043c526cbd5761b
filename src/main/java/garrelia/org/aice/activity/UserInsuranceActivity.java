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
    private EditText editText4; // policy provider
    private EditText editText5; // policy name
    private EditText editText6; // policy number
    private TextView editText7; // policy start date
    private TextView editText8; // policy end date
    private EditText editText9; // claim Phone
    private EditText editText10; // policy coverage
    Boolean existingUser;

    private ServiceContract restService = RetrofitClient
            .createService(ServiceContract.class,
                    "<client-id>", "<client-secret>");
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
        editText4 = findViewById(R.id.policy_provider_value);
        editText5 = findViewById(R.id.policy_name_value);
        editText6 = findViewById(R.id.policy_number_value);
        editText7 = findViewById(R.id.policy_start_date_value);
        editText8 = findViewById(R.id.policy_end_date_value);
        editText9 = findViewById(R.id.claim_phone_value);
        editText10 = findViewById(R.id.coverage_value);
        if(userDetails !=null && userDetails.getInsurance()!=null){
            editText4.setText(userDetails.getInsurance().getPolicyProvider());
            editText5.setText(userDetails.getInsurance().getPolicyName());
            editText6.setText(userDetails.getInsurance().getPolicyNumber());
            editText7.setText(userDetails.getInsurance().getPolicyStartDateStr());
            editText8.setText(userDetails.getInsurance().getPolicyEndDateStr());
            editText9.setText(userDetails.getInsurance().getClaimNumber());
            editText10.setText(userDetails.getInsurance().getPolicyCoverage());
        }

        btn_signup_insurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either provider or number has text, both must be filled before the wider
                // check below runs.
                if(validateEditText( new EditText[] { editText4, editText6 })){
                    if("".equals(editText4.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Provider", Toast.LENGTH_LONG).show();
                        editText4.setError("Required");
                        return;
                    }
                    if("".equals(editText6.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Number", Toast.LENGTH_LONG).show();
                        editText6.setError("Required");
                        return;
                    }
                }
                // once any field is filled, all of them become required
                if (validateEditText( new EditText[] { editText4, editText6, editText5, editText9, editText10 })
                        || validateTextView(new TextView[] { editText7, editText8 })) {
                    // Each required field is checked in screen order, and only the first empty one
                    // gets a toast and an error mark.
                    if("".equals(editText4.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Provider", Toast.LENGTH_LONG).show();
                        editText4.setError("Required");
                        return;
                    }
                    if("".equals(editText6.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Number", Toast.LENGTH_LONG).show();
                        editText6.setError("Required");
                        return;
                    }

                    if("".equals(editText5.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Name", Toast.LENGTH_LONG).show();
                        editText5.setError("Required");
                        return;
                    }

                    if("".equals(editText7.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Start Date", Toast.LENGTH_LONG).show();
                        editText7.setError("Required");
                        return;
                    }
                    if("".equals(editText8.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy End Date", Toast.LENGTH_LONG).show();
                        editText8.setError("Required");
                        return;
                    }
                    if("".equals(editText9.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Claim Number", Toast.LENGTH_LONG).show();
                        editText9.setError("Required");
                        return;
                    }if("".equals(editText10.getText().toString())){
                        Toast.makeText(UserInsuranceActivity.this, "Please fill Policy Coverage", Toast.LENGTH_LONG).show();
                        editText10.setError("Required");
                        return;
                    }
                    // Only the trimmed length is checked, so any 10 characters pass, for example
                    // "9876543210".
                    if(editText9.getText().toString().trim().length() != 10 ){
                        Toast.makeText(UserInsuranceActivity.this, "Invalid Claim Number", Toast.LENGTH_LONG).show();
                        editText9.setError("10 digit");
                        return;
                    }
                }
                // When every field is empty, validation is skipped and a DTO of empty strings is
                // still attached and saved.
                InsuranceDTO insuranceDTO = new InsuranceDTO();
                insuranceDTO.setPolicyProvider(editText4.getText().toString());
                insuranceDTO.setPolicyName(editText5.getText().toString());
                insuranceDTO.setPolicyNumber(editText6.getText().toString());
                insuranceDTO.setPolicyStartDateStr(editText7.getText().toString());
                insuranceDTO.setPolicyEndDateStr(editText8.getText().toString());
                insuranceDTO.setClaimNumber(editText9.getText().toString());
                insuranceDTO.setPolicyCoverage(editText10.getText().toString());
                // Keep the id of any insurance already attached, so the new DTO refers to the same
                // record.
                if(userDetails.getInsurance()!=null && userDetails.getInsurance().getId()!=null){
                    insuranceDTO.setId(userDetails.getInsurance().getId());
                }
                userDetails.setInsurance(insuranceDTO);

                // Save user details information API call
                existingUser = getIntent().getBooleanExtra("existingUser", false);
                // existingUser must be assigned before execute(), because doInBackground reads
                // this field on the worker thread.
                apiTask = new APITask(userDetails);
                apiTask.execute();
            }
        });
    }

    /**
     * Both date pickers use the same fragment tag "datePicker".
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
     * Returns true as soon as one field has text, and false for all-empty fields or an empty
     * array.
     */
    private boolean validateEditText(EditText[] all){
        for(int i=0;i< all.length;i++){
            if(!"".equals(all[i].getText().toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * Same check for the date fields, which are TextViews rather than EditTexts.
     */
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
            Call<UserDetailsDTO> userDetailsDTOCall =restService.saveUserDetails(userDetailsDTO, existingUser);
            Response<UserDetailsDTO> response = null;
            // Any exception is logged to Crashlytics and yields a null result instead of crashing.
            try {
                response = userDetailsDTOCall.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // Retrofit gives a null body for an unsuccessful response, so both failure paths reach
            // onPostExecute as null.
            return response!=null? response.body():null;
        }

        @Override
        protected void onPostExecute(UserDetailsDTO userDetailsDTORes) {
            // The task was built with the activity's userDetails, so setting the id here also
            // updates the object saved on the next line.
            if(userDetailsDTORes!=null){
                userDetailsDTO.setId(userDetailsDTORes.getId());
                settings.saveUserDetails(userDetails);
                // Navigation waits for the save. The insurance id tested here is the one carried
                // over from the incoming details, not the server reply.
                if( userDetails.getInsurance()!=null && userDetails.getInsurance().getId()!=null && !existingUser ) {
                    Intent intent = new Intent(UserInsuranceActivity.this, CustomerDashboardActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(UserInsuranceActivity.this, OTPActivity.class);
                    intent.putExtra("userDetailsDTO", userDetails);
                    startActivity(intent);
                    // This branch always stores the status "NOTINSURED", even when insurance
                    // fields were filled in.
                    settings.setUserStatus("NOTINSURED");
                    finish();
                }
            } else {
                Toast.makeText(UserInsuranceActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
