/*
 * Holds a well's deviation survey, either the actual survey or the planned one as set by isPlan,
 * as a list of points ordered by drilled depth. load fills the list from WELLTVD for one well and
 * marks each point stored. add keeps the depth order and also writes new points while the database
 * is connected. getStatus combines the status of every point, and writeDEX exports the points as a
 * text section.
 */
package model2_1;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SB;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * The deviation survey of a well, actual or planned, in ascending drilled depth.
 */
public class TVDList
{
	private final SBdb sbdb;
	private final boolean isPlan;
	private final List<TVDepth> list = new ArrayList<>();

	public TVDList(SBdb sbdb, boolean isPlan)
	{
		this.sbdb = sbdb;
		this.isPlan = isPlan;
	}

	public List<TVDepth> getList()
	{
		return list;
	}

	/**
	 * The merged status of the points.
	 */
	public Color getStatus()
	{
		// Starts from UNKNOWN, so an empty list reports UNKNOWN.
		Color status = SbugsStatus.UNKNOWN;
		for (TVDepth tvd : list)
			status = MergeStatus.merge(status, tvd.status);
		return status;
	}

	public void load(int wellID) throws SQLException
	{
		// Cleared first, so loading again replaces the points instead of adding to them.
		list.clear();
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT ddepth,tvdepth,incrvs FROM " + sbdb.DBTableName("WELLTVD")
				+ " WHERE well_id=? AND isplan=? ORDER BY ddepth")))
		{
			stmt.setInt(1, wellID);
			// WELLTVD keeps actual and planned points for a well in the same table, told apart by
			// this Y/N flag.
			stmt.setString(2, isPlan ? "Y" : "N");
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				TVDepth tvd = new TVDepth(rs.getDouble("ddepth"), rs.getDouble("tvdepth"), rs.getDouble("incrvs"));
				tvd.status = SbugsStatus.STORED;
				list.add(tvd);
			}
		}
	}

	/**
	 * Adds the point in drilled depth order, storing it for the well on a connected database.
	 */
	void add(TVDepth tvd, int wellID) throws SQLException
	{
		// Only points not yet stored are written, and only while connected; otherwise the point is
		// just added to the list with its status unchanged.
		if (tvd.status == SbugsStatus.NOTSTORED && sbdb.isConnected())
		{
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
					+ sbdb.DBTableName("WELLTVD") + " (well_id,ddepth,tvdepth,incrvs,isplan) VALUES (?,?,?,?,?)")))
			{
				stmt.setInt(1, wellID);
				stmt.setDouble(2, tvd.ddepth);
				stmt.setDouble(3, tvd.tvdepth);
				stmt.setDouble(4, tvd.incrvs);
				stmt.setString(5, isPlan ? "Y" : "N");
				stmt.executeUpdate();
			}
			tvd.status = SbugsStatus.STORED;
		}
		// Counts every point at or above the new depth, so a new point goes after equal depths:
		// with depths 100, 200, 200, 300, a new 200 gets index 3 and sits before 300.
		int insertPoint = 0;
		for (TVDepth t : list)
		{
			if (t.ddepth > tvd.ddepth)
				break;
			insertPoint++;
		}
		list.add(insertPoint, tvd);
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		// The heading is "[TVD]" for the actual survey or "[TVD PLAN]" for the plan; a blank line
		// closes the section.
		out.write("[TVD" + (isPlan ? " PLAN" : "") + "]" + eol);
		for (TVDepth tvd : list)
			out.write(SB.getDepthString(tvd.ddepth, units, 2).trim() + " "
					+ SB.getDepthString(tvd.tvdepth, units, 2).trim() + " "
					+ SB.getDepthString(tvd.incrvs, units, 2).trim() + eol);
		out.write(eol);
	}
}
