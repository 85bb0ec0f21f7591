/*
 * Checks the served page against the Java sources. servedPage fetches the page through the app's
 * WebViewClient, and found scans every .java file under src/main/java with a regex. One test
 * requires each script function and element id those sources name to appear in the HTML. The other
 * calls the SpotAndroid bridge with each theme option and checks the surface colours it stores.
 */
package com.garretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page (assets/index.html) as MainActivity serves it, against what the Java sources ask of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class PageTest {
    static String servedPage(MainActivity activity) throws Exception {
        // Requests the URL the activity last loaded; the mime check fails early if the client
        // serves anything other than the HTML page.
        WebResourceResponse page = Start.request(activity.webView, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        return new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Every string of the form "name(" (a script call) and getElementById(\"id\") in src/main/java. */
    static TreeSet<String> found(Pattern pattern) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // The path is relative to the working directory, so the tests must run from the module
        // root; try-with-resources closes the walk's stream.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // Reads each whole file and adds group 1 of every match; the TreeSet drops
                // duplicates and keeps the names sorted.
                Matcher m = pattern.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) names.add(m.group(1));
            }
        }
        return names;
    }

    @Test
    public void servedPageDefinesEveryFunctionAndElementTheJavaSourcesCall() throws Exception {
        String html = servedPage(Start.launch().get());
        TreeSet<String> functions = found(Pattern.compile("\"([A-Za-z_$][\\w$]*)\\("));
        // An "if(" inside a script string matches the call pattern but is no function the page
        // defines.
        functions.remove("if");
        // Guards against a vacuous pass: if src/main/java were not found, the set would be empty
        // and nothing would be missing.
        assertTrue(functions.toString(), functions.size() > 30);
        List<String> missing = new ArrayList<>();
        for (String name : functions) if (!html.contains("function " + name + "(")) missing.add(name);
        // The pattern matches the backslash-escaped quotes as they appear inside Java string
        // literals in the source text.
        for (String id : found(Pattern.compile("getElementById\\(\\\\\"(\\w+)\\\\\"\\)"))) {
            if (!html.contains("id=\"" + id + "\"")) missing.add("#" + id);
        }
        // Comparing against "[]" lists every missing function and #id in the failure message at
        // once.
        assertEquals("[]", missing.toString());
    }

    @Test
    public void everyThemeThePageOffersIsOneTheAppApplies() throws Exception {
        MainActivity activity = Start.launch().get();
        Matcher select = Pattern.compile("<select id=\"themeName\">(.*?)</select>").matcher(servedPage(activity));
        assertTrue(select.find());
        Matcher option = Pattern.compile("<option>(\\w+)</option>").matcher(select.group(1));
        SharedPreferences prefs = activity.getSharedPreferences("spot", 0);
        TreeSet<Integer> colours = new TreeSet<>();
        while (option.find()) {
            // Removing the key first makes the contains check prove that this option's call stored
            // it.
            prefs.edit().remove("surfaceColor").commit();
            Start.call(activity.webView, "SpotAndroid", "theme(\"" + option.group(1) + "\")");
            Start.run(50);
            assertTrue(option.group(1), prefs.contains("surfaceColor"));
            colours.add(prefs.getInt("surfaceColor", 0));
        }
        // Across all options, exactly two distinct surface colours must be stored.
        assertEquals(2, colours.size());
    }
}
