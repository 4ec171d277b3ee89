/*
 * Describes a tweet's video: its page URL, title, image URL and description, plus the VideoLink
 * entries for its stream variants. The image URL and description can only be set, and the list is
 * stored and returned as the same reference.
 */
package com.lanlevio.socialmedia.videodownloader.model;

import java.util.List;

public class TwitterVideo {

    private String imageUrl;
    private String url;
    private String title;
    private String description;
    /**
     * Null until setVideoLinks is called.
     */
    private List<VideoLink> videoLinks;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<VideoLink> getVideoLinks() {
        return videoLinks;
    }

    public void setVideoLinks(List<VideoLink> videoLinks) {
        this.videoLinks = videoLinks;
    }
}
