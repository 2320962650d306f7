/*
 * Models a named group of species and genera with an abbreviation, colour, description and audit
 * record, kept either in a connected database (tables TXGROUP, GROUPMBR, GROUPMBR_GENUS, CATCOL)
 * or only in memory in an unconnected model. The membership sets start null and are filled lazily
 * by load(). The add and delete methods write SQL first, then refresh the audit, then change the
 * in-memory sets and notify observers and the owning SBdb. Adding a genus also adds every species
 * of that genus and registers the group as a listener on it, so later genus changes come back
 * through the GenusListener callbacks. Static helpers bulk-load, refresh, parse from XML and copy
 * groups between an unconnected model and a connected one.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model2_1.api.Discipline;
import model2_1.taxa.GenusListener;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * DataModel class to describe groups of taxa (and genera ?).
 */
public class TxGroup extends SBRestrictable implements Comparable<TxGroup>,SortEntry,
	SbugsStatus,ProjectMember,SbugsLink,GenusListener {

	/**
	 * Percentage that one discipline's share of the group's taxa must strictly exceed in
	 * getDiscipline: 48 of 50 taxa (96%) passes, 47 of 50 (94%) does not.
	 */
	private static final int DISC_THRESHOLD = 95;

	private final SBdb sbdb;
	private final int ID;
	private String name = "", abr = "";
	private Color colour = Color.WHITE;
	private String descr = null;
	private Audit audit = new Audit();
	private int projID;

	/**
	 * Set by updateStatus; it stays UNKNOWN until that runs.
	 */
	Color status = UNKNOWN;

	/**
	 * Null until load() or initCollections runs. specIDs holds directly added species and also
	 * every species of each member genus, and getSpecSize depends on that.
	 */
	private Set<Integer> specIDs, genIDs;
	/**
	 * Counterpart group in the other model; getSortEntry and updateStatus use it.
	 */
	private TxGroup link;
	/**
	 * Cache for getDiscipline: null means recompute, '0' means no discipline passed the threshold.
	 * Every membership change clears it.
	 */
	private Character discipline;

	/**
	 * Used by the copy, XML and bulk-load paths. Null name, abr or colour keep the field defaults,
	 * and a null audit becomes a new one. Membership sets stay null so load() fills them on
	 * demand. Passing loadColour false lets the bulk loader read colours through one shared
	 * prepared statement.
	 */
	private TxGroup(SBdb sbdb, int ID, String name, String abr, Color colour,
					int projID, String descr, Audit audit, boolean loadColour)
			throws SQLException {
		super("TXGROUP","GRP_ID",false);
		if (ID <= 0)
			throw new IllegalArgumentException("Attempt to create group with ID: "+ID);
		if (sbdb == null)
			throw new IllegalArgumentException("Attempt to create group with null data model");
		this.sbdb = sbdb;
		this.ID = ID;
		this.projID = projID;
		// Allow null values here
		if (name != null)
			this.name = name;
		if (abr != null)
			this.abr = abr;
		if (colour != null)
			this.colour = colour;
		// An empty description is normalised to null so that store() writes NULL instead of an
		// empty string.
		if (descr != null && descr.isEmpty())
			descr = null;
		this.descr = descr;
		if (audit != null)
			this.audit = audit;
		else
			this.audit = new Audit();

		if(loadColour)
			loadColour();
	}

	/**
	 * Constructs a new TxGroup, storing it if the database is connected.
	 */
	TxGroup(SBdb sbdb, String name, String abr, int ID, int projID)
			throws SQLException, SBPermissionException {
		super("TXGROUP","GRP_ID",false);
		if (ID <= 0)
			throw new IllegalArgumentException("Attempt to create group with ID: "+ID);
		if (sbdb == null)
			throw new IllegalArgumentException("Attempt to create group with null data model");
		this.sbdb = sbdb;
		this.ID = ID;
		this.name = name;
		this.abr = abr;
		this.projID = projID;
		// Sets are created empty before store(), so a new group has no members and no later lazy
		// load is triggered.
		initCollections();
		// Only a connected model has rows to insert; in an unconnected model the group lives in
		// memory only.
		if (sbdb.isConnected())
			store();
		setAcm(0);
	}

	/**
	 * Backing the sets with ConcurrentHashMap gives weakly consistent iterators, so iterating
	 * while members change does not throw ConcurrentModificationException.
	 */
	private void initCollections() {
		Map<Integer,Boolean> speciesMap = new ConcurrentHashMap<Integer,Boolean>();
		this.specIDs = Collections.newSetFromMap(speciesMap);
		Map<Integer,Boolean> generaMap = new ConcurrentHashMap<Integer,Boolean>();
		this.genIDs = Collections.newSetFromMap(generaMap);
	}

	/**
	 * Writes only the TXGROUP row; colour and members are stored by other methods. Throws
	 * SBPermissionException before any SQL when canWrite fails.
	 */
	private void store() throws SQLException, SBPermissionException {
		if (ID <= 0)	throw new IllegalArgumentException("Attempt to store TxGroup with ID: "+ID);
		if (!canWrite(sbdb))
			throw new SBPermissionException("No permission to store taxon group");
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			// A projID of zero or less is stored as NULL, and so is a null description.
			String sql = "INSERT INTO "+sbdb.DBTableName("TXGROUP")+" (grp_id,name,proj_id,descr,"+
					Audit.sqlFieldString()+") VALUES ("+ID+","
					+ SB.DBString(name)+","+
					(projID > 0 ? projID : "NULL")+","+(descr != null ? SB.DBString(descr) : "NULL")+","
					+ audit.sqlInsert(sbdb,stmt)+")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		// The abbreviation goes in a second statement with a bound parameter, and only when it is
		// non-empty, so a null or empty abr leaves the column unset.
		if (abr != null && !abr.isEmpty()) {
			String sql = "UPDATE "+sbdb.DBTableName("TXGROUP")+" SET abr=? WHERE grp_id=?";
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setString(1, abr);
				pStmt.setInt(2, ID);
				pStmt.executeUpdate();
			}
		}
	}

	/**
	 * The workspace model must be unconnected and the database model connected, or
	 * IllegalArgumentException is thrown. Every member taxon and genus is mapped to its linked
	 * database counterpart before store(), so a missing link raises SBException without writing
	 * the group row. If the audit cannot be converted, a fresh Audit is used and the stack trace
	 * is printed.
	 */
	static TxGroup copyToDatabase(SBdb ws, SBdb db, TxGroup wsGroup, int dbProjID)
			throws SQLException, SBException, SBPermissionException {
		if (ws.isConnected() || !db.isConnected())
			throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
		// The database copy gets a newly allocated ID, so it differs from wsGroup's ID.
		int ID = nextControl(db);
		Audit audit;
		try {
			audit = new Audit(db,ws,wsGroup.getAudit());
		} catch (Exception e) {
			e.printStackTrace();
			audit = new Audit();
		}
		TxGroup dbGroup = new TxGroup(db,ID,wsGroup.getName(),wsGroup.getAbr(),
				wsGroup.getColour(),dbProjID,wsGroup.descr,audit,true);
		List<Taxon> dbTaxa = new LinkedList<>();
		for (Taxon taxon : ws.getTxGroupTaxa(wsGroup, false)) {
			if (taxon.getLink() == null)
				throw new SBException("Cannot save: taxon: "+taxon+" not linked");
			dbTaxa.add(taxon.getLink());
		}
		List<Genus> dbGenera = new LinkedList<>();
		for (Genus genus : ws.getTxGroupGenera(wsGroup)) {
			if (genus.getLink() == null)
				throw new SBException("Cannot save: genus: "+genus+" not in database");
			dbGenera.add(genus.getLink());
		}

		// The group row must exist before member rows are inserted and before addTaxa/addGenera
		// update its audit. Both methods write SQL here because db is connected.
		dbGroup.store();
		dbGroup.addTaxa(dbTaxa);
		dbGroup.addGenera(dbGenera);
		dbGroup.storeColour(wsGroup.getColour());
		return dbGroup;
	}

	/**
	 * Keeps the database ID, sets projID to 0 and copies the audit. The workspace is unconnected,
	 * so load() only creates empty sets and loadColour reads nothing, which leaves the colour
	 * copied from dbGroup.
	 */
	static TxGroup copyToWorkspace(SBdb ws, TxGroup dbGroup) throws SQLException, SBException {
		if (ws.isConnected() || !dbGroup.sbdb.isConnected())
			throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
		TxGroup group = new TxGroup(ws,dbGroup.ID,dbGroup.name,dbGroup.abr,
				dbGroup.colour,0,dbGroup.descr,new Audit(dbGroup.audit),true);
		group.setAcm(0);
		group.load();
		dbGroup.audit.fillWorkspace(dbGroup.sbdb,ws);
		return group;
	}


	/**
	 * Reads one group's row by ID for refresh. If no row matches, name and the other fields keep
	 * their defaults, and the membership sets stay null.
	 */
	private TxGroup(SBdb sbdb, int ID) throws SQLException {
		super("TXGROUP","GRP_ID",false);
		this.ID = ID;
		this.sbdb = sbdb;
		String sql = "SELECT name,abr,proj_id,descr,"+Audit.sqlFieldString()+
				",acm FROM "+sbdb.DBTableName("TXGROUP")+" WHERE grp_id="+ID;
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				this.name = rs.getString("name");
				this.abr = rs.getString("abr");
				this.projID = rs.getInt("proj_id");
				this.descr = rs.getString("descr");
				this.audit = new Audit(rs);
				setAcm(rs.getInt("acm"));
			}
		}
		loadColour();
	}

	@Override
	public int getID() {return ID;}

	public String statusString() {return name;}
	public Color getStatus() {return status;}

	@Override
	public int compareTo(TxGroup rhs) {return name.compareToIgnoreCase(rhs.name);}

	/**
	 * The count includes species that come in through member genera.
	 */
	public int getSize() throws SQLException {
		if (specIDs == null)
			load();
		return specIDs.size();
	}
	public int getGenSize() throws SQLException {
		if (genIDs == null)
			load();
		return genIDs.size();
	}
	/**
	 * Counts only directly added species by subtracting each member genus's taxon count; for
	 * example 10 IDs with one genus of 4 species gives 6.
	 */
	public int getSpecSize() throws SQLException {
		if (specIDs == null)
			load();
		int size = specIDs.size();
		for (int genID : genIDs)
			size -= sbdb.getNTaxa(genID);
		return size;
	}

	/**
	 * Returns a copy, so callers cannot change membership through it.
	 */
	Set<Integer> getSpecIDs() throws SQLException {
		if (specIDs == null)
			load();
		return new HashSet<>(specIDs);
	}
	Set<Integer> getGenIDs() throws SQLException {
		if (genIDs == null)
			load();
		return new HashSet<>(genIDs);
	}
	public String getName() {return name;}
	public String getDescr() {return descr;}
	/**
	 * A linked group sorts by its counterpart's name. An unlinked group in an unconnected model
	 * gets a "*****" prefix so it stays apart from stored names.
	 */
	@Override
	public String getSortEntry() {
		if (link != null)
			return link.getName();
		if (!sbdb.isConnected())
			return "*****"+name;
		return name;
	}
	/**
	 * Returns a copy so the caller cannot change this group's audit.
	 */
	public Audit getAudit() {return new Audit(audit);}

	@Override
	public TxGroup getLink() {return link;}
	public void setLink(TxGroup link) {this.link = link;}

	@Override
	public String toString() {return name;}

	/**
	 * Acts only when the colour actually changes. The CATCOL row is written before the field is
	 * set, so a failed write leaves the in-memory colour as it was. Setting null clears the field
	 * but writes nothing, because storeColour ignores null.
	 */
	public void setColour(Color colour)
			throws SQLException, SBPermissionException {
		if ((this.colour == null && colour != null) ||
				(this.colour != null && !this.colour.equals(colour))) {
			if (sbdb != null && sbdb.isConnected())
				storeColour(colour);
			this.colour = colour;
			setChanged();
			notifyObservers(colour);
		}
	}

	/**
	 * Replaces the CATCOL row whose abr column holds the group ID as text, deleting then
	 * inserting. It marks the group changed but does not notify; callers do that.
	 */
	private void storeColour(Color colour) throws SQLException, SBPermissionException {
		if (colour == null)
			return;
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			if (!canWrite(sbdb,stmt))
				throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
			String sql = "DELETE FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'";
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "INSERT INTO "+sbdb.DBTableName("CATCOL")+" (abr,red,green,blue)"+
					" VALUES ('"+ID+"',"+colour.getRed()+","+colour.getGreen()+","+colour.getBlue()+")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		setChanged();
	}

	/**
	 * Dependent rows (ACL, colour, members, genus members) are removed before the TXGROUP row.
	 * Anything other than exactly one deleted group row raises SBException. In-memory sets and
	 * genus listeners are left untouched.
	 */
	void delete() throws SQLException, SBPermissionException, SBException {
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			if (!canWrite(sbdb,stmt))
				throw new SBPermissionException("Attempt to delete read-only group");
			String[] sqls = {"DELETE FROM "+sbdb.DBTableName("TXGROUP_ACL")+" WHERE grp_id="+ID,
					"DELETE FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'",
					"DELETE FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE grp_id="+ID,
					"DELETE FROM "+sbdb.DBTableName("GROUPMBR_GENUS")+" WHERE grp_id="+ID};
			for (String sql : sqls)
				stmt.executeUpdate(sbdb.modQuery(sql));
			String sql = "DELETE FROM "+sbdb.DBTableName("TXGROUP")+" WHERE grp_id="+ID;
			int nDel = stmt.executeUpdate(sbdb.modQuery(sql));
			if (nDel != 1)
				throw new SBException("Error deleting TxGroup : no group deleted");
		}
	}

	/**
	 * A blank description is trimmed to null. The update runs against a copy of the audit, and the
	 * copy is kept only once exactly one row changes, so a failure leaves the audit untouched. In
	 * an unconnected model only the fields change.
	 */
	public void updateDetails(String newName, Color colour, int projID, String descr)
			throws SQLException, SBException, SBPermissionException {
		if (descr != null && (descr = descr.trim()).isEmpty())
			descr = null;
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				if (!canWrite(sbdb,stmt))
					throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
				Audit temp = new Audit(audit);
				String sql = "UPDATE "+sbdb.DBTableName("txgroup")+" SET name="+SB.DBString(newName)+
						",proj_id="+(projID > 0 ? projID : "NULL")+
						",descr="+(descr != null ? SB.DBString(descr) : "NULL")+","+
						temp.sqlUpdate(sbdb,stmt,false)+" WHERE grp_id="+ID;
				if (stmt.executeUpdate(sbdb.modQuery(sql)) != 1)
					throw new SBException("Cannot update group: "+name);
				audit = temp;
				storeColour(colour);
			}
		}
		name = newName;
		this.colour = colour;
		this.projID = projID;
		this.descr = descr;
		setChanged();
		notifyObservers(name);
	}

	/**
	 * Uses the same copy-then-assign audit pattern as updateDetails, but changes only the name.
	 */
	public void setName(String newName) throws SQLException, SBException, SBPermissionException {
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				if (!canWrite(sbdb,stmt))
					throw new SBPermissionException("Attempt to update read-only group");
				Audit temp = new Audit(audit);
				String sql = "UPDATE "+sbdb.DBTableName("txgroup")+" SET name="+SB.DBString(newName)+","+
						temp.sqlUpdate(sbdb,stmt,false)+" WHERE grp_id="+ID;
				if (stmt.executeUpdate(sbdb.modQuery(sql)) != 1)
					throw new SBException("Cannot update group: "+name);
				audit = temp;
			}
		}
		name = newName;
		setChanged();
		notifyObservers(name);
	}

	/**
	 * Never returns null; a null abbreviation comes back as an empty string.
	 */
	public String getAbr() {
		if (abr != null)
			return abr;
		return "";
	}
	public SBdb getDatabase() {
		if (sbdb == null)
			throw new IllegalStateException("Null database pointer in class TxGroup");
		return sbdb;
	}

	public Color getColour() {return colour;}
	@Override
	public int getProjID() {return projID;}

	/**
	 * Leaves the current colour in place when the model is unconnected or no CATCOL row exists.
	 */
	private void loadColour() throws SQLException {
		if (sbdb.isConnected()) {
			String sql = "SELECT red,green,blue FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'";
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					int red = rs.getInt("red");
					int green = rs.getInt("green");
					int blue = rs.getInt("blue");
					this.colour = new Color(red,green,blue);
				}
			}
		}
	}

	/**
	 * The caller's statement must select red, green and blue with a single parameter for the ID
	 * text. This lets load() prepare that query once for all groups.
	 */
	private void loadColour(PreparedStatement pStmt) throws SQLException {
		pStmt.setString(1, ""+ID);
		ResultSet rs = pStmt.executeQuery();
		if (rs.next()) {
			int red = rs.getInt("red");
			int green = rs.getInt("green");
			int blue = rs.getInt("blue");
			this.colour = new Color(red,green,blue);
		}
	}


	/**
	 * GroupID is required: a missing one raises SBException, and a non-numeric one throws
	 * NumberFormatException. Colour defaults to white. An audit parse failure is logged and leaves
	 * audit null, which the constructor replaces with a new Audit. Member elements are not read
	 * here, so the sets start empty.
	 */
	static TxGroup parseTxGroup(Element xml, SBdb sbdb) throws SBException, ParseException, SQLException {
		String strgID = xml.getChildTextNormalize("GroupID");
		if (strgID == null)
			throw new SBException("ID null in XML - invalid");
		int groupID = Integer.parseInt(strgID);
		String name = xml.getChildText("GroupName");
		String abr = xml.getChildText("Abbreviation");
		String descr = xml.getChildText("Description");

		Color colour = Color.WHITE;
		Element elc = xml.getChild("Colour");
		if (elc != null)
			colour = SB.parseColour(elc);
		Audit audit = null;
		Element ela = xml.getChild("Audit");
		if (ela != null) {
			try {
				audit = new Audit(sbdb,ela);
			} catch (SBException sbe) {
				// If audit failure, no action
				System.out.println("Message from Audit in TxGroup (ignored): "+sbe.getMessage());
			}
		} else
			System.out.println("Warning: no audit info for TxGroup: "+name);
		TxGroup group = new TxGroup(sbdb,groupID,name,abr,colour,0,descr,audit,true);
		group.initCollections();
		return group;
	}


	/**
	 * Reads every group ordered by name. IDs that sbdb already knows are skipped, so existing
	 * objects and their observers survive. New groups keep null sets and load their members on
	 * first use.
	 */
	static void load(SBdb sbdb, HashMap txGroups) throws SQLException {
		String sql = "SELECT grp_id,name,abr,proj_id,descr,"+Audit.sqlFieldString()+
				",acm FROM "+sbdb.DBTableName("TXGROUP")+" ORDER BY name";
		String pSql = "SELECT red,green,blue FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr=?";
		try (Statement stmt = sbdb.getDatabase().createStatement();
			 PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(pSql)) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int ID = rs.getInt("grp_id");
				if (sbdb.getTxGroup(ID) == null) {
					TxGroup group = new TxGroup(sbdb,ID,rs.getString("name"),
							rs.getString("abr"),null,rs.getInt("proj_id"),rs.getString("descr"),
							new Audit(rs),false);
					group.setAcm(rs.getInt("acm"));
					group.loadColour(pStmt);
					txGroups.put(ID, group);
				}
			}
		}
	}

	/**
	 * Compares each row's updated timestamp with the cached audit. New IDs are built and added.
	 * Newer rows are copied field by field into the existing object so outside references stay
	 * valid. Groups whose rows are gone are dropped from the map. Returns one added or removed
	 * group, or null; updated groups notify directly instead.
	 */
	static TxGroup refresh(SBdb sbdb, HashMap<Integer, TxGroup> txGroups, Statement stmt) throws SQLException {
		String sql = "SELECT grp_id, updated FROM "+sbdb.DBTableName("TXGROUP");
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		HashSet<Integer> keys = new HashSet<>();
		TxGroup notifier = null;
		while (rs.next()) {
			int ID = rs.getInt("grp_id");
			keys.add(ID);
			Date time = rs.getTimestamp("updated");
			TxGroup group = txGroups.get(ID);
			if (group == null) {
				TxGroup g = new TxGroup(sbdb,ID);
				txGroups.put(ID, g);
				notifier = g;
			} else if (time != null && (group.audit.updated == null || time.after(group.audit.updated))) {
				// Updated group - DM should refresh
				System.out.println("Found updated group - copying..."+group);
				// g is a temporary reader; only its values are copied into the cached object.
				TxGroup g = new TxGroup(sbdb,ID);
				group.name = g.name;
				group.abr = g.abr;
				group.audit = new Audit(g.audit);
				group.descr = g.descr;
				group.colour = g.colour;
				group.projID = g.projID;
				// Membership is reloaded only if the cached group had already loaded it; otherwise
				// it stays lazy. g.load() registers g as a listener on each genus through
				// putGenus, and the loop below removes those registrations.
				if (group.specIDs != null) {
					g.load();
					group.specIDs.clear();
					group.specIDs.addAll(g.specIDs);
					group.genIDs.clear();
					group.genIDs.addAll(g.genIDs);
					for (int genID : g.genIDs)
						sbdb.getGenus(genID).deleteListener(g);
				}
				group.setChanged();
				group.notifyObservers();
				sbdb.notifyTxGroupUpdate(ID);
			}
		}
		// The scan for deleted groups runs only when the map size differs from the number of rows
		// seen.
		if (txGroups.size() != keys.size()) {
			Iterator<TxGroup> it = txGroups.values().iterator();
			while (it.hasNext()) {
				TxGroup group = it.next();
				if (!keys.contains(group.ID)) {
					it.remove();
					if (notifier == null)
						notifier = group;
				}
			}
		}
		return notifier;
	}

	/** checks group membership for species specID. */
	public boolean isMember(int specID, int synSchID) throws SQLException {
		if (specIDs == null)
			load();
		if (synSchID > 0) {
			int prefID = sbdb.getSynSch(synSchID).getPref(specID);
			if (prefID > 0)
				specID = prefID;
		}
		return specIDs.contains(specID);
	}

	public boolean isGenusMember(int genID) throws SQLException {
		if (genIDs == null)
			load();
		return genIDs.contains(genID);
	}

	/**
	 * Removes items from the caller's collection, not from the group: each Taxon or Genus already
	 * in the group is dropped, and other element types are kept. The collection's iterator must
	 * support remove.
	 */
	public void removeMembers(Collection collection) throws SQLException {
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Taxon) {
				if (isMember(((Taxon)o).getSpecID(), 0))
					it.remove();
			} else if (o instanceof Genus) {
				if (isGenusMember(((Genus)o).getGenID()))
					it.remove();
			}
		}
	}

	/**
	 * In a connected model a GROUPMBR row is inserted only for species that are not yet members.
	 * specIDsInserted blocks duplicates within the same call. The audit is updated even when
	 * nothing was inserted. In memory, only new IDs mark a change, and sbdb is notified only then.
	 */
	public void addTaxa(Collection<Taxon> taxa) throws SQLException, SBPermissionException {
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				HashSet<Integer> specIDsInserted = new HashSet<>();
				if (!canWrite(sbdb,stmt))
					throw new SBPermissionException("Attempt to update read-only group");
				for (Taxon taxon : taxa) {
					if (!isMember(taxon.getSpecID(), 0) && !specIDsInserted.contains(taxon.getSpecID())) {
						String sql = "INSERT INTO "+sbdb.DBTableName("GROUPMBR")+" (grp_id,spec_id) VALUES (";
						sql += ID+","+taxon.getSpecID()+")";
						stmt.executeUpdate(sbdb.modQuery(sql));
						specIDsInserted.add(taxon.getSpecID());
					}
				}
			}
			updateAudit();
		}
		for (Taxon taxon : taxa) {
			if (specIDs.add(taxon.getSpecID()))
				setChanged();
		}

		discipline = null;

		if (hasChanged())
			sbdb.notifyTxGroupUpdate(ID);
		notifyObservers();
	}

	/**
	 * An empty input returns before any SQL or audit update. For each new genus a GROUPMBR_GENUS
	 * row is inserted and that genus's direct GROUPMBR species rows are deleted, because genus
	 * membership now covers them. In memory, putGenus adds the genus's species and registers the
	 * listener.
	 */
	public void addGenera(Collection<Genus> genera) throws SQLException, SBPermissionException {
		if (genera.isEmpty())
			return;
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				if (!canWrite(sbdb, stmt)) {
					throw new SBPermissionException(getDeniedReason(sbdb, "add genera to", "group", true));
				}
				HashSet<Integer> genIDsInserted = new HashSet<>();
				final String insertRoot = "INSERT INTO " + sbdb.DBTableName("GROUPMBR_GENUS") + " (grp_id,gen_id) VALUES (" + ID + ",";
				final String deleteRoot = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID + " AND spec_id IN (SELECT spec_id FROM " + sbdb.DBTableName("SPECIES") + " WHERE gen_id=";
				for (Genus genus : genera) {
					if (!isGenusMember(genus.getGenID()) && !genIDsInserted.contains(genus.getGenID())) {
						String sql = insertRoot + genus.getGenID() + ")";
						stmt.executeUpdate(sbdb.modQuery(sql));
						sql = deleteRoot + genus.getGenID() + ")";
						stmt.executeUpdate(sbdb.modQuery(sql));
						genIDsInserted.add(genus.getGenID());
					}
				}
			}
			updateAudit();
		}
		for (Genus genus : genera) {
			putGenus(genus);
		}

		discipline = null;

		if (hasChanged())
			sbdb.notifyTxGroupUpdate(ID);
		notifyObservers();
	}

	/**
	 * Writes the audit through a copy and keeps the copy only if the UPDATE succeeds. It does no
	 * permission check; its callers do that first.
	 */
	void updateAudit() throws SQLException {
		Audit temp = new Audit(audit);
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			String sql = "UPDATE " + sbdb.DBTableName("TXGROUP") + " SET " +
					temp.sqlUpdate(sbdb, stmt, false) + " WHERE grp_id=" + ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		audit = temp;
	}

	/**
	 * Deletes all species and genus rows for the group after the permission check. The in-memory
	 * clear, listener removal and audit update happen only when specIDs was non-empty.
	 */
	public void deleteAllTaxa() throws SQLException, SBPermissionException {
		if (specIDs == null)
			load();
		try (Statement stmt = sbdb.getDatabase().createStatement();) {

			if (!canWrite(sbdb, stmt))
				throw new SBPermissionException(getDeniedReason(sbdb, "group", true));

			final String[] tables = {sbdb.DBTableName("GROUPMBR"), sbdb.DBTableName("GROUPMBR_GENUS")};

			for (String table : tables) {
				String sql = "DELETE FROM " + table + " WHERE grp_id=" + ID;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}
		// update memory copy
		if (!specIDs.isEmpty()) {
			// Listeners are removed before genIDs is cleared, because the loop needs the genus
			// IDs.
			specIDs.clear();
			for (int genID : genIDs) {
				sbdb.getGenus(genID).deleteListener(this);
			}
			genIDs.clear();
			setChanged();

			updateAudit();
		}
		discipline = null;
		if (hasChanged())
			sbdb.notifyTxGroupUpdate(ID);
		notifyObservers();
	}

	/**
	 * A DELETE is issued for every listed taxon; non-members are only logged. The audit is
	 * refreshed only when at least one ID actually left the in-memory set.
	 */
	public void deleteTaxa(List<Taxon> taxa) throws SQLException, SBPermissionException {
		if (sbdb != null && sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				if (!canWrite(sbdb, stmt))
					throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
				for (Taxon taxon : taxa) {
					if (!isMember(taxon.getSpecID(), 0))
						System.out.println("Taxon: " + taxon.getSpecID() + " to be deleted does not exist in group: " + ID);
					String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID + " AND spec_id=" + taxon.getSpecID();
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
		}


		// update memory copy
		for (Taxon taxon : taxa)
			if (specIDs.remove(taxon.getSpecID()))
				setChanged();

		discipline = null;

		if (hasChanged()) {
			if (sbdb != null && sbdb.isConnected())
				updateAudit();
			sbdb.notifyTxGroupUpdate(ID);
		}
		notifyObservers();
	}

	/**
	 * Removes GROUPMBR_GENUS rows. In memory, each genus that really was a member also takes all
	 * of its species out of specIDs and loses this group as a listener. If membership was never
	 * loaded, it returns before any notification.
	 */
	public void deleteGenera(List<Genus> generaToDelete) throws SQLException, SBPermissionException {
		if (sbdb != null && sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				if (!canWrite(sbdb, stmt))
					throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
				for (Genus genus : generaToDelete) {
					if (!isGenusMember(genus.getGenID()))
						System.out.println("Genus: " + genus.getGenID() + " to be deleted does not exist in group: " + ID);
					String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE grp_id=" + ID +
							" AND gen_id=" + genus.getGenID();
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
		}

		if (genIDs == null)
			return;

		// update memory copy
		for (Genus genus : generaToDelete) {
			if (genIDs.remove(genus.getGenID())) {
				// remove all species from that genus
				Set<Taxon> taxa = sbdb.getTaxa(genus.getGenID());
				Set<Integer> txIDs = new HashSet<>();
				for (Taxon t : taxa) txIDs.add(t.getSpecID());
				specIDs.removeAll(txIDs);

				setChanged();
				genus.deleteListener(this);
			}
		}

		discipline = null;
		if (hasChanged()) {
			if (sbdb != null && sbdb.isConnected())
				updateAudit();
			sbdb.notifyTxGroupUpdate(ID);
		}
		notifyObservers();
	}

	/**
	 * Changes memory only. It marks the group changed without notifying and reports whether the
	 * species was present.
	 */
	boolean removeSpecies(int specID) {
		if (specIDs != null && specIDs.remove(specID)) {
			setChanged();
			return true;
		}
		return false;
	}
	/**
	 * Changes memory only: it drops the genus and that genus's species. On SQLException the genus
	 * ID is put back and false is returned.
	 */
	boolean removeGenus(int genID) {
		if (genIDs != null && genIDs.remove(genID)) {
			try {
				for(Taxon taxon : sbdb.getTxGroupTaxa(this))
					if(taxon.getGenID() == genID) specIDs.remove(taxon.getSpecID());
				setChanged();
				sbdb.getGenus(genID).deleteListener(this);
				return true;
			} catch(SQLException e) {
				e.printStackTrace();
				genIDs.add(genID);
			}
		}
		return false;
	}

	/**
	 * Does nothing if membership has not been loaded; an SQLException from isMember is swallowed.
	 */
	void insertSpecies(int specID) {
		if (specIDs != null)
			try {
				if (!isMember(specID,0)) {
					specIDs.add(specID);
					setChanged();
				}
			} catch (SQLException ex) { }
	}

	void load() throws SQLException { load(false); }
	/**
	 * force discards the current sets and rebuilds them from the tables; in an unconnected model
	 * the result is empty sets. Genus rows go through putGenus, so each genus's species are added
	 * and the group registers as its listener.
	 */
	void load(boolean force) throws SQLException {
		boolean load = false;
		if (specIDs == null || force) {
			initCollections();
			load = true;
		}
		if (sbdb.isConnected() && load) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				String sql = "SELECT spec_id FROM "+sbdb.DBTableName("GROUPMBR")+
						" WHERE grp_id="+ID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					specIDs.add(rs.getInt("spec_id"));
				}
				sql = "SELECT gen_id FROM "+sbdb.DBTableName("GROUPMBR_GENUS")+
						" WHERE grp_id="+ID;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					putGenus(rs.getInt("gen_id"));
				}
			}
		}
	}

	private void putGenus(int genID) throws SQLException {
		putGenus(sbdb.getGenus(genID));
	}
	/**
	 * Both sets must already exist, or IllegalStateException is thrown. The group is marked
	 * changed only when a species or the genus is new to it.
	 */
	private void putGenus(Genus genus) throws SQLException {
		if (specIDs != null && genIDs != null) {
			Set<Taxon> taxa = sbdb.getTaxa(genus.getGenID());
			for (Taxon mbr : taxa) {
				if (specIDs.add(mbr.getSpecID()))
					setChanged();
			}
			genus.registerListener(this);
			if(genIDs.add(genus.getGenID())) {
				setChanged();
			}
		} else
			throw new IllegalStateException();
	}

	/**
	 * Allowed only in an unconnected model; a connected one raises SBException.
	 */
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		if (sbdb != null && sbdb.isConnected())
			throw new SBException("Attempt to set analyst on connected database for group: "+this);
		audit.setAnalyst(analyst.getUsrID());
	}

	/**
	 * Writes the same elements parseTxGroup reads, plus one Taxon element per specID (including
	 * species from member genera) and one Genus element per genID.
	 */
	public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
		assert !sbdb.isConnected();
		String ind;
		// Builds a string of indent spaces.
		for (ind = new String(); ind.length() < indent; ind += ' ');
		out.write(ind+"<TaxonGroup Name=\""+SB.getXMLstring(name)+"\">\n");
		String ind2 = ind+"   ";
		if (name != null && name.length() > 0)
			out.write(ind2+"<GroupName>"+SB.getXMLstring(name)+"</GroupName>\n");
		if (ID > 0)
			out.write(ind2+"<GroupID>"+ID+"</GroupID>\n");
		if (abr != null && abr.length() > 0)
			out.write(ind2+"<Abbreviation>"+SB.getXMLstring(abr)+"</Abbreviation>\n");
		if (descr != null)
			out.write(ind2+"<Description>"+SB.getXMLstring(descr)+"</Description>\n");
		if (colour != null)
			SB.writeXMLColour(colour,out,ind2);
		audit.writeXML(out, ind2.length());
		for (Integer specID : specIDs)
			out.write(ind2+"<Taxon SpeciesID=\""+specID+"\"/>\n");
		for (Integer genID : genIDs)
			out.write(ind2+"<Genus GenusID=\""+genID+"\"/>\n");
		out.write(ind+"</TaxonGroup>\n");
	}

	/**
	 * NOTSTORED when there is no link. CONFLICT when the genus counts differ, or when any taxon or
	 * genus lacks a link or its counterpart is not a member of the linked group. Otherwise STORED.
	 * The check runs from this group toward the link only.
	 */
	public void updateStatus() throws SQLException {
		status = UNKNOWN;
		if (link == null) {
			status = NOTSTORED;
			return;
		}
		status = STORED;
		link.load();
		if (link.genIDs.size() != this.genIDs.size()) {
			status = CONFLICT;
			return;
		}
		for (Taxon taxon : sbdb.getTxGroupTaxa(this, false)) {
			if (taxon.getLink() == null) {
				status = CONFLICT;
				break;
			}
			if (!link.isMember(taxon.getLink().getSpecID(), 0)) {
				status = CONFLICT;
				break;
			}
		}
		for (Genus genus : sbdb.getTxGroupGenera(this)) {
			if(genus.getLink() == null) {
				status = CONFLICT;
				break;
			}
			if (!link.isGenusMember(genus.getLink().getGenID())) {
				status = CONFLICT;
				break;
			}
		}
	}

	/**
	 * Returns the names of group sets that list this group through SETMBR.
	 */
	public List<String> getSets() throws SQLException {
		List<String> setNames = new LinkedList<>();
		String sql = "SELECT s.name FROM "+sbdb.DBTableName("GROUPSET")+" s, "+
			sbdb.DBTableName("SETMBR")+" m"+
			" WHERE s.grpset_id=m.grpset_id AND grp_id="+ID;
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next())
				setNames.add(rs.getString("name"));

		}
		return setNames;
	}

	/**
	 * Equality follows getSortEntry, so linked groups compare by their counterpart's name.
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
	}

	public static int nextControl(SBdb sbdb) throws SQLException {return sbdb.nextControl("TXGROUP","grp_id");}


	// ///////////////////////////
	// Discipline comparisons
	// ///////////////////////////

	public Discipline getDiscipline(SBdb sbdb) throws SQLException {

		// Once computed, the cached character is passed to Discipline.getDisc, including the '0'
		// stored when no discipline passed the threshold. Uses the sbdb argument, not the field.
		if (discipline != null)
			return Discipline.getDisc(discipline);

		// check each taxon individually if not specified

		class MutableInt {
			private int i;
			void incrememnt() { i++; }
		}

		// Every discipline gets a counter up front, so the increments below always find one.
		final EnumMap<Discipline, MutableInt> counts = new EnumMap<>(Discipline.class);
		for(Discipline d : Discipline.values()) counts.put(d, new MutableInt());

		//  loop through all
		final Collection<Taxon> txGroupTaxa = sbdb.getTxGroupTaxa(this);
		for (Taxon taxon : txGroupTaxa)
			counts.get(taxon.getDisc()).incrememnt();

		for (Map.Entry<Discipline, MutableInt> entry : counts.entrySet()) {
			// An empty group skips every entry and falls through to caching '0' and returning
			// null.
			if (txGroupTaxa.size() < 1)
				continue;
			// For example, 48 of 50 taxa gives 0.96, which is 96 > 95 and is chosen; 47 of 50
			// gives 94 and is not.
			final double percent = ((double) entry.getValue().i / txGroupTaxa.size());
			if (percent*100.0 > DISC_THRESHOLD) {
				discipline = entry.getKey().getChar();
				return entry.getKey();
			}
		}

		discipline = '0';
		return null;
	}


	/**
	 * A genus that is no longer a member removes this group as its listener instead of causing a
	 * notification.
	 */
	@Override
	public void onGenusDetailsUpdated(Genus genus) {
		// check that this is still in gen IDs
		if(genIDs.contains(genus.getGenID())) {
			setChanged();
			notifyObservers(genus);
		} else {
			genus.deleteListener(this);
		}
	}

	@Override
	public void onGenusDelete(Genus genus) {
		// do nothing
	}

	/**
	 * If reloading fails, the error is shown and the method returns without notifying. Otherwise
	 * sbdb and the observers are told after either path.
	 */
	@Override
	public void onGenusSpeciesListUpdated(Genus genus, Collection<Integer> speciesAdded, Collection<Integer> speciesRemoved) {
		// check that this is still in gen IDs
		if (!genIDs.contains(genus.getGenID())) {
			genus.deleteListener(this);
			return;
		}
		// In a connected model, when species are removed, membership is rebuilt from the stored
		// rows; otherwise changes are merged in place.
		if (!speciesRemoved.isEmpty() && sbdb.isConnected()) {
			try {
				load(true);
			} catch (SQLException ex) {
				StackError.showStackError("SQL Error refreshing group members", ex);
				return;
			}
		} else {
			// Removals are applied before additions, so an ID that appears in both collections
			// ends up a member.
			specIDs.removeAll(speciesRemoved);
			specIDs.addAll(speciesAdded);
		}
		setChanged();
		sbdb.notifyTxGroupUpdate(ID);
		notifyObservers();
	}
}
