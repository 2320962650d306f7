/*
 * Tests how legacy charts and templates kept in older tables are found by name, well and type
 * filters, and how they are converted into chart templates with unique names. Each test builds a
 * new H2 database from a schema script on the classpath, logs in as DEMO, adds one well, and
 * inserts chart and template rows directly with SQL. The assertions expect name patterns to match
 * regardless of case, and charts to be listed before templates.
 */
package ixtenix.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtenix.core.ChartManager;
import ixtenix.core.ChartTemplate;
import model2_1.SBdb;
import model2_1.Well;
import model2_1.WellHeader;

/**
 * Legacy charts found and converted into chart templates through the chart manager. The first
 * commit writes no legacy chart rows, so the test inserts them with SQL.
 */
class LegacyChartTest {

    /**
     * JUnit gives each test its own directory, so each test starts from an empty database file.
     */
    @TempDir
    Path dir;
    SBdb db;
    ChartManager cm;
    Well well;

    @BeforeEach
    void setUp() throws Exception {
        // The path has no extension; H2 adds its own file suffix, and the same path string later
        // opens the same database through SBdb.
        String path = dir.resolve("test").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            // Creates every table from the schema script over a plain JDBC connection before SBdb
            // connects; the try block closes that connection first.
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        db = new SBdb();
        // NON_KEYWORDS=YEAR lets H2 accept YEAR as a column name.
        db.connect("h2", path + ";NON_KEYWORDS=YEAR", null, "sa", "");
        db.login("DEMO", "demo");
        cm = new ChartManager(db);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        well = db.addWell("TW-1", header);
        try (Statement stmt = db.getDatabase().createStatement()) {
            // Chart 1 is tied to the new well, and chart 2 has no well, which the search later
            // reports as "multi-well".
            stmt.executeUpdate("INSERT INTO SBCHARTS (chart_id,well_id,name) VALUES (1," + well.getWellID()
                    + ",'Log chart'),(2,NULL,'Panel chart')");
            // The owner 'DEMO' matches the user logged in above.
            stmt.executeUpdate("INSERT INTO SBTEMPLT (owner,templ_id,name) VALUES ('DEMO',7,'Log template')");
        }
        db.commit();
    }

    @Test
    void legacyChartsAreFoundByChartAndWellName() throws Exception {
        // With no well filter and no type, "log%" matches one chart and one template.
        List<LegacyChart> found = cm.searchLegacyCharts("log%", null, null);
        assertEquals(List.of("Log chart", "Log template"), found.stream().map(LegacyChart::getName).toList());
        assertEquals("Test well 1", found.get(0).getWellName());
        assertEquals(LegacyChartType.TEMPLATE, found.get(1).getType());
        List<LegacyChart> byWell = cm.searchLegacyCharts(null, "test%", LegacyChartType.CHART);
        assertEquals(1, byWell.size());
        // The manager is expected to return the same LegacyChart instance from both searches, not
        // an equal copy.
        assertSame(found.get(0), byWell.get(0));
        assertEquals("multi-well", cm.searchLegacyCharts("panel%", null, LegacyChartType.CHART).get(0).getWellName());
    }

    @Test
    void legacyChartIsConvertedIntoAChartTemplateUnderAFreeName() throws Exception {
        LegacyChart legacy = cm.searchLegacyCharts("log chart", null, LegacyChartType.CHART).get(0);
        // Converting the same legacy chart twice gives the second template the first free name
        // with a " (1)" suffix.
        ChartTemplate first = (ChartTemplate) cm.convertLegacyChart(legacy, null, 0);
        ChartTemplate second = (ChartTemplate) cm.convertLegacyChart(legacy, null, 0);
        assertEquals("Log chart", first.getName());
        assertEquals("Log chart (1)", second.getName());
        // A new ChartManager finds both templates, which shows they were stored in the database
        // and not only held by the first manager.
        assertEquals(2, new ChartManager(db).searchCharts("log chart%", null).size());
    }
}
