/*
 * Exercises SetEnvChanges on shell scripts in two ways: through numbered conf-changes files that
 * OpmPatchPostProcessor applies on install and undoes on revert, and through
 * ConfFileChangesForExe.xml run by PostInstallationAction. changes and set build the XML, in which
 * each propertyset names an operation (prepend, append, replace_entry, Add_line, Remove_line or
 * Insert_line) and may carry os and language filters. The expected scripts pin down the line
 * rules: indented keys still match and lose their indentation, doOnce stops after the first
 * matching line, sets whose filter does not match are skipped, and Insert_line needs a matching
 * line on both sides.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SetEnvChanges as the handler a conf-changes file names, applied and reverted through
 * ConfFileChanges by OpmPatchPostProcessor, and its rules through PostInstallationAction.
 */
class SetEnvChangesTest {

    private static final String PROCESSOR = OpmPatchPostProcessor.class.getName();
    private static final String CONF = "conf/OpManager/";

    @TempDir
    Path dir;

    /** A changes file with one SetEnvChanges node for bin/&lt;script&gt;.sh holding the given sets. */
    private static String changes(String script, String sets) {
        // The node name becomes the script bin/<name>.sh, and all the sets go inside one update
        // element.
        return "<confchanges><node class=\"" + SetEnvChanges.class.getName() + "\" name=\"" + script
                + "\" path=\"bin\"><update name=\"env\">" + sets + "</update></node></confchanges>";
    }

    /**
     * attributes is pasted right after name=, so callers supply the quotes and any os or language
     * attributes themselves.
     */
    private static String set(String attributes, String content) {
        return "<propertyset name=" + attributes + ">" + content + "</propertyset>";
    }

    @Test
    void appliedAndRevertedThroughConfFileChanges() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE RestApiLCPFilters (ID BIGINT)", "CREATE TABLE RestApiOperation (ID BIGINT)",
                "CREATE TABLE RestApiConfig (ID BIGINT)");
        InstallRoot root = new InstallRoot(dir);
        String original = "#!/bin/sh\nCLASSPATH=lib/a.jar\nJAVA_OPTS=-Xmx512m\necho old line\nexport JAVA_OPTS\n";
        root.write("bin/setEnv.sh", original);
        // The installed build 12000 comes from the sp1/BE About.properties and selects which
        // numbered changes files count as already applied.
        root.write("Patch/sp1/BE/html/About.properties", "BUILD_NUMBER=12000\n");
        // The previous build's own changes are not applied again.
        root.write(CONF + "ConfFileChanges_12000.xml",
                changes("setEnv", set("\"Remove_line\"", "<property name=\"#!/bin/sh\"/>")));
        // The 12100 changes applied to original: use=os prepend puts $JAVA_HOME: ahead of
        // lib/a.jar, the NoSuchOS set is skipped, export CLASSPATH goes after the CLASSPATH= line,
        // and echo old line is removed, which yields changed.
        root.write(CONF + "ConfFileChanges_12100.xml", changes("setEnv",
                set("\"prepend\"", set("\"variable\"", "<property name=\"CLASSPATH=\" value=\"JAVA_HOME\" use=\"os\"/>"))
                + set("\"prepend\" os=\"NoSuchOS\"", set("\"other\"", "<property name=\"JAVA_OPTS=\" value=\"-Dos \"/>"))
                + set("\"Add_line\"", "<property name=\"export CLASSPATH\" after=\"CLASSPATH=\"/>")
                + set("\"Remove_line\"", "<property name=\"echo old line\"/>")));
        String[] args = {PROCESSOR, "patchversion=sp1", "context=BE", "mode=false"};
        // The pre-change script is saved under a backup folder named after the changes file that
        // altered it.
        String backup = CONF + "backup/ConfFileChanges_12100/bin/setEnv.sh";

        InstallRoot.Result r = root.start(concat("install", args));

        assertTrue(r.output().contains("status: 1"), r.output());
        String changed = "#!/bin/sh\nCLASSPATH=$JAVA_HOME:lib/a.jar\nexport CLASSPATH\nJAVA_OPTS=-Xmx512m\nexport JAVA_OPTS\n";
        assertEquals(changed, root.read("bin/setEnv.sh"), r.output());
        assertEquals(original, root.read(backup));

        // A second install applies the changes again to the already changed script, so the file no
        // longer equals changed.
        r = root.start(concat("install", args));
        assertNotEquals(changed, root.read("bin/setEnv.sh"), r.output());
        assertEquals(original, root.read(backup), "the first original stays the backup");

        // Revert puts the saved original back even after two installs, then deletes the backup.
        r = root.start(concat("revert", args));
        assertTrue(r.output().contains("status: 1"), r.output());
        assertEquals(original, root.read("bin/setEnv.sh"), r.output());
        assertFalse(root.exists(backup));
    }

    @Test
    void filtersIndentedLinesAndAddedLines() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        // The first three letters of os.name in lower case, used as the os filter so that this
        // prepend set matches on the machine running the test.
        String os = System.getProperty("os.name").substring(0, 3).toLowerCase();
        root.write("conf/serverparameters.conf", "LANGUAGE=de\n");
        // Of the three start/end pairs, only the second, where start is directly followed by end,
        // gains the inserted line; the first has middle in between and the third stays as it is.
        root.write("bin/rules.sh", "    PATH=/bin\nPATH=/usr/bin\n  JAVA_OPTS=-Xmx512m\nstart\nmiddle\nend\nstart\nend\nstart\nend\n");
        // language=" DE" still matches LANGUAGE=de in serverparameters.conf, so spaces and case
        // are ignored; the fr set and the NoSuchOS set are skipped.
        root.write(CONF + "ConfFileChangesForExe.xml", changes("rules",
                set("\"prepend\" os=\"" + os + "\" language=\" DE\"",
                        set("\"entry\"", "<property name=\"PATH=\" value=\"/opt\" use=\"os\" doOnce=\"true\"/>"))
                + set("\"append\"", set("\"entry\"", "<property name=\"PATH=\" value=\"/x\" use=\"os\"/>"))
                + set("\"prepend\" language=\"fr\"", set("\"other\"", "<property name=\"JAVA_OPTS=\" value=\"-Dfr \"/>"))
                + set("\"append\" os=\"NoSuchOS\"", set("\"other\"", "<property name=\"JAVA_OPTS=\" value=\" -Dos\"/>"))
                + set("\"replace_entry\" language=\"de\"", set("\"replace\"",
                        "<property name=\"JAVA_OPTS=\" toReplace=\"-Xmx512m\" replaceWith=\"-Xmx1g\"/>"))
                + set("\"Add_line\"", "<property name=\"JAVA_OPTS=$JAVA_OPTS -Dx=1\" after=\"JAVA_OPTS=\"/>")
                + set("\"Insert_line\"", "<property name=\"previous\" value=\"start\"/>"
                        + "<property name=\"current\" value=\"inserted\"/><property name=\"next\" value=\"end\"/>")));

        // The de-filtered sets apply although the locale argument is en_US, so the language filter
        // follows serverparameters.conf.
        InstallRoot.Result r = root.java(List.of(), PostInstallationAction.class.getName(), root.root.toString(), "en_US", "BE");

        // PATH=/bin gets /opt: once because of doOnce, both PATH lines get :/x appended, the
        // indented JAVA_OPTS loses its indentation and has -Xmx512m replaced by -Xmx1g, and
        // Add_line puts its line right after it.
        assertEquals("PATH=/opt:/bin:/x\nPATH=/usr/bin:/x\nJAVA_OPTS=-Xmx1g\nJAVA_OPTS=$JAVA_OPTS -Dx=1\nstart\nmiddle\nend\nstart\ninserted\nend\nstart\nend\n",
                root.read("bin/rules.sh"), r.output());
    }

    @Test
    void languageFilterWithoutServerLanguageAndPreviousOnLastLine() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        // No LANGUAGE entry here, so the de prepend is skipped while the unfiltered append still
        // runs.
        root.write("conf/serverparameters.conf", "COUNTRY=US\n");
        // start is the last line with no line after it, so Insert_line adds nothing.
        root.write("bin/rules.sh", "JAVA_OPTS=-Xmx512m\nstart\n");
        root.write(CONF + "ConfFileChangesForExe.xml", changes("rules",
                set("\"prepend\" language=\"de\"", set("\"other\"", "<property name=\"JAVA_OPTS=\" value=\"-Dde \"/>"))
                + set("\"append\"", set("\"other\"", "<property name=\"JAVA_OPTS=\" value=\" -Dx\"/>"))
                + set("\"Insert_line\"", "<property name=\"previous\" value=\"start\"/>"
                        + "<property name=\"current\" value=\"inserted\"/><property name=\"next\" value=\"end\"/>")));

        InstallRoot.Result r = root.java(List.of(), PostInstallationAction.class.getName(), root.root.toString(), "en_US", "BE");

        assertEquals("JAVA_OPTS=-Xmx512m -Dx\nstart\n", root.read("bin/rules.sh"), r.output());
    }

    /**
     * Puts the install or revert verb ahead of the shared arguments.
     */
    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
