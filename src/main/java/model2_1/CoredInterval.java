/*
 * Represents one cored interval of a well, a CORES row: its top and base depths, its core number
 * and its audit. A STORED/NOTSTORED status guards writes: store inserts only from NOTSTORED, and
 * delete returns the interval to NOTSTORED. Rows are deleted by their top depth within a 0.01
 * tolerance. The sort entry compares intervals by whole-centimetre depths, and writeDEX exports
 * the raw depths and the well-corrected ones.
 */
package model2_1;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * A cored interval of a well (CORES).
 */
public class CoredInterval implements SbugsStatus, SortEntry
{
	private final double topDepth;
	private final double baseDepth;
	private final String corenum;
	private Audit audit = new Audit();
	/**
	 * Holds one of the STORED or NOTSTORED colours.
	 */
	Color status = NOTSTORED;

	/**
	 * Used for rows that already exist, so the status is STORED.
	 */
	CoredInterval(double topDepth, double baseDepth, String corenum, Audit audit)
	{
		this.topDepth = topDepth;
		this.baseDepth = baseDepth;
		this.corenum = corenum;
		this.audit = audit;
		status = STORED;
	}

	/**
	 * Copies a cored interval of another database into db. A connected db stores it; a
	 * workspace copy keeps the status of the source.
	 */
	CoredInterval(SBdb db, SBdb source, int wellID, CoredInterval sourceCore) throws SQLException, SBException
	{
		topDepth = sourceCore.topDepth;
		baseDepth = sourceCore.baseDepth;
		corenum = sourceCore.corenum;
		audit = new Audit(db, source, sourceCore.audit);
		// A connected target stores the copy at once; otherwise it keeps the source's status.
		if (db.isConnected())
			store(db, wellID);
		else
			status = sourceCore.status;
	}

	public double getTopDepth()
	{
		return topDepth;
	}

	public double getBaseDepth()
	{
		return baseDepth;
	}

	/**
	 * The core number, as labelled.
	 */
	public String getCorenum()
	{
		return corenum;
	}

	@Override
	public Color getStatus()
	{
		return status;
	}

	void store(SBdb db, int wellID) throws SQLException
	{
		// Only a NOTSTORED interval is inserted, so repeated calls never add duplicate rows.
		if (status != NOTSTORED)
			return;
		// auditStmt lets sqlInsert build the audit values that are embedded in the SQL.
		try (Statement auditStmt = db.getDatabase().createStatement();
				PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
						+ db.DBTableName("CORES") + " (well_id,top_depth,base_depth,corenum,"
						+ Audit.sqlFieldString() + ") VALUES (?,?,?,?," + audit.sqlInsert(db, auditStmt) + ")")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, topDepth);
			stmt.setDouble(3, baseDepth);
			stmt.setString(4, corenum);
			stmt.executeUpdate();
		}
		status = STORED;
	}

	void delete(SBdb db, int wellID) throws SQLException
	{
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("DELETE FROM "
				+ db.DBTableName("CORES") + " WHERE well_id=? AND top_depth>? AND top_depth<?")))
		{
			stmt.setInt(1, wellID);
			// The match uses a window on top depth: for a top of 1234.5, rows with a top strictly
			// between 1234.49 and 1234.51 are deleted.
			stmt.setDouble(2, topDepth - 0.01);
			stmt.setDouble(3, topDepth + 0.01);
			stmt.executeUpdate();
		}
		// NOTSTORED lets a later store insert the interval again.
		status = NOTSTORED;
	}

	/**
	 * Top and base in whole centimetres, each padded to 7 characters.
	 */
	@Override
	public String getSortEntry()
	{
		// Depths are truncated to centimetres: a top of 12.345 gives "   1234" and a base of 15.0
		// gives "   1500", so the entry is "   1234-   1500". The padding makes string order
		// follow numeric order for non-negative values of up to seven digits.
		String top = "" + ((int) (topDepth * 100));
		while (top.length() < 7) top = ' ' + top;
		String base = "" + ((int) (baseDepth * 100));
		while (base.length() < 7) base = ' ' + base;
		return top + "-" + base;
	}

	@Override
	public boolean isFuncEquivalent(SortEntry e)
	{
		// Two entries are equivalent when their centimetre depths match, so depth differences
		// under a centimetre are ignored.
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
	}

	/**
	 * Writes the interval with its depths corrected for the core shift of the well.
	 */
	void writeDEX(FileWriter out, String eol, char units, Well well) throws IOException, SQLException
	{
		out.write("[CORE " + corenum + "]" + eol);
		out.write("Top = " + SB.getDepthString(topDepth, units, 2).trim() + eol);
		out.write("Base = " + SB.getDepthString(baseDepth, units, 2).trim() + eol);
		// The corrected lines pass each depth through the well's core correction and format it
		// with two decimals.
		out.write("Corrected top = "
				+ SB.getDepthString(well.getCorrectedDepth(topDepth), units, 2).trim() + eol);
		out.write("Corrected base = "
				+ SB.getDepthString(well.getCorrectedDepth(baseDepth), units, 2).trim() + eol);
		out.write(eol);
	}
}
