/*
 * Holds what is read for an Instagram post's video: its pixel width and height, the stream URL and
 * a title. Width and height can only be set here.
 */
package com.lanlevio.socialmedia.videodownloader.model;

public class InstagramVideo {

    private int width;
    private int height;
    private String videoUrl;
    private String title;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
