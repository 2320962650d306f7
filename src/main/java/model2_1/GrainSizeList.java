/*
 * Holds one well's depth and grain-size pairs and moves them to and from the SBGS table. load
 * clears the list and refills it in ascending depth from the query. store deletes all of the
 * well's SBGS rows and then inserts one row per element, in list order, so the table ends up
 * matching the list.
 */
package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The grain sizes of a well by depth (SBGS), in ascending depth.
 */
public class GrainSizeList extends ArrayList<GrainSizeList.GrainSize>
{
	/**
	 * The grain size at one depth.
	 */
	public static class GrainSize
	{
		final double depth;
		final double grainSize;

		GrainSize(double depth, double grainSize)
		{
			this.depth = depth;
			this.grainSize = grainSize;
		}
	}

	void load(SBdb sbdb, int wellID) throws SQLException
	{
		// Clearing first stops a repeated load from appending duplicate rows.
		clear();
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT depth,grain_size FROM " + sbdb.DBTableName("SBGS") + " WHERE well_id=? ORDER BY depth")))
		{
			stmt.setInt(1, wellID);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				add(new GrainSize(rs.getDouble("depth"), rs.getDouble("grain_size")));
		}
	}

	/**
	 * Replaces the stored grain sizes of the well with this list.
	 */
	void store(SBdb sbdb, int wellID) throws SQLException
	{
		// Deleting before inserting drops rows that are no longer in the list; an empty list
		// leaves the well with no SBGS rows.
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"DELETE FROM " + sbdb.DBTableName("SBGS") + " WHERE well_id=?")))
		{
			stmt.setInt(1, wellID);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"INSERT INTO " + sbdb.DBTableName("SBGS") + " (well_id,depth,grain_size) VALUES (?,?,?)")))
		{
			for (GrainSize gs : this)
			{
				stmt.setInt(1, wellID);
				stmt.setDouble(2, gs.depth);
				stmt.setDouble(3, gs.grainSize);
				stmt.executeUpdate();
			}
		}
	}
}
