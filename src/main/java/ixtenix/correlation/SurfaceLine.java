/*
 * A correlation line along one surface, with no object type. It stores itself as a CHTLN_SURFACE
 * row, writes a SurfaceCorrelationLine XML element and sorts by surface. Because the object type
 * is null, CorrelationLine.hashCode reduces to 31 times the surface ID, and equality rests on the
 * surface ID alone.
 */
package ixtenix.correlation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import model2_1.SBdb;
import model2_1.Surface;

import util.SB;

/**
 * A correlation line along a surface of a sequence scheme (table CHTLN_SURFACE).
 */
public class SurfaceLine extends CorrelationLine {
    
    private final Surface surface;
    
    public SurfaceLine(Surface surface, String style) {
      super(style);
      this.surface = surface;
    }
    
    /**
     * The copy gets the default style and interpretation, leaving the template's line as it was.
     */
    static SurfaceLine createImplementedCopy(SurfaceLine line, CorrLineStyle defaultStyle, int interpID) {
      return (SurfaceLine)line.copy().implement(defaultStyle, interpID);
    }
    
    @Override
    public Surface getObject() {
      return surface;
    }
    
    @Override
    public Object getObjectType() {
      return null;
    }
    
    @Override
    public CorrelationType getCorrelationType() {
      return CorrelationType.SURFACE;
    }
    
    /**
     * A surface keeps its ID in the copies of its scheme in other data models, and a surface
     * has no link of its own, so the line is always linked through the surface ID.
     */
    @Override
    public boolean hasLink() {
      return true;
    }
    
    /**
     * The same surface serves in the other data model, so the linked copy is a plain copy.
     */
    @Override
    SurfaceLine copyLink() {
      return copy();
    }
    
    @Override
    SurfaceLine copy() {
      return new SurfaceLine(surface, getStyleProperties());
    }
    
    /**
     * A surface line has no object type to change, so this always reports no change.
     */
    @Override
    boolean updateObjectType(Object type) {
      return false;
    }
    
    @Override
    int getObjectID() {
      return surface.getSurfaceID();
    }
    
    @Override
    void store(int corrschID, SBdb sbdb, Statement stmt) throws SQLException {
      // Three columns only: a surface line has no type column.
      String sql = "INSERT INTO " + sbdb.DBTableName("CHTLN_SURFACE") + " (corrsch_id,surface_id,style) VALUES (?,?,?)";
      try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
        pStmt.setInt(1, corrschID);
        pStmt.setInt(2, surface.getSurfaceID());
        pStmt.setString(3, getStyleProperties());
        pStmt.executeUpdate();
      }
    }
    
    @Override
    void writeXML(BufferedWriter out, int indent) throws IOException {
      String ind = SB.getXMLIndent(indent);
      String ind2 = SB.getXMLIndent(indent + 3);
      out.write(ind + "<SurfaceCorrelationLine>\n");
      out.write(ind2 + "<SurfaceID>" + surface.getSurfaceID() + "</SurfaceID>\n");
      writeProperties(out, ind2);
      out.write(ind + "</SurfaceCorrelationLine>\n");
    }
    
    @Override
    public int compareTo(CorrelationLine o) {
      // Other kinds sort by CorrelationType order, so a surface line comes after an event line and
      // before any unit line.
      if (!(o instanceof SurfaceLine)) {
        return getCorrelationType().compareTo(o.getCorrelationType());
      }
      return surface.compareTo(((SurfaceLine)o).surface);
    }
}
