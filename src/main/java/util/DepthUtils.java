package util;

/**
 * Depth conversions. Depths are held in metres; units are 'F' for feet, anything else for metres.
 */
public class DepthUtils {

    private static final double FEET_TO_METRES = 0.3048;

    public static double convToM(double depth, char units) {
        return units == 'F' ? depth * FEET_TO_METRES : depth;
    }

    /** As convToM(depth, units): the conversion is the same for every section type. */
    public static double convToM(double depth, char units, char sectionType) {
        return convToM(depth, units);
    }

    public static double convFromM(double depth, char units) {
        return units == 'F' ? depth / FEET_TO_METRES : depth;
    }

    /**
     * Reads a depth written as a number, optionally followed by its units ("m", "f" or "ft", in
     * either case), and returns it in metres. A number without units is in metres.
     */
    public static double parseDepthString(String s) throws SBException {
        String number = s.trim().toUpperCase();
        char units = 'M';
        if (number.endsWith("FT")) {
            units = 'F';
            number = number.substring(0, number.length() - 2);
        } else if (number.endsWith("F") || number.endsWith("M")) {
            units = number.charAt(number.length() - 1);
            number = number.substring(0, number.length() - 1);
        }
        try {
            return convToM(Double.parseDouble(number.trim()), units);
        } catch (NumberFormatException e) {
            throw new SBException("Invalid depth: " + s, e);
        }
    }
}
