/*
 * Runs one menu action, picked by taskId, against the activity held by the owning WebAppInterface;
 * each run takes exactly one switch branch and returns. Ids 0 to 19 have their own branches, and
 * every other id falls to the default branch. Actions start other screens or services, change
 * MainActivity state, or answer the web page through sendToPage. Failures shown to the user go
 * through showStatus or a toast, each with a Spanish and an English text. The task keeps no state
 * beyond its id and owner, so the same instance can be run again.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;
import com.garretec.app.SpotWebsiteActivity295;
import com.garretec.app.SpotYouTubeActivity281;

import java.io.File;

import org.json.JSONObject;

public final class MenuActionTask implements Runnable {
    /**
     * Selects the switch branch in run; any value outside 0 to 19 runs the default branch.
     */
    public final int taskId;
    public final WebAppInterface owner;

    public MenuActionTask(WebAppInterface owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Loop index for the artist-art deletion in case 3; it is declared before the switch
        // because all cases share one scope.
        int i = 0;
        switch (this.taskId) {
            case 0:
                Context context = this.owner.activity;
                try {
                    // Prefers the installed app's launch intent; getLaunchIntentForPackage returns
                    // null when the package is absent, and that null selects the store search
                    // fallback.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.castify");
                    if (intent == null) {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=Castify&c=apps"));
                    }
                    // The flag opens the target in its own task rather than on this activity's
                    // back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // Any failure, including no app able to handle the store search URI, ends in a
                    // toast instead of leaving run with an exception.
                    Toast.makeText(context, "Abre Castify desde tu teléfono / Open Castify on your phone", Toast.LENGTH_LONG).show();
                    return;
                }
            case 1:
                MainActivity mainActivity = this.owner.activity;
                try {
                    mainActivity.startActivity(new Intent(mainActivity, SpotWebsiteActivity295.class));
                    return;
                } catch (Exception e) {
                    mainActivity.showStatus("No se pudo abrir el sitio oficial.", "Unable to open official website.");
                    return;
                }
            case 2:
                Context serviceContext = this.owner.activity;
                try {
                    // Sends the STOP action to the playback service; any failure is swallowed, so
                    // this action never reports an error.
                    serviceContext.startService(new Intent(serviceContext, PlaybackService.class).setAction("STOP"));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 3:
                WebAppInterface webAppInterface = this.owner;
                // Case 3 clears temporary caches in a fixed order: files in CloudCache's
                // artCacheDir, a state push to the page, the in-memory cover cache, then files
                // under cacheDir/artist-art.
                CloudCache instance = CloudCache.getInstance(webAppInterface.activity);
                File[] listFiles = instance.artCacheDir.listFiles();
                // listFiles returns null when the directory is missing or unreadable, so that case
                // skips deletion rather than throwing.
                if (listFiles != null) {
                    for (File file : listFiles) {
                        file.delete();
                    }
                }
                // Refreshes the cache state the page sees once the disk files are gone.
                CloudCache.pushStateToActivity();
                MainActivity activity = webAppInterface.activity;
                // The clear runs under the coverCache monitor, so it is atomic with respect to any
                // other block that locks the same object.
                synchronized (activity.coverCache) {
                    activity.coverCache.clear();
                }
                File[] artistArtFiles = new File(webAppInterface.activity.getCacheDir(), "artist-art").listFiles();
                if (artistArtFiles != null) {
                    int length = artistArtFiles.length;
                    // Deletes only direct children and ignores each result; File.delete returns
                    // false for a non-empty subdirectory.
                    while (i < length) {
                        artistArtFiles[i].delete();
                        i++;
                    }
                }
                webAppInterface.activity.showStatus("Caché temporal eliminada. Las fotos guardadas de artistas se conservan.", "Temporary cache cleared. Saved artist photos are preserved.");
                return;
            case 4:
                MainActivity chartActivity = this.owner.activity;
                try {
                    // Tries a fresh combined chart with an empty tag; any exception falls back to
                    // the stored chart tagged 'cached', so the page can tell the two apart.
                    chartActivity.sendToPage("receiveChart(" + CoverStore.fetchCombinedCharts(chartActivity) + ",'')");
                    return;
                } catch (Exception e) {
                    chartActivity.sendToPage("receiveChart(" + CoverStore.readChartCache(chartActivity) + ",'cached')");
                    return;
                }
            case 5:
                // Sends the whole task to the background without finishing the activity; true
                // allows this even when the activity is not the task's root.
                this.owner.activity.moveTaskToBack(true);
                return;
            case 6:
                // Opens the system folder picker; the persistable grant flag allows the returned
                // tree permission to be kept past this session.
                Intent folderPicker = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Request code 9273 identifies the result.
                folderPicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                this.owner.activity.startActivityForResult(folderPicker, MainActivity.CUSTOM_DOWNLOAD_FOLDER_REQUEST);
                return;
            case 7:
                // Asks for legacy write storage access; the answer comes back through the
                // activity's permission callback under STORAGE_PERMISSION_REQUEST.
                this.owner.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, MainActivity.STORAGE_PERMISSION_REQUEST);
                return;
            case 8:
                MainActivity pickerActivity = this.owner.activity;
                try {
                    // The same grant flags. Request code 8 identifies the picked audio result.
                    pickerActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), MainActivity.FILE_REQUEST);
                    return;
                } catch (Exception e) {
                    // Reached when startActivityForResult throws, as it does when no app can
                    // handle an openable audio pick.
                    pickerActivity.showStatus("No hay selector de audio disponible.", "No audio picker available.");
                    return;
                }
            case 9:
                // Opens Bluetooth settings through the scanner's activity; if no settings screen
                // exists, the exception is ignored and the user sees nothing.
                DeviceScanner audioRouteController = this.owner.activity.deviceScanner;
                audioRouteController.getClass();
                try {
                    audioRouteController.activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                } catch (Exception e) {
                }
                return;
            case 10:
                this.owner.activity.deviceScanner.openAudioOutputSelector();
                return;
            case 11:
                this.owner.activity.deviceScanner.stopScan(true);
                return;
            case 12:
                MainActivity scanActivity = this.owner.activity;
                // A scan in progress takes priority over the permission check.
                if (scanActivity.libraryScanning.get()) {
                    scanActivity.showStatus("Pandora sigue buscando tu música…", "Pandora is still finding your music…");
                    return;
                } else if (scanActivity.checkSelfPermission(MainActivity.readAudioPermission()) != PackageManager.PERMISSION_GRANTED) {
                    scanActivity.musicPermissionPending = true;
                    if (scanActivity.permissionRequestInFlight) {
                        scanActivity.showStatus("Acepta el permiso de música para continuar.", "Allow music access to continue.");
                        return;
                    }
                    scanActivity.permissionRequestInFlight = true;
                    scanActivity.requestPermissions(new String[]{MainActivity.readAudioPermission()}, MainActivity.PERMISSION_REQUEST);
                    return;
                } else {
                    // Permission is held, so the pending marker is cleared because the scan starts
                    // now.
                    scanActivity.musicPermissionPending = false;
                    scanActivity.scanLibrary();
                    return;
                }
            case 13:
                MainActivity overlayActivity = this.owner.activity;
                // The overlay is built only once; while overlayLayout is set, later runs of case
                // 13 do nothing.
                if (overlayActivity.overlayLayout == null) {
                    LinearLayout linearLayout = new LinearLayout(overlayActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setBackgroundColor(-15721685);
                    linearLayout.setOnApplyWindowInsetsListener(new StatusBarInsetsListener(overlayActivity, 0));
                    linearLayout.post(new InsetsRequestTask(linearLayout, 0));
                    LinearLayout header = new LinearLayout(overlayActivity);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setBackgroundColor(-15521211);
                    header.setMinimumHeight(overlayActivity.dp(53));
                    // Header row, left to right: a back-arrow button, the app icon, a stretching
                    // title, then refresh and close buttons, each button running a
                    // MainActivityTask by id.
                    header.addView(overlayActivity.createActionButton("‹", new MainActivityTask(overlayActivity, 9)));
                    ImageView imageView = new ImageView(overlayActivity);
                    imageView.setImageDrawable(overlayActivity.getApplicationInfo().loadIcon(overlayActivity.getPackageManager()));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    header.addView(imageView, new LinearLayout.LayoutParams(overlayActivity.dp(33), overlayActivity.dp(33)));
                    overlayActivity.overlayTitle = overlayActivity.createActionButton("Spot Song · Servicio externo", new EmptyTask());
                    overlayActivity.overlayTitle.setTextSize(15.0f);
                    // The zero width with weight 1 makes the title fill the remaining row.
                    header.addView(overlayActivity.overlayTitle, new LinearLayout.LayoutParams(0, overlayActivity.dp(53), 1.0f));
                    header.addView(overlayActivity.createActionButton("↻", new MainActivityTask(overlayActivity, 10)));
                    header.addView(overlayActivity.createActionButton("✕", new MainActivityTask(overlayActivity, 11)));
                    linearLayout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, overlayActivity.dp(53)));
                    MainActivityTask onCancel = new MainActivityTask(overlayActivity, 12);
                    DownloadDialogController fileDownloadController = overlayActivity.downloadDialog;
                    // The shared download dialog now reports cancel and success through
                    // MainActivityTask 12 and 13, replacing whatever callbacks it held before.
                    fileDownloadController.onCancel = onCancel;
                    fileDownloadController.onSuccess = new MainActivityTask(overlayActivity, 13);
                    // overlayLayout is set before the WebView is created, so the once-only guard
                    // holds even if a later step throws.
                    overlayActivity.overlayLayout = linearLayout;
                    overlayActivity.rootLayout.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Cookies are enabled before the WebView is created and loads its page.
                    CookieManager.getInstance().setAcceptCookie(true);
                    WebView webView = overlayActivity.createWebView();
                    overlayActivity.webViewStack.add(webView);
                    // Height 0 with weight 1 lets the WebView take all the space below the 53 dp
                    // header.
                    linearLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    webView.loadUrl("https://flacdownloader.com/");
                    return;
                }
                return;
            case 14:
                this.owner.getClass();
                // Clicks the page's online search button through optional chaining, so nothing
                // happens if that element is absent.
                this.owner.activity.sendToPage("document.getElementById(\"onlineMusicSearchBtn\")?.click()");
                return;
            case 15:
                DeviceScanner deviceScanner = this.owner.activity.deviceScanner;
                deviceScanner.getClass();
                try {
                    // If no cast settings screen exists, the catch sends a bilingual message to
                    // the page instead.
                    deviceScanner.activity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                    return;
                } catch (Exception e) {
                    deviceScanner.router.routeMessage("Abre Google Home para transmitir el audio del teléfono.", "Open Google Home to cast phone audio.");
                    return;
                }
            case 16:
                Context settingsContext = this.owner.activity;
                Uri parse = Uri.parse("package:" + settingsContext.getPackageName());
                // Unlike most launches here, this one has no catch, so a failure to open app
                // details propagates out of run.
                settingsContext.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", parse));
                return;
            case 17:
                this.owner.activity.deviceScanner.startScan();
                return;
            case 18:
                Context youTubeContext = this.owner.activity;
                try {
                    youTubeContext.startActivity(new Intent(youTubeContext, SpotYouTubeActivity281.class));
                    return;
                } catch (Exception e) {
                    Toast.makeText(youTubeContext, "No se pudo abrir YouTube / Could not open YouTube", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 19:
                this.owner.getClass();
                StringBuilder stringBuilder = new StringBuilder("receiveEqualizer(");
                PlaybackService playbackService = PlaybackService.instance;
                // Gives "{}" when no service exists and an empty object when the service has no
                // equalizer.
                String equalizerCall = stringBuilder + (playbackService == null ? "{}" : (playbackService.equalizer == null ? new JSONObject() : playbackService.equalizer.getEqualizerState()).toString()) + ")";
                this.owner.activity.sendToPage(equalizerCall);
                return;
            default:
                this.owner.getClass();
                PlaybackService playback = PlaybackService.instance;
                // Runs only with an active remote player: it saves state and captures the current
                // position before the remote player is closed and cleared, drops the device, then
                // replays the same uri locally.
                if (playback != null && playback.remotePlayer != null) {
                    playback.saveState();
                    playback.position = (int) playback.getPosition();
                    playback.remotePlayer.close();
                    playback.remotePlayer = null;
                    playback.device = null;
                    playback.playUri(playback.uri);
                }
                // The output selector opens in every case, with or without a remote player.
                this.owner.activity.deviceScanner.openAudioOutputSelector();
                return;
        }
    }
}
