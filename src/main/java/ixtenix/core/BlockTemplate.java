package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

import model2_1.Audit;
import model2_1.SBdb;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * BlockTemplate is used to provide some re-usability of block configurations.
 */
public abstract class BlockTemplate extends ChartTemplateBase
        implements Observer {

    //DB table containing the template definitions.
    private static final String TABLE_NAME = "CHTBLOCK";
    //DB table containing the member panels for each block template.
    private static final String TABLE_NAME_MBR = "CHTBLOCKMBR";
    //The primary key field of the top-level table.
    private static final String TABLE_ID_FIELD = "block_id";

    //The type of block.
    private final BlockType type;

    //The (ordered) links to panels for this block.
    private LinkedList<PanelOcc> panels;

    //Points to a "linked" template if this template is a copy of
    //an existing BlockTemplate.
    private BlockTemplate link;

    BlockTemplate(ChartManager manager, int ID,
            BlockType type, String descr, String comments, int projID, Audit audit, int acm) {
        super(manager, ID, descr, comments, projID, audit, TABLE_NAME,
                TABLE_ID_FIELD, acm);
        this.type = type;

        // A zero ID marks a template not yet stored. A stored template leaves panels null until
        // loadPanels runs.
        if (ID == 0) {//new template: start with an empty member list.
            this.panels = new LinkedList<PanelOcc>();
            setAcm(0);
        }
    }

    public abstract Integer getParentID();

    public abstract int getWellID();

    public String getParentName() throws SQLException {
        // A null parent ID means a top-level block, which has no parent name.
        if (getParentID() == null) {
            return null;
        } else {
            BlockTemplate p = getBlockTemplate(getParentID());
            return p.getName();
        }
    }

    /**
     * Get the block type.
     */
    @Override
    public BlockType getType() {
        return type;
    }

    @Override
    public String getTypeDescr() {
        return "template";
    }

    /**
     * The list is a new copy, but the occurrences in it are shared.
     */
    public synchronized List<PanelOcc> getPanels() {
        //return a copy of panels:
        return new LinkedList<PanelOcc>(panels);//defensive
    }

    public synchronized List<Integer> getPanelIDs() {
        List l = new LinkedList();
        for (PanelOcc o : panels) {
            l.add(o.getPanelID());
        }
        return l;
    }

    //load member panels from DB:
    void loadPanels(SBdb sbdb, Statement stmt) throws SQLException {
        // Members are loaded once. A stored template starts with a null list and a new one starts
        // with an empty list, so either way a second call returns here.
        if (panels != null) {
            return;
        }

        synchronized (this) {
            //read panels from CHTBLOCKMBR:
            String sql = "SELECT panel_id, panel_no,interp_id,caption,"
                    + "subcaption,sch_id,overplot FROM " + sbdb.DBTableName(TABLE_NAME_MBR)
                    + " WHERE " + TABLE_ID_FIELD + "=" + getID() + " ORDER BY panel_no";

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            panels = new LinkedList<PanelOcc>();
            while (rs.next()) {
                int panelID = rs.getInt("panel_id");
                int panleNo = rs.getInt("panel_no");
                // getInt yields 0 for SQL NULL, so wasNull is what separates a missing
                // interpretation from ID 0.
                Integer interpID = rs.getInt("interp_id");
                if (rs.wasNull()) {
                    interpID = null;
                }
                String caption = CaptionTemplate.getDisplayString(rs.getString("caption"));
                String subcaption = CaptionTemplate.getDisplayString(rs.getString("subcaption"));
                PanelOcc occ = new PanelOcc(panelID, interpID, caption, subcaption, panleNo);
                // The scheme property is set only when sch_id is not NULL.
                int schID = rs.getInt("sch_id");
                if (!rs.wasNull()) {
                    occ.setProperty(5, schID);
                }
                // A null, empty or unrecognised overplot value becomes TOP.
                occ.setProperty(2,
                        BlockTemplate.CaptionOrientation.parseDBstring(rs.getString("overplot")));
                // The template observes each member so that member changes reach its own observers
                // through update().
                occ.addObserver(this);
                panels.add(occ);
            }
        }
    }

    public void addPanel(PanelOcc occ) {
        // A stored, connected template must change its members through updatePanels instead.
        if (this.getID() > 0 && this.isConnected()) {
            throw new IllegalStateException("Attempt to add PanelOcc to stored BlockTemplate");
        }
        if (panels == null) {
            panels = new LinkedList<PanelOcc>();
        }
        panels.add(occ);
    }


    /*
     * Store new panel list for this block.
     * If this is a stored block:
     * - Deletes old panels
     * - Insert specified panels.
     * - Update audit
     * Otherwise just updates panel members (should *only* be used when creating
     * new objects).
     * Orphaned (invisible) panel templates that are not in the new list are
     * deleted.
     */
    public synchronized void updatePanels(SBdb sbdb,
            List<PanelOccUpdate> panelOccs) throws SQLException, SBPermissionException, SBException {

        // A positive ID means a stored template. The order is: permission check, delete member
        // rows, orphan scan on the old list, clear, insert new rows, audit.
        if (getID() > 0) {
            //Write template to db:
            //create statement and delete members:
            try (Statement stmt = sbdb.getDatabase().createStatement()) {

                //Check write permission:
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(
                            getDeniedReason(sbdb, "template", true));
                }

                // All member rows are removed and re-inserted, so panel_no is always renumbered
                // 0..n-1 in list order.
                String sql = "DELETE FROM " + sbdb.DBTableName(TABLE_NAME_MBR)
                        + " WHERE " + TABLE_ID_FIELD
                        + "=" + getID();
                stmt.executeUpdate(sbdb.modQuery(sql));

                /*
                 * Need to figure out what to do with the old panels.
                 */
                for (PanelOcc occ : panels) {

                    // A missing panel template is skipped when the block has a parent. For a
                    // top-level block it is an error.
                    PanelTemplate panelTemplate = getPanelTemplate(occ.getPanelID());
                    if (panelTemplate == null) {
                        if (getParentID() != null) {
                            continue;
                        }
                        throw new SBException("Could not find panel template for ID " + occ.getPanelID());
                    }
                    //is the original panel an orphan?
                    if (!panelTemplate.isVisible() && getParentID() == null) {
                        //now need to determine whether the panel has been excluded
                        // but not replaced. if so, it should be deleted.
                        boolean isInNewList = false;
                        for (PanelOccUpdate occUpdate : panelOccs) {//try to find panel in new list
                            PanelOcc newOcc = occUpdate.getActivePanelOcc();
                            if (newOcc.getPanelID() == panelTemplate.getID()) {//yes
                                isInNewList = true;
                                break;
                            }
                        }

                        if (!isInNewList) {//should be deleted - not replaced.
                            //delete orphaned, excluded panels *immediately*.
                            deletePanelTemplate(panelTemplate.getID());
                        }
                    }
                }

                // This must come after the orphan scan, which walks the old list. It also detaches
                // this template as observer from every old occurrence.
                clearPanelList();

                //Insert new members:
                int n = 0;
                sql = "INSERT INTO " + sbdb.DBTableName(TABLE_NAME_MBR)
                        + " (block_id,panel_id,panel_no,interp_id,caption,"
                        + "subcaption,sch_id,overplot) VALUES ("
                        + getID() + ",";

                for (PanelOccUpdate u : panelOccs) {

                    PanelOcc activeOcc = u.getActivePanelOcc();
                    // The active occurrence is what gets written, but the real occurrence is what
                    // stays in memory. A null interpretation ID is concatenated as the literal
                    // null, and a scheme ID of 0 or less is written as NULL.
                    stmt.executeUpdate(sbdb.modQuery(sql + activeOcc.getPanelID() + ','
                            + n + ',' + activeOcc.getInterpID() + ','
                            + SB.DBString(CaptionTemplate.getDbString(activeOcc.getCaption())) + ','
                            + SB.DBString(CaptionTemplate.getDbString(activeOcc.getSubCaption())) + ','
                            + (activeOcc.getSchID() > 0 ? activeOcc.getSchID() : "NULL") + ','
                            + SB.DBString(activeOcc.getCapOrient().getDBstring()) + ')'));

                    //keep the real panel occurrence in memory:
                    PanelOcc realOcc = u.getRealPanelOcc();
                    // The in-memory number matches the panel_no just written. For example, the
                    // third entry in the list gets 2.
                    realOcc.setPanelNo(n);
                    realOcc.addObserver(this);
                    panels.add(realOcc);
                    n++;
                }

                updateAudit(sbdb, stmt);

            }


        } else {//not stored.
            //just replace panels array:
            for (PanelOcc occ : panels) {
                occ.deleteObserver(this);
            }
            panels.clear();

            //replace...
            int panelNo = 0;
            for (PanelOccUpdate u : panelOccs) {
                //replace observable...
                u.getRealPanelOcc().addObserver(this);
                PanelOcc realPanelOcc = u.getRealPanelOcc();
                //set index...
                realPanelOcc.setPanelNo(panelNo++);
                panels.add(realPanelOcc);
            }
        }
        //update listeners in either case:
        setChanged();
    }

    /**
     * Each update pairs the occurrence with null.
     */
    public static List<PanelOccUpdate> createPanelOccUpdates(List<PanelOcc> occs) {
        List<PanelOccUpdate> l = new LinkedList<PanelOccUpdate>();
        for (PanelOcc o : occs) {
            l.add(new PanelOccUpdate(o, null));
        }
        return l;
    }

    /*
     * Replace all occurences of panel1 with panel2 in this object
     * and store if appropriate.
     * (We create a new list of PanelOccs and pass that on to
     * updatePanels())
     */
    void replacePanel(SBdb sbdb, int panelToReplaceID, int newPanelID) throws SQLException,
            SBPermissionException, SBException {
        // Replacing a panel with itself changes nothing.
        if (panelToReplaceID == newPanelID) {
            return;
        }
        synchronized (this) {
            List<PanelOcc> newPanels = new LinkedList<PanelOcc>();
            for (PanelOcc occ : panels) {
                if (occ.panelID == panelToReplaceID) {
                    // Every matching occurrence is rebuilt with the new panel ID. Its
                    // interpretation, captions, orientation and scheme ID are kept, and unmatched
                    // occurrences are reused as they are.
                    newPanels.add(new PanelOcc(newPanelID, occ.getInterpID(),
                            occ.getCaption(), occ.getSubCaption(), occ.getCapOrient(), occ.getSchID()));
                } else {
                    newPanels.add(occ);
                }
            }
            //If not already created with new panels:
            if (!newPanels.equals(panels)) {
                updatePanels(sbdb, createPanelOccUpdates(newPanels));
            }
        }
    }

    /*
     * Replace the panel occurrence at index. Only allowed before the
     * template has been saved.
     */
    void replacePanelAt(int index, PanelOcc replacement) {

        // Only unsaved templates allow this. remove() followed by add() at the same index keeps
        // the list order.
        if (getID() > 0) {
            throw new IllegalStateException("Cannot replace panelOccs after saving");
        }
        panels.remove(index);
        panels.add(index, replacement);
    }

    /*
     * Exclude panel from panels - don't trigger observer update.
     * Not allowed for stored (connected) blocks.
     */
    void excludePanel(int panelID) {
        // This check uses the connection state, not the ID. It removes every occurrence of the
        // panel and fires no change notice.
        if (isConnected()) {
            throw new IllegalStateException("Attempt to exclude panel from stored block template");
        }

        //Remove any occurrences of panel in block template:
        ListIterator<PanelOcc> it = panels.listIterator();
        while (it.hasNext()) {
            PanelOcc pOcc = it.next();
            if (pOcc.panelID == panelID) {
                it.remove();
            }
        }
    }

    synchronized boolean shouldUpdatePanels(List<PanelOcc> panelOccs) {
        return !panelOccs.equals(panels);
    }

    //remove all panels from this block, making sure observers are
    //also deleted:
    private synchronized void clearPanelList() {
        // Detach first so that cleared occurrences no longer notify this template.
        for (PanelOcc o : panels) {
            o.deleteObserver(this);
        }
        panels.clear();
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    String getTableNameMbr() {
        return TABLE_NAME_MBR;
    }

    @Override
    String getTableIDField() {
        return TABLE_ID_FIELD;
    }

    @Override
    public synchronized int getnMbrs() {
        return panels.size();
    }

    @Override
    public String getTypeString() {
        return type.toString();
    }

    //Handle updates for members:
    @Override
    public void update(Observable o, Object arg) {
        // Only member occurrences are forwarded, with the changed occurrence as the argument.
        if (o instanceof PanelOcc) {
            // Every occurrence added here is observed, so an unknown source means the list and the
            // observer registrations have drifted apart.
            if (!panels.contains((PanelOcc) o)) {//for DEBUG!
                System.out.println("something bad has happened");
            }
            System.out.println("PanelOcc changed in " + this);
            //record change:
            setChanged();
            //propogate to listeners:
            this.notifyObservers(o);
        }
    }

    /**
     * Subclass implementation of checkProjectChange(). A block can only
     * be updated if ALL of it direct members belong to the same project.
     */
    @Override
    void checkProjectChange(SBdb sbdb, Statement stmt, int newProjID, boolean forCopy) throws SQLException,
            InvalidFieldException {
        //only global (visible) PanelTemplates can belong to non-global charts:
        String sql = new StringBuilder().append("SELECT max(p.proj_id) as max from ").
                append(sbdb.DBTableName("CHTPANL")).append(" p, ").append(sbdb.DBTableName(TABLE_NAME_MBR)).
                append(" b WHERE ").
                append("b.").append(TABLE_ID_FIELD).append('=').append(this.getID()).append(" AND p.panel_id=b.panel_id AND p.isvisible='Y'").
                toString();
        // This takes the highest project of the visible member panel templates. With no such
        // members max() is NULL, getInt gives 0, and the check passes.
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int max = rs.getInt("max");
            if (max > 0) {
                throw new InvalidFieldException("Cannot update project: this block "
                        + "uses non-global panel templates");
            }
        }

        //Can't update if it contains non-global group:
        sql = new StringBuilder().append("SELECT g.name from ").
                append(sbdb.DBTableName("CHTPANL")).append(" p, ").append(sbdb.DBTableName(TABLE_NAME_MBR)).
                append(" b, ").
                append(sbdb.DBTableName("CHTPANLMBR")).
                append(" m, ").append(sbdb.DBTableName("TXGROUP")).
                append(" g ").
                append("WHERE ").
                append("b.").append(TABLE_ID_FIELD).append('=').append(this.getID()).append(" AND p.panel_id=b.panel_id ").
                append(" AND p.panel_id=m.panel_id AND m.grp_id=g.grp_id AND g.proj_id > 0").
                toString();
        // The first member panel whose groups belong to a project blocks the change, and its group
        // name is reported.
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            String name = rs.getString("name");
            throw new InvalidFieldException("Cannot update project: this block "
                    + "uses panels that contain non-global groups (e.g. '"
                    + name + "') ");
        }

        //The same check has to be done for group sets in panels:
        sql = new StringBuilder().append("SELECT g.name from ").
                append(sbdb.DBTableName("CHTPANL")).append(" p, ").append(sbdb.DBTableName(TABLE_NAME_MBR)).
                append(" b, ").
                append(sbdb.DBTableName("CHTPANLMBR")).
                append(" m, ").append(sbdb.DBTableName("GROUPSET")).
                append(" g ").
                append("WHERE ").
                append("b.").append(TABLE_ID_FIELD).append('=').append(this.getID()).append(" AND p.panel_id=b.panel_id ").
                append(" AND p.panel_id=m.panel_id AND m.grpset_id=g.grpset_id AND g.proj_id > 0").
                toString();
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            String name = rs.getString("name");
            throw new InvalidFieldException("Cannot update project: this block "
                    + "uses inner panels that contain non-global group sets (e.g. '"
                    + name + "') ");
        }

        //The same check has to be done for group sets that are directly used
        //by panels in the block:
        sql = new StringBuilder().append("SELECT g.name from ").
                append(sbdb.DBTableName("CHTPANL")).append(" p, ").append(sbdb.DBTableName(TABLE_NAME_MBR)).
                append(" b, ").
                append(sbdb.DBTableName("GROUPSET")).
                append(" g ").
                append("WHERE ").
                append("b.").append(TABLE_ID_FIELD).append('=').append(this.getID()).append(" AND p.panel_id=b.panel_id ").
                append(" AND p.grpset_id=g.grpset_id AND g.proj_id > 0 ").
                toString();
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            String name = rs.getString("name");
            throw new InvalidFieldException("Cannot update project: this block "
                    + "uses outer panels that contain non-global group sets (e.g. '"
                    + name + "')");
        }

        //Check charts that directly contain the block:
        if (!forCopy) {
            // The chart check is skipped when copying or when the new project is global. Charts
            // with project 0 never block. For example, moving to project 7 fails if a containing
            // chart is in project 3.
            if (newProjID > 0) {
                //can only be a block in a chart in the same project
                sql = new StringBuilder().append("SELECT DISTINCT c.proj_id as proj_id from ").
                        append(sbdb.DBTableName("CHART")).
                        append(" c, ").append(sbdb.DBTableName("CHTMBR")).append(" m WHERE ").
                        append("m.block_id=").append(this.getID()).append(" AND c.chart_id=m.chart_id").
                        toString();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int projID = rs.getInt("proj_id");
                    if (projID != 0) {
                        if (projID != newProjID) {
                            throw new InvalidFieldException("Can't update "
                                    + "project: this block is a member of charts "
                                    + "in a different project.");
                        }
                    }
                }
            }
        }
    }

    @Override
    void preDelete(SBdb sbdb, Statement stmt) throws SQLException {
        //delete corresponding links in CHTPREF_BLK and CHTPREF_SCH
        String sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") +
                " WHERE block_id=" + this.getID();
        // Rows in both preference tables that refer to this block are removed before the block
        // itself.
        stmt.executeUpdate(sbdb.modQuery(sql));
        //do the same for CHTPREF_SCH
        sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_SCH") +
                " WHERE block_id=" + this.getID();
        stmt.executeUpdate(sbdb.modQuery(sql));
    }

    /**
     * Update this block from another block with the same template ID.
     * Observers are notified if the panels have changed.
     */
    synchronized void refresh(BlockTemplate updated) {
        //Just replace the original with the updated version:
        if (updated.getID() != this.getID()) {
            // Only a template with the same ID can be refreshed from.
            throw new IllegalArgumentException("Attempt to update block "
                    + "template " + this + " from different template");
        }

        super.refreshDescr(updated);

        // Observers are moved and a notice is sent only when the lists differ by equals.
        if (!this.panels.equals(updated.panels)) {//fire notice IF they are NOT equal

            // Keep the previous list so the notifier gets the old members together with this
            // template.
            List<PanelOcc> orig = this.panels;
            for (PanelOcc p : panels) {
                p.deleteObserver(this);
            }

            // The updated template's list object itself is taken over, not copied, so both
            // templates hold the same list afterwards.
            this.panels = updated.panels;

            for (PanelOcc p : panels) {
                p.addObserver(this);
            }

            setChanged();

            TemplateNotifierService.submitNotify(this, orig);
        }
    }

    /*
     * Create a new block template of the same type with the new name and project.
     */
    @Override
    synchronized BlockTemplate copy(ChartManager chartManager,
            String descr, String comments, int projID) {

        // The new template gets only type, description, comments and project. No panels are passed
        // on here.
        BlockTemplate copy = TemplateFactory.newBlockTemplate(chartManager, type, descr,
                comments, projID);
        return copy;
    }

    @Override
    void storeMembers(SBdb sbdb) throws SQLException,
            SBPermissionException, SBException {
        // Snapshot the list before clearing it. updatePanels then finds an empty old list, so its
        // orphan scan deletes no panel templates, and the snapshot is written back as the new
        // member rows.
        List<PanelOcc> panelOccs = new ArrayList<PanelOcc>(panels);
        //Clear the panel list (so we can write it to database):
        panels.clear();
        try {
            updatePanels(sbdb, createPanelOccUpdates(panelOccs));
        } catch (Exception e) {
            //restore the in-memory members if they could not be written:
            panels.clear();
            panels.addAll(panelOccs);
            throw e;
        }
    }

    /*
     * XML typedef:
     *
     * <Description>(desc)</Description>
     * <Comments>(comments)</Comments>
     * <Audit>(audit)</Audit>
     * <Panel PanelTemplateID="">
     * 	 <Caption>(caption)</Caption> -- optional
     * 	 <SubCaption>(subcaption)</SubCaption> -- optional
     * 	 <CaptionOrientation>(capOrient)</CaptionOrientation>
     *   <WellInterpretationID ID="123" Description="My well Int" /> -- optional.
     *   <StratigraphicSchemeID>1234</StratigraphicSchemeID> -- optional
     * </Panel> -- 0...n
     */
    synchronized void writeXML(BufferedWriter out, int indent, SBdb ws, int singleUserID) throws IOException {

        String ind = SB.getXMLIndent(indent);
        out.write(ind + "<Description>" + SB.getXMLstring(getName()) + "</Description>\n");
        if (getComments() != null) {
            if (!getComments().trim().isEmpty()) {
                out.write(ind + "<Comments>" + SB.getXMLstring(getComments().trim()) + "</Comments>\n");
            }
        }

        //Audit:
        writeAuditXML(out, indent, singleUserID);

        //write the panels in order:
        String ind2 = SB.getXMLIndent(indent + 3);
        for (PanelOcc panelOcc : this.panels) {
            // An occurrence with only a panel ID and default settings is written as an empty Panel
            // element on one line.
            out.write(ind + "<Panel PanelTemplateID=\"" + panelOcc.panelID + "\">");
            //It could just be the ID we're looking for:
            if (panelOcc.getCaption() != null || panelOcc.getSubCaption() != null
                    || panelOcc.getSchID() > 0 || panelOcc.getInterpID() != null
                    || panelOcc.getCapOrient() != CaptionOrientation.getDefault()) {
                out.write("\n");
                if (panelOcc.getCaption() != null) {
                    out.write(ind2 + "<Caption>" + SB.getXMLstring(
                            panelOcc.getCaption()) + "</Caption>\n");
                }
                if (panelOcc.getSubCaption() != null) {
                    out.write(ind2 + "<SubCaption>" + SB.getXMLstring(
                            panelOcc.getSubCaption()) + "</SubCaption>\n");
                }
                //CaptionOrientation:
                out.write(ind2 + "<CaptionOrientation>" +
                        panelOcc.getCapOrient().name() + "</CaptionOrientation>\n");
                if (panelOcc.getInterpID() != null) {
                    try {
                        //This element's contents are ignored during parsing,
                        //but include it nonetheless to be informative:
                        out.write(ind2 + "<WellInterpretationID ID=\"" + panelOcc.getInterpID() +
                                "\" Description=\"" + SB.getXMLstring(ws.getInterp(panelOcc.getInterpID().intValue()).getDescription()) +
                                "\"/>\n");
                    } catch (SQLException sql) {
                        // writeXML declares only IOException, so a lookup failure is rethrown
                        // unchecked.
                        throw new RuntimeException("Unexpected SQL error", sql);
                    }
                }
                // A scheme ID of 0 or less is omitted. parseXML reads an absent element back as 0.
                if (panelOcc.getSchID() > 0) {
                    out.write(ind2 + "<StratigraphicSchemeID>" + panelOcc.getSchID() +
                            "</StratigraphicSchemeID>\n");
                }
                out.write(ind);
            }
            out.write("</Panel>\n");
        }
    }

    static BlockTemplate parseXML(ChartManager wsCM, SBdb ws, Element xml,
            int projID) throws SQLException, ParseException,
            SBException {
        // BlockID and Type are required. A bad number throws NumberFormatException and an unknown
        // type throws IllegalArgumentException.
        BlockTemplate templ = TemplateFactory.newBlockTemplateFromResults(wsCM,
                Integer.parseInt(xml.getAttributeValue("BlockID")),
                BlockType.valueOf(xml.getAttributeValue("Type")),
                xml.getChildText("Description"), xml.getChildText("Comments"),
                projID, new Audit(ws, xml.getChild("Audit")), 0);

        // Parsed occurrences are not registered as observers of this template.
        templ.panels = new LinkedList<PanelOcc>();
        for (Object o : xml.getChildren("Panel")) {
            Element panelChild = (Element) o;
            Integer interpID = null;
            Element el;
            if ((el = panelChild.getChild("WellInterpretationID")) != null) {
                interpID = ChartManager.parseInterpIDelement(ws, el);
            }
            int schID = 0;
            String strg;
            if ((strg = panelChild.getChildText("StratigraphicSchemeID")) != null) {
                schID = Integer.parseInt(strg);
            }
            templ.panels.add(new PanelOcc(Integer.parseInt(panelChild.getAttributeValue("PanelTemplateID")),
                    interpID,
                    panelChild.getChildText("Caption"),
                    panelChild.getChildText("SubCaption"),
                    panelChild.getChildText("CaptionOrientation") != null ? CaptionOrientation.valueOf(
                    panelChild.getChildText("CaptionOrientation")) : null, schID));
        }

        return templ;
    }

    BlockTemplate getLink() {
        return link;
    }

    void setLink(BlockTemplate link) {
        this.link = link;
    }

    public static enum CaptionOrientation {

        /**
         * The DB strings differ from the names: TOP is stored as "LEFT" and VERT as "RIGHT". XML
         * uses name(), the DB uses dbString, and display uses toString.
         */
        TOP("Top", "LEFT"), VERT("Vertical", "RIGHT"), CENTRE("Centre", "CENTRE");
        private final String dbString;
        private final String displayString;

        private CaptionOrientation(String displayString, String dbString) {
            this.displayString = displayString;
            this.dbString = dbString;
        }

        String getDBstring() {
            return dbString;
        }

        @Override
        public String toString() {
            return displayString;
        }

        /**
         * Null, empty and unknown strings all map to TOP, the default.
         */
        static CaptionOrientation parseDBstring(String dbString) {
            if (dbString == null) {
                return TOP;
            }
            switch (dbString) {
                case "LEFT":
                    return TOP;
                case "RIGHT":
                    return VERT;
                case "CENTRE":
                    return CENTRE;
                case "":
                    return TOP;
                default:
                    break;
            }
            return TOP;
        }

        public static CaptionOrientation getDefault() {
            return TOP;
        }

        public static CaptionOrientation getNotDefault() {
            return CENTRE;
        }
    }
}
