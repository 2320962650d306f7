package ixtenix.core;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;

import model2_1.Audit;
import model2_1.CompositeStandard;
import model2_1.SBRestrictable;
import model2_1.SBdb;
import model2_1.Taxon;
import model2_1.Userdef;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * A chart panel template stored in CHTPANL plus its related tables. Edits go into tempProp, a copy
 * of the properties, until update() writes them back. The final properties object is only ever
 * changed in place.
 */
public class PanelTemplate extends SBRestrictable implements TemplateDescr {
	private final int ID;
	private final PanelType type;
	private final boolean isVisible;
	private String descr, comments;
	private boolean defaultTemplate;
	private int projID;
	private Audit audit;
	/**
	 * -1 means not yet counted. resetNusages sets it back to -1.
	 */
	private int nUsages = -1; //for caching only

	private final PanelProperties properties;
	private PanelProperties tempProp = null;
	/**
	 * Observers recognise this marker by identity. It tells them only positions changed, not the
	 * properties object.
	 */
	public final static Object INNER_PANEL_MOVED = new Object(); //used to indicate position update
	/**
	 * Cleared together with tempProp in clearTempProp.
	 */
	private boolean externallyReloaded = false; // set to true if the underlying template was externally reloaded
	private PanelTemplate link;

	public PanelTemplate(PanelType type, int ID, boolean isVisible, String descr, String comments,
			boolean defaultTemplate, PanelProperties properties,
			int projID, Audit audit, int acm) {
		super("CHTPANL", "PANEL_ID", false);
		this.type = type;
		this.ID = ID;
		this.isVisible = isVisible;
		this.descr = descr;
		this.comments = comments;
		this.defaultTemplate = defaultTemplate;
		this.properties = properties;
		this.projID = projID;
		// A null audit is replaced, so audit is never null afterwards.
		if (audit == null)
			this.audit = new Audit();
		else
			this.audit = audit;
		setAcm(acm);
	}
	
	@Override
	public PanelType getType() { return type; }
	@Override
	public String getName() { return descr; }
	@Override
	public String getComments() { return comments; }
	public boolean isDefaultTemplate() { return defaultTemplate; }
	public int getID() { return ID; }
	@Override
	public int getProjID() { return projID; }
	/**
	 * @return
	 * false if this template can only accessed by the individual block that
	 * owns it
	 */
	public boolean isVisible() {return isVisible; }
	/**
	 * same as toString(), required by TemplateDescr
	 */
	@Override
	public String toParentString() { return toString(); }

	/**
	 * @return
	 * actual, read-only properties of this panel template
	 */
	public synchronized PanelProperties getProperties() { return properties; }
	/**
	 * @return
	 * editable properties of this panel template: return tempProp if they exist,
	 * otherwise return this.properties
	 */
	public PanelProperties getEditableProp() {
		if (tempProp != null)
			return tempProp;
		return getProperties();
	}
	/**
	 * set a temporary properties object that is used instead of properties for calls to getEditableProp()
	 * @param newProp
	 * new properties; must be of same type as current properties; i.e., type cannot be changed
	 */
	void setEditableProp(PanelProperties newProp) {
		// Only templates with isVisible false, those private to a block, may replace their whole
		// properties object. The new object must be of the exact same class.
		if (isVisible)
			throw new IllegalStateException("You can't update all the properties at once for "
					+ "standard panel templates");
		if (newProp.getClass() != properties.getClass())
			throw new IllegalArgumentException("Wrong type of properties for panel template");
		if (tempProp == properties)
			throw new IllegalArgumentException("This is just silly");
		this.tempProp = newProp;
	}

	/**
	 * update the panel template's directly with a new property
	 * @param o
	 * the new property
	 * @param nProp
	 * the property's index
	 */
	public void updateProperty(Object o, int nProp) {
		// The first edit creates the copy. If a change brings it back to equal the saved
		// properties, the copy is discarded again.
		if (tempProp == null) {
			tempProp = properties.copy();
			setChanged();
		}
		if (tempProp.setProperty(nProp, o))
			setChanged();

		synchronized(this) {
			// Done under the lock so the comparison and the clearing of tempProp happen together.
			if (tempProp.equals(properties)) {
				clearTempProp();
				setChanged();
				notifyObservers(properties);
				return;
			}
		}
		notifyObservers(tempProp);
	}
	/**
	 * @return
	 * true if this panel template is currently being edited and/or properties.equals(tempProp)
	 * is false
	 */
	public boolean isEditing() { return tempProp != null; }

	/**
	 * @return
	 * a string describing this panel template
	 */
	@Override
	public String toString() {
		// For example, "Foo" becomes "Foo (default)". toParentString returns the same text.
		String s = descr;
		if (defaultTemplate)
			s+=" (default)";
		return s;
	}

	synchronized void store(SBdb sbdb) throws SQLException {
		// An ID below 1 means the template has no database row key yet.
		if (ID < 1) 
			throw new IllegalStateException("Attempt to store panel template with ID: " + ID);
	
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// IDs that are zero or negative are written as NULL. For example, projID 0 stores
			// proj_id NULL, the global case.
			String sql = "INSERT INTO " + sbdb.DBTableName("CHTPANL")
			+ " (panel_id,type,isvisible,descr,comments,isdefault,prop,"
			+ "proj_id,sch_id,std_id,envsch_id,synsch_id,grpset_id,agecurve_id,"
			+ Audit.sqlFieldString()
			+ ") VALUES ("
			+ ID + ","
			+ SB.DBString(type.name()) + ","
			+ SB.DBChar(isVisible ? 'Y' : 'N') + ","
			+ "?,?,"
			+ SB.DBChar(isDefaultTemplate() ? 'Y' : 'N') + ","
			+ SB.DBString(properties.getPropertiesString()) + ","
			+ (projID > 0 ? projID : "NULL") + ","
			+ (properties.getIGDSchemeID() > 0 ? properties.getIGDSchemeID() : "NULL") + ","
			+ (properties.getCmpStdID() > 0 ? properties.getCmpStdID() : "NULL") + ","
			+ (properties.getEnvSchID() > 0 ? properties.getEnvSchID() : "NULL") + ","
			+ (properties.getSynSchID() > 0 ? properties.getSynSchID() : "NULL") + ","
			+ (properties.getGrpSetID() > 0 ? properties.getGrpSetID() : "NULL") + ","
			+ (properties.getAgeCurveID() > 0 ? properties.getAgeCurveID() : "NULL") + ","
			+ audit.sqlInsert(sbdb, null) + ")";
			// descr and comments are bound as parameters. All other values are built into the SQL
			// text.
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setString(1, descr);
				pStmt.setString(2, comments);
			 
				pStmt.executeUpdate();
			}
	
			storeRelated(sbdb, stmt, properties);
		}
	}

	/**
	 * reset the currently saved properties back to the original properties
	 */
	public void restoreSavedProperties() {
		if (this.tempProp == null)
			return;
		PanelProperties arg = this.tempProp;
		clearTempProp();
		setChanged();
		notifyObservers(arg);
	}
	
	/**
	 * called in updateDescr
	 * @throws SQLException 
	 * @throws InvalidFieldException 
	 */
	private void checkProjectChange(SBdb sbdb, Statement stmt, int newProjID) 
			throws SQLException, InvalidFieldException {
		// A group set with proj_id > 0 belongs to one project. The panel may only move into that
		// same project.
		if (properties.getGrpSetID() > 0) { // are we also updating the project of a local taxon groupset?
			String sql = "SELECT proj_id FROM " + sbdb.DBTableName("GROUPSET")
					+ " WHERE grpset_id=" + properties.getGrpSetID();
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int grpSetProjID = rs.getInt("proj_id");
				if (grpSetProjID > 0 && grpSetProjID != newProjID)
					throw new InvalidFieldException("Can't update project: panel uses a non-global group set");
			}			
		}
	
		if (PanelType.isTaxonPanel(type)) { // check non-global taxon groups and group sets used by inner panels
			String sql = "SELECT count(panel_id) as c FROM " + sbdb.DBTableName("CHTPANLMBR")
					+ " m, " + sbdb.DBTableName("TXGROUP") + " g "
					+ "WHERE g.proj_id > 0 AND g.proj_id <> " + newProjID
					+ " AND m.panel_id=" + ID
					+ " AND (g.grp_id=m.grp_id OR g.grp_id=m.exclude_grp_id OR g.grp_id=m.highlight_grp_id)";
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int count = rs.getInt("c");
				if (count > 0) {
					String msg = "Can't update project: ";
					if (!isVisible)
						msg = msg + "a local " + type.getNoun().toLowerCase() + " panel template";
					else
						msg = msg + "panel " + descr;
					msg = msg + " is using a non-global group";
					throw new InvalidFieldException(msg);
				}
			}
			sql = "SELECT count(panel_id) as c FROM " + sbdb.DBTableName("CHTPANLMBR")
			+ " m, " + sbdb.DBTableName("GROUPSET") + " g "
			+ "WHERE g.proj_id > 0 AND g.proj_id <> " + newProjID
			+ " AND m.panel_id=" + ID
			+ " AND m.grpset_id=g.grpset_id";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int count = rs.getInt("c");
				if (count > 0) {
					String msg = "Can't update project: ";
					if (!isVisible)
						msg = msg + "a local " + type.getNoun().toLowerCase() + " panel template";
					else
						msg = msg + "panel " + descr;
					msg = msg + " is using a non-global group set";
					throw new InvalidFieldException(msg);
				}
			}
		}

		// newProjID 0 means global. A global panel may sit in any block, so the block check is
		// skipped.
		if (newProjID == 0) // panel is now global: no need to check if we are a member of a non-global template
			return;
	
		String sql = "SELECT DISTINCT c.proj_id as proj_id from " + sbdb.DBTableName("CHTBLOCK")
				+ " c, " + sbdb.DBTableName("CHTBLOCKMBR") + " m WHERE "
				+ "m.panel_id=" + ID + " AND c.block_id=m.block_id";
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		while (rs.next()) {
			int pID = rs.getInt("proj_id");
			// A block with proj_id 0 is global and accepts a panel of any project.
			if (pID != 0 && pID != newProjID) 
				throw new InvalidFieldException("Can't update project: panel is a member "
						+ "of non-global block templates");
		}
	}

	/**
	 * update the description and comments and project ID associated with this panel template
	 * @param sbdb
	 * Database connection
	 * @param descr
	 * new description
	 * @param comments
	 * new comments
	 * @param projID
	 * new project id
	 * @return
	 * true if something was actually updated, false otherwise
	 * @throws SQLException
	 * @throws InvalidFieldException 
	 */
	public synchronized boolean updateDescr(SBdb sbdb, String descr, String comments, int projID) 
			throws SQLException, InvalidFieldException, SBPermissionException {
		if (ID < 1) 
			throw new IllegalStateException("Attempt to store panel template with ID: " + ID);
	
		// Null is stored as an empty string, so a later call passing null compares equal and
		// returns false without touching the database.
		if (descr == null) descr = "";
		if (comments == null) comments = "";
	
		// An unchanged call returns before the permission check.
		if (descr.equals(this.descr) && comments.equals(this.comments) 
				&& projID == this.projID)
			return false;
	
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			if (!canWrite(sbdb, stmt))
				throw new SBPermissionException("Can't update read-only panel template: " + getName());
		
			if (!descr.equals(this.descr))
				ChartManager.checkNewTemplateName(sbdb, descr, type, projID);
		
			if (projID != this.projID) // converting local to global or vice-versa or resetting project
				checkProjectChange(sbdb, stmt, projID);
		
			String sql = "UPDATE " + sbdb.DBTableName("CHTPANL") + " set "
			+ "descr=?,"
			+ "comments=?,"
			+ "proj_id=" + (projID > 0 ? projID : "NULL") + ","
			+ audit.sqlUpdate(sbdb, stmt, false) + " WHERE PANEL_ID=" + ID;
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setString(1, descr);
				pStmt.setString(2, comments);
			 
				pStmt.executeUpdate();
			}
		}
	
		// Fields change only after the UPDATE succeeded. An exception above leaves the object as
		// it was.
		this.descr = descr;
		this.comments = comments;
		this.projID = projID;
	
		return true;
	}

	/**
	 * update the isDefault field in the panel template table
	 * @param sbdb
	 * Database
	 * @param isDefaultTemplate
	 * true if this template is set to be default, false otherwise
	 * @throws SQLException
	 */
	synchronized void updateDescr(SBdb sbdb, boolean isDefaultTemplate) throws SQLException {
		if (ID < 1) 
			throw new IllegalStateException("Attempt to store panel template with ID: " + ID);
	
		if (this.defaultTemplate == isDefaultTemplate)
			return;

		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql;
			// Setting the flag touches only this row. Clearing it sets isdefault to 'N' for every
			// template of this type. The in-memory flag is changed separately through
			// setDefaultTemplate.
			if (isDefaultTemplate)
				sql = "UPDATE " + sbdb.DBTableName("CHTPANL") + " set "
						+ "isdefault=" + SB.DBChar(isDefaultTemplate ? 'Y' : 'N')
						+ " WHERE PANEL_ID=" + ID;
			else
				sql = "UPDATE " + sbdb.DBTableName("CHTPANL") + " set "
						+ "isdefault=" + SB.DBChar('N')
						+ " WHERE TYPE=" + SB.DBString(type.name());
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	/**
	 * make this a default scaleTemplate in our local list
	 * does NOT update the database
	 */
	void setDefaultTemplate(boolean isDefaultTemplate) { defaultTemplate = isDefaultTemplate; }

	/**
	 * set this template template to be global (e.g., after updating another template with the same name)
	 */
	void setGlobal() { projID = 0; }

	/**
	 * write occurrence of this panel template properties to database, if they have been changed
	 * @param sbdb
	 * @throws SQLException
	 * @throws SBPermissionException 
	 */
	public synchronized void update(SBdb sbdb) throws SQLException, SBPermissionException {
		if (tempProp == null)
			return;
	
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			if (!canWrite(sbdb, stmt)) // not supposed to happen, but maybe a sysadmin?
				throw new SBPermissionException(getDeniedReason(sbdb, "panel template", true));
		
			String sql = "UPDATE " + sbdb.DBTableName("CHTPANL") + " set "
			+ "prop=" + SB.DBString(tempProp.getPropertiesString()) + ","
			+ "sch_id=" + (tempProp.getIGDSchemeID() > 0 ? tempProp.getIGDSchemeID() : "NULL") + ","
			+ "std_id=" + (tempProp.getCmpStdID() > 0 ? tempProp.getCmpStdID() : "NULL") + ","
			+ "envsch_id=" + (tempProp.getEnvSchID() > 0 ? tempProp.getEnvSchID() : "NULL") + ","
			+ "synsch_id=" + (tempProp.getSynSchID() > 0 ? tempProp.getSynSchID() : "NULL") + ","
			+ "grpset_id=" +  (tempProp.getGrpSetID() > 0 ? tempProp.getGrpSetID() : "NULL") + ","
			+ "agecurve_id=" +  (tempProp.getAgeCurveID() > 0 ? tempProp.getAgeCurveID() : "NULL") + ","
			+ audit.sqlUpdate(sbdb, stmt, false) + " WHERE PANEL_ID=" + ID;
	
			stmt.executeUpdate(sbdb.modQuery(sql));
			storeRelated(sbdb, stmt, tempProp);
		}
	
		// The saved properties object is final and other code holds it, so the edits are copied
		// into it in place rather than replacing it.
		properties.copy(tempProp);
		clearTempProp();
		setChanged();
		notifyObservers(properties);
	}

	/**
	 * store the related tables
	 * @param sbdb
	 * @param stmt
	 * @param prop
	 * @throws SQLException
	 */
	private void storeRelated(SBdb sbdb, Statement stmt, PanelProperties prop) throws SQLException {
			// Each related table is cleared and refilled from prop, so its rows always mirror the
			// properties being stored.
			String sql = "DELETE FROM " + sbdb.DBTableName("CHTANALYST") + " WHERE panel_id=" + ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			if (prop.getAnalystList() != null) {
				sql = "INSERT INTO " + sbdb.DBTableName("CHTANALYST")
				+ " (panel_id,analyst_id) VALUES (" + ID + ",";
				for (Object o : prop.getAnalystList()) {
					// Analysts may be user names, looked up by name, or Userdef objects. Any other
					// entry, or a lookup giving an ID below 1, stops the store with an exception.
					int analystID = 0;
					if (o instanceof String)
						analystID = sbdb.getUserID((String)o);
					else if (o instanceof Userdef)
						analystID = ((Userdef)o).getUsrID();
					
					if (analystID < 1)
						throw new IllegalStateException("Panel properties contains illegal analyst: " + o);
			
					stmt.executeUpdate(sbdb.modQuery(sql + analystID + ")"));
				}
			}
	
			sql = "DELETE FROM " + sbdb.DBTableName("CHTPANL_BLKMBR") + " WHERE panel_id=" + ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			if (prop.getBlockMbrTemplateID() > 0) {
				sql = "INSERT INTO " + sbdb.DBTableName("CHTPANL_BLKMBR")
				+ " (panel_id,block_id) VALUES (" + ID + "," 
				+ prop.getBlockMbrTemplateID() + ")";
			
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
	
			if (PanelType.isTaxonPanel(type)) {
				sql = "DELETE FROM " + sbdb.DBTableName("CHTSPECTYPE") + " WHERE panel_id=" + ID;
				stmt.executeUpdate(sbdb.modQuery(sql));

				sql = "DELETE FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE panel_id=" + ID;
				stmt.executeUpdate(sbdb.modQuery(sql));
				PanelTaxonGroupProperties ptgTempProp = (PanelTaxonGroupProperties) prop;
				LinkedList<PanelTaxonOcc> innerPanels = ptgTempProp.getInnerPanels();
				if (!innerPanels.isEmpty()) {
					sql = "INSERT INTO " + sbdb.DBTableName("CHTPANLMBR")
					+ " (panel_id,panel_no,type,caption,"
					+ "prop,spec_id,grp_id,"
					+ "grpset_id,cat_mnem,isdefault,foreach,"
					+ "highlight_grp_id,std_id,sch_id,"
					+ "exclude_grp_id,overplot) "
					+ "VALUES ("
					+ ID + ","
					+ "";
				
					String sqlSpecType = "INSERT INTO " + sbdb.DBTableName("CHTSPECTYPE")
					+ " (panel_id,panel_no,spec_type_id) VALUES ("
					+ ID + ",";
				
					// panel_no is the zero-based position in the inner panel list, so list order
					// is what gets saved. CHTSPECTYPE rows reuse the same number to refer to their
					// panel.
					int i = 0;
					for (PanelTaxonOcc inner : innerPanels) {
						String sqlPlus = sql + i + "," 
						+ SB.DBString(inner.getType().name()) + ","
						+ SB.DBString(CaptionTemplate.getDbString(inner.getCaption())) + ","
						+ SB.DBString(inner.getPropertiesString()) + ","
						+ (inner.getFilterSpec() != null ? inner.getFilterSpec().getSpecID() : "NULL") + ","
						+ (inner.getFilterGroup() != null ? inner.getFilterGroup().getID() : "NULL") + ","
						+ (inner.getFilterSet() != null ? inner.getFilterSet().getID() : "NULL") + ","
						+ (inner.getFilterCat() != null ? SB.DBString(inner.getFilterCat().getMnem()) : "NULL") + ","
						+ (inner.isDefault() ? 1 : 0) + ","
						+ (inner.getForEachInt() != null ? inner.getForEachInt() : "NULL") + ","
						+ (inner.getProperties().getFilterGrpID() != null ? inner.getProperties().getFilterGrpID() : "NULL") + ","
						+ (inner.getStdID() != null ? inner.getStdID() : "NULL") + ","
						+ (inner.getProperties().getSchID() != null ? inner.getProperties().getSchID() : "NULL") + ","
						+ (inner.getProperties().getExclGrpID() != null ? inner.getProperties().getExclGrpID() : "NULL") + ","
						+ (inner.isOverplot() ? SB.DBString("LEFT") : "NULL") + ")";
						stmt.executeUpdate(sbdb.modQuery(sqlPlus));
						if (inner.getProperties().getSubTypes() != null) {
							for (Integer specType : inner.getProperties().getSubTypes()) {
								String sqlSpecTypePlus = sqlSpecType + 
								i + "," +
								specType + ")";
								stmt.executeUpdate(sqlSpecTypePlus);					
							}
						}
						i++;
					}
				}
			} else if (type == PanelType.WLOG || type == PanelType.VS) {
				sql = "DELETE FROM " + sbdb.DBTableName("CHTLOG") + " WHERE panel_id=" + ID;
				stmt.executeUpdate(sbdb.modQuery(sql));

				HashMap<String, String> pLogDefs = prop.getLogDefs();
				if (pLogDefs != null) {
					sql = "INSERT INTO " + sbdb.DBTableName("CHTLOG")
					+ " (panel_id,abr,prop) VALUES ("
					+ ID + ",";
					for (String s : pLogDefs.keySet()) {
						String sqli = sql + SB.DBString(s) + ","
						+ (pLogDefs.get(s) != null ? SB.DBString(pLogDefs.get(s)) : "NULL") + ")";
						stmt.executeUpdate(sbdb.modQuery(sqli));
					}
				}
			}
	}

	/**
	 * remove one panel template from the database
	 * @param sbdb
	 * @throws SQLException
	 * @throws SBException 
	 * @throws SBPermissionException
	 */
	void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
		if (ID < 1) 
			throw new IllegalStateException("Attempt to delete panel template with ID: " + ID);

		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			if (!canWrite(sbdb, stmt)) // not supposed to happen, but maybe a sysadmin?
				throw new SBPermissionException("Can't delete read-only panel template: " + getName());

			String sql;
			// With block well IDs, only memberships in top-level blocks (parent_id NULL) prevent
			// deletion. Rows under child blocks are removed by the CHTBLOCKMBR delete below.
			if (sbdb.hasChartBlockWellID())
				sql = "SELECT count(*) as count from " + sbdb.DBTableName("CHTBLOCKMBR") + " m,"
					+ sbdb.DBTableName("CHTBLOCK") + " b"
					+ " where m.block_id=b.block_id AND b.parent_id is NULL AND m.panel_id="
					+ ID;
			else
				sql = "SELECT count(*) as count from " + sbdb.DBTableName("CHTBLOCKMBR")
				+ " where panel_id=" + ID;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int count = rs.getInt("count");
				if (count > 0)
					throw new SBException("This panel (" + getType() + "/" + comments + "/ID=" + ID + ") "
							+ "occurs " + count + " times in blocks");
			}

			// Related rows are deleted first and the CHTPANL row last.
			List<String> updates = new ArrayList<String>();
			updates.add("DELETE from " + sbdb.DBTableName("CHTBLOCKMBR") + " where panel_id=" + ID);
			updates.add("DELETE from " + sbdb.DBTableName("CHTPANL_BLKMBR") + " where panel_id=" + ID);
			updates.add("DELETE from " + sbdb.DBTableName("CHTANALYST") + " where panel_id=" + ID);

			if (PanelType.isTaxonPanel(type)) {
				updates.add("DELETE from " + sbdb.DBTableName("CHTSPECTYPE") + " where panel_id=" + ID);
				updates.add("DELETE from " + sbdb.DBTableName("CHTPANLMBR") + " where panel_id=" + ID);
			} 

			updates.add("DELETE from " + sbdb.DBTableName("CHTLOG") + " where panel_id=" + ID);
			updates.add("DELETE from " + sbdb.DBTableName("CHTPANL_ACL") + " where PANEL_ID=" + ID);
			updates.add("DELETE from " + sbdb.DBTableName("CHTPANL") + " where PANEL_ID=" + ID);

			for (String s : updates)
				stmt.executeUpdate(sbdb.modQuery(s));
		}
	}

	/**
	 * @return
	 * true if this is a taxon panel, and can get inner panels
	 */
	public boolean isTaxonPanelTemplate() { return PanelType.isTaxonPanel(type); }

	/**
	 * add a new inner panel to this panel
	 * @param ptType
	 * the type of inner panel to create
	 * @return
	 * the inner panel created
	 */
	public PanelTaxonOcc addInnerPanel(PanelTaxonType ptType) {
		if (!isTaxonPanelTemplate()) 
			throw new IllegalArgumentException("Attempt to add taxon panel to type " + type);
	
		// When an edit copy already exists it is replaced by a fresh copy, so the object handed to
		// observers is never the one they received on the previous edit.
		if (!getTempProp())
			tempProp = tempProp.copy();
		PanelTaxonGroupProperties ptgp = (PanelTaxonGroupProperties)tempProp;
		PanelTaxonOcc newOcc = ptgp.addInnerPanel(ptType);
		setChanged();
		if (checkTempProp())
			notifyObservers(tempProp);
		return newOcc;
	}

	/**
	 * create a copy of a taxon panel, and all its settings
	 * @param toCopy
	 * the taxon group panel to copy
	 * @return
	 * the copy, or null if toCopy is null
	 */
	public PanelTaxonOcc addTaxonPanelCopy(PanelTaxonOcc toCopy) {
		if (toCopy == null)
			return null;
		if (!isTaxonPanelTemplate()) 
			throw new IllegalArgumentException("Attempt to add taxon panel to type " + type);
	
		if (!getTempProp())
			tempProp = tempProp.copy();

		PanelTaxonGroupProperties ptgp = (PanelTaxonGroupProperties)tempProp;
		PanelTaxonOcc copied = new PanelTaxonOcc(toCopy);
		copied.setIsDefault(false);
		ptgp.addInnerPanel(copied);
		setChanged();
		if (checkTempProp())
			notifyObservers(tempProp);
		return copied;
	}

	/**
	 * remove an inner panel from this panel template
	 * @param occ
	 * the panel to remove
	 * @throws InvalidFieldException 
	 */
	public void deleteInnerPanel(PanelTaxonOcc occ) throws InvalidFieldException {
		if (!isTaxonPanelTemplate()) 
			throw new IllegalArgumentException("Attempt to delete inner panel to from " + type);
	
		// The count is taken before the copy is made, so it applies to whichever properties the
		// editor currently shows.
		if (((PanelTaxonGroupProperties)getEditableProp()).getInnerPanels().size() == 1)
			throw new InvalidFieldException("You can't remove the last inner panel!");

		if (!getTempProp())
			tempProp = tempProp.copy();
		PanelTaxonOcc toEdit = null;
		for (PanelTaxonOcc pto : ((PanelTaxonGroupProperties)tempProp).getInnerPanels()) {
			if (pto.wasCopiedFrom(occ)) {
				toEdit = pto;
				break;
			}
		}
		assert (toEdit != null);
	
		((PanelTaxonGroupProperties)tempProp).removeInnerPanel(toEdit);
		setChanged();
		if (checkTempProp())
			notifyObservers(tempProp);
	}

	/**
	 * move one inner panel left or right
	 * @param occ
	 * the inner panel to be moved
	 * @param left
	 * true if the inner panel should be moved left, false if it should be moved right
	 */
	public void moveInnerPanel(PanelTaxonOcc occ, boolean left) {
		if (!isTaxonPanelTemplate()) 
			throw new IllegalArgumentException("Attempt to move inner panel in " + type);
	
		boolean firstEdit = tempProp == null;
		PanelTaxonOcc toEdit = getInnerPanelToEdit(occ);
		if (((PanelTaxonGroupProperties)tempProp).moveInnerPanel(toEdit, left))
			setChanged();
		// The first edit notifies with the new edit copy so observers can switch to it. Later
		// moves send only the INNER_PANEL_MOVED marker.
		if (checkTempProp())
			notifyObservers(firstEdit ? tempProp : INNER_PANEL_MOVED);
	}

	/**
	 * update the property to an inner panel
	 * @param occ
	 * the panel to be updated
	 * @param panelOcc
	 * true if this is an update to an inner panel occurrence (e.g., filter, caption), false if this is an update to the
	 * inner panel occurrences properties, as well defined in the PanelTaxonProperties class
	 * @param nProp
	 * the property index to update
	 * @param prop
	 * the new property value
	 */
	public void updateInnerPanelProperty(PanelTaxonOcc occ, boolean panelOcc, int nProp, Object prop) {
		if (!isTaxonPanelTemplate()) 
			throw new IllegalArgumentException("Illegal attempt to edit inner panel: panel type is " + type);
	
		boolean firstEdit = tempProp == null;
		PanelTaxonOcc toEdit = getInnerPanelToEdit(occ);
		// On a first edit toEdit is the matching panel inside the fresh copy, never the caller's
		// occ, which still belongs to the saved properties.
		assert (!firstEdit || toEdit != occ);
	
		boolean didEdit = false;
		if (panelOcc) {
			switch (nProp) {
			case 0: didEdit = toEdit.setCaption((String)prop); 
				break;
			case 2: didEdit = toEdit.setIncludeSubCats((Boolean)prop);
			// Changing include-subcategories on an overplot base pushes the same value to every
			// panel overplotted on it.
			if (didEdit && PanelTaxonGroupProperties.isOverplotBase(((PanelTaxonGroupProperties)tempProp).
					getInnerPanels(), toEdit)) {
				for (PanelTaxonOcc overplotted : PanelTaxonGroupProperties.getOverplotted(
						((PanelTaxonGroupProperties)tempProp).getInnerPanels(), toEdit)) {
					overplotted.setIncludeSubCats((Boolean)prop);
				}
			}	
			break;
			case 4: // set overplot
				boolean overplot = (Boolean)prop;
				if (overplot && !PanelTaxonGroupProperties.canOverplot(((PanelTaxonGroupProperties)tempProp)
						.getInnerPanels(), toEdit)) {
					// overplot not possible here: nothing to do
				}
				else
					didEdit = toEdit.setOverplot(overplot);
				// Joining an overplot group makes this panel and its base non-default. Both then
				// take the same filter and the same overplot rows, so the panels drawn together
				// stay consistent.
				if (didEdit && overplot) { // add to overplot group: do some magic
					if (toEdit.isDefault()) {
						// Recursive call with property 3 (default) set to false. This runs the
						// non-default branch, which gives the panel its own properties copy.
						updateInnerPanelProperty(toEdit, true, 3, false); // set not default
					}
					PanelTaxonOcc overplotBase = PanelTaxonGroupProperties.getOverplotBase(
							(((PanelTaxonGroupProperties)tempProp).getInnerPanels()), toEdit);
					// A for-each filter cannot stay on an overplot base, so it is dropped from the
					// base. A plain filter is copied to the joining panel instead, and with no
					// base filter the joining panel loses its own.
					if (overplotBase.getFilterObj() != null) { // inherit filter from base
						if (overplotBase.getFilterObj().isForEach()) // fix filter: turn off for base panel
							overplotBase.setFilter(null);
						else // else fix filter: copy filter to current panel
							toEdit.setFilter(new PanelTaxonOcc.Filter(overplotBase.getFilterObj().getFilter(),
									overplotBase.getFilterObj().includeSubCats()));
					}
					else // fix filter: turn off filter for current panel
						toEdit.setFilter(null);
					PanelTaxonProperties overplotBaseProp = (PanelTaxonProperties)overplotBase.getProperties();
					// Only rows that isOverplotRow marks are copied from the base. Other rows keep
					// their own values.
					for (int iProp=0; iProp<((PanelTaxonProperties)toEdit.getProperties()).getnProps(); iProp++) {
						if (PanelTaxonProperties.isOverplotRow(iProp)) // copy overplot properties from base to current panel
							toEdit.getProperties().setProperty(iProp, overplotBaseProp.getProperty(iProp));
					}
					if (overplotBase.isDefault()) { // base must not stay default either
						updateInnerPanelProperty(overplotBase, true, 3, false);
					}
				}
				break;
			case 1: // filter
				boolean isOverplotBase = PanelTaxonGroupProperties.isOverplotBase(((PanelTaxonGroupProperties)tempProp).
						getInnerPanels(), toEdit);
				PanelTaxonOcc.Filter filter = (PanelTaxonOcc.Filter)prop;
				// Setting a for-each filter on an overplot base is ignored and leaves didEdit
				// false. Any other filter change on a base is copied to all its overplotted
				// panels.
				if (isOverplotBase && filter != null && filter.isForEach()) {
					// for-each filter not allowed on an overplot base: nothing to do
				}
				else {
					didEdit = toEdit.setFilter(filter); 
					if (didEdit && isOverplotBase) {
						for (PanelTaxonOcc overplotted : PanelTaxonGroupProperties.getOverplotted(
								((PanelTaxonGroupProperties)tempProp).getInnerPanels(), toEdit)) {
							overplotted.setFilter(filter);
						}
					}
				}
				break;
			case 3: didEdit = toEdit.setIsDefault((Boolean)prop);
				if (didEdit) {
					boolean isNowDefault = (Boolean) prop;
					// A default inner panel shares one properties object with the other defaults
					// of its type. Leaving the default state must give it a private copy, or its
					// later edits would leak into those panels.
					if (!isNowDefault) // no longer default: get own copy of the properties
						toEdit.setPropertiesObj(toEdit.getProperties().createCopy());
					else {
						PanelTaxonOcc aDefault = null;
						// The first other default panel of the same type supplies the shared
						// properties. If there is none, the loop breaks out of the switch and
						// toEdit stays default with its own properties.
						for (PanelTaxonOcc pto : ((PanelTaxonGroupProperties)tempProp).getInnerPanels()) { // just take any default
							if (pto == toEdit)
								continue;
							if ((pto.getType() == toEdit.getType()) && pto.isDefault()) {
								aDefault = pto;
								break;
							}
						}
						if (aDefault == null) // no other default panel of this type
							break;
						String invalidString = null;
						for (int i=0; i<aDefault.getProperties().getnProps(); i++) {
							invalidString = ((PanelTaxonGroupProperties)tempProp).
									verifyInnerPanelProperty(toEdit, i, aDefault.getProperties().getProperty(i));
							if (invalidString != null) {
								System.out.println("New inner panel property was invalid: " + invalidString);
								break;
							}
						}
						// Sharing only happens when every property of the existing default passes
						// verification for this panel. Otherwise the default flag is reverted and
						// the call counts as no edit.
						if (invalidString == null)
							toEdit.setPropertiesObj(aDefault.getProperties()); 
						else{
							toEdit.setIsDefault(false);
							didEdit = false;
						}
					}
				}
				break;
			default: assert(false);
			}
		} // panel specific property
		else {  // taxon panel basic property
			// Basic properties are set on the occurrence's properties object. For a default panel
			// this object may be shared with other defaults of its type.
			didEdit = toEdit.getProperties().setProperty(nProp, prop);
			if (didEdit && PanelTaxonGroupProperties.isOverplotBase(((PanelTaxonGroupProperties)tempProp).
					getInnerPanels(), toEdit) && PanelTaxonProperties.isOverplotRow(nProp)) {
				for (PanelTaxonOcc overplotted : PanelTaxonGroupProperties.getOverplotted(
						((PanelTaxonGroupProperties)tempProp).getInnerPanels(), toEdit)) {
					overplotted.getProperties().setProperty(nProp, prop);
				}	
				// unless in taxon total mode, copy the overplot base's filter to the overplotted panels
				if (((PanelTaxonProperties)toEdit.getProperties()).getProperty(10) != 
						PanelTaxonProperties.Group.TOTAL) {
					PanelTaxonOcc.Filter filter = toEdit.getFilterObj(); 
					for (PanelTaxonOcc overplotted : PanelTaxonGroupProperties.getOverplotted(
							((PanelTaxonGroupProperties)tempProp).getInnerPanels(), toEdit)) {
						overplotted.setFilter(filter);
					}
				}
			}
		}
	
		// If nothing changed and this call created the edit copy, the copy is dropped so the
		// template does not appear to be editing.
		if (didEdit) 
			setChanged();
		else if (firstEdit) {
			clearTempProp();
			return;
		}
	
		if (checkTempProp())
			notifyObservers(tempProp);
	}

	/**
	 * helper function for updateInnerPanelProperty
	 * @param occ
	 * @return
	 * the occurrence to be directly edited (either "occ" directly or an occurrence just like it)
	 */
	private PanelTaxonOcc getInnerPanelToEdit(PanelTaxonOcc occ) {
		PanelTaxonOcc toEdit = null;
		// Right after the copy is made, occ belongs to the saved properties, so its counterpart in
		// the copy is found through wasCopiedFrom. When the copy already existed, occ is expected
		// to come from it and is matched by identity.
		if (getTempProp()) {
			for (PanelTaxonOcc pto : ((PanelTaxonGroupProperties)tempProp).getInnerPanels()) {
				if (pto.wasCopiedFrom(occ)) {
					toEdit = pto;
					break;
				}
			}
		} else {
			for (PanelTaxonOcc pto : ((PanelTaxonGroupProperties)tempProp).getInnerPanels()) {
				if (pto == occ)
					toEdit = pto;
			}
		}
		assert (toEdit != null);
		return toEdit;
	}

	/**
	 * clear the temporary properties
	 */
	private void clearTempProp() {
		assert (tempProp != null);
		tempProp = null;
		externallyReloaded = false;
	}

	/**
	 * initialize the temporary properties object
	 * @return
	 * true if the tempProp was just initialized from the actual properties, false if it was already initialized
	 */
	private synchronized boolean getTempProp() {
		if (tempProp == null) {
			tempProp = properties.copy();
			setChanged();
			return true;
		}
		return false;
	}

	/**
	 * check if the temporary properties are different from the current properties
	 * @return
	 * true if the temporary properties are different from the current properties, false if they were removed
	 */
	private synchronized boolean checkTempProp() {
		// When the edits have returned to the saved state, the copy is dropped and observers get
		// the saved properties. Callers then must not notify with tempProp, which is now null.
		if (tempProp.equals(properties)) { // back to start
			clearTempProp();
			setChanged();
			notifyObservers(properties);
			return false;
		}
		return true;
	}

	@Override
	public Date getModified() {
		return audit.getModified();
	}

	@Override
	public Date getCreated() {
		return audit.getCreated();
	}

	@Override
	public int getModifier() {
		return audit.getModifier();
	}

	@Override
	public int getCreator() {
		return audit.getCreator();
	}

	public Date getUpdated() {
		return audit.getUpdated();
	}

	/**
	 * @return
	 * a copy (not link) of the audit block
	 */
	Audit getAuditCopy() { 
		return new Audit(audit);
	}

	public boolean hasBeenRefreshed() { return externallyReloaded; }

	/**
	 * @return
	 * the number of block templates in which this panel template is used
	 * @param chartManager 
	 * @throws SQLException 
	 */
	public int getNusages(ChartManager chartManager) throws SQLException {
		// The count is cached after the first search. Until resetNusages is called it is not
		// recomputed when block membership changes.
		if (nUsages < 0) {
			List<BlockTemplate> blocks = chartManager.searchBlocks(getID());
			nUsages = blocks.size();
		}
		return nUsages;
	}

	/**
	 * this might become dirty if the panel is added or removed from a block
	 */
	public void resetNusages() {
		nUsages = -1;		
	}

	synchronized void refresh(PanelTemplate updated) {
		if (updated.getID() != ID) 
			throw new IllegalArgumentException("Attempt to update panel template " + this
					+ " from different template");

		assert (updated.type == type);

		// Plain fields are taken from the reloaded template even when its properties are equal.
		// The audit object is taken by reference.
		this.descr = updated.descr;
		this.comments = updated.comments;
		this.projID = updated.projID;
		this.defaultTemplate = updated.defaultTemplate;
		this.audit = updated.audit;

		// Properties are copied in place for the same reason. If an edit copy exists it is kept,
		// but hasBeenRefreshed then reports true until the copy is cleared.
		if (!properties.equals(updated.properties)) {
			properties.copy(updated.properties);
			setChanged();

			TemplateNotifierService.submitNotify(this, properties); 	
			
			// the base template has changed while editing: mark as externally reloaded
			if (tempProp != null)
				externallyReloaded = true;
		}
	}

	/**
	 * @return
	 * the alternate (TVD or Age) property type for this panel
	 */
	BlockProperties.ScaleType getAltPropType() {
		// DEPTHAGE and SUBSIDENCE use AGE, VS uses TVD, and every other type has no alternate.
		switch(type) {
			case DEPTHAGE:
			case SUBSIDENCE: return BlockProperties.ScaleType.AGE;
			case VS: return BlockProperties.ScaleType.TVD;
			default: return null;
		}
	}

	/**
	 * replace the donor taxon with the target taxon in the inner panel filters
	 * @param donor
	 * @param target
	 * @throws SBException 
	 * @throws SBPermissionException 
	 * @throws SQLException 
	 */
	public void mergeTaxa(Taxon donor, Taxon target) throws SQLException, SBException, SBPermissionException {
		if (!PanelType.isTaxonPanel(type)) {
			assert(false); // nothing to do
			return;
		}
		
		// Walks at most two property sets: first the saved properties, then the edit copy when one
		// exists, so a taxon merge also reaches panels being edited. Only the in-memory objects
		// change here. Nothing is written to the database.
		PanelTaxonGroupProperties ptp = (PanelTaxonGroupProperties) properties;
		while (ptp != null) {
			for (PanelTaxonOcc occ : ptp.getInnerPanels()) {
				// Filters are matched by object identity with the donor, not by ID, so only
				// occurrences holding that exact Taxon instance are replaced.
				if (occ.getFilter() == donor) {
					setChanged();
					occ.setFilter(new PanelTaxonOcc.Filter(target, occ.getFilterObj().includeSubCats()));
				}
			}
			if (ptp == properties && isEditing())
				ptp = (PanelTaxonGroupProperties)tempProp;
			else
				ptp = null;
		}

		// Runs even when no filter matched. setChanged is called only when a replacement was made.
		notifyObservers(properties);
	}

	void writeXML(BufferedWriter out, int indent, SBdb ws, int singleUserID) throws IOException {
		String ind = SB.getXMLIndent(indent);
		out.write(ind + "<Description>" + SB.getXMLstring(descr) + "</Description>\n");
		if (comments != null && !comments.trim().isEmpty())
			out.write(ind + "<Comments>" + SB.getXMLstring(comments.trim()) + "</Comments>\n");
		if (!isVisible)
			out.write(ind + "<PrivateToBlock>" + (!isVisible) + "</PrivateToBlock>\n");		
		out.write(ind + "<Properties>" + SB.getXMLstring(properties.getPropertiesString()) + "</Properties>\n");
		audit.writeXML(out, indent, singleUserID);

		if (properties.getAnalystList() != null)
			for (Object o : properties.getAnalystList()) {
				int userID;
				if (o instanceof String) {
					try {
						userID = ws.getUserID((String)o);
					}
					catch (SQLException e) {
						// A user name that fails to resolve is written as user ID 0.
						userID = 0;
					}
				}
				else if (o instanceof Userdef) {
					userID = ((Userdef)o).getUsrID();
				}
				else // user ID as Integer
					userID = (Integer) o;
				out.write(ind + "<UserID>" + userID + "</UserID>\n");
			}

		if (properties.getCmpStdID() > 0)
			out.write(ind + "<CompositeStandardID>" + properties.getCmpStdID() + "</CompositeStandardID>\n");
		if (properties.getEnvSchID() > 0)
			out.write(ind + "<EnvironmentSchemeID>" + properties.getEnvSchID() + "</EnvironmentSchemeID>\n");
		if (properties.getAgeCurveID() > 0)
			out.write(ind + "<AgeCurveID>" + properties.getAgeCurveID() + "</AgeCurveID>\n");
		if (properties.getIGDSchemeID() > 0)
			out.write(ind + "<StratigraphicSchemeID>" + properties.getIGDSchemeID() + "</StratigraphicSchemeID>\n");
		if (properties.getGrpSetID() > 0)
			out.write(ind + "<GroupSetID>" + properties.getGrpSetID() + "</GroupSetID>\n");
		if (properties.getSynSchID() > 0)
			{} // correlation scheme is not written to XML
		if (properties.getBlockMbrTemplateID() > 0)
			out.write(ind + "<SchemeBlockHeader>" + properties.getBlockMbrTemplateID() + "</SchemeBlockHeader>\n");

		HashMap<String, String> logDefs = properties.getLogDefs();
		if (logDefs != null) {
			// Logs without properties are written before those with properties. parseXML reads the
			// two element names separately.
			for (Map.Entry<String, String> e : logDefs.entrySet()) // plain abr logs first
				if (e.getValue() == null)
					out.write(ind + "<WirelineLogAbr>"  + e.getKey() + "</WirelineLogAbr>\n");
			for (Map.Entry<String, String> e : logDefs.entrySet()) // logs with defined properties
				if (e.getValue() != null)
					out.write(ind + "<WirelineLogProperties>"  + e.getValue() + "</WirelineLogProperties>\n");
		}

		if (PanelType.isTaxonPanel(type))
			((PanelTaxonGroupProperties)properties).writeInnerPanelsXML(out, indent, ws);
	}

	/**
	 * parse a panel template from an XML element
	 * @param wsCM
	 * chart manager used to look up block templates
	 * @param ws
	 * Database
	 * @param xml
	 * the XML element to be parsed
	 * @param projID
	 * project id of the new template
	 * @throws SQLException 
	 * @throws SBException 
	 * @throws ParseException 
	 */
	static PanelTemplate parseXML(ChartManager wsCM, SBdb ws, Element xml, int projID) 
			throws SQLException, ParseException, SBException {
		// An unknown Type value makes valueOf throw IllegalArgumentException.
		PanelType type = PanelType.valueOf(xml.getAttributeValue("Type"));
		// Decoding properties: general file format
		String propString = xml.getChildTextNormalize("Properties");

		//	Decoding properties: panel-specific properties (not general panel properties in CHTPANL) 
		PanelPropertiesBuilder b = new PanelPropertiesBuilder(type, propString);

		String strg;
		if ((strg = xml.getChildTextNormalize("CompositeStandardID")) != null) 
			b.cmpStdID(Integer.parseInt(strg));
		if ((strg = xml.getChildTextNormalize("StratigraphicSchemeID")) != null) 
			b.schID(Integer.parseInt(strg));
		if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) != null) 
			b.envSchID(Integer.parseInt(strg));
		if ((strg = xml.getChildTextNormalize("AgeCurveID")) != null) 
			b.ageCurveID(Integer.parseInt(strg));
		if ((strg = xml.getChildTextNormalize("GroupSetID")) != null) 
			b.grpSetID(Integer.parseInt(strg));

		// Each UserID is resolved to a user through the database.
		for (Object child : xml.getChildren("UserID"))
			b.analyst(ws.getUser(Integer.parseInt(((Element)child).getText())));

		// The block member is rebuilt from the block template with that ID.
		if ((strg = xml.getChildTextNormalize("SchemeBlockHeader")) != null) {
			int blockID = Integer.parseInt(strg);
			BlockTemplate blockTemplate = wsCM.getBlockTemplate(blockID);
			b.mbrBlock(ChartFactory.createBlock(ws, blockTemplate, null));
		}

		// Decoding properties: wireline log definitions 
		for (Element child : xml.getChildren("WirelineLogAbr"))
			b.logDef(child.getText(), null);
		for (Element child : xml.getChildren("WirelineLogProperties"))
			b.logDef(child.getText().substring(0, child.getText().indexOf('|')), child.getText());

		//	Decoding principal properties: inner panels
		for (Object o : xml.getChildren("InnerPanel")) {
			Element child = (Element) o;
			
			// parsing panel-specific occurrence properties 
			String occProps = null;

			String props = child.getChildText("Properties");
			// The last '^' piece holds the panel properties, and the first piece holds the
			// occurrence properties when there are at least two. "a^b" gives occProps "a" and
			// panelProps "b". "b" alone leaves occProps null.
			String[] splits = props.split("\\^");
			String panelProps = splits[splits.length-1];
			if (splits.length > 1) {
				occProps = splits[0];
			}

			CompositeStandard std = null;
			Integer cmpStdID = null; 
			// FilterCompositeStandard takes precedence over HeaderCompositeStandard.
			if ((strg = child.getChildTextNormalize("FilterCompositeStandard")) != null) 
				cmpStdID = Integer.parseInt(strg);
			else if ((strg = child.getChildTextNormalize("HeaderCompositeStandard")) != null) 
				cmpStdID = Integer.parseInt(strg);
			if (cmpStdID != null) { // take first one
				std = ws.getCompositeStandard(cmpStdID);
			}

			boolean isOverplot = false;
			if (child.getChildTextNormalize("Overplot") != null)
				isOverplot = true;
			PanelTaxonOcc ptOcc = new PanelTaxonOcc(PanelTaxonType.valueOf(child.getAttributeValue("Type")), 
					Boolean.valueOf(child.getChildText("IsDefault")), panelProps, std, isOverplot);

			// Decoding properties: taxon-panel definitions
			if ((strg = child.getChildTextNormalize("Caption")) != null)
				ptOcc.setCaption(strg);
			if ((strg = child.getChildTextNormalize("FilterSpecies")) != null)
				ptOcc.specID(Integer.parseInt(strg), ws);
			if ((strg = child.getChildTextNormalize("FilterTaxonGroup")) != null)
				ptOcc.groupID(Integer.parseInt(strg), ws);
			if ((strg = child.getChildTextNormalize("FilterGroupSet")) != null) 
				ptOcc.setID(Integer.parseInt(strg), ws);
			if ((strg = child.getChildTextNormalize("FilterCategory")) != null) {
				// Parsing can add a category to the database: a missing mnemonic is created with
				// the mnemonic as its name and black as its color.
				if (ws.getCategory(strg) == null) // create missing category
					ws.addCategory(strg, type.getDiscipine(), strg, Color.BLACK);
				ptOcc.catMnem(strg, ws);
			}
			if ((strg = child.getChildTextNormalize("ForEachFilter")) != null)
				ptOcc.forEach(PanelTaxonOcc.Filter.parseForEachString(strg));
			if ((strg = child.getChildTextNormalize("ExcludeTaxonGroup")) != null)
				ptOcc.exclGrp(Integer.parseInt(strg), ws);
			if ((strg = child.getChildTextNormalize("HighlightTaxonGroup")) != null)
				ptOcc.highlightGroup(Integer.parseInt(strg), ws);
			if ((strg = child.getChildTextNormalize("HeaderStratigraphicScheme")) != null)
				ptOcc.hdrScheme(Integer.parseInt(strg), ws);

			ptOcc.setOccProps(occProps, std);
			
			b.innerPanel(ptOcc);
		}

		// Only the presence of PrivateToBlock counts. Its text is not read.
		boolean isVisible = true;
		if (xml.getChildTextNormalize("PrivateToBlock") != null)
			isVisible = false;
		
		// Imported templates always start as non-default with access mode 0. The panel ID comes
		// from the PanelID attribute.
		final int defaultACM = 0;
		return new PanelTemplate(type, Integer.parseInt(xml.getAttributeValue("PanelID")),
				isVisible,
				xml.getChildText("Description"),
				xml.getChildText("Comments"),
				false, b.build(ws), projID, 
				new Audit(ws, xml.getChild("Audit")), defaultACM);
	}

	/**
	 * @return
	 * the linked template, or null if no link has been set
	 */
	PanelTemplate getLink() { return link; }
	/**
	 * set the linked template
	 * @param link
	 */
	void setLink(PanelTemplate link) {this.link = link;}


}
