package ixtenix.panel;

import ixtenix.core.TemplateType;

import model2_1.api.Discipline;

/**
 * The kinds of panel template. The name is what CHTPANL.type and the XML Type attribute hold.
 */
public enum PanelType implements TemplateType
{
	// taxon panels: inner panels of one discipline's taxa
	MICRO(Discipline.MICRO),
	NANNO(Discipline.NANNO),
	PALY(Discipline.PALY),
	MACRO(Discipline.MACRO),
	// scheme panels: the panel draws the scheme it links to
	IGD("Stratigraphy"),
	ENV("Environment"),
	CMPSTD("Composite standard"),
	DEPTHAGE("Depth-age"),
	SUBSIDENCE("Subsidence"),
	VS("Velocity survey"),
	WLOG("Wireline log");

	private final String noun;
	private final Discipline disc;

	PanelType(Discipline disc)
	{
		this.noun = disc.getNoun();
		this.disc = disc;
	}

	PanelType(String noun)
	{
		this.noun = noun;
		this.disc = null;
	}

	public String getNoun(){ return noun; }

	/**
	 * @return the discipline of a taxon panel, null for the other panels
	 */
	public Discipline getDiscipine(){ return disc; }

	@Override
	public String toString(){ return noun; }

	/**
	 * @return true if panels of this type hold inner taxon panels (PanelTaxonGroupProperties)
	 */
	public static boolean isTaxonPanel(PanelType type)
	{
		return type.disc != null;
	}

	/**
	 * @return true if panels of this type can be limited to analysts (CHTANALYST): the taxon
	 * panels and the environment panel, whose data come from the analysts' analyses
	 */
	public static boolean isAnalystPanel(PanelType type)
	{
		return isTaxonPanel(type) || type == ENV;
	}

	/**
	 * @return true if a new panel of this type is linked to a scheme (see
	 * PanelPropertiesBuilder.schemeObject)
	 */
	public static boolean requiresScheme(PanelType type)
	{
		switch (type)
		{
			case IGD:
			case ENV:
			case CMPSTD:
			case DEPTHAGE:
				return true;
			default:
				return false;
		}
	}
}
