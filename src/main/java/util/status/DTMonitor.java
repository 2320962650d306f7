package util.status;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import util.SB;

/**
 * Depth range, data flag and storage status of one data type of a well
 */
public class DTMonitor implements SbugsStatus {

    private double depthFrom;
    private double depthTo;
    private boolean hasData;
    private Color status = UNKNOWN;

    @Override
    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    public double getDepthFrom() {
        return depthFrom;
    }

    public void setDepthFrom(double depthFrom) {
        this.depthFrom = depthFrom;
    }

    public double getDepthTo() {
        return depthTo;
    }

    public void setDepthTo(double depthTo) {
        this.depthTo = depthTo;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    /**
     * Widens the range to the given max/min top and base columns of the current row. NULL
     * columns are skipped; any other value sets the data flag.
     */
    public void setDataRanges(ResultSet rs, String maxTop, String maxBase, String minTop,
            String minBase, boolean isSQLite) throws SQLException {
        for (String column : new String[] {maxTop, maxBase, minTop, minBase}) {
            BigDecimal value = SB.getBigDecimal(rs, column, isSQLite);
            if (value != null) {
                depthFrom = Math.min(depthFrom, value.doubleValue());
                depthTo = Math.max(depthTo, value.doubleValue());
                hasData = true;
            }
        }
    }
}
