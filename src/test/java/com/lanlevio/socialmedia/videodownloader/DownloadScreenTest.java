/*
 * Robolectric tests that launch MainActivity and drive the download page: pasting from the
 * clipboard, receiving a shared link, rejecting an unsupported site, queueing downloads under the
 * fetched or edited title, toggling the preview, and the rating dialog's three outcomes. Before
 * each test Host starts a fresh replacement server and prepares the device; the server is stopped
 * afterwards. start builds the activity through its lifecycle and finds its DownloadFragment.
 * Checks then idle the main looper or call Host.awaitFetch, so that posted work and background
 * fetches finish before anything is asserted.
 */
package com.lanlevio.socialmedia.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanlevio.socialmedia.videodownloader.download.DownloadFragment;
import com.lanlevio.socialmedia.videodownloader.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import replacement.ReplacementServer;

/** The download screen: start, paste, share, fetch, rename and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

    /**
     * The tests expect this link to fetch the title "Sunset over the harbour" and an mp4 stream.
     */
    private static final String LINK = "http://www.youtube.com/watch?v=1001";

    private ReplacementServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DownloadFragment fragment;

    @Before
    public void startServer() throws Exception {
        // true keeps the Twitter API reachable; prepareDevice also grants the storage permission,
        // so MainActivity makes no permission request.
        server = Host.startServer(true);
        Host.prepareDevice();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void start(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so the pager's
        // fragments exist before downloadFragment looks for them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = Host.downloadFragment(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean logged(String tag, String message) {
        // True when any log line under the tag equals the message exactly.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void pasteButtonPutsTheClipboardLinkIntoTheFieldAndFetchesIt() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // With an empty clipboard, pasting leaves the field empty and opens no loader.
        activity.findViewById(R.id.paste_clip).performClick();
        assertEquals("", text(R.id.url_field));
        assertFalse(Host.loaderShowing(fragment));

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", LINK));
        activity.findViewById(R.id.paste_clip).performClick();
        // awaitFetch plays the browser's part if a page was loaded, then waits up to 15 seconds
        // for the loader to close.
        Host.awaitFetch(fragment);
        assertEquals(LINK, text(R.id.url_field));
        assertEquals("Sunset over the harbour", text(R.id.video_title));
    }

    @Test
    public void sharedTextLosesTheWordsBeforeItsLinkAndIsFetched() throws Exception {
        // The words before the link are dropped, and exactly one download is queued from the
        // shared link.
        start(Host.share("Look at this https://twitter.com/someone/status/1002"));
        Host.awaitFetch(fragment);
        assertEquals("https://twitter.com/someone/status/1002", text(R.id.url_field));
        assertEquals(1, Host.downloads(activity).getRequestCount());
    }

    @Test
    public void unsupportedSiteShowsAToastAndClosesTheLoader() {
        start(Host.share("http://www.example.com/clip/1001"));
        // Idling the main looper is enough here: the rejection toast is expected without waiting
        // for any fetch.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_supported_url), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.loaderShowing(fragment));
    }

    @Test
    public void fetchedVideoIsDownloadedUnderItsOrTheEditedTitle() throws Exception {
        start(Host.share(LINK));
        Host.awaitFetch(fragment);
        // Shadow.extract gives the LegacyStorageRequest shadow, whose destination is built under
        // Environment.getExternalStorageDirectory as for a legacy-storage app.
        Host.LegacyStorageRequest request = Shadow.extract(Host.downloads(activity).getRequest(0));
        // The file goes to the public "Video Downloader" folder as the title plus .mp4, e.g.
        // "Sunset over the harbour.mp4".
        assertTrue(request.getDestination().getPath().endsWith("/Video Downloader/Sunset over the harbour.mp4"));
        assertTrue(request.getVisibleInDownloadsUi());
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // The interstitial and the start_download event are checked through log lines under the
        // InterstitialAd and FirebaseAnalytics tags.
        assertTrue(logged("InterstitialAd", "interstitial ad shown"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("event start_download")));

        ((TextView) activity.findViewById(R.id.video_title)).setText("My clip");
        activity.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        request = Shadow.extract(Host.downloads(activity).getRequest(1));
        assertEquals("My clip.mp4", request.getTitle());

        ((TextView) activity.findViewById(R.id.url_field)).setText("");
        activity.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_valid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Host.downloads(activity).getRequestCount());
    }

    /**
     * A down and an up 50 ms apart at the same point make a tap; idling 500 ms of looper time lets
     * click handlers and delayed posts run.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void loaderShowsWhileFetchingAndATapTogglesThePreview() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        ((TextView) activity.findViewById(R.id.url_field)).setText(LINK);
        // Setting the URL text starts a fetch at once, so the loader is already showing before any
        // waiting.
        assertTrue(Host.loaderShowing(fragment));
        Host.awaitFetch(fragment);
        assertFalse(Host.loaderShowing(fragment));

        VideoView videoView = activity.findViewById(R.id.videoView);
        View icon = activity.findViewById(R.id.controller_icon);
        // The VideoView is expected to hold the mp4 stream URL that the fetch found.
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/videoplayback?id=1001&mime=video%2Fmp4"));
        assertEquals(View.VISIBLE, icon.getVisibility());
        // A tap on the video starts playback and hides the icon; a tap on the icon then pauses
        // playback and shows the icon again.
        tap(videoView);
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, icon.getVisibility());
        tap(icon);
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    /** Starts the app, lets the reminder time pass since that first start, and resumes the download screen. */
    private AlertDialog ratingDialog() {
        start(new Intent(Intent.ACTION_MAIN));
        // The first start must not have produced an AlertDialog yet.
        assertNull(ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        // The reminder interval is read from resources in seconds and converted to milliseconds.
        long remindMeIn = activity.getResources().getInteger(R.integer.app_rater_remindMeInSeconds) * 1000L;
        // Moving the saved first-start time back by the interval plus one second makes the
        // reminder overdue, e.g. with 86400 seconds it moves back 86,401,000 ms.
        Utils.saveToSharedPreferencesLong("timeOfRating", Utils.readFromSharedPreferencesLong("timeOfRating") - remindMeIn - 1000);
        // Pausing and resuming runs the download page's resume again, and that resume now shows
        // the dialog.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertNoRatingDialogAfterResume() {
        // Every way out of the dialog must clear openRatingDialog; the default of true makes a
        // missing key fail this check.
        assertFalse(Utils.readFromSharedPreferencesBoolean("openRatingDialog", true));
        Dialog latest = ShadowDialog.getLatestDialog();
        // A later resume must show no new dialog and leave the earlier one closed.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(latest, ShadowDialog.getLatestDialog());
        assertFalse(latest.isShowing());
    }

    @Test
    public void rateOpensTheStoreAndTheDialogDoesNotComeBack() {
        ratingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market URI for the app's own package.
        assertEquals("market://details?id=com.lanlevio.socialmedia.videodownloader", store.getDataString());
        assertNoRatingDialogAfterResume();
    }

    @Test
    public void rateOnADeviceWithoutAStoreClosesTheDialog() {
        AlertDialog dialog = ratingDialog();
        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // as on a device without a store; the dialog must still close and not return.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNoRatingDialogAfterResume();
    }

    @Test
    public void dismissClosesTheDialogForGood() {
        // The negative button closes the dialog, and it must not be shown again.
        ratingDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNoRatingDialogAfterResume();
    }
}
