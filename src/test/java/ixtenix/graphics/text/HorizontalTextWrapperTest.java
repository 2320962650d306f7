package ixtenix.graphics.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class HorizontalTextWrapperTest {

    // A monospaced font, so widths are counted in characters.
    private final TextSettings settings = new TextSettings(new SBFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)));
    private final TextMeasurer measurer = new TextMeasurer();
    private final HorizontalTextWrapper wrapper = new HorizontalTextWrapper(measurer);

    /** Half a character over n characters, as a line as wide as the width is rejected. */
    private float chars(double n) {
        return (float) (measurer.calculateTextWidth("m", settings) * (n + 0.5));
    }

    private float lines(int n) {
        return measurer.calculateHorizontalLineHeight(settings.getFont()) * (n + 0.5f);
    }

    @Test
    void wrapsAtSpacesAndNewlines() {
        assertEquals(Arrays.asList("aaa bbb", "ccc"), wrapper.wrap("aaa  bbb ccc", chars(8), lines(5), settings));
        assertEquals(Arrays.asList("aa", "bb cc"), wrapper.wrap("aa\nbb cc", chars(8), lines(5), settings));
    }

    @Test
    void measuresTextWithTheFont() {
        assertEquals(3 * measurer.calculateTextWidth("m", settings), measurer.calculateTextWidth("abc", settings), 0.01);
        Font bigger = new Font(Font.MONOSPACED, Font.PLAIN, 24);
        assertEquals(2 * measurer.calculateHorizontalLineHeight(settings.getFont()),
                measurer.calculateHorizontalLineHeight(new SBFont(bigger)), 0.5);
    }

    @Test
    void hyphenatesAWordLongerThanTheWidth() {
        // Split at the last character that fits with a hyphen after it.
        assertEquals(Arrays.asList("abcd-", "efgh-", "ij"), wrapper.wrap("abcdefghij", chars(5), lines(5), settings));
        // Split at the syllable marks first; the marks never show.
        assertEquals(Arrays.asList("abcd-", "ef"), wrapper.wrap("ab\\cd\\ef", chars(5), lines(5), settings));
        // A part shorter than three characters with the hyphen starts the next line instead.
        assertEquals(Arrays.asList("xx", "abcd-", "efgh"), wrapper.wrap("xx abcdefgh", chars(5), lines(5), settings));
    }

    @Test
    void truncatesTheLastLine() {
        // Room for the marker is kept; the word that does not fit is cut.
        assertEquals(Collections.singletonList("aaa b..."), wrapper.wrap("aaa bbb ccc", chars(8), lines(1), settings));
        // With one line left, the rest of a split word is cut and marked.
        assertEquals(Arrays.asList("abcde-", "fgh..."), wrapper.wrap("abcdefghijkl", chars(6), lines(2), settings));
        assertEquals(Collections.singletonList("aa..."), wrapper.wrap("aa\nbb", chars(8), lines(1), settings));

        // Or the line ends after the last whole word.
        wrapper.setTruncateToWholeToken(true);
        wrapper.setTruncationMarker("~");
        assertEquals(Collections.singletonList("aaa bbb~"), wrapper.wrap("aaa bbb ccc", chars(8), lines(1), settings));
    }

    @Test
    void nullAndBlankText() {
        List<String> none = wrapper.wrap(null, chars(8), lines(5), settings);
        assertEquals(Collections.singletonList(null), none);
        assertEquals(Collections.singletonList(""), wrapper.wrap("   ", chars(8), lines(5), settings));
    }
}
