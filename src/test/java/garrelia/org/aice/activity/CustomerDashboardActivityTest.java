/*
 * Drives CustomerDashboardActivity as a customer built by customer(). It checks the drawer header,
 * the three-page pager, every navigation and options item, and the support call gated by
 * CALL_PHONE. It also covers sign-out of a user without a Customers record, a profile edited
 * through UserSignUpActivity and read back from the backend, and a fetch that fails offline.
 * RateViewActivity and KnowMoreActivity are checked for their fixed texts.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.adapters.CustomerHomeAdapter;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

public class CustomerDashboardActivityTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTheUserOpensEachScreenAndCallsSupport() throws Exception {
        customer();
        CustomerDashboardActivity dash = start(CustomerDashboardActivity.class);
        NavigationView nav = dash.findViewById(R.id.nav_view);
        assertEquals("Asha", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_login_name)).getText().toString());
        ViewPager pager = dash.findViewById(R.id.home_view_pager);
        assertTrue(pager.getAdapter() instanceof CustomerHomeAdapter);
        assertEquals(3, pager.getAdapter().getCount());

        // Each pair holds a menu id and the activity it must start. Because started() consumes
        // each intent, the loop checks them strictly one by one.
        Object[][] items = {{R.id.nav_book, ScheduleBookingActivity.class},
                {R.id.nav_book_emergency, CustomerTrackAmbulanceActivity.class},
                {R.id.nav_history, TripHistoryActivity.class}, {R.id.nav_service, KnowMoreActivity.class}};
        for (Object[] item : items) {
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            started(dash, (Class<? extends Activity>) item[1]);
        }
        shadowOf(dash).clickMenuItem(R.id.action_search_hospital);
        started(dash, SearchHospitalActivity.class);
        shadowOf(dash).clickMenuItem(R.id.action_rates);
        started(dash, RateViewActivity.class);

        // Without the permission the first click only requests it. Robolectric records the request
        // as a started activity with the REQUEST_PERMISSIONS action, which must be consumed before
        // the dial intent can be read.
        View call = dash.findViewById(R.id.imageView2);
        call.performClick();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(dash).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(dash).getNextStartedActivity().getAction());
        // Once the permission is granted, the same click places the call to the support number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent dial = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + dash.getString(R.string.str_supp_number), dial.getDataString());
    }

    @Test
    public void userWithoutCustomerRecordIsSignedOut() throws Exception {
        customer();
        // Removing every Customers record leaves the signed-in user unknown. The dashboard then
        // starts LauncherActivity, finishes, signs out and sets the status back to NEW.
        FirebaseDatabase.getInstance().getReference("Users/Customers").setValue(null);
        CustomerDashboardActivity dash = start(CustomerDashboardActivity.class);
        started(dash, LauncherActivity.class);
        assertTrue(dash.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("NEW", settings.getUserStatus());
    }

    @Test
    public void profileIsFetchedEditedAndSaved() throws Exception {
        UserDetailsDTO user = customer();
        CustomerDashboardActivity dash = start(CustomerDashboardActivity.class);
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // The profile item fetches details from the backend first, and idle() delivers that result
        // before the form intent is read.
        idle();
        // The dashboard's own intent starts a fresh form, so the fields are filled from its
        // extras.
        UserSignUpActivity form = start(UserSignUpActivity.class, started(dash, UserSignUpActivity.class));
        assertEquals(user.getMobile(), text(form, R.id.phone));
        assertEquals("Asha", text(form, R.id.userNameValue));
        ((TextView) form.findViewById(R.id.userNameValue)).setText("Asha Rao");
        form.findViewById(R.id.btn_submit).performClick();
        idle();
        started(form, CustomerDashboardActivity.class);
        // Reads back with RetrofitClient.accessToken, the static token the app's own login left
        // behind.
        assertEquals("Asha Rao", backend.getUserDetailsByEmail(user.getAuthentication().getUsername(),
                RetrofitClient.accessToken).execute().body().getName());
    }

    @Test
    public void failedFetchKeepsTheDashboard() throws Exception {
        customer();
        CustomerDashboardActivity dash = start(CustomerDashboardActivity.class);
        // Going offline only after start lets startup succeed, so only the insurance fetch fails.
        offline(dash);
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_insurance, 0);
        idle();
        assertEquals("There seems to be some issue with the Network!", toast());
        assertFalse(dash.isFinishing());
        // The failure leaves the dashboard as it was: it is not finishing and has started nothing.
        assertNull(shadowOf(dash).getNextStartedActivity());
    }

    @Test
    public void ratesShowTheFares() {
        RateViewActivity rates = start(RateViewActivity.class);
        assertEquals("Rs.1500/ trip", text(rates, R.id.tv_baseratevalue));
        assertEquals("Rs.20/KM", text(rates, R.id.tv_incratevalue));
    }

    @Test
    public void aboutShowsTheAboutText() {
        KnowMoreActivity about = start(KnowMoreActivity.class);
        assertEquals(about.getString(R.string.str_about_us), text(about, R.id.tv_incrate));
    }
}
