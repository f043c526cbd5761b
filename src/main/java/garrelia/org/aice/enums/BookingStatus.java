package garrelia.org.aice.enums;

/**
 * SCHEDULED for a booking made ahead of time, REQUESTED for an emergency booking.
 */
public enum BookingStatus {
    SCHEDULED,
    REQUESTED
}
