package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelProperties;
import model2_1.Audit;
import model2_1.SBdb;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Keeps one template object per ID for blocks, charts and correlations, so searches hand back
 * shared instances rather than copies.
 */
public class ChartManager {

	final SBdb sbdb;
	private final HashMap<Integer, BlockTemplate> blocksByID;
	private final HashMap<Integer, ChartTemplate> charts;
	private final HashMap<Integer, CorrelationTemplate> corrTemplates;
	private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;

	/**
	 * Loads the parent block and, where the schema has well IDs, its children in the same query. A
	 * row with the requested ID must be a parent; every other row comes from the parent_id match
	 * and is cast to a child.
	 */
	private void loadBlockTemplate(int ID) throws SQLException, BlockTemplateChildException {
		String sql = getBlockSelectString(sbdb) + " WHERE block_id=" + ID;
		if (sbdb.hasChartBlockWellID()) {
			sql += " OR parent_id=" + ID;
		}
		List<BlockTemplateChild> children = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				BlockTemplate template = getBlockTemplateFromResultSet(rs);
				if (template.getID() == ID) {
					if (!(template instanceof BlockTemplateParent)) {
						throw new BlockTemplateChildException("Tried to load a child block", ID, template.getWellID());
					}
					assert blocksByID.get(ID) == template;
				} else {
					children.add((BlockTemplateChild) template);
				}
			}
			// Null when no row had the requested ID; then no panels are loaded and the child rows
			// are dropped.
			BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(ID);
			if (parent != null) {
				parent.loadPanels(sbdb, stmt);
				if (!children.isEmpty()) {
					for (BlockTemplateChild child : children) {
						// A child already attached for that well is kept; the newly read one is
						// skipped.
						if (parent.getChild(child.getWellID()) == null) {
							child.loadPanels(sbdb, stmt);
							parent.addChild(child);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cached block template for the row's block ID, or creates
	 * one from the row and adds it to the cache.
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private BlockTemplate getBlockTemplateFromResultSet(ResultSet rs) throws SQLException {
		// A cached template wins, so the row's other columns are then ignored.
		int ID = rs.getInt("block_id");
		if (blocksByID.get(ID) != null) {
			return blocksByID.get(ID);
		}
		BlockTemplate t = createBlockTemplateFromResultSet(ID, rs);
		putBlockTemplate(t);
		return t;
	}

	/**
	 * Creates a new block template from the current row of the result set,
	 * without consulting or updating the cache.
	 *
	 * @param ID
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private BlockTemplate createBlockTemplateFromResultSet(int ID, ResultSet rs) throws SQLException {
		String rsType = rs.getString("type");
		// An unknown type string makes valueOf throw.
		BlockType type = BlockType.valueOf(rsType);
		String descr = rs.getString("descr");
		String comments = rs.getString("comments");
		int projID = rs.getInt("proj_id");
		Audit audit = new Audit(rs);
		int acm = rs.getInt("acm");
		int parentID = 0;
		int wellID = 0;
		// Without well-ID columns, parentID and wellID stay 0.
		if (sbdb.hasChartBlockWellID()) {
			parentID = rs.getInt("parent_id");
			wellID = rs.getInt("well_id");
		}
		return TemplateFactory.newBlockTemplateFromResults(this, ID, type, descr, comments, projID, audit, acm, parentID, wellID);
	}

	private void loadCorrTemplate(int ID) throws SQLException {
		CorrelationTemplate t = CorrelationTemplate.load(sbdb, ID);
		putCorrTemplate(t);
	}

	/**
	 * Cached instances replace freshly loaded ones with the same ID, so an ID maps to one object
	 * in both corrTemplates and corrByType.
	 */
	private void loadCorrTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list = CorrelationTemplate.load(sbdb, type);
		ListIterator<CorrelationTemplate> it = list.listIterator();
		synchronized (corrTemplates) {
			while (it.hasNext()) {
				CorrelationTemplate t = it.next();
				if (corrTemplates.get(t.getID()) != null) {
					it.set(corrTemplates.get(t.getID()));
				} else {
					putCorrTemplate(t);
				}
			}
		}
		corrByType.put(type, list);
	}

	/**
	 * With a null type, only templates already in the cache are returned, as a copy; nothing is
	 * loaded.
	 */
	private List<CorrelationTemplate> getCorrelationTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list;
		if (type != null) {
			list = corrByType.get(type);
			if (list == null) {
				loadCorrTemplates(type);
				list = corrByType.get(type);
			}
		} else {
			list = new ArrayList<>(corrTemplates.values());
		}
		return list;
	}

	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type, Integer projID, boolean includeGlobal) throws SQLException {
		// a new list, so the cached list is not changed by the filtering below or by callers
		List<CorrelationTemplate> list = new LinkedList<>(getCorrelationTemplates(type));
		if (projID == null) {
			return list;
		}
		Iterator<CorrelationTemplate> it = list.iterator();
		while (it.hasNext()) {
			CorrelationTemplate cTemp = it.next();
			// Project 0 asks for global templates only, so includeGlobal is not consulted. For
			// project 5, templates of 5 are kept, plus globals if includeGlobal is set.
			if (projID == 0) {
				if (cTemp.getProjID() > 0) {
					it.remove();
				}
			} else if (cTemp.getProjID() == 0) {
				if (!includeGlobal) {
					it.remove();
				}
			} else if (cTemp.getProjID() != projID) {
				it.remove();
			}
		}
		return list;
	}

	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type, Integer projID, boolean includeGlobal,
			Comparator<TemplateDescr> comparator) throws SQLException {
		List<CorrelationTemplate> corrs = getCorrTemplates(type, projID, includeGlobal);
		// Sorting the fresh copy leaves the cached list's order unchanged.
		Collections.sort(corrs, comparator);
		return corrs;
	}

	public List<BlockTemplate> searchBlocks(BlockType type, String name, Integer projID, Date dateFrom, Date dateTo, Integer modifier) throws SQLException {
		String sql = "";
		if (type != null) {
			sql = " WHERE type='" + type.name() + "'";
		}
		if (projID != null) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			// A projID of 0 or less matches global blocks: projID 0 gives "proj_id IS NULL".
			sql += "proj_id" + ((projID > 0) ? "=" + projID : " IS NULL");
		}
		if (name != null && !name.isEmpty()) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			sql += "ucase(descr) like " + SB.DBString(name.toUpperCase());
		}
		if (dateFrom != null) {
			sql += (sql.isEmpty() ? " WHERE " : " AND ");
			// BETWEEN includes both dates, while dateFrom alone matches strictly later times;
			// dateTo is ignored without dateFrom.
			if (dateTo != null) {
				sql += "modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
			} else {
				sql += "modified > " + sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			sql += "modifier=" + modifier;
		}
		if (sbdb.hasChartBlockWellID()) {
			// Restricts results to parent blocks; children are reached through their parent.
			sql += (sql.isEmpty() ? " WHERE " : " AND ") + "parent_id IS NULL";
		}
		sql = "SELECT block_id,type,descr,comments,proj_id," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("CHTBLOCK") + sql;

		List<BlockTemplate> results = new LinkedList<>();
		List<BlockTemplate> freshlyLoadedresults = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int ID = rs.getInt("block_id");
				BlockTemplate t;
				// Cached templates are returned as they are and not reloaded from the row.
				if (blocksByID.get(ID) != null) {
					results.add(blocksByID.get(ID));
					continue;
				}
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				Audit audit = new Audit(rs);
				int acm = rs.getInt("acm");
				// The query has no parent_id or well_id columns, so the factory call without them
				// is used and a parent is expected.
				t = TemplateFactory.newBlockTemplateFromResults(this, ID, BlockType.valueOf(rstype), descr, comments, pID, audit, acm);
				results.add(t);
				freshlyLoadedresults.add(t);
				synchronized (blocksByID) {
					assert t instanceof BlockTemplateParent;
					blocksByID.put(ID, t);
				}
			}
			// Runs after every row is read, so reusing stmt cannot cut the outer result set short.
			// Only newly created templates get their panels loaded.
			loadBlockMembers(freshlyLoadedresults, stmt);	// sets panels for each block
		}
		return results;
	}

	/**
	 * Returns a list of parent Chart Block Templates that have a particular
	 * Panel within their panels list.
	 *
	 * @param withPanelID
	 * @return
	 * @throws SQLException
	 */
	public List<BlockTemplate> searchBlocks(int withPanelID) throws SQLException {
		// Blocks found here are taken from the cache when present, yet all of them have their
		// members loaded again below.
		String sql = getBlockSelectString(sbdb)
				+ " WHERE block_id IN(SELECT DISTINCT block_id FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE panel_id=" + withPanelID + ")";
		if (sbdb.hasChartBlockWellID()) {
			sql += " AND parent_id IS NULL";
		}
		List<BlockTemplate> results = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				results.add(getBlockTemplateFromResultSet(rs));
			}
			loadBlockMembers(results, stmt);
		}
		return results;
	}

	/**
	 * Given a list of BlockTemplate objects that have been instantiated and
	 * had basic information loaded, loads their panels and, for parent
	 * templates without children yet, their child templates.
	 *
	 * @param parentBlocks a list of parent templates
	 * @param stmt
	 * @throws SQLException
	 */
	private void loadBlockMembers(List<BlockTemplate> parentBlocks, Statement stmt) throws SQLException {
		List<BlockTemplate> loadedChildren = new LinkedList<>();
		for (BlockTemplate t : parentBlocks) {
			// load panels for this (parent) block
			t.loadPanels(sbdb, stmt);
			
			// Children are queried only while a parent has none, so calling this again does not
			// add them twice.
			if (sbdb.hasChartBlockWellID() && t instanceof BlockTemplateParent &&
					((BlockTemplateParent) t).getChildWellIDs().isEmpty()) {
				// load child templates
				ResultSet childRs = stmt.executeQuery(sbdb.modQuery(getBlockSelectString(sbdb) + " WHERE parent_id=" + t.getID()));
				while (childRs.next()) {
					BlockTemplate child = getBlockTemplateFromResultSet(childRs);
					((BlockTemplateParent) t).addChild((BlockTemplateChild) child);
					loadedChildren.add(child);
				}
				for (BlockTemplate child : loadedChildren) {
					child.loadPanels(sbdb, stmt);	// then load panels for each child
				}
			}
		}
	}

	/**
	 * With block true, withMbrID is a block ID; otherwise it is a correlation scheme ID.
	 */
	public List<ChartTemplate> searchCharts(int withMbrID, boolean block) throws SQLException {
		String sql = "SELECT chart_id,descr,comments,proj_id,props,sch_id,header,cht_key,acm,"
				+ Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("CHART");
		if (block) {
			sql += " WHERE chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTMBR")
					+ " WHERE block_id=" + withMbrID + ")";
		} else {
			sql += " WHERE chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTCORROCC")
					+ " WHERE corrsch_id=" + withMbrID + ")";
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			// Members are loaded only after all chart rows are read, since stmt is reused.
			for (ChartTemplate templ : list) {
				templ.loadMbrs(sbdb, stmt);
			}
		} finally {
			stmt.close();
		}
		return list;
	}

	public List<PanelTemplate> searchPanels(int withBlockMbrID) throws SQLException, SBException {
		String sql = "SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL_BLKMBR")
				+ " WHERE block_id=" + withBlockMbrID;
		List<PanelTemplate> list = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getPanelTemplate(rs.getInt("panel_id")));
			}
		}
		return list;
	}

	/**
	 * Find any panels that can be directly compared to the passed PanelTemplate
	 *
	 * @param templ
	 * @param projID Restricts search to a particular project
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public List<PanelTemplate> findSimilar(PanelTemplate templ, Integer projID) throws SQLException, SBException {
		// The passed template is skipped by identity. Global panels (project 0 or less) always
		// qualify, and a null projID allows every project.
		List<PanelTemplate> list = new ArrayList<>();
		List<PanelTemplate> candidates = getPanels(templ.getType());
		for (PanelTemplate comp : candidates) {
			if (comp == templ) {
				continue;
			}
			if (projID == null || comp.getProjID() <= 0 || comp.getProjID() == projID) {
				if (comp.getProperties().isSimilarTo(templ.getProperties())) {
					list.add(comp);
				}
			}
		}
		return list;
	}

	/**
	 * Unlike the template overload, nothing is excluded, since only properties are given.
	 */
	public List<PanelTemplate> findSimilar(PanelProperties prop, Integer projID) throws SQLException, SBException {
		List<PanelTemplate> list = new ArrayList<>();
		for (PanelTemplate comp : getPanels(prop.getPanelType())) {
			if (projID == null || comp.getProjID() <= 0 || comp.getProjID() == projID) {
				if (comp.getProperties().isSimilarTo(prop)) {
					list.add(comp);
				}
			}
		}
		return list;
	}

	/**
	 * All type and write-permission checks run before anything is changed, so a mismatch or a
	 * locked panel aborts the merge with no block touched. Fewer than two panels leaves nothing to
	 * merge.
	 */
	public void mergePanels(Collection<PanelTemplate> panels, PanelTemplate target)
			throws SQLException, SBException, SBPermissionException {
		if (panels.size() < 2) {
			return;
		}
		if (!panels.contains(target)) {
			throw new IllegalArgumentException("No target");
		}
		for (PanelTemplate panel : panels) {
			if (panel == target) {
				continue;
			}
			if (panel.getType() != target.getType()) {
				throw new IllegalArgumentException("Panel type mismatch in mergePanels");
			}
			if (!panel.canWrite(sbdb, null)) {
				throw new SBPermissionException("Locked panel '" + panel.getName() + "' cannot be deleted. "
						+ "Merge aborted.");

			}
		}
		Map<PanelTemplate, List<Exception>> exceptions = new HashMap<>();
		HashMap<Integer, BlockTemplate> blocksToNotify = new HashMap<>();
		for (PanelTemplate panel : panels) {

			if (panel == target) {
				continue;
			}
			List<Exception> exceptionsForPanel = new ArrayList<>();
			for (BlockTemplate block : searchBlocks(panel.getID())) {
				try {
					// A target in a project (ID > 0) may only go into blocks of that project; a
					// global target fits any block. For example, panel in project 3, target in
					// project 5 and block in project 3 fails.
					if (panel.getProjID() != target.getProjID()) {
						if (target.getProjID() > 0 && target.getProjID() != block.getProjID()) {
							throw new InvalidFieldException("project mismatch: target panel cannot be used in block '" + block.getName() + "'");
						}
					}
					block.replacePanel(sbdb, panel.getID(), target.getID());
					// Each replacement is committed on its own, so blocks already switched stay
					// switched even if a later block for the same panel fails.
					sbdb.commit();
					blocksToNotify.put(block.getID(), block);
				} catch (Exception e) {
					exceptionsForPanel.add(e);
				}
			}
			// A panel is deleted only when every block that used it now points at the target;
			// otherwise it is kept and its errors are reported.
			if (exceptionsForPanel.isEmpty()) {
				deletePanelTemplate(panel.getID());
			} else {
				exceptions.put(panel, exceptionsForPanel);
			}
		}
		// Observers are told once per block after all merges, even when a block held several
		// merged panels, since the map is keyed by block ID.
		for (BlockTemplate template : blocksToNotify.values()) {
			template.notifyObservers();
		}
		if (!exceptions.isEmpty()) {
			SBException sbeException = new SBException("Errors in merge. "
					+ exceptions.size() + " panel" + (exceptions.size() > 1 ? "s were" : " was")
					+ " not merged.");
			sbeException.setData(exceptions);
			throw sbeException;
		}
	}

	public List<ChartTemplate> searchCharts(String name, Integer projID) throws SQLException {
		return searchCharts(name, projID, false, null, null, null, null, null);
	}

	/**
	 * Search for matching chart templates
	 *
	 * @param name template name; optional. If used, wildcards may be included
	 * with % notation, as in SQL
	 * @param projID Restricts search to a particular project; pass null if you
	 * want to return matches from all projects
	 * @param onlyWithTemplateBlock when true, only templates that include one
	 * or more template block are included in the results
	 * @param dateFrom optional; use to search for templates that were modified
	 * after the specified date; pass null to search back through time
	 * @param dateTo optional; used together with dateFrom to search for
	 * templates that were modified on or before the specified date
	 * @param modifier optional; use to search for templates that were last
	 * modified by a particular SB user
	 * @param wellID optional; search for chart templates that include a well
	 * with the specified ID
	 * @param multiWell optional; pass true if you want to return results with
	 * at least two wells; pass false to return results with exactly one well;
	 * pass null (default) to not filter on the number of wells on chart
	 * @return
	 * @throws SQLException
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID, boolean onlyWithTemplateBlock,
			Date dateFrom, Date dateTo, Integer modifier, Integer wellID, Boolean multiWell) throws SQLException {
		// A null or empty name becomes "%" so LIKE matches every description and the other clauses
		// can always start with AND.
		if (name == null || name.isEmpty()) {
			name = "%";
		}
		String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.props,c.sch_id,c.header,c.cht_key,"
				+ Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("CHART") + " c"
				+ " WHERE ucase(descr) like " + SB.DBString(name.toUpperCase());
		if (projID != null) {
			sql += " AND proj_id" + ((projID > 0) ? "=" + projID : " IS NULL");
		}
		if (dateFrom != null) {
			if (dateTo != null) {
				sql += " AND modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
			} else {
				sql += " AND modified > " + sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql += " AND modifier=" + modifier;
		}
		if (wellID != null) {
			sql += " AND chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTMBR")
					+ " WHERE well_id=" + wellID + ")";
		}
		if (multiWell != null) {
			String inner = "(SELECT count(well_id) from " + sbdb.DBTableName("CHTMBR") + " m WHERE m.chart_id=c.chart_id)";
			// multiWell true keeps charts with more than one well row; false keeps exactly one.
			sql += " AND " + inner + (multiWell ? ">1" : "=1");
			System.out.println("sql: " + sql);
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			for (ChartTemplate t : list) {
				t.loadMbrs(sbdb, stmt);
			}
		} finally {
			stmt.close();
		}
		// handle post-search filters
		if (onlyWithTemplateBlock) {
			ListIterator<ChartTemplate> it = list.listIterator();
			while (it.hasNext()) {
				ChartTemplate t = it.next();
				boolean hasBlock = false;
				for (ChartTemplate.BlockOcc bOcc : t.getBlocks()) {
					// A block occurrence with well ID 0 is a template block; the chart is kept
					// only if one of them is of type WELL.
					if (bOcc.getWellID() == 0) {
						loadBlockTemplate(bOcc.getBlockID());
						if (blocksByID.get(bOcc.getBlockID()).getType() == BlockType.WELL) {
							hasBlock = true;
							break;
						}
					}
				}
				if (!hasBlock) {
					it.remove();
				}
			}
		}
		return list;
	}

	/**
	 * Search through all chart templates and return IDs of those that include
	 * the specified well.
	 *
	 * @param wellID
	 * @param projID
	 * @return
	 * @throws SQLException
	 */
	public List<Integer> searchChartMember(int wellID, Integer projID) throws SQLException {
		List<Integer> list = new LinkedList<>();
		// When disconnected, only cached charts are scanned and projID is not applied.
		if (sbdb.isConnected()) {
			String sql;
			if (projID != null) {
				sql = "SELECT DISTINCT c.chart_id as cid FROM " + sbdb.DBTableName("CHTMBR") + " m" + "," + sbdb.DBTableName("CHART") + " c"
						+ " WHERE m.well_id=" + wellID
						+ " AND c.proj_id=" + projID
						+ " AND m.chart_id=c.chart_id";
			} else {
				sql = "SELECT DISTINCT chart_id as cid FROM " + sbdb.DBTableName("CHTMBR") + " WHERE well_id=" + wellID;
			}
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					list.add(rs.getInt("cid"));
				}
			}
		} else {
			for (ChartTemplate templ : charts.values()) {
				for (ChartTemplate.BlockOcc block : templ.getBlocks()) {
					if (block.getWellID() == wellID) {
						list.add(templ.getID());
						// Stops at the first match so each chart ID is listed once, as DISTINCT
						// does in the query.
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Get a list of IDs for parent block templates that have a child template
	 * for the passed well ID.
	 *
	 * @param wellID
	 * @return
	 * @throws SQLException
	 */
	public List<Integer> searchBlockTemplateChildren(int wellID) throws SQLException {
		List<Integer> list = new LinkedList<>();
		// Without a connection or well-ID columns, only cached blocks are searched.
		if (sbdb.isConnected() && sbdb.hasChartBlockWellID()) {
			String sql = "SELECT DISTINCT parent_id as parent FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE well_id=" + wellID;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					list.add(rs.getInt("parent"));
				}
			}
		} else {
			for (BlockTemplate parent : blocksByID.values()) {
				if (((BlockTemplateParent) parent).getChild(wellID) != null) {
					list.add(parent.getID());
				}
			}
		}
		return list;
	}

}
