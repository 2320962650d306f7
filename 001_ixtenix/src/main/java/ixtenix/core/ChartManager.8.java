package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import model2_1.Category;
import model2_1.EnvScheme;
import model2_1.IGDScheme;
import model2_1.SBEvent;
import model2_1.SBdb;
import model2_1.Taxon;
import model2_1.TxGroup;
import model2_1.Userdef;
import model2_1.Well;
import model2_1.WsWell;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Holds the panel, block and correlation templates loaded for one SBdb, keyed by template id. The
 * copyToWs methods copy from a connected database manager into an unconnected workspace manager.
 */
public class ChartManager {
	final SBdb sbdb;

	private final HashMap<Integer, PanelTemplate> panelsByID;
	private final HashMap<Integer, BlockTemplate> blocksByID;

	private final HashMap<Integer, CorrelationTemplate> corrTemplates;

	/** class for taxon merge support/output */
	public static class TaxonMerge {

		/** ids of panel templates that reference the donor taxon */
		HashSet<Integer> panelSet;

		/** correlation template ids that reference events of the donor taxon */
		HashSet<Integer> corrTemplIDs;

		/** events that match */
		HashMap<SBEvent, SBEvent> eventMatches = new HashMap<SBEvent, SBEvent>();

	}

	/**
	 * 
	 * @param donor
	 * @param target
	 * @param taxonMerge
	 *            if null then database will be modified
	 *            and taxonMerge populated with database panels/templates
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public TaxonMerge mergeTaxa(Taxon donor, Taxon target,
			TaxonMerge taxonMerge) throws SQLException, SBException,
			SBPermissionException {
		// Runs in two passes. With null sets the database is queried and updated, and the sets are
		// filled. With filled sets, only templates loaded in this manager are changed.
		if (taxonMerge == null) {
			taxonMerge = new TaxonMerge();
		}

		if (taxonMerge.panelSet == null) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				// utilized panel ids in db that use the taxon
				String sql = "SELECT DISTINCT panel_id FROM "
						+ sbdb.DBTableName("CHTPANLMBR") + " WHERE spec_id="
						+ donor.getSpecID();
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				taxonMerge.panelSet = new HashSet<Integer>();
				while (rs.next()) {
					taxonMerge.panelSet.add(rs.getInt("panel_id"));
				}
				// change the spec_id for all references of donor spec_id to the
				// targets
				sql = "UPDATE " + sbdb.DBTableName("CHTPANLMBR")
						+ " SET spec_id=" + target.getSpecID()
						+ " WHERE spec_id=" + donor.getSpecID();
				stmt.executeUpdate(sbdb.modQuery(sql));

			} // try
		} else {
			// Panels that are not loaded are skipped, since the database rows were already changed
			// in the first pass.
			for (Integer panelID : taxonMerge.panelSet) {
				// PanelTemplate must be currently loaded into ChartManager
				if (this.panelsByID.get(panelID) != null) {
					PanelTemplate templ = getPanelTemplate(panelID);
					templ.mergeTaxa(donor, target);
				}
			}
		}

		if (taxonMerge.corrTemplIDs == null) {
			taxonMerge.corrTemplIDs = new HashSet<Integer>();
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				String sql = "SELECT corrsch_id FROM "
						+ sbdb.DBTableName("CHTLN_EV")
						+ " WHERE ev_id IN(SELECT ev_id FROM "
						+ sbdb.DBTableName("EVENTDIC") + " WHERE spec_id="
						+ donor.getSpecID() + ")";
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					taxonMerge.corrTemplIDs.add(rs.getInt("corrsch_id"));
				}
				// if no events then no more merging to do
				if (taxonMerge.corrTemplIDs.isEmpty()) {
					// No correlation line uses a donor event, so eventMatches stays empty and the
					// in-memory pass has nothing to merge.
					return taxonMerge;
				}

				List<SBEvent> donorEvents = sbdb
						.getSBEvents(donor.getSpecID());
				List<SBEvent> targetEvents = sbdb.getSBEvents(target
						.getSpecID());

				for (SBEvent donorEvent : donorEvents) {
					// find if matching event exists for target taxon
					SBEvent foundTarget = null;
					boolean donorNameIsTaxonName = false;
					// A donor event named after the donor taxon may also match a target event
					// named after the target taxon, not only an event with the same name. The
					// first target event that satisfies either test wins.
					if (donor.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
						donorNameIsTaxonName = true;
					}
					for (SBEvent targetEvent : targetEvents) {
						if (targetEvent.getName().equalsIgnoreCase(
								donorEvent.getName())) {
							foundTarget = targetEvent;
							break;
						} else if (donorNameIsTaxonName) {
							if (target.toString(false, false).equalsIgnoreCase(
									targetEvent.getName())) {
								// donor event named after the donor taxon
								// matches a target event named after the
								// target taxon
								foundTarget = targetEvent;
								break;
							}
						}
					}

					// Delete before repointing: if the donor and target events both have a row for
					// the same correlation template and event type, the count is 2. For example,
					// donor ev 10 and target ev 20 are both in template 5. The donor row is then
					// dropped so the UPDATE below does not leave two identical rows for ev 20.
					if (foundTarget != null) {
						// delete donor rows that would duplicate a target row
						// for the same correlation template and event type
						sql = "SELECT count(1) as count, corrsch_id, ev_type FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + donorEvent.getEvID() + " or ev_id=" + foundTarget.getEvID() + " GROUP BY corrsch_id, ev_type";
						rs = stmt.executeQuery(sbdb.modQuery(sql));
						HashMap<Integer, SBEvent.EventType> deletions = new HashMap<>();
						while (rs.next()) {
							int count = rs.getInt("count");
							if (count > 1) {
								int templID = rs.getInt("corrsch_id");
								SBEvent.EventType evType = SBEvent.EventType.valueOf(rs.getString("ev_type"));
								deletions.put(templID, evType);
							}
						}
						if (!deletions.isEmpty()) {
							for (Map.Entry<Integer, SBEvent.EventType> entry: deletions.entrySet()) {
								sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + donorEvent.getEvID() + " AND corrsch_id=" + entry.getKey() + " AND ev_type=" + SB.DBString(entry.getValue().name());
								stmt.executeUpdate(sbdb.modQuery(sql));
								System.out.println("deleted correlation line co-occurrence: " + donorEvent + " " + entry.getValue() + "/" + entry.getKey());
							}
						}
						
						// donor event will be repointed toward target event
						sql = "UPDATE " + sbdb.DBTableName("CHTLN_EV")
								+ " SET ev_id=" + foundTarget.getEvID()
								+ " WHERE ev_id=" + donorEvent.getEvID();
						stmt.executeUpdate(sbdb.modQuery(sql));

						taxonMerge.eventMatches.put(donorEvent, foundTarget);

					}
					
				}

			} // try
			// In database mode the loaded correlation templates are not touched. Pass the returned
			// TaxonMerge back in to apply the same event matches to the templates in memory.
			return taxonMerge;
		}
		
		// merge loaded correlation templates that are in use
		for (SBEvent donorEvent: taxonMerge.eventMatches.keySet()) {
			for (Integer corrTemplID: taxonMerge.corrTemplIDs) {
				CorrelationTemplate templ = corrTemplates.get(corrTemplID);
				if (templ != null) {
					templ.mergeEvents(donorEvent, taxonMerge.eventMatches.get(donorEvent));
				}
			}
		}

		return taxonMerge;
	}
	
	/**
	 * Applies the event merge to every loaded correlation template.
	 */
	public void mergeEventCorrelationLines(SBEvent donor, SBEvent target) {
		for (CorrelationTemplate templ: corrTemplates.values()) {
			if (templ != null) {
				templ.mergeEvents(donor, target);
			}
		}
	}

	/**
	 * Removes the event from every loaded correlation template.
	 */
	public void unloadEventCorrelationLines(SBEvent event) {
		for (CorrelationTemplate templ: corrTemplates.values()) {
			if (templ != null) {
				templ.unloadEvent(event);
			}
		}
	}
	
	boolean isConnected() {
		return sbdb.isConnected();
	}
	
	

	/**
	 * Copies the Chart into another Chart manager (workspace): the chart wells
	 * and their data, the interps, and the chart, block, panel and correlation
	 * templates with their schemes.
	 * <p>The data types of the filled well data are added to dataTypes.
	 * 
	 * @throws SQLException
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final Chart chart, Set<Integer> dataTypes) throws SQLException, SBException {
		// The source must be connected to the database and the workspace must not be.
		assert dbCM.sbdb.isConnected();
		assert !wsCM.sbdb.isConnected();
		
		for(ChartBlock block: chart.getBlocks()) {
			for(Well dbWell: block.getWells()) {
				WsWell wsWell = wsCM.sbdb.addWellToWorkspace(dbWell);
				// Core data is filled only when the chart corrects depths or cuttings.
				if (chart.getProperties().correctDepths || chart.getProperties().correctCuttings) {
					wsWell.fillCores(null, null, true);
				}
				// Only TVD and subsidence scales need TVD data filled.
				switch(block.getProp().getScaleType()) {
				case TVD:
				case SUBSIDENCE:
					wsWell.fillTVD(false);
					// TVD data type
					dataTypes.add(25);
					break;
				default:
					break;
				}
				//fill well audit data
				wsWell.getHeader().fillAuditWorkspace(dbCM.sbdb, wsCM.sbdb);
			}	
			block.fillWorkspaceWellData(wsCM.sbdb, dataTypes);
			//copy interp from block if the manager doesnt have it
			if (wsCM.sbdb.getInterp(block.getInterpID()) == null) {
				wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(block.getInterpID()));
			}
		}
		
		if (chart.getTemplate() != null) {
			ChartTemplate dbChartTempl = dbCM.getChartTemplate(chart.getTemplate().getID());
			
			// A scheme id of zero or less means the chart template has no IGD scheme.
			if (dbChartTempl.getSchID() > 0) {
				if (wsCM.sbdb.getIGDScheme(dbChartTempl.getSchID()) == null) {
					wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(dbChartTempl.getSchID())));
				}
			}
			
			ChartTemplate wsChartTempl = new ChartTemplate(wsCM, dbChartTempl.getID(), dbChartTempl.getName(), dbChartTempl.getComments(), 0, dbChartTempl.getProperties(), dbChartTempl.getSchID(), dbChartTempl.getHeaderProperties(),dbChartTempl.getKeyProperties(), dbChartTempl.getAuditCopy(), 0);
			//fill audit
			wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getCreator());
			wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getModifier());
			//occurrences
			for (ChartTemplate.BlockOcc occ : dbChartTempl.getBlocks()) {
				// The block template is copied before its occurrence is added. Repeated block ids
				// return early.
				copyToWs(dbCM, wsCM, occ.getBlockID());
				wsChartTempl.addOcc(new ChartTemplate.BlockOcc(occ.getBlockID(), occ.getWellID(), occ.getProjID(), occ.getInterpID(), occ.getProps(), occ.getCaption()));
			}
			for (CorrTemplateOcc occ : dbChartTempl.getCorrOccs()) {
				// A correlation template shared by several occurrences is copied only once.
				if (wsCM.corrTemplates.get(occ.getCorrschID()) == null) {
					wsCM.putCorrTemplate(CorrelationTemplate.copyToWorkspace(wsCM.sbdb, dbCM.sbdb, dbCM.getCorrTemplate(occ.getCorrschID())));
				}
				wsChartTempl.addOcc(occ.copy());
			}
			for (CorrStdOcc occ: dbChartTempl.getCorrStdOccs()) {
				if (occ.getSchID() > 0) {
					wsCM.sbdb.fillIGDScheme(wsCM.sbdb, occ.getSchID());
				}
				wsChartTempl.addOcc(occ.copy());
			}
			wsCM.putChartTemplate(wsChartTempl);
			
		} else {
			//no template for chart, just get the block templates
			for(ChartBlock b: chart.getBlocks()) {
				copyToWs(dbCM, wsCM, b.getTemplate().getID());
			}
		}

	}

	/** copies block definition (template) and its panel templates to another manager
	 * 
	 * no well data is filled
	 * @throws SQLException
	 * @throws SBException 
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final int blockTemplateID) throws SQLException, SBException {
		assert(dbCM.sbdb.isConnected());
		assert (!wsCM.sbdb.isConnected());
		// Skips blocks already in the workspace, so a block shared by several chart blocks or
		// panels is copied once.
		if (wsCM.blocksByID.get(blockTemplateID) != null) {
			return;
		}
		BlockTemplate blockTemplate = dbCM.getBlockTemplate(blockTemplateID);
		
		BlockTemplate copy = TemplateFactory.newBlockTemplateForWorkspace(wsCM, blockTemplate);
		
		// fill audit users
		wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getCreator());
		wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getModifier());
		for (PanelOcc occ : blockTemplate.getPanels()) {
			if (wsCM.panelsByID.get(occ.getPanelID()) == null) {
				copyToWs(dbCM, wsCM, dbCM.getPanelTemplate(occ.getPanelID()));
			}
			if (occ.getSchID() > 0) {
				wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
			}
			if (occ.getInterpID() != null) {
				wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(occ.getInterpID()));
			}
			
			// Panel, interp and scheme ids are kept unchanged, so the occurrence resolves against
			// the objects filled into the workspace above.
			copy.addPanel(new PanelOcc(occ.getPanelID(), occ.getInterpID(), occ.getCaption(), occ.getSubCaption(), occ.getCapOrient(), occ.getSchID()));
		}
		wsCM.putBlockTemplate(copy);
	}

	
	/** copies panel definition (panelTemplate) to another manager
	 * @throws SBException 
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final PanelTemplate panelTemplate) throws SQLException, SBException {
	
		if (wsCM.panelsByID.get(panelTemplate.getID()) != null) {
			return;
		}
		// Identity check: the template must be the instance held by dbCM, not an equal copy from
		// elsewhere.
		if (dbCM.getPanelTemplate(panelTemplate.getID()) != panelTemplate) {
			throw new IllegalArgumentException("Panel to copy to workspace does not belong to db chart manager");
		}
		
		PanelProperties p = panelTemplate.getProperties();
		
		if (p.getAgeCurveID() > 0) {
			wsCM.sbdb.fillAgeCurve(dbCM.sbdb, p.getAgeCurveID());
		}
		if (p.getAnalystList() != null) {
			for(Object o: p.getAnalystList()) {
				// The analyst list holds either user-name strings or Userdef objects. Both are
				// reduced to a user id.
				if (o instanceof String) {
					wsCM.sbdb.fillUser(dbCM.sbdb, dbCM.sbdb.getUser((String)o).getUsrID());
				} else {
					wsCM.sbdb.fillUser(dbCM.sbdb, ((Userdef)o).getUsrID());
				}
			}
		}
		if (p.getCmpStdID() > 0) {
			if (wsCM.sbdb.getCompositeStandard(p.getCmpStdID()) == null) {
				wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(p.getCmpStdID()));
			}
		}
		if (p.getEnvSchID() > 0) {
			if (wsCM.sbdb.getEnvScheme(p.getEnvSchID()) == null) {
				try {
					wsCM.sbdb.addEnvScheme(EnvScheme.createCopy(dbCM.sbdb.getEnvScheme(p.getEnvSchID()), wsCM.sbdb));
				} catch (SBPermissionException pe) {
					// This method does not declare SBPermissionException, so it is rethrown
					// unchecked.
					throw new RuntimeException("Unexpected Permission Exception", pe);
				}
			}
		}
		if (p.getIGDSchemeID() > 0) {
			if (wsCM.sbdb.getIGDScheme(p.getIGDSchemeID()) == null) {
				wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(p.getIGDSchemeID())));
			}
		}
		if (p.getGrpSetID() > 0) {
			if (wsCM.sbdb.getTxGroupSet(p.getGrpSetID()) == null) {
				wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, p.getGrpSetID());
			}
		}
		if (p.getSynSchID() > 0) {
			//TODO: implement synonym scheme in copy
		}

		// Panels that contain a block member template also need that block copied.
		if (p.getBlockMbrTemplateID() > 0) {
			if (wsCM.blocksByID.get(p.getBlockMbrTemplateID()) == null) {
				copyToWs(dbCM, wsCM, p.getBlockMbrTemplateID());
			}
		}
		HashMap<String, String> logDefs = p.getLogDefs();
		if (logDefs != null) {
			for (Map.Entry<String, String> e: logDefs.entrySet()) {
				// Only log definitions whose map value is null are filled from the database.
				if (e.getValue() == null) {
					wsCM.sbdb.fillLogDef(dbCM.sbdb.getLogDef(e.getKey()));
				}
			}
		}
		
		
		if (panelTemplate.isTaxonPanelTemplate()) {
			// The cast holds only because isTaxonPanelTemplate is checked first.
			PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties) p;
			if (txProp.getFilterCat() != null) {
				for(Category category: txProp.getFilterCat()) {
					wsCM.sbdb.fillCategory(dbCM.sbdb, category);
				}
			}

			assert dbCM.sbdb.getDatabase() != null;
			// One database statement is shared by every fillTaxon call for the inner panels and
			// closed after the loop.
			Statement dbStmt = dbCM.sbdb.getDatabase().createStatement();
			for(PanelTaxonOcc pOcc: txProp.getInnerPanels()) {
				if (pOcc.getFilterSpec() != null) {
					if (wsCM.sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()) == null) {
						wsCM.sbdb.fillTaxon(dbCM.sbdb, dbStmt, pOcc.getFilterSpec());
					}
				}
				if (pOcc.getFilterGroup() != null) {
					if (wsCM.sbdb.getTxGroup(pOcc.getFilterGroup().getID()) == null) {
						wsCM.sbdb.fillTxGroup(dbCM.sbdb, pOcc.getFilterGroup().getID());
					}
				}
				
				if (pOcc.getFilterSet() != null) {
					if (wsCM.sbdb.getTxGroupSet(pOcc.getFilterSet().getID()) == null) {
						wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, pOcc.getFilterSet().getID());
					}
				}
				if (pOcc.getStdID() != null) {
					if (wsCM.sbdb.getCompositeStandard(pOcc.getStdID()) == null) {
						wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(pOcc.getStdID()));
					}
				}
				if (pOcc.getProperties() instanceof PanelTaxonProperties) {
					PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
					// header IGD scheme property
					IGDScheme hdrScheme = (IGDScheme)prop.getProperty(47);
					if (hdrScheme != null) {
						if (wsCM.sbdb.getIGDScheme(hdrScheme.getID()) == null) {
							wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, hdrScheme));
						}
					}
					if (prop.getExclGrpID() != null) {
						if (wsCM.sbdb.getTxGroup(prop.getExclGrpID()) == null) {
							wsCM.sbdb.fillTxGroup(dbCM.sbdb, prop.getExclGrpID());
						}
					}
					// highlight group property
					TxGroup highlightGroup = 
							(TxGroup)prop.getProperty(44);
					if (highlightGroup != null) { 
						if (wsCM.sbdb.getTxGroup(highlightGroup.getID()) == null) {
							wsCM.sbdb.fillTxGroup(dbCM.sbdb, highlightGroup.getID());
						}
					}
					if (prop.getSubTypes() != null) {
						for (Integer subType: prop.getSubTypes()) {
							wsCM.sbdb.fillSpecType(dbCM.sbdb, subType);
						}
					}
				}
			}
			dbStmt.close();
		}
	
		//copy the panelProperties and create the new PanelTemplate
		PanelProperties propCopy = wsCM.copyPanelProperties(panelTemplate.getProperties());
		PanelTemplate copy = new PanelTemplate(p.getPanelType(), panelTemplate.getID(), panelTemplate.isVisible(), panelTemplate.getName(), panelTemplate.getComments(), false, propCopy, 0, panelTemplate.getAuditCopy(), 0);
		
		// Only positive user ids are copied. A zero audit id is reported and the copy goes on.
		if (panelTemplate.getCreator() > 0) {
			wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getCreator());
		} else {
			System.out.println("Template creator audit record is zero in ChartManager.copyToWs");
		}
		if (panelTemplate.getModifier() > 0) {
			wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getModifier());
		} else {
			System.out.println("Template modifier audit record is zero in ChartManager.copyToWs");
		}
		
		
		// The panel is registered last, so the id check at the top only catches panels whose copy
		// has finished.
		wsCM.putPanelTemplate(copy);
	}

}
