/*
 * Chrome client for MainActivity that, for type 0, manages a stack of popup WebViews in the
 * overlay, shows load progress in the overlay title and routes file picker requests. New windows
 * opened by user gestures are created through createWebView, appended to webViewStack and attached
 * to overlayLayout, while the opener is hidden. Close requests from pages go to closeWebView. At
 * most one file chooser callback is kept, in the activity's fileChooserCallback.
 */
package app.download;

import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garretec.app.MainActivity;

public final class TabChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final int type;

    public TabChromeClient(MainActivity activity, int type) {
        super();
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView webView) {
        switch (this.type) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The bottom WebView is never closed this way: with a single entry in the stack,
                // the request is ignored.
                if (mainActivity.webViewStack.size() > 1) {
                    mainActivity.closeWebView(webView);
                    return;
                }
                return;
            default:
                super.onCloseWindow(webView);
                return;
        }
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        switch (this.type) {
            case 0:
                // Only user-initiated popups, at most three stacked WebViews
                if (isUserGesture) {
                    MainActivity mainActivity = this.activity;
                    // With three WebViews already stacked, or no overlay layout, the popup is
                    // refused and the page gets no new window. For example, the base view plus two
                    // popups gives size 3, which blocks a third popup.
                    if (mainActivity.webViewStack.size() < 3 && mainActivity.overlayLayout != null) {
                        WebView popup = mainActivity.createWebView();
                        // The opener is hidden but stays in the stack and the layout, so it keeps
                        // its page.
                        webView.setVisibility(View.GONE);
                        mainActivity.webViewStack.addLast(popup);
                        // Height 0 with weight 1 makes the popup take the remaining vertical space
                        // of the linear overlay.
                        mainActivity.overlayLayout.addView(popup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                        ((WebView.WebViewTransport) message.obj).setWebView(popup);
                        // The transport carries the new WebView back to the requesting page.
                        // Sending the message completes the window opening, and returning true
                        // tells WebView that a window was created.
                        message.sendToTarget();
                        return true;
                    }
                    return false;
                }
                return false;
            default:
                return super.onCreateWindow(webView, isDialog, isUserGesture, message);
        }
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        switch (this.type) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Only the top WebView in the stack updates the title, so a hidden opener still
                // loading underneath cannot overwrite it.
                if (mainActivity.overlayTitle != null && mainActivity.webViewStack.peekLast() == webView) {
                    mainActivity.overlayTitle.setText(newProgress < 100 ? "Spot Song · Cargando " + newProgress + "%" : "Spot Song · Servicio externo");
                    return;
                }
                return;
            default:
                super.onProgressChanged(webView, newProgress);
                return;
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        switch (this.type) {
            case 0:
                MainActivity mainActivity = this.activity;
                // An earlier pending request is answered with null first, so that page's chooser
                // ends as cancelled before the new callback replaces it.
                ValueCallback previousCallback = mainActivity.fileChooserCallback;
                if (previousCallback != null) {
                    previousCallback.onReceiveValue(null);
                }
                mainActivity.fileChooserCallback = valueCallback;
                try {
                    mainActivity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.WEB_FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception unused) {
                    valueCallback.onReceiveValue(null);
                    mainActivity.fileChooserCallback = null;
                    return true;
                }
            // Other types run the same steps as type 0.
            default:
                ValueCallback previous = activity.fileChooserCallback;
                if (previous != null) {
                    previous.onReceiveValue(null);
                }
                activity.fileChooserCallback = valueCallback;
                try {
                    activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.WEB_FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception unused) {
                    valueCallback.onReceiveValue(null);
                    activity.fileChooserCallback = null;
                    return true;
                }
        }
    }
}
