package ixtenix.correlation;

/**
 * A standard correlation: the lines of one type that a scope selects, with no template.
 */
public class CorrelationStandard {
    
    public final CorrelationScope scope;
    public final CorrelationType type;
    
    public CorrelationStandard(CorrelationScope scope, CorrelationType type) {
      this.scope = scope;
      this.type = type;
    }
}
