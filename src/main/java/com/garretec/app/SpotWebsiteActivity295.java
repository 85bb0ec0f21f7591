package com.garretec.app;

import app.download.DownloadHandler;
import app.download.FullscreenChromeClient;
import app.download.NavigationClient;
import app.download.StatusBarInsetsListener;
import app.download.WindowHelper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Shows the official site in a WebView under a thin progress bar. NavigationClient keeps the site's
 * host inside and sends other links out, DownloadHandler sends https downloads out, and
 * FullscreenChromeClient drives the progress bar.
 */
public final class SpotWebsiteActivity295 extends Activity {

    public WebView webView;

    public ProgressBar progressBar;

    public static final int NO_FLAGS = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(0xff17191f);
        getWindow().setNavigationBarColor(0xff101b2b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.setDecorFitsSystemWindows(getWindow());
        }

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(0xff17191f);
        contentLayout.setOnApplyWindowInsetsListener(new StatusBarInsetsListener(this, 1));
        setContentView(contentLayout);

        // The horizontal style draws a thin bar; the height is 3dp.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(3 * getResources().getDisplayMetrics().density)));

        webView = new WebView(this);
        webView.setBackgroundColor(0xff000000);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new NavigationClient(this, 0));
        webView.setWebChromeClient(new FullscreenChromeClient(this, 0));
        webView.setDownloadListener(new DownloadHandler(this, 0));

        contentLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        webView.loadUrl("https://music-site.example/");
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
     * Back steps through page history, then closes the screen.
     */
    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
