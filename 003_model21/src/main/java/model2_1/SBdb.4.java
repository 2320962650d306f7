package model2_1;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

public class SBdb extends SBObservable implements Observer {

    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private HashMap<String, LogDef> logDef;

    public enum DBType {
        ORACLE(2, "Oracle"),
        ACCESS(6, "Access"),
        MSSQLSERVER(3, "SQL Server"),
        MYSQL(4, "My SQL"),
        SQLITE(5, "SQLite"),
        H2(7, "H2"),
        POSTGRESQL(8,"PostgreSQL");
        
        private int regType;
        private String name;

        DBType(int regType, String name) {
            this.regType = regType;
            this.name = name;
        }

        public int getRegType() {
            return regType;
        }

        public String getName() {
            return name;
        }
    };

    DBType dbType;

    private boolean useSampleTops = false;
    private Boolean sampleTopsIsGlobal = null;

    private boolean auditTrail = true;
    boolean allowMultipleEnvSchemes = false, allowCountryCase = false;

    // --------------------------------------- METHODS USING AUXILIARY TABLES
    public int clearSipmDict(int ccode)
            throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
        }

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "DELETE FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            stmt.executeUpdate(modQuery(sql));
        }

        return ccode;

    }

    public int getSipmDictEntryCount(int ccode)
            throws SQLException, SBException {

        int nSpec;

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            if (rs.next()) {
                nSpec = rs.getInt("nSpec");
            } else {
                // A COUNT query always returns one row, so reaching this branch means the query
                // returned no result.
                throw new SBException("Error getting number of species from sipmcode table");
            }
        }

        return nSpec;

    }

    /**
     * keyIsSpecID picks which column becomes the key. If the chosen key column repeats, the row
     * read last wins, and without ORDER BY that row is not fixed.
     */
    public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            ResultSet rs = stmt.executeQuery(modQuery(sql));

            HashMap<Integer, Integer> dict = new HashMap<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                int sipmCode = rs.getInt("sipm_code");
                if (keyIsSpecID) {
                    dict.put(specID, sipmCode);
                } else {
                    dict.put(sipmCode, specID);
                }
            }

            return dict;
        }

    }

    public void deleteLogdef(LogDef d) throws SQLException, SBException, SBPermissionException {
        // The cache entry is removed only if the database delete did not throw.
        d.delete();
        logDef.remove(d.getAbr());
        updateAuditTrail("LOGDEF", "DELETE " + d.getTitle() + " [" + d.getAbr() + "]");
    }

    public LogDef addLogDef(String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour, Color lineColour,
            int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {
        LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        newEntry.store();
        logDef.put(abr, newEntry);
        return newEntry;
    }

    public void updateLogDef(LogDef logDefEntry, String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour, Color lineColour,
            int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {

        // Keeping the same abbreviation updates the entry in place. A new abbreviation needs a new
        // entry, because the cache map is keyed by abbreviation.
        if (logDefEntry.getAbr().equals(abr)) {
            // No name change
            logDefEntry.update(this, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        } else {
            // If the name changes, the new entry will be stored and all curves with the old name updated. 
            LogDef replacement = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
            // The replacement is stored before the curves are moved to its abbreviation, and the
            // old entry is deleted only after that.
            replacement.store();
            replacement.updateCurveAbr(logDefEntry.getAbr());
            logDef.remove(logDefEntry.getAbr());
            logDefEntry.delete();
            logDef.put(abr, replacement);
        }

    }

    void removeImageSetTxRefs(int imageSetID) {
        for (Taxon taxon : taxa.getTaxa()) {
            taxon.removeImageType(imageSetID);
        }
    }

    /**
     * When not connected, only the in-memory flag changes and the recorded scope stays as it was.
     */
    public final void setSampleTops(boolean b, boolean setGlobally) throws SQLException {

        useSampleTops = b;
        if (isConnected()) {
            if (setGlobally) {
                putDatabasePref("sampletops", useSampleTops);
                sampleTopsIsGlobal = true;
                // Clear past setting
                Lastval.delete(this, "sampletops");
            } else {
                Lastval.putInt(this, "sampletops", useSampleTops ? 1 : 0);
                sampleTopsIsGlobal = false;
            }
        }

    }

    /**
     * null means no setting was found, true means a database-wide setting and false means a
     * per-user setting.
     */
    public Boolean getSampleTopsScope() {
        return sampleTopsIsGlobal;
    }

    /**
     * A per-user Lastval setting overrides the database-wide preference, and an empty string means
     * no per-user value is stored. If neither exists, the scope becomes null and useSampleTops
     * keeps its current value. A stored value other than an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public boolean getSampleTops() throws SQLException {

        String value = Lastval.getString(this, "sampletops");
        if (value.isEmpty()) {
            Boolean which = getDatabasePrefBool("sampletops");
            if (which == null) {
                // No setting in database
                sampleTopsIsGlobal = null;
            } else {
                useSampleTops = which;
                sampleTopsIsGlobal = true;
            }
        } else {
            sampleTopsIsGlobal = false;
            useSampleTops = (Integer.valueOf(value) == 1);
        }

        return useSampleTops;

    }

    public final void setAuditTrail(boolean b) throws SQLException, SBPermissionException {

        // Bit 64 of the privilege mask marks a super user.
        if ((getUser().getPriv() & 64) <= 0) {
            throw new SBPermissionException("You must be a super user to change this setting.");
        }

        // Nothing is stored or recorded unless the value actually changes. When connected, the
        // change is also saved as a database preference and written to the audit trail.
        if (b != auditTrail) {
            auditTrail = b;
            if (isConnected()) {
                putDatabasePref("audittrail", auditTrail);
                updateAuditTrail("AUDITTRAIL", "Switch audit recording " + (auditTrail ? "on" : "off"));
            }
        }

    }

    public boolean getAuditTrail() {
        return auditTrail;
    }

    /**
     * Without a stored preference, the current in-memory value is kept.
     */
    private void queryAuditTrail() throws SQLException {
        Boolean which = getDatabasePrefBool("audittrail");
        if (which != null) {
            auditTrail = (Boolean.valueOf(which));
        }
    }

    private void setEventPrefixes() throws SQLException {

        // If no preference is stored, one prefix is used by default.
        Boolean singlePrefix = getDatabasePrefBool("EVENTPRSGL");
        if (singlePrefix == null) {
            singlePrefix = true;
        }

        String wTop = getDatabasePref("EVENTPRXWT");
        String wBase = getDatabasePref("EVENTPRXWB");
        // The first argument selects which of the two prefix sets is configured: true for the
        // EVENTPRXW* pair, false for the EVENTPRXC* pair.
        SBEvent.EventType.setPrefix(true, wTop, wBase, singlePrefix);

        String sTop = getDatabasePref("EVENTPRXCT");
        String sBase = getDatabasePref("EVENTPRXCB");
        SBEvent.EventType.setPrefix(false, sTop, sBase, singlePrefix);

    }

    public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
        allowMultipleEnvSchemes = b;
        if (isConnected()) {
            putDatabasePref("multenvsch", allowMultipleEnvSchemes);
        }
    }

    /**
     * A stored preference overwrites the field each time this is called. Without one, the last
     * value set locally is returned.
     */
    public boolean getAllowMultipleEnvSchemes() throws SQLException {
        Boolean which = getDatabasePrefBool("multenvsch");
        if (which != null) {
            allowMultipleEnvSchemes = (Boolean.valueOf(which));
        }
        return allowMultipleEnvSchemes;
    }

    public final void setAllowCountryCase(boolean b) throws SQLException {
        allowCountryCase = b;
        if (isConnected()) {
            putDatabasePref("countrycse", allowCountryCase);
        }
    }

    /**
     * Same rule as getAllowMultipleEnvSchemes: a stored preference wins over the local field.
     */
    public boolean getAllowCountryCase() throws SQLException {
        Boolean which = getDatabasePrefBool("countrycse");
        if (which != null) {
            allowCountryCase = (Boolean.valueOf(which));
        }
        return allowCountryCase;
    }

    /**
     * Oracle needs varchar2, MySQL and SQL Server use varchar, and every other type uses text.
     */
    public String getDBCharType() {

        if (dbType == DBType.ORACLE) {
            return "varchar2";
        } else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
            return "varchar";
        } else {
            return "text";
        }

    }

    /**
     * The first UPDATE nulls one depth where top and base are equal. For example, with setTops
     * true, top=100 and base=100 becomes top NULL and base 100. The second UPDATE moves a lone
     * depth into the other column: top=50 and base NULL becomes base 50 and top NULL. Rows changed
     * by the first step no longer match the second, and rows with both depths NULL are left alone.
     * The return value is the sum of rows touched by both steps.
     */
    public int setNullSampleDepths(boolean setTops) throws SQLException {

        int nRows;
        try (Statement stmt = getDatabase().createStatement()) {
            String sql;

            // Where top=base, set one of the two depths to null
            sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " top_depth=NULL ";
            } else {
                sql += " base_depth=NULL ";
            }
            sql += " WHERE top_depth=base_depth";

            nRows = stmt.executeUpdate(modQuery(sql));
            System.out.println("First tranche nrows: " + nRows);
            // Where only the depth to be nulled is set, move it into the
            // other depth and set it to null
            sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL AND top_depth is not NULL";
            } else {
                sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL AND base_depth is not NULL ";
            }
            nRows += stmt.executeUpdate(modQuery(sql));

        }

        return nRows;
    }

    /**
     * Replaces every reference to the donor event with the target event in the events, cmpstdev
     * and chtln_ev tables and in the loaded wells and standards, then drops the donor from the
     * event dictionary. In each table, donor rows whose key already holds the target are deleted
     * before the bulk UPDATE, so the UPDATE cannot create two rows with the same key.
     */
    public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent)
            throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        try (Statement stmt = getDatabase().createStatement();
                Statement auditStmt = getDatabase().createStatement()) {

            // Operations can't be carried out in parallel (resultset closure)
            // Store needed SQL here
            TreeSet<String> deleteSql = new TreeSet<>();
            String sql;

            // Well events where a sample already holds both donor and target
            sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type FROM " + DBTableName("events")
                    + " e1, " + DBTableName("events") + " e2 "
                    + " WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id"
                    + " AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            // Remove such donor events from the loaded wells and collect
            // the matching delete statements
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {

                int wellID = rs.getInt("well_id");
                int interpID = rs.getInt("interp_id");
                int sampID = rs.getInt("samp_id");
                char evType = SB.getDBChar(rs, "ev_type");

                well_loop:
                for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
                    Well w = wit.next();
                    if (w.getWellID() == wellID) {
                        interp_loop:
                        for (Iterator<WellInterp> iit = w.getInterpIterator(); iit.hasNext();) {
                            WellInterp wi = iit.next();
                            if (wi.getHeader().getInterpID() == interpID) {
                                evr_loop:
                                for (Iterator<WellEvent> wei = wi.getEvents().iterator(); wei.hasNext();) {
                                    WellEvent we = wei.next();
                                    if (we.getSampID() == sampID && we.getEvent().getEvID() == donorEvent.getEvID()
                                            && we.getCharType() == evType) {
                                        System.out.println("Removing event from well: " + w + ", sample: " + w.getSample(sampID));
                                        wei.remove();
                                        // Only the first matching well event is removed for each
                                        // result row, so the search stops at the outer loop.
                                        break well_loop;
                                    }
                                }
                            }
                        }
                    }
                }

                deleteSql.add("DELETE FROM " + DBTableName("events")
                        + " WHERE well_id=" + wellID
                        + " AND interp_id=" + interpID
                        + " AND samp_id=" + sampID
                        + " AND ev_type=" + SB.DBChar(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                // Every queued DELETE is built from a row that was just read, so deleting nothing
                // means the table changed in between; the merge stops here.
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Update all remaining entries in table with target event
            Audit audit = new Audit();
            sql = "UPDATE " + DBTableName("events")
                    + " SET ev_id=" + targetEvent.getEvID() + ","
                    + audit.sqlUpdate(this, auditStmt, true)
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Update any loaded known wells
            for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
                Well w = wit.next();
                // Interpretations are reloaded so the remaining in-memory events reflect the rows
                // after the UPDATE above.
                w.loadInterps();
                for (Iterator<WellInterp> iit = w.getInterpIterator(); iit.hasNext();) {
                    WellInterp wi = iit.next();
                    for (Iterator<WellEvent> wei = wi.getEvents().iterator(); wei.hasNext();) {
                        WellEvent we = wei.next();
                        if (we.getEvent().getEvID() == donorEvent.getEvID()) {
                            we.setEvent(targetEvent);
                        }
                    }
                }
            }

            // Now remove events from composite standards where a standard already 
            // contains both donor and acceptor
            sql = "SELECT e1.std_id,e1.ev_type FROM " + DBTableName("cmpstdev")
                    + " e1, " + DBTableName("cmpstdev") + " e2 "
                    + " WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("std_id");
                char evType = SB.getDBChar(rs, "ev_type");

                // Remove the donor events from the loaded instances of this std
                for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
                    CompositeStandard std = csit.next();
                    if (std.getStdID() == stdID) {
                        // Events are loaded before filtering, so the donor entries are removed
                        // from the current list.
                        std.loadEvents();
                        for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
                            CompositeStandardEvent event = cit.next();
                            if (event.getEvID() == donorEvent.getEvID() && event.getEvType() == evType) {
                                cit.remove();
                            }
                        }
                    }
                }

                deleteSql.add("DELETE FROM " + DBTableName("cmpstdev")
                        + " WHERE std_id=" + stdID
                        + " AND ev_type=" + SB.DBChar(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Simply update remaining standard events
            sql = "UPDATE " + DBTableName("cmpstdev")
                    + " SET ev_id=" + targetEvent.getEvID() + ","
                    + audit.sqlUpdate(this, auditStmt, true)
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Finally update loaded standards
            for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
                CompositeStandard std = csit.next();
                std.loadEvents();
                for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
                    CompositeStandardEvent event = cit.next();
                    if (event.getEvID() == donorEvent.getEvID()) {
                        event.setSBEvent(targetEvent);
                    }
                }
            }

            // --------------- Now consider the chtln_ev table ----------------------- //        
            // Look for SBEvents that appear in chtln_ev in both donor and receiver
            deleteSql.clear();
            sql = "SELECT e1.corrsch_id,e1.ev_type FROM " + DBTableName("chtln_ev")
                    + " e1, " + DBTableName("chtln_ev") + " e2 "
                    + " WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("corrsch_id");
                // In chtln_ev the event type is read and written as a string, unlike the
                // single-character ev_type in the other two tables.
                String evType = SB.getDBString(rs, "ev_type");

                deleteSql.add("DELETE FROM " + DBTableName("chtln_ev")
                        + " WHERE corrsch_id=" + stdID
                        + " AND ev_type=" + SB.DBString(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Simply update remaining correlation events
            sql = "UPDATE " + DBTableName("chtln_ev")
                    + " SET ev_id=" + targetEvent.getEvID()
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Finally remove donor event from dictionary
            events.deleteEvent(donorEvent.getEvID());

            updateAuditTrail("SBEVENT", "MERGE " + donorEvent + " [" + donorEvent.getEvID() + "] with " + targetEvent + " [" + targetEvent.getEvID() + "]");
            setChanged();

        }

    }

    /**
     * Whether the database type supports the SOUNDEX function.
     *
     * @return
     */
    public boolean hasSoundex() {

        switch (dbType) {
            case ORACLE:
            case MSSQLSERVER:
            case MYSQL:
            case H2:
                return true;
            default:
                return false;
        }

    }

    // ---------------------------------------------- Taxon Methods -----------------------------------------
    public Collection<Taxon> getTaxa() {
        return taxa.getTaxa();
    }

    public Collection<SBEvent> getEvents() {
        return events.getEvents();
    }

    public boolean hasTaxa() {
        // A null taxa map counts as having no taxa.
        return taxa != null ? taxa.getSize() > 0 : false;
    }

    public boolean hasTaxon(Taxon taxon) {
        return taxa.hasTaxon(taxon);
    }

    public boolean hasGenus(Genus genus) {
        return taxa.hasGenus(genus);
    }

    public Set<Taxon> getTaxa(int genID) throws SQLException {
        return taxa.getTaxa(genID);
    }

    public int getNTaxa(int genID) {
        return taxa.getNTaxa(genID);
    }

    public void matchAllTaxa(SBdb db, boolean ignoreUnknownCategories) throws SQLException {

        // This database must be disconnected and the other one connected. Any other combination
        // throws before anything is matched.
        if (isConnected() || !db.isConnected()) {
            throw new IllegalStateException("Illegal connection status in match all taxa");
        }
        taxa.matchTaxa(db, ignoreUnknownCategories);

    }

    public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {

        if (isConnected() || !db.isConnected()) {
            throw new IllegalStateException("Illegal connection status in match all genera");
        }
        taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);

    }

    @Override
    public void update(Observable o, Object arg) {

        // Passes on notifications from the taxa and events dictionaries.
        if (o == taxa) {
            setChanged();
            // With no argument, the Taxon class object is sent as the notification so observers
            // can still tell the source.
            notifyObservers((arg != null ? arg : Taxon.class));
        } else if (o == events) {
            setChanged();
            // Event notifications pass on only an SBEvent argument and otherwise send the SBEvent
            // class object.
            if (arg != null && arg instanceof SBEvent) {
                notifyObservers(arg);
            } else {
                notifyObservers(SBEvent.class);
            }
        }

    }

    /**
     * A super user (bit 64) is never restricted. A user with bit 4 set is restricted to the
     * discipline of their own user record, and everyone else is unrestricted.
     */
    public boolean restrictedToDiscID(char discID) {
        int priv = getUser().getPriv();
        if ((priv & 64) > 0) {
            return false;   // Superuser
        }
        if ((priv & 4) > 0 && discID != getUser().getDiscipline().getChar()) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as the char overload, comparing Discipline values directly.
     */
    public boolean restrictedToDiscID(Discipline discID) {
        int priv = getUser().getPriv();
        if ((priv & 64) > 0) {
            return false;   // Superuser
        }
        if ((priv & 4) > 0 && discID != getUser().getDiscipline()) {
            return true;
        }
        return false;
    }

}
