/*
 * Holds a palaeoenvironment classification scheme: an ordered list of terms, each with a colour,
 * an optional comment, an occurrence count and an index into a linked scheme. A scheme can be
 * built from a database row, an XML element or a DEX section, and written back to each of these.
 * Terms are addressed by 1-based class numbers. These are the same numbers held in the interval
 * columns up, ud, lp, ld and qual and the sample columns proximal and distal, so reordering stored
 * terms means rewriting those columns, which update and reassignFromLink do. A workspace copy can
 * be linked to a database scheme: setLink resolves each term's counterpart by name, and
 * updateSchemeFromLink or reassignFromLink then move zone references to the linked numbering.
 * Editing methods refuse a scheme with a positive ID on a connected database, so stored schemes
 * change only through update.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

public class EnvScheme extends SBRestrictable
        implements SbugsStatus,Comparable,SbugsLink {

/*----------------------------------------------------------------------------*/

    private static class EnvTerm {

        /**
         * Term text; the constructor turns null into an empty string, so name comparisons
         * elsewhere never meet a null here.
         */
        String  name;
        String  comment;
        /**
         * Colour shown for the term; it starts as cyan, the same default setColour uses when given
         * null.
         */
        Color   colour;
        /**
         * 1-based index of the matching term in the linked scheme, or 0 when there is no link or
         * no match; set by setLink and setLinkTerm.
         */
        int     linkTerm;
        /**
         * Occurrence count cached by setNoccs and setDBOccs and cleared by resetNoccs; it is never
         * written to the database.
         */
        int     nOccs;

        EnvTerm(String name) {
            this.colour = Color.CYAN;
            if ( name == null ) { name = ""; }
            this.name = name;
        }

    }

/*----------------------------------------------------------------------------*/

    private static final String  NOTERMTEXT = "<no term>";

    /**
     * Interval table columns that hold a class number of this scheme; the SQL that counts and
     * rewrites term usage in intervals is built by looping over these names.
     */
    private static final String[] intervalFields = {
        "up","ud","lp","ld","qual"
    };
    /**
     * Sample detail columns that hold a class number, used in the same way as the interval columns
     * for analyses.
     */
    private static final String[] analysisFields = {
        "proximal","distal"
    };
    /**
     * Upper bound on terms: insertRow refuses more, and the database constructor rejects term_no
     * values above it.
     */
    private static final int    MAXCLASSES = 30;

/*----------------------------------------------------------------------------*/

    private final SBdb  sbdb;

    /**
     * 0 means the scheme has not been stored. A positive value on a connected database makes the
     * edit methods throw.
     */
    private int         ID;
    private String      name;
    /**
     * Scheme this copy is linked to; usually the database version of a workspace scheme.
     */
    EnvScheme           link = null;
    private final LinkedList<EnvTerm>  classes
                        = new LinkedList<>();
    private Audit       audit = new Audit();
    /**
     * Starts as UNKNOWN and is set to STORED, PARTSTORED or NOTSTORED only by setLink.
     */
    Color status = UNKNOWN;

/*----------------------------------------------------------------------------*/

    public EnvScheme(SBdb sbdb,int ID,String name) {
        // Passes the scheme table and its key column to the restriction base class, then starts
        // with an access-control value of 0.
        super("ENV_SCH","ENVSCH_ID",false);
        this.sbdb = sbdb;
        this.ID = ID;
        this.name = name;
        setAcm(0);
    }


/*----------------------------------------------------------------------------*/

    public static EnvScheme createCopy(EnvScheme rhs,SBdb sbdb)
            throws SQLException,SBException {
        // The copy starts with ID 0, and each term copy keeps name, colour and comment while
        // linkTerm and nOccs start at 0.
        EnvScheme scheme = new EnvScheme(sbdb,0,rhs.name);
        EnvTerm et;
        for ( EnvTerm t : rhs.classes ) {
            et = new EnvTerm(t.name);
            et.colour = t.colour;
            et.comment = t.comment;
            scheme.classes.add(et);
        }
        scheme.setAcm(rhs.getAcm());
        // Copying between two different database objects is allowed only when exactly one of them
        // is connected. Copying within the same object just copies the audit record.
        if ( sbdb != rhs.sbdb ) {
            if ( sbdb.isConnected() && ! rhs.sbdb.isConnected() ) {
                /*
                 * exporting from workspace to database
                 */
                scheme.audit = new Audit(sbdb,rhs.sbdb,rhs.audit);
            }
            else if ( ! sbdb.isConnected() && rhs.sbdb.isConnected() ) {
                /*
                 * copying from database to workspace
                 */
                scheme.audit = new Audit(rhs.audit);
                // Audit values from the connected source are filled into the workspace so they can
                // be used there.
                scheme.audit.fillWorkspace(rhs.sbdb,sbdb);
                // The workspace copy keeps the database ID and a link to its source. It stays
                // editable because the edit guard also needs a connected database.
                scheme.link = rhs;      // link back to database version
                scheme.ID = rhs.ID;     // set ID to link back to database version
            }
            else {
                // Two connected or two disconnected databases end up here.
                throw new IllegalStateException("Illegal Env Scheme copy");
            }
        }
        else { // same database
            scheme.audit = new Audit(rhs.audit);
        }
        return scheme;
    }

/*----------------------------------------------------------------------------*/

    EnvScheme(SBdb ws,Element xml)
            throws ParseException,SQLException,SBException {
        // If the SchemeName or SchemeID elements are absent, the name stays null and the ID stays
        // 0.
        super("ENV_SCH","ENVSCH_ID",false);
        sbdb = ws;

        String strg;
        if ( (strg = xml.getChildText("SchemeName")) != null ) {
            name = strg;
        }
        if ( (strg = xml.getChildTextNormalize("SchemeID")) != null ) {
            ID = Integer.parseInt(strg);
        }
        Element el = xml.getChild("Audit");
        if ( el != null ) {
            audit = new Audit(ws,el);
        }
        else {
            System.out.println("Warning: no audit info for Scheme: " + this);
        }

        // Member elements are found at any depth under the scheme element. A member with no Term
        // child is skipped, and no comment is read, matching writeXML, which writes none.
        Iterator it = xml.getDescendants(new ElementFilter("Member"));
        while ( it.hasNext() ) {
            Element termEl = (Element)it.next();
            EnvTerm term = null;
            if ( (strg = termEl.getChildTextNormalize("Term")) != null ) {
                term = new EnvTerm(strg);
            }
            if ( term == null ) { continue; }

            Element cEl = termEl.getChild("Colour");
            if ( cEl != null ) {
                // An absent Colour element leaves the default cyan.
                term.colour = SB.parseColour(cEl);
            }
            classes.add(term);
        }
        setAcm(0);
    }

/*----------------------------------------------------------------------------*/

    public Color getColour(int classNumber) {
        // Class numbers are 1-based, so class 1 is the first term. A class number of 0 or one past
        // the size makes LinkedList.get throw IndexOutOfBoundsException.
        return classes.get(classNumber-1).colour;
    }

    /**
     * Returns null when the term has no comment; setComment stores blank comments as null.
     */
    public String getComment(int classNumber) {
        return classes.get(classNumber-1).comment;
    }

/*----------------------------------------------------------------------------*/

    public int getNoccs(int classNumber) {
        // Returns the cached count set by setNoccs or setDBOccs, not a fresh database count.
        return classes.get(classNumber-1).nOccs;
    }

/*----------------------------------------------------------------------------*/

    public void setNoccs(int classNumber,int n) {
        classes.get(classNumber-1).nOccs = n;
    }

/*----------------------------------------------------------------------------*/

    EnvScheme(DEXFile.DEXsection section,SBdb db)
            throws SBException,SQLException {
        // Reads label/value pairs in order. A "Column Name" entry starts a new term, and a
        // following "Colour" entry sets the colour of the most recent term.
        super("ENV_SCH","ENVSCH_ID",false);
        sbdb = db;
        name = "Dex scheme";
        for ( int i = 0 ; i < section.label.size() ; i++ ) {
            // Labels are upper-cased, but every comparison below ignores case anyway. Values are
            // trimmed so numbers and names parse without padding.
            String label = ((String)section.label.get(i)).toUpperCase();
            String value = ((String)section.value.get(i)).trim();
            if ( label.equalsIgnoreCase("Scheme ID") ) {
                // A non-numeric Scheme ID value throws NumberFormatException from
                // Integer.parseInt.
                ID = Integer.parseInt(value);
            }
            else if ( label.equalsIgnoreCase("Scheme name") ) {
                name = value;
            }
            else if ( label.equalsIgnoreCase("Number of columns") ) {
                // The column count is not needed, because the number of terms comes from the
                // Column Name entries.
                continue;
            }
            else if ( label.equalsIgnoreCase("Column Name") ) {
                classes.add(new EnvTerm(value));
            }
            else if ( label.equalsIgnoreCase("Colour") &&
                    ! classes.isEmpty() ) {
                // A Colour entry before any Column Name is ignored, and unknown labels fall
                // through with no effect.
                classes.getLast().colour = ColourUtils.getColour(value);
            }
        }
        setAcm(0);
    }

/*----------------------------------------------------------------------------*/

    @Override
    public int compareTo(Object rhs) {
        // Compares this name with the other object's string form; for another scheme with an empty
        // name and a non-zero ID that is "Scheme ID no. N".
        return name.compareTo(rhs.toString());
    }

/*----------------------------------------------------------------------------*/

    public Date getCreated() {return audit.created;}

    public int getCreator() {return audit.creator;}

    public Date getModified() {return audit.modified;}

    public int getModifier() {return audit.modifier;}

/*----------------------------------------------------------------------------*/

    public boolean match(EnvScheme rhs) {
        // Two schemes match when they have the same number of terms and identical, case-sensitive
        // names at each position. Colours and comments are not compared.
        if ( classes.size() != rhs.classes.size() ) { return false; }
        for ( int i = 0 ; i < classes.size() ; i++ ) {
            if ( ! classes.get(i).name.equals(rhs.classes.get(i).name) ) {
                return false;
            }
        }
        return true;
    }

/*----------------------------------------------------------------------------*/

    public Color getStatus() { return status; }

/*----------------------------------------------------------------------------*/

    public String statusString() { return name; }

/*----------------------------------------------------------------------------*/

    @Override
    public EnvScheme getLink() { return link; }

/*----------------------------------------------------------------------------*/

    public String getLinkTerm(int termIndex) {
        // Returns the name of the linked scheme's term for this 1-based class. For example, if
        // class 2 has linkTerm 5, the result is link.getTerm(5); an unmatched term gives null.
        if ( link == null ) { return null; }
        if ( classes.get(termIndex-1).linkTerm > 0 ) {
            return link.getTerm(classes.get(termIndex-1).linkTerm);
        }
        return null;
    }

/*----------------------------------------------------------------------------*/

    public String getLinkComment(int termIndex) {
        // Follows the same mapping as getLinkTerm but returns the linked term's comment.
        if ( link == null ) { return null; }
        if ( classes.get(termIndex-1).linkTerm > 0 ) {
            return link.getComment(classes.get(termIndex-1).linkTerm);
        }
        return null;
    }

/*----------------------------------------------------------------------------*/

    public Integer getLinkTermIndex(int termIndex) {
        // Returns null rather than 0 when the link or the match is missing, so callers such as
        // reassignFromLink can skip unmatched classes.
        if ( link == null ) { return null; }
        if ( classes.get(termIndex-1).linkTerm > 0 ) {
            return classes.get(termIndex-1).linkTerm;
        }
        return null;
    }

/*----------------------------------------------------------------------------*/

    public Color getLinkColour(int termIndex) {
        // White is the fallback colour for a missing link or an unmatched term.
        if ( link == null ) { return Color.WHITE; }
        if ( classes.get(termIndex-1).linkTerm > 0 ) {
            return link.getColour(classes.get(termIndex-1).linkTerm);
        }
        return Color.WHITE;
    }

/*----------------------------------------------------------------------------*/

    public void setLinkTerm(int termIndex,String className)
            throws SBException {
        if ( link == null ) { return; } // shouldn't get called without link
        // getTermIndex throws SBException for a name not in the linked scheme, and returns 0 for
        // the no-term text, which clears the link for that class.
        classes.get(termIndex-1).linkTerm = link.getTermIndex(className);
    }

/*----------------------------------------------------------------------------*/

    public void setLink(EnvScheme scheme) {
        // Every old index is cleared first, so indices from a previous link never survive a relink
        // or an unlink.
        for ( EnvTerm t : classes ) { t.linkTerm = 0; }
        link = scheme;
        if ( link != null ) {
            boolean allMatched = true;
            for ( EnvTerm t : classes ) {
                try {
                    // Matching is by name, ignoring case. A term with no counterpart keeps 0 and
                    // makes the status PARTSTORED; for example, 2 of 3 terms found gives
                    // PARTSTORED.
                    t.linkTerm = link.getTermIndex(t.name);
                }
                catch ( Exception ex ) {
                    allMatched = false;
                }
            }
            status = allMatched ? STORED : PARTSTORED;
        }
        else {
            status = NOTSTORED;
        }
    }

/*----------------------------------------------------------------------------*/

    @Override
    public String toString() {
        // A stored scheme with an empty name is shown by its ID, so the combo lists and compareTo
        // never get an empty label for it.
        if ( name.length() == 0 && ID != 0 ) {
            return "Scheme ID no. " + ID;
        }
        return name;
    }

/*----------------------------------------------------------------------------*/

    EnvScheme(SBdb sbdb,int iID) throws SQLException {
        super("ENV_SCH","ENVSCH_ID",false);
        this.sbdb = sbdb;

        // Loads the scheme row and then its members. If no row has this ID, ID stays 0, the name
        // stays null and the term list stays empty.
        String sql = "SELECT name,acm," +
                Audit.sqlFieldString() +
                " FROM " + sbdb.DBTableName("ENV_SCH") +
                " WHERE envsch_id=" + iID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            EnvTerm t;
            if ( rs.next() ) {
                ID = iID;
                name = SB.getDBString(rs,"name");
                setAcm(rs.getInt("acm"));
                audit = new Audit(rs);
                // The first result set is closed before the same Statement runs the member query.
                rs.close();
                sql = "SELECT term_no, term, red, green, blue, comments" +
                        " FROM " + sbdb.DBTableName("ENVSCHMBR") +
                        " WHERE envsch_id=" + iID + " ORDER BY term_no";
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                int i, r, g, b;
                while ( rs.next() ) {
                    // term_no must be 1..MAXCLASSES. The message shows the zero-based value, so
                    // term_no 31 is reported as 30.
                    if ( ((i = rs.getInt("term_no") - 1) >= MAXCLASSES)
                            || (i < 0) ) {
                        throw new IllegalStateException(
                                "Incorrect term_no " + i +
                                " found in ENVSCHMBR for scheme ID: " + iID +
                                "\nMax no. allowable classes=" + MAXCLASSES);
                    }
                    t = new EnvTerm(SB.getDBString(rs,"term"));
                    r = rs.getInt("red");
                    g = rs.getInt("green");
                    b = rs.getInt("blue");
                    t.colour = new Color(r,g,b);
                    t.comment = rs.getString("comments");
                    // Terms are appended in term_no order, so a gap in stored numbers closes up
                    // and the list position becomes the class number.
                    classes.add(t);
                }
            }
        }
    }

/*----------------------------------------------------------------------------*/

    static EnvScheme load(SBdb sbdb,int schID,EnvScheme scheme)
            throws SQLException,SBException {
        // Refreshes an existing object in place, so references held elsewhere stay valid. A scheme
        // passed in with a different ID is rejected.
        if ( (scheme != null) && (scheme.getID() != schID) ) {
            throw new IllegalArgumentException(
                    "Attempt to refresh env scheme using different ID");
        }
        EnvScheme temp = new EnvScheme(sbdb,schID);
        if ( scheme != null ) {
            scheme.name = temp.name;
            scheme.audit = new Audit(temp.audit);
            scheme.classes.clear();
            // The refreshed term objects come from the fresh load, so any linkTerm and nOccs
            // values on the old terms are lost.
            scheme.classes.addAll(temp.classes);
        }
        else {
            scheme = temp;
        }
        return scheme;
    }

/*----------------------------------------------------------------------------*/

    public void insertRow(int insertPoint) throws SBException {
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to update env scheme");
        }
        // With MAXCLASSES 30 the insert is refused once 30 terms are held. insertPoint runs
        // 0..size.
        if ( classes.size() >= MAXCLASSES ) {
            throw new SBException("Maxiumum number of classes (" +
                    MAXCLASSES + ") reached");
        }
        // insertPoint 0 puts the new empty term first, and size appends it. Later terms shift up
        // one class number.
        classes.add(insertPoint,new EnvTerm(""));
    }

/*----------------------------------------------------------------------------*/

    public void addRow() throws SBException {
        // Appends through insertRow, so the same edit guard and size limit apply.
        insertRow(classes.size());
    }

/*----------------------------------------------------------------------------*/

    public void setTerm(int row,String term) throws SBException {
        // Unlike the getters, row here is zero-based; row 0 is class number 1.
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to update env scheme");
        }
        // Rows at or beyond the size are refused with SBException.
        if ( row >= classes.size() ) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        // A null term is stored as an empty string, keeping the non-null rule of EnvTerm.name.
        if ( term == null ) { term = ""; }
        classes.get(row).name = term;
    }

/*----------------------------------------------------------------------------*/

    public void setColour(int row,Color colour)
            throws SBException, SQLException {
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to update env scheme");
        }
        if ( row >= classes.size() ) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        // Null becomes cyan, the same default a new term gets.
        if ( colour == null ) { colour = Color.CYAN; }
        classes.get(row).colour = colour;
    }

/*----------------------------------------------------------------------------*/

    public void setComment(int row,String comment)
            throws SBException, SQLException {
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to update env scheme");
        }
        if ( row >= classes.size() ) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        // Trims the comment and stores a blank one as null, so "   " and no comment are held
        // alike.
        comment = comment.trim();
        if ( comment.isEmpty() ) {
            comment = null;
        }
        classes.get(row).comment = comment;
    }

/*----------------------------------------------------------------------------*/

    public void deleteRow(int deletePoint) {
        // Throws IllegalStateException, unlike the other editors, which throw SBException, so
        // callers do not have to declare it.
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new IllegalStateException("Attempt to update env scheme");
        }
        classes.remove(deletePoint);
    }

/*----------------------------------------------------------------------------*/

    public boolean checkNameUnique() throws SQLException {
        // Compares upper-cased names, so "Marine" and "MARINE" clash. The name is bound as a
        // parameter, and a stored scheme excludes its own row.
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("ENV_SCH") +
                " WHERE ucase(name)=?";
        if ( ID != 0 ) { sql += " AND envsch_id <> " + ID; }
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setString(1,name.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            boolean unique = true;
            // Any other row with the same name makes the name non-unique; an empty result means
            // unique.
            if ( rs.next() ) { unique = false; }
            return unique;
        }
    }

/*----------------------------------------------------------------------------*/

    public int getNoccs() throws SQLException {
        // Counts every interval row that uses this scheme, whatever its terms; the per-class
        // overload instead reads the cached nOccs.
        String sql = "SELECT count(envsch_id) as nOcc FROM " +
                sbdb.DBTableName("IGD_ENV") + " WHERE envsch_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if ( rs.next() ) { nDbOccs = rs.getInt("nOcc"); }
            return nDbOccs;
        }
    }

/*----------------------------------------------------------------------------*/

    public int getNAnalyHdrOccs() throws SQLException {
        // Counts analysis headers that refer to this scheme.
        String sql = "SELECT count(envsch_id) as nOcc FROM " +
                sbdb.DBTableName("ANALY_HDR") + " WHERE envsch_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if ( rs.next() ) { nDbOccs = rs.getInt("nOcc"); }
            return nDbOccs;
        }
    }

/*----------------------------------------------------------------------------*/

    public List getOccs(int entryNo) throws SQLException {
        // Lists wells that use this scheme, as "name (code) " strings. An entryNo of 0 or below
        // lists every well; a positive entryNo keeps rows where any interval column equals it.
        String sql =
                "SELECT DISTINCT w.well_name,v.well_code" +
                " FROM " + sbdb.DBTableName("IGD_ENV")+ " i," +
                sbdb.DBTableName("WELL_IDENT") + " v," +
                sbdb.DBTableName("WELLS")+ " w" +
                " WHERE i.envsch_id=" + ID +
                " AND i.well_id=v.well_id AND v.well_code=w.well_code";
        if ( entryNo > 0 ) {
            sql += " AND (" +
                    "i.up=" + entryNo +
                    " OR i.ud=" + entryNo +
                    " OR i.lp=" + entryNo +
                    " OR i.ld=" + entryNo +
                    " OR i.qual=" + entryNo + ")";
        }
        // order by well name
        sql += " ORDER BY well_name";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList();
            while ( rs.next() ) {
                occs.add(rs.getString("well_name") + " ("
                        + rs.getString("well_code") + ") ");
            }
            // Analysis hits are appended after the interval hits and sorted separately, so a well
            // can appear twice, once with the " - Sample analyses" suffix.
            sql =
                "SELECT DISTINCT w.well_name,v.well_code" +
                " FROM " + sbdb.DBTableName("SMPDTL") + " s," +
                sbdb.DBTableName("WELL_IDENT") + " v," +
                sbdb.DBTableName("WELLS") + " w," +
                sbdb.DBTableName("ANALY_HDR") + " h" +
                " WHERE h.envsch_id=" + ID +
                " AND h.well_id=s.well_id AND h.analy_id=s.analy_id" +
                " AND h.well_id=v.well_id AND v.well_code=w.well_code";
            // Only samples whose proximal or distal class equals the entry are kept, within
            // analyses whose header uses this scheme.
            if ( entryNo > 0 ) {
                sql += " AND (" +
                    "s.proximal=" + entryNo +
                    " OR s.distal=" + entryNo + ")";
            }
            // order by well name
            sql += " ORDER BY well_name";
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while ( rs.next() ) {
                occs.add(rs.getString("well_name") + " ("
                        + rs.getString("well_code") + ") - Sample analyses");
            }
            return occs;
        }
    }

/*----------------------------------------------------------------------------*/

    public void setDBOccs() throws SQLException {
        // Runs over class numbers 1..size and caches each interval count in the term's nOccs;
        // analysis usage is not included.
        for ( int entry = 1 ; entry <= classes.size() ; entry++ ) {
            setNoccs(entry,getNdbOccs(entry));
        }
    }

/*----------------------------------------------------------------------------*/

    public int getNdbOccs(int entry) throws SQLException {
        // Sums a separate count for each interval column, so one row that uses the class in two
        // columns counts twice. For example, up=2 and lp=2 adds 2 for class 2.
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for ( String s : intervalFields ) {
                String sql = "SELECT count(well_id) as total FROM " +
                        sbdb.DBTableName("IGD_ENV") +
                        " WHERE envsch_id=" + ID + " AND " + s + "=" + entry;
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while ( rs.next() ) {
                    occs += rs.getInt("total");
                }
            }
        }
        return occs;
    }

/*----------------------------------------------------------------------------*/

    private int getNdbAnalyOccs(int entry) throws SQLException {
        // Counts sample rows whose analysis header uses this scheme and whose proximal or distal
        // column equals the entry, summing the two columns as getNdbOccs does.
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for ( String s : analysisFields ) {
                String sql = "SELECT count(*) as total FROM " +
                        sbdb.DBTableName("SMPDTL") + " s " +
                        " INNER JOIN " + sbdb.DBTableName("ANALY_HDR") + " h " +
                        " ON (s.WELL_ID=h.WELL_ID AND s.ANALY_ID=h.ANALY_ID AND h.ENVSCH_ID=" + ID + " AND s." + s + "=" + entry +")";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while ( rs.next() ) {
                    occs += rs.getInt("total");
                }
            }
        }
        return occs;
    }

/*----------------------------------------------------------------------------*/

    void deleteEntries() throws SQLException {
        // Removes only this scheme's interval rows. An unstored scheme with ID 0 has none, so
        // nothing is run.
        if ( (ID != 0) ) {
            String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") +
                    " WHERE envsch_id=" + ID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }

/*----------------------------------------------------------------------------*/

    void delete() throws SQLException,SBPermissionException {
        // Checks write permission, then deletes the members, the access list and finally the
        // scheme row, so child rows are gone before their parent. Interval rows are left to
        // deleteEntries.
        if ( (ID != 0) ) {
            if ( ! canWrite(sbdb) ) {
                throw new SBPermissionException(
                    getDeniedReason(sbdb,"scheme",true));
            }
            String sql[] = {
                    "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR") +
                    " WHERE envsch_id=" + ID,
                    "DELETE FROM " + sbdb.DBTableName("ENV_SCH_ACL") +
                    " WHERE envsch_id=" + ID,
                    "DELETE FROM " + sbdb.DBTableName("ENV_SCH") +
                    " WHERE envsch_id=" + ID,
            };
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                for ( String sqlq : sql ) {
                    stmt.executeUpdate(sbdb.modQuery(sqlq));
                }
            }
        }
    }

/*----------------------------------------------------------------------------*/

    public void update(EnvScheme rhs) throws SQLException,
            SBPermissionException,SBException {
        // Writes the edited copy rhs over this stored scheme. Stored class numbers are remapped
        // first when the term count changes, then the members are replaced and the new state is
        // committed.
        if ( ID == 0 ) {
            throw new IllegalArgumentException(
                    "Attempt to update unstored EnvScheme");
        }
        if ( ! canWrite(sbdb) ) {
            throw new SBPermissionException(
                getDeniedReason(sbdb,"scheme",true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // One fresh audit record supplies the audit columns set alongside every remapping
            // statement.
            Audit intervalAudit = new Audit();
            /*
             * term numbers used in intervals and analyses only need
             * re-assigning when the number of classes changes
             */
            if ( rhs.getNClasses() != getNClasses() ) {
                // Per-class usage from intervals and analyses together, indexed by class number
                // minus one.
                int[] occs = new int[classes.size()];
                int termIndex = 1;
                // check interval usage to begin with
                for ( EnvTerm t : classes ) {
                    int nOccs = getNdbOccs(termIndex) + getNdbAnalyOccs(termIndex);
                    // The check runs before any row is rewritten, so a used term missing from rhs
                    // aborts with the database unchanged. Unused terms may be dropped.
                    if ( (nOccs > 0) && ! rhs.hasTerm(t.name) ) {
                        throw new SBException(
                                "Can't delete a term which is used in intervals or analyses");
                    }
                    occs[termIndex-1] = nOccs;
                    termIndex ++;
                }
                if ( rhs.getNClasses() < getNClasses() ) {
                    /*
                     * We have less classes in the new scheme
                     */
                    termIndex = 1;
                    // Ascending order moves lower classes out before higher ones land on them. For
                    // example, old [A,B,C] to new [B,C]: B moves 2 to 1, then C moves 3 to 2 after
                    // B has left 2.
                    for ( EnvTerm t : classes ) {
                        // The usage test comes first, so getTermIndex is never asked for an unused
                        // term that rhs dropped, which would throw.
                        if ( (occs[termIndex-1] > 0)
                                        && rhs.getTermIndex(t.name) != termIndex ) {
                            // if we need to re-assign to a lower term, do it now
                            int newTermIndex = rhs.getTermIndex(t.name);
                            // re-assign terms in intervals
                            for ( String s : intervalFields ) {
                                // Rewrites each interval column of this scheme from the old class
                                // number to the new one, together with the audit columns.
                                String sql =
                                        "UPDATE " + sbdb.DBTableName("IGD_ENV") +
                                        " SET " + s + "=" + newTermIndex + "," +
                                        intervalAudit.sqlUpdate(sbdb,stmt,false) +
                                        " WHERE " + s + "=" + termIndex +
                                        " AND envsch_id=" + ID;
                                stmt.executeUpdate(sbdb.modQuery(sql));
                            }
                            // re-assign terms in analyses
                            for ( String s : analysisFields ) {
                                // The correlated EXISTS limits the change to samples whose
                                // analysis header belongs to this scheme.
                                String sql =
                                        "UPDATE " + sbdb.DBTableName("SMPDTL") +
                                        " s SET " + s + "=" + newTermIndex + "," +
                                        intervalAudit.sqlUpdate(sbdb,stmt,false) +
                                        " WHERE EXISTS (SELECT * FROM " +
                                        sbdb.DBTableName("ANALY_HDR") +
                                        " WHERE well_id=s.well_id AND analy_id=s.analy_id" +
                                        " AND envsch_id=" + ID + " AND s." + s + "=" + termIndex + ")";
                                stmt.executeUpdate(sbdb.modQuery(sql));
                            }
                        }
                        termIndex ++;
                    }
                }
                else {
                    /*
                     * More classes in the new scheme
                     * Later classes exist in the old scheme, check they are assigned to
                     * terms from top to bottom
                     */
                    for ( termIndex = getNClasses() ; termIndex > 0 ; termIndex -- ) {
                        EnvTerm t = classes.get(termIndex-1);
                        // Same short-circuit as the shrinking case, so unused dropped terms are
                        // not looked up.
                        if ( (occs[termIndex-1] > 0)
                                        && (rhs.getTermIndex(t.name) != termIndex) ) {
                            // if we need to re-assign to a different term, do it now
                            int newTermIndex = rhs.getTermIndex(t.name);
                            // re-assign terms in intervals
                            for ( String s : intervalFields ) {
                                String sql =
                                        "UPDATE " + sbdb.DBTableName("IGD_ENV") +
                                        " SET " + s + "=" + newTermIndex + "," +
                                        intervalAudit.sqlUpdate(sbdb,stmt,false) +
                                        " WHERE " + s + "=" + termIndex +
                                        " AND envsch_id=" + ID;
                                stmt.executeUpdate(sbdb.modQuery(sql));
                            }
                            // re-assign terms in analyses
                            for ( String s : analysisFields ) {
                                String sql =
                                        "UPDATE " + sbdb.DBTableName("SMPDTL") +
                                        " s SET " + s + "=" + newTermIndex + "," +
                                        intervalAudit.sqlUpdate(sbdb,stmt,false) +
                                        " WHERE EXISTS (SELECT * FROM " +
                                        sbdb.DBTableName("ANALY_HDR") +
                                        " WHERE well_id=s.well_id AND analy_id=s.analy_id" +
                                        " AND envsch_id=" + ID + " AND s." + s + "=" + termIndex + ")";
                                stmt.executeUpdate(sbdb.modQuery(sql));
                            }
                        }
                    }
                }
            }
            // can safely update/delete and replace
            String sql = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR") +
                    " WHERE envsch_id=" + ID;
            // Members are deleted and reinserted from rhs, numbered by their position in rhs.
            stmt.executeUpdate(sbdb.modQuery(sql));
            // A copy of the audit is updated, and this.audit is replaced only after every
            // statement has run.
            Audit temp = new Audit(audit);
            sql = "UPDATE " + sbdb.DBTableName("ENV_SCH") + " SET name=" +
                    SB.DBString(rhs.name.trim()) + "," + temp.sqlUpdate(sbdb,stmt,false) +
                    " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            for ( String s : rhs.getClassesSQLInsert(ID) ) {
                stmt.executeUpdate(sbdb.modQuery(s));
            }

            // update audit stuff now we've completed store
            audit = temp;
        }
        // now commit, reload and sync
        sbdb.commit();
        // After the commit, the local copy takes the name and terms of rhs; linkTerm and nOccs
        // start again at 0.
        name = rhs.name.trim();
        classes.clear();
        EnvTerm n;
        for ( EnvTerm t : rhs.classes ) {
            n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
        sbdb.refresh();
    }

/*----------------------------------------------------------------------------*/

    Date getUpdated() {
        return audit.updated;
    }

/*----------------------------------------------------------------------------*/

    void store() throws SQLException,SBException,SBPermissionException {
        // Only an unstored scheme on a connected database can be inserted; stored schemes go
        // through update instead.
        if ( (ID > 0) || ! sbdb.isConnected() ) {
            throw new IllegalStateException("Illegal attempt to store EnvScheme");
        }
        if ( ! canWrite(sbdb) ) {
            throw new SBPermissionException(
                getDeniedReason(sbdb,"scheme",true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Gets the next key for the scheme table from the control counter.
            int tempID = sbdb.nextControl("ENV_SCH","ENVSCH_ID");
            String sql = "INSERT INTO " + sbdb.DBTableName("ENV_SCH") +
                    " (envsch_id,name," +
                    Audit.sqlFieldString() +
                    " ) VALUES (" + tempID + "," +
                    SB.DBString(name) + "," +
                    audit.sqlInsert(sbdb,stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            // Members are inserted with term_no 1..n. ID is set only after every insert succeeds,
            // so a failure leaves the scheme unstored. No commit is made here.
            for ( String s : getClassesSQLInsert(tempID) ) {
                stmt.executeUpdate(sbdb.modQuery(s));
            }
            // update the Java item
            ID = tempID;
        }
    }

/*----------------------------------------------------------------------------*/

    private String[] getClassesSQLInsert(int tempID) {
        // term_no is the list position plus one, matching the 1-based class numbers; the second
        // term gets 2.
        String[] sql = new String[classes.size()];
        for ( int i = 0 ; i < classes.size() ; i++ ) {
            EnvTerm t = classes.get(i);
            sql[i] = "INSERT INTO " + sbdb.DBTableName("ENVSCHMBR") +
                        " (envsch_id,term_no,term,red,green,blue,comments)" +
                        " VALUES (" +
                        tempID + "," +
                        (i+1) + "," +
                        SB.DBString(t.name) + "," +
                        t.colour.getRed() + "," +
                        t.colour.getGreen() + "," +
                        t.colour.getBlue() + "," +
                        SB.DBString(t.comment) + ")";
        }
        return sql;
    }

/*----------------------------------------------------------------------------*/

    public String getTerm(int classNumber) {
        // Any class number outside 1..size, including 0, returns the no-term text, which
        // getTermIndex maps back to 0.
        if ( (classNumber > 0) && (classNumber <= classes.size()) ) {
            return classes.get(classNumber-1).name;
        }
        return NOTERMTEXT;
    }

/*----------------------------------------------------------------------------*/

    public int getTermIndex(String className) throws SBException {
        // The no-term text must match exactly, while term names match ignoring case. indexOf finds
        // this same object, because EnvTerm does not override equals.
        if ( className.equals(NOTERMTEXT) ) { return 0; }
        for ( EnvTerm t : classes ) {
            if ( className.equalsIgnoreCase(t.name) ) {
                return classes.indexOf(t) + 1;
            }
        }
        throw new SBException("Cannot find palaeoenvironment term '" +
                className + "' in scheme: " + name);
    }

/*----------------------------------------------------------------------------*/

    private boolean hasTerm(String className) throws SBException {
        // Uses the same case-insensitive match as getTermIndex but reports absence as false
        // instead of throwing.
        for ( EnvTerm t : classes ) {
            if ( className.equalsIgnoreCase(t.name) ) {
                return true;
            }
        }
        return false;
    }

/*----------------------------------------------------------------------------*/

    static void loadAll(SBdb sbdb,HashMap<Integer,EnvScheme> envSchemes)
            throws SQLException {
        // Adds schemes whose IDs are not yet in the map, in ID order. Schemes already present are
        // not reloaded, and map entries for rows no longer stored are not removed.
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("env_sch") +
                " ORDER BY envsch_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int ID;
            while ( rs.next() ) {
                ID = rs.getInt("envsch_id");
                if ( envSchemes.get(ID) == null ) {
                    envSchemes.put(ID,new EnvScheme(sbdb,ID));
                }
            }
        }
    }

/*----------------------------------------------------------------------------*/

    public void fillCombo(JComboBox combo,int selectedIndex,boolean allowBlank) {
        // The combo is rebuilt from the current terms, with an optional empty first entry.
        combo.removeAllItems();
        if ( allowBlank ) {
            combo.addItem("");
        }
        for ( EnvTerm t : classes ) {
            combo.addItem(t.name);
        }
        if ( (selectedIndex > 0) && (selectedIndex <= classes.size()) ) {
            // selectedIndex is a class number. With a blank entry, class k sits at combo index k,
            // so 3 selects index 3; without it, class k sits at k-1. An out-of-range value leaves
            // the combo's own selection.
            combo.setSelectedIndex(selectedIndex - (allowBlank ? 0 : 1));
        }
    }

/*----------------------------------------------------------------------------*/

    void writeDEX(FileWriter out,String eol) throws IOException {
        // Writes the labels the DEX constructor reads back ("Scheme name", "Scheme ID", "Number of
        // columns", "Column name", "Colour"); that constructor matches labels ignoring case.
        // Comments and audit data are not written.
        out.write("[Palaeoenvironment Scheme]" + eol);
        out.write("Scheme name = " + name + eol);
        out.write("  Scheme ID : " + ID + eol);
        out.write("  Number of columns : ");
        out.write(classes.size() + eol);
        for ( EnvTerm t : classes ) {
            out.write("Column name = " + t.name + eol);
            // The colour is written as red,green,blue integers in 0..255.
            out.write("  Colour : " + t.colour.getRed() + ','
                    + t.colour.getGreen() + ',' + t.colour.getBlue() + eol);
        }
        out.write(eol);
    }

/*----------------------------------------------------------------------------*/

    void writeXML(BufferedWriter out,int indent) throws IOException {
        // Builds an indent of the requested number of spaces. Members use one indent and their
        // children two, while the outer element is not indented.
        String ind = new String();
        while ( ind.length() < indent ) { ind += ' '; }
        out.write("<EnvironmentScheme>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        out.write(ind + "<SchemeID>" + ID + "</SchemeID>\n");
        for ( EnvTerm t : classes ) {
            out.write(ind + "<Member>\n");
            out.write(ind + ind + "<Term>" +
                    SB.getXMLstring(t.name) + "</Term>\n");
            SB.writeXMLColour(t.colour,out,ind+ind);
            out.write(ind + "</Member>\n");
        }
        out.write("</EnvironmentScheme>\n");
    }

/*----------------------------------------------------------------------------*/

    @Override
    public int getID() {return ID;}

/*----------------------------------------------------------------------------*/

    public String getName() {return name;}

/*----------------------------------------------------------------------------*/

    public void setName(String name) throws SBException, SQLException {
        // Same edit guard as the row editors; a workspace or unstored scheme may be renamed.
        if ( (ID > 0) && (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to update env scheme");
        }
        this.name = name;
    }

/*----------------------------------------------------------------------------*/

    public int getNClasses() {return classes.size();}

   /*-------------------------------------------------------------------------*/

    public void resetNoccs() {
        // Clears every cached count, so values from an earlier setDBOccs or setNoccs are not
        // shown.
        for ( EnvTerm t : classes ) { t.nOccs = 0; }
    }

   /*-------------------------------------------------------------------------*/

    public void updateSchemeFromLink() throws SBException, SQLException {
        /* check if the link's term order differs - if so, update
         * all interval environment classes
         * then set term and colour values for local copy of scheme
         */
        boolean updateZones = false;
        // Needs a link whose per-term indices were already resolved by setLink.
        if ( link == null ) { throw new SBException("Link null in updateFromLink"); }
        // first, compare local and link classes
        for ( int i = 0  ; i < classes.size() ; i++ ) {
            // Zones need rewriting when any term's link index differs from its own position,
            // including 0 for an unmatched term. For example, local [A,B] and link [B,A] give
            // linkTerm [2,1].
            if ( classes.get(i).linkTerm != i+1 ) {
                updateZones = true;
                break;
            }
        }
        if ( updateZones ) {
            System.out.println("Updating zones from env scheme link...");
            // create a local array holding the term mapping
            int[] linkTerm = new int[classes.size()];
            for ( int i = 0 ; i < linkTerm.length ; i++ ) {
                linkTerm[i] = classes.get(i).linkTerm;
            }
            for ( Iterator it = sbdb.getWellIterator() ; it.hasNext() ; ) {
                Well well = (Well)it.next();
                for ( Iterator iti = well.getInterpIterator() ; iti.hasNext() ; ) {
                    IGDIntervalEnv zone;
                    WellInterp wellInterp = (WellInterp)iti.next();
                    for ( Iterator ite = wellInterp.getEnvs().iterator() ; ite.hasNext() ; ) {
                        zone = (IGDIntervalEnv)ite.next();
                        // Only zones that use this scheme's ID are changed.
                        if ( zone.getSchID() == getID() ) {
                            // Each non-zero class number is mapped through the array, and 0 stays
                            // 0. With linkTerm [2,1], a zone with up=1 gets 2; an unmatched term
                            // maps to 0.
                            zone.updateFromLink(
                                    (zone.getUp() > 0 ? linkTerm[zone.getUp()-1] : 0),
                                    (zone.getUd() > 0 ? linkTerm[zone.getUd()-1] : 0),
                                    (zone.getLp() > 0 ? linkTerm[zone.getLp()-1] : 0),
                                    (zone.getLd() > 0 ? linkTerm[zone.getLd()-1] : 0),
                                    (zone.getQual() > 0 ? linkTerm[zone.getQual()-1] : 0));
                        }
                    }
                }
            }
        }
        // finally update local terms and colours
        classes.clear();
        EnvTerm n;
        // The local terms become copies of the link's terms, so the local numbering now equals the
        // link's, matching the remapped zones; linkTerm values restart at 0.
        for ( EnvTerm t : link.classes ) {
            n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
    }

/*----------------------------------------------------------------------------*/

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // The analyst can be set only when not connected to a live database.
        if ( (sbdb != null) && sbdb.isConnected() ) {
            throw new SBException("Attempt to set analyst on connected " +
                    "database for env scheme: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

/*----------------------------------------------------------------------------*/

    public void reassignFromLink()
            throws SBException, SQLException, SBPermissionException {
        // Moves every stored interval and analysis that uses this scheme onto the linked scheme,
        // translating class numbers through the link indices.
        if ( link == null ) {
            throw new SBException("Link null in EnvScheme.reassignFromLink");
        }
        // assume we have already established a link manually if one didn't exist
        if ( (sbdb == null) || ! sbdb.isConnected() ) {
            throw new SBException("Attempt to reassign EnvScheme " +
                    "in workspace or no database connection" + this);
        }
        if ( ! canWrite(sbdb) ) {
            throw new SBPermissionException(
                getDeniedReason(sbdb,"scheme",true));
        }
        // update zones with new scheme and terms
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // One fresh audit record supplies the audit columns for each statement.
            Audit temp = new Audit();
            Integer linkIndex;
            for ( String s : intervalFields ) {
                for ( int entry = 1 ; entry <= classes.size() ; entry++ ) {
                    // Classes with no linked counterpart are skipped, so their rows keep the old
                    // number.
                    linkIndex = getLinkTermIndex(entry);
                    if ( linkIndex != null ) {
                        // Example: with class 1 linked to 2 and class 2 linked to 1, rows with 1
                        // become -2 and rows with 2 become -1, and the later sign flip gives 2 and
                        // 1 without the two groups mixing.
                        String sql = "UPDATE " + sbdb.DBTableName("igd_env") +
                                " set " + s + "=" + (-linkIndex) + "," +
                                temp.sqlUpdate(sbdb,stmt,false) +
                                " WHERE " + s + "=" + entry +
                                " AND envsch_id=" + ID;
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                // Rows first take the negated link number and are flipped back here, so a row
                // already moved is never matched again by a later entry.
                String sql = "UPDATE " + sbdb.DBTableName("igd_env") +
                        " set " + s + "=-" + s + "," +
                        temp.sqlUpdate(sbdb,stmt,false) +
                        " WHERE " + s + "<0 AND envsch_id=" + ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // Switched only after all five columns are remapped, because the statements above find
            // rows by this scheme's ID.
            String sql = "UPDATE " + sbdb.DBTableName("igd_env") +
                    " set envsch_id=" + link.getID() + "," +
                    temp.sqlUpdate(sbdb,stmt,false) +
                    " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            // now update analyses and headers
            for ( String s : analysisFields ) {
                for ( int entry = 1 ; entry <= classes.size() ; entry++ ) {
                    linkIndex = getLinkTermIndex(entry);
                    if ( linkIndex != null ) {
                        sql = "UPDATE " + sbdb.DBTableName("smpdtl") +
                                " s set " + s + "=" + (-linkIndex) + "," +
                                temp.sqlUpdate(sbdb,stmt,false) +
                                " WHERE " + s + "=" + entry +
                                " AND EXISTS (" +
                                "SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") +
                                " h where h.envsch_id=" + ID +
                                " and h.analy_id=s.analy_id and h.well_id=s.well_id)";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                sql = "UPDATE " + sbdb.DBTableName("smpdtl") +
                        " s set " + s + "=-" + s + "," +
                        temp.sqlUpdate(sbdb,stmt,false) +
                        " WHERE " + s + "<0" +
                        " AND EXISTS (" +
                        "SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") +
                        " h where h.envsch_id=" + ID +
                        " and h.analy_id=s.analy_id and h.well_id=s.well_id)";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // Finally, every analysis header of this scheme is pointed at the linked scheme.
            sql = "UPDATE " + sbdb.DBTableName("analy_hdr") +
                    " set envsch_id=" + link.getID() + "," +
                    temp.sqlUpdate(sbdb,stmt,false) +
                    " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

}
