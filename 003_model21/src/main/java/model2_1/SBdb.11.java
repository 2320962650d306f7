package model2_1;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;
import javax.swing.JOptionPane;

import org.h2.tools.Server;
import util.SB;
import util.SBException;
import util.SBObservable;

// Mainly SQL database methods for accessing SB database

// TODO Titlecase RID_Autonumber.

public class SBdb extends SBObservable implements Observer {
	private Connection connection = null;
	private Connection connection2 = null;
	Server pgServer = null;
	private DatabaseMetaData meta = null;

	private String tablePrefix = "";
	
	DBType dbType;

	// Flag cleared by getDefaultUser() when the user is identified without a password
	private boolean needsPassword = true;

	public static enum DBType {
		// Referenced by registry:
		ORACLE(2, "Oracle"), ACCESS(6, "Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(4, "My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL (8, "PostgreSQL");
		private int regType;
		private String name;

		DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}

		public int getRegType() {
			return regType;
		}

		public String getName() {
			return name;
		}
	}

	public String getDefaultUser(String sysName) throws SQLException, SBException {
		// With no name given, the current login is asked from Oracle, SQL Server or PostgreSQL.
		// For any other type the user cannot be determined and null is returned.
		if (sysName == null || sysName.length() == 0) {
			if (dbType == DBType.ORACLE) {
				// TODO This doesn't work in an applet??
				String sql = "SELECT user FROM DUAL";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("user");
					}
				}
				System.out.println("Queried for default Oracle user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else if (dbType == DBType.MSSQLSERVER) {
				// TODO Test this!!
				String sql = "SELECT SYSTEM_USER AS mssqluser";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("mssqluser");
					}
				}
				System.out.println("Queried for default SQL Server user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else if (dbType == DBType.POSTGRESQL) {
				// TODO Test this!!
				String sql = "SELECT user";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next()) {
						sysName = rs.getString("user");
					}
				}
				System.out.println("Queried for default Postgres user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			} else {
				return null;
			}
		}

		// Both sides are upper-cased, so the match ignores case.
		String sql = "SELECT abr, user_priv FROM " + DBTableName("USERDEF") + " WHERE ucase(sys_name)=ucase(" + SB.DBString(sysName.toUpperCase()) + ")";
		// TODO Avoid conversion to caps??

		// Try matching just the username (in case of differences in domain
		// names):
		if (sysName.contains("@")) {
			// For "abc@host" the name "abc" is also tried. A name starting with "@" gives an empty
			// short name, which is not added.
			String shortSysName = sysName.substring(0, sysName.indexOf("@"));
			if (shortSysName.length() > 0)
				sql = sql + " OR ucase(sys_name)=ucase(" + SB.DBString(shortSysName.toUpperCase()) + ")";
		}

		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			int count = 0;
			String abr = null;
			int priv = 0;
			while (rs.next()) {
				count++;
				abr = rs.getString("abr");
				priv = rs.getInt("user_priv");
			}
			// Zero matches, or both the full and short name matching separate rows, count as
			// unknown and return null.
			if (count != 1)
				return null;
			// A unique match without privilege throws instead of returning null, so the caller can
			// tell it apart from an unknown user.
			if (priv == 0)
				throw new SBException("Database connection successful but no privilege to use StrataBugs.");
			// Cleared only on a unique, privileged match.
			needsPassword = false;
			return abr;
		}
	}

	public void close() throws SQLException {
		// The server is stopped before the connections are closed; each step is skipped if never
		// opened.
		if (pgServer != null)
			pgServer.stop();
		if (connection2 != null)
			connection2.close();
		if (connection != null)
			connection.close();
	}

	public void describeText(File file) throws SBException, SQLException, IOException {
		String eol = "\r\n"; // TODO should be system-dependent (i.e. \n for Mac OS)
		if (connection == null) {
			throw new SBException("No connection");
		}
		if (meta == null) {
			meta = connection.getMetaData();
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(file));

		String lastTable = null;
		String schema = tablePrefix;
		System.out.println("Scheme is: " + schema);
		// A prefix such as "SB." yields the schema "SB".
		if (schema != null && schema.indexOf('.') >= 0) {
			schema = schema.substring(0, schema.indexOf('.'));
		}
		ResultSet rs = meta.getColumns(null, schema, "%", "%");
		List<String> pks = new LinkedList<String>();
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			// Tables starting with MSys, or with a space in their name, are left out.
			if (!tableName.startsWith("MSys") && tableName.indexOf(' ')<0) {
				String columnName = rs.getString("COLUMN_NAME");
				// Relies on getColumns returning rows ordered by table name, so each table's
				// header is written once.
				if (!tableName.equals(lastTable)) {
					lastTable = tableName;
					// TODO THIS IS A COMPLETE MESS - sort out schema and table
					// names:
					out.write("#" + eol + tableName);
					pks.clear();
					try {
						ResultSet rs2 = meta.getPrimaryKeys(null, schema, tableName);
						if (rs2.next()) {
							pks.add(rs2.getString("COLUMN_NAME")); // TODO GD errors if there are two!!
						}
					} catch (Exception e) {
						// TODO Do something better here
						System.out.println("Warning: primary keys not supported.");
					}
					out.write(eol);
				}
				// Column name and type name padded with spaces to fixed widths
				String paddedColumnName = (columnName + "            ").substring(0, 12);
				String paddedTypName = (rs.getString("TYPE_NAME") + "             ").substring(0, 10);
				out.write("Column" + "\t" + paddedColumnName + "\t" + "\t" + paddedTypName + "\t" + rs.getInt("COLUMN_SIZE"));

				if (pks.contains(columnName)) // TODO Doesn't work from ACCESS when table not open
					out.write("\tPRIMARYKEY");
				int nullable = rs.getInt("NULLABLE");
				if (nullable == DatabaseMetaData.columnNoNulls)
					out.write("\tNOTNULL");
				String isNullable = rs.getString("IS_NULLABLE"); // TODO Doesn't
																	// work from
																	// ACCESS
				if (isNullable != null && (isNullable.equals("NO")))
					out.write("\tNOTNULL");
				String remarks = rs.getString("REMARKS");
				if (remarks != null)
					out.write("\t# " + remarks);
				out.write(eol);
			}
		}

		out.write(eol);
		out.close();
	}

	public void createTables(File schemaFile) throws SQLException, IOException, SBException {

		// Could drop tables here

		BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
		// Format: a table name line followed by its Column lines, with [REQUIRED]/[OPTIONAL] lines
		// switching section. A line starting with "#" is skipped, and text after a later "#" is
		// dropped.
		String line = tableDef.readLine();
		boolean requiredTable = true;
		String tableName = null;
		List columns = new LinkedList();
		try (Statement stmt = connection.createStatement()) {
			while (line != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					// Allow comments at end of line:
					if (line.indexOf('#') > 0)
						line = line.substring(0, line.indexOf('#')).trim();
					if (line.equalsIgnoreCase("[OPTIONAL]")) {
						// A section marker first saves the pending table under the flag of the
						// section it was declared in.
						if (!saveTable(requiredTable, stmt, tableName, columns))
							break;
						tableName = null;
						requiredTable = false;
					} else if (line.equalsIgnoreCase("[REQUIRED]")) {
						if (!saveTable(requiredTable, stmt, tableName, columns))
							break;
						tableName = null;
						requiredTable = true;
					} else if (line.startsWith("Column") || line.startsWith("Optional")) {
						// This is a column declaration
						StringTokenizer tok = new StringTokenizer(line);
						Column column = new Column();
						String token = tok.nextToken();
						if (token.equals("Optional"))
							tok.nextToken();
						column.name = tok.nextToken();
						if (column.name.equalsIgnoreCase("references"))
							column.name = "reference"; // reserved word
						column.type = tok.nextToken();
						if (tok.hasMoreTokens()) {
							token = tok.nextToken().trim();
							// The size must be an integer, or NumberFormatException ends the run.
							// An unknown trailing word throws SBException.
							column.size = Integer.parseInt(token);
						}
						while (tok.hasMoreTokens()) {
							token = tok.nextToken();
							if (token.equalsIgnoreCase("NOTNULL"))
								column.notNull = true;
							else if (token.equalsIgnoreCase("PRIMARYKEY"))
								column.primaryKey = true;
							else {
								throw new SBException("Unrecognised constraint in line: " + line);
							}
						}
						columns.add(column);
					} else {
						// A table name line with no columns collected yet just replaces the
						// previous name.
						if (tableName != null && columns.size() > 0) {
							if (!saveTable(requiredTable, stmt, tableName, columns))
								break;
							tableName = null;
						}
						tableName = line;
					}
				}
				line = tableDef.readLine();
			}
			// Save last one, or report errors if missing values in definition
			// file
			if (!saveTable(requiredTable, stmt, tableName, columns))
				return;

		}
		connection.commit();
		tableDef.close();
	}

	/**
	 * Required tables and the listed optional ones are created; other optional tables are dropped.
	 * Columns are cleared either way, so the next table starts empty.
	 */
	boolean saveTable(boolean requiredTable, Statement stmt, String tableName, List columns) throws SQLException {
		if (tableName == null)
			return true;
		// Create optional tables suitable for ACCESS:
		if (requiredTable
				|| tableName.equalsIgnoreCase("ANALY_HDR")
				|| tableName.equalsIgnoreCase("CASDIAM")
				|| tableName.equalsIgnoreCase("ENVTRN")
				|| tableName.equalsIgnoreCase("IGD_HDR")
				|| tableName.equalsIgnoreCase("SBLTHTRN")
				|| tableName.equalsIgnoreCase("LTHTRNSCH")
				|| tableName.equalsIgnoreCase("SYNSCH")
				) {
			// TODO CASDIAM, CASBMP_SET, CASBMP_CALL, CASBMP_SIZE, CASBMP_LEV sub sets-
			// also check for references to optional tables.
			createTable(stmt, tableName, columns, false);
			System.out.println("Created table: " + tableName);
		} else {
			// TODO Check referential integrity rules
		}
		columns.clear();
		return true;
	}

	/**
	 * List of tables for data copy, in order of dependencies (used when copying to a new SB schema)
	 * 
	 * @return Array of table names
	 */
	public static String[] getTableCopyList() {
		// A table must come after every table it references, as copyTables inserts in this order.
		return new String[] { "CONTROL", "DBVERSION", "USERDEF", "WELLS", "WELL_IDENT", "INTERP", "SAMPLES", "ABNSCHME", "ABNSCHMBR", "CASDIAM", "CASING",
				"DISCS", "CATEGORY", "CATCOL", "SMPTYPES", "CHLABELS", "CORES", "CORESHIFT", "ENV_SCH", "ENVSCHMBR", "ANALY_HDR", "BCMMNTS", "ENVTRN",
				"FAULTS", "GENUS", "IGD_DEF", "IGD_SCH", "IGD_DICT", "CMPSTD", "IGD_ENV", "IGD_HDR", "IGD", "AGE_CURVE", "AGE_TRACE", "IGD_COLMAP", "SBIMAGE",
				"IMAGE_SET", "IMAGE_SETMBR", "INTCMMNTS", "LICENCE", "LITHDESC", "LOC", "LOCNODE", "LOGDEF", "LOG_CURVE",
				"LOG_TRACE", "LTHTRNSCH", "PREF_SYSTEM", "PREF_USER", "SBCHARTS", "SBCHCLIN", "SBCHPANL", "SBGS", "SBILITH",
				"SBLOGTRC", "SBLTHSCH", "SBLTHMBR", "SBLTHPAT", "SBLTHTRN", "SBQLITH", "SBSCALES", "SBSLITH", "SBSSR", "SBTEMPLT",
				"SBPANELS", "SBLOGTPL", "SBWLLST", "SBWLMB", "SMPDTL", "SOURCE", "SPECIES", "SIPMDICT",
				"SIPMCODE", "EVENTDIC", "EVENTS", "CMPSTDEV", "OVERLAY", "OVR_MAP",
				"SPECIESTYPE", "TXGROUP", "GROUPMBR", "GROUPMBR_GENUS", "GROUPSET", "SETMBR", "SURFACE", "SQPICK", "SYNSCH",
				"SYNONYMY", "TAXONOCC", "COREIMAGE", "TVDHDR", "TXDEPTH", "TXIMAGE",
				"TXLOAD", "EVLOAD", "TXNOTES", "TXREFS", "WELLSMARK", "WELLTVD", "WELLTWT",
				"CHART", "CHARTCORR", "CHTBLOCK", "CHTPANL", "CHTBLOCKMBR", "CHTCORROCC", "CHTCORROCC_STD",
				"CHTCORROCC_STD_UNIT", "CHTLN_EV", "CHTLN_SURFACE", "CHTLN_UNIT", "CHTLN_LOG", "CHTMBR", "CHTPANL_BLKMBR",
				"CHTPANLMBR", "CHTLOG", "CHTPREF_BLK", "CHTPREF_CHT", "CHTPREF_SCH", "CHTPROJ", "CHTANALYST", "CHTSPECTYPE",
				// TODO Need to copy REFIMAGE data here!!

				// Access rights ACL tables
				"IGD_SCH_ACL", "CMPSTD_ACL", "WELL_IDENT_ACL", "TXGROUP_ACL", "GROUPSET_ACL", "CHART_ACL", "CHTBLOCK_ACL", "CHTPANL_ACL",
				"CHARTCORR_ACL", "ENV_SCH_ACL",

				"TXURL",
				"CHRON", // chronostratigraphy
				"IGD_DICT_LSTRAT", "CHTLN_UNIT_LSTRAT", "IGD_LSTRAT", // lithostratigraphy
				"AUDITTRAIL", "IGD_EV", "INTERVAL_LOG_DEF", "INTERVAL_LOG_TRACE", "IPS_BATHY"

		};
	}

	public int getTableRowCount(Statement stmt, String tableName) throws SQLException {
		String sql = "SELECT count(*) AS r FROM " + DBTableName(tableName);
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		if (rs.next()) {
			return rs.getInt("r");
		}
		// -1 means the count query returned no row.
		return -1;
	}

	/**
	 * Copies selected tables to new SB database (schema or Access DB file - not the whole DB server)
	 * 
	 * @param newDB
	 *            Connection to different database
	 * @param allTables
	 *            Copy all tables? If false will prompt user
	 * @throws SQLException
	 * @throws ParseException
	 */
	// TODO Use progress bar? Can just increment for each table?
	public void copyTables(SBdb newDB, boolean allTables) throws SQLException, ParseException {
		String[] tables = getTableCopyList();
		for (String tableName : tables) {

			// TODO Monitor progress and cancel?

			// The following boolean allows repeat of copy for this table (e.g.
			// after SQL server create schema error
			boolean repeat = true;
			while (repeat) {
				try {
					// Cleared on every pass, so the loop ends after a success, a skip or a
					// declined table; only answering NO in the catch below sets it again to retry
					// the same table.
					repeat = false;
					boolean doCopy = allTables;
					// TODO All boolean is a crude option at present
					if (!allTables) {
						int opt = JOptionPane.showConfirmDialog(null, "Copy table: " + tableName + "?", "New Schema", JOptionPane.YES_NO_CANCEL_OPTION);
						// Cancel abandons this table and all tables after it; NO skips only this
						// one.
						if (opt == JOptionPane.CANCEL_OPTION)
							return;
						if (opt == JOptionPane.YES_OPTION)
							doCopy = true;
						// opt == JOptionPane.NO_OPTION skips this table
					}
					if (doCopy)
						copyTable(newDB, tableName, null, true);
				} catch (SQLException se) {
					String message = se.getMessage();
					se.printStackTrace();
					// Discards this table's uncommitted inserts on the target before a skip or
					// retry. Batches already committed every 300,000 rows in copyTable stay in
					// place, but a retry deletes them again because clearValues is true.
					newDB.getDatabase().rollback();
					int opt = JOptionPane.showConfirmDialog(null, "Error copying data: " + message + "\nSkip this table?\nClick NO to continue after correcting error.",
							tableName, JOptionPane.YES_NO_OPTION);
					// NO retries this table
					if (opt == JOptionPane.NO_OPTION) {
						repeat = true;
					}
				}
			}
		}
	}

	/**
	 * Copies selected records from one table to another Table MUST have same structure (i.e. same column names and column types) in new SB
	 * database
	 * 
	 * @param newDB
	 *            Connection to different database
	 * @param tableName
	 *            Table name (same for each database)
	 * @param whereClause
	 *            Condition for records to be copied
	 * @param clearValues
	 *            Empty new table?
	 * @throws SQLException
	 * @throws ParseException
	 */
	// TODO Look at File->"Copy user data from old database" - checks table structures...

	public void copyTable(SBdb newDB, String tableName, String whereClause, boolean clearValues) throws SQLException, ParseException {
		SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Statement newStmt = newDB.connection.createStatement();
		if (clearValues) {
			System.out.println("Deleting from table: " + newDB.DBTableName(tableName));
			newStmt.executeUpdate("DELETE FROM " + newDB.DBTableName(tableName));
		}

		// Get new table meta data:
		String selectQuery = "SELECT * FROM " + newDB.DBTableName(tableName);
		ResultSet rsNew = newStmt.executeQuery(selectQuery);
		ResultSetMetaData copyMeta = rsNew.getMetaData();
		int nCols = copyMeta.getColumnCount();

		// Select from current database - same columns as in rs, but maybe in
		// different order
		selectQuery = "SELECT ";
		// The column list comes from the target table, so the source query returns the same
		// columns in the target's order. PLAN is wrapped in square brackets on SQL Server, where
		// the bare word is not accepted as a column name.
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			selectQuery = selectQuery + columnName;
			if (i < nCols) {
				selectQuery = selectQuery + ",";
			}
		}
		selectQuery = selectQuery + " FROM " + DBTableName(tableName);
		Statement stmt = getDatabase().createStatement();

		// The clause is appended with no separator, so it must start with a space, e.g. " WHERE
		// ...".
		if (whereClause != null)
			selectQuery = selectQuery + whereClause;

		ResultSet rs;
		try {
			System.out.println("Executing query in copyTable: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
		} catch (SQLException se) {
			// This protects against table format changes that are out of sync with the DB model
			selectQuery = "SELECT * FROM " + DBTableName(tableName);
			if (whereClause != null)
				selectQuery = selectQuery + whereClause;
			System.out.println("Re-trying: Select query: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
			copyMeta = rs.getMetaData();
			nCols = copyMeta.getColumnCount();
		}

		ResultSetMetaData copyFromMeta = rs.getMetaData();

		// Batch inserts through a prepared statement
		String sql = "INSERT INTO " + newDB.DBTableName(tableName) + " (";
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			sql = sql + columnName;
			if (i < nCols) {
				sql = sql + ",";
			}
		}
		sql = sql + " ) VALUES (";
		for (int i = 1; i <= nCols; i++) {
			sql = sql + "?";
			if (i < nCols) {
				sql = sql + ",";
			}
		}
		sql = sql + ")";

		// TODO Does use of ? syntax throw an exception if given null or invalid
		// data type (e.g. string for date) - gives null for these values.

		PreparedStatement pStmt = newDB.getDatabase().prepareStatement(sql);
		int nRows = 0, nBatch = 0;
		while (rs.next()) {
			String paramString = "";
			// Every column is set on each row in all branches below, so values from the previous
			// row are always overwritten even where parameters are not cleared.
			if (newDB.dbType != DBType.ORACLE) {
				pStmt.clearParameters();
			}
			for (int col = 1; col <= nCols; col++) {
				// TODO Problems copying character large objects (CLOB's) always
				// produces a NPE in clearParameters()!! Could delete all logs
				// (latest and intermediate) and run SB Server from memory (as
				// this wouldn't clear the data).
				if (copyFromMeta.getColumnType(col) == Types.BLOB) {
					// *** BINARY FIELDS FROM SQL SERVER NEED THIS!! ***
					// TODO Is this the same for Postgre SQL??
					pStmt.setBytes(col, rs.getBytes(col));
					paramString = paramString + "BLOB as GetBytes,";
				} else if (copyFromMeta.getColumnType(col) == Types.CLOB) {
					// Character streams get corrupted (newlines changed to \r).
					// Reading string first would be a problem for large streams
					pStmt.setCharacterStream(col, rs.getCharacterStream(col));
					paramString = paramString + "CLOB,";
				} else {
					Object obj = rs.getObject(col);
					if (obj != null) {
						if (newDB.dbType == DBType.SQLITE) {
							if (obj instanceof Float) {
								// JDBC for SQLite always saves floats as doubles:
								obj = new Double(((Float) obj).floatValue());
							}
						}
						// FIXME Ensure that users don't clear log trace format? Instead, always copy these!
						// TODO Remove color mapping (as colors are not always properly portable?)
						if (copyMeta.getColumnName(col).equalsIgnoreCase("CREATOR") || copyMeta.getColumnName(col).equalsIgnoreCase("MODIFIER")
								|| copyMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) {
							// Null out these columns if there are no valid
							// corresponding entries in the USERDEF table
							// (SQL Server gives FK violation error on insert
							// otherwise)
							try {
								// The user id must parse as an integer above zero and exist in
								// this (source) database's users; otherwise the target gets NULL.
								int usrID = Integer.parseInt(obj.toString());
								if (usrID > 0) {
									// Check that this user exists (looked up in the source database)
									if (getUser(usrID) != null) {
										pStmt.setObject(col, obj);
									} else {
										pStmt.setNull(col, copyMeta.getColumnType(col));
									}
								} else {
									// May have CREATOR null:
									pStmt.setNull(col, copyMeta.getColumnType(col));
								}
							} catch (NumberFormatException e) {
								pStmt.setNull(col, copyMeta.getColumnType(col));
							}

						} else if (obj.getClass().getName().equals("oracle.sql.TIMESTAMP")) {
							// Not working from Oracle to Oracle (string may
							// need parsing first):
							// Had problems where Timestamp string were 19
							// characters - had to trim.
							Date d = timestampDateFormat.parse(obj.toString());
							java.sql.Timestamp o = new java.sql.Timestamp(d.getTime());
							pStmt.setObject(col, o);
						} else if (copyFromMeta.getColumnType(col) == Types.NUMERIC) {
							// Protect against overly long data in source DB
							if (obj.toString().length() > 40) {
								System.out.println("Truncating object: " + obj + " in param string: " + paramString);
								pStmt.setObject(col, obj.toString().substring(0, 40));
							} else {
								pStmt.setObject(col, obj);
							}
						} else {
							pStmt.setObject(col, obj);
						}
					} else {
						// Hack for ODBC setNull() bug
						int type = copyMeta.getColumnType(col);
						// Null DECIMAL is bound as DOUBLE and NVARCHAR as VARCHAR.
						if (type == Types.DECIMAL)
							type = Types.DOUBLE;
						if (type == Types.NVARCHAR)
							type = Types.VARCHAR;
						pStmt.setNull(col, type);
					}
					// paramString only feeds the truncation message above.
					paramString = paramString + obj + ",";
				}
			}
			pStmt.addBatch();
			nRows++;
			// Progress is printed every 10,000 rows. Every 300,000 rows the pending batch is sent
			// and committed to limit its size. For 650,000 rows this gives batches 1 and 2 here
			// and a final batch 3 of 50,000 rows below.
			if (nRows % 10000 == 0) {
				System.out.printf("Added %,d rows\n", nRows);
			}
			if (nRows % 300000 == 0) {
				System.out.println("Executing & committing batch # " + ++nBatch + " ...");
				executeBatch(pStmt, sql); // NPE when copying LOG_CURVE table from MS SQL Server with real data!!! - from rs.getBytes call.
				newDB.commit();
			}

		}
		// Always runs, so it also sends the rows after the last full 300,000, and an empty batch
		// when there are none.
		System.out.println("Executing & committing batch # " + ++nBatch);
		executeBatch(pStmt, sql);
		newStmt.close();
		pStmt.close();
		stmt.close();
		newDB.commit();
	}

}
