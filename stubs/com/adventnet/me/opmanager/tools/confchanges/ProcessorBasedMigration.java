// Stand-in for the conf-changes handler that fits the native files to the running JVM: on a 64-bit JVM the files under <root>/64bitfiles replace their twins under <root>.
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The install ships the 32-bit native files in place and their 64-bit builds under
 * <root>/64bitfiles, in the same relative paths (e.g. 64bitfiles/lib/native/x.dll). On a 64-bit
 * JVM (sun.arch.data.model 64) each of those files is copied over its twin; on any other JVM
 * nothing changes. Every argument may be null: productHome defaults to the install root, and the
 * replaced files are kept under backupDir only when one is given.
 */
public class ProcessorBasedMigration extends AbstractConfChanges {

    private static final Logger LOG = Logger.getLogger(ProcessorBasedMigration.class.getName());

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        if (!"64".equals(System.getProperty("sun.arch.data.model"))) {
            LOG.info("Not a 64-bit JVM: native files kept");
            return false;
        }
        Path root = home(productHome);
        Path bit64 = root.resolve("64bitfiles");
        if (!Files.isDirectory(bit64)) {
            LOG.log(Level.INFO, "No 64-bit files under {0}", bit64);
            return false;
        }
        try {
            for (Path src : files(bit64)) {
                Path rel = bit64.relativize(src);
                Path dest = root.resolve(rel);
                if (backupDir != null && Files.isRegularFile(dest)) {
                    copy(dest, backupDir.toPath().resolve(rel));
                }
                copy(src, dest);
                LOG.log(Level.INFO, "64-bit file in place: {0}", rel);
            }
        } catch (IOException e) {
            throw new ConfUpgradeException(e.getMessage());
        }
        return true;
    }

    /** Puts back the files kept under backupDir; without one there is nothing to put back. */
    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        if (backupDir == null || !backupDir.isDirectory()) {
            return;
        }
        Path root = home(productHome);
        try {
            for (Path saved : files(backupDir.toPath())) {
                copy(saved, root.resolve(backupDir.toPath().relativize(saved)));
            }
        } catch (IOException e) {
            throw new ConfUpgradeException(e.getMessage());
        }
    }

    private static Path home(File productHome) {
        return (productHome != null ? productHome : new File(PureUtils.rootDir)).toPath();
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    private static void copy(Path src, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
    }
}
