/*
 * Plain JUnit tests without Robolectric for three areas of utils. They check the fallback values
 * the Json readers give for missing, null and wrongly typed keys, how links are sorted into video
 * types, and how YouTube ids are cut out. They also check the date and duration text shown on the
 * Videos tab.
 */
package com.lanlevio.socialmedia.videodownloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.TimeZone;

/** The rules in utils that the download and Videos screens rest on. */
public class UtilsTest {

    @Test
    public void jsonReadersGiveTheirDocumentedDefaults() throws Exception {
        JSONObject data = new JSONObject("{\"number\":12.7,\"word\":\"abc\",\"none\":null,\"list\":[1],\"passenger\":[2]}");
        // A missing key gives -1, while a value that is a non-numeric string gives 0.
        assertEquals(-1, Json.getInteger_FromJsonObject(data, "missing"));
        assertEquals(0, Json.getInteger_FromJsonObject(data, "word"));
        assertEquals(-1, Json.getLong_FromJsonObject(data, "missing"));
        // getInt_FromJsonObject returns a String and cuts 12.7 to "12"; a missing key gives null
        // rather than a number.
        assertEquals("12", Json.getInt_FromJsonObject(data, "number"));
        assertNull(Json.getInt_FromJsonObject(data, "missing"));
        assertTrue(Double.isNaN(Json.getDouble_FromJsonObject(data, "word")));
        assertNull(Json.getString_FromJsonObject(data, "none"));
        // Neither key is present, yet checkedIn gives true and is_video gives false, so the
        // default depends on the key's name.
        assertTrue(Json.getBoolean_FromJsonObject(data, "checkedIn"));
        assertFalse(Json.getBoolean_FromJsonObject(data, "is_video"));
        // A missing key gives an empty object, but a key whose value is not an object gives null,
        // and so does a null source object.
        assertEquals(0, Json.getJsonObject_FromJsonObject(data, "missing").length());
        assertNull(Json.getJsonObject_FromJsonObject(data, "word"));
        assertNull(Json.getJsonObject_FromJsonObject(null, "list"));
        assertEquals(0, Json.getJsonArray_FromJsonObject(data, "missing").length());
        // Asking for "Passengers" reads the "passenger" array, whose first value is 2.
        assertEquals(2, Json.getJsonArray_FromJsonObject(data, "Passengers").getInt(0));
        assertNull(Json.getJsonArray_FromJsonObject(data, "word"));
        assertEquals(-1, Json.getInteger_FromJsonArray(null, 0));
        assertEquals(0, Json.getJSONArray_FromString("{\"not\":\"an array\"}").length());
    }

    @Test
    public void linksAreSortedBySiteAndYouTubeIdsCut() {
        assertEquals(Utils.YOUTUBE_VIDEO, Utils.getVideoType("https://youtu.be/abc"));
        assertEquals(Utils.FACEBOOK_VIDEO, Utils.getVideoType("https://www.facebook.com/a/videos/1/"));
        assertEquals(Utils.TWITTER_VIDEO, Utils.getVideoType("https://twitter.com/a/status/1"));
        assertEquals(Utils.INSTAGRAM_VIDEO, Utils.getVideoType("https://www.instagram.com/p/1/"));
        assertEquals(Utils.DEFAULT_VIDEO, Utils.getVideoType("https://vimeo.com/1"));
        // A Twitter link whose path contains youtube is typed as YOUTUBE_VIDEO, so the YouTube
        // check wins over the Twitter one.
        assertEquals(Utils.YOUTUBE_VIDEO, Utils.getVideoType("https://twitter.com/youtube/status/1"));
        assertEquals("abc", Utils.getVideoIdentifier("https://www.youtube.com/watch?v=abc&t=10"));
        assertEquals("xyz", Utils.getVideoIdentifier("https://youtu.be/xyz"));
        // The query string after a short-link id is dropped, leaving "xyz".
        assertEquals("xyz", Utils.getVideoIdentifier("https://youtu.be/xyz?si=Ab12Cd&t=5"));
        assertEquals("", Utils.getVideoIdentifier("https://vimeo.com/1"));
    }

    @Test
    public void datesAndDurationsAreFormatted() {
        TimeZone zone = TimeZone.getDefault();
        // getDate formats in the JVM's default time zone, so UTC is pinned for a fixed expected
        // string and restored in finally so later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("03/04/2021", Utils.getDate(1614816000000L));
        } finally {
            TimeZone.setDefault(zone);
        }
        // 9999 ms gives 9 s, not 10: the fraction of a second is dropped, not rounded.
        assertEquals("00:09", Utils.getReadableDuration(9999));
        assertEquals("62:05", Utils.getReadableDuration(3725000));
    }
}
