/*
 * Checks two settings rules. The first-run flag answers true once and again only after a reset.
 * Clearing the cache returns the status to NEW and drops the stored user details and booking.
 */
package garrelia.org.aice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.UserDetailsDTO;

import org.junit.Test;

public class AppCoreTest extends AppTest {

    @Test
    public void firstRunIsTrueOnceUntilReset() {
        assertTrue(settings.isFirstRun());
        // Reading the flag uses it up, so the second call already gives false.
        assertFalse(settings.isFirstRun());
        settings.resetFirstRun();
        assertTrue(settings.isFirstRun());
    }

    @Test
    public void clearCacheForgetsStatusUserAndBooking() {
        assertEquals("NEW", settings.getUserStatus());
        settings.setUserStatus("COMPLETE");
        settings.saveUserDetails(new UserDetailsDTO());
        settings.setAmbulanceStatus(new AmbulanceBookingDTO());
        // The status, user details and booking are all set first, so each one's reset is
        // observable.
        settings.clearCache();
        assertEquals("NEW", settings.getUserStatus());
        assertNull(settings.getUserDetails());
        assertNull(settings.getAmbulanceStatus());
    }
}
