/*
 * Holds stateless helpers used around video downloading. URL helpers classify a link by site and
 * pull out the YouTube video id, which loadVideo then passes to YouTubeExtractor. Formatting
 * helpers turn epoch milliseconds into a date and a duration into mm:ss. The preference helpers
 * all read and write one private "AllInOneDownloader" file through the AppController instance, so
 * that instance must exist before they are called.
 */
package com.lanlevio.socialmedia.videodownloader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lanlevio.socialmedia.videodownloader.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Site codes returned by getVideoType.
     */
    public static final int DEFAULT_VIDEO = 0;
    public static final int YOUTUBE_VIDEO = 1;
    public static final int FACEBOOK_VIDEO = 2;
    public static final int TWITTER_VIDEO = 3;
    public static final int INSTAGRAM_VIDEO = 4;

    public static void loadVideo(String url, YouTubeExtractor.YouTubeExtractorListener listener) {

        String videoIdentifier = getVideoIdentifier(url);
        YouTubeExtractor extractor = new YouTubeExtractor(videoIdentifier);
        extractor.startExtracting(listener);
    }

    public static String getVideoIdentifier(String url) {
        String videoIdentifier = "";

        if (url.contains("https://www.youtube.com/watch?v=")) {
            videoIdentifier = url.replace("https://www.youtube.com/watch?v=", "");
        } else if (url.contains("https://youtu.be")) {
            videoIdentifier = url.replace("https://youtu.be/", "");
        } else if (url.contains("http://www.youtube.com/watch?v=")) {
            videoIdentifier = url.replace("http://www.youtube.com/watch?v=", "");
        } else if (url.contains("www.youtube.com/watch?v=")) {
            videoIdentifier = url.replace("www.youtube.com/watch?v=", "");
        } else if (url.contains("youtu.be/")) {
            videoIdentifier = url.replace("youtu.be/", "");
        }

        if (videoIdentifier.contains("&")) {

            int pos = videoIdentifier.indexOf("&");
            if (pos != -1) {
                videoIdentifier = videoIdentifier.substring(0, pos);
            }

        }

        // Needed for short links, where parameters follow "?" directly after the id.
        if (videoIdentifier.contains("?")) {
            videoIdentifier = videoIdentifier.substring(0, videoIdentifier.indexOf("?"));
        }

        return videoIdentifier;
    }

    /**
     * The first matching substring wins, and "youtu" covers both youtube.com and youtu.be links;
     * anything else is DEFAULT_VIDEO.
     */
    public static int getVideoType(String url) {
        int type = DEFAULT_VIDEO;

        if (url.contains("youtu")) {
            type = YOUTUBE_VIDEO;
        } else if (url.contains("facebook")) {
            type = FACEBOOK_VIDEO;
        } else if (url.contains("twitter")) {
            type = TWITTER_VIDEO;
        } else if (url.contains("instagram")) {
            type = INSTAGRAM_VIDEO;
        }

        return type;
    }

    /**
     * Uses the device's default time zone, so 0 prints as 01/01/1970 only where that zone is UTC.
     * Any formatting exception returns "xx".
     */
    public static String getDate(long time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            return format.format(new Date(time));
        } catch (Exception e) {
            return "xx";
        }
    }

    /**
     * Minutes are not capped at 59. For example, 125000 ms gives "02:05" and 3725000 ms gives 62
     * minutes plus 5 seconds, "62:05".
     */
    public static String getReadableDuration(long duration) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(duration)), Locale.ENGLISH);
    }

    /**
     * The cast truncates: 10 dp at density 1.5 gives 15 px, and 1 dp gives 1 px.
     */
    public static int pxFromDp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }


    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Having no active network at all counts as not connected.
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean readFromSharedPreferencesBoolean(String key, boolean defaultValue) {
        // All preferences share the "AllInOneDownloader" file.
        SharedPreferences shared = AppController.getInstance().getApplicationContext()
                .getSharedPreferences("AllInOneDownloader",
                        Context.MODE_PRIVATE);

        return shared.getBoolean(key, defaultValue);
    }

    public static void saveToSharedPreferencesBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = AppController.getInstance()
                .getApplicationContext()
                .getSharedPreferences("AllInOneDownloader", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }

    public static void saveToSharedPreferencesLong(String key, long value) {
        SharedPreferences.Editor editor = AppController.getInstance()
                .getApplicationContext()
                .getSharedPreferences("AllInOneDownloader", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }


    public static long readFromSharedPreferencesLong(final String key) {
        SharedPreferences shared = AppController.getInstance().getApplicationContext()
                .getSharedPreferences("AllInOneDownloader",
                        Context.MODE_PRIVATE);

        // A key that was never saved reads as 0.
        return shared.getLong(key, 0);
    }


    /**
     * Only a read-write mount counts, so a state of MEDIA_MOUNTED_READ_ONLY returns false.
     */
    public boolean isSDCardPresent() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }


}
