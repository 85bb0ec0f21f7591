/*
 * Packages one activity action and its string target as a Runnable, chosen by mode. Modes 0 and 2
 * delete the song, and mode 1 removes it and shows a permanent-deletion status. Mode 3 asks the
 * system for the user's consent to delete a media URI. Any other mode runs the target as
 * JavaScript in the activity's WebView.
 */
package app.download;

import android.content.IntentSender;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

import java.util.Collections;

public final class MainActivityTask2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String target;

    public MainActivityTask2(MainActivity activity, String target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.deleteSong(target);
                break;
            }
            case 1: {
                MainActivity owner = activity;
                owner.removeSong(target);
                // showStatus takes the Spanish text first, then the English text.
                owner.showStatus("Canción eliminada permanentemente del dispositivo.", "Song permanently deleted from the device.");
                break;
            }
            case 2: {
                activity.deleteSong(target);
                break;
            }
            case 3: {
                String target = this.target;
                final MainActivity activity = this.activity;

                try {
                    // MediaStore.createDeleteRequest shows a system confirmation dialog; the
                    // user's answer returns to the activity under request code DELETE_REQUEST.
                    IntentSender sender = MediaStore.createDeleteRequest(activity.getContentResolver(), Collections.singletonList(Uri.parse(target))).getIntentSender();
                    activity.startIntentSenderForResult(sender, MainActivity.DELETE_REQUEST, null, 0, 0, 0);
                } catch (Exception e) {
                    // Clears the pending-delete fields, since no result will come back for this
                    // request.
                    activity.pendingDeleteUri = "";
                    activity.pendingDeleteRecoverable = false;
                    activity.showStatus("Android no permitió eliminar este archivo.", "Android did not allow this file to be deleted.");
                }
                break;
            }
            default: {
                MainActivity owner = this.activity;
                String script = this.target;
                // Scripts are dropped, not queued, before the page is ready and while the view is
                // null; script exceptions are swallowed.
                if (owner.webReady) {
                    WebView view = owner.webView;
                    if (view != null) {
                        try {
                            view.evaluateJavascript(script, null);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }
}
