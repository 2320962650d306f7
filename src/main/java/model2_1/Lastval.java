/*
 * Stores per-user preferences as string rows in the pref_user table, keyed by pref_key and the
 * current user's id from sbdb.user. The typed getters and setters convert char, int and Color
 * values to or from strings and go through getString or putString. Those build SQL with
 * SB.DBString quoting and run it after sbdb.modQuery. A missing row reads as an empty string, and
 * writing null or an empty string deletes the row. The two-key variants choose the key by the
 * os.name system property, and the try variants log an SQLException instead of throwing it.
 */
package model2_1;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.SB;

public class Lastval {
    /**
     * Returns the first character of the stored value, or '\0' when nothing is stored.
     */
    public static char getChar(SBdb sbdb,String item) throws SQLException{
        String str=getString(sbdb, item);
        char result='\0';
        if (str.length()>0){
            result=str.charAt(0);
        }
        return result;
    }
    public static void putChar(SBdb sbdb,String item,char value) throws SQLException{
        String str=""+value;
        putString(sbdb, item, str);
    }
    /**
     * A missing or empty value reads as 0.
     */
    public static int getInt(SBdb sbdb, String item) throws SQLException{
        return getInt(sbdb, item, 0);
    }
     /**
      * A missing or empty value gives defaultValue; a value that fails to parse is printed and
      * also gives defaultValue, so a stored "12a" returns the default.
      */
     public static int getInt(SBdb sbdb, String item, int defaultValue) throws SQLException{
        String str=getString(sbdb,item);
        int result=defaultValue;
        if ( str!=null && str.length() > 0) {
            try { result = Integer.parseInt(str); } 
            catch (Exception e) { System.out.println("Error getting lastval int value: "+str); }
        }
        return result;
    }
    public static void putInt(SBdb sbdb,String item,int value) throws SQLException{
        String str=""+value;
        putString(sbdb, item, str);
    }
     /**
      * Returns "" when the user has no row for item; only the first matching row is read.
      */
     public static String getString(SBdb sbdb, String item) throws SQLException{
        String result="";
        
        String sql="SELECT pref_value FROM "+sbdb.DBTableName("pref_user")+" WHERE pref_key="+SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
        try (Statement stmt=sbdb.getDatabase().createStatement()) {
            ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()){
                result=rs.getString("pref_value");
            }
        }
        return result;
        
        
    }
     /**
      * Uses unixItem only when os.name is exactly SunOS; on every other platform windowsItem is
      * used.
      */
     public static String getString(SBdb sbdb, String windowsItem, String unixItem) throws SQLException {
         if(System.getProperty("os.name").equals("SunOS")) {
             return Lastval.getString(sbdb, unixItem);
         } else {
             return Lastval.getString(sbdb, windowsItem);
         }
     }
     /**
      * A null unixItem means one key for all platforms, so windowsItem is used even on SunOS.
      */
     public static void putString(SBdb sbdb, String windowsItem, String unixItem, String value) throws SQLException{
        if(unixItem != null && System.getProperty("os.name").equals("SunOS")) {
            Lastval.putString(sbdb, unixItem, value);
        } else {
            Lastval.putString(sbdb, windowsItem, value);
        }
     }
    /**
     * Keeps one row per key and user. An existing row is updated only when the value differs, and
     * otherwise a new row is inserted. A null or empty value deletes the row instead, after which
     * getString returns "".
     */
    public static void putString(SBdb sbdb,String item,String value) throws SQLException{
        try (Statement stmt=sbdb.getDatabase().createStatement()) {
            if (value != null && !value.isEmpty()) {
                String sql="SELECT pref_value FROM "+sbdb.DBTableName("pref_user")+" WHERE pref_key="+SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
                ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                   String existingValue=rs.getString("pref_value");
                   if (value != null && !value.equals(existingValue)) {
                       sql="UPDATE "+sbdb.DBTableName("pref_user")+" set pref_value="+SB.DBString(value)+" WHERE pref_key="+SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
                       stmt.executeUpdate(sbdb.modQuery(sql));
                   }
                } else {
                   sql="INSERT INTO "+sbdb.DBTableName("pref_user")+" (pref_value,pref_key,user_id) VALUES ("+SB.DBString(value)+","+SB.DBString(item)+","+sbdb.user.getUsrID()+")";
                   stmt.executeUpdate(sbdb.modQuery(sql));
                } 
            } else {
                 String sql="DELETE FROM "+sbdb.DBTableName("pref_user")+" WHERE pref_key="+SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
                 stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }
    /* The following methods get/put user preferences without throwing: an SQLException
     * is logged instead, and tryGetString then returns null. They are for use with
     * preferences that may safely be lost (e.g. flag settings).
     */
    public static String tryGetString(SBdb sb, String item){
        // A failed read returns null, which the caller can tell apart from the "" that getString
        // gives for a missing row.
        String setting = null;
        try {
            setting = getString(sb, item);
        } catch (SQLException ex) {
            Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error gettting user preference.", ex);
        }
        return setting;
    }
    
    public static void tryPutString(SBdb sbdb, String item, String value) {
       try {
            putString(sbdb, item, value);
        } catch (SQLException ex) {
            Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error setting user preference.", ex);
        }
    }
    
    public static String tryGetString(SBdb sb, String windowsItem, String unixItem){
        String setting = null;
        try {
            setting = getString(sb, windowsItem, unixItem);
        } catch (SQLException ex) {
            Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error gettting user preference.", ex);
        }
        return setting;
    }
    
    public static void tryPutString(SBdb sbdb, String windowsItem, String unixItem, String value) {
       try {
            putString(sbdb, windowsItem, unixItem, value);
        } catch (SQLException ex) {
            Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error setting user preference.", ex);
        }
    }
    
    /**
     * Stored as decimal "r,g,b"; for example Color(255,165,0) is stored as "255,165,0", and alpha
     * is not kept.
     */
    public static void putColour(SBdb db, String item, Color colour) throws SQLException {
      String colourString = "" + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
      Lastval.putString(db, item, colourString);
    }

    /**
     * Returns null when nothing is stored or the string does not split into exactly three
     * comma-separated parts. A non-numeric part throws NumberFormatException, and a component
     * outside 0 to 255 makes the Color constructor throw IllegalArgumentException.
     */
    public static Color getColour(SBdb db,String item) throws SQLException {
        Color colour = null;
        String colourString = getString(db, item);
        if(colourString != null && colourString.length() > 0)
        {
            String[] comps = colourString.split(",");

            if (comps.length == 3)
            {
                colour = new Color(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2]));
            }
        }


        return colour;
    }

    public static void deleteLike(SBdb sbdb, String likeItem) throws SQLException {
        // Matches every key that starts with likeItem; unlike delete there is no user_id
        // condition, so matching keys are removed for all users.
        String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key like(" + SB.DBString(likeItem + "%") + ")";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Removes only the current user's row for item, the same end state as putString with an empty
     * value.
     */
    public static void delete(SBdb sbdb, String item) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }
}
