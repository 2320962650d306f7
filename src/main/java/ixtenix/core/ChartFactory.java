// Stands in for the chart renderer's factory: it makes the stand-in blocks, which draw nothing.
package ixtenix.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ixtenix.panel.SBPanel;

import model2_1.SBdb;
import model2_1.Well;

import util.SBException;

public final class ChartFactory {

	private ChartFactory() {
	}

	public static ChartBlock createBlock(SBdb sbdb, BlockTemplate template) throws SQLException, SBException {
		return createBlock(sbdb, template, null);
	}

	/**
	 * A block of the template, on a depth scale, with a panel for each panel of the template
	 * @param well - the well shown, or null for none
	 */
	public static ChartBlock createBlock(SBdb sbdb, BlockTemplate template, Well well)
			throws SQLException, SBException {
		List<SBPanel> panels = new ArrayList<SBPanel>();
		for (PanelOcc occ : template.getPanels())
			panels.add(new SBPanel(template.getPanelTemplate(occ.getPanelID())));
		BlockProperties prop = new BlockProperties(BlockProperties.ScaleType.DEPTH);
		if (template.getType() == BlockType.WELL)
			return new WellBlock(template, well, 0, prop, panels, null);
		return new ChartBlock(template, well, 0, prop, panels, null);
	}
}
