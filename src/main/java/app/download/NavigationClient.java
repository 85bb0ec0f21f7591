/*
 * WebView client for three activities, selected by type 0, 1 or 2, that decides which navigations
 * stay inside the WebView and which are handed to other apps. Type 0 keeps one fixed HTTPS host in
 * place. Type 1 asks SpotYouTubeActivity281 which links are its own. Type 2 keeps SoundCloud pages
 * and also drives YouTubeActivity's progress bar and status text through page start, page finish
 * and main-frame errors. Returning false lets the WebView load the URL; returning true means the
 * client handled or blocked it.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garretec.app.SpotWebsiteActivity295;
import com.garretec.app.SpotYouTubeActivity281;
import com.garretec.app.YouTubeActivity;

public final class NavigationClient extends WebViewClient {
    public final Activity activity;
    public final int type;

    public NavigationClient(Activity activity, int type) {
        super();
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.type) {
            case 0:
                // Subframe navigations are never intercepted, so embedded frames load freely.
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                Uri url = webResourceRequest.getUrl();
                if (url != null) {
                    // Only this one host over HTTPS loads in place; scheme and host are compared
                    // ignoring case.
                    if ("https".equalsIgnoreCase(url.getScheme()) && "music-site.example".equalsIgnoreCase(url.getHost())) {
                        return false;
                    }
                    try {
                        String scheme = url.getScheme();
                        // Web, mail and phone links go to an external app. Any other scheme is
                        // dropped without action, yet both paths return true, so the main frame
                        // stays on its current page.
                        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
                            SpotWebsiteActivity295 spotWebsiteActivity295 = (SpotWebsiteActivity295) this.activity;
                            Intent intent = new Intent("android.intent.action.VIEW", url);
                            intent.addCategory("android.intent.category.BROWSABLE");
                            spotWebsiteActivity295.startActivity(intent);
                        }
                    } catch (Exception unused) {
                    }
                }
                // A null URL also reaches this line, which blocks the navigation.
                return true;
            case 1:
                Uri link = webResourceRequest.getUrl();
                SpotYouTubeActivity281 activity = (SpotYouTubeActivity281) this.activity;
                // Both overloads share this rule for type 1: links the activity recognizes load
                // here, and everything else is opened outside and blocked in the WebView.
                if (SpotYouTubeActivity281.isYouTubeUrl(activity, link)) {
                    return false;
                }
                SpotYouTubeActivity281.openExternally(activity, link);
                return true;
            default:
                Uri requestUrl = webResourceRequest.getUrl();
                String host = requestUrl.getHost();
                // The host must be the SoundCloud domain or one of its subdomains; the leading dot
                // in endsWith stops a host that merely ends in the same letters from matching.
                // Unlike type 0, the scheme and host are compared case-sensitively.
                if ("https".equals(requestUrl.getScheme()) && host != null && (host.equals("soundcloud.com") || host.endsWith(".soundcloud.com"))) {
                    return false;
                }
                // Other HTTPS main-frame links open outside. Subframe and non-HTTPS requests are
                // blocked silently, because true is returned for them as well.
                if (webResourceRequest.isForMainFrame() && "https".equals(requestUrl.getScheme())) {
                    try {
                        ((YouTubeActivity) this.activity).startActivity(new Intent("android.intent.action.VIEW", requestUrl));
                    } catch (Exception unused) {
                    }
                }
                return true;
        }
    }

    /**
     * This is the older string-based callback. Only type 1 overrides it; other types keep the
     * default.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        switch (this.type) {
            case 1:
                Uri parse = Uri.parse(str);
                SpotYouTubeActivity281 activity = (SpotYouTubeActivity281) this.activity;
                if (SpotYouTubeActivity281.isYouTubeUrl(activity, parse)) {
                    return false;
                }
                SpotYouTubeActivity281.openExternally(activity, parse);
                return true;
            default:
                return super.shouldOverrideUrlLoading(webView, str);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        switch (this.type) {
            case 0:
                if (str == null) {
                    return;
                }
                // Keep links that target a new window inside this WebView
                if (str.startsWith("https://music-site.example/")) {
                    webView.evaluateJavascript("document.querySelectorAll('a[target=\"_blank\"]').forEach(function(a){a.target='_self';});", null);
                    return;
                }
                return;
            // Type 2 hides the progress bar whenever a page finishes; onPageStarted shows it
            // again.
            case 2:
                ((YouTubeActivity) this.activity).progressBar.setVisibility(View.GONE);
                return;
            default:
                super.onPageFinished(webView, str);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        switch (this.type) {
            // Each new page clears any earlier error text and shows the bar.
            case 2:
                YouTubeActivity youTubeActivity = (YouTubeActivity) this.activity;
                youTubeActivity.statusText.setVisibility(View.GONE);
                youTubeActivity.progressBar.setVisibility(View.VISIBLE);
                return;
            default:
                super.onPageStarted(webView, str, bitmap);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.type) {
            case 2:
                // Only main-frame failures show the message. Failed subresources are ignored, so
                // one broken image does not replace the page with an error.
                if (webResourceRequest.isForMainFrame()) {
                    YouTubeActivity youTubeActivity = (YouTubeActivity) this.activity;
                    youTubeActivity.statusText.setText(youTubeActivity.english ? "SoundCloud could not load. Check your connection and press Search to retry." : "No se pudo cargar SoundCloud. Revisa internet y pulsa Buscar para reintentar.");
                    youTubeActivity.statusText.setVisibility(View.VISIBLE);
                    youTubeActivity.progressBar.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }
}
