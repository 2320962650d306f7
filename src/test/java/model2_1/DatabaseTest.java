/*
 * Tests SBdb maintenance work on H2 databases in a temporary directory. It covers building tables
 * from a text description and writing them back out, copying tables into a second database,
 * clearing sample depths, renumbering species IDs, two scripts that ask "Commit?" in a dialog, and
 * the PostgreSQL protocol server. The script tests start a background thread through answer before
 * the script runs, so the dialog is answered without a user. They are skipped on a headless
 * display. The server test is skipped unless the H2 bind address is set on the JVM command line.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DatabaseTest {

    @TempDir
    Path dir;

    @Test
    void tablesAreCreatedFromADescriptionAndDescribed() throws Exception {
        // A new database that holds no tables
        String path = dir.resolve("new").toString();
        // Opening and closing a plain H2 connection creates an empty database file for SBdb to
        // connect to.
        DriverManager.getConnection("jdbc:h2:" + path, "sa", "").close();
        SBdb db = new SBdb();
        db.connect("h2", path, null, "sa", "");
        Path schema = dir.resolve("schema.txt");
        // In the description, "[REQUIRED]" and "[OPTIONAL]" open sections. A line with only a name
        // starts a table, and each "Column" line gives a name, a type, a size and flags. A "#"
        // starts a comment, including at the end of a line.
        Files.write(schema, List.of(
                "# test tables",
                "[REQUIRED]",
                "WELLS",
                "Column well_id INTEGER 4 NOTNULL PRIMARYKEY",
                "Column well_code TEXT 20   # the code",
                "Optional Column references TEXT 50",
                "[OPTIONAL]",
                "SYNSCH",
                "Column sch_id INTEGER",
                "TXURL",
                "Column spec_id INTEGER"));
        db.createTables(schema.toFile());
        Path described = dir.resolve("described.txt");
        db.describeText(described.toFile());
        // The optional TXURL is not made; "references", a reserved word, becomes "reference".
        assertEquals(String.join("\r\n",
                "#", "SYNSCH",
                "Column\tSCH_ID      \t\tINTEGER   \t32",
                "#", "WELLS",
                "Column\tWELL_ID     \t\tINTEGER   \t32\tPRIMARYKEY\tNOTNULL\tNOTNULL",
                "Column\tWELL_CODE   \t\tCHARACTER \t20",
                "Column\tREFERENCE   \t\tCHARACTER \t50",
                "", ""), Files.readString(described));
        db.close();
    }

    @Test
    void tablesAreCopiedIntoAnotherDatabase() throws Exception {
        // Two subdirectories let two separate databases exist in the same temporary directory.
        SBdb source = TestDb.login(TestDb.create(Files.createDirectory(dir.resolve("a"))));
        SBdb target = TestDb.login(TestDb.create(Files.createDirectory(dir.resolve("b"))));
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        source.addWell("TW-1", header);
        try (Statement stmt = source.getDatabase().createStatement()) {
            // A creator that is no user of the source is not copied.
            stmt.executeUpdate("INSERT INTO WELLS (well_code,creator) VALUES ('TW-2',99)");
            // A small binary value is checked later to show that image data survives the copy byte
            // for byte.
            stmt.executeUpdate("INSERT INTO SBIMAGE (image_id,image_data) VALUES (1,X'00FF10')");
        }
        source.commit();

        try (Statement stmt = target.getDatabase().createStatement()) {
            // For each table in the copy list, the row count in the target must equal the count in
            // the source. UserTest.rows ends each row with ";", so the target count gets one
            // appended to compare, and the table name serves as the failure message.
            for (String table : SBdb.getTableCopyList()) {
                source.copyTable(target, table, null, true);
                assertEquals(UserTest.rows(source.getDatabase(), "SELECT COUNT(*) FROM " + table),
                        target.getTableRowCount(stmt, table) + ";", table);
            }
        }
        assertEquals("TW-1,1;TW-2,null;",
                UserTest.rows(target.getDatabase(), "SELECT well_code,creator FROM WELLS ORDER BY well_code"));
        assertEquals("1;", UserTest.rows(target.getDatabase(), "SELECT image_id FROM SBIMAGE WHERE image_data=X'00FF10'"));
        source.close();
        target.close();
    }

    @Test
    void equalSampleDepthsAreNulled() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well well = db.addWell("TW-1", header);
        well.getSamples();
        well.addSample(100.0, 100.0, SampleType.CU, "equal");
        well.addSample(50.0, null, SampleType.CU, "top only");
        well.addSample(200.0, 210.0, SampleType.CU, "both");
        // Two rows change. The equal pair (100, 100) and the top-only row (50, null) both end with
        // a null top and the depth in the base. The (200, 210) row is left as it is.
        assertEquals(2, db.setNullSampleDepths(true));
        assertEquals("null,100.0;null,50.0;200.0,210.0;", UserTest.rows(db.getDatabase(),
                "SELECT top_depth,base_depth FROM SAMPLES ORDER BY samp_id"));
        db.close();
    }

    @Test
    void speciesIDsAreResequencedOnlyWithGaps() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        try (Statement stmt = db.getDatabase().createStatement()) {
            // IDs 1 and 4 leave a gap at 2 and 3, and the rows below refer to species 4 from two
            // other tables.
            stmt.executeUpdate("INSERT INTO SPECIES (spec_id,gen_id,species,year) VALUES (1,1,'alpha','1901'),(4,1,'beta','1902')");
            stmt.executeUpdate("INSERT INTO TAXONOCC (well_id,samp_id,analy_id,spec_id) VALUES (1,1,1,4)");
            stmt.executeUpdate("INSERT INTO SYNONYMY (sch_id,spec_id,pref) VALUES (1,1,4)");
        }
        // Renumbering moves species 4 to 2 and keeps its name and year. The two asserts after the
        // next one check that the references in TAXONOCC and SYNONYMY follow it.
        assertTrue(db.resequenceSpecIDs());
        assertEquals("1,alpha,1901;2,beta,1902;",
                UserTest.rows(db.getDatabase(), "SELECT spec_id,species,year FROM SPECIES ORDER BY spec_id"));
        assertEquals("2;", UserTest.rows(db.getDatabase(), "SELECT spec_id FROM TAXONOCC"));
        assertEquals("2;", UserTest.rows(db.getDatabase(), "SELECT pref FROM SYNONYMY"));
        // With no gaps left, a second call reports that nothing was renumbered.
        assertFalse(db.resequenceSpecIDs());
        db.close();
    }

    /** Gives the option as the answer to the next "Commit?" dialog, as the user of a maintenance script would. */
    public static void answer(int option) {
        // Polls every open window every 50 ms. It looks for a showing JDialog whose first content
        // component is a JOptionPane with a message ending in "Commit?".
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            // String.valueOf turns a null message into "null", so the endsWith
                            // check never meets null.
                            if (String.valueOf(pane.getMessage()).endsWith("Commit?")) {
                                // The dialog resets its value once its shown event is handled;
                                // an answer given before that would be lost.
                                Thread.sleep(500);
                                // The value is set on the Swing event thread; setting it on the
                                // option pane closes the dialog that holds it with that answer.
                                SwingUtilities.invokeLater(() -> pane.setValue(option));
                                // Only the first matching dialog is answered, and then the thread
                                // ends.
                                return;
                            }
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // ends the answer
            }
        });
        // A daemon thread that is still polling when no dialog appears does not keep the JVM
        // running.
        answer.setDaemon(true);
        answer.start();
    }

    @Test
    void scriptTurnsSurfacePicksIntoEvents() throws Exception {
        // JUnit skips the test here, and does not fail it, when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the script asks in a dialog; run under Xvfb");
        SBdb db = TestDb.login(TestDb.create(dir));
        db.addCompositeStandard("Bio std", 0, 100, 0, 100, false, null, null, 0);
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate("INSERT INTO IGD_SCH (sch_id,igd_type,name) VALUES (7,3,'Bio std')");
            stmt.executeUpdate("INSERT INTO IGD_SCH_BIOEVENTS (sch_id) VALUES (7)");
            // The asserts below expect 'FDOAlpha' to become event Alpha of type F, and 'Beta' to
            // become an event of type S. Both events get discipline P, and the surfaces and picks
            // are removed.
            stmt.executeUpdate("INSERT INTO SURFACE (surface_id,sch_id,name) VALUES (1,7,'FDOAlpha'),(2,7,'Beta')");
            stmt.executeUpdate("INSERT INTO SQPICK (well_id,interp_id,samp_id,surface_id) VALUES (1,0,3,1),(1,0,4,2)");
        }
        db.commit();
        // The answer thread is started before the script, so it is already polling when the dialog
        // opens.
        answer(JOptionPane.YES_OPTION);
        db.DSCScript();

        assertEquals("3,Alpha,F,P;4,Beta,S,P;", UserTest.rows(db.getDatabase(), "SELECT e.samp_id,d.name,e.ev_type,e.disc_id"
                + " FROM EVENTS e JOIN EVENTDIC d ON d.ev_id=e.ev_id ORDER BY e.samp_id"));
        assertEquals("3;", UserTest.rows(db.getDatabase(), "SELECT COUNT(*) FROM CMPSTDEV"));
        assertEquals("0;", UserTest.rows(db.getDatabase(), "SELECT COUNT(*) FROM SURFACE"));
        assertEquals("0;", UserTest.rows(db.getDatabase(), "SELECT COUNT(*) FROM SQPICK"));
        db.close();
    }

    @Test
    void scriptCreatesAStandardThatIsMissing() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the script asks in a dialog; run under Xvfb");
        SBdb db = TestDb.login(TestDb.create(dir));
        try (Statement stmt = db.getDatabase().createStatement()) {
            // No composite standard exists here, unlike the test above, so the script is expected
            // to create "Bio std" and give it the S event made from 'Beta'.
            stmt.executeUpdate("INSERT INTO IGD_SCH (sch_id,igd_type,name) VALUES (7,3,'Bio std')");
            stmt.executeUpdate("INSERT INTO IGD_SCH_BIOEVENTS (sch_id) VALUES (7)");
            stmt.executeUpdate("INSERT INTO SURFACE (surface_id,sch_id,name) VALUES (1,7,'Beta')");
            stmt.executeUpdate("INSERT INTO SQPICK (well_id,interp_id,samp_id,surface_id) VALUES (1,0,3,1)");
        }
        db.commit();
        answer(JOptionPane.YES_OPTION);
        db.DSCScript();
        assertEquals("Bio std,S;", UserTest.rows(db.getDatabase(),
                "SELECT s.name,e.ev_type FROM CMPSTD s JOIN CMPSTDEV e ON e.std_id=s.std_id"));
        db.close();
    }

    @Test
    void secondScriptMovesEventsToInterpretation0() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the script asks in a dialog; run under Xvfb");
        SBdb db = TestDb.login(TestDb.create(dir));
        try (Statement stmt = db.getDatabase().createStatement()) {
            // The asserts below expect the F event on interpretation 5 to move to interpretation
            // 0, and the L event to stay on interpretation 2.
            stmt.executeUpdate("INSERT INTO EVENTS (well_id,interp_id,samp_id,ev_id,ev_type) VALUES (1,5,1,1,'F'),(1,2,1,1,'L')");
        }
        db.commit();
        answer(JOptionPane.YES_OPTION);
        db.DSCScript2();
        assertEquals("0,F;2,L;", UserTest.rows(db.getDatabase(), "SELECT interp_id,ev_type FROM EVENTS ORDER BY ev_type"));
        db.close();
    }

    @Test
    void pgServerRunsUntilClose() throws Exception {
        // The server must listen on this machine only: h2.bindAddress is read when H2 loads.
        assumeTrue("127.0.0.1".equals(System.getProperty("h2.bindAddress")), "needs -Dh2.bindAddress=127.0.0.1");
        SBdb db = TestDb.login(TestDb.create(dir));
        db.startPgServer();
        // Connects over loopback to the port the server is listening on, to show that it accepts
        // connections.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), db.pgServer.getPort())) {
            assertTrue(socket.isConnected());
        }
        db.close();
        // Closing the database is expected to stop the server as well.
        assertFalse(db.pgServer.isRunning(false));
    }
}
