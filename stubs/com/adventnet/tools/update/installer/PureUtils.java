// Stand-in for the update installer's file utility: moves a file.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PureUtils {

    /** Moves source to destination, replacing it and creating its missing folders. */
    public static void moveFile(String source, String destination) throws IOException {
        File dest = new File(destination);
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.move(new File(source).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
