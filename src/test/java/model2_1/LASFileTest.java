/*
 * Reads a wrapped LAS 1.2 file, checks its curves, depth units and records, then writes it back
 * unwrapped and reads it again. A second test exports a well's depth/age nodes as an LAS file, and
 * a third imports one LAS curve into a well's stored curves. LAS is the input shared by the first
 * and third tests, and rows turns each record into a depth-first array so records compare as
 * lists.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LASFileTest {

    @TempDir
    Path dir;

    /**
     * Lines end in CRLF, and -999.25 marks a missing reading. The 1010 row comes first, but the
     * records are read back sorted by depth.
     */
    private static final String LAS = String.join("\r\n",
            "~VERSION INFORMATION",
            "VERS.   1.2: CWLS LOG ASCII STANDARD - VERSION 1.2",
            "WRAP.   YES: Multiple lines per depth step",
            "~WELL INFORMATION",
            "NULL.   -999.25 : NULL VALUE",
            "~CURVE INFORMATION",
            "# depth, then two curves",
            "DEPT.F      :  Depth",
            "GR  .GAPI   :  Gamma ray",
            "DT  .US/F   :  Sonic",
            "~A  DEPTH  GR  DT",
            "1010.0  55.5  -999.25",
            "1000.0  40.0  90.0",
            "1001.0  41.0  91.0",
            "1005.0",           // a wrapped row: its values follow on the next line
            "45.0  95.0",
            "1000.0  99.0  99.0", // same depth again: the first row is kept
            "");

    private Path lasFile() throws Exception {
        Path path = dir.resolve("in.las");
        Files.writeString(path, LAS);
        return path;
    }

    /**
     * Each array holds the depth first, then the curve values in curve order.
     */
    private static List<double[]> rows(LogFile las) {
        List<double[]> rows = new ArrayList<>();
        for (LogFile.LogValue v : las.getRecords()) {
            double[] row = new double[v.values.length + 1];
            row[0] = v.depth;
            System.arraycopy(v.values, 0, row, 1, v.values.length);
            rows.add(row);
        }
        return rows;
    }

    @Test
    void lasFileIsReadAndWrittenBack() throws Exception {
        LASFile las = new LASFile(lasFile().toString());
        // Curve indices start at 0 after the depth curve, and the .F on DEPT gives the depth units
        // F.
        assertEquals("GR", las.getMnem(0));
        assertEquals("DT", las.getMnem(1));
        assertEquals('F', las.depthUnits);
        List<double[]> rows = rows(las);
        // The five data rows, less the repeated 1000, leave four records in depth order: 1000,
        // 1001, 1005 and 1010.
        assertEquals(4, rows.size());
        assertEquals(List.of(1000.0, 40.0, 90.0), List.of(rows.get(0)[0], rows.get(0)[1], rows.get(0)[2]));
        assertEquals(List.of(1005.0, 45.0, 95.0), List.of(rows.get(2)[0], rows.get(2)[1], rows.get(2)[2]));

        Path out = dir.resolve("out.las");
        // The writer puts each depth on one line, so WRAP is NO. Reading that file back gives the
        // same four records, value for value.
        las.write(out.toString());
        String text = Files.readString(out);
        assertTrue(text.contains("WRAP.   NO : Multiple lines per depth step"), text);
        LASFile again = new LASFile(out.toString());
        assertEquals("DT", again.getMnem(1));
        List<double[]> rowsAgain = rows(again);
        assertEquals(4, rowsAgain.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(List.of(rows.get(i)[0], rows.get(i)[1], rows.get(i)[2]),
                    List.of(rowsAgain.get(i)[0], rowsAgain.get(i)[1], rowsAgain.get(i)[2]));
        }
    }

    @Test
    void depthAgeCurveIsExportedToLas() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = db.addWell("TW-1", new WellHeader());
        // The nodes are stored out of order in interpretation 0, with two at 200 m of different
        // ages.
        new LOCNode(200.0, 25.0, 0).store(db, well.getWellID(), 0);
        new LOCNode(100.0, 10.0, 0).store(db, well.getWellID(), 0);
        new LOCNode(200.0, 20.0, 0).store(db, well.getWellID(), 0);
        db.commit();
        well.loadInterps();
        well.loadInterp(well.getInterp(0));
        LOC loc = well.getInterp(0).getLOC();

        Path path = dir.resolve("age.las");
        // Writes the LOC as the curve AGE with depths in feet, each metre depth divided by 0.3048;
        // for example, 100 m becomes about 328.08 ft.
        new LASFile(path.toString(), db, loc, well, 'F', "UWI-1");
        LASFile las = new LASFile(path.toString());
        assertEquals("AGE", las.getMnem(0));
        assertEquals('F', las.depthUnits);
        List<double[]> rows = rows(las);
        assertEquals(3, rows.size());
        // in depth order, then age; the second node at 200 m is nudged down by 1 cm
        double[][] expected = {{100 / 0.3048, 10}, {200 / 0.3048, 20}, {200.01 / 0.3048, 25}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], rows.get(i)[0], 1e-3);
            assertEquals(expected[i][1], rows.get(i)[1], 1e-6);
        }
        db.close();
    }

    @Test
    void wellCurveIsImportedFromLasFile() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = db.addWell("TW-1", new WellHeader());
        LogDef dt = db.addLogDef("DT", "Sonic", "US/F", 40f, 140f, false, Color.WHITE, Color.BLUE, 0, 0, 1f,
                false, 0);
        LASFile las = new LASFile(lasFile().toString());
        // depth filter 2 drops 1001 (1 from 1000); the null value at 1010 is not stored
        Curve curve = new Curve(db, las, 'F', dt, 1, 2f, 'M', "imported");
        // The well's curve list is loaded before the new curve is added to it.
        well.getCurves();
        well.addCurve(curve);
        db.commit();
        int wellID = well.getWellID();
        db.close();

        SBdb fresh = TestDb.login(host);
        List<Curve> curves = fresh.getWell(wellID).getCurves().getCurves();
        assertEquals(1, curves.size());
        Curve read = curves.get(0);
        assertEquals("DT", read.getAbr());
        assertEquals("DT", read.getMnem());
        assertEquals("imported", read.getComments());
        // Only 1000 and 1005 remain, and the second point holds 95, the value read at 1005.
        assertEquals(2, read.getTrace().size());
        assertEquals(1000 * 0.3048, read.getTopDepth(), 1e-6);
        assertEquals(1005 * 0.3048, read.getBaseDepth(), 1e-6);
        assertEquals(95.0, read.getTrace().get(1).getValue(), 1e-6);
        fresh.close();
    }
}
