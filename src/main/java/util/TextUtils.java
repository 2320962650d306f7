package util;

import java.util.Collection;

public class TextUtils {

    /** The items in iteration order with the separator between them, e.g. "A,B,C". */
    public static String joinItems(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
