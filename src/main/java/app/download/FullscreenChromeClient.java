/*
 * Chrome client shared by three activities, with type selecting which one: 0 casts to
 * SpotWebsiteActivity295, 1 to SpotYouTubeActivity281 and 2 to YouTubeActivity. It feeds page
 * progress into the activity's progress bar. For types 1 and 2 it also moves a page's full-screen
 * video view into the activity's root layout, storing the view and its callback on the activity so
 * the activity's hideCustomView can undo it. Any callback a type does not handle goes to the
 * default WebChromeClient behavior.
 */
package app.download;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garretec.app.SpotWebsiteActivity295;
import com.garretec.app.SpotYouTubeActivity281;
import com.garretec.app.YouTubeActivity;

public final class FullscreenChromeClient extends WebChromeClient {
    public final Activity activity;
    public final int type;

    public FullscreenChromeClient(Activity activity, int type) {
        super();
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onHideCustomView() {
        // Types 1 and 2 hand hiding to the activity, which holds the view and callback stored in
        // onShowCustomView. Type 0 keeps the default behavior.
        switch (this.type) {
            case 1:
                ((SpotYouTubeActivity281) this.activity).hideCustomView();
                return;
            case 2:
                ((YouTubeActivity) this.activity).hideCustomView();
                return;
            default:
                super.onHideCustomView();
                return;
        }
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        switch (this.type) {
            case 0:
                SpotWebsiteActivity295 spotWebsiteActivity295 = (SpotWebsiteActivity295) this.activity;
                spotWebsiteActivity295.progressBar.setProgress(progress);
                // The bar disappears at 100 percent and comes back for any lower value.
                spotWebsiteActivity295.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
                return;
            // Type 2 updates the bar's value but leaves its visibility untouched here.
            case 2:
                ((YouTubeActivity) this.activity).progressBar.setProgress(progress);
                return;
            // Type 1 falls through to here, so SpotYouTubeActivity281 gets no progress updates
            // from this client.
            default:
                super.onProgressChanged(webView, progress);
                return;
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        switch (this.type) {
            case 1:
                SpotYouTubeActivity281 spotYouTubeActivity281 = (SpotYouTubeActivity281) this.activity;
                // Only one custom view is shown at a time. If one is already shown, the new
                // request is refused at once by telling the page it was hidden.
                if (spotYouTubeActivity281.customView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                } else {
                    spotYouTubeActivity281.customView = view;
                    spotYouTubeActivity281.customViewCallback = customViewCallback;
                    // The normal content is hidden and the video view fills the root layout.
                    spotYouTubeActivity281.contentLayout.setVisibility(View.GONE);
                    spotYouTubeActivity281.rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // The window full-screen flag hides the status bar. Type 2 below leaves the
                    // window flags unchanged.
                    spotYouTubeActivity281.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
            case 2:
                // Nothing here removes the view or shows contentLayout again. That is left to the
                // activity's hideCustomView, which is reached through onHideCustomView.
                YouTubeActivity youTubeActivity = (YouTubeActivity) this.activity;
                if (youTubeActivity.customView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                } else {
                    youTubeActivity.customView = view;
                    youTubeActivity.customViewCallback = customViewCallback;
                    youTubeActivity.contentLayout.setVisibility(View.GONE);
                    youTubeActivity.rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    return;
                }
            default:
                super.onShowCustomView(view, customViewCallback);
                return;
        }
    }
}
