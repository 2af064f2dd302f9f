// Stand-in for the update installer's progress window: the progress goes to the console.
package com.adventnet.tools.update.installer;

public class InstallProgress {

    private static final InstallProgress INSTANCE = new InstallProgress();

    public static InstallProgress getInstance() {
        return INSTANCE;
    }

    public void setPercenLabelText(String text) {
        ConsoleOut.println("progress: " + text);
    }

    public void setPercenStatus(int percent) {
        ConsoleOut.println("progress: " + percent + " %");
    }
}
