/*
 * Reads numeric columns so that SQL NULL comes back as null rather than as zero.
 */
package util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set columns read as null for SQL NULL
 */
public class RSUtils {

    public static Double getDoubleOrNull(ResultSet rs, String column) throws SQLException {
        // getDouble gives 0 for NULL, so wasNull, checked right after the read, tells the two
        // apart.
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    public static Float getFloatOrNull(ResultSet rs, String column) throws SQLException {
        float value = rs.getFloat(column);
        return rs.wasNull() ? null : value;
    }
}
