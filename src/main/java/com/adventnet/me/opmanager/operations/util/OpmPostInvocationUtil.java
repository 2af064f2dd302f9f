package com.adventnet.me.opmanager.operations.util;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.update.CommonUtil;
import com.adventnet.utilities.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** File work shared by the processors: copies, deletes, and the clean-up of unwanted scripts. */
public final class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());
    private static final OpmPostInvocationUtil INSTANCE = new OpmPostInvocationUtil();
    private static final String[] LANGUAGES = {"en", "cn", "jp", "tw", "it", "de", "sp", "fr", "kr"};

    private OpmPostInvocationUtil() {
    }

    public static OpmPostInvocationUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes, in every folder below dirName, the scripts of the other OS (.sh on Windows, else .bat). */
    public void removeUnWatedFiles(File dirName) {
        String os = System.getProperty("os.name").toLowerCase();
        removeUnwatedFiles(dirName, os.indexOf("windows") != -1 ? ".sh" : ".bat");
    }

    private void removeUnwatedFiles(File binDir, String extension) {
        String[] list = binDir.list();
        if (list == null) {
            return;
        }
        for (String name : list) {
            File scriptFile = new File(binDir, name);
            if (scriptFile.isDirectory()) {
                removeUnwatedFiles(scriptFile, extension);
            } else if (name.endsWith(extension)) {
                scriptFile.delete();
            }
        }
    }

    /**
     * Copies the files of ancillary/&lt;lang&gt;/html, except .conf files and folders, into html/;
     * the languages go in a fixed order, so a later one wins when names repeat.
     */
    public void copyAncillaryHtmlFiles() {
        for (String lang : LANGUAGES) {
            File[] files = new File(PureUtils.rootDir + "ancillary" + File.separator + lang + File.separator + "html")
                    .listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isFile() && !f.getName().endsWith(".conf")) {
                    copyFile(f.getPath(), PureUtils.rootDir + "html" + File.separator + f.getName(), true);
                }
            }
        }
    }

    /**
     * Copies one file, making the missing parent folders. An existing destination is kept when
     * overwrite is false. Returns false when the copy fails.
     */
    public boolean copyFile(String src, String dest, boolean overwrite) {
        try {
            File destFile = new File(dest);
            if (!destFile.exists() || overwrite) {
                FileUtils.copyFile(new File(src), destFile);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Unable to copy " + src + " to " + dest + ": " + ex);
            return false;
        }
    }

    /** Copies a file, or a folder with all it holds, over what is at dest. */
    public void copyFile(String src, String dest) throws IOException {
        File srcFile = new File(src);
        String[] children = srcFile.list();
        if (children == null) {
            if (!copyFile(src, dest, true)) {
                throw new IOException("Unable to copy " + src + " to " + dest);
            }
            return;
        }
        new File(dest).mkdirs();
        for (String child : children) {
            copyFile(src + File.separator + child, dest + File.separator + child);
        }
    }

    /** Copies a binary file over dest; a failure is logged and returned as false. */
    public boolean copyBinaryFile(String src, String dest) {
        return copyFile(src, dest, true);
    }

    /** Deletes a file; returns whether it is gone. */
    public boolean deleteFile(String fileName) {
        return CommonUtil.deleteFiles(fileName);
    }
}
