/*
 * Tests how image files are stored in the database. Images go into SBIMAGE, each in a one-member
 * image set added through raw SQL. They are then imported, exported to a folder, dropped and
 * imported again from that folder. They are also linked to a taxon as image sets whose type flag
 * is switched on and off. Each test logs in to a new database made in its temporary folder and
 * closes the session at its end.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;

/**
 * No code of the program adds an image or an image set, so the tests add their rows.
 */
class ImageTest {

    /**
     * JUnit gives each test a new empty folder, so the database, image files and export folder of
     * one test never meet another's.
     */
    @TempDir
    Path dir;

    /** Adds image imageID with the path, alone in image set imageID. */
    private static void addImage(SBdb db, int imageID, Path path) throws Exception {
        // The membership insert runs last, after both the image row and the set row it refers to
        // exist. Each statement gets imageID as its first parameter.
        String[] sqls = {"INSERT INTO SBIMAGE (image_id,path) VALUES (?,?)",
                "INSERT INTO IMAGE_SET (image_set_id) VALUES (?)",
                "INSERT INTO IMAGE_SETMBR (image_set_id,image_id) VALUES (?,?)"};
        for (String sql : sqls) {
            try (PreparedStatement pStmt = db.getDatabase().prepareStatement(sql)) {
                pStmt.setInt(1, imageID);
                // Only the two-parameter inserts take a second value. The SBIMAGE insert gets the
                // path as text, and the membership insert gets imageID again, so image N always
                // sits in set N.
                if (sql.contains("(?,?)")) {
                    pStmt.setObject(2, sql.contains("path") ? path.toString() : imageID);
                }
                pStmt.executeUpdate();
            }
        }
    }

    @Test
    void imageIsStoredExportedAndImportedAgain() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        byte[] data = {1, 2, 3, 4};
        Path file = Files.write(dir.resolve("plate1.png"), data);
        addImage(db, 1, file);
        // Image 2 points at a file that is never written, so importImages throws
        // FileNotFoundException. After image 2 is deleted, the second import stores only image 1,
        // giving a stored count of 1.
        addImage(db, 2, dir.resolve("missing.png"));
        assertThrows(FileNotFoundException.class, db::importImages);
        db.deleteImage(2);
        db.importImages();
        assertEquals(1, db.getImageCount(true));

        Path folder = Files.createDirectory(dir.resolve("export"));
        // Exporting with true writes the stored bytes under the file's own name and, as the next
        // assert shows, repoints image 1's path at the exported copy.
        db.exportImages(folder.toFile(), true);
        assertArrayEquals(data, Files.readAllBytes(folder.resolve("plate1.png")));
        assertEquals(folder.resolve("plate1.png").toString(), db.getImage(1).getPath());
        // After the stored data is dropped the count is 0. Importing from the export folder stores
        // plate1.png again, so the count with true returns to 1 while the count with false reports
        // 0.
        db.deleteAllStoredImages();
        assertEquals(0, db.getImageCount(true));
        db.importImagesFromFolder(folder.toFile());
        assertEquals(1, db.getImageCount(true));
        assertEquals(0, db.getImageCount(false));
        db.close();
    }

    @Test
    void taxonImageSetsAreAddedTypedAndListed() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon taxon = db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides"));
        // Images 1 and 2 sit in sets 1 and 2. Their paths are never read in this test, so the
        // files need not exist.
        addImage(db, 1, dir.resolve("a.png"));
        addImage(db, 2, dir.resolve("b.png"));
        ImageSet first = new ImageSet(db, 1);
        ImageSet second = new ImageSet(db, 2);
        // Set 1 is added as a plain image set. Set 2 is never added separately: setting it as the
        // type set adds it and makes it taxon.getImageType().
        db.addTaxonImageSet(taxon, first);
        db.setTaxonImageSetType(taxon, second, true);
        assertEquals(2, taxon.getImageType().getID());

        List<TaxonWellImage> images = db.getTaxonImages(taxon);
        assertEquals(2, images.size());
        // getTaxonImages puts the type set first, so set 2 comes before set 1 although it was
        // linked later.
        assertEquals(2, images.get(0).imageSet.getID());
        assertTrue(images.get(0).isType);
        assertFalse(images.get(1).isType);
        assertEquals(1, images.get(1).imageSet.getSize());
        assertEquals(List.of(taxon), db.getTaxaWithImages());

        // Clearing the flag empties getImageType but leaves the set listed, now without isType.
        db.setTaxonImageSetType(taxon, second, false);
        assertEquals(null, taxon.getImageType());
        assertFalse(db.getTaxonImages(taxon).get(0).isType);
        db.close();
    }
}
