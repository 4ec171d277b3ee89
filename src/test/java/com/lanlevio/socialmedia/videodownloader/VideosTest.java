/*
 * Each test seeds video files under external storage together with their MediaStore rows through
 * Host.scan. It then builds MainActivity and moves the pager to its second page to reach the list.
 * prepare runs Host.prepareDevice before every test, and each test seeds before calling
 * openVideosTab. Assertions read the RecyclerView's child views and the intents the activity
 * started, as recorded by Robolectric's shadow.
 */
package com.lanlevio.socialmedia.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlevio.socialmedia.videodownloader.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The Videos tab lists, plays, shares and deletes the downloaded videos. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    /**
     * Set by openVideosTab, together with list; null until a test calls it.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void prepare() {
        Host.prepareDevice();
    }

    /** What the download and the media scanner leave: a file and its MediaStore row. */
    private File addVideo(String folder, String name, long dateTaken, long duration) throws Exception {
        // The folder name becomes a directory under external storage and the name becomes the file
        // name plus .mp4.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name + ".mp4");
        file.getParentFile().mkdirs();
        // The file holds its own name as bytes, so readUri can tell which file a URI opens: the
        // "Clip" file reads back as "Clip".
        Files.write(file.toPath(), name.getBytes());
        Host.scan(RuntimeEnvironment.getApplication(), file, dateTaken, duration);
        return file;
    }

    private void openVideosTab() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Runs the tasks posted to the main looper, so the page switch and anything posted for the
        // list finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.videos_list);
    }

    /**
     * getChildAt counts laid-out child views, so a position here works only for rows that are
     * currently on screen.
     */
    private String row(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDownloadedVideosNewestFirst() throws Exception {
        // The two dates are 86,400,000 ms apart, so "Newer clip" must come first.
        addVideo("Video Downloader", "Older clip", 1614816000000L, 65000);
        addVideo("Video Downloader", "Newer clip", 1614902400000L, 3725000);
        // The DCIM clip is the newest of the three, yet only two rows are expected, so it must be
        // left out of the list.
        addVideo("DCIM", "Camera clip", 1614988800000L, 1000);
        openVideosTab();

        assertEquals(2, list.getChildCount());
        assertEquals("Newer clip", row(0, R.id.name));
        assertEquals(Utils.getDate(1614902400000L), row(0, R.id.date));
        // 3725000 ms is 3725 s, which is 62 min 5 s; minutes are not carried into hours.
        assertEquals("62:05", row(0, R.id.duration));
        assertEquals("Older clip", row(1, R.id.name));
        // 65000 ms is 65 s, which is 1 min 5 s.
        assertEquals("01:05", row(1, R.id.duration));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        openVideosTab();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void tappingARowPlaysTheVideo() throws Exception {
        addVideo("Video Downloader", "Clip", 1614816000000L, 1000);
        openVideosTab();
        list.getChildAt(0).performClick();

        // getNextStartedActivity gives the oldest recorded started intent not yet taken, or null
        // if there is none.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("Clip", readUri(play.getData()));
    }

    @Test
    public void shareSendsTheVideoFile() throws Exception {
        addVideo("Video Downloader", "Clip", 1614816000000L, 1000);
        openVideosTab();
        // Item 0 of the first row's menu is the one this test treats as share.
        Host.pickMenuItem(list, 0, 0);

        // The started intent is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Clip", readUri(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndReloads() throws Exception {
        File kept = addVideo("Video Downloader", "Kept", 1614816000000L, 1000);
        File deleted = addVideo("Video Downloader", "Deleted", 1614902400000L, 1000);
        openVideosTab();
        // Row 0 is "Deleted" because its dateTaken is the larger one and the list is newest first;
        // menu item 1 is delete.
        Host.pickMenuItem(list, 0, 1);

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        assertEquals(1, list.getChildCount());
        assertEquals("Kept", row(0, R.id.name));
        // With no selection the query counts every row in the table, so a count of 1 proves the
        // MediaStore row went too, not only the file.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    private String readUri(Uri uri) throws Exception {
        // Gives the text addVideo wrote into the file, which is the video's name.
        return new String(activity.getContentResolver().openInputStream(uri).readAllBytes());
    }
}
