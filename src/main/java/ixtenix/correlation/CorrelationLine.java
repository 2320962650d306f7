package ixtenix.correlation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import model2_1.SBdb;

import util.SB;

/**
 * A line of a correlation template: an event, surface or unit boundary drawn across the wells of
 * a chart. Two lines are equal when they stand for the same object (by ID) with the same object
 * type; the style is not compared.
 */
public abstract class CorrelationLine implements Comparable<CorrelationLine> {
    
    private CorrLineStyle style;
    
    /**
     * Interpretation whose picks place the line in the wells; set on the implemented copies a
     * chart draws, 0 on the lines of a template.
     */
    int interpID;
    
    CorrelationLine(String style) {
      this.style = (style != null) ? new CorrLineStyle(style) : null;
    }
    
    /**
     * @return the event, surface or unit the line stands for
     */
    public abstract Object getObject();
    
    /**
     * @return the event type of an event line, the boundary type of a unit line, null for a
     *   surface line
     */
    public abstract Object getObjectType();
    
    public abstract CorrelationType getCorrelationType();
    
    /**
     * @return true if the object of the line is linked to an object of the other data model
     */
    public abstract boolean hasLink();
    
    /**
     * @return a copy of the line for the linked object of the other data model
     */
    abstract CorrelationLine copyLink();
    
    abstract CorrelationLine copy();
    
    /**
     * Sets the object type if it is of the right kind and differs.
     * 
     * @return true if the object type was changed
     */
    abstract boolean updateObjectType(Object type);
    
    /**
     * Inserts the member row of the line into the member table of its type.
     */
    abstract void store(int corrschID, SBdb sbdb, Statement stmt) throws SQLException;
    
    abstract void writeXML(BufferedWriter out, int indent) throws IOException;
    
    /**
     * @return the ID of the object, which the member row keys on
     */
    abstract int getObjectID();
    
    public CorrLineStyle getStyle() {
      return style;
    }
    
    void setStyle(CorrLineStyle style) {
      this.style = style;
    }
    
    String getStyleProperties() {
      return (style != null) ? style.getProperties() : null;
    }
    
    /**
     * Makes the line an implemented copy: the default style where it has none, and the
     * interpretation to draw it for.
     */
    CorrelationLine implement(CorrLineStyle defaultStyle, int interpID) {
      if (style == null) {
        style = defaultStyle;
      }
      this.interpID = interpID;
      return this;
    }
    
    void writeProperties(BufferedWriter out, String ind) throws IOException {
      if (style != null && style.getProperties() != null) {
        out.write(ind + "<Properties>" + SB.getXMLstring(style.getProperties()) + "</Properties>\n");
      }
    }
    
    @Override
    public boolean equals(Object o) {
      if (o == null || o.getClass() != getClass()) {
        return false;
      }
      CorrelationLine line = (CorrelationLine)o;
      return getCorrelationType() == line.getCorrelationType() && getObjectID() == line.getObjectID()
        && getObjectType() == line.getObjectType();
    }
    
    @Override
    public int hashCode() {
      return 31 * getObjectID() + ((getObjectType() != null) ? getObjectType().hashCode() : 0);
    }
}
