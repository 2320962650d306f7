package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;

/**
 * A zone of a stratigraphic scheme in a well interpretation, from a top to a base sample: a row
 * of IGD, or of IGD_LSTRAT for lithostratigraphy (IGD type 2). The zone runs from an upper to a
 * lower unit of the scheme (upp_zone, low_zone), or carries informal text (upp_inf, low_inf).
 */
public class IGDIntervalZone extends IGDInterval {

	/**
	 * The kind of boundary at the top or base of a zone; the disconformable ones are those a
	 * disconformity (Fault) may have. Stored as its integer.
	 */
	public enum Boundary {
		CONFORMABLE(0, "Conformable", false),
		GRADATIONAL(1, "Gradational", false),
		UNCERTAIN(2, "Uncertain", false),
		UNCONFORMITY(3, "Unconformity", true),
		FAULT(4, "Fault", true);

		private final int bndInt;
		private final String name;
		private final boolean disconformable;

		Boundary(int bndInt, String name, boolean disconformable) {
			this.bndInt = bndInt;
			this.name = name;
			this.disconformable = disconformable;
		}

		public int getBndInt() {
			return bndInt;
		}

		public boolean isDisconformable() {
			return disconformable;
		}

		public boolean isFault() {
			return this == FAULT;
		}

		/**
		 * The boundary stored as bndInt; CONFORMABLE for an unknown value.
		 */
		public static Boundary getBnd(int bndInt) {
			for (Boundary b : values()) {
				if (b.bndInt == bndInt) {
					return b;
				}
			}
			return CONFORMABLE;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Which boundary of a unit a correlation line follows.
	 */
	public enum BoundaryType {
		TOP, BASE
	}

	/**
	 * Labels of the hierarchy levels by IGD type, level 1 first.
	 */
	private static final Map<Integer, String[]> hierNames = new HashMap<>();

	static {
		hierNames.put(2, new String[] {"Supergroup", "Group", "Formation", "Member", "Bed"});
		hierNames.put(3, new String[] {"Eon", "Era", "Period", "Epoch", "Age", "Subage"});
		hierNames.put(4, new String[] {"Superzone", "Zone", "Subzone"});
		hierNames.put(10, new String[] {"Megasequence", "Supersequence", "Sequence", "Systems tract", "Parasequence"});
		hierNames.put(26, new String[] {"Superchron", "Chron", "Subchron"});
	}

	/**
	 * The labels of a database without IGD_DEF rows of a type.
	 */
	private static final Map<Integer, String[]> defaultHierNames = new HashMap<>(hierNames);

	private final int schID;
	private final int hier;
	private int uppZone;
	private int lowZone;
	private String uppInf;
	private String lowInf;
	private int topAnaly;
	private int baseAnaly;
	private Boundary topBnd = Boundary.CONFORMABLE;
	private Boundary baseBnd = Boundary.CONFORMABLE;

	private IGDIntervalZone(Builder b) {
		super(b);
		schID = b.schID;
		hier = b.hier;
		uppZone = b.uppZone;
		lowZone = b.lowZone;
		uppInf = b.uppInf;
		lowInf = b.lowInf;
		topAnaly = b.topAnaly;
		baseAnaly = b.baseAnaly;
		topBnd = b.topBnd;
		baseBnd = b.baseBnd;
	}

	private static String tableName(int igdType) {
		return igdType == 2 ? "IGD_LSTRAT" : "IGD";
	}

	private static final String FIELDS = "well_id,interp_id,sch_id,top_id,base_id,hier,upp_zone,low_zone,"
			+ "upp_inf,low_inf,top_bnd,base_bnd,";

	/**
	 * Builder from a row read with FIELDS (plus igd_type, top_analy and base_analy from IGD).
	 */
	private static Builder read(SBdb sbdb, ResultSet rs, Well well, int igdType) throws SQLException {
		Builder b = new Builder(sbdb, igdType, well.getSample(rs.getInt("top_id")),
				well.getSample(rs.getInt("base_id")), rs.getInt("hier"), rs.getInt("sch_id"));
		b.uppZone = rs.getInt("upp_zone");
		b.lowZone = rs.getInt("low_zone");
		b.uppInf = rs.getString("upp_inf");
		b.lowInf = rs.getString("low_inf");
		b.topBnd = Boundary.getBnd(rs.getInt("top_bnd"));
		b.baseBnd = Boundary.getBnd(rs.getInt("base_bnd"));
		if (igdType != 2) {
			b.topAnaly = rs.getInt("top_analy");
			b.baseAnaly = rs.getInt("base_analy");
		}
		b.audit = new Audit(rs);
		b.status = STORED;
		return b;
	}

	private static String selectSql(SBdb sbdb, boolean igd) {
		return "SELECT " + FIELDS + (igd ? "igd_type,top_analy,base_analy," : "") + Audit.sqlFieldString()
				+ " FROM " + sbdb.DBTableName(igd ? "IGD" : "IGD_LSTRAT");
	}

	/**
	 * Loads the zones of every well of the map into the wells' interpretations: those of IGD
	 * (igd true) or of IGD_LSTRAT. Rows of wells not in the map are skipped.
	 *
	 * @return the number of zones loaded
	 */
	static int loadAll(SBdb sbdb, HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interpHdrs,
			boolean igd) throws SQLException, SBException {
		int nLoaded = 0;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(selectSql(sbdb, igd)));
			while (rs.next()) {
				Well well = wells.get(rs.getInt("well_id"));
				if (well == null) {
					continue;
				}
				well.loadInterps();
				WellInterp interp = well.getAddInterp(rs.getInt("interp_id"), interpHdrs);
				interp.insertZone(read(sbdb, rs, well, igd ? rs.getInt("igd_type") : 2).build());
				nLoaded++;
			}
		}
		return nLoaded;
	}

	/**
	 * Loads the zones of one IGD type (of one scheme if schID is positive) of an interpretation.
	 */
	static List<IGDIntervalZone> load(SBdb sbdb, Well well, int interpID, int igdType, int schID)
			throws SQLException {
		List<IGDIntervalZone> zones = new LinkedList<>();
		String sql = selectSql(sbdb, igdType != 2) + " WHERE well_id=? AND interp_id=?"
				+ (igdType != 2 ? " AND igd_type=?" : "") + (schID > 0 ? " AND sch_id=?" : "");
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			int i = 1;
			pStmt.setInt(i++, well.getWellID());
			pStmt.setInt(i++, interpID);
			if (igdType != 2) {
				pStmt.setInt(i++, igdType);
			}
			if (schID > 0) {
				pStmt.setInt(i, schID);
			}
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				zones.add(read(sbdb, rs, well, igdType).build());
			}
		}
		return zones;
	}

	/**
	 * Inserts this zone when it is NOTSTORED; a stored zone is left alone.
	 */
	void store(int wellID, int interpID) throws SQLException {
		if (status != NOTSTORED) {
			return;
		}
		boolean igd = igdType != 2;
		String sql = "INSERT INTO " + sbdb.DBTableName(tableName(igdType)) + " (" + FIELDS
				+ (igd ? "igd_type,top_analy,base_analy," : "") + Audit.sqlFieldString() + ") VALUES ("
				+ "?,?,?,?,?,?,?,?,?,?,?,?," + (igd ? "?,?,?," : "") + audit.sqlInsert(sbdb, null) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, wellID);
			pStmt.setInt(2, interpID);
			pStmt.setInt(3, schID);
			pStmt.setInt(4, topSample.getSampID());
			pStmt.setInt(5, baseSample.getSampID());
			pStmt.setInt(6, hier);
			setID(pStmt, 7, uppZone);
			setID(pStmt, 8, lowZone);
			pStmt.setString(9, uppInf);
			pStmt.setString(10, lowInf);
			pStmt.setInt(11, topBnd.getBndInt());
			pStmt.setInt(12, baseBnd.getBndInt());
			if (igd) {
				pStmt.setInt(13, igdType);
				setID(pStmt, 14, topAnaly);
				setID(pStmt, 15, baseAnaly);
			}
			pStmt.executeUpdate();
		}
		status = STORED;
	}

	private static void setID(PreparedStatement pStmt, int index, int id) throws SQLException {
		if (id > 0) {
			pStmt.setInt(index, id);
		} else {
			pStmt.setNull(index, Types.INTEGER);
		}
	}

	/**
	 * Deletes the row of this zone, matched on well, interpretation, top, base, scheme and level.
	 */
	@Override
	public void delete(int wellID, int interpID, Statement stmt) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName(tableName(igdType))
				+ " WHERE well_id=? AND interp_id=? AND top_id=? AND base_id=? AND sch_id=? AND hier=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, wellID);
			pStmt.setInt(2, interpID);
			pStmt.setInt(3, topSample.getSampID());
			pStmt.setInt(4, baseSample.getSampID());
			pStmt.setInt(5, schID);
			pStmt.setInt(6, hier);
			pStmt.executeUpdate();
		}
		status = NOTSTORED;
	}

	@Override
	public void move(int wellID, int interpID, int newInterpID) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			Audit tempAudit = new Audit(audit);
			String sql = "UPDATE " + sbdb.DBTableName(tableName(igdType)) + " SET interp_id=?,"
					+ tempAudit.sqlUpdate(sbdb, stmt, true)
					+ " WHERE well_id=? AND interp_id=? AND top_id=? AND sch_id=? AND hier=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, newInterpID);
				pStmt.setInt(2, wellID);
				pStmt.setInt(3, interpID);
				pStmt.setInt(4, topSample.getSampID());
				pStmt.setInt(5, schID);
				pStmt.setInt(6, hier);
				pStmt.executeUpdate();
			}
			audit = tempAudit;
		}
	}

	@Override
	public boolean mergeSamples(Sample donor, Sample target) {
		boolean hasChanged = false;
		if (topSample == donor) {
			topSample = target;
			hasChanged = true;
		}
		if (baseSample == donor) {
			baseSample = target;
			hasChanged = true;
		}
		return hasChanged;
	}

	@Override
	public int getSchID() {
		return schID;
	}

	public int getHier() {
		return hier;
	}

	public Boundary getTopBnd() {
		return topBnd;
	}

	public Boundary getBaseBnd() {
		return baseBnd;
	}

	/**
	 * The unit of the zone's scheme with the given ID, or null.
	 */
	private IGDUnitBase getUnit(int unitID) {
		if (unitID <= 0) {
			return null;
		}
		try {
			IGDScheme scheme = sbdb.getIGDScheme(schID);
			return scheme == null ? null : scheme.findUnitBase(unitID);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Colour of the upper (upper true) or lower unit; null for an informal zone.
	 */
	public Color getUnitColour(boolean upper) {
		IGDUnitBase unit = getUnit(upper ? uppZone : lowZone);
		return unit == null ? null : unit.getColour();
	}

	private String getUpperName() {
		IGDUnitBase unit = getUnit(uppZone);
		return unit != null ? unit.getName() : (uppInf != null ? uppInf.trim() : "");
	}

	private String getLowerName() {
		IGDUnitBase unit = getUnit(lowZone);
		return unit != null ? unit.getName() : (lowInf != null ? lowInf.trim() : "");
	}

	/**
	 * The upper unit (or text), followed by " - " and the lower one when that differs.
	 */
	@Override
	public String toString() {
		String upper = getUpperName();
		String lower = getLowerName();
		if (lower.isEmpty() || lower.equals(upper)) {
			return upper;
		}
		if (uppZone <= 0 && lowZone <= 0) {
			return upper + " " + lower;
		}
		return upper + " - " + lower;
	}

	@Override
	public String getSortEntry() {
		return topSample.getSortEntry() + "-" + baseSample.getSortEntry();
	}

	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
		if (!(e instanceof IGDIntervalZone)) {
			return false;
		}
		if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
			return true;
		}
		IGDIntervalZone comp = (IGDIntervalZone) e;
		return topSample.isFuncEquivalent(comp.topSample) && baseSample.isFuncEquivalent(comp.baseSample);
	}

	@Override
	public String getItemDesc() {
		return "zone";
	}

	@Override
	public String getItemDescPlural() {
		return "zones";
	}

	@Override
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		String ind1 = SB.getXMLIndent(indent);
		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind1 + "<ZoneInterval Depth=\""
				+ SB.getDepthString(topSample.getDepth(), units, 2) + " - "
				+ SB.getDepthString(baseSample.getDepth(), units, 2) + "\">\n");
		out.write(ind + "<Type>" + getIGDName(igdType) + "</Type>\n");
		out.write(ind + "<SchemeID>" + schID + "</SchemeID>\n");
		out.write(ind + "<Hierarchy>" + hier + "</Hierarchy>\n");
		out.write(ind + "<TopSampleID>" + topSample.getSampID() + "</TopSampleID>\n");
		out.write(ind + "<BaseSampleID>" + baseSample.getSampID() + "</BaseSampleID>\n");
		if (uppZone > 0) {
			out.write(ind + "<UpperUnitID>" + uppZone + "</UpperUnitID>\n");
		}
		if (lowZone > 0) {
			out.write(ind + "<LowerUnitID>" + lowZone + "</LowerUnitID>\n");
		}
		if (uppInf != null && !uppInf.isEmpty()) {
			out.write(ind + "<UpperInformal>" + SB.getXMLstring(uppInf) + "</UpperInformal>\n");
		}
		if (lowInf != null && !lowInf.isEmpty()) {
			out.write(ind + "<LowerInformal>" + SB.getXMLstring(lowInf) + "</LowerInformal>\n");
		}
		out.write(ind + "<TopBoundary>" + getBoundary(topBnd.getBndInt()) + "</TopBoundary>\n");
		out.write(ind + "<BaseBoundary>" + getBoundary(baseBnd.getBndInt()) + "</BaseBoundary>\n");
		userIDs.addAll(audit.writeXML(out, indent + 3));
		out.write(ind1 + "</ZoneInterval>\n");
		return userIDs;
	}

	/**
	 * Reads a zone written by writeXML into a workspace well, and adds its data type.
	 */
	static IGDIntervalZone parse(SBdb ws, Well well, Element xml, Set<Integer> dataTypes)
			throws SBException, SQLException, ParseException {
		Sample topSample = well.getSample(Integer.parseInt(xml.getChildTextNormalize("TopSampleID")));
		Sample baseSample = well.getSample(Integer.parseInt(xml.getChildTextNormalize("BaseSampleID")));
		if (topSample == null || baseSample == null) {
			throw new SBException("Cannot find samples of zone interval: " + xml.getAttributeValue("Depth"));
		}
		Builder b = new Builder(ws, getIGDType(xml.getChildTextNormalize("Type")), topSample, baseSample,
				Integer.parseInt(xml.getChildTextNormalize("Hierarchy")),
				Integer.parseInt(xml.getChildTextNormalize("SchemeID")));
		b.uppZone = IGDScheme.parseInt(xml, "UpperUnitID");
		b.lowZone = IGDScheme.parseInt(xml, "LowerUnitID");
		b.uppInf = xml.getChildText("UpperInformal");
		b.lowInf = xml.getChildText("LowerInformal");
		b.topBnd = Boundary.getBnd(getBoundaryTypeFromString(xml.getChildTextNormalize("TopBoundary")));
		b.baseBnd = Boundary.getBnd(getBoundaryTypeFromString(xml.getChildTextNormalize("BaseBoundary")));
		if (xml.getChild("Audit") != null) {
			b.audit = new Audit(ws, xml.getChild("Audit"));
		}
		b.status = NOTSTORED;
		if (igdType2dType(b.igdType) > 0) {
			dataTypes.add(igdType2dType(b.igdType));
		}
		return b.build();
	}

	@Override
	public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df)
			throws IOException, SBException, SQLException {
		out.write("[INTERVAL " + topSample.getDepth(units) + " - " + baseSample.getDepth(units) + "]" + eol);
		out.write(getIGDName(igdType) + " = " + toString() + eol);
		out.write("Scheme ID : " + schID + eol);
		out.write("Top sample ID : " + topSample.getSampID() + eol);
		out.write("Base sample ID : " + baseSample.getSampID() + eol);
		out.write("Top boundary : " + getBoundary(topBnd.getBndInt()) + eol);
		out.write("Base boundary : " + getBoundary(baseBnd.getBndInt()) + eol);
		if (audit.modified != null) {
			out.write("Modified = " + df.format(audit.modified) + eol);
		}
		if (audit.modifier > 0 && sbdb.getUser(audit.modifier) != null) {
			out.write("Modifier = " + sbdb.getUser(audit.modifier).getAbr() + eol);
		}
		out.write(eol);
	}

	/**
	 * Name of the boundary stored as bndInt.
	 */
	public static String getBoundary(int bndInt) {
		return Boundary.getBnd(bndInt).toString();
	}

	/**
	 * The stored integer of a boundary name given by getBoundary, ignoring case; that of
	 * CONFORMABLE for an unknown name.
	 */
	public static int getBoundaryTypeFromString(String name) {
		for (Boundary b : Boundary.values()) {
			if (b.toString().equalsIgnoreCase(name.trim())) {
				return b.getBndInt();
			}
		}
		return Boundary.CONFORMABLE.getBndInt();
	}

	public static boolean isDisconformableBnd(int bndInt) {
		return Boundary.getBnd(bndInt).isDisconformable();
	}

	/**
	 * Number of hierarchy levels of an IGD type, 0 for a type without levels. With named true
	 * only the levels that have a label are counted, otherwise one more for informal text.
	 */
	public static int getNHier(int igdType, boolean named) {
		String[] names = hierNames.get(igdType);
		if (names == null) {
			return 0;
		}
		return named ? names.length : names.length + 1;
	}

	/**
	 * Copy of the level labels of an IGD type, level 1 first; empty for a type without levels.
	 */
	public static String[] getHierNames(int igdType) {
		String[] names = hierNames.get(igdType);
		return names == null ? new String[0] : names.clone();
	}

	/**
	 * Stores the level labels of each type of the map in IGD_DEF (igd_type, hier, name) and keeps
	 * them for getHierNames; login reads them back (loadHierNames).
	 */
	public static void updateHierNames(SBdb sbdb, HashMap<Integer, String[]> names) throws SQLException {
		String delSql = "DELETE FROM " + sbdb.DBTableName("IGD_DEF") + " WHERE igd_type=?";
		String insSql = "INSERT INTO " + sbdb.DBTableName("IGD_DEF") + " (igd_type,hier,name) VALUES (?,?,?)";
		try (PreparedStatement del = sbdb.getDatabase().prepareStatement(sbdb.modQuery(delSql));
				PreparedStatement ins = sbdb.getDatabase().prepareStatement(sbdb.modQuery(insSql))) {
			for (Map.Entry<Integer, String[]> entry : names.entrySet()) {
				del.setInt(1, entry.getKey());
				del.executeUpdate();
				String[] levels = entry.getValue();
				for (int i = 0; i < levels.length; i++) {
					ins.setInt(1, entry.getKey());
					ins.setInt(2, i + 1);
					ins.setString(3, levels[i]);
					ins.executeUpdate();
				}
				hierNames.put(entry.getKey(), levels.clone());
			}
		}
	}

	/**
	 * Reads the level labels stored in IGD_DEF; a type without rows keeps the default labels.
	 */
	static void loadHierNames(SBdb sbdb) throws SQLException {
		Map<Integer, List<String>> stored = new HashMap<>();
		String sql = "SELECT igd_type,name FROM " + sbdb.DBTableName("IGD_DEF") + " ORDER BY igd_type,hier";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				stored.computeIfAbsent(rs.getInt("igd_type"), k -> new LinkedList<>()).add(rs.getString("name"));
			}
		}
		hierNames.clear();
		hierNames.putAll(defaultHierNames);
		for (Map.Entry<Integer, List<String>> entry : stored.entrySet()) {
			hierNames.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
	}

	/**
	 * Builder of a zone of a scheme (schID) at a hierarchy level (hier).
	 */
	public static class Builder extends IGDInterval.Builder {
		private final int schID;
		private final int hier;
		private int uppZone;
		private int lowZone;
		private String uppInf;
		private String lowInf;
		private int topAnaly;
		private int baseAnaly;
		private Boundary topBnd = Boundary.CONFORMABLE;
		private Boundary baseBnd = Boundary.CONFORMABLE;

		public Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample, int hier, int schID) {
			super(sbdb, igdType, topSample, baseSample);
			this.hier = hier;
			this.schID = schID;
		}

		/**
		 * Informal text of the upper part of the zone, at most 80 characters.
		 */
		public Builder uppInf(String uppInf) {
			this.uppInf = uppInf;
			return this;
		}

		/**
		 * Informal text of the lower part of the zone, at most 80 characters.
		 */
		public Builder lowInf(String lowInf) {
			this.lowInf = lowInf;
			return this;
		}

		@Override
		void validate() {
			super.validate();
			if (schID <= 0) {
				throw new IllegalStateException("Attempt to build IGDIntervalZone with illegal scheme ID: " + schID);
			}
			if (uppZone <= 0 && (uppInf == null || uppInf.trim().isEmpty())) {
				throw new IllegalStateException("Attempt to build IGDIntervalZone with no upper unit or text");
			}
			if ((uppInf != null && uppInf.length() > 80) || (lowInf != null && lowInf.length() > 80)) {
				throw new IllegalStateException("Attempt to build IGDIntervalZone with text over 80 characters");
			}
		}

		public IGDIntervalZone build() {
			validate();
			if (status == UNKNOWN) {
				status = NOTSTORED;
			}
			return new IGDIntervalZone(this);
		}
	}
}
