package ixtenix.panel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * The properties of a panel template: its properties string (CHTPANL.prop), the schemes it links
 * to (the ID columns of CHTPANL), its analysts (CHTANALYST), its member block (CHTPANL_BLKMBR)
 * and its log definitions (CHTLOG). PanelPropertiesBuilder makes them.
 * The drawing settings in the properties string belong to the chart renderer, which is not
 * rebuilt: this class keeps the string as it was read and shows no property rows. The taxon
 * panels' inner panel properties (PanelTaxonPropertiesBase) extend this class and leave the
 * links unset.
 */
public class PanelProperties
{
	PanelType type;
	String props;
	int schID, cmpStdID, envSchID, synSchID, grpSetID, ageCurveID, blockMbrTemplateID;
	// Userdef objects; null while there are none
	List<Object> analysts = null;
	// log abbreviation -> log definition, or null for the log's own definition; null while there
	// are none
	HashMap<String, String> logDefs = null;

	PanelProperties(PanelType type, String props)
	{
		this.type = type;
		this.props = props;
	}

	protected PanelProperties()
	{
	}

	protected PanelProperties(PanelProperties rhs)
	{
		copyLinks(rhs);
	}

	private void copyLinks(PanelProperties rhs)
	{
		type = rhs.type;
		props = rhs.props;
		schID = rhs.schID;
		cmpStdID = rhs.cmpStdID;
		envSchID = rhs.envSchID;
		synSchID = rhs.synSchID;
		grpSetID = rhs.grpSetID;
		ageCurveID = rhs.ageCurveID;
		blockMbrTemplateID = rhs.blockMbrTemplateID;
		analysts = rhs.analysts != null ? new LinkedList<>(rhs.analysts) : null;
		logDefs = rhs.logDefs != null ? new HashMap<>(rhs.logDefs) : null;
	}

	public PanelType getPanelType(){ return type; }

	public String getPropertiesString(){ return props != null ? props : ""; }

	public int getIGDSchemeID(){ return schID; }

	public int getCmpStdID(){ return cmpStdID; }

	public int getEnvSchID(){ return envSchID; }

	public int getSynSchID(){ return synSchID; }

	public int getGrpSetID(){ return grpSetID; }

	public int getAgeCurveID(){ return ageCurveID; }

	public int getBlockMbrTemplateID(){ return blockMbrTemplateID; }

	public List<Object> getAnalystList(){ return analysts; }

	public HashMap<String, String> getLogDefs(){ return logDefs; }

	/**
	 * @return true if the value was taken; here always false, as there are no property rows
	 */
	public boolean setProperty(int nProp, Object prop){ return false; }

	/**
	 * @return a copy that shares no list or map with this object
	 */
	public PanelProperties copy(){ return new PanelProperties(this); }

	/**
	 * make this object equal to pp, in place
	 */
	public void copy(PanelProperties pp)
	{
		if (pp.getClass() != getClass())
			throw new IllegalArgumentException("Wrong type of properties for panel template");
		copyLinks(pp);
	}

	public boolean isSimilarTo(PanelProperties comp){ return equals(comp); }

	@Override
	public int hashCode()
	{
		return Objects.hash(type, getPropertiesString(), schID, cmpStdID, envSchID, synSchID, grpSetID,
				ageCurveID, blockMbrTemplateID, analysts, logDefs);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		PanelProperties rhs = (PanelProperties) obj;
		return type == rhs.type
				&& getPropertiesString().equals(rhs.getPropertiesString())
				&& schID == rhs.schID
				&& cmpStdID == rhs.cmpStdID
				&& envSchID == rhs.envSchID
				&& synSchID == rhs.synSchID
				&& grpSetID == rhs.grpSetID
				&& ageCurveID == rhs.ageCurveID
				&& blockMbrTemplateID == rhs.blockMbrTemplateID
				&& Objects.equals(analysts, rhs.analysts)
				&& Objects.equals(logDefs, rhs.logDefs);
	}
}
