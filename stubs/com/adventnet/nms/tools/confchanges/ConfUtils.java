// Stand-in for the conf-changes framework's file helper: copies a file.
package com.adventnet.nms.tools.confchanges;

import com.adventnet.utilities.file.FileUtils;

import java.io.File;
import java.io.IOException;

public class ConfUtils {

    /** Copies source over destination, replacing it. */
    public static void copyFile(String source, String destination) throws IOException {
        FileUtils.copyFile(new File(source), new File(destination));
    }
}
