// Stand-in for the update installer's jar compressor: packs a folder into a jar.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarCompressor {

    /** Writes every file under dir into jar (replacing it), with paths relative to dir. */
    public static void compress(File dir, File jar) throws IOException {
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream os = Files.newOutputStream(jar.toPath());
                ZipOutputStream zip = new ZipOutputStream(os)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
