package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Hands out the next free ID of a table's ID column. With a CONTROL table the next ID of each
 * table/column pair is kept there (names in upper case, next_id being the value the next call
 * hands out); a pair without a row starts one past the table's highest ID. Without a CONTROL
 * table the next ID is always one past the table's highest ID.
 */
class NextControl
{
	private final boolean useControlTable;

	/**
	 * @param useControlTable true if the database has a CONTROL table
	 */
	NextControl(boolean useControlTable)
	{
		this.useControlTable = useControlTable;
	}

	/**
	 * Gets the next ID for the given table and column and moves the counter on.
	 * @param stmt statement whose connection is used
	 */
	synchronized int nextControl(SBdb sbdb, String tableName, String columnName, Statement stmt) throws SQLException
	{
		final String table = tableName.toUpperCase(Locale.ENGLISH);
		final String column = columnName.toUpperCase(Locale.ENGLISH);
		if (!useControlTable)
			return maxID(sbdb, table, column, stmt) + 1;

		final String control = sbdb.DBTableName("CONTROL");
		try (PreparedStatement select = stmt.getConnection().prepareStatement(sbdb.modQuery(
				"SELECT next_id FROM " + control + " WHERE table_name=? AND column_name=?"))) {
			select.setString(1, table);
			select.setString(2, column);
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				int id = rs.getInt("next_id");
				rs.close();
				try (PreparedStatement update = stmt.getConnection().prepareStatement(sbdb.modQuery(
						"UPDATE " + control + " SET next_id=? WHERE table_name=? AND column_name=?"))) {
					update.setInt(1, id + 1);
					update.setString(2, table);
					update.setString(3, column);
					update.executeUpdate();
				}
				return id;
			}
			rs.close();
		}
		int id = maxID(sbdb, table, column, stmt) + 1;
		try (PreparedStatement insert = stmt.getConnection().prepareStatement(sbdb.modQuery(
				"INSERT INTO " + control + " (table_name,column_name,next_id) VALUES (?,?,?)"))) {
			insert.setString(1, table);
			insert.setString(2, column);
			insert.setInt(3, id + 1);
			insert.executeUpdate();
		}
		return id;
	}

	private static int maxID(SBdb sbdb, String table, String column, Statement stmt) throws SQLException
	{
		ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT max(" + column + ") AS maxid FROM " + sbdb.DBTableName(table)));
		int max = rs.next() ? rs.getInt("maxid") : 0;
		rs.close();
		return max;
	}
}
