/*
 * Round-trips the kinds of scheme held by SBdb: abundance, environment, synonym, taxon group and
 * group set, overlay and source matching. Most tests create objects through the first login,
 * change them, commit and close. They then check the objects from a second login and delete them,
 * so that a third login finds them gone. The helpers build abundance schemes in memory and put a
 * category, genus and taxa into the database.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import model2_1.api.Discipline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;

class SchemeTest {

    @TempDir
    Path dir;

    /**
     * Builds an unsaved scheme whose classes get low bounds 5, 10, 15 and positions 1, 2, 3 in
     * order; for R and C that gives R at 5 and 1, and C at 10 and 2.
     */
    private static AbnScheme abnScheme(String name, String... abrs) throws Exception {
        // The cast picks the constructor overload that takes an AbnScheme, passing null.
        AbnScheme scheme = new AbnScheme((AbnScheme) null);
        scheme.setName(name);
        for (int i = 0; i < abrs.length; i++) {
            scheme.addClass(abrs[i], abrs[i] + " class", (i + 1) * 5, i + 1);
        }
        return scheme;
    }

    /**
     * Adds category FOR and genus Globigerina, then one taxon per species name; the category is
     * added on every call, so each test calls this once.
     */
    private static Taxon[] taxa(SBdb db, String... species) throws Exception {
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon[] taxa = new Taxon[species.length];
        for (int i = 0; i < species.length; i++) {
            taxa[i] = db.addTaxon(new Taxon.Builder().genus(genus).species(species[i]));
        }
        return taxa;
    }

    @Test
    void abnSchemesAreStoredUpdatedMergedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        AbnScheme first = abnScheme("Counts", "R", "C");
        db.addAbnScheme(first);
        AbnScheme second = abnScheme("Default Abundance Scheme", "F");
        db.addAbnScheme(second);
        // After the scheme with this name is added, getDefaultAbnScheme returns that same object.
        assertSame(second, db.getDefaultAbnScheme());
        AbnScheme edit = new AbnScheme(first);
        edit.addClass("A", "Abundant", 20, 3);
        // The copy gets a third class A at bound 20, and the original is updated from it; read
        // back, A is entry 2 counting from 0.
        first.update(edit);
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        AbnScheme read = fresh.getAbnScheme(first.getID(), false);
        assertEquals(3, read.getNClasses());
        assertEquals("A", read.getEntry(2));
        assertEquals(20, read.getLowBound(2));
        // Merging second into read leaves read as the only scheme and makes it the default, as
        // second was before.
        fresh.mergeAbnScheme(read, fresh.getAbnScheme(second.getID(), false));
        assertEquals(List.of(read), fresh.getAbnSchemes());
        assertSame(read, fresh.getDefaultAbnScheme());
        fresh.deleteAbnScheme(read);
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getAbnSchemes().isEmpty());
        // With no schemes left there is no default.
        assertNull(after.getDefaultAbnScheme());
        after.close();
    }

    @Test
    void envSchemeIsStoredUpdatedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        EnvScheme scheme = new EnvScheme(db, 0, "Bathymetry");
        scheme.addRow();
        scheme.setTerm(0, "Shelf");
        scheme.addRow();
        scheme.setTerm(1, "Slope");
        scheme.setColour(1, Color.BLUE);
        db.addEnvScheme(scheme);
        // A second scheme with the same name is refused.
        assertThrows(SBException.class, () -> db.addEnvScheme(new EnvScheme(db, 0, "Bathymetry")));
        EnvScheme edit = EnvScheme.createCopy(scheme, db);
        edit.addRow();
        edit.setTerm(2, "Basin");
        scheme.update(edit);
        // No commit comes before close, yet the next login finds the scheme with its update.
        db.close();

        SBdb fresh = TestDb.login(host);
        EnvScheme read = fresh.getEnvScheme("Bathymetry");
        // Terms were set at indices 0 to 2 but are read at 1 to 3: Slope and its blue are at 2,
        // and basin matches Basin at 3 with case ignored.
        assertEquals(3, read.getNClasses());
        assertEquals("Slope", read.getTerm(2));
        assertEquals(Color.BLUE, read.getColour(2));
        assertEquals(3, read.getTermIndex("basin"));
        fresh.deleteEnvScheme(read);
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getEnvSchemes().isEmpty());
        after.close();
    }

    @Test
    void synonymSchemeKeepsSynonymsOfPreferredTerm() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon[] t = taxa(db, "bulloides", "praebulloides", "falconensis");
        SynonymScheme scheme = db.addSynonymScheme("Kennett");
        // t[0] becomes the preferred term, with t[1] and t[2] as its synonyms in the Kennett
        // scheme.
        db.updateSynonymy(scheme.getSchID(), t[1], t[0], new ArrayList<>(List.of(t[1], t[2])));
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        SynonymScheme read = fresh.getSynSch(scheme.getSchID());
        assertEquals("Kennett", read.getName());
        // There are two schemes after Kennett is added and one after it is deleted, so the new
        // database starts with one.
        assertEquals(2, fresh.getSynSchemes().size());
        assertEquals(2, fresh.getSynonymy(read.getSchID(), t[0].getSpecID()).size());
        assertEquals(t[0].getSpecID(), fresh.getTaxon(t[2].getSpecID()).getPreferred(read.getSchID()).getSpecID());
        fresh.deleteSynonymScheme(read);
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertEquals(1, after.getSynSchemes().size());
        after.close();
    }

    @Test
    void taxonGroupsAndGroupSetsAreStored() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon[] t = taxa(db, "bulloides", "praebulloides");
        TxGroup group = db.addTxGroup("Planktonics", "PL", 0, 0);
        group.addTaxa(List.of(t[0], t[1]));
        group.addGenera(List.of(t[0].getGenus()));
        TxGroup other = db.addTxGroup("Others", "OT", 0, 0);
        // A name that differs only in case is refused.
        assertThrows(SBException.class, () -> db.addTxGroup("planktonics", "X", 0, 0));
        TxGroupSet all = db.addTxGroupSet("All", "every group", 0, List.of(group, other), true);
        // A description of one space is read back as null.
        group.updateDetails("Planktonic forams", Color.RED, 0, " ");
        // Reorders the set so Others comes first, and the read-back order keeps this.
        all.update("All", 0, List.of(other, group), true, "reordered");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        TxGroup read = fresh.getTxGroup("Planktonic forams");
        assertEquals(Color.RED, read.getColour());
        assertNull(read.getDescr());
        assertEquals(2, fresh.getTxGroupTaxa(read).size());
        assertEquals(List.of(t[0].getGenus().getGenID()), List.copyOf(read.getGenIDs()));
        TxGroupSet set = fresh.getTxGroupSet("All", null);
        assertEquals(List.of("Others", "Planktonic forams"), set.getGroups().stream().map(TxGroup::getName).toList());
        // Finds the sets that hold the group; the set is deleted before the group.
        assertEquals(List.of(set), List.copyOf(fresh.getTxGroupSets(read)));
        fresh.deleteTxGroupSet(set);
        fresh.deleteTxGroup(read);
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getTxGroupSets().isEmpty());
        assertEquals(List.of("Others"), after.getTxGroups().stream().map(TxGroup::getName).toList());
        after.close();
    }

    @Test
    void taxonGroupKeepsItsAbbreviation() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        db.addTxGroup("Planktonics", "PL", 0, 0);
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        // The abbreviation PL comes back from storage.
        assertEquals("PL", fresh.getTxGroup("Planktonics").getAbr());
        fresh.close();
    }

    @Test
    void overlayMapIsStoredResizedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon[] t = taxa(db, "bulloides");
        Overlay overlay = new Overlay(db, "Plate 1", "first plate", 2, 2, true, false);
        db.addOverlay(overlay);
        overlay.load();
        // load runs before the cell is set, and storeMap writes the 2 by 2 map.
        overlay.setCell(t[0].getSpecID(), 1, 1);
        overlay.storeMap();
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        // Looked up by a lower-case name and found despite the case.
        Overlay read = fresh.getOverlay("plate 1");
        // Grows the overlay to 2 by 3 and flips both flags; the later check shows that the last
        // flag is useCodes.
        read.update("Plate A", "wider", 2, 3, false, true);
        // Shrinking to 1 by 1 is refused with SBException while cell 1,1 holds a taxon.
        assertThrows(SBException.class, () -> read.update("Plate A", "", 1, 1, true, false));
        fresh.commit();
        fresh.close();

        SBdb again = TestDb.login(host);
        Overlay plate = again.getOverlay("plate a");
        assertEquals(3, plate.getCols());
        assertTrue(plate.useCodes());
        // The filled cell survives the resize, and the new cell at 0,2 is empty.
        assertEquals(t[0].getSpecID(), plate.getTaxon(1, 1).getSpecID());
        assertNull(plate.getTaxon(0, 2));
        again.deleteOverlay(plate);
        again.commit();
        again.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getOverlays().isEmpty());
        after.close();
    }

    @Test
    void sourceMatchesDonorNamesToTaxa() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Taxon[] t = taxa(db, "bulloides");
        Source source = new Source(db, "LAB1", "Lab one");
        // An SBdb that never connected serves as a workspace for making a donor taxon from a name.
        SBdb ws = new SBdb();
        Taxon read = ws.getTaxon("G. bulloides (lab)", 1, true);
        read.setLink(t[0]);
        read.setDonorOccType("F");
        // Stores the pairing of the donor name with the stored taxon and its occurrence type F.
        source.storeMatch(db, read);
        source.setName(db, "Lab one, 2020");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        Source stored = Source.getSources(fresh).get(0);
        assertEquals("Lab one, 2020", stored.getName());
        assertEquals(1, stored.getnTxload(fresh));
        SBdb ws2 = new SBdb();
        // The same name in other case, in a new workspace; the stored match still fills in the
        // link and the type.
        Taxon again = ws2.getTaxon("g. BULLOIDES (lab)", 1, true);
        stored.getTaxon(fresh, null, again);
        assertEquals(t[0].getSpecID(), again.getLink().getSpecID());
        assertEquals("F", again.getDonorOccType());
        stored.delete(fresh);
        fresh.commit();
        assertTrue(Source.getSources(fresh).isEmpty());
        fresh.close();
    }
}
