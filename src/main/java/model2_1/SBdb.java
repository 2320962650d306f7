package model2_1;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipFile;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import model2_1.api.Discipline;

import org.h2.tools.Server;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.InvalidFieldException;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.TextUtils;
import util.exception.SqlCache;

// Mainly SQL database methods for accessing SB database

// TODO Titlecase RID_Autonumber.

/**
 * Class representing StrataBugs database.
 * <p>
 * Database class.
 * <p>
 * Workspace database facade. Taxa, events and wells go to their managers; overlays, spec types,
 * log definitions, category colours and group sets are cached in maps that stay null until first
 * use.
 * <p>
 * Holds lazily loaded caches of groups, group sets, schemes and images for one database. A null
 * cache means it has not been loaded yet. When the database is not connected, a cache starts empty
 * instead of being read.
 * <p>
* SBdb is the model for the entire database
* It contains methods for creating, loading and saving the database
* It interfaces with SBPrimary/SBObservable.
* <p>
*<b> The model tree</b>:
*<pre>
      SBdb
       |--Sbase [1]
       |--Project [n]
                  |--TaxonSet [n]
                  |--SBEvent [n]
       |--Taxon [n]
                  |
                  |--TaxonSet [n]
                  |--SBEvent [n]
       |--Well  [n]
                 |--Section [n]
                 |--Sample [n]
                          |--Smpdtl [n]
                                   |--TaxonOccur [n]
                                   |--RichnessValue [n]
                 |--SBEvent [n]
                 |--CarbonIso [n]
       |--Right [n]
       |--User [n]
       |--IGDScheme [n]
       |--EnvScheme [n]
       |--TaxaScheme[n]
       |--WorkflowProtocol [n]
       |--WorkflowSchedule [n]
 *</pre>
 *<p>
 *	For more info, see
 *<ul>
 *<li> <em>Project</em>
 *<li>	<em>Well</em>
 *<li>	<em>Section</em>
 *<li>	<em>Smpdtl</em>
 *<li>	<em>Occurrence</em>
 *</ul>
 * <b> Object dependancies </b>
 * Unlike the description of object dependancies and the data structure in the
 * documentation for SB.java, this class <i>must not</i> assume that information
 * has been loaded from the database in order to be retained. All data must
 * be retained even in the absense of related data in the database.
 * <p>
 * SBdb is an SQL database
 * <p>
 * Central interface for storing and retrieving database information.
 * <p>
 * <b>Discipline</b>:
 * <ul>
 * <li>Micropaleontology: [M]
 * <li>Nannofossils: [N]
 * <li>Palynology: [P]
 * <li>Macropaleontology: [E]
 * </ul>
 */
public class SBdb extends SBObservable implements Observer {

    /** Type of the connected database */
    public enum DBType
    {
        ORACLE(2, "Oracle"),
        ACCESS(6, "Access"),
        MSSQLSERVER(3, "SQL Server"),
        MYSQL(4, "My SQL"),
        SQLITE(5, "SQLite"),
        H2(7, "H2"),
        POSTGRESQL(8, "PostgreSQL");

        /**
         * The IDs do not follow declaration order, so ordinal() cannot stand in for getRegType().
         */
        private int regType;
        private String name;

        DBType(int regType, String name)
        {
            this.regType = regType;
            this.name = name;
        }

        /**
         * Get database type ID.
         * @return Type ID
         */
        public int getRegType()
        {
            return this.regType;
        }

        public String getName()
        {
            return this.name;
        }
    }
	
	private Connection connection=null;
	private Connection connection2=null;
	
	Server pgServer=null;
	
	/**
	 * A cache of interp_ids per project ID to avoid database lookups.
	 */
	private Map<Integer,Set<Integer>> versionsInProjectCache = null;
	
	private DatabaseMetaData meta=null;
	
	private String tablePrefix = "";

	
	public static final String version = "v2.1";
	
	/**
	 * 10 minutes in milliseconds, 600000.
	 */
	public long taxaMonitorInterval = 10*60*1000;
	
	// Sipm dictionaries - cached independently of everything else
	HashMap<Integer,String>sipmDicts = null; // dictionaries defining SIPM dimensions
	
	/**
	 * The platform of the connected database.
	 */
	DBType dbType;
	
	private boolean emptyConnection;
	
	// the "current" (logged in) user
	Userdef user= null;
	
	// Workspace properties
	// Flag cleared by getDefaultUser() when the user is identified without a password
	private boolean needsPassword=true;
	
	/**
	 * Licence details
	 */
	public Licence licence = null;
	
	public static boolean preserveAudit = false;
	
	// we are assuming that tables have been set up with these features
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
	// Next-ID control object
	// pool of next control numbers
	private NextControl nextControl;
	// use top depths for top and base sample limits
	/**
	 * Chooses which sample depth column getWellSpecIDs compares against both bounds.
	 */
	private boolean useSampleTops = false;
	private Boolean sampleTopsIsGlobal = null;
	/**
	 * Set a boolean flag as to whether automatic audit track 
	 * updates should be performed for this session.
	 */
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
	
	// Sub-modules
	// taxa and group information
	private final TaxaMap taxa;
	
	private final EventDictionary events;
	
	private final WellManager wells;
	
	// Overlays: lazy loading
	private HashMap<Integer,Overlay>overlays = null;
	
	private HashMap<String,Color>catColours = null;
	private HashMap<Integer,String>specTypes = null;
	public static final String specTypeDefault = "<no sub-type>";
	private HashMap<String, LogDef> logDef;
	// Tx Group Sets - lazy loading
	//cache of group sets, key is setID
	/**
	 * A null value means the set cache has not been loaded yet.
	 */
	private TreeMap<Integer,TxGroupSet> sets = null; // treemap used to order by setID
	// Tx Groups - lazy loading
	// cache of transcription groups, may not be loaded: key is group ID
	private HashMap<Integer,TxGroup> txGroups = null;
	// Synonym schemes - lazy loading
	private HashMap<Integer, SynonymScheme> synSch = null;	
	// Users - lazy loading
	private TreeMap<Integer, Userdef> users = null;
	// Abundance schemes - lazy loading
	// cache of schemes for abundance display and IDs
	private List<AbnScheme> abnSchemes = null;
	// Environmental schemes - lazy loading
	// cache of schemes for environmental data, key is schemeID
	private HashMap<Integer, EnvScheme> envSchemes = null;	
	// cache of interpretation header records
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	
	// chronologic schemes
	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	// lithostratigraphic schemes
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	// sequence stratigraphic schemes
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	// biozone schemes
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	// magnetostratigraphic schemes
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;
	
	// Composite Standards - lazy loading
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
	private List<Integer> chartScales = null;	// Associates vertical and horizontal scales
	
	List<String> casingDiameters = null;

	// Image caching ...
	// cache of images, indexed by image ID
	private final HashMap<Integer,SBImage> images = new HashMap<>();
	
	// location of image files, empty if none
	/**
	 * A null value means the folder has not been read yet, and an empty value means it was read
	 * and none was set.
	 */
	private String imageFolder = null;
	
	// all usr IDs pertaining to data in SB db (mby not correspond to
	// those in users)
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
 
	/**
	 * Cache of the HST, TST and LST colours, so the category
	 * colours are not read from the database on every call.
	 * Set sequenceColours to null to clear the cache.
	 */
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
	
	/**
	 * A scheme is in use when any well interpretation has a zone in it, or when an analysis with
	 * proximal > 0 has a header that points at it.
	 */
	public boolean hasEnvSchemeOccs(EnvScheme scheme) throws SQLException, SBException {
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Iterator<WellInterp> iti = well.getInterpIterator(); iti.hasNext();) {
				WellInterp wellInterp = iti.next();
				for (Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator(); ite.hasNext();) {
					IGDIntervalEnv zone = ite.next();
					if (zone.getSchID() == scheme.getID()) {
						return true;
					}
				}
			}
			for (Sample sample : well.getSamples()) {
				for (Smpdtl dtl : sample.getAnalyses()) {
					if (dtl.getProximal() > 0 && dtl.getHeader().getEnvSchID() == scheme.getID()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean hasGrpSetOccurrences(TxGroup group) {
		// The group must be the same instance that is registered under its ID.
		assert (txGroups.get(group.getID()) == group);
		for (TxGroupSet set : sets.values()) {
			if (set.isGroupMember(group.getID())) {
				return true;
			}
		}
		return false;
	}
	
	public void addTaxonImageSet(Taxon taxon, ImageSet imageSet) throws SQLException, SBPermissionException {
		boolean permission = SBRestrictable.canWrite(this);
		if (!permission) {
			throw new SBPermissionException("No permission to add taxon images");
		}
		try (Statement stmt = connection.createStatement();) {
			String sql = "INSERT INTO " + DBTableName("TXIMAGE") + " (spec_id, image_set_id) VALUES (" + taxon.getSpecID()

					+ "," + imageSet.getID() + ")";
			stmt.executeUpdate(modQuery(sql));
		}
		// The cached count is recomputed because a row was just added.
		taxon.getImageSetCount(true); // reset the image set count
	}
	
	public void setTaxonImageSetType(Taxon taxon, ImageSet imageSet, boolean isType) throws SQLException {
		try (Statement stmt = connection.createStatement();) {
			String sql = "SELECT image_set_id FROM " + DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSet.getID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			boolean exists = rs.next();
			boolean update = false;
			// Four cases follow. With no row, setting Type inserts a row marked 'Y'. With no row,
			// clearing Type runs an UPDATE that matches nothing. With a row, setting Type updates
			// it to 'Y'. With a row, clearing Type either deletes it or sets 'N', depending on
			// TAXONOCC.
			if (!exists && isType) {// Can add a row only if setting ImageSet to Type
				sql = "INSERT INTO " + DBTableName("TXIMAGE") + " (spec_id, image_set_id, type) VALUES (" + taxon.getSpecID()

						+ "," + imageSet.getID() + ",'Y')";
				stmt.executeUpdate(modQuery(sql));
			} else if ((exists && isType) || (!exists && !isType)) {// Row exists and setting Type, or no row and clearing Type - update Type to match isType
				update = true;
			} else if (exists && !isType) {// Row exists and clearing Type - delete the row or set Type='N'
				sql = "SELECT image_set_id FROM " + DBTableName("TAXONOCC") + " WHERE image_set_id=" + imageSet.getID();
				rs = stmt.executeQuery(modQuery(sql));
				if (rs.next()) {// Samples associated with this imageSet but removing isType - delete the row
					sql = "DELETE FROM " + DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSet.getID();
					stmt.executeUpdate(modQuery(sql));
				} else
					update = true;
			}
			if (update) {
				sql = "UPDATE " + DBTableName("TXIMAGE") + " SET type='" + (isType ? "Y" : "N") + "' WHERE spec_id=" + taxon
						.getSpecID() + " AND image_set_id=" + imageSet.getID();
				stmt.executeUpdate(modQuery(sql));
			}
		}
		if (isType)
			taxon.incrementTypeImage();
		else
			taxon.decrementTypeImage();
	}
	
	public boolean hasAbnSchemeOccs(AbnScheme scheme) throws SQLException, SBException {
		for (Iterator<Well> wit = getWellIterator(); wit.hasNext();) {
			Well well = wit.next();
			List<AnalystHeader> selectedAnalystHeaders = null;
			for (Iterator<AnalystHeader> ait = well.getAnalystHeaderIterator(); ait.hasNext();) {
				AnalystHeader header = ait.next();
				if (header.getAbnSchID() > 0 && header.getAbnSchID() == scheme.getID()) {
					if (selectedAnalystHeaders == null) {
						selectedAnalystHeaders = new LinkedList<>();
					}
					selectedAnalystHeaders.add(header);
				}
			}
			for (Iterator<Sample> sit = well.getSamples().iterator(); sit.hasNext();) {
				Sample sample = sit.next();
				for (Iterator<Smpdtl> dit = sample.getAnalyses().iterator(); dit.hasNext();) {
					Smpdtl smpdtl = dit.next();
					boolean process = false;
					// The label is on the if block, so "break loop" only stops the header search
					// once a match is found; processing continues below.
					loop:
					if (selectedAnalystHeaders != null) {
						for (AnalystHeader header : selectedAnalystHeaders) {
							if (header == smpdtl.getHeader()) {
								process = true;
								break loop;
							}
						}
					}
					if (process) {
						for (Iterator<TaxonOcc> oit = smpdtl.getOccurUnsorted().iterator(); oit.hasNext();) {
							TaxonOcc occ = oit.next();
							// Empty and "+" subjective abundances are ignored; only real class
							// codes count as use of the scheme.
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public AbnScheme checkDefaultAbnScheme() throws SQLException, SBException, SBPermissionException {
		Iterator<Well> wit = getWellIterator();
		// Each pass bumps the ID past any scheme ID it still reaches, until one full pass finds
		// none. The result is one above the highest ID. For example, IDs {3, 1} give 4, and an
		// empty list gives 1.
		int newSchID = 1;
		boolean done = false;
		while (!done) {
			done = true;
			for (AbnScheme sch : getAbnSchemes()) {
				if (newSchID <= sch.getID()) {
					newSchID++;
					done = false;
				}
			}
		}
		AbnScheme scheme = null;
		try {
			while (wit.hasNext()) {
				Well well = wit.next();
				for (Iterator<Sample> sit = well.getSamples().iterator(); sit.hasNext();) {
					Sample sample = sit.next();
					for (Iterator<Smpdtl> dit = sample.getAnalyses().iterator(); dit.hasNext();) {
						Smpdtl smpdtl = dit.next();
						for (Iterator<TaxonOcc> oit = smpdtl.getOccurIterator(); oit.hasNext();) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								String subjAbund = occ.getSubAbund();
								AnalystHeader header = smpdtl.getHeader();
								if (header == null)
									throw new SBException("Analyst header null for Analysis: " + smpdtl);
								// Headers with no scheme (0), or ones already moved to the new
								// scheme, are claimed. Headers that use another scheme keep it,
								// and their occurrences are skipped.
								if (header.getAbnSchID() == 0 || header.getAbnSchID() == newSchID) {
									if (scheme == null) {
										scheme = new AbnScheme(newSchID);
										scheme.setName("Default");
										try {
											scheme.addClass(subjAbund, null, 0, 0);
										} catch (SBException sbe) {
											// Only the letters-only error is rethrown with
											// occurrence and sample context added; any other
											// failure is rethrown unchanged.
											if (sbe.getMessage().startsWith("Abundance scheme classes must consist of letters only")) {
												String newMessage = "Error creating class in Default Abundance Scheme using subjective abundance in occurrence: " + occ + " in sample: " + sample
														.toString() + ".\n";
												newMessage += sbe.getMessage() + "\n";
												newMessage += "You should edit your source file and try the import again.";
												throw new SBException(newMessage);
											} else throw sbe;
										}
									} else if (scheme.getIndex(subjAbund) < 0) scheme.addClass(subjAbund, null, 0, 0);
									header.setAbnScheme(newSchID);
								}
							}
						}
					}
				}
			}
		} finally {
			if (scheme != null) {
				addAbnScheme(scheme);
			}
		}
		return scheme;
	}
	
	// User methods
	void setUser(Userdef defaultUser) throws SQLException {
		// A connected database keeps its own user. Otherwise the user is looked up by
		// abbreviation, and the default user is only added when none is found.
		if (user == defaultUser) return; // Do nothing if same user
		if (isConnected()) return; // Do nothing if database user
		user = getUser(defaultUser.getAbr());
		if (user == null) {
			user = defaultUser;
			users.put(defaultUser.getUsrID(), user);
		}
	}
	
	// Builds a description such as "Entire/Adult" from the form and growth codes; empty for component adults
	public String getSpecTypeStringv18(char form, char growth) {
		String specTypeString = "";
		if (form == 'C' && growth == 'A') {
			return specTypeString;
		}
		switch (form) {
			case 'E':
				specTypeString = "Entire";
				break;
			case 'F':
				specTypeString = "Fragment";
				break;
			case 'C':
				specTypeString = "Component";
				break;
			case 'B':
				specTypeString = "Broken";
		}
		switch (growth) {
			case 'A':
				if (specTypeString.length() > 0) specTypeString += '/';
				specTypeString += "Adult";
				break;
			case 'J':
				if (specTypeString.length() > 0) specTypeString += '/';
				specTypeString += "Juvenile";
		}
		return specTypeString;
	}
	
	/**
	 * This is only valid for an unconnected workspace. Each interpretation is copied once, and
	 * later calls return the stored workspace copy, not hdr.
	 */
	public InterpHdr fillInterp(InterpHdr hdr) {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to copy InterpHdr to connected workspace");
		}
		if (interpHdrs == null) {
			try {
				loadInterps();
			} catch (SQLException sql) {
				throw new IllegalStateException("Unexpected SQL Exception", sql);
			}
		}
		if (interpHdrs.get(hdr.getInterpID()) == null) {
			InterpHdr wsHdr = InterpHdr.copyToWorkspace(this, hdr);
			interpHdrs.put(wsHdr.getInterpID(), wsHdr);
		}
		return interpHdrs.get(hdr.getInterpID());
	}
	
	public InterpHdr addInterp(String descrip, Integer interpID) throws InvalidFieldException, SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		// When an interpretation with this ID already exists it is returned as is, and descrip is
		// ignored.
		if (interpID != null) {
			if (interpHdrs.get(interpID) != null) {
				return interpHdrs.get(interpID);
			}
		}
		InterpHdr interp = new InterpHdr(this, descrip, interpID);
		interpHdrs.put(interp.getInterpID(), interp);
		return interp;
	}

	public void deleteInterp(int interpID) throws SQLException, SBException {
		// The interpretation is deleted before the cache entry is removed, so a failed delete
		// leaves the entry cached. An unknown ID throws NullPointerException.
		interpHdrs.get(interpID).delete();
		interpHdrs.remove(interpID);
	}
	
	/**
	 * Copies a user from the connected db into this workspace. The copy is skipped when this ID is
	 * already present or the abbreviation is already in use.
	 */
	public void fillUser(SBdb db, int userID) throws SQLException, SBException {
		assert (!isConnected() && db.isConnected());
		if (getUser(userID) != null) {
			return;
		}
		Userdef dbUser = db.getUser(userID);
		if (dbUser == null) {
			throw new SBException("User not found for user ID: " + userID + " in SBdb.fillUser");
		}
		if (getUser(dbUser.getAbr()) == null) users.put(userID,
				Userdef.copyToWorkspace(this, dbUser));
	}
	
	/**
	 * The order of the sections matters. Groups look up taxa and genera by ID, so those are read
	 * first. Sets look up groups, so groups come before sets. Wells come last.
	 */
	public void parseXMLDocument(Document xmlDocument, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID, List<SBException> exceptions) throws SBException, SQLException, ParseException, FileNotFoundException, IOException {
		Element userList;
		Iterator<Element> it;
		it = xmlDocument.getDescendants(new ElementFilter("UserList"));
		if (it.hasNext()) {
			getUsers();
			userList = it.next();
			Iterator uit;
			for (uit = userList.getChildren().iterator(); uit.hasNext();) {
				Element xmlUser = (Element) uit.next();
				Userdef us = new Userdef(this, xmlUser);
				users.put(us.getUsrID(), us);
			}
		}
		// Only the first UserList is read; a second one is rejected.
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one user list");
		}
		it = xmlDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
		while (it.hasNext()) {
			addIGDScheme(new IGDScheme(this, it.next(), exceptions));
		}

		it = xmlDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
		while (it.hasNext()) {
			try {
				addEnvScheme(new EnvScheme(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addEnvScheme: " + e.getMessage(), e);
			}
		}
		it = xmlDocument.getDescendants(new ElementFilter("AgeCurve"));
		while (it.hasNext()) {
			try {
				addAgeCurve(AgeCurve.parseXML(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addAgeCurve: " + e.getMessage(), e);
			}
		}

		it = xmlDocument.getDescendants(new ElementFilter("AbundanceScheme"));
		while (it.hasNext()) {
			getAbnSchemes();
			Element xmlAbn = it.next();
			AbnScheme abnScheme = new AbnScheme(this, xmlAbn);
			abnSchemes.add(abnScheme);
		}
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one abundance scheme list");
		}

		Element txList;
		it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			txList = it.next();
			for (Iterator<?> uit = txList.getContent(new ElementFilter("Taxon")).iterator(); uit.hasNext();) {
				Element xmlTx = (Element) uit.next();
				taxa.parseTaxon(xmlTx, zip);
			}
		}
		
		// This is a second pass over the same TaxonList elements, so every Taxon is parsed before
		// any Genus.
		it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			txList = it.next();
			for (Iterator<?> uit = txList.getContent(new ElementFilter("Genus")).iterator(); uit.hasNext();) {
				Element el = (Element) uit.next();
				taxa.parseGenus(el, zip);
			}
		}
		
		Element xmlGs;
		it = xmlDocument.getDescendants(new ElementFilter("TaxonGroup"));
		while (it.hasNext()) {
			xmlGs = it.next();
			TxGroup group = parseTxGroup(xmlGs, zip);
			getTxGroups();
			txGroups.put(group.getID(), group);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("GroupSet"));
		while (it.hasNext()) {
			xmlGs = it.next();
			TxGroupSet set = parseTxGroupSet(xmlGs, zip);
			getTxGroupSets();
			sets.put(set.getID(), set);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("SynonymScheme"));
		while (it.hasNext()) {
			Element xmlSS = it.next();
			SynonymScheme synScheme = parseSynonymScheme(xmlSS, zip);
			if (synSch == null) synSch = new HashMap<>();
			synSch.put(synScheme.getSchID(), synScheme);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("Event"));
		while (it.hasNext()) {
			Element element = it.next();
			events.parseEvent(element);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("CompositeStandard"));
		while (it.hasNext()) {
			getCompositeStandards();
			Element element = it.next();
			CompositeStandard std = new CompositeStandard(this, element);
			if (std.getName() != null) {
				compositeStandards.put(std.getStdID(), std);
				if (!dataTypes.contains(16)) dataTypes.add(16);
			}
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("WirelineLogHeader"));
		while (it.hasNext()) {
			Element element = it.next();
			// Only headers whose parent element is named StrataBugs are registered here; headers
			// anywhere else are skipped.
			if ("StrataBugs".equals(element.getParentElement().getName())) {
				getLogDefs();
				LogDef d = LogDef.parseXML(this, element);
				logDef.put(d.getAbr(), d);
			}
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("Well"));
		while (it.hasNext()) {
			try {
				Element well = it.next();
				wells.parseWell(well, dataTypes, zip, fileName);
			} catch (SBPermissionException sp) {
				throw new SBException(sp.getMessage(), sp);
			}
		}
	}
	
	private TxGroup parseTxGroup(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
		TxGroup group = TxGroup.parseTxGroup(xml, this);
		Element taxonList = xml.getChild("TaxonList");
		LinkedList<Taxon> grpTaxa = new LinkedList<>();
		// There are two layouts. A nested TaxonList gives IDs as child text, and a missing taxon
		// throws. Otherwise the Taxon and Genus children carry the ID as an attribute, and it is
		// only checked by assert. A non-numeric ID throws NumberFormatException in both layouts.
		if (taxonList != null) {
			for (Iterator<?> it = taxonList.getContent(new ElementFilter("Taxon")).iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				String strgID = el.getChildTextNormalize("SpeciesID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int specID = Integer.parseInt(strgID);
				Taxon taxon = taxa.getTaxon(specID);
				if (taxon == null) {
					throw new SBException("Unparsed taxon in group " + group.getName() + " (" + el.getChildTextNormalize("Species") + ")");
				}
				grpTaxa.add(taxon);
			}
		} else {
			for (Object o : xml.getChildren("Taxon")) {
				Element el = (Element) o;
				int specID = Integer.parseInt(el.getAttributeValue("SpeciesID"));
				assert (getTaxon(specID) != null);
				grpTaxa.add(getTaxon(specID));
			}
		}
		try {
			group.addTaxa(grpTaxa);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		LinkedList<Genus> genera = new LinkedList<>();
		if (taxonList != null) {
			for (Iterator<?> it = taxonList.getContent(new ElementFilter("Genus")).iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				String strgID = el.getChildTextNormalize("GenusID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int genID = Integer.parseInt(strgID);
				Genus genus = taxa.getGenus(genID);
				if (genus == null) {
					throw new SBException("Unparsed genus in group " + group.getName() + " (" + el.getChildTextNormalize("Genus") + ")");
				}
				genera.add(genus);
			}
		} else {
			for (Object o : xml.getChildren("Genus")) {
				Element el = (Element) o;
				int genID = Integer.parseInt(el.getAttributeValue("GenusID"));
				Genus genus;
				if ((genus = getGenus(genID)) != null)
					genera.add(genus);
				else
					assert (false);
			}
		}
		try {
			group.addGenera(genera);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		return group;
	}
	
	private TxGroupSet parseTxGroupSet(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
		// Unlike the other fields, the name is read without normalizing whitespace.
		String name = xml.getChildText("SetName");
		String strgID = xml.getChildTextNormalize("SetID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int grpSetID = Integer.parseInt(strgID);
		Element ela = xml.getChild("Audit");
		Audit audit = null;
		// A bad or missing Audit element is only logged, and the set is built with a null audit.
		if (ela != null) {
			try {
				audit = new Audit(this, ela);
			} catch (SBException sbe) {
				System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
			}
		} else
			System.out.println("Warning: no audit info for TxGroupSet: " + this);
		String descr = xml.getChildTextNormalize("Description");
		boolean isOrdered = false;
		String ordered;
		// If Ordered is absent the set is unordered; any text other than "true" (case ignored)
		// also counts as false.
		if ((ordered = xml.getChildTextNormalize("Ordered")) != null) isOrdered = Boolean.parseBoolean(ordered);
		TxGroupSet set = new TxGroupSet(this, grpSetID, name, 0, descr, audit, isOrdered);
		if (txGroups == null) txGroups = new HashMap<>();
		// Groups nested in the set are parsed and registered in txGroups. Group elements only
		// refer by GroupID to groups that must already be loaded.
		for (Iterator<?> it = xml.getContent(new ElementFilter("TaxonGroup")).iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			TxGroup group = parseTxGroup(el, zip);
			txGroups.put(group.getID(), group);
			set.addGroupID(group.getID());
		}
		for (Iterator<?> it = xml.getContent(new ElementFilter("Group")).iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			int id = Integer.parseInt(el.getAttributeValue("GroupID"));
			assert (txGroups.get(id) != null);
			set.addGroupID(id);
		}
		return set;
	}
    
    /** Parse a synonym scheme from XML. This will be in the format
     * <pre>
      *  <SynonymScheme>
      *          <SchemeName>scheme name</SchemeName>
      *          <SchemeID>sch_id</SchemeID>
      *          <Entry>
      *              <SpeciesID>spec_id</SpeciesID>
      *              <PrefID>pref_id</PrefID>
      *          </Entry>
      *          ....
      *      </SynonymScheme>
     * </pre>
     * @param xml XML section for scheme
     * @param zip zip file with species
     * @return scheme
     * @throws SBException if an ID is missing
     * @throws ParseException
     */
    private SynonymScheme parseSynonymScheme(Element xml, java.util.zip.ZipFile zip)
    	throws SBException, ParseException, java.sql.SQLException
    {
        // Only the ID fields are normalised; the scheme name is taken as written and stays null if
        // the element is absent.
        String name = xml.getChildText("SchemeName");
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        // A non-numeric ID makes parseInt throw NumberFormatException, which is not among the
        // declared exceptions.
        int schemeID = Integer.parseInt(strgID);
        SynonymScheme scheme = new SynonymScheme(this,schemeID,name);
    	// Only direct Entry children are read, in document order; an Entry missing either ID
    	// aborts the whole scheme.
    	Iterator it = xml.getContent(new ElementFilter("Entry")).iterator();
        while (it.hasNext()) 
        {
            Element el = (Element)it.next();
            strgID = el.getChildTextNormalize("SpeciesID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int specID = Integer.parseInt(strgID);
            strgID = el.getChildTextNormalize("PrefID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int prefID = Integer.parseInt(strgID);
            scheme.addSyn(specID,prefID);
        }
        return scheme;
    }

    /** Parse a text file and fill the taxon list.
     * @param textFile file with taxon list
     * @throws IOException if I/O error
     * @throws SQLException if database error
     * @throws SBException if load error
     * @throws SBPermissionException 
     */
    public void parseTaxonList(java.io.File textFile) 
    	throws IOException, SQLException, SBException, SBPermissionException
    {
    	// Allowed only on an unconnected, empty workspace, because species IDs are handed out from
    	// 1 and would clash with existing taxa.
    	if (isConnected() || (taxa.getSize() > 0)) 
    		throw new IllegalStateException("Illegal use of taxon list parse in database");
    	java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(textFile));
    	String buff = in.readLine();
    	int specID = 1;
    	while (buff != null)
    	{
    		// specID advances only when a line parses, so IDs stay dense: three good lines with
    		// one bad line between them give IDs 1, 2 and 3.
    		if (taxa.parse(buff,specID,false) != null) specID++;
    		buff = in.readLine();
    	}
    	in.close();
    	// The file name must contain a '.'; the group is named after the part before the last one,
    	// so "taxa.list.txt" gives "taxa.list".
    	TxGroup grp = new TxGroup(this,textFile.getName().substring(0,textFile.getName().lastIndexOf('.')),"NEW",nextTxGroupID(),0);
    	grp.addTaxa(taxa.getTaxa());
    	putTxGroup(grp);
    }
    
    /**
     * Parse a BugWare dictionary to read
     * dictionary terms.
     * @param textFile dictionary file
     * @return map from taxa to their numeric codes in the dictionary
     * @throws IOException
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     */
    public HashMap<Taxon,Integer> parseBugWareDictionary(java.io.File textFile)
    	throws IOException, SQLException, SBException, SBPermissionException
    {
    	// Allowed only on an unconnected, empty workspace, for the same reason as parseTaxonList.
    	if (isConnected() || (taxa.getSize() > 0)) 
    		throw new IllegalStateException("Illegal use of taxon list parse in database");
    	java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(textFile));
    	String buff;
    	int specID = 1;		// Taxon index in static list
    	int dictID = 0;		// Numeric code in dictionary
    	HashMap<Taxon,Integer> numericCodes = new HashMap<Taxon,Integer>();		// From taxon to numeric code in dictionary
    	HashSet<String> taxonNames = new HashSet<String>();
    	// dictID advances exactly once per line, whether the line is skipped or used, so a taxon's
    	// numeric code is its zero-based line position. The name on the third line gets code 2.
    	while ((buff = in.readLine()) != null) {
    		// Lines are fixed-width: columns 0 to 31 hold the taxon name and columns 32 to 43 an
    		// optional alpha code. Shorter lines only consume a code.
    		if ((buff.length() >= 32)) {
        		String taxonStrg = buff.substring(0,32).trim();
    			if ((taxonStrg.length() <= 0) || taxonStrg.equalsIgnoreCase("x") ||
    					(taxonNames.contains(taxonStrg.toLowerCase()))) {
    				dictID++;
    				continue;
    			}
    			Taxon taxon = taxa.parse(taxonStrg,specID,false);
    			if (taxon != null) {
    				specID++;
    				// The code field is cut at column 44 or at the end of the line, whichever
    				// comes first, so a short code column is accepted.
    				if (buff.length() > 32) {
    					String taxonCode = buff.substring(32,Math.min(44,buff.length())).trim();
    					taxon.setAlphaCode(taxonCode);
    				}
    			}
    			else System.out.println("Can't parse: "+buff);
    			// This runs whether or not the parse succeeded, so dictID stays aligned with line
    			// positions.
    			numericCodes.put(taxon,dictID++);
			    taxonNames.add(taxonStrg.toLowerCase());
    		} else dictID++;
    	}
    	in.close();
    	// Unlike parseTaxonList, the group type is null here; the same file-name rule applies.
    	TxGroup grp = new TxGroup(this,textFile.getName().substring(0,textFile.getName().lastIndexOf('.')),null,nextTxGroupID(),0);
    	grp.addTaxa(taxa.getTaxa());
    	putTxGroup(grp);
    	return numericCodes;
    }

    /**
     * @return next Taxon group ID available for workspace
     */
    private int nextTxGroupID() {
    	if (isConnected()) throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
    	// Creates the lazily loaded map so that a workspace with no groups yet still yields ID 1.
    	if (txGroups == null) txGroups = new HashMap<Integer,TxGroup>();
    	// Returns one more than the largest key, and 1 for an empty map. Keys {1, 4} give 5.
    	int maxID = 1;
    	for (Integer i : txGroups.keySet())
    		if (i >= maxID) maxID = i+1;
    	return maxID;
    }
    
    // Get independent genera from Tx groups in workspace
    public java.util.Collection<Genus> getIndependentGenera() {
    	// This check trips only when assertions are enabled; otherwise a connected database falls
    	// through.
    	if (isConnected()) assert(false);
    	try {
        	// A set is used so a genus shared by several groups is listed once.
        	HashSet<Integer> genIDs = new HashSet<Integer>();
        	for (TxGroup group : txGroups.values()) genIDs.addAll(group.getGenIDs());
        	List<Genus> list = new ArrayList<Genus>();
        	for (Integer genID : genIDs) list.add(taxa.getGenus(genID));
        	return list;
    	} catch (SQLException sql) {
    		// The SQLException is wrapped so callers of this method need not declare it.
    		throw new IllegalStateException("Attempt to load genera in workspace",sql);
    	}
    }
    
    /**
     * Fill an event record into a workspace. If one with the same ID exists, it is
     * returned; otherwise the event is copied from the database
     * @param db database to fill from
     * @param dbEvent event in database to fill
     * @return event in workspace
     * @throws SQLException if DB error
     * @throws SBException if load error
     */
    public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
    	if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    	SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
    	if (wsEvent == null) {
    		Taxon wsTaxon = null;
    		// The taxon is brought into the workspace first, so the copied event can link to the
    		// workspace instance rather than the database one.
    		if (dbEvent.getTaxon() != null) {
    			wsTaxon = fillTaxon(db,null,dbEvent.getTaxon());
    		}
    		wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
    	}
    	return wsEvent;
    }
    
    /**
     * Fill in an IGD scheme from a database into the workspace
     * @param db database to load from
     * @param schID scheme ID
     * @return fetched/loaded scheme
     * @throws SQLException
     * @throws SBException
     */
    public IGDScheme fillIGDScheme(SBdb db, int schID) throws SQLException, SBException {
    	if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    	IGDScheme scheme = getIGDScheme(schID);
    	if (scheme == null) {
    		IGDScheme dbScheme = db.getIGDScheme(schID);
    		scheme = IGDScheme.copyToWorkspace(this,dbScheme);
    		addIGDScheme(scheme);
    	}
    	return scheme;
    }
    
    /**
     * Fill a taxon from a database into a workspace, allocating a new taxon matching the
     * database instance if one in the current workspace does not match
     * @param db database to fill from
     * @param dbStmt open database statement
     * @param dbTaxon taxon in database
     * @return taxon in workspace: new one if necessary, else old
     * @throws SQLException 
     */
    public Taxon fillTaxon(SBdb db, Statement dbStmt, Taxon dbTaxon) throws SQLException, SBException
    {
    	return fillTaxon(db,dbTaxon,dbStmt,false);
    }
    
    private Taxon fillTaxon(SBdb db, Taxon dbTaxon, Statement dbStmt, boolean copyTypeImageSet) 
    	throws SQLException, SBException
    {
    	if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    	// Lookup is by species ID, so filling the same taxon twice returns the existing workspace
    	// instance.
    	Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
    	if (wsTaxon == null) {
    		wsTaxon = taxa.copyToWorkspace(dbTaxon,db,dbStmt);
    	}
    	// The link image set is copied only when the database taxon has an image type and the
    	// workspace taxon has none, so an image type already present in the workspace is left as
    	// it is.
    	if (copyTypeImageSet && (dbTaxon.getImageType() != null) && (wsTaxon.getImageType() == null)) wsTaxon.copyLinkImageSet();
    	return wsTaxon;
    }
    
    /**
     * Load notes/refs for CS, copying to top-level taxa in workspace if necessary.
     * @param dbStmt open database statement
     * @param dbTaxon CS in database to load notes from
     * @throws SQLException if database error
     */
    void loadNotesAndRefs(Statement dbStmt, Taxon dbTaxon) throws SQLException {
		taxa.loadNotesAndRefs(this,dbStmt,dbTaxon);
	}
    
    public void updateNoteRefs(Taxon taxon, String notes, String reference, String url) throws SQLException {
    	taxa.updateNoteRefs(taxon,notes,reference,url);
    }

    /**
     * Fill a genus from a database into a workspace.
     * @param db database to fill from
     * @param dbGenus genus in database
     * @return genus in workspace matching that in database
     * @throws SQLException if DB error
     * @throws SBException if load error
     */
    private Genus fillGenus(SBdb db, Genus dbGenus) throws SQLException, SBException
    {
    	if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    	Genus wsGenus = getGenus(dbGenus.getGenID());
    	if (wsGenus == null)
    	{
    		wsGenus = taxa.copyToWorkspace(dbGenus,db);
    	}
    	return wsGenus;
    }
    
    /**
     * Fill a taxon from a workspace into a database.
     * @param ws workspace database to fill from
     * @param wsTaxon taxon in workspace to fill from
     * @param cat category in database to fill into
     * @return taxon in database
     * @throws SQLException if we can't read ws, or if DB error
     * @throws SBException if we can't load link images in workspace or 
     * if taxon uses custom category different from category created newly here
     * @throws SBPermissionException if attempt to add taxon to database not writable
     */
    public Taxon fillTaxonFromWorkspace(SBdb ws, Taxon wsTaxon, Category cat) 
    	throws SQLException, SBException, SBPermissionException
    {
    	if (!isConnected()) throw new IllegalStateException("Attempt to fill taxon to unconnected database");
    	return taxa.copyToDataBase(wsTaxon,ws,cat);
    }
    
    /**
     * Fill a genus from a workspace into a database.
     * @param ws workspace database to fill from
     * @param wsGenus genus in workspace to fill from
     * @return genus added to database
     * @throws SQLException if we can't read ws, or if DB error
     * @throws SBException if attempt to write to unconnected db
     * @throws SBPermissionException if attempt to add genus to db not writable
     */
    public Genus fillGenusFromWorkspace(SBdb ws, Genus wsGenus) 
    	throws SQLException, SBException, SBPermissionException
    {
    	if (!isConnected()) throw new IllegalStateException("Attempt to fill genus to unconnected database");
    	return taxa.copyToDataBase(wsGenus,ws);
    }
    
    /**
     * Fill a category from a database into a workspace.
     * @param db database to fill from
     * @param dbCat category in database to fill from
     * @return category in workspace matching that in database
     */
    public Category fillCategory(SBdb db, Category dbCat) throws SQLException 
    {
    	if (isConnected()) throw new IllegalStateException("Attempt to fill Category to connected database");
    	return taxa.fillCategory(dbCat,db);
    }
    
    void fillAbundanceScheme(SBdb SB, int abnSchID) throws SQLException, SBException 
    {
		if (getAbnScheme(abnSchID,false) == null) {
			AbnScheme abnScheme = new AbnScheme(this,SB.getAbnScheme(abnSchID,true));
			abnSchemes.add(abnScheme);
		}
	}
	
	void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException 
    {
		if (getEnvScheme(envSchID) == null) {
			EnvScheme envScheme = EnvScheme.createCopy(SB.getEnvScheme(envSchID), this);
			envSchemes.put(envScheme.getID(), envScheme);
		}
	}
    
    /**
     * Fill a taxon group into another database
     * @param grpID ID of group in current database
     * @throws SQLException if DB error
     * @throws SBException if load error
     * @throws IllegalStateException if illegal operation: <PRE>
     * - Attempt to fill into connected database
     * - Attempt to fill from unconnected database
     * </PRE>
     */
    public void fillTxGroup(SBdb db, int grpID) throws SQLException, SBException 
    {
        if (isConnected() || !db.isConnected())
        	throw new IllegalStateException("Illegal workspace copy");
        
        // Check if we already have group
        if (getTxGroup(grpID) != null) return;
        
        // Get group from database
        TxGroup dbGroup = db.getTxGroup(grpID);
        // Only positive creator and modifier IDs are copied, so an ID of 0 or below is treated as
        // having no user.
        if (dbGroup.getAudit().getCreator() > 0) fillUser(db,dbGroup.getAudit().creator);
        if (dbGroup.getAudit().getModifier() > 0) fillUser(db,dbGroup.getAudit().modifier);
        TxGroup wsGroup = TxGroup.copyToWorkspace(this,dbGroup);

        // Create list of taxa
        List<Taxon> wsTaxa = new ArrayList<Taxon>();
        // One statement is shared by every taxon copied in this group.
        Statement dbStmt = (db.getDatabase() != null)? db.getDatabase().createStatement(): null;
        for (Taxon dbTaxon : db.getTxGroupTaxa(dbGroup,false)) {
        	Taxon wsTaxon = fillTaxon(db,dbTaxon,dbStmt,true);
        	wsTaxa.add(wsTaxon);
        }
        dbStmt.close();
       
        List<Genus> wsGenera = new ArrayList<Genus>();
        for (Genus genus : db.getTxGroupGenera(dbGroup))
        	wsGenera.add(this.fillGenus(db,genus));

        try {
            wsGroup.addTaxa(wsTaxa);
            wsGroup.addGenera(wsGenera);
        }
        catch (util.SBPermissionException pe)
        {
            // cannot happen
            throw new IllegalStateException("Unexpected permission exception in workspace",pe);
        }
        // The group is registered only after its taxa and genera have been attached.
        txGroups.put(grpID,wsGroup);
    }

    /**
     * Fill a taxon group set into another database
     * @param grpSetID ID of group set in current database
     * @throws SQLException if DB error
     * @throws SBException if load error
     * @throws IllegalStateException if illegal operation: <PRE>
     * - Attempt to fill into connected database
     * - Attempt to fill from unconnected database
     * </PRE>
     */
    public void fillTxGroupSet(SBdb db, int grpSetID) throws SQLException, SBException 
    {
        if (isConnected() || !db.isConnected())
        	throw new IllegalStateException("Illegal workspace copy");
        
        // Check if we already have group set
        if (getTxGroupSet(grpSetID) != null) return;
        
        // Get group set from database
        TxGroupSet dbSet = db.getTxGroupSet(grpSetID);
        TxGroupSet wsSet = TxGroupSet.copyToWorkspace(this, dbSet);

        // Fill in groups if necessary
        for (TxGroup group : dbSet.getGroups()) {
        	// Each member group is filled before its ID is recorded, so the set never refers to a
        	// group that is missing from the workspace.
        	this.fillTxGroup(db, group.getID());
        	wsSet.addGroupID(group.getID());
        }
        
        sets.put(grpSetID,wsSet);
    }
    
    
    
    /**
     * Fill a taxon list (possibly including all TxGroups from database) into another database
     * @param db database to fill workspace from
     * @param list list of taxa in database 
     * @param synSchID synonym scheme ID for preferred taxa, 0 if none
     * @throws SQLException if DB error
     * @throws SBException if load error
     * @throws IllegalStateException if illegal operation: <PRE>
     * - Attempt to fill into connected database
     * - Attempt to fill from unconnected database
     * </PRE>
     */
    public void fillTxList(SBdb db, List<Taxon> list, int synSchID) throws SQLException, SBException 
    {
        if (isConnected() || !db.isConnected())
        	throw new IllegalStateException("Illegal workspace copy");
        
        // Create list of taxa, plus preferred taxa where necessary
        List<Taxon> wsTaxa = new ArrayList<Taxon>();
        Statement dbStmt = (db.getDatabase() != null)? db.getDatabase().createStatement(): null;
        for (Taxon dbTaxon : list) {
        	Taxon wsTaxon = fillTaxon(db,dbTaxon,dbStmt,true);
        	wsTaxa.add(wsTaxon);
        	// When a synonym scheme is given, each taxon's preferred taxon is also copied, so the
        	// copied scheme can resolve it in the workspace.
        	if ((synSchID > 0) && (dbTaxon.getPreferred(synSchID) != null)) {
        	   	wsTaxon = fillTaxon(db,dbTaxon.getPreferred(synSchID),dbStmt,true);
        	   	wsTaxa.add(wsTaxon);
        	}
        }
        dbStmt.close();
        
        // Copy synonymy scheme if specified
        if (synSchID > 0) {
   			SynonymScheme synScheme = db.synSch.get(synSchID).copyToWorkspace(this,true);
   			// This lazy load has to run before the put, so that synSch is non-null when the copied
   			// scheme is stored.
   			this.getSynSchemes();	// make sure synonym schemes loaded in workspace
   			synSch.put(synSchID, synScheme);
       	}
    }
    
    /**
     * Get IGD Scheme with specified name from workspace, or create and add it if not present
     * @param string IGD scheme name
     * @param igdType scheme type
     * @param discID discipline ID
     * @return scheme ID
     * @throws SQLException 
     */
   public int getAddIGDScheme(String string, int igdType, char discID) throws SQLException, SBException {
		IGDScheme scheme = getIGDScheme(string,igdType);
		if (scheme == null) {
			// Type 10 is the only type given a sequence type here. The scheme is stored before it
			// is added to the workspace cache.
			scheme = new IGDScheme(this, igdType, string, Discipline.getDisc(discID), 
						igdType == 10?IGDScheme.SequenceType.DEPOSITIONAL: null, 0);
			scheme.storeDetails();
			addIGDScheme(scheme);
			System.out.println("Added IGD Scheme: "+scheme);
		}
		return scheme.getSchID();
	}


	/**
     * Return schID, raised to one more than the largest key in schemeMap that is not below it
     * (schID unchanged if map null)
     * @param schID ID of scheme
     * @param schemeMap map of schemes indexed by ids
     * @return resulting ID
     */
    private int findMaxID(int schID, HashMap<Integer,IGDScheme>schemeMap) {
		if (schemeMap == null) return schID;
		// The result does not depend on iteration order: it is the largest key plus 1 if that key
		// is at least schID, and otherwise schID. For schID 3, keys {1, 5} give 6 and keys {1, 2}
		// give 3.
		for (Iterator<Integer> it = schemeMap.keySet().iterator(); it.hasNext();) {
			int existingID = it.next();
			if (existingID >= schID) schID = existingID+1;
		}
		return schID;
	}

	/**
     * Return true if SBEvent can be deleted - not referenced by any composite standard,
     * well or chart correlation with access mode 128.
     * @param event SBEvent to delete
     * @throws SQLException if db error
     */
    public boolean canDeleteSBEvent(SBEvent event) throws SQLException, SBException
    {
    	try (Statement stmt = getDatabase().createStatement()) {
    		// Three sources can reference an event: composite standards, wells (through EVENTS)
    		// and chart correlations. Any single row with acm 128 blocks deletion; rows with other
    		// acm values do not.
    		for (String sql : new String[] {
    				"SELECT acm FROM "+DBTableName("CMPSTDEV")+" e, "+DBTableName("CMPSTD")+" c"+
    					" WHERE e.ev_id="+event.getEvID()+" AND e.std_id=c.std_id",
    				"SELECT acm FROM "+DBTableName("WELL_IDENT")+" w, "+DBTableName("EVENTS")+" e"+
    					" WHERE e.ev_id="+event.getEvID()+" AND w.well_id=e.well_id",
    				"SELECT acm FROM "+DBTableName("CHARTCORR")+" c, "+DBTableName("CHTLN_EV")+" e"+
    					" WHERE e.ev_id="+event.getEvID()+" AND c.CORRSCH_ID=e.CORRSCH_ID"
    		}) {
    			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
    			while (rs.next()) {
    				if (rs.getInt("acm") == 128) return false;
    			}
    		}
    		return true;
    	}
    }
    
    /**
     * Delete SBEvent from database. This removes all bindings of event to wells or
     * samples in current workspace.
     * @param event
     * @throws SQLException if DB error
     * @throws SBPermissionException
     * @throws SBException 
     */
    public void deleteSBEvent(SBEvent event) throws SQLException,SBPermissionException, SBException {
    	// The event is removed from the dictionary first. After that, bindings in wells and loaded
    	// composite standards are stripped.
    	events.deleteEvent(event.getEvID());
        for (Iterator<Well> wit = getWellIterator(); wit.hasNext();) {
        	Well well = wit.next();
        	// Interpretations are loaded for each well so that none are missed. Bindings are
        	// matched by identity, so only this exact SBEvent instance is removed.
        	well.loadInterps();
        	for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
        		WellInterp interp = iit.next();
        		if (interp.getEvents() != null) {
	        		for (Iterator<WellEvent> evIt = interp.getEvents().iterator(); evIt.hasNext();) {
	        			WellEvent wellEvent = evIt.next();
	        			if (wellEvent.getEvent() == event) evIt.remove();
	        		}
        		}
        	}
        }
        // Only composite standards that have already been loaded are cleaned.
        if (compositeStandards != null) {
        	for (CompositeStandard std : compositeStandards.values()) {
        		std.loadEvents();
        		// Matches are collected first and then deleted, so the event list is not changed
        		// while it is being iterated.
        		LinkedList<CompositeStandardEvent> toKill = new LinkedList<CompositeStandardEvent>();
        		for (CompositeStandardEvent cmpEvent : std.getEvents()) {
        			if (cmpEvent.getEvent() == event) toKill.add(cmpEvent);
        		}
        		if (!toKill.isEmpty()) std.deleteEvents(toKill);
        	}
        }
    	// This marks the observable as changed but does not notify observers.
    	this.setChanged();
    }
    
    /**
     * Clear user definitions from workspace.
     */
    public void clearUsers() {
        if (users != null) {
        	users.clear();
        	// Setting the map to null makes the next access reload users.
        	users = null;
        }
    }
    
    public void deleteOverlay(Overlay overlay) throws SQLException, SBException, SBPermissionException {
    	overlay.delete();
    	overlays.remove(overlay.getOvrID());
        this.updateAuditTrail("OVERLAY", "DELETE "+overlay+" ["+overlay.getOvrID()+"]");
    }

	/**
     * Delete a composite standard
     * @throws SQLException 
     */
    public void deleteCompositeStandard(CompositeStandard std) throws SQLException, SBException 
    {
    	// The standard is deleted before it leaves the cache; if delete throws, it stays cached.
    	std.delete();
    	compositeStandards.remove(std.getStdID());
        this.updateAuditTrail("CMPSTD", "DELETE "+std.getName()+" ["+std.getID()+"]");
    }
    
    public HashMap<Integer,String> getSIPMDicts() throws SQLException {
    	if (sipmDicts == null) loadSipmDicts();
    	return sipmDicts;
    }

    /**
     * Rows are read in ccode order; if a code appears twice, the later text wins.
     */
    private void loadSipmDicts() throws SQLException {
    	sipmDicts = new HashMap<Integer,String>();
    	String sql = "SELECT ccode,txt FROM "+DBTableName("sipmdict")+" ORDER BY ccode";
    	try (Statement stmt = this.getDatabase().createStatement()) {
    		ResultSet rs = stmt.executeQuery(this.modQuery(sql));
    		while (rs.next()) {
    			int countryCode = rs.getInt("ccode");
    			String text = rs.getString("txt");
    			sipmDicts.put(countryCode, text);
    		}
    	}
    }

    /**
     * Get SIPM dictionary entry for country code.
     * @param cCode country code
     * @return corresponding dictionary text, null if not in dictionary
     * @throws SQLException if db error
     */
    public String getSipmDict(int cCode) throws SQLException {
    	if (sipmDicts == null) loadSipmDicts();
    	return sipmDicts.get(cCode);
    }

	public int addSipmDict(String sipmArea) throws SQLException, SBException {
		int ccode;
		try (Statement stmt = this.getDatabase().createStatement()) {
			// Check if we already have this dictionary entry
			String sql = "SELECT ccode FROM "+DBTableName("sipmdict")+" WHERE ucase(txt)="+SB.DBString(sipmArea.toUpperCase());
			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
			if (rs.next()) throw new SBException("SIPMDict entry already exists: "+sipmArea);
			
			// Get next code and check it is not already in use
			ccode = this.nextControl("sipmdict", "ccode");
    	    // This call also loads the cache, which the put after the insert relies on.
    	    if (this.getSipmDict(ccode) != null) throw new SBException("New ccode in SipmDict already exists");
    	    
    	    // Write new entry
			sql = "INSERT INTO "+DBTableName("sipmdict")+"(ccode,txt) VALUES ("+ccode+","+SB.DBString(sipmArea)+")";
			stmt.executeUpdate(this.modQuery(sql));
		}
		sipmDicts.put(ccode,sipmArea);
		return ccode;
	}

   /**
    * Delete SIPM dictionary entry for numeric code (and any BUGware code bindings)
    * @param ccode dictionary code
    * @return deleted code
    * @throws SQLException if db error
    * @throws SBPermissionException if database not writable
    */
	public int deleteSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {
		if (!SBRestrictable.canWrite(this)) 
			throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
    	try (Statement stmt = getDatabase().createStatement()) {
    		// Delete codes using word
    	    String sql = "DELETE FROM "+DBTableName("sipmcode")+" WHERE ccode="+ccode;
    	    // Code bindings in sipmcode are deleted before the dictionary row they refer to.
    	    stmt.executeUpdate(this.modQuery(sql));
    	    
       	    sql = "DELETE FROM "+DBTableName("sipmdict")+" WHERE ccode="+ccode;
       	    stmt.executeUpdate(this.modQuery(sql));
    	}
     	// The cache is updated only after both deletes have run without throwing.
     	sipmDicts.remove(ccode);
    	return ccode;
	}

    // --------------------------------------- METHODS USING AUXILIARY TABLES
    public int clearSipmDict(int ccode)
            throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
        }

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "DELETE FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            stmt.executeUpdate(modQuery(sql));
        }

        return ccode;

    }

    public int getSipmDictEntryCount(int ccode)
            throws SQLException, SBException {

        int nSpec;

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            if (rs.next()) {
                nSpec = rs.getInt("nSpec");
            } else {
                // A COUNT query always returns one row, so reaching this branch means the query
                // returned no result.
                throw new SBException("Error getting number of species from sipmcode table");
            }
        }

        return nSpec;

    }

    /**
     * keyIsSpecID picks which column becomes the key. If the chosen key column repeats, the row
     * read last wins, and without ORDER BY that row is not fixed.
     */
    public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            ResultSet rs = stmt.executeQuery(modQuery(sql));

            HashMap<Integer, Integer> dict = new HashMap<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                int sipmCode = rs.getInt("sipm_code");
                if (keyIsSpecID) {
                    dict.put(specID, sipmCode);
                } else {
                    dict.put(sipmCode, specID);
                }
            }

            return dict;
        }

    }

    public void deleteLogdef(LogDef d) throws SQLException, SBException, SBPermissionException {
        // The cache entry is removed only if the database delete did not throw.
        d.delete();
        logDef.remove(d.getAbr());
        updateAuditTrail("LOGDEF", "DELETE " + d.getTitle() + " [" + d.getAbr() + "]");
    }

    public LogDef addLogDef(String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour, Color lineColour,
            int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {
        getLogDefs();
        LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        newEntry.store();
        logDef.put(abr, newEntry);
        return newEntry;
    }

    public void updateLogDef(LogDef logDefEntry, String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour, Color lineColour,
            int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {

        // Keeping the same abbreviation updates the entry in place. A new abbreviation needs a new
        // entry, because the cache map is keyed by abbreviation.
        if (logDefEntry.getAbr().equals(abr)) {
            // No name change
            logDefEntry.update(this, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        } else {
            // If the name changes, the new entry will be stored and all curves with the old name updated. 
            LogDef replacement = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
            // The replacement is stored before the curves are moved to its abbreviation, and the
            // old entry is deleted only after that.
            replacement.store();
            replacement.updateCurveAbr(logDefEntry.getAbr());
            logDef.remove(logDefEntry.getAbr());
            logDefEntry.delete();
            logDef.put(abr, replacement);
        }

    }

    void removeImageSetTxRefs(int imageSetID) {
        for (Taxon taxon : taxa.getTaxa()) {
            taxon.removeImageType(imageSetID);
        }
    }

    /**
     * When not connected, only the in-memory flag changes and the recorded scope stays as it was.
     */
    public final void setSampleTops(boolean b, boolean setGlobally) throws SQLException {

        useSampleTops = b;
        if (isConnected()) {
            if (setGlobally) {
                putDatabasePref("sampletops", useSampleTops);
                sampleTopsIsGlobal = true;
                // Clear past setting
                Lastval.delete(this, "sampletops");
            } else {
                Lastval.putInt(this, "sampletops", useSampleTops ? 1 : 0);
                sampleTopsIsGlobal = false;
            }
        }

    }

    /**
     * null means no setting was found, true means a database-wide setting and false means a
     * per-user setting.
     */
    public Boolean getSampleTopsScope() {
        return sampleTopsIsGlobal;
    }

    /**
     * A per-user Lastval setting overrides the database-wide preference, and an empty string means
     * no per-user value is stored. If neither exists, the scope becomes null and useSampleTops
     * keeps its current value. A stored value other than an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public boolean getSampleTops() throws SQLException {

        String value = Lastval.getString(this, "sampletops");
        if (value.isEmpty()) {
            Boolean which = getDatabasePrefBool("sampletops");
            if (which == null) {
                // No setting in database
                sampleTopsIsGlobal = null;
            } else {
                useSampleTops = which;
                sampleTopsIsGlobal = true;
            }
        } else {
            sampleTopsIsGlobal = false;
            useSampleTops = (Integer.valueOf(value) == 1);
        }

        return useSampleTops;

    }

    public final void setAuditTrail(boolean b) throws SQLException, SBPermissionException {

        // Bit 64 of the privilege mask marks a super user.
        if ((getUser().getPriv() & 64) <= 0) {
            throw new SBPermissionException("You must be a super user to change this setting.");
        }

        // Nothing is stored or recorded unless the value actually changes. When connected, the
        // change is also saved as a database preference and written to the audit trail.
        if (b != auditTrail) {
            auditTrail = b;
            if (isConnected()) {
                putDatabasePref("audittrail", auditTrail);
                updateAuditTrail("AUDITTRAIL", "Switch audit recording " + (auditTrail ? "on" : "off"));
            }
        }

    }

    public boolean getAuditTrail() {
        return auditTrail;
    }

    /**
     * Without a stored preference, the current in-memory value is kept.
     */
    private void queryAuditTrail() throws SQLException {
        Boolean which = getDatabasePrefBool("audittrail");
        if (which != null) {
            auditTrail = (Boolean.valueOf(which));
        }
    }

    private void setEventPrefixes() throws SQLException {

        // If no preference is stored, one prefix is used by default.
        Boolean singlePrefix = getDatabasePrefBool("EVENTPRSGL");
        if (singlePrefix == null) {
            singlePrefix = true;
        }

        String wTop = getDatabasePref("EVENTPRXWT");
        String wBase = getDatabasePref("EVENTPRXWB");
        // The first argument selects which of the two prefix sets is configured: true for the
        // EVENTPRXW* pair, false for the EVENTPRXC* pair.
        SBEvent.EventType.setPrefix(true, wTop, wBase, singlePrefix);

        String sTop = getDatabasePref("EVENTPRXCT");
        String sBase = getDatabasePref("EVENTPRXCB");
        SBEvent.EventType.setPrefix(false, sTop, sBase, singlePrefix);

    }

    public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
        allowMultipleEnvSchemes = b;
        if (isConnected()) {
            putDatabasePref("multenvsch", allowMultipleEnvSchemes);
        }
    }

    /**
     * A stored preference overwrites the field each time this is called. Without one, the last
     * value set locally is returned.
     */
    public boolean getAllowMultipleEnvSchemes() throws SQLException {
        Boolean which = getDatabasePrefBool("multenvsch");
        if (which != null) {
            allowMultipleEnvSchemes = (Boolean.valueOf(which));
        }
        return allowMultipleEnvSchemes;
    }

    public final void setAllowCountryCase(boolean b) throws SQLException {
        allowCountryCase = b;
        if (isConnected()) {
            putDatabasePref("countrycse", allowCountryCase);
        }
    }

    /**
     * Same rule as getAllowMultipleEnvSchemes: a stored preference wins over the local field.
     */
    public boolean getAllowCountryCase() throws SQLException {
        Boolean which = getDatabasePrefBool("countrycse");
        if (which != null) {
            allowCountryCase = (Boolean.valueOf(which));
        }
        return allowCountryCase;
    }

    /**
     * Oracle needs varchar2, MySQL and SQL Server use varchar, and every other type uses text.
     */
    public String getDBCharType() {

        if (dbType == DBType.ORACLE) {
            return "varchar2";
        } else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
            return "varchar";
        } else {
            return "text";
        }

    }

    /**
     * The first UPDATE nulls one depth where top and base are equal. For example, with setTops
     * true, top=100 and base=100 becomes top NULL and base 100. The second UPDATE moves a lone
     * depth into the other column: top=50 and base NULL becomes base 50 and top NULL. Rows changed
     * by the first step no longer match the second, and rows with both depths NULL are left alone.
     * The return value is the sum of rows touched by both steps.
     */
    public int setNullSampleDepths(boolean setTops) throws SQLException {

        int nRows;
        try (Statement stmt = getDatabase().createStatement()) {
            String sql;

            // Where top=base, set one of the two depths to null
            sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " top_depth=NULL ";
            } else {
                sql += " base_depth=NULL ";
            }
            sql += " WHERE top_depth=base_depth";

            nRows = stmt.executeUpdate(modQuery(sql));
            System.out.println("First tranche nrows: " + nRows);
            // Where only the depth to be nulled is set, move it into the
            // other depth and set it to null
            sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL AND top_depth is not NULL";
            } else {
                sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL AND base_depth is not NULL ";
            }
            nRows += stmt.executeUpdate(modQuery(sql));

        }

        return nRows;
    }

    /**
     * Replaces every reference to the donor event with the target event in the events, cmpstdev
     * and chtln_ev tables and in the loaded wells and standards, then drops the donor from the
     * event dictionary. In each table, donor rows whose key already holds the target are deleted
     * before the bulk UPDATE, so the UPDATE cannot create two rows with the same key.
     */
    public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent)
            throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        try (Statement stmt = getDatabase().createStatement();
                Statement auditStmt = getDatabase().createStatement()) {

            // Operations can't be carried out in parallel (resultset closure)
            // Store needed SQL here
            TreeSet<String> deleteSql = new TreeSet<>();
            String sql;

            // Well events where a sample already holds both donor and target
            sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type FROM " + DBTableName("events")
                    + " e1, " + DBTableName("events") + " e2 "
                    + " WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id"
                    + " AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            // Remove such donor events from the loaded wells and collect
            // the matching delete statements
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {

                int wellID = rs.getInt("well_id");
                int interpID = rs.getInt("interp_id");
                int sampID = rs.getInt("samp_id");
                char evType = SB.getDBChar(rs, "ev_type");

                well_loop:
                for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
                    Well w = wit.next();
                    if (w.getWellID() == wellID) {
                        interp_loop:
                        for (Iterator<WellInterp> iit = w.getInterpIterator(); iit.hasNext();) {
                            WellInterp wi = iit.next();
                            if (wi.getHeader().getInterpID() == interpID) {
                                evr_loop:
                                for (Iterator<WellEvent> wei = wi.getEvents().iterator(); wei.hasNext();) {
                                    WellEvent we = wei.next();
                                    if (we.getSampID() == sampID && we.getEvent().getEvID() == donorEvent.getEvID()
                                            && we.getCharType() == evType) {
                                        System.out.println("Removing event from well: " + w + ", sample: " + w.getSample(sampID));
                                        wei.remove();
                                        // Only the first matching well event is removed for each
                                        // result row, so the search stops at the outer loop.
                                        break well_loop;
                                    }
                                }
                            }
                        }
                    }
                }

                deleteSql.add("DELETE FROM " + DBTableName("events")
                        + " WHERE well_id=" + wellID
                        + " AND interp_id=" + interpID
                        + " AND samp_id=" + sampID
                        + " AND ev_type=" + SB.DBChar(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                // Every queued DELETE is built from a row that was just read, so deleting nothing
                // means the table changed in between; the merge stops here.
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Update all remaining entries in table with target event
            Audit audit = new Audit();
            sql = "UPDATE " + DBTableName("events")
                    + " SET ev_id=" + targetEvent.getEvID() + ","
                    + audit.sqlUpdate(this, auditStmt, true)
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Update any loaded known wells
            for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
                Well w = wit.next();
                // Interpretations are reloaded so the remaining in-memory events reflect the rows
                // after the UPDATE above.
                w.loadInterps();
                for (Iterator<WellInterp> iit = w.getInterpIterator(); iit.hasNext();) {
                    WellInterp wi = iit.next();
                    for (Iterator<WellEvent> wei = wi.getEvents().iterator(); wei.hasNext();) {
                        WellEvent we = wei.next();
                        if (we.getEvent().getEvID() == donorEvent.getEvID()) {
                            we.setEvent(targetEvent);
                        }
                    }
                }
            }

            // Now remove events from composite standards where a standard already 
            // contains both donor and acceptor
            sql = "SELECT e1.std_id,e1.ev_type FROM " + DBTableName("cmpstdev")
                    + " e1, " + DBTableName("cmpstdev") + " e2 "
                    + " WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("std_id");
                char evType = SB.getDBChar(rs, "ev_type");

                // Remove the donor events from the loaded instances of this std
                for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
                    CompositeStandard std = csit.next();
                    if (std.getStdID() == stdID) {
                        // Events are loaded before filtering, so the donor entries are removed
                        // from the current list.
                        std.loadEvents();
                        for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
                            CompositeStandardEvent event = cit.next();
                            if (event.getEvID() == donorEvent.getEvID() && event.getEvType() == evType) {
                                cit.remove();
                            }
                        }
                    }
                }

                deleteSql.add("DELETE FROM " + DBTableName("cmpstdev")
                        + " WHERE std_id=" + stdID
                        + " AND ev_type=" + SB.DBChar(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Simply update remaining standard events
            sql = "UPDATE " + DBTableName("cmpstdev")
                    + " SET ev_id=" + targetEvent.getEvID() + ","
                    + audit.sqlUpdate(this, auditStmt, true)
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Finally update loaded standards
            for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
                CompositeStandard std = csit.next();
                std.loadEvents();
                for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
                    CompositeStandardEvent event = cit.next();
                    if (event.getEvID() == donorEvent.getEvID()) {
                        event.setSBEvent(targetEvent);
                    }
                }
            }

            // --------------- Now consider the chtln_ev table ----------------------- //        
            // Look for SBEvents that appear in chtln_ev in both donor and receiver
            deleteSql.clear();
            sql = "SELECT e1.corrsch_id,e1.ev_type FROM " + DBTableName("chtln_ev")
                    + " e1, " + DBTableName("chtln_ev") + " e2 "
                    + " WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND "
                    + " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();

            rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("corrsch_id");
                // In chtln_ev the event type is read and written as a string, unlike the
                // single-character ev_type in the other two tables.
                String evType = SB.getDBString(rs, "ev_type");

                deleteSql.add("DELETE FROM " + DBTableName("chtln_ev")
                        + " WHERE corrsch_id=" + stdID
                        + " AND ev_type=" + SB.DBString(evType)
                        + " AND ev_id=" + donorEvent.getEvID());

            }

            // Now step through the delete statements and execute them
            while (!deleteSql.isEmpty()) {
                int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
                if (nRows == 0) {
                    throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
                }
            }

            // Simply update remaining correlation events
            sql = "UPDATE " + DBTableName("chtln_ev")
                    + " SET ev_id=" + targetEvent.getEvID()
                    + " WHERE ev_id=" + donorEvent.getEvID();
            stmt.executeUpdate(modQuery(sql));

            // Finally remove donor event from dictionary
            events.deleteEvent(donorEvent.getEvID());

            updateAuditTrail("SBEVENT", "MERGE " + donorEvent + " [" + donorEvent.getEvID() + "] with " + targetEvent + " [" + targetEvent.getEvID() + "]");
            setChanged();

        }

    }

    /**
     * Whether the database type supports the SOUNDEX function.
     *
     * @return
     */
    public boolean hasSoundex() {

        switch (dbType) {
            case ORACLE:
            case MSSQLSERVER:
            case MYSQL:
            case H2:
                return true;
            default:
                return false;
        }

    }

    // ---------------------------------------------- Taxon Methods -----------------------------------------
    public Collection<Taxon> getTaxa() {
        return taxa.getTaxa();
    }

    public Collection<SBEvent> getEvents() {
        return events.getEvents();
    }

    public boolean hasTaxa() {
        // A null taxa map counts as having no taxa.
        return taxa != null ? taxa.getSize() > 0 : false;
    }

    public boolean hasTaxon(Taxon taxon) {
        return taxa.hasTaxon(taxon);
    }

    public boolean hasGenus(Genus genus) {
        return taxa.hasGenus(genus);
    }

    public Set<Taxon> getTaxa(int genID) throws SQLException {
        return taxa.getTaxa(genID);
    }

    public int getNTaxa(int genID) {
        return taxa.getNTaxa(genID);
    }

    public void matchAllTaxa(SBdb db, boolean ignoreUnknownCategories) throws SQLException {

        // This database must be disconnected and the other one connected. Any other combination
        // throws before anything is matched.
        if (isConnected() || !db.isConnected()) {
            throw new IllegalStateException("Illegal connection status in match all taxa");
        }
        taxa.matchTaxa(db, ignoreUnknownCategories);

    }

    public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {

        if (isConnected() || !db.isConnected()) {
            throw new IllegalStateException("Illegal connection status in match all genera");
        }
        taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);

    }

    @Override
    public void update(Observable o, Object arg) {

        // Passes on notifications from the taxa and events dictionaries.
        if (o == taxa) {
            setChanged();
            // With no argument, the Taxon class object is sent as the notification so observers
            // can still tell the source.
            notifyObservers((arg != null ? arg : Taxon.class));
        } else if (o == events) {
            setChanged();
            // Event notifications pass on only an SBEvent argument and otherwise send the SBEvent
            // class object.
            if (arg != null && arg instanceof SBEvent) {
                notifyObservers(arg);
            } else {
                notifyObservers(SBEvent.class);
            }
        }

    }

    /**
     * A super user (bit 64) is never restricted. A user with bit 4 set is restricted to the
     * discipline of their own user record, and everyone else is unrestricted.
     */
    public boolean restrictedToDiscID(char discID) {
        int priv = getUser().getPriv();
        if ((priv & 64) > 0) {
            return false;   // Superuser
        }
        if ((priv & 4) > 0 && discID != getUser().getDiscipline().getChar()) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as the char overload, comparing Discipline values directly.
     */
    public boolean restrictedToDiscID(Discipline discID) {
        int priv = getUser().getPriv();
        if ((priv & 64) > 0) {
            return false;   // Superuser
        }
        if ((priv & 4) > 0 && discID != getUser().getDiscipline()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, not an empty set, when no sample in any well has a donor sample type.
     */
    public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
        HashSet<String> donorTypes = null;

        Iterator<Well> it = getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            for (Sample sample : well.getSamples()) {
                if (sample.donorSampleType != null) {
                    if (donorTypes == null) {
                        donorTypes = new HashSet<>();
                    }
                    donorTypes.add(sample.donorSampleType);
                }
            }
        }

        return donorTypes;
    }

    /**
     * Reloads the environments of every interp that uses the given scheme and notifies
     * its observers.
     */
    public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {

        Iterator<Well> wit = wells.getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            Iterator<WellInterp> iit = well.getInterpIterator();
            while (iit.hasNext()) {
                WellInterp wellInterp = iit.next();
                // Schemes are matched by ID, not by reference. The break makes each interp reload
                // at most once, even if the scheme appears twice in its list.
                for (EnvScheme e : wellInterp.getEnvSchemes()) {
                    if (e.getID() == scheme.getID()) {
                        wellInterp.loadEnvs(well);
                        wellInterp.setChanged(null);

                        // Observers get the first environment interval as the argument. An interp
                        // with no intervals is reloaded but not notified.
                        IGDIntervalEnv arg = null;
                        for (Object interval : wellInterp.getEnvs()) {
                            arg = (IGDIntervalEnv) interval;
                            break;
                        }

                        if (arg != null) {
                            wellInterp.notifyObservers(arg);
                        }
                        break;
                    }
                }
            }
        }
    }

    public DBType getDBType() {
        return dbType;
    }

    public Userdef getUser() {
        return user;
    }

    public void setUser(String abr) throws SBException, SQLException {
        // Called first so that users is loaded before it is read below.
        getUsers();
        Userdef temp;
        Iterator<Userdef> it = users.values().iterator();
        while (it.hasNext()) {
            temp = it.next();
            if (temp.getAbr().equals(abr)) {
                user = temp;
                break;
            }
        }
        if (user == null) {
            throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
        }
    }

    /**
     * @return string: 'timestamp',userID at the current time.
     */
    public String getUserObjectTimestamp() throws SBException {
        if (getUser() == null) {
            throw new SBException("User not set in sbdb");
        }
        // Produces a fragment for an SQL value list: the quoted current time in SB.DBdf format, a
        // comma, then the user ID.
        String strg = "'" + SB.DBdf.format(new Date()) + "',";
        strg += getUser().getUsrID();
        return strg;
    }

    /* Accessors for workspace properties */
    public boolean needsPassword() {
        return needsPassword;
    }

    public boolean hasTVDplan() {
        return hasTVDplan;
    }

    public boolean hasEventErrRange() {
        return hasEventErrRange;
    }

    public boolean hasWellsMaster() {
        return hasWellsMaster;
    }

    public boolean hasCoresMaster() {
        return hasCoresMaster;
    }

    public boolean hasCasingMaster() {
        return hasCasingMaster;

    }

    public boolean hasSmarkMaster() {
        return hasSmarkMaster;
    }

    public boolean hasChartBlockWellID() {
        return hasChartBlockWellID;
    }

    /**
     * Any code not listed, such as 0, 28 or 30, throws rather than returning false.
     */
    public static boolean isInterpDataType(int dType) throws SBException {
        switch (dType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return false;

            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 27:
            case 29:
                return true;

            default: {
                throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
            }
        }
    }

    /* accessor for database registry properties */
    public static native String getReg(String key);

    public static native String getUReg(String key);

    public static native String getRegOption(String key);

    public static native String getURegOption(String key);

    public Taxon getTaxon(int specID) throws SQLException {
        return taxa.getTaxon(specID);
    }

    /**
     * Look up a taxon by donor string and species ID, parsing the donor string if not found.
     */
    public Taxon getTaxon(String donorString, int specID, boolean notNull) {
        // Falls back to parsing the donor string when no cached taxon matches.
        Taxon taxon = taxa.getTaxon(donorString, specID);
        if (taxon == null) {
            taxon = taxa.parse(donorString, specID, notNull);
        }

        return taxon;
    }

    public Taxon getTaxon(Taxon.Builder builder) {
        return taxa.getTaxon(builder);
    }

    public void removeTaxon(Taxon taxon) {
        taxa.removeTaxon(taxon);
    }

    // Taxon getters
    public List<Category> getCategoryList() throws SQLException {
        return taxa.getCategories();
    }

    public Category addCategory(String mnem, Discipline discID, String name, Color colour)
            throws SQLException {
        return taxa.addCategory(mnem, discID, name, colour);
    }

    public void deleteCategory(Category cat) throws SQLException, SBException {
        taxa.deleteCategory(cat);
    }

    public void updateCategory(Category cat, String abr, Discipline discID,
            String description, Color colour) throws SQLException {
        taxa.updateCategory(cat, abr, discID, description, colour);
    }

    public void loadCatGenOcc() throws SQLException {
        taxa.loadCatGenOcc();
    }

    public void setTaxonCat(int specID, String cat_mnem) {
        taxa.setTaxonCat(specID, cat_mnem);
    }

    public void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID)
            throws SQLException {
        taxa.fillCatCombo(combo, mnemOnly, discID);
    }

    /**
     * Sets current selection of combo to that defined by mnem, if any
     * 
     * @param combo JComboBox with category information
     * @param mnem String mnemonic to look for
     */
    public void setCatSelection(JComboBox combo, String mnem) {
        // Index 0 is the fallback when nothing matches. The combo must hold at least one entry,
        // because setSelectedIndex(0) on an empty model throws IllegalArgumentException.
        int selection = 0;
        for (int i = 0; i < combo.getModel().getSize(); i++) {
            String comboString = (String) combo.getModel().getElementAt(i);
            // Empty entries are skipped because splitting "" yields [""], which would otherwise
            // match an empty mnemonic.
            if (comboString.isEmpty()) {
                continue;
            }
            // Only the first space-separated token is compared. Entries must be Strings or the
            // cast fails.
            if (comboString.split(" ")[0].equals(mnem)) {
                selection = i;
                break;
            }
        }
        combo.setSelectedIndex(selection);
    }

    public Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus,
            String species, String subSpecies, Qualifier gq1, Qualifier gq2, Qualifier gq3,
            Qualifier gq4, Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4)
            throws SQLException {
        return taxa.lookupSpecies(cat_mnem, genus, subGenus, species, subSpecies, gq1, gq2,
                gq3, gq4, sq1, sq2, sq3, sq4);
    }

    public Genus[] lookupGenus(Genus.Builder genBuilder) throws SQLException {
        return taxa.lookupGenus(genBuilder);
    }

    public List<Genus> searchGenera(Genus.Builder genBuilder) throws SQLException {
        return taxa.searchGenera(genBuilder);
    }

    public void checkDeleteGenus(int genID) throws SQLException, SBException {
        taxa.checkDeleteGenus(genID);
    }

    public Taxon lookupTaxon(String alphaCode) throws SQLException {
        return taxa.lookupTaxon(alphaCode);
    }

    public void lookupTaxonLink(Taxon taxon) throws SQLException {
        taxa.lookupTaxonLink(taxon);
    }

    public Genus addGenus(Genus.Builder builder) throws SQLException {
        return taxa.addGenus(builder);
    }

    public Taxon addTaxon(Taxon.Builder builder) throws SQLException, SBPermissionException {
        return taxa.addTaxon(builder);
    }

    /**
     * Only allowed when not connected. A spec ID that already exists must describe the same taxon
     * and genus, otherwise it is treated as a duplicate.
     */
    public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem,
            int specID, String donorString) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to add Taxon to database");
        }

        Taxon taxon = taxa.get(specID);
        if (taxon == null) {
            taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
            // The donor string is set only on a newly created taxon. An existing match keeps its
            // own.
            taxon.donorString = donorString;
        } else {
            // The category is resolved onto the genus builder before the comparison, so the genus
            // test sees the same category the stored genus holds.
            Category cat = taxa.getCategory(cat_mnem);
            if (cat != null) {
                genBuilder.category(cat);
            }
            if ((!taxon.equalsBuilder(txBuilder))
                    || (!taxon.getGenus().equalsBuilder(genBuilder, false))) {
                throw new SBException("Duplicate species IDs in workspace for: "
                        + taxon.toString() + " and " + genBuilder.getName() + " "
                        + txBuilder.getName());
            }
        }
        return taxon;
    }

    public void copyLinkedTaxon(int specID) {
        taxa.copyLink(specID);
    }

    public void copyLinkedEvent(int evID) {
        events.copyLink(evID);
    }

    public Category getCategory(String mnem) throws SQLException {
        return taxa.getCategory(mnem);
    }

    public Category getSuperCat(String mnem) throws SQLException {
        return taxa.getSuperCat(mnem);
    }

    public Collection<Overlay> getOverlays() throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        return overlays.values();
    }

    public Overlay getOverlay(int ovrID) throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        return overlays.get(ovrID);
    }

    /**
     * The name match ignores case and returns the first overlay found, or null.
     */
    public Overlay getOverlay(String name) throws SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
        }
        for (Overlay overlay : overlays.values()) {
            if (overlay.getName().equalsIgnoreCase(name)) {
                return overlay;
            }
        }
        return null;
    }

    public void addOverlay(Overlay overlay) throws SBException, SQLException {
        if (overlays == null) {
            overlays = Overlay.loadAll(this);
            // The new overlay was stored by its constructor, so this first load holds it already.
            overlays.remove(overlay.getOvrID());
        }
        // Overlay IDs must be unique. put returns the previous mapping, which signals a duplicate.
        Overlay other = overlays.put(overlay.getOvrID(), overlay);
        if (other != null) {
            throw new SBException("Error putting new overlay: Over;lay ID already exists");
        }
    }

    public int getSpecType(char form, char growth) throws SQLException {

        return getSpecType(getSpecTypeStringv18(form, growth));
    }

    /**
     * A non-empty form/growth string and a sub-type are joined with '/'. For example, "F" and
     * "juv" give "F/juv". If the form/growth string is empty, "juv" alone is used.
     */
    public int getAddSpecType(char form, char growth, String speciesType)
            throws SQLException, SBException {
        String type = getSpecTypeStringv18(form, growth);
        if (speciesType != null) {
            if (!type.isEmpty()) {
                type += '/';
            }
            type += speciesType;
        }
        return getAddSpecType(type);
    }

    /**
     * @return 0 for a null or empty description, ID of exact description match, or -1 if
     *         not found
     */
    public int getSpecType(String specType) throws SQLException {
        if (specType == null || specType.length() == 0) {
            return 0;
        }
        if (specTypes == null) {
            loadSpecTypes();
        }
        Iterator<Integer> it = specTypes.keySet().iterator();
        Integer key;
        while (it.hasNext()) {
            key = it.next();
            if (specTypes.get(key).equalsIgnoreCase(specType)) {
                return key;
            }
        }
        return -1;
    }

    /**
     * The cache is loaded first so the put below never runs on a null map.
     */
    public void updateSpecType(int ID, String specType) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        String sql = "UPDATE " + DBTableName("speciestype") + " SET descr=" + SB.DBString(specType)
                + " WHERE spec_type_id=" + ID;

        try (Statement stmt = getDatabase().createStatement()) {
            stmt.executeUpdate(modQuery(sql));
        }

        specTypes.remove(ID);
        specTypes.put(ID, specType);
    }

    public void deleteSpecType(String specType) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        // An unknown description gives -1, so the DELETE matches no row and the cache removal does
        // nothing.
        int ID = getSpecType(specType);

        String sql = "DELETE FROM " + DBTableName("speciestype") + " WHERE spec_type_id=" + ID;
        Statement stmt = getDatabase().createStatement();
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        specTypes.remove(ID);
    }

    /** Clears the cached spec types. */
    public void clearSpecType() {
        specTypes = null;
    }

    /**
     * @return integer[]: [0] number of times spec type is used in taxonocc [1] number of
     *         times spec type is used in chartset occurrences
     */
    public int[] getSpecTypeUsage(String specType) throws SQLException {
        // Only positive IDs are counted, so a null, empty or unknown description gives {0, 0}.
        int iType = getSpecType(specType);
        int[] nOccs = new int[] {0, 0};
        if (iType > 0) {
            try (Statement stmt = getDatabase().createStatement()) {
                String sql = "SELECT count(spec_type_id) AS nocc FROM " + DBTableName("taxonocc")
                        + " WHERE spec_type_id=" + iType;
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    nOccs[0] = rs.getInt("nocc");
                }

                sql = "SELECT count(panel_id) as nocc FROM " + DBTableName("CHTSPECTYPE")
                        + " WHERE spec_type_id=" + iType + " GROUP BY panel_id";
                rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    nOccs[1] = rs.getInt("nocc");
                }
            }
        }

        return nOccs;
    }

    public Iterator<String> getSpecTypeIterator() throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        return specTypes.values().iterator();
    }

    public String getSpecType(int typeID) throws SQLException {
        if (specTypes == null) {
            loadSpecTypes();
        }
        return specTypes.get(typeID);
    }

    // Workspace flag properties
    public boolean useSampleTops() {
        return useSampleTops;
    }
    
    public boolean allowMultipleEnvSchemes() {
        return allowMultipleEnvSchemes;
    }

    public boolean allowCountryCase() {
        return allowCountryCase;
    }
    /**
     * Only a null or empty description makes getSpecType return 0 without loading the cache, so
     * specTypes is always loaded whenever typeID is negative here. Offline, the new ID is the
     * largest cached key plus one: keys {0, 3, 7} give 8. Key 0 is always present, so a new type
     * never gets 0.
     */
    public int getAddSpecType(String specType) throws SQLException {
        int typeID = getSpecType(specType);
        if (typeID < 0 && isConnected()) {
            typeID = nextControl("speciestype", "spec_type_id");
            String sql = "INSERT INTO " + DBTableName("speciestype")
                    + " (spec_type_id, descr) VALUES (" + typeID + "," + SB.DBString(specType)
                    + ")";
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate(modQuery(sql));
            }
            specTypes.put(typeID, specType);
        } else if (typeID < 0) {
            int max = 0, i;
            Iterator<Integer> it = specTypes.keySet().iterator();
            while (it.hasNext()) {
                i = it.next();
                if (i > max) {
                    max = i;
                }
            }
            typeID = max + 1;
            specTypes.put(typeID, specType);
        }
        return typeID;
    }

    /**
     * Fill ID and description when full database is not available but source database may
     * be connected.
     */
    public void fillSpecType(SBdb db, int specType) throws SQLException {
        // Only for an offline workspace. IDs already cached are left alone; missing ones take
        // their description from db.
        if (isConnected()) {
            throw new IllegalStateException(
                    "Attempt to fill species type in connected workspace");
        }
        if (specTypes == null) {
            try {
                loadSpecTypes();
            } catch (SQLException sql) {
                throw new RuntimeException("Unexpected SQL Exception", sql);
            }
        }
        if (specTypes.get(specType) == null) {
            specTypes.put(specType, db.getSpecType(specType));
        }
    }

    /**
     * ID 0 always maps to "<no sub-type>" in the cache. When connected, a missing row 0 is
     * inserted into the table.
     */
    private void loadSpecTypes() throws SQLException {
        specTypes = new HashMap<Integer, String>();
        if (isConnected()) {

            String sql = "SELECT spec_type_id, descr FROM " + DBTableName("speciestype");

            try (Statement stmt = connection.createStatement()) {
                ResultSet rs = stmt.executeQuery(modQuery(sql));

                while (rs.next()) {
                    specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
                }

                if (specTypes.get(0) == null) {
                    sql = "INSERT INTO " + DBTableName("speciestype")
                            + " (spec_type_id, descr) VALUES (0," + SB.DBString("<no sub-type>")
                            + ")";
                    stmt.executeUpdate(modQuery(sql));
                }
            }
        }
        // This overrides any stored description for ID 0 and also seeds the cache when offline,
        // where no query runs.
        specTypes.put(0, "<no sub-type>");
    }

    /**
     * Returns the log definitions, loading them on first use.
     */
    public Set<LogDef> getLogDefs() throws SQLException {
        if (logDef == null) {
            logDef = new HashMap<String, LogDef>();
            if (isConnected()) {
                LogDef.load(this, logDef);
            }
        }
        // Returns a copy, so callers cannot add to or remove from the cache. Offline the map
        // starts empty and is filled only through fillLogDef.
        return new HashSet<LogDef>(logDef.values());
    }

    public ArrayList<String> getLogDefAbrs() throws SQLException {
        getLogDefs();
        return new ArrayList<String>(logDef.keySet());
    }

    public LogDef getLogDef(String abr) throws SQLException {
        getLogDefs();
        // Keys are looked up in upper case.
        return logDef.get(abr != null ? abr.toUpperCase() : null);
    }

    /**
     * Fill log definition when full database is not available but source database may be
     * connected.
     */
    public void fillLogDef(LogDef toFill) throws SQLException {
        // This call also makes sure logDef is non-null before the put.
        if (getLogDef(toFill.getAbr()) == null) {
            LogDef newLD = new LogDef(toFill);
            logDef.put(newLD.getAbr(), newLD);
        }
    }

    /**
     * Only successful lookups are cached; a missing abbreviation is queried again on every call.
     * Offline, only colours stored through setCatColour are returned.
     */
    public Color getCatColour(String abr) throws SQLException {
        if (catColours == null) {
            catColours = new HashMap<String, Color>();
        }
        Color colour = catColours.get(abr);
        if (colour == null) {
            if (isConnected()) {
                try (Statement stmt = getDatabase().createStatement()) {
                    String sql = "SELECT red, green, blue FROM " + DBTableName("CATCOL")
                            + " WHERE Ucase(abr)=" + SB.DBString(abr);
                    ResultSet rs = stmt.executeQuery(modQuery(sql));
                    if (rs.next()) {
                        int r = rs.getInt("red");
                        int g = rs.getInt("green");
                        int b = rs.getInt("blue");
                        colour = new Color(r, g, b);
                        catColours.put(abr, colour);
                    }
                }
            }
        }
        return colour;
    }

    public Color getCatColour(String abr, Color defaultColor) throws SQLException {
        Color color = getCatColour(abr);
        if (color == null) {
            color = defaultColor;
        }
        return color;
    }

    /** Sets the colour for category abbreviation to colour */
    public void setCatColour(String abr, Color colour) throws SQLException {
        if (catColours == null) {
            catColours = new HashMap<String, Color>();
        }
        if (catColours.get(abr) != colour) {
            Category.storeColour(this, colour, abr);
            catColours.remove(abr);
            catColours.put(abr, colour);

            // Keeps the category object's colour in step with the cache and the stored value.
            if (getCategory(abr) != null) {
                getCategory(abr).setColour(colour);
            }
            setChanged();
            notifyObservers(colour);
        }
    }

    public TxGroupSet getTxGroupSet(int setID) throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        return sets.get(setID);
    }

    public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        return sets.values();
    }

    /**
     * Sorts a copy by TxGroupSet's natural order. The cached map is not reordered.
     */
    public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        LinkedList<TxGroupSet> list = new LinkedList<TxGroupSet>(sets.values());
        Collections.sort(list);
        return list;
    }

    /**
     * When projID is 0, global sets pass the first test, so they are returned even if
     * includeGlobal is false.
     */
    public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
        List<TxGroupSet> list = new LinkedList<TxGroupSet>();
        for (TxGroupSet set : getTxGroupSets()) {
            if (set.getProjID() == projID) {
                list.add(set);
                continue;
            }
            // project ID 0 marks a global set
            if (set.getProjID() == 0 && includeGlobal) {
                list.add(set);
            }
        }

        return list;
    }

    /**
     * The name match ignores case. A null projID matches every project, and a global set (project
     * 0) always matches. Because sets is a TreeMap, the first hit is the one with the lowest set
     * ID.
     */
    public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
        if (sets == null) {
            sets = TxGroupSet.loadAll(this);
        }
        for (TxGroupSet set : sets.values()) {
            if (set.getName().equalsIgnoreCase(name)
                    && (projID == null || set.getProjID() == 0 || set.getProjID() == projID)) {
                return set;
            }
        }
        return null;
    }

    /**
     * Get the group sets that contain a particular group.
     *
     * @param member Group that is a member of some group sets
     * @return List of group sets that have the group as a member
     * @throws SQLException
     */
    public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
        List<TxGroupSet> list = new LinkedList<>();
        for (TxGroupSet set : getTxGroupSets()) {
            // Each set's groups are loaded before its membership is tested.
            set.loadGroups();
            if (set.isGroupMember(member.getID())) {
                list.add(set);
            }
        }
        return list;
    }

    public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups,
            boolean isOrdered) throws SQLException, SBException, SBPermissionException {
        LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
        for (TxGroup group : groups) {
            groupIDs.add(group.getID());
        }
        return addTxGroupSet(name, descr, projID, groupIDs, isOrdered);
    }

    public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs,
            boolean isOrdered) throws SQLException, SBException, SBPermissionException {
        if (getTxGroupSet(name, Integer.valueOf(projID)) != null) {
            throw new SBException("Set: " + name + " already exists in project");
        }

        // ensure ID is not already in use
        int setID;
        if (isConnected()) {
            setID = nextControl("GROUPSET", "GRPSET_ID");
        } else {
            // Offline, the new ID is one more than the highest cached set ID. For example, cached
            // IDs 3, 7 and 5 give 8; an empty cache gives 1.
            int maxID = 0;
            Iterator<TxGroupSet> it = sets.values().iterator();
            while (it.hasNext()) {
                TxGroupSet s = it.next();
                if (s.getID() > maxID) {
                    maxID = s.getID();
                }
            }
            setID = ++maxID;
        }
        TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
        // Ensures the set cache is loaded before the new set is put into it.
        getTxGroupSets();
        sets.put(setID, set);
        setChanged();
        return set;
    }

    public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
        // The audit text is built before deletion so it records the name, ID and size the set had.
        String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
        set.delete();
        sets.remove(set.getID());
        updateAuditTrail("TXGROUPSET", action);
    }

    /**
     * Load selected transcription group into cache if needed.
     *
     * @param groupID Transcription group ID
     * @return Group corresponding to ID
     * @throws java.sql.SQLException
     */
    public TxGroup getTxGroup(int groupID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        return txGroups.get(groupID);
    }

    /**
     * Get a group with the selected name from any project.
     *
     * @param name Name of transcription group to find
     * @return First group with the selected name or null if none exists.
     * @throws SQLException
     */
    public TxGroup getTxGroup(String name) throws SQLException {
        return getTxGroup(name, (Integer) null);
    }

    /**
     * Get a group with the selected name.If specified a group from the specified
     * project is acceptable.
     *
     * @param name Name of transcription group to find
     * @param projID Either null for any project or the ID of a project.
     * Any group from the specified project or the global section is allowed.
     * @return First suitable group with the selected name or null if none exists.
     * @throws SQLException
     */
    public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // Name matching ignores case. A global group (projID 0) matches any project. Because
        // HashMap iteration order is unspecified, the group returned when several match is not
        // fixed.
        for (TxGroup group : txGroups.values()) {
            if (group.getName().equalsIgnoreCase(name) && (projID == null || group.getProjID() == 0
                    || group.getProjID() == projID)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Is the name allowed for a new transcription group? The name conflicts
     * with a global group of the same name or with a group of the same name in
     * the given project; for the global section (projID 0) any group of the
     * same name conflicts.
     *
     * @param name The proposed group name
     * @param projID The current project ID, may be 0 for global
     * @return The text of the name conflict or null if group name OK
     * @throws java.sql.SQLException
     */
    public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // For projID 0, a same-named group in any project conflicts. Otherwise only global groups
        // and groups in the same project conflict.
        for (TxGroup group : txGroups.values()) {
            if (group.getName().equalsIgnoreCase(name)
                    && (projID == 0 || group.getProjID() == 0 || group.getProjID() == projID)) {
                if (group.getProjID() > 0) {
                    return "A group of this name exists in project " + getProject(group.getProjID()).getName();
                } else {
                    return "A global group of this name already exists";
                }
            }
        }
        return null;
    }

    public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
        return getTxGroupTaxa(group, true);
    }

    /**
     * Get collection of SB taxa corresponding to all of the spec_ids in a group.
     *
     * @param group The group to translate
     * @param includeGenera If false, taxa whose genus is a member of the group are left out
     * @return The taxa
     * @throws SQLException
     */
    public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
        // Not a forced load, so the cached spec IDs may be stale. A missing taxon triggers one
        // forced reload and a restart with an emptied result. A second miss throws
        // IllegalStateException.
        group.load();   // ensure loaded from database, but beware of concurrency
        boolean reloaded = false;
        // TreeSet drops duplicates and returns taxa in their natural order.
        TreeSet<Taxon> set = new TreeSet<>(); // output list of taxa
        reload: while (true) {
            for (Integer i : group.getSpecIDs()) {
                Taxon t = getTaxon(i);
                if (t == null) {
                    if (!reloaded) {
                        // reload the group once and start over before giving up
                        group.load(true);
                        set.clear();
                        reloaded = true;
                        continue reload;
                    }
                    throw new IllegalStateException("Attempt to load null taxon from specID: " + i
                            + " in getTxGroupTaxa");
                }
                set.add(t);
            }
            // Removes any taxon whose genus ID is itself listed in the group's genera.
            if (!includeGenera) {
                Set<Integer> genIDs = group.getGenIDs();
                Iterator<Taxon> it = set.iterator();
                while (it.hasNext()) {
                    Taxon taxon = it.next();
                    if (genIDs.contains(taxon.getGenID())) {
                        it.remove();
                    }
                }
            }
            return set;
        }
    }

    /**
     * Get collection of SB genera corresponding to all of the genIDs in a group.
     * Any species specIDs are ignored.
     *
     * @param group The group to translate
     * @return SB genera
     * @throws SQLException
     */
    public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
        group.load();   // ensure loaded from database
        TreeSet<Genus> set = new TreeSet<>(); // output set of genera
        for (Integer i : group.getGenIDs()) {
            set.add(taxa.getGenus(i));
        }
        return set;
    }

    Genus getGenus(int genID) throws SQLException {
        return taxa.getGenus(genID);
    }

    /**
     * Insert all of the taxa in a well (for a particular analysis) into a group.
     *
     * @param group Group to modify
     * @param well Well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst String with abbreviation of analyst, or null or empty
     * for all analysts.
     * @throws SQLException
     * @throws SBException
     */
    public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst) throws SQLException, SBException,
            SBPermissionException {
        List<Taxon> toAdd = new LinkedList<>();
        // Covers the whole well. Taxa already in the group are skipped, and addTaxa is called only
        // when something is new.
        List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
        for (int specID : wellTaxa) {
            if (!group.isMember(specID, 0)) {
                toAdd.add(getTaxon(specID));
            }
        }
        if (toAdd.size() > 0) {
            group.addTaxa(toAdd);
        }
    }

    /**
     * Get a list of all taxa in a well (for a particular analysis). Note that the
     * taxa are found simply by inspecting the taxon abundances for the
     * analysis.
     *
     * @param well The well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst Abbreviation of analyst who did the well analysis, may be
     * null or empty to disregard analyst.
     * @return List of taxa in this well and analysis
     * @throws SQLException
     * @throws SBException
     */
    public List<Taxon> getWellTaxa(Well well, char discID, String analyst) throws SQLException, SBException {
        return getWellTaxa(well, discID, analyst, null, null);
    }

    /**
     * Get a list of taxa in a well (for a particular analysis) from a subinterval
     * of a well defined by top and base samples.
     *
     * @param well Well to search for taxa
     * @param discID Discipline ID for analysis
     * @param analyst Abbreviation of analyst who did the well analysis, may be
     * null or empty to disregard analyst.
     * @param topSample Top sample of sub-interval or null for well start
     * @param baseSample Base sample of sub-interval or null for well end
     * @return List of taxa in this well and analysis
     * @throws SQLException
     * @throws SBException
     */
    public List<Taxon> getWellTaxa(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
            throws SQLException, SBException {
        List<Taxon> wellTaxa = new LinkedList<>();
        List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
        for (int specID : wellSpecID) {
            wellTaxa.add(getTaxon(specID));
        }
        return wellTaxa;
    }

    /**
     * Notify the loaded group sets that contain a group that the group has been
     * updated.
     *
     * @param updatedGrpID Group ID for the group that has changed
     */
    void notifyTxGroupUpdate(int updatedGrpID) {
        // Does nothing until both the group cache and the set cache are loaded.
        if (txGroups == null) {
            return;
        }
        TxGroup updated = txGroups.get(updatedGrpID);
        if (sets == null) { // has not been loaded
            return;
        }
        for (TxGroupSet set : sets.values()) {
            // Only loaded sets are told about the update.
            if (set.isLoaded()) {
                if (set.isGroupMember(updatedGrpID)) {
                    set.groupUpdated(updated);
                }
            }
        }
    }

    /**
     * Get taxa with images, if any. Search TXIMAGE and TAXONOCC.
     *
     * @return List of taxa or empty
     * @throws SQLException
     */
    public List<Taxon> getTaxaWithImages() throws SQLException {
        // Taxa from TXIMAGE come first, followed by taxa that appear only in TAXONOCC with an
        // image set. Duplicates are detected with the list's contains, which relies on Taxon
        // equality.
        String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TXIMAGE");
        Statement stmt = getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            List<Taxon> imageTaxa = new LinkedList<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                imageTaxa.add(getTaxon(specID));
            }

            sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " WHERE image_set_id IS NOT NULL";
            // Reusing the statement closes the first result set, which has already been fully read
            // at this point.
            ResultSet rs2 = stmt.executeQuery(modQuery(sql));
            while (rs2.next()) {
                int specID = rs2.getInt("spec_id");
                Taxon t = getTaxon(specID);
                if (!imageTaxa.contains(t)) {
                    imageTaxa.add(t);
                }
            }
            return imageTaxa;
        } finally {
            stmt.close();
        }
    }

    /**
     * Get a list of taxon specIDs of all taxa in a well for a particular analysis.
     * Note that the taxa are found simply by inspecting the taxon abundances for
     * the analysis.
     *
     * @param well The well to search for taxa
     * @param discID Discipline ID for analysis
     * @return List of species IDs for taxa in this well and analysis
     * @param analyst Abbreviation of analyst who did the well analysis, or null or empty for all
     * @param topSample The upper interval or null for well start
     * @param baseSample The lower interval or null for well base
     * @throws SBException
     */
    private List<Integer> getWellSpecIDs(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
            throws SQLException, SBException {
        // The SAMPLES table is joined only when a top or base bound is given. Both bounds are
        // inclusive. Rows whose compared depth is NULL fail the comparison and are left out.
        String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " f, " + DBTableName("ANALY_HDR")
                + " h";

        if ((topSample != null) || (baseSample != null)) {
            sql += "," + DBTableName("SAMPLES") + " s";
        }
        sql += " WHERE f.well_id=" + well.getWellID();
        sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id=" + SB.DBChar(discID);
        // A null or empty analyst means no analyst filter. Otherwise the analyst abbreviation is
        // translated to a user ID for the match.
        if ((analyst != null) && (analyst.length() > 0)) {
            sql += " AND h.analyst=" + getUserID(analyst);
        }

        if ((topSample != null) || (baseSample != null)) {
            sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
        }

        // samples must have depths to use in selection
        if (topSample != null) {
            // useSampleTops chooses which sample depth column is compared, and the same column is
            // used for both bounds. For example, bounds at depths 1000 and 1500 keep samples whose
            // compared depth is from 1000 to 1500.
            if (useSampleTops) {
                sql += " AND s.top_depth >=" + topSample.getDepth();
            } else {
                sql += " AND s.base_depth >=" + topSample.getDepth();
            }
        }
        if (baseSample != null) {
            if (useSampleTops) {
                sql += " AND s.top_depth <=" + baseSample.getDepth();
            } else {
                sql += " AND s.base_depth <=" + baseSample.getDepth();
            }
        }
        // Closing the statement also closes its result set.
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            List<Integer> wellTaxa = new LinkedList<>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                wellTaxa.add(specID);
            }
            return wellTaxa;
        }
    }

    /**
     * Delete a transcription group, remove it from the cache and record the
     * deletion in the audit trail.
     *
     * @param group group to delete
     * @throws SQLException
     * @throws SBPermissionException if transaction is denied
     * @throws SBException
     */
    public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
        // The audit text is captured before deletion, while the group's name and size still hold.
        String audit = "DELETE " + group.getName() + " [" + group.getID() + "] (size: " + group.getSize() + ")";
        group.delete();
        txGroups.remove(Integer.valueOf(group.getID()));
        updateAuditTrail("TXGROUP", audit);
        setChanged();
        notifyObservers(group);
    }

    /**
     * Copy a transcription group from a WorkSession to this database in the
     * given project and link the WorkSession group to the copy.
     *
     * @param ws WorkSession to read group from
     * @param wsGroup Transcription group to copy
     * @param dbProjID The project for the new group
     * @return Copied transcription group
     * @throws java.sql.SQLException
     * @throws SBException
     * @throws SBPermissionException if disallowed by current session
     */
    public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID) throws SQLException, SBException,
            SBPermissionException {
        // The link is set before updateStatus so the status reflects it. Only then is the copy
        // cached and announced.
        TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
        wsGroup.setLink(dbGroup);
        wsGroup.updateStatus();  // get new status after link
        putTxGroup(dbGroup);
        setChanged();
        notifyObservers(dbGroup);
        return dbGroup;
    }

    /**
     * Create a transcription group and add it to the cache.
     *
     * @param name Group name
     * @param abr Group abbreviation
     * @param groupID positive to specify ID, otherwise a new ID is assigned
     * @param projID Valid project or 0 for the global section
     * @return New group
     * @throws java.sql.SQLException
     * @throws SBException if the group name is already in use
     * @throws SBPermissionException
     */
    public TxGroup addTxGroup(String name, String abr, int groupID, int projID) throws SQLException, SBException,
            SBPermissionException {
        // The name is checked before an ID is allocated, so a rejected name consumes no control
        // number.
        if (isTxGroupNameAllowed(name, projID) != null) {
            throw new SBException("Group name '" + name + "' already in use");
        }
        int ID;
        // A positive groupID is used as given. Otherwise the database control supplies the ID when
        // connected, or a local ID is used when offline.
        if (groupID > 0) {
            ID = groupID;
        } else if (isConnected()) {
            ID = TxGroup.nextControl(this);
        } else {
            ID = nextTxGroupID();
        }

        TxGroup group = new TxGroup(this, name, abr, ID, projID);
        putTxGroup(group);
        setChanged();
        notifyObservers(group);
        return group;
    }

    /**
     * Creates an empty cache without reading the database.
     */
    private void putTxGroup(TxGroup group) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
        }
        txGroups.put(group.getID(), group);
    }

    /**
     * Get all transcription groups in the database.
     *
     * @return All cached groups
     * @throws SQLException
     */
    public Collection<TxGroup> getTxGroups() throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // Returns the live values view of the cache, not a copy.
        return txGroups.values();
    }

    /**
     * Get collection of all transcription groups associated with a particular
     * project.
     *
     * @param projID ID of project, or null for all projects
     * @param includeGlobal Include global groups in output
     * @return Filtered groups
     * @throws SQLException
     */
    public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
        if (txGroups == null) {
            txGroups = new HashMap<>();
            if (isConnected()) {
                TxGroup.load(this, txGroups);
            }
        }
        // A null projID returns the live cache view. Otherwise the result is a new list, and
        // global groups are included only when includeGlobal is true.
        if (projID == null) {
            return txGroups.values();
        }
        List<TxGroup> list = new LinkedList<>();
        for (TxGroup group : txGroups.values()) {
            if (group.getProjID() == projID) {
                list.add(group);
            } else if (group.getProjID() == 0 && includeGlobal) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * Get list of groups in database, sorted.
     *
     * @return Sorted groups
     * @throws SQLException
     */
    public List<TxGroup> getTxGroupsSorted() throws SQLException {
        // Sorts a copy, so the cache itself is not reordered.
        List<TxGroup> groups = new LinkedList<>(getTxGroups());
        Collections.sort(groups);
        return groups;
    }

    /**
     * Cached interpretation header records, loaded if needed.
     *
     * @return cache
     * @throws java.sql.SQLException
     */
    HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
        if (interpHdrs == null) {
            loadInterps();
        }
        return interpHdrs;
    }

    /**
     * Get the sorted list of environmental schemes, loading them if needed.
     *
     * @return List of schemes found or empty
     * @throws java.sql.SQLException
     */
    public List<EnvScheme> getEnvSchemes() throws SQLException {
        if (envSchemes == null) {
            envSchemes = new HashMap<>();
            if (isConnected()) {
                EnvScheme.loadAll(this, envSchemes);
            }
        }
        // Returns a new sorted list on each call, leaving the cache map unchanged.
        List<EnvScheme> list = new LinkedList<>(envSchemes.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Add a new environmental scheme. The scheme is stored if the database is
     * connected.
     *
     * @param scheme
     * @throws SBException if scheme name already exists
     * @throws java.sql.SQLException
     * @throws SBPermissionException if disallowed by current session
     */
    public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
        // Loads the cache first. Scheme names are compared case-sensitively, unlike group names.
        getEnvSchemes();
        for (EnvScheme e : envSchemes.values()) {
            if (e.getName().equals(scheme.getName())) {
                throw new SBException("New scheme name is not unique");
            }
        }
        // The scheme is stored before it is cached, so a failed store leaves the cache unchanged.
        if (isConnected()) {
            scheme.store();
        }
        envSchemes.put(scheme.getID(), scheme);
        setChanged();
        notifyObservers(scheme);
    }

    /**
     * Update the cached environmental schemes based on the last update time of the
     * database.
     *
     * @param stmt
     * @throws SQLException
     * @throws SBException
     */
    void refreshEnvSchemes(Statement stmt) throws SQLException, SBException {
        // Does nothing if the environmental scheme cache was never loaded. For each database row,
        // a cached scheme with a newer timestamp is reloaded in place, so objects already held
        // elsewhere see the change. A row not in the cache is loaded and added. A row whose
        // updated value is null never triggers a reload.
        if (envSchemes != null) {
            String sql = "SELECT envsch_id,updated ";
            sql += " FROM " + DBTableName("env_sch");
            sql = modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);
            EnvScheme notifier = null;
            HashSet<Integer> keys = new HashSet<>();
            while (rs.next()) {
                int key = rs.getInt("envsch_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (EnvScheme a : envSchemes.values()) {
                    if (a.getID() == key) {
                        found = true;
                        if (time != null && time.after(a.getUpdated())) {
                            EnvScheme.load(this, key, a); // update existing scheme
                            notifier = a;
                        }
                        break;
                    }
                }
                if (!found) {
                    notifier = EnvScheme.load(this, key, null);
                    envSchemes.put(notifier.getID(), notifier);
                }
            }
            // After the loop every database key is in the cache, so the cache is larger than the
            // key set exactly when some cached scheme was deleted. For example, with keys {1,2}
            // and cached {1,2,5}, scheme 5 is removed.
            if (keys.size() < envSchemes.size()) { // possible deletion
                Iterator<EnvScheme> it = envSchemes.values().iterator();
                while (it.hasNext()) {
                    EnvScheme a = it.next();
                    if (!keys.contains(a.getID())) { // ID not in database, remove
                        it.remove();
                        notifier = a;
                    }
                }
            }
            // When several schemes change, observers receive only the last one as the argument.
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }

    /**
     * Set the name of the local folder containing images.
     *
     * @param imageFolder Full path of folder
     */
    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }

    /**
     * Get the name of the local folder containing images. The setting is read
     * from the database preferences. A null value is returned if there is no
     * database connection or the preference is not found.
     *
     * @return The preferred folder location of images or null
     * @throws java.sql.SQLException
     */
    public String getImageFolder() throws SQLException {
        // An empty string records that the folder was already looked up and none was found, so the
        // preference is read only once. Setting null forces a new read.
        if (imageFolder == null) {
            if (isConnected()) {
                imageFolder = getDatabasePref("imagefolder");
                if (imageFolder == null) {
                    imageFolder = "";
                }
            } else {
                imageFolder = "";
            }
        }
        // Both "no folder" cases are reported to callers as null.
        return imageFolder.isEmpty() ? null : imageFolder;
    }

    /**
     * Load the selected image from the database if needed.
     *
     * @param imageID Image ID
     * @return SBImage corresponding to imageID
     * @throws java.sql.SQLException
     */
    public SBImage getImage(int imageID) throws SQLException {
        SBImage image;
        // Builds and caches the image only on first request for this ID.
        if ((image = images.get(imageID)) == null) {
            image = new SBImage(this, imageID);
            images.put(imageID, image);
        }
        return image;
    }

    /**
     * Delete an image from the database and the image cache.
     *
     * @param imageID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public void deleteImage(int imageID) throws SQLException, SBException {
        SBImage image;
        // An image that is not cached is constructed so that it can be deleted.
        if ((image = images.get(imageID)) == null) {
            image = new SBImage(this, imageID);
        }
        if (image != null) {
            image.delete();
            images.remove(imageID);
        }
    }

    /**
     * Replaces any cached image that has the same ID.
     */
    void putImage(SBImage image) {
        images.put(image.getImageID(), image);
    }

    /**
     * Clear all images from the image cache.
     */
    public void clearImageCache() {
        images.clear();
    }

    /**
     * Get abundance schemes from the connected database, or initialize them
     * ready to load. If this database is not connected, empty scheme group
     * will be set up and returned.
     *
     * @return List of all schemes for this database
     * @throws SQLException
     */
    public List<AbnScheme> getAbnSchemes() throws SQLException {
        if (abnSchemes == null) {
            abnSchemes = new LinkedList<>();
            if (isConnected()) {
                AbnScheme.loadAll(this, abnSchemes);
            }
        }
        return abnSchemes;
    }

    public void addAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
        // Stores the scheme before adding it. The list is re-sorted after every addition.
        getAbnSchemes();  // gets abnSchemes cache
        if (isConnected()) {
            scheme.store(this);
        }
        abnSchemes.add(scheme);
        Collections.sort(abnSchemes);
    }

    /**
     * Update the cached abundance schemes based on the last update time of the
     * database.
     *
     * @param stmt
     * @throws SQLException
     * @throws SBException
     */
    void refreshAbnSchemes(Statement stmt)
            throws SQLException, SBException {
        // Unlike environmental schemes, a scheme new in the database is not added to this cache
        // here; it only marks the database as changed. The deletion scan runs only when the
        // database has fewer rows than the cache.
        if (abnSchemes != null) {
            String sql = "SELECT scheme_id,updated ";
            sql += " FROM " + DBTableName("abnschme");
            sql = modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);
            boolean doNotify = false;
            HashSet<Integer> keys = new HashSet<>();
            while (rs.next()) {
                int key = rs.getInt("scheme_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (AbnScheme a : abnSchemes) {
                    if (a.getID() == key) {
                        found = true;
                        if (time != null && time.after(a.getUpdated())) {
                            // The cached object is updated from a freshly built scheme rather than
                            // replaced, so references to it stay valid.
                            AbnScheme scheme = new AbnScheme(this, key);
                            a.copy(scheme); // update existing scheme
                            doNotify = true;
                        }
                        break;
                    }
                }
                if (!found) {
                    doNotify = true; // alert to new scheme
                }
            }
            if (keys.size() < abnSchemes.size()) { // possible deletion
                Iterator<AbnScheme> it = abnSchemes.iterator();
                while (it.hasNext()) {
                    AbnScheme a = it.next();
                    if (!keys.contains(a.getID())) { // ID not in database, remove
                        it.remove();
                        doNotify = true;
                    }
                }
            }
            // Marks the change but does not notify observers here.
            if (doNotify) {
                setChanged();
            }
        }
    }

    public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
        // The entries are deleted before the scheme itself. Cache removal and the audit record
        // happen only after both deletes succeed.
        scheme.deleteEntries();
        scheme.delete();
        envSchemes.remove(scheme.getID());
        updateAuditTrail("ENVSCH", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
    }

    /**
     * The database delete and audit happen only when connected, while cache removal always
     * happens. When connected, an unknown type throws only after the delete and audit have been
     * done.
     */
    public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
        if (isConnected()) {
            scheme.delete();
            String action = "DELETE " + scheme.getName() + " [" + scheme.getID() + "] (type: "
                    + IGDInterval.getIGDName(scheme.getIGDType()) + ")";
            updateAuditTrail("IGDSCH", action);
        }
        // The type codes 2, 3, 4, 10 and 26 each select one scheme cache.
        switch (scheme.getIGDType()) {
            case 2: // lithostratigraphic
                lstratSchemes.remove(scheme.getID());
                break;
            case 3: // chronologic
                chronoSchemes.remove(scheme.getID());
                break;
            case 4: // biozone
                biozoneSchemes.remove(scheme.getID());
                break;
            case 10: // sequence stratigraphic
                sequenceSchemes.remove(scheme.getID());
                break;
            case 26: // magnetostratigraphic
                magnetoSchemes.remove(scheme.getID());
                break;
            default:
                throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: " + scheme.getIGDType());
        }
        setChanged();
        notifyObservers(scheme);
    }

    public IGDScheme addIGDScheme(IGDScheme scheme) throws SQLException, SBException {
        // A scheme whose getSchID is not positive is rejected before any cache is touched.
        if (scheme.getSchID() <= 0) {
            throw new IllegalArgumentException("Attempt to add scheme with ID " + scheme.getSchID());
        }
        // Loads this type's cache so the new scheme goes into a populated map. An unknown type
        // here throws SBException, while deleteIGDScheme throws IllegalArgumentException.
        getIGDSchemes(scheme.getIGDType()); // ensure the scheme cache is loaded
        switch (scheme.getIGDType()) {
            case 2: // lithostratigraphic
                lstratSchemes.put(scheme.getID(), scheme);
                break;
            case 3: // chronologic
                chronoSchemes.put(scheme.getID(), scheme);
                break;
            case 4: // biozone
                biozoneSchemes.put(scheme.getID(), scheme);
                break;
            case 10: // sequence stratigraphic
                sequenceSchemes.put(scheme.getID(), scheme);
                break;
            case 26: // magnetostratigraphic
                magnetoSchemes.put(scheme.getID(), scheme);
                break;
            default:
                throw new SBException("Cannot add new scheme '" + scheme.toString() + "', unknown IGD type: "
                        + scheme.getIGDType());
        }
        setChanged();
        notifyObservers(scheme);
        return scheme;
    }

        /**
         * creates a new workspace scheme of the given type with the given name
         */
        public IGDScheme addIGDScheme(int igdType, String name) throws SQLException, SBException
        {
            // Workspace schemes only: a connected database is expected to issue scheme IDs itself,
            // so this path refuses to run there.
            if (this.isConnected())
                throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");

            // The new ID is searched across all five IGD scheme maps, so chrono, lithostrat,
            // biozone, sequence and magneto schemes share one ID space in the workspace.
            int schID = 1;

            schID = this.findMaxID(schID, chronoSchemes);
            schID = this.findMaxID(schID, lstratSchemes);
            schID = this.findMaxID(schID, biozoneSchemes);
            schID = this.findMaxID(schID, sequenceSchemes);
            schID = this.findMaxID(schID, magnetoSchemes);

            // Only type 4 gets a discipline and only type 10 gets a sequence type; every other
            // type passes null for both.
            IGDScheme scheme = new IGDScheme(this, igdType, name,
                igdType == 4 ? Discipline.MICRO : null,
                    igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);

            scheme.setSchID(schID);
            return this.addIGDScheme(scheme);
        }


        /**
         * Replaces all references in a well to 'donor' abnScheme
         * with 'target' scheme, and updates audit trails.
         */
        public void mergeAbnScheme(AbnScheme target, AbnScheme donor) throws SQLException, SBException, SBPermissionException
        {
            // The donor is merged into the target before it leaves the list, and abnSchemes must
            // already be loaded here, since this method does not load it.
            target.merge(donor);
            abnSchemes.remove(donor);

            Well well;
            Iterator<Well> it = this.getWellIterator();
            Iterator<AnalystHeader> itra;
            AnalystHeader h;
            while(it.hasNext())
            {
                well = it.next();

                itra = well.getAnalystHeaderIterator();
                while(itra.hasNext())
                {
                    h = itra.next();

                    // Every analyst header in every well is checked, so no header keeps pointing
                    // at the removed donor ID.
                    if(h.getAbnSchID() == donor.getID())
                        h.replaceAbnScheme(target.getID());
                }
            }

            this.updateAuditTrail("ABNSCHEME",  "MERGE " + donor + " [" + donor.getID() + "] with " + target + " [" + target.getID() + "]");
        }
        /**
	 * @return a set of synonymy schemes registered
         */
	public Collection<SynonymScheme> getSynSchemes() throws SQLException
        {
            // Synonym schemes load once and stay cached; later database additions are not seen
            // through this map.
            if(synSch == null)
                    synSch = SynonymScheme.getSchemes(this);
            
            return synSch.values();
	}
        
        /**
         * @return the synonym scheme with the given ID
         */
        public SynonymScheme getSynSch(int schID) throws SQLException
        {
            if(synSch == null)
                synSch = SynonymScheme.getSchemes(this);
            
            return synSch.get(schID);
        }
        
        /**
         * @return the default abundance scheme.
         * Loads schemes if they have not been already
         */
        public AbnScheme getDefaultAbnScheme() throws SQLException
        {
            // Called only for its side effect of filling abnSchemes; the return value is not
            // needed.
            this.getAbnSchemes();
            AbnScheme abnScheme = AbnScheme.getDefault(this, abnSchemes);
            return (abnScheme);
        }

        /**
         * @return the specified abun scheme
         */
        public AbnScheme getAbnScheme(int abnSchID, boolean load) throws SQLException
        {
            this.getAbnSchemes();
            if (load)
                AbnScheme.loadAll(this, abnSchemes);
            // Linear scan by ID; null when no scheme matches.
            for(AbnScheme abnScheme : abnSchemes)
            {
                if(abnScheme.getID() == abnSchID)
                    return (abnScheme);
            }
            return (null);
        }

        public AbnScheme getAbnScheme(Well well, int analyID, boolean useDefault) throws SQLException, SBException
        {
            AnalystHeader header = well.getAnalystHeader(analyID, true);
            // A header's own scheme wins; the default is used only when the analysis has no header
            // and useDefault is set.
            if (header != null)
                return this.getAbnScheme(header.getAbnSchID(), true);

            if (useDefault)
                return this.getDefaultAbnScheme();

            return null;
        }

        /**
         * @return a list of all image sets associated with the specified taxon, including those not
         * connected to specific occurrences.
         */
        public LinkedList<TaxonWellImage> getTaxonImages(Taxon taxon) throws SQLException, SBException
        {
            LinkedList<TaxonWellImage> list = new LinkedList<>();
            ResultSet rs;
            String sql;

            if(this.isConnected())
            {
                // Both queries share one Statement; running the second query closes the first
                // ResultSet, so the first loop must finish before it.
                try (Statement stmt = this.getDatabase().createStatement()) {
                    // First, add in the images that are attached to the species in the taxonomy table
                    sql = "SELECT image_set_id, type FROM " + this.DBTableName("TXIMAGE") +
                          " WHERE spec_id=" + taxon.getSpecID() + " ORDER BY type DESC";
                    rs = stmt.executeQuery(this.modQuery(sql));
                    while(rs.next()) {
                        int imageSetID = rs.getInt("image_set_id");
                        TaxonWellImage item = new TaxonWellImage();
                        
                        item.well = null;
                        item.sample = null;
                        item.smpdtl = null;
                        item.imageSet = new ImageSet(this, imageSetID);                   
                        item.isType = (SB.getDBChar(rs, "type") == 'Y');

                        list.add(item);
                    }

                    // Now get all of the occurrence-level images
                    sql =   "SELECT well_id,samp_id,analy_id,image_set_id" +
                            " FROM " + this.DBTableName("TAXONOCC") +
                            " WHERE spec_id=" + taxon.getSpecID() +
                            " AND image_set_id IS NOT NULL";
                    rs = stmt.executeQuery(this.modQuery(sql));
                    while(rs.next()) {
                        int wellID, sampID, analyID, imageSetID;

                        wellID = rs.getInt("well_id");
                        sampID = rs.getInt("samp_id");
                        analyID = rs.getInt("analy_id");
                        imageSetID = rs.getInt("image_set_id");

                        // An image set found at occurrence level replaces the taxon-level entry
                        // with the same set ID, keeping that entry's type flag.
                        TaxonWellImage item = new TaxonWellImage();
                        item.well = this.getWell(wellID);
                        // Samples not yet in memory are loaded one at a time rather than loading
                        // the whole well.
                        if (item.well.hasSamplesLoaded())
                            item.sample = item.well.getSample(sampID);
                        else
                            item.sample = Sample.load(this, wellID, sampID, item.well.getSectionType(), null);
                        item.smpdtl = item.sample.getSmpdtl(analyID);
                        // An analysis missing from the sample gets a fresh Smpdtl, so item.smpdtl
                        // is never null for occurrence images.
                        if (item.smpdtl == null)
                            item.smpdtl = new Smpdtl(this, wellID, item.sample, item.well.getAnalystHeader(analyID, true));

                        item.imageSet = new ImageSet(this, imageSetID);

                        for (TaxonWellImage twi : list) {
                            if (twi.imageSet.getID() == item.imageSet.getID()) {
                                if (twi.isType)
                                    item.isType = true;

                                // Removing inside the for-each is followed at once by break, so
                                // the iterator is never advanced after the change.
                                list.remove(twi);
                                break;
                            }
                        }

                        list.add(item);
                    }
                }

                ImageSet unreferenced = taxon.getUnreferencedImages();
                // Unreferenced images are added only when the set holds at least one image, and
                // they are always flagged as type.
                if (unreferenced != null && unreferenced.getSize(false) > 0)
                {
                    TaxonWellImage item = new TaxonWellImage();
                    item.imageSet = unreferenced;
                    item.isType = true;
                    list.add(item);
                }
            }
            else
            {
                // Pull all image sets that there exists some reference to within the
                // model.

                // First go through the image sets attached directly to the species in the workspace.
                if (taxon.getWsImageSets() != null)
                {
                    for (ImageSet set : taxon.getWsImageSets())
                    {
                        TaxonWellImage item = new TaxonWellImage();
                        item.well = null;
                        item.sample = null;
                        item.smpdtl = null;
                        item.imageSet = set;
                        list.add(item);
                    }
                }

                // Now run through all of the taxa occurrence lists and pull image sets attached at the occurrence level. This
                // requires iterating through ALL the wells!

                for (Iterator<Well> itWell = this.getWellIterator(); itWell.hasNext(); ) {
                    Well well = itWell.next();
                    for (Iterator<Sample> itSample = well.getSamples().iterator(); itSample.hasNext();) {
                        Sample sample = itSample.next();
                        for (Iterator<Smpdtl> smpdtlIterator = sample.getAnalyses().iterator(); smpdtlIterator.hasNext();) {
                            Smpdtl smpdtl = smpdtlIterator.next();

                            // Test whether this smpdtl has an occurrence of the specified taxon.
                            // If so then check to see if that occurrence includes an image set.
                            if (smpdtl.hasSpecies(taxon.getSpecID()))
                            {
                                for (Iterator<TaxonOcc> it = smpdtl.getOccurIterator(); it.hasNext(); )
                                {
                                    TaxonOcc occ = it.next();
                                    if (occ.getSpecID() == taxon.getSpecID() && occ.getImageSet() != null && occ.getImageSet().getSize() > 0)
                                    {
                                        TaxonWellImage item = new TaxonWellImage();
                                        item.well = well;
                                        item.sample = sample;
                                        item.smpdtl = smpdtl;
                                        item.imageSet = occ.getImageSet();

                                        list.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return (list);
        }

        /**
         * Delete the specified Abn scheme from memory and the database (as appropriate).
         */
        public void deleteAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException
        {
            // The scheme is deleted first; if that throws, the in-memory list and audit trail stay
            // unchanged.
            scheme.delete();
            abnSchemes.remove(scheme);
            this.updateAuditTrail("ABNSCHEME",  "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
        }


    public boolean hasEvents() {
        return events.hasEvents();
    }

    public SBEvent getSBEvent(int evID) throws SQLException {
        return events.getEvent(evID);
    }

    public SBEvent getSBEvent(String evName) throws SQLException, SBException
    {
        return events.getEvent(evName, 0, null, null);
    }

    public SBEvent getSBEvent(String evName, boolean single) throws SQLException {
            return events.getEvent(evName, 0, single, null);
    }


    public SBEvent getSBEventGenerate(int specID) throws SQLException
    {
        SBEvent event = this.events.getEvent(null, specID, false, true);
        if (event != null && event.isGenerate())
            return event;
        return null;
    }

    public List<SBEvent> getSBEvents(int specID) throws SQLException
    {
        // With synschID 0 the preferred-term lookup is skipped, and any SBException is rethrown
        // unchecked.
        try {
            return getSBEvents(specID, 0);
        } catch (SBException e) {
            throw new IllegalStateException("This should never be thrown", e);
        }
    }


    public List<SBEvent> getSBEvents(int specID, int synschID) throws SQLException, SBException
    {
        if (synschID > 0)
        {
            Taxon preferred = getPreferredTerm(synschID, specID);
            if (preferred != null)
            {
                // Events of the preferred term come first, followed by the taxon's own events.
                List<SBEvent> list = new ArrayList<>();
                list.addAll(events.getEvents(preferred.getSpecID()));
                list.addAll(events.getEvents(specID));
                return list;
            }

        }
        return events.getEvents(specID);
    }


    public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException
    {
        return this.getSBEvents(loadAll, null);
    }


    public List<SBEvent> getSBEvents(boolean loadAll, Project project) throws SQLException
    {
        // A project ID of 0 loads and returns events across all projects.
        if (loadAll && this.isConnected())
                events.loadAll(project != null ? project.getID() : 0);
        return events.getEvents(project != null, project != null ? project.getID() : 0);
    }


    public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException
    {
        return this.events.addEvent(builder);
    }

    public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException
    {
        return events.addEvent(builder, evID);
    }

    public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException, SBPermissionException
    {
        // A taxon is looked up by name only when the builder has none and the name is not empty.
        if (builder.getTaxon() == null && taxonName != null && !taxonName.isEmpty())
            builder.taxon(taxa.getTaxonFromName(taxonName));
        return this.addSBEvent(builder);
    }

    public void updateSBEventName(SBEvent event, String name) throws SQLException, SBException, SBPermissionException {
        // The event must be the instance held in the event dictionary, or observers of the cached
        // copy would not be notified.
        assert(events.getEvent(event.getEvID()) == event);
        event.updateName(name);
        event.notifyObservers();
    }


    public void updateSBEvent(SBEvent event, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException
    {
        boolean updateWorkspace = false;
        // Stored well and composite events change type only when updateSingleToTops is given or
        // the event turns from non-single to single.
        if (builder.updateSingleToTops != null || !event.isSingle() && builder.isSingle())
        {
            if (WellEvent.updateType(this, event.getEvID(), builder.isSingle(), builder.updateSingleToTops))
                updateWorkspace = true;

            if (CompositeStandardEvent.updateType(this, event.getEvID(), builder.isSingle(), builder.updateSingleToTops))
            updateWorkspace = true;
        }

        // The event itself is updated before the in-memory well and composite copies are retyped.
        this.events.updateEvent(event.getEvID(), builder);

        if (updateWorkspace) {
            // One Audit is shared, so every retyped event gets the same updater and timestamp.
            Audit audit = new Audit();
            Iterator<Well> it = wells.getWellIterator();
            Iterator<WellInterp> iit;
            while (it.hasNext()) {
                Well well = it.next();
                // Only wells whose interpretations are already loaded are touched in memory.
                if (well.interps != null) {
                    iit = well.getInterpIterator();
                    while (iit.hasNext()) {
                        WellEvent changed = null;
                        WellInterp wellInterp = iit.next();
                        for (WellEvent wellEvent : wellInterp.getEvents()) {
                            if (wellEvent.getEvent().getEvID() == event.getEvID()) {
                                // When isSingle() is false the entry condition means
                                // updateSingleToTops is non-null, so unboxing it here cannot meet
                                // null: true gives TOP, false gives BASE.
                                wellEvent.setType(builder.isSingle() ? SBEvent.EventType.SINGLE : builder.updateSingleToTops ? SBEvent.EventType.TOP : SBEvent.EventType.BASE);
                                wellEvent.setUpdated(audit.updater, audit.updated);
                                wellInterp.setChanged(null);
                                changed = wellEvent;
                            }
                        }

                        // Observers hear once per interpretation, with the last matching event.
                        if (changed != null)
                            wellInterp.notifyObservers(changed);
                    }
                }
            }

            // Standards not loaded yet hold no copies to retype; they load from the updated rows.
            Iterator<CompositeStandard> icit = compositeStandards == null
                    ? Collections.<CompositeStandard>emptyIterator() : compositeStandards.values().iterator();
            CompositeStandard cs;
            while (icit.hasNext()) {
                cs = icit.next();
                if (cs.getEvents() != null) {
                    for (CompositeStandardEvent csev : cs.getEvents()) {
                        if (csev.getEvID() == event.getEvID()) {
                            csev.setType(builder.isSingle() ? SBEvent.EventType.SINGLE : builder.updateSingleToTops ? SBEvent.EventType.TOP : SBEvent.EventType.BASE);
                            csev.setUpdated(audit.updater, audit.updated);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the environmental scheme with the given ID. Loads the full collection from the database first time called.
     */
    public EnvScheme getEnvScheme(int schID) throws SQLException
    {
        // A disconnected model gets an empty map that stays empty unless schemes are added to it;
        // either way the database is read only on first use.
        if (envSchemes == null)
        {
            envSchemes = new HashMap<>();
            if (this.isConnected())
                EnvScheme.loadAll(this, envSchemes);
        }
        return envSchemes.get(schID);
    }


    public EnvScheme getEnvScheme(String schemeName) throws SQLException, SBException
    {
        if (envSchemes == null)
        {
            envSchemes = new HashMap<>();
            if (this.isConnected())
                EnvScheme.loadAll(this, envSchemes);
        }
        for (EnvScheme scheme : envSchemes.values())
        {
            if (scheme.getName().equals(schemeName))
                return scheme;
        }

        return null;
    }


    /**
     * @return a collection of all composite strat standards in the database
     */
    public Collection<CompositeStandard> getCompositeStandards() throws SQLException
    {
        this.initComposites();
        // A sorted copy is returned, so callers cannot change the cache; the sort relies on
        // CompositeStandard's natural ordering.
        List l = new LinkedList<>(compositeStandards.values());
        Collections.sort(l);
        return l;
    }


    private void initComposites() throws SQLException
    {
        if (compositeStandards != null)
            return;

        if (compositeStandards == null)
        {
            // Disconnected, the cache starts empty and fills only through putComposite.
            compositeStandards = new HashMap<>();
            if (this.isConnected()) {
                List<CompositeStandard> stds = CompositeStandard.loadAll(this);
                for (CompositeStandard std : stds)
                    putComposite(std);
            }
        }
    }


    private void putComposite(CompositeStandard std)
    {
        // IDs must be positive; nextStdID starts from 1 for this reason.
        if (std.getStdID() <= 0)
            throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());

        synchronized(compositeStandards)
        {
            // The put happens before the check, so when two instances share an ID the new one is
            // already in the map when the exception is thrown.
            CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
            if (orig != null && orig != std)
                throw new IllegalStateException("New composite '" + std + "' replaced old '" + orig + "', ID: " + std.getStdID());
        }
    }

    /**
     * Returns a new composite strat standard, assigning a new id from the database if the model is connected
     */
    public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge, double topCSU, double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit, int parentSchID) throws SQLException, InvalidFieldException, SBPermissionException
    {
        int stdID;
        // The ID is taken before the name check below, so a rejected duplicate name still uses up
        // a control number on a connected database.
        if (this.isConnected())
            stdID = this.nextControl("CMPSTD","STD_ID");
        else
            stdID = this.nextStdID();

        this.initComposites();
        for (CompositeStandard std : compositeStandards.values())
        {
            // Names are compared ignoring case.
            if (std.getName().equalsIgnoreCase(name))
                throw new InvalidFieldException("Composite Standard to be added already exists in model");
        }

        CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge, topCSU, baseCSU, ageScale, builders, audit, parentSchID);
        this.putComposite(cmpStd);
        this.setChanged();
        return cmpStd;
    }


    public CompositeStandard getCompositeStandard(int stdID) throws SQLException
    {
        this.initComposites();

        synchronized(compositeStandards)
        {
            // On a cache miss a connected model tries the database; the result is cached only when
            // it has a non-empty name.
            if (this.compositeStandards.get(stdID) == null && this.isConnected() ) {
                try{
                    CompositeStandard cmpStd = CompositeStandard.load(this, stdID, null);
                    if (cmpStd.getName() != null && !cmpStd.getName().isEmpty())
                        this.compositeStandards.put(stdID, cmpStd);
                }catch(SBException se){
                    // A load failure is printed and the method returns whatever the cache holds,
                    // which may be null.
                    se.printStackTrace();
                }
            }

            return this.compositeStandards.get(stdID);
        }
    }


    public CompositeStandard getCompositeStandard(String name) throws SQLException
    {
        this.initComposites();

        for (CompositeStandard std : this.compositeStandards.values())
        {
            if (std.getName().equalsIgnoreCase(name))
                return std;
        }

        return null;
    }


    /**
	 * Creates a copy of 'original' named 'newName', with its csu values recalibrated
	 * from 'chronoOld' to 'chronoNew', and returns the copy.
	 */
	public CompositeStandard recalibrateComposite(CompositeStandard original, IGDScheme chronoOld, IGDScheme chronoNew, String newName) throws SQLException, InvalidFieldException, SBPermissionException
	{
		original.loadEvents();
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<>();
		for (CompositeStandardEvent event : original.getEvents())
		{
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent());
			// Only event CSUs are recalibrated; min/max age and top/base CSU are copied unchanged,
			// and chronoNew becomes the parent scheme.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}

		CompositeStandard copy = this.addCompositeStandard(newName, original.getMinAge(), original.getMaxAge(), original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(), cmpEvents, null, chronoNew.getID());
		// The copy is committed at once rather than left pending.
		this.commit();
		return copy;
	}


    public CompositeStandard fillCompositeStandard(CompositeStandard std) throws SQLException, SBException
    {
        // Filling copies a composite from another model into this workspace and keeps its standard
        // ID.
        if (this.isConnected())
            throw new IllegalStateException("Attempt to fill composite to connected workspace");

        if (std.getDatabase() == this)
            throw new IllegalArgumentException ("Attempt to copy composite within same model");

        this.initComposites();
        CompositeStandard wsStd = this.getCompositeStandard(std.getStdID());
        // An existing composite with the same ID is returned untouched, so repeated fills do not
        // overwrite workspace edits.
        if (wsStd == null)
            this.putComposite(wsStd = new CompositeStandard(this, std));
        return wsStd;
    }

	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name) throws InvalidFieldException, SQLException, SBPermissionException
	{
            // Copying stays within one model; use fillCompositeStandard to bring one in from
            // another.
            if (std.getDatabase() != this)
                throw new IllegalStateException("Attempt to copy compositeStandard to a different model");

            this.initComposites();
            // A case-insensitive name clash is reported here before any ID is allocated.
            if (this.getCompositeStandard(name) != null)
                throw new InvalidFieldException("A composite with this name already exists");

            LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<>();
            std.loadEvents();
            for (CompositeStandardEvent event : std.getEvents())
            {
                cmpEvents.add(CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
            }

            CompositeStandard copy = this.addCompositeStandard(name, std.getMinAge(), std.getMaxAge(), std.getTopCSU(), std.getBaseCSU(), std.isAgeScale(), cmpEvents, null, std.getParentSchID());
            this.commit();
            this.setChanged();
            this.notifyObservers(copy);
            return copy;
	}


    private int nextStdID()
    {
        if (this.isConnected())
            throw new IllegalStateException("Attempt to get next composite standard ID in connected database");

        // This only runs disconnected, where initComposites never queries, so the ignored
        // SQLException cannot come from a load.
        try {
            this.initComposites();
        } catch (SQLException e) {
        }
        int maxID = 1; // composite IDs must be positive (see putComposite)
        // Returns one past the highest ID: IDs {1, 5} give 6, and an empty cache gives 1.
        for (CompositeStandard std : this.compositeStandards.values())
        {
            if (std.getStdID() >= maxID)
                maxID = std.getStdID() + 1;
        }

        return maxID;
    }

    void refreshCompositeStandards(Statement stmt) throws SQLException, SBException
    {
        // If composites were never loaded there are no observers of them to update.
        if (this.compositeStandards == null)
            return; // Nothing to notify

        synchronized(compositeStandards)
        {
            String sql = "SELECT std_id,updated FROM " + this.DBTableName("CMPSTD");
            ResultSet rs = stmt.executeQuery(this.modQuery(sql));
            CompositeStandard notifier = null;
            HashSet<Integer> keys = new HashSet<>();
            while (rs.next())
            {
                int key = rs.getInt("std_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");

                boolean found = false;
                for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext();)
                {
                    CompositeStandard c = it.next();
                    if (c.getStdID() != key)
                        continue;

                    found = true;
                    // A standard is reloaded only when the database timestamp is newer than its
                    // audit time; a null timestamp never triggers a reload.
                    if (time != null && time.after(c.getAudit().updated))
                    {
                        // Passing the existing object reloads it in place, so observers keep the
                        // same instance.
                        CompositeStandard.load(this, key, c);

                        // A second Statement is needed because stmt still has rs open, and running
                        // a query on stmt would close it.
                        Statement stmt2 = this.getDatabase(true).createStatement();
                        c.refresh(stmt2);
                        stmt2.close();

                        notifier = c;
                    }
                    break;
                }

                if (!found)
                {
                    // IDs in the database but not in the cache are loaded and added.
                    notifier = CompositeStandard.load(this, key, null);
                    this.compositeStandards.put(key, notifier);
                }
            }

            // After the loop every database ID is cached, so a smaller key set means some cached
            // standards were deleted in the database.
            if (keys.size() < this.compositeStandards.size())
            {
                for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext();)
                {
                    CompositeStandard c = it.next();
                    if (!keys.contains(c.getStdID())) // Remove that which has disappeared from the database
                    {
                        it.remove();
                        notifier = c;
                    }
                    else // Refresh all content, which might have changed (things added, deleted).
                    {
                        // Survivors are refreshed with stmt, which is free again now that rs has
                        // been read to the end.
                        c.refresh(stmt);
                    }
                }
            }

            if (notifier != null)
            {
                // Observers get one notification, carrying only the last changed, added or removed
                // standard.
                this.setChanged();
                this.notifyObservers(notifier);
            }
        }
    }

    private void refreshEvents(Statement stmt) throws SQLException, SBException
    {
        events.refreshEvents(stmt);
    }

    private void refreshTaxa(Statement stmt) throws SQLException, SBException
    {
        taxa.refreshTaxa(stmt);
    }

    public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {
        if (magnetoSchemes == null)
            loadMagnetoSchemes();
        // Sorted copy; the cached map is not exposed.
        ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
        Collections.sort(list);
        return list;
    }

    public Collection<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
        int igdType;
        switch (dataType) {
            case SEQUENCE:
                igdType = 10;
                break;
            case CHRONOSTRAT:
                igdType = 3;
                break;
            case LITHOSTRAT:
                igdType = 2;
                break;
            case BIOZONE:
                igdType = 4;
                break;
            case MAGNETOSTRAT:
                igdType = 26;
                break;
            default:
                throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
        }
        return getIGDSchemes(igdType);
    }

    public Collection<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                // Returns the map's own values view, not a copy, so it reflects later refreshes.
                return lstratSchemes.values();
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                return chronoSchemes.values();
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                return biozoneSchemes.values();
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                return sequenceSchemes.values();
            case 26: // magnetostrat
                if (magnetoSchemes == null)
                    loadMagnetoSchemes();
                return magnetoSchemes.values();
        }
        // Unknown types give null here, whereas the DataType overload throws.
        return null;
    }

    public Collection<IGDScheme> getIGDSchemes() throws SQLException {
        // Magnetostratigraphic schemes (type 26) are not included in this list.
        int igdTypes[] = { 3, 2, 4, 10 };// chrono, lstrat, biozone, seq
        List<IGDScheme> list = new ArrayList<>();
        for (int igdType : igdTypes)
            list.addAll(getIGDSchemes(igdType));
        return list;
    }

    public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {
        // Copied into a new list so the removals below do not touch the cached map.
        List<IGDScheme> biozSchemes = new LinkedList<>(getIGDSchemes(DataType.BIOZONE));
        for (ListIterator<IGDScheme> it = biozSchemes.listIterator(); it.hasNext();) {
            IGDScheme scheme = it.next();
            if (scheme.getDiscipline() != disc)
                it.remove();
        }
        return biozSchemes;
    }

    /**
     * Searches chrono, lstrat, biozone, sequence, then magneto, loading each map it reaches. If
     * two types share an ID, the first in this order wins.
     */
    public IGDScheme getIGDScheme(int schID) throws SQLException {
        IGDScheme scheme = null;

        if (chronoSchemes == null)
            loadChronoSchemes();
        if (chronoSchemes != null && (scheme = chronoSchemes.get(schID)) != null)
            return scheme;

        if (lstratSchemes == null)
            loadLstratSchemes();
        if (lstratSchemes != null && (scheme = lstratSchemes.get(schID)) != null)
            return scheme;

        if (biozoneSchemes == null)
            loadBiozoneSchemes();
        if (biozoneSchemes != null && (scheme = biozoneSchemes.get(schID)) != null)
            return scheme;

        if (sequenceSchemes == null)
            loadSequenceSchemes();
        if (sequenceSchemes != null && (scheme = sequenceSchemes.get(schID)) != null)
            return scheme;

        if (magnetoSchemes == null)
            loadMagnetoSchemes();
        if (magnetoSchemes.get(schID) != null)
            return magnetoSchemes.get(schID);

        return null;
    }

    /**
     * Matches name against toString() ignoring case. With duplicates, the one returned depends on
     * HashMap iteration order.
     */
    public IGDScheme getIGDScheme(String name, int igdType) throws SQLException, SBException {
        Iterator<IGDScheme> it = null;

        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                it = lstratSchemes.values().iterator();
                break;
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                it = chronoSchemes.values().iterator();
                break;
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                it = biozoneSchemes.values().iterator();
                break;
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                it = sequenceSchemes.values().iterator();
                break;
            case 26:// magneto
                if (magnetoSchemes == null)
                    loadMagnetoSchemes();
                it = magnetoSchemes.values().iterator();
                break;
            default:
                throw new SBException("Unknown IGD type in getIGDScheme: " + igdType);
        }

        while (it.hasNext()) {
            IGDScheme scheme = it.next();
            if (scheme.toString().equalsIgnoreCase(name))
                return scheme;
        }
        return null;
    }

    /**
     * Types other than 2, 3, 4 and 10 give null.
     */
    public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException, SBException {
        switch (igdType) {
            case 2: // lstrat
                if (lstratSchemes == null)
                    loadLstratSchemes();
                return lstratSchemes.get(schID);
            case 3: // cstrat
                if (chronoSchemes == null)
                    loadChronoSchemes();
                return chronoSchemes.get(schID);
            case 4: // zones
                if (biozoneSchemes == null)
                    loadBiozoneSchemes();
                return biozoneSchemes.get(schID);
            case 10: // sequence
                if (sequenceSchemes == null)
                    loadSequenceSchemes();
                return sequenceSchemes.get(schID);
        }
        return null;
    }

    /**
     * the parent schemes for a set of primary schemes
     */
    public Collection<IGDScheme> getChronoSchemeParents() throws SQLException {
        // Keyed by parent ID so each parent scheme is looked up once.
        HashMap<Integer, IGDScheme> parents = new HashMap<>();

        // check the primary schemes
        for (IGDScheme scheme : getIGDSchemes())
            if (scheme.getParentSchID() > 0 && parents.get(scheme.getParentSchID()) == null)
                parents.put(scheme.getParentSchID(), getIGDScheme(scheme.getParentSchID()));

        // check the composite schemes
        for (Iterator<CompositeStandard> it = getCompositeStandards().iterator(); it.hasNext();) {
            CompositeStandard std = it.next();
            if (std.getParentSchID() > 0 && parents.get(std.getParentSchID()) == null)
                parents.put(std.getParentSchID(), getIGDScheme(std.getParentSchID()));
        }

        return parents.values();
    }

    /**
     * The result mixes IGDScheme and CompositeStandard objects.
     */
    public Collection<Comparable> getSchemeChildren(int parentSchID) throws SQLException {
        List<Comparable> children = new LinkedList<>();

        // check schemes
        for (IGDScheme scheme : getIGDSchemes())
            if (scheme.getParentSchID() == parentSchID)
                children.add(scheme);

        // check composite standards
        for (Iterator<CompositeStandard> it = getCompositeStandards().iterator(); it.hasNext();) {
            CompositeStandard std = it.next();
            if (std.getParentSchID() == parentSchID)
                children.add(std);
        }
        return children;
    }

    /**
     * Only maps already loaded are refreshed; an unloaded type is loaded in full on its next
     * access.
     */
    private void refreshIGDSchemes(Statement stmt) throws SQLException, SBException {
        if (chronoSchemes != null)
            refreshIGDSchemes(stmt, 3, chronoSchemes);
        if (lstratSchemes != null)
            refreshIGDSchemes(stmt, 2, lstratSchemes);
        if (biozoneSchemes != null)
            refreshIGDSchemes(stmt, 4, biozoneSchemes);
        if (sequenceSchemes != null)
            refreshIGDSchemes(stmt, 10, sequenceSchemes);
    }

    /**
     * A map that is loaded but empty counts as not loaded.
     */
    public boolean hasIGDSchemesLoaded() {
        if (chronoSchemes != null && !chronoSchemes.isEmpty())
            return true;
        if (lstratSchemes != null && !lstratSchemes.isEmpty())
            return true;
        if (biozoneSchemes != null && !biozoneSchemes.isEmpty())
            return true;
        if (sequenceSchemes != null && !sequenceSchemes.isEmpty())
            return true;
        if (magnetoSchemes != null && !magnetoSchemes.isEmpty())
            return true;

        return false;
    }

    /**
     * Compares each stored scheme's updated timestamp with the database. Newer ones are reloaded,
     * unknown IDs are added, IDs no longer present are removed. Observers get one notification for
     * the last scheme changed.
     */
    private void refreshIGDSchemes(Statement stmt, int igdType, HashMap<Integer, IGDScheme> schemes)
            throws SQLException, SBException {
        int key;
        String sql = "SELECT sch_id,updated ";

        sql += " FROM " + DBTableName("IGD_SCH") + " WHERE igd_type=" + igdType;
        sql = modQuery(sql);

        ResultSet rs = stmt.executeQuery(sql);
        IGDScheme updatedScheme = null;
        Date time;
        HashSet<Integer> keys = new HashSet<>();

        while (rs.next()) {
            key = rs.getInt("sch_id");
            keys.add(key);
            boolean found = false;
            time = rs.getTimestamp("updated");

            for (IGDScheme o : schemes.values()) {
                if (o.getSchID() == key) {
                    found = true;
                    // A null timestamp in the database never triggers a reload; a null local
                    // timestamp always does when the database has one.
                    if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                        // The return value is ignored; o is the instance reported to observers as
                        // updated.
                        IGDScheme.load(this, key, o);
                        // A separate statement is used because rs from stmt is still open in the
                        // enclosing loop.
                        try (Statement stmt2 = getDatabase(true).createStatement()) {
                            o.refresh(stmt2);
                        }
                        updatedScheme = o;
                    }
                    break;
                }
            }
            if (!found) {
                updatedScheme = IGDScheme.load(this, key, null);
                schemes.put(key, updatedScheme);
            }
        }

        // remove schemes that have been deleted
        for (Iterator<IGDScheme> it = schemes.values().iterator(); it.hasNext();) {
            IGDScheme o = it.next();
            // IDs absent from the query result are treated as deleted. The rest are refreshed on
            // stmt, whose result set has been read to the end by now.
            if (!keys.contains(o.getSchID())) {
                it.remove();
                // A removed scheme is reported only when nothing was added or reloaded.
                if (updatedScheme == null)
                    updatedScheme = o;
            } else
                o.refresh(stmt);
        }

        if (updatedScheme != null) {
            setChanged();
            notifyObservers(updatedScheme);
        }
    }

    /**
     * The map is created before the connection check. When disconnected it stays empty but
     * non-null, so the lazy getters do not try to load it again.
     */
    private void loadChronoSchemes() throws SQLException {
        chronoSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 3)) {
                IGDScheme scheme = (IGDScheme) o;
                chronoSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadLstratSchemes() throws SQLException {
        lstratSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 2)) {
                IGDScheme scheme = (IGDScheme) o;
                lstratSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadBiozoneSchemes() throws SQLException {
        biozoneSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 4)) {
                IGDScheme scheme = (IGDScheme) o;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadSequenceSchemes() throws SQLException {
        sequenceSchemes = new HashMap<>();
        if (isConnected())
            for (Object o : IGDScheme.getSchemes(this, 10)) {
                IGDScheme scheme = (IGDScheme) o;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
    }

    private void loadMagnetoSchemes() throws SQLException {
        magnetoSchemes = new HashMap<>();
        if (isConnected())
            for (IGDScheme scheme : IGDScheme.getSchemes(this, 26))
                magnetoSchemes.put(scheme.getSchID(), scheme);
    }

    /**
     * Loads all users on first use.
     */
    public Userdef getUser(int userID) throws SQLException {
        if (users == null)
            getUsers();
        return users.get(userID);
    }

    public int getUserID(String userAbr) throws SQLException {
        // 0 stands for no user. A null, empty or unknown abbreviation gives 0.
        if (userAbr == null || userAbr.length() == 0)
            return 0;
        Userdef u = getUser(userAbr);
        if (u == null)
            return 0;
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null)
            return 0;
        return user.getUsrID();
    }

    public Userdef getUser(String userAbr) throws SQLException {
        if (users == null)
            getUsers();

        // Linear scan, case-insensitive; the first match in ID order is returned.
        for (Userdef u : users.values())
            if (u.getAbr().equalsIgnoreCase(userAbr))
                return u;
        return null;
    }

    public void putUser(Userdef user) throws SQLException {
        if (users == null)
            getUsers();
        // An existing entry with the same ID is kept and not replaced.
        if (users.get(user.getUsrID()) == null)
            users.put(user.getUsrID(), user);

    }

    /**
     * Keeps insertion order and skips IDs already present.
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (Integer userID : userIDList)
            if (!userIDs.contains(userID)) {
                userIDs.add(userID);
            }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List getUserIDs() {
        return userIDs;
    }

    void removeUser(String userID) throws SQLException {
        // The argument is a user abbreviation. An unknown one resolves to 0, which getUsers never
        // loads as a key.
        users.remove(getUserID(userID));
    }

    public Collection<Userdef> getUsers() throws SQLException {
        if (users == null) {
            // Assigned before loading so putUser in the loop below does not call back into
            // loading. TreeMap keeps users in ID order.
            users = new TreeMap<>();

            if (isConnected())
                for (Userdef u : Userdef.getUsers(this)) {
                    // IDs must be positive and unique; a bad row aborts loading with the map left
                    // partly filled.
                    if (u.getUsrID() <= 0)
                        throw new IllegalArgumentException("Attempt to add user with ID: " + u.getUsrID());
                    else if (users.get(u.getUsrID()) != null)
                        throw new IllegalArgumentException("Attempt to add duplicate user: " + u.getAbr());
                    putUser(u);
                }
        }
        return users.values();
    }

    /**
     * Merge donor user with target user and delete the donor.
     */
    public void mergeUsers(Userdef donor, Userdef target) throws SQLException, InvalidFieldException, SBException {
        String[] auditTables = new String[] { "ABNSCHME", "AGE_CURVE", "ANALY_HDR", "BCMMNTS", "CASING", "CMPSTD",
                "CMPSTDEV", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS", "FAULTS", "GENUS", "GROUPSET", "IGD", "IGD_LSTRAT",
                "IGD_DICT", "IGD_DICT_LSTRAT", "IGD_ENV", "IGD_HDR", "IGD_SCH", "INTCMMNTS", "INTERP", "LOC",
                "LOG_CURVE", "OVERLAY", "SAMPLES", "SBCHARTS", "SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK",
                "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK" };
        // Scrollable and updatable so donor rows can be changed or deleted in place through
        // updateRow and deleteRow.
        Statement stmt = getDatabase().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // A second statement is needed because running another query on stmt would close rs while
        // it is still being walked and updated.
        Statement stmt2 = getDatabase().createStatement(); // issues queries while possibly updating a resultset as above

        String sql;
        ResultSet rs, rs2;
        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();

        // reassign donor entries in analy_hdr
        sql = "SELECT analy_id,well_id,disc_id,analy_no,analyst FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            rs.getInt("analy_id");
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int nMatches;
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");

            // check if analy_no can apply to target user
            sql = "SELECT COUNT(analy_id) AS nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst=" + targetID
                    + " AND well_id=" + well_id + " AND analy_no=" + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));
            // -1 means the count query gave no row; that falls to the else branch and the row is
            // reassigned unchanged.
            nMatches = -1;
            if (rs2.next())
                nMatches = rs2.getInt("nMatches");

            // Reloads the current donor row from the database so the update below is applied to
            // its latest values.
            rs.refreshRow();

            // if match found, see if increment analy_no can avoid conflict
            if (nMatches > 0) {
                boolean allowed = false;

                int matches = -1;
                // Raises analy_no until the target has no header with that number for the same
                // well and discipline. For example, if the target has analy_no 1 and 2 and the
                // donor row has 1, it becomes 3.
                while (!allowed) {
                    analy_no++;
                    sql = "SELECT COUNT(analy_id) as nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                            + targetID + " AND well_id=" + well_id + " AND analy_no=" + analy_no + " AND disc_id="
                            + SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next())
                        matches = rs2.getInt("nMatches");
                    if (matches == 0)
                        allowed = true;
                }

                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }

        // reassign donor entries in bcmmnts
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst,comments FROM " + DBTableName("BCMMNTS")
                + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            String donorComments = rs.getString("comments");

            sql = "SELECT comments FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + targetID + " AND well_id="
                    + well_id + " AND usamp_id=" + usamp_id + " AND interp_id=" + interp_id + " AND disc_id="
                    + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));
            // The target already has a comment row with the same well, sample, interp and
            // discipline.
            if (rs2.next()) {
                // if donor comments are absent or blank, simply delete them and move on
                if (donorComments == null || donorComments.trim().isEmpty()) {
                    // A blank donor comment adds nothing, so the row is dropped and not
                    // reassigned.
                    rs.deleteRow();
                    continue;
                }

                // if both comments exist and differ, reassign donor comments to a new interp
                // and update the donor entry
                String targetComments = rs2.getString("comments");
                if (targetComments != null && !targetComments.trim().isEmpty()
                        && !targetComments.trim().equalsIgnoreCase(donorComments.trim())) {
                    // Moving the donor comment to an interp named after the donor's abbreviation
                    // gives it a different interp_id from the target's row.
                    InterpHdr interp = getInterp(donor.getAbr());
                    if (interp == null)
                        interp = addInterp(donor.getAbr(), null);
                    rs.updateInt("interp_id", interp.getInterpID());

                    // otherwise delete the target comment so that the donor comment replaces it
                } else {
                    // rs2 is done with before stmt2 runs the delete.
                    rs2.close();
                    sql = "DELETE FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + targetID + " AND well_id="
                            + well_id + " AND usamp_id=" + usamp_id + " AND interp_id=" + interp_id + " AND disc_id="
                            + SB.DBChar(disc_id);
                    stmt2.executeUpdate(modQuery(sql));
                }

            }
            // Every donor row still present here, with or without a clashing target row, now
            // belongs to the target.
            rs.updateInt("analyst", targetID);
            rs.updateRow();
        }

        // make sure there a no comments left with the donor user
        sql = "SELECT count(*) as total FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        if (rs.next()) {
            int total = rs.getInt("total");
            if (total > 0)
                throw new SBException("Donor comments remaining after merge: " + total + ". Aborting");
        }

        // reassign creator, modifier, updater for all assoc. tables
        for (int i = 0; i < auditTables.length; i++) {
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET creator=" + targetID + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET modifier=" + targetID + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET updater=" + targetID + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }

        // reassign top_analy base_analy donor entries in IGD
        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // reassign donor analyst in events
        sql = "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // reassign templates
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner=" + SB.DBString(target.getAbr()) + " WHERE owner="
                + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));

        // reassign charts linked to the donor user
        sql = "UPDATE " + DBTableName("CHTANALYST") + " SET analyst_id=" + targetID + " WHERE analyst_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // delete the user preferences
        sql = "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // delete the donor
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        stmt.close();
        stmt2.close();
    }

    /**
     * The managers must exist before init, which registers this object as an observer on taxa and
     * events.
     */
    public SBdb() throws SQLException {
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        init();
    }

    /**
     * Only lithdesc and the sample tops are taken from db. Scheme and user caches start unloaded
     * and are loaded lazily.
     */
    public SBdb(SBdb db) throws SQLException {
        lithdesc = db.getLithdesc();
        this.setSampleTops(db.getSampleTops(), true);
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        init();
    }

    /**
     * The audit trail is queried only when a connection is open.
     */
    private void init() throws SQLException {
        taxa.addObserver(this);
        events.addObserver(this);
        if (isConnected())
            queryAuditTrail();
    }
	
	public Lithdesc getLithdesc() throws SQLException {
		if ( lithdesc == null ) {
			lithdesc = new Lithdesc( this, false );
		}
		return lithdesc;	
	}
	
	public javax.swing.JComboBox getLithologyCombo( boolean includeQualifiers ) 
		throws java.sql.SQLException, SBException
	{
		javax.swing.JComboBox<String> comboBox = new javax.swing.JComboBox<>();
		
		java.util.Enumeration en = getLithdesc().lithologies.elements();
		while ( en.hasMoreElements() ) {
			Lithology lith = (Lithology )en.nextElement();
			// Only lithology IDs 1000 to 1999 are listed. Each is placed by an insertion sort on
			// compareTo, so "Clay", "Sand", "Chalk" end up as Chalk, Clay, Sand. Duplicate
			// descriptions are added once.
			if ( lith.getLithID() >= 1000 && lith.getLithID() < 2000 ) {
				String descr = lith.getDescr();
				boolean inserted = false;
				for ( int i = 0; i < comboBox.getItemCount(); ++i ) {
					String item = comboBox.getItemAt( i );
					if ( item.compareTo( descr ) > 0 ) {
						comboBox.insertItemAt( descr, i );
						inserted = true; break;
					} else if ( item.equals( descr ) ) {
						inserted = true;
						break;
					}
				}
				if ( ! inserted ) {
					comboBox.addItem( descr );
				}
			}
		}
		
		// The qualifier groups follow after separator lines, in Lithdesc order and not sorted.
		if ( includeQualifiers ) {
			comboBox.addItem( "----------------" );
			for ( Lithology lith : getLithdesc().accessories ) {
				String s = "Accessory : " + lith.getDescr();
				comboBox.addItem( s );
			}
			
			comboBox.addItem( "----------------" );
			for ( Lithology lith : getLithdesc().stringers ) {
				String s = "Stringer : " + lith.getDescr();
				comboBox.addItem( s );
			}
			
			comboBox.addItem( "----------------" );
			for ( Lithology lith : getLithdesc().qualifiers ) {
				String s = "Qualifier : " + lith.getDescr();
				comboBox.addItem( s );
			}
		}
		
		comboBox.setMaximumRowCount( 25 );
		return comboBox;
	}
	
	// --------------------------------------------
	// species concept assumes specID can be used to identify occurrences
	
	/** Delete species
	 * 
	 * @param deleteUnusedGenera If true, genera with no species 
	 * 		remaining will be deleted also.
	 */
	public void deleteSpecies( Collection<Integer> specIDs, boolean delFss,
			ProgressBarMonitor prog, boolean deleteUnusedGenera )
		throws SQLException, SBException, SBPermissionException 
	{
		// deleteTaxa runs first and reports which genera it removed, so TxGroups can drop those
		// genus references below.
		Collection<Integer> deletedGenIDs = 
			taxa.deleteTaxa( specIDs, delFss, prog, deleteUnusedGenera );
		
		// remove occurrences from samples for wells now in memory
		for ( int specID : specIDs ) {
			// Only wells currently in memory are updated here.
			for ( Iterator<Well> itw = getWellIterator(); 
							itw.hasNext(); ) 
			{
				Well well = itw.next();
				for ( Sample sample : well.getSamples() ) {
					for ( Smpdtl smpdtl : sample.analyses ) {
						if ( smpdtl.removeSpecies( specID ) ) {
							smpdtl.notifyObservers();
						}
					}
				}
			}
			// remove occurrence refs from any synonym schemes
			for ( SynonymScheme sSch : getSynSchemes() ) {
				sSch.removeRefs( specID );
			}
		}
		
		// remove taxon and genus reference from any TxGroup
		for ( TxGroup group : getTxGroups() ) {
			for ( int specID : specIDs )
				group.removeSpecies( specID );
			for ( int genID : deletedGenIDs )
				group.removeGenus( genID );
			group.notifyObservers();
		}
	}
	
	/** Exclude Taxa
	 * 
	 * @param excluders Taxon objects to exclude from this workspace.
	 * @throws IllegalStateException if workspace is connected to database.
	 */
	public void excludeSpecies( List<Taxon> excluders ) {
		// Exclusion rewrites only in-memory objects, so it is refused while a database is
		// connected.
		if ( isConnected() ) {
			throw new IllegalStateException( "Attempt to exclude taxa from connected workspace" );
		}
		
		Iterator<Well> it;
		try {
			for ( it = getWellIterator(); it.hasNext(); ) {
				Well well = it.next();
	
				Iterator<Sample> sit = well.getSamples().iterator();
				while ( sit.hasNext() ) {
					Iterator<Smpdtl> dit = sit.next().getAnalyses().iterator();
					while ( dit.hasNext() ) {
						Smpdtl dtl = dit.next();
						dtl.excludeOccur( excluders );
					}
				}
			}
			
			for ( TxGroup group : getTxGroups() ) 
				group.deleteTaxa( excluders );
		} catch ( SBPermissionException pe ) {
			throw new RuntimeException( "Unexpected permission exception deleting taxa from group in workspace", pe );
		} catch ( SQLException sql )  {
			throw new RuntimeException( "Unexpected exception loading samples in workspace", sql );
		}
		
		taxa.excludeTaxa( excluders );
	}
	
	public void deleteGenera( Collection<Genus> genera ) 
		throws SQLException, SBException, SBPermissionException 
	{
		HashSet<Integer> genIDs = new HashSet<>();
		HashSet<Integer> specIDs = new HashSet<>();
		for ( Genus genus : genera ) {
			Set<Taxon> t = getTaxa( genus.getGenID() );
			// The same set is reused for each genus, so it is cleared before refilling.
			specIDs.clear();
			for( Taxon taxon : t ) 
				specIDs.add( taxon.getSpecID() );
			// Unused genera are not deleted per call. They are all removed together by
			// taxa.deleteGenera once every genus's species are gone.
			deleteSpecies( specIDs, true, null, false );
			
			genIDs.add( genus.getGenID() );
		}
		taxa.deleteGenera( genIDs );
		
		// notify observers once all genera have been deleted
		this.setChanged();
		this.notifyObservers( Genus.class );
		
		// remove genus reference from any TxGroup
		for ( TxGroup group : getTxGroups() ) {
			for ( int genID : genIDs )
				group.removeGenus( genID );
			group.notifyObservers();
		}
	}
	
	public Set<Genus> getUnusedGenera( Collection<Integer> genIDs ) throws SQLException {
		return taxa.getUnusedGenera( genIDs );
	}
	
	public int updateOcc( Taxon taxon, String field, char newValue ) 
		throws SQLException, SBException, SBPermissionException
	{
		// The count comes from the Taxon update. The private overload then brings in-memory
		// analyses into line, with -1 marking that this is not a species-type change.
		int nUpdated = taxon.updateOcc( field, newValue );
		updateOcc( taxon, field, newValue, -1 );
		return nUpdated;
	}

	
	public void updateOcc( Taxon taxon, int newSpecType ) 
		throws SQLException, SBException, SBPermissionException
	{
		taxon.updateOccSpecType( newSpecType );
		// The field is null and the value '\0' because only the species type changes.
		updateOcc( taxon, null, '\0', newSpecType );
	}

	// newSpecType is -1 for non-species type update
	private void updateOcc( Taxon taxon, String field, char newValue, int newSpecType ) 
		throws SQLException, SBException
	{
		for ( Iterator<Well> itw = getWellIterator(); 
					itw.hasNext(); )
		{
			Well well = itw.next();
			for ( Iterator sampleIterator = well.getSamples().iterator(); 
						sampleIterator.hasNext(); )
			{
				Sample sample = (Sample )sampleIterator.next();
				for ( Iterator analyIter = sample.analyses.iterator(); analyIter.hasNext(); ) {
					Smpdtl smpdtl = (Smpdtl )analyIter.next();
					if ( smpdtl.updateOccs( taxon, field, newValue, newSpecType ) ) {
						smpdtl.notifyObservers();
					}
				}
			}
		}
	}

	/**
	 * Returns false if analysts usrID1 and usrID2 both have analyses, or
	 * comments, on the same sample in any well.
	 */
	public boolean checkAnalystConflicts( int usrID1, int usrID2 ) 
		throws SQLException, SBException 
	{
		for ( Iterator<Well> itw = getWellIterator(); 
					itw.hasNext(); )
		{
			Well well = itw.next();
			for ( Iterator sampleIterator = well.getSamples().iterator(); 
						sampleIterator.hasNext(); )
			{
				Sample sample = (Sample )sampleIterator.next();
				for ( Iterator analyIter = sample.analyses.iterator(); analyIter.hasNext(); ) {
					Smpdtl smpdtl = (Smpdtl )analyIter.next();
					// Only analyses by usrID1 start a check. Any other analysis on the same sample
					// by usrID2 is a conflict. If usrID1 equals usrID2, two distinct analyses by
					// that analyst also count.
					if ( smpdtl.getHeader().getAnalystUsrid() != usrID1 )
						continue;
						
					Iterator analyIter2 = sample.analyses.iterator();
					while ( analyIter2.hasNext() ) {
						Smpdtl smpdtl2 = (Smpdtl )analyIter2.next();
						if ( smpdtl == smpdtl2 )
							continue;
						
						if ( smpdtl2.getHeader().getAnalystUsrid() == usrID2 )
							return false;
					}
				}
			}
			
			for ( Iterator<WellInterp> wellInterpIterator = well.getInterpIterator(); 
				      wellInterpIterator.hasNext(); ) 
			{
				WellInterp interp = wellInterpIterator.next();
				for ( Biocom biocom : interp.getComments() ) {
					if ( biocom.getAnalyst() != usrID1 )
						continue;
					
					for ( Biocom biocom2 : interp.getComments() ) {
						if ( biocom == biocom2 )
							continue;
						// Comments conflict only when both refer to the same sample within the
						// same interpretation.
						if ( biocom.getSample() == biocom2.getSample() &&
							   biocom2.getAnalyst() == usrID2 )
						{
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	void refreshInterps( Statement stmt ) throws SQLException {
		// Does nothing until interpretations have been loaded, so a refresh never triggers the
		// first load.
		if ( interpHdrs != null ) {
			InterpHdr.refresh( stmt, this, interpHdrs );
		}
	}
	
	void loadInterps() throws SQLException {
		if ( interpHdrs == null ) {
			interpHdrs = new HashMap<>();
			InterpHdr.loadAll( this, interpHdrs );
		}
	}
	
	public boolean hasInterpsLoaded() {
		return (interpHdrs != null );
	}
	
	public java.util.List<InterpHdr> getInterps() throws SQLException {
		if ( interpHdrs == null ) {
			loadInterps();
		}
		java.util.LinkedList<InterpHdr> list = new java.util.LinkedList<>();
		
		java.util.Iterator it = interpHdrs.values().iterator();
		while ( it.hasNext() ) {
			InterpHdr interp = (InterpHdr )it.next();
			// Interpretations with IDs above zero are sorted, and ID 0, if present, is put first.
			// Negative IDs are never returned. The list is new on each call.
			if ( interp.getInterpID() > 0 )
				list.add( interp );
		}
		
		java.util.Collections.sort( list );
		InterpHdr i0 = interpHdrs.get( new Integer( 0 ) );
		if ( i0 != null ) list.add( 0,i0 );
		return list;
	}
	
	public InterpHdr getInterp( int interpID ) throws SQLException {
		if ( interpHdrs == null ) {
			loadInterps();
		}
		return interpHdrs.get( interpID );
	}
	
	public InterpHdr getInterp( String name ) throws SQLException {
		if ( interpHdrs == null ) {
			loadInterps();
		}

		for ( Iterator itar = interpHdrs.values().iterator(); 
					itar.hasNext(); )
		{
			 InterpHdr interp = (InterpHdr )itar.next();
			 // Matching ignores case. If names repeat, which one is returned depends on HashMap
			 // order. Returns null when nothing matches.
			 if ( interp.getDescription().equalsIgnoreCase( name ) )
			 	return interp;
		}
		return null;
	}
	
	public void removeInterp( InterpHdr interp ) {
		for ( Iterator<Well> it = getWellIterator(); 
					it.hasNext(); )
		{
			Well well = it.next();
			try {
				// Only wells that already hold this interpretation are touched. An SBException
				// from one well skips that well. interpHdrs must have been loaded before this is
				// called.
				if ( well.hasInterpLoaded( interp.getInterpID() ) ) {
					WellInterp wellInterp = well.getInterp( interp.getInterpID() );
					well.removeInterp( wellInterp );
					well.notifyObservers( interp );
				}
			} catch ( SBException e ) {}
		}
		interpHdrs.remove( new Integer( interp.getInterpID() ) );
	}
	
	public void loadTaxa() throws java.sql.SQLException {
		taxa.loadAll();
		System.out.println( "Number of taxa loaded: " + taxa.getSize() );
	}
	
	void loadTaxa( int wellID ) throws java.sql.SQLException {
		taxa.loadTaxa( wellID );
	}
	
	/**
	 * Loads the whole workspace into memory. It assumes user is set, and it prints progress to
	 * standard output.
	 */
	public void load() 
		throws SQLException, SBException 	{
		Calendar time = Calendar.getInstance();
	
		taxa.loadAll();
		System.out.println( "Number of taxa loaded: " + taxa.getSize() );
		lithdesc = new Lithdesc( this, false );
	
		System.out.println( "User: " + user.getUsrID() );
	
		getAbnSchemes();
		getEnvScheme( 0 );
	
		String sql = "SELECT well_id FROM " + DBTableName( "well_ident" ) +
		" ORDER BY well_id";
	
		try ( Statement stmt = getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery( modQuery( sql ) ) )
		{
			while ( rs.next() ) {
				int wellID = rs.getInt( "well_id" );
				getWell( wellID );
			}
		}
		System.out.println( "Loaded: " + this.getnLoadedWells() + " wells" );
		
		// Order matters here: wells before samples, samples before analyses, and taxa (loaded
		// above) before occurrences, which are resolved against them.
		int nSamples = Well.loadAllSamples( this );
		System.out.println( "Loaded: " + nSamples + " samples" );
		System.out.println( "Loaded: " + Smpdtl.loadAll( this ) + " analyses." );
		System.out.println( "Loaded: " + TaxonOcc.loadAll( this, taxa ) 
		+ " occurrences." );
		
		loadInterps();
		
		// create a hash of id->wells to load IGDInterval objects
		HashMap<Integer, Well> wellLookup = new HashMap<>();
		for ( Iterator<Well> it = getWellIterator(); it.hasNext(); ) {
			Well well = it.next();
			wellLookup.put( well.getWellID(), well );
		}
		// These zone and comment loaders take interpHdrs and the id-to-well map, so loadInterps
		// and the full well load must both come first. The boolean selects IGD intervals (true) or
		// lithostrat intervals (false), as the messages show.
		System.out.println( "Loaded: " + IGDIntervalZone.loadAll( this, wellLookup, interpHdrs, true ) 
		+ " IGD intervals." );
		
		System.out.println( "Loaded: " + IGDIntervalZone.loadAll( this, wellLookup, interpHdrs, false ) 
		+ " Lithostrat intervals." );
		
		System.out.println( "Loaded: " + Biocom.loadAll( this, wellLookup, interpHdrs ) 
		+ " Biostrat Comments." );
		
		Well well;
		Iterator<Well> it = getWellIterator();
		int totalWells = getnLoadedWells();
		int n = 0;
		
		while ( it.hasNext() ) {
			well = it.next();
			System.out.println( "Loading data for well (" + (++n) + "/" + totalWells 
					+ ") :" + well );
			System.out.flush();
				
			// Each well's interpretations are loaded before sample ages, since ages are read per
			// WellInterp.
			well.loadInterps();
			
			for ( Iterator<WellInterp> wit = well.getInterpIterator(); wit.hasNext(); ) {
				WellInterp wellInterp = wit.next();
				wellInterp.load( well );
				well.loadSampleAges( wellInterp );
			}
			
			// The loop covers data types 1 to 26. Types with no per-well load here just break, and
			// the remaining cases decide which well data is fetched eagerly.
			for ( int dType = 1; dType < 27; ++dType ) {
				switch ( dType ) {
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
				case 13 :
				case 14 :
				case 15 :
				case 16 :
				case 17 :
				case 18 :
				case 22 :
				case 23 :
				case 27 :
					break;
				// Type 19 falls through, so it loads cores, casing and lithology intervals. Type
				// 20 loads casing and lithology, and type 21 loads only lithology intervals.
				case 19 :
					well.getCores();
					// falls through to casing and lithology intervals
				case 20 :
					well.getCasing();
					// falls through to lithology intervals
				case 21 :
					well.getLithIntervals();
					break;
				case 24 :
					well.getMarkers();
					break;
				case 25 :
					well.getTVDlist( true );
					well.getTVDlist( false );
					break;
				case 26 :
					well.getTWTlist();
					break;
				default : try {
					throw new SBException( "Attempt to load data" );
				} catch ( SBException sbe ) {
					System.out.println( "Exception while loading data type: " + dType + " : " + sbe.getMessage() );
				}
				}
			}

			// take this opportunity to try to force release of unused
			// resources
			java.lang.Runtime.getRuntime().gc();
		}
	
		// Whole seconds by integer division, so a 2,500 ms load prints "2 secs".
		System.out.println( "Elapsed: " + (Calendar.getInstance().getTimeInMillis()
				- time.getTimeInMillis())/1000 + " secs." );
	}
	
	public void getChartScales( DefaultComboBoxModel model ) throws SQLException {
		if ( chartScales == null ) {
			loadChartScales();
		}
		model.removeAllElements();
		for ( Object iScale : chartScales ) {
			model.addElement( iScale.toString() );
		}
	}

	public List getChartScales() throws SQLException {
		if ( chartScales == null ) {
			loadChartScales();
		}
		// A copy is returned, so callers cannot change the cache.
		return new ArrayList<>( chartScales );
	}
	
	private void loadChartScales() throws SQLException {
		if ( chartScales != null ) return;
		chartScales = new ArrayList<>();
		
		String sql = "SELECT scale FROM " + DBTableName( "SBSCALES" )
			+ " ORDER BY scale";
		try ( Statement stmt = getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery( modQuery( sql ) ) )
		{
			while ( rs.next() ) {
				int iScale = rs.getInt( "scale" );
				chartScales.add( iScale );
			}
		}

	}
	
	public void addChartScale( int scale ) throws SQLException {
		// Scales must be 1 to 100000. A scale already present is ignored, and a new one is written
		// to the database before the sorted cache is updated.
		if ( scale < 1 || scale > 100000 ) {
			throw new IllegalArgumentException( 
					"Attempt to add illegal chart scale: " + scale );
		}
		loadChartScales();
		for ( Integer i : chartScales )
			if ( i.intValue() == scale )
				return;
		String sql = "INSERT INTO " + DBTableName( "SBSCALES" )
			+ " (scale) VALUES (" + scale + ")";
		try ( Statement stmt = getDatabase().createStatement() )
		{
			stmt.executeUpdate( modQuery( sql ) );
		}

		chartScales.add( new Integer ( scale ) );
		java.util.Collections.sort( chartScales );
	}
	
	public void deleteChartScale( int scale ) throws SQLException {
		loadChartScales();
		Integer found = null;
		for ( Integer i : chartScales ) {
			if ( i.equals( scale ) )
				found = i;
		}
		
		// Deleting a scale that isn't cached makes no database call.
		if ( found == null )
			return;
		
		String sql = "DELETE FROM " + DBTableName( "SBSCALES" )
			+ " WHERE scale=" + scale;
		try ( Statement stmt = getDatabase().createStatement() )
		{
			stmt.executeUpdate( modQuery( sql ) );
		}
		chartScales.remove( found );
	}
	
	/** Casing diameters, loaded into memory the first time
	 * the list is requested.
	 * 
	 */
	public List<String> getCasingDiameters() throws SQLException {
		// Built once and then cached. The default diameters come first, and database rows are
		// appended in sort_order, skipping any already present. The database is read only when
		// connected.
		if ( casingDiameters == null ) {
			casingDiameters = new java.util.ArrayList<>();
		
			// default diameters
			String[] diams = new String[] 
			                       {
					"42", "36", "32 3/4", "32", "30", 
					"26", "24", "20", "18 3/4", "18 5/8", 
					"18 1/2", "18",
					"16", "13 3/8", "10 3/4", "10 3/8", "9 5/8", 
					"8 1/2", "7 5/8", "7", "6", "5 1/2", "5", "4 1/2" }; 
			casingDiameters.addAll( java.util.Arrays.asList( diams ) );
			if ( isConnected() ) {
				String sql = "SELECT diam FROM " 
					+ DBTableName( "casdiam" ) + " ORDER BY sort_order";
				try ( Statement stmt = getDatabase().createStatement();
					ResultSet rs = stmt.executeQuery( modQuery( sql ) ) )
				{
					while ( rs.next() ) {
						String diam = rs.getString( "diam" );
						if ( ! casingDiameters.contains( diam ) )
							casingDiameters.add( diam );
					}
				}
			}
		}
		return casingDiameters;
	}	
	
	public void createCasdiam() throws SQLException {
		// Acts only when hasCasdiam is false. Diameters are stored as 10-character strings, and
		// Oracle also gets public access granted.
		if ( ! hasCasdiam ) {
			try ( Statement stmt = getDatabase().createStatement() ) {
				String sql = "CREATE TABLE " + DBTableName( "casdiam" ) 
				+ " (sort_order number, diam ";
				sql += getDBCharType();
				sql += "(10))";
				stmt.executeUpdate( modQuery( sql ) );
				if ( dbType == DBType.ORACLE ) {
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + DBTableName( "casdiam") + " TO PUBLIC";
				stmt.executeUpdate( modQuery( sql ) );
				}
			}
			hasCasdiam = true;
		}
	}
	
	public void storeCasingDiameters( java.util.List<String> diameters ) 
		throws SQLException, SBException, SBPermissionException 
	{
		// A null list clears the cache so the next get rebuilds it. Without the casdiam table,
		// only the cache is replaced.
		if ( diameters != null ) {
			if ( hasCasdiam ) {
				if ( ! SBRestrictable.canWrite( this ) ) {
					throw new SBPermissionException( SBRestrictable.getDeniedReason( true ) );
				}
				
				try ( Statement stmt = getDatabase().createStatement() ) {
					// Every row is replaced. sort_order starts at 1 and follows list order, for
					// example ["9 5/8", "7"] gives 1 and 2.
					String sql = "DELETE FROM " + DBTableName( "casdiam" );
					stmt.executeUpdate( modQuery( sql ) );
					
					int n = 1;
					for ( String d : diameters ) {
						// A blank entry throws before the cache is replaced.
						if ( d == null || d.length() == 0 )
							throw new SBException( "Casing diameter blank" );
						
						sql = "INSERT INTO " + DBTableName( "casdiam" ) 
							+ " (sort_order, diam) VALUES ("
							+ n + "," + SB.DBString( d ) + ")";
						stmt.executeUpdate( modQuery( sql ) );
						
						n += 1;
					}
				}
			}
		}
		// The caller's list itself becomes the cache.
		casingDiameters = diameters;
	}

	public boolean getHasCasdiam() { return hasCasdiam; }

    public String getSchema()
    {
        String schema = null;
        if (tablePrefix != null && tablePrefix.length() > 0)
        {
            if (tablePrefix.indexOf('.') > 0)
            {
                schema = tablePrefix.substring(0, tablePrefix.indexOf('.'));
            }
            else
            {
                schema = tablePrefix;
            }

            // Metadata lookups use the case the database stores unquoted names in: lower case on
            // PostgreSQL, upper case elsewhere. A prefix "abc.tbl" gives schema "ABC", or "abc" on
            // PostgreSQL. A prefix with no dot, or one starting with a dot (indexOf is 0), is used
            // whole as the schema.
            schema = (this.dbType == DBType.POSTGRESQL)
                    ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
        }
        return schema;
    }

    public Well getCurrentWell() throws SQLException, SBException
    {
        if (this.currentWell != null)
        {
            return this.currentWell;
        }

        // A WELL_ID of zero or less returns null without caching, so the next call looks it up
        // again.
        int wellID = Lastval.getInt(this, "WELL_ID");
        
        if (wellID > 0)
        {
            this.currentWell = getWell(wellID);
            return this.currentWell;
        }
        else
        {
            return null;
        }
    }

    void refreshProjects(Statement stmt) throws SQLException, SBException
    {
        this.wells.refreshProjects(stmt);
    }
    
    /**
     * Get project.
     * @param projID Project ID
     * @return The project
     * @throws IllegalStateException If projID is zero ('no project')
     */
    public Project getProject(int projID) throws SQLException
    {
        // Reaching zero here means a caller skipped the "no project" case.
        if (projID == 0)
        {
            // Zero == 'no project'
            throw new IllegalStateException("Attempt to get default project");
        }
        return wells.getProject(projID);
    }

    public Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException
    {
        Project project = this.wells.addProject(name);
        // Observers receive the new Project as the update argument.
        setChanged();
        notifyObservers(project);
        return project;
    }

    /**
     * Delete project.
     * @param projID Project ID
     * @param deleteGroups Delete the project's groups (otherwise, set to no-project)
     * @param deleteSets Delete the project's TX sets (otherwise, set to no-project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     * @throws util.SBException
     */
    public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets) throws SQLException, SBPermissionException, SBException
    {
        // Both collections are read before anything changes, so later updates and deletes cannot
        // alter what is iterated.
        Collection<TxGroup> groups = getTxGroups(projID, false);
        Collection<TxGroupSet> sets = getTxGroupSets(projID, false);
        // When groups are deleted but sets kept, a kept set must not still list one of this
        // project's groups. The check runs before any change, so a refusal leaves the project
        // untouched.
        if (deleteGroups && !deleteSets)
        {
            /* Check no code dependencies --
             * We don't delete the set because we aren't deleting its project
             */
            for (TxGroupSet set : sets)
            {
                for (TxGroup group : set.getGroups())
                {
                    if (groups.contains(group))
                    {
                        throw new SBException("Can't delete group '" + group.getName()
                                + "', which occurrs in set '" + set + "'");
                    }
                }
            }
        }
        if (!deleteGroups && !deleteSets)
        {
            // Replace project with <none>
            for (TxGroup group : groups)
            {
                group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
            }
            for (TxGroupSet set : sets)
            {
                set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
            }
        }
        else
        {
            // Sets are handled before groups. When both are deleted, no set of this project still
            // lists a group as it is removed.
            for (TxGroupSet set : sets)
            {
                if (deleteSets)
                {
                    deleteTxGroupSet(set);
                }
                else
                {
                    set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
                }
            }
            for (TxGroup group : groups)
            {
                if (deleteGroups)
                {
                    deleteTxGroup(group);
                }
                else
                {
                    group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
                }
            }
        }
        // By now every group and set is deleted or moved to project 0, so removing the project
        // leaves nothing pointing at it.
        assert getTxGroups(projID, false).isEmpty();
        assert getTxGroupSets(projID, false).isEmpty();

        this.wells.deleteProject(projID);
    }

    public void loadProjectList(DefaultListModel model) throws SQLException
    {
        this.wells.loadList(model);
    }
    
    /**
     * Load combo box.
     * @param model Model to populate
     * @param includeDefault Include item to get 'all wells'
     */
    public void loadProjectCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException
    {
        this.wells.loadCombo(model, includeDefault);
    }

    public void writeWellLocations(Project project, BufferedWriter out,
            String eol) throws IOException, SQLException, SBException
    {
        this.wells.writeWellLocations(project, out, eol);
    }

    public Iterator<Well> getWellIterator(String projectName) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectName);
    }

    public Project getProject(String projectName) throws SQLException
    {
        return this.wells.getProject(projectName);
    }

    public Iterator<Well> getWellIterator(int projectID) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectID);
    }

    public Iterator<Well> getWellIterator(int projectID, WellManager.WELLSORT order) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectID, order);
    }

    /**
     * Get number of wells.
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return Number of wells
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public int getnWells(int projID) throws SQLException, SBException
    {
        return this.wells.getnWells(projID);
    }
    
    public int getnProjects() throws SQLException
    {
        return this.wells.getnProjects();
    }

    /**
     * Get number of currently loaded wells.
     * @return (Approximate) number of wells loaded into memory
     */
    public int getnLoadedWells()
    {
        return this.wells.size();
    }

    /**
     * Add well to a project.
     * @param well The well
     * @param projID Project ID (0 => no project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    public void addWellToProject(Well well, int projID) throws SQLException, SBPermissionException
    {
        List<Well> list = new LinkedList<>();
        list.add(well);
        this.wells.addWells(list, projID);
    }

    /**
     * Add wells to a project.
     * @param list The wells
     * @param projID Project ID (0 => no project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    public void addWellsToProject(List<Well> list, int projID) throws SQLException,
            SBPermissionException
    {
        this.wells.addWells(list, projID);
    }

    public void removeWellFromProject(Well well, int projID) throws SQLException, SBPermissionException
    {
        this.wells.removeWellFromProject(well, projID);
    }

    /**
     * @param list The wells
     * @param projID Project ID (0 => no project)
     */
    public boolean projectEquals(List<Well> list, int projID) throws SBException, SQLException
    {
        return this.wells.projectEquals(list, projID);
    }

    /**
     * Get most uphole point for wells in a project.
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return The most uphole point for the project; null if no wells (or none with TVD)
     * @throws java.sql.SQLException
     */
    public Well getProjectTopDepth(int projID) throws SBException, SQLException
    {
        return this.wells.getProjectTopDepth(projID);
    }

    /**
     * Get most downhole point for wells in a project.
     * This may not be ordered by total depth
     * since we might be using MD rather than TVD.
     * @param useTVD False to use MD instead of TVD
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return The most downhole point for the project; null if no wells (or none with measured property)
     * @throws java.sql.SQLException
     */
    public Well getProjectBaseDepth(boolean useTVD, int projID) throws SBException, SQLException
    {
        return this.wells.getProjectBaseDepth(useTVD, projID);
    }

    public void deleteWell(Well well) throws SQLException, SBException, SBPermissionException
    {
        this.wells.deleteWell(well);
    }

    public Well getWell(int wellID) throws SQLException, SBException
    {
        return this.wells.getWell(wellID);
    }

    public Well getWell(String wellCode) throws SQLException, SBException
    {
        // This is a linear scan using exact, case-sensitive code equality. It returns the first
        // match, or null if there is none.
        for (Well well : this.wells.getWells(0))
        {
            if (well.getWellCode().equals(wellCode))
            {
                return well;
            }
        }

        return null;
    }

    /**
     * Get cached well
     *
     * @param nWell Index of well, starting at 0. -1 indicates last added well.
     * @return The well, or <code>null</code> if unavailable.
     */
    public Well getWellAt(int nWell)
    {
        return this.wells.getWellAt(nWell);
    }

    public Well addWell(String wellCode, WellHeader header) throws SQLException, SBException
    {
        return wells.addWell(wellCode, header);
    }

    public WsWell addWellToWorkspace(int wellID, String filePath)
    {
        return this.wells.addWellToWorkspace(wellID, filePath);
    }

    public WsWell addWellToWorkspace(Well dbWell)
    {
        assert (dbWell.getDataModel() != this);
        return this.wells.addWellToWorkspace(dbWell);
    }

    @SuppressWarnings("unchecked")
    public Iterator<Well> getWellIterator()
    {
        return this.wells.getWellIterator();
    }

    /**
     * Get value of next ID for specified table.
     * Also increments the associated value.
     * @param tableName Table to use in PREF_CONTROL
     * @param columnName Column to use in PREF_CONTROL
     * @return Next value
     * @throws java.sql.SQLException
     */
    public int nextControl(String tableName, String columnName) throws SQLException
    {
        return this.nextControl(tableName, columnName, null);
    }

    /**
     * Get value of next ID for specified table.
     * Also increments the associated value.
     * @param tableName Table to use in PREF_CONTROL
     * @param columnName Column to use in PREF_CONTROL
     * @param existingStatement Statement to use. Set to null to create one.
     * @return Next value
     * @throws java.sql.SQLException
     */
    public int nextControl(String tableName, String columnName, Statement existingStatement) throws SQLException
    {
        Statement stmt = existingStatement;

        if (existingStatement == null)
        {
            stmt = this.connection.createStatement();
        }
        try
        {
            return this.nextControl.nextControl(this, tableName, columnName, stmt);
        }
        finally
        {
            // Only a statement created here is closed. A caller's statement stays open for its
            // further use.
            if (existingStatement == null)
            {
                stmt.close();
            }
        }
    }

    private void queryMetaData() throws SQLException, SBException
    {
        assert this.meta != null : "Metadata not set";
        ResultSet rs;
        this.connection.setAutoCommit(false);
        
        final String schema = getSchema();
        
        // Reset so that only an actual USERDEF.PASSWORD column turns it on.
        this.hasUserPassword = false;
        boolean hasControlTable = false;
        // SQLite answers getColumns for all tables with one compound SELECT, which it refuses past
        // 500 terms, so there the columns are read one table at a time.
        List<String> tables = new ArrayList<String>();
        if (this.dbType == DBType.SQLITE)
        {
            rs = this.meta.getTables(null, schema, "%", null);
            while (rs.next())
            {
                tables.add(rs.getString("TABLE_NAME"));
            }
            rs.close();
        }
        else
        {
            tables.add("%");
        }
        boolean tablesExist = false;
        for (String table : tables)
        {
            // With a null schema, getColumns does not narrow by schema. Any column at all counts as
            // proof that tables exist.
            rs = this.meta.getColumns(null, schema, table, "%");
            while (rs.next())
            {
                tablesExist = true;
                String tableName = rs.getString("TABLE_NAME");
                String columnName = rs.getString("COLUMN_NAME");

                // The if/else chain means a column matches at most one flag. WELLPERM, USERPERM and
                // CONTROL count whatever their columns are.
                if (tableName.equalsIgnoreCase("WELLPERM"))
                {
                    this.hasWellPerm = true;
                }
                else if (tableName.equalsIgnoreCase("USERPERM"))
                {
                    this.hasUserPerm = true;
                }
                else if (tableName.equalsIgnoreCase("WELLTVD") && columnName.equalsIgnoreCase("ISPLAN"))
                {
                    this.hasTVDplan = true;
                }
                else if (tableName.equalsIgnoreCase("USERDEF") && columnName.equalsIgnoreCase("PASSWORD"))
                {
                    this.hasUserPassword = true;
                }
                else if (tableName.equalsIgnoreCase("CONTROL"))
                {
                    hasControlTable = true;
                }
                else if (tableName.equalsIgnoreCase("EVENTS") && columnName.equalsIgnoreCase("DEPTHPLUS"))
                {
                    this.hasEventErrRange = true;
                }
                else if (tableName.equalsIgnoreCase("CHTBLOCK") && columnName.equalsIgnoreCase("WELL_ID"))
                {
                    this.hasChartBlockWellID = true;
                }
            }
            rs.close();
        }
        // Whether ID allocation uses the CONTROL table is fixed here, once per login.
        this.nextControl = new NextControl(hasControlTable);

        rs = this.meta.getTables(null, schema, "%", null);
        while (rs.next())
        {
            String tableName = rs.getString("TABLE_NAME");
            String tableType = rs.getString("TABLE_TYPE");
            if (tableName.equalsIgnoreCase("SBWLMB"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.sbwlIsView = true;
                }
            }
            else if (tableName.equalsIgnoreCase("WELLS_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasWellsMaster = true;
                }
                // The master field list is loaded whether WELLS_MASTER is a table or a view. Only
                // a view sets hasWellsMaster.
                Well.loadWellMasterFields(this, this.wellMasterFields);
            }
            else if (tableName.equalsIgnoreCase("CASING_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasCasingMaster = true;
                }
            }
            else if (tableName.equalsIgnoreCase("CORES_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasCoresMaster = true;
                }
            }
            else if (tableName.equalsIgnoreCase("WELLSMARK_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasSmarkMaster = true;
                }
            }
        }
        rs.close();
        // Checked after both scans, so an empty schema is only reported once its metadata has been
        // read.
        if (!tablesExist)
        {
            throw new SBException("No tables found for schema: " + schema);
        }

        try
        {
            // A null result leaves storeImage at its default of true.
            final Boolean bool = getDatabasePrefBool("IMAGEDB");
            if (bool != null)
            {
                this.storeImage = bool;
            }
        }
        catch (SQLException sqle)
        {
            // The SQL error is rewrapped with the table name so the message shows which preference
            // table could not be read.
            throw new SBException("Error querying table: " + DBTableName("pref_system") + "\n"
                    + "SQL Error: " + sqle.getMessage());
        }

        if (this.dbType == DBType.ORACLE)
        {
            rs = this.meta.getTables(null, "EPISAMGR", "CORES", null);
            if (rs.next())
            {
                this.hasSAMBA = true;
            }
            rs.close();
        }
    }

    public static String getJregOption(String str) throws UnsatisfiedLinkError
    {
        String value = getURegOption(str);
        // The getUReg lookup wins unless it is null, empty or begins with "Error"; in those cases
        // the getReg value is returned unchecked.
        if (value == null || value.length() == 0 || value.startsWith("Error"))
        {
            final String setting = getRegOption(str);
            return setting;
        }
        return value;
    }

    public static String getJreg(String str) throws UnsatisfiedLinkError
    {
        // Same fallback rule as getJregOption, using getUReg and getReg.
        String value = getUReg(str);
        if (value == null || value.length() == 0 || value.startsWith("Error"))
        {
            final String setting = getReg(str);
            return setting;
        }
        return value;
    }

    public boolean isConnected()
    {
        if (this.connection == null)
        {
            return false;
        }
        return true;
    }

    /** @param hostName Host name, or ODBC data source name */
    public static String getHostName(String hostName)
    {
        // Access database files are opened through the ODBC Access driver
        if (hostName.toLowerCase().endsWith(".mdb"))
        {
            hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ=" + hostName;
        }
        return hostName;
    }

    /** @return Host name */
    public String getHostName()
    {
        return this.hostName;
    }
    public double getFileSize()
    {
        // The suffix test here is case-sensitive, unlike the ".mdb" test in the static
        // getHostName.
        if (this.hostName.endsWith("mdb"))
        {
            File file = new File(hostName);
            // Both operands are long, so the division truncates to whole megabytes before widening
            // to double. 3,500,000 bytes gives 3.0, and anything under 1,048,576 bytes gives 0.0.
            return file.length() / (1024L * 1024L);
        }
        return 0;
    }

    /**
     * Connect to the database.
     * @param driverName Name of the driver / protocol
     * @param hostName Host name, ODBC data source name or filepath
     * @param instanceName Database name or path
     * @param instanceLogin User name
     * @param password User password
     * @return Whether live connection established
     */
    public boolean connect(String driverName, String hostName, String instanceName, String instanceLogin, String password) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        return this.connect(driverName, hostName, instanceName, instanceLogin, password, null);
    }

    /**
     * Connect to the database.
     * @param driverName Name of the driver / protocol
     * @param hostName Host name, ODBC data source name or filepath
     * @param instanceName Database name or path
     * @param instanceLogin User name
     * @param password User password
     * @param newPassword New password to set on connecting (Oracle)
     * @return Whether live connection established
     */
    public boolean connect(String driverName, String hostName, String instanceName,
            String instanceLogin, String password, final String newPassword)
            throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        String driverString = null;
        this.hostName = hostName;
        boolean createConnection2 = true;
        Properties props = null;

        if (driverName.equalsIgnoreCase("odbc"))
        {
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
            driverString = "jdbc:odbc:" + getHostName(hostName) + ";MARS_Connection=yes";
            if (instanceName != null)
            {
                this.tablePrefix = instanceName;
            }
        }
        else if (driverName.startsWith("sqlite"))
        {
            Class.forName("org." + driverName + ".JDBC").newInstance();
            driverString = "jdbc:" + driverName + ":" + instanceName;
            // SQLite gets no second connection, so connection2 stays null for this driver.
            createConnection2 = false;
        }
        else if (driverName.contains("mysql"))
        {
            Class.forName("com." + driverName + ".jdbc.Driver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + "/" + instanceName;
        }
        else if (driverName.contains("ucanaccess"))
        {
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";Memory=false";
        }
        else if (driverName.contains("sqlserver"))
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";databaseName=" + instanceName;
        }
        else if (driverName.contains("h2"))
        {
            Class.forName("org.h2.Driver").newInstance();
            // this is a file
            // e.g. jdbc:h2:MyData;IFEXISTS=TRUE
            driverString = "jdbc:" + driverName + ":" + hostName + ";IFEXISTS=TRUE";
        }
        else if (driverName.contains("oracle"))
        {
            Class.forName("oracle.jdbc.OracleDriver").newInstance();

            // 'example.EXAMPLE_TEST' is an example of how to set the prefix in the database
            if (instanceName.contains("."))
            {
                // Split at the last dot. "example.EXAMPLE_TEST" gives prefix "EXAMPLE_TEST" and
                // instance "example", and "a.b.c" gives prefix "c" and instance "a.b".
                this.tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
                instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
            }

            if (driverName.contains("oci"))
            {
                driverString = "jdbc:oracle:oci:";
            }
            else
            {
                driverString = "jdbc:oracle:thin:";
            }
            // Check if the user simply specified an entire URL
            if (hostName.toUpperCase().contains("DESCRIPTION"))
            {
                // A full connect descriptor already names the database, so whatever is left of
                // instanceName becomes the table prefix instead. For "a.b" the prefix first
                // becomes "b" and is then replaced by "a".
                driverString += "@" + hostName;
                this.tablePrefix = instanceName;
                instanceName = "";
            }
            else
            {
                if (instanceName == null || instanceName.isEmpty())
                {
                    // Host name only, no instance
                    driverString += "@//" + hostName;
                }
                else if (instanceName.charAt(0) == ':')
                {
                    // Try using SID
                    driverString += "@" + hostName + instanceName;
                }
                else if (instanceName.charAt(0) == '/')
                {
                    // Try using service name
                    driverString += "@//" + hostName + instanceName;
                }
                else
                {
                    // Try using service name
                    driverString += "@//" + hostName + "/" + instanceName;
                }
            }

            // With no user and no password, an empty Properties is passed, so getConnection
            // carries no credentials. With a new password, the credentials go in the properties.
            // Otherwise props stays null and the plain user/password overload is used.
            if ((instanceLogin == null || instanceLogin.isEmpty())
                    && (password == null || password.isEmpty()))
            {
                // Allow OS authentication
                props = new Properties();
            }
            else if (newPassword != null && !newPassword.isEmpty())
            {
                props = new Properties();
                // Request a password change on connecting
                props.put("user", instanceLogin);
                props.put("password", password);
                props.put("OCINewPassword", newPassword);
            }
        }
        else if (driverName.contains("sqlserver"))
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";databaseName=" + instanceName;
        }
        else if (driverName.contains("postgres"))
        {
            System.out.println("Instance: " + Class.forName("org.postgresql.Driver").newInstance());

            // 'example.EXAMPLE_TEST' is an example of how to set the prefix in the database
            if (instanceName.contains("."))
            {
                this.tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
                instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
            }

            driverString = "jdbc:" + driverName + "://" + hostName + "/" + instanceName;
            driverString += "?autosave=always"; // Set a savepoint before each query
            // Use SSL with the certificates found at the path given in the environment
            String sslPrefix = System.getenv("RENSAZA21_SSLPATH");
            // SSL properties are only used when the path variable is set. The variable is used as
            // a plain string prefix, so it must end with a path separator to reach the three
            // files.
            if (sslPrefix != null)
            {
                String sslPassword = System.getenv("RENSAZA21_SSLPASSWORD");
                if (sslPassword == null)
                {
                    // Properties is a Hashtable and rejects null values, so an unset password is
                    // stored as the empty string.
                    sslPassword = "";
                }
                props = new Properties();
                props.put("user", instanceLogin);
                props.put("password", password);
                props.put("ssl", true);
                props.put("sslmode", "verify-ca");
                props.put("sslcert", sslPrefix + "client-cert.pem");
                props.put("sslkey", sslPrefix + "client-key.der");
                props.put("sslrootcert", sslPrefix + "server-ca.pem");
                props.put("sslpassword", sslPassword);
            }
        }

        if (props == null)
        {
            // Only the password's length is logged, not its text.
            System.out.println("Connecting (v2.1) with: " + driverString
                    + ", prefix=" + this.tablePrefix
                    + " (user=" + instanceLogin
                    + ", password="
                    + ((password == null) ? "" : "(" + password.length() + " chars)")
                    + ")");
            this.connection = DriverManager.getConnection(driverString, instanceLogin, password);
        }
        else
        {
            System.out.println("Connecting (v2.1) with: " + driverString
                    + ", prefix=" + this.tablePrefix + " "
                    + " (system properties used for OS Authentication)");
            this.connection = DriverManager.getConnection(driverString, props);
        }
        DatabaseMetaData metaData = this.connection.getMetaData();
        if (metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE))
        {
            System.out.println("Connection supports SCROLL_SENSITIVE"
                    + (metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE) ? " and CONCUR_UPDATABLE" : ""));
        }

        if (createConnection2)
        {
            // One connection for statements which are open during scroll through recordset
            if (props == null)
            {
                // Opened with the same URL and credentials as the main connection, so both see the
                // same database and schema.
                this.connection2 = DriverManager.getConnection(driverString, instanceLogin,
                        password);
            }
            else
            {
                this.connection2 = DriverManager.getConnection(driverString, props);
            }
        }
        System.out.println("Getting connection metadata ...");
        this.meta = this.connection.getMetaData();
        System.out.println("Got connection metadata.");
        setDBType();
        this.connection.setAutoCommit(false);
        // Skipped for SQLite because connection2 was never opened for it.
        if (this.dbType != DBType.SQLITE)
        {
            this.connection2.setAutoCommit(false);
        }
        // Stays true until login() has read the metadata and user details.
        this.emptyConnection = true;
        return true;
    }

    /**
     * Get the number of days before the current Oracle database password expires
     * @return The number of days before password expiry
     * @throws SQLException Most likely because the password has expired
     */
    public int getDaysToPwExpiry() throws SQLException
    {
        // Stays 999 when user_users returns no row or the expiry date is null.
        int days = 999;

        final String sql = "SELECT expiry_date FROM user_users";

        try (Statement stmt = getDatabase().createStatement())
        {
            // The expiry is compared with the database server's date rather than the local clock,
            // so a skewed client clock does not shift the result.
            final Date now = Audit.getDatabaseServerDate(this, stmt);
            final ResultSet rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                final Date date = rs.getDate("expiry_date");
                if (date != null)
                {
                    // The integer divisions truncate toward zero. An expiry 36 hours ahead gives 1
                    // day, and one 36 hours past gives -1, so an expired password can still read
                    // as 0 days.
                    days = (int) ((date.getTime() - now.getTime()) / 24 / 60 / 60 / 1000);
                }
                else
                {
                    System.out.println("No expiry date set");
                }
            }
        }
        return days;
    }
    
    /**
     * Test if data is present for the current schema
     * @return True if tables exist
     * @throws java.sql.SQLException
     */
    public boolean validSchema() throws SQLException
    {
        if (!isConnected())
        {
            return false;
        }

        // PostgreSQL folds unquoted names to lower case, so the table name is matched in that case
        // there.
        ResultSet rs = this.meta.getColumns(null, getSchema(),
                (this.dbType == DBType.POSTGRESQL)? "pref_system" : "PREF_SYSTEM", "%");
        boolean tablesExist = false;
        while (rs.next())
        {
            tablesExist = true;
        }
        return tablesExist;
    }

    public boolean login(String abr, String password) throws SQLException, SBException
    {
        // Collect information on database layout
        queryMetaData();

        // queryMetaData has already set the feature flags that the user, licence and preference
        // loading below may consult.
        this.emptyConnection = false;

        fillUserDetails(abr, password);
        this.licence = new Licence(this);

        // read sample tops
        getSampleTops();
        setEventPrefixes();
        getAllowMultipleEnvSchemes();
        IGDIntervalZone.loadHierNames(this);
        return true;
    }

	public String getDefaultUser(String sysName) throws SQLException, SBException {
		// With no name given, the current login is asked from Oracle, SQL Server or PostgreSQL.
		// For any other type the user cannot be determined and null is returned.
		if (sysName == null || sysName.length() == 0) {
			if (dbType == DBType.ORACLE) {
				// TODO This doesn't work in an applet??
				String sql = "SELECT user FROM DUAL";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("user");
					}
				}
				System.out.println("Queried for default Oracle user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else if (dbType == DBType.MSSQLSERVER) {
				// TODO Test this!!
				String sql = "SELECT SYSTEM_USER AS mssqluser";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("mssqluser");
					}
				}
				System.out.println("Queried for default SQL Server user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else if (dbType == DBType.POSTGRESQL) {
				// TODO Test this!!
				String sql = "SELECT user";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("user");
					}
				}
				System.out.println("Queried for default Postgres user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else {
				return null;
			}
		}

		// Both sides are upper-cased, so the match ignores case.
		String sql = "SELECT abr, user_priv FROM " + DBTableName("USERDEF") + " WHERE ucase(sys_name)=ucase(" + SB.DBString(sysName.toUpperCase()) + ")";
		// TODO Avoid conversion to caps??

		// Try matching just the username (in case of differences in domain
		// names):
		if (sysName.contains("@")) {
			// For "abc@host" the name "abc" is also tried. A name starting with "@" gives an empty
			// short name, which is not added.
			String shortSysName = sysName.substring(0, sysName.indexOf("@"));
			if (shortSysName.length() > 0)
				sql = sql + " OR ucase(sys_name)=ucase(" + SB.DBString(shortSysName.toUpperCase()) + ")";
		}

		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			int count = 0;
			String abr = null;
			int priv = 0;
			while (rs.next()) {
				count++;
				abr = rs.getString("abr");
				priv = rs.getInt("user_priv");
			}
			// Zero matches, or both the full and short name matching separate rows, count as
			// unknown and return null.
			if (count != 1)
				return null;
			// A unique match without privilege throws instead of returning null, so the caller can
			// tell it apart from an unknown user.
			if (priv == 0)
				throw new SBException("Database connection successful but no privilege to use StrataBugs.");
			// Cleared only on a unique, privileged match.
			needsPassword = false;
			return abr;
		}
	}

	public void close() throws SQLException {
		// The server is stopped before the connections are closed; each step is skipped if never
		// opened.
		if (pgServer != null)
			pgServer.stop();
		if (connection2 != null)
			connection2.close();
		if (connection != null)
			connection.close();
	}

	public void describeText(File file) throws SBException, SQLException, IOException {
		String eol = "\r\n"; // TODO should be system-dependent (i.e. \n for Mac OS)
		if (connection == null) {
			throw new SBException("No connection");
		}
		if (meta == null) {
			meta = connection.getMetaData();
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(file));

		String lastTable = null;
		String schema = tablePrefix;
		System.out.println("Scheme is: " + schema);
		// A prefix such as "SB." yields the schema "SB".
		if (schema != null && schema.indexOf('.') >= 0) {
			schema = schema.substring(0, schema.indexOf('.'));
		}
		ResultSet rs = meta.getColumns(null, schema, "%", "%");
		List<String> pks = new LinkedList<String>();
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			// Tables starting with MSys, or with a space in their name, are left out.
			if (!tableName.startsWith("MSys") && tableName.indexOf(' ')<0) {
				String columnName = rs.getString("COLUMN_NAME");
				// Relies on getColumns returning rows ordered by table name, so each table's
				// header is written once.
				if (!tableName.equals(lastTable)) {
					lastTable = tableName;
					// TODO THIS IS A COMPLETE MESS - sort out schema and table
					// names:
					out.write("#" + eol + tableName);
					pks.clear();
					try {
						ResultSet rs2 = meta.getPrimaryKeys(null, schema, tableName);
						if (rs2.next()) {
							pks.add(rs2.getString("COLUMN_NAME")); // TODO GD errors if there are two!!
						}
					} catch (Exception e) {
						// TODO Do something better here
						System.out.println("Warning: primary keys not supported.");
					}
					out.write(eol);
				}
				// Column name and type name padded with spaces to fixed widths
				String paddedColumnName = (columnName + "            ").substring(0, 12);
				String paddedTypName = (rs.getString("TYPE_NAME") + "             ").substring(0, 10);
				out.write("Column" + "\t" + paddedColumnName + "\t" + "\t" + paddedTypName + "\t" + rs.getInt("COLUMN_SIZE"));

				if (pks.contains(columnName)) // TODO Doesn't work from ACCESS when table not open
					out.write("\tPRIMARYKEY");
				int nullable = rs.getInt("NULLABLE");
				if (nullable == DatabaseMetaData.columnNoNulls)
					out.write("\tNOTNULL");
				String isNullable = rs.getString("IS_NULLABLE"); // TODO Doesn't
																	// work from
																	// ACCESS
				if (isNullable != null && (isNullable.equals("NO")))
					out.write("\tNOTNULL");
				String remarks = rs.getString("REMARKS");
				if (remarks != null)
					out.write("\t# " + remarks);
				out.write(eol);
			}
		}

		out.write(eol);
		out.close();
	}

	public void createTables(File schemaFile) throws SQLException, IOException, SBException {

		// Could drop tables here

		BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
		// Format: a table name line followed by its Column lines, with [REQUIRED]/[OPTIONAL] lines
		// switching section. A line starting with "#" is skipped, and text after a later "#" is
		// dropped.
		String line = tableDef.readLine();
		boolean requiredTable = true;
		String tableName = null;
		List columns = new LinkedList();
		try (Statement stmt = connection.createStatement()) {
			while (line != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					// Allow comments at end of line:
					if (line.indexOf('#') > 0)
						line = line.substring(0, line.indexOf('#')).trim();
					if (line.equalsIgnoreCase("[OPTIONAL]")) {
						// A section marker first saves the pending table under the flag of the
						// section it was declared in.
						if (!saveTable(requiredTable, stmt, tableName, columns))
							break;
						tableName = null;
						requiredTable = false;
					} else if (line.equalsIgnoreCase("[REQUIRED]")) {
						if (!saveTable(requiredTable, stmt, tableName, columns))
							break;
						tableName = null;
						requiredTable = true;
					} else if (line.startsWith("Column") || line.startsWith("Optional")) {
						// This is a column declaration
						StringTokenizer tok = new StringTokenizer(line);
						Column column = new Column();
						String token = tok.nextToken();
						if (token.equals("Optional"))
							tok.nextToken();
						column.name = tok.nextToken();
						if (column.name.equalsIgnoreCase("references"))
							column.name = "reference"; // reserved word
						column.type = tok.nextToken();
						if (tok.hasMoreTokens()) {
							token = tok.nextToken().trim();
							// The size must be an integer, or NumberFormatException ends the run.
							// An unknown trailing word throws SBException.
							column.size = Integer.parseInt(token);
						}
						while (tok.hasMoreTokens()) {
							token = tok.nextToken();
							if (token.equalsIgnoreCase("NOTNULL"))
								column.notNull = true;
							else if (token.equalsIgnoreCase("PRIMARYKEY"))
								column.primaryKey = true;
							else {
								throw new SBException("Unrecognised constraint in line: " + line);
							}
						}
						columns.add(column);
					} else {
						// A table name line with no columns collected yet just replaces the
						// previous name.
						if (tableName != null && columns.size() > 0) {
							if (!saveTable(requiredTable, stmt, tableName, columns))
								break;
							tableName = null;
						}
						tableName = line;
					}
				}
				line = tableDef.readLine();
			}
			// Save last one, or report errors if missing values in definition
			// file
			if (!saveTable(requiredTable, stmt, tableName, columns))
				return;

		}
		connection.commit();
		tableDef.close();
	}

	/**
	 * Required tables and the listed optional ones are created; other optional tables are dropped.
	 * Columns are cleared either way, so the next table starts empty.
	 */
	boolean saveTable(boolean requiredTable, Statement stmt, String tableName, List columns) throws SQLException {
		if (tableName == null)
			return true;
		// Create optional tables suitable for ACCESS:
		if (requiredTable
				|| tableName.equalsIgnoreCase("ANALY_HDR")
				|| tableName.equalsIgnoreCase("CASDIAM")
				|| tableName.equalsIgnoreCase("ENVTRN")
				|| tableName.equalsIgnoreCase("IGD_HDR")
				|| tableName.equalsIgnoreCase("SBLTHTRN")
				|| tableName.equalsIgnoreCase("LTHTRNSCH")
				|| tableName.equalsIgnoreCase("SYNSCH")
				) {
			// TODO CASDIAM, CASBMP_SET, CASBMP_CALL, CASBMP_SIZE, CASBMP_LEV sub sets-
			// also check for references to optional tables.
			createTable(stmt, tableName, columns, false);
			System.out.println("Created table: " + tableName);
		} else {
			// TODO Check referential integrity rules
		}
		columns.clear();
		return true;
	}

	/**
	 * List of tables for data copy, in order of dependencies (used when copying to a new SB schema)
	 * 
	 * @return Array of table names
	 */
	public static String[] getTableCopyList() {
		// A table must come after every table it references, as copyTables inserts in this order.
		return new String[] { "CONTROL", "DBVERSION", "USERDEF", "WELLS", "WELL_IDENT", "INTERP", "SAMPLES", "ABNSCHME", "ABNSCHMBR", "CASDIAM", "CASING",
				"DISCS", "CATEGORY", "CATCOL", "SMPTYPES", "CHLABELS", "CORES", "CORESHIFT", "ENV_SCH", "ENVSCHMBR", "ANALY_HDR", "BCMMNTS", "ENVTRN",
				"FAULTS", "GENUS", "IGD_DEF", "IGD_SCH", "IGD_DICT", "CMPSTD", "IGD_ENV", "IGD_HDR", "IGD", "AGE_CURVE", "AGE_TRACE", "IGD_COLMAP", "SBIMAGE",
				"IMAGE_SET", "IMAGE_SETMBR", "INTCMMNTS", "LICENCE", "LITHDESC", "LOC", "LOCNODE", "LOGDEF", "LOG_CURVE",
				"LOG_TRACE", "LTHTRNSCH", "PREF_SYSTEM", "PREF_USER", "SBCHARTS", "SBCHCLIN", "SBCHPANL", "SBGS", "SBILITH",
				"SBLOGTRC", "SBLTHSCH", "SBLTHMBR", "SBLTHPAT", "SBLTHTRN", "SBQLITH", "SBSCALES", "SBSLITH", "SBSSR", "SBTEMPLT",
				"SBPANELS", "SBLOGTPL", "SBWLLST", "SBWLMB", "SMPDTL", "SOURCE", "SPECIES", "SIPMDICT",
				"SIPMCODE", "EVENTDIC", "EVENTS", "CMPSTDEV", "OVERLAY", "OVR_MAP",
				"SPECIESTYPE", "TXGROUP", "GROUPMBR", "GROUPMBR_GENUS", "GROUPSET", "SETMBR", "SURFACE", "SQPICK", "SYNSCH",
				"SYNONYMY", "TAXONOCC", "COREIMAGE", "TVDHDR", "TXDEPTH", "TXIMAGE",
				"TXLOAD", "EVLOAD", "TXNOTES", "TXREFS", "WELLSMARK", "WELLTVD", "WELLTWT",
				"CHART", "CHARTCORR", "CHTBLOCK", "CHTPANL", "CHTBLOCKMBR", "CHTCORROCC", "CHTCORROCC_STD",
				"CHTCORROCC_STD_UNIT", "CHTLN_EV", "CHTLN_SURFACE", "CHTLN_UNIT", "CHTLN_LOG", "CHTMBR", "CHTPANL_BLKMBR",
				"CHTPANLMBR", "CHTLOG", "CHTPREF_BLK", "CHTPREF_CHT", "CHTPREF_SCH", "CHTPROJ", "CHTANALYST", "CHTSPECTYPE",
				// TODO Need to copy REFIMAGE data here!!

				// Access rights ACL tables
				"IGD_SCH_ACL", "CMPSTD_ACL", "WELL_IDENT_ACL", "TXGROUP_ACL", "GROUPSET_ACL", "CHART_ACL", "CHTBLOCK_ACL", "CHTPANL_ACL",
				"CHARTCORR_ACL", "ENV_SCH_ACL",

				"TXURL",
				"CHRON", // chronostratigraphy
				"IGD_DICT_LSTRAT", "CHTLN_UNIT_LSTRAT", "IGD_LSTRAT", // lithostratigraphy
				"AUDITTRAIL", "IGD_EV", "INTERVAL_LOG_DEF", "INTERVAL_LOG_TRACE", "IPS_BATHY"

		};
	}

	public int getTableRowCount(Statement stmt, String tableName) throws SQLException {
		String sql = "SELECT count(*) AS r FROM " + DBTableName(tableName);
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		if (rs.next()) {
			return rs.getInt("r");
		}
		// -1 means the count query returned no row.
		return -1;
	}

	/**
	 * Copies selected tables to new SB database (schema or Access DB file - not the whole DB server)
	 * 
	 * @param newDB
	 *            Connection to different database
	 * @param allTables
	 *            Copy all tables? If false will prompt user
	 * @throws SQLException
	 * @throws ParseException
	 */
	// TODO Use progress bar? Can just increment for each table?
	public void copyTables(SBdb newDB, boolean allTables) throws SQLException, ParseException {
		String[] tables = getTableCopyList();
		for (String tableName : tables) {

			// TODO Monitor progress and cancel?

			// The following boolean allows repeat of copy for this table (e.g.
			// after SQL server create schema error
			boolean repeat = true;
			while (repeat) {
				try {
					// Cleared on every pass, so the loop ends after a success, a skip or a
					// declined table; only answering NO in the catch below sets it again to retry
					// the same table.
					repeat = false;
					boolean doCopy = allTables;
					// TODO All boolean is a crude option at present
					if (!allTables) {
						int opt = JOptionPane.showConfirmDialog(null, "Copy table: " + tableName + "?", "New Schema", JOptionPane.YES_NO_CANCEL_OPTION);
						// Cancel abandons this table and all tables after it; NO skips only this
						// one.
						if (opt == JOptionPane.CANCEL_OPTION)
							return;
						if (opt == JOptionPane.YES_OPTION)
							doCopy = true;
						// opt == JOptionPane.NO_OPTION skips this table
					}
					if (doCopy)
						copyTable(newDB, tableName, null, true);
				} catch (SQLException se) {
					String message = se.getMessage();
					se.printStackTrace();
					// Discards this table's uncommitted inserts on the target before a skip or
					// retry. Batches already committed every 300,000 rows in copyTable stay in
					// place, but a retry deletes them again because clearValues is true.
					newDB.getDatabase().rollback();
					int opt = JOptionPane.showConfirmDialog(null, "Error copying data: " + message + "\nSkip this table?\nClick NO to continue after correcting error.",
							tableName, JOptionPane.YES_NO_OPTION);
					// NO retries this table
					if (opt == JOptionPane.NO_OPTION) {
						repeat = true;
					}
				}
			}
		}
	}

	/**
	 * Copies selected records from one table to another Table MUST have same structure (i.e. same column names and column types) in new SB
	 * database
	 * 
	 * @param newDB
	 *            Connection to different database
	 * @param tableName
	 *            Table name (same for each database)
	 * @param whereClause
	 *            Condition for records to be copied
	 * @param clearValues
	 *            Empty new table?
	 * @throws SQLException
	 * @throws ParseException
	 */
	// TODO Look at File->"Copy user data from old database" - checks table structures...

	public void copyTable(SBdb newDB, String tableName, String whereClause, boolean clearValues) throws SQLException, ParseException {
		SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Statement newStmt = newDB.connection.createStatement();
		if (clearValues) {
			System.out.println("Deleting from table: " + newDB.DBTableName(tableName));
			newStmt.executeUpdate("DELETE FROM " + newDB.DBTableName(tableName));
		}

		// Get new table meta data:
		String selectQuery = "SELECT * FROM " + newDB.DBTableName(tableName);
		ResultSet rsNew = newStmt.executeQuery(selectQuery);
		ResultSetMetaData copyMeta = rsNew.getMetaData();
		int nCols = copyMeta.getColumnCount();

		// Select from current database - same columns as in rs, but maybe in
		// different order
		selectQuery = "SELECT ";
		// The column list comes from the target table, so the source query returns the same
		// columns in the target's order. PLAN is wrapped in square brackets on SQL Server, where
		// the bare word is not accepted as a column name.
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			selectQuery = selectQuery + columnName;
			if (i < nCols) {
				selectQuery = selectQuery + ",";
			}
		}
		selectQuery = selectQuery + " FROM " + DBTableName(tableName);
		Statement stmt = getDatabase().createStatement();

		// The clause is appended with no separator, so it must start with a space, e.g. " WHERE
		// ...".
		if (whereClause != null)
			selectQuery = selectQuery + whereClause;

		ResultSet rs;
		try {
			System.out.println("Executing query in copyTable: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
		} catch (SQLException se) {
			// This protects against table format changes that are out of sync with the DB model
			selectQuery = "SELECT * FROM " + DBTableName(tableName);
			if (whereClause != null)
				selectQuery = selectQuery + whereClause;
			System.out.println("Re-trying: Select query: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
			copyMeta = rs.getMetaData();
			nCols = copyMeta.getColumnCount();
		}

		ResultSetMetaData copyFromMeta = rs.getMetaData();

		// Batch inserts through a prepared statement
		String sql = "INSERT INTO " + newDB.DBTableName(tableName) + " (";
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			sql = sql + columnName;
			if (i < nCols) {
				sql = sql + ",";
			}
		}
		sql = sql + " ) VALUES (";
		for (int i = 1; i <= nCols; i++) {
			sql = sql + "?";
			if (i < nCols) {
				sql = sql + ",";
			}
		}
		sql = sql + ")";

		// TODO Does use of ? syntax throw an exception if given null or invalid
		// data type (e.g. string for date) - gives null for these values.

		PreparedStatement pStmt = newDB.getDatabase().prepareStatement(sql);
		int nRows = 0, nBatch = 0;
		while (rs.next()) {
			String paramString = "";
			// Every column is set on each row in all branches below, so values from the previous
			// row are always overwritten even where parameters are not cleared.
			if (newDB.dbType != DBType.ORACLE) {
				pStmt.clearParameters();
			}
			for (int col = 1; col <= nCols; col++) {
				// TODO Problems copying character large objects (CLOB's) always
				// produces a NPE in clearParameters()!! Could delete all logs
				// (latest and intermediate) and run SB Server from memory (as
				// this wouldn't clear the data).
				if (copyFromMeta.getColumnType(col) == Types.BLOB) {
					// *** BINARY FIELDS FROM SQL SERVER NEED THIS!! ***
					// TODO Is this the same for Postgre SQL??
					pStmt.setBytes(col, rs.getBytes(col));
					paramString = paramString + "BLOB as GetBytes,";
				} else if (copyFromMeta.getColumnType(col) == Types.CLOB) {
					// Character streams get corrupted (newlines changed to \r).
					// Reading string first would be a problem for large streams
					pStmt.setCharacterStream(col, rs.getCharacterStream(col));
					paramString = paramString + "CLOB,";
				} else {
					Object obj = rs.getObject(col);
					if (obj != null) {
						if (newDB.dbType == DBType.SQLITE) {
							if (obj instanceof Float) {
								// JDBC for SQLite always saves floats as doubles:
								obj = new Double(((Float) obj).floatValue());
							}
						}
						// FIXME Ensure that users don't clear log trace format? Instead, always copy these!
						// TODO Remove color mapping (as colors are not always properly portable?)
						if (copyMeta.getColumnName(col).equalsIgnoreCase("CREATOR") || copyMeta.getColumnName(col).equalsIgnoreCase("MODIFIER")
								|| copyMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) {
							// Null out these columns if there are no valid
							// corresponding entries in the USERDEF table
							// (SQL Server gives FK violation error on insert
							// otherwise)
							try {
								// The user id must parse as an integer above zero and exist in
								// this (source) database's users; otherwise the target gets NULL.
								int usrID = Integer.parseInt(obj.toString());
								if (usrID > 0) {
									// Check that this user exists (looked up in the source database)
									if (getUser(usrID) != null) {
										pStmt.setObject(col, obj);
									} else {
										pStmt.setNull(col, copyMeta.getColumnType(col));
									}
								} else {
									// May have CREATOR null:
									pStmt.setNull(col, copyMeta.getColumnType(col));
								}
							} catch (NumberFormatException e) {
								pStmt.setNull(col, copyMeta.getColumnType(col));
							}

						} else if (obj.getClass().getName().equals("oracle.sql.TIMESTAMP")) {
							// Not working from Oracle to Oracle (string may
							// need parsing first):
							// Had problems where Timestamp string were 19
							// characters - had to trim.
							Date d = timestampDateFormat.parse(obj.toString());
							java.sql.Timestamp o = new java.sql.Timestamp(d.getTime());
							pStmt.setObject(col, o);
						} else if (copyFromMeta.getColumnType(col) == Types.NUMERIC) {
							// Protect against overly long data in source DB
							if (obj.toString().length() > 40) {
								System.out.println("Truncating object: " + obj + " in param string: " + paramString);
								pStmt.setObject(col, obj.toString().substring(0, 40));
							} else {
								pStmt.setObject(col, obj);
							}
						} else {
							pStmt.setObject(col, obj);
						}
					} else {
						// Hack for ODBC setNull() bug
						int type = copyMeta.getColumnType(col);
						// Null DECIMAL is bound as DOUBLE and NVARCHAR as VARCHAR.
						if (type == Types.DECIMAL)
							type = Types.DOUBLE;
						if (type == Types.NVARCHAR)
							type = Types.VARCHAR;
						pStmt.setNull(col, type);
					}
					// paramString only feeds the truncation message above.
					paramString = paramString + obj + ",";
				}
			}
			pStmt.addBatch();
			nRows++;
			// Progress is printed every 10,000 rows. Every 300,000 rows the pending batch is sent
			// and committed to limit its size. For 650,000 rows this gives batches 1 and 2 here
			// and a final batch 3 of 50,000 rows below.
			if (nRows % 10000 == 0) {
				System.out.printf("Added %,d rows\n", nRows);
			}
			if (nRows % 300000 == 0) {
				System.out.println("Executing & committing batch # " + ++nBatch + " ...");
				executeBatch(pStmt, sql); // NPE when copying LOG_CURVE table from MS SQL Server with real data!!! - from rs.getBytes call.
				newDB.commit();
			}

		}
		// Always runs, so it also sends the rows after the last full 300,000, and an empty batch
		// when there are none.
		System.out.println("Executing & committing batch # " + ++nBatch);
		executeBatch(pStmt, sql);
		newStmt.close();
		pStmt.close();
		stmt.close();
		newDB.commit();
	}

    /**
     * Executes the current batch and printsout the last SQL statement executed in the case of an exception
     */
    private void executeBatch(PreparedStatement pStmt, String sql) throws SQLException {
        try {
            int[] affectedRows = pStmt.executeBatch();

            // Analyze Inserted Rows
            // standards for int status meaning:
            // Statement.EXECUTE_FAILED and Statement.SUCCESS_NO_INFO
            int nInserted=0, nError=0, nNoInfo=0;
            for (int row : affectedRows) {
                if (row > 0)
                    nInserted++;
                else if (row == Statement.EXECUTE_FAILED)
                    nError++;
                else
                    nNoInfo++;
            }

            System.out.println("Number of rows affected: "+affectedRows.length+", Inserted: "+nInserted +", Error: "+nError+", No Info: "+nNoInfo);

        } catch (SQLException se) {
            System.out.println("SQL :" + sql);
            throw se;
        }
    }

    /**
     * grants all privileges on all tables of the schema to the grantee
     */
    public void setGrants (String grantee) throws SQLException, SBException {
        if (dbType != DBType.ORACLE)
            throw new SBException("Not an Oracle database");

        ResultSet tables = meta.getTables(null, getSchema(), "%", new String[]{"TABLE"});

        try (java.sql.Statement stmt = connection.createStatement()) {
            while (tables.next()) {
                String tableName = tables.getString("table_name");
                String sql = "GRANT ALL ON " + DBTableName(tableName) + " TO " + grantee;
                stmt.execute(sql);
            }
        }
        connection.commit();
    }

    /**
     * creates a new table named according to parameter name
     * with columns created according to the column specifications
     * <p>
     * see the related class Column
     */
    void createTable(java.sql.Statement stmt, String name, java.util.List columns , boolean drop) throws SQLException {
        if (name.equalsIgnoreCase("image")) return; // Don't replace image table

        if(drop) {
            try{
                String sql = "DROP table "+ name ;
                stmt.executeUpdate(sql);
            }
            catch(Exception e){
            }
        }

        String sql = "CREATE TABLE " + DBTableName(name) + " ( ";
        java.util.Iterator it = columns.iterator();
        String pk =" CONSTRAINT " + name + "_pk PRIMARY KEY (";
        boolean hasPk = false;
        while (it.hasNext()) {
            Column column = (Column) it.next();
            sql += column.name + " ";
            sql += column.getType(dbType);

            // If type is text enter the size constraint
            if(column.type.equalsIgnoreCase("text") )
                sql += "(" + column.size + ")";

            if (column.notNull) sql += " NOT NULL";
            if (column.primaryKey) {
                if (hasPk) pk += ",";
                pk += column.name;
                hasPk = true;
            }
            if (it.hasNext()) sql += ",";
        }
        if (hasPk) sql += ("," + pk + ")");
        sql += ")";
        stmt.executeUpdate(sql);
    }

    /**
     * determines the DBType of the database to which a connection already exists
     * and applies its session settings
     */
    private void setDBType() throws SQLException {
        String dbTypeName = meta.getDatabaseProductName();

        if (dbTypeName.equalsIgnoreCase("ACCESS")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.equalsIgnoreCase("ORACLE")) {
            dbType = DBType.ORACLE;
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_NUMERIC_CHARACTERS='.,'");
            }

        } else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("SET LANGUAGE BRITISH");
                stmt.executeUpdate("SET DATEFORMAT ymd");
            }
            dbType = DBType.MSSQLSERVER;
        } else if (dbTypeName.equalsIgnoreCase("MySQL")) {

            dbType = DBType.MYSQL;

            String mySQLtrans;
            try (Statement stmt = this.connection.createStatement()) {
                // Set the connection Isolation Level for transactions
                mySQLtrans ="SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED";
                // set the TI level for the connection
                stmt.executeUpdate(mySQLtrans);
            }

            // Set TI for second connection
            try (Statement stmt2 = this.connection2.createStatement()) {
                // set the TI for second connection
                stmt2.executeUpdate(mySQLtrans);
            }
        } else if (dbTypeName.equalsIgnoreCase("SQLite")) {
            dbType = DBType.SQLITE;
            try (Statement stmt = connection.createStatement()) {
                String pragma = "PRAGMA foreign_keys = ON;";
                stmt.executeUpdate(pragma);
                stmt.close();
            }
        } else if (dbTypeName.toLowerCase().startsWith("ucanaccess")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.startsWith("H2")) {
            dbType = DBType.H2;
        } else if (dbTypeName.equals("PostgreSQL")) {
            dbType = DBType.POSTGRESQL;
        } else throw new IllegalStateException("Cannot recognise database type of ODBC connection: " + dbTypeName);
    }

    /**
     * renders the table name in upper case and prepends the table prefix, if any
     */
    public String DBTableName(String tableName) {

        tableName = tableName.toUpperCase(Locale.ENGLISH);

        if (tablePrefix != null && tablePrefix.length() > 0) {
            // a prefix that already contains a "." needs no extra "."
            if (!tablePrefix.contains("."))
                return tablePrefix + "." + tableName;
            else
                return tablePrefix + tableName;
        } else return tableName;

    }

    /**
     * modifies a SQL Select statement appropriately for the database type
     */
    public String modQuery(String query) {
        // UCASE/LCASE become upper/lower; for other databases floor( becomes int(
        if (dbType == DBType.ORACLE || dbType == DBType.MSSQLSERVER || dbType == DBType.MYSQL || dbType == DBType.SQLITE || dbType == DBType.H2 || dbType == DBType.POSTGRESQL) {
            int i;
            while ((i = query.toUpperCase().indexOf(" UCASE")) >= 0)
                query = query.substring(0, i) + " upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("(UCASE")) >= 0)
                query = query.substring(0, i) + "(upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(" LCASE")) >= 0)
                query = query.substring(0, i) + " lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("(LCASE")) >= 0)
                query = query.substring(0, i) + "(lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("=UCASE")) >= 0)
                query = query.substring(0, i) + "=upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(",UCASE")) >= 0)
                query = query.substring(0, i) + ",upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("=LCASE")) >= 0)
                query = query.substring(0, i) + "=lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(",LCASE")) >= 0)
                query = query.substring(0, i) + ",lower" + query.substring(i + 6);
        } else {
            int i;
            while ((i = query.indexOf("floor(")) >= 0)
                query = query.substring(0, i) + "int(" + query.substring(i + 6);
        }

        SqlCache.setSql(query);
        SqlCache.printSql();
        return query;
    }

    /**
     * fills the details of the user:
     * checks the login name and password against those in the userdef table
     * (stored passwords are decoded with SB.crypt before comparing)
     * and sets the current user if they match
     *
     * @throws SQLException
     */
    private void fillUserDetails(String abr, String password) throws SQLException, SBException {

        String sql = "SELECT user_id,name,sys_name,disc,user_priv,red,green,blue";
        if (needsPassword()) sql += ",password";
        sql += " FROM " + DBTableName("USERDEF") + " WHERE abr=?";
        PreparedStatement stmt = connection.prepareStatement(modQuery(sql));
        try {

            stmt.setString(1, abr);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                stmt.close();
                throw new SBException("Login name not recognised");
            }

            int userID = rs.getInt("user_id");
            String name = rs.getString("name");
            String sysName = rs.getString("sys_name");
            char discID = rs.getString("disc").charAt(0);
            Discipline disc = Discipline.getDisc(discID);
            int priv = rs.getInt("user_priv");

            Color colour;
            try {
                colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
            } catch (Exception ex) {
                colour = Color.BLACK;
            }

            // stored passwords are encoded
            String userPassword = "";
            if (needsPassword()) {
                userPassword = rs.getString("password");
                // adjust the password if it is not null
                if (userPassword != null) {
                    userPassword = SB.crypt(false, "SBPW", userPassword);
                }
            }

            if (needsPassword() && (userPassword == null || !userPassword.equalsIgnoreCase(password))) {
                stmt.close();
                throw new SBException("Password incorrect");
            }

            // this.getUser(int) will return a previously created User (if it has been loaded
            // else it will return null, after which we create it

            user = getUser(userID);
            if (user == null) {
                user = new Userdef(this, userID, abr, name, sysName, disc, colour, userPassword, priv);
            }


        } catch (NumberFormatException ne) {
            stmt.close();
            throw new SBException("Problem getting password from database");
        } finally {
            stmt.close();
        }
    }

    public Userdef addUser(String abr, String name, String sysName, Discipline discID, Color colour, String pwd, int priv)
            throws SQLException, SBException {
        if (getUser(abr) != null)
            throw new SBException("User: " + abr + " already exists");
        Userdef u = new Userdef(this, abr, name, sysName, discID, colour, pwd, priv);
        putUser(u);
        return u;
    }

    /**
     * deletes the user with the given abbreviation
     */
    public void deleteUser(String abr) throws SQLException, SBPermissionException {
        Userdef u = getUser(abr);
        if (getUser().isReadOnly())
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        u.delete();
        users.remove(u.getUsrID());
        updateAuditTrail("USERDEF", "DELETE " + u.getName() + "/" + abr + " [" + u.getUsrID() + "]");
    }

    /**
     * given discipline ID returns data type suitable for a facet
     */
    public static int did2dtype(char discID) {
        switch (discID) {
        case 'M':
            return 2;
        case 'P':
            return 6;
        case 'N':
            return 4;
        case 'A':
            return 8;
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    /**
     * get short comment type/subtype
     */
    public static int did2comType(char discID) {
        switch (discID) {
        case 'M':
            return 3;
        case 'P':
            return 7;
        case 'N':
            return 5;
        case 'A':
            return 9;
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    public static String getDiscNoun(char discID) {
        switch (discID) {
            case 'M':
                return discNounString[0];
            case 'P':
                return discNounString[2];
            case 'N':
                return discNounString[1];
            case 'A':
                return discNounString[3];
            case '\0':
                return discNounString[0];
            default:
                return discNounString[0];
        }
    }

    public static char getDiscIDFromNoun(String discAdj) {
        if (discAdj.equalsIgnoreCase(discNounString[0])) return 'M';
        if (discAdj.equalsIgnoreCase(discNounString[1])) return 'N';
        if (discAdj.equalsIgnoreCase(discNounString[2])) return 'P';
        if (discAdj.equalsIgnoreCase(discNounString[3])) return 'A';
        return '\0';
    }

    public static int did2i(char discID) {
        switch (discID) {
        case 'N':
            return 1;
        case 'P':
            return 2;
        case 'A':
            return 3;
        case 'M':
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    /**
     * given a data type returns the discipline ID
     */
    public static char dt2discID(int dataType) {
        switch (dataType) {
            case 2:
            case 3:
                return 'M';
            case 6:
            case 7:
                return 'P';
            case 4:
            case 5:
                return 'N';
            case 8:
            case 9:
                return 'A';
            default:
                return ' ';

        }
    }

    public static String getDiscAbr(char discIndex) {
        String facietxt[] = {"Micro.","Nanno.","Paly.","Macro."};
        switch (discIndex) {
            case 'M':
                return facietxt[0];
            case 'P':
                return facietxt[2];
            case 'N':
                return facietxt[1];
            case 'A':
                return facietxt[3];
            default:
                return facietxt[0];
        }

    }

    public static String getDiscAdj(char discID) {
        String facietxt[] = {"Microfaunal","Nannofloral","Palynofloral","Macrofaunal"};
        switch (discID) {
            case 'M':
                return facietxt[0];
            case 'P':
                return facietxt[2];
            case 'N':
                return facietxt[1];
            case 'A':
                return facietxt[3];
            default:
                return facietxt[0];
        }

    }

    public static char getDiscIDFromAdj(String discAdj) {
        if (discAdj.equalsIgnoreCase("Microfaunal")) return 'M';
        if (discAdj.equalsIgnoreCase("Nannofloral")) return 'N';
        if (discAdj.equalsIgnoreCase("Palynofloral")) return 'P';
        if (discAdj.equalsIgnoreCase("Macrofaunal")) return 'A';
        return '\0';
    }

    /**
     * save the JTable column widths
     */
    public void putTableColumnWidths(String name, JTable table) throws SQLException {
        String widths = "";
        for (int i = 0; i < table.getColumnCount(); i++) {
            int columnWidth = table.getColumnModel().getColumn(i).getWidth();
            widths += (columnWidth + " ");
        }
        Lastval.putString(this, name, widths);
    }

    public void setTableColumnWidths(String name, JTable table) throws SQLException {
        String widths = Lastval.getString(this, name);
        if (widths == null || widths.length() == 0) return;
        StringTokenizer tok = new StringTokenizer(widths);
        if (tok.countTokens() != table.getColumnCount()) return;
        int i = 0;
        while (tok.hasMoreTokens()) {
            int columnWidth = Integer.parseInt(tok.nextToken());
            TableColumn col = table.getColumnModel().getColumn(i++);
            col.setPreferredWidth(columnWidth);
        }
    }

    public void commit() throws SQLException {
        taxa.clearStatement();
        getDatabase().commit();
        SqlCache.printCommit();
    }

    public void doRollback() {
        try {
            if (getDatabase() != null) getDatabase().rollback();
            SqlCache.printRollback();
        } catch (SQLException sqle) {
            System.out.println("Error rolling back: " + sqle.getMessage());
            sqle.printStackTrace();
        }

    }

    /*----------------------------------------------------------------------------*/
    /*  Taxonomy    Synonyms                                                      */
    /*----------------------------------------------------------------------------*/

    public Taxon getPreferredTerm(int schID, int specID) throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null)
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getPreferredTerm");
        int prefID = scheme.getPref(specID);
        if (prefID > 0) return getTaxon(prefID);
        return null;
    }

    public void updateSynonymy(int schID, Taxon taxon, Taxon pref, List<Taxon> synonymList) throws SQLException, SBException, SBPermissionException {
        if (!SBRestrictable.canWrite(this))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        SynonymScheme scheme = getSynSch(schID);
        if (synonymList == null)
            scheme.remove(taxon.getSpecID());
        else {
            if (pref == null) throw new SBException("No prefrred term");
            List<Integer> l = new ArrayList<>(synonymList.size());
            for (Taxon t : synonymList) {
                if (t == pref)
                    throw new SBException("Synonym is same as preferred term");
                l.add(Integer.valueOf(t.getSpecID()));
            }
            Taxon prefPref;
            if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
                if (!l.contains(prefPref.getSpecID()))
                    System.out.println("Previous Preferred term: " + prefPref + " is not listed as a junior synonym of: " + pref);
                scheme.deleteSyn(prefPref.getSpecID());
            }
            if (taxon != pref)
                if (!l.contains(taxon.getSpecID()))
                    l.add(taxon.getSpecID());
            scheme.updateSyn(pref.getSpecID(), l);
        }
    }

    /**
     * get list of synonyms for spec as Taxon items
     */
    public java.util.List<Taxon> getSynonymy(int schID, int specID) throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null)
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getSynonymy");
        java.util.List<Taxon> tSyn = new LinkedList<Taxon>();
        java.util.List<Integer> syn = scheme.getSyn(specID);
        for (Integer synID : syn)
            tSyn.add(getTaxon(synID));
        return tSyn;
    }

    /**
     * delete synonym scheme from database
     */
    public void deleteSynonymScheme(SynonymScheme scheme) throws SQLException, SBException, SBPermissionException {
        scheme.delete();
        synSch.remove(scheme.getSchID());
    }

    /**
     * add a new synonym scheme to the database
     */
    public SynonymScheme addSynonymScheme(String name) throws SQLException, InvalidFieldException, SBPermissionException {
        Collection<SynonymScheme> c = getSynSchemes();
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(name))
                throw new InvalidFieldException("Scheme '" + name + "' already exists");
        }
        SynonymScheme scheme = new SynonymScheme(this, name);
        synSch.put(scheme.getSchID(), scheme);
        return scheme;
    }

    /**
     * add scheme from another workspace to this database
     */
    public int addWsSynonymScheme(SBdb ws, SynonymScheme wsScheme) throws SQLException, InvalidFieldException, SBPermissionException, SBException {
        Collection<SynonymScheme> c = getSynSchemes();
        SynonymScheme dbScheme = null;
        int nUpdated = 0;
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(wsScheme.getName())) {
                dbScheme = s;
                break;
            }
        }
        if (dbScheme == null) dbScheme = addSynonymScheme(wsScheme.getName());
        Iterator<Map.Entry<Integer, Integer>> it = wsScheme.getSynonyms().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            Taxon wsTaxon = ws.getTaxon(entry.getKey());
            if (wsTaxon != null) {
                if (wsTaxon.getLink() == null) {
                    System.out.println("Workspace taxon: " + wsTaxon + " is unmatched.");
                    continue;
                }
                Taxon dbTaxon = wsTaxon.getLink();
                Taxon wsPref = ws.getTaxon(entry.getValue());
                if (wsPref != null) {
                    Taxon dbPref = wsPref.getLink();
                    if (dbPref != null) {
                        java.util.List<Integer> existingDbSyns = dbScheme.getSyn(dbPref.getSpecID());
                        if (!existingDbSyns.contains(dbTaxon.getSpecID())) {
                            existingDbSyns.add(dbTaxon.getSpecID());
                            try {
                                dbScheme.updateSyn(dbPref.getSpecID(), existingDbSyns);
                                nUpdated++;
                            } catch (SBException sbe) {
                                System.out.println("Error adding synonym for: " + wsTaxon + ". " + sbe.getMessage());
                            }
                        } else {
                            System.out.println("Synonym already exists for: " + dbTaxon);
                        }
                    } else {
                        System.out.println("Workspace preferred term " + wsPref + " is unmatched in database");
                    }
                } else {
                    System.out.println("Can't find workspace taxon for ws preferred term specID: " + entry.getValue());
                }
            } else {
                System.out.println("Can't find workspace taxon for ws specID: " + entry.getKey());
            }
        }
        return nUpdated;
    }

	public void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance) throws SQLException, SBException {
		wells.mergeOcc(coOcc, mergeAbundance);
	}

	public void mergeTaxa(Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym) throws SQLException,
			SBException, SBPermissionException {
		// Events are merged before the taxon itself, while the donor's spec ID is still in use.
		events.mergeTaxonEvents(donor.getSpecID(), target.getSpecID());
		taxa.merge(donor, target, targetSpecType, retainJuniorSynonym);
		for (Iterator<Well> it = wells.getWellIterator(); it.hasNext();) {
			Well well = it.next();
			well.updateTaxonRef(donor, target);
		}
		if (txGroups != null) {
			for (TxGroup group : txGroups.values()) {
				// The target is inserted only into groups that held the donor.
				if (group.removeSpecies(donor.getSpecID())) {
					group.insertSpecies(target.getSpecID());
				}
				if (group.hasChanged()) {
					group.notifyObservers();
				}
			}
		}
		if (overlays != null) {
			for (Overlay overlay : overlays.values()) {
				if (overlay.isLoaded() && overlay.hasSpecID(donor.getSpecID())) {
					// Target already in the overlay: just drop the donor
					if (overlay.hasSpecID(target.getSpecID())) {
						overlay.clearTaxon(donor.getSpecID());
						continue;
					}
					overlay.replaceSpecID(donor.getSpecID(), target.getSpecID());
					overlay.notifyObservers();
				}
			}
		}
		// A positive value names a synonym scheme, which is reloaded after the merge.
		if (retainJuniorSynonym > 0) {
			getSynSch(retainJuniorSynonym).load();
		}
		setChanged();
		// Observers receive the donor, which no longer exists as a separate taxon.
		notifyObservers(donor);
	}

	public List<AgeCurve> getAgeCurves() throws SQLException {
		// The list is loaded once. An unconnected workspace starts with an empty list.
		if (ageCurves == null) {
			ageCurves = new LinkedList<AgeCurve>();
			if (isConnected()) {
				AgeCurve.loadAll(this, ageCurves);
			}
		}
		return ageCurves;
	}

	public AgeCurve getAgeCurve(int curveID) throws SQLException {
		for (AgeCurve curve : getAgeCurves()) {
			if (curve.getCurveID() == curveID) {
				return curve;
			}
		}
		return null;
	}

	public void addAgeCurve(AgeCurve ageCurve) throws SQLException, SBPermissionException {
		// SBPermissionException for database only
		if (isConnected()) {
			ageCurve.store(this);
		} else {
			if (ageCurve.getCurveID() < 1) {
				throw new IllegalStateException("Attempt to add age curve to workspace with ID " + ageCurve.getCurveID());
			}
		}
		if (ageCurves == null) {
			ageCurves = new LinkedList<AgeCurve>();
		}
		ageCurves.add(ageCurve);
	}

	public void deleteAgeCurve(int curveID) throws SQLException, SBPermissionException {
		// SBPermissionException for database only
		AgeCurve curve = getAgeCurve(curveID);
		curve.delete(this);
		ageCurves.remove(curve);
		updateAuditTrail("AGECURVE", "DELETE " + curve.getTitle() + " [" + curve.getCurveID() + "]");
	}

	/**
	 * Fill the age curve into this workspace from the database passed in,
	 * unless the workspace already holds a curve with that ID.
	 * 
	 * @param db
	 *            database containing the age curve to be saved locally.
	 * @param curveID
	 *            The unique ID for the age curve
	 * @return the workspace age curve with that ID.
	 * @throws IllegalStateException
	 *             if this is a connected database rather than a workspace.
	 */
	public AgeCurve fillAgeCurve(SBdb db, int curveID) throws SQLException, SBException {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to fill AgeCurve into connected workspace");
		}
		// getAgeCurve makes sure ageCurves is non-null before the add below. db must hold a curve
		// with this ID.
		AgeCurve wsCurve = getAgeCurve(curveID);
		if (wsCurve == null) {
			AgeCurve dbCurve = db.getAgeCurve(curveID);
			wsCurve = dbCurve.copyToWorkspace(this, db);
			ageCurves.add(wsCurve);
		}
		return wsCurve;
	}

	public static void writeXMLHeader(BufferedWriter out, Licence licence) throws IOException {
		out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
		String dir = System.getProperty("user.dir");
		File root = new File(dir);
		while (root.getParentFile() != null) {
			root = root.getParentFile();
		}
		out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		out.write("xsi:noNamespaceSchemaLocation=\"http://www.xmlschemas.example/StrataBugs/v2.1/docs/SBugsML2-1.xsd\">\n");
		final String ind1 = SB.getXMLIndent(3);
		out.write(ind1 + "<Prologue>\n");
		final String ind2 = SB.getXMLIndent(6);
		out.write(ind2 + "<Organisation>" + SB.getXMLstring(licence.getCompany()) + "</Organisation>\n");
		out.write(ind2 + "<Location>" + SB.getXMLstring(licence.getLocation()) + "</Location>\n");
		out.write(ind2 + "<Date>" + SB.DBdf.format(new Date()) + "</Date>\n");
		out.write(ind2 + "<Software>" + "StrataBugs " + "v2.1" + "</Software>\n");
		out.write(ind1 + "</Prologue>\n");
	}

	/**
	 * Write a complete workspace XML file.
	 * 
	 * @param closeFile
	 *            set to true to write the closing StrataBugs tag and close the
	 *            file.
	 */
	public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, final List<File> files, boolean closeFile)
			throws IOException, SQLException, SBException {
		// Single-user export rewrites the analysts of this workspace in place before anything is
		// written. The setting is read from db's cached value, not reloaded.
		if (db.getExportSingleUser(false) && !db.getExportSingleUserAbr(false).equals("")) {
			String abr = db.getExportSingleUserAbr(false);
			if (abr != null && !abr.isEmpty()) {
				setWorkspaceUserID(abr, dataTypes);
			}
		}
		final int INDENT = 3;
		String ind = SB.getXMLIndent(INDENT);
		String ind2 = SB.getXMLIndent(INDENT * 2);

		// These are static and shared across exports, so they are reset at the start of each file.
		TaxonOcc.SPECIESRECORD.clear();
		writeXMLHeader(out, db.licence);
		if (chronoSchemes != null) {
			for (IGDScheme scheme : chronoSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (lstratSchemes != null) {
			for (IGDScheme scheme : lstratSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (biozoneSchemes != null) {
			for (IGDScheme scheme : biozoneSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (sequenceSchemes != null) {
			for (IGDScheme scheme : sequenceSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (magnetoSchemes != null) {
			for (IGDScheme scheme : magnetoSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (envSchemes != null) {
			for (EnvScheme scheme : envSchemes.values()) {
				scheme.writeXML(out, 3);
			}
		}
		if (ageCurves != null) {
			for (AgeCurve curve : ageCurves) {
				curve.writeXML(out, 3);
			}
		}
		// Only abundance schemes referenced by at least one well are written.
		LinkedList<Integer> abnSchemeList = new LinkedList<Integer>();
		for (Iterator<Well> itWell = getWellIterator(); itWell.hasNext();) {
			// Every well in a workspace being exported must be a WsWell, or this cast throws.
			WsWell well = (WsWell) itWell.next();
			abnSchemeList.addAll(well.getAbnSchemeList());
		}
		for (AbnScheme abn : getAbnSchemes()) {
			if (abnSchemeList.contains(abn.getID())) {
				out.write(ind + "<AbundanceScheme Name=\"" + SB.getXMLstring(abn.getName()) + "\">\n");
				abn.writeXML(out, INDENT * 2);
				out.write(ind + "</AbundanceScheme>\n");
			}
		}
		Taxon.exportImages = null;
		if (taxa.getSize() > 0 || txGroups != null && !txGroups.isEmpty()) {
			out.write(ind + "<TaxonList>\n");
			for (Taxon taxon : taxa.getTaxa()) {
				out.write(ind2 + "<Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n");
				taxon.writeXML(out, INDENT * 3, files);
				out.write(ind2 + "</Taxon>\n");
			}
			// The set removes genera shared by several groups, so each genus is written once.
			Set<Genus> wsGenera = new HashSet<Genus>();
			if (txGroups != null && !txGroups.isEmpty()) {
				for (TxGroup group : txGroups.values()) {
					wsGenera.addAll(getTxGroupGenera(group));
				}
			}
			for (Genus genus : wsGenera) {
				out.write(ind2 + "<Genus Genus=\"" + SB.getXMLstring(genus.toString()) + "\">\n");
				genus.writeXML(out, INDENT * 3, files);
				out.write(ind2 + "</Genus>\n");
			}
			out.write(ind + "</TaxonList>\n");
		}
		if (txGroups != null && !txGroups.isEmpty()) {
			for (TxGroup group : txGroups.values()) {
				group.writeXML(out, INDENT, files);
			}
		}
		if (sets != null && !sets.isEmpty()) {
			for (TxGroupSet set : sets.values()) {
				set.writeXML(out, INDENT, files);
			}
		}
		if (synSch != null && !synSch.isEmpty()) {
			for (SynonymScheme synScheme : synSch.values()) {
				if (synScheme.hasSynonyms()) {
					out.write(ind + "<SynonymScheme Name=\"" + SB.getXMLstring(synScheme.getName()) + "\">\n");
					synScheme.writeXML(out, INDENT);
					out.write(ind + "</SynonymScheme>\n");
				}
			}
		}
		out.write(ind + "<UserList>\n");
		for (Userdef userdef : getUsers()) {
			userdef.writeXML(out, INDENT * 2);
		}
		out.write(ind + "</UserList>\n");
		for (SBEvent event : getSBEvents(false, null)) {
			event.writeXML(out, INDENT);
		}
		if (compositeStandards != null) {
			for (CompositeStandard std : compositeStandards.values()) {
				std.writeXML(out, INDENT);
			}
		}
		if (logDef != null) {
			for (LogDef ld : logDef.values()) {
				ld.writeXML(out, INDENT);
			}
		}
		TaxonOcc.exportImages = null;
		for (Iterator<Well> itWell = getWellIterator(); itWell.hasNext();) {
			WsWell well = (WsWell) itWell.next();
			out.write(ind + "<Well Name=\"" + SB.getXMLstring(well.getWellName()) + "\">\n");
			putUserIDs(well.writeXML(out, INDENT * 2, well.getWellUnits(), dataTypes, files));
			out.write(ind + "</Well>\n");
		}
		// With closeFile false the root element stays open and the writer is left open, so the
		// caller can append more elements.
		if (closeFile) {
			out.write("</StrataBugs>\n");
			out.flush();
			out.close();
		}
	}

	/**
	 * Gets the LithTrnSchemes for this database - returns the field of the DB
	 * which is initialised on calling this method.
	 * 
	 * @return the LithTrnSchemes
	 * @throws SBException
	 * @throws SQLException
	 */
	public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException {
		if (lithTrnSchemes == null) {
			lithTrnSchemes = LithTrnScheme.loadSchemes(this);
		}
		return lithTrnSchemes;
	}

	/**
	 * Adds a LithTrnScheme to this database.
	 * 
	 * @param scheme
	 *            the scheme to add.
	 * @throws SBException
	 * @throws SQLException
	 */
	public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException {
		getLithTrnSchemes(); // ensures the list is loaded

		// The first scheme with a given ID wins, so a second add with the same ID is ignored.
		for (LithTrnScheme sch : lithTrnSchemes) { // skip a scheme that is
													// already in the list
			if (sch.getID() == scheme.getID()) {
				// Exit
				return;
			}
		}

		lithTrnSchemes.add(scheme);
	}

	/**
	 * Deletes a LithTrnScheme from the database if a scheme with the ID passed
	 * in can be found.
	 * 
	 * @param schID
	 *            - the LithTrnScheme ID of the scheme to be deleted
	 * @throws SBException
	 *             throws an SBException if no scheme with the ID passed in
	 *             can be found.
	 * @throws SQLException
	 */
	public void deleteLithTrnScheme(int schID) throws SBException, SQLException {
		LithTrnScheme scheme = null;

		for (LithTrnScheme sch : getLithTrnSchemes()) {

			if (sch.getID() == schID) {
				scheme = sch;
				break;
			}
		}

		if (scheme == null) {
			throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
		}

		// The row is deleted and committed before the in-memory list changes. If either throws,
		// the list still holds the scheme.
		LithTrnScheme.delete(this, schID);
		commit();

		lithTrnSchemes.remove(scheme);
	}

	public int decodeChartPrintPrefs() {
		int fit = 0;
		try {
			String params = Lastval.getString(this, "CHPRNTPREF");
			if (params.isEmpty()) {
				System.out.println("No chart print parameters to decode");
				return fit;
			}
			// Only the first "|" separated token is used, so "2|..." gives 2. An empty value or an
			// SQLException gives 0. A non-numeric token throws NumberFormatException.
			StringTokenizer tok = new StringTokenizer(params, "|");
			if (tok.hasMoreTokens()) {
				int token = Integer.parseInt(tok.nextToken());
				fit = token;
			}
		} catch (SQLException e) {
			// Ignore
		}
		return fit;
	}

	/**
	 * The literal form depends on the database type. Access uses # delimiters, H2 a quoted
	 * literal, and every other type to_timestamp() on Timestamp.toString(), which includes
	 * fractional seconds.
	 */
	public String getDBDateSQLString(final long date) {
		if (dbType == DBType.ACCESS) {
			Date utilDate = new Date(date);
			// The formatter is created on each call and uses the default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return "#" + df.format(utilDate) + "#";
		} else if (dbType == DBType.H2) {
			Date utilDate = new Date(date);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return "'" + df.format(utilDate) + "'";
		} else {
			Timestamp stamp = new Timestamp(date);
			return "to_timestamp('" + stamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
		}

	}

	/**
	 * Sets up the boolean of whether to export the workspace with a single user
	 * and also returns it. If loadDB is false then the function returns the
	 * current stored value. If loadDB is true then the stored value is updated
	 * from the database before returning.
	 * 
	 * @param loadDB
	 *            indicates whether to load the value from the database
	 * @return true if the workspace should be exported with a single user.
	 * @throws SQLException
	 *             will throw an SQLException on a database error
	 */
	public boolean getExportSingleUser(boolean loadDB) throws SQLException {
		// The flag is static, so it is shared by every SBdb instance. Loading from one database
		// changes what all instances return.
		if (loadDB) {
			EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR") == 1;
		}
		return EXPORT_SINGLE_USER;
	}

	/**
	 * Sets the boolean of whether to export the workspace with a single user.
	 * 
	 * @param exportSingle
	 *            the boolean to indicate whether the workspace is exported
	 *            using a single user
	 * @throws SQLException
	 *             will throw an SQLException on a database error
	 */
	public void setExportSingleUser(boolean exportSingle) throws SQLException {
		// Lastval is written only when the value differs from the cached static one.
		if (exportSingle != EXPORT_SINGLE_USER) {
			Lastval.putInt(this, "EXPSGLUSR", exportSingle == true ? 1 : 0);
		}
		EXPORT_SINGLE_USER = exportSingle;
	}

	public String getExportSingleUserAbr(boolean loadDB) throws SQLException {
		if (loadDB) {
			EXPORT_SINGLE_USER_ABR = getDatabasePref("expsglusr");
		}
		return EXPORT_SINGLE_USER_ABR;
	}

	public void setExportSingleUserAbr(String abr) throws SQLException {
		// The cached abbreviation is not updated here. It changes only on
		// getExportSingleUserAbr(true).
		putDatabasePref("expsglusr", abr);
	}

	/**
	 * Updates the entire workspace with a dual/single event type changes.
	 * 
	 * @param event
	 *            the event whose type has been changed
	 * @throws SBException
	 *             on error
	 * @throws SQLException
	 *             on database error
	 */
	public void updateWellCsEventType(SBEvent event) throws SBException, SQLException {
		if (isConnected()) {
			throw new SBException("Attempt to change well/cs event type on connected database");
		}
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Iterator<WellInterp> interpIt = well.getInterpIterator(); interpIt.hasNext();) {
				WellInterp interp = interpIt.next();
				for (WellEvent wellEvent : interp.getEvents()) {
					// Events are matched by identity, not by ID. A single event maps to SINGLE and
					// any other to TOP.
					if (wellEvent.getEvent() == event) {
						wellEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP);
					}
				}
			}
		}
		if (compositeStandards != null) {
			for (CompositeStandard std : compositeStandards.values()) {
				for (CompositeStandardEvent stdEvent : std.getEvents()) {
					if (stdEvent.getEvent() == event) {
						stdEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP);
					}
				}
			}
		}
	}

	/**
	 * Updates the entire workspace with a new single user.
	 * 
	 * @param abr
	 *            the user's unique abbreviation
	 * @param dTypes
	 *            the integer values of the data types that should be updated.
	 * @throws SBException
	 *             on error
	 * @throws SQLException
	 *             on database error
	 */
	void setWorkspaceUserID(String abr, Set<Integer> dTypes) throws SBException, SQLException {
		if (isConnected()) {
			throw new SBException("Attempt to change user ID on connected database");
		}

		// A single user cannot hold two comments for the same discipline and depth
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Iterator<WellInterp> interpIt = well.getInterpIterator(); interpIt.hasNext();) {
				WellInterp interp = interpIt.next();
				for (Biocom b : interp.getComments()) {
					for (Biocom comp : interp.getComments()) {
						if (b != comp && b.getDiscID() == comp.getDiscID() && b.getTopSample().equals(comp.getTopSample())) {
							throw new SBException("Cannot export with single user ID due to duplicated comments.\n"
									+ "Ensure you export only one comment per discipline/depth.");
						}
					}
				}
			}
		}

		// Analyst numbers must be unique within a discipline, so renumber
		// duplicates with the lowest free number.
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Discipline discID : Discipline.values()) {
				List<AnalystHeader> thisDisc = new LinkedList<AnalystHeader>();
				for (AnalystHeader hdr : well.getAnalystHeaders()) {
					if (hdr.getDiscipline() == discID) {
						thisDisc.add(hdr);
					}
				}
				if (thisDisc.size() > 1) {
					Set<Integer> used = new HashSet<Integer>();
					int newNo = 1;
					for (AnalystHeader h : thisDisc) {
						if (used.contains(h.getAnalyNumber())) {
							while (used.contains(newNo)) {
								// Duplicate analyst numbers within one discipline are renumbered
								// upward, and newNo is never reset, so numbers 1, 1, 2 become 1,
								// 2, 3. The first header holding a number keeps it.
								newNo++;
							}
							h.setAnalyNo(newNo);
						}
						used.add(h.getAnalyNumber());
					}
				}
			}
		}

		Userdef newUser = getUser(abr);
		if (newUser == null) {
			// The new ID is one above the highest existing key. users must be loaded and hold at
			// least one entry at this point.
			int ID = users.lastKey() + 1;
			newUser = new Userdef(this, ID, abr, abr, "", Discipline.MICRO, Color.BLACK, null, 0);
			putUser(newUser);
		}
		System.out.println("Setting all workspace data to user: " + newUser.getAbr());
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Integer i : dTypes) {
				if (isInterpDataType(i)) {
					for (Iterator<WellInterp> interpIt = well.getInterpIterator(); interpIt.hasNext();) {
						WellInterp interp = interpIt.next();
						switch (i) {
						case 3:
						case 5:
						case 7:
						case 9:
							for (Biocom comment : interp.getComments(dt2discID(i))) {
								comment.setAnalyst(newUser);
							}
							break;
						case 10:
						case 11:
						case 12:
							List<IGDIntervalZone> igdList = interp.getIGDList(IGDInterval.dType2IGDtype(i));
							for (IGDIntervalZone zone : igdList) {
								zone.setAnalyst(newUser);
							}
							break;
						case 14:
							for (SQPick pick : interp.getSQPicks()) {
								pick.setAnalyst(newUser);
							}
							break;
						case 15:
							for (IGDIntervalEnv env : interp.getEnvs()) {
								env.audit.setAnalyst(newUser.getUsrID());
							}
							break;
						case 16:
							for (WellEvent event : interp.getEvents()) {
								event.setAnalyst(newUser);
							}
							break;
						case 17:
							if (interp.getLOC() != null) {
								interp.getLOC().setAnalyst(newUser);
							}
							break;
						case 18:
							for (Intcom intcom : interp.getIntcoms()) {
								intcom.setAnalyst(newUser);
							}
							break;
						}
						// The interp header gets the new analyst for every interp data type,
						// including types with no matching case.
						interp.getHeader().setAnalyst(newUser);
					}
				} else {
					switch (i) {
					case 1:
						for (Sample sample : well.getSamples()) {
							sample.setAnalyst(newUser);
						}
						break;
					case 2:
					case 4:
					case 6:
					case 8:
						for (AnalystHeader hdr : well.getAnalystHeaders()) {
							if (hdr.getDiscID() == dt2discID(i)) {
								hdr.setAnalyst(newUser);
							}
						}
						break;
					case 24:
						well.getMarkers().setAnalyst(newUser);
						break;
					}
				}
			}
			well.setAnalyst(newUser);
		}
		// Only scheme maps that are already loaded (non-null) are reassigned.
		List<Integer> schTypes = new LinkedList<Integer>();
		if (chronoSchemes != null) {
			schTypes.add(3);
		}
		if (lstratSchemes != null) {
			schTypes.add(2);
		}
		if (biozoneSchemes != null) {
			schTypes.add(4);
		}
		if (sequenceSchemes != null) {
			schTypes.add(10);
		}
		for (Integer i : schTypes) {
			for (IGDScheme s : getIGDSchemes(i)) {
				s.setAnalyst(newUser);
			}
		}
		for (EnvScheme es : getEnvSchemes()) {
			es.setAnalyst(newUser);
		}
		for (SBEvent e : getSBEvents(false, null)) {
			e.setAnalyst(newUser);
		}
		if (compositeStandards != null) {
			for (CompositeStandard cmpStd : compositeStandards.values()) {
				cmpStd.setAnalyst(newUser);
			}
		}
		if (ageCurves != null) {
			for (AgeCurve ageCurve : ageCurves) {
				ageCurve.setAnalyst(newUser);
			}
		}
		if (txGroups != null) {
			for (TxGroup g : txGroups.values()) {
				g.setAnalyst(newUser);
			}
		}
		if (sets != null) {
			for (TxGroupSet s : sets.values()) {
				s.setAnalyst(newUser);
			}
		}

		// The user map is replaced only after every object has been pointed at newUser. After this
		// the workspace holds exactly one user.
		users = new TreeMap<Integer, Userdef>();
		users.put(newUser.getUsrID(), newUser);
	}

	public String DBDate(Date date) {
		String string = SB.DBdf.format(date);
		// Access dates get # delimiters. Every other database type gets the string form from
		// SB.DBString.
		if (dbType == DBType.ACCESS) {
			string = "#" + string + "#";
		} else {
			string = SB.DBString(string);
		}
		return string;
	}

	public boolean isNetworkError(SQLException ex) {
		
		int code = ex.getErrorCode();
		String erMsg = ex.getMessage();
		System.out.println("SQLError code is: " + code);
	
		// A closed connection reported as SQLRecoverableException counts as a network error on
		// every platform, including those the switch sends to false. The message match is
		// case-sensitive.
		if (ex instanceof SQLRecoverableException &&
				ex.getMessage().contains("Closed Connection")) {
			return true;
		}
		
		switch (dbType) {
			
			case ORACLE:
				if (code == 3113) {
					return true;
				} else {
					return false;
				}
				
			case MSSQLSERVER:
				if (erMsg.contains("recv failed") || 
						erMsg.contains("socket write error") ||
						erMsg.contains("The connection is closed")) {
					return true;
				} else {
					return false;
				}
				
			case H2:
				if (erMsg.contains("session closed") ||
						erMsg.contains("Database is already closed")) {
					return true;
				} else {
					return false;
				}
				
			case ACCESS:
				if (code == -1022 || code == -1023) {
					return true;
				} else {
					return false;
				}
				
			case POSTGRESQL:
				// Lower-cased so any casing matches. Both words must appear, in either order.
				erMsg = erMsg.toLowerCase();
				if (erMsg.contains("connection") &&
						erMsg.contains("closed")) {
					return true;
				} else {
					return false;
				}
				
			// MYSQL and SQLITE land here, so only the closed-connection check above applies to
			// them.
			default:
				return false;
		}
	}

	/**
	 * Load sequenceColours with the current colours for the 
	 * HST, TST, and LST categories.
	 */
	private void loadSequenceColours() throws SQLException {

		// Once loaded, the colours are read from the database only again after sequenceColours is
		// set to null.
		if (sequenceColours != null) {
			return;
		}
		
		// Grab the sequence colours
		sequenceColours = new Color[3];
		// Index 0, 1 and 2 hold HST, TST and LST. The getters read these fixed positions.
		sequenceColours[0] = getCatColour("**HST", Color.RED);
		sequenceColours[1] = getCatColour("**TST", Color.GREEN);
		sequenceColours[2] = getCatColour("**LST", Color.BLUE);	
	}

	// HST colour - RED by default
	public Color getHstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[0];
	}

	// TST colour - GREEN by default
	public Color getTstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[1];	
	}

	/**
	 * LST colour - BLUE by default
	 */
	public Color getLstColour() throws SQLException {
		
		// Load the sequenceColours
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[2];
	}
	
	/////////////////////////////////////////////////////////
	/////////////////////   Audit Trail   ///////////////////
	/////////////////////////////////////////////////////////
	
	/**
	 * Updates the audit trail.
	 * <p>
	 * If auditTrail is set false or there is no connection this
	 * method does nothing, so it can always be called without
	 * checking the auditTrail flag.
	 * <p>
	 * With more than one action a prepared statement is executed
	 * once per action.
	 * @param dataType Identifies the type of action that caused
	 * the audit trail update.
	 * @param actions Descriptions of what the changes were to
	 * the database.
	 */
	public void updateAuditTrail(String dataType, String... actions) throws SQLException {

		// Returns before any statement is created, so callers need no flag or connection check.
		if (!auditTrail || !isConnected()) {
			return;
		}

		// Create Statement  
		try (Statement stmt = getDatabase().createStatement()) {

			// The date comes from the database server, not the client, and is fetched once, so
			// every action in the call shares one track_date.
			String sql = "INSERT INTO " + DBTableName("AUDITTRAIL") +
					"(track_date,user_id,data_type,descrip) " +
					"VALUES ('" +
					SB.DBdtf.format(Audit.getDatabaseServerDate(this, stmt))
					+ "',?,?,?)";

			// One execution of the prepared statement per entry
			try (PreparedStatement pStmt = getDatabase().prepareStatement(modQuery(sql))) {
				// User and data type are bound once and reused. Only the description changes per
				// execution, and an empty actions list inserts nothing.
				pStmt.setString(1, getUser().getAbr());
				pStmt.setString(2, dataType);
				for (String action : actions) {
					pStmt.setString(3, action);
					pStmt.execute();
				}
			}
		}
	}	
	
	//////////////////////////////////////////////////////////////////////////
	/////////////// Worksheet Project Versions Cache /////////////////////////
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Clears all project version cache
	 */
	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}	
	
	/**
	 * Get all versions used in the specified project.
	 * Returns null if none are found. 
	 */
	public Set<InterpHdr> getVersionsInProject(int projID)
	throws SQLException, SBException {

		// Immediate return
		if (projID == 0) {
			return null;
		}

		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<Integer, Set<Integer>>();
		}

		// Empty sets are cached too, so a project without versions is not queried again until
		// clearVersionsInProjectCache.
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}

		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<InterpHdr>();
		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);
		}
		// An empty result becomes null, so callers must check for null rather than for emptiness.
		if (hdrs.isEmpty()) {
			hdrs = null;
		}
		return hdrs;
	}

	/**
	 * <b>helper method:</b> This is called the first time we call getVersionsInProject(projectID)
	 * for any specific project. This method determines which interpretation_ids are in the
	 * given project id.
	 */
	private Set<Integer> getVersionIdsInProject(int projID) 
	throws SQLException {

		// UNION removes interp_ids that occur in several tables. Each of the ten branches has one
		// placeholder.
		final String sql = "select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD")  + " i on i.WELL_ID = S.WELL_ID where S.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD_LSTRAT") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("IGD_ENV") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("BCMMNTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("EVENTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("SQPICK") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("INTCMMNTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("LOC") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("FAULTS") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
		+ "union select i.interp_id from " + DBTableName("SBWLMB") + " s inner join " 
		+ DBTableName("SBSSR") + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"; 

		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));
		// The bound count must equal the number of placeholders in the query. Adding a table needs
		// both changed.
		for (int i = 1; i <= 10; i++) {
			stmt.setInt(i, projID);
		}

		Set<Integer> versions = new HashSet<Integer>();
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));
		}

		return versions;
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////// Determine analysts in project ///////////////////////
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Get all analysts in the project, resolved from the wells in the project.
	 * <p>
	 * If a discipline is specified, only those users for the
	 * specified discipline are returned. If NULL is passed
	 * for the discipline, all analysts are returned.
	 * @return the analysts, or null if the project ID is 0 or
	 * no analysts were found.
	 */
	
	public List<Userdef> getAnalystsInProject(int projID, Discipline disc)
	throws SQLException, SBException {

		// Get the list of analysts for the worksheet (if any)
		if (projID == 0) {
			return null;
		}
		
		// Get all wells in the project ....
		Set<Userdef> list = new HashSet<Userdef>(); 
		Iterator<Well> wellIterator = getWellIterator(projID);
		
		// Well info to select analyst information
		while (wellIterator.hasNext()) {
			Well well = wellIterator.next();
			
			if (disc != null) {
				// Only analysts of the given discipline
				for (String abr : well.getAnalysts(disc)) {
					list.add(getUser(abr));
				}
			} else {
				// All analysts
				for (AnalystHeader hdr : well.getAnalystHeaders()) {
					list.add(getUser(hdr.getAnalyst()));
				}
			}
		}
		
		// No analysts gives null, not an empty list.
		if (list.isEmpty()) {
			return null;
		}
		return new ArrayList<Userdef>(list);
	}
	
	////////////////////////////////////////////////////
	////////////////// Maintenance Scripts /////////////
	////////////////////////////////////////////////////

	public void DSCScript() {

		String sql = "";

		try {
			System.out.println("Modify events table for Kestrel ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			Statement stmt3 = getDatabase().createStatement();

			// Order matters. The FDO and LDO passes delete their surfaces first, so the empty
			// prefix in the third pass picks up only the remaining names, which become single
			// events.
			String[] type = { "FDO", "LDO", "" };

			for (int i = 0; i < type.length; i++) {

				sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE "
						+ "sch_id in (select sch_id from igd_sch_bioevents) ";
				if (!type[i].isEmpty()) {
					sql += "AND name like '" + type[i] + "%'";
				}

				// stmt serves only this outer result set, so it stays open while stmt2 and stmt3
				// run. Executing another query on a JDBC Statement closes that Statement's current
				// ResultSet.
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {

					int surface_id = rs.getInt("surface_id");
					String evName = rs.getString("name");
					int sch_id = rs.getInt("sch_id");

					if (!type[i].isEmpty()) {
						// Strips the prefix, so "FDOAlpha" becomes event name "Alpha".
						evName = evName.substring(type[i].length());
					}
					System.out.println("Processing event name:" + evName);

					SBEvent event = getSBEvent(evName);
					if (event == null) {
						SBEvent.Builder b = new SBEvent.Builder().name(evName);
						if (i < 2) {
							b.isSingle(false); // FDO or LDO
						} else {
							b.isSingle(true);
						}
						event = addSBEvent(b);
					}

					sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE surface_id="
							+ surface_id;

					ResultSet rs2 = stmt2.executeQuery(sql);
					while (rs2.next()) {
						int wellID = rs2.getInt("well_id");
						int interpID = rs2.getInt("interp_id");
						int samp_id = rs2.getInt("samp_id");

						sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES ("
								+ wellID
								+ ","
								+ interpID
								+ ","
								+ samp_id
								+ "," + event.getEvID() + ",";

						// The pass index picks the event type: 0 is 'F', 1 is 'L' and 2 is 'S'. It
						// must stay aligned with the type array.
						switch (i) {
						case 0:
							sql += "'F'";
							break;
						case 1:
							sql += "'L'";
							break;
						case 2:
							sql += "'S'";
							break;
						}
						sql += ",'P')";
						// stmt3 runs the inserts because stmt2's rs2 is still being iterated.
						stmt3.executeUpdate(sql);
					}

					sql = "SELECT name FROM igd_sch WHERE sch_id=" + sch_id;
					String schName = "";
					rs2 = stmt2.executeQuery(sql);
					if (rs2.next()) {
						schName = rs2.getString("name");
					}

					CompositeStandard std = getCompositeStandard(schName);
					if (std == null) {
						std = addCompositeStandard(schName, 0.0, 542.0, 0.0d, 0.0d, true, null, null, 0);
						System.out.println("Created composite: " + schName);
					} else {
						System.out.println("Found composite; " + schName);
					}

					// One builder is reused. Only the type changes between the TOP and BASE
					// additions.
					CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder()
							.event(event);
					try {
						if (event.isSingle()) {

							cb.type(SBEvent.EventType.SINGLE);
							std.addEvent(cb);

						} else {

							cb.type(SBEvent.EventType.TOP);
							std.addEvent(cb);

							cb.type(SBEvent.EventType.BASE);
							std.addEvent(cb);
						}
					} catch (Exception ex) {
						System.out
						.println("Exception from adding event to composite: "
								+ std.getName() + "\t" + ex.getMessage());
					}

					// First delete statement from SQPICK
					sql = "DELETE FROM sqpick where surface_id=" + surface_id;
					stmt2.executeUpdate(sql);

					sql = "DELETE FROM surface where surface_id=" + surface_id;
					stmt2.executeUpdate(sql);

				} // While rs
			}

			// Finally, do a commit
			if (JOptionPane.showConfirmDialog(null, "Commit?") == 0) {
				commit();
			} else {
				doRollback();
			}

		} catch (Exception ex) {
			// Any failure rolls back everything not yet committed. sql still holds the last
			// statement built, for the log.
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}

	/*
	 * Follow up script that moves all events of interpretation 5
	 * to interpretation 0.
	 */
	public void DSCScript2() {

		String sql = "";

		try {

			System.out.println("Modify events table for Kestrel ....");

			// Statements
			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();

			sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events WHERE interp_id=5";

			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int interp_id = rs.getInt("interp_id");
				int ev_id = rs.getInt("ev_id");
				int well_id = rs.getInt("well_id");
				int samp_id = rs.getInt("samp_id");
				String evType = rs.getString("ev_type");

				// A failing row is logged and skipped, so the remaining rows are still updated
				// before the commit prompt.
				try {
					sql = "UPDATE EVENTS SET interp_id=0 WHERE interp_id="
							+ interp_id + " AND well_id=" + well_id
							+ " AND samp_id=" + samp_id + " AND ev_id=" + ev_id
							+ " AND " + "ev_type='" + evType + "'";

					stmt2.executeUpdate(sql);
					System.out.println("Row updated");
				} catch (SQLException se) {
					System.out.println("Exception updating row: " + interp_id
							+ "," + well_id + "," + samp_id + "," + ev_id
							+ "," + evType);
					System.out.println(se.getMessage());
				}
			}

			// Finally, do a commit
			if (JOptionPane.showConfirmDialog(null, "Commit?") == 0) {
				commit();
			} else {
				doRollback();
			}
		} catch (Exception ex) {
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////
	///////////////// species maintenance script //////////////
	////////////////////////////////////////////////////////////

	/**
	 * Resequences the spec_id values in SPECIES so they run without gaps,
	 * when max(spec_id)/count(spec_id) is at least 1.1.
	 * <p>
	 * This routine updates the spec_id's in SPECIES and the related tables
	 * TAXONOCC, EVENTDIC, GROUPMBR, OVR_MAP, SIPMCODE, SYNONYMY, TXDEPTH,
	 * TXLOAD, TXIMAGE, TXREFS, TXNOTES, CHTPANLMBR and TXURL.
	 * 
	 * @return 'true' if species were altered, 'false' if no work was done and
	 *         the species ID's did not need to be resequenced.
	 */
	public boolean resequenceSpecIDs() throws SQLException {

		Statement stmt = getDatabase().createStatement();

		// Compare the highest spec_id with the number of spec_id's
		String sql = "select max(spec_id)/count(spec_id) as ratio from "
				+ DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			double ratio = rs.getDouble("ratio");
			// Example: max 110 over count 100 gives 1.1, so resequencing runs. JDBC getDouble
			// returns 0 for SQL NULL, so an empty table returns false here.
			if (ratio < 1.1) {
				// Not required
				return false;
			}
		}

		// Sequentially re-order values in SPECIES
		sql = "select spec_id from " + DBTableName("species") + " order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<Integer>();
		rs = stmt.executeQuery(sql);
		while (rs.next()) {
			specIDs.add(rs.getInt("spec_id"));
		}

		String[] specTables = { 
				"TAXONOCC", "EVENTDIC", "GROUPMBR", 
				"OVR_MAP", "SIPMCODE", "SYNONYMY", 
				"TXDEPTH", "TXLOAD", "TXIMAGE", "TXREFS", 
				"TXNOTES", "CHTPANLMBR", "TXURL" };

		boolean complete = false;
		// Each pass closes one gap and then restarts. For 1,2,5,6, the first pass moves 5 to 3,
		// the next moves 6 to 4, and a last pass finds no gap.
		while (complete == false) {

			complete = true;
			Iterator<Integer> it = specIDs.iterator();
			// Starting at 0 makes a leading gap count too, so a first id of 3 moves to 1.
			int last = 0;
			while (it.hasNext()) {
				int specID = it.next();

				if (specID - last > 1) {

					complete = false;

					// Set new values
					int newSpecID = last + 1;
					System.out.println("Changing: " + specID + " ==> "
							+ newSpecID);

					// Add the new row
					sql = "INSERT INTO "
							+ DBTableName("species")
							+ " (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater) "
							+ "SELECT gen_id,"
							+ newSpecID
							+ ",q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater "
							+ "FROM " + DBTableName("species") + " WHERE spec_id=" + specID;

					stmt.executeUpdate(sql);

					// Associated tables
					for (String table : specTables) {
						sql = "UPDATE " + DBTableName(table) + " SET spec_id=" + newSpecID
								+ " WHERE spec_id=" + specID;
						stmt.executeUpdate(sql);
					}

					// Update preferred references in SYNONYMY
					sql = "UPDATE " + DBTableName("SYNONYMY") + " SET pref=" + newSpecID
							+ " WHERE pref=" + specID;
					stmt.executeUpdate(sql);

					// Delete from SPECIES
					sql = "DELETE FROM " + DBTableName("SPECIES")
							+ " WHERE spec_id=" + specID;
					stmt.executeUpdate(sql);

					// Commits after each moved id. An interruption leaves earlier moves in place,
					// and a later call carries on from there.
					commit();

					// Remove the 'specID' value and add 'newSpecID' to the
					// spot
					it.remove();
					// Ids 1..last fill indices 0..last-1, so index last is the slot for newSpecID.
					// For 1,2, the new id 3 goes at index 2.
					specIDs.add(last, newSpecID);

					// We need to go through the list again
					break;
				}
				last = specID;
			}
		}

		return true;
	}

	/**
	 * Returns the BS competency code for the discipline
	 * (micro=3, nanno=5, paly=7, macro=9).
	 */
	public static int getBSint(Discipline disc) {
		switch (disc) {
		case MICRO:
			return 3;
		case NANNO:
			return 5;
		case PALY:
			return 7;
		case MACRO:
			return 9;
		default:
			// The assertion fires only with assertions enabled. Otherwise an unlisted discipline
			// returns 0, and a null discipline throws NullPointerException at the switch.
			assert false;
		}
		return 0;
	}

	/**
	 * Returns the DataType code for the discipline, one less than getBSint.
	 */
	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO:
			return 2;
		case NANNO:
			return 4;
		case PALY:
			return 6;
		case MACRO:
			return 8;
		default:
			// Same as getBSint: 0 without assertions, NullPointerException for null.
			assert false;

		}
		return 0;
	}

	/**
	 * Check to see if the interpretation version can be deleted. All related
	 * interpretation chart tables must contain no matching values for the
	 * interp_id. Currently: 1. CHTCORROCC -- Correlation chart. 2. CHTMBR --
	 * Expanded section chart. 3. CHTBLOCKMBR -- Chart block.
	 * <p>
	 * Chart data should be removed first, allowing the interpretation version
	 * to then be removed.
	 */
	public boolean canDeleteInterp(int interpID) throws SQLException {

		boolean canDelete = true;

		try (Statement stmt = getDatabase().createStatement()) {
			String sqla[] = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC") + " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR") + " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR") + " WHERE INTERP_ID=" + interpID;

			for (String sql : sqla) {
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				// A row in any of the three tables blocks deletion. Reusing stmt closes the
				// previous result set.
				while (rs.next()) {
					canDelete = false;
				}
			}
		}
		return canDelete;
	}

	/**
	 * Used for the UI to construct a message for messagePopup dialogs.
	 */
	public String interpChartUsageMessage(int interpID) throws SQLException {

		// The collator gives locale-aware order. The set also lists a chart once even when it uses
		// the version in both CHTCORROCC and CHTMBR.
		Set<String> chartNames = new TreeSet<String>(Collator.getInstance());
		Set<String> blockNames = new TreeSet<String>(Collator.getInstance());

		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs;

			// Step 1: Construct the list of charts that use the version
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " +
					DBTableName("CHTCORROCC") + " cco, " +
					DBTableName("CHART") + "  c " +
					"WHERE cco.CHART_ID = c.CHART_ID " +
					"AND cco.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			// CHTMBR
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " +
					DBTableName("CHTMBR") + " cm, " +
					DBTableName("CHART") + " c " + 
					"WHERE cm.CHART_ID = c.CHART_ID " +
					"AND cm.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}	

			// Step 2: Construct the list of blocks that use the version
			rs = stmt.executeQuery(modQuery("SELECT cb.DESCR FROM " +
					DBTableName("CHTBLOCKMBR") + " cbm, " +
					DBTableName("CHTBLOCK") + " cb " +
					"WHERE cbm.BLOCK_ID = cb.BLOCK_ID " + "AND cbm.INTERP_ID = " + interpID));
			while (rs.next()) {
				blockNames.add(rs.getString("DESCR"));
			}
		}

		// Returned message if the version is never used ...
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID + " is not used in any charts.";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("The version is being used in the ");

		// Produces, for example, "The version is being used in the chart A and the blocks B,C."
		if (chartNames.size() > 0) {
			sb.append((chartNames.size() == 1) ? "chart " : "charts ");
			sb.append(TextUtils.joinItems(chartNames, ","));
		}

		if (blockNames.size() > 0) {
			if (chartNames.size() > 0) {
				sb.append(" and the ");
			}
			sb.append((blockNames.size() == 1) ? "block " : "blocks ");
			sb.append(TextUtils.joinItems(blockNames, ","));
		}

		sb.append(".");
		return sb.toString();
	}
	
}
