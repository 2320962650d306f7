/*
 * Lists the lithology translation schemes of a database by ID, and deletes a scheme together with
 * its translations.
 */
package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A lithology translation scheme (LTHTRNSCH, with its translations in SBLTHTRN).
 */
public class LithTrnScheme
{
	private final int schID;

	private LithTrnScheme(int schID)
	{
		this.schID = schID;
	}

	public int getID()
	{
		return schID;
	}

	static LinkedList<LithTrnScheme> loadSchemes(SBdb sbdb) throws SQLException
	{
		LinkedList<LithTrnScheme> schemes = new LinkedList<>();
		// Without a connection the list is empty; otherwise the IDs come in ascending order.
		if (!sbdb.isConnected())
			return schemes;
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT sch_id FROM " + sbdb.DBTableName("LTHTRNSCH") + " ORDER BY sch_id")))
		{
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				schemes.add(new LithTrnScheme(rs.getInt("sch_id")));
		}
		return schemes;
	}

	/**
	 * Deletes the scheme and its translations.
	 */
	static void delete(SBdb sbdb, int schID) throws SQLException
	{
		// Translations go first, so no SBLTHTRN rows are left behind for a scheme row that is
		// already gone; each table gets its own statement.
		for (String table : new String[] { "SBLTHTRN", "LTHTRNSCH" })
		{
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
					"DELETE FROM " + sbdb.DBTableName(table) + " WHERE sch_id=?")))
			{
				stmt.setInt(1, schID);
				stmt.executeUpdate();
			}
		}
	}
}
