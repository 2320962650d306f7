package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import util.SB;

/**
 * An event of the dictionary picked at a sample of a well interpretation (a row of EVENTS), as
 * a top, a base or a single event.
 */
public class WellEvent {

    private SBEvent event;
    private final int sampID;
    private SBEvent.EventType type;
    private final char discID;
    private int analyst;
    private final Audit audit;

    WellEvent(SBEvent event, int sampID, SBEvent.EventType type, char discID, int analyst, Audit audit) {
        this.event = event;
        this.sampID = sampID;
        this.type = type;
        this.discID = discID;
        this.analyst = analyst;
        this.audit = audit;
    }

    /**
     * Load the events of a well interpretation into the list.
     */
    static void loadAll(SBdb sbdb, int wellID, int interpID, List<WellEvent> list) throws SQLException {
        String sql = "SELECT samp_id,ev_id,ev_type,disc_id,analyst," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("EVENTS") + " WHERE well_id=? AND interp_id=?";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, interpID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(new WellEvent(sbdb.getSBEvent(rs.getInt("ev_id")), rs.getInt("samp_id"),
                        getEventType(SB.getDBChar(rs, "ev_type")), SB.getDBChar(rs, "disc_id"),
                        rs.getInt("analyst"), new Audit(rs)));
            }
        }
    }

    private static SBEvent.EventType getEventType(char charType) {
        for (SBEvent.EventType type : SBEvent.EventType.values()) {
            if (type.getChar() == charType) {
                return type;
            }
        }
        return null;
    }

    /**
     * Change the type of the stored well events of a dictionary event: to single when the event
     * has become single, else single ones to top (updateSingleToTops true) or base (false).
     *
     * @return true if any row changed
     */
    static boolean updateType(SBdb sbdb, int evID, boolean isSingle, Boolean updateSingleToTops)
            throws SQLException {
        if (!isSingle && updateSingleToTops == null) {
            return false;
        }
        SBEvent.EventType newType = isSingle ? SBEvent.EventType.SINGLE
                : updateSingleToTops ? SBEvent.EventType.TOP : SBEvent.EventType.BASE;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET ev_type=?,"
                    + new Audit().sqlUpdate(sbdb, stmt, true) + " WHERE ev_id=?"
                    + (isSingle ? " AND ev_type<>?" : " AND ev_type=?");
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pstmt.setString(1, "" + newType.getChar());
                pstmt.setInt(2, evID);
                pstmt.setString(3, "" + SBEvent.EventType.SINGLE.getChar());
                return pstmt.executeUpdate() > 0;
            }
        }
    }

    public SBEvent getEvent() {
        return event;
    }

    void setEvent(SBEvent event) {
        this.event = event;
    }

    public int getSampID() {
        return sampID;
    }

    public char getCharType() {
        return type.getChar();
    }

    void setType(SBEvent.EventType type) {
        this.type = type;
    }

    void setUpdated(int updater, Date updated) {
        audit.updater = updater;
        audit.updated = updated;
    }

    void setAnalyst(Userdef analyst) {
        this.analyst = analyst.getUsrID();
        audit.setAnalyst(analyst.getUsrID());
    }
}
