// Stand-in for the update installer's UI utility: no installer window, progress goes to the console.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;

import javax.swing.JDialog;

public class UpdateManagerUtil {

    /** There is no installer window, so there is no parent dialog. */
    public static JDialog getParent() {
        return null;
    }

    public static void updateInstallUIProgress(int percent, String message, String title) {
        ConsoleOut.println("progress: " + percent + " % " + title + " " + message);
    }
}
