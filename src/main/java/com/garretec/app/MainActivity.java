/*
 * Hosts a local web player page in a full-screen WebView and carries out the native work that page
 * asks for: scanning and editing the music library, downloads, cover and artist images, location
 * and volume reporting. Page-to-native calls arrive through the JavaScript interfaces and message
 * routers set up in onCreate. Native-to-page results go back as JavaScript strings through
 * sendToPage, which runs on the UI thread. Slow file, network and MediaStore work goes to
 * single-thread executors. Actions that need a system prompt store their inputs in pending fields
 * first, and onActivityResult or onRequestPermissionsResult copies and clears those fields when
 * the prompt returns. The song library lives in songLibrary with its playable uris in nativeUris,
 * and saveLibrary persists it to library.json.
 */
package com.garretec.app;

import app.download.ActivityTask;
import app.download.ArtistImageCache;
import app.download.ArtistMatchComparator;
import app.download.ArtistPortraitLoader;
import app.download.CloudCache;
import app.download.CloudException;
import app.download.CoverSaveRequest;
import app.download.CoverStore;
import app.download.CrashLogHandler;
import app.download.DeferredTask;
import app.download.DelayedTask;
import app.download.DelegatingClickListener;
import app.download.DeviceScanner;
import app.download.DispatchTask;
import app.download.DownloadBridge;
import app.download.DownloadDialogController;
import app.download.DownloadStartListener;
import app.download.DownloadStateTask;
import app.download.EqualizerController;
import app.download.FolderDownloads;
import app.download.LruMap;
import app.download.MainActivityTask;
import app.download.MainActivityTask2;
import app.download.MainTask2;
import app.download.MediaExport;
import app.download.NetworkLocationListener;
import app.download.PausePlaybackTask;
import app.download.PlaybackRestoreCallback;
import app.download.PlaybackSnapshot;
import app.download.PlayerWebBridge;
import app.download.ProgressTask;
import app.download.RefreshTask2;
import app.download.ReplyTask;
import app.download.RetryLaterException;
import app.download.SongRefreshTask;
import app.download.TabChromeClient;
import app.download.WebAppInterface;
import app.download.WebMessageRouter;
import app.download.WebPageClient;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.RecoverableSecurityException;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are public so that helper tasks and callbacks constructed with this activity can
 * read and change its state directly. That state is shared between the UI thread and several
 * executor threads, so the volatile and atomic fields are the ones meant to be touched across
 * threads.
 */
public class MainActivity extends Activity {
    /**
     * Request codes. Codes for startActivityForResult are matched in onActivityResult and codes
     * for requestPermissions in onRequestPermissionsResult, so codes only need to be distinct
     * within each callback. EMBED_TITLE_REQUEST (45) and EMBED_TITLE_PERMISSION_REQUEST (46)
     * belong to the same embed flow but arrive through different callbacks.
     */
    public static final int PERMISSION_REQUEST = 7;
    public static final int LOCATION_REQUEST = 44;
    private static final int NOTIFICATION_REQUEST = 12;
    private static final int BLUETOOTH_PERMISSION_REQUEST = 11;
    public static final int MUSIC_PERMISSION_RETRY_REQUEST = 18;
    public static final int FILE_REQUEST = 8;
    public static final int LYRICS_FILE_REQUEST = 10;
    public static final int RENAME_REQUEST = 41;
    public static final int DELETE_REQUEST = 42;
    public static final int STORAGE_PERMISSION_REQUEST = 43;
    public static final int EMBED_TITLE_PERMISSION_REQUEST = 46;
    public static final int EMBED_TITLE_REQUEST = 45;
    public static final int WEB_FILE_CHOOSER_REQUEST = 91;
    public static final int DOWNLOAD_PERMISSION_REQUEST = 259;
    public static final int CUSTOM_DOWNLOAD_FOLDER_REQUEST = 9273;
    /**
     * Minimum gap between two non-forced requestNativeSync runs. It is measured with
     * SystemClock.elapsedRealtime, so changes to the wall clock do not shorten or stretch it.
     */
    private static final long NETWORK_SYNC_COOLDOWN_MS = 20000L;
    /**
     * Delay before the task that closeOverlayWebViews schedules on mainHandler after it tears down
     * the overlay.
     */
    private static final long NAV_CLOSE_LOCK_MS = 950L;
    /**
     * Together with MAX_DOWNLOAD_POLLS this bounds how long pollDownload waits: 1400 polls × 750
     * ms = 1,050,000 ms, or 17.5 minutes, before the dialog shows a timeout.
     */
    private static final long DOWNLOAD_POLL_MS = 750L;
    private static final int MAX_DOWNLOAD_POLLS = 1400;
    /**
     * A last-known fix counts as fresh enough to return without a new request when it is under
     * 300,000 ms (5 minutes) old and its accuracy is under 12,000 m or unknown. A new single
     * update gets 4,800 ms before stopLocationRunnable is posted.
     */
    private static final long LOCATION_FRESH_MS = 300000L;
    private static final long LOCATION_RESULT_TIMEOUT_MS = 4800L;
    private static final float LOCATION_MAX_CACHED_METERS = 12000f;
    /**
     * Size cap passed to fetchJson for the Wikipedia search response in searchArtistImage. It
     * limits the JSON body, not an image.
     */
    private static final int ARTIST_IMAGE_MAX_BYTES = 2200000;
    /**
     * Appended to a song uri to form the coverCache key for the picture extracted from the file
     * itself. processPendingTitles removes that key after writing a new cover, so the next request
     * extracts again.
     */
    private static final String COVER_ORIGINAL_SUFFIX = ":original";
    /**
     * Values kept in pendingStoragePermissionAction while a storage permission prompt is open; 0
     * means nothing is pending.
     */
    private static final int STORAGE_ACTION_RENAME = 1;
    private static final int STORAGE_ACTION_DELETE = 2;
    /**
     * Static so the crash handler is installed at most once per process, even when the activity is
     * recreated.
     */
    public static boolean crashHandlerInstalled;
    public WebView webView;
    public LinearLayout overlayLayout;
    public TextView overlayTitle;
    /**
     * Stack of overlay WebViews. The last element is the visible one; navigateOverlayBack and
     * closeWebView pop from that end and reveal the new last element.
     */
    public final ArrayDeque<WebView> webViewStack = new ArrayDeque<>();
    /**
     * Set by requestNativeSync before it queues a sync, so at most one sync waits on taskExecutor
     * at a time. Whoever finishes the sync must clear it, or every later request returns early.
     */
    public final AtomicBoolean nativeSyncPending = new AtomicBoolean(false);
    public volatile long lastNativeSyncTime = 0L;
    public ValueCallback<Uri[]> fileChooserCallback;
    public FrameLayout rootLayout;
    public ArtistImageCache artworkCache;
    /**
     * Host name mapped to a System.currentTimeMillis deadline. fetchHttpsBytes refuses requests to
     * that host until the deadline, and sets it after a 429 or 503 answer.
     */
    public final ConcurrentHashMap<String, Long> hostBackoffUntil = new ConcurrentHashMap<>();
    public DeviceScanner deviceScanner;
    public final ConcurrentHashMap artistImageUrls = new ConcurrentHashMap<>();
    /**
     * Each executor is single-threaded, so the tasks given to one executor run one at a time in
     * the order they were submitted. Work on different executors can overlap.
     */
    public final ExecutorService mediaExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
    public boolean resumed = true;
    public String nativeState = "";
    /**
     * mainHandler and uiHandler both post to the main looper. Keeping download polling on
     * uiHandler lets closeOverlayWebViews clear all of its callbacks without cancelling the volume
     * poller or the location timeout posted on mainHandler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 never equals a real stream volume, so after a reset the next notifyVolumeChange always
     * reports the current volume to the page.
     */
    public int lastSystemVolume = -1;
    public String pendingLyricsPath;
    /**
     * Repeating volume check. onResume posts it and onPause removes it, so it only runs while the
     * activity is in the foreground.
     */
    public final RefreshTask2 volumePoller = new RefreshTask2(this, 1);
    public final ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock deadline written by fetchAllowedUrl after a 429 or 503 answer. It is only written
     * here; the callers are expected to respect it.
     */
    public volatile long rateLimitUntil = 0L;
    public final ExecutorService coverExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the UI thread hands the request over while taskExecutor works through it in
     * processPendingTitles. finishEmbedEdit sets it back to null once the result is reported.
     */
    public volatile CoverSaveRequest pendingEmbed;
    public final AtomicBoolean lyricsSearchBusy = new AtomicBoolean();
    public volatile long lyricsRetryAfter = 0L;
    public volatile boolean webReady = false;
    public final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean libraryScanning = new AtomicBoolean();
    /**
     * Uris the app accepts as local sources. isContentUri and isPlayableSource consult it, and
     * embeddedCoverResponse serves covers only for sources that pass isPlayableSource. Scans,
     * imports, renames and deletes keep it in step with songLibrary.
     */
    public final Set<String> nativeUris = Collections.synchronizedSet(new HashSet<>());
    /**
     * Library keyed by song uri. Insertion order is library order, which sendLibrary and
     * saveLibrary keep. The map itself is not synchronized.
     */
    public final LinkedHashMap<String, JSONObject> songLibrary = new LinkedHashMap<>();
    /**
     * Allows at most two embedded-picture extractions at once in embeddedCoverResponse. Several
     * WebView resource requests can arrive in parallel, and each extraction can hold up to 20 MB.
     */
    public final Semaphore decodeSemaphore = new Semaphore(2);
    /**
     * Cache of extracted cover bytes keyed by uri plus COVER_ORIGINAL_SUFFIX. Every access in this
     * class synchronizes on the map itself because it is used from WebView request threads,
     * taskExecutor and onTrimMemory.
     */
    public final LruMap coverCache = new LruMap(32, 0.75f, true);
    /**
     * appendLibraryBatch ignores any batch whose generation differs from this value. Raising it
     * stops an older batch chain that is still running.
     */
    public long libraryGeneration = 0;
    /**
     * Set to false whenever any permission result arrives.
     */
    public boolean permissionRequestInFlight = false;
    public boolean musicPermissionPending = false;
    /**
     * Rename inputs kept while Android shows a permission or recoverable-security prompt. Both
     * result callbacks copy them to locals and clear them before acting, so a later prompt cannot
     * reuse stale values.
     */
    public String pendingRenameUri = "";
    public String pendingRenameTitle = "";
    /**
     * Delete target kept across a prompt. pendingDeleteRecoverable decides which MainActivityTask2
     * variant runs when DELETE_REQUEST returns OK.
     */
    public String pendingDeleteUri = "";
    /**
     * STORAGE_ACTION_RENAME, STORAGE_ACTION_DELETE or 0. It is cleared when
     * STORAGE_PERMISSION_REQUEST returns.
     */
    public int pendingStoragePermissionAction = 0;
    public boolean pendingDeleteRecoverable = false;
    /**
     * True while single-update requests started by requestLocation may still deliver. A new
     * request first removes the earlier listener and its timeout.
     */
    public boolean locationRequesting = false;
    /**
     * Best last-known fix chosen by requestLocation through isBetterLocation. It can be null when
     * no provider has one.
     */
    public Location lastLocation = null;
    public NetworkLocationListener locationListener = null;
    /**
     * Posted LOCATION_RESULT_TIMEOUT_MS after the location updates are requested, and removed
     * before each new request so that only one timeout is pending.
     */
    public final MainActivityTask stopLocationRunnable = new MainActivityTask(this, 3);
    /**
     * Download inputs kept while DOWNLOAD_PERMISSION_REQUEST is open. An empty pendingDownloadId
     * tells the result callback that nothing is pending.
     */
    public String pendingDownloadUrl = "";
    public String pendingDownloadTitle = "";
    public String pendingDownloadId = "";
    /**
     * downloadBridge is handed this same dialog, so blob downloads and DownloadManager downloads
     * report through one controller.
     */
    public final DownloadDialogController downloadDialog = new DownloadDialogController(this, new MainActivityTask(this, 4));
    public final DownloadBridge downloadBridge = new DownloadBridge(this, downloadDialog);
    public DownloadManager downloadManager;
    /**
     * Id of the DownloadManager job being polled, or -1. pollDownload stops as soon as its id no
     * longer matches, and every terminal state sets it back to -1.
     */
    public long downloadId = -1;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts pollDownload calls for the current download and is compared against
     * MAX_DOWNLOAD_POLLS.
     */
    public int downloadPollCount = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On each launch this clears the "autoNew" flag in the "cloud" preferences, cancels
        // scheduled job 211 and stops DownloadService.
        CloudCache.getInstance(this).appContext.getSharedPreferences("cloud", MODE_PRIVATE).edit()
                .putBoolean("autoNew", false).apply();
        ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(211);
        stopService(new Intent(this, DownloadService.class));
        // Hardware volume keys then change the music stream, which is the one notifyVolumeChange
        // reports.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences prefs = getSharedPreferences("spot", MODE_PRIVATE);
        // The surface color saved in the "spot" preferences, with a light grey default, is applied
        // to the window, status bar, navigation bar, root layout and WebView. This keeps the
        // screen one color before the page has drawn.
        int nativeSurface = prefs.getInt("surfaceColor", 0xfff7f7f7);
        getWindow().setBackgroundDrawable(new ColorDrawable(nativeSurface));

        artworkCache = new ArtistImageCache(this, new ArtistPortraitLoader(this), new ArtistPortraitLoader(this));

        // Instala el CrashLogHandler una sola vez por proceso.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            // The previous default handler is passed on to CrashLogHandler so it can be chained
            // after writing last-crash.txt in the app's private files directory.
            File crashFile = new File(getFilesDir(), "last-crash.txt");
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(crashFile, defaultHandler));
        }

        getWindow().setStatusBarColor(nativeSurface);
        getWindow().setNavigationBarColor(nativeSurface);
        // Failures of this deprecated flag call are ignored so they cannot stop startup.
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } catch (Throwable ignored) {}

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(nativeSurface);

        // The main WebView fills the root FrameLayout. Overlay layouts are later added to the same
        // root, above it.
        webView = new WebView(this);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        webView.setBackgroundColor(nativeSurface);
        
        // The page calls native code through the name "SpotAndroid". onDestroy removes this
        // interface before destroying the WebView.
        webView.addJavascriptInterface(new WebAppInterface(this), "SpotAndroid");
        webView.setWebViewClient(new WebPageClient(this, 1));
        webView.setWebChromeClient(new TabChromeClient(this, 1));

        // CloudCache and PlaybackService each receive their own router in static fields. onDestroy
        // sets both back to null, so those statics do not keep a destroyed activity reachable.
        CloudCache.router = new WebMessageRouter(this);

        PlaybackService.bridge = new WebMessageRouter(this);

        // DeviceScanner gets a third router. onDestroy stops its scan and shuts down its executor.
        deviceScanner = new DeviceScanner(this, new WebMessageRouter(this));

        webView.loadUrl("https://spot.local/index.html");
    }

    /**
     * From TRIM_MEMORY_UI_HIDDEN up the page is asked to save recovery state; from
     * TRIM_MEMORY_RUNNING_LOW up decoded covers are also dropped.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_UI_HIDDEN) sendToPage("if(window.spotSaveRecoveryState)spotSaveRecoveryState()");
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            // Synchronized because embeddedCoverResponse may be reading or filling the cache from
            // a WebView request thread at the same moment.
            synchronized (coverCache) { coverCache.clear(); }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // The page is only called once webReady is set. A saved nativeState is replayed so the
        // page learns any state it missed while the activity was paused.
        if (webReady) sendToPage("spotMembershipRefresh272()");
        if (!nativeState.isEmpty()) sendToPage("nativeState(" + nativeState + ")");
        // Resetting lastSystemVolume makes the first poll report the volume even if it has not
        // changed. removeCallbacks before post keeps a single poller chain running. A further task
        // is scheduled 1,450 ms later.
        lastSystemVolume = -1;
        mainHandler.removeCallbacks(volumePoller);
        mainHandler.post(volumePoller);
        mainHandler.postDelayed(new MainActivityTask(this, 0), 1450L);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // PlaybackService.running is cleared on every focus change, whether focus is gained or
        // lost. The page is asked to resync its mini player only when focus is gained after it is
        // ready.
        PlaybackService.running = false;
        if (hasFocus && webReady) sendToPage("syncMiniVisibility()");
    }

    @Override
    public final void onPause() {
        resumed = false;
        // The poller is removed before super.onPause, so no volume report runs while paused.
        mainHandler.removeCallbacks(volumePoller);
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Custom download folder. Only the read and write grant bits from the result are kept. A
        // folder without write permission is rejected before the grant is persisted. commit is
        // used instead of apply so a failed save can raise the error toast. The page always gets
        // the current folder info, including after a cancel.
        if (requestCode == CUSTOM_DOWNLOAD_FOLDER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri treeUri = data.getData();
                try {
                    int permissions = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if ((permissions & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                        throw new IOException("La carpeta no permite escritura");
                    }
                    getContentResolver().takePersistableUriPermission(treeUri, permissions);
                    boolean saved = getSharedPreferences("spot_download_destination273", Activity.MODE_PRIVATE)
                            .edit().putString("treeUri", treeUri.toString()).commit();
                    if (!saved) throw new IOException("No se pudo guardar la carpeta");
                } catch (Exception ex) {
                    Toast.makeText(this, "No se pudo seleccionar la carpeta. Comprueba el permiso de escritura.", Toast.LENGTH_LONG).show();
                }
            }
            sendToPage("spotDownloadFolderChanged273(" + JSONObject.quote(FolderDownloads.getFolderInfoJson(this)) + ")");
            return;
        }
        if (requestCode == EMBED_TITLE_REQUEST) {
            // On OK the embed run continues on taskExecutor. Any other result ends it through
            // finishEmbedEdit("cancelled"), which reports once and clears pendingEmbed.
            if (resultCode == Activity.RESULT_OK) taskExecutor.execute(new MainActivityTask(this, 17));
            else finishEmbedEdit("cancelled");
            return;
        }
        if (requestCode == RENAME_REQUEST) {
            // The pending rename is copied and cleared before anything else, so a cancelled or
            // repeated result cannot run it twice. Variant 1 of ActivityTask handles the retry
            // after a recoverable-security prompt; variant 0 is used after a storage permission
            // grant.
            String pending = pendingRenameUri;
            String title = pendingRenameTitle;
            pendingRenameUri = "";
            pendingRenameTitle = "";
            if (resultCode == Activity.RESULT_OK && pending != null && !pending.isEmpty()) {
                taskExecutor.execute(new ActivityTask(this, pending, title, 1));
            } else {
                showStatus("Renombrado cancelado.", "Rename cancelled.");
            }
            return;
        }
        if (requestCode == DELETE_REQUEST) {
            // deleteSong always stores pendingDeleteRecoverable as false, so a retry it started
            // uses variant 2. Variant 1 is used only when other code sets the flag.
            String pending = pendingDeleteUri;
            boolean recoverable = pendingDeleteRecoverable;
            pendingDeleteUri = "";
            pendingDeleteRecoverable = false;
            if (resultCode == Activity.RESULT_OK && pending != null && !pending.isEmpty()) {
                if (recoverable) {
                    taskExecutor.execute(new MainActivityTask2(this, pending, 1));
                } else {
                    taskExecutor.execute(new MainActivityTask2(this, pending, 2));
                }
            } else {
                showStatus("Eliminación cancelada.", "Deletion cancelled.");
            }
            return;
        }

        if (requestCode == WEB_FILE_CHOOSER_REQUEST) {
            // WebView expects its file-chooser callback to be answered once. parseResult turns a
            // cancel into a null result, and clearing the field stops a second answer.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
            return;
        }

        // Cancelled or empty results end here. Only the lyrics import tells the page, so its
        // picker state does not hang.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (requestCode == LYRICS_FILE_REQUEST) {
                pendingLyricsPath = null;
                sendToPage("lyricsImportCancelled()");
            }
            return;
        }

        Uri uri = data.getData();
        // A lyrics file is imported only while pendingLyricsPath names the target. Without it the
        // result falls through and is dropped because it is not FILE_REQUEST.
        if (requestCode == LYRICS_FILE_REQUEST && pendingLyricsPath != null) {
            taskExecutor.execute(new MainTask2(this, uri, pendingLyricsPath));
            return;
        }
        if (requestCode != FILE_REQUEST) return;

        String uriText = uri.toString();
        // The picked uri is registered in nativeUris before any other work, so isPlayableSource
        // accepts it while DispatchTask is still processing it.
        nativeUris.add(uriText);
        try {
            // Persisting the grant keeps access across restarts. Providers that do not offer
            // persistable grants throw, and the pick still works for the current session.
            int permissionFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, permissionFlags);
        } catch (Exception ignored) {}

        taskExecutor.execute(new DispatchTask(this, uri, 2));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared for every request code, so a denial or an unexpected code cannot block later
        // permission prompts.
        permissionRequestInFlight = false;
        if (requestCode == DOWNLOAD_PERMISSION_REQUEST) {
            // The pending download is read and cleared first. An empty id means there was no
            // request to resume, and the page is then told nothing.
            String pendingUrl = pendingDownloadUrl;
            String pendingTitle = pendingDownloadTitle;
            String pendingId = pendingDownloadId;
            pendingDownloadUrl = "";
            pendingDownloadTitle = "";
            pendingDownloadId = "";
            if (!pendingId.isEmpty()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(pendingUrl, pendingTitle, pendingId);
                } else {
                    sendToPage("garreTecDownloadResult259(" + JSONObject.quote(pendingId)
                            + ",false," + JSONObject.quote("Permiso de almacenamiento denegado.") + ")");
                }
            }
            return;
        }
        if (requestCode == LOCATION_REQUEST) {
            // This rechecks the permission instead of reading grantResults, because
            // hasLocationPermission accepts either coarse or fine location. A granted prompt
            // forces a fresh fix.
            if (hasLocationPermission()) requestLocation(true);
            else sendToPage("receiveNativeRadioLocation({success:false,reason:'permission'})");
            return;
        }
        if (requestCode == EMBED_TITLE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                taskExecutor.execute(new MainActivityTask(this, 17));
            } else {
                finishEmbedEdit("permission");
            }
            return;
        }
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // If denied, both pending rename and pending delete inputs are dropped, whichever
            // started the prompt. If granted, only the action recorded in
            // pendingStoragePermissionAction runs.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            int action = pendingStoragePermissionAction;
            pendingStoragePermissionAction = 0;
            if (!granted) {
                pendingRenameUri = "";
                pendingRenameTitle = "";
                pendingDeleteUri = "";
                showStatus("Se necesita permiso de almacenamiento para modificar esta canción.",
                        "Storage permission is required to modify this song.");
            } else if (action == STORAGE_ACTION_RENAME) {
                String uri = pendingRenameUri;
                String title = pendingRenameTitle;
                pendingRenameUri = "";
                pendingRenameTitle = "";
                taskExecutor.execute(new ActivityTask(this, uri, title, 0));
            } else if (action == STORAGE_ACTION_DELETE) {
                String uri = pendingDeleteUri;
                pendingDeleteUri = "";
                taskExecutor.execute(new MainActivityTask2(this, uri, 0));
            }
            return;
        }
        if (requestCode == NOTIFICATION_REQUEST) {
            deviceScanner.onPermissionResult();
            return;
        }
        // A retry is handled only while musicPermissionPending is set, and it checks the
        // permission state directly. The user may have granted it in system settings instead of
        // through the dialog.
        if (requestCode == MUSIC_PERMISSION_RETRY_REQUEST && musicPermissionPending) {
            musicPermissionPending = false;
            if (checkSelfPermission(readAudioPermission()) == PackageManager.PERMISSION_GRANTED) {
                scanLibrary();
            } else {
                showStatus("Pandora necesita permiso de música. Actívalo en los ajustes de Android > Spot Song > Permisos.",
                        "Pandora needs music access. Enable it in Android settings > Spot Song > Permissions.");
            }
        }
        if (requestCode == PERMISSION_REQUEST) {
            musicPermissionPending = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) scanLibrary();
            else showStatus("Permiso de música denegado. Usa Elegir canción.",
                    "Music permission denied. Use Choose a song.");
        }
        // Only a denial is acted on here: the bluetooth preference is switched off and the page's
        // toggle is updated to match.
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            getSharedPreferences("spot", MODE_PRIVATE).edit().putBoolean("bluetooth", false).apply();
            sendToPage("setBluetoothUI(false)");
        }
    }

    @Override
    public final void onDestroy() {
        // Teardown order: reset the dialog, remove any running download, destroy the overlays,
        // then cut the static routers. taskExecutor uses shutdown rather than shutdownNow, so
        // edits already queued there can finish, while the other executors are interrupted.
        downloadDialog.runOnUiThread(new DownloadStateTask(downloadDialog, 1));
        cancelDownload();
        closeOverlayWebViews();
        webReady = false;
        CloudCache.router = null;
        if (deviceScanner != null) { deviceScanner.stopScan(false); deviceScanner.executor.shutdownNow(); }
        PlaybackService.bridge = null;
        taskExecutor.shutdown();
        coverExecutor.shutdownNow();
        metadataExecutor.shutdownNow();
        mediaExecutor.shutdownNow();
        dataExecutor.shutdownNow();
        // A null token removes every pending callback on mainHandler, including the volume poller,
        // the location timeout and overlay-close tasks.
        mainHandler.removeCallbacksAndMessages(null);
        if (artworkCache != null) {
            // The artwork cache is paused and its queues are emptied before its executors stop, so
            // no portrait load starts during teardown.
            artworkCache.paused = true;
            artworkCache.executor.shutdownNow();
            artworkCache.scheduler.shutdownNow();
            artworkCache.pending.clear();
            artworkCache.memory.evictAll();
        }
        if (webView != null) {
            // The interface is removed before destroy, and the field is set to null so later code
            // that checks webView skips the destroyed instance.
            webView.removeJavascriptInterface("SpotAndroid");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // While an overlay is open, Back goes to overlay navigation. Otherwise the page handles
        // Back itself through navigateBack.
        if (overlayLayout != null) navigateOverlayBack();
        else if (webView != null) webView.evaluateJavascript("navigateBack()", null);
    }

    /**
     * May be called from any thread. runOnUiThread runs the expression at once when already on the
     * main thread and posts it otherwise, which WebView script evaluation needs.
     */
    public final void sendToPage(String expression) {
        runOnUiThread(new MainActivityTask2(this, expression, 4));
    }

    public final int dp(int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, dp(11) is
        // 30.25 + 0.5 = 30.75, which gives 30.
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }

    public final void navigateOverlayBack() {
        // While the download dialog is busy, the back step is deferred through the dialog instead
        // of changing the overlay under it.
        if (downloadDialog.isBusy()) {
            downloadDialog.runOnUiThread(new DispatchTask(downloadDialog, new MainActivityTask(this, 5), 11));
            return;
        }
        // Order of fallbacks: go back in the top WebView's history, otherwise pop that WebView
        // when others remain below it, otherwise close the whole overlay. An empty stack also
        // closes the overlay.
        WebView current = webViewStack.peekLast();
        if (current == null) { closeOverlayWebViews(); return; }
        if (current.canGoBack()) {
            current.goBack();
        } else if (webViewStack.size() > 1) {
            closeWebView(current);
        } else {
            closeOverlayWebViews();
        }
    }

    public final void closeWebView(WebView targetWebView) {
        if (downloadDialog.isBusy()) {
            // While the dialog is busy the close is re-queued as a DispatchTask carrying the
            // target, so it runs later with the same WebView.
            DispatchTask call = new DispatchTask(this, targetWebView, 4);
            downloadDialog.runOnUiThread(new DispatchTask(downloadDialog, call, 11));
            return;
        }
        // remove returns false for a WebView that is not in the stack, such as one already closed,
        // and the method then does nothing.
        if (!webViewStack.remove(targetWebView)) return;
        // The bridge drops its link to the WebView before the WebView is destroyed.
        downloadBridge.detachWebView(targetWebView);
        try {
            if (targetWebView.getParent() instanceof ViewGroup) ((ViewGroup) targetWebView.getParent()).removeView(targetWebView);
            targetWebView.stopLoading();
            targetWebView.destroy();
        } catch (Exception ignored) {}

        // Overlay WebViews below the top may be hidden, so the new top is made visible again.
        WebView next = webViewStack.peekLast();
        if (next != null) next.setVisibility(View.VISIBLE);
    }

    public final void closeOverlayWebViews() {
        if (downloadDialog.isBusy()) {
            downloadDialog.runOnUiThread(new DispatchTask(downloadDialog, new MainActivityTask(this, 1), 11));
            return;
        }
        downloadDialog.runOnUiThread(new DownloadStateTask(downloadDialog, 1));
        // Clearing uiHandler stops the pollDownload loop, and downloadId = -1 makes any poll
        // already running return at its first check.
        uiHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new MainActivityTask(this, 2), NAV_CLOSE_LOCK_MS);
        downloadId = -1;
        // The download state is reset even when no overlay is open. Only the view teardown needs
        // overlayLayout.
        if (overlayLayout == null) return;
        for (WebView wv : webViewStack) {
            downloadBridge.detachWebView(wv);
            try {
                wv.stopLoading();
                if (wv.getParent() instanceof ViewGroup) ((ViewGroup) wv.getParent()).removeView(wv);
                wv.destroy();
            } catch (Throwable ignored) {}
        }
        webViewStack.clear();
        try { rootLayout.removeView(overlayLayout); } catch (Exception ignored) {}
        overlayLayout = null;
        overlayTitle = null;
    }

    public final TextView createActionButton(String text, Runnable action) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(0xffeeeeee);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(11), 0, dp(11), 0);
        // Clicks go through DelegatingClickListener variant 0, which wraps the given action.
        button.setOnClickListener(new DelegatingClickListener(action, 0));
        return button;
    }

    /**
     * Builds an overlay browser. Pages may open windows, media needs a user gesture, mixed content
     * is blocked, and Safe Browsing is on. Two interfaces are added: "SpotBlob263" on the shared
     * downloadBridge and "SpotDownloadUI266" on a bridge tied to this WebView. Downloads started
     * in it go to DownloadStartListener.
     */
    public final WebView createWebView() {
        WebView wv = new WebView(this);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSafeBrowsingEnabled(true);
        wv.setBackgroundColor(0xff101b2b);
        wv.addJavascriptInterface(downloadBridge, "SpotBlob263");
        wv.addJavascriptInterface(new PlayerWebBridge(this, wv), "SpotDownloadUI266");
        wv.setWebViewClient(new WebPageClient(this, 0));
        wv.setDownloadListener(new DownloadStartListener(this, wv));
        wv.setWebChromeClient(new TabChromeClient(this, 0));
        return wv;
    }

    public final void pollDownload(final long id) {
        // A poll for an id that is no longer current stops the chain. Starting a new download or
        // cancelling replaces downloadId, so old loops end by themselves.
        if (id != downloadId || downloadManager == null) return;
        downloadPollCount++;
        final DownloadDialogController dialog = downloadDialog;
        // The count is checked before querying, so the 1,401st call shows the timeout without
        // another query.
        if (downloadPollCount > MAX_DOWNLOAD_POLLS) {
            downloadId = -1;
            dialog.showError("Se agotó el tiempo de espera. Revisa Descargas.");
            return;
        }

        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            try (Cursor cursor = downloadManager.query(query)) {
                // A missing row, for example after the user removed the download, is turned into
                // an IOException so it reaches the common error path.
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("La descarga ya no está disponible en Android.");
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    downloadId = -1;
                    dialog.runOnUiThread(new DownloadStateTask(dialog, 0));
                    return;
                }
                if (status == DownloadManager.STATUS_FAILED) {
                    downloadId = -1;
                    dialog.showError("El gestor de Android no pudo completar la descarga.");
                    return;
                }
                int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int soFarColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                // Progress is sent only when both columns exist and the total is not null. Before
                // the server reports a size, the dialog just waits.
                if (soFarColumn >= 0 && totalColumn >= 0 && !cursor.isNull(totalColumn)) {
                    long downloaded = cursor.getLong(soFarColumn);
                    long total = cursor.getLong(totalColumn);
                    dialog.runOnUiThread(new ProgressTask(dialog, total, downloaded));
                }
            }
        } catch (Exception e) {
            downloadId = -1;
            dialog.showError("No se pudo comprobar la descarga: " + e.getMessage());
            return;
        }
        // The next poll is scheduled only after a non-terminal status. Success, failure, timeout
        // and errors all return before this line.
        uiHandler.postDelayed(new DelayedTask(this, id, 0), DOWNLOAD_POLL_MS);
    }

    public static String getExtension(String name) {
        if (name == null) return "";
        // Only a dot after the last path separator and before the final character counts.
        // "a/song.flac" gives ".flac", "dir.v2/song" gives "" because the dot belongs to a folder,
        // and "song." gives "".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash && dot < name.length() - 1 ? name.substring(dot) : "";
    }

    public static String titleOrFallback(String title, String fallback) {
        // Null, empty and the media-scanner placeholder "<unknown>" all count as missing. A null
        // fallback becomes "Sin título".
        if (title != null && !title.isEmpty() && !"<unknown>".equals(title)) return title;
        if (fallback == null) return "Sin título";
        return fallback;
    }

    public static String sanitizeFileName(String value) {
        // Path and wildcard characters and control characters become spaces, runs of whitespace
        // collapse, and the result is trimmed and cut to 160 characters. For example, "  a/b:c?  "
        // becomes "a b c". Null gives "".
        String clean = value == null ? "" : value.trim();
        for (char c : new char[] { '\\', '/', ':', '*', '?', '"', '<', '>', '|' }) clean = clean.replace(c, ' ');
        clean = clean.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return clean.length() > 160 ? clean.substring(0, 160).trim() : clean;
    }

    public final void startDownload(String url, String title, String id) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The title is used as given in the notification title and in the file name. The
            // suffix is the current millisecond time modulo 100,000,000, at most eight digits, so
            // repeated downloads of one title get different names.
            request.setTitle(title + ".flac");
            request.setDescription("Spot Song · FLAC con licencia abierta");
            request.setMimeType("audio/flac");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            String fileName = title + "_" + (System.currentTimeMillis() % 100000000L) + ".flac";
            // With a custom folder selected the download goes to DeferredTask on taskExecutor and
            // returns at once. That path reports its own result, so nothing is sent from here.
            if (FolderDownloads.hasCustomFolder(this)) {
                taskExecutor.execute(new DeferredTask(this, url, fileName, id));
                return;
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC,
                    "Spot Song/" + fileName);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the job id. A negative id or a missing service is treated as a
            // failure, and the page gets a false result with a message.
            if (manager == null || manager.enqueue(request) < 0) throw new IOException("DownloadManager unavailable");
            sendToPage("garreTecDownloadResult259(" + JSONObject.quote(id) + ",true,\"\")");
        } catch (Exception e) {
            sendToPage("garreTecDownloadResult259(" + JSONObject.quote(id) + ",false," + JSONObject.quote("Android no pudo iniciar la descarga.") + ")");
        }
    }

    public final void scanLibrary() {
        // compareAndSet lets only one scan start. Until libraryScanning is cleared again, later
        // calls return without showing a status.
        if (!libraryScanning.compareAndSet(false, true)) return;
        showStatus("Buscando música y ocultando grabaciones…", "Finding music and hiding recordings…");
        taskExecutor.execute(new MainActivityTask(this, 6));
    }

    public final void requestNativeSync(boolean force) {
        // A sync needs the page to be ready, the activity resumed, no scan running, and read
        // access to audio. For example, with force false and the last sync 12 s ago, 12,000 <
        // 20,000 and nothing happens.
        if (!webReady || !resumed || libraryScanning.get()) return;
        if (checkSelfPermission(readAudioPermission()) != PackageManager.PERMISSION_GRANTED) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastNativeSyncTime < NETWORK_SYNC_COOLDOWN_MS) return;
        // The timestamp is updated only after the pending flag is won, so a call that loses the
        // race does not push the cooldown forward.
        if (!nativeSyncPending.compareAndSet(false, true)) return;
        lastNativeSyncTime = now;
        taskExecutor.execute(new MainActivityTask(this, 8));
    }

    public final void appendLibraryBatch(ArrayList<JSONObject> songs, int start, long generation) {
        // A batch is dropped when the page is not ready or when libraryGeneration has moved on
        // since the chain started.
        if (!webReady || webView == null || generation != libraryGeneration) return;
        JSONArray chunk = new JSONArray();
        // Up to 75 songs are sent per call. With 200 songs and start 150, end is min(200, 225) =
        // 200 and the chunk holds 50. The callback is given the generation, end and list so the
        // next step can start from end.
        int end = Math.min(songs.size(), start + 75);
        for (int i = start; i < end; i++) chunk.put(songs.get(i));
        webView.evaluateJavascript("appendNativeLibrary(" + chunk + ")",
                new PlaybackRestoreCallback(this, generation, end, songs));
    }

    public final void sendLibrary() {
        // The values are copied on the calling thread, so the UI-thread step gets a fixed list
        // even if songLibrary changes later. The JSONObjects themselves are shared, not copied.
        ArrayList<JSONObject> snapshot = new ArrayList<>(songLibrary.values());
        runOnUiThread(new DispatchTask(this, snapshot, 7));
    }

    public final void applyGenres(LinkedHashMap<String, JSONObject> songs) {
        try {
            // From Android R on, the genre is a column of the audio table and one query is enough.
            // Before that, each genre's member list is queried and mapped back to songs. A song in
            // several genres then keeps the last genre read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, "genre" }, null, null, null)) {
                    if (cursor != null) while (cursor.moveToNext()) {
                        // Keys are rebuilt as the content uri of the audio id, the same form the
                        // library uses for MediaStore songs. Rows without a matching library entry
                        // are skipped.
                        JSONObject song = songs.get(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
                        if (song != null) song.put("genre", cursor.isNull(1) ? "" : cursor.getString(1));
                    }
                }
            } else {
                try (Cursor genres = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, null)) {
                    if (genres != null) while (genres.moveToNext()) {
                        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genres.getLong(0));
                        try (Cursor members = getContentResolver().query(membersUri, new String[] { MediaStore.Audio.Genres.Members.AUDIO_ID }, null, null, null)) {
                            if (members == null) continue;
                            while (members.moveToNext()) {
                                JSONObject song = songs.get(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, members.getLong(0)).toString());
                                if (song != null) song.put("genre", genres.getString(1));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public static byte[] readLimited(InputStream inputStream, int limit) throws IOException {
        // Both streams are closed on return and on error. The size is checked before each write,
        // so the buffer never holds more than limit bytes. With limit 10,000, a first read of
        // 8,192 bytes passes, but a second read of 8,192 makes 16,384 and throws. A body of
        // exactly limit bytes is accepted.
        try (InputStream in = inputStream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("File too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public final byte[] fetchHttpsBytes(String url, int limit) throws IOException {
        URL current = new URL(url);
        // Redirects are followed by hand, at most five responses in total. Each hop checks again
        // that the scheme is HTTPS and that its host is not in backoff, so a redirect cannot move
        // to plain HTTP or to a host that is waiting out a backoff.
        for (int rep = 0; rep < 5; rep++) {
            if (!"https".equalsIgnoreCase(current.getProtocol())) {
                throw new IOException("HTTPS required");
            }
            String authority = current.getHost();
            ConcurrentHashMap<String, Long> retryUntil = hostBackoffUntil;
            long blockedUntil = retryUntil.getOrDefault(authority, 0L);
            if (System.currentTimeMillis() < blockedUntil) {
                throw new RetryLaterException(blockedUntil - System.currentTimeMillis());
            }
            HttpURLConnection http = (HttpURLConnection) current.openConnection();
            http.setConnectTimeout(4500);
            http.setReadTimeout(9000);
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("User-Agent", "SpotSong/2.2.34 (Android music player; artist portraits)");
            try {
                int code = http.getResponseCode();
                // Retry-After is read as seconds with a floor of 60. A missing or date-form header
                // keeps the 60-second default. For example, "Retry-After: 120" blocks the host for
                // 120,000 ms. The caller gets a RetryLaterException with the wait.
                if (code == 429 || code == 503) {
                    long wait = 60L;
                    try {
                        wait = Math.max(60L, Long.parseLong(http.getHeaderField("Retry-After")));
                    } catch (Exception ignored) {
                    }
                    retryUntil.put(current.getHost(), System.currentTimeMillis() + wait * 1000L);
                    throw new RetryLaterException(wait * 1000L);
                }
                if (code >= 300 && code < 400) {
                    String location = http.getHeaderField("Location");
                    if (location == null)
                        throw new IOException("Redirect without location");
                    // Relative Location values are resolved against the current URL before the
                    // next hop.
                    current = new URL(current, location);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code);
                try (InputStream in = http.getInputStream()) {
                    // Only HTTP 200 bodies are read, and readLimited enforces limit. The finally
                    // block disconnects for every outcome, including redirects.
                    return readLimited(in, limit);
                }
            } finally {
                http.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    public final JSONObject fetchJson(String url, int limit) throws IOException, JSONException {
        // The whole body is decoded as UTF-8 and must be a single JSON object; otherwise
        // JSONException is thrown.
        return new JSONObject(new String(fetchHttpsBytes(url, limit), StandardCharsets.UTF_8));
    }

    public final String searchArtistImage(String artist) throws IOException, JSONException {
        // English Wikipedia is searched first and Spanish second. The first https image that
        // passes the score check wins, and if none does the result is "". A network error on the
        // first wiki is thrown and the second is not tried.
        String[] wikis = {"en", "es"};
        for (String wiki : wikis) {
            String api = "https://" + wiki + ".wikipedia.org/w/api.php?action=query&format=json"
                    + "&origin=*&generator=search&gsrnamespace=0&gsrlimit=4"
                    + "&prop=pageimages%7Cpageterms&piprop=original%7Cthumbnail&pithumbsize=800"
                    + "&wbptterms=description&redirects=1&gsrsearch=" + URLEncoder.encode(artist, "UTF-8");
            JSONObject json = fetchJson(api, ARTIST_IMAGE_MAX_BYTES);
            JSONObject query = json.optJSONObject("query");
            JSONObject pages = query == null ? null : query.optJSONObject("pages");
            if (pages == null) continue;

            ArrayList<JSONObject> candidates = new ArrayList<>();
            Iterator<String> ids = pages.keys();
            while (ids.hasNext()) {
                JSONObject p = pages.optJSONObject(ids.next());
                if (p != null) candidates.add(p);
            }
            // Candidates are ordered by ArtistMatchComparator, built with the searched name, so
            // stronger matches are checked first.
            candidates.sort(new ArtistMatchComparator(this, artist));

            for (JSONObject page : candidates) {
                // A page needs a score of at least 50. An exact title alone gives 50. A partial
                // title needs hints: 20 + 12 + 12 = 44 still fails, while 20 + 3×12 = 56 passes.
                if (scoreArtistMatch(page, artist) < 50) continue;
                JSONObject original = page.optJSONObject("original");
                JSONObject thumb = page.optJSONObject("thumbnail");
                // The thumbnail is preferred to the original, and the original is used only when
                // the thumbnail source is empty. Any source that is not https is skipped.
                String source = thumb != null ? thumb.optString("source") : "";
                if (source.isEmpty() && original != null)
                    source = original.optString("source");
                if (source.startsWith("https://")) return source;
            }
        }
        return "";
    }

    public static boolean isArtistEntry(JSONObject page) {
        // Disambiguation pages are rejected first. After that, only the first description term is
        // checked, and it must contain one of the music words, English or Spanish.
        JSONObject props = page.optJSONObject("pageprops");
        if (props != null && props.has("disambiguation")) return false;
        JSONObject terms = page.optJSONObject("terms");
        JSONArray descriptions = terms == null ? null : terms.optJSONArray("description");
        String description = descriptions == null ? "" : descriptions.optString(0).toLowerCase(Locale.ROOT);
        String[] artistHints = {"singer", "rapper", "musician", "band", "musical group", "songwriter",
                "record producer", "composer", "dj", "cantante", "rapero", "músico", "banda",
                "grupo musical", "compositor"};
        for (String hint : artistHints) {
            if (description.contains(hint)) return true;
        }
        return false;
    }

    public static int scoreArtistMatch(JSONObject page, String artist) {
        String title = page.optString("title").toLowerCase(Locale.ROOT);
        String wanted = artist.toLowerCase(Locale.ROOT);
        JSONObject terms = page.optJSONObject("terms");
        JSONArray descriptions = terms == null ? null : terms.optJSONArray("description");
        String description = descriptions == null || descriptions.length() == 0 ? "" : descriptions.optString(0).toLowerCase(Locale.ROOT);
        // Score: exact lowercase title 50, containment either way 20, otherwise 0. Each matching
        // hint adds 12, and one penalty of 18 applies when the description mentions an album,
        // song, film or painting. For example, an exact title with the description "singer and
        // songwriter" matches "singer" and "songwriter" (+24) and "song" (-18), which gives 56.
        int score = title.equals(wanted) ? 50 : (title.contains(wanted) || wanted.contains(title) ? 20 : 0);
        String[] hints = {"singer", "rapper", "musician", "band", "musical group", "songwriter", "record producer", "composer", "dj", "cantante", "rapero", "músico", "banda", "grupo musical", "compositor"};
        for (String hint : hints) if (description.contains(hint)) score += 12;
        if (description.contains("album") || description.contains("song") || description.contains("film") || description.contains("painting")) score -= 18;
        return score;
    }

    public static boolean isUnknownArtist(String value) {
        if (value == null) return true;
        // Comparison ignores case and surrounding spaces and covers placeholders for both artist
        // and album, in English and Spanish. Null counts as unknown.
        String clean = value.trim().toLowerCase(Locale.ROOT);
        return clean.isEmpty() || clean.equals("<unknown>") || clean.equals("unknown")
                || clean.equals("unknown artist") || clean.equals("unknown album")
                || clean.equals("artista desconocido") || clean.equals("sin álbum")
                || clean.equals("sin album");
    }

    public static boolean isRecordingFile(String title, String artist, String album, String displayName, String relativePath) {
        boolean unknownMetadata = isUnknownArtist(artist) && isUnknownArtist(album);
        // Folder markers are checked first and apply whatever the metadata says. A leading "/" is
        // added so a path that starts with the folder matches: "Recordings/a.m4a" becomes
        // "/recordings/a.m4a".
        if (relativePath != null) {
            String path = relativePath.toLowerCase(Locale.ROOT).replace('\\', '/');
            for (String marker : new String[] { "/recordings/", "/recording/", "/voice recorder/", "/voicerecorder/", "/voice notes/", "/whatsapp voice notes/", "/call recordings/", "/call_recordings/", "/sound recorder/", "/grabaciones/", "/grabadora/", "/notas de voz/" }) {
                if (("/" + path).contains(marker)) return true;
            }
        }
        // Name matching is used only when both artist and album are unknown. The keyword must
        // stand at the start or after a character that is not a letter or digit, so "voice_note_3"
        // and "my recording" match while "prerecorded" does not.
        if (!unknownMetadata) return false;
        String recordingPattern = ".*(?:^|[^a-z0-9])(recording|record|voice[_ -]?note|voice[_ -]?memo|audio[_ -]?record|grabaci[oó]n|grabadora|nota[_ -]?de[_ -]?voz|call[_ -]?record).*";
        return (title != null && title.toLowerCase(Locale.ROOT).matches(recordingPattern))
                || (displayName != null && displayName.toLowerCase(Locale.ROOT).matches(recordingPattern));
    }

    public final void scanDownloads(LinkedHashMap<String, JSONObject> songs) {
        // MediaStore.Downloads exists only from Android Q, so older devices add nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            HashSet<String> known = new HashSet<>();
            // Existing songs and already-added entries are keyed by lowercase display name plus
            // size. A file in Downloads that matches such a key, for example one already picked by
            // the user, is not added again.
            for (JSONObject song : songs.values()) known.add(song.optString("displayName").toLowerCase(Locale.ROOT) + "|" + song.optLong("size"));
            String[] projection = { MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.SIZE, MediaStore.Downloads.RELATIVE_PATH };
            try (Cursor cursor = getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
                if (cursor == null) return;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String mime = cursor.getString(2);
                    long size = cursor.isNull(3) ? 0L : cursor.getLong(3);
                    String path = cursor.getString(4);
                    // Rows without a name, with no size, or outside the top-level Download folder
                    // are skipped.
                    if (name == null || size <= 0 || path == null || !path.toLowerCase(Locale.ROOT).startsWith("download/")) continue;
                    String lower = name.toLowerCase(Locale.ROOT);
                    boolean likelyAudio = (mime != null && mime.startsWith("audio/"))
                            || lower.matches(".*\\.(flac|mp3|m4a|wav|ogg|opus|aac)$");
                    if (!likelyAudio || known.contains(lower + "|" + size)) continue;
                    String title = name.replaceFirst("(?i)\\.(flac|mp3|m4a|wav|ogg|opus|aac)$", "");
                    // With placeholder artist and album, isRecordingFile checks the folder markers
                    // and then the name pattern.
                    if (isRecordingFile(title, "Artista desconocido", "Sin álbum", name, path)) continue;
                    Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0));
                    JSONObject entry = buildSongJson(uri.toString(), title, "Artista desconocido", "Sin álbum", "Dispositivo")
                            .put("displayName", name).put("mime", mime == null ? "" : mime)
                            .put("size", size).put("relativePath", path).put("isMusic", 1);
                    JSONObject previous = songLibrary.get(uri.toString());
                    // An entry with the same uri that is already in the library keeps its
                    // favourite flag. putIfAbsent leaves any entry already in songs untouched.
                    entry.put("fav", previous != null && previous.optBoolean("fav"));
                    songs.putIfAbsent(uri.toString(), entry);
                    known.add(lower + "|" + size);
                }
            }
        } catch (Exception ignored) {}
    }

    public final JSONObject buildSongJson(String uri, String title, String artist, String album, String folder) throws JSONException {
        // Every new entry starts with fav false and a cover url that carries the current cover
        // revision.
        return new JSONObject().put("uri", uri).put("title", title).put("artist", artist)
                .put("album", album).put("folder", folder).put("fav", false).put("cover", coverUrl(uri));
    }

    /**
     * True only for uris registered in nativeUris that use the content scheme.
     */
    public static boolean isContentUri(MainActivity activity, String uri) { return uri != null && activity.nativeUris.contains(uri) && uri.startsWith("content://") && !uri.startsWith("cloud://"); }

    public final String fetchWikipediaImage(String artist) throws IOException, JSONException {
        // Unlike searchArtistImage, this looks up the exact page title on English Wikipedia only
        // and uses a smaller limit of 900,000 bytes. The first page that isArtistEntry accepts and
        // that has a thumbnail decides the result; otherwise "" is returned.
        String api = "https://en.wikipedia.org/w/api.php?action=query&format=json&redirects=1"
                + "&prop=pageimages%7Cpageterms%7Cpageprops&piprop=thumbnail&pithumbsize=800"
                + "&wbptterms=description&titles=" + URLEncoder.encode(artist, "UTF-8");
        JSONObject query = fetchJson(api, 900000).optJSONObject("query");
        JSONObject pages = query == null ? null : query.optJSONObject("pages");
        if (pages == null) return "";
        Iterator<String> keys = pages.keys();
        while (keys.hasNext()) {
            JSONObject page = pages.optJSONObject(keys.next());
            if (page == null || !isArtistEntry(page)) continue;
            JSONObject thumb = page.optJSONObject("thumbnail");
            if (thumb != null) return thumb.optString("source", "");
        }
        return "";
    }


    public static byte[] fetchAllowedUrl(MainActivity activity, String url, int limit) throws IOException {
        URL current = new URL(url);
        // At most six responses are followed. Each hop must be HTTPS and go to musicbrainz.org,
        // coverartarchive.org, archive.org or a subdomain of archive.org, otherwise "Invalid host"
        // is thrown.
        for (int i = 0; i < 6; i++) {
            String host = current.getHost();
            if (!"https".equals(current.getProtocol()) || (!host.equals("musicbrainz.org")
                    && !host.equals("coverartarchive.org") && !host.equals("archive.org")
                    && !host.endsWith(".archive.org"))) throw new IOException("Invalid host");
            HttpURLConnection http = (HttpURLConnection) current.openConnection();
            http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000); http.setReadTimeout(15000);
            http.setRequestProperty("User-Agent", "SpotSong/2.2.29 (Android local music player)");
            try {
                int code = http.getResponseCode();
                if (code == 429 || code == 503) {
                    long wait = 60L;
                    try { wait = Math.max(60L, Long.parseLong(http.getHeaderField("Retry-After"))); } catch (Exception ignored) {}
                    // A 429 or 503 sets the activity's rateLimitUntil to now plus at least 60
                    // seconds and fails with the message "rate".
                    activity.rateLimitUntil = wait * 1000L + System.currentTimeMillis(); throw new IOException("rate");
                }
                if (code >= 300 && code < 400) {
                    String location = http.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    current = new URL(current, location.replace("http://", "https://")); continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP error");
                // readLimited closes the stream and enforces limit, and the finally block
                // disconnects.
                return readLimited(http.getInputStream(), limit);
            } finally { http.disconnect(); }
        }
        throw new IOException("Redirect limit");
    }

    public static boolean isFlacWikimediaUrl(MainActivity activity, String host, String path) {
        // Accepts only ".flac" paths, in any case. Any such path on upload.wikimedia.org passes.
        // On archive.org the path must start with "/download/" and contain no "." or ".." segment,
        // so "/download/x/../y.flac" is rejected.
        if (host == null || path == null || !path.toLowerCase(Locale.ROOT).endsWith(".flac")) return false;
        if ("upload.wikimedia.org".equalsIgnoreCase(host)) return true;
        if ("archive.org".equalsIgnoreCase(host) && path.startsWith("/download/")) {
            for (String segment : path.split("/")) if ("..".equals(segment) || ".".equals(segment)) return false;
            return true;
        }
        return false;
    }

    /**
     * pendingEmbed is cleared before reporting, so the result is sent only once. With an empty
     * songId and an empty errorCode, success is silent.
     */
    public final void finishEmbedEdit(String errorCode) {
        CoverSaveRequest pending = pendingEmbed;
        if (pending == null) return;
        pendingEmbed = null;
        if (!pending.songId.isEmpty()) {
            // savedUris and failedUris are inserted as their JSON text, and the page receives them
            // as array literals.
            sendToPage("embeddedCoverSaved(" + JSONObject.quote(pending.songId) + "," + pending.savedUris + "," + pending.failedUris + "," + JSONObject.quote(errorCode) + ")");
        } else if (!errorCode.isEmpty()) {
            showStatus("Edición cancelada o sin permiso. El título no se guardó.",
                    "Edit cancelled or permission denied. Title was not saved.");
        }
    }

    public final String queryDisplayName(Uri uri) {
        // Returns "" when the provider gives no row or throws. getExtension("") is also "", so
        // callers then keep the title unchanged.
        try (Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        return "";
    }

    public static boolean isMediaStoreUri(Uri uri) {
        // Matches the MediaStore authority and authorities that start with it followed by a dot. A
        // null uri or authority gives false.
        String authority = uri == null ? null : uri.getAuthority();
        return authority != null && (authority.equals(MediaStore.AUTHORITY) || authority.startsWith(MediaStore.AUTHORITY + "."));
    }

    /**
     * The old key is removed and the new one appended, so a renamed song moves to the end of the
     * library order. customTitle is reset, and nativeUris is updated so the new uri stays
     * playable. Saved lyrics and cover follow a new uri.
     */
    public final void updateRenamedSong(String oldUri, String newUri, String title, String displayName) {
        try {
            JSONObject song = songLibrary.remove(oldUri);
            if (song == null) song = new JSONObject();
            // This cover url has no revision part, unlike coverUrl.
            song.put("uri", newUri).put("title", title).put("displayName", displayName).put("customTitle", false).put("cover", "https://spot.local/cover?uri=" + Uri.encode(newUri));
            if (!oldUri.equals(newUri)) {
                lyricsFile(oldUri).renameTo(lyricsFile(newUri));
                CoverStore.getCoverFile(this, oldUri).renameTo(CoverStore.getCoverFile(this, newUri));
            }
            // nativeUris is swapped together with the map key, and the library is saved before the
            // page is told about the rename.
            songLibrary.put(newUri, song); nativeUris.remove(oldUri); nativeUris.add(newUri); saveLibrary();
            sendToPage("receiveSongRenamed(" + new JSONObject().put("oldUri", oldUri).put("uri", newUri).put("title", title).put("displayName", displayName).toString() + ")");
        } catch (Exception ignored) {
            showStatus("Se renombró el archivo, pero no se pudo actualizar la biblioteca.", "The file was renamed, but the library could not be updated.");
        }
    }

    public final String embedTitle(String uriText, String title) throws IOException, NoSuchAlgorithmException,
            ReadOnlyFileException, InvalidAudioFrameException, CannotReadException, JSONException, TagException, CannotWriteException {
        Uri uri = Uri.parse(uriText);
        String displayName = queryDisplayName(uri);
        String extension = getExtension(displayName);
        boolean renamed = false;
        // A title typed with the file's own extension loses it, ignoring case: "Song.MP3" for
        // "x.mp3" becomes "Song". A title that is empty after stripping throws before any change.
        if (!extension.isEmpty() && title.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)))
            title = title.substring(0, title.length() - extension.length()).trim();
        if (title.isEmpty()) throw new IOException("Empty title");
        // Tags are written first. A later rename failure is caught below, so the embedded title
        // stays even when the file name cannot change.
        FolderDownloads.editTagsSafely(this, uri, title, null);
        String newDisplayName = title.concat(extension);
        String updatedUri;
        try {
            // MediaStore renames keep the same uri. Document renames can return a new uri, which
            // is used from then on. Other uris are not renamed.
            if (isMediaStoreUri(uri)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, newDisplayName);
                if (getContentResolver().update(uri, values, null, null) <= 0) throw new IOException();
                updatedUri = uriText;
                renamed = true;
            } else if (!DocumentsContract.isDocumentUri(this, uri)) {
                updatedUri = uriText;
            } else {
                Uri renamedUri = DocumentsContract.renameDocument(getContentResolver(), uri, newDisplayName);
                if (renamedUri == null) throw new IOException();
                updatedUri = renamedUri.toString();
                renamed = true;
            }
        } catch (Exception ignored) {
            updatedUri = uriText;
        }
        // The library keeps the old display name when no rename happened.
        updateRenamedSong(uriText, updatedUri, title, renamed ? newDisplayName : displayName);
        FolderDownloads.notifyMediaChanged(this, FolderDownloads.toMediaStoreUri(this, Uri.parse(updatedUri)));
        showStatus(renamed ? "Título integrado en el archivo y nombre actualizado en Android."
                        : "Título integrado en el archivo. Android no permitió cambiar su nombre de archivo.",
                renamed ? "Title embedded in the file and filename updated in Android."
                        : "Title embedded in the file. Android did not allow renaming the file.");
        return updatedUri;
    }

    public final void renameSong(String uri, String newTitle) {
        // The name is sanitized and then stripped of the file's extension. For a MediaStore uri,
        // both the display name and the TITLE column are updated.
        String title = sanitizeFileName(newTitle);
        if (title.isEmpty()) { showStatus("Escribe un nombre válido.", "Enter a valid name."); return; }
        Uri target = Uri.parse(uri);
        String messageEs = "No se pudo renombrar esta canción.";
        String messageEn = "Unable to rename this song.";
        try {
            String extension = getExtension(queryDisplayName(target));
            String baseName = title;
            if (!extension.isEmpty() && title.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)))
                baseName = title.substring(0, title.length() - extension.length()).trim();
            String displayName = baseName + extension;
            String updatedUri = uri;
            if (isMediaStoreUri(target)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.Audio.Media.TITLE, baseName);
                if (getContentResolver().update(target, values, null, null) <= 0) throw new IOException("No rows updated");
            } else if (DocumentsContract.isDocumentUri(this, target)) {
                Uri renamed = DocumentsContract.renameDocument(getContentResolver(), target, displayName);
                if (renamed == null) throw new IOException("Rename failed");
                updatedUri = renamed.toString();
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                if (getContentResolver().update(target, values, null, null) <= 0) throw new IOException("Rename unsupported");
            }
            updateRenamedSong(uri, updatedUri, baseName, displayName);
            showStatus("Canción renombrada y guardada en el dispositivo.", "Song renamed and saved on the device.");
            return;
        } catch (RecoverableSecurityException recoverableRequest) {
            pendingRenameUri = uri;
            pendingRenameTitle = title;
            runOnUiThread(new ReplyTask(this, recoverableRequest, RENAME_REQUEST, 0));
            return;
        } catch (SecurityException permissionError) {
            messageEs = "Android necesita permiso para renombrar esta canción.";
            messageEn = "Android needs permission to rename this song.";
        } catch (Exception ignored) {}
        showStatus(messageEs, messageEn);
    }

    public final void deleteSong(String uri) {
        Uri target = Uri.parse(uri);
        String messageEs = "No se pudo eliminar esta canción.";
        String messageEn = "Unable to delete this song.";
        try {
            // The same three cases as renameSong: MediaStore delete, document delete, and a plain
            // resolver delete for other uris. A count of zero or a false result is turned into an
            // error.
            if (isMediaStoreUri(target)) {
                int deleted = getContentResolver().delete(target, null, null);
                if (deleted <= 0) throw new IOException("No rows deleted");
            } else if (DocumentsContract.isDocumentUri(this, target)) {
                if (!DocumentsContract.deleteDocument(getContentResolver(), target)) throw new IOException("Delete failed");
            } else {
                int deleted = getContentResolver().delete(target, null, null);
                if (deleted <= 0) throw new IOException("Delete unsupported");
            }
            // The library entry and lyrics file are removed only after the provider confirms the
            // delete.
            removeSong(uri);
            showStatus("Canción eliminada permanentemente del dispositivo.", "Song permanently deleted from the device.");
            return;
        } catch (RecoverableSecurityException recoverableRequest) {
            // The uri is stored for DELETE_REQUEST before the prompt starts.
            // pendingDeleteRecoverable false selects variant 2 when the user accepts.
            pendingDeleteUri = uri; pendingDeleteRecoverable = false; runOnUiThread(new ReplyTask(this, recoverableRequest, DELETE_REQUEST, 0));
            return;
        } catch (SecurityException permissionError) {
            messageEs = "Android necesita permiso para eliminar esta canción.";
            messageEn = "Android needs permission to delete this song.";
        } catch (Exception ignored) {}
        showStatus(messageEs, messageEn);
    }

    public final void removeSong(String uri) {
        try {
            // The entry, its uri registration and its lyrics file go first, then the library is
            // saved. A save failure is swallowed, and the page is then not told about the
            // deletion.
            songLibrary.remove(uri); nativeUris.remove(uri); File lyrics = lyricsFile(uri); if (lyrics.exists()) lyrics.delete(); saveLibrary();
            sendToPage("receiveSongDeleted(" + JSONObject.quote(uri) + ")");
        } catch (Exception ignored) {}
    }

    /**
     * The file name is a name-based UUID of the uri's UTF-8 bytes, so the same uri always maps to
     * the same lyrics file and different uris to different files. updateRenamedSong moves the file
     * when a uri changes.
     */
    public final File lyricsFile(String uri) { return new File(getFilesDir(), "lyrics-" + UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + ".txt"); }

    public static WebResourceResponse emptyResponse() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }

    public final boolean isPlayableSource(String uri) {
        return uri != null && (uri.startsWith("audiocom://")
                && !EqualizerController.getInstance(this).getStreamUrl(uri).isEmpty()
                || nativeUris.contains(uri)
                || (uri.startsWith("http://") || uri.startsWith("https://"))
                && !CloudCache.getInstance(this).resolveAudioUrl(uri).isEmpty());
    }

    public final void saveLibrary() throws IOException {
        // AtomicFile writes the whole library to a new file and swaps it in at finishWrite.
        // failWrite discards a partial write, so library.json is either the old or the new
        // version. The error is still thrown to the caller.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), "library.json"));
        FileOutputStream output = null;
        try { output = file.startWrite(); output.write(new JSONArray(songLibrary.values()).toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
        catch (IOException error) { if (output != null) file.failWrite(output); throw error; }
    }

    /**
     * The revision is the cover file's modification time, or 0 when there is no file. Saving a new
     * cover changes the url, so the WebView loads it again instead of using an old copy.
     */
    public final String coverUrl(String uri) { return "https://spot.local/cover?uri=" + Uri.encode(uri) + "&revision=" + CoverStore.getCoverFile(this, uri).lastModified(); }
    public final void showStatus(String messageEs, String messageEn) {
        // Both texts are quoted with JSONObject.quote so quotes in them cannot break the script.
        // The page picks one at run time from its language variable.
        sendToPage("status(language==='en'?" + JSONObject.quote(messageEn) + ":"
                + JSONObject.quote(messageEs) + ")");
    }

    public static WebResourceResponse artistImageResponse(MainActivity activity, Uri uri) {
        String artist = uri.getQueryParameter("artist");
        // Names over 220 characters, missing names, or a missing cache give an empty reply.
        // "size=full" asks for the large image. Found images may be cached privately for one day
        // (86,400 s).
        if (artist == null || artist.length() > 220 || activity.artworkCache == null) return emptyResponse();
        boolean full = "full".equals(uri.getQueryParameter("size"));
        byte[] bytes = activity.artworkCache.loadImage(artist, full);
        if (bytes.length == 0) return emptyResponse();
        WebResourceResponse response = new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(bytes));
        response.setResponseHeaders(Collections.singletonMap("Cache-Control", "private, max-age=86400"));
        return response;
    }

    public static WebResourceResponse embeddedCoverResponse(MainActivity activity, Uri uri) {
        String uriText = uri.getQueryParameter("uri");
        // Covers are served only for sources that pass isPlayableSource. A saved cover file takes
        // priority and is sent with no-store, so an edited cover replaces the old one at once.
        if (uriText == null || !activity.isPlayableSource(uriText)) return emptyResponse();
        byte[] cached = CoverStore.readCoverFile(activity, uriText);
        if (cached != null) {
            WebResourceResponse response = new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(cached));
            response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
            return response;
        }
        String originalKey = uriText.concat(COVER_ORIGINAL_SUFFIX);
        byte[] data;
        // Extraction results are cached under the suffixed key, including empty results, so a file
        // without usable art is not decoded again until the entry is evicted or removed.
        synchronized (activity.coverCache) { data = (byte[]) activity.coverCache.get(originalKey); }
        if (data == null) {
            boolean acquired = false;
            try {
                try {
                    // If acquire is interrupted, acquired stays false. The catch then stores an
                    // empty result, and the finally block releases nothing.
                    activity.decodeSemaphore.acquire();
                    acquired = true;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    byte[] extracted;
                    try {
                        retriever.setDataSource(activity, Uri.parse(uriText));
                        extracted = retriever.getEmbeddedPicture();
                    } finally { retriever.release(); }
                    // Pictures under 64 bytes or over 20,000,000 bytes count as no picture.
                    // OutOfMemoryError is caught together with exceptions and stored as empty as
                    // well.
                    data = extracted == null || extracted.length < 64 || extracted.length > 20000000 ? new byte[0] : extracted;
                } catch (Exception | OutOfMemoryError error) {
                    data = new byte[0];
                }
                synchronized (activity.coverCache) { activity.coverCache.put(originalKey, data); }
            } finally {
                if (acquired) activity.decodeSemaphore.release();
            }
        }
        if (data.length == 0) return emptyResponse();
        String mime = "image/jpeg";
        // The type is chosen from the leading bytes: the PNG signature, the JPEG start marker, or
        // RIFF…WEBP. Data shorter than 12 bytes or with an unknown header is sent as JPEG.
        if (data.length >= 12) {
            if ((data[0] & 255) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') mime = "image/png";
            else if ((data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8) mime = "image/jpeg";
            else if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') mime = "image/webp";
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        WebResourceResponse response = new WebResourceResponse(mime, null, new ByteArrayInputStream(data));
        response.setResponseHeaders(headers);
        return response;
    }

    public static boolean isBetterLocation(Location candidate, Location current) {
        if (candidate == null) return false;
        if (current == null) return true;
        // A fix over 120,000 ms newer always wins, and one over 120,000 ms older always loses.
        // Inside that window the candidate needs better than 85% of the current accuracy or any
        // newer time. With 30 m against 50 m, 30 < 42.5 wins. Missing accuracy counts as 99,999 m.
        long age = candidate.getTime() - current.getTime();
        if (age > 120000L) return true;
        if (age < -120000L) return false;
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : 99999f;
        float currentAccuracy = current.hasAccuracy() ? current.getAccuracy() : 99999f;
        return candidateAccuracy < currentAccuracy * 0.85f || candidate.getTime() > current.getTime();
    }

    public final void requestLocation(boolean force) {
        if (!hasLocationPermission()) {
            sendToPage("receiveNativeRadioLocation({success:false,reason:'permission'})");
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            sendToPage("receiveNativeRadioLocation({success:false,reason:'unavailable'})");
            return;
        }
        Location best = null;
        // The best last-known fix from the network, GPS and passive providers is kept. A provider
        // that throws is skipped.
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            try {
                Location candidate = manager.getLastKnownLocation(provider);
                if (isBetterLocation(candidate, best)) best = candidate;
            } catch (Exception ignored) {}
        }
        lastLocation = best;
        // Without force, a fix under 5 minutes old and under 12 km accurate, or with unknown
        // accuracy, is answered at once from lastLocation through variant 7 on the UI thread.
        if (!force && best != null && System.currentTimeMillis() - lastLocation.getTime() < LOCATION_FRESH_MS && (!lastLocation.hasAccuracy() || lastLocation.getAccuracy() < LOCATION_MAX_CACHED_METERS)) {
            runOnUiThread(new MainActivityTask(this, 7));
            return;
        }
        // Any earlier request is cancelled first, its timeout and listener, so only the new
        // listener can deliver.
        if (locationRequesting) {
            mainHandler.removeCallbacks(stopLocationRunnable);
            try {
                if (locationListener != null) manager.removeUpdates(locationListener);
            } catch (Exception ignored) {}
        }
        locationRequesting = true;
        locationListener = new NetworkLocationListener(this);
        boolean requested = false;
        // Network and GPS are each asked for one update, and each is tried on its own. If neither
        // is enabled or both fail, the answer comes straight from lastLocation.
        try {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, getMainLooper());
                requested = true;
            }
        } catch (Exception ignored) {}
        try {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, getMainLooper());
                requested = true;
            }
        } catch (Exception ignored) {}
        if (!requested) {
            runOnUiThread(new MainActivityTask(this, 7));
            return;
        }
        // Started only after a request succeeded: the timeout runs stopLocationRunnable after 4.8
        // s if no fix has arrived.
        mainHandler.removeCallbacks(stopLocationRunnable);
        mainHandler.postDelayed(stopLocationRunnable, LOCATION_RESULT_TIMEOUT_MS);
    }

    public final boolean hasLocationPermission() {
        // Coarse or fine location is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Works through pendingEmbed.uris starting at request.index. Each uri is paused, edited,
     * recorded in savedUris or failedUris, and its playback is restored. The library is saved
     * once at the end, and finishEmbedEdit("") then reports the result.
     */
    public static void processPendingTitles(MainActivity activity) {
        CoverSaveRequest request = activity.pendingEmbed;
        if (request == null) return;
        while (request.index < request.uris.size()) {
            String uriText = (String) request.uris.get(request.index);
            PlaybackService service = PlaybackService.instance;
            PlaybackSnapshot playback = null;
            String resultUri = uriText;
            try {
                if (service != null) {
                    // Playback has to be paused on the UI thread, so the pause runs as a
                    // FutureTask there and this thread waits up to 5 s. A timeout or error cancels
                    // the task and counts as a failure for this uri.
                    FutureTask<?> task = new FutureTask<>(new PausePlaybackTask(service, uriText));
                    activity.runOnUiThread(task);
                    try {
                        playback = (PlaybackSnapshot) task.get(5L, TimeUnit.SECONDS);
                    } catch (Exception waitError) {
                        task.cancel(false);
                        throw waitError;
                    }
                }
                // With a file name the title is embedded and the file may be renamed, which can
                // change the uri. Otherwise the image data is written into the tags, saved as a
                // cover file, and the cached original picture is dropped so the new cover shows.
                if (request.fileName != null) {
                    resultUri = activity.embedTitle(uriText, request.fileName);
                } else {
                    FolderDownloads.editTagsSafely(activity, Uri.parse(uriText), null, request.imageData);
                    try { CoverStore.saveCoverJpeg(activity, uriText, request.imageData); }
                    catch (Exception ignored) {}
                    synchronized (activity.coverCache) { activity.coverCache.remove(uriText + COVER_ORIGINAL_SUFFIX); }
                    JSONObject song = activity.songLibrary.get(uriText);
                    if (song != null) song.put("cover", activity.coverUrl(uriText));
                    activity.runOnUiThread(new SongRefreshTask(uriText, 0));
                }
                request.savedUris.put(uriText);
            } catch (RecoverableSecurityException securityError) {
                // The first RecoverableSecurityException for a uri returns without advancing
                // index, so a later call on the same request resumes at this uri. Because
                // securityPromptShown stays set, a second such failure on the same uri is counted
                // as failed instead of prompting again.
                if (!request.securityPromptShown) {
                    request.securityPromptShown = true;
                    activity.runOnUiThread(new DispatchTask(activity, securityError, 3));
                    return;
                }
                request.failedUris.put(uriText);
            } catch (Exception editError) {
                request.failedUris.put(uriText);
                // Any CloudException, or an error with the message "recovery", shows the
                // backup-kept warning. Other failures show the title warning only in title mode;
                // failed covers are reported just through failedUris.
                if ("recovery".equals(editError instanceof CloudException
                        ? "recovery" : editError.getMessage())) {
                    activity.showStatus("No se pudo restaurar el archivo. Se conservó su respaldo en Spot Song; no desinstales la app.",
                            "Could not restore the file. Its backup is retained in Spot Song; do not uninstall the app.");
                }
                else if (request.fileName != null) {
                    activity.showStatus("No se guardó el título: formato no compatible, falta de espacio o permiso de escritura.",
                            "Title was not saved: unsupported format, insufficient storage or write permission.");
                }
            } finally {
                // Restaura la reproducción pausada para esta canción, también cuando la edición falla.
                if (service != null && playback != null) {
                    JSONObject refresh = activity.songLibrary.get(resultUri);
                    String title = request.fileName != null && refresh != null
                            ? refresh.optString("title") : null;
                    activity.runOnUiThread(new DeferredTask(service, playback, resultUri, title));
                }
            }
            // Index and securityPromptShown move on only after a uri is fully handled. The flag is
            // per uri, so each file gets at most one system prompt.
            request.index++;
            request.securityPromptShown = false;
        }
        // The library is saved once for the whole batch. If the save fails, the files keep their
        // changes and the user is asked to rescan.
        try { activity.saveLibrary(); }
        catch (Exception saveError) {
            activity.showStatus("Los archivos se actualizaron; vuelve a escanear Pandora para actualizar la biblioteca.",
                    "Files were updated; rescan Pandora to refresh the library.");
        }
        activity.finishEmbedEdit("");
    }

    public static void notifyVolumeChange(MainActivity activity) {
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Only a change since the last report is sent, along with the maximum so the page can
            // scale. Errors, such as a missing audio service, are ignored.
            int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (current != activity.lastSystemVolume) {
                activity.lastSystemVolume = current;
                activity.sendToPage("receiveSystemVolume(" + current + "," + maximum + ")");
            }
        } catch (Exception ignored) {
        }
    }

    public static void applyPlayback(PlaybackService service, PlaybackSnapshot playback, String uri, String fallbackTitle) {
        // The restore is skipped when the service has loaded something else since the pause: the
        // load token or the current uri no longer matches the snapshot.
        if (service.loadToken != playback.loadToken || !service.uri.equals(playback.uri)) return;
        if (fallbackTitle != null && !fallbackTitle.isEmpty()) service.title = fallbackTitle;
        // The position is set before playUri, and the play state is applied after it, from the
        // snapshot.
        service.position = playback.position;
        // playback.uri is the uri that was paused. Passing a renamed uri makes playback continue
        // from the file's new location.
        service.playUri(uri == null ? playback.uri : uri);
        service.playRequested = playback.playing;
    }

    public static int scoreLabelMatch(JSONObject entry, String term) {
        // A null entry scores -1000, so it ranks below any real entry. Exact label 50, containment
        // 25, +12 for each hint, and one -18 penalty for album, song, film or painting wording.
        if (entry == null) return -1000;
        String label = entry.optString("label").toLowerCase(Locale.ROOT);
        String query = term.toLowerCase(Locale.ROOT);
        String description = entry.optString("description").toLowerCase(Locale.ROOT);
        int score = label.equals(query) ? 50 : (label.contains(query) || query.contains(label) ? 25 : 0);
        for (String hint : new String[] { "singer", "rapper", "musician", "musical group", "band", "songwriter", "record producer", "composer", "dj", "vocalist" })
            if (description.contains(hint)) score += 12;
        if (description.contains("album") || description.contains("song") || description.contains("film") || description.contains("painting")) score -= 18;
        return score;
    }


    public final void importDownloads() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        try {
            // The scan runs on a copy, so songLibrary changes only through the loop below, which
            // adds entries that are neither already known nor recordings. isRecording reads each
            // entry's stored fields.
            LinkedHashMap<String, JSONObject> existing = new LinkedHashMap<>(songLibrary);
            scanDownloads(existing);
            JSONArray newSongs = new JSONArray();
            for (Map.Entry<String, JSONObject> entry : existing.entrySet()) {
                String uriText = entry.getKey();
                JSONObject song = entry.getValue();
                if (songLibrary.containsKey(uriText) || isRecording(song)) {
                    continue;
                }
                songLibrary.put(uriText, song);
                nativeUris.add(uriText);
                newSongs.put(song);
            }
            if (newSongs.length() == 0) return;
            // A failed save is ignored. The page still receives the new songs, which then exist
            // only in memory until a later save succeeds.
            try { saveLibrary(); } catch (IOException ignored) {}
            sendToPage("receiveNativeSongs(" + newSongs.toString() + ",false)");
            showStatus(newSongs.length() == 1
                            ? "Nueva canción detectada en Descargas."
                            : "Nuevas canciones detectadas en Descargas.",
                    newSongs.length() == 1
                            ? "New song found in Downloads."
                            : "New songs found in Downloads.");
        } catch (Exception ignored) {
        }
    }

    public final void cancelDownload() {
        // The running DownloadManager job, if any, is removed. Then, under the bridge lock, any
        // active blob export is detached and discarded, so the bridge cannot keep writing it.
        DownloadManager manager = downloadManager;
        if (manager != null) {
            long id = downloadId;
            if (id >= 0L) {
                try {
                    manager.remove(id);
                } catch (Exception ignored) {}
            }
        }
        downloadId = -1;
        DownloadBridge tracker = downloadBridge;
        synchronized (tracker.lock) {
            MediaExport active = tracker.session;
            if (active != null) {
                tracker.session = null;
                tracker.discardDownload(active);
            }
        }
    }

    public static boolean isRecording(JSONObject song) {
        // optString gives "" for missing fields, which isUnknownArtist treats as unknown and the
        // folder check treats as no path.
        String title = song.optString("title");
        String artist = song.optString("artist");
        String album = song.optString("album");
        String displayName = song.optString("displayName");
        String relativePath = song.optString("relativePath");
        return isRecordingFile(title, artist, album, displayName, relativePath);
    }

    public static String readAudioPermission() {
        // From Android 13 (TIRAMISU), music access uses READ_MEDIA_AUDIO; earlier versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
