/*
 * Holds one lithology interval of a well, from its top to its base depth, and keeps it in step
 * with an SBILITH row. An interval is made NOTSTORED, either directly, by copying another
 * interval, or through Builder. store inserts the row and marks it STORED, and delete in LithBase
 * removes it through deleteRow by top depth. writeDEX and toString give text forms of the same
 * depths and lithology.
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
 * A lithology over a depth interval of a well (SBILITH).
 */
public class LithInterval extends LithBase
{
	double baseDepth;

	/**
	 * Leaves status at LithBase's UNKNOWN, so store inserts nothing until the status is set to
	 * NOTSTORED.
	 */
	LithInterval(SBdb db)
	{
		super(db);
	}

	LithInterval(SBdb db, double topDepth, double baseDepth, Lithology lithology)
	{
		super(db);
		this.topDepth = topDepth;
		this.baseDepth = baseDepth;
		this.desc = lithology;
		status = NOTSTORED;
	}

	/**
	 * Copies an interval into this well and stores it.
	 */
	LithInterval(SBdb db, int wellID, LithInterval rhs) throws SQLException
	{
		// store only writes when the database is connected; otherwise the copy stays NOTSTORED.
		this(db, rhs.topDepth, rhs.baseDepth, rhs.desc);
		store(wellID);
	}

	public double getBaseDepth()
	{
		return baseDepth;
	}

	/**
	 * True if this interval ends where other begins.
	 */
	boolean isNeighbourAbove(LithInterval other)
	{
		// Depths within 0.001 of each other count as equal; for example, a base of 100.0005
		// touches a top of 100.0.
		return Math.abs(baseDepth - other.topDepth) < 0.001;
	}

	/**
	 * True if this interval begins where other ends.
	 */
	boolean isNeighbourBelow(LithInterval other)
	{
		return Math.abs(topDepth - other.baseDepth) < 0.001;
	}

	/**
	 * Top and base depth in whole centimetres.
	 */
	@Override
	public String getSortEntry()
	{
		// Example: top 12.5 and base 20.5 give "   1250-   2050"; the cast truncates fractions of
		// a centimetre.
		String base = "" + ((int) (baseDepth * 100));
		while (base.length() < 7) base = ' ' + base;
		return super.getSortEntry() + "-" + base;
	}

	@Override
	void store(int wellID) throws SQLException
	{
		if (status != NOTSTORED || !db.isConnected())
			return;
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
				+ db.DBTableName("SBILITH") + " (well_id,top_depth,base_depth,lith_id) VALUES (?,?,?,?)")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, topDepth);
			stmt.setDouble(3, baseDepth);
			// A missing lithology is stored as SQL NULL instead of an ID.
			if (desc != null)
				stmt.setInt(4, desc.getLithID());
			else
				stmt.setNull(4, Types.INTEGER);
			stmt.executeUpdate();
		}
		status = STORED;
	}

	@Override
	void deleteRow(Connection connection, int wellID) throws SQLException
	{
		// Matches any row of the well whose top depth lies strictly within 0.001 of this one,
		// whatever its base or lithology.
		try (PreparedStatement stmt = connection.prepareStatement(db.modQuery("DELETE FROM "
				+ db.DBTableName("SBILITH") + " WHERE well_id=? AND top_depth>? AND top_depth<?")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, topDepth - 0.001);
			stmt.setDouble(3, topDepth + 0.001);
			stmt.executeUpdate();
		}
	}

	@Override
	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		out.write("[LITHOLOGY " + SB.getDepthString(topDepth, units, 2).trim() + "]" + eol);
		out.write("Top = " + SB.getDepthString(topDepth, units, 2).trim() + eol);
		out.write("Base = " + SB.getDepthString(baseDepth, units, 2).trim() + eol);
		out.write("Lithology = " + getLithCode() + eol);
		out.write(eol);
	}

	@Override
	public String toString()
	{
		return super.toString() + " - " + SB.getDepthString(baseDepth, 'M', 2).trim();
	}

	public static class Builder extends LithBase.Builder
	{
		final double baseDepth;

		public Builder(SBdb db, double topDepth, Lithology lithology, double baseDepth)
		{
			super(db, topDepth, lithology);
			this.baseDepth = baseDepth;
		}

		/**
		 * A builder for interval with another lithology.
		 */
		public static Builder copyOf(LithInterval interval, Lithology lithology)
		{
			// Keeps the interval's database and depths; build then gives a new NOTSTORED interval
			// that is not yet in the database.
			return new Builder(interval.db, interval.topDepth, lithology, interval.baseDepth);
		}

		public double getBaseDepth()
		{
			return baseDepth;
		}

		@Override
		public LithInterval build()
		{
			return new LithInterval(db, topDepth, baseDepth, lithology);
		}
	}
}
