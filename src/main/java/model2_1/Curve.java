package model2_1;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;

/** Representation of a single log curve
 */
public class Curve implements SortEntry
{
	private final SBdb db;		// pointer to the database, for handling links, mostly
	public static class CurveValue
	{
		double depth;
		double value;

		public double getDepth()
		{
			return depth;
		}
		public double getValue()
		{
			return value;
		}
	}

	private List<CurveValue> trace = new LinkedList<>();
	
	private int curveID;
	private final String abr;
	private final String mnem;
	private Double top, base;
	private String fileName;
	private Audit audit;
	private String comments;
	

	/********************************************************************
	 * create from database (probably via Curves, the list owner)
	 * @param db
	 * @param curveID
	 * @param abr
	 * @param curve_mnem
	 * @param fileName
	 * @param comments
	 * @param curveAudit
	 * @throws SQLException 
	 */
	Curve(SBdb db, int curveID, String abr, String curve_mnem, String fileName, String comments, Audit curveAudit) throws SQLException
	{
		this.db = db;
		this.curveID = curveID;
		this.abr = abr;
		this.mnem = curve_mnem;
		this.fileName = fileName;
		this.comments = comments;
		this.audit = curveAudit;

		// ORDER BY makes the trace ascending in depth.
		String sql = "SELECT depth, trace_value FROM "+db.DBTableName("LOG_TRACE")+" WHERE curve_id="+ curveID + " ORDER BY depth";
		try (Statement stmt = db.getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next())
			{
				CurveValue value = new CurveValue();
				value.depth = rs.getDouble("depth");
				if (top == null || top > value.depth)
					top = value.depth;
				if (base == null || base < value.depth)
					base = value.depth;
				value.value = rs.getDouble("trace_value");
				trace.add(value);
			}
		}
	}
	
	/** Duplicate a copy curve
	 * Most of the work now happens when the curve is added to the database
	 * @param db
	 * @param curve
	 */
	public Curve(SBdb db, Curve curve) throws SQLException
	{
		this.db = db;
		// When copying into another database, a linked LogDef in the source database replaces abr
		// with the abr of the link.
		if (db != curve.db && curve.db != null && curve.db.getLogDef(curve.abr).getLink() != null)
			abr = curve.db.getLogDef(curve.abr).getLink().getAbr();
		else
			abr = curve.abr;
		
		// The source ID is kept until store() assigns a new one.
		this.curveID = curve.curveID;		
		this.trace = new LinkedList<CurveValue>();
		for (CurveValue value : curve.trace)
		{
			CurveValue newValue = new CurveValue();
			newValue.depth = value.depth;
			newValue.value = value.value;
			trace.add(newValue);
		}
		this.top = curve.top;
		this.base = curve.base;
		this.mnem = curve.mnem;
		this.fileName = curve.fileName;
		this.comments = curve.comments;
	}
	
	/**
	 * The live list is returned. Changes made through it do not update top and base.
	 */
	public List<CurveValue> getTrace()
	{
		return trace;
	}
	
	/*******************************************************************
	 * Create new curve from opened LogFile. Note that the database entries are
	 * not created until the curve is added to the database via the store() method
	 * 
	 * @param db
	 *            database
	 * @param logFile
	 *            opened absolute log file
	 * @param units
	 *            output units (feet or meter)
	 * @param logDef
	 *            log definition of the curve
	 * @param nCurve
	 *            index of curve to import
	 * @param depthFilter
	 *            filter to use on depth
	 * @param sectionType
	 * @param comments
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Curve(SBdb db,
			LogFile logFile,
			char units,
			LogDef logDef,
			int nCurve,
			float depthFilter,
			char sectionType,
			String comments) throws FileNotFoundException, IOException
	{
		this.db = db;
		this.abr = logDef.toString();
		this.mnem = logFile.getMnem(nCurve);
		this.fileName = logFile.getPath();
		this.comments = comments;
		double lastDepth = 0.0;
		CurveValue lastValue = null;
		for (LogFile.LogValue logFileValue : logFile.getRecords())
		{
			double depth = logFileValue.depth;
			// A record is kept only when its raw depth differs by more than depthFilter from the
			// last kept raw depth, before unit conversion. With filter 0.1 and depths 100.0,
			// 100.05, 100.2, only 100.0 and 100.2 are kept. lastDepth starts at 0.0, so a first
			// record within depthFilter of zero is dropped.
			if (Math.abs(depth - lastDepth) > depthFilter)
			{
				CurveValue value = new CurveValue();
				value.depth = DepthUtils.convToM(depth, units, sectionType);
				value.value = logFileValue.values[nCurve];
				// Values within 0.001 of the file's null value count as missing and are not
				// stored.
				if (Math.abs(value.value - logFile.nullValue) > 0.001) // skip
																			// null values
				{
					// Inserting at the head when depth falls turns a file written in steadily
					// decreasing depth into an ascending trace. A file with mixed order stays
					// unsorted.
					if (lastValue != null && value.depth < lastValue.depth)
						trace.add(0, value);		// handles consistently reversed depth order
					else
						trace.add(value);
					if (top == null || value.depth < top)
						top = value.depth;
					if (base == null || value.depth > base)
						base = value.depth;
				}
				// Records whose value is null still advance lastDepth and lastValue, so they take
				// part in filtering and order detection.
				lastDepth = depth;
				lastValue = value;
			}
		}
	}
	
	/** Save curve to database
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void store(final SBdb db, int wellID) throws SQLException, SBException
	{
		this.audit = new Audit();
		// Each store() takes a fresh ID and audit. The LOG_CURVE row is inserted before the trace
		// rows.
		this.curveID = db.nextControl("LOG_CURVE", "CURVE_ID");
		String sql;
		Statement stmt = db.getDatabase().createStatement();		
		sql = "INSERT INTO "+db.DBTableName("LOG_CURVE")+" (curve_id,well_id,abr,curve_mnem,filename,comments,"+ Audit.sqlFieldString()+") VALUES ("
				+curveID+","+wellID+ "," + SB.DBString(abr)+","+ SB.DBString(mnem)+","+ SB.DBString(fileName)+","+ SB.DBString(comments)+","+audit.sqlInsert(db, stmt)+")";	
		try
		{
			stmt.executeUpdate(db.modQuery(sql));
		}
		finally
		{
			stmt.close();
		}

		sql = "INSERT INTO "+db.DBTableName("LOG_TRACE")+" (curve_id, depth, trace_value) VALUES ("+curveID+",?,?)";
		try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
		{
			for (CurveValue value : trace)
			{
				pStmt.setDouble(1, value.depth);
				pStmt.setDouble(2, value.value);
				pStmt.addBatch();
			}
	
			final int[] recordsUpdated = pStmt.executeBatch();		
			int nInserted = 0, nError = 0, nNoInfo = 0;
			for (int i : recordsUpdated)
			{
				// Positive counts are inserted rows and EXECUTE_FAILED marks a failure. Any other
				// count, such as SUCCESS_NO_INFO, is treated as no information.
				if (i > 0)		// successfully inserted
					nInserted++;
				else if (i == Statement.EXECUTE_FAILED)
					nError++;
				else 
					nNoInfo++;
			}
			System.out.println("Number of rows affected: "+recordsUpdated.length+", Inserted: "+nInserted + ", Error: "+nError + ", No Info: "+nNoInfo);
			// An exception is thrown only when every entry failed. Partial failures are only
			// printed.
			if (recordsUpdated.length > 0 && nError == recordsUpdated.length)
				throw new SBException("Database error: no log_curve values saved");
		}
	}
	
	/** Delete curve data from database
	 * @param db
	 * @throws SQLException
	 */
	void delete(SBdb db) throws SQLException
	{
		if (curveID <= 0)
			throw new IllegalStateException("Invalid curve ID: "+curveID);
		Statement stmt = db.getDatabase().createStatement();
		String sql = "DELETE FROM "+db.DBTableName("LOG_TRACE")+" WHERE curve_id=" + curveID;
		try
		{
			// Trace rows are deleted before the curve row that they reference by curve_id.
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM "+db.DBTableName("LOG_CURVE")+" WHERE curve_id=" + curveID;
			stmt.executeUpdate(db.modQuery(sql));
		}
		finally
		{
			stmt.close();
		}
	}
	
	void deleteRows(SBdb db, Collection<CurveValue> toDelete) throws SQLException
	{
		try (Statement stmt = db.getDatabase().createStatement())
		{
			for (CurveValue curveValue : toDelete)
			{
				// Rows are matched within ±0.01 of the depth because doubles are compared. Depth
				// 1500.25 deletes stored rows of this curve in the open range 1500.24 to 1500.26.
				String sql = "DELETE FROM "+db.DBTableName("LOG_TRACE")+" WHERE curve_id=" + curveID
						+ " AND depth > " + (curveValue.depth - 0.01)
						+ " AND depth < " + (curveValue.depth + 0.01);
				stmt.executeUpdate(db.modQuery(sql));
			}
		}
		// CurveValue does not override equals, so only the same objects held in trace are removed.
		// toDelete must therefore come from getTrace().
		trace.removeAll(toDelete);
		// If the trace is now empty, top and base become null.
		setDepthRange();
	}
	
	/** Recalculate the depth range
	 * 
	 */
	private void setDepthRange()
	{
		base = null;
		top = null;
		for (CurveValue value : trace)
		{
			if (top == null || value.depth < top)
				top = value.depth;
			if (base == null || value.depth > base)
				base = value.depth;
		}
	}

	public Double getTopDepth() { return top; }
	public Double getBaseDepth() { return base; }
	public String getAbr() { return abr; }
	public String getMnem() { return mnem; }
	public String getFilename() { return fileName; }
	public String getComments() { return comments; }
	
	int getID() { return curveID; }
	
	/** UPdate comments
	 * nothing updated if comments are not changed
	 * @param newComments
	 * @param sbdb
	 * @throws SQLException 
	 */
	void updateComments(String newComments, SBdb sbdb) throws SQLException
	{
		if (SB.equal(newComments, this.comments))
			return;
		String sql = "UPDATE "+sbdb.DBTableName("LOG_CURVE")+" set comments="+SB.DBString(newComments) + " WHERE curve_id="+curveID;
		try (Statement stmt = sbdb.getDatabase().createStatement())
		{
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		// The cached comments change only after the update succeeds.
		comments = newComments;		// if there wasn't an exception
	}
	
	/********************************************************************
	 * Write an XML fragment for the curve
	 * @param out
	 * @param indent
	 * @throws IOException
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException
	{
		final String ind1 = SB.getXMLIndent(indent);
		out.write(ind1+"<WirelineLog LogDef=\""+abr+"\">\n");
		String ind = SB.getXMLIndent(indent+3);
		out.write(ind+"<CurveID>"+curveID+"</CurveID>\n");
		out.write(ind+"<Mnemonic>"+SB.getXMLstring(mnem)+"</Mnemonic>\n");
		if (comments != null && ! comments.isEmpty())
			out.write(ind+"<Comments>"+SB.getXMLstring(comments)+"</Comments>\n");
		// %s formats the boxed Double with Double.toString, so parseXML reads back the same value.
		final String rowString = ind+"<Row Depth=\"%s\" Value=\"%s\"/>\n";
		for (CurveValue row : trace)
		{
			out.write(String.format(rowString, row.depth, row.value));
		}
		out.write(ind1+"</WirelineLog>\n");
	}
	
	/** Create new curve from XML data
	 * does not do rows
	 * @param db
	 * @param abr
	 * @param mnem
	 */
	private Curve(SBdb db, String abr, String mnem)
	{
		this.db = db;
		this.abr = abr;
		this.mnem = mnem;
	}
	/** Get curve from XML
	 * @param db
	 * @param el
	 * @return the parsed curve
	 */
	static Curve parseXML(SBdb db, Element el)
	{
		// Rows keep document order. top and base are taken from them, and the ID comes from the
		// XML.
		assert ! db.isConnected();
		Curve curve = new Curve(db, el.getAttributeValue("LogDef"), el.getChildText("Mnemonic"));
		String str;
		if ((str = el.getChildText("Comments")) != null)
			curve.comments = str;
		// A missing CurveID makes parseInt throw a NumberFormatException.
		curve.curveID = Integer.parseInt(el.getChildText("CurveID"));
		for (Element row : el.getChildren("Row"))
		{
			CurveValue value = new CurveValue();
			value.depth = Double.parseDouble(row.getAttributeValue("Depth"));
			if (curve.top == null || curve.top > value.depth)
				curve.top = value.depth;
			if (curve.base == null || curve.base < value.depth)
				curve.base = value.depth;
			value.value = Double.parseDouble(row.getAttributeValue("Value"));
			curve.trace.add(value);
		}
		return curve;
	}

	/** function equivalent if abr and depth range is the same
	 * 
	 */
	@Override
	public String getSortEntry()
	{
		// The key holds depth in truncated thousandths, left-padded to 7 characters, and a missing
		// depth counts as 0. A top of 12.3 and a base of 1234.5678 give "<abr>  12300-1234567".
		// Depths of 10000 or more are not padded.
		String topString = "" + ((top != null) ? ((int) (top * 1000)) : 0);
		while (topString.length() < 7)
			topString = " " + topString;
		String baseString = "" + (base != null ? ((int) (base * 1000)) : 0);
		while (baseString.length() < 7)
			baseString = " " + baseString;
		return getLinkAbr() + topString + "-" + baseString;
	}
	
	
	/** return abr or Link abr
	 * throws IllegalStateException if the LogDefs cannot be read
	 * @return
	 */
	private String getLinkAbr()
	{
		try
		{
			// The checked SQLException is wrapped so the method can be used inside getSortEntry.
			return db.getLogDef(abr).getLink() != null ? db.getLogDef(abr).getLink().getAbr() : abr;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("LogDefs not loaded", e);
		}
	}

	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException
	{
		// Curves are equivalent only if they have the same linked abr and the same top and base to
		// the truncated thousandth.
		return e.getSortEntry().equals(getSortEntry());
	}

	/** get descriptive string 
	 * 
	 */
	public String toString(char units, char sectionType)
	{
		String name = getLinkAbr();
		// The range is shown only when the trace was non-empty.
		if (top != null && base != null)
			name += " ("+SB.getDepthString(top, units, 2, sectionType).trim()+" - "+ SB.getDepthString(base, units, 2, sectionType).trim()+")";
		return name;
	}
}
