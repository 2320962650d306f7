package model2_1;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import model2_1.api.Discipline;

import org.h2.tools.Server;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {

	public enum DBType 
	{ 
		ORACLE(2,"Oracle"), 
		ACCESS(6,"Access"), 
		MSSQLSERVER(3,"SQL Server"), 
		MYSQL(4,"My SQL"), 
		SQLITE(5,"SQLite"), 
		H2(7,"H2"),
		POSTGRESQL(8,"PostgreSQL");

	
		private int regType;
		private String name;

	    /**
	     * regType is a fixed code kept apart from the declaration order, so reordering constants
	     * does not change it.
	     */
	    DBType(int id, String nm){regType=id; name=nm;}
	    
	    public int getRegType (){ return regType; }
	    public String getName()
	    {
	    	return name;
	    }
	}
	
	private Connection connection=null;
	private Connection connection2=null;
	
	Server pgServer=null;
	
	private Map<Integer,Set<Integer>> versionsInProjectCache = null;
	
	private DatabaseMetaData meta=null;
	
	private String tablePrefix = "";

	
	public static final String version = "v2.1";
	
	/**
	 * 10 minutes in milliseconds, 600000.
	 */
	public long taxaMonitorInterval = 10*60*1000;
	
	HashMap<Integer,String>sipmDicts = null; // dictionaries defining SIPM dimensions
	
	DBType dbType;
	
	private boolean emptyConnection;
	
	Userdef user= null;
	
	private boolean needsPassword=true;
	
	/**
	 * Licence details
	 */
	public Licence licence = null;
	
	public static boolean preserveAudit = false;
	
	private boolean hasTVDplan = true; // check if plan database field has a run allocation
	
	private boolean hasEventErrRange = false; // database will have ideal/minimum/maximum fields instead of event errRange
	/**
	 * discArr, discNounString and the split flags below are parallel arrays indexed by discipline
	 * position; MAXDIS is their length.
	 */
	public static final char[] discArr = {'M','N','P','A'};
	public static final String[] discNounString = {
        "Micropalaeontology",	
        "Nannopalaeontology",
        "Palynology",
        	"Macropalaeontology" };
	public static final int MAXDIS = 4;
	boolean [] hasWeightSplits = { true, true, true, true };
	boolean [] hasFssSplits = { true, true, true, true };
	
	boolean hasWellsMaster=false;
	boolean hasCoresMaster=false;
	boolean hasCasdiam = true; // FTSX_ORIG datatype field on existing CASMAST table (label=casdiam)
	boolean hasCasingMaster=false; // view of CASMAST combining CASMAST and HOLMAST
	boolean hasSmarkMaster=false;
	boolean hasUserPassword = true;
	boolean hasWellPerm = false;
	boolean hasUserPerm = false;
	boolean hasSIPMdict=false;
	private boolean hasChartBlockWellID = false; // Chartblock contains the well id
	private NextControl nextControl;
	private boolean useSampleTops = false;
	private Boolean sampleTopsIsGlobal = null;
	private boolean auditTrail = true;
	boolean hasSAMBA = false;
	boolean hideDepthRange = false;
	boolean hideCommonSampleTypes = false;
	boolean allowMultipleEnvSchemes = false;
	boolean sbwlIsView = false;
	boolean storeImage = true;
	
	boolean allowCountryCase = false;
		
	public static final int DTSAMPLES 	= 1;
	public static final int DTMICRO 	= 2;	
	public static final int DTMICROBS 	= 3;
	public static final int DTNANNO 	= 4;
	public static final int DTNANNOBS 	= 5;
	public static final int DTPALY 		= 6;
	public static final int DTPALYBS 	= 7;
	public static final int DTMACRO 	= 8;
	public static final int DTMACROBS 	= 9;
	public static final int DTCHRONO 	= 10;
	public static final int DTBIOZONE 	= 11;
	public static final int DTLITHOSTRAT= 12;
	public static final int DTSEQUENCE	= 13;
	public static final int DTSQPICK 	= 14;

	public static final int DTENV 		= 15;
	public static final int DTEVENTS 	= 16;
	public static final int DTQSLOC 	= 17;
	public static final int DTINTCOM 	= 18;
	public static final int DTCORES 	= 19;
	public static final int DTCASING 	= 20;
	public static final int DTLITHOLOGY = 21;
	public static final int DTSAMPLELITH= 22; //Sample lithology
	public static final int DTLOGDATA 	= 23;
	public static final int DTMARKERS 	= 24;
	public static final int DTTVD 		= 25;
	public static final int DTTWT 		= 26;
	public static final int DTFAULTS 	= 27;
	public static final int DTWELLHDR 	= 28;
	public static final int DTSAMPLEAGE = 29;
	
	/**
	 * Index 0 is the well entry, so each DT constant indexes its own name directly, e.g.
	 * dTypeNames[DTTVD] is "Deviation Survey".
	 */
	public static final String[] dTypeNames = { "Well/Outcrop", "Samples", "Micro", "Micro. comments", "Nanno", "Nanno. comments", "Paly", "Paly. comments", "Macro", "Macro. comments", 
													"Chronostrat", "Biozone", "Lithostrat", "Sequences", "Sequence Picks", "Palaeoenv.", "Events", "Depth/Age Curves", 
													"Interval Comments", "Cores", "Casing", "Interpreted Lithology", "Sample Lithology", "Log data", "Markers", "Deviation Survey", "TWT",
													"Disconformities", "Well Header", "Sample age" };
	public static final int NDTYPES=27;
	public static final int NINTERPDTYPES=9;
	List wellMasterFields = new ArrayList();
	
	Well currentWell=null; // reference to currently edited well for well master editing ...
	
	Lithdesc lithdesc = null; // lithology description text and dictionary access
	
	private final TaxaMap taxa;
	
	private final EventDictionary events;
	
	private final WellManager wells;
	
	private HashMap<Integer,Overlay>overlays = null;
	
	private HashMap<String,Color>catColours = null;
	private HashMap<Integer,String>specTypes = null;
	public static final String specTypeDefault = "<no sub-type>";
	private HashMap<String, LogDef> logDef;
	private TreeMap<Integer,TxGroupSet> sets = null; // treemap used to order by setID
	private HashMap<Integer,TxGroup> txGroups = null;
	private HashMap<Integer, SynonymScheme> synSch = null;	
	private TreeMap<Integer, Userdef> users = null;
	private List<AbnScheme> abnSchemes = null;
	private HashMap<Integer, EnvScheme> envSchemes = null;	
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	
	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;
	
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
	private List<Integer> chartScales = null;	// Associates vertical and horizontal scales
	
	List<String> casingDiameters = null;

	// Image caching ...
	private final HashMap<Integer,SBImage> images = new HashMap<>();
	
	private String imageFolder = null;
	
	LinkedList<Integer> userIDs=new LinkedList<>();

	/**
	 * Both bounds are inclusive.
	 */
	public final static int CHART_SCALE_MIN=1; // chart scales can only range between these values
	public final static int CHART_SCALE_MAX=100000;
	private String hostName;

	List<AgeCurve> ageCurves = null;

	LinkedList<LithTrnScheme>lithTrnSchemes;
		
	private static boolean EXPORT_SINGLE_USER=false;
	static String EXPORT_SINGLE_USER_ABR=null;
 
	private Color []sequenceColours=null;
	
	public Connection getDatabase() { return connection; }
	
	public void startPgServer() throws SQLException
	{	
		// A server is created only when there is none or the previous one has stopped. false stops
		// isRunning from tracing a failure.
		if( pgServer==null || !pgServer.isRunning(false) )
		{
			System.out.println( "Starting PG server ...");
			pgServer = Server.createPgServer(new String[0]);
			pgServer.start();
		}
	}
	
	public Connection getDatabase(boolean useAlternate) 
	{ 
		// With no alternate connection open, callers silently get the primary one.
		if (useAlternate && connection2!=null)
			return connection2;
		else
			return connection; 
	}
	
	public String getTablePrefix()
	{ return tablePrefix; }
	
	public String getDatabasePref(String item) throws SQLException
	{	
		String sql	= "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
		// An absent key gives "". Empty values are never stored by putDatabasePref, so "" here
		// means no row.
		String result="";
		
		try ( Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
	
			if( rs.next() ) result = rs.getString( "pref_value" );
			
		}
		return result;
		
	}
	
	public Boolean getDatabasePrefBool(String item) throws SQLException
	{	
		String sql	= "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
		// Null means the key has no row or an empty value, letting callers fall back to their own
		// default.
		Boolean result=null;
		
		try ( Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			
			if( rs.next() )
			{
				String strg =rs.getString( "pref_value" );
				// An empty stored value yields null, the same as a missing key. Otherwise only a
				// value starting with F or f reads as false, so "0" or "no" read as true.
				if( strg.length()>0 )
					result = (strg.toUpperCase(Locale.ENGLISH).charAt(0)!='F');
			}
			
		}
		return result;
		
	}
	
	public void putDatabasePref(String item, boolean bool) throws SQLException
	{
		// Stored as "true" or "false", which getDatabasePrefBool reads back by its first letter.
		putDatabasePref(item,""+bool);
	}
	
	public void putDatabasePref(String item, String pref) throws SQLException
	{	
		try ( Statement stmt = connection.createStatement() ) {
			// Deleting before inserting keeps at most one row per key without needing an
			// update-or-insert.
			String sql = "DELETE FROM " + DBTableName("PREF_SYSTEM") + " WHERE pref_key=" + SB.DBString(item);
			stmt.executeUpdate(modQuery(sql));

			// A null or empty value only removes the key, so getDatabasePref then returns "".
			if (pref != null && pref.length() > 0) {
				sql = "INSERT INTO " + DBTableName("PREF_SYSTEM") + " ( pref_key, pref_value ) VALUES (" + SB.DBString(item) + ","
						+ SB.DBString(pref) + ")";
				stmt.executeUpdate(modQuery(sql));
			}
		
		}
	}
	
	public String getDatabaseInfo( ) throws SQLException
	{
		String info = "";
		// Counts are appended in this fixed order as "n,n,...," with a trailing comma, so
		// reordering or inserting tables shifts every position a reader expects. One unreadable
		// table makes the whole call throw.
		String [] tables={"WELL_IDENT","SBWLLST","SAMPLES","SMPDTL","TAXONOCC","SBIMAGE","INTERP","LOC",
							"IGD","IGD_Env","Events","BCMMNTS","SQPICK","INTCMMNTS","FAULTS","LOG_CURVE",
							"USERDEF","SPECIES","GENUS","CATEGORY","TXGROUP","IGD_SCH","CMPSTD","ENV_SCH",
							"AGE_CURVE","CHART","CHTBLOCK","CHTPANL","CHARTCORR"};
		
		try ( Statement stmt = connection.createStatement()) {
		
			for( String table : tables ) 
			{
				String sql	= "SELECT COUNT(*) as result FROM " + DBTableName(table);
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				while( rs.next() )
				{
					int j = rs.getInt( "result" );
					info += j +",";
				}
			}
			
		}
		return info;
	}
	
	public String getDataModelRevision ()
	{
		// Returned when DBVERSION cannot be read. If it holds several rows, the last one read
		// wins.
		String revision = "2.1";
		try 
		{
			try ( Statement stmt = connection.createStatement() ) {
				String sql	= "SELECT version, descr, modified FROM " + DBTableName("DBVERSION");
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				while( rs.next() )
				{
					revision=rs.getString( "version" );
					String descr=rs.getString( "descr" );
					System.out.println("Database descr: "+descr);
					Date date = new Date( rs.getTimestamp( "modified" ).getTime() );
					System.out.println( "Database update date: "+SB.df.format( date ) );				
					
				}
				
			}
		} 
		
		catch (SQLException sqle) 
		{
			System.out.println("Error getting database revision: "+sqle.getMessage());
			
		}

		return revision;
	}
	
	public String getProjectInfo( int projID ) throws SQLException
	{
		String info = "";
		String [] tables={"SBWLMB","TXGROUP","GROUPSET","CHART","CHTBLOCK","CHTPANL","CHARTCORR"};
		String id;
		
		try ( Statement stmt = connection.createStatement()) {

		for( String table : tables ) 
		{
			
			// SBWLMB is keyed by ID; the other tables carry the project in PROJ_ID.
			id= table.equals("SBWLMB") ? "ID":"PROJ_ID";
			String sql	= "SELECT COUNT(*) as result FROM " + DBTableName(table) + " WHERE " + id + "=" + projID;
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while( rs.next() )
			{
				int j = rs.getInt( "result" );
				info += j +",";
			}
		}
			
		}
		
		return info;
	}
	
	
	
	public void setStoreImage( boolean bool ) throws SQLException
	{
		// The preference is written first, so if the write throws, the in-memory flag keeps its
		// old value.
		putDatabasePref("IMAGEDB", bool );
		storeImage = bool;
	}
		
	/**
	 * Exports the images stored in the database to the given folder.
	 */
	
	public void exportImages( File folder, boolean updatePath ) throws SQLException, SBException, FileNotFoundException, IOException
	{
		try ( Statement stmt = connection.createStatement() ) {
		
			// Only images that still hold data are exported. importImages and
			// importImagesFromFolder take the opposite set.
			String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NOT NULL";
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int imageID = rs.getInt("image_id");
				SBImage image = getImage(imageID);
				image.export(folder, updatePath);
				System.out.println("Exporting image: " + image.getPath());
			}
			
		}
	}
	
	public void deleteAllStoredImages() throws SQLException
	{
		Statement stmt = getDatabase().createStatement();
		
		// Only the blob is cleared; the row and its other columns stay, so importImages can later
		// reload each image from its path.
		String sql = "UPDATE " + DBTableName("SBIMAGE") + " SET image_data=NULL ";
		
		stmt.executeUpdate(modQuery(sql));
	}
	
	public void importImages() throws SQLException, SBException, FileNotFoundException, IOException
	{
		try ( Statement stmt = connection.createStatement() ) {
		
			String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NULL";
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int imageID = rs.getInt("image_id");
				SBImage image = getImage(imageID);
				System.out.println("Attempting import of image id " + imageID + " from path " + image.getPath());
				image.importImage();
			}
			
		}
	}	
	
	public void importImagesFromFolder(File exportFolder) throws SQLException, IOException 
	{
		try ( Statement stmt = connection.createStatement() ) {
		
			String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NULL";
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int imageID = rs.getInt("image_id");

				System.out.println("Attempting import of image id " + imageID + " from folder " + exportFolder.getPath());
				SBImage image = getImage(imageID);
				image.importImageFromExportFolder(exportFolder);
				
			}
		}
	}	
	
	public int getImageCount(boolean b) throws SQLException
	{
		try (Statement stmt = connection.createStatement()) {
			// getImageCount(true) counts stored images and false counts those without data.
			String sql = "SELECT count(image_id) as nitems FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS ";
			if (b)
				sql += "NOT ";
			sql += " NULL";
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			int nItems = 0;
			if (rs.next()) {

				nItems = rs.getInt("nitems");
			}
			return nItems;
		}		
	}
	
	/*
	 * Refresh some of the database items that may have changed but for which there is no
	 * history.
	 */
	public void refresh() throws SQLException, SBException
	{				
		// All reads run on the alternate connection, and the commit below is made on that same
		// connection.
		try ( Statement stmt = getDatabase(true).createStatement() ) 
		{
			refreshAbnSchemes(stmt);
			refreshEnvSchemes(stmt);
			refreshIGDSchemes(stmt);
			refreshEvents(stmt);
			refreshCompositeStandards(stmt);
			refreshTaxa(stmt);
			if ( txGroups!=null)
			{
				TxGroup notifier = TxGroup.refresh(this,txGroups,stmt);
				// Observers are told only when a refresh returns a changed group or set.
				if (notifier!=null){ setChanged(); notifyObservers(notifier);}
			}
			if ( sets!=null )
			{
				TxGroupSet notifier = TxGroupSet.refresh(this,sets,stmt);
				if (notifier!=null){ setChanged(); notifyObservers(notifier);}
			}
			if (overlays!=null) Overlay.refresh(this,stmt,overlays);
			refreshInterps(stmt);
			refreshProjects(stmt);
			wells.refreshWells(stmt); // refresh well pool
		
		}

		getDatabase(true).commit();
	}
	
	public void refreshTaxa() throws SQLException, SBException
	{				
		try ( Statement stmt = getDatabase(true).createStatement() ) {
			refreshTaxa(stmt);
		}
		getDatabase(true).commit();
	}
	
	void refreshIntervals(IGDScheme scheme) throws SQLException, SBException
	{

		System.out.println("Refreshing linked intervals for scheme '" + scheme +"'" );
			
		WellInterp interp;
		Well well;
		
		Iterator<Well> it=getWellIterator();
		
		try (Statement stmt = getDatabase().createStatement()) {
			
			while (it.hasNext()) 
			{
				well = it.next();
				
				// Called for its loading step; the result is not used. Samples and interpretations
				// are loaded before zones are refreshed on each interpretation.
				well.getSamples();
					
				well.loadInterps();						
					
				Iterator<WellInterp>it2=well.getInterpIterator();
				
				while (it2.hasNext()) 
				{
					interp = it2.next();
					
					interp.refreshZones(stmt, scheme.getIGDType(),well,scheme.getSchID());
				}
				
			}
			
		}
	}
	
	void refreshEnvIntervals() throws SQLException, SBException
	{
	
		System.out.println("Refreshing linked envs");
		
		WellInterp interp;
		Well well;
		
		Iterator<Well> it=getWellIterator();
		
		try ( Statement stmt = getDatabase().createStatement() ) {
			
			while (it.hasNext()) 
			{
				well = it.next();
				
				well.getSamples();
					
				well.loadInterps();						
					
				Iterator<WellInterp>it2=well.getInterpIterator();
				
				while (it2.hasNext()) 
				{
					interp = it2.next();
					interp.refreshEnvs(stmt,well);
				}
				
			}
			
		}
		
	}
	
	public boolean storeImage()
	{ return storeImage; }
	
	public void cleanTaxon(int specID, boolean convertCase, boolean clearCat, boolean spSpp)
	{ taxa.cleanTaxon(specID, convertCase, clearCat, spSpp); }
	
	public void updateGenus(int genID, Genus.Builder genBuilder) throws SQLException
	{ taxa.updateGenus(genID, genBuilder); }
	
	public void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException
	{ taxa.updateSpecies(specID, builder); }
	
	/* Returns the ID of the given user abbreviation, adding a new user
	 * to the 'users' collection if none exists.
	 */
	int getAddUserID(String value) throws SQLException
	{
		int ID = getUserID(value);
		Userdef u;
		// 0 means no user has this abbreviation.
		if (ID == 0) {
			try {
				// A new ID is one past the highest key, e.g. keys 1, 2 and 7 give 8. An empty map
				// throws from lastKey, and the catch starts numbering at 1.
				ID = users.lastKey() + 1;
			} catch (Exception e) {
				ID = 1;
			}
			u = new Userdef(this, ID, value, "", "", Discipline.MICRO, Color.BLACK, "", 0);
			// Called before the put so that the new entry goes into the loaded collection.
			getUsers();
			users.put(ID, u);
		}
		return ID;
	}
	
}
