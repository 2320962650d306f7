package util;

/**
 * The current user may not make the change asked for
 */
public class SBPermissionException extends Exception {

    public SBPermissionException(String message) {
        super(message);
    }
}
