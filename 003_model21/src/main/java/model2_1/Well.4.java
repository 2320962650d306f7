package model2_1;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SortEntryComparator;
import util.status.SbugsStatus;

/**
 * A well of the data model with its header, samples, their analyses, lithology and grain sizes.
 * Write operations check canWrite from SBRestrictable, and changes mark the object changed for its
 * observers.
 */
public class Well extends SBRestrictable implements Comparable
{
    /**
     * Never null; the constructor rejects a null data model.
     */
    final SBdb db;

    /**
     * The well identifier, set in the constructor.
     */
    private final int wellID;
    /**
     * The samples of the well.
     */
    private final SampleList samples = new SampleList();

    /**
     * Replaced by a new header built from the argument in the constructor.
     */
    WellHeader header = new WellHeader();
    /**
     * Flag to indicate whether analyses have been loaded into the samples.
     * This is used to prevent redundant repeated calls to
     * {@link #loadAnalyses}.
     */
    private boolean analysesLoaded = false;
    /**
     * The lithology intervals and qualifiers of the well.
     */
    List<LithBase> lithIntervals;

    /**
     * Replaced wholesale by storeGrainSize.
     */
    private final GrainSizeList grainSize = new GrainSizeList();
    
    public double getEndSampleDepth(int specID,Discipline discID,int sort) throws SBException, SQLException
    {
        double depth = 0;
        // A sort of 0 scans from the first sample under the lock and stops at the first sample
        // with in-situ species flagged 'R'. Any other value scans from the last sample with flag
        // 'C'.
        if (sort == 0)
            synchronized (samples)
            {
                loadSamples(false);
                for (Sample sample : samples)
                    if (sample.hasInSituSpecies(discID,specID,'R'))
                    {
                        depth = sample.getDepth('M');
                        break;
                    }
                    else
                       if (sample.hasSpecies(discID,specID) && depth < 2.9e-3F)
                            depth = sample.getDepth('M');
            }
        else
        {
            // walk the samples from the last one upwards
            List<Sample> sampleList = getSamples();
            for (int i = sampleList.size() - 1; i >= 0; i--)
            {
                Sample sample = sampleList.get(i);
                if (sample.hasInSituSpecies(discID,specID,'C'))
                {
                    depth = sample.getDepth('M');
                    break;
                }
                else
                   if (sample.hasSpecies(discID,specID) && depth < 2.9e-3F)
                        depth = sample.getDepth('M');
            }
        }
        return depth;
    }

    public Sample addSample(Sample.Builder builder,int sampID,Statement stmt)
            throws SampleInsertException, SQLException, SBPermissionException
    {
        // The permission and duplicate checks come before any sample is built, so a refused or
        // clashing sample leaves both database and list unchanged.
        if (!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"add sample to",
                    "well",true));
        checkSample(builder,sampID);
        Sample sample;
        // A sampID of 0 asks for a new sample: offline it takes the next local ID from
        // getNextSampID, online buildStore writes it through stmt. A nonzero ID attaches a sample
        // that already exists.
        if (sampID == 0)
        {
            if (!db.isConnected())
                sample = builder.buildExisting(db,wellID,getNextSampID(),
                        getSectionType());
            else
                sample = builder.buildStore(db,wellID,getSectionType(),stmt);
        }
        else
            sample = builder.buildExisting(db,wellID,sampID,getSectionType());
        synchronized (samples)
        {
            samples.add(sample);
        }
        // Marks the well changed but does not call notifyObservers.
        setChanged();
        return sample;
    }

    /**
     * Throw a {@link SampleInsertException} if the sample being added to the
     * well is equivalent to an existing sample.
     *
     * @param builder the builder of the proposed sample.
     * @param sampID the sample ID.
     * @throws SampleInsertException if the proposed sample clashes with an
     * existing sample.
     */
    private void checkSample(Sample.Builder builder,int sampID)
            throws SampleInsertException
    {
        synchronized (samples)
        {
            for (Sample existing : samples)
            {
                if (existing.isEquivalent(builder))
                    throw new SampleInsertException("Well: " + this
                            + ". Duplicate sample at depth: "
                            + existing.toString()
                            + ". Did not add sample with ID: " + sampID,
                            existing);
            }
        }
    }

    /**
     * Check the input parameters against existing samples to see if they are
     * equal.
     * @param builder The builder to extract the sample data from.
     * @return the existing <CODE>Sample</CODE> that matches this
     * <CODE>Builder</CODE> or <CODE>null</CODE>.
     */
    public Sample checkSample(Sample.Builder builder)
    {
        synchronized (samples)
        {
            for (Sample existing : samples)
                if (existing.isEquivalent(builder))
                    return existing;
        }
        return null;
    }

    /**
     * Return the existing sample whose sort entry matches that of the
     * <code>Sample.Builder</code> object.
     *
     * @param builder the Sample Builder to match.
     * @return the matching object from the well sample list or null.
     */
    public Sample getSample(Sample.Builder builder)
    {
        synchronized (samples)
        {
            for (Sample sample : samples)
                if (sample.getSortEntry().equals(builder.
                        getSortEntry(db.useSampleTops())))
                    return sample;
        }
        return null;
    }

    /**
     * Return the section type enum for the type in the well header.
     * @return the section type of the well.
     */
    public WellHeader.SectionType getSectionType()
    {
        return WellHeader.SectionType.getSectionType(header.getType());
    }

    Well(SBdb db,final int wellID,String wellCode,WellHeader header) throws
            SQLException, SBException
    {

        super("WELL_IDENT", "WELL_ID", true);
        // The ID and data model are checked before any row is written.
        if (wellID <= 0)
            throw new IllegalArgumentException(
                    "Attempt to create a well with ID: " + wellID);
        if (db == null)
            throw new IllegalArgumentException(
                    "Attempt to create a well with null data model");
        this.db = db;
        this.wellID = wellID;
        this.header = new WellHeader(header);
        String sql;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            // Order matters: the WELLS row is inserted, the header gets the code, is refreshed
            // from the master record and updated, then WELL_IDENT ties the given wellID to the
            // code.
            sql = "INSERT INTO " + db.DBTableName("WELLS")
                    + " (well_name,well_code,country," + Audit.sqlFieldString()
                    + ") VALUES ("
                    + SB.DBString(this.header.getWellName())
                    + "," + SB.DBString(wellCode)
                    + "," + SB.DBString(this.header.getCountry()) + ","
                    + this.header.audit.sqlInsert(db,stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
            this.header.setWellCode(wellCode);
            this.header.updateFromMaster(db,SB.DBdf,true);
            this.header.update(db);
            sql = "INSERT INTO " + db.DBTableName("WELL_IDENT")
                    + " (well_id,well_code,descrip) VALUES ("
                    + wellID + "," + SB.DBString(wellCode)
                    + "," + SB.DBString(this.header.getDescrip()) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
    }


    /**
     * Get the sample analyses of the well.
     *
     * @param discID only records matching this discipline ID are returned.
     * @param analyst only records made by this analyst are returned.
     * @param analyNo only records from this analysis are returned.
     * @throws java.sql.SQLException
     * @throws SBException
     * @return the matching analyses of all samples of the well.
     * @see #updateSubjAbund
     * @see Smpdtl#getAnalyst
     */
    public List<Smpdtl> getAnalyses(char discID,String analyst,int analyNo)
            throws java.sql.SQLException, SBException
    {
        // The returned list is new, but its elements are the live Smpdtl objects of the samples.
        List<Smpdtl> smpdtls = new LinkedList<>();
        if (!analysesLoaded)
            loadAnalyses();
        Comparator sortEntryComparator = new SortEntryComparator();
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                // Sorting is in place, so each sample's own analysis list is left in sort-entry
                // order.
                Collections.sort(sample.analyses,sortEntryComparator);
                for (Smpdtl smpdtl : sample.analyses)
                {
                    boolean required = true;
                    // A discID of '\0' means any discipline, a null or empty analyst any analyst,
                    // and an analyNo of 0 or less any analysis. With all three open every analysis
                    // is returned.
                    if (discID > '\0' && discID
                            != smpdtl.getDiscID())
                    {
                        required = false;
                    }
                    if (analyst != null && analyst.length() > 0
                        && !analyst.equals(smpdtl.getAnalyst()))
                    {
                        required = false;
                    }
                    if (analyNo > 0 && smpdtl.getAnalyNo() != analyNo)
                    {
                        required = false;
                    }
                    if (required)
                        smpdtls.add(smpdtl);
                }
            }
        }
        return smpdtls;
    }

    /**
     * Get the sample analyses of the well.
     *
     * @param discID only records matching this discipline are returned.
     * @param analyst only records made by this analyst are returned.
     * @param analyNo only records from this analysis are returned.
     * @throws java.sql.SQLException
     * @throws SBException
     * @return the matching analyses of all samples of the well.
     * @see #getAnalyses(char,String,int)
     */
    public List<Smpdtl> getAnalyses(Discipline discID,String analyst,int analyNo)
            throws java.sql.SQLException, SBException
    {
        return getAnalyses(Discipline.getChar(discID),analyst,analyNo);
    }


    void refreshAnalyses(Statement stmt) throws SQLException, SBException
    {
        // Nothing is refreshed until loadAnalyses has run; that load reads the current rows
        // anyway.
        if (!analysesLoaded)
            return;
        String sql = "SELECT samp_id,analy_id,updated FROM "
                + db.DBTableName("SMPDTL")
                + " WHERE well_id=" + wellID + " ORDER BY samp_id";
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        Smpdtl notifier = null;
        int sampID,analyID;
        HashSet<String> keys = new HashSet<>();
        synchronized (samples)
        {
            while (rs.next())
            {
                sampID = rs.getInt("samp_id");
                analyID = rs.getInt("analy_id");
                // Keys pair the sample and analysis IDs with a separator so that, for example,
                // sample 12 with analysis 3 gives "12|3" and cannot collide with sample 1 with
                // analysis 23, "1|23". The set drives the removal pass below.
                keys.add("" + sampID + "|" + analyID);
                Date time = rs.getTimestamp("updated");
                
                boolean found = false;
                // Rows whose sample is not in the list are skipped; only samples already loaded
                // gain or refresh analyses.
                for (Sample sample : samples)
                    if (sample.getSampID() == sampID)
                    {
                        for (Smpdtl d : sample.getAnalyses())
                        {
                            if (d.getAnalyID() != analyID)
                                continue;
                            found = true;
                            // Reload only when the stored timestamp is later than the loaded one;
                            // a row with a null timestamp never triggers a reload. The rebuilt
                            // record is applied to d with copyAll and copyOccs, and d, which stays
                            // in the sample's list, is what observers receive.
                            if (time != null && time.after(d.getUpdated()))
                            {
                                Smpdtl smpdtl = new Smpdtl(db,wellID,sample,
                                        getAnalystHeader(analyID,true));
                                d.copyAll(smpdtl);
                                d.copyOccs(smpdtl);
                                notifier = d;
                            }
                            break;
                        }
                        // The database holds an analysis this sample lacks, so it is built and
                        // inserted.
                        if (!found)
                        {
                            Smpdtl smpdtl = new Smpdtl(db,wellID,sample,
                                        getAnalystHeader(analyID,true));
                            sample.insert(smpdtl);
                            notifier = smpdtl;

                        }

                        break;
                    }

            }
           // The following pass runs over every loaded analysis, not only those touched above, so
           // it can rebuild records whose timestamps have not changed.
           Iterator<TaxonOcc> occIt;
           TaxonOcc t;
           for(Sample o : samples) // reload analyses holding taxa unknown to the database
                for(Smpdtl d : o.getAnalyses())  
                {
                       occIt = d.getOccurIterator();
                       while (occIt.hasNext())
                       {
                           t = occIt.next();
                           if(!db.hasTaxon(t.getTaxon()))
                           {
                                Smpdtl smpdtl = new Smpdtl(db,wellID,o,
                                        getAnalystHeader(d.getAnalyID(),true));
                                d.copyAll(smpdtl);
                                d.copyOccs(smpdtl);
                                notifier = d;
                           }
                       }
                }
            // Analyses no longer in the database are removed. Iterating over a copy lets removeDtl
            // change the live list without breaking the iteration.
            for(Sample sample : samples)
            {
                 Iterator<Smpdtl> it = sample.getAnalysesCopy().
                         iterator();
                 while (it.hasNext())
                 {
                    Smpdtl dtl = it.next();
                    if (!keys.contains(
                            "" + sample.getSampID() + "|" + dtl.getAnalyID()))
                    {
                        sample.removeDtl(dtl.getAnalyID());
                        // A removal sets the notifier only when no update or insert did; observers
                        // get a single notification carrying the last changed analysis.
                        if (notifier == null)
                            notifier = dtl;
                    }
                }
            }
        }
        if (notifier != null)
        {
            setChanged();
            notifyObservers(notifier);
        }
    }




    /**
     *  Load analyses for the well. Duplicate analyses are reported on the
     * standard output stream.
     * @throws java.sql.SQLException
     * @throws SBException
     * @see #refreshAnalyses
     * @see Sample#analyses
     */
    public void loadAnalyses() throws SQLException, SBException
    {
        if (analysesLoaded)
            return;
        loadSamples(false);
        // When disconnected the flag stays false, so a later call tries again. Samples are loaded
        // first either way.
        if (db == null || !db.isConnected())
            return;
        System.out.println("Loading analyses...");
        int sampID,analyID;
        String pickerID,sourceID;
        float weight,coarse,medium,fine;
        int fov;
        int proximal,distal;
        String notes;
        Smpdtl.AnalysisType analysisType;


        Sample sample;
        try (PreparedStatement pStmtTaxonOcc = Smpdtl.getLoadPrepStmt(db))
        {
            Smpdtl dtl;
            Smpdtl analysis;
            
            // Taxa for the whole well are fetched before the occurrence records of each analysis
            // are read.
            db.loadTaxa(wellID); // load all taxa of the well in a single query
            String sql;
            sql = "SELECT samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,"
                    + Audit.sqlFieldString();
            sql += " FROM " + db.DBTableName("SMPDTL")
                    + " WHERE well_id=" + wellID;
            try (Statement stmt = db.getDatabase().createStatement();)
            {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next())
                {
                    sampID = rs.getInt("samp_id");
                    analyID = rs.getInt("analy_id");
                    pickerID = rs.getString("picker");
                    sourceID = rs.getString("source");
                    analysisType = Smpdtl.AnalysisType.
                            getTypeFromDB(rs.getString("barren"));
                    notes = rs.getString("notes");
                    proximal = rs.getInt("proximal");
                    distal = rs.getInt("distal");
                    fov = rs.getInt("fov");
                    weight = rs.getFloat("weight");
                    coarse = rs.getFloat("coarse");
                    medium = rs.getFloat("medium");
                    fine = rs.getFloat("fine");
                    // Rows whose sample is unknown are logged and skipped rather than failing the
                    // whole load.
                    sample = getSample(sampID);
                    if (sample == null)
                    {
                            System.out.println(
                                "Null sample for sampID =" + sampID
                                + ", wellID=" + wellID + " in Well.loadAnalyses");
                            continue;
                    }

                    dtl = new Smpdtl(db,sample,getAnalystHeader(analyID,true),
                            pickerID,sourceID,notes,proximal,distal,fov,weight,
                            coarse,medium,fine,new Audit(rs),analysisType);
                    dtl.load(wellID,pStmtTaxonOcc);
                    // check for an existing analysis of the sample with the same ID
                    boolean toAdd = true;
                    Iterator it = sample.analyses.iterator();
                    while (it.hasNext())
                    {
                        
                        analysis = (Smpdtl) it.next();
                        if (analysis.getAnalyID() != analyID)
                            continue;
                        String message = "Duplicate analyst for discID: "
                                + analysis.getDiscID()
                                + ", analyst:" + analysis.getAnalyst()
                                + ", sample ID: " + sampID
                                + ", analyID: " + analyID;
                        // Duplicate rule for the same analysis ID in one sample: a new record with
                        // occurrences replaces an existing empty one; equal occurrence counts keep
                        // the existing record and drop the new one; any other difference,
                        // including a new empty record against a filled one, throws and leaves
                        // analysesLoaded false with the samples partly filled.
                        if (dtl.getNOccs() > 0 && analysis.getNOccs() == 0)
                        {
                            System.out.println(message + ", sample details: "
                                    + analysis + " removed.");
                            it.remove();
                            break;
                        }
                        else
                            if (dtl.getNOccs() == analysis.getNOccs())
                            {
                                System.out.println(
                                        message + ", sample details: " + dtl
                                        + " ignored.");
                                toAdd = false;
                            }
                            else
                                throw new SBException(
                                        message + ", analyses have different occurrence records");
                    }
                    if (toAdd) {
                        sample.analyses.add(dtl);
                        // Marks details of this analysis's discipline as loaded for the sample;
                        // the index comes from SBdb.did2i.
                        sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID,true).getDiscID())] = true;
                    }
                }
                rs.close();
            }
        }
        // Set only after every row is read; an exception above leaves it false so the next call
        // runs the load again.
        analysesLoaded = true;
    }

    /**
     * Update the text of the abundance field of all records for the 
     * well and analysis of the donor abundance value to the target abundance
     * value.
     * @param donor the old abundance value.
     * @param target the replacement  abundance value.
     * @param analyID the analysis ID of the records to change.
     * @return the number of occurrence records updated in the database.
     * @throws java.sql.SQLException
     * @throws SBException
     * @see #getAnalyses(char,String,int)
     * @see Smpdtl#replaceSubjAbund
     */
    public int updateSubjAbund(String donor,String target,int analyID)
            throws SQLException, SBException
    {
        int nUpdated = 0;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            // Permission is checked before the update. The database is changed first and the
            // loaded analyses after, and the returned count covers database rows only.
            if (!canWrite(db,stmt))
                throw new SBException("Cannot update read-only well: " + this);
            String sql = "UPDATE " + db.DBTableName("TAXONOCC")
                    + " SET abund=" + SB.DBString(target)
                    + " WHERE well_id=" + wellID
                    + " AND analy_id=" + analyID
                    + " AND abund=" + SB.DBString(donor);
            nUpdated = stmt.executeUpdate(db.modQuery(sql));
        }
        synchronized (samples)
        {
            for (Sample sample : samples)
                for (Smpdtl smpdtl : sample.getAnalyses())
                    if (smpdtl.getAnalyID() == analyID)
                    {
                        smpdtl.replaceSubjAbund(donor,target);
                        // Only analyses whose abundances actually changed notify their observers.
                        if (smpdtl.hasChanged())
                            smpdtl.notifyObservers();
                    }
        }
        return nUpdated;
    }

    /**
     * Load the lithology intervals for this well.
     *
     * @throws java.sql.SQLException.
     */
    void loadLithIntervals(List<LithBase> lithology,Lithdesc lithdesc) throws
            SQLException
    {
        // When disconnected nothing is loaded and the list is left as is.
        if (!db.isConnected())
            return;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            LithInterval lithInt;
            String sql = "SELECT top_depth,base_depth,lith_id FROM "
                    + db.DBTableName("SBILITH")
                    + " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next())
            {
                lithInt = new LithInterval(db);
                lithInt.topDepth = rs.getDouble("top_depth");
                lithInt.baseDepth = rs.getDouble("base_depth");
                lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
                assert lithInt.desc != null;
                // Intervals read from the database are marked STORED; rows arrive ordered by top
                // depth.
                lithInt.status = SbugsStatus.STORED;
                insertLithInterval(lithInt);
            }
            
        }

    }
    /**
     * Load the lithology qualifiers for this well.
     *
     * @throws java.sql.SQLException.
     */
    void loadLithQualifiers(List<LithBase> lithology,Lithdesc lithdesc) throws
            SQLException
    {
        if (!db.isConnected())
            return;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql = "SELECT top_depth,type,alignment,plotpos,lith_id FROM "
                    + db.DBTableName("SBQLITH")
                    + " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            LithQualifier lithQual;
            int lithCode;
            while (rs.next())
            {
                lithQual = new LithQualifier(db);
                lithQual.topDepth = rs.getDouble("top_depth");
                // Type and alignment keep only their first character; a null or empty column would
                // throw here.
                lithQual.qType = rs.getString("type").charAt(0);
                lithQual.alignment = rs.getString("alignment").charAt(0);
                lithQual.xPlotPos = rs.getFloat("plotpos");
                lithCode = rs.getInt("lith_id");
                // getInt returns 0 for SQL NULL, so 0 means a qualifier with no lithology
                // description.
                if (lithCode != 0)
                    lithQual.desc = lithdesc.getLithology(lithCode);
                insertLithInterval(lithQual);
            }
        }

    }

    /**
     * Get the database ID for a well with the given code.
     *
     * @param sbdb the database to check.
     * @param code the unique well code.
     * @return the database well id or 0 if there isn't a match.
     * @throws java.sql.SQLException
     */
    private static int getWellID(SBdb sbdb,String code) throws SQLException
    {
        // Connected, the first matching row wins and matching follows the database's string
        // comparison; offline, codes match ignoring case. 0 means no well.
        if (sbdb.isConnected())
        {
            String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT")
                    + " WHERE well_code="
                    + SB.DBString(code);
            try (Statement stmt = sbdb.getDatabase().createStatement())
            {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                int id = 0;
                if (rs.next())
                    id = rs.getInt("well_id");
                
                return id;
            }
        }
        else
        {
            Iterator<Well> it = sbdb.getWellIterator();
            while (it.hasNext())
            {
                Well well = it.next();
                if (well.getWellCode().equalsIgnoreCase(code))
                    return well.getWellID();
            }
        }
        return 0;
    }

    /**
     * Store the grain size in the well and set changed state. The contents of
     * the grain size list is copied to the Well's internal list.
     *
     * @param list the list of grain sizes.
     * @throws java.sql.SQLException.
     * @throws SBPermissionException.
     */
    public void storeGrainSize(GrainSizeList list) throws SQLException,
            SBPermissionException
    {
        if (!canWrite(db,null))
            throw new SBPermissionException(getDeniedReason(db,"well",true));
        // The list is stored before the in-memory copy is replaced, so a failed store leaves the
        // well's grain sizes untouched.
        list.store(db,wellID);
        grainSize.clear();
        grainSize.addAll(list);
        setChanged();
    }

    /**
     * Stores the well's lithology list to the database. The contents of the new
     * list is copied to the Well's internal list.
     *
     * @param newList the new list of {@link LithBase lithology
     * objects}.
     * @throws java.sql.SQLException.
     * @throws SBException.
     */
    public void storeLithology(List<LithBase> newList) throws SQLException,
            SBException
    {
        if (!canWrite(db,null))
            throw new SBException(getDeniedReason(db,"well",true));
        String sql[] = {
            "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id="
            + wellID,
            "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id="
            + wellID
        };
        try (Statement stmt = db.getDatabase().createStatement();)
        {
            for (String q : sql)
            {
                // Both tables are cleared before the in-memory list is rebuilt; if a delete throws
                // the list is left as it was. lithIntervals must already be set.
                stmt.executeUpdate(db.modQuery(q));
            }
        }
        lithIntervals.clear();
        LithBase copyObj;
        for (LithBase lithBase : newList)
        {
            copyObj = null;
            // Each element is rebuilt for this well; only LithInterval and LithQualifier are
            // expected.
            if (lithBase instanceof LithInterval)
                copyObj = new LithInterval(db,wellID,(LithInterval) lithBase);
            else
                if (lithBase instanceof LithQualifier)
                    copyObj = new LithQualifier(db,wellID,
                            (LithQualifier) lithBase);
            assert (copyObj != null);
            lithIntervals.add(copyObj);
        }
        setChanged();
    }

    /**
     * Get the abbreviations of the analysts with analyses of the given
     * discipline in this well.
     */
    public List<String> getAnalysts(Discipline discID) throws SQLException,
            SBException
    {
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql = "SELECT distinct (analyst) FROM "
                    + db.DBTableName("ANALY_HDR") + " WHERE disc_id='"
                    + discID.getChar()
                    + "' AND well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            List<String> list = new ArrayList<>();
            while (rs.next())
                list.add(db.getUser(rs.getInt("analyst")).getAbr());
            return list;
        }
    }

}
