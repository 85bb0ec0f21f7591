/*
 * Runs one startup step, chosen by taskId, for the activity behind a WebPageClient. Id 0 restores
 * the saved song library from library.json and sends it to the page. Id 1 makes a one-time runtime
 * permission request. Any other id pushes cloud cache state, the cached chart and the current
 * transfer state to the page. Each step reports through MainActivity methods and returns without
 * keeping state of its own.
 */
package app.download;

import android.content.Context;
import android.os.Build;

import com.garretec.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StartupTask implements Runnable {
   	public final int taskId;
 	public final WebPageClient owner;

    public StartupTask(WebPageClient owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch(this.taskId) {
            case 0:
                MainActivity mainActivity = this.owner.activity;
                try {
                    File file = new File(mainActivity.getFilesDir(), "library.json");
                    boolean exists = file.exists();
                    LinkedHashMap library = mainActivity.songLibrary;
                    if (exists) {
                        // readLimited caps the read at 20000000, and the whole file is parsed as
                        // one JSON array; any read or parse error jumps to the catch.
                        JSONArray entries = new JSONArray(new String(MainActivity.readLimited(new FileInputStream(file), 20000000), StandardCharsets.UTF_8));
                        for (int i = 0; i < entries.length(); i = i + 1) {
                            JSONObject entry = entries.getJSONObject(i);
                            String uri = entry.optString("uri");
                            if (uri.startsWith("content://") && !MainActivity.isRecording(entry)) {
                                library.put(uri, entry);
                                mainActivity.nativeUris.add(uri);
                            }
                        }
                    }
                    // Genres are applied and the library is sent even when the file does not
                    // exist, so the page still receives the library, possibly empty.
                    mainActivity.applyGenres(library);
                    mainActivity.sendLibrary();
                    return;
                } catch (Exception e) {
                    // An error midway leaves the entries already added in songLibrary, but the
                    // library is not sent.
                    mainActivity.showStatus("Biblioteca guardada no disponible. Vuelve a abrir Pandora.", "Saved library unavailable. Open Pandora again.");
                    return;
                }
            case 1:
                MainActivity activity = this.owner.activity;
                int sdk = Build.VERSION.SDK_INT;
                // Skipped while another request is pending or once the flag is stored; the flag is
                // written before requesting, so this prompt runs at most once even if the user
                // dismisses it.
                if (activity.permissionRequestInFlight || activity.getSharedPreferences("spot", Context.MODE_PRIVATE).getBoolean("startupPermissions18", false)) {
                    return;
                }
                activity.getSharedPreferences("spot", Context.MODE_PRIVATE).edit().putBoolean("startupPermissions18", true).apply();
                ArrayList permissions = new ArrayList();
                permissions.add(MainActivity.readAudioPermission());
                // BLUETOOTH_CONNECT exists from API 31 and POST_NOTIFICATIONS from API 33, so
                // older devices ask only for audio read access.
                if (sdk >= Build.VERSION_CODES.S) {
                    permissions.add("android.permission.BLUETOOTH_CONNECT");
                }
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }
                // Entries the predicate accepts are removed; if none remain, the request is
                // skipped and permissionRequestInFlight stays false.
                permissions.removeIf(new PermissionPredicate(activity));
                if (permissions.isEmpty()) {
                    return;
                }
                activity.permissionRequestInFlight = true;
                activity.requestPermissions((String[]) permissions.toArray(new String[0]), MainActivity.MUSIC_PERMISSION_RETRY_REQUEST);
                return;
            default:
                // getInstance runs first so the cloud cache exists before its state is pushed.
                CloudCache.getInstance(this.owner.activity);
                CloudCache.pushStateToActivity();
                this.owner.activity.sendToPage("receiveChart(" + CoverStore.readChartCache(this.owner.activity) + ",'cached')");
                Context context = this.owner.activity;
                JSONObject transferState;
                // A live transfer in CachedJson, marked by a phase key, takes priority over the
                // saved queue.
                if (CachedJson.json.has("phase")) {
                    transferState = CachedJson.json;
                } else {
                    // No live transfer: describe the first entry of the saved queue
                    JSONObject saved;
                    try {
                        // Any read or parse failure gives an empty object, which has no queue and
                        // leads to an empty state.
                        saved = CloudCache.readJsonFile(new File(context.getFilesDir(), "transfers.json"), 6000000);
                    } catch (Exception e) {
                        saved = new JSONObject();
                    }
                    JSONArray queue = saved.optJSONArray("queue");
                    if (queue != null && queue.length() != 0) {
                        try {
                            JSONObject first = queue.getJSONObject(0);
                            // Example: a saved object with paused false, done 1 and a queue of 3
                            // but no total gives phase waiting, done 1, total 3. bytes is the
                            // length of the matching .part file in offlineDir, which File.length
                            // reports as 0 if the file is absent.
                            transferState = new JSONObject().put("phase", !saved.optBoolean("paused") ? "waiting" : "paused")
                                    .put("title", first.optString("title")).put("done", saved.optInt("done"))
                                    .put("total", saved.optInt("total", queue.length()))
                                    .put("bytes", new File(CloudCache.getInstance(context).offlineDir, first.optString("sha256") + ".part").length())
                                    .put("size", first.optLong("size"));
                        } catch (Exception e) {
                            transferState = new JSONObject();
                        }
                    } else {
                        transferState = new JSONObject();
                    }
                }
                String message = "transferState(" + transferState + ")";
                this.owner.activity.sendToPage(message);
                return;
        }
    }
}
