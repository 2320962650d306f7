/*
 * LogDef keeps the drawing settings of one log abbreviation and moves them between three forms:
 * LOGDEF rows (load reads them all, store inserts, update rewrites by abr, delete removes), the
 * pipe-separated properties string (the String constructor parses it, getProperties builds it),
 * and XML (writeXML wraps the properties string, parseXML rebuilds from it). Database writes
 * happen only while the owning SBdb is connected, and each checks first that the user is not
 * read-only, throwing SBPermissionException otherwise. store and update share setValues, which
 * binds abr last so it fills the INSERT's final column and the UPDATE's WHERE alike.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBPermissionException;

/**
 * Definition of a wireline log (a LOGDEF row): how curves with this abbreviation are drawn.
 * <p>
 * Its properties string is "abr|title|units|minval|maxval|asLog|backColour|lineColour|penStyle|
 * traceStyle|penWidth|wrapTrace|symbol", the colours as "r,g,b"; panel templates keep log
 * definitions in this form.
 */
public class LogDef
{
	/**
	 * Null for definitions built from a properties string and for workspace copies; isStored is
	 * then false, so store, delete and updateCurveAbr return without touching any database.
	 */
	private final SBdb sbdb;
	private String abr;
	private String title;
	private String units;
	private float minval, maxval;
	private boolean asLog;
	private Color backColour, lineColour;
	private int penStyle, traceStyle;
	private float penWidth;
	private boolean wrapTrace;
	private int symbol;
	/**
	 * For a workspace copy, the definition of the database it was copied from.
	 */
	private LogDef link = null;

	/**
	 * A new definition; store() writes it to the database.
	 */
	LogDef(SBdb sbdb, String abr, String title, String units, float minval, float maxval, boolean asLog,
			Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol)
	{
		this.sbdb = sbdb;
		this.abr = abr;
		set(title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
	}

	/**
	 * Workspace copy of a database definition, linked to it.
	 */
	LogDef(LogDef rhs)
	{
		// The copy gets a null database, so it never writes by itself; the Color references are
		// shared, which is harmless since java.awt.Color is immutable.
		this(null, rhs.abr, rhs.title, rhs.units, rhs.minval, rhs.maxval, rhs.asLog, rhs.backColour, rhs.lineColour,
				rhs.penStyle, rhs.traceStyle, rhs.penWidth, rhs.wrapTrace, rhs.symbol);
		link = rhs;
	}

	/**
	 * A definition read from its properties string; it belongs to no database.
	 */
	public LogDef(String properties)
	{
		// The limit of -1 keeps trailing empty fields, so a string ending in empty fields still
		// counts 13 parts; a title or units containing "|" adds fields and is rejected by the
		// count below.
		String[] p = properties.split("\\|", -1);
		if (p.length != 13)
			throw new IllegalArgumentException("Invalid log definition: " + properties);
		sbdb = null;
		// Numbers that do not parse throw NumberFormatException, while any boolean text other than
		// "true" (in any case) reads as false.
		abr = p[0];
		set(p[1], p[2], Float.parseFloat(p[3]), Float.parseFloat(p[4]), Boolean.parseBoolean(p[5]),
				ColourUtils.getColour(p[6]), ColourUtils.getColour(p[7]), Integer.parseInt(p[8]), Integer.parseInt(p[9]),
				Float.parseFloat(p[10]), Boolean.parseBoolean(p[11]), Integer.parseInt(p[12]));
	}

	private void set(String title, String units, float minval, float maxval, boolean asLog, Color backColour,
			Color lineColour, int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol)
	{
		this.title = title;
		this.units = units;
		this.minval = minval;
		this.maxval = maxval;
		this.asLog = asLog;
		this.backColour = backColour;
		this.lineColour = lineColour;
		this.penStyle = penStyle;
		this.traceStyle = traceStyle;
		this.penWidth = penWidth;
		this.wrapTrace = wrapTrace;
		this.symbol = symbol;
	}

	public String getAbr() { return abr; }

	public String getTitle() { return title; }

	public LogDef getLink() { return link; }

	public String getProperties()
	{
		// Floats print through Float.toString, e.g. 0.2 as "0.2", which Float.parseFloat reads
		// back to the same value, so the constructor round-trips this string.
		return abr + "|" + title + "|" + units + "|" + minval + "|" + maxval + "|" + asLog + "|"
				+ ColourUtils.getColourString(backColour) + "|" + ColourUtils.getColourString(lineColour) + "|"
				+ penStyle + "|" + traceStyle + "|" + penWidth + "|" + wrapTrace + "|" + symbol;
	}

	/**
	 * Renames the definition in memory only.
	 */
	public void update(String abr, String title)
	{
		// The LOGDEF row keeps the old abbreviation, and a map filled by load stays keyed by it;
		// stored curves are moved separately by updateCurveAbr.
		this.abr = abr;
		this.title = title;
	}

	@Override
	public String toString() { return abr; }

	private boolean isStored()
	{
		// Both checks are needed: a workspace copy has no database, and a database may be
		// disconnected.
		return sbdb != null && sbdb.isConnected();
	}

	/**
	 * Loads all definitions of the connected database into the map, keyed by abbreviation.
	 */
	static void load(SBdb sbdb, HashMap<String, LogDef> map) throws SQLException
	{
		String sql = "SELECT abr,title,units,minval,maxval,aslog,back_colour,line_colour,pen_style,trace_style,"
				+ "pen_width,wrap_trace,symbol FROM " + sbdb.DBTableName("LOGDEF");
		// Closing the statement also closes its ResultSet, so rs needs no separate close.
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// A NULL colour column gives a null colour instead of being parsed.
				String back = rs.getString("back_colour");
				String line = rs.getString("line_colour");
				// aslog and wrap_trace hold 'Y' or 'N'; any other character reads as false.
				LogDef d = new LogDef(sbdb, SB.getDBString(rs, "abr"), rs.getString("title"), rs.getString("units"),
						rs.getFloat("minval"), rs.getFloat("maxval"), SB.getDBChar(rs, "aslog") == 'Y',
						back == null ? null : ColourUtils.getColour(back), line == null ? null : ColourUtils.getColour(line),
						rs.getInt("pen_style"), rs.getInt("trace_style"), rs.getFloat("pen_width"),
						SB.getDBChar(rs, "wrap_trace") == 'Y', rs.getInt("symbol"));
				// A duplicate abbreviation replaces the earlier entry.
				map.put(d.getAbr(), d);
			}
		}
	}

	/**
	 * Inserts the definition into a connected database.
	 */
	void store() throws SQLException, SBPermissionException
	{
		if (!isStored())
			return;
		if (!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		String sql = "INSERT INTO " + sbdb.DBTableName("LOGDEF") + " (title,units,minval,maxval,aslog,back_colour,"
				+ "line_colour,pen_style,trace_style,pen_width,wrap_trace,symbol,abr) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			setValues(stmt);
			stmt.executeUpdate();
		}
	}

	/**
	 * Changes everything but the abbreviation, in the database too if connected.
	 */
	void update(SBdb db, String title, String units, float minval, float maxval, boolean asLog, Color backColour,
			Color lineColour, int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol)
			throws SQLException, SBPermissionException
	{
		// Permission is checked before set, so a refused update leaves every field unchanged; with
		// no connection only the fields in memory change.
		if (db.isConnected() && !SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		set(title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
		// This uses the db argument, not the sbdb field, so a workspace copy with a null sbdb can
		// still be updated.
		if (!db.isConnected())
			return;
		String sql = "UPDATE " + db.DBTableName("LOGDEF") + " SET title=?,units=?,minval=?,maxval=?,aslog=?,back_colour=?,"
				+ "line_colour=?,pen_style=?,trace_style=?,pen_width=?,wrap_trace=?,symbol=? WHERE abr=?";
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
			setValues(stmt);
			stmt.executeUpdate();
		}
	}

	private void setValues(PreparedStatement stmt) throws SQLException
	{
		// The order must match the column lists of both store and update, with abr at 13 for the
		// UPDATE's WHERE abr=?.
		stmt.setString(1, title);
		stmt.setString(2, units);
		stmt.setFloat(3, minval);
		stmt.setFloat(4, maxval);
		// For example, asLog true is stored as "Y", which load reads back through its == 'Y' test.
		stmt.setString(5, asLog ? "Y" : "N");
		stmt.setString(6, backColour == null ? null : ColourUtils.getColourString(backColour));
		stmt.setString(7, lineColour == null ? null : ColourUtils.getColourString(lineColour));
		stmt.setInt(8, penStyle);
		stmt.setInt(9, traceStyle);
		stmt.setFloat(10, penWidth);
		stmt.setString(11, wrapTrace ? "Y" : "N");
		stmt.setInt(12, symbol);
		stmt.setString(13, abr);
	}

	/**
	 * Moves the stored curves of the given abbreviation to this one.
	 */
	void updateCurveAbr(String oldAbr) throws SQLException, SBPermissionException
	{
		if (!isStored())
			return;
		if (!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		// Every LOG_CURVE row carrying oldAbr is given this definition's current abbreviation, so
		// it is meant to run after the in-memory rename.
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("UPDATE " + sbdb.DBTableName("LOG_CURVE") + " SET abr=? WHERE abr=?"))) {
			stmt.setString(1, abr);
			stmt.setString(2, oldAbr);
			stmt.executeUpdate();
		}
	}

	/**
	 * Deletes the definition from a connected database.
	 */
	void delete() throws SQLException, SBPermissionException
	{
		if (!isStored())
			return;
		if (!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("LOGDEF") + " WHERE abr=?"))) {
			stmt.setString(1, abr);
			stmt.executeUpdate();
		}
	}

	/**
	 * Writes a WirelineLogHeader element; read back by parseXML.
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException
	{
		String ind = SB.getXMLIndent(indent);
		out.write(ind + "<WirelineLogHeader Abbreviation=\"" + SB.getXMLstring(abr) + "\">\n");
		// The child element is indented three more columns than its parent.
		out.write(SB.getXMLIndent(indent + 3) + "<Properties>" + SB.getXMLstring(getProperties()) + "</Properties>\n");
		out.write(ind + "</WirelineLogHeader>\n");
	}

	/**
	 * Reads a WirelineLogHeader element written by writeXML into a workspace.
	 */
	static LogDef parseXML(SBdb ws, Element xml)
	{
		// The properties constructor leaves sbdb null, and the field is final, so its values are
		// copied into a second definition bound to the workspace; link stays null.
		LogDef d = new LogDef(xml.getChildText("Properties"));
		return new LogDef(ws, d.abr, d.title, d.units, d.minval, d.maxval, d.asLog, d.backColour, d.lineColour,
				d.penStyle, d.traceStyle, d.penWidth, d.wrapTrace, d.symbol);
	}
}
