package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Holds lazily loaded caches of groups, group sets, schemes and images for one database. A null
 * cache means it has not been loaded yet. When the database is not connected, a cache starts empty
 * instead of being read.
 */
public class SBdb extends SBObservable implements Observer {

    private NextControl nextControl; // pool of next control numbers
    /**
     * Chooses which sample depth column getWellSpecIDs compares against both bounds.
     */
    private boolean useSampleTops = false; // use top depths for top and base sample limits
    private final TaxaMap taxa; // taxa and group information
    /**
     * A null value means the set cache has not been loaded yet.
     */
    private TreeMap<Integer, TxGroupSet> sets = null; //cache of group sets, key is setID
    private HashMap<Integer, TxGroup> txGroups = null; // cache of transcription groups, may not be loaded: key is group ID
    private List<AbnScheme> abnSchemes = null; // cache of schemes for abundance display and IDs
    private HashMap<Integer, EnvScheme> envSchemes = null; // cache of schemes for environmental data, key is schemeID
    private HashMap<Integer, InterpHdr> interpHdrs = null; // cache of interpretation header records
    private HashMap<Integer, IGDScheme> chronoSchemes = null; // chronologic schemes
    private HashMap<Integer, IGDScheme> lstratSchemes = null; // lithostratigraphic schemes
    private HashMap<Integer, IGDScheme> sequenceSchemes = null; // sequence stratigraphic schemes
    private HashMap<Integer, IGDScheme> biozoneSchemes = null; // biozone schemes
    private HashMap<Integer, IGDScheme> magnetoSchemes = null; // magnetostratigraphic schemes
    private final HashMap<Integer, SBImage> images = new HashMap<>(); // cache of images, indexed by image ID
    /**
     * A null value means the folder has not been read yet, and an empty value means it was read
     * and none was set.
     */
    private String imageFolder = null; // location of image files, empty if none

    /**
     * Get the group sets that contain a particular group.
     *
     * @param member Group that is a member of some group sets
     * @return List of group sets that have the group as a member
     * @throws SQLException
     */
    public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
        List<TxGroupSet> list = new LinkedList<>();
        for (TxGroupSet set : getTxGroupSets()) {
            // Each set's groups are loaded before its membership is tested.
            set.loadGroups();
            if (set.isGroupMember(member.getID())) {
                list.add(set);
            }
        }
        return list;
    }

    public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups,
            boolean isOrdered) throws SQLException, SBException, SBPermissionException {
        LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
        for (TxGroup group : groups) {
            groupIDs.add(group.getID());
        }
        return addTxGroupSet(name, descr, projID, groupIDs, isOrdered);
    }

    public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs,
            boolean isOrdered) throws SQLException, SBException, SBPermissionException {
        if (getTxGroupSet(name, Integer.valueOf(projID)) != null) {
            throw new SBException("Set: " + name + " already exists in project");
        }

        // ensure ID is not already in use
        int setID;
        if (isConnected()) {
            setID = nextControl("GROUPSET", "GRPSET_ID");
        } else {
            // Offline, the new ID is one more than the highest cached set ID. For example, cached
            // IDs 3, 7 and 5 give 8; an empty cache gives 1.
            int maxID = 0;
            Iterator<TxGroupSet> it = sets.values().iterator();
            while (it.hasNext()) {
                TxGroupSet s = it.next();
                if (s.getID() > maxID) {
                    maxID = s.getID();
                }
            }
            setID = ++maxID;
        }
        TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
        // Ensures the set cache is loaded before the new set is put into it.
        getTxGroupSets();
        sets.put(setID, set);
        setChanged();
        return set;
    }

    public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
        // The audit text is built before deletion so it records the name, ID and size the set had.
        String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
        set.delete();
        sets.remove(set.getID());
        updateAuditTrail("TXGROUPSET", action);
    }

    /**
     * Load selected transcription group into cache if needed.
     *
     * @param groupID Transcription group ID
     * @return Group corresponding to ID
     * @throws java.sql.SQLException
     */
    public TxGroup getTxGroup(int groupID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        return txGroups.get(groupID);
    }

    /**
     * Get a group with the selected name from any project.
     *
     * @param name Name of transcription group to find
     * @return First group with the selected name or null if none exists.
     * @throws SQLException
     */
    public TxGroup getTxGroup(String name) throws SQLException {
        return getTxGroup(name, (Integer) null);
    }

    /**
     * Get a group with the selected name.If specified a group from the specified
     * project is acceptable.
     *
     * @param name Name of transcription group to find
     * @param projID Either null for any project or the ID of a project.
     * Any group from the specified project or the global section is allowed.
     * @return First suitable group with the selected name or null if none exists.
     * @throws SQLException
     */
    public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // Name matching ignores case. A global group (projID 0) matches any project. Because
        // HashMap iteration order is unspecified, the group returned when several match is not
        // fixed.
        for (TxGroup group : txGroups.values()) {
            if (group.getName().equalsIgnoreCase(name) && (projID == null || group.getProjID() == 0
                    || group.getProjID() == projID)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Is the name allowed for a new transcription group? The name conflicts
     * with a global group of the same name or with a group of the same name in
     * the given project; for the global section (projID 0) any group of the
     * same name conflicts.
     *
     * @param name The proposed group name
     * @param projID The current project ID, may be 0 for global
     * @return The text of the name conflict or null if group name OK
     * @throws java.sql.SQLException
     */
    public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // For projID 0, a same-named group in any project conflicts. Otherwise only global groups
        // and groups in the same project conflict.
        for (TxGroup group : txGroups.values()) {
            if (group.getName().equalsIgnoreCase(name)
                    && (projID == 0 || group.getProjID() == 0 || group.getProjID() == projID)) {
                if (group.getProjID() > 0) {
                    return "A group of this name exists in project " + getProject(group.getProjID()).getName();
                } else {
                    return "A global group of this name already exists";
                }
            }
        }
        return null;
    }

    public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
        return getTxGroupTaxa(group, true);
    }

    /**
     * Get collection of SB taxa corresponding to all of the spec_ids in a group.
     *
     * @param group The group to translate
     * @param includeGenera If false, taxa whose genus is a member of the group are left out
     * @return The taxa
     * @throws SQLException
     */
    public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
        // Not a forced load, so the cached spec IDs may be stale. A missing taxon triggers one
        // forced reload and a restart with an emptied result. A second miss throws
        // IllegalStateException.
        group.load();   // ensure loaded from database, but beware of concurrency
        boolean reloaded = false;
        // TreeSet drops duplicates and returns taxa in their natural order.
        TreeSet<Taxon> set = new TreeSet<>(); // output list of taxa
        reload: while (true) {
            for (Integer i : group.getSpecIDs()) {
                Taxon t = getTaxon(i);
                if (t == null) {
                    if (!reloaded) {
                        // reload the group once and start over before giving up
                        group.load(true);
                        set.clear();
                        reloaded = true;
                        continue reload;
                    }
                    throw new IllegalStateException("Attempt to load null taxon from specID: " + i
                            + " in getTxGroupTaxa");
                }
                set.add(t);
            }
            // Removes any taxon whose genus ID is itself listed in the group's genera.
            if (!includeGenera) {
                Set<Integer> genIDs = group.getGenIDs();
                Iterator<Taxon> it = set.iterator();
                while (it.hasNext()) {
                    Taxon taxon = it.next();
                    if (genIDs.contains(taxon.getGenID())) {
                        it.remove();
                    }
                }
            }
            return set;
        }
    }

    /**
     * Get collection of SB genera corresponding to all of the genIDs in a group.
     * Any species specIDs are ignored.
     *
     * @param group The group to translate
     * @return SB genera
     * @throws SQLException
     */
    public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
        group.load();   // ensure loaded from database
        TreeSet<Genus> set = new TreeSet<>(); // output set of genera
        for (Integer i : group.getGenIDs()) {
            set.add(taxa.getGenus(i));
        }
        return set;
    }

    Genus getGenus(int genID) throws SQLException {
        return taxa.getGenus(genID);
    }

    /**
     * Insert all of the taxa in a well (for a particular analysis) into a group.
     *
     * @param group Group to modify
     * @param well Well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst String with abbreviation of analyst, or null or empty
     * for all analysts.
     * @throws SQLException
     * @throws SBException
     */
    public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst) throws SQLException, SBException,
            SBPermissionException {
        List<Taxon> toAdd = new LinkedList<>();
        // Covers the whole well. Taxa already in the group are skipped, and addTaxa is called only
        // when something is new.
        List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
        for (int specID : wellTaxa) {
            if (!group.isMember(specID, 0)) {
                toAdd.add(getTaxon(specID));
            }
        }
        if (toAdd.size() > 0) {
            group.addTaxa(toAdd);
        }
    }

    /**
     * Get a list of all taxa in a well (for a particular analysis). Note that the
     * taxa are found simply by inspecting the taxon abundances for the
     * analysis.
     *
     * @param well The well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst Abbreviation of analyst who did the well analysis, may be
     * null or empty to disregard analyst.
     * @return List of taxa in this well and analysis
     * @throws SQLException
     * @throws SBException
     */
    public List<Taxon> getWellTaxa(Well well, char discID, String analyst) throws SQLException, SBException {
        return getWellTaxa(well, discID, analyst, null, null);
    }

    /**
     * Get a list of taxa in a well (for a particular analysis) from a subinterval
     * of a well defined by top and base samples.
     *
     * @param well Well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst Abbreviation of analyst who did the well analysis, may be
     * null or empty to disregard analyst.
     * @param topSample Top sample of sub-interval or null for well start
     * @param baseSample Base sample of sub-interval or null for well end
     * @return List of taxa in this well and analysis
     * @throws SQLException
     * @throws SBException
     */
    public List<Taxon> getWellTaxa(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
            throws SQLException, SBException {
        List<Taxon> wellTaxa = new LinkedList<>();
        List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
        for (int specID : wellSpecID) {
            wellTaxa.add(getTaxon(specID));
        }
        return wellTaxa;
    }

    /**
     * Notify the loaded group sets that contain a group that the group has been
     * updated.
     *
     * @param updatedGrpID Group ID for the group that has changed
     */
    void notifyTxGroupUpdate(int updatedGrpID) {
        // Does nothing until both the group cache and the set cache are loaded.
        if (txGroups == null) {
            return;
        }
        TxGroup updated = txGroups.get(updatedGrpID);
        if (sets == null) { // has not been loaded
            return;
        }
        for (TxGroupSet set : sets.values()) {
            // Only loaded sets are told about the update.
            if (set.isLoaded()) {
                if (set.isGroupMember(updatedGrpID)) {
                    set.groupUpdated(updated);
                }
            }
        }
    }

    /**
     * Get taxa with images, if any. Search TXIMAGE and TAXONOCC.
     *
     * @return List of taxa or empty
     * @throws SQLException
     */
    public List<Taxon> getTaxaWithImages() throws SQLException {
        // Taxa from TXIMAGE come first, followed by taxa that appear only in TAXONOCC with an
        // image set. Duplicates are detected with the list's contains, which relies on Taxon
        // equality.
        String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TXIMAGE");
        Statement stmt = getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            List<Taxon> imageTaxa = new LinkedList<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                imageTaxa.add(getTaxon(specID));
            }

            sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " WHERE image_set_id IS NOT NULL";
            // Reusing the statement closes the first result set, which has already been fully read
            // at this point.
            ResultSet rs2 = stmt.executeQuery(modQuery(sql));
            while (rs2.next()) {
                int specID = rs2.getInt("spec_id");
                Taxon t = getTaxon(specID);
                if (!imageTaxa.contains(t)) {
                    imageTaxa.add(t);
                }
            }
            return imageTaxa;
        } finally {
            stmt.close();
        }
    }

    /**
     * Get a list of taxon specIDs of all taxa in a well for a particular analysis.
     * Note that the taxa are found simply by inspecting the taxon abundances for
     * the analysis.
     *
     * @param well The well to search for taxa
     * @param discID Discipline ID for analysis
     * @return List of species IDs for taxa in this well and analysis
     * @param analyst Abbreviation of analyst who did the well analysis, or null or empty for all
     * @param topSample The upper interval or null for well start
     * @param baseSample The lower interval or null for well base
     * @throws SBException
     */
    private List<Integer> getWellSpecIDs(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
            throws SQLException, SBException {
        // The SAMPLES table is joined only when a top or base bound is given. Both bounds are
        // inclusive. Rows whose compared depth is NULL fail the comparison and are left out.
        String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " f, " + DBTableName("ANALY_HDR")
                + " h";

        if ((topSample != null) || (baseSample != null)) {
            sql += "," + DBTableName("SAMPLES") + " s";
        }
        sql += " WHERE f.well_id=" + well.getWellID();
        sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id=" + SB.DBChar(discID);
        // A null or empty analyst means no analyst filter. Otherwise the analyst abbreviation is
        // translated to a user ID for the match.
        if ((analyst != null) && (analyst.length() > 0)) {
            sql += " AND h.analyst=" + getUserID(analyst);
        }

        if ((topSample != null) || (baseSample != null)) {
            sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
        }

        // samples must have depths to use in selection
        if (topSample != null) {
            // useSampleTops chooses which sample depth column is compared, and the same column is
            // used for both bounds. For example, bounds at depths 1000 and 1500 keep samples whose
            // compared depth is from 1000 to 1500.
            if (useSampleTops) {
                sql += " AND s.top_depth >=" + topSample.getDepth();
            } else {
                sql += " AND s.base_depth >=" + topSample.getDepth();
            }
        }
        if (baseSample != null) {
            if (useSampleTops) {
                sql += " AND s.top_depth <=" + baseSample.getDepth();
            } else {
                sql += " AND s.base_depth <=" + baseSample.getDepth();
            }
        }
        // Closing the statement also closes its result set.
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            List<Integer> wellTaxa = new LinkedList<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                wellTaxa.add(specID);
            }
            return wellTaxa;
        }
    }

    /**
     * Delete a transcription group, remove it from the cache and record the
     * deletion in the audit trail.
     *
     * @param group group to delete
     * @throws SQLException
     * @throws SBPermissionException if transaction is denied
     * @throws SBException
     */
    public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
        // The audit text is captured before deletion, while the group's name and size still hold.
        String audit = "DELETE " + group.getName() + " [" + group.getID() + "] (size: " + group.getSize() + ")";
        group.delete();
        txGroups.remove(Integer.valueOf(group.getID()));
        updateAuditTrail("TXGROUP", audit);
        setChanged();
        notifyObservers(group);
    }

    /**
     * Copy a transcription group from a WorkSession to this database in the
     * given project and link the WorkSession group to the copy.
     *
     * @param ws WorkSession to read group from
     * @param wsGroup Transcription group to copy
     * @param dbProjID The project for the new group
     * @return Copied transcription group
     * @throws java.sql.SQLException
     * @throws SBException
     * @throws SBPermissionException if disallowed by current session
     */
    public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID) throws SQLException, SBException,
            SBPermissionException {
        // The link is set before updateStatus so the status reflects it. Only then is the copy
        // cached and announced.
        TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
        wsGroup.setLink(dbGroup);
        wsGroup.updateStatus();  // get new status after link
        putTxGroup(dbGroup);
        setChanged();
        notifyObservers(dbGroup);
        return dbGroup;
    }

    /**
     * Create a transcription group and add it to the cache.
     *
     * @param name Group name
     * @param abr Group abbreviation
     * @param groupID positive to specify ID, otherwise a new ID is assigned
     * @param projID Valid project or 0 for the global section
     * @return New group
     * @throws java.sql.SQLException
     * @throws SBException if the group name is already in use
     * @throws SBPermissionException
     */
    public TxGroup addTxGroup(String name, String abr, int groupID, int projID) throws SQLException, SBException,
            SBPermissionException {
        // The name is checked before an ID is allocated, so a rejected name consumes no control
        // number.
        if (isTxGroupNameAllowed(name, projID) != null) {
            throw new SBException("Group name '" + name + "' already in use");
        }
        int ID;
        // A positive groupID is used as given. Otherwise the database control supplies the ID when
        // connected, or a local ID is used when offline.
        if (groupID > 0) {
            ID = groupID;
        } else if (isConnected()) {
            ID = TxGroup.nextControl(this);
        } else {
            ID = nextTxGroupID();
        }

        TxGroup group = new TxGroup(this, name, abr, ID, projID);
        putTxGroup(group);
        setChanged();
        notifyObservers(group);
        return group;
    }

    /**
     * Creates an empty cache without reading the database.
     */
    private void putTxGroup(TxGroup group) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
        }
        txGroups.put(group.getID(), group);
    }

    /**
     * Get all transcription groups in the database.
     *
     * @return All cached groups
     * @throws SQLException
     */
    public Collection<TxGroup> getTxGroups() throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // Returns the live values view of the cache, not a copy.
        return txGroups.values();
    }

    /**
     * Get collection of all transcription groups associated with a particular
     * project.
     *
     * @param projID ID of project, or null for all projects
     * @param includeGlobal Include global groups in output
     * @return Filtered groups
     * @throws SQLException
     */
    public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // A null projID returns the live cache view. Otherwise the result is a new list, and
        // global groups are included only when includeGlobal is true.
        if (projID == null) {
            return txGroups.values();
        }
        List<TxGroup> list = new LinkedList<>();
        for (TxGroup group : txGroups.values()) {
            if (group.getProjID() == projID) {
                list.add(group);
            } else if (group.getProjID() == 0 && includeGlobal) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * Get list of groups in database, sorted.
     *
     * @return Sorted groups
     * @throws SQLException
     */
    public List<TxGroup> getTxGroupsSorted() throws SQLException {
        // Sorts a copy, so the cache itself is not reordered.
        List<TxGroup> groups = new LinkedList<>(getTxGroups());
        Collections.sort(groups);
        return groups;
    }

    /**
     * Cached interpretation header records, loaded if needed.
     *
     * @return cache
     * @throws java.sql.SQLException
     */
    HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
        if (interpHdrs == null) {
            loadInterps();
        }
        return interpHdrs;
    }

    /**
     * Get the sorted list of environmental schemes, loading them if needed.
     *
     * @return List of schemes found or empty
     * @throws java.sql.SQLException
     */
    public List<EnvScheme> getEnvSchemes() throws SQLException {
        if (envSchemes == null) {
            envSchemes = new HashMap<>();
            if (isConnected()) {
                EnvScheme.loadAll(this, envSchemes);
            }
        }
        // Returns a new sorted list on each call, leaving the cache map unchanged.
        List<EnvScheme> list = new LinkedList<>(envSchemes.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Add a new environmental scheme. The scheme is stored if the database is
     * connected.
     *
     * @param scheme
     * @throws SBException if scheme name already exists
     * @throws java.sql.SQLException
     * @throws SBPermissionException if disallowed by current session
     */
    public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
        // Loads the cache first. Scheme names are compared case-sensitively, unlike group names.
        getEnvSchemes();
        for (EnvScheme e : envSchemes.values()) {
            if (e.getName().equals(scheme.getName())) {
                throw new SBException("New scheme name is not unique");
            }
        }
        // The scheme is stored before it is cached, so a failed store leaves the cache unchanged.
        if (isConnected()) {
            scheme.store();
        }
        envSchemes.put(scheme.getID(), scheme);
        setChanged();
        notifyObservers(scheme);
    }

    /**
     * Update the cached environmental schemes based on the last update time of the
     * database.
     *
     * @param stmt
     * @throws SQLException
     * @throws SBException
     */
    void refreshEnvSchemes(Statement stmt) throws SQLException, SBException {
        // Does nothing if the environmental scheme cache was never loaded. For each database row,
        // a cached scheme with a newer timestamp is reloaded in place, so objects already held
        // elsewhere see the change. A row not in the cache is loaded and added. A row whose
        // updated value is null never triggers a reload.
        if (envSchemes != null) {
            String sql = "SELECT envsch_id,updated ";
            sql += " FROM " + DBTableName("env_sch");
            sql = modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);
            EnvScheme notifier = null;
            HashSet<Integer> keys = new HashSet<>();
            while (rs.next()) {
                int key = rs.getInt("envsch_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (EnvScheme a : envSchemes.values()) {
                    if (a.getID() == key) {
                        found = true;
                        if (time != null && time.after(a.getUpdated())) {
                            EnvScheme.load(this, key, a); // update existing scheme
                            notifier = a;
                        }
                        break;
                    }
                }
                if (!found) {
                    notifier = EnvScheme.load(this, key, null);
                    envSchemes.put(notifier.getID(), notifier);
                }
            }
            // After the loop every database key is in the cache, so the cache is larger than the
            // key set exactly when some cached scheme was deleted. For example, with keys {1,2}
            // and cached {1,2,5}, scheme 5 is removed.
            if (keys.size() < envSchemes.size()) { // possible deletion
                Iterator<EnvScheme> it = envSchemes.values().iterator();
                while (it.hasNext()) {
                    EnvScheme a = it.next();
                    if (!keys.contains(a.getID())) { // ID not in database, remove
                        it.remove();
                        notifier = a;
                    }
                }
            }
            // When several schemes change, observers receive only the last one as the argument.
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }

    /**
     * Set the name of the local folder containing images.
     *
     * @param imageFolder Full path of folder
     */
    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }

    /**
     * Get the name of the local folder containing images. The setting is read
     * from the database preferences. A null value is returned if there is no
     * database connection or the preference is not found.
     *
     * @return The preferred folder location of images or null
     * @throws java.sql.SQLException
     */
    public String getImageFolder() throws SQLException {
        // An empty string records that the folder was already looked up and none was found, so the
        // preference is read only once. Setting null forces a new read.
        if (imageFolder == null) {
            if (isConnected()) {
                imageFolder = getDatabasePref("imagefolder");
                if (imageFolder == null) {
                    imageFolder = "";
                }
            } else {
                imageFolder = "";
            }
        }
        // Both "no folder" cases are reported to callers as null.
        return imageFolder.isEmpty() ? null : imageFolder;
    }

    /**
     * Load the selected image from the database if needed.
     *
     * @param imageID Image ID
     * @return SBImage corresponding to imageID
     * @throws java.sql.SQLException
     */
    public SBImage getImage(int imageID) throws SQLException {
        SBImage image;
        // Builds and caches the image only on first request for this ID.
        if ((image = images.get(imageID)) == null) {
            image = new SBImage(this, imageID);
            images.put(imageID, image);
        }
        return image;
    }

    /**
     * Delete an image from the database and the image cache.
     *
     * @param imageID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public void deleteImage(int imageID) throws SQLException, SBException {
        SBImage image;
        // An image that is not cached is constructed so that it can be deleted.
        if ((image = images.get(imageID)) == null) {
            image = new SBImage(this, imageID);
        }
        if (image != null) {
            image.delete();
            images.remove(imageID);
        }
    }

    /**
     * Replaces any cached image that has the same ID.
     */
    void putImage(SBImage image) {
        images.put(image.getImageID(), image);
    }

    /**
     * Clear all images from the image cache.
     */
    public void clearImageCache() {
        images.clear();
    }

    /**
     * Get abundance schemes from the connected database, or initialize them
     * ready to load. If this database is not connected, empty scheme group
     * will be set up and returned.
     *
     * @return List of all schemes for this database
     * @throws SQLException
     */
    public List<AbnScheme> getAbnSchemes() throws SQLException {
        if (abnSchemes == null) {
            abnSchemes = new LinkedList<>();
            if (isConnected()) {
                AbnScheme.loadAll(this, abnSchemes);
            }
        }
        return abnSchemes;
    }

    public void addAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
        // Stores the scheme before adding it. The list is re-sorted after every addition.
        getAbnSchemes();  // gets abnSchemes cache
        if (isConnected()) {
            scheme.store(this);
        }
        abnSchemes.add(scheme);
        Collections.sort(abnSchemes);
    }

    /**
     * Update the cached abundance schemes based on the last update time of the
     * database.
     *
     * @param stmt
     * @throws SQLException
     * @throws SBException
     */
    void refreshAbnSchemes(Statement stmt)
            throws SQLException, SBException {
        // Unlike environmental schemes, a scheme new in the database is not added to this cache
        // here; it only marks the database as changed. The deletion scan runs only when the
        // database has fewer rows than the cache.
        if (abnSchemes != null) {
            String sql = "SELECT scheme_id,updated ";
            sql += " FROM " + DBTableName("abnschme");
            sql = modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);
            boolean doNotify = false;
            HashSet<Integer> keys = new HashSet<>();
            while (rs.next()) {
                int key = rs.getInt("scheme_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (AbnScheme a : abnSchemes) {
                    if (a.getID() == key) {
                        found = true;
                        if (time != null && time.after(a.getUpdated())) {
                            // The cached object is updated from a freshly built scheme rather than
                            // replaced, so references to it stay valid.
                            AbnScheme scheme = new AbnScheme(this, key);
                            a.copy(scheme); // update existing scheme
                            doNotify = true;
                        }
                        break;
                    }
                }
                if (!found) {
                    doNotify = true; // alert to new scheme
                }
            }
            if (keys.size() < abnSchemes.size()) { // possible deletion
                Iterator<AbnScheme> it = abnSchemes.iterator();
                while (it.hasNext()) {
                    AbnScheme a = it.next();
                    if (!keys.contains(a.getID())) { // ID not in database, remove
                        it.remove();
                        doNotify = true;
                    }
                }
            }
            // Marks the change but does not notify observers here.
            if (doNotify) {
                setChanged();
            }
        }
    }

    public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
        // The entries are deleted before the scheme itself. Cache removal and the audit record
        // happen only after both deletes succeed.
        scheme.deleteEntries();
        scheme.delete();
        envSchemes.remove(scheme.getID());
        updateAuditTrail("ENVSCH", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
    }

    /**
     * The database delete and audit happen only when connected, while cache removal always
     * happens. When connected, an unknown type throws only after the delete and audit have been
     * done.
     */
    public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
        if (isConnected()) {
            scheme.delete();
            String action = "DELETE " + scheme.getName() + " [" + scheme.getID() + "] (type: "
                    + IGDInterval.getIGDName(scheme.getIGDType()) + ")";
            updateAuditTrail("IGDSCH", action);
        }
        // The type codes 2, 3, 4, 10 and 26 each select one scheme cache.
        switch (scheme.getIGDType()) {
            case 2: // lithostratigraphic
                lstratSchemes.remove(scheme.getID());
                break;
            case 3: // chronologic
                chronoSchemes.remove(scheme.getID());
                break;
            case 4: // biozone
                biozoneSchemes.remove(scheme.getID());
                break;
            case 10: // sequence stratigraphic
                sequenceSchemes.remove(scheme.getID());
                break;
            case 26: // magnetostratigraphic
                magnetoSchemes.remove(scheme.getID());
                break;
            default:
                throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: " + scheme.getIGDType());
        }
        setChanged();
        notifyObservers(scheme);
    }

    public IGDScheme addIGDScheme(IGDScheme scheme) throws SQLException, SBException {
        // A scheme whose getSchID is not positive is rejected before any cache is touched.
        if (scheme.getSchID() <= 0) {
            throw new IllegalArgumentException("Attempt to add scheme with ID " + scheme.getSchID());
        }
        // Loads this type's cache so the new scheme goes into a populated map. An unknown type
        // here throws SBException, while deleteIGDScheme throws IllegalArgumentException.
        getIGDSchemes(scheme.getIGDType()); // ensure the scheme cache is loaded
        switch (scheme.getIGDType()) {
            case 2: // lithostratigraphic
                lstratSchemes.put(scheme.getID(), scheme);
                break;
            case 3: // chronologic
                chronoSchemes.put(scheme.getID(), scheme);
                break;
            case 4: // biozone
                biozoneSchemes.put(scheme.getID(), scheme);
                break;
            case 10: // sequence stratigraphic
                sequenceSchemes.put(scheme.getID(), scheme);
                break;
            case 26: // magnetostratigraphic
                magnetoSchemes.put(scheme.getID(), scheme);
                break;
            default:
                throw new SBException("Cannot add new scheme '" + scheme.toString() + "', unknown IGD type: "
                        + scheme.getIGDType());
        }
        setChanged();
        notifyObservers(scheme);
        return scheme;
    }
}
