/*
 * One downloadable stream of a TwitterVideo: its URL, file extension, resolution and a reference
 * to the video it belongs to; only the URL can be read back.
 */
package com.lanlevio.socialmedia.videodownloader.model;

public class VideoLink {

    private String url;
    private String ext;
    private String resolution;
    private TwitterVideo parentVideo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setParentVideo(TwitterVideo parentVideo) {
        this.parentVideo = parentVideo;
    }
}
