/*
 * WebView download listener whose behavior depends on type. For type 0 it passes HTTPS download
 * links from a SpotWebsiteActivity295 page to an external browsing app. For any other type it only
 * shows a short toast saying playback is online only, in English or Spanish depending on the
 * YouTubeActivity's language flag.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.garretec.app.SpotWebsiteActivity295;
import com.garretec.app.YouTubeActivity;

public final class DownloadHandler implements DownloadListener {
    public final Activity activity;
    public final int type;

    public DownloadHandler(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                      long contentLength) {
        Activity activity = this.activity;
        switch (this.type) {
            case 0:
                SpotWebsiteActivity295 spotWebsiteActivity295 = (SpotWebsiteActivity295) activity;
                // Hand secure downloads to an external browser
                try {
                    Uri parse = Uri.parse(url);
                    // Non-HTTPS links are dropped silently, and nothing is downloaded inside the
                    // WebView itself.
                    if ("https".equalsIgnoreCase(parse.getScheme())) {
                        Intent intent = new Intent("android.intent.action.VIEW", parse);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        spotWebsiteActivity295.startActivity(intent);
                    }
                } catch (Exception unused) {
                }
                return;
            default:
                YouTubeActivity youTubeActivity = (YouTubeActivity) activity;
                Toast.makeText(youTubeActivity, youTubeActivity.english ? "Online playback only" : "Solo reproducción online", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
