package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {
	DBType dbType;
	Userdef user = null;
	private final TaxaMap taxa;
	
	boolean hasCasdiam = true;
	
	Lithdesc lithdesc = null;
	
	private HashMap<Integer, TxGroup> txGroups = null;
	private HashMap<Integer, SynonymScheme> synSch = null;
	
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	private List<Integer> chartScales = null;
	List<String> casingDiameters = null;
	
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
		// genus references below. synSch and txGroups start null and must already be loaded, or
		// the loops below fail.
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
			for ( SynonymScheme sSch : synSch.values() ) {
				sSch.removeRefs( specID );
			}
		}
		
		// remove taxon and genus reference from any TxGroup
		for ( TxGroup group : txGroups.values() ) {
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
		for ( TxGroup group : txGroups.values() ) {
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
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE TO PUBLIC ON " + DBTableName( "casdiam");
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
	
	/**
	 * regType is a numeric code for each database kind. getName is its display label.
	 */
	public enum DBType {
		ORACLE( 2, "Oracle"),
		ACCESS( 6, "Access"  ),
		MSSQLSERVER( 3, "SQL Server" ),
		MYSQL( 4, "My SQL" ),
		SQLITE( 5, "SQLite" ),
		H2( 7, "H2" ),
		POSTGRESQL( 8, "PostgreSQL" );
		
		private int regType;
		private String name;
		DBType( int regType, String name ) {
			this.regType = regType;
			this.name = name;
		}
		public int getRegType() { return regType; }
		public String getName() { return name; }
	}
	
}
