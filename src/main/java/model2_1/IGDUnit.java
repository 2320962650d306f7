/*
 * Holds one unit of an IGD_DICT scheme and moves it between the database, XML and DEX text. A unit
 * is always made through Builder: load fills one per row, parse returns one for the caller to
 * finish, and the base class's build calls buildThis. storeDB inserts a built unit and marks it
 * STORED, while a workspace copy linked to a database unit is compared by updateStatusLinkSubclass
 * and reset by copyLink.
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
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.status.MergeStatus;

/**
 * A unit of a chronostratigraphic, biozone or sequence scheme (an IGD_DICT row), with an upper and
 * a lower age, an abbreviation, a colour and comments.
 */
public class IGDUnit extends IGDUnitBase {

	private IGDAge uAge;
	private IGDAge lAge;
	/**
	 * The empty-string and white defaults let writeXML call isEmpty and storeDB call getRed
	 * without null checks; the builder setters keep nulls out in the same way.
	 */
	private String abr = "";
	private Color colour = Color.WHITE;
	private String comments = "";

	private IGDUnit(Builder b, int ID, int schID) {
		// The base constructor takes the scheme ID before the unit ID, the reverse of this
		// constructor's order.
		super(b, schID, ID);
		uAge = b.uAge;
		lAge = b.lAge;
		abr = b.abr;
		colour = b.colour;
		comments = b.comments;
	}

	/**
	 * Adds the units of a scheme, read from IGD_DICT, to the list in sort order.
	 */
	static void load(SBdb sbdb, int schID, List<IGDUnitBase> units) throws SQLException {
		String sql = "SELECT igd_id,name,hier,u_age,l_age,abr,red,green,blue,comments," + Audit.sqlFieldString()
				+ " FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE sch_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, schID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				Builder b = new Builder(sbdb);
				// Units read from the table are marked STORED at once, since they already match
				// their row.
				b.hier(rs.getInt("hier")).name(rs.getString("name")).audit(new Audit(rs)).status(STORED);
				b.age(rs.getDouble("u_age"), rs.getDouble("l_age")).abr(rs.getString("abr"))
						.colour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")))
						.comments(rs.getString("comments"));
				insert(b.build(rs.getInt("igd_id"), schID), units);
			}
		}
	}

	/**
	 * Builder of a unit as written by writeXML.
	 */
	static Builder parse(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
		Builder b = new Builder(ws);
		// Hierarchy and both ages must be present: a missing one makes parseInt or parseDouble
		// throw a runtime exception, which the XML scheme reader records before skipping the unit.
		b.hier(Integer.parseInt(xml.getChildTextNormalize("Hierarchy"))).name(xml.getChildText("Name"));
		b.age(Double.parseDouble(xml.getChildTextNormalize("UpperAge")),
				Double.parseDouble(xml.getChildTextNormalize("LowerAge")));
		// A missing Abbreviation or Comments element gives null, which the builder turns into an
		// empty string.
		b.abr(xml.getChildText("Abbreviation")).comments(xml.getChildText("Comments"));
		Element el = xml.getChild("Colour");
		if (el != null) {
			b.colour(SB.parseColour(el));
		}
		if ((el = xml.getChild("Audit")) != null) {
			b.audit(new Audit(ws, el));
		}
		// The builder is returned unbuilt so the caller can set the status and supply the unit ID
		// and scheme ID.
		return b;
	}

	@Override
	void storeDB(int schID, Statement stmt) throws SQLException {
		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT")
				+ " (igd_id,sch_id,name,hier,u_age,l_age,abr,red,green,blue,comments," + Audit.sqlFieldString()
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?," + getAudit().sqlInsert(sbdb, stmt) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.setInt(2, schID);
			pStmt.setString(3, getName());
			pStmt.setInt(4, getHier());
			pStmt.setDouble(5, getUage());
			pStmt.setDouble(6, getLage());
			pStmt.setString(7, abr);
			pStmt.setInt(8, colour.getRed());
			pStmt.setInt(9, colour.getGreen());
			pStmt.setInt(10, colour.getBlue());
			pStmt.setString(11, comments);
			pStmt.executeUpdate();
		}
		// Status changes only after the insert succeeds; a failing insert throws first and leaves
		// it as it was.
		status = STORED;
	}

	@Override
	void delete(Statement stmt) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE igd_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.executeUpdate();
		}
	}

	@Override
	public double getUage() {
		return uAge.getAge();
	}

	@Override
	public double getLage() {
		return lAge.getAge();
	}

	public IGDAge getUigdAge() {
		return uAge;
	}

	public IGDAge getLigdAge() {
		return lAge;
	}

	/**
	 * Sets the lower age, also in IGD_DICT when the model is connected.
	 */
	public void setLage(double age) throws SQLException {
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				// The update runs against a copy of the audit, and setAudit replaces the audit
				// only after executeUpdate returns. If the update throws, neither the audit nor
				// the age changes.
				Audit temp = new Audit(getAudit());
				String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") + " SET l_age=?,"
						+ temp.sqlUpdate(sbdb, stmt, false) + " WHERE igd_id=?";
				try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
					pStmt.setDouble(1, age);
					pStmt.setInt(2, getUnitID());
					pStmt.executeUpdate();
				}
				setAudit(temp);
			}
		}
		// In a workspace only the in-memory age changes.
		lAge = new IGDAge(age);
	}

	@Override
	public String getAbr() {
		return abr;
	}

	@Override
	public Color getColour() {
		return colour;
	}

	public String getComments() {
		return comments;
	}

	@Override
	public IGDUnit getLink() {
		return (IGDUnit) link;
	}

	/**
	 * Name and ages are checked by the base class; a different hierarchy is a conflict, a
	 * different abbreviation or colour a partial match.
	 */
	@Override
	void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
		IGDUnit l = getLink();
		// A hierarchy mismatch takes priority, so a unit that also differs in abbreviation is
		// reported only as a conflict. Comments are not compared.
		if (getHier() != l.getHier()) {
			status = MergeStatus.merge(status, CONFLICT);
		} else if (!abr.equals(l.abr) || !colour.equals(l.colour)) {
			status = MergeStatus.merge(status, PARTSTORED);
		}
	}

	/**
	 * Takes the values of the linked unit.
	 */
	@Override
	public void copyLink() {
		IGDUnit l = getLink();
		// A unit with no link is left unchanged.
		if (l == null) {
			return;
		}
		setName(l.getName());
		setHier(l.getHier());
		// New IGDAge objects are made, so the workspace unit does not share age instances with its
		// linked unit.
		uAge = new IGDAge(l.uAge);
		lAge = new IGDAge(l.lAge);
		abr = l.abr;
		colour = l.colour;
		comments = l.comments;
		// After copying, the values match the link, so the unit counts as stored.
		status = STORED;
	}

	@Override
	void writeXML(BufferedWriter writer, int indent, int singleUserID, List<IGDUnitBase> schemeUnits) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		writer.write(ind + "<Unit Name=\"" + SB.getXMLstring(getName()) + "\">\n");
		writer.write(ind2 + "<UnitID>" + getUnitID() + "</UnitID>\n");
		writer.write(ind2 + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");
		writer.write(ind2 + "<Hierarchy>" + getHier() + "</Hierarchy>\n");
		// Ages are written with Java's default double text, which parse reads back with
		// Double.parseDouble.
		writer.write(ind2 + "<UpperAge>" + getUage() + "</UpperAge>\n");
		writer.write(ind2 + "<LowerAge>" + getLage() + "</LowerAge>\n");
		// Empty abbreviation and comments are omitted; parse restores them as empty strings.
		if (!abr.isEmpty()) {
			writer.write(ind2 + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
		}
		if (!comments.isEmpty()) {
			writer.write(ind2 + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
		}
		SB.writeXMLColour(colour, writer, ind2);
		// IGDScheme.writeXML passes 0 as singleUserID.
		getAudit().writeXML(writer, indent + 3, singleUserID);
		writer.write(ind + "</Unit>\n");
	}

	@Override
	void writeDEX(FileWriter writer, String schName, int decimals) throws IOException {
		// Each unit becomes a bracketed section of CRLF-terminated key lines, ending with a blank
		// line. Ages are rounded to the given number of decimals.
		writer.write("[UNIT " + getName() + "]\r\n");
		writer.write("Scheme = " + schName + "\r\n");
		writer.write("Hierarchy = " + getHier() + "\r\n");
		writer.write("Upper age = " + SB.floatString(getUage(), decimals) + "\r\n");
		writer.write("Lower age = " + SB.floatString(getLage(), decimals) + "\r\n");
		if (!abr.isEmpty()) {
			writer.write("Abbreviation = " + abr + "\r\n");
		}
		writer.write("\r\n");
	}

	/**
	 * Builder of an IGDUnit.
	 */
	public static class Builder extends IGDUnitBase.Builder {
		/**
		 * Both ages default to 0.0 until age is called.
		 */
		private IGDAge uAge = new IGDAge(0.0);
		private IGDAge lAge = new IGDAge(0.0);
		private String abr = "";
		private Color colour = Color.WHITE;
		private String comments = "";
		/**
		 * originalID is 0 for a fresh builder and the source unit's ID for a copy builder.
		 */
		private final int originalID;

		public Builder(SBdb sbdb) {
			super(sbdb);
			originalID = 0;
		}

		/**
		 * Builder for a copy of unit; the unit's own values are set by the caller.
		 */
		Builder(SBdb sbdb, IGDUnit unit) {
			super(sbdb);
			originalID = unit.getUnitID();
		}

		public Builder age(double uAge, double lAge) {
			this.uAge = new IGDAge(uAge);
			this.lAge = new IGDAge(lAge);
			return this;
		}

		/**
		 * The given IGDAge is stored as is, unlike age(double, double), which makes new ones.
		 */
		public Builder age(boolean upper, IGDAge age) {
			if (upper) {
				uAge = age;
			} else {
				lAge = age;
			}
			return this;
		}

		public Builder abr(String abr) {
			this.abr = abr == null ? "" : abr;
			return this;
		}

		public Builder colour(Color colour) {
			if (colour != null) {
				this.colour = colour;
			}
			return this;
		}

		public Builder comments(String comments) {
			this.comments = comments == null ? "" : comments;
			return this;
		}

		@Override
		IGDUnitBase buildThis(int ID, int schID) {
			return new IGDUnit(this, ID, schID);
		}

		@Override
		public int getOriginalID() {
			return originalID;
		}

		@Override
		public double getUage() {
			return uAge.getAge();
		}

		@Override
		public double getLage() {
			return lAge.getAge();
		}

		@Override
		public Color getColour() {
			return colour;
		}
	}
}
