package com.lanlevio.socialmedia.videodownloader.utils;

public class FilenameUtils {

    /**
     * The file name without its folders and its extension: "a/b/name.jpg" gives "name".
     */
    public static String getBaseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }
}
