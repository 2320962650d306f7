/*
 * Covers the SBdb connection life cycle on new databases: the password check, reading a stored
 * well back, choosing a default user from a system name, closing, and logging in on SQLite built
 * from the bundled schema script. Each test works in its own JUnit temporary directory.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.SBException;

class SBdbTest {

    @TempDir
    Path dir;

    @Test
    void loginRefusesWrongPassword() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = new SBdb();
        db.connect("h2", host, null, "sa", "");
        // The password is checked at login, not at connect, and the error text must match exactly.
        SBException e = assertThrows(SBException.class, () -> db.login("DEMO", "wrong"));
        assertEquals("Password incorrect", e.getMessage());
        db.close();
    }

    @Test
    void wellWithSampleIsReadBack() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well well = db.addWell("TW-1", header);
        well.getSamples();
        well.addSample(1200.0, 1210.0, SampleType.CU, "first");
        db.commit();
        int wellID = well.getWellID();
        db.close();

        // A second login reads the well from the database, so the code, sample count, base depth
        // and type all came through the commit.
        SBdb fresh = TestDb.login(host);
        Well read = fresh.getWell(wellID);
        assertEquals("TW-1", read.getWellCode());
        List<Sample> samples = read.getSamples();
        assertEquals(1, samples.size());
        assertEquals(1210.0, samples.get(0).getBaseDepth(), 1e-6);
        assertEquals(SampleType.CU, samples.get(0).getType());
        fresh.close();
    }

    @Test
    void defaultUserIsFoundBySystemName() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        db.addUser("JS", "J Smith", "JSmith", Discipline.MICRO, Color.BLUE, "pw", 1);
        db.addUser("NP", "No rights", "nopriv", Discipline.MICRO, Color.RED, "pw", 0);
        db.commit();
        db.close();

        SBdb fresh = new SBdb();
        fresh.connect("h2", host, null, "sa", "");
        // H2 cannot name its login, so without a system name no user is found.
        assertNull(fresh.getDefaultUser(null));
        // A system name that matches no user gives null rather than an error.
        assertNull(fresh.getDefaultUser("nobody"));
        // NP matches with case ignored, but it was added with level 0, so it is refused with
        // SBException instead of being returned.
        assertThrows(SBException.class, () -> fresh.getDefaultUser("NoPriv"));
        // No user has been chosen yet, so a password is still needed.
        assertTrue(fresh.needsPassword());
        // Expected to match JSmith despite the case and the @corp suffix; JS becomes the user and
        // no password is needed after that.
        assertEquals("JS", fresh.getDefaultUser("jsmith@corp"));
        assertFalse(fresh.needsPassword());
        fresh.close();
    }

    @Test
    void closeEndsBothConnections() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        db.close();
        // Both the plain connection and the one got with true must be closed by close.
        assertTrue(db.getDatabase().isClosed());
        assertTrue(db.getDatabase(true).isClosed());
        // A model that never connected closes without fault.
        new SBdb().close();
    }

    @Test
    void loginOnSQLiteDatabaseMadeFromTheSchema() throws Exception {
        String file = dir.resolve("test.sqlite").toString();
        String script = new String(SBdbTest.class.getResourceAsStream("/model2_1/schema.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                Statement stmt = c.createStatement()) {
            // The README's way: the script without H2's SET line and the closing COMMIT.
            stmt.executeUpdate(script.replaceAll("(?m)^(SET NON_KEYWORDS|COMMIT).*$", ""));
        }
        SBdb db = new SBdb();
        // For SQLite the file path goes in the third argument, with empty host, user and password;
        // H2 above takes its location as the second argument.
        db.connect("sqlite", "", file, "", "");
        db.login("DEMO", "demo");
        // The script seeds DEMO with password demo, and DEMO is the first user listed.
        assertEquals("DEMO", db.getUsers().iterator().next().getAbr());
        db.close();
    }
}
