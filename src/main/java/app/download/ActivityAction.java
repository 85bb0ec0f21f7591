package app.download;

import android.webkit.WebView;

import com.garretec.app.SpotYouTubeActivity281;

/**
 * One runnable class covers several actions on the same player activity, and type picks which one
 * runs.
 */
public final class ActivityAction implements Runnable {
    public final SpotYouTubeActivity281 activity;
    public final int type;

    public ActivityAction(SpotYouTubeActivity281 spotYouTubeActivity281, int i) {
        this.type = i;
        this.activity = spotYouTubeActivity281;
    }

    @Override
    public final void run() {
        SpotYouTubeActivity281 spotYouTubeActivity281 = this.activity;
        switch (this.type) {
            case 0:
                WebView webView = spotYouTubeActivity281.webView;
                // Back moves through the page history first. The activity closes only when there
                // is no history or no WebView.
                if (webView != null && webView.canGoBack()) {
                    spotYouTubeActivity281.webView.goBack();
                    return;
                } else {
                    spotYouTubeActivity281.finish();
                    return;
                }
            case 1:
                WebView webView2 = spotYouTubeActivity281.webView;
                // The reload is skipped once the WebView is gone.
                if (webView2 != null) {
                    webView2.reload();
                    return;
                }
                return;
            case 2:
                spotYouTubeActivity281.finish();
                return;
            case 3:
                spotYouTubeActivity281.performSearch();
                return;
            default:
                // Any other type asks the content layout to apply window insets again.
                spotYouTubeActivity281.contentLayout.requestApplyInsets();
                return;
        }
    }
}
