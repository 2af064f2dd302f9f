/*
 * Starts PostInstallationAction's main through InstallRoot.java with home, a locale such as ja_JP
 * and a context, then reads back the files the post-install steps leave. The steps checked here
 * write the locale's language to conf/netflow/Locale.txt, apply ConfFileChangesForExe.xml through
 * the handler class it names, copy ancillary html of the listed locales into html, and delete the
 * old backup folder and the Linux graph file. A missing changes file is only reported and the
 * later steps still run, while fewer than three arguments prints the usage text and leaves html
 * untouched.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PostInstallationAction main &lt;home&gt; &lt;locale&gt; &lt;context&gt; in its own JVM. */
class PostInstallationActionTest {

    private static final String MAIN = PostInstallationAction.class.getName();
    private static final String CONF = "conf/OpManager/";

    @TempDir
    Path dir;

    @Test
    void runsEachStep() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        // Starts as en, so the ja written by the run is visible.
        root.write("conf/netflow/Locale.txt", "en");
        root.write("bin/setEnv.sh", "JAVA_HOME=/jre\n");
        // The locale's language and country reach the script through SetEnvChanges' Add_line.
        root.write(CONF + "ConfFileChangesForExe.xml", "<confchanges><node class=\"" + SetEnvChanges.class.getName()
                + "\" name=\"setEnv\" path=\"bin\"><update><propertyset name=\"Add_line\">"
                + "<property name=\"LANGUAGE=\" after=\"JAVA_HOME=\"/><property name=\"COUNTRY=\" after=\"JAVA_HOME=\"/>"
                + "</propertyset></update></node></confchanges>");
        // A backup folder and the Linux graph file, both of which the run must delete.
        root.write(CONF + "backup/old/x.txt", "old");
        root.write(CONF + "opmanager_graphInfo_lin.xml", "<graphs/>");
        // html files exist for two locales plus a non-html file; after the run html/a.html holds
        // the kr copy, b.conf is not copied, and the existing keep.html is left alone.
        root.write("ancillary/en/html/a.html", "en");
        root.write("ancillary/kr/html/a.html", "kr");
        root.write("ancillary/en/html/b.conf", "conf");
        root.write("html/keep.html", "keep");

        // ja_JP gives language ja and country JP, which Add_line puts after JAVA_HOME=; the
        // expected script has COUNTRY above LANGUAGE.
        InstallRoot.Result r = root.java(List.of(), MAIN, root.root.toString(), "ja_JP", "BE");

        assertEquals(0, r.exit(), r.output());
        assertEquals("ja", root.read("conf/netflow/Locale.txt"));
        assertEquals("JAVA_HOME=/jre\nCOUNTRY=JP\nLANGUAGE=ja\n", root.read("bin/setEnv.sh"), r.output());
        assertEquals("kr", root.read("html/a.html"), "the last listed locale wins");
        assertFalse(root.exists("html/b.conf"));
        assertEquals("keep", root.read("html/keep.html"));
        assertFalse(root.exists(CONF + "backup"));
        assertFalse(root.exists(CONF + "opmanager_graphInfo_lin.xml"));
    }

    @Test
    void unlistedLocaleWithoutChangesFile() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        root.write("conf/netflow/Locale.txt", "ja");
        root.write("ancillary/en/html/a.html", "en");
        root.write("html/keep.html", "keep");

        // xx_XX is not a listed locale, so Locale.txt is set to en and the en html is copied.
        InstallRoot.Result r = root.java(List.of(), MAIN, root.root.toString(), "xx_XX", "BE");

        assertEquals(0, r.exit(), r.output());
        assertEquals("en", root.read("conf/netflow/Locale.txt"));
        assertTrue(r.output().contains("Conf Upgrade file not exists"), r.output());
        assertEquals("en", root.read("html/a.html"), "the steps after the missing file still run");
    }

    @Test
    void usageWithoutThreeArguments() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        root.write("ancillary/en/html/a.html", "en");
        root.write("html/keep.html", "keep");

        // Only two arguments are given after the class name.
        InstallRoot.Result r = root.java(List.of(), MAIN, root.root.toString(), "ja_JP");

        assertTrue(r.output().contains("USAGE : PostInstallationAction"), r.output());
        assertFalse(root.exists("html/a.html"));
    }
}
