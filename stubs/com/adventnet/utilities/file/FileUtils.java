// Stand-in for the utilities library's file helper: copies and creates files.
package com.adventnet.utilities.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** Copies src over dest, creating dest's missing folders. */
    public static void copyFile(File src, File dest) throws IOException {
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Creates the file empty, with its missing folders; an existing file is left as it is. */
    public static boolean createFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        return file.createNewFile();
    }
}
