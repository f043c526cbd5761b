/*
 * Dialog fragment that opens a date picker on today's date and writes the picked date into a text
 * view of the host activity. Each subclass overrides onDateSet to pick its own field, and most
 * reuse showDate for the padded form.
 */
package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the date of birth into booking_dobValue as dd/MM/yyyy, the form that
 * UserSignUpActivity.stringToDate parses. The other date pickers write their own field.
 */
public class DatePickerFragmentBookingDOB extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, as DatePickerDialog's do, so no shift is needed here.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        showDate(R.id.booking_dobValue, year, month, day);
    }

    /**
     * The field belongs to the host activity's layout, so the fragment must be attached and the id
     * present, or this throws.
     */
    void showDate(int fieldId, int year, int month, int day) {
        TextView field = getActivity().findViewById(fieldId);
        // month + 1 turns the picker's 0-based month into the calendar one: day 5 with month 2
        // gives 05/03 followed by the year. Locale.US keeps the digits ASCII.
        field.setText(String.format(Locale.US, "%02d/%02d/%d", day, month + 1, year));
    }
}
