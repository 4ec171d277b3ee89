package com.lanlevio.socialmedia.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlevio.socialmedia.videodownloader.download.DownloadFragment;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import replacement.MediaProvider;
import replacement.ReplacementServer;

/**
 * The host's part around the app, for the launcher and the tests: Android's DownloadManager, media
 * scanner and browser, and the outside servers (the replacement server in stubs/), each doing no
 * more than Android or the server would.
 */
public final class Host {

    /** DownloadManager.Request as Android treats it for a legacy-storage app (targetSdk 28). */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /** A WebView whose title is the loaded page's, as the browser sets it. */
    @Implements(WebView.class)
    public static class BrowserWebView extends ShadowWebView {
        private String title;

        @Implementation
        @Override
        protected String getTitle() {
            return title;
        }
    }

    public static final File SAMPLES = new File("stubs/replacement/samples");

    /** Starts the replacement server and points the app's settings at it; the Twitter API at a closed port unless reachable. */
    public static ReplacementServer startServer(boolean twitterReachable) throws Exception {
        ReplacementServer server = new ReplacementServer(SAMPLES);
        int twitterPort = server.getPort();
        if (!twitterReachable) {
            try (ServerSocket closed = new ServerSocket(0)) {
                twitterPort = closed.getLocalPort();
            }
        }
        // Android has no java.net.http: Jsoup uses HttpURLConnection there, which takes the proxy setting.
        System.setProperty("jsoup.useHttpClient", "false");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // twitter4j takes http.proxyHost as its own proxy even for this machine: it connects to its URLs directly.
        System.setProperty("twitter4j.http.proxyHost", "");
        System.setProperty("twitter4j.restBaseURL", "http://localhost:" + twitterPort + "/1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", "http://localhost:" + twitterPort + "/oauth2/token");
        return server;
    }

    /** Android's media provider stand-in, and the storage permission the user grants. */
    public static void prepareDevice() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Each test has its own storage folder; FileProvider keeps the first one it saw for the process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DownloadFragment downloadFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadFragment) {
                return (DownloadFragment) fragment;
            }
        }
        return null;
    }

    public static boolean loaderShowing(DownloadFragment fragment) {
        Dialog loader = ReflectionHelpers.getField(fragment, "progressDialog");
        return loader.isShowing();
    }

    /** Waits while the fetch runs, doing the browser's part for a page the WebView was given. */
    public static void awaitFetch(DownloadFragment fragment) throws Exception {
        WebView webView = fragment.getView().findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        if (page != null && page.startsWith("http")) {
            browse(webView, page, true);
        }
        waitUntil(() -> !loaderShowing(fragment));
    }

    /**
     * The browser loads the page, ends it, and runs the script the app injects: it hands each inline video to the bridge,
     * on the bridge's own thread, or else on the UI thread, which then takes the work the app posts at once.
     */
    static void browse(WebView webView, String page, boolean bridgeThread) throws Exception {
        Document document = Jsoup.connect(page).ignoreHttpErrors(true).get();
        ((BrowserWebView) Shadow.extract(webView)).title = document.title();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        Object bridge = shadowOf(webView).getJavascriptInterface("DownloadFragment");
        Method processVideo = bridge.getClass().getMethod("processVideo", String.class, String.class);
        processVideo.setAccessible(true);
        for (Element div : document.select("div[data-sigil]")) {
            if (div.attr("data-sigil").contains("inlineVideo")) {
                JSONObject store = new JSONObject(div.attr("data-store"));
                Runnable call = () -> {
                    try {
                        processVideo.invoke(bridge, store.optString("src"), store.optString("videoID"));
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                };
                if (bridgeThread) {
                    Thread javaBridge = new Thread(call);
                    javaBridge.start();
                    javaBridge.join();
                } else {
                    call.run();
                }
            }
        }
    }

    /** The downloads the app has queued. */
    public static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** DownloadManager fetches each queued video into its destination, and the media scanner adds its row. */
    public static void completeDownloads(Context context) throws Exception {
        ShadowDownloadManager downloads = downloads(context);
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            LegacyStorageRequest request = Shadow.extract(downloads.getRequest(id));
            File file = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            scan(context, file, file.lastModified(), 0);
        }
    }

    /** The media scanner's row for a video file. */
    public static void scan(Context context, File file, long dateTaken, long duration) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getPath());
        row.put(MediaStore.Video.Media.TITLE, file.getName().replaceFirst("\\.mp4$", ""));
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DURATION, duration);
        row.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Opens the row's menu and picks an item, as a tap on it would. */
    public static void pickMenuItem(RecyclerView list, int position, int item) {
        list.getChildAt(position).findViewById(R.id.options).performClick();
        ListView menu = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, item, menu.getAdapter().getItemId(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return findListView(((ViewGroup) view).getChildAt(0));
    }

    /** The texts the screen shows, the latest toast, and the queued downloads. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ShadowDownloadManager downloads = downloads(activity);
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            LegacyStorageRequest request = Shadow.extract(downloads.getRequest(id));
            out.append("download queued: ").append(request.getTitle()).append(" from ").append(request.getUri())
                    .append(" to ").append(request.getDestination().getPath()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A pager's other page lies beside the shown one.
                if (child.getRight() > group.getScrollX() && child.getLeft() < group.getScrollX() + group.getWidth()) {
                    describe(child, out);
                }
            }
        }
    }

    public static void picture(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
