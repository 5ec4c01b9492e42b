/*
 * Hosts one full-screen WebView that loads a fixed start page and adapts it to a TV remote.
 * onCreate joins several bundled JavaScript assets into one script. It injects that script at
 * document start where supported, and again after each allowed page finishes. It then stacks the
 * WebView, a logo splash and a seek caption in a single FrameLayout. Remote keys go from
 * dispatchKeyEvent to onKeyDown to tvCommand, which queues them; sendNextTVCommand hands them to a
 * page function one at a time and acts on its string reply. The shared flags tvTextEntryActive and
 * tvImeWasVisible decide when keys belong to the Android keyboard instead of the page.
 */
package com.torvivik.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONTokener;

public final class MainActivity extends Activity {
    /**
     * Used for the first load, as the back fallback, and as a URL prefix in the delayed
     * re-injection check.
     */
    private static final String START_URL = "https://streamhub.example/";

    private FrameLayout root;
    private WebView browser;
    /**
     * Non-null while a page video view replaces the WebView; onShowCustomView sets it together
     * with fullscreenCallback, and closeFullscreen clears both.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private FrameLayout launchSplash;
    /**
     * Makes dismissLaunchSplash act once, even though every allowed page load schedules it and
     * main-frame errors call it too.
     */
    private boolean launchSplashDismissed;
    private TextView seekOverlay;
    /**
     * Concatenated TV scripts; an empty string disables both injection paths.
     */
    private String focusScript;
    /**
     * Uptime in milliseconds of the last back press that got past the 400 ms debounce in
     * handleBack.
     */
    private long lastBackAt;

    /**
     * One queued remote action; repeat is 0 for a single press and 6 for rewind or fast-forward,
     * and tvCommand treats repeat above 0 on a direction as a held key.
     */
    private static final class TVCommand {
        final String name;
        final int repeat;

        TVCommand(String name, int repeat) {
            this.name = name;
            this.repeat = repeat;
        }
    }

    /**
     * FIFO of commands waiting for the page. tvCommand keeps it near 20 entries, and it is cleared
     * when the keyboard opens, on back during text entry, and on destroy.
     */
    private final ArrayDeque<TVCommand> remoteQueue = new ArrayDeque<>();
    /**
     * True from evaluateJavascript until its callback runs, so only one command is ever executing
     * in the page.
     */
    private boolean commandInFlight;
    /**
     * Set by showTVKeyboard. While it is true, sendNextTVCommand holds the queue and arrow and OK
     * keys take the default Android route to the focused field.
     */
    private boolean tvTextEntryActive = false;
    /**
     * Records that the IME has been seen since text entry began, so a later not-visible reading
     * means it was closed rather than not yet shown.
     */
    private boolean tvImeWasVisible = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a pending hide whenever the
     * caption is shown again.
     */
    private final Runnable hideSeekOverlay = () -> {
        if (seekOverlay != null) {
            seekOverlay.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars; the sticky immersive flag lets swiped-in bars hide
        // again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 8, 10));
        setContentView(root);

        // Let the device keyboard push the small TV WebView above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The first asset is required for the base script: if reading it fails, focusScript
        // becomes "", so the appends below still work on a non-null string.
        try (InputStream input = getAssets().open("tv-focus.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decodes the whole asset as UTF-8 only after it has been fully read, so multi-byte
            // characters split across 4096-byte chunks stay intact.
            focusScript = output.toString("UTF-8");
        } catch (Exception ignored) {
            focusScript = "";
        }
        try (InputStream input = getAssets().open("tv-performance.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Each optional asset is appended after a newline in a fixed order: performance, phone
            // login, then rows. A missing asset is skipped without affecting the others.
            focusScript += "\n" + output.toString("UTF-8");
        } catch (Exception ignored) {
            // Optional asset; continue without it.
        }
        try (InputStream input = getAssets().open("tv-phone-login.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            focusScript += "\n" + output.toString("UTF-8");
        } catch (Exception ignored) {
            // Optional asset; continue without it.
        }
        try (InputStream input = getAssets().open("tv-rows-v21.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            focusScript += "\n" + output.toString("UTF-8");
        } catch (Exception ignored) {
            // Optional asset; continue without it.
        }

        browser = new WebView(this);
        browser.setBackgroundColor(Color.rgb(8, 8, 10));
        browser.setVerticalScrollBarEnabled(false);
        browser.setHorizontalScrollBarEnabled(false);
        browser.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The setInitialScale(100) call below replaces this value before the first load.
        browser.setInitialScale(0);
        browser.setFocusable(true);
        browser.setFocusableInTouchMode(true);

        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);

        // Keep the website in its normal responsive layout.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        // Text is rendered at 105 percent of the page's font size.
        settings.setTextZoom(105);
        browser.setInitialScale(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the page start media without a touch gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        String userAgent = settings.getUserAgentString();
        // Appends a TV marker to the default user agent instead of replacing it, so the engine's
        // own tokens stay.
        settings.setUserAgentString(userAgent + " TORVIVIK-TV/2.2 AndroidTV");
        CookieManager.getInstance().setAcceptCookie(true);

        // With both injection paths active, the script runs on DOMContentLoaded and again from
        // onPageFinished, plus once more 1100 ms later, so it must tolerate repeated runs on one
        // page.
        if (focusScript != null && !focusScript.isEmpty()) {
            try {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // Run the TV scripts as soon as the DOM is ready on the site's pages.
                    WebViewCompat.addDocumentStartJavaScript(
                            browser,
                            "document.addEventListener('DOMContentLoaded', function() {" + focusScript + "});",
                            new HashSet<>(Arrays.asList(
                                    "https://streamhub.example",
                                    "https://www.streamhub.example")));
                }
            } catch (Exception ignored) {
                // The normal page-finished injection remains as a fallback.
            }
        }

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri == null ? "" : uri.getScheme();
                // Returning true cancels the navigation, so only https and about URLs load. A null
                // URI or a null scheme gives a non-matching value and is blocked.
                return !"https".equalsIgnoreCase(scheme) && !"about".equalsIgnoreCase(scheme);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url == null ? "" : url);
                String host = uri.getHost();
                // Only https pages on the two site hosts get the scripts and the splash fade; any
                // other page loads bare.
                boolean allowed = "https".equalsIgnoreCase(uri.getScheme())
                        && ("streamhub.example".equalsIgnoreCase(host) || "www.streamhub.example".equalsIgnoreCase(host));
                if (allowed && focusScript != null && !focusScript.isEmpty()) {
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    // The scripts are also injected here, which covers WebViews
                    // without document-start script support.
                    boolean textPage = "/login".equals(path)
                            || "/register".equals(path)
                            || "/forgot-password".equals(path)
                            || "/reset-password".equals(path);
                    if (!textPage && !keyboardShowing()) {
                        tvTextEntryActive = false;
                        tvImeWasVisible = false;
                    }
                    view.evaluateJavascript(focusScript, null);
                    reportTVLayout(view);
                    // Fade out the launch splash shortly after the page is ready.
                    view.postDelayed(() -> dismissLaunchSplash(), 1450L);
                    // Re-apply once after the first data renders.
                    view.postDelayed(() -> {
                        // Skips the rerun if the activity has been destroyed (browser set to null)
                        // or the view has moved off the site within the 1100 ms.
                        if (browser == view && view.getUrl() != null
                                && (view.getUrl().startsWith(START_URL) || view.getUrl().startsWith("https://www.streamhub.example/"))) {
                            view.evaluateJavascript(focusScript, null);
                            reportTVLayout(view);
                        }
                    }, 1100L);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a failed main document raises the dialog.
                if (!request.isForMainFrame()) return;
                // The splash is removed first, so a Retry reload is visible instead of staying
                // hidden behind the logo.
                dismissLaunchSplash();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("TORVIVIK couldn't connect")
                        .setMessage("Check your TV's internet connection and try again.")
                        .setPositiveButton("Retry", (dialog, which) -> browser.reload())
                        .setNegativeButton("Close", (dialog, which) -> finish())
                        .show();
            }
        });

        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second video view while one is shown is refused by calling its own callback at
                // once, leaving the first in place.
                if (fullscreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenView = view;
                fullscreenCallback = callback;
                // The WebView is hidden rather than removed, so the page and its state survive;
                // closeFullscreen makes it visible again.
                browser.setVisibility(View.GONE);
                root.addView(fullscreenView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                fullscreenView.requestFocus();
                // addView put the video view last, on top of everything, so the seek caption is
                // raised again to stay readable.
                if (seekOverlay != null) root.bringChildToFront(seekOverlay);
            }

            @Override
            public void onHideCustomView() {
                closeFullscreen();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every page permission request, such as camera or microphone, is refused.
                request.deny();
            }
        });

        root.addView(browser, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        browser.requestFocus();

        // Centered logo splash, shown until the first page is ready.
        launchSplash = new FrameLayout(this);
        launchSplash.setBackgroundColor(Color.BLACK);
        launchSplash.setFocusable(false);
        launchSplash.setClickable(false);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_torvivik);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Square logo at 58 percent of the shorter screen side; for example, on 1920×1080 it is
        // (int)(1080 × 0.58) = 626 px.
        int logoSize = (int) (Math.min(screenWidth, screenHeight) * 0.58f);
        launchSplash.addView(logo, new FrameLayout.LayoutParams(
                logoSize,
                logoSize,
                Gravity.CENTER));
        // Child order sets the stacking: the WebView at the bottom, the splash over it, and the
        // seek caption added last on top.
        root.addView(launchSplash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        seekOverlay = new TextView(this);
        seekOverlay.setTextSize(17);
        seekOverlay.setTextColor(Color.WHITE);
        seekOverlay.setGravity(Gravity.CENTER);
        // Alpha 238 of 255 makes the caption almost opaque.
        seekOverlay.setBackgroundColor(Color.argb(238, 12, 12, 16));
        seekOverlay.setPadding(24, 18, 24, 18);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        overlayParams.setMargins(52, 0, 52, 48);
        seekOverlay.setVisibility(View.GONE);
        root.addView(seekOverlay, overlayParams);

        // On API 33 and later, back navigation is delivered through this dispatcher; older
        // releases reach handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
        browser.loadUrl(START_URL);
    }

    private void dismissLaunchSplash() {
        // Guards against repeat calls from later page loads, the error path, and calls made after
        // the splash is gone.
        if (launchSplashDismissed || launchSplash == null) return;
        launchSplashDismissed = true;
        // The local copy lets the end action remove exactly this view. The field is cleared only
        // if it still refers to it.
        FrameLayout splash = launchSplash;
        splash.animate()
                .alpha(0f)
                .setDuration(280L)
                .withEndAction(() -> {
                    if (splash.getParent() instanceof ViewGroup) {
                        ((ViewGroup) splash.getParent()).removeView(splash);
                    }
                    if (launchSplash == splash) launchSplash = null;
                })
                .start();
    }

    /**
     * Logs the WebView and VisualViewport metrics of the current page to logcat
     * for layout diagnostics.
     */
    private void reportTVLayout(WebView view) {
        if (view == null) return;
        // Reports the viewport width, visual viewport offset, scroll, document width, pixel ratio,
        // and the edges of the first h1 inside main. Each value is null when unavailable. It also
        // reports whether the root element has a given class.
        String metricsScript = "(function(){"
                + "var v=window.visualViewport,h=document.querySelector('main h1');"
                + "var r=h?h.getBoundingClientRect():null;"
                + "return JSON.stringify({"
                + "innerWidth:innerWidth,visualWidth:v?v.width:null,offsetLeft:v?v.offsetLeft:null,"
                + "scrollX:scrollX,docWidth:document.documentElement.scrollWidth,"
                + "devicePixelRatio:devicePixelRatio,headingX:r?r.left:null,"
                + "headingRight:r?r.right:null,"
                + "tvStyle:document.documentElement.classList.contains('torvivik-native-tv')"
                + "});"
                + "})()";
        // evaluateJavascript returns the value JSON-encoded, so the log line is the JSON text
        // wrapped as a quoted string; a null result is logged as "null".
        view.evaluateJavascript(metricsScript,
                result -> Log.i("TORVIVIK-TV-Layout", result == null ? "null" : result));
    }

    private void closeFullscreen() {
        // Running the remaining steps with nothing open would remove nothing and call no callback.
        if (fullscreenView == null) return;
        root.removeView(fullscreenView);
        // The field is cleared before the callback is notified, so any re-entry into
        // closeFullscreen returns at the check above.
        fullscreenView = null;
        browser.setVisibility(View.VISIBLE);
        browser.requestFocus();
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    private void showSeek(String timecode) {
        if (seekOverlay == null) return;
        // The caption shows the page-supplied timecode with a key hint on a second line.
        seekOverlay.setText(timecode + "\n◀ / ▶ Move • OK Seek • Back Cancel");
        seekOverlay.setVisibility(View.VISIBLE);
        root.bringChildToFront(seekOverlay);
        // Each update restarts the 6500 ms hide timer, so the caption stays up while seek replies
        // keep arriving.
        handler.removeCallbacks(hideSeekOverlay);
        handler.postDelayed(hideSeekOverlay, 6500L);
    }

    private void tvCommand(String name, int repeat) {
        // Commands are dropped once onDestroy has cleared browser.
        if (browser == null) return;
        boolean navigation = "up".equals(name) || "down".equals(name)
                || "left".equals(name) || "right".equals(name);
        // Bound stale remote input instead of permanently discarding the newest
        // command. Swiping down and then pressing OK must not be silently lost.
        if (remoteQueue.size() >= 20) {
            TVCommand oldestRepeat = null;
            for (TVCommand queued : remoteQueue) {
                if (queued.repeat > 0
                        && ("up".equals(queued.name) || "down".equals(queued.name)
                        || "left".equals(queued.name) || "right".equals(queued.name))) {
                    oldestRepeat = queued;
                    break;
                }
            }
            if (oldestRepeat != null) {
                remoteQueue.remove(oldestRepeat);
            } else if (navigation && repeat > 0) {
                return;
            }
        }
        // Press-and-hold directions are handled as one level-change command.
        // Hardware repeat events must not generate a long queue of one-row hops.
        if (navigation && repeat > 0 && remoteQueue.size() > 2) {
            TVCommand last = remoteQueue.peekLast();
            if (last != null && last.name.equals(name) && last.repeat > 0) {
                remoteQueue.removeLast();
            }
        }
        remoteQueue.addLast(new TVCommand(name, repeat));
        sendNextTVCommand();
    }

    private void sendNextTVCommand() {
        // Each call sends at most one command. The page callback calls back in here to drain the
        // queue, and tvTextEntryActive pauses draining until text entry ends.
        if (browser == null || commandInFlight || tvTextEntryActive) return;
        TVCommand command = remoteQueue.pollFirst();
        if (command == null) return;
        commandInFlight = true;
        browser.evaluateJavascript(
                "window.__torvivikNativeTV && window.__torvivikNativeTV('" + command.name + "'," + command.repeat + ")",
                value -> {
                    commandInFlight = false;
                    try {
                        // The result arrives JSON-encoded, so a page string comes back quoted;
                        // JSONTokener unquotes and unescapes it before the comparisons.
                        Object parsed = new JSONTokener(value).nextValue();
                        if (parsed instanceof String) {
                            String response = (String) parsed;
                            // A keyboard request discards queued keys, since they were meant for
                            // the page rather than the text field.
                            if ("TV_SHOW_KEYBOARD".equals(response)) {
                                remoteQueue.clear();
                                showTVKeyboard();
                            } else if (response.startsWith("SEEK:")) {
                                // Everything after the five-character prefix is shown; for
                                // example, "SEEK:12:34" displays 12:34.
                                showSeek(response.substring(5));
                            } else if ("SEEK_DONE".equals(response) || "SEEK_CANCEL".equals(response)) {
                                handler.removeCallbacks(hideSeekOverlay);
                                // When a seek finishes or is cancelled, the caption is hidden
                                // after 250 ms instead of waiting out the 6500 ms timer.
                                handler.postDelayed(hideSeekOverlay, 250L);
                            }
                        }
                    } catch (Exception ignored) {
                        // An unreadable result only skips the native follow-up.
                    }
                    // The queue keeps draining even when the result could not be parsed.
                    sendNextTVCommand();
                });
    }

    private void showTVKeyboard() {
        if (browser == null) return;
        // Text entry begins before the IME appears; tvImeWasVisible restarts as false, so
        // dispatchKeyEvent waits to see the keyboard before treating its absence as a dismissal.
        tvTextEntryActive = true;
        tvImeWasVisible = false;
        browser.requestFocus();
        // Runs after 160 ms, once the focus request above has had a chance to apply; it does
        // nothing if the window has lost focus meanwhile.
        browser.postDelayed(() -> {
            if (browser == null || !browser.hasWindowFocus()) return;
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input == null) return;
            // Restarting input makes the IME query the WebView's current editor again before it is
            // asked to show.
            input.restartInput(browser);
            boolean requested = input.showSoftInput(browser, InputMethodManager.SHOW_IMPLICIT);
            Log.i("TORVIVIK-TV-Keyboard", "showSoftInput requested=" + requested);
            // If the request was refused and no keyboard is visible, text entry ends so remote
            // keys return to the page queue.
            if (!requested && !keyboardShowing()) tvTextEntryActive = false;
        }, 160L);
    }

    private boolean keyboardShowing() {
        if (root == null) return false;
        // On API 30 and later the IME inset is checked first; if it reports hidden, the height
        // test below still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) return true;
        }
        Rect visibleFrame = new Rect();
        root.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = root.getRootView().getHeight();
        // The keyboard counts as showing when the visible frame is under 72 percent of the root
        // height. Example: with a 1080 px root the threshold is 777.6 px, so a 600 px frame
        // returns true.
        return screenHeight > 0 && visibleFrame.height() < screenHeight * 0.72f;
    }

    /** Routes remote keys to the TV controller unless the on-screen keyboard owns them. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Escape are treated alike throughout this class.
        int keyCode = event.getKeyCode();
        boolean back = keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
        boolean arrowOrSelect = keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
        // These keys are turned into page commands and handled directly by onKeyDown and onKeyUp;
        // all other keys follow normal dispatch.
        boolean ownedByTVController = back
                || arrowOrSelect
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        // While text entry is active, each key event first checks whether the keyboard was shown
        // and then closed.
        if (tvTextEntryActive) {
            boolean visible = keyboardShowing();
            if (visible) tvImeWasVisible = true;
            // Example: the first key after showTVKeyboard, before the IME appears, has visible and
            // wasVisible both false, so text entry continues. Once the keyboard has been seen and
            // then closes, the same key falls through to page routing below.
            boolean keyboardDismissed = tvImeWasVisible && !visible;
            if (keyboardDismissed) {
                tvTextEntryActive = false;
                tvImeWasVisible = false;
            } else {
                // Arrows and OK go through default dispatch to the focused field and the IME while
                // text entry continues.
                if (arrowOrSelect) {
                    return super.dispatchKeyEvent(event);
                }
                if (back) {
                    // Back goes to Android first, which closes the keyboard, or, before one shows,
                    // reaches handleBack while text entry is still active. Its down event then
                    // leaves text entry.
                    boolean handled = super.dispatchKeyEvent(event);
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        tvTextEntryActive = false;
                        tvImeWasVisible = false;
                    }
                    return handled;
                }
            }
        }
        // Keep media/back keys entirely in Android while a keyboard is shown.
        if (ownedByTVController && !keyboardShowing()) {
            // Returns without the default dispatch, so the WebView never receives these keys
            // directly; other actions, such as ACTION_MULTIPLE, fall through to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN) return onKeyDown(keyCode, event);
            if (event.getAction() == KeyEvent.ACTION_UP) return onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During text entry, arrow and OK keys skip the command queue and use the default
        // handling.
        if (tvTextEntryActive && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Only the first down event of a held back key acts; repeats are consumed.
            if (event.getRepeatCount() == 0) handleBack();
            return true;
        }

        // Let on-screen TV keyboard arrows type/navigate inside its own surface.
        // If this burst belongs to an active Android IME whose first insets have
        // not reached this Activity yet, don't enqueue it for the TV page.
        if (keyboardShowing()) return super.onKeyDown(keyCode, event);
        boolean directional = keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Held D-pad repeats are consumed without a command, so holding a direction moves only
        // once.
        if (directional && event.getRepeatCount() > 0) return true;

        // Do not repeatedly activate a link/card after a held Enter/OK event.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() > 0) return true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                tvCommand("up", event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                tvCommand("down", event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                tvCommand("left", event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                tvCommand("right", event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK goes through the page's own focus handling.
                tvCommand("select", 0);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                tvCommand("playpause", 0);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                tvCommand("pause", 0);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind and fast-forward become a horizontal direction with repeat 6, which
                // tvCommand treats as a held direction.
                tvCommand("left", 6);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                tvCommand("right", 6);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown: during text entry, arrow and OK key-ups take the default route.
        if (tvTextEntryActive && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return super.onKeyUp(keyCode, event);
        }
        // The up half of every key handled on key down is consumed here, so no default key-up
        // action follows it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void handleBack() {
        // A back press during text entry only closes the keyboard and resets the flags; it never
        // navigates or asks the page.
        if (tvTextEntryActive || keyboardShowing()) {
            remoteQueue.clear();
            tvTextEntryActive = false;
            tvImeWasVisible = false;
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null && browser != null) {
                input.hideSoftInputFromWindow(browser.getWindowToken(), 0);
            }
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A back press within 400 ms of the last accepted one is ignored without updating
        // lastBackAt; for example, presses at 1000 and 1300 ms count once.
        if (now - lastBackAt < 400L) return;
        lastBackAt = now;

        if (browser == null) { finish(); return; }
        // Closing a video does not end back handling; the page is still asked to handle the press
        // below.
        if (fullscreenView != null) closeFullscreen();
        handler.removeCallbacks(hideSeekOverlay);
        if (seekOverlay != null) seekOverlay.setVisibility(View.GONE);
        browser.evaluateJavascript("window.__torvivikNativeTV ? window.__torvivikNativeTV('back') : false", result -> {
            // The page consumed back if it returned true or the JSON string SEEK_CANCEL. Any other
            // result, including null when the function is absent, uses the native fallback.
            if ("true".equals(result) || "\"SEEK_CANCEL\"".equals(result)) return;
            Uri current = Uri.parse(browser.getUrl() == null ? START_URL : browser.getUrl());
            String path = current.getPath() == null ? "/" : current.getPath();
            // Fallback order: a watch page goes to the matching title page, other site paths go to
            // the start URL, and the root page goes back in history or finishes the activity.
            // Example: /watch/abc loads /title/abc, and Uri.encode turns a slash in the slug into
            // %2F.
            if (path.startsWith("/watch/")) {
                String slug = path.substring("/watch/".length());
                browser.loadUrl("https://streamhub.example/title/" + Uri.encode(slug));
            } else if (!"/".equals(path) && !path.isEmpty()) {
                browser.loadUrl(START_URL);
            } else if (browser.canGoBack()) {
                browser.goBack();
            } else {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The pre-API-33 back entry point, which uses the same handler as the dispatcher callback.
        handleBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView together with the Activity, and onResume below resumes it.
        if (browser != null) browser.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browser != null) browser.onResume();
    }

    @Override
    protected void onDestroy() {
        // Queued commands are dropped before teardown.
        remoteQueue.clear();
        if (browser != null) {
            root.removeView(browser);
            browser.destroy();
            // With browser set to null, the checks in tvCommand, sendNextTVCommand, showTVKeyboard
            // and the delayed re-injection turn any later callbacks into no-ops.
            browser = null;
        }
        super.onDestroy();
    }
}
