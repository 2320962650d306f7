/*
 * Holds one composite standard, a CMPSTD row, together with its events, the CMPSTDEV rows. It is
 * created in one of four ways: loaded from the database, created new, copied into an unconnected
 * workspace, or read from XML. The events list is null until it is loaded; loadEvents fills it
 * lazily from a connected database, and addEvent and deleteEvents keep the list and the database
 * in step. The new-standard constructor inserts the CMPSTD row before adding events, so their rows
 * can refer to std_id. delete removes the ACL and event rows before the standard's own row.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * A composite stratigraphic standard (CMPSTD): a named scale of events (CMPSTDEV) placed in
 * composite standard units (CSU).
 */
public class CompositeStandard implements Comparable<CompositeStandard> {

	private final SBdb sbdb;
	private final int stdID;
	private String name;
	/**
	 * Stored as min_age, max_age, top_csu and base_csu; any of these missing from the XML is read
	 * as 0.0.
	 */
	private double minAge, maxAge, topCSU, baseCSU;
	private boolean ageScale;
	/**
	 * Written to XML only when positive; a standard read without it keeps 0.
	 */
	private int parentSchID;
	private Audit audit = new Audit();
	/**
	 * Set only by the workspace-copy constructor, to the standard it was copied from.
	 */
	private CompositeStandard link;

	/**
	 * Null until loaded from the database; a new or workspace standard holds its events from the
	 * start.
	 */
	private List<CompositeStandardEvent> events = null;

	/**
	 * Leaves events null, the "not yet loaded" state that loadEvents tests for.
	 */
	private CompositeStandard(SBdb sbdb, int stdID) {
		this.sbdb = sbdb;
		this.stdID = stdID;
	}

	/**
	 * New standard with its events, stored when the database is connected.
	 */
	CompositeStandard(SBdb sbdb, int stdID, String name, double minAge, double maxAge, double topCSU,
			double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit,
			int parentSchID) throws SQLException, SBPermissionException {
		this(sbdb, stdID);
		this.name = name;
		this.minAge = minAge;
		this.maxAge = maxAge;
		this.topCSU = topCSU;
		this.baseCSU = baseCSU;
		this.ageScale = ageScale;
		this.parentSchID = parentSchID;
		if (audit != null)
			this.audit = audit;
		// The list exists before addEvent runs, so addEvent can append to it even on an
		// unconnected database.
		events = new LinkedList<>();
		// On a connected database the write permission is checked and the CMPSTD row is inserted
		// before any event rows.
		if (sbdb.isConnected()) {
			if (!SBRestrictable.canWrite(sbdb))
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			store();
		}
		// Each builder goes through addEvent, which also stores its row when the database is
		// connected.
		if (builders != null)
			for (CompositeStandardEvent.Builder b : builders)
				addEvent(b);
	}

	/**
	 * Workspace copy of a standard of another model, keeping its ID and events, and linked to it.
	 */
	CompositeStandard(SBdb ws, CompositeStandard std) throws SQLException, SBException {
		this(ws, std.stdID);
		// Only an unconnected workspace may receive a copy.
		if (ws.isConnected())
			throw new IllegalArgumentException("Attempt to copy composite standard to connected database");
		copyFields(std);
		audit = new Audit(std.audit);
		// When the source is connected, its audit users are also filled into the workspace.
		if (std.sbdb.isConnected())
			std.audit.fillWorkspace(std.sbdb, ws);
		// Makes sure the source's events are held before they are copied.
		std.loadEvents();
		events = new LinkedList<>();
		for (CompositeStandardEvent ev : std.events) {
			// copyOf keeps the type, CSU and a copy of the audit, but the event is replaced by the
			// workspace's own copy from fillEvent.
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(ev)
					.event(ws.fillEvent(std.sbdb, ev.getEvent()));
			if (std.sbdb.isConnected())
				ev.audit.fillWorkspace(std.sbdb, ws);
			events.add(b.build());
		}
		link = std;
	}

	/**
	 * Reads a standard as written by writeXML.
	 */
	CompositeStandard(SBdb ws, Element xml) throws SBException, SQLException, ParseException {
		// The ID is parsed first because the base constructor needs it.
		this(ws, parseID(xml));
		name = xml.getChildText("Name");
		minAge = parseDouble(xml, "MinAge");
		maxAge = parseDouble(xml, "MaxAge");
		topCSU = parseDouble(xml, "TopCSU");
		baseCSU = parseDouble(xml, "BaseCSU");
		// Any text other than "true" (in any case), or a missing element, gives false.
		ageScale = Boolean.parseBoolean(xml.getChildTextNormalize("AgeScale"));
		String strg = xml.getChildTextNormalize("ParentSchemeID");
		if (strg != null)
			parentSchID = Integer.parseInt(strg);
		Element el = xml.getChild("Audit");
		if (el != null)
			audit = new Audit(ws, el);
		events = new LinkedList<>();
		// Each StandardEvent must name an event the workspace already holds, otherwise an
		// SBException stops the whole read.
		for (Element evEl : xml.getChildren("StandardEvent")) {
			int evID = Integer.parseInt(evEl.getChildTextNormalize("EventID"));
			SBEvent event = ws.getSBEvent(evID);
			if (event == null)
				throw new SBException("No event found for ID: "+evID+" in composite standard: "+name);
			CompositeStandardEvent.Builder b = new CompositeStandardEvent.Builder().event(event)
					.type(SBEvent.EventType.getType(evEl.getChildTextNormalize("Type")))
					.csu(parseDouble(evEl, "CSU"));
			if ((el = evEl.getChild("Audit")) != null)
				b.audit(new Audit(ws, el));
			events.add(b.build());
		}
	}

	private static int parseID(Element xml) throws SBException {
		String strg = xml.getChildTextNormalize("ID");
		// A missing ID is an SBException; a non-numeric one throws NumberFormatException.
		if (strg == null)
			throw new SBException("ID null in XML - invalid");
		return Integer.parseInt(strg);
	}

	static double parseDouble(Element xml, String child) {
		String strg = xml.getChildTextNormalize(child);
		// A missing child gives 0.0, for example a standard with no TopCSU gets 0.0.
		return strg == null ? 0.0 : Double.parseDouble(strg);
	}

	private void copyFields(CompositeStandard std) {
		name = std.name;
		minAge = std.minAge;
		maxAge = std.maxAge;
		topCSU = std.topCSU;
		baseCSU = std.baseCSU;
		ageScale = std.ageScale;
		parentSchID = std.parentSchID;
	}

	private void store() throws SQLException {
		// Only the CMPSTD row is written here; event rows are inserted by addEvent.
		String sql = "INSERT INTO "+sbdb.DBTableName("CMPSTD")
				+ " (std_id,name,min_age,max_age,top_csu,base_csu,age_scale,parent_sch_id,"
				+ Audit.sqlFieldString()+") VALUES (?,?,?,?,?,?,?,?,"+audit.sqlInsert(sbdb, null)+")";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, stdID);
			pStmt.setString(2, name);
			pStmt.setDouble(3, minAge);
			pStmt.setDouble(4, maxAge);
			pStmt.setDouble(5, topCSU);
			pStmt.setDouble(6, baseCSU);
			pStmt.setBoolean(7, ageScale);
			pStmt.setInt(8, parentSchID);
			pStmt.executeUpdate();
		}
	}

	/**
	 * The column list shared by loadAll and load, completed with a table name and an optional
	 * WHERE clause.
	 */
	private static final String SELECT = "SELECT std_id,name,min_age,max_age,top_csu,base_csu,age_scale,parent_sch_id,"
			+ Audit.sqlFieldString()+" FROM ";

	private void read(ResultSet rs) throws SQLException {
		name = rs.getString("name");
		minAge = rs.getDouble("min_age");
		maxAge = rs.getDouble("max_age");
		topCSU = rs.getDouble("top_csu");
		baseCSU = rs.getDouble("base_csu");
		ageScale = rs.getBoolean("age_scale");
		parentSchID = rs.getInt("parent_sch_id");
		// Every field except stdID is replaced, including the audit.
		audit = new Audit(rs);
	}

	/**
	 * The standards are returned without events (events stays null); loadEvents fetches them when
	 * needed.
	 */
	static List<CompositeStandard> loadAll(SBdb sbdb) throws SQLException {
		List<CompositeStandard> list = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(SELECT+sbdb.DBTableName("CMPSTD")));
			while (rs.next()) {
				CompositeStandard std = new CompositeStandard(sbdb, rs.getInt("std_id"));
				std.read(rs);
				list.add(std);
			}
		}
		return list;
	}

	/**
	 * Loads one standard; with std given its fields are replaced in place and std is returned.
	 */
	static CompositeStandard load(SBdb sbdb, int stdID, CompositeStandard std) throws SQLException, SBException {
		// Reloading into an existing object requires matching IDs.
		if (std != null && std.stdID != stdID)
			throw new SBException("Attempt to load composite standard "+stdID+" into: "+std);
		if (std == null)
			std = new CompositeStandard(sbdb, stdID);
		String sql = SELECT+sbdb.DBTableName("CMPSTD")+" WHERE std_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, stdID);
			ResultSet rs = pStmt.executeQuery();
			// If there is no matching row, the object is returned unchanged; a new one then keeps
			// a null name and zero values.
			if (rs.next())
				std.read(rs);
		}
		return std;
	}

	/**
	 * Loads the events from the database if they are not held yet.
	 */
	public void loadEvents() throws SQLException {
		// An unconnected standard whose events are null keeps them null.
		if (events == null && sbdb.isConnected())
			events = readEvents(null);
	}

	private List<CompositeStandardEvent> readEvents(Statement stmt) throws SQLException {
		List<CompositeStandardEvent> list = new LinkedList<>();
		// The events come back in ascending CSU order.
		String sql = "SELECT ev_id,ev_type,csu,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName("CMPSTDEV")
				+ " WHERE std_id=? ORDER BY csu";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, stdID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				SBEvent event = sbdb.getSBEvent(rs.getInt("ev_id"));
				// Rows whose ev_id is unknown to sbdb are skipped without error.
				if (event == null)
					continue;
				list.add(new CompositeStandardEvent.Builder().event(event)
						.type(SBEvent.EventType.getType(rs.getString("ev_type")))
						.csu(rs.getDouble("csu")).audit(new Audit(rs)).build());
			}
		}
		return list;
	}

	/**
	 * Re-reads the events if they were loaded.
	 */
	void refresh(Statement stmt) throws SQLException {
		// Events that were never loaded stay unloaded, so a refresh does not trigger a first read.
		if (events != null && sbdb.isConnected())
			events = readEvents(stmt);
	}

	/**
	 * Builds the event and adds it, storing it when the database is connected.
	 */
	public CompositeStandardEvent addEvent(CompositeStandardEvent.Builder builder) throws SQLException {
		// The events are loaded first, so the new event is appended to the full list rather than
		// replacing it.
		loadEvents();
		CompositeStandardEvent ev = builder.build();
		if (sbdb.isConnected()) {
			String sql = "INSERT INTO "+sbdb.DBTableName("CMPSTDEV")+" (std_id,ev_id,ev_type,csu,"
					+ Audit.sqlFieldString()+") VALUES (?,?,?,?,"+ev.audit.sqlInsert(sbdb, null)+")";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, stdID);
				pStmt.setInt(2, ev.getEvID());
				pStmt.setString(3, String.valueOf(ev.getEvType()));
				pStmt.setDouble(4, ev.getCSU());
				pStmt.executeUpdate();
			}
		}
		// The event is added to the list only after a successful insert; if the insert throws, the
		// list is unchanged.
		events.add(ev);
		return ev;
	}

	/**
	 * Removes the given events, from the database too when connected.
	 */
	void deleteEvents(List<CompositeStandardEvent> toDelete) throws SQLException {
		if (sbdb.isConnected()) {
			// Matching on ev_type as well removes only one occurrence when the same event is held,
			// for example, as both a top and a base.
			String sql = "DELETE FROM "+sbdb.DBTableName("CMPSTDEV")+" WHERE std_id=? AND ev_id=? AND ev_type=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				for (CompositeStandardEvent ev : toDelete) {
					pStmt.setInt(1, stdID);
					pStmt.setInt(2, ev.getEvID());
					pStmt.setString(3, String.valueOf(ev.getEvType()));
					pStmt.executeUpdate();
				}
			}
		}
		// contains uses equals, which CompositeStandardEvent does not override, so toDelete must
		// hold the very objects in events.
		for (Iterator<CompositeStandardEvent> it = events.iterator(); it.hasNext();)
			if (toDelete.contains(it.next()))
				it.remove();
	}

	void delete() throws SQLException, SBException {
		// The ACL and event rows are deleted before the standard row.
		String[] tables = {"CMPSTD_ACL", "CMPSTDEV", "CMPSTD"};
		int nDel = 0;
		for (String table : tables) {
			String sql = "DELETE FROM "+sbdb.DBTableName(table)+" WHERE std_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, stdID);
				// nDel is overwritten on each pass, so only the CMPSTD count is checked, and it
				// must be exactly 1.
				nDel = pStmt.executeUpdate();
			}
		}
		if (nDel != 1)
			throw new SBException("Error deleting composite standard: "+name);
	}

	void setAnalyst(Userdef analyst) throws SBException {
		// The analyst is changed only on unconnected copies, on the standard and on every event
		// held.
		if (sbdb.isConnected())
			throw new SBException("Attempt to set analyst on connected database for composite standard: "+this);
		audit.setAnalyst(analyst.getUsrID());
		if (events != null)
			for (CompositeStandardEvent ev : events)
				ev.audit.setAnalyst(analyst.getUsrID());
	}

	public void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind+"<CompositeStandard Name=\""+SB.getXMLstring(name)+"\">\n");
		out.write(ind2+"<Name>"+SB.getXMLstring(name)+"</Name>\n");
		out.write(ind2+"<ID>"+stdID+"</ID>\n");
		out.write(ind2+"<MinAge>"+minAge+"</MinAge>\n");
		out.write(ind2+"<MaxAge>"+maxAge+"</MaxAge>\n");
		out.write(ind2+"<TopCSU>"+topCSU+"</TopCSU>\n");
		out.write(ind2+"<BaseCSU>"+baseCSU+"</BaseCSU>\n");
		out.write(ind2+"<AgeScale>"+ageScale+"</AgeScale>\n");
		if (parentSchID > 0)
			out.write(ind2+"<ParentSchemeID>"+parentSchID+"</ParentSchemeID>\n");
		audit.writeXML(out, indent + 3);
		// The events are written only if they are held; an unloaded standard is exported without
		// them.
		if (events != null)
			for (CompositeStandardEvent ev : events)
				ev.writeXML(out, indent + 3);
		out.write(ind+"</CompositeStandard>\n");
	}

	public int getStdID() {return stdID;}
	public int getID() {return stdID;}
	public String getName() {return name;}
	public SBdb getDatabase() {return sbdb;}
	public List<CompositeStandardEvent> getEvents() {return events;}
	public double getMinAge() {return minAge;}
	public double getMaxAge() {return maxAge;}
	public double getTopCSU() {return topCSU;}
	public double getBaseCSU() {return baseCSU;}
	public boolean isAgeScale() {return ageScale;}
	public int getParentSchID() {return parentSchID;}
	Audit getAudit() {return audit;}
	public CompositeStandard getLink() {return link;}

	@Override
	public int compareTo(CompositeStandard rhs) {return name.compareToIgnoreCase(rhs.name);}

	@Override
	public String toString() {return name;}
}
