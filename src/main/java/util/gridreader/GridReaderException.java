package util.gridreader;

/**
 * Error while opening or reading a grid of data
 */
public class GridReaderException extends Exception {

    public GridReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
