package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.widget.DatePicker;

/**
 * Picks the policy end date into policy_end_date_value as dd/MM/yyyy.
 */
public class DatePickerFragmentPolicyEndDate extends DatePickerFragmentBookingDOB {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        showDate(R.id.policy_end_date_value, year, month, day);
    }
}
