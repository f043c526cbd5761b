/*
 * Tests the insurance form: opening it from the dashboard's navigation menu, filling and saving
 * every field, and a failed save that keeps the form open. It also covers the rule that once any
 * field holds text, all seven must be filled in screen order and the claim number must pass its
 * own check. Saved values are read back from the backend's user details.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.dto.InsuranceDTO;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

public class UserInsuranceActivityTest extends AppTest {

    /**
     * These are the field ids in screen order, matched by index with the names used in the
     * ordering test.
     */
    private static final int[] FIELDS = {R.id.policy_provider_value, R.id.policy_number_value, R.id.policy_name_value,
            R.id.policy_start_date_value, R.id.policy_end_date_value, R.id.claim_phone_value, R.id.coverage_value};

    private UserDetailsDTO user;

    /**
     * Selects the insurance item in the dashboard's menu and starts the form with the intent the
     * dashboard launched, so its extras carry over.
     */
    private UserInsuranceActivity insuranceForm() throws IOException {
        user = customer();
        CustomerDashboardActivity dash = start(CustomerDashboardActivity.class);
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_insurance, 0);
        idle();
        return start(UserInsuranceActivity.class, started(dash, UserInsuranceActivity.class));
    }

    private InsuranceDTO stored() throws IOException {
        // Reads the customer's stored insurance using the access token held by RetrofitClient.
        return backend.getUserDetailsByEmail(user.getAuthentication().getUsername(), RetrofitClient.accessToken)
                .execute().body().getInsurance();
    }

    private static void set(UserInsuranceActivity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    /**
     * Opens the field's date picker, sets the date and confirms it, so the activity's listener
     * fills in the field.
     */
    private static void pickDate(UserInsuranceActivity form, int field, int year, int month, int day) {
        form.findViewById(field).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void insuranceIsFilledAndSaved() throws Exception {
        UserInsuranceActivity form = insuranceForm();
        set(form, R.id.policy_provider_value, "Star Health");
        set(form, R.id.policy_number_value, "P-77");
        set(form, R.id.policy_name_value, "Family Floater");
        // Months are zero-based, so month 0 is saved as 01 in the day/month/year strings checked
        // below.
        pickDate(form, R.id.policy_start_date_value, 2024, 0, 5);
        pickDate(form, R.id.policy_end_date_value, 2025, 0, 4);
        set(form, R.id.claim_phone_value, "9876543210");
        set(form, R.id.coverage_value, "500000");
        form.findViewById(R.id.btn_signup_insurance).performClick();
        idle();
        started(form, CustomerDashboardActivity.class);
        InsuranceDTO saved = stored();
        // The saved record keeps the id of the customer's existing insurance.
        assertEquals(user.getInsurance().getId(), saved.getId());
        assertEquals(Arrays.asList("Star Health", "P-77", "Family Floater", "05/01/2024", "04/01/2025", "9876543210", "500000"),
                Arrays.asList(saved.getPolicyProvider(), saved.getPolicyNumber(), saved.getPolicyName(),
                        saved.getPolicyStartDateStr(), saved.getPolicyEndDateStr(), saved.getClaimNumber(),
                        saved.getPolicyCoverage()));
    }

    @Test
    public void storedDetailsServeWithoutTheExtraAndAFailedSaveStays() throws Exception {
        // The form starts with no extra, so it relies on the customer's stored details. Offline,
        // saving must show a toast and keep the form open.
        customer();
        UserInsuranceActivity form = start(UserInsuranceActivity.class);
        offline(form);
        form.findViewById(R.id.btn_signup_insurance).performClick();
        idle();
        assertEquals("Something went wrong!", toast());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anyFieldRequiresAllInScreenOrderAndTenCharacterClaimNumber() throws Exception {
        UserInsuranceActivity form = insuranceForm();
        String[] names = {"Policy Provider", "Policy Number", "Policy Name", "Policy Start Date", "Policy End Date",
                "Claim Number", "Policy Coverage"};
        View save = form.findViewById(R.id.btn_signup_insurance);
        // Only one field holds text at a time. The toast names the first empty field, which is
        // Policy Number when the filled one is the first.
        for (int i = 0; i < FIELDS.length; i++) {
            set(form, FIELDS[i], "12345");
            // Clearing earlier toasts makes sure the toast read is the one from this click.
            ShadowToast.reset();
            save.performClick();
            assertEquals("Please fill " + names[i == 0 ? 1 : 0], toast());
            set(form, FIELDS[i], "");
        }
        // The fields fill up in order, so each toast names the next empty one. Once all seven are
        // set, the five-character claim number fails as invalid.
        for (int i = 0; i < FIELDS.length; i++) {
            set(form, FIELDS[i], "12345");
            ShadowToast.reset();
            save.performClick();
            assertEquals(i + 1 < names.length ? "Please fill " + names[i + 1] : "Invalid Claim Number", toast());
        }
        // With every field empty the checks are skipped and the save goes through, storing an
        // empty provider.
        for (int field : FIELDS) {
            set(form, field, "");
        }
        save.performClick();
        idle();
        started(form, CustomerDashboardActivity.class);
        assertEquals("", stored().getPolicyProvider());
    }
}
