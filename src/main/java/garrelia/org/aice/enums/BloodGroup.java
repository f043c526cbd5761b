package garrelia.org.aice.enums;

/**
 * The groups are the labels of blood_group_array.
 */
public enum BloodGroup {
    A_POSITIVE("A+"),
    A_NEGATIVE("A-"),
    B_POSITIVE("B+"),
    B_NEGATIVE("B-"),
    AB_POSITIVE("AB+"),
    AB_NEGATIVE("AB-"),
    O_POSITIVE("O+"),
    O_NEGATIVE("O-");

    private final String group;

    BloodGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    /**
     * The blood group of the label, or null for an unknown one.
     */
    public static BloodGroup getBloodGroup(String group) {
        for (BloodGroup bloodGroup : values()) {
            if (bloodGroup.group.equals(group)) {
                return bloodGroup;
            }
        }
        return null;
    }
}
