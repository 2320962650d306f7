package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * A SeisBase SWELL object.
 */
public class Well extends SBRestrictable implements Comparable
{
    final SBdb db;
    private final int wellID;   
    private final SampleList samples=new SampleList();
    Coreshift coreShift;
    private boolean analysesLoaded=false; 
    List<WellInterp> interps;
    List<LithBase> lithIntervals;
    Cores cores;
    Curves curves;
    Markers markers;
    TVDList TVD;
    TWTList TWT;

    /**
     * Adds only the depths not already stored. Two depths within 0.0029 count as the same point,
     * so 1000.000 and 1000.002 merge but 1000.000 and 1000.003 do not.
     */
    void storeTVD(SBdb ws,TVDList wsTVDList) throws SQLException, SBException
    {
    	getTVDlist(false);
    	for(TVDepth wsTVDepth:wsTVDList.getList())
    	{
    		boolean found=false;
    		for(TVDepth dbTVDepth:TVD.getList())
    		{
    			if(Math.abs(dbTVDepth.getDDepth()-wsTVDepth.getDDepth())<0.0029f)
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			TVD.add(new TVDepth(wsTVDepth), wellID);
    	}
    }
    
    void storeTWT(SBdb ws,TWTList wsTWTList) throws SQLException, SBException
    {
    	getTVDlist(false);
    	for(TWTDepth wsTWTDepth:wsTWTList.getList())
    	{
    		boolean found=false;
    		for(TWTDepth dbTWTDepth:TWT.getList())
    		{
    			if(Math.abs(dbTWTDepth.getDepth()-wsTWTDepth.getDepth())<0.0029f)
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			TWT.add(new TWTDepth(wsTWTDepth));
    	}
    }

    /**
     * Cores are matched by sort entry. Only unmatched ones are added, and observers are notified
     * even when nothing was added.
     */
    void storeCores(SBdb ws,Cores wsCores) throws SQLException, SBException
    {
    	getCores();
    	for(CoredInterval wsCore:wsCores.getList())
    	{
    		boolean found=false;
    		for(CoredInterval dbCore:cores.getList())
    		{
    			if(dbCore.getSortEntry().equals(wsCore.getSortEntry()))
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			cores.add(new CoredInterval(db,ws,wellID,wsCore));
    	}
		  cores.notifyObservers();
    }

    /**
     * With no coreshift held yet, one is built from the incoming data. Otherwise each incoming
     * depth and shift pair is added to the existing one. Either way the result is then stored.
     */
    void storeCoreshift(SBdb ws,Coreshift wsCoreshift) throws SQLException
    {
    	if(coreShift==null)
    	{
	    	coreShift=new Coreshift(db,wsCoreshift);
    	}
    	else
    	{
    		for(int i=0;i<wsCoreshift.getSize();i++)
    		{
    			Coreshift.CoreShiftDepth d=wsCoreshift.get(i);
    			coreShift.add(wellID,d.depth,d.shift);
    		}
    	}
    	coreShift.store(wellID);
    }
    
    /**
     * Markers are matched by sort entry, so a marker already present under that entry is never
     * added twice.
     */
    void storeMarkers(SBdb ws,Markers wsMarkers) throws SQLException, SBException
    {
    	getMarkers();
		for(int i=0;i<wsMarkers.getSize();i++)
		{
			SeismicMarker wsMarker=wsMarkers.get(i);
    		boolean found=false;
    		for(int j=0;j<markers.getSize();j++)
			{
    			SeismicMarker dbMarker=markers.get(j);
    			if(dbMarker.getSortEntry().equals(wsMarker.getSortEntry()))
    			{
    				found=true;
    				break;
    			}
    		}
    		if(!found)
    			markers.add(new SeismicMarker(db, ws, wellID, wsMarker));
    	}
		markers.notifyObservers();
    }
    
    /**
     * Throws if lithInt overlaps any other interval of the well. Qualifiers and lithInt itself,
     * compared by identity, are skipped.
     */
    void checkLithInterval(LithInterval lithInt) throws InvalidFieldException
    {
		for(LithBase l:lithIntervals)
		{
			if(l instanceof LithInterval)
			{
				LithInterval i=(LithInterval)l;
				if(i!=lithInt)
				{
					// Depths are scaled to thousandths and truncated before the overlap test, so
					// 12.3456 becomes 12345.
					int nzTD=(int)(i.getTopDepth()*1000.0);
					int nzBD=(int)(i.getBaseDepth()*1000.0);
					int cTD=(int)(lithInt.getTopDepth()*1000.0);
					int cBD=(int)(lithInt.getBaseDepth()*1000.0);
					try
					{
						SB.checkOverlap(nzTD,nzBD,cTD,cBD);
					} catch (SBException sbe)
					{
						throw new InvalidFieldException(sbe.getMessage()+i);					
					}
				}
			}
		}
    }
    
    /**
     * Two passes: every interval is stored first, then the qualifiers. An interval that overlaps
     * an existing one aborts with an InvalidFieldException, and intervals inserted before it stay
     * stored.
     */
    void storeLithology(SBdb ws,List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException
    {
    	getLithIntervals();
    	
		for(LithBase wsLith:wsLiths)
		{
			if(!(wsLith instanceof LithQualifier))
			{
				boolean found=false;
				// Anything that is not a LithQualifier is assumed to be a LithInterval.
				LithInterval wsLithInterval=(LithInterval)wsLith;
				for(LithBase dbLith:lithIntervals)
				{
					if(dbLith instanceof LithQualifier)
						continue;
					
					if(dbLith.getSortEntry().equals(wsLithInterval.getSortEntry()))
					{
						found=true;
						break;
					}
				}
				if(!found)
				{
					try
					{
						checkLithInterval(wsLithInterval);
					} catch (InvalidFieldException e)
					{
						throw new InvalidFieldException("Error storing interval: "+wsLithInterval+": "+e.getMessage()+
								"\nCheck for overlapping intervals.");										
					}
					insertLithInterval(new LithInterval(db,wellID,wsLithInterval));
				}
			}
		}
		
		for(LithBase wsLith:wsLiths)
		{
			if(wsLith instanceof LithQualifier)
			{
				LithQualifier wsQual=(LithQualifier)wsLith;
				boolean found=false;
				for(LithBase dbLith:lithIntervals)
				{
					if(!(dbLith instanceof LithQualifier))
						continue;
					
					LithQualifier dbQual=(LithQualifier)dbLith;
					
					// A qualifier counts as a duplicate only if its sort entry, lith code,
					// alignment, type and plot position all match.
					if(dbQual.getSortEntry().equals(wsQual.getSortEntry()) && 
						dbQual.getLithCode()==wsQual.getLithCode() &&
						dbQual.alignment==wsQual.alignment &&
						dbQual.qType==wsQual.qType &&
						wsQual.xPlotPos==dbQual.xPlotPos)
					{
						found=true;
						break;
					}
				}
				if(!found)
				{
					insertLithInterval(new LithQualifier(db,wellID,wsQual));
				}
			}
		}

		// Observers receive only the first entry, and only when the list is not empty.
		if(wsLiths.size()>0)
		{
			setChanged();
			notifyObservers(wsLiths.get(0));
		}
    }
    
    /**
     * Get the coreshift, loading it first if necessary
     * @return The coreshift
     * @throws SQLException
     */
    public Coreshift getCoreShift() throws SQLException
    {
    	// The coreshift is loaded lazily on first access and then kept.
    	if(coreShift==null)
    		coreShift=new Coreshift(db,wellID);
    	return coreShift;
   }
    
    /**
     * Update the coreshift data
     * @param coreshift A new {@link Coreshift}
     * @throws SQLException
     * @throws SBPermissionException 
     */
    public void updateCoreShift(Coreshift coreshift) throws SQLException, SBPermissionException
    {
    	if(!canWrite(db))
    		throw new SBPermissionException(getDeniedReason(true));
    	coreShift.update(wellID,coreshift);
    }
    
    /**
     * Get the core number in which a particular depth falls
     * @param depth Depth 
     * @return Core number  or empty string if not in a cored interval
     */
    public String getCoreNumber(double depth)
    {
    	if(cores!=null)
    	{
    		CoredInterval foundCore=null;
    		// Cores are assumed to be in depth order, since the scan stops at the first core whose
    		// base lies below the depth.
    		for(CoredInterval core:cores.getList())
    		{
    			// At a shared boundary the deeper core wins. With cores 100–110 and 110–120, depth
    			// 110 matches the first core, the scan continues because its base is not below
    			// 110, and the second core replaces it.
    			if(core.getTopDepth()<=depth && core.getBaseDepth()>=depth)
    				foundCore=core;
    			if(core.getBaseDepth()>depth)
    				break;
    		}
    		return foundCore!=null?((CoredInterval)foundCore).getCorenum():"";
    	}
    	return "";
    }
    
    /**
     * Indicate that all sample analyses have been loaded for this well
     */
    void setAnalysesLoaded()
    {
		analysesLoaded=true;
    }
    
    /**
     * Get the curves for this well
     */
    public Curves getCurves() throws SQLException
    {
    	// The curves are loaded lazily on first access and then kept.
    	if(curves==null)
    		curves = new Curves(db,this);
            
    	return curves;
    }
    
    /**
     * Add a curve to the database. 
     * @param curve A {@link Curve}
     * @throws SBPermissionException
     * @throws SQLException
     * @throws SBException
     */
    public void addCurve(Curve curve) throws SBPermissionException, SQLException, SBException
    {
    	if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));			
        
        // This needs curves already loaded through getCurves.
        curves.add(db,getWellID(),curve);
    }

    /**
     * Delete a Collection of curves from the database
     * @param toDelete A Collection of {@link Curve Curves}
     * @throws SBPermissionException
     * @throws SQLException
     */
    public void deleteCurves(Collection<Curve> toDelete) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        curves.delete(db,toDelete);
        // One audit entry is written per deleted curve, and only while connected.
        if(db.isConnected())
        for(Curve curve:toDelete)
            db.updateAuditTrail("LOG_CURVE","DELETE "+curve.getAbr()+" from "+this.toString()+" ["+wellID+"]");
    }

    /**
     * Update the database with new curve comment.
     * @param curve 
     * @param comment A new comment
     * @throws SBPermissionException 
     * @throws SQLException 
     */
    public void updateCurve(Curve curve,String comment) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        // Rejects a curve that is not in this well's loaded curve list, so a caller cannot edit
        // another well's curve through this well.
        if(!curves.getCurves().contains(curve))
            throw new IllegalArgumentException("Attempt to update Curve in wrong well");
            
        curve.updateComments(comment,db);
    }
    
    /**
     * Delete rows from a Curve
     * @param curve
     * @param rowsToDelete
     * @throws SBPermissionException 
     * @throws SQLException 
     */
    public void updateCurve(Curve curve,List<Curve.CurveValue>rowsToDelete) throws SBPermissionException, SQLException
    {
        if(!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));

        if(!curves.getCurves().contains(curve))
            throw new IllegalArgumentException("Attempt to update Curve in wrong well");
            
        curve.deleteRows(db,rowsToDelete);
    }
    
    /**
     * Notify observers that the well data has been changed 
     */
    public void setDataChanged()
    {
        setChanged();
    }    
    
    /**
     * Merge the donor sample into the target sample, in the database and in memory
     */
    public void mergeSamples(Sample donor,Sample target) throws SQLException, SBException, SBPermissionException
    {
    	// The database merge, the in-memory analysis merge and removing the donor from the list
    	// all run under the sample list's lock. The interpretations are updated outside it, so
    	// interps must be loaded before calling.
    	synchronized(samples)
    	{
    		mergeSamplesDB(donor,target);
    		
    		target.mergeAnalyses(donor);
    		
    		samples.samples.remove(donor);
    	}
    	for(WellInterp wellInterp:interps)
    		wellInterp.mergeSamples(donor, target);
   
    	// This only marks the well as changed; no notification is sent from here.
    	setChanged();
    }
    
    private void mergeSamplesDB(Sample donor,Sample target) throws SQLException, SBException, SBPermissionException
    {
    	try(Statement stmt=db.getDatabase().createStatement())
        {
        	if(!canWrite(db,stmt))
        		throw new SBPermissionException(getDeniedReason(db,"well",true));
	        
	        // Copy the donor's analysis detail rows under the target id before deleting them
	        // further down. If the delete ran first, those analyses would be lost.
	        String sql="INSERT INTO " + db.DBTableName("SMPDTL") +
	        " (well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,"
	        + "fine,notes,proximal,distal,"+Audit.sqlFieldString()+")"+
	        " SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren,fov,weight,coarse,medium,"
	        + "fine,notes,proximal,distal,"+ Audit.sqlFieldString()+
	        " FROM "+(db.DBTableName("SMPDTL")+ " WHERE samp_id=" + donor.getSampID()+
	        " AND well_id="+wellID); 
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        // Taxon occurrences move to the target only after its copied analysis rows exist, so
	        // they always point at a sample id that has detail rows.
	        sql="UPDATE "+db.DBTableName("TAXONOCC" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="DELETE FROM "+db.DBTableName("SMPDTL")+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        // Each interval table is repointed at both ends, top_id and base_id, because a sample
	        // can bound an interval from either side.
	        sql="UPDATE "+db.DBTableName("IGD" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));

	        sql="UPDATE "+db.DBTableName("IGD_ENV" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD_ENV")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("IGD_LSTRAT" )+
	        " SET top_id="+target.getSampID()+" WHERE top_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	
	        sql="UPDATE "+db.DBTableName("IGD_LSTRAT")+
	        " SET base_id="+target.getSampID()+" WHERE base_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("BCMMNTS" )+
	        " SET usamp_id="+target.getSampID()+" WHERE usamp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("BCMMNTS" )+
	        " SET lsamp_id="+target.getSampID()+" WHERE lsamp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("EVENTS" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        	        
	        sql="UPDATE "+db.DBTableName("SQPICK" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("FAULTS" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("SBSLITH" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
	        
	        sql="UPDATE "+db.DBTableName("SBSSR" )+
	        " SET samp_id="+target.getSampID()+" WHERE samp_id="+donor.getSampID()+
	        " AND well_id="+wellID;
	        stmt.executeUpdate(db.modQuery(sql));
        }
        
        // The donor is deleted only after every reference to it has been moved, and the audit
        // entry is written after that.
        donor.delete(wellID);
        db.updateAuditTrail("SAMPLE","MERGE "+donor+" with "+target+" in "+this.toString()+
        		" ["+wellID+"]");
    }  
    
    /**
     * Check for overlaps in the data for the two given samples (used for merging samples)
     * @param sample1 Sample 1
     * @param sample2 Sample 2
     * @return A message iff there is an overlap, otherwise null
     * @throws SQLException 
     */
    public String mergeSampleCheckConflicts(int sample1,int sample2) throws SQLException
    {
    	try(Statement stmt=db.getDatabase().createStatement())
    	{
    		String table=db.DBTableName("SMPDTL");
    		// Check analyses
    		String sql="SELECT d1.samp_id FROM " + table + " d1,"+table+" d2"+
	        	" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
	        	" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    			" AND d1.analy_id=d2.analy_id";
    		ResultSet rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain analyses from the same suite";
    		
    		// Check interpretations
    		table=db.DBTableName("IGD");
    		sql="SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2" + 
    				" FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.top_id="+sample1+" AND d2.top_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.igd_type=d2.igd_type"+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    		{
    			int igdType=rs.getInt("igd_type");
    			int schID1=rs.getInt("sch_id1");
    			int schID2=rs.getInt("sch_id2");
    			
    			// type 4: biozone intervals
    			if(igdType!=4)
    				return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
    			else if(schID1==schID2)
    				return "Both samples contain biozone intervals of the same scheme.";
    		}
    		
    		table=db.DBTableName("IGD_LSTRAT");
    		sql="SELECT d1.top_id FROM " + table + " d1," + table + " d2" +
    				" WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 +
    				" AND d1.well_id=" + wellID + " AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs = stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain Lithostratigraphy intervals";
    		
    		table=db.DBTableName("IGD_ENV");
    		sql="SELECT d1.top_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.top_id="+sample1 + " AND d2.top_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.interp_id=d2.interp_id" +
    				" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain palaeoenvironments of the same type";
    		
    		
    		table=db.DBTableName("BCMMNTS");
    		sql="SELECT d1.usamp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.usamp_id="+sample1 + " AND d2.usamp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id" +
    				" AND d1.analyst=d2.analyst";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain comments of the same analyst";
    	
    		table=db.DBTableName("EVENTS");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id" +
    				" AND d1.ev_id=d2.ev_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain the same events";
    		
    		table=db.DBTableName("FAULTS");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain fault data";
    	
    		table=db.DBTableName("SBSLITH");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sample lithologies";
    	
    		table=db.DBTableName("SBSSR");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1+" AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id ";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sample age data";
    	
    		table=db.DBTableName("SQPICK");
    		sql="SELECT d1.samp_id FROM " + table + " d1," + table + " d2"+
    				" WHERE d1.samp_id="+sample1 + " AND d2.samp_id="+sample2+
    				" AND d1.well_id="+wellID+" AND d1.well_id=d2.well_id "+
    				" AND d1.interp_id=d2.interp_id";
    		rs=stmt.executeQuery(db.modQuery(sql));
    		if(rs.next())
    			return "Both samples contain sequence pick data";
        }
    	
    	return null;
    }
    
}
