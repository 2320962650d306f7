package model2_1;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeMap;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

/**
 * SBdb is an SQL database
 */
public class SBdb extends SBObservable implements Observer {

    private Connection connection = null;
    private Connection connection2 = null;
    private DatabaseMetaData meta = null;
    private String tablePrefix = "";
    DBType dbType;
    Userdef user = null;
    private boolean needsPassword = true;

    public static final String discNounString[];

    private final TaxaMap taxa;
    private HashMap<Integer, SynonymScheme> synSch = null;
    private TreeMap<Integer, Userdef> users = null;

    public enum DBType {
        ORACLE(2, "Oracle"),
        ACCESS(6, "Access"),
        MSSQLSERVER(3, "SQL Server"),
        MYSQL(4, "My SQL"),
        SQLITE(5, "SQLite"),
        H2(7, "H2"),
        POSTGRESQL(8, "PostgreSQL");

        private int regType;
        private String name;

        DBType(int regType, String name){
            this.regType = regType;
            this.name = name;
        }

        public int getRegType(){
            return regType;
        }

        public String getName(){return name;}
    }

    /**
     * Executes the current batch and printsout the last SQL statement executed in the case of an exception
     */
    private void executeBatch(PreparedStatement pStmt, String sql) throws SQLException {
        try {
            int[] affectedRows = pStmt.executeBatch();

            // Analyze Inserted Rows
            // standards for int status meaning:
            // Statement.EXECUTE_FAILED and Statement.SUCCESS_NO_INFO
            int nInserted=0, nError=0, nNoInfo=0;
            for (int row : affectedRows) {
                if (row > 0)
                    nInserted++;
                else if (row == Statement.EXECUTE_FAILED)
                    nError++;
                else
                    nNoInfo++;
            }

            System.out.println("Number of rows affected: "+affectedRows.length+", Inserted: "+nInserted +", Error: "+nError+", No Info: "+nNoInfo);

        } catch (SQLException se) {
            System.out.println("SQL :" + sql);
            throw se;
        }
    }

    /**
     * grants all privileges on all tables of the schema to the grantee
     */
    public void setGrants (String grantee) throws SQLException, SBException {
        if (dbType != DBType.ORACLE)
            throw new SBException("Not an Oracle database");

        ResultSet tables = meta.getTables(null, getSchema(), "%", new String[]{"TABLE"});

        try (java.sql.Statement stmt = connection.createStatement()) {
            while (tables.next()) {
                String tableName = tables.getString("table_name");
                String sql = "GRANT ALL ON " + DBTableName(tableName) + " TO " + grantee;
                stmt.execute(sql);
            }
        }
        connection.commit();
    }

    /**
     * creates a new table named according to parameter name
     * with columns created according to the column specifications
     * <p>
     * see the related class Column
     */
    void createTable(java.sql.Statement stmt, String name, java.util.List columns , boolean drop) throws SQLException {
        if (name.equalsIgnoreCase("image")) return; // Don't replace image table

        if(drop) {
            try{
                String sql = "DROP table "+ name ;
                stmt.executeUpdate(sql);
            }
            catch(Exception e){
            }
        }

        String sql = "CREATE TABLE " + DBTableName(name) + " ( ";
        java.util.Iterator it = columns.iterator();
        String pk =" CONSTRAINT " + name + "_pk PRIMARY KEY (";
        boolean hasPk = false;
        while (it.hasNext()) {
            Column column = (Column) it.next();
            sql += column.name + " ";
            sql += column.getType(dbType);

            // If type is text enter the size constraint
            if(column.type.equalsIgnoreCase("text") )
                sql += "(" + column.size + ")";

            if (column.notNull) sql += " NOT NULL";
            if (column.primaryKey) {
                if (hasPk) pk += ",";
                pk += column.name;
                hasPk = true;
            }
            if (it.hasNext()) sql += ",";
        }
        if (hasPk) sql += ("," + pk + ")");
        sql += ")";
        stmt.executeUpdate(sql);
    }

    /**
     * determines the DBType of the database to which a connection already exists
     * and applies its session settings
     */
    private void setDBType() throws SQLException {
        String dbTypeName = meta.getDatabaseProductName();

        if (dbTypeName.equalsIgnoreCase("ACCESS")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.equalsIgnoreCase("ORACLE")) {
            dbType = DBType.ORACLE;
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_NUMERIC_CHARACTERS='.,'");
            }

        } else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("SET LANGUAGE BRITISH");
                stmt.executeUpdate("SET DATEFORMAT ymd");
            }
            dbType = DBType.MSSQLSERVER;
        } else if (dbTypeName.equalsIgnoreCase("MySQL")) {

            dbType = DBType.MYSQL;

            String mySQLtrans;
            try (Statement stmt = this.connection.createStatement()) {
                // Set the connection Isolation Level for transactions
                mySQLtrans ="SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED";
                // set the TI level for the connection
                stmt.executeUpdate(mySQLtrans);
            }

            // Set TI for second connection
            try (Statement stmt2 = this.connection2.createStatement()) {
                // set the TI for second connection
                stmt2.executeUpdate(mySQLtrans);
            }
        } else if (dbTypeName.equalsIgnoreCase("SQLite")) {
            dbType = DBType.SQLITE;
            try (Statement stmt = connection.createStatement()) {
                String pragma = "PRAGMA foreign_keys = ON;";
                stmt.executeUpdate(pragma);
                stmt.close();
            }
        } else if (dbTypeName.toLowerCase().startsWith("ucanaccess")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.startsWith("H2")) {
            dbType = DBType.H2;
        } else if (dbTypeName.equals("PostgreSQL")) {
            dbType = DBType.POSTGRESQL;
        } else throw new IllegalStateException("Cannot recognise database type of ODBC connection: " + dbTypeName);
    }

    /**
     * renders the table name in upper case and prepends the table prefix, if any
     */
    public String DBTableName(String tableName) {

        tableName = tableName.toUpperCase(Locale.ENGLISH);

        if (tablePrefix != null && tablePrefix.length() > 0) {
            // a prefix that already contains a "." needs no extra "."
            if (!tablePrefix.contains("."))
                return tablePrefix + "." + tableName;
            else
                return tablePrefix + tableName;
        } else return tableName;

    }

    /**
     * modifies a SQL Select statement appropriately for the database type
     */
    public String modQuery(String query) {
        // UCASE/LCASE become upper/lower; for other databases floor( becomes int(
        if (dbType == DBType.ORACLE || dbType == DBType.MSSQLSERVER || dbType == DBType.MYSQL || dbType == DBType.SQLITE || dbType == DBType.H2 || dbType == DBType.POSTGRESQL) {
            int i;
            while ((i = query.toUpperCase().indexOf(" UCASE")) >= 0)
                query = query.substring(0, i) + " upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("(UCASE")) >= 0)
                query = query.substring(0, i) + "(upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(" LCASE")) >= 0)
                query = query.substring(0, i) + " lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("(LCASE")) >= 0)
                query = query.substring(0, i) + "(lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("=UCASE")) >= 0)
                query = query.substring(0, i) + "=upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(",UCASE")) >= 0)
                query = query.substring(0, i) + ",upper" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf("=LCASE")) >= 0)
                query = query.substring(0, i) + "=lower" + query.substring(i + 6);
            while ((i = query.toUpperCase().indexOf(",LCASE")) >= 0)
                query = query.substring(0, i) + ",lower" + query.substring(i + 6);
        } else {
            int i;
            while ((i = query.indexOf("floor(")) >= 0)
                query = query.substring(0, i) + "int(" + query.substring(i + 6);
        }

        SqlCache.setSql(query);
        SqlCache.printSql();
        return query;
    }

    /**
     * fills the details of the user:
     * checks the login name and password against those in the userdef table
     * (stored passwords are decoded with SB.crypt before comparing)
     * and sets the current user if they match
     *
     * @throws SQLException
     */
    private void fillUserDetails(String abr, String password) throws SQLException, SBException {

        String sql = "SELECT user_id,name,sys_name,disc,user_priv,red,green,blue";
        if (needsPassword()) sql += ",password";
        sql += " FROM " + DBTableName("USERDEF") + " WHERE abr=?";
        PreparedStatement stmt = connection.prepareStatement(modQuery(sql));
        try {

            stmt.setString(1, abr);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                stmt.close();
                throw new SBException("Login name not recognised");
            }

            int userID = rs.getInt("user_id");
            String name = rs.getString("name");
            String sysName = rs.getString("sys_name");
            char discID = rs.getString("disc").charAt(0);
            Discipline disc = Discipline.getDisc(discID);
            int priv = rs.getInt("user_priv");

            Color colour;
            try {
                colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
            } catch (Exception ex) {
                colour = Color.BLACK;
            }

            // stored passwords are encoded
            String userPassword = "";
            if (needsPassword()) {
                userPassword = rs.getString("password");
                // adjust the password if it is not null
                if (userPassword != null) {
                    userPassword = SB.crypt(false, "SBPW", userPassword);
                }
            }

            if (needsPassword() && (userPassword == null || !userPassword.equalsIgnoreCase(password))) {
                stmt.close();
                throw new SBException("Password incorrect");
            }

            // this.getUser(int) will return a previously created User (if it has been loaded
            // else it will return null, after which we create it

            user = getUser(userID);
            if (user == null) {
                user = new Userdef(this, userID, abr, name, sysName, disc, colour, userPassword, priv);
            }


        } catch (NumberFormatException ne) {
            stmt.close();
            throw new SBException("Problem getting password from database");
        } finally {
            stmt.close();
        }
    }

    public Userdef addUser(String abr, String name, String sysName, Discipline discID, Color colour, String pwd, int priv)
            throws SQLException, SBException {
        if (getUser(abr) != null)
            throw new SBException("User: " + abr + " already exists");
        Userdef u = new Userdef(this, abr, name, sysName, discID, colour, pwd, priv);
        putUser(u);
        return u;
    }

    /**
     * deletes the user with the given abbreviation
     */
    public void deleteUser(String abr) throws SQLException, SBPermissionException {
        Userdef u = getUser(abr);
        if (getUser().isReadOnly())
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        u.delete();
        users.remove(u.getUsrID());
        updateAuditTrail("USERDEF", "DELETE " + u.getName() + "/" + abr + " [" + u.getUsrID() + "]");
    }

    /**
     * given discipline ID returns data type suitable for a facet
     */
    public static int did2dtype(char discID) {
        switch (discID) {
        case 'M':
            return 2;
        case 'P':
            return 6;
        case 'N':
            return 4;
        case 'A':
            return 8;
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    /**
     * get short comment type/subtype
     */
    public static int did2comType(char discID) {
        switch (discID) {
        case 'M':
            return 3;
        case 'P':
            return 7;
        case 'N':
            return 5;
        case 'A':
            return 9;
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    public static String getDiscNoun(char discID) {
        switch (discID) {
            case 'M':
                return discNounString[0];
            case 'P':
                return discNounString[2];
            case 'N':
                return discNounString[1];
            case 'A':
                return discNounString[3];
            case '\0':
                return discNounString[0];
            default:
                return discNounString[0];
        }
    }

    public static char getDiscIDFromNoun(String discAdj) {
        if (discAdj.equalsIgnoreCase(discNounString[0])) return 'M';
        if (discAdj.equalsIgnoreCase(discNounString[1])) return 'N';
        if (discAdj.equalsIgnoreCase(discNounString[2])) return 'P';
        if (discAdj.equalsIgnoreCase(discNounString[3])) return 'A';
        return '\0';
    }

    public static int did2i(char discID) {
        switch (discID) {
        case 'N':
            return 1;
        case 'P':
            return 2;
        case 'A':
            return 3;
        case 'M':
        case '\0':
            return 0;
        default:
            return 0;
        }
    }

    /**
     * given a data type returns the discipline ID
     */
    public static char dt2discID(int dataType) {
        switch (dataType) {
            case 2:
            case 3:
                return 'M';
            case 6:
            case 7:
                return 'P';
            case 4:
            case 5:
                return 'N';
            case 8:
            case 9:
                return 'A';
            default:
                return ' ';

        }
    }

    public static String getDiscAbr(char discIndex) {
        String facietxt[] = {"Micro.","Nanno.","Paly.","Macro."};
        switch (discIndex) {
            case 'M':
                return facietxt[0];
            case 'P':
                return facietxt[2];
            case 'N':
                return facietxt[1];
            case 'A':
                return facietxt[3];
            default:
                return facietxt[0];
        }

    }

    public static String getDiscAdj(char discID) {
        String facietxt[] = {"Microfaunal","Nannofloral","Palynofloral","Macrofaunal"};
        switch (discID) {
            case 'M':
                return facietxt[0];
            case 'P':
                return facietxt[2];
            case 'N':
                return facietxt[1];
            case 'A':
                return facietxt[3];
            default:
                return facietxt[0];
        }

    }

    public static char getDiscIDFromAdj(String discAdj) {
        if (discAdj.equalsIgnoreCase("Microfaunal")) return 'M';
        if (discAdj.equalsIgnoreCase("Nannofloral")) return 'N';
        if (discAdj.equalsIgnoreCase("Palynofloral")) return 'P';
        if (discAdj.equalsIgnoreCase("Macrofaunal")) return 'A';
        return '\0';
    }

    /**
     * save the JTable column widths
     */
    public void putTableColumnWidths(String name, JTable table) throws SQLException {
        String widths = "";
        for (int i = 0; i < table.getColumnCount(); i++) {
            int columnWidth = table.getColumnModel().getColumn(i).getWidth();
            widths += (columnWidth + " ");
        }
        Lastval.putString(this, name, widths);
    }

    public void setTableColumnWidths(String name, JTable table) throws SQLException {
        String widths = Lastval.getString(this, name);
        if (widths == null || widths.length() == 0) return;
        StringTokenizer tok = new StringTokenizer(widths);
        if (tok.countTokens() != table.getColumnCount()) return;
        int i = 0;
        while (tok.hasMoreTokens()) {
            int columnWidth = Integer.parseInt(tok.nextToken());
            TableColumn col = table.getColumnModel().getColumn(i++);
            col.setPreferredWidth(columnWidth);
        }
    }

    public void commit() throws SQLException {
        taxa.clearStatement();
        getDatabase().commit();
        SqlCache.printCommit();
    }

    public void doRollback() {
        try {
            if (getDatabase() != null) getDatabase().rollback();
            SqlCache.printRollback();
        } catch (SQLException sqle) {
            System.out.println("Error rolling back: " + sqle.getMessage());
            sqle.printStackTrace();
        }

    }

    /*----------------------------------------------------------------------------*/
    /*  Taxonomy    Synonyms                                                      */
    /*----------------------------------------------------------------------------*/

    public Taxon getPreferredTerm(int schID, int specID) throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null)
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getPreferredTerm");
        int prefID = scheme.getPref(specID);
        if (prefID > 0) return getTaxon(prefID);
        return null;
    }

    public void updateSynonymy(int schID, Taxon taxon, Taxon pref, List<Taxon> synonymList) throws SQLException, SBException, SBPermissionException {
        if (!SBRestrictable.canWrite(this))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        SynonymScheme scheme = getSynSch(schID);
        if (synonymList == null)
            scheme.remove(taxon.getSpecID());
        else {
            if (pref == null) throw new SBException("No prefrred term");
            List<Integer> l = new ArrayList<>(synonymList.size());
            for (Taxon t : synonymList) {
                if (t == pref)
                    throw new SBException("Synonym is same as preferred term");
                l.add(Integer.valueOf(t.getSpecID()));
            }
            Taxon prefPref;
            if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
                if (!l.contains(prefPref.getSpecID()))
                    System.out.println("Previous Preferred term: " + prefPref + " is not listed as a junior synonym of: " + pref);
                scheme.deleteSyn(prefPref.getSpecID());
            }
            if (taxon != pref)
                if (!l.contains(taxon.getSpecID()))
                    l.add(taxon.getSpecID());
            scheme.updateSyn(pref.getSpecID(), l);
        }
    }

    /**
     * get list of synonyms for spec as Taxon items
     */
    public java.util.List<Taxon> getSynonymy(int schID, int specID) throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null)
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getSynonymy");
        java.util.List<Taxon> tSyn = new LinkedList<Taxon>();
        java.util.List<Integer> syn = scheme.getSyn(specID);
        for (Integer synID : syn)
            tSyn.add(getTaxon(synID));
        return tSyn;
    }

    /**
     * delete synonym scheme from database
     */
    public void deleteSynonymScheme(SynonymScheme scheme) throws SQLException, SBException, SBPermissionException {
        scheme.delete();
        synSch.remove(scheme.getSchID());
    }

    /**
     * add a new synonym scheme to the database
     */
    public SynonymScheme addSynonymScheme(String name) throws SQLException, InvalidFieldException, SBPermissionException {
        Collection<SynonymScheme> c = getSynSchemes();
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(name))
                throw new InvalidFieldException("Scheme '" + name + "' already exists");
        }
        SynonymScheme scheme = new SynonymScheme(this, name);
        synSch.put(scheme.getSchID(), scheme);
        return scheme;
    }

    /**
     * add scheme from another workspace to this database
     */
    public int addWsSynonymScheme(SBdb ws, SynonymScheme wsScheme) throws SQLException, InvalidFieldException, SBPermissionException, SBException {
        Collection<SynonymScheme> c = getSynSchemes();
        SynonymScheme dbScheme = null;
        int nUpdated = 0;
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(wsScheme.getName())) {
                dbScheme = s;
                break;
            }
        }
        if (dbScheme == null) dbScheme = addSynonymScheme(wsScheme.getName());
        Iterator<Map.Entry<Integer, Integer>> it = wsScheme.getSynonyms().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            Taxon wsTaxon = ws.getTaxon(entry.getKey());
            if (wsTaxon != null) {
                if (wsTaxon.getLink() == null) {
                    System.out.println("Workspace taxon: " + wsTaxon + " is unmatched.");
                    continue;
                }
                Taxon dbTaxon = wsTaxon.getLink();
                Taxon wsPref = ws.getTaxon(entry.getValue());
                if (wsPref != null) {
                    Taxon dbPref = wsPref.getLink();
                    if (dbPref != null) {
                        java.util.List<Integer> existingDbSyns = dbScheme.getSyn(dbPref.getSpecID());
                        if (!existingDbSyns.contains(dbTaxon.getSpecID())) {
                            existingDbSyns.add(dbTaxon.getSpecID());
                            try {
                                dbScheme.updateSyn(dbPref.getSpecID(), existingDbSyns);
                                nUpdated++;
                            } catch (SBException sbe) {
                                System.out.println("Error adding synonym for: " + wsTaxon + ". " + sbe.getMessage());
                            }
                        } else {
                            System.out.println("Synonym already exists for: " + dbTaxon);
                        }
                    } else {
                        System.out.println("Workspace preferred term " + wsPref + " is unmatched in database");
                    }
                } else {
                    System.out.println("Can't find workspace taxon for ws preferred term specID: " + entry.getValue());
                }
            } else {
                System.out.println("Can't find workspace taxon for ws specID: " + entry.getKey());
            }
        }
        return nUpdated;
    }
}
