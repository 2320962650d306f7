package ixtenix.legacy;

/**
 * A chart stored in the legacy chart tables, as found by {@link LegacyChartCache}.
 */
public class LegacyChart
{
	private final int ID;

	private final String name;

	private final LegacyChartType type;

	private final String wellName;

	public LegacyChart(int ID, String name, LegacyChartType type, String wellName)
	{
		this.ID = ID;
		this.name = name;
		this.type = type;
		this.wellName = wellName;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public LegacyChartType getType()
	{
		return type;
	}

	/**
	 * @return The well's name, "multi-well" for a chart with no well, "none" for other types.
	 */
	public String getWellName()
	{
		return wellName;
	}
}
