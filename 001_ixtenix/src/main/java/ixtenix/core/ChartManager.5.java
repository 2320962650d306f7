package ixtenix.core;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelType;
import model2_1.SBRestrictable;
import model2_1.SBdb;
import model2_1.Surface;
import model2_1.Userdef;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {
   final SBdb sbdb;

   private final HashMap<Integer, PanelTemplate> panelsByID;
   private final EnumMap<PanelType, List<PanelTemplate>> panelsByType;
   private final HashMap<Integer, BlockTemplate> blocksByID;
   private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
   private final HashMap<Integer, ChartTemplate> charts;

   private final HashMap<Integer, CorrelationTemplate> corrTemplates;
   private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;

   /**
    * Listeners are weak keys; the value is only a placeholder.
    */
   private final WeakHashMap<PanelIsDefaultListener, Object> panelDefaultListeners = new WeakHashMap<>();
   private static final Object object;
   private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<>();

   public static final class ChartOcc {
      public final Object type;
      public final Object what;
      public final String where;

      ChartOcc(Object type, Object what, String where) {
         this.type = type;
         this.what = what;
         this.where = where;
      }
   }

   /**
    * Find all time correlation schemes that use a surface.
    *
    * @param surfaces The surfaces to look for
    * @return The occurrences
    */
   public List<ChartOcc> getSurfaceUsages(List<Surface> surfaces) throws SQLException {
      List<Integer> surfaceIDs = new LinkedList<>();
      for(Surface surface : surfaces)
         surfaceIDs.add(surface.getSurfaceID());

      ArrayList<ChartOcc> occs = new ArrayList<>();
      // An empty IN list is not valid SQL
      if(surfaceIDs.isEmpty())
         return occs;

      // GROUP BY lists each scheme once even when it uses several of the given surfaces.
      String sql = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_SURFACE") + " l WHERE " +
         "l.surface_id in(" + StringUtils.join(surfaceIDs, ",") + ") GROUP BY corrsch_id";

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
            occs.add(new ChartOcc(
               templ.getType(),
               templ,
               "correlation template" +
                  (templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")
            ));
         }
      }
      return occs;
   }

   /**
    * Get strings describing the use of this template in data files
    * @param templ
    * @return ArrayList of String arrays of the form {well, userAbr}
    */
   public List<String[]> getTabs(ChartTemplateBase templ) throws SQLException {
      List<String[]> list = new ArrayList<>();
      String sql = null;
      if(templ instanceof ChartTemplate) {
         sql = "SELECT i.well_name as well, u.abr as userAbr, j.well_id as wellid FROM "
               + sbdb.DBTableName("CHTPREF_CHT") + " p, "
               + sbdb.DBTableName("WELL_IDENT") + " j,"
               + sbdb.DBTableName("WELLS") + " i,"
               + sbdb.DBTableName("USERDEF") + " u" +
               " WHERE p.chart_id=" + templ.getID() + " AND p.well_id=j.well_id"
               + " AND j.well_code=i.well_code AND u.user_id=p.user_id";
      } else if(templ instanceof BlockTemplate && ((BlockTemplate) templ).getType() == BlockType.WELL) {
         sql = "SELECT i.well_name as well, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
            + sbdb.DBTableName("WELL_IDENT") + " j,"
            + sbdb.DBTableName("WELLS") + " i,"
            + sbdb.DBTableName("USERDEF") + " u"
            + " WHERE p.block_id=" + templ.getID() + " AND p.well_id=j.well_id"
            + " AND j.well_code=i.well_code AND u.user_id=p.user_id";
      }
      // SQL is set only for chart templates and well blocks; both give {well, userAbr} rows.
      if(sql != null) {
         try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
               String[] arr = new String[]{rs.getString("well"), rs.getString("userAbr")};
               list.add(arr);
            }
         }
         return list;
      } else if(templ instanceof BlockTemplate && ((BlockTemplate) templ).getType() == BlockType.SCHEME) {
         sql = "SELECT u.abr as userAbr,p.location as location from " + sbdb.DBTableName("CHTPREF_SCH") + " p,"
            + sbdb.DBTableName("USERDEF") + " u "
            + " WHERE p.block_id=" + templ.getID() + " AND u.user_id=p.user_id";
         try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
               String location = rs.getString("location");
               // Location codes other than these two pass through unchanged.
               switch(location) {
                  case "INTS":
                     location = "Schemes & Interpreations";
                     break;
                  case "TXDB":
                     location = "Taxonomic Database";
                     break;
               }
               String[] arr = new String[]{location, rs.getString("userAbr")};
               list.add(arr);
            }
         }
         return list;
      } else {
         // Any other template type gives an empty list.
         return list;
      }
   }

   /**
    * Get a list of charts that are defaults for the project of the specified well.
    *
    * @param wellID
    * @param projID
    * @return List arrays of String representing (chart desc, user abr)
    */
   public List<String[]> getTabs(int wellID, int projID) throws SQLException {
      List<String[]> list = new ArrayList<>();
      String sql = "SELECT b.descr as block, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
         + sbdb.DBTableName("CHTBLOCK") + " b, " + sbdb.DBTableName("USERDEF") + " u"
         + " WHERE p.well_id=" + wellID + " AND b.proj_id=" + projID
         + " AND p.block_id=b.block_id AND p.user_id=u.user_id";

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            String[] arr = new String[]{rs.getString("block"), rs.getString("userAbr")};
            list.add(arr);
         }
      }
      // Chart rows are appended after block rows, so blocks come first in the list.
      sql = "SELECT b.descr as chart, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_CHT") + " p, "
         + sbdb.DBTableName("CHART") + " b, " + sbdb.DBTableName("USERDEF") + " u"
         + " WHERE p.well_id=" + wellID + " AND b.proj_id=" + projID
         + " AND p.chart_id=b.chart_id AND p.user_id=u.user_id";
      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            String[] arr = new String[]{rs.getString("chart"), rs.getString("userAbr")};
            list.add(arr);
         }
      }
      return list;
   }

   /**
    * Remove all items pertaining to the specified well and project from the chart tab
    * preference tables
    * @param wellID
    * @param projID
    * @return The rows affected
    */
   public int deleteTabs(int wellID, int projID) throws SQLException {
      // Containers are told before the rows are deleted; containers already garbage collected drop
      // out of the weak map.
      for(ChartContainer c : chartContainers.keySet())
         c.wellWillbeRemovedFromProject(wellID, projID);

      String[] sql = new String[]{
         "DELETE from " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE well_id=" + wellID + " AND "
            + "block_id IN(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
            + " WHERE proj_id=" + projID + ")",
         "DELETE from " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE well_id=" + wellID + " AND "
            + "chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
            + " WHERE proj_id=" + projID + ")"
      };
      int rows = 0;

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         // The count is the sum over both tables.
         for(String isql : sql)
            rows += stmt.executeUpdate(sbdb.modQuery(isql));
      }
      return rows;
   }

   public void deleteOrphanedInvisiblePanels() throws SQLException, SBException, SBPermissionException {
      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         Calendar cal = Calendar.getInstance();
         // Invisible panels not used by any block are kept for one day after creation before this
         // removes them.
         cal.add(Calendar.DAY_OF_YEAR, -1);
         Date oneDayAgo = cal.getTime();
         String sql = "SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL") + " WHERE isvisible='N' "
            + "AND created < " + sbdb.DBDate(oneDayAgo) + " "
            + "AND panel_id NOT IN (select panel_id from " + sbdb.DBTableName("CHTBLOCKMBR") + ")";
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next())
            deletePanelTemplate(rs.getInt("panel_id"));
      }
   }

   /**
    * Create a new panel template by copying an existing panel template.
    *
    * @param name
    * @param comments
    * @param projID
    * @param toCopy
    * @return The new template
    */
   public PanelTemplate addPanelTemplate(String name, String comments, int projID, PanelTemplate toCopy, boolean visible)
         throws SQLException, SBException {
      PanelProperties p = copyPanelProperties(toCopy.getEditableProp());
      return newPanelTemplate(name, comments, projID, p, visible);
   }

   /**
    * Create a new panel template. We will use the given properties object
    * if it is non-null, else we look for a default of the specified type, else we construct a
    * default of the specified type. If no properties object is given and no default exists,
    * we will set the scheme on the constructed properties if it is appropriate, given the type,
    * and is not null. If properties is non-null, the scheme is ignored.
    *
    * @param type
    * @param name
    * @param descr
    * @param projID
    * @param properties The properties to use, or null to use a default.
    * @param scheme The scheme to link the panel with, or null for no scheme link
    * @return The new template
    */
   public PanelTemplate addPanelTemplate(PanelType type, String name, String descr, int projID,
                                         PanelProperties properties, Object scheme, boolean visible)
         throws SQLException, SBException, SBPermissionException {
      if(!SBRestrictable.canWrite(sbdb))
         throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

      PanelProperties p;
      // If the properties object was specified, we use that. Else, we look for a default
      // to copy. If there's no default, we just create a default.
      if(properties != null) {
         // Unlike the default path, the given object is used without copying, so it becomes the
         // new template's own properties.
         p = properties;
      } else {
         p = getDefaultPanelProperties(type);
         if(p == null) {
            // If a scheme was specified, link it to the default properties.
            if(PanelType.requiresScheme(type) && scheme != null)
               p = new PanelPropertiesBuilder(type, null).schemeObject(scheme).build(sbdb);
            else
               p = new PanelPropertiesBuilder(type, null).build(sbdb);
         }
         // Both a found default and a freshly built object are copied, so the new panel never
         // shares the default template's properties object.
         p = copyPanelProperties(p);
      }
      return newPanelTemplate(name, descr, projID, p, visible);
   }

   /**
    * @return true if the given name doesn't conflict with a template of the given type.
    *   Capitalization is not considered.
    */
   public boolean checkNewTemplateName(String name, TemplateType type, int projID) throws SQLException {
      // Only a name conflict gives false; database errors still propagate.
      try {
         checkNewTemplateName(sbdb, name, type, projID);
         return true;
      } catch(InvalidFieldException ife) {
         return false;
      }
   }

   public static void checkNewTemplateName(SBdb sbdb, String name, TemplateType type, int projID)
         throws SQLException, InvalidFieldException {
      // The name is trimmed and upper-cased and the stored description is upper-cased, so " Foo "
      // conflicts with a stored "FOO".
      name = name.trim();
      String sql = "SELECT descr from ";
      // A null type means chart templates.
      if(type == null)
         sql += sbdb.DBTableName("CHART") + " WHERE ";
      else if(type instanceof PanelType)
         sql += sbdb.DBTableName("CHTPANL") + " WHERE type=" + SB.DBString(((PanelType)type).name()) + " AND ";
      else if(type instanceof BlockType)
         sql += sbdb.DBTableName("CHTBLOCK") + " WHERE type=" + SB.DBString(((BlockType)type).name()) + " AND ";
      else if(type instanceof CorrelationType)
         sql += sbdb.DBTableName("CHARTCORR") + " WHERE corr_type=" +
               SB.DBString(((CorrelationType)type).name()) + " AND ";
      // A positive projID limits the check to that project plus global templates; zero or below
      // checks every project.
      sql += (projID > 0 ? "(proj_id=" + projID + " OR proj_id IS NULL) AND " : "") + "ucase(descr)=?";

      try(PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
         pStmt.setString(1, name.toUpperCase());
         ResultSet rs = pStmt.executeQuery();
         if(rs.next())
            throw new InvalidFieldException("That name is in use");
      }
   }

   private PanelTemplate newPanelTemplate(String name, String descr, int projID, PanelProperties p, boolean visible)
         throws SQLException {
      // The ID comes from the control table, and the template is stored and committed before it is
      // cached, so the maps hold only persisted templates; containers are told last.
      int ID = sbdb.nextControl("CHTPANL", "PANEL_ID");
      PanelTemplate template = new PanelTemplate(p.getPanelType(), ID, visible, name, descr, false,
         p, projID, null, 0);
      template.store(sbdb);
      sbdb.commit();
      putPanelTemplate(template);

      for(ChartContainer c : chartContainers.keySet())
         c.templateAdded(template);

      return template;
   }

   /**
    * Use the panel properties string to construct a copy of the properties of the specified panel.
    * This is used to avoid associating multiple panels with the same properties object.
    */
   private PanelProperties copyPanelProperties(PanelProperties p) throws SQLException, SBException {
      // The copy is rebuilt from the properties string, then each linked ID, analyst, log
      // definition, member block and inner panel is set again on the builder.
      PanelPropertiesBuilder builder = new PanelPropertiesBuilder(p.getPanelType(), p.getPropertiesString());
      builder.ageCurveID(p.getAgeCurveID());
      if(p.getAnalystList() != null) {
         for(Object o : p.getAnalystList()) {
            // Analysts may be held as strings or as Userdef objects; strings are resolved through
            // sbdb.getUser.
            if(o instanceof String)
               builder.analyst(sbdb.getUser((String)o));
            else
               builder.analyst((Userdef)o);
         }
      }
      builder.cmpStdID(p.getCmpStdID());
      builder.envSchID(p.getEnvSchID());
      builder.grpSetID(p.getGrpSetID());
      builder.schID(p.getIGDSchemeID());
      builder.synSchID(p.getSynSchID());

      // Copy the member block, if there is one
      if(p.getBlockMbrTemplateID() > 0)
         builder.mbrBlock(ChartFactory.createBlock(sbdb, this.getBlockTemplate(p.getBlockMbrTemplateID())));

      HashMap<String, String> logDefs = p.getLogDefs();
      if(logDefs != null) {
         for(Map.Entry<String, String> e : logDefs.entrySet())
            builder.logDef(e.getKey(), e.getValue());
      }

      // A group panel might have inner panel definitions
      if(PanelType.isTaxonPanel(p.getPanelType())) {
         // Each inner panel gets copied properties and a copied filter, so editing the copy does
         // not change the source panel.
         for(PanelTaxonOcc occ : ((PanelTaxonGroupProperties)p).getInnerPanels()) {
            PanelTaxonOcc copiedOcc = new PanelTaxonOcc(occ.getType(), occ.getProperties().createCopy(),
               occ.isDefault(), occ.isOverplot());
            copiedOcc.setCaption(occ.getCaption());
            copiedOcc.setFilter(occ.getFilterObj() != null ? PanelTaxonOcc.Filter.createCopy(occ.getFilterObj()) : null);
            builder.innerPanel(copiedOcc);
         }
      }
      return builder.build(sbdb);
   }

   private PanelProperties getDefaultPanelProperties(PanelType type) throws SQLException, SBException {
      // The first default found wins if several are marked.
      for(PanelTemplate t : this.getPanels(type)) {
         if(t.isDefaultTemplate())
            return t.getProperties();
      }
      return null;
   }

   /**
    * Get the default panel template of the given type, or create one if there is no default
    * panel template.
    */
   public PanelTemplate getDefaultPanelTemplate(PanelType type) throws SQLException, SBException, SBPermissionException {
      for(PanelTemplate t : this.getPanels(type)) {
         if(t.isDefaultTemplate())
            return t;
      }
      System.out.println("Creating missing default template for: " + type);
      // A missing default is created as a global (project 0), visible template named after the
      // type, then marked default through its description.
      PanelTemplate templ =  addPanelTemplate(type, type.toString(), null, 0,
         new PanelPropertiesBuilder(type, null).build(sbdb), null, true);
      templ.updateDescr(sbdb, true);
      return templ;
   }

   /**
    * Check if the given panel is the only one with its type that is marked as the default.
    * @param panelID
    * @throws SQLException
    */
   public boolean isUniquelyDefaultPanelTemplate(int panelID) throws SQLException, SBException {
      PanelTemplate p = panelsByID.get(panelID);

      // Only a panel that is itself the default may be checked.
      if(!p.isDefaultTemplate())
         throw new IllegalArgumentException("Panel '" + p + "' is not the default!");
      for(PanelTemplate t : this.getPanels(p.getType())) {
         // Another default panel!
         if(t.isDefaultTemplate() && t != p)
            return false;
      }
      return true;
   }

   /**
    * Set the specified panel template to be the default.
    *
    * @param template The template to make the default
    * @return The previous default, or null if there wasn't one.
    */
   public PanelTemplate setDefaultPanelTemplate(PanelTemplate template)
         throws SQLException, SBException, SBPermissionException {
      // An existing default yields null, the same result as when there was no previous default.
      if(template.isDefaultTemplate()) {
         return null;
      }
      // When the type has no default, getDefaultPanelTemplate creates and stores one, so this call
      // can write a new template that is then demoted below in favour of the given one.
      PanelTemplate existingDefault = getDefaultPanelTemplate(template.getType());
      if(existingDefault == template)
         return null;

      // The description is used to store information about the default status,
      // so we have to update it.
      try {
         if(existingDefault != null)
            existingDefault.updateDescr(sbdb, false);
         template.updateDescr(sbdb, true);
         sbdb.commit();
      } finally {
         // This runs on every exit, including after the commit above, so a failure in either
         // description update reaches the rollback before the exception propagates.
         sbdb.doRollback();
      }
      // Now that the description is updated, we actually make the changes.
      if(existingDefault != null)
         existingDefault.setDefaultTemplate(false);
      template.setDefaultTemplate(true);
      for(PanelIsDefaultListener l : panelDefaultListeners.keySet())
         l.defaultTemplateChanged(template);

      return existingDefault;
   }

   /**
    * Add a panel listener. When the default status of a panel changes, all listeners get a
    * notification. The listener is stored weakly, so if it's garbage collected, it will
    * automatically be removed from the list.
    *
    * @param l The listener to add
    */
   public void addPanelDefaultListener(PanelIsDefaultListener l) {
      panelDefaultListeners.put(l, object);
   }

   /**
    * @param ID An ID
    * @return The ID, or "NULL" if the ID is not positive.
    */
   static String getIDString(int ID) {
      // 12 gives "12"; 0 or -3 give "NULL", for use as an SQL literal.
      if(ID > 0)
         return "" + ID;
      else
         return "NULL";
   }

   /**
    * Get a correlation template. They are loaded as described in {@link getBlockTemplate}.
    *
    * @param templID The ID of the template to get
    * @return The loaded correlation template, or <code>null</code> if no correlation
    *    template has the given ID
    */
   public CorrelationTemplate getCorrTemplate(int templID) throws SQLException {
      // **Assumes the ID is valid and exists in the database
      CorrelationTemplate template;
      // Check, load and read share one lock, so concurrent callers do not each load the same ID.
      synchronized(corrTemplates) {
         if(corrTemplates.get(templID) == null)
            loadCorrTemplate(templID);
         template = corrTemplates.get(templID);
      }
      return template;
   }

   private void putCorrTemplate(CorrelationTemplate templ) {
      synchronized(corrTemplates) {
         // A second template with the same ID is treated as corruption; the map entry has already
         // been replaced when this throws.
         if(corrTemplates.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt correlation scheme mapping");
      }
      // Only types that have a list in corrByType get the template; the list is re-sorted after
      // every insert so it stays in natural order.
      if(corrByType.get(templ.getType()) != null) {
         corrByType.get(templ.getType()).add(templ);
         Collections.sort(corrByType.get(templ.getType()));
      }
   }

   private void putBlockTemplate(BlockTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put template with ID 0: " + templ.getName());
      // Templates with a parent ID are never cached, so they are not reachable through blocksByID
      // or blocksByType.
      if(templ.getParentID() != null)
         return;
      synchronized(blocksByID) {
         if(blocksByID.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt block template mapping");
      }
      if(blocksByType.get(templ.getType()) != null) {
         blocksByType.get(templ.getType()).add(templ);
         Collections.sort(blocksByType.get(templ.getType()));
      }
   }

   private void putPanelTemplate(PanelTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put panel template with ID 0: " + templ.getName());
      synchronized(panelsByID) {
         if(panelsByID.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt panel template mapping");
      }
      // Only visible panels are stored in panelsByType!
      if(templ.isVisible() && panelsByType.get(templ.getType()) != null)
         panelsByType.get(templ.getType()).add(templ);
   }

   private void putChartTemplate(ChartTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put template with ID 0: " + templ.getName());
      synchronized(charts) {
         if(charts.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt chart template mapping");
      }
   }

   /**
    * Add a new correlation template
    *
    * See {@link CorrelationTemplate.newStoredInstance} for information about the args.
    */
   public CorrelationTemplate addCorrTemplate(CorrelationType type, String descr, String comments,
                                              int projID) throws SQLException, InvalidFieldException {
      CorrelationTemplate cTempl = CorrelationTemplate.newStoredInstance(sbdb, type, descr, comments, projID);
      // The template is committed before it is cached.
      sbdb.commit();
      putCorrTemplate(cTempl);
      return cTempl;
   }

   /**
    * Add a new block template to the manager and store it in the database.
    *
    * @throws IllegalArgumentException if the given template has an ID other than 0
    */
   public void addBlockTemplate(BlockTemplate template)
         throws SQLException, InvalidFieldException, SBException {
      // A nonzero ID marks a stored template; store must leave a nonzero ID, because
      // putBlockTemplate rejects ID 0.
      if(template.getID() != 0)
         throw new IllegalArgumentException("Attempt to add stored block template");
      template.store(sbdb);
      putBlockTemplate(template);
   }
}
