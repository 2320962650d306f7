/*
 * Checks that an age curve read from a text file of age and value pairs is stored, read back,
 * interpolated and deleted, and how that file is parsed. The first test closes and reopens the
 * database between steps, so every read comes from stored rows. The last test adds a unique key on
 * the trace table to check that a failed row insert makes the whole store fail.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgeCurveTest {

    @TempDir
    Path dir;

    @Test
    void curveFromFileIsStoredInterpolatedAndDeleted() throws Exception {
        // The returned host string lets later logins reopen this same database.
        String host = TestDb.create(dir);
        File file = dir.resolve("curve.txt").toFile();
        // pairs on one line, mixed delimiters, a one-token line and a blank line skipped
        Files.writeString(file.toPath(), "10 2, 20;6\n30\t1\nskip\n\n40 3\n");
        SBdb db = TestDb.login(host);
        AgeCurve curve = new AgeCurve(file, "Sea level", "m", Color.BLUE, AgeCurve.STYLE_SOLID, 1.5f, 0);
        db.addAgeCurve(curve);
        db.commit();
        int curveID = curve.getCurveID();
        // Closing and logging in again makes the asserts below read the stored rows, not the
        // objects in memory.
        db.close();

        SBdb fresh = TestDb.login(host);
        AgeCurve read = fresh.getAgeCurve(curveID);
        assertEquals("Sea level", read.getTitle());
        assertEquals(Color.BLUE, read.getColour());
        assertEquals(4, read.getTrace().size());
        assertEquals(10.0, read.getYoungest(), 1e-9);
        assertEquals(40.0, read.getOldest(), 1e-9);
        // 15 lies halfway from 10 to 20, so the value is 2 + (6 - 2) * 0.5 = 4.
        assertEquals(4.0, read.getValue(15), 1e-9);  // between (10,2) and (20,6)
        // Straight interpolation would give about 5.998; the point at 20 is returned exactly
        // instead.
        assertEquals(6.0, read.getValue(19.995), 1e-9); // within 0.01 of a point
        assertEquals(0.0, read.getValue(50), 1e-9);  // beyond the last point
        // Only the points at 20 (6) and 30 (1) lie inside 15 to 35, so the minimum is 1.
        assertEquals(1.0, read.getMin(15.0, 35.0), 1e-9);
        assertEquals(6.0, read.getMax(null, 35.0), 1e-9); // one bound only: every point counts

        fresh.deleteAgeCurve(curveID);
        fresh.commit();
        fresh.close();
        SBdb again = TestDb.login(host);
        assertNull(again.getAgeCurve(curveID));
        again.close();
    }

    @Test
    void lineWithOddTokenCountKeepsItsPairs() throws Exception {
        File file = dir.resolve("curve.txt").toFile();
        // "10 2" makes one pair and the trailing 0.5 is dropped; "20 6" makes the second pair.
        Files.writeString(file.toPath(), "10 2 0.5\n20 6\n");
        AgeCurve curve = new AgeCurve(file, "Sea level", "m", Color.BLUE, AgeCurve.STYLE_SOLID, 1.5f, 0);
        assertEquals(2, curve.getTrace().size());
    }

    @Test
    void traceRowThatCannotBeStoredFailsTheStore() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        // a database that keys the trace on its age
        db.getDatabase().createStatement().executeUpdate("ALTER TABLE AGE_TRACE ADD UNIQUE (curve_id, age)");
        File file = dir.resolve("curve.txt").toFile();
        Files.writeString(file.toPath(), "10 2\n10 3\n");
        AgeCurve curve = new AgeCurve(file, "Sea level", "m", Color.BLUE, AgeCurve.STYLE_SOLID, 1.5f, 0);
        assertThrows(SQLException.class, () -> db.addAgeCurve(curve));
        db.close();
    }
}
