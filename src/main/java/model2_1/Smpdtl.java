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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * One analysis of a sample (a row of SMPDTL) with its taxon occurrences (TAXONOCC). The
 * analysis belongs to an analysis set (AnalystHeader), which gives its discipline, analyst and
 * number.
 */
public class Smpdtl extends SBObservable implements SbugsStatus, SortEntry, SbugsSampleObject {

    /**
     * Whether the sample was analysed or found barren; stored in SMPDTL.barren.
     */
    public enum AnalysisType {

        ANALYSED("N"),
        BARREN("Y");

        private final String dbCode;

        AnalysisType(String dbCode) {
            this.dbCode = dbCode;
        }

        /**
         * The type of a stored code; anything but the barren code is an analysed sample.
         */
        public static AnalysisType getTypeFromDB(String code) {
            return code != null && code.trim().equalsIgnoreCase(BARREN.dbCode) ? BARREN : ANALYSED;
        }
    }

    private final SBdb sbdb;
    Sample sample;
    private AnalystHeader header;
    private String picker;
    private String source;
    private String notes;
    private int proximal;
    private int distal;
    private int fov;
    private float weight;
    private float coarse;
    private float medium;
    private float fine;
    private Audit audit;
    private AnalysisType analysisType;
    private List<TaxonOcc> occurrences = new ArrayList<>();
    /**
     * Storage status in a workspace.
     */
    Color status = UNKNOWN;

    public Smpdtl(SBdb sbdb, Sample sample, AnalystHeader header, String picker, String source, String notes,
            int proximal, int distal, int fov, float weight, float coarse, float medium, float fine, Audit audit,
            AnalysisType analysisType) {
        this.sbdb = sbdb;
        this.sample = sample;
        this.header = header;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        this.proximal = proximal;
        this.distal = distal;
        this.fov = fov;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.audit = audit;
        this.analysisType = analysisType;
    }

    /**
     * Load the analysis of the header's ID of a sample, with its occurrences, from the
     * database. Without a row the analysis is empty.
     */
    Smpdtl(SBdb sbdb, int wellID, Sample sample, AnalystHeader header) throws SQLException {
        this.sbdb = sbdb;
        this.sample = sample;
        this.header = header;
        audit = new Audit();
        analysisType = AnalysisType.ANALYSED;
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SMPDTL")
                + " WHERE well_id=? AND samp_id=? AND analy_id=?";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, sample.getSampID());
            pstmt.setInt(3, header.getAnalyID());
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                copyAll(fromRow(sbdb, sample, header, rs));
            }
        }
        try (PreparedStatement pstmt = getLoadPrepStmt(sbdb)) {
            load(wellID, pstmt);
        }
    }

    private static final String FIELDS = "picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,";

    private static Smpdtl fromRow(SBdb sbdb, Sample sample, AnalystHeader header, ResultSet rs)
            throws SQLException {
        return new Smpdtl(sbdb, sample, header, rs.getString("picker"), rs.getString("source"),
                rs.getString("notes"), rs.getInt("proximal"), rs.getInt("distal"), rs.getInt("fov"),
                rs.getFloat("weight"), rs.getFloat("coarse"), rs.getFloat("medium"), rs.getFloat("fine"),
                new Audit(rs), AnalysisType.getTypeFromDB(rs.getString("barren")));
    }

    /**
     * A statement selecting the occurrences of one analysis, for load.
     */
    static PreparedStatement getLoadPrepStmt(SBdb sbdb) throws SQLException {
        String sql = "SELECT * FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE well_id=? AND samp_id=? AND analy_id=?";
        return sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
    }

    /**
     * Read the occurrences of this analysis with a statement from getLoadPrepStmt.
     */
    void load(int wellID, PreparedStatement pstmt) throws SQLException {
        occurrences.clear();
        pstmt.setInt(1, wellID);
        pstmt.setInt(2, sample.getSampID());
        pstmt.setInt(3, getAnalyID());
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            occurrences.add(TaxonOcc.fromResultSet(sbdb, rs).build());
        }
    }

    /**
     * Load every analysis of the database, without occurrences, into the loaded samples of the
     * loaded wells.
     *
     * @return the number of analyses loaded
     */
    static int loadAll(SBdb sbdb) throws SQLException, SBException {
        int n = 0;
        String sql = "SELECT well_id,samp_id,analy_id," + FIELDS + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("SMPDTL") + " ORDER BY well_id,samp_id,analy_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Well well = sbdb.getWell(rs.getInt("well_id"));
                if (well == null) {
                    continue;
                }
                Sample sample = well.getSample(rs.getInt("samp_id"));
                if (sample == null || sample.getSmpdtl(rs.getInt("analy_id")) != null) {
                    continue;
                }
                sample.insert(fromRow(sbdb, sample, well.getAnalystHeader(rs.getInt("analy_id"), true), rs));
                n++;
            }
        }
        return n;
    }

    /**
     * Writes the analysis: its sample, its analysis set, the details that are set, the
     * occurrences and the audit.
     *
     * @return the user IDs of the audit
     */
    List<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws IOException {
        String ind = SB.getXMLIndent(indent);
        String ind2 = SB.getXMLIndent(indent + 3);
        out.write(ind + "<Analysis>\n");
        out.write(ind2 + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
        out.write(ind2 + "<AnalysisID>" + getAnalyID() + "</AnalysisID>\n");
        if (picker != null && !picker.isEmpty()) out.write(ind2 + "<Picker>" + SB.getXMLstring(picker) + "</Picker>\n");
        if (source != null && !source.isEmpty()) out.write(ind2 + "<Source>" + SB.getXMLstring(source) + "</Source>\n");
        if (notes != null && !notes.isEmpty()) out.write(ind2 + "<Notes>" + SB.getXMLstring(notes) + "</Notes>\n");
        if (analysisType == AnalysisType.BARREN) out.write(ind2 + "<Barren>Y</Barren>\n");
        if (proximal != 0) out.write(ind2 + "<Proximal>" + proximal + "</Proximal>\n");
        if (distal != 0) out.write(ind2 + "<Distal>" + distal + "</Distal>\n");
        if (fov != 0) out.write(ind2 + "<FOV>" + fov + "</FOV>\n");
        if (weight != 0) out.write(ind2 + "<Weight>" + weight + "</Weight>\n");
        if (coarse != 0) out.write(ind2 + "<Coarse>" + coarse + "</Coarse>\n");
        if (medium != 0) out.write(ind2 + "<Medium>" + medium + "</Medium>\n");
        if (fine != 0) out.write(ind2 + "<Fine>" + fine + "</Fine>\n");
        for (TaxonOcc occ : occurrences) {
            out.write(ind2 + "<Occurrence>\n");
            occ.writeXML(out, indent + 6, files);
            out.write(ind2 + "</Occurrence>\n");
        }
        List<Integer> userIDs = audit.writeXML(out, indent + 3);
        out.write(ind + "</Analysis>\n");
        return userIDs;
    }

    /**
     * An analysis of a workspace sample, with its occurrences, read from XML written by writeXML.
     */
    static Smpdtl parse(SBdb ws, int wellID, Sample sample, AnalystHeader header, Element xml)
            throws SBException, SQLException, ParseException {
        if (sample == null || header == null) {
            throw new SBException("Cannot find sample or analysis set of analysis: " + xml.getChildText("SampleID")
                    + ", " + xml.getChildText("AnalysisID"));
        }
        Element el = xml.getChild("Audit");
        Smpdtl dtl = new Smpdtl(ws, sample, header, xml.getChildText("Picker"), xml.getChildText("Source"),
                xml.getChildText("Notes"), IGDScheme.parseInt(xml, "Proximal"), IGDScheme.parseInt(xml, "Distal"),
                IGDScheme.parseInt(xml, "FOV"), (float) CompositeStandard.parseDouble(xml, "Weight"),
                (float) CompositeStandard.parseDouble(xml, "Coarse"), (float) CompositeStandard.parseDouble(xml, "Medium"),
                (float) CompositeStandard.parseDouble(xml, "Fine"), el != null ? new Audit(ws, el) : new Audit(),
                "Y".equals(xml.getChildTextNormalize("Barren")) ? AnalysisType.BARREN : AnalysisType.ANALYSED);
        for (Element occ : xml.getChildren("Occurrence")) {
            dtl.insertOccurrence(TaxonOcc.parse(ws, occ), wellID, false);
        }
        dtl.status = NOTSTORED;
        return dtl;
    }

    /**
     * Copy the details, not the occurrences, of another analysis.
     */
    void copyAll(Smpdtl rhs) {
        header = rhs.header;
        picker = rhs.picker;
        source = rhs.source;
        notes = rhs.notes;
        proximal = rhs.proximal;
        distal = rhs.distal;
        fov = rhs.fov;
        weight = rhs.weight;
        coarse = rhs.coarse;
        medium = rhs.medium;
        fine = rhs.fine;
        audit = rhs.audit;
        analysisType = rhs.analysisType;
        setChanged();
    }

    /**
     * Take the occurrences of another analysis.
     */
    void copyOccs(Smpdtl rhs) {
        occurrences = new ArrayList<>(rhs.occurrences);
        setChanged();
    }

    /**
     * Add an occurrence, and write it to TAXONOCC when store is true and the database is
     * connected.
     *
     * @throws SBException if the analysis has that taxon with the same flags and species type
     */
    void insertOccurrence(TaxonOcc.Builder builder, int wellID, boolean store) throws SBException, SQLException {
        TaxonOcc occ = builder.build();
        for (TaxonOcc o : occurrences) {
            if (o.getTaxon() == occ.getTaxon() && o.getReworked() == occ.getReworked()
                    && o.getQuestionable() == occ.getQuestionable() && o.getSpecType() == occ.getSpecType()) {
                throw new SBException("Duplicate occurrence of: " + occ.getTaxon());
            }
        }
        if (store && sbdb.isConnected()) {
            occ.store(sbdb, wellID, sample.getSampID(), getAnalyID());
        }
        occurrences.add(occ);
        setChanged();
    }

    /**
     * Remove an occurrence, from TAXONOCC too when the database is connected.
     */
    void deleteOcc(int wellID, TaxonOcc occ) throws SQLException {
        if (sbdb.isConnected()) {
            occ.delete(sbdb, wellID, sample.getSampID(), getAnalyID());
        }
        occurrences.remove(occ);
        setChanged();
    }

    void appendNote(String note) {
        notes = notes == null || notes.isEmpty() ? note : notes + "\n" + note;
    }

    /**
     * A copy of the occurrence with another taxon, abundance and species type.
     */
    private TaxonOcc rebuild(TaxonOcc occ, Taxon taxon, boolean reworked, boolean questionable, int specType,
            String subAbund, boolean caved, boolean marker) {
        return new TaxonOcc.Builder(sbdb, taxon, reworked, questionable, specType)
                .count(occ.getCoarse(), occ.getMedium(), occ.getFine())
                .subjAbund(subAbund)
                .caved(caved)
                .marker(marker)
                .preservation(occ.getPreservation())
                .colour(occ.getColour())
                .comment(occ.getComment())
                .imageSet(occ.getImageSet())
                .build();
    }

    /**
     * Change the subjective abundance donor into target in the occurrences held.
     */
    void replaceSubjAbund(String donor, String target) {
        for (ListIterator<TaxonOcc> it = occurrences.listIterator(); it.hasNext();) {
            TaxonOcc occ = it.next();
            if (donor.equals(occ.getSubAbund())) {
                it.set(rebuild(occ, occ.getTaxon(), occ.getReworked(), occ.getQuestionable(), occ.getSpecType(),
                        target, occ.getCaved(), occ.isMarker()));
                setChanged();
            }
        }
    }

    /**
     * Point the occurrences of the donor taxon at the target taxon.
     *
     * @return true if any occurrence changed
     */
    boolean updateTaxonRef(Taxon donor, Taxon target) {
        boolean changed = false;
        for (ListIterator<TaxonOcc> it = occurrences.listIterator(); it.hasNext();) {
            TaxonOcc occ = it.next();
            if (occ.getTaxon() == donor) {
                it.set(rebuild(occ, target, occ.getReworked(), occ.getQuestionable(), occ.getSpecType(),
                        occ.getSubAbund(), occ.getCaved(), occ.isMarker()));
                changed = true;
            }
        }
        if (changed) {
            setChanged();
        }
        return changed;
    }

    /**
     * Apply to the occurrences of a taxon held here what has been written to TAXONOCC: a new
     * species type (newSpecType 0 or more), or a new 'Y'/'N' value of the flag column field
     * (reworked, questionable, caved or marker).
     *
     * @return true if any occurrence changed
     */
    boolean updateOccs(Taxon taxon, String field, char newValue, int newSpecType) {
        boolean changed = false;
        boolean flag = newValue == 'Y';
        for (ListIterator<TaxonOcc> it = occurrences.listIterator(); it.hasNext();) {
            TaxonOcc occ = it.next();
            if (occ.getSpecID() != taxon.getSpecID()) {
                continue;
            }
            boolean reworked = occ.getReworked();
            boolean questionable = occ.getQuestionable();
            boolean caved = occ.getCaved();
            boolean marker = occ.isMarker();
            int specType = occ.getSpecType();
            if (newSpecType >= 0) {
                specType = newSpecType;
            } else if ("reworked".equalsIgnoreCase(field)) {
                reworked = flag;
            } else if ("questionable".equalsIgnoreCase(field)) {
                questionable = flag;
            } else if ("caved".equalsIgnoreCase(field)) {
                caved = flag;
            } else if ("marker".equalsIgnoreCase(field)) {
                marker = flag;
            } else {
                continue;
            }
            it.set(rebuild(occ, occ.getTaxon(), reworked, questionable, specType, occ.getSubAbund(), caved, marker));
            changed = true;
        }
        if (changed) {
            setChanged();
        }
        return changed;
    }

    /**
     * Drop the occurrences of a taxon held here.
     *
     * @return true if any was dropped
     */
    boolean removeSpecies(int specID) {
        boolean removed = occurrences.removeIf(occ -> occ.getSpecID() == specID);
        if (removed) {
            setChanged();
        }
        return removed;
    }

    /**
     * Drop the occurrences of the given taxa.
     */
    void excludeOccur(List<Taxon> excluders) {
        if (occurrences.removeIf(occ -> excluders.contains(occ.getTaxon()))) {
            setChanged();
        }
    }

    public boolean hasSpecies(int specID) {
        for (TaxonOcc occ : occurrences) {
            if (occ.getSpecID() == specID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an occurrence has a subjective abundance other than "+".
     */
    boolean hasSemiQuantData() {
        for (TaxonOcc occ : occurrences) {
            if (occ.getSubAbund() != null && !occ.getSubAbund().isEmpty() && !occ.getSubAbund().equals("+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether every subjective abundance (other than "+") is a class of the scheme; with no
     * scheme, whether there are none.
     */
    boolean checkSubjAbunds(AbnScheme scheme) {
        for (TaxonOcc occ : occurrences) {
            String abund = occ.getSubAbund();
            if (abund == null || abund.isEmpty() || abund.equals("+")) {
                continue;
            }
            if (scheme == null || !scheme.isAbbreviation(abund)) {
                return false;
            }
        }
        return true;
    }

    public int getNOccs() {
        return occurrences.size();
    }

    public Iterator<TaxonOcc> getOccurIterator() {
        return occurrences.iterator();
    }

    /**
     * The occurrences in the order they were added.
     */
    public List<TaxonOcc> getOccurUnsorted() {
        return occurrences;
    }

    /**
     * A copy of the occurrences sorted by genus and species.
     */
    public List<TaxonOcc> getOccurSorted() {
        List<TaxonOcc> sorted = new ArrayList<>(occurrences);
        Comparator<Taxon> byName = new TaxonCompareGenus(new TaxonCompareSpecies());
        sorted.sort((o1, o2) -> byName.compare(o1.getTaxon(), o2.getTaxon()));
        return sorted;
    }

    @Override
    public Sample getSample() {
        return sample;
    }

    public AnalystHeader getHeader() {
        return header;
    }

    public int getAnalyID() {
        return header.getAnalyID();
    }

    public int getAnalyNo() {
        return header.getAnalyNumber();
    }

    /**
     * The analyst's abbreviation.
     */
    public String getAnalyst() {
        return header.getAnalyst();
    }

    public char getDiscID() {
        return header.getDiscID();
    }

    public Discipline getDiscipline() {
        return header.getDiscipline();
    }

    public int getProximal() {
        return proximal;
    }

    public int getDistal() {
        return distal;
    }

    public Date getCreated() {
        return audit.getCreated();
    }

    public Date getUpdated() {
        return audit.getUpdated();
    }

    @Override
    public Color getStatus() {
        return status;
    }

    /**
     * Discipline, analyst and analysis number.
     */
    @Override
    public String getSortEntry() {
        String no = "" + getAnalyNo();
        while (no.length() < 5) {
            no = ' ' + no;
        }
        return getDiscID() + getAnalyst() + no;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        return getSortEntry().equals(e.getSortEntry());
    }

    @Override
    public String toString() {
        return sample + ": " + header;
    }
}
