// Stand-in for the update installer's common utility: deletes a file or a folder tree.
package com.adventnet.tools.update;

import java.io.File;

public class CommonUtil {

    /** Deletes the file or the folder with everything under it; returns whether it is gone. */
    public static boolean deleteFiles(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child.getPath());
            }
        }
        return file.delete() || !file.exists();
    }
}
