// Stand-in for the conf-changes handler that fits the native files to the running JVM: on a 64-bit JVM the files under <root>/64bitfiles replace their twins under <root>.
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.utilities.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The install ships the 32-bit native files in place and their 64-bit builds under
 * <root>/64bitfiles, in the same relative paths (e.g. 64bitfiles/lib/native/x.dll). On a 64-bit
 * JVM (sun.arch.data.model 64) each of those files is copied over its twin under the install
 * root; on any other JVM nothing changes. The callers pass null for every argument, so no copy of
 * the replaced files is kept and the revert has nothing to put back.
 */
public class ProcessorBasedMigration extends AbstractConfChanges {

    private static final Logger LOG = Logger.getLogger(ProcessorBasedMigration.class.getName());

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        if (!"64".equals(System.getProperty("sun.arch.data.model"))) {
            LOG.info("Not a 64-bit JVM: native files kept");
            return false;
        }
        Path root = new File(PureUtils.rootDir).toPath();
        Path bit64 = root.resolve("64bitfiles");
        if (!Files.isDirectory(bit64)) {
            LOG.log(Level.INFO, "No 64-bit files under {0}", bit64);
            return false;
        }
        try (Stream<Path> walk = Files.walk(bit64)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path src : files) {
                Path rel = bit64.relativize(src);
                FileUtils.copyFile(src.toFile(), root.resolve(rel).toFile());
                LOG.log(Level.INFO, "64-bit file in place: {0}", rel);
            }
        } catch (IOException e) {
            throw new ConfUpgradeException(e.getMessage());
        }
        return true;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) {
    }
}
