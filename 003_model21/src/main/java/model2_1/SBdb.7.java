package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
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
 *
 */
public class SBdb extends SBObservable implements Observer
{
        private NextControl nextControl;
        private final TaxaMap taxa;
        private final EventDictionary events;
        private final WellManager wells;
        private HashMap<Integer,SynonymScheme> synSch = null;
        private List<AbnScheme> abnSchemes = null;
        private HashMap<Integer,EnvScheme> envSchemes = null;
        private HashMap<Integer,IGDScheme> chronoSchemes = null;
        private HashMap<Integer,IGDScheme> lstratSchemes = null;
        private HashMap<Integer,IGDScheme> sequenceSchemes = null;
        private HashMap<Integer,IGDScheme> biozoneSchemes = null;
        private HashMap<Integer,IGDScheme> magnetoSchemes = null;
        private HashMap<Integer,CompositeStandard> compositeStandards = null;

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

            Iterator<CompositeStandard> icit = compositeStandards.values().iterator();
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
}
