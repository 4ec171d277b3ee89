/*
 * Robolectric tests that share a link from each supported site into MainActivity, then check the
 * title shown, the single queued download and that download's source URL. Each call to share
 * restarts the replacement server, optionally with the Twitter API on a closed port; it then
 * resets the queued downloads and launches the activity with a share intent. fetch adds a wait for
 * the fetch to finish. Failed lookups must show the fetching-failure toast and queue nothing, and
 * an Instagram photo post must be reported as not a video.
 */
package com.lanlevio.socialmedia.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** A shared link of each site gives the video's title and a queued download. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    private ReplacementServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity share(String link, boolean twitterReachable) throws Exception {
        // The server is replaced when share runs more than once in a test, as in the loop of
        // unknownVideoShowsTheFetchingFailure.
        if (server != null) {
            server.stop();
        }
        server = Host.startServer(twitterReachable);
        Host.prepareDevice();
        // Clears the shadow's queued requests so that counts start at zero for each activity.
        ShadowDownloadManager.reset();
        return Robolectric.buildActivity(MainActivity.class, Host.share(link)).setup().get();
    }

    private MainActivity fetch(String link, boolean twitterReachable) throws Exception {
        MainActivity activity = share(link, twitterReachable);
        Host.awaitFetch(Host.downloadFragment(activity));
        return activity;
    }

    private void assertFetched(String link, boolean twitterReachable, String title, String videoPath) throws Exception {
        MainActivity activity = fetch(link, twitterReachable);
        String shown = ((TextView) activity.findViewById(R.id.video_title)).getText().toString();
        // The shown title is compared trimmed, while the download name is the untrimmed text plus
        // .mp4.
        assertEquals(title, shown.trim());
        assertEquals(1, Host.downloads(activity).getRequestCount());
        Host.LegacyStorageRequest request = Shadow.extract(Host.downloads(activity).getRequest(0));
        assertEquals(shown + ".mp4", request.getTitle());
        // The actual URI is the assertion message, so a failure shows it.
        assertTrue(request.getUri().toString(), request.getUri().toString().endsWith(videoPath));
    }

    @Test
    public void youTubeLinkGivesTheMp4Stream() throws Exception {
        assertFetched("http://www.youtube.com/watch?v=1001", true, "Sunset over the harbour", "/videoplayback?id=1001&mime=video%2Fmp4");
    }

    @Test
    public void facebookLinkGivesThePageVideo() throws Exception {
        assertFetched("http://www.facebook.com/someone/videos/1002/", true, "Cat plays the piano", "/1002.mp4");
    }

    /** The UI thread may start the download before the bridge goes on, and the browser may end the page twice. */
    @Test
    public void facebookPageGivesOneDownloadUnderTheCleanedTitle() throws Exception {
        String link = "http://www.facebook.com/someone/videos/1004/";
        // share without awaitFetch, so the page is browsed by hand below.
        MainActivity activity = share(link, true);
        WebView webView = activity.findViewById(R.id.webview);
        // Browsing twice with bridgeThread false calls the bridge on the UI thread and ends the
        // page two times, yet exactly one request is expected.
        Host.browse(webView, link, false);
        Host.browse(webView, link, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.downloads(activity).getRequestCount());
        Host.LegacyStorageRequest request = Shadow.extract(Host.downloads(activity).getRequest(0));
        // The expected name is matched exactly, double space included.
        assertEquals("Piano violin  cat duet.mp4", request.getTitle());
    }

    @Test
    public void twitterLinkGivesTheHighestBitrateMp4() throws Exception {
        // The expected path names the 640x360 variant, the one this test expects as the
        // highest-bitrate mp4.
        assertFetched("https://twitter.com/someone/status/1001", true, "Sunset over the harbour", "/640x360/1001.mp4");
    }

    @Test
    public void twitterLinkFallsBackToTheVideoServiceWhenTheApiIsOutOfReach() throws Exception {
        // false points the Twitter API at a closed port, so the fetch has to fall back and reach
        // the /dl/ path.
        assertFetched("https://twitter.com/someone/status/1002", false, "Cat plays the piano", "/dl/1002.mp4");
    }

    @Test
    public void instagramLinkGivesTheVideoAndCaption() throws Exception {
        assertFetched("http://www.instagram.com/p/1002/", true, "Cat plays the piano", "/1002.mp4");
    }

    @Test
    public void unknownVideoShowsTheFetchingFailure() throws Exception {
        for (String link : new String[]{"http://www.youtube.com/watch?v=999", "https://twitter.com/someone/status/999",
                "http://www.instagram.com/p/999/"}) {
            // Reset so that a toast left by an earlier link cannot satisfy this link's check.
            ShadowToast.reset();
            MainActivity activity = fetch(link, true);
            // The link is the assertion message, so a failure names the site that broke.
            assertEquals(link, activity.getString(R.string.fetching_video_failure), ShadowToast.getTextOfLatestToast());
            assertEquals(link, 0, Host.downloads(activity).getRequestCount());
        }
    }

    @Test
    public void instagramPhotoPostIsNotAVideo() throws Exception {
        MainActivity activity = fetch("http://www.instagram.com/p/1003/", true);
        // The literal "Not a Video" is expected here, not a string resource.
        assertEquals("Not a Video", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.downloads(activity).getRequestCount());
    }
}
