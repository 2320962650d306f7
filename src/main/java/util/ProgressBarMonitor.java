package util;

import javax.swing.JProgressBar;

/**
 * Progress bar of a long task, with a flag the user sets to stop the task
 */
public class ProgressBarMonitor {

    private JProgressBar progressBar;
    private volatile boolean interrupt;

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public boolean getInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }
}
