package model2_1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import util.SBObservable;

/**
 * An object of a table whose rows carry an access-control mask (column acm) and an access list
 * (table &lt;table&gt;_ACL: the ID column, user_id and acm, the rights the list gives the user).
 * <p>
 * acm 0 leaves the object open to everyone. Bit 1 lets only the users whose list entry has bit 1
 * read it (only where the constructor allows reading to be restricted), bit 2 lets only the users
 * whose list entry has bit 2 change it, and bit 128 locks it against every change. A read-only user
 * changes nothing, and a super user (privilege bit 64) passes the access lists but not a lock. In a
 * workspace (no connection) everything may be read and changed.
 */
public abstract class SBRestrictable extends SBObservable
{
	private static final int READ = 1;
	private static final int WRITE = 2;
	private static final int LOCKED = 128;
	private static final int SUPER_USER = 64;

	private final String table;
	private final String idColumn;
	private final boolean readRestrictable;
	private int acm = 0;

	/**
	 * @param table table of the object, which has the column acm and the access list table_ACL
	 * @param idColumn ID column of the table and of the access list
	 * @param readRestrictable true if the access list may also hide the object from reading
	 */
	protected SBRestrictable(String table, String idColumn, boolean readRestrictable)
	{
		this.table = table;
		this.idColumn = idColumn;
		this.readRestrictable = readRestrictable;
	}

	/**
	 * @return the ID of the object in its table, 0 if not stored
	 */
	public abstract int getID();

	public int getAcm() { return acm; }

	public void setAcm(int acm) { this.acm = acm; }

	/**
	 * @return true unless the current user of the connected database is read-only
	 */
	public static boolean canWrite(SBdb sbdb)
	{
		if (!sbdb.isConnected())
			return true;
		Userdef user = sbdb.getUser();
		return user != null && !user.isReadOnly();
	}

	/**
	 * @param full true for a sentence (e.g. for an exception), false for a short phrase (e.g. for a tool tip)
	 * @return the reason a read-only user may not change data
	 */
	public static String getDeniedReason(boolean full)
	{
		return full ? "You have read-only access to the database, so you cannot change data." : "Read-only access";
	}

	/**
	 * Reads the current acm of the object from its table and checks the user's access list entry.
	 * @param stmt statement whose connection is used, or null
	 */
	public boolean canRead(SBdb sbdb, Statement stmt) throws SQLException
	{
		if (!readRestrictable || !sbdb.isConnected() || isSuperUser(sbdb))
			return true;
		if ((loadAcm(sbdb, stmt) & READ) == 0)
			return true;
		return (getUserAcm(sbdb, stmt) & READ) != 0;
	}

	/**
	 * Reads the current acm of the object from its table and checks the user's access list entry.
	 * @param stmt statement whose connection is used, or null
	 */
	public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException
	{
		if (!canWrite(sbdb))
			return false;
		if (!sbdb.isConnected())
			return true;
		int mask = loadAcm(sbdb, stmt);
		if ((mask & LOCKED) != 0)
			return false;
		if (isSuperUser(sbdb) || (mask & (WRITE | READ)) == 0)
			return true;
		int userAcm = getUserAcm(sbdb, stmt);
		if (readRestrictable && (mask & READ) != 0 && (userAcm & READ) == 0)
			return false;
		return (mask & WRITE) == 0 || (userAcm & WRITE) != 0;
	}

	/**
	 * Why the current user may not change this object (after canWrite has said no).
	 * @param objectName what the object is, e.g. "well"
	 * @param full true for a sentence (e.g. for an exception), false for a short phrase (e.g. for a tool tip)
	 */
	public String getDeniedReason(SBdb sbdb, String objectName, boolean full)
	{
		return getDeniedReason(sbdb, "change", objectName, full);
	}

	/**
	 * Why the current user may not change this object (after canWrite has said no).
	 * @param action what was refused, e.g. "add sample to"
	 * @param objectName what the object is, e.g. "well"
	 * @param full true for a sentence (e.g. for an exception), false for a short phrase (e.g. for a tool tip)
	 */
	public String getDeniedReason(SBdb sbdb, String action, String objectName, boolean full)
	{
		String cause;
		if (!canWrite(sbdb))
			cause = "you have read-only access to the database";
		else if ((acm & LOCKED) != 0)
			cause = "the " + objectName + " is locked";
		else
			cause = "you do not have write access to the " + objectName;
		if (!full)
			return Character.toUpperCase(cause.charAt(0)) + cause.substring(1);
		return "Cannot " + action + " (" + objectName + " " + getID() + "): " + cause + ".";
	}

	private static boolean isSuperUser(SBdb sbdb)
	{
		return sbdb.getUser() != null && (sbdb.getUser().getPriv() & SUPER_USER) != 0;
	}

	private static Connection getConnection(SBdb sbdb, Statement stmt) throws SQLException
	{
		return stmt != null ? stmt.getConnection() : sbdb.getDatabase();
	}

	/**
	 * Refreshes acm from the table; an object not stored keeps the acm it has.
	 */
	private int loadAcm(SBdb sbdb, Statement stmt) throws SQLException
	{
		if (getID() <= 0)
			return acm;
		try (PreparedStatement ps = getConnection(sbdb, stmt).prepareStatement(sbdb.modQuery(
				"SELECT acm FROM " + sbdb.DBTableName(table) + " WHERE " + idColumn + "=?"))) {
			ps.setInt(1, getID());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				acm = rs.getInt("acm");
		}
		return acm;
	}

	/**
	 * @return the rights the access list gives the current user, 0 if none
	 */
	private int getUserAcm(SBdb sbdb, Statement stmt) throws SQLException
	{
		if (getID() <= 0)
			return 0;
		int userAcm = 0;
		try (PreparedStatement ps = getConnection(sbdb, stmt).prepareStatement(sbdb.modQuery(
				"SELECT acm FROM " + sbdb.DBTableName(table + "_ACL") + " WHERE " + idColumn + "=? AND user_id=?"))) {
			ps.setInt(1, getID());
			ps.setInt(2, sbdb.getUserID());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				userAcm |= rs.getInt("acm");
		}
		return userAcm;
	}
}
