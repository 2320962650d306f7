package ixtenix.core;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelType;
import model2_1.Audit;
import model2_1.LogDef;
import model2_1.SBEvent;
import model2_1.SBdb;
import model2_1.Userdef;
import model2_1.Well;
import model2_1.WsWell;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {

	public enum PANEL_STORE_OPTION {
		ASIS("Import all panel templates as-is"),
		SIMILAR("Use similar panel templates where possible"),
		DECOUPLE("Save all panels as decoupled templates");

		private final String descrip;

		private PANEL_STORE_OPTION(String descrip) {
			this.descrip = descrip;
		}

		@Override
		public String toString() {
			return descrip;
		}
	}

	final SBdb sbdb;
	private final HashMap<Integer, ChartTemplate> charts;
	private final HashMap<Integer, CorrelationTemplate> corrTemplates;

	public static final class ChartOcc {
		public final Object type;
		public final Object what;
		public final String where;
		ChartOcc(Object type, Object what, String where) {
			this.type = type;
			this.what = what;
			this.where = where;
		}
	}

	private static PanelTemplate copyToDBpanel(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			PANEL_STORE_OPTION panelStoreOption, int panelID)
			throws SQLException, SBException {

		PanelTemplate wsPanel = wsCM.getPanelTemplate(panelID);

		// Does it exist already?
		if (wsPanel.getLink() != null) {
			return wsPanel.getLink();
		}

		// Construct the properties for the copy from the ws panel properties
		PanelPropertiesBuilder builder = new PanelPropertiesBuilder(wsPanel.getType(), wsPanel.getProperties()
				.getPropertiesString());

		// Get everything in the properties of the workspace template into builder,
		// linking as needed.

		// Current AgeCurve
		PanelProperties wsProperties = wsPanel.getProperties();
		if (wsProperties.getAgeCurveID() > 0) {
			builder.ageCurveID(wsCM.sbdb.getAgeCurve(wsProperties.getAgeCurveID()).getLink().getCurveID());
		}

		// Current Analysts
		if (wsProperties.getAnalystList() != null) {
			for (Object o : wsProperties.getAnalystList()) {
				// Analyst entries are either user name strings or Userdef objects. Both are mapped
				// to the linked database user.
				if (o instanceof String) {
					builder.analyst(wsCM.sbdb.getUser((String) o).getLink());
					continue;
				}
				builder.analyst(((Userdef) o).getLink());
			}
		}

		// Current Composite Standard
		if (wsProperties.getCmpStdID() > 0) {
			builder.cmpStdID(wsCM.sbdb.getCompositeStandard(wsProperties.getCmpStdID()).getLink().getID());
		}

		// Current ENV Scheme
		if (wsProperties.getEnvSchID() > 0) {
			builder.envSchID(wsCM.sbdb.getEnvScheme(wsProperties.getEnvSchID()).getLink().getID());
		}

		// Current IGD Scheme
		if (wsProperties.getIGDSchemeID() > 0) {
			builder.schID(wsCM.sbdb.getIGDScheme(wsProperties.getIGDSchemeID()).getLink().getID());
		}

		// Current Taxon Group Set
		if (wsProperties.getGrpSetID() > 0) {
			builder.grpSetID(wsCM.sbdb.getTxGroupSet(wsProperties.getGrpSetID()).getLink().getID());
		}

		// Current Synthesis Scheme
		assert wsProperties.getSynSchID() <= 0;

		// First, check for block occurrance templates in block mbr panel
		if (wsProperties.getBlockMbrTemplateID() > 0) {
			// The member block is copied before the link is read on the next line. Without this,
			// getLink() would be null there.
			if (wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID()).getLink() == null) {
				copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, wsProperties.getBlockMbrTemplateID());
			}
			builder.mbrBlock(ChartFactory.createBlock(
					dbCM.sbdb,
					dbCM.getBlockTemplate(wsCM.getBlockTemplate(
							wsProperties.getBlockMbrTemplateID()).getLink().getID())
					));
		}

		// Current log definitions
		HashMap<String, String> logDefs = wsProperties.getLogDefs();
		if (logDefs != null) {
			for (Map.Entry<String,String> e : logDefs.entrySet()) {
				String key = e.getKey();
				// Does the capsule/abbreviation exist in the DB already?
				if (wsCM.sbdb.getLogDef(key) != null) {
					key = wsCM.sbdb.getLogDef(key).getLink().getAbr();
					// The key now holds the database abbreviation. A value that does not start
					// with it still names the workspace definition, so it is rebuilt with the
					// database abbreviation and title.
					if ((e.getValue() != null) && !e.getValue().startsWith(key)) {
						// Need to relink the internals of the value
						LogDef wsLD = new LogDef(e.getValue());
						LogDef dbLD = wsCM.sbdb.getLogDef(key).getLink();
						wsLD.update(dbLD.getAbr(), dbLD.getTitle());
						e.setValue(wsLD.getProperties());
					}
				}
				builder.logDef(key, e.getValue());
			}
		}

		// Need to link panels too
		if (PanelType.isTaxonPanel(wsProperties.getPanelType())) {
			for (PanelTaxonOcc wsOcc : ((PanelTaxonGroupProperties) wsProperties).getInnerPanels()) {
				builder.innerPanel(PanelTaxonOcc.copyToDb(wsOcc, wsCM.sbdb, dbCM.sbdb));
			}
		}

		PanelProperties newDbProperties = builder.build(dbCM.sbdb);

		PanelTemplate dbPanel = null;
		// How is it to be stored?
		switch(panelStoreOption) {
		case SIMILAR:
			if (wsPanel.isVisible()) {
				List<PanelTemplate> similar = dbCM.findSimilar(newDbProperties, dbProjID);
				if (!similar.isEmpty()) {
					for (PanelTemplate s : similar) {
						if (s.getProjID() == dbProjID) {
							dbPanel = s;
							System.out.println("Used similar panel: " + dbPanel.getName());
							break;
						}
					}
					// No similar panel is in the target project, so the first similar panel from
					// another project is taken.
					if (dbPanel == null) {
						dbPanel = similar.get(0);
						System.out.println("Used similar panel: " + dbPanel.getName());
						break;
					}
				}
			}
		case DECOUPLE:
			// No check for internal similarity
		case ASIS:
			if (dbPanel == null) {
				boolean isVisible;
				String name = wsPanel.getName();
				// Decoupled panels are always stored visible, so they get a unique name even when
				// the workspace panel was hidden.
				if (panelStoreOption.equals(PANEL_STORE_OPTION.DECOUPLE)) {
					isVisible = true;
				} else {
					isVisible = wsPanel.isVisible();
				}
				if (isVisible) {
					// Name suffixes for panels start at 2, so if "Logs" is taken the next tries
					// are "Logs (2)" and then "Logs (3)". Hidden panels keep their name with no
					// uniqueness check.
					int i = 2;
					while (!dbCM.checkNewTemplateName(name, wsPanel.getType(), dbProjID)) {
						name = wsPanel.getName() + " (" + i++ + ")";
					}
				}
				int ID = dbCM.sbdb.nextControl("CHTPANL", "PANEL_ID");
				dbPanel = new PanelTemplate(wsPanel.getType(), ID, isVisible, name, wsPanel.getComments(),
						false, newDbProperties, dbProjID, new Audit(dbCM.sbdb, wsCM.sbdb,
								wsPanel.getAuditCopy()), 0);
				dbPanel.store(dbCM.sbdb);
				dbCM.sbdb.commit();
				dbCM.putPanelTemplate(dbPanel);
				System.out.println("Copied panel: " + dbPanel.getName());
			}
			break;
		default:
			// Unknown option
			assert false;
			break;
		}
		if (dbPanel == null) {
			throw new SBException("Panel copy failed: " + wsPanel.getName());
		}
		// The link marks the panel as copied. Later calls from other blocks return this same
		// database panel instead of copying again.
		wsPanel.setLink(dbPanel);
		return dbPanel;
	}

	private static void copyToDBblock(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			PANEL_STORE_OPTION panelStoreOption, int blockID)
			throws SQLException, SBException {

		BlockTemplate wsBlock = wsCM.getBlockTemplate(blockID);

		// Already copied?
		if (wsBlock.getLink() != null) {
			return;
		}

		BlockTemplate dbBlock = TemplateFactory.newBlockTemplateForDatabase(dbCM, wsCM, wsBlock, dbProjID);
		
		// Each panel is copied before its occurrence is added, so wsPanel.getLink() is set by the
		// time its ID is read.
		for (PanelOcc wspOcc : wsBlock.getPanels()) {
			PanelTemplate wsPanel = wsCM.getPanelTemplate(wspOcc.getPanelID());
			if (wsPanel.getLink() == null) {
				copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, wsPanel.getID());
			}
			int panelID = wsPanel.getLink().getID();
			Integer interpID = null;
			if (wspOcc.getInterpID() != null) {
				interpID = wsCM.sbdb.getInterp(wspOcc.getInterpID()).getLink().getInterpID();
			}
			int schID = 0;
			if (wspOcc.getSchID() > 0) {
				schID = wsCM.sbdb.getIGDScheme(wspOcc.getSchID()).getLink().getID();
			}
			dbBlock.addPanel(new PanelOcc(panelID, interpID, wspOcc.getCaption(), wspOcc.getSubCaption(),
					wspOcc.getCapOrient(), schID));
		}

		try {
			dbBlock.store(dbCM.sbdb);
			dbCM.sbdb.commit();
			dbCM.putBlockTemplate(dbBlock);
			// The link is set only after store and commit succeed. A failed store leaves the block
			// uncopied, so a later call tries again.
			wsBlock.setLink(dbBlock);
			System.out.println("Copied block: " + dbBlock.getName());
		} catch (InvalidFieldException e) {
			throw new SBException(e.getMessage(), e);
		}
	}

	private static void copyToDBcorr(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			int corrID) throws SQLException, SBException {

		CorrelationTemplate wsCorr = wsCM.corrTemplates.get(corrID);

		if (wsCorr.getLink() != null) {
			return;
		}

		String name = wsCorr.getName();
		// Correlation and chart names start their suffix at 1, so the first retry is "Name (1)",
		// unlike panels.
		int i = 1;
		while(!dbCM.checkNewTemplateName(name, wsCorr.getType(), dbProjID)) {
			name = wsCorr.getName() + " (" + i++ + ")";
		}

		try {
			CorrelationTemplate dbCorr = CorrelationTemplate.copyToDB(wsCM.sbdb, dbCM.sbdb, wsCorr, name, dbProjID);
			dbCM.sbdb.commit();
			dbCM.putCorrTemplate(dbCorr);
		} catch (InvalidFieldException | SBPermissionException e) {
			throw new SBException(e.getMessage(), e);
		}
	}

	private static void copyToDBchart(ChartManager wsCM, ChartManager dbCM, int dbProjID, int chartID)
			throws SQLException, SBException {

		ChartTemplate ws = wsCM.charts.get(chartID);

		// Already copied?
		if (ws.getLink() != null) {
			return;
		}

		String name = ws.getName();
		int i = 1;
		while(!dbCM.checkNewTemplateName(name, null, dbProjID)) {
			name = ws.getName() + " (" + i++ + ")";
		}

		int schID = 0;
		if (ws.getSchID() > 0) {
			schID = wsCM.sbdb.getIGDScheme(ws.getSchID()).getLink().getID();
		}
		// Stored first with ID 0, then given its occurrences through update(). Every block,
		// interpretation, well, correlation template and IGD scheme the chart refers to must
		// already be linked, or getLink() returns null in the loops below.
		ChartTemplate dbChart = new ChartTemplate(dbCM, 0, name, ws.getComments(), dbProjID, ws.getProperties(),
				schID, ws.getHeaderProperties(), ws.getKeyProperties(), new Audit(
						dbCM.sbdb, wsCM.sbdb, ws.getAuditCopy()), 0);

		try {
			dbChart.store(dbCM.sbdb);
		} catch (InvalidFieldException e) {
			throw new SBException(e.getMessage(), e);
		}

		try {
			LinkedList<ChartTemplate.BlockOcc> blockOccCopies = new LinkedList<ChartTemplate.BlockOcc>();
			for (ChartTemplate.BlockOcc bOcc : ws.getBlocks()) {
				blockOccCopies.add(new ChartTemplate.BlockOcc(
						wsCM.getBlockTemplate(bOcc.getBlockID()).getLink().getID(),
						(bOcc.getWellID() > 0) ?
							((WsWell) wsCM.sbdb.getWell(bOcc.getWellID())).getLink().getWellID() : 0,
								(bOcc.getProjID() > 0) ? dbProjID : 0,
										wsCM.sbdb.getInterp(bOcc.getInterpID()).getLink().getInterpID(),
										bOcc.getProps(), bOcc.getCaption()));
			}
			Set<CorrTemplateOcc> corrOccCopies = new HashSet<CorrTemplateOcc>();
			for (CorrTemplateOcc cOcc : ws.getCorrOccs()) {
				corrOccCopies.add(cOcc.copy(
						wsCM.corrTemplates.get(cOcc.getCorrschID()).getLink().getID(),
						wsCM.sbdb.getInterp(cOcc.getInterpID()).getLink().getInterpID()));
			}
			Set<CorrStdOcc> corrStdOccCopies = new HashSet<CorrStdOcc>();
			for (CorrStdOcc csOcc : ws.getCorrStdOccs()) {
				int csOccSchID = (csOcc.getSchID() > 0) ?
						wsCM.sbdb.getIGDScheme(csOcc.getSchID()).getLink().getID() : 0;
				corrStdOccCopies.add(csOcc.copy(
						wsCM.sbdb.getInterp(csOcc.getInterpID()).getLink().getInterpID(), csOccSchID));
			}
			dbChart.update(dbCM.sbdb, blockOccCopies, corrOccCopies, corrStdOccCopies,
					dbChart.getProperties(), dbChart.getHeaderProperties(),
					dbChart.getKeyProperties(), schID);
		} catch (IOException | SBPermissionException ioe) {
			throw new SBException("Unexpected exception storing charts", ioe);
		}
		dbCM.sbdb.commit();
		ws.setLink(dbChart);
		dbCM.putChartTemplate(dbChart);

		// Copy over the membership
		if (dbProjID > 0) {
			try {
				for (ChartTemplate.BlockOcc bOcc : dbChart.getBlocks()) {
					if (bOcc.getWellID() > 0) {
						Well well = dbCM.sbdb.getWell(bOcc.getWellID());
						if (!well.getHeader().isProjectMember(dbProjID)) {
							dbCM.sbdb.addWellToProject(well, dbProjID);
						}
					} else if (bOcc.getProjID() > 0) {
						// Nothing to add for project specific blocks
					}
				}
			} catch (SBPermissionException pe) {
				throw new IllegalStateException("Unexpected permission excepting adding wells to project", pe);
			}
			dbCM.sbdb.commit();
		}
	}

	public static class TaxonMerge {
		HashSet<Integer> panelSet;
		HashSet<Integer> corrTemplIDs;
		HashMap<SBEvent, SBEvent> eventMatches = new HashMap<>();
	}

	public static class TemplateComparator implements Comparator<TemplateDescr> {

		public enum Sort { ALPHA, MODIFIED }

		private Sort sort = Sort.ALPHA;

		@SuppressWarnings("hiding")
		public void setSort(Sort sort) {
			this.sort = sort;
		}

		@Override
		public int compare(TemplateDescr o1, TemplateDescr o2) {

			// First test for homogenous panel types
			if ((o1 instanceof PanelTemplate) && (o2 instanceof PanelTemplate) &&
					(((PanelTemplate) o1).getType() != ((PanelTemplate) o2).getType())) {
				return ((PanelTemplate) o1).getType().compareTo(((PanelTemplate) o2).getType());
			}

			// Next test for default template
			if ((o1 instanceof PanelTemplate) && ((PanelTemplate) o1).isDefaultTemplate()) {
				return -1;
			}
			if ((o2 instanceof PanelTemplate) && ((PanelTemplate) o2).isDefaultTemplate()) {
				return 1;
			}

			// Group by project
			if (o1.getProjID() < o2.getProjID()) {
				return -1;
			}
			if (o1.getProjID() > o2.getProjID()) {
				return 1;
			}

			switch (sort) {
			case MODIFIED:
				if ((o1.getModified() != null) && (o2.getModified() != null)) {
					return o1.getModified().compareTo(o2.getModified());
				}
				// With the MODIFIED sort, a template with no modified time sorts before one that
				// has it. If both lack it, the name decides.
				if ((o1.getModified() == null) ^ (o2.getModified() == null)) {
					return (o1.getModified() != null) ? 1 : -1;
				}
				break;
			case ALPHA:
				;
			}

			return o1.getName().compareTo(o2.getName());
		}

	}

	public static void repairLocalPanels(ChartManager dbCM) {

		try {
			String sql = "select p.PANEL_ID from chtpanl p, CHTBLOCKMBR m, CHTBLOCK b"
					+ " where p.ISVISIBLE='N' and p.PANEL_ID=m.PANEL_ID and m.BLOCK_ID=b.BLOCK_ID"
					+ " group by  p.PANEL_ID having count(p.panel_id) > 1";
			Statement stmt = dbCM.sbdb.getDatabase().createStatement();
			// A second statement is needed because running another query on stmt would close rs
			// while it is still being read.
			Statement stmt2 = dbCM.sbdb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			int nUpdated = 0;
			while (rs.next()) {
				int panelID = rs.getInt("panel_id");
				sql = "SELECT b.block_id,b.descr FROM CHTBLOCKMBR m, CHTBLOCK b WHERE m.block_id=b.block_id AND m.panel_id="
						+ panelID;
				int blockID = 0;
				String blockDescr = "";
				ResultSet rs2 = stmt2.executeQuery(sql);
				while (rs2.next()) {
					int bID = rs2.getInt("block_id");
					String bDescr = rs2.getString("descr");
					// We have to select some block, so choose the one with the highest ID
					if (bID > blockID) {
						blockID = bID;
						blockDescr = bDescr;
					}
				}
				String comments = "Local to well block template ["+blockDescr+"]";
				PanelTemplate pt = dbCM.getPanelTemplate(panelID);
				PanelTemplate ptCopy = dbCM.addPanelTemplate(pt.getName(), comments, pt.getProjID(), pt, false);
				sql = "UPDATE CHTBLOCKMBR SET panel_id="+ptCopy.getID()+" WHERE panel_id="+panelID+" AND block_id="+blockID;
				int nRows = stmt2.executeUpdate(sql);
				if (nRows != 1) {
					System.out.println("Error updating: " + sql);
					// Rolls back all uncommitted work done so far in this run, not only this
					// panel. The counter below still counts this panel.
					dbCM.sbdb.doRollback();
				}
				++nUpdated;
			}
			int opt;
			// Nothing is committed until the user confirms the total. Any other answer rolls back
			// every copy and update.
			if ((opt = JOptionPane.showConfirmDialog(null, "Number updated: " + nUpdated + ", Commit?")) == JOptionPane.OK_OPTION) {
				dbCM.sbdb.commit();
			} else {
				dbCM.sbdb.doRollback();
			}
			stmt2.close();
			stmt.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure discards all uncommitted copies and updates from this run.
			dbCM.sbdb.doRollback();
		}
	}
}
