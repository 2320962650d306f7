package ixtenix.panel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ixtenix.core.ChartBlock;

import model2_1.AgeCurve;
import model2_1.CompositeStandard;
import model2_1.EnvScheme;
import model2_1.IGDScheme;
import model2_1.SBdb;
import model2_1.TxGroupSet;
import model2_1.Userdef;

/**
 * Makes the properties of a panel template of a type from its properties string, its links and,
 * for a taxon panel, its inner panels. IDs of 0 or less mean none.
 */
public class PanelPropertiesBuilder
{
	private final PanelType type;
	private final String props;
	private int schID, cmpStdID, envSchID, synSchID, grpSetID, ageCurveID, blockMbrTemplateID;
	private final List<Object> analysts = new LinkedList<>();
	private final HashMap<String, String> logDefs = new HashMap<>();
	private final List<PanelTaxonOcc> innerPanels = new LinkedList<>();

	/**
	 * @param props the stored properties string, or null for the defaults
	 */
	public PanelPropertiesBuilder(PanelType type, String props)
	{
		this.type = type;
		this.props = props;
	}

	public PanelPropertiesBuilder schID(int schID){ this.schID = schID; return this; }

	public PanelPropertiesBuilder cmpStdID(int cmpStdID){ this.cmpStdID = cmpStdID; return this; }

	public PanelPropertiesBuilder envSchID(int envSchID){ this.envSchID = envSchID; return this; }

	public PanelPropertiesBuilder synSchID(int synSchID){ this.synSchID = synSchID; return this; }

	public PanelPropertiesBuilder grpSetID(int grpSetID){ this.grpSetID = grpSetID; return this; }

	public PanelPropertiesBuilder ageCurveID(int ageCurveID){ this.ageCurveID = ageCurveID; return this; }

	/**
	 * link the scheme a panel draws: an IGDScheme, CompositeStandard, EnvScheme, TxGroupSet or
	 * AgeCurve
	 */
	public PanelPropertiesBuilder schemeObject(Object scheme)
	{
		if (scheme instanceof IGDScheme)
			schID = ((IGDScheme) scheme).getID();
		else if (scheme instanceof CompositeStandard)
			cmpStdID = ((CompositeStandard) scheme).getID();
		else if (scheme instanceof EnvScheme)
			envSchID = ((EnvScheme) scheme).getID();
		else if (scheme instanceof TxGroupSet)
			grpSetID = ((TxGroupSet) scheme).getID();
		else if (scheme instanceof AgeCurve)
			ageCurveID = ((AgeCurve) scheme).getCurveID();
		else
			throw new IllegalArgumentException("Not a scheme for a panel: " + scheme);
		return this;
	}

	/**
	 * @param user an analyst; null (an unknown user) is left out
	 */
	public PanelPropertiesBuilder analyst(Userdef user)
	{
		if (user != null)
			analysts.add(user);
		return this;
	}

	/**
	 * @param block the member block of a depth-age or subsidence panel; its template is stored
	 */
	public PanelPropertiesBuilder mbrBlock(ChartBlock block)
	{
		blockMbrTemplateID = block.getTemplate().getID();
		return this;
	}

	/**
	 * @param def the log definition (LogDef.getProperties), or null for the log's own definition
	 */
	public PanelPropertiesBuilder logDef(String abr, String def)
	{
		logDefs.put(abr, def);
		return this;
	}

	public PanelPropertiesBuilder innerPanel(PanelTaxonOcc occ)
	{
		innerPanels.add(occ);
		return this;
	}

	/**
	 * A taxon panel without inner panels gets one default panel of taxa.
	 */
	public PanelProperties build(SBdb sbdb)
	{
		PanelProperties p;
		if (PanelType.isTaxonPanel(type))
		{
			PanelTaxonGroupProperties tp = new PanelTaxonGroupProperties(type, props);
			for (PanelTaxonOcc occ : innerPanels)
				tp.addInnerPanel(occ);
			if (innerPanels.isEmpty())
				tp.addInnerPanel(PanelTaxonType.TAXON);
			p = tp;
		}
		else if (type == PanelType.WLOG)
			p = new PanelWirelineLogProperties(props);
		else
			p = new PanelProperties(type, props);
		p.schID = schID;
		p.cmpStdID = cmpStdID;
		p.envSchID = envSchID;
		p.synSchID = synSchID;
		p.grpSetID = grpSetID;
		p.ageCurveID = ageCurveID;
		p.blockMbrTemplateID = blockMbrTemplateID;
		p.analysts = analysts.isEmpty() ? null : new LinkedList<>(analysts);
		p.logDefs = logDefs.isEmpty() ? null : new HashMap<>(logDefs);
		return p;
	}
}
