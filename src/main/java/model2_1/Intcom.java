package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public class Intcom implements SbugsStatus, SortEntry {

	private final SBdb sbdb;
	private double topDepth;
	private double baseDepth;
	private String comments;
	private Color status = UNKNOWN;
	private Audit audit = new Audit();
	private final int igdType;
	
	/** Attempt to load a new intcom or overwrite existing from db. 
	@param intcom is either null, in which case a new one will be loaded if possible, or an
	existing interval comment, in which case the attributes of the function object wll be 
	overwritten from the db unless it is null. 
	@return the loaded or overwritten intervcal comment, or null.
	@throws SQLException, SBException*/
	static Intcom load(SBdb sbdb, int wellID, int interpID, 
			int igdType, double topDepth, Intcom intcom) throws SQLException, SBException {
		// top depth matched within a small tolerance
		String sqlText = "SELECT base_depth,comments," + Audit.sqlFieldString()  
			+ " FROM " + sbdb.DBTableName("INTCMMNTS") 
			+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID 
			+ " AND igd_type=" + igdType + " AND top_depth >= " + (topDepth - 0.002899999963119626) 
			+ " AND top_depth <=" + (topDepth + 0.002899999963119626);
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rset = stmt.executeQuery(sbdb.modQuery(sqlText));
			Builder builder = null;
			// Only the first matching row is used. A fresh object built below is marked STORED,
			// because the row is already in the database.
			if (rset.next()) {
				builder = new Builder(sbdb, igdType, topDepth);
				builder.baseDepth(rset.getDouble("base_depth"));
				builder.comments(rset.getString("comments"));
				builder.audit = new Audit(rset);
				builder.status(STORED);
			} 
			if (builder == null) {
				return null;		
			} else if (intcom == null) {
				return builder.build();
			} else {
				// The builder holds the requested top depth, not the stored one, so this compares
				// the caller's depth with the existing object's depth. A gap over 0.001 is refused
				// even when the SQL window matched.
				if (Math.abs(builder.topDepth - intcom.topDepth) > 0.001) {
					throw new SBException("Attempt to copy fields to unequivalent Intcom object");
				}
				intcom.baseDepth = builder.baseDepth;
				intcom.comments = builder.comments;
				intcom.audit = builder.audit;
				return intcom;
			}
		}
	}
		
	/** Construct Intcom from stored Intcom, using specified connection to db.
	@param db - db connection.
	@param ic - stored Intcom to be wrapped.
	@throws SQLException, SBException*/	
	Intcom(SBdb db, Intcom ic) throws SQLException, SBException {
		this.sbdb = db;
		this.igdType = ic.igdType;
		copyPrimitives(ic);
		this.audit = new Audit(ic.audit);
		// Copies the audit first, then resolves it between the source database and this database.
		// The result counts as already stored.
		audit.fillWorkspace(ic.sbdb, db);
		status = STORED;
	}
	
	/** Shallow copy of Intcom, in workspace, for storage to specified db.
	@param ic - workspace Intcom to be copied.
	@param db - target db.
	@throws SQLException, SBException*/	
	Intcom(Intcom ic, SBdb db) throws SQLException, SBException {
		this.sbdb = db;
		this.igdType = ic.igdType;
		copyPrimitives(ic);
		// Builds from ic's audit and the two databases.
		audit = new Audit(sbdb, ic.sbdb, ic.audit);
		status = NOTSTORED;
	}

	/** direct copy of depth and comment fields */
	private void copyPrimitives(Intcom rhs) {
		topDepth = rhs.topDepth;
		baseDepth = rhs.baseDepth;
		comments = rhs.comments;
	}

	@Override
	public String getSortEntry() {
		String s = igdType + "-";
		// Math.round rounds the hundredths, but updateStatus truncates them. At top 12.349 the
		// sort entry uses 1235 and the overlap check uses 1234.
		int i = (int) (Math.round(100d * getTopDepth()));
		// Pads "type-top" on the left to 8 characters. For example, type 3, top 12.345, base 20.0
		// gives "  3-1235-    2000". Values longer than 8 characters are not cut.
		for (s += ("" + i); s.length()<8; s = (' ' + s));
		i = (int) (Math.round(100d * getBaseDepth()));
		String t = "" + i;
		for (; t.length() < 8; t = (' ' + t));
		return s + '-' + t; // returns string for top-base depth sorting
	}

	public Color getStatus() { return status; }

	public String statusString() { return this.toString(); }

	@Override
	public String toString() { return comments; }

	public double getTopDepth() { return topDepth; }

	public double getBaseDepth() { return baseDepth; }

	public int getIGDType() { return igdType; }
	
	void writeDEX(FileWriter fw, String eol, char depth) throws SBException {
		throw new SBException("Interval comments cannot be exported to DEX files.");
	}

	void writeXML(BufferedWriter out, int maxIndent, char depthVersion) throws IOException {
		String ind = new String();
		while (ind.length() < maxIndent) ind += ' ';
		out.write("<IntervalComment>\n");
		// A type of 0 is left out, which the XML constructor reads back as 0.
		if (igdType > 0) 
			out.write(ind + "<Type>" + IGDInterval.getIGDName(igdType) + "</Type>\n");
		String strg;
		strg = SB.getDepthString(topDepth, depthVersion, 2).trim();
		if (strg != null && strg.length() > 0) 
			out.write(ind + "<TopDepth>" + strg + "</TopDepth>\n");
		strg = SB.getDepthString(baseDepth, depthVersion, 2).trim();
		if (strg != null && strg.length() > 0) 
			out.write(ind + "<BaseDepth>" + strg + "</BaseDepth>\n");
		out.write(ind + "<Comment>" + SB.getXMLstring(comments) + "</Comment>\n");
		audit.writeXML(out, maxIndent);
		out.write("</IntervalComment>\n");
	}
	
	/** Constructor of workspace Intcom from XML element. */
	Intcom(SBdb db, Element elem) throws SBException, ParseException, SQLException {
		sbdb = db;
		String strg;
		if ((strg = elem.getChildTextNormalize("Type")) != null)
			igdType = IGDInterval.getIGDType(strg);
		else igdType = 0;
		// A missing depth element leaves that depth at 0.
		if ((strg = elem.getChildTextNormalize("TopDepth")) != null) 
			topDepth = DepthUtils.parseDepthString(strg);		
		if ((strg = elem.getChildTextNormalize("BaseDepth")) != null) 
			baseDepth = DepthUtils.parseDepthString(strg);
		// Read without normalising, so whitespace inside the comment is kept as written.
		if ((strg = elem.getChildText("Comment")) != null) comments = strg;
		Element sub = elem.getChild("Audit");
		// Without an Audit element the default audit remains. The warning prints the comments
		// through toString().
		if (sub != null) audit = new Audit(db, sub);
		else System.out.println("Warning: no audit info for interval comment: " + this);
	}
	
	/**Store this interval comment
	@param wellID db well
	@param interpID db interp
	@throws SQLException */
	void store(int wellID, int interpID) throws SQLException {
		// Only NOTSTORED comments are written. STORED, CONFLICT and UNKNOWN are skipped silently.
		if (status == NOTSTORED) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				String sqlText = "INSERT INTO " + sbdb.DBTableName("INTCMMNTS") 
					+ " (well_id,interp_id,igd_type,top_depth,base_depth,comments," 
					+ Audit.sqlFieldString() + ") VALUES (" + wellID + "," 
					+ interpID + "," + igdType	+ "," + topDepth + "," + baseDepth
					+ "," + SB.DBString(comments) + "," + audit.sqlInsert(sbdb,stmt) + ")"; 
				stmt.executeUpdate(sbdb.modQuery(sqlText));
			}
			// Reached only if the insert did not throw, so a failed insert leaves the status
			// NOTSTORED.
			status = STORED;
		}
	}

	/** Private constructor, only called from Builder.
	 * Takes all attributes, including status and audit, from the Builder.
	 * @param builder - Intcom builder for all fields */
	private Intcom(Builder builder) {
		this.sbdb = builder.sbdb;
		this.igdType = builder.igdType;
		this.topDepth = builder.topDepth;
		this.baseDepth = builder.baseDepth;
		this.comments = builder.comments;
		this.audit = builder.audit;
		this.status = builder.status;
	}

	public static class Builder {

		private final double topDepth;
		private final SBdb sbdb;
		final int igdType;

		private double baseDepth;
		private String comments = "";
		private Audit audit = new Audit();
		private Color status = UNKNOWN;
	
		/** Constructs a builder for an interval comment of given IGD type and top depth.
		 * @param sbdb data model
		 * @param igdType IGD type
		 * @param top_depth top depth */
		public Builder(SBdb sbdb, int igdType, double top_depth) {
			this.sbdb = sbdb;
			this.topDepth = top_depth;
			this.igdType = igdType;
		}

		/**
		 * Tests the currently held base depth, which starts at 0, not the argument.
		 */
		public Builder baseDepth(double baseDepth) {
			if (this.baseDepth >= 0d) 
				this.baseDepth = baseDepth;
			else throw new IllegalStateException("Attempt to set intcom base depth to " + baseDepth);
			return this;
		}

		public Builder comments(String comments) { 
			if (comments != null) this.comments = comments;
			return this;
		}

		Builder audit(Audit audit) { 
			if (audit != null) this.audit = audit;
			return this;
		}

		Builder status(Color status) { 
			if (status != null) this.status = status;
			return this;
		}
		
		public static Builder copyOf(Intcom ic) {
			Builder builder = new Builder(ic.sbdb, ic.igdType, ic.topDepth)
				.baseDepth(ic.baseDepth)
				.comments(ic.comments);
			// The audit object is shared, not copied. Status is not carried over, so build() gives
			// NOTSTORED.
			builder.audit = ic.audit;  
			return builder;
		}

		Intcom build() {
			if (sbdb == null) 
				throw new IllegalStateException("Attempt to build Intcom with no data model");
			// A base equal to top is allowed. An empty comment only warns.
			if (baseDepth < topDepth)
				throw new IllegalStateException("Attempt to build Intcom with illegal base depth less than top depth");
			if (comments.isEmpty())
				System.out.println("WARNING: building Intcom with empty comment");
			// UNKNOWN becomes NOTSTORED so that store() will insert the record.
			if (status == UNKNOWN) status = NOTSTORED;
			return new Intcom(this);
		}

		Intcom build(int wellID, int interpID) throws SQLException {
			Intcom intcom = build();
			// Inserts immediately unless status() was set to something other than NOTSTORED.
			intcom.store(wellID, interpID);
			return intcom;
		}

		public double getTopDepth() { return topDepth; }

		public double getBaseDepth() { return baseDepth; }

		public String getComment() { return comments; }
	}	
	
	/**Loads more interval comments from db, inserting each legitimate comment into the
	interval comment list in sort order. Selects by db wellID,interpID in addition to igd type.
	@param list Intcom list to add to
	@param sbdb db at which comments stored
	@param wellID db well_id
	@param interpID db interp_id
	@param igdType db igd_type
	@throws SQLException */
	static void load(List<Intcom> list, SBdb sbdb, int wellID, int interpID, int igdType) 
			throws SQLException { 
		String sqlText = "SELECT top_depth, base_depth,comments," + Audit.sqlFieldString()  
			+ " FROM " + sbdb.DBTableName("INTCMMNTS")
			+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID + " AND igd_type=" + igdType;
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rset = stmt.executeQuery(sbdb.modQuery(sqlText));
			while (rset.next()) {
				Builder builder = new Builder(sbdb, igdType, rset.getDouble("top_depth"));
				builder.baseDepth(rset.getDouble("base_depth"));
				builder.comments(rset.getString("comments"));
				// Marked STORED so a later store() will not insert the row again.
				builder.audit(new Audit(rset)).status(STORED);
				Intcom intcom;
				try { 
					intcom = builder.build();
				} catch (IllegalStateException e) {
					System.out.println("Did not build illegal intcom: " + builder.comments);
					e.printStackTrace();
					continue;
				}
				insert(list, intcom);
			}
		}
	}
	
	/**
	 * Inserts intcom in intcom list, properly sorted by sort entry.
	 * @param list - Intcom list to insert in, must all be of the same IGD type
	 * @param intcom - Intcom to be inserted in list
	 * @throws IllegalArgumentException - if IGD type of intcom differs from that of the list
	 */
	static void insert(List<Intcom> list, Intcom intcom) {
		int i = 0;
		for (Intcom ic : list) {
			// Throws before anything is added, so the list is left unchanged. This exception is
			// not caught in the loader above.
			if (intcom.getIGDType() != ic.getIGDType()) 
				throw new IllegalArgumentException("Mismatch in Intcom IGD type");
			// Strict less-than places the new entry after any existing entries with an equal sort
			// entry.
			if (intcom.getSortEntry().compareTo(ic.getSortEntry()) < 0) break;
			i++;
		}
		list.add(i, intcom);
	}
	
	/**
	 * Deletes all IntervalComments of an interp from a well in the
	 * connected db. Does not update the interp audit record.
	 * 
	 * @param sbdb db to delete comments from 
	 * @param well_id db well_id
	 * @param interp_id db interp_id
	 * @throws SBException if null well_id
	 * @throws SQLException
	 */
	static void deleteAll(SBdb sbdb, int well_id, int interp_id)
			throws SQLException, SBException {
		// A well_id of 0 is refused. interp_id is not checked here.
		if (well_id == 0)
			throw new SBException(
					"Attempt to delete null well_id comment interval from well");
		String stmt = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS") +
				" WHERE well_id=" + well_id +
				" AND interp_id=" + interp_id;
		try (Statement jdbcStmt = sbdb.getDatabase().createStatement();) {
			jdbcStmt.executeUpdate(sbdb.modQuery(stmt));
		}
	}
	
	/**Delete this interval comment from db.
	 * @param well_id db well_id
	 * @param interp_id db interp_id
	@throws SQLException */
	/* does not update interp audit record */
	void delete(int well_id, int interp_id) throws SQLException {
		if ((well_id < 1 || interp_id < 0))
				throw new IllegalArgumentException(
					"Illegal arguments to interval comment deletion from well: " 
					+ well_id + ", interp: "+ interp_id);
		// delete stored record at this top depth
		String sqlText = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS") 
			+ " WHERE well_id="	+ well_id + " AND interp_id=" + interp_id 
			+ " AND igd_type=" + igdType
			+ " AND top_depth >=" + (topDepth - 0.002899999963119626) 
			+ " AND top_depth <=" + (topDepth + 0.002899999963119626);
		try (Statement jdbcStmt = sbdb.getDatabase().createStatement();) {
			jdbcStmt.executeUpdate(sbdb.modQuery(sqlText));
		}
		// Marked NOTSTORED so a later store() can insert the record again.
		status = NOTSTORED;
	}
	
	public String getComments() { return comments; }
	
	public int getCreator() { return audit.creator; }
	
	public int getModifier() { return audit.modifier; }
	
	public String getModifierString() 
			throws SQLException, SBException { 
		return sbdb.getUser(audit.modifier).getAbr();
	}
	
	public int getUpdater() { return audit.updater; }
	
	public Date getCreated() { return audit.created;}

	public Date getModified() { return audit.modified;}
	
	public Date getUpdated() { return audit.updated; }
	
	void updateStatus(List<Intcom> intlist) throws SQLException, SBException {
		// see if already stored
		this.status = NOTSTORED; // until proven stored
		// Depths are truncated to whole hundredths before the overlap test.
		int nzTD = (int) (100d * topDepth), 
				nzBD = (int) (100d * baseDepth); 
		Iterator<Intcom> itc = intlist.iterator();
		while (itc.hasNext()) {
			Intcom zn = itc.next();
			if (zn == this) continue; // skip self
			// The sort entry includes igdType, so a match means the same type and the same rounded
			// depths. Case-only differences in comments still count as STORED.
			if (zn.getSortEntry().equals(this.getSortEntry())) {
				status = STORED;
				if (!this.comments.equalsIgnoreCase(zn.comments)) 
					status = CONFLICT;
				break;
			}
			// Intervals of other IGD types never conflict by overlap.
			if (zn.getIGDType() != this.igdType) continue;
			int cTD = (int) (100d * zn.topDepth), 
					cBD = (int) (100d * zn.baseDepth);
			try {
				SB.checkOverlap(cTD, cBD, nzTD, nzBD);
			} catch (SBException sbe) {
				status = CONFLICT;
				// Stops at the first overlap or match, so the result depends on list order.
				break;
			}
		}
	}
	
	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
	}

	/** Move an interval comment from one interp to another within a well on a connected db.
	 * @param wellID db well_id
	 * @param interpID db interp_id
	 * @param newInterpID new db interp_id
	 * @throws SQLException, SBException*/
	void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException {
		if ((wellID < 1 || interpID < 0) || newInterpID < 0)
			throw new IllegalArgumentException(
					"Illegal argument to Intcom.move: wellID is " + wellID 
					+ ", interpID is " + interpID + ", newInterpID is " + newInterpID);
		// Works on a copy so the held audit changes only when at least one row was updated.
		Audit tempAudit = new Audit(audit);
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			String sql = "UPDATE " + sbdb.DBTableName("INTCMMNTS") + " SET" 
				+ " interp_id="	+ newInterpID + ","
				+ tempAudit.sqlUpdate(sbdb, stmt, true)	+ " WHERE well_id=" + wellID 
				+ " AND igd_type=" + igdType
				+ " AND top_depth >=" + (topDepth - 0.002899999963119626) 
				+ " AND top_depth <=" + (topDepth + 0.002899999963119626)
				+ " AND interp_id=" + interpID;
			int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
			if (nRow >= 1) audit = tempAudit;
			else throw new SBException("Cannot update interval comment: " + this);
		} 
	}
	
	/** Set the intcom analyst; only allowed on an unconnected workspace. 
	 @param analyst new intcom analyst
	 @throws SQLException, SBException*/
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// Allowed when there is no database or it is disconnected.
		if (sbdb != null && sbdb.isConnected())
			throw new SBException("Attempt to set analyst on connected database for interval comment: " + this);
		audit.setAnalyst(analyst.getUsrID());
	}
	
	/** Replace the comments with those specified; only allowed on an unconnected workspace.
	 * Not private for reuse in Builders.
	 * @param comments comments on interval */
	void setComments(String comments) throws SQLException, SBException {
		if (sbdb != null && sbdb.isConnected())
			throw new SBException("Attempt to set comments on connected database for interval comment: " + this);
		this.comments = comments;
	}

}
