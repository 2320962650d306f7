/*
 * Checks SB helpers: the reversible crypt encoding keyed by a string, quoting of values as SQL
 * literals, and the interval overlap check.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SBTest {

    @Test
    void cryptEncodesAsHexAndDecodesBack() {
        // Encoding gives four hex digits per input character, so the four letters of "demo" become
        // sixteen digits; decoding with the same key restores the text, spaces and punctuation
        // included.
        assertEquals("00370027003d0038", SB.crypt(true, "SBPW", "demo"));
        assertEquals("demo", SB.crypt(false, "SBPW", "00370027003d0038"));
        assertEquals("Pass word 1!", SB.crypt(false, "SBPW", SB.crypt(true, "SBPW", "Pass word 1!")));
    }

    @Test
    void sqlLiteralsAreQuotedWithQuotesDoubled() {
        // A single quote inside a value is doubled, and null becomes the bare keyword NULL with no
        // quotes.
        assertEquals("'O''Brien'", SB.DBString("O'Brien"));
        assertEquals("NULL", SB.DBString(null));
        assertEquals("'Y'", SB.DBChar('Y'));
        assertEquals("''''", SB.DBChar('\''));
    }

    @Test
    void intervalsOverlapOnlyWhenTheyShareMoreThanABoundary() {
        // Partial or identical overlap throws SBException, but intervals sharing only the endpoint
        // 200 pass.
        assertThrows(SBException.class, () -> SB.checkOverlap(100, 200, 150, 250));
        assertThrows(SBException.class, () -> SB.checkOverlap(100, 200, 100, 200));
        assertDoesNotThrow(() -> SB.checkOverlap(100, 200, 200, 300));
    }
}
