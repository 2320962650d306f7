package ixtenix.legacy;

import java.sql.SQLException;

import ixtenix.core.ChartManager;
import ixtenix.core.ChartTemplate;
import model2_1.SBRestrictable;
import model2_1.SBdb;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Converts a legacy chart into a chart template. The legacy tables hold a chart's name and well;
 * its panel, line and log rows carry no settings, so the new template is an empty chart template
 * named after the legacy chart.
 */
public class LegacyChartConverter
{
	private final SBdb sbdb;

	private final ChartManager chartManager;

	private final LegacyChart legChart;

	private final int destinationProjectID;

	/**
	 * @param panelOption  Not used: the legacy panel rows hold nothing to convert.
	 */
	public LegacyChartConverter(SBdb sbdb, ChartManager chartManager, LegacyChart legChart,
		LegacyChartPanelOption panelOption, int destinationProjectID)
	{
		this.sbdb = sbdb;
		this.chartManager = chartManager;
		this.legChart = legChart;
		this.destinationProjectID = destinationProjectID;
	}

	/**
	 * @return The new, stored chart template.
	 */
	public Object convertLegacyChart() throws SQLException, SBException, SBPermissionException,
		InvalidFieldException
	{
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		// As when charts are copied into the database, a name in use gets a number after it.
		String name = legChart.getName();
		int i = 1;
		while(!chartManager.checkNewTemplateName(name, null, destinationProjectID))
			name = legChart.getName() + " (" + i++ + ")";

		ChartTemplate template = new ChartTemplate(chartManager, 0, name, null, destinationProjectID,
			null, 0, null, null, null, 0);
		chartManager.addChartTemplate(template);
		sbdb.commit();
		return template;
	}
}
