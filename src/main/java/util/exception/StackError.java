package util.exception;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error with the stack of its exception: in a dialog when there is a screen, else on
 * the error stream.
 */
public class StackError {

    public static boolean hasGui() {
        return !GraphicsEnvironment.isHeadless();
    }

    public static void showStackError(String message, Throwable e) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        if (hasGui()) {
            JTextArea text = new JTextArea(message + "\n\n" + stack, 20, 80);
            text.setEditable(false);
            text.setCaretPosition(0);
            JOptionPane.showMessageDialog(null, new JScrollPane(text), "Error",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            System.err.println(message);
            System.err.print(stack);
        }
    }
}
