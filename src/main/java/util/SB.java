package util;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdom2.Element;

/**
 * Static helpers shared by all layers: SQL literals, date formats, XML text and number strings.
 */
public class SB {

    /** Date format for display, e.g. 05-Mar-2024. */
    public static final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");

    /** Date format for SQL date literals and XML dates, e.g. 2024-03-05. */
    public static final SimpleDateFormat DBdf = new SimpleDateFormat("yyyy-MM-dd");

    /** Date and time format for SQL timestamp literals, e.g. 2024-03-05 14:30:00. */
    public static final SimpleDateFormat DBdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * SQL string literal: the text in single quotes with embedded quotes doubled, or NULL for
     * null.
     */
    public static String DBString(String s) {
        if (s == null) {
            return "NULL";
        }
        return "'" + s.replace("'", "''") + "'";
    }

    /** SQL literal of one character, quoted like DBString. */
    public static String DBChar(char c) {
        return DBString(String.valueOf(c));
    }

    /** Reads a string column with the padding of fixed-width columns trimmed; null stays null. */
    public static String getDBString(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        return s == null ? null : s.trim();
    }

    /** Reads the first character of a column; null or empty gives ' '. */
    public static char getDBChar(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        return s == null || s.isEmpty() ? ' ' : s.charAt(0);
    }

    /**
     * Reads a decimal column, null for SQL NULL. SQLite holds decimals as text or reals, so there
     * the value is read as a string.
     */
    public static BigDecimal getBigDecimal(ResultSet rs, String column, boolean isSQLite) throws SQLException {
        if (isSQLite) {
            String s = rs.getString(column);
            return s == null ? null : new BigDecimal(s.trim());
        }
        return rs.getBigDecimal(column);
    }

    /** The given number of spaces. */
    public static String getXMLIndent(int indent) {
        StringBuilder sb = new StringBuilder(indent);
        while (sb.length() < indent) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Text escaped for XML element content and double-quoted attributes; null gives "". */
    public static String getXMLstring(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a colour written by writeXMLColour. */
    public static Color parseColour(Element el) {
        return new Color(Integer.parseInt(el.getChildTextNormalize("Red")),
                Integer.parseInt(el.getChildTextNormalize("Green")),
                Integer.parseInt(el.getChildTextNormalize("Blue")));
    }

    /** Writes a Colour element with Red, Green and Blue children on one line. */
    public static void writeXMLColour(Color colour, Writer out, String ind) throws IOException {
        out.write(ind + "<Colour><Red>" + colour.getRed() + "</Red><Green>" + colour.getGreen()
                + "</Green><Blue>" + colour.getBlue() + "</Blue></Colour>\n");
    }

    /**
     * Depth held in metres as a string in the given units ('F' feet, otherwise metres) with the
     * given number of decimals and its unit, "ft" or "m", as DepthUtils.parseDepthString reads it.
     */
    public static String getDepthString(double depth, char units, int decimals) {
        return units == 'F' ? floatString(depth / 0.3048, decimals) + "ft" : floatString(depth, decimals) + "m";
    }

    /** As getDepthString(depth, units, decimals); depths are in metres for every section type. */
    public static String getDepthString(double depth, char units, int decimals, char sectionType) {
        return getDepthString(depth, units, decimals);
    }

    /** The value with the given number of decimals and a point as separator. */
    public static String floatString(double value, int decimals) {
        return String.format(Locale.ENGLISH, "%." + decimals + "f", value);
    }

    /**
     * Encodes or decodes a stored password. Each character is XORed with the key character at
     * the same position (the key repeats) and written as 4 lowercase hex digits.
     */
    public static String crypt(boolean encode, String key, String text) {
        StringBuilder sb = new StringBuilder();
        if (encode) {
            for (int i = 0; i < text.length(); i++) {
                sb.append(String.format("%04x", text.charAt(i) ^ key.charAt(i % key.length())));
            }
        } else {
            for (int i = 0; i < text.length() / 4; i++) {
                int c = Integer.parseInt(text.substring(4 * i, 4 * i + 4), 16);
                sb.append((char) (c ^ key.charAt(i % key.length())));
            }
        }
        return sb.toString();
    }

    /**
     * Throws if the interval top1-base1 overlaps top2-base2. Intervals that only touch do not
     * overlap.
     */
    public static void checkOverlap(int top1, int base1, int top2, int base2) throws SBException {
        if (top1 < base2 && top2 < base1) {
            throw new SBException("Overlaps interval: ");
        }
    }

    /** Equality that allows nulls: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** First letter upper case, the rest lower case, e.g. "gLOBIGERINA" becomes "Globigerina". */
    public static String capitalise(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * Key-typed check for a field holding a whole number of at most maxDigits digits, with a
     * leading minus sign only when signed. A rejected key is consumed.
     *
     * @return true if the key was rejected
     */
    public static boolean intFieldVal(JTextField field, int maxDigits, KeyEvent evt, boolean signed) {
        char c = evt.getKeyChar();
        if (Character.isISOControl(c)) {
            return false;
        }
        String text = field.getText();
        String rest = text.substring(0, field.getSelectionStart()) + text.substring(field.getSelectionEnd());
        boolean ok;
        if (c == '-') {
            ok = signed && field.getSelectionStart() == 0 && !rest.startsWith("-");
        } else {
            ok = Character.isDigit(c) && rest.replace("-", "").length() < maxDigits;
        }
        if (!ok) {
            evt.consume();
        }
        return !ok;
    }

    /** Shows the column headers of the table in bold. */
    public static void setTableHeaderBold(JTable table) {
        Font font = table.getTableHeader().getFont();
        table.getTableHeader().setFont(font.deriveFont(Font.BOLD));
    }
}
