package model2_1;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import javax.swing.JOptionPane;

import model2_1.api.Discipline;
import util.RSUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;

public class Well extends SBRestrictable implements Comparable {

    final SBdb db;

    private final int wellID;

    /**
     * Samples in this well. Synchronized so that gui is not trying to update
     * them while they are being loaded.
     */
    private final SampleList samples = new SampleList();
    private final HashSet<Integer> sampleAgesLoaded = new HashSet<>();

    /**
     * Header of the well.
     */
    WellHeader header = new WellHeader();

    private List<AnalystHeader> analystHeaders;

    /**
     * Cores in the well.
     */
    Cores cores;

    Markers markers;

    synchronized void refreshCores(final Statement stmt) throws SQLException, SBException {
        if (cores != null) {
            cores.refresh(stmt, wellID);
        }
    }

    synchronized void refreshMarkers(final Statement stmt) throws SQLException, SBException {
        if (markers != null) {
            markers.refresh(stmt, wellID);
        }
    }

    void refreshSamples(final Statement stmt) throws SQLException, SBException {
        // Refresh only updates samples that were loaded before; a well never loaded stays
        // unloaded.
        if (samples.samples == null) {
            return;
        }
        String sql = "SELECT samp_id,updated FROM ";
        sql += db.DBTableName("SAMPLES");
        sql += " WHERE well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        Sample notifier = null;
        HashSet<Integer> sampleIDs = new HashSet<Integer>();
        synchronized (samples) {
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                sampleIDs.add(sampID);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Sample s : samples) {
                    if (s.getSampID() == sampID) {
                        found = true;
                        // A sample is reloaded only when the database timestamp is newer. A null
                        // timestamp never triggers a reload. The existing sample is passed in so
                        // it is updated rather than replaced.
                        if (time != null && time.after(s.getUpdated())) {
                            notifier = Sample.load(db, wellID, sampID, getSectionType(), s);
                        }
                        break;
                    }
                }
                if (!found) {
                    samples.add(notifier = Sample.load(db, wellID, sampID, getSectionType(), null));
                }
            }
            /* Remove any samples that have been deleted from db */
            if (sampleIDs.size() < samples.samples.size()) {
                Iterator<Sample> it = samples.iterator();
                while (it.hasNext()) {
                    Sample s = it.next();
                    if (!sampleIDs.contains(s.getSampID())) {
                        it.remove();
                        // Loaded samples overwrite notifier, but removals and age changes only
                        // fill it when empty. Observers get one sample per refresh.
                        if (notifier == null) {
                            notifier = s;
                        }
                    }
                }
            }
        }
        /* Now update any ages that have been altered */
        sql = "SELECT samp_id,interp_id,updated FROM ";
        sql += db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        rs = stmt.executeQuery(db.modQuery(sql));
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            int interpID = rs.getInt("interp_id");
            Date time = rs.getTimestamp("updated");
            Sample sample = getSample(sampID);
            // Ages reload when none have a timestamp yet or the database copy is newer.
            if (time != null && (sample.getAgeUpdated(interpID) == null || time.after(sample.getAgeUpdated(interpID)))) {
                sample.loadAges(wellID, interpID);
                if (notifier == null) {
                    notifier = sample;
                }
            }
        }
        // Observers are notified once per refresh, and only if something changed.
        if (notifier != null) {
            setChanged();
            notifyObservers(notifier);
        }
    }

    boolean hasSamplesLoaded() {
        return samples.samples != null;
    }

    /**
     * Loads samples. Synchronizes on samples so that other threads don't
     * try and use them before samples are fully loaded.
     *
     * @throws SQLException
     */
    public void loadSamples() throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        {
            System.out.println("WellID: " + wellID + " loading samples...");
        }
        synchronized (samples) {
            // A reload keeps the existing set, and the exists check below stops rows already held
            // from being added twice.
            if (samples.samples == null) {
                samples.samples = new TreeSet<Sample>();
            }

            try (Statement stmt = db.getDatabase().createStatement()) {
                String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,";
                sql += Audit.sqlFieldString();
                sql += " FROM ";
                sql += db.DBTableName("SAMPLES");
                sql += " WHERE well_id=" + wellID;
                // Depth order makes the shallower sample of a duplicate pair the one already in
                // the set when the deeper-sorted row arrives.
                sql += " ORDER BY base_depth, top_depth, type, samp_id";
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                boolean askedDuplicates = false;
                boolean mergeDuplicates = false;
                while (rs.next()) {
                    int sampID = rs.getInt("samp_id");
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    rs.getInt("grid_x");
                    rs.getInt("grid_y");
                    String sampleLabel = rs.getString("label");
                    Audit audit = new Audit(rs);
                    Sample.Builder sample = new Sample.Builder().topDepth(topDepth == null ? null : topDepth.doubleValue())
                            .baseDepth(baseDepth == null ? null : baseDepth.doubleValue()).type(SampleType.parseType(sampleType))
                            .label(sampleLabel).audit(audit);
                    boolean exists = false;
                    for (Sample existing : samples) {
                        // Samples whose sort entries compare equal (depth keys, with tops used per
                        // db.useSampleTops()) are treated as the same slot. The same ID means it
                        // was already loaded; a different ID is a duplicate.
                        if (existing.getSortEntry().compareTo(sample.getSortEntry(db.useSampleTops())) == 0) {
                            /* Duplicate ID, duplicate sample or different sample? */
                            if (existing.getSampID() == sampID) {
                                /* Exact same sample already exists */
                                exists = true;
                                break;
                            }
                            /* Sample exists already, but it's a duplicate */
                            if (StackError.hasGui()) {
                                // The user is asked once per load, and the answer applies to every
                                // later duplicate in this load.
                                if (!askedDuplicates) {
                                    int opt = JOptionPane.showConfirmDialog(null,
                                            "Warning: Duplicate sample found at depth: " + existing.toString(header.getWellUnits())
                                                    + "\nDo you want to attempt to auto-merge ALL such duplicates?",
                                            "Duplicates", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if (opt == JOptionPane.YES_OPTION) {
                                        mergeDuplicates = true;
                                    }
                                    askedDuplicates = true;
                                }
                                if (mergeDuplicates) {
                                    // A merge is tried only when no conflict reason is returned. A
                                    // failed merge turns its exception message into the reason
                                    // shown to the user.
                                    String reason = mergeSampleCheckConflicts(existing.getSampID(), sampID);
                                    if (reason == null) {
                                        Sample temp = sample.buildExisting(db, wellID, sampID,
                                                WellHeader.SectionType.getSectionType(header.getType()));
                                        try {
                                            mergeSamplesDB(temp, existing);
                                            exists = true;
                                        } catch (SBPermissionException | SBException sbe) {
                                            reason = sbe.getMessage();
                                        }
                                    }
                                    if (reason != null) {
                                        JOptionPane.showMessageDialog(null, "Duplicate sample at depth: "
                                                + existing.toString(header.getWellUnits()) + "\ncannot be merged because: " + reason,
                                                "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(null,
                                            "Warning: Duplicate sample found.\nYou must merge sample labelled as DUPLICATE at depth: "
                                                    + existing.toString(header.getWellUnits()) + "\nUse Samples menu: merge.",
                                            "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                }
                            }
                            System.out.println("Warning: Duplicate sample for well: " + this + ", sample: " + sample + ", ID: "
                                    + sampID + " Original sample ID: " + existing.getSampID());
                            // The label is marked even after a successful merge; there exists is
                            // true, so this builder is never added. The loop does not break here,
                            // so each matching existing sample appends another marker.
                            sample.label((sampleLabel == null ? "" : sampleLabel) + " DUPLICATE");
                        }
                    }
                    if (!exists) {
                        samples.add(
                                sample.buildExisting(db, wellID, sampID, WellHeader.SectionType.getSectionType(header.getType())));
                    }
                }
                /* Now load lithology's */
                loadSampleLithology();
                // Interp 0 is cached in sampleAgesLoaded, so later loads skip it unless that cache
                // is changed.
                loadSampleAges(0);
                // Merged rows are committed only when the user chose to merge; otherwise nothing
                // here is committed.
                if (mergeDuplicates) {
                    getDataModel().commit();
                }
            }
        }
    }

    /**
     * Load samples if not already loaded
     *
     * @param force if true then load samples even if already loaded
     * @throws SQLException
     */
    private void loadSamples(boolean force) throws SQLException {
        // Holding the lock across the check and the load stops two threads from loading the same
        // well at once. The lock is re-entrant, so loadSamples() can take it again.
        synchronized (samples) {
            if (force || samples.samples == null) {
                loadSamples();
            }
        }
    }

    /**
     * Load all samples at once.
     *
     * @throws SQLException
     * @throws SBException
     * @return number inserted
     */
    static int loadAllSamples(SBdb sbdb) throws SQLException, SBException {
        int nSamples = 0;
        String sql = "SELECT WELL_ID,SAMP_ID,TOP_DEPTH,BASE_DEPTH,TYPE,GRID_X,GRID_Y,LABEL,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("samples")
                + " ORDER BY well_id,samp_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                Well well = sbdb.getWell(wellID);
                // Rows for wells unknown to sbdb are skipped and not counted.
                if (well == null) {
                    System.out.println("WARNING: well is null for sample: " + sampID);
                    continue;
                }
                // The set is created under the well's lock so no other thread sees a half-made
                // set. Sample parsing runs outside it.
                synchronized (well.samples) {
                    if (well.samples.samples == null) {
                        well.samples.samples = new TreeSet<Sample>();
                    }
                }
                try {
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth",
                            sbdb.getDBType() == SBdb.DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    rs.getInt("grid_x");
                    rs.getInt("grid_y");
                    String sampleLabel = rs.getString("label");
                    Audit audit = new Audit(rs);
                    Sample.Builder builder = new Sample.Builder().type(SampleType.getType(sampleType)).label(sampleLabel)
                            .topDepth(topDepth == null ? null : topDepth.doubleValue())
                            .baseDepth(baseDepth == null ? null : baseDepth.doubleValue()).audit(audit);
                    Sample sample = well.addSample(builder, sampID, null);
                    sample.loadLithology(wellID, sbdb.getLithdesc());
                    nSamples++;
                } catch (SBException | SBPermissionException sbe) {
                    System.out.println("Exception inserting sample for well: " + well + " : " + sbe.getMessage());
                }
            }
        }
        return nSamples;
    }

    /**
     * Load sample ages for a specific interp.
     *
     * @param wellInterp
     * @throws SQLException
     * @throws SBException
     */
    void loadSampleAges(final WellInterp wellInterp) throws SQLException, SBException {
        loadSampleAges(wellInterp.interpID);
    }

    public void loadSampleAges(final int interpID) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        // Ages are cached per interpretation. The ID is added only after the query finishes, so a
        // failed load is retried next time.
        if (sampleAgesLoaded.contains(interpID)) {
            return;
        }
        {
            System.out.println("Loading sample ages for interpID: " + interpID);
        }
        String sql = "SELECT samp_id,age,age_below,ageplus,ageminus,ratio FROM ";
        sql += db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            /* Ensure all samples are loaded */
            getSamples();
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                Sample sample = getSample(sampID);
                if (sample != null) {
                    Double age = RSUtils.getDoubleOrNull(rs, "age");
                    Double ageBelow = RSUtils.getDoubleOrNull(rs, "age_below");
                    Float ageErrorPlus = RSUtils.getFloatOrNull(rs, "ageplus");
                    Float ageErrorMinus = RSUtils.getFloatOrNull(rs, "ageminus");
                    Double ratio = RSUtils.getDoubleOrNull(rs, "ratio");
                    sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
                } else {
                    System.out.println("Cannot find sample: " + sampID + " in loadSampleAges");
                }
            }
        }
        sampleAgesLoaded.add(interpID);
    }

    /**
     * Delete sample ages for a specific interpretation. Will delete only this
     * well's data
     *
     * @param interpID
     * @throws SQLException
     * @throws SBException
     */
    public void deleteSampleAges(final int interpID) throws SQLException, SBException {
        String sql = "DELETE FROM ";
        sql += db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        try (Statement stmt = db.getDatabase().createStatement()) {
            // Permission is checked before anything is deleted. In-memory ages are removed only
            // after the database delete succeeds.
            if (!canWrite(db, stmt)) {
                throw new SBException("Cannot update read-only well: " + this);
            }
            stmt.executeUpdate(db.modQuery(sql));
        }
        synchronized (samples) {
            for (Sample sample : samples) {
                if (sample.hasAgeData(interpID)) {
                    sample.removeAgeData(interpID);
                }
            }
        }
    }

    public double getTopSampleDepth() throws SQLException {
        synchronized (samples) {
            loadSamples(false);
            if (samples.size() > 0) {
                // The TreeSet's first element is the shallowest in sample order. An empty well
                // returns 0, the same value as a sample at depth 0.
                return samples.samples.first().getDepth('M');
            }
        }
        return 0;
    }

    public double getBaseSampleDepth() throws SQLException {
        synchronized (samples) {
            loadSamples(false);
            if (samples.size() > 0) {
                return samples.samples.last().getDepth('M');
            }
        }
        return 0;
    }

    /**
     * Get base sample for this well - returns sample with the deepest (greatest depth) depth
     *
     * @param correctDepths if true then return sample with greatest shift depth
     * @param correctCuttings if true then correct cuttings depths for overlap between blocks
     * @return base sample for well
     * @throws SQLException
     */
    public Sample getBaseSample(boolean correctDepths, boolean correctCuttings) throws SQLException {
        synchronized (samples) {
            loadSamples(false);
            if (samples.size() == 0) {
                return null;
            }
            // The uncorrected base is the set's last element. Corrected depths can reorder
            // samples, so those cases take the re-sorted list.
            if (!correctDepths && !correctCuttings) {
                return samples.samples.last();
            }
        }
        List<Sample> sortedSamples = getSamples(correctDepths, correctCuttings);
        return sortedSamples.get(sortedSamples.size() - 1);
    }

    private void loadSampleLithology() throws SQLException {
        String sql = "SELECT samp_id,lith_id,percnt FROM ";
        sql += db.DBTableName("SBSLITH");
        sql += " WHERE well_id=" + wellID;
        // Ordering by samp_id keeps each sample's rows together, so each sample's lithology is
        // cleared once before its first row is added.
        sql += " ORDER BY samp_id";
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            int lastID = 0;
            Sample sample = null;
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                if (sampID != lastID) {
                    sample = getSample(sampID);
                    if (sample == null) {
                        // Any lithology row without a loaded sample aborts the whole load.
                        throw new IllegalStateException("Cannot find sample: " + sampID + " in loadSampleLithology");
                    }
                    sample.sampleLithology.getLithology().clear();
                    lastID = sampID;
                }
                int lithID = rs.getInt("lith_id");
                // Rows with lith_id 0 clear the sample's lithology but add no unit.
                if (lithID != 0) {
                    SampleLithologyUnit lith = new SampleLithologyUnit(db, db.getLithdesc().getLithology(lithID), rs.getInt("percnt"));
                    sample.sampleLithology.add(lith);
                }
            }
        }
    }

    /**
     * Returns String for status bar 
     */
    public String statusString() {
        return header.statusString();
    }

    /**
     * Returns String for tool tip or combo-box entry
     */
    @Override
    public String toString() {
        return header.toString();
    }

    public void update(final String code, final WellHeader header) throws SQLException, SBException {
        // The permission check comes before any write. The database header is updated before the
        // in-memory copy, so a failed update leaves memory unchanged.
        if (!canWrite(db, null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        header.update(db);
        this.header.copy(header);
        updateCode(code);
        notifyObservers(header);
    }

    /**
     * Set well code
     *
     * @param newCode new well code for well
     * @throws SBException if read-only, or well of given code already exists
     * @throws SQLException
     */
    private void updateCode(String newCode) throws SQLException, SBException {
        // Surrounding whitespace is ignored. An unchanged code returns with no database work and
        // no change flag.
        newCode = newCode.trim();
        if (newCode.equals(wellCode())) {
            return;
        }
        // A code already used by another well is rejected before any update runs.
        if (getWellID(db, newCode) > 0) {
            throw new SBException("Well of code: '" + newCode + "' already exists");
        }
        if (db.isConnected()) {
            try (Statement stmt = db.getDatabase().createStatement()) {
                /* Quotes are doubled so the codes can be embedded in SQL string literals */
                String quotedNewCode = newCode.replace("'", "''");
                String oldCode = wellCode();
                String quotedOldCode = oldCode == null ? null : oldCode.replace("'", "''");

                String sql[] = new String[3];
                // Runs in this order: well_ident is cleared of the old code, wells is renamed,
                // then well_ident takes the new code. Each statement must change exactly one row;
                // any other count throws before the commit below.
                sql[0] = "UPDATE " + db.DBTableName("well_ident") + " SET well_code=NULL WHERE well_id=" + wellID;
                sql[1] = "UPDATE " + db.DBTableName("wells") + " SET well_code='" + quotedNewCode + "' WHERE well_code='"
                        + quotedOldCode + "'";
                sql[2] = "UPDATE " + db.DBTableName("well_ident") + " SET well_code='" + quotedNewCode + "' WHERE well_id="
                        + wellID;
                for (String q : sql) {
                    int count = stmt.executeUpdate(db.modQuery(q));
                    if (count != 1) {
                        throw new SBException(
                                "Error running statement: " + q + "\nNumber of rows updated not equal to 1");
                    }
                }
            }
            // Commit only after all three statements have each changed one row. When not
            // connected, only the in-memory header changes.
            db.getDatabase().commit();
        }
        header.setWellCode(newCode);
        this.setChanged();
    }

    public boolean hasDisciplineData(final char discID) {
        synchronized (samples) {
            for (Sample sample : samples) {
                if (sample.hasDisciplineData(discID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get analysis number of first semi-qantative analysis found for given analysis
     * number in first sample found with semi-quantitative data. All samples are
     * checked, so a text message can be given by the sample for why semiquant data
     * is unavailable if sample is semiquant, but not for this analysis number
     *
     * @param hdr analysis to use
     * @return first valid semi-quant analysis number or a detailed string describing
     * why none are available. Null returned otherwise if no data available
     * @throws SQLException
     * @throws SBException
     */
    public String hasSemiQuantData(final AnalystHeader hdr) throws SQLException, SBException {
        String semiQuant = null;
        synchronized (samples) {
            for (Sample sample : samples) {
                // semiQuant is passed through every sample so each one can keep or replace the
                // running result, including a text reason.
                semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
            }
        }
        return semiQuant;
    }

    public boolean hasSampleEnvData(final AnalystHeader hdr) {
        boolean hasData = false;
        synchronized (samples) {
            for (Sample sample : samples) {
                // The assignment records each sample's result, and the loop stops at the first
                // sample with data.
                if (hasData = sample.hasEnvData(hdr)) {
                    break;
                }
            }
            return hasData;
        }
    }

    public boolean hasShifts() throws SQLException {
        return getCoreShift().getSize() > 0;
    }

    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
        // The set removes schemes shared by several analyses. The list follows the set's iteration
        // order, not the header order.
        HashSet<EnvScheme> set = new HashSet<EnvScheme>();
        List<EnvScheme> list = new LinkedList<EnvScheme>();
        loadAnalystHeaders();
        for (AnalystHeader hdr : analystHeaders) {
            if (hasSampleEnvData(hdr)) {
                EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
                set.add(scheme);
            }
        }
        for (EnvScheme scheme : set) {
            list.add(scheme);
        }
        return list;
    }

    /**
     * Create/update list of taxa
     *
     * @param taxa list to create/update
     * @param discID discipline ID
     * @param analyst analyst number
     * @param analyNo analysis number
     */
    public void fillTaxonList(HashMap<Integer, Taxon> taxa, char discID, int analyst, int analyNo) {
        synchronized (samples) {
            for (Sample sample : samples) {
                sample.fillTaxa(taxa, discID, analyst, analyNo);
            }
        }
    }

    /**
     * Order for list of taxon sublist heads.
     *
     * @param taxa list to sort
     * @param discID discipline to use
     * @param sort sort order. 0 = first datum first, 1 = last datum first
     * @throws SBException
     * @throws java.sql.SQLException
     */
    public void sortTaxonList(List taxa, Discipline discID, int sort) throws SBException, SQLException {
        /*
         * Sort taxa by genus and species names too, so order kept when swap previous depth
         * values
         */
        Collections.sort(taxa, new TaxonCompareGenus(new TaxonCompareSpecies()));

        // Parallel to taxa by index. Both must be reordered together, or a taxon ends up paired
        // with another taxon's depth.
        double depths[] = new double[taxa.size()];
        for (int i = 0; i < taxa.size(); i++) {
            Taxon taxon = (Taxon) taxa.get(i);
            depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort);
        }

        // Bubble sort that keeps depths and taxa in step: each adjacent swap is applied to both,
        // then the scan restarts from the top. Only strictly out-of-order pairs swap, so equal
        // depths keep the genus/species order set above. With sort 0 and depths [5,3,4], the first
        // pass swaps to [3,5,4], the next swaps to [3,4,5], and a pass with no swap ends the loop.
        // Sort values other than 0 or 1 never swap, leaving the genus/species order.
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int i = 1; i < depths.length; i++) {
                if (sort == 0) {
                    if (depths[i] < depths[i - 1]) {
                        swap = true;
                    }
                } else if (sort == 1) {
                    if (depths[i] > depths[i - 1]) {
                        swap = true;
                    }
                }
                if (swap) {
                    double tempDepth = depths[i];
                    depths[i] = depths[i - 1];
                    depths[i - 1] = tempDepth;
                    Taxon tempTaxon = (Taxon) taxa.get(i);
                    taxa.remove(i);
                    taxa.add(i - 1, tempTaxon);
                    break;
                }
            }
        }
    }

}
