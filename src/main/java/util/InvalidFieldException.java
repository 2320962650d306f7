package util;

/**
 * A value entered or read is not valid for its field
 */
public class InvalidFieldException extends Exception {

    public InvalidFieldException(String message) {
        super(message);
    }
}
