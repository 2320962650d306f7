// Stands in for the chart renderer's well block, the block of one well; it draws nothing.
package ixtenix.core;

import java.util.List;

import ixtenix.panel.SBPanel;

import model2_1.Well;

public class WellBlock extends ChartBlock {

	WellBlock(BlockTemplate template, Well well, int interpID, BlockProperties prop, List<SBPanel> panels,
			ChartTemplate.BlockOcc occ) {
		super(template, well, interpID, prop, panels, occ);
	}
}
