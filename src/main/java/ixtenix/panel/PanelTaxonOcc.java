package ixtenix.panel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

import model2_1.Category;
import model2_1.CompositeStandard;
import model2_1.SBdb;
import model2_1.Taxon;
import model2_1.TxGroup;
import model2_1.TxGroupSet;

import util.SB;

/**
 * An inner panel of a taxon panel template (a CHTPANLMBR row): its type, caption, filter and
 * properties. A default inner panel shares its properties object with the other default inner
 * panels of its type in the same template (PanelTaxonGroupProperties).
 * The stored properties string is "occurrence properties^panel properties"; the occurrence
 * properties, "includeSubCats|compositeStandardIsFilter|" (1 or 0 each), are written only when
 * there is a filter. CHTPANLMBR.std_id holds either the filter composite standard or the header
 * composite standard (PanelTaxonProperties row 46); the occurrence properties tell which.
 */
public class PanelTaxonOcc
{
	/**
	 * What an inner panel draws: the taxa of a taxon, taxon group, group set, category or
	 * composite standard. A for-each filter draws one panel for each member of the filter. Filters
	 * are not changed once made.
	 */
	public static class Filter
	{
		private final Object filter;
		private final boolean includeSubCats;
		private final boolean forEach;

		public Filter(Object filter, boolean includeSubCats)
		{
			this(filter, includeSubCats, false);
		}

		private Filter(Object filter, boolean includeSubCats, boolean forEach)
		{
			this.filter = filter;
			this.includeSubCats = includeSubCats;
			this.forEach = forEach;
		}

		public Object getFilter(){ return filter; }

		public boolean includeSubCats(){ return includeSubCats; }

		public boolean isForEach(){ return forEach; }

		public static Filter createCopy(Filter f)
		{
			return new Filter(f.filter, f.includeSubCats, f.forEach);
		}

		/**
		 * @param s the text of the XML element ForEachFilter, "true" or "false"
		 * @return the value of CHTPANLMBR.foreach: 1 for a for-each filter, else 0
		 */
		public static int parseForEachString(String s)
		{
			return Boolean.parseBoolean(s.trim()) ? 1 : 0;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(filter, includeSubCats, forEach);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Filter))
				return false;
			Filter rhs = (Filter) obj;
			return filter == rhs.filter && includeSubCats == rhs.includeSubCats && forEach == rhs.forEach;
		}
	}

	private final PanelTaxonType type;
	private boolean isDefault;
	private boolean overplot;
	private String caption = null;
	private Filter filter = null;
	private PanelTaxonPropertiesBase properties;
	// the panel this one was copied from, for wasCopiedFrom
	private PanelTaxonOcc copiedFrom = null;
	// CHTPANLMBR.foreach as read, until setOccProps makes a composite standard filter
	private boolean forEachRead = false;

	/**
	 * @param panelProps the stored panel properties, or null for the defaults
	 * @param std the composite standard of CHTPANLMBR.std_id, taken as the header until
	 * setOccProps says it is the filter
	 */
	public PanelTaxonOcc(PanelTaxonType type, boolean isDefault, String panelProps, CompositeStandard std,
			boolean overplot)
	{
		this(type, type.createProperties(panelProps), isDefault, overplot);
		if (properties instanceof PanelTaxonProperties)
			((PanelTaxonProperties) properties).hdrStd = std;
	}

	public PanelTaxonOcc(PanelTaxonType type, PanelTaxonPropertiesBase properties, boolean isDefault,
			boolean overplot)
	{
		this.type = type;
		this.properties = properties;
		this.isDefault = isDefault;
		this.overplot = overplot;
	}

	/**
	 * A copy with its own copy of the properties.
	 */
	public PanelTaxonOcc(PanelTaxonOcc toCopy)
	{
		this(toCopy.type, toCopy.properties.createCopy(), toCopy.isDefault, toCopy.overplot);
		caption = toCopy.caption;
		filter = toCopy.filter;
		copiedFrom = toCopy;
	}

	public PanelTaxonType getType(){ return type; }

	public boolean isDefault(){ return isDefault; }

	public boolean isOverplot(){ return overplot; }

	public String getCaption(){ return caption; }

	public PanelTaxonPropertiesBase getProperties(){ return properties; }

	public Filter getFilterObj(){ return filter; }

	/**
	 * @return the taxon, group, group set, category or composite standard of the filter, or null
	 */
	public Object getFilter(){ return filter != null ? filter.getFilter() : null; }

	public Taxon getFilterSpec(){ return getFilter() instanceof Taxon ? (Taxon) getFilter() : null; }

	public TxGroup getFilterGroup(){ return getFilter() instanceof TxGroup ? (TxGroup) getFilter() : null; }

	public TxGroupSet getFilterSet(){ return getFilter() instanceof TxGroupSet ? (TxGroupSet) getFilter() : null; }

	public Category getFilterCat(){ return getFilter() instanceof Category ? (Category) getFilter() : null; }

	public CompositeStandard getFilterCmpStd()
	{
		return getFilter() instanceof CompositeStandard ? (CompositeStandard) getFilter() : null;
	}

	/**
	 * @return CHTPANLMBR.foreach: 1 for a for-each filter, else null
	 */
	public Integer getForEachInt(){ return filter != null && filter.isForEach() ? 1 : null; }

	private CompositeStandard getHeaderStd()
	{
		return properties instanceof PanelTaxonProperties ? ((PanelTaxonProperties) properties).hdrStd : null;
	}

	/**
	 * @return the ID of the filter composite standard, else of the header composite standard, or
	 * null for neither (CHTPANLMBR.std_id)
	 */
	public Integer getStdID()
	{
		CompositeStandard std = getFilterCmpStd() != null ? getFilterCmpStd() : getHeaderStd();
		return std != null ? std.getID() : null;
	}

	public boolean wasCopiedFrom(PanelTaxonOcc occ){ return copiedFrom == occ; }

	/**
	 * @return true if the caption changed
	 */
	public boolean setCaption(String caption)
	{
		if (Objects.equals(this.caption, caption))
			return false;
		this.caption = caption;
		return true;
	}

	public boolean setFilter(Filter filter)
	{
		if (Objects.equals(this.filter, filter))
			return false;
		this.filter = filter;
		return true;
	}

	/**
	 * @return true if the filter changed; false also when there is no filter
	 */
	public boolean setIncludeSubCats(Boolean includeSubCats)
	{
		if (filter == null || filter.includeSubCats() == includeSubCats)
			return false;
		filter = new Filter(filter.getFilter(), includeSubCats, filter.isForEach());
		return true;
	}

	public boolean setIsDefault(boolean isDefault)
	{
		if (this.isDefault == isDefault)
			return false;
		this.isDefault = isDefault;
		return true;
	}

	public boolean setOverplot(boolean overplot)
	{
		if (this.overplot == overplot)
			return false;
		this.overplot = overplot;
		return true;
	}

	public void setPropertiesObj(PanelTaxonPropertiesBase properties){ this.properties = properties; }

	// == Setters used while reading a CHTPANLMBR row or an XML InnerPanel; IDs of 0 mean none ==

	public void specID(int specID, SBdb sbdb) throws SQLException
	{
		if (specID > 0)
			filter = new Filter(sbdb.getTaxon(specID), false);
	}

	public void groupID(int grpID, SBdb sbdb) throws SQLException
	{
		if (grpID > 0)
			filter = new Filter(sbdb.getTxGroup(grpID), false);
	}

	public void setID(int grpSetID, SBdb sbdb) throws SQLException
	{
		if (grpSetID > 0)
			filter = new Filter(sbdb.getTxGroupSet(grpSetID), false);
	}

	public void catMnem(String mnem, SBdb sbdb) throws SQLException
	{
		if (mnem != null)
			filter = new Filter(sbdb.getCategory(mnem), false);
	}

	public void forEach(int forEach)
	{
		forEachRead = forEach > 0;
		if (filter != null)
			filter = new Filter(filter.getFilter(), filter.includeSubCats(), forEachRead);
	}

	public void highlightGroup(int grpID, SBdb sbdb) throws SQLException
	{
		if (grpID > 0 && properties instanceof PanelTaxonProperties)
			((PanelTaxonProperties) properties).highlightGroup = sbdb.getTxGroup(grpID);
	}

	public void hdrScheme(int schID, SBdb sbdb) throws SQLException
	{
		if (schID > 0 && properties instanceof PanelTaxonProperties)
			((PanelTaxonProperties) properties).hdrScheme = sbdb.getIGDScheme(schID);
	}

	public void exclGrp(int grpID, SBdb sbdb) throws SQLException
	{
		if (grpID > 0)
			properties.exclGroup = sbdb.getTxGroup(grpID);
	}

	/**
	 * Read the occurrence properties (see the class comment); called last.
	 * @param occProps the occurrence properties, or null for none
	 * @param std the composite standard of CHTPANLMBR.std_id
	 */
	public void setOccProps(String occProps, CompositeStandard std)
	{
		if (occProps == null)
			return;
		String[] splits = occProps.split("\\|");
		boolean includeSubCats = splits.length > 0 && splits[0].equals("1");
		if (splits.length > 1 && splits[1].equals("1") && std != null)
		{
			filter = new Filter(std, includeSubCats, forEachRead);
			if (properties instanceof PanelTaxonProperties)
				((PanelTaxonProperties) properties).hdrStd = null;
		}
		else if (filter != null)
			filter = new Filter(filter.getFilter(), includeSubCats, filter.isForEach());
	}

	/**
	 * @return the string stored in CHTPANLMBR.prop
	 */
	public String getPropertiesString()
	{
		String occProps = "";
		if (filter != null)
			occProps = (filter.includeSubCats() ? 1 : 0) + "|" + (getFilterCmpStd() != null ? 1 : 0) + "|^";
		return occProps + properties.getPropertiesString();
	}

	/**
	 * Write this panel as an InnerPanel element, as PanelTemplate.parseXML reads it.
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException
	{
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind + "<InnerPanel Type=\"" + type.name() + "\">\n");
		out.write(ind2 + "<IsDefault>" + isDefault + "</IsDefault>\n");
		out.write(ind2 + "<Properties>" + SB.getXMLstring(getPropertiesString()) + "</Properties>\n");
		if (caption != null)
			out.write(ind2 + "<Caption>" + SB.getXMLstring(caption) + "</Caption>\n");
		if (getFilterSpec() != null)
			out.write(ind2 + "<FilterSpecies>" + getFilterSpec().getSpecID() + "</FilterSpecies>\n");
		if (getFilterGroup() != null)
			out.write(ind2 + "<FilterTaxonGroup>" + getFilterGroup().getID() + "</FilterTaxonGroup>\n");
		if (getFilterSet() != null)
			out.write(ind2 + "<FilterGroupSet>" + getFilterSet().getID() + "</FilterGroupSet>\n");
		if (getFilterCat() != null)
			out.write(ind2 + "<FilterCategory>" + SB.getXMLstring(getFilterCat().getMnem()) + "</FilterCategory>\n");
		if (getFilterCmpStd() != null)
			out.write(ind2 + "<FilterCompositeStandard>" + getFilterCmpStd().getID() + "</FilterCompositeStandard>\n");
		if (filter != null && filter.isForEach())
			out.write(ind2 + "<ForEachFilter>true</ForEachFilter>\n");
		if (getHeaderStd() != null)
			out.write(ind2 + "<HeaderCompositeStandard>" + getHeaderStd().getID() + "</HeaderCompositeStandard>\n");
		if (properties.getExclGrpID() != null)
			out.write(ind2 + "<ExcludeTaxonGroup>" + properties.getExclGrpID() + "</ExcludeTaxonGroup>\n");
		if (properties.getFilterGrpID() != null)
			out.write(ind2 + "<HighlightTaxonGroup>" + properties.getFilterGrpID() + "</HighlightTaxonGroup>\n");
		if (properties.getSchID() != null)
			out.write(ind2 + "<HeaderStratigraphicScheme>" + properties.getSchID() + "</HeaderStratigraphicScheme>\n");
		if (overplot)
			out.write(ind2 + "<Overplot>LEFT</Overplot>\n");
		out.write(ind + "</InnerPanel>\n");
	}

	/**
	 * @return a copy of a workspace inner panel for the database: its taxon, groups, group set,
	 * composite standards and scheme are replaced by their database links, and a category missing
	 * from the database is added to it
	 */
	public static PanelTaxonOcc copyToDb(PanelTaxonOcc wsOcc, SBdb ws, SBdb db) throws SQLException
	{
		PanelTaxonPropertiesBase props = wsOcc.properties.createCopy();
		if (props.exclGroup != null)
			props.exclGroup = props.exclGroup.getLink();
		if (props instanceof PanelTaxonProperties)
		{
			PanelTaxonProperties tp = (PanelTaxonProperties) props;
			if (tp.highlightGroup != null)
				tp.highlightGroup = tp.highlightGroup.getLink();
			if (tp.hdrStd != null)
				tp.hdrStd = tp.hdrStd.getLink();
			if (tp.hdrScheme != null)
				tp.hdrScheme = tp.hdrScheme.getLink();
		}
		PanelTaxonOcc dbOcc = new PanelTaxonOcc(wsOcc.type, props, wsOcc.isDefault, wsOcc.overplot);
		dbOcc.caption = wsOcc.caption;
		Object f = wsOcc.getFilter();
		if (f != null)
		{
			Object dbFilter;
			if (f instanceof Taxon)
				dbFilter = ((Taxon) f).getLink();
			else if (f instanceof TxGroup)
				dbFilter = ((TxGroup) f).getLink();
			else if (f instanceof TxGroupSet)
				dbFilter = ((TxGroupSet) f).getLink();
			else if (f instanceof CompositeStandard)
				dbFilter = ((CompositeStandard) f).getLink();
			else
			{
				Category cat = (Category) f;
				dbFilter = db.getCategory(cat.getMnem());
				if (dbFilter == null)
					dbFilter = db.addCategory(cat.getMnem(), cat.getDisc(), cat.getName(), cat.getColour());
			}
			dbOcc.filter = new Filter(dbFilter, wsOcc.filter.includeSubCats(), wsOcc.filter.isForEach());
		}
		return dbOcc;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type, isDefault, overplot, caption, filter, properties);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PanelTaxonOcc))
			return false;
		PanelTaxonOcc rhs = (PanelTaxonOcc) obj;
		return type == rhs.type && isDefault == rhs.isDefault && overplot == rhs.overplot
				&& Objects.equals(caption, rhs.caption) && Objects.equals(filter, rhs.filter)
				&& Objects.equals(properties, rhs.properties);
	}
}
