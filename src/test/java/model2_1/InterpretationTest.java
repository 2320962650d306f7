/*
 * Checks interpretations. A name must be unique regardless of case, an interpretation can be
 * renamed and deleted, and every kind of interpreted well data can be stored under one, then read
 * back or seen gone after a new login. Each test makes a database in its temporary folder, works
 * in one session, closes it and logs in again on the same host. That way the asserts see only what
 * was committed. storeInterpretedData builds the shared data and load reopens it in a later
 * session.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.IGDIntervalZone.Boundary;
import model2_1.api.Discipline;
import util.InvalidFieldException;
import util.SBException;

class InterpretationTest {

    @TempDir
    Path dir;

    @Test
    void interpretationIsCreatedRenamedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        InterpHdr hdr = db.addInterp("Version A", null);
        // Names compare without case, so 'VERSION a' clashes with 'Version A'.
        assertThrows(InvalidFieldException.class, () -> db.addInterp("VERSION a", null));
        // setDescription returns true when the name changes and false when it is set again to the
        // same text.
        assertTrue(hdr.setDescription("Version B"));
        assertFalse(hdr.setDescription("Version B"));
        // Interpretation 0 cannot be deleted.
        assertThrows(SBException.class, () -> db.deleteInterp(0));
        int interpID = hdr.getInterpID();
        db.close();

        SBdb fresh = TestDb.login(host);
        // After the rename, a lookup by name finds the interpretation regardless of case.
        assertEquals(interpID, fresh.getInterp("version b").getInterpID());
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well well = fresh.addWell("TW-1", header);
        // The well's sample list is loaded before a sample is added to it.
        well.getSamples();
        Sample sample = well.addSample(100.0, 100.0, SampleType.CU, "a");
        // A fault in the interpretation makes findWells list the well by name and ID with the
        // Disconformities label.
        new Fault(fresh, sample, Boundary.FAULT, well.getWellID(), 5.0, "F1", interpID);
        assertEquals(List.of("Test well 1 (TW-1) - Disconformities"), fresh.getInterp(interpID).findWells());
        // The deletion is committed, so a later session neither finds the interpretation nor has
        // it loaded for the well.
        fresh.deleteInterp(interpID);
        fresh.commit();
        assertNull(fresh.getInterp(interpID));
        fresh.close();

        SBdb again = TestDb.login(host);
        assertNull(again.getInterp(interpID));
        Well read = again.getWell(well.getWellID());
        read.loadInterps();
        assertFalse(read.hasInterpLoaded(interpID));
        again.close();
    }

    /**
     * Stores zones, an env interval, a biostrat comment, an interval comment, a disconformity,
     * depth/age nodes and a sequence pick in interpretation interpID of a new well; returns the well.
     */
    private static Well storeInterpretedData(SBdb db, int interpID) throws Exception {
        Well well = db.addWell("TW-1", new WellHeader());
        int wellID = well.getWellID();
        well.getSamples();
        Sample s1 = well.addSample(100.0, 100.0, SampleType.CU, "a");
        Sample s2 = well.addSample(150.0, 150.0, SampleType.CU, "b");
        Sample s3 = well.addSample(200.0, 200.0, SampleType.CU, "c");
        Sample s4 = well.addSample(250.0, 250.0, SampleType.CU, "d");
        // The well's interpretations are loaded before getAddInterp fetches or adds this one.
        well.loadInterps();
        WellInterp interp = well.getAddInterp(db.getInterp(interpID));
        // Zone X runs from s1 to s2 in scheme 4.
        interp.addZone(new IGDIntervalZone.Builder(db, 4, s1, s2, 2, 7).uppInf("Zone X"), well);
        // a zone of the same scheme and level may touch another but not overlap it
        assertThrows(InvalidFieldException.class,
                () -> interp.addZone(new IGDIntervalZone.Builder(db, 4, s1, s3, 2, 7).uppInf("Zone Y"), well));
        // s2 to s3 shares only the sample s2 with Zone X, so it is accepted.
        interp.addZone(new IGDIntervalZone.Builder(db, 4, s2, s3, 2, 7).uppInf("Zone Y"), well);
        // An env interval of scheme 3 from s1 to s3.
        new IGDIntervalEnv.Builder(db, s1, s3, 3).up(2).ud(1).lp(4).ld(5).build(wellID, interpID, null);
        // A biostrat comment by the current user from s2 to s3.
        new Biocom.Builder(db, Discipline.MICRO, db.getUser().getUsrID(), s2, "rare forams").baseSample(s3)
                .build(wellID, interpID);
        // This comment is bounded by depths 110 and 140 rather than by samples.
        new Intcom.Builder(db, 3, 110.0).baseDepth(140.0).comments("barren").build(wellID, interpID);
        // A disconformity at s4.
        new Fault(db, s4, Boundary.UNCONFORMITY, wellID, 12.5, "U1", interpID);
        // Two depth/age nodes, which are read back later as the interpretation's LOC.
        new LOCNode(100.0, 10.0, 0).store(db, wellID, interpID);
        new LOCNode(200.0, 20.0, 0).store(db, wellID, interpID);
        // getAddIGDScheme returns the ID of a type-10 scheme, fetching or creating it, and the
        // scheme itself is then loaded by that ID.
        IGDScheme seq = db.getIGDScheme(db.getAddIGDScheme("Sequences", 10, ' '));
        Surface mfs = seq.addSurface(new Surface.Builder(db).name("MFS 1").type(Surface.SurfaceType.MFS).age(15));
        // the model reads sequence picks but has no code that writes one
        try (PreparedStatement p = db.getDatabase().prepareStatement(
                "INSERT INTO SQPICK (well_id,interp_id,samp_id,surface_id) VALUES (?,?,?,?)")) {
            p.setInt(1, wellID);
            p.setInt(2, interpID);
            p.setInt(3, s2.getSampID());
            p.setInt(4, mfs.getSurfaceID());
            p.executeUpdate();
        }
        // Committing lets the next session see every row stored above.
        db.commit();
        return well;
    }

    /** Loads interpretation interpID of the well in a new session. */
    private static WellInterp load(SBdb db, int wellID, int interpID) throws Exception {
        // A new session has nothing loaded, so loadInterps, getAddInterp and loadInterp run in
        // that order to fill the interpretation from stored rows.
        Well well = db.getWell(wellID);
        well.loadInterps();
        WellInterp interp = well.getAddInterp(db.getInterp(interpID));
        well.loadInterp(interp);
        return interp;
    }

    @Test
    void wellInterpretedDataIsStoredAndReadBack() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        int interpID = db.addInterp("Version A", null).getInterpID();
        Well well = storeInterpretedData(db, interpID);
        int wellID = well.getWellID();
        // These sample objects come from the first session, and only their IDs are used after it
        // closes.
        Sample s3 = well.getSamples().get(2);
        Sample s4 = well.getSamples().get(3);
        db.close();

        SBdb fresh = TestDb.login(host);
        Well read = fresh.getWell(wellID);
        read.loadInterps();
        assertTrue(read.hasInterpLoaded(interpID));
        WellInterp ri = load(fresh, wellID, interpID);
        // Zones come back in depth order, with Zone X's base sample reloaded at depth 150.
        List<IGDIntervalZone> zones = ri.getIGDList(4);
        assertEquals(2, zones.size());
        assertEquals("Zone X", zones.get(0).toString());
        assertEquals(150.0, zones.get(0).getBaseSample().getDepth(), 1e-9);
        assertEquals("Zone Y", zones.get(1).toString());
        IGDIntervalEnv env = ri.getEnvs().get(0);
        assertEquals(List.of(3, 2, 2, 4, 5), List.of(env.getSchID(), env.getUp(), env.getUd(), env.getLp(), env.getLd()));
        Biocom comment = ri.getComments('M').get(0);
        assertEquals("rare forams", comment.getText());
        assertEquals(s3.getSampID(), comment.getBaseID());
        Intcom intcom = ri.getIntcoms().get(0);
        assertEquals(List.of(110.0, 140.0), List.of(intcom.getTopDepth(), intcom.getBaseDepth()));
        assertEquals("barren", intcom.getComments());
        // The fault shows as the DTFAULTS flag on s4 in the reloaded well.
        assertEquals(SBdb.DTFAULTS, ri.hasSampleIGD(read.getSample(s4.getSampID())));
        assertEquals("MFS 1", ri.getSQPicks().get(0).toString());
        // Nodes iterate in depth order, so the ages come back as 10, then 20.
        Iterator<LOCNode> nodes = ri.getLOC().getNodeIterator();
        assertEquals(10.0, nodes.next().getAge(), 1e-9);
        assertEquals(20.0, nodes.next().getAge(), 1e-9);
        fresh.close();
    }

    @Test
    void wellInterpretedDataIsDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        int interpID = db.addInterp("Version A", null).getInterpID();
        Well well = storeInterpretedData(db, interpID);
        int wellID = well.getWellID();
        db.close();

        SBdb fresh = TestDb.login(host);
        WellInterp ri = load(fresh, wellID, interpID);
        // Each kind is deleted through its own delete method with the well and interpretation IDs,
        // in the session that loaded it.
        for (IGDIntervalZone zone : ri.getIGDList(4)) {
            zone.delete(wellID, interpID, null);
        }
        ri.getEnvs().get(0).delete(wellID, interpID);
        ri.getComments().get(0).delete(wellID, interpID);
        ri.getIntcoms().get(0).delete(wellID, interpID);
        Well read = fresh.getWell(wellID);
        // Fault.load fetches the disconformity at s4's sample ID so it can be deleted.
        Fault.load(fresh, read, interpID, read.getSamples().get(3).getSampID(), null).delete(wellID, interpID, null);
        for (Iterator<LOCNode> it = ri.getLOC().getNodeIterator(); it.hasNext();) {
            LOCNode node = it.next();
            node.depth += 5; // an edited node is still deleted under the key it was stored with
            node.delete(fresh, wellID, interpID);
        }
        fresh.commit();
        fresh.close();

        SBdb again = TestDb.login(host);
        WellInterp left = load(again, wellID, interpID);
        assertTrue(left.getIGDList(4).isEmpty());
        assertTrue(left.getEnvs().isEmpty());
        assertTrue(left.getComments().isEmpty());
        assertTrue(left.getIntcoms().isEmpty());
        // With the fault gone, s4 carries no flags.
        assertEquals(0, left.hasSampleIGD(again.getWell(wellID).getSamples().get(3)));
        // With no nodes left, the interpretation has no LOC.
        assertNull(left.getLOC());
        assertEquals(1, left.getSQPicks().size()); // the model has no code that deletes a pick
        again.close();
    }
}
