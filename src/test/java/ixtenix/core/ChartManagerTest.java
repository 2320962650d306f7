/*
 * Tests ChartManager against a fresh H2 database built for each test from the schema script in a
 * temporary folder and logged in as the demo user. Most tests store templates through one manager,
 * commit, then read them back through a second ChartManager on the same database, so the values
 * checked come from the tables and not from the first manager's objects, and plain SQL counts
 * check the rows left. The tests cover panel, block and chart templates, copies, project and well
 * deletion, panel merging, well-specific child blocks, default panels, refresh and a repair that
 * asks in a dialog.
 */
package ixtenix.core;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import model2_1.DatabaseTest;
import model2_1.SBdb;
import model2_1.Well;
import model2_1.WellHeader;
import util.InvalidFieldException;
import util.SBException;

/**
 * The chart manager's jobs on panel, block and chart templates, on a database made from the
 * schema script.
 */
class ChartManagerTest {

    /**
     * JUnit gives each test a new empty folder, so each test's database file starts empty.
     */
    @TempDir
    Path dir;
    SBdb db;
    ChartManager cm;

    /** a database made from the schema script in dir, logged in as the demo user */
    static SBdb login(Path dir) throws Exception {
        // The H2 database is a file named test in the temp folder; the same path serves both
        // connections below.
        String path = dir.resolve("test").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            // Builds the tables from the schema script on the classpath over a plain JDBC
            // connection, which is closed before SBdb opens its own.
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        SBdb db = new SBdb();
        // NON_KEYWORDS=YEAR makes H2 treat YEAR as a plain identifier rather than a keyword.
        db.connect("h2", path + ";NON_KEYWORDS=YEAR", null, "sa", "");
        db.login("DEMO", "demo");
        return db;
    }

    @BeforeEach
    void setUp() throws Exception {
        // A new database and manager for each test, so no template or cached object carries over
        // between tests.
        db = login(dir);
        cm = new ChartManager(db);
    }

    /**
     * Reads the first column of the first row; a COUNT(*) query always yields that one row.
     */
    int count(String sql) throws Exception {
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** a stored well block template holding the given panels */
    BlockTemplate block(String name, int projID, PanelTemplate... panels) throws Exception {
        BlockTemplate b = TemplateFactory.newBlockTemplate(cm, BlockType.WELL, name, null, projID);
        // One occurrence per panel, in the order given, captioned "cap " plus the panel name, e.g.
        // "cap Strat".
        for (PanelTemplate p : panels)
            b.addPanel(new PanelOcc(p.getID(), null, "cap " + p.getName(), null, BlockTemplate.CaptionOrientation.TOP, 0));
        cm.addBlockTemplate(b);
        // Committed so that other managers and the SQL counts see the block.
        db.commit();
        return b;
    }

    @Test
    void panelTemplateIsStoredLoadedSearchedAndDeleted() throws Exception {
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", "some logs", 0, null, null, true);
        // A second manager holds no objects yet, so what it returns is read from the tables.
        ChartManager other = new ChartManager(db);
        PanelTemplate loaded = other.getPanelTemplate(p.getID());
        assertEquals("Logs", loaded.getName());
        assertEquals(PanelType.WLOG, loaded.getType());
        // Expects the pattern "lo%" to find "Logs", a name search that ignores case.
        assertEquals(List.of(loaded), other.searchPanels(PanelType.WLOG, "lo%", null));
        assertEquals(List.of(loaded), other.getPanels(PanelType.WLOG, 0, true));

        cm.deletePanelTemplate(p.getID());
        db.commit();
        // After the delete and commit no panel row is left.
        assertEquals(0, count("SELECT COUNT(*) FROM CHTPANL"));
    }

    @Test
    void blockTemplateIsStoredWithItsPanelsAndDeleted() throws Exception {
        PanelTemplate p1 = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        PanelTemplate p2 = cm.addPanelTemplate(PanelType.IGD, "Strat", null, 0, null, null, true);
        BlockTemplate b = block("Well block", 0, p1, p2);

        ChartManager other = new ChartManager(db);
        BlockTemplate loaded = other.getBlockTemplate(b.getID());
        assertEquals("Well block", loaded.getName());
        // The block's panel IDs keep the order in which the panels were added.
        assertEquals(List.of(p1.getID(), p2.getID()), loaded.getPanelIDs());
        assertEquals("cap Strat", loaded.getPanels().get(1).getCaption());
        // Searching by a panel ID finds the blocks that hold that panel.
        assertEquals(List.of(b.getID()), other.searchBlocks(p2.getID()).stream().map(BlockTemplate::getID).toList());
        assertEquals(1, other.searchBlocks(BlockType.WELL, "well%", 0, null, null, null).size());

        // Deleting the block removes its CHTBLOCK row and its CHTBLOCKMBR panel rows.
        other.deleteTemplate(loaded);
        db.commit();
        assertEquals(0, count("SELECT COUNT(*) FROM CHTBLOCK"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTBLOCKMBR"));
    }

    @Test
    void captionWithAnUnknownTokenBeforeAKnownOneIsStoredAsTyped() throws Exception {
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        BlockTemplate b = TemplateFactory.newBlockTemplate(cm, BlockType.WELL, "Well block", null, 0);
        // <Well name> is a caption token the manager knows; <API> is one it does not.
        b.addPanel(new PanelOcc(p.getID(), null, "GR <API> in <Well name>", null, BlockTemplate.CaptionOrientation.TOP, 0));
        cm.addBlockTemplate(b);
        db.commit();

        // In the table the known token is stored in its coded form ^wname^, while the unknown
        // <API> before it stays as typed.
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCKMBR WHERE caption='GR <API> in ^wname^'"));
        // Reading through a new manager turns the code back into <Well name>, giving the caption
        // exactly as entered.
        assertEquals("GR <API> in <Well name>",
                new ChartManager(db).getBlockTemplate(b.getID()).getPanels().get(0).getCaption());
    }

    @Test
    void chartTemplateIsStoredWithItsBlocksSearchedAndDeleted() throws Exception {
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        BlockTemplate b = block("Well block", 0, p);
        ChartTemplate c = new ChartTemplate(cm, 0, "My chart", "comm", 0, "props", 0, "hdr", "key", null, 0);
        c.addOcc(new ChartTemplate.BlockOcc(b.getID(), 0, 0, 0, "bprops", "bcap"));
        cm.addChartTemplate(c);
        db.commit();

        ChartManager other = new ChartManager(db);
        ChartTemplate loaded = other.getLoadChartTemplate(c.getID());
        assertEquals("My chart", loaded.getName());
        assertEquals("props", loaded.getProperties());
        // Relies on BlockOcc equality by value: the occurrence read back equals a newly built one
        // with the same fields.
        assertEquals(List.of(new ChartTemplate.BlockOcc(b.getID(), 0, 0, 0, "bprops", "bcap")), loaded.getBlocks());
        // The chart is found by a name pattern, by the block it holds and by a search with most
        // filters left null.
        assertEquals(List.of(loaded), other.searchCharts("my%", null));
        assertEquals(List.of(loaded), other.searchCharts(b.getID(), true));
        assertEquals(List.of(loaded), other.searchCharts(null, null, true, null, null, null, null, null));

        other.deleteTemplate(loaded);
        db.commit();
        // Deleting the chart removes its CHART row and its CHTMBR block rows.
        assertEquals(0, count("SELECT COUNT(*) FROM CHART"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTMBR"));
    }

    /** a stored chart template showing the given blocks, without wells */
    ChartTemplate chart(String name, int projID, BlockTemplate... blocks) throws Exception {
        ChartTemplate c = new ChartTemplate(cm, 0, name, null, projID, "props", 0, "hdr", "key", null, 0);
        // Each occurrence has well 0 and project 0, so the blocks are shown without a well.
        for (BlockTemplate b : blocks)
            c.addOcc(new ChartTemplate.BlockOcc(b.getID(), 0, 0, 0, null, null));
        cm.addChartTemplate(c);
        db.commit();
        return c;
    }

    @Test
    void copyTemplateStoresACopyInAnotherProject() throws Exception {
        int proj = db.addProject("North").getID();
        BlockTemplate b = block("Well block", 0);
        ChartTemplate c = chart("My chart", 0, b);

        // The copy gets its own ID with the given name, comment and project, while the original
        // stays in project 0.
        ChartTemplateBase copy = cm.copyTemplate(c, "Copy", "copied", proj);
        db.commit();
        ChartTemplate read = new ChartManager(db).getLoadChartTemplate(copy.getID());
        assertEquals("Copy", read.getName());
        assertEquals(proj, read.getProjID());
        // The copy keeps the same block occurrences as the original.
        assertEquals(c.getBlocks(), read.getBlocks());
        ChartTemplateBase blockCopy = cm.copyTemplate(b, "Block copy", null, proj);
        // A copied block keeps its block type.
        assertEquals(BlockType.WELL, new ChartManager(db).getBlockTemplate(blockCopy.getID()).getType());
    }

    @Test
    void deleteProjectDeletesOrDetachesItsTemplates() throws Exception {
        int proj = db.addProject("North").getID();
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, proj, null, null, true);
        BlockTemplate b = block("Well block", proj, p);
        chart("My chart", proj, b);
        cm.addCorrTemplate(CorrelationType.EVENT, "Ashes", null, proj);

        // First the tables are changed, then the manager's objects, with the same flags, so both
        // agree before the commit.
        cm.deleteProjectDB(proj, false, true, true, true);
        cm.deleteProjectModel(proj, false, true, true, true);
        db.commit();
        assertEquals(0, count("SELECT COUNT(*) FROM CHART"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTMBR"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTBLOCK"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHTBLOCKMBR"));
        assertEquals(0, count("SELECT COUNT(*) FROM CHARTCORR"));
        // The project's panel is kept with proj_id NULL, and the in-memory template reports
        // project 0 for it.
        assertEquals(1, count("SELECT COUNT(*) FROM CHTPANL WHERE proj_id IS NULL"));
        assertEquals(0, cm.getPanelTemplate(p.getID()).getProjID());
        // The manager in memory no longer lists the deleted block.
        assertTrue(cm.getBlocks(BlockType.WELL, null, true).isEmpty());
    }

    @Test
    void deleteProjectKeepingChartsRefusesToDeleteTheirBlocks() throws Exception {
        int proj = db.addProject("North").getID();
        BlockTemplate b = block("Well block", proj);
        chart("My chart", proj, b);
        // Expects a refusal when the project's blocks would go while charts using them stay, as
        // the message below states.
        InvalidFieldException e = assertThrows(InvalidFieldException.class,
                () -> cm.deleteProjectDB(proj, null, true, false, null));
        assertEquals("Can't delete blocks which occur in charts", e.getMessage());
        // The refusal leaves the block row in place.
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCK"));
    }

    @Test
    void projectOfABlockOccurrenceInAChartIsNotDeleted() throws Exception {
        int proj = db.addProject("North").getID();
        BlockTemplate b = block("Well block", 0);
        ChartTemplate c = new ChartTemplate(cm, 0, "My chart", null, 0, "props", 0, "hdr", "key", null, 0);
        // The block itself lies in project 0, but its occurrence in the chart names the new
        // project, which links the project to the chart.
        c.addOcc(new ChartTemplate.BlockOcc(b.getID(), 0, proj, 0, null, null));
        cm.addChartTemplate(c);
        // checkProjectDelete only checks; its message lists each such chart name after a line
        // break.
        InvalidFieldException e = assertThrows(InvalidFieldException.class, () -> cm.checkProjectDelete(proj));
        assertEquals("Project is linked to blocks in these charts:\nMy chart", e.getMessage());
    }

    @Test
    void mergePanelsPointsTheBlocksAtTheTargetAndDeletesTheOthers() throws Exception {
        PanelTemplate p1 = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        PanelTemplate p2 = cm.addPanelTemplate(PanelType.WLOG, "Logs 2", null, 0, null, null, true);
        BlockTemplate b = block("Well block", 0, p2);

        // Merging into p1 points the block that used p2 at p1 and deletes p2, leaving one panel
        // row.
        cm.mergePanels(List.of(p1, p2), p1);
        db.commit();
        assertEquals(List.of(p1.getID()), new ChartManager(db).getBlockTemplate(b.getID()).getPanelIDs());
        assertEquals(1, count("SELECT COUNT(*) FROM CHTPANL"));
    }

    @Test
    void mergePanelsOfDifferentTypesChangesNothing() throws Exception {
        PanelTemplate p1 = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        PanelTemplate p2 = cm.addPanelTemplate(PanelType.IGD, "Strat", null, 0, null, null, true);
        // Panels of differing types are refused before any table change, as the count of two
        // shows.
        assertThrows(IllegalArgumentException.class, () -> cm.mergePanels(List.of(p1, p2), p1));
        assertEquals(2, count("SELECT COUNT(*) FROM CHTPANL"));
    }

    /** a stored WLOG panel template drawing the log GR */
    PanelTemplate logPanel(String name) throws Exception {
        // WLOG properties holding one log definition, GR, built against the database.
        return cm.addPanelTemplate(PanelType.WLOG, name, null, 0,
                new PanelPropertiesBuilder(PanelType.WLOG, "x").logDef("GR", null).build(db), null, true);
    }

    /** a stored chart of the block on the well, shown with the log SP added to the block's first panel */
    Chart chartWithLocalChange(BlockTemplate b, Well well) throws Exception {
        ChartTemplate c = new ChartTemplate(cm, 0, "My chart", null, 0, "props", 0, "hdr", "key", null, 0);
        // The occurrence names the well, so the chart shows the block for that one well.
        c.addOcc(new ChartTemplate.BlockOcc(b.getID(), well.getWellID(), 0, 0, null, null));
        cm.addChartTemplate(c);
        db.commit();
        List<SBPanel> panels = new ArrayList<>();
        // Each panel is rebuilt from its stored template; adding SP to the first one only in this
        // in-memory copy is the local change.
        for (PanelOcc occ : b.getPanels())
            panels.add(new SBPanel(cm.getPanelTemplate(occ.getPanelID())));
        panels.get(0).getProperties().getLogDefs().put("SP", null);
        // The well block joins the template, the well, depth-scaled block properties, the changed
        // panels and the chart's only occurrence.
        ChartBlock cb = new WellBlock(b, well, 0, new BlockProperties(BlockProperties.ScaleType.DEPTH), panels,
                c.getBlocks().get(0));
        return new Chart(c, List.of(cb), new Chart.Properties());
    }

    @Test
    void localChangesInAChartMakeAWellChildTemplateWhichDeleteWellRemoves() throws Exception {
        PanelTemplate p = logPanel("Logs");
        BlockTemplateParent b = (BlockTemplateParent) block("Well block", 0, p);
        Well well = db.addWell("TW-1", new WellHeader());
        // Storing the chart with its local change creates a child of the block template for this
        // well.
        cm.updateChartTemplate(chartWithLocalChange(b, well));
        db.commit();

        ChartManager other = new ChartManager(db);
        BlockTemplateParent read = (BlockTemplateParent) other.getBlockTemplate(b.getID());
        BlockTemplateChild child = read.getChild(well.getWellID());
        PanelTemplate local = other.getPanelTemplate(child.getPanelIDs().get(0));
        // The child's first panel is a new, hidden template that carries SP, not the shared panel.
        assertNotEquals(p.getID(), local.getID());
        assertFalse(local.isVisible());
        assertTrue(local.getProperties().getLogDefs().containsKey("SP"));
        // The well is now found as having a child template of this block.
        assertEquals(List.of(b.getID()), other.searchBlockTemplateChildren(well.getWellID()));

        int[] res = other.deleteWell(well.getWellID(), null);
        db.commit();
        // The third count is 1 here, where the chart showing only this well goes, and 0 in the
        // next test, where the chart stays.
        assertEquals(1, res[2]);
        assertEquals(0, count("SELECT COUNT(*) FROM CHART"));
        // One block row is left: the parent template.
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCK"));
    }

    @Test
    void deletingOneWellOfATwoWellChartKeepsTheChart() throws Exception {
        Well w1 = db.addWell("TW-1", new WellHeader());
        Well w2 = db.addWell("TW-2", new WellHeader());
        BlockTemplate b = block("Well block", 0);
        ChartTemplate c = new ChartTemplate(cm, 0, "My chart", null, 0, "props", 0, "hdr", "key", null, 0);
        c.addOcc(new ChartTemplate.BlockOcc(b.getID(), w1.getWellID(), 0, 0, null, "one"));
        c.addOcc(new ChartTemplate.BlockOcc(b.getID(), w2.getWellID(), 0, 0, null, "two"));
        cm.addChartTemplate(c);
        db.commit();
        // A search by the well w1 finds the chart.
        assertEquals(List.of(c), cm.searchCharts(null, null, false, null, null, null, w1.getWellID(), true));

        // Removing one of the chart's two wells removes no chart.
        assertEquals(0, cm.deleteWell(w1.getWellID(), null)[2]);
        db.commit();
        List<ChartTemplate.BlockOcc> left = new ChartManager(db).getLoadChartTemplate(c.getID()).getBlocks();
        // Only the occurrence of the other well, captioned "two", is left.
        assertEquals(List.of(new ChartTemplate.BlockOcc(b.getID(), w2.getWellID(), 0, 0, null, "two")), left);
    }

    @Test
    void parentPanelsReachTheChildWhichKeepsItsOwnAndIsDroppedWhenReset() throws Exception {
        PanelTemplate p = logPanel("Logs");
        PanelTemplate strat = cm.addPanelTemplate(PanelType.IGD, "Strat", null, 0, null, null, true);
        BlockTemplateParent b = (BlockTemplateParent) block("Well block", 0, p);
        Well well = db.addWell("TW-1", new WellHeader());
        cm.updateChartTemplate(chartWithLocalChange(b, well));
        // The ID of the child's local panel, kept to check it survives the parent's panel change.
        int local = b.getChild(well.getWellID()).getPanelIDs().get(0);

        List<PanelOcc> panels = b.getPanels();
        panels.add(new PanelOcc(strat.getID(), null, "Strat", null, BlockTemplate.CaptionOrientation.TOP, 0));
        // The update list is built from the whole new panel list, old panel plus Strat.
        b.updatePanels(db, BlockTemplate.createPanelOccUpdates(panels));
        db.commit();
        BlockTemplateParent read = (BlockTemplateParent) new ChartManager(db).getBlockTemplate(b.getID());
        assertEquals(List.of(p.getID(), strat.getID()), read.getPanelIDs());
        // The child keeps its local first panel but gains the parent's new Strat panel in the same
        // place.
        assertEquals(List.of(local, strat.getID()), read.getChild(well.getWellID()).getPanelIDs());

        // Resetting the child's panel at index 0 leaves it no local change, so the child is
        // dropped and only the parent block row remains.
        cm.resetBlockChildPanel(b, well.getWellID(), 0);
        db.commit();
        assertTrue(b.getChildWellIDs().isEmpty());
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCK"));
    }

    @Test
    void panelEditsAndRenamesAreStoredAndANameInUseIsRefused() throws Exception {
        PanelTemplate p = cm.addPanelTemplate(PanelType.MICRO, "Forams", null, 0, null, null, true);
        cm.addPanelTemplate(PanelType.MICRO, "Nannos", null, 0, null, null, true);
        p.addInnerPanel(PanelTaxonType.DENDROGRAM);
        // Adding the inner panel changes the object; update writes it, and the read-back expects
        // two inner panels.
        p.update(db);
        // updateDescr returns true when it has stored the new name and comment.
        assertTrue(p.updateDescr(db, "Forams 2", "renamed", 0));
        db.commit();
        PanelTemplate read = new ChartManager(db).getPanelTemplate(p.getID());
        assertEquals("Forams 2", read.getName());
        assertEquals(2, ((PanelTaxonGroupProperties) read.getProperties()).getInnerPanels().size());
        // Expects " nannos " to clash with "Nannos" despite spaces and case, and the refused
        // rename to leave the name as it was.
        assertThrows(InvalidFieldException.class, () -> p.updateDescr(db, " nannos ", null, 0));
        assertEquals("Forams 2", p.getName());
    }

    @Test
    void newDefaultPanelTemplateReplacesTheOld() throws Exception {
        // The current default WLOG panel, kept to check it is the one replaced.
        PanelTemplate old = cm.getDefaultPanelTemplate(PanelType.WLOG);
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        // setDefaultPanelTemplate returns the template that was the default before.
        assertSame(old, cm.setDefaultPanelTemplate(p));
        ChartManager other = new ChartManager(db);
        // A fresh manager reads the flag moved in the tables: only the new panel is the default.
        assertTrue(other.getPanelTemplate(p.getID()).isDefaultTemplate());
        assertFalse(other.getPanelTemplate(old.getID()).isDefaultTemplate());
        assertTrue(other.isUniquelyDefaultPanelTemplate(p.getID()));
    }

    @Test
    void refreshReadsChangesAndDeletionsMadeElsewhere() throws Exception {
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, true);
        PanelTemplate gone = cm.addPanelTemplate(PanelType.WLOG, "Old logs", null, 0, null, null, true);
        ChartManager other = new ChartManager(db);
        other.getPanelTemplate(p.getID()).updateDescr(db, "New logs", null, 0);
        // The second manager renames one panel and deletes another, while the first still holds
        // its old objects.
        other.deletePanelTemplate(gone.getID());
        // the audit times are stored to the second: the change is dated later, as one made
        // after the first manager read the panel
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate("UPDATE CHTPANL SET updated=DATEADD('SECOND', 5, updated)");
        }
        db.commit();

        // refresh updates the objects the first manager already holds, so p itself gets the new
        // name, and drops the deleted panel from its list.
        cm.refresh();
        assertEquals("New logs", p.getName());
        assertEquals(List.of(p), cm.getPanels(PanelType.WLOG, null, true));
    }

    @Test
    void blockUsedInAChartIsNotDeleted() throws Exception {
        BlockTemplate b = block("Well block", 0);
        chart("My chart", 0, b);
        // The refusal names the count of charts that use the block, and the block row stays.
        SBException e = assertThrows(SBException.class, () -> cm.deleteTemplate(b));
        assertEquals("Can't delete 'Well block': block is used in 1 charts", e.getMessage());
        assertEquals(1, count("SELECT COUNT(*) FROM CHTBLOCK"));
    }

    @Test
    void repairOfAPanelSharedByTwoBlocksIsUndoneWhenNotConfirmed() throws Exception {
        // The repair asks the user in a dialog, so the test is skipped when there is no screen.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the repair asks in a dialog; run under Xvfb");
        PanelTemplate p = cm.addPanelTemplate(PanelType.WLOG, "Logs", null, 0, null, null, false);
        block("A", 0, p);
        // Two blocks share the same panel, the case the repair deals with.
        block("B", 0, p);
        int panels = count("SELECT COUNT(*) FROM CHTPANL");
        // Answers the repair's dialog with No ahead of the call.
        DatabaseTest.answer(JOptionPane.NO_OPTION);
        ChartManager.repairLocalPanels(cm);
        // Without confirmation the panel count is the same as before the repair.
        assertEquals(panels, count("SELECT COUNT(*) FROM CHTPANL"));
    }
}
