package ixtenix.correlation;

import java.util.Objects;

/**
 * The occurrence of a standard correlation in a chart, drawn for one interpretation: a row of
 * CHTCORROCC_STD for events and surfaces, of CHTCORROCC_STD_UNIT (with the scheme of the units)
 * for unit types.
 */
public class CorrStdOcc {
    
    private final CorrelationStandard standard;
    private final int interpID;
    /**
     * Scheme of the units of a unit correlation; 0 for events and surfaces.
     */
    private final int schID;
    
    public CorrStdOcc(CorrelationStandard standard, int interpID, int schID) {
      this.standard = standard;
      this.interpID = interpID;
      this.schID = schID;
    }
    
    public CorrelationStandard getStandard() {
      return standard;
    }
    
    public int getInterpID() {
      return interpID;
    }
    
    public int getSchID() {
      return schID;
    }
    
    public CorrStdOcc copy() {
      return new CorrStdOcc(standard, interpID, schID);
    }
    
    /**
     * @return a copy for the given interpretation and scheme, such as those of another data model
     */
    public CorrStdOcc copy(int interpID, int schID) {
      return new CorrStdOcc(standard, interpID, schID);
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CorrStdOcc)) {
        return false;
      }
      CorrStdOcc occ = (CorrStdOcc)o;
      return standard.type == occ.standard.type && standard.scope == occ.standard.scope && interpID == occ.interpID && schID == occ.schID;
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(standard.type, standard.scope, interpID, schID);
    }
}
