// Stand-in for the server's general utility: edition flag, server role, interfaces list and i18n strings.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsUtil {

    private static final Logger LOG = Logger.getLogger(NmsUtil.class.getName());

    /** The interfaces list: interface name = implementing class, e.g. serverRole=...InitializeProbe. */
    private static final String INTERFACES_CONF = "conf" + File.separator + "interfaces.conf";

    private static final String PROBE = "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe";

    private static final String CENTRAL = "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral";

    public static boolean leeEnabled = false;

    /** -1 until set; then 0 standalone, 1 central, 2 probe. */
    private static int serverRole = -1;

    private static ResourceBundle bundle = null;

    /**
     * The LEE edition comes from the licence; no licence is available here, so it is never
     * enabled.
     */
    public static void checkIsLEE() {
        leeEnabled = false;
        LOG.info("checkIsLEE: no licence edition available, LEE disabled");
    }

    public static void setServerRole(int role) {
        serverRole = role;
    }

    /** The role set last, or, when none was set, the role named by the interfaces list. */
    public static int getServerRole() {
        if (serverRole == -1) {
            String impl = loadInterfacesList().getProperty("serverRole");
            serverRole = PROBE.equals(impl) ? 2 : CENTRAL.equals(impl) ? 1 : 0;
        }
        return serverRole;
    }

    /** Reads conf/interfaces.conf under the install root; empty when the file is missing. */
    public static Properties loadInterfacesList() {
        Properties p = new Properties();
        File f = new File(PureUtils.rootDir + INTERFACES_CONF);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot read " + f, e);
            }
        }
        return p;
    }

    public static void initializeResourceBundle(InputStream in) throws IOException {
        bundle = new PropertyResourceBundle(in);
    }

    /** The bundle's text for the key, or the key itself when there is no bundle or no such key. */
    public static String GetString(String key) {
        if (bundle == null) {
            return key;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
