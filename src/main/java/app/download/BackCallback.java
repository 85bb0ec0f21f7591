/*
 * Forwards the platform back callback to the held activity's onBackPressed, so a back gesture
 * takes the same path as a back press.
 */
package app.download;

import android.window.OnBackInvokedCallback;

import com.garretec.app.YouTubeActivity;

public final class BackCallback implements OnBackInvokedCallback {
	public final YouTubeActivity activity;

    public BackCallback(YouTubeActivity youTubeActivity) {
        this.activity = youTubeActivity;
    }

    @Override
    public final void onBackInvoked() {
        this.activity.onBackPressed();
    }
}
