// Replacement for the servers the app calls and that can't be had here: the Twitter API (as
// twitter4j 4.0.4 calls it), YouTube's get_video_info, the video service at /api/dl/, Instagram
// post pages, Facebook video pages and the video files themselves. It serves one folder of videos,
// each <id>.mp4 with its title in <id>.txt (a file of another type, such as <id>.jpg, is a photo
// post), and computes every answer from that folder and the request. The app reaches it through
// the http.proxyHost/http.proxyPort and twitter4j.restBaseURL/twitter4j.oauth2.tokenURL settings.
package replacement;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReplacementServer {

    private static final Pattern STATUS = Pattern.compile("/1\\.1/statuses/show/(\\d+)\\.json");
    private static final Pattern INSTAGRAM_POST = Pattern.compile("/p/([^/]+)/?");
    private static final Pattern FACEBOOK_VIDEO = Pattern.compile(".*/videos/([^/]+)/?");
    private static final Pattern MEDIA_FILE = Pattern.compile(".*/([^/]+\\.(mp4|jpg))");

    private final File folder;
    private final HttpServer server;
    private final String base;

    public ReplacementServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://localhost:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (path.equals("/oauth2/token")) {
                // A sign-in stand-in: any client gets a bearer token.
                send(exchange, 200, "application/json", new JSONObject().put("token_type", "bearer")
                        .put("access_token", UUID.randomUUID().toString()).toString());
            } else if ((m = STATUS.matcher(path)).matches()) {
                tweet(exchange, m.group(1));
            } else if (path.equals("/get_video_info")) {
                youTube(exchange, query(exchange.getRequestURI().getRawQuery()).get("video_id"));
            } else if (path.equals("/videoplayback")) {
                Map<String, String> stream = query(exchange.getRequestURI().getRawQuery());
                String id = stream.get("id");
                // Only the mp4 stream is served, so the webm stream's link gets 404 here, unlike
                // YouTube, which served the webm stream as well. The id and mime parameters are
                // the only ones checked.
                if (id != null && title(id) != null && "video/mp4".equals(stream.get("mime"))) {
                    send(exchange, 200, "video/mp4", Files.readAllBytes(new File(folder, id + ".mp4").toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            } else if (path.equals("/api/dl/")) {
                videoService(exchange, query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ((m = INSTAGRAM_POST.matcher(path)).matches()) {
                instagram(exchange, m.group(1));
            } else if ((m = FACEBOOK_VIDEO.matcher(path)).matches() && title(m.group(1)) != null) {
                String id = m.group(1);
                String store = new JSONObject().put("src", base + "/" + id + ".mp4").put("videoID", id).toString();
                send(exchange, 200, "text/html", "<html><head><title>" + html(title(id)) + "</title></head><body>"
                        + "<div data-sigil=\"inlineVideo\" data-store=\"" + html(store) + "\"></div></body></html>");
            } else if ((m = MEDIA_FILE.matcher(path)).matches() && new File(folder, m.group(1)).isFile()) {
                send(exchange, 200, m.group(2).equals("mp4") ? "video/mp4" : "image/jpeg",
                        Files.readAllBytes(new File(folder, m.group(1)).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void tweet(HttpExchange exchange, String id) throws Exception {
        String title = title(id);
        if (title == null) {
            send(exchange, 404, "application/json", "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
            return;
        }
        String link = "https://t.co/" + id;
        String text = title + " " + link;
        JSONObject media = new JSONObject().put("id", Long.parseLong(id)).put("type", "video")
                .put("indices", new JSONArray().put(text.length() - link.length()).put(text.length()))
                .put("url", link).put("expanded_url", link).put("display_url", link)
                .put("media_url", base + "/ext_tw_video_thumb/" + id + "/pu/img/" + id + ".jpg")
                .put("media_url_https", base + "/ext_tw_video_thumb/" + id + "/pu/img/" + id + ".jpg")
                .put("sizes", new JSONObject());
        JSONObject extended = new JSONObject(media.toString()).put("video_info", new JSONObject()
                .put("aspect_ratio", new JSONArray().put(16).put(9))
                .put("variants", new JSONArray()
                        .put(new JSONObject().put("content_type", "application/x-mpegURL")
                                .put("url", base + "/ext_tw_video/" + id + "/pu/pl/" + id + ".m3u8"))
                        .put(variant(id, 256000, "320x180"))
                        .put(variant(id, 832000, "640x360"))));
        // The status carries only id, text and the two media entity lists, unlike Twitter's own
        // status object, which also has fields such as created_at and user.
        send(exchange, 200, "application/json", new JSONObject().put("id", Long.parseLong(id)).put("text", text)
                .put("entities", new JSONObject().put("media", new JSONArray().put(media)))
                .put("extended_entities", new JSONObject().put("media", new JSONArray().put(extended))).toString());
    }

    /**
     * Each size's link ends in <id>.mp4, so MEDIA_FILE serves the same file for 320x180 and
     * 640x360, unlike Twitter, whose variants differ in resolution. The m3u8 playlist link listed
     * beside them matches no route here and gets 404.
     */
    private JSONObject variant(String id, int bitrate, String size) throws Exception {
        return new JSONObject().put("bitrate", bitrate).put("content_type", "video/mp4")
                .put("url", base + "/ext_tw_video/" + id + "/pu/vid/" + size + "/" + id + ".mp4");
    }

    private void youTube(HttpExchange exchange, String id) throws Exception {
        String title = id == null ? null : title(id);
        if (title == null) {
            send(exchange, 200, "application/x-www-form-urlencoded", "status=fail&errorcode=2&reason=" + encode("Invalid parameters."));
            return;
        }
        String streams = "type=" + encode("video/webm; codecs=\"vp8.0, vorbis\"") + "&itag=43&url=" + encode(stream(id, "video/webm"))
                + ",type=" + encode("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"") + "&itag=18&url=" + encode(stream(id, "video/mp4"));
        send(exchange, 200, "application/x-www-form-urlencoded",
                "status=ok&video_id=" + encode(id) + "&title=" + encode(title) + "&url_encoded_fmt_stream_map=" + encode(streams));
    }

    /** A YouTube stream's link: like the service's, the video and its type are in the query, and the path has no file extension. */
    private String stream(String id, String type) throws Exception {
        return base + "/videoplayback?id=" + encode(id) + "&mime=" + encode(type);
    }

    private void videoService(HttpExchange exchange, Map<String, String> form) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(form.get("key")), "Blowfish"));
        String link = new String(cipher.doFinal(Base64.getMimeDecoder().decode(form.get("text"))), StandardCharsets.UTF_8);
        String id = Uri.parse(link).getLastPathSegment();
        String title = id == null ? null : title(id);
        if (title == null) {
            send(exchange, 200, "application/json", "{\"status\":\"error\"}");
            return;
        }
        JSONObject video = new JSONObject().put("thumbnail", base + "/" + id + ".jpg").put("title", title).put("fulltitle", title)
                .put("urls", new JSONArray().put(new JSONObject().put("url", base + "/dl/" + id + ".mp4").put("ext", "mp4").put("resolution", "SD")));
        send(exchange, 200, "application/json", new JSONObject().put("status", "success").put("result", new JSONArray().put(video)).toString());
    }

    private void instagram(HttpExchange exchange, String id) throws Exception {
        JSONObject media = new JSONObject().put("shortcode", id);
        if (title(id) != null) {
            media.put("is_video", true).put("video_url", base + "/" + id + ".mp4").put("edge_media_to_caption", new JSONObject()
                    .put("edges", new JSONArray().put(new JSONObject().put("node", new JSONObject().put("text", title(id))))));
        } else {
            File[] photos = folder.listFiles((dir, name) -> name.startsWith(id + "."));
            if (photos == null || photos.length == 0) {
                send(exchange, 404, "text/html", "<html><body>Sorry, this page isn't available.</body></html>");
                return;
            }
            media.put("is_video", false).put("display_url", base + "/" + photos[0].getName());
        }
        JSONObject shared = new JSONObject().put("entry_data", new JSONObject().put("PostPage", new JSONArray()
                .put(new JSONObject().put("graphql", new JSONObject().put("shortcode_media", media)))));
        send(exchange, 200, "text/html", "<html><head><title>Instagram</title></head><body>"
                + "<script type=\"text/javascript\">window._sharedData = " + shared + ";</script></body></html>");
    }

    /** The title of video id, or null when the folder has no such video. */
    private String title(String id) throws IOException {
        File title = new File(folder, id + ".txt");
        if (id.contains("/") || !new File(folder, id + ".mp4").isFile() || !title.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(title.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> query(String query) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
