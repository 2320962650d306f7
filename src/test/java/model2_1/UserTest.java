/*
 * Tests user administration against a fresh H2 database that TestDb builds in a JUnit temporary
 * directory. The first test adds a user, logs in again as that user to read it back, and then
 * deletes it from another session. The second test writes rows owned by a donor user straight over
 * JDBC and checks what mergeUsers moves, renumbers or removes. The rows helper turns a query
 * result into one string, so a whole table can be checked in a single assertion.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.SBException;

class UserTest {

    @TempDir
    Path dir;

    @Test
    void userIsAddedLogsInAndIsDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Userdef added = db.addUser("JS", "J Smith", "jsmith", Discipline.PALY, Color.BLUE, "pw", 1);
        // Abbreviations clash regardless of case: "js" matches the "JS" just added, so this add
        // throws, and getUser("js") below finds JS.
        assertThrows(SBException.class, () -> db.addUser("js", "Other", "", Discipline.MICRO, Color.RED, "x", 1));
        // The commit comes before close, so the sessions opened next find the new user.
        db.commit();
        db.close();

        SBdb js = new SBdb();
        js.connect("h2", host, null, "sa", "");
        // The new user logs in with its own abbreviation and password, not the demo login.
        js.login("JS", "pw");
        Userdef read = js.getUser("js");
        assertEquals(added.getUsrID(), read.getUsrID());
        assertEquals("J Smith", read.getName());
        assertEquals(Discipline.PALY, read.getDiscipline());
        js.close();

        SBdb fresh = TestDb.login(host);
        fresh.deleteUser("JS");
        fresh.commit();
        // Deletion is checked twice: by abbreviation in the deleting session, and by ID in a new
        // session.
        assertNull(fresh.getUser("JS"));
        fresh.close();
        SBdb after = TestDb.login(host);
        assertNull(after.getUser(added.getUsrID()));
        after.close();
    }

    @Test
    void mergeMovesDonorDataToTargetAndDeletesDonor() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Userdef donor = db.addUser("DO", "Donor", "", Discipline.MICRO, Color.RED, "pw", 1);
        Userdef target = db.getUser("DEMO");
        int d = donor.getUsrID();
        Connection c = db.getDatabase();
        try (Statement stmt = c.createStatement()) {
            // Both analysts have analysis 1 of well 1; the donor's becomes analysis 2.
            stmt.executeUpdate("INSERT INTO ANALY_HDR (well_id,analy_id,disc_id,analyst,analy_no) VALUES (1,1,'M',1,1)");
            stmt.executeUpdate("INSERT INTO ANALY_HDR (well_id,analy_id,disc_id,analyst,analy_no) VALUES (1,2,'M'," + d + ",1)");
            // A blank donor comment beside the target's is dropped; one on its own moves over.
            stmt.executeUpdate("INSERT INTO BCMMNTS (well_id,interp_id,usamp_id,disc_id,analyst,comments) VALUES (1,0,1,'M',1,'target')");
            stmt.executeUpdate("INSERT INTO BCMMNTS (well_id,interp_id,usamp_id,disc_id,analyst,comments) VALUES (1,0,1,'M'," + d + ",' ')");
            stmt.executeUpdate("INSERT INTO BCMMNTS (well_id,interp_id,usamp_id,disc_id,analyst,comments) VALUES (1,0,2,'M'," + d + ",'donor')");
            stmt.executeUpdate("INSERT INTO WELLS (well_code,creator,modifier) VALUES ('TW-1'," + d + "," + d + ")");
            stmt.executeUpdate("INSERT INTO PREF_USER (user_id,pref_key,pref_value) VALUES (" + d + ",'k','v')");
        }

        db.mergeUsers(donor, target);
        db.commit();

        // Both headers now have analyst 1, the DEMO target's ID in these inserts. Ordering by
        // analy_no lists the target's row first, then the renumbered donor row.
        assertEquals("1,1;1,2;", rows(c, "SELECT analyst,analy_no FROM ANALY_HDR ORDER BY analy_no"));
        // Two comments remain. The blank donor comment for sample 1 is gone, and the donor's
        // sample 2 comment now has analyst 1.
        assertEquals("1,target;1,donor;", rows(c, "SELECT analyst,comments FROM BCMMNTS ORDER BY usamp_id"));
        assertEquals("1,1;", rows(c, "SELECT creator,modifier FROM WELLS"));
        // No preference row and no USERDEF row remain under the donor's ID.
        assertEquals("", rows(c, "SELECT * FROM PREF_USER WHERE user_id=" + d));
        assertEquals("", rows(c, "SELECT * FROM USERDEF WHERE user_id=" + d));
        db.close();
    }

    /** The rows of a query, columns joined by "," and each row ended by ";". */
    static String rows(Connection c, String sql) throws Exception {
        // An empty result gives "", which the merge test uses to assert that no rows are left. A
        // SQL NULL comes back from getString as null and is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement stmt = c.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++)
                    sb.append(rs.getString(i)).append(i < n ? "," : ";");
            }
        }
        return sb.toString();
    }
}
