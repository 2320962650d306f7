/*
 * Holds the settings of a clustering (dendrogram) panel: the sample filters kept in the base class
 * plus clustering, shading and cluster-colour options. Settings are saved as a pipe-separated
 * string by getPropertiesString and read back by decode when the class is built from a string;
 * stored field positions are not the same as row indices. Rows of a property editor are served by
 * getnProps, getPropertyName, getProperty and getPropertyClass, and written by setProperty, which
 * rejects unchanged values and range-checks through the private setters. showRow hides rows
 * depending on whether clustering is depth-constrained, and equals, hashCode and isSimilarTo
 * compare settings.
 */
package ixtenix.panel;

import java.awt.Color;
import java.util.Objects;
import java.util.Set;

import javax.swing.JSlider;

import model2_1.TaxonOcc;
import model2_1.TxGroup;

import util.ColourUtils;

public class PanelDendrogramProperties extends PanelTaxonPropertiesBase
{
	// transformation applied to insitu counts before dendrograming
	enum InputData { COUNT, PERCENTAGE };
	/**
	 * Declared constants are the starting values of these two fields.
	 */
	enum Transformation { NONE, SQRT, STDISEVARS, NRMLISESAMPS };

	/**
	 * Neither inputData nor transformation is written by getPropertiesString or read by decode, so
	 * an object built from a string always holds these defaults; both are still copied, hashed and
	 * compared in equals.
	 */
	InputData inputData = InputData.COUNT;
	Transformation transformation = Transformation.SQRT;

	// cluster only samples which are next to each other in depth
	boolean constrained = true;

	/**
	 * Stored as field 14 (1 means true) and edited through the PROP_WELLIST row, which showRow
	 * shows only for unconstrained clustering.
	 */
	boolean clusterWellList = false;

	/**
	 * Not stored in the string and not exposed as a row: it is only copied, hashed and compared in
	 * equals.
	 */
	boolean convertToProportions = true;

	// dendrogram panel width
	float panelWidth = 70f;

	// draw shading in cluster tree?
	boolean drawShading = true;

	// Proportion at or below which shading is drawn in the dendrogram (0 -> 1).
	float shadingCutoff = 0.5f;

	// Saturation applied to unconstrained cluster colours (0 -> 1).
	float unconstrainedColourSaturation = 0.8f;

	// Default shading colour for nodes in cluster trees.
	Color shadingColour = new Color(220, 220, 220);

	// ClusterColours setting => samples in the indicated clusters assume the
	//  model (filter) colour of their original model
	boolean inheritFilterColours = false;

	/**
	 * Stored as field 9 (1 means true) and edited through row PROP_EXCLUDE_BARREN.
	 */
	boolean excludeBarren = false;

	// Maximum number of distinct colour classes assigned to samples for clusters.
	int maxClusterColours = 10;
	// colour spectrum used by the unconstrained clusters
	PanelWirelineLogProperties.Spectrum spectrum = new PanelWirelineLogProperties.Spectrum();

	// Cluster block thickness.
	int clusterSymbolHeight = 5;

	// == Property controls ==
	private static final int PROP_RW = 0;
	/**
	 * Each PROP_ constant is the index of its label in propNames, its entry in TOOLTIP_TEXT and
	 * its case in getProperty, setProperty, showRow and getPropertyClass, so all of these must
	 * change together.
	 */
	private static final int PROP_CV = 1;
	private static final int PROP_Q = 2;
	private static final int PROP_EXCL_GRP = 3;
	private static final int PROP_SUBTYPES = 4;
	private static final int PROP_MIN_COUNT = 5;
	private static final int PROP_EXCLUDE_BARREN = 6;
	private static final int PROP_PANELWIDTH = 7;
	private static final int PROP_CONSTRAINED = 8;
	private static final int PROP_SHADING = 9;
	private static final int PROP_SHADINGCUTOFF = 10;
	private static final int PROP_SHADING_COLOUR = 11;
	private static final int PROP_INHERIT_COLOURS = 12;
	private static final int PROP_MAX_CLUSTER_COLOURS = 13;
	private static final int PROP_SPECTRUM = 14;
	private static final int PROP_CLUSTER_COLOUR_SATURATION = 15;
	private static final int PROP_CLUSTER_SYMBOL_HEIGHT = 16;
	private static final int PROP_WELLIST = 17;

	/**
	 * getnProps takes the row count from this array's length (18), and that length also sizes
	 * TOOLTIP_TEXT.
	 */
	private static final String[] propNames =
	{
		"Situation (In-situ/Rw)",
		"Caving",
		"Identification (Positive/?)",
		"Exclude group",
		"Include sub-types",
		"Minimum count",
		"Exclude barren samples",
		"Panel width",
		"Depth constrained",
		"Shading",
		"Shading cutoff",
		"Default shading colour",
		"Inherit colours",
		"Max no. cluster colours",
		"Spectrum",
		"Colour density",
		"Cluster block thickness",
		"All sections in project"
	};
	/**
	 * Rows at which a section heading starts, matched by position with titleNames: "Data" heads
	 * row 0 and "Clustering column" heads row 7.
	 */
	private static final int[] titleRows =
	{
		PROP_RW,
		PROP_PANELWIDTH
	};
	private static final String[] titleNames = { "Data", "Clustering column" };
	/**
	 * Rows not given text in the static block keep a null tooltip.
	 */
	private static final String TOOLTIP_TEXT[] = new String[propNames.length];

	static
	{
		TOOLTIP_TEXT[PROP_EXCLUDE_BARREN] = "Exclude barren samples so they are ignored, rather than counted as samples with zero counts";
		TOOLTIP_TEXT[PROP_SHADING] = "Shade the portion of dendrogram below the shding cutoff level";
		TOOLTIP_TEXT[PROP_CONSTRAINED] = "Perform clustering by clustering samples which are next to each other: otherwise cluster similar samples at any depth";
		TOOLTIP_TEXT[PROP_MAX_CLUSTER_COLOURS] = "For unconstraned clusters, the maximum number of distinct colour classes to use";
		TOOLTIP_TEXT[PROP_SPECTRUM] = "Colour spectrum used by the unconstrained clusters";
		TOOLTIP_TEXT[PROP_WELLIST] = "For PROJECT well blocks only - Clusters apply to all depths for all wells in project";
	}

	/**
	 * With a null string every field keeps its declared default; otherwise decode overwrites only
	 * the fields present in the string.
	 */
	PanelDendrogramProperties(String propsString)
	{
		if (propsString != null)
			decode(propsString);

	}

	/**
	 * The spectrum and shadingColour references are shared with rhs, not duplicated; super(rhs)
	 * handles the base-class filter fields.
	 */
	private PanelDendrogramProperties(PanelDendrogramProperties rhs)
	{
		super(rhs);
		inputData = rhs.inputData;
		transformation = rhs.transformation;
		constrained = rhs.constrained;
		convertToProportions = rhs.convertToProportions;
		panelWidth = rhs.panelWidth;
		drawShading = rhs.drawShading;
		shadingColour = rhs.shadingColour;
		shadingCutoff = rhs.shadingCutoff;
		inheritFilterColours = rhs.inheritFilterColours;
		excludeBarren = rhs.excludeBarren;
		constrained = rhs.constrained;
		maxClusterColours = rhs.maxClusterColours;
		spectrum = rhs.spectrum;
		clusterSymbolHeight = rhs.clusterSymbolHeight;
		clusterWellList = rhs.clusterWellList;
		unconstrainedColourSaturation = rhs.unconstrainedColourSaturation;
	}

	/**
	 * This is the working copy path; copy() and copy(PanelProperties) both throw.
	 */
	@Override
	public PanelTaxonPropertiesBase createCopy()
	{
		return new PanelDendrogramProperties(this);
	}

	/**
	 * Saving goes through getPropertiesString instead; this override only throws.
	 */
	@Override
	public String getPrefs(){ throw new UnsupportedOperationException("Call to redundant getPrefs in PanelDendrogramPropereties"); }

	// Stored field positions differ from the property row indices.
	private void decode(String props)
	{
		// The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so
		// the final "|" written by getPropertiesString adds no entry, and a shorter string leaves
		// later fields at their defaults.
		String[] splits = props.split("\\|");
		for (int i = 0; i < splits.length; i++)
		{
			// Position 3 has no case: it holds the empty placeholder written by
			// getPropertiesString. Positions past 16 are ignored. A non-numeric value in a numeric
			// field throws NumberFormatException.
			switch (i)
			{
				case 0:
					// Three-state code shared by positions 0 to 2: 1 gives null (all), 2 gives
					// true, any other number gives false, matching the 1/2/0 written by
					// getPropertiesString.
					int rwInt = Integer.parseInt(splits[i]);
					includeRw = rwInt == 1 ? null
							: rwInt == 2;
					break;
				case 1:
					int cvInt = Integer.parseInt(splits[i]);
					includeCv = cvInt == 1 ? null
							: cvInt == 2;
					break;
				case 2:
					int qInt = Integer.parseInt(splits[i]);
					includeQ = qInt == 1 ? null
							: qInt == 2;
					break;
				case 4:
					panelWidth = Float.parseFloat(splits[i]);
					break;
				case 5:
					drawShading = Integer.parseInt(splits[i]) == 1;
					break;
				case 6:
					shadingCutoff = Float.parseFloat(splits[i]);
					break;
				case 7:
					inheritFilterColours = Integer.parseInt(splits[i]) == 1;
					break;
				case 8:
					thresholdCount = Integer.parseInt(splits[i]);
					break;
				case 9:
					excludeBarren = Integer.parseInt(splits[i]) == 1;
					break;
				case 10:
					constrained = Integer.parseInt(splits[i]) == 1;
					break;
				case 11:
					maxClusterColours = Integer.parseInt(splits[i]);
					break;
				case 12:
					// The spectrum is replaced only when there are exactly two comma-separated hue
					// limits; otherwise the default spectrum stays.
					String[] limits = splits[i].split(",");
					if (limits.length == 2)
					{
						float l = Float.parseFloat(limits[0]);
						float r = Float.parseFloat(limits[1]);
						spectrum = new PanelWirelineLogProperties.Spectrum(l, r);
					}
					break;
				case 13:
					clusterSymbolHeight = Integer.parseInt(splits[i]);
					break;
				case 14:
					clusterWellList = Integer.parseInt(splits[i]) == 1;
					break;
				case 15:
					shadingColour = ColourUtils.getColour(splits[i]);
					break;
				case 16:
					unconstrainedColourSaturation = Float.parseFloat(splits[i]);
					break;
			}
		}
	}

	@Override
	public int hashCode()
	{
		// Combines the base hash and the fields with multiplier 41. maxClusterColours and
		// clusterSymbolHeight are left out, which still keeps equal objects at equal hashes, since
		// equals compares a superset of these fields.
		int hash = 5;
		hash = 41 * hash + super.hashCode();
		hash = 41 * hash + (this.constrained ? 1 : 0);
		hash = 41 * hash + (this.convertToProportions ? 1 : 0);
		hash = 41 * hash + Float.floatToIntBits(this.panelWidth);
		hash = 41 * hash + (this.drawShading ? 1 : 0);
		hash = 41 * hash + Float.floatToIntBits(this.shadingCutoff);
		hash = 41 * hash + (this.inputData != null ? this.inputData.hashCode() : 0);
		hash = 41 * hash + (this.transformation != null ? this.transformation.hashCode() : 0);
		hash = 41 * hash + (this.inheritFilterColours ? 1 : 0);
		hash = 41 * hash + (this.excludeBarren ? 1 : 0);
		hash = 41 * hash + (this.clusterWellList ? 1 : 0);
		hash = 41 * hash + Objects.hashCode(this.spectrum);
		hash = 41 * hash + (this.shadingColour != null ? this.shadingColour.hashCode() : 0);
		hash = 41 * hash + Float.floatToIntBits(this.unconstrainedColourSaturation);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof also rejects null.
		if (!(obj instanceof PanelDendrogramProperties))
		{
			return false;
		}

		PanelDendrogramProperties rhs = (PanelDendrogramProperties) obj;

		if (!super.equals(rhs))
		{
			return false;
		}

		final PanelDendrogramProperties other = (PanelDendrogramProperties) obj;
		if (this.constrained != other.constrained)
		{
			return false;
		}
		if (this.convertToProportions != other.convertToProportions)
		{
			return false;
		}
		// Comparing raw bits makes NaN equal to NaN but 0.0 unequal to -0.0, which matches how
		// hashCode treats the floats.
		if (Float.floatToIntBits(this.panelWidth) != Float.floatToIntBits(other.panelWidth))
		{
			return false;
		}
		if (this.drawShading != other.drawShading)
		{
			return false;
		}
		if (!this.shadingColour.equals(rhs.shadingColour))
		{
			return false;
		}
		if (Float.floatToIntBits(this.shadingCutoff) != Float.floatToIntBits(other.shadingCutoff))
		{
			return false;
		}
		if (this.inputData != other.inputData)
		{
			return false;
		}
		if (this.transformation != other.transformation)
		{
			return false;
		}
		if (this.inheritFilterColours != other.inheritFilterColours)
		{
			return false;
		}
		if (this.excludeBarren != other.excludeBarren)
		{
			return false;
		}
		if (this.maxClusterColours != other.maxClusterColours)
		{
			return false;
		}
		if (!this.spectrum.equals(other.spectrum))
		{
			return false;
		}
		if (this.clusterSymbolHeight != other.clusterSymbolHeight)
		{
			return false;
		}
		if (this.clusterWellList != other.clusterWellList)
		{
			return false;
		}
		if (Float.floatToIntBits(this.unconstrainedColourSaturation) != Float.floatToIntBits(other.unconstrainedColourSaturation))
		{
			return false;
		}
		return true;
	}

	@Override
	public String getPropertiesString()
	{
		// Builds 17 fields in the order decode reads them; each field is followed by "|", so
		// defaults with includeRw null begin "1|" and give "70.0" at position 4.
		String[] data = new String[17];
		data[0] = "" + (includeRw == null ? 1 : (includeRw ? 2 : 0));
		data[1] = "" + (includeCv == null ? 1 : (includeCv ? 2 : 0));
		data[2] = "" + (includeQ == null ? 1 : (includeQ ? 2 : 0));
		// Empty placeholder that keeps later fields at their positions; decode skips position 3.
		data[3] = "";
		data[4] = "" + panelWidth;
		data[5] = "" + (drawShading ? 1 : 0);
		data[6] = "" + shadingCutoff;
		data[7] = "" + (inheritFilterColours ? 1 : 0);
		data[8] = "" + thresholdCount;
		data[9] = "" + (excludeBarren ? 1 : 0);
		data[10] = "" + (constrained ? 1 : 0);
		data[11] = "" + maxClusterColours;
		// The two hue limits are joined by a comma, which decode case 12 splits back.
		data[12] = spectrum.sfHueLeft + "," + spectrum.sfHueRight;
		data[13] = "" + clusterSymbolHeight;
		data[14] = "" + (clusterWellList ? 1 : 0);
		data[15] = ColourUtils.getColourString(shadingColour);
		data[16] = "" + unconstrainedColourSaturation;
		String props = "";
		for (String string : data)
		{
			props += string + "|";
		}
		return props;
	}

	@Override
	public int getnProps(){ return propNames.length; }

	@Override
	public String getPropertyName(int nProp){ return propNames[nProp]; }

	@Override
	public Object getProperty(int nProp)
	{
		// Boxes primitives, and turns each three-state filter into its enum value, with null
		// meaning all values are included.
		switch (nProp)
		{
			case PanelDendrogramProperties.PROP_RW:
				return includeRw == null ? null // All
												: (includeRw ? TaxonOcc.Situation.RW : TaxonOcc.Situation.INSITU);
			case PanelDendrogramProperties.PROP_CV:
				return includeCv == null ? null // All
												: (includeCv ? TaxonOcc.Caving.CAVED : TaxonOcc.Caving.NOTCAVED);
			case PanelDendrogramProperties.PROP_Q:
				return includeQ == null ? null // All
												: (includeQ ? TaxonOcc.Identification.Q : TaxonOcc.Identification.POSITIVE);
			case PanelDendrogramProperties.PROP_EXCL_GRP:
				return exclGroup;
			case PanelDendrogramProperties.PROP_SUBTYPES:
				return subTypes;
			case PanelDendrogramProperties.PROP_MIN_COUNT:
				return thresholdCount;
			case PanelDendrogramProperties.PROP_EXCLUDE_BARREN:
				return excludeBarren;
			case PanelDendrogramProperties.PROP_PANELWIDTH:
				return panelWidth;
			case PanelDendrogramProperties.PROP_CONSTRAINED:
				return constrained;
			case PanelDendrogramProperties.PROP_SHADING:
				return drawShading;
			case PanelDendrogramProperties.PROP_SHADINGCUTOFF:
				return shadingCutoff;
			case PanelDendrogramProperties.PROP_INHERIT_COLOURS:
				return inheritFilterColours;
			case PanelDendrogramProperties.PROP_MAX_CLUSTER_COLOURS:
				return maxClusterColours;
			case PanelDendrogramProperties.PROP_CLUSTER_SYMBOL_HEIGHT:
				return clusterSymbolHeight;
			case PanelDendrogramProperties.PROP_WELLIST:
				return clusterWellList;
			case PanelDendrogramProperties.PROP_SPECTRUM:
				return spectrum;
			// 11 is PROP_SHADING_COLOUR.
			case 11:
				return shadingColour;

			case PanelDendrogramProperties.PROP_CLUSTER_COLOUR_SATURATION:
				return unconstrainedColourSaturation;
		}
		// Row indices outside the switch give null.
		return null;
	}

	@Override
	public boolean setProperty(int nProp, Object prop)
	{
		// Continues only when exactly one of the old and new values is null, or both are non-null
		// and differ. Setting width 70f when it is already 70f returns false without change.
		if (!(getProperty(nProp) == null ^ prop == null || getProperty(nProp) != null && !getProperty(nProp).equals(prop)))
			return false;
		switch (nProp)
		{
			case PanelDendrogramProperties.PROP_RW:
				TaxonOcc.Situation s = (TaxonOcc.Situation) prop;
				includeRw = s != null ? s.isQualified()
						: null;
				break;
			case PanelDendrogramProperties.PROP_CV:
				TaxonOcc.Caving c = (TaxonOcc.Caving) prop;
				includeCv = c != null ? c.isQualified()
						: null;
				break;
			case PanelDendrogramProperties.PROP_Q:
				TaxonOcc.Identification q = (TaxonOcc.Identification) prop;
				includeQ = q != null ? q.isQualified()
						: null;
				break;
			case PanelDendrogramProperties.PROP_EXCL_GRP:
				exclGroup = (TxGroup) prop;
				break;
			case PanelDendrogramProperties.PROP_SUBTYPES:
				subTypes = (Set<Integer>) prop;
				break;
			case PanelDendrogramProperties.PROP_MIN_COUNT:
				// Accepts an Integer or anything whose text parses; null becomes "" and parseInt
				// throws NumberFormatException.
				thresholdCount = prop instanceof Integer ? (Integer) prop
						: Integer.parseInt(prop != null ? prop.toString() : "");
				break;
			case PanelDendrogramProperties.PROP_EXCLUDE_BARREN:
				excludeBarren = (Boolean) prop;
				break;
			case PanelDendrogramProperties.PROP_PANELWIDTH:
				// Rows with range checks return the setter's result, so a rejected value makes
				// setProperty return false.
				return prop instanceof Float ? setPanelWidth((float) prop) : setPanelWidth(Float.parseFloat(prop.toString()));
			case PanelDendrogramProperties.PROP_CONSTRAINED:
				constrained = (Boolean) prop;
				break;
			case PanelDendrogramProperties.PROP_SHADING:
				drawShading = (Boolean) prop;
				break;
			case PanelDendrogramProperties.PROP_SHADINGCUTOFF:
				return setShadingCutoff(prop instanceof Float ? (float) prop
						: Float.parseFloat(prop.toString()));
			case PanelDendrogramProperties.PROP_SHADING_COLOUR:
				shadingColour = (Color) prop;
				break;
			case PanelDendrogramProperties.PROP_INHERIT_COLOURS:
				inheritFilterColours = (Boolean) prop;
				break;
			case PanelDendrogramProperties.PROP_MAX_CLUSTER_COLOURS:
				// Any value whose toString parses as an int is accepted before the 3 to 200 range
				// check.
				return setMaxClusterColours(Integer.parseInt(prop.toString()));
			case PanelDendrogramProperties.PROP_CLUSTER_SYMBOL_HEIGHT:
				return setClusterSymbolHeight(Integer.parseInt(prop.toString()));
			case PanelDendrogramProperties.PROP_WELLIST:
				clusterWellList = (Boolean) prop;
				break;
			case PanelDendrogramProperties.PROP_SPECTRUM:
				spectrum = (PanelWirelineLogProperties.Spectrum) prop;
				break;
			case PanelDendrogramProperties.PROP_CLUSTER_COLOUR_SATURATION:
				return setUnconstrainedColourSaturation(prop instanceof Float ? (float) prop
						: Float.parseFloat(prop.toString()));
		}
		// Reached by rows assigned without a range check, and by unknown row indices, which change
		// nothing.
		return true;

	}

// Shading rows apply to constrained clusters; cluster colour rows to unconstrained ones.
	@Override
	public boolean showRow(int row)
	{
		switch (row)
		{
			case PanelDendrogramProperties.PROP_SHADING:
			case PanelDendrogramProperties.PROP_SHADINGCUTOFF:
			case 11:
			case PanelDendrogramProperties.PROP_INHERIT_COLOURS:
				return constrained;
			case PanelDendrogramProperties.PROP_MAX_CLUSTER_COLOURS:
			case PanelDendrogramProperties.PROP_SPECTRUM:
			case PanelDendrogramProperties.PROP_CLUSTER_COLOUR_SATURATION:
			case PanelDendrogramProperties.PROP_CLUSTER_SYMBOL_HEIGHT:
			case PanelDendrogramProperties.PROP_WELLIST:
				return !constrained;
		}
		// Filter rows, panel width and the constrained row itself (rows 0 to 8) are always shown.
		return true;
	}

	private boolean setPanelWidth(float panelWidth)
	{
		// The negated test also rejects NaN. Integer parts are compared after truncation: from 70,
		// a new value of 71.5 gives 70 vs 71, a difference of 1, and is rejected; 72 gives a
		// difference of 2 and is stored.
		if (!(panelWidth > 10) || Math.abs((int) (this.panelWidth) - (int) (panelWidth)) <= 1)
			return false;
		this.panelWidth = panelWidth;
		return true;
	}

	private boolean setMaxClusterColours(int max)
	{
		// Inclusive range 3 to 200.
		if (max < 3 || max > 200)
		{
			return false;
		}

		maxClusterColours = max;
		return true;
	}

	private boolean setClusterSymbolHeight(int h)
	{
		// Inclusive range 2 to 100 for the block thickness.
		if (h < 2 || h > 100)
			return false;
		this.clusterSymbolHeight = h;
		return true;
	}

	private boolean setShadingCutoff(float cutoff)
	{
		// Inclusive range 0 to 1, so both 0 and 1 are accepted.
		if (cutoff < 0f || cutoff > 1f)
			return false;
		shadingCutoff = cutoff;
		return true;
	}

	private boolean setUnconstrainedColourSaturation(float sat)
	{
		// Same inclusive 0 to 1 range as the shading cutoff.
		if (sat < 0f || sat > 1f)
			return false;
		unconstrainedColourSaturation = sat;
		return true;
	}

	@Override
	public Class<?> getPropertyClass(int nProp)
	{
		// Gives the editor type for each row; unknown rows give null.
		switch (nProp)
		{
			case PanelDendrogramProperties.PROP_RW:
				return TaxonOcc.Situation.class;
			case PanelDendrogramProperties.PROP_CV:
				return TaxonOcc.Caving.class;
			case PanelDendrogramProperties.PROP_Q:
				return TaxonOcc.Identification.class;
			case PanelDendrogramProperties.PROP_EXCL_GRP:
				return TxGroup.class;
			case PanelDendrogramProperties.PROP_SUBTYPES:
				return Integer[].class;
			case PanelDendrogramProperties.PROP_MIN_COUNT:
			case PanelDendrogramProperties.PROP_MAX_CLUSTER_COLOURS:
			case PanelDendrogramProperties.PROP_CLUSTER_SYMBOL_HEIGHT:
				return Integer.class;
			case PanelDendrogramProperties.PROP_EXCLUDE_BARREN:
			case PanelDendrogramProperties.PROP_CONSTRAINED:
			case PanelDendrogramProperties.PROP_SHADING:
			case PanelDendrogramProperties.PROP_INHERIT_COLOURS:
			case PanelDendrogramProperties.PROP_WELLIST:
				return Boolean.class;
			case PanelDendrogramProperties.PROP_PANELWIDTH:
				return Float.class;
			case PanelDendrogramProperties.PROP_SHADINGCUTOFF:
			case PanelDendrogramProperties.PROP_CLUSTER_COLOUR_SATURATION:
				// Both 0 to 1 values are edited with sliders.
				return JSlider.class;
			case PanelDendrogramProperties.PROP_SHADING_COLOUR:
				return Color.class;
			case PanelDendrogramProperties.PROP_SPECTRUM:
				return PanelWirelineLogProperties.Spectrum.class;
		}
		return null;
	}

	/**
	 * Returns the static array itself, so changes made by a caller affect every instance.
	 */
	@Override
	public int[] getTitleRows(){ return titleRows; }

	@Override
	public String getTitleName(int titleNo)
	{
		// Out-of-range heading numbers give null rather than throwing.
		return (titleNo < 0 || titleNo > titleNames.length - 1) ? null
				: titleNames[titleNo];
	}

	@Override
	public PanelProperties copy(){ throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void copy(PanelProperties pp){ throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isSimilarTo(PanelProperties comp)
	{
		// Fast path: equal settings are similar; otherwise each row is compared, some with a
		// tolerance.
		if (!(comp instanceof PanelDendrogramProperties))
			return false;
		if (this.equals(comp))
			return true;
		PanelDendrogramProperties rhs = (PanelDendrogramProperties) comp;
		for (int i = 0; i < getnProps(); i++)
		{
			switch (i)
			{
				// Widths within 3 count as similar, so 70 and 72.5 match but 70 and 74 do not.
				case PanelDendrogramProperties.PROP_PANELWIDTH:
					if (Math.abs(this.panelWidth - rhs.panelWidth) > 3)
						return false;
					break;
				// No break: after this check the default case also compares the row through
				// getProperty.
				case PanelDendrogramProperties.PROP_CONSTRAINED:
					if (this.constrained != rhs.constrained)
						return false;
				// Rows without a tolerance must match exactly. Fields not exposed as rows
				// (inputData, transformation, convertToProportions) are not compared here.
				default:
					if (!Objects.equals(getProperty(i), rhs.getProperty(i)))
						return false;
					break;
				// Cutoffs within 0.2 match, so 0.5 and 0.65 count as similar.
				case PanelDendrogramProperties.PROP_SHADINGCUTOFF:
					if (Math.abs(this.shadingCutoff - rhs.shadingCutoff) > 0.2)
						return false;
					break;
				case PanelDendrogramProperties.PROP_CLUSTER_COLOUR_SATURATION:
					if (Math.abs(this.unconstrainedColourSaturation - rhs.unconstrainedColourSaturation) > 0.2)
						return false;
					break;
			}
		}
		return true;
	}
}
