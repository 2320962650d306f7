package model2_1;

import java.util.ArrayList;
import java.util.List;

/**
 * A DEX file, read as sections of "label : value" lines.
 */
public class DEXFile {

    /**
     * One section of a DEX file: labels and values are parallel lists read by the same index.
     */
    public static class DEXsection {
        List<String> label = new ArrayList<>();
        List<String> value = new ArrayList<>();
    }
}
