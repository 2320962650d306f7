package ixtenix.legacy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import model2_1.SBdb;

import util.SB;
import util.SBException;

/**
 * 
 * Class containing a cache of legacy charts. Provides a search function that first looks in the cache for an object with same id.
 *
 */
public class LegacyChartCache
{
	/**
	 * One map per type, keyed by id, so ids only need to be distinct within a type. Entries are
	 * never removed or refreshed, so a loaded chart keeps its first-read name and well.
	 */
	private final EnumMap<LegacyChartType, HashMap<Integer, LegacyChart>> legacyCharts;
	
	public LegacyChartCache()
	{
		legacyCharts = new EnumMap<>(LegacyChartType.class);
		// Every type gets its map here, so get(type) in searchLegacyCharts never returns null.
		for(LegacyChartType legChtType : LegacyChartType.values())
		{
			legacyCharts.put(legChtType, new HashMap<Integer, LegacyChart>());
		}
	}
	
	/**
	 * 
	 * @param sbdb		The database we will search through.
	 * @param chart_name	A String with the charts' names. A string with size 0 will match all, just like null.
	 * @param well_name		A String with the wells' names. a string with size 0 will match all, just like null.
	 * @param type			The type of the chart we are looking for. If null, all types will be searched.
	 * @return				The matching legacy charts, taken from the cache where already known.
	 * @throws SQLException	If the database query fails.
	 * @throws SBException	If the database access fails.
	 */
	public List<LegacyChart> searchLegacyCharts(SBdb sbdb, String chart_name, String well_name, LegacyChartType type) throws SQLException, SBException
	{
		List<LegacyChart> legCharts = new LinkedList<>();
		// One statement serves every type's query; executing it again closes the previous
		// ResultSet.
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			for(LegacyChartType legChtType : LegacyChartType.values())
			{
				if(type == null || type == legChtType)
				{
					String sql = "SELECT " + legChtType.idName + ",name";
					if(legChtType == LegacyChartType.CHART)
						sql += ",well_id";
					sql +=" FROM " + sbdb.DBTableName(legChtType.tableName);
				
					// Matching uses LIKE on upper-cased text, so it ignores case and any wildcards
					// come from the caller.
					boolean hasNameFilter = chart_name != null && !chart_name.isEmpty();
					if(hasNameFilter)
						sql+=" WHERE ucase(name) like " + SB.DBString(chart_name.toUpperCase());
					
					// Only CHART rows have a well, so well_name is ignored for other types. It is
					// trimmed; chart_name is not.
					if(legChtType == LegacyChartType.CHART)
						if(well_name != null && !well_name.isEmpty())
						{
							sql += (hasNameFilter ? " AND" : " WHERE") + " well_id IN(SELECT well_id FROM " +
				                    sbdb.DBTableName("WELLS") + " w," + 
				                    sbdb.DBTableName("WELL_IDENT") + " v" + 
				                    " WHERE w.well_code=v.well_code " +
				                    " AND ucase(well_name) like " + SB.DBString(well_name.trim().toUpperCase()) + ")";
						}
					
				
					// Results come type by type in enum order, with ids ascending.
					sql += " ORDER BY "+ legChtType.idName;
				
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					while(rs.next())
					{
						int ID = rs.getInt(legChtType.idName);
						
						// A cached object is returned as is; name and well are read only on a
						// cache miss.
						if(legacyCharts.get(legChtType).get(ID) != null)
						{
							legCharts.add(legacyCharts.get(legChtType).get(ID));
							continue;
						}
						
						String chartName = rs.getString("name");
						
						String wellName = "none";
						
						if(legChtType == LegacyChartType.CHART)
						{
							int wellID = rs.getInt("well_id");
							// getInt returns 0 for SQL NULL, so a chart with no well id is
							// labelled multi-well.
							if(wellID > 0 )
							wellName = sbdb.getWell(wellID).getWellName();
							else
								wellName = "multi-well";
						}
								
						LegacyChart legChart = new LegacyChart(ID, chartName, legChtType, wellName);
						
						legacyCharts.get(legChtType).put(ID, legChart);
						legCharts.add(legChart);
					}
				}
			}
		} 

		return legCharts;
	}
}
