/*
 * Holds one biostratigraphic comment: discipline, analyst ID, comment text, optional source, a top
 * sample and an optional base sample, with audit data and an in-memory storage status. Every
 * instance comes from the nested Builder, whose build() rejects a missing data model, discipline,
 * analyst or top sample, except the public constructor, which writes its row directly. Static
 * factories fill a Builder from a DEX section, an XML element, database rows, or another Biocom
 * when copying between an unconnected workspace and a connected database. Instance methods insert,
 * update, delete and move rows in the BCMMNTS table, always keyed by well, interpretation, top
 * sample, analyst and discipline character, and export the comment as DEX or XML. updateStatus
 * compares the comment with others to set STORED, PARTSTORED or CONFLICT, and store() acts on that
 * status.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 *	Biostrat Comment entry in SBDB. Generally one per sample (per disc/analyst),
 *	but can span multiple samples.
 */

public class Biocom
implements
	SbugsStatus, SortEntry, SbugsSampleObject, Comparable,
	InterpItem
{
	
	///////////////////////////////////////////////////////////////////////////
	//	static util methods
	///////////////////////////////////////////////////////////////////////////
	
	static Biocom copyToWorkspace(
			SBdb ws, Biocom dbBiocom, Well wsWell
	) throws SQLException, SBException
	{
		// Workspace copies need an unconnected SBdb; copyToDatabase enforces the opposite.
		if (ws.isConnected())
			throw new IllegalArgumentException(
					"Attempt to copy Biocom to connected workspace");
		
		// copyOf binds the builder to ws, but its samples still belong to the source well, so both
		// are replaced below by the workspace well's samples with the same IDs.
		Builder builder = Builder.copyOf(dbBiocom, ws);
		builder.audit.fillWorkspace(dbBiocom.sbdb,ws);
		
		// If the workspace well returns null for this ID, build() throws IllegalStateException for
		// the missing sample.
		builder.sample( wsWell.getSample(dbBiocom.getTopSample().getSampID()) );
		
		if (dbBiocom.baseSample != null) {
			builder.baseSample(wsWell.getSample(
					dbBiocom.getBaseSample().getSampID() ));
		}

		ws.fillUser(dbBiocom.sbdb, builder.analyst);

		// Workspace copies are marked STORED, while copyToDatabase marks NOTSTORED so that a later
		// store() performs the INSERT.
		builder.status= SbugsStatus.STORED;
		return builder.build();
	}

	static Biocom copyToDatabase(Biocom wsBiocom, SBdb db)
	throws SBException, SQLException
	{
		if (!db.isConnected())
			throw new IllegalArgumentException(
					"Attempt to copy Biocom to unconnected database");
		
		Builder builder = Builder.copyOf(wsBiocom, db);
		// The database audit is constructed from the target database, the workspace SBdb and the
		// audit copied by copyOf.
		builder.audit( new Audit( db, wsBiocom.sbdb, builder.audit ) );

		// Each workspace sample carries a link to its database counterpart; an unlinked top or
		// base sample stops the copy with SBException.
		builder.sample( wsBiocom.topSample.link );
		if (builder.topSample == null)
			throw new SBException (
					"Biocom top sample not linked: " + wsBiocom );

		if (wsBiocom.baseSample != null)
		{
			builder.baseSample(wsBiocom.baseSample.link);
			if (builder.baseSample == null)
				throw new SBException (
						"Biocom base sample not linked: " + wsBiocom );
		}
		
		// Analyst in db is the linked SBDB usr ID
		builder.analyst(wsBiocom.sbdb.getUser(wsBiocom.analyst).getLink()
				.getUsrID());
		
		// NOTSTORED makes the next store() insert a new row.
		builder.status= SbugsStatus.NOTSTORED;	// OBS

		return builder.build();
	}
	
	/**
	 * The section's label and value lists are parallel; labels are matched without regard to case
	 * and unknown labels are ignored.
	 */
	static Biocom parseDEX(
			DEXFile.DEXsection section,
			SBdb db, Well well, HashMap<Integer,Sample> dups )
			throws SQLException, SBException
	{
		// Zero means "not given" for all three IDs; a base ID of 0 yields no base sample.
		int topID=0, baseID=0;
		int analyst=0;
		Discipline discID = null;
		String text = "";
		String source = null;
		
		for (int i=0; i<section.label.size(); i++)
		{
			String label = section.label.get(i).toUpperCase();
			String value = section.value.get(i);
			
			if (label.equalsIgnoreCase("Discipline"))
				discID = Discipline.getDisc(value);
			else if (label.equalsIgnoreCase("Sample ID"))
				topID = Integer.parseInt(value);
			else if (label.equalsIgnoreCase("Base Sample ID"))
				baseID = Integer.parseInt(value);
			else if (label.equalsIgnoreCase("Analyst"))
				analyst = db.getAddUserID(value);
			else if (label.equalsIgnoreCase("Source"))
				source = value;
			else if (label.equalsIgnoreCase("Comment")){
				// Repeated Comment labels are joined with CRLF, so values "a" then "b" give
				// "a\r\nb".
				if (text != null && text.length() > 0 ) {
					text+="\r\n";
					text+=value;
				}
				else
					text=value;
			}
		}
		// A missing Analyst label falls back to db.getUserID().
		if (analyst == 0)
			analyst = db.getUserID();
		
		// Only an empty comment returns null; callers must skip null results.
		if (text.isEmpty())
		{
			// Empty comments are common in dex files;
			// return null so they are ignored.
			return null;
		}
		
		// Samples absent from the well are looked up in dups by ID; if neither has it, build()
		// throws for the missing sample.
		Sample sample = well.getSample(topID);
		if (sample == null)
			sample = dups.get(topID);
		
		Builder builder = new Builder( db, discID, analyst, sample, text );
		builder.source(source);

		// A base ID that is 0 or equal to the top ID leaves no base; an ID found in neither the
		// well nor dups is dropped without error.
		if (baseID > 0 && baseID != topID)
		{
			sample = well.getSample(baseID);
			if (sample == null)
				sample = dups.get(baseID);
			if (sample != null)
				builder.baseSample(sample);
		}

		return builder.build();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public String getModifierAbr()
	{
		// With no SBdb the numeric modifier ID is returned as text; a failed lookup returns "Not
		// found: " plus the ID instead of throwing.
		if (sbdb == null) return ""+audit.modifier;
		try {return sbdb.getUser(audit.modifier).getAbr();} 
		catch (Exception e) {return "Not found: "+audit.modifier;}
	}
	
	/**	
	 *	sort entry string.
	 *	OK to return duplicates.
	 */
	@Override
	public String getSortEntry()
	{
		try
		{
			// The key is the top sample's sort entry, the discipline character, '-' and the
			// analyst abbreviation; for example "S10" + 'P' + '-' + "AB" gives "S10P-AB". If the
			// lookup fails, the numeric analyst ID takes the abbreviation's place.
			return topSample.getSortEntry() + Discipline.getChar(discID)
								+ '-' + getAnalystString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return topSample.getSortEntry() + Discipline.getChar(discID)
								+ '-' + getAnalyst();
		}
	}
	
	/**
	 *	Get timestamp of last update
	 */
	public Date getModified()
	{
		// A new Date is returned, so callers cannot change the audit's timestamp through it.
		if( audit.modified!=null )	return new Date(audit.modified.getTime() );
		else						return null;
	}

	public Sample getTopSample()	{ return topSample; }
	public int getTopID()			{ return topSample.getSampID(); }
	public int getBaseID()			
	{ 
		// 0 means no base sample; the same convention is used when base equals top.
		if( baseSample != null ) 	return baseSample.getSampID();
		else						return 0;
	}
	@Override
	public Sample getBaseSample()   { return baseSample; }
	
	public int getAnalyst()			{ return analyst; }
	public String getAnalystString() throws SQLException, SBException
	{
		// Positive IDs resolve to the user's abbreviation through sbdb; zero or negative IDs are
		// returned as the number.
		if (analyst>0)
			return sbdb.getUser(analyst).getAbr();
		else
			return ""+analyst;
	}
	public char getDiscID()			{ return Discipline.getChar(discID); }
	@Override
	public Discipline getDiscipline()	{ return discID; }
	public String getText()			{ return text; }
	public String getSource()		{ return source; }
	public int getModifier()		{ return audit.modifier; }
	
	/**
	 * Inserts a row at once using the caller's Statement; the sample fields stay null and the
	 * audit keeps its defaults.
	 */
	public Biocom( 
		Statement stmt, SBdb db,
		int wellID, int interpID,
		char discID, int topSample, int baseSample, int analyst,
		String text, String source
	) throws SQLException
	{
		sbdb = db;
		this.discID = Discipline.getDisc(discID);
		// An unknown discipline character falls back to MICRO with a console warning instead of
		// failing.
		if (this.discID == null) {
			System.out.println("WARNING: no discipline found for comment: " +
					text + ", reset to M");
			this.discID = Discipline.MICRO;
		}
		
		// With no base, lsamp_id receives the top ID, matching what the private store() writes.
		if( baseSample==0 ) baseSample = topSample;
		this.analyst = analyst;
		this.text = text;
		this.source = source;
		// NOTSTORED makes the following store() run its INSERT, which then sets STORED.
		status = NOTSTORED;
		
		store( wellID, interpID,
				stmt, topSample, baseSample );
	}
	
	/*
	 * Loads one biocom from the database. If b is given, the loaded
	 * fields are copied into b, which must be equivalent.
	 */
	static Biocom load(
				SBdb sbdb, Well well, int interpID, int sampID,
				Discipline discID, int analystID, Biocom b
	) throws SQLException, SBException
	{
		// The builder starts with null text; a matching row fills it, otherwise the object is
		// returned or merged with null text.
		Builder builder = new Builder( sbdb,
				discID, analystID, well.getSample(sampID), null );
		
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			// Selects by the full key; only the first row found is used.
			String sql =
				"SELECT lsamp_id,comments,source," + Audit.sqlFieldString();
		
			sql+=" FROM " + sbdb.DBTableName("BCMMNTS")
					+ " WHERE well_id=" + well.getWellID()
					+ " AND interp_id=" + interpID
					+ " AND usamp_id=" + sampID 
					+ " AND analyst=" + analystID
					+ " AND disc_id='" + discID.getChar() + "'";
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		
			if (rs.next())
			{
				int topID =
					sampID;
				int baseID =
					rs.getInt("lsamp_id");
				// A base equal to the top is treated as no base.
				if (baseID == topID)
					baseID = 0;	// OBS this is to be consistent with other Biocom stuff
			
				if (baseID > 0)
					builder.baseSample(well.getSample(baseID));
				builder.comment( rs.getString("comments") );
				builder.source( rs.getString("source") );
				builder.audit( new Audit(rs) );
			}
		} finally {
			stmt.close();
		}
		
		// STORED is set even when no row matched.
		builder.status(STORED);		
		
		if (b == null)
			return builder.build();
		
		// The target must share the same top sample object, discipline and analyst, or SBException
		// reports both sets of values.
		if (!(b.topSample == builder.topSample &&
				b.discID == builder.discID &&
				b.analyst == builder.analyst
		)) {
			throw new SBException ("Attempt to copy fields to unequivalent "
				+ "Biocom object:\nSample: "
				+ b.topSample + "/" + builder.topSample +
				",Disc: " + b.discID + "/" + builder.discID +
				",Analyst: " + b.analyst + "/" + builder.analyst);
		}
		
		// Ok to modify
		b.baseSample = builder.baseSample;
		// build() is not called on this path, so null text is turned into "" here.
		b.text = builder.text == null ? "" : builder.text;
		b.source = builder.source;
		b.audit = builder.audit;
		
		return b;
	}
	
	/*************************************************************************
	 *	returns the status of this Biocom
	 */
	public Color getStatus()	{ return status; }
	/**
	 * Returns the same single-line text as toString().
	 */
	public String statusString() { return toString(); }
	@Override
	public String toString()
	{
		// Sets null text to "" as a side effect; each CR and LF becomes '/', so "a\r\nb" becomes
		// "a//b".
		if (text == null) text = "";
		
		String strg = text.replace('\n','/');
		strg = strg.replace('\r','/');
		
		return strg;
	}

	void store( int wellID, int interpID ) throws SQLException
	{
		// Opens and closes its own Statement; a null base ID tells the private store() to resolve
		// it.
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			store(wellID, interpID,
					stmt, topSample.getSampID(), baseSample != null ?
					baseSample.getSampID() : null );
		} finally {
			stmt.close();
		}
	}
	
	private void store(
			int wellID, int interpID,
			Statement stmt, int topID, Integer baseID
	) throws SQLException
	{
		// A top ID of 0 means "use topSample"; if that is also null, nothing is written.
		if (topID == 0 && topSample == null)
			return;
		if (topID == 0)
			topID=topSample.getSampID();
		// A null or zero base resolves to baseSample's ID, or else the top ID, so lsamp_id always
		// receives a value.
		if (baseID == null || baseID == 0) {
			if (baseSample != null)
				baseID = baseSample.getSampID();
			else
				baseID = topID;
		}
		
		// PARTSTORED first deletes the row with the same key and drops to NOTSTORED, so the INSERT
		// below replaces it.
		if (status == PARTSTORED) {
			// need to remove exactly this record before storing
			String sql = "DELETE FROM " + sbdb.DBTableName( "BCMMNTS" ) +
					" WHERE well_id=" + wellID + 
					" AND usamp_id=" + topID +
					" AND disc_id='" + discID.getChar() + "'" +
					" AND analyst=" + analyst + 
					" AND interp_id=" + interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			status = NOTSTORED;
		}
		
		// STORED, CONFLICT and any other status write nothing.
		if (status==NOTSTORED || status==PARTSTORED)
		{
			// Text and source pass through SB.DBString; the audit column values come from
			// audit.sqlInsert using the same Statement.
			String sql = "INSERT INTO " + sbdb.DBTableName("BCMMNTS")
					+ " (well_id,usamp_id,lsamp_id,disc_id,analyst,comments,"
					+ "interp_id,source," + Audit.sqlFieldString();
			sql+= ")" + " VALUES ("
				+wellID+","+topID+","+baseID.intValue()
				+",'"+discID.getChar()+"'"
				+","+analyst+","+SB.DBString(text)+","
				+interpID+"," +SB.DBString(source)+","+audit.sqlInsert(sbdb,stmt)+")";
			stmt.executeUpdate(sbdb.modQuery(sql));
			// STORED is set only after executeUpdate returns, so a failed insert leaves the status
			// unchanged.
			status = STORED;
		}
	}
	
	void setText (String text) throws SQLException, SBException
	{
		// Text may be changed only when there is no SBdb or it is not connected.
		if (sbdb!=null && sbdb.isConnected())
			throw new SBException ("Attempt to set biocom text when " +
					"database connected - use for workspace only");
		this.text = text;
	}
	
	/*
	 *	Update this with the properties of the passed comment,
	 *	This changes
	 *		text
	 *		source
	 *
	 *	After the update the Biocom is set to STORED.
	 *
	 */
	void update( Biocom biocom, int wellID, int interpID )
	throws SQLException, SQLException, SBException
	{
		// Copies text and source from the passed comment into this comment's row and fields,
		// leaving the key untouched.
		Statement stmt = sbdb.getDatabase().createStatement();
		
		try {
			// The passed comment's modifier is mapped through its user's link to a database user
			// ID when the link exists; otherwise the current modifier stays.
			audit.modified = biocom.audit.modified;
			Userdef wsUser = biocom.sbdb.getUser(biocom.audit.modifier);
			if (wsUser != null && wsUser.getLink() != null)
				audit.modifier = wsUser.getLink().getUsrID();

			// The base sample is only written when this biocom has none
			// and the passed one has.
			String baseSampTxt = "";
			if (biocom.baseSample != null && this.baseSample == null)
				baseSampTxt = ",lsamp_id=" + biocom.getBaseID();
		
			// Rows are found by this comment's key; an existing base sample is never rewritten by
			// this statement.
			String sql = "UPDATE " + sbdb.DBTableName("BCMMNTS")
					+" SET"
					+" comments="+SB.DBString(biocom.text)
					+",source="+SB.DBString(biocom.source)
					+ baseSampTxt
					+","+audit.sqlUpdate(sbdb,stmt,true)
					+" WHERE well_id="+wellID
					+" AND usamp_id="+getTopID()
					+" AND disc_id='"+discID.getChar() + "'"
					+" AND analyst="+analyst
					+" AND interp_id="+interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			// The fields change only after the UPDATE succeeds.
			this.text = biocom.text;
			this.source = biocom.source;
			status = STORED;
		} finally {
			stmt.close();
		}
	}
	
	
	/**
	 * Copies discipline, text and source only; samples, analyst, audit and status are left as they
	 * are.
	 */
	private void copyPrimitives( Biocom rhs )
	{
		discID = rhs.discID ;
		text = rhs.text ;
		source = rhs.source ;
	}
	

	void delete(int wellID, int interpID)
	throws SQLException
	{
		// wellID must be at least 1 and interpID at least 0; other values throw before any SQL
		// runs.
		if (wellID < 1 || interpID < 0)
			throw new IllegalArgumentException(
					"Illegal arguments to comment deletion from well: "
					+ wellID + ", interp: " + interpID);
		String sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS")
				+" WHERE well_id="+wellID
				+" AND usamp_id="+getTopID()
				+" AND disc_id='" + discID.getChar() + "' "
				+"AND analyst="+analyst+" AND interp_id="+interpID;
		try(
			Statement stmt = sbdb.getDatabase().createStatement();){
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		// If the DELETE throws, the status is not changed.
		status = NOTSTORED;
	}

	@Override
	public Date getUpdated() {
		// Returns the audit's own Date object rather than a copy, unlike getModified.
		return audit.updated;
	}
	

	void updateStatus (List comments) throws SQLException, SBException
	{
		// Starts at NOTSTORED and scans the list; the first functionally equivalent comment
		// decides the final status and ends the scan.
		status = NOTSTORED;
		// The depth in 'M' units is scaled by 100 and rounded, so depths are compared to two
		// decimals: 1234.567 becomes 123457.
		int nzTD = (int) Math.round( 100 * topSample.getDepth('M') );
		
		// Check for duplicate/partstored/conflict. 
		Iterator it = comments.iterator();
		while (it.hasNext()) {
			Biocom comment = (Biocom) it.next();
			
			//bulletproofing - comment should not be compared with itself.
			if (comment == this)
				continue;
			
			// Duplicate comment is found - mark as stored, partstored or conflict.
			if (isFuncEquivalent(comment))
			{
				// Equal quoted texts, ignoring case, stay STORED; if this quoted text starts with
				// the other's quoted text less its last character, the result is PARTSTORED; any
				// other difference is CONFLICT.
				status = STORED;
				
				// Compare text
				if ( !SB.DBString(text).equalsIgnoreCase(
						SB.DBString(comment.text) ) ) {
					String s1 = SB.DBString(text);
					String s2 = SB.DBString(comment.text);
					if (s1.startsWith(s2.substring(0,s2.length()-1)))	// OBS
						status = PARTSTORED;
					else
					{
						status = CONFLICT;
					}
				}

				// Compare source
				if (source != null) {
					// A source here with none in the other gives PARTSTORED unless CONFLICT is
					// already set; two different sources give CONFLICT.
					if (comment.source == null) {
						if (status != CONFLICT)
							status = PARTSTORED;
					}
					else if( !source.equals(comment.source) )
						status = CONFLICT;
				}
				
				// Compare baseSample
				if (baseSample != null && !baseSample.isFuncEquivalent(topSample)) {
					// A base counts only when it is set and differs from the top; if the other has
					// no base, the result is PARTSTORED unless CONFLICT is already set.
					if (comment.baseSample != null) {
						// Different intervals cannot be undone in database.
						if( !baseSample.isFuncEquivalent( comment.baseSample ) )
							status = CONFLICT;
					} else if (status != CONFLICT)
						status = PARTSTORED;
				}
				// Later list entries are not checked after an equivalent one is found.
				break;
			}
			
			// Conflict check if different comment is found.
			// Same discipline, analyst and depth conflict.
			if (discID != comment.discID ||
					!getAnalystString().equals(comment.getAnalystString()))
				continue;
			// A comment that is not equivalent but has the same discipline and analyst conflicts
			// when its top depth, to two decimals, and its sample type match this one's.
			int cTD = (int) Math.round(100 * comment.topSample.getDepth('M'));
			int cBD = cTD;
			if (comment.baseSample != null)
				cBD = (int) Math.round(100 * comment.baseSample.getDepth('M'));

			if (nzTD == cTD && comment.topSample.getType() == topSample.getType())
			{
				// Only comments for same samples can have conflict.
				status = CONFLICT;
			}
			
			// Don't repeat if comment with conflict is found.
			if (status == CONFLICT)
				break;
		}
	}
	
	/**
	 * Writes one section that parseDEX can read back: a header, key = value lines, and a closing
	 * blank line.
	 */
	void writeDEX(FileWriter out, String eol)
			throws IOException, SBException, SQLException
	{
		// Base and analyst lines are written only when they carry information; the analyst is
		// written as the abbreviation, which parseDEX resolves through getAddUserID.
		out.write("[BIOSTRATIGRAPHIC COMMENT " + topSample.toString() +"]" + eol);
		out.write("Discipline = " + discID.getNoun() + eol);
		out.write("Sample ID = " + topSample.getSampID() + eol);
		if ( (baseSample != null) && (baseSample.getSampID() != topSample.getSampID()) )
			out.write("Base Sample ID = " + baseSample.getSampID() + eol);
		if( analyst > 0 )
			out.write("Analyst = " + sbdb.getUser(analyst).getAbr() + eol);
		if (source != null && source.length() > 0)
			out.write("Source = " + source + eol);
		
		// The tokenizer merges adjacent delimiters, so "a\r\n\r\nb" gives two Comment lines, "a"
		// and "b", and blank lines are lost.
		StringTokenizer tok = new StringTokenizer(text, "\n\r");
		while (tok.hasMoreTokens())
			out.write("Comment = " + tok.nextToken() + eol);
		
		out.write(eol);
	}
	
	/**	Comment XML.
	 *
	 *<pre>.
	 *	<BiostratigraphicComment>
	 *		Has one value for each of:
	 *			TopSampleID (omitted when not positive)
	 *			BaseSampleID (omitted when equal to TopSampleID)
	 *			DisciplineID
	 *
	 *		May have zero (omittable), one or several values of
	 *			Comment (for each separate line)
	 *
	 *		May have zero or one value of each of
	 *			Analyst (omittable)
	 *			Source (omittable)
	 *</pre>
	 */
	@Override
	public LinkedList<Integer> writeXML(
				BufferedWriter out,	int indent, char units )
	throws IOException, SBException, SQLException
	{
		// Collects the user IDs this element references, namely the positive analyst plus those
		// returned by audit.writeXML, and returns them to the caller.
		LinkedList<Integer> userIDs = new LinkedList<Integer>();
		
		String ind1, ind;
		ind1 = SB.getXMLIndent(indent);
		// The Depth attribute is the top sample's depth in the requested units, with two decimals.
		out.write(ind1 + "<BiostratigraphicComment Depth=\""
				+ SB.getDepthString(topSample.getDepth(),units,2) + "\">\n");
		
		ind = SB.getXMLIndent(indent+3);
		if( topSample.getSampID() > 0)
			out.write(ind + "<TopSampleID>" +
					topSample.getSampID() + "</TopSampleID>\n");
		if( (baseSample != null) && (baseSample.getSampID() != topSample.getSampID()) )
			out.write(ind + "<BaseSampleID>" +
					baseSample.getSampID() + "</BaseSampleID>\n");
		out.write(ind + "<DisciplineID>" +
				discID.getChar() + "</DisciplineID>\n");
		// The analyst is written as its numeric ID, unlike DEX; parse reads it back as an integer
		// and requires the user to exist.
		if( analyst > 0 ) {
			out.write(ind + "<Analyst>" +
					analyst + "</Analyst>\n");
			userIDs.add(analyst);
		}
		
		if( source != null && source.length() > 0)
			out.write(ind + "<Source>" +
					SB.getXMLstring(source) + "</Source>\n");

		
		// Each non-empty text line becomes its own Comment element, escaped through
		// SB.getXMLstring.
		StringTokenizer tok = new StringTokenizer(text, "\n\r");
		while (tok.hasMoreTokens())
			out.write(ind + "<Comment>" +
					SB.getXMLstring(tok.nextToken()) + "</Comment>\n");
		// Write audit information.
		userIDs.addAll(audit.writeXML(out, indent));
		
		out.write(ind1 + "</BiostratigraphicComment>\n");
		
		return userIDs;
	}
	/**
	 * Parse biocom from XML.
	 * 
	 * @param db			database connection
	 * @param well			well owning the comment
	 * @param xml			biocom node from xml
	 * @param dataTypes		data types in file are added
	 * @return				parsed biocom
	 * @throws SQLException
	 * @throws SBException
	 * @throws ParseException
	 */
	static Biocom parse( SBdb db, Well well, Element xml, Set<Integer> dataTypes )
	throws SQLException, SBException, ParseException
	{
		// Analyst and TopSampleID are optional in the XML, but build() throws when the analyst is
		// 0 or the top sample is null.
		int analyst=0;
		Sample topSample=null;
		String text=null,strg=null;
		
		// Only discipline is required.
		if( ( (strg=xml.getChildTextNormalize("DisciplineID") ) == null) || strg.isEmpty() )
			throw new SBException("Discipline missing in Biostatigraphic Comment");
		
		Discipline discID = Discipline.getDisc(strg);
		// The comment data type for this discipline is added to the caller's set.
		dataTypes.add(SBdb.did2comType(discID.getChar()));
		
		if( (strg=xml.getChildTextNormalize("Analyst")) != null ) {
			analyst = Integer.parseInt(strg);
			if (db.getUser(analyst)==null)
				throw new SBException ("Cannot find user ID in Biostrat Comment");
		}
		
		if( (strg=xml.getChildTextNormalize("TopSampleID")) != null ) {
			int sampID = Integer.parseInt(strg);
			// A given TopSampleID that cannot be found is an error, not a skip.
			topSample = well.getSample(sampID, true);	// lazy loaded check
			// A missing sample is an error.
			if( topSample == null )
				throw new SBException (
						"Cannot find Top Sample in Biostrat Comment for ID: "
								+ sampID);
			
		}

		// The empty text is a placeholder; the Comment elements below replace it.
		Builder builder = new Builder( db, discID, analyst, topSample, "" );
		
		if( (strg=xml.getChildTextNormalize("BaseSampleID")) != null ) {
			int sampID = Integer.parseInt(strg);
			builder.baseSample( well.getSample(sampID, true) );	// lazy loaded

			// A missing sample is an error.
			if( builder.baseSample == null )
				throw new SBException ("Cannot find Base Sample in Biostrat"
						+ " Comment for ID: " + sampID);
		}

		if( (strg=xml.getChildTextNormalize("Source")) != null)
			builder.source(strg);
		
		// Comment elements are joined with CRLF. A leading empty element adds no separator, and
		// with no elements the text stays null, so build() warns and stores "".
		text = null;
		Iterator it = xml.getChildren("Comment").iterator();
		while( it.hasNext() ) {
			Element el = (Element) it.next();
			if (text == null)
				text = "";
			else if (text.length() > 0 )
				text+="\r\n";
			if( (strg=el.getText()) != null)
				text+=strg;
		}
		builder.comment(text);
		
		// Biocom without audit info only gives a warning.
		if( (xml.getChild("Audit") ) != null )
			builder.audit( new Audit(db, xml.getChild("Audit") ) );
		else
			// send warning...
			System.out.println("Warning: no audit info for biocom: " + text);
		
		builder.status = NOTSTORED;
		return builder.build();
	}
	
	/*********************************************************************
	 * Update well interpretation with contents from
	 *   BCMMNTS table.
	 * 
	 * @param db	SBDB
	 * @param wells	Hash of wells used
	 * @param interpHdrs	Interpreation headers of wells used
	 * @return		Number of inserted biocoms.
	 * @throws SBException 
	 */
	static int loadAll(SBdb db,
			HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interpHdrs)
	throws SQLException, SBException
	{
		// Reads every row of BCMMNTS and inserts each comment into its well's interpretation,
		// creating it from interpHdrs if needed; the count of inserted comments is returned.
		int nInserted = 0;

		String sql =
			"SELECT well_id,interp_id,usamp_id,lsamp_id,disc_id,analyst"
					+ ",comments,source," + Audit.sqlFieldString();
	
		sql+= " FROM " + db.DBTableName("BCMMNTS");
		Statement stmt = db.getDatabase().createStatement();
		try{
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next())
			{
				int wellID = rs.getInt("well_id");
				int interpID = rs.getInt("interp_id");
				
				int topID = rs.getInt("usamp_id");
				int baseID = rs.getInt("lsamp_id");
				
				Discipline discID =
					Discipline.getDisc(SB.getDBChar(rs,"disc_id"));
				// A base equal to the top becomes 0.
				if (baseID == topID)
					baseID = 0;	// OBS this is to be consistent with other Biocom stuff

				int analyst = rs.getInt("analyst");
				String text = rs.getString("comments");
				if( text==null ) text = "";
				
				Well well = wells.get(wellID);
	
				// Rows whose well is not in the map are reported and skipped, not counted.
				if (well == null) {
					System.out.println("Null well ID for comment: "
						+ discID + "," +
						analyst + "," + topID + "," + wellID);
					continue;
				}
	
				// loadInterps runs for each row before getAddInterp.
				well.loadInterps();
				WellInterp interp = well.getAddInterp(interpID,interpHdrs);
				
				// A top ID missing from the well makes build() throw, which ends the whole load;
				// the finally block still closes the statement.
				Sample topSample = well.getSample(topID);
				Builder builder =
					new Builder( db, discID, analyst, topSample, text );

				// With baseID 0 the base is whatever well.getSample(0) returns; the private
				// constructor drops a base that is the same object as the top.
				builder.baseSample( well.getSample(baseID));
				builder.source =
						rs.getString("source");
				builder.audit = new Audit( rs );
				builder.status = STORED;

				interp.insertBiocom( builder.build() );
				nInserted++;
			}
		}finally{stmt.close();}
		return nInserted;
	}
	
	/**
	 *  Moves biocom to a new interp ID in the database.
	 */
	@Override
	public void move (int wellID, int interpID, int newInterpID)
	throws SQLException
	{
		Statement stmt = sbdb.getDatabase().createStatement();
		// The audit change is built on a copy and kept only if the UPDATE succeeds, so a failure
		// leaves the old audit in place.
		Audit tempAudit = new Audit(audit);
		String sql = "UPDATE " + sbdb.DBTableName("BCMMNTS")
				+ " SET"
				+" interp_id="+newInterpID
				+","+tempAudit.sqlUpdate(sbdb,stmt,true)
				+ " WHERE well_id="+wellID
				+" AND usamp_id="+getTopID()
				+" AND interp_id="+interpID
				+" AND analyst="+analyst
				+" AND disc_id="+SB.DBChar(discID.getChar());
		try{stmt.executeUpdate(sbdb.modQuery(sql));}
		finally{stmt.close();}
		audit = tempAudit; 
	}


	@Override
	public boolean mergeSamples(Sample donor, Sample target)
	{
		boolean hasChanged=false;
		// Matches by object identity; if top and base are both the donor, both are replaced and
		// true is returned.
		if( topSample==donor ) { topSample=target; hasChanged=true; }
		if( baseSample==donor ){ baseSample=target;hasChanged=true; }
		return hasChanged;
	}


	/**	implements abstract class and interface method
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e)
	throws SQLException, SBException
	{
		// For identity check just sort entry of objects.	
		if( getSortEntry().compareTo(e.getSortEntry()) == 0 )
			return true;
		
		// For functional equivalence and identity check everything.
		if ( e instanceof Biocom ) {
			// Equal sort entries already count as equivalent. Otherwise another Biocom matches on
			// an equivalent top sample, the same discipline and the same analyst abbreviation;
			// text, source and base are not compared, so updateStatus can grade those differences.
			Biocom comp = (Biocom) e;
			if( topSample.isFuncEquivalent(comp.topSample)
			&& discID == comp.getDiscipline()
			&& getAnalystString().equals(comp.getAnalystString() )
			)
				return true;
		}
		
		return false;	// default
	}

	/**
	 *	Convenience method for SbugsSampleObject
	 */
	@Override
	public Sample getSample(){ return getTopSample(); }

	void setAnalyst( Userdef analyst ) throws SQLException, SBException
	{
		// Workspace only; sets both the field and the audit's analyst.
		if (sbdb!=null && sbdb.isConnected())
			throw new SBException ("Attempt to set analyst on connected " +
					"database for biocom: " + this );
		
		this.analyst = analyst.getUsrID();
		audit.setAnalyst(analyst.getUsrID());

	}
	
	///////////////////////////////////////////////////////////////////////////
	//	private attributes
	///////////////////////////////////////////////////////////////////////////
	
	private final SBdb sbdb;	//	needed to make valid SQL qualifier
	
	/**
	 * Identifies the row together with analyst, top sample, well and interpretation; written as
	 * its single character.
	 */
	private Discipline discID;
	/**
	 * User ID; build() rejects 0.
	 */
	private int analyst;
	private String text, source;

	/** topSample: The upper depth sample (upmost sample of any overlaps). */
	private Sample topSample = null;
	/**
	 * Null means the comment covers only the top sample; the private constructor keeps it null
	 * when it is the same object as the top.
	 */
	private Sample baseSample = null;
	/**
	 * Supplies the audit columns for insert, update and move, and the modifier and timestamps for
	 * the getters.
	 */
	private Audit audit = new Audit();

	/** In-memory db status */
	Color status = UNKNOWN;
	
	///////////////////////////////////////////////////////////////////////////
	//	constructor
	///////////////////////////////////////////////////////////////////////////
	
	private Biocom( Builder builder )
	{
		this.sbdb = builder.sbdb;
		this.discID = builder.discID;
		this.analyst = builder.analyst;
		this.topSample = builder.topSample;
		this.text = builder.text;
		this.source = builder.source;
		// Identity, not ID, is compared here, so a distinct sample object with the top's ID is
		// still kept as the base.
		if (builder.baseSample != builder.topSample)
			this.baseSample = builder.baseSample;
		this.audit = builder.audit;
		this.status = builder.status;
	}
	
	@Override
	public int compareTo(Object t)
	{
		// Non-Biocom arguments compare as equal.
		if (!(t instanceof Biocom))
			return 0;
		else
			return getSortEntry().compareTo( ((Biocom)t).getSortEntry() );
	}
	
	/////////////////////////////////////////////////////////////////////////

	/** Builder for Biocom */
	static public class Builder
	{
		/**
		 * The discipline is final, so copyOf and the constructor are the only ways to set it.
		 */
		private final SBdb sbdb;
		
		private final Discipline discID;
		private int analyst;
		private Sample topSample;
		private String text, source;
		private Sample baseSample = null;
		private Audit audit = new Audit();
		/**
		 * UNKNOWN becomes NOTSTORED in build().
		 */
		private Color status = UNKNOWN;
		
		public Builder( 
			SBdb sbdb, Discipline discID,
			int analyst, Sample topSample,
			String text
		){
			this.sbdb = sbdb;
			this.discID = discID;
			this.analyst = analyst;
			this.topSample = topSample;
			this.text = text;
		}
		
		/**
		 * The samples are shared by reference and the audit is copied through its copy
		 * constructor; the status stays UNKNOWN, so callers set it.
		 */
		static public Builder copyOf( Biocom biocom, SBdb sbdb )
		{
			Builder result =
					new Builder( sbdb,
								biocom.discID,
								biocom.analyst,biocom.topSample,biocom.text );
			
			result.source( biocom.source ).baseSample( biocom.baseSample );
			result.audit = new Audit( biocom.audit );
			
			return result;
		}
		
		///////////////////////////////////////////////////////////////////////
		//	methods for amending defaults	
		///////////////////////////////////////////////////////////////////////
	
		public final Builder analyst( int analyst )
		{
			this.analyst = analyst;
			return this;
		}
		public final Builder source( String source )
		{
			this.source = source;
			return this;
		}
		public final Builder sample( Sample sample )
		{
			this.topSample = sample;
			return this;
		}
		public final Builder baseSample( Sample baseSample )
		{
			this.baseSample = baseSample;
			return this;
		}
		public final Builder audit( Audit audit )
		{
			this.audit = audit;
			return this;
		}
		public final Builder status( Color status )
		{
			this.status = status;
			return this;
		}
		
		final Builder comment( String comment )
		{
			this.text = comment;
			return this;
		}
		
		public Builder appendComment( String comment )
		{
			// Text that already has content gets "; " before the trimmed addition, so "a" plus " b
			// " gives "a; b".
			if (!text.isEmpty())
				text+="; ";
			text+=comment.trim();
			return this;
		}
		
		/**
		 * Checks run in this order: data model, text (warning only, null becomes ""), discipline,
		 * analyst, top sample.
		 */
		Biocom build()
		{	
			if (sbdb == null)
				throw new IllegalStateException (
						"Attempt to build Biocom with null data model");
			if (text == null || text.isEmpty()) {
				System.out.println(
					"WARNING: building Biocom with no comment");
				text = "";
			}
			if (discID == null)
				throw new IllegalStateException (
					"Attempt to build Biocom with no discipline");
			if (analyst == 0)
				throw new IllegalStateException (
					"Attempt to build Biocom with no analyst");
			if (topSample == null)
				throw new IllegalStateException (
						"Attempt to build Biocom with no sample");
			
			// default status
			if (status == UNKNOWN)
				status = NOTSTORED;
			
			return new Biocom( this );
		}

		/**
		 * Builds, forces NOTSTORED and inserts the row through a Statement it closes itself; the
		 * returned comment is STORED if the insert succeeded.
		 */
		Biocom build (int wellID, int interpID) throws SQLException
		{
		    // The assertion is checked only when assertions are enabled.
		    assert (sbdb.getDatabase() != null);
		    Biocom comment =
		    	build();
	
			comment.status = SbugsStatus.NOTSTORED;
			try(
				Statement stmt = sbdb.getDatabase().createStatement();){
					comment.store(
						wellID, interpID,
						stmt, comment.topSample.getSampID(), comment.baseSample != null
							? comment.baseSample.getSampID() : null );
			}
			return comment;
		}
		///////////////////////////////////////////////////////////////////////
		//	trivial getters
		///////////////////////////////////////////////////////////////////////
		
		public int getAnalyst()			{ return analyst; }
		public char getDiscID()			{ return discID.getChar(); }
		public Discipline getDiscipline() { return discID; }
		public Sample getTopSample()	{ return topSample; }
		public Sample getBaseSample()	{ return baseSample; }
		public String getText()			{ return text; }
	}


	@Override
	public int getSchID()
	{
		return 0;
	}

	@Override
	public void delete (int wellID, int intID, Statement stmt)
			throws SQLException, SBException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	

	@Override
	public void writeDEX( FileWriter out,
		String eol, char units, SimpleDateFormat df
	) throws IOException, SBException, SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getItemDesc() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getItemDescPlural() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
