/*
 * Stand-in for the two taxonomy web services that rensaza.webservices.TaxonServices calls, which
 * cannot be reached here: the Mikrotax name query (/system/api.php) and the WoRMS REST calls
 * AphiaIDByName and AphiaAttributesByAphiaID. It answers only those paths, by looking the name up
 * in a data file of taxa that it is given. Own code, written from how TaxonServices calls it.
 *
 * Run:  java stubs/TaxonServiceStub.java <port> <data file>
 * then start the program with -Drensaza.mikrotax.url=http://127.0.0.1:<port>
 * and -Drensaza.worms.url=http://127.0.0.1:<port>.
 *
 * Data file: one taxon a line, fields separated by tabs, '#' starts a comment line:
 *   name  mikrotax-db  mikrotax-id  citation  aphia-id  reference  fossil-range
 * mikrotax-db is "main" or "cat" ("-" for a taxon Mikrotax does not hold); aphia-id is "-" for a
 * taxon WoRMS does not hold; empty fields are "-".
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TaxonServiceStub {

    static class Entry {
        String name, mikrotaxDb, mikrotaxId, citation, reference, fossilRange;
        Integer aphiaID;
    }

    private final List<Entry> taxa = new ArrayList<>();

    TaxonServiceStub(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Entry e = new Entry();
            e.name = f[0].trim();
            e.mikrotaxDb = field(f, 1);
            e.mikrotaxId = field(f, 2);
            e.citation = field(f, 3);
            String aphia = field(f, 4);
            e.aphiaID = aphia == null ? null : Integer.valueOf(aphia);
            e.reference = field(f, 5);
            e.fossilRange = field(f, 6);
            taxa.add(e);
        }
    }

    private static String field(String[] f, int i) {
        if (i >= f.length || f[i].trim().equals("-")) {
            return null;
        }
        return f[i].trim();
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        TaxonServiceStub stub = new TaxonServiceStub(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/system/api.php", stub::mikrotax);
        server.createContext("/rest/AphiaIDByName/", stub::aphiaID);
        server.createContext("/rest/AphiaAttributesByAphiaID/", stub::attributes);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Taxon service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void mikrotax(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String name = query.get("name");
        String db = query.get("db");
        if (name == null || name.isBlank() || db == null) {
            send(ex, 400, "{\"status\":400,\"statusMessage\":\"Bad Request\"}");
            return;
        }
        for (Entry e : taxa) {
            if (e.name.equalsIgnoreCase(name.trim()) && db.equals(e.mikrotaxDb)) {
                send(ex, 200, "{\"status\":200,\"statusMessage\":\"OK\",\"data\":{\"id\":" + json(e.mikrotaxId)
                        + ",\"taxon\":" + json(e.name) + ",\"citation\":" + json(e.citation) + "}}");
                return;
            }
        }
        send(ex, 200, "{\"status\":200,\"statusMessage\":\"Not Found\"}");
    }

    private void aphiaID(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/rest/AphiaIDByName/".length()).trim();
        if (name.isEmpty()) {
            send(ex, 400, "");
            return;
        }
        List<Entry> found = new ArrayList<>();
        for (Entry e : taxa) {
            // WoRMS AphiaIDByName also takes a marine_only query parameter, true by default, which
            // leaves out non-marine taxa; this stub ignores any query and matches the whole name
            // without regard to case.
            if (e.aphiaID != null && e.name.equalsIgnoreCase(name)) {
                found.add(e);
            }
        }
        if (found.isEmpty()) {
            send(ex, 204, null);
        } else if (found.size() > 1) {
            send(ex, 206, "-999");
        } else {
            send(ex, 200, String.valueOf(found.get(0).aphiaID));
        }
    }

    private void attributes(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/rest/AphiaAttributesByAphiaID/".length()).trim();
        StringBuilder json = new StringBuilder();
        for (Entry e : taxa) {
            // WoRMS attributes also take an include_inherited parameter, which this stub ignores.
            if (e.aphiaID != null && String.valueOf(e.aphiaID).equals(id)) {
                if (e.reference != null) {
                    // WoRMS attribute records carry more fields, such as measurementTypeID,
                    // qualitystatus and nested children, than the four this stub returns.
                    json.append(json.length() == 0 ? "" : ",").append("{\"AphiaID\":").append(e.aphiaID)
                            .append(",\"measurementType\":\"Reference\",\"measurementValue\":null,\"reference\":")
                            .append(json(e.reference)).append("}");
                }
                if (e.fossilRange != null) {
                    json.append(json.length() == 0 ? "" : ",").append("{\"AphiaID\":").append(e.aphiaID)
                            .append(",\"measurementType\":\"Fossil range\",\"measurementValue\":")
                            .append(json(e.fossilRange)).append(",\"reference\":null}");
                }
            }
        }
        if (json.length() == 0) {
            send(ex, 204, null);
        } else {
            send(ex, 200, "[" + json + "]");
        }
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
