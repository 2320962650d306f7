package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;

import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Cache of the dictionary events (EVENTDIC) of an SBdb, by event ID. Events are loaded on
 * request; a workspace holds the events read into it or copied from a database. Observers are told
 * of added, changed and deleted events.
 */
public class EventDictionary extends SBObservable {

    private final SBdb db;
    private final TreeMap<Integer, SBEvent> events = new TreeMap<>();

    EventDictionary(SBdb db) {
        this.db = db;
    }

    /**
     * @return the events loaded so far
     */
    Collection<SBEvent> getEvents() {
        return Collections.unmodifiableCollection(events.values());
    }

    /**
     * @return true if the dictionary holds any event
     */
    boolean hasEvents() {
        if (!events.isEmpty() || !db.isConnected()) {
            return !events.isEmpty();
        }
        String sql = "SELECT count(ev_id) AS n FROM " + db.DBTableName("EVENTDIC");
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt("n") > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot count events in database", e);
        }
    }

    /**
     * @return the event of this ID, loaded on first request; null if none
     */
    synchronized SBEvent getEvent(int evID) throws SQLException {
        SBEvent event = events.get(evID);
        if (event == null && db.isConnected()) {
            event = SBEvent.load(db, evID, null, null);
            if (event != null) {
                events.put(evID, event);
            }
        }
        return event;
    }

    /**
     * Finds an event by name (ignoring case) and/or taxon.
     * @param name event name, or null for any
     * @param specID species ID of the taxon, or 0 for any
     * @param single true for single events, false for paired ones, null for either
     * @param generate required value of the generate flag, or null for either
     * @return the event, or null if none matches
     */
    synchronized SBEvent getEvent(String name, int specID, Boolean single, Boolean generate) throws SQLException {
        for (SBEvent event : events.values()) {
            if (matches(event, name, specID, single, generate)) {
                return event;
            }
        }
        if (!db.isConnected()) {
            return null;
        }
        SBEvent event = SBEvent.lookup(db, name, specID, generate);
        if (event == null) {
            return null;
        }
        SBEvent cached = events.get(event.getEvID());
        if (cached != null) {
            event = cached;
        } else {
            events.put(event.getEvID(), event);
        }
        return matches(event, name, specID, single, generate) ? event : null;
    }

    private static boolean matches(SBEvent event, String name, int specID, Boolean single, Boolean generate) {
        if (name != null && !name.isEmpty() && !event.getName().equalsIgnoreCase(name.trim())) return false;
        if (specID > 0 && event.getSpecID() != specID) return false;
        if (single != null && event.isSingle() != single) return false;
        if (generate != null && event.isGenerate() != generate) return false;
        return true;
    }

    /**
     * @return the events of a taxon
     */
    List<SBEvent> getEvents(int specID) throws SQLException {
        List<SBEvent> list = new ArrayList<>();
        if (db.isConnected()) {
            List<Integer> ids = new ArrayList<>();
            String sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC") + " WHERE spec_id=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setInt(1, specID);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getInt("ev_id"));
                    }
                }
            }
            for (int evID : ids) {
                SBEvent event = getEvent(evID);
                if (event != null) {
                    list.add(event);
                }
            }
        } else {
            synchronized (this) {
                for (SBEvent event : events.values()) {
                    if (event.getSpecID() == specID) {
                        list.add(event);
                    }
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Loads all events, or those occurring in the wells of a project, keeping the instances
     * already loaded.
     * @param projID project ID; 0 for all events
     */
    synchronized void loadAll(int projID) throws SQLException {
        List<SBEvent> list = new LinkedList<>();
        SBEvent.loadAll(db, list, projID);
        for (SBEvent event : list) {
            if (!events.containsKey(event.getEvID())) {
                events.put(event.getEvID(), event);
            }
        }
    }

    /**
     * @param byProject true to give only the events occurring in the wells of the project
     * @param projID project ID
     * @return the loaded events, in order
     */
    List<SBEvent> getEvents(boolean byProject, int projID) throws SQLException {
        List<SBEvent> list = new ArrayList<>();
        if (byProject && projID > 0 && db.isConnected()) {
            Set<Integer> ids = new HashSet<>();
            String sql = "SELECT DISTINCT e.ev_id FROM " + db.DBTableName("EVENTS") + " e, "
                    + db.DBTableName("SBWLMB") + " p WHERE p.well_id=e.well_id AND p.id=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setInt(1, projID);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getInt("ev_id"));
                    }
                }
            }
            synchronized (this) {
                for (SBEvent event : events.values()) {
                    if (ids.contains(event.getEvID())) {
                        list.add(event);
                    }
                }
            }
        } else {
            synchronized (this) {
                list.addAll(events.values());
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Adds an event: stored with the next EVENTDIC ID in a database, or given the next free ID in
     * a workspace.
     */
    SBEvent addEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException {
        SBEvent event;
        synchronized (this) {
            if (db.isConnected()) {
                event = builder.store(db);
            } else {
                event = builder.build(events.isEmpty() ? 1 : events.lastKey() + 1, db);
            }
            events.put(event.getEvID(), event);
        }
        setChanged();
        notifyObservers(event);
        return event;
    }

    /**
     * Adds an event with a given ID to a workspace.
     */
    SBEvent addEvent(SBEvent.Builder builder, int evID) throws SQLException {
        if (db.isConnected()) {
            throw new IllegalStateException("Attempt to add event with given ID to database");
        }
        SBEvent event;
        synchronized (this) {
            if (events.containsKey(evID)) {
                throw new IllegalArgumentException("Duplicate event ID in workspace: " + evID);
            }
            event = builder.build(evID, db);
            events.put(evID, event);
        }
        setChanged();
        notifyObservers(event);
        return event;
    }

    void updateEvent(int evID, SBEvent.Builder builder)
            throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
        SBEvent event = getEvent(evID);
        if (event == null) {
            throw new IllegalArgumentException("No event of ID: " + evID);
        }
        try {
            event.update(builder);
        } finally {
            event.notifyObservers();
            setChanged();
            notifyObservers(event);
        }
    }

    /**
     * Deletes an event and its occurrences from the database, and from this dictionary.
     */
    void deleteEvent(int evID) throws SQLException, SBPermissionException {
        SBEvent event = getEvent(evID);
        if (event == null) {
            return;
        }
        if (db.isConnected()) {
            event.delete();
        }
        synchronized (this) {
            events.remove(evID);
        }
        setChanged();
        notifyObservers(event);
    }

    /**
     * Reloads the loaded events from the database; events deleted meanwhile are dropped.
     */
    void refreshEvents(Statement stmt) throws SQLException, SBException {
        if (!db.isConnected()) {
            return;
        }
        boolean changed = false;
        synchronized (this) {
            for (Iterator<SBEvent> it = events.values().iterator(); it.hasNext();) {
                SBEvent event = it.next();
                if (SBEvent.load(db, event.getEvID(), stmt, event) == null) {
                    it.remove();
                    changed = true;
                } else if (event.hasChanged()) {
                    event.notifyObservers();
                    changed = true;
                }
            }
        }
        if (changed) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Reads an event of an XML document into this workspace.
     */
    void parseEvent(Element xml) throws SBException, SQLException, ParseException {
        String strg = xml.getChildTextNormalize("ID");
        if (strg == null) {
            throw new SBException("ID null in XML - invalid");
        }
        int evID = Integer.parseInt(strg);
        SBEvent.Builder builder = new SBEvent.Builder();
        builder.name(xml.getChildTextNormalize("Name"));
        builder.abr(xml.getChildTextNormalize("Abbreviation"));
        if ((strg = xml.getChildTextNormalize("SpeciesID")) != null) {
            Taxon taxon = db.getTaxon(Integer.parseInt(strg));
            if (taxon == null) {
                throw new SBException("Unparsed taxon for event: " + builder.getName() + " (" + strg + ")");
            }
            builder.taxon(taxon);
        }
        builder.isSingle(!Boolean.parseBoolean(xml.getChildTextNormalize("Paired")));
        builder.isGenerate(Boolean.parseBoolean(xml.getChildTextNormalize("Generate")));
        if ((strg = xml.getChildTextNormalize("Extent")) != null && !strg.isEmpty()) {
            builder.evExtent(strg.charAt(0));
        }
        builder.desc(xml.getChildTextNormalize("Description"));
        Element el = xml.getChild("Audit");
        if (el != null) {
            builder.audit(new Audit(db, el));
        }
        synchronized (this) {
            events.put(evID, builder.build(evID, db));
        }
    }

    /**
     * Copies a database event into this workspace under the same ID, linked to it.
     * @param wsTaxon the workspace copy of the event's taxon, or null
     */
    SBEvent copyToWorkspace(SBEvent dbEvent, SBdb sourceDb, Taxon wsTaxon) throws SQLException, SBException {
        Audit audit = dbEvent.getAudit();
        audit.fillWorkspace(sourceDb, db);
        SBEvent.Builder builder = SBEvent.Builder.copyOf(dbEvent).taxon(wsTaxon).audit(audit);
        SBEvent wsEvent = builder.build(dbEvent.getEvID(), db);
        wsEvent.setLink(dbEvent);
        synchronized (this) {
            events.put(wsEvent.getEvID(), wsEvent);
        }
        return wsEvent;
    }

    /**
     * Takes the name, type, description and abbreviation of the linked database event into the
     * workspace event.
     */
    void copyLink(int evID) {
        SBEvent event = events.get(evID);
        if (event == null || event.getLink() == null) {
            return;
        }
        SBEvent.Builder builder = SBEvent.Builder.copyOf(event.getLink()).taxon(event.getTaxon()).audit(event.getAudit());
        try {
            event.update(builder);
        } catch (SQLException | SBException | SBPermissionException e) {
            throw new IllegalStateException("Cannot copy linked event into workspace", e);
        }
        event.notifyObservers();
        setChanged();
        notifyObservers(event);
    }

    /**
     * Moves the events of the donor taxon to the target taxon. A donor event keeps its generate
     * flag only if the target has no generate event.
     */
    void mergeTaxonEvents(int donorSpecID, int targetSpecID) throws SQLException, SBException, SBPermissionException {
        Taxon target = db.getTaxon(targetSpecID);
        if (db.isConnected()) {
            if (!SBRestrictable.canWrite(db)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            List<SBEvent> donorEvents = getEvents(donorSpecID);
            try (Statement stmt = db.getDatabase().createStatement()) {
                Audit audit = new Audit();
                if (getEvent(null, targetSpecID, null, true) != null) {
                    String sql = "UPDATE " + db.DBTableName("EVENTDIC") + " SET generate='N',"
                            + audit.sqlUpdate(db, stmt, false) + " WHERE spec_id=?";
                    try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                        ps.setInt(1, donorSpecID);
                        ps.executeUpdate();
                    }
                }
                String sql = "UPDATE " + db.DBTableName("EVENTDIC") + " SET spec_id=?,"
                        + audit.sqlUpdate(db, stmt, false) + " WHERE spec_id=?";
                try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    ps.setInt(1, targetSpecID);
                    ps.setInt(2, donorSpecID);
                    ps.executeUpdate();
                }
            }
            for (SBEvent event : donorEvents) {
                SBEvent.load(db, event.getEvID(), null, event);
                event.notifyObservers();
            }
        } else {
            boolean targetGenerates = getEvent(null, targetSpecID, null, true) != null;
            for (SBEvent event : getEvents(donorSpecID)) {
                SBEvent.Builder builder = SBEvent.Builder.copyOf(event).taxon(target).audit(event.getAudit());
                builder.isGenerate(event.isGenerate() && !targetGenerates);
                event.update(builder);
                event.notifyObservers();
            }
        }
        setChanged();
        notifyObservers();
    }
}
