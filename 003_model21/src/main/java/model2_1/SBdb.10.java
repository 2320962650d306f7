package model2_1;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer
{
    private Connection connection = null;
    private Connection connection2 = null;
    private DatabaseMetaData meta = null;
    private String tablePrefix = "";

    /** Type of the connected database */
    public enum DBType
    {
        ORACLE(2, "Oracle"),
        ACCESS(6, "Access"),
        MSSQLSERVER(3, "SQL Server"),
        MYSQL(4, "My SQL"),
        SQLITE(5, "SQLite"),
        H2(7, "H2"),
        POSTGRESQL(8, "PostgreSQL");

        /**
         * The IDs do not follow declaration order, so ordinal() cannot stand in for getRegType().
         */
        private int regType;
        private String name;

        DBType(int regType, String name)
        {
            this.regType = regType;
            this.name = name;
        }

        /**
         * Get database type ID.
         * @return Type ID
         */
        public int getRegType()
        {
            return this.regType;
        }

        public String getName()
        {
            return this.name;
        }
    }
    DBType dbType;

    private boolean emptyConnection;
    public Licence licence = null;
    // we are assuming that tables have been set up with these features
    private boolean hasTVDplan = true;
    private boolean hasEventErrRange = false;
    boolean hasWellsMaster = false;
    boolean hasCoresMaster = false;
    boolean hasCasingMaster = false;
    boolean hasSmarkMaster = false;
    boolean hasUserPassword = true;
    boolean hasWellPerm = false;
    boolean hasUserPerm = false;
    private boolean hasChartBlockWellID = false;
    private NextControl nextControl;
    boolean hasSAMBA = false;
    boolean sbwlIsView = false;
    boolean storeImage = true;
    List wellMasterFields = new ArrayList();

    Well currentWell = null;

    private final WellManager wells;
    
    private TreeMap<Integer, TxGroupSet> sets = null;

    public String getSchema()
    {
        String schema = null;
        if (tablePrefix != null && tablePrefix.length() > 0)
        {
            if (tablePrefix.indexOf('.') > 0)
            {
                schema = tablePrefix.substring(0, tablePrefix.indexOf('.'));
            }
            else
            {
                schema = tablePrefix;
            }

            // Metadata lookups use the case the database stores unquoted names in: lower case on
            // PostgreSQL, upper case elsewhere. A prefix "abc.tbl" gives schema "ABC", or "abc" on
            // PostgreSQL. A prefix with no dot, or one starting with a dot (indexOf is 0), is used
            // whole as the schema.
            schema = (this.dbType == DBType.POSTGRESQL)
                    ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
        }
        return schema;
    }

    public Well getCurrentWell() throws SQLException, SBException
    {
        if (this.currentWell != null)
        {
            return this.currentWell;
        }

        // A WELL_ID of zero or less returns null without caching, so the next call looks it up
        // again.
        int wellID = Lastval.getInt(this, "WELL_ID");
        
        if (wellID > 0)
        {
            this.currentWell = getWell(wellID);
            return this.currentWell;
        }
        else
        {
            return null;
        }
    }

    void refreshProjects(Statement stmt) throws SQLException, SBException
    {
        this.wells.refreshProjects(stmt);
    }
    
    /**
     * Get project.
     * @param projID Project ID
     * @return The project
     * @throws IllegalStateException If projID is zero ('no project')
     */
    public Project getProject(int projID) throws SQLException
    {
        // Reaching zero here means a caller skipped the "no project" case.
        if (projID == 0)
        {
            // Zero == 'no project'
            throw new IllegalStateException("Attempt to get default project");
        }
        return wells.getProject(projID);
    }

    public Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException
    {
        Project project = this.wells.addProject(name);
        // Observers receive the new Project as the update argument.
        setChanged();
        notifyObservers(project);
        return project;
    }

    /**
     * Delete project.
     * @param projID Project ID
     * @param deleteGroups Delete the project's groups (otherwise, set to no-project)
     * @param deleteSets Delete the project's TX sets (otherwise, set to no-project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     * @throws util.SBException
     */
    public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets) throws SQLException, SBPermissionException, SBException
    {
        // Both collections are read before anything changes, so later updates and deletes cannot
        // alter what is iterated.
        Collection<TxGroup> groups = getTxGroups(projID, false);
        Collection<TxGroupSet> sets = getTxGroupSets(projID, false);
        // When groups are deleted but sets kept, a kept set must not still list one of this
        // project's groups. The check runs before any change, so a refusal leaves the project
        // untouched.
        if (deleteGroups && !deleteSets)
        {
            /* Check no code dependencies --
             * We don't delete the set because we aren't deleting its project
             */
            for (TxGroupSet set : sets)
            {
                for (TxGroup group : set.getGroups())
                {
                    if (groups.contains(group))
                    {
                        throw new SBException("Can't delete group '" + group.getName()
                                + "', which occurrs in set '" + set + "'");
                    }
                }
            }
        }
        if (!deleteGroups && !deleteSets)
        {
            // Replace project with <none>
            for (TxGroup group : groups)
            {
                group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
            }
            for (TxGroupSet set : sets)
            {
                set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
            }
        }
        else
        {
            // Sets are handled before groups. When both are deleted, no set of this project still
            // lists a group as it is removed.
            for (TxGroupSet set : sets)
            {
                if (deleteSets)
                {
                    deleteTxGroupSet(set);
                }
                else
                {
                    set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
                }
            }
            for (TxGroup group : groups)
            {
                if (deleteGroups)
                {
                    deleteTxGroup(group);
                }
                else
                {
                    group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
                }
            }
        }
        // By now every group and set is deleted or moved to project 0, so removing the project
        // leaves nothing pointing at it.
        assert getTxGroups(projID, false).isEmpty();
        assert getTxGroupSets(projID, false).isEmpty();

        this.wells.deleteProject(projID);
    }

    public void loadProjectList(DefaultListModel model) throws SQLException
    {
        this.wells.loadList(model);
    }
    
    /**
     * Load combo box.
     * @param model Model to populate
     * @param includeDefault Include item to get 'all wells'
     */
    public void loadProjectCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException
    {
        this.wells.loadCombo(model, includeDefault);
    }

    public void writeWellLocations(Project project, BufferedWriter out,
            String eol) throws IOException, SQLException, SBException
    {
        this.wells.writeWellLocations(project, out, eol);
    }

    public Iterator<Well> getWellIterator(String projectName) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectName);
    }

    public Project getProject(String projectName) throws SQLException
    {
        return this.wells.getProject(projectName);
    }

    public Iterator<Well> getWellIterator(int projectID) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectID);
    }

    public Iterator<Well> getWellIterator(int projectID, WellManager.WELLSORT order) throws SQLException, SBException
    {
        return this.wells.getWellIterator(projectID, order);
    }

    /**
     * Get number of wells.
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return Number of wells
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public int getnWells(int projID) throws SQLException, SBException
    {
        return this.wells.getnWells(projID);
    }
    
    public int getnProjects() throws SQLException
    {
        return this.wells.getnProjects();
    }

    /**
     * Get number of currently loaded wells.
     * @return (Approximate) number of wells loaded into memory
     */
    public int getnLoadedWells()
    {
        return this.wells.size();
    }

    /**
     * Add well to a project.
     * @param well The well
     * @param projID Project ID (0 => no project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    public void addWellToProject(Well well, int projID) throws SQLException, SBPermissionException
    {
        List<Well> list = new LinkedList<>();
        list.add(well);
        this.wells.addWells(list, projID);
    }

    /**
     * Add wells to a project.
     * @param list The wells
     * @param projID Project ID (0 => no project)
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    public void addWellsToProject(List<Well> list, int projID) throws SQLException,
            SBPermissionException
    {
        this.wells.addWells(list, projID);
    }

    public void removeWellFromProject(Well well, int projID) throws SQLException, SBPermissionException
    {
        this.wells.removeWellFromProject(well, projID);
    }

    /**
     * @param list The wells
     * @param projID Project ID (0 => no project)
     */
    public boolean projectEquals(List<Well> list, int projID) throws SBException, SQLException
    {
        return this.wells.projectEquals(list, projID);
    }

    /**
     * Get most uphole point for wells in a project.
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return The most uphole point for the project; null if no wells (or none with TVD)
     * @throws java.sql.SQLException
     */
    public Well getProjectTopDepth(int projID) throws SBException, SQLException
    {
        return this.wells.getProjectTopDepth(projID);
    }

    /**
     * Get most downhole point for wells in a project.
     * This may not be ordered by total depth
     * since we might be using MD rather than TVD.
     * @param useTVD False to use MD instead of TVD
     * @param projID Project ID (0 => no project, -1 => any project)
     * @return The most downhole point for the project; null if no wells (or none with measured property)
     * @throws java.sql.SQLException
     */
    public Well getProjectBaseDepth(boolean useTVD, int projID) throws SBException, SQLException
    {
        return this.wells.getProjectBaseDepth(useTVD, projID);
    }

    public void deleteWell(Well well) throws SQLException, SBException, SBPermissionException
    {
        this.wells.deleteWell(well);
    }

    public Well getWell(int wellID) throws SQLException, SBException
    {
        return this.wells.getWell(wellID);
    }

    public Well getWell(String wellCode) throws SQLException, SBException
    {
        // This is a linear scan using exact, case-sensitive code equality. It returns the first
        // match, or null if there is none.
        for (Well well : this.wells.getWells(0))
        {
            if (well.getWellCode().equals(wellCode))
            {
                return well;
            }
        }

        return null;
    }

    /**
     * Get cached well
     *
     * @param nWell Index of well, starting at 0. -1 indicates last added well.
     * @return The well, or <code>null</code> if unavailable.
     */
    public Well getWellAt(int nWell)
    {
        return this.wells.getWellAt(nWell);
    }

    public Well addWell(String wellCode, WellHeader header) throws SQLException, SBException
    {
        return wells.addWell(wellCode, header);
    }

    public WsWell addWellToWorkspace(int wellID, String filePath)
    {
        return this.wells.addWellToWorkspace(wellID, filePath);
    }

    public WsWell addWellToWorkspace(Well dbWell)
    {
        assert (dbWell.getDataModel() != this);
        return this.wells.addWellToWorkspace(dbWell);
    }

    @SuppressWarnings("unchecked")
    public Iterator<Well> getWellIterator()
    {
        return this.wells.getWellIterator();
    }

    /**
     * Get value of next ID for specified table.
     * Also increments the associated value.
     * @param tableName Table to use in PREF_CONTROL
     * @param columnName Column to use in PREF_CONTROL
     * @return Next value
     * @throws java.sql.SQLException
     */
    public int nextControl(String tableName, String columnName) throws SQLException
    {
        return this.nextControl(tableName, columnName, null);
    }

    /**
     * Get value of next ID for specified table.
     * Also increments the associated value.
     * @param tableName Table to use in PREF_CONTROL
     * @param columnName Column to use in PREF_CONTROL
     * @param existingStatement Statement to use. Set to null to create one.
     * @return Next value
     * @throws java.sql.SQLException
     */
    public int nextControl(String tableName, String columnName, Statement existingStatement) throws SQLException
    {
        Statement stmt = existingStatement;

        if (existingStatement == null)
        {
            stmt = this.connection.createStatement();
        }
        try
        {
            return this.nextControl.nextControl(this, tableName, columnName, stmt);
        }
        finally
        {
            // Only a statement created here is closed. A caller's statement stays open for its
            // further use.
            if (existingStatement == null)
            {
                stmt.close();
            }
        }
    }

    private void queryMetaData() throws SQLException, SBException
    {
        assert this.meta != null : "Metadata not set";
        ResultSet rs;
        this.connection.setAutoCommit(false);
        
        final String schema = getSchema();
        
        // Reset so that only an actual USERDEF.PASSWORD column turns it on.
        this.hasUserPassword = false;
        boolean hasControlTable = false;
        // With a null schema, getColumns does not narrow by schema. Any column at all counts as
        // proof that tables exist.
        rs = this.meta.getColumns(null, schema, "%", "%");
        boolean tablesExist = false;
        while (rs.next())
        {
            tablesExist = true;
            String tableName = rs.getString("TABLE_NAME");
            String columnName = rs.getString("COLUMN_NAME");

            // The if/else chain means a column matches at most one flag. WELLPERM, USERPERM and
            // CONTROL count whatever their columns are.
            if (tableName.equalsIgnoreCase("WELLPERM"))
            {
                this.hasWellPerm = true;
            }
            else if (tableName.equalsIgnoreCase("USERPERM"))
            {
                this.hasUserPerm = true;
            }
            else if (tableName.equalsIgnoreCase("WELLTVD") && columnName.equalsIgnoreCase("ISPLAN"))
            {
                this.hasTVDplan = true;
            }
            else if (tableName.equalsIgnoreCase("USERDEF") && columnName.equalsIgnoreCase("PASSWORD"))
            {
                this.hasUserPassword = true;
            }
            else if (tableName.equalsIgnoreCase("CONTROL"))
            {
                hasControlTable = true;
            }
            else if (tableName.equalsIgnoreCase("EVENTS") && columnName.equalsIgnoreCase("DEPTHPLUS"))
            {
                this.hasEventErrRange = true;
            }
            else if (tableName.equalsIgnoreCase("CHTBLOCK") && columnName.equalsIgnoreCase("WELL_ID"))
            {
                this.hasChartBlockWellID = true;
            }
        }
        rs.close();
        // Whether ID allocation uses the CONTROL table is fixed here, once per login.
        this.nextControl = new NextControl(hasControlTable);

        rs = this.meta.getTables(null, schema, "%", null);
        while (rs.next())
        {
            String tableName = rs.getString("TABLE_NAME");
            String tableType = rs.getString("TABLE_TYPE");
            if (tableName.equalsIgnoreCase("SBWLMB"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.sbwlIsView = true;
                }
            }
            else if (tableName.equalsIgnoreCase("WELLS_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasWellsMaster = true;
                }
                // The master field list is loaded whether WELLS_MASTER is a table or a view. Only
                // a view sets hasWellsMaster.
                Well.loadWellMasterFields(this, this.wellMasterFields);
            }
            else if (tableName.equalsIgnoreCase("CASING_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasCasingMaster = true;
                }
            }
            else if (tableName.equalsIgnoreCase("CORES_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasCoresMaster = true;
                }
            }
            else if (tableName.equalsIgnoreCase("WELLSMARK_MASTER"))
            {
                if (tableType.equalsIgnoreCase("VIEW"))
                {
                    this.hasSmarkMaster = true;
                }
            }
        }
        rs.close();
        // Checked after both scans, so an empty schema is only reported once its metadata has been
        // read.
        if (!tablesExist)
        {
            throw new SBException("No tables found for schema: " + schema);
        }

        try
        {
            // A null result leaves storeImage at its default of true.
            final Boolean bool = getDatabasePrefBool("IMAGEDB");
            if (bool != null)
            {
                this.storeImage = bool;
            }
        }
        catch (SQLException sqle)
        {
            // The SQL error is rewrapped with the table name so the message shows which preference
            // table could not be read.
            throw new SBException("Error querying table: " + DBTableName("pref_system") + "\n"
                    + "SQL Error: " + sqle.getMessage());
        }

        if (this.dbType == DBType.ORACLE)
        {
            rs = this.meta.getTables(null, "EPISAMGR", "CORES", null);
            if (rs.next())
            {
                this.hasSAMBA = true;
            }
            rs.close();
        }
    }

    public static String getJregOption(String str) throws UnsatisfiedLinkError
    {
        String value = getURegOption(str);
        // The getUReg lookup wins unless it is null, empty or begins with "Error"; in those cases
        // the getReg value is returned unchecked.
        if (value == null || value.length() == 0 || value.startsWith("Error"))
        {
            final String setting = getRegOption(str);
            return setting;
        }
        return value;
    }

    public static String getJreg(String str) throws UnsatisfiedLinkError
    {
        // Same fallback rule as getJregOption, using getUReg and getReg.
        String value = getUReg(str);
        if (value == null || value.length() == 0 || value.startsWith("Error"))
        {
            final String setting = getReg(str);
            return setting;
        }
        return value;
    }

    public boolean isConnected()
    {
        if (this.connection == null)
        {
            return false;
        }
        return true;
    }

    /** @param hostName Host name, or ODBC data source name */
    public static String getHostName(String hostName)
    {
        // Access database files are opened through the ODBC Access driver
        if (hostName.toLowerCase().endsWith(".mdb"))
        {
            hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ=" + hostName;
        }
        return hostName;
    }

    private String hostName;

    /** @return Host name */
    public String getHostName()
    {
        return this.hostName;
    }
    public double getFileSize()
    {
        // The suffix test here is case-sensitive, unlike the ".mdb" test in the static
        // getHostName.
        if (this.hostName.endsWith("mdb"))
        {
            File file = new File(hostName);
            // Both operands are long, so the division truncates to whole megabytes before widening
            // to double. 3,500,000 bytes gives 3.0, and anything under 1,048,576 bytes gives 0.0.
            return file.length() / (1024L * 1024L);
        }
        return 0;
    }

    /**
     * Connect to the database.
     * @param driverName Name of the driver / protocol
     * @param hostName Host name, ODBC data source name or filepath
     * @param instanceName Database name or path
     * @param instanceLogin User name
     * @param password User password
     * @return Whether live connection established
     */
    public boolean connect(String driverName, String hostName, String instanceName, String instanceLogin, String password) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        return this.connect(driverName, hostName, instanceName, instanceLogin, password, null);
    }

    /**
     * Connect to the database.
     * @param driverName Name of the driver / protocol
     * @param hostName Host name, ODBC data source name or filepath
     * @param instanceName Database name or path
     * @param instanceLogin User name
     * @param password User password
     * @param newPassword New password to set on connecting (Oracle)
     * @return Whether live connection established
     */
    public boolean connect(String driverName, String hostName, String instanceName,
            String instanceLogin, String password, final String newPassword)
            throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        String driverString = null;
        this.hostName = hostName;
        boolean createConnection2 = true;
        Properties props = null;

        if (driverName.equalsIgnoreCase("odbc"))
        {
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
            driverString = "jdbc:odbc:" + getHostName(hostName) + ";MARS_Connection=yes";
            if (instanceName != null)
            {
                this.tablePrefix = instanceName;
            }
        }
        else if (driverName.startsWith("sqlite"))
        {
            Class.forName("org." + driverName + ".JDBC").newInstance();
            driverString = "jdbc:" + driverName + ":" + instanceName;
            // SQLite gets no second connection, so connection2 stays null for this driver.
            createConnection2 = false;
        }
        else if (driverName.contains("mysql"))
        {
            Class.forName("com." + driverName + ".jdbc.Driver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + "/" + instanceName;
        }
        else if (driverName.contains("ucanaccess"))
        {
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";Memory=false";
        }
        else if (driverName.contains("sqlserver"))
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";databaseName=" + instanceName;
        }
        else if (driverName.contains("h2"))
        {
            Class.forName("org.h2.Driver").newInstance();
            // this is a file
            // e.g. jdbc:h2:MyData;IFEXISTS=TRUE
            driverString = "jdbc:" + driverName + ":" + hostName + ";IFEXISTS=TRUE";
        }
        else if (driverName.contains("oracle"))
        {
            Class.forName("oracle.jdbc.OracleDriver").newInstance();

            // 'example.EXAMPLE_TEST' is an example of how to set the prefix in the database
            if (instanceName.contains("."))
            {
                // Split at the last dot. "example.EXAMPLE_TEST" gives prefix "EXAMPLE_TEST" and
                // instance "example", and "a.b.c" gives prefix "c" and instance "a.b".
                this.tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
                instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
            }

            if (driverName.contains("oci"))
            {
                driverString = "jdbc:oracle:oci:";
            }
            else
            {
                driverString = "jdbc:oracle:thin:";
            }
            // Check if the user simply specified an entire URL
            if (hostName.toUpperCase().contains("DESCRIPTION"))
            {
                // A full connect descriptor already names the database, so whatever is left of
                // instanceName becomes the table prefix instead. For "a.b" the prefix first
                // becomes "b" and is then replaced by "a".
                driverString += "@" + hostName;
                this.tablePrefix = instanceName;
                instanceName = "";
            }
            else
            {
                if (instanceName == null || instanceName.isEmpty())
                {
                    // Host name only, no instance
                    driverString += "@//" + hostName;
                }
                else if (instanceName.charAt(0) == ':')
                {
                    // Try using SID
                    driverString += "@" + hostName + instanceName;
                }
                else if (instanceName.charAt(0) == '/')
                {
                    // Try using service name
                    driverString += "@//" + hostName + instanceName;
                }
                else
                {
                    // Try using service name
                    driverString += "@//" + hostName + "/" + instanceName;
                }
            }

            // With no user and no password, an empty Properties is passed, so getConnection
            // carries no credentials. With a new password, the credentials go in the properties.
            // Otherwise props stays null and the plain user/password overload is used.
            if ((instanceLogin == null || instanceLogin.isEmpty())
                    && (password == null || password.isEmpty()))
            {
                // Allow OS authentication
                props = new Properties();
            }
            else if (newPassword != null && !newPassword.isEmpty())
            {
                props = new Properties();
                // Request a password change on connecting
                props.put("user", instanceLogin);
                props.put("password", password);
                props.put("OCINewPassword", newPassword);
            }
        }
        else if (driverName.contains("sqlserver"))
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            driverString = "jdbc:" + driverName + "://" + hostName + ";databaseName=" + instanceName;
        }
        else if (driverName.contains("postgres"))
        {
            System.out.println("Instance: " + Class.forName("org.postgresql.Driver").newInstance());

            // 'example.EXAMPLE_TEST' is an example of how to set the prefix in the database
            if (instanceName.contains("."))
            {
                this.tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
                instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
            }

            driverString = "jdbc:" + driverName + "://" + hostName + "/" + instanceName;
            driverString += "?autosave=always"; // Set a savepoint before each query
            // Use SSL with the certificates found at the path given in the environment
            String sslPrefix = System.getenv("RENSAZA21_SSLPATH");
            // SSL properties are only used when the path variable is set. The variable is used as
            // a plain string prefix, so it must end with a path separator to reach the three
            // files.
            if (sslPrefix != null)
            {
                String sslPassword = System.getenv("RENSAZA21_SSLPASSWORD");
                if (sslPassword == null)
                {
                    // Properties is a Hashtable and rejects null values, so an unset password is
                    // stored as the empty string.
                    sslPassword = "";
                }
                props = new Properties();
                props.put("user", instanceLogin);
                props.put("password", password);
                props.put("ssl", true);
                props.put("sslmode", "verify-ca");
                props.put("sslcert", sslPrefix + "client-cert.pem");
                props.put("sslkey", sslPrefix + "client-key.der");
                props.put("sslrootcert", sslPrefix + "server-ca.pem");
                props.put("sslpassword", sslPassword);
            }
        }

        if (props == null)
        {
            // Only the password's length is logged, not its text.
            System.out.println("Connecting (v2.1) with: " + driverString
                    + ", prefix=" + this.tablePrefix
                    + " (user=" + instanceLogin
                    + ", password="
                    + ((password == null) ? "" : "(" + password.length() + " chars)")
                    + ")");
            this.connection = DriverManager.getConnection(driverString, instanceLogin, password);
        }
        else
        {
            System.out.println("Connecting (v2.1) with: " + driverString
                    + ", prefix=" + this.tablePrefix + " "
                    + " (system properties used for OS Authentication)");
            this.connection = DriverManager.getConnection(driverString, props);
        }
        DatabaseMetaData metaData = this.connection.getMetaData();
        if (metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE))
        {
            System.out.println("Connection supports SCROLL_SENSITIVE"
                    + (metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE) ? " and CONCUR_UPDATABLE" : ""));
        }

        if (createConnection2)
        {
            // One connection for statements which are open during scroll through recordset
            if (props == null)
            {
                // Opened with the same URL and credentials as the main connection, so both see the
                // same database and schema.
                this.connection2 = DriverManager.getConnection(driverString, instanceLogin,
                        password);
            }
            else
            {
                this.connection2 = DriverManager.getConnection(driverString, props);
            }
        }
        System.out.println("Getting connection metadata ...");
        this.meta = this.connection.getMetaData();
        System.out.println("Got connection metadata.");
        setDBType();
        this.connection.setAutoCommit(false);
        // Skipped for SQLite because connection2 was never opened for it.
        if (this.dbType != DBType.SQLITE)
        {
            this.connection2.setAutoCommit(false);
        }
        // Stays true until login() has read the metadata and user details.
        this.emptyConnection = true;
        return true;
    }

    /**
     * Get the number of days before the current Oracle database password expires
     * @return The number of days before password expiry
     * @throws SQLException Most likely because the password has expired
     */
    public int getDaysToPwExpiry() throws SQLException
    {
        // Stays 999 when user_users returns no row or the expiry date is null.
        int days = 999;

        final String sql = "SELECT expiry_date FROM user_users";

        try (Statement stmt = getDatabase().createStatement())
        {
            // The expiry is compared with the database server's date rather than the local clock,
            // so a skewed client clock does not shift the result.
            final Date now = Audit.getDatabaseServerDate(this, stmt);
            final ResultSet rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                final Date date = rs.getDate("expiry_date");
                if (date != null)
                {
                    // The integer divisions truncate toward zero. An expiry 36 hours ahead gives 1
                    // day, and one 36 hours past gives -1, so an expired password can still read
                    // as 0 days.
                    days = (int) ((date.getTime() - now.getTime()) / 24 / 60 / 60 / 1000);
                }
                else
                {
                    System.out.println("No expiry date set");
                }
            }
        }
        return days;
    }
    
    /**
     * Test if data is present for the current schema
     * @return True if tables exist
     * @throws java.sql.SQLException
     */
    public boolean validSchema() throws SQLException
    {
        if (!isConnected())
        {
            return false;
        }

        // PostgreSQL folds unquoted names to lower case, so the table name is matched in that case
        // there.
        ResultSet rs = this.meta.getColumns(null, getSchema(),
                (this.dbType == DBType.POSTGRESQL)? "pref_system" : "PREF_SYSTEM", "%");
        boolean tablesExist = false;
        while (rs.next())
        {
            tablesExist = true;
        }
        return tablesExist;
    }

    public boolean login(String abr, String password) throws SQLException, SBException
    {
        // Collect information on database layout
        queryMetaData();

        // queryMetaData has already set the feature flags that the user, licence and preference
        // loading below may consult.
        this.emptyConnection = false;

        fillUserDetails(abr, password);
        this.licence = new Licence(this);

        // read sample tops
        getSampleTops();
        setEventPrefixes();
        getAllowMultipleEnvSchemes();
        return true;
    }
}
