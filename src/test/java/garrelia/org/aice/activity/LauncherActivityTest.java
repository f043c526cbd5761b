/*
 * Drives LauncherActivity through its launch routes: the first run, the update dialog when
 * Firebase reports a newer version, routing a signed-in user by the status AppCore stores, and a
 * sign-in result looked up at the backend. Each start() creates a fresh activity, while AppCore
 * and Firebase keep their state between starts. Earlier steps in a test therefore set up the later
 * ones.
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

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LauncherActivityTest extends AppTest {

    @Test
    public void firstLaunchWaitsThenLaterLaunchesSignIn() {
        // The first run shows no dialog and starts nothing. Only a second start opens Firebase UI
        // sign-in, so the first-run state persists in AppCore.
        LauncherActivity first = start(LauncherActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(first).getNextStartedActivity());

        LauncherActivity second = start(LauncherActivity.class);
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(second).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void newerVersionAsksForUpdateHardOrSoft() {
        // Used up before the launch so that this launch goes on to the version check.
        settings.isFirstRun();
        FirebaseDatabase.getInstance().getReference("AppVersion/aice/latestVersion").setValue(2);
        FirebaseDatabase.getInstance().getReference("AppVersion/aice/hardUpdate").setValue(true);
        LauncherActivity hard = start(LauncherActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to update the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A hard update hides the negative button. Its positive button opens the store page and
        // finishes the launcher.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=garrelia.org.aice",
                shadowOf(hard).getNextStartedActivity().getDataString());
        assertTrue(hard.isFinishing());

        // The same newer version without the hard flag lets the user dismiss the dialog and go on
        // to sign-in.
        FirebaseDatabase.getInstance().getReference("AppVersion/aice/hardUpdate").setValue(false);
        LauncherActivity soft = start(LauncherActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(soft).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void signedInUserGoesOnByStoredStatus() {
        signIn();
        UserDetailsDTO stored = new UserDetailsDTO();
        stored.setAuthentication(new AuthenticationDTO());
        settings.saveUserDetails(stored);
        // Each stored status maps to the screen a sign-in click starts, and the launcher finishes.
        // With NEW it instead opens Firebase sign-in and stays.
        Object[][] routes = {{"REGISTERED", UserSignUpActivity.class}, {"NOTINSURED", OTPActivity.class},
                {"COMPLETE", CustomerDashboardActivity.class}};
        for (Object[] route : routes) {
            settings.setUserStatus((String) route[0]);
            LauncherActivity launcher = start(LauncherActivity.class);
            launcher.findViewById(R.id.btn_sign_in).performClick();
            started(launcher, (Class<? extends Activity>) route[1]);
            assertTrue(launcher.isFinishing());
        }
        settings.setUserStatus("NEW");
        LauncherActivity launcher = start(LauncherActivity.class);
        launcher.findViewById(R.id.btn_sign_in).performClick();
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void signInLooksTheUserUpAndOpensTheProfileForm() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class);
        launcher.findViewById(R.id.btn_sign_in).performClick();
        Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Signing in after the sign-in intent is captured stands for the Firebase UI completing.
        // receiveResult then hands the launcher RESULT_OK.
        String email = signIn();
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        Intent form = started(launcher, UserSignUpActivity.class);
        assertEquals(email, ((AuthenticationDTO) form.getSerializableExtra("authenticationDTO")).getUsername());
        // For an email the backend does not know, the form gets only authenticationDTO and the
        // status becomes REGISTERED.
        assertFalse(form.hasExtra("existingUser"));
        assertEquals("REGISTERED", settings.getUserStatus());

        // Once customer() has stored the user, the same result passes the stored details with
        // existingUser true.
        UserDetailsDTO known = customer();
        launcher = start(LauncherActivity.class);
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        form = started(launcher, UserSignUpActivity.class);
        assertEquals(known.getId(), ((UserDetailsDTO) form.getSerializableExtra("userDetailsDTO")).getId());
        assertTrue(form.getBooleanExtra("existingUser", false));

        settings.setUserStatus("NEW");
        launcher = start(LauncherActivity.class);
        // When the lookup fails offline, a toast appears, the status stays NEW and the details
        // stored by customer() are untouched.
        offline(launcher);
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertEquals("There seems to be some issue with the Network!", toast());
        assertEquals("NEW", settings.getUserStatus());
        assertEquals(known.getId(), settings.getUserDetails().getId());

        // A cancelled sign-in ends with the same network toast.
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("There seems to be some issue with the Network!", toast());
    }
}
