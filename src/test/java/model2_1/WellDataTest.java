/*
 * Tests the per-well data that Well holds: cores and core shift, casing points, seismic markers,
 * deviation survey, TWT, bathymetry and lithology intervals. Each test builds a fresh H2 database,
 * writes through the model, commits, closes and logs in again, so its assertions read stored rows
 * rather than the objects it just edited. Rows with no model writer go in through insert, which is
 * always called while no SBdb session is open. Before adding to a list, the tests call its getter
 * so that list is loaded first.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;
import util.SbugsCompoundEdit;

class WellDataTest {

    @TempDir
    Path dir;

    /**
     * Rows the model layer reads but offers callers no writer for: cores, deviation survey and
     * TWT are written only by the workspace copy of Well (storeCores, storeTVD, storeTWT), whose
     * caller is not in the first commit; the lithology dictionary is given data.
     */
    private static void insert(String host, String sql, Object[]... rows) throws Exception {
        // Opens its own JDBC connection with the same login; the host string already carries the
        // NON_KEYWORDS setting from TestDb.create. JDBC connections auto-commit by default, so the
        // rows are there for the next login.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + host, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // Parameters are 1-based, hence i + 1; each row gives its values in
                    // placeholder order.
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    @Test
    void coresAndCoreShiftCorrectCoreDepths() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        // The one core sample sits at 1010, the boundary between the two cores inserted below.
        well.addSample(1010.0, 1010.0, SampleType.CO, "core");
        db.commit();
        int wellID = well.getWellID();
        db.close();
        insert(host, "INSERT INTO CORES (well_id,top_depth,base_depth,corenum) VALUES (?,?,?,?)",
                new Object[] {wellID, 1000.0, 1010.0, "1"}, new Object[] {wellID, 1010.0, 1020.0, "2"});

        db = TestDb.login(host);
        Well read = db.getWell(wellID);
        assertEquals(2, read.getCores().getList().size());
        // 1005 lies inside core 1 (1000-1010). The shared boundary 1010 is reported as core 2, and
        // 1030 lies outside both cores and gives "".
        assertEquals("1", read.getCoreNumber(1005.0));
        assertEquals("2", read.getCoreNumber(1010.0));
        assertEquals("", read.getCoreNumber(1030.0));

        // A new Coreshift built from the well's current one gets the added points, and
        // updateCoreShift then stores it.
        Coreshift shift = new Coreshift(read.getCoreShift());
        shift.add(wellID, 1020.0, 3.0f);
        shift.add(wellID, 1000.0, 1.0f);
        read.updateCoreShift(shift);
        // Core 1 is deleted in the same transaction as the shift update, so one core and two shift
        // points are read back.
        read.deleteCoredIntervals(List.of(read.getCores().getList().get(0)));
        db.commit();
        db.close();

        db = TestDb.login(host);
        read = db.getWell(wellID);
        assertEquals(1, read.getCores().getList().size());
        assertEquals(2, read.getCoreShift().getSize());
        Sample s = read.getSamples().get(0);
        // With +1 at 1000 and +3 at 1020, the sample at 1010 corrects to 1012, halfway between the
        // two shifts. With false as the second argument, the raw 1010 comes back.
        assertEquals(1012.0, read.getDepth(s, true, false), 1e-6);
        assertEquals(1010.0, read.getDepth(s, false, false), 1e-6);
        // Outside the shift points, the nearest end shift holds: 1030 gets +3 to become 1033, and
        // 990 gets +1 to become 991.
        assertEquals(1033.0, read.getCorrectedDepth(1030.0), 1e-6);
        assertEquals(991.0, read.getCorrectedDepth(990.0), 1e-6);
        db.close();
    }

    @Test
    void casingPointsKeepDepthAndDiameterOrder() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        well.getCasing();
        // Deeper points need smaller diameters. 9 5/8 at 1500 and 13 3/8 at 500 satisfy this, even
        // though they are added deepest first.
        well.addCasingPoint(1500.0, "9 5/8");
        well.addCasingPoint(500.0, "13 3/8");
        // The 7 at 1000 lies between the two points but is smaller than the deeper 9 5/8, so it
        // breaks the order.
        SBException e = assertThrows(SBException.class, () -> well.addCasingPoint(1000.0, "7"));
        // The message is the fixed text with the point's toString appended directly, with no
        // separator.
        assertEquals("Casing point not in descending diameter" + new CasingPoint(1000.0, "7"), e.getMessage());
        // A second point at depth 500 is refused too.
        assertThrows(SBException.class, () -> well.addCasingPoint(500.0, "20"));
        // The diameter list is copied into an ArrayList before the append, and
        // storeCasingDiameters then stores the whole list.
        List<String> diameters = new ArrayList<>(db.getCasingDiameters());
        diameters.add("2 7/8");
        db.storeCasingDiameters(diameters);
        db.commit();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(well.getWellID());
        List<String> stored = db.getCasingDiameters();
        assertEquals("2 7/8", stored.get(stored.size() - 1));
        Casing casing = read.getCasing();
        assertEquals(2, casing.getSize());
        // Points are read back in depth order, so index 0 is the shallow 13 3/8 point; after it is
        // deleted, only the 1500 point remains.
        assertEquals("13 3/8", casing.getCasingPoint(0).getDiameter());
        read.deleteCasingPoints(List.of(casing.getCasingPoint(0)));
        db.commit();
        db.close();

        db = TestDb.login(host);
        casing = db.getWell(well.getWellID()).getCasing();
        assertEquals(1, casing.getSize());
        assertEquals(1500.0, casing.getCasingPoint(0).getDepth(), 1e-6);
        db.close();
    }

    @Test
    void deeperCasingPointWithLargerDiameterIsRefused() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        well.getCasing();
        well.addCasingPoint(500.0, "13 3/8");
        // A deeper point with a larger diameter throws, and the casing still holds its one point.
        assertThrows(SBException.class, () -> well.addCasingPoint(1500.0, "20"));
        assertEquals(1, well.getCasing().getSize());
        db.close();
    }

    @Test
    void markersAreAddedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        well.getMarkers();
        well.addMarker(1200.0, "Top chalk", Color.GREEN);
        well.addMarker(900.0, "Base tertiary", Color.RED);
        // A depth only 0.001 from an existing marker is refused.
        assertThrows(SBException.class, () -> well.addMarker(1200.001, "Again", Color.BLUE));
        db.commit();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(well.getWellID());
        Markers markers = read.getMarkers();
        assertEquals(2, markers.getSize());
        // Markers are read back sorted by depth, so the 900 marker is index 0 even though it was
        // added second.
        assertEquals("Base tertiary", markers.get(0).getName());
        assertEquals(Color.GREEN, markers.get(1).getColour());
        read.deleteMarkers(List.of(markers.get(0)));
        db.commit();
        db.close();

        db = TestDb.login(host);
        markers = db.getWell(well.getWellID()).getMarkers();
        assertEquals(1, markers.getSize());
        assertEquals("Top chalk", markers.get(0).getName());
        db.close();
    }

    @Test
    void deviationSurveyTwtAndBathymetryAreRead() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        IPSBathy bathy = well.getIPSBathy();
        // IPSBathyDepth is an inner class, so points are made through the bathy instance. They are
        // given deepest first, and store writes them for this well.
        bathy.store(db, well.getWellID(), List.of(bathy.new IPSBathyDepth(1100.0, 0.5, 200.0, 150.0, 1, 2, 3, 4, 10),
                bathy.new IPSBathyDepth(1000.0, 0.4, 100.0, 90.0, 1, 1, 1, 1, 4)));
        db.commit();
        int wellID = well.getWellID();
        db.close();
        // Two rows have isplan 'N' and one has 'Y'. getTVDlist(false) reads back only the 'N'
        // rows, sorted so 1000 comes first, and getTVDlist(true) reads back the 3000 row.
        insert(host, "INSERT INTO WELLTVD (well_id,ddepth,tvdepth,incrvs,isplan) VALUES (?,?,?,?,?)",
                new Object[] {wellID, 2000.0, 1900.0, 0.0, "N"}, new Object[] {wellID, 1000.0, 1000.0, 0.0, "N"},
                new Object[] {wellID, 3000.0, 2500.0, 0.0, "Y"});
        insert(host, "INSERT INTO WELLTWT (well_id,ddepth,twt) VALUES (?,?,?)",
                new Object[] {wellID, 1500.0, 1.2}, new Object[] {wellID, 500.0, 0.4});

        db = TestDb.login(host);
        Well read = db.getWell(wellID);
        List<TVDepth> tvd = read.getTVDlist(false).getList();
        assertEquals(2, tvd.size());
        assertEquals(1000.0, tvd.get(0).getDDepth(), 1e-6);
        assertEquals(3000.0, read.getTVDlist(true).getList().get(0).getDDepth(), 1e-6);
        // The project holds one well, so getProjectBaseDepth(true, 0) returns that same Well
        // object.
        assertSame(read, db.getProjectBaseDepth(true, 0));
        TWTList twt = read.getTWTlist();
        // TWT points are read back in depth order, so the 500 point inserted second is first.
        assertEquals(500.0, twt.get(0).getDepth(), 1e-6);
        assertEquals(1500.0, twt.get(1).getDepth(), 1e-6);
        List<IPSBathy.IPSBathyDepth> points = read.getIPSBathy().get();
        assertEquals(2, points.size());
        // Bathymetry points are also sorted by depth, so the 1100 point, stored first, comes back
        // at index 1 with getDivrs 0.5 and getTotal 10.
        assertEquals(1000.0, points.get(0).getDepth(), 1e-6);
        assertEquals(0.5, points.get(1).getDivrs(), 1e-6);
        assertEquals(10, points.get(1).getTotal());
        db.close();
    }

    @Test
    void lithologyIntervalsMergeAndUndo() throws Exception {
        String host = TestDb.create(dir);
        // The dictionary rows go in before the session opens, and getLithology then finds codes
        // 1001 and 1002.
        insert(host, "INSERT INTO LITHDESC (lith_id,descr,type,sort_order) VALUES (?,?,?,?)",
                new Object[] {1001, "Sandstone", "L", 1}, new Object[] {1002, "Shale", "L", 2});
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        Lithology sand = db.getLithdesc().getLithology(1001);
        Lithology shale = db.getLithdesc().getLithology(1002);
        well.getLithIntervals();
        well.addLithInterval(sand, 100.0, 110.0);
        // The top and base are given reversed, 120 over 110, next to the first sand interval. The
        // reread shows the two sand pieces as one interval.
        well.addLithInterval(sand, 120.0, 110.0);
        well.addLithInterval(shale, 130.0, 140.0);
        // The edit moves the boundary at 120 down to 125, and doEdits applies it.
        SbugsCompoundEdit drag = well.updateLithInterval(120.0, 125.0);
        drag.doEdits();
        // Index 1 is the shale interval. The replacement with sand is undone at once, so the shale
        // stays.
        SbugsCompoundEdit replace = (SbugsCompoundEdit) well.updateLithInterval(
                (LithInterval) well.getLithIntervals().get(1), sand);
        replace.undo();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(well.getWellID());
        List<LithBase> liths = read.getLithIntervals();
        // Two intervals are read back: sand from 100 to 125, and shale (code 1002) as the undo
        // restored it. This holds even though the test never calls commit.
        assertEquals(2, liths.size());
        assertEquals(100.0, liths.get(0).getTopDepth(), 1e-6);
        assertEquals(125.0, ((LithInterval) liths.get(0)).getBaseDepth(), 1e-6);
        assertEquals(1002, liths.get(1).getLithCode());
        db.close();
    }

    @Test
    void markerWithoutAColourIsStored() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        well.getMarkers();
        // The marker's colour may be null, and it reads back as null.
        well.addMarker(1200.0, "Top chalk", null);
        db.commit();
        db.close();

        db = TestDb.login(host);
        SeismicMarker read = db.getWell(well.getWellID()).getMarkers().get(0);
        assertEquals("Top chalk", read.getName());
        assertNull(read.getColour());
        db.close();
    }
}
