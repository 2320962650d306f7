/*
 * Represents a stored correlation-line template: a named, typed set of chart lines kept in the
 * CHARTCORR table plus one member table chosen by the template's type. Static factories create,
 * load, copy between a workspace and a database, and parse XML; instance methods edit, store,
 * refresh and delete. Committed lines live in `lines`, and pending edits live in a working copy
 * `editing` that exists only while there are unsaved changes. The add, delete and update methods
 * change `editing`; storeLines writes it to the database and swaps it into `lines`, and
 * restoreSavedProperties discards it. Observers are notified after stores, discards, event merges
 * and unloads, and refreshes are announced through TemplateNotifierService.
 */
package ixtenix.correlation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixtenix.core.ChartManager;
import ixtenix.core.TemplateDescr;
import ixtenix.core.TemplateNotifierService;

import model2_1.Audit;
import model2_1.IGDIntervalZone;
import model2_1.IGDScheme;
import model2_1.IGDUnitBase;
import model2_1.LithostratUnit;
import model2_1.SBEvent;
import model2_1.SBRestrictable;
import model2_1.SBdb;
import model2_1.Surface;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

public class CorrelationTemplate extends SBRestrictable implements TemplateDescr, Comparable<CorrelationTemplate> {
    
    // constant fields
    private final int ID;
    /**
     * Fixed for the template's lifetime; selects the member table and the concrete line class that
     * every line is cast to.
     */
    private final CorrelationType type;
    
    // non-final fields
    private Audit audit;
    private String descr;
    private String comments;
    /**
     * Zero means global; any value that is not positive is written to the database as NULL.
     */
    private int projID;
    
    // line sets
    private final Set<CorrelationLine> lines = new HashSet<>();
    /**
     * Null when there are no pending edits, and isDirty reports exactly that; when non-null it
     * holds the full edited set, not a difference.
     */
    private Set<CorrelationLine> editing;

    private CorrelationTemplate(int ID, CorrelationType type, String descr, String comments, int projID, Audit audit) {
      // Passes the template table and key column to the restrictable base, which the canWrite
      // checks below rely on.
      super("CHARTCORR", "CORRSCH_ID", false);
      this.ID = ID;
      this.type = type;
      this.descr = descr;
      this.comments = comments;
      this.projID = projID;
      // A null audit is replaced by a fresh Audit, so audit is non-null for the constructor's
      // callers.
      if (audit != null) {
        this.audit = audit;
      } else {
        this.audit = new Audit();
      }
    }
    
    /**
     * Validates the name through ChartManager before allocating an ID with nextControl, so a
     * rejected name consumes no ID and inserts no row. The description and comments are bound as
     * parameters, while the type name and project ID are written into the SQL. The new template
     * starts with no lines, an acm of 0 and the audit used for the insert.
     */
    public static CorrelationTemplate newStoredInstance(SBdb sbdb, CorrelationType type, String descr, String comments,
      int projID) throws SQLException, InvalidFieldException {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        // check
        ChartManager.checkNewTemplateName(sbdb, descr, type, projID);
        // create new
        Audit audit = new Audit();
        int ID = sbdb.nextControl("CHARTCORR", "corrsch_id", stmt);
        String sql = "INSERT INTO " + sbdb.DBTableName("CHARTCORR")
          + " (corrsch_id,corr_type,descr,comments,proj_id," +
          Audit.sqlFieldString() + ")"
          + " VALUES (" + ID + "," + SB.DBString(type.name()) + ",?,?,"
          + ((projID > 0) ? projID : "NULL")
          + "," + audit.sqlInsert(sbdb, stmt) + ")";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
          pStmt.setString(1, descr);
          pStmt.setString(2, comments);
          pStmt.executeUpdate();
          CorrelationTemplate template = new CorrelationTemplate(ID, type, descr, comments,  projID, audit);
          template.setAcm(0);
          return template;
        }
      }
    }
    
    /**
     * Returns null when no row has this ID. All columns are read before loadLines runs, because
     * loadLines executes a new query on the same Statement and that closes the open ResultSet.
     */
    public static CorrelationTemplate load(SBdb sbdb, int ID) throws SQLException {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        String sql = "SELECT corr_type,descr,comments,proj_id,"
          + Audit.sqlFieldString() + ",acm"
          + " FROM " + sbdb.DBTableName("CHARTCORR")
          + " WHERE corrsch_id=" + ID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
          CorrelationType type = CorrelationType.valueOf(rs.getString("corr_type"));
          String descr = rs.getString("descr");
          String comments = rs.getString("comments");
          int projID = rs.getInt("proj_id");
          Audit audit = new Audit(rs);
          CorrelationTemplate templ = new CorrelationTemplate(ID, type, descr, comments, projID, audit);
          templ.setAcm(rs.getInt("acm"));
          loadLines(templ, stmt, sbdb);
          return templ;
        } else {
          return null;
        }
      }
    }
    
    /**
     * Runs in two passes: every matching template row is read first, and only then are lines
     * loaded. loadLines reuses stmt, so loading inside the while loop would close rs partway
     * through. An empty list is returned when no template has this type.
     */
    public static List<CorrelationTemplate> load(SBdb sbdb, CorrelationType type) throws SQLException {
      List<CorrelationTemplate> templates = new LinkedList<>();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        String sql = "SELECT corrsch_id,descr,comments,proj_id,"
          + Audit.sqlFieldString() + ",acm"
          + " FROM " + sbdb.DBTableName("CHARTCORR")
          + " WHERE corr_type=" + SB.DBString(type.name());
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int ID = rs.getInt("corrsch_id");
          String descr = rs.getString("descr");
          String comments = rs.getString("comments");
          int projID = rs.getInt("proj_id");
          Audit audit = new Audit(rs);
          CorrelationTemplate templ = new CorrelationTemplate(ID, type, descr, comments, projID, audit);
          templ.setAcm(rs.getInt("acm"));
          templates.add(templ);
        }
        // now load the lines for all the templates
        for (CorrelationTemplate cs : templates) {
          loadLines(cs, stmt, sbdb);
        }
      }
      return templates;
    }
    
    /**
     * Creates a new database row under the given name and project, then replaces its in-memory
     * audit with one derived from the workspace audit and links the workspace template to the new
     * copy. Each copied line goes into the new template's editing set, because it starts with no
     * lines, and storeLines then writes them. If the workspace template has no lines, editing
     * stays null and storeLines returns without writing anything.
     */
    public static CorrelationTemplate copyToDB(SBdb ws, SBdb db, CorrelationTemplate wsCorr, String name, int dbProjID)
      throws SQLException, SBException, InvalidFieldException, SBPermissionException {
      CorrelationTemplate dbCorr = CorrelationTemplate.newStoredInstance(db, wsCorr.getType(), name,
        wsCorr.getComments(), dbProjID);
      dbCorr.audit = new Audit(db, ws, wsCorr.audit);
      wsCorr.setLink(dbCorr);
      
      // copy the lines, linked to database objects
      for (CorrelationLine wsLine : wsCorr.getLineList()) {
        dbCorr.addCorrelationLine(wsLine.copyLink());
      }
      // store the lines to database
      dbCorr.storeLines(db);
      return dbCorr;
    }
    
    /**
     * Must be called only once per template, on an empty line set. It is synchronized on the
     * template while filling lines.
     */
    private static void loadLines(CorrelationTemplate t, Statement stmt, SBdb sbdb) throws SQLException {
      if (!t.lines.isEmpty()) {
        throw new IllegalStateException("Attempt to re-load correlation lines");
      }
      ResultSet rs2 = null;
      synchronized(t) {
        String sql;
        // LITHO deliberately falls through: its query sets rs2, so the rs2 == null test below
        // skips the generic CHTLN_UNIT query and the same read loop handles the lithostratigraphic
        // rows.
        switch (t.type) {
          case EVENT:
            sql = "SELECT ev_id,ev_type,style FROM " + sbdb.DBTableName("CHTLN_EV")
              +  " where corrsch_id=" + t.ID;
            rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
              int ev_id = rs2.getInt("ev_id");
              SBEvent event = sbdb.getSBEvent(ev_id);
              SBEvent.EventType ev_type = SBEvent.EventType.valueOf(rs2.getString("ev_type"));
              String style = rs2.getString("style");
              t.lines.add(new EventLine(event, ev_type, style));
            }
            break;
          case SURFACE:
            sql = "SELECT l.surface_id,l.style,s.sch_id FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " l, "
              + sbdb.DBTableName("SURFACE") + " s"
              + " where l.corrsch_id=" + t.ID + " AND l.surface_id=s.surface_id";
            rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
              int surfaceID = rs2.getInt("surface_id");
              String style = rs2.getString("style");
              int schID = rs2.getInt("sch_id");
              // A surface is looked up through the scheme joined in the query; a missing surface
              // aborts the whole load with an exception rather than skipping the line.
              Surface surface = sbdb.getIGDScheme(schID).getSurface(surfaceID);
              if (surface == null)
                throw new IllegalStateException("Surface null, you messed up");
              t.lines.add(new SurfaceLine(surface, style));
            }
            break;
          case LITHO:
            sql = "SELECT l.unit_id,l.style,l.bnd_type,d.sch_id FROM " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l, "
              + sbdb.DBTableName("IGD_DICT_LSTRAT") + " d"
              + " where l.corrsch_id=" + t.ID + " AND l.unit_id=d.unit_id";
            rs2 = stmt.executeQuery(sbdb.modQuery(sql));
          case CHRONO:
          case BIOZONE:
            if (rs2 == null) {
              // for non-LITHO types
              sql = "SELECT l.igd_id,l.style,l.bnd_type,d.sch_id FROM " + sbdb.DBTableName("CHTLN_UNIT") + " l, "
                + sbdb.DBTableName("IGD_DICT") + " d"
                + " where l.corrsch_id=" + t.ID + " AND l.igd_id=d.igd_id";
              rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            }
            while (rs2.next()) {
              // The unit key column differs by table: unit_id in CHTLN_UNIT_LSTRAT for LITHO, and
              // igd_id in CHTLN_UNIT otherwise.
              int unitID = rs2.getInt((t.type == CorrelationType.LITHO) ? "unit_id" : "igd_id");
              String style = rs2.getString("style");
              IGDIntervalZone.BoundaryType bndType = IGDIntervalZone.BoundaryType.valueOf(rs2.getString("bnd_type"));
              int schID = rs2.getInt("sch_id");
              IGDUnitBase unit = sbdb.getIGDScheme(schID).findUnitBase(unitID);
              if (unit == null)
                throw new IllegalStateException("Unit null, you messed up");
              t.lines.add(new IGDUnitLine(t.type, unit, bndType, style));
            }
            break;
        }
      }
    }
    
    /**
     * Works only when the workspace is disconnected and the database is connected; any other
     * combination throws. The creator and modifier users are filled into the workspace first so
     * that the copied audit can refer to them. The copy keeps the database ID but is always global
     * (projID 0). Each line's event, surface or unit is replaced by the workspace copy filled from
     * the database, and its style is carried over as a property string.
     */
    public static CorrelationTemplate copyToWorkspace(SBdb ws, SBdb db, CorrelationTemplate dbTempl)
      throws SQLException, SBException {
      if (!ws.isConnected() && db.isConnected()) {
        // fill all the object relations to allow copying
        ws.fillUser(db, dbTempl.getCreator());
        ws.fillUser(db, dbTempl.getModifier());
        
        // make a copy of the template
        CorrelationTemplate wsTempl = new CorrelationTemplate(dbTempl.ID, dbTempl.type, dbTempl.descr,
          dbTempl.comments, 0, new Audit(dbTempl.audit));
        
        // make copies of the lines
        for (CorrelationLine line : dbTempl.getLineList()) {
          Object o = line.getObject();
          // A null style stays null, so the workspace line also has no style of its own.
          String lineStyle = (line.getStyle() != null) ? line.getStyle().getProperties() : null;
          if (o instanceof SBEvent) {
            SBEvent wsEvent = ws.fillEvent(db, (SBEvent)o);
            wsTempl.lines.add(new EventLine(wsEvent, ((EventLine)line).getEventType(), lineStyle));
        	} else if (o instanceof Surface) {
        	  IGDScheme wsScheme = ws.fillIGDScheme(db, ((Surface)o).getSchID());
        	  Surface wsSurface = wsScheme.getSurface(((Surface)o).getSurfaceID());
        	  wsTempl.lines.add(new SurfaceLine(wsSurface, lineStyle));
        	} else if (o instanceof IGDUnitBase) {
        	  IGDScheme wsScheme = ws.fillIGDScheme(db, ((IGDUnitBase)o).getSchID());
            IGDUnitBase wsUnit = wsScheme.findUnitBase(((IGDUnitBase)o).getUnitID());
            wsTempl.lines.add(new IGDUnitLine(line.getCorrelationType(), wsUnit,
              (IGDIntervalZone.BoundaryType)line.getObjectType(), lineStyle));
          }
        }
        return wsTempl;
      } else {
        throw new IllegalArgumentException("Illegal attempt to copy to workspace");
      }
    }
    
    @Override
    public synchronized int getProjID() {
      return projID;
    }
    
    @Override
    public synchronized String getComments() {
      return comments;
    }
    
    public int getID() {
      return ID;
    }
    
    @Override
    public CorrelationType getType() {
      return type;
    }
    
    @Override
    public synchronized int compareTo(CorrelationTemplate o) {
      // The operands are swapped, so templates sort in descending name order: for names "A" and
      // "B", "A".compareTo call yields "B".compareTo("A") > 0, placing "A" after "B".
      return o.descr.compareTo(descr);
    }
    
    @Override
    public String toString() {
      return descr;
    }
    
    @Override
    public synchronized String getName() {
      return descr;
    }
    
    @Override
    public String toParentString() {
      return toString();
    }
        
    /**
     * Returns a new sorted list, from editing while edits are pending and otherwise from lines;
     * changing the list does not change either set.
     */
    public synchronized List<CorrelationLine> getLineList() {
      List<CorrelationLine> list;
      if (editing != null) {
        list = new LinkedList<>(editing);
      } else {
        list = new LinkedList<>(lines);
      }
      Collections.sort(list);
      return list;
    }
    
    public boolean isDirty() {
      return editing != null;
    }
    
    /**
     * The first edit copies lines into editing and passes includeStyle false, so checkDirty drops
     * editing again if the sets end up equal. For example, adding a line already in lines as the
     * first edit clears editing and returns false. Later edits pass true, so differing styles can
     * keep editing alive.
     */
    public boolean addCorrelationLine(CorrelationLine line) {
      boolean includeStyle = true;
      if (editing == null) {
        editing = new HashSet<>(lines);
        includeStyle = false;
      }
      boolean added = editing.add(line);
      checkDirty(includeStyle);
      return added;
    }

    public boolean addCorrelationLines(Collection<CorrelationLine> newLines) {
      boolean includeStyle = true;
      if (editing == null) {
        editing = new HashSet<CorrelationLine>(lines);
        includeStyle = false;
      }
      boolean added = false;
      for (CorrelationLine newLine : newLines) {
        // The add call is placed before the || so that it runs for every line; with added first,
        // short-circuiting would skip adds once one succeeded.
        added = editing.add(newLine) || added;
      }
      checkDirty(includeStyle);
      return added;
    }

    public boolean deleteCorrelationLine(CorrelationLine line) {
      boolean includeStyle = true;
      if (editing == null) {
        editing = new HashSet<>(lines);
        includeStyle = false;
      }
      boolean removed = editing.remove(line);
      checkDirty(includeStyle);
      return removed;
    }
    
    /**
     * Returns a two-step process for removing lines that point at the given units; an empty
     * collection yields the empty process. Lithostratigraphic units are matched in
     * CHTLN_UNIT_LSTRAT by unit_id, and other units in CHTLN_UNIT by igd_id. These DELETE
     * statements have no corrsch_id condition, so they remove matching rows for every template,
     * while the audit update is applied to this template only.
     */
    public ModelProcess deleteLinesLinkedToUnits(Collection<IGDUnitBase> units, SBdb sbdb, Statement stmt) {
      if (units.isEmpty()) {
        return ModelProcess.emptyProcess();
      }
      return new ModelProcess() {

        private Audit.AuditUpdate auditUpdate;

        @Override
        public void doDatabaseProcess() throws SQLException {
          List<Integer> unitIDs = new LinkedList<>();
          List<Integer> lstratUnitIDs = new LinkedList<>();
          for (IGDUnitBase unit : units) {
            if (unit instanceof LithostratUnit) {
              lstratUnitIDs.add(unit.getUnitID());
            } else {
              unitIDs.add(unit.getUnitID());
            }
          }
          if (!unitIDs.isEmpty()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " l WHERE "
              + "l.igd_id in(" + StringUtils.join(unitIDs, ",") + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
          }
          if (!lstratUnitIDs.isEmpty()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l WHERE "
              + "l.unit_id in(" + StringUtils.join(lstratUnitIDs, ",") + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
          }
          // The model step calls doUpdate on this object, so doDatabaseProcess has to run before
          // doModelProcess; otherwise auditUpdate is still null.
          auditUpdate = audit.createUpdate(sbdb, stmt, false);
          String sql = "UPDATE " + sbdb.DBTableName("CHARTCORR")
            + " SET " + auditUpdate.getSql()
            + " WHERE corrsch_id=" + ID;
          stmt.executeUpdate(sbdb.modQuery(sql));
        }

        @Override
        public void doModelProcess() {
          List<CorrelationLine> toRemove = new LinkedList<>();
          // Only the committed set is pruned; a pending editing set keeps its lines for those
          // units.
          for (CorrelationLine l : lines) {
            if (l.getObject() instanceof IGDUnitBase && units.contains((IGDUnitBase)l.getObject())) {
              toRemove.add(l);
            }
          }
          lines.removeAll(toRemove);
          auditUpdate.doUpdate();
        }
        
      };
    }

    /**
     * Same two-step shape as the unit version, for surfaces in CHTLN_SURFACE: the database step
     * must run first because it creates the audit update that the model step applies. The early
     * return for an empty collection avoids building an empty IN () list.
     */
    public ModelProcess deleteLinesLinkedToSurfaces(Collection<Surface> surfaces, SBdb sbdb, Statement stmt) {
      if (surfaces.isEmpty()) {
        return ModelProcess.emptyProcess();
      }
      return new ModelProcess() {

        private Audit.AuditUpdate auditUpdate;

        @Override
        public void doDatabaseProcess() throws SQLException {
          List<Integer> surfaceIDs = new LinkedList<>();
          for (Surface surface : surfaces) {
            surfaceIDs.add(surface.getSurfaceID());
          }
          String sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " l WHERE "
            + "l.surface_id in(" + StringUtils.join(surfaceIDs, ",") + ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
          auditUpdate = audit.createUpdate(sbdb, stmt, false);
          sql = "UPDATE " + sbdb.DBTableName("CHARTCORR")
            + " SET " + auditUpdate.getSql()
            + " WHERE corrsch_id=" + ID;
          stmt.executeUpdate(sbdb.modQuery(sql));
        }

        @Override
        public void doModelProcess() {
          List<CorrelationLine> toRemove = new LinkedList<>();
          for (CorrelationLine l : lines) {
            if (l.getObject() instanceof Surface && surfaces.contains((Surface)l.getObject())) {
              toRemove.add(l);
            }
          }
          lines.removeAll(toRemove);
          auditUpdate.doUpdate();
        }
        
      };
    }
    
    /**
     * Ends editing when it has returned to the committed state. With includeStyle false, set
     * equality alone is enough. Otherwise each pair of equal lines is also compared by style: a
     * null paired with a non-null style, or two unequal styles, keeps editing open, and only when
     * every pair matches is editing cleared. Unequal sets always keep editing.
     */
    private synchronized void checkDirty(boolean includeStyle) {
      if (editing == null) {
        return;
      }
      if (editing.equals(lines)) {
        if (!includeStyle) {
          clearEditing();
          return;
        }
        for (CorrelationLine l  : lines) {
          for (CorrelationLine e : editing) {
            if (l.equals(e)) {
              if ((l.getStyle() == null) ^ (e.getStyle() == null)) {
                // in case one style is null, including style modification, keep editing
                return;
              }
              if (l.getStyle() == null || e.getStyle() == null) {
                break;
              }
              if (!l.getStyle().equals(e.getStyle())) {
                // if styles not null, compare them
                return;
              }
              break;
            }
          }
        }
        clearEditing();
      }
    }

    /**
     * Returns false when the line is not in the current list or when neither the style nor the
     * object type changes. Changes are made on a copy, so the original line object, which may also
     * be in lines, is left untouched. Unlike add and delete, this method does not call checkDirty.
     */
    public boolean updateCorrelationLine(CorrelationLine line, Object type, CorrLineStyle style) {
      if (!getLineList().contains(line)) {
        return false;
      }
      CorrelationLine copyLine = line.copy();
      boolean change = false;
      if (((copyLine.getStyle() == null) ^ (style == null)) || !SB.equal(copyLine.getStyle(), style)) {
        copyLine.setStyle(style);
        change = true;
      }
      if (copyLine.updateObjectType(type)) {
        change = true;
      }
      if (change) {
        if (editing == null) {
          editing = new HashSet<>(lines);
        }
        editing.remove(line);
        editing.add(copyLine);
        return true;
      } else {
        return false;
      }
    }
    
    /**
     * Does nothing unless edits are pending, and throws if the user may not write. The stored
     * lines are replaced wholesale: every member row for this ID is deleted and each line in
     * editing is stored again, followed by the audit update. The in-memory swap and observer
     * notification happen only after the database work succeeds, so an SQLException leaves both
     * sets as they were.
     */
    public synchronized void storeLines(SBdb sbdb) throws SQLException, SBPermissionException {
      if (!isDirty()) {
        return;
      }
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt)) {
          throw new SBPermissionException("Correlation line template is ready-only");
        }
        // delete lines from DB
        String sql = "DELETE FROM " + sbdb.DBTableName(getMbrTableName())
          + " WHERE corrsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        for (CorrelationLine line : editing) {
          line.store(ID, sbdb, stmt);
        }
        sql = "UPDATE " + sbdb.DBTableName("CHARTCORR")
          + " SET " + audit.sqlUpdate(sbdb, stmt, false)
          + " WHERE corrsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));
      }
      lines.clear();
      lines.addAll(editing);
      clearEditing();
      // notify observers that correlation lines have changed
      setChanged();
      notifyObservers();
    }
    
    // method to return the set of correlation lines to be rendered in a chart, 
    // given a default style and the active interpretation
    synchronized Set<CorrelationLine> getImplementedLines(CorrLineStyle defaultStyle, int interpID) {
      Set<CorrelationLine> cLines = new HashSet<>();
      Iterator<CorrelationLine> it = lines.iterator();
      while (it.hasNext()) {
        switch (type) {
          case EVENT:
            EventLine l = (EventLine)it.next();
            cLines.add(EventLine.createImplementedCopy(l, defaultStyle, interpID));
            break;
          case SURFACE:
            SurfaceLine sl = (SurfaceLine)it.next();
            cLines.add(SurfaceLine.createImplementedCopy(sl, defaultStyle, interpID));
            break;
          case LITHO:
          case CHRONO:
          case BIOZONE:
            IGDUnitLine ul = (IGDUnitLine)it.next();
            cLines.add(IGDUnitLine.createImplementedCopy(ul, defaultStyle, interpID));
            break;
        }
      }
      return cLines;
    }
    
    /**
     * Returns early when the name, comments and project are all unchanged. A new name is rejected
     * if any template of the same type already uses it, in any project. The in-memory fields
     * change only after the UPDATE succeeds.
     */
    public synchronized void updateDescr(SBdb sbdb, String descr, String comments, int projID)
      throws InvalidFieldException, SQLException, SBPermissionException {
      if (descr.equals(this.descr) && comments.equals(this.comments) && projID == this.projID) {
        // nothing to do
        return;
      }
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt)) {
          throw new SBPermissionException("Correlation line template is ready-only");
        }
        if (!this.descr.equals(descr)) {
          String sql = "SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
              + " WHERE descr=?"
              + " AND corr_type=" + SB.DBString(type.toString());
          try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setString(1, descr);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
              throw new InvalidFieldException("Name is already in use");
            }
          }
        }
        // Moving to a specific project requires every chart that uses this template to be global
        // or in that project. For example, if it is used by charts in projects 0 and 5, moving to
        // 5 succeeds but moving to 7 throws. Setting projID to 0 skips this check.
        if ((projID != this.projID) && (projID != 0)) {
          // if we're editing a project-specific template, see if it is a member
          // of charts with different projects
          String sql = "SELECT DISTINCT c.proj_id as proj_id"
            + " from " + sbdb.DBTableName("CHART") + " c, " + sbdb.DBTableName("CHTCORROCC") + " m"
            + " WHERE m.corrsch_id=" + ID
            + " AND c.chart_id=m.chart_id";
          ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
          while (rs.next()) {
            int pID = rs.getInt("proj_id");
            if (pID != 0 && pID != projID) {
              throw new InvalidFieldException("Can't update project: this correaltion template is a member of non-global charts");
            }
          }
        }
        String sql = "UPDATE " + sbdb.DBTableName("CHARTCORR")
          + " SET descr=?,comments=?,"
          + "proj_id=" + ((projID > 0) ? projID : "NULL")
          + ","
          + audit.sqlUpdate(sbdb, stmt, false)
          + " WHERE corrsch_id=" + ID;
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
          pStmt.setString(1, descr);
          pStmt.setString(2, comments);
          pStmt.executeUpdate();
        }
      }
      this.descr = descr;
      this.comments = comments;
      this.projID = projID;
    }

    /**
     * The table names match those read by loadLines, so storeLines and delete clear exactly the
     * rows that loadLines reads.
     */
    private String getMbrTableName() {
      switch (type) {
        case EVENT:
          return "CHTLN_EV";
        case SURFACE:
          return "CHTLN_SURFACE";
        case LITHO:
          return "CHTLN_UNIT_LSTRAT";
        case CHRONO:
        case BIOZONE:
          return "CHTLN_UNIT";
        default:
          assert false;
      }
      return "";
    }
    
    /**
     * Deletes the member rows first, then the access list, then the template row, and expects
     * exactly one template row to be removed; any other count throws SBException. The in-memory
     * object is left as it is.
     */
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt)) {
          throw new SBPermissionException("Correlation line template is ready-only");
        }
        // delete line list
        String sql = "DELETE FROM " + sbdb.DBTableName(getMbrTableName())
          + " WHERE corrsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // delete access list
        sql = "DELETE FROM " + sbdb.DBTableName("CHARTCORR_ACL")
          + " WHERE corrsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // delete template
        sql = "DELETE FROM " + sbdb.DBTableName("CHARTCORR")
          + " WHERE corrsch_id=" + ID;
        int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
        if (nRows != 1) {
          throw new SBException("Rows updated when deleting correlation template " + ID + ": " + nRows);
        }
      }
    }

    /**
     * Also resets the refreshed flag, so hasBeenRefreshed reports false once edits are stored or
     * discarded.
     */
    private void clearEditing() {
      editing = null;
      refreshed = false;
    }
    
    /**
     * Discards pending edits; observers are notified only if there were edits to discard.
     */
    public void restoreSavedProperties() {
      if (editing == null) {
        return;
      }
      clearEditing();
      setChanged();
      notifyObservers();
    }
    
    /**
     * Changes only the in-memory value; the database row keeps its project until updateDescr
     * writes one.
     */
    public void setGlobal() {
      projID = 0;
    }
    
    @Override
    public synchronized Date getModified() {
      return audit.getModified();
    }
    
    @Override
    public synchronized Date getCreated() {
      return audit.getCreated();
    }
    
    @Override
    public synchronized int getModifier() {
      return audit.getModifier();
    }

    @Override
    public synchronized int getCreator() {
      return audit.getCreator();
    }

    public synchronized Date getUpdated() {
      return audit.getUpdated();
    }
    
    /**
     * Set by refresh when it replaces the line set, and cleared by clearEditing.
     */
    private boolean refreshed = false;
    public boolean hasBeenRefreshed() {
      return refreshed;
    }
    
    /**
     * Copies the name, comments, project and audit object from a freshly loaded template with the
     * same ID; a different ID throws. The line set is replaced, and a notification is submitted,
     * when lines were added or removed or when any pair of equal lines has a different style.
     * Pending edits in editing are left untouched.
     */
    public synchronized void refresh(CorrelationTemplate updated) {
      if (updated.getID() != ID) {
        throw new IllegalArgumentException("Attempt to update correlation template " + this + " from different template");
      }
      assert updated.type == type;
      descr = updated.descr;
      comments = updated.comments;
      projID = updated.projID;
      audit = updated.audit;
      if (!lines.equals(updated.lines)) {
        // lines added or removed, entire set is changed
        lines.clear();
        lines.addAll(updated.lines);
        setChanged();
        TemplateNotifierService.submitNotify(this, null);
        refreshed = true;
        return;
      }
      // compare styles
      boolean update = false;
      // The sets are equal at this point, so only styles can differ; the first difference found
      // stops both loops.
      for (CorrelationLine line : lines) {
        for (CorrelationLine comp : updated.lines) {
          if (comp.equals(line)) {
            // compare styles (either may be null)
            if (!SB.equal(line.getStyle(), comp.getStyle())) {
              update = true;
              break;
            }
          }
        }
        if (update) {
          break;
        }
      }
      if (update) {
        // styles changed, entire set is changed
        lines.clear();
        lines.addAll(updated.lines);
        setChanged();
        TemplateNotifierService.submitNotify(this, null);
        refreshed = true;
      }
    }
    
    /**
     * Runs the same pass over lines and then, if edits are pending, over editing, so both stay
     * consistent. Lines whose object is the donor event, compared by identity, are removed and
     * replaced by lines for the target event with the same event type and style properties.
     * Replacements are collected in toAdd and added after iterating, so the set is never added to
     * while its iterator is in use.
     */
    public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent) {
      // in case editing is started, both lines and editing sets should be 
      // adjusted to act consistently
      Set<CorrelationLine> lineSet = lines;
      while (lineSet != null) {
        List<CorrelationLine> toAdd = new ArrayList<>();
        Iterator<CorrelationLine> it = lineSet.iterator();
        while (it.hasNext()) {
          CorrelationLine line = it.next();
          if (line.getObject() == donorEvent) {
            // replace with line for target event
            it.remove();
            toAdd.add(new EventLine(targetEvent, ((EventLine)line).getEventType(), line.getStyle() == null ? null : line.getStyle().getProperties()));
            // setChanged is called only when a line was actually replaced.
            setChanged();
          }
        }
        lineSet.addAll(toAdd);
        if (lineSet == lines && editing != null) {
          lineSet = editing;
          continue;
        }
        lineSet = null;
      }
      notifyObservers();
    }
    
    /**
     * Uses the same two-set pass as mergeEvents, but only removes lines whose object is this exact
     * event instance; toAdd stays empty.
     */
    public void unloadEvent(SBEvent event) {
      // in case editing is started, both lines and editing sets should be 
      // adjusted to act consistently
      Set<CorrelationLine> lineSet = lines;
      while (lineSet != null) {
        List<CorrelationLine> toAdd = new ArrayList<>();
        Iterator<CorrelationLine> it = lineSet.iterator();
        while (it.hasNext()) {
          CorrelationLine line = it.next();
          if (line.getObject() == event) {
            // just remove
            it.remove();
            setChanged();
          }
        }
        lineSet.addAll(toAdd);
        if (lineSet == lines && editing != null) {
          lineSet = editing;
          continue;
        }
        lineSet = null;
      }
      notifyObservers();
    }
    
    /**
     * Comments are written only when non-blank, and trimmed. Only committed lines are exported, so
     * pending edits do not appear in the output.
     */
    public void writeXML(BufferedWriter out, int indent, int singleUserID) throws IOException {
      String ind = SB.getXMLIndent(indent);
      out.write(ind + "<Description>"+SB.getXMLstring(getName())+"</Description>\n");
      if (!(getComments()==null || getComments().trim().isEmpty())) {
        out.write(ind + "<Comments>"+SB.getXMLstring(getComments().trim())+"</Comments>\n");
      }
      audit.writeXML(out, indent, singleUserID);
      for (CorrelationLine line : lines) {
        line.writeXML(out,indent);
      }
    }
    
    /**
     * Scans the element for event, surface and unit line elements in that order; the first kind
     * found fixes the template type, and finding a second kind throws. Unit lines take their type
     * from the IGD type of the scheme that contains the unit, so units from schemes of different
     * types also throw. With no lines the type defaults to CHRONO. The ID comes from the
     * CorrelationID attribute and acm is set to 0.
     */
    public static CorrelationTemplate parseXML(ChartManager wsCM, SBdb ws, Element xml, int projID)
      throws SQLException, ParseException, SBException {
      CorrelationType type = null;
      Set<CorrelationLine> lines = new HashSet<>();
      IteratorIterable<Element> it = xml.getDescendants(new ElementFilter("EventCorrelationLine"));
      while (it.hasNext()) {
        if (type == null) {
          type = CorrelationType.EVENT;
        } else if (type != CorrelationType.EVENT) {
          throw new IllegalStateException("Element contains more than one type of line!");
        }
        Element evEl = it.next();
        lines.add(new EventLine(ws.getSBEvent(Integer.parseInt(evEl.getChildText("EventID"))),
          SBEvent.EventType.parseType(evEl.getChildText("EventType")), evEl.getChildText("Properties")));
      }
      it = xml.getDescendants(new ElementFilter("SurfaceCorrelationLine"));
      while (it.hasNext()) {
        if (type == null) {
          type = CorrelationType.SURFACE;
        } else if (type != CorrelationType.SURFACE) {
          throw new IllegalStateException("Element contains more than one type of line!");
        }
        Element surfaceEl = it.next();
        int surfaceID = Integer.parseInt(surfaceEl.getChildText("SurfaceID"));
        Surface surface = null;
        // Each surface is looked up by ID in the schemes that getIGDSchemes(10) returns, and the
        // first match is used; no match aborts the whole parse.
        for (IGDScheme scheme : ws.getIGDSchemes(10)) {
          surface = scheme.findSurface(surfaceID);
          if (surface != null) {
            break;
          }
        }
        if (surface == null) {
          throw new IllegalStateException("No surface in file for surface correlation line");
        }
        lines.add(new SurfaceLine(surface, surfaceEl.getChildText("Properties")));
      }
      it = xml.getDescendants(new ElementFilter("IGDUnitCorrelationLine"));
      while (it.hasNext()) {
        Element unitEl = it.next();
        int unitID = Integer.parseInt(unitEl.getChildText("UnitID"));
        IGDUnitBase unit = null;
        IGDScheme scheme = null;
        for (IGDScheme sch : ws.getIGDSchemes()) {
          unit = sch.findUnitBase(unitID);
          if (unit != null) {
            scheme = sch;
            break;
          }
        }
        if (unit == null || scheme == null) {
          throw new IllegalStateException("No unit in file for unit correlation line");
        }
        if (type == null) {
          type = CorrelationType.getType(scheme.getIGDType());
        } else if (type != CorrelationType.getType(scheme.getIGDType())) {
          throw new IllegalStateException("Element contains more than one type of line!");
        }
        lines.add(new IGDUnitLine(type, unit, IGDIntervalZone.BoundaryType.valueOf(unitEl.getChildText("BoundaryType")), unitEl.getChildText("Properties")));
      }
      if (type == null) {
        assert lines.isEmpty();
        type = CorrelationType.CHRONO; // default
      }
      CorrelationTemplate templ = new CorrelationTemplate(Integer.parseInt(xml.getAttributeValue("CorrelationID")),
          type, xml.getChildText("Description"), xml.getChildText("Comments"), projID, new Audit(ws, xml.getChild("Audit")));
      templ.setAcm(0);
      templ.lines.addAll(lines);
      return templ;
    }
    
    /**
     * Set by copyToDB on the workspace template to point at the database copy created from it.
     */
    private CorrelationTemplate link;
    
    public CorrelationTemplate getLink() {
      return link;
    }
    
    public void setLink(CorrelationTemplate link) {
      this.link = link;
    }
    
}
