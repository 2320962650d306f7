package util.exception;

/**
 * The SQL statement last run, kept to be shown with any error it causes
 */
public class SqlCache {

    private static volatile String sql;

    public static void setSql(String sql) {
        SqlCache.sql = sql;
    }

    public static String getSql() {
        return sql;
    }

    public static void printSql() {
        System.out.println(sql);
    }

    public static void printCommit() {
        System.out.println("COMMIT");
    }

    public static void printRollback() {
        System.out.println("ROLLBACK");
    }
}
