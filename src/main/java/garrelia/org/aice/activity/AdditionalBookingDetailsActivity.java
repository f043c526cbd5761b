/*
 * Collects the last details of an ambulance booking and submits it. Spinner listeners keep the
 * chosen reason, relationship and blood group in fields, and choosing the KNOWN relationship
 * reveals the patient fields. On the button, the booking passed in the intent is read back and
 * given a reason, a booking type and a PatientDTO built for the chosen relationship. The form is
 * then checked field by field, and each failed check shows a toast and stops. A valid form starts
 * APITask, which logs in with the Firebase user's email and uid and then starts APITaskSaveBooking
 * to post the booking and close the screen.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.PatientDTO;
import garrelia.org.aice.enums.BloodGroup;
import garrelia.org.aice.enums.Gender;
import garrelia.org.aice.enums.ReasonForCalling;
import garrelia.org.aice.enums.UserBookingType;
import garrelia.org.aice.fragments.DatePickerFragmentBookingDOB;

import android.os.AsyncTask;
import android.os.Bundle;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdditionalBookingDetailsActivity extends AppCompatActivity {

    /**
     * Local store. It supplies the signed-in user's details as the patient for relationships other
     * than KNOWN and STRANGER, and keeps the saved booking as the ambulance status.
     */
    private AppCore settings;

    /**
     * Read from the "ambulanceBookingDTO" intent extra on each click and filled in there.
     * APITaskSaveBooking then overwrites it with the server's response.
     */
    private AmbulanceBookingDTO ambulanceBookingDTO;
    /**
     * Spinner text, compared with UserBookingType names to set visibility and passed to valueOf on
     * submit.
     */
    private String relationshipWithPatient;
    /**
     * Spinner text passed to ReasonForCalling.valueOf, so it must equal a constant's name exactly.
     * It stays null until the spinner reports a selection.
     */
    private String reasonForCalling;
    /**
     * Set only by the blood-group spinner and read only for KNOWN patients, where
     * BloodGroup.getBloodGroup converts it.
     */
    private String bloodGroup;

    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Retrofit service shared by both tasks; its calls take the token from
     * RetrofitClient.accessToken.
     */
    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    /**
     * Submit button; the click handler set in onCreate holds the whole submit path.
     */
    Button btn_ambulance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_additional_booking_details);

        btn_ambulance = findViewById(R.id.btn_login2);
        settings = new AppCore(this);

        Spinner spinner = findViewById(R.id.reason_for_calling_value);

        // Reason choices come from the reason_for_calling_emergency_array resource, and each
        // entry's text is what reasonForCalling stores.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.reason_for_calling_emergency_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the shown text. If it is not a ReasonForCalling constant name, valueOf
                // throws on submit and the catch closes the screen.
                reasonForCalling = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Patient views are captured as finals so that the listeners and the click handler below
        // can toggle and read them.
        final TextView booking_userName = findViewById(R.id.booking_userName);
        final EditText booking_userNameValue = findViewById(R.id.booking_userNameValue);
        final TextView booking_dobValue = findViewById(R.id.booking_dobValue);
        final TextView booking_dob = findViewById(R.id.booking_dob);
        final TextView booking_blood_group = findViewById(R.id.booking_blood_group);
        final Spinner spinnerBloodGroup = findViewById(R.id.booking_blood_group_value);
        final TextView booking_gender = findViewById(R.id.booking_gender);
        final TextView booking_medical_allergies = findViewById(R.id.booking_medical_allergies);
        final TextView booking_medical_allergies_value = findViewById(R.id.booking_medical_allergies_value);
        final RadioButton maleButton = findViewById(R.id.radioMale);
        final RadioButton femaleButton = findViewById(R.id.radioFemale);
        final RadioGroup radioGroup = findViewById(R.id.genderRadio);

        final Spinner relationshipSpinner = findViewById(R.id.relationship_with_Patient_value);

        ArrayAdapter<CharSequence> adapter_Relationship = ArrayAdapter.createFromResource(this, R.array.relationship_with_Patient_array, android.R.layout.simple_spinner_item);

        adapter_Relationship.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(adapter_Relationship);

        // Shows the patient section only for KNOWN and hides it for any other choice. Only the two
        // gender buttons are toggled, not the radio group itself.
        AdapterView.OnItemSelectedListener relationshipListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        relationshipWithPatient = parent.getItemAtPosition(position).toString();
                        if (relationshipWithPatient.equals(UserBookingType.KNOWN.toString())) {
                            booking_userName.setVisibility(View.VISIBLE);
                            booking_userNameValue.setVisibility(View.VISIBLE);
                            booking_dob.setVisibility(View.VISIBLE);
                            booking_dobValue.setVisibility(View.VISIBLE);
                            booking_blood_group.setVisibility(View.VISIBLE);
                            spinnerBloodGroup.setVisibility(View.VISIBLE);

                            // Blood-group choices come from blood_group_array, and the listener
                            // copies the chosen text into bloodGroup.
                            ArrayAdapter<CharSequence> bloodGroupAdapter = ArrayAdapter.createFromResource(AdditionalBookingDetailsActivity.this, R.array.blood_group_array, android.R.layout.simple_spinner_item);

                            bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerBloodGroup.setAdapter(bloodGroupAdapter);

                            spinnerBloodGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    bloodGroup = parent.getItemAtPosition(position).toString();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            booking_gender.setVisibility(View.VISIBLE);
                            booking_medical_allergies.setVisibility(View.VISIBLE);
                            booking_medical_allergies_value.setVisibility(View.VISIBLE);
                            maleButton.setVisibility(View.VISIBLE);
                            femaleButton.setVisibility(View.VISIBLE);

                        } else {
                            booking_userName.setVisibility(View.GONE);
                            booking_userNameValue.setVisibility(View.GONE);
                            booking_dob.setVisibility(View.GONE);
                            booking_dobValue.setVisibility(View.GONE);
                            booking_blood_group.setVisibility(View.GONE);
                            spinnerBloodGroup.setVisibility(View.GONE);
                            booking_gender.setVisibility(View.GONE);
                            booking_medical_allergies.setVisibility(View.GONE);
                            booking_medical_allergies_value.setVisibility(View.GONE);
                            maleButton.setVisibility(View.GONE);
                            femaleButton.setVisibility(View.GONE);
                        }

                        // Runs for every relationship choice, whether or not the section is
                        // visible. The same spinner is looked up again and given a fresh adapter
                        // and listener, which replace those set just above for KNOWN.
                        final Spinner spinnerBloodGroup = findViewById(R.id.booking_blood_group_value);

                        ArrayAdapter<CharSequence> bloodGroupAdapter = ArrayAdapter.createFromResource(AdditionalBookingDetailsActivity.this, R.array.blood_group_array, android.R.layout.simple_spinner_item);

                        bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerBloodGroup.setAdapter(bloodGroupAdapter);

                        spinnerBloodGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                bloodGroup = parent.getItemAtPosition(position).toString();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                };
        relationshipSpinner.setOnItemSelectedListener(relationshipListener);

        btn_ambulance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Taken from the intent on every click. A missing extra makes the setters
                    // below throw, and the catch turns that into closing the screen.
                    ambulanceBookingDTO = (AmbulanceBookingDTO) getIntent().getSerializableExtra("ambulanceBookingDTO");

                    EditText phoneEmergency = findViewById(R.id.booking_phone_emergency);

                    // Both valueOf calls need the exact constant names. A null or unmatched
                    // selection throws here, before any field check, and ends in the catch.
                    ambulanceBookingDTO.setReasonForBooking(ReasonForCalling.valueOf(reasonForCalling));
                    ambulanceBookingDTO.setUserBookingType(UserBookingType.valueOf(relationshipWithPatient));

                    PatientDTO patient = new PatientDTO();

                    // KNOWN: the patient is built from the visible fields. Age is derived from the
                    // DOB text through UserSignUpActivity's helpers, the phone serves as both
                    // emergency contact and mobile, and the medical-history flags are fixed at
                    // false.
                    if (relationshipWithPatient.equals(UserBookingType.KNOWN.toString())) {

                        patient.setName(booking_userNameValue.getText().toString());
                        patient.setDobStr(booking_dobValue.getText().toString());
                        patient.setAge(UserSignUpActivity.getAge(UserSignUpActivity.stringToDate(booking_dobValue.getText().toString())));
                        patient.setBloodGroup(BloodGroup.getBloodGroup(bloodGroup));
                        patient.setEmergencyContact(phoneEmergency.getText().toString());
                        patient.setCardiacHistory(false);
                        patient.setBloodPressure(false);
                        patient.setDiabetic(false);
                        patient.setMobile(phoneEmergency.getText().toString());
                        patient.setAllegies(booking_medical_allergies_value.getText().toString());

                        // A checked id of -1 means no gender button is chosen. The checks run in
                        // the order gender, name, DOB, allergies, blood group, reason, and the
                        // first failure shows its toast and returns without sending anything.
                        if (radioGroup.getCheckedRadioButtonId() == -1) {
                            Toast.makeText(AdditionalBookingDetailsActivity.this, "Please select Gender", Toast.LENGTH_LONG).show();
                            return;
                        } else {

                            if ("".equals(booking_userNameValue.getText().toString())) {
                                Toast.makeText(AdditionalBookingDetailsActivity.this, "Please fill name", Toast.LENGTH_LONG).show();
                                booking_userNameValue.setError("Required");
                                return;
                            } else if ("".equals(booking_dobValue.getText().toString())) {
                                Toast.makeText(AdditionalBookingDetailsActivity.this, "Please fill DOB", Toast.LENGTH_LONG).show();
                                booking_dobValue.setError("Required");
                                return;
                            } else if ("".equals(booking_medical_allergies_value.getText().toString())) {
                                Toast.makeText(AdditionalBookingDetailsActivity.this, "Please fill allergies", Toast.LENGTH_LONG).show();
                                booking_medical_allergies_value.setError("Required");
                                return;
                            } else if ((bloodGroup == null) || ("".equals(bloodGroup.trim()))) {
                                Toast.makeText(AdditionalBookingDetailsActivity.this, "Please select blood group", Toast.LENGTH_LONG).show();
                                return;
                            } else if ((reasonForCalling == null) || ("".equals(reasonForCalling.trim()))) {
                                Toast.makeText(AdditionalBookingDetailsActivity.this, "Please select Reason for calling", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                int selectedId = radioGroup.getCheckedRadioButtonId();
                                RadioButton radioButton = findViewById(selectedId);
                                // Gender is MALE only when the checked button's label is exactly
                                // "Male"; any other label gives FEMALE.
                                patient.setGender(radioButton.getText().toString().equals("Male") ? Gender.MALE : Gender.FEMALE);
                            }
                        }
                    } else if (relationshipWithPatient.equals(UserBookingType.STRANGER.toString())) {
                        patient.setName("STRANGER");
                        patient.setAge(0L);
                        patient.setEmergencyContact(phoneEmergency.getText().toString());
                        patient.setCardiacHistory(false);
                        patient.setBloodPressure(false);
                        patient.setDiabetic(false);
                        patient.setMobile(phoneEmergency.getText().toString());
                        patient.setGender(Gender.MALE);
                    } else {
                        // Any other relationship: the stored user's details from AppCore stand as
                        // the patient.
                        patient = settings.getUserDetails();
                    }

                    ambulanceBookingDTO.setPatientName(patient);

                    // Phone is required for every relationship; for STRANGER it is the only field
                    // checked.
                    if ("".equals(phoneEmergency.getText().toString())) {
                        Toast.makeText(AdditionalBookingDetailsActivity.this, "Please fill phone", Toast.LENGTH_LONG).show();
                        phoneEmergency.setError("Required");
                        return;

                    } else if ((relationshipWithPatient == null) || ("".equals(relationshipWithPatient))) {
                        Toast.makeText(AdditionalBookingDetailsActivity.this, "Please select Relationship", Toast.LENGTH_LONG).show();
                        return;

                    } else {
                        // The only path that reaches the server. APITask logs in with the current
                        // Firebase user's email and uid, and its result chains to the save.
                        APITask loginCall = new APITask();
                        loginCall.execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    finish();
                }
            }
        });

    }

    /**
     * Takes a View so it can act as a click handler, and shows the DOB picker fragment under the
     * tag "datePicker".
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragmentBookingDOB newFragment = new DatePickerFragmentBookingDOB();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Second step of the submit chain. It posts the booking with the token stored by APITask,
     * keeps the response body in the activity field, and closes the screen once the booking is
     * saved.
     */
    private class APITaskSaveBooking extends AsyncTask<AmbulanceBookingDTO, Void, AmbulanceBookingDTO> {

        @Override
        protected AmbulanceBookingDTO doInBackground(AmbulanceBookingDTO... ambulanceBookingDTOs) {

            // Uses the token that APITask stored just before starting this task.
            Call<AmbulanceBookingDTO> bookAmbulanceCall = restService.saveAmbulanceBooking(ambulanceBookingDTOs[0], RetrofitClient.accessToken);

            try {
                Response<AmbulanceBookingDTO> ambulanceBookingDTOResponse = bookAmbulanceCall.execute();
                // A non-success response yields a null body, which is stored in the field and
                // treated as a failure by onPostExecute.
                ambulanceBookingDTO = ambulanceBookingDTOResponse.body();
                return ambulanceBookingDTO;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(AmbulanceBookingDTO ambulanceBookingDTO) {
            // Only a non-null booking is cached as the current ambulance status; after a failed
            // save the form stays open.
            if (ambulanceBookingDTO != null) {
                settings.setAmbulanceStatus(ambulanceBookingDTO);
                finish();
            } else {
                Toast.makeText(AdditionalBookingDetailsActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * First step of the submit chain: exchanges the Firebase email and uid for a token through
     * basicLogin, reading the "access_token" member of the JSON body. A null body, a missing
     * member or a network error is logged and yields null.
     */
    private class APITask extends AsyncTask<String, Void, String> {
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
            // Stored in the static RetrofitClient.accessToken that the save call reads. Without a
            // token the save does not run and the form stays open.
            if (value == null) {
                Toast.makeText(AdditionalBookingDetailsActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            RetrofitClient.accessToken = value;
            APITaskSaveBooking saveBookingCall = new APITaskSaveBooking();
            // Sends the booking that the click handler built and left in the activity field.
            saveBookingCall.execute(ambulanceBookingDTO);
        }
    }
}
