package com.lanlevio.socialmedia.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lanlevio.socialmedia.videodownloader.download.DownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import replacement.ReplacementServer;

/**
 * Starts the app as Android would: mvn test -Dtest=Launcher [-Durl=LINK] [-Dtwitter=off].
 * With a link, the link is shared into the app (ACTION_SEND text/plain) and fetched from the
 * replacement server; the download is carried out and the Videos tab shown too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String url = System.getProperty("url");
        ReplacementServer server = Host.startServer(!"off".equals(System.getProperty("twitter")));
        Host.prepareDevice();
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : Host.share(url);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        if (url != null) {
            Host.awaitFetch(Host.downloadFragment(activity));
        }
        System.out.println("== Download screen\n" + Host.screen(activity));
        Host.picture(activity, new File("target/download-screen.png"));
        if (url != null) {
            Host.completeDownloads(activity);
            // The user leaves the app while the download runs, comes back and opens the Videos tab.
            controller.pause().resume();
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
            Host.waitUntil(() -> true);
            System.out.println("== Videos screen\n" + Host.screen(activity));
            Host.picture(activity, new File("target/videos-screen.png"));
        }
        server.stop();
    }
}
