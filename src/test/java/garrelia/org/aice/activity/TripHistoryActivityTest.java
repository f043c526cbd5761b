/*
 * Saves one booking for the signed-in customer straight through the backend, then opens the trip
 * history. Its single row must show the booking's reference, patient, date, hospital and fare, and
 * the expand control must toggle the details panel.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.HospitalDTO;
import garrelia.org.aice.dto.PatientDTO;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;

public class TripHistoryActivityTest extends AppTest {

    @Test
    public void showsTheUsersBookingAndTogglesItsDetails() throws Exception {
        UserDetailsDTO user = customer();
        AmbulanceBookingDTO booking = new AmbulanceBookingDTO();
        PatientDTO patient = new PatientDTO();
        patient.setName("Ravi");
        booking.setPatientName(patient);
        HospitalDTO hospital = new HospitalDTO();
        hospital.setName("Mallya Hospital");
        booking.setPreferredDropHospital(hospital);
        // The owner carries only the customer's authentication, which is enough for the history to
        // list the booking under this user.
        UserDetailsDTO owner = new UserDetailsDTO();
        owner.setAuthentication(user.getAuthentication());
        booking.setUserDetails(owner);
        booking.setBookingDateStr("12/05/2024");
        booking.setEstimatedFare(1500.0);
        // The reference id comes from the backend's response, so the row is compared with what was
        // actually stored.
        String ref = backend.saveAmbulanceBooking(booking, token()).execute().body().getBookingRefId();

        RecyclerView list = start(TripHistoryActivity.class).findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        int[] ids = {R.id.booking_id, R.id.patient_name, R.id.booking_date, R.id.hospital_name, R.id.trip_fare};
        // The fare appears as the double's own text, so 1500.0 rather than 1500.
        String[] shown = {ref, "Ravi", "12/05/2024", "Mallya Hospital", "1500.0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
        // The details start hidden and each expand click flips them, so two clicks bring them back
        // to GONE.
        View details = row.findViewById(R.id.show_details);
        assertEquals(View.GONE, details.getVisibility());
        row.findViewById(R.id.expand).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        row.findViewById(R.id.expand).performClick();
        assertEquals(View.GONE, details.getVisibility());
    }
}
