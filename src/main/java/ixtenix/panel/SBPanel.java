// Stands in for the chart renderer's panel: it holds the panel template ID and the properties
// that its callers read, and draws nothing.
package ixtenix.panel;

import ixtenix.core.PanelTemplate;

public class SBPanel
{
	private final int templateID;
	// the properties the panel shows: a copy of its template's, so that they can differ
	private final PanelProperties properties;

	public SBPanel(PanelTemplate template)
	{
		templateID = template.getID();
		properties = template.getProperties().copy();
	}

	public int getTemplateID(){ return templateID; }

	public PanelProperties getProperties(){ return properties; }

	public PanelType getPanelType(){ return properties.getPanelType(); }
}
