/*
 * Runnable with two repeating jobs. Mode 0 hands one UPnP position poll to the worker while the
 * client is open. Any other mode reports volume every 400 ms while the activity is resumed.
 */
package app.download;

import com.garretec.app.MainActivity;

public final class RefreshTask2 implements Runnable {
    public final int mode;
    public final Object target;

    public RefreshTask2(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!((UpnpClient) this.target).closed)
                    UpnpClient.worker.execute(new PositionPoller(this, 0));
                return;
            default:
                MainActivity activity = (MainActivity) this.target;
                // Once the activity is no longer resumed, the task stops rescheduling itself.
                if (activity.resumed) {
                    MainActivity.notifyVolumeChange(activity);
                    activity.mainHandler.postDelayed(this, 400);
                }
        }
    }
}
