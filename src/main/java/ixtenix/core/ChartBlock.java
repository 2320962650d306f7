// Stands in for the chart renderer's block: it holds the block template, the well, the
// interpretation version, the block properties and the panels that its callers read, and draws
// nothing.
package ixtenix.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ixtenix.panel.SBPanel;

import model2_1.SBdb;
import model2_1.Well;

import util.SBException;
import util.SBPermissionException;

public class ChartBlock {

	private final BlockTemplate template;
	private final Well well;
	private final int interpID;
	private final BlockProperties prop;
	private final List<SBPanel> panels;
	//The occurrence in the chart template the block was made from; null if none.
	private final ChartTemplate.BlockOcc occ;

	ChartBlock(BlockTemplate template, Well well, int interpID, BlockProperties prop, List<SBPanel> panels,
			ChartTemplate.BlockOcc occ) {
		this.template = template;
		this.well = well;
		this.interpID = interpID;
		this.prop = prop;
		this.panels = panels;
		this.occ = occ;
	}

	public BlockTemplate getTemplate() { return template; }

	/**
	 * @return the well shown, or null for none
	 */
	public Well getWell() { return well; }

	/**
	 * @return the ID of the well shown, or 0 for none
	 */
	public int getWellID() { return well == null ? 0 : well.getWellID(); }

	public List<Well> getWells() {
		return well == null ? Collections.<Well>emptyList() : Collections.singletonList(well);
	}

	public int getInterpID() { return interpID; }

	public BlockProperties getProp() { return prop; }

	public List<SBPanel> getPanels() { return new ArrayList<SBPanel>(panels); }

	ChartTemplate.BlockOcc getOcc() { return occ; }

	/**
	 * @return true if a panel shows properties other than those of its panel template
	 */
	public boolean hasLocalChanges() throws SQLException, SBException {
		for (SBPanel panel : panels) {
			if (!panel.getProperties().equals(template.getPanelTemplate(panel.getTemplateID()).getProperties()))
				return true;
		}
		return false;
	}

	/**
	 * Show the panel's properties under another panel template
	 */
	public void replacePanel(SBPanel panel, PanelTemplate newTemplate) {
		panels.set(panels.indexOf(panel), new SBPanel(newTemplate));
	}

	/**
	 * Store the panel templates the panels now show as the panels of the block template. The
	 * captions, orientation, interpretation and scheme of each occurrence stay as they are.
	 * @param notify - whether to tell the template's observers
	 */
	public void updateTemplate(SBdb sbdb, boolean notify) throws SQLException, SBException, SBPermissionException {
		List<PanelOcc> occs = template.getPanels();
		List<PanelOcc> newOccs = new ArrayList<PanelOcc>();
		for (int i = 0; i < occs.size(); i++) {
			PanelOcc o = occs.get(i);
			int panelID = panels.get(i).getTemplateID();
			newOccs.add(o.getPanelID() == panelID ? o
					: new PanelOcc(panelID, o.getInterpID(), o.getCaption(), o.getSubCaption(), o.getCapOrient(), o.getSchID()));
		}
		if (template.shouldUpdatePanels(newOccs))
			template.updatePanels(sbdb, BlockTemplate.createPanelOccUpdates(newOccs));
		if (notify)
			template.notifyObservers();
	}

	/**
	 * Which well data the panels draw is the renderer's to know; the stand-in fills none and adds
	 * no data type.
	 */
	public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
	}
}
