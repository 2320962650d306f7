/*
 * A correlation line along one boundary of a stratigraphic unit, for the LITHO, CHRONO or BIOZONE
 * type given at construction. The type picks the member table on store. Through
 * CorrelationLine.equals, it also keeps lines with the same unit ID but different types apart.
 * Like the other lines, it can be copied, linked to the other data model's unit, written to XML
 * and sorted by unit and then boundary type.
 */
package ixtenix.correlation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import model2_1.IGDIntervalZone;
import model2_1.IGDUnitBase;
import model2_1.SBdb;

import util.SB;

/**
 * A correlation line along the top or base of a unit: a lithostratigraphic unit (table
 * CHTLN_UNIT_LSTRAT, type LITHO) or another IGD unit (table CHTLN_UNIT, types CHRONO and BIOZONE).
 */
public class IGDUnitLine extends CorrelationLine {
    
    private final CorrelationType type;
    private final IGDUnitBase unit;
    private IGDIntervalZone.BoundaryType bndType;
    
    public IGDUnitLine(CorrelationType type, IGDUnitBase unit, IGDIntervalZone.BoundaryType bndType, String style) {
      super(style);
      this.type = type;
      this.unit = unit;
      this.bndType = bndType;
    }
    
    /**
     * Works on a copy, so the template's line keeps its style and interpID 0.
     */
    static IGDUnitLine createImplementedCopy(IGDUnitLine line, CorrLineStyle defaultStyle, int interpID) {
      return (IGDUnitLine)line.copy().implement(defaultStyle, interpID);
    }
    
    @Override
    public IGDUnitBase getObject() {
      return unit;
    }
    
    @Override
    public IGDIntervalZone.BoundaryType getObjectType() {
      return bndType;
    }
    
    @Override
    public CorrelationType getCorrelationType() {
      return type;
    }
    
    @Override
    public boolean hasLink() {
      return unit.getLink() != null;
    }
    
    /**
     * Keeps the correlation type, boundary type and style; only the unit is swapped for its link.
     */
    @Override
    IGDUnitLine copyLink() {
      return new IGDUnitLine(type, unit.getLink(), bndType, getStyleProperties());
    }
    
    @Override
    IGDUnitLine copy() {
      return new IGDUnitLine(type, unit, bndType, getStyleProperties());
    }
    
    /**
     * Only a BoundaryType that differs from the current one is taken; since it is part of equals
     * and hashCode, the line's hash changes with it.
     */
    @Override
    boolean updateObjectType(Object type) {
      if (type instanceof IGDIntervalZone.BoundaryType && type != bndType) {
        bndType = (IGDIntervalZone.BoundaryType)type;
        return true;
      }
      return false;
    }
    
    @Override
    int getObjectID() {
      return unit.getUnitID();
    }
    
    @Override
    void store(int corrschID, SBdb sbdb, Statement stmt) throws SQLException {
      // LITHO units go to CHTLN_UNIT_LSTRAT, keyed by unit_id; CHRONO and BIOZONE units go to
      // CHTLN_UNIT, keyed by igd_id. Both statements list style before bnd_type, matching the
      // parameter order below.
      String sql = (type == CorrelationType.LITHO)
        ? "INSERT INTO " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " (corrsch_id,unit_id,style,bnd_type) VALUES (?,?,?,?)"
        : "INSERT INTO " + sbdb.DBTableName("CHTLN_UNIT") + " (corrsch_id,igd_id,style,bnd_type) VALUES (?,?,?,?)";
      try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
        pStmt.setInt(1, corrschID);
        pStmt.setInt(2, unit.getUnitID());
        pStmt.setString(3, getStyleProperties());
        pStmt.setString(4, bndType.name());
        pStmt.executeUpdate();
      }
    }
    
    @Override
    void writeXML(BufferedWriter out, int indent) throws IOException {
      String ind = SB.getXMLIndent(indent);
      String ind2 = SB.getXMLIndent(indent + 3);
      out.write(ind + "<IGDUnitCorrelationLine>\n");
      out.write(ind2 + "<UnitID>" + unit.getUnitID() + "</UnitID>\n");
      out.write(ind2 + "<BoundaryType>" + bndType.name() + "</BoundaryType>\n");
      writeProperties(out, ind2);
      out.write(ind + "</IGDUnitCorrelationLine>\n");
    }
    
    @Override
    public int compareTo(CorrelationLine o) {
      // Other kinds of line sort by CorrelationType order, e.g. a LITHO line after an EVENT line;
      // two unit lines compare by unit and boundary type only, not by their correlation type.
      if (!(o instanceof IGDUnitLine)) {
        return getCorrelationType().compareTo(o.getCorrelationType());
      }
      IGDUnitLine line = (IGDUnitLine)o;
      int c = unit.compareTo(line.unit);
      return (c != 0) ? c : bndType.compareTo(line.bndType);
    }
}
