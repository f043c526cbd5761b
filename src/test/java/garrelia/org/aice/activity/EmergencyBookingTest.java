/*
 * Covers the emergency path. Before each test a customer signs in with fine location granted, and
 * CustomerTrackAmbulanceActivity receives a fix at 12.97, 77.59 through its location callback. The
 * AdditionalBookingDetailsActivity intent it sends is kept. Each test then starts the details form
 * from that intent and fills it through the text, relationship and book helpers. It checks the
 * backend's bookings, the status in AppCore and the status line on the tracking screen.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.dto.AmbulanceBookingDTO;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

public class EmergencyBookingTest extends AppTest {

    /**
     * The controller is kept so a test can pause and resume the tracking screen after booking.
     */
    private ActivityController<CustomerTrackAmbulanceActivity> track;
    private Intent intent;

    @Before
    public void locate() throws Exception {
        customer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        track = Robolectric.buildActivity(CustomerTrackAmbulanceActivity.class).setup();
        Location location = new Location("gps");
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        // Feeds the fix straight into the activity's callback, so the field must be reachable from
        // this package.
        track.get().mLocationCallback.onLocationResult(LocationResult.create(Arrays.asList(location)));
        idle();
        intent = started(track.get(), AdditionalBookingDetailsActivity.class);
    }

    @Test
    public void selfBookingIsSavedAndItsStatusShown() throws Exception {
        AmbulanceBookingDTO handed = (AmbulanceBookingDTO) intent.getSerializableExtra("ambulanceBookingDTO");
        assertTrue(handed.isEmergencyBooking());
        assertEquals(12.97, handed.getStartLatitude(), 0);
        assertEquals(77.59, handed.getStartLongitude(), 0);
        assertEquals("Victoria Hospital", handed.getPreferredDropHospital().getName());

        AdditionalBookingDetailsActivity details = start(AdditionalBookingDetailsActivity.class, intent);
        text(details, R.id.booking_phone_emergency, "9876543210");
        book(details);
        assertTrue(details.isFinishing());
        AmbulanceBookingDTO saved = bookings().get(0);
        // In a self booking the patient is the signed-in user, matched by backend id.
        assertEquals(settings.getUserDetails().getId(), saved.getPatientName().getId());
        AmbulanceBookingDTO status = settings.getAmbulanceStatus();
        assertEquals(saved.getBookingRefId(), status.getBookingRefId());

        // Pausing and resuming makes the tracking screen reread the stored status, shown as
        // "Booking <ref>: <status>".
        track.pause().resume();
        assertEquals("Booking " + status.getBookingRefId() + ": " + status.getBookingStatus(),
                ((TextView) track.get().findViewById(R.id.tv_booking_status)).getText().toString());
    }

    @Test
    public void failedLoginKeepsTheFormOpen() throws Exception {
        AdditionalBookingDetailsActivity details = start(AdditionalBookingDetailsActivity.class, intent);
        // Offline before submitting: the backend login fails, a toast appears, the form stays open
        // and nothing is saved.
        offline(details);
        text(details, R.id.booking_phone_emergency, "9876543210");
        book(details);
        assertEquals("There seems to be some issue with the Network!", toast());
        assertFalse(details.isFinishing());
        assertTrue(bookings().isEmpty());
    }

    @Test
    public void knownPatientIsCheckedStrangerIsNot() throws Exception {
        AdditionalBookingDetailsActivity known = start(AdditionalBookingDetailsActivity.class, intent);
        // Position 1 shows the patient fields. Position 2, used for the stranger below, hides them
        // and asks only for a phone.
        relationship(known, 1);
        assertEquals(View.VISIBLE, known.findViewById(R.id.booking_userNameValue).getVisibility());
        text(known, R.id.booking_phone_emergency, "9876543210");
        Calendar born = Calendar.getInstance();
        // 486 months back is 40 years and 6 months, so the age sent for the patient is 40, as
        // asserted after booking.
        born.add(Calendar.MONTH, -486);
        String[] toasts = {"Please select Gender", "Please fill name", "Please fill DOB", "Please fill allergies"};
        Runnable[] fills = {
                () -> known.findViewById(R.id.radioMale).performClick(),
                () -> text(known, R.id.booking_userNameValue, "Ravi"),
                () -> {
                    known.findViewById(R.id.booking_dobValue).performClick();
                    idle();
                    // The date picker is the latest dialog, and its positive button commits the
                    // date to the form.
                    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                    picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
                    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle();
                },
                () -> text(known, R.id.booking_medical_allergies_value, "none")};
        // Each pass submits with one field missing, checks the toast naming it, then fills it.
        // This fixes the validation order as gender, name, DOB, allergies, and the last fill
        // completes the form.
        for (int i = 0; i < toasts.length; i++) {
            book(known);
            assertEquals(toasts[i], toast());
            fills[i].run();
        }
        book(known);
        assertTrue(known.isFinishing());
        assertEquals("Ravi", bookings().get(0).getPatientName().getName());
        assertEquals(40L, (long) bookings().get(0).getPatientName().getAge());

        AdditionalBookingDetailsActivity stranger = start(AdditionalBookingDetailsActivity.class, intent);
        relationship(stranger, 2);
        assertEquals(View.GONE, stranger.findViewById(R.id.booking_userNameValue).getVisibility());
        book(stranger);
        assertEquals("Please fill phone", toast());
        assertFalse(stranger.isFinishing());
        // A count of 1 proves the refused stranger booking was never saved. The next submit
        // becomes index 1, with STRANGER as the patient name.
        assertEquals(1, bookings().size());
        text(stranger, R.id.booking_phone_emergency, "9876543210");
        book(stranger);
        assertEquals("STRANGER", bookings().get(1).getPatientName().getName());
    }

    private static void text(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static void relationship(AdditionalBookingDetailsActivity details, int position) {
        ((Spinner) details.findViewById(R.id.relationship_with_Patient_value)).setSelection(position);
        idle();
    }

    private static void book(AdditionalBookingDetailsActivity details) {
        // btn_login2 is this form's submit button.
        details.findViewById(R.id.btn_login2).performClick();
        idle();
    }
}
