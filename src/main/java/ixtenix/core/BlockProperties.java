package ixtenix.core;

/**
 * Properties of a chart block: the scale its panels are drawn on.
 */
public class BlockProperties {

	/**
	 * DEPTH is the ordinary scale. TVD and AGE are also the alternate property types of panels
	 * (PanelTemplate.getAltPropType).
	 */
	public enum ScaleType { DEPTH, TVD, AGE, SUBSIDENCE }

	private final ScaleType scaleType;

	public BlockProperties(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public ScaleType getScaleType() { return scaleType; }
}
