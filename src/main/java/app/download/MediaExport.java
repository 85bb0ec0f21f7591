package app.download;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;

/**
 * One blob transfer from the page, filled in by DownloadBridge. begin() sets requestedName (the
 * file name, else url), mimeHint (the type the page reports, else listenerMimeType, which holds the
 * MIME type the download listener was given) and totalBytes; the first chunk opens the output and
 * sets fileName (the final name) and mimeType (the detected type).
 */
public final class MediaExport {
    public final WebView webView; public final String id; public final String url; public final String listenerMimeType;

    public String requestedName; public String mimeHint; public String fileName; public String mimeType; public boolean finished; public long totalBytes; public long writtenBytes; public OutputStream outputStream; public Uri inputUri; public Uri outputUri; public File outputFile;

    public MediaExport(WebView webView, String id, String url, String listenerMimeType) { this.webView = webView; this.id = id; this.url = url; this.listenerMimeType = listenerMimeType; }
}
