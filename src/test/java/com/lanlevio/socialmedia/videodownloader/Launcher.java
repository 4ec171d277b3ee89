package com.lanlevio.socialmedia.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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
 * Starts the app as Android would: mvn test -Dtest=Launcher [-Durl=LINK [-Dpaste=true] [-Dtitle=NAME]] [-Drow=play|share|delete] [-Dtwitter=off].
 * With a link, the link is shared into the app (ACTION_SEND text/plain), or pasted with the Paste
 * button, and fetched from the replacement server; a title is typed in and Download tapped again;
 * the downloads are carried out and the Videos tab shown too, where the first row can be
 * played, shared or deleted.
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
        boolean paste = Boolean.getBoolean("paste");
        Intent intent = url == null || paste ? new Intent(Intent.ACTION_MAIN) : Host.share(url);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        if (paste) {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", url));
            activity.findViewById(R.id.paste_clip).performClick();
        }
        if (url != null) {
            Host.awaitFetch(Host.downloadFragment(activity));
        }
        String title = System.getProperty("title");
        if (title != null) {
            ((TextView) activity.findViewById(R.id.video_title)).setText(title);
            activity.findViewById(R.id.download_btn).performClick();
            Host.waitUntil(() -> true);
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
            String row = System.getProperty("row");
            if (row != null) {
                RecyclerView list = activity.findViewById(R.id.videos_list);
                if (row.equals("play")) {
                    list.getChildAt(0).performClick();
                } else {
                    Host.pickMenuItem(list, 0, row.equals("share") ? 0 : 1);
                }
                Intent started = shadowOf(activity).getNextStartedActivity();
                Intent chosen = started == null ? null : started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("== After " + row + " on the first row\n" + (started == null ? "" : "started: " + started + " " + started.getData() + "\n")
                        + (chosen == null ? "" : "chosen: " + chosen + " " + chosen.getParcelableExtra(Intent.EXTRA_STREAM) + "\n")
                        + Host.screen(activity));
            }
        }
        server.stop();
    }
}
