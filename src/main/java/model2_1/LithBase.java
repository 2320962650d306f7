package model2_1;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Interpreted lithology of a well at a depth: an interval (SBILITH) or a qualifier (SBQLITH).
 */
public abstract class LithBase implements SbugsStatus, SortEntry
{
	final SBdb db;
	double topDepth;
	Lithology desc;
	Color status = UNKNOWN;

	LithBase(SBdb db)
	{
		this.db = db;
	}

	public double getTopDepth()
	{
		return topDepth;
	}

	public Lithology getLithology()
	{
		return desc;
	}

	/**
	 * The lithology ID, 0 when there is no lithology.
	 */
	public int getLithCode()
	{
		return desc != null ? desc.getLithID() : 0;
	}

	@Override
	public Color getStatus()
	{
		return status;
	}

	/**
	 * Top depth in whole centimetres, padded to 7 characters.
	 */
	@Override
	public String getSortEntry()
	{
		String entry = "" + ((int) (topDepth * 100));
		while (entry.length() < 7) entry = ' ' + entry;
		return entry;
	}

	@Override
	public boolean isFuncEquivalent(SortEntry e)
	{
		return getClass() == e.getClass() && getSortEntry().equals(e.getSortEntry());
	}

	/**
	 * Inserts this entry if it is not stored yet.
	 */
	abstract void store(int wellID) throws SQLException;

	/**
	 * Deletes the stored row; with a null statement one is made, if the database is connected.
	 */
	void delete(int wellID, Statement stmt) throws SQLException, SBException
	{
		if (stmt == null && !db.isConnected())
			return;
		deleteRow(stmt != null ? stmt.getConnection() : db.getDatabase(), wellID);
		status = NOTSTORED;
	}

	abstract void deleteRow(Connection connection, int wellID) throws SQLException;

	abstract void writeDEX(FileWriter out, String eol, char units) throws IOException;

	@Override
	public String toString()
	{
		return (desc != null ? desc.getDescr() : "") + " @ " + SB.getDepthString(topDepth, 'M', 2).trim();
	}

	/**
	 * Builds a lithology entry from its top depth and lithology.
	 */
	public abstract static class Builder
	{
		final SBdb db;
		final double topDepth;
		final Lithology lithology;

		Builder(SBdb db, double topDepth, Lithology lithology)
		{
			this.db = db;
			this.topDepth = topDepth;
			this.lithology = lithology;
		}

		public double getTopDepth()
		{
			return topDepth;
		}

		public Lithology getLithology()
		{
			return lithology;
		}

		public abstract LithBase build();
	}
}
