/*
 * Checks DepthUtils depth handling: converting between feet and metres by a unit letter, and
 * parsing depth text with or without a unit suffix into metres.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DepthUtilsTest {

    @Test
    void feetConvertToAndFromMetresAndOtherUnitsAreMetres() {
        // One foot is 0.3048 m, so 1000 ft gives 304.8 m and converts back to 1000; the 1e-9
        // tolerance absorbs floating-point rounding.
        assertEquals(304.8, DepthUtils.convToM(1000, 'F'), 1e-9);
        assertEquals(1000, DepthUtils.convFromM(304.8, 'F'), 1e-9);
        // The unit 'M' leaves the value unchanged in both directions.
        assertEquals(1234.5, DepthUtils.convToM(1234.5, 'M'), 1e-9);
        assertEquals(1234.5, DepthUtils.convFromM(1234.5, 'M'), 1e-9);
        // The three-argument form is given 'F' and 'W' and still converts feet, so 100 ft gives
        // 30.48 m.
        assertEquals(30.48, DepthUtils.convToM(100, 'F', 'W'), 1e-9);
    }

    @Test
    void depthStringsAreReadInMetresWhateverTheirUnits() throws SBException {
        // Surrounding spaces are trimmed, the suffixes "m", "ft" and " F" are accepted and
        // converted to metres, and a minus sign is kept.
        assertEquals(1234.5, DepthUtils.parseDepthString(" 1234.50 "), 1e-9);
        assertEquals(1234.5, DepthUtils.parseDepthString("1234.50m"), 1e-9);
        assertEquals(304.8, DepthUtils.parseDepthString("1000.00ft"), 1e-9);
        assertEquals(304.8, DepthUtils.parseDepthString("1000 F"), 1e-9);
        assertEquals(-1.5, DepthUtils.parseDepthString("-1.5"), 1e-9);
        // Text with no number, and empty text, raise SBException instead of returning a value.
        assertThrows(SBException.class, () -> DepthUtils.parseDepthString("deep"));
        assertThrows(SBException.class, () -> DepthUtils.parseDepthString(""));
    }
}
