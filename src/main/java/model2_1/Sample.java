package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

import model2_1.api.Discipline;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * A sample of a well (a row of SAMPLES): its depths in metres, type and label, with its
 * analyses (SMPDTL), lithology (SBSLITH) and ages by interpretation (SBSSR).
 */
public class Sample extends SBObservable implements SbugsStatus, SortEntry, Comparable<Sample> {

    /**
     * Depths closer than this (in metres) are the same depth.
     */
    static final double DEPTH_TOLERANCE = 0.0029;

    private final SBdb sbdb;
    private final int wellID;
    private final int sampID;
    private final WellHeader.SectionType sectionType;
    private Double topDepth;
    private Double baseDepth;
    private SampleType type;
    private String label;
    private Audit audit;

    /**
     * Units the depths are shown in; the well sets them when the sample is added.
     */
    char displayUnits = 'M';
    /**
     * Storage status in a workspace.
     */
    Color status = UNKNOWN;
    /**
     * The database sample this workspace sample was copied to.
     */
    Sample link;
    /**
     * Type of a merged donor sample whose type differed from this one; null if none.
     */
    String donorSampleType;
    /**
     * The analyses of the sample.
     */
    final List<Smpdtl> analyses = new ArrayList<>();
    /**
     * Per discipline (index SBdb.did2i), whether analyses have been loaded.
     */
    final boolean[] detailsLoaded = new boolean[4];
    final SampleLithology sampleLithology = new SampleLithology();
    private final HashMap<Integer, SampleAge> ages = new HashMap<>();
    private final Set<Integer> mergedIDs = new HashSet<>();

    private Sample(Builder builder, SBdb sbdb, int wellID, int sampID, WellHeader.SectionType sectionType) {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.sampID = sampID;
        this.sectionType = sectionType;
        topDepth = builder.topDepth;
        baseDepth = builder.baseDepth;
        type = builder.type;
        label = builder.label;
        audit = builder.audit != null ? builder.audit : new Audit();
    }

    /**
     * Load a sample from the database. When existing is given, it takes the values read and is
     * returned; otherwise a new sample is made.
     *
     * @throws SBException if the sample is not in the database
     */
    static Sample load(SBdb sbdb, int wellID, int sampID, WellHeader.SectionType sectionType,
            Sample existing) throws SQLException, SBException {
        String sql = "SELECT top_depth,base_depth,type,label," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id=? AND samp_id=?";
        Builder builder;
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, sampID);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new SBException("Cannot find sample: " + sampID + " of well: " + wellID);
            }
            builder = new Builder().topDepth(getDouble(rs, "top_depth")).baseDepth(getDouble(rs, "base_depth"))
                    .type(SampleType.parseType(rs.getString("type"))).label(rs.getString("label"))
                    .audit(new Audit(rs));
        }
        Sample sample = existing;
        if (sample == null) {
            sample = new Sample(builder, sbdb, wellID, sampID, sectionType);
        } else {
            sample.topDepth = builder.topDepth;
            sample.baseDepth = builder.baseDepth;
            sample.type = builder.type;
            sample.label = builder.label;
            sample.audit = builder.audit;
            sample.setChanged();
        }
        sample.loadLithology(wellID, sbdb.getLithdesc());
        return sample;
    }

    private static Double getDouble(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * A builder for the database copy of a workspace sample, with the workspace audit
     * translated to the database users.
     */
    static Builder copyToDatabase(SBdb sbdb, Sample wsSample) throws SQLException, SBException {
        return new Builder().topDepth(wsSample.topDepth).baseDepth(wsSample.baseDepth).type(wsSample.type)
                .label(wsSample.label).audit(new Audit(sbdb, wsSample.sbdb, wsSample.audit));
    }

    private static final Pattern DEPTH_PATTERN = Pattern.compile(
            "\\s*(-?\\d*\\.?\\d+)\\s*(?:-\\s*(-?\\d*\\.?\\d+))?\\s*(.*)");

    /**
     * Parse a depth, or a depth range "top-base", given in units ('F' feet, else metres). A
     * single depth is the top when sample tops are used, else the base. Text after the depths
     * is ignored when lenient is true and refused otherwise.
     *
     * @throws NumberFormatException if the text does not start with a depth, or has text
     * after it and lenient is false
     */
    public static Builder parseDepthString(String text, char units, boolean lenient, boolean useSampleTops) {
        Matcher m = DEPTH_PATTERN.matcher(text == null ? "" : text);
        if (!m.matches()) {
            throw new NumberFormatException("Cannot parse depth: " + text);
        }
        if (!lenient && !m.group(3).isEmpty()) {
            throw new NumberFormatException("Cannot parse depth: " + text);
        }
        return depthBuilder(m, units, useSampleTops, WellHeader.SectionType.WELL);
    }

    private static Builder depthBuilder(Matcher m, char units, boolean useSampleTops,
            WellHeader.SectionType sectionType) {
        Builder builder = new Builder();
        double first = DepthUtils.convToM(Double.parseDouble(m.group(1)), units);
        if (m.group(2) != null) {
            double second = DepthUtils.convToM(Double.parseDouble(m.group(2)), units);
            builder.topDepth(Math.min(first, second)).baseDepth(Math.max(first, second));
        } else if (useSampleTops) {
            builder.topDepth(first);
        } else {
            builder.baseDepth(first);
        }
        return builder;
    }

    /**
     * Parse a depth or depth range (see parseDepthString) of a section of the given type, then an optional sample type code
     * and a label, e.g. "1234.5-1240 CO core 3". Without a type code the default type is
     * taken; then the text after the depth is the label when lenient is true, and refused
     * otherwise.
     *
     * @throws NumberFormatException if the text does not start with a depth, or the text after
     * it starts with no type code and lenient is false
     */
    public static Builder parseDepthTypeLabelString(String text, char units, boolean lenient,
            boolean useSampleTops, WellHeader.SectionType sectionType, SampleType defaultType) {
        Matcher m = DEPTH_PATTERN.matcher(text == null ? "" : text);
        if (!m.matches()) {
            throw new NumberFormatException("Cannot parse depth: " + text);
        }
        Builder builder = depthBuilder(m, units, useSampleTops, sectionType);
        String rest = m.group(3).trim();
        String[] tokens = rest.split("\\s+", 2);
        SampleType type = rest.isEmpty() ? null : SampleType.getType(tokens[0]);
        if (type != null) {
            builder.type(type).label(tokens.length > 1 ? tokens[1].trim() : null);
        } else {
            if (!rest.isEmpty() && !lenient) {
                throw new NumberFormatException("Unknown sample type in: " + text);
            }
            builder.type(defaultType).label(rest.isEmpty() ? null : rest);
        }
        return builder;
    }

    private static String sortEntry(Double top, Double base, SampleType type, boolean useSampleTops) {
        Double first = useSampleTops ? top : base;
        Double second = useSampleTops ? base : top;
        if (first == null) {
            first = second;
        }
        return depthEntry(first) + depthEntry(second) + (type == null ? "  " : type.name());
    }

    /**
     * Depth in whole millimetres, left-padded to 9 characters; blank for no depth.
     */
    private static String depthEntry(Double depth) {
        String entry = depth == null ? "" : "" + Math.round(depth * 1000);
        while (entry.length() < 9) {
            entry = ' ' + entry;
        }
        return entry;
    }

    private static boolean sameDepth(Double d1, Double d2) {
        if (d1 == null || d2 == null) {
            return d1 == d2;
        }
        return Math.abs(d1 - d2) < DEPTH_TOLERANCE;
    }

    public int getSampID() {
        return sampID;
    }

    int getWellID() {
        return wellID;
    }

    public Double getTopDepth() {
        return topDepth;
    }

    public Double getBaseDepth() {
        return baseDepth;
    }

    /**
     * Top depth in the given units; the base for a sample with no top.
     */
    public double getTopDepth(char units) {
        return DepthUtils.convFromM(topDepth != null ? topDepth : getDepth(), units);
    }

    /**
     * Base depth in the given units; the top for a sample with no base.
     */
    public double getBaseDepth(char units) {
        return DepthUtils.convFromM(baseDepth != null ? baseDepth : getDepth(), units);
    }

    public boolean hasTopDepth() {
        return topDepth != null;
    }

    public boolean hasBaseDepth() {
        return baseDepth != null;
    }

    /**
     * The depth of the sample in metres: the top when the database uses sample tops, else the
     * base; the other one when that is missing.
     */
    public double getDepth() {
        Double first = sbdb.useSampleTops() ? topDepth : baseDepth;
        if (first == null) {
            first = sbdb.useSampleTops() ? baseDepth : topDepth;
        }
        return first == null ? 0.0 : first;
    }

    public double getDepth(char units) {
        return DepthUtils.convFromM(getDepth(), units);
    }

    public SampleType getType() {
        return type;
    }

    public String getTypeString() {
        return type == null ? "" : type.name();
    }

    public Date getUpdated() {
        return audit.getUpdated();
    }

    @Override
    public Color getStatus() {
        return status;
    }

    public Sample getLink_2() {
        return link;
    }

    void setLink(Sample link) {
        this.link = link;
    }

    void setAnalyst(Userdef analyst) {
        audit.setAnalyst(analyst.getUsrID());
    }

    public SampleLithology getLithology() {
        return sampleLithology;
    }

    /**
     * Whether the sample lies at the given depths (metres): each depth given must match the
     * sample's within the depth tolerance; a depth not given is not compared.
     *
     * @throws SBException if neither depth is given
     */
    public boolean compareDepth(Double top, Double base) throws SBException {
        if (top == null && base == null) {
            throw new SBException("No depth to compare with sample: " + this);
        }
        if (top != null && (topDepth == null || !sameDepth(top, topDepth))) {
            return false;
        }
        return base == null || (baseDepth != null && sameDepth(base, baseDepth));
    }

    /**
     * Same type and the same top and base depths as the builder.
     */
    public boolean isEquivalent(Builder builder) {
        return type == builder.type && sameDepth(topDepth, builder.topDepth)
                && sameDepth(baseDepth, builder.baseDepth);
    }

    @Override
    public String getSortEntry() {
        return sortEntry(topDepth, baseDepth, type, sbdb.useSampleTops());
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        return getSortEntry().equals(e.getSortEntry());
    }

    /**
     * Order by depth, then top, base, type and ID.
     */
    @Override
    public int compareTo(Sample o) {
        int val = Double.compare(getDepth(), o.getDepth());
        if (val == 0) {
            val = compareDepths(topDepth, o.topDepth);
        }
        if (val == 0) {
            val = compareDepths(baseDepth, o.baseDepth);
        }
        if (val == 0) {
            val = getTypeString().compareTo(o.getTypeString());
        }
        if (val == 0) {
            val = Integer.compare(sampID, o.sampID);
        }
        return val;
    }

    private static int compareDepths(Double d1, Double d2) {
        if (d1 == null || d2 == null) {
            return d1 == null ? (d2 == null ? 0 : -1) : 1;
        }
        return Double.compare(d1, d2);
    }

    /**
     * Apply the builder's depths, type and label, in the database too when connected.
     *
     * @return true if anything changed
     */
    boolean update(Builder builder) throws SBException, SQLException {
        if (Objects.equals(topDepth, builder.topDepth) && Objects.equals(baseDepth, builder.baseDepth)
                && type == builder.type && Objects.equals(label, builder.label)) {
            return false;
        }
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("SAMPLES")
                        + " SET top_depth=?,base_depth=?,type=?,label=?," + audit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE well_id=? AND samp_id=?";
                try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                    setDouble(pstmt, 1, builder.topDepth);
                    setDouble(pstmt, 2, builder.baseDepth);
                    pstmt.setString(3, builder.type == null ? null : builder.type.name());
                    pstmt.setString(4, builder.label);
                    pstmt.setInt(5, wellID);
                    pstmt.setInt(6, sampID);
                    pstmt.executeUpdate();
                }
            }
        }
        topDepth = builder.topDepth;
        baseDepth = builder.baseDepth;
        type = builder.type;
        label = builder.label;
        setChanged();
        return true;
    }

    private static void setDouble(PreparedStatement pstmt, int index, Double value) throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.DOUBLE);
        } else {
            pstmt.setDouble(index, value);
        }
    }

    /**
     * Delete the sample from the database with its analyses, occurrences, lithology and ages.
     */
    void delete(int wellID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        for (String table : new String[]{"TAXONOCC", "SMPDTL", "SBSLITH", "SBSSR", "SAMPLES"}) {
            String sql = "DELETE FROM " + sbdb.DBTableName(table) + " WHERE well_id=? AND samp_id=?";
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pstmt.setInt(1, wellID);
                pstmt.setInt(2, sampID);
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * Read the sample's lithology units from SBSLITH.
     */
    void loadLithology(int wellID, Lithdesc lithdesc) throws SQLException {
        sampleLithology.getLithology().clear();
        if (!sbdb.isConnected()) {
            return;
        }
        String sql = "SELECT lith_id,percnt FROM " + sbdb.DBTableName("SBSLITH") + " WHERE well_id=? AND samp_id=?";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, sampID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int lithID = rs.getInt("lith_id");
                if (lithID != 0) {
                    sampleLithology.add(new SampleLithologyUnit(sbdb, lithdesc.getLithology(lithID), rs.getInt("percnt")));
                }
            }
        }
    }

    /**
     * Which interval data of the database refer to this sample.
     *
     * @return 0 for none, 1 for a sample age, 22 for lithology, else the data type found
     * (SBdb.DT...)
     */
    int hasIGDdataInDB(int wellID) throws SQLException {
        String sql = "SELECT igd_type FROM " + sbdb.DBTableName("IGD")
                + " WHERE well_id=? AND (top_id=? OR base_id=?)";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, sampID);
            pstmt.setInt(3, sampID);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                int igdType = rs.getInt("igd_type");
                for (int dType = SBdb.DTCHRONO; dType <= SBdb.DTSEQUENCE; dType++) {
                    if (IGDInterval.dType2IGDtype(dType) == igdType) {
                        return dType;
                    }
                }
                return SBdb.DTCHRONO;
            }
        }
        if (hasRows("IGD_LSTRAT", "(top_id=? OR base_id=?)", 2)) {
            return SBdb.DTLITHOSTRAT;
        }
        if (hasRows("IGD_ENV", "(top_id=? OR base_id=?)", 2)) {
            return SBdb.DTENV;
        }
        sql = "SELECT disc_id FROM " + sbdb.DBTableName("BCMMNTS")
                + " WHERE well_id=? AND (usamp_id=? OR lsamp_id=?)";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, sampID);
            pstmt.setInt(3, sampID);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
            }
        }
        if (hasRows("EVENTS", "samp_id=?", 1)) {
            return SBdb.DTEVENTS;
        }
        if (hasRows("SQPICK", "samp_id=?", 1)) {
            return SBdb.DTSQPICK;
        }
        if (hasRows("FAULTS", "samp_id=?", 1)) {
            return SBdb.DTFAULTS;
        }
        if (hasRows("SBSSR", "samp_id=?", 1)) {
            return 1;
        }
        if (hasRows("SBSLITH", "samp_id=?", 1)) {
            return SBdb.DTSAMPLELITH;
        }
        return 0;
    }

    private boolean hasRows(String table, String condition, int nSampParams) throws SQLException {
        String sql = "SELECT well_id FROM " + sbdb.DBTableName(table) + " WHERE well_id=? AND " + condition;
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            for (int i = 0; i < nSampParams; i++) {
                pstmt.setInt(2 + i, sampID);
            }
            return pstmt.executeQuery().next();
        }
    }

    // Ages, by interpretation

    void setAge(int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus,
            Double ratio, int wellID) {
        SampleAge sampleAge = ages.get(interpID);
        if (sampleAge == null) {
            sampleAge = new SampleAge();
            ages.put(interpID, sampleAge);
        }
        sampleAge.age = age;
        sampleAge.ageBelow = ageBelow;
        sampleAge.ageErrorPlus = ageErrorPlus;
        sampleAge.ageErrorMinus = ageErrorMinus;
        sampleAge.ratio = ratio;
        setChanged();
    }

    public Double getAge(int interpID) {
        SampleAge sampleAge = ages.get(interpID);
        return sampleAge == null ? null : sampleAge.age;
    }

    Date getAgeUpdated(int interpID) {
        SampleAge sampleAge = ages.get(interpID);
        return sampleAge == null ? null : sampleAge.audit.getUpdated();
    }

    public boolean hasAgeData(int interpID) {
        SampleAge sampleAge = ages.get(interpID);
        return sampleAge != null && sampleAge.hasData();
    }

    void removeAgeData(int interpID) {
        ages.remove(interpID);
        setChanged();
    }

    void loadAges(int wellID, int interpID) throws SQLException {
        ages.put(interpID, new SampleAge(sbdb, sampID, wellID, interpID));
        setChanged();
    }

    void storeAge(int wellID, int interpID) throws SQLException {
        SampleAge sampleAge = ages.get(interpID);
        if (sampleAge != null && sbdb.isConnected()) {
            sampleAge.store(sbdb, sampID, wellID, interpID);
        }
    }

    // Analyses

    public List<Smpdtl> getAnalyses() {
        return analyses;
    }

    List<Smpdtl> getAnalysesCopy() {
        return new ArrayList<>(analyses);
    }

    /**
     * The analysis of the given analysis ID, or null.
     */
    public Smpdtl getSmpdtl(int analyID) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getAnalyID() == analyID) {
                return dtl;
            }
        }
        return null;
    }

    /**
     * The first analysis of the discipline by the analyst; a null or empty analyst means any.
     */
    public Smpdtl getAnySmpdtl(char discID, String analyst) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getDiscID() == discID
                    && (analyst == null || analyst.isEmpty() || analyst.equalsIgnoreCase(dtl.getAnalyst()))) {
                return dtl;
            }
        }
        return null;
    }

    /**
     * Add an analysis to the sample.
     *
     * @throws SBException if the sample has an analysis of that ID already
     */
    void insert(Smpdtl dtl) throws SBException {
        if (getSmpdtl(dtl.getAnalyID()) != null) {
            throw new SBException("Sample: " + this + " already has analysis: " + dtl.getAnalyID());
        }
        dtl.sample = this;
        analyses.add(dtl);
        detailsLoaded[SBdb.did2i(dtl.getDiscID())] = true;
        setChanged();
    }

    void addDtl(Smpdtl dtl) throws SBException {
        insert(dtl);
    }

    /**
     * Remove the analysis of the given ID, if the sample has it.
     */
    void removeDtl(int analyID) {
        Smpdtl dtl = getSmpdtl(analyID);
        if (dtl != null) {
            analyses.remove(dtl);
            setChanged();
        }
    }

    /**
     * Take over the analyses of a merged donor sample and remember its ID.
     */
    void mergeAnalyses(Sample donor) {
        for (Smpdtl dtl : donor.analyses) {
            dtl.sample = this;
            analyses.add(dtl);
        }
        for (int i = 0; i < detailsLoaded.length; i++) {
            detailsLoaded[i] |= donor.detailsLoaded[i];
        }
        donor.analyses.clear();
        mergedIDs.add(donor.sampID);
        mergedIDs.addAll(donor.mergedIDs);
        if (donor.type != type) {
            donorSampleType = donor.getTypeString();
        }
        setChanged();
    }

    /**
     * Whether a sample of this ID was merged into this one.
     */
    boolean hasMergedID(int sampID) {
        return mergedIDs.contains(sampID);
    }

    public boolean hasDisciplineData(char discID) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getDiscID() == discID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an analysis of the header holds a palaeoenvironment.
     */
    boolean hasEnvData(AnalystHeader hdr) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getAnalyID() == hdr.getAnalyID() && (dtl.getProximal() > 0 || dtl.getDistal() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries on a search over the samples for semi-quantitative data of the header's analysis.
     * A number found before is kept; this sample gives the analysis number when its analysis of
     * the header has semi-quantitative abundances, and a reason when only another analysis has
     * them and nothing was found before.
     *
     * @param semiQuant the result so far: null, an analysis number or a reason
     */
    String hasSemiQuantData(AnalystHeader hdr, String semiQuant) {
        if (semiQuant != null && semiQuant.matches("\\d+")) {
            return semiQuant;
        }
        for (Smpdtl dtl : analyses) {
            if (!dtl.hasSemiQuantData()) {
                continue;
            }
            if (dtl.getAnalyID() == hdr.getAnalyID()) {
                return "" + dtl.getAnalyNo();
            }
            if (semiQuant == null) {
                semiQuant = "Semi-quantitative data of sample " + this + " are in analysis " + dtl.getAnalyNo()
                        + " of " + dtl.getAnalyst() + ", not in analysis " + hdr.getAnalyNumber()
                        + " of " + hdr.getAnalyst();
            }
        }
        return semiQuant;
    }

    /**
     * Whether an analysis of the discipline records the taxon.
     */
    boolean hasSpecies(Discipline discID, int specID) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getDiscipline() == discID && dtl.hasSpecies(specID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an analysis of the discipline records the taxon other than as reworked ('R') or
     * caved ('C').
     */
    boolean hasInSituSpecies(Discipline discID, int specID, char excluded) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getDiscipline() != discID) {
                continue;
            }
            for (TaxonOcc occ : dtl.getOccurUnsorted()) {
                if (occ.getSpecID() == specID
                        && !(excluded == 'R' && occ.getReworked())
                        && !(excluded == 'C' && occ.getCaved())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Add the taxa of the matching analyses to the map by spec ID. An analyst or analysis
     * number of 0 or less means any.
     */
    void fillTaxa(HashMap<Integer, Taxon> taxa, char discID, int analyst, int analyNo) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getDiscID() != discID
                    || (analyst > 0 && dtl.getHeader().getAnalystUsrid() != analyst)
                    || (analyNo > 0 && dtl.getAnalyNo() != analyNo)) {
                continue;
            }
            for (TaxonOcc occ : dtl.getOccurUnsorted()) {
                taxa.put(occ.getSpecID(), occ.getTaxon());
            }
        }
    }

    // Text

    /**
     * The depth, or "top-base", in the given units.
     */
    public String toString(char units) {
        return toString(units, false, false, false, false, null, null);
    }

    /**
     * The depth, or "top-base", in the given units, followed by the type and label if asked.
     * With correctDepths and a well, the depths are core-shift corrected as the well corrects
     * them (see Well.getDepth); the format defaults to two decimals.
     */
    public String toString(char units, boolean showType, boolean showLabel, boolean correctDepths,
            boolean correctCuttings, Well well, DecimalFormat format) {
        if (format == null) {
            format = new DecimalFormat("0.00");
        }
        double top = topDepth != null ? topDepth : getDepth();
        double base = baseDepth != null ? baseDepth : getDepth();
        if (well != null && correctDepths && type != null && type.correctDepth(correctDepths, correctCuttings)) {
            try {
                top = well.getCorrectedDepth(top);
                base = well.getCorrectedDepth(base);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read core shifts of well: " + well, e);
            }
        }
        String text = format.format(DepthUtils.convFromM(top, units));
        if (!sameDepth(top, base)) {
            text += "-" + format.format(DepthUtils.convFromM(base, units));
        }
        if (showType && type != null) {
            text += " " + type.name();
        }
        if (showLabel && label != null && !label.isEmpty()) {
            text += " " + label;
        }
        return text;
    }

    @Override
    public String toString() {
        return toString(displayUnits, true, true, false, false, null, null);
    }

    /**
     * Writes the sample: its ID, depths (in the given units), type, label and audit.
     *
     * @return the user IDs of the audit
     */
    List<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = SB.getXMLIndent(indent);
        String ind2 = SB.getXMLIndent(indent + 3);
        out.write(ind + "<Sample>\n");
        out.write(ind2 + "<SampleID>" + sampID + "</SampleID>\n");
        if (topDepth != null) {
            out.write(ind2 + "<TopDepth>" + SB.getDepthString(topDepth, units, 2) + "</TopDepth>\n");
        }
        if (baseDepth != null) {
            out.write(ind2 + "<BaseDepth>" + SB.getDepthString(baseDepth, units, 2) + "</BaseDepth>\n");
        }
        if (type != null) {
            out.write(ind2 + "<Type>" + type.name() + "</Type>\n");
        }
        if (label != null && !label.isEmpty()) {
            out.write(ind2 + "<Label>" + SB.getXMLstring(label) + "</Label>\n");
        }
        List<Integer> userIDs = audit.writeXML(out, indent + 3);
        out.write(ind + "</Sample>\n");
        return userIDs;
    }

    /**
     * The builder of a sample written by writeXML.
     */
    static Builder parse(SBdb ws, Element xml) throws SBException, ParseException, SQLException {
        Builder builder = new Builder().type(SampleType.parseType(xml.getChildTextNormalize("Type")))
                .label(xml.getChildText("Label"));
        String strg;
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
            builder.topDepth(DepthUtils.parseDepthString(strg));
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
            builder.baseDepth(DepthUtils.parseDepthString(strg));
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            builder.audit(new Audit(ws, el));
        }
        return builder;
    }

    /**
     * A sample sorted by its corrected depth.
     */
    static class CorrectedSample implements Comparable<CorrectedSample> {

        final double corrDepth;
        final Sample sample;

        CorrectedSample(double corrDepth, Sample sample) {
            this.corrDepth = corrDepth;
            this.sample = sample;
        }

        @Override
        public int compareTo(CorrectedSample o) {
            return Double.compare(corrDepth, o.corrDepth);
        }
    }

    /**
     * Values of a sample to be made, added or matched.
     */
    public static class Builder {

        private Double topDepth;
        private Double baseDepth;
        private SampleType type;
        private String label;
        private Audit audit;

        public Builder() {
        }

        public Builder topDepth(Double topDepth) {
            this.topDepth = topDepth;
            return this;
        }

        public Builder baseDepth(Double baseDepth) {
            this.baseDepth = baseDepth;
            return this;
        }

        /**
         * A single depth: the top when the database uses sample tops, else the base.
         */
        public Builder depth(SBdb sbdb, double depth) {
            if (sbdb.useSampleTops()) {
                topDepth = depth;
            } else {
                baseDepth = depth;
            }
            return this;
        }

        public Builder type(SampleType type) {
            this.type = type;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder audit(Audit audit) {
            this.audit = audit;
            return this;
        }

        /**
         * The depth of the sample to be, as Sample.getDepth gives it.
         *
         * @throws IllegalStateException if no depth is set
         */
        public double getDepth(boolean useSampleTops) {
            Double first = useSampleTops ? topDepth : baseDepth;
            if (first == null) {
                first = useSampleTops ? baseDepth : topDepth;
            }
            if (first == null) {
                throw new IllegalStateException("Sample has no depth");
            }
            return first;
        }

        public String getSortEntry(boolean useSampleTops) {
            return sortEntry(topDepth, baseDepth, type, useSampleTops);
        }

        /**
         * A sample that already has its ID, without writing to the database.
         */
        Sample buildExisting(SBdb sbdb, int wellID, int sampID, WellHeader.SectionType sectionType) {
            return new Sample(this, sbdb, wellID, sampID, sectionType);
        }

        /**
         * Insert a new sample into SAMPLES, with the next free sample ID of the well.
         *
         * @param stmt statement for the audit's server date; may be null
         */
        Sample buildStore(SBdb sbdb, int wellID, WellHeader.SectionType sectionType, Statement stmt)
                throws SQLException {
            if (audit == null) {
                audit = new Audit();
            }
            int sampID = 1;
            String sql = "SELECT MAX(samp_id) AS max_id FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id=?";
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pstmt.setInt(1, wellID);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    sampID = rs.getInt("max_id") + 1;
                }
            }
            sql = "INSERT INTO " + sbdb.DBTableName("SAMPLES") + " (well_id,samp_id,top_depth,base_depth,type,label,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pstmt.setInt(1, wellID);
                pstmt.setInt(2, sampID);
                setDouble(pstmt, 3, topDepth);
                setDouble(pstmt, 4, baseDepth);
                pstmt.setString(5, type == null ? null : type.name());
                pstmt.setString(6, label);
                pstmt.executeUpdate();
            }
            return new Sample(this, sbdb, wellID, sampID, sectionType);
        }
    }
}
