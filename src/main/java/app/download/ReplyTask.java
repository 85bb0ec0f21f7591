/*
 * Runs three follow-up jobs selected by kind, with token carrying a request code or a reply token.
 * Kind 0 launches Android's consent prompt from a RecoverableSecurityException. Kind 1 starts a
 * discovery step when a WebView is on the flacdownloader site. The default kind runs a music
 * search and posts the JSON reply back through a MainTask on the UI thread.
 */
package app.download;

import android.app.RecoverableSecurityException;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplyTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object data;
    public final int token;

    public ReplyTask(Object owner, Object data, int token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.token = token;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                RecoverableSecurityException exception = (RecoverableSecurityException) data;
                MainActivity activity = (MainActivity) owner;
                try {
                    activity.startIntentSenderForResult(
                            SecurityHelper.getUserAction(exception).getActionIntent().getIntentSender(),
                            token, null, 0, 0, 0);
                } catch (Exception error) {
                    // The request code tells which pending operation to reset; any code other than
                    // RENAME_REQUEST is treated as a delete.
                    if (token == MainActivity.RENAME_REQUEST) {
                        activity.pendingRenameUri = "";
                        activity.pendingRenameTitle = "";
                    } else {
                        activity.pendingDeleteUri = "";
                        activity.pendingDeleteRecoverable = false;
                    }
                    activity.showStatus("No se pudo abrir la confirmaci\u00f3n de Android.",
                            "Unable to open Android confirmation.");
                }
                break;
            }
            case 1: {
                PlayerWebBridge webBridge = (PlayerWebBridge) owner;
                String url = ((WebView) data).getUrl();
                // Only https pages on the bare domain or the www host pass; other subdomains do
                // not.
                if (url != null && (url.startsWith("https://flacdownloader.com/")
                        || url.startsWith("https://www.flacdownloader.com/"))) {
                    DownloadDialogController controller = webBridge.activity.downloadDialog;
                    controller.runOnUiThread(new DiscoveryTask(controller, token, 2));
                }
                break;
            }
            default: {
                WebAppInterface webApp = (WebAppInterface) owner;
                JSONObject reply = new JSONObject();
                String query = (String) data;
                try {
                    String trimmed = query.trim();
                    // Queries are capped after trimming; for example, a 150-character query keeps
                    // its first 120 characters.
                    if (trimmed.length() > 120) trimmed = trimmed.substring(0, 120);
                    reply.put("token", token);
                    reply.put("query", trimmed);
                    // An empty query returns the top songs chart instead of a search.
                    if (trimmed.isEmpty()) {
                        reply.put("items", MusicUtils.fetchTopSongs());
                        reply.put("source", "music_chart");
                    } else {
                        JSONArray suggestions = MusicUtils.fetchSuggestions(trimmed);
                        reply.put("items", MusicUtils.searchSongs(trimmed, suggestions));
                        // Source records whether search results were guided by suggestions.
                        reply.put("source", suggestions.length() > 0 ? "google_suggestions_verified" : "music_catalog");
                    }
                } catch (Exception error) {
                    // On failure the reply still carries any token and query already set, plus an
                    // empty list and the exception's class name.
                    try {
                        reply.put("items", new JSONArray());
                        reply.put("error", "No se pudo consultar el cat\u00e1logo musical ("
                                + error.getClass().getSimpleName() + ")");
                    } catch (Exception ignored) {}
                }
                webApp.activity.runOnUiThread(new MainTask(webApp, reply.toString(), 8));
            }
        }
    }
}
