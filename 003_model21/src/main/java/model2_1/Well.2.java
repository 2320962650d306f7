package model2_1;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import model2_1.api.Discipline;
import util.SBException;
import util.SBPermissionException;
import util.status.SbugsStatus;

public class Well extends SBRestrictable implements Comparable {

    final SBdb db;
    private final int wellID;

    private final SampleList samples = new SampleList();
    WellHeader header = new WellHeader();
    private List<AnalystHeader> analystHeaders;
    List<WellInterp> interps;

    AnalystHeader getAnalystHeader(int analyID, boolean load) throws SQLException, SBException {
        loadAnalystHeaders();
        Iterator it = analystHeaders.iterator();
        AnalystHeader analystHeader = null;
        while (it.hasNext()) {
            AnalystHeader aHeader = (AnalystHeader) it.next();
            if (aHeader.getAnalyID() == analyID) {
                analystHeader = aHeader;
                break;
            }
        }
        // When load is false, an unknown analyst ID returns null. When it is true, a header is
        // created for it and cached in the list.
        if (analystHeader == null && load) {
            analystHeader = new AnalystHeader(db, wellID, analyID);
            analystHeaders.add(analystHeader);
        }
        return analystHeader;
    }

    public char getPrefUnits(char units) {
        // A 'D' request is replaced by the well header's units. Any other code is returned
        // unchanged.
        if (units == 'D') {
            return header.getWellUnits();
        }
        return units;
    }

    String wellCode() {
        return header.getWellCode();
    }

    char type() {
        return header.getType();
    }

    public void fillInterpCombo(JComboBox combo) {
        // The combo is cleared first so repeated calls do not duplicate entries. interps must
        // already be loaded.
        combo.removeAllItems();
        Iterator it = interps.iterator();
        while (it.hasNext()) {
            combo.addItem(it.next());
        }
    }

    public void loadInterps() throws SQLException, SBException {
        loadInterps(db.getInterpHdrs());
    }

    public void loadInterp(WellInterp wellInterp) throws SQLException, SBException {
        // Samples are loaded before the interpretation is read. Ages for that interpretation are
        // attached afterwards.
        getSamples();
        wellInterp.load(this);
        loadSampleAges(wellInterp.interpID);
    }

    private void queryInterp(Statement stmt, HashMap<Integer, InterpHdr> interpHdrs, String tableName) throws SQLException {
        String sql = "SELECT DISTINCT interp_id FROM " + db.DBTableName(tableName)
                + " WHERE well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        int interpID = 0;
        while (rs.next()) {
            try {
                getInterp(interpID = rs.getInt("interp_id"));
            } catch (SBException se) {
                interps.add(new WellInterp(db, interpID, interpHdrs, this.type(), false));
            }
        }
    }

    void loadInterps(HashMap<Integer, InterpHdr> interpHdrs) throws SQLException, SBException {
        // Interpretations load only once per Well. A non-null list, even an empty one, means they
        // are already loaded.
        if (interps != null) {
            return;
        }
        interps = new LinkedList<>();

        if (db.isConnected()) {
            try {
                String sql = "select INTERP_ID from " + db.DBTableName("IGD") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("IGD_LSTRAT") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("IGD_ENV") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("BCMMNTS") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("EVENTS") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("SQPICK") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("INTCMMNTS") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("LOC") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("FAULTS") + " where WELL_ID = ? "
                        + "union select INTERP_ID from " + db.DBTableName("SBSSR") + " where WELL_ID = ?";
                PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
                // The statement has ten placeholders, one per UNION branch, and all of them take
                // the well ID. Adding or removing a table means changing this count to match.
                for (int i = 1; i <= 10; i++) {
                    stmt.setInt(i, wellID);
                }
                ResultSet rs = stmt.executeQuery();
                int interpID = 0;
                while (rs.next()) {
                    // An SBException from getInterp is treated as "not in the list yet", so a new
                    // WellInterp is created and added. UNION already removes IDs repeated across
                    // tables.
                    try {
                        interpID = rs.getInt("interp_id");
                        getInterp(interpID);
                    } catch (SBException se) {
                        interps.add(new WellInterp(db, interpID, interpHdrs, this.type(), false));
                    }
                }
            } catch (Exception e) {
                // This resets the list to null so the guard at the top lets a later call try
                // again. Otherwise a failed load would leave a partial list that is never
                // reloaded.
                interps = null;
                throw e;
            }
        }
        // Interpretation 0 is always ensured to exist, even when there is no connection and
        // nothing was read.
        getAddInterp(0, interpHdrs); // get or add default interp
    }

    private final GrainSizeList grainSize = new GrainSizeList();

    public void loadGrainSize() throws SQLException {
        // Grain size loads only when the list is empty and a connection exists. A well with no
        // rows is queried again on each call.
        if (grainSize.size() == 0 && db != null && db.isConnected()) {
            grainSize.load(db, wellID);
        }
    }

    public GrainSizeList getGrainSize() {
        return grainSize;
    }

    /**
     * Each CoOccurrence names a sample, an analysis, a donor occurrence and a target occurrence.
     * The donor is folded into the target and then removed. The write permission check comes
     * before any change.
     */
    public void mergeCoOcc(List coOcc, boolean addAbund)
            throws SQLException, SBException, FileNotFoundException, IOException {
        if (!canWrite(db, null)) {
            throw new SBException("Cannot update read-only well: " + this);
        }
        Iterator it = coOcc.iterator();
        while (it.hasNext()) {
            CoOccurrence occ = (CoOccurrence) it.next();
            TaxonOcc donor = null, target = null;
            Sample sample = null;
            Smpdtl dtl = null;
            synchronized (samples) {
                // This label lets the inner search break out of the sample loop too. If the sample
                // has no analysis with occ.analyID, donor and target stay null and the check below
                // throws.
                search:
                for (Sample s : samples) {
                    if (s.getSampID() == occ.sampID) {
                        Iterator analysisIt = s.getAnalyses().iterator();
                        Smpdtl smpdtl;
                        do {
                            if (!analysisIt.hasNext()) {
                                break search;
                            }
                            smpdtl = (Smpdtl) analysisIt.next();
                        } while (smpdtl.getAnalyID() != occ.analyID);
                        dtl = smpdtl;
                        sample = s;

                        for (Iterator<TaxonOcc> occIt = smpdtl.getOccurIterator(); occIt.hasNext();) {
                            TaxonOcc to = occIt.next();
                            // Occurrences are matched on taxon identity, ident type, reworked and
                            // spec type. If several match, the last one visited wins.
                            if (to.getTaxon() == occ.donor.getTaxon()
                                    && to.getIdentType() == occ.donor.getIdentType()
                                    && to.getReworked() == occ.donor.getReworked()
                                    && to.getSpecType() == occ.donor.getSpecType()) {
                                donor = to;
                            }
                            if (to.getTaxon() == occ.target.getTaxon()
                                    && to.getIdentType() == occ.target.getIdentType()
                                    && to.getReworked() == occ.target.getReworked()
                                    && to.getSpecType() == occ.target.getSpecType()) {
                                target = to;
                            }

                        }
                        break;
                    }
                }
            }
            if (donor == null || target == null) {
                throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
            }

            if (addAbund) {
                // must update occurence
                int coarse = target.getCoarse() + donor.getCoarse();
                int medium = target.getMedium() + donor.getMedium();
                int fine = target.getFine() + donor.getFine();
                String subjAbund = target.getSubAbund();
                if (donor.getSubAbund() != null && donor.getSubAbund().length() > 0) {
                    if (subjAbund == null || subjAbund.length() == 0) {
                        subjAbund = donor.getSubAbund();
                    } else {
                        // When both sides have a semi-quantitative abundance, each is converted to
                        // a count through the analyst's abundance scheme. The counts are added and
                        // the sum is converted back to an abbreviation. This needs a scheme ID
                        // other than 0 that resolves to a scheme.
                        int schID = getAnalystHeader(occ.analyID, false).getAbnSchID();
                        if (schID == 0) {
                            throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not set.");
                        }
                        AbnScheme scheme = db.getAbnScheme(schID, false);
                        if (scheme == null) {
                            throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not found.");
                        }
                        subjAbund = scheme.getAbr(scheme.getCount(subjAbund) + scheme.getCount(donor.getSubAbund()));
                    }
                }
                // Marker and caved flags are ORed, so a flag set on either occurrence survives the
                // merge.
                boolean marker = target.isMarker();
                if (donor.isMarker()) {
                    marker = true;
                }
                boolean caved = target.getCaved();
                if (donor.getCaved()) {
                    caved = true;
                }
                // For text fields, the target's value wins unless it is null or empty.
                String preserv = target.getPreservation();
                if (preserv == null || preserv.length() == 0) {
                    preserv = donor.getPreservation();
                }
                String colour = target.getColour();
                if (colour == null || colour.length() == 0) {
                    colour = donor.getColour();
                }
                String comments = target.getComment();
                if (comments == null || comments.length() == 0) {
                    comments = donor.getComment();
                }

                ImageSet imageSet = null;
                if (target.hasImageSet()) {
                    imageSet = target.getImageSet();
                }
                // The donor's image set is kept only when the target has none. It is taken before
                // its donor record is deleted, so the rebuilt target can carry it.
                if (imageSet == null && donor.hasImageSet()) {
                    imageSet = donor.getImageSet();
                    donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
                }

                // update target occurrence
                dtl.deleteOcc(wellID, target);
                // The target is replaced by deleting it and inserting a rebuilt occurrence with
                // the merged values, rather than being updated in place.
                dtl.insertOccurrence(new TaxonOcc.Builder(db, target.getTaxon(),
                        target.getReworked(), target.getQuestionable(), target.getSpecType())
                        .count(coarse, medium, fine)
                        .subjAbund(subjAbund)
                        .caved(caved)
                        .marker(marker)
                        .preservation(preserv)
                        .colour(colour)
                        .comment(comments)
                        .imageSet(imageSet), wellID, true);
            }

            // delete donor occurrence
            dtl.deleteOcc(wellID, donor);
            // The donor is deleted even when addAbund is false. In that case its counts are
            // dropped without being added to the target.
            dtl.notifyObservers();
        }
    }

    public void mergeTaxa(Taxon donor, Taxon target) throws SQLException, SBException {
        // update database of taxon occurrences
        try (Statement stmt = db.getDatabase().createStatement()) {
            // Permission is checked through the same statement that then runs the update.
            if (!canWrite(db, stmt)) {
                throw new SBException(getDeniedReason(db, "merge taxa", "well", true));
            }
            // Only this well's occurrence rows are repointed from the donor spec_id to the
            // target's. Loaded samples are then updated to match.
            String sql = "UPDATE " + db.DBTableName("taxonocc")
                    + " SET spec_id=" + target.getSpecID()
                    + " WHERE spec_id=" + donor.getSpecID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            updateTaxonRef(donor, target);
        }
    }

    void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
        synchronized (samples) {
            // If samples have not been loaded there are no in-memory references to change. Later
            // loads will read the updated rows.
            if (samples.samples == null) {
                return; // hasn't been loaded yet so no refs have to be updated
            }
            for (Sample s : samples) {
                for (Smpdtl d : s.analyses) {
                    if (d.updateTaxonRef(donor, target)) {
                        d.notifyObservers();
                    }
                }
            }
        }
    }

    /**
     * Constructor.
     *
     * @param sbdb
     * @param wellID
     * @throws SQLException
     * @throws util.SBException
     * @throws util.SBPermissionException
     *
     */
    Well(SBdb sbdb, int wellID) throws SQLException, SBException, SBPermissionException {
        super("WELL_IDENT", "WELL_ID", true);
        // Well IDs must be positive, and a data model is required before any database access.
        if (wellID <= 0) {
            throw new IllegalArgumentException("Attempt to create a well with ID: " + wellID);
        }
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to create a well with null data model");
        }
        this.db = sbdb;
        this.wellID = wellID;
        // Without a connection, no permission check is made and the header stays as constructed,
        // with nothing loaded.
        if (db.isConnected()) {
            if (!canRead(db, null)) {
                throw new SBPermissionException("You do not have permission to access well: "
                        + getWellName() + "/" + getWellCode());
            }
            this.header.load(sbdb, wellID);
        }
    }

    @Override
    public int compareTo(Object o) {
        // Wells order by their headers. Passing anything other than a Well throws
        // ClassCastException.
        Well rhs = (Well) o;
        return this.header.compareTo(rhs.header);
    }

    /**
     * Get sample that is nearest below specified depth, and has analyses of
     * specified discipline.
     *
     * @param depth
     * @param correctDepths
     * @param correctCuttings
     * @param discID
     * @return
     * @throws util.SBException
     * @throws java.sql.SQLException
     */
    public Sample getSampleNearestBelow(double depth, boolean correctDepths, boolean correctCuttings, Discipline discID) throws SBException, SQLException {
        // This relies on samples iterating shallowest first. The first sample at or below depth
        // that passes the discipline filter is the nearest below.
        synchronized (samples) {
            for (Sample sample : samples) {
                if (depth <= getDepth(sample, correctDepths, correctCuttings)) {
                    if (discID == null) {
                        return sample;
                    }

                    // Samples lacking the discipline are skipped, and the search carries on to
                    // deeper samples.
                    if (sample.getAnySmpdtl(discID.getChar(), "") != null) {
                        return sample;
                    }
                    // not good enough, look further down until we find some or run out

                }
            }
            return null;
        }
    }

    /**
     * Get sample that is nearest above specified depth, and has analyses of
     * specified discipline.
     *
     * @param depth
     * @param correctDepths
     * @param correctCuttings
     * @param discID
     * @return
     * @throws SQLException
     * @throws SBException
     */
    public Sample getSampleNearestAbove(double depth, boolean correctDepths, boolean correctCuttings, Discipline discID) throws SQLException, SBException {
        List<Sample> sampleList = getSamples();
        // This walks backwards from the deepest sample, so the first one at or above depth is the
        // nearest above.
        for (int i = sampleList.size() - 1; i >= 0; i--) {
            Sample sample = sampleList.get(i);
            if (depth >= getDepth(sample, correctDepths, correctCuttings)) {
                if (discID == null) {
                    return sample;
                }
                if (sample.getAnySmpdtl(discID.getChar(), "") != null) {
                    return sample;
                }
                // not good enough, look further up until we find some or run out
            }
        }
        return null;
    }

    /**
     * Get sample nearest specified depth, if it lies within the given range.
     *
     * @param depth
     * @param withinRange
     * @param correctDepths
     * @param correctCuttings
     * @return
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public Sample getSampleNearest(double depth, float withinRange, boolean correctDepths, boolean correctCuttings) throws SQLException, SBException {
        Sample sample = null;
        synchronized (samples) {
            for (Sample candidate : samples) {
                sample = candidate;
                double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
                // The first sample at or below depth is weighed against the nearest sample above.
                // The one above wins only when strictly closer, so ties go to the deeper sample.
                // For example, with depth 100, samples at 98 and 103, and a range of 5, the
                // distance above is 2 and the distance below is 3, so the sample at 98 is
                // returned.
                if (depth <= sampleDepth) {
                    double distBelow = sampleDepth - depth;
                    Sample sampleAbove = getSampleNearestAbove(depth, correctDepths, correctCuttings, null);
                    if (sampleAbove != null) {
                        double distAbove = depth - getDepth(sampleAbove, correctDepths, correctCuttings);
                        if (distAbove < distBelow && distAbove < withinRange) {
                            return sampleAbove;
                        }
                    }
                    if (distBelow < withinRange) {
                        return sample;
                    }
                    return null;
                }
            }
        }
        // Reached only when no sample lies at or below depth. In that case sample is the last one
        // visited, or null if there are none.
        if (sample != null && getDepth(sample, correctDepths, correctCuttings) - depth < withinRange) {
            return sample;
        }
        return null;
    }

    /**
     * Get the sample nearest the specified depth among the samples lying
     * between mdMin and mdMax.
     *
     * @param depth
     * @param correctDepths
     * @param correctCuttings
     * @param mdMin minimum cutoff depth
     * @param mdMax maximum cutoff depth
     * @return
     * @throws SQLException
     * @throws SBException
     */
    public Sample getSampleNearestWithinRange(double depth, boolean correctDepths, 
            boolean correctCuttings, float mdMin, float mdMax) throws SQLException, SBException {
        Sample nearest = null;
        // The starting threshold is the width of the window. With mdMin 100 and mdMax 110, a
        // sample must lie less than 10 from depth to be chosen.
        double nearestMDdiff = Math.abs(mdMax - mdMin);

        synchronized (samples) {
            for (Sample sample : samples) {
                double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
                if (sampleDepth < mdMin) {
                    continue; // try deeper
                }
                if (sampleDepth > mdMax) {
                    // This relies on depth ordering. Once past mdMax, no later sample can fall
                    // inside the window.
                    break; // it will only get deeper
                }
                double diff = Math.abs(depth - sampleDepth);
                if (diff < nearestMDdiff) {
                    nearest = sample;
                    nearestMDdiff = diff;
                }
            }
        }

        if (nearest != null) {
            return nearest;
        }
        return null;

    }

    public Sample getSample(double depth, String type, boolean useAnyType) {
        // When any type is not allowed, a null type means "CU".
        if (!useAnyType && type == null) {
            type = "CU";
        }
        synchronized (samples) {
            for (Sample sample : samples) {
                if (useAnyType || sample.getTypeString().equals(type)) {
                    // Depth matches within 0.0029 against either top or base depth, depending on
                    // the database's sample-tops setting. The first match is returned.
                    if (db.useSampleTops()) {
                        if (sample.getTopDepth() != null
                                && Math.abs(depth - sample.getTopDepth()) < .0029f) {
                            return sample;
                        }
                    } else if (sample.getBaseDepth() != null
                            && Math.abs(depth - sample.getBaseDepth()) < .0029f) {
                        return sample;
                    }
                }
            }
            return null;
        }
    }

    public Sample getSample(Double topDepth, Double baseDepth, SampleType type, boolean useAnyType) {
        if (!useAnyType && type == null) {
            type = SampleType.CU;
        }
        Sample bestMatch = null;
        synchronized (samples) {
            for (Sample sample : samples) {
                try {
                    if ((useAnyType || sample.getType() == type)
                            && sample.compareDepth(topDepth, baseDepth)) {
                        // The first matching sample is kept unless a later one also lacks the
                        // depth that was not supplied. Among several such samples, the last one
                        // wins.
                        if (bestMatch != null) {   // prefer a sample that also lacks the depth not given
                            if ((topDepth == null && !sample.hasTopDepth()) || (baseDepth == null && !sample.hasBaseDepth())) {
                                bestMatch = sample;
                            }
                        } else {
                            bestMatch = sample;
                        }
                    }
                } catch (SBException se) {
                    // skip samples whose depths cannot be compared
                }
            }
        }
        return bestMatch;
    }

    public Sample getSample(Double topDepth, Double baseDepth, SampleType type) {
        synchronized (samples) {
            for (Sample sample : samples) {
                try {
                    // The type must match exactly, so a null type matches only samples whose type
                    // is null.
                    if (sample.getType() == type && sample.compareDepth(topDepth, baseDepth)) {
                        return sample;
                    }
                } catch (SBException se) {
                    // skip samples whose depths cannot be compared
                }
            }
            return null;
        }
    }

    public Sample getnthSample(int n) {
        int i = 0;
        synchronized (samples) {
            for (Iterator<Sample> it = samples.iterator(); it.hasNext();) {
                Sample sample = it.next();
                // n is zero-based. Any n outside 0 to count-1 throws.
                if (i++ == n) {
                    return sample;
                }
            }
        }
        throw new IllegalArgumentException("Not enough samples to get sample " + n);
    }

    public int getnSamples() {
        int size;
        synchronized (samples) {
            size = samples.size();
        }
        return size;
    }

    /**
     * The parameter shadows the field, so this.samples is the well's list. Each sample must
     * already belong to the well before its database row is deleted. When disconnected, samples
     * are only removed from memory.
     */
    public void deleteSamples(Collection<Sample> samples) throws SQLException, SBPermissionException {
        synchronized (this.samples) {
            if (db.isConnected()) {
                if (!canWrite(db, null)) {
                    throw new SBPermissionException(getDeniedReason(db, "well", true));
                }
                for (Sample sample : samples) {
                    if (!this.samples.samples.contains(sample)) {
                        throw new IllegalArgumentException("Error finding sample: " + sample
                                + ", samp_id=" + sample.getSampID() + " in deleteSamples, from well: " + this
                                + " well_id=" + wellID);
                    }
                    sample.delete(wellID);
                }
            }
            this.samples.samples.removeAll(samples);
        }
        setChanged();
        // The audit entry is written whether or not a connection was used.
        db.updateAuditTrail("SAMPLE", "DELETE " + samples.size() + " from " + toString() + " [" + wellID + "]");
    }

    /**
     * Checks well for IGD of some kind belonging to specified sample. Returns
     * enum value as integer.
     *
     * @param sample
     * @return 0 = no IGD, 1 age sample, 22 lithology, otherwise the type found
     * @throws SQLException
     * @throws SBException
     */
    public int hasSampleIGD(Sample sample) throws SQLException, SBException {
        // check the loaded interpretations first
        for (WellInterp in : interps) {
            int i = in.hasSampleIGD(sample);
            if (i > 0) {
                return i;
            }
            if (sample.hasAgeData(in.interpID)) {
                return 1;
            }
        }

        // check for any lithology
        if (sample.sampleLithology.getLithology().size() > 0) {
            // Lithology is reported as 22 once no interpretation has produced a code.
            return 22; // lithology
        }

        if (db.isConnected()) {
            // and finally examine the database
            return sample.hasIGDdataInDB(wellID);
        }

        return 0;
    }

    public boolean hasSampleLithology() throws SQLException, SBException {
        for (Sample s : getSamples()) {
            if (!s.getLithology().lithology.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get sample with database index, or null if not found.
     *
     * @param sampID
     * @return
     */
    public Sample getSample(int sampID) {
        synchronized (samples) {
            Sample sample;
            for (Iterator sampleIt = samples.iterator(); sampleIt.hasNext();) {
                sample = (Sample) sampleIt.next();
                if (sample.getSampID() == sampID) {
                    return sample;
                }
            }
            return null;
        }
    }

    public Sample getSample(int sampID, boolean mergedDonor) {
        Sample sample;
        if ((sample = getSample(sampID)) != null) {
            return sample;
        }
        synchronized (samples) {
            for (Iterator sampleIt = samples.iterator(); sampleIt.hasNext();) {
                Sample candidate = (Sample) sampleIt.next();
                if (candidate.hasMergedID(sampID)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public Sample addSample(Double topDepth, Double baseDepth,
            String sampleType, String label)
            throws SQLException, SampleInsertException, SBPermissionException {
        return addSample(topDepth, baseDepth, SampleType.parseType(sampleType), label);
    }

    /**
     * Add a new sample to the well.
     *
     * @param topDepth
     * @param baseDepth
     * @param sampleType
     * @return
     */
    public Sample addSample(Double topDepth, Double baseDepth,
            SampleType sampleType, String label)
            throws SQLException, SampleInsertException, SBPermissionException {
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).topDepth(topDepth).baseDepth(baseDepth).label(label);
        return addSample(builder, getNextSampID(), null);
    }

    public Sample addSample(double depth, SampleType sampleType, String label) throws SQLException,
            SampleInsertException, SBPermissionException {
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).depth(db, depth).label(label);
        return addSample(builder, getNextSampID(), null);
    }

    private int getNextSampID() {
        // With a connection, 0 is passed on to addSample. Offline, the next ID is one past the
        // largest in memory. For example, IDs 3 and 7 give 8, and an empty well gives 1.
        if (db.isConnected()) {
            return 0;
        }
        int maxID = 0;
        synchronized (samples) {
            for (Sample sample : samples) {
                maxID = Math.max(maxID, sample.getSampID());
            }
        }
        return ++maxID;
    }

    public Sample addSampleCopy(Statement stmt, Sample wsSample)
            throws SQLException, SampleInsertException, SBPermissionException, SBException {
        // Copying into the database requires a connection. The workspace sample is linked to its
        // new database sample and marked stored only after the insert returns.
        assert db.isConnected();
        Sample.Builder builder = Sample.copyToDatabase(db, wsSample);
        Sample dbSample = addSample(builder, 0, stmt);
        wsSample.setLink(dbSample);
        wsSample.status = SbugsStatus.STORED;
        return dbSample;
    }

    public void updateSample(Sample sample, Sample.Builder builder) throws SBException, SQLException {
        if (canWrite(db, null)) {
            samples.updateSample(sample, builder);
        } else {
            throw new SBException(getDeniedReason(db, "well", true));
        }

    }

    /**
     * Check database for changes and update well object if necessary.
     *
     * @param stmt the database statement pointer to retrieve data from
     * @throws SQLException
     */
    public void refresh(Statement stmt) throws SQLException, SBException {
        // The header and analyst headers come first, then samples, then their analyses, cores and
        // markers. Interpretations are refreshed last, and only if they have been loaded.
        this.header.refresh(db, wellID, stmt);
        AnalystHeader.refresh(stmt, db, wellID, analystHeaders);
        refreshSamples(stmt);
        refreshAnalyses(stmt);
        refreshCores(stmt);
        refreshMarkers(stmt);

        if (interps != null) {
            for (WellInterp wellInterp : interps) {
                wellInterp.refresh(stmt, this);
            }
        }
    }

}
