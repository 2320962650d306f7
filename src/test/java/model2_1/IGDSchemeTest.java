/*
 * Tests that stratigraphic schemes of five IGD types are stored, read back and deleted, along with
 * the unit kind or surface each type holds. It also tests that saved hierarchy names are kept per
 * database. getAddIGDScheme returns a key that getIGDScheme turns into the scheme object. The
 * first test adds one scheme of each type, reopens the database to check the stored fields,
 * deletes one scheme of each type, and checks that none are left. getHierNames is called with no
 * database argument, so the names it returns follow the database that was logged into last.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.InvalidFieldException;

class IGDSchemeTest {

    @TempDir
    Path dir;

    private static IGDScheme add(SBdb db, String name, int igdType) throws Exception {
        return db.getIGDScheme(db.getAddIGDScheme(name, igdType, 'M'));
    }

    @Test
    void schemesOfEachTypeAreStoredReadAndDeleted() throws Exception {
        String host = TestDb.create(dir);
        SBdb db = TestDb.login(host);
        add(db, "Chrono", 3).addUnit(new IGDUnit.Builder(db).age(5.3, 23.0).abr("MIO").name("Miocene").hier(4));
        // Lithostratigraphic units take ages and x positions as arrays. The read-back expects a
        // lower age of 100.5, from the second age, and an unconformity as the upper boundary.
        IGDUnitBase chalk = add(db, "Litho", 2).addUnit(new LithostratUnit.Builder(db)
                .age(new double[] {66.0, 100.5}).x(new double[] {0.0, 1.0}).bnd(true, 3).name("Chalk").hier(2));
        add(db, "Zones", 4).addUnit(new IGDUnit.Builder(db).age(22.0, 23.0).name("NN1").hier(2));
        IGDScheme seq = add(db, "Sequences", 10);
        seq.addUnit(new IGDUnit.Builder(db).age(1.0, 2.0).name("S1").hier(3));
        seq.addSurface(new Surface.Builder(db).name("SB1").type(Surface.SurfaceType.SB).age(2.0));
        // "sb1" differs from "SB1" only in case, so adding it to the same scheme is rejected.
        assertThrows(InvalidFieldException.class,
                () -> seq.addSurface(new Surface.Builder(db).name("sb1").type(Surface.SurfaceType.MFS)));
        IGDUnitBase c5 = add(db, "Magneto", 26).addUnit(new Chron.Builder(db).polarity('R').uAge(9.7).lAge(11.0)
                .name("C5").hier(2));
        db.commit();
        db.close();

        SBdb fresh = TestDb.login(host);
        // Unit names are found regardless of case: "MIOCENE" finds "Miocene".
        IGDUnit miocene = fresh.getIGDScheme("Chrono", 3).findUnit("MIOCENE");
        assertEquals(23.0, miocene.getLage(), 1e-9);
        assertEquals("MIO", miocene.getAbr());
        LithostratUnit readChalk = (LithostratUnit) fresh.getIGDScheme("Litho", 2).findUnitBase(chalk.getUnitID());
        assertEquals(100.5, readChalk.getLage(), 1e-9);
        assertEquals(IGDIntervalZone.Boundary.UNCONFORMITY, readChalk.getUBnd());
        IGDScheme zones = fresh.getIGDScheme("Zones", 4);
        assertEquals(Discipline.MICRO, zones.getDiscipline());
        assertEquals(List.of(zones), fresh.getBiozoneSchemes(Discipline.MICRO));
        IGDScheme sequences = fresh.getIGDScheme("Sequences", 10);
        assertEquals("SB1", sequences.getSurfaces().get(0).getName());
        assertEquals("S1", sequences.findUnit("S1").getName());
        // Magnetostratigraphic schemes are listed through their own getter; the one added above is
        // the only one.
        IGDScheme magneto = fresh.getMagnetoSchemes().iterator().next();
        assertEquals('R', ((Chron) magneto.findUnitBase(c5.getUnitID())).getPolarity());
        // One scheme of each type is deleted, which leaves none in the general list or the
        // magnetostratigraphic list.
        for (int igdType : new int[] {3, 2, 4, 10, 26}) {
            fresh.deleteIGDScheme(fresh.getIGDSchemes(igdType).iterator().next());
        }
        fresh.commit();
        fresh.close();

        SBdb after = TestDb.login(host);
        assertTrue(after.getIGDSchemes().isEmpty());
        assertTrue(after.getMagnetoSchemes().isEmpty());
        after.close();
    }

    @Test
    void savedHierarchyNamesAreReadBackPerDatabase() throws Exception {
        String host = TestDb.create(dir.resolve("a"));
        SBdb db = TestDb.login(host);
        HashMap<Integer, String[]> names = new HashMap<>();
        names.put(4, new String[] {"Zone", "Subzone"});
        // Saves two names for hierarchy type 4 in the first database only.
        IGDIntervalZone.updateHierNames(db, names);
        db.commit();
        db.close();

        SBdb other = TestDb.login(TestDb.create(dir.resolve("b")));
        // The second database has no saved names, so type 4 falls back to three names,
        // "Superzone", "Zone" and "Subzone".
        assertArrayEquals(new String[] {"Superzone", "Zone", "Subzone"}, IGDIntervalZone.getHierNames(4));
        other.close();
        SBdb again = TestDb.login(host);
        // Logging into the first database again brings back its two saved names.
        assertArrayEquals(new String[] {"Zone", "Subzone"}, IGDIntervalZone.getHierNames(4));
        // Two names were saved for type 4, so the count is 2.
        assertEquals(2, IGDIntervalZone.getNHier(4, true));
        again.close();
    }
}
