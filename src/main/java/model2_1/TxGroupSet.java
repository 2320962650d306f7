/*
 * Keeps a named, optionally ordered set of taxon group IDs in step with the GROUPSET and SETMBR
 * tables. loadAll reads sets in bulk and refresh brings them up to date. The storing constructor
 * creates a set, update changes it and delete removes it. Each write rewrites all SETMBR rows of
 * the set, so seq follows the in-memory order. Member IDs are the held state, and the TxGroup
 * objects are a cache built by loadGroups and cleared whenever the IDs change.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * A named set of taxon groups (GROUPSET), its members kept in SETMBR in set order.
 */
public class TxGroupSet implements Comparable<TxGroupSet> {

	private final SBdb sbdb;
	private final int ID;
	private String name = "";
	private String descr = null;
	private int projID;
	private boolean isOrdered;
	private Audit audit = new Audit();
	/** The database set a workspace set was copied from; null if none. */
	private TxGroupSet link = null;

	/**
	 * Member group IDs in set order. The group objects are only looked up by loadGroups.
	 */
	private LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
	/**
	 * Cache of the member groups. Null means getGroups must rebuild it from groupIDs.
	 */
	private List<TxGroup> groups = null;

	/**
	 * Set read from a row or from XML; nothing is stored.
	 */
	TxGroupSet(SBdb sbdb, int ID, String name, int projID, String descr, Audit audit, boolean isOrdered) {
		// IDs of 0 or less are refused. A null name becomes empty, an empty description becomes
		// null, and a null audit keeps the fresh default.
		if (ID <= 0)
			throw new IllegalArgumentException("Attempt to create group set with ID: "+ID);
		this.sbdb = sbdb;
		this.ID = ID;
		if (name != null)
			this.name = name;
		this.projID = projID;
		if (descr != null && descr.isEmpty())
			descr = null;
		this.descr = descr;
		if (audit != null)
			this.audit = audit;
		this.isOrdered = isOrdered;
	}

	/**
	 * New set, stored with its members when the database is connected.
	 */
	TxGroupSet(SBdb sbdb, String name, LinkedHashSet<Integer> groupIDs, int ID, int projID,
			String descr, boolean isOrdered) throws SQLException, SBPermissionException {
		this(sbdb, ID, name, projID, descr, null, isOrdered);
		this.groupIDs.addAll(groupIDs);
		// Offline the set lives only in memory and nothing is written.
		if (sbdb.isConnected())
			store();
	}

	private void store() throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		String sql = "INSERT INTO "+sbdb.DBTableName("GROUPSET")+" (grpset_id,name,proj_id,descr,ordered,"
				+ Audit.sqlFieldString()+") VALUES (?,?,?,?,?,"+audit.sqlInsert(sbdb, null)+")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, ID);
			pStmt.setString(2, name);
			// A project ID of 0 or less is stored as SQL NULL, which loadAll's getInt reads back
			// as 0.
			if (projID > 0)
				pStmt.setInt(3, projID);
			else
				pStmt.setNull(3, java.sql.Types.INTEGER);
			pStmt.setString(4, descr);
			pStmt.setBoolean(5, isOrdered);
			pStmt.executeUpdate();
		}
		storeMembers();
	}

	private void storeMembers() throws SQLException {
		// Members are replaced wholesale: old rows are deleted, then each ID is inserted with seq
		// counting from 1 in iteration order, so IDs 7 then 3 get seq 1 and 2.
		String sql = "DELETE FROM "+sbdb.DBTableName("SETMBR")+" WHERE grpset_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, ID);
			pStmt.executeUpdate();
		}
		sql = "INSERT INTO "+sbdb.DBTableName("SETMBR")+" (grpset_id,grp_id,seq) VALUES (?,?,?)";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			int seq = 0;
			for (int grpID : groupIDs) {
				pStmt.setInt(1, ID);
				pStmt.setInt(2, grpID);
				pStmt.setInt(3, ++seq);
				pStmt.executeUpdate();
			}
		}
	}

	/**
	 * Loads every set with its member IDs, keyed by set ID.
	 */
	static TreeMap<Integer, TxGroupSet> loadAll(SBdb sbdb) throws SQLException {
		TreeMap<Integer, TxGroupSet> sets = new TreeMap<>();
		if (!sbdb.isConnected())
			return sets;
		String sql = "SELECT grpset_id,name,proj_id,descr,ordered,"+Audit.sqlFieldString()
				+ " FROM "+sbdb.DBTableName("GROUPSET");
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				TxGroupSet set = new TxGroupSet(sbdb, rs.getInt("grpset_id"), rs.getString("name"),
						rs.getInt("proj_id"), rs.getString("descr"), new Audit(rs), rs.getBoolean("ordered"));
				sets.put(set.ID, set);
			}
			// Set rows are fully read before this query reuses the Statement, which closes the
			// first result set. Ordering by seq makes each LinkedHashSet fill in stored order.
			sql = "SELECT grpset_id,grp_id FROM "+sbdb.DBTableName("SETMBR")+" ORDER BY grpset_id,seq";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				TxGroupSet set = sets.get(rs.getInt("grpset_id"));
				// Member rows whose set is not in the map are skipped.
				if (set != null)
					set.groupIDs.add(rs.getInt("grp_id"));
			}
		}
		return sets;
	}

	/**
	 * Re-reads the member IDs of this set.
	 */
	private void loadMembers() throws SQLException {
		LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		String sql = "SELECT grp_id FROM "+sbdb.DBTableName("SETMBR")+" WHERE grpset_id=? ORDER BY seq";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, ID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next())
				ids.add(rs.getInt("grp_id"));
		}
		// The new ID set replaces the old one, and the group cache is dropped so the next
		// getGroups rebuilds it.
		groupIDs = ids;
		groups = null;
	}

	/**
	 * Like TxGroup.refresh: returns a new or removed set, or null when sets were only updated.
	 */
	static TxGroupSet refresh(SBdb sbdb, TreeMap<Integer, TxGroupSet> sets, Statement stmt) throws SQLException {
		String sql = "SELECT grpset_id,name,proj_id,descr,ordered,"+Audit.sqlFieldString()
				+ " FROM "+sbdb.DBTableName("GROUPSET");
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		HashSet<Integer> keys = new HashSet<>();
		List<TxGroupSet> changed = new LinkedList<>();
		TxGroupSet notifier = null;
		while (rs.next()) {
			int ID = rs.getInt("grpset_id");
			keys.add(ID);
			Date time = rs.getTimestamp("updated");
			TxGroupSet set = sets.get(ID);
			// A set not yet held is built and becomes the notifier; with several new sets, the
			// last one read is returned.
			if (set == null) {
				set = new TxGroupSet(sbdb, ID, rs.getString("name"), rs.getInt("proj_id"),
						rs.getString("descr"), new Audit(rs), rs.getBoolean("ordered"));
				sets.put(ID, set);
				changed.add(set);
				notifier = set;
			} else if (time != null && (set.audit.updated == null || time.after(set.audit.updated))) {
				// Fields are overwritten only when the row time is later than the held one, or
				// none is held. A row with a null time never updates a set.
				set.name = rs.getString("name");
				set.projID = rs.getInt("proj_id");
				set.descr = rs.getString("descr");
				set.isOrdered = rs.getBoolean("ordered");
				set.audit = new Audit(rs);
				changed.add(set);
			}
		}
		// Members are reloaded for new and updated sets alike, after all set rows are read.
		for (TxGroupSet set : changed)
			set.loadMembers();
		// The removal pass runs only when the map size differs from the row count. A removed set
		// becomes the notifier only when no set was new.
		if (sets.size() != keys.size()) {
			Iterator<TxGroupSet> it = sets.values().iterator();
			while (it.hasNext()) {
				TxGroupSet set = it.next();
				if (!keys.contains(set.ID)) {
					it.remove();
					if (notifier == null)
						notifier = set;
				}
			}
		}
		return notifier;
	}

	/**
	 * Workspace copy of a database set, keeping its ID; the caller adds the member IDs.
	 */
	static TxGroupSet copyToWorkspace(SBdb ws, TxGroupSet dbSet) throws SQLException, SBException {
		// The workspace must be disconnected and the source connected. The copy gets project 0, a
		// copy of the audit and no members.
		if (ws.isConnected() || !dbSet.sbdb.isConnected())
			throw new IllegalArgumentException("Incorrect data model arguments to TxGroupSet.copyToWorkspace");
		TxGroupSet set = new TxGroupSet(ws, dbSet.ID, dbSet.name, 0, dbSet.descr,
				new Audit(dbSet.audit), dbSet.isOrdered);
		dbSet.audit.fillWorkspace(dbSet.sbdb, ws);
		set.link = dbSet;
		return set;
	}

	/**
	 * A repeated ID is ignored and keeps its first position, and the cache is cleared either way.
	 */
	void addGroupID(int grpID) {
		groupIDs.add(grpID);
		groups = null;
	}

	public boolean isGroupMember(int grpID) {
		return groupIDs.contains(grpID);
	}

	public TxGroupSet getLink() {
		return link;
	}

	public boolean isLoaded() {
		return groups != null;
	}

	/**
	 * Looks up the member groups, in set order.
	 */
	public void loadGroups() throws SQLException {
		List<TxGroup> list = new LinkedList<>();
		for (int grpID : groupIDs) {
			// IDs that getTxGroup cannot resolve are left out, so the list can be shorter than
			// groupIDs.
			TxGroup group = sbdb.getTxGroup(grpID);
			if (group != null)
				list.add(group);
		}
		groups = list;
	}

	public List<TxGroup> getGroups() throws SQLException {
		if (groups == null)
			loadGroups();
		// A copy, so callers cannot change the cache.
		return new LinkedList<>(groups);
	}

	/**
	 * Puts the updated group in place of the member with the same ID.
	 */
	void groupUpdated(TxGroup updated) {
		// Does nothing while the cache is unbuilt. Every entry with the updated group's ID is
		// replaced.
		if (groups == null || updated == null)
			return;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getID() == updated.getID())
				groups.set(i, updated);
		}
	}

	public void update(String name, int projID, Collection<TxGroup> groups, boolean isOrdered, String descr)
			throws SQLException, SBException, SBPermissionException {
		// The description is trimmed, and a blank one becomes null, so "  " is stored as NULL.
		if (descr != null && (descr = descr.trim()).isEmpty())
			descr = null;
		LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		for (TxGroup group : groups)
			ids.add(group.getID());
		if (sbdb.isConnected()) {
			if (!SBRestrictable.canWrite(sbdb))
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				// The audit is changed on a copy and kept only once the UPDATE succeeds, so a
				// failure leaves the held audit as it was.
				Audit temp = new Audit(audit);
				String sql = "UPDATE "+sbdb.DBTableName("GROUPSET")+" SET name=?,proj_id=?,descr=?,ordered=?,"
						+ temp.sqlUpdate(sbdb, stmt, false)+" WHERE grpset_id=?";
				try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
					pStmt.setString(1, name);
					if (projID > 0)
						pStmt.setInt(2, projID);
					else
						pStmt.setNull(2, java.sql.Types.INTEGER);
					pStmt.setString(3, descr);
					pStmt.setBoolean(4, isOrdered);
					pStmt.setInt(5, ID);
					// Any count other than one row throws before a field changes; the message
					// carries the old name.
					if (pStmt.executeUpdate() != 1)
						throw new SBException("Cannot update group set: "+this.name);
				}
				audit = temp;
			}
		}
		// Fields change only after the row is updated. Offline they change with no write.
		this.name = name;
		this.projID = projID;
		this.isOrdered = isOrdered;
		this.descr = descr;
		this.groupIDs = ids;
		this.groups = null;
		// Members are rewritten last, once the set row is updated.
		if (sbdb.isConnected())
			storeMembers();
	}

	void delete() throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException("Attempt to delete read-only group set");
		// Access-list and member rows are deleted before the GROUPSET row they belong to.
		String[] tables = {"GROUPSET_ACL", "SETMBR", "GROUPSET"};
		for (String table : tables) {
			String sql = "DELETE FROM "+sbdb.DBTableName(table)+" WHERE grpset_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, ID);
				pStmt.executeUpdate();
			}
		}
	}

	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// Only allowed when the model is not connected.
		if (sbdb != null && sbdb.isConnected())
			throw new SBException("Attempt to set analyst on connected database for group set: "+this);
		audit.setAnalyst(analyst.getUsrID());
	}

	/**
	 * Written as read by SBdb.parseTxGroupSet; the groups themselves are written as TaxonGroup
	 * elements of the document, so only their IDs are given here.
	 */
	public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		// The name is written twice, as an attribute and as a SetName element.
		out.write(ind+"<GroupSet Name=\""+SB.getXMLstring(name)+"\">\n");
		out.write(ind2+"<SetName>"+SB.getXMLstring(name)+"</SetName>\n");
		out.write(ind2+"<SetID>"+ID+"</SetID>\n");
		if (descr != null)
			out.write(ind2+"<Description>"+SB.getXMLstring(descr)+"</Description>\n");
		out.write(ind2+"<Ordered>"+isOrdered+"</Ordered>\n");
		audit.writeXML(out, indent + 3);
		// Only group IDs are written, in set order.
		for (int grpID : groupIDs)
			out.write(ind2+"<Group GroupID=\""+grpID+"\"/>\n");
		out.write(ind+"</GroupSet>\n");
	}

	public int getID() {return ID;}
	public String getName() {return name;}
	public String getDescr() {return descr;}
	public int getProjID() {return projID;}
	public boolean isOrdered() {return isOrdered;}

	/**
	 * Case is ignored, so "abc" and "ABC" compare equal.
	 */
	@Override
	public int compareTo(TxGroupSet rhs) {return name.compareToIgnoreCase(rhs.name);}

	@Override
	public String toString() {return name;}
}
