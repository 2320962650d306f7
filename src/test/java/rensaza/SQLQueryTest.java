/*
 * Covers DialogSQLQuery and DialogSQLResults against an H2 database built by
 * FrameRensazaTest.createDb. The shared helper find searches the Swing tree, and the other test
 * classes use it too. Each test connects an SBdb, sets up wells, privileges or projects, and then
 * drives the dialogs inside invokeAndWait. One test uses a polling daemon thread to answer a
 * dialog that opens while the event thread is busy.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model2_1.SBdb;
import model2_1.WellHeader;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBPermissionException;

class SQLQueryTest {

    @TempDir
    Path dir;

    /** The first component of the type in the container's tree that passes the check. */
    static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> check) {
        // The search is depth-first: each child is tested before its own children, so a match
        // nearer the front wins over a deeper one found later.
        for (Component child : c.getComponents()) {
            // check is called only on components that are already of the requested type.
            if (type.isInstance(child) && check.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, check);
                if (found != null) {
                    return found;
                }
            }
        }
        // The method returns null when nothing matches, so callers that click the result fail on a
        // missing component.
        return null;
    }

    @Test
    void queryRowsAreShownInTheResults() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        SBdb db = new SBdb();
        db.connect("h2", FrameRensazaTest.createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        // The wells are added as TW-2 and then TW-1, so the expected order TW-1, TW-2 can only
        // come from the ORDER BY.
        db.addWell("TW-2", new WellHeader());
        db.addWell("TW-1", new WellHeader());
        db.commit();

        JFrame parent = new JFrame();
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            DialogSQLQuery query = new DialogSQLQuery(parent, false, db);
            query.setVisible(true);
            // The editable text area is the query editor, and the non-editable check skips any
            // read-only text areas.
            find(query.getContentPane(), JTextArea.class, t -> t.isEditable())
                    .setText("SELECT well_code FROM WELL_IDENT ORDER BY well_code");
            find(query.getContentPane(), JButton.class, b -> b.getText().equals("Run...")).doClick();
            // The results window is looked for straight after the click, in the same task, so it
            // must already be showing when doClick returns.
            for (Window w : Window.getWindows()) {
                if (w instanceof DialogSQLResults && w.isShowing()) {
                    JTable table = find((Container) w, JTable.class, t -> true);
                    assertNotNull(table);
                    rows.add(String.valueOf(table.getColumnModel().getColumn(0).getHeaderValue()));
                    for (int r = 0; r < table.getRowCount(); r++) {
                        rows.add(String.valueOf(table.getValueAt(r, 0)));
                    }
                    w.dispose();
                }
            }
            query.dispose();
            parent.dispose();
        });
        // H2 reports the unquoted column name in upper case, so the header is WELL_CODE.
        assertEquals(List.of("WELL_CODE", "TW-1", "TW-2"), rows);
        db.close();
    }

    @Test
    void modifyingStatementOverSeveralLinesNeedsASuperUser() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        String host = FrameRensazaTest.createDb(dir);
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + host, "sa", "");
                Statement stmt = c.createStatement()) {
            // The privilege is lowered for every row of USERDEF through plain JDBC before login,
            // so DEMO logs in with privilege 0.
            stmt.executeUpdate("UPDATE USERDEF SET user_priv=0");
        }
        SBdb db = new SBdb();
        db.connect("h2", host, null, "sa", "");
        db.login("DEMO", "demo");
        // The line break between DELETE and FROM checks that a statement split over lines is still
        // seen as modifying.
        assertThrows(SBPermissionException.class,
                () -> new DialogSQLResults(null, false, db, "DELETE\nFROM WELL_IDENT", 30));
        // a column whose name ends in one of the words is read as any other
        new DialogSQLResults(null, false, db, "SELECT COUNT(*) AS last_update FROM WELL_IDENT", 30).dispose();
        db.close();
    }

    @Test
    void ageAtFormationQueryNamesTheFormationAndTheProjectWellList() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        SBdb db = new SBdb();
        db.connect("h2", FrameRensazaTest.createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        db.addProject("Central North Sea");
        db.commit();

        // answers the formation dialog that the prepared query opens
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        // The thread polls every 50 ms and acts on the first formation dialog it
                        // sees. It then returns, so only one dialog is answered.
                        if (w instanceof DialogSQQueryLstrat && w.isShowing()) {
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    find((Container) w, JTextField.class, t -> true).setText("Forties");
                                    find((Container) w, JComboBox.class, c -> true).setSelectedIndex(1);
                                    find((Container) w, JButton.class, b -> b.getText().equals("OK")).doClick();
                                } finally {
                                    // The dialog is disposed even if a component is missing, so a
                                    // failed lookup cannot leave a dialog open.
                                    w.dispose();
                                }
                            });
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // ends the answer
            }
        });
        answer.setDaemon(true);
        answer.start();
        JFrame parent = new JFrame();
        String[] sql = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            DialogSQLQuery query = new DialogSQLQuery(parent, false, db);
            query.setVisible(true);
            // Choosing this item opens the formation dialog. The query text is read straight
            // afterwards, so it already includes the answer.
            find(query.getContentPane(), JComboBox.class, c -> true).setSelectedIndex(DialogSQLQuery.ITEM_CHRONO);
            sql[0] = find(query.getContentPane(), JTextArea.class, t -> t.isEditable()).getText();
            query.dispose();
            parent.dispose();
        });
        // If the dialog never appeared, the interrupt ends the polling thread.
        answer.interrupt();
        assertTrue(sql[0].contains("d.name='Forties'"), sql[0]);
        // The project added above must appear in the query as the well-list filter.
        assertTrue(sql[0].contains("wl.NAME='Central North Sea' AND v.WELL_ID=wb.WELL_ID"), sql[0]);
        db.close();
    }
}
