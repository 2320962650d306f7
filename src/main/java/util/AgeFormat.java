package util;

import java.util.Locale;

/**
 * How an age held in millions of years is shown
 */
public enum AgeFormat {
    /** In millions of years, as held. */
    MA;

    public String toAgeString(double age, int decimals) {
        return String.format(Locale.ENGLISH, "%." + decimals + "f", age);
    }
}
