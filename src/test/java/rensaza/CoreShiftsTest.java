/*
 * Checks that a core shift typed into DialogCoreShifts for a feet well is written to the database
 * and comes back converted. The test builds an H2 database from the schema and adds one well. It
 * then drives the dialog on the event thread and reopens the database with a new SBdb, so the
 * checks read stored rows and not objects from the first session.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import model2_1.Coreshift;
import model2_1.SBdb;
import model2_1.Well;
import model2_1.WellHeader;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreShiftsTest {

    @TempDir
    Path dir;

    @Test
    void shiftEditedInTheDialogIsStored() throws Exception {
        // The dialog has to be shown and clicked, so the test is skipped when there is no display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        String host = FrameRensazaTest.createDb(dir);
        SBdb db = new SBdb();
        db.connect("h2", host, null, "sa", "");
        db.login("DEMO", "demo");
        WellHeader header = new WellHeader();
        // 'F' marks the well's units as feet, and the depth assertion below depends on that.
        header.setWellUnits('F');
        Well well = db.addWell("TW-1", header);
        // The well is committed so that it exists in the database before the dialog saves shifts
        // against it.
        db.commit();

        SwingUtilities.invokeAndWait(() -> {
            try {
                DialogCoreShifts dialog = new DialogCoreShifts((JDialog) null, false, well, well.getWellUnits());
                dialog.setVisible(true);
                // Add creates the empty row that the two setValueAt calls fill: column 0 takes the
                // depth and column 1 the shift.
                SQLQueryTest.find(dialog.getContentPane(), JButton.class, b -> b.getText().equals("Add")).doClick();
                JTable table = SQLQueryTest.find(dialog.getContentPane(), JTable.class, t -> true);
                table.setValueAt(1000.0, 0, 0);
                table.setValueAt(1.5f, 0, 1);
                // OK saves the shift, and the assertion expects the dialog to be gone within this
                // same event-thread task.
                SQLQueryTest.find(dialog.getContentPane(), JButton.class, b -> b.getText().equals("OK")).doClick();
                assertFalse(dialog.isDisplayable(), "the dialog closes after saving");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        db.close();

        SBdb fresh = new SBdb();
        fresh.connect("h2", host, null, "sa", "");
        fresh.login("DEMO", "demo");
        Coreshift shift = fresh.getWell(well.getWellID()).getCoreShift();
        assertEquals(1, shift.getSize());
        // For a feet well, 1000 entered is expected back as 304.8, which is 1000 × 0.3048, so the
        // stored depth is in metres.
        assertEquals(304.8, shift.get(0).getDepth(), 0.001);
        assertEquals(1.5f, shift.get(0).getShift(), 1e-6);
        fresh.close();
    }
}
