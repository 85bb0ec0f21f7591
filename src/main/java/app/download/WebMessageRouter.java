package app.download;

import com.garretec.app.MainActivity;

import org.json.JSONObject;

public final class WebMessageRouter {
	public Object activity;

    public WebMessageRouter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void routeMessage2(String str, String str2) {
        MainActivity mainactivity = (MainActivity) this.activity;
        // Both strings go through JSONObject.quote, so quotes or newlines in them cannot break the
        // injected script call.
        mainactivity.sendToPage("routeMessage(" + JSONObject.quote(str) + "," + JSONObject.quote(str2) + ")");
    }

    public void pushState(String str) {
        // A state containing an "energy" key is still forwarded but is not stored as nativeState.
        if (!str.contains("\"energy\"")) {
            ((MainActivity) this.activity).nativeState = str;
        }
        MainActivity mainactivity = (MainActivity) this.activity;
        // Sent to the page only while the activity is resumed.
        if (mainactivity.resumed) {
            mainactivity.sendToPage("nativeState(" + str + ")");
        }
    }

    public WebMessageRouter() {
    }
}
