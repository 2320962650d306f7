package model2_1;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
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
import java.util.TreeSet;

import model2_1.api.Discipline;
import model2_1.exception.NotInitialisedException;
import util.SBException;
import util.SBPermissionException;

/**
 * class describing data for oil-wells
 */

public class Well extends SBRestrictable implements Comparable {

    final SBdb db;
    
    /**
     * private list of samples allows for better locking
     */
    private class SampleList implements Iterable<Sample> {
        TreeSet<Sample> samples;

        @Override
        public Iterator<Sample> iterator() {
            // Iteration needs getSamples to have created the set, whereas size reports 0 when
            // nothing is loaded.
            if (samples != null) {
                return samples.iterator();
            }
            throw new NotInitialisedException("Sample list");
        }

        void add(Sample sample) {
            // Sample IDs below 1 are rejected, so only samples with a stored ID enter the set.
            // Display units are copied from the well header on every add.
            if (sample.getSampID() < 1) {
                throw new IllegalArgumentException("Attempt to add sample to well with illegal ID: " + sample);
            }
            sample.displayUnits = getWellUnits();
            // A sample already present fails the assert when assertions are enabled; otherwise the
            // duplicate is ignored.
            if (!samples.add(sample)) {
                assert false;
            }
        }

        /**
         * The sample is taken out of the TreeSet before update and put back afterwards, because
         * its position depends on fields that update may change. Changing it while inside the set
         * would leave it where later lookups and removals cannot find it. Throws if the sample is
         * not already in the set, so this never adds a new one.
         */
        synchronized void updateSample(Sample sample, Sample.Builder builder)
                throws SBException, SQLException {
            if (!samples.contains(sample)) {
                throw new IllegalArgumentException(
                        "Attempt to update a sample which is not in well sample list: exit to refresh data.");
            }
            samples.remove(sample);
            if (sample.update(builder)) {
                setChanged();
            }
            samples.add(sample);
        }

        int size() {
            return samples != null ? samples.size() : 0;
        }

    }
    private final int wellID;
    private final SampleList samples = new SampleList();
    private final HashSet<Integer> sampleAgesLoaded = new HashSet<>();
    WellHeader header = new WellHeader();
    Coreshift coreShift;
    private boolean analysesLoaded = false;
    private List<AnalystHeader> analystHeaders;
    List<WellInterp> interps;
    List<LithBase> lithIntervals;
    private final GrainSizeList grainSize = new GrainSizeList();
    Cores cores;
    List<CoreImage> coreImages;
    Casing casing;
    Curves curves;
    Markers markers;
    TVDList TVD;
    TVDList TVDplan;
    TWTList TWT;
    IPSBathy ipsBathy;

    public SBdb getDataModel() {
        return db;
    }

    /**
     * sort methods for analyses
     */
    public static final int SORTDOWNHOLE = 0;
    public static final int SORTUPHOLE = 1;
    public static final int SORTALPHA = 3;

    /**
     * The integer equivalents match the SORT constants above, and no value uses 2.
     */
    public enum Sort {

        SORTDOWNHOLE("first downhole occurrence", 0),
        SORTUPHOLE("first uphole occurrence", 1),
        SORTALPHA("alphabetical", 3);

        private final String name;
        private final int integerEquivalent;

        Sort(String name, int integerEquivalent) {
            this.name = name;
            this.integerEquivalent = integerEquivalent;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getIntegerEquivalent() {
            return integerEquivalent;
        }
    }

    void updateHeader(WellHeader header) throws SQLException, SBException {
        this.header.update(db, header);
    }

    // these most common header methods, which are part of the core well class, are duplicated for
    // ease of access by other classes
    public int getWellID() {
        return wellID;
    }

    @Override
    public int getID() {
        return wellID;
    }

    /**
     * get name of well function of WellHeader class
     *
     * @return well name as a string
     */

    public String getWellName() {
        return header.getWellName();
    }

    /**
     * get codeof well function of WellHeader class
     *
     * @return well code as a string
     */

    public String getWellCode() {
        return header.getWellCode();
    }

    /**
     * get type of well function of WellHeader class
     *
     * @return char representation of well type (.,I,J,T,O)
     */

    public char getType() {
        return header.getType();
    }

    public char getWellUnits() {
        return header.getWellUnits();
    }

    public double getTD() {
        return header.getTD();
    }

    /**
     * get reference to well header, for info
     *
     * @return instance of WellHeader, containing details such as well type, name etc
     */

    public WellHeader getHeader() {
        return header;
    }

    /**
     * get sorted TreeSet of samples in this well, as an ArrayList
     *
     * @return ArrayList of samples in this well
     */

    public List<Sample> getSamples() throws SQLException {
        // Loads once under the lock on the sample list, the same lock used by updateSample,
        // addSmpdtl and deleteAnalyses. Callers get a copy, so changing the returned list does not
        // touch the set.
        synchronized (samples) {
            if (samples.samples == null) {
                samples.samples = new TreeSet<>();
                loadSamples();
            }
            return new ArrayList<>(samples.samples);
        }
    }

    /**
     * get a list of the samples sorted by corrected depth. if no correction is requested
     * samples are returned sorted by measured depth
     *
     * @param corrected      <tt>boolean</tt> set to true if a list corrected for core shift is
     *                       required
     * @param correctCuttings true if cuttings depths are to be corrected as well
     * @return the list of <tt>Sample</tt>s sorted by corrected depth
     * @throws java.sql.SQLException
     */
    public List<Sample> getSamples(boolean corrected, boolean correctCuttings) throws SQLException {
        List<Sample> samps = getSamples();
        // Without correction the TreeSet's own measured-depth order is returned as is.
        if (!corrected) {
            return samps;
        }
        LinkedList<Sample.CorrectedSample> corrSamps = new LinkedList<>();
        for (Sample sample : samps) {
            double corrDepth = getDepth(sample, corrected, correctCuttings);
            corrSamps.add(new Sample.CorrectedSample(corrDepth, sample));
        }
        // Collections.sort is stable, so samples that compare equal as CorrectedSamples keep the
        // measured-depth order they had in the TreeSet.
        Collections.sort(corrSamps);
        List<Sample> list = new LinkedList<>();
        for (Sample.CorrectedSample cs : corrSamps) {
            list.add(cs.sample);
        }
        return list;
    }

    /**
     * get lithology description intervals
     *
     * @return list of lithology intervals
     * @throws java.sql.SQLException
     */

    public List<LithBase> getLithIntervals() throws SQLException {
        // With no connected database an empty list is cached and later calls do not retry the
        // load. The cores, core images, casing, markers, TVD, TWT and analyst header getters
        // follow the same pattern.
        if (lithIntervals == null) {
            lithIntervals = new LinkedList<>();
            if (db != null && db.isConnected()) {
                db.getLithdesc();
                loadLithIntervals(lithIntervals, db.lithdesc);
                loadLithQualifiers(lithIntervals, db.lithdesc);
            }
        }
        return lithIntervals;
    }
    
    /**
     * Reloads unconditionally, with no connection check. It reads db.lithdesc without calling
     * getLithdesc, so that table must already be loaded.
     */
    public void loadLithology() throws SQLException {
        lithIntervals = new LinkedList<>();
        loadLithIntervals(lithIntervals, db.lithdesc);
        loadLithQualifiers(lithIntervals, db.lithdesc);
    }

    // get cores
    public Cores getCores() throws SQLException, SBException {
        if (cores == null) {
            cores = new Cores(db);
            if (db != null && db.isConnected()) {
                cores.load(wellID);
            }
        }
        return cores;
    }

    // remove corelets & cores
    public void deleteCoredIntervals(Collection<CoredInterval> toDelete)
            throws SBPermissionException, SQLException, SBException {
        if (!canWrite(db, (Statement) null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        // Uses the cores field directly, so getCores must have been called first.
        cores.delete(wellID, toDelete);
        db.updateAuditTrail("CORES", "DELETE " + toDelete.size() + " from " + toString()
                + " [" + getWellID() + "]");
    }

    public List<CoreImage> getCoreImages() throws SQLException {
        if (coreImages == null) {
            coreImages = new LinkedList<>();
            if (db != null && db.isConnected()) {
                CoreImage.load(this.wellID, this.db, coreImages);
                System.out.println("Loaded core images");
            }
        }
        return coreImages;
    }
    
    public void deleteCoreImage(CoreImage coreImage) throws
            SBException, SQLException {
        // Both core image methods need getCoreImages to have run. The image is removed from the
        // database before the list, and observers receive the removed image.
        if (coreImages == null){
            throw new SBException("Attempt to delete core image when no images loaded");
        }
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        coreImage.delete(this.wellID);
        coreImages.remove(coreImage);
        setChanged();
        notifyObservers(coreImage);
    }
    
    public CoreImage addCoreImage(double topDepth, double baseDepth, SBImage image) throws
            SBException, SQLException, FileNotFoundException, IOException {
        if (coreImages == null){
            throw new SBException("Attempt to add core image when no images loaded");
        }
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        CoreImage coreImage = new CoreImage(db, wellID, topDepth, baseDepth, image);
        // Finds the index after every image whose top depth is not greater than the new one. Equal
        // tops go after existing ones, and an ascending list stays ascending. Example: tops 10,
        // 20, 30 and a new top of 20 give index 2.
        int insertPoint = 0;
        for (CoreImage ci : coreImages) {
            if (ci.getTopDepth() > coreImage.getTopDepth()) {
                break;
            }
            insertPoint++;
        }
        coreImages.add(insertPoint, coreImage);
        setChanged();
        notifyObservers(coreImage);
        return coreImage;
    }
    
    public Casing getCasing() throws SQLException {
        if (casing == null) {
            casing = new Casing(db);
            if (db != null && db.isConnected()) {
                casing.load(wellID);
            }
        }
        return casing;
    }
    
    public Casing getCasing(boolean refresh) throws SQLException {
        // deleteObservers detaches every observer from the old casing before it is dropped, so
        // observers must register again on the instance this returns.
        if (refresh && casing!= null){
            casing.deleteObservers();
            casing = null;
        }
        return getCasing();
    }

    
    public void addCasingPoint(double depth, String diam) throws SBPermissionException, SBException, SQLException {
        if (!canWrite(db)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }

        // checkOverlap runs before store so a conflicting point never reaches the database. store
        // runs before add so the in-memory casing only holds stored points. casing must already be
        // loaded through getCasing.
        CasingPoint point = new CasingPoint(depth, diam);
        casing.checkOverlap(point);
        point.store(db, wellID);
        casing.add(point);
    }

    public void deleteCasingPoints(Collection<CasingPoint> toDelete) throws
            SBPermissionException, SQLException, SBException {
        if (!canWrite(db)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        casing.delete(wellID, toDelete);
        db.updateAuditTrail("CASING", "DELETE " + toDelete.size() +
                " from " + toString() + " [" + getWellID() + "]");
    }

    /**
     * get markers
     *
     * @return instance of Markers
     */
    public Markers getMarkers() throws SQLException {
        if (markers == null) {
            markers = new Markers(db);
            if (db != null && db.isConnected()) {
                markers.load(wellID);
            }
        }
        return markers;
    }

    public void addMarker(double depth, String name, Color colour) throws
            SBPermissionException, SQLException, SBException {
        if (!canWrite(db, (Statement) null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        // Same order as for casing points: overlap check, store, then add. markers must already be
        // loaded through getMarkers.
        SeismicMarker marker = new SeismicMarker(depth, name, colour);
        markers.checkOverlap(marker);
        marker.store(db, wellID);
        markers.add(marker);
    }

    public void deleteMarkers(Collection<SeismicMarker> toDelete) throws
            SBPermissionException, SQLException {
        if (!canWrite(db, (Statement) null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        markers.delete(wellID, toDelete);
        db.updateAuditTrail("MARKER", "DELETE " + toDelete.size() +
                " from " + toString() + " [" + wellID + "]");
    }

    /**
     * get TVD list
     *
     * @param isPlan should be true if a plan TVD is reuired
     * @return instance of TVDList
     */
    public TVDList getTVDlist(boolean isPlan) throws SQLException {
        // Planned and actual TVD lists are cached separately, each loaded on its first request.
        if (isPlan) {
            if (TVDplan == null) {
                TVDplan = new TVDList(db, true);
                if (db != null && db.isConnected()) {
                    TVDplan.load(wellID);
                }
            }
            return TVDplan;
        }
        if (TVD == null) {
            TVD = new TVDList(db, false);
            if (db != null && db.isConnected()) {
                TVD.load(wellID);
            }
        }
        return TVD;
    }

    /**
     * get TWT list
     *
     * @return instance of TWTList
     */
    public TWTList getTWTlist() throws SQLException {
        if (TWT == null) {
            TWT = new TWTList(db);
            if (db != null && db.isConnected()) {
                TWT.load(wellID);
            }
        }
        return TWT;
    }

    /**
     * get IPSBathy for this well
     *
     * @return instance of IPSBathy
     */
    public IPSBathy getIPSBathy() throws SQLException {
        if (ipsBathy == null) {
            // Unlike the other getters this passes wellID to the constructor and makes no
            // connection check.
            ipsBathy = new IPSBathy(db, wellID);
        }
        return ipsBathy;
    }

    /**
     * remove an interpretation
     *
     * @param wellInterp the interpretation/well analysis set to remove
     */

    void removeInterp(WellInterp wellInterp) {
        // interps must be set before removeInterp, getInterpIterator, getInterp or getAddInterp is
        // used; only hasInterpLoaded handles null.
        if (interps.remove(wellInterp)) {
            setChanged();
        }
    }

    /**
     * get an iterator over the analysis sets/interpretations in this well
     *
     * @return the iterator
     */

    public Iterator<WellInterp> getInterpIterator() {
        return interps.iterator();
    }

    /**
     * get an interpetation by interpretation id
     */
    public WellInterp getInterp(int intID) throws SBException {
        // Throws rather than returning null when the ID is absent.
        for (Iterator it = interps.iterator(); it.hasNext();) {
            WellInterp thisInterp = (WellInterp) it.next();
            if (intID == thisInterp.interpID) {
                return thisInterp;
            }
        }
        throw new SBException("InterpID: " + intID + " not found in well: " + this);
    }

    /**
     * get an interpretation for this well, assuming it has previously been loaded. If it has not
     * been loaded create a new instance.
     *
     * @param intID gives interp ID for interp to return
     * @param iTyps interp headers given by ID
     * @return the interpretation
     */
    public WellInterp getAddInterp(int intID, HashMap<Integer, InterpHdr> iTyps)
            throws SQLException {
        for (WellInterp interp : interps) {
            if (intID == interp.interpID) {
                return interp;
            }
        }
        // A missing interpretation is created, added and sent to observers. An existing one is
        // returned without notification.
        WellInterp thisInterp = new WellInterp(db, intID, iTyps, header.getType(), true);
        interps.add(thisInterp);
        setChanged();
        notifyObservers(thisInterp);
        return thisInterp;
    }

    /**
     * get an interpretation for this well, assuming it has previously been loaded. If it has not
     * been loaded create a new instance.
     *
     * @param newIntID The interpretation to return
     * @return the interpretation
     */
    public WellInterp getAddInterp(InterpHdr newIntID) throws SQLException {
        int intID = newIntID.getInterpID();
        for (WellInterp interp : interps) {
            if (intID == interp.interpID) {
                return interp;
            }
        }
        // Same as the other getAddInterp, except the header map is fetched from db.
        WellInterp thisInterp = new WellInterp(db, intID, db.getInterpHdrs(), header.getType(),
                true);
        interps.add(thisInterp);
        setChanged();
        notifyObservers(thisInterp);
        return thisInterp;
    }

    /**
     * check if a particular interpretation is loaded
     *
     * @param intID the interpretation to check
     * @return true if it is loaded
     */

    public boolean hasInterpLoaded(int intID) {
        if (interps == null) {
            return false;
        }
        for (Iterator it = interps.iterator(); it.hasNext();) {
            WellInterp thisInterp = (WellInterp) it.next();
            if (intID == thisInterp.interpID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the final wellID, so it stays stable while the well sits in a
        // hash set.
        return wellID;
    }

    public void deleteAnalyses(AnalystHeader hdr)
            throws SQLException, SBException {
        // Order matters here. The image set IDs are read before the TAXONOCC rows are deleted,
        // since those rows are where the IDs come from. The images are deleted next, then SMPDTL,
        // and the ANALY_HDR row last, after every row that carries its analy_id.
        try (Statement stmt = db.getDatabase().createStatement()) {
            if (!canWrite(db, stmt)) {
                throw new SBException(getDeniedReason(db, "delete analyses", "well", true));
            }
            // first get the distinct imageSet IDs
            String sql = "SELECT DISTINCT image_set_id FROM " + db.DBTableName("TAXONOCC") +
                    " WHERE well_id=" + wellID + " AND analy_id=" + hdr.getAnalyID();
            List<Integer> imageSetIDs = new LinkedList<>();
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                imageSetIDs.add(rs.getInt("image_set_id"));
            }
            // delete in the TaxonOcc table
            sql = "DELETE FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID
                    + " AND analy_id=" + hdr.getAnalyID();
            stmt.executeUpdate(db.modQuery(sql));
            // delete the images
            for (Integer i : imageSetIDs) {
                System.out.println("Deleting imageSet: " + i);
                ImageSet.deleteWithTypeCheck(db, i, wellID);
            }
            // delete in smpdtl
            sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID + " AND analy_id="
                    + hdr.getAnalyID();
            stmt.executeUpdate(db.modQuery(sql));
            // delete from analy_hdr
            sql = "DELETE FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID
                    + " AND analy_id=" + hdr.getAnalyID();
            stmt.executeUpdate(db.modQuery(sql));
        }
        // now update all affected samples
        Sample changedSample = null;
        // Requires the samples to have been loaded through getSamples, otherwise the iterator
        // throws NotInitialisedException.
        synchronized (samples) {
            for (Iterator it = samples.iterator(); it.hasNext();) {
                Sample sample = (Sample) it.next();
                sample.removeDtl(hdr.getAnalyID());
                if (sample.hasChanged()) {
                    changedSample = sample;
                }
            }
        }
        // Headers are matched by identity, not equals, so hdr must be the instance held in this
        // well's list. analystHeaders must already be loaded.
        for (Iterator itH = analystHeaders.iterator(); itH.hasNext();) {
            if (itH.next() == hdr) {
                itH.remove();
            }
        }
        setChanged();
        notifyObservers();
        if (changedSample != null) {
            changedSample.notifyObservers();
        }
    }

    /**
     * get count of number of occurrences of specified analysis header.
     *
     * @param hdr The analyst header to count occurrences for
     * @return count of occurrences
     */
    public int getAnalysesOccs(AnalystHeader hdr) throws SBException, SQLException {
        int nOccs = 0;
        // Of the details returned for hdr's discipline, analyst and number, only those whose
        // analy_id matches hdr are counted.
        for (Iterator it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator(); it.hasNext();) {
            Smpdtl dtl = (Smpdtl) it.next();
            if (dtl.getAnalyID() == hdr.getAnalyID()) {
                nOccs++;
            }
        }
        return nOccs;
    }

    void addSmpdtl(Sample dbSample, Smpdtl dbSmpdtl) throws SBException {
        synchronized (samples) {
            dbSample.addDtl(dbSmpdtl);
        }
    }

    /**
     * update the details of an analysis set by updating the database. Only users with write
     * permission may perform this operation.
     */
    public boolean setAnalystHeader(AnalystHeader hdr, double top, double base, Date from,
            Date to, String rem, int envID, int abnID, Color colour)
            throws SQLException, SBException {
        // All details of this analysis set are checked before anything is written. Any environment
        // or abundance conflict throws, so hdr.update is only reached when every detail fits.
        // Returns true when the date or depth range passed in was adjusted to the data.
        boolean updated = false;
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        EnvScheme envSch = null;
        // An envID or abnID of 0 or less means no scheme and leaves envSch or abnSch null. With no
        // environment scheme the class checks below are skipped.
        if (envID > 0) {
            envSch = db.getEnvScheme(envID);
        }
        AbnScheme abnSch = null;
        if (abnID > 0) {
            // try to load the scheme if nt alaready, since the database may have been
            // updated
            abnSch = db.getAbnScheme(abnID, true);
        }
        // make sure that no samples already have data which conflict with the chosen palaeo
        // environment
        double topTemp = 99999.0;
        // topTemp starts at 99999.0 to mean no data seen, and it is only applied when below that,
        // so a detail at 99999 or deeper never sets top. baseTemp starts at 0.0, so depths of 0 or
        // less never raise base.
        double baseTemp = 0.0;
        for (Iterator it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(),
                hdr.getAnalyNumber()).iterator(); it.hasNext();) {
            Smpdtl dtl = (Smpdtl) it.next();
            if (dtl.getAnalyID() == hdr.getAnalyID()) {
                if (dtl.getCreated() != null) {
                    // from moves back to the earliest created date and to moves forward to the
                    // latest. A null from or to is filled from the first detail that has a date.
                    // Details without a created date affect neither.
                    if (from == null || dtl.getCreated().before(from)) {
                        updated = true;
                        from = dtl.getCreated();
                    }
                    if (to == null || dtl.getCreated().after(to)) {
                        updated = true;
                        to = dtl.getCreated();
                    }
                }
                double depth = dtl.getSample().getDepth();
                if (depth < topTemp) {
                    topTemp = depth;
                }
                if (depth > baseTemp) {
                    baseTemp = depth;
                }
                if (envSch != null) {
                    // Proximal and distal class numbers above the scheme's class count are
                    // rejected; a number equal to the count is allowed.
                    if (dtl.getProximal() > envSch.getNClasses()) {
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    }
                    if (dtl.getDistal() > envSch.getNClasses()) {
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    }
                }
                if (!dtl.checkSubjAbunds(abnSch)) {
                    throw new SBException("Abundance scheme not appropriate for existing abundance data in sample set in depth: "
                            + dtl.getSample());
                }
            }
        }
        // Example: top 900 and base 1500, with details at 1000 and 1600, give top 1000 and base
        // 1600, and updated becomes true.
        if (topTemp < 99999.0 && topTemp > top) {
            updated = true;
            top = topTemp;
        }
        if (baseTemp > base) {
            updated = true;
            base = baseTemp;
        }
        hdr.update(wellID, top, base, from, to, rem, envID, abnID, colour);
        this.setChanged();
        return updated;
    }

    /**
     * load all the analystHeaders for this well if not already loaded
     *
     * @throws java.sql.SQLException
     */
    void loadAnalystHeaders() throws SQLException {
        if (analystHeaders == null) {
            analystHeaders = new LinkedList<>();
            if (db != null && db.isConnected()) {
                AnalystHeader.loadAll(db, wellID, analystHeaders);
            }
        }
    }

    /**
     * get list of AnalystHeaders for this well
     *
     * @return list of AnalystHeaders
     * @throws java.sql.SQLException
     */
    public List<AnalystHeader> getAnalystHeaders() throws SQLException {
        loadAnalystHeaders();
        // Loads if needed and returns a copy, so callers can modify it without changing the well's
        // list.
        return new LinkedList<>(analystHeaders);
    }

    /**
     * get an iterator over the list of AnalystHeaders in this well
     *
     * @return iterator over the list of AnalystHeaders
     * @throws java.sql.SQLException
     */

    public Iterator<AnalystHeader> getAnalystHeaderIterator() throws SQLException {
        return getAnalystHeaders().iterator();
    }

    public AnalystHeader addAnalystHeader(
            String analyst,
            char disc,
            int analyNo,
            Double top,
            Double base,
            Date from,
            Date to,
            String rem,
            int envID,
            int abnID,
            Color colour) throws SQLException, SBException {

        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        // This duplicate check also loads the headers through getAnalystHeader, so analystHeaders
        // is non-null by the add below.
        if (getAnalystHeader(analyst, disc, analyNo, false) != null) {
            throw new SBException("Analyst Header already exists");
        }
        AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(disc),
                analyNo, from, to, top, base, rem, envID, abnID, colour);
        analystHeaders.add(hdr);
        setChanged();
        notifyObservers(hdr);
        return hdr;
    }

    void addAnalystHeader(AnalystHeader hdr)
            throws SBException, SQLException {
        // Package-level add with only the duplicate check: no permission check and no observer
        // notification.
        if (getAnalystHeader(hdr.getAnalyst(), hdr.getDiscID(), hdr.getAnalyNumber(), false) != null) {
            throw new SBException("Analyst Header already exists");
        }
        analystHeaders.add(hdr);
    }

    public void setAnalystHeader(AnalystHeader hdr,
            String analyst,
            char disc,
            int analyNo) throws SQLException, SBException {

        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        AnalystHeader existing = getAnalystHeader(analyst, disc, analyNo, false);
        // An existing header with the same analy_id is hdr itself, so re-entering its own analyst,
        // discipline and number is allowed.
        if (existing != null) {
            if (existing.getAnalyID() != hdr.getAnalyID()) {
                throw new SBException("Cannot update analyst header details - header already exists");
            }
        }
        hdr.updateDetails(wellID, db.getUserID(analyst), Discipline.getDisc(disc), analyNo);
        setChanged();
        notifyObservers(hdr);
    }

    /**
     * get analyst header for given analyst, discipline & analyNo
     *
     * @param analyst the username of the analyst
     * @param discID  the discipline to search for
     * @param analyNo analysis number
     * @param create  if true create a new analysis header when none is found
     * @return instance of AnalystHeader for specified discipline, analyst and analyNo; if
     * <tt>create</tt> is <tt>true</tt> create new AnalystHeader if not found. getAnalystHeader
     * returns null if <tt>create</tt> is <tt>false</tt> and no AnalystHeader is found
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public AnalystHeader getAnalystHeader(String analyst, char discID, int analyNo,
            boolean create) throws SQLException, SBException {
        loadAnalystHeaders();
        Iterator it = analystHeaders.iterator();
        AnalystHeader aHead = null;
        while (it.hasNext()) {
            AnalystHeader aHeader = (AnalystHeader) it.next();
            // analyst is compared ignoring case and must not be null, and the first match in list
            // order wins. A header created below is added to the list without a permission check
            // or notification.
            if (analyst.equalsIgnoreCase(aHeader.getAnalyst())
                    && discID == aHeader.getDiscID()
                    && analyNo == aHeader.getAnalyNumber()) {
                aHead = aHeader;
                break;
            }
        }
        if (aHead == null && create) {
            aHead = new AnalystHeader(this.db, this.wellID, analyst,
                    Discipline.getDisc(discID), analyNo, this.analystHeaders.size());
            this.analystHeaders.add(aHead);
        }
        return aHead;
    }

}
