/*
 * A correlation line that follows one event of a given event type. It stores itself as one
 * CHTLN_EV row, writes one EventCorrelationLine XML element, and sorts by event and then type.
 * Equality and hashing come from CorrelationLine and use the event ID and type. Charts draw
 * implemented copies made by createImplementedCopy, so the template's own lines keep no
 * interpretation.
 */
package ixtenix.correlation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import model2_1.SBEvent;
import model2_1.SBdb;

import util.SB;

/**
 * A correlation line through the picks of an event (table CHTLN_EV).
 */
public class EventLine extends CorrelationLine {
    
    private final SBEvent event;
    private SBEvent.EventType eventType;
    
    public EventLine(SBEvent event, SBEvent.EventType eventType, String style) {
      super(style);
      this.event = event;
      // SBEvent.EventType.parseType reads a single event's type as null.
      this.eventType = (eventType != null) ? eventType : SBEvent.EventType.SINGLE;
    }
    
    /**
     * Copies first, so the template's line keeps its own style and an interpID of 0; only the copy
     * gets the default style and the interpretation.
     */
    static EventLine createImplementedCopy(EventLine line, CorrLineStyle defaultStyle, int interpID) {
      return (EventLine)line.copy().implement(defaultStyle, interpID);
    }
    
    public SBEvent.EventType getEventType() {
      return eventType;
    }
    
    @Override
    public SBEvent getObject() {
      return event;
    }
    
    @Override
    public SBEvent.EventType getObjectType() {
      return eventType;
    }
    
    @Override
    public CorrelationType getCorrelationType() {
      return CorrelationType.EVENT;
    }
    
    @Override
    public boolean hasLink() {
      return event.getLink() != null;
    }
    
    @Override
    EventLine copyLink() {
      return new EventLine(event.getLink(), eventType, getStyleProperties());
    }
    
    @Override
    EventLine copy() {
      return new EventLine(event, eventType, getStyleProperties());
    }
    
    /**
     * Anything that is not an EventType, null included, is ignored. The type takes part in equals
     * and hashCode, so changing it changes the line's hash.
     */
    @Override
    boolean updateObjectType(Object type) {
      if (type instanceof SBEvent.EventType && type != eventType) {
        eventType = (SBEvent.EventType)type;
        return true;
      }
      return false;
    }
    
    @Override
    int getObjectID() {
      return event.getEvID();
    }
    
    @Override
    void store(int corrschID, SBdb sbdb, Statement stmt) throws SQLException {
      // The event type is never null here, since the constructor and updateObjectType only set
      // non-null values, so name() gives the ev_type text.
      String sql = "INSERT INTO " + sbdb.DBTableName("CHTLN_EV") + " (corrsch_id,ev_id,ev_type,style) VALUES (?,?,?,?)";
      try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
        pStmt.setInt(1, corrschID);
        pStmt.setInt(2, event.getEvID());
        pStmt.setString(3, eventType.name());
        pStmt.setString(4, getStyleProperties());
        pStmt.executeUpdate();
      }
    }
    
    @Override
    void writeXML(BufferedWriter out, int indent) throws IOException {
      String ind = SB.getXMLIndent(indent);
      String ind2 = SB.getXMLIndent(indent + 3);
      out.write(ind + "<EventCorrelationLine>\n");
      out.write(ind2 + "<EventID>" + event.getEvID() + "</EventID>\n");
      out.write(ind2 + "<EventType>" + eventType.name() + "</EventType>\n");
      writeProperties(out, ind2);
      out.write(ind + "</EventCorrelationLine>\n");
    }
    
    /**
     * Lines of other kinds sort by the order of CorrelationType, so an event line comes before a
     * surface line; two event lines sort by event, then by event type.
     */
    @Override
    public int compareTo(CorrelationLine o) {
      if (!(o instanceof EventLine)) {
        return getCorrelationType().compareTo(o.getCorrelationType());
      }
      EventLine line = (EventLine)o;
      int c = event.compareTo(line.event);
      return (c != 0) ? c : eventType.compareTo(line.eventType);
    }
}
