package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**Each instance of this class links the seismic marker, in depth, with the well
 * key of the parent object.
 *
 */
public class SeismicMarker implements SbugsStatus, SortEntry
{
    /**
     * Create a SeismicMarker object from a DEX section.
     * @param section
     * @throws SBException
     */
    SeismicMarker(DEXFile.DEXsection section)
        throws SBException
    {
        // Labels and values are parallel lists read by the same index. Only "Marker" and "Depth"
        // are used and other labels are ignored. If a label repeats, the later value wins. With no
        // Marker the name stays "".
        for(int i = 0; i < section.label.size(); i++)
        {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);

            if (label.equalsIgnoreCase("Marker"))
            {
                name = value;
            }
            else if (label.equalsIgnoreCase("Depth"))
            {
                // A badly formed depth string ends construction with the parser's exception.
                depth = DepthUtils.parseDepthString(value);
            }
        }
    }
    
    /** SeismicMarker instance linked to db value.
     * 
     */
    SeismicMarker link = null;
    /** Depth in metres of SeismicMark.
     * 
     */
    private double depth;

/** Seismic Marker text.
 * 
 */
    private String name = "";
/** Custom colour assigned to the marker.
 * 
 */
   private Color colour;
    /** Audit details. */
    private Audit audit = new Audit();
    /**
     * Status of this SeismicMark
     */
    Color status = UNKNOWN;

    /**
     * New seismic marker with status not stored.
     * @param depth
     * @param name
     * @param colour 
     */
    public SeismicMarker(double depth, String name, 
            Color colour)
    {
        this.depth = depth;
        this.name = name;
        this.colour = colour;
        // NOTSTORED makes a later store() insert this marker.
        status = NOTSTORED;
    }
    
    SeismicMarker(double depth, String name, 
            Color colour, Audit audit)
    {
        this.depth = depth;
        this.name = name;
        this.colour = colour;
        this.audit = audit;
        // STORED makes store() return without inserting, since the values already come from the
        // database.
        status = STORED;
    }
    
    /**
     * Create a status=UNKNOWN seismic marker.
     * @param rhs 
     */
    public SeismicMarker (SeismicMarker rhs)
    {
        // copy() links this marker to rhs, and status keeps its UNKNOWN initial value.
        copy (rhs);
    }

    /**
     * Copy a seismic marker from working to live scheme, calling store().
     * @param SB live database interface
     * @param ws working database interface
     * @param wellID
     * @param wsMarker
     * @throws SQLException
     * @throws SBException 
     */
    SeismicMarker(SBdb SB, SBdb ws, int wellID,
            SeismicMarker wsMarker)
            throws SQLException, SBException
    {
        copy (wsMarker);
        // copy() must run first. It sets audit to the working marker's audit, which the next line
        // then replaces with one built for the live database.
        status = wsMarker.status;        
        audit = new Audit(SB, ws, wsMarker.audit);
        // Inserts only if the copied status is NOTSTORED; otherwise nothing is written.
        store(SB, wellID);
    }

    /**
     * Create from details in xml file exported from SBugs.
     * 
     * @param ws
     * @param xml
     * @throws SBException
     * @throws ParseException
     * @throws SQLException 
     */
    SeismicMarker(SBdb ws, Element xml)
            throws SBException, ParseException, SQLException
    {
        Element el;
        String strg;

        // A missing child leaves the default: name "" and depth 0.0.
        if ((strg = xml.getChildTextNormalize("Name")) != null)
        {
            name = strg;
        }
        
        if ((strg = xml.getChildTextNormalize("Depth")) != null)
        {
            depth = DepthUtils.parseDepthString(strg);
        }
        
        el = xml.getChild("Audit");
        if (el != null)
        {
            audit = new Audit(ws, el);
        }
        else
        {
            // Name is parsed above, so the warning can show it through toString().
            System.out.println("Warning: no audit info for SeismicMarker: " +
                    this);
        }
        
        // Without a Colour element the colour stays null, and writeXML() then writes no colour.
        el = xml.getChild("Colour");
        if (el != null)
        {
            colour = SB.parseColour(el);
        }
    }

    /**
     * Seismic marker depth in metres.
     * @return 
     */
    public double getDepth()
    {
        return depth;
    }
    
    /**
     * Seismic marker description.
     * @return 
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the marker name. Used for graph & table labels.
     * @return 
     */
    @Override
    public String toString()
    {
        return name;
    }
  
    /**
     * Returns the marker name as the status string.
     * @return 
     */
    public String statusString()
    {
        return toString();
    }
    
    /**
     * Status of link with record in db.
     * @return 
     */
    public Color getDbStatus()
    {
        // Null when no database record is linked.
        return link != null ? link.status : null;
    }

    /**
     * Status string of db linked record.
     * @return 
     */
    public String dbStatusString()
    {
        return link != null ? link.statusString() : null;
    }
    
    /**
     * Status of a seismic marker.
     * @return Color
     */
    public Color getStatus()
    {
        return status;
    }

    /**
     * Store a seismic marker in the 'live' SBugs database.
     * @param SB
     * @param wellID
     * @throws SQLException
     */
    public void store(SBdb SB, int wellID)
            throws SQLException
    {
        // Only NOTSTORED markers are inserted, so repeated calls insert one row at most.
        if (status != NOTSTORED)
        {
            return;
        }

        Statement stmt = SB.getDatabase().createStatement();
        try
        {

        // The colour is split into three RGB columns, all NULL without a colour. audit.sqlInsert()
        // gets the same statement and runs while the SQL is built, before the insert executes.
        String sql = "INSERT INTO " + SB.DBTableName("WELLSMARK")
                + " (well_id,depth,name,red,green,blue," +
                Audit.sqlFieldString() + ") VALUES ("
                + wellID + "," +
                depth + "," +
                util.SB.DBString(name) + "," +
                (colour == null ? "NULL,NULL,NULL" :
                colour.getRed() + "," +
                colour.getGreen() + "," +
                colour.getBlue()) + "," +
                audit.sqlInsert(SB, stmt) + ")";

        stmt.executeUpdate(SB.modQuery(sql));
        }
        finally
        {
            stmt.close();
        }
        
        status = STORED;
    }

     /**
     * Delete an existing seismic mark from the live version of SBugs.
      * @param SB
      * @param wellID
     * @throws SQLException
     */
    public void delete(SBdb SB, int wellID)
            throws SQLException
    {
         // Matches on well and depth only, within an open window of 1 cm either side. Depth
         // 1234.56 deletes rows with 1234.55 < depth < 1234.57, whatever their name.
         String sql = "DELETE FROM " + SB.DBTableName("WELLSMARK") +
                 " WHERE well_id=" + wellID +
                 " AND depth > " + (depth - 0.01) +
                 " AND depth < " + (depth + 0.01);
       
       Statement stmt = SB.getDatabase().createStatement();
       try
       {
       stmt.executeUpdate(SB.modQuery(sql));

        // NOTSTORED lets a later store() insert the marker again.
        status = NOTSTORED;
       }
       finally
       {
        stmt.close();
       }
    }

    /**
     * Check if this SeismicMark exists in a list of SeismicMarks.
     * It can be in three states:
     * 
     * NOTSTORED - if depths don't match
     * STORED - if depths match and same name & colour
     * CONFLICT - if depths match and but name or colour differs
     *
     * Any match should be unique.
     *
     * @param oldData markers to search
     */
    public void updateStatus(Markers oldData)
    {
        // Depths are compared as whole centimetres, truncated toward zero: 1234.567 becomes
        // 123456. A value whose binary form falls just below a centimetre is cut to the centimetre
        // below.
        int nzD = (int) (depth * 100);

        // Reset first so the result depends only on oldData. An empty list gives NOTSTORED.
        status = NOTSTORED;
        
        for (int i = 0; i < oldData.getSize(); i++)
        {
            SeismicMarker marker = oldData.get(i);
            // Skips this same object when it is in the list being searched.
            if (marker == this)
            {
                continue;
            }

            int cD = (int) (marker.depth * 100);
            if (cD == nzD)
            {
                // An exact match (name case-insensitive, same colour) stays STORED and scanning
                // goes on. The first mismatch at that depth ends the scan with CONFLICT.
                status = STORED;
                if (!(name.equalsIgnoreCase(marker.name) &&
                    Objects.equals(colour, marker.colour)))
                {
                    status = CONFLICT;
                    return;
                }
            }
        }
    }

    Date getUpdated()
    {
        return audit.updated;
    }
    
    /**Write the seismic markers in DEX format.
     * 
     * @param out output stream
     * @param eol eol string
     * @param units depth units
     * @throws IOException 
     */
    void writeDEX(FileWriter out, String eol, char units)
            throws IOException
    {
        // The header and the Depth line carry the same 2-decimal depth in the given units. Only
        // the Marker and Depth labels read by the DEX constructor are written, not colour or
        // audit.
        out.write("[MARKER " + SB.getDepthString(depth, units, 2).trim() + "]" +
                eol);
        out.write("Depth = " + SB.getDepthString(depth, units, 2).trim() +  eol);
        out.write("Marker = " + name + eol);
        out.write(eol);
    }
    
    /**Write the seismic markers in xml format.
     * 
     * @param out output stream
     * @param indent number of leading spaces
     * @param units depth units
     * @throws IOException 
     */
    void writeXML(BufferedWriter out, int indent, char units)
        throws IOException
    {
        // Builds `indent` spaces. The enclosing tags are written unindented and only the children
        // get the prefix.
        String ind = new String();
        while (ind.length() < indent)
        {
            ind += ' ';
        }

        out.write("<SeismicMarker>" + "\n");
        String depthString = SB.getDepthString(depth, units, 2);
        out.write(ind + "<Depth>" + depthString + "</Depth>" + "\n");
        out.write(ind + "<Name>" + SB.getXMLstring(name) + "</Name>" + "\n");
        if (colour != null)
        {
            SB.writeXMLColour(colour, out, ind);
        }
        // Audit takes the numeric indent, not the built string.
        audit.writeXML(out, indent);
        out.write("</SeismicMarker>" + "\n");
    }     
    
    /**
     * The custom marker colour.
     * 
     * @return Color
     */
    public Color getColour()
    {
        return colour;
    }

    /** Date record was created.
     * @return date
     */
    public Date getCreated()
    {
        return audit.created;
    }

    /** Unique ID of record creator
     * @return usr key
     */
    public int getCreator()
    {
        return audit.creator;
    }

    /** Date record last modified.
     * @return date
     */
    public Date getModified()
    {
        return audit.modified;
    }

    /** Unique ID of last record modifier
     * @return usr key
     */
    public int getModifier()
    {
        return audit.modifier;
    }
    
    /**
     * Colour and the Audit object are shared with rhs rather than duplicated, so setAnalyst() on
     * either marker changes both. link points back at rhs so getDbStatus() reports its status.
     */
    void copy(SeismicMarker rhs)
    {
        depth = rhs.depth;
        name = rhs.name;
        colour = rhs.colour;
        audit = rhs.audit;
        link = rhs;
    }

    /**Return depth in integer centimetres as string for sorting on tables.
     * @return
     */
    @Override
    public String getSortEntry()
    {
        // Whole centimetres left-padded with spaces to 7 characters, so string order follows
        // numeric order for non-negative depths under 10,000,000 cm. For example, 12.34 m gives "
        // 1234".
        String entry = "" + ((int) (depth * 100));
        while (entry.length() < 7) entry = ' ' + entry;
        return entry;
    }

    /**Function equivalence used for sorting lists prior to exporting from
     * sbugs.
     * @param e
     * @return
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e)
    {
        // Equivalent when both fall in the same whole centimetre, the same test updateStatus()
        // uses for a depth match.
        if (getSortEntry().compareTo(e.getSortEntry()) == 0)
        {
            return true;
        }
        return false;
    }
    
    /**Set the analyst
     * 
     * @param analyst 
     */
    void setAnalyst(Userdef analyst)
    {
        this.audit.setAnalyst(analyst.getUsrID());
    }
}
