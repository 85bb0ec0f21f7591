/*
 * Runnable that acts on the held activity: action 0 finishes it, and any other action value runs
 * its search.
 */
package app.download;

import com.garretec.app.YouTubeActivity;

public final class YouTubeActivityTask implements Runnable {
   	public final int action;
 	public final YouTubeActivity activity;

    public YouTubeActivityTask(YouTubeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                this.activity.finish();
                return;
            // Every non-zero action, not only 1, triggers the search.
            default:
                this.activity.performSearch();
                return;
        }
    }
}
