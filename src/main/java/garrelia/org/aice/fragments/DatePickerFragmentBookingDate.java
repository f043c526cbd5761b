package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.widget.DatePicker;
import android.widget.TextView;

/**
 * Picks the booking date into booking_dateValue as d/M/y, which ScheduleBookingActivity splits
 * on "/".
 */
public class DatePickerFragmentBookingDate extends DatePickerFragmentBookingDOB {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        TextView bookingDate = getActivity().findViewById(R.id.booking_dateValue);
        bookingDate.setText(day + "/" + (month + 1) + "/" + year);
    }
}
