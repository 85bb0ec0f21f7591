package app.download;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.download.SecurityHelper;

/** Receives a download from the page in base64 chunks and writes it to Downloads or the chosen folder. */
public final class DownloadBridge {
    public final MainActivity activity;
    public final DownloadDialogController dialog;
    public final Object lock = new Object();
    public MediaExport session;

    public DownloadBridge(MainActivity activity, DownloadDialogController dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /** Replaces empty or reserved names with a generated one and limits the length to 135 characters. */
    public static String sanitizeFileName(String name) {
        String clean = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (clean.length() > 135) clean = clean.substring(0, 135);
        if (!clean.isEmpty() && !clean.equals(".") && !clean.equals("..") && !clean.equalsIgnoreCase("download")) {
            return clean;
        }
        return "SpotSong_" + System.currentTimeMillis();
    }

    /** Whether the bytes starting at offset match the given signature. */
    public static boolean matchesAt(int offset, String signature, byte[] data) {
        if (data.length < signature.length() + offset) return false;
        for (int i = 0; i < signature.length(); i++) {
            if ((data[offset + i] & 0xFF) != (signature.charAt(i) & 0xFF)) return false;
        }
        return true;
    }

    /** Whether the URL is an https address on flacdownloader.com or one of its subdomains. */
    public static boolean isDownloaderUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if ("https".equalsIgnoreCase(uri.getScheme()) && host != null) {
                return host.equalsIgnoreCase("flacdownloader.com")
                        || host.toLowerCase(Locale.ROOT).endsWith(".flacdownloader.com");
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Discards the current transfer if it belongs to the given WebView. */
    public final void detachWebView(WebView webView) {
        synchronized (lock) {
            if (session != null && session.webView == webView) {
                MediaExport discarded = session;
                session = null;
                discardDownload(discarded);
            }
        }
    }

    @JavascriptInterface
    public boolean begin(String id, String title, String mimeType, double totalBytes) {
        synchronized (lock) {
            MediaExport current = session;
            if (current == null || !current.id.equals(id) || current.finished ||
                    Double.isNaN(totalBytes) || totalBytes <= 0 || totalBytes > 768d * 1024d * 1024d ||
                    totalBytes != Math.rint(totalBytes)) return false;
            current.requestedName = sanitizeFileName(title == null || title.trim().isEmpty() ? current.url : title);
            current.mimeHint = mimeType == null || mimeType.trim().isEmpty() ? current.listenerMimeType : mimeType;
            current.totalBytes = (long) totalBytes;
            current.finished = true;
            return true;
        }
    }

    public final void openOutput(MediaExport export, byte[] firstChunk) throws IOException {
        String mime;
        if (matchesAt(0, "fLaC", firstChunk)) {
            mime = "audio/flac";
        } else if (matchesAt(0, "ID3", firstChunk)) {
            mime = "audio/mpeg";
        } else if (firstChunk.length >= 2 && (firstChunk[0] & 0xFF) == 0xFF &&
                (firstChunk[1] & 0xE0) == 0xE0 && (firstChunk[1] & 0x18) != 0x08) {
            mime = "audio/mpeg";
        } else if (matchesAt(0, "OggS", firstChunk)) {
            mime = "audio/ogg";
        } else if (matchesAt(0, "RIFF", firstChunk) && matchesAt(8, "WAVE", firstChunk)) {
            mime = "audio/wav";
        } else if (firstChunk.length >= 12 && matchesAt(4, "ftyp", firstChunk)) {
            mime = "audio/mp4";
        } else if (matchesAt(0, "PK\u0003\u0004", firstChunk) || matchesAt(0, "PK\u0005\u0006", firstChunk)) {
            mime = "application/zip";
        } else if (firstChunk.length > 0) {
            // Markup or JSON at the start means the site answered with a page instead of audio
            String head = new String(firstChunk, 0, Math.min(firstChunk.length, 64), StandardCharsets.UTF_8)
                    .trim().toLowerCase(Locale.ROOT);
            mime = head.startsWith("<!doctype") || head.startsWith("<html") || head.startsWith("<?xml") ||
                    head.startsWith("{\"error\"") || head.startsWith("{\"message\"") ? "invalid" : "unknown";
        } else {
            mime = "unknown";
        }
        if ("invalid".equals(mime)) throw new IOException("El sitio devolvi\u00f3 una p\u00e1gina, no audio");
        if ("unknown".equals(mime)) {
            String hinted = export.mimeHint;
            String lowerTitle = export.requestedName.toLowerCase(Locale.ROOT);
            if (lowerTitle.endsWith(".flac")) mime = "audio/flac";
            else if (lowerTitle.endsWith(".mp3")) mime = "audio/mpeg";
            else if (lowerTitle.endsWith(".m4a")) mime = "audio/mp4";
            else if (lowerTitle.endsWith(".ogg")) mime = "audio/ogg";
            else if (lowerTitle.endsWith(".wav")) mime = "audio/wav";
            else if (lowerTitle.endsWith(".zip")) mime = "application/zip";
            else {
                mime = "application/octet-stream";
                if (hinted != null && !hinted.isEmpty() && !hinted.equals("application/octet-stream")) mime = hinted;
            }
            if (!mime.startsWith("audio/") && !mime.equals("application/zip")) {
                throw new IOException("El archivo no tiene formato de audio reconocible");
            }
        }
        String fileName = sanitizeFileName(export.requestedName);
        String baseMime = mime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        String extension;
        switch (baseMime) {
            case "application/x-zip-compressed":
            case "application/zip":
                extension = ".zip";
                break;
            case "audio/x-flac":
            case "audio/flac":
                extension = ".flac";
                break;
            case "audio/x-m4a":
            case "audio/mp4":
                extension = ".m4a";
                break;
            case "audio/x-wav":
            case "audio/wav":
                extension = ".wav";
                break;
            case "audio/aac":
                extension = ".aac";
                break;
            case "audio/mp3":
            case "audio/mpeg":
                extension = ".mp3";
                break;
            case "audio/ogg":
                extension = ".ogg";
                break;
            case "audio/opus":
                extension = ".opus";
                break;
            default:
                extension = ".bin";
                break;
        }
        if (!extension.equals(".bin") && !fileName.toLowerCase(Locale.ROOT).endsWith(extension)) {
            if (fileName.matches("(?is).*\\.(mp3|flac|m4a|ogg|wav|aac|opus|zip|bin)$")) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            fileName = SecurityHelper.withExtension(fileName, extension);
        }
        if (!fileName.matches("(?is).*\\.(flac|mp3|m4a|ogg|wav|aac|opus|zip)$")) {
            throw new IOException("Extensi\u00f3n de m\u00fasica no compatible");
        }
        export.fileName = fileName;
        export.mimeType = mime;
        if (FolderDownloads.hasCustomFolder(activity)) {
            export.inputUri = FolderDownloads.createFileInFolder(activity, fileName, mime);
            export.outputStream = activity.getContentResolver().openOutputStream(export.inputUri, "w");
            if (export.outputStream == null) throw new IOException("Android no permiti\u00f3 escribir en la carpeta elegida");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = activity.getContentResolver();
            export.outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (export.outputUri == null) throw new IOException("Android no pudo crear la descarga p\u00fablica");
            export.outputStream = resolver.openOutputStream(export.outputUri, "w");
        } else {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw new IOException("Otorga permiso de almacenamiento para guardar en Descargas");
            }
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No se pudo abrir la carpeta Descargas");
            File output = new File(directory, fileName);
            for (int i = 1; output.exists() && i < 1000; i++) {
                int dot = fileName.lastIndexOf('.');
                String base = dot > 0 ? fileName.substring(0, dot) : fileName;
                String suffix = dot > 0 ? fileName.substring(dot) : "";
                output = new File(directory, base + " (" + i + ")" + suffix);
            }
            export.outputFile = output;
            export.outputStream = new FileOutputStream(output);
        }
        if (export.outputStream == null) throw new IOException("Android denegó el acceso a Descargas");
    }

    @JavascriptInterface
    public boolean chunk(String id, String base64Data) {
        synchronized (lock) {
            MediaExport current = session;
            if (current == null || !current.id.equals(id) || !current.finished ||
                    base64Data == null || base64Data.length() > 128 * 1024) return false;
            try {
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                if (data.length == 0 || data.length > 64 * 1024 || current.writtenBytes + data.length > current.totalBytes) {
                    throw new IOException("Tamaño incorrecto");
                }
                if (current.outputStream == null) openOutput(current, data);
                current.outputStream.write(data);
                current.writtenBytes += data.length;
                long total = current.totalBytes;
                long written = current.writtenBytes;
                if (written == total || written % (256 * 1024) < data.length) {
                    dialog.runOnUiThread(new ProgressTask(dialog, total, written));
                }
                return true;
            } catch (Exception error) {
                discardDownload(current);
                session = null;
                dialog.showError("No se guardó la descarga: " + error.getMessage());
                return false;
            }
        }
    }

    @JavascriptInterface
    public void fail(String id, String reason) {
        synchronized (lock) {
            if (session != null && session.id.equals(id)) {
                MediaExport partial = session;
                session = null;
                discardDownload(partial);
                dialog.showError("La descarga no terminó. Comprueba la conexión e inténtalo nuevamente.");
            }
        }
    }

    public final void discardDownload(MediaExport export) {
        try { if (export.outputStream != null) export.outputStream.close(); } catch (Exception ignored) {}
        export.outputStream = null;
        if (export.inputUri != null) {
            try { DocumentsContract.deleteDocument(activity.getContentResolver(), export.inputUri); }
            catch (Exception ignored) {}
        }
        if (export.outputUri != null) {
            try { activity.getContentResolver().delete(export.outputUri, null, null); }
            catch (Exception ignored) {}
        }
        if (export.outputFile != null) {
            try { export.outputFile.delete(); }
            catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public boolean finish(String id) {
        synchronized (lock) {
            MediaExport done = session;
            if (done == null || !done.id.equals(id) || !done.finished || done.outputStream == null ||
                    done.writtenBytes != done.totalBytes) return false;
            try {
                done.outputStream.flush();
                done.outputStream.close();
                done.outputStream = null;
                Uri source = done.inputUri != null ? done.inputUri : done.outputUri;
                String secureName = CoverStore.buildTrackName(activity, source, done.outputFile, done.fileName, done.mimeType);
                if (!secureName.equals(done.fileName)) {
                    try {
                        if (done.inputUri != null) {
                            Uri renamed = DocumentsContract.renameDocument(activity.getContentResolver(), done.inputUri, secureName);
                            if (renamed != null) { done.inputUri = renamed; done.fileName = secureName; }
                        } else if (done.outputUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Audio.Media.DISPLAY_NAME, secureName);
                            if (activity.getContentResolver().update(done.outputUri, values, null, null) > 0) {
                                done.fileName = secureName;
                            }
                        } else if (done.outputFile != null) {
                            File directory = done.outputFile.getParentFile();
                            File renamed = new File(directory, secureName);
                            int dot = secureName.lastIndexOf('.');
                            for (int i = 1; renamed.exists() && i < 999; i++) {
                                renamed = new File(directory, secureName.substring(0, dot) + " (" + i + ")" + secureName.substring(dot));
                            }
                            if (!renamed.exists() && done.outputFile.renameTo(renamed)) {
                                done.outputFile = renamed;
                                done.fileName = renamed.getName();
                            }
                        }
                    } catch (Exception ignored) {
                        // Keep the successfully downloaded file even when a provider resists renaming.
                    }
                }
                if (done.outputUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    if (activity.getContentResolver().update(done.outputUri, values, null, null) < 1) {
                        throw new IOException("Android no publicó el archivo en Descargas");
                    }
                    try {
                        String publicPath = null;
                        try (Cursor cursor = activity.getContentResolver().query(
                                done.outputUri,
                                new String[]{MediaStore.MediaColumns.DATA},
                                null,
                                null,
                                null)) {
                            if (cursor != null && cursor.moveToFirst()) publicPath = cursor.getString(0);
                        }
                        if (publicPath != null && !publicPath.isEmpty()) {
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{publicPath}, new String[]{done.mimeType}, null);
                        }
                    } catch (Exception ignored) {}
                }
                if (done.outputFile != null) {
                    if (!done.outputFile.isFile() || done.outputFile.length() != done.totalBytes) {
                        throw new IOException("El archivo guardado está incompleto");
                    }
                    MediaScannerConnection.scanFile(activity,
                            new String[]{done.outputFile.getAbsolutePath()}, new String[]{done.mimeType}, null);
                }
                session = null;
                dialog.runOnUiThread(new DownloadStateTask(dialog, 0));
                return true;
            } catch (Exception error) {
                discardDownload(done);
                session = null;
                dialog.showError("No se pudo completar la descarga en Descargas: " + error.getMessage());
                return false;
            }
        }
    }
}
