package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

/**Full implementation of the Source class.  The source of a data consists of a
 * reference to a name of a source and the
 * unique key of a source in the database along with
 * its reference.
 */
public class Source
{
/**
 * Unique source key.
 * 
 */
    private final String ID;
/**
 * reference string.
 * 
 */
    private String name;
    
    //// Constructors

    public Source(SBdb db, String abr, String name)
            throws SQLException
    {
        // The row is inserted first, so a failed insert throws before the fields are set.
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql =
                    "INSERT INTO " + db.DBTableName("source") +
                    " ( source_id, txt ) VALUES (" +
                    SB.DBString(abr) + "," +
                    SB.DBString(name) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
        
        ID = abr;
        this.name = name;
    }

    /**Only used when calling getSources.
     */
    private Source(String ID, String name)
    {
        this.ID = ID;
        this.name = name;
    }

    /** Delete this source, and any associated data and taxa match.
     * 
     * @param db
     * @throws SQLException 
     */
    public void delete(SBdb db)
    throws SQLException
    {
        // Rows that hold this source_id are deleted first, and the SOURCE row last.
        String[] tables = {"TXLOAD","ENVTRN","EVLOAD","SOURCE"};
        try (Statement stmt = db.getDatabase().createStatement())
        {
            for (String table : tables)
            {
                stmt.executeUpdate(db.modQuery("DELETE FROM " + 
                        db.DBTableName(table) + " WHERE source_id =" +
                        SB.DBString(ID)));
            }
        }
    }
    
    /** Remove a single matching taxa string.
     * 
     * @param db
     * @param txt
     * @throws SQLException 
     */
    public void deleteMatch(SBdb db, String txt)
            throws SQLException
    {
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql = 
                    "DELETE FROM " + db.DBTableName("txload") +
                    " WHERE txt=" + SB.DBString(txt) +
                    " AND source_id=" + SB.DBString(ID);
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /** Unique ID.
     * @return String
     */
    public String getID()
    {
        return ID;
    }

    /**The Source may be used in one or more environmental transformations.
     * @param db
     * @return  returns number of envs in which source plays are part.
     * @throws java.sql.SQLException
     *
     */
    public int getNEnvs(SBdb db)
	throws SQLException
    {
        try (Statement stmt = db.getDatabase().createStatement())
        {
            int n=0;
            String sql =
                "SELECT count(source_id) AS nEnv FROM " +
                db.DBTableName("envtrn") + " WHERE source_id=" + SB.DBString(ID);
	    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    // Zero when the query returns no row.
	    if (rs.next()) n = rs.getInt("nEnv");
            return n;
        }
    }

    /**Links the taxon to the Taxon associated with its donorString and sets
     * its donorOccType. If stmt is null it will
     * create one.  Otherwise it just reuses stmt.
     *
     * @param db
     * @param stmt
     * @param taxon
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void getTaxon(SBdb db, Statement stmt, Taxon taxon)
	throws SQLException, SBException
    {
	boolean deleteStatement = false;
	// A statement created here is closed in the finally block. A caller's statement is left open.
	if (stmt == null)
        {
            stmt = db.getDatabase().createStatement();
            deleteStatement = true;
        }
	try
        {
            String[] donorString = new String[2];
            // Java upper-cases the micro sign to Greek capital mu, and this replace turns it back,
            // so the key keeps the micro sign.
            donorString[0] = taxon.donorString.toUpperCase().
                    replace(Character.toUpperCase('\u00b5'),'\u00b5');
            if (taxon.noAuthorDonorString != null)
            {
                donorString[1] = taxon.noAuthorDonorString.toUpperCase().
                    replace(Character.toUpperCase('\u00b5'),'\u00b5');        
            }
            // The full donor string is tried first, then the form without author. The first hit
            // links the taxon. With no hit the taxon is left unchanged.
            for(int i = 0; i < donorString.length; i++)
            {
                if (donorString[i] == null || donorString[i].isEmpty())
                {
                    continue;
                }

                String sql = 
                        "SELECT spec_id,occ_type FROM " +
                        db.DBTableName("TXLOAD") +" WHERE source_id=" +
			SB.DBString(ID) + " AND ucase(txt)=" + SB.DBString(donorString[i]);
                try (ResultSet rs = stmt.executeQuery(db.modQuery(sql)))
                {
                    if (rs.next())
                    {
                        taxon.setLink(db.getTaxon(rs.getInt("spec_id")));
                        taxon.setDonorOccType(rs.getString("occ_type"));
                        // Returning here still runs the finally block.
                        return;
                    }
                }
            }
        }
        finally
        {
            if (deleteStatement)
            {
                stmt.close();
            }
        }
    }
 
    /**Tries to link the supplied collection of events to matching data.
     * @param db
     * @param wsEvents
     * @throws SQLException
     */
    public void matchEvents(SBdb db, Collection<SBEvent> wsEvents)
        throws SQLException
    {
        String sql = "SELECT ev_id FROM " + db.DBTableName("EVLOAD") +
                    " WHERE source_id=" + SB.DBString(ID) +
                    " AND ucase(txt)=?";
        // One prepared statement serves every event. Only the upper-cased name is bound each time.
        try (PreparedStatement pStmt =
                db.getDatabase().prepareStatement(db.modQuery(sql)))
        {
            for (SBEvent event : wsEvents)
            {
                // Events that already have a link are left as they are.
                if (event.getLink() != null)
                {
                    continue;
                }

                pStmt.setString(1, event.getName().toUpperCase().
                        replace(Character.toUpperCase('\u00b5'),'\u00b5'));

                ResultSet rs = pStmt.executeQuery();

                // Only the first matching row is used. With no match the link stays null.
                if (rs.next())
                {
                    event.setLink(db.getSBEvent(rs.getInt("ev_id")));
                }
            }
        }
    }

    /**Returns the number of associations between this source and
     * data elements.
     * @param db
     * @return number of links
     * @throws SQLException
     */
    public int getnTxload(SBdb db) throws SQLException
    {
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql =
                    "SELECT count(source_id) AS n FROM " +
                    db.DBTableName("txload") +
                    " WHERE source_id=" + SB.DBString(ID);
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (!rs.next())
            {
                // Zero when the count query returns no row.
                return 0;
            }
            return rs.getInt("n");
        }
    }

    /**Reference for the source.
     *
     * @return
     */
    public String getName()
    {
        return name;
    }

    /**Change the source reference.  If the db update fails it doesn't change
     * the name.
     *
     * @param db
     * @param name
     * @throws java.sql.SQLException
     */
    public void setName(SBdb db, String name)
	throws SQLException
    {
        try (Statement stmt = db.getDatabase().createStatement())
        {
            String sql =
                "UPDATE " + db.DBTableName("SOURCE") +
                " SET txt=" + SB.DBString(name) +
                " WHERE source_id=" + SB.DBString(ID);
	    stmt.executeUpdate(sql);
            this.name = name;
        }
    }

    /**Returns a list of the available sources.
     *
     * @param db
     * @return
     * @throws java.sql.SQLException
     */
    public static List<Source> getSources(SBdb db)
	throws SQLException
    {
        LinkedList<Source> list = new LinkedList<>();
        String sql = "SELECT source_id, txt FROM " + db.DBTableName("SOURCE") +
            " ORDER BY source_id";
        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next())
            {
                // The private constructor builds from the row without inserting anything.
                list.add(new Source(rs.getString("source_id"),
                            rs.getString("txt")));
            }
        }
        return list;
    }

    /** Populates the taxa and donor lists with matching taxon/
     * source  info.
     * @param db
     * @param taxa
     * @param donor
     * @throws SQLException
     * @throws SBException
     */
    public void loadMatches(SBdb db, List<Taxon> taxa, List<String> donor)
        throws SQLException, SBException
    {
	// Each row adds one taxon and its donor text at the same index in both lists, in txt order.
	// Both lists are appended to, not cleared.
	String sql = "SELECT spec_id,txt FROM " + db.DBTableName("TXLOAD") +
            " WHERE source_id=" + SB.DBString(ID) +
            " ORDER BY txt";
        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next())
            {
                taxa.add(db.getTaxon(rs.getInt("spec_id")));
                donor.add(rs.getString("txt"));
            }
        }
        if (taxa.size() != donor.size())
        {
            throw (new SBException("Missing taxon in source match list"));
        }
    }

    /** Match a taxon to this source
     * @param db
     * @param taxon
     * @throws java.sql.SQLException
     */
    public void storeMatch(SBdb db,Taxon taxon)
	throws SQLException
    {
	// Stored under this source's ID with the taxon's own donor string and occurrence type.
	taxon.storeMatch(ID,taxon.getDonorString(),
			 taxon.getDonorOccType(),db);
    }

    /** Match an event to this source
     * @param db
     * @param event
     * @throws java.sql.SQLException
     */
    public void storeMatch(SBdb db, SBEvent event)
	throws SQLException
    {
	event.storeMatch(db,ID);
    }

    /** User friendly description of source
     * @return String
     */
    @Override
    public String toString()
    {
	return ID;
    }

}
