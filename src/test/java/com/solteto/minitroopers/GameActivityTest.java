/*
 * Drives GameActivity under Robolectric and checks, through the WebView's shadow and the clients
 * the activity installs on it, how the game is loaded, which navigations stay inside or go to a
 * browser, and how progress, errors, full-screen views, back presses, history, renderer crashes,
 * lifecycle and window insets are handled. Each test begins from a fresh activity built by
 * start(), which caches the views and both clients. Most tests then call those clients directly to
 * simulate WebView events instead of loading real pages. Helpers build fake requests, count
 * custom-view dismissals and send a full back press.
 */
package com.solteto.minitroopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Many test URLs are built by appending a page name to this value, so the trailing slash is
     * what puts them inside the game's directory.
     */
    private static final String HOME = "https://games.example/minitroopers/";

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ViewGroup container;
    private WebView game;
    private View errorView;
    private ProgressBar progress;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the views looked up
        // below are the live ones and the first page load has already been requested.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        container = activity.findViewById(R.id.container);
        game = activity.findViewById(R.id.game);
        errorView = activity.findViewById(R.id.error_view);
        progress = activity.findViewById(R.id.progress);
        // These are the clients the activity registered on the view; calling them directly stands
        // in for the WebView reporting navigations and page events.
        client = shadowOf(game).getWebViewClient();
        chrome = shadowOf(game).getWebChromeClient();
    }

    /** A request as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        // Only the URL, frame, gesture flag and method vary; the request is never a redirect and
        // carries no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A main-frame GET with a gesture, as a user's link tap arrives; true means the client took
     * the navigation away from the WebView.
     */
    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(game, request(url, true, true, "GET"));
    }

    private static final class Callback implements WebChromeClient.CustomViewCallback {
        /**
         * Counts dismissals so a test can tell whether, and how often, a full-screen view was
         * closed through its callback.
         */
        int hidden;
        public void onCustomViewHidden() { hidden++; }
    }

    private Callback showFullScreen(View view) {
        Callback callback = new Callback();
        chrome.onShowCustomView(view, callback);
        return callback;
    }

    private void back() {
        // A real key press arrives as a down event followed by an up event, so both are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startLoadsHomeInLockedDownWebView() {
        assertEquals(HOME, shadowOf(game).getLastLoadedUrl());
        WebSettings set = game.getSettings();
        assertTrue(set.getUserAgentString().endsWith(" MiniTroopersAndroid/1.0"));
        assertTrue(set.getJavaScriptEnabled());
        assertTrue(set.getDomStorageEnabled());
        assertFalse(set.getAllowFileAccess());
        assertFalse(set.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, set.getMixedContentMode());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(game));
        assertEquals(View.VISIBLE, game.getVisibility());
        assertEquals(View.GONE, errorView.getVisibility());
        // The icon and logo come from the application info, so this checks that the manifest
        // points at drawables that resolve.
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().icon));
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().logo));
        // Index 1 of the compound drawables is the top one, in left, top, right, bottom order.
        assertNotNull(((TextView) activity.findViewById(R.id.error_message)).getCompoundDrawables()[1]);
    }

    @Test
    public void gamePagesAndSubframesStayInside() {
        assertFalse(tap(HOME + "hq.php"));
        // A subframe request to another host is not overridden either, and nothing is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(game, request("https://ads.example/x", false, true, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isGameAcceptsOnlyTheGamesHttpsPages() {
        // Accepted forms cover an upper-case host, an upper-case scheme, an explicit port 443, the
        // directory without a trailing slash, and a page name with an underscore, a hyphen and a
        // digit.
        for (String url : new String[] {HOME, "https://GAMES.example/minitroopers", "HTTPS://games.example:443/minitroopers/battle.php",
                "https://games.example/minitroopers/my_hq-2.php"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(game, request(url, true, false, "GET")));
        }
        // Rejected forms are plain http, a longer host, a user part, another port, a non-php page,
        // a nested path, a directory that only shares the prefix, and another directory.
        for (String url : new String[] {"http://games.example/minitroopers/", "https://games.example.evil/minitroopers/",
                "https://user@games.example/minitroopers/", "https://games.example:8443/minitroopers/",
                "https://games.example/minitroopers/hq.html", "https://games.example/minitroopers/a/b.php",
                "https://games.example/minitroopersx", "https://games.example/other/hq.php"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(game, request(url, true, false, "GET")));
        }
        // These requests carry no gesture, so even the rejected URLs open no browser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offSiteLinksOpenInBrowserOnlyWhenTappedAndHttps() {
        assertTrue(tap("https://help.example/faq"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://help.example/faq"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The same https link without a gesture is still blocked but starts nothing; plain http
        // and the intent scheme are blocked even when tapped.
        assertTrue(client.shouldOverrideUrlLoading(game, request("https://help.example/faq", true, false, "GET")));
        assertTrue(tap("http://help.example/faq"));
        assertTrue(tap("intent://help.example/faq"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Makes Robolectric fail to resolve the view intent, so the tap reaches the no-browser
        // path and a toast is shown instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(tap("https://help.example/faq"));
        assertEquals("No se encontró un navegador.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void legacyOverloadTakesGestureFromHitTest() {
        // The deprecated String overload has no gesture flag; an unknown hit-test type counts as
        // no tap, so the off-site link is blocked without opening anything while the home page
        // still loads.
        shadowOf(game).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertTrue(client.shouldOverrideUrlLoading(game, "https://help.example/faq"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(client.shouldOverrideUrlLoading(game, HOME));

        // An anchor hit carrying the same URL counts as a tap, so the browser intent is started.
        shadowOf(game).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://help.example/faq"));
        assertTrue(client.shouldOverrideUrlLoading(game, "https://help.example/faq"));
        assertEquals(Uri.parse("https://help.example/faq"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void progressBarFollowsLoading() {
        // Finishing the first load resets the bar, so the visibility checked next comes from
        // onPageStarted alone.
        client.onPageFinished(game, HOME);
        client.onPageStarted(game, HOME + "hq.php", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());
        chrome.onProgressChanged(game, 40);
        // The reported percentage is copied straight to the bar: 40 in gives 40.
        assertEquals(40, progress.getProgress());
        client.onPageFinished(game, HOME + "hq.php");
        assertEquals(View.GONE, progress.getVisibility());
    }

    private void assertErrorShown(String message) {
        assertEquals(View.VISIBLE, errorView.getVisibility());
        // The page is made INVISIBLE, not GONE, while the error panel is shown.
        assertEquals(View.INVISIBLE, game.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(message, ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    /**
     * Returns what the activity loaded in response to the click, or the earlier URL if it loaded
     * nothing.
     */
    private String retry() {
        activity.findViewById(R.id.retry).performClick();
        return shadowOf(game).getLastLoadedUrl();
    }

    @Test
    public void mainFrameFailuresShowErrorPanelAndRetryReloads() {
        // A subframe network error, a subframe 500 and a main-frame 404 all leave the panel
        // hidden.
        client.onReceivedError(game, request(HOME + "hq.php", false, false, "GET"), null);
        client.onReceivedHttpError(game, request(HOME + "hq.php", false, false, "GET"),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", Map.of(), null));
        client.onReceivedHttpError(game, request(HOME + "hq.php", true, false, "GET"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, errorView.getVisibility());

        // Only a main-frame network error with a null error object shows the connection message,
        // and retry reloads that same page.
        client.onReceivedError(game, request(HOME + "hq.php", true, false, "GET"), null);
        assertErrorShown("No se pudo conectar al juego. Revisa tu conexión a Internet.");
        assertEquals(HOME + "hq.php", retry());
        // The next page start hides the panel and shows the page again.
        client.onPageStarted(game, HOME + "hq.php", null);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());

        // A main-frame 503 on a POST shows the server message, and retry loads HOME rather than
        // resending to battle.php.
        client.onReceivedHttpError(game, request(HOME + "battle.php", true, false, "POST"),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertErrorShown("El servidor del juego no está disponible en este momento.");
        assertEquals(HOME, retry());

        client.onReceivedError(game, request(HOME + "battle.php", true, false, "GET"), null);
        // The latest failure is an off-site page, yet retry still loads HOME instead of that URL.
        client.onReceivedError(game, request("https://help.example/", true, false, "GET"), null);
        assertEquals(HOME, retry());
    }

    @Test
    public void fullScreenCoversPageUntilClosed() {
        View video = new View(activity);
        Callback first = showFullScreen(video);
        // The full-screen view is added last, so it is drawn above the page.
        assertSame(video, container.getChildAt(container.getChildCount() - 1));
        // A second request while one view is shown is declined through its own callback, and the
        // first view stays on top.
        Callback second = showFullScreen(new View(activity));
        assertEquals(1, second.hidden);
        assertEquals(0, first.hidden);
        assertSame(video, container.getChildAt(container.getChildCount() - 1));
        chrome.onHideCustomView();
        assertNull(video.getParent());
        // Hiding again with nothing shown does not fire the first callback a second time.
        chrome.onHideCustomView();
        assertEquals(1, first.hidden);

        Callback started = showFullScreen(new View(activity));
        // A page start, a main-frame error and activity destruction each dismiss an open
        // full-screen view exactly once.
        client.onPageStarted(game, HOME, null);
        assertEquals(1, started.hidden);
        Callback failed = showFullScreen(new View(activity));
        client.onReceivedError(game, request(HOME, true, false, "GET"), null);
        assertEquals(1, failed.hidden);
        Callback destroyed = showFullScreen(new View(activity));
        controller.pause().stop().destroy();
        assertEquals(1, destroyed.hidden);
    }

    @Test
    public void backLeavesFullScreenThenWalksHistoryThenFinishes() {
        View video = new View(activity);
        Callback callback = showFullScreen(video);
        // Two history entries let the WebView go back once.
        shadowOf(game).pushEntryToHistory(HOME);
        shadowOf(game).pushEntryToHistory(HOME + "battle.php");
        // The first press only leaves full screen, without touching history or finishing.
        back();
        assertEquals(1, callback.hidden);
        assertNull(video.getParent());
        assertEquals(0, shadowOf(game).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back();
        assertEquals(1, shadowOf(game).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one goBack only the first entry is left, so this press finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hubPagesClearHistory() {
        // battle.php and the directory without its trailing slash keep history; hq.php clears it.
        client.onPageFinished(game, HOME + "battle.php");
        client.onPageFinished(game, "https://games.example/minitroopers");
        assertFalse(shadowOf(game).wasClearHistoryCalled());
        client.onPageFinished(game, HOME + "hq.php");
        assertTrue(shadowOf(game).wasClearHistoryCalled());
        for (String url : new String[] {HOME + "index.php", HOME}) {
            // A fresh activity is built for each URL because the clear-history flag stays set once
            // any page has cleared it.
            start();
            client.onPageFinished(game, url);
            assertTrue(url, shadowOf(game).wasClearHistoryCalled());
        }
    }

    @Test
    public void battleKeepsScreenOn() {
        // The query string does not stop battle.php from keeping the screen on, and any other page
        // turns it off.
        client.onPageStarted(game, HOME + "battle.php?id=3", null);
        assertTrue(game.getKeepScreenOn());
        client.onPageStarted(game, HOME + "hq.php", null);
        assertFalse(game.getKeepScreenOn());
    }

    @Test
    public void formResubmissionIsDeclinedAndHomeLoads() {
        // Moving away from HOME first proves the home load asserted below comes from the
        // resubmission handling.
        game.loadUrl(HOME + "battle.php");
        boolean[] sent = new boolean[2];
        // onFormResubmission takes the don't-resend message first and the resend message second,
        // so slot 0 marks the decline and slot 1 the resend.
        Handler handler = new Handler(Looper.getMainLooper(), m -> sent[m.what] = true);
        client.onFormResubmission(game, handler.obtainMessage(0), handler.obtainMessage(1));
        // Sent messages only reach the handler once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent[0]);
        assertFalse(sent[1]);
        assertEquals(HOME, shadowOf(game).getLastLoadedUrl());
    }

    @Test
    public void rendererCrashReplacesWebView() {
        // Returning true reports the crash as handled; the old view is detached and destroyed at
        // once.
        assertTrue(client.onRenderProcessGone(game, null));
        assertNull(game.getParent());
        assertTrue(shadowOf(game).wasDestroyCalled());
        // The new view is created only when the looper runs, is found under the same id and loads
        // HOME.
        shadowOf(Looper.getMainLooper()).idle();
        WebView next = controller.get().findViewById(R.id.game);
        assertNotSame(game, next);
        assertEquals(HOME, shadowOf(next).getLastLoadedUrl());
    }

    @Test
    public void lifecycleReachesWebView() {
        controller.pause();
        assertTrue(shadowOf(game).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(game).wasOnResumeCalled());
        // Destroying the activity detaches and destroys the WebView.
        controller.pause().stop().destroy();
        assertNull(game.getParent());
        assertTrue(shadowOf(game).wasDestroyCalled());
    }

    @Test
    public void containerIsPaddedByBarsCutoutAndKeyboard() {
        // Bars give top 50 and bottom 30, the cutout gives left 20, and the keyboard gives bottom
        // 300.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 50, 0, 30))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(20, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        // The insets come back consumed, and each side is padded by the largest inset on it, so
        // the bottom gets max(30, 300) = 300.
        assertTrue(container.dispatchApplyWindowInsets(insets).isConsumed());
        assertEquals(20, container.getPaddingLeft());
        assertEquals(50, container.getPaddingTop());
        assertEquals(0, container.getPaddingRight());
        assertEquals(300, container.getPaddingBottom());
    }
}
