package com.garretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs MainActivity under Robolectric and plays the WebView host's part. It serves the
 * page load through the app's WebViewClient, prints each script the app sends to the page, and
 * takes each line of standard input as a page call: {@code name(args)} on SpotAndroid, or
 * {@code Object.name(args)} on another object the app adds to its top WebView; {@code back},
 * {@code result <uri>}, {@code result cancel} (also the system's confirmations), {@code get <url>}
 * (a page request, such as an image), {@code download <url> <mime> [content-disposition]} (a
 * download the top WebView starts), {@code wait <ms>}. It runs the app's own screens as Android
 * would and prints what shows: screens, the overlay's and screens' loads, toasts, dialogs and bar
 * colours; {@code tap <text>}, {@code type <text>}, {@code link <url>}, {@code leave} and
 * {@code return} play the user's part there. End of input destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {
    /** Scripts the app sent to any WebView, in order. */
    public static final List<String> scripts = new ArrayList<>();
    public static boolean echo;

    /** The page's side of every WebView: records and prints scripts, answers callbacks. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            if (echo) System.out.println("page <- " + script);
            // A page answers the batch call with true, so that the next batch follows.
            String answer = script.startsWith("appendNativeLibrary(") ? "true" : "null";
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    /** Grants what the manifest asks for, as a user who accepts, and starts the activity. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        StubMediaStore.install(app);
        StubDocuments.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A WebView's request for the url, as a tap on a link or the page load makes it. */
    public static WebResourceRequest link(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Serves a request through the WebViewClient the app gave the view. */
    public static WebResourceResponse request(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, link(url, true));
    }

    /** Loads the page the activity asked for and reports it finished, as the WebView would. */
    public static String loadPage(MainActivity activity) throws Exception {
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        WebResourceResponse page = request(activity.webView, url);
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        if (echo) System.out.println("load " + url + ": " + page.getMimeType() + ", " + html.length() + " chars");
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        return html;
    }

    /** Runs the main looper in step with real time for the given milliseconds. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The view and every view below it, in drawing order. */
    public static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Clicks the first shown view below root whose text or content description is the label. */
    public static boolean click(View root, String label) {
        for (View view : views(root, new ArrayList<>())) {
            if (view.isShown() && (label.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && label.equals(((TextView) view).getText().toString()))) return view.performClick();
        }
        return false;
    }

    /** The user leaves the app: the top screen pauses and stops, and the app is told its UI hides. */
    public static void leave(List<ActivityController<? extends Activity>> screens) {
        screens.get(screens.size() - 1).pause().stop();
        for (ActivityController<? extends Activity> screen : screens) screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** Calls {@code name(json args)} on the named JavaScript object of the view, as a page would. */
    public static Object call(WebView view, String object, String line) throws Exception {
        int open = line.indexOf('(');
        String name = line.substring(0, open).trim();
        JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        Object target = shadowOf(view).getJavascriptInterface(object);
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                Object v = args.isNull(i) ? null : args.get(i);
                if (types[i] == String.class) values[i] = v == null ? null : String.valueOf(v);
                else if (types[i] == boolean.class) values[i] = args.getBoolean(i);
                else if (types[i] == int.class) values[i] = args.getInt(i);
                else if (types[i] == long.class) values[i] = args.getLong(i);
                else if (types[i] == float.class) values[i] = (float) args.getDouble(i);
                else values[i] = args.getDouble(i);
            }
            return m.invoke(target, values);
        }
        throw new NoSuchMethodException(object + "." + name + "/" + args.length());
    }

    @Test
    public void start() throws Exception {
        echo = true;
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        loadPage(activity);
        StubLocation.feedLocation(activity);
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line);
            } catch (Exception ignored) {
            }
            input.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        Intent opened = null;
        Object asked = null, seen = null;
        ServiceController<PlaybackService> service = null;
        List<ActivityController<? extends Activity>> screens = new ArrayList<>(List.of(controller));
        Map<WebView, String> loaded = new WeakHashMap<>();
        String shown = "", colours = "";
        int toasts = 0;
        while (true) {
            run(50);
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    System.out.println("opens " + next);
                    opened = next;
                    asked = null;
                    continue;
                }
                ActivityController<? extends Activity> below = screens.get(screens.size() - 1).pause();
                screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                below.stop();
                System.out.println("screen " + screens.get(screens.size() - 1).get().getClass().getSimpleName());
            }
            ActivityController<? extends Activity> closing = screens.get(screens.size() - 1);
            if (screens.size() > 1 && closing.get().isFinishing()) {
                screens.remove(closing.pause());
                screens.get(screens.size() - 1).restart().resume();
                closing.stop().destroy();
                System.out.println("screen " + closing.get().getClass().getSimpleName() + " closes");
            }
            Activity top = screens.get(screens.size() - 1).get();
            if (shadowOf(top).isTaskMovedToBack()) {
                ReflectionHelpers.setField(shadowOf(top), "isTaskMovedToBack", false);
                System.out.println("moves to the background");
                leave(screens);
            }
            for (ActivityController<? extends Activity> screen : screens) {
                for (View view : views(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
                    String url = view instanceof WebView && view != activity.webView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
                    if (url != null && !url.equals(loaded.put((WebView) view, url))) System.out.println("loads " + url);
                }
            }
            List<Toast> shownToasts = shadowOf(activity.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("toast " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
            }
            Dialog dialog = null;
            for (Dialog each : ShadowDialog.getShownDialogs()) if (each.isShowing()) dialog = each;
            List<String> texts = new ArrayList<>();
            for (View view : dialog == null ? List.<View>of() : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
            }
            String showing = dialog == null ? "" : "dialog " + String.join(" | ", texts);
            if (!showing.equals(shown)) System.out.println((shown = showing).isEmpty() ? "dialog closes" : shown);
            String bars = String.format("colours #%08X #%08X", top.getWindow().getStatusBarColor(), top.getWindow().getNavigationBarColor());
            if (!bars.equals(colours)) System.out.println(colours = bars);
            for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("starts " + next.getAction());
                if (service == null) service = Robolectric.buildService(PlaybackService.class, next).create();
                service.withIntent(next).startCommand(0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                System.out.println("service stops itself");
                service.destroy();
                service = null;
            }
            if (shadowOf(activity).getLastIntentSenderRequest() != seen) {
                asked = seen = shadowOf(activity).getLastIntentSenderRequest();
                System.out.println("opens the system confirmation, request " + shadowOf(activity).getLastIntentSenderRequest().requestCode);
            }
            String line = input.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line.equals("\u0004")) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (line.equals("back") && dialog != null) {
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                else if (line.equals("back")) top.onBackPressed();
                else if (line.equals("leave")) leave(screens);
                else if (line.equals("return")) screens.get(screens.size() - 1).restart().resume();
                else if (line.startsWith("tap ")) {
                    String text = line.substring(4).trim();
                    if (!(dialog != null && click(dialog.getWindow().getDecorView(), text)) && !click(top.getWindow().getDecorView(), text)) {
                        System.out.println("nothing shows " + text);
                    }
                }
                else if (line.startsWith("type ")) {
                    for (View view : views(top.getWindow().getDecorView(), new ArrayList<>())) if (view instanceof EditText) ((EditText) view).setText(line.substring(5).trim());
                }
                else if (line.startsWith("link ")) {
                    String url = line.substring(5).trim();
                    WebView view = (WebView) views(top.getWindow().getDecorView(), new ArrayList<>()).stream().filter(each -> each instanceof WebView && each.isShown()).reduce((first, last) -> last).orElseThrow();
                    if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(url, true))) System.out.println("keeps " + url);
                }
                else if (line.startsWith("wait ")) run(Long.parseLong(line.substring(5).trim()));
                else if (line.startsWith("get ")) {
                    WebResourceResponse response = request(activity.webView, line.substring(4).trim());
                    System.out.println("gets " + response.getMimeType() + ", " + response.getData().readAllBytes().length + " bytes");
                }
                else if (line.startsWith("download ")) {
                    String[] words = line.split(" ", 4);
                    shadowOf(activity.webViewStack.peekLast()).getDownloadListener()
                            .onDownloadStart(words[1], "Mozilla/5.0", words.length > 3 ? words[3] : "", words[2], -1);
                }
                else if (line.startsWith("result ")) {
                    String value = line.substring(7).trim();
                    if (asked != null) { StubMediaStore.answer(activity, !value.equals("cancel")); asked = null; }
                    else if (opened == null) System.out.println("nothing is open");
                    else if (value.equals("cancel")) shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
                    else shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().setData(Uri.parse(value)).addFlags(opened.getFlags() & 0x43));
                } else {
                    int dot = line.indexOf('.');
                    boolean other = dot > 0 && dot < line.indexOf('(');
                    WebView view = other && !activity.webViewStack.isEmpty() ? activity.webViewStack.peekLast() : activity.webView;
                    Object value = call(view, other ? line.substring(0, dot) : "SpotAndroid", other ? line.substring(dot + 1) : line);
                    if (value != null) System.out.println("returns " + value);
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
        run(300);
        controller.pause().stop().destroy();
        System.out.println("destroyed");
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }
}
