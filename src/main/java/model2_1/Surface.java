/*
 * Models one surface of a sequence stratigraphic scheme as an immutable value carrying the
 * scheme's ID, and moves it between SURFACE rows, XML and Builder objects. Rows go in through read
 * and out through store, XML out through writeXML and back through parse, and copy re-parents a
 * surface to another scheme. Each of these paths fills a Builder and hands it to the private
 * constructor; only Builder.build checks that a name and a type are present. Surfaces sort by age
 * through compareTo.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.jdom2.Element;

import util.SB;
import util.SBException;

/**
 * A surface of a sequence stratigraphic scheme (a SURFACE row): its name, type, magnitude and
 * age.
 */
public class Surface implements Comparable<Surface> {

	/**
	 * Surface types, each with the abbreviation used in surface names.
	 */
	public enum SurfaceType {
		SB("SB", "Sequence boundary"),
		MFS("MFS", "Maximum flooding surface"),
		TS("TS", "Transgressive surface"),
		FS("FS", "Flooding surface");

		private final String abr;
		private final String descr;

		SurfaceType(String abr, String descr) {
			this.abr = abr;
			this.descr = descr;
		}

		public String getAbr() {
			return abr;
		}

		/**
		 * The type whose abbreviation ends the string, or whose description it contains (case
		 * ignored); otherwise defaultType.
		 */
		public static SurfaceType parseType(String s, SurfaceType defaultType) {
			if (s == null) {
				return defaultType;
			}
			// Trimmed and upper-cased once, so case and surrounding blanks never matter.
			String upper = s.trim().toUpperCase();
			// The first match in declaration order wins, so "Maximum flooding surface" gives MFS
			// even though it also contains the FS description "Flooding surface"; "Late TS" ends
			// with " TS" and gives TS.
			for (SurfaceType type : values()) {
				if (upper.equals(type.abr) || upper.endsWith(" " + type.abr)
						|| upper.contains(type.descr.toUpperCase())) {
					return type;
				}
			}
			// The default is also returned for blank text and any text with no match.
			return defaultType;
		}

		@Override
		public String toString() {
			return descr;
		}
	}

	/**
	 * Magnitude of a surface, stored as its value.
	 */
	public enum Magnitude {
		MAJOR(1), MEDIUM(2), MINOR(3);

		private final int value;

		Magnitude(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final int surfaceID;
	private final int schID;
	private final String name;
	private final SurfaceType type;
	private final int magnitude;
	private final double age;
	final Audit audit;

	private Surface(Builder b, int surfaceID, int schID) {
		this.surfaceID = surfaceID;
		this.schID = schID;
		name = b.name;
		type = b.type;
		magnitude = b.magnitude;
		age = b.age;
		audit = b.audit;
	}

	/**
	 * Builder from a row with surface_id, name, type, magnitude, age and the audit columns.
	 */
	static Surface read(SBdb sbdb, ResultSet rs, int schID) throws SQLException {
		// A stored type code that no type recognises leaves the type null, because null is the
		// default passed to parseType.
		Builder b = new Builder(sbdb).name(rs.getString("name"))
				.type(SurfaceType.parseType(rs.getString("type"), null)).age(rs.getDouble("age"))
				.magnitude(rs.getInt("magnitude"));
		b.audit = new Audit(rs);
		return new Surface(b, rs.getInt("surface_id"), schID);
	}

	/**
	 * Copy of this surface for another scheme (of another model), keeping the ID.
	 */
	Surface copy(SBdb sbdb, int newSchID) {
		// Gives the copy a new Audit built from this surface's audit rather than this audit object
		// itself.
		Builder b = new Builder(sbdb).name(name).type(type).age(age).magnitude(magnitude);
		b.audit = new Audit(audit);
		return new Surface(b, surfaceID, newSchID);
	}

	public int getSurfaceID() {
		return surfaceID;
	}

	public int getSchID() {
		return schID;
	}

	public String getName() {
		return name;
	}

	public SurfaceType getType() {
		return type;
	}

	void store(SBdb sbdb) throws SQLException {
		// Six placeholders cover the surface columns; the audit column values come as SQL text
		// from audit.sqlInsert, so only parameters 1 to 6 are set below.
		String sql = "INSERT INTO " + sbdb.DBTableName("SURFACE") + " (surface_id,sch_id,name,type,magnitude,age,"
				+ Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?," + audit.sqlInsert(sbdb, null) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, surfaceID);
			pStmt.setInt(2, schID);
			pStmt.setString(3, name);
			// The abbreviation is stored, which SurfaceType.parseType reads back in read.
			pStmt.setString(4, type.getAbr());
			pStmt.setInt(5, magnitude);
			pStmt.setDouble(6, age);
			pStmt.executeUpdate();
		}
	}

	void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind + "<Surface Name=\"" + SB.getXMLstring(name) + "\">\n");
		out.write(ind2 + "<SurfaceID>" + surfaceID + "</SurfaceID>\n");
		out.write(ind2 + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
		out.write(ind2 + "<Type>" + type.getAbr() + "</Type>\n");
		// Zero is left out; parse then leaves the builder's magnitude at 0, so the value survives
		// a round trip.
		if (magnitude > 0) {
			out.write(ind2 + "<Magnitude>" + magnitude + "</Magnitude>\n");
		}
		out.write(ind2 + "<Age>" + age + "</Age>\n");
		audit.writeXML(out, indent + 3);
		out.write(ind + "</Surface>\n");
	}

	/**
	 * Reads a surface as written by writeXML.
	 */
	static Surface parse(SBdb ws, Element xml, int schID) throws ParseException, SQLException, SBException {
		// The name is taken from the Name child; the Name attribute written by writeXML is not
		// read.
		Builder b = new Builder(ws).name(xml.getChildText("Name"))
				.type(SurfaceType.parseType(xml.getChildTextNormalize("Type"), null));
		String strg;
		if ((strg = xml.getChildTextNormalize("Magnitude")) != null) {
			b.magnitude(Integer.parseInt(strg));
		}
		// Without an Age element the age stays 0.
		if ((strg = xml.getChildTextNormalize("Age")) != null) {
			b.age(Double.parseDouble(strg));
		}
		Element el = xml.getChild("Audit");
		if (el != null) {
			b.audit = new Audit(ws, el);
		}
		// SurfaceID must be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException.
		return new Surface(b, Integer.parseInt(xml.getChildTextNormalize("SurfaceID")), schID);
	}

	@Override
	public int compareTo(Surface rhs) {
		// Orders by age alone, so two surfaces of equal age compare as 0 whatever their names;
		// Double.compare puts NaN after every other age.
		return Double.compare(age, rhs.age);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Builder of a surface; IGDScheme.addSurface builds and stores it.
	 */
	public static class Builder {
		private String name = "";
		private SurfaceType type;
		private int magnitude;
		private double age;
		private Audit audit = new Audit();

		public Builder(SBdb sbdb) {
			// sbdb is only checked here and is not kept.
			if (sbdb == null) {
				throw new IllegalArgumentException("Illegal argument to Surface.Builder: sbdb must not be null");
			}
		}

		/**
		 * Trimmed; null gives "".
		 */
		public Builder name(String name) {
			this.name = name == null ? "" : name.trim();
			return this;
		}

		public Builder type(SurfaceType type) {
			this.type = type;
			return this;
		}

		public Builder age(double age) {
			this.age = age;
			return this;
		}

		/**
		 * The value of a {@link Magnitude}.
		 */
		public Builder magnitude(int magnitude) {
			this.magnitude = magnitude;
			return this;
		}

		public String getName() {
			return name;
		}

		public SurfaceType getType() {
			return type;
		}

		/**
		 * The abbreviation of the type, "" without a type.
		 */
		public String getTypeString() {
			return type == null ? "" : type.getAbr();
		}

		Surface build(int surfaceID, int schID) {
			// Because name trims its input, a name made only of blanks fails this check too.
			if (name.isEmpty()) {
				throw new IllegalStateException("Attempt to build surface with empty name");
			}
			if (type == null) {
				throw new IllegalStateException("Attempt to build surface '" + name + "' with no type");
			}
			return new Surface(this, surfaceID, schID);
		}
	}
}
