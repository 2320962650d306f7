package model2_1;

/**
 * A log file opened for import: named curves with one row of values per depth.
 */
public abstract class LogFile {

    /**
     * One row of the file: the depth and one value per curve.
     */
    static class LogValue {
        double depth;
        double[] values;
    }

    /** Value that marks a missing reading; LAS files use -999.25 unless they say otherwise. */
    double nullValue = -999.25;

    /** Path of the file the log was read from. */
    private final String path;

    LogFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * @param nCurve index of the curve, 0 being the first curve after depth
     * @return mnemonic of the curve
     */
    public abstract String getMnem(int nCurve);

    /**
     * @return the rows of the file in ascending depth order
     */
    public abstract Iterable<? extends LogValue> getRecords();
}
