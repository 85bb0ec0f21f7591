package com.garretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class MainActivityTest {
    @Test
    public void startRequestsThePageAndServesItFromAssets() throws Exception {
        MainActivity activity = Start.launch().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals("https://spot.local/index.html", url);
        // The served body must equal the asset byte for byte, so the page comes from the APK's
        // assets unchanged.
        WebResourceResponse page = Start.request(activity.webView, url);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), page.getData().readAllBytes());
    }
}
