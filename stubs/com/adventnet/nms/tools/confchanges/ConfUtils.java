// Stand-in for the conf-changes framework's file helper: copies a file.
package com.adventnet.nms.tools.confchanges;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ConfUtils {

    /** Copies source over destination, replacing it. */
    public static void copyFile(String source, String destination) throws IOException {
        Files.copy(Path.of(source), Path.of(destination), StandardCopyOption.REPLACE_EXISTING);
    }
}
