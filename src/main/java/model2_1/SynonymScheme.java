package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class SynonymScheme {

	private final SBdb sbdb;
	private final int ID;
	private String name;

	public final static String DEFAULT_TEXT="Default scheme"; // used for ID 1

	// HashMaps of taxonID (species ID) keys with preferred terms as values
	private HashMap<Integer,Integer> synonymy = null;

	SynonymScheme(final SBdb sbdb, final String name)
			throws SQLException, SBPermissionException {
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		this.sbdb = sbdb;
		// The ID is reserved before the insert. The name is assigned only after the insert
		// succeeds.
		ID = sbdb.nextControl("SYNSCH","SCH_ID");
		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			final String sql = "INSERT INTO " + sbdb.DBTableName("synsch") +
					" (sch_id,name) VALUES (" + ID + "," +
					SB.DBString(name) + ")";
			stmt.executeUpdate(sbdb.modQuery(sql));
			this.name = name; // don't set the name until we are sure it is
			// stored in the database
		}
	}

	/**
	 * No database access here; synonymy stays null until load or addSyn.
	 */
	SynonymScheme(final SBdb sbdb, final int ID, final String name) {
		this.sbdb = sbdb;
		this.ID = ID;
		this.name = name;
	}

	public String getName(){
		return name;
	}
	
	public int getSchID(){
		return ID;
	}

	public String toString(){
		return getName();
	}

	/**
	 * If several rows share a spec_id, the last one read wins.
	 */
	void load() throws SQLException {
		if(synonymy == null)
			synonymy = new HashMap<>();
		else
			synonymy.clear();

		final String sql = "SELECT spec_id,pref FROM " +
				sbdb.DBTableName("SYNONYMY") + " WHERE sch_id=" + ID;
		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while(rs.next()){
				final int specID = rs.getInt("spec_id");
				final int prefID = rs.getInt("pref");
				synonymy.put(specID, prefID);
			}
		}
	}

	/**
	 * Only for instances that are not connected. Re-adding the same pair is ignored, and a second,
	 * different preferred term throws.
	 */
	void addSyn(final int specID, final int prefID) throws SBException {
		if(sbdb.isConnected())
			throw new SBException("Attempt to add synonymy to connected instance");

		if(synonymy == null)
			synonymy = new HashMap<>();

		if(synonymy.get(specID) != null){
			if(prefID == synonymy.get(specID)){ // duplicate
				return;
			}

			throw new SBException("Attempt to add preferred term for specID: " +
					specID +" which already has preferred term: " + prefID);
		}
		synonymy.put(specID, prefID);
	}

	/**
	 * Expects synonymy to be loaded or filled by addSyn already, since putAll is given the field
	 * directly and nothing is loaded here. The copy keeps this scheme's ID and name.
	 */
	SynonymScheme copyToWorkspace(final SBdb ws, final boolean removeNonWorkspaceTaxa)
			throws SQLException {
		final SynonymScheme wsSch = new SynonymScheme(ws, ID, name);
		wsSch.synonymy = new HashMap<>();
		wsSch.synonymy.putAll(synonymy);

		// some taxa may not be in workspace--remove them
		if(removeNonWorkspaceTaxa){
			final Iterator<Entry<Integer, Integer>> it =
					wsSch.synonymy.entrySet().iterator();
			while(it.hasNext()){
				final Entry<Integer, Integer> entry = it.next();
				// An entry is dropped when either its taxon or its preferred term is missing from
				// the workspace.
				if(ws.getTaxon(entry.getKey()) == null ||
						ws.getTaxon(entry.getValue()) == null)
					it.remove();
			}
		}

		return wsSch;
	}

	// return ID of preferred term for a given taxon ID
	// or 0 if there is no synonymy for the taxon in this scheme
	// the database will be accessed if necessary to load synonymy
	int getPref(final int specID) throws SQLException {
		if(synonymy == null)
			load();

		final Integer pref = synonymy.get(specID);
		if(pref != null)
			return pref;
		return 0;
	}

	List getSyn(final int prefID) throws SQLException, SBException {
		if(synonymy == null) load();
		// return the taxa associated with a given preferred term (identified
		// by its ID)
		// empty if there are no synonyms 
		final LinkedList<Integer> syn = new LinkedList<>();
		final Set<Entry<Integer, Integer>> set = synonymy.entrySet();
		for(final Iterator<Entry<Integer, Integer>> it = set.iterator();
				it.hasNext(); ) {
			final Map.Entry<Integer, Integer> entry =
					it.next();
			// getValue() is unboxed here, so this compares numbers, not Integer references.
			if(entry.getValue() == prefID)
				syn.add(entry.getKey());
		}
		return syn;
	}

	// remove specID (term) from this scheme--two separate steps:
	// 1. remove taxaID from synonymy collection
	// 2. remove pref = taxaID or spec_id = taxaID from database
	void remove(final int specID) throws SQLException, SBPermissionException {
		if(synonymy == null) load();
		delete(specID);
		deleteSyn(specID);
	}

	// delete references to specID (taxon) from this scheme
	void removeRefs(final int specID) throws SQLException, SBPermissionException {
		// remove taxaID as key and as preferred term from synonymy collection only
		if(synonymy != null){
			synonymy.remove(specID);
			removeSyn(specID);
		}
	}

	/**
	 * synonymy must already be loaded. The database row is deleted only when the map holds specID.
	 */
	void delete(final int specID) throws SQLException, SBPermissionException {
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		// delete one spec_id from this scheme, first from database and
		// then from collection
		if(synonymy.get(specID) != null){
			final String sql = "DELETE FROM " + sbdb.DBTableName("synonymy") +
					" WHERE spec_id=" + specID + " AND sch_id=" + ID;
			try (final Statement stmt = sbdb.getDatabase().createStatement()){
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			synonymy.remove(specID);
		}
	}

	/**
	 * Deletes database rows unconditionally, but removeSyn then needs synonymy to be non-null.
	 */
	void deleteSyn(final int specID) throws SQLException, SBPermissionException {
		// delete all synonyms for a given pref term from database
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			final String sql = "DELETE FROM " + sbdb.DBTableName("synonymy") +
					" WHERE pref=" + specID + " AND sch_id=" + ID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		removeSyn(specID);
	}

	private void removeSyn(final int specID){
		// remove a number of synonyms for a preferred term 
		// they should already have been removed from database
		final Set<Entry<Integer, Integer>> set = synonymy.entrySet();
		for(final Iterator<Entry<Integer, Integer>> it = set.iterator();
				it.hasNext(); )
			if(it.next().getValue() == specID)
				it.remove();
	}

	void updateSyn(final int specID, final List<Integer> syn)
			throws SQLException, SBException, SBPermissionException {
		// update preferred term specID in database with synonyms in syn

		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		// first verify that none of the new synonyms are pref terms
		if(synonymy == null) load();
		// Only existing preferred terms (map values) are rejected, so a taxon that is already a
		// synonym elsewhere can still be moved here. The check runs before the old synonyms of
		// specID are deleted.
		for(final Entry<Integer, Integer> entry : synonymy.entrySet())
			for(final Integer synID : syn)
				if(entry.getValue().intValue() == synID.intValue())
					throw new SBException("Taxon: " + synID +
							" is already a preferred term");

		// remove old synonyms
		deleteSyn(specID);

		// populate new ones
		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			for(final Integer synID : syn){
				final String sql = "INSERT INTO " + sbdb.DBTableName("synonymy") +
						" (spec_id,pref,sch_id) " +
						"VALUES (" + synID +
						"," + specID + "," + ID + ")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}

		// The map changes only after every insert has succeeded. Deleted synonyms are already gone
		// from both the database and the map.
		for(final Integer synID : syn)
			synonymy.put(synID.intValue(), specID);
	}

	public boolean hasSynonyms(){
		return (synonymy != null && !synonymy.isEmpty());
	}

	public HashMap<Integer, Integer> getSynonyms() throws SQLException {
		// return a HashMap with synonymy.  Integer keys are specIDs; values are prefIDs
		if(synonymy == null) load();
		// A copy is returned, so callers cannot change the cached map.
		return new HashMap<>(synonymy);
	}

	public int getNTerms() throws SQLException, SBException{
		// return the number of terms in the scheme derived from db
		int nTerms = 0;
		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			final String sql = "SELECT count(spec_id) as nterms FROM " +
					sbdb.DBTableName("SYNONYMY") + " WHERE sch_id=" + ID;
			final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
				nTerms = rs.getInt("nterms");
			
			// consistency check
			if(synonymy == null) load();
			// Memory-only changes make this throw. After removeRefs drops a loaded entry, the
			// database count is one more than the map size.
			if(nTerms != synonymy.size())
				throw new SBException("Number of terms from " +
						"scheme: " + ID + " does not match synonyms loaded: "
						+ nTerms + " vs. " + synonymy.size());
		}
		return nTerms;
	}

	void delete() throws SQLException, SBPermissionException {
		// Synonymy rows are deleted before the scheme row. The in-memory map is left as it is.
		if(ID == 1) return; // default cannot be deleted

		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		final String sql = "DELETE FROM " + sbdb.DBTableName("synonymy") +
				" WHERE sch_id=" + ID;
		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			stmt.executeUpdate(sbdb.modQuery(sql));
			final String sql1 = "DELETE FROM " + sbdb.DBTableName("synsch") +
					" WHERE sch_id=" + ID;
			stmt.executeUpdate(sbdb.modQuery(sql1));
		}
	}

	public void setName(final String name)
			throws SQLException, SBException, InvalidFieldException,
			SBPermissionException {
		// A name that differs only in case is still rejected, because the lookup also matches this
		// scheme's own row. Renaming "abc" to "ABC" finds its own sch_id and throws.
		if(name.equals(this.name)) return;

		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		try (final Statement stmt = sbdb.getDatabase().createStatement()){
			String sql = "SELECT sch_id FROM " + sbdb.DBTableName("synsch") +
					" WHERE ucase(name)=?";
			try (final PreparedStatement pstmt =
					sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))){
				pstmt.setString(1, name.toUpperCase());
				ResultSet rs = pstmt.executeQuery();
				if(rs.next())
					throw new InvalidFieldException("Scheme already exists");
			}
			sql = "UPDATE " + sbdb.DBTableName("synsch") +
					" SET name=" + SB.DBString(name) + " WHERE sch_id=" + ID;
			// Exactly one row must change; otherwise the in-memory name is left unchanged.
			if(stmt.executeUpdate(sbdb.modQuery(sql)) != 1)
				throw new SBException("Cannot update synonym scheme name");
			this.name = name;
		}
	}

	public void writeXML(final BufferedWriter out, final int indent)
			throws IOException, SQLException, SBException {
		// Every key and value must resolve through getTaxon, and synonymy must be non-null.
		assert !sbdb.isConnected();
		// With indent 2, ind2 becomes 6 spaces and the scheme lines get 4. ind2 must be built
		// before ind is doubled.
		String ind = new String(); // current indent
		while(ind.length() < indent)
			ind += ' ';
		final String ind2 = ind + ind + ind; // indent for keys and prefs
		ind += ind;                          // scheme indent

		out.write(ind + "<SchemeID>" + ID + "</SchemeID>\n");
		out.write(ind + "<SchemeName>" + SB.getXMLstring(name) +
				"</SchemeName>\n");

		for(final Iterator<Entry<Integer, Integer>> it =
				synonymy.entrySet().iterator();
				it.hasNext(); ) {
			final Map.Entry<Integer, Integer> entry =
					it.next();
			out.write(ind + "<Entry Species=\"" +
					SB.getXMLstring(sbdb.getTaxon(entry.getKey()).toString(false)) +
					"\">\n");

			out.write(ind2 + "<SpeciesID>" + entry.getKey() + "</SpeciesID>\n");

			out.write(ind2 + "<Pref>" +
					SB.getXMLstring(sbdb.getTaxon(entry.getValue()).toString(false))
					+ "</Pref>\n");

			out.write(ind2 + "<PrefID>" + entry.getValue() + "</PrefID>\n");
			out.write(ind + "</Entry>\n");
		}
	}

	/**
	 * The default scheme with ID 1 is always present, even when not connected. A database row with
	 * ID 1 does not replace it, so its name stays DEFAULT_TEXT.
	 */
	static HashMap<Integer,SynonymScheme> getSchemes(final SBdb sbdb) throws SQLException {
		final HashMap<Integer, SynonymScheme> schemes = new HashMap<>();
		// create the basic "default" scheme
		schemes.put(1, new SynonymScheme(sbdb, 1, DEFAULT_TEXT));

		if(sbdb.isConnected()){
			try (final Statement stmt = sbdb.getDatabase().createStatement()){
				final String sql = "SELECT sch_id,name FROM " +
						sbdb.DBTableName("SYNSCH");
				final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while(rs.next()){
					final int ID = rs.getInt("sch_id");
					final String name = rs.getString("name");
					if(schemes.get(ID) == null)
						schemes.put(ID, new SynonymScheme(sbdb, ID, name));
					else
						if(ID != 1) // if the default scheme is duplicated, ignore
							System.out.println("Duplicate Synonym Scheme: " +
									ID + "," + name);
				}
			}
		}
		return schemes;
	}
}
