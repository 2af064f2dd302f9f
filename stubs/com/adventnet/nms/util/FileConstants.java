// Stand-in for the server's file-name constants: install files, relative to the install root (the working directory).
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    private static final String SEP = File.separator;

    public static final String DBPARAMS_CONF = "conf" + SEP + "database_params.conf";

    public static final String SERVERPARAMETERS_CONF = "conf" + SEP + "serverparameters.conf";

    /** Folders end with a separator, since the callers append file names directly. */
    public static final String BIN_BACKUP_DIR = "bin" + SEP + "backup" + SEP;

    public static final String CONF_BACKUP_DIR = "conf" + SEP + "backup" + SEP;

    public static final String PGSQL_DATA_DIR = "pgsql" + SEP + "data" + SEP;

    public static final String HTML_DIR = "html" + SEP;
}
