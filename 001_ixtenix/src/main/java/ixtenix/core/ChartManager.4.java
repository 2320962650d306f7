package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import ixtenix.correlation.CorrelationTemplate;
import model2_1.IGDUnitBase;
import model2_1.LithostratUnit;
import model2_1.SBdb;
import model2_1.TxGroup;

import org.apache.commons.lang3.StringUtils;
import util.SBException;

/**
 * Answers chart-usage questions for groups, group sets, schemes, compiled standards and units. It
 * queries chart tables through sbdb and returns either a yes/no delete check or a list of ChartOcc
 * entries for display.
 */
public class ChartManager {

	/**
	 * Used to collect chart usages
	 */
	public static final class ChartOcc {
		/**
		 * type and what hold either a panel, chart or correlation template with its type, or plain
		 * strings naming a well, location or user tab. Readers must not assume one class.
		 */
		public final Object type, what;
		public final String where;

		ChartOcc(Object type, Object what, String where) {
			this.type = type;
			this.what = what;
			this.where = where;
		}
	}
	
	final SBdb sbdb;

	/**
	 * Collects panels that use the group set, whether as a member of an inner panel (CHTPANLMBR)
	 * or as the set of an outer panel (CHTPANL).
	 */
	public List<PanelTemplate> getTxGroupSetPanels(int groupSetID) throws SQLException, SBException {
		String sql = "SELECT panel_id from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grpset_id=" + groupSetID + " GROUP BY panel_id";
		// A set, so a panel found in both tables is returned once. The order of the returned list
		// therefore follows the HashSet, not the database.
		HashSet<Integer> ids = new HashSet<>();
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) ids.add(rs.getInt("panel_id"));

			// Reusing stmt closes the first ResultSet under JDBC rules. It must be fully read
			// before this query runs.
			sql = "SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID + " GROUP BY panel_id";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) ids.add(rs.getInt("panel_id"));
		}
		return getPanelTemplates(ids);
	}

	/**
	 * Get list of all TxGroups that are not used in any panel template, directly or through a group set
	 */
	public List<TxGroup> getTxGroupsNotInCharts() throws SQLException {
		// The IS NOT NULL filters matter: in SQL, NOT IN against a subquery that yields a NULL
		// matches no rows, which would make the whole result empty.
		String sql = "SELECT grp_id FROM " + sbdb.DBTableName("TXGROUP") + " WHERE grp_id NOT IN (SELECT grp_id FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id IS NOT NULL)" +
				" AND grp_id NOT IN (SELECT highlight_grp_id FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE highlight_grp_id IS NOT NULL)" +
				" AND grp_id NOT IN (SELECT grp_id from " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN (SELECT grpset_id FROM " + sbdb.DBTableName("CHTPANL") + "))" +
				" AND grp_id NOT IN (SELECT grp_id from " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN (SELECT grpset_id FROM " +
				sbdb.DBTableName("CHTPANLMBR") + "))";
		HashSet<Integer> ids = new HashSet<>();
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) ids.add(rs.getInt("grp_id"));
		}
		List<TxGroup> list = new LinkedList<>();
		for(Integer i : ids) list.add(sbdb.getTxGroup(i));
		// Sorted by TxGroup's natural order, because ids came from an unordered set.
		Collections.sort(list);
		return list;
	}

	private List<PanelTemplate> getPanelTemplates(Collection<Integer> panelIDs) throws SQLException, SBException {
		List<PanelTemplate> panels = new LinkedList<>();
		for (Integer id: panelIDs) panels.add(getPanelTemplate(id));
		return panels;
	}

	/**
	 * Check whether this group set can be deleted
	 * This is the case as long as it is not used in any panel (inner or outer)
	 */
	public boolean checkDeleteTxGroupSet(int groupSetID) throws SQLException {
		// Inner-panel usage is checked first. The outer-panel query runs only if that count is
		// zero.
		String sql = "SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grpset_id=" + groupSetID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					int nInnerPanels = rs.getInt("c");
					if (nInnerPanels > 0) return false;
				}

			sql = "SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int nPanels = rs.getInt("c");
				if (nPanels > 0) return false;
			}
		}
		return true;
	}

	/**
	 * Check that a Group is not referenced in a Chart inconsistent with newProjID
	 */
	public boolean checkTxGroupProjChange(int groupID, int newProjID) throws SQLException {
		assert newProjID != 0;
		String sql = "SELECT COUNT(p.panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " m, " + sbdb.DBTableName("CHTPANL") +
				" p WHERE (m.grp_id=" + groupID + " OR m.highlight_grp_id=" + groupID + ")" +
				"  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					int nInnerPanels = rs.getInt("c");
					// COUNT yields one row, so this is the normal exit. It returns true only when
					// no panel in another project uses the group, directly or as highlight group.
					return (nInnerPanels <= 0);
				}
		}
		// Reached only if the count query returned no row at all.
		throw new IllegalStateException("No result set");
	}

	/**
	 * Check that a GroupSet is not referenced in a Panel inconsistent with newProjID
	 */
	public boolean checkTxGroupSetProjChange(int groupSetID, int newProjID) throws SQLException {
		assert newProjID != 0;
		// First check for use of GrpSet in inner panels
		String sql = "SELECT COUNT(m.panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " m, " + sbdb.DBTableName("CHTPANL") +
				" p WHERE m.grpset_id=" + groupSetID + "  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int nInnerPanels = rs.getInt("c");
				if (nInnerPanels > 0) return false;
			}

			// Then check for usage in outer panel
			sql = "SELECT COUNT(panel_id) as c FROM " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID +
					" AND proj_id<>" + newProjID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int c = rs.getInt("c");
				if (c > 0) return false;
			}
			return true;
		}
	}

	/**
	 * Returns false at the first query with a non-zero count, so later tables are not queried. The
	 * order of the array affects cost, not the result.
	 */
	public static boolean checkDeleteIGDScheme(SBdb sbdb, int schID) throws SQLException {
		String[] sql = new String[] {
				"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE sch_id=" + schID,
				"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE sch_id=" + schID,
				"SELECT COUNT(chart_id) as c from " + sbdb.DBTableName("CHART") + " WHERE sch_id=" + schID,
				"SELECT COUNT (chart_id) as c from " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE sch_id=" + schID,
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_UNIT") + " l, " + sbdb.DBTableName("IGD_DICT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.igd_id=d.igd_id",
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_SURFACE") + " l, " + sbdb.DBTableName("SURFACE") + " s WHERE " +
						"s.sch_id= " + schID + " AND l.surface_id=s.surface_id",
				"SELECT COUNT(block_id) as c from " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE sch_id=" + schID,
				"SELECT COUNT(block_id) as c from " + sbdb.DBTableName("CHTPREF_SCH") + " WHERE sch_id=" + schID,
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l, " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.unit_id=d.unit_id"
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String s: sql) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
					if (rs.next()) {
						int nUsages = rs.getInt("c"); // At least one occurrence found in a panel, block or chart
						if (nUsages > 0) return false;
					}
			}
		}
		return true;
	}

	/**
	 * Lists every place the scheme is used, for showing to the user. Each query's rows are decoded
	 * by the switch case with the same index.
	 */
	public List<ChartOcc> getIGDSchemeUsages(int schID) throws SQLException, SBException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		String[] sql = new String[] {
				"SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE sch_id=" + schID,
				"SELECT panel_id, panel_no from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE sch_id=" + schID,
				"SELECT chart_id from " + sbdb.DBTableName("CHART") + " WHERE sch_id=" + schID,
				"SELECT chart_id from " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE sch_id=" + schID,
				"SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT") + " l, " + sbdb.DBTableName("IGD_DICT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.igd_id=d.igd_id GROUP BY corrsch_id",
				"SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_SURFACE") + " l, " + sbdb.DBTableName("SURFACE") + " s WHERE " +
						"s.sch_id= " + schID + " AND l.surface_id=s.surface_id GROUP BY corrsch_id",
				"SELECT p.block_id,u.abr as userAbr,i.well_name as well FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
				+ sbdb.DBTableName("WELL_IDENT") + " j," + sbdb.DBTableName("WELLS") + " i," + sbdb.DBTableName("USERDEF") + " u" +
				" WHERE p.sch_id=" + schID + " AND p.well_id=j.well_id AND j.well_code=i.well_code AND u.user_id=p.user_id",
				"SELECT p.block_id,u.abr as userAbr,p.location from " + sbdb.DBTableName("CHTPREF_SCH") + " p," + sbdb.DBTableName("USERDEF") +
								" u " +
								" WHERE p.sch_id=" + schID + " AND u.user_id=p.user_id",
				"SELECT b.block_id, b.parent_id, m.panel_no from " + sbdb.DBTableName("CHTBLOCKMBR") + " m, " + sbdb.DBTableName("CHTBLOCK") + " b" +
						" WHERE b.block_id=m.block_id and m.sch_id=" + schID
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			// All queries share one Statement, so each ResultSet is read to the end before the
			// next executeQuery closes it.
			for (int i=0; i<sql.length; i++) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
				while (rs.next()) {
					// The case numbers are positions in the sql array. Inserting or reordering a
					// query requires renumbering these cases.
					switch (i) {
					case 0: // Outerpanel referencing this scheme
					case 1: { // InnerPanel referencing this scheme
							PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
							list.add(new ChartOcc(panel.getType(), panel, (i==0 ? "panel template" : "Header for inner panel")));
						}
						break;
					case 2: { // Chart background referencing this scheme
							ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
							list.add(new ChartOcc("Chart", chart, "background colour scheme"));
						}
						break;
					case 3: { // Chart standard correlation referencing this scheme
							ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
							list.add(new ChartOcc("Chart", chart, "standard correlation"));
						}
						break;
					case 4: // Raw-Correlation referencing this scheme
					case 5: { // Surface-Correlation referencing this scheme
							CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
							// The project name is appended only for templates with a positive
							// project id. Others get the bare label.
							list.add(new ChartOcc(templ.getType(), templ, "correlation template" +
							    (templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
						}
						break;
					case 6: // Specified scheme for a well block
							list.add(new ChartOcc(rs.getString("well"), "Chart tab for user " + rs.getString("userAbr"),
									"background colour scheme"));
						break;
					case 7: { // Scheme chart tab referencing this scheme
							String location = rs.getString("location");
							// Only INTS and TXDB are given readable labels; any other code is
							// shown as stored. A null location would make this switch throw
							// NullPointerException.
							switch (location) {
							case "INTS": location = "Schemes & Interpreations"; break;
							case "TXDB": location = "Taxonomic Database"; break;
							}
							list.add(new ChartOcc(location,
								"Scheme chart tab for user " + rs.getString("userAbr"), "background colour scheme"));
						}
						break;
					case 8: { // Reference in a blockTemplate
						int parentID = rs.getInt("parent_id");
						// A block with a positive parent_id is reported under its parent and
						// labelled "Overridden". Otherwise the member's own block is used.
						int blockID = parentID > 0 ? parentID : rs.getInt("block_id");
						BlockTemplate block = getBlockTemplate(blockID);
						String name = block.toString();
						if (block.getProjID() > 0) name += " (" + sbdb.getProject(block.getProjID()) + ")";
						list.add(new ChartOcc("Well Block", name,
							(parentID > 0 ? "Overridden " : "") + "panel number: " + (rs.getInt("panel_no") + 1)));
						}
						break;
					}
				}
			}
		}
		return list;
	}

	public static boolean checkDeleteCmpStd(SBdb sbdb, int stdID) throws SQLException {
		String[] sql = new String[] {
			"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE std_id=" + stdID,
			"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE std_id=" + stdID,
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String s: sql) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
					if (rs.next()) {
						int nUsages = rs.getInt("c"); // At least one occurrence found in a panel
						if (nUsages > 0) return false;
					}
			}
		}
		return true;
	}

	/**
	 * Same pattern as getIGDSchemeUsages, limited to outer panels (index 0) and inner panels
	 * (index 1).
	 */
	public List<ChartOcc> getCmpStdUsages(int stdID) throws SQLException, SBException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		String[] sql = new String[] {
				"SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE std_id=" + stdID,
				"SELECT panel_id, panel_no from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE std_id=" + stdID
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (int i=0; i<sql.length; i++) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
				while (rs.next()) {
					switch (i) {
					case 0: // Outerpanel referencing this compiled standard
					case 1: { // InnerPanel referencing this compiled standard
							PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
							list.add(new ChartOcc(panel.getType(), panel, (i==0 ? "panel template" : "Header for inner panel")));
						}
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Units may be mixed. LithostratUnit ids are looked up in CHTLN_UNIT_LSTRAT, all others in
	 * CHTLN_UNIT.
	 */
	public List<ChartOcc> getIGDUnitUsages(List<IGDUnitBase> units) throws SQLException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		List<Integer> unitIDs = new LinkedList<>();
		List<Integer> lstratUnitIDs = new LinkedList<>();
		for (IGDUnitBase unit : units) {
			if (unit instanceof LithostratUnit) lstratUnitIDs.add(unit.getUnitID());
			else unitIDs.add(unit.getUnitID());
		}

		// A slot stays null when no unit of that kind was given and is skipped below. An empty
		// units list runs no query and returns an empty list.
		String[] queries = new String[2];
		// The guard avoids an empty "in()" clause, which is not valid SQL.
		if (!unitIDs.isEmpty())
			queries[0] = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT") + " l WHERE " +
					"l.igd_id in(" + StringUtils.join(unitIDs, ",") + ") GROUP BY corrsch_id";
		if (!lstratUnitIDs.isEmpty())
			queries[1] = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l WHERE " +
					"l.unit_id in(" + StringUtils.join(lstratUnitIDs, ",") + ") GROUP BY corrsch_id";
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String sql: queries) {
				if (sql != null) {
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					while (rs.next()) {
						CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
						// A template used by several of the given units appears once per query,
						// because of GROUP BY. It can appear twice only if it is matched through
						// both tables.
						list.add(new ChartOcc(templ.getType(), templ, "correlation template" +
							(templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
					}
				}
			}
		}
		return list;
	}

}
