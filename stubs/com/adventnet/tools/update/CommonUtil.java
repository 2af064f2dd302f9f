// Stand-in for the update installer's common utility: deletes a file or a folder tree.
package com.adventnet.tools.update;

import java.io.File;
import java.nio.file.Files;

public class CommonUtil {

    /** Deletes the file or the folder with everything under it; returns whether it is gone. */
    public static boolean deleteFiles(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
