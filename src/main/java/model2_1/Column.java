package model2_1;

/**
 * A column of a table definition file read by SBdb.createTables: "Column name type [size]
 * [NOTNULL] [PRIMARYKEY]". The type names are those the file was written with (the type names of
 * the database it was written from, e.g. TEXT, MEMO, DATETIME, DOUBLE, INTEGER, LONGBINARY).
 */
public class Column
{
	String name;
	String type;
	int size;
	boolean notNull = false;
	boolean primaryKey = false;

	/**
	 * The SQL type of this column on the given database; the size of a "text" column is added by
	 * the caller.
	 */
	String getType(SBdb.DBType dbType)
	{
		final String t = type.toUpperCase();
		switch (t) {
		case "TEXT":
		case "VARCHAR":
			return dbType == SBdb.DBType.ACCESS ? "TEXT" : dbType == SBdb.DBType.ORACLE ? "VARCHAR2" : "VARCHAR";
		case "MEMO":
		case "LONGCHAR":
		case "CLOB":
			return dbType == SBdb.DBType.ACCESS ? "MEMO" : dbType == SBdb.DBType.ORACLE || dbType == SBdb.DBType.H2 ? "CLOB"
					: dbType == SBdb.DBType.MSSQLSERVER ? "VARCHAR(MAX)" : "TEXT";
		case "DATETIME":
		case "DATE":
		case "TIMESTAMP":
			return dbType == SBdb.DBType.ACCESS || dbType == SBdb.DBType.MSSQLSERVER || dbType == SBdb.DBType.MYSQL ? "DATETIME"
					: dbType == SBdb.DBType.ORACLE ? "DATE" : "TIMESTAMP";
		case "DOUBLE":
		case "FLOAT":
			return dbType == SBdb.DBType.ACCESS || dbType == SBdb.DBType.MYSQL ? "DOUBLE"
					: dbType == SBdb.DBType.MSSQLSERVER ? "FLOAT" : dbType == SBdb.DBType.ORACLE ? "BINARY_DOUBLE" : "DOUBLE PRECISION";
		case "LONGBINARY":
		case "IMAGE":
		case "BLOB":
			return dbType == SBdb.DBType.ACCESS ? "LONGBINARY" : dbType == SBdb.DBType.MSSQLSERVER ? "VARBINARY(MAX)"
					: dbType == SBdb.DBType.POSTGRESQL ? "BYTEA" : dbType == SBdb.DBType.MYSQL ? "LONGBLOB" : "BLOB";
		default:
			return t;
		}
	}
}
