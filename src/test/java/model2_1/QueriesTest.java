package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueriesTest {

    @TempDir
    Path dir;

    /** A well with a zone from a sample at 1000 m to one at 1200 m. */
    private static void addWell(SBdb db, String code, double td) throws Exception {
        WellHeader header = new WellHeader();
        header.setWellName(code + " well");
        header.setTD(td);
        Well well = db.addWell(code, header);
        well.getSamples();
        Sample top = well.addSample(1000.0, 1000.0, SampleType.CU, null);
        Sample base = well.addSample(1200.0, 1200.0, SampleType.CU, null);
        String sql = "INSERT INTO IGD (well_id,interp_id,igd_type,top_id,base_id) VALUES (?,0,3,?,?)";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(sql)) {
            pStmt.setInt(1, well.getWellID());
            pStmt.setInt(2, top.getSampID());
            pStmt.setInt(3, base.getSampID());
            pStmt.executeUpdate();
        }
    }

    /**
     * The TD query runs as the SQL results dialog runs it. The age at formation query joins with
     * Oracle's (+) outer join, which H2 cannot parse, so it runs on Oracle only.
     */
    @Test
    void tdQueryFindsWellsSampledToTD() throws Exception {
        SBdb db = TestDb.login(TestDb.create(dir));
        addWell(db, "N-1", 1220.0);
        addWell(db, "S-1", 3000.0);
        db.commit();

        List<String> names = new ArrayList<>();
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(Queries.getTDQuery().getQuery(db)));
            while (rs.next()) {
                names.add(rs.getString("well_name"));
            }
        }
        assertEquals(List.of("N-1 well"), names);
        db.close();
    }
}
