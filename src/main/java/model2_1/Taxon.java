package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model2_1.api.Discipline;

import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Type representing a species (taxon) in the database: a species name and subspecies of a
 * genus, with up to 4 qualifiers, author, year and alpha code (table SPECIES). References and
 * URLs are held in TXREFS and TXURL, image sets in TXIMAGE.
 * <p>
 * Qualifier slots 0 to 3 stand before the species, after the species, before the subspecies and
 * after the subspecies.
 */
public class Taxon implements Comparable<Taxon>, SortEntry, SbugsLink, SbugsStatus {

    /** IDs of the image sets already written in the current XML export; reset to null per file. */
    static Set<Integer> exportImages;

    /** Unique across the whole database; the only field used by equals(Object) and hashCode. */
    private final int specID;
    private final SBdb sbdb;            // data model holding this taxon

    private Genus genus;                // guaranteed not to be null
    private String species = "";
    private String subSpecies = "";
    private final Qualifier[] qualifiers;
    private String author = "";
    private String year = "";
    private String alphaCode = "";
    private Audit audit = new Audit();
    private Taxon link;

    /** Name of the taxon as read from an outside source, used to match it. */
    String donorString;
    /** The donor name without its author, tried when the full donor string has no match. */
    String noAuthorDonorString;
    private String donorOccType;

    private String refSource, reference, url;
    private boolean refsLoaded;

    private int nImageSets = -1;        // cached count of TXIMAGE rows, -1 until counted
    private ImageSet imageType;         // the type image set, if any
    private boolean imageTypeLoaded;
    private List<ImageSet> wsImageSets; // image sets held by a workspace taxon

    private Taxon(Builder builder, SBdb sbdb, int specID) {
        this.specID = specID;
        this.sbdb = sbdb;
        genus = builder.genus;
        species = builder.species;
        subSpecies = builder.subSpecies;
        qualifiers = builder.qualifiers;
        author = builder.author;
        year = builder.year;
        alphaCode = builder.alphaCode;
        audit = builder.audit;
    }

    /*----------------------------------------------------------------*/
    // Getters

    public int getSpecID() {
        return specID;
    }

    SBdb getDataModel() {
        return sbdb;
    }

    public Genus getGenus() {
        return genus;
    }

    public int getGenID() {
        return genus.getGenID();
    }

    public String getSpecies() {
        return species;
    }

    public String getSubSpecies() {
        return subSpecies;
    }

    public String getCatMnem() {
        return genus.getCategory().getMnem();
    }

    public Discipline getDisc() {
        return genus.getDisc();
    }

    public String getDonorString() {
        return donorString;
    }

    public String getDonorOccType() {
        return donorOccType;
    }

    public void setDonorOccType(String occType) {
        donorOccType = occType;
    }

    /**
     * Sets the alpha code in memory; it is written when the taxon is stored.
     */
    public void setAlphaCode(String alphaCode) {
        this.alphaCode = alphaCode != null ? alphaCode.trim() : "";
    }

    public void setLink(Taxon link) {
        this.link = link;
    }

    @Override
    public Taxon getLink() {
        return link;
    }

    @Override
    public Color getStatus() {
        // Status reflects only whether a link has been set.
        return link != null ? STORED : NOTSTORED;
    }

    /**
     * @param synSchID synonym scheme
     * @return the preferred term of this taxon in the scheme, or null if it has none
     */
    public Taxon getPreferred(int synSchID) throws SQLException, SBException {
        return sbdb.getPreferredTerm(synSchID, specID);
    }

    /*----------------------------------------------------------------*/
    // Names

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean includeCat) {
        return toString(includeCat, true);
    }

    /**
     * @param includeCat start with the category mnemonic
     * @param includeAuthor end with author and year
     * @return genus, species and subspecies with their qualifiers
     */
    public String toString(boolean includeCat, boolean includeAuthor) {
        String strg = genus.toString(includeCat) + " ";
        if (qualifiers[0].hasQuals()) strg += qualifiers[0].toString(true);
        strg += species;
        if (qualifiers[1].hasQuals()) strg += qualifiers[1].toString(false);
        strg = strg.trim();
        if (!subSpecies.isEmpty()) {
            strg += " ";
            if (qualifiers[2].hasQuals()) strg += qualifiers[2].toString(true);
            strg += subSpecies;
            if (qualifiers[3].hasQuals()) strg += qualifiers[3].toString(false);
        }
        if (includeAuthor && !author.isEmpty()) {
            strg += " " + author;
            if (!year.isEmpty()) strg += ", " + year;
        }
        return strg.trim();
    }

    /**
     * Checks the species part of a builder against this taxon; the genus is not compared.
     */
    public boolean equalsBuilder(Builder builder) {
        if (!species.equals(builder.species)) return false;
        if (!subSpecies.equals(builder.subSpecies)) return false;
        if (!author.equals(builder.author)) return false;
        if (!year.equals(builder.year)) return false;
        for (int i = 0; i < qualifiers.length; i++) {
            if (!qualifiers[i].equals(builder.qualifiers[i])) return false;
        }
        return true;
    }

    /**
     * Orders by genus, then species, subspecies, qualifier text and author.
     */
    @Override
    public int compareTo(Taxon t) {
        int c = genus.compareTo(t.genus);
        if (c != 0) return c;
        if (!species.equals(t.species)) return species.compareTo(t.species);
        if (!subSpecies.equals(t.subSpecies)) return subSpecies.compareTo(t.subSpecies);
        for (int i = 0; i < qualifiers.length; i++) {
            if (!qualifiers[i].equals(t.qualifiers[i])) {
                return qualifiers[i].toString().compareTo(t.qualifiers[i].toString());
            }
        }
        if (!author.equals(t.author)) return author.compareTo(t.author);
        return Integer.compare(specID, t.specID);
    }

    @Override
    public int hashCode() {
        return 83 * 3 + specID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) return false;
        return specID == ((Taxon) obj).specID;
    }

    @Override
    public String getSortEntry() {
        return toString(true);
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    /*----------------------------------------------------------------*/
    // Database loads and stores (SPECIES)

    private static final String FIELDS = "spec_id,gen_id,species,sub_spec,q1,q2,q3,q4,author,year,alphacode,";

    private static Taxon fromResultSet(SBdb sbdb, ResultSet rs) throws SQLException {
        Builder builder = new Builder()
                .genus(sbdb.getGenus(rs.getInt("gen_id")))
                .species(rs.getString("species"))
                .subSpecies(rs.getString("sub_spec"))
                .qual(0, rs.getString("q1"))
                .qual(1, rs.getString("q2"))
                .qual(2, rs.getString("q3"))
                .qual(3, rs.getString("q4"))
                .author(rs.getString("author"))
                .year(rs.getString("year"))
                .alphaCode(rs.getString("alphacode"))
                .audit(new Audit(rs));
        return builder.build(sbdb, rs.getInt("spec_id"));
    }

    /**
     * Loads one species.
     * @return the taxon, or null when there is no such row
     */
    static Taxon load(SBdb sbdb, int specID) throws SQLException {
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?";
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setInt(1, specID);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? fromResultSet(sbdb, rs) : null;
        }
    }

    /**
     * Loads all species into the map, keyed on species ID. Genera must be loaded first.
     */
    static void loadAll(SBdb sbdb, Map<Integer, Taxon> map) throws SQLException {
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SPECIES");
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Taxon taxon = fromResultSet(sbdb, rs);
                map.put(taxon.specID, taxon);
            }
        }
    }

    private void store() throws SQLException {
        if (!sbdb.isConnected()) throw new IllegalStateException("Attempt to store workspace Taxon");
        String sql = "INSERT INTO " + sbdb.DBTableName("SPECIES") + " (" + FIELDS
                + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            sql += audit.sqlInsert(sbdb, stmt) + ")";
        }
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            pStmt.setInt(2, genus.getGenID());
            setNameFields(pStmt, 3, species, subSpecies, qualifiers, author, year, alphaCode);
            pStmt.executeUpdate();
        }
    }

    private static void setNameFields(PreparedStatement pStmt, int n, String species, String subSpecies,
            Qualifier[] qualifiers, String author, String year, String alphaCode) throws SQLException {
        pStmt.setString(n++, species);
        pStmt.setString(n++, subSpecies);
        for (Qualifier q : qualifiers) pStmt.setString(n++, q.toString(null));
        pStmt.setString(n++, author);
        pStmt.setString(n++, year);
        pStmt.setString(n, alphaCode);
    }

    /**
     * Replaces the names of this taxon by those of the builder, writing them first when the data
     * model is connected. The genus of the builder is kept when it has one.
     */
    void update(Builder builder) throws SQLException {
        Genus newGenus = builder.genus != null ? builder.genus : genus;
        if (sbdb.isConnected()) {
            String sql = "UPDATE " + sbdb.DBTableName("SPECIES") + " SET gen_id=?,species=?,sub_spec=?,"
                    + "q1=?,q2=?,q3=?,q4=?,author=?,year=?,alphacode=?,";
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                sql += audit.sqlUpdate(sbdb, stmt, true) + " WHERE spec_id=?";
            }
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pStmt.setInt(1, newGenus.getGenID());
                setNameFields(pStmt, 2, builder.species, builder.subSpecies, builder.qualifiers,
                        builder.author, builder.year, builder.alphaCode);
                pStmt.setInt(11, specID);
                pStmt.executeUpdate();
            }
        }
        genus = newGenus;
        species = builder.species;
        subSpecies = builder.subSpecies;
        System.arraycopy(builder.qualifiers, 0, qualifiers, 0, qualifiers.length);
        author = builder.author;
        year = builder.year;
        alphaCode = builder.alphaCode;
    }

    /**
     * Deletes species and the rows that refer to them: group members, SIPM codes, synonymy, depth
     * records, source matches, image, reference, note and URL rows.
     * @param specIDs species to delete. Without delFss, species that have occurrences are kept and
     * taken out of the collection, so on exit it holds the species actually deleted.
     * @param delFss also delete the occurrences (TAXONOCC) of the species
     * @param prog progress bar to advance, may be null; its interrupt flag stops the deletion
     */
    static void deleteSpecies(SBdb sbdb, Collection<Integer> specIDs, boolean delFss,
            ProgressBarMonitor prog) throws SQLException {
        String[] tables = {"GROUPMBR", "SIPMCODE", "TXDEPTH", "TXLOAD", "TXIMAGE",
            "TXREFS", "TXNOTES", "TXURL", "SPECIES"};
        List<PreparedStatement> deletes = new ArrayList<>();
        String countSql = "SELECT count(spec_id) AS nocc FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=?";
        try (PreparedStatement count = sbdb.getDatabase().prepareStatement(sbdb.modQuery(countSql))) {
            if (delFss) deletes.add(prepareDelete(sbdb, "TAXONOCC", "spec_id=?"));
            deletes.add(prepareDelete(sbdb, "SYNONYMY", "spec_id=? OR pref=?"));
            for (String table : tables) deletes.add(prepareDelete(sbdb, table, "spec_id=?"));
            int n = 0;
            for (Iterator<Integer> it = specIDs.iterator(); it.hasNext();) {
                if (prog != null && prog.getInterrupt()) {
                    it.next();
                    it.remove();
                    continue;
                }
                int specID = it.next();
                if (!delFss) {
                    count.setInt(1, specID);
                    ResultSet rs = count.executeQuery();
                    if (rs.next() && rs.getInt("nocc") > 0) {
                        it.remove();
                        continue;
                    }
                }
                for (PreparedStatement pStmt : deletes) {
                    for (int i = 1; i <= pStmt.getParameterMetaData().getParameterCount(); i++) pStmt.setInt(i, specID);
                    pStmt.executeUpdate();
                }
                if (prog != null && prog.getProgressBar() != null) prog.getProgressBar().setValue(++n);
            }
        } finally {
            for (PreparedStatement pStmt : deletes) pStmt.close();
        }
    }

    private static PreparedStatement prepareDelete(SBdb sbdb, String table, String where) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName(table) + " WHERE " + where;
        return sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
    }

    /**
     * Records in TXLOAD that the donor name of a source stands for this taxon's link, after
     * removing any earlier record of the same name for the source.
     */
    void storeMatch(String sourceID, String donorString, String occType, SBdb db) throws SQLException {
        String sql = "DELETE FROM " + db.DBTableName("TXLOAD") + " WHERE source_id=? AND ucase(txt)=?";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            pStmt.setString(1, sourceID);
            pStmt.setString(2, donorString.toUpperCase().replace(Character.toUpperCase('\u00B5'), '\u00B5'));
            pStmt.executeUpdate();
        }
        if (link == null) return;
        sql = "INSERT INTO " + db.DBTableName("TXLOAD") + " (source_id,spec_id,txt,occ_type) VALUES (?,?,?,?)";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            pStmt.setString(1, sourceID);
            pStmt.setInt(2, link.getSpecID());
            pStmt.setString(3, donorString);
            pStmt.setString(4, occType);
            pStmt.executeUpdate();
        }
    }

    /**
     * Sets a one-character field of every occurrence of this taxon in the database.
     * @param field TAXONOCC column
     * @return number of occurrences updated; 0 on a workspace
     */
    int updateOcc(String field, char newValue) throws SQLException, SBPermissionException {
        if (!sbdb.isConnected()) return 0;
        if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException("No permission to update occurrences");
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET " + field + "=? WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setString(1, String.valueOf(newValue));
            pStmt.setInt(2, specID);
            return pStmt.executeUpdate();
        }
    }

    /**
     * Sets the species type of every occurrence of this taxon in the database.
     */
    void updateOccSpecType(int newSpecType) throws SQLException, SBPermissionException {
        if (!sbdb.isConnected()) return;
        if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException("No permission to update occurrences");
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET spec_type_id=? WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, newSpecType);
            pStmt.setInt(2, specID);
            pStmt.executeUpdate();
        }
    }

    /*----------------------------------------------------------------*/
    // References and URL (TXREFS, TXURL)

    private void loadRefs() throws SQLException {
        if (refsLoaded || !sbdb.isConnected()) return;
        refsLoaded = true;
        String sql = "SELECT source,reference FROM " + sbdb.DBTableName("TXREFS") + " WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                refSource = rs.getString("source");
                reference = rs.getString("reference");
            }
        }
        sql = "SELECT url FROM " + sbdb.DBTableName("TXURL") + " WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) url = rs.getString("url");
        }
    }

    /**
     * @param fromLink when this taxon has no reference, give that of its link
     * @return the reference, or null if there is none
     */
    public String getReference(boolean fromLink) throws SQLException {
        loadRefs();
        if (reference == null && fromLink && link != null) return link.getReference(false);
        return reference;
    }

    /**
     * Replaces the reference of this taxon, writing it to TXREFS when connected.
     * @param source where the reference was found
     */
    public void setReference(String source, String reference) throws SQLException {
        loadRefs();
        if (sbdb.isConnected()) {
            storeRow("TXREFS", "source,reference", source, reference);
        }
        refSource = source;
        this.reference = reference;
    }

    /**
     * @param fromLink when this taxon has no URL, give that of its link
     * @return the URL, or null if there is none
     */
    public String getURL(boolean fromLink) throws SQLException {
        loadRefs();
        if (url == null && fromLink && link != null) return link.getURL(false);
        return url;
    }

    /**
     * Replaces the URL, writing it to TXURL when connected.
     * @param toLink set the URL of the linked taxon instead, when there is one
     */
    public void setURL(String url, boolean toLink) throws SQLException {
        if (toLink && link != null) {
            link.setURL(url, false);
            return;
        }
        loadRefs();
        if (sbdb.isConnected()) {
            storeRow("TXURL", "url", url);
        }
        this.url = url;
    }

    private void storeRow(String table, String columns, String... values) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName(table) + " WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            pStmt.executeUpdate();
        }
        sql = "INSERT INTO " + sbdb.DBTableName(table) + " (spec_id," + columns + ") VALUES (?"
                + ",?".repeat(values.length) + ")";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            for (int i = 0; i < values.length; i++) pStmt.setString(i + 2, values[i]);
            pStmt.executeUpdate();
        }
    }

    /*----------------------------------------------------------------*/
    // Images (TXIMAGE)

    /**
     * @param reset count again instead of giving the cached count
     * @return number of image sets attached to this taxon
     */
    int getImageSetCount(boolean reset) throws SQLException {
        if (!sbdb.isConnected()) return wsImageSets == null ? 0 : wsImageSets.size();
        if (reset || nImageSets < 0) {
            String sql = "SELECT count(image_set_id) AS nsets FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE spec_id=?";
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pStmt.setInt(1, specID);
                ResultSet rs = pStmt.executeQuery();
                nImageSets = rs.next() ? rs.getInt("nsets") : 0;
            }
        }
        return nImageSets;
    }

    /**
     * An image set became a type image set of this taxon; the type set is read again when next
     * asked for.
     */
    void incrementTypeImage() {
        imageTypeLoaded = false;
    }

    /**
     * An image set stopped being a type image set of this taxon.
     */
    void decrementTypeImage() {
        imageTypeLoaded = false;
        if (sbdb.isConnected()) imageType = null;
    }

    /**
     * @return the type image set of this taxon, or null if it has none
     */
    ImageSet getImageType() throws SQLException {
        if (sbdb.isConnected() && !imageTypeLoaded) {
            imageTypeLoaded = true;
            imageType = null;
            String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE spec_id=? AND type='Y'";
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pStmt.setInt(1, specID);
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) imageType = new ImageSet(sbdb, rs.getInt("image_set_id"));
            }
        }
        return imageType;
    }

    /**
     * Gives this workspace taxon the type image set of its database link.
     */
    void copyLinkImageSet() throws SQLException {
        if (link == null) return;
        imageType = link.getImageType();
        if (imageType == null) return;
        if (wsImageSets == null) wsImageSets = new ArrayList<>();
        if (!wsImageSets.contains(imageType)) wsImageSets.add(imageType);
    }

    /**
     * Forgets an image set that has been deleted.
     */
    void removeImageType(int imageSetID) {
        if (imageType != null && imageType.getID() == imageSetID) imageType = null;
        if (wsImageSets != null) wsImageSets.removeIf(set -> set.getID() == imageSetID);
        nImageSets = -1;
    }

    /**
     * @return the set of images attached to the species row itself (SPECIES.image_set_id), outside
     * the image sets of TXIMAGE and TAXONOCC; null if there is none
     */
    ImageSet getUnreferencedImages() throws SQLException {
        String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, specID);
            ResultSet rs = pStmt.executeQuery();
            if (!rs.next()) return null;
            int imageSetID = rs.getInt("image_set_id");
            return rs.wasNull() ? null : new ImageSet(sbdb, imageSetID);
        }
    }

    /**
     * @return the image sets held by this workspace taxon, or null if it holds none
     */
    List<ImageSet> getWsImageSets() {
        return wsImageSets;
    }

    /*----------------------------------------------------------------*/
    // XML

    /**
     * Writes the taxon: its ID, its genus, the species names with qualifiers, author, year and
     * alpha code, and the IDs of its image sets.
     */
    void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
        String ind = SB.getXMLIndent(indent);
        out.write(ind + "<SpeciesID>" + specID + "</SpeciesID>\n");
        genus.writeXML(out, indent, files);
        if (qualifiers[0].hasQuals()) out.write(ind + "<SQ1>" + SB.getXMLstring(qualifiers[0].toString(true)) + "</SQ1>\n");
        out.write(ind + "<Species>" + SB.getXMLstring(species) + "</Species>\n");
        if (qualifiers[1].hasQuals()) out.write(ind + "<SQ2>" + SB.getXMLstring(qualifiers[1].toString(false)) + "</SQ2>\n");
        if (qualifiers[2].hasQuals()) out.write(ind + "<SQ3>" + SB.getXMLstring(qualifiers[2].toString(true)) + "</SQ3>\n");
        if (!subSpecies.isEmpty()) out.write(ind + "<SubSpecies>" + SB.getXMLstring(subSpecies) + "</SubSpecies>\n");
        if (qualifiers[3].hasQuals()) out.write(ind + "<SQ4>" + SB.getXMLstring(qualifiers[3].toString(false)) + "</SQ4>\n");
        if (!author.isEmpty()) out.write(ind + "<Author>" + SB.getXMLstring(author) + "</Author>\n");
        if (!year.isEmpty()) out.write(ind + "<Year>" + SB.getXMLstring(year) + "</Year>\n");
        if (!alphaCode.isEmpty()) out.write(ind + "<AlphaCode>" + SB.getXMLstring(alphaCode) + "</AlphaCode>\n");
        if (wsImageSets != null) {
            if (exportImages == null) exportImages = new java.util.HashSet<>();
            for (ImageSet set : wsImageSets) {
                boolean isType = imageType != null && set.getID() == imageType.getID();
                out.write(ind + "<ImageSetID" + (isType ? " Type=\"Y\"" : "") + ">" + set.getID() + "</ImageSetID>\n");
                exportImages.add(set.getID());
            }
        }
    }

    /*-----------------------------------------------------------------------*/

    /**
     * Builder for Taxon
     */
    public static class Builder {

        private Genus genus;
        private String species = "";
        private String subSpecies = "";
        private final Qualifier[] qualifiers = new Qualifier[4];
        private String author = "";
        private String year = "";
        private String alphaCode = "";
        private Audit audit = new Audit();

        public Builder() {
            for (int i = 0; i < qualifiers.length; i++) qualifiers[i] = new Qualifier(i);
        }

        /**
         * Builder holding the names of a taxon, for edits; the ID is not copied.
         */
        public static Builder copyOf(Taxon taxon) {
            Builder builder = new Builder().genus(taxon.genus).species(taxon.species)
                    .subSpecies(taxon.subSpecies).author(taxon.author).year(taxon.year)
                    .alphaCode(taxon.alphaCode);
            for (int i = 0; i < builder.qualifiers.length; i++) builder.qualifiers[i] = taxon.qualifiers[i].copy();
            return builder;
        }

        Taxon build(SBdb sbdb, int specID) {
            if (specID <= 0) throw new IllegalArgumentException("Attempt to build Taxon with ID: " + specID);
            if (genus == null) throw new IllegalStateException("Attempt to build Taxon with no Genus");
            return new Taxon(this, sbdb, specID);
        }

        /**
         * Stores a new species under the next SPECIES ID.
         * @return the stored taxon
         */
        Taxon store(SBdb sbdb) throws SQLException {
            Taxon taxon = build(sbdb, sbdb.nextControl("SPECIES", "SPEC_ID"));
            taxon.store();
            return taxon;
        }

        public Builder genus(Genus genus) {
            this.genus = genus;
            return this;
        }

        public Builder species(String name) {
            species = name != null ? name.trim() : "";
            return this;
        }

        public Builder subSpecies(String name) {
            subSpecies = name != null ? name.trim() : "";
            return this;
        }

        public Builder qual(int qual, String s) {
            if (s == null || s.isEmpty() || qual < 0 || qual > 3) return this;
            for (TaxonQual parsed : TaxonQual.parse(s, qual)) qualifiers[qual].addQual(parsed);
            return this;
        }

        public Builder qual(int qual, Qualifier q) {
            if (qual < 0 || qual > 3) return this;
            qualifiers[qual] = q != null ? q : new Qualifier(qual);
            return this;
        }

        public Builder author(String author) {
            this.author = author != null ? author.trim() : "";
            return this;
        }

        public Builder year(String year) {
            this.year = year != null ? year.trim() : "";
            return this;
        }

        public Builder alphaCode(String code) {
            alphaCode = code != null ? code.trim() : "";
            return this;
        }

        Builder audit(Audit audit) {
            if (audit != null) this.audit = audit;
            return this;
        }

        public String getName() {
            return species;
        }

        public String getSubSpecies() {
            return subSpecies;
        }

        public Genus getGenus() {
            return genus;
        }
    }
}
