package model2_1;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import util.SBException;
import util.status.DTMonitor;
import util.status.MergeStatus;

/**
 * Contains all data associated with a well.
 */
public class Well extends SBRestrictable implements Comparable {
    final SBdb db;
    private final int wellID;

    private final SampleList samples = new SampleList();
    WellHeader header = new WellHeader();
    List<WellInterp> interps;
    List<LithBase> lithIntervals;
    Cores cores;
    Casing casing;
    Markers markers;
    TVDList TVD;
    TWTList TWT;

    /**
     * Writes the header, then one abundance-scheme line per analyst scheme for each requested
     * discipline type, a blank line, and then the requested sections. The sections come in a fixed
     * order (cores, casing, markers, TVD, TWT, lithology), whatever order dataTypes iterates in.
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
            // Stays 0 unless the type is one of the discipline codes 2, 4, 6 or 8, so only those
            // types enter the abundance-scheme block below. Unrecognised codes are ignored.
            char discID = 0;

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
                // Indexed by SBdb.did2i and rebuilt for each type. Analysts that share a scheme
                // write it once. A second, different non-zero scheme in the same discipline aborts
                // the export, since a DEX file can carry only one.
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
        // Cores, casing, markers and lithIntervals are used without a null check, so they must be
        // loaded before those types are requested. TVD and TWT are skipped when absent.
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

    /**
     * Writes one CRLF-terminated record per item, whatever the platform line separator. Codes
     * 3/5/7/9 export comments and 10 to 13 export interval zones; any other code throws.
     */
    void writeText(FileWriter out, int dType, char delim, char units) throws
            IOException, SBException {
        // Prints at least one and at most three decimals: 3 becomes "3.0", 12.5 becomes "12.5",
        // 1.23456 becomes "1.235".
        DecimalFormat nFormat = new DecimalFormat("#####0.0##");
        switch (dType) {
            case 3:
            case 5:
            case 7:
            case 9:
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
                throw new SBException("Export for data type: " + SBdb.dTypeNames[dType] + " is not currently supported");
        }
    }

    /**
     * Fills the monitor's depth range and data flag for one data type. Depths already in memory
     * take precedence, and the database is queried only when none of them is non-null.
     */
    void refreshDataRange(int dType, DTMonitor monitor) throws SQLException, SBException {
        monitor.setStatus(DTMonitor.UNKNOWN);
        List<Double> depths = new ArrayList<Double>();                  // Collection of depths
        String sql = null;
        boolean fourDepths = false;
        switch (dType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 22:
                // Locks the shared sample list while iterating it.
                synchronized (samples) {
                    if (samples.samples != null) {
                        for (Sample sample : samples) {
                            // Type 1 takes every sample. Discipline types keep only samples with
                            // data for that discipline, and 22 keeps only samples with a non-empty
                            // lithology.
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
                // Sample queries return max and min for both top and base, which the monitor reads
                // as four values.
                fourDepths = true;
                break;
            case 19:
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
                // Lithology sets the range itself and leaves sql null, so refreshRange is not
                // called for it.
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

    /**
     * The in-memory pass starts at 99999 to 0, with null depths skipped. The query runs only when
     * the list held no non-null depth and the database is connected; the range is first reset to
     * 99999 to -99999 and the status to UNKNOWN.
     */
    static void refreshRange(SBdb db, DTMonitor monitor, List<Double> depths, boolean hasFourDepths, String sql) throws SQLException {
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
        if (!hasDataLoaded) if (db.isConnected()) {
            monitor.setDepthFrom(99999.0);
            monitor.setDepthTo(-99999.0);
            monitor.setStatus(DTMonitor.UNKNOWN);

            try (Statement stmt = db.getDatabase().createStatement()){
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    if (hasFourDepths)
                        monitor.setDataRanges(rs, "maxtop", "maxbot",
                                "mintop", "minbot",
                                 db.getDBType()==SBdb.DBType.SQLITE);
                    else {
                        monitor.setDepthFrom(rs.getDouble("mintop"));
                        monitor.setDepthTo(rs.getDouble("maxbot"));
                        monitor.setHasData(true);
                        // min/max over no rows give SQL NULL, which getDouble reads as 0. A 0 to 0
                        // result is therefore taken as no data, including a real range that lies
                        // at depth 0 only.
                        if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                } else
                    monitor.setHasData(false);
            }
        }
    }

    /**
     * Combines interval and point lithology. An entry that is not a LithInterval has only a top,
     * so its base is taken to be equal to it. Each entry's status is merged into the monitor.
     */
    private void refreshLithologyRange(DTMonitor monitor) throws SQLException, SBException {
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        boolean hasDataLoaded = false;
        // lithIntervals is read directly after this call, so the call must come first.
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
        // Only when nothing is loaded is the range taken from the database: intervals give min top
        // and max base, and points only widen that range.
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
                    sql = "SELECT min(top_depth) as mintop FROM " + db.DBTableName("sbqlith") + " b WHERE well_id=" + wellID;
                    // Reusing the statement closes the previous result set, so the first result
                    // must be fully read before this query.
                    rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        double mintop = rs.getDouble("mintop");
                        // A single point depth can extend either end of the range.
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
}
