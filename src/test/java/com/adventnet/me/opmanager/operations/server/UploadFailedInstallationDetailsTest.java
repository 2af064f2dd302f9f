/*
 * Tests the main method of UploadFailedInstallationDetails by running it through InstallRoot.java
 * with -Dupload.url pointing at an in-process HttpServer, then checking what that server received.
 * startServer registers an /upload handler that records each request's method and URL-decoded form
 * fields in the synchronized requests list and answers 202 with no body. upload builds the URL
 * from the server's bound port, so it works only between startServer and stopServer, which run
 * around each test. The tests assert on the recorded fields and on the program's printed output.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UploadFailedInstallationDetails main, posting to a local HTTP server named by upload.url. */
class UploadFailedInstallationDetailsTest {

    private static final String MAIN = UploadFailedInstallationDetails.class.getName();

    @TempDir
    Path dir;

    private HttpServer server;

    /** Each request's method and decoded form fields (the method under the key "METHOD"). */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which upload reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("METHOD", exchange.getRequestMethod());
            // Reading the body as ISO-8859-1 maps each byte to one char, so splitting on "&" and
            // "=" cannot break a byte sequence before URLDecoder decodes the percent escapes.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs with no "=" or with an empty name, so an empty body records
                // only METHOD.
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
                }
            }
            requests.add(fields);
            // A length of -1 sends 202 with no body; postsDetailsAndLog expects the program to
            // print "StatusCode: 202".
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private InstallRoot.Result upload(InstallRoot root, String... args) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        return root.java(List.of("-Dupload.url=" + url), MAIN, args);
    }

    /** The log sits in the product home: the path up to its last separator. */
    private static String log(InstallRoot root) throws Exception {
        // The returned absolute path is passed as the fourth argument and comes back in the
        // "Installation Path :" header line.
        return root.write("install.log", "step one\nstep two failed\n").toString();
    }

    @Test
    void postsDetailsAndLog() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        String log = log(root);

        InstallRoot.Result r = upload(root, "Ann", "555-0100", "ann@example.com", log);

        assertTrue(r.output().contains("StatusCode: 202"), r.output());
        assertEquals(1, requests.size(), r.output());
        Map<String, String> f = requests.get(0);
        assertEquals("POST", f.get("METHOD"));
        assertEquals("Ann", f.get("First_Name"));
        assertEquals("555-0100", f.get("Mobile_number"));
        assertEquals("ann@example.com", f.get("Email_Id"));
        assertEquals(System.getProperty("os.name"), f.get("os_name"));
        String text = f.get("error_text");
        assertTrue(text.contains("Installation Path :" + log + "\n"), text);
        assertTrue(text.contains("Type :StandAlone\n"), text);
        // The log's text ends error_text, after the header lines.
        assertTrue(text.endsWith("step one\nstep two failed\n"), text);

        // With three arguments the program posts nothing, so the count stays at 1.
        r = upload(root, "Ann", "555-0100", "ann@example.com");
        assertEquals(1, requests.size(), "nothing is posted with fewer than four arguments: " + r.output());
    }

    @Test
    void headerReportsInstallType() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        String log = log(root);
        // Both conf files present gives "Central" on the first upload; once download-do.conf is
        // deleted, NOCServerDetails.xml alone gives "Probe". With neither file, postsDetailsAndLog
        // gets "StandAlone".
        Path central = root.write("conf/download-do.conf", "");
        root.write("conf/NOCServerDetails.xml", "<noc/>");

        upload(root, "Ann", "1", "a@b", log);
        Files.delete(central);
        InstallRoot.Result r = upload(root, "Ann", "1", "a@b", log);

        assertEquals(2, requests.size(), r.output());
        assertTrue(requests.get(0).get("error_text").contains("Type :Central\n"), requests.get(0).get("error_text"));
        assertTrue(requests.get(1).get("error_text").contains("Type :Probe\n"), requests.get(1).get("error_text"));
    }
}
