/*
 * Holds one ANALY_HDR row in memory and keeps it in step with the database or with a workspace XML
 * file. Instances come from four places: the two creating constructors, which call store to insert
 * a row when connected; the loading constructor and loadAll, which fill fields through read; and
 * the XML constructor, which parses what writeXML writes. refresh compares a well's cached list
 * with the table's updated timestamps and then reloads, adds or drops sets. update and
 * updateDetails change fields and then write every column back through storeUpdate, which shares
 * setDetails with store, so both bind the columns in the order FIELDS lists them. The other
 * setters change only memory.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

import model2_1.api.Discipline;
import util.DepthUtils;
import util.SB;
import util.SBException;

/**
 * An analysis set of a well (a row of ANALY_HDR): one analyst's analyses of one discipline,
 * numbered per analyst, with their depth and date range, remarks, colour and the abundance and
 * environment schemes they use.
 */
public class AnalystHeader {

    /**
     * The database or workspace the set belongs to, used for table names, user lookups, the
     * connection and whether anything is written at all.
     */
    private final SBdb sbdb;
    private final int wellID;
    /**
     * Unique only within the well: every query keys on well_id together with analy_id.
     */
    private int analyID;
    private Discipline disc;
    /**
     * User ID of the analyst; analystAbr beside it is kept in step by read, updateDetails and
     * setAnalyst, and is null when getUser finds no such user.
     */
    private int analyst;
    private String analystAbr;
    private int analyNo;
    private Double top;
    private Double base;
    private Date from;
    private Date to;
    private String rem;
    /**
     * Scheme IDs of 0 or less mean none: setID stores them as NULL and writeXML leaves them out,
     * and a NULL column reads back as 0 through getInt.
     */
    private int envSchID;
    private int abnSchID;
    private Color colour;
    /**
     * A fresh Audit until load or the XML constructor replaces it with a stored one.
     */
    private Audit audit = new Audit();

    /**
     * A new analysis set, stored when the database is connected.
     */
    AnalystHeader(SBdb sbdb, int wellID, String analyst, Discipline disc, int analyNo, Date from, Date to,
            Double top, Double base, String rem, int envID, int abnID, Color colour)
            throws SQLException, SBException {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.analystAbr = analyst;
        // The abbreviation is resolved to a user ID here.
        this.analyst = sbdb.getUserID(analyst);
        this.disc = disc;
        this.analyNo = analyNo;
        this.from = from;
        this.to = to;
        this.top = top;
        this.base = base;
        this.rem = rem;
        this.envSchID = envID;
        this.abnSchID = abnID;
        this.colour = colour;
        // Takes one more than the highest ID among the well's loaded sets, e.g. IDs 1, 2 and 5
        // give 6, and no sets give 1; when connected, store then replaces this with the database
        // maximum plus one.
        int maxID = 0;
        for (AnalystHeader hdr : sbdb.getWell(wellID).getAnalystHeaders()) {
            maxID = Math.max(maxID, hdr.analyID);
        }
        analyID = maxID + 1;
        store();
    }

    /**
     * A new analysis set with no details; index is the number of sets the well has, so the
     * set takes ID index + 1 unless the database hands out the ID.
     */
    AnalystHeader(SBdb sbdb, int wellID, String analyst, Discipline disc, int analyNo, int index)
            throws SQLException {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.analystAbr = analyst;
        this.analyst = sbdb.getUserID(analyst);
        this.disc = disc;
        this.analyNo = analyNo;
        // Depths, dates, remarks and colour stay null and both scheme IDs stay 0 for this set.
        analyID = index + 1;
        store();
    }

    /**
     * Load an analysis set from the database.
     *
     * @throws SBException if the database holds no such set
     */
    AnalystHeader(SBdb sbdb, int wellID, int analyID) throws SQLException, SBException {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.analyID = analyID;
        // load runs on the connection from getDatabase and leaves the fields unset when no row
        // matches.
        if (!load(sbdb.getDatabase())) {
            throw new SBException("Cannot find analysis set: " + analyID + " of well: " + wellID);
        }
    }

    /**
     * An analysis set of a workspace well read from XML written by writeXML.
     */
    AnalystHeader(SBdb sbdb, int wellID, Element xml) throws SQLException, ParseException, SBException {
        this.sbdb = sbdb;
        this.wellID = wellID;
        // AnalysisID, DisciplineID, Analyst and AnalysisNo must be present: Integer.parseInt
        // throws NumberFormatException on a missing (null) value.
        analyID = Integer.parseInt(xml.getChildTextNormalize("AnalysisID"));
        disc = Discipline.getDisc(xml.getChildTextNormalize("DisciplineID"));
        analyst = Integer.parseInt(xml.getChildTextNormalize("Analyst"));
        Userdef user = sbdb.getUser(analyst);
        // The XML holds the analyst's user ID, so the abbreviation is looked up and is null when
        // the user is not in sbdb.
        analystAbr = user == null ? null : user.getAbr();
        analyNo = Integer.parseInt(xml.getChildTextNormalize("AnalysisNo"));
        String strg;
        // The elements from here on are optional; a missing one leaves a scheme ID at 0 and a
        // depth or date at null.
        if ((strg = xml.getChildTextNormalize("AbundanceSchemeID")) != null) {
            abnSchID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) != null) {
            envSchID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
            top = DepthUtils.parseDepthString(strg);
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
            base = DepthUtils.parseDepthString(strg);
        }
        if ((strg = xml.getChildTextNormalize("DateFrom")) != null) {
            from = SB.DBdf.parse(strg);
        }
        if ((strg = xml.getChildTextNormalize("DateTo")) != null) {
            to = SB.DBdf.parse(strg);
        }
        // Read without normalising, so remarks keep their whitespace; null when the element is
        // absent.
        rem = xml.getChildText("Remarks");
        if (xml.getChild("Colour") != null) {
            colour = SB.parseColour(xml.getChild("Colour"));
        }
        // Without an Audit element the set keeps the fresh Audit from its field initialiser.
        if (xml.getChild("Audit") != null) {
            audit = new Audit(sbdb, xml.getChild("Audit"));
        }
    }

    /**
     * Writes the set: its ID, discipline, analyst, number, schemes, depth and date range, remarks,
     * colour and audit.
     *
     * @return the user IDs of the analyst and the audit
     */
    List<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Child elements are indented three more than the AnalysisSet element.
        String ind = SB.getXMLIndent(indent);
        String ind2 = SB.getXMLIndent(indent + 3);
        out.write(ind + "<AnalysisSet>\n");
        out.write(ind2 + "<AnalysisID>" + analyID + "</AnalysisID>\n");
        out.write(ind2 + "<DisciplineID>" + getDiscID() + "</DisciplineID>\n");
        out.write(ind2 + "<Analyst>" + analyst + "</Analyst>\n");
        out.write(ind2 + "<AnalysisNo>" + analyNo + "</AnalysisNo>\n");
        // Only positive scheme IDs are written, matching the XML constructor, which reads an
        // absent ID as 0.
        if (abnSchID > 0) {
            out.write(ind2 + "<AbundanceSchemeID>" + abnSchID + "</AbundanceSchemeID>\n");
        }
        if (envSchID > 0) {
            out.write(ind2 + "<EnvironmentSchemeID>" + envSchID + "</EnvironmentSchemeID>\n");
        }
        if (top != null) {
            // Depths are written in the given units; the XML constructor reads them back with
            // DepthUtils.parseDepthString.
            out.write(ind2 + "<TopDepth>" + SB.getDepthString(top, units, 2) + "</TopDepth>\n");
        }
        if (base != null) {
            out.write(ind2 + "<BaseDepth>" + SB.getDepthString(base, units, 2) + "</BaseDepth>\n");
        }
        if (from != null) {
            out.write(ind2 + "<DateFrom>" + SB.DBdf.format(from) + "</DateFrom>\n");
        }
        if (to != null) {
            out.write(ind2 + "<DateTo>" + SB.DBdf.format(to) + "</DateTo>\n");
        }
        // Empty remarks are left out, so they read back as null, not as an empty string.
        if (rem != null && !rem.isEmpty()) {
            out.write(ind2 + "<Remarks>" + SB.getXMLstring(rem) + "</Remarks>\n");
        }
        if (colour != null) {
            SB.writeXMLColour(colour, out, ind2);
        }
        // The returned list holds the audit's user IDs plus the analyst's ID.
        List<Integer> userIDs = audit.writeXML(out, indent + 3);
        userIDs.add(analyst);
        out.write(ind + "</AnalysisSet>\n");
        return userIDs;
    }

    /**
     * Ends with a comma so Audit.sqlFieldString() can be appended straight on; the column order
     * from disc_id to blue must match the parameters setDetails binds.
     */
    private static final String FIELDS = "analy_id,disc_id,analyst,analy_no,abnsch_id,envsch_id,top_depth,"
            + "base_depth,date_from,date_to,remarks,red,green,blue,";

    /**
     * Load all analysis sets of a well into the list.
     */
    static void loadAll(SBdb sbdb, int wellID, List<AnalystHeader> list) throws SQLException {
        // Ordered by analy_id, so the list is filled in ID order.
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("ANALY_HDR")
                + " WHERE well_id=? ORDER BY analy_id";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // The private constructor reads the current row, so each set costs no further
                // query.
                AnalystHeader hdr = new AnalystHeader(sbdb, wellID, rs);
                list.add(hdr);
            }
        }
    }

    private AnalystHeader(SBdb sbdb, int wellID, ResultSet rs) throws SQLException {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.analyID = rs.getInt("analy_id");
        read(rs);
    }

    /**
     * Bring a loaded list of a well's analysis sets up to date with the database: sets updated
     * since loading are reloaded, new ones added and deleted ones removed. A list not loaded
     * (null) is left alone.
     */
    static void refresh(Statement stmt, SBdb sbdb, int wellID, List<AnalystHeader> list)
            throws SQLException, SBException {
        // A null list means the well's sets were never loaded.
        if (list == null) {
            return;
        }
        Connection connection = stmt.getConnection();
        // Only IDs and update times are fetched; whole rows are read only for sets that are new or
        // changed.
        String sql = "SELECT analy_id,updated FROM " + sbdb.DBTableName("ANALY_HDR") + " WHERE well_id=?";
        Set<Integer> ids = new HashSet<>();
        try (PreparedStatement pstmt = connection.prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int analyID = rs.getInt("analy_id");
                Date time = rs.getTimestamp("updated");
                ids.add(analyID);
                // Linear search of the cached list for each database row.
                AnalystHeader found = null;
                for (AnalystHeader hdr : list) {
                    if (hdr.analyID == analyID) {
                        found = hdr;
                        break;
                    }
                }
                if (found == null) {
                    // A set missing from the list is loaded by its own query and appended at the
                    // end, so the list may no longer be in ID order.
                    list.add(new AnalystHeader(sbdb, wellID, analyID));
                } else if (time != null && (found.audit.getUpdated() == null || time.after(found.audit.getUpdated()))) {
                    found.load(connection);
                }
            }
        }
        // Second pass: any cached set whose ID did not come back from the table has been deleted
        // and is dropped.
        for (Iterator<AnalystHeader> it = list.iterator(); it.hasNext();) {
            if (!ids.contains(it.next().analyID)) {
                it.remove();
            }
        }
    }

    /**
     * Returns false when no row matches, leaving the fields as they were.
     */
    private boolean load(Connection connection) throws SQLException {
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("ANALY_HDR")
                + " WHERE well_id=? AND analy_id=?";
        try (PreparedStatement pstmt = connection.prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            pstmt.setInt(2, analyID);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            read(rs);
            return true;
        }
    }

    private void read(ResultSet rs) throws SQLException {
        disc = Discipline.getDisc(rs.getString("disc_id"));
        analyst = rs.getInt("analyst");
        Userdef user = sbdb.getUser(analyst);
        analystAbr = user == null ? null : user.getAbr();
        analyNo = rs.getInt("analy_no");
        abnSchID = rs.getInt("abnsch_id");
        envSchID = rs.getInt("envsch_id");
        // getDouble gives 0 for a NULL column, so wasNull is checked to keep a missing depth null
        // rather than 0.
        top = rs.getDouble("top_depth");
        if (rs.wasNull()) {
            top = null;
        }
        base = rs.getDouble("base_depth");
        if (rs.wasNull()) {
            base = null;
        }
        from = rs.getTimestamp("date_from");
        to = rs.getTimestamp("date_to");
        rem = rs.getString("remarks");
        int red = rs.getInt("red");
        // Colour is null only when red is NULL; green and blue are read only when red is present.
        colour = rs.wasNull() ? null : new Color(red, rs.getInt("green"), rs.getInt("blue"));
        // The audit is replaced by the one stored in the same row.
        audit = new Audit(rs);
    }

    /**
     * Insert the set into ANALY_HDR, with the next free ID of the well, when connected.
     */
    private void store() throws SQLException {
        // Without a connection nothing is written and the set keeps the ID its constructor gave
        // it.
        if (!sbdb.isConnected()) {
            return;
        }
        // For a well with no rows MAX is NULL, getInt reads it as 0, and the set gets ID 1.
        String sql = "SELECT MAX(analy_id) AS max_id FROM " + sbdb.DBTableName("ANALY_HDR") + " WHERE well_id=?";
        try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            pstmt.setInt(1, wellID);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                analyID = rs.getInt("max_id") + 1;
            }
        }
        // The plain Statement is handed to audit.sqlInsert while the audit part of the VALUES list
        // is built, and stays open until the insert has run.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            sql = "INSERT INTO " + sbdb.DBTableName("ANALY_HDR") + " (well_id," + FIELDS + Audit.sqlFieldString()
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                pstmt.setInt(1, wellID);
                pstmt.setInt(2, analyID);
                setDetails(pstmt, 3);
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * Sets disc_id to blue (13 parameters) from the given index on.
     */
    private void setDetails(PreparedStatement pstmt, int i) throws SQLException {
        // The discipline is stored as a one-character string, or NULL when there is none.
        pstmt.setString(i, disc == null ? null : "" + disc.getChar());
        pstmt.setInt(i + 1, analyst);
        pstmt.setInt(i + 2, analyNo);
        setID(pstmt, i + 3, abnSchID);
        setID(pstmt, i + 4, envSchID);
        setDouble(pstmt, i + 5, top);
        setDouble(pstmt, i + 6, base);
        pstmt.setTimestamp(i + 7, from == null ? null : new Timestamp(from.getTime()));
        pstmt.setTimestamp(i + 8, to == null ? null : new Timestamp(to.getTime()));
        pstmt.setString(i + 9, rem);
        // Colour takes three integer columns, all NULL when there is no colour, which is what read
        // tests through red.
        for (int c = 0; c < 3; c++) {
            if (colour == null) {
                pstmt.setNull(i + 10 + c, Types.INTEGER);
            } else {
                pstmt.setInt(i + 10 + c, c == 0 ? colour.getRed() : c == 1 ? colour.getGreen() : colour.getBlue());
            }
        }
    }

    /**
     * A scheme ID of 0 or less means none and is stored as NULL.
     */
    private static void setID(PreparedStatement pstmt, int i, int id) throws SQLException {
        if (id > 0) {
            pstmt.setInt(i, id);
        } else {
            pstmt.setNull(i, Types.INTEGER);
        }
    }

    private static void setDouble(PreparedStatement pstmt, int i, Double value) throws SQLException {
        if (value == null) {
            pstmt.setNull(i, Types.DOUBLE);
        } else {
            pstmt.setDouble(i, value);
        }
    }

    /**
     * Write all details of the set to the database when connected.
     */
    private void storeUpdate() throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR") + " SET disc_id=?,analyst=?,analy_no=?,"
                    + "abnsch_id=?,envsch_id=?,top_depth=?,base_depth=?,date_from=?,date_to=?,remarks=?,"
                    + "red=?,green=?,blue=?," + audit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE well_id=? AND analy_id=?";
            try (PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                // setDetails fills parameters 1 to 13, so the WHERE parameters are 14 and 15;
                // adding a SET column means shifting them.
                setDetails(pstmt, 1);
                pstmt.setInt(14, wellID);
                pstmt.setInt(15, analyID);
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * Set the depth and date range, remarks, schemes and colour, in the database too.
     */
    void update(int wellID, double top, double base, Date from, Date to, String rem, int envID, int abnID,
            Color colour) throws SQLException {
        // top and base are primitives here, so after update they are never null.
        this.top = top;
        this.base = base;
        this.from = from;
        this.to = to;
        this.rem = rem;
        this.envSchID = envID;
        this.abnSchID = abnID;
        this.colour = colour;
        storeUpdate();
    }

    /**
     * Set the analyst, discipline and analysis number, in the database too.
     */
    void updateDetails(int wellID, int analystID, Discipline disc, int analyNo) throws SQLException {
        this.analyst = analystID;
        Userdef user = sbdb.getUser(analystID);
        this.analystAbr = user == null ? null : user.getAbr();
        this.disc = disc;
        this.analyNo = analyNo;
        storeUpdate();
    }

    /**
     * Point the set at another abundance scheme, after the database has been changed.
     */
    void replaceAbnScheme(int abnSchID) {
        // Changes memory only; nothing is written to the database.
        this.abnSchID = abnSchID;
    }

    void setAbnScheme(int abnSchID) {
        this.abnSchID = abnSchID;
    }

    void setAnalyNo(int analyNo) {
        this.analyNo = analyNo;
    }

    void setAnalyst(Userdef analyst) {
        // The audit's analyst is changed too; memory only, nothing is stored.
        this.analyst = analyst.getUsrID();
        this.analystAbr = analyst.getAbr();
        audit.setAnalyst(analyst.getUsrID());
    }

    public int getAnalyID() {
        return analyID;
    }

    public char getDiscID() {
        // Converted through Discipline.getChar, which takes the discipline as an argument.
        return Discipline.getChar(disc);
    }

    public Discipline getDiscipline() {
        return disc;
    }

    /**
     * The analyst's abbreviation.
     */
    public String getAnalyst() {
        return analystAbr;
    }

    public int getAnalystUsrid() {
        return analyst;
    }

    public int getAnalyNumber() {
        return analyNo;
    }

    public int getAbnSchID() {
        return abnSchID;
    }

    public int getEnvSchID() {
        return envSchID;
    }

    @Override
    public String toString() {
        // Joins abbreviation, discipline and number with spaces; an unknown analyst prints as
        // null.
        return analystAbr + " " + disc + " " + analyNo;
    }
}
