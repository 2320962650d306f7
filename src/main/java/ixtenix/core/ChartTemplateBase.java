package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;

import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelType;

import model2_1.Audit;
import model2_1.SBRestrictable;
import model2_1.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Base for stored chart templates. Holds ID, name, comments, project and audit, and runs the
 * insert, update and delete SQL they share. Subclasses supply the table names and insert columns.
 */
public abstract class ChartTemplateBase extends SBRestrictable implements Comparable<ChartTemplateBase>, TemplateDescr {

	//-----------
	// Variables
	//-----------

	private final ChartManager manager;
	/**
	 * 0 until stored. store() refuses a positive ID, and updateDescr writes to the database only
	 * when the ID is positive.
	 */
	private int ID;
	private String descr, comments;
	private int projID;
	private Audit audit;


	//-------------
	// Constructor
	//-------------

	/**
	 * Create a chart template (base class)
	 * @param manager - the chart manager
	 * @param ID - integer non-negative
	 * @param descr - non-null string
	 * @param comments - non-null string
	 * @param projID - valid project ID
	 * @param audit - audit record or null (field initialized to new record)
	 * @param table - see SBRestrictable
	 * @param IDfield - see SBRestrictable
	 * @param acm
	 */
	ChartTemplateBase(ChartManager manager, int ID, String descr, String comments, int projID,
			Audit audit, String table, String IDfield, int acm) {
		super(table, IDfield, false);

		this.manager = manager;
		this.ID = ID;
		this.descr = descr;
		this.comments = comments;
		this.projID = projID;

		if(audit == null)
			this.audit = new Audit();
		else
			this.audit = audit;

		// A template without an ID must be created with acm 0.
		assert ID != 0 || acm == 0;
		setAcm(acm);
	}


	//----------
	// Getters
	//----------

	

	/**
	 * Get the id of the template
	 * @return
	 */
	public int getID() { return ID; }

	/**
	 * Get the descr of the template
	 * @return non-null, non-empty string
	 */
	public String getName() { return descr; }

	/**
	 * The description of the template
	 */
	@Override
	public String toString() { return descr; }

	/**
	 * Get a short descriptive string of the panel type (used by the toParentString method)
	 * @return non-empty, non-null string
	 */
	public abstract String getTypeDescr();

	/**
	 * Get a display string that can be used as a parent for a tree structure
	 * @return
	 */
	public String toParentString() { return toString(); }

	/**
	 * Get a comments string
	 * @return non-null string
	 */
	public String getComments() { return comments; }

	/**
	 * Get the project ID
	 * @return valid project ID
	 */
	public int getProjID() { return projID; }

	/**
	 * Compare on description field
	 * @return see String.compareTo
	 */
	@Override
	public int compareTo(ChartTemplateBase o) {
		// A null description compares like an empty string; two nulls are equal.
		if(descr == null) {
			if(o == null || o.descr == null) return 0;
			return "".compareTo(o.descr);
		}
		return descr.compareTo(o.descr);
	}

	abstract String getTableName();

	abstract String getTableNameMbr();

	abstract String getTableIDField();

	abstract String getInsertFields(SBdb sbdb, int ID);

	abstract String getInsertValues(SBdb sbdb, int ID);


	//-----------
	// Functions
	//-----------

	abstract void preDelete(SBdb sbdb, java.sql.Statement stmt) throws SQLException;

	/**
	 * Delete this template
	 * @param sbdb
	 */
	void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
		// The statement is closed on exit even when a step throws.
		try (java.sql.Statement stmt = sbdb.getDatabase().createStatement()) {
			// Check permissions

			if(!canWrite(sbdb, stmt))
				throw new SBPermissionException(getDeniedReason(sbdb, "template", true));

			// Subclass cleanup runs first. For a block parent this removes child block members and
			// rows that reference this ID through parent_id.
			preDelete(sbdb, stmt);

			// Delete the panels

			String sql = "DELETE FROM "+sbdb.DBTableName(getTableNameMbr())+" WHERE "+getTableIDField()+"="+ID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			// If we're dealing with a block, delete any private panels

			if(this instanceof BlockTemplateParent) {
				// Panels that are not visible belong only to this block and are deleted with it;
				// visible panels are kept.
				for(PanelOcc panelOcc : ((BlockTemplate)this).getPanels()) {
					if(!manager.getPanelTemplate(panelOcc.getPanelID()).isVisible())
						manager.deletePanelTemplate(panelOcc.getPanelID());
				}
			}

			// Delete the ACL records

			sql = "DELETE FROM "+sbdb.DBTableName(getTableName()+"_ACL")+" WHERE "+getTableIDField()+"="+ID;
			// ACL rows go before the template row itself.
			stmt.executeUpdate(sbdb.modQuery(sql));

			// Finally delete the template itself

			sql = "DELETE FROM "+sbdb.DBTableName(getTableName())+" WHERE "+getTableIDField()+"="+ID;
			int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
			// Exactly one row must be removed. 0 means the template was already gone; more than
			// one means the ID was not unique.
			if(nRows != 1)
				throw new SBException("Rows updated when deleting template "+ID+": "+nRows);
		}
	}


	/**
	 * Add the template to the database
	 * @throws SQLException
	 * @throws SBException 
	 * @throws InvalidFieldException
	 */
	public void store(SBdb sbdb) throws SQLException, SBException, InvalidFieldException {
		// Only templates not yet in the database (ID 0 or negative) can be stored.
		if(ID > 0) throw new IllegalArgumentException("Attempt to store template with ID");

		try (java.sql.Statement stmt = sbdb.getDatabase().createStatement()) {
			// Check that the name for this template is allowable

			ChartManager.checkNewTemplateName(sbdb, descr, this instanceof BlockTemplate
					? ((BlockTemplate)this).getType() : null, projID);

			// Add the template to the database

			int ID = sbdb.nextControl(getTableName(), getTableIDField(), stmt);
			// Joins the subclass columns, audit fields and closing parenthesis. Parameters 1 and 2
			// must be descr and comments, in that order.
			String sql = getInsertFields(sbdb, ID)+","+Audit.sqlFieldString()+") VALUES ("
					+getInsertValues(sbdb, ID)+","+audit.sqlInsert(sbdb, stmt)+")";
			try(PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setString(1, descr);
				pStmt.setString(2, comments);

				pStmt.executeUpdate();
			}

			// Now that the new ID has been successfully entered into the database,
			// set it as the ID (this prevents the ID being set if there is a problem
			// with the insertion)

			this.ID = ID;

			// If there are any members, add them as well

			if(getnMbrs() > 0) {
				try {
					// storeMembers runs only after this.ID is set, so members are written with the
					// new ID.
					storeMembers(sbdb);
				} catch (SBPermissionException pe) {
					// A permission failure on a template just created here is rethrown unchecked.
					throw new IllegalStateException("Something went wrong", pe);
				}
			}
		}
	}


	/**
	 * Add the members to the database
	 * @param sbdb
	 * @throws SQLException
	 * @throws SBPermissionException
	 * @throws SBException
	 */
	abstract void storeMembers(SBdb sbdb) throws SQLException, SBPermissionException, SBException;


	/**
	 * Update the details of the template
	 * @param sbdb
	 * @param descr
	 * @param comments
	 * @param projID
	 * @return true, if something changed, otherwise false
	 * @throws SQLException
	 * @throws InvalidFieldException
	 * @throws SBPermissionException 
	 * @throws SBException 
	 */
	public synchronized boolean updateDescr(SBdb sbdb, String descr, String comments, int projID) throws SQLException,
		InvalidFieldException, SBPermissionException, SBException {
		// Nothing changed, so there is no permission check, no SQL and no notification. descr and
		// comments must be non-null.
		if(descr.equals(this.descr) && comments.equals(this.comments) && projID == this.projID) return false;

		try (java.sql.Statement stmt = sbdb.getDatabase().createStatement()) {
			// Check permissions

			if(!canWrite(sbdb, stmt))
				throw new SBPermissionException(getDeniedReason(sbdb, "template", true));

			// Check that the new name is allowable
			if(!descr.equals(this.descr))
				ChartManager.checkNewTemplateName(sbdb, descr, this instanceof BlockTemplate
						? ((BlockTemplate)this).getType() : null, projID);

			// If changing project, check that this is allowable
			if(projID != this.projID)
				checkProjectChange(sbdb, stmt, projID, false);

			//	Update the record in the database (only do this if non-local)

			if(ID > 0) {	// only need to update db if not local template
				// descr and comments are bound as parameters; the project ID goes through
				// getIDString.
				String sql = "UPDATE "+sbdb.DBTableName(getTableName())+" set descr=?,comments=?,proj_id="+ChartManager.getIDString(projID)
						+ ","+audit.sqlUpdate(sbdb, stmt, false)
						+" WHERE "+getTableIDField()+"="+ID;
				try(PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
					pStmt.setString(1, descr);
					pStmt.setString(2, comments);

					pStmt.executeUpdate();
				}

				// If block template and project has changed, adjust property to live
				// in appropriate project as well

				if(this instanceof BlockTemplate && projID != this.projID) {
					for(PanelOcc occ : ((BlockTemplate)this).getPanels()) {
						PanelTemplate templ = manager.getPanelTemplate(occ.getPanelID());
						if(!templ.isVisible()) {
							if(templ.getProjID() != this.projID) {
								// A mismatch only prints a warning; the panel is still moved to
								// the new project.
								System.out.println("WARNING: local panel property project does not match. ProjID="+templ.getProjID());
							}
							templ.updateDescr(sbdb, templ.getName(), templ.getComments(), projID);
						}
					}
				}
			}


			// If block template and name has changed, adjust the comments of the
			// local panel templates to match

			if(this instanceof BlockTemplate && !descr.equals(this.descr)) {
				// Example: a block named "Top" gives "Local to <type short descr> block template
				// [Top]".
				final String newComments = "Local to "+((BlockTemplate)this)
						.getType().getShortDescr()+" block template [" + descr + "]";


				for(PanelOcc occ : ((BlockTemplate)this).getPanels()) {
					PanelTemplate templ = manager.getPanelTemplate(occ.getPanelID());
					// This runs even when the ID is not positive, unlike the project move above.
					if(templ != null && !templ.isVisible()) {	// local occurrence
						templ.updateDescr(sbdb, templ.getName(), newComments, projID);
					}
				}
			}
		}

		// Update the local attributes
		this.descr = descr;
		this.comments = comments;
		this.projID = projID;


		// Notify any GUIs that the description on this template has changed
		setChanged();
		// The argument String.class marks this notification as a description change.
		notifyObservers(String.class);

		return true;
	}


	/**
	 * Get the number of child panel templates or block occurrences
	 * @return non-negative integer
	 */
	public abstract int getnMbrs();


	public abstract String getTypeString();


	abstract void checkProjectChange(SBdb sbdb, java.sql.Statement stmt, int projID, boolean forceCheck) throws SQLException, InvalidFieldException;


	/**
	 * Get the Panel Template for the given ID
	 * @param panelID - valid panel tempalte ID
	 * @return non-null panel template or null for error
	 * @throws SBException 
	 */
	public PanelTemplate getPanelTemplate(int panelID) throws SQLException, SBException {
		return manager.getPanelTemplate(panelID);
	}

	public PanelTemplate getPanelTemplate(PanelType type) throws SQLException, SBException {
		try {
			return manager.getDefaultPanelTemplate(type);
		} catch (SBPermissionException pe) {
			// A permission failure is rethrown as SBException, so callers need not declare
			// SBPermissionException.
			throw new SBException("Unexpected PermissionException", pe);
		}
	}


	void deletePanelTemplate(int panelID) throws SQLException, SBException, SBPermissionException {
		manager.deletePanelTemplate(panelID);
	}


	/**
	 * Get the correlation template with the specified ID
	 * @param ID - a valid correlation template ID
	 * @return a non-null template, or null, if error
	 */
	CorrelationTemplate getCorrelationTemplate(int ID) throws SQLException {
		return manager.getCorrTemplate(ID);
	}


	/**
	 * Get the block template with the specified ID
	 * @param ID
	 * @return
	 * @throws SQLException
	 */
	BlockTemplate getBlockTemplate(int ID) throws SQLException {
		return manager.getBlockTemplate(ID);
	}


	/**
	 * Mark that this template is now global
	 */
	void setGlobal() { projID = 0; }


	/**
	 * Get the date of the last modification
	 * @return non-null
	 */
	public Date getModified() { return audit.getModified(); }


	/**
	 * Get the creation date
	 */
	public Date getCreated() { return audit.getCreated(); }


	/**
	 * Get the ID of the last user to modify the object
	 * @return a valid user ID, or 0, if unknown
	 */
	public int getModifier() { return audit.getModifier(); }


	/**
	 * Get the ID of the creator
	 * @return a valid user ID, or 0, if unknown
	 */
	public int getCreator() { return audit.getCreator(); }

	/**
	 * Get the "Update" date
	 * @return
	 */
	public Date getUpdated() { return audit.getUpdated(); }


	/**
	 * Get a copy of this template's audit object. Should be used
	 * for copying to a database where the audit is used as a "history record".
	 * @return
	 */
	Audit getAuditCopy() { return new Audit(audit); }


	/**
	 * Get the "Modified by" string (if including the "created by" go with the
	 * "includeCreated" option)
	 * 
	 * @return non-empty string
	 */
	public String getAuditString(boolean includeCreated) { return audit.toString(manager.sbdb, includeCreated); }


	/**
	 * Update the audit field
	 * @param sbdb
	 * @param stmt
	 * @throws SQLException
	 */
	void updateAudit(SBdb sbdb, java.sql.Statement stmt) throws SQLException {
		String sql = "UPDATE "+sbdb.DBTableName(getTableName())+" SET "
				+audit.sqlUpdate(sbdb, stmt, false)+" WHERE "+getTableIDField()+"="+getID();
		stmt.executeUpdate(sbdb.modQuery(sql));
	}


	/**
	 * Class for sorting chart data (comparator)
	 */
	static class AuditComparator implements Comparator<ChartTemplateBase> {
		/**
		 * Compare audit records for two objects
		 *
		 * @param o1 - non-null object
		 * @param o2 non-null object
		 * @return result of comparing the two audit records
		 */
		public int compare(ChartTemplateBase o1, ChartTemplateBase o2) { return o1.audit.compareTo(o2.audit); }
	}


	/**
	 * Copy the basic attributes from an updated version
	 * @param updated
	 */
	void refreshDescr(ChartTemplateBase updated) {
		this.descr = updated.descr;
		this.comments = updated.comments;
		this.projID = updated.projID;
		// The audit object is shared with updated, not copied.
		this.audit = updated.audit;
	}



	/**
	 * Create a new local template with the same panels and
	 * the supplied description/comments as this object
	 * @param descr non-null, non-empty string
	 * @param comments non-null string
	 * @param projID valid project ID
	 * @return non-null template
	 */
	abstract ChartTemplateBase copy(ChartManager manager, String descr, String comments, int projID);


	/**
	 * Check if this sbdb is connected to a server or not
	 * @return true if it is
	 */
	boolean isConnected() { return manager.isConnected(); }


	/**
	 * Write the audit record as XML
	 * @param out
	 * @param indent
	 * @param singleUserID
	 * @throws IOException
	 */
	void writeAuditXML(BufferedWriter out, int indent, int singleUserID) throws IOException {
		audit.writeXML(out, indent, singleUserID);
	}

}
