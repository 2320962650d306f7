package model2_1;

/**
 * An image set of a taxon, with the well, sample and analysis of the occurrence it belongs to
 * (all null for an image set of the taxon itself), as listed by SBdb.getTaxonImages.
 */
public class TaxonWellImage
{
	public Well well = null;
	public Sample sample = null;
	public Smpdtl smpdtl = null;
	public ImageSet imageSet = null;
	/**
	 * True for a type image of the taxon.
	 */
	public boolean isType = false;
}
