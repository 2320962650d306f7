package ixtenix.core;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChart;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.legacy.LegacyChartConverter;
import ixtenix.legacy.LegacyChartPanelOption;
import ixtenix.legacy.LegacyChartType;
import ixtenix.panel.PanelType;
import model2_1.Audit;
import model2_1.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

public class ChartManager
{
	final SBdb sbdb;
	private final HashMap<Integer, PanelTemplate> panelsByID;
	private final EnumMap<PanelType, List<PanelTemplate>> panelsByType;
	private final HashMap<Integer, BlockTemplate> blocksByID;
	private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
	private final HashMap<Integer, ChartTemplate> charts;
	private final HashMap<Integer, CorrelationTemplate> corrTemplates;
	private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;
	private final LegacyChartCache legacyChartCache = new LegacyChartCache();
	/**
	 * Weak keys let the manager hold listeners and containers without keeping them alive. The
	 * values are unused.
	 */
	private final WeakHashMap<PanelIsDefaultListener, Object> panelDefaultListeners = new WeakHashMap<>();
	private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<>();
	
	public ChartTemplateBase[] getRecentTemplates() throws SQLException
	{
		String[] tables={"CHART","CHTBLOCK"};
		String[] idFields={"chart_id","block_id"};
		List<ChartTemplateBase> templates=new LinkedList<>();
		Statement stmt=sbdb.getDatabase().createStatement();
		// A second statement is needed because loadMbrs runs its own queries while rs from stmt is
		// still being read, and re-executing stmt would close rs.
		Statement chtstmt=sbdb.getDatabase().createStatement();
		int n=5;
		try
		{
			for (int j=0; j<tables.length; ++j)
			{
				String sql="SELECT "+idFields[j]+",updated "
					+"FROM "+sbdb.DBTableName(tables[j])
					+" WHERE updated IS NOT NULL AND updater="
					+sbdb.getUser().getId()
					+(
						(j==1 && sbdb.hasChartBlockWellID())
						?" AND parent_id IS NULL"
						:""
					)
					+" ORDER BY updated DESC";
				ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
				for (int i=0; rs.next() && i<5; ++i)
				{
					if (j==0)
					{
						ChartTemplate chartTemplate=getChartTemplate(
							rs.getInt(idFields[j])
						);
						chartTemplate.loadMbrs(sbdb, chtstmt);
						templates.add(chartTemplate);
					}
					else if (j==1)
					{
						templates.add(getBlockTemplate(rs.getInt(idFields[j])));
					}
				}
			}
		}
		finally
		{
			stmt.close();
			chtstmt.close();
		}
		Collections.sort(templates, new ChartTemplateBase.AuditComparator());
		// Always length 5, even when fewer templates exist; the slots after the last template stay
		// null. At most five charts and five blocks are read, and the five that sort first across
		// both lists are kept.
		ChartTemplateBase[] arr=new ChartTemplateBase[5];
		for (int i=0; i<5 && i<templates.size(); ++i)
		{
			arr[i]=templates.get(i);
		}
		return(arr);
	}
	
	/**
	 * Returns the names of the blocks and correlation templates in a chart that the current user
	 * can write, joined by ", ". The result is empty for anything that is not a ChartTemplate.
	 */
	public String getCanWrite(ChartTemplateBase templ) throws SQLException
	{
		String unlockedObjects="";
		if(templ instanceof ChartTemplate)
		{
			ChartTemplate t=(ChartTemplate)templ;
			for
			(
				ChartTemplate.BlockOcc block:t.getBlocks()
			)
			{
				BlockTemplate blockTemplate=getBlockTemplate(block.getBlockID());
				if(blockTemplate.canWrite(sbdb, null))
				{
					unlockedObjects+=blockTemplate.getName();
					unlockedObjects+=", ";
				}
			}
			for
			(
				CorrTemplateOcc occ:t.getCorrOccs()
			)
			{
				CorrelationTemplate corrTemplate=getCorrTemplate(occ.getCorrschID());
				if(corrTemplate.canWrite(sbdb, null))
				{
					unlockedObjects+=corrTemplate.getName();
					unlockedObjects+=", ";
				}
			}
		}
		// Drops the trailing ", " left by the last name.
		if(!unlockedObjects.isEmpty()) unlockedObjects=unlockedObjects.substring(0, unlockedObjects.length()-2);
		return(unlockedObjects);
	}	
	
	/**
	 * Finds {@link LegacyChart} records matching the supplied parameters.
	 * 
	 * @param   chart_name      Chart name (pattern) to search for.
	 * @param   well_name       Well name (pattern) to search for.
	 * @param   type            The type of chart to be searched for.
	 * @return                  A {@code List} of {@link LegacyChart} objects matching the specified parameters.
	 * @throws  SQLException
	 * @see     LegacyChart
	 */
	public List<LegacyChart> searchLegacyCharts(String chart_name, String well_name, LegacyChartType type)
		throws SQLException, SBException
	{
		return(legacyChartCache.searchLegacyCharts(sbdb, chart_name, well_name, type));
	}

	/**
	 * Converts a legacy chart.
	 *
	 * @param   legChart     The legacy chart.
	 * @param   panelOption  The legacy chart to chart template conversion option.
	 * @param   destinationProjectID   The project id passed to the converter.
	 * @throws  SQLException         on database errors
	 * @throws  SBException
	 * @throws  SBPermissionException
	 * @throws  InvalidFieldException
	 * @return  Object         The result of the conversion.
	 * @see     LegacyChart
	 * @see     LegacyChartPanelOption
	 */

	public Object convertLegacyChart(LegacyChart legChart, LegacyChartPanelOption panelOption,
		int destinationProjectID) throws SQLException, SBException, SBPermissionException,
		InvalidFieldException
	{
		LegacyChartConverter converter=new LegacyChartConverter(sbdb, this,
			legChart, panelOption, destinationProjectID
		);
		return(converter.convertLegacyChart());
	}
	
	public void refresh() throws SQLException, SBException, IOException
	{
		try (Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			refreshPanels(stmt);
			refreshBlocks(stmt);
			refreshCorrelations(stmt);
			refreshCharts(stmt);
		}
	}

	private void refreshPanels(Statement stmt) throws SQLException, SBException
	{
		// Nothing cached means nothing to refresh, so the table is not queried.
		if (panelsByID.isEmpty())
		{
			return;
		}

		List<PanelTemplate>	templates	= new LinkedList<>();

		// The table is scanned and additions and deletions are applied under the lock. Changed
		// panels are only collected here and re-read after the lock is released, each with its own
		// statement.
		synchronized (panelsByID)
		{
			String			sql	= "SELECT panel_id,type,isdefault,updated FROM " + sbdb.DBTableName("CHTPANL");
			ResultSet rs	= stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer>	keys	= new HashSet<>();

			while (rs.next())
			{
				int		key			= rs.getInt("panel_id");
				keys.add(key);

				PanelType panelType = PanelType.valueOf(rs.getString("type").trim());
				// isdefault counts as true only when its first character is 'Y'.
				boolean isNowDefault = ((rs.getString("isdefault").charAt(0)=='Y')?true:false);
				if (isNowDefault && !getPanelTemplate(key).isDefaultTemplate())
				{
				}

				Date			time		= rs.getTimestamp("updated");
				PanelTemplate	panelForKey	= panelsByID.get(key);

				if (panelForKey != null)
				{
					// A panel is re-read when its timestamp is newer or its isdefault flag has
					// flipped. A null timestamp alone never causes a re-read.
					if (	  (time != null && time.after(panelForKey.getUpdated()))
						 || (isNowDefault != panelForKey.isDefaultTemplate())
						)
					{
						if (isNowDefault && !panelForKey.isDefaultTemplate())
						{
							// Notify listeners that this panel became the default
							for (PanelIsDefaultListener l : panelDefaultListeners.keySet())
							{
								l.defaultTemplateChanged(panelForKey);
							}
						}

						templates.add(panelForKey);
					}
				}
				else
				{
					// New rows are loaded only for panel types that already have a list in
					// panelsByType. Other types are left for a later load.
					if (panelsByType.get(panelType) != null)
					{
						loadPanelTemplate(key);

						// Inform current users that template was added
						for (ChartContainer c : chartContainers.keySet())
						{
							c.templateAdded(panelsByID.get(key));
						}
					}
				}
			}

			// Any cached ID that no longer appears in the table counts as deleted. Containers are
			// told before the template leaves the map.
			HashSet<Integer> deletedIDs = new HashSet<>(panelsByID.keySet());

			deletedIDs.removeAll(keys);

			for (Integer panelID : deletedIDs)
			{
				// Inform current users that template was deleted
				for (ChartContainer c : chartContainers.keySet())
				{
					c.panelTemplateWillBeDeleted(panelID);
				}

				PanelTemplate deleted = panelsByID.get(panelID);

				panelsByID.remove(panelID);

				if (panelsByType.get(deleted.getType()) != null)
					panelsByType.get(deleted.getType()).remove(deleted);
			}
		}

		for (PanelTemplate panelTemplate : templates)
		{
			refreshPanelTemplate(panelTemplate);

			// Re-fetch template in case it was replaced during the refresh

			if (panelsByID.get(panelTemplate.getID()) != panelTemplate)
			{
				panelTemplate = panelsByID.get(panelTemplate.getID());

				if (panelTemplate == null)
					continue;
			}

			for (ChartContainer c : chartContainers.keySet())
			{
				c.templateDescrUpdated(panelTemplate);
			}
		}
	}

	private void refreshPanelTemplate(PanelTemplate panel) throws SQLException, SBException
	{
		int panelID=panel.getID();
		System.out.println("Refreshing panel: "+panel);
		String sql = 
			"SELECT panel_id,type,isvisible,descr,comments,"
				+"isdefault,prop,sch_id,std_id,envsch_id,synsch_id,"
				+"grpset_id,proj_id,agecurve_id,"
				+Audit.sqlFieldString()
				+",acm"
			+" FROM " + sbdb.DBTableName("CHTPANL")
			+" WHERE panel_id=" + panelID;
		try(Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				PanelTemplate temp = createPanelTemplateFromResultSet(panelID,rs);
				try
				{
					panel.refresh(temp);
				}
				catch(IllegalArgumentException ex)
				{
					// When the existing panel rejects the new values, the freshly built template
					// replaces it in panelsByID instead.
					ex.printStackTrace();
					synchronized (panelsByID)
					{
						panelsByID.remove(panel.getID());
						panelsByID.put(panelID, temp);
					}
				}
			}
		}
	}

	private void refreshBlocks(Statement stmt) throws SQLException, SBException
	{
		if (blocksByID.isEmpty())
		{
			return;
		}
		List<BlockTemplate> blockTemplatesToBeUpdated=new LinkedList<>();
		synchronized (blocksByID)
		{
			String sql=
				"SELECT block_id,type,updated";
			if(sbdb.hasChartBlockWellID())
			{
				sql+=",parent_id,well_id";
			}
			sql+=" FROM " + sbdb.DBTableName("CHTBLOCK");

			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer> keys = new HashSet<Integer>();
			HashSet<Integer> childKeys=new HashSet<Integer>();
			while (rs.next())
			{
				int key = rs.getInt("block_id");
				BlockType blockType=BlockType.valueOf(rs.getString("type"));
				Date time = rs.getTimestamp("updated");
				int parentID=0;
				int wellID=0;
				if(sbdb.hasChartBlockWellID())
				{
					parentID=rs.getInt("parent_id");
					wellID=rs.getInt("well_id");
				}
				// Only top-level blocks go into keys. Children are tracked separately, because
				// blocksByID holds only top-level blocks. Without the well-ID columns, parentID
				// stays 0 and every block is top-level.
				if(parentID==0)
				{
					keys.add(key);					
				}
				else
				{
					childKeys.add(key);
				}
				BlockTemplate blockTemplateForKey = blocksByID.get(key);
				// Child blocks are not in the map; look them up through their loaded parent
				if(blockTemplateForKey==null && parentID>0 && blocksByID.get(parentID)!=null)
				{
					BlockTemplate parent=blocksByID.get(parentID);
					blockTemplateForKey=((BlockTemplateParent)parent).getChild(wellID);
				}
				if (blockTemplateForKey != null)
				{
					if (time != null && time.after(blockTemplateForKey.getUpdated()))
					{
						blockTemplatesToBeUpdated.add(blockTemplateForKey);
					}
				}
				else
				{
					BlockTemplate newTemplate=null;
					if(parentID==0)
					{
						if (blocksByType.get(blockType) != null && parentID ==0)
						{
							loadBlockTemplate(key);
							newTemplate=blocksByID.get(key);
						}						
					}
					else
					{
						// A new child needs its parent loaded first. It is first looked up by ID
						// in the parent, and only when that fails is it read from the table.
						BlockTemplateParent parent=(BlockTemplateParent) blocksByID.get(parentID);
						if(parent==null)
						{
							loadBlockTemplate(parentID);
							parent=(BlockTemplateParent) blocksByID.get(parentID);
						}
						newTemplate=parent.getChild(true, key);
						if
						(
							newTemplate==null
						)
						{
							String childSelectString=getBlockSelectString(sbdb)
								+" WHERE block_id="+key;
							// A separate statement is used because rs from stmt is still open in
							// the outer loop.
							try
								(
									Statement innerStmt = sbdb.getDatabase().createStatement();
								)
							{
								ResultSet childRs = innerStmt.executeQuery(sbdb.modQuery(childSelectString));
								if(childRs.next())
								{
									BlockTemplateChild child=(BlockTemplateChild) getBlockTemplateFromResultSet(childRs);
									child.loadPanels(sbdb, innerStmt);
									parent.addChild(child);
									newTemplate=child;
								}
							}
						}							
					}
					if (newTemplate!=null)
					{
						// Inform current users that template was added
						for (ChartContainer c : this.chartContainers.keySet())
						{
							c.templateAdded(newTemplate);
						}						
					}
				}
			}
			// Remove the blocks which were deleted
			HashSet<Integer> deletedIDs = new HashSet<>(blocksByID.keySet());
			deletedIDs.removeAll(keys);
			for (Integer blockID : deletedIDs)
			{
				BlockTemplate deleted = blocksByID.get(blockID);
				// Inform current users that template was deleted
				for (ChartContainer c : this.chartContainers.keySet())
				{
					c.blockWillBeDeleted(blockID, true);
				}
				blocksByID.remove(blockID);
				if (blocksByType.get(deleted.getType()) != null)
					blocksByType.get(deleted.getType()).remove(deleted);
			}
			//Remove any deleted children
			if(!childKeys.isEmpty())
			{
				for(BlockTemplate blockTemplate:blocksByID.values())
				{
					BlockTemplateParent parent= ((BlockTemplateParent)blockTemplate);
					for(Integer wellID:parent.getChildWellIDs())
					{
						BlockTemplateChild child=parent.getChild(wellID);
						if(!childKeys.contains(child.getID()))
						{
							parent.removeChild(wellID);
							for(ChartContainer c : this.chartContainers.keySet())
							{
								c.blockWillBeDeleted(child.getID(), true);
							}			
						}
					}
				}
			}
		}
		//Update the blocks
		for (BlockTemplate blockTemplate : blockTemplatesToBeUpdated)
		{
			refreshBlockTemplate(blockTemplate);

			for (ChartContainer c : this.chartContainers.keySet())
			{
				c.templateDescrUpdated(blockTemplate);
			}
		}	
	}
	private void refreshBlockTemplate(BlockTemplate block) throws SQLException, SBException
	{
		int blockID=block.getID();
		String sql=
			getBlockSelectString(sbdb)
				+" WHERE block_id="+blockID;
		try(Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				BlockTemplate temp = createBlockTemplateFromResultSet(blockID,rs);
				// The row is fully read into temp before stmt is reused by loadPanels, since that
				// reuse closes rs.
				temp.loadPanels(sbdb, stmt);
				block.refresh(temp);
			}
		}
	}
	private void refreshCorrelations(Statement stmt) throws SQLException
	{
		if (corrTemplates.isEmpty())
		{
			return;
		}
		List<CorrelationTemplate> templatesToRefresh = new LinkedList<>();

		synchronized (corrTemplates)
		{
			String sql = "SELECT corrsch_id,corr_type,updated FROM " + sbdb.DBTableName("CHARTCORR");
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer> keys = new HashSet<Integer>();

			while (rs.next())
			{
				int key = rs.getInt("corrsch_id");
				keys.add(key);
				CorrelationType type = CorrelationType.valueOf(rs.getString("corr_type"));
				Date time = rs.getTimestamp("updated");

				CorrelationTemplate corrTemplForKey = corrTemplates.get(key);

				if (corrTemplForKey != null)
				{
					if (time != null && time.after(corrTemplForKey.getUpdated()))
					{
						templatesToRefresh.add(corrTemplForKey);
					}

				}

				else
				{
					// As with panels, new correlation templates are loaded only for types already
					// present in corrByType.
					if (corrByType.get(type) != null)
					{
						loadCorrTemplate(key);

					// Inform current users that template was added
						for (ChartContainer c : chartContainers.keySet())
						{
							c.templateAdded(corrTemplates.get(key));
						}
					}
				}

			}

			HashSet<Integer> deletedIDs = new HashSet<Integer>(corrTemplates.keySet());

			deletedIDs.removeAll(keys);

			for (Integer corrID : deletedIDs)
			{
				CorrelationTemplate deleted = corrTemplates.get(corrID);

				// Inform current users that template was deleted

				for (ChartContainer c : chartContainers.keySet())
				{
					c.corrTemplateWillBeDeleted(corrID);
				}

				corrTemplates.remove(corrID);
				if (corrByType.get(deleted.getType()) != null)
					corrByType.get(deleted.getType()).remove(deleted);
			}

		}
		for (CorrelationTemplate key : templatesToRefresh)
		{
			refreshCorrTemplate(key);
		}
	}
	private void refreshCorrTemplate(CorrelationTemplate template) throws SQLException
	{
		int corrID=template.getID();
		// The current row is loaded as a new object and passed to the existing template, so the
		// instance held in corrTemplates stays the same.
		CorrelationTemplate updated=CorrelationTemplate.load(sbdb, corrID);
		template.refresh(updated);
	}
	private void refreshCharts(Statement stmt) throws SQLException, SBException, IOException
	{
		if (charts.isEmpty())
		{
			return;
		}
		List<ChartTemplate>	chartTemplatesToRefresh	= new LinkedList<>();

		synchronized (charts)
		{
			String			sql	= "SELECT chart_id,updated FROM " + sbdb.DBTableName("CHART");
			ResultSet rs	= stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer>	keys	= new HashSet<>();

			while (rs.next())
			{
				int		key			= rs.getInt("chart_id");

				keys.add(key);
				Date			time		= rs.getTimestamp("updated");
				ChartTemplate	chartForKey	= charts.get(key);

				// Charts are never added here. Only charts already cached are re-read or removed.
				if (chartForKey != null && time != null && time.after(chartForKey.getUpdated()))
				{
					chartTemplatesToRefresh.add(chartForKey);
				}
			}

			HashSet<Integer> deletedIDs = new HashSet<>(charts.keySet());

			deletedIDs.removeAll(keys);

			for (Integer chartID : deletedIDs)
			{
				// Inform current users that template was deleted
				for (ChartContainer c : chartContainers.keySet())
				{
					c.chartWillBeDeleted(chartID);
				}

				charts.remove(chartID);
			}
		}

		for (ChartTemplate chartTemplate : chartTemplatesToRefresh)
		{
			refreshChart(chartTemplate);
			for (ChartContainer c : chartContainers.keySet())
			{
				c.templateDescrUpdated(chartTemplate);
			}
		}
	}
	private void refreshChart(ChartTemplate chart) throws SQLException, SBException, IOException
	{
		int chartID=chart.getID();
		String sql=
			"SELECT "
				+"descr,comments,proj_id,props,sch_id,header,cht_key,"
				+Audit.sqlFieldString()
				+",acm"
			+" FROM " + sbdb.DBTableName("CHART")
				+ " WHERE chart_id=" + chartID;
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				ChartTemplate temp = createChartTemplateFromResultSet(chartID,rs);
				// As in refreshBlockTemplate, the row is read into temp before loadMbrs reuses
				// stmt.
				temp.loadMbrs(sbdb, stmt);
				chart.refresh(temp,sbdb);
			}
		}
	}
}
