package model2_1;

/**
 * Kind of sample, stored as its two-letter code in SAMPLES.type.
 */
public enum SampleType {

    CO("Core"),
    CU("Cuttings"),
    SW("Sidewall core"),
    OC("Outcrop");

    private final String name;

    SampleType(String name) {
        this.name = name;
    }

    /**
     * The type of a stored code, e.g. "CO"; null when the code is null or unknown.
     */
    public static SampleType getType(String code) {
        if (code == null) {
            return null;
        }
        for (SampleType type : values()) {
            if (type.name().equalsIgnoreCase(code.trim())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type named by a code or a name, e.g. "cu" or "Cuttings"; null for a null or blank text.
     *
     * @throws IllegalArgumentException when the text names no type
     */
    public static SampleType parseType(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SampleType type = getType(text);
        if (type != null) {
            return type;
        }
        for (SampleType t : values()) {
            if (t.name.equalsIgnoreCase(text.trim())) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown sample type: " + text);
    }

    /**
     * Whether depths of this type take the core shift: every type when cores are corrected,
     * cuttings only when cuttings are corrected as well.
     */
    public boolean correctDepth(boolean correctCores, boolean correctCuttings) {
        if (this == CU) {
            return correctCores && correctCuttings;
        }
        return correctCores;
    }
}
