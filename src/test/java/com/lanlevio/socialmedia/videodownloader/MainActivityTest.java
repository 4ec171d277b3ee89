/*
 * Builds MainActivity from a plain ACTION_MAIN intent, with no shared link, and checks that it
 * opens on the first of exactly two tabs with the download screen's views present and its fragment
 * resumed.
 */
package com.lanlevio.socialmedia.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothTabsAndTheDownloadScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Download", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertTrue(tabs.getTabAt(0).isSelected());
        // findViewById searches the whole activity's view tree and gives null for an id not
        // inflated by the end of setup, which fails assertNotNull.
        for (int id : new int[]{R.id.url_field, R.id.paste_clip, R.id.videoView, R.id.download_btn, R.id.webview}) {
            assertNotNull(activity.findViewById(id));
        }
        // isResumed is true only once setup has driven the activity, and with it the fragment,
        // through onResume.
        assertTrue(Host.downloadFragment(activity).isResumed());
    }
}
