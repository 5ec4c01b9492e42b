/*
 * Tests MainActivity under Robolectric by building it once per test and driving its WebView
 * through the WebViewClient, the WebChromeClient, key dispatch and the callbacks of
 * evaluateJavascript. The RecordingWebView shadow records every script and its callback in order.
 * The helpers then pick out remote commands and answer the newest script with a JSON value, as the
 * page would. All tests share the fields set in start(), and they rely on the root's child order:
 * the WebView is first, the splash second and the seek overlay last. Idling the main looper moves
 * the clock forward for the debounces and delayed reruns.
 */
package com.torvivik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the site through the WebView's clients and the evaluateJavascript callbacks, as
 * Robolectric's WebView runs no page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * The exact Back query, compared by string equality; it starts with "?" rather than "&&", so
     * commands() never counts it.
     */
    private static final String BACK = "window.__torvivikNativeTV ? window.__torvivikNativeTV('back') : false";

    /** Keeps every script evaluated with its callback, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Kept parallel with callbacks: entry i of each list belongs to the same
         * evaluateJavascript call.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The super call keeps getLastEvaluatedJavascript working, which
            // backAsksThePageThenNavigates reads.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    private RecordingWebView page;

    @Before
    public void start() {
        // setup() runs create through resume, so the WebView and its clients are in place before
        // any test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first child of the content frame is the activity's layout root, whose child indices
        // the helpers below rely on.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        // Because of the @Config shadows entry, the extracted shadow is a RecordingWebView and not
        // the plain ShadowWebView.
        page = Shadow.extract(web);
        // The Back debounce counts from an uptime of 0, which a device has long passed.
        idle(1000);
    }

    /**
     * idleFor advances the paused main looper clock and runs every task that falls due; idle(0)
     * runs only what is already posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int keyCode, int repeat) {
        // A down event carrying the given repeat count, followed by a matching up event whose
        // repeat count is always 0.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static String command(String name, int repeat) {
        // Builds the exact text the activity sends, with no space after the comma; for example,
        // command("left", 6) gives "...('left',6)".
        return "window.__torvivikNativeTV && window.__torvivikNativeTV('" + name + "'," + repeat + ")";
    }

    private List<String> commands() {
        // Keeps only remote commands in the order they were sent, dropping the Back query and the
        // injected tv-focus script.
        List<String> sent = new ArrayList<>();
        for (String script : page.scripts) {
            if (script.startsWith("window.__torvivikNativeTV &&")) sent.add(script);
        }
        return sent;
    }

    /** The page answers the last script with a JSON value, as evaluateJavascript delivers it. */
    private void answer(String json) {
        // This needs at least one recorded script, or get(-1) throws; older callbacks can't be
        // answered through this helper.
        page.callbacks.get(page.callbacks.size() - 1).onReceiveValue(json);
    }

    private TextView seekOverlay() {
        // The overlay is whatever view comes last in root, so adding a view after it would break
        // every overlay check.
        return (TextView) root.getChildAt(root.getChildCount() - 1);
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return page.getWebChromeClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the method is always GET, with no headers and
        // no redirect or gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void back() {
        key(KeyEvent.KEYCODE_BACK, 0);
    }

    @Test
    public void launchLoadsTheSiteBehindTheSplash() {
        assertEquals("https://streamhub.example/", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TORVIVIK-TV/2.2 AndroidTV"));
        // The splash is root's second child, and its first child is the logo image.
        ImageView logo = (ImageView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals(R.drawable.ic_torvivik, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, seekOverlay().getVisibility());
    }

    @Test
    public void linkFilterLetsOnlyHttpsAndAboutLoad() {
        for (String url : Arrays.asList("https://streamhub.example/title/x", "about:blank")) {
            // false lets the WebView load the URL itself; https and about:blank pass, while http,
            // intent and scheme-less links are overridden.
            assertFalse(url, client().shouldOverrideUrlLoading(web, request(url, true)));
        }
        for (String url : Arrays.asList("http://streamhub.example/", "intent://x#Intent;end", "streamhub.example/x")) {
            assertTrue(url, client().shouldOverrideUrlLoading(web, request(url, true)));
        }
    }

    @Test
    public void mainFrameErrorOffersRetryAndClose() {
        // A failed subresource, which is not the main frame, shows no dialog; a null error object
        // is accepted without throwing.
        client().onReceivedError(web, request("https://streamhub.example/cdn/a.js", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client().onReceivedError(web, request("https://streamhub.example/", true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TORVIVIK couldn't connect", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work the click posts before the reload count is read.
        idle(0);
        assertEquals(1, page.getReloadInvocations());

        // Each main-frame error shows a fresh dialog, so the negative button is taken from the
        // newest one.
        client().onReceivedError(web, request("https://streamhub.example/", true), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts hide notifications so the tests can check that each callback fires exactly once.
     */
    private static final class Callback implements WebChromeClient.CustomViewCallback {
        int hidden;

        @Override
        public void onCustomViewHidden() {
            hidden++;
        }
    }

    @Test
    public void fullscreenVideoCoversThePageUntilHiddenOrBack() {
        View video = new View(activity);
        Callback first = new Callback();
        chrome().onShowCustomView(video, first);
        assertSame(root, video.getParent());
        assertEquals(View.GONE, web.getVisibility());

        View second = new View(activity);
        Callback declined = new Callback();
        // While one video covers the page, a second is refused at once through its own callback
        // and is never attached.
        chrome().onShowCustomView(second, declined);
        assertEquals(1, declined.hidden);
        assertNull(second.getParent());

        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, first.hidden);

        // Showing again after a hide proves the slot was freed; Back then closes the video and
        // notifies the new callback.
        Callback again = new Callback();
        chrome().onShowCustomView(video, again);
        back();
        assertNull(video.getParent());
        assertEquals(1, again.hidden);
    }

    @Test
    public void webPermissionRequestsAreDenied() {
        // An array, because the anonymous request can only change a value it captures through a
        // final reference.
        boolean[] denied = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://streamhub.example/"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            // Granting throws, so the test fails outright if any resource is ever granted.
            public void grant(String[] resources) { throw new AssertionError("granted"); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void remoteKeysReachThePageOneAtATimeInOrder() {
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        key(KeyEvent.KEYCODE_MEDIA_REWIND, 0);
        key(KeyEvent.KEYCODE_DPAD_UP, 3);
        key(KeyEvent.KEYCODE_ENTER, 1);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        // Only the first command is sent; the rest wait until the page answers it.
        assertEquals(Arrays.asList(command("down", 0)), commands());

        // Each answer, whatever its value, releases the next queued command: down, select, left 6,
        // right 6, playpause, then pause.
        answer("true");
        answer("false");
        answer(null); // an unreadable answer still lets the next command go
        answer("\"\"");
        answer("true");
        answer("true");
        assertEquals(Arrays.asList(command("down", 0), command("select", 0), command("left", 6),
                command("right", 6), command("playpause", 0), command("pause", 0)), commands());
    }

    @Test
    public void pageAnswersDriveTheSeekOverlayAndKeyboard() {
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // A JSON string starting with SEEK: shows the overlay, with the time before the first line
        // break.
        answer("\"SEEK:01:23\"");
        assertEquals(View.VISIBLE, seekOverlay().getVisibility());
        assertTrue(seekOverlay().getText().toString().startsWith("01:23\n"));
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        answer("\"SEEK_DONE\"");
        // After SEEK_DONE, the overlay is gone within 250 ms.
        idle(250);
        assertEquals(View.GONE, seekOverlay().getVisibility());

        // The second center is answered with TV_SHOW_KEYBOARD, which starts text entry while down
        // is still queued behind it.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        answer("\"TV_SHOW_KEYBOARD\"");
        idle(200);
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        // The count is three: right and two centers. Neither down became a command.
        assertEquals("the arrow goes to the WebView, play/pause waits", 3, commands().size());
        back();
        assertFalse("Back before the keyboard shows only ends text entry", page.scripts.contains(BACK));
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals("Back dropped what text entry held back", command("up", 0), commands().get(3));
    }

    @Test
    public void backAsksThePageThenNavigates() {
        // Back answered false on a watch page loads the matching title page; on a title page, it
        // loads the site root.
        web.loadUrl("https://streamhub.example/watch/the-show");
        back();
        assertEquals(BACK, page.getLastEvaluatedJavascript());
        answer("false");
        assertEquals("https://streamhub.example/title/the-show", page.getLastLoadedUrl());

        // Waiting 500 ms clears the 400 ms window in which a second Back is ignored.
        idle(500);
        back();
        answer("false");
        assertEquals("https://streamhub.example/", page.getLastLoadedUrl());

        // Both true and SEEK_CANCEL mean the page handled Back, so the URL stays the same.
        for (String consumed : Arrays.asList("true", "\"SEEK_CANCEL\"")) {
            web.loadUrl("https://streamhub.example/search");
            idle(500);
            back();
            answer(consumed);
            assertEquals("https://streamhub.example/search", page.getLastLoadedUrl());
        }

        web.loadUrl("https://streamhub.example/");
        // At the root with history, a refused Back calls goBack once; without history, it finishes
        // the activity.
        page.setCanGoBack(true);
        idle(500);
        back();
        int asked = page.scripts.size();
        back();
        assertEquals("a second Back within 400 ms is ignored", asked, page.scripts.size());
        answer("false");
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        idle(500);
        back();
        answer("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
        // Destroy both detaches the WebView from its parent and destroys it.
        controller.pause().stop().destroy();
        assertNull(web.getParent());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void pageFinishedOnTheSiteRunsTheTvScriptTwiceAndTakesAwayTheSplash() throws Exception {
        String script;
        // Reads the same asset the activity injects, so occurrences can be counted by whole-text
        // equality.
        try (InputStream input = activity.getAssets().open("tv-focus.js")) {
            script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A page finishing off the site gets no script at all.
        client().onPageFinished(web, "https://other.example/");
        assertTrue(page.scripts.isEmpty());

        View splash = root.getChildAt(1);
        client().onPageFinished(web, "https://streamhub.example/browse");
        assertEquals(1, Collections.frequency(page.scripts, script));
        // A rerun follows about 1100 ms after the first injection, and the splash is removed by
        // about 2100 ms.
        idle(1100);
        assertEquals(2, Collections.frequency(page.scripts, script));
        idle(1000);
        assertNull(splash.getParent());

        // Once the WebView's URL has left the site, the delayed rerun is skipped; only the
        // immediate injection raises the count to 3.
        web.loadUrl("https://other.example/");
        client().onPageFinished(web, "https://streamhub.example/browse");
        idle(1100);
        assertEquals("no rerun once the page left the site", 3, Collections.frequency(page.scripts, script));
    }

    @Test
    public void remoteQueueKeepsTwentyCommandsAndMergesHeldDirections() {
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(KeyEvent.KEYCODE_MEDIA_REWIND, 0);
        for (int i = 0; i < 19; i++) key(KeyEvent.KEYCODE_DPAD_UP, 0);
        // At 20 the oldest held direction makes room; with none left a new one is dropped, but
        // other commands still go past 20.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        // 21 answers release every queued command after down, which makes 22 commands in total.
        for (int i = 0; i < 21; i++) answer("true");
        // The expected list is down followed by 19 ups, 20 commands in all, then select and pause.
        List<String> expected = new ArrayList<>(Collections.nCopies(20, command("up", 0)));
        expected.set(0, command("down", 0));
        expected.add(command("select", 0));
        expected.add(command("pause", 0));
        assertEquals(expected, commands());

        // Behind more than two queued commands, a repeated held direction replaces the last.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        for (int i = 0; i < 2; i++) key(KeyEvent.KEYCODE_DPAD_UP, 0);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        // The fifth answer goes to the last command sent, so the list from index 22 onward holds
        // exactly what these keys produced.
        for (int i = 0; i < 5; i++) answer("true");
        assertEquals(Arrays.asList(command("down", 0), command("up", 0), command("up", 0), command("right", 6)),
                commands().subList(22, commands().size()));
    }

    @Test
    public void pageFinishedEndsTextEntryExceptOnTheLoginPages() {
        // Text entry starts here, so on the login page the following down is held back instead of
        // being sent.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        answer("\"TV_SHOW_KEYBOARD\"");
        client().onPageFinished(web, "https://streamhub.example/login");
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(1, commands().size());

        // Finishing any other site page ends text entry, so down becomes the second command.
        client().onPageFinished(web, "https://streamhub.example/browse");
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(command("down", 0), commands().get(1));
    }
}
