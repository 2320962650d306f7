package model2_1;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsEdit;

/**
 * A well with its samples and lazily loaded lithology intervals, cores and casing. Writes are
 * refused unless canWrite allows them.
 */
public class Well extends SBRestrictable implements Comparable {

    final SBdb db;

    private final int wellID;
    private final SampleList samples = new SampleList();
    WellHeader header = new WellHeader();
    /**
     * Null until first loaded; kept ordered by getSortEntry.
     */
    List<LithBase> lithIntervals;
    Cores cores;
    Casing casing;
       
    /**
    *  deleteWell - drastic!
    */
    static void deleteWell(SBdb sbdb, String wellCode) throws SQLException, SBException {

	// Get wellID
	if (wellCode.isEmpty()){
	    // An empty code deletes nothing, which also covers the empty code makeCode returns for a
	    // name with no usable characters.
	    return;
	}
	// If no WELL_IDENT row matches the code, id stays 0 and the deletes below run with well_id=0;
	// only the chart block is guarded against that.
	int id = 0;
	String sql = "SELECT well_id FROM "+sbdb.DBTableName("well_ident")+" WHERE well_code="+SB.DBString(wellCode);
	// One Statement is reused throughout, and each new executeQuery on it closes the previous
	// ResultSet. This method never commits or rolls back, so after a failure part way, what stays
	// deleted depends on the connection's commit mode.
	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
	    if (rs.next())
		id = rs.getInt("well_id");
	    
            // SBSSR
	    sql = "DELETE FROM "+sbdb.DBTableName("SBSSR")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

            // BCMMNTS
            sql = "DELETE FROM "+sbdb.DBTableName("BCMMNTS")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

	    // imageSet_id - find image_set_id, then delete
	    sql = "SELECT image_set_id FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id+" AND image_set_id IS NOT NULL";
	    // Image set ids must be read before the TAXONOCC rows are deleted, because those rows are
	    // the only link to them. The sets themselves are removed only after the rows that
	    // reference them are gone.
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    List<Integer> setids = new LinkedList<>();
	    while(rs.next()){
		setids.add(rs.getInt("image_set_id"));
	    }
	    
	    sql = "DELETE FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    for (Integer setid:setids){
		ImageSet.deleteWithTypeCheck(sbdb, setid, id); // must be well type
	    }

	    // TAXONOCC no image_set_id
	    sql = "DELETE FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // SMPDTL
	    sql = "DELETE FROM "+sbdb.DBTableName("SMPDTL")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    
	    // IGD
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

	    // IGD_LSTRAT idents
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_LSTRAT")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IGD_ENV idents
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_ENV")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // SQPICK idents
	    sql = "DELETE FROM "+sbdb.DBTableName("SQPICK")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // INTCMMNTS 
	    sql = "DELETE FROM "+sbdb.DBTableName("INTCMMNTS")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IGD_HDR
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // LOCNODE
	    
	    sql = "DELETE FROM "+sbdb.DBTableName("LOCNODE")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // LOC
	    sql = "DELETE FROM "+sbdb.DBTableName("LOC")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // FAULTS
            sql = "DELETE FROM "+sbdb.DBTableName("FAULTS")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBILITH
            sql = "DELETE FROM "+sbdb.DBTableName("SBILITH")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // SBQLITH
            sql = "DELETE FROM "+sbdb.DBTableName("SBQLITH")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBGS
            sql = "DELETE FROM "+sbdb.DBTableName("SBGS")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // IPS_BATHY
            sql = "DELETE FROM "+sbdb.DBTableName("IPS_BATHY")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // SBWLMB
	    if (!sbdb.sbwlIsView){
                sql = "DELETE FROM "+sbdb.DBTableName("SBWLMB")+" WHERE well_id ="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));
	    }
            
	    // ANALY_HDR
	    sql = "DELETE FROM "+sbdb.DBTableName("ANALY_HDR")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // IGD_COLMAP
	    sql = "DELETE FROM "+sbdb.DBTableName("IGD_COLMAP")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // IGD_HDR
            sql = "DELETE FROM "+sbdb.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
 	    
	    // SBSLITH
	    sql = "DELETE FROM "+sbdb.DBTableName("SBSLITH")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

	    // EVENTS
	    sql = "DELETE FROM "+sbdb.DBTableName("EVENTS")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // SAMPLES
	    sql = "DELETE FROM "+sbdb.DBTableName("SAMPLES")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // CASING
	    sql = "DELETE FROM "+sbdb.DBTableName("CASING")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // CORES
	    sql = "DELETE FROM "+sbdb.DBTableName("CORES")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // CORESHIFT
	    sql = "DELETE FROM "+sbdb.DBTableName("CORESHIFT")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // A set, so an image linked from several COREIMAGE rows is deleted once.
            HashSet<Integer> imageDeletions = new HashSet<>();

	    // COREIMAGE
	    sql = "SELECT image_id FROM "+sbdb.DBTableName("COREIMAGE")+" WHERE well_id="+id;
	    // Image ids are collected first, then the COREIMAGE links are removed, and only then the
	    // images, so no link row is left pointing at a deleted image.
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    while (rs.next()) {
                int imageID = rs.getInt("image_id");
                imageDeletions.add(imageID);
            }
            
	    sql = "DELETE FROM "+sbdb.DBTableName("COREIMAGE")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
            
            for (Iterator<Integer> itr = imageDeletions.iterator(); itr.hasNext();) {
                sbdb.deleteImage(itr.next());
            }
            imageDeletions.clear();
	    
            // WELLSMARK
	    sql = "DELETE FROM "+sbdb.DBTableName("WELLSMARK")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
            // WELLTVD
            sql = "DELETE FROM "+sbdb.DBTableName("WELLTVD")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // TVDHDR
            sql = "DELETE FROM "+sbdb.DBTableName("TVDHDR")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // WELLTWT
            sql = "DELETE FROM "+sbdb.DBTableName("WELLTWT")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
	    // LOG_CURVE linked to LOG_TRACE
	    sql = "SELECT curve_id FROM "+sbdb.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
	    rs = stmt.executeQuery(sbdb.modQuery(sql));
	    // A second Statement is needed because running an update on stmt would close rs while it
	    // is still being iterated.
	    Statement curveStmt = sbdb.getDatabase().createStatement();
	    while(rs.next()){
		int curveID = rs.getInt("curve_id");
		sql = "DELETE FROM "+sbdb.DBTableName("LOG_TRACE")+" WHERE curve_id="+curveID;
		curveStmt.executeUpdate(sbdb.modQuery(sql));
	    }
	    // LOG_TRACE rows keyed by curve_id are all removed before their LOG_CURVE rows.
	    sql = "DELETE FROM "+sbdb.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));

            // INTERVAL_LOG_TRACE
            sql = "DELETE FROM "+sbdb.DBTableName("INTERVAL_LOG_TRACE")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));

	    // SBCHARTS with SBCHCLIN and SBCHPANL foreign keys
	    if (id > 0){
		sql = "SELECT chart_id FROM "+sbdb.DBTableName("SBCHARTS")+" WHERE well_id="+id;
		rs = stmt.executeQuery(sbdb.modQuery(sql));
		// As with curves, rs is still open, so the per-chart deletes use their own Statement.
		// SBCHCLIN, SBCHPANL and SBLOGTRC rows go before their SBCHARTS row.
		Statement chartStmt = sbdb.getDatabase().createStatement();
		while(rs.next()){
		    int chartID = rs.getInt("chart_id");
		    sql = "DELETE FROM "+sbdb.DBTableName("SBCHCLIN")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		    sql = "DELETE FROM "+sbdb.DBTableName("SBCHPANL")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		    sql = "DELETE FROM "+sbdb.DBTableName("SBLOGTRC")+" WHERE chart_id ="+chartID;
		    chartStmt.executeUpdate(sbdb.modQuery(sql));
		}
		sql = "DELETE FROM "+sbdb.DBTableName("SBCHARTS")+" WHERE well_id ="+id;
		stmt.executeUpdate(sbdb.modQuery(sql));

	    }

            // CHTPREF_BLK
            sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_BLK")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTPREF_CHT
            sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_CHT")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTPREF_SCH - detach from the well
            sql = "UPDATE "+sbdb.DBTableName("CHTPREF_SCH")+" set well_id=NULL WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTMBR
            sql = "DELETE FROM "+sbdb.DBTableName("CHTMBR")+" WHERE well_id="+id;
            stmt.executeUpdate(sbdb.modQuery(sql));
            
            // CHTBLOCK
            if (sbdb.hasChartBlockWellID()){
                sql = "DELETE FROM "+sbdb.DBTableName("CHTBLOCK")+" WHERE well_id="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));              
            }

	    // WELL_IDENT_ACL
	    sql = "DELETE FROM "+sbdb.DBTableName("WELL_IDENT_ACL")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // WELL_IDENT
	    sql = "DELETE FROM "+sbdb.DBTableName("WELL_IDENT")+" WHERE well_id ="+id;
	    stmt.executeUpdate(sbdb.modQuery(sql));
	    
	    // WELLS
	    sql = "DELETE FROM "+sbdb.DBTableName("WELLS")+" WHERE well_code ="+SB.DBString(wellCode);
	    stmt.executeUpdate(sbdb.modQuery(sql));
	}
    }
	
    // Load verbatim list of Well_Master fields
    static void loadWellMasterFields(SBdb sbdb, List wellMasterFields) throws SQLException {
	// Appends to the caller's list without clearing it; nothing is added when the database has no
	// WELLS_MASTER.
	if (sbdb.hasWellsMaster){
	    DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
	    String schema = sbdb.getSchema();
	    ResultSet rs = meta.getColumns(null, schema, "WELLS_MASTER", null);
	    while (rs.next()) {
		wellMasterFields.add(rs.getString("COLUMN_NAME"));
	    }
	    rs.close();
	}
    }

    // static function to get well name from well id
    static String getName(SBdb sbdb, int wellID) throws SQLException{
	// Stays null for an id of 0 or less, or when no WELL_IDENT/WELLS pair matches.
	String wellName = null;
	if (wellID > 0){
	    String sql = "SELECT w.well_name FROM "+sbdb.DBTableName("WELL_IDENT")+" v, "+sbdb.DBTableName("WELLS")+" w "+
		" WHERE v.well_id="+wellID+ " AND v.well_code=w.well_code";
            
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()){
                    wellName = rs.getString("well_name");
                }
            }
	}
	return wellName;
    }
    
    // Generate a valid well code from a well name.
    public static String makeCode(String name){

	// Letters and digits (any script), '-' and '_' are kept, '/' becomes '-', and everything else
	// is dropped, then upper-cased. For example, "Well A/1 (x)" gives "WELLA-1X".
	String code = "";
	for (int i=0; i<name.length(); i++){
	    char c = name.charAt(i);
	    if (Character.isLetterOrDigit(c)){
		code = code+c;
	    } else if ((c=='-')||(c=='_')){
		code = code + c;
	    } else if (c=='/'){
		code = code+"-";
	    }
	}
	code = code.toUpperCase();
        
        // A code longer than 25 characters is cut to its first 24.
        if (code.length()>25){
            code = code.substring(0, 24);
            System.out.println("Warning: well code truncated");
        }
	return code;
    }
    
    public void deleteCoredInterval(CoredInterval coredInterval) throws SQLException, SBException, SBPermissionException {
        if (!canWrite(db)) throw new SBPermissionException(getDeniedReason(db, "well", true));
        cores.delete(wellID, coredInterval);
    }


    // Make a list of the abnormality schemes of the analyst headers in a well
    public LinkedList<Integer> getAbnSchemeList() throws SQLException {
        // One entry per analyst header, so the same scheme id can appear more than once.
        LinkedList abnSchemeList = new LinkedList<>();
        Well well = this;
        Iterator itAn = well.getAnalystHeaderIterator();
        while (itAn.hasNext()){
            AnalystHeader anHdr = (AnalystHeader) itAn.next();
            abnSchemeList.add(anHdr.getAbnSchID());
        }
        return abnSchemeList;
    }

    // Make a list of the environment schemes that have proximal data in a well
    public LinkedList<Integer> getEnvSchemeList() throws SQLException, SBException {
        LinkedList envSchemeList = new LinkedList<>();
        Well well = this;
        Iterator itAn = well.getAnalystHeaderIterator();
        while (itAn.hasNext()){
            // A header's environment scheme is listed once at least one of its analyses has a
            // proximal value above 0. The scan stops at the first one.
            boolean schemeHasData = false;
            AnalystHeader anHdr = (AnalystHeader) itAn.next();
            List <Smpdtl> items = well.getAnalyses (anHdr.getDiscID(), anHdr.getAnalyst(), anHdr.getAnalyNumber());
            for (Smpdtl dtl : items){
                if (dtl.getProximal() > 0){
                    schemeHasData = true;
                    break;
                }
            }
            if (schemeHasData){
                envSchemeList.add(anHdr.getEnvSchID());
            }
        }
        return envSchemeList;
    }
                
    public void insertLithInterval(LithBase newLith) {
        insertLithInterval(newLith, true);
    }
    
    public void insertLithInterval(LithBase newLith, boolean notify) {
        // The interval list is loaded on first use. A load failure is only printed, not rethrown.
        if (lithIntervals == null) {
            try {
                getLithIntervals();
            } catch (Exception e) {
                System.out.println("Exception in add lith interval: " + e.getMessage());
            }
        }
        // Inserts after every entry whose sort entry is less than or equal to the new one. This
        // keeps the list ordered, and an equal key lands after the existing ones.
        int insertPoint = 0;
        for (LithBase lith : lithIntervals) {
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                break;
            }
            insertPoint++;
        }
        lithIntervals.add(insertPoint, newLith);
        // Passing false lets a caller add many intervals without an observer call for each.
        if (notify) {
            notifyObservers(newLith);
        }
    }  
 
    /**
     * Same ordered insert as above, but never notifies observers.
     */
    public void insertLithInterval(LithQualifier newLith) {
        if (lithIntervals == null) {
            try {
                getLithIntervals();
            } catch (Exception e) {
                System.out.println("Exception in add lith interval: " + e.getMessage());
            }
        }
        int insertPoint = 0;
        for (LithBase lith : lithIntervals) {
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                break;
            }
            insertPoint++;
        }
        lithIntervals.add(insertPoint, newLith);
    }
    
    public SbugsEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException  {
        if (!canWrite(db, null)){
            throw new SBException(getDeniedReason(db, "delete lithology", "well", true));
        }
        // The edit has already run when it is returned to the caller.
        LithBaseEdit edit = new LithBaseEdit(lithBase, null);
        edit.doEdit();
        return edit;
    }

    /**
     * Assumes lithIntervals is already loaded. Only setChanged is called, so observers hear of
     * this when the caller next calls notifyObservers.
     */
    void deleteLithIntervals() throws SQLException{
	String sql = "DELETE FROM "+db.DBTableName("SBILITH")+" WHERE well_id="+wellID;
	try (Statement stmt = db.getDatabase().createStatement()) {
	    stmt.executeUpdate(db.modQuery(sql));
	}
        lithIntervals.clear();
        setChanged();
    }

    public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException, SBException {
        // With no connection there is no permission check and no database delete; bases are only
        // removed from the in-memory list.
        if (db.isConnected() && !canWrite(db, null)){
            throw new SBException (getDeniedReason(db, "delete lithology intervals", "well", true));
        }
        Statement stmt = (db.isConnected()?db.getDatabase().createStatement():null);
	for (LithBase base:bases){
            if (stmt != null){
                base.delete (wellID, stmt); 
            }
	    // A base not in the list throws after its own database delete has already run, and earlier
	    // bases in the loop stay deleted.
	    if (!lithIntervals.remove(base)){
		throw new IllegalArgumentException ("Attempt to remove lithology which was not in well: "+base);
	    }
        }
        if (stmt != null){
            stmt.close();
        }
        setChanged();
    }
 
    public double getDepth (Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException{

	// Correction is applied in metres and then converted to the requested units. Otherwise the
	// sample does its own unit conversion.
	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return DepthUtils.convFromM(getCorrectedDepth(sample.getDepth()), units);
        } else {
            return sample.getDepth(units);
        }
    }

    public double getDepth (Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException{
	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return getCorrectedDepth(sample.getDepth());
        } else {
            return sample.getDepth();
        }
    }

    public double getSampleTopDepth (Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {

	if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return DepthUtils.convFromM(getCorrectedDepth(sample.getTopDepth().doubleValue()), units);
        } else {
            return sample.getTopDepth(units);
        }
    }

    public double getSampleBaseDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
	    if (sample.getType().correctDepth(correctCores, correctCuttings)){
            return DepthUtils.convFromM(getCorrectedDepth(sample.getBaseDepth().doubleValue()), units);
        } else {
            return sample.getBaseDepth(units);
        }
    }

    public double getCorrectedDepth (double depth) throws SQLException{
        // Only a well whose header type is 'W' is core-shift corrected; any other type returns the
        // depth unchanged. The depth is in metres.
        if (header.getType()!='W'){
            return depth;
        }
	return getCoreShift().getCorrectedDepth(depth);
    }

    void storeCasing(SBdb sourceDb, Casing wsCasing) throws SQLException, SBException{

	// Loads this well's casing before comparing.
	getCasing();
	for (CasingPoint wsCasingPoint:wsCasing.getList()){

	    boolean found = false;
	    // A source casing point is added only if no existing point has an equal sort entry;
	    // existing points are never changed.
	    for (CasingPoint dbCasingPoint:casing.getList()){
		if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())){
		    found = true;
		    break;
		}
	    }
	    if (!found){
		this.casing.add(new CasingPoint(db, sourceDb, wellID, wsCasingPoint));
	    }
	}
	// Observers are notified once, after all additions.
	casing.notifyObservers();
    }

    public void setSampleAge(Sample sample, int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio) throws SBPermissionException, SQLException{
	if (!canWrite(db, null)){
	    throw new SBPermissionException(getDeniedReason(db, "well", true));
	}
	// Only the membership check holds the lock; the age update and store run outside it.
	synchronized(samples){
	    if (!samples.samples.contains(sample)){
		throw new IllegalStateException ("Attempt to edit sample not in well: "+sample.toString());
	    }
	}
	// update sample age and save
	sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
	sample.storeAge(wellID, interpID);
    }
    
}
