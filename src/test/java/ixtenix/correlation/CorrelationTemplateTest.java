/*
 * Tests correlation templates through `ChartManager` on an H2 database that is built from the
 * classpath schema script before each test and then logged into as DEMO. The tests cover templates
 * of event, unit and surface lines: storing them, loading them in a second manager, deleting them,
 * and refusing deletion while a chart uses them. They also check the XML round trip through a
 * workspace and the copy back into the database. Merging taxa is checked both on the stored rows
 * and on the objects in memory. Helpers add the fixed schemes and the two taxa some tests need,
 * and `count` reads single values from the tables.
 */
package ixtenix.correlation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.core.ChartManager;
import ixtenix.core.PanelTemplate;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import model2_1.Category;
import model2_1.Genus;
import model2_1.IGDIntervalZone;
import model2_1.IGDScheme;
import model2_1.IGDUnitBase;
import model2_1.SBEvent;
import model2_1.SBdb;
import model2_1.Surface;
import model2_1.Taxon;
import model2_1.api.Discipline;
import util.SBException;
import util.process.ModelProcess;

/**
 * Correlation templates and their lines through the chart manager, on a database made from the
 * schema script.
 */
class CorrelationTemplateTest {

    @TempDir
    Path dir;
    SBdb db;
    ChartManager cm;

    @BeforeEach
    void setUp() throws Exception {
        String path = dir.resolve("test").toString();
        // The schema is run over a separate JDBC connection that closes before `SBdb` opens the
        // same database file.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        connect();
    }

    /**
     * Replaces both `db` and `cm`, so any objects that were read through the old connection must
     * not be reused after a reconnect.
     */
    void connect() throws Exception {
        db = new SBdb();
        // `NON_KEYWORDS=YEAR` is an H2 setting that lets the schema use `YEAR` as an ordinary
        // identifier.
        db.connect("h2", dir.resolve("test") + ";NON_KEYWORDS=YEAR", null, "sa", "");
        db.login("DEMO", "demo");
        cm = new ChartManager(db);
    }

    /**
     * a chronostratigraphic scheme with the unit Miocene (101), a sequence scheme with the surface
     * SB1 (301); the first commit adds units only through model2_1's readers, so they are inserted
     * with SQL and read on a new connection
     */
    void schemes() throws Exception {
        int chrono = db.getAddIGDScheme("Chrono", 3, 'M');
        int seq = db.getAddIGDScheme("Sequences", 10, 'M');
        try (Statement stmt = db.getDatabase().createStatement()) {
            // The fixed IDs 101 and 301 are the ones the tests later look up with `findUnitBase`
            // and `getSurface`.
            stmt.executeUpdate("INSERT INTO IGD_DICT (igd_id,sch_id,name,u_age,l_age,hier,abr) VALUES (101," + chrono
                    + ",'Miocene',5.3,23.0,4,'MIO')");
            stmt.executeUpdate("INSERT INTO SURFACE (surface_id,sch_id,name,type,age) VALUES (301," + seq + ",'SB1','SB',2.0)");
        }
        db.commit();
        // Closing and reconnecting makes the scheme readers see the unit and surface inserted with
        // plain SQL.
        db.close();
        connect();
    }

    IGDScheme scheme(String name, int igdType) throws Exception {
        return db.getIGDScheme(name, igdType);
    }

    /**
     * Reads only the first column of the first row, so it expects a query such as `COUNT(*)` that
     * returns exactly one row.
     */
    int count(String sql) throws Exception {
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void correlationTemplateIsStoredWithLinesLoadedAndDeleted() throws Exception {
        SBEvent ash = db.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true));
        CorrelationTemplate t = cm.addCorrTemplate(CorrelationType.EVENT, "Ashes", "c", 0);
        t.addCorrelationLine(new EventLine(ash, SBEvent.EventType.values()[0], null));
        t.storeLines(db);
        db.commit();

        // A second manager on the same database has to read the template and its line back from
        // the tables, not from `cm`'s memory.
        ChartManager other = new ChartManager(db);
        // Lists the event templates with the arguments 0 and `true`.
        List<CorrelationTemplate> found = other.getCorrTemplates(CorrelationType.EVENT, 0, true);
        assertEquals(1, found.size());
        CorrelationTemplate loaded = found.get(0);
        assertEquals("Ashes", loaded.getName());
        assertEquals(ash.getEvID(), ((SBEvent) loaded.getLineList().get(0).getObject()).getEvID());

        // Deleting the template must also remove its event-line rows, as the two counts below
        // check.
        other.deleteCorrTemplate(loaded);
        db.commit();
        assertEquals(0, count("SELECT COUNT(*) FROM CHARTCORR"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTLN_EV"));
    }

    /**
     * Wraps `writeXML`'s output in a `CorrelationTemplate` element that carries the template ID;
     * closing the `BufferedWriter` flushes it into the `StringWriter` before `toString` runs.
     */
    String xml(CorrelationTemplate t) throws Exception {
        StringWriter w = new StringWriter();
        try (BufferedWriter out = new BufferedWriter(w)) {
            out.write("<CorrelationTemplate CorrelationID=\"" + t.getID() + "\">\n");
            t.writeXML(out, 3, 0);
            out.write("</CorrelationTemplate>\n");
        }
        return w.toString();
    }

    @Test
    void singleEventLineKeepsItsTypeThroughAFileAndAStore() throws Exception {
        SBEvent ash = db.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true));
        SBEvent top = db.addSBEvent(new SBEvent.Builder().name("Top G").isSingle(false));
        CorrelationTemplate t = cm.addCorrTemplate(CorrelationType.EVENT, "Markers", null, 0);
        t.addCorrelationLine(new EventLine(ash, SBEvent.EventType.SINGLE, null));
        t.addCorrelationLine(new EventLine(top, SBEvent.EventType.TOP, null));
        t.storeLines(db);
        db.commit();

        SBdb ws = new SBdb(db);
        // The template is first copied into a workspace made from the database, and that copy is
        // what gets serialised.
        String file = xml(CorrelationTemplate.copyToWorkspace(ws, db, t));
        CorrelationTemplate read = CorrelationTemplate.parseXML(new ChartManager(ws), ws,
                new SAXBuilder().build(new StringReader(file)).getRootElement(), 0);
        // Writing the parsed template again must give the same text, so nothing is lost or
        // reordered by writing and parsing.
        assertEquals(file, xml(read));
        // The parsed template goes back into the database under the new name "Markers (1)" in
        // project 0.
        CorrelationTemplate stored = CorrelationTemplate.copyToDB(ws, db, read, "Markers (1)", 0);
        db.commit();

        List<CorrelationLine> lines = new ChartManager(db).getCorrTemplate(stored.getID()).getLineList();
        // The stored lines keep their order and their events: the single ash event first, then the
        // top event.
        assertEquals(List.of(ash.getEvID(), top.getEvID()),
                lines.stream().map(l -> ((SBEvent) l.getObject()).getEvID()).toList());
        // Each line also keeps its own event type, `SINGLE` and `TOP`, through both the file and
        // the store.
        assertEquals(List.of(SBEvent.EventType.SINGLE, SBEvent.EventType.TOP),
                lines.stream().map(CorrelationLine::getObjectType).toList());
    }

    /** two taxa of one genus */
    Taxon[] taxa() throws Exception {
        // A micropalaeontology category and the genus that both taxa share.
        Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").category(cat));
        return new Taxon[] {db.addTaxon(new Taxon.Builder().genus(genus).species("bulloides")),
                db.addTaxon(new Taxon.Builder().genus(genus).species("praebulloides"))};
    }

    @Test
    void mergeTaxaMovesPanelFiltersAndEventLinesToTheTarget() throws Exception {
        Taxon[] taxa = taxa();
        Taxon donor = taxa[0];
        Taxon target = taxa[1];
        // Each taxon gets its own event with the same name, "Top G", so the merge has a matching
        // target event to move the donor's line to.
        SBEvent donorTop = db.addSBEvent(new SBEvent.Builder().name("Top G").taxon(donor).isSingle(true));
        SBEvent targetTop = db.addSBEvent(new SBEvent.Builder().name("Top G").taxon(target).isSingle(true));
        // The panel's inner taxon occurrence filters on the donor, so the merge has a panel filter
        // to move.
        PanelTaxonOcc occ = new PanelTaxonOcc(PanelTaxonType.TAXON, false, null, null, false);
        occ.setFilter(new PanelTaxonOcc.Filter(donor, false));
        PanelTemplate panel = cm.addPanelTemplate(PanelType.MICRO, "Forams", null, 0,
                new PanelPropertiesBuilder(PanelType.MICRO, null).innerPanel(occ).build(db), null, true);
        CorrelationTemplate t = cm.addCorrTemplate(CorrelationType.EVENT, "Tops", null, 0);
        t.addCorrelationLine(new EventLine(donorTop, SBEvent.EventType.values()[0], null));
        t.storeLines(db);
        db.commit();

        // Called with `null`, the merge changes the stored rows and returns a `TaxonMerge`; the
        // counts below check that the panel member and the event line now point at the target's
        // taxon and event.
        ChartManager.TaxonMerge merge = cm.mergeTaxa(donor, target, null);
        db.commit();
        assertEquals(1, count("SELECT COUNT(*) FROM CHTPANLMBR WHERE spec_id=" + target.getSpecID()));
        assertEquals(1, count("SELECT COUNT(*) FROM CHTLN_EV WHERE ev_id=" + targetTop.getEvID()));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTLN_EV WHERE ev_id=" + donorTop.getEvID()));

        // Called again with the earlier result, the merge updates the objects already in memory,
        // so the panel filter and the template line are now the very target objects.
        cm.mergeTaxa(donor, target, merge);
        PanelTaxonOcc merged = ((PanelTaxonGroupProperties) panel.getProperties()).getInnerPanels().get(0);
        assertSame(target, merged.getFilterSpec());
        assertSame(targetTop, t.getLineList().get(0).getObject());
        // A fresh manager reads the panel back from the database, which shows that the changed
        // filter was also stored.
        Taxon read = (Taxon) ((PanelTaxonGroupProperties) new ChartManager(db).getPanelTemplate(panel.getID())
                .getProperties()).getInnerPanels().get(0).getFilterSpec();
        assertEquals(target.getSpecID(), read.getSpecID());
    }

    @Test
    void correlationTemplateUsedInAChartIsNotDeleted() throws Exception {
        CorrelationTemplate t = cm.addCorrTemplate(CorrelationType.EVENT, "Ashes", null, 0);
        try (Statement stmt = db.getDatabase().createStatement()) {
            // A raw chart-occurrence row with the fixed chart ID 5 and interpretation ID 1 is
            // enough to mark the template as in use.
            stmt.executeUpdate("INSERT INTO CHTCORROCC (chart_id,corrsch_id,interp_id) VALUES (5," + t.getID() + ",1)");
        }
        SBException e = assertThrows(SBException.class, () -> cm.deleteCorrTemplate(t));
        // The message gives the template's name and the number of charts that use it, and the
        // template row stays in place.
        assertEquals("Can't delete 'Ashes': in use in 1 charts", e.getMessage());
        assertEquals(1, count("SELECT COUNT(*) FROM CHARTCORR"));
    }

    @Test
    void linesOfUnitsAndSurfacesAreFoundAndDeleted() throws Exception {
        schemes();
        IGDUnitBase miocene = scheme("Chrono", 3).findUnitBase(101);
        Surface sb1 = scheme("Sequences", 10).getSurface(301);
        CorrelationTemplate chrono = cm.addCorrTemplate(CorrelationType.CHRONO, "Epochs", null, 0);
        chrono.addCorrelationLine(new IGDUnitLine(CorrelationType.CHRONO, miocene,
                IGDIntervalZone.BoundaryType.values()[0], null));
        chrono.storeLines(db);
        CorrelationTemplate surfaces = cm.addCorrTemplate(CorrelationType.SURFACE, "Sequences", null, 0);
        surfaces.addCorrelationLine(new SurfaceLine(sb1, null));
        surfaces.storeLines(db);
        db.commit();

        ChartManager other = new ChartManager(db);
        assertEquals(1, other.getCorrTemplates(CorrelationType.CHRONO, 0, true).get(0).getLineList().size());
        // The scheme cannot be deleted while a correlation line refers to one of its units; after
        // the lines are removed below, the check passes.
        assertFalse(ChartManager.checkDeleteIGDScheme(db, miocene.getSchID()));
        // The usage lists return the template objects of manager `other` itself, so they are
        // compared by identity.
        assertSame(other.getCorrTemplate(chrono.getID()), other.getIGDUnitUsages(List.of(miocene)).get(0).what);
        assertSame(other.getCorrTemplate(surfaces.getID()), other.getSurfaceUsages(List.of(sb1)).get(0).what);

        ModelProcess units = other.deleteCorrelationLinesLinkedToUnits(List.of(miocene));
        // Each `ModelProcess` runs its database step before its model step, and the commit follows
        // only after both processes have run.
        units.doDatabaseProcess();
        units.doModelProcess();
        ModelProcess surfs = other.deleteCorrelationLinesLinkedToSurfaces(List.of(sb1));
        surfs.doDatabaseProcess();
        surfs.doModelProcess();
        db.commit();
        // After both steps, the templates in memory have no lines left and the unit and surface
        // line tables are empty.
        assertTrue(other.getCorrTemplate(chrono.getID()).getLineList().isEmpty());
        assertTrue(other.getCorrTemplate(surfaces.getID()).getLineList().isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM CHTLN_UNIT"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTLN_SURFACE"));
        assertTrue(ChartManager.checkDeleteIGDScheme(db, miocene.getSchID()));
    }

    @Test
    void mergeTaxaKeepsOneLineWhereDonorAndTargetEventsShareATemplate() throws Exception {
        Taxon[] taxa = taxa();
        Taxon donor = taxa[0];
        Taxon target = taxa[1];
        SBEvent donorTop = db.addSBEvent(new SBEvent.Builder().name("Top G").taxon(donor).isSingle(true));
        SBEvent targetTop = db.addSBEvent(new SBEvent.Builder().name("Top G").taxon(target).isSingle(true));
        CorrelationTemplate t = cm.addCorrTemplate(CorrelationType.EVENT, "Tops", null, 0);
        // Both events sit in one template, so moving the donor's line to the target event would
        // repeat the line already there.
        t.addCorrelationLine(new EventLine(donorTop, SBEvent.EventType.values()[0], null));
        t.addCorrelationLine(new EventLine(targetTop, SBEvent.EventType.values()[0], null));
        t.storeLines(db);
        db.commit();

        cm.mergeTaxa(donor, target, null);
        db.commit();
        // After the merge a single event line remains, and it points at the target's event.
        assertEquals(1, count("SELECT COUNT(*) FROM CHTLN_EV"));
        assertEquals(1, count("SELECT COUNT(*) FROM CHTLN_EV WHERE ev_id=" + targetTop.getEvID()));
    }
}
