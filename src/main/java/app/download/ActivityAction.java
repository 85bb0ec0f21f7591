/*
 * Runnable that performs one of five actions on a SpotYouTubeActivity281, chosen by the integer
 * type given at construction: back navigation, reload, finishing the activity, searching, or
 * asking for window insets again. The activity's webView can be null, so the back and reload paths
 * check it before using it.
 */
package app.download;

import android.webkit.WebView;

import com.garretec.app.SpotYouTubeActivity281;

public final class ActivityAction implements Runnable {
    public final SpotYouTubeActivity281 activity;
    public final int type;

    public ActivityAction(SpotYouTubeActivity281 activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SpotYouTubeActivity281 activity = this.activity;
        switch (this.type) {
            // Back first goes through the WebView history. Only when there is no earlier page, or
            // no WebView at all, does the activity finish.
            case 0:
                WebView webView = activity.webView;
                if (webView != null && webView.canGoBack()) {
                    activity.webView.goBack();
                    return;
                } else {
                    activity.finish();
                    return;
                }
            case 1:
                WebView webView2 = activity.webView;
                if (webView2 != null) {
                    webView2.reload();
                    return;
                }
                return;
            case 2:
                activity.finish();
                return;
            case 3:
                activity.performSearch();
                return;
            // Any type above 3 lands here, so an unexpected value requests insets again instead of
            // failing.
            default:
                activity.contentLayout.requestApplyInsets();
                return;
        }
    }
}
