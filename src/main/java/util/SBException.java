package util;

/**
 * Error in the data model or in the data it reads or stores
 */
public class SBException extends Exception {

    /** What the error concerns, e.g. the exceptions of each item a batch did not process. */
    private Object data;

    public SBException(String message) {
        super(message);
    }

    public SBException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setData(Object data) {
        this.data = data;
    }
}
