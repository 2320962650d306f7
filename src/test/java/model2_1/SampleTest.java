/*
 * Exercises the sample, age and analysis calls of Well and SBdb through cycles of write, commit,
 * close and login again, so each check reads stored rows. Samples are made with Well.addSample.
 * SMPDTL and TAXONOCC rows are put in by insertAnalysis over a separate JDBC connection; it runs
 * after the model closes and before the next login. The later steps then check conflicts, merge
 * and delete using those rows.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import model2_1.api.Discipline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleTest {

    @TempDir
    Path dir;

    /**
     * The model layer writes no SMPDTL rows of its own (the readers fill a workspace, and the copy of
     * a workspace into the database is not in the first commit), so the test puts them in.
     */
    private static void insertAnalysis(String host, int wellID, int sampID, int analyID, int... specIDs)
            throws Exception {
        // A plain JDBC connection is in auto-commit mode by default, so each insert is stored as
        // it runs, with no commit call.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + host, "sa", "")) {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO SMPDTL (well_id,samp_id,analy_id,barren) VALUES (?,?,?,'N')")) {
                ps.setInt(1, wellID);
                ps.setInt(2, sampID);
                ps.setInt(3, analyID);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO TAXONOCC (well_id,samp_id,analy_id,spec_id,"
                    + "spec_type_id,coarse,medium,fine,reworked,questionable) VALUES (?,?,?,?,0,?,0,0,'N','N')")) {
                for (int i = 0; i < specIDs.length; i++) {
                    ps.setInt(1, wellID);
                    ps.setInt(2, sampID);
                    ps.setInt(3, analyID);
                    ps.setInt(4, specIDs[i]);
                    // Coarse counts go 10, 20, 30 by position, so two species get 10 and 20; the
                    // occurrence merge test depends on those values.
                    ps.setInt(5, 10 * (i + 1));
                    ps.executeUpdate();
                }
            }
        }
    }

    @Test
    void samplesAreAddedFoundMergedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        Sample s1 = well.addSample(1200.0, 1210.0, SampleType.CU, "a");
        Sample s2 = well.addSample(1300.0, 1310.0, SampleType.SW, "b");
        Sample s3 = well.addSample(1400.0, 1410.0, SampleType.CU, "c");
        // Same depths and type as s1, so the insert is refused.
        assertThrows(SampleInsertException.class, () -> well.addSample(1200.0, 1210.0, SampleType.CU, "again"));
        assertSame(s2, well.getSample(1300.0, 1310.0, SampleType.SW));
        // The lookup needs the type to match as well: s2 is SW, so asking for CU at its depths
        // gives null.
        assertNull(well.getSample(1300.0, 1310.0, SampleType.CU));
        // s2 at 1300 m is the nearest sample below 1250 and also the nearest above 1350.
        assertSame(s2, well.getSampleNearestBelow(1250.0, false, false, null));
        assertSame(s2, well.getSampleNearestAbove(1350.0, false, false, null));
        well.setSampleAge(s2, 1, 66.0, null, null, null, null);
        AnalystHeader hdr = well.addAnalystHeader("DEMO", 'M', 1, null, null, null, null, null, 0, 0, null);
        db.commit();
        int wellID = well.getWellID();
        db.close();
        // s2 and s3 each get an analysis under the same header, and s1 gets none; the conflict
        // checks below depend on this.
        insertAnalysis(host, wellID, s2.getSampID(), hdr.getAnalyID());
        insertAnalysis(host, wellID, s3.getSampID(), hdr.getAnalyID());

        db = TestDb.login(host);
        Well read = db.getWell(wellID);
        List<Sample> samples = read.getSamples();
        read.loadInterps();
        // s3 and s2 both hold an analysis under one header, so checking them returns a message. s1
        // holds none, so the next check returns null.
        assertEquals("Both samples contain analyses from the same suite",
                read.mergeSampleCheckConflicts(s3.getSampID(), s2.getSampID()));
        assertNull(read.mergeSampleCheckConflicts(s2.getSampID(), s1.getSampID()));
        // The list is in depth order (s1, s2, s3). This merges s2 into s1 and deletes s3, leaving
        // s1's id with s2's analysis and age.
        read.mergeSamples(samples.get(1), samples.get(0));
        read.deleteSamples(List.of(samples.get(2)));
        db.commit();
        db.close();

        db = TestDb.login(host);
        read = db.getWell(wellID);
        samples = read.getSamples();
        assertEquals(1, samples.size());
        assertEquals(s1.getSampID(), samples.get(0).getSampID());
        assertEquals(1, read.getAnalyses('\0', null, 0).size());
        read.loadSampleAges(1);
        // Age 66 was set on s2 and now reads from s1, once class 1 has been loaded.
        assertEquals(66.0, samples.get(0).getAge(1), 1e-9);
        db.close();
    }

    @Test
    void sampleAgesAreStoredReplacedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Well well = TestDb.addWell(db);
        Sample sample = well.addSample(1200.0, 1210.0, SampleType.CU, "a");
        well.setSampleAge(sample, 1, 66.0, 70.0, 0.5f, 0.25f, null);
        // Same sample and class again, so this replaces the first age and 67 reads back, not 66;
        // class 2 on the next line is kept separately.
        well.setSampleAge(sample, 1, 67.0, null, null, null, 2.0);
        well.setSampleAge(sample, 2, 80.0, null, null, null, null);
        db.commit();
        db.close();

        db = TestDb.login(host);
        Well read = db.getWell(well.getWellID());
        read.loadSampleAges(1);
        Sample s = read.getSamples().get(0);
        assertEquals(67.0, s.getAge(1), 1e-9);
        // Clears class 1 from the loaded sample at once, and from storage after the commit; class
        // 2 is left alone.
        read.deleteSampleAges(1);
        assertFalse(s.hasAgeData(1));
        db.commit();
        db.close();

        db = TestDb.login(host);
        read = db.getWell(well.getWellID());
        read.loadSampleAges(1);
        read.loadSampleAges(2);
        s = read.getSamples().get(0);
        assertFalse(s.hasAgeData(1));
        assertEquals(80.0, s.getAge(2), 1e-9);
        db.close();
    }

    @Test
    void analysesWithOccurrencesAreLoadedMergedAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon t1 = db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides").alphaCode("GB1"));
        Taxon t2 = db.addTaxon(new Taxon.Builder().genus(genus).species("praebulloides").alphaCode("GP1"));
        Well well = TestDb.addWell(db);
        Sample sample = well.addSample(1200.0, 1210.0, SampleType.CU, "a");
        AnalystHeader hdr = well.addAnalystHeader("DEMO", 'M', 1, null, null, null, null, null, 0, 0, null);
        db.commit();
        int wellID = well.getWellID();
        db.close();
        // Adds t1 with coarse 10 and t2 with coarse 20.
        insertAnalysis(host, wellID, sample.getSampID(), hdr.getAnalyID(), t1.getSpecID(), t2.getSpecID());

        db = TestDb.login(host);
        Well read = db.getWell(wellID);
        // Filtered by discipline, analyst and 1, this finds the one analysis with both
        // occurrences.
        List<Smpdtl> analyses = read.getAnalyses(Discipline.MICRO, "DEMO", 1);
        assertEquals(1, analyses.size());
        Smpdtl dtl = analyses.get(0);
        assertEquals(2, dtl.getNOccs());
        AnalystHeader readHdr = read.getAnalystHeaders().get(0);
        assertEquals(1, read.getAnalysesOccs(readHdr));

        List<TaxonOcc> occs = dtl.getOccurSorted();
        // The test does not rely on the sort order: t1's occurrence is picked as the target
        // whichever place it holds.
        TaxonOcc target = occs.get(0).getSpecID() == t1.getSpecID() ? occs.get(0) : occs.get(1);
        TaxonOcc donor = target == occs.get(0) ? occs.get(1) : occs.get(0);
        // Merging with true folds the donor's occurrence into t1's, so one occurrence remains with
        // coarse 10 + 20 = 30.
        db.mergeOcc(new CoOccurrence(wellID, sample.getSampID(), readHdr.getAnalyID(), donor, target), true);
        db.commit();
        db.close();

        db = TestDb.login(host);
        read = db.getWell(wellID);
        dtl = read.getAnalyses('\0', null, 0).get(0);
        assertEquals(1, dtl.getNOccs());
        assertEquals(t1.getSpecID(), dtl.getOccurSorted().get(0).getSpecID());
        assertEquals(30, dtl.getOccurSorted().get(0).getCoarse());
        // Deleting by header removes its analyses and the header itself, as the next login shows.
        read.deleteAnalyses(read.getAnalystHeaders().get(0));
        db.commit();
        db.close();

        db = TestDb.login(host);
        read = db.getWell(wellID);
        assertEquals(0, read.getAnalyses('\0', null, 0).size());
        assertEquals(0, read.getAnalystHeaders().size());
        db.close();
    }
}
