/*
 * Runs PPMPreProcessor's install and revert through InstallRoot on a temporary install root and
 * judges each run by its exit code, its printed output and which fixture files remain afterwards.
 * Each test first writes a build number, which decides whether an install stops at the build
 * range, at a web server port found listening, or at the licence message. setUp lays out files
 * that the licence-stopped install removes and others it leaves, so their presence shows how far
 * the install got.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** PPMPreProcessor: the build gate, the server-running return and the licence check that always refuses. */
class PPMPreProcessorTest {

    /**
     * Passed by name to InstallRoot.start as the class to run.
     */
    private static final String PPM = "com.adventnet.me.opmanager.operations.server.PPMPreProcessor";
    /**
     * Printed when an install stops at the licence check; the build-gate and running-server tests
     * assert it is absent to show that they stopped earlier.
     */
    private static final String LICENCE_MSG = "Exception occured during RightPanelList.xml updation";

    @TempDir
    Path dir;

    private InstallRoot root;

    /**
     * The root file and the classes jar are removed by an install that reaches the licence check
     * and kept when the build gate stops it, while AddOn.xml and lib/fix/com stay in place in the
     * licence case.
     */
    @BeforeEach
    void setUp() throws Exception {
        root = new InstallRoot(dir);
        root.write("empowernobackup.txt", "");
        root.write("classes/vijava220090625.jar", "");
        root.write("lib/AddOn.xml", "<addon/>");
        Files.createDirectories(root.path("lib/fix/com"));
    }

    /**
     * Writes the build as a space-separated key and value, followed by a product name line.
     */
    private void build(String number) throws Exception {
        root.write("html/About.properties", "BUILD_NUMBER " + number + "\nPRODUCT_NAME Server\n");
    }

    /**
     * Install is given the temporary root as home and mode=false; revertIsAllowed passes home
     * only.
     */
    private InstallRoot.Result install() throws Exception {
        return root.start("install", PPM, "home=" + root.root, "mode=false");
    }

    @Test
    void installStopsAtTheLicenceCheck() throws Exception {
        build("12300");

        InstallRoot.Result r = install();

        // The licence stop shows up as exit code 255 with no status line printed.
        assertEquals(255, r.exit(), r.output());
        assertTrue(r.output().contains(LICENCE_MSG), r.output());
        assertFalse(r.output().contains("status:"), r.output());
        assertFalse(root.exists("empowernobackup.txt"));
        assertFalse(root.exists("classes/vijava220090625.jar"));
        assertTrue(r.output().contains("/lib/native:"), r.output());
        // nothing after the licence check ran: AddOn.xml and the patch folders are still there
        assertTrue(root.exists("lib/AddOn.xml"));
        assertTrue(root.exists("lib/fix/com"));
    }

    /**
     * Three builds outside the accepted range 12300 to 123008: 12299 is below the lower bound,
     * 123009 is one above the top and gets the latest-build message, and 123010 gets the message
     * that names its own number and the range.
     */
    @ParameterizedTest
    @CsvSource({
        "12299, This patch can be applied only over 12300 or higher version builds",
        "123009, You are already in the latest build",
        "123010, Your current build number is 123010. This patch can be applied between 12300 and 123008"})
    void buildGateExitsOutsideTheRange(String number, String message) throws Exception {
        build(number);

        InstallRoot.Result r = install();

        assertEquals(255, r.exit(), r.output());
        assertTrue(r.output().contains(message), r.output());
        assertFalse(r.output().contains(LICENCE_MSG), r.output());
        // The gate fires before any cleanup, so the file removed in the licence case is still
        // present.
        assertTrue(root.exists("empowernobackup.txt"));
    }

    @Test
    void runningServerGivesTwoBeforeTheLicenceCheck() throws Exception {
        // 123008 is the top of the accepted range, so the gate passes and the port check decides
        // the result.
        build("123008");
        // Port 0 makes the OS pick a free port, and the socket is held open during the install so
        // that the configured WEBSERVER_PORT is found listening.
        try (ServerSocket web = new ServerSocket(0)) {
            root.write("conf/serverparameters.conf", "WEBSERVER_PORT=" + web.getLocalPort() + "\n");

            InstallRoot.Result r = install();

            // A running server gives exit 0 with status 2, where the licence stop gives 255.
            assertEquals(0, r.exit(), r.output());
            assertTrue(r.output().contains("status: 2"), r.output());
            assertTrue(r.output().contains("Server is running. Kindly install the patch after Server is stopped."),
                    r.output());
            assertFalse(r.output().contains(LICENCE_MSG), r.output());
        }
    }

    @Test
    void revertIsAllowed() throws Exception {
        // Revert is given a build inside the range and no mode argument, and it returns status 1.
        build("123005");

        InstallRoot.Result r = root.start("revert", PPM, "home=" + root.root);

        assertEquals(0, r.exit(), r.output());
        assertTrue(r.output().contains("status: 1"), r.output());
    }
}
