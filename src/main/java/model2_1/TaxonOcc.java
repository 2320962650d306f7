package model2_1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

import util.SB;
import util.SBException;

/**
 * Occurrence of a taxon in one analysis of a sample (table TAXONOCC): counts in the coarse,
 * medium and fine fractions or a subjective abundance, with the reworked, questionable, caved and
 * marker flags, preservation, colour, comment and an optional image set.
 */
public class TaxonOcc {

    /** In-situ or reworked occurrences, as a filter value. */
    public enum Situation {
        INSITU, RW;

        /** @return true for reworked */
        public boolean isQualified() {
            return this == RW;
        }
    }

    /** Caved or not caved occurrences, as a filter value. */
    public enum Caving {
        NOTCAVED, CAVED;

        /** @return true for caved */
        public boolean isQualified() {
            return this == CAVED;
        }
    }

    /** Positive or questionable identifications, as a filter value. */
    public enum Identification {
        POSITIVE, Q;

        /** @return true for questionable */
        public boolean isQualified() {
            return this == Q;
        }
    }

    /** IDs of the species whose occurrences have been written in the current XML export. */
    static final Set<Integer> SPECIESRECORD = new HashSet<>();
    /** IDs of the image sets already written in the current XML export; reset to null per file. */
    static Set<Integer> exportImages;

    private final Taxon taxon;
    private final boolean reworked;
    private final boolean questionable;
    private final int specType;
    private final int coarse, medium, fine;
    private final String subAbund;
    private final boolean caved;
    private final boolean marker;
    private final String preservation;
    private final String colour;
    private final String comment;
    private ImageSet imageSet;
    private final Audit audit;

    private TaxonOcc(Builder b) {
        taxon = b.taxon;
        reworked = b.reworked;
        questionable = b.questionable;
        specType = b.specType;
        coarse = b.coarse;
        medium = b.medium;
        fine = b.fine;
        subAbund = b.subAbund;
        caved = b.caved;
        marker = b.marker;
        preservation = b.preservation;
        colour = b.colour;
        comment = b.comment;
        imageSet = b.imageSet;
        audit = b.audit;
    }

    public Taxon getTaxon() {
        return taxon;
    }

    public int getSpecID() {
        return taxon.getSpecID();
    }

    public Identification getIdentType() {
        return questionable ? Identification.Q : Identification.POSITIVE;
    }

    public boolean getReworked() {
        return reworked;
    }

    public boolean getQuestionable() {
        return questionable;
    }

    public int getSpecType() {
        return specType;
    }

    public int getCoarse() {
        return coarse;
    }

    public int getMedium() {
        return medium;
    }

    public int getFine() {
        return fine;
    }

    /**
     * @return subjective abundance, "" when there is none
     */
    public String getSubAbund() {
        return subAbund;
    }

    public boolean isMarker() {
        return marker;
    }

    public boolean getCaved() {
        return caved;
    }

    public String getPreservation() {
        return preservation;
    }

    public String getColour() {
        return colour;
    }

    public String getComment() {
        return comment;
    }

    public boolean hasImageSet() {
        return imageSet != null;
    }

    public ImageSet getImageSet() {
        return imageSet;
    }

    /**
     * @return the count, or coarse/medium/fine when the count is split
     */
    public String getSplitCountString() {
        if (coarse == 0 && fine == 0) return String.valueOf(medium);
        return coarse + "/" + medium + "/" + fine;
    }

    /**
     * @return the flags of this occurrence: "?" questionable, "Rw" reworked, "Cv" caved, "Mk"
     * marker, separated by spaces
     */
    public String getAllQualifiers() {
        String s = "";
        if (questionable) s += " ?";
        if (reworked) s += " Rw";
        if (caved) s += " Cv";
        if (marker) s += " Mk";
        return s.trim();
    }

    /*----------------------------------------------------------------*/
    // Database (TAXONOCC)

    private static final String FIELDS = "well_id,samp_id,analy_id,spec_id,spec_type_id,abund,"
            + "coarse,medium,fine,reworked,questionable,caved,marker,preservation,colour,comments,image_set_id,";

    /**
     * Reads an occurrence from a row holding the TAXONOCC columns; the taxon is looked up in the
     * data model.
     */
    static Builder fromResultSet(SBdb sbdb, ResultSet rs) throws SQLException {
        Builder b = new Builder(sbdb, sbdb.getTaxon(rs.getInt("spec_id")),
                SB.getDBChar(rs, "reworked") == 'Y', SB.getDBChar(rs, "questionable") == 'Y',
                rs.getInt("spec_type_id"))
                .count(rs.getInt("coarse"), rs.getInt("medium"), rs.getInt("fine"))
                .subjAbund(rs.getString("abund"))
                .caved(SB.getDBChar(rs, "caved") == 'Y')
                .marker(SB.getDBChar(rs, "marker") == 'Y')
                .preservation(rs.getString("preservation"))
                .colour(rs.getString("colour"))
                .comment(rs.getString("comments"));
        int imageSetID = rs.getInt("image_set_id");
        if (!rs.wasNull()) b.imageSet(new ImageSet(sbdb, imageSetID));
        b.audit = new Audit(rs);
        return b;
    }

    /**
     * Loads every occurrence of the database into the analyses of the loaded wells. Wells,
     * samples, analyses and taxa must be loaded first; rows whose analysis is not loaded are
     * skipped.
     * @return number of occurrences loaded
     */
    static int loadAll(SBdb sbdb, TaxaMap taxa) throws SQLException, SBException {
        int n = 0;
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("TAXONOCC")
                + " ORDER BY well_id,samp_id,analy_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Well well = sbdb.getWell(rs.getInt("well_id"));
                if (well == null) continue;
                Sample sample = well.getSample(rs.getInt("samp_id"));
                if (sample == null) continue;
                Smpdtl smpdtl = sample.getSmpdtl(rs.getInt("analy_id"));
                if (smpdtl == null || taxa.getTaxon(rs.getInt("spec_id")) == null) continue;
                smpdtl.insertOccurrence(fromResultSet(sbdb, rs), well.getWellID(), false);
                n++;
            }
        }
        return n;
    }

    /**
     * Writes this occurrence as a new TAXONOCC row of an analysis.
     */
    void store(SBdb sbdb, int wellID, int sampID, int analyID) throws SQLException {
        String sql = "INSERT INTO " + sbdb.DBTableName("TAXONOCC") + " (" + FIELDS + Audit.sqlFieldString()
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            sql += audit.sqlInsert(sbdb, stmt) + ")";
        }
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pStmt.setInt(1, wellID);
            pStmt.setInt(2, sampID);
            pStmt.setInt(3, analyID);
            pStmt.setInt(4, taxon.getSpecID());
            pStmt.setInt(5, specType);
            pStmt.setString(6, subAbund);
            pStmt.setInt(7, coarse);
            pStmt.setInt(8, medium);
            pStmt.setInt(9, fine);
            pStmt.setString(10, reworked ? "Y" : "N");
            pStmt.setString(11, questionable ? "Y" : "N");
            pStmt.setString(12, caved ? "Y" : "N");
            pStmt.setString(13, marker ? "Y" : "N");
            pStmt.setString(14, preservation);
            pStmt.setString(15, colour);
            pStmt.setString(16, comment);
            if (imageSet != null) pStmt.setInt(17, imageSet.getID());
            else pStmt.setNull(17, java.sql.Types.INTEGER);
            pStmt.executeUpdate();
        }
    }

    /**
     * Deletes the TAXONOCC row of this occurrence: the row of the analysis with the same taxon,
     * species type and reworked and questionable flags.
     */
    void delete(SBdb sbdb, int wellID, int sampID, int analyID) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE well_id=? AND samp_id=? AND analy_id=?"
                + " AND spec_id=? AND spec_type_id=? AND reworked=? AND questionable=?";
        try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            setKey(pStmt, wellID, sampID, analyID);
            pStmt.executeUpdate();
        }
    }

    private void setKey(PreparedStatement pStmt, int wellID, int sampID, int analyID) throws SQLException {
        pStmt.setInt(1, wellID);
        pStmt.setInt(2, sampID);
        pStmt.setInt(3, analyID);
        pStmt.setInt(4, taxon.getSpecID());
        pStmt.setInt(5, specType);
        pStmt.setString(6, reworked ? "Y" : "N");
        pStmt.setString(7, questionable ? "Y" : "N");
    }

    /**
     * Detaches the image set from this occurrence, in its TAXONOCC row when the taxon's data model
     * is connected, and deletes the set unless a taxon or another occurrence still uses it.
     */
    void deleteImageSet(int wellID, int sampID, int analyID) throws SQLException, SBException {
        if (imageSet == null) return;
        SBdb sbdb = imageSetDB();
        if (sbdb != null && sbdb.isConnected()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET image_set_id=NULL WHERE well_id=? AND samp_id=?"
                    + " AND analy_id=? AND spec_id=? AND spec_type_id=? AND reworked=? AND questionable=?";
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                setKey(pStmt, wellID, sampID, analyID);
                pStmt.executeUpdate();
            }
            ImageSet.deleteWithTypeCheck(sbdb, imageSet.getID(), wellID);
        }
        imageSet = null;
    }

    private SBdb imageSetDB() {
        return taxon.getDataModel();
    }

    /**
     * Writes the occurrence; the species is recorded in SPECIESRECORD and the image set, written
     * by ID, in exportImages.
     */
    void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException {
        String ind = SB.getXMLIndent(indent);
        SPECIESRECORD.add(taxon.getSpecID());
        out.write(ind + "<SpeciesID>" + taxon.getSpecID() + "</SpeciesID>\n");
        if (specType > 0) out.write(ind + "<SpeciesType>" + specType + "</SpeciesType>\n");
        if (coarse != 0) out.write(ind + "<Coarse>" + coarse + "</Coarse>\n");
        if (medium != 0) out.write(ind + "<Count>" + medium + "</Count>\n");
        if (fine != 0) out.write(ind + "<Fine>" + fine + "</Fine>\n");
        if (!subAbund.isEmpty()) out.write(ind + "<Abundance>" + SB.getXMLstring(subAbund) + "</Abundance>\n");
        if (reworked) out.write(ind + "<Reworked>Y</Reworked>\n");
        if (questionable) out.write(ind + "<Questionable>Y</Questionable>\n");
        if (caved) out.write(ind + "<Caved>Y</Caved>\n");
        if (marker) out.write(ind + "<Marker>Y</Marker>\n");
        if (!preservation.isEmpty()) out.write(ind + "<Preservation>" + SB.getXMLstring(preservation) + "</Preservation>\n");
        if (!colour.isEmpty()) out.write(ind + "<Colour>" + SB.getXMLstring(colour) + "</Colour>\n");
        if (!comment.isEmpty()) out.write(ind + "<Comment>" + SB.getXMLstring(comment) + "</Comment>\n");
        if (imageSet != null) {
            if (exportImages == null) exportImages = new HashSet<>();
            exportImages.add(imageSet.getID());
            out.write(ind + "<ImageSetID>" + imageSet.getID() + "</ImageSetID>\n");
        }
    }

    /**
     * The builder of an occurrence written by writeXML; its taxon is that of the same ID in the
     * data model.
     */
    static Builder parse(SBdb ws, Element xml) throws SBException, SQLException {
        String strg = xml.getChildTextNormalize("SpeciesID");
        Taxon taxon = ws.getTaxon(Integer.parseInt(strg));
        if (taxon == null) {
            throw new SBException("Cannot find taxon of occurrence for ID: " + strg);
        }
        Builder b = new Builder(ws, taxon, "Y".equals(xml.getChildTextNormalize("Reworked")),
                "Y".equals(xml.getChildTextNormalize("Questionable")), IGDScheme.parseInt(xml, "SpeciesType"))
                .count(IGDScheme.parseInt(xml, "Coarse"), IGDScheme.parseInt(xml, "Count"), IGDScheme.parseInt(xml, "Fine"))
                .subjAbund(xml.getChildText("Abundance"))
                .caved("Y".equals(xml.getChildTextNormalize("Caved")))
                .marker("Y".equals(xml.getChildTextNormalize("Marker")))
                .preservation(xml.getChildText("Preservation"))
                .colour(xml.getChildText("Colour"))
                .comment(xml.getChildText("Comment"));
        if ((strg = xml.getChildTextNormalize("ImageSetID")) != null) {
            b.imageSet(new ImageSet(ws, Integer.parseInt(strg)));
        }
        return b;
    }

    /*-----------------------------------------------------------------------*/

    /**
     * Builder for TaxonOcc
     */
    public static class Builder {

        private final Taxon taxon;
        private final boolean reworked;
        private final boolean questionable;
        private final int specType;
        private int coarse, medium, fine;
        private String subAbund = "";
        private boolean caved;
        private boolean marker;
        private String preservation = "";
        private String colour = "";
        private String comment = "";
        private ImageSet imageSet;
        private Audit audit = new Audit();

        public Builder(SBdb db, Taxon taxon, boolean reworked, boolean questionable, int specType) {
            if (taxon == null) throw new IllegalArgumentException("Attempt to build occurrence with no Taxon");
            this.taxon = taxon;
            this.reworked = reworked;
            this.questionable = questionable;
            this.specType = specType;
        }

        /**
         * Reads a checklist cell: a count or a subjective abundance, with "?" for a questionable
         * identification and a trailing "rw" or "cv" for reworked or caved, e.g. "12", "R?",
         * "3rw". A blank cell gives a plain occurrence.
         * @param rejects takes the cells that cannot be read
         * @return the builder, or null when the cell cannot be read
         */
        public static Builder parseOcc(SBdb db, Taxon taxon, String s, Set<String> rejects) {
            String t = s.trim();
            boolean questionable = t.indexOf('?') >= 0;
            t = t.replace("?", "").trim();
            boolean reworked = false, caved = false;
            String lower = t.toLowerCase();
            if (lower.endsWith("rw")) {
                reworked = true;
                t = t.substring(0, t.length() - 2).trim();
            } else if (lower.endsWith("cv")) {
                caved = true;
                t = t.substring(0, t.length() - 2).trim();
            }
            Builder b = new Builder(db, taxon, reworked, questionable, 0).caved(caved);
            if (t.isEmpty()) return b;
            if (t.matches("\\d+")) return b.count(Integer.parseInt(t));
            if (t.matches("[A-Za-z+]{1,3}")) return b.subjAbund(t);
            rejects.add(s);
            return null;
        }

        /**
         * A count that is not split in fractions; it is held as the medium fraction.
         */
        public Builder count(int count) {
            return count(0, count, 0);
        }

        public Builder count(int coarse, int medium, int fine) {
            this.coarse = coarse;
            this.medium = medium;
            this.fine = fine;
            return this;
        }

        public Builder subjAbund(String abund) {
            subAbund = abund != null ? abund.trim() : "";
            return this;
        }

        public Builder caved(boolean caved) {
            this.caved = caved;
            return this;
        }

        public Builder marker(boolean marker) {
            this.marker = marker;
            return this;
        }

        public Builder preservation(String s) {
            preservation = s != null ? s : "";
            return this;
        }

        public Builder colour(String s) {
            colour = s != null ? s : "";
            return this;
        }

        public Builder comment(String s) {
            comment = s != null ? s : "";
            return this;
        }

        public Builder imageSet(ImageSet set) {
            imageSet = set;
            return this;
        }

        TaxonOcc build() {
            return new TaxonOcc(this);
        }
    }
}
