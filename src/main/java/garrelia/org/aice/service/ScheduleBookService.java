package garrelia.org.aice.service;

import garrelia.org.aice.R;
import garrelia.org.aice.dto.AmbulanceBookingDTO;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.support.v4.app.NotificationCompat;

/**
 * The reminder job of a scheduled booking, run every 10 minutes. Once the booking time is
 * within the hour, it posts a reminder of the booking and cancels its own job; until then it
 * waits for the next run.
 */
public class ScheduleBookService extends JobService {

    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final int not_id = 22114;

    @Override
    public boolean onStartJob(JobParameters params) {
        AmbulanceBookingDTO booking = AmbulanceBookingDTO.create(params.getExtras().getString("booking_dto"));
        if (booking.getBookingTimeLong() != null
                && booking.getBookingTimeLong() - System.currentTimeMillis() <= ONE_HOUR) {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
            notification.setAutoCancel(true);
            notification.setSmallIcon(R.mipmap.ic_aice_logo_round);
            notification.setWhen(System.currentTimeMillis());
            notification.setContentTitle("Ambulance booking reminder");
            notification.setContentText("Your ambulance to "
                    + booking.getPreferredDropHospital().getName() + " is due on " + booking.getBookingDateStr() + ".");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(not_id, notification.build());
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(params.getJobId());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
