package model2_1;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import model2_1.api.Discipline;
import model2_1.taxa.GenusListener;
import model2_1.taxa.GenusUpdatePublisher;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * Type representing a genus in the Sbugs Database
 * <p>
 * NOTE: Genus IDs are unique over the whole database, not just within a
 * category.
 * 
 * A maximum of 4 Qualifier objects are supported, plus a subGenus String. E.g.:
 * Qualifier Genus Qualifier (Qualifier SubGenus Qualifier)
 */
public class Genus implements Comparable, SortEntry, SbugsLink, SbugsStatus {
    
    /**
     * Final and unique across the whole database; the only field used by equals(Object) and
     * hashCode.
     */
    private final int genID;

    private Category    category;       // guaranteed not to be null
    private String      genusName = ""; // guaranteed not to be null
    private String      subGenus = "";  // guaranteed not to be null
    
    /**
     * Slots 0 to 3 hold the qualifiers before the genus, after the genus, before the subgenus and
     * after the subgenus. Every slot always holds a Qualifier object.
     */
    private final Qualifier[] qualifiers; // Guaranteed not to be null
    private Audit       audit = new Audit();
    private Genus       link;
    
    private final GenusUpdatePublisher updatePublisher
            = new GenusUpdatePublisher(this);
    
    /*----------------------------------------------------------------*/
    // Listener: Notifies observer objects when this Genus is changed.
    
    /**
     * Register a listener on the update publisher for Genus objects
     * @param listener 
     */
    public void registerListener(GenusListener listener){
        updatePublisher.registerListener(listener);
    }
    
    /**
     * Delete a listener on the update publisher for Genus objects
     * @param listener 
     */
    public void deleteListener(GenusListener listener){
        updatePublisher.deleteListener(listener);
    }

    /**
     * Notify listeners that something has been updated in this genus
     */
    public void notifyListeners(){
        updatePublisher.notifyListeners();
    }

    /**
     * make sure updates are broadcast to listeners
     * @param specID
     */    
    void setNotifySpeciesAdded(int specID){
        updatePublisher.speciesAdded(specID);
    }
    
    /**
     * Broadcast the removal of a species that no longer contains this
     * genus
     * @param specID
     */
    void setNotifySpeciesRemoved(int specID){
        updatePublisher.speciesRemoved(specID);
    }
    
    /**
     * notify listeners that this Genus has been deleted
     */
    void setNotifyDeleted(){
        updatePublisher.setGenusDeleted();
    }
    
    /*----------------------------------------------------------------*/
    
    public String getGenus() {
        return genusName;
    }
    
    public String getSubGenus() {
        return subGenus;
    }

    public Category getCategory() {
        return category;
    }
    
    public Qualifier getQ1() {
        return qualifiers[0];
    }

    public Qualifier getQ2() {
        return qualifiers[1];
    }
    
    public Qualifier getQ3() {
        return qualifiers[2];
    }
    
    public Qualifier getQ4() {
        return qualifiers[3];
    }

    Discipline getDisc(){
        return category.getDisc();
    }
    
    public int getGenID() {
        return genID;
    }
    
    Date getUpdated(){
        return audit.updated;
    }
    
    @Override
    public String toString(){
        return toString(false);
    }
    
    public String toString(boolean includeCat){
        return toString(includeCat, (List<Integer>)null);
    }
    
    /**
     * Returns string with optional category and italicization of genus and
     * subgenus
     * @param includeCat
     * @param italics - list of integers representing start and end points
     * of strings within [....] which need to be italicized.
     * @return 
     */
    String toString(boolean includeCat, List<Integer> italics){
        String strg = "";
        if (includeCat){
            // The mnemonic is padded to at least 6 characters so names line up. Longer mnemonics
            // are kept whole.
            strg = category.getMnem();
            while (strg.length() < 6) strg += ' ';
            if (!strg.endsWith(" ")) strg += ' ';
        }

        if (qualifiers[0].hasQuals()) strg += qualifiers[0].toString(true);
        // Offsets are taken before the final trim. They come in pairs: genus start/end, then
        // subgenus start/end when present. For mnemonic "ABC", genus "Aus" and subgenus "Bus" with
        // no qualifiers, the text is "ABC   Aus (Bus)" and the list is 6,9,11,14.
        if (italics != null) italics.add(strg.length());
        strg += genusName;
        if (italics != null) italics.add(strg.length());
        if (qualifiers[1].hasQuals()) strg += qualifiers[1].toString(false);
                
        strg = strg.trim();
        if (!subGenus.isEmpty()){
            strg += " (";
            if (qualifiers[2].hasQuals()) strg += qualifiers[2].toString(true);
            if (italics != null) italics.add(strg.length());
            strg += getSubGenus();
            if (italics != null) italics.add(strg.length());
            if (qualifiers[3].hasQuals()) strg += qualifiers[3].toString(false);
            strg += ")";
        }
        return strg.trim();
    }
    
    /**
     * 
     * @param useItalics
     * @param includeCat
     * @return 
     */
    public AttributedString toAttributedString(boolean useItalics, 
            boolean includeCat){
        
        LinkedList<Integer> italicsPos = new LinkedList<>();
        // With useItalics false the list stays empty and no attributes are added. Otherwise
        // toString always supplies an even count, 2 or 4, which the pairwise reads below rely on.
        String str = toString(includeCat, useItalics ? italicsPos : null);
        AttributedString ats = new AttributedString(str);
        
        // positions come in start/finish pairs
        Iterator<Integer> it = italicsPos.iterator();
        while (it.hasNext()){
            int start = it.next();
            int finish = it.next();
            ats.addAttribute(TextAttribute.POSTURE, 
                    TextAttribute.POSTURE_OBLIQUE, start, finish);
        }
        return ats;
    }
    
    public void setLink(Genus link) {
        this.link = link;
    }

    @Override
    public Genus getLink() {
        return link;
    }

    /**
     * Are there any qualifiers in this Genus
     * @return
     */
    boolean hasQualifiers(){
        for (Qualifier q : qualifiers){
            if (q.hasQuals()) return true;
        }
        return false;
    }
    
    /**
     * Are any of the qualifiers for this genus a particular type
     * @param qual
     * @return 
     */
    public boolean hasQual(TaxonQual qual){
        for (Qualifier q : qualifiers){
            if (q.hasQual(qual)) return true;
        }
        return false;
    }
    
    
    /**
     * An Sbugs database load method.
     * N.B. Using a non-null statement is advisable if loading multiple genera
     * @param sbdb
     * @param genID
     * @param statement
     * @param genus - if not null, then this genus will be refreshed. 
     * If null, then a new Genus will be created.
     * @return 
     * @throws java.sql.SQLException 
     */
    static Genus load(SBdb sbdb, int genID, Statement statement, Genus genus)
            throws SQLException {
        
        // Refreshing requires the passed genus to carry the requested ID.
        if (genus != null){
            if (genus.getGenID() != genID){
                throw new IllegalArgumentException("Attempt to refresh genus "
                        + "with incorrect ID");
            }
        }
        String query = "SELECT cat_mnem,genus,sub_genus,q1,q2,q3,q4,"
                        + Audit.sqlFieldString();
        
        query += " FROM " + sbdb.DBTableName("genus") + " WHERE gen_id=" + genID;
        query = sbdb.modQuery(query);
        
        Statement stmt;
        // A caller-supplied statement is reused and left open. Only a statement created here is
        // closed in the finally block.
        if (statement != null){
            stmt = statement;
        } else {
            stmt = sbdb.getDatabase().createStatement();
        }
        
        try {
            ResultSet rs = stmt.executeQuery(query);
            // No matching row yields null, including on refresh, where the passed genus is left
            // unchanged.
            if (rs.next()) {       // just in case the ID is wrong
                Builder builder = new Builder();
                
                String catMnem = rs.getString("cat_mnem");
                // The mnemonic is trimmed before the lookup. A null cat_mnem throws here, and an
                // unknown mnemonic leaves the category null, which build() rejects.
                Category cat = sbdb.getCategory(catMnem.trim());
                builder.category(cat);

                builder.genusName(rs.getString("genus"));
                builder.subGenus(rs.getString("sub_genus"));
                builder.qual(0, rs.getString("q1")); 
                builder.qual(1, rs.getString("q2")); 
                builder.qual(2, rs.getString("q3")); 
                builder.qual(3, rs.getString("q4"));

                builder.audit(new Audit(rs));
                // A refresh overwrites the fields of the existing object in place, so existing
                // references and registered listeners stay valid and are told of the change.
                if (genus == null) return builder.build(genID);
                else {
                    genus.category = builder.category;
                    genus.genusName = builder.genusName;
                    genus.subGenus = builder.subGenus;
                    genus.qualifiers[0] = builder.qualifiers[0];
                    genus.qualifiers[1] = builder.qualifiers[1];
                    genus.qualifiers[2] = builder.qualifiers[2];
                    genus.qualifiers[3] = builder.qualifiers[3];
                    genus.audit = builder.audit;
                    genus.updatePublisher.setGenusDetailsUpdated();
                    return genus;
                }
            } else return null;
            
        } finally {
            if (statement == null) stmt.close();
        }

    }
    
    /**
     * An Sbugs database load method matching genus name, subgenus and
     * qualifiers, optionally restricted to a category.
     * @param sbdb
     * @param cat_mnem
     * @param genus
     * @param subGenus
     * @param gq1
     * @param gq2
     * @param gq3
     * @param gq4
     * @return
     * @throws SQLException 
     */
    static Genus[] load(SBdb sbdb, String cat_mnem, String genus, 
            String subGenus, Qualifier gq1,
            Qualifier gq2, Qualifier gq3, Qualifier gq4) 
                    throws SQLException {
        
        String sql = "SELECT cat_mnem, gen_id, genus, sub_genus, "
                + "q1, q2, q3, q4,"
                + Audit.sqlFieldString() 
                + " FROM " + sbdb.DBTableName("GENUS") 
                + " WHERE ";
        
        // The trailing AND is always completed by the genus condition, so genus must be non-null.
        if (cat_mnem != null)    sql += "cat_mnem=" + SB.DBString(cat_mnem) + " AND ";  
        sql += " ucase(genus)=" + SB.DBString(genus.toUpperCase());
        
        // A null qualifier argument places no constraint on that column. An empty qualifier
        // requires the column to be null or empty. The same rule applies to subGenus.
        if (gq1 != null){
            // Only the column is lower-cased, so a row matches only if the qualifier's toString()
            // text is already lower case.
            if (gq1.hasQuals()) sql += " AND lcase(q1)=" + SB.DBString(gq1.toString());
            else sql += " AND (q1 IS NULL or q1='')";
        }
        if (gq2 != null){
            if (gq2.hasQuals())sql += " AND lcase(q2)=" + SB.DBString(gq2.toString());
            else sql += " AND (q2 IS NULL or q2='')";
        }
        if (gq3 != null){
            if (gq3.hasQuals()) sql += " AND lcase(q3)=" + SB.DBString(gq3.toString());
            else sql += " AND (q3 IS NULL or q3='')";
        }
        if (subGenus != null){
            if (!subGenus.isEmpty()) {
                sql += " AND ucase(sub_genus)=" 
                        + SB.DBString(subGenus.toUpperCase());
            } else {
                sql += " AND (sub_genus IS NULL or sub_genus='')";
            }
        }
        if (gq4 != null){
            if (gq4.hasQuals()) sql += " AND lcase(q4)=" + SB.DBString(gq4.toString());
            else sql += " AND (q4 IS NULL or q4='')";
        }
        
        List<Genus> genera = null;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            genera = getGeneraFromResultSet(rs, sbdb);
        }
        
        // Returns null, not an empty array, when nothing matches.
        if (!genera.isEmpty()) return genera.toArray(new Genus[genera.size()]);
        
        return null;
        
    }
    
    /**
     * Used by the load and search methods.
     * @param rs
     * @param sbdb
     * @return
     * @throws SQLException 
     */
    private static List<Genus> getGeneraFromResultSet(ResultSet rs, SBdb sbdb) 
            throws SQLException {
        
        List<Genus> genera;
        genera = new LinkedList<>();
        
        
        while (rs.next()){
            Builder builder = new Builder();
                
            String catMnem = rs.getString("cat_mnem");
            Category cat = sbdb.getCategory(catMnem.trim());
            builder.category(cat);

            int genID = rs.getInt("gen_id");
            builder.genusName(rs.getString("genus"));
            builder.subGenus(rs.getString("sub_genus"));
            builder.qual(0, rs.getString("q1")); 
            builder.qual(1, rs.getString("q2")); 
            builder.qual(2, rs.getString("q3")); 
            builder.qual(3, rs.getString("q4"));

            builder.audit(new Audit(rs));
            genera.add(builder.build(genID));
        }
        return genera;
    }
    
    /**
     * Loads all genera from the database and puts them in the map
     * argument
     * @param sbdb
     * @param map
     * @throws SQLException 
     */
    public static void loadAll(SBdb sbdb, Map<Integer, Genus> map)
            throws SQLException {
                
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT gen_id,cat_mnem,genus,sub_genus,"
                    + "q1,q2,q3,q4,"
                    + Audit.sqlFieldString() 
                    + " FROM " + sbdb.DBTableName("genus");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int genID = rs.getInt("gen_id");
                Builder builder = new Builder();

                String catMnem = rs.getString("cat_mnem");
                Category cat = sbdb.getCategory(catMnem.trim());
                builder.category(cat);
                
                builder.genusName(rs.getString("genus"));
                builder.subGenus(rs.getString("sub_genus"));
                builder.qual(0, rs.getString("q1")); 
                builder.qual(1, rs.getString("q2")); 
                builder.qual(2, rs.getString("q3")); 
                builder.qual(3, rs.getString("q4"));

                builder.audit(new Audit(rs));
                
                // report genera that cannot be built and carry on
                try {
                    map.put(genID, builder.build(genID));
                } catch (RuntimeException re){
                    StackError.showStackError("", re);
                }
            }
        }
    }
    
    /**
     * Search method. Carries out a search of Genus based on all allowed
     * attributes of the builder.
     * @param sbdb
     * @param builder
     * @return
     * @throws SQLException 
     */
    static List<Genus> search(SBdb sbdb, Builder builder) 
            throws SQLException {
        
        String sql = "SELECT cat_mnem, gen_id, genus, sub_genus, "
                + "q1, q2, q3, q4,"
                + Audit.sqlFieldString() 
                + " FROM " + sbdb.DBTableName("GENUS");

        List<String> conditions = new LinkedList<>();
        
        // Empty name fields and a null category add no condition. Names and category are prefix
        // matches, so a category also matches longer mnemonics that start with it.
        if (!builder.genusName.isEmpty()){
            conditions.add("ucase(genus) like " 
                    + SB.DBString(builder.genusName.toUpperCase() + "%"));
        }
        if (!builder.subGenus.isEmpty()){
            conditions.add("ucase(sub_genus) like " 
                    + SB.DBString(builder.subGenus.toUpperCase() + "%"));
        }
        if (builder.category != null){
            conditions.add("cat_mnem like " 
                    + SB.DBString(builder.category.getMnem() + "%"));
        }
        for (int i = 0; i < 4; i++){
            if (builder.getQualifier(i) != null 
                    && builder.getQualifier(i).hasQuals()){
                String is = "" + (i+1);
                // Columns are numbered q1 to q4 while slots are 0 to 3. The toString(null) form
                // compared here is the same form store() writes.
                conditions.add("lcase(q" + is + ")=" 
                        + SB.DBString(builder.getQualifier(i).toString(null)));
            }
        }
        
        // With no conditions, every genus is returned, ordered by genus name and then category.
        if (!conditions.isEmpty()){
            boolean first = true;
            for (String cond : conditions){
                sql += (first ? " WHERE " : " AND ");
                sql += cond;
                first = false;
            }
        }
        sql += " ORDER BY genus, cat_mnem";
        
        
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            return getGeneraFromResultSet(rs, sbdb);
        }
    }
    
    /**
     * @param sbdb
     * @return the number of species associated with this genus
     * @throws java.sql.SQLException
     */
    public int checkNSpecies(SBdb sbdb) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(spec_id) AS nspecies FROM " 
                + sbdb.DBTableName("species") + " WHERE gen_id=" + genID;
        int nSpecies = 0;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) nSpecies = rs.getInt("nspecies");
        } finally {
            stmt.close();
        }
        return nSpecies;
    }
    
    /**
     * An Sbugs database storage method
     * @param sbdb
     * @throws java.sql.SQLException
     */
    private void store(SBdb sbdb) throws SQLException {
        // Storing requires a connected database and a positive ID; Builder.build already rejects
        // IDs below 1.
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store workspace Genus");
        }
        if (genID < 1) throw new IllegalStateException(
                "Attempt to store genus with illegal ID: " + genID);
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "INSERT INTO " + sbdb.DBTableName("GENUS") +" ( cat_mnem, "
                + "gen_id, "
                + "genus";
        // Optional columns are listed only when non-empty. The value list below must follow the
        // same order: q1, q2, q3, sub_genus, q4.
        if (qualifiers[0].hasQuals()) sql += ",q1";
        if (qualifiers[1].hasQuals()) sql += ",q2";
        if (qualifiers[2].hasQuals()) sql += ",q3";
        if (!subGenus.isEmpty()) sql += ",sub_genus";
        if (qualifiers[3].hasQuals()) sql += ",q4";
        sql += "," + Audit.sqlFieldString() + ") "
               + "VALUES"
               + " (" + SB.DBString(category.getMnem()) + ","
               +  genID + "," 
               + SB.DBString(genusName);

        if (qualifiers[0].hasQuals()) sql += "," + SB.DBString(qualifiers[0].toString(null));
        if (qualifiers[1].hasQuals()) sql += "," + SB.DBString(qualifiers[1].toString(null));
        if (qualifiers[2].hasQuals()) sql += "," + SB.DBString(qualifiers[2].toString(null));

        if (subGenus.length() > 0) sql += "," + SB.DBString(subGenus);
        if (qualifiers[3].hasQuals()) sql += "," + SB.DBString(qualifiers[3].toString(null));

        sql += "," + audit.sqlInsert(sbdb, stmt)+ ")";
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }
    
    /**
     * An Sbugs database modification method
     * @param sbdb
     * @param builder :
     * @throws java.sql.SQLException
     */
    void update(SBdb sbdb, Builder builder) throws SQLException {
        // The database row is written before the in-memory fields change, so an SQLException
        // leaves this object untouched. When not connected, only the in-memory copy is updated.
        if (sbdb.isConnected()){
            Statement stmt = sbdb.getDatabase().createStatement();

            String sql= "UPDATE " + sbdb.DBTableName("GENUS") +" SET "
                        + "cat_mnem="+SB.DBString(builder.category.getMnem())+","
                        + "genus="+SB.DBString(builder.genusName)+","
                        + "q1="+SB.DBString(builder.qualifiers[0].toString(null))+","
                        + "q2="+SB.DBString(builder.qualifiers[1].toString(null))+","
                        + "q3="+SB.DBString(builder.qualifiers[2].toString(null))+","
                        + "q4="+SB.DBString(builder.qualifiers[3].toString(null))+","
                        + "sub_genus=" + SB.DBString(builder.subGenus)+","
                        + audit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE gen_id="+genID;
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                stmt.close();
            }
        }
        category = builder.category;
        genusName = builder.genusName;
        subGenus = builder.subGenus;
        // Copies the qualifier references into this genus's own final array, so later slot
        // replacement in the builder does not reach this genus. The Qualifier objects themselves
        // are shared.
        System.arraycopy(builder.qualifiers, 0, qualifiers, 0, qualifiers.length);
        audit = new Audit(builder.audit);
        updatePublisher.setGenusDetailsUpdated();
    }
    
    /**
     * An Sbugs database deletion method
     * @param sbdb
     * @return true if the deletion was carried out, false if the deletion 
     * was not allowed because species or group members are still registered.
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    boolean checkDelete(SBdb sbdb) throws SQLException, SBException {
        
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            // species registered to this genus?
            String sql = "SELECT COUNT(spec_id) as n_spec from " 
                    + sbdb.DBTableName("SPECIES")
                    + " WHERE gen_id=" + genID;
            int count = 0;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                count = rs.getInt("n_spec");
            } else {
                throw new RuntimeException(
                        "Result set did not return any results");
            }
            // Deletion happens only when no species and no group membership refer to this genus;
            // either one returns false with nothing deleted. If the group count returns no row,
            // deletion goes ahead.
            if (count == 0){

                // species group registered with this genus?
                sql = "SELECT COUNT(grp_id) as n_grp from " 
                                + sbdb.DBTableName("GROUPMBR_GENUS") 
                                + " WHERE gen_id=" + genID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    count = rs.getInt("n_grp");
                    if (count > 0) return false;
                }
                sql = "DELETE FROM " + sbdb.DBTableName("GENUS") 
                        + " WHERE gen_id=" + genID;
                int updated = stmt.executeUpdate(sbdb.modQuery(sql));
                // A delete that removes no row is reported as an SBException. Listeners are told
                // only after a successful delete.
                if (updated < 1) {
                    throw new SBException("No records updated in delete genus: "
                            + genusName);
                }
                // Genus has been deleted, so notify any GenusListeners
                updatePublisher.setGenusDeleted();
                return true;
            } else {
                // this genus still has species registered
                return false;
            }
        }
    }
    
    /**
     * An Sbugs database deletion method, operating over a set of genera.
     * @param sbdb
     * @param genIDs - ID's of Genera designated to be deleted. On exit, "genIDs"
     * contains those genera actually deleted.
     * @throws java.sql.SQLException
     */
    static void deleteGenera(SBdb sbdb, Set<Integer> genIDs)
            throws SQLException {
        
        final int NSTATEMENTS = 3;
        PreparedStatement[] pStmt = new PreparedStatement[NSTATEMENTS];
        
        int n = 0;
        
        // prepare statement 1: determine if this genus has species 
        String sql = "SELECT distinct gen_id FROM " 
                + sbdb.DBTableName("SPECIES") + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        
        // prepare statement 2: determine if this genus is used in any group
        sql = "SELECT distinct grp_id FROM " 
                + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        
        // prepare statement 3: deletes genus from genus table as long as it is not
        // used by a species or a group member.
        sql = "DELETE FROM " + sbdb.DBTableName("GENUS") 
                + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        
        // On exit the set holds only the IDs actually deleted, so it must support Iterator.remove.
        // Listeners are not notified here.
        Iterator<Integer> it = genIDs.iterator();
        try {
            while (it.hasNext()){
                int genID = it.next();
                boolean deleted = false;

                // The three prepared statements are reused for every ID. A genus is deleted only
                // when both lookups return no rows.
                pStmt[0].setInt(1, genID);
                ResultSet rs = pStmt[0].executeQuery();

                if (!rs.next()){
                    pStmt[1].setInt(1, genID);
                    rs = pStmt[1].executeQuery();
                    if (!rs.next()){

                        pStmt[2].setInt(1, genID);
                        pStmt[2].executeUpdate();
                        deleted = true;
                    }
                } 
                if (!deleted){
                    it.remove();
                }
            }
        } finally {
            for (n = 0; n < pStmt.length; n++){
                pStmt[n].close();
            }
        }
    }
    
    /**
     * Deletes Genera from the Genus table in an Sbugs database if they 
     * are not associated with species, after removing group memberships
     * of such genera.
     * @param sbdb
     * @return Number of Genera deleted
     * @throws java.sql.SQLException
     */
    public static int deleteUnusedGenera(SBdb sbdb) throws SQLException{
        // Group memberships of genera with no species are removed first, then those genera. Only
        // the GENUS row count is returned; the first count is just printed.
        String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS")
                + " WHERE gen_id NOT IN ("
                + "SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES")
                + ")";
        int nRows;
        try(Statement stmt = sbdb.getDatabase().createStatement()){
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            System.out.println("Number of rows deleted from GROUPMBR_GENUS: " 
                    + nRows);
            sql = "DELETE FROM " + sbdb.DBTableName("GENUS")
                    + " WHERE gen_id NOT IN ("
                    + "SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES")
                    + ")";
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            
        }
        return nRows;
    }
    
    /**
     * Checks content of a Genus builder against contents of this Genus
     * @param builder
     * @param ignoreCase if true, character case is ignored
     * @return true if all fields match, else false
     */
    public boolean equalsBuilder(Genus.Builder builder, boolean ignoreCase){
        if (category != builder.category) return false;
        if (ignoreCase){
            if (!genusName.equalsIgnoreCase(builder.genusName)) return false;
            if (!subGenus.equalsIgnoreCase(builder.subGenus)) return false;
        } else {
            if (!genusName.equals(builder.genusName)) return false;
            if (!subGenus.equals(builder.subGenus)) return false;
        }
        for (int i = 0; i < qualifiers.length; i++){
            if (!qualifiers[i].equals(builder.qualifiers[i])) return false;
        }
        return true;
    }

    /**
     * Checks content of a Genus with contents of this Genus. Qualifier comparison
     * depends upon order of elements of qualifiers array.
     * @param genus
     * @return 
     */
    public boolean equals(Genus genus){
        if (category != genus.category) return false;
        if (!genusName.equals(genus.genusName)) return false;
        if (!subGenus.equals(genus.subGenus)) return false;
        for (int i = 0; i < qualifiers.length; i++){
            if (!qualifiers[i].equals(genus.qualifiers[i])) return false;
        }
        return true;
    }
    
    /**
     * Hash is 3*83 + genID, e.g. genID 10 gives 259, consistent with equals(Object).
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 83 * hash + this.genID;
        return hash;
    }

    /**
     * Identity equality uses genID only, matching hashCode. The equals(Genus) overload below
     * compares content and ignores the ID, so which one runs depends on the static type of the
     * argument.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Genus other = (Genus) obj;
        if (this.genID != other.genID) {
            return false;
        }
        return true;
    }
    
    
    
    Audit getAudit(){
        return audit;
    }
    
    /**
     * Out-of-range positions give null here, while Builder.getQualifier throws instead.
     */
    Qualifier getQualifier(int pos){
        if ((pos >= 0) && (pos <= (this.qualifiers.length-1))){
           return qualifiers[pos];
        }
        else return null;
    }

    /**
     * Orders by category mnemonic, then genus, subgenus and qualifier text. Two genera that
     * compare as 0 can still differ by ID under equals(Object).
     */
    @Override
    public int compareTo(Object o) {
        Genus genus = (Genus) o;
        if (category != genus.category) {
            return category.getMnem().compareTo(genus.getCategory().getMnem());
        } else {
            if (!genusName.equals(genus.genusName)){
                return genusName.compareTo(genus.genusName);
            }
            if (!subGenus.equals(genus.subGenus)){
                return subGenus.compareTo(genus.subGenus);
            }
            for (int i = 0; i < qualifiers.length; i++){
                if (!qualifiers[i].equals(genus.qualifiers[i])){
                    return qualifiers[i]
                            .toString().compareTo(genus.qualifiers[i].toString());
                }
            }
        }
        return 0;
    }
    
    /**
     * @param out
     * @param indent
     * @param files
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    void writeXML(BufferedWriter out, int indent, List<File> files)
            throws IOException, SQLException, SBException {
        
        String ind = new String();
        while (ind.length() < indent) ind += ' ';
        
        // The mnemonic and qualifier text are written unescaped; only genus and subgenus go
        // through SB.getXMLstring. Elements follow the display order used by toString.
        out.write(ind + "<Category>" 
                + category.getMnem() + "</Category>\n");
        out.write(ind); out.write("<GenusID>"); 
        out.write(String.valueOf(genID));
        out.write("</GenusID>\n");

        if (qualifiers[0].hasQuals()){
            out.write(ind); out.write("<GQ1>"); 
            out.write(qualifiers[0].toString(true));
            out.write("</GQ1>\n");
        }
        
        out.write(ind); out.write("<Genus>"); 
        out.write(SB.getXMLstring(genusName));
        out.write("</Genus>\n");
        
        if (qualifiers[1].hasQuals()){
            out.write(ind); out.write("<GQ2>"); 
            out.write(qualifiers[1].toString(false));
            out.write("</GQ2>\n");
        }
        
        if (qualifiers[2].hasQuals()){
            out.write(ind); out.write("<GQ3>"); 
            out.write(qualifiers[2].toString(true));
            out.write("</GQ3>\n");
        }

        if (subGenus != null && subGenus.length() > 0){
            out.write(ind); out.write("<SubGenus>");
            out.write(SB.getXMLstring(subGenus));
            out.write("</SubGenus>\n");
        }
        
        if (qualifiers[3].hasQuals()){
            out.write(ind); out.write("<GQ4>"); 
            out.write(qualifiers[3].toString(false));
            out.write("</GQ4>\n");
        }

    }
    
    void writeDEX(FileWriter out, String eol) throws IOException {
        out.write("   Category : " + category.getMnem() + eol);        
        if (qualifiers[0].hasQuals()){
            out.write("   Pre-Genus qualifier : " 
                    + qualifiers[0].toString(true) + eol);
        }
        out.write("   Genus : " + genusName + eol);
        if (qualifiers[1].hasQuals()){
            out.write("   Post-Genus qualifier : " 
                    + qualifiers[1].toString(false) + eol);
        }
        if (qualifiers[2].hasQuals()){
            out.write("   Pre-Subgenus qualifier : " 
                    + qualifiers[2].toString(true) + eol);
        }
        if (!subGenus.isEmpty()){
            out.write("   Subgenus : " + subGenus + eol);
        }
        if (qualifiers[3].hasQuals()){
            out.write("   Post-Subgenus qualifier : " 
                    + qualifiers[3].toString(false) + eol);
        }
    }

    /**
     * Ensures Genus case is correctly formatted
     * @param strg
     * @return
     */
    public static String toGenusCase(String strg) {
        strg = SB.capitalise(strg);
        return strg;
    }
    
    /**
     * Corrects case on genus and subgenus, sets up new category mnem
     * @param convertCase
     * @param cat  
     */
    void clean(boolean convertCase, Category cat) {
        if (convertCase){
            genusName = toGenusCase(genusName);
            subGenus = toGenusCase(subGenus);
        }
        category = cat;
    }
    
    public static List<Genus> search(SBdb sbdb, String catMnem,
            boolean includeSubCategories,
            String genus, String subGenus) throws SQLException {
        
        List<Genus> list = new ArrayList<>();
        
        String sql = "SELECT distinct gen_id FROM " 
                + sbdb.DBTableName("GENUS") + " g ";
        
        String search = getSearchString(sbdb, null, catMnem, 
                includeSubCategories, genus, subGenus);
        
        if (!search.isEmpty()) sql += " WHERE " + search;
        
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()){
                list.add(sbdb.getGenus(rs.getInt("gen_id")));
            }
        }

        return list;
    }
    
    /**
     * Constructs an SQL WHERE query suited to the supplied set of
     * parameters. The discipline may be null, in which case it is ignored;
     * empty strings are ignored as well.
     * Use wildcard character "%" to carry out a partial search.
     * @param db
     * @param disc
     * @param catMnem
     * @param includeSubCategories
     * @param genus
     * @param subGenus
     * @return - An SQL WHERE query fragment
     */
    static String getSearchString(SBdb db, Discipline disc, String catMnem,
            boolean includeSubCategories,
            String genus, String subGenus) {
        
        String sql = "";

        // With a discipline, the fragment refers to a table aliased c, so the caller's FROM clause
        // must supply it. search() passes null here and only aliases g.
        if (disc != null){
            sql += "g.cat_mnem=c.cat_mnem AND "
                   + "c.disc_id='" + disc.getChar() + "' ";
        }
        
        // catMnem must not be null; an empty string adds no condition. With includeSubCategories
        // it becomes a prefix match, so "AB" also matches "ABC".
        if (catMnem.length() > 0){

            if (!sql.isEmpty()) sql += " AND ";
            if (includeSubCategories) sql += "g.cat_mnem like " 
                    + SB.DBString(catMnem + "%");
            else sql += "g.cat_mnem=" + SB.DBString(catMnem);
        }

        // Upper-casing maps the micro sign to a capital Greek letter, and this replace maps it
        // back, so the micro sign survives unchanged in the search text.
        String text = genus.toUpperCase().replace(Character.toUpperCase('\u00B5'), 
                    '\u00B5');      
          // A lone "%" would match every row, so it adds no condition. Text containing "%" uses
          // LIKE; anything else must match exactly after upper-casing.
          if (text.length() > 0 && !text.equals("%")){

              if (!sql.isEmpty()) sql += " AND ";
              if (text.indexOf('%') >= 0) sql += "ucase(g.genus) like " 
                      + SB.DBString(text);
              else sql += "ucase(g.genus)=" + SB.DBString(text);
          }

          text = subGenus.toUpperCase().replace(Character.toUpperCase('\u00B5'), 
                        '\u00B5');      
          if (text.length() > 0 && !text.equals("%")){

              if (!sql.isEmpty()) sql += " AND ";
              if (text.indexOf('%') >= 0) sql += "ucase(g.sub_genus) like " 
                      + SB.DBString(text);
              else sql += "ucase(g.sub_genus)=" + SB.DBString(text);
          }
          
        return sql;
    }
    
    private Genus(Builder builder, int genID){
        this.genID = genID;
        category = builder.category;
        genusName = builder.genusName;
        subGenus = builder.subGenus;
        // The builder's qualifier array is adopted, not copied. Builder.qual() replaces elements
        // of that same array, so a builder must not be changed after build() or the genus changes
        // with it.
        qualifiers = builder.qualifiers;
        audit = builder.audit;
    }
    
    
    /*-----------------------------------------------------------------------*/
    
    /**
     * Builder for Genus
     */
    public static class Builder {
        
        private Category category;
        
        private String genusName = ""; 
        private String subGenus = "";  
        private Qualifier[] qualifiers;
        
        private Audit audit = new Audit();

        public Builder(){
            // Every slot starts as an empty Qualifier for its position, so callers can use
            // hasQuals() without null checks.
            qualifiers = new Qualifier[4];
            for (int i = 0; i < qualifiers.length; i++){
                qualifiers[i] = new Qualifier(i);
            }
        }
        
        /**
         * Convenience Builder factory method for making edits to existing
         * Genera. Does not copy the ID of the original Genera
         * @param genus
         * @return 
         */
        public static Builder copyOf(Genus genus){
            // Category and audit are not copied, so category must be set before build().
            // Qualifiers are copied so edits do not touch the original genus.
            Builder builder = new Builder();
            builder.genusName(genus.genusName)
                    .subGenus(genus.subGenus);
            
            for (int i = 0; i < builder.qualifiers.length; i++){
                Qualifier q = genus.getQualifier(i);
                if (q != null){
                    builder.qualifiers[i] = q.copy();
                }
            }
            
            return builder;
        }
        
        /**
         * Quote marks are made symmetric: a quote on either side of the genus, or of the subgenus,
         * is added to both sides.
         */
        public void verify() throws InvalidFieldException {
            /*
            Quote marks are applied to both qualifiers around the genus,
            and to both qualifiers around the subgenus.
            */
            if (qualifiers[0].hasQual(TaxonQual.QUOTE) 
                    || qualifiers[1].hasQual(TaxonQual.QUOTE)){
                qualifiers[0].addQual(TaxonQual.QUOTE);
                qualifiers[1].addQual(TaxonQual.QUOTE);
            }
            
            if (qualifiers[2].hasQual(TaxonQual.QUOTE) 
                    || qualifiers[3].hasQual(TaxonQual.QUOTE)){
                qualifiers[2].addQual(TaxonQual.QUOTE);
                qualifiers[3].addQual(TaxonQual.QUOTE);
            }
        }
        
        Genus build(int genID){

            // Validation happens before any object exists, so Builder.store fails before writing
            // anything when the name or category is missing.
            if (genID <= 0) throw new IllegalArgumentException(
                    "Attempt to build Genus with ID: " + genID);
            
            if (category == null) 
                throw new IllegalStateException("Attempt to build Genus with "
                                + "no Category");
            if (genusName.isEmpty()) 
                throw new IllegalArgumentException("Attempt to build Genus "
                                + "with no name");
            return new Genus(this, genID);

        }
        
        /**
         * An Sbugs database storage method for Genus objects
         * @param sbdb - the Sbugs database in to which the Genus should be
         * stored.
         * @return - the newly stored Genus object
         * @throws SQLException
         */
        Genus store (SBdb sbdb) throws SQLException {
            int genID = sbdb.nextControl("GENUS", "GEN_ID");
            Genus genus =  build(genID);
            genus.store(sbdb);
            return genus;
        }
        
        public Builder genusName(String name){
            // Null becomes "", and names are trimmed, keeping names non-null.
            if (name != null) this.genusName = name.trim();
            else this.genusName = "";
            return this;
        }
        
        public Builder subGenus(String name){
            if (name != null) this.subGenus = name.trim();
            else this.subGenus = "";
            return this;
        }
        
        public Builder category(Category cat){
            this.category = cat;
            return this;
        }
        
        public Builder qual(int qual, String s){
            
            // Null or empty text and positions outside 0 to 3 are ignored. An empty slot is
            // replaced by a Qualifier parsed from the trimmed text; otherwise the parsed
            // qualifiers are merged into the existing one.
            if (s == null || s.isEmpty() || qual < 0 || qual > 3) return this;
            
            if (!qualifiers[qual].hasQuals()){
                qualifiers[qual] = new Qualifier(s.trim(), qual);
            } else {           
                for (TaxonQual parsed : TaxonQual.parse(s, qual)){
                    qualifiers[qual].addQual(parsed);
                }
            }
            return this;
        }
        
        public Builder qual(int qual, Qualifier q){
            if (qual < 0 || qual > 3) return this;
            
            // Null resets the slot to an empty Qualifier, keeping slots non-null.
            if (q == null){
               qualifiers[qual] = new Qualifier(qual);
            } else {           
                qualifiers[qual] = q;
            }
            return this;
        }
        
        Builder audit(Audit audit){
            // Null is ignored, keeping the current audit.
            if (audit != null) this.audit = audit;
            return this;
        }
        
        /**
         * Are any of the qualifiers for this genus a particular type
         * @param qual
         * @return 
         */
        public boolean hasQual(TaxonQual qual){
            for (Qualifier q : qualifiers){
                if (q.hasQual(qual)) return true;
            }
            return false;
        }
        
        Qualifier getQualifier(int i){
            return qualifiers[i];
        }
        
        public String getName() {
            return this.genusName;
        }
        
        public String getSubGenus() {
            return this.subGenus;
        }

        public Category getCategory() {
            return this.category;
        }
                
    }
    
    @Override
    public String getSortEntry() {
        return toString(true);
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        // Sort entries include the category, so genera in different categories are never
        // equivalent.
        return (getSortEntry().compareTo(e.getSortEntry()) == 0);
    }

    public Color getStatus() {
        // Status reflects only whether a link has been set.
        if (link != null) {
            return STORED;
        } else {
            return NOTSTORED;
        }
    }

    public String statusString() {
        return toString(true);
    }

    void updateCategory(Category cat){
        // Only a Category with the same mnemonic replaces the current one; any other is ignored.
        if (!Objects.equals(cat.getMnem(), category.getMnem())) return;
        this.category = cat;
    }
    
    /**
     * @param sbdb
     * @return the number of Genera in the specified database
     * @throws SQLException
     */
    public static int getNGenera(SBdb sbdb) throws SQLException {        
        String sql = "SELECT count(gen_id) AS ngenera FROM " + sbdb.DBTableName("GENUS");  
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) return rs.getInt("ngenera");
        }
        
        // Returns 0 if the count query yields no row.
        return 0;
                
    }
}
