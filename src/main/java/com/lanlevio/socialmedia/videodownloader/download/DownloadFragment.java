/*
 * Lets the user paste or receive a page URL, resolves a direct video link, previews it and queues
 * it with the system download manager. Each valid URL typed or pasted into the field is handed to
 * the presenter, and the fragment implements the DownloadView callbacks for loading a page into
 * the web view, setting the video URI and title, toggling a loader and showing toasts. When a page
 * finishes loading in the hidden web view, injected script reports embedded video sources back
 * through a JavaScript bridge. That bridge fills in the shared url and title fields, and
 * startDownload reads them. Clearing the URL field resets that state so a new video can be
 * captured.
 */
package com.lanlevio.socialmedia.videodownloader.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.lanlevio.socialmedia.videodownloader.Analytics;
import com.lanlevio.socialmedia.videodownloader.MainActivity;
import com.lanlevio.socialmedia.videodownloader.ProgressWheel;
import com.lanlevio.socialmedia.videodownloader.R;
import com.lanlevio.socialmedia.videodownloader.utils.RateTheApp;
import com.lanlevio.socialmedia.videodownloader.utils.Utils;

import java.util.Date;

/**
 * Fragment that builds the download screen, wires its listeners and serves as the view callback
 * target for its presenter.
 */
public class DownloadFragment extends Fragment implements DownloadView
{

    /**
     * Argument key whose string value, if present, is pasted into the URL field once the view
     * exists.
     */
    public static final String SHAREABLE_URL_EXTRA = "shareableUrlExtra";

    private TextInputEditText url_field;

    private DownloadManager downloadManager;

    private Button download_btn;

    private VideoView videoView;

    private TextInputEditText video_title;

    private ImageView controller_icon;

    private TextInputLayout title_input_layout;

    private Dialog progressDialog;
    /**
     * Direct video URL, null until the bridge or presenter supplies one; it gates both
     * processVideo and startDownload.
     */
    private String url;
    /**
     * Page title, later replaced by a sanitized form or by the user's edited title; it becomes the
     * downloaded file name.
     */
    private String title;

    private DownloadPresenter presenter;

    private WebView webview;

    /**
     * URL handed in through the fragment arguments; onCreate reads it, and it can only be used
     * after onCreateView registers the text watcher.
     */
    private String shareableUrl = null;

    private MediaController mediaController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before any view exists, so presenter calls made here must not touch the views.
        presenter = new DownloadPresenter(this, getActivity());

        if (getArguments() != null)
        {
            shareableUrl = getArguments().getString(SHAREABLE_URL_EXTRA);
        }

    }

    /**
     * Inflates the layout, creates the loader dialog, then wires the gestures, clipboard, URL
     * watcher and web view, in that order.
     */
    @SuppressLint("JavascriptInterface")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.download_view, container, false);

        try
        {
            // The loader is a borderless dialog with a transparent window; if creation throws,
            // progressDialog may stay null, which showLoader tolerates.
            progressDialog = new Dialog(getContext());
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setContentView(R.layout.progress_view);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        url_field = view.findViewById(R.id.url_field);
        webview = view.findViewById(R.id.webview);
        download_btn = view.findViewById(R.id.download_btn);
        Button paste_clip = view.findViewById(R.id.paste_clip);
        videoView = view.findViewById(R.id.videoView);
        controller_icon = view.findViewById(R.id.controller_icon);
        video_title = view.findViewById(R.id.video_title);
        title_input_layout = view.findViewById(R.id.title_input_layout);

        // Stays disabled until setVideoURI receives a resolved video.
        download_btn.setEnabled(false);
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        GestureDetector.SimpleOnGestureListener simpleOnGestureListener
        = new GestureDetector.SimpleOnGestureListener()
        {
            // A single confirmed tap toggles playback, and the overlay icon is shown only while
            // the video is paused.
            public boolean onSingleTapConfirmed(MotionEvent e)
            {

                if (videoView.isPlaying())
                {
                    videoView.pause();
                    controller_icon.setVisibility(View.VISIBLE);
                }
                else
                {
                    videoView.start();
                    controller_icon.setVisibility(View.GONE);
                }

                return true;
            }
        };

        final GestureDetector gestureDetector
        = new GestureDetector(getContext(), simpleOnGestureListener);

        // Play icon taps are ignored until a video has been set.
        controller_icon.setEnabled(false);

        // Both listeners feed the same detector and return true, consuming every touch so the tap
        // logic alone controls playback.
        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);

                return true;
            }
        });
        controller_icon.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);

                return true;
            }
        });

        paste_clip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Context context = getContext();
                if (context != null)
                {
                    String pasteData = null;
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                    // Only a plain-text primary clip is read, and only its first item; otherwise
                    // pasteData stays null and the paste does nothing.
                    if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                    {
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        // Gets the clipboard as text.
                        if (item != null && item.getText() != null)
                        {
                            pasteData = item.getText().toString();
                        }
                    }

                    pasteUrlIntoField(pasteData);
                }

            }
        });

        url_field.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {

                // Any edit clears the previous title and URL, which also reopens processVideo for
                // the next page.
                title_input_layout.setVisibility(View.GONE);
                video_title.setText("");
                title = null;
                url = null;

                String url = url_field.getText().toString().trim();

                if (URLUtil.isValidUrl(url))
                {
                    presenter.fetchVideo(url);
                }
                else if (url.contains("https://"))
                {
                    String link = url.substring(url.indexOf("https://"));
                    if (URLUtil.isValidUrl(link))
                    {
                        url_field.setText(link);
                    }
                }
                else if (url.contains("http://"))
                {
                    String link = url.substring(url.indexOf("http://"));
                    if (URLUtil.isValidUrl(link))
                    {
                        url_field.setText(link);
                    }
                }
            }
        });

        download_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startDownload();
            }
        });

        // Script must run for the injected extractor, and wide viewport with overview mode lays
        // out full desktop-width pages.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // The bridge object is reachable from page script as window.DownloadFragment, the name the
        // injected script calls.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "DownloadFragment");
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Forwards page console output, including the extractor's logged JSON, to logcat
                // and suppresses default handling.
                Log.d("Ali: WebView", consoleMessage.message());
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {

                // Page title is captured before the script runs so processVideo can pass it on as
                // the video title.
                title = view.getTitle();

                // Scans every div carrying a data-sigil attribute whose value includes
                // inlineVideo, parses its data-store JSON, and sends the src and videoID fields to
                // processVideo for each match.
                webview.loadUrl("javascript:var el = document.querySelectorAll('div[data-sigil]');\n" +
                        "for(var i=0;i<el.length; i++) {\n" +
                        "var sigil = el[i].dataset.sigil;\n" +
                        "if(sigil.indexOf('inlineVideo') > -1){\n" +
                        "var jsonData = JSON.parse(el[i].dataset.store);\n" +
                        "console.log(jsonData['src']);\n" +
                        "console.log(JSON.stringify(jsonData));\n" +
                        "window.DownloadFragment.processVideo(jsonData['src'],jsonData['videoID']);}}");

            }

            @Override
            public void onLoadResource(WebView view, String url)
            {

            }
        });
        // Turns on cookie acceptance and syncing for pages loaded in the web view; syncing is
        // stopped in onDestroy.
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();

        // Runs last so the text watcher is already attached and the pasted URL triggers a fetch at
        // once.
        if (shareableUrl != null && !shareableUrl.isEmpty())
        {
            pasteUrlIntoField(shareableUrl);
        }

        return view;
    }

    /**
     * Setting the text fires the URL watcher, which does the fetching; null or empty input is
     * ignored, so nothing is logged or sent.
     */
    public void pasteUrlIntoField(String url)
    {
        if (url != null && !url.isEmpty())
        {
            url_field.setText(url);

            Bundle eventParams = new Bundle();
            eventParams.putString("content_type", url);

            Analytics.sendEvent(getContext(), "paste_success", eventParams);

            video_title.setText("");
        }
    }

    /**
     * Enqueues the resolved URL as a public download, using the user's edited title when the field
     * is not empty.
     */
    private void startDownload()
    {
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url))
        {
            if (getActivity() != null)
            {
                ((MainActivity) getActivity()).showInterstitialAd();
            }

            showToastMessage(getString(R.string.downloading));
            String fileTitle = video_title.getText().toString();
            if (!fileTitle.isEmpty())
            {
                title = fileTitle;
            }
            // A URL with neither .mp4 nor a query gets the extension appended, so a path ending in
            // /video becomes /video.mp4, while a URL with ? is left as is.
            if (url.contains(".mp4") == false && url.contains("?") == false)
            {
                url = url + ".mp4";
            }
            Uri download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(download_Uri);
            // Allowed over Wi-Fi or mobile data but not while roaming, with a notification that
            // stays after completion.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(title + ".mp4");
            request.setVisibleInDownloadsUi(true);

            request.allowScanningByMediaScanner();
            // Saved under the Video Downloader folder of external storage as title plus .mp4.
            request.setDestinationInExternalPublicDir("/Video Downloader", title + ".mp4");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            downloadManager.enqueue(request);

            Bundle eventParams = new Bundle();
            eventParams.putString("item_name", title);
            eventParams.putString("content_type", url);

            Analytics.sendEvent(getContext(), "start_download", eventParams);
        }
        else
        {
            showToastMessage(getString(R.string.no_valid_url));
        }

    }

    /**
     * May be called from the bridge thread, so view changes go through runOnUiThread while the url
     * field is set immediately.
     */
    @Override
    public void setVideoURI(final Uri videoURI)
    {
        hideLoader();

        this.url = videoURI.toString();

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    download_btn.setEnabled(true);
                    videoView.setVideoURI(videoURI);
                    // Places playback 300 ms in before the user presses play.
                    videoView.seekTo(300);
                    videoView.requestFocus();
                    controller_icon.setVisibility(View.VISIBLE);
                    controller_icon.setEnabled(true);
                    // Downloading begins as soon as the video is set, without waiting for the
                    // button.
                    startDownload();
                }
            });
        }

    }

    /**
     * Strips characters unsafe for file names and removes emoji and symbol blocks before storing
     * the result as the title.
     */
    @Override
    public void setVideoTitle(String title)
    {

        if (title != null)
        {
            // Path and shell-sensitive characters become spaces, then #, @, !, commas and the
            // Arabic question mark and comma are dropped.
            title = title.replaceAll("[#@|?*<\":>+\\[\\]/']", " ");
            title = title.replaceAll("[#@\u061f!,\u060c']", "");
            // Removes the Unicode Arrows, Miscellaneous Symbols, Dingbats and CJK Symbols and
            // Punctuation blocks plus the emoji and transport pictograph ranges.
            title = title.replaceAll("[\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\\x{1f300}-\\x{1f64F}]|[\\x{1f680}-\\x{1f6fF}]", "");
            title = title.replaceAll("\n", "");

            String fileTitle = title;

            // Titles are cut to 25 characters, so a 40-character title keeps only its first 25 and
            // becomes a 29-character file name with .mp4.
            if (fileTitle.length() > 25)
            {
                fileTitle = fileTitle.substring(0, 25);
            }

            this.title = fileTitle;

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        title_input_layout.setVisibility(View.VISIBLE);
                        video_title.setText(DownloadFragment.this.title);
                    }
                });
            }

        }
    }

    /**
     * Lets the presenter load a page whose load completion triggers the extractor script.
     */
    @Override
    public void loadUrlWebView(String url)
    {
        webview.loadUrl(url);
    }

    /**
     * Restarts the spinner on each call and shows the dialog only if it is not already visible.
     */
    @Override
    public void showLoader()
    {
        if (progressDialog != null)
        {
            ProgressWheel progress = progressDialog.findViewById(R.id.progress);
            progress.startSpinning();

            // Back presses cannot dismiss the loader; only hideLoader or onDestroy can.
            progressDialog.setCancelable(false);
            try
            {
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses only while the hosting activity is not finishing, since dismissing a dialog of a
     * finishing activity can throw.
     */
    @Override
    public void hideLoader()
    {
        if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Bridge object exposed to page script; its method runs on the web view's background thread,
     * not the UI thread.
     */
    class MyJavaScriptInterface
    {

        @JavascriptInterface
        public void processVideo(String srcUrl, String videoId)
        {
            // The script may report several videos, but only the first one is kept until the URL
            // field is edited and clears url.
            if (url != null)
            {
                return;
            }
            // The title must be set before the URI, because setVideoURI starts the download that
            // reads it.
            setVideoTitle(title);
            setVideoURI(Uri.parse(srcUrl));
        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from the bridge or presenter threads.
     */
    @Override
    public void showToastMessage(final String message)
    {
        if (getActivity() != null)
        {
            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the rating dialog when it was requested and the configured reminder delay has passed.
     * If the resource holds 3600, the dialog appears once more than 3,600,000 ms have elapsed
     * since the stored rating time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        boolean openRatingDialog = Utils.readFromSharedPreferencesBoolean("openRatingDialog", false);
        if (openRatingDialog)
        {
            int remindMeIn = getResources().getInteger(R.integer.app_rater_remindMeInSeconds);
            long TimeOfRating = Utils.readFromSharedPreferencesLong("timeOfRating");
            long millis = new Date().getTime() - TimeOfRating;
            if (millis > (remindMeIn * 1000))
            {
                RateTheApp rateTheAppDialogFragment = new RateTheApp();
                if (rateTheAppDialogFragment.isAdded() == false && getActivity() != null)
                {
                    rateTheAppDialogFragment.show(getActivity().getSupportFragmentManager(), "RateTheApp");
                    Analytics.sendEvent(getContext(), "show_app_rater");
                }

            }
        }
    }

    /**
     * Dismisses the loader so its window does not outlive the fragment, then destroys the web view
     * and stops cookie syncing.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (webview != null)
            {
                webview.destroy();
                CookieSyncManager.getInstance().stopSync();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
