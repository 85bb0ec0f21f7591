/*
 * Hosts a mobile YouTube page in a WebView under a dark header with back, reload and close glyph
 * buttons and a search bar, all built in code in onCreate. performSearch reads the search field,
 * builds a results URL and loads it into the shared webView. isYouTubeUrl and openExternally are
 * static helpers that receive the activity as an argument. The rootLayout, contentLayout,
 * customView and customViewCallback fields are shared with hideCustomView and onBackPressed so a
 * fullscreen view can be removed and the normal content shown again. The lifecycle overrides
 * forward resume and pause to the WebView and destroy it before the activity goes.
 */
package com.garretec.app;

import app.download.ActivityAction;
import app.download.DelegatingClickListener;
import app.download.FullscreenChromeClient;
import app.download.NavigationClient;
import app.download.SearchActionListener;
import app.download.StatusBarInsetsListener;
import app.download.WindowHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class SpotYouTubeActivity281 extends Activity {

    public WebView webView;

    public FrameLayout rootLayout;

    public LinearLayout contentLayout;

    public EditText searchInput;

    /**
     * The fullscreen view currently held in rootLayout, or null when none is shown; hideCustomView
     * and onBackPressed test it to decide whether fullscreen is active.
     */
    public View customView;

    /**
     * Paired with customView; hideCustomView notifies it and then clears it so it is used once.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    public static final int NO_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(0xff17191f);
        getWindow().setNavigationBarColor(0xff101b2b);
        // Clearing every system UI flag, including the light-bar flags, keeps the bar icons
        // light on the dark bar colours.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The helper is only reached on API 30 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.setDecorFitsSystemWindows(getWindow());
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xff17191f);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(0xff17191f);
        // contentLayout holds the header, the search bar and the WebView, so everything except a
        // fullscreen view lives under it; hideCustomView makes it visible again.
        contentLayout.setOnApplyWindowInsetsListener(new StatusBarInsetsListener(this, 2));

        rootLayout.addView(
                contentLayout,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Children added to contentLayout after this call still appear, because contentLayout is
        // already attached through rootLayout.
        setContentView(rootLayout);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xff132a45);
        header.setPadding(dpToPx(4), 0, dpToPx(4), 0);

        // Each button gets its own ActivityAction built from this activity and a distinct integer,
        // 0 to 3 across the buttons and 4 for the post below.
        TextView backButton = createIconButton("‹", "Regresar", new ActivityAction(this, 0));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dpToPx(38), dpToPx(53));
        header.addView(backButton, backParams);

        ImageView appIcon = new ImageView(this);
        appIcon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(33), dpToPx(33));
        header.addView(appIcon, iconParams);

        TextView title = new TextView(this);
        title.setText("Spot Song · YouTube");
        title.setTextColor(0xffffffff);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(15);
        title.setPadding(dpToPx(11), 0, 0, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take the width left after the fixed 38dp, 33dp,
        // 42dp and 42dp items, and END ellipsizing cuts the text if even that is too narrow.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(53),
                1);
        header.addView(title, titleParams);

        TextView refreshButton = createIconButton("↻", "Recargar", new ActivityAction(this, 1));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(
                dpToPx(42),
                dpToPx(53));
        header.addView(refreshButton, refreshParams);

        TextView closeButton = createIconButton("✕", "Cerrar", new ActivityAction(this, 2));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                dpToPx(42),
                dpToPx(53));
        header.addView(closeButton, closeParams);

        contentLayout.addView(
                header,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(53)));

        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        searchBar.setBackgroundColor(0xff101b2b);

        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setTextColor(0xffffffff);
        searchInput.setHintTextColor(0xffa9aeb8);
        searchInput.setHint("Buscar videos / Search videos");
        searchInput.setTextSize(14);
        // IME_ACTION_SEARCH puts a search key on the keyboard; the editor-action listener attached
        // below receives it.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setBackgroundTintList(ColorStateList.valueOf(0xff56799e));

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(45),
                1);
        searchBar.addView(searchInput, inputParams);

        TextView searchButton = createIconButton("⌕", "Buscar / Search", new ActivityAction(this, 3));

        LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(
                dpToPx(48),
                dpToPx(45));
        searchBar.addView(searchButton, searchButtonParams);

        searchInput.setOnEditorActionListener(new SearchActionListener(this, 0));

        contentLayout.addView(
                searchBar,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(53)));

        // post queues ActivityAction 4 on the UI thread, so it runs after onCreate has returned
        // rather than during it.
        contentLayout.post(new ActivityAction(this, 4));

        webView = new WebView(this);
        webView.setBackgroundColor(0xff000000);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media needs a user gesture to start, pages cannot open popups or extra windows, file and
        // content URIs are blocked, and HTTPS pages may not load HTTP resources.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new NavigationClient(this, 1));
        webView.setWebChromeClient(new FullscreenChromeClient(this, 1));

        // Height 0 with weight 1 gives the WebView all vertical space left under the 53dp header
        // and the 53dp search bar.
        contentLayout.addView(
                webView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1));

        webView.loadUrl("https://m.youtube.com/");
    }

    /**
     * Builds a transparent, centred text glyph that acts as a button; the description becomes the
     * content description that screen readers announce, and clicks reach action through a
     * DelegatingClickListener.
     */
    public final TextView createIconButton(String text, String description, Runnable action) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setContentDescription(description);
        button.setTextColor(0xffffffff);
        button.setTextSize(24);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0x00000000);
        button.setOnClickListener(new DelegatingClickListener(action, 2));
        return button;
    }

    /**
     * A blank query returns at once, leaving the page and the keyboard as they are. Otherwise the
     * query is form-encoded as UTF-8, so "lo fi" becomes "lo+fi" and the loaded URL ends in
     * search_query=lo+fi. If encoding throws, the home page loads instead. In both cases the
     * keyboard is then hidden and focus cleared.
     */
    public final void performSearch() {
        String query = searchInput.getText().toString().trim();

        if (query.isEmpty()) {
            return;
        }

        try {
            String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
            webView.loadUrl("https://m.youtube.com/results?search_query=" + encodedQuery);
        } catch (Exception exception) {
            webView.loadUrl("https://m.youtube.com/");
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    public static boolean isYouTubeUrl(SpotYouTubeActivity281 activity, Uri uri) {
        if (uri == null) {
            return false;
        }

        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        String host = uri.getHost();

        if (host == null) {
            return false;
        }

        // Locale.ROOT keeps the lowercasing independent of the device language, so a host
        // containing "I" is not changed by Turkish casing rules.
        String value = host.toLowerCase(Locale.ROOT);

        return value.equals("youtube.com")
                || value.endsWith(".youtube.com")
                || value.equals("youtu.be")
                || value.equals("youtube-nocookie.com")
                || value.endsWith(".youtube-nocookie.com");
    }

    /**
     * Hands uri to whichever app handles ACTION_VIEW; if startActivity throws, for example because
     * no app can open it, a short bilingual toast is shown instead of the exception escaping.
     */
    public static void openExternally(SpotYouTubeActivity281 host, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            host.startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(
                    host,
                    "No se pudo abrir el enlace / Could not open link",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, 53dp gives
     * 145.75, which rounds to 146.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Does nothing when no fullscreen view is shown. Otherwise it removes the view from
     * rootLayout, shows the bars and WebView again, drops the fullscreen window flag and then
     * reports the hidden view through the callback.
     */
    public final void hideCustomView() {
        if (customView == null) {
            return;
        }

        rootLayout.removeView(customView);
        customView = null;

        contentLayout.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * The WebView is stopped and destroyed before super.onDestroy, and the field is set to null so
     * the null checks in onResume, onPause and onBackPressed skip it afterwards.
     */
    @Override
    public final void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back first leaves fullscreen, then steps back in WebView history, and only when neither
     * applies falls through to the default handling, which finishes the activity.
     */
    @Override
    public final void onBackPressed() {
        if (customView != null) {
            hideCustomView();
            return;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        super.onBackPressed();
    }
}
