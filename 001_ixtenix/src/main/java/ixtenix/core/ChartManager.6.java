package ixtenix.core;

import java.awt.Point;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import model2_1.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Keeps in-memory caches of panel, block, chart and correlation templates, by ID and by type, and
 * runs the database work for them. Chart containers registered here get notified of template
 * changes.
 */
public class ChartManager {
	
	public final static EnumMap<CorrelationType, CorrelationStandard[]> corrStds;
	
	/**
	 * Used as a weak set: a container drops out once nothing else references it. Every value is
	 * the shared placeholder object.
	 */
	private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<>();
	private final static Object object;

	/*
	 * Templates, by ID and by type
	 */
	private final HashMap<Integer, PanelTemplate> panelsByID;
	/**
	 * Each by-type list must stay in step with its by-ID map. Removals in deleteProjectModel
	 * update both.
	 */
	private final EnumMap<PanelType, List<PanelTemplate>> panelsByType;
	private final HashMap<Integer, BlockTemplate> blocksByID;
	private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
	private final HashMap<Integer, ChartTemplate> charts;
	private final HashMap<Integer, CorrelationTemplate> corrTemplates;
	private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;
	
	final SBdb sbdb;

	public void addChartTemplate(ChartTemplate template) throws SQLException, InvalidFieldException, SBException {
		// A nonzero ID marks a template already in the database, so only unstored (ID 0) templates
		// are accepted. The template is stored before it is cached.
		if (template.getID() != 0) {
			throw new IllegalArgumentException("Attempt to add stored chart template");
		}
		template.store(sbdb);
		putChartTemplate(template);
	}
	
	/**
	 * Order matters here. First, preference rows are dropped for well blocks that no longer occur
	 * without a well. Then local block changes go into child templates. The chart template itself
	 * is updated last.
	 */
	public void updateChartTemplate(Chart chart) throws SQLException, SBException, IOException, SBPermissionException {
		// Find occurrences which are well, but point to "well" block with empty well
		for (ChartTemplate.BlockOcc bOcc: chart.getTemplate().getBlocks()) {
			// Well ID 0 means the occurrence has no well assigned.
			if (bOcc.getWellID() != 0) {
				continue;
			}
			if (getBlockTemplate(bOcc.getBlockID()).getType() == BlockType.WELL) {
				// Check that the chart still has this block without a well - if it does not,
				// we must remove the block occurrence
				boolean emptyWellBlockStillInChart = false;
				for (ChartBlock b: chart.getBlocks()) {
					if (!(b instanceof WellBlock)) {
						continue;
					}
					if (b.getTemplate().getID() == bOcc.getBlockID() && b.getWell() == null) {
						emptyWellBlockStillInChart = true;
						break;
					}
				}
				// Containers are told before the rows go. The DELETE matches on chart_id only, so
				// it removes every CHTPREF_CHT row of this chart, not just the one for this block.
				if (!emptyWellBlockStillInChart) {
					for (ChartContainer c: chartContainers.keySet()) {
						c.templateWellBlockRemovedFromChart(chart.getTemplate().getID());
					}
					String sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") +
							" WHERE chart_id=" + chart.getTemplate().getID();
					try (Statement stmt = sbdb.getDatabase().createStatement()) {
						stmt.executeUpdate(sbdb.modQuery(sql));
					}
				}
			}
		}
		
		for (ChartBlock block: chart.getBlocks()) {
			if (block.hasLocalChanges()) {
				// Check if the block is local - to an occurrence in this chart -
				// basing on its template ID which has declared parent (being a child)
				if (block.getTemplate().getParentID() != null) {
					// Block template is already child
					updateBlockTemplate(block);
				} else {
					// We need to create child template
					TemplateFactory.createChildTemplate(block, this, block.getWellID());
				}
			}
		}
		chart.updateTemplate(sbdb);
	}
	
	/**
	 * The block's template must be a BlockTemplateChild. Panels are matched to the parent's panel
	 * occurrences by position. If the parent has fewer occurrences than the block has panels,
	 * get(i) throws IndexOutOfBoundsException.
	 */
	public void updateBlockTemplate(ChartBlock block) throws SQLException, SBException, SBPermissionException {
		if (!(block.getTemplate() instanceof BlockTemplateChild)) {
			throw new IllegalArgumentException("This method is for updating child blocks");
		}
		BlockTemplateChild childTemplate = (BlockTemplateChild) block.getTemplate();
		BlockTemplate parentBlockTemplate = childTemplate.getBlockTemplate(childTemplate.getParentID());
		
		// Replace local panel templates with new global ones if needed
		List<SBPanel> panels = block.getPanels();
		List<PanelOcc> parentTemplatePanelOccs = parentBlockTemplate.getPanels();
		for (int i = 0; i < panels.size(); i ++) {
			SBPanel panel = panels.get(i);
			PanelTemplate t = block.getTemplate().getPanelTemplate(panel.getTemplateID());
			if (!panel.getProperties().equals(t.getProperties())) {
				// The same panel template ID at the same position means parent and child share it.
				// Editing it would change the parent too, so a new project-local template is
				// created and swapped into the block. A template owned only by the child is edited
				// directly.
				if (parentTemplatePanelOccs.get(i).getPanelID() == t.getID()) {
					// panel is shared between parent and child, need to create local child panel template
					String descr = "Local to " + childTemplate.getType().getShortDescr() + " block template [" + childTemplate.getName() + "]";  
					PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), 
							descr, 
							null, 
							childTemplate.getProjID(), 
							panel.getProperties(), 
							null, false);
					block.replacePanel(panel, newChildPanelTemplate);
				} else {
					t.setEditableProp(panel.getProperties());
					t.update(sbdb);
				}
			}
		}
		
		// Store updated panels
		block.updateTemplate(sbdb, false);
		// Commit comes before notifying observers, so they reread stored data.
		sbdb.commit();
		// Notify all instances that are using this template to reread it
		block.getTemplate().notifyObservers();
	}
	
	/**
	 * The project check runs only when the target project differs from the template's own, and it
	 * may throw. Any copy that is not a BlockTemplate is cast to ChartTemplate.
	 */
	public ChartTemplateBase copyTemplate(ChartTemplateBase templ, String newName, String newComments, int projID) throws SQLException, InvalidFieldException, SBException {
		if (templ.getProjID() != projID) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				templ.checkProjectChange(sbdb, stmt, projID, true);
			}
		}
		ChartTemplateBase copy = templ.copy(this, newName, newComments, projID);
		if (copy instanceof BlockTemplate) {
			addBlockTemplate((BlockTemplate) copy);
		} else {
			addChartTemplate((ChartTemplate) copy);
		}
		return copy;
	}
	
	/**
	 * Returns null when no standard of this type has the given scope.
	 */
	public static CorrelationStandard getCorrStd(CorrelationType type, CorrelationScope scope) {
		for (CorrelationStandard std: corrStds.get(type)) {
			if (std.scope == scope) {
				return std;
			}
		}
		return null;
	}
	
	/**
	 * A projID of 0 or less counts global rows. For example, 7 gives "WHERE proj_id=7" and 0 gives
	 * "WHERE proj_id IS NULL".
	 */
	public int getnElements(String tableName, String idField, int projID) throws SQLException {
		String sql = "SELECT count(" + idField + ") AS n FROM " + sbdb.DBTableName(tableName) +
				" WHERE proj_id" + ((projID > 0) ? ("=" + projID) : " IS NULL");
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt("n");
			}
		}
	}
	
	/**
	 * Returns normally only when the count is 0. Otherwise it throws, listing each linked chart's
	 * description on its own line.
	 */
	public void checkProjectDelete(int projID) throws SQLException, InvalidFieldException {
		String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHTMBR") +
				" WHERE proj_id=" + projID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n == 0) {
					return;
				}
			}
			sql = "SELECT c.descr as descr FROM " + sbdb.DBTableName("CHART") + " c, " +
					sbdb.DBTableName("CHTMBR") + " m WHERE c.chart_id=m.chart_id AND " +
					"m.proj_id=" + projID;
			String msg = "Project is linked to blocks in these charts:";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				msg += "\n" + rs.getString("descr");
			}
			throw new InvalidFieldException(msg);
		}
	}
	
	/**
	 * The returned Point holds x = preference rows (users) and y = well rows. For example, a well
	 * block with 3 user rows and 2 well rows gives (3, 2). Scheme blocks always get y = 0. Project
	 * blocks and unhandled template kinds return null.
	 */
	public Point isChartOpen(ChartTemplateBase templ) throws SQLException {
		
		String usersql = "SELECT COUNT(user_id) as nusers from ";
		String wellsql = null;
		if (templ instanceof ChartTemplate) {
			usersql += sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
			wellsql = sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
		} else if (templ instanceof BlockTemplate) {
			switch(((BlockTemplate) templ).getType()) {
			case WELL:
				usersql += sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
				wellsql = sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
				break;
			case SCHEME:
				usersql += sbdb.DBTableName("CHTPREF_SCH") + " WHERE block_id=";
				break;
			case PROJECT:
				return null;
			default:
				assert false;
				return null;
			}
		} else {
			assert false;
			return null;
		}
		usersql += templ.getID();
		if (wellsql != null)
			wellsql = "SELECT COUNT(well_id) as nwells from " + wellsql + templ.getID();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs;
			int nUsers = 0;
			int nWells = 0;
			rs = stmt.executeQuery(sbdb.modQuery(usersql));
			if (rs.next()) {
				nUsers = rs.getInt("nusers");
			}
			if (wellsql != null) {
				rs = stmt.executeQuery(sbdb.modQuery(wellsql));
				if (rs.next()) {
					nWells = rs.getInt("nwells");
				}
			}
			return new Point(nUsers, nWells);
		}
	}
	
	/**
	 * The listener is held weakly. The caller must keep its own reference, or notifications stop
	 * once it is collected.
	 */
	public void addChartListener(ChartContainer listener) {
		chartContainers.put(listener, object);
	}
	
	/**
	 * For each flag, null leaves that kind of template untouched. True deletes the kind's rows.
	 * False detaches them into global rows (proj_id NULL). Link checks run before any statement
	 * executes, so a failed check changes nothing. Charts go first, then correlations, blocks and
	 * panels, so linking rows are deleted before the rows they point to. No commit is made here.
	 */
	public void deleteProjectDB(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) throws SQLException, InvalidFieldException {
		assert(projID > 0);
		Statement stmt = sbdb.getDatabase().createStatement();
		ArrayList<String> sql = new ArrayList<String>();

		if (deleteCharts != null && deleteCharts) {
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE chart_id IN"
					+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD") + " WHERE chart_id IN"
					+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE chart_id IN"
					+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE chart_id IN"
					+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id IN"
					+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID);
		}
		if (deleteCorr != null && deleteCorr) {
			// Checked only when charts are kept (false). If charts are deleted in the same call,
			// their occurrence rows go first. If the flag is null, no check runs.
			if (deleteCharts != null && !deleteCharts) {
				// Make sure no links exist
				String query = "SELECT COUNT(b.block_id) as count FROM " +
						sbdb.DBTableName("CHARTCORR") + " b, " + sbdb.DBTableName("CHTCORROCC") + " m " +
						"WHERE b.corrsch_id=m.corrsch_id AND b.proj_id=" + projID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
				if (rs.next() && rs.getInt("count") > 0) {
					throw new InvalidFieldException("Can't delete correlations which occur in charts");
				}
			}
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE corrsch_id IN"
					+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " WHERE corrsch_id IN"
					+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " WHERE corrsch_id IN"
					+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE corrsch_id IN"
					+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR")
					+ " WHERE proj_id=" + projID);
		}
		if (deleteBlocks != null && deleteBlocks) {
			if (deleteCharts != null && !deleteCharts) {
				// Make sure no links exist
				String query = "SELECT COUNT(b.block_id) as count FROM " + 
						sbdb.DBTableName("CHTBLOCK") + " b, " + sbdb.DBTableName("CHTMBR") + " m " +
						"WHERE b.block_id=m.block_id AND b.proj_id=" + projID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
				if (rs.next() && rs.getInt("count") > 0) {
					throw new InvalidFieldException("Can't delete blocks which occur in charts");
				}
			}
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id IN"
					+ "(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id IN"
					+ "(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE proj_id=" + projID);
		}
		if (deletePanels != null && deletePanels) {
			// Depends on the blocks flag, not the charts flag. Block membership rows are the only
			// links checked for panels.
			if (deleteBlocks != null && !deleteBlocks) {
				// Make sure no links exist
				String query = "SELECT COUNT(panel_id) as count FROM " 
						+ sbdb.DBTableName("CHTPANL") + " p," + sbdb.DBTableName("CHTBLOCKMBR") 
						+ " m" +
						" WHERE m.panel_id=p.ID AND p.proj_id=" + projID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
				if (rs.next() && rs.getInt("count") > 0) {
					throw new InvalidFieldException("Can't delete panels which occur in blocks");
				}
			}
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE panel_id IN"
					+ "(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_BLKMBR") + " WHERE panel_id IN"
					+ "(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
					+ " WHERE proj_id=" + projID + ")");
			sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL")
					+ " WHERE proj_id=" + projID);
		}
		// Runs after any deletes, so it only affects rows that were kept.
		if (deletePanels != null && !deletePanels) {
			sql.add("UPDATE " + sbdb.DBTableName("CHTPANL") + " SET proj_id=NULL"
					+ " WHERE panel_id IN(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
					+ " WHERE proj_id=" + projID + ")");
		}
		if (deleteBlocks != null && !deleteBlocks) {
			sql.add("UPDATE " + sbdb.DBTableName("CHTBLOCK") + " SET proj_id=NULL"
					+ " WHERE block_id IN(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE proj_id=" + projID + ")");
		}
		if (deleteCorr != null && !deleteCorr) {
			sql.add("UPDATE " + sbdb.DBTableName("CHARTCORR") + " SET proj_id=NULL"
					+ " WHERE proj_id=" + projID);
		}
		if (deleteCharts != null && !deleteCharts) {
			sql.add("UPDATE " + sbdb.DBTableName("CHART") + " SET proj_id=NULL"
					+ " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
					+ " WHERE proj_id=" + projID + ")");
		}
		try {
			for (String s: sql) {
				stmt.executeUpdate(sbdb.modQuery(s));
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Mirrors deleteProjectDB on the in-memory caches, with the same flag meanings. Matches are
	 * collected first and removed afterwards, because removing while iterating values() would
	 * throw ConcurrentModificationException.
	 */
	public void deleteProjectModel(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) {
		assert(projID > 0);
		
		// Remove project's panels from model
		if (deletePanels != null) {
			LinkedList<PanelTemplate> panelsToRemove = null;
			synchronized (panelsByID) {
				for (PanelTemplate pTempl: panelsByID.values()) {
					if (pTempl.getProjID() == projID) {
						if (deletePanels) {
							if (panelsToRemove == null) {
								panelsToRemove = new LinkedList<PanelTemplate>();
							}
							panelsToRemove.add(pTempl);
						} else {
							// Should make global, for consistency
							pTempl.setGlobal();
						}
					}
				}
				if (panelsToRemove != null) {
					for (PanelTemplate pTempl: panelsToRemove) {
						panelsByID.remove(Integer.valueOf(pTempl.getID()));
						if (panelsByType.get(pTempl.getType()) != null) {
							panelsByType.get(pTempl.getType()).remove(pTempl);
						}
					}
				}
			}
		}
		
		// Remove project blocks from model
		if (deleteBlocks != null) {
			LinkedList<BlockTemplate> blocksToRemove = null;
			synchronized (blocksByID) {
				for (BlockTemplate bTempl: blocksByID.values()) {
					if (bTempl.getProjID() == projID) {
						if (deleteBlocks) {
							if (blocksToRemove == null) {
								blocksToRemove = new LinkedList<BlockTemplate>();
							}
							blocksToRemove.add(bTempl);
						} else {
							// Should make global, for consistency
							bTempl.setGlobal();
						}
					}
				}
				if (blocksToRemove != null) {
					for (BlockTemplate bTempl: blocksToRemove) {
						// Inform all ChartContainers so they can update releted views
						for (ChartContainer l: chartContainers.keySet()) {
							l.blockWillBeDeleted(bTempl.getID(), false);
						}
						blocksByID.remove(Integer.valueOf(bTempl.getID()));
						if (blocksByType.get(bTempl.getType()) != null) {
							blocksByType.get(bTempl.getType()).remove(bTempl);
						}
					}
				}
			}
		}
		
		// Remove project correlations from model
		if (deleteCorr != null) {
			LinkedList<CorrelationTemplate> corrToRemove = null;
			synchronized (corrTemplates) {
				for (CorrelationTemplate corrTempl: corrTemplates.values()) {
					if (corrTempl.getProjID() == projID) {
						// TODO would be good to update views
						if (deleteCorr) {
							if (corrToRemove == null) {
								corrToRemove = new LinkedList<CorrelationTemplate>();
							}
							corrToRemove.add(corrTempl);
						} else {
							// Should make global, for consistency
							corrTempl.setGlobal();
						}
					}
				}
				if (corrToRemove != null) {
					for (CorrelationTemplate corrTempl: corrToRemove) {
						corrTemplates.remove(Integer.valueOf(corrTempl.getID()));
						if (corrByType.get(corrTempl.getType()) != null) {
							corrByType.get(corrTempl.getType()).remove(corrTempl);
						}
					}
				}
			}
		}
		
		// Remove project charts from model
		if (deleteCharts != null) {
			LinkedList<ChartTemplate> chartsToRemove = null;
			synchronized (charts) {
				for (ChartTemplate cTempl: charts.values()) {
					if (cTempl.getProjID() == projID) {
						// TODO would be good to update views
						if (deleteCharts) {
							if (chartsToRemove == null) {
								chartsToRemove = new LinkedList<ChartTemplate>();
							}
							chartsToRemove.add(cTempl);
						} else {
							// Should make global, for consistency
							cTempl.setGlobal();
						}
					}
				}
				if (chartsToRemove != null) {
					for (ChartTemplate cTempl: chartsToRemove) {
						for (ChartContainer l: chartContainers.keySet()) {
							l.chartWillBeDeleted(cTempl.getID());
						}
						// Charts have no by-type map, so only the ID map is updated.
						charts.remove(Integer.valueOf(cTempl.getID()));
					}
				}
			}
		}
		
	}
}
