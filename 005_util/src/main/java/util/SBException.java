package util;

/**
 * Error in the data model or in the data it reads or stores
 */
public class SBException extends Exception {

    public SBException(String message) {
        super(message);
    }

    public SBException(String message, Throwable cause) {
        super(message, cause);
    }
}
