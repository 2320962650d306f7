package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observer;
import java.util.TreeMap;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;

public class SBdb extends SBObservable implements Observer {

    Userdef user = null; // the "current" (logged in) user

    Lithdesc lithdesc = null;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private TreeMap<Integer, Userdef> users = null;
    private HashMap<Integer, IGDScheme> chronoSchemes = null;
    private HashMap<Integer, IGDScheme> lstratSchemes = null;
    private HashMap<Integer, IGDScheme> sequenceSchemes = null;
    private HashMap<Integer, IGDScheme> biozoneSchemes = null;
    private HashMap<Integer, IGDScheme> magnetoSchemes = null;
    LinkedList<Integer> userIDs = new LinkedList<>();// all usr IDs pertaining to data in SB db (mby not correspond to
                                                     // those in users)

    public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {
        if (magnetoSchemes == null)
            loadMagnetoSchemes();
        // Sorted copy; the cached map is not exposed.
        ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
        Collections.sort(list);
        return list;
    }

    public Collection<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
        int igdType;
        switch (dataType) {
            case SEQUENCE:
                igdType = 10;
                break;
            case CHRONOSTRAT:
                igdType = 3;
                break;
            case LITHOSTRAT:
                igdType = 2;
                break;
            case BIOZONE:
                igdType = 4;
                break;
            case MAGNETOSTRAT:
                igdType = 26;
                break;
            default:
                throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
        }
        return getIGDSchemes(igdType);
    }

    public Collection<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                // Returns the map's own values view, not a copy, so it reflects later refreshes.
                return lstratSchemes.values();
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                return chronoSchemes.values();
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                return biozoneSchemes.values();
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                return sequenceSchemes.values();
            case 26: // magnetostrat
                if (magnetoSchemes == null)
                    loadMagnetoSchemes();
                return magnetoSchemes.values();
        }
        // Unknown types give null here, whereas the DataType overload throws.
        return null;
    }

    public Collection<IGDScheme> getIGDSchemes() throws SQLException {
        // Magnetostratigraphic schemes (type 26) are not included in this list.
        int igdTypes[] = { 3, 2, 4, 10 };// chrono, lstrat, biozone, seq
        List<IGDScheme> list = new ArrayList<>();
        for (int igdType : igdTypes)
            list.addAll(getIGDSchemes(igdType));
        return list;
    }

    public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {
        // Copied into a new list so the removals below do not touch the cached map.
        List<IGDScheme> biozSchemes = new LinkedList<>(getIGDSchemes(DataType.BIOZONE));
        for (ListIterator<IGDScheme> it = biozSchemes.listIterator(); it.hasNext();) {
            IGDScheme scheme = it.next();
            if (scheme.getDiscipline() != disc)
                it.remove();
        }
        return biozSchemes;
    }

    /**
     * Searches chrono, lstrat, biozone, sequence, then magneto, loading each map it reaches. If
     * two types share an ID, the first in this order wins.
     */
    public IGDScheme getIGDScheme(int schID) throws SQLException {
        IGDScheme scheme = null;

        if (chronoSchemes == null)
            loadChronoSchemes();
        if (chronoSchemes != null && (scheme = chronoSchemes.get(schID)) != null)
            return scheme;

        if (lstratSchemes == null)
            loadLstratSchemes();
        if (lstratSchemes != null && (scheme = lstratSchemes.get(schID)) != null)
            return scheme;

        if (biozoneSchemes == null)
            loadBiozoneSchemes();
        if (biozoneSchemes != null && (scheme = biozoneSchemes.get(schID)) != null)
            return scheme;

        if (sequenceSchemes == null)
            loadSequenceSchemes();
        if (sequenceSchemes != null && (scheme = sequenceSchemes.get(schID)) != null)
            return scheme;

        if (magnetoSchemes == null)
            loadMagnetoSchemes();
        if (magnetoSchemes.get(schID) != null)
            return magnetoSchemes.get(schID);

        return null;
    }

    /**
     * Matches name against toString() ignoring case. With duplicates, the one returned depends on
     * HashMap iteration order.
     */
    public IGDScheme getIGDScheme(String name, int igdType) throws SQLException, SBException {
        Iterator<IGDScheme> it = null;

        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                it = lstratSchemes.values().iterator();
                break;
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                it = chronoSchemes.values().iterator();
                break;
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                it = biozoneSchemes.values().iterator();
                break;
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                it = sequenceSchemes.values().iterator();
                break;
            case 26:// magneto
                if (magnetoSchemes == null)
                    loadMagnetoSchemes();
                it = magnetoSchemes.values().iterator();
                break;
            default:
                throw new SBException("Unknown IGD type in getIGDScheme: " + igdType);
        }

        while (it.hasNext()) {
            IGDScheme scheme = it.next();
            if (scheme.toString().equalsIgnoreCase(name))
                return scheme;
        }
        return null;
    }

    /**
     * Types other than 2, 3, 4 and 10 give null.
     */
    public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException, SBException {
        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                return lstratSchemes.get(schID);
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                return chronoSchemes.get(schID);
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                return biozoneSchemes.get(schID);
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                return sequenceSchemes.get(schID);
        }
        return null;
    }

    /**
     * the parent schemes for a set of primary schemes
     */
    public Collection<IGDScheme> getChronoSchemeParents() throws SQLException {
        // Keyed by parent ID so each parent scheme is looked up once.
        HashMap<Integer, IGDScheme> parents = new HashMap<>();

        // check the primary schemes
        for (IGDScheme scheme : getIGDSchemes())
            if (scheme.getParentSchID() > 0 && parents.get(scheme.getParentSchID()) == null)
                parents.put(scheme.getParentSchID(), getIGDScheme(scheme.getParentSchID()));

        // check the composite schemes
        for (Iterator<CompositeStandard> it = getCompositeStandards().iterator(); it.hasNext();) {
            CompositeStandard std = it.next();
            if (std.getParentSchID() > 0 && parents.get(std.getParentSchID()) == null)
                parents.put(std.getParentSchID(), getIGDScheme(std.getParentSchID()));
        }

        return parents.values();
    }

    /**
     * The result mixes IGDScheme and CompositeStandard objects.
     */
    public Collection<Comparable> getSchemeChildren(int parentSchID) throws SQLException {
        List<Comparable> children = new LinkedList<>();

        // check schemes
        for (IGDScheme scheme : getIGDSchemes())
            if (scheme.getParentSchID() == parentSchID)
                children.add(scheme);

        // check composite standards
        for (Iterator<CompositeStandard> it = getCompositeStandards().iterator(); it.hasNext();) {
            CompositeStandard std = it.next();
            if (std.getParentSchID() == parentSchID)
                children.add(std);
        }
        return children;
    }

    /**
     * Only maps already loaded are refreshed; an unloaded type is loaded in full on its next
     * access.
     */
    private void refreshIGDSchemes(Statement stmt) throws SQLException, SBException {
        if (chronoSchemes != null)
            refreshIGDSchemes(stmt, 3, chronoSchemes);
        if (lstratSchemes != null)
            refreshIGDSchemes(stmt, 2, lstratSchemes);
        if (biozoneSchemes != null)
            refreshIGDSchemes(stmt, 4, biozoneSchemes);
        if (sequenceSchemes != null)
            refreshIGDSchemes(stmt, 10, sequenceSchemes);
    }

    /**
     * A map that is loaded but empty counts as not loaded.
     */
    public boolean hasIGDSchemesLoaded() {
        if (chronoSchemes != null && !chronoSchemes.isEmpty())
            return true;
        if (lstratSchemes != null && !lstratSchemes.isEmpty())
            return true;
        if (biozoneSchemes != null && !biozoneSchemes.isEmpty())
            return true;
        if (sequenceSchemes != null && !sequenceSchemes.isEmpty())
            return true;
        if (magnetoSchemes != null && !magnetoSchemes.isEmpty())
            return true;

        return false;
    }

    /**
     * Compares each stored scheme's updated timestamp with the database. Newer ones are reloaded,
     * unknown IDs are added, IDs no longer present are removed. Observers get one notification for
     * the last scheme changed.
     */
    private void refreshIGDSchemes(Statement stmt, int igdType, HashMap<Integer, IGDScheme> schemes)
            throws SQLException, SBException {
        int key;
        String sql = "SELECT sch_id,updated ";

        sql += " FROM " + DBTableName("IGD_SCH") + " WHERE igd_type=" + igdType;
        sql = modQuery(sql);

        ResultSet rs = stmt.executeQuery(sql);
        IGDScheme updatedScheme = null;
        Date time;
        HashSet<Integer> keys = new HashSet<>();

        while (rs.next()) {
            key = rs.getInt("sch_id");
            keys.add(key);
            boolean found = false;
            time = rs.getTimestamp("updated");

            for (IGDScheme o : schemes.values()) {
                if (o.getSchID() == key) {
                    found = true;
                    // A null timestamp in the database never triggers a reload; a null local
                    // timestamp always does when the database has one.
                    if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                        // The return value is ignored; o is the instance reported to observers as
                        // updated.
                        IGDScheme.load(this, key, o);
                        // A separate statement is used because rs from stmt is still open in the
                        // enclosing loop.
                        try (Statement stmt2 = getDatabase(true).createStatement()) {
                            o.refresh(stmt2);
                        }
                        updatedScheme = o;
                    }
                    break;
                }
            }
            if (!found) {
                updatedScheme = IGDScheme.load(this, key, null);
                schemes.put(key, updatedScheme);
            }
        }

        // remove schemes that have been deleted
        for (Iterator<IGDScheme> it = schemes.values().iterator(); it.hasNext();) {
            IGDScheme o = it.next();
            // IDs absent from the query result are treated as deleted. The rest are refreshed on
            // stmt, whose result set has been read to the end by now.
            if (!keys.contains(o.getSchID())) {
                it.remove();
                // A removed scheme is reported only when nothing was added or reloaded.
                if (updatedScheme == null)
                    updatedScheme = o;
            } else
                o.refresh(stmt);
        }

        if (updatedScheme != null) {
            setChanged();
            notifyObservers(updatedScheme);
        }
    }

    /**
     * The map is created before the connection check. When disconnected it stays empty but
     * non-null, so the lazy getters do not try to load it again.
     */
    private void loadChronoSchemes() throws SQLException {
        chronoSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 3)) {
                IGDScheme scheme = (IGDScheme) o;
                chronoSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadLstratSchemes() throws SQLException {
        lstratSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 2)) {
                IGDScheme scheme = (IGDScheme) o;
                lstratSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadBiozoneSchemes() throws SQLException {
        biozoneSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 4)) {
                IGDScheme scheme = (IGDScheme) o;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadSequenceSchemes() throws SQLException {
        sequenceSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 10)) {
                IGDScheme scheme = (IGDScheme) o;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadMagnetoSchemes() throws SQLException {
        magnetoSchemes = new HashMap<>();
        if (isConnected())
            for (IGDScheme scheme : IGDScheme.getSchemes(this, 26))
                magnetoSchemes.put(scheme.getSchID(), scheme);
    }

    /**
     * Loads all users on first use.
     */
    public Userdef getUser(int userID) throws SQLException {
        if (users == null)
            getUsers();
        return users.get(userID);
    }

    public int getUserID(String userAbr) throws SQLException {
        // 0 stands for no user. A null, empty or unknown abbreviation gives 0.
        if (userAbr == null || userAbr.length() == 0)
            return 0;
        Userdef u = getUser(userAbr);
        if (u == null)
            return 0;
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null)
            return 0;
        return user.getUsrID();
    }

    public Userdef getUser(String userAbr) throws SQLException {
        if (users == null)
            getUsers();

        // Linear scan, case-insensitive; the first match in ID order is returned.
        for (Userdef u : users.values())
            if (u.getAbr().equalsIgnoreCase(userAbr))
                return u;
        return null;
    }

    public void putUser(Userdef user) throws SQLException {
        if (users == null)
            getUsers();
        // An existing entry with the same ID is kept and not replaced.
        if (users.get(user.getUsrID()) == null)
            users.put(user.getUsrID(), user);

    }

    /**
     * Keeps insertion order and skips IDs already present.
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (Integer userID : userIDList)
            if (!userIDs.contains(userID)) {
                userIDs.add(userID);
            }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List getUserIDs() {
        return userIDs;
    }

    void removeUser(String userID) throws SQLException {
        // The argument is a user abbreviation. An unknown one resolves to 0, which getUsers never
        // loads as a key.
        users.remove(getUserID(userID));
    }

    public Collection<Userdef> getUsers() throws SQLException {
        if (users == null) {
            // Assigned before loading so putUser in the loop below does not call back into
            // loading. TreeMap keeps users in ID order.
            users = new TreeMap<>();

            if (isConnected())
                for (Userdef u : Userdef.getUsers(this)) {
                    // IDs must be positive and unique; a bad row aborts loading with the map left
                    // partly filled.
                    if (u.getUsrID() <= 0)
                        throw new IllegalArgumentException("Attempt to add user with ID: " + u.getUsrID());
                    else if (users.get(u.getUsrID()) != null)
                        throw new IllegalArgumentException("Attempt to add duplicate user: " + u.getAbr());
                    putUser(u);
                }
        }
        return users.values();
    }

    /**
     * Merge donor user with target user and delete the donor.
     */
    public void mergeUsers(Userdef donor, Userdef target) throws SQLException, InvalidFieldException, SBException {
        String[] auditTables = new String[] { "ABNSCHME", "AGE_CURVE", "ANALY_HDR", "BCMMNTS", "CASING", "CMPSTD",
                "CMPSTDEV", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS", "FAULTS", "GENUS", "GROUPSET", "IGD", "IGD_LSTRAT",
                "IGD_DICT", "IGD_DICT_LSTRAT", "IGD_ENV", "IGD_HDR", "IGD_SCH", "INTCMMNTS", "INTERP", "LOC",
                "LOG_CURVE", "OVERLAY", "SAMPLES", "SBCHARTS", "SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK",
                "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK" };
        // Scrollable and updatable so donor rows can be changed or deleted in place through
        // updateRow and deleteRow.
        Statement stmt = getDatabase().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // A second statement is needed because running another query on stmt would close rs while
        // it is still being walked and updated.
        Statement stmt2 = getDatabase().createStatement(); // issues queries while possibly updating a resultset as above

        String sql;
        ResultSet rs, rs2;
        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();

        // reassign donor entries in analy_hdr
        sql = "SELECT analy_id,well_id,disc_id,analy_no,analyst FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            rs.getInt("analy_id");
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int nMatches;
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");

            // check if analy_no can apply to target user
            sql = "SELECT COUNT(analy_id) AS nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst=" + targetID
                    + " AND well_id=" + well_id + " AND analy_no=" + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));
            // -1 means the count query gave no row; that falls to the else branch and the row is
            // reassigned unchanged.
            nMatches = -1;
            if (rs2.next())
                nMatches = rs2.getInt("nMatches");

            // Reloads the current donor row from the database so the update below is applied to
            // its latest values.
            rs.refreshRow();

            // if match found, see if increment analy_no can avoid conflict
            if (nMatches > 0) {
                boolean allowed = false;

                int matches = -1;
                // Raises analy_no until the target has no header with that number for the same
                // well and discipline. For example, if the target has analy_no 1 and 2 and the
                // donor row has 1, it becomes 3.
                while (!allowed) {
                    analy_no++;
                    sql = "SELECT COUNT(analy_id) as nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                            + targetID + " AND well_id=" + well_id + " AND analy_no=" + analy_no + " AND disc_id="
                            + SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next())
                        matches = rs2.getInt("nMatches");
                    if (matches == 0)
                        allowed = true;
                }

                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }

        // reassign donor entries in bcmmnts
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst,comments FROM " + DBTableName("BCMMNTS")
                + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            String donorComments = rs.getString("comments");

            sql = "SELECT comments FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + targetID + " AND well_id="
                    + well_id + " AND usamp_id=" + usamp_id + " AND interp_id=" + interp_id + " AND disc_id="
                    + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));
            // The target already has a comment row with the same well, sample, interp and
            // discipline.
            if (rs2.next()) {
                // if donor comments are absent or blank, simply delete them and move on
                if (donorComments == null || donorComments.trim().isEmpty()) {
                    // A blank donor comment adds nothing, so the row is dropped and not
                    // reassigned.
                    rs.deleteRow();
                    continue;
                }

                // if both comments exist and differ, reassign donor comments to a new interp
                // and update the donor entry
                String targetComments = rs2.getString("comments");
                if (targetComments != null && !targetComments.trim().isEmpty()
                        && !targetComments.trim().equalsIgnoreCase(donorComments.trim())) {
                    // Moving the donor comment to an interp named after the donor's abbreviation
                    // gives it a different interp_id from the target's row.
                    InterpHdr interp = getInterp(donor.getAbr());
                    if (interp == null)
                        interp = addInterp(donor.getAbr(), null);
                    rs.updateInt("interp_id", interp.getInterpID());

                    // otherwise delete the target comment so that the donor comment replaces it
                } else {
                    // rs2 is done with before stmt2 runs the delete.
                    rs2.close();
                    sql = "DELETE FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + targetID + " AND well_id="
                            + well_id + " AND usamp_id=" + usamp_id + " AND interp_id=" + interp_id + " AND disc_id="
                            + SB.DBChar(disc_id);
                    stmt2.executeUpdate(modQuery(sql));
                }

            }
            // Every donor row still present here, with or without a clashing target row, now
            // belongs to the target.
            rs.updateInt("analyst", targetID);
            rs.updateRow();
        }

        // make sure there a no comments left with the donor user
        sql = "SELECT count(*) as total FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        if (rs.next()) {
            int total = rs.getInt("total");
            if (total > 0)
                throw new SBException("Donor comments remaining after merge: " + total + ". Aborting");
        }

        // reassign creator, modifier, updater for all assoc. tables
        for (int i = 0; i < auditTables.length; i++) {
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET creator=" + targetID + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET modifier=" + targetID + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET updater=" + targetID + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }

        // reassign top_analy base_analy donor entries in IGD
        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // reassign donor analyst in events
        sql = "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // reassign templates
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner=" + SB.DBString(target.getAbr()) + " WHERE owner="
                + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));

        // reassign charts linked to the donor user
        sql = "UPDATE " + DBTableName("CHTANALYST") + " SET analyst_id=" + targetID + " WHERE analyst_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // delete the user preferences
        sql = "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // delete the donor
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        stmt.close();
        stmt2.close();
    }

    /**
     * The managers must exist before init, which registers this object as an observer on taxa and
     * events.
     */
    public SBdb() throws SQLException {
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        init();
    }

    /**
     * Only lithdesc and the sample tops are taken from db. Scheme and user caches start unloaded
     * and are loaded lazily.
     */
    public SBdb(SBdb db) throws SQLException {
        lithdesc = db.getLithdesc();
        this.setSampleTops(db.getSampleTops(), true);
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        init();
    }

    /**
     * The audit trail is queried only when a connection is open.
     */
    private void init() throws SQLException {
        taxa.addObserver(this);
        events.addObserver(this);
        if (isConnected())
            queryAuditTrail();
    }

}
