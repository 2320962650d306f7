package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

/**
 * Dictionary event stored in the <strong>EVENTDIC</strong> table: a named event, optionally
 * associated with a {@link Taxon}, which is either a single event or a paired (top/base) event.
 * <p>Construction is performed via a {@link Builder}.
 * <p>An event can be linked to a matching event in another data model via {@link #getLink()}.
 */
public class SBEvent extends Observable implements SbugsStatus, SbugsLink, Comparable
{

	private final SBdb sbdb;
	
	public SBdb getDatabase()
	{
		return this.sbdb;
	}
	
	/**
	 * Writes this event as a DEX file record.
	 * @param out
	 * @param eol
	 * @param afp
	 */
	void writeDEX( FileWriter out, String eol, SimpleDateFormat afp, boolean useComposites ) throws IOException
	{
		out.write( "Event = " + toString() + eol );
		out.write ("   ID : " + evID + eol );
		if( taxon != null )
			out.write( "Species id : " + taxon.getSpecID() + eol );
		// isSingle is negated, so a single event writes "Paired : false".
		out.write( "Paired : " + (isSingle ? "false" : "true" ) + eol );
		if( generate )
			out.write( "   Use as top or base : true" + eol );
		// An extent of ' ' or the zero char means no extent, and nothing is written.
		if( evExtent != ' ' && evExtent > 0 )
			out.write("   Extent : " + evExtent + eol );
		if( evDesc != null && evDesc.length() > 0 )
			out.write( "   Description : " + evDesc + eol );	
		out.write( "   Created : " + afp.format( audit.created ) + eol );
		out.write( "   Creator : " + audit.creator + eol );
		out.write( eol );
	}
	
	/**
	 * @param out The file to write to.
	 * @param indent How far to indent the attributes for this event.
	 * @throws IOException 
	 */
	public void writeXML(BufferedWriter out, int indent) throws IOException
	{
		// The indent applies only to child elements; the Event tags are written unindented.
		String ind = new String();
		while(ind.length() < indent)
			ind += ' ';
		out.write("<Event Name=\"" + SB.getXMLstring(getName()) + "\">\n"  );
		out.write(ind + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");
		if(abr != null)
			out.write(ind + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
		out.write(ind + "<ID>" + evID + "</ID>\n");
		if( taxon != null )
			out.write(ind + "<SpeciesID>" + taxon.getSpecID() + "</SpeciesID>\n");
		out.write(ind + "<Paired>" + Boolean.toString(!isSingle()) + "</Paired>\n");
		out.write(ind + "<Generate>" + Boolean.toString(isGenerate()) + "</Generate>\n");
		if( (evExtent != ' ') && (evExtent > 0) )
			out.write(ind + "<Extent>" + evExtent + "</Extent>\n");
		if(getEvDesc()!= null && getEvDesc().length() > 0)
			out.write(ind + "<Description>" + SB.getXMLstring(getEvDesc()) + "</Description>\n");
		audit.writeXML(out, indent);
		out.write("</Event>\n");
	}
	static void loadAll( SBdb sbdb, List list, int projectID ) throws SQLException
	{
        // Audit fields carry the "e" alias because this query may join other tables; the same
        // alias is passed to new Audit below.
        String sql = "SELECT e.ev_id,e.name,e.spec_id,e.ev_type,e.generate,e.ev_extent,e.ev_desc,e.abr,"+Audit.sqlFieldString("e");
        sql += " FROM " + sbdb.DBTableName( "EVENTDIC" )+" e";
        // A positive projectID limits the result to events with occurrences in wells linked to
        // that project through SBWLMB.
        if ( projectID > 0 )
            sql += " WHERE e.ev_id IN (SELECT we.ev_id FROM " + sbdb.DBTableName( "EVENTS" ) + " we, " +
                    sbdb.DBTableName("SBWLMB")+" p WHERE p.well_id=we.well_id AND p.ID="+projectID+")";
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			SBEvent sbEvent;
			ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
			while( rs.next() ) 
			{
		        Builder builder = new SBEvent.Builder();
		        int ID = rs.getInt( "ev_id" );
		        builder.name( rs.getString("name") );
		        int specID = rs.getInt( "spec_id" );
		        if( specID > 0 )
		        	builder.taxon( sbdb.getTaxon( specID ) );
		        String type = rs.getString( "ev_type" ).trim();
		        // An 'S' in the first non-blank position means single; any other type, including a
		        // blank one, means paired.
		        builder.isSingle( !type.isEmpty() && type.charAt( 0 )=='S' );
		        String generate = rs.getString( "generate" );
		        // True only when the first non-blank character is 'Y'; null or blank gives false.
		        builder.isGenerate( generate != null && !generate.trim().isEmpty() &&  (generate.trim().charAt(0)=='Y') );
		        builder.evExtent(SB.getDBChar( rs, "ev_extent" ) );
		        builder.desc( rs.getString( "ev_desc" ) );
				builder.abr( rs.getString( "abr" ));
				builder.audit( new Audit(rs, "e") );
				sbEvent = builder.build( ID, sbdb );
				sbEvent.status=STORED;
				list.add( sbEvent );
			}
		}
	}
	public static int getSBEventSQL( SBdb db, String name ) throws SQLException
	{
		// Java upper-cases the micro sign to the Greek capital mu, and the replace turns it back,
		// so "µm" is compared as "µM". Any Greek capital mu in the name also becomes the micro
		// sign.
		String sql = "SELECT ev_id FROM "+db.DBTableName( "EVENTDIC" ) + " WHERE ucase(name)="+SB.DBString(name.trim().toUpperCase().replace(Character.toUpperCase('\u00B5'),'\u00B5'));
        try(Statement stmt = db.getDatabase().createStatement())
        {
			ResultSet rs = stmt.executeQuery( db.modQuery( sql ) );
			if(!rs.next())
				return 0;
			else
				return rs.getInt("ev_id");
        }
	}
    static SBEvent load(SBdb sbdb, int evID, Statement statement, SBEvent sbEvent) throws SQLException
	{
		// When an existing event is passed, it is refreshed in place and its observers are
		// flagged, instead of a new object being built; its ID must equal evID.
		if(sbEvent != null)
		{
			if( sbEvent.getEvID() != evID )
				throw new IllegalArgumentException( "Attempt to refresh sbEvent with incorrect ID" );
		}
		String sql = "SELECT name,spec_id,ev_type,generate,ev_extent,ev_desc,abr,"+Audit.sqlFieldString();
		sql += " FROM " + sbdb.DBTableName( "EVENTDIC" ) + " WHERE ev_id=" + evID;

		Statement stmt;

        // A Statement supplied by the caller is used but left open; only one created here is
        // closed in the finally block.
        if(statement == null)
            stmt = sbdb.getDatabase().createStatement();
        else
            stmt = statement;
        
       
        try
        {
	        Builder builder = new SBEvent.Builder();
	
	        ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
	
	        // Returns null when no row has this ID, and any event passed in is left untouched.
	        if( !rs.next() )
	            return null;
	
	        builder.name( rs.getString("name") );
	        int specID = rs.getInt( "spec_id" );
	        if( specID > 0 )
	            builder.taxon( sbdb.getTaxon( specID ) );
	        String type = rs.getString( "ev_type" ).trim();
	        builder.isSingle( !type.isEmpty() && type.charAt( 0 )=='S' );
	        String generate = rs.getString( "generate" );
	        builder.isGenerate( generate != null && !generate.trim().isEmpty() &&  (generate.trim().charAt(0)=='Y') );
	        builder.evExtent(SB.getDBChar( rs, "ev_extent" ) );
	        builder.desc( rs.getString( "ev_desc" ) );
			builder.abr( rs.getString( "abr" ));
			builder.audit( new Audit(rs) );
			if(sbEvent == null){
				sbEvent = builder.build( evID, sbdb );
				sbEvent.status=STORED;
			}
			else
			{			
		        sbEvent.name = builder.name;
		        sbEvent.taxon = builder.taxon;
		        sbEvent.isSingle = builder.isSingle;
		        sbEvent.generate = builder.generate;
		        sbEvent.evExtent = builder.evExtent;
		        sbEvent.evDesc = builder.evDesc;
		        sbEvent.abr = builder.abr;
		        sbEvent.audit = builder.audit;
	            sbEvent.setChanged();
			}
			return sbEvent;
        }

        finally
		{
			if( statement == null )
				stmt.close();
		}
    }

	public String statusString() { return toString(false, false); }
	
    public String toString()
    {
        return toString( false, false );
    }

    public String toString( boolean useAbr )
    {
    	return toString( useAbr, false );
    }
    
    public String toString( boolean useAbr, boolean nameAndAbr )
    {
        if( useAbr && abr != null )
        {
        	if( nameAndAbr )
        		return name + " " + abr;
        	else 
        		return abr;
        }
        return name;        
    }
    public static final float SMALL = (float) 0.00001;

    @Override
	public Color getStatus( ) 
    {
    	// A linked event counts as stored, whatever status was set before.
    	if(link != null)
    		status = SbugsStatus.STORED;
    	return status;
    }
    
    Date getUpdated()
    {
    	return new Date(audit.updated.getTime());
    }

    /**
     * Renames this event in the database, unless another event already has the new name.
     */
    void updateName(String name) throws SQLException, SBPermissionException
    {
    	if( name.equals( this.name ) )
    		return;
    	if( !SBRestrictable.canWrite(sbdb))
    		throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
    	// If a matching event already exists, the method returns without updating anything and
    	// without signalling.
    	if( lookup( sbdb, name, 0, false ) != null )
    		return;
    	// The copy takes the update audit and replaces audit only after the UPDATE has succeeded.
    	Audit temp = new Audit( audit );
    	try(Statement stmt = sbdb.getDatabase().createStatement())
    	{
    		String sql = "UPDATE " + sbdb.DBTableName( "EVENTDIC" ) + " SET name=" + SB.DBString(name) + "," +
    			temp.sqlUpdate(sbdb, stmt, false) + " WHERE ev_id=" + evID;
    		stmt.executeUpdate( sbdb.modQuery( sql ) );
    	}
    	this.name = name;
    	audit = temp;
    	setChanged( );
    }
    /**
     * Collects event fields. build checks them and creates the event with a given ID; store also
     * draws a new ID from the EVENTDIC control counter and inserts the row.
     */
    public static class Builder
    {
        Audit audit = new Audit();
        private String name = "";
        private String abr; // this is null until one has been loaded or defined
        private boolean isSingle = false;
        public Boolean updateSingleToTops = null;
        private boolean generate = false;
        private String evDesc = "";
        private char evExtent;		
        private Taxon taxon = null;
        
		/**
		 * Creates a builder holding the name, type, description, extent and abbreviation of an event.
		 * @param other
		 * @return builder
		 */
		static Builder copyOf(SBEvent other)
		{
			Builder b = new Builder();
			b.name(other.name).isSingle(other.isSingle).isGenerate(other.generate);
			b.desc(other.evDesc).evExtent(other.evExtent).abr(other.abr);
			return b;
		}
        void validate(int evID, SBdb sbdb)
		{
			if( evID < 1 )
				throw new IllegalArgumentException( "Attempt to build SBEvent with illegal eventID: "+evID );
			if( sbdb == null )
				throw new IllegalArgumentException( "Attempt to build SBEvent with null data model" );
			if(name.isEmpty())
				throw new IllegalStateException("Attempt to build SBEvent with no name");
			// Checked again here because Builder.abr compares against whatever name is set at that
			// moment, and the name may be set afterwards.
			if(SB.equal(name, abr))
				abr = null;
			// Generate is kept only for paired events with a taxon. For example, a single event
			// built with isGenerate(true) is stored with generate='N'.
			if( taxon == null || isSingle)
				generate = false;
		}
        SBEvent build( int evID, SBdb sbdb )
        {
        	validate(evID, sbdb);
        	return new SBEvent(this, evID, sbdb);
        }
        SBEvent store(SBdb sbdb) throws SQLException, SBPermissionException
        {
        	int evID = sbdb.nextControl("EVENTDIC", "ev_id");
        	SBEvent sbevent = build(evID, sbdb);
        	sbevent.storeDB();
        	return sbevent;
        }
		public Builder isSingle( boolean isSingle ) { this.isSingle = isSingle; return this; }
		public Builder isGenerate( boolean isGenerate ) { this.generate = isGenerate; return this; }
		/**
		 * A null name becomes empty, which validate rejects at build time.
		 */
		public Builder name( String name ) 
		{ 
			if(name != null)
				this.name = name.trim(); 
			else
				this.name = "";
			return this; 
		}
		public Builder desc( String desc ) 
		{ 
			if( desc == null ) 				
				evDesc = "";
			else
				evDesc = desc.trim();
			return this; 
		}
		public Builder taxon( Taxon taxon ) { this.taxon = taxon; return this; }
		public Builder audit( Audit audit ) { if(audit != null) this.audit = audit; return this; }
		public Builder evExtent( char extent ) { this.evExtent = extent; return this; }
		/**
		 * The value is trimmed, and an empty abbreviation or one equal to the current name becomes
		 * null, so null means no abbreviation.
		 */
		public Builder abr( String abr ) 
		{ 
			if(abr != null )
			{	
				abr = abr.trim();
				if( abr.isEmpty() || abr.equals( name ) )
					abr = null; 
			}				
			this.abr = abr;                           
			return this; 
		}
		public String getName() { return name; }
		public Taxon getTaxon() { return taxon; }
		public boolean isSingle(){ return isSingle; }
		boolean isGenerate() { return generate; }
		String getDesc() { return evDesc; }
		char getExtent() { return evExtent; }
		String getAbr() { return abr; }
    }
    /**
     * Database ID for this event - shared index in all associated database
     * records.
     */
    private final int evID;
    /**
     * Dictionary name for this event
     */
    private String name = "";
    /**
     * Dictionary abbreviation for the event. 
     */
	private String abr = null;
    private Taxon taxon = null;
    /**
     * Set when this is a single event rather than a paired (top/base) event.
     */
    private boolean isSingle = false;
    /**
     * Set when the event is used as the top or base event for its taxon.
     */
    private boolean generate = false;
    
    private char evExtent;
    private String evDesc;		// always null, 0 length, or an event description
    /**
     * Used to map this event to events in another database
     */
    private SBEvent link = null;
    
    private Audit audit;
    private Color status = UNKNOWN;
    
    /**
     * Cached number of well occurrences; negative until counted.
     */
    private int nOccs = -1; 
    private SBEvent( Builder b, int evID, SBdb sbdb )
    {
    	this.sbdb = sbdb;
    	this.evID = evID;
        this.name = b.name;
        this.isSingle = b.isSingle;
        this.generate = b.generate;
        this.evDesc = b.evDesc;
        this.evExtent = b.evExtent;
        this.taxon = b.taxon;
        this.abr = b.abr;
        this.audit = b.audit;
        // New events start as NOTSTORED. The loaders set STORED after building, and storeDB sets
        // it after the insert.
        this.status = NOTSTORED;       
    }

    /**
     * Sets the analyst (user) who created this event; only allowed when the database is not connected.
     * @param analyst
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException
    {
    	// These setters apply only to events of an unconnected model.
    	if((sbdb != null) && sbdb.isConnected())
    		throw new SBException("Attempt to set analyst on connected database for dictionary event: "+ toString());
		audit.setAnalyst(analyst.getUsrID());
    }
    /**
     * Sets the abbreviation if none has been set yet; only allowed when the database is not connected.
     */
    void setAbr(String abr) throws SQLException, SBException
    {
    	if((sbdb != null) && sbdb.isConnected())
    		throw new SBException("Attempt to set abr on connected database for dictionary event: " + toString());
    	
   		// An abbreviation that is already set is never replaced.
   		if (this.abr == null)
        {
   		    this.abr = abr;
        }
    }

    void setEvDesc(String desc) throws SQLException, SBException
    {
    	if((sbdb != null) && sbdb.isConnected())
    		throw new SBException("Attempt to set description on connected database for dictionary event: " + toString());
    	// The description is replaced unless the current one already contains the new text.
    	if( evDesc == null || evDesc.isEmpty() || !evDesc.contains( desc ))
    		evDesc = desc;
    }

    /**
     * Counts the base occurrences in wells that would be deleted by changing this paired event to single.
     */
    public int getSingleUpdates(boolean changeToSingle) throws SQLException
    {
    	int count = 0;
    	// Only a paired-to-single change counts anything; every other case returns 0.
    	if( !isSingle && changeToSingle )
    	{
    		String sql = "SELECT count(ev_id) as nOcc FROM " + sbdb.DBTableName( "EVENTS" ) +
    			" WHERE ev_id=" + evID + " AND ev_type='L'";
    		try(Statement stmt = sbdb.getDatabase().createStatement())
    		{
    			ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
    			if( rs.next() )
    				count = rs.getInt("nOcc");
    		}
    	}
    	return count;
    }
	  
   public void updateSingle(boolean changeToSingle) throws SQLException
    {
        if( (isSingle && changeToSingle) || (!isSingle && !changeToSingle))
            return;

        try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			String sql;
			if(changeToSingle)
	        {
	            // Going single first removes the base ('L') occurrences, so only the remaining
	            // rows are retyped below. getSingleUpdates(true) reports how many rows this
	            // deletes.
	            sql = "DELETE FROM " + sbdb.DBTableName( "EVENTS" ) +
	            	" WHERE ev_id=" + evID + " AND ev_type='L'";
	            stmt.executeUpdate(sbdb.modQuery( sql ) );
	        }

			// Occurrence rows become ' ' for single or 'F' for paired. An event turning paired
			// therefore has all its existing occurrences recorded as tops.
			sql = "UPDATE " + sbdb.DBTableName( "EVENTS" ) +
				" SET ev_type='" + (changeToSingle ? " " : "F") + "'," + audit.sqlUpdate(sbdb, stmt, false);
			sql += " WHERE ev_id=" + evID;
			stmt.executeUpdate(sbdb.modQuery( sql ) );
	
			// The dictionary type is 'S' for single and 'R' for paired. storeDB and update write
			// the same codes, and the loaders read 'S' as single and anything else as paired.
			sql = "UPDATE " + sbdb.DBTableName( "EVENTDIC" ) + 
				" SET ev_type='" + (changeToSingle ? "S" : "R") + "'," + audit.sqlUpdate(sbdb, stmt, false);
			sql += " WHERE ev_id=" + evID;
			stmt.executeUpdate(sbdb.modQuery( sql ) );
	
			sql = "UPDATE " + sbdb.DBTableName( "CMPSTDEV" ) +
				" SET ev_type='" + (changeToSingle ? " " : "F") + "'," + audit.sqlUpdate(sbdb, stmt, false);
			sql += " WHERE ev_id=" + evID;
			stmt.executeUpdate(sbdb.modQuery( sql ) );
		}
	   // The flag, the commit and the observer notice all follow the three updates. An
	   // SQLException above leaves isSingle unchanged and nothing is committed here.
	   isSingle = changeToSingle;
	   sbdb.getDatabase().commit( );
	   setChanged( );
    }
	private void storeDB() throws SQLException, SBPermissionException
	{
		if( sbdb==null || !sbdb.isConnected())
			throw new IllegalStateException("Attempt to store SBEvent in unconnected data model");
		if( evID<=0 ) // must be > 0
			throw new IllegalStateException("Attempt to store SBEvent with illegal evID: " + evID);

		if( !SBRestrictable.canWrite(sbdb))	        
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			String sql = "INSERT INTO " +sbdb.DBTableName( "EVENTDIC") + " (ev_id,";
			if (this.taxon != null)
				sql += "spec_id,";
			sql += "name,ev_type,generate,ev_extent,ev_desc,abr,"+Audit.sqlFieldString()+") VALUES (" + evID + ",";
			if (this.taxon != null)
				sql += taxon.getSpecID() + ",";
			// A null abbreviation is stored as SQL NULL.
			sql += SB.DBString(name.trim()) + "," + (isSingle ? "'S'" : "'R'") + "," + (generate ? "'Y'" : "'N'") + "," +
				SB.DBChar(evExtent) + "," + SB.DBString(evDesc) + "," + (abr != null ? SB.DBString(abr) : "NULL") + "," +
				audit.sqlInsert(sbdb, stmt);
			sql += ")";
			stmt.executeUpdate( sbdb.modQuery( sql ) );
		}
		status = STORED;
	}

	static SBEvent lookup( SBdb sbdb, String name, int specID, Boolean generate ) throws SQLException
	{
		// Needs a name or a positive species ID; when both are given, both must match. Only the
		// first matching row is returned.
		if(( name != null && !name.isEmpty() ) || specID > 0 )
		{
			String sql = "SELECT ev_id,name,spec_id,ev_type,generate,ev_extent,ev_desc,abr,"+Audit.sqlFieldString();
			sql += " FROM " + sbdb.DBTableName( "EVENTDIC" ) +" WHERE ";
			if( name != null && !name.isEmpty() )
			{
				sql += "(name="+SB.DBString(name.trim());
				// Matches either the exact trimmed name or its upper-cased form, with the micro
				// sign kept as in getSBEventSQL.
				sql += " OR ucase(name)="+SB.DBString(name.trim().toUpperCase().replace(Character.toUpperCase('\u00B5'),'\u00B5'))+")";
				if( specID > 0 )
					sql += " AND ";
			}
			if( specID > 0 )
				sql += " spec_id="+specID;
			// A null generate accepts either value.
			if( generate != null )
				sql += " AND generate="+(generate ? "'Y'" : "'N'");
			Builder builder = new SBEvent.Builder();

			try(Statement stmt = sbdb.getDatabase().createStatement();
				ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ))
			{
				if(rs.next())
				{
					int ID = rs.getInt( "ev_id" );
					builder.name( rs.getString("name") );
					int speciesID = rs.getInt( "spec_id" );
					if( speciesID > 0 )
						builder.taxon( sbdb.getTaxon( speciesID ) );
					String type = rs.getString( "ev_type" ).trim();
					builder.isSingle( !type.isEmpty() && type.charAt( 0 )=='S' );
					String gen = rs.getString( "generate" );
					builder.isGenerate( gen != null && !gen.trim().isEmpty() &&  (gen.trim().charAt(0)=='Y') );
					builder.evExtent(SB.getDBChar( rs, "ev_extent" ) );
					builder.desc( rs.getString( "ev_desc" ) );
					builder.abr( rs.getString( "abr" ) );
					builder.audit( new Audit(rs) );
					SBEvent sbEvent = builder.build( ID, sbdb );
					sbEvent.status=STORED;
					return sbEvent;
				}
			}
			return null;
		}
		else throw new IllegalArgumentException( "Attempt to lookup event with no name or specID" );
	}
	  
	  /**
	   * At most one event per taxon may have generate set. This event is excluded from the query,
	   * so re-saving it does not clash with itself.
	   */
	  void checkGenerateUnique( Taxon taxon ) throws GenerateUniqueException, SQLException 
	  {
		if( taxon == null )
		  return;
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			String sql = "SELECT name FROM " + sbdb.DBTableName("EVENTDIC") +
	    		" WHERE ev_id <> " + evID +
	    		" AND spec_id=" + taxon.getSpecID() + " AND generate='Y'";
			String existingName = null;
			try( ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ) )
			{
				if( rs.next() )
					existingName = rs.getString("name").trim();
			}
			if( existingName != null )
				throw new GenerateUniqueException("Cannot set 'generate' attribute, currently set for event: " + existingName);
		}
	  }
	  static public class	GenerateUniqueException extends SBException
	  {
		  public GenerateUniqueException( String msg ){ super(msg); }
	  }

	  void delete() throws SQLException, SBPermissionException
	  {
		  if( !SBRestrictable.canWrite(sbdb))	        
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		  // Dependent rows (correlation lines, load mappings, well and composite occurrences) are
		  // removed before the dictionary row.
		  try(Statement stmt = sbdb.getDatabase().createStatement())
		  {
			stmt.executeUpdate(sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + evID));
			stmt.executeUpdate(sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("EVLOAD") + " WHERE ev_id=" + evID));
			stmt.executeUpdate(sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("EVENTS") + " WHERE ev_id=" + evID));
			stmt.executeUpdate(sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE ev_id=" + evID));
			stmt.executeUpdate(sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID));
		  }
		  setChanged( );
		}

	  @Override
	  public int compareTo(Object rhsObj)
	  {
	  	SBEvent rhs = (SBEvent)rhsObj;
	  	// Events with a taxon sort by the taxon name and others by their own name, so the two
	  	// kinds interleave in one ordering.
	  	String s1 = name, s2 = rhs.name;
	  	
	  	// compare taxon names if it exists
		if( taxon != null )
			s1 = taxon.toString(false, false);
		if( rhs.taxon!= null )
		  	s2 = rhs.taxon.toString(false, false);
	  	return s1.compareTo(s2);
	  }
	  
	  // Accessors...
	  public int getEvID()
	  {
	    	return evID;
	  }
	  public Audit getAudit()
	  {
		  return new Audit(audit);
	  }
	  
    public int getSpecID()
    {
        if( taxon != null )
            return taxon.getSpecID();
        return 0;
    }

	  public String getName()
	{
		return name;
	}
	  /**
	   * Returns the name as it would appear in the dictionary
	   * (empty if the name matches the taxon)
	   * @return String
	   */
	public String getDictionaryName()
	{
		// For example, an event named exactly as its taxon has an empty dictionary name.
		if( taxon != null && taxon.toString().equals( name ))
			return "";
		else
			return name;
	}

	public boolean isSingle()
	{
		return isSingle;
	}

	public boolean isGenerate( )
	{
		return generate;
	}

	public int getCreator()
	{
		return audit.creator;
	}

	public String getEvDesc()
	{
		return evDesc;
	}
	public String getAbr()
	{
		return abr;
	}
	/**
	 * Get associated taxon.
	 * @return Taxon or null if no taxon has been set.
	 */
	public Taxon getTaxon()
	{
		return taxon;
	}
	public String getCatMnem()
	{
        if( taxon == null )
            return null;
        return taxon.getCatMnem();
	}
    /**
     * Returns the number of well occurrences of this event, counted once and then cached.
     * @param recalculate forces the count to be taken again.
     * @throws SQLException if the query fails.
     * @return nOccs integer
     */
    public int getNoccs(boolean recalculate) throws SQLException
    {
    	// Counted once and cached; the count is taken again only when recalculate is true.
    	if( nOccs < 0 || recalculate )
    	{
    		nOccs = 0;
    		try(Statement stmt = sbdb.getDatabase().createStatement() )
    		{
    		   	String sql = "SELECT count(samp_id) AS nOccs FROM " + sbdb.DBTableName("EVENTS") + 
    					" WHERE ev_id=" + evID;
       			ResultSet rs;
       			rs = stmt.executeQuery( sbdb.modQuery( sql ) );
	       		if( rs.next() )
				   	nOccs = rs.getInt("nOccs");
    		}
    	}
    	return nOccs;
    }
    public int getNcmpStdOccs() throws SQLException
    {
    	int n = 0;
    	try(Statement stmt = sbdb.getDatabase().createStatement() )
    	{
    	   	String sql = "SELECT count(std_id) AS nOccs FROM " + sbdb.DBTableName("CMPSTDEV") + 
    					" WHERE ev_id=" + evID;
    		try( ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ) )
    		{
		       	if( rs.next() )
		    		n = rs.getInt("nOccs");
    		}
    	}
    	return n;
    }
    public int getNcorrOccs() throws SQLException
    {
    	int n = 0;
    	try(Statement stmt = sbdb.getDatabase().createStatement() )
    	{
    	   	String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM " + sbdb.DBTableName("CHTLN_EV") + 
    					" WHERE ev_id=" + evID;
    		try( ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ) )
    		{
		       	if( rs.next() )
		    		n = rs.getInt("nOccs");
    		}
    	}
    	return n;
    }
    /**
     * Queries the wells that have this event and returns, for each occurrence,
     * the sample together with the well and interpretation information.
     * @return List of {@link WellEventQueryResult} objects
     * @throws SQLException if the query fails.
     * @throws SBException if the sample can't be loaded.
     */
    public List<WellEventQueryResult> getWellOccs() throws SQLException, SBException
    {
        List<WellEventQueryResult> results = new LinkedList<>();
        String sql = "SELECT e.well_id,e.interp_id,i.descrip,e.samp_id,e.ev_type,w.well_name,w.units,w.type FROM ";
        sql += sbdb.DBTableName("EVENTS") + " e," + sbdb.DBTableName("INTERP") + " i," + 
        			sbdb.DBTableName("WELLS") + " w," + sbdb.DBTableName("WELL_IDENT") + " wi";
        sql += " WHERE e.ev_id="+evID+" AND e.interp_id=i.interp_id AND e.well_id=wi.well_id AND wi.well_code=w.well_code";
        try(Statement stmt = sbdb.getDatabase().createStatement();
        	ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql )))
        {
	        while(rs.next())
	        {
	            int wellID = rs.getInt("well_id");
	            int interpID = rs.getInt("interp_id");
	            String interpName = rs.getString("descrip");
	            int sampID = rs.getInt("samp_id");
	            char eventOccType = SB.getDBChar( rs, "ev_type" );
	            String wellName = rs.getString("well_name");
	            char units = SB.getDBChar( rs, "units" );
	            char secType = SB.getDBChar( rs, "type" );
	            Sample sample = Sample.load( sbdb, wellID, sampID, WellHeader.SectionType.getSectionType(secType), null);
	            sample.displayUnits = units;
	            WellEventQueryResult result = new WellEventQueryResult(wellID, interpID, eventOccType,
	                                                                wellName, interpName, sample);
	            results.add(result);
	        }
        }
        return results;
    }
    
    	/**
    	 * Returns the cmpstd elements that contain this SBEvent
    	 * @return List of CmpstdEventQueryResult.
    	 * @throws SQLException
    	 */
    	public List<CmpstdEventQueryResult> getCmpstdOccs() throws SQLException
    	{
    		List<CmpstdEventQueryResult> results = new LinkedList<>();
    		String sql = "SELECT c.std_id, c.ev_type, c.csu, s.name FROM ";
    		sql += sbdb.DBTableName("CMPSTDEV")+" c,"+sbdb.DBTableName("CMPSTD")+" s";
    		sql += " WHERE ev_id="+evID+" AND c.std_id=s.std_id";
	        try(Statement stmt = sbdb.getDatabase().createStatement();
		        ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ))
	        {
	            while( rs.next() )
	            {
		        	int			stdID = rs.getInt( "std_id" );
		        	EventType	evType = EventType.getType(rs.getString( "ev_type" ));
		            double		csu = rs.getDouble( "csu" );
		            String		csname = rs.getString( "name" );
		        	CmpstdEventQueryResult result = new CmpstdEventQueryResult( stdID, evType, csu, csname );
		        	results.add(result);
	            }
	        }
	        return results;
    	}
	
	// Interface SbugsLink 
	@Override
	public SBEvent getLink( )
	{ 	return link;
	}
	public void setLink( SBEvent sbEvent )
	{	link = sbEvent;
	}
	
	/**
	 * Matches event name and updates Link property of this object *only*
	 * Intended for 'dictionary' searches such as historical data
	 * loading.
	 * @param sbdb Data model to search
	 * @throws SQLException if unable to access the data model
	 */
	public void findLink( SBdb sbdb ) throws SQLException
	{	if( this.sbdb.isConnected() )
		throw new IllegalStateException("Attempt to match database SBEvent");
		if( this.sbdb == sbdb )
			assert false: "SBEvents are in the same database";
		// Only for events of an unconnected model. The match must agree on both name and
		// single/paired type, and status becomes STORED when one is found.
		link = sbdb.getSBEvent(name, isSingle);
		if( link != null )
			status = STORED;
	}
	/**
	 * For this SBEvent in an external data model, try to find a matching
	 * SBEvent in the given data model - even if single status does not match.
	 * Does nothing if a link is already set.
	 * @param sbdb A data model (usually to load another SBChart with)
	 * @return true if a matching event is found and the single property
	 *  of this event is changed to that of the match.
	 * @throws SQLException
	 * @throws SBException
	 */
	public boolean findLinkAnyType( SBdb sbdb ) throws SQLException, SBException
	{	if( this.sbdb.isConnected() )
		throw new IllegalStateException("Attempt to match database SBEvent");
		if( this.sbdb == sbdb )
			assert false: "SBEvents are in the same database";
		// An existing link is kept, and false is returned.
		if( link != null )
			return false;
		link = sbdb.getSBEvent(name);
		if( link != null )
		{	status = STORED;
			status = STORED;
			boolean switchedType = false;
			// The match's type overrides this event's type, and the return value tells the caller
			// that it changed.
			if( link.isSingle != isSingle )
			{	isSingle = link.isSingle;
				switchedType = true;
			}
			return switchedType;
		}
		return false;
	}

	/**
	 * Sets link to the matching SBEvent.
	 * @param sbdb
	 * @param evID
	 * @throws SQLException
	 */
	public void findLink( SBdb sbdb, int evID ) throws SQLException
	{	if( this.sbdb.isConnected() )
		throw new IllegalStateException("Attempt to match database SBEvent");
		if( this.sbdb == sbdb )
			assert false: "SBEvents are in the same database";
		link = sbdb.getSBEvent(evID);
		if( link != null )
			status = STORED;
	}
	
    /**
     * Updates this event, and its DB record when connected, with the information loaded in the Builder.
     * @throws GenerateUniqueException if the generate flag could not be set because another event has it
	 * @throws SBPermissionException if the user lacks modify permissions
     * @throws SQLException if the database update fails
     */
	void update( Builder builder ) throws SQLException, GenerateUniqueException, SBPermissionException
	{
        if( !SBRestrictable.canWrite(sbdb))	        
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        Audit temp = new Audit( builder.audit );
        GenerateUniqueException ex = null;
        if( sbdb.isConnected() )
        {
			// validate may clear abr when it equals the name, and clear generate when there is no
			// taxon or the event is single, so the row written below holds those corrections.
			builder.validate(evID, sbdb);	
			// Uniqueness is checked only when generate is being switched on. A clash drops
			// generate but still writes the other changes, and the exception is rethrown once the
			// fields are updated.
			if(builder.generate && !generate)
			{
				try
				{
					checkGenerateUnique( builder.taxon );
				}
				catch( GenerateUniqueException e )
				{
					builder.isGenerate( false );
					ex = e;					
				}
			}
			try( Statement stmt = sbdb.getDatabase().createStatement() )
			{
				String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") +
					" SET spec_id=" + ( builder.getTaxon() == null ? "NULL" : builder.getTaxon().getSpecID() ) +
					",name=" + SB.DBString(builder.name) + ",abr=" + SB.DBString(builder.abr) +
					",ev_type=" + (builder.isSingle() ? "'S'" : "'R'") +
					",generate=" + (builder.isGenerate() ? "'Y'" : "'N'") + 
					",ev_extent=" + SB.DBChar(builder.getExtent()) + ",ev_desc=" + SB.DBString(builder.getDesc()) + 
					"," +temp.sqlUpdate(sbdb, stmt, false);
				sql += " WHERE ev_id=" + evID;
				stmt.executeUpdate(sbdb.modQuery( sql ));
			}
		}
		// Fields are copied even when the data model is not connected; in that case nothing is
		// validated or written to the database.
		name = builder.name;
        taxon = builder.taxon;
        isSingle = builder.isSingle;
        generate = builder.generate; 
        evExtent = builder.evExtent;
        evDesc = builder.evDesc;
        abr = builder.abr;
        audit = temp;
        status = SBEvent.STORED;
        if( ex != null )
        	throw ex;
	}

	/**
	 * The method sets the 'use as top or base' flag to the <code>newGenerate</code> value.
	 * 
	 * @throws SQLException if interaction with the database fails
	 * @throws GenerateUniqueException if the user tries to set the generate flag, but another event already fills that role
	 */
	public void setGenerate( boolean newGenerate ) throws GenerateUniqueException, SQLException
	{
		if( generate == newGenerate )
			return;
	// If generate of this event is changed to 'Y', always check other generate records.
		if( newGenerate )
			checkGenerateUnique( taxon );
		// Reached only after any uniqueness check has passed, so a clash leaves both the row and
		// the flag unchanged.
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET " +
				"generate=" + (newGenerate ? "'Y'" : "'N'") + "," +
				audit.sqlUpdate(sbdb, stmt, false);
		sql += " WHERE ev_id=" + evID;
		try
		{
			stmt.executeUpdate(sbdb.modQuery( sql ));
		}
		finally
		{
			stmt.close();
		}
		generate = newGenerate;
	}
	
	public static List<SBEvent> search( SBdb sbdb, String name ) throws SQLException, SBException
	{
		// The micro sign is restored after upper-casing, as in getSBEventSQL.
		name = name.toUpperCase().replace(Character.toUpperCase('\u00B5'),'\u00B5'); // ensure search criteria is upper case
		String sql = "SELECT ev_id FROM " + sbdb.DBTableName( "EVENTDIC" ) + " WHERE ";
		// A '%' anywhere in the name switches to a LIKE search; otherwise the upper-cased name
		// must match exactly.
		if (name.indexOf('%')>=0) {	// wildcard search
			name = name.replace("[", "[[]");  // escape '[' for LIKE
			sql += "ucase(name) like "+SB.DBString(name);
		}
		else
			sql += "ucase(name)="+SB.DBString(name);
		try( Statement stmt = sbdb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) ); )
		{
			List<SBEvent> resultList = new LinkedList<>();
			while( rs.next() )
			{
				SBEvent event = sbdb.getSBEvent( rs.getInt( "ev_id"));
				resultList.add( event );
			}
			return resultList;
		}
	}

	public static List<SBEvent> search( SBdb sbdb, int[] specIDs ) throws SQLException, SBException
	{
		String sql = "SELECT ev_id FROM " + sbdb.DBTableName( "EVENTDIC" ) + " WHERE spec_id=";
		// For example, {3, 7} gives "spec_id=3 OR spec_id=7".
		for( int i=0; i<specIDs.length; i++ )
		{
			if( i>0 )
				sql += " OR spec_id=";
			sql += specIDs[i];
		}
		try( Statement stmt = sbdb.getDatabase().createStatement(); )
		{
			List<SBEvent> resultList = new LinkedList<>();
			ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
			while( rs.next() )
			{
				SBEvent event = sbdb.getSBEvent( rs.getInt( "ev_id") );
				resultList.add( event );
			}
			return resultList;
		}
	}

    /**
     * Called on an event of an unconnected model to record its match in the connected model passed
     * in.
     */
    void storeMatch(SBdb sbdb, String sourceID) throws SQLException
	{
		assert !this.sbdb.isConnected() && sbdb.isConnected();
		try( Statement stmt = sbdb.getDatabase().createStatement(); )
		{
			// Removes any earlier mapping for this source and name: case-insensitively first, and
			// by exact text only if nothing was removed.
			String sql = "DELETE FROM " + sbdb.DBTableName( "EVLOAD") + " WHERE source_id='"+sourceID+
					"' AND ucase(txt)="+SB.DBString(name.toUpperCase().replace(Character.toUpperCase('\u00B5'),'\u00B5'));
			int nRows = stmt.executeUpdate( sbdb.modQuery( sql ) );
			if( nRows==0 )
			{
				sql = "DELETE FROM " + sbdb.DBTableName( "EVLOAD") + " WHERE source_id='"+sourceID+
						"' AND txt="+SB.DBString(name);
				stmt.executeUpdate( sbdb.modQuery( sql ) );
			}
			// An EVLOAD row is added only when the matched event's name differs, because an
			// identical name needs no mapping.
			if( link != null && !name.equals( link.getName() ))
			{
				sql = "INSERT INTO " + sbdb.DBTableName( "EVLOAD") + " (source_id,ev_id,txt) VALUES('"+sourceID+
					"',"+link.getEvID()+","+SB.DBString( name )+")";
				stmt.executeUpdate( sbdb.modQuery( sql ) );
			}
		}
	}
	public class CmpstdEventQueryResult
	{
		public String		stdName;
	    public EventType    type;
	    public double       csu;
		public int			stdID;
	
	    CmpstdEventQueryResult(int stdID, EventType type, double csu, String name )
	    {
			this.stdID	= stdID;
		    this.type 	= type;
		    this.csu 	= csu;
		    this.stdName = name;
	    }
	}
    
    /**
	 * A well occurrence of this event.
	 */
	public class WellEventQueryResult 
	{
		public final int	    wellID;
		public final int	    interpID;
        public String		    wellName;
        public String		    interpName;
        public final Sample     sample;
        public final EventType  type;

		WellEventQueryResult( int wellID, int interpID, char type, String wellName, String interpName, Sample sample )
		{
            this.wellID = wellID;
            this.interpID = interpID;
            // The occurrence char becomes a string for getType: ' ' gives SINGLE, 'F' gives TOP
            // and 'L' gives BASE.
            this.type = EventType.getType(""+type);
            this.wellName = wellName;
            this.interpName = interpName;
            this.sample = sample;
		}
	}
	/**
	 * Occurrence type of an event; the char is the code used in occurrence rows.
	 */
	public enum EventType
	{
		TOP('F', false, "Top"),
		BASE('L', false, "Base"),
		SINGLE('S', true, "Single");
		
	    private final char charType;
		private final boolean isSingle;
	    private final String displayName;
		private String prefixWell;		// The selected string to represent the type in well event displays.
		private String prefixScheme;	// null until setPrefix is called; displayName is then used.
		
		EventType( char charType, boolean isSingle, String displayName ) { this.charType = charType; this.isSingle = isSingle; this.displayName = displayName; }
	    public char getChar( ) { return charType; }
	    public boolean isSingle() { return isSingle; }
	    /**
	     * Sets the string representations of the event types.
	     * @param well	Set true for well event display, false for scheme display.
	     * @param f		Prefix for tops; empty for none.
	     * @param l		Prefix for bases; empty for none.
	     * @param s		If false, single events get an empty prefix.
	     */
	    public static void setPrefix( boolean well, String f, String l, boolean s )
	    {
	    	if( well )
	    	{
	    		// An empty prefix is stored as null, so toString(boolean) then shows the display
	    		// name.
	    		TOP.prefixWell = f.isEmpty() ? null : f;
	    		BASE.prefixWell = l.isEmpty() ? null : l;
	    	}
	    	else
	    	{
	    		TOP.prefixScheme = f.isEmpty() ? null : f;
	    		BASE.prefixScheme = l.isEmpty() ? null : l;
	    	}
    		// When s is true, single events show their display name; when it is false, they show
    		// an empty string. This applies to both well and scheme display.
    		SINGLE.prefixWell = s ? null : "";
    		SINGLE.prefixScheme = s ? null : "";
	    }
	    @Override
	    public String toString()
	    {
	    	if( (prefixWell == null || prefixWell.isEmpty()) && (prefixScheme == null || prefixScheme.isEmpty()))
	    		return displayName;
	    	String w = toString( true );
	    	String s = toString( false );
	    	if( w.equals( s ) )
	    		return w;
	    	return w+"/"+s;
	    }
	    public String toString( boolean well )
	    {
	    	if( well )
	    		return prefixWell != null ? prefixWell : displayName;
	    	return prefixScheme != null ? prefixScheme : displayName;
	    }
	    /**
	     * toString which may provide a more noticeable string than an empty prefix
	     * @param well true for well display, false for scheme display
	     * @param standalone true implies that the display is of this event only
	     * @return the prefix or the default name.
	     */
	    public String toString( boolean well, boolean standalone )
	    {
	    	String s = toString( well );
	    	// Turns an empty prefix back into the display name, for example "Single", when the
	    	// event is shown on its own.
	    	if( standalone && s.isEmpty())
	    		s = displayName;
	    	return s;
	    }
	    /**
	     * Maps a text representation to an event type: empty, "Single", "0" or "S" to SINGLE;
	     * LDO, FAD, Base or anything starting with L to BASE; FDO, LAD, Top or anything starting with F to TOP.
	     * @param type The string representation to be mapped.
	     * @return TOP, BASE, or SINGLE; TOP if the string isn't recognized.
	     */
	    public static EventType getType( String type )
	    {
	    	if( type == null || type.trim().isEmpty() 
	    		|| type.equalsIgnoreCase("Single") || type.equals("0") || type.equals("S") )
	    		return SINGLE;
	    	if( type.equalsIgnoreCase("LDO") || type.equalsIgnoreCase("FAD") || type.equalsIgnoreCase("Base"))
	    		return BASE;
	    	if( type.equalsIgnoreCase("FDO") || type.equalsIgnoreCase("LAD") || type.equalsIgnoreCase("Top"))
	    		return TOP;
	    	// Text not matched above falls back to its first letter, so "Last" gives BASE. "LAD"
	    	// and "FAD" are caught earlier and map against their initial.
	    	if( type.charAt(0)=='L' )
	    		return BASE;
	    	if( type.charAt(0)=='F' )
	    		return TOP;
	    	assert false : type+" is not a recognised event type.";
	    	return TOP;
	    }
	    /**
	     * Unlike getType, this returns null for null or unrecognised text rather than TOP. "LO"
	     * and "FO" are accepted only here.
	     */
	    public static EventType parseType( String type )
	    {
	    	if( type == null )
	    		return null;
	    	switch( type.trim().toUpperCase() )
	    	{
	    	case "LO":
	    	case "FAD":
	    	case "LDO":
	    	case "BASE":
	    		return EventType.BASE;
	    	case "FO":
	    	case "FDO":
	    	case "LAD":
	    	case "TOP":
	    		return EventType.TOP;
	    	default:
	    		return null;
	    	}
	    }
	}
	
	/**
	 * Merges events generated from well data into the matching 'generate' event and
	 * deletes them, writing a log file.
	 * @param db
	 * @return the number of events deleted
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static int autoMerge(SBdb db) throws SQLException, IOException 
	{
		// The log file is created relative to the working directory and is overwritten on each
		// run.
		String outputFileName = "StrataBugs Event Merge Log.txt";
		int nEvents = 0;
		File outputFile = new File(outputFileName);
		BufferedWriter out = null;
		
		try
		{
			out = new BufferedWriter(new FileWriter(outputFile));
			System.out.println("Opened output file: " + outputFile.getPath());
			out.write("\nStrataBugs event merge log: " + (new Date()) + "\n");
			try( Statement	stmt = db.getDatabase().createStatement();
				Statement	stmt2 = db.getDatabase().createStatement() )
			{
			
			// Only events marked as generated from well data, and not themselves generate events,
			// are candidates for merging.
			String	sql = "SELECT ev_id, spec_id, name FROM " + db.DBTableName("EVENTDIC") +
						" WHERE ev_desc='Generated from well data' AND generate='N'";		
			ResultSet rs = stmt.executeQuery( sql );
	
			while( rs.next() )
			{
				int evID = rs.getInt( "ev_id" );
				int specID = rs.getInt( "spec_id" );
				String name = rs.getString( "name" );
				out.write("\nProcessing event: " + evID + " : " + name);
	
				// Check the occurrences in wells.
				sql = "SELECT count(*) AS nEvents FROM " + db.DBTableName("EVENTS") + 
						" WHERE ev_id=" + evID;
				ResultSet rs2 = stmt2.executeQuery( sql );
				int nWellEvents = 0;
				if (rs2.next())
					nWellEvents = rs2.getInt("nEvents");
				rs2.close();

				// Check the occurrence in composite standards.
				sql = "SELECT count(*) AS nEvents FROM " + db.DBTableName("CMPSTDEV") + 
						" WHERE ev_id=" + evID;
				rs2 = stmt2.executeQuery( sql );
				int nCmpStdEv = 0;
				if (rs2.next())
					nCmpStdEv = rs2.getInt("nEvents");
				rs2.close();
				out.write( "\nEvent occurs: " + nWellEvents + " in wells and " + nCmpStdEv + " in Composite Standards");
	
				// If event is used, find the 'good' event in EVENTDIC for this spec and event name.
				if(nWellEvents+nCmpStdEv > 0)
				{
					// The target is the generate='Y' event with the same name and species. Without
					// one, continue keeps the candidate and its occurrences as they are.
					sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC") +
						" WHERE name=" + SB.DBString(name) + " AND spec_id=" + specID +
						" AND generate='Y'";
					rs2 = stmt2.executeQuery( sql );
					int targetID = 0;
					if (rs2.next())
						targetID = rs2.getInt("ev_id");
					rs2.close();
					if( targetID == 0 )
					{
						out.write("\nNo target event found ******");
						continue;
					}
					out.write("\nTarget event found is: " + targetID);
	
					if( nWellEvents > 0 )
					{
						sql = "UPDATE " + db.DBTableName("EVENTS") +
							" SET ev_id=" + targetID +
							" WHERE ev_id=" + evID;
						try
						{
							int nRws;
							nRws = stmt2.executeUpdate( sql );
							out.write("\nNumber of well events updated " + nRws);
						}
						catch(SQLException sqlex)
						{
							out.write("\nCan't update well events due to: " + sqlex.toString());
							// A failed update skips the delete, so the event is kept. If the well
							// update succeeded and the composite update then fails, the well
							// occurrences already point at the target.
							continue;
						}
					}
					if( nCmpStdEv > 0 )
					{
						sql = "UPDATE " + db.DBTableName("CMPSTDEV") +
							" SET ev_id=" + targetID +
							" WHERE ev_id=" + evID;
						try
						{
							int nRws;
							nRws = stmt2.executeUpdate( sql );
							out.write("\nNumber of composite standard events updated " + nRws);
						}
						catch(SQLException sqlex)
						{
							out.write("\nCan't update composite standard events due to: " + sqlex.toString());
							continue;
						}
					}
				}
				// Clean up the EVENTDIC.
				sql = "DELETE FROM " + db.DBTableName("EVENTDIC") +
						" WHERE ev_id=" + evID;
				// Reached for merged events and for unused ones; unused events are deleted without
				// looking for a target.
				int nRows = stmt2.executeUpdate(sql);
				if (nRows>0)
				{
					out.write("\n..Deleted.");
					nEvents++;
				}
			}
			}
		}
		finally 
		{
		    if (out != null) 
		    	out.close();
		}
		return nEvents;
	}
	
}
