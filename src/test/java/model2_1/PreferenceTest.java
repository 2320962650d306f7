/*
 * Checks how preferences, database counts and the audit trail are written through one SBdb login
 * and read back through another, on a new H2 database that TestDb makes for each test. Most tests
 * write, commit, close and log in again, so their checks read what was stored rather than state
 * held by the first model. Per-user values go through Lastval, and shared ones through the
 * database preference calls.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.SB;
import util.SBPermissionException;

class PreferenceTest {

    /**
     * JUnit gives each test its own empty directory, so each test builds a new database there and
     * none sees another's rows.
     */
    @TempDir
    Path dir;

    @Test
    void userPreferencesAreKeptPerUser() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        db.addUser("JS", "J Smith", "", Discipline.MICRO, Color.BLUE, "pw", 1);
        // Written twice under one key; the read-back below expects TW-2, so the later put replaces
        // the earlier one.
        Lastval.putString(db, "lastwell", "TW-1");
        Lastval.putString(db, "lastwell", "TW-2");
        Lastval.putInt(db, "scale", 500);
        // Not a number, so the read below falls back to the given default of 7.
        Lastval.putString(db, "bad", "x1");
        Lastval.putColour(db, "colour", new Color(255, 128, 0));
        db.commit();
        db.close();

        SBdb js = new SBdb();
        js.connect("h2", host, null, "sa", "");
        js.login("JS", "pw");
        // JS never stored lastwell, and the values above belong to the login that wrote them, so
        // JS reads an empty string.
        assertEquals("", Lastval.getString(js, "lastwell"));
        js.close();

        SBdb fresh = TestDb.login(host);
        assertEquals("TW-2", Lastval.getString(fresh, "lastwell"));
        assertEquals(500, Lastval.getInt(fresh, "scale"));
        assertEquals(7, Lastval.getInt(fresh, "bad", 7));
        assertEquals(new Color(255, 128, 0), Lastval.getColour(fresh, "colour"));
        // An empty string is stored and read back as empty, not as the earlier TW-2.
        Lastval.putString(fresh, "lastwell", "");
        assertEquals("", Lastval.getString(fresh, "lastwell"));
        fresh.close();
    }

    @Test
    void databasePreferencesAreSharedAndReadAsFlags() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        db.putDatabasePref("EVENTPRXWT", "T-");
        db.putDatabasePref("countrycse", false);
        db.putDatabasePref("multenvsch", "0");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        assertEquals("T-", fresh.getDatabasePref("EVENTPRXWT"));
        // Stored from the boolean false, this reads false, while the text "0" on the next line
        // still reads true, so a zero is not taken as false.
        assertFalse(fresh.getDatabasePrefBool("countrycse"));
        assertTrue(fresh.getDatabasePrefBool("multenvsch"));
        fresh.putDatabasePref("EVENTPRXWT", "");
        assertEquals("", fresh.getDatabasePref("EVENTPRXWT"));
        // Once the key is emptied, the flag reader gives null rather than false.
        assertNull(fresh.getDatabasePrefBool("EVENTPRXWT"));
        fresh.close();
    }

    @Test
    void databaseInfoCountsRowsAndRevisionIsRead() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        db.addWell("TW-1", header);
        db.commit();
        // The info is one comma-separated count per counted item, 29 in all; after one well is
        // added, entries 0 and 16 both read 1.
        String[] counts = db.getDatabaseInfo().split(",");
        assertEquals(29, counts.length);
        assertEquals("1", counts[0]);
        assertEquals("1", counts[16]);
        // Writes the version straight into DBVERSION over the model's own connection, so
        // getDataModelRevision has to read the table rather than a value kept from login.
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate("UPDATE DBVERSION SET version='2.1.7'");
        }
        assertEquals("2.1.7", db.getDataModelRevision());
        db.close();
    }

    @Test
    void auditTrailRecordsActionsWhileSwitchedOn() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        // One call with two actions makes two rows, both under the logged-in user DEMO.
        db.updateAuditTrail("WELL", "ADD TW-1", "ADD TW-2");
        db.setAuditTrail(false);
        // Made while recording is off, so ADD TW-3 leaves no row.
        db.updateAuditTrail("WELL", "ADD TW-3");
        // Switching on adds its own AUDITTRAIL row and sets the audittrail preference to true;
        // switching off above left no row, and addUser below leaves none either.
        db.setAuditTrail(true);
        db.addUser("JS", "J Smith", "", Discipline.MICRO, Color.BLUE, "pw", 1);
        db.commit();
        // Ordered by description, so both ADD rows sort before the Switch row.
        assertEquals("DEMO,WELL,ADD TW-1;DEMO,WELL,ADD TW-2;DEMO,AUDITTRAIL,Switch audit recording on;",
                UserTest.rows(db.getDatabase(), "SELECT user_id,data_type,descrip FROM AUDITTRAIL ORDER BY descrip"));
        assertEquals("true", db.getDatabasePref("audittrail"));
        db.close();

        SBdb js = new SBdb();
        js.connect("h2", host, null, "sa", "");
        js.login("JS", "pw");
        // JS was added with level 1 and is refused when it tries to change recording.
        assertThrows(SBPermissionException.class, () -> js.setAuditTrail(false));
        js.close();
    }

    @Test
    void auditOfAStoredObjectNamesItsCreator() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        int wellID = db.addWell("TW-1", header).getWellID();
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        Audit audit = fresh.getWell(wellID).getHeader().audit;
        // The well was made under the DEMO login, whose creator id reads 1 here, and the text
        // names that user with today's date in SB.df's format.
        assertEquals(1, audit.getCreator());
        assertTrue(audit.getUpdated() != null);
        assertEquals("Created " + SB.df.format(new java.util.Date()) + " by DEMO", audit.toString(fresh, true));
        fresh.close();
    }
}
