/*
 * Tests how chart templates move between the database and a workspace. `setUp` commits a panel
 * template, a well block that shows the panel under the caption "Gamma", a correlation template
 * with one ash-layer line, and a chart template that holds one occurrence of each; it then builds
 * a `Chart` on that template. `workspace()` copies the chart into a `ChartManager` over a new
 * `SBdb` made from the test database. The tests then write that workspace to XML and parse it
 * back, copy it into the database under a project, or delete from it.
 */
package ixtenix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.correlation.EventLine;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import model2_1.InterpHdr;
import model2_1.SBEvent;
import model2_1.SBdb;
import model2_1.Well;
import model2_1.WellHeader;
import util.SBException;

/**
 * Chart templates copied into a workspace, written to XML and read back, and copied from a
 * workspace into the database.
 */
class WorkspaceTemplatesTest {

    /**
     * JUnit creates a fresh directory for each test; it is handed to the login helper and also
     * holds the XML file written by the tests.
     */
    @TempDir
    Path dir;
    SBdb db;
    ChartManager cm;
    PanelTemplate panel;
    BlockTemplate block;
    ChartTemplate template;
    Chart chart;
    Well well;
    SBEvent ash;
    CorrelationTemplate corr;

    @BeforeEach
    void setUp() throws Exception {
        // The shared login helper supplies the logged-in database each test runs on.
        db = ChartManagerTest.login(dir);
        cm = new ChartManager(db);
        InterpHdr interp = db.addInterp("Main", null);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        well = db.addWell("TW-1", header);
        // A well-log panel template named "Logs"; after `copyToDb` its copy is expected under the
        // name "Logs (2)".
        panel = cm.addPanelTemplate(PanelType.WLOG, "Logs", "some logs", 0, null, null, true);
        block = TemplateFactory.newBlockTemplate(cm, BlockType.WELL, "Well block", null, 0);
        // The caption "Gamma" belongs to the panel occurrence, not to the panel template, and the
        // copy test expects it to survive the copy.
        block.addPanel(new PanelOcc(panel.getID(), null, "Gamma", null, BlockTemplate.CaptionOrientation.VERT, 0));
        cm.addBlockTemplate(block);
        template = new ChartTemplate(cm, 0, "My chart", "comm", 0, "props", 0, "hdr", "key", null, 0);
        // The well, interpretation and block IDs in this occurrence are what the XML and copy
        // tests compare against later.
        template.addOcc(new ChartTemplate.BlockOcc(block.getID(), well.getWellID(), 0, interp.getInterpID(), "bprops", "bcap"));
        ash = db.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true));
        corr = cm.addCorrTemplate(CorrelationType.EVENT, "Ashes", "c", 0);
        // `values()[0]` takes the first declared event type, whatever it is.
        corr.addCorrelationLine(new EventLine(ash, SBEvent.EventType.values()[0], null));
        // The lines are stored before the template is added to the chart and before the commit
        // below.
        corr.storeLines(db);
        template.addOcc(new CorrTemplateOcc(corr.getID(), interp.getInterpID()));
        cm.addChartTemplate(template);
        // Everything above is committed, so the database already holds one stored set of templates
        // before any workspace copy.
        db.commit();
        // The list is wrapped in an `ArrayList` because `List.of` alone gives a list that cannot
        // be modified.
        List<SBPanel> panels = new ArrayList<>(List.of(new SBPanel(panel)));
        // The single `WellBlock` is tied to the chart template's first block occurrence, which
        // links the chart to the stored template.
        chart = new Chart(template, List.of(new WellBlock(block, well, interp.getInterpID(),
                new BlockProperties(BlockProperties.ScaleType.DEPTH), panels, template.getBlocks().get(0))),
                new Chart.Properties());
    }

    /**
     * Returns a workspace manager filled with the chart's templates; an empty set is passed as the
     * last argument of `copyToWs`.
     */
    ChartManager workspace() throws Exception {
        ChartManager wsCM = new ChartManager(new SBdb(db));
        ChartManager.copyToWs(cm, wsCM, chart, new HashSet<>());
        return wsCM;
    }

    /**
     * Reads only the first column of the first row, so it is meant for `SELECT COUNT(*)` queries,
     * which return exactly one row.
     */
    int count(String sql) throws Exception {
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void chartCopiedToAWorkspaceIsWrittenToXmlAndReadBack() throws Exception {
        ChartManager wsCM = workspace();
        // After the copy, the workspace manager must report that it has data loaded.
        assertTrue(wsCM.hasDataLoaded());
        Path file = dir.resolve("ws.xml");
        Set<Integer> dataTypes = new HashSet<>();
        try (BufferedWriter out = Files.newBufferedWriter(file)) {
            // Both the exception list and the `dataTypes` set start empty.
            ChartManager.writeXML(out, db, wsCM, new ArrayList<>(), dataTypes);
        }

        ChartManager read = new ChartManager(new SBdb(db));
        List<SBException> exceptions = new ArrayList<>();
        // The file is parsed into a fresh manager, and any errors collected in `exceptions` make
        // the next assertion fail.
        read.parseXMLDocument(new SAXBuilder().build(file.toFile()), new HashSet<>(), null, "", 0, exceptions);
        assertEquals(List.of(), exceptions);
        ChartTemplate c = read.getChartTemplate(template.getID());
        assertEquals("My chart", c.getName());
        assertEquals("props", c.getProperties());
        // Block and correlation occurrences are compared with `equals`, so every field of each
        // occurrence must come back unchanged.
        assertEquals(template.getBlocks(), c.getBlocks());
        assertEquals(template.getCorrOccs(), c.getCorrOccs());
        CorrelationTemplate readCorr = read.getCorrTemplate(corr.getID());
        assertEquals(CorrelationType.EVENT, readCorr.getType());
        // The line's object must again be an `SBEvent` with the original name, so the event
        // reference is restored from the file.
        assertEquals("Ash layer", ((SBEvent) readCorr.getLineList().get(0).getObject()).getName());
        BlockTemplate b = read.getBlockTemplate(block.getID());
        assertEquals(block.getPanels(), b.getPanels());
        PanelTemplate p = read.getPanelTemplate(panel.getID());
        assertEquals("Logs", p.getName());
        assertEquals(PanelType.WLOG, p.getType());
        assertTrue(read.hasInterpOccs(null));
    }

    @Test
    void schemeOfAStandardUnitCorrelationIsCopiedToTheWorkspace() throws Exception {
        // A chronostratigraphic scheme that is referenced only through the standard correlation
        // occurrence added below.
        int schID = db.getAddIGDScheme("Chrono", 3, 'M');
        CorrStdOcc units = new CorrStdOcc(new CorrelationStandard(CorrelationScope.ALL, CorrelationType.CHRONO),
                template.getBlocks().get(0).getInterpID(), schID);
        // Replaces the template's standard occurrences with this one unit correlation, keeping the
        // blocks, correlation occurrences and properties as they were.
        template.update(db, template.getBlocks(), template.getCorrOccs(), Set.of(units), "props", "hdr", "key", 0);
        ChartManager wsCM = workspace();
        // The workspace database must now know the scheme by its ID, which shows that `copyToWs`
        // follows standard occurrences to their schemes.
        assertEquals("Chrono", wsCM.sbdb.getIGDScheme(schID).getName());
    }

    @Test
    void workspaceTemplatesAreCopiedIntoTheDatabaseUnderFreeNames() throws Exception {
        ChartManager wsCM = workspace();
        int proj = db.addProject("North").getID();
        db.commit();
        // The copy goes into the new project "North", which was committed first, with the panel
        // store option `ASIS`.
        ChartManager.copyToDb(wsCM, cm, proj, ChartManager.PANEL_STORE_OPTION.ASIS);

        ChartManager other = new ChartManager(db);
        // The originals still exist, so the copied chart is expected under the suffixed name "My
        // chart (1)".
        List<ChartTemplate> charts = other.searchCharts("My chart (1)", proj);
        assertEquals(1, charts.size());
        ChartTemplate.BlockOcc occ = other.getLoadChartTemplate(charts.get(0).getID()).getBlocks().get(0);
        assertEquals(well.getWellID(), occ.getWellID());
        BlockTemplate b = other.getBlockTemplate(occ.getBlockID());
        assertEquals("Well block (1)", b.getName());
        assertEquals(proj, b.getProjID());
        PanelTemplate p = other.getPanelTemplate(b.getPanelIDs().get(0));
        assertEquals("Logs (2)", p.getName());
        assertEquals(proj, p.getProjID());
        assertEquals("Gamma", b.getPanels().get(0).getCaption());
        // Two panel rows are expected: the original "Logs" and its copy, the second one in the
        // project.
        assertEquals(2, count("SELECT COUNT(*) FROM CHTPANL"));
        CorrelationTemplate c = other.getCorrTemplates(CorrelationType.EVENT, proj, false).get(0);
        assertEquals("Ashes (1)", c.getName());
        assertEquals(ash.getEvID(), ((SBEvent) c.getLineList().get(0).getObject()).getEvID());
        // Copying the chart also makes the chart's well a member of the project.
        assertTrue(db.getWell(well.getWellID()).getHeader().isProjectMember(proj));
    }

    @Test
    void inAWorkspaceDeletedWellsAndPanelsLeaveOnlyTheCaches() throws Exception {
        ChartManager wsCM = workspace();
        // In the workspace, deleting the well removes every chart built on it.
        wsCM.deleteWell(well.getWellID(), null);
        assertEquals(List.of(), wsCM.getCharts(null));
        wsCM.deletePanelTemplate(panel.getID());
        // Deleting the panel template empties the block's panel list.
        assertEquals(List.of(), wsCM.getBlockTemplate(block.getID()).getPanels());
        // The database rows are untouched, so these deletions act only on the workspace's caches.
        assertEquals(1, count("SELECT COUNT(*) FROM CHART"));
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCKMBR"));
    }

    @Test
    void schemeBlockInAFileIsReadWithItsPanels() throws Exception {
        // A stratigraphic panel in a scheme block, which is not a well block, to check that panels
        // of other block types also go through the XML.
        PanelTemplate strat = cm.addPanelTemplate(PanelType.IGD, "Strat", null, 0, null, null, true);
        BlockTemplate scheme = TemplateFactory.newBlockTemplate(cm, BlockType.SCHEME, "Scheme block", null, 0);
        scheme.addPanel(new PanelOcc(strat.getID(), null, "Zones", null, BlockTemplate.CaptionOrientation.TOP, 0));
        cm.addBlockTemplate(scheme);
        db.commit();
        ChartManager wsCM = new ChartManager(new SBdb(db));
        // This `copyToWs` overload takes a block template ID rather than a chart.
        ChartManager.copyToWs(cm, wsCM, scheme.getID());
        Path file = dir.resolve("ws.xml");
        try (BufferedWriter out = Files.newBufferedWriter(file)) {
            ChartManager.writeXML(out, db, wsCM, new ArrayList<>(), new HashSet<>());
        }

        ChartManager read = new ChartManager(new SBdb(db));
        read.parseXMLDocument(new SAXBuilder().build(file.toFile()), new HashSet<>(), null, "", 0, new ArrayList<>());
        // The parsed block must list exactly the one panel ID, in its original order.
        assertEquals(List.of(strat.getID()), read.getBlockTemplate(scheme.getID()).getPanelIDs());
        assertEquals("Strat", read.getPanelTemplate(strat.getID()).getName());
    }
}
