package util;

import java.io.File;

public class FilePathUtils {

    /**
     * Returns the extension of the file named by path, in lower case and without the dot,
     * or "" when the file name has none.
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
