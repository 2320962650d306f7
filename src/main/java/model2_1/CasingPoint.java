package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * One casing point of a well: the depth of the casing shoe and the casing diameter.
 */
public class CasingPoint implements SbugsStatus, SortEntry
{
	private final double depth;
	private final String diameter;
	private Audit audit = new Audit();
	/**
	 * Status of this casing point
	 */
	Color status = NOTSTORED;

	/**
	 * New casing point with status not stored.
	 */
	public CasingPoint(double depth, String diameter)
	{
		this.depth = depth;
		this.diameter = diameter;
	}

	/**
	 * Copies a casing point of another database into db. A connected db stores it; a workspace
	 * copy keeps the status of the source.
	 */
	CasingPoint(SBdb db, SBdb sourceDb, int wellID, CasingPoint sourcePoint) throws SQLException, SBException
	{
		depth = sourcePoint.depth;
		diameter = sourcePoint.diameter;
		audit = new Audit(db, sourceDb, sourcePoint.audit);
		if (db.isConnected())
			store(db, wellID);
		else
			status = sourcePoint.status;
	}

	/**
	 * A workspace casing point read from XML written by writeXML, not stored.
	 */
	CasingPoint(SBdb ws, Element xml) throws ParseException, SQLException, SBException
	{
		depth = DepthUtils.parseDepthString(xml.getChildTextNormalize("Depth"));
		diameter = xml.getChildText("Diameter");
		if (xml.getChild("Audit") != null)
			audit = new Audit(ws, xml.getChild("Audit"));
	}

	public double getDepth()
	{
		return depth;
	}

	public String getDiameter()
	{
		return diameter;
	}

	@Override
	public Color getStatus()
	{
		return status;
	}

	@Override
	public String toString()
	{
		return diameter + " @ " + depth;
	}

	/**
	 * Inserts the point if it is not stored yet.
	 */
	public void store(SBdb db, int wellID) throws SQLException
	{
		if (status != NOTSTORED)
			return;
		try (Statement auditStmt = db.getDatabase().createStatement();
				PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
						+ db.DBTableName("CASING") + " (well_id,depth,diam," + Audit.sqlFieldString()
						+ ") VALUES (?,?,?," + audit.sqlInsert(db, auditStmt) + ")")))
		{
			stmt.setInt(1, wellID);
			stmt.setDouble(2, depth);
			stmt.setString(3, diameter);
			stmt.executeUpdate();
		}
		status = STORED;
	}

	/**
	 * Depth in whole centimetres, padded to 7 characters.
	 */
	@Override
	public String getSortEntry()
	{
		String entry = "" + ((int) (depth * 100));
		while (entry.length() < 7) entry = ' ' + entry;
		return entry;
	}

	@Override
	public boolean isFuncEquivalent(SortEntry e)
	{
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		out.write("[CASING " + SB.getDepthString(depth, units, 2).trim() + "]" + eol);
		out.write("Depth = " + SB.getDepthString(depth, units, 2).trim() + eol);
		out.write("Diameter = " + diameter + eol);
		out.write(eol);
	}

	void writeXML(BufferedWriter out, int indent, char units) throws IOException
	{
		String ind1 = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind1 + "<Casing>\n");
		out.write(ind2 + "<Depth>" + SB.getDepthString(depth, units, 2) + "</Depth>\n");
		out.write(ind2 + "<Diameter>" + SB.getXMLstring(diameter) + "</Diameter>\n");
		audit.writeXML(out, indent + 3);
		out.write(ind1 + "</Casing>\n");
	}
}
