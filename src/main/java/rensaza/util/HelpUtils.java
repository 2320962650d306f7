package rensaza.util;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import util.exception.StackError;

/**
 * Shows the help pages, which ship as resources under /rensaza/help.
 */
public class HelpUtils {

    public static void openHelp(String page) {
        URL url = HelpUtils.class.getResource("/rensaza/help/" + page);
        try {
            JEditorPane pane = new JEditorPane(url);
            pane.setEditable(false);
            // owned by the active window, so that a modal dialog asking for help does not block it
            JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
            dialog.setTitle("Help");
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.getContentPane().add(new JScrollPane(pane));
            dialog.setSize(new Dimension(500, 400));
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        } catch (IOException ex) {
            StackError.showStackError("Error reading help page " + page, ex);
        }
    }
}
