/*
 * Holds one lithology qualifier of a well at a single depth, with its type, alignment and
 * horizontal plot position, and keeps it in step with an SBQLITH row. Like an interval, a copy
 * starts NOTSTORED, store inserts it, and deleteRow removes it for LithBase.delete.
 */
package model2_1;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import util.SB;

/**
 * A lithology qualifier at a depth of a well (SBQLITH), drawn at a plot position.
 */
public class LithQualifier extends LithBase
{
	/**
	 * Qualifier type and alignment, one character each.
	 */
	char qType;
	char alignment;
	float xPlotPos;

	LithQualifier(SBdb db)
	{
		super(db);
	}

	/**
	 * Copies a qualifier into this well and stores it.
	 */
	LithQualifier(SBdb db, int wellID, LithQualifier rhs) throws SQLException
	{
		// All fields are copied before store, since the insert writes each of them; a disconnected
		// database leaves the copy NOTSTORED.
		super(db);
		topDepth = rhs.topDepth;
		desc = rhs.desc;
		qType = rhs.qType;
		alignment = rhs.alignment;
		xPlotPos = rhs.xPlotPos;
		status = NOTSTORED;
		store(wellID);
	}

	@Override
	void store(int wellID) throws SQLException
	{
		if (status != NOTSTORED || !db.isConnected())
			return;
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
				+ db.DBTableName("SBQLITH") + " (well_id,top_depth,type,alignment,plotpos,lith_id)"
				+ " VALUES (?,?,?,?,?,?)")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, topDepth);
			// Each single-character field is written as a one-character string.
			stmt.setString(3, String.valueOf(qType));
			stmt.setString(4, String.valueOf(alignment));
			stmt.setFloat(5, xPlotPos);
			if (desc != null)
				stmt.setInt(6, desc.getLithID());
			else
				stmt.setNull(6, Types.INTEGER);
			stmt.executeUpdate();
		}
		status = STORED;
	}

	@Override
	void deleteRow(Connection connection, int wellID) throws SQLException
	{
		// Type and alignment are matched as well as depth, so qualifiers of other types or
		// alignments at the same depth stay; plot position and lithology are not matched.
		try (PreparedStatement stmt = connection.prepareStatement(db.modQuery("DELETE FROM "
				+ db.DBTableName("SBQLITH") + " WHERE well_id=? AND top_depth>? AND top_depth<?"
				+ " AND type=? AND alignment=?")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, topDepth - 0.001);
			stmt.setDouble(3, topDepth + 0.001);
			stmt.setString(4, String.valueOf(qType));
			stmt.setString(5, String.valueOf(alignment));
			stmt.executeUpdate();
		}
	}

	@Override
	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		out.write("[QUALIFIER " + SB.getDepthString(topDepth, units, 2).trim() + "]" + eol);
		out.write("Depth = " + SB.getDepthString(topDepth, units, 2).trim() + eol);
		// Lithology prints 0 when the qualifier has none.
		out.write("Type = " + qType + eol);
		out.write("Alignment = " + alignment + eol);
		out.write("Position = " + xPlotPos + eol);
		out.write("Lithology = " + getLithCode() + eol);
		out.write(eol);
	}
}
