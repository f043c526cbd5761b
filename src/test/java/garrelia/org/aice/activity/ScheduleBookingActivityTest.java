/*
 * Drives the scheduled-booking screen end to end under Robolectric. Each test starts it for a
 * customer with fine location granted, fills the form through its own widgets and dialogs, and
 * presses the booking button. The success path checks the stored booking, the fare expected from
 * the distance between the fix and the hospital, the pending ScheduleBookService job and its
 * extras, the confirmation notification and the move to the dashboard. The other tests cover a
 * failed save and the order in which the form's checks run. Helpers feed a location fix straight
 * into the activity's callback and confirm pickers, so values reach the activity's own listeners.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.enums.BookingStatus;
import garrelia.org.aice.service.ScheduleBookService;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.PersistableBundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleBookingActivityTest extends AppTest {

    private ScheduleBookingActivity activity;

    @Before
    public void open() throws Exception {
        // The customer is set up and the permission granted before start, so the activity opens
        // signed in and the location check can pass once a fix arrives.
        customer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = start(ScheduleBookingActivity.class);
    }

    @Test
    public void bookingIsSavedScheduledAndConfirmed() throws Exception {
        // This is read before any input: the dialog shown on opening carries the mandatory-fields
        // notice.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("All fields are mandatory", message.getText().toString());
        fill();
        book();

        AmbulanceBookingDTO saved = bookings().get(0);
        assertEquals(BookingStatus.SCHEDULED, saved.getBookingStatus());
        float[] metres = new float[1];
        Location.distanceBetween(12.30, 77.60, 12.9635, 77.5737, metres);
        // Math.round gives whole metres and integer division then truncates, so 73,800 m counts as
        // 73 km.
        long km = Math.round(metres[0]) / 1000;
        // The expected fare is 1500 flat plus 20 per km beyond 15, so a 40 km trip would give 1500
        // + 20 × 25 = 2000.
        assertEquals(1500 + 20 * (km - 15), saved.getEstimatedFare(), 0.001);
        // Calendar months start at zero, so 2 is March; dividing and then multiplying by 1000
        // drops any milliseconds in the stored time before the comparison.
        assertEquals(new GregorianCalendar(2030, 2, 5, 14, 30).getTimeInMillis(), saved.getBookingTimeLong() / 1000 * 1000);

        // Exactly one job must be pending. It must target ScheduleBookService and carry the
        // serialized booking plus the hospital's name and coordinates as extras.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(ScheduleBookService.class.getName(), jobs.get(0).getService().getClassName());
        PersistableBundle extras = jobs.get(0).getExtras();
        assertTrue(extras.getString("booking_dto").contains("SCHEDULED"));
        assertTrue(extras.getString("dest_place").contains("Victoria Hospital"));
        assertEquals(12.9635, extras.getDouble("dest_lat"), 0);
        assertEquals(77.5737, extras.getDouble("dest_lng"), 0);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Booking Confirmed!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The dashboard is expected as the next started activity, and the booking screen must be
        // closing.
        started(activity, CustomerDashboardActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSaveIsReportedAndNotScheduled() {
        fill();
        // The form is filled before going offline, so every check passes and only the save can
        // fail; after that failure no job and no notification may exist.
        offline(activity);
        book();
        assertEquals("Something went wrong!", toast());
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void checksRunInOrderAndRefuseWithoutHospitalOrFix() throws Exception {
        // Each press shows the toast of the first unmet check, and the matching fill then clears
        // it so the next press moves one step on. The phone first gets five digits, which passes
        // the presence check but fails the length check later. No fix is ever fed in, so the last
        // check is location and its fill does nothing.
        String[] toasts = {"Please select Gender", "Please fill name", "Please fill DOB", "Please fill allergies",
                "Please fill phone", "Please select booking time", "Please select booking date",
                "Please select Preferred Hospital ", "Phone Number Invalid Length",
                "Location Access required for our services to operate."};
        Runnable[] fills = {
                () -> activity.findViewById(R.id.radioMale).performClick(),
                () -> text(R.id.booking_userNameValue, "Meera"),
                () -> date(R.id.booking_dobValue, 1990, 0, 15),
                () -> text(R.id.booking_medical_allergies_value, "none"),
                () -> text(R.id.booking_phone_emergency, "98765"),
                () -> time(9, 5),
                () -> date(R.id.booking_dateValue, 2030, 2, 5),
                () -> hospital("Victoria Hospital"),
                () -> text(R.id.booking_phone_emergency, "9876543210"),
                () -> { }};
        for (int i = 0; i < toasts.length; i++) {
            book();
            assertEquals(toasts[i], toast());
            fills[i].run();
        }
        // After every refusal nothing has been started and no booking saved.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bookings().isEmpty());
    }

    private void fill() {
        // The fix goes in first so the location check passes and the fare has a starting point.
        fix(12.30, 77.60);
        hospital("Victoria Hospital");
        activity.findViewById(R.id.radioFemale).performClick();
        text(R.id.booking_userNameValue, "Meera");
        date(R.id.booking_dobValue, 1990, 0, 15);
        text(R.id.booking_medical_allergies_value, "none");
        text(R.id.booking_phone_emergency, "9876543210");
        date(R.id.booking_dateValue, 2030, 2, 5);
        time(14, 30);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The activity's callback is called directly with a one-location result, so no real
        // location provider is involved.
        activity.mLocationCallback.onLocationResult(LocationResult.create(Arrays.asList(location)));
    }

    private void hospital(String name) {
        // The preferred-hospital fragment's view is the text field. The Done action starts the
        // lookup, and idle() lets it complete before the next step.
        EditText field = (EditText) activity.getFragmentManager().findFragmentById(R.id.pref_hospital).getView();
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private void text(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private void date(int id, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) picker(id);
        picker.updateDate(year, month, day);
        ok(picker);
    }

    private void time(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) picker(R.id.booking_timeValue);
        picker.updateTime(hour, minute);
        ok(picker);
    }

    private AlertDialog picker(int id) {
        // Clicking the field opens its picker. DatePickerDialog and TimePickerDialog both extend
        // AlertDialog, so the latest dialog is returned as that type.
        activity.findViewById(id).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog picker) {
        // The positive button is what delivers the picked value to the activity's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void book() {
        // idle() after the click lets queued work from the booking run before the caller asserts.
        activity.findViewById(R.id.btn_sch_booking).performClick();
        idle();
    }
}
