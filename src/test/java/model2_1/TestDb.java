package model2_1;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A database made from the schema script, as the README makes the demo database.
 */
class TestDb {

    /** Creates the database in dir and returns its host string for SBdb.connect("h2", ...). */
    static String create(Path dir) throws Exception {
        String path = dir.resolve("test").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        return path + ";NON_KEYWORDS=YEAR";
    }

    /** Connects to the database and logs in as the demo user. */
    static SBdb login(String host) throws Exception {
        SBdb db = new SBdb();
        db.connect("h2", host, null, "sa", "");
        db.login("DEMO", "demo");
        return db;
    }

    /** Adds a well "TW-1" with its sample list loaded, as GeoSciReader loads it before adding samples. */
    static Well addWell(SBdb db) throws Exception {
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well well = db.addWell("TW-1", header);
        well.getSamples();
        return well;
    }
}
