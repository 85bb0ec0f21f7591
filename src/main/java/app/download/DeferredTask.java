/*
 * Packs one of three deferred jobs into a Runnable. The constructor used fixes kind, and run casts
 * the shared target, extra, path and payload fields back to the types that constructor took. Kind
 * 0 hands a playback snapshot to MainActivity.applyPlayback. Kind 1 saves a FLAC into the chosen
 * folder and reports the outcome to the page. Kind 2 starts PlaybackService in the foreground to
 * cast a track to a DLNA device.
 */
package app.download;

import android.content.Intent;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

import org.json.JSONObject;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final String path;
    public final Object payload;

    public DeferredTask(PlaybackService target, PlaybackSnapshot extra, String path, String payload) {
        this.kind = 0;
        this.target = target;
        this.extra = extra;
        this.path = path;
        this.payload = payload;
    }
    /**
     * Argument order differs from field meaning here: the fourth argument, stored in extra, is the
     * save request id echoed back to the page.
     */
    public DeferredTask(MainActivity target, String path, String payload, String extra) {
        this.kind = 1;
        this.target = target;
        this.path = path;
        this.payload = payload;
        this.extra = extra;
    }

    public DeferredTask(WebAppInterface target, String path, JSONObject extra, JSONObject payload) {
        this.kind = 2;
        this.target = target;
        this.path = path;
        this.extra = extra;
        this.payload = payload;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.applyPlayback((PlaybackService) target, (PlaybackSnapshot) extra, path, (String) payload); break;
            case 1: { MainActivity activity = (MainActivity) target;
                String saveRequestId = (String) extra;
                try {
                    FolderDownloads.saveFlacToFolder(activity, path, (String) payload);
                    // The page gets a script call with the quoted request id, a success flag and
                    // an empty message.
                    activity.sendToPage("garreTecDownloadResult259("
                            + JSONObject.quote(saveRequestId) + ",true,\"\")");
                } catch (Exception error) {
                    // Any failure in the save or the call above is reported with false and a
                    // message quoted so its quotes stay inside the script string.
                    activity.sendToPage("garreTecDownloadResult259("
                            + JSONObject.quote(saveRequestId) + ",false,"
                            + JSONObject.quote("No se pudo guardar en la carpeta elegida: "
                            + error.getMessage()) + ")");
                }
            } break;
            // Here payload is the receiver device and extra the track metadata; missing metadata
            // keys become empty strings through optString.
            default: { JSONObject device = (JSONObject) payload; JSONObject meta = (JSONObject) extra;
                MainActivity activity = ((WebAppInterface) target).activity;
                try {
                    activity.startForegroundService(new Intent(activity, PlaybackService.class)
                            .setAction("CAST").putExtra("uri", path)
                            .putExtra("title", meta.optString("title"))
                            .putExtra("artist", meta.optString("artist"))
                            .putExtra("album", meta.optString("album"))
                            .putExtra("device", device.toString()));
                    activity.sendToPage("routeMessage('Conectando al receptor DLNA\u2026','Connecting to DLNA receiver\u2026')");
                } catch (Exception e) {
                    activity.sendToPage("routeMessage('No se pudo iniciar la transmisi\u00f3n.','Unable to start streaming.')");
                }
            }
        }
    }
}
