package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the conf-changes files conf/&lt;module&gt;/ConfFileChanges_&lt;N&gt;.xml of the builds N
 * above the installed build, oldest first, through ConfUpgradeManager; the revert hands the same
 * files back newest first.
 */
public class ConfFileChanges {

    private static final Logger LOGGER = Logger.getLogger(ConfFileChanges.class.getName());
    private static final Pattern FILE_NAME = Pattern.compile("ConfFileChanges_(\\d+)\\.xml");

    private final String module;

    public ConfFileChanges() {
        this("OpManager");
    }

    /** @param module the folder under conf that holds the changes files, e.g. FirewallAnalyzer */
    public ConfFileChanges(String module) {
        this.module = module;
    }

    public void updateChanges(int buildNumber, Properties props) throws Exception {
        for (File file : filesAbove(confDir(), FILE_NAME, buildNumber)) {
            LOGGER.info("Applying conf changes " + file + " with " + props);
            manager(file).updateConfChanges();
        }
    }

    public void revertChanges(int buildNumber, Properties props) throws Exception {
        List<File> files = filesAbove(confDir(), FILE_NAME, buildNumber);
        Collections.reverse(files);
        for (File file : files) {
            LOGGER.info("Reverting conf changes " + file + " with " + props);
            manager(file).revertConfChanges();
        }
    }

    private File confDir() {
        return new File(PureUtils.rootDir + "conf" + File.separator + module);
    }

    private static ConfUpgradeManager manager(File file) {
        ConfUpgradeManager cum = new ConfUpgradeManager(file.getParent(), file.getName());
        ConfUpgradeManager.setProductConfHome(PureUtils.rootDir);
        ConfUpgradeManager.setProductHome(PureUtils.rootDir);
        return cum;
    }

    /**
     * The files of dir whose name matches fileName (group 1 = the build) with a build above
     * buildNumber, oldest first; also DatabaseMigration's.
     */
    static List<File> filesAbove(File dir, Pattern fileName, int buildNumber) {
        TreeMap<Integer, File> files = new TreeMap<>();
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = fileName.matcher(name);
            if (m.matches() && Integer.parseInt(m.group(1)) > buildNumber) {
                files.put(Integer.parseInt(m.group(1)), new File(dir, name));
            }
        }
        return new ArrayList<>(files.values());
    }
}
