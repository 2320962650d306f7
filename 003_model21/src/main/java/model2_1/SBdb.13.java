package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {

	public enum DBType {

		ORACLE(2, "Oracle"),
		ACCESS(6, "Access"),
		MSSQLSERVER(3, "SQL Server"),
		MYSQL(4, "My SQL"),
		SQLITE(5, "SQLite"),
		H2(7, "H2"),
		POSTGRESQL(8, "PostgreSQL");

		private int regType;

		private String name;

		/**
		 * regType codes do not follow declaration order, so ordinal() cannot stand in for
		 * getRegType().
		 */
		DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}

		public int getRegType() {
			return regType;
		}

		public String getName() {
			return name;
		}
	}

	DBType dbType;
	public Licence licence = null;
	private final TaxaMap taxa;
	private final EventDictionary events;
	private final WellManager wells;
	private HashMap<Integer, Overlay> overlays = null;
	private HashMap<String, LogDef> logDef;
	private TreeMap<Integer, TxGroupSet> sets = null;
	private HashMap<Integer, TxGroup> txGroups = null;
	private HashMap<Integer, SynonymScheme> synSch = null;
	private TreeMap<Integer, Userdef> users = null;
	private HashMap<Integer, EnvScheme> envSchemes = null;
	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	List<AgeCurve> ageCurves = null;

	LinkedList<LithTrnScheme> lithTrnSchemes;

	private static boolean EXPORT_SINGLE_USER;

	static String EXPORT_SINGLE_USER_ABR;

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
}
