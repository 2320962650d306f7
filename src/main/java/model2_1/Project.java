package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import util.SB;
import util.SBObservable;
import util.SBPermissionException;

/**
 *
 * Represents a well list taken from a project: see {@link ProjectList}
 * 
 */
public class Project extends SBObservable implements Comparable {
	/**
	 * Equality and hashing use only this ID, so two instances with the same ID are equal whatever
	 * their names.
	 */
	private final int ID;
	private String name;
	private Audit audit;
	
	Project (int projID, String name, Audit audit) {
		assert projID > 0;
		assert name != null && !name.isEmpty();
		assert audit != null;
		
		this.ID = projID;
		this.name = name;
		this.audit = audit;
	}
	
	Project (SBdb sbdb, int projID) throws SQLException {
		this.ID = projID;
		
		String sql = "SELECT name,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName("SBWLLST")+" WHERE id="+projID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				// Surrounding spaces are removed from the stored name before it is kept.
				this.name = rs.getString("name").trim();
				this.audit = new Audit(rs);
			}
		}
		if (this.name == null) this.name = "<none>";
	}
	public String getName () {return this.name;}
	Date getUpdated () {return this.audit.updated;}
	
	/**
	 * Updates the name of this project, adjusting audit information as well 
	 * @param sbdb Current database session.
	 * @param name New name: NOTE: updates audit details
	 * @throws SQLException Update failed, database problem
	 * @throws SBPermissionException User does not have update permissions
	 */
	public void update (SBdb sbdb, String name) throws SQLException, SBPermissionException {
		if (name == null || name.isEmpty()) throw new IllegalArgumentException("Attempt to change project name to "+name);
		if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Audit changes are made on a copy. Fields are replaced only after the UPDATE
			// succeeds, so a failed update leaves this object as it was.
			Audit temp = new Audit(this.audit);
			String sql = "UPDATE "+sbdb.DBTableName("SBWLLST")+" SET name="+SB.DBString(name)+","+temp.sqlUpdate(sbdb, stmt,false)+" WHERE id="+this.ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			this.name = name;
			this.audit = temp;
			this.setChanged();
		}
	}
	
	/**
	 * Updates only the audit for this project.
	 * @param sbdb The current database session
	 * @throws SQLException Database problem
	 */
	void updateAudit(SBdb sbdb)  throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Same copy-then-swap rule as update: the in-memory audit changes only after the row
			// is written.
			Audit temp = new Audit(this.audit);
			String sql = "UPDATE "+sbdb.DBTableName("SBWLLST")+" SET "+temp.sqlUpdate(sbdb, stmt,false)+" WHERE id="+this.ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			this.audit = temp;
			this.setChanged();
		}
	}
	/**
	 * Takes the name and a separate copy of the audit from rhs. The ID stays the same and nothing
	 * is written to the database.
	 */
	void copy (Project rhs) {
		this.name = rhs.name;
		this.audit = new Audit(rhs.audit);
	}
	
	public int  getID() {return this.ID;}
	
	@Override
	public String toString () {return this.name;}
	
	/**
	 * Attempts to store this project in the database
	 * @param sbdb Database in question
	 * @throws SQLException Database error
	 * @throws SBPermissionException Lack of write permission
	 */
	void store(SBdb sbdb) throws SQLException, SBPermissionException {
		// The row key comes from this object, so a positive ID and a non-empty name are required
		// before inserting.
		if (this.name == null || this.name.isEmpty()) throw new IllegalStateException ("Attempt to store well list with no name");
		if (this.ID <= 0) throw new IllegalStateException("Attempt to store well list with illegal ID: "+this.ID);
		if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "INSERT INTO "+sbdb.DBTableName("SBWLLST")+" (ID,name,"+Audit.sqlFieldString()+") VALUES ("+this.ID+","+SB.DBString(this.name)+","+this.audit.sqlInsert(sbdb, stmt)+")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	/**
	 * Deletes this project entirely from the database, members first.
	 * @param sbdb Database in question
	 * @throws SQLException Database problem
	 * @throws SBPermissionException Caller does not have write access
	 */
	void delete(SBdb sbdb) throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		// Member rows in SBWLMB are removed before the list row in SBWLLST, so no member rows are
		// left for a deleted list ID.
		String sql = "DELETE FROM "+sbdb.DBTableName("SBWLMB")+" WHERE id="+this.ID;
		try(Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "DELETE FROM "+sbdb.DBTableName("SBWLLST")+" WHERE id="+this.ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	/**
	 * Orders by name ignoring case, for example "alpha" before "Beta". Any object that is not a
	 * Project compares as 0.
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof Project) {
			return this.name.compareToIgnoreCase(((Project) o).name);
		}
		else {return 0;}
	}

	@Override
	public int hashCode() {
		// Based on ID only, to match equals. For example, ID 3 gives 97*5+3 = 488.
		int hash = 5;
		hash = 97 * hash + this.ID;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Requires the exact same class, so a subclass instance never equals a plain Project.
		if (this.getClass() != obj.getClass()) return false;
		final Project other = (Project) obj;
		return this.ID == other.ID;
	}

}
