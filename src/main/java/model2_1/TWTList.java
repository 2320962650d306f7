/*
 * Keeps a well's two-way-time points sorted by depth, mirroring the WELLTWT rows of that well.
 * load replaces the list and remembers the well; add stores under that remembered well when the
 * database is connected, so load should come first. writeDEX writes the points as a [TWT] section.
 */
package model2_1;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SB;

/**
 * The two-way time curve of a well, in ascending depth.
 */
public class TWTList
{
	private final SBdb sbdb;
	/**
	 * The well last loaded, which add stores to.
	 */
	private int wellID;
	private final List<TWTDepth> list = new ArrayList<>();

	public TWTList(SBdb sbdb)
	{
		this.sbdb = sbdb;
	}

	public List<TWTDepth> getList()
	{
		return list;
	}

	public int getSize()
	{
		return list.size();
	}

	public TWTDepth get(int i)
	{
		return list.get(i);
	}

	public void load(int wellID) throws SQLException
	{
		// add uses this ID, which is 0 until a load.
		this.wellID = wellID;
		list.clear();
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT ddepth,twt FROM " + sbdb.DBTableName("WELLTWT") + " WHERE well_id=? ORDER BY ddepth")))
		{
			stmt.setInt(1, wellID);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				list.add(new TWTDepth(rs.getDouble("ddepth"), rs.getDouble("twt")));
		}
	}

	/**
	 * Adds the point in depth order, storing it for the loaded well on a connected database.
	 */
	void add(TWTDepth twt) throws SQLException
	{
		if (sbdb.isConnected())
		{
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
					+ sbdb.DBTableName("WELLTWT") + " (well_id,ddepth,twt) VALUES (?,?,?)")))
			{
				stmt.setInt(1, wellID);
				stmt.setDouble(2, twt.depth);
				stmt.setDouble(3, twt.twt);
				stmt.executeUpdate();
			}
		}
		// The new point goes after every point of equal or smaller depth, so ties keep insertion
		// order; e.g. depths 10,20,20,30 and a new 20 give index 3.
		int insertPoint = 0;
		for (TWTDepth t : list)
		{
			if (t.depth > twt.depth)
				break;
			insertPoint++;
		}
		list.add(insertPoint, twt);
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		out.write("[TWT]" + eol);
		for (TWTDepth t : list)
			out.write(SB.getDepthString(t.depth, units, 2).trim() + " " + t.twt + eol);
		out.write(eol);
	}
}
