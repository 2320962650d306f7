package model2_1;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.TreeMap;

import model2_1.api.Discipline;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/** 
 * Database class.
 */
public class SBdb extends SBObservable implements Observer
{
    // Sipm dictionaries - cached independently of everything else
    HashMap<Integer,String> sipmDicts = null;

    // Next-ID control object
    private NextControl nextControl;
    
    // Sub-modules
    private final TaxaMap taxa;
    private final EventDictionary events;
    
    // Overlays: lazy loading
    private HashMap<Integer,Overlay> overlays = null;
    
    // Tx Group Sets - lazy loading
    private TreeMap<Integer,TxGroupSet> sets = null;

    // Tx Groups - lazy loading
    private HashMap<Integer,TxGroup> txGroups = null;

    // Synonym schemes - lazy loading
    private HashMap<Integer,SynonymScheme> synSch = null;

    // Users - lazy loading
    private TreeMap<Integer,Userdef>    users     = null;
    
    // Abundance schemes - lazy loading
    private List<AbnScheme> abnSchemes = null;
    
    // Environmental schemes - lazy loading
    private HashMap<Integer,EnvScheme> envSchemes = null;
    
    // Composite Standards - lazy loading
    private HashMap<Integer,CompositeStandard> compositeStandards = null;
    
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

}
