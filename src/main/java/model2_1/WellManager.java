/*
 * Caches the wells and projects of an SBdb: each well is loaded on first request, and when the
 * database is not connected (a workspace) the cache alone is the data. Wells sit in a
 * LinkedHashMap by ID, so getWellAt indexes load order, while lastAdded remembers the well made
 * last for getWellAt(-1). Projects are read lazily into a map by getProjects and kept in step by
 * refreshProjects, addProject and deleteProject. Membership changes are written to SBWLMB and
 * mirrored in the project flags of each well header. Every method that writes to either map is
 * synchronized on this manager.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Cache of the wells of an SBdb (WELL_IDENT/WELLS) and of the projects (well lists SBWLLST with
 * their members SBWLMB). A workspace holds its wells as {@link WsWell}s.
 */
public class WellManager {

    /**
     * Order of the wells given by {@link #getWellIterator(int, WELLSORT)}.
     */
    public enum WELLSORT {
        NAME,
        /**
         * CODE re-sorts by well code the list that getWells has already sorted in the natural
         * order of Well.
         */
        CODE
    }

    /**
     * Its connection state decides, method by method, whether tables are queried or only the cache
     * is used.
     */
    private final SBdb db;
    /**
     * Loaded wells by ID, in the order they were loaded or added.
     */
    private final LinkedHashMap<Integer, Well> wells = new LinkedHashMap<>();
    /**
     * Set when addWell or addWellToWorkspace(int, String) makes a well, and cleared when that well
     * is deleted.
     */
    private Well lastAdded = null;
    /**
     * Projects by ID; null until first loaded.
     */
    private HashMap<Integer, Project> projects = null;

    /**
     * Nothing is loaded here; projects stay null until the first getProjects call.
     */
    WellManager(SBdb db) {
        this.db = db;
    }

    // ------------------------------------------ wells ------------------------------------------

    /**
     * @return the well of this ID, loaded on first request; null if there is none
     */
    synchronized Well getWell(int wellID) throws SQLException, SBException {
        Well well = wells.get(wellID);
        // A disconnected database has no tables to query, so a cache miss returns null there.
        if (well != null || !db.isConnected()) {
            return well;
        }
        // Checks that the ID exists before building a Well, so an unknown ID gives null.
        String sql = "SELECT well_id FROM " + db.DBTableName("WELL_IDENT") + " WHERE well_id=?";
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
            }
        }
        try {
            well = new Well(db, wellID);
        } catch (SBPermissionException pe) {
            throw new SBException(pe.getMessage(), pe);
        }
        // Cached only once construction succeeded, so a denied well is not cached and is tried
        // again on the next request.
        wells.put(wellID, well);
        return well;
    }

    /**
     * @param projID project ID; 0 or less for all wells
     * @return the wells of the project, loaded where needed. A workspace gives all its wells.
     */
    List<Well> getWells(int projID) throws SQLException, SBException {
        if (!db.isConnected()) {
            synchronized (this) {
                // In a workspace projID is ignored and the cached wells come back in load order,
                // unsorted, copied under the lock.
                return new ArrayList<>(wells.values());
            }
        }
        // The IDs are collected and the statement closed before getWell runs, since getWell opens
        // statements of its own.
        List<Integer> ids = new ArrayList<>();
        String sql = projID > 0
                ? "SELECT well_id FROM " + db.DBTableName("SBWLMB") + " WHERE id=?"
                : "SELECT well_id FROM " + db.DBTableName("WELL_IDENT");
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            if (projID > 0) {
                ps.setInt(1, projID);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("well_id"));
                }
            }
        }
        List<Well> list = new ArrayList<>();
        for (int id : ids) {
            try {
                Well well = getWell(id);
                if (well != null) {
                    list.add(well);
                }
            } catch (SBException e) {
                // wells the user may not read are left out
                if (!(e.getCause() instanceof SBPermissionException)) {
                    // Any other failure aborts the whole list.
                    throw e;
                }
            }
        }
        // Sorts by the natural order of Well.
        Collections.sort(list);
        return list;
    }

    /**
     * @return iterator over the wells loaded so far
     */
    synchronized Iterator<Well> getWellIterator() {
        // A copy, so the caller may iterate while wells are added or removed.
        return new ArrayList<>(wells.values()).iterator();
    }

    Iterator<Well> getWellIterator(int projectID) throws SQLException, SBException {
        return getWells(projectID).iterator();
    }

    Iterator<Well> getWellIterator(int projectID, WELLSORT order) throws SQLException, SBException {
        List<Well> list = getWells(projectID);
        if (order == WELLSORT.CODE) {
            // List.sort is stable, so wells with equal codes keep their natural-order positions.
            list.sort(Comparator.comparing(Well::getWellCode));
        }
        return list.iterator();
    }

    Iterator<Well> getWellIterator(String projectName) throws SQLException, SBException {
        Project project = getProject(projectName);
        if (project == null) {
            // An unknown project name gives an empty iterator, not null.
            return Collections.emptyIterator();
        }
        return getWellIterator(project.getID());
    }

    /**
     * @param projID project ID; 0 or less for all wells
     */
    int getnWells(int projID) throws SQLException, SBException {
        if (!db.isConnected()) {
            // In a workspace the count is of all cached wells, whatever projID is.
            return wells.size();
        }
        String sql = projID > 0
                ? "SELECT count(well_id) AS n FROM " + db.DBTableName("SBWLMB") + " WHERE id=?"
                : "SELECT count(well_id) AS n FROM " + db.DBTableName("WELL_IDENT");
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            if (projID > 0) {
                ps.setInt(1, projID);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // A query that returns no row counts as 0.
                return rs.next() ? rs.getInt("n") : 0;
            }
        }
    }

    /**
     * @return number of wells loaded
     */
    synchronized int size() {
        return wells.size();
    }

    /**
     * @param nWell index from 0 in load order; -1 for the last added well
     */
    synchronized Well getWellAt(int nWell) {
        // -1 selects lastAdded, which may be null after that well was deleted.
        if (nWell == -1) {
            return lastAdded;
        }
        // Other negative indexes and indexes past the end give null.
        if (nWell < 0 || nWell >= wells.size()) {
            return null;
        }
        // The values are copied to reach the index, so each call costs time in proportion to the
        // number of wells.
        return new ArrayList<>(wells.values()).get(nWell);
    }

    /**
     * Adds a new well to the database with the next WELL_IDENT ID.
     */
    synchronized Well addWell(String wellCode, WellHeader header) throws SQLException, SBException {
        // The ID comes from the WELL_IDENT control counter of the database.
        int wellID = db.nextControl("WELL_IDENT", "WELL_ID");
        Well well = new Well(db, wellID, wellCode, header);
        wells.put(wellID, well);
        lastAdded = well;
        return well;
    }

    /**
     * Adds a new well to a workspace.
     * @param wellID ID of the well; 0 for the next free ID
     * @param filePath file the well is read from, or null
     */
    synchronized WsWell addWellToWorkspace(int wellID, String filePath) {
        // Workspace wells are only added while disconnected.
        if (db.isConnected()) {
            throw new IllegalStateException("Attempt to add workspace well to connected database");
        }
        // Picks one more than the largest cached ID, at least 1: cached IDs 3 and 7 give 8, an
        // empty cache gives 1.
        if (wellID <= 0) {
            wellID = 1;
            for (int id : wells.keySet()) {
                wellID = Math.max(wellID, id + 1);
            }
        }
        try {
            WsWell well = new WsWell(db, wellID, filePath);
            wells.put(wellID, well);
            lastAdded = well;
            return well;
        } catch (SQLException | SBException | SBPermissionException e) {
            // Checked failures become an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("Cannot add well to workspace", e);
        }
    }

    /**
     * Copies a database well into this workspace under the same ID, linked to it; a workspace
     * well of that ID is returned instead, linked if it was not.
     */
    synchronized WsWell addWellToWorkspace(Well dbWell) {
        Well existing = wells.get(dbWell.getWellID());
        // An existing workspace well is returned without copying the header again; an existing
        // link is never replaced.
        if (existing instanceof WsWell) {
            if (((WsWell) existing).getLink() == null) {
                ((WsWell) existing).setLink(dbWell);
            }
            return (WsWell) existing;
        }
        // A new well gets the database well's ID, then a copy of its header and the link.
        WsWell well = addWellToWorkspace(dbWell.getWellID(), null);
        well.getHeader().copy(dbWell.getHeader());
        well.setLink(dbWell);
        return well;
    }

    /**
     * Reads a well of an XML document into this workspace.
     */
    void parseWell(Element xml, Set<Integer> dataTypes, ZipFile zip, String fileName)
            throws SBException, SQLException, ParseException, SBPermissionException, IOException {
        String strg = xml.getChildTextNormalize("WellID");
        // A missing WellID becomes 0, which addWellToWorkspace turns into the next free ID; a
        // non-numeric one makes parseInt throw.
        int wellID = strg != null ? Integer.parseInt(strg) : 0;
        // Checked before any well is made, so a duplicate leaves the cache as it was.
        if (wells.containsKey(wellID)) {
            throw new SBException("Duplicate well ID in XML: " + wellID);
        }
        WsWell well = addWellToWorkspace(wellID, fileName);
        // The well is already cached and is lastAdded when its XML data are read into it.
        well.parseXML(xml, dataTypes);
    }

    /**
     * Deletes a well and its data from the database and from this cache.
     */
    synchronized void deleteWell(Well well) throws SQLException, SBException, SBPermissionException {
        // Connected: permission check, deletion by well code, then commit; in a workspace the well
        // only leaves the cache.
        if (db.isConnected()) {
            if (!well.canWrite(db, null)) {
                throw new SBPermissionException(well.getDeniedReason(db, "well", true));
            }
            Well.deleteWell(db, well.getWellCode());
            db.getDatabase().commit();
        }
        wells.remove(well.getWellID());
        // Keeps getWellAt(-1) from returning the deleted well.
        if (lastAdded == well) {
            lastAdded = null;
        }
    }

    /**
     * Refreshes the loaded wells from the database and drops those deleted meanwhile.
     */
    synchronized void refreshWells(Statement stmt) throws SQLException, SBException {
        // Nothing to refresh in a workspace.
        if (!db.isConnected()) {
            return;
        }
        // IDs that still exist in WELL_IDENT.
        Set<Integer> ids = new HashSet<>();
        try (ResultSet rs = stmt.executeQuery(db.modQuery("SELECT well_id FROM " + db.DBTableName("WELL_IDENT")))) {
            while (rs.next()) {
                ids.add(rs.getInt("well_id"));
            }
        }
        // Removing through the iterator drops deleted wells during the loop; surviving wells
        // refresh with the same statement.
        for (Iterator<Map.Entry<Integer, Well>> it = wells.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Well> e = it.next();
            if (!ids.contains(e.getKey())) {
                it.remove();
            } else {
                e.getValue().refresh(stmt);
            }
        }
    }

    /**
     * Merges co-occurrences of a well.
     */
    void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance) throws SQLException, SBException {
        // Loads the well if it is not cached yet; a missing well is an SBException.
        Well well = getWell(coOcc.wellID);
        if (well == null) {
            throw new SBException("No well for ID: " + coOcc.wellID);
        }
        try {
            // The co-occurrence is merged as a one-element list; an IOException is wrapped in an
            // SBException.
            well.mergeCoOcc(Collections.singletonList(coOcc), mergeAbundance);
        } catch (IOException e) {
            throw new SBException(e.getMessage(), e);
        }
    }

    /**
     * @param projID project ID; 0 or less for all wells
     * @return the well with the shallowest true vertical depth; null if none has TVD
     */
    Well getProjectTopDepth(int projID) throws SBException, SQLException {
        // MIN per well sorted ascending puts the shallowest well in the first row, which firstWell
        // reads.
        return getProjectWell("MIN(t.tvdepth)", "WELLTVD", "t", " ASC", projID);
    }

    /**
     * @param useTVD false to use the measured total depth instead of TVD
     * @param projID project ID; 0 or less for all wells
     * @return the well reaching deepest; null if none
     */
    Well getProjectBaseDepth(boolean useTVD, int projID) throws SBException, SQLException {
        // Largest TVD per well, sorted descending, so the first row is the deepest well.
        if (useTVD) {
            return getProjectWell("MAX(t.tvdepth)", "WELLTVD", "t", " DESC", projID);
        }
        // In a workspace the wells are scanned; a strict greater-than keeps the earlier well in
        // sort order on ties, and no wells give null.
        if (!db.isConnected()) {
            Well deepest = null;
            for (Well well : getWells(projID)) {
                if (deepest == null || well.getTD() > deepest.getTD()) {
                    deepest = well;
                }
            }
            return deepest;
        }
        // WELLS is joined to WELL_IDENT by well code to get the well ID; rows without a td are
        // left out.
        String sql = "SELECT wi.well_id, w.td AS d FROM " + db.DBTableName("WELLS") + " w, "
                + db.DBTableName("WELL_IDENT") + " wi";
        // With a project the member table is joined and its ID bound to the ? by firstWell.
        if (projID > 0) {
            sql += ", " + db.DBTableName("SBWLMB") + " m WHERE m.well_id=wi.well_id AND m.id=? AND";
        } else {
            sql += " WHERE";
        }
        sql += " wi.well_code=w.well_code AND w.td IS NOT NULL ORDER BY d DESC";
        return firstWell(sql, projID);
    }

    private Well getProjectWell(String aggregate, String table, String alias, String order, int projID)
            throws SQLException, SBException {
        // The TVD queries have no workspace fallback and give null when disconnected.
        if (!db.isConnected()) {
            return null;
        }
        // For getProjectTopDepth without a project this becomes SELECT t.well_id, MIN(t.tvdepth)
        // AS d FROM WELLTVD t WHERE (t.isplan IS NULL OR t.isplan<>'Y') GROUP BY t.well_id ORDER
        // BY d ASC, table names as DBTableName gives them.
        String sql = "SELECT " + alias + ".well_id, " + aggregate + " AS d FROM " + db.DBTableName(table) + " " + alias;
        if (projID > 0) {
            sql += ", " + db.DBTableName("SBWLMB") + " m WHERE m.well_id=" + alias + ".well_id AND m.id=? AND";
        } else {
            sql += " WHERE";
        }
        // Rows flagged as planned ('Y') are left out; a NULL flag counts as not planned.
        sql += " (" + alias + ".isplan IS NULL OR " + alias + ".isplan<>'Y') GROUP BY " + alias + ".well_id ORDER BY d" + order;
        return firstWell(sql, projID);
    }

    /**
     * Binds projID only when it is positive, matching callers, which place the ? only for a
     * project.
     */
    private Well firstWell(String sql, int projID) throws SQLException, SBException {
        int wellID = 0;
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            if (projID > 0) {
                ps.setInt(1, projID);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    wellID = rs.getInt("well_id");
                }
            }
        }
        // No row, or a well_id of 0, gives null; otherwise the well is loaded through getWell.
        return wellID > 0 ? getWell(wellID) : null;
    }

    /**
     * Writes a line a well of the project: code, name, country, field, operator and TD (m),
     * separated by tabs.
     */
    void writeWellLocations(Project project, BufferedWriter out, String eol) throws IOException, SQLException, SBException {
        // A header row, then one row for each well that getWells returns.
        out.write("Code\tName\tCountry\tField\tOperator\tTD" + eol);
        // A null project lists all wells.
        for (Well well : getWells(project != null ? project.getID() : 0)) {
            WellHeader h = well.getHeader();
            // TD is written with two decimals by SB.floatString.
            out.write(h.getWellCode() + "\t" + h.getWellName() + "\t" + h.getCountry() + "\t" + h.getField()
                    + "\t" + h.getOper() + "\t" + SB.floatString(h.getTD(), 2) + eol);
        }
        // Flushed but not closed; the caller owns the writer.
        out.flush();
    }

    // ---------------------------------------- projects -----------------------------------------

    private synchronized HashMap<Integer, Project> getProjects() throws SQLException {
        // Created once; in a workspace it stays empty until addProject fills it, and it is never
        // queried.
        if (projects == null) {
            projects = new HashMap<>();
            if (db.isConnected()) {
                try (Statement stmt = db.getDatabase().createStatement()) {
                    projects.putAll(loadProjects(stmt));
                }
            }
        }
        return projects;
    }

    private HashMap<Integer, Project> loadProjects(Statement stmt) throws SQLException {
        HashMap<Integer, Project> map = new HashMap<>();
        // The audit columns named by Audit.sqlFieldString are read back by new Audit(rs).
        String sql = "SELECT id,name," + Audit.sqlFieldString() + " FROM " + db.DBTableName("SBWLLST");
        try (ResultSet rs = stmt.executeQuery(db.modQuery(sql))) {
            while (rs.next()) {
                String name = rs.getString("name");
                name = name == null || name.trim().isEmpty() ? "<none>" : name.trim();
                map.put(rs.getInt("id"), new Project(rs.getInt("id"), name, new Audit(rs)));
            }
        }
        return map;
    }

    /**
     * Takes changed, new and deleted projects from the database.
     */
    synchronized void refreshProjects(Statement stmt) throws SQLException, SBException {
        // A map never loaded is left to be loaded fresh on the next getProjects call.
        if (projects == null || !db.isConnected()) {
            return;
        }
        HashMap<Integer, Project> fresh = loadProjects(stmt);
        // Removing through the key set drops projects deleted in the database.
        projects.keySet().retainAll(fresh.keySet());
        for (Project p : fresh.values()) {
            Project old = projects.get(p.getID());
            // New projects are added; a changed one is copied into the existing object, so
            // references held elsewhere see the change.
            if (old == null) {
                projects.put(p.getID(), p);
            } else if (p.getUpdated() != null && !p.getUpdated().equals(old.getUpdated())) {
                old.copy(p);
            }
        }
    }

    Project getProject(int projID) throws SQLException {
        return getProjects().get(projID);
    }

    /**
     * @return the project of this name, ignoring case; null if none
     */
    synchronized Project getProject(String projectName) throws SQLException {
        for (Project p : getProjects().values()) {
            // Only the argument is trimmed here; loaded names were trimmed in loadProjects.
            if (p.getName().equalsIgnoreCase(projectName.trim())) {
                return p;
            }
        }
        return null;
    }

    int getnProjects() throws SQLException {
        return getProjects().size();
    }

    synchronized Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException {
        // Null, empty or blank names are rejected.
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidFieldException("Project name is empty");
        }
        name = name.trim();
        // Uniqueness is checked ignoring case, as getProject(String) compares.
        if (getProject(name) != null) {
            throw new InvalidFieldException("A project named '" + name + "' exists already");
        }
        int projID;
        // Connected: next ID from the SBWLLST control counter; workspace: one more than the
        // largest ID, so IDs 2 and 5 give 6.
        if (db.isConnected()) {
            projID = db.nextControl("SBWLLST", "ID");
        } else {
            projID = 1;
            for (int id : getProjects().keySet()) {
                projID = Math.max(projID, id + 1);
            }
        }
        Project project = new Project(projID, name, new Audit());
        // Stored only when connected, but cached in either case.
        if (db.isConnected()) {
            project.store(db);
        }
        getProjects().put(projID, project);
        return project;
    }

    synchronized void deleteProject(int projID) throws SQLException, SBPermissionException, SBException {
        Project project = getProject(projID);
        if (project == null) {
            // An unknown ID is an error, not a no-op.
            throw new SBException("No project of ID: " + projID);
        }
        if (db.isConnected()) {
            project.delete(db);
        }
        // projects is not null here, because getProject loaded it through getProjects.
        projects.remove(projID);
        // Clears the membership flag for this project in every cached well header.
        for (Well well : wells.values()) {
            well.getHeader().setProjectMember(projID, false);
        }
    }

    private List<Project> sortedProjects() throws SQLException {
        // Sorted by the natural order of Project.
        List<Project> list = new ArrayList<>(getProjects().values());
        Collections.sort(list);
        return list;
    }

    @SuppressWarnings("unchecked")
    void loadList(DefaultListModel model) throws SQLException {
        model.clear();
        for (Project p : sortedProjects()) {
            model.addElement(p);
        }
    }

    /**
     * @param includeDefault true to put an item for all wells first
     */
    @SuppressWarnings("unchecked")
    void loadCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException {
        model.removeAllElements();
        if (includeDefault) {
            // When includeDefault is true, element 0 is this String and the projects follow it.
            model.addElement("<all wells>");
        }
        for (Project p : sortedProjects()) {
            model.addElement(p);
        }
    }

    /**
     * Adds the wells to the project (SBWLMB); wells already members are skipped.
     * @param projID project ID; 0 adds to no project
     */
    synchronized void addWells(List<Well> list, int projID) throws SQLException, SBPermissionException {
        // An ID of 0 returns at once; nothing is written or flagged.
        if (projID == 0) {
            return;
        }
        Project project = getProject(projID);
        if (db.isConnected()) {
            // Writing needs database write permission, checked before any insert.
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            String sql = "INSERT INTO " + db.DBTableName("SBWLMB") + " (id,well_id) VALUES (?,?)";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                for (Well well : list) {
                    // Wells already flagged as members are skipped, so no duplicate membership row
                    // is inserted.
                    if (well.getHeader().isProjectMember(projID)) {
                        continue;
                    }
                    ps.setInt(1, projID);
                    ps.setInt(2, well.getWellID());
                    ps.executeUpdate();
                }
            }
            // The audit update and a single commit come after all inserts.
            if (project != null) {
                project.updateAudit(db);
            }
            db.getDatabase().commit();
        }
        // Flags are set for every listed well, including those skipped above, and in a workspace
        // this is the only change.
        for (Well well : list) {
            well.getHeader().setProjectMember(projID, true);
        }
        if (project != null) {
            // Observers of the project, if it is known, are told of the change.
            project.notifyObservers();
        }
    }

    synchronized void removeWellFromProject(Well well, int projID) throws SQLException, SBPermissionException {
        Project project = getProject(projID);
        if (db.isConnected()) {
            // The same write permission as addWells, checked before the delete.
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            String sql = "DELETE FROM " + db.DBTableName("SBWLMB") + " WHERE id=? AND well_id=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setInt(1, projID);
                ps.setInt(2, well.getWellID());
                ps.executeUpdate();
            }
            if (project != null) {
                project.updateAudit(db);
            }
            db.getDatabase().commit();
        }
        // The header flag is cleared even when no membership row was deleted.
        well.getHeader().setProjectMember(projID, false);
        if (project != null) {
            project.notifyObservers();
        }
    }

    /**
     * @return true if the project holds exactly the wells of the list
     */
    boolean projectEquals(List<Well> list, int projID) throws SBException, SQLException {
        // Compares ID sets, so order and duplicates in the list do not matter; wells that getWells
        // leaves out for permission count as absent.
        Set<Integer> inProject = new HashSet<>();
        for (Well well : getWells(projID)) {
            inProject.add(well.getWellID());
        }
        Set<Integer> inList = new HashSet<>();
        for (Well well : list) {
            inList.add(well.getWellID());
        }
        return inProject.equals(inList);
    }
}
