package garrelia.org.aice.enums;

/**
 * The constant names are the labels of reason_for_calling_emergency_array.
 */
public enum ReasonForCalling {
    ACCIDENT,
    HEART_ATTACK,
    BREATHING_PROBLEM,
    PREGNANCY,
    OTHER
}
