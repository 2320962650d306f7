/*
 * Models one unit of a lithostratigraphic scheme and moves it between the IGD_DICT_LSTRAT table,
 * the XML export and the DEX export. Units are made through Builder: load turns each table row
 * into a builder marked STORED, parse turns an XML element written by writeXML into a builder, and
 * build gives the unit, which load adds to the scheme's list. The outline is kept as two number
 * lists, stored as comma separated text; the upper and lower ages are computed from it rather than
 * stored. When the unit is linked to a unit of another scheme, updateStatusLinkSubclass grades the
 * differences and copyLink takes over the linked unit's values.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

import model2_1.IGDIntervalZone.Boundary;
import util.SB;
import util.SBException;
import util.status.MergeStatus;

/**
 * A unit of a lithostratigraphic scheme (an IGD_DICT_LSTRAT row). Its outline on a chart is given
 * by points of age and lateral position (ages, xs); its upper and lower ages are the least and
 * greatest of the ages. It has a lithology and the kind of boundary at its top and base.
 */
public class LithostratUnit extends IGDUnitBase {

	/**
	 * Cloned on every way in and out, so no caller's array can change the outline.
	 */
	private double[] ages;
	private double[] xs;
	private String abr = "";
	private Color colour = Color.WHITE;
	private int lithology;
	private Boundary uBnd;
	private Boundary lBnd;

	private LithostratUnit(Builder b, int ID, int schID) {
		super(b, schID, ID);
		ages = b.ages.clone();
		xs = b.xs.clone();
		abr = b.abr;
		colour = b.colour;
		lithology = b.lithology;
		uBnd = b.uBnd;
		lBnd = b.lBnd;
	}

	/**
	 * Adds the units of a scheme, read from IGD_DICT_LSTRAT, to the list in sort order.
	 */
	static void load(SBdb sbdb, int schID, List<IGDUnitBase> units) throws SQLException {
		// There is no ORDER BY; the order of the list comes from insert.
		String sql = "SELECT unit_id,name,hier,abr,red,green,blue,lith_id,u_bnd,l_bnd,ages,xs,"
				+ Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, schID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				Builder b = new Builder(sbdb);
				// Rows read from the table start STORED, with their audit details read from the
				// same row.
				b.hier(rs.getInt("hier")).name(rs.getString("name")).audit(new Audit(rs)).status(STORED);
				b.age(parseValues(rs.getString("ages"))).x(parseValues(rs.getString("xs"))).abr(rs.getString("abr"))
						.colour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")))
						.lithology(rs.getInt("lith_id")).bnd(true, rs.getInt("u_bnd")).bnd(false, rs.getInt("l_bnd"));
				insert(b.build(rs.getInt("unit_id"), schID), units);
			}
		}
	}

	/**
	 * Values stored as a comma separated list.
	 */
	private static double[] parseValues(String s) {
		// Null or blank text gives an empty array, for which min and max give 0. Example: "1.5, 2"
		// gives {1.5, 2.0}; a part that is not a number throws NumberFormatException.
		if (s == null || s.trim().isEmpty()) {
			return new double[0];
		}
		String[] parts = s.split(",");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Double.parseDouble(parts[i].trim());
		}
		return values;
	}

	/**
	 * The inverse of parseValues: {1.5, 2.0} gives "1.5,2.0", and an empty array gives an empty
	 * string, which reads back as an empty array.
	 */
	private static String valueString(double[] values) {
		StringBuilder s = new StringBuilder();
		for (double v : values) {
			if (s.length() > 0) {
				s.append(',');
			}
			s.append(v);
		}
		return s.toString();
	}

	/**
	 * Builder of a unit as written by writeXML.
	 */
	static Builder parse(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
		Builder b = new Builder(ws);
		// Hierarchy must be present and numeric, or Integer.parseInt throws NumberFormatException.
		// Elements left out keep the builder defaults: lithology 0, conformable boundaries, white,
		// and an empty abbreviation. UnitID is written but not read.
		b.hier(Integer.parseInt(xml.getChildTextNormalize("Hierarchy"))).name(xml.getChildText("Name"));
		b.age(parseValues(xml.getChildTextNormalize("Ages"))).x(parseValues(xml.getChildTextNormalize("Xs")))
				.abr(xml.getChildText("Abbreviation"));
		String strg;
		if ((strg = xml.getChildTextNormalize("Lithology")) != null) {
			b.lithology(Integer.parseInt(strg));
		}
		if ((strg = xml.getChildTextNormalize("UpperBoundary")) != null) {
			// getBoundaryTypeFromString gives the integer form that bnd expects.
			b.bnd(true, IGDIntervalZone.getBoundaryTypeFromString(strg));
		}
		if ((strg = xml.getChildTextNormalize("LowerBoundary")) != null) {
			b.bnd(false, IGDIntervalZone.getBoundaryTypeFromString(strg));
		}
		Element el = xml.getChild("Colour");
		if (el != null) {
			b.colour(SB.parseColour(el));
		}
		if ((el = xml.getChild("Audit")) != null) {
			b.audit(new Audit(ws, el));
		}
		return b;
	}

	@Override
	void storeDB(int schID, Statement stmt) throws SQLException {
		// The audit columns get their values from sqlInsert inside the SQL text, so only the 13
		// unit fields are bound as parameters.
		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT_LSTRAT")
				+ " (unit_id,sch_id,name,hier,abr,red,green,blue,lith_id,u_bnd,l_bnd,ages,xs," + Audit.sqlFieldString()
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?," + getAudit().sqlInsert(sbdb, stmt) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.setInt(2, schID);
			pStmt.setString(3, getName());
			pStmt.setInt(4, getHier());
			pStmt.setString(5, abr);
			pStmt.setInt(6, colour.getRed());
			pStmt.setInt(7, colour.getGreen());
			pStmt.setInt(8, colour.getBlue());
			pStmt.setInt(9, lithology);
			// Boundaries are stored as integers, which bnd turns back into Boundary values on
			// load.
			pStmt.setInt(10, uBnd.getBndInt());
			pStmt.setInt(11, lBnd.getBndInt());
			pStmt.setString(12, valueString(ages));
			pStmt.setString(13, valueString(xs));
			pStmt.executeUpdate();
		}
		status = STORED;
	}

	@Override
	void delete(Statement stmt) throws SQLException {
		// Only the row goes; status is left as it was.
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.executeUpdate();
		}
	}

	/**
	 * An empty outline gives 0 for both ages.
	 */
	private static double min(double[] values) {
		return values.length == 0 ? 0.0 : Arrays.stream(values).min().getAsDouble();
	}

	private static double max(double[] values) {
		return values.length == 0 ? 0.0 : Arrays.stream(values).max().getAsDouble();
	}

	public double[] getAges() {
		return ages.clone();
	}

	public double[] getXs() {
		return xs.clone();
	}

	@Override
	public double getUage() {
		// The upper age is the youngest, so the smallest value in Ma: ages {5.3, 2.6, 3.6} give
		// 2.6 here and 5.3 from getLage.
		return min(ages);
	}

	@Override
	public double getLage() {
		return max(ages);
	}

	@Override
	public String getAbr() {
		return abr;
	}

	@Override
	public Color getColour() {
		return colour;
	}

	public int getLithology() {
		return lithology;
	}

	public Boundary getUBnd() {
		return uBnd;
	}

	public Boundary getLBnd() {
		return lBnd;
	}

	@Override
	public LithostratUnit getLink() {
		return (LithostratUnit) link;
	}

	/**
	 * A different hierarchy or boundary is a conflict; a different outline, abbreviation, colour
	 * or lithology a partial match.
	 */
	@Override
	void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
		// Conflict is checked first, so a partial match is only recorded when hierarchy and both
		// boundaries agree; the name is not compared here. Arrays.equals compares length and each
		// value in order, so the same points in another order count as different. Example: equal
		// hierarchy and boundaries with only a different colour merge PARTSTORED into the status.
		LithostratUnit l = getLink();
		if (getHier() != l.getHier() || uBnd != l.uBnd || lBnd != l.lBnd) {
			status = MergeStatus.merge(status, CONFLICT);
		} else if (!Arrays.equals(ages, l.ages) || !Arrays.equals(xs, l.xs) || !abr.equals(l.abr)
				|| !colour.equals(l.colour) || lithology != l.lithology) {
			status = MergeStatus.merge(status, PARTSTORED);
		}
	}

	@Override
	public void copyLink() {
		// Without a link nothing changes. The unit is marked STORED after taking the linked
		// values, but nothing is written to the database here.
		LithostratUnit l = getLink();
		if (l == null) {
			return;
		}
		setName(l.getName());
		setHier(l.getHier());
		ages = l.ages.clone();
		xs = l.xs.clone();
		abr = l.abr;
		colour = l.colour;
		lithology = l.lithology;
		uBnd = l.uBnd;
		lBnd = l.lBnd;
		status = STORED;
	}

	@Override
	void writeXML(BufferedWriter writer, int indent, int singleUserID, List<IGDUnitBase> schemeUnits) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		writer.write(ind + "<LithostratUnit Name=\"" + SB.getXMLstring(getName()) + "\">\n");
		writer.write(ind2 + "<UnitID>" + getUnitID() + "</UnitID>\n");
		writer.write(ind2 + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");
		writer.write(ind2 + "<Hierarchy>" + getHier() + "</Hierarchy>\n");
		writer.write(ind2 + "<Ages>" + valueString(ages) + "</Ages>\n");
		writer.write(ind2 + "<Xs>" + valueString(xs) + "</Xs>\n");
		// An empty abbreviation is left out; parse then gets null, which the builder turns back
		// into an empty string.
		if (!abr.isEmpty()) {
			writer.write(ind2 + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
		}
		writer.write(ind2 + "<Lithology>" + lithology + "</Lithology>\n");
		writer.write(ind2 + "<UpperBoundary>" + uBnd + "</UpperBoundary>\n");
		writer.write(ind2 + "<LowerBoundary>" + lBnd + "</LowerBoundary>\n");
		SB.writeXMLColour(colour, writer, ind2);
		getAudit().writeXML(writer, indent + 3, singleUserID);
		writer.write(ind + "</LithostratUnit>\n");
	}

	@Override
	void writeDEX(FileWriter writer, String schName, int decimals) throws IOException {
		// DEX output gives the computed upper and lower ages, not the outline, and leaves out
		// abbreviation, colour and lithology.
		writer.write("[LITHOSTRAT UNIT " + getName() + "]\r\n");
		writer.write("Scheme = " + schName + "\r\n");
		writer.write("Hierarchy = " + getHier() + "\r\n");
		writer.write("Upper age = " + SB.floatString(getUage(), decimals) + "\r\n");
		writer.write("Lower age = " + SB.floatString(getLage(), decimals) + "\r\n");
		writer.write("Upper boundary = " + uBnd + "\r\n");
		writer.write("Lower boundary = " + lBnd + "\r\n");
		writer.write("\r\n");
	}

	/**
	 * Builder of a LithostratUnit.
	 */
	public static class Builder extends IGDUnitBase.Builder {
		/**
		 * Defaults used by load and parse for anything not given: no points, no abbreviation,
		 * white, lithology 0 and conformable boundaries.
		 */
		private double[] ages = new double[0];
		private double[] xs = new double[0];
		private String abr = "";
		private Color colour = Color.WHITE;
		private int lithology;
		private Boundary uBnd = Boundary.CONFORMABLE;
		private Boundary lBnd = Boundary.CONFORMABLE;
		/**
		 * 0 for a new unit; the source unit's ID when copying.
		 */
		private final int originalID;

		public Builder(SBdb sbdb) {
			super(sbdb);
			originalID = 0;
		}

		/**
		 * Builder for a copy of unit; the unit's own values are set by the caller.
		 */
		Builder(SBdb sbdb, LithostratUnit unit) {
			super(sbdb);
			originalID = unit.getUnitID();
		}

		public Builder age(double[] ages) {
			this.ages = ages.clone();
			return this;
		}

		public Builder x(double[] xs) {
			this.xs = xs.clone();
			return this;
		}

		public Builder abr(String abr) {
			// Null becomes an empty string, keeping abr non-null for abr.equals in the link check
			// and isEmpty in writeXML.
			this.abr = abr == null ? "" : abr;
			return this;
		}

		public Builder colour(Color colour) {
			// A null colour keeps the current one.
			if (colour != null) {
				this.colour = colour;
			}
			return this;
		}

		public Builder lithology(int lithology) {
			this.lithology = lithology;
			return this;
		}

		/**
		 * Sets the upper (upper true) or lower boundary from its stored integer.
		 */
		public Builder bnd(boolean upper, int bndInt) {
			if (upper) {
				uBnd = Boundary.getBnd(bndInt);
			} else {
				lBnd = Boundary.getBnd(bndInt);
			}
			return this;
		}

		@Override
		IGDUnitBase buildThis(int ID, int schID) {
			return new LithostratUnit(this, ID, schID);
		}

		@Override
		public int getOriginalID() {
			return originalID;
		}

		@Override
		public double getUage() {
			// Ages are derived from the points as in the unit, so a builder reports the same range
			// before build.
			return min(ages);
		}

		@Override
		public double getLage() {
			return max(ages);
		}

		@Override
		public Color getColour() {
			return colour;
		}
	}
}
