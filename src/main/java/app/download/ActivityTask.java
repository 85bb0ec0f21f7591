/*
 * Wraps one call to the activity's renameSong, with its label and path, as a Runnable that can be
 * run later.
 */
package app.download;

import com.garretec.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String label;
    public final String path;

    public ActivityTask(MainActivity activity, String label, String path, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
        this.path = path;
    }

    @Override
    public final void run() {
        String path = this.path;
        String label = this.label;
        MainActivity activity = this.activity;
        // Both branches call renameSong with the same arguments, so the mode value does not change
        // what runs.
        switch (mode) {
            case 0: {
                activity.renameSong(label, path);
                return;
            }
            default: {
                activity.renameSong(label, path);
            }
        }
    }
}
