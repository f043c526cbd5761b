/*
 * Feeds a location fix into the hospital search screen and checks the list that comes back. Five
 * nearby hospitals must appear, each row with an address in the fix's city and a loaded photo, and
 * with a set name first.
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A screen 1000dp tall lets the list lay out all five rows as children. A shorter screen would
 * bind only the visible rows, and the child checks would fail.
 */
@Config(qualifiers = "h1000dp")
public class SearchHospitalActivityTest extends AppTest {

    @Test
    public void listsHospitalsNearTheFixWithPhotos() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchHospitalActivity search = start(SearchHospitalActivity.class);
        Location fix = new Location("gps");
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        // The fix goes straight into the activity's callback, and idle() lets the search and the
        // image loading finish.
        search.mLocationCallback.onLocationResult(LocationResult.create(Arrays.asList(fix)));
        idle();
        RecyclerView list = search.findViewById(R.id.rv_hospital);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(5, list.getChildCount());
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            assertTrue(((TextView) row.findViewById(R.id.formatted_address)).getText().toString().contains("Bengaluru"));
            // A bitmap must be present in every row, so each photo has actually loaded.
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView9)).getDrawable()).getBitmap());
        }
        assertEquals("Mallya Hospital", ((TextView) list.getChildAt(0).findViewById(R.id.place_name)).getText().toString());
    }
}
