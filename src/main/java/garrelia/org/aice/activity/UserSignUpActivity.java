/*
 * Shows a profile form that is either blank or prefilled from a UserDetailsDTO passed in the
 * launching Intent, checks the entries on submit, and sends the built DTO to the backend through a
 * Retrofit service on a background AsyncTask. onCreate finds the views, fills them in and installs
 * listeners that write into shared fields (selectedValue for the blood group, hospitalDTO for the
 * preferred hospital), which the submit handler reads later. The existingUser flag from the Intent
 * decides which id, authentication and insurance the submitted DTO carries, and it is passed along
 * to the service call. Together with the submitted id, it also picks the next screen. A non-null
 * response is stored through AppCore before navigating; a null one only shows a toast.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.HospitalDTO;
import garrelia.org.aice.dto.InsuranceDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.BloodGroup;
import garrelia.org.aice.enums.Gender;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class UserSignUpActivity extends AppCompatActivity {
    private Button btn_submit;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private Spinner blood_group_value;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private AppCore settings;
    /**
     * Text of the blood-group spinner item last reported by the listener; while it is still null,
     * the submit handler rejects the form as missing a blood group.
     */
    private String selectedValue;
    /**
     * Incoming profile from the Intent extra "userDetailsDTO", null when none was passed;
     * userDetailsDTO below is the new object built on each submit.
     */
    private UserDetailsDTO userDetails;
    private UserDetailsDTO userDetailsDTO;
    /**
     * Read from the Intent extra "existingUser", false when absent; it steers both the submit
     * branches and the server call.
     */
    private Boolean existingUser;
    private AutocompleteFilter typeFilter;
    private PlaceAutocompleteFragment pref_hospital;
    /**
     * Preferred hospital sent with the profile: seeded from the incoming profile, overwritten by a
     * place selection, and attached to the submitted DTO as this same object.
     */
    private HospitalDTO hospitalDTO;
    private AutoCompleteTextView ageValue;
    private EditText phone;
    private EditText medicalAllegoriesValue;
    private EditText userNameValue;
    private EditText phone_emergency;
    /**
     * Service client created when the activity instance is constructed, with the two credential
     * strings handed to RetrofitClient.createService.
     */
    private ServiceContract restService = RetrofitClient.createService(
            ServiceContract.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    /**
     * Parses day/month/year text, e.g. "05/03/1990" gives 5 March 1990; any parse failure is
     * logged to Crashlytics and null is returned.
     */
    public static Date stringToDate(String aDate) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
        Date stringDate = null;

        try {
            stringDate = simpledateformat.parse(aDate);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return stringDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCore is built with this activity as its context before any handler can call
        // saveUserDetails or setUserStatus on it.
        settings = new AppCore(this);
        setContentView(R.layout.activity_user_sign_up);

        btn_submit = findViewById(R.id.btn_submit);

        // Either extra may be absent: userDetails is then null and existingUser false, which the
        // prefill and submit logic branch on.
        userDetails = (UserDetailsDTO) getIntent().getSerializableExtra("userDetailsDTO");
        existingUser = getIntent().getBooleanExtra("existingUser", false);

        ageValue = findViewById(R.id.ageValue);
        // Age suggestions come from the user_age string array, but the field still accepts free
        // text, so the submit handler checks length and numeric form itself.
        String[] ages = getResources().getStringArray(R.array.user_age);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_expandable_list_item_1,
                ages);

        ageValue.setAdapter(adapter);

        //EditText users phone
        phone = findViewById(R.id.phone);

        //EditText user name
        userNameValue = findViewById(R.id.userNameValue);

        //EditText Medical Allegories
        medicalAllegoriesValue = findViewById(R.id.medicalAllegoriesValue);

        //EditText Emergency Contact
        phone_emergency = findViewById(R.id.phone_emergency);

        //Location Filter restricted to India
        typeFilter = new AutocompleteFilter.Builder()
                .setCountry("IN")
                .build();

        pref_hospital = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.pref_hospital);
        hospitalDTO = new HospitalDTO();

        // Prefill happens only when the incoming profile has a hospital with a non-empty name. Id,
        // name, city and coordinates are copied, so submitting without a new pick resends the same
        // hospital, including its id.
        if(userDetails != null && userDetails.getPreferedHospital() != null
                && userDetails.getPreferedHospital().getName() != null
                && !"".equalsIgnoreCase(userDetails.getPreferedHospital().getName())) {
            pref_hospital.setText(userDetails.getPreferedHospital().getName());
            hospitalDTO.setId(userDetails.getPreferedHospital().getId());
            hospitalDTO.setName(userDetails.getPreferedHospital().getName());
            hospitalDTO.setCity(userDetails.getPreferedHospital().getCity());
            hospitalDTO.setLatitude(userDetails.getPreferedHospital().getLatitude());
            hospitalDTO.setLongitude(userDetails.getPreferedHospital().getLongitude());
        }

        pref_hospital.setFilter(typeFilter);
        pref_hospital.setHint("Preferred Hospital");
        pref_hospital.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // A newly picked place replaces every hospital field: the place address is stored
                // as the city, and the id is cleared because the pick need not match a stored
                // hospital.
                hospitalDTO.setName(place.getName().toString());
                hospitalDTO.setCity(place.getAddress().toString());
                hospitalDTO.setLatitude(place.getLatLng().latitude);
                hospitalDTO.setLongitude(place.getLatLng().longitude);
                hospitalDTO.setId(null);
            }

            // Picker errors are ignored, so hospitalDTO keeps whatever it held before.
            @Override
            public void onError(com.google.android.gms.common.api.Status status) {

            }
        });

        blood_group_value = findViewById(R.id.blood_group_value);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> bloodGroupAdapter = ArrayAdapter.createFromResource(this,
                R.array.blood_group_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blood_group_value.setAdapter(bloodGroupAdapter);

        // The spinner is preselected by matching the profile's blood-group text against the
        // adapter entries, so that text must equal an entry in blood_group_array.
        if(userDetails != null) {
            int spinnerPosition = bloodGroupAdapter.getPosition(userDetails.getBloodGroup().getGroup());
            blood_group_value.setSelection(spinnerPosition);
        }

        blood_group_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Remember the selected blood group
                selectedValue = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The remaining fields are filled from the profile; the numeric age is shown as text, e.g.
        // 34 becomes "34".
        if(userDetails != null) {
            phone.setText(userDetails.getMobile());
            userNameValue.setText(userDetails.getName());
            ageValue.setText(String.valueOf(userDetails.getAge()));
            medicalAllegoriesValue.setText(userDetails.getMedicalAllegories());
            phone_emergency.setText(userDetails.getEmergencyContact());

            // Gender code 0 checks the male button, and any other code checks female.
            if(userDetails.getGender().getCode() == 0) {
                radioButton = findViewById(R.id.radioMale);
                radioButton.setChecked(true);
            } else {
                radioButton = findViewById(R.id.radioFemale);
                radioButton.setChecked(true);
            }

            // Each yes/no pair gets exactly one button checked from the matching boolean, so those
            // groups already pass the "nothing checked" tests on submit.
            if(userDetails.isBloodPressure()) {
                radioButton = findViewById(R.id.radioButton3);
                radioButton.setChecked(true);
            } else {
                radioButton = findViewById(R.id.radioButton4);
                radioButton.setChecked(true);
            }

            if(userDetails.isDiabetic()) {
                radioButton = findViewById(R.id.radioButton);
                radioButton.setChecked(true);
            } else {
                radioButton = findViewById(R.id.radioButton2);
                radioButton.setChecked(true);
            }

            if(userDetails.isCardiacHistory()) {
                radioButton = findViewById(R.id.cardiacYes);
                radioButton.setChecked(true);
            } else {
                radioButton = findViewById(R.id.cardiacNo);
                radioButton.setChecked(true);
            }
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order; the first one that fails shows a toast and returns, so
                // nothing is built, saved or sent.
                final String REQUIRED = "Required";
                // The phone is trimmed before the emptiness test, but the name is not, so a name
                // made only of spaces passes this step.
                if("".equals(phone.getText().toString().trim())) {
                    Toast.makeText(UserSignUpActivity.this, "Please fill phone", Toast.LENGTH_LONG)
                            .show();
                    phone.setError(REQUIRED);
                    return;
                }

                if("".equals(userNameValue.getText().toString())) {
                    Toast.makeText(UserSignUpActivity.this, "Please fill name", Toast.LENGTH_LONG)
                            .show();
                    userNameValue.setError(REQUIRED);
                    return;
                }

                // Age is rejected when empty or longer than two characters after trimming: "100"
                // fails here, "7" passes, and a non-numeric "ab" is caught by the parse check
                // below.
                if("".equals(ageValue.getText().toString()) ||
                        ageValue.getText().toString().trim().length() > 2) {
                    Toast.makeText(UserSignUpActivity.this, "Please fill Age", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (selectedValue == null) {
                    Toast.makeText(UserSignUpActivity.this, "Please select blood group", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Exactly 10 characters after trimming are required; this counts characters, not
                // digits.
                if(phone.getText().toString().trim().length() != 10) {
                    Toast.makeText(UserSignUpActivity.this, "Invalid Phone Number", Toast.LENGTH_LONG)
                            .show();
                    phone.setError("10 digit");
                    return;
                }

                // The emergency contact is optional: empty passes, and any other length than 10 is
                // rejected.
                if(phone_emergency.getText().toString().trim().length() != 10 &&
                        phone_emergency.getText().toString().trim().length() > 0) {
                    Toast.makeText(UserSignUpActivity.this, "Invalid Phone Number", Toast.LENGTH_LONG)
                            .show();
                    phone_emergency.setError("10 digit");
                    return;
                }

                // A trial parse; for example "2a" throws and stops the submit. The same untrimmed
                // text is parsed again below when the DTO is built.
                try {
                    Long.parseLong(ageValue.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(UserSignUpActivity.this, "Please fill Age properly", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // A fresh DTO replaces the field on every submit, so values from an earlier
                // rejected attempt do not carry over.
                userDetailsDTO = new UserDetailsDTO();
                userDetailsDTO.setAge(Long.parseLong(ageValue.getText().toString()));
                userDetailsDTO.setName(userNameValue.getText().toString());
                userDetailsDTO.setMobile(phone.getText().toString());
                // The spinner text is mapped to the enum by BloodGroup.getBloodGroup.
                userDetailsDTO.setBloodGroup(BloodGroup.getBloodGroup(selectedValue));

                // A checked id of -1 means no button in the group is selected. Otherwise the label
                // of the selected button decides: "Male" gives MALE, and any other label gives
                // FEMALE.
                radioGroup = findViewById(R.id.genderRadio);
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(UserSignUpActivity.this, "Please select Gender", Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    radioButton = findViewById(selectedId);

                    userDetailsDTO.setGender(radioButton.getText()
                            .toString().equals("Male")? Gender.MALE: Gender.FEMALE);
                }

                radioGroup = findViewById(R.id.textView2Radio);
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(UserSignUpActivity.this, "Please select if high/low blood pressure", Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    radioButton = findViewById(selectedId);

                    // Each yes/no group becomes true only when the selected button's label is
                    // exactly "Yes".
                    userDetailsDTO.setBloodPressure(radioButton.getText()
                            .toString().equals("Yes"));
                }

                radioGroup = findViewById(R.id.textViewRadio);
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(UserSignUpActivity.this, "Please select if diabetic", Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    radioButton = findViewById(selectedId);

                    userDetailsDTO.setDiabetic(radioButton.getText()
                            .toString().equals("Yes"));
                }

                radioGroup = findViewById(R.id.cardiacHistoryRadio);
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(UserSignUpActivity.this, "Please select if any cardiac history", Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // get selected radio button from radioGroup
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    radioButton = findViewById(selectedId);

                    userDetailsDTO.setCardiacHistory(radioButton.getText()
                            .toString().equals("Yes"));
                }

                userDetailsDTO.setMedicalAllegories(medicalAllegoriesValue.getText().toString());
                userDetailsDTO.setEmergencyContact(phone_emergency.getText().toString());
                userDetailsDTO.setPreferedHospital(hospitalDTO);
                // Insurance defaults to an empty InsuranceDTO and is replaced by the incoming one
                // in the branches that copy from userDetails.
                userDetailsDTO.setInsurance(new InsuranceDTO());

                // With an incoming profile and existingUser false, its id, authentication and
                // insurance are kept and the request is sent without saving locally first.
                if(userDetails != null && !existingUser) {
                    userDetailsDTO.setId(userDetails.getId());
                    userDetailsDTO.setAuthentication(userDetails.getAuthentication());
                    userDetailsDTO.setInsurance(userDetails.getInsurance());
                    new APITask(userDetailsDTO).execute();
                }
                else {
                    // Without an incoming profile, authentication comes from the
                    // "authenticationDTO" extra and the id stays unset; for an existing user, id,
                    // authentication and insurance are copied from the incoming profile.
                    if(!existingUser) {
                        AuthenticationDTO authenticationDTO = (AuthenticationDTO) getIntent().getSerializableExtra("authenticationDTO");
                        userDetailsDTO.setAuthentication(authenticationDTO);
                    } else {
                        userDetailsDTO.setId(userDetails.getId());
                        userDetailsDTO.setAuthentication(userDetails.getAuthentication());
                        userDetailsDTO.setInsurance(userDetails.getInsurance());
                    }

                    // The profile is stored locally with status NOTINSURED before the request, so
                    // the local copy exists even if the request then fails.
                    settings.saveUserDetails(userDetailsDTO);
                    settings.setUserStatus("NOTINSURED");

                    new APITask(userDetailsDTO).execute();
                }
            }
        });
    }

    // Whole years between the given date and now
    @NonNull
    public static Long getAge(Date birthday) {
        // Whole years by integer division of elapsed days by 365, ignoring leap days: 10,000 days
        // gives 27. Math.abs makes a future date count the same as a past one.
        if (birthday != null) {
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            dob.setTime(birthday);
            long diff = today.getTimeInMillis() - dob.getTimeInMillis();
            return TimeUnit.MILLISECONDS.toDays(Math.abs(diff)) / 365;
        }
        return null;
    }

    /**
     * Runs the save request off the main thread; onPostExecute then handles the result on the main
     * thread. Its own userDetailsDTO field hides the activity's field of the same name.
     */
    private class APITask extends AsyncTask<String, Void, UserDetailsDTO> {
        private UserDetailsDTO userDetailsDTO;

        public APITask(UserDetailsDTO userDetailsDTO) {
            this.userDetailsDTO = userDetailsDTO;
        }

        @Override
        protected UserDetailsDTO doInBackground(String... args) {
            // The existingUser flag is sent along with the profile as the second argument of
            // saveUserDetails.
            Call<UserDetailsDTO> registerResponse = restService.saveUserDetails(this.userDetailsDTO, existingUser);
            Response<UserDetailsDTO> response = null;
            try {
                // execute() blocks until the server answers. Any exception is logged and leaves
                // response null; a non-successful HTTP response also yields a null body.
                response = registerResponse.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return response != null? response.body() : null;
        }

        @Override
        protected void onPostExecute(UserDetailsDTO response) {
            if(response != null) {
                // The server's returned profile overwrites whatever was stored locally before the
                // request.
                settings.saveUserDetails(response);
                // The next screen depends on the submitted DTO's id, not the response's. A
                // non-existing user whose profile already had an id goes to the dashboard; every
                // other success goes to the OTP screen.
                if(!existingUser && userDetailsDTO.getId() != null) {
                    Intent activity = new Intent(UserSignUpActivity.this, CustomerDashboardActivity.class);
                    startActivity(activity);
                    finish();
                } else {
                    Intent activity = new Intent(UserSignUpActivity.this, OTPActivity.class);
                    startActivity(activity);
                    finish();
                }
            } else {
                // On failure only a toast is shown, and the activity stays open so the form can be
                // submitted again.
                Toast.makeText(UserSignUpActivity.this, "Something went wrong!", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
