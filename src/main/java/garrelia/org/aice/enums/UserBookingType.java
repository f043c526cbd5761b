package garrelia.org.aice.enums;

/**
 * Who the patient is to the caller. The constant names are the labels of
 * relationship_with_Patient_array.
 */
public enum UserBookingType {
    SELF,
    KNOWN,
    STRANGER
}
