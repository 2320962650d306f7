package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpItem;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SortEntry;

/**
 * The data of one interpretation of a well: zones of the stratigraphic schemes, palaeoenvironment
 * intervals, biostratigraphic and interval comments, events, sequence picks, disconformities and
 * the depth/age curve.
 */
public class WellInterp extends Observable {

    final SBdb db;
    final int interpID;
    private final InterpHdr header;
    /**
     * True once the data are loaded, or for a new interpretation that has none stored.
     */
    private boolean loaded;
    /**
     * Zones by IGD type, each list in sort order.
     */
    private final TreeMap<Integer, List<IGDIntervalZone>> zones = new TreeMap<>();
    private final List<IGDIntervalEnv> envs = new LinkedList<>();
    private final List<Biocom> comments = new LinkedList<>();
    /**
     * Interval comments by IGD type, each list in sort order.
     */
    private final TreeMap<Integer, List<Intcom>> intcoms = new TreeMap<>();
    private final List<WellEvent> events = new LinkedList<>();
    private final List<SQPick> picks = new LinkedList<>();
    private final List<Fault> faults = new LinkedList<>();
    private LOC loc;

    /**
     * @param iTyps interpretation headers by ID
     * @param wellType type of the well
     * @param loaded true for an interpretation that has nothing stored to load
     */
    WellInterp(SBdb db, int interpID, HashMap<Integer, InterpHdr> iTyps, char wellType, boolean loaded) {
        this.db = db;
        this.interpID = interpID;
        this.header = iTyps.get(interpID);
        this.loaded = loaded;
    }

    public InterpHdr getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return header != null ? header.toString() : "" + interpID;
    }

    /**
     * Marks this interpretation changed, so that the next notifyObservers reaches the observers.
     */
    void setChanged(Object item) {
        setChanged();
    }

    private static <T extends SortEntry> void insert(List<T> list, T item) {
        // After any entries with an equal sort entry.
        int i = 0;
        for (T t : list) {
            if (item.getSortEntry().compareTo(t.getSortEntry()) < 0) {
                break;
            }
            i++;
        }
        list.add(i, item);
    }

    /**
     * Loads all data of this interpretation from the database, replacing what is held.
     */
    void load(Well well) throws SQLException, SBException {
        // Without a connection nothing is loaded and the data held are kept.
        if (!db.isConnected()) {
            return;
        }
        zones.clear();
        for (int igdType : new int[] {2, 3, 4, 10, 26}) {
            for (IGDIntervalZone zone : IGDIntervalZone.load(db, well, interpID, igdType, 0)) {
                insertZone(zone);
            }
        }
        loadEnvs(well);
        loadComments(well);
        loadIntcoms(well);
        events.clear();
        WellEvent.loadAll(db, well.getWellID(), interpID, events);
        picks.clear();
        picks.addAll(SQPick.load(db, well, interpID));
        faults.clear();
        Fault.LoadFaults(db, well, interpID, faults);
        loc = new LOC(db, well.getWellID(), interpID);
        if (!loc.getNodeIterator().hasNext()) {
            loc = null;
        }
        loaded = true;
        setChanged();
    }

    /**
     * Reloads a loaded interpretation and tells the observers.
     */
    void refresh(Statement stmt, Well well) throws SQLException, SBException {
        if (!loaded) {
            return;
        }
        load(well);
        notifyObservers();
    }

    /**
     * Reloads the zones of one IGD type of one scheme.
     */
    void refreshZones(Statement stmt, int igdType, Well well, int schID) throws SQLException, SBException {
        List<IGDIntervalZone> list = getIGDList(igdType);
        list.removeIf(zone -> zone.getSchID() == schID);
        for (IGDIntervalZone zone : IGDIntervalZone.load(db, well, interpID, igdType, schID)) {
            insert(list, zone);
        }
        setChanged();
        notifyObservers();
    }

    void refreshEnvs(Statement stmt, Well well) throws SQLException, SBException {
        loadEnvs(well);
        setChanged();
        notifyObservers();
    }

    void loadEnvs(Well well) throws SQLException, SBException {
        envs.clear();
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("SELECT top_id FROM "
                + db.DBTableName("IGD_ENV") + " WHERE well_id=? AND interp_id=?"))) {
            stmt.setInt(1, well.getWellID());
            stmt.setInt(2, interpID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                IGDIntervalEnv env = IGDIntervalEnv.load(db, rs.getInt("top_id"), interpID, well, null);
                if (env != null) {
                    insert(envs, env);
                }
            }
        }
    }

    private void loadComments(Well well) throws SQLException, SBException {
        comments.clear();
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("SELECT usamp_id,disc_id,analyst FROM "
                + db.DBTableName("BCMMNTS") + " WHERE well_id=? AND interp_id=?"))) {
            stmt.setInt(1, well.getWellID());
            stmt.setInt(2, interpID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                insertBiocom(Biocom.load(db, well, interpID, rs.getInt("usamp_id"),
                        Discipline.getDisc(SB.getDBChar(rs, "disc_id")), rs.getInt("analyst"), null));
            }
        }
    }

    private void loadIntcoms(Well well) throws SQLException {
        intcoms.clear();
        List<Integer> igdTypes = new ArrayList<>();
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("SELECT DISTINCT igd_type FROM "
                + db.DBTableName("INTCMMNTS") + " WHERE well_id=? AND interp_id=?"))) {
            stmt.setInt(1, well.getWellID());
            stmt.setInt(2, interpID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                igdTypes.add(rs.getInt("igd_type"));
            }
        }
        for (int igdType : igdTypes) {
            List<Intcom> list = new LinkedList<>();
            Intcom.load(list, db, well.getWellID(), interpID, igdType);
            intcoms.put(igdType, list);
        }
    }

    /**
     * The zones of an IGD type, in sort order; the live list.
     */
    public List<IGDIntervalZone> getIGDList(int igdType) {
        return zones.computeIfAbsent(igdType, t -> new LinkedList<>());
    }

    /**
     * The zones of an IGD type and scheme; all zones of the type for a schID of 0 or less.
     */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID) {
        if (schID <= 0) {
            return getIGDList(igdType);
        }
        List<IGDIntervalZone> list = new LinkedList<>();
        for (IGDIntervalZone zone : getIGDList(igdType)) {
            if (zone.getSchID() == schID) {
                list.add(zone);
            }
        }
        return list;
    }

    void insertZone(IGDIntervalZone zone) {
        insert(getIGDList(zone.getIGDType()), zone);
    }

    /**
     * Builds a zone, checks it against the zones of its scheme and hierarchy level, stores it on a
     * connected database and adds it.
     */
    void addZone(IGDIntervalZone.Builder builder, Well well)
            throws InvalidFieldException, SQLException, SBException {
        if (!well.canWrite(db, null)) {
            throw new SBException(well.getDeniedReason(db, "interpretation", true));
        }
        IGDIntervalZone zone = builder.build();
        int nzTD = (int) (zone.getTopSample().getDepth() * 100);
        int nzBD = (int) (zone.getBaseSample().getDepth() * 100);
        for (IGDIntervalZone z : getIGDList(zone.getIGDType())) {
            if (z.getSchID() != zone.getSchID() || z.getHier() != zone.getHier()) {
                continue;
            }
            try {
                SB.checkOverlap((int) (z.getTopSample().getDepth() * 100), (int) (z.getBaseSample().getDepth() * 100),
                        nzTD, nzBD);
            } catch (SBException e) {
                throw new InvalidFieldException(e.getMessage() + z);
            }
        }
        if (db.isConnected()) {
            zone.store(well.getWellID(), interpID);
        }
        insertZone(zone);
        setChanged();
        notifyObservers(zone);
    }

    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    /**
     * The schemes of the palaeoenvironment intervals, each once.
     */
    public List<EnvScheme> getEnvSchemes() throws SQLException {
        List<EnvScheme> schemes = new ArrayList<>();
        for (IGDIntervalEnv env : envs) {
            EnvScheme scheme = db.getEnvScheme(env.getSchID());
            if (scheme != null && !schemes.contains(scheme)) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    public List<Biocom> getComments() {
        return comments;
    }

    /**
     * The comments of one discipline.
     */
    public List<Biocom> getComments(char discID) {
        List<Biocom> list = new LinkedList<>();
        for (Biocom b : comments) {
            if (b.getDiscID() == discID) {
                list.add(b);
            }
        }
        return list;
    }

    void insertBiocom(Biocom biocom) {
        insert(comments, biocom);
    }

    /**
     * The interval comments of all IGD types.
     */
    public List<Intcom> getIntcoms() {
        List<Intcom> list = new LinkedList<>();
        for (List<Intcom> l : intcoms.values()) {
            list.addAll(l);
        }
        return list;
    }

    public List<WellEvent> getEvents() {
        return events;
    }

    public List<SQPick> getSQPicks() {
        return picks;
    }

    /**
     * The depth/age curve, null if there is none.
     */
    public LOC getLOC() {
        return loc;
    }

    /**
     * Writes the items of this interpretation whose data types are in dataTypes: biostratigraphic
     * comments, palaeoenvironment intervals, zones, disconformities and interval comments, in an
     * Interpretation element that names the interpretation.
     *
     * @return the user IDs of the items
     */
    List<Integer> writeXML(BufferedWriter out, int indent, char units, Set<Integer> dataTypes)
            throws IOException, SBException, SQLException {
        List<Integer> userIDs = new LinkedList<>();
        String ind = SB.getXMLIndent(indent);
        out.write(ind + "<Interpretation Name=\"" + SB.getXMLstring(toString()) + "\">\n");
        out.write(SB.getXMLIndent(indent + 3) + "<InterpID>" + interpID + "</InterpID>\n");
        for (Biocom b : comments) {
            if (dataTypes.contains(SBdb.did2comType(b.getDiscID()))) {
                userIDs.addAll(b.writeXML(out, indent + 3, units));
            }
        }
        if (dataTypes.contains(SBdb.DTENV)) {
            for (IGDIntervalEnv env : envs) {
                userIDs.addAll(env.writeXML(out, indent + 3, units));
            }
        }
        for (int dType = SBdb.DTCHRONO; dType <= SBdb.DTSEQUENCE; dType++) {
            if (dataTypes.contains(dType)) {
                for (IGDIntervalZone zone : getIGDList(IGDInterval.dType2IGDtype(dType))) {
                    userIDs.addAll(zone.writeXML(out, indent + 3, units));
                }
            }
        }
        if (dataTypes.contains(SBdb.DTFAULTS)) {
            for (Fault fault : faults) {
                userIDs.addAll(fault.writeXML(out, indent + 3, units));
            }
        }
        if (dataTypes.contains(SBdb.DTINTCOM)) {
            for (Intcom intcom : getIntcoms()) {
                intcom.writeXML(out, indent + 6, units);
            }
        }
        out.write(ind + "</Interpretation>\n");
        return userIDs;
    }

    /**
     * Reads the items of an Interpretation element written by writeXML into this interpretation
     * of a workspace well, and adds the data types read.
     */
    void parseXML(WsWell well, Element xml, Set<Integer> dataTypes) throws SBException, SQLException, ParseException {
        for (Element el : xml.getChildren("BiostratigraphicComment")) {
            insertBiocom(Biocom.parse(db, well, el, dataTypes));
        }
        for (Element el : xml.getChildren("EnvironmentInterval")) {
            insert(envs, IGDIntervalEnv.parse(db, well, el));
            dataTypes.add(SBdb.DTENV);
        }
        for (Element el : xml.getChildren("ZoneInterval")) {
            insertZone(IGDIntervalZone.parse(db, well, el, dataTypes));
        }
        for (Element el : xml.getChildren("Disconformity")) {
            insert(faults, new Fault(db, well, el));
            dataTypes.add(SBdb.DTFAULTS);
        }
        for (Element el : xml.getChildren("IntervalComment")) {
            Intcom intcom = new Intcom(db, el);
            insert(intcoms.computeIfAbsent(intcom.getIGDType(), t -> new LinkedList<>()), intcom);
            dataTypes.add(SBdb.DTINTCOM);
        }
    }

    /**
     * The data type of the first item of this interpretation at the sample, 0 if none.
     */
    int hasSampleIGD(Sample sample) {
        for (List<IGDIntervalZone> list : zones.values()) {
            for (IGDIntervalZone zone : list) {
                if (isAt(zone, sample)) {
                    int dType = IGDInterval.igdType2dType(zone.getIGDType());
                    return dType > 0 ? dType : SBdb.DTCHRONO;
                }
            }
        }
        for (IGDIntervalEnv env : envs) {
            if (isAt(env, sample)) {
                return SBdb.DTENV;
            }
        }
        for (Biocom b : comments) {
            if (isAt(b, sample)) {
                return SBdb.did2comType(b.getDiscID());
            }
        }
        for (WellEvent event : events) {
            if (event.getSampID() == sample.getSampID()) {
                return SBdb.DTEVENTS;
            }
        }
        for (SQPick pick : picks) {
            if (pick.getSample() == sample) {
                return SBdb.DTSQPICK;
            }
        }
        for (Fault fault : faults) {
            if (isAt(fault, sample)) {
                return SBdb.DTFAULTS;
            }
        }
        return 0;
    }

    private static boolean isAt(InterpItem item, Sample sample) {
        return item.getSample() == sample || item.getBaseSample() == sample;
    }

    /**
     * Replaces the donor sample by the target in every item.
     */
    void mergeSamples(Sample donor, Sample target) {
        List<InterpItem> items = new LinkedList<>();
        for (List<IGDIntervalZone> list : zones.values()) {
            items.addAll(list);
        }
        items.addAll(envs);
        items.addAll(comments);
        items.addAll(faults);
        boolean changed = false;
        for (Iterator<InterpItem> it = items.iterator(); it.hasNext();) {
            if (it.next().mergeSamples(donor, target)) {
                changed = true;
            }
        }
        for (SQPick pick : picks) {
            if (pick.mergeSamples(donor, target)) {
                changed = true;
            }
        }
        if (changed) {
            setChanged();
        }
    }
}
