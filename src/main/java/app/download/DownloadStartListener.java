package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Downloads from the download site. A blob: file is read by the page in 48 KiB pieces and handed
 * to SpotBlob263 (begin, chunk, finish, or fail); an https file on the site's host goes to
 * DownloadManager, which pollDownload follows into the dialog. Other URLs are ignored.
 */
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final WebView webView;

    public DownloadStartListener(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (url.startsWith("blob:")) {
            DownloadBridge tracker = activity.downloadBridge;
            MediaExport export = new MediaExport(webView, UUID.randomUUID().toString(), url, mimetype);
            // One transfer at a time: an unfinished older one is discarded.
            synchronized (tracker.lock) {
                if (tracker.session != null) tracker.discardDownload(tracker.session);
                tracker.session = export;
            }
            webView.evaluateJavascript("(function(){var id=" + JSONObject.quote(export.id) + ",n=" + JSONObject.quote(name)
                    + ";fetch(" + JSONObject.quote(url) + ").then(function(r){return r.blob();}).then(function(b){"
                    + "if(!SpotBlob263.begin(id,n,b.type||'',b.size))throw new Error('begin');var o=0;"
                    + "function next(){if(o>=b.size){SpotBlob263.finish(id);return;}var f=new FileReader();"
                    + "f.onload=function(){var s=String(f.result);if(SpotBlob263.chunk(id,s.substring(s.indexOf(',')+1))){o+=49152;next();}};"
                    + "f.onerror=function(){SpotBlob263.fail(id,'read');};f.readAsDataURL(b.slice(o,o+49152));}next();"
                    + "}).catch(function(e){SpotBlob263.fail(id,String(e));});})();", null);
            return;
        }
        if (!DownloadBridge.isDownloaderUrl(url)) return;
        DownloadDialogController dialog = activity.downloadDialog;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.addRequestHeader("User-Agent", userAgent);
            // The site's session cookie lets DownloadManager fetch what the page was given.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DownloadBridge.sanitizeFileName(name));
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = manager.enqueue(request);
            activity.downloadManager = manager;
            activity.downloadId = id;
            activity.downloadPollCount = 0;
            dialog.runOnUiThread(new ProgressTask(dialog, 0, 0));
            activity.uiHandler.post(new DelayedTask(activity, id, 0));
        } catch (Exception e) {
            dialog.showError("Android no pudo iniciar la descarga.");
        }
    }
}
