package ixtenix.correlation;

import ixtenix.core.TemplateType;

/**
 * The kind of line a correlation template holds. The name is what CHARTCORR.corr_type stores.
 */
public enum CorrelationType implements TemplateType {
    EVENT,
    SURFACE,
    CHRONO,
    LITHO,
    BIOZONE;
    
    /**
     * The correlation type of the units of a scheme of the given IGD type: 2 lithostratigraphic,
     * 3 chronostratigraphic, 4 biozone.
     */
    public static CorrelationType getType(int igdType) {
      switch (igdType) {
        case 2:
          return LITHO;
        case 3:
          return CHRONO;
        case 4:
          return BIOZONE;
        default:
          throw new IllegalArgumentException("No correlation type for IGD type " + igdType);
      }
    }
}
