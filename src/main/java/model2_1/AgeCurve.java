package model2_1;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsLink;

/**
 * A simple class representing a single age curve, or time series.
 */

public class AgeCurve extends SBObservable implements Comparable, SbugsLink {
	
	//Simple class to hold values - the 'trace' is a list of these.
	public static class AgeCurveValue
	{
		double age;
		double value;
		
		public double getAge() {
			return age;
		}
		public double getValue() {
			return value;
		}
	}
	
	public static final int STYLE_SOLID = 0;
	public static String[] styles = {"Solid"};
	
	private int curveID;
	private List<AgeCurveValue> trace;
	private int schID;
	private String title;
	private String units;
	private Double oldest;
	private Double youngest;
	private Color colour;
	private float lineWidth;
	private int style;
	private String fileName;
	private Audit audit;
	private AgeCurve link;	
	
	/**
	 * Class constructor, from a text file; each usable line must consist of at least two tokens,
	 * read as consecutive pairs of time and value.  Values may be delimited by space, comma,
	 * semicolon or tab.  Lines with fewer than two tokens are skipped.
	 * @param file the file to read from
	 * @throws IOException if the file can't be opened, or set-up correctly
	 */
	public AgeCurve(File file, String title, String units, Color colour, int style, float lineWidth, int schID) throws IOException
	{
		trace = new LinkedList<AgeCurveValue>();
		this.title = title;
		this.units = units;
		this.style = style;
		this.lineWidth = lineWidth;
		this.schID = schID;
		this.colour = colour;
		
		// This is the only constructor that sets fileName, so curves built any other way report
		// null from getFilename.
		fileName = file.getPath();
		String buff;
		// Every pair of tokens on a line becomes one point, so "1 2 3 4" gives (1,2) and (3,4).
		// Points parsed before a bad number on the same line are kept. youngest and oldest stay
		// null here and are worked out on first use.
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			while((buff = in.readLine()) != null) {
				if(buff.trim().length() == 0)
					continue;
	
				StringTokenizer tok = new StringTokenizer(buff, " ,;\t");
				if(tok.countTokens() < 2)
					continue;
				
				try {
					while(tok.countTokens() >= 2) {
						AgeCurveValue val = new AgeCurveValue();
						val.age = Double.parseDouble(tok.nextToken());
						val.value = Double.parseDouble(tok.nextToken());
						trace.add(val);
					}
				}
				catch(NumberFormatException ex)
				{
					System.out.println("Number format exception in : " + buff);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Class constructor, from a time-series pulled out of a TSCreator type file
	 * @param curve the curve read from the TSCreator file
	 */
	public AgeCurve(TSCreatorReader.TSCCurve curve, String units, Color colour, int style, float lineWidth, int schID)
	{
		trace = new LinkedList<AgeCurveValue>();
		this.schID = schID;
		this.title = curve.name;
		this.units = units;
		this.lineWidth = lineWidth;
		this.colour = colour;
		this.style = style;
		AgeCurveValue value;
		for(TSCreatorReader.TSCPoint point : curve.points)
		{
			value = new AgeCurveValue();
			value.age = point.age;
			// Age bounds are tracked while loading, so getYoungest and getOldest need no later
			// pass over the trace.
			if(youngest == null || value.age < youngest)
				youngest = value.age;
			if(oldest == null || value.age > oldest)
				oldest = value.age;
			value.value = point.value;
			trace.add(value);

		}
	}

	/**
	 * Class constructor, from a database record, and existing set of trace values
	 * @throws SQLException
	 */
	AgeCurve(SBdb db, int curveID, int schID, String title, String units, float lineWidth, Color colour, int style, Audit audit) throws SQLException
	{
		trace = new LinkedList<AgeCurveValue>();
		this.curveID = curveID;
		this.schID = schID;
		this.title = title;
		this.units = units;
		this.lineWidth = lineWidth;
		this.colour = colour;
		this.style = style;
		this.audit = audit;
		
		// ORDER BY age keeps the trace in ascending age, which getValue relies on when it looks
		// for the points either side of an age.
		final String sql = "SELECT age, trace_value FROM " + 
			db.DBTableName("AGE_TRACE") + " WHERE curve_id=" + curveID + " ORDER BY age"; 
		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));

			while(rs.next()) {
				AgeCurveValue value = new AgeCurveValue();
				double age = rs.getDouble("age");
				value.age = age;
				if(youngest == null || age < youngest)
					youngest = age;
				if(oldest == null || age > oldest)
					oldest = age;
				value.value = rs.getDouble("trace_value");
				trace.add(value);
			}
		}
	}
	
	/**
	 * Load all available age curves from the database
	 * @param db the database to load from
	 * @param ageCurves the list to append the loaded age curves to
	 * @throws SQLException
	 */
	static void loadAll(SBdb db, List ageCurves) throws SQLException
	{
		final String sql = "SELECT curve_id, sch_id, title, units, linewidth, red, green, blue, style," + 
			Audit.sqlFieldString() + " FROM " + db.DBTableName("AGE_CURVE");
		try (Statement stmt = db.getDatabase().createStatement()){
			String title, units;
			int curveID, schID, red, green, blue, style;
			Color colour;
			float lineWidth;
			Audit audit;
			
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while(rs.next()) {
				curveID = rs.getInt("curve_id");
				schID = rs.getInt("sch_id");
				title = rs.getString("title");
				units = rs.getString("units");
				lineWidth = rs.getFloat("linewidth");
				red = rs.getInt("red");
				green = rs.getInt("green");
				blue = rs.getInt("blue");
				colour = new Color(red, green, blue);
				style = rs.getInt("style");
				audit = new Audit(rs);
				// Each curve runs its own trace query, so loading n curves takes n + 1 queries.
				ageCurves.add(new AgeCurve(db, curveID, schID, title, units, lineWidth, colour, style, audit));
			}
		}
	}
	
	/**
	 * Store the given curve in the database; the age curve trace is stored in
	 * another table - so this actually carries out two sets of database
	 * updates.
	 * @param db the database to write into
	 * @throws SQLException
	 * @throws SBPermissionException if we don't have permission to write to this database
	 */
	void store(SBdb db) throws SQLException, SBPermissionException
	{
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		audit = new Audit();
		// The new ID is taken before either insert, so the curve row and all its trace rows share
		// it.
		curveID = db.nextControl("AGE_CURVE", "CURVE_ID");
		try (Statement stmt = db.getDatabase().createStatement()){
			String sql = "INSERT INTO " + db.DBTableName("AGE_CURVE") +  " ( curve_id, sch_id, title, units, linewidth, " +
					"red, green, blue, style," + Audit.sqlFieldString() + ") VALUES (";
			sql += curveID + "," +
				schID + "," + 
				SB.DBString(title) + "," + SB.DBString(units) + "," + lineWidth + "," +
				colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + "," + style + "," + 
				audit.sqlInsert(db, stmt) + ")";
			stmt.executeUpdate(db.modQuery(sql));
		}
		
		String sql = "INSERT INTO " + db.DBTableName("AGE_TRACE") + " (curve_id, age, trace_value) VALUES (" +
			curveID + ",?,?)";
		try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))){
			for(AgeCurveValue value : trace)
			{
				pStmt.setDouble(1, value.age);
				pStmt.setDouble(2, value.value);
				// A failed trace row is logged and ends the store with its exception.
				try {
					pStmt.executeUpdate();
				} catch(SQLException sqle) {
					System.out.println("SQL Exception " + sqle.getMessage() + " while inserting value: " + value.age + "," + value.value);
					throw sqle;
				}
			}
		}
	}
	
	/**
	 * Update attributes stored in the database, but not the trace itself
	 * @param db the database to write into
	 * @throws SBException for invalid input
	 * @throws SQLException
	 * @throws SBPermissionException if we don't have permission to write to this database
	 */
	public void updateAttributes(SBdb db) throws SBException, SQLException, SBPermissionException
	{
		// Curves that were never stored or loaded have a curveID of 0, so there is no row to
		// update and the call does nothing.
		if(curveID <= 0)
			return;
		
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		try (Statement stmt = db.getDatabase().createStatement()) {
			String sql = "UPDATE " + db.DBTableName("AGE_CURVE") + " SET sch_id=" + schID + ",title=" + SB.DBString(title) + 
				",units=" + SB.DBString(units) + ",linewidth=" + lineWidth + 
				",red=" + colour.getRed() + ",green=" + colour.getGreen() + ",blue=" + colour.getBlue() + 
				",style=" + style + "," + audit.sqlUpdate(db, stmt, false);
			sql += " WHERE curve_id=" + curveID;
			stmt.executeUpdate(db.modQuery(sql));
		}
		
		// Observers are notified only after the UPDATE has run.
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Remove this age curve from the database
	 * @param db the database to delete from
	 * @throws SQLException
	 * @throws SBPermissionException if we don't have permission to write to this database
	 */
	void delete(SBdb db) throws SQLException, SBPermissionException
	{
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		// Trace rows are removed before the curve row, so no AGE_TRACE row is left pointing at a
		// curve_id that no longer exists.
		try (Statement stmt = db.getDatabase().createStatement()){
			String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE") + " WHERE curve_id=" + curveID;
			stmt.executeUpdate(db.modQuery(sql));

			sql = "DELETE FROM " + db.DBTableName("AGE_CURVE") + " WHERE curve_id=" + curveID;
			stmt.executeUpdate(db.modQuery(sql));
		}
	}
	
	/**
	 * Delete the given row from this age curve
	 * @param db the database to delete from
	 * @param curveValue the value to delete
	 * @throws SQLException
	 * @throws SBPermissionException if we don't have permission to write to this database
	 */
	public void deleteRow(SBdb db, AgeCurveValue curveValue) throws SQLException, SBPermissionException
	{
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		try (Statement stmt = db.getDatabase().createStatement()){
			// Ages are matched within 0.001 either side rather than exactly, since stored doubles
			// may not compare equal; for age 12.5 this deletes rows with age between 12.499 and
			// 12.501.
			String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE") + " WHERE curve_id=" + curveID + " AND age > " + 
				(curveValue.age - 0.001) + " AND age < " + (curveValue.age + 0.001);
			stmt.executeUpdate(db.modQuery(sql));
		}
		// The list entry is removed by identity after the database rows, and cached youngest and
		// oldest are not recalculated.
		trace.remove(curveValue);
		
		setChanged();
	}
	
	/**
	 * Get the showable title of this age curve
	 * @return the showable title
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Give this age curve a showable title
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Get the displayable units of this age curve
	 * @return the displayable units
	 */
	public String getUnits()
	{
		return units;
	}
	
	/**
	 * Give this age curve a displayable unit
	 * @param units the units to set
	 */
	public void setUnits(String units)
	{
		this.units = units;		
	}
	
	/**
	 * Get the age of the youngest point in the dataset
	 * @return the age of the youngest point, or null if there are no points in the dataset
	 */
	public Double getYoungest()
	{
		// The bound is cached once found, so later changes to the trace are not reflected here. It
		// stays null while the trace is empty.
		if(youngest == null)
			setYoungest();
		
		return youngest;
	}
	
	/**
	 * Find the dataset point which is youngest
	 */
	private void setYoungest()
	{
		for(AgeCurveValue val: trace)
		{
			if(youngest == null || val.age < youngest)
				youngest = val.age;
		}
	}

	/**
	 * Get the age of the oldest point in the dataset
	 * @return the age of the oldest point, or null if there are no points in the dataset
	 */
	public Double getOldest()
	{
		// Cached the same way as getYoungest, and null while the trace is empty.
		if(oldest == null)
			setOldest();
		
		return oldest;
	}

	/**
	 * Find the dataset point which is oldest
	 */
	private void setOldest()
	{
		for(AgeCurveValue val: trace)
		{
			if(oldest == null || val.age > oldest)
				oldest = val.age;
		}
	}

	/**
	 * Get the minimum value in the dataset, over the given age range (so we can find the 
	 * minimum over a viewport range)
	 * @param minAge only consider points older than this age
	 * @param maxAge only consider points younger than this age
	 * @return the minimum value
	 */
	public double getMin(Double minAge, Double maxAge)
	{
		Double min = null;
		for(AgeCurveValue val: trace)
		{
			// The range filter applies only when both bounds are given, and both ends are
			// inclusive; if either is null every point counts.
			if(minAge != null && maxAge != null && (val.age < minAge || val.age > maxAge))
				continue;
			
			if(min == null || val.value < min)
				min = val.value;
		}
		
		return min == null ? Double.NaN : min;
	}

	/**
	 * Get the maximum value in the dataset, over the given age range (so we can find the 
	 * maximum over a viewport range)
	 * @param minAge only consider points older than this age
	 * @param maxAge only consider points younger than this age
	 * @return the maximum value
	 */
	public double getMax(Double minAge, Double maxAge)
	{
		Double max = null;
		for(AgeCurveValue val: trace)
		{
			// Same filtering rule as getMin.
			if(minAge != null && maxAge != null && (val.age < minAge || val.age > maxAge))
				continue;
			
			if(max == null || val.value > max)
				max = val.value;
		}
		
		return max == null ? Double.NaN : max;
	}

	/**
	 * Get the workspace series collection that this age curve is associated with
	 * @return the identity number of the workspace series collection
	 */
	public int getSchID()
	{
		return schID;
	}

	/**
	 * Set the workspace series collection for this age curve
	 * @param schID the identity number to set
	 */
	public void setSchID(int schID)
	{
		this.schID = schID;
	}
	
	/**
	 * Get the filename the age curve is loaded from (if any)
	 * @return the filename, or null if none is present
	 */
	public String getFilename()
	{
		return fileName;
	}
	
	/**
	 * Get the list of values from the trace that this age curve represents
	 * @return the list of age curve value points
	 */
	public List<AgeCurveValue> getTrace()
	{
		return trace;
	}

	/**
	 * Set the colour used to display this age curve
	 * @param colour the colour to set
	 */
	public void setColour(Color colour)
	{
		this.colour = colour;		
	}
	
	/**
	 * Get the colour used to display this time-series
	 * @return the colour
	 */
	public Color getColour()
	{
		return colour;		
	}

	/**
	 * Get the thickness in pixels of the lines used to display the age curve
	 * @return the line width
	 */
	public float getLineWidth()
	{
		return lineWidth;
	}
	
	/**
	 * Set the thickness in pixels of the lines used to display the age curve
	 * @param lineWidth the line width
	 */
	public void setLineWidth(float lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	/**
	 * Set the way the age curve is displayed
	 * @param style as one of the STYLE_* constants
	 */
	public void setStyle(int style)
	{
		this.style = style;
	}
	
	/**
	 * Get the way the age curve is displayed
	 * @return the style as one of the STYLE_* constants
	 */
	public int getStyle()
	{
		return style;
	}

	/**
	 * Get the identity number of the time series, only valid on stored instances
	 * @return the identity number of the time series
	 */
	public int getCurveID()
	{
		return curveID;
	}
	
	/**
	 * get the name of the age curve to display in lists etc.
	 * @return the name of the age curve
	 */
	public String toString()
	{
		// Concatenation turns a null title into the string "null" rather than returning null.
		return "" + title;
	}

	/**
	 * Given an age, find the corresponding value on our age curve; return 0 if we don't have
	 * any points either side of the age of interest
	 * @param age the age to find the matching value for
	 * @return the values, or 0 if no matching points found
	 */
	public double getValue(double age)
	{
		AgeCurveValue before = null, after = null;
		
		AgeCurveValue n;
		Iterator<AgeCurveValue> it = trace.iterator();
		// This scan assumes the trace is in ascending age: before ends as the last point younger
		// than age, and after is the first point older.
		while(it.hasNext()) {
			n = it.next();
			if(n.age < age)
				before = n;
			else {
				// A point within 0.01 of the requested age is returned as it is, without
				// interpolation.
				if(Math.abs(n.age - age) < 0.01)
					return n.value;
			    if(n.age > age) {
					after = n;
					break;
			    }
		    }
	    }
		
		// Linear interpolation: with before (10, 2), after (20, 6) and age 15, the result is 2 + 5
		// × (4 / 10) = 4. Ages before the first point or after the last give 0.
		if(before != null && after != null) 
			return before.value + (age - before.age) * ((after.value - before.value) / (after.age - before.age));
		
		return 0;
	}
	
	/**
	 * Used to order things - just lexical order on titles
	 */
	public int compareTo(Object rhs)
	{
		// Compares against rhs.toString(), which for another AgeCurve is its title, ignoring case.
		return title.compareToIgnoreCase(rhs.toString());
	}
	
	/**
	 * Make a copy of this age curve (without an ID etc.) deep enough to store a new copy's
	 * trace values in a new database.
	 * @param rhs
	 */
	private AgeCurve(AgeCurve rhs)
	{
		// Points are copied one by one, so the new trace can change without affecting rhs.
		// curveID, schID, audit, fileName and link are not copied, and the age bounds are
		// recomputed on demand.
		trace = new LinkedList<AgeCurveValue>();
		title = rhs.title;
		units = rhs.units;
		style = rhs.style;
		lineWidth = rhs.lineWidth;
		colour = rhs.colour;

		AgeCurveValue valCopy;
		for(AgeCurveValue value : rhs.trace)
		{
			valCopy = new AgeCurveValue();
			valCopy.age = value.age;
			valCopy.value = value.value;
			trace.add(valCopy);
		}
	}

	/**
	 * Blank constructor - for the private use of the XML loader
	 * @see #parseXML(SBdb, Element)
	 */
	private AgeCurve()
	{
		trace = new LinkedList<AgeCurveValue>();
	}	
	
	/**
	 * Copy this age curve, and its associated time series, from the database
	 * to a workspace
	 * @param ws the workspace to copy into
	 * @param db the database to copy from
	 * @return the new age curve
	 * @throws SQLException
	 * @throws SBException
	 */
	AgeCurve copyToWorkspace(SBdb ws, SBdb db) throws SQLException, SBException
	{
		// The curve must be the instance held by db under its own ID, which stops a copy being
		// made from a stale or foreign object.
		if(db.getAgeCurve(curveID) != this)
			throw new IllegalArgumentException("Illegal AgeCurve copy");
		
		AgeCurve copy = new AgeCurve(this);
		// A workspace copy keeps the database ID.
		copy.curveID = curveID;
		audit.fillWorkspace(db, ws);
		copy.audit = new Audit(audit);
		return copy;
	}

	/**
	 * Copy this age curve, and its associated time series, from a workspace
	 * into the database
	 * @param ws the workspace to copy from
	 * @param db the database to copy into
	 * @return the new age curve
	 * @throws SQLException
	 * @throws SBException
	 */
	public AgeCurve copyToDatabase(SBdb ws, SBdb db) throws SQLException, SBException
	{
		if(ws.getAgeCurve(curveID) != this)
			throw new IllegalArgumentException("Illegal AgeCurve copy");
		
		// The copy keeps curveID 0 here, so a later store gives it a fresh ID in the target
		// database.
		AgeCurve copy = new AgeCurve(this);
		copy.audit = new Audit(db, ws, audit);
		return copy;
	}
	
	/**
	 * Write this age curve out to an XML file
	 * @param out the stream to write to
	 * @param indent the level to indent the output (make it easier to read for humans)
	 * @throws IOException
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException
	{
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<AgeCurve Name=\"" + SB.getXMLstring(title) + "\">\n");
		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind + "<CurveID>" + curveID + "</CurveID>\n");
		out.write(ind + "<Title>" + SB.getXMLstring(title) + "</Title>\n");
		out.write(ind + "<Units>" + SB.getXMLstring(units) + "</Units>\n");
		// Properties are written as "style|lineWidth|colour", and parseXML reads them back in the
		// same order.
		String propertiesString = style + "|" + lineWidth + "|" + ColourUtils.getColourString(colour);
		out.write(ind + "<Properties>" + SB.getXMLstring(propertiesString) + "</Properties>\n");
		audit.writeXML(out, indent + 3);
		
		// Ages and values are written with %s, so the Double string form round-trips through
		// Double.parseDouble.
		String rowString = ind + "<Row Age=\"%s\" Value=\"%s\"/>\n";
		for(AgeCurveValue row: trace)
			out.write(String.format(rowString, row.age, row.value));
		
		out.write(ind1 + "</AgeCurve>\n");
	}
	
	/**
	 * Create an AgeCurve from XML, by parsing an XML element representing
	 * an age curve
	 * @param ws the workspace database being loaded into
	 * @param el the xml element to be parsed
	 * @return the newly parsed age curve
	 * @throws ParseException
	 * @throws SQLException
	 * @throws SBException
	 */
	static AgeCurve parseXML(SBdb ws, Element el) throws ParseException, SQLException, SBException
	{
		// Loading from XML is only meant for a workspace that is not connected.
		assert !ws.isConnected();
		
		AgeCurve curve = new AgeCurve();
		curve.title = el.getChildText("Title");
		curve.units = el.getChildText("Units");
		curve.curveID = Integer.parseInt(el.getChildText("CurveID"));
		String properties = el.getChildText("Properties");
		// The bar is escaped because split takes a regular expression.
		String[] props = properties.split("\\|");
		// With anything other than three parts, style, lineWidth and colour are left at their
		// defaults of 0, 0.0 and null.
		if(props.length == 3)
		{
			curve.style = Integer.parseInt(props[0]);
			curve.lineWidth = Float.parseFloat(props[1]);
			curve.colour = ColourUtils.getColour(props[2]);
		}
		curve.audit = new Audit(ws, el.getChild("Audit"));
		
		AgeCurveValue value;
		for(Element row : el.getChildren("Row"))
		{
			value = new AgeCurveValue();
			value.age = Double.parseDouble(row.getAttributeValue("Age"));
			// The age bounds are tracked here as rows are read, so they are ready before the first
			// get call.
			if(curve.youngest == null || curve.youngest > value.age)
				curve.youngest = value.age;
			if(curve.oldest == null || curve.oldest < value.age)
				curve.oldest = value.age;
			value.value= Double.parseDouble(row.getAttributeValue("Value"));
			
			curve.trace.add(value);
		}

		return curve;
	}

	@Override
	public AgeCurve getLink() {
		return link;
	}

	public void setLink(AgeCurve link) {
		this.link = link;
	}

	/**
	 * Set the analyst recorded in the audit details
	 * @param analyst
	 */
	void setAnalyst(Userdef analyst) {
		// Only the analyst's ID is stored in the audit, and it is not written to the database
		// here.
		audit.setAnalyst(analyst.getUsrID());
	}

}
