package rensaza.userconnect;

import java.awt.Component;

import util.exception.StackError;

/**
 * Shows an exception and its stack; hands on to {@link StackError#showStackError}.
 */
public class SbugsExceptionHandler {

    public static void showStackError(Exception ex, Component parent) {
        StackError.showStackError(ex.toString(), ex);
    }

    public static void showDialogStackError(Exception ex, Component parent) {
        showStackError(ex, parent);
    }
}
