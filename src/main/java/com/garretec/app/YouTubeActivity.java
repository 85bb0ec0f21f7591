/*
 * Shows a SoundCloud mobile search page in a WebView below a close button, a title, a search bar,
 * a thin progress bar and a hidden status line, all coloured from a surface colour saved in the
 * "spot" preferences. The "english" intent extra picks English or Spanish labels and the fallback
 * query. The "query" extra fills the search field, and performSearch loads its results. WebView
 * state is saved in onSaveInstanceState and restored in onCreate, so a recreated activity keeps
 * its page instead of searching again. hideCustomView, used by onBackPressed and onDestroy, leaves
 * fullscreen through the shared customView fields.
 */
package com.garretec.app;

import app.download.BackCallback;
import app.download.BackCallbackRegistrar;
import app.download.DelegatingClickListener;
import app.download.DownloadHandler;
import app.download.FullscreenChromeClient;
import ui.InsetsConsumer;
import app.download.NavigationClient;
import app.download.SearchActionListener;
import app.download.WindowHelper;
import app.download.YouTubeActivityTask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class YouTubeActivity extends Activity {

    public WebView webView;

    public FrameLayout rootLayout;

    public LinearLayout contentLayout;

    public EditText searchInput;

    public TextView statusText;

    public View customView;

    public WebChromeClient.CustomViewCallback customViewCallback;

    public ProgressBar progressBar;

    /**
     * Read once from the intent in onCreate; false, which is also the result when the extra is
     * absent, selects the Spanish texts.
     */
    public boolean english;

    public static final int NO_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        english = getIntent().getBooleanExtra("english", false);
        SharedPreferences prefs = getSharedPreferences("spot", MODE_PRIVATE);
        // The default 0xfff7f7f7 is a near-white with a luminance of about 0.93, so without a
        // saved colour the screen counts as light.
        int surface = prefs.getInt("surfaceColor", 0xfff7f7f7);
        // A light surface gets dark text and dark system bar icons
        boolean lightSurface = Color.luminance(surface) > .5d;
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.setDecorFitsSystemWindows(getWindow());
            // The light appearance flags make the bar icons dark; 0 clears them so the icons stay
            // light on a dark surface. This is only set on API 30 and later.
            WindowHelper.setBarAppearance(
                    getWindow().getDecorView().getWindowInsetsController(),
                    lightSurface
                            ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                            : 0);
        }
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(surface);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout);

        setContentView(rootLayout);

        // requestApplyInsets right after the listener is attached asks for insets to be dispatched
        // again, so the listener sees the current window.
        rootLayout.setOnApplyWindowInsetsListener(new InsetsConsumer());

        rootLayout.requestApplyInsets();

        LinearLayout top = new LinearLayout(this);

        top.setGravity(Gravity.CENTER_VERTICAL);

        Button close = new Button(this);

        close.setText("×");

        // Both buttons pass this activity to YouTubeActivityTask with a distinct integer, 0 for
        // close and 1 for search.
        close.setOnClickListener(new DelegatingClickListener(new YouTubeActivityTask(this, 0), 3));

        top.addView(close, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(52)));

        TextView title = new TextView(this);

        title.setText("Spot Song · SoundCloud");

        title.setTextColor(lightSurface ? 0xff000000 : 0xffffffff);

        title.setTextSize(18);

        top.addView(title, new LinearLayout.LayoutParams(0, dpToPx(48), 1));

        contentLayout.addView(top);

        LinearLayout searchBar = new LinearLayout(this);

        searchInput = new EditText(this);

        searchInput.setSingleLine(true);

        searchInput.setTextColor(lightSurface ? 0xff000000 : 0xffffffff);

        searchInput.setHintTextColor(lightSurface ? 0xff666666 : 0xffbbbbbb);

        searchInput.setHint(english ? "Search SoundCloud" : "Buscar en SoundCloud");

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, dpToPx(52), 1));

        Button search = new Button(this);

        search.setText(english ? "Search" : "Buscar");

        search.setOnClickListener(new DelegatingClickListener(new YouTubeActivityTask(this, 1), 3));

        searchBar.addView(search);

        contentLayout.addView(searchBar);

        searchInput.setOnEditorActionListener(new SearchActionListener(this, 1));

        // The horizontal style draws a thin bar; the height is a fixed 3dp.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(3)));

        // Starts as GONE, so it takes no space in the column until it is made visible.
        statusText = new TextView(this);

        statusText.setTextColor(lightSurface ? 0xff000000 : 0xffffffff);

        statusText.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));

        statusText.setVisibility(View.GONE);

        contentLayout.addView(statusText);

        webView = new WebView(this);

        // Height 0 with weight 1 fills the space left under the bars above it.
        contentLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);

        settings.setAllowFileAccess(false);

        settings.setAllowContentAccess(false);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setMediaPlaybackRequiresUserGesture(true);

        webView.setDownloadListener(new DownloadHandler(this, 1));

        webView.setWebViewClient(new NavigationClient(this, 2));

        webView.setWebChromeClient(new FullscreenChromeClient(this, 2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackRegistrar.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
        }

        // A missing "query" extra yields null, which setText shows as empty text, so the
        // performSearch call below falls back to the default query.
        searchInput.setText(getIntent().getStringExtra("query"));

        // A fresh start, or a saved bundle that restoreState cannot use (it returns null),
        // triggers a search. A successful restore keeps the restored page and history and skips
        // the search.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {

            performSearch();

        }

    }

    /**
     * A blank field is replaced by a language-dependent default rather than ignored. The keyboard
     * is hidden and focus cleared before loading. appendQueryParameter percent-encodes the query,
     * so "música canciones" is sent as q=m%C3%BAsica%20canciones.
     */
    public final void performSearch() {

        String query = searchInput.getText().toString().trim();

        if (query.isEmpty()) {

            query = english ? "music songs" : "música canciones";

        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        searchInput.clearFocus();

        webView.loadUrl(Uri.parse("https://m.soundcloud.com/search")
                .buildUpon()
                .appendQueryParameter("q", query)
                .build()
                .toString());

    }

    /**
     * Same rounding conversion as elsewhere; 52dp at density 3.0 gives 156 pixels.
     */
    public final int dpToPx(int dp) {

        return Math.round(dp * getResources().getDisplayMetrics().density);

    }

    /**
     * The callback is copied to a local and the field is cleared before onCustomViewHidden runs,
     * so each stored callback is invoked at most once.
     */
    public final void hideCustomView() {

        if (customView == null) {
            return;
        }

        rootLayout.removeView(customView);

        customView = null;

        contentLayout.setVisibility(View.VISIBLE);

        WebChromeClient.CustomViewCallback callback = customViewCallback;

        customViewCallback = null;

        if (callback != null) {
            callback.onCustomViewHidden();
        }

    }

    /**
     * The WebView writes its history into outState before super saves the view hierarchy; onCreate
     * reads it back with restoreState.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {

        webView.saveState(outState);

        super.onSaveInstanceState(outState);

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
     * Fullscreen is left first, so the custom view is handed back while the WebView still exists.
     * The WebView is then detached from its parent before destroy is called.
     */
    @Override
    public final void onDestroy() {

        hideCustomView();

        if (webView != null) {

            webView.stopLoading();

            ((ViewGroup) webView.getParent()).removeView(webView);

            webView.destroy();

        }

        super.onDestroy();

    }

    /**
     * Uses the same order of fullscreen first, then history, but the last step calls finish
     * directly instead of the default back handling.
     */
    @Override
    public final void onBackPressed() {

        if (customView != null) {

            hideCustomView();

            return;

        }

        if (webView.canGoBack()) {

            webView.goBack();

            return;

        }

        finish();

    }

}
