/*
 * Tests how events and composite standards are added, searched, updated, merged, deleted and
 * copied. Most tests close the database after committing and log in again with the same host
 * string, so the asserts read stored rows. Small helpers build a taxon through its category and
 * genus, a single event, and a standard that holds given events with CSU 100. autoMerge writes a
 * log file in the working directory, and the test deletes that file even when the merge throws.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import model2_1.api.Discipline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.InvalidFieldException;

class EventTest {

    @TempDir
    Path dir;

    /**
     * An event is linked to a species through a taxon, and a taxon needs a genus, which in turn
     * needs a category, so all three are added in that order.
     */
    private static Taxon taxon(SBdb db) throws Exception {
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        return db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides"));
    }

    private static SBEvent event(SBdb db, String name) throws Exception {
        return db.addSBEvent(new SBEvent.Builder().name(name).isSingle(true));
    }

    private static CompositeStandard standard(SBdb db, String name, SBEvent... events) throws Exception {
        // Each event becomes one standard event at CSU 100. The copy test later expects a max age
        // of 10 and age scale on from the arguments below.
        List<CompositeStandardEvent.Builder> builders = Stream.of(events)
                .map(e -> new CompositeStandardEvent.Builder().event(e).csu(100)).toList();
        return db.addCompositeStandard(name, 1, 10, 0, 1000, true, builders, null, 0);
    }

    @Test
    void eventsAreAddedSearchedAndUpdated() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon taxon = taxon(db);
        SBEvent top = db.addSBEvent(new SBEvent.Builder().name("Globigerina bulloides").isGenerate(true),
                "globigerina BULLOIDES");
        event(db, "Ash layer");
        // The update adds the taxon, a description and an abbreviation. It never sets isSingle,
        // and the event reads back as not single.
        db.updateSBEvent(top, new SBEvent.Builder().name("Globigerina bulloides").taxon(taxon).isGenerate(true)
                .desc("first and last").abr("GBUL"));
        // "ash layer" finds "Ash layer", so the assert expects the name lookup to ignore case.
        db.updateSBEventName(db.getSBEvent("ash layer"), "Ash bed");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        // The generate event is found by the species ID of its taxon.
        SBEvent read = fresh.getSBEventGenerate(taxon.getSpecID());
        assertEquals(top.getEvID(), read.getEvID());
        assertEquals("first and last", read.getEvDesc());
        assertEquals("GBUL", read.getAbr());
        assertFalse(read.isSingle());
        assertEquals(List.of(read), fresh.getSBEvents(taxon.getSpecID()));
        // The search pattern "ash%" matches only the renamed event, which shows that the new name
        // was stored.
        assertEquals(List.of("Ash bed"), SBEvent.search(fresh, "ash%").stream().map(SBEvent::getName).toList());
        assertEquals(2, fresh.getSBEvents(true).size());
        fresh.close();
    }

    @Test
    void mergeMovesStandardEventsToTarget() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        SBEvent donor = event(db, "Ash layer");
        SBEvent target = event(db, "Ash bed");
        CompositeStandard std = standard(db, "North Sea", donor);
        // The merge is expected to remove the donor and point the standard's event at the target.
        db.mergeEvents(donor, target);
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        assertNull(fresh.getSBEvent("Ash layer", true));
        CompositeStandard read = fresh.getCompositeStandard(std.getStdID());
        read.loadEvents();
        assertEquals(target.getEvID(), read.getEvents().get(0).getEvID());
        fresh.close();
    }

    @Test
    void deletedEventLeavesStandards() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        SBEvent ash = event(db, "Ash layer");
        SBEvent other = event(db, "Ash bed");
        CompositeStandard std = standard(db, "North Sea", ash, other);
        assertTrue(db.canDeleteSBEvent(ash));
        db.deleteSBEvent(ash);
        // Deleting an event also takes it out of the standard held in memory, and not only out of
        // the stored rows.
        assertEquals(List.of(other), std.getEvents().stream().map(CompositeStandardEvent::getEvent).toList());
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        assertNull(fresh.getSBEvent(ash.getEvID()));
        CompositeStandard read = fresh.getCompositeStandard("north sea");
        read.loadEvents();
        assertEquals(1, read.getEvents().size());
        fresh.close();
    }

    @Test
    void autoMergeJoinsGeneratedEventsToTheirGenerateEvent() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon taxon = taxon(db);
        // This event is the generate event for the taxon; the two events below share its name and
        // taxon and are marked as generated from well data.
        SBEvent good = db.addSBEvent(new SBEvent.Builder().name("Globigerina bulloides").taxon(taxon).isGenerate(true));
        SBEvent.Builder generated = new SBEvent.Builder().name("Globigerina bulloides").taxon(taxon)
                .desc("Generated from well data");
        SBEvent used = db.addSBEvent(generated);
        // The same builder is added twice, giving two generated events, and one of them is used by
        // a standard.
        db.addSBEvent(generated);
        CompositeStandard std = standard(db, "North Sea", used);
        db.commit();
        int n;
        try {
            n = SBEvent.autoMerge(db);
        } finally {
            // The log is removed in finally, so a failed merge leaves no file in the working
            // directory.
            deleteMergeLog();
        }
        db.commit();
        db.close();

        // Both generated events are merged into the generate event, which leaves only it for the
        // species. The standard now points at it.
        assertEquals(2, n);
        SBdb fresh = TestDb.login(host);
        assertEquals(List.of(good.getEvID()), fresh.getSBEvents(taxon.getSpecID()).stream().map(SBEvent::getEvID).toList());
        CompositeStandard read = fresh.getCompositeStandard(std.getStdID());
        read.loadEvents();
        assertEquals(good.getEvID(), read.getEvents().get(0).getEvID());
        fresh.close();
    }

    /** autoMerge writes its log in the working directory. */
    private static void deleteMergeLog() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(""))) {
            // Only files whose names end in " Event Merge Log.txt" are deleted; the try block
            // closes the directory stream.
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(" Event Merge Log.txt")).toList()) {
                Files.delete(file);
            }
        }
    }

    @Test
    void compositeStandardIsStoredCopiedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        SBEvent ash = event(db, "Ash layer");
        CompositeStandard std = standard(db, "North Sea", ash);
        // A second standard whose name differs only in case is rejected.
        assertThrows(InvalidFieldException.class, () -> standard(db, "NORTH SEA"));
        CompositeStandard copy = db.copyCompositeStandard(std, "North Sea 2");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        CompositeStandard read = fresh.getCompositeStandard("North Sea 2");
        assertEquals(copy.getStdID(), read.getStdID());
        assertEquals(10, read.getMaxAge());
        assertTrue(read.isAgeScale());
        read.loadEvents();
        // The event in the copied standard is expected to be the same instance the database
        // returns for that ID.
        assertSame(fresh.getSBEvent(ash.getEvID()), read.getEvents().get(0).getEvent());
        assertEquals(100, read.getEvents().get(0).getCSU());
        // Deleting the original leaves the copy in place, so the copy has its own rows.
        fresh.deleteCompositeStandard(fresh.getCompositeStandard("North Sea"));
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertEquals(List.of("North Sea 2"), after.getCompositeStandards().stream().map(CompositeStandard::getName).toList());
        after.close();
    }

    @Test
    void singleEventTurnsIntoATopBeforeStandardsAreLoaded() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        standard(db, "Std", event(db, "Ash layer"));
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        SBEvent.Builder builder = new SBEvent.Builder().name("Ash layer").isSingle(false);
        // The flag is set as a field on the builder. When the event stops being single, it makes
        // the standard's event a top (F). The fresh login means the standard has not been loaded
        // yet.
        builder.updateSingleToTops = true;
        fresh.updateSBEvent(fresh.getSBEvent("Ash layer"), builder);
        assertEquals("F;", UserTest.rows(fresh.getDatabase(), "SELECT ev_type FROM CMPSTDEV"));
        fresh.close();
    }
}
