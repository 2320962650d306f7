package ixtenix.panel;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import model2_1.TxGroup;

/**
 * The properties of an inner taxon panel (PanelTaxonOcc), one row each in the property editor.
 * The first rows, the data filters, are common to every inner panel type: 0 situation, 1 caving,
 * 2 identification, 3 exclude group, 4 sub-types, 5 minimum count. The exclude group and the
 * sub-types are not in the properties string: CHTPANLMBR.exclude_grp_id and CHTSPECTYPE hold them.
 */
public abstract class PanelTaxonPropertiesBase extends PanelProperties
{
	// null -> all, true -> only the qualified ones (reworked, caved, ?), false -> only the others
	Boolean includeRw = null;
	Boolean includeCv = null;
	Boolean includeQ = null;
	TxGroup exclGroup = null;
	// specimen type IDs; null while there are none
	Set<Integer> subTypes = null;
	int thresholdCount = 0;

	protected PanelTaxonPropertiesBase()
	{
	}

	protected PanelTaxonPropertiesBase(PanelTaxonPropertiesBase rhs)
	{
		includeRw = rhs.includeRw;
		includeCv = rhs.includeCv;
		includeQ = rhs.includeQ;
		exclGroup = rhs.exclGroup;
		subTypes = rhs.subTypes != null ? new TreeSet<>(rhs.subTypes) : null;
		thresholdCount = rhs.thresholdCount;
	}

	/**
	 * @return a copy of the same class, sharing no set with this one
	 */
	public abstract PanelTaxonPropertiesBase createCopy();

	public abstract String getPrefs();

	public abstract int getnProps();

	public abstract String getPropertyName(int nProp);

	public abstract Object getProperty(int nProp);

	public abstract boolean showRow(int row);

	public abstract Class<?> getPropertyClass(int nProp);

	public abstract int[] getTitleRows();

	public abstract String getTitleName(int titleNo);

	/**
	 * Inner panel properties are copied with createCopy.
	 */
	@Override
	public PanelProperties copy(){ return createCopy(); }

	@Override
	public void copy(PanelProperties pp){ throw new UnsupportedOperationException("Inner panel properties are copied with createCopy"); }

	public void addSubType(int specTypeID)
	{
		if (subTypes == null)
			subTypes = new TreeSet<>();
		subTypes.add(specTypeID);
	}

	public Set<Integer> getSubTypes(){ return subTypes; }

	public Integer getExclGrpID(){ return exclGroup != null ? exclGroup.getID() : null; }

	/**
	 * @return the ID of the highlight group (CHTPANLMBR.highlight_grp_id), null for none
	 */
	public Integer getFilterGrpID(){ return null; }

	/**
	 * @return the ID of the header stratigraphic scheme (CHTPANLMBR.sch_id), null for none
	 */
	public Integer getSchID(){ return null; }

	@Override
	public int hashCode()
	{
		return Objects.hash(includeRw, includeCv, includeQ, exclGroup, subTypes, thresholdCount);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		PanelTaxonPropertiesBase rhs = (PanelTaxonPropertiesBase) obj;
		return Objects.equals(includeRw, rhs.includeRw)
				&& Objects.equals(includeCv, rhs.includeCv)
				&& Objects.equals(includeQ, rhs.includeQ)
				&& exclGroup == rhs.exclGroup
				&& Objects.equals(subTypes, rhs.subTypes)
				&& thresholdCount == rhs.thresholdCount;
	}
}
