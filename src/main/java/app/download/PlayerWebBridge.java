/*
 * Exposes preparing and failed to the page's script. Both calls arrive off the UI thread and are
 * re-posted to it as tasks that carry this bridge and its WebView.
 */
package app.download;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

public final class PlayerWebBridge {
	public final MainActivity activity;
 	public final WebView webView;

    public PlayerWebBridge(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void preparing() {
        this.activity.runOnUiThread(new DispatchTask(this, this.webView, 8));
    }

    @JavascriptInterface
    public void failed(int status) {
        // The page's status code travels inside the task built with id 1.
        this.activity.runOnUiThread(new ReplyTask(this, this.webView, status, 1));
    }
}
