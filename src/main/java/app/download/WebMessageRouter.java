/*
 * Sends bilingual messages and native state snapshots to the page through MainActivity.sendToPage.
 */
package app.download;

import com.garretec.app.MainActivity;

import org.json.JSONObject;

public final class WebMessageRouter {
	public MainActivity activity;

    public WebMessageRouter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void routeMessage(String messageEs, String messageEn) {
        // JSONObject.quote turns both texts into quoted, escaped literals, so quotes or newlines
        // in them cannot break the script.
        activity.sendToPage("routeMessage(" + JSONObject.quote(messageEs) + "," + JSONObject.quote(messageEn) + ")");
    }

    public void pushState(String state) {
        // A state containing an energy key is sent but not kept as nativeState. Any other state is
        // stored even while the activity is paused, and it is sent only when the activity is
        // resumed.
        if (!state.contains("\"energy\"")) {
            this.activity.nativeState = state;
        }
        if (activity.resumed) {
            activity.sendToPage("nativeState(" + state + ")");
        }
    }

    public WebMessageRouter() {
    }
}
