package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipFile;
import javax.swing.JComboBox;

import model2_1.api.Discipline;

import org.jdom2.Element;

import util.ProgressBarMonitor;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Cache of the taxa (SPECIES), genera (GENUS) and categories (CATEGORY with CATCOL) of an SBdb.
 * Taxa and genera are loaded on request, or all at once by loadAll; a workspace holds those read
 * into it or copied from a database. Observers are told of added, changed and deleted taxa.
 */
public class TaxaMap extends SBObservable {

    private final SBdb db;
    private final HashMap<Integer, Taxon> taxa = new HashMap<>();
    private final HashMap<Integer, Genus> genera = new HashMap<>();
    /**
     * Categories by mnemonic; null until first loaded.
     */
    private TreeMap<String, Category> categories = null;
    private boolean allLoaded = false;
    /**
     * Statement kept open for loading genera one by one; closed by clearStatement.
     */
    private Statement stmt = null;

    TaxaMap(SBdb db) {
        this.db = db;
    }

    private void changed(Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    // ------------------------------------------ lookups ----------------------------------------

    int getSize() {
        return taxa.size();
    }

    /**
     * @return the taxa loaded so far
     */
    synchronized Collection<Taxon> getTaxa() {
        return new ArrayList<>(taxa.values());
    }

    /**
     * @return the loaded taxon of this ID, without loading it; null if none
     */
    synchronized Taxon get(int specID) {
        return taxa.get(specID);
    }

    /**
     * @return the taxon of this ID, loaded on first request; null if none
     */
    synchronized Taxon getTaxon(int specID) throws SQLException {
        Taxon taxon = taxa.get(specID);
        if (taxon == null && db.isConnected()) {
            taxon = Taxon.load(db, specID);
            if (taxon != null) {
                taxa.put(specID, taxon);
            }
        }
        return taxon;
    }

    /**
     * @return the genus of this ID, loaded on first request; null if none
     */
    synchronized Genus getGenus(int genID) throws SQLException {
        Genus genus = genera.get(genID);
        if (genus == null && db.isConnected()) {
            if (stmt == null) {
                stmt = db.getDatabase().createStatement();
            }
            genus = Genus.load(db, genID, stmt, null);
            if (genus != null) {
                genera.put(genID, genus);
            }
        }
        return genus;
    }

    /**
     * Closes the statement kept for loading genera.
     */
    synchronized void clearStatement() {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // the statement is dropped anyway
            }
            stmt = null;
        }
    }

    synchronized boolean hasTaxon(Taxon taxon) {
        return taxon != null && taxa.get(taxon.getSpecID()) == taxon;
    }

    synchronized boolean hasGenus(Genus genus) {
        return genus != null && genera.get(genus.getGenID()) == genus;
    }

    /**
     * @return the taxa of a genus, in order
     */
    Set<Taxon> getTaxa(int genID) throws SQLException {
        Set<Taxon> set = new TreeSet<>();
        if (db.isConnected()) {
            for (int specID : queryIDs("SELECT spec_id FROM " + db.DBTableName("SPECIES") + " WHERE gen_id=?", genID)) {
                Taxon taxon = getTaxon(specID);
                if (taxon != null) set.add(taxon);
            }
        } else {
            synchronized (this) {
                for (Taxon taxon : taxa.values()) {
                    if (taxon.getGenID() == genID) set.add(taxon);
                }
            }
        }
        return set;
    }

    /**
     * @return number of loaded taxa of a genus
     */
    synchronized int getNTaxa(int genID) {
        int n = 0;
        for (Taxon taxon : taxa.values()) {
            if (taxon.getGenID() == genID) n++;
        }
        return n;
    }

    /**
     * @return the IDs given by a query with one integer parameter, in the first column
     */
    private List<Integer> queryIDs(String sql, int param) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setInt(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    /**
     * @return the loaded taxon read from this donor string: the one of this ID when it has the
     * string, else any with it (ignoring case); null if none
     */
    synchronized Taxon getTaxon(String donorString, int specID) {
        if (donorString == null) {
            return taxa.get(specID);
        }
        Taxon taxon = taxa.get(specID);
        if (taxon != null && donorString.equalsIgnoreCase(taxon.getDonorString())) {
            return taxon;
        }
        for (Taxon t : taxa.values()) {
            if (donorString.equalsIgnoreCase(t.getDonorString())) return t;
        }
        return null;
    }

    /**
     * @return the loaded taxon of the genus and names of the builder; null if none
     */
    synchronized Taxon getTaxon(Taxon.Builder builder) {
        for (Taxon taxon : taxa.values()) {
            if (taxon.getGenus() == builder.getGenus() && taxon.equalsBuilder(builder)) return taxon;
        }
        return null;
    }

    /**
     * @return the taxon whose name (with or without author) is this, ignoring case; null if none
     */
    Taxon getTaxonFromName(String name) throws SQLException {
        name = name.trim();
        synchronized (this) {
            for (Taxon taxon : taxa.values()) {
                if (taxon.toString(false, false).equalsIgnoreCase(name) || taxon.toString(false, true).equalsIgnoreCase(name)) {
                    return taxon;
                }
            }
        }
        String[] tokens = name.split("\\s+");
        if (!db.isConnected() || tokens.length < 2) {
            return null;
        }
        String sql = "SELECT s.spec_id FROM " + db.DBTableName("SPECIES") + " s, " + db.DBTableName("GENUS") + " g"
                + " WHERE s.gen_id=g.gen_id AND ucase(g.genus)=? AND ucase(s.species)=?";
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setString(1, tokens[0].toUpperCase());
            ps.setString(2, tokens[1].toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getInt("spec_id"));
            }
        }
        for (int specID : ids) {
            Taxon taxon = getTaxon(specID);
            if (taxon != null && (taxon.toString(false, false).equalsIgnoreCase(name) || taxon.toString(false, true).equalsIgnoreCase(name))) {
                return taxon;
            }
        }
        return null;
    }

    /**
     * @return the taxon of this alpha code; null if none
     */
    Taxon lookupTaxon(String alphaCode) throws SQLException {
        if (!db.isConnected() || alphaCode == null) {
            return null;
        }
        String sql = "SELECT spec_id FROM " + db.DBTableName("SPECIES") + " WHERE alphacode=?";
        int specID = 0;
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setString(1, alphaCode.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) specID = rs.getInt("spec_id");
            }
        }
        return specID > 0 ? getTaxon(specID) : null;
    }

    /**
     * Species matching names and qualifiers; a null argument places no condition.
     * @return the matching taxa, or null if none
     */
    Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus, String species, String subSpecies,
            Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4,
            Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4) throws SQLException {
        List<Taxon> list = new ArrayList<>();
        if (db.isConnected()) {
            Genus[] gens = Genus.load(db, cat_mnem, genus, subGenus, gq1, gq2, gq3, gq4);
            if (gens == null) {
                return null;
            }
            Qualifier[] sq = {sq1, sq2, sq3, sq4};
            String sql = "SELECT spec_id FROM " + db.DBTableName("SPECIES") + " WHERE gen_id=? AND ucase(species)=?";
            if (subSpecies != null) {
                sql += subSpecies.isEmpty() ? " AND (sub_spec IS NULL OR sub_spec='')" : " AND ucase(sub_spec)=?";
            }
            for (int i = 0; i < 4; i++) {
                if (sq[i] != null) {
                    sql += sq[i].hasQuals() ? " AND lcase(q" + (i + 1) + ")=?" : " AND (q" + (i + 1) + " IS NULL OR q" + (i + 1) + "='')";
                }
            }
            for (Genus g : gens) {
                List<Integer> ids = new ArrayList<>();
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    int n = 1;
                    ps.setInt(n++, g.getGenID());
                    ps.setString(n++, species.toUpperCase());
                    if (subSpecies != null && !subSpecies.isEmpty()) ps.setString(n++, subSpecies.toUpperCase());
                    for (int i = 0; i < 4; i++) {
                        if (sq[i] != null && sq[i].hasQuals()) ps.setString(n++, sq[i].toString(null));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) ids.add(rs.getInt("spec_id"));
                    }
                }
                for (int specID : ids) {
                    Taxon taxon = getTaxon(specID);
                    if (taxon != null) list.add(taxon);
                }
            }
        } else {
            synchronized (this) {
                for (Taxon taxon : taxa.values()) {
                    Genus g = taxon.getGenus();
                    if (cat_mnem != null && !g.getCategory().getMnem().equals(cat_mnem)) continue;
                    if (!g.getGenus().equalsIgnoreCase(genus)) continue;
                    if (subGenus != null && !g.getSubGenus().equalsIgnoreCase(subGenus)) continue;
                    if (!taxon.getSpecies().equalsIgnoreCase(species)) continue;
                    if (subSpecies != null && !taxon.getSubSpecies().equalsIgnoreCase(subSpecies)) continue;
                    list.add(taxon);
                }
            }
        }
        return list.isEmpty() ? null : list.toArray(new Taxon[list.size()]);
    }

    /**
     * Finds in this database the taxon matching a workspace taxon by category, genus and species
     * names, and links the workspace taxon (and its genus) to it.
     */
    void lookupTaxonLink(Taxon wsTaxon) throws SQLException {
        link(wsTaxon, db, wsTaxon.getCatMnem());
    }

    /**
     * Links a workspace taxon and its genus to the database taxon of the same names.
     * @param catMnem category to search in; null for any
     */
    private static void link(Taxon wsTaxon, SBdb dbase, String catMnem) throws SQLException {
        Genus g = wsTaxon.getGenus();
        Taxon[] found = dbase.lookupSpecies(catMnem, g.getGenus(), g.getSubGenus(),
                wsTaxon.getSpecies(), wsTaxon.getSubSpecies(), g.getQ1(), g.getQ2(), g.getQ3(), g.getQ4(),
                null, null, null, null);
        if (found == null) {
            return;
        }
        Taxon match = found[0];
        for (Taxon t : found) {
            if (t.toString(false, true).equals(wsTaxon.toString(false, true))) {
                match = t;
                break;
            }
        }
        wsTaxon.setLink(match);
        if (g.getLink() == null) {
            g.setLink(match.getGenus());
        }
    }

    /**
     * Links the unlinked workspace taxa to their matches in a database.
     * @param ignoreUnknownCategories leave unlinked the taxa whose category the database lacks;
     * otherwise such taxa are matched in any category
     */
    void matchTaxa(SBdb dbase, boolean ignoreUnknownCategories) throws SQLException {
        for (Taxon taxon : getTaxa()) {
            if (taxon.getLink() != null) continue;
            boolean known = dbase.getCategory(taxon.getCatMnem()) != null;
            if (!known && ignoreUnknownCategories) continue;
            link(taxon, dbase, known ? taxon.getCatMnem() : null);
        }
    }

    /**
     * Links the unlinked workspace genera to their matches in a database.
     * @param ignoreUnknownCategories leave unlinked the genera whose category the database lacks;
     * otherwise such genera are matched in any category
     */
    void matchGenera(SBdb dbase, Collection<Genus> list, boolean ignoreUnknownCategories) throws SQLException {
        for (Genus genus : list) {
            if (genus == null || genus.getLink() != null) continue;
            Category cat = dbase.getCategory(genus.getCategory().getMnem());
            if (cat == null && ignoreUnknownCategories) continue;
            Genus[] found = dbase.lookupGenus(Genus.Builder.copyOf(genus).category(cat));
            if (found != null && found.length > 0) {
                genus.setLink(found[0]);
            }
        }
    }

    /**
     * Genera matching the names, category and qualifiers of the builder; a null category places
     * no condition.
     * @return the genera, or null if none
     */
    Genus[] lookupGenus(Genus.Builder builder) throws SQLException {
        List<Genus> list = new ArrayList<>();
        if (db.isConnected()) {
            Genus[] found = Genus.load(db, builder.getCategory() != null ? builder.getCategory().getMnem() : null,
                    builder.getName(), builder.getSubGenus(), builder.getQualifier(0), builder.getQualifier(1),
                    builder.getQualifier(2), builder.getQualifier(3));
            if (found == null) return null;
            for (Genus g : found) list.add(cached(g));
        } else {
            synchronized (this) {
                for (Genus g : genera.values()) {
                    if (builder.getCategory() == null) {
                        if (g.getGenus().equalsIgnoreCase(builder.getName())
                                && g.getSubGenus().equalsIgnoreCase(builder.getSubGenus())) list.add(g);
                    } else if (g.equalsBuilder(builder, true)) {
                        list.add(g);
                    }
                }
            }
        }
        return list.isEmpty() ? null : list.toArray(new Genus[list.size()]);
    }

    /**
     * Genera whose names and category start with those of the builder.
     */
    List<Genus> searchGenera(Genus.Builder builder) throws SQLException {
        List<Genus> list = new ArrayList<>();
        if (db.isConnected()) {
            for (Genus g : Genus.search(db, builder)) list.add(cached(g));
        } else {
            synchronized (this) {
                for (Genus g : genera.values()) {
                    if (!g.getGenus().toUpperCase().startsWith(builder.getName().toUpperCase())) continue;
                    if (!g.getSubGenus().toUpperCase().startsWith(builder.getSubGenus().toUpperCase())) continue;
                    if (builder.getCategory() != null && !g.getCategory().getMnem().startsWith(builder.getCategory().getMnem())) continue;
                    list.add(g);
                }
            }
            list.sort(null);
        }
        return list;
    }

    /**
     * @return the cached instance of a genus loaded anew, caching it if there is none
     */
    private synchronized Genus cached(Genus g) {
        Genus old = genera.get(g.getGenID());
        if (old != null) return old;
        genera.put(g.getGenID(), g);
        return g;
    }

    /**
     * @return the genera of these IDs that have no species
     */
    Set<Genus> getUnusedGenera(Collection<Integer> genIDs) throws SQLException {
        Set<Genus> set = new HashSet<>();
        for (int genID : genIDs) {
            Genus genus = getGenus(genID);
            if (genus == null) continue;
            int n = db.isConnected() ? genus.checkNSpecies(db) : getNTaxa(genID);
            if (n == 0) set.add(genus);
        }
        return set;
    }

    // ---------------------------------------- categories ---------------------------------------

    private synchronized TreeMap<String, Category> getCategoryMap() throws SQLException {
        if (categories == null) {
            categories = new TreeMap<>();
            if (db.isConnected()) {
                String sql = "SELECT c.cat_mnem,c.disc_id,c.cat_name,b.red,b.green,b.blue FROM "
                        + db.DBTableName("CATEGORY") + " c LEFT JOIN " + db.DBTableName("CATCOL") + " b ON b.abr=c.cat_mnem";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                        ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String mnem = rs.getString("cat_mnem").trim();
                        Category cat = new Category(Discipline.getDisc(rs.getString("disc_id")), mnem, rs.getString("cat_name"));
                        rs.getInt("red");
                        if (!rs.wasNull()) {
                            cat.setColour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")));
                        }
                        categories.put(mnem, cat);
                    }
                }
            }
        }
        return categories;
    }

    List<Category> getCategories() throws SQLException {
        return new ArrayList<>(getCategoryMap().values());
    }

    Category getCategory(String mnem) throws SQLException {
        return mnem == null ? null : getCategoryMap().get(mnem.trim());
    }

    /**
     * @return the category whose mnemonic is the longest proper start of this one; null if none
     */
    Category getSuperCat(String mnem) throws SQLException {
        Category sup = null;
        for (Category cat : getCategoryMap().values()) {
            if (mnem.length() > cat.getMnem().length() && mnem.startsWith(cat.getMnem())
                    && (sup == null || cat.getMnem().length() > sup.getMnem().length())) {
                sup = cat;
            }
        }
        return sup;
    }

    Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
        mnem = mnem.trim();
        if (getCategory(mnem) != null) {
            throw new IllegalArgumentException("Category exists already: " + mnem);
        }
        Category cat = new Category(discID, mnem, name);
        if (colour != null) cat.setColour(colour);
        if (db.isConnected()) {
            String sql = "INSERT INTO " + db.DBTableName("CATEGORY") + " (cat_mnem,disc_id,cat_name) VALUES (?,?,?)";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setString(1, mnem);
                ps.setString(2, String.valueOf(Discipline.getChar(discID)));
                ps.setString(3, name);
                ps.executeUpdate();
            }
            Category.storeColour(db, cat.getColour(), mnem);
        }
        getCategoryMap().put(mnem, cat);
        changed(cat);
        return cat;
    }

    /**
     * Deletes a category with its genera and species.
     */
    void deleteCategory(Category cat) throws SQLException, SBException {
        if (db.isConnected()) {
            cat.delete(db);
        }
        synchronized (this) {
            genera.values().removeIf(g -> g.getCategory() == cat);
            taxa.values().removeIf(t -> t.getGenus().getCategory() == cat);
            getCategoryMap().remove(cat.getMnem());
        }
        changed(cat);
    }

    void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) throws SQLException {
        String old = cat.getMnem();
        cat.update(db, abr.trim(), discID, description);
        if (colour != null) {
            cat.setColour(colour);
            cat.storeColour(db);
        }
        synchronized (this) {
            getCategoryMap().remove(old);
            getCategoryMap().put(cat.getMnem(), cat);
        }
        changed(cat);
    }

    /**
     * Counts the genera of each category.
     */
    void loadCatGenOcc() throws SQLException {
        for (Category cat : getCategoryMap().values()) cat.nGenera = 0;
        if (db.isConnected()) {
            String sql = "SELECT cat_mnem, count(gen_id) AS n FROM " + db.DBTableName("GENUS") + " GROUP BY cat_mnem";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Category cat = getCategory(rs.getString("cat_mnem"));
                    if (cat != null) cat.nGenera = rs.getInt("n");
                }
            }
        } else {
            for (Genus g : genera.values()) g.getCategory().nGenera++;
        }
    }

    /**
     * Fills a combo with the categories, as "MNEM" or "MNEM name".
     * @param discID discipline of the categories, or null for all
     */
    @SuppressWarnings("unchecked")
    void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException {
        combo.removeAllItems();
        for (Category cat : getCategoryMap().values()) {
            if (discID != null && cat.getDisc() != discID) continue;
            combo.addItem(mnemOnly ? cat.getMnem() : cat.getMnem() + " " + cat.getName());
        }
    }

    /**
     * Moves the genus of a workspace taxon to a category, made if the workspace lacks it.
     */
    void setTaxonCat(int specID, String cat_mnem) {
        Taxon taxon = taxa.get(specID);
        if (taxon == null) return;
        taxon.getGenus().clean(false, workspaceCategory(cat_mnem, taxon.getGenus().getCategory().getDisc()));
        changed(taxon);
    }

    /**
     * @return the workspace category of this mnemonic, made (with the discipline given) if absent
     */
    private synchronized Category workspaceCategory(String mnem, Discipline disc) {
        if (categories == null) categories = new TreeMap<>();
        Category cat = categories.get(mnem);
        if (cat == null) {
            cat = new Category(disc, mnem, mnem);
            categories.put(mnem, cat);
        }
        return cat;
    }

    /**
     * @return the category of workspace taxa read without one
     */
    private Category unknownCategory() {
        return workspaceCategory("?", defaultDisc());
    }

    /**
     * @return discipline of categories made in a workspace: that of the user, if any
     */
    private Discipline defaultDisc() {
        Userdef user = db.getUser();
        return user != null && user.getDiscipline() != null ? user.getDiscipline() : Discipline.MICRO;
    }

    /**
     * Copies a database category into this workspace.
     */
    Category fillCategory(Category dbCat, SBdb dbase) throws SQLException {
        Category cat = getCategory(dbCat.getMnem());
        if (cat == null) {
            cat = new Category(dbCat.getDisc(), dbCat.getMnem(), dbCat.getName());
            cat.setColour(dbCat.getColour());
            getCategoryMap().put(cat.getMnem(), cat);
        }
        return cat;
    }

    // -------------------------------------- loads, adds, updates -------------------------------

    /**
     * Loads all categories, genera and taxa, keeping the instances already loaded.
     */
    synchronized void loadAll() throws SQLException {
        if (!db.isConnected()) return;
        getCategoryMap();
        HashMap<Integer, Genus> gmap = new HashMap<>();
        Genus.loadAll(db, gmap);
        for (Genus g : gmap.values()) genera.putIfAbsent(g.getGenID(), g);
        HashMap<Integer, Taxon> tmap = new HashMap<>();
        Taxon.loadAll(db, tmap);
        for (Taxon t : tmap.values()) taxa.putIfAbsent(t.getSpecID(), t);
        allLoaded = true;
    }

    /**
     * Loads the taxa occurring in a well.
     */
    void loadTaxa(int wellID) throws SQLException {
        if (!db.isConnected()) return;
        for (int specID : queryIDs("SELECT DISTINCT spec_id FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=?", wellID)) {
            getTaxon(specID);
        }
    }

    /**
     * Reloads the categories, genera and taxa loaded so far; those deleted meanwhile are dropped
     * and changed taxa are replaced.
     */
    void refreshTaxa(Statement stmt) throws SQLException, SBException {
        if (!db.isConnected()) return;
        boolean changed = false;
        synchronized (this) {
            if (categories != null) {
                Set<String> mnems = new HashSet<>();
                try (ResultSet rs = stmt.executeQuery(db.modQuery("SELECT cat_mnem FROM " + db.DBTableName("CATEGORY")))) {
                    while (rs.next()) mnems.add(rs.getString("cat_mnem").trim());
                }
                for (Iterator<Category> it = categories.values().iterator(); it.hasNext();) {
                    Category cat = it.next();
                    if (!mnems.contains(cat.getMnem())) {
                        it.remove();
                        changed = true;
                    } else {
                        Category.load(db, cat.getMnem(), stmt, cat);
                    }
                }
                if (!categories.keySet().containsAll(mnems)) {
                    TreeMap<String, Category> old = categories;
                    categories = null;
                    getCategoryMap();
                    categories.putAll(old);
                    changed = true;
                }
            }
            for (Iterator<Genus> it = genera.values().iterator(); it.hasNext();) {
                Genus g = it.next();
                if (Genus.load(db, g.getGenID(), stmt, g) == null) {
                    g.setNotifyDeleted();
                    it.remove();
                    changed = true;
                }
            }
            HashMap<Integer, Taxon> fresh = new HashMap<>();
            if (allLoaded) {
                Taxon.loadAll(db, fresh);
            } else {
                for (int specID : taxa.keySet()) {
                    Taxon t = Taxon.load(db, specID);
                    if (t != null) fresh.put(specID, t);
                }
            }
            for (Iterator<Taxon> it = taxa.values().iterator(); it.hasNext();) {
                Taxon t = it.next();
                Taxon f = fresh.get(t.getSpecID());
                if (f == null) {
                    it.remove();
                    changed = true;
                } else if (!f.toString(true, true).equals(t.toString(true, true)) || f.getGenus() != t.getGenus()) {
                    taxa.put(t.getSpecID(), f);
                    changed = true;
                }
            }
            if (allLoaded) {
                for (Taxon f : fresh.values()) {
                    if (taxa.putIfAbsent(f.getSpecID(), f) == null) changed = true;
                }
            }
        }
        if (changed) changed(null);
    }

    /**
     * Adds a genus: stored with the next GENUS ID in a database, or given the next free ID in a
     * workspace.
     */
    Genus addGenus(Genus.Builder builder) throws SQLException {
        Genus genus;
        synchronized (this) {
            if (db.isConnected()) {
                genus = builder.store(db);
            } else {
                genus = builder.build(nextID(genera.keySet()));
            }
            genera.put(genus.getGenID(), genus);
        }
        changed(genus);
        return genus;
    }

    /**
     * Adds a taxon: stored with the next SPECIES ID in a database, or given the next free ID in a
     * workspace.
     */
    Taxon addTaxon(Taxon.Builder builder) throws SQLException, SBPermissionException {
        Taxon taxon;
        synchronized (this) {
            if (db.isConnected()) {
                if (!SBRestrictable.canWrite(db)) {
                    throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
                }
                taxon = builder.store(db);
            } else {
                taxon = builder.build(db, nextID(taxa.keySet()));
            }
            taxa.put(taxon.getSpecID(), taxon);
        }
        builder.getGenus().setNotifySpeciesAdded(taxon.getSpecID());
        changed(taxon);
        return taxon;
    }

    /**
     * Adds a taxon of a given ID to a workspace, with its genus found among those of the workspace
     * or added.
     * @param cat_mnem category of the genus; made in the workspace if absent
     * @param donorString name the taxon was read from, or null
     */
    Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, String donorString)
            throws SQLException, SBException {
        Category cat = cat_mnem != null && !cat_mnem.trim().isEmpty()
                ? workspaceCategory(cat_mnem.trim(), defaultDisc()) : unknownCategory();
        genBuilder.category(cat);
        Genus genus = null;
        synchronized (this) {
            for (Genus g : genera.values()) {
                if (g.equalsBuilder(genBuilder, false)) {
                    genus = g;
                    break;
                }
            }
            if (genus == null) {
                genus = genBuilder.build(nextID(genera.keySet()));
                genera.put(genus.getGenID(), genus);
            }
            Taxon taxon = txBuilder.genus(genus).build(db, specID);
            if (donorString != null) taxon.donorString = donorString;
            taxa.put(specID, taxon);
            changed(taxon);
            return taxon;
        }
    }

    private static int nextID(Set<Integer> ids) {
        int next = 1;
        for (int id : ids) next = Math.max(next, id + 1);
        return next;
    }

    void updateGenus(int genID, Genus.Builder genBuilder) throws SQLException {
        Genus genus = getGenus(genID);
        if (genus == null) throw new IllegalArgumentException("No genus of ID: " + genID);
        genus.update(db, genBuilder);
        changed(genus);
    }

    void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException {
        Taxon taxon = getTaxon(specID);
        if (taxon == null) throw new IllegalArgumentException("No taxon of ID: " + specID);
        if (db.isConnected() && !SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        Genus old = taxon.getGenus();
        taxon.update(builder);
        if (old != taxon.getGenus()) {
            old.setNotifySpeciesRemoved(specID);
            taxon.getGenus().setNotifySpeciesAdded(specID);
        }
        changed(taxon);
    }

    synchronized void removeTaxon(Taxon taxon) {
        if (taxa.remove(taxon.getSpecID()) != null) {
            changed(taxon);
        }
    }

    /**
     * Takes the names of the linked database taxon into a workspace taxon, keeping its genus.
     */
    void copyLink(int specID) {
        Taxon taxon = taxa.get(specID);
        if (taxon == null || taxon.getLink() == null) return;
        try {
            taxon.update(Taxon.Builder.copyOf(taxon.getLink()).genus(taxon.getGenus()));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot copy linked taxon into workspace", e);
        }
        changed(taxon);
    }

    /**
     * Tidies a workspace taxon read from a file.
     * @param convertCase put the genus in genus case and the species in lower case
     * @param clearCat move the genus to the category of taxa read without one
     * @param spSpp write "sp" and "spp" as "sp." and "spp."
     */
    void cleanTaxon(int specID, boolean convertCase, boolean clearCat, boolean spSpp) {
        Taxon taxon = taxa.get(specID);
        if (taxon == null) return;
        Genus genus = taxon.getGenus();
        genus.clean(convertCase, clearCat ? unknownCategory() : genus.getCategory());
        Taxon.Builder builder = Taxon.Builder.copyOf(taxon);
        String species = taxon.getSpecies();
        if (convertCase) species = species.toLowerCase();
        if (spSpp && (species.equalsIgnoreCase("sp") || species.equalsIgnoreCase("spp"))) species = species + ".";
        builder.species(species);
        try {
            taxon.update(builder);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot clean taxon in workspace", e);
        }
        changed(taxon);
    }

    /**
     * Reads a taxon name, "Genus species subspecies Author, year", into a workspace taxon of
     * the given ID; a first word that is the mnemonic of a workspace category gives the category.
     * @param notNull give a taxon of the whole string as genus when the string cannot be read
     * @return the taxon, or null if the string cannot be read
     */
    Taxon parse(String donorString, int specID, boolean notNull) {
        if (donorString == null) return null;
        String strg = donorString.trim();
        String[] tokens = strg.isEmpty() ? new String[0] : strg.split("\\s+");
        int n = 0;
        Category cat = null;
        if (tokens.length > 2 && categories != null && categories.containsKey(tokens[0])) {
            cat = categories.get(tokens[n++]);
        }
        if (tokens.length - n < 2 || !Character.isLetter(tokens[n].charAt(0))) {
            if (!notNull || strg.isEmpty()) return null;
            tokens = new String[] {strg, ""};
            n = 0;
        }
        Genus.Builder genBuilder = new Genus.Builder().genusName(Genus.toGenusCase(tokens[n++]));
        Taxon.Builder txBuilder = new Taxon.Builder().species(tokens[n++]);
        if (n < tokens.length && tokens[n].matches("[a-z]+")) {
            txBuilder.subSpecies(tokens[n++]);
        }
        StringBuilder author = new StringBuilder();
        String year = "";
        for (; n < tokens.length; n++) {
            String t = tokens[n];
            if (n == tokens.length - 1 && t.replaceAll("[^0-9]", "").length() == 4) {
                year = t.replaceAll("[^0-9]", "");
            } else {
                author.append(author.length() > 0 ? " " : "").append(t);
            }
        }
        String a = author.toString();
        if (a.endsWith(",")) a = a.substring(0, a.length() - 1);
        txBuilder.author(a).year(year);
        try {
            Taxon taxon = addTaxon(txBuilder, genBuilder, cat != null ? cat.getMnem() : null, specID, donorString);
            return taxon;
        } catch (SQLException | SBException e) {
            return null;
        }
    }

    /**
     * Reads the genus of an XML Taxon or Genus element into this workspace.
     */
    Genus parseGenus(Element xml, ZipFile zip) throws SBException, SQLException {
        String strg = xml.getChildTextNormalize("GenusID");
        if (strg == null) throw new SBException("ID null in XML - invalid");
        int genID = Integer.parseInt(strg);
        Genus genus = genera.get(genID);
        if (genus != null) return genus;
        String mnem = xml.getChildTextNormalize("Category");
        Genus.Builder builder = new Genus.Builder()
                .category(mnem != null ? workspaceCategory(mnem, defaultDisc()) : unknownCategory())
                .genusName(xml.getChildTextNormalize("Genus"))
                .subGenus(xml.getChildTextNormalize("SubGenus"))
                .qual(0, xml.getChildTextNormalize("GQ1"))
                .qual(1, xml.getChildTextNormalize("GQ2"))
                .qual(2, xml.getChildTextNormalize("GQ3"))
                .qual(3, xml.getChildTextNormalize("GQ4"));
        genus = builder.build(genID);
        synchronized (this) {
            genera.put(genID, genus);
        }
        return genus;
    }

    /**
     * Reads an XML Taxon element, with its genus, into this workspace.
     */
    Taxon parseTaxon(Element xml, ZipFile zip) throws SBException, SQLException {
        String strg = xml.getChildTextNormalize("SpeciesID");
        if (strg == null) throw new SBException("ID null in XML - invalid");
        int specID = Integer.parseInt(strg);
        Genus genus = parseGenus(xml, zip);
        Taxon.Builder builder = new Taxon.Builder().genus(genus)
                .species(xml.getChildTextNormalize("Species"))
                .subSpecies(xml.getChildTextNormalize("SubSpecies"))
                .qual(0, xml.getChildTextNormalize("SQ1"))
                .qual(1, xml.getChildTextNormalize("SQ2"))
                .qual(2, xml.getChildTextNormalize("SQ3"))
                .qual(3, xml.getChildTextNormalize("SQ4"))
                .author(xml.getChildTextNormalize("Author"))
                .year(xml.getChildTextNormalize("Year"))
                .alphaCode(xml.getChildTextNormalize("AlphaCode"));
        Taxon taxon = builder.build(db, specID);
        synchronized (this) {
            taxa.put(specID, taxon);
        }
        return taxon;
    }

    // ------------------------------------ workspace copies -------------------------------------

    /**
     * Copies a database genus, with its category, into this workspace under the same ID, linked to
     * it.
     */
    Genus copyToWorkspace(Genus dbGenus, SBdb dbase) throws SQLException, SBException {
        Category cat = fillCategory(dbGenus.getCategory(), dbase);
        Audit audit = new Audit(dbGenus.getAudit());
        audit.fillWorkspace(dbase, db);
        Genus genus = Genus.Builder.copyOf(dbGenus).category(cat).audit(audit).build(dbGenus.getGenID());
        genus.setLink(dbGenus);
        synchronized (this) {
            genera.put(genus.getGenID(), genus);
        }
        return genus;
    }

    /**
     * Copies a database taxon, with its genus, into this workspace under the same ID, linked to it.
     */
    Taxon copyToWorkspace(Taxon dbTaxon, SBdb dbase, Statement dbStmt) throws SQLException, SBException {
        Genus genus = genera.get(dbTaxon.getGenID());
        if (genus == null) genus = copyToWorkspace(dbTaxon.getGenus(), dbase);
        Taxon taxon = Taxon.Builder.copyOf(dbTaxon).genus(genus).build(db, dbTaxon.getSpecID());
        taxon.setLink(dbTaxon);
        synchronized (this) {
            taxa.put(taxon.getSpecID(), taxon);
        }
        return taxon;
    }

    /**
     * Gives the workspace copy of a database taxon its reference and URL.
     */
    void loadNotesAndRefs(SBdb ws, Statement dbStmt, Taxon dbTaxon) throws SQLException {
        Taxon taxon = taxa.get(dbTaxon.getSpecID());
        if (taxon == null) return;
        String ref = dbTaxon.getReference(false);
        if (ref != null) taxon.setReference(null, ref);
        String url = dbTaxon.getURL(false);
        if (url != null) taxon.setURL(url, false);
    }

    /**
     * Replaces the notes (TXNOTES), reference and URL of a taxon.
     */
    void updateNoteRefs(Taxon taxon, String notes, String reference, String url) throws SQLException {
        if (db.isConnected()) {
            String sql = "DELETE FROM " + db.DBTableName("TXNOTES") + " WHERE spec_id=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setInt(1, taxon.getSpecID());
                ps.executeUpdate();
            }
            if (notes != null && !notes.isEmpty()) {
                sql = "INSERT INTO " + db.DBTableName("TXNOTES") + " (spec_id,notes) VALUES (?,?)";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    ps.setInt(1, taxon.getSpecID());
                    ps.setString(2, notes);
                    ps.executeUpdate();
                }
            }
        }
        taxon.setReference(null, reference);
        taxon.setURL(url, false);
        changed(taxon);
    }

    /**
     * Copies a workspace genus into this database, unless a genus of the same names and category
     * exists; links the workspace genus to it.
     */
    Genus copyToDataBase(Genus wsGenus, SBdb ws) throws SQLException, SBException, SBPermissionException {
        if (wsGenus.getLink() != null) return wsGenus.getLink();
        Category cat = getCategory(wsGenus.getCategory().getMnem());
        if (cat == null) {
            throw new SBException("Category " + wsGenus.getCategory().getMnem() + " of genus " + wsGenus + " is not in the database");
        }
        return copyToDataBase(wsGenus, cat);
    }

    private Genus copyToDataBase(Genus wsGenus, Category cat) throws SQLException, SBPermissionException {
        Genus.Builder builder = Genus.Builder.copyOf(wsGenus).category(cat);
        Genus[] found = lookupGenus(builder);
        Genus genus;
        if (found != null) {
            genus = found[0];
        } else {
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            genus = addGenus(builder);
        }
        wsGenus.setLink(genus);
        return genus;
    }

    /**
     * Copies a workspace taxon into this database, unless it is linked or a taxon of the same
     * names exists; links the workspace taxon to it.
     * @param cat category of the genus in the database
     */
    Taxon copyToDataBase(Taxon wsTaxon, SBdb ws, Category cat) throws SQLException, SBException, SBPermissionException {
        if (wsTaxon.getLink() != null) return wsTaxon.getLink();
        Genus wsGenus = wsTaxon.getGenus();
        Genus genus = wsGenus.getLink() != null ? wsGenus.getLink() : copyToDataBase(wsGenus, cat);
        if (genus.getCategory() != cat) {
            throw new SBException("Genus " + genus + " of " + wsTaxon + " is in category " + genus.getCategory() + ", not " + cat);
        }
        link(wsTaxon, db, cat.getMnem());
        if (wsTaxon.getLink() != null) return wsTaxon.getLink();
        Taxon taxon = addTaxon(Taxon.Builder.copyOf(wsTaxon).genus(genus));
        wsTaxon.setLink(taxon);
        return taxon;
    }

    // ------------------------------------- deletes, merges -------------------------------------

    /**
     * Deletes species; with deleteUnusedGenera, also their genera left without species.
     * @param specIDs species to delete; without delFss, those with occurrences are kept and taken
     * out of the collection
     * @return IDs of the genera deleted
     */
    Collection<Integer> deleteTaxa(Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog,
            boolean deleteUnusedGenera) throws SQLException, SBException, SBPermissionException {
        Set<Integer> genIDs = new HashSet<>();
        for (int specID : specIDs) {
            Taxon taxon = getTaxon(specID);
            if (taxon != null) genIDs.add(taxon.getGenID());
        }
        if (db.isConnected()) {
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            Taxon.deleteSpecies(db, specIDs, delFss, prog);
        }
        List<Taxon> removed = new LinkedList<>();
        synchronized (this) {
            for (int specID : specIDs) {
                Taxon taxon = taxa.remove(specID);
                if (taxon != null) removed.add(taxon);
            }
        }
        for (Taxon taxon : removed) taxon.getGenus().setNotifySpeciesRemoved(taxon.getSpecID());
        Set<Integer> deleted = new HashSet<>();
        if (deleteUnusedGenera) {
            for (Genus g : getUnusedGenera(genIDs)) deleted.add(g.getGenID());
            deleteGenera(deleted);
        }
        if (db.isConnected()) db.getDatabase().commit();
        changed(null);
        return deleted;
    }

    /**
     * Takes taxa out of this workspace.
     */
    void excludeTaxa(List<Taxon> excluders) {
        synchronized (this) {
            for (Taxon taxon : excluders) taxa.remove(taxon.getSpecID());
        }
        changed(null);
    }

    /**
     * Deletes genera without species or group members.
     * @param genIDs genera to delete; on exit holds those deleted
     */
    void deleteGenera(Set<Integer> genIDs) throws SQLException {
        if (db.isConnected()) {
            Genus.deleteGenera(db, genIDs);
        }
        synchronized (this) {
            for (int genID : genIDs) {
                Genus g = genera.remove(genID);
                if (g != null) g.setNotifyDeleted();
            }
        }
    }

    /**
     * Deletes a genus if it has no species or group members.
     * @throws SBException if the genus is still in use
     */
    void checkDeleteGenus(int genID) throws SQLException, SBException {
        Genus genus = getGenus(genID);
        if (genus == null) return;
        if (db.isConnected() ? !genus.checkDelete(db) : getNTaxa(genID) > 0) {
            throw new SBException("Genus " + genus + " still has species or group members");
        }
        synchronized (this) {
            genera.remove(genID);
        }
        changed(genus);
    }

    /**
     * Merges the donor taxon into the target: occurrences, load matches and image sets move to the
     * target; the donor is then deleted, or kept as a junior synonym of the target.
     * @param targetSpecType species type given to the moved occurrences; 0 or less to keep theirs
     * @param retainJuniorSynonym synonym scheme in which the donor is kept as synonym of the
     * target; 0 or less to delete the donor
     */
    void merge(Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym)
            throws SQLException, SBException, SBPermissionException {
        if (db.isConnected()) {
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            if (targetSpecType > 0) {
                donor.updateOccSpecType(targetSpecType);
            }
            for (String table : new String[] {"TAXONOCC", "TXLOAD", "TXIMAGE"}) {
                String sql = "UPDATE " + db.DBTableName(table) + " SET spec_id=? WHERE spec_id=?";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    ps.setInt(1, target.getSpecID());
                    ps.setInt(2, donor.getSpecID());
                    ps.executeUpdate();
                }
            }
            if (retainJuniorSynonym > 0) {
                String sql = "DELETE FROM " + db.DBTableName("SYNONYMY") + " WHERE sch_id=? AND spec_id=?";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    ps.setInt(1, retainJuniorSynonym);
                    ps.setInt(2, donor.getSpecID());
                    ps.executeUpdate();
                }
                sql = "INSERT INTO " + db.DBTableName("SYNONYMY") + " (sch_id,spec_id,pref) VALUES (?,?,?)";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    ps.setInt(1, retainJuniorSynonym);
                    ps.setInt(2, donor.getSpecID());
                    ps.setInt(3, target.getSpecID());
                    ps.executeUpdate();
                }
            } else {
                List<Integer> ids = new ArrayList<>();
                ids.add(donor.getSpecID());
                Taxon.deleteSpecies(db, ids, true, null);
            }
            db.getDatabase().commit();
        }
        if (retainJuniorSynonym <= 0) {
            synchronized (this) {
                taxa.remove(donor.getSpecID());
            }
            donor.getGenus().setNotifySpeciesRemoved(donor.getSpecID());
        }
        changed(donor);
    }
}
