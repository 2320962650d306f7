/*
 * Runs the Word export through the main window's File menu and checks the text of the written
 * document. The test adds one named well, selects it in the frame's well list and clicks the
 * export item. It then fills the export dialog, closes the message that follows and reads the
 * .docx back with POI. The clicks are queued with invokeLater, so the test thread can wait for
 * each dialog with await while the event thread shows it.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model2_1.SBdb;
import model2_1.WellHeader;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rensaza.organiser.DialogExportWord;

class WordExportTest {

    @TempDir
    Path dir;

    /** The first showing window that passes the check, waited for up to ten seconds. */
    private static Window await(java.util.function.Predicate<Window> check) throws InterruptedException {
        // The loop checks every 100 ms, up to 100 times, and returns null on timeout so the
        // caller's assertNotNull reports which step failed.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && check.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void selectedDatabaseWellIsExportedFromTheMenu() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        SBdb db = new SBdb();
        db.connect("h2", FrameRensazaTest.createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        db.addWell("TW-1", header);
        db.commit();

        AtomicReference<FrameRensaza> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The frame is built on the event thread, and checked exceptions are wrapped so
                // they can leave the lambda.
                frame.set(new FrameRensaza(db));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // The first JList is the well list, and index 0 selects the only well there.
            SQLQueryTest.find(frame.get().getContentPane(), JList.class, l -> true).setSelectedIndex(0);
            JMenu file = frame.get().getJMenuBar().getMenu(0);
            for (int i = 0; i < file.getItemCount(); i++) {
                JMenuItem item = file.getItem(i);
                if (item != null && item.getText().equals("Export selected wells to Word...")) {
                    // The item is clicked later so this task returns first. Otherwise
                    // invokeAndWait would not return while the export dialog is open.
                    SwingUtilities.invokeLater(item::doClick);
                }
            }
        });
        Window dialog = await(w -> w instanceof DialogExportWord);
        assertNotNull(dialog, "the export dialog is not shown");
        File docx = dir.resolve("wells.docx").toFile();
        SwingUtilities.invokeAndWait(() -> {
            // The path goes into the dialog's read-only file field, which skips a file chooser.
            SQLQueryTest.find((JDialog) dialog, JTextField.class, t -> !t.isEditable()).setText(docx.getPath());
            JButton ok = SQLQueryTest.find((JDialog) dialog, JButton.class, b -> b.getText().equals("OK"));
            // OK is clicked later for the same reason, so the test thread can go on to wait for
            // the message that follows the export.
            SwingUtilities.invokeLater(ok::doClick);
        });
        Window written = await(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0)
                instanceof JOptionPane);
        assertNotNull(written, "no message after the export");
        JOptionPane pane = (JOptionPane) ((JDialog) written).getContentPane().getComponent(0);
        // Closing the message with OK lets the export finish before the file is opened.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(docx)))) {
            // The document text must begin with the name of the exported well.
            assertTrue(text.getText().startsWith("Test well 1"), text.getText());
        }
        SwingUtilities.invokeAndWait(frame.get()::dispose);
        db.close();
    }
}
