package ixtenix.core;

import java.sql.SQLException;
import java.util.List;

import ixtenix.panel.SBPanel;

import model2_1.Audit;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Creates block templates: parents, and well-specific children where a parent ID is given.
 */
public final class TemplateFactory {

	private TemplateFactory() {
	}

	/**
	 * a new, not yet stored (ID 0), block template without panels
	 */
	static BlockTemplate newBlockTemplate(ChartManager manager, BlockType type, String descr,
			String comments, int projID) {
		return new BlockTemplateParent(manager, 0, type, descr, comments, projID, null, 0);
	}

	/**
	 * a parent block template from the fields of its CHTBLOCK row
	 */
	static BlockTemplate newBlockTemplateFromResults(ChartManager manager, int ID, BlockType type,
			String descr, String comments, int projID, Audit audit, int acm) {
		return new BlockTemplateParent(manager, ID, type, descr, comments, projID, audit, acm);
	}

	/**
	 * a block template from the fields of its CHTBLOCK row: a child if parentID is positive,
	 * else a parent
	 */
	static BlockTemplate newBlockTemplateFromResults(ChartManager manager, int ID, BlockType type,
			String descr, String comments, int projID, Audit audit, int acm, int parentID, int wellID) {
		if (parentID > 0)
			return new BlockTemplateChild(manager, ID, type, descr, comments, projID, audit, acm,
					parentID, wellID);
		return newBlockTemplateFromResults(manager, ID, type, descr, comments, projID, audit, acm);
	}

	/**
	 * a copy of a database block template, with its ID, for the workspace manager; the caller
	 * adds the panels
	 */
	static BlockTemplate newBlockTemplateForWorkspace(ChartManager wsCM, BlockTemplate dbBlock) {
		return newBlockTemplateFromResults(wsCM, dbBlock.getID(), dbBlock.getType(), dbBlock.getName(),
				dbBlock.getComments(), dbBlock.getProjID(), dbBlock.getAuditCopy(), dbBlock.getAcm(),
				dbBlock.getParentID() != null ? dbBlock.getParentID() : 0, dbBlock.getWellID());
	}

	/**
	 * a new, not yet stored, copy of a workspace block template for the database, in project
	 * dbProjID; a name already used there gets " (1)", " (2)", ... appended. The caller adds the
	 * panels.
	 */
	static BlockTemplate newBlockTemplateForDatabase(ChartManager dbCM, ChartManager wsCM,
			BlockTemplate wsBlock, int dbProjID) throws SQLException, SBException {
		String name = wsBlock.getName();
		int i = 1;
		while (!dbCM.checkNewTemplateName(name, wsBlock.getType(), dbProjID))
			name = wsBlock.getName() + " (" + i++ + ")";
		return new BlockTemplateParent(dbCM, 0, wsBlock.getType(), name, wsBlock.getComments(),
				dbProjID, new Audit(dbCM.sbdb, wsCM.sbdb, wsBlock.getAuditCopy()), 0);
	}

	/**
	 * Store the panels of a chart block, which shows the parent template, as a new child template
	 * of that parent for the well. Panels whose properties were changed in the block get new
	 * local panel templates; the others keep the template they show. Captions, orientation,
	 * interpretation and scheme come from the parent's occurrences.
	 */
	static BlockTemplateChild createChildTemplate(ChartBlock block, ChartManager manager, int wellID)
			throws SQLException, SBException, SBPermissionException {
		BlockTemplateParent parent = (BlockTemplateParent) block.getTemplate();
		String descr = parent.getName() + " [well " + wellID + "]";
		BlockTemplateChild child = new BlockTemplateChild(manager, 0, parent.getType(), descr,
				parent.getComments(), parent.getProjID(), null, 0, parent.getID(), wellID);

		List<SBPanel> panels = block.getPanels();
		List<PanelOcc> parentOccs = parent.getPanels();
		for (int i = 0; i < panels.size(); i++) {
			SBPanel panel = panels.get(i);
			PanelTemplate t = parent.getPanelTemplate(panel.getTemplateID());
			if (!panel.getProperties().equals(t.getProperties())) {
				t = manager.addPanelTemplate(panel.getPanelType(),
						"Local to " + parent.getType().getShortDescr() + " block template [" + descr + "]",
						null, parent.getProjID(), panel.getProperties(), null, false);
				block.replacePanel(panel, t);
			}
			PanelOcc occ = parentOccs.get(i);
			child.addPanel(new PanelOcc(t.getID(), occ.getInterpID(), occ.getCaption(),
					occ.getSubCaption(), occ.getCapOrient(), occ.getSchID()));
		}

		try {
			child.store(manager.sbdb);
		} catch (InvalidFieldException e) {
			throw new SBException(e.getMessage(), e);
		}
		manager.sbdb.commit();
		parent.addChild(child);
		manager.fireTemplateAdded(child);
		return child;
	}
}
