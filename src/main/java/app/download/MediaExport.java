package app.download;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;

/**
 * One blob transfer from the page, filled in by DownloadBridge. begin() sets title (the file name,
 * else url), artist (the type the page reports, else userAgent, which holds the MIME type the
 * download listener was given) and totalBytes; the first chunk opens the output and sets album
 * (the final name) and coverUrl (the detected type).
 */
public final class MediaExport {
    public final WebView webView; public final String id; public final String url; public final String userAgent;

    public String title; public String artist; public String album; public String coverUrl; public boolean finished; public long totalBytes; public long writtenBytes; public OutputStream outputStream; public Uri inputUri; public Uri outputUri; public File outputFile;

    public MediaExport(WebView webView, String id, String url, String userAgent) { this.webView = webView; this.id = id; this.url = url; this.userAgent = userAgent; }
}
