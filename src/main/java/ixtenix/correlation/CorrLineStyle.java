package ixtenix.correlation;

import java.util.Objects;

/**
 * The drawing style of a correlation line, kept as the properties string that the style column of
 * the CHTLN_* tables and the Properties element of the XML hold.
 */
public class CorrLineStyle {
    
    private final String properties;
    
    public CorrLineStyle(String properties) {
      this.properties = properties;
    }
    
    public String getProperties() {
      return properties;
    }
    
    @Override
    public boolean equals(Object o) {
      return (o instanceof CorrLineStyle) && Objects.equals(properties, ((CorrLineStyle)o).properties);
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(properties);
    }
}
