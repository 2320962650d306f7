package ixtenix.panel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import model2_1.Category;
import model2_1.SBdb;

/**
 * The properties of a taxon panel template (PanelType.isTaxonPanel): those of PanelProperties and
 * the inner panels, left to right. The default inner panels of a type share one properties object.
 * An overplotted inner panel is drawn over the first panel to its left that is not overplotted,
 * its overplot base.
 */
public class PanelTaxonGroupProperties extends PanelProperties
{
	private LinkedList<PanelTaxonOcc> innerPanels = new LinkedList<>();

	PanelTaxonGroupProperties(PanelType type, String props)
	{
		super(type, props);
	}

	private PanelTaxonGroupProperties(PanelTaxonGroupProperties rhs)
	{
		super(rhs);
		copyInnerPanels(rhs);
	}

	private void copyInnerPanels(PanelTaxonGroupProperties rhs)
	{
		innerPanels = new LinkedList<>();
		for (PanelTaxonOcc occ : rhs.innerPanels)
			addInnerPanel(new PanelTaxonOcc(occ));
	}

	public LinkedList<PanelTaxonOcc> getInnerPanels(){ return innerPanels; }

	/**
	 * add a panel at the right; a default panel takes the properties object of the other default
	 * panels of its type
	 */
	public void addInnerPanel(PanelTaxonOcc occ)
	{
		if (occ.isDefault())
		{
			for (PanelTaxonOcc pto : innerPanels)
			{
				if (pto.isDefault() && pto.getType() == occ.getType())
				{
					occ.setPropertiesObj(pto.getProperties());
					break;
				}
			}
		}
		innerPanels.add(occ);
	}

	/**
	 * add a new default panel of the given type at the right
	 */
	public PanelTaxonOcc addInnerPanel(PanelTaxonType type)
	{
		PanelTaxonOcc occ = new PanelTaxonOcc(type, true, null, null, false);
		addInnerPanel(occ);
		return occ;
	}

	// by identity: equal inner panels are common (default panels of a type)
	private static int indexOf(List<PanelTaxonOcc> panels, PanelTaxonOcc occ)
	{
		for (int i = 0; i < panels.size(); i++)
			if (panels.get(i) == occ)
				return i;
		return -1;
	}

	public void removeInnerPanel(PanelTaxonOcc occ)
	{
		int i = indexOf(innerPanels, occ);
		if (i >= 0)
			innerPanels.remove(i);
	}

	/**
	 * @return false if the panel is already at that end
	 */
	public boolean moveInnerPanel(PanelTaxonOcc occ, boolean left)
	{
		int i = indexOf(innerPanels, occ);
		int j = left ? i - 1 : i + 1;
		if (i < 0 || j < 0 || j >= innerPanels.size())
			return false;
		innerPanels.set(i, innerPanels.get(j));
		innerPanels.set(j, occ);
		return true;
	}

	/**
	 * @return the categories of the inner panels' filters
	 */
	public List<Category> getFilterCat()
	{
		List<Category> cats = new LinkedList<>();
		for (PanelTaxonOcc occ : innerPanels)
			if (occ.getFilterCat() != null)
				cats.add(occ.getFilterCat());
		return cats;
	}

	/**
	 * @return the overplot base of occ, or null if occ is not overplotted
	 */
	public static PanelTaxonOcc getOverplotBase(List<PanelTaxonOcc> panels, PanelTaxonOcc occ)
	{
		if (!occ.isOverplot())
			return null;
		for (int i = indexOf(panels, occ) - 1; i >= 0; i--)
			if (!panels.get(i).isOverplot())
				return panels.get(i);
		return null;
	}

	/**
	 * @return the panels overplotted on base, left to right
	 */
	public static List<PanelTaxonOcc> getOverplotted(List<PanelTaxonOcc> panels, PanelTaxonOcc base)
	{
		List<PanelTaxonOcc> list = new LinkedList<>();
		int b = indexOf(panels, base);
		if (b < 0 || base.isOverplot())
			return list;
		for (int i = b + 1; i < panels.size() && panels.get(i).isOverplot(); i++)
			list.add(panels.get(i));
		return list;
	}

	public static boolean isOverplotBase(List<PanelTaxonOcc> panels, PanelTaxonOcc occ)
	{
		return !getOverplotted(panels, occ).isEmpty();
	}

	/**
	 * @return true if occ can be drawn over the panel to its left: both must draw taxa
	 * (PanelTaxonProperties)
	 */
	public static boolean canOverplot(List<PanelTaxonOcc> panels, PanelTaxonOcc occ)
	{
		int i = indexOf(panels, occ);
		return i > 0 && occ.getProperties() instanceof PanelTaxonProperties
				&& panels.get(i - 1).getProperties() instanceof PanelTaxonProperties;
	}

	/**
	 * @return null if occ can take value in row nProp of its properties, else why not: an
	 * overplotted panel takes the overplot rows of its base
	 */
	public String verifyInnerPanelProperty(PanelTaxonOcc occ, int nProp, Object value)
	{
		PanelTaxonOcc base = getOverplotBase(innerPanels, occ);
		if (base != null && PanelTaxonProperties.isOverplotRow(nProp)
				&& !Objects.equals(base.getProperties().getProperty(nProp), value))
			return occ.getProperties().getPropertyName(nProp) + " must be that of the overplot base panel";
		return null;
	}

	public void writeInnerPanelsXML(BufferedWriter out, int indent, SBdb ws) throws IOException
	{
		for (PanelTaxonOcc occ : innerPanels)
			occ.writeXML(out, indent);
	}

	@Override
	public PanelProperties copy(){ return new PanelTaxonGroupProperties(this); }

	@Override
	public void copy(PanelProperties pp)
	{
		super.copy(pp);
		copyInnerPanels((PanelTaxonGroupProperties) pp);
	}

	/**
	 * @return true if the panels are equal but for the inner panels' properties, which must be
	 * similar
	 */
	@Override
	public boolean isSimilarTo(PanelProperties comp)
	{
		if (!(comp instanceof PanelTaxonGroupProperties) || !super.equals(comp))
			return false;
		List<PanelTaxonOcc> rhs = ((PanelTaxonGroupProperties) comp).innerPanels;
		if (rhs.size() != innerPanels.size())
			return false;
		for (int i = 0; i < innerPanels.size(); i++)
		{
			PanelTaxonOcc a = innerPanels.get(i), b = rhs.get(i);
			if (a.getType() != b.getType() || a.isOverplot() != b.isOverplot()
					|| !Objects.equals(a.getFilterObj(), b.getFilterObj())
					|| !a.getProperties().isSimilarTo(b.getProperties()))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return 41 * super.hashCode() + innerPanels.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && innerPanels.equals(((PanelTaxonGroupProperties) obj).innerPanels);
	}
}
