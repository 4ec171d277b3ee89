/*
 * Plain holder for one saved video as the videos list uses it: its path, display name, File,
 * duration, date taken and a selected flag. The selected flag can be set but not read here.
 * VideosFragment deletes through getFile but shares and plays through getPath, so both are
 * expected to name the same file.
 */
package com.lanlevio.socialmedia.videodownloader.videos;

import java.io.File;

public class VideoModel {

    private String path;
    private String name;
    private File file;
    private long duration;
    private long dateTaken;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
