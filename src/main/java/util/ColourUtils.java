package util;

import java.awt.Color;

/**
 * Colours as text: "r,g,b", e.g. "255,128,0". Alpha is not kept.
 */
public class ColourUtils {

    /** "r,g,b" for the colour, "" for null. */
    public static String getColourString(Color colour) {
        if (colour == null) {
            return "";
        }
        return colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
    }

    /**
     * The colour of an "r,g,b" string; null unless it has three parts. A part that is not an
     * integer throws NumberFormatException.
     */
    public static Color getColour(String s) {
        String[] comps = s.split(",");
        if (comps.length != 3) {
            return null;
        }
        return new Color(Integer.parseInt(comps[0].trim()), Integer.parseInt(comps[1].trim()),
                Integer.parseInt(comps[2].trim()));
    }
}
