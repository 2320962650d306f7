package ixtenix.legacy;

/**
 * The kinds of legacy chart, each with the table that holds it and that table's id column.
 */
public enum LegacyChartType
{
	/** A chart of one well, or of several where it has no well. */
	CHART("SBCHARTS", "chart_id"),
	/** A chart template, which has no well. */
	TEMPLATE("SBTEMPLT", "templ_id");

	public final String tableName;

	public final String idName;

	private LegacyChartType(String tableName, String idName)
	{
		this.tableName = tableName;
		this.idName = idName;
	}
}
