/*
 * Callback for a JavaScript evaluation in the MainActivity page. It keeps feeding library batches
 * until the queue is used up, then restores the last played item. The token is compared with the
 * activity's libraryGeneration, so a callback from an older library load stops silently once a
 * newer load has begun. appendLibraryBatch receives the index where the next batch starts and the
 * same token, so the two calls form a loop.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PlaybackRestoreCallback implements ValueCallback {
    public final MainActivity activity;
    public final int index;
    public final ArrayList queue;
    public final long token;

    public PlaybackRestoreCallback(MainActivity mainActivity, long generation, int nextIndex,
                                   ArrayList songs) {
        this.activity = mainActivity;
        this.token = generation;
        this.index = nextIndex;
        this.queue = songs;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = this.activity;
        if (this.token == mainActivity.libraryGeneration) {
            ArrayList arrayList = this.queue;
            int size = arrayList.size();
            int i = this.index;
            // While entries remain from index onward, the next batch is requested and this run
            // ends. For example, with 250 songs and index 200 another batch starts at 200; with
            // index 250 the restore below runs instead.
            if (i < size) {
                mainActivity.appendLibraryBatch(arrayList, i, this.token);
                return;
            }
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("spot", Context.MODE_PRIVATE);
            String lastUri = sharedPreferences.getString("lastUri", "");
            long lastPosition = sharedPreferences.getLong("lastPosition", 0L);
            StringBuilder sb = new StringBuilder("finishNativeLibrary(");
            // quote wraps the saved URI in quotes and escapes it, so it forms a valid JavaScript
            // string literal in the call.
            sb.append(JSONObject.quote(lastUri));
            sb.append(",");
            // The stored position is divided by 1000 before being passed, so 95500 becomes 95.5.
            sb.append(lastPosition / 1000.0d);
            sb.append(")");
            mainActivity.webView.evaluateJavascript(sb.toString(), null);
            // The static instance is null when no service exists, so state is broadcast only when
            // there is one.
            PlaybackService playbackService = PlaybackService.instance;
            if (playbackService != null) {
                playbackService.broadcastState();
            }
        }
    }
}
