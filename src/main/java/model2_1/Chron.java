/*
 * Loads the chrons of one scheme by joining IGD_DICT with CHRON, or reads one back from the XML
 * that writeXML produces, in both cases through a Builder. A stored chron spans two rows: storeDB
 * writes the dictionary row and then the CHRON row, and delete removes them in the reverse order.
 * During a merge a chron is compared with its linked chron. A polarity or hierarchy difference
 * marks a conflict, and copyLink takes over all the linked values. writeXML and writeDEX export
 * the chron, and parse reads back what writeXML writes.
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
 * A chron of a magnetostratigraphic scheme: an IGD_DICT row with its polarity in CHRON,
 * 'N' (normal) or 'R' (reversed). Normal chrons are drawn black, reversed ones white.
 */
public class Chron extends IGDUnitBase {

	/**
	 * Only 'R' counts as reversed for drawing; any other character, including the 'N' default, is
	 * drawn as normal.
	 */
	private char polarity;
	/**
	 * The upper and lower ages live in the IGD_DICT row (u_age, l_age), not in CHRON.
	 */
	private double uAge;
	private double lAge;

	/**
	 * The base constructor takes the scheme ID before the unit ID, the reverse of this
	 * constructor's own order.
	 */
	private Chron(Builder b, int ID, int schID) {
		super(b, schID, ID);
		polarity = b.polarity;
		uAge = b.uAge;
		lAge = b.lAge;
	}

	/**
	 * Adds the chrons of a scheme to the list in sort order.
	 */
	static void load(SBdb sbdb, int schID, List<IGDUnitBase> units) throws SQLException {
		// The join on igd_id keeps only dictionary rows that also have a CHRON row, and the audit
		// columns are read from the IGD_DICT alias "d".
		String sql = "SELECT d.igd_id,d.name,d.hier,d.u_age,d.l_age,c.polarity," + Audit.sqlFieldString("d")
				+ " FROM " + sbdb.DBTableName("IGD_DICT") + " d, " + sbdb.DBTableName("CHRON") + " c"
				+ " WHERE d.sch_id=? AND d.igd_id=c.igd_id";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, schID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				Builder b = new Builder(sbdb);
				// Rows read from the database start as STORED.
				b.hier(rs.getInt("hier")).name(rs.getString("name")).audit(new Audit(rs, "d")).status(STORED);
				b.polarity(SB.getDBChar(rs, "polarity")).uAge(rs.getDouble("u_age")).lAge(rs.getDouble("l_age"));
				// The unit ID comes from the row, and insert places the built chron into the
				// caller's list.
				insert(b.build(rs.getInt("igd_id"), schID), units);
			}
		}
	}

	/**
	 * Builder of a chron as written by writeXML.
	 */
	static Builder parse(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
		Builder b = new Builder(ws);
		// Hierarchy must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		b.hier(Integer.parseInt(xml.getChildTextNormalize("Hierarchy"))).name(xml.getChildText("Name"));
		String strg = xml.getChildTextNormalize("Polarity");
		// A missing or empty Polarity becomes 'N', and only the first character is kept, so
		// "Reversed" gives 'R'. UpperAge and LowerAge are required, since Double.parseDouble
		// throws on null.
		b.polarity(strg == null || strg.isEmpty() ? 'N' : strg.charAt(0))
				.uAge(Double.parseDouble(xml.getChildTextNormalize("UpperAge")))
				.lAge(Double.parseDouble(xml.getChildTextNormalize("LowerAge")));
		// The Audit element is optional; it is read only when present.
		Element el = xml.getChild("Audit");
		if (el != null) {
			b.audit(new Audit(ws, el));
		}
		// A builder is returned rather than a Chron, so the caller chooses the unit ID and scheme
		// when it calls build.
		return b;
	}

	@Override
	void storeDB(int schID, Statement stmt) throws SQLException {
		// The audit values are written into the SQL text by sqlInsert, which is why only six
		// placeholders are bound.
		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT") + " (igd_id,sch_id,name,hier,u_age,l_age,"
				+ Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?," + getAudit().sqlInsert(sbdb, stmt) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.setInt(2, schID);
			pStmt.setString(3, getName());
			pStmt.setInt(4, getHier());
			pStmt.setDouble(5, uAge);
			pStmt.setDouble(6, lAge);
			pStmt.executeUpdate();
		}
		// The CHRON row shares the unit's igd_id, which the join in load relies on.
		sql = "INSERT INTO " + sbdb.DBTableName("CHRON") + " (igd_id,polarity," + Audit.sqlFieldString()
				+ ") VALUES (?,?," + getAudit().sqlInsert(sbdb, stmt) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getUnitID());
			pStmt.setString(2, String.valueOf(polarity));
			pStmt.executeUpdate();
		}
		// The status becomes STORED only after both inserts succeed; an SQLException leaves it
		// unchanged.
		status = STORED;
	}

	@Override
	void delete(Statement stmt) throws SQLException {
		// The CHRON row is deleted before the IGD_DICT row, the reverse of storeDB. The status is
		// not changed here.
		for (String table : new String[] {"CHRON", "IGD_DICT"}) {
			String sql = "DELETE FROM " + sbdb.DBTableName(table) + " WHERE igd_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, getUnitID());
				pStmt.executeUpdate();
			}
		}
	}

	public char getPolarity() {
		return polarity;
	}

	@Override
	public double getUage() {
		return uAge;
	}

	@Override
	public double getLage() {
		return lAge;
	}

	/**
	 * A chron has no abbreviation of its own; its name stands for it.
	 */
	@Override
	public String getAbr() {
		return getName();
	}

	@Override
	public Color getColour() {
		return polarity == 'R' ? Color.WHITE : Color.BLACK;
	}

	@Override
	public Chron getLink() {
		// The link is cast, so it is expected to be a Chron.
		return (Chron) link;
	}

	/**
	 * A different polarity or hierarchy is a conflict.
	 */
	@Override
	void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
		// Only polarity and hierarchy are compared; differing names or ages do not add a conflict
		// here. MergeStatus.merge combines CONFLICT with the current status.
		Chron l = getLink();
		if (polarity != l.polarity || getHier() != l.getHier()) {
			status = MergeStatus.merge(status, CONFLICT);
		}
	}

	@Override
	public void copyLink() {
		Chron l = getLink();
		// A chron with no link is left as it is.
		if (l == null) {
			return;
		}
		setName(l.getName());
		setHier(l.getHier());
		polarity = l.polarity;
		uAge = l.uAge;
		lAge = l.lAge;
		// After taking every value from the link, the chron counts as STORED.
		status = STORED;
	}

	@Override
	void writeXML(BufferedWriter writer, int indent, int singleUserID, List<IGDUnitBase> schemeUnits) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		// The name is escaped both in the attribute and in the Name element. parse reads the
		// element, not the attribute.
		writer.write(ind + "<Chron Name=\"" + SB.getXMLstring(getName()) + "\">\n");
		writer.write(ind2 + "<UnitID>" + getUnitID() + "</UnitID>\n");
		writer.write(ind2 + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");
		writer.write(ind2 + "<Hierarchy>" + getHier() + "</Hierarchy>\n");
		// The polarity is written as a single character, which parse reads back from its first
		// character.
		writer.write(ind2 + "<Polarity>" + polarity + "</Polarity>\n");
		writer.write(ind2 + "<UpperAge>" + uAge + "</UpperAge>\n");
		writer.write(ind2 + "<LowerAge>" + lAge + "</LowerAge>\n");
		// The audit block is nested at the same indent as the fields and receives singleUserID.
		getAudit().writeXML(writer, indent + 3, singleUserID);
		writer.write(ind + "</Chron>\n");
	}

	@Override
	void writeDEX(FileWriter writer, String schName, int decimals) throws IOException {
		// Writes a DEX section with CRLF line endings. The ages are rounded to decimals, and a
		// blank line closes the section.
		writer.write("[CHRON " + getName() + "]\r\n");
		writer.write("Scheme = " + schName + "\r\n");
		writer.write("Hierarchy = " + getHier() + "\r\n");
		writer.write("Polarity = " + polarity + "\r\n");
		writer.write("Upper age = " + SB.floatString(uAge, decimals) + "\r\n");
		writer.write("Lower age = " + SB.floatString(lAge, decimals) + "\r\n");
		writer.write("\r\n");
	}

	/**
	 * Builder of a Chron.
	 */
	public static class Builder extends IGDUnitBase.Builder {
		/**
		 * A builder given no polarity yields a normal chron.
		 */
		private char polarity = 'N';
		private double uAge;
		private double lAge;
		/**
		 * 0 for a new chron; a copy builder holds the unit ID of the chron it was made from.
		 */
		private final int originalID;

		public Builder(SBdb sbdb) {
			super(sbdb);
			originalID = 0;
		}

		/**
		 * Builder for a copy of chron; the chron's own values are set by the caller.
		 */
		Builder(SBdb sbdb, Chron chron) {
			super(sbdb);
			// Only the source ID is taken here; polarity stays 'N' and both ages stay 0 until the
			// caller sets them.
			originalID = chron.getUnitID();
		}

		public Builder polarity(char polarity) {
			this.polarity = polarity;
			return this;
		}

		public Builder uAge(double uAge) {
			this.uAge = uAge;
			return this;
		}

		public Builder lAge(double lAge) {
			this.lAge = lAge;
			return this;
		}

		@Override
		IGDUnitBase buildThis(int ID, int schID) {
			return new Chron(this, ID, schID);
		}

		@Override
		public int getOriginalID() {
			return originalID;
		}

		@Override
		public double getUage() {
			return uAge;
		}

		@Override
		public double getLage() {
			return lAge;
		}

		@Override
		public Color getColour() {
			// Uses the same colour rule as Chron.getColour, so a chron can be drawn before it is
			// built.
			return polarity == 'R' ? Color.WHITE : Color.BLACK;
		}
	}
}
