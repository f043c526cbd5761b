/*
 * Genders, each with a number: 0 for MALE and 1 for FEMALE.
 */
package garrelia.org.aice.enums;

public enum Gender {
    MALE(0),
    FEMALE(1);

    private final int code;

    Gender(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
