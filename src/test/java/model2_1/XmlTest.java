/*
 * Round-trips workspace data through the XML format. Data is put into an SBdb built on the
 * database session, written with writeXML and parsed back with parseXMLDocument into another such
 * SBdb. The first test makes a taxon, a scheme and a well in the database and copies them into a
 * workspace. The other tests parse hand-written XML, write every data type, parse that output and
 * check that a second write gives the same text. Parse errors go into a list that each test
 * asserts is empty.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;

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
        // Builds a category, a genus and a taxon in a chain, each step taking the object made
        // before it.
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        Taxon taxon = db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides").alphaCode("GB1"));
        // getAddIGDScheme returns a scheme ID, and getIGDScheme turns that ID into the scheme,
        // which gets one unit with ages 5.3 and 23.0.
        IGDScheme chrono = db.getIGDScheme(db.getAddIGDScheme("Chrono", 3, 'M'));
        chrono.addUnit(new IGDUnit.Builder(db).age(5.3, 23.0).name("Miocene").hier(4));
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        header.setWellUnits('F');
        Well dbWell = db.addWell("TW-1", header);
        // The well is committed in the database before it is copied into the workspace.
        db.commit();

        SBdb ws = new SBdb(db);
        WsWell well = ws.addWellToWorkspace(dbWell);
        // The "a & b" label has to survive XML escaping. The second sample has no top depth and no
        // label.
        well.addSample(1000.0, 1010.0, SampleType.CU, "a & b");
        well.addSample(null, 1200.0, SampleType.SW, null);
        // The taxon and scheme are copied into the workspace, and the parsed workspace can look
        // them up by their database IDs afterwards.
        ws.fillTaxon(db, null, taxon);
        ws.fillIGDScheme(db, chrono.getSchID());
        Path file = dir.resolve("ws.xml");
        try (BufferedWriter out = Files.newBufferedWriter(file)) {
            // Only the samples data type is selected; the set is a HashSet built from Set.of.
            ws.writeXML(out, new HashSet<>(Set.of(SBdb.DTSAMPLES)), db, new ArrayList<>(), true);
        }

        SBdb read = new SBdb(db);
        Set<Integer> dataTypes = new HashSet<>();
        List<SBException> exceptions = new ArrayList<>();
        // The parser adds to dataTypes each data type it reads, and this test checks DTSAMPLES
        // among them.
        read.parseXMLDocument(new SAXBuilder().build(file.toFile()), dataTypes, null, file.toString(), 0, exceptions);
        assertEquals(List.of(), exceptions);
        Well readWell = read.getWell(well.getWellID());
        assertEquals("Test well 1", readWell.getWellName());
        List<Sample> samples = readWell.getSamples();
        assertEquals(2, samples.size());
        Sample first = readWell.getSample(well.getSamples().get(0).getSampID());
        // The well's units are 'F', and its depths are compared within 0.0029 rather than exactly.
        assertEquals(1000.0, first.getTopDepth(), 0.0029);
        // With 'M', toString gives top-base, sample type and label, so the label comes back with
        // its ampersand.
        assertEquals("1000.00-1010.00 CU a & b", first.toString('M', true, true, false, false, null, null));
        Sample second = readWell.getSample(well.getSamples().get(1).getSampID());
        // A null top depth is still null after the file round trip.
        assertNull(second.getTopDepth());
        assertEquals(1200.0, second.getBaseDepth(), 0.0029);
        assertTrue(dataTypes.contains(SBdb.DTSAMPLES));
        assertEquals("Globigerina bulloides", read.getTaxon(taxon.getSpecID()).toString(false, false).trim());
        // getLage of Miocene is 23.0, the second value passed to age(5.3, 23.0).
        assertEquals(23.0, read.getIGDScheme(chrono.getSchID()).findUnit("Miocene").getLage(), 1e-9);
    }

    /** The well data of every type written to XML, as text. */
    private static String write(SBdb ws, SBdb db) throws Exception {
        StringWriter text = new StringWriter();
        Set<Integer> dataTypes = new HashSet<>();
        // Every index of dTypeNames is selected, so every data type is written.
        for (int i = 0; i < SBdb.dTypeNames.length; i++) {
            dataTypes.add(i);
        }
        ws.writeXML(new BufferedWriter(text), dataTypes, db, new ArrayList<>(), true);
        // Date elements are removed, so two writes of the same data can be compared as text.
        return text.toString().replaceAll("<Date>.*</Date>", "");
    }

    @Test
    void otherWellDataAndInterpretationsSurviveXmlRoundTrip() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        // Lithology codes 1001 and 1002 are added so the SampleLithology units in the XML can be
        // found.
        db.getDatabase().createStatement().execute("INSERT INTO LITHDESC (lith_id,descr,type,sort_order) VALUES "
                + "(1001,'Sand','L',1),(1002,'Clay','L',2)");
        // Depths carry an "m" suffix. The environment scheme's two terms are the ones the interval
        // names, and the wireline log has two rows.
        String xml = "<StrataBugs><UserList><User><UserID>1</UserID><Abbreviation>DEMO</Abbreviation></User>"
                + "</UserList><EnvironmentScheme><SchemeName>Env</SchemeName><SchemeID>1</SchemeID>"
                + "<Member><Term>Inner shelf</Term></Member><Member><Term>Outer shelf</Term></Member>"
                + "</EnvironmentScheme><Well Name=\"W\"><WellID>1</WellID><WellName>W</WellName>"
                + "<Sample><SampleID>1</SampleID><TopDepth>1000m</TopDepth></Sample>"
                + "<Sample><SampleID>2</SampleID><TopDepth>1100m</TopDepth></Sample>"
                + "<SampleLithology><SampleID>1</SampleID><Unit><Code>1001</Code><Percent>60</Percent></Unit>"
                + "<Unit><Code>1002</Code><Percent>40</Percent></Unit></SampleLithology>"
                + "<Interpretation Name=\"Second\"><InterpID>5</InterpID><EnvironmentInterval>"
                + "<EnvironmentSchemeID>1</EnvironmentSchemeID><TopSampleID>1</TopSampleID><BaseSampleID>2</BaseSampleID>"
                + "<UpperProximalUnit>Inner shelf</UpperProximalUnit><UpperDistalUnit>Outer shelf</UpperDistalUnit>"
                + "<LowerProximalUnit>Inner shelf</LowerProximalUnit><LowerDistalUnit>Outer shelf</LowerDistalUnit>"
                + "</EnvironmentInterval><Disconformity><SampleID>2</SampleID><Boundary>Fault</Boundary>"
                + "<FaultThrow>12.5</FaultThrow></Disconformity><IntervalComment><Type>Biozone</Type>"
                + "<TopDepth>1000m</TopDepth><BaseDepth>1100m</BaseDepth><Comment>barren</Comment></IntervalComment>"
                + "</Interpretation><Casing><Depth>1050m</Depth><Diameter>9 5/8</Diameter></Casing>"
                + "<SeismicMarker><Depth>1020m</Depth><Name>Top chalk</Name></SeismicMarker>"
                + "<WirelineLog LogDef=\"GR\"><CurveID>1</CurveID><Mnemonic>GR</Mnemonic>"
                + "<Row Depth=\"1000.0\" Value=\"55.0\"/><Row Depth=\"1000.5\" Value=\"60.0\"/></WirelineLog>"
                + "</Well></StrataBugs>";
        SBdb ws = new SBdb(db);
        Set<Integer> dataTypes = new HashSet<>();
        List<SBException> exceptions = new ArrayList<>();
        ws.parseXMLDocument(new SAXBuilder().build(new StringReader(xml)), dataTypes, null, "w.xml", 0, exceptions);
        // Each section type found adds its index to dataTypes; this XML gives eight.
        assertEquals(Set.of(1, 15, 18, 20, 22, 23, 24, 27), dataTypes);
        Well well = ws.getWell(1);
        assertEquals("Second", well.getInterp(5).getHeader().getDescription());
        // Unit index 1 is code 1002, whose description is "Clay".
        assertEquals("Clay", well.getSample(1).getLithology().getLithology().get(1).getDescription().getDescr());
        assertEquals(1050.0, well.getCasing().getCasingPoint(0).getDepth(), 1e-9);
        // The curve's base depth is its deepest row, 1000.5.
        assertEquals(1000.5, well.getCurves().getCurves().get(0).getBaseDepth(), 1e-9);

        String written = write(ws, db);
        SBdb read = new SBdb(db);
        Document doc = new SAXBuilder().build(new StringReader(written));
        // The same exceptions list collects errors from both parses, so the empty check below
        // covers both.
        read.parseXMLDocument(doc, new HashSet<>(), null, "w.xml", 0, exceptions);
        assertEquals(List.of(), exceptions);
        // A second write of the reparsed data must match the first one character for character.
        assertEquals(written, write(read, db));
    }

    @Test
    void namesWithAnAmpersandSurviveXmlRoundTrip() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        // "Sand & shale" tests escaping of a description that comes from the database.
        db.getDatabase().createStatement().execute("INSERT INTO LITHDESC (lith_id,descr,type,sort_order) VALUES "
                + "(1001,'Sand & shale','L',1)");
        // The disconformity label is already escaped as &amp; in the source XML.
        String xml = "<Data><Well Name=\"W\"><WellID>1</WellID><WellName>W</WellName>"
                + "<Sample><SampleID>1</SampleID><TopDepth>1000m</TopDepth></Sample>"
                + "<SampleLithology><SampleID>1</SampleID><Unit><Code>1001</Code><Percent>100</Percent></Unit>"
                + "</SampleLithology>"
                + "<Interpretation Name=\"Second\"><InterpID>5</InterpID><Disconformity><SampleID>1</SampleID>"
                + "<Boundary>Fault</Boundary><Label>A &amp; B</Label></Disconformity></Interpretation></Well></Data>";
        SBdb ws = new SBdb(db);
        List<SBException> exceptions = new ArrayList<>();
        ws.parseXMLDocument(new SAXBuilder().build(new StringReader(xml)), new HashSet<>(), null, "w.xml", 0, exceptions);
        // This marker name, with its bare ampersand, is added after parsing, so its escaping
        // depends on writeXML alone.
        ws.getWell(1).getMarkers().add(new SeismicMarker(1020.0, "Top B & C", null));

        String written = write(ws, db);
        SBdb read = new SBdb(db);
        read.parseXMLDocument(new SAXBuilder().build(new StringReader(written)), new HashSet<>(), null, "w.xml", 0, exceptions);
        assertEquals(List.of(), exceptions);
        // Both the database description and the added marker name come back unescaped after the
        // round trip.
        assertEquals("Sand & shale", read.getWell(1).getSample(1).getLithology().getLithology().get(0).getDescription().getDescr());
        assertEquals("Top B & C", read.getWell(1).getMarkers().get(0).getName());
        assertEquals(written, write(read, db));
    }
}
