/*
 * Checks that FrameRensaza.lookUpTaxon fetches a reference and a URL for a species and stores them
 * on the taxon. A small HTTP server is compiled from source at run time and serves the
 * tab-separated lines written by the test. The two lookup-service URL properties point at that
 * server while the test runs and are cleared afterwards.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import model2_1.Category;
import model2_1.Genus;
import model2_1.SBdb;
import model2_1.Taxon;
import model2_1.api.Discipline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxonLookupTest {

    @TempDir
    Path dir;

    /** Compiles the stand-in of stubs/ and starts it on a free loopback port. */
    private HttpServer startStub(Path data) throws Exception {
        // The compiled classes go under the temporary directory, so nothing is written into the
        // source tree.
        Path classes = Files.createDirectories(dir.resolve("stub"));
        // The source path is relative, so the test needs the project root as its working
        // directory. A return code of 0 means the compile succeeded.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "stubs/TaxonServiceStub.java");
        assertEquals(0, rc);
        // A separate class loader loads the compiled class from that directory, because the class
        // is not on the test class path.
        URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()});
        Method start = loader.loadClass("TaxonServiceStub").getMethod("start", int.class, Path.class);
        // start is static, so the target is null. Port 0 lets the system pick a free port, which
        // the caller reads back from getAddress.
        return (HttpServer) start.invoke(null, 0, data);
    }

    @Test
    void referencesAreLookedUpAndStored() throws Exception {
        Path data = dir.resolve("taxa.txt");
        Files.write(data, List.of(
                "Globigerina bulloides\tmain\t501\t<i>Globigerina bulloides</i> Smith, 1901\t-\t-\t-",
                "Orbulina universa\t-\t-\t-\t1002\tJones, 1839\tMiocene - Recent"));
        HttpServer server = startStub(data);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both services get the same base URL, so one server answers both kinds of lookup.
        System.setProperty("rensaza.mikrotax.url", base);
        System.setProperty("rensaza.worms.url", base);
        String host = FrameRensazaTest.createDb(dir);
        try {
            SBdb db = new SBdb();
            db.connect("h2", host, null, "sa", "");
            db.login("DEMO", "demo");
            Category cat = db.addCategory("FOR", Discipline.MICRO, "Forams", null);
            db.addTaxon(new Taxon.Builder().genus(db.addGenus(new Genus.Builder().genusName("Globigerina")
                    .category(cat))).species("bulloides"));
            db.addTaxon(new Taxon.Builder().genus(db.addGenus(new Genus.Builder().genusName("Orbulina")
                    .category(cat))).species("universa"));
            db.commit();
            FrameRensaza.lookUpTaxon(db, "Globigerina bulloides");
            // The lower-case name expects the lookup to match a stored species regardless of
            // letter case.
            FrameRensaza.lookUpTaxon(db, "orbulina universa");
            db.close();

            SBdb fresh = new SBdb();
            fresh.connect("h2", host, null, "sa", "");
            fresh.login("DEMO", "demo");
            Taxon gb = fresh.lookupSpecies("FOR", "Globigerina", null, "bulloides", null,
                    null, null, null, null, null, null, null, null)[0];
            // The stored reference is the fourth field of the first data line without the italic
            // name part. The URL is built from that line's id.
            assertEquals("Smith, 1901", gb.getReference(false));
            assertEquals("http://www.mikrotax.org/pforams/index.php?id=501", gb.getURL(false));
            Taxon ou = fresh.lookupSpecies("FOR", "Orbulina", null, "universa", null,
                    null, null, null, null, null, null, null, null)[0];
            // For the second species the reference comes from the last field and the URL from its
            // own id field.
            assertEquals("Miocene - Recent", ou.getReference(false));
            assertEquals("http://www.marinespecies.org/aphia.php?p=taxdetails&id=1002", ou.getURL(false));
            fresh.close();
        } finally {
            server.stop(0);
            // The properties are cleared in finally so that later tests in the same JVM do not
            // reach the stopped server.
            System.clearProperty("rensaza.mikrotax.url");
            System.clearProperty("rensaza.worms.url");
        }
    }
}
