/*
 * Checks taxon naming and lookup in a stored database, and the parsing of taxon lists into an SBdb
 * that never connected, used as a workspace. The database tests add a category, genus and taxa and
 * commit them. They then look them up from a new login, rename, merge or delete them, and check
 * the result from another login. The parsing tests write text files into the temporary directory
 * and inspect the workspace's taxa by their 1-based numbers and the group named after the file.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model2_1.api.Discipline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxaTest {

    @TempDir
    Path dir;

    /**
     * Every taxon here gets author Smith and year 1901, which toString(false, true) shows.
     */
    private static Taxon addTaxon(SBdb db, Genus genus, String species, String alphaCode) throws Exception {
        return db.addTaxon(new Taxon.Builder().genus(genus).species(species).author("Smith").year("1901")
                .alphaCode(alphaCode));
    }

    @Test
    void taxaAreAddedLookedUpAndSearched() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        addTaxon(db, genus, "bulloides", "GB1");
        addTaxon(db, genus, "praebulloides", "GP1");
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        // Genus and species match with case ignored; the other arguments are left null.
        Taxon[] found = fresh.lookupSpecies("FOR", "globigerina", null, "BULLOIDES", null,
                null, null, null, null, null, null, null, null);
        assertEquals(1, found.length);
        assertEquals("Globigerina bulloides Smith, 1901", found[0].toString(false, true));
        // Lookup by alpha code returns the same object that lookupSpecies returned.
        assertSame(found[0], fresh.lookupTaxon("GB1"));
        // No match gives null, not an empty array.
        assertNull(fresh.lookupSpecies("FOR", "Globigerina", null, "ruber", null,
                null, null, null, null, null, null, null, null));
        Genus g = fresh.lookupGenus(new Genus.Builder().genusName("GLOBIGERINA").category(fresh.getCategory("FOR")))[0];
        assertSame(found[0].getGenus(), g);
        // The partial name Glob finds Globigerina.
        assertEquals(List.of(g), fresh.searchGenera(new Genus.Builder().genusName("Glob")));
        assertEquals(2, fresh.getTaxa(g.getGenID()).size());
        fresh.close();
    }

    @Test
    void categoryIsRenamedColouredAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", Color.RED);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        addTaxon(db, genus, "bulloides", "GB1");
        // Changes the code, name and colour in place, so the old code FOR no longer finds the
        // category.
        db.updateCategory(cat, "PFOR", Discipline.MICRO, "Planktonic forams", Color.BLUE);
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        assertNull(fresh.getCategory("FOR"));
        Category renamed = fresh.getCategory("PFOR");
        assertEquals("Planktonic forams", renamed.getName());
        assertEquals(Color.BLUE, renamed.getColour());
        Taxon taxon = fresh.lookupTaxon("GB1");
        // The taxon's genus points at the same Category object that getCategory returns.
        assertSame(renamed, taxon.getGenus().getCategory());
        // Deleting the category takes its taxa with it, so GB1 is gone afterwards.
        fresh.deleteCategory(renamed);
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getCategoryList().isEmpty());
        assertNull(after.lookupTaxon("GB1"));
        after.close();
    }

    @Test
    void mergeMovesDonorToTargetAndDeletesDonor() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon donor = addTaxon(db, genus, "bulloides", "GB1");
        Taxon target = addTaxon(db, genus, "praebulloides", "GP1");
        TxGroup group = db.addTxGroup("Planktonics", "PL", 0, 0);
        group.addTaxa(List.of(donor));
        // The donor's group membership moves to the target, and the donor is deleted.
        db.mergeTaxa(donor, target, 0, 0);
        assertEquals(List.of(target), List.copyOf(db.getTxGroupTaxa(group)));
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        assertNull(fresh.lookupTaxon("GB1"));
        assertEquals(target.getSpecID(), fresh.lookupTaxon("GP1").getSpecID());
        fresh.close();
    }

    @Test
    void speciesAreDeletedWithTheirEmptyGenus() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon taxon = addTaxon(db, genus, "bulloides", "GB1");
        List<Integer> ids = new ArrayList<>(List.of(taxon.getSpecID()));
        // With these arguments the emptied genus is deleted as well; no commit follows, yet the
        // next login finds both gone.
        db.deleteSpecies(ids, false, null, true);
        db.close();

        SBdb fresh = TestDb.login(host);
        assertNull(fresh.lookupTaxon("GB1"));
        assertNull(fresh.lookupGenus(new Genus.Builder().genusName("Globigerina").category(fresh.getCategory("FOR"))));
        fresh.close();
    }

    @Test
    void taxonListIsReadIntoWorkspaceGroupAndTaxaExcluded() throws Exception {
        Path file = Files.writeString(dir.resolve("forams.list.txt"),
                "Globigerina bulloides d'Orbigny, 1826\n12 not a taxon\nGlobigerina praebulloides\nOrbulina universa\n");
        SBdb ws = new SBdb();
        ws.parseTaxonList(file.toFile());
        // The group is named after the file, without .txt.
        TxGroup group = ws.getTxGroup("forams.list");
        assertEquals("[Globigerina bulloides d'Orbigny, 1826, Globigerina praebulloides, Orbulina universa]",
                ws.getTxGroupTaxa(group).toString());
        Taxon first = ws.getTaxon(1);
        assertEquals("Globigerina bulloides d'Orbigny, 1826", first.toString(false, true));
        // Both Globigerina entries share one Genus object.
        assertSame(first.getGenus(), ws.getTaxon(2).getGenus());
        assertEquals("Orbulina universa", ws.getTaxon(3).toString());
        // Parsing the same file a second time throws.
        assertThrows(IllegalStateException.class, () -> ws.parseTaxonList(file.toFile()));

        // Excluding removes the taxon from the workspace and from the group.
        ws.excludeSpecies(List.of(first));
        assertNull(ws.getTaxon(1));
        assertEquals("[Globigerina praebulloides, Orbulina universa]", ws.getTxGroupTaxa(group).toString());
    }

    @Test
    void bugWareDictionaryGivesLinePositions() throws Exception {
        // Each dictionary line holds a name in the first 32 characters and a code after them;
        // padding and substring cut each name to that width.
        String pad = " ".repeat(32);
        Path file = Files.writeString(dir.resolve("dict.txt"),
                ("Aphodius fimetarius" + pad).substring(0, 32) + "APHFIM\n"
                + "short\n"
                + ("x" + pad).substring(0, 32) + "\n"
                + ("Carabus nemoralis" + pad).substring(0, 32) + "CARNEM      rest\n"
                + ("aphodius fimetarius" + pad).substring(0, 32) + "DUP\n");
        SBdb ws = new SBdb();
        // The map gives each taxon's zero-based position in the file: Aphodius at 0 and Carabus at
        // 3. The short line, the blank-coded line and the lower-case repeat of Aphodius add no
        // entry.
        HashMap<Taxon, Integer> codes = ws.parseBugWareDictionary(file.toFile());
        Taxon aphodius = ws.getTaxon(1);
        Taxon carabus = ws.getTaxon(2);
        assertEquals(0, codes.get(aphodius));
        assertEquals(3, codes.get(carabus));
        assertEquals(2, codes.size());
        // The taxa also go into a group named after the file, dict.
        assertEquals(2, ws.getTxGroupTaxa(ws.getTxGroup("dict")).size());
    }
}
