/*
 * Holds a well's header, read from a WELLS row joined to WELL_IDENT by well code, along with the
 * set of project IDs taken from SBWLMB. load and refresh fill it from the database, and update
 * writes it back by well code, so a header must hold its code before it is written.
 * updateFromMaster fills fields from a WELLS_MASTER view. writeDEX and writeXML export the header,
 * and parseXML reads back what writeXML produced. Text fields are kept as trimmed strings that are
 * never null, and the database readers, the code and name setters and parseXML all keep that rule.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;

/**
 * Header of a well: the WELLS row (name, code, country, field, operator, county, TD, units, type
 * and audit) joined through WELL_IDENT (description) to the well ID, with the projects
 * (SBWLMB) the well belongs to.
 */
public class WellHeader implements Comparable<WellHeader> {

    /**
     * Kind of section a well header describes, by the type character stored in WELLS.
     */
    public enum SectionType {
        WELL('W'),
        OUTCROP('O');

        private final char type;

        SectionType(char type) {
            this.type = type;
        }

        public char getType() {
            return type;
        }

        /**
         * Any type other than 'O' is a well.
         */
        public static SectionType getSectionType(char type) {
            // Upper-casing first means a lowercase 'o' also gives OUTCROP, while 'x' or ' ' gives
            // WELL.
            return Character.toUpperCase(type) == 'O' ? OUTCROP : WELL;
        }
    }

    /**
     * These start as "" rather than null, so the isEmpty tests in updateFromMaster, writeDEX and
     * writeXML need no null checks.
     */
    private String wellCode = "";
    private String wellName = "";
    private String country = "";
    private String field = "";
    private String oper = "";
    private String county = "";
    private String descrip = "";
    /**
     * A TD of 0.0 counts as unset in updateFromMaster, so a master value fills it when overwrite
     * is false.
     */
    private double td = 0.0;
    /**
     * read leaves only 'M' or 'F' here, but setWellUnits and parseXML store whatever character
     * they get.
     */
    private char units = 'M';
    private char type = 'W';
    /**
     * The code here replaces the audit object in copy, read, update and parseXML instead of
     * changing it in place.
     */
    Audit audit = new Audit();
    /**
     * Because the set is final, copy and loadProjects clear and refill it instead of assigning a
     * new one.
     */
    private final Set<Integer> projects = new HashSet<>();

    public WellHeader() {
    }

    public WellHeader(WellHeader rhs) {
        copy(rhs);
    }

    /**
     * Takes every field of rhs, with a separate copy of its audit.
     */
    void copy(WellHeader rhs) {
        wellCode = rhs.wellCode;
        wellName = rhs.wellName;
        country = rhs.country;
        field = rhs.field;
        oper = rhs.oper;
        county = rhs.county;
        descrip = rhs.descrip;
        td = rhs.td;
        units = rhs.units;
        type = rhs.type;
        audit = new Audit(rhs.audit);
        // Clearing first makes the membership equal to rhs's, not the union of both sets.
        projects.clear();
        projects.addAll(rhs.projects);
    }

    /**
     * The single placeholder is the well ID. The join on well_code links the ident row to its
     * WELLS row, and load and refresh read only the first row returned.
     */
    private static String sqlSelect(SBdb db) {
        return "SELECT w.well_code,w.well_name,w.country,w.field,w.oper,w.county,w.td,w.units,w.type,wi.descrip,"
                + Audit.sqlFieldString("w") + " FROM " + db.DBTableName("WELLS") + " w, "
                + db.DBTableName("WELL_IDENT") + " wi WHERE wi.well_id=? AND wi.well_code=w.well_code";
    }

    private void read(ResultSet rs) throws SQLException {
        wellCode = trim(rs.getString("well_code"));
        wellName = trim(rs.getString("well_name"));
        country = trim(rs.getString("country"));
        field = trim(rs.getString("field"));
        oper = trim(rs.getString("oper"));
        county = trim(rs.getString("county"));
        descrip = trim(rs.getString("descrip"));
        td = rs.getDouble("td");
        char c = SB.getDBChar(rs, "units");
        // 'F' or 'f' becomes 'F', and any other value, including a blank or missing one, becomes
        // metres.
        units = (c == 'F' || c == 'f') ? 'F' : 'M';
        c = SB.getDBChar(rs, "type");
        // A blank or NUL type defaults to a well, and anything else is upper-cased, so 'o' is
        // stored as 'O'.
        type = (c == ' ' || c == 0) ? 'W' : Character.toUpperCase(c);
        audit = new Audit(rs, "w");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Loads the header of a well and the projects it belongs to.
     */
    void load(SBdb db, int wellID) throws SQLException {
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sqlSelect(db)))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                // When no row matches, the fields keep their previous values, yet the projects
                // below are still reloaded.
                if (rs.next()) {
                    read(rs);
                }
            }
        }
        loadProjects(db, wellID);
    }

    private void loadProjects(SBdb db, int wellID) throws SQLException {
        // Clearing first drops memberships that no longer exist in the database.
        projects.clear();
        String sql = "SELECT id FROM " + db.DBTableName("SBWLMB") + " WHERE well_id=?";
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    projects.add(rs.getInt("id"));
                }
            }
        }
    }

    /**
     * Reloads the header when the WELLS row was updated since it was read.
     */
    void refresh(SBdb db, int wellID, Statement stmt) throws SQLException {
        // When disconnected, the header is left exactly as it was.
        if (!db.isConnected()) {
            return;
        }
        Date updated = null;
        boolean found = false;
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sqlSelect(db)))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    found = true;
                    // The audit is built from the current row only to compare timestamps, and read
                    // then uses the same cursor position.
                    updated = new Audit(rs, "w").getUpdated();
                    // The row is reread when either timestamp is missing or the two differ; equal
                    // timestamps leave the fields as they are.
                    if (updated == null || audit.getUpdated() == null || !updated.equals(audit.getUpdated())) {
                        read(rs);
                    }
                }
            }
        }
        // Unlike load, projects are reloaded only when the well row was found.
        if (found) {
            loadProjects(db, wellID);
        }
    }

    /**
     * Writes this header to its WELLS row (by well code) and the description to WELL_IDENT.
     * Nothing is written when the database is not connected.
     */
    void update(SBdb db) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        try (Statement stmt = db.getDatabase().createStatement()) {
            // The audit SET clause is built from a copy and stored back only after both UPDATEs
            // succeed, so a SQLException leaves the in-memory audit unchanged.
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + db.DBTableName("WELLS")
                    + " SET well_name=?,country=?,field=?,oper=?,county=?,td=?,units=?,type=?,"
                    + temp.sqlUpdate(db, stmt, true) + " WHERE well_code=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setString(1, wellName);
                ps.setString(2, country);
                ps.setString(3, field);
                ps.setString(4, oper);
                ps.setString(5, county);
                ps.setDouble(6, td);
                ps.setString(7, String.valueOf(units));
                ps.setString(8, String.valueOf(type));
                // The code is only matched, never set, so this method cannot rename a well.
                ps.setString(9, wellCode);
                ps.executeUpdate();
            }
            // Every WELL_IDENT row carrying this code gets the same description.
            sql = "UPDATE " + db.DBTableName("WELL_IDENT") + " SET descrip=? WHERE well_code=?";
            try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                ps.setString(1, descrip);
                ps.setString(2, wellCode);
                ps.executeUpdate();
            }
            audit = temp;
        }
    }

    /**
     * Writes the values of header to the database row of this header, then takes them.
     */
    void update(SBdb db, WellHeader header) throws SQLException, SBException {
        // copy would overwrite the code and projects, so both are saved and restored. The row
        // written is this header's, with header's values and this header's memberships.
        String code = wellCode;
        Set<Integer> projs = new HashSet<>(projects);
        copy(header);
        wellCode = code;
        projects.clear();
        projects.addAll(projs);
        update(db);
    }

    /**
     * Fills the header from the WELLS_MASTER view of the database, where there is one.
     * @param df format of date values taken from the master
     * @param overwrite true to replace values already set, false to fill only empty ones
     */
    void updateFromMaster(SBdb db, SimpleDateFormat df, boolean overwrite) throws SQLException {
        // Without a master view or a well code, nothing is read.
        if (!db.hasWellsMaster() || wellCode.isEmpty()) {
            return;
        }
        String sql = "SELECT * FROM " + db.DBTableName("WELLS_MASTER") + " WHERE well_code=?";
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            ps.setString(1, wellCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                // Only the six columns named in the switch are used, and other listed fields are
                // ignored. Null master values are skipped, so they never blank a field.
                for (Object o : db.wellMasterFields) {
                    String col = o.toString();
                    Object value = rs.getObject(col);
                    if (value == null) {
                        continue;
                    }
                    // Dates are formatted with df, and other values are trimmed. TD is read again
                    // as a double rather than parsed from s. For example, with overwrite false, a
                    // country already set stays as it is, while a TD of 0.0 takes a master value
                    // of 2500.
                    String s = value instanceof Date ? df.format((Date) value) : value.toString().trim();
                    switch (col.toLowerCase()) {
                        case "well_name":
                            if (overwrite || wellName.isEmpty()) wellName = s;
                            break;
                        case "country":
                            if (overwrite || country.isEmpty()) country = s;
                            break;
                        case "field":
                            if (overwrite || field.isEmpty()) field = s;
                            break;
                        case "oper":
                            if (overwrite || oper.isEmpty()) oper = s;
                            break;
                        case "county":
                            if (overwrite || county.isEmpty()) county = s;
                            break;
                        case "td":
                            if (overwrite || td == 0.0) td = rs.getDouble(col);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the users of the audit into the workspace.
     */
    public void fillAuditWorkspace(SBdb db, SBdb ws) throws SQLException, SBException {
        audit.fillWorkspace(db, ws);
    }

    /**
     * @return the distinct countries of the wells in the database, in order
     */
    public static List<String> getCountries(SBdb db) throws SQLException {
        // Values that differ only by surrounding spaces, such as "Chad" and "Chad ", collapse into
        // one entry through the trim and contains check, and blank countries are dropped. The
        // order follows the SQL ORDER BY on the untrimmed values.
        List<String> list = new LinkedList<>();
        String sql = "SELECT DISTINCT country FROM " + db.DBTableName("WELLS")
                + " WHERE country IS NOT NULL ORDER BY country";
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String c = rs.getString("country").trim();
                if (!c.isEmpty() && !list.contains(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * The units parameter hides the field, so the caller's units appear in the output and drive
     * the TD conversion from the stored metres. The full header adds the other details, omitting
     * empty text fields and a missing created date.
     */
    void writeDEX(FileWriter out, String eol, boolean fullHeader, SimpleDateFormat df, char units) throws IOException {
        out.write("Well = " + wellName + eol);
        out.write("   Code : " + wellCode + eol);
        out.write("   Units : " + units + eol);
        if (fullHeader) {
            out.write("   Type : " + type + eol);
            out.write("   TD : " + SB.floatString(DepthUtils.convFromM(td, units), 2) + eol);
            if (!country.isEmpty()) out.write("   Country : " + country + eol);
            if (!field.isEmpty()) out.write("   Field : " + field + eol);
            if (!oper.isEmpty()) out.write("   Operator : " + oper + eol);
            if (!county.isEmpty()) out.write("   County : " + county + eol);
            if (!descrip.isEmpty()) out.write("   Description : " + descrip + eol);
            if (audit.created != null) out.write("   Created : " + df.format(audit.created) + eol);
            out.write("   Creator : " + audit.creator + eol);
        }
        out.write(eol);
    }

    /**
     * Writes the header elements of a well; returns the user IDs of the audit.
     */
    List<Integer> writeXML(BufferedWriter out, int indent) throws IOException {
        // TD is written raw in metres, next to the stored units character, and the Audit element
        // is appended by the audit itself.
        String ind = SB.getXMLIndent(indent);
        out.write(ind + "<WellCode>" + SB.getXMLstring(wellCode) + "</WellCode>\n");
        out.write(ind + "<WellName>" + SB.getXMLstring(wellName) + "</WellName>\n");
        out.write(ind + "<Units>" + units + "</Units>\n");
        out.write(ind + "<Type>" + type + "</Type>\n");
        out.write(ind + "<TD>" + td + "</TD>\n");
        if (!country.isEmpty()) out.write(ind + "<Country>" + SB.getXMLstring(country) + "</Country>\n");
        if (!field.isEmpty()) out.write(ind + "<Field>" + SB.getXMLstring(field) + "</Field>\n");
        if (!oper.isEmpty()) out.write(ind + "<Operator>" + SB.getXMLstring(oper) + "</Operator>\n");
        if (!county.isEmpty()) out.write(ind + "<County>" + SB.getXMLstring(county) + "</County>\n");
        if (!descrip.isEmpty()) out.write(ind + "<Description>" + SB.getXMLstring(descrip) + "</Description>\n");
        return audit.writeXML(out, indent);
    }

    /**
     * Reads the header elements written by writeXML.
     */
    void parseXML(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
        String strg;
        // A missing WellName or WellCode becomes "" through the setters. Units, type and TD keep
        // their old values when their element is absent or blank, and a non-numeric TD throws
        // NumberFormatException. The optional text fields are reset to "" when absent, and the
        // audit is replaced only when an Audit element exists.
        setWellCode(xml.getChildTextNormalize("WellCode"));
        setWellName(xml.getChildText("WellName"));
        if ((strg = xml.getChildTextNormalize("Units")) != null && !strg.isEmpty()) units = strg.charAt(0);
        if ((strg = xml.getChildTextNormalize("Type")) != null && !strg.isEmpty()) type = strg.charAt(0);
        if ((strg = xml.getChildTextNormalize("TD")) != null && !strg.isEmpty()) td = Double.parseDouble(strg);
        country = trim(xml.getChildText("Country"));
        field = trim(xml.getChildText("Field"));
        oper = trim(xml.getChildText("Operator"));
        county = trim(xml.getChildText("County"));
        descrip = trim(xml.getChildText("Description"));
        Element el = xml.getChild("Audit");
        if (el != null) audit = new Audit(ws, el);
    }

    public boolean isProjectMember(int projID) {
        return projects.contains(projID);
    }

    /**
     * This changes only the in-memory set, and nothing here writes SBWLMB.
     */
    void setProjectMember(int projID, boolean member) {
        if (member) projects.add(projID);
        else projects.remove(projID);
    }

    public String getWellCode() { return wellCode; }

    /**
     * Mapping null to "" and trimming keeps the rule that text fields are never null.
     */
    public void setWellCode(String wellCode) { this.wellCode = wellCode == null ? "" : wellCode.trim(); }

    public String getWellName() { return wellName; }

    public void setWellName(String wellName) { this.wellName = wellName == null ? "" : wellName.trim(); }

    public char getWellUnits() { return units; }

    public void setWellUnits(char units) { this.units = units; }

    public char getType() { return type; }

    /**
     * @return total depth in metres
     */
    public double getTD() { return td; }

    /**
     * The value is stored unconverted, and getTD reads it as metres.
     */
    public void setTD(double td) { this.td = td; }

    public String getCountry() { return country; }

    public String getField() { return field; }

    public String getOper() { return oper; }

    public String getCounty() { return county; }

    public String getDescrip() { return descrip; }

    /**
     * The result is the same as toString, the well name.
     */
    public String statusString() { return toString(); }

    @Override
    public String toString() {
        return wellName;
    }

    /**
     * Orders by well name ignoring case, then by code.
     */
    @Override
    public int compareTo(WellHeader rhs) {
        // Names are compared ignoring case and codes with case. For example, "alpha"/"B1" and
        // "Alpha"/"A1" tie on name, so "A1" sorts first.
        int c = wellName.compareToIgnoreCase(rhs.wellName);
        return c != 0 ? c : wellCode.compareTo(rhs.wellCode);
    }
}
