/*
 * Represents one interpretation version, a row of the INTERP table with an id, a description and
 * audit fields, where id 0 is the default version. A header is built by reading a row by id, by
 * inserting a new row once no other version has the same name ignoring case, by copying a database
 * header into a workspace with a link back to it, or in bulk by loadAll into a map keyed by id.
 * refresh checks that map against the table's update times, reloading changed entries in place,
 * adding new ones and dropping deleted ones. Other methods rename a version, list the wells and
 * charts that refer to it, and delete its rows from every dependent table.
 */
package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;

/** information about an interpretation version
 */
public class InterpHdr extends Observable
                       implements Comparable, SbugsLink
{
	/**
	 * Used as the description whenever a version has no usable description, and also as the name
	 * that suppresses the default suffix in toString.
	 */
	public static final String defaultText = "Default Version";
        private final SBdb sbdb;
	private final int interpID;
        private String description;
        /**
         * Starts as a fresh Audit, so headers that find no INTERP row still have an audit object
         * for the getters to read.
         */
        private Audit audit = new Audit();
        /**
         * Stays null for headers that came from the database; only copyToWorkspace and setLink set
         * it.
         */
        private InterpHdr link = null;

        /** build a version from already known values */
        private InterpHdr( SBdb      db,
                           int       interpID,
                           String    description,
                           Audit     audit )
        {
            // Stores the values as given and touches no table; loadAll and copyToWorkspace use it
            // once the fields are already known.
            sbdb = db;
            this.interpID = interpID;
            this.description = description;
            this.audit = audit;
        }
	
        /** create a workspace version of a database version*/
        static InterpHdr copyToWorkspace( SBdb           ws,
                                          InterpHdr hdr )
        {
            // The copy keeps the same id and description but belongs to the workspace database,
            // and the link lets getLink reach the database header it came from.
            InterpHdr wsHdr = new InterpHdr( ws,
                                             hdr.interpID,
                                             hdr.description,
                                             new Audit( hdr.audit ) );
            wsHdr.link = hdr;
            return wsHdr;
        }
        
        /** workspace version returns a pointer to associated database version,
         * database version will return null
         */
        @Override
        public InterpHdr getLink()
        {
            return link;
        }
        
	public SBdb getDatabase()
	{
		return sbdb;
	}
	
        /** used when saving a workspace - new object is created, and given
         * a link to the current database object, with which to share updates
         */
        public void setLink( InterpHdr hdr )
        {
            this.link = hdr;
        }
        
	public int getInterpID()
	{
		return interpID;
	}

	public String getDescription()
	{
		return description;
	}

	public int getCreator()
	{
		return audit.creator;
	}

	public Date getCreated()
	{
		return audit.created;
	}

	Date getUpdated()
	{
		return audit.updated;
	}

	/** load an existing version */
	InterpHdr( SBdb    sbdb,
                   int interpID ) throws SQLException
	{
            // Each path assigns the final interpID exactly once. When there is no connection or no
            // row matches, the header becomes the default version with id 0 and defaultText, and
            // it keeps the fresh Audit from the field initialiser.
            this.sbdb = sbdb;
            if ( sbdb.isConnected() ) {
                String sql = "SELECT descrip,"
                                + Audit.sqlFieldString()
                                + " FROM "
                                + sbdb.DBTableName( "INTERP" )
                                + " WHERE interp_id="
                                + interpID;

                Statement stmt=sbdb.getDatabase().createStatement();
                try {
                    ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
                    if ( rs.next() ) {
                            this.interpID = interpID;
                            this.description = rs.getString( "descrip" );
                            // Both a null and an empty descrip fall back to defaultText here,
                            // which is stricter than loadAll.
                            if ( description == null || description.length() == 0 ) {
                                    description = defaultText;
                            }
                            audit = new Audit( rs );
                    } else {
                            /* No matching version */
                            description = defaultText;
                            this.interpID = 0;
                    }
                } finally {
                    stmt.close();
                }
            } else {
                description = defaultText;
                this.interpID = 0;
            }
	}
        
        private static final String DEFAULT_SUFFIX_STRING = " (Default)";
        /**
         * Static, so one setting controls how every header's toString appears.
         */
        private static boolean DEFAULT_SUFFIX = false;
        
        public static void setDisplayDefault( boolean displayDefault )
        {
            DEFAULT_SUFFIX = displayDefault;
        }
        
        /** return text version of "version" */
        @Override
        public String toString()
        {
            // The suffix is added only for id 0, only while the flag is on, and only if the
            // description is not the default text. For example, id 0 with "Base" gives "Base"
            // followed by two spaces and "(Default)", because the suffix already starts with a
            // space.
            return (interpID==0&&DEFAULT_SUFFIX&&!description.equalsIgnoreCase(defaultText))
                        ?description+" "+DEFAULT_SUFFIX_STRING
                        :description;
        }
	
        /** every database version has a unique interp_id, so we can use
         * this for a hashcode
         */
	@Override
        public int hashCode()
        {
            // Headers that are equal under equals always share an id, so they also share this hash
            // code.
            return interpID;
        }

        @Override
        public boolean equals( Object o )
        {
            if ( o == null )
                return false;
            if ( ! ( o instanceof InterpHdr ) )
                return false;
            InterpHdr rhs = (InterpHdr) o;
            // Both the id and the exact, case-sensitive description must match. A renamed copy
            // with the same id is therefore not equal to the old header.
            return interpID == rhs.interpID && description.equals(rhs.description);
        }
        
	InterpHdr( SBdb          sbdb,
                   String description,
                   Integer          interpID )
           throws  InvalidFieldException,
                   SQLException
	{
		// Creating a header for a connected database writes a new INTERP row. The name check uses
		// ucase in SQL, so "Alpha" clashes with an existing "ALPHA", and the exception message
		// carries the id of the existing row.
		this.description = description;
                this.sbdb = sbdb;
		if ( sbdb.isConnected() ) {

                    /* Does this version already exist? */
                    String sql = "SELECT interp_id FROM " + sbdb.DBTableName( "INTERP" )
                                    + " WHERE ucase(descrip)="
                                    + SB.DBString( description.toUpperCase() );

                    Statement stmt=sbdb.getDatabase().createStatement();
                    try {
                        ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
                                int tempInterpID;
                        if ( rs.next() ) {
                                /* Yes; give up */
                                tempInterpID = rs.getInt( "interp_id" );
                                throw new InvalidFieldException(
                                    "A version of the name '"+description+"' already exists: ID number " + tempInterpID );
                        } else {
                                /* No; OK to insert */
                                this.interpID = sbdb.nextControl( "INTERP", "INTERP_ID" );

                                sql = "INSERT INTO " + sbdb.DBTableName( "INTERP" )
                                                + " (interp_id,descrip,"
                                                + Audit.sqlFieldString()
                                                + ") VALUES ("
                                                + this.interpID + ","
                                                + SB.DBString( description )
                                                + "," + audit.sqlInsert( sbdb,stmt ) + ")";

                                stmt.executeUpdate( sbdb.modQuery( sql ) );
                        }
                    } finally {
                        stmt.close();
                    }
                } else {
                    // Without a connection no row is written and the id is the caller's argument,
                    // unboxed from the Integer.
                    this.interpID = interpID;                
                }
	}

	/** change the description of a version */
	public boolean setDescription( String description )
	           throws SBException, SQLException
	{
		// The early return compares case-sensitively, so a change from "abc" to "ABC" goes on. The
		// duplicate loop skips this header's own id, so such a case-only rename is not rejected as
		// a clash with itself.
		if ( description.equals( this.description ) )
			return false;

		// check that this is not already in the database
		for ( Object o : sbdb.getInterps() ) {
                        InterpHdr h = (InterpHdr) o;
			if ( h.interpID != interpID && h.description.equalsIgnoreCase( description ) ) {
                            throw new SBException( "Version already exists (ID=" + h.interpID );
                        }
		}

                // A header with no connection only changes its field. Otherwise update writes the
                // row and commits before the field changes.
                if ( sbdb == null || ! sbdb.isConnected() ) {
                    // not tied to database
                    this.description = description;
                } else {
                    update( description );
                }
                // setChanged only marks the Observable as changed; nothing here calls
                // notifyObservers.
                setChanged();
                return true;
	}

	/** searches for all wells which have records associated with this interp */
	public List findWells() throws SQLException
	{
		// One statement serves all nine queries. Each query closes its own ResultSet before the
		// next query runs on the same statement. Lines are appended in the order of the calls, so
		// a well appears once for each table that refers to this version, for example "NAME (CODE)
		// - Zones".
		List wellList = new LinkedList();
                Statement stmt=sbdb.getDatabase().createStatement();
                try {
                    queryInterpTable(stmt, wellList,"IGD","Zones");
                    queryInterpTable(stmt, wellList,"IGD_ENV","Palaeonvironments");
                    queryInterpTable(stmt, wellList,"IGD_LSTRAT","Lithostratigraphy");
                    queryInterpTable(stmt, wellList,"BCMMNTS","Comments");
                    queryInterpTable(stmt, wellList,"SQPICK","Picks");
                    queryInterpTable(stmt, wellList,"INTCMMNTS","Interval Comments");
                    queryInterpTable(stmt, wellList,"EVENTS","Events");
                    queryInterpTable(stmt, wellList,"FAULTS","Disconformities");
                    queryInterpTable(stmt, wellList,"LOC","Depth/Age curves");
                } finally {
                        stmt.close();
                }
                return wellList;
	}

	private void queryInterpTable( Statement stmt, List wellList, String table, String tag )
	        throws SQLException
	{
		// The interpretation table joins WELL_IDENT on well_id and WELLS on well_code. DISTINCT
		// gives one line per well and code for this table, ordered by well name.
		String sql = "SELECT DISTINCT w.well_name,v.well_code FROM "
			+sbdb.DBTableName( table )+" i,"
			+sbdb.DBTableName( "WELLS" )+" w,"
+sbdb.DBTableName( "WELL_IDENT" )+" v "
+" WHERE i.well_id=v.well_id AND i.interp_id="+this.interpID
+" AND v.well_code=w.well_code ORDER BY well_name";

		ResultSet rs=stmt.executeQuery( sbdb.modQuery( sql ) );
                try {
                        while ( rs.next() ) {
                                String item = rs.getString( "well_name" )
                                        + " ("+rs.getString( "well_code" )+")"
                                        + " - "+tag;
                                wellList.add( item );
                        }
                } finally {
                        rs.close();
                }
	}

	/** searches for all charts which have records associated with this interp */
	public List findChartComponents() throws SQLException
	{
		// Collects block members first, then the three correlation tables, using the same shared
		// statement and close pattern as findWells.
		List charts = new LinkedList();
                Statement stmt=sbdb.getDatabase().createStatement();
                try {
                    queryBlockTemplate(stmt, charts,"CHTBLOCKMBR","Block member");
                    queryCorrTemplate(stmt, charts,"CHTCORROCC","Custom correlation scheme");
                    queryCorrTemplate(stmt, charts,"CHTCORROCC_STD","Standard event correlation");
                    queryCorrTemplate(stmt, charts,"CHTCORROCC_STD_UNIT","Standard unit correlation");
                } finally {
                        stmt.close();
                }
                return charts;
	}

	private void queryBlockTemplate( Statement stmt, List wellList, String table, String tag )
	        throws SQLException
	{
		// Joins the block table and the panel table so that each line names both, for example
		// "Well block: B, Panel: P - Block member".
		String sql = "SELECT DISTINCT b.descr as block, p.descr as panel FROM "
			+sbdb.DBTableName( table )+" t,"
			+sbdb.DBTableName( "chtblock" )+" b,"
                        +sbdb.DBTableName( "chtpanl" )+" p "
                        +" WHERE t.block_id=b.block_id AND t.interp_id="+this.interpID
                        +" AND p.panel_id=t.panel_id";
                ResultSet rs=stmt.executeQuery( sbdb.modQuery( sql ) );
                try {
                    while ( rs.next() ) {
                        String item = "Well block: "
                            + rs.getString( "block" )
                            + ", Panel: "+rs.getString( "panel" )
                            +" - "+tag;
                        wellList.add( item );
                    }
                } finally {
                        rs.close();
                }
	}

	private void queryCorrTemplate( Statement stmt, List wellList, String table, String tag )
	        throws SQLException
	{
		// Only the chart description is selected, so rows from one table that point at the same
		// chart collapse into a single line.
		String sql = "SELECT DISTINCT c.descr as chart FROM "
			+sbdb.DBTableName( table )+" t,"
			+sbdb.DBTableName( "chart" )+" c"
                        +" WHERE t.chart_id=c.chart_id AND t.interp_id="+this.interpID;
                ResultSet rs=stmt.executeQuery( sbdb.modQuery( sql ) );
                try {
                    while ( rs.next() ) {
                        String item = "Chart: "
                            + rs.getString( "chart" )
                            +" - "+tag;
                        wellList.add( item );
                    }
                } finally {
                        rs.close();
                }
	}

	/** completely delete the interp from the database */
	void delete() throws SQLException, SBException
	{
		// Id 0 is refused before any SQL runs.
		if ( this.interpID == 0 ) {
			throw new SBException( "You cannot delete the default version" );
		}

		// The DELETEs run in array order, with INTERP last, so the version row goes only after the
		// rows that carry its id. No commit is issued in this method.
		String[] tables = {
                    "IGD", //Zones
                    "IGD_LSTRAT", //Lithostratigraphy
                    "SQPICK", //Picks
                    "SBSSR", //Inferred base top
                    "IGD_ENV", //Palaeonvironments
                    "IGD_COLMAP", // Palaeo mapping
                    "INTCMMNTS", //Interval comment
                    "BCMMNTS", //Well comment
                    "IGD_HDR",
                    "FAULTS", //faults
                    "SBCHCLIN", //chart lines
                    "EVENTS", //events
                    "LOCNODE", //Depth age curve nodes
                    "LOC", //Depth age curve
                    "INTERP" //Intepretation version
                };

                Statement stmt=sbdb.getDatabase().createStatement();
                try {
                    for ( String table : tables ) {
                        String sql = "DELETE FROM "
                                + sbdb.DBTableName( table )
                                + " WHERE interp_id=" + this.interpID;
                        // The row count of each DELETE is printed to standard output, including
                        // zero counts for tables with no matching rows.
                        int nRows = stmt.executeUpdate( sbdb.modQuery( sql ) );
                        System.out.println( "Deleted from " + table + ": " + nRows + " rows" );
                    }
                } finally {
                        stmt.close();
                }

                // if this is in a workspace remove the copy
		sbdb.removeInterp( this );
	}

	void update( String description ) throws SBException, SQLException
	{
		// The audit changes go into a copy. The description and audit fields are replaced only
		// after executeUpdate succeeds, so a failed update leaves this header as it was. The
		// commit runs last.
		Audit temp = new Audit( audit );
                Statement stmt=sbdb.getDatabase().createStatement();
                try {
                    // quotes in the description are doubled for the SQL literal
                    String sql="UPDATE "+sbdb.DBTableName( "INTERP" )
                            +" SET descrip='"+( description == null ? null : description.replace( "'", "''" ) )+"',"
                            +temp.sqlUpdate( sbdb,stmt,false )
                            +" WHERE interp_id="+this.interpID;
                    stmt.executeUpdate( sbdb.modQuery( sql ) );
                } finally {
                        stmt.close();
                }
                this.description = description;
                this.audit = temp;
                sbdb.getDatabase().commit();
	}

        @Override
	public int compareTo( Object rhs )
	{
		// Sorts versions by description, ignoring case. The cast means any argument that is not an
		// InterpHdr throws ClassCastException.
		return description.compareToIgnoreCase(
                    ((InterpHdr) rhs).description );
	}

	/**
	 * Always starts with an id-0 entry, then adds every INTERP row. A row with id 0 replaces that
	 * first entry. Descriptions here are kept as read, except that a null one becomes the default text.
	 */
	static void loadAll( SBdb          sbdb,
                             HashMap<Integer,InterpHdr> interps )
        throws SQLException
	{
		// The id-0 entry is built by the loading constructor, so it holds the id-0 row when one
		// exists and otherwise defaultText.
		InterpHdr ver=new InterpHdr( sbdb,0);
		interps.put( ver.getInterpID(), ver);

		if ( sbdb != null && sbdb.isConnected() ) {
                    String sql = "SELECT interp_id,descrip,"
                            + Audit.sqlFieldString() + " FROM "
                            + sbdb.DBTableName( "INTERP" );
                    Statement stmt=sbdb.getDatabase().createStatement();
                    try {
                        ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
                        while ( rs.next() ) {
                            int interpID = rs.getInt( "interp_id" );
                            String description = rs.getString( "descrip" );
                            if ( description == null ) {
                                description = defaultText;
                            }

                            // The audit is read from the same result row, and put replaces any
                            // entry already stored under the same id, including the first id-0
                            // entry.
                            ver = new InterpHdr( sbdb,
                                                 interpID,
                                                 description,
                                                 new Audit( rs ) );
                            interps.put( ver.getInterpID(), ver );
                        }
                    } finally {
                            stmt.close();
                    }
		}
	}

	static InterpHdr refresh( Statement              stmt,
                                  SBdb                   SB,
                                  HashMap<Integer,InterpHdr> interpHdrs )
	           throws SQLException
	{
                // Only ids and update times are read, so a full row is fetched only for versions
                // that changed or are new. The statement belongs to the caller and is not closed
                // here.
                String sql="SELECT interp_id,updated ";
                sql+=" FROM "+SB.DBTableName( "INTERP" );
                sql=SB.modQuery( sql );
                ResultSet rs=stmt.executeQuery( sql );
                InterpHdr notifier=null;
                HashSet<Integer> keys = new HashSet<Integer>();
		while ( rs.next() ) {
                    int key=rs.getInt( "interp_id" );
                    keys.add(key);
                    Date time=rs.getTimestamp( "updated" );
                    boolean found=false;
                    for ( InterpHdr o: interpHdrs.values()){
                        if ( o.getInterpID() != key ) continue;
                        found=true;
                        // A newer time reloads the row, and its description and audit are copied
                        // into the cached object so that existing references to it see the change.
                        // The last header changed or added becomes the returned notifier.
                        if ( time != null && time.after( o.getUpdated() ) ) {
                            InterpHdr hdr = new InterpHdr( SB, key );
                            o.description = hdr.description;
                            o.audit = hdr.audit;
                            notifier=o;
                        }
                        break;
                    }
                    if ( ! found ) {
                        notifier=new InterpHdr( SB, key);
                        interpHdrs.put(key,notifier);
                    }
		}
                // was anything deleted from cache?
                if ( keys.size() < interpHdrs.size() ) {
                    // Every table id is in the cache by now, so a larger cache means stale
                    // entries. Any cached id with no row is removed, except the default id 0,
                    // which is kept even if the table has no such row.
                    Iterator<InterpHdr> it=interpHdrs.values().iterator();
                    while ( it.hasNext() ) {
                        InterpHdr o = it.next();
                        // For example, table ids {0,3,5} against cache {0,3,4}: 5 is added, making
                        // 4 entries against 3 keys, so 4 is removed. The notifier stays header 5,
                        // because removal sets it only when nothing else changed. The method
                        // returns null when nothing changed.
                        if ( o.getInterpID() != 0 && !keys.contains(o.getInterpID()) ) {
                            it.remove();
                            // notify using first one found
                            if ( notifier == null) notifier=o;
                        }
                    }
                }
		return notifier;
	}

	public String getCreatorString() throws SQLException, SBException {
                    // Returns the user's abbreviation, or an empty string when no user is found
                    // for the creator id.
                    Userdef user=sbdb.getUser(getCreator());
                    if (user==null) {
                        return "";}
                    else {
		return user.getAbr();
                    }
               }
		

	public String getCreatedString()
	{
		// An absent creation date gives an empty string rather than a formatted date.
		if ( getCreated() != null ) {
			return SB.df.format( getCreated() );
		} else {
			return "";
		}
	}

        /** used when importing data from SBDB files*/
        void setAnalyst( Userdef analyst )
                throws SQLException,
                       SBException
        {
            // Only headers with no database connection may take an analyst; a connected one
            // throws, and its message includes toString of this header.
            if ( sbdb != null && sbdb.isConnected() )
                throw new SBException("Attempt to set analyst on connected interpHdr: "+this);
            audit.setAnalyst(analyst.getUsrID());
        }
}
