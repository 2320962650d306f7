package model2_1;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;

import model2_1.api.Discipline;
import model2_1.exception.NotInitialisedException;
import util.DepthUtils;
import util.InvalidFieldException;
import util.RSUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SortEntryComparator;
import util.exception.StackError;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * class describing data for oil-wells
 */

public class Well extends SBRestrictable implements Comparable {

    /**
     * The data model this well belongs to; it supplies the JDBC connection, table names through
     * DBTableName and query adjustments through modQuery. Set once in either constructor after a
     * null check. When db.isConnected() is false most loaders below skip their queries and leave
     * their collections empty.
     */
    final SBdb db;
    
    /**
     * private list of samples allows for better locking
     */
    private class SampleList implements Iterable<Sample> {
        /**
         * The well's samples in Sample's natural order, wrapped in SampleList so the wrapper
         * object can serve as the lock for sample access. The set is null until a load creates it,
         * and null means "not loaded" rather than "no samples": size() then reports 0 and
         * iterator() throws NotInitialisedException.
         */
        TreeSet<Sample> samples;

        /**
         * Callers iterate while holding the SampleList monitor; the iterator is the TreeSet's own,
         * so removing through it (as refreshSamples does) changes the set directly.
         */
        @Override
        public Iterator<Sample> iterator() {
            if (samples != null) {
                return samples.iterator();
            }
            throw new NotInitialisedException("Sample list");
        }

        void add(Sample sample) {
            // Only positive IDs are accepted, so a sample must already carry a database ID or one
            // from getNextSampID before it reaches the set; the check runs before anything is
            // changed.
            if (sample.getSampID() < 1) {
                throw new IllegalArgumentException("Attempt to add sample to well with illegal ID: " + sample);
            }
            // Each sample takes the well's depth unit code from the header at the moment it is
            // added; a later header change does not reach samples already in the set.
            sample.displayUnits = getWellUnits();
            // TreeSet.add returns false when a sample comparing equal is already present; the
            // assertion only fires with assertions enabled, otherwise the new one is dropped and
            // the existing one kept.
            if (!samples.add(sample)) {
                assert false;
            }
        }

        /**
         * Synchronized on the SampleList itself, which is the same monitor the
         * synchronized(samples) blocks in Well take, so an update cannot run while the set is
         * being loaded or scanned.
         */
        synchronized void updateSample(Sample sample, Sample.Builder builder)
                throws SBException, SQLException {
            if (!samples.contains(sample)) {
                throw new IllegalArgumentException(
                        "Attempt to update a sample which is not in well sample list: exit to refresh data.");
            }
            // The sample leaves the TreeSet before update and goes back in afterwards, because
            // update may change the depth or type values that fix its position; changing them in
            // place would leave it misplaced, and contains or remove would no longer find it.
            // setChanged is called only when update reports a change.
            samples.remove(sample);
            if (sample.update(builder)) {
                setChanged();
            }
            samples.add(sample);
        }

        /**
         * Returns 0 both when the set was never loaded and when it is loaded but empty;
         * hasSamplesLoaded tells those apart.
         */
        int size() {
            return samples != null ? samples.size() : 0;
        }

    }
    /**
     * The well identifier, set in the constructor.
     */
    private final int wellID;
    /**
     * Samples in this well. Synchronized so that gui is not trying to update
     * them while they are being loaded.
     */
    private final SampleList samples = new SampleList();
    /**
     * Interpretation IDs whose SBSSR ages loadSampleAges has already read. IDs are only ever
     * added, so a second request for the same interpretation returns at once; deleteSampleAges
     * clears ages from samples but leaves the ID here.
     */
    private final HashSet<Integer> sampleAgesLoaded = new HashSet<>();
    /**
     * Header holding name, code, type and depth units; most header accessors on Well delegate to
     * it. The second constructor replaces it with a WellHeader built from the header it is given.
     */
    WellHeader header = new WellHeader();
    /**
     * Core shift table, created by getCoreShift on first use and read by getCorrectedDepth, which
     * applies it only when the header type is 'W'. storeCoreshift writes to this field directly.
     */
    Coreshift coreShift;
    /**
     * Flag to indicate whether analyses have been loaded into the samples.
     * This is used to prevent redundant repeated calls to
     * {@link #loadAnalyses}.
     */
    private boolean analysesLoaded = false;
    /**
     * Analyst headers of the well, null until loadAnalystHeaders; after that this is the live list
     * that the add and delete methods change, while getAnalystHeaders hands out copies.
     */
    private List<AnalystHeader> analystHeaders;
    /**
     * Interpretations loaded for the well, null until loadInterps. getInterp, getAddInterp,
     * getInterpIterator, hasSampleIGD, mergeSamples and writeText iterate it directly and so
     * expect loadInterps to have run; only hasInterpLoaded accepts null.
     */
    List<WellInterp> interps;
    /**
     * The lithology intervals and qualifiers of the well.
     * Null until first loaded; kept ordered by getSortEntry.
     */
    List<LithBase> lithIntervals;
    /**
     * Never null; loadGrainSize treats an empty list as not yet loaded, so a well without
     * grain-size rows is queried again on every call.
     */
    private final GrainSizeList grainSize = new GrainSizeList();
    /**
     * Cores in the well.
     */
    Cores cores;
    /**
     * This field and those below are null until their getter first builds them (getCoreImages,
     * getCasing, getCurves, getMarkers, getTVDlist, getTWTlist, getIPSBathy). Methods such as
     * addCasingPoint, addMarker, addCurve and writeDEX use the fields directly, so the matching
     * getter has to have run first.
     */
    List<CoreImage> coreImages;
    Casing casing;
    Curves curves;
    Markers markers;
    /**
     * TVD holds the actual list and TVDplan the planned one; getTVDlist caches them separately,
     * and updateDepthUnits drops both when TVD rows are converted.
     */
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
     * Display form of the sort codes taken by sortTaxonList and getEndSampleDepth.
     * getIntegerEquivalent returns the same numbers as the int constants above: 0 downhole, 1
     * uphole, 3 alphabetical. sortTaxonList only reorders by depth for 0 and 1, so 3 keeps the
     * genus/species order from its first sort.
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

        /**
         * Returns the readable description rather than the constant name, which is what a list or
         * combo box displays for the value.
         */
        @Override
        public String toString() {
            return name;
        }

        public int getIntegerEquivalent() {
            return integerEquivalent;
        }
    }

    /**
     * Delegates to this.header.update with the data model and the header passed in; the header
     * field itself is not replaced.
     */
    void updateHeader(WellHeader header) throws SQLException, SBException {
        this.header.update(db, header);
    }

    // these most common header methods, which are part of the core well class, are duplicated for
    // ease of access by other classes
    public int getWellID() {
        return wellID;
    }

    /**
     * Same value as getWellID; the well ID also serves as hashCode.
     */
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
        // An empty TreeSet is installed before loadSamples runs, so on a disconnected model (where
        // loadSamples returns at once) the well counts as loaded with no samples. The result is a
        // new ArrayList in TreeSet order, so callers may iterate it without the lock and changes
        // to it do not reach the well.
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
        // With corrected false the natural order from getSamples is returned as is. Otherwise each
        // sample is paired with its depth from getDepth and the pairs are sorted through
        // CorrectedSample's ordering, since a shift can change the order: if a core sample at 1000
        // is shifted to 1003 while an uncorrected cuttings sample stays at 1002, the core sample
        // ends up after it.
        List<Sample> samps = getSamples();
        if (!corrected) {
            return samps;
        }
        LinkedList<Sample.CorrectedSample> corrSamps = new LinkedList<>();
        for (Sample sample : samps) {
            double corrDepth = getDepth(sample, corrected, correctCuttings);
            corrSamps.add(new Sample.CorrectedSample(corrDepth, sample));
        }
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
        // Built on first call only. The empty list is assigned to the field before loading,
        // because the loaders insert each row through insertLithInterval, which works on the field
        // and would otherwise start a second load. If loading throws, the field goes back to null
        // so the next call retries; a disconnected model leaves an empty list.
        if (lithIntervals == null) {
            lithIntervals = new LinkedList<>();
            if (db != null && db.isConnected()) {
                try {
                    // Called for its effect before the db.lithdesc field is read; its return value
                    // is not used here.
                    db.getLithdesc();
                    loadLithIntervals(lithIntervals, db.lithdesc);
                    loadLithQualifiers(lithIntervals, db.lithdesc);
                } catch (Exception e) {
                    lithIntervals = null;
                    throw e;
                }
            }
        }
        return lithIntervals;
    }
    
    /**
     * Rebuilds the list unconditionally, discarding the previous one, and reads db.lithdesc as it
     * stands, without the getLithdesc call or the reset-on-failure of getLithIntervals.
     */
    public void loadLithology() throws SQLException {
        lithIntervals = new LinkedList<>();
        loadLithIntervals(lithIntervals, db.lithdesc);
        loadLithQualifiers(lithIntervals, db.lithdesc);
    }

    // get cores
    public Cores getCores() throws SQLException, SBException {
        // Built on first call; on a disconnected model the Cores object stays empty. Later calls
        // return the same object, which refreshCores updates in place.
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
        // The cast picks the canWrite overload that takes a Statement, passing none. The cores
        // field is used as is, so getCores must have loaded it; the audit line records only how
        // many intervals were deleted.
        if (!canWrite(db, (Statement) null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        cores.delete(wellID, toDelete);
        db.updateAuditTrail("CORES", "DELETE " + toDelete.size() + " from " + toString()
                + " [" + getWellID() + "]");
    }

    /**
     * Built on first call; the list is kept ordered by top depth, which the insertion scan in
     * addCoreImage relies on.
     */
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
        // Deleting is refused until the list has been loaded, so the removal below has a list to
        // act on.
        if (coreImages == null){
            throw new SBException("Attempt to delete core image when no images loaded");
        }
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        // The database delete runs first; if it throws, the list still holds the image and no
        // observers are called.
        coreImage.delete(this.wellID);
        coreImages.remove(coreImage);
        setChanged();
        notifyObservers(coreImage);
    }
    
    /**
     * Requires getCoreImages to have run. The image is built with the data model and well ID, then
     * inserted in top-depth order: the scan stops at the first image whose top is strictly deeper,
     * so equal tops go after existing ones. Tops 10, 20, 20, 30 and a new top of 20 give
     * insertPoint 3.
     */
    public CoreImage addCoreImage(double topDepth, double baseDepth, SBImage image) throws
            SBException, SQLException, FileNotFoundException, IOException {
        if (coreImages == null){
            throw new SBException("Attempt to add core image when no images loaded");
        }
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        CoreImage coreImage = new CoreImage(db, wellID, topDepth, baseDepth, image);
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
    
    /**
     * Built on first call; on a disconnected model the Casing object stays empty.
     */
    public Casing getCasing() throws SQLException {
        if (casing == null) {
            casing = new Casing(db);
            if (db != null && db.isConnected()) {
                casing.load(wellID);
            }
        }
        return casing;
    }
    
    /**
     * With refresh true and a casing already loaded, its observers are removed and the field
     * cleared so getCasing reads the table again; observers then have to register on the new
     * object.
     */
    public Casing getCasing(boolean refresh) throws SQLException {
        if (refresh && casing!= null){
            casing.deleteObservers();
            casing = null;
        }
        return getCasing();
    }

    
    /**
     * Uses the casing field directly, so getCasing must have run. The point is checked against
     * existing points, then stored, and only added to memory after the store succeeds; an overlap
     * throws before anything is written.
     */
    public void addCasingPoint(double depth, String diam) throws SBPermissionException, SBException, SQLException {
        if (!canWrite(db)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }

        CasingPoint point = new CasingPoint(depth, diam);
        casing.checkOverlap(point);
        point.store(db, wellID);
        casing.add(point);
    }

    /**
     * The delete runs through the loaded Casing object and the audit line records the count.
     */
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
        // Built on first call; empty when disconnected.
        if (markers == null) {
            markers = new Markers(db);
            if (db != null && db.isConnected()) {
                markers.load(wellID);
            }
        }
        return markers;
    }

    /**
     * Same order as addCasingPoint: overlap check, store, then in-memory add, so a failing check
     * or store leaves the list unchanged. markers must have been loaded by getMarkers.
     */
    public void addMarker(double depth, String name, Color colour) throws
            SBPermissionException, SQLException, SBException {
        if (!canWrite(db, (Statement) null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        SeismicMarker marker = new SeismicMarker(depth, name, colour);
        markers.checkOverlap(marker);
        marker.store(db, wellID);
        markers.add(marker);
    }

    /**
     * The delete goes through the loaded Markers object; the audit line records the number
     * removed.
     */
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
        // Planned and actual TVD lists are cached in separate fields, each loaded once; the flag
        // is also passed to the TVDList constructor.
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
        // Built on first call; empty when disconnected.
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
        // Created on first call with the well ID; unlike the other getters there is no connection
        // check here, so any loading is left to the IPSBathy constructor.
        if (ipsBathy == null) {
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
        // setChanged only when the interpretation was in the list; observers are not called here.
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
        // Linear search by ID. A missing ID throws SBException, and loadInterps and queryInterp
        // use that exception as the sign that the interpretation is new.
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
        // Returns the loaded interpretation with this ID if there is one; otherwise a WellInterp
        // is built with last argument true, appended and passed to notifyObservers. loadInterps
        // calls this with ID 0 so the default interpretation exists.
        for (WellInterp interp : interps) {
            if (intID == interp.interpID) {
                return interp;
            }
        }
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
        // Same as the overload above, but the interpretation headers come from db.getInterpHdrs()
        // instead of the caller.
        int intID = newIntID.getInterpID();
        for (WellInterp interp : interps) {
            if (intID == interp.interpID) {
                return interp;
            }
        }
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
        // The only interpretation lookup that accepts interps still being null, returning false in
        // that case.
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
        return wellID;
    }

    /**
     * Order matters: image set IDs are read from TAXONOCC before its rows go, since afterwards
     * nothing links them to the analysis; the image sets are removed after the occurrence rows
     * pointing at them; SMPDTL goes next and the ANALY_HDR row last. The permission check uses the
     * same statement as the deletes.
     */
    public void deleteAnalyses(AnalystHeader hdr)
            throws SQLException, SBException {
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
        // In memory each sample drops its detail for this analysis ID. Only the last sample that
        // reports a change is kept and notified at the end, after the well's own notification.
        synchronized (samples) {
            for (Iterator it = samples.iterator(); it.hasNext();) {
                Sample sample = (Sample) it.next();
                sample.removeDtl(hdr.getAnalyID());
                if (sample.hasChanged()) {
                    changedSample = sample;
                }
            }
        }
        // The header is removed by identity (==), not equals, from the loaded list.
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
        // getAnalyses already narrows to the header's discipline, analyst and analysis number; the
        // ID test then keeps only details of this exact header. The count is of sample analysis
        // records, one per analysed sample, not of taxon occurrences.
        int nOccs = 0;
        for (Iterator it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator(); it.hasNext();) {
            Smpdtl dtl = (Smpdtl) it.next();
            if (dtl.getAnalyID() == hdr.getAnalyID()) {
                nOccs++;
            }
        }
        return nOccs;
    }

    /**
     * Adds the detail under the sample-set lock so it cannot interleave with loading or scans.
     */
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
        // Returns true when the given dates or depths had to be changed to fit existing data. All
        // checks run before hdr.update, so a rejected scheme leaves the header unchanged.
        boolean updated = false;
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        EnvScheme envSch = null;
        // Scheme IDs of 0 or less mean no scheme; envSch then stays null and the class-range check
        // below is skipped.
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
        // topTemp starts at 99999.0 as the mark for "no sample seen" and baseTemp at 0; together
        // they collect the shallowest and deepest sample depths among this header's analyses.
        double baseTemp = 0.0;
        for (Iterator it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(),
                hdr.getAnalyNumber()).iterator(); it.hasNext();) {
            Smpdtl dtl = (Smpdtl) it.next();
            if (dtl.getAnalyID() == hdr.getAnalyID()) {
                if (dtl.getCreated() != null) {
                    // The date range is widened to take in each analysis creation date: a null
                    // bound takes the first date seen, an earlier date moves from back, a later
                    // date moves to forward. Analyses without a creation date do not affect the
                    // range.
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
                // Proximal or distal values above the scheme's number of classes would fall
                // outside the new environment scheme, so the update is refused; distal 7 against a
                // 6-class scheme throws.
                if (envSch != null) {
                    if (dtl.getProximal() > envSch.getNClasses()) {
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    }
                    if (dtl.getDistal() > envSch.getNClasses()) {
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    }
                }
                // checkSubjAbunds receives abnSch even when it is null (abnID 0); what passes then
                // is decided by Smpdtl.
                if (!dtl.checkSubjAbunds(abnSch)) {
                    throw new SBException("Abundance scheme not appropriate for existing abundance data in sample set in depth: "
                            + dtl.getSample());
                }
            }
        }
        // Top is replaced only when the shallowest sample lies below the given top, base only when
        // the deepest sample lies below the given base. With top 1000, base 1500 and samples from
        // 1100 to 1600, top becomes 1100, base 1600 and true is returned. The 99999 test skips top
        // when no analysis matched.
        if (topTemp < 99999.0 && topTemp > top) {
            updated = true;
            top = topTemp;
        }
        if (baseTemp > base) {
            updated = true;
            base = baseTemp;
        }
        // hdr.update receives the final values; setChanged follows, but observers are not called
        // here.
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
        // Loads only while the list is null; a disconnected model leaves an empty list, which is
        // not queried again later.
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
        // A copy, so callers can iterate or change it without touching the well's list.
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

        // Permission is checked before the duplicate test; a header is a duplicate when analyst
        // (ignoring case), discipline and analysis number all match an existing one.
        if (!canWrite(db, (Statement) null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        if (getAnalystHeader(analyst, disc, analyNo, false) != null) {
            throw new SBException("Analyst Header already exists");
        }
        // The new AnalystHeader is built with the data model and well ID, then appended and passed
        // to notifyObservers.
        AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(disc),
                analyNo, from, to, top, base, rem, envID, abnID, colour);
        analystHeaders.add(hdr);
        setChanged();
        notifyObservers(hdr);
        return hdr;
    }

    /**
     * Package-level variant with the same duplicate rule but no permission check and no
     * notification; getAnalystHeader makes sure the list is loaded before the add.
     */
    void addAnalystHeader(AnalystHeader hdr)
            throws SBException, SQLException {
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
        // Changing the key is allowed when no header holds the new analyst/discipline/number, or
        // when the one that does is hdr itself (same analysis ID).
        AnalystHeader existing = getAnalystHeader(analyst, disc, analyNo, false);
        if (existing != null) {
            if (existing.getAnalyID() != hdr.getAnalyID()) {
                throw new SBException("Cannot update analyst header details - header already exists");
            }
        }
        // The analyst name becomes a user ID through db.getUserID before the header details are
        // updated.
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
        // Analyst names match ignoring case, discipline and number must be equal, and the first
        // match wins.
        loadAnalystHeaders();
        Iterator it = analystHeaders.iterator();
        AnalystHeader aHead = null;
        while (it.hasNext()) {
            AnalystHeader aHeader = (AnalystHeader) it.next();
            if (analyst.equalsIgnoreCase(aHeader.getAnalyst())
                    && discID == aHeader.getDiscID()
                    && analyNo == aHeader.getAnalyNumber()) {
                aHead = aHeader;
                break;
            }
        }
        // With create true a missing header is built with the current list size as its last
        // constructor argument and appended, with no permission check or notification.
        if (aHead == null && create) {
            aHead = new AnalystHeader(this.db, this.wellID, analyst,
                    Discipline.getDisc(discID), analyNo, this.analystHeaders.size());
            this.analystHeaders.add(aHead);
        }
        return aHead;
    }

    /**
     * Looks up by analysis ID. With load true a missing header is built from the database by ID
     * and cached in the list so later lookups find it; loadAnalyses and refreshAnalyses call it
     * that way.
     */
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
        if (analystHeader == null && load) {
            analystHeader = new AnalystHeader(db, wellID, analyID);
            analystHeaders.add(analystHeader);
        }
        return analystHeader;
    }

    public char getPrefUnits(char units) {
        // Unit code 'D' is replaced by the well's own unit code; any other code is returned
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

    /**
     * Empties the combo box and adds each interpretation object in list order; Swing's default
     * renderer shows their toString values.
     */
    public void fillInterpCombo(JComboBox combo) {
        combo.removeAllItems();
        Iterator it = interps.iterator();
        while (it.hasNext()) {
            combo.addItem(it.next());
        }
    }

    public void loadInterps() throws SQLException, SBException {
        loadInterps(db.getInterpHdrs());
    }

    /**
     * getSamples runs first so the sample set exists before wellInterp.load reads from this well;
     * the interpretation's ages are loaded last, once per ID (see sampleAgesLoaded).
     */
    public void loadInterp(WellInterp wellInterp) throws SQLException, SBException {
        getSamples();
        wellInterp.load(this);
        loadSampleAges(wellInterp.interpID);
    }

    /**
     * Single-table form of the interpretation scan: each distinct interp_id of the well that
     * getInterp does not know is added with last argument false. The assignment inside the call
     * argument makes interpID hold the current row's value when the catch block runs.
     */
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
        // A non-null list means the scan has already been done, so it runs once.
        if (interps != null) {
            return;
        }
        interps = new LinkedList<>();

        if (db.isConnected()) {
            try {
                // The UNION returns each interpretation ID once, however many of the ten tables
                // hold rows for it; each of the ten placeholders is bound to the well ID below.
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
                try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                for (int i = 1; i <= 10; i++) {
                    stmt.setInt(i, wellID);
                }
                ResultSet rs = stmt.executeQuery();
                int interpID = 0;
                while (rs.next()) {
                    try {
                        interpID = rs.getInt("interp_id");
                        // getInterp throws for an ID not yet in the list, so the catch is the path
                        // that adds a newly found interpretation.
                        getInterp(interpID);
                    } catch (SBException se) {
                        interps.add(new WellInterp(db, interpID, interpHdrs, this.type(), false));
                    }
                }
                }
            } catch (Exception e) {
                // On any failure the list goes back to null so a later call repeats the scan, and
                // the exception is rethrown.
                interps = null;
                throw e;
            }
        }
        // Runs whether or not the model is connected, so once this method completes interpretation
        // 0 is in the list; if it was missing it is created and observers are notified.
        getAddInterp(0, interpHdrs); // get or add default interp
    }

    public void loadGrainSize() throws SQLException {
        // An empty grain-size list counts as not loaded, so a well without grain-size rows queries
        // again on each call.
        if (grainSize.size() == 0 && db != null && db.isConnected()) {
            grainSize.load(db, wellID);
        }
    }

    public GrainSizeList getGrainSize() {
        return grainSize;
    }

    /**
     * Each CoOccurrence names a sample, an analysis and a donor and target occurrence. The
     * matching detail and occurrences are found under the sample lock; if addAbund is true the
     * target is replaced by a rebuilt occurrence carrying the combined values, and in every case
     * the donor occurrence is deleted. Entries processed before one that throws stay merged.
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
                // The labelled break leaves both loops at once when the sample has no analysis
                // with the requested ID; dtl and sample then stay null and the donor/target check
                // below throws.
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
                            // Occurrences match on taxon (by reference), identification type,
                            // reworked flag and specimen type; if several match, the last one in
                            // the iterator is used.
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
                        // Only the first sample with the requested ID is examined.
                        break;
                    }
                }
            }
            if (donor == null || target == null) {
                throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
            }

            // Counts are summed per size fraction: target 4/2/0 and donor 1/3/5 give 5/5/5.
            if (addAbund) {
                // must update occurence
                int coarse = target.getCoarse() + donor.getCoarse();
                int medium = target.getMedium() + donor.getMedium();
                int fine = target.getFine() + donor.getFine();
                String subjAbund = target.getSubAbund();
                // Subjective abundance: if only one side has a value it is kept; if both do, the
                // analysis's abundance scheme turns each abbreviation into a count, adds them and
                // turns the sum back, so counts 5 and 3 give the abbreviation for 8. A missing
                // scheme stops the merge with an exception.
                if (donor.getSubAbund() != null && donor.getSubAbund().length() > 0) {
                    if (subjAbund == null || subjAbund.length() == 0) {
                        subjAbund = donor.getSubAbund();
                    } else {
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
                // Flags combine with OR: the merged occurrence is a marker, or caved, if either
                // one was.
                boolean marker = target.isMarker();
                if (donor.isMarker()) {
                    marker = true;
                }
                boolean caved = target.getCaved();
                if (donor.getCaved()) {
                    caved = true;
                }
                // Text fields keep the target's value and take the donor's only when the target's
                // is null or empty.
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
                // The donor's image set is used only when the target has none; the donor's link to
                // it is removed with deleteImageSet while the ImageSet object is carried into the
                // rebuilt target.
                if (imageSet == null && donor.hasImageSet()) {
                    imageSet = donor.getImageSet();
                    donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
                }

                // update target occurrence
                dtl.deleteOcc(wellID, target);
                // The target is deleted and inserted again with its taxon, reworked, questionable
                // and specimen-type values unchanged and the merged counts and fields.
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
            // Observers of the analysis detail are called once per co-occurrence, after its donor
            // has been deleted.
            dtl.notifyObservers();
        }
    }

    public void mergeTaxa(Taxon donor, Taxon target) throws SQLException, SBException {
        // update database of taxon occurrences
        try (Statement stmt = db.getDatabase().createStatement()) {
            // Permission is checked on the statement that then runs the update.
            if (!canWrite(db, stmt)) {
                throw new SBException(getDeniedReason(db, "merge taxa", "well", true));
            }
            // Every TAXONOCC row of this well with the donor species ID moves to the target ID in
            // one statement; the in-memory references follow through updateTaxonRef.
            String sql = "UPDATE " + db.DBTableName("taxonocc")
                    + " SET spec_id=" + target.getSpecID()
                    + " WHERE spec_id=" + donor.getSpecID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            updateTaxonRef(donor, target);
        }
    }

    void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
        synchronized (samples) {
            // Samples never loaded hold no in-memory references; a later load reads the
            // already-updated rows.
            if (samples.samples == null) {
                return; // hasn't been loaded yet so no refs have to be updated
            }
            for (Sample s : samples) {
                for (Smpdtl d : s.analyses) {
                    // Only analysis details whose references actually changed are notified.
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
        // Non-positive IDs and a null data model are rejected before any field is set.
        if (wellID <= 0) {
            throw new IllegalArgumentException("Attempt to create a well with ID: " + wellID);
        }
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to create a well with null data model");
        }
        this.db = sbdb;
        this.wellID = wellID;
        if (db.isConnected()) {
            // Read permission is checked before the header is loaded; when disconnected neither
            // happens and the header keeps its initial state.
            if (!canRead(db, null)) {
                throw new SBPermissionException("You do not have permission to access well: "
                        + getWellName() + "/" + getWellCode());
            }
            this.header.load(sbdb, wellID);
        }
    }

    @Override
    public int compareTo(Object o) {
        // Wells compare as their headers do; a non-Well argument throws ClassCastException from
        // the cast.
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
        // Walks the set in natural order and returns the first sample whose depth (shifted or
        // corrected when asked) is at or below the given depth. With a discipline, samples without
        // an analysis of it are passed over: depth 1200 with samples at 1190, 1210 (no data) and
        // 1230 gives 1230. null when nothing qualifies.
        synchronized (samples) {
            for (Sample sample : samples) {
                if (depth <= getDepth(sample, correctDepths, correctCuttings)) {
                    if (discID == null) {
                        return sample;
                    }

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
        // Works on a snapshot from getSamples, walking from the last sample upward, and returns
        // the first at or above the depth that has data of the discipline, or any such sample when
        // discID is null.
        List<Sample> sampleList = getSamples();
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
        // Finds the first sample at or below the depth and compares it with the nearest sample
        // above; the upper one wins only when strictly closer and within range. Depth 1000 with
        // samples at 995 and 1003: range 10 returns 1003 (3 below beats 5 above), range 2 returns
        // null. If every sample is above the depth, the loop ends on the last sample in set order,
        // which is returned only when within range.
        Sample sample = null;
        synchronized (samples) {
            for (Sample candidate : samples) {
                sample = candidate;
                double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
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
                    // The first sample at or below the depth decides the outcome; deeper samples
                    // are not examined.
                    return null;
                }
            }
        }
        if (sample != null && depth - getDepth(sample, correctDepths, correctCuttings) < withinRange) {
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
        // The best distance starts at the window's width, so a sample must be strictly closer than
        // that: depth 100 in a 100–200 window does not accept a sample at 200 (distance 100).
        // Depth 150 with samples at 120 and 160 returns 160.
        double nearestMDdiff = Math.abs(mdMax - mdMin);

        synchronized (samples) {
            for (Sample sample : samples) {
                double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
                if (sampleDepth < mdMin) {
                    continue; // try deeper
                }
                // Stops at the first sample past mdMax, relying on the set order running down the
                // well.
                if (sampleDepth > mdMax) {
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
        // Without useAnyType a null type defaults to "CU".
        if (!useAnyType && type == null) {
            type = "CU";
        }
        synchronized (samples) {
            for (Sample sample : samples) {
                if (useAnyType || sample.getTypeString().equals(type)) {
                    // Which end of each sample is compared depends on db.useSampleTops(): top
                    // depth when true, base depth otherwise. The tolerance is 0.0029, so 1000.002
                    // matches 1000 but 1000.003 does not; samples lacking the compared depth are
                    // skipped.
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
        // Same default as the string form: without useAnyType a null type means SampleType.CU.
        if (!useAnyType && type == null) {
            type = SampleType.CU;
        }
        Sample bestMatch = null;
        synchronized (samples) {
            for (Sample sample : samples) {
                try {
                    if ((useAnyType || sample.getType() == type)
                            && sample.compareDepth(topDepth, baseDepth)) {
                        if (bestMatch != null) {   // prefer a sample that also lacks the depth not given
                            // Among several samples whose depths compare equal, a later one
                            // replaces the first match only when it also lacks the depth the
                            // caller left null; otherwise the first match stays.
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
                    // No default type here: the sample's type must equal the argument, and a
                    // sample whose depth comparison throws is skipped.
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
                // n counts from 0 in set order, so an n equal to the number of samples or more
                // ends in IllegalArgumentException; an unloaded set throws NotInitialisedException
                // from its iterator.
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

    public void deleteSamples(Collection<Sample> samples) throws SQLException, SBPermissionException {
        // The parameter shadows the field; this.samples is the well's set. The lock is held across
        // the database deletes and the in-memory removal.
        synchronized (this.samples) {
            if (db.isConnected()) {
                if (!canWrite(db, null)) {
                    throw new SBPermissionException(getDeniedReason(db, "well", true));
                }
                // Membership is checked per sample inside the loop, so samples earlier in the
                // collection are already deleted from the database when a later one turns out not
                // to belong to the well and the exception is thrown.
                for (Sample sample : samples) {
                    if (!this.samples.samples.contains(sample)) {
                        throw new IllegalArgumentException("Error finding sample: " + sample
                                + ", samp_id=" + sample.getSampID() + " in deleteSamples, from well: " + this
                                + " well_id=" + wellID);
                    }
                    sample.delete(wellID);
                }
            }
            // When disconnected only the in-memory removal happens; the audit line below runs
            // either way and counts the collection passed in.
            this.samples.samples.removeAll(samples);
        }
        setChanged();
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
            // Interpretations are checked first, in list order: a positive IGD code from one is
            // returned at once, and age data for that interpretation gives 1 before the next
            // interpretation is tried.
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
            // Lithology on the sample gives 22 only after no interpretation matched; the database
            // check runs last and only when connected.
            return 22; // lithology
        }

        if (db.isConnected()) {
            // and finally examine the database
            return sample.hasIGDdataInDB(wellID);
        }

        return 0;
    }

    /**
     * Loads samples if needed and stops at the first sample that has lithology.
     */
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
        // Linear scan by sample ID under the lock; null when absent.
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
        // A direct ID match comes first; only then is each sample asked through hasMergedID
        // whether it records sampID. The boolean argument only selects this overload.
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
        // The type string is parsed by SampleType.parseType before the typed overload runs.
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
        // getNextSampID gives 0 when connected, which makes the three-argument addSample insert
        // the sample and take the database's ID; offline it gives the next free local ID.
        return addSample(builder, getNextSampID(), null);
    }

    public Sample addSample(double depth, SampleType sampleType, String label) throws SQLException,
            SampleInsertException, SBPermissionException {
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).depth(db, depth).label(label);
        return addSample(builder, getNextSampID(), null);
    }

    /**
     * Connected: 0, meaning the database assigns the ID. Otherwise one more than the largest ID in
     * memory: IDs 3 and 7 give 8, an empty set gives 1.
     */
    private int getNextSampID() {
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
        assert db.isConnected();
        // The sample is copied into a builder for this data model and added with ID 0 on the
        // caller's statement, so it is stored and takes a database ID; the source sample is then
        // linked to the new one and marked STORED.
        Sample.Builder builder = Sample.copyToDatabase(db, wsSample);
        Sample dbSample = addSample(builder, 0, stmt);
        wsSample.setLink(dbSample);
        wsSample.status = SbugsStatus.STORED;
        return dbSample;
    }

    /**
     * The permission check is made here; the remove-update-reinsert happens in
     * SampleList.updateSample under its lock.
     */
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
        // Order follows the dependencies: header, analyst headers, samples, then analyses (which
        // look samples up by ID), then cores and markers, and interpretations last, only if
        // loaded.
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

    /**
     * Synchronized on the Well rather than on the sample set; does nothing if cores were never
     * loaded.
     */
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
        // Nothing to reconcile when samples were never loaded.
        if (samples.samples == null) {
            return;
        }
        String sql = "SELECT samp_id,updated FROM ";
        sql += db.DBTableName("SAMPLES");
        sql += " WHERE well_id=" + wellID;
        // Each table row is matched with the loaded sample of that ID: a newer updated timestamp
        // passes the existing object to Sample.load, an unknown ID is loaded and added. The last
        // sample reloaded or added becomes the object passed to observers.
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
                // The removal scan runs only when the table returned fewer IDs than the set holds:
                // 5 in memory and 4 in the table triggers it, equal counts skip it. Removal goes
                // through the iterator so the TreeSet stays consistent, and the first removed
                // sample becomes the notifier if none was set.
                Iterator<Sample> it = samples.iterator();
                while (it.hasNext()) {
                    Sample s = it.next();
                    if (!sampleIDs.contains(s.getSampID())) {
                        it.remove();
                        if (notifier == null) {
                            notifier = s;
                        }
                    }
                }
            }
        }
        /* Now update any ages that have been altered */
        sql = "SELECT samp_id,interp_id,updated FROM ";
        // Ages of a sample are reloaded for an interpretation when the sample's recorded age time
        // is missing or older than the table's updated time.
        sql += db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        rs = stmt.executeQuery(db.modQuery(sql));
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            int interpID = rs.getInt("interp_id");
            Date time = rs.getTimestamp("updated");
            Sample sample = getSample(sampID);
            if (time != null && (sample.getAgeUpdated(interpID) == null || time.after(sample.getAgeUpdated(interpID)))) {
                sample.loadAges(wellID, interpID);
                if (notifier == null) {
                    notifier = sample;
                }
            }
        }
        // Observers are called once for the whole refresh, with one of the changed objects as
        // argument.
        if (notifier != null) {
            setChanged();
            notifyObservers(notifier);
        }
    }

    /**
     * True once a load has created the set, even if it is empty.
     */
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
        // Returns without creating the set when disconnected; getSamples installs an empty one in
        // that case.
        if (!db.isConnected()) {
            return;
        }
        {
            System.out.println("WellID: " + wellID + " loading samples...");
        }
        synchronized (samples) {
            if (samples.samples == null) {
                samples.samples = new TreeSet<Sample>();
            }

            try (Statement stmt = db.getDatabase().createStatement()) {
                String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,";
                sql += Audit.sqlFieldString();
                sql += " FROM ";
                sql += db.DBTableName("SAMPLES");
                sql += " WHERE well_id=" + wellID;
                // Rows come ordered by base depth, top depth, type and ID, so of two rows at the
                // same depth the lower ID is added first and the later one is treated as the
                // duplicate.
                sql += " ORDER BY base_depth, top_depth, type, samp_id";
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                // The merge question is asked at most once per load, and the answer applies to
                // every later duplicate in the same load.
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
                        // Each row is compared with every loaded sample by sort entry (the row's
                        // built with db.useSampleTops()). Same entry and same ID means the sample
                        // is already loaded, so a reload skips it; same entry and different ID is
                        // a duplicate.
                        if (existing.getSortEntry().compareTo(sample.getSortEntry(db.useSampleTops())) == 0) {
                            /* Duplicate ID, duplicate sample or different sample? */
                            if (existing.getSampID() == sampID) {
                                /* Exact same sample already exists */
                                exists = true;
                                break;
                            }
                            /* Sample exists already, but it's a duplicate */
                            if (StackError.hasGui()) {
                                // Dialogs only appear when a GUI is present; without one a
                                // duplicate is only logged and labelled.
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
                                    // A merge is attempted only when mergeSampleCheckConflicts
                                    // finds no conflicting data; the row's sample is built as a
                                    // temporary donor and merged into the loaded one, after which
                                    // it is not added. A conflict reason or merge error is shown,
                                    // and the row is then added as a labelled duplicate.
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
                            // A duplicate that is not merged is added as a separate sample with "
                            // DUPLICATE" appended to its label, or as the whole label when it had
                            // none.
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
                // Lithology is read after every sample is in the set, since loadSampleLithology
                // throws for an unknown sample ID; ages for interpretation 0 follow.
                loadSampleAges(0);
                // Merges change the database, so they are committed here; without merges nothing
                // is committed.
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
        // force reruns loadSamples, which keeps the existing set and skips rows already present
        // with the same ID and sort entry.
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
        // One query for all wells, ordered by well and sample ID, in place of one query per well.
        String sql = "SELECT WELL_ID,SAMP_ID,TOP_DEPTH,BASE_DEPTH,TYPE,GRID_X,GRID_Y,LABEL,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("samples")
                + " ORDER BY well_id,samp_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                // Rows for wells the data model does not know are logged and skipped.
                Well well = sbdb.getWell(wellID);
                if (well == null) {
                    System.out.println("WARNING: well is null for sample: " + sampID);
                    continue;
                }
                // An empty set is installed under the well's sample lock so addSample has a loaded
                // set to add to.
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
                    // A non-zero ID makes addSample build the sample as existing instead of
                    // inserting it. Duplicate or permission errors are printed per row and that
                    // row is not counted.
                    Sample sample = well.addSample(builder, sampID, null);
                    // Each sample reads its own lithology here, since loadSampleLithology does not
                    // run on this path.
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
        // Skipped when disconnected and for interpretations whose ages are already loaded.
        if (!db.isConnected()) {
            return;
        }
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
            // Rows for samples not in the set are logged and skipped; the getSamples call above
            // makes sure the set is loaded first.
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
        // Marked loaded only after the whole result set was read, so an exception leaves the ID
        // unmarked and a later call retries.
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
            // Permission is checked on the same statement; the rows are deleted before the
            // in-memory ages are removed, so a failed delete leaves memory untouched.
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

    /**
     * Loads samples if needed and returns the first sample's depth in set order, in unit code 'M';
     * 0 when there are no samples.
     */
    public double getTopSampleDepth() throws SQLException {
        synchronized (samples) {
            loadSamples(false);
            if (samples.size() > 0) {
                return samples.samples.first().getDepth('M');
            }
        }
        return 0;
    }

    /**
     * Same as getTopSampleDepth for the last sample in set order; 0 when there are none.
     */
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
        // Without any correction the last element of the set is returned; with correction the
        // order may differ, so the list is re-sorted by getSamples(correctDepths, correctCuttings)
        // outside the lock and its last element returned.
        synchronized (samples) {
            loadSamples(false);
            if (samples.size() == 0) {
                return null;
            }
            if (!correctDepths && !correctCuttings) {
                return samples.samples.last();
            }
        }
        List<Sample> sortedSamples = getSamples(correctDepths, correctCuttings);
        return sortedSamples.get(sortedSamples.size() - 1);
    }

    /**
     * Rows are ordered by sample ID so each sample is looked up once; an unknown ID throws
     * IllegalStateException.
     */
    private void loadSampleLithology() throws SQLException {
        String sql = "SELECT samp_id,lith_id,percnt FROM ";
        sql += db.DBTableName("SBSLITH");
        sql += " WHERE well_id=" + wellID;
        sql += " ORDER BY samp_id";
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            int lastID = 0;
            Sample sample = null;
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                // When a new sample ID begins, its lithology list is cleared first, so running
                // this again replaces rather than appends.
                if (sampID != lastID) {
                    sample = getSample(sampID);
                    if (sample == null) {
                        throw new IllegalStateException("Cannot find sample: " + sampID + " in loadSampleLithology");
                    }
                    sample.sampleLithology.getLithology().clear();
                    lastID = sampID;
                }
                int lithID = rs.getInt("lith_id");
                // A lith_id of 0 leaves the sample's list cleared without adding a unit.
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
        if (!canWrite(db, null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        // header.update(db) runs and the values are copied into this well's header before the code
        // is checked, so a rejected code comes after that update.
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
        // The code is trimmed; an unchanged code returns without any query, and a code used by
        // another well (getWellID above 0) is rejected.
        newCode = newCode.trim();
        if (newCode.equals(wellCode())) {
            return;
        }
        if (getWellID(db, newCode) > 0) {
            throw new SBException("Well of code: '" + newCode + "' already exists");
        }
        if (db.isConnected()) {
            try (Statement stmt = db.getDatabase().createStatement()) {
                /* Quotes are doubled so the codes can be embedded in SQL string literals */
                String quotedNewCode = newCode.replace("'", "''");
                // Quotes are doubled in both codes: A'1 becomes A''1 inside the SQL literal.
                String oldCode = wellCode();
                String quotedOldCode = oldCode == null ? null : oldCode.replace("'", "''");

                String sql[] = new String[3];
                // Order: this well's WELL_IDENT code is cleared, then the WELLS row is renamed,
                // then the new code is written back to WELL_IDENT. Each statement must change
                // exactly one row, or an SBException stops the sequence before the commit.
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
            db.getDatabase().commit();
        }
        // The in-memory code changes after the database, or on its own when disconnected.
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
                // Each sample receives the result so far and returns the new one, so the value
                // after the last sample is what is returned.
                semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
            }
        }
        return semiQuant;
    }

    /**
     * Stops at the first sample with environment data for the header.
     */
    public boolean hasSampleEnvData(final AnalystHeader hdr) {
        boolean hasData = false;
        synchronized (samples) {
            for (Sample sample : samples) {
                if (hasData = sample.hasEnvData(hdr)) {
                    break;
                }
            }
            return hasData;
        }
    }

    /**
     * Loads the core shift if needed; true when it has at least one entry.
     */
    public boolean hasShifts() throws SQLException {
        return getCoreShift().getSize() > 0;
    }

    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
        // A HashSet collects the schemes so one used by several headers appears once; only headers
        // with environment data in some sample contribute. The list follows the set's iteration
        // order.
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
        // Each sample adds its taxa for the discipline, analyst and analysis number into the
        // shared map.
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

        // Each taxon's end depth comes from getEndSampleDepth; the depth array and the taxon list
        // are kept in step by index.
        double depths[] = new double[taxa.size()];
        for (int i = 0; i < taxa.size(); i++) {
            Taxon taxon = (Taxon) taxa.get(i);
            depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort);
        }

        // Each pass finds the first adjacent pair out of order (ascending for sort 0, descending
        // for 1), swaps it in both the array and the list, and starts again. Equal depths never
        // swap, so they keep the genus/species order. Sort 0 with depths 1200, 1100, 1300 swaps
        // once to 1100, 1200, 1300 and stops; any other sort value makes no swap.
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
    
    /**
     * Returns the depth (unit code 'M') of the first sample, walking down for sort 0 or up
     * otherwise, where the taxon passes the in-situ test ('R' going down, 'C' going up). 0 when
     * the taxon is found in no sample.
     */
    public double getEndSampleDepth(int specID,Discipline discID,int sort) throws SBException, SQLException
    {
        // depth stays 0 until set; the test depth < 2.9e-3 means "not yet set", so the fallback
        // keeps the first sample in walk order where the species occurs at all, and a later
        // in-situ sample still overrides it.
        double depth = 0;
        if (sort == 0)
            synchronized (samples)
            {
                loadSamples(false);
                for (Sample sample : samples)
                    if (sample.hasInSituSpecies(discID,specID,'R'))
                    {
                        depth = sample.getDepth('M');
                        break;
                    }
                    else
                       if (sample.hasSpecies(discID,specID) && depth < 2.9e-3F)
                            depth = sample.getDepth('M');
            }
        else
        {
            // walk the samples from the last one upwards
            List<Sample> sampleList = getSamples();
            // Walks a snapshot from getSamples from the last sample upward.
            for (int i = sampleList.size() - 1; i >= 0; i--)
            {
                Sample sample = sampleList.get(i);
                if (sample.hasInSituSpecies(discID,specID,'C'))
                {
                    depth = sample.getDepth('M');
                    break;
                }
                else
                   if (sample.hasSpecies(discID,specID) && depth < 2.9e-3F)
                        depth = sample.getDepth('M');
            }
        }
        return depth;
    }

    public Sample addSample(Sample.Builder builder,int sampID,Statement stmt)
            throws SampleInsertException, SQLException, SBPermissionException
    {
        // Permission first, then the duplicate check, then the build path chosen by the ID.
        if (!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"add sample to",
                    "well",true));
        checkSample(builder,sampID);
        Sample sample;
        // ID 0 offline: build with the next local ID. ID 0 connected: buildStore inserts the
        // sample on the given statement. Non-zero ID: the sample already exists in the database
        // and is built as is.
        if (sampID == 0)
        {
            if (!db.isConnected())
                sample = builder.buildExisting(db,wellID,getNextSampID(),
                        getSectionType());
            else
                sample = builder.buildStore(db,wellID,getSectionType(),stmt);
        }
        else
            sample = builder.buildExisting(db,wellID,sampID,getSectionType());
        // The set is only touched under the lock; the well is marked changed but observers are not
        // called here.
        synchronized (samples)
        {
            samples.add(sample);
        }
        setChanged();
        return sample;
    }

    /**
     * Throw a {@link SampleInsertException} if the sample being added to the
     * well is equivalent to an existing sample.
     *
     * @param builder the builder of the proposed sample.
     * @param sampID the sample ID.
     * @throws SampleInsertException if the proposed sample clashes with an
     * existing sample.
     */
    private void checkSample(Sample.Builder builder,int sampID)
            throws SampleInsertException
    {
        synchronized (samples)
        {
            for (Sample existing : samples)
            {
                // Any existing sample equivalent to the builder stops the insert; the exception
                // carries the existing sample.
                if (existing.isEquivalent(builder))
                    throw new SampleInsertException("Well: " + this
                            + ". Duplicate sample at depth: "
                            + existing.toString()
                            + ". Did not add sample with ID: " + sampID,
                            existing);
            }
        }
    }

    /**
     * Check the input parameters against existing samples to see if they are
     * equal.
     * @param builder The builder to extract the sample data from.
     * @return the existing <CODE>Sample</CODE> that matches this
     * <CODE>Builder</CODE> or <CODE>null</CODE>.
     */
    public Sample checkSample(Sample.Builder builder)
    {
        // Same equivalence test as the private checkSample, but returning the match, or null,
        // instead of throwing.
        synchronized (samples)
        {
            for (Sample existing : samples)
                if (existing.isEquivalent(builder))
                    return existing;
        }
        return null;
    }

    /**
     * Return the existing sample whose sort entry matches that of the
     * <code>Sample.Builder</code> object.
     *
     * @param builder the Sample Builder to match.
     * @return the matching object from the well sample list or null.
     */
    public Sample getSample(Sample.Builder builder)
    {
        synchronized (samples)
        {
            // Matches by equal sort entries, the builder's computed with db.useSampleTops().
            for (Sample sample : samples)
                if (sample.getSortEntry().equals(builder.
                        getSortEntry(db.useSampleTops())))
                    return sample;
        }
        return null;
    }

    /**
     * Return the section type enum for the type in the well header.
     * @return the section type of the well.
     */
    public WellHeader.SectionType getSectionType()
    {
        // Derived from the header type on each call.
        return WellHeader.SectionType.getSectionType(header.getType());
    }

    Well(SBdb db,final int wellID,String wellCode,WellHeader header) throws
            SQLException, SBException
    {

        // Creates a new well in the database; the connection is used without an isConnected check.
        super("WELL_IDENT", "WELL_ID", true);
        if (wellID <= 0)
            throw new IllegalArgumentException(
                    "Attempt to create a well with ID: " + wellID);
        if (db == null)
            throw new IllegalArgumentException(
                    "Attempt to create a well with null data model");
        this.db = db;
        this.wellID = wellID;
        this.header = new WellHeader(header);
        String sql;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            // The WELLS row goes in first with name, code, country and audit values; the header
            // then takes the code, is filled with updateFromMaster and written, and the WELL_IDENT
            // row linking wellID to the code comes last.
            sql = "INSERT INTO " + db.DBTableName("WELLS")
                    + " (well_name,well_code,country," + Audit.sqlFieldString()
                    + ") VALUES ("
                    + SB.DBString(this.header.getWellName())
                    + "," + SB.DBString(wellCode)
                    + "," + SB.DBString(this.header.getCountry()) + ","
                    + this.header.audit.sqlInsert(db,stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
            this.header.setWellCode(wellCode);
            this.header.updateFromMaster(db,SB.DBdf,true);
            this.header.update(db);
            sql = "INSERT INTO " + db.DBTableName("WELL_IDENT")
                    + " (well_id,well_code,descrip) VALUES ("
                    + wellID + "," + SB.DBString(wellCode)
                    + "," + SB.DBString(this.header.getDescrip()) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
    }


    /**
     * Get the sample analyses of the well.
     *
     * @param discID only records matching this discipline ID are returned.
     * @param analyst only records made by this analyst are returned.
     * @param analyNo only records from this analysis are returned.
     * @throws java.sql.SQLException
     * @throws SBException
     * @return the matching analyses of all samples of the well.
     * @see #updateSubjAbund
     * @see Smpdtl#getAnalyst
     */
    public List<Smpdtl> getAnalyses(char discID,String analyst,int analyNo)
            throws java.sql.SQLException, SBException
    {
        List<Smpdtl> smpdtls = new LinkedList<>();
        // Analyses are loaded once per well; later calls only filter.
        if (!analysesLoaded)
            loadAnalyses();
        Comparator sortEntryComparator = new SortEntryComparator();
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                // Each sample's own analysis list is sorted in place by sort entry, so the order
                // seen through sample.analyses changes as a side effect.
                Collections.sort(sample.analyses,sortEntryComparator);
                for (Smpdtl smpdtl : sample.analyses)
                {
                    boolean required = true;
                    // Filters: discID '\0' accepts any discipline, a null or empty analyst any
                    // analyst, analyNo 0 or less any number. getAnalyses('\0', null, 0) returns
                    // every analysis of every sample.
                    if (discID > '\0' && discID
                            != smpdtl.getDiscID())
                    {
                        required = false;
                    }
                    if (analyst != null && analyst.length() > 0
                        && !analyst.equals(smpdtl.getAnalyst()))
                    {
                        required = false;
                    }
                    if (analyNo > 0 && smpdtl.getAnalyNo() != analyNo)
                    {
                        required = false;
                    }
                    if (required)
                        smpdtls.add(smpdtl);
                }
            }
        }
        return smpdtls;
    }

    /**
     * Get the sample analyses of the well.
     *
     * @param discID only records matching this discipline are returned.
     * @param analyst only records made by this analyst are returned.
     * @param analyNo only records from this analysis are returned.
     * @throws java.sql.SQLException
     * @throws SBException
     * @return the matching analyses of all samples of the well.
     * @see #getAnalyses(char,String,int)
     */
    public List<Smpdtl> getAnalyses(Discipline discID,String analyst,int analyNo)
            throws java.sql.SQLException, SBException
    {
        return getAnalyses(Discipline.getChar(discID),analyst,analyNo);
    }


    void refreshAnalyses(Statement stmt) throws SQLException, SBException
    {
        // Nothing to reconcile when analyses were never loaded.
        if (!analysesLoaded)
            return;
        String sql = "SELECT samp_id,analy_id,updated FROM "
                + db.DBTableName("SMPDTL")
                + " WHERE well_id=" + wellID + " ORDER BY samp_id";
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        Smpdtl notifier = null;
        int sampID,analyID;
        // Keys of the form "sampID|analyID" (e.g. "12|5") record every detail row in the table for
        // the removal pass below.
        HashSet<String> keys = new HashSet<>();
        synchronized (samples)
        {
            while (rs.next())
            {
                sampID = rs.getInt("samp_id");
                analyID = rs.getInt("analy_id");
                keys.add("" + sampID + "|" + analyID);
                Date time = rs.getTimestamp("updated");
                
                boolean found = false;
                // Rows for samples not in memory find no sample and are skipped.
                for (Sample sample : samples)
                    if (sample.getSampID() == sampID)
                    {
                        for (Smpdtl d : sample.getAnalyses())
                        {
                            if (d.getAnalyID() != analyID)
                                continue;
                            found = true;
                            if (time != null && time.after(d.getUpdated()))
                            {
                                // A fresh Smpdtl is loaded from the database and its fields and
                                // occurrences copied into the existing object d, so d stays in the
                                // list and references to it remain valid.
                                Smpdtl smpdtl = new Smpdtl(db,wellID,sample,
                                        getAnalystHeader(analyID,true));
                                d.copyAll(smpdtl);
                                d.copyOccs(smpdtl);
                                notifier = d;
                            }
                            break;
                        }
                        // An analysis ID not yet on the sample is loaded and inserted.
                        if (!found)
                        {
                            Smpdtl smpdtl = new Smpdtl(db,wellID,sample,
                                        getAnalystHeader(analyID,true));
                            sample.insert(smpdtl);
                            notifier = smpdtl;

                        }

                        break;
                    }

            }
           Iterator<TaxonOcc> occIt;
           TaxonOcc t;
           // Second pass: any detail holding a taxon the data model does not know is reloaded the
           // same way.
           for(Sample o : samples) // reload analyses holding taxa unknown to the database
                for(Smpdtl d : o.getAnalyses())  
                {
                       occIt = d.getOccurIterator();
                       while (occIt.hasNext())
                       {
                           t = occIt.next();
                           if(!db.hasTaxon(t.getTaxon()))
                           {
                                Smpdtl smpdtl = new Smpdtl(db,wellID,o,
                                        getAnalystHeader(d.getAnalyID(),true));
                                d.copyAll(smpdtl);
                                d.copyOccs(smpdtl);
                                notifier = d;
                           }
                       }
                }
            for(Sample sample : samples)
            {
                 // Iterates a copy because removeDtl changes the sample's own list.
                 Iterator<Smpdtl> it = sample.getAnalysesCopy().
                         iterator();
                 while (it.hasNext())
                 {
                    Smpdtl dtl = it.next();
                    // Details whose key is absent from the table were deleted in the database and
                    // are dropped; the first becomes the notifier if nothing else changed.
                    if (!keys.contains(
                            "" + sample.getSampID() + "|" + dtl.getAnalyID()))
                    {
                        sample.removeDtl(dtl.getAnalyID());
                        if (notifier == null)
                            notifier = dtl;
                    }
                }
            }
        }
        // One notification for the whole refresh.
        if (notifier != null)
        {
            setChanged();
            notifyObservers(notifier);
        }
    }




    /**
     *  Load analyses for the well. Duplicate analyses are reported on the
     * standard output stream.
     * @throws java.sql.SQLException
     * @throws SBException
     * @see #refreshAnalyses
     * @see Sample#analyses
     */
    public void loadAnalyses() throws SQLException, SBException
    {
        if (analysesLoaded)
            return;
        // Samples are loaded first because each detail row is attached by sample ID.
        loadSamples(false);
        if (db == null || !db.isConnected())
            return;
        System.out.println("Loading analyses...");
        int sampID,analyID;
        String pickerID,sourceID;
        float weight,coarse,medium,fine;
        int fov;
        int proximal,distal;
        String notes;
        Smpdtl.AnalysisType analysisType;


        Sample sample;
        // The prepared occurrence statement is reused for every detail row, and the well's taxa
        // are read in one query beforehand.
        try (PreparedStatement pStmtTaxonOcc = Smpdtl.getLoadPrepStmt(db))
        {
            Smpdtl dtl;
            Smpdtl analysis;
            
            db.loadTaxa(wellID); // load all taxa of the well in a single query
            String sql;
            sql = "SELECT samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,"
                    + Audit.sqlFieldString();
            sql += " FROM " + db.DBTableName("SMPDTL")
                    + " WHERE well_id=" + wellID;
            try (Statement stmt = db.getDatabase().createStatement();)
            {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next())
                {
                    sampID = rs.getInt("samp_id");
                    analyID = rs.getInt("analy_id");
                    pickerID = rs.getString("picker");
                    sourceID = rs.getString("source");
                    analysisType = Smpdtl.AnalysisType.
                            getTypeFromDB(rs.getString("barren"));
                    notes = rs.getString("notes");
                    proximal = rs.getInt("proximal");
                    distal = rs.getInt("distal");
                    fov = rs.getInt("fov");
                    weight = rs.getFloat("weight");
                    coarse = rs.getFloat("coarse");
                    medium = rs.getFloat("medium");
                    fine = rs.getFloat("fine");
                    sample = getSample(sampID);
                    // Detail rows for unknown samples are logged and skipped.
                    if (sample == null)
                    {
                            System.out.println(
                                "Null sample for sampID =" + sampID
                                + ", wellID=" + wellID + " in Well.loadAnalyses");
                            continue;
                    }

                    dtl = new Smpdtl(db,sample,getAnalystHeader(analyID,true),
                            pickerID,sourceID,notes,proximal,distal,fov,weight,
                            coarse,medium,fine,new Audit(rs),analysisType);
                    // Occurrences are loaded before the duplicate check, since it compares
                    // occurrence counts.
                    dtl.load(wellID,pStmtTaxonOcc);
                    // check for an existing analysis of the sample with the same ID
                    boolean toAdd = true;
                    // An existing detail with the same analysis ID is resolved by occurrence
                    // counts: existing 0 and new 4 replaces the existing one; equal counts keep
                    // the existing one and drop the new; any other pair (4 and 0, or 2 and 5)
                    // throws SBException and ends the load without setting analysesLoaded.
                    Iterator it = sample.analyses.iterator();
                    while (it.hasNext())
                    {
                        
                        analysis = (Smpdtl) it.next();
                        if (analysis.getAnalyID() != analyID)
                            continue;
                        String message = "Duplicate analyst for discID: "
                                + analysis.getDiscID()
                                + ", analyst:" + analysis.getAnalyst()
                                + ", sample ID: " + sampID
                                + ", analyID: " + analyID;
                        if (dtl.getNOccs() > 0 && analysis.getNOccs() == 0)
                        {
                            System.out.println(message + ", sample details: "
                                    + analysis + " removed.");
                            it.remove();
                            break;
                        }
                        else
                            if (dtl.getNOccs() == analysis.getNOccs())
                            {
                                System.out.println(
                                        message + ", sample details: " + dtl
                                        + " ignored.");
                                toAdd = false;
                            }
                            else
                                throw new SBException(
                                        message + ", analyses have different occurrence records");
                    }
                    if (toAdd) {
                        sample.analyses.add(dtl);
                        // Marks the analysis's discipline as having its details loaded for this
                        // sample; the array index comes from SBdb.did2i.
                        sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID,true).getDiscID())] = true;
                    }
                }
                rs.close();
            }
        }
        // Set only after every row was processed; a disconnected model returns earlier and leaves
        // it false.
        analysesLoaded = true;
    }

    /**
     * Update the text of the abundance field of all records for the 
     * well and analysis of the donor abundance value to the target abundance
     * value.
     * @param donor the old abundance value.
     * @param target the replacement  abundance value.
     * @param analyID the analysis ID of the records to change.
     * @return the number of occurrence records updated in the database.
     * @throws java.sql.SQLException
     * @throws SBException
     * @see #getAnalyses(char,String,int)
     * @see Smpdtl#replaceSubjAbund
     */
    public int updateSubjAbund(String donor,String target,int analyID)
            throws SQLException, SBException
    {
        int nUpdated = 0;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            // Permission is checked on the update's statement. The number of database rows changed
            // is returned, while memory is updated for every matching detail regardless of that
            // number.
            if (!canWrite(db,stmt))
                throw new SBException("Cannot update read-only well: " + this);
            String sql = "UPDATE " + db.DBTableName("TAXONOCC")
                    + " SET abund=" + SB.DBString(target)
                    + " WHERE well_id=" + wellID
                    + " AND analy_id=" + analyID
                    + " AND abund=" + SB.DBString(donor);
            nUpdated = stmt.executeUpdate(db.modQuery(sql));
        }
        synchronized (samples)
        {
            for (Sample sample : samples)
                for (Smpdtl smpdtl : sample.getAnalyses())
                    if (smpdtl.getAnalyID() == analyID)
                    {
                        // Only details whose abundance text actually changed notify their
                        // observers.
                        smpdtl.replaceSubjAbund(donor,target);
                        if (smpdtl.hasChanged())
                            smpdtl.notifyObservers();
                    }
        }
        return nUpdated;
    }

    /**
     * Load the lithology intervals for this well.
     *
     * @throws java.sql.SQLException.
     */
    void loadLithIntervals(List<LithBase> lithology,Lithdesc lithdesc) throws
            SQLException
    {
        // Rows are inserted one by one through insertLithInterval into the lithIntervals field in
        // sort-entry order; the LithBase overload notifies observers for each row.
        if (!db.isConnected())
            return;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            LithInterval lithInt;
            String sql = "SELECT top_depth,base_depth,lith_id FROM "
                    + db.DBTableName("SBILITH")
                    + " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next())
            {
                lithInt = new LithInterval(db);
                lithInt.topDepth = rs.getDouble("top_depth");
                lithInt.baseDepth = rs.getDouble("base_depth");
                lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
                assert lithInt.desc != null;
                // Rows read from the table are marked STORED.
                lithInt.status = SbugsStatus.STORED;
                insertLithInterval(lithInt);
            }
            
        }

    }
    /**
     * Load the lithology qualifiers for this well.
     *
     * @throws java.sql.SQLException.
     */
    void loadLithQualifiers(List<LithBase> lithology,Lithdesc lithdesc) throws
            SQLException
    {
        // Qualifiers go through the LithQualifier overload of insertLithInterval, which does not
        // notify.
        if (!db.isConnected())
            return;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql = "SELECT top_depth,type,alignment,plotpos,lith_id FROM "
                    + db.DBTableName("SBQLITH")
                    + " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            LithQualifier lithQual;
            int lithCode;
            while (rs.next())
            {
                lithQual = new LithQualifier(db);
                lithQual.topDepth = rs.getDouble("top_depth");
                // type and alignment are single characters, each the first character of its
                // column.
                lithQual.qType = rs.getString("type").charAt(0);
                lithQual.alignment = rs.getString("alignment").charAt(0);
                lithQual.xPlotPos = rs.getFloat("plotpos");
                // A lith_id of 0 leaves the qualifier without a lithology description.
                lithCode = rs.getInt("lith_id");
                if (lithCode != 0)
                    lithQual.desc = lithdesc.getLithology(lithCode);
                insertLithInterval(lithQual);
            }
        }

    }

    /**
     * Get the database ID for a well with the given code.
     *
     * @param sbdb the database to check.
     * @param code the unique well code.
     * @return the database well id or 0 if there isn't a match.
     * @throws java.sql.SQLException
     */
    private static int getWellID(SBdb sbdb,String code) throws SQLException
    {
        // Connected: looks up WELL_IDENT by exact code. Otherwise searches loaded wells ignoring
        // case. 0 means no match.
        if (sbdb.isConnected())
        {
            String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT")
                    + " WHERE well_code="
                    + SB.DBString(code);
            try (Statement stmt = sbdb.getDatabase().createStatement())
            {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                int id = 0;
                if (rs.next())
                    id = rs.getInt("well_id");
                
                return id;
            }
        }
        else
        {
            Iterator<Well> it = sbdb.getWellIterator();
            while (it.hasNext())
            {
                Well well = it.next();
                if (well.getWellCode().equalsIgnoreCase(code))
                    return well.getWellID();
            }
        }
        return 0;
    }

    /**
     * Store the grain size in the well and set changed state. The contents of
     * the grain size list is copied to the Well's internal list.
     *
     * @param list the list of grain sizes.
     * @throws java.sql.SQLException.
     * @throws SBPermissionException.
     */
    public void storeGrainSize(GrainSizeList list) throws SQLException,
            SBPermissionException
    {
        if (!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));
        // The given list is stored first; the well's own list is then refilled with its contents,
        // so the caller's list object is not kept.
        list.store(db,wellID);
        grainSize.clear();
        grainSize.addAll(list);
        setChanged();
    }

    /**
     * Stores the well's lithology list to the database. The contents of the new
     * list is copied to the Well's internal list.
     *
     * @param newList the new list of {@link LithBase lithology
     * objects}.
     * @throws java.sql.SQLException.
     * @throws SBException.
     */
    public void storeLithology(List<LithBase> newList) throws SQLException,
            SBException
    {
        // All interval and qualifier rows of the well are deleted, then the in-memory list is
        // rebuilt from copies of the new entries, each built with this data model and well ID;
        // lithIntervals must already be loaded.
        if (!canWrite(db,null))
            throw new SBException(getDeniedReason(db,"well",true));
        String sql[] = {
            "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id="
            + wellID,
            "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id="
            + wellID
        };
        try (Statement stmt = db.getDatabase().createStatement();)
        {
            for (String q : sql)
            {
                stmt.executeUpdate(db.modQuery(q));
            }
        }
        lithIntervals.clear();
        LithBase copyObj;
        for (LithBase lithBase : newList)
        {
            copyObj = null;
            if (lithBase instanceof LithInterval)
                copyObj = new LithInterval(db,wellID,(LithInterval) lithBase);
            else
                if (lithBase instanceof LithQualifier)
                    copyObj = new LithQualifier(db,wellID,
                            (LithQualifier) lithBase);
            // Only intervals and qualifiers are expected; with assertions on, any other LithBase
            // type trips the assertion.
            assert (copyObj != null);
            lithIntervals.add(copyObj);
        }
        setChanged();
    }

    /**
     * Get the abbreviations of the analysts with analyses of the given
     * discipline in this well.
     */
    public List<String> getAnalysts(Discipline discID) throws SQLException,
            SBException
    {
        // Distinct analyst IDs with headers of this discipline, each turned into a user
        // abbreviation through db.getUser.
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql = "SELECT distinct (analyst) FROM "
                    + db.DBTableName("ANALY_HDR") + " WHERE disc_id='"
                    + discID.getChar()
                    + "' AND well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            List<String> list = new ArrayList<>();
            while (rs.next())
                list.add(db.getUser(rs.getInt("analyst")).getAbr());
            return list;
        }
    }

    /**
     * Writes the header, then for each requested data type either prints abundance scheme lines
     * (discipline types) or records which sections to write; the sections follow after a blank
     * line in a fixed order, whatever order dataTypes iterates in.
     */
    void writeDEX(FileWriter out, String eol, boolean fullHeader, SimpleDateFormat df, Set dataTypes, char units) throws
            IOException, SQLException, SBException {
        Iterator typeIter = dataTypes.iterator();
        boolean wantCoreData = false;
        boolean wantCasing = false;
        boolean wantLithData = false;
        boolean wantMarkerData = false;
        boolean wantTVDData = false;
        boolean wantTWTData = false;
        header.writeDEX(out, eol, fullHeader, df, units);
        while (typeIter.hasNext()) {
            int columnType = (Integer) typeIter.next();
            char discID = 0;

            // Types 2, 4, 6 and 8 map to a discipline through SBdb.dt2discID; 19, 20, 21, 24, 25
            // and 26 switch on the cores, casing, lithology, markers, TVD and TWT sections. Other
            // values add nothing.
            switch (columnType) {
                case 2:
                case 4:
                case 6:
                case 8:
                    discID = SBdb.dt2discID(columnType);
                    break;
                case 19:
                    wantCoreData = true;
                    break;
                case 20:
                    wantCasing = true;
                    break;
                case 21:
                    wantLithData = true;
                    break;
                case 24:
                    wantMarkerData = true;
                    break;
                case 25:
                    wantTVDData = true;
                    break;
                case 26:
                    wantTWTData = true;
                    break;
            }
            if (discID > 0) {
                Iterator<AnalystHeader> analystIter = this.getAnalystHeaderIterator();
                // abnDiscID is reset for each data type. Within one discipline, headers sharing a
                // scheme print it once and a second, different non-zero scheme throws: schemes 3
                // and 3 give one line, 3 and 5 abort the export.
                int[] abnDiscID = new int[4];
                for (int i = 0; i < 4; i++)
                    abnDiscID[i] = 0;
                while (analystIter.hasNext()) {
                    AnalystHeader h = analystIter.next();
                    if (h.getAbnSchID() > 0 && h.getDiscID() == discID)
                        if (abnDiscID[SBdb.did2i(discID)] != h.getAbnSchID()) {
                            if (abnDiscID[SBdb.did2i(discID)] > 0)
                                throw new SBException("Cannot export multiple analysts with different Abundance Schemes to DEX file");
                            out.write("Abundance scheme ID = ");
                            out.write("" + h.getAbnSchID());
                            out.write(eol + "  Discipline : " + discID + eol);
                            abnDiscID[SBdb.did2i(discID)] = h.getAbnSchID();
                        }
                }
            }
        }
        out.write(eol);
        // Cores, casing, markers and lithology are used directly and must have been loaded; TVD
        // and TWT are skipped when not loaded.
        if (wantCoreData) {
            cores.writeDEX(out, eol, units, this);
        }
        if (wantCasing) {
            casing.writeDEX(out, eol, units);
        }
        if (wantMarkerData) {
            markers.writeDEX(out, eol, units);
        }
        if (wantTVDData && TVD != null) {
            TVD.writeDEX(out, eol, units);
        }
        if (wantTWTData && TWT != null) {
            TWT.writeDEX(out, eol, units);
        }
        if (wantLithData) {
            for (LithBase zone : lithIntervals) {
                zone.writeDEX(out, eol, units);
            }
        }
    }

    void writeText(FileWriter out, int dType, char delim, char units) throws
            IOException, SBException {
        // At least one and at most three decimals: 1234 prints as 1234.0, 1234.56789 as 1234.568.
        DecimalFormat nFormat = new DecimalFormat("#####0.0##");
        switch (dType) {
            case 3:
            case 5:
            case 7:
            case 9:
                // Types 3, 5, 7 and 9: one CRLF-terminated line per comment of the matching
                // discipline with well name, top depth, '-', base depth (the top depth again when
                // there is no base sample), '-', and the text with newlines turned into the
                // delimiter and carriage returns into spaces.
                for (WellInterp in : interps) {
                    for (Biocom comm : in.getComments()) {
                        if (comm.getDiscID() == SBdb.dt2discID(dType))
                            out.write(header.getWellName() +
                                    delim + nFormat.format(comm.getTopSample().getDepth(units)) +
                                    delim +
                                    '-' +
                                    delim +
                                    nFormat.format((comm.getBaseSample() != null) ?
                                            comm.getBaseSample().getDepth(units) :
                                            comm.getTopSample().getDepth(units)) +
                                    delim +
                                    '-' +
                                    delim +
                                    comm.getText().replace('\n', delim).replace('\r', ' ') +
                                    "\r\n");
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                for (WellInterp in : interps) {
                    // Types 10–13: one line per IGD zone of the mapped type, with top depth and
                    // boundary, base depth and boundary, and the zone's text.
                    List<IGDIntervalZone> zones = in.getIGDList(IGDInterval.dType2IGDtype(dType), 0);
                    for (IGDIntervalZone zone : zones) {
                        out.write(
                                header.getWellName() +
                                        delim +
                                        nFormat.format(zone.getTopSample().getDepth(units)) +
                                        delim +
                                        zone.getTopBnd() +
                                        delim +
                                        nFormat.format(zone.getBaseSample().getDepth(units)) +
                                        delim +
                                        zone.getBaseBnd() +
                                        delim +
                                        zone.toString() +
                                        "\r\n");
                    }
                }
                break;
            default:
                // Any other data type is rejected.
                throw new SBException("Export for data type: " + SBdb.dTypeNames[dType] + " is not currently supported");
        }
    }

    void refreshDataRange(int dType, DTMonitor monitor) throws SQLException, SBException {
        // Status starts UNKNOWN; the branches below may merge in the status of loaded items.
        monitor.setStatus(DTMonitor.UNKNOWN);
        List<Double> depths = new ArrayList<Double>();                  // Collection of depths
        String sql = null;
        // True only for the sample-based types, whose fallback query returns the four aggregates
        // maxtop, maxbot, mintop and minbot.
        boolean fourDepths = false;
        switch (dType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 22:
                // Sample-based types collect top and base depths of loaded samples: all samples
                // for type 1, those with data of the discipline for 2–8, those with lithology for
                // 22. Unloaded samples add nothing, which leaves the range to the SQL fallback.
                synchronized (samples) {
                    if (samples.samples != null) {
                        for (Sample sample : samples) {
                            switch (dType) {
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                    if (!sample.hasDisciplineData(SBdb.dt2discID(dType))) continue;
                                    break;
                                case 22:
                                    if (sample.getLithology() == null || sample.getLithology().getLithology().isEmpty())
                                        continue;
                                    break;
                            }
                            if (sample.getBaseDepth() != null) depths.add(sample.getBaseDepth());
                            if (sample.getTopDepth() != null) depths.add(sample.getTopDepth());
                        }
                    }
                }
                switch (dType) {
                    case 1:
                        sql = "SELECT max(top_depth) as maxtop, max(base_depth) as maxbot, " +
                                "min(top_depth) as mintop, min(base_depth) as minbot FROM " +
                                db.DBTableName("samples") +
                                " WHERE well_id=" + wellID;
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        sql = "SELECT max(s.top_depth) as maxtop, max(s.base_depth) as maxbot, " +
                                "min(s.top_depth) as mintop, min(s.base_depth) as minbot FROM " +
                                db.DBTableName("samples") + " s," +
                                db.DBTableName("smpdtl") + " d, " +
                                db.DBTableName("analy_hdr") + " h " +
                                " WHERE s.well_id=" + wellID +
                                " AND s.samp_id=d.samp_id AND s.well_id=d.well_id" +
                                " AND h.disc_id='" + SBdb.dt2discID(dType) + '\'' +
                                " AND h.analy_id=d.analy_id AND h.well_id=s.well_id";
                        break;
                    case 22:
                        sql = "SELECT max(s.top_depth) as maxtop," +
                                "max(s.base_depth) as maxbot, " +
                                "min(s.top_depth) as mintop, " +
                                "min(s.base_depth) as minbot FROM " +
                                db.DBTableName("samples") + " s," +
                                db.DBTableName("sbslith") + " l " +
                                " WHERE s.well_id=" + wellID +
                                " AND s.well_id=l.well_id AND s.samp_id=l.samp_id";
                        break;
                }
                fourDepths = true;
                break;
            case 19:
                // For cores, casing, curves, markers, TVD and TWT the getter loads the data first,
                // and the SQL query only runs when the list yields no depths.
                for (CoredInterval core : getCores().getList()) {
                    depths.add(core.getTopDepth());
                    depths.add(core.getBaseDepth());
                    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), core.status));
                }
                sql = "SELECT min(top_depth) as mintop, max(base_depth) as maxbot FROM " +
                        db.DBTableName("CORES") +
                        " WHERE well_id=" + wellID;
                break;
            case 20:
                for (CasingPoint casingPoint : getCasing().getList()) {
                    depths.add(casingPoint.getDepth());
                    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), casingPoint.status));
                }
                sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("casing") +
                        " WHERE well_id=" + wellID;
                break;
            case 21:
                // Lithology uses its own method, which also counts qualifiers; sql stays null so
                // refreshRange is not called.
                refreshLithologyRange(monitor);
                break;
            case 23:
                for (Curve curve : getCurves().getCurves()) {
                    depths.add(curve.getTopDepth());
                    depths.add(curve.getBaseDepth());
                }
                sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("log_trace") +
                        " WHERE curve_id in(SELECT curve_id FROM " + db.DBTableName("LOG_CURVE") +
                        " WHERE well_id=" + wellID + ")";
                break;
            case 24:
                for (SeismicMarker marker : getMarkers().getList()) {
                    depths.add(marker.getDepth());
                    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), marker.status));
                }
                sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("wellsmark") +
                        " WHERE well_id=" + wellID;
                break;
            case 25:
                for (TVDepth tvd : getTVDlist(false).getList())
                    depths.add(tvd.getDDepth());
                // TVD was filled by getTVDlist(false) just above.
                monitor.setStatus(TVD.getStatus());
                sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot FROM " + db.DBTableName("welltvd") +
                        " WHERE well_id=" + wellID;
                break;
            case 26:
                for (int i = 0; i < getTWTlist().getSize(); i++) {
                    TWTDepth twt = TWT.get(i);
                    depths.add(twt.getDepth());
                }
                sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot FROM " + db.DBTableName("welltwt") +
                        " WHERE well_id=" + wellID;
                break;
            default:
                throw new SBException("No status for data type: " + dType);
        }
        if (sql != null) refreshRange(db, monitor, depths, fourDepths, sql);   // General SQL style query
        // Range still at its unset markers: no data found
        if (monitor.getDepthFrom() > 99990.0 && monitor.getDepthTo() < -99990.0) {
            monitor.setDepthFrom(0);
            monitor.setDepthTo(0);
            monitor.setHasData(false);
        }
    }

    static void refreshRange(SBdb db, DTMonitor monitor, List<Double> depths, boolean hasFourDepths, String sql) throws SQLException {
        // Start values 99999 and 0 let the first depth replace the lower bound: depths 1200, null,
        // 1100, 1500 give 1100 to 1500. null depths are skipped.
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(0);
        boolean hasDataLoaded = false;
        for (Double depth : depths) {
            if (depth != null) {
                hasDataLoaded = true;
                if (depth < monitor.getDepthFrom()) monitor.setDepthFrom(depth);
                if (depth > monitor.getDepthTo()) monitor.setDepthTo(depth);
                monitor.setHasData(true);
            }
        }
        // Only when no loaded depth was found and the model is connected: the range is reset to
        // the marks 99999/−99999 and the query decides.
        if (!hasDataLoaded) if (db.isConnected()) {
            monitor.setDepthFrom(99999.0);
            monitor.setDepthTo(-99999.0);
            monitor.setStatus(DTMonitor.UNKNOWN);

            try (Statement stmt = db.getDatabase().createStatement()){
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    // With four aggregates setDataRanges reads all four columns (told whether the
                    // database is SQLite); with two, mintop and maxbot are used directly. JDBC
                    // getDouble returns 0 for SQL NULL, so a well with no rows gives 0 and 0,
                    // which is reported as no data.
                    if (hasFourDepths)
                        monitor.setDataRanges(rs, "maxtop", "maxbot",
                                "mintop", "minbot",
                                 db.getDBType()==SBdb.DBType.SQLITE);
                    else {
                        monitor.setDepthFrom(rs.getDouble("mintop"));
                        monitor.setDepthTo(rs.getDouble("maxbot"));
                        monitor.setHasData(true);
                        if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                } else
                    monitor.setHasData(false);
            }
        }
    }

    /**
     * Same pattern as refreshRange for lithology: loaded entries first, then the tables. A
     * qualifier has only a top depth, which serves as both ends.
     */
    private void refreshLithologyRange(DTMonitor monitor) throws SQLException, SBException {
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        boolean hasDataLoaded = false;
        // getLithIntervals loads the list if needed; the loop reads the field it filled.
        getLithIntervals();
        for (LithBase lithInt : lithIntervals) {
            hasDataLoaded = true;
            double topDepth = lithInt.topDepth;
            double baseDepth;
            if (lithInt instanceof LithInterval)
                baseDepth = ((LithInterval) lithInt).baseDepth;
            else
                baseDepth = topDepth;
            if (topDepth < monitor.getDepthFrom())
                monitor.setDepthFrom(topDepth);
            if (baseDepth > monitor.getDepthTo())
                monitor.setDepthTo(baseDepth);
            monitor.setHasData(true);
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), lithInt.status));
        }
        // Only when the loaded list is empty and the model is connected. Interval rows give min
        // top and max base; the qualifiers' minimum top then widens the range in either direction,
        // and the 0–0 test marks an empty result.
        if (!hasDataLoaded) {
            if (db.isConnected()) {
                monitor.setHasData(false);
                String sql = "SELECT min(top_depth) as mintop,max(base_depth) as maxbot FROM " + db.DBTableName("sbilith") + " b WHERE well_id=" + wellID;
                try (Statement stmt = db.getDatabase().createStatement()){
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        monitor.setDepthFrom(rs.getDouble("mintop"));
                        monitor.setDepthTo(rs.getDouble("maxbot"));
                        monitor.setHasData(true);
                        if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                    // Second query on the same statement, after the first result set has been
                    // read.
                    sql = "SELECT min(top_depth) as mintop FROM " + db.DBTableName("sbqlith") + " b WHERE well_id=" + wellID;
                    rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        double mintop = rs.getDouble("mintop");
                        if (mintop < monitor.getDepthFrom())
                            monitor.setDepthFrom(mintop);
                        if (mintop > monitor.getDepthTo())
                            monitor.setDepthTo(mintop);
                        monitor.setHasData(true);
                        if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                }
            }
        }
    }
       
    /**
    *  deleteWell - drastic!
    */
    static void deleteWell(SBdb sbdb, String wellCode) throws SQLException, SBException {

	// Get wellID
	if (wellCode.isEmpty()){
	    // An empty code returns without touching the database.
	    return;
	}
	int id = 0;
	// The well ID is looked up by code; the deletes below clear dependent tables first and the
	// identifying rows last (WELL_IDENT_ACL, WELL_IDENT, then WELLS by code). Nothing is committed
	// here.
	String sql = "SELECT well_id FROM "+sbdb.DBTableName("well_ident")+" WHERE well_code="+SB.DBString(wellCode);
	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
	    if (rs.next())
		id = rs.getInt("well_id");
	    
            // SBSSR
	    sql = "DELETE FROM "+sbdb.DBTableName("SBSSR")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

            // BCMMNTS
            sql = "DELETE FROM "+sbdb.DBTableName("BCMMNTS")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

	    // imageSet_id - find image_set_id, then delete
	    sql = "SELECT image_set_id FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id+" AND image_set_id IS NOT NULL";
	    // Image set IDs are read before the TAXONOCC rows holding them are deleted; each set is
	    // then deleted with the well-type check.
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    List<Integer> setids = new LinkedList<>();
	    while(rs.next()){
		setids.add(rs.getInt("image_set_id"));
	    }
	    
	    sql = "DELETE FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    for (Integer setid:setids){
		ImageSet.deleteWithTypeCheck(sbdb, setid, id); // must be well type
	    }

	    // TAXONOCC no image_set_id
	    sql = "DELETE FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // SMPDTL
	    sql = "DELETE FROM "+sbdb.DBTableName("SMPDTL")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    
	    // IGD
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

	    // IGD_LSTRAT idents
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_LSTRAT")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IGD_ENV idents
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_ENV")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // SQPICK idents
	    sql = "DELETE FROM "+sbdb.DBTableName("SQPICK")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // INTCMMNTS 
	    sql = "DELETE FROM "+sbdb.DBTableName("INTCMMNTS")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IGD_HDR
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // LOCNODE
	    
	    sql = "DELETE FROM "+sbdb.DBTableName("LOCNODE")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // LOC
	    sql = "DELETE FROM "+sbdb.DBTableName("LOC")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // FAULTS
            sql = "DELETE FROM "+sbdb.DBTableName("FAULTS")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBILITH
            sql = "DELETE FROM "+sbdb.DBTableName("SBILITH")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // SBQLITH
            sql = "DELETE FROM "+sbdb.DBTableName("SBQLITH")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBGS
            sql = "DELETE FROM "+sbdb.DBTableName("SBGS")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IPS_BATHY
            sql = "DELETE FROM "+sbdb.DBTableName("IPS_BATHY")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBWLMB
	    if (!sbdb.sbwlIsView){
                // SBWLMB is only deleted from when the data model reports it is not a view.
                sql = "DELETE FROM "+sbdb.DBTableName("SBWLMB")+" WHERE well_id ="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));
	    }
            
	    // ANALY_HDR
	    sql = "DELETE FROM "+sbdb.DBTableName("ANALY_HDR")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // IGD_COLMAP
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_COLMAP")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // IGD_HDR
            sql = "DELETE FROM "+sbdb.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
 	    
	    // SBSLITH
	    sql = "DELETE FROM "+sbdb.DBTableName("SBSLITH")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

	    // EVENTS
	    sql = "DELETE FROM "+sbdb.DBTableName("EVENTS")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // SAMPLES
	    sql = "DELETE FROM "+sbdb.DBTableName("SAMPLES")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // CASING
	    sql = "DELETE FROM "+sbdb.DBTableName("CASING")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // CORES
	    sql = "DELETE FROM "+sbdb.DBTableName("CORES")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // CORESHIFT
	    sql = "DELETE FROM "+sbdb.DBTableName("CORESHIFT")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // Core image IDs are collected into a set, where repeats collapse, before the
            // COREIMAGE rows go; each image is then deleted through the data model.
            HashSet<Integer> imageDeletions = new HashSet<>();

	    // COREIMAGE
	    sql = "SELECT image_id FROM "+sbdb.DBTableName("COREIMAGE")+" WHERE well_id="+id;
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    while (rs.next()) {
                int imageID = rs.getInt("image_id");
                imageDeletions.add(imageID);
            }
            
	    sql = "DELETE FROM "+sbdb.DBTableName("COREIMAGE")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
            for (Iterator<Integer> itr = imageDeletions.iterator(); itr.hasNext();) {
                sbdb.deleteImage(itr.next());
            }
            imageDeletions.clear();
	    
            // WELLSMARK
	    sql = "DELETE FROM "+sbdb.DBTableName("WELLSMARK")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // WELLTVD
            sql = "DELETE FROM "+sbdb.DBTableName("WELLTVD")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // TVDHDR
            sql = "DELETE FROM "+sbdb.DBTableName("TVDHDR")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // WELLTWT
            sql = "DELETE FROM "+sbdb.DBTableName("WELLTWT")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // LOG_CURVE linked to LOG_TRACE
	    sql = "SELECT curve_id FROM "+sbdb.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    // A second statement runs the LOG_TRACE deletes because JDBC closes a statement's current
	    // ResultSet when that statement executes again, and rs is still being read.
	    try (Statement curveStmt = sbdb.getDatabase().createStatement()) {
	    while(rs.next()){
		int curveID = rs.getInt("curve_id");
		sql = "DELETE FROM "+sbdb.DBTableName("LOG_TRACE")+" WHERE curve_id="+curveID;
		curveStmt.executeUpdate(sbdb.modQuery(sql));
	    }
	    }
	    sql = "DELETE FROM "+sbdb.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

            // INTERVAL_LOG_TRACE
            sql = "DELETE FROM "+sbdb.DBTableName("INTERVAL_LOG_TRACE")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

	    // SBCHARTS with SBCHCLIN and SBCHPANL foreign keys
	    if (id > 0){
		sql = "SELECT chart_id FROM "+sbdb.DBTableName("SBCHARTS")+" WHERE well_id="+id;
		rs = stmt.executeQuery(sbdb.modQuery(sql));
		// A second statement again: each chart's SBCHCLIN, SBCHPANL and SBLOGTRC rows are deleted
		// while rs is being read, and the SBCHARTS rows afterwards. This block only runs when a
		// well ID was found.
		try (Statement chartStmt = sbdb.getDatabase().createStatement()) {
		while(rs.next()){
		    int chartID = rs.getInt("chart_id");
		    sql = "DELETE FROM "+sbdb.DBTableName("SBCHCLIN")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		    sql = "DELETE FROM "+sbdb.DBTableName("SBCHPANL")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		    sql = "DELETE FROM "+sbdb.DBTableName("SBLOGTRC")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		}
		}
		sql = "DELETE FROM "+sbdb.DBTableName("SBCHARTS")+" WHERE well_id ="+id;
		stmt.executeUpdate(sbdb.modQuery(sql));

	    }

            // CHTPREF_BLK
            sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_BLK")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTPREF_CHT
            sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_CHT")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTPREF_SCH - detach from the well
            sql = "UPDATE "+sbdb.DBTableName("CHTPREF_SCH")+" set well_id=NULL WHERE well_id="+id;
            // CHTPREF_SCH rows are kept and only detached from the well by setting well_id to
            // NULL.
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTMBR
            sql = "DELETE FROM "+sbdb.DBTableName("CHTMBR")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTBLOCK
            if (sbdb.hasChartBlockWellID()){
                // CHTBLOCK is only touched when the data model reports that it has a well_id
                // column.
                sql = "DELETE FROM "+sbdb.DBTableName("CHTBLOCK")+" WHERE well_id="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));              
            }

	    // WELL_IDENT_ACL
	    sql = "DELETE FROM "+sbdb.DBTableName("WELL_IDENT_ACL")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // WELL_IDENT
	    sql = "DELETE FROM "+sbdb.DBTableName("WELL_IDENT")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // WELLS
	    sql = "DELETE FROM "+sbdb.DBTableName("WELLS")+" WHERE well_code ="+SB.DBString(wellCode);
	    // WELLS is keyed by code, not by ID.
	    stmt.executeUpdate(sbdb.modQuery(sql));
	}
    }
	
    // Load verbatim list of Well_Master fields
    static void loadWellMasterFields(SBdb sbdb, List wellMasterFields) throws SQLException {
	// Only when the data model has a WELLS_MASTER table: the JDBC metadata column names for that
	// table in the model's schema are appended as the driver reports them.
	if (sbdb.hasWellsMaster){
	    DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
	    String schema = sbdb.getSchema();
	    ResultSet rs = meta.getColumns(null, schema, "WELLS_MASTER", null);
	    while (rs.next()) {
		wellMasterFields.add(rs.getString("COLUMN_NAME"));
	    }
	    rs.close();
	}
    }

    // static function to get well name from well id
    static String getName(SBdb sbdb, int wellID) throws SQLException{
	String wellName = null;
	if (wellID > 0){
	    // Joins WELL_IDENT to WELLS on the code to get the name; null when wellID is not positive
	    // or no row matches.
	    String sql = "SELECT w.well_name FROM "+sbdb.DBTableName("WELL_IDENT")+" v, "+sbdb.DBTableName("WELLS")+" w "+
		" WHERE v.well_id="+wellID+ " AND v.well_code=w.well_code";
            
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()){
                    wellName = rs.getString("well_name");
                }
            }
	}
	return wellName;
    }
    
    // Generate a valid well code from a well name.
    public static String makeCode(String name){

	String code = "";
	// Letters, digits, '-' and '_' are kept, '/' becomes '-', everything else is dropped, and the
	// result is upper-cased: "Well 12/3-a" gives "WELL12-3-A".
	for (int i=0; i<name.length(); i++){
	    char c = name.charAt(i);
	    if (Character.isLetterOrDigit(c)){
		code = code+c;
	    } else if ((c=='-')||(c=='_')){
		code = code + c;
	    } else if (c=='/'){
		code = code+"-";
	    }
	}
	code = code.toUpperCase();
        
        // A code longer than 25 characters is cut to its first 24 and a warning printed.
        if (code.length()>25){
            code = code.substring(0, 24);
            System.out.println("Warning: well code truncated");
        }
	return code;
    }
    
    public void deleteCoredInterval(CoredInterval coredInterval) throws SQLException, SBException, SBPermissionException {
        // Single-interval delete through the loaded cores; no audit line is written here.
        if (!canWrite(db)) throw new SBPermissionException(getDeniedReason(db, "well", true));
        cores.delete(wellID, coredInterval);
    }


    // Make a list of the abnormality schemes of the analyst headers in a well
    public LinkedList<Integer> getAbnSchemeList() throws SQLException {
        // One entry per analyst header, in header order, with zeros and repeats included.
        LinkedList abnSchemeList = new LinkedList<>();
        Well well = this;
        Iterator itAn = well.getAnalystHeaderIterator();
        while (itAn.hasNext()){
            AnalystHeader anHdr = (AnalystHeader) itAn.next();
            abnSchemeList.add(anHdr.getAbnSchID());
        }
        return abnSchemeList;
    }

    // Make a list of the environment schemes that have proximal data in a well
    public LinkedList<Integer> getEnvSchemeList() throws SQLException, SBException {
        LinkedList envSchemeList = new LinkedList<>();
        Well well = this;
        Iterator itAn = well.getAnalystHeaderIterator();
        while (itAn.hasNext()){
            boolean schemeHasData = false;
            AnalystHeader anHdr = (AnalystHeader) itAn.next();
            // Loads analyses if needed; a header counts when any of its details has a proximal
            // value above 0, and its environment scheme ID is then added, repeats included.
            List <Smpdtl> items = well.getAnalyses (anHdr.getDiscID(), anHdr.getAnalyst(), anHdr.getAnalyNumber());
            for (Smpdtl dtl : items){
                if (dtl.getProximal() > 0){
                    schemeHasData = true;
                    break;
                }
            }
            if (schemeHasData){
                envSchemeList.add(anHdr.getEnvSchID());
            }
        }
        return envSchemeList;
    }
                
    public void insertLithInterval(LithBase newLith) {
        insertLithInterval(newLith, true);
    }
    
    /**
     * Inserts in sort-entry order: the scan stops at the first entry sorting after the new one, so
     * equal entries keep their insertion order. With A < B < C and a new entry equal to B, it goes
     * between B and C. setChanged is not called here.
     */
    public void insertLithInterval(LithBase newLith, boolean notify) {
        // The interval list is loaded on first use. A load failure is only printed, not rethrown,
        // and the insert is skipped.
        if (lithIntervals == null) {
            try {
                getLithIntervals();
            } catch (Exception e) {
                System.out.println("Exception in add lith interval: " + e.getMessage());
                return;
            }
        }
        int insertPoint = 0;
        for (LithBase lith : lithIntervals) {
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                break;
            }
            insertPoint++;
        }
        lithIntervals.add(insertPoint, newLith);
        if (notify) {
            notifyObservers(newLith);
        }
    }  
 
    /**
     * Same ordered insert for qualifiers, without any notification; LithQualifier arguments select
     * this overload.
     */
    public void insertLithInterval(LithQualifier newLith) {
        if (lithIntervals == null) {
            try {
                getLithIntervals();
            } catch (Exception e) {
                System.out.println("Exception in add lith interval: " + e.getMessage());
                return;
            }
        }
        int insertPoint = 0;
        for (LithBase lith : lithIntervals) {
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                break;
            }
            insertPoint++;
        }
        lithIntervals.add(insertPoint, newLith);
    }
    
    public SbugsEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException  {
        if (!canWrite(db, null)){
            throw new SBException(getDeniedReason(db, "delete lithology", "well", true));
        }
        // An edit with no new entry is a delete; doEdit applies it at once and the edit is
        // returned so it can be undone.
        LithBaseEdit edit = new LithBaseEdit(lithBase, null);
        edit.doEdit();
        return edit;
    }

    void deleteLithIntervals() throws SQLException{
	// Deletes the interval rows of the well, then empties the in-memory list.
	String sql = "DELETE FROM "+db.DBTableName("SBILITH")+" WHERE well_id="+wellID;
	try (Statement stmt = db.getDatabase().createStatement()) {
	    stmt.executeUpdate(db.modQuery(sql));
	}
        lithIntervals.clear();
        setChanged();
    }

    public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException, SBException {
        // Permission is checked only when connected; offline the entries are only removed from
        // memory.
        if (db.isConnected() && !canWrite(db, null)){
            throw new SBException (getDeniedReason(db, "delete lithology intervals", "well", true));
        }
        Statement stmt = (db.isConnected()?db.getDatabase().createStatement():null);
        try {
	for (LithBase base:bases){
            if (stmt != null){
                base.delete (wellID, stmt); 
            }
	    // Each entry is deleted in the database before its removal from the list is checked, so an
	    // entry not in the list is already deleted when the exception is raised.
	    if (!lithIntervals.remove(base)){
		throw new IllegalArgumentException ("Attempt to remove lithology which was not in well: "+base);
	    }
        }
        } finally {
        // The statement is closed in finally whether or not a delete failed.
        if (stmt != null){
            stmt.close();
        }
        }
        setChanged();
    }
 
    public double getDepth (Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException{

	// The sample's type decides, from the two flags, whether its depth is corrected; corrected
	// depths are computed in base units and converted to the requested unit with
	// DepthUtils.convFromM, while uncorrected ones are converted by the sample itself.
	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return DepthUtils.convFromM(getCorrectedDepth(sample.getDepth()), units);
        } else {
            return sample.getDepth(units);
        }
    }

    /**
     * Same choice without unit conversion.
     */
    public double getDepth (Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException{
	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return getCorrectedDepth(sample.getDepth());
        } else {
            return sample.getDepth();
        }
    }

    public double getSampleTopDepth (Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {

	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            // The top or base depth has to be present when the sample is corrected, since
            // doubleValue is called on it.
            return DepthUtils.convFromM(getCorrectedDepth(sample.getTopDepth().doubleValue()), units);
        } else {
            return sample.getTopDepth(units);
        }
    }

    public double getSampleBaseDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
	    if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return DepthUtils.convFromM(getCorrectedDepth(sample.getBaseDepth().doubleValue()), units);
        } else {
            return sample.getBaseDepth(units);
        }
    }

    public double getCorrectedDepth (double depth) throws SQLException{
        // Only wells of header type 'W' use the core shift; others return the depth unchanged. The
        // shift is loaded on first use.
        if (header.getType()!='W'){
            return depth;
        }
	return getCoreShift().getCorrectedDepth(depth);
    }

    /**
     * Merges casing points from another source: points whose sort entry already exists here are
     * skipped, others are built with both data models and this well ID and added. Casing observers
     * are notified once at the end.
     */
    void storeCasing(SBdb sourceDb, Casing wsCasing) throws SQLException, SBException{

	getCasing();
	for (CasingPoint wsCasingPoint:wsCasing.getList()){

	    boolean found = false;
	    for (CasingPoint dbCasingPoint:casing.getList()){
		if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())){
		    found = true;
		    break;
		}
	    }
	    if (!found){
		this.casing.add(new CasingPoint(db, sourceDb, wellID, wsCasingPoint));
	    }
	}
	casing.notifyObservers();
    }

    public void setSampleAge(Sample sample, int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio) throws SBPermissionException, SQLException{
	if (!canWrite(db, null)){
	    throw new SBPermissionException(getDeniedReason(db, "well", true));
	}
	// The sample must belong to this well; the age is then set in memory and stored.
	synchronized(samples){
	    if (!samples.samples.contains(sample)){
		throw new IllegalStateException ("Attempt to edit sample not in well: "+sample.toString());
	    }
	}
	// update sample age and save
	sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
	sample.storeAge(wellID, interpID);
    }

    void storeTVD(SBdb ws,TVDList wsTVDList) throws SQLException, SBException
    {
    	// Loads the actual TVD list, then adds each incoming depth not already present within
    	// 0.0029 by getDDepth: an existing 1000.000 with an incoming 1000.002 is skipped, 1000.003
    	// is added.
    	getTVDlist(false);
    	for(TVDepth wsTVDepth:wsTVDList.getList())
    	{
    		boolean found=false;
    		for(TVDepth dbTVDepth:TVD.getList())
    		{
    			if(Math.abs(dbTVDepth.getDDepth()-wsTVDepth.getDDepth())<0.0029f)
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			TVD.add(new TVDepth(wsTVDepth), wellID);
    	}
    }
    
    void storeTWT(SBdb ws,TWTList wsTWTList) throws SQLException, SBException
    {
    	// Same tolerance rule for TWT depths; no observers are called here.
    	getTWTlist();
    	for(TWTDepth wsTWTDepth:wsTWTList.getList())
    	{
    		boolean found=false;
    		for(TWTDepth dbTWTDepth:TWT.getList())
    		{
    			if(Math.abs(dbTWTDepth.getDepth()-wsTWTDepth.getDepth())<0.0029f)
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			TWT.add(new TWTDepth(wsTWTDepth));
    	}
    }

    void storeCores(SBdb ws,Cores wsCores) throws SQLException, SBException
    {
    	// Cores are matched by sort entry; new ones are built with both data models and this well
    	// ID, and observers are notified once at the end.
    	getCores();
    	for(CoredInterval wsCore:wsCores.getList())
    	{
    		boolean found=false;
    		for(CoredInterval dbCore:cores.getList())
    		{
    			if(dbCore.getSortEntry().equals(wsCore.getSortEntry()))
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			cores.add(new CoredInterval(db,ws,wellID,wsCore));
    	}
		  cores.notifyObservers();
    }

    void storeCoreshift(SBdb ws,Coreshift wsCoreshift) throws SQLException
    {
    	// When no core shift is loaded, the new Coreshift is built from the incoming one alone,
    	// without first reading this well's stored shifts; otherwise each incoming depth/shift
    	// pair is added. Either way the result is stored for this well.
    	if(coreShift==null)
    	{
	    	coreShift=new Coreshift(db,wsCoreshift);
    	}
    	else
    	{
    		for(int i=0;i<wsCoreshift.getSize();i++)
    		{
    			Coreshift.CoreShiftDepth d=wsCoreshift.get(i);
    			coreShift.add(wellID,d.depth,d.shift);
    		}
    	}
    	coreShift.store(wellID);
    }
    
    void storeMarkers(SBdb ws,Markers wsMarkers) throws SQLException, SBException
    {
    	// Markers are matched by sort entry; new ones are copied in and observers notified once at
    	// the end.
    	getMarkers();
		for(int i=0;i<wsMarkers.getSize();i++)
		{
			SeismicMarker wsMarker=wsMarkers.get(i);
    		boolean found=false;
    		for(int j=0;j<markers.getSize();j++)
			{
    			SeismicMarker dbMarker=markers.get(j);
    			if(dbMarker.getSortEntry().equals(wsMarker.getSortEntry()))
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			markers.add(new SeismicMarker(db, ws, wellID, wsMarker));
    	}
		markers.notifyObservers();
    }
    
    /**
     * Compares the interval with every other loaded interval (by identity, so the interval itself
     * is skipped) in whole thousandths truncated toward zero: 1234.5678 becomes 1234567.
     * SB.checkOverlap's exception is rethrown with the conflicting interval appended.
     */
    void checkLithInterval(LithInterval lithInt) throws InvalidFieldException
    {
		for(LithBase l:lithIntervals)
		{
			if(l instanceof LithInterval)
			{
				LithInterval i=(LithInterval)l;
				if(i!=lithInt)
				{
					int nzTD=(int)(i.getTopDepth()*1000.0);
					int nzBD=(int)(i.getBaseDepth()*1000.0);
					int cTD=(int)(lithInt.getTopDepth()*1000.0);
					int cBD=(int)(lithInt.getBaseDepth()*1000.0);
					try
					{
						SB.checkOverlap(nzTD,nzBD,cTD,cBD);
					} catch (SBException sbe)
					{
						throw new InvalidFieldException(sbe.getMessage()+i);					
					}
				}
			}
		}
    }
    
    void storeLithology(SBdb ws,List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException
    {
    	// Ensures the list is loaded. Intervals are merged first, skipping those with an equal
    	// sort entry and checking the rest for overlap, and qualifiers second, so an overlap error
    	// stops the method before any qualifier is added.
    	getLithIntervals();
    	
		for(LithBase wsLith:wsLiths)
		{
			// Anything that is not a qualifier is treated as a LithInterval.
			if(!(wsLith instanceof LithQualifier))
			{
				boolean found=false;
				LithInterval wsLithInterval=(LithInterval)wsLith;
				for(LithBase dbLith:lithIntervals)
				{
					if(dbLith instanceof LithQualifier)
						continue;
					
					if(dbLith.getSortEntry().equals(wsLithInterval.getSortEntry()))
					{
						found=true;
						break;
					}
				}
				if(!found)
				{
					try
					{
						checkLithInterval(wsLithInterval);
					} catch (InvalidFieldException e)
					{
						throw new InvalidFieldException("Error storing interval: "+wsLithInterval+": "+e.getMessage()+
								"\nCheck for overlapping intervals.");										
					}
					// Each new interval goes in through the notifying overload.
					insertLithInterval(new LithInterval(db,wellID,wsLithInterval));
				}
			}
		}
		
		for(LithBase wsLith:wsLiths)
		{
			if(wsLith instanceof LithQualifier)
			{
				LithQualifier wsQual=(LithQualifier)wsLith;
				boolean found=false;
				for(LithBase dbLith:lithIntervals)
				{
					if(!(dbLith instanceof LithQualifier))
						continue;
					
					LithQualifier dbQual=(LithQualifier)dbLith;
					
					// A qualifier counts as present only when sort entry, lithology code,
					// alignment, type and plot position all match.
					if(dbQual.getSortEntry().equals(wsQual.getSortEntry()) && 
						dbQual.getLithCode()==wsQual.getLithCode() &&
						dbQual.alignment==wsQual.alignment &&
						dbQual.qType==wsQual.qType &&
						wsQual.xPlotPos==dbQual.xPlotPos)
					{
						found=true;
						break;
					}
				}
				if(!found)
				{
					insertLithInterval(new LithQualifier(db,wellID,wsQual));
				}
			}
		}

		// One more notification with the first incoming entry, only when the incoming list was
		// non-empty.
		if(wsLiths.size()>0)
		{
			setChanged();
			notifyObservers(wsLiths.get(0));
		}
    }
    
    /**
     * Get the coreshift, loading it first if necessary
     * @return The coreshift
     * @throws SQLException
     */
    public Coreshift getCoreShift() throws SQLException
    {
    	// Loaded on first call and reused afterwards.
    	if(coreShift==null)
    		coreShift=new Coreshift(db,wellID);
    	return coreShift;
   }
    
    /**
     * Update the coreshift data
     * @param coreshift A new {@link Coreshift}
     * @throws SQLException
     * @throws SBPermissionException 
     */
    public void updateCoreShift(Coreshift coreshift) throws SQLException, SBPermissionException
    {
    	// The update goes to the loaded coreShift field, so getCoreShift must have run.
    	if(!canWrite(db))
    		throw new SBPermissionException(getDeniedReason(true));
    	coreShift.update(wellID,coreshift);
    }
    
    /**
     * Get the core number in which a particular depth falls
     * @param depth Depth 
     * @return Core number  or empty string if not in a cored interval
     */
    public String getCoreNumber(double depth)
    {
    	// Only answers when cores are loaded. The scan expects cores ordered by depth and stops
    	// after the first core whose base lies below the depth. With cores 100–110 (#1) and
    	// 110–120 (#2), depth 110 matches core 1, continues because its base is not below 110,
    	// then matches core 2, which is returned.
    	if(cores!=null)
    	{
    		CoredInterval foundCore=null;
    		for(CoredInterval core:cores.getList())
    		{
    			if(core.getTopDepth()<=depth && core.getBaseDepth()>=depth)
    				foundCore=core;
    			if(core.getBaseDepth()>depth)
    				break;
    		}
    		return foundCore!=null?((CoredInterval)foundCore).getCorenum():"";
    	}
    	return "";
    }
    
    /**
     * Indicate that all sample analyses have been loaded for this well
     */
    void setAnalysesLoaded()
    {
		// After this, loadAnalyses and getAnalyses skip the query and refreshAnalyses no longer
		// returns early.
		analysesLoaded=true;
    }
    
    /**
     * Get the curves for this well
     */
    public Curves getCurves() throws SQLException
    {
    	// Built on first call with this well.
    	if(curves==null)
    		curves = new Curves(db,this);
            
    	return curves;
    }
    
    /**
     * Add a curve to the database. 
     * @param curve A {@link Curve}
     * @throws SBPermissionException
     * @throws SQLException
     * @throws SBException
     */
    public void addCurve(Curve curve) throws SBPermissionException, SQLException, SBException
    {
    	if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));			
        
        // Uses the curves field, so getCurves must have run.
        curves.add(db,getWellID(),curve);
    }

    /**
     * Delete a Collection of curves from the database
     * @param toDelete A Collection of {@link Curve Curves}
     * @throws SBPermissionException
     * @throws SQLException
     */
    public void deleteCurves(Collection<Curve> toDelete) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        // Curves are deleted first; audit lines, one per curve, are only written when connected.
        curves.delete(db,toDelete);
        if(db.isConnected())
        for(Curve curve:toDelete)
            db.updateAuditTrail("LOG_CURVE","DELETE "+curve.getAbr()+" from "+this.toString()+" ["+wellID+"]");
    }

    /**
     * Update the database with new curve comment.
     * @param curve 
     * @param comment A new comment
     * @throws SBPermissionException 
     * @throws SQLException 
     */
    public void updateCurve(Curve curve,String comment) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        // Refuses curves not in this well's loaded list.
        if(!curves.getCurves().contains(curve))
            throw new IllegalArgumentException("Attempt to update Curve in wrong well");
            
        curve.updateComments(comment,db);
    }
    
    /**
     * Delete rows from a Curve
     * @param curve
     * @param rowsToDelete
     * @throws SBPermissionException 
     * @throws SQLException 
     */
    public void updateCurve(Curve curve,List<Curve.CurveValue>rowsToDelete) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        if(!curves.getCurves().contains(curve))
            throw new IllegalArgumentException("Attempt to update Curve in wrong well");
            
        curve.deleteRows(db,rowsToDelete);
    }
    
    /**
     * Notify observers that the well data has been changed 
     */
    public void setDataChanged()
    {
        // Only sets the changed flag; observers are called separately.
        setChanged();
    }    
    
    /**
     * Merge the donor sample into the target sample, in the database and in memory
     */
    public void mergeSamples(Sample donor,Sample target) throws SQLException, SBException, SBPermissionException
    {
    	synchronized(samples)
    	{
    		// Database first, under the sample lock: the donor's rows are moved or removed and the
    		// donor sample deleted; only then does the target take over the donor's analyses in
    		// memory and the donor leave the set.
    		mergeSamplesDB(donor,target);
    		
    		target.mergeAnalyses(donor);
    		
    		samples.samples.remove(donor);
    	}
    	// Loaded interpretations then switch their references from donor to target; interps must
    	// be loaded here.
    	for(WellInterp wellInterp:interps)
    		wellInterp.mergeSamples(donor, target);
   
    	setChanged();
    }
    
    private void mergeSamplesDB(Sample donor,Sample target) throws SQLException, SBException, SBPermissionException
    {
    	try(Statement stmt=db.getDatabase().createStatement())
        {
        	// Permission is checked on the statement used for every move.
        	if(!canWrite(db,stmt))
        		throw new SBPermissionException(getDeniedReason(db,"well",true));
	        
	        // SMPDTL rows are copied under the target ID before TAXONOCC rows move, and the
	        // donor's SMPDTL rows are deleted only afterwards, so at each step every moved
	        // occurrence row has a detail row for its sample.
	        String sql="INSERT INTO " + db.DBTableName("SMPDTL") +
	        " (well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,"
	        + "fine,notes,proximal,distal,"+Audit.sqlFieldString()+")"+
	        " SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren,fov,weight,coarse,medium,"
	        + "fine,notes,proximal,distal,"+ Audit.sqlFieldString()+
	        " FROM "+(db.DBTableName("SMPDTL")+ " WHERE samp_id=" + donor.getSampID()+
	        " AND well_id="+wellID); 
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("TAXONOCC" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="DELETE FROM "+db.DBTableName("SMPDTL")+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        // Every table that refers to a sample is repointed from donor to target: top and base
	        // IDs of IGD, IGD_ENV and IGD_LSTRAT, upper and lower IDs of BCMMNTS, and samp_id of
	        // EVENTS, SQPICK, FAULTS, SBSLITH and SBSSR.
	        sql="UPDATE "+db.DBTableName("IGD" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));

	        sql="UPDATE "+db.DBTableName("IGD_ENV" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD_ENV")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("IGD_LSTRAT" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD_LSTRAT")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("BCMMNTS" )+
	        " SET usamp_id="+target.getSampID()+" WHERE usamp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("BCMMNTS" )+
	        " SET lsamp_id="+target.getSampID()+" WHERE lsamp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("EVENTS" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        	        
	        sql="UPDATE "+db.DBTableName("SQPICK" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("FAULTS" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("SBSLITH" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("SBSSR" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
        }
        
        // The donor sample is deleted after the statement is closed, then an audit line records
        // the merge.
        donor.delete(wellID);
        db.updateAuditTrail("SAMPLE","MERGE "+donor+" with "+target+" in "+this.toString()+
        		" ["+wellID+"]");
    }  
    
    /**
     * Check for overlaps in the data for the two given samples (used for merging samples)
     * @param sample1 Sample 1
     * @param sample2 Sample 2
     * @return A message iff there is an overlap, otherwise null
     * @throws SQLException 
     */
    public String mergeSampleCheckConflicts(int sample1,int sample2) throws SQLException
    {
    	// Each check self-joins one table for rows of both samples that share a key (analysis,
    	// interpretation, type and so on) and returns a reason at the first hit; null means no
    	// table conflicts. Both samples holding SMPDTL rows with analy_id 7 returns the "same
    	// suite" message.
    	try(Statement stmt=db.getDatabase().createStatement())
    	{
    		String table=db.DBTableName("SMPDTL");
    		// Check analyses
    		String sql="SELECT d1.samp_id FROM " + table + " d1,"+table+" d2"+
	        	" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
	        	" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    			" AND d1.analy_id=d2.analy_id";
    		ResultSet rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain analyses from the same suite";
    		
    		// Check interpretations
    		table=db.DBTableName("IGD");
    		sql="SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2" + 
    				" FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.top_id="+sample1+" AND d2.top_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.igd_type=d2.igd_type"+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		// Only the first matching IGD row is examined; biozone intervals conflict only when
    		// both use the same scheme.
    		if(rs.next())
    		{
    			int igdType=rs.getInt("igd_type");
    			int schID1=rs.getInt("sch_id1");
    			int schID2=rs.getInt("sch_id2");
    			
    			// type 4: biozone intervals
    			if(igdType!=4)
    				return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
    			else if(schID1==schID2)
    				return "Both samples contain biozone intervals of the same scheme.";
    		}
    		
    		table=db.DBTableName("IGD_LSTRAT");
    		sql="SELECT d1.top_id FROM " + table + " d1," + table + " d2" +
    				" WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 +
    				" AND d1.well_id=" + wellID + " AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs = stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain Lithostratigraphy intervals";
    		
    		table=db.DBTableName("IGD_ENV");
    		sql="SELECT d1.top_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.top_id="+sample1 + " AND d2.top_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.interp_id=d2.interp_id" +
    				" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain palaeoenvironments of the same type";
    		
    		
    		table=db.DBTableName("BCMMNTS");
    		sql="SELECT d1.usamp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.usamp_id="+sample1 + " AND d2.usamp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id" +
    				" AND d1.analyst=d2.analyst";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain comments of the same analyst";
    	
    		table=db.DBTableName("EVENTS");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id" +
    				" AND d1.ev_id=d2.ev_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain the same events";
    		
    		table=db.DBTableName("FAULTS");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain fault data";
    	
    		// Sample lithology and sample age rows conflict whenever both samples have any.
    		table=db.DBTableName("SBSLITH");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sample lithologies";
    	
    		table=db.DBTableName("SBSSR");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sample age data";
    	
    		table=db.DBTableName("SQPICK");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sequence pick data";
        }
    	
    	return null;
    }

    /** Test if this well has any depth-based data */
    public boolean hasDepthData() throws SQLException {
        // Disconnected models report no data. Each table is probed for any row of the well,
        // stopping at the first hit.
        boolean has = false;
        if (!db.isConnected())
            return false;
        try (Statement stmt = db.getDatabase().createStatement()) {
            String[] tabList = new String[] {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT", "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK", "WELLTVD", "WELLTWT"};
            ResultSet rs;
            for (String table : tabList) {
                String sql = "SELECT well_id FROM " + db.DBTableName(table) + " WHERE well_id=" + wellID;
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    has = true;
                    break;
                }
            }
            return has;
        }
    }

    /** Change the depth units for all depth-based data in this well */
    public void updateDepthUnits() throws SQLException, SBException {
        try ( Statement stmt = db.getDatabase().createStatement()) {
            // Header unit 'F' divides by 0.3048 and any other unit multiplies: 1000 becomes about
            // 3280.84 or 304.8. The factor is spliced into each UPDATE as text.
            char factor = '*';
            if (header.getWellUnits() == 'F')
                factor = '/';
            String factorS = factor + "0.3048";
            String sql = "UPDATE " + db.DBTableName("samples") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            // Samples are refreshed only when rows changed.
            int count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshSamples(stmt);
            sql = "UPDATE " + db.DBTableName("cores") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            // count keeps the CORES result, since the COREIMAGE and CORESHIFT updates do not
            // assign it, so refreshCores follows only when core rows changed.
            count = stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("coreimage") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("coreshift") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshCores(stmt);

            // Interpretations are refreshed at the end if interval comments or location nodes
            // changed; LOC rows get a fresh audit stamp when their nodes moved.
            boolean refreshInterps = false;
            sql = "UPDATE " + db.DBTableName("intcmmnts") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth"
                    + factorS + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshInterps = true;
            sql = "UPDATE " + db.DBTableName("locnode") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0) {
                sql = "UPDATE " + db.DBTableName("loc") + " SET " + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                refreshInterps = true;
            }
            // The lithology list is dropped so it reloads with the converted depths on next use.
            lithIntervals = null;
            sql = "UPDATE " + db.DBTableName("sbgs") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("sbilith") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("sbqlith") + " SET top_depth=top_depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("wellsmark") + " SET depth=depth" + factorS + ","
                    + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshMarkers(stmt);
            // ddepth, tvdepth and incrvs are converted together; both cached TVD lists are dropped
            // when any row changed.
            sql = "UPDATE " + db.DBTableName("welltvd") + " SET ddepth=ddepth" + factorS + ",tvdepth=tvdepth" + factorS + ",incrvs=incrvs" + factorS
                    + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                TVD = TVDplan = null;
            // The cached TWT list is dropped when rows changed.
            sql = "UPDATE " + db.DBTableName("welltwt") + " SET ddepth=ddepth" + factorS
                    + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                TWT = null;
            // Uses interps directly, so they must be loaded when this branch runs.
            if (refreshInterps)
                for (WellInterp wellInterp : interps) {
                    wellInterp.refresh(stmt, this);
                }
        }
    }

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Only allowed on a disconnected model; the analyst's user ID goes into the header's audit
        // data.
        if (db != null && db.isConnected())
            throw new SBException("Attempt to set analyst on connected database for well: " + this);
        header.audit.setAnalyst(analyst.getUsrID());
    }

    /** Merge a lithology with any adjacent intervals */
    public SbugsCompoundEdit addLithInterval(LithBase.Builder b) throws SBException, SQLException {
        // Builds the edits for adding an entry without applying them; callers run doEdits.
        // Intervals are snapped to nearby neighbours, checked for overlap and merged with adjacent
        // intervals of the same lithology; qualifiers go straight to a plain insert.
        if (!canWrite(db, null))
            throw new SBException(getDeniedReason(db, "update lithology", "well", true));

        assert b != null;
        LithBase base = null;
        if (b instanceof LithInterval.Builder) {
            LithInterval.Builder li = (LithInterval.Builder) b;
            // Snap distance is 0.5, or the interval's thickness if smaller.
            double diffMax = Math.min(0.5, li.getBaseDepth() - li.getTopDepth());
            double topDiff = diffMax;
            double baseDiff = diffMax;
            double oldTop = b.getTopDepth();
            double oldBase = li.getBaseDepth();
            for (LithBase l : lithIntervals) {
                if (l instanceof LithInterval) {
                    LithInterval li2 = (LithInterval) l;
                    // A neighbour whose top lies just below the new base (closer than the best so
                    // far and than the snap distance) pulls the base down to it: new 100–110 with
                    // a neighbour top at 110.3 becomes 100–110.3. The matching test below pulls
                    // the top up to a neighbour's base just above.
                    if (Math.abs(li2.getTopDepth() - oldBase) < topDiff
                            && li2.getTopDepth() - li.getBaseDepth() < diffMax
                            && li2.getTopDepth() > li.getBaseDepth()) {
                        // change in depth
                        li = new LithInterval.Builder(db, li.getTopDepth(), li.getLithology(), li2.getTopDepth());
                        topDiff = Math.abs(li2.getTopDepth() - oldBase);
                    }
                    if (Math.abs(li2.getBaseDepth() - li.getTopDepth()) < baseDiff
                            && li2.getBaseDepth() - li.getTopDepth() < diffMax
                            && li2.getBaseDepth() < li.getTopDepth()) {
                        // change in depth
                        li = new LithInterval.Builder(db, li2.getBaseDepth(), li.getLithology(), li.getBaseDepth());
                        baseDiff = Math.abs(li2.getBaseDepth() - oldTop);
                    }
                }
            }
            LithInterval interval = li.build();
            base = interval;
            try {
                // The snapped interval must not overlap any existing one.
                checkLithInterval(interval);
            } catch (InvalidFieldException e) {
                throw new SBException(e.getMessage());
            }

            // Look for existing intervals to merge into
            LithInterval above = null;
            LithInterval below = null;
            // Neighbours above and below with the same lithology code are found through
            // isNeighbourAbove and isNeighbourBelow.
            for (LithBase l : lithIntervals) {
                if (l instanceof LithInterval) {
                    LithInterval lith = (LithInterval) l;
                    if (lith.isNeighbourAbove(interval)
                            && lith.getLithCode() == interval.getLithCode()) {
                        above = lith;
                    }
                    if (lith.isNeighbourBelow(interval)
                            && lith.getLithCode() == interval.getLithCode()) {
                        below = lith;
                    }
                }
            }

            SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
            // Exactly one neighbour: it is replaced by one interval covering both, and the new
            // interval is not inserted on its own. Above 90–100 and new 100–110 of the same
            // lithology give a single edit replacing the upper one with 90–110.
            if (above != null ^ below != null) { // one needs combining
                if (above != null)
                    edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(), interval.getBaseDepth()).build()));
                if (below != null)
                    edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
                return edit;
            } else if (above != null && below != null) { // bracketed
                // Both neighbours: both are deleted and one interval from the upper's top to the
                // lower's base is inserted, so 90–100, new 100–110 and 110–120 become 90–120.
                edit.addEdit(new LithBaseEdit(below, null));
                edit.addEdit(new LithBaseEdit(above, null));
                edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
                return edit;
            }
        }
        // free-standing insertion
        if (base == null)
            base = b.build();
        // No same-lithology neighbour, or a qualifier: one insert edit.
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
        edit.addEdit(new LithBaseEdit(null, base));
        return edit;
    }

    /** Add a {@link Lithology} interval between two depths, trimming it against existing intervals it overlaps */
    public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) throws SBException, SQLException {
        if (!canWrite(db, null))
            throw new SBException(getDeniedReason(db, "add lithology interval", "well", true));

        assert !lith.isQual();
        // Reversed depths are swapped first.
        if (topDepth > baseDepth) {
            double temp = baseDepth;
            baseDepth = topDepth;
            topDepth = temp;
        }
        List<LithInterval> intervals = new LinkedList<>();
        for (LithBase l : getLithIntervals())
            if (l instanceof LithInterval)
                intervals.add((LithInterval) l);
        // See if we need to adjust any of the depth endpoints
        ListIterator<LithInterval> it = intervals.listIterator(0);
        // Only the first overlapping interval is handled. A new top inside li moves to li's base
        // unless the next interval ends at or above the new base; a new base inside li moves to
        // li's top unless the previous interval starts at or below the new top. Existing 100–120
        // and a new 110–130 give 120–130.
        while (it.hasNext()) {
            LithInterval li = it.next();
            if (topDepth > li.getTopDepth() && topDepth < li.getBaseDepth()) {
                if (!it.hasNext() || it.next().getBaseDepth() > baseDepth)
                    topDepth = li.getBaseDepth();
                break;
            }
            if (baseDepth > li.getTopDepth() && baseDepth < li.getBaseDepth()) {
                it.previous(); // step back over li
                if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth)
                    baseDepth = li.getTopDepth();
                break;
            }
        }
        LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);
        // The trimmed interval then goes through the snapping and merging of
        // addLithInterval(builder), and its edits are applied here.
        SbugsCompoundEdit edit = addLithInterval(builder);
        edit.doEdits();
        return edit;
    }

    /** Insert an interval filling the gap between two intervals that contains the given depth */
    public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        assert !lith.isQual();
        LithInterval.Builder builder = null;
        LithInterval lastInterval = null;
        for (LithBase base : getLithIntervals()) {
            if (base instanceof LithInterval) {
                LithInterval interval = (LithInterval) base;
                if (lastInterval == null) {
                    lastInterval = interval;
                } else {
                    // The builder spans the gap between two consecutive intervals whose open range
                    // contains the depth: intervals 100–110 and 120–130 with depth 115 give
                    // 110–120. Depths inside an interval, on a boundary, or outside the first and
                    // last interval give null.
                    if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
                        builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
                    }
                    lastInterval = interval;
                }
            }
        }
        if (builder == null)
            return null;
        SbugsCompoundEdit edit = addLithInterval(builder);
        edit.doEdits();
        return edit;
    }

    public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        assert newLithology != null && !newLithology.isQual();
        // The original is deleted before the replacement is built, because checkLithInterval
        // inside addLithInterval would otherwise find the copy overlapping the original. The
        // replacement may then merge with neighbours of the new lithology.
        LithBaseEdit deletion = new LithBaseEdit(interval, null);
        deletion.doEdit();
        SbugsCompoundEdit addition = addLithInterval(LithInterval.Builder.copyOf(interval, newLithology));
        addition.doEdits();
        // Both parts, already applied, are grouped so one undo reverses them.
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
        edit.addEdit(deletion);
        edit.addEdit(addition);
        return edit;
    }

    /** Handle an edit to the boundary between two lithology intervals by dragging it's depth from a "currentDepth"
     * to a "newDepth"
     *
     * @param currentDepth The current depth of the boundary between two intervals or an interval and a gap
     * @param newDepth The depth to which the boundary is to be dragged, the new common base depth of the upper interval
     * and the new common top depth of the lower interval
     * @return An undoable compound-edit which results in the intervals affected by the depth change being replaced
     * with new intervals with the updated depths
     */
    public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SQLException, InvalidFieldException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        // Search for the intervals whose top or base lies near the current depth,
        // and snap the new depth to any nearby interval boundary
        LithInterval above = null;
        // An interval whose top lies within 0.5 of currentDepth becomes below, otherwise one whose
        // base does becomes above; the last match in list order wins. newDepth snaps to any
        // interval boundary within 0.5, again with the last match counting: 104.3 beside a
        // boundary at 104.5 becomes 104.5.
        LithInterval below = null;
        for (LithBase base : lithIntervals) {
            if (base instanceof LithInterval) {
                LithInterval lith = (LithInterval) base;
                if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
                    // the below one
                    below = lith;
                } else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
                    // the above one
                    above = lith;
                }
                if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
                    newDepth = lith.getTopDepth();
                } else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
                    newDepth = lith.getBaseDepth();
                }
            }
        }
        // No interval boundary near currentDepth: nothing to edit.
        if (above == null && below == null) {
            return null;
        }

        // Now check for validity of the edit
        if (above != null && newDepth < above.getTopDepth()) {
            // The new boundary may not pass the far end of either interval.
            throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + above);
        }
        if (below != null && newDepth > below.getBaseDepth()) {
            throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + below);
        }

        // Ok - got here, so now we need to do the updates
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
        // With only one side found and the new depth outside that interval (into the gap), a new
        // interval of its lithology from currentDepth to newDepth goes through addLithInterval and
        // merges into it. Only above 90–100 with a gap below: moving 100 to 105 adds 100–105,
        // which merges into 90–105.
        if (above == null ^ below == null) {
            LithInterval.Builder temp = null;
            if (above != null && (!(newDepth > above.getTopDepth()) || !(newDepth < above.getBaseDepth()))) {
                // Boundary moved out of the interval: extend it into the gap
                temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
            } else if (below != null && (!(newDepth > below.getTopDepth()) || !(newDepth < below.getBaseDepth()))) {
                temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
            }
            if (temp != null) {
                try {
                    return addLithInterval(temp);
                } catch (SBException e) {
                    throw new InvalidFieldException(e.getMessage());
                }
            }
        }
        // Otherwise both intervals are replaced, the shrinking one first so no intermediate state
        // overlaps: above 90–100 and below 100–110 with 100 moved to 104 replace below with
        // 104–110 before above becomes 90–104. Moving up reverses the order.
        if (newDepth < currentDepth) {
            if (above != null) {
                edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
            }
            if (below != null) {
                edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
            }
        } else {
            if (below != null) {
                edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
            }
            if (above != null) {
                edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
            }
        }
        // The edits are returned unapplied; the caller runs them.
        return edit;
    }

    /** Fill all gaps in the well with intervals of the given lithology */
    public AbstractUndoableEdit fillLithIntervals(final Lithology lithology) throws SBException, SQLException {
        // Gaps wider than 0.1 between consecutive intervals receive an interval of the given
        // lithology, each built through addLithInterval so it merges with same-lithology
        // neighbours and passes its permission check. Intervals 100–110 and 110.05–120 leave the
        // 0.05 gap unfilled.
        assert lithology != null;
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
        LithInterval lastLith = null;
        for (LithBase base : lithIntervals) {
            if (base instanceof LithQualifier)
                continue;
            LithInterval interval = (LithInterval) base;
            if (lastLith == null) {
                lastLith = interval;
            } else {
                if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
                    // There is a gap
                    edit.addEdit(addLithInterval(new LithInterval.Builder(db, lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
                }
                lastLith = interval;
            }
        }
        // All collected edits are applied together at the end.
        edit.doEdits();
        return edit;
    }

    /** Undoable edit for managing lithology-related undo/redo functionality */
    class LithBaseEdit extends SbugsEdit {

        /**
         * One undoable change to the lithology list and its table rows: an original only is a
         * delete, a new entry only is an insert, both is a replacement. The fields are fixed at
         * construction.
         */
        final LithBase originalLith;
        final LithBase newLith;
        final String presentationName;

        private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
            originalLith = originalInterval;
            newLith = newInterval;
            String s;
            // The presentation name follows the same three cases.
            if (originalInterval != null && newInterval != null) // update
            {
                s = "update lithology interval";
            } else if (originalInterval != null) // delete
            {
                s = "delete lithology (" + originalInterval.toString() + ")";
            } else // insert
            {
                s = "new lithology (" + newInterval + ")";
            }
            presentationName = s;
        }

        @Override
        public void undo() {
            try {
                // Undo removes the new entry and puts the original back; each step changes both
                // the database and the list, then the change is committed and observers receive
                // the restored entry, or the removed one for an undone insert.
                if (newLith != null)
                    deleteAction(newLith);
                if (originalLith != null)
                    insertAction(originalLith);
                Well.this.db.commit();
                Well.this.setChanged();
                Well.this.notifyObservers(originalLith != null ? originalLith : newLith);
            } catch (SQLException sql) {
                StackError.showStackError("SQLException in lith interval undo", sql);
            } catch (SBException sbe) {
                StackError.showStackError("Error in lith interval undo", sbe);
            }
            // Errors are shown through StackError rather than thrown, and super.undo still runs,
            // so the undo manager moves on even after a failed database step.
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalLith != null)
                    deleteAction(originalLith);
                if (newLith != null)
                    insertAction(newLith);
                // Redo applies the change forward with the same commit and notification, passing
                // the new entry, or the deleted one for a delete.
                Well.this.db.commit();
                Well.this.setChanged();
                Well.this.notifyObservers(newLith != null ? newLith : originalLith);
            } catch (SQLException sql) {
                StackError.showStackError("SQLException in lith interval redo", sql);
            } catch (SBException sbe) {
                StackError.showStackError("Error in lith interval redo", sbe);
            }
            super.redo();
        }

        private void deleteAction(final LithBase lithBase) throws SQLException, SBException {
            // Rows are deleted through the entry without a statement, then the object leaves the
            // list.
            lithBase.delete(Well.this.getWellID(), null);
            Well.this.lithIntervals.remove(lithBase);
        }

        private void insertAction(LithBase lithBase) throws SQLException {
            // Marked NOTSTORED before store so the entry is written as new; it is placed in the
            // ordered list first, a LithInterval through the notifying overload and a
            // LithQualifier through the silent one.
            lithBase.status = SbugsStatus.NOTSTORED;
            if (lithBase instanceof LithInterval) {
                Well.this.insertLithInterval((LithInterval) lithBase);
            } else if (lithBase instanceof LithQualifier) {
                Well.this.insertLithInterval((LithQualifier) lithBase);
            }
            lithBase.store(Well.this.getWellID());
        }

        public void doEdit() throws SBException, SQLException {
            // Applying an edit for the first time is the same as redoing it.
            redo();
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }
    }

}
