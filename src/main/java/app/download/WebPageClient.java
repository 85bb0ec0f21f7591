/*
 * WebView client for MainActivity with two roles selected by type. Type 0 serves the overlay
 * browser: it injects a fetch hook and a style sheet into the download site's pages, reports
 * main-frame failures in the overlay title, and lets only HTTPS and about links load. Any other
 * type runs the main player page: it starts background startup work once the page has loaded and
 * rebuilds the activity when the renderer process dies. Type 1 also serves bundled files and cover
 * images from a virtual local host.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.garretec.app.MainActivity;

import java.io.ByteArrayInputStream;

public final class WebPageClient extends WebViewClient {
    public final MainActivity activity;
    public final int type;

    public WebPageClient(MainActivity activity, int type) {
        super();
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        switch (this.type) {
            case 0:
                if (url == null) {
                    return;
                }
                // Hook fetch() to report download state and apply the local theme
                if (url.startsWith("https://flacdownloader.com/") || url.startsWith("https://www.flacdownloader.com/")) {
                    // The hook wraps window.fetch only once per page, guarded by a window flag.
                    // For POST requests to the download endpoints it reports preparing and
                    // failures to the page's SpotDownloadUI266 object, using status 0 for network
                    // errors; all other requests pass through untouched.
                    webView.evaluateJavascript("(function(){if(window.__spotDlHook266)return;window.__spotDlHook266=true;const oldFetch=window.fetch;window.fetch=function(input,init){try{const url=String((input&&input.url)||input||'');const method=String((init&&init.method)||(input&&input.method)||'GET').toUpperCase();const path=new URL(url,location.href).pathname;const music=method==='POST' && (/^\\/asset$/.test(path)||/^\\/tidal-asset$/.test(path)||/^\\/api\\/(qobuz|tidal)\\/queue$/.test(path));if(music)window.SpotDownloadUI266.preparing();const p=oldFetch.apply(this,arguments);if(music)return p.then(r=>{if(!r.ok)window.SpotDownloadUI266.failed(r.status);return r;},e=>{window.SpotDownloadUI266.failed(0);throw e;});return p;}catch(e){throw e;}};})();", null);
                    // The style element has a fixed id, so later page finishes do not add
                    // duplicate copies.
                    webView.evaluateJavascript("(function(){if(document.getElementById('spot266-local-theme'))return;const s=document.createElement('style');s.id='spot266-local-theme';s.textContent='body,#root{background-color:#101b2b!important}'+'button{border-radius:12px!important;transition:background-color .16s ease,color .16s ease}'+'button:focus-visible,a:focus-visible{outline:2px solid #4aa9ff!important;outline-offset:2px}'+'[style*=\"#050505\"]{background-color:#101b2b!important}';document.head.appendChild(s);})();", null);
                    return;
                }
                return;
            // Every non-zero type ends here. The page is marked ready before any startup task is
            // queued.
            default:
                MainActivity mainActivity = this.activity;
                mainActivity.webReady = true;
                // -1 is not a valid stream volume, so the stored value cannot match the current
                // level when notifyVolumeChange runs next.
                mainActivity.lastSystemVolume = -1;
                MainActivity.notifyVolumeChange(mainActivity);
                // Startup tasks 0 and 2 run on the background executor, while task 1 waits 1200 ms
                // on the main handler.
                this.activity.taskExecutor.execute(new StartupTask(this, 0));
                // The bluetooth setting defaults to true when it was never saved, and the boolean
                // is pasted straight into the JavaScript call, for example setBluetoothUI(true).
                this.activity.sendToPage("setBluetoothUI(" + this.activity.getSharedPreferences("spot", Context.MODE_PRIVATE).getBoolean("bluetooth", true) + ")");
                this.activity.mainHandler.postDelayed(new StartupTask(this, 1), 1200L);
                this.activity.taskExecutor.execute(new StartupTask(this, 2));
                return;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.type) {
            case 0:
                if (webResourceRequest.isForMainFrame()) {
                    TextView textView = this.activity.overlayTitle;
                    if (textView != null) {
                        textView.setText("Sin conexión. Pulsa ↻ para reintentar.");
                    }
                    return;
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.type) {
            case 0:
                String scheme = webResourceRequest.getUrl().getScheme();
                // Only HTTPS and about: URLs load in place. Every other scheme is blocked, with a
                // toast saying the link does not open inside the player.
                if ("https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
                    return false;
                }
                Toast.makeText(this.activity, "Este enlace no se abre dentro del reproductor.", Toast.LENGTH_SHORT).show();
                return true;
            default:
                // Any other type lets every URL load in place.
                return false;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.type) {
            case 1:
                MainActivity mainActivity = this.activity;
                // The dead WebView is detached, destroyed and cleared from the activity before
                // recreate, so nothing keeps using it. Returning true tells the system the app
                // handled the renderer loss, rather than letting the app be killed.
                mainActivity.webReady = false;
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                try {
                    webView.destroy();
                } catch (Exception unused) {
                }
                this.activity.webView = null;
                mainActivity.recreate();
                return true;
            default:
                return super.onRenderProcessGone(webView, renderProcessGoneDetail);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.type) {
            case 1:
                // Serve bundled assets and cover images from the virtual spot.local host
                Uri url = webResourceRequest.getUrl();
                boolean isHttps = "https".equals(url.getScheme());
                MainActivity mainActivity = this.activity;
                // Non-HTTPS requests skip the host check and get the empty response below. Unknown
                // paths on the local host, and any path whose loading throws, also end there.
                if (isHttps) {
                    if (!"spot.local".equals(url.getHost())) {
                        // null lets the WebView fetch any other HTTPS host from the network as
                        // usual.
                        return null;
                    }
                    try {
                        if ("/enhancements.js".equals(url.getPath())) {
                            return new WebResourceResponse("application/javascript", "UTF-8", mainActivity.getAssets().open("enhancements.js"));
                        }
                        if ("/enhancements.css".equals(url.getPath())) {
                            return new WebResourceResponse("text/css", "UTF-8", mainActivity.getAssets().open("enhancements.css"));
                        }
                        if ("/audio-com-art".equals(url.getPath())) {
                            // The uri query parameter selects the cover. The bytes come from
                            // EqualizerController and are served with no charset.
                            return new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(EqualizerController.getInstance(mainActivity).loadCover(url.getQueryParameter("uri"))));
                        }
                        if ("/cloud-cover".equals(url.getPath())) {
                            return new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(CloudCache.getInstance(mainActivity).loadCoverBytes(url.getQueryParameter("id"))));
                        }
                        if ("/artist-cover".equals(url.getPath())) {
                            return MainActivity.artistImageResponse(mainActivity, url);
                        }
                        if ("/index.html".equals(url.getPath())) {
                            return new WebResourceResponse("text/html", "UTF-8", mainActivity.getAssets().open("index.html"));
                        }
                        if ("/cover".equals(url.getPath())) {
                            return MainActivity.embeddedCoverResponse(mainActivity, url);
                        }
                    } catch (Exception unused) {
                    }
                }
                // Every request not answered above gets the response from emptyResponse instead of
                // null, so it never reaches the network.
                return MainActivity.emptyResponse();
            default:
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }
}
