// Stand-in for the conf-changes framework's text helper: a file's lines.
package com.adventnet.nms.tools.confchanges;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class ConfChangeUtil {

    /** The file's lines without their line ends, or null when it cannot be read. */
    public static Vector<String> getLinesInVector(File file) {
        Vector<String> lines = new Vector<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }
}
