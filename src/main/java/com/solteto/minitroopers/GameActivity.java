/*
 * Hosts one WebView that runs the game site and keeps it confined to the game's pages. onCreate
 * sets up the window insets, back handling and locked-down WebView settings, then loads HOME.
 * GameClient decides per navigation whether a URL stays inside (isGame), is handed to an external
 * browser, or is dropped (route), and it switches between the page, the progress bar and the error
 * panel. ChromeClient reports progress and shows a full-screen custom view whose state, fullScreen
 * and fullScreenCallback, is shared with closeFullScreen. Navigation, errors, back presses and
 * destroy all pass through closeFullScreen, and pause and resume are forwarded to the WebView.
 */
package com.solteto.minitroopers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class GameActivity extends Activity {
    private static final String HOST = "games.example";
    private static final String HOME = "https://" + HOST + "/minitroopers/";

    private FrameLayout container;
    private WebView game;
    private View errorView, fullScreen;
    private ProgressBar progress;
    /**
     * Starts at HOME and is replaced by showError, and the retry button reloads whatever it holds
     * at click time.
     */
    private String retryUrl = HOME;
    /**
     * Set and cleared together with fullScreen, so the two are either both null or both non-null.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_game);

        container = findViewById(R.id.container);
        game = findViewById(R.id.game);
        errorView = findViewById(R.id.error_view);
        progress = findViewById(R.id.progress);
        findViewById(R.id.retry).setOnClickListener(v -> game.loadUrl(retryUrl));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // Pads the container by the bars, cutout and keyboard so content is never drawn under
            // them, and consumes the insets so children don't apply them a second time.
            container.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back goes through this dispatcher callback, and onBackPressed
            // covers older releases; both end in navigateBack.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }

        WebSettings set = game.getSettings();
        // Appends a token to the stock agent so the server can tell requests from this app apart
        // from those of an ordinary browser.
        set.setUserAgentString(set.getUserAgentString() + " MiniTroopersAndroid/1.0");
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setUseWideViewPort(true);
        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(false);
        set.setMediaPlaybackRequiresUserGesture(false);
        // No local files, content providers, plain-http subresources or third-party cookies are
        // reachable from the page.
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
        game.setWebViewClient(new GameClient());
        game.setWebChromeClient(new ChromeClient());
        game.loadUrl(HOME);
    }

    private static boolean isGame(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getEncodedPath() != null &&
                uri.getEncodedPath().matches("/minitroopers(?:/(?:[a-zA-Z0-9_-]+[.]php)?)?");
    }

    /**
     * Returning false lets the WebView load a game URL. Every other URL is cancelled with true,
     * and it opens in a browser only when a user gesture triggered it and it is https with a host;
     * anything else is dropped silently.
     */
    private boolean route(Uri uri, boolean gesture) {
        if (isGame(uri)) return false;
        if (gesture && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No se encontró un navegador.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return true;
    }

    private void showError(WebResourceRequest request, String message) {
        // Failures of subresources and subframes leave the page on screen; only main-frame
        // failures show the panel.
        if (!request.isForMainFrame()) return;
        closeFullScreen();
        // Only a failed GET to a game page is replayed. POSTs and off-site URLs fall back to HOME,
        // so Retry never resubmits a form.
        retryUrl = "GET".equals(request.getMethod()) && isGame(request.getUrl()) ?
                request.getUrl().toString() : HOME;
        ((TextView) findViewById(R.id.error_message)).setText(message);
        game.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void closeFullScreen() {
        // Returns at once when nothing is shown, so it can be called from any navigation, error or
        // destroy.
        if (fullScreen == null) return;
        container.removeView(fullScreen);
        // fullScreen is cleared before the callback runs, so if the WebView answers with
        // onHideCustomView, the nested closeFullScreen returns at the guard instead of recursing.
        fullScreen = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
    }

    private void navigateBack() {
        // Full screen is left first, then the WebView history is walked, and the activity finishes
        // only when neither applies.
        if (fullScreen != null) closeFullScreen();
        else if (game != null && game.canGoBack()) game.goBack();
        else finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // game is null after a renderer crash until recreate() runs.
        if (game != null) game.onResume();
    }

    @Override
    protected void onPause() {
        if (game != null) game.onPause();
        // Flushes cookies so the login session survives if the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Full screen is closed before destroy so its callback is still told.
        closeFullScreen();
        if (game != null) {
            // Detached from the hierarchy before destroy().
            container.removeView(game);
            game.destroy();
        }
        super.onDestroy();
    }

    private final class GameClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are never overridden, so embedded frames may load any URL.
            return request.isForMainFrame() && route(request.getUrl(), request.hasGesture());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On this legacy path a gesture is approximated by a non-null hit-test extra, which is
            // the link or image last touched, and subframes are routed too.
            return route(Uri.parse(url), view.getHitTestResult().getExtra() != null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            closeFullScreen();
            errorView.setVisibility(View.GONE);
            game.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            // Keep the display from sleeping in-battle; other pages get the OS timeout.
            game.setKeepScreenOn("battle.php".equals(Uri.parse(url).getLastPathSegment()));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            String page = Uri.parse(url).getLastPathSegment();
            // Landing on a hub page clears history, so back from there finishes the activity
            // instead of stepping into earlier pages. HOME matches only with its trailing slash.
            if ("hq.php".equals(page) || "index.php".equals(page) || HOME.equals(url)) view.clearHistory();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showError(request, "No se pudo conectar al juego. Revisa tu conexión a Internet.");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            // Only 5xx responses count as an outage; 4xx pages are left for the site to show.
            if (error.getStatusCode() >= 500) showError(request, "El servidor del juego no está disponible en este momento.");
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message doResend) {
            // Declines to repost the form and loads HOME instead.
            dontResend.sendToTarget();
            view.loadUrl(HOME);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView can't be reused, so it is removed and destroyed, and game is nulled
            // so the lifecycle guards skip it. recreate() then builds a fresh one, and returning
            // true keeps the app process alive.
            container.removeView(view);
            view.destroy();
            game = null;
            recreate();
            return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int percent) {
            progress.setProgress(percent);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view while one is shown is refused at once.
            if (fullScreen != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullScreen = view;
            fullScreenCallback = callback;
            // Added after the WebView in the container, so it covers the page full-size.
            container.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                // The hidden bars reappear briefly on an edge swipe and then hide again.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else {
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }

        @Override
        public void onHideCustomView() {
            closeFullScreen();
        }
    }
}
