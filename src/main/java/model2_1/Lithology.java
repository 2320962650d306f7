package model2_1;

/**
 * One entry of the lithology dictionary: a lithology, or an accessory, stringer or qualifier.
 */
public class Lithology
{
	private final int lithID;
	private final String descr;
	/**
	 * 'L' for a lithology, 'A' accessory, 'S' stringer, 'Q' qualifier.
	 */
	private final char type;
	private final int sortOrder;

	Lithology(int lithID, String descr, char type, int sortOrder)
	{
		this.lithID = lithID;
		this.descr = descr;
		this.type = type;
		this.sortOrder = sortOrder;
	}

	public int getLithID()
	{
		return lithID;
	}

	public String getDescr()
	{
		return descr;
	}

	/**
	 * True for accessories, stringers and qualifiers, which only qualify a lithology.
	 */
	public boolean isQual()
	{
		return type != 'L';
	}

	public int getSortOrder()
	{
		return sortOrder;
	}
}
