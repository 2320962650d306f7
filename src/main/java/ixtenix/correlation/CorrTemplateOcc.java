package ixtenix.correlation;

/**
 * The occurrence of a correlation template in a chart, drawn for one interpretation (a row of
 * CHTCORROCC).
 */
public class CorrTemplateOcc {
    
    private final int corrschID;
    private final int interpID;
    
    public CorrTemplateOcc(int corrschID, int interpID) {
      this.corrschID = corrschID;
      this.interpID = interpID;
    }
    
    public int getCorrschID() {
      return corrschID;
    }
    
    public int getInterpID() {
      return interpID;
    }
    
    public CorrTemplateOcc copy() {
      return new CorrTemplateOcc(corrschID, interpID);
    }
    
    /**
     * @return a copy for the given template and interpretation, such as those of another data
     *   model
     */
    public CorrTemplateOcc copy(int corrschID, int interpID) {
      return new CorrTemplateOcc(corrschID, interpID);
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CorrTemplateOcc)) {
        return false;
      }
      CorrTemplateOcc occ = (CorrTemplateOcc)o;
      return corrschID == occ.corrschID && interpID == occ.interpID;
    }
    
    @Override
    public int hashCode() {
      return 31 * corrschID + interpID;
    }
}
