/*
 * Fetches YouTube's get_video_info response for a video id, decodes it as a form-encoded query,
 * and picks the first stream whose type starts with video/mp4. startExtracting runs extract on a
 * new thread and gives the listener either the result or any exception wrapped in an Error. A
 * "fail" status becomes an exception that carries the response's reason. A response with no stream
 * map or no mp4 entry still succeeds, with a null video URI, and the title is null when the
 * response has none.
 */
package com.lanlevio.socialmedia.videodownloader.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a YouTube video's title and an mp4 stream from get_video_info, on a thread of its own.
 * The listener is called on that thread.
 */
public class YouTubeExtractor {

    private final String videoId;

    public YouTubeExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void startExtracting(final YouTubeExtractorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                YouTubeExtractorResult result;
                try {
                    result = extract();
                } catch (Exception e) {
                    // Any exception from the request or the parsing ends up here, and onSuccess is
                    // then skipped.
                    listener.onFailure(new Error(e));
                    return;
                }
                // This call is outside the try, so an exception thrown by onSuccess is not passed
                // on to onFailure.
                listener.onSuccess(result);
            }
        }).start();
    }

    private YouTubeExtractorResult extract() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://www.youtube.com/get_video_info?video_id=" + Uri.encode(videoId)).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // try-with-resources closes the stream, and the finally disconnects even when reading
        // fails.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        Map<String, String> info = parseQuery(body.toString("UTF-8"));
        if ("fail".equals(info.get("status"))) {
            throw new Exception(info.get("reason"));
        }
        Uri videoUri = null;
        String streams = info.get("url_encoded_fmt_stream_map");
        if (streams != null) {
            // The outer parse has already decoded the stream map once; each comma-separated item
            // is itself a query string and is decoded again by parseQuery, e.g. type=video%2Fmp4
            // gives the type video/mp4.
            for (String stream : streams.split(",")) {
                Map<String, String> fields = parseQuery(stream);
                String type = fields.get("type");
                // Entries without a url are skipped, and the break keeps the first mp4 match.
                if (type != null && type.startsWith("video/mp4") && fields.get("url") != null) {
                    videoUri = Uri.parse(fields.get("url"));
                    break;
                }
            }
        }
        return new YouTubeExtractorResult(videoUri, info.get("title"));
    }

    /**
     * Splits on & and on the first = of each pair, so "a=b=c" gives key a and value "b=c"; pairs
     * with no = or an empty key are dropped, a later duplicate key replaces the earlier one, and
     * empty input gives an empty map.
     */
    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    public static class YouTubeExtractorResult {

        private final Uri videoUri;
        private final String title;

        /**
         * Package-private, so only code in this package creates results.
         */
        YouTubeExtractorResult(Uri videoUri, String title) {
            this.videoUri = videoUri;
            this.title = title;
        }

        public Uri getVideoUri() {
            return videoUri;
        }

        public String getTitle() {
            return title;
        }
    }
}
