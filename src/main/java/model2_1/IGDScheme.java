package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.InvalidFieldException;
import util.status.SbugsStatus;

/**
 * A stratigraphic scheme (an IGD_SCH row) of one IGD type: lithostratigraphic (2, units in
 * IGD_DICT_LSTRAT), chronostratigraphic (3), biozone (4, with a discipline), sequence (10, with a
 * sequence type and surfaces in SURFACE) or magnetostratigraphic (26, chrons in IGD_DICT and
 * CHRON); the units of the other types are in IGD_DICT. A scheme may have a parent
 * chronostratigraphic scheme.
 */
public class IGDScheme implements Comparable<IGDScheme> {

	/**
	 * The kind of sequences of a sequence stratigraphic scheme, stored by name.
	 */
	public enum SequenceType {
		DEPOSITIONAL, GENETIC, TRANSGRESSIVE_REGRESSIVE
	}

	private final SBdb sbdb;
	private int schID;
	private final int igdType;
	private String name;
	private Discipline discipline;
	private SequenceType seqType;
	private int parentSchID;
	private Audit audit = new Audit();
	private IGDScheme link;
	private final List<IGDUnitBase> units = new ArrayList<>();
	private final List<Surface> surfaces = new ArrayList<>();

	/**
	 * New scheme without an ID: storeDetails stores it, or setSchID gives a workspace ID.
	 */
	public IGDScheme(SBdb sbdb, int igdType, String name, Discipline discipline, SequenceType seqType, int parentSchID) {
		this.sbdb = sbdb;
		this.igdType = igdType;
		this.name = name;
		this.discipline = discipline;
		this.seqType = seqType;
		this.parentSchID = parentSchID;
	}

	/**
	 * Reads a scheme as written by writeXML. A unit or surface that cannot be read is left out and
	 * its exception added to exceptions.
	 */
	IGDScheme(SBdb ws, Element xml, List<SBException> exceptions) throws SBException, SQLException, ParseException {
		this(ws, parseInt(xml, "Type"), xml.getChildText("Name"), null, null, parseInt(xml, "ParentSchemeID"));
		schID = parseInt(xml, "SchemeID");
		if (schID <= 0) {
			throw new SBException("Scheme ID missing in XML for scheme: " + name);
		}
		String strg;
		if ((strg = xml.getChildTextNormalize("Discipline")) != null) {
			discipline = Discipline.getDisc(strg);
		}
		if ((strg = xml.getChildTextNormalize("SequenceType")) != null) {
			seqType = SequenceType.valueOf(strg);
		}
		Element el = xml.getChild("Audit");
		if (el != null) {
			audit = new Audit(ws, el);
		}
		for (Element unitEl : xml.getChildren()) {
			try {
				IGDUnitBase.Builder b;
				switch (unitEl.getName()) {
					case "Unit":
						b = IGDUnit.parse(ws, unitEl);
						break;
					case "Chron":
						b = Chron.parse(ws, unitEl);
						break;
					case "LithostratUnit":
						b = LithostratUnit.parse(ws, unitEl);
						break;
					case "Surface":
						surfaces.add(Surface.parse(ws, unitEl, schID));
						continue;
					default:
						continue;
				}
				b.status(SbugsStatus.NOTSTORED);
				IGDUnitBase.insert(b.build(parseInt(unitEl, "UnitID"), schID), units);
			} catch (RuntimeException | SBException | ParseException e) {
				exceptions.add(new SBException("Cannot read " + unitEl.getName() + " '"
						+ unitEl.getChildText("Name") + "' of scheme " + name + ": " + e.getMessage(), e));
			}
		}
		Collections.sort(surfaces);
	}

	static int parseInt(Element xml, String child) {
		String strg = xml.getChildTextNormalize(child);
		return strg == null ? 0 : Integer.parseInt(strg);
	}

	private static final String SELECT = "SELECT sch_id,igd_type,name,disc,seq_type,parent_sch_id,"
			+ Audit.sqlFieldString() + " FROM ";

	private void read(ResultSet rs) throws SQLException {
		name = rs.getString("name");
		String disc = rs.getString("disc");
		discipline = disc == null || disc.trim().isEmpty() ? null : Discipline.getDisc(disc.charAt(0));
		String seq = rs.getString("seq_type");
		seqType = seq == null ? null : SequenceType.valueOf(seq);
		parentSchID = rs.getInt("parent_sch_id");
		audit = new Audit(rs);
	}

	/**
	 * The stored schemes of one IGD type, with their units and surfaces.
	 */
	static List<IGDScheme> getSchemes(SBdb sbdb, int igdType) throws SQLException {
		List<IGDScheme> schemes = new LinkedList<>();
		String sql = SELECT + sbdb.DBTableName("IGD_SCH") + " WHERE igd_type=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, igdType);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				IGDScheme scheme = new IGDScheme(sbdb, igdType, null, null, null, 0);
				scheme.schID = rs.getInt("sch_id");
				scheme.read(rs);
				schemes.add(scheme);
			}
		}
		for (IGDScheme scheme : schemes) {
			scheme.loadContents();
		}
		return schemes;
	}

	/**
	 * Loads a stored scheme; with scheme given, its details are replaced in place and it is
	 * returned. Units and surfaces are read by refresh.
	 */
	static IGDScheme load(SBdb sbdb, int schID, IGDScheme scheme) throws SQLException {
		String sql = SELECT + sbdb.DBTableName("IGD_SCH") + " WHERE sch_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, schID);
			ResultSet rs = pStmt.executeQuery();
			if (rs.next()) {
				if (scheme == null) {
					scheme = new IGDScheme(sbdb, rs.getInt("igd_type"), null, null, null, 0);
					scheme.schID = schID;
				}
				scheme.read(rs);
			}
		}
		return scheme;
	}

	/**
	 * Re-reads the units and surfaces.
	 */
	void refresh(Statement stmt) throws SQLException {
		loadContents();
	}

	private void loadContents() throws SQLException {
		units.clear();
		surfaces.clear();
		switch (igdType) {
			case 2:
				LithostratUnit.load(sbdb, schID, units);
				break;
			case 26:
				Chron.load(sbdb, schID, units);
				break;
			default:
				IGDUnit.load(sbdb, schID, units);
		}
		if (igdType == 10) {
			String sql = "SELECT surface_id,name,type,magnitude,age," + Audit.sqlFieldString()
					+ " FROM " + sbdb.DBTableName("SURFACE") + " WHERE sch_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, schID);
				ResultSet rs = pStmt.executeQuery();
				while (rs.next()) {
					surfaces.add(Surface.read(sbdb, rs, schID));
				}
			}
			Collections.sort(surfaces);
		}
	}

	/**
	 * Workspace copy of a database scheme, keeping its ID and the IDs of its units and surfaces,
	 * and linked to it.
	 */
	public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException, SBException {
		if (ws.isConnected() || !dbScheme.sbdb.isConnected()) {
			throw new IllegalArgumentException("Incorrect data model arguments to IGDScheme.copyToWorkspace");
		}
		IGDScheme scheme = new IGDScheme(ws, dbScheme.igdType, dbScheme.name, dbScheme.discipline,
				dbScheme.seqType, dbScheme.parentSchID);
		scheme.schID = dbScheme.schID;
		scheme.audit = new Audit(dbScheme.audit);
		dbScheme.audit.fillWorkspace(dbScheme.sbdb, ws);
		for (IGDUnitBase unit : dbScheme.units) {
			unit.getAudit().fillWorkspace(dbScheme.sbdb, ws);
			IGDUnitBase wsUnit = IGDUnitBase.Builder.copyOf(unit, ws).build(unit.getUnitID(), scheme.schID);
			wsUnit.setLink(unit, dbScheme.units);
			scheme.units.add(wsUnit);
		}
		for (Surface surface : dbScheme.surfaces) {
			surface.audit.fillWorkspace(dbScheme.sbdb, ws);
			scheme.surfaces.add(surface.copy(ws, scheme.schID));
		}
		scheme.link = dbScheme;
		return scheme;
	}

	/**
	 * Stores a new scheme with the next scheme ID when the model is connected; in a workspace it
	 * gets the next free workspace ID.
	 */
	void storeDetails() throws SQLException, SBException {
		if (!sbdb.isConnected()) {
			int maxID = 0;
			for (IGDScheme s : sbdb.getIGDSchemes()) {
				maxID = Math.max(maxID, s.schID);
			}
			for (IGDScheme s : sbdb.getMagnetoSchemes()) {
				maxID = Math.max(maxID, s.schID);
			}
			schID = maxID + 1;
			return;
		}
		schID = sbdb.nextControl("IGD_SCH", "SCH_ID");
		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_SCH")
				+ " (sch_id,igd_type,name,disc,seq_type,parent_sch_id," + Audit.sqlFieldString()
				+ ") VALUES (?,?,?,?,?,?," + audit.sqlInsert(sbdb, null) + ")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, schID);
			pStmt.setInt(2, igdType);
			pStmt.setString(3, name);
			if (discipline != null) {
				pStmt.setString(4, String.valueOf(discipline.getChar()));
			} else {
				pStmt.setNull(4, Types.CHAR);
			}
			pStmt.setString(5, seqType == null ? null : seqType.name());
			if (parentSchID > 0) {
				pStmt.setInt(6, parentSchID);
			} else {
				pStmt.setNull(6, Types.INTEGER);
			}
			pStmt.executeUpdate();
		}
	}

	/**
	 * Deletes the scheme with its units, surfaces and access list.
	 */
	void delete() throws SQLException, SBException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			for (IGDUnitBase unit : units) {
				unit.delete(stmt);
			}
		}
		int nDel = 0;
		for (String table : new String[] {"SURFACE", "IGD_SCH_ACL", "IGD_SCH"}) {
			String sql = "DELETE FROM " + sbdb.DBTableName(table) + " WHERE sch_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, schID);
				nDel = pStmt.executeUpdate();
			}
		}
		if (nDel != 1) {
			throw new SBException("Error deleting scheme: " + name);
		}
	}

	/**
	 * Adds a unit built from the builder: stored with the next unit ID when the model is
	 * connected, otherwise with the next ID of this scheme.
	 */
	IGDUnitBase addUnit(IGDUnitBase.Builder builder) throws SQLException, SBException {
		IGDUnitBase unit;
		if (sbdb.isConnected()) {
			int ID = igdType == 2 ? sbdb.nextControl("IGD_DICT_LSTRAT", "UNIT_ID") : sbdb.nextControl("IGD_DICT", "IGD_ID");
			builder.status(SbugsStatus.STORED);
			unit = builder.store(ID, schID);
		} else {
			int maxID = 0;
			for (IGDUnitBase u : units) {
				maxID = Math.max(maxID, u.getUnitID());
			}
			builder.status(SbugsStatus.NOTSTORED);
			unit = builder.build(maxID + 1, schID);
		}
		IGDUnitBase.insert(unit, units);
		return unit;
	}

	/**
	 * Adds a surface built from the builder, stored with the next surface ID when the model is
	 * connected. A name already used in the scheme is refused.
	 */
	Surface addSurface(Surface.Builder builder) throws SQLException, InvalidFieldException {
		for (Surface s : surfaces) {
			if (s.getName().equalsIgnoreCase(builder.getName())) {
				throw new InvalidFieldException("Surface '" + builder.getName() + "' already in scheme " + name);
			}
		}
		Surface surface;
		if (sbdb.isConnected()) {
			surface = builder.build(sbdb.nextControl("SURFACE", "SURFACE_ID"), schID);
			surface.store(sbdb);
		} else {
			int maxID = 0;
			for (Surface s : surfaces) {
				maxID = Math.max(maxID, s.getSurfaceID());
			}
			surface = builder.build(maxID + 1, schID);
		}
		surfaces.add(surface);
		Collections.sort(surfaces);
		return surface;
	}

	public List<Surface> getSurfaces() {
		return new ArrayList<>(surfaces);
	}

	/**
	 * The surface of this scheme with the given ID, or null.
	 */
	public Surface findSurface(int surfaceID) {
		for (Surface s : surfaces) {
			if (s.getSurfaceID() == surfaceID) {
				return s;
			}
		}
		return null;
	}

	public Surface getSurface(int surfaceID) {
		return findSurface(surfaceID);
	}

	/**
	 * The unit of this scheme with the given ID, or null.
	 */
	public IGDUnitBase findUnitBase(int unitID) {
		for (IGDUnitBase u : units) {
			if (u.getUnitID() == unitID) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The IGDUnit of this scheme with the given name (case ignored), or null.
	 */
	public IGDUnit findUnit(String unitName) {
		for (IGDUnitBase u : units) {
			if (u instanceof IGDUnit && u.getName().equalsIgnoreCase(unitName)) {
				return (IGDUnit) u;
			}
		}
		return null;
	}

	/**
	 * Moves an age of the chronostratigraphic scheme old to this one: the age keeps its relative
	 * place in the most detailed unit of old that holds it, placed in the unit of this scheme with
	 * the same name. The age is returned unchanged if there is no such pair of units.
	 */
	public double getRecalibratedAge(IGDScheme old, double age) {
		IGDUnitBase oldUnit = null;
		for (IGDUnitBase u : old.units) {
			if (u.getUage() <= age && age <= u.getLage() && (oldUnit == null || u.getHier() > oldUnit.getHier())) {
				oldUnit = u;
			}
		}
		if (oldUnit == null) {
			return age;
		}
		for (IGDUnitBase u : units) {
			if (u.getName().equalsIgnoreCase(oldUnit.getName())) {
				double span = oldUnit.getLage() - oldUnit.getUage();
				double fraction = span > 0 ? (age - oldUnit.getUage()) / span : 0.0;
				return u.getUage() + fraction * (u.getLage() - u.getUage());
			}
		}
		return age;
	}

	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		if (sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for scheme: " + this);
		}
		audit.setAnalyst(analyst.getUsrID());
		for (IGDUnitBase unit : units) {
			unit.setAnalyst(analyst);
		}
		for (Surface surface : surfaces) {
			surface.audit.setAnalyst(analyst.getUsrID());
		}
	}

	public void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind + "<StratigraphicScheme Name=\"" + SB.getXMLstring(name) + "\">\n");
		out.write(ind2 + "<SchemeID>" + schID + "</SchemeID>\n");
		out.write(ind2 + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
		out.write(ind2 + "<Type>" + igdType + "</Type>\n");
		if (discipline != null) {
			out.write(ind2 + "<Discipline>" + discipline.getChar() + "</Discipline>\n");
		}
		if (seqType != null) {
			out.write(ind2 + "<SequenceType>" + seqType.name() + "</SequenceType>\n");
		}
		if (parentSchID > 0) {
			out.write(ind2 + "<ParentSchemeID>" + parentSchID + "</ParentSchemeID>\n");
		}
		audit.writeXML(out, indent + 3);
		for (IGDUnitBase unit : units) {
			unit.writeXML(out, indent + 3, 0, units);
		}
		for (Surface surface : surfaces) {
			surface.writeXML(out, indent + 3);
		}
		out.write(ind + "</StratigraphicScheme>\n");
	}

	public int getID() {
		return schID;
	}

	public int getSchID() {
		return schID;
	}

	/**
	 * Gives a workspace scheme its ID.
	 */
	void setSchID(int schID) {
		this.schID = schID;
	}

	public int getIGDType() {
		return igdType;
	}

	public String getName() {
		return name;
	}

	public Discipline getDiscipline() {
		return discipline;
	}

	public int getParentSchID() {
		return parentSchID;
	}

	Date getUpdated() {
		return audit.updated;
	}

	public IGDScheme getLink() {
		return link;
	}

	public SBdb getDatabase() {
		return sbdb;
	}

	@Override
	public int compareTo(IGDScheme rhs) {
		return name.compareToIgnoreCase(rhs.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
