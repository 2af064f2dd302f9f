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
        String dir = PureUtils.rootDir + "conf" + File.separator + module;
        for (String fileName : filesAbove(dir, buildNumber)) {
            LOGGER.info("Applying conf changes " + dir + File.separator + fileName + " with " + props);
            manager(dir, fileName).updateConfChanges();
        }
    }

    public void revertChanges(int buildNumber, Properties props) throws Exception {
        String dir = PureUtils.rootDir + "conf" + File.separator + module;
        List<String> files = filesAbove(dir, buildNumber);
        Collections.reverse(files);
        for (String fileName : files) {
            LOGGER.info("Reverting conf changes " + dir + File.separator + fileName + " with " + props);
            manager(dir, fileName).revertConfChanges();
        }
    }

    private static ConfUpgradeManager manager(String dir, String fileName) {
        ConfUpgradeManager cum = new ConfUpgradeManager(dir, fileName);
        ConfUpgradeManager.setProductConfHome(PureUtils.rootDir);
        ConfUpgradeManager.setProductHome(PureUtils.rootDir);
        return cum;
    }

    /** The changes files of the folder whose build is above buildNumber, oldest first. */
    private static List<String> filesAbove(String dir, int buildNumber) {
        TreeMap<Integer, String> files = new TreeMap<>();
        String[] names = new File(dir).list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = FILE_NAME.matcher(name);
            if (m.matches() && Integer.parseInt(m.group(1)) > buildNumber) {
                files.put(Integer.parseInt(m.group(1)), name);
            }
        }
        return new ArrayList<>(files.values());
    }
}
