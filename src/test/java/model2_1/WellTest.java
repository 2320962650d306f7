/*
 * Tests a well's life cycle and its depth units against a fresh H2 database from TestDb. The first
 * test adds two wells, lists and finds them, changes one well's code and header, and checks that a
 * taken code is refused before deleting it. The second test stores a sample and a marker, switches
 * the header to feet, and checks that the stored depths were converted. Each phase commits and
 * logs in again, so the assertions read stored data.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;

class WellTest {

    @TempDir
    Path dir;

    /**
     * Only the name is set; other header fields keep the values of a new WellHeader.
     */
    private static WellHeader header(String name) {
        WellHeader header = new WellHeader();
        header.setWellName(name);
        return header;
    }

    @Test
    void wellIsAddedListedUpdatedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = db.addWell("TW-1", header("Test well 1"));
        db.addWell("TW-0", header("Test well 0"));
        db.commit();
        int wellID = well.getWellID();
        db.close();

        db = TestDb.login(host);
        assertEquals(2, db.getnWells(0));
        // Sorting by code puts TW-0 before TW-1, even though TW-1 was added first.
        Iterator<Well> it = db.getWellIterator(0, WellManager.WELLSORT.CODE);
        assertEquals("TW-0", it.next().getWellCode());
        assertEquals(wellID, it.next().getWellID());
        Well found = db.getWell("TW-1");
        assertEquals("Test well 1", found.getWellName());

        // The changes go into a new WellHeader built from the current one, and update then gets it
        // together with the code.
        WellHeader changed = new WellHeader(found.getHeader());
        changed.setWellName("Renamed");
        changed.setTD(2500.0);
        // The code is given with spaces around it, and the reread finds it stored as "TW-2"; TW-1
        // can no longer be found.
        found.update(" TW-2 ", changed);
        SBException e = assertThrows(SBException.class,
                () -> found.update("TW-0", new WellHeader(found.getHeader())));
        assertEquals("Well of code: 'TW-0' already exists", e.getMessage());
        db.commit();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(wellID);
        assertEquals("TW-2", read.getWellCode());
        assertEquals("Renamed", read.getWellName());
        assertEquals(2500.0, read.getTD(), 1e-6);
        assertNull(db.getWell("TW-1"));

        // The deletion takes effect within the session with no commit: the well is gone and the
        // count drops to 1.
        db.deleteWell(read);
        assertNull(db.getWell(wellID));
        assertEquals(1, db.getnWells(0));
        db.close();
    }

    @Test
    void depthUnitsConvertTheWellsDepths() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = db.addWell("TW-1", header("Test well 1"));
        well.getSamples();
        // 30.48 m is 100 ft and 60.96 m is 200 ft, the depths expected after the switch to feet.
        well.addSample(30.48, 30.48, SampleType.CU, "s1");
        well.getMarkers();
        well.addMarker(60.96, "M1", Color.RED);
        db.commit();

        // The sample and marker just stored give the well depth data to convert.
        assertTrue(well.hasDepthData());
        WellHeader feet = new WellHeader(well.getHeader());
        feet.setWellUnits('F');
        // The header is set to feet first, and updateDepthUnits then converts the stored depths,
        // for example the sample's 30.48 to 100.0.
        well.update(well.getWellCode(), feet);
        well.updateDepthUnits();
        db.commit();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(well.getWellID());
        assertEquals('F', read.getWellUnits());
        assertEquals(100.0, read.getSamples().get(0).getTopDepth(), 1e-6);
        assertEquals(200.0, read.getMarkers().getList().get(0).getDepth(), 1e-6);
        db.close();
    }
}
