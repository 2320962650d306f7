package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Class to hold sample dating results and uncertainty
 *
 */
public class SampleAge {

    /**
     * Each value stays null until loaded or set; hasData and store treat null as absent.
     */
    Double age;            // Interpreted age
    Double ageBelow;       // Age below
    Float ageErrorPlus;    // Age error (+)
    Float ageErrorMinus;   // Age error (-)
    Double ratio;          // Ratio
    Audit audit = new Audit();

    SampleAge() {
    }

    SampleAge(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {

        //Retrieve from the database
        String sql = "SELECT age,age_below,ageplus,ageminus,ratio,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SBSSR") + " WHERE"
                + " samp_id=" + sampID + " AND well_id=" + wellID + " AND interp_id=" + interpID;

        sql = sbdb.modQuery(sql);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sql);
            // With no matching row every field stays null and the audit keeps its default. When a
            // row is found, columns that are SQL NULL leave their fields null.
            if (rs.next()) {
                age = rs.getDouble("age");
                if (rs.wasNull()) age = null;
                ageBelow = rs.getDouble("age_below");
                if (rs.wasNull()) ageBelow = null;
                ageErrorPlus = rs.getFloat("ageplus");
                if (rs.wasNull()) ageErrorPlus = null;
                ageErrorMinus = rs.getFloat("ageminus");
                if (rs.wasNull()) ageErrorMinus = null;
                ratio = rs.getDouble("ratio");
                if (rs.wasNull()) ratio = null;
                audit = new Audit(rs);
            }
        }
    }

    /** Checks whether there is any data in the object
     * 
     * @return false if all values are null
     */
    boolean hasData() {
        if (age != null || ageErrorPlus != null || ageErrorMinus != null || ageBelow != null || ratio != null) {
            return true;
        }
        return false;
    }

    void setAge(SBdb sbdb, int sampID, int wellID, int interpID, double age) throws SQLException {

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            //First try to update, assuming that the record exists
            String sql = "UPDATE " + sbdb.DBTableName("sbssr") + " SET age=" + age + ","
                    + audit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND interp_id=" + interpID + " AND well_id=" + wellID;

            // Only when the update matches no row is a new row inserted, carrying just the keys,
            // the age and the audit fields.
            int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            //If there is no record, then insert one
            if (nRow == 0) {
                sql = "INSERT INTO " + sbdb.DBTableName("sbssr") + " (well_id,samp_id,age,interp_id,"
                        + Audit.sqlFieldString() + ") VALUES ("
                        + wellID + "," + sampID + "," + age + "," + interpID + ","
                        + audit.sqlInsert(sbdb, stmt) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // The field changes only after the database write succeeded; an SQLException leaves it
            // as it was.
            this.age = age;
        }
    }

    /**
     * Same update-then-insert order as setAge, for age_below.
     */
    void setAgeBelow(SBdb sbdb, int sampID, int wellID, int interpID, double ageBelow) throws SQLException {

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            //First try to update, assuming that the record exists
            String sql = "UPDATE " + sbdb.DBTableName("sbssr") + " SET age_below=" + ageBelow + ","
                    + audit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND interp_id=" + interpID + " AND well_id=" + wellID;

            int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            //If there is no record, then insert one
            if (nRow == 0) {
                sql = "INSERT INTO " + sbdb.DBTableName("sbssr") + " (well_id,samp_id,age_below,interp_id,"
                        + Audit.sqlFieldString() + ") VALUES ("
                        + wellID + "," + sampID + "," + ageBelow + "," + interpID + ","
                        + audit.sqlInsert(sbdb, stmt) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            this.ageBelow = ageBelow;
        }
    }

    /** Stores to the database
     * @param sbdb SBdb object
     * @param sampID sample_id 
     * @param wellID well_id
     * @param interpID interp_id
     * @throws SQLException
     */
    void store(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {
        // Replaces the row: delete first, then insert only if some value is set, so an all-null
        // object leaves no row.
        String sql = "DELETE FROM " + sbdb.DBTableName("SBSSR")
                + " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND interp_id=" + interpID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            //Assume that the only one record matches
            stmt.executeUpdate(sbdb.modQuery(sql));

            // Check whether there is any data
            if (ratio == null && age == null && ageBelow == null && ageErrorPlus == null && ageErrorMinus == null) {
                stmt.close();
                return;
            }

            // Data exist, so proceed to insert
            sql = "INSERT INTO " + sbdb.DBTableName("SBSSR")
                    + " (well_id,interp_id,samp_id,ratio,age,age_below,ageplus,ageminus," + Audit.sqlFieldString();
            sql += ") VALUES(";
            // Null fields concatenate as the text null, which SQL reads as NULL.
            sql += wellID + "," + interpID + "," + sampID + "," + ratio + "," + age + "," + ageBelow + "," + ageErrorPlus + "," + ageErrorMinus + "," + audit.sqlInsert(sbdb, stmt);
            sql += ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }

    }

    void delete(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {
        // Without a connected database this does nothing.
        if (sbdb != null && sbdb.isConnected()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("SBSSR")
                    + " WHERE well_id=" + wellID
                    + " AND samp_id=" + sampID
                    + " AND interp_id=" + interpID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                //Assume that the only one record matches
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }

}
