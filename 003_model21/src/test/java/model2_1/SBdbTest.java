package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;

class SBdbTest {

    @TempDir
    Path dir;

    @Test
    void loginRefusesWrongPassword() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = new SBdb();
        db.connect("h2", host, null, "sa", "");
        SBException e = assertThrows(SBException.class, () -> db.login("DEMO", "wrong"));
        assertEquals("Password incorrect", e.getMessage());
        db.close();
    }

    @Test
    void wellWithSampleIsReadBack() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well well = db.addWell("TW-1", header);
        well.getSamples();
        well.addSample(1200.0, 1210.0, SampleType.CU, "first");
        db.commit();
        int wellID = well.getWellID();
        db.close();

        SBdb fresh = TestDb.login(host);
        Well read = fresh.getWell(wellID);
        assertEquals("TW-1", read.getWellCode());
        List<Sample> samples = read.getSamples();
        assertEquals(1, samples.size());
        assertEquals(1210.0, samples.get(0).getBaseDepth(), 1e-6);
        assertEquals(SampleType.CU, samples.get(0).getType());
        fresh.close();
    }
}
