package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelType;
import model2_1.Audit;
import model2_1.IGDUnitBase;
import model2_1.LithostratUnit;
import model2_1.SBdb;
import model2_1.Surface;

import org.apache.commons.lang3.StringUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

public class ChartManager {

    final SBdb sbdb;

    // panel templates by ID
    private final HashMap< Integer, PanelTemplate > panelsByID;

    // panel templates by type
    private final EnumMap< PanelType, List< PanelTemplate > > panelsByType;

    // block templates by ID
    private final HashMap< Integer, BlockTemplate > blocksByID;

    // block templates by type
    private final EnumMap< BlockType, List< BlockTemplate > > blocksByType;

    // chart templates
    private final HashMap< Integer, ChartTemplate > charts;

    // correlation templates by ID
    private final HashMap< Integer, CorrelationTemplate > corrTemplates;

    // correlation templates by type
    private final EnumMap< CorrelationType, List< CorrelationTemplate > > corrByType;

    /**
     * Used as a weak set: a container drops out once nothing else references it, and the values
     * are never read.
     */
    private final WeakHashMap< ChartContainer, Object > chartContainers
            = new WeakHashMap<>();

    public List< PanelTemplate > searchPanels(PanelType type, String name, Integer projID)
            throws SQLException, SBException {
        // A null or empty name becomes the LIKE wildcard, so every description matches.
        if (name == null || name.isEmpty()) {
            name = "%";
        }
        String sql = "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,"
                + "grpset_id,proj_id,agecurve_id," + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("CHTPANL")
                + " WHERE ucase(descr) like " + SB.DBString(name.toUpperCase());
        if (projID != null) {
            // A positive projID limits results to that project, and zero or a negative value
            // selects panels with no project. A null projID applies no project filter.
            sql += " AND proj_id" + (projID > 0 ? "=" + projID : " IS NULL");
        }

        if (type != null) {
            sql += " AND type='" + type.name() + "'";
        }
        // Only visible panels are returned, grouped by type.
        sql += " AND isvisible='Y' ORDER BY type";

        Statement stmt = sbdb.getDatabase().createStatement();
        List< PanelTemplate > list = new LinkedList<>();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                list.add(getPanelTemplateFromResultSet(rs));
            }
        } finally {
            stmt.close();
        }

        return list;
    }

    /**
     * Only the cache lookup is locked; the query below runs without holding the charts lock.
     */
    public ChartTemplate getChartTemplate(int ID) throws SQLException {
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
        }

        // When disconnected, only cached templates can be returned; anything else gives null.
        if (sbdb.isConnected()) {

            String sql = "SELECT chart_id,descr,comments,proj_id,props,sch_id,header,cht_key," + Audit.sqlFieldString() + ",acm"
                    + " FROM " + sbdb.DBTableName("CHART")
                    + " WHERE chart_id=" + ID;

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    return getChartTemplateFromResultSet(rs);
                }
            }
        }
        return null;
    }

    /**
     * Only templates already in the cache are listed; nothing is read from the database.
     */
    public List< ChartTemplate > getCharts(Integer projID) throws SQLException {
        List< ChartTemplate > list = new ArrayList<>();
        for (ChartTemplate templ : charts.values()) {
            if (projID == null || templ.getProjID() == projID) {
                list.add(templ);
            }
        }
        return list;
    }

    // make sure members of chart are loaded!
    public ChartTemplate getLoadChartTemplate(int ID) throws SQLException {
        // The template comes from the cache or the database; its members are then loaded on a
        // statement that is closed afterwards.
        ChartTemplate templ = getChartTemplate(ID);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            templ.loadMbrs(sbdb, stmt);
        }
        return templ;
    }

    /**
     * The cache is checked again under the lock because getChartTemplate reads the database
     * outside it. If another thread has already cached this ID, its instance is returned and this
     * row is ignored, so each ID maps to a single template object.
     */
    private ChartTemplate getChartTemplateFromResultSet(ResultSet rs) throws SQLException {
        int ID = rs.getInt("chart_id");
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
            ChartTemplate t = createChartTemplateFromResultSet(ID, rs);
            charts.put(ID, t);
            return t;
        }
    }

    private ChartTemplate createChartTemplateFromResultSet(int ID, ResultSet rs) throws SQLException {
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        // JDBC getInt returns 0 for SQL NULL, so a chart with no project gets pID 0.
        int pID = rs.getInt("proj_id");
        String props = rs.getString("props");
        int schID = rs.getInt("sch_id");
        String header = rs.getString("header");
        String key = rs.getString("cht_key");
        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");
        return new ChartTemplate(this, ID, descr, comments, pID, props, schID, header, key, audit, acm);
    }

    /*
        Deletes a well from the chart templates and block children that use it.
        result[0] and result[1] sum the first two counts returned by each chart
        template; result[2] = number of chart templates deleted because the
        template reported it had become redundant
     */
    public int[] deleteWell(int wellID, Integer projID) throws SQLException, SBException, SBPermissionException {

        int deletedBlocks = 0;
        int updatedSchemeBlocks = 1;
        int deletedCharts = 2;

        int[] results = new int[3];

        List< Integer > chartIDs = searchChartMember(wellID, projID);
        List< Integer > parentBlocks = searchBlockTemplateChildren(wellID);

        // The statement is null when disconnected, and it is passed as null to each template's
        // deleteWell.
        Statement stmt = (sbdb.isConnected() ? sbdb.getDatabase().createStatement() : null);
        try {
            for (Integer id : chartIDs) {

                ChartTemplate templ = getChartTemplate(id);
                assert projID == null || templ.getProjID() == projID;
                int[] templRes = templ.deleteWell(sbdb, wellID, stmt);
                results[0] += templRes[0];
                results[1] += templRes[1];

                // Each chart's changes are committed on their own, so a failure on a later chart
                // leaves the earlier ones committed.
                if (sbdb.isConnected()) {
                    sbdb.commit();

                    if (templRes[2] > 0) {
                        // template now redundant
                        deleteTemplate(templ);
                        results[2]++;
                        sbdb.commit();
                    }
                } else {
                    // When disconnected, a redundant template is only dropped from the cache.
                    // Containers are not notified, unlike the deleteTemplate path.
                    if (templRes[2] > 0) {
                        charts.remove(templ.getID());
                    }
                }

            }

            // Parents come from the block cache first and are loaded otherwise. Each is cast to
            // BlockTemplateParent.
            for (Integer parentId : parentBlocks) {
                BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(parentId);
                if (parent == null) {
                    parent = (BlockTemplateParent) getBlockTemplate(parentId);
                }
                // When connected, the child row is deleted and containers are notified. When
                // disconnected, the child is only removed from the parent in memory.
                if (sbdb.isConnected()) {
                    deleteBlockChild(parent, wellID);
                    sbdb.commit();
                } else {
                    parent.removeChild(wellID);
                }
            }

        } finally {
            // The statement is closed even when a commit or delete throws.
            if (stmt != null) {
                stmt.close();
            }
        }

        return results;
    }

    /**
     * Only notifies containers; nothing is deleted here.
     */
    public void fireWellWillBeDeleted(int wellID) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.wellWillBeDeleted(wellID);
        }
    }

    void fireTemplateAdded(TemplateDescr template) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.templateAdded(template);
        }
    }

    public void deleteTemplate(ChartTemplateBase templ) throws SQLException, SBException, SBPermissionException {
        if (templ == null) {
            throw new IllegalArgumentException("Can't delete: template is null");
        }

        if (!(templ instanceof BlockTemplate) && !(templ instanceof ChartTemplate)) {
            throw new IllegalArgumentException("Unrecognised template type");
        }

        if (templ.countObservers() > 0) {
        }

        // Block templates must be writable and unreferenced by any chart or panel, and any failed
        // check throws before anything is deleted. Chart templates skip all of these checks.
        if (templ instanceof BlockTemplate) {
            // check it's no longer used in charts
            try (Statement stmt = sbdb.getDatabase().createStatement()) {

                // check it's not read-only template
                if (!templ.canWrite(sbdb, stmt)) {
                    throw new SBPermissionException("Can't delete read-only template: " + templ.getName());
                }

                String sql = "SELECT COUNT(*) as n FROM " + sbdb.DBTableName("CHTMBR")
                        + " WHERE block_id=" + templ.getID();
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName() + "': block is used in " + nRows + " charts");
                    }
                }

                // check it's not being refd in any panels
                sql = "SELECT COUNT(*) as n from " + sbdb.DBTableName("CHTPANL_BLKMBR")
                        + " WHERE block_id=" + templ.getID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName() + "': block is used in " + nRows + " panels");
                    }
                }

                // Preference rows naming the block are removed on the same statement before the
                // template itself is deleted.
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK")
                        + " WHERE block_id=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));

                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_SCH")
                        + " WHERE block_id=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        // The database delete comes before containers are told and before the caches are cleared.
        // If it throws, no container is notified and the template stays cached.
        templ.delete(sbdb);

        if (templ instanceof BlockTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.blockWillBeDeleted(templ.getID(), false);
            }
        } else if (templ instanceof ChartTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.chartWillBeDeleted(templ.getID());
            }
        }

        if (templ instanceof BlockTemplate) {
            synchronized (blocksByID) {
                blocksByID.remove(templ.getID());
            }
            List< ? > list = blocksByType.get(((BlockTemplate) templ).getType());
            if (list != null) {
                list.remove(templ);
            }
        } else {
            synchronized (charts) {
                charts.remove(templ.getID());
            }
        }
    }

    public void deleteBlockChild(BlockTemplateParent parent, int wellID)
            throws SQLException, SBException, SBPermissionException {
        // The child is detached from the parent before its row is deleted. If child.delete throws,
        // the parent no longer holds it in memory.
        BlockTemplateChild child = parent.removeChild(wellID);
        if (child == null) {
            throw new NullPointerException("No child block for wellID " + wellID);
        }
        child.delete(sbdb);

        for (ChartContainer c : chartContainers.keySet()) {
            c.blockWillBeDeleted(child.getID(), false);
        }
    }

    /**
     * A child whose panel list equals its parent's is redundant and is deleted.
     */
    public void deleteRedundantBlockChildren(BlockTemplateParent parent) throws SQLException, SBException, SBPermissionException {
        for (Integer wellID : parent.getChildWellIDs()) {
            BlockTemplateChild child = parent.getChild(wellID);

            if (child.getPanels().equals(parent.getPanels())) {
                Logger.getLogger(ChartManager.class.getName()).log(Level.INFO,
                        "Deleting redundant child block template for well {0}", wellID);
                deleteBlockChild(parent, wellID);
            }
        }
    }

    /**
     * Resets one panel of a well's child block to the parent's occurrence. panelIndex must be
     * valid for both the parent's and the child's panel lists.
     */
    public void resetBlockChildPanel(BlockTemplateParent parent, int wellID, int panelIndex)
            throws SQLException, SBException, SBPermissionException {
        PanelOcc parentPanelOcc = parent.getPanels().get(panelIndex);

        BlockTemplateChild child = parent.getChild(wellID);
        List< PanelOcc > childPanels = child.getPanels();
        PanelOcc realChildOcc = childPanels.get(panelIndex);
        childPanels.remove(panelIndex);
        childPanels.add(panelIndex, parentPanelOcc);

        // is child now redundant?
        if (parent.getPanels().equals(childPanels)) {
            deleteBlockChild(parent, wellID);
        } else {
            // Only the reset index is replaced with a real-to-parent update; the other entries are
            // built from the child's current panels.
            List< PanelOccUpdate > updates = BlockTemplate.createPanelOccUpdates(childPanels);
            updates.remove(panelIndex);
            PanelOccUpdate toUpdate = new PanelOccUpdate(realChildOcc, parentPanelOcc);
            updates.add(panelIndex, toUpdate);
            child.updatePanels(sbdb, updates);

            // apply the update to the child's real panel occurrence
            toUpdate.updateRealPanelOcc();
        }
    }

    public void deleteCorrTemplate(CorrelationTemplate cTempl) throws SQLException, SBException, SBPermissionException {
        if (cTempl == null) {
            throw new IllegalArgumentException("Can't delete correlation: template is null");
        }

        // check corr template is not being used in any charts
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT COUNT(*) as n FROM " + sbdb.DBTableName("CHTCORROCC")
                + " WHERE corrsch_id=" + cTempl.getID();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nRows = rs.getInt("n");
                if (nRows > 0) {
                    throw new SBException("Can't delete '" + cTempl.getName() + "': in use in " + nRows + " charts");
                }
            }
        } finally {
            stmt.close();
        }

        cTempl.delete(sbdb);

        synchronized (corrTemplates) {
            corrTemplates.remove(cTempl.getID());
        }
        List< ? > list = corrByType.get(cTempl.getType());
        if (list != null) {
            list.remove(cTempl);
        }

    }

    /**
     * The whole delete runs under the panelsByID lock. When disconnected, the panel is excluded
     * from every cached block instead of being deleted from the database.
     */
    public void deletePanelTemplate(int panelID) throws SQLException, SBException, SBPermissionException {
        synchronized (panelsByID) {
            PanelTemplate template = getPanelTemplate(panelID);

            if (sbdb.isConnected()) {
                template.delete(sbdb);
            } else {
                for (BlockTemplate block : blocksByID.values()) {
                    block.excludePanel(panelID);
                }
            }

            for (ChartContainer c : chartContainers.keySet()) {
                c.panelTemplateWillBeDeleted(template.getID());
            }

            panelsByID.remove(panelID);
            if (panelsByType.get(template.getType()) != null) {
                panelsByType.get(template.getType()).remove(template);
            }
        }
    }

    /**
     * Returns a ModelProcess that will delete correlation lines linked to
     * the units in the given list.
     * @param units
     * @return ModelProcess for deleting all correlation lines linked to any of
     * the units in the given list.
     */
    public ModelProcess deleteCorrelationLinesLinkedToUnits(final List< IGDUnitBase > units) {
        // An empty list returns the empty process here, which also keeps the "in(...)" clauses
        // below from ever being built with nothing inside them.
        if (units.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        // The work runs in two phases. doDatabaseProcess runs each affected template's database
        // step and records its process. doModelProcess then applies the in-memory changes, so it
        // does nothing unless the database phase ran first.
        return new ModelProcess() {
            private final List< ModelProcess > affectedTemplateProcesses
                    = new LinkedList<>();
            @Override
            public void doDatabaseProcess() throws SQLException {
                List< Integer > unitIDs = new LinkedList<>();
                List< Integer > lstratUnitIDs = new LinkedList<>();
                for (IGDUnitBase unit : units) {
                    // Lithostrat units are matched by unit_id in their own table; every other unit
                    // is matched by igd_id.
                    if ((Object) unit instanceof LithostratUnit) {
                        lstratUnitIDs.add(unit.getUnitID());
                    } else {
                        unitIDs.add(unit.getUnitID());
                    }
                }

                List< CorrelationTemplate > affectedCorrTemplates
                        = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    if (!unitIDs.isEmpty()) {
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT") + " l WHERE "
                                + "l.igd_id in(" + StringUtils.join(unitIDs, ",") + ") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }

                    if (!lstratUnitIDs.isEmpty()) {
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l WHERE "
                                + "l.unit_id in(" + StringUtils.join(lstratUnitIDs, ",") + ") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        // Each template's database step runs at once on the shared statement. Its
                        // model step waits for doModelProcess.
                        ModelProcess templProcess = templ.deleteLinesLinkedToUnits(units,
                                sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }
            }

            @Override
            public void doModelProcess() {
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    /**
     * Returns a ModelProcess that will delete correlation lines linked to
     * the surfaces in the given list.
     * @param surfaces
     * @return ModelProcess for deleting all correlation lines linked to any of
     * the surfaces in the given list.
     */
    public ModelProcess deleteCorrelationLinesLinkedToSurfaces(final List< Surface > surfaces) {
        if (surfaces.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        return new ModelProcess() {
            private final List< ModelProcess > affectedTemplateProcesses
                    = new LinkedList<>();
            @Override
            public void doDatabaseProcess() throws SQLException {
                List< Integer > surfaceIDs = new LinkedList<>();
                for (Surface surface : surfaces) {
                    surfaceIDs.add(surface.getSurfaceID());
                }

                List< CorrelationTemplate > affectedCorrTemplates
                        = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    String sql = "SELECT corrsch_id from "
                            + sbdb.DBTableName("CHTLN_SURFACE") + " l WHERE "
                            + "l.surface_id in(" + StringUtils.join(surfaceIDs, ",") + ") GROUP BY corrsch_id";
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        ModelProcess templProcess = templ.deleteLinesLinkedToSurfaces(surfaces,
                                sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }
            }

            @Override
            public void doModelProcess() {
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    /**
     * Checks whether the given transaction group can safely be deleted.
     * 
     * @param groupID
     * @return True if no panel members reference the given group ID in grp_id,
     * highlight_grp_id or exclude_grp_id.
     * @throws SQLException
     */
    public boolean checkDeleteTxGroup(int groupID) throws SQLException {
        // Returns true only when no panel member refers to the group through grp_id,
        // highlight_grp_id or exclude_grp_id. COUNT yields one row, so the exception below is
        // reached only if no row comes back.
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID + " OR exclude_grp_id=" + groupID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }

        throw new IllegalStateException("No result set");
    }

    public List< PanelTemplate > getTxGroupPanels(int groupID) throws SQLException, SBException {
        // GROUP BY lists each panel once even when several of its members refer to the group.
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID + " OR exclude_grp_id=" + groupID
                + " GROUP BY panel_id";
        HashSet< Integer > ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
        }

        return getPanelTemplates(ids);
    }

}
