package model2_1;

import java.util.ArrayList;
import java.util.List;

/**
 * Time series read from a TSCreator type file.
 */
public class TSCreatorReader {

    /**
     * One named curve of age/value points.
     */
    public static class TSCCurve {
        String name;
        List<TSCPoint> points = new ArrayList<>();
    }

    public static class TSCPoint {
        double age;
        double value;
    }
}
