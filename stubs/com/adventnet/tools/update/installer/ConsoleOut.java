// Stand-in for the update installer's console writer: prints to the process's own standard output.
package com.adventnet.tools.update.installer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** Writes to the real standard output, even after a processor has redirected System.out to its log. */
public class ConsoleOut {

    private static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String text) {
        CONSOLE.println(text);
    }
}
