package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.widget.DatePicker;

/**
 * Picks the policy start date into policy_start_date_value as dd/MM/yyyy.
 */
public class DatePickerFragmentPolicyStartDate extends DatePickerFragmentBookingDOB {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        showDate(R.id.policy_start_date_value, year, month, day);
    }
}
