/*
 * Callbacks that DownloadPresenter uses to report a resolved title and URI, toggle a loader, show
 * messages and open web links.
 */
package com.lanlevio.socialmedia.videodownloader.download;

import android.net.Uri;

public interface DownloadView {

    public void setVideoTitle(String title);

    public void setVideoURI(Uri videoURI);

    public void showLoader();

    public void hideLoader();

    public void showToastMessage(String message);

    public void loadUrlWebView(String url);
}
