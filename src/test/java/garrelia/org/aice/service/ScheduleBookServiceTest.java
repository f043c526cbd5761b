/*
 * Checks when the scheduled-booking job posts a reminder. With the booking two hours away nothing
 * is posted and the periodic job stays pending. With it thirty minutes away, a reminder naming the
 * hospital and booking date is posted and job 0 is cancelled. The booking reaches the service
 * serialized in the job extras under the same key the booking screen uses.
 */
package garrelia.org.aice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.HospitalDTO;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.PersistableBundle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScheduleBookServiceTest extends AppTest {

    @Test
    public void remindsOnceTheBookingIsWithinTheHour() {
        ScheduleBookService service = Robolectric.setupService(ScheduleBookService.class);
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Job id 0 repeats every 600000 ms, ten minutes; the test watches whether the service
        // cancels it.
        jobScheduler.schedule(new JobInfo.Builder(0, new ComponentName(app, ScheduleBookService.class))
                .setPeriodic(600000).build());
        HospitalDTO hospital = new HospitalDTO();
        hospital.setName("Victoria Hospital");
        AmbulanceBookingDTO booking = new AmbulanceBookingDTO();
        booking.setPreferredDropHospital(hospital);
        booking.setBookingDateStr("5/3/2030");

        // Two hours ahead, no reminder is expected and the job must stay scheduled.
        booking.setBookingTimeLong(System.currentTimeMillis() + 2 * 60 * 60 * 1000);
        service.onStartJob(job(booking));
        assertEquals(0, shadowOf(notificationManager).size());
        assertNotNull(jobScheduler.getPendingJob(0));

        // Thirty minutes ahead, the reminder must be posted and the job removed.
        booking.setBookingTimeLong(System.currentTimeMillis() + 30 * 60 * 1000);
        service.onStartJob(job(booking));
        Notification reminder = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Your ambulance to Victoria Hospital is due on 5/3/2030.",
                shadowOf(reminder).getContentText().toString());
        assertNull(jobScheduler.getPendingJob(0));
    }

    /**
     * Only the extras matter to the service here, so the other constructor arguments are left
     * null, zero or false.
     */
    private static JobParameters job(AmbulanceBookingDTO booking) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("booking_dto", booking.serialize());
        return new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
    }
}
