/*
 * Covers sign-up from the disclaimer screen through the profile form. A first sign-in runs the
 * sign-in flow and opens the form, a repeat click goes straight to the form, a network failure
 * keeps the disclaimer open, and cancelling restores the new-user state. The form tests trace the
 * order of its checks, a valid submission stored both in settings and at the backend with an OTP
 * message sent, and the confirm and update paths for an existing user. The static date-parsing and
 * age helpers are checked on their own.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.BloodGroup;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

public class SignUpTest extends AppTest {

    @Test
    public void signUpSignsInLooksUpAndOpensTheProfileFormOrCancels() {
        SignUpDisclaimerActivity disclaimer = start(SignUpDisclaimerActivity.class);
        disclaimer.findViewById(R.id.btn_sign_up_disc).performClick();
        // The click must start the sign-in flow for a result, which is identified by its action
        // string.
        Intent signIn = shadowOf(disclaimer).getNextStartedActivityForResult().intent;
        assertEquals("com.firebase.ui.auth.SIGN_IN", signIn.getAction());
        String email = signIn();
        // signIn() signs a user in and returns the email. The OK result sent back stands for the
        // sign-in flow finishing.
        shadowOf(disclaimer).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        Intent form = started(disclaimer, UserSignUpActivity.class);
        assertEquals(email, ((AuthenticationDTO) form.getSerializableExtra("authenticationDTO")).getUsername());
        // Success marks the user REGISTERED and hands the signed-in email to the form as its
        // username.
        assertEquals("REGISTERED", settings.getUserStatus());
        assertTrue(disclaimer.isFinishing());

        // With the earlier sign-in still in place, a second click must reach the form again with
        // the same email.
        disclaimer = start(SignUpDisclaimerActivity.class);
        disclaimer.findViewById(R.id.btn_sign_up_disc).performClick();
        idle();
        form = started(disclaimer, UserSignUpActivity.class);
        assertEquals(email, ((AuthenticationDTO) form.getSerializableExtra("authenticationDTO")).getUsername());

        disclaimer = start(SignUpDisclaimerActivity.class);
        // Offline, the click shows the network toast and the disclaimer must stay open.
        offline(disclaimer);
        disclaimer.findViewById(R.id.btn_sign_up_disc).performClick();
        idle();
        assertEquals("There seems to be some issue with the Network!", toast());
        assertFalse(disclaimer.isFinishing());

        // This call uses up the first-run flag, which answers true only once. Finding it true
        // again afterwards shows that cancelling reset it.
        settings.isFirstRun();
        disclaimer = start(SignUpDisclaimerActivity.class);
        disclaimer.findViewById(R.id.btn_cancel).performClick();
        assertTrue(settings.isFirstRun());
        assertEquals("NEW", settings.getUserStatus());
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void validFormIsSavedLocallyAndAtTheBackendThenOtpOpens() throws Exception {
        String email = signIn();
        AuthenticationDTO authentication = new AuthenticationDTO();
        authentication.setUsername(email);
        // The Firebase uid serves as the password in the authentication handed to the form.
        authentication.setPassword(FirebaseAuth.getInstance().getUid());
        UserSignUpActivity form = start(UserSignUpActivity.class,
                new Intent(app, UserSignUpActivity.class).putExtra("authenticationDTO", authentication));
        String mobile = newMobile();
        text(form, R.id.phone, mobile);
        text(form, R.id.userNameValue, "Ravi");
        text(form, R.id.ageValue, "34");
        ((Spinner) form.findViewById(R.id.blood_group_value)).setSelection(6);
        idle();
        // These choices match the later assertions: blood pressure yes, diabetic no.
        check(form, R.id.radioMale, R.id.radioButton3, R.id.radioButton2, R.id.cardiacNo);
        EditText hospital = (EditText) form.getFragmentManager().findFragmentById(R.id.pref_hospital).getView();
        // A lowercase partial name, confirmed with Done, must resolve to the full hospital name
        // stored at the backend.
        hospital.setText("victoria");
        hospital.onEditorAction(EditorInfo.IME_ACTION_DONE);
        form.findViewById(R.id.btn_submit).performClick();
        idle();

        started(form, OTPActivity.class);
        // Success sets the status to NOTINSURED and keeps the details locally under the backend's
        // id.
        assertEquals("NOTINSURED", settings.getUserStatus());
        assertEquals(mobile, settings.getUserDetails().getMobile());
        UserDetailsDTO saved = backend.getExistingUserDetails(email).execute().body();
        assertEquals(settings.getUserDetails().getId(), saved.getId());
        assertEquals("Ravi", saved.getName());
        assertEquals(BloodGroup.O_POSITIVE, saved.getBloodGroup());
        assertTrue(saved.isBloodPressure());
        assertFalse(saved.isDiabetic());
        assertEquals("Victoria Hospital", saved.getPreferedHospital().getName());
        List<String> outbox = BackendServer.OUTBOX;
        // The newest outbox message must be addressed to the new mobile, starting with that number
        // and a colon.
        assertTrue(outbox.get(outbox.size() - 1).startsWith(mobile + ":"));
    }

    @Test
    public void formChecksInOrder() {
        UserSignUpActivity form = start(UserSignUpActivity.class);
        // Each submit shows the toast of the first failing check, and the next step clears only
        // that one. Age 100 is refused at the same step as an empty age. Age 3x passes that step
        // and fails only once both phone numbers are valid, with the message Please fill Age
        // properly.
        submit(form, "Please fill phone");
        text(form, R.id.phone, "12345");
        submit(form, "Please fill name");
        text(form, R.id.userNameValue, "Ravi");
        submit(form, "Please fill Age");
        text(form, R.id.ageValue, "100");
        submit(form, "Please fill Age");
        text(form, R.id.ageValue, "3x");
        submit(form, "Invalid Phone Number");
        assertEquals("10 digit", ((EditText) form.findViewById(R.id.phone)).getError().toString());
        text(form, R.id.phone, "9876543210");
        text(form, R.id.phone_emergency, "12345");
        submit(form, "Invalid Phone Number");
        assertEquals("10 digit", ((EditText) form.findViewById(R.id.phone_emergency)).getError().toString());
        // An empty emergency phone is accepted; only a non-empty one must have 10 digits.
        text(form, R.id.phone_emergency, "");
        submit(form, "Please fill Age properly");
        text(form, R.id.ageValue, "34");
        submit(form, "Please select Gender");
        check(form, R.id.radioFemale);
        submit(form, "Please select if high/low blood pressure");
        check(form, R.id.radioButton4);
        submit(form, "Please select if diabetic");
        check(form, R.id.radioButton);
        submit(form, "Please select if any cardiac history");
        // None of the refusals changes the status from NEW or starts an activity.
        assertEquals("NEW", settings.getUserStatus());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void knownUserGoesToOtpAndUpdateGoesToDashboard() throws Exception {
        UserDetailsDTO known = customer();
        Intent intent = new Intent(app, UserSignUpActivity.class).putExtra("userDetailsDTO", known);
        // With existingUser set, the form is filled from the passed details. Submitting must send
        // one message and open the OTP screen.
        UserSignUpActivity form = start(UserSignUpActivity.class, intent.putExtra("existingUser", true));
        assertEquals(known.getMobile(), ((TextView) form.findViewById(R.id.phone)).getText().toString());
        assertEquals("Asha", ((TextView) form.findViewById(R.id.userNameValue)).getText().toString());
        assertEquals("30", ((TextView) form.findViewById(R.id.ageValue)).getText().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.radioFemale)).isChecked());
        assertTrue(((RadioButton) form.findViewById(R.id.cardiacNo)).isChecked());
        assertEquals("Victoria Hospital", ((TextView) form.getFragmentManager()
                .findFragmentById(R.id.pref_hospital).getView()).getText().toString());
        int sent = BackendServer.OUTBOX.size();
        form.findViewById(R.id.btn_submit).performClick();
        idle();
        started(form, OTPActivity.class);
        assertEquals("NOTINSURED", settings.getUserStatus());
        assertEquals(known.getId(), settings.getUserDetails().getId());
        assertEquals(sent + 1, BackendServer.OUTBOX.size());

        // Without existingUser and with the status COMPLETE, submitting updates the same backend
        // record and returns to the dashboard with the status kept.
        settings.setUserStatus("COMPLETE");
        intent.removeExtra("existingUser");
        form = start(UserSignUpActivity.class, intent);
        text(form, R.id.userNameValue, "Asha Rao");
        form.findViewById(R.id.btn_submit).performClick();
        idle();
        started(form, CustomerDashboardActivity.class);
        assertEquals("COMPLETE", settings.getUserStatus());
        UserDetailsDTO saved = backend.getExistingUserDetails(known.getAuthentication().getUsername()).execute().body();
        assertEquals(known.getId(), saved.getId());
        assertEquals("Asha Rao", saved.getName());
    }

    @Test
    public void stringToDateAndAge() {
        Calendar date = Calendar.getInstance();
        // Dates are read as day/month/year, so 05/03/2000 is the 5th of March.
        date.setTime(UserSignUpActivity.stringToDate("05/03/2000"));
        assertEquals(2000, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
        // A different layout and null both give null instead of throwing.
        assertNull(UserSignUpActivity.stringToDate("2000-03-05"));
        assertNull(UserSignUpActivity.stringToDate(null));

        long now = System.currentTimeMillis();
        // 7305 days is 20 × 365 + 5, at least twenty full years whatever the leap days. 7299 falls
        // short of 20 × 365 + 4, so the ages come out as 20 and 19.
        assertEquals(20L, (long) UserSignUpActivity.getAge(new Date(now - TimeUnit.DAYS.toMillis(7305))));
        assertEquals(19L, (long) UserSignUpActivity.getAge(new Date(now - TimeUnit.DAYS.toMillis(7299))));
        assertNull(UserSignUpActivity.getAge(null));
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void check(Activity activity, int... ids) {
        // setChecked marks each button directly, without a click.
        for (int id : ids) {
            ((RadioButton) activity.findViewById(id)).setChecked(true);
        }
    }

    private static void submit(Activity form, String expected) {
        // There is no idle() here, so the toast must appear during the click itself, as the
        // validation toasts do.
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(expected, toast());
    }
}
