package ixtenix.panel;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import model2_1.CompositeStandard;
import model2_1.IGDScheme;
import model2_1.TaxonOcc;
import model2_1.TxGroup;

/**
 * The properties of an inner taxon panel that draws taxa (PanelTaxonType.TAXON), 48 rows.
 * Rows 0 to 5 are the data filters of PanelTaxonPropertiesBase, row 10 how the taxa are drawn,
 * rows 44, 46 and 47 the highlight group and the header: these are the rows this program reads.
 * The other rows are drawing settings of the chart renderer, which is not rebuilt: they are kept
 * as they were read (getProperty gives the stored text) and not shown.
 * In the properties string field i holds row i and every field is followed by "|". The rows kept
 * in CHTPANLMBR columns or CHTSPECTYPE (3, 4, 44, 46, 47) are written empty.
 */
public class PanelTaxonProperties extends PanelTaxonPropertiesBase
{
	// TAXON: a column for each taxon; TOTAL: the filter's taxa summed into one column
	public enum Group { TAXON, TOTAL };

	private static final int PROP_RW = 0;
	private static final int PROP_CV = 1;
	private static final int PROP_Q = 2;
	private static final int PROP_EXCL_GRP = 3;
	private static final int PROP_SUBTYPES = 4;
	private static final int PROP_MIN_COUNT = 5;
	private static final int PROP_GROUP = 10;
	private static final int PROP_HIGHLIGHT_GRP = 44;
	private static final int PROP_HDR_STD = 46;
	private static final int PROP_HDR_SCHEME = 47;
	private static final int N_PROPS = 48;

	private static final int[] titleRows = { PROP_RW, PROP_GROUP, PROP_HIGHLIGHT_GRP };
	private static final String[] titleNames = { "Data", "Taxa", "Header" };

	Group group = Group.TAXON;
	TxGroup highlightGroup = null;
	CompositeStandard hdrStd = null;
	IGDScheme hdrScheme = null;
	// the renderer's rows, as stored ("" for empty); unused for the rows above
	private final String[] otherRows = new String[N_PROPS];

	PanelTaxonProperties(String propsString)
	{
		Arrays.fill(otherRows, "");
		// A null string keeps every default.
		if (propsString != null)
			decode(propsString);
	}

	private PanelTaxonProperties(PanelTaxonProperties rhs)
	{
		super(rhs);
		group = rhs.group;
		highlightGroup = rhs.highlightGroup;
		hdrStd = rhs.hdrStd;
		hdrScheme = rhs.hdrScheme;
		System.arraycopy(rhs.otherRows, 0, otherRows, 0, N_PROPS);
	}

	@Override
	public PanelTaxonPropertiesBase createCopy()
	{
		return new PanelTaxonProperties(this);
	}

	/**
	 * @return true for the rows that an overplotted panel takes from its overplot base: the panels
	 * share one column, so they share how the taxa are drawn and the header
	 */
	public static boolean isOverplotRow(int nProp)
	{
		return nProp == PROP_GROUP || nProp == PROP_HDR_STD || nProp == PROP_HDR_SCHEME;
	}

	private static boolean isOtherRow(int nProp)
	{
		return nProp > PROP_MIN_COUNT && nProp != PROP_GROUP && nProp != PROP_HIGHLIGHT_GRP
				&& nProp != PROP_HDR_STD && nProp != PROP_HDR_SCHEME;
	}

	// three-state code of the include filters: 1 -> null (all), 2 -> true, other -> false
	private static Boolean decodeInclude(String s)
	{
		int code = Integer.parseInt(s);
		return code == 1 ? null : code == 2;
	}

	private static String encodeInclude(Boolean b)
	{
		return "" + (b == null ? 1 : (b ? 2 : 0));
	}

	private void decode(String props)
	{
		String[] splits = props.split("\\|");
		for (int i = 0; i < splits.length && i < N_PROPS; i++)
		{
			if (isOtherRow(i))
				otherRows[i] = splits[i];
			else if (i == PROP_RW)
				includeRw = decodeInclude(splits[i]);
			else if (i == PROP_CV)
				includeCv = decodeInclude(splits[i]);
			else if (i == PROP_Q)
				includeQ = decodeInclude(splits[i]);
			else if (i == PROP_MIN_COUNT)
				thresholdCount = Integer.parseInt(splits[i]);
			else if (i == PROP_GROUP)
				group = Group.valueOf(splits[i]);
		}
	}

	@Override
	public String getPropertiesString()
	{
		String props = "";
		for (int i = 0; i < N_PROPS; i++)
		{
			String field;
			if (isOtherRow(i))
				field = otherRows[i];
			else if (i == PROP_RW)
				field = encodeInclude(includeRw);
			else if (i == PROP_CV)
				field = encodeInclude(includeCv);
			else if (i == PROP_Q)
				field = encodeInclude(includeQ);
			else if (i == PROP_MIN_COUNT)
				field = "" + thresholdCount;
			else if (i == PROP_GROUP)
				field = group.name();
			else
				field = "";
			props += field + "|";
		}
		return props;
	}

	@Override
	public String getPrefs(){ return getPropertiesString(); }

	@Override
	public int getnProps(){ return N_PROPS; }

	@Override
	public String getPropertyName(int nProp)
	{
		switch (nProp)
		{
			case PROP_RW: return "Situation (In-situ/Rw)";
			case PROP_CV: return "Caving";
			case PROP_Q: return "Identification (Positive/?)";
			case PROP_EXCL_GRP: return "Exclude group";
			case PROP_SUBTYPES: return "Include sub-types";
			case PROP_MIN_COUNT: return "Minimum count";
			case PROP_GROUP: return "Taxa";
			case PROP_HIGHLIGHT_GRP: return "Highlight group";
			case PROP_HDR_STD: return "Header composite standard";
			case PROP_HDR_SCHEME: return "Header stratigraphic scheme";
		}
		return null;
	}

	@Override
	public Object getProperty(int nProp)
	{
		switch (nProp)
		{
			case PROP_RW:
				return includeRw == null ? null : (includeRw ? TaxonOcc.Situation.RW : TaxonOcc.Situation.INSITU);
			case PROP_CV:
				return includeCv == null ? null : (includeCv ? TaxonOcc.Caving.CAVED : TaxonOcc.Caving.NOTCAVED);
			case PROP_Q:
				return includeQ == null ? null : (includeQ ? TaxonOcc.Identification.Q : TaxonOcc.Identification.POSITIVE);
			case PROP_EXCL_GRP: return exclGroup;
			case PROP_SUBTYPES: return subTypes;
			case PROP_MIN_COUNT: return thresholdCount;
			case PROP_GROUP: return group;
			case PROP_HIGHLIGHT_GRP: return highlightGroup;
			case PROP_HDR_STD: return hdrStd;
			case PROP_HDR_SCHEME: return hdrScheme;
		}
		return nProp >= 0 && nProp < N_PROPS ? otherRows[nProp] : null;
	}

	/**
	 * @return false if the value equals the current one, true if it was taken
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean setProperty(int nProp, Object prop)
	{
		if (isOtherRow(nProp) && prop == null)
			prop = "";
		if (Objects.equals(getProperty(nProp), prop))
			return false;
		switch (nProp)
		{
			case PROP_RW:
				includeRw = prop != null ? ((TaxonOcc.Situation) prop).isQualified() : null;
				break;
			case PROP_CV:
				includeCv = prop != null ? ((TaxonOcc.Caving) prop).isQualified() : null;
				break;
			case PROP_Q:
				includeQ = prop != null ? ((TaxonOcc.Identification) prop).isQualified() : null;
				break;
			case PROP_EXCL_GRP:
				exclGroup = (TxGroup) prop;
				break;
			case PROP_SUBTYPES:
				subTypes = (Set<Integer>) prop;
				break;
			case PROP_MIN_COUNT:
				thresholdCount = prop instanceof Integer ? (Integer) prop : Integer.parseInt(prop.toString());
				break;
			case PROP_GROUP:
				group = (Group) prop;
				break;
			case PROP_HIGHLIGHT_GRP:
				highlightGroup = (TxGroup) prop;
				break;
			case PROP_HDR_STD:
				hdrStd = (CompositeStandard) prop;
				break;
			case PROP_HDR_SCHEME:
				hdrScheme = (IGDScheme) prop;
				break;
			default:
				otherRows[nProp] = prop.toString();
		}
		return true;
	}

	@Override
	public boolean showRow(int row){ return !isOtherRow(row); }

	@Override
	public Class<?> getPropertyClass(int nProp)
	{
		switch (nProp)
		{
			case PROP_RW: return TaxonOcc.Situation.class;
			case PROP_CV: return TaxonOcc.Caving.class;
			case PROP_Q: return TaxonOcc.Identification.class;
			case PROP_EXCL_GRP:
			case PROP_HIGHLIGHT_GRP:
				return TxGroup.class;
			case PROP_SUBTYPES: return Integer[].class;
			case PROP_MIN_COUNT: return Integer.class;
			case PROP_GROUP: return Group.class;
			case PROP_HDR_STD: return CompositeStandard.class;
			case PROP_HDR_SCHEME: return IGDScheme.class;
		}
		return String.class;
	}

	@Override
	public int[] getTitleRows(){ return titleRows; }

	@Override
	public String getTitleName(int titleNo)
	{
		return (titleNo < 0 || titleNo > titleNames.length - 1) ? null : titleNames[titleNo];
	}

	@Override
	public Integer getFilterGrpID(){ return highlightGroup != null ? highlightGroup.getID() : null; }

	@Override
	public Integer getSchID(){ return hdrScheme != null ? hdrScheme.getID() : null; }

	@Override
	public int hashCode()
	{
		return 41 * super.hashCode() + Objects.hash(group, highlightGroup, hdrStd, hdrScheme, Arrays.hashCode(otherRows));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		PanelTaxonProperties rhs = (PanelTaxonProperties) obj;
		return group == rhs.group
				&& highlightGroup == rhs.highlightGroup
				&& hdrStd == rhs.hdrStd
				&& hdrScheme == rhs.hdrScheme
				&& Arrays.equals(otherRows, rhs.otherRows);
	}
}
