package ixtenix.core;

/**
 * Told by the chart manager when a panel template becomes the default of its type.
 */
public interface PanelIsDefaultListener {

	void defaultTemplateChanged(PanelTemplate template);
}
