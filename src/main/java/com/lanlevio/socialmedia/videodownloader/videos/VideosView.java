/*
 * Contract between screen and logic: the presenter supplies videos through setVideos, and the
 * adapter forwards play, share and delete requests.
 */
package com.lanlevio.socialmedia.videodownloader.videos;

import java.util.ArrayList;

public interface VideosView {

    void setVideos(ArrayList<VideoModel> videos);

    void shareVideo(VideoModel videoModel);

    void playVideo(String path);

    void deleteVideo(VideoModel videoModel);

    void showEmptyView();

    void hideEmptyView();

}
