package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.JOptionPane;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.TextUtils;

/**
 * Central interface for storing and retrieving database information.
 * <p>
 * <b>Discipline</b>:
 * <ul>
 * <li>Micropaleontology: [M]
 * <li>Nannofossils: [N]
 * <li>Palynology: [P]
 * <li>Macropaleontology: [E]
 * </ul>
 */
public class SBdb extends SBObservable implements Observer {

	/**
	 * The platform of the connected database.
	 */
	DBType dbType;

	public boolean isNetworkError(SQLException ex) {
		
		int code = ex.getErrorCode();
		String erMsg = ex.getMessage();
		System.out.println("SQLError code is: " + code);
	
		// A closed connection reported as SQLRecoverableException counts as a network error on
		// every platform, including those the switch sends to false. The message match is
		// case-sensitive.
		if (ex instanceof SQLRecoverableException &&
				ex.getMessage().contains("Closed Connection")) {
			return true;
		}
		
		switch (dbType) {
			
			case ORACLE:
				if (code == 3113) {
					return true;
				} else {
					return false;
				}
				
			case MSSQLSERVER:
				if (erMsg.contains("recv failed") || 
						erMsg.contains("socket write error") ||
						erMsg.contains("The connection is closed")) {
					return true;
				} else {
					return false;
				}
				
			case H2:
				if (erMsg.contains("session closed") ||
						erMsg.contains("Database is already closed")) {
					return true;
				} else {
					return false;
				}
				
			case ACCESS:
				if (code == -1022 || code == -1023) {
					return true;
				} else {
					return false;
				}
				
			case POSTGRESQL:
				// Lower-cased so any casing matches. Both words must appear, in either order.
				erMsg = erMsg.toLowerCase();
				if (erMsg.contains("connection") &&
						erMsg.contains("closed")) {
					return true;
				} else {
					return false;
				}
				
			// MYSQL and SQLITE land here, so only the closed-connection check above applies to
			// them.
			default:
				return false;
		}
	}
	
	/**
	 * Cache of the HST, TST and LST colours, so the category
	 * colours are not read from the database on every call.
	 * Set sequenceColours to null to clear the cache.
	 */
	private Color[] sequenceColours = null;

	/**
	 * Load sequenceColours with the current colours for the 
	 * HST, TST, and LST categories.
	 */
	private void loadSequenceColours() throws SQLException {

		// Once loaded, the colours are read from the database only again after sequenceColours is
		// set to null.
		if (sequenceColours != null) {
			return;
		}
		
		// Grab the sequence colours
		sequenceColours = new Color[3];
		// Index 0, 1 and 2 hold HST, TST and LST. The getters read these fixed positions.
		sequenceColours[0] = getCatColour("**HST", Color.RED);
		sequenceColours[1] = getCatColour("**TST", Color.GREEN);
		sequenceColours[2] = getCatColour("**LST", Color.BLUE);	
	}

	// HST colour - RED by default
	public Color getHstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[0];
	}

	// TST colour - GREEN by default
	public Color getTstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[1];	
	}

	/**
	 * LST colour - BLUE by default
	 */
	public Color getLstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[2];
	}
	
	/////////////////////////////////////////////////////////
	/////////////////////   Audit Trail   ///////////////////
	/////////////////////////////////////////////////////////
	
	/**
	 * Set a boolean flag as to whether automatic audit track 
	 * updates should be performed for this session.
	 */
	private boolean auditTrail = true;
	
	/**
	 * Updates the audit trail.
	 * <p>
	 * If auditTrail is set false or there is no connection this
	 * method does nothing, so it can always be called without
	 * checking the auditTrail flag.
	 * <p>
	 * With more than one action a prepared statement is executed
	 * once per action.
	 * @param dataType Identifies the type of action that caused
	 * the audit trail update.
	 * @param actions Descriptions of what the changes were to
	 * the database.
	 */
	public void updateAuditTrail(String dataType, String... actions) throws SQLException {

		// Returns before any statement is created, so callers need no flag or connection check.
		if (!auditTrail || !isConnected()) {
			return;
		}

		// Create Statement  
		try (Statement stmt = getDatabase().createStatement()) {

			// The date comes from the database server, not the client, and is fetched once, so
			// every action in the call shares one track_date.
			String sql = "INSERT INTO " + DBTableName("AUDITTRAIL") +
					"(track_date,user_id,data_type,descrip) " +
					"VALUES ('" +
					SB.DBdtf.format(Audit.getDatabaseServerDate(this, stmt))
					+ "',?,?,?)";

			// One execution of the prepared statement per entry
			try (PreparedStatement pStmt = getDatabase().prepareStatement(modQuery(sql))) {
				// User and data type are bound once and reused. Only the description changes per
				// execution, and an empty actions list inserts nothing.
				pStmt.setString(1, getUser().getAbr());
				pStmt.setString(2, dataType);
				for (String action : actions) {
					pStmt.setString(3, action);
					pStmt.execute();
				}
			}
		}
	}	
	
	//////////////////////////////////////////////////////////////////////////
	/////////////// Worksheet Project Versions Cache /////////////////////////
	//////////////////////////////////////////////////////////////////////////

	/**
	 * A cache of interp_ids per project ID to avoid database lookups.
	 */
	private Map<Integer, Set<Integer>> versionsInProjectCache = null;

	/**
	 * Clears all project version cache
	 */
	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}	
	
	/**
	 * Get all versions used in the specified project.
	 * Returns null if none are found. 
	 */
	public Set<InterpHdr> getVersionsInProject(int projID)
	throws SQLException, SBException {

		// Immediate return
		if (projID == 0) {
			return null;
		}

		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<Integer, Set<Integer>>();
		}

		// Empty sets are cached too, so a project without versions is not queried again until
		// clearVersionsInProjectCache.
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}

		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<InterpHdr>();
		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);
		}
		// An empty result becomes null, so callers must check for null rather than for emptiness.
		if (hdrs.isEmpty()) {
			hdrs = null;
		}
		return hdrs;
	}

	/**
	 * <b>helper method:</b> This is called the first time we call getVersionsInProject(projectID)
	 * for any specific project. This method determines which interpretation_ids are in the
	 * given project id.
	 */
	private Set<Integer> getVersionIdsInProject(int projID) 
	throws SQLException {

		// UNION removes interp_ids that occur in several tables. Each of the ten branches has one
		// placeholder.
		final String sql = "select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD")  + " i on i.WELL_ID = S.WELL_ID where S.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD_LSTRAT") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD_ENV") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("BCMMNTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("EVENTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("SQPICK") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("INTCMMNTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("LOC") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("FAULTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("SBSSR") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"; 

		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));
		// The bound count must equal the number of placeholders in the query. Adding a table needs
		// both changed.
		for (int i = 1; i <= 10; i++) {
			stmt.setInt(i, projID);
		}

		Set<Integer> versions = new HashSet<Integer>();
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));
		}

		return versions;
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////// Determine analysts in project ///////////////////////
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Get all analysts in the project, resolved from the wells in the project.
	 * <p>
	 * If a discipline is specified, only those users for the
	 * specified discipline are returned. If NULL is passed
	 * for the discipline, all analysts are returned.
	 * @return the analysts, or null if the project ID is 0 or
	 * no analysts were found.
	 */
	
	public List<Userdef> getAnalystsInProject(int projID, Discipline disc)
	throws SQLException, SBException {

		// Get the list of analysts for the worksheet (if any)
		if (projID == 0) {
			return null;
		}
		
		// Get all wells in the project ....
		Set<Userdef> list = new HashSet<Userdef>(); 
		Iterator<Well> wellIterator = getWellIterator(projID);
		
		// Well info to select analyst information
		while (wellIterator.hasNext()) {
			Well well = wellIterator.next();
			
			if (disc != null) {
				// Only analysts of the given discipline
				for (String abr : well.getAnalysts(disc)) {
					list.add(getUser(abr));
				}
			} else {
				// All analysts
				for (AnalystHeader hdr : well.getAnalystHeaders()) {
					list.add(getUser(hdr.getAnalyst()));
				}
			}
		}
		
		// No analysts gives null, not an empty list.
		if (list.isEmpty()) {
			return null;
		}
		return new ArrayList<Userdef>(list);
	}
	
	////////////////////////////////////////////////////
	////////////////// Maintenance Scripts /////////////
	////////////////////////////////////////////////////

	public void DSCScript() {

		String sql = "";

		try {
			System.out.println("Modify events table for Kestrel ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			Statement stmt3 = getDatabase().createStatement();

			// Order matters. The FDO and LDO passes delete their surfaces first, so the empty
			// prefix in the third pass picks up only the remaining names, which become single
			// events.
			String[] type = { "FDO", "LDO", "" };

			for (int i = 0; i < type.length; i++) {

				sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE "
						+ "sch_id in (select sch_id from igd_sch_bioevents) ";
				if (!type[i].isEmpty()) {
					sql += "AND name like '" + type[i] + "%'";
				}

				// stmt serves only this outer result set, so it stays open while stmt2 and stmt3
				// run. Executing another query on a JDBC Statement closes that Statement's current
				// ResultSet.
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {

					int surface_id = rs.getInt("surface_id");
					String evName = rs.getString("name");
					int sch_id = rs.getInt("sch_id");

					if (!type[i].isEmpty()) {
						// Strips the prefix, so "FDOAlpha" becomes event name "Alpha".
						evName = evName.substring(type[i].length());
					}
					System.out.println("Processing event name:" + evName);

					SBEvent event = getSBEvent(evName);
					if (event == null) {
						SBEvent.Builder b = new SBEvent.Builder().name(evName);
						if (i < 2) {
							b.isSingle(false); // FDO or LDO
						} else {
							b.isSingle(true);
						}
						event = addSBEvent(b);
					}

					sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE surface_id="
							+ surface_id;

					ResultSet rs2 = stmt2.executeQuery(sql);
					while (rs2.next()) {
						int wellID = rs2.getInt("well_id");
						int interpID = rs2.getInt("interp_id");
						int samp_id = rs2.getInt("samp_id");

						sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES ("
								+ wellID
								+ ","
								+ interpID
								+ ","
								+ samp_id
								+ "," + event.getEvID() + ",";

						// The pass index picks the event type: 0 is 'F', 1 is 'L' and 2 is 'S'. It
						// must stay aligned with the type array.
						switch (i) {
						case 0:
							sql += "'F'";
							break;
						case 1:
							sql += "'L'";
							break;
						case 2:
							sql += "'S'";
							break;
						}
						sql += ",'P')";
						// stmt3 runs the inserts because stmt2's rs2 is still being iterated.
						stmt3.executeUpdate(sql);
					}

					sql = "SELECT name FROM igd_sch WHERE sch_id=" + sch_id;
					String schName = "";
					rs2 = stmt2.executeQuery(sql);
					if (rs2.next()) {
						schName = rs2.getString("name");
					}

					CompositeStandard std = getCompositeStandard(schName);
					if (std == null) {
						System.out.println("Created composite: " + schName);
					} else {
						System.out.println("Found composite; " + schName);
					}

					// One builder is reused. Only the type changes between the TOP and BASE
					// additions.
					CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder()
							.event(event);
					try {
						if (event.isSingle()) {

							cb.type(SBEvent.EventType.SINGLE);
							std.addEvent(cb);

						} else {

							cb.type(SBEvent.EventType.TOP);
							std.addEvent(cb);

							cb.type(SBEvent.EventType.BASE);
							std.addEvent(cb);
						}
					} catch (Exception ex) {
						System.out
						.println("Exception from adding event to composite: "
								+ std.getName() + "\t" + ex.getMessage());
					}

					// First delete statement from SQPICK
					sql = "DELETE FROM sqpick where surface_id=" + surface_id;
					stmt2.executeUpdate(sql);

					sql = "DELETE FROM surface where surface_id=" + surface_id;
					stmt2.executeUpdate(sql);

				} // While rs
			}

			// Finally, do a commit
			if (JOptionPane.showConfirmDialog(null, "Commit?") == 0) {
				commit();
			} else {
				doRollback();
			}

		} catch (Exception ex) {
			// Any failure rolls back everything not yet committed. sql still holds the last
			// statement built, for the log.
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}

	/*
	 * Follow up script that moves all events of interpretation 5
	 * to interpretation 0.
	 */
	public void DSCScript2() {

		String sql = "";

		try {

			System.out.println("Modify events table for Kestrel ....");

			// Statements
			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();

			sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events WHERE interp_id=5";

			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int interp_id = rs.getInt("interp_id");
				int ev_id = rs.getInt("ev_id");
				int well_id = rs.getInt("well_id");
				int samp_id = rs.getInt("samp_id");
				String evType = rs.getString("ev_type");

				// A failing row is logged and skipped, so the remaining rows are still updated
				// before the commit prompt.
				try {
					sql = "UPDATE EVENTS SET interp_id=0 WHERE interp_id="
							+ interp_id + " AND well_id=" + well_id
							+ " AND samp_id=" + samp_id + " AND ev_id=" + ev_id
							+ " AND " + "ev_type='" + evType + "'";

					stmt2.executeUpdate(sql);
					System.out.println("Row updated");
				} catch (SQLException se) {
					System.out.println("Exception updating row: " + interp_id
							+ "," + well_id + "," + samp_id + "," + ev_id
							+ "," + evType);
					System.out.println(se.getMessage());
				}
			}

			// Finally, do a commit
			if (JOptionPane.showConfirmDialog(null, "Commit?") == 0) {
				commit();
			} else {
				doRollback();
			}
		} catch (Exception ex) {
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////
	///////////////// species maintenance script //////////////
	////////////////////////////////////////////////////////////

	/**
	 * Resequences the spec_id values in SPECIES so they run without gaps,
	 * when max(spec_id)/count(spec_id) is at least 1.1.
	 * <p>
	 * This routine updates the spec_id's in SPECIES and the related tables
	 * TAXONOCC, EVENTDIC, GROUPMBR, OVR_MAP, SIPMCODE, SYNONYMY, TXDEPTH,
	 * TXLOAD, TXIMAGE, TXREFS, TXNOTES, CHTPANLMBR and TXURL.
	 * 
	 * @return 'true' if species were altered, 'false' if no work was done and
	 *         the species ID's did not need to be resequenced.
	 */
	public boolean resequenceSpecIDs() throws SQLException {

		Statement stmt = getDatabase().createStatement();

		// Compare the highest spec_id with the number of spec_id's
		String sql = "select max(spec_id)/count(spec_id) as ratio from "
				+ DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			double ratio = rs.getDouble("ratio");
			// Example: max 110 over count 100 gives 1.1, so resequencing runs. JDBC getDouble
			// returns 0 for SQL NULL, so an empty table returns false here.
			if (ratio < 1.1) {
				// Not required
				return false;
			}
		}

		// Sequentially re-order values in SPECIES
		sql = "select spec_id from " + DBTableName("species") + " order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<Integer>();
		rs = stmt.executeQuery(sql);
		while (rs.next()) {
			specIDs.add(rs.getInt("spec_id"));
		}

		String[] specTables = { 
				"TAXONOCC", "EVENTDIC", "GROUPMBR", 
				"OVR_MAP", "SIPMCODE", "SYNONYMY", 
				"TXDEPTH", "TXLOAD", "TXIMAGE", "TXREFS", 
				"TXNOTES", "CHTPANLMBR", "TXURL" };

		boolean complete = false;
		// Each pass closes one gap and then restarts. For 1,2,5,6, the first pass moves 5 to 3,
		// the next moves 6 to 4, and a last pass finds no gap.
		while (complete == false) {

			complete = true;
			Iterator<Integer> it = specIDs.iterator();
			// Starting at 0 makes a leading gap count too, so a first id of 3 moves to 1.
			int last = 0;
			while (it.hasNext()) {
				int specID = it.next();

				if (specID - last > 1) {

					complete = false;

					// Set new values
					int newSpecID = last + 1;
					System.out.println("Changing: " + specID + " ==> "
							+ newSpecID);

					// Add the new row
					sql = "INSERT INTO "
							+ DBTableName("species")
							+ " (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater) "
							+ "SELECT gen_id,"
							+ newSpecID
							+ ",q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater "
							+ "FROM species WHERE spec_id=" + specID;

					stmt.executeUpdate(sql);

					// Associated tables
					for (String table : specTables) {
						sql = "UPDATE " + DBTableName(table) + " SET spec_id=" + newSpecID
								+ " WHERE spec_id=" + specID;
						stmt.executeUpdate(sql);
					}

					// Update preferred references in SYNONYMY
					sql = "UPDATE " + DBTableName("SYNONYMY") + " SET pref=" + newSpecID
							+ " WHERE pref=" + specID;
					stmt.executeUpdate(sql);

					// Delete from SPECIES
					sql = "DELETE FROM " + DBTableName("SPECIES")
							+ " WHERE spec_id=" + specID;
					stmt.executeUpdate(sql);

					// Commits after each moved id. An interruption leaves earlier moves in place,
					// and a later call carries on from there.
					commit();

					// Remove the 'specID' value and add 'newSpecID' to the
					// spot
					it.remove();
					// Ids 1..last fill indices 0..last-1, so index last is the slot for newSpecID.
					// For 1,2, the new id 3 goes at index 2.
					specIDs.add(last, newSpecID);

					// We need to go through the list again
					break;
				}
				last = specID;
			}
		}

		return true;
	}

	/**
	 * Returns the BS competency code for the discipline
	 * (micro=3, nanno=5, paly=7, macro=9).
	 */
	public static int getBSint(Discipline disc) {
		switch (disc) {
		case MICRO:
			return 3;
		case NANNO:
			return 5;
		case PALY:
			return 7;
		case MACRO:
			return 9;
		default:
			// The assertion fires only with assertions enabled. Otherwise an unlisted discipline
			// returns 0, and a null discipline throws NullPointerException at the switch.
			assert false;
		}
		return 0;
	}

	/**
	 * Returns the DataType code for the discipline, one less than getBSint.
	 */
	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO:
			return 2;
		case NANNO:
			return 4;
		case PALY:
			return 6;
		case MACRO:
			return 8;
		default:
			// Same as getBSint: 0 without assertions, NullPointerException for null.
			assert false;

		}
		return 0;
	}

	/**
	 * Check to see if the interpretation version can be deleted. All related
	 * interpretation chart tables must contain no matching values for the
	 * interp_id. Currently: 1. CHTCORROCC -- Correlation chart. 2. CHTMBR --
	 * Expanded section chart. 3. CHTBLOCKMBR -- Chart block.
	 * <p>
	 * Chart data should be removed first, allowing the interpretation version
	 * to then be removed.
	 */
	public boolean canDeleteInterp(int interpID) throws SQLException {

		boolean canDelete = true;

		try (Statement stmt = getDatabase().createStatement()) {
			String sqla[] = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC") + " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR") + " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR") + " WHERE INTERP_ID=" + interpID;

			for (String sql : sqla) {
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				// A row in any of the three tables blocks deletion. Reusing stmt closes the
				// previous result set.
				while (rs.next()) {
					canDelete = false;
				}
			}
		}
		return canDelete;
	}

	/**
	 * Used for the UI to construct a message for messagePopup dialogs.
	 */
	public String interpChartUsageMessage(int interpID) throws SQLException {

		// The collator gives locale-aware order. The set also lists a chart once even when it uses
		// the version in both CHTCORROCC and CHTMBR.
		Set<String> chartNames = new TreeSet<String>(Collator.getInstance());
		Set<String> blockNames = new TreeSet<String>(Collator.getInstance());

		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs;

			// Step 1: Construct the list of charts that use the version
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " +
					DBTableName("CHTCORROCC") + " cco, " +
					DBTableName("CHART") + "  c " +
					"WHERE cco.CHART_ID = c.CHART_ID " +
					"AND cco.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			// CHTMBR
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " +
					DBTableName("CHTMBR") + " cm, " +
					DBTableName("CHART") + " c " + 
					"WHERE cm.CHART_ID = c.CHART_ID " +
					"AND cm.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}	

			// Step 2: Construct the list of blocks that use the version
			rs = stmt.executeQuery(modQuery("SELECT cb.DESCR FROM " +
					DBTableName("CHTBLOCKMBR") + " cbm, " +
					DBTableName("CHTBLOCK") + " cb " +
					"WHERE cbm.BLOCK_ID = cb.BLOCK_ID " + "AND cbm.INTERP_ID = " + interpID));
			while (rs.next()) {
				blockNames.add(rs.getString("DESCR"));
			}
		}

		// Returned message if the version is never used ...
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID + " is not used in any charts.";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("The version is being used in the ");

		// Produces, for example, "The version is being used in the chart A and the blocks B,C."
		if (chartNames.size() > 0) {
			sb.append((chartNames.size() == 1) ? "chart " : "charts ");
			sb.append(TextUtils.joinItems(chartNames, ","));
		}

		if (blockNames.size() > 0) {
			if (chartNames.size() > 0) {
				sb.append(" and the ");
			}
			sb.append((blockNames.size() == 1) ? "block " : "blocks ");
			sb.append(TextUtils.joinItems(blockNames, ","));
		}

		sb.append(".");
		return sb.toString();
	}

	/////////////////////////////////////////////////////////
	/////////////////////// ENUMS ////////////////////////////
	////////////////////////////////////////////////////////
	
	/**
	 * Database platforms like Oracle, MSSQL, Access, etc.
	 */
	public enum DBType {
		
		/**
		 * The regType codes do not follow declaration order, so lookups must use getRegType, never
		 * ordinal().
		 */
		ORACLE(2, "Oracle"),
		ACCESS(6, "Access"),
		MSSQLSERVER(3, "SQL Server"),
		MYSQL(4, "My SQL"),
		SQLITE(5, "SQLite"),
		H2(7, "H2"),
		POSTGRESQL(8, "PostgreSQL");
		
		private int regType;
		private String name;
		
		private DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}
		
		public int getRegType() {
			return regType;
		}
		
		public String getName() {
			return name;
		}
	}	
	
}
