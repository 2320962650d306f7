package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.jdom2.Element;

import util.SB;
import util.SBException;

/**
 * Audit fields for maintaining an audit trail for objects in the codebook.
 *
 */
public class Audit implements Comparable<Audit>
{
	/**
	 * Column names of the audit fields, also used as suffixes of the aliases built by
	 * sqlFieldString(tableName).
	 */
	public static final String CREATOR = "creator";
	public static final String CREATED = "created";
	public static final String MODIFIER = "modifier";
	public static final String MODIFIED = "modified";
	public static final String UPDATER = "updater";
	public static final String UPDATED = "updated";
	
	/**
	 * A user ID of 0 means no user is set, and a null date means no date is set; the insert,
	 * update and XML code test for exactly these values.
	 */
	int creator;
	Date created;
	int modifier;
	Date modified;
	int updater;
	Date updated;  // This is the most recent date the object was updated
								// in the database and it is set by the server

	public static final String[] AUDIT_TABLES = {"ABNSCHME", "ANALY_HDR", "BCMMNTS", "CASING", "CMPSTD", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS", "GENUS",
		"GROUPSET", "IGD", "IGD_DICT", "IGD_ENV", "IGD_HDR", "IGD_SCH", "INTCMMNTS", "INTERP", "LOC", "LOG_CURVE", "OVERLAY", "SAMPLES", "SBCHARTS",
		"SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK", "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK", "CHART", "CHARTCORR",
		"CHTBLOCK", "CHTPANL", "CHRON", "IGD_DICT_LSTRAT", "IGD_LSTRAT"};

	/**
	 * Creates and audit and fills in the database fields.
	 * @param rs Result set from the database
	 * @throws SQLException
	 */
	public Audit(ResultSet rs) throws SQLException
	{
		// getInt returns 0 for an SQL NULL, so a missing user becomes "no user".
		creator = rs.getInt(CREATOR);
		created = rs.getTimestamp(CREATED);
		modifier = rs.getInt(MODIFIER);
		modified = rs.getTimestamp(MODIFIED);
		updater = rs.getInt(UPDATER);
		updated = rs.getTimestamp(UPDATED);
		// Fall back to the current time when no update time is stored
		if (updated == null)
		{
			updated = Calendar.getInstance().getTime();
		}
	}
	/**
	 * Creates an audit and fills in the database fields.
	 * @param rs Result set from the database
	 * @throws SQLException
	 */
	public Audit(ResultSet rs, String prefix) throws SQLException
	{
		// Reads the aliases from sqlFieldString(tableName) when prefix equals that table name,
		// e.g. "WELLScreator". Unlike the other constructor, a NULL updated column stays null
		// here.
		creator = rs.getInt(prefix + CREATOR);
		created = rs.getTimestamp(prefix + CREATED);
		modifier = rs.getInt(prefix + MODIFIER);
		modified = rs.getTimestamp(prefix + MODIFIED);
		updater = rs.getInt(prefix + UPDATER);
		updated = rs.getTimestamp(prefix + UPDATED);
	}

	/** Copies an exiting audit object
	 *
	 * @param rhs
	 */
	public Audit(Audit rhs)
	{
		// A null source leaves every field unset. The dates are copied so that changing one
		// audit's dates never changes the other's.
		if (rhs == null)
			return;
		creator = rhs.creator;
		if (rhs.created != null)
			created = new Date(rhs.created.getTime());
		modifier = rhs.modifier;
		if (rhs.modified != null)
			modified = new Date(rhs.modified.getTime());
		updater = rhs.updater;
		if (rhs.updated != null)
			updated = new Date(rhs.updated.getTime());
	}

	/** Creates an audit for a new object
	 *
	 * @param creatorID
	 * @param createdDate
	 * @param modifierID
	 * @param modifiedDate
	 */
	public Audit(int creatorID, Date createdDate, int modifierID, Date modifiedDate)
	{
		// Updater and updated stay unset until sqlInsert fills them.
		creator = creatorID;
		created = createdDate;
		modifier = modifierID;
		modified = modifiedDate;
	}

	public Audit() {}

	public static String sqlFieldString()
	{
		// The order must match the values written by sqlInsert: creator, created, modifier,
		// modified, updater, updated.
		return CREATOR
			+ "," + CREATED
			+ "," + MODIFIER
			+ "," + MODIFIED
			+ "," + UPDATER
			+ "," + UPDATED;
	}

	public static String sqlFieldString(String tableName)
	{
		// For "WELLS" this gives "WELLS.creator AS WELLScreator,WELLS.created AS WELLScreated,..."
		// so that audits of joined tables don't collide.
		return tableName
				+ "." + CREATOR + " AS " + tableName + CREATOR + ","
				+ tableName + "." + CREATED + " AS " + tableName + CREATED + ","
				+ tableName + "." + MODIFIER + " AS " + tableName + MODIFIER + ","
				+ tableName + "." + MODIFIED + " AS " + tableName + MODIFIED + ","
				+ tableName + "." + UPDATER + " AS " + tableName + UPDATER + ","
				+ tableName + "." + UPDATED + " AS " + tableName + UPDATED;
	}
	/** Translate the Audit userIDs from the foreign database to the local
	 * database. This must be called while the local database IDs are loaded
	 * and the foreign database IDs are still loaded
	 *
	 * @param localDB Local database
	 * @param foreignDB Foreign database
	 * @param foreignAudit Audit from the foreign database
	 */
	public Audit(SBdb localDB, SBdb foreignDB, Audit foreignAudit) throws SQLException, SBException
	{
		// IDs of 0 or below are not translated and stay 0. Updater and updated are not carried
		// over.
		if (foreignAudit.creator > 0)
			creator = getDBUserID(localDB, foreignDB, foreignAudit.creator);
		created = foreignAudit.created;
		if (foreignAudit.modifier > 0)
			modifier = getDBUserID(localDB, foreignDB, foreignAudit.modifier);
		modified = foreignAudit.modified;
	}

	/* Convert a userID from the workspace database to the userID from a database
	 *
	 * @param userDB Database containing the user
	 * @param workspaceDB Workspace containing the user
	 * @param wsUserID ID of user in workspace table 'userdef'
	 * @return
	 */
	static int getDBUserID(SBdb userDB, SBdb workspaceDB, int wsUserID) throws SBException, SQLException
	{
		// Returns 0 when the workspace user has no link and no local user has the same
		// abbreviation. A workspace ID with no user throws instead.
		int userID = 0;
		Userdef userdef = workspaceDB.getUser(wsUserID);
		if (userdef == null)
			throw new SBException("No user found in workspace for user ID : " + wsUserID);
		if (userdef.getLink() == null)
		{
			userdef = userDB.getUser(userdef.getAbr());
			if (userdef != null)
				userID = userdef.getUsrID();
		}
		else
		{
			userID = userdef.getLink().getUsrID();
		}
		return userID;
	}


	/** This stores a single date for use with all audits in a set of
	 * database updates or inserts. If stmt is null then the stored date
	 * is cleared
	 *
	 * @param stmt
	 * @throws SQLException
	 */
	public static void setServerDate(SBdb sbDB, Statement stmt) throws SQLException
	{
		if (stmt != null)
		{
			serverDate = getDatabaseServerDate(sbDB, stmt);
		}
		else
		{
			serverDate = null;
		}
	}
	/**
	 * Shared by every Audit until setServerDate is called with a null statement.
	 */
	static Date serverDate;

	/** Gets the text for the database insert statement
	 *
	 * @param sbDB Database for inserting the audit
	 * @return
	 */
	public String sqlInsert(SBdb sbDB, Statement stmt) throws SQLException
	{
		// Unset creator, modifier and dates are filled with the current user and local time. The
		// updater is always replaced.
		if (creator == 0)
			creator = sbDB.getUserID();
		if (created == null)
			created = new Date();
		if (modifier == 0)
			modifier = sbDB.getUserID();
		if (modified == null)
			modified = new Date();
		updater = sbDB.getUserID();
		// When no shared server date is stored, each insert queries the server once.
		if (serverDate == null)
			updated = getDatabaseServerDate(sbDB, stmt);
		else
			updated = serverDate;
		// The values must stay in the column order of sqlFieldString(). The updated date is
		// formatted with DBdtf, the others with DBdf.
		return creator + ",'" + SB.DBdf.format(created) + "'"
				+ "," + modifier + ",'" + SB.DBdf.format(modified) + "'"
				+ "," + updater + ",'" + SB.DBdtf.format(updated) + "'";
	}

	/**
	 * SQLite uses the local clock. Other databases are asked for their own time, so that "updated"
	 * comes from one clock.
	 */
	static Date getDatabaseServerDate(SBdb sbDB, Statement stmt) throws SQLException
	{
		/* Use the database server to set the updated field */
		if (sbDB.dbType == SBdb.DBType.SQLITE)
		{
			return new Date();
		}
		String queryStmt = "SELECT ";
		if (sbDB.dbType == SBdb.DBType.ORACLE)
		{
			queryStmt += "SYSDATE AS DT FROM DUAL";
		}
		else if (sbDB.dbType == SBdb.DBType.MSSQLSERVER)
		{
			queryStmt += "getdate() as DT";
		}
		else
		{
			queryStmt += "now() AS DT";
		}
		boolean createStatement = false;
		// A statement made here is closed in the finally block. A statement passed in stays open,
		// but under JDBC this query closes any result set that statement had open.
		if (stmt == null)
		{
			stmt = sbDB.getDatabase().createStatement();
			createStatement = true;
		}
		try
		{
			ResultSet rs = stmt.executeQuery(sbDB.modQuery(queryStmt));
			// With no row returned, the local time is used. JDBC matches the label "dt" to the
			// alias "DT" regardless of case.
			Date date = new Date();
			if (rs.next())
				date = rs.getTimestamp("dt");
			return date;
		}
		finally
		{
			if (createStatement)
				stmt.close();
		}
	}

	/**
	 * Generates a text for the database update statement SET
	 * @param wasModified True to keep the existing modifier and modified date
	 * @return Audit field string for SQL update;
	 */
	public String sqlUpdate(SBdb sbDB, Statement stmt, boolean wasModified) throws SQLException
	{
		// With wasModified false, the current user and time replace the modifier and date. With
		// true, they are filled only when unset.
		if (modifier == 0 || !wasModified)
			modifier = sbDB.getUserID();
		if (modified == null || !wasModified)
			modified = new Date();

		// Update the updated fields
		updater = sbDB.getUserID();
		// Always queries the server, even when a shared server date is stored.
		updated = getDatabaseServerDate(sbDB, stmt);

		// This object is changed before the SQL runs. AuditUpdate defers that change.
		return MODIFIER + "=" + modifier
				+ "," + MODIFIED + "='" + SB.DBdf.format(modified) + "'"
				+ "," + UPDATER + "=" + sbDB.getUserID()
				+ "," + UPDATED + "='" + SB.DBdtf.format(updated) + "'";
	}

	public AuditUpdate createUpdate(SBdb sbDB, Statement stmt, boolean wasModified) throws SQLException
	{
		return new AuditUpdate(sbDB, stmt, wasModified);
	}

	/**
	 * Computes the same values as sqlUpdate without touching the outer Audit, so it stays
	 * unchanged if the database update fails.
	 */
	public class AuditUpdate
	{
		private final int uModifier;
		private final int uUpdater;
		private final Date uModified;
		private final Date uUpdated;  // This is the most recent date the object was updated
									// in the database and it is set by the server

		private AuditUpdate(SBdb sbDB, Statement stmt, boolean wasModified) throws SQLException
		{
			if (modifier == 0 || !wasModified)
				uModifier = sbDB.getUserID();
			else
				uModifier = modifier;
			if (modified == null || !wasModified)
				uModified = new Date();
			else
				uModified = modified;
			uUpdater = sbDB.getUserID();
			uUpdated = getDatabaseServerDate(sbDB, stmt);
		}

		public String getSql()
		{
			return MODIFIER + "=" + uModifier
					+ "," + MODIFIED + "='" + SB.DBdf.format(uModified) + "'"
					+ "," + UPDATER + "=" + uUpdater
					+ "," + UPDATED + "='" + SB.DBdtf.format(uUpdated) + "'";
		}
		/**
		 * Call only after the SQL from getSql has been applied.
		 */
		public void doUpdate()
		{
			modified = uModified;
			modifier = uModifier;
			updated = uUpdated;
			updater = uUpdater;
		}
	}

	/**
	 * Write this audit in XML format
	 *
	 * @param out Output stream
	 * @param indent Indent level
	 * @return List of the user IDs written
	 * @throws IOException
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws IOException
	{
		// A singleUserID of 0 writes the real IDs.
		return writeXML(out, indent, 0);
	}

	/**
	 * Write this audit in XML format
	 *
	 * @param out Output stream
	 * @param indent Indent level
	 * @param singleUserID User ID written in place of the creator and modifier, or 0 to write the actual IDs
	 * @return List of the user IDs of the creator and modifier
	 * @throws IOException
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent, int singleUserID) throws IOException
	{
		LinkedList<Integer> userIDList = new LinkedList<Integer>();
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<Audit>");
		// An empty audit is written as "<Audit></Audit>" on one line. Updater and updated are
		// never written.
		if (created == null && creator == 0 && modifier == 0 && modified == null)
		{
			out.write("</Audit>\n");
			return userIDList;
		}
		out.write("\n");
		String ind2 = SB.getXMLIndent(indent + 3);
		if (created != null)
			out.write(ind2 + "<Created>" + SB.DBdf.format(created) + "</Created>\n");
		if (creator > 0)
		{
			// singleUserID changes only the written value. The list still gets the real ID, and a
			// creator who is also the modifier appears twice.
			out.write(ind2 + "<Creator>" + (singleUserID > 0 ? singleUserID : creator) + "</Creator>\n");
			userIDList.add(creator);
		}
		if (modified != null)
			out.write(ind2 + "<Modified>" + SB.DBdf.format(modified) + "</Modified>\n");
		if (modifier > 0)
		{
			out.write(ind2 + "<Modifier>" + (singleUserID > 0 ? singleUserID : modifier) + "</Modifier>\n");
			userIDList.add(modifier);
		}
		out.write(ind1 + "</Audit>\n");
		return userIDList;
	}

	/**
	 * Reads an audit for a parsed XML tree
	 *
	 * @param xml Root element
	 * @throws ParseException
	 */
	public Audit(SBdb sbdb, Element xml) throws ParseException, SQLException, SBException
	{
		// Missing elements leave fields unset. A non-numeric ID throws NumberFormatException, and
		// an unknown user only prints a warning and keeps the ID.
		String strg;
		if ((strg = xml.getChildTextNormalize("Created")) != null)
			created = SB.DBdf.parse(strg);
		if ((strg = xml.getChildTextNormalize("Creator")) != null)
		{
			creator = Integer.parseInt(strg);
			if (sbdb.getUser(creator) == null)
				System.out.println("Warning: user not found for userID: " + creator + " in Audit 'creator' entry");
		}
		if ((strg = xml.getChildTextNormalize("Modified")) != null)
			modified = SB.DBdf.parse(strg);
		if ((strg = xml.getChildTextNormalize("Modifier")) != null)
		{
			modifier = Integer.parseInt(strg);
			if (sbdb.getUser(modifier) == null)
				System.out.println("Warning: user not found for userID: " + modifier + " in Audit 'modifier' entry");
		}
	}

	/** Fills in user entries in the workspace database
	 *
	 * @param sbdb
	 * @param wsdb
	 */
	public void fillWorkspace(SBdb sbdb, SBdb wsdb) throws SQLException, SBException
	{
		// Checked only when assertions are enabled.
		assert sbdb.isConnected() && ! wsdb.isConnected();
		if (creator > 0)
			wsdb.fillUser(sbdb, creator);
		if (modifier > 0)
			wsdb.fillUser(sbdb, modifier);
	}

	/**
	 * Dates are left unchanged.
	 */
	void setAnalyst(int analyst)
	{
		creator = analyst;
		modifier = analyst;
		updater = analyst;
	}

	public String toString(SBdb sbdb, boolean includeCreated)
	{
		String label = "";

		if (includeCreated && created != null)
		{
			label = "Created " + SB.df.format(created);
			if (creator > 0)
				try {
					Userdef user = sbdb.getUser(creator);
					if (user != null)
						label += " by " + user.getAbr();
			}
			catch(SQLException sql) {sql.printStackTrace(); }
		}
		// The modified part is left out when it equals the creation date. With nothing to show,
		// the result is "".
		if (modified != null && (created == null || ! modified.equals(created)))
		{
			if (! label.isEmpty())
				label += "; ";
			label += "Modified " + SB.df.format(modified);
			if (modifier > 0)
			try {
				Userdef user = sbdb.getUser(modifier);
				if (user != null)
					label += " by " + user.getAbr();
			}
			catch(SQLException sql) {sql.printStackTrace(); }
		}
		return label;
	}


	/**
	 * Get a copy of the date the object was created
	 * @return Date object or null
	 */
	public Date getCreated()
	{
		// Returns a copy so callers cannot change the stored date.
		if (created != null)
			return new Date(created.getTime());
		return null;
	}
	/**
	 * Get the userID of the Creator
	 * @return userID or zero if none
	 */
	public int getCreator()
	{
		return creator;
	}

	/**
	 * Get a copy of the date the object was modified
	 * @return Date object or null
	 */
	public Date getModified()
	{
		if (modified != null)
			return new Date(modified.getTime());
		return null;
	}
	/**
	 * Get the most recent time the entry was changed in the database.
	 * @return
	 */
	public Date getUpdated()
	{
		if (updated != null)
			return new Date(updated.getTime());
		return null;
	}
	/**
	 * Get the userID of the Modifier
	 * @return userID or zero if none
	 */
	public int getModifier()
	{
		return modifier;
	}

	/**
	 * Nulls sort first, then the most recently updated. Not consistent with equals.
	 */
	@Override
	public int compareTo(Audit comp)
	{
		if (comp.updated == null && updated == null)
			return 0;
		if (comp.updated == null)
			return 1;
		if (updated == null)
			return -1;
		// Reversed operands give descending order.
		return comp.updated.compareTo(updated);
	}
}
