// Stands in for the chart renderer's chart: it holds the template, the blocks and the chart
// properties that its callers read, and draws nothing.
package ixtenix.core;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model2_1.SBdb;

import util.SBException;
import util.SBPermissionException;

public class Chart {

	/**
	 * The chart settings that callers read
	 */
	public static class Properties {
		public boolean correctDepths, correctCuttings;
	}

	private final ChartTemplate template;
	private final List<ChartBlock> blocks;
	private final Properties properties;

	Chart(ChartTemplate template, List<ChartBlock> blocks, Properties properties) {
		this.template = template;
		this.blocks = blocks;
		this.properties = properties;
	}

	/**
	 * @return the template the chart was made from, or null for a chart without one
	 */
	public ChartTemplate getTemplate() { return template; }

	public List<ChartBlock> getBlocks() { return new ArrayList<ChartBlock>(blocks); }

	public Properties getProperties() { return properties; }

	/**
	 * Store the blocks the chart now shows, with their wells and interpretations, as the block
	 * occurrences of its template. The correlations and chart properties stay as they are.
	 */
	public void updateTemplate(SBdb sbdb) throws SQLException, SBException, IOException, SBPermissionException {
		List<ChartTemplate.BlockOcc> occs = new ArrayList<ChartTemplate.BlockOcc>();
		for (ChartBlock b : blocks) {
			ChartTemplate.BlockOcc occ = b.getOcc();
			occs.add(new ChartTemplate.BlockOcc(occ.getBlockID(), b.getWellID(), occ.getProjID(), b.getInterpID(),
					occ.getProps(), occ.getCaption()));
		}
		template.update(sbdb, occs, template.getCorrOccs(), template.getCorrStdOccs(), template.getProperties(),
				template.getHeaderProperties(), template.getKeyProperties(), template.getSchID());
	}
}
