package ixtenix.panel;

/**
 * The kinds of inner taxon panel. The name is what CHTPANLMBR.type and the XML Type attribute hold.
 */
public enum PanelTaxonType
{
	// draws the taxa (PanelTaxonProperties)
	TAXON,
	// clusters the samples by their taxa (PanelDendrogramProperties)
	DENDROGRAM;

	/**
	 * @param props the stored properties string, or null for the defaults
	 */
	PanelTaxonPropertiesBase createProperties(String props)
	{
		return this == DENDROGRAM ? new PanelDendrogramProperties(props) : new PanelTaxonProperties(props);
	}
}
