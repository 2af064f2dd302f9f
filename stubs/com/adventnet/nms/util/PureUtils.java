// Stand-in for the server's install-path utility: the install root of the running server.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    /** The install root: the value of the system property server.dir with a trailing separator. */
    public static String rootDir = System.getProperty("server.dir") + File.separator;
}
