/*
 * Shows a 24-hour time picker that opens at the current hour and minute, and writes the chosen
 * time into the activity's booking_timeValue view.
 */
package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks the booking time into booking_timeValue as H:M on the 24-hour clock, which
 * ScheduleBookingActivity splits on ":".
 */
public class TimePickerFragmentBookingTime extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TextView bookingTime = getActivity().findViewById(R.id.booking_timeValue);
        // The ints are joined without padding, so 9 hours and 5 minutes gives "9:5". This needs
        // the fragment to be attached, because getActivity() supplies the view.
        bookingTime.setText(hourOfDay + ":" + minute);
    }
}
