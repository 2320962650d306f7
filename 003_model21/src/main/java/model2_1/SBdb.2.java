package model2_1;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Class representing StrataBugs database.
 */
public class SBdb extends SBObservable implements Observer {
	
	private Connection connection = null;
	
	Userdef user = null;
	
	private final TaxaMap taxa;
	
	private final EventDictionary events;
	
	private final WellManager wells;
	
	private HashMap<String, LogDef> logDef;
	
	private TreeMap<Integer, TxGroupSet> sets = null;
	
	private HashMap<Integer, TxGroup> txGroups = null;
	
	private HashMap<Integer, SynonymScheme> synSch = null;
	
	private TreeMap<Integer, Userdef> users = null;
	
	private List<AbnScheme> abnSchemes = null;
	
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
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
}
