package model2_1;

import java.awt.Color;
import java.sql.Connection;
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
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JComboBox;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Workspace database facade. Taxa, events and wells go to their managers; overlays, spec types,
 * log definitions, category colours and group sets are cached in maps that stay null until first
 * use.
 */
public class SBdb extends SBObservable implements Observer {

    private Connection connection = null;
    DBType dbType;
    Userdef user = null;

    // Workspace properties
    private boolean needsPassword = true;
    private boolean hasTVDplan = true;
    private boolean hasEventErrRange = false;
    boolean hasWellsMaster = false;
    boolean hasCoresMaster = false;
    boolean hasCasingMaster = false;
    boolean hasSmarkMaster = false;
    private boolean hasChartBlockWellID = false;

    private NextControl nextControl;
    private boolean useSampleTops = false;
    
    boolean allowMultipleEnvSchemes = false;
    boolean allowCountryCase = false;

    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;

    private HashMap<Integer, Overlay> overlays = null;
    private HashMap<String, Color> catColours = null;
    private HashMap<Integer, String> specTypes = null;
    private HashMap<String, LogDef> logDef;
    private TreeMap<Integer, TxGroupSet> sets = null;
    private TreeMap<Integer, Userdef> users = null;

    // Database types supported
    public enum DBType {

        ORACLE(2, "Oracle"), ACCESS(6, "Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(4,
                "My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL(8, "PostgreSQL");
        private int regType;
        private String name;

        DBType(int regType, String name) {
            this.regType = regType;
            this.name = name;
        }

        public int getRegType() {
            return regType;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Returns null, not an empty set, when no sample in any well has a donor sample type.
     */
    public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
        HashSet<String> donorTypes = null;

        Iterator<Well> it = getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            for (Sample sample : well.getSamples()) {
                if (sample.donorSampleType != null) {
                    if (donorTypes == null) {
                        donorTypes = new HashSet<>();
                    }
                    donorTypes.add(sample.donorSampleType);
                }
            }
        }

        return donorTypes;
    }

    /**
     * Reloads the environments of every interp that uses the given scheme and notifies
     * its observers.
     */
    public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {

        Iterator<Well> wit = wells.getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            Iterator<WellInterp> iit = well.getInterpIterator();
            while (iit.hasNext()) {
                WellInterp wellInterp = iit.next();
                // Schemes are matched by ID, not by reference. The break makes each interp reload
                // at most once, even if the scheme appears twice in its list.
                for (EnvScheme e : wellInterp.getEnvSchemes()) {
                    if (e.getID() == scheme.getID()) {
                        wellInterp.loadEnvs(well);
                        wellInterp.setChanged(null);

                        // Observers get the first environment interval as the argument. An interp
                        // with no intervals is reloaded but not notified.
                        IGDIntervalEnv arg = null;
                        for (Object interval : wellInterp.getEnvs()) {
                            arg = (IGDIntervalEnv) interval;
                            break;
                        }

                        if (arg != null) {
                            wellInterp.notifyObservers(arg);
                        }
                        break;
                    }
                }
            }
        }
    }

    public DBType getDBType() {
        return dbType;
    }

    public Userdef getUser() {
        return user;
    }

    public void setUser(String abr) throws SBException, SQLException {
        // Called first so that users is loaded before it is read below.
        getUsers();
        Userdef temp;
        Iterator<Userdef> it = users.values().iterator();
        while (it.hasNext()) {
            temp = it.next();
            if (temp.getAbr().equals(abr)) {
                user = temp;
                break;
            }
        }
        if (user == null) {
            throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
        }
    }

    /**
     * @return string: 'timestamp',userID at the current time.
     */
    public String getUserObjectTimestamp() throws SBException {
        if (getUser() == null) {
            throw new SBException("User not set in sbdb");
        }
        // Produces a fragment for an SQL value list: the quoted current time in SB.DBdf format, a
        // comma, then the user ID.
        String strg = "'" + SB.DBdf.format(new Date()) + "',";
        strg += getUser().getUsrID();
        return strg;
    }

    /* Accessors for workspace properties */
    public boolean needsPassword() {
        return needsPassword;
    }

    public boolean hasTVDplan() {
        return hasTVDplan;
    }

    public boolean hasEventErrRange() {
        return hasEventErrRange;
    }

    public boolean hasWellsMaster() {
        return hasWellsMaster;
    }

    public boolean hasCoresMaster() {
        return hasCoresMaster;
    }

    public boolean hasCasingMaster() {
        return hasCasingMaster;

    }

    public boolean hasSmarkMaster() {
        return hasSmarkMaster;
    }

    public boolean hasChartBlockWellID() {
        return hasChartBlockWellID;
    }

    /**
     * Any code not listed, such as 0, 28 or 30, throws rather than returning false.
     */
    public static boolean isInterpDataType(int dType) throws SBException {
        switch (dType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return false;

            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 27:
            case 29:
                return true;

            default: {
                throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
            }
        }
    }

    /* accessor for database registry properties */
    public static native String getReg(String key);

    public static native String getUReg(String key);

    public static native String getRegOption(String key);

    public static native String getURegOption(String key);

    public Taxon getTaxon(int specID) throws SQLException {
        return taxa.getTaxon(specID);
    }

    /**
     * Look up a taxon by donor string and species ID, parsing the donor string if not found.
     */
    public Taxon getTaxon(String donorString, int specID, boolean notNull) {
        // Falls back to parsing the donor string when no cached taxon matches.
        Taxon taxon = taxa.getTaxon(donorString, specID);
        if (taxon == null) {
            taxon = taxa.parse(donorString, specID, notNull);
        }

        return taxon;
    }

    public Taxon getTaxon(Taxon.Builder builder) {
        return taxa.getTaxon(builder);
    }

    public void removeTaxon(Taxon taxon) {
        taxa.removeTaxon(taxon);
    }

    // Taxon getters
    public List<Category> getCategoryList() throws SQLException {
        return taxa.getCategories();
    }

    public Category addCategory(String mnem, Discipline discID, String name, Color colour)
            throws SQLException {
        return taxa.addCategory(mnem, discID, name, colour);
    }

    public void deleteCategory(Category cat) throws SQLException, SBException {
        taxa.deleteCategory(cat);
    }

    public void updateCategory(Category cat, String abr, Discipline discID,
            String description, Color colour) throws SQLException {
        taxa.updateCategory(cat, abr, discID, description, colour);
    }

    public void loadCatGenOcc() throws SQLException {
        taxa.loadCatGenOcc();
    }

    public void setTaxonCat(int specID, String cat_mnem) {
        taxa.setTaxonCat(specID, cat_mnem);
    }

    public void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID)
            throws SQLException {
        taxa.fillCatCombo(combo, mnemOnly, discID);
    }

    /**
     * Sets current selection of combo to that defined by mnem, if any
     * 
     * @param combo JComboBox with category information
     * @param mnem String mnemonic to look for
     */
    public void setCatSelection(JComboBox combo, String mnem) {
        // Index 0 is the fallback when nothing matches. The combo must hold at least one entry,
        // because setSelectedIndex(0) on an empty model throws IllegalArgumentException.
        int selection = 0;
        for (int i = 0; i < combo.getModel().getSize(); i++) {
            String comboString = (String) combo.getModel().getElementAt(i);
            // Empty entries are skipped because splitting "" yields [""], which would otherwise
            // match an empty mnemonic.
            if (comboString.isEmpty()) {
                continue;
            }
            // Only the first space-separated token is compared. Entries must be Strings or the
            // cast fails.
            if (comboString.split(" ")[0].equals(mnem)) {
                selection = i;
                break;
            }
        }
        combo.setSelectedIndex(selection);
    }

    public Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus,
            String species, String subSpecies, Qualifier gq1, Qualifier gq2, Qualifier gq3,
            Qualifier gq4, Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4)
            throws SQLException {
        return taxa.lookupSpecies(cat_mnem, genus, subGenus, species, subSpecies, gq1, gq2,
                gq3, gq4, sq1, sq2, sq3, sq4);
    }

    public Genus[] lookupGenus(Genus.Builder genBuilder) throws SQLException {
        return taxa.lookupGenus(genBuilder);
    }

    public List<Genus> searchGenera(Genus.Builder genBuilder) throws SQLException {
        return taxa.searchGenera(genBuilder);
    }

    public void checkDeleteGenus(int genID) throws SQLException, SBException {
        taxa.checkDeleteGenus(genID);
    }

    public Taxon lookupTaxon(String alphaCode) throws SQLException {
        return taxa.lookupTaxon(alphaCode);
    }

    public void lookupTaxonLink(Taxon taxon) throws SQLException {
        taxa.lookupTaxonLink(taxon);
    }

    public Genus addGenus(Genus.Builder builder) throws SQLException {
        return taxa.addGenus(builder);
    }

    public Taxon addTaxon(Taxon.Builder builder) throws SQLException, SBPermissionException {
        return taxa.addTaxon(builder);
    }

    /**
     * Only allowed when not connected. A spec ID that already exists must describe the same taxon
     * and genus, otherwise it is treated as a duplicate.
     */
    public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem,
            int specID, String donorString) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to add Taxon to database");
        }

        Taxon taxon = taxa.get(specID);
        if (taxon == null) {
            taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
            // The donor string is set only on a newly created taxon. An existing match keeps its
            // own.
            taxon.donorString = donorString;
        } else {
            // The category is resolved onto the genus builder before the comparison, so the genus
            // test sees the same category the stored genus holds.
            Category cat = taxa.getCategory(cat_mnem);
            if (cat != null) {
                genBuilder.category(cat);
            }
            if ((!taxon.equalsBuilder(txBuilder))
                    || (!taxon.getGenus().equalsBuilder(genBuilder, false))) {
                throw new SBException("Duplicate species IDs in workspace for: "
                        + taxon.toString() + " and " + genBuilder.getName() + " "
                        + txBuilder.getName());
            }
        }
        return taxon;
    }

    public void copyLinkedTaxon(int specID) {
        taxa.copyLink(specID);
    }

    public void copyLinkedEvent(int evID) {
        events.copyLink(evID);
    }

    public Category getCategory(String mnem) throws SQLException {
        return taxa.getCategory(mnem);
    }

    public Category getSuperCat(String mnem) throws SQLException {
        return taxa.getSuperCat(mnem);
    }

    public Collection<Overlay> getOverlays() throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        return overlays.values();
    }

    public Overlay getOverlay(int ovrID) throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        return overlays.get(ovrID);
    }

    /**
     * The name match ignores case and returns the first overlay found, or null.
     */
    public Overlay getOverlay(String name) throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        for (Overlay overlay : overlays.values()) {
            if (overlay.getName().equalsIgnoreCase(name)) {
                return overlay;
            }
        }
        return null;
    }

    public void addOverlay(Overlay overlay) throws SBException, SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        // Overlay IDs must be unique. put returns the previous mapping, which signals a duplicate.
        Overlay other = overlays.put(overlay.getOvrID(), overlay);
        if (other != null) {
            throw new SBException("Error putting new overlay: Over;lay ID already exists");
        }
    }

    public int getSpecType(char form, char growth) throws SQLException {

        return getSpecType(getSpecTypeStringv18(form, growth));
    }

    /**
     * A non-empty form/growth string and a sub-type are joined with '/'. For example, "F" and
     * "juv" give "F/juv". If the form/growth string is empty, "juv" alone is used.
     */
    public int getAddSpecType(char form, char growth, String speciesType)
            throws SQLException, SBException {
        String type = getSpecTypeStringv18(form, growth);
        if (speciesType != null) {
            if (!type.isEmpty()) {
                type += '/';
            }
            type += speciesType;
        }
        return getAddSpecType(type);
    }

    /**
     * @return 0 for a null or empty description, ID of exact description match, or -1 if
     *         not found
     */
    public int getSpecType(String specType) throws SQLException {
        if (specType == null || specType.length() == 0) {
            return 0;
        }
        if (specTypes == null) {
            loadSpecTypes();
        }
        Iterator<Integer> it = specTypes.keySet().iterator();
        Integer key;
        while (it.hasNext()) {
            key = it.next();
            if (specTypes.get(key).equalsIgnoreCase(specType)) {
                return key;
            }
        }
        return -1;
    }

    /**
     * The cache is loaded first so the put below never runs on a null map.
     */
    public void updateSpecType(int ID, String specType) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        String sql = "UPDATE " + DBTableName("speciestype") + " SET descr=" + SB.DBString(specType)
                + " WHERE spec_type_id=" + ID;

        try (Statement stmt = getDatabase().createStatement()) {
            stmt.executeUpdate(modQuery(sql));
        }

        specTypes.remove(ID);
        specTypes.put(ID, specType);
    }

    public void deleteSpecType(String specType) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        // An unknown description gives -1, so the DELETE matches no row and the cache removal does
        // nothing.
        int ID = getSpecType(specType);

        String sql = "DELETE FROM " + DBTableName("speciestype") + " WHERE spec_type_id=" + ID;
        Statement stmt = getDatabase().createStatement();
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        specTypes.remove(ID);
    }

    /** Clears the cached spec types. */
    public void clearSpecType() {
        specTypes = null;
    }

    /**
     * @return integer[]: [0] number of times spec type is used in taxonocc [1] number of
     *         times spec type is used in chartset occurrences
     */
    public int[] getSpecTypeUsage(String specType) throws SQLException {
        // Only positive IDs are counted, so a null, empty or unknown description gives {0, 0}.
        int iType = getSpecType(specType);
        int[] nOccs = new int[] {0, 0};
        if (iType > 0) {
            try (Statement stmt = getDatabase().createStatement()) {
                String sql = "SELECT count(spec_type_id) AS nocc FROM " + DBTableName("taxonocc")
                        + " WHERE spec_type_id=" + iType;
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    nOccs[0] = rs.getInt("nocc");
                }

                sql = "SELECT count(panel_id) as nocc FROM " + DBTableName("CHTSPECTYPE")
                        + " WHERE spec_type_id=" + iType + " GROUP BY panel_id";
                rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    nOccs[1] = rs.getInt("nocc");
                }
            }
        }

        return nOccs;
    }

    public Iterator<String> getSpecTypeIterator() throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        return specTypes.values().iterator();
    }

    public String getSpecType(int typeID) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        return specTypes.get(typeID);
    }

    // Workspace flag properties
    public boolean useSampleTops() {
        return useSampleTops;
    }
    
    public boolean allowMultipleEnvSchemes() {
        return allowMultipleEnvSchemes;
    }

    public boolean allowCountryCase() {
        return allowCountryCase;
    }
    /**
     * Only a null or empty description makes getSpecType return 0 without loading the cache, so
     * specTypes is always loaded whenever typeID is negative here. Offline, the new ID is the
     * largest cached key plus one: keys {0, 3, 7} give 8. Key 0 is always present, so a new type
     * never gets 0.
     */
    public int getAddSpecType(String specType) throws SQLException {
        int typeID = getSpecType(specType);
        if (typeID < 0 && isConnected()) {
            typeID = nextControl("speciestype", "spec_type_id");
            String sql = "INSERT INTO " + DBTableName("speciestype")
                    + " (spec_type_id, descr) VALUES (" + typeID + "," + SB.DBString(specType)
                    + ")";
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate(modQuery(sql));
            }
            specTypes.put(typeID, specType);
        } else if (typeID < 0) {
            int max = 0, i;
            Iterator<Integer> it = specTypes.keySet().iterator();
            while (it.hasNext()) {
                i = it.next();
                if (i > max) {
                    max = i;
                }
            }
            typeID = max + 1;
            specTypes.put(typeID, specType);
        }
        return typeID;
    }

    /**
     * Fill ID and description when full database is not available but source database may
     * be connected.
     */
    public void fillSpecType(SBdb db, int specType) throws SQLException {
        // Only for an offline workspace. IDs already cached are left alone; missing ones take
        // their description from db.
        if (isConnected()) {
            throw new IllegalStateException(
                    "Attempt to fill species type in connected workspace");
        }
        if (specTypes == null) {
            try {
                loadSpecTypes();
            } catch (SQLException sql) {
                throw new RuntimeException("Unexpected SQL Exception", sql);
            }
        }
        if (specTypes.get(specType) == null) {
            specTypes.put(specType, db.getSpecType(specType));
        }
    }

    /**
     * ID 0 always maps to "<no sub-type>" in the cache. When connected, a missing row 0 is
     * inserted into the table.
     */
    private void loadSpecTypes() throws SQLException {
        specTypes = new HashMap<Integer, String>();
        if (isConnected()) {

            String sql = "SELECT spec_type_id, descr FROM " + DBTableName("speciestype");

            try (Statement stmt = connection.createStatement()) {
                ResultSet rs = stmt.executeQuery(modQuery(sql));

                while (rs.next()) {
                    specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
                }

                if (specTypes.get(0) == null) {
                    sql = "INSERT INTO " + DBTableName("speciestype")
                            + " (spec_type_id, descr) VALUES (0," + SB.DBString("<no sub-type>")
                            + ")";
                    stmt.executeUpdate(modQuery(sql));
                }
            }
        }
        // This overrides any stored description for ID 0 and also seeds the cache when offline,
        // where no query runs.
        specTypes.put(0, "<no sub-type>");
    }

    /**
     * Returns the log definitions, loading them on first use.
     */
    public Set<LogDef> getLogDefs() throws SQLException {
        if (logDef == null) {
            logDef = new HashMap<String, LogDef>();
            if (isConnected()) {
                LogDef.load(this, logDef);
            }
        }
        // Returns a copy, so callers cannot add to or remove from the cache. Offline the map
        // starts empty and is filled only through fillLogDef.
        return new HashSet<LogDef>(logDef.values());
    }

    public ArrayList<String> getLogDefAbrs() throws SQLException {
        getLogDefs();
        return new ArrayList<String>(logDef.keySet());
    }

    public LogDef getLogDef(String abr) throws SQLException {
        getLogDefs();
        // Keys are looked up in upper case.
        return logDef.get(abr != null ? abr.toUpperCase() : null);
    }

    /**
     * Fill log definition when full database is not available but source database may be
     * connected.
     */
    public void fillLogDef(LogDef toFill) throws SQLException {
        // This call also makes sure logDef is non-null before the put.
        if (getLogDef(toFill.getAbr()) == null) {
            LogDef newLD = new LogDef(toFill);
            logDef.put(newLD.getAbr(), newLD);
        }
    }

    /**
     * Only successful lookups are cached; a missing abbreviation is queried again on every call.
     * Offline, only colours stored through setCatColour are returned.
     */
    public Color getCatColour(String abr) throws SQLException {
        if (catColours == null) {
            catColours = new HashMap<String, Color>();
        }
        Color colour = catColours.get(abr);
        if (colour == null) {
            if (isConnected()) {
                try (Statement stmt = getDatabase().createStatement()) {
                    String sql = "SELECT red, green, blue FROM " + DBTableName("CATCOL")
                            + " WHERE Ucase(abr)=" + SB.DBString(abr);
                    ResultSet rs = stmt.executeQuery(modQuery(sql));
                    if (rs.next()) {
                        int r = rs.getInt("red");
                        int g = rs.getInt("green");
                        int b = rs.getInt("blue");
                        colour = new Color(r, g, b);
                        catColours.put(abr, colour);
                    }
                }
            }
        }
        return colour;
    }

    public Color getCatColour(String abr, Color defaultColor) throws SQLException {
        Color color = getCatColour(abr);
        if (color == null) {
            color = defaultColor;
        }
        return color;
    }

    /** Sets the colour for category abbreviation to colour */
    public void setCatColour(String abr, Color colour) throws SQLException {
        if (catColours == null) {
            catColours = new HashMap<String, Color>();
        }
        if (catColours.get(abr) != colour) {
            Category.storeColour(this, colour, abr);
            catColours.remove(abr);
            catColours.put(abr, colour);

            // Keeps the category object's colour in step with the cache and the stored value.
            if (getCategory(abr) != null) {
                getCategory(abr).setColour(colour);
            }
            setChanged();
            notifyObservers(colour);
        }
    }

    public TxGroupSet getTxGroupSet(int setID) throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        return sets.get(setID);
    }

    public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        return sets.values();
    }

    /**
     * Sorts a copy by TxGroupSet's natural order. The cached map is not reordered.
     */
    public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        LinkedList<TxGroupSet> list = new LinkedList<TxGroupSet>(sets.values());
        Collections.sort(list);
        return list;
    }

    /**
     * When projID is 0, global sets pass the first test, so they are returned even if
     * includeGlobal is false.
     */
    public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
        List<TxGroupSet> list = new LinkedList<TxGroupSet>();
        for (TxGroupSet set : getTxGroupSets()) {
            if (set.getProjID() == projID) {
                list.add(set);
                continue;
            }
            // project ID 0 marks a global set
            if (set.getProjID() == 0 && includeGlobal) {
                list.add(set);
            }
        }

        return list;
    }

    /**
     * The name match ignores case. A null projID matches every project, and a global set (project
     * 0) always matches. Because sets is a TreeMap, the first hit is the one with the lowest set
     * ID.
     */
    public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        for (TxGroupSet set : sets.values()) {
            if (set.getName().equalsIgnoreCase(name)
                    && (projID == null || set.getProjID() == 0 || set.getProjID() == projID)) {
                return set;
            }
        }
        return null;
    }

}
