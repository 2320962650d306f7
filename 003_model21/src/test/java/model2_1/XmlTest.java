package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.SBException;

class XmlTest {

    @TempDir
    Path dir;

    @Test
    void workspaceSurvivesXmlRoundTrip() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon taxon = db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides").alphaCode("GB1"));
        IGDScheme chrono = db.getIGDScheme(db.getAddIGDScheme("Chrono", 3, 'M'));
        chrono.addUnit(new IGDUnit.Builder(db).age(5.3, 23.0).name("Miocene").hier(4));
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        header.setWellUnits('F');
        Well dbWell = db.addWell("TW-1", header);
        db.commit();

        SBdb ws = new SBdb(db);
        WsWell well = ws.addWellToWorkspace(dbWell);
        well.addSample(1000.0, 1010.0, SampleType.CU, "a & b");
        well.addSample(null, 1200.0, SampleType.SW, null);
        ws.fillTaxon(db, null, taxon);
        ws.fillIGDScheme(db, chrono.getSchID());
        Path file = dir.resolve("ws.xml");
        try (BufferedWriter out = Files.newBufferedWriter(file)) {
            ws.writeXML(out, new HashSet<>(Set.of(SBdb.DTSAMPLES)), db, new ArrayList<>(), true);
        }

        SBdb read = new SBdb(db);
        Set<Integer> dataTypes = new HashSet<>();
        List<SBException> exceptions = new ArrayList<>();
        read.parseXMLDocument(new SAXBuilder().build(file.toFile()), dataTypes, null, file.toString(), 0, exceptions);
        assertEquals(List.of(), exceptions);
        Well readWell = read.getWell(well.getWellID());
        assertEquals("Test well 1", readWell.getWellName());
        List<Sample> samples = readWell.getSamples();
        assertEquals(2, samples.size());
        Sample first = readWell.getSample(well.getSamples().get(0).getSampID());
        assertEquals(1000.0, first.getTopDepth(), 0.0029);
        assertEquals("1000.00-1010.00 CU a & b", first.toString('M', true, true, false, false, null, null));
        Sample second = readWell.getSample(well.getSamples().get(1).getSampID());
        assertNull(second.getTopDepth());
        assertEquals(1200.0, second.getBaseDepth(), 0.0029);
        assertTrue(dataTypes.contains(SBdb.DTSAMPLES));
        assertEquals("Globigerina bulloides", read.getTaxon(taxon.getSpecID()).toString(false, false).trim());
        assertEquals(23.0, read.getIGDScheme(chrono.getSchID()).findUnit("Miocene").getLage(), 1e-9);
    }
}
