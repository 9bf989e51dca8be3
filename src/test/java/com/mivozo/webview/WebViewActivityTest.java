/*
 * Robolectric tests that launch WebViewActivity through its launcher intent and check the web view
 * setup, the offline dialog, the store buttons, back navigation, link handling, image downloads,
 * page-finished handling and the error page. Every test calls start() first, because the helpers
 * all read the activity and webView fields it fills. Ads are checked through the log: the ad
 * classes write lines under the tags AdMob, RevMob, Appnext and AppBrain, and shown() counts them.
 * Web view callbacks are called directly on the registered client rather than through real page
 * loads.
 */
package com.mivozo.webview;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.karamla.omhsha.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The message of the activity's image-download question, compared with dialog text.
     */
    private static final String PROMPT = "هل تريد تحميل هذة الصورة؟";

    /**
     * Null until start() runs; the helpers below rely on it.
     */
    private WebViewActivity activity;
    private WebView webView;

    /** Starts the activity the way the launcher does. */
    private void start() {
        // The package name here is the application id, not the Java package; resolving it through
        // the package manager checks that the manifest makes this activity the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.karamla.omhsha");
        // setup() drives the activity through create, start, resume and visible, so everything
        // onCreate and onResume do has run before any assertion.
        activity = Robolectric.buildActivity(WebViewActivity.class, launch).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        // The client the activity registered; tests call its callbacks to stand for page events.
        return shadowOf(webView).getWebViewClient();
    }

    private static long shown(String tag) {
        // Only lines containing "shown" count, so "started" and "loaded" lines are excluded;
        // RevMob's start line, for example, never adds to the count.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains("shown")).count();
    }

    private static boolean logged(String tag, String msg) {
        // An exact match, unlike shown(), which matches part of a message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    private void history(int entries) {
        for (int i = 0; i < entries; i++) {
            // Fills the back history; the tests expect one step back fewer than the entries, so
            // nine entries allow eight steps before a press finishes the activity.
            shadowOf(webView).pushEntryToHistory("http://www.site01.example/" + i);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startsFromLauncherWithAds() {
        start();
        assertNull(activity.getActionBar());
        assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
        // One popup is requested at startup, which is why later counts start from 1.
        assertEquals(1, shown("RevMob"));
        assertTrue(logged("AdMob", "banner loaded"));
        // The interstitial is loaded at startup with the unit id from the string resource, so a
        // later isLoaded() is already true.
        assertTrue(logged("AdMob", "interstitial loaded: " + activity.getString(R.string.INTERSTITIAL_ID)));
    }

    @Test
    public void browsesWebUrlWithNetwork() {
        start();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LayoutAlgorithm.NARROW_COLUMNS, settings.getLayoutAlgorithm());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(StaticData.WebUrl, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(client());
    }

    @Test
    public void withoutNetworkShowsDialogThatOkDismisses() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the activity's connection check fails during start().
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getMessage().toString());
        answer(BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Offline, the start page is never loaded.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rateAndMoreAppsButtonsOpenStorePages() {
        start();
        click(R.id.rateImageButton);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(StaticData.rate_url + "com.karamla.omhsha", rate.getDataString());
        click(R.id.refreshImageButton);
        assertEquals(StaticData.moreApps, shadowOf(activity).getNextStartedActivity().getDataString());
        // Despite its id, the refresh button opens the more-apps page and never reloads the page.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void homeGoesBackAndEveryFifthBackShowsPopup() {
        start();
        click(R.id.homeImageButton);
        // With no history the click does nothing and, as the next counts show, does not advance
        // the popup count either.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        history(6);
        for (int i = 0; i < 4; i++) {
            click(R.id.homeImageButton);
        }
        // Four steps back add no popup; the count is still the one from startup.
        assertEquals(1, shown("RevMob"));
        click(R.id.homeImageButton);
        assertEquals(5, shadowOf(webView).getGoBackInvocations());
        // The fifth step back shows the second popup.
        assertEquals(2, shown("RevMob"));
    }

    @Test
    public void backKeyGoesBackWithInterstitialsThenFinishes() {
        start();
        history(9);
        long[] appnext = new long[8];
        for (int i = 0; i < 8; i++) {
            activity.onBackPressed();
            appnext[i] = shown("Appnext");
        }
        // Appnext counts after each press: the ad appears on the second, fourth and eighth
        // presses.
        assertArrayEquals(new long[] {0, 1, 1, 2, 2, 2, 2, 3}, appnext);
        assertEquals(8, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shown("AppBrain"));
        assertEquals(1, shown("AdMob"));
        assertFalse(activity.isFinishing());
        // The history is down to one entry, so this press finishes instead of going back.
        activity.onBackPressed();
        assertEquals(2, shown("AppBrain"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkClicksOpenMarketPromptForImagesAndLoadOthers() {
        start();
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=a.b"));
        // Store links leave the web view and open through an intent.
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
        // The raw address ends in "2Ejpg"; only after decoding "%2E" does it end in ".jpg", so
        // image detection works on the decoded address, query included.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://a.example/get?f=cat%2Ejpg"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(PROMPT, shadowOf(prompt).getMessage().toString());
        answer(BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://a.example/page.html"));
        // "100%" is a malformed escape; the link loads as a page without an exception and without
        // a prompt.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://a.example/100%.html"));
        // Neither ordinary link opened a new dialog.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void yesDownloadsImageIntoDownloadFolderSkippingExistingAndOutsideNames() throws Exception {
        // Server handler threads add to this list while the test thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw path keeps its escapes, so an encoded name is recorded as sent.
            requests.add(exchange.getRequestURI().getRawPath());
            byte[] body = "image bytes".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Drops the connection partway through the body.
        server.createContext("/part.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("part".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        server.start();
        List<Runnable> tasks = new ArrayList<>();
        // Background work is queued here instead of run, so the test decides when each download
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            start();
            File download = new File(Environment.getExternalStorageDirectory(), "Download");
            download.mkdirs();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            // The file should be saved under the decoded name "my cat.jpg".
            client().shouldOverrideUrlLoading(webView, base + "my%20cat.jpg");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            answer(BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("جاري الان تحميل الصورة"));
            // Runs the background part on the test thread; its result waits on the main looper
            // until idle.
            tasks.remove(0).run();
            // No prompt while the download is still running.
            assertTrue(client().shouldOverrideUrlLoading(webView, base + "other.jpg"));
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            shadowOf(getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast("تم تحميل الصورة بنجاح"));
            assertEquals("image bytes", new String(Files.readAllBytes(new File(download, "my cat.jpg").toPath())));

            Files.write(new File(download, "old.jpg").toPath(), "old".getBytes());
            // Every name gets a prompt and a queued task (remove(0) would throw otherwise), so the
            // checks happen inside the task: an existing file, a name decoding to "../escape.jpg",
            // a malformed escape, and a broken transfer.
            for (String name : new String[] {"old.jpg", "..%2Fescape.jpg", "100%.jpg", "part.jpg"}) {
                client().shouldOverrideUrlLoading(webView, base + name);
                answer(BUTTON_POSITIVE);
                tasks.remove(0).run();
                shadowOf(getMainLooper()).idle();
            }
            assertEquals("old", new String(Files.readAllBytes(new File(download, "old.jpg").toPath())));
            assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.jpg").exists());
            // Only the first download reached the root handler; the skipped names sent no request.
            assertEquals(List.of("/my%20cat.jpg"), requests);
            // The partly received body leaves no file behind.
            assertFalse(new File(download, "part.jpg").exists());
            assertEquals("فشل تحميل الصورة", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void pageFinishedOnSiteHostsHandlesFragmentAndHidesProgress() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        client().onPageFinished(webView, "http://www.site01.example/index#photos/a.jpg");
        assertEquals("http://www.site01.example/photos/a.jpg", activity.downloadmeorginal);
        assertEquals(PROMPT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Both expected values match taking the text after the last '#'; here that is a store
        // link, which opens through an intent.
        client().onPageFinished(webView, "http://site14.example/a#b#market://details?id=c.d");
        assertEquals("market://details?id=c.d", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void loadErrorShowsBundledErrorPage() throws Exception {
        start();
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", StaticData.WebUrl);
        assertEquals("file:///android_asset/myerrorpage.html", shadowOf(webView).getLastLoadedUrl());
        // read() returns -1 for an empty file, so this proves the bundled page has content.
        assertTrue(activity.getAssets().open("myerrorpage.html").read() > 0);
    }

    @Test
    public void displayInterstitialShowsAdMobThenAppBrain() {
        start();
        activity.displayInterstitial();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The interstitial loaded at startup shows first, then AppBrain is asked, as the last two
        // log lines.
        assertEquals("AdMob", logs.get(logs.size() - 2).tag);
        assertEquals("AppBrain", logs.get(logs.size() - 1).tag);
        assertEquals(1, shown("AdMob"));
    }
}
