/*
 * Replacement server: one local program that stands in for the servers that the app calls and that
 * can't be had here. The app reads its base URL from UtilsBellaLia.getServerUrl(ctx) (default
 * http://127.0.0.1:7979) and calls the original paths on it. It answers from a data folder
 * (stubs/data) and keeps what is sent to it there. URLs in its replies are built from the request's
 * Host, so they point back at this server.
 *
 *   host it replaces                   path here
 *   api.vendor.example                 GET  /notify/purchase?purchase=..  purchase report, logged
 *   promo-code server (usePromoCode)   GET  /promo?code=..                licence check: always refuses
 *   api.musicstore.example             GET  /music                        catalogue from music.json
 *   api.soundcloud.com                 GET  /tracks?q=..&offset=..&limit=..&duration[from]=..&duration[to]=..
 *                                           &license=..&filter=downloadable   search in soundcloud.json
 *                                      GET  /tracks/<id>/stream, /tracks/<id>/download   the track's file
 *   api.videoservice.example           GET  /health                       health.json
 *   api.videoshare.example             GET  /share?videoid=..             share report, kept in shares.json
 *   www.googleapis.com (YouTube Data API v3, rootUrl = server URL + "/"), data in youtube/; a
 *   request without a bearer token (any token: sign-in is not rebuilt) gets 401:
 *                                      GET  /youtube/v3/channels?mine=true
 *                                      GET  /youtube/v3/playlistItems?playlistId=..  POST (insert)
 *                                      GET  /youtube/v3/videos?id=a,b
 *                                      POST /upload/youtube/v3/videos?uploadType=resumable, then PUT of the bytes
 *   10.1.1.8:7979 (GalleZo store)      POST /api/store/latest (type, bottomId, bottomDateRank)
 *                                      POST /api/object/upload (multipart uid, title, coins, type, photos)
 *   news URL (hidden in native code)   GET  /news                         news.json
 *   Firebase Remote Config             GET  /remoteconfig                 remoteconfig.json (a map of values)
 *   Instagram / Facebook media of the one local user (sign-in is not rebuilt)
 *                                      GET  /social/instagram, /social/facebook   the pictures of
 *                                           social/<network>/ as [{small, big, video}], the video
 *                                           being the .mp4 of the picture's name, or null
 *   help.example, docs.example, blog.bellalia.tv
 *                                      GET  /help-add-audio, /help-time-lapse, /help-select-pictures
 *   any other GET                      a file of the data folder (images, mp3s, project zips)
 */
package tv.bellalia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ReplacementServer implements HttpHandler {
    static final int STORE_PAGE = 10;
    static final int YOUTUBE_PAGE = 5;

    final File data;
    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    final SecureRandom random = new SecureRandom();
    /** Resumable YouTube uploads in progress, by upload id. */
    final Map<String, Upload> uploads = new HashMap<>();

    static class Upload {
        JsonObject video;
        File file;
        long received;
    }

    public ReplacementServer(File dataDir, int port) throws IOException {
        data = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = new ReplacementServer(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 7979);
        s.start();
        System.out.println("Replacement server on http://127.0.0.1:" + s.getPort() + "/ with data " + s.data);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            System.out.println("ReplacementServer: " + method + " " + ex.getRequestURI());
            if (path.equals("/notify/purchase")) {
                // The purchase is only printed to the console, not verified or stored, and the
                // reply is always OK.
                System.out.println("purchase reported: " + q.get("purchase"));
                send(ex, 200, "text/plain", "OK");
            } else if (path.equals("/promo")) {
                send(ex, 200, "text/plain", "This promo code is not valid.");
            } else if (path.equals("/music")) {
                sendJson(ex, 200, music(base));
            } else if (path.equals("/tracks")) {
                sendJson(ex, 200, tracks(base, q));
            } else if (path.matches("/tracks/\\d+/(stream|download)")) {
                JsonObject t = track(Long.parseLong(path.split("/")[2]));
                sendFile(ex, t == null ? null : new File(data, t.get("file").getAsString()));
            } else if (path.equals("/health")) {
                send(ex, 200, "application/json", read("health.json").toString());
            } else if (path.equals("/share")) {
                share(ex, q);
                send(ex, 200, "text/plain", "OK");
            } else if (path.equals("/remoteconfig")) {
                send(ex, 200, "application/json", read("remoteconfig.json").toString());
            } else if (path.equals("/news")) {
                sendJson(ex, 200, news(base));
            } else if (path.matches("/social/\\w+")) {
                sendJson(ex, 200, social(base, path));
            } else if (path.startsWith("/youtube/v3/") || path.startsWith("/upload/youtube/v3/")) {
                youtube(ex, method, path, q, base);
            } else if (path.equals("/api/store/latest")) {
                sendJson(ex, 200, storeLatest(base, requestForm(ex, q, null)));
            } else if (path.equals("/api/object/upload")) {
                sendJson(ex, 200, objectUpload(ex, q));
            } else {
                File f = new File(data, path);
                sendFile(ex, f.isFile() ? f : new File(data, path + ".html"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Music: the BellaLia catalogue and the SoundCloud search

    JsonObject music(String base) throws IOException {
        JsonObject catalogue = read("music.json").getAsJsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("items")) {
            JsonObject t = e.getAsJsonObject();
            File f = new File(data, t.get("file").getAsString());
            String url = base + "/" + t.get("file").getAsString();
            String artwork = t.get("artwork").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("id", t.get("id").getAsString());
            o.addProperty("title", t.get("title").getAsString());
            o.addProperty("duration", t.get("duration").getAsString());
            o.addProperty("permalink_url", url);
            o.addProperty("artwork_url", artwork.equals("x") ? "x" : base + "/" + artwork);
            o.addProperty("stream_url", url);
            o.addProperty("download_url", url);
            o.addProperty("username", t.get("username").getAsString());
            o.addProperty("original_content_size", "" + f.length());
            o.addProperty("original_format", extension(f.getName()));
            items.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        reply.add("filters", catalogue.get("filters"));
        return reply;
    }

    JsonArray tracks(String base, Map<String, String> q) throws IOException {
        String[] words = q.getOrDefault("q", "").toLowerCase().split("\\s+");
        long from = Long.parseLong(q.getOrDefault("duration[from]", "0"));
        long to = Long.parseLong(q.getOrDefault("duration[to]", "" + Long.MAX_VALUE));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        JsonArray found = new JsonArray();
        for (JsonElement e : read("soundcloud.json").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            String text = (t.get("title").getAsString() + " " + t.get("username").getAsString() + " "
                    + t.get("tags").getAsString()).toLowerCase();
            long duration = t.get("duration").getAsLong();
            boolean matches = true;
            for (String w : words) matches &= text.contains(w);
            if (!matches || duration < from || duration > to
                    || (q.containsKey("license") && !q.get("license").equals(t.get("license").getAsString()))
                    || ("downloadable".equals(q.get("filter")) && !t.get("downloadable").getAsBoolean()))
                continue;
            String url = base + "/tracks/" + t.get("id").getAsLong();
            File f = new File(data, t.get("file").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("kind", "track");
            o.addProperty("id", t.get("id").getAsLong());
            o.addProperty("title", t.get("title").getAsString());
            o.addProperty("duration", duration);
            o.addProperty("tag_list", t.get("tags").getAsString());
            o.addProperty("license", t.get("license").getAsString());
            o.addProperty("permalink_url", url);
            o.addProperty("artwork_url", t.get("artwork").isJsonNull() ? null : base + "/" + t.get("artwork").getAsString());
            o.addProperty("stream_url", url + "/stream");
            o.addProperty("downloadable", t.get("downloadable").getAsBoolean());
            o.addProperty("download_url", t.get("downloadable").getAsBoolean() ? url + "/download" : null);
            o.addProperty("original_content_size", f.length());
            o.addProperty("original_format", extension(f.getName()));
            JsonObject user = new JsonObject();
            user.addProperty("username", t.get("username").getAsString());
            o.add("user", user);
            found.add(o);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) page.add(found.get(i));
        return page;
    }

    JsonObject track(long id) throws IOException {
        for (JsonElement e : read("soundcloud.json").getAsJsonArray())
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // News and share reports

    JsonArray news(String base) throws IOException {
        JsonArray reply = new JsonArray();
        for (JsonElement e : read("news.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("title", n.get("title").getAsString());
            o.addProperty("image", base + "/" + n.get("image").getAsString());
            o.addProperty("link", n.get("link").getAsString().replace("outlink-/", "outlink-" + base + "/"));
            reply.add(o);
        }
        return reply;
    }

    JsonArray social(String base, String path) {
        JsonArray media = new JsonArray();
        File[] files = new File(data, path).listFiles();
        if (files == null) return media; // a network with no media
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().matches(".*\\.(jpg|png)")) continue;
            File video = new File(f.getParentFile(), f.getName().replaceFirst("\\.\\w+$", ".mp4"));
            JsonObject o = new JsonObject();
            o.addProperty("small", base + path + "/" + f.getName());
            o.addProperty("big", base + path + "/" + f.getName());
            o.addProperty("video", video.exists() ? base + path + "/" + video.getName() : null);
            media.add(o);
        }
        return media;
    }

    synchronized void share(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject s = new JsonObject();
        for (Map.Entry<String, String> e : q.entrySet()) s.addProperty(e.getKey(), e.getValue());
        s.addProperty("bestbit", "true".equals(ex.getRequestHeaders().getFirst("bestbit")));
        s.addProperty("date", date(new Date()));
        JsonArray shares = readOr("shares.json", new JsonArray()).getAsJsonArray();
        shares.add(s);
        write("shares.json", shares);
    }

    // ---------------------------------------------------------------------------------------
    // YouTube Data API v3: one local channel whose uploads playlist holds the uploaded videos

    synchronized void youtube(HttpExchange ex, String method, String path, Map<String, String> q, String base)
            throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            youtubeError(ex, 401, "Login Required");
            return;
        }
        String resource = path.substring(path.lastIndexOf('/') + 1);
        JsonObject channel = read("youtube/channel.json").getAsJsonObject();
        JsonArray videos = readOr("youtube/videos.json", new JsonArray()).getAsJsonArray();
        List<String> parts = Arrays.asList(q.getOrDefault("part", "").split(","));
        if (path.startsWith("/upload/")) {
            upload(ex, method, q, base, channel, videos, parts);
        } else if (resource.equals("channels") && method.equals("GET")) {
            JsonObject c = new JsonObject();
            c.addProperty("kind", "youtube#channel");
            c.addProperty("id", channel.get("id").getAsString());
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", channel.get("title").getAsString());
            c.add("snippet", snippet);
            JsonObject playlists = new JsonObject();
            playlists.addProperty("uploads", channel.get("uploads").getAsString());
            JsonObject details = new JsonObject();
            details.add("relatedPlaylists", playlists);
            c.add("contentDetails", details);
            JsonArray items = new JsonArray();
            // Only mine=true or the stored channel's own id selects the channel. Other filters of
            // the real channels.list, such as forUsername, give an empty item list here rather
            // than a match.
            if ("true".equals(q.get("mine")) || channel.get("id").getAsString().equals(q.get("id")))
                items.add(parts(c, parts));
            sendJson(ex, 200, list("youtube#channelListResponse", items, q));
        } else if (resource.equals("playlistItems") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            if (channel.get("uploads").getAsString().equals(q.get("playlistId"))) {
                for (int i = videos.size() - 1; i >= 0; i--) {
                    JsonObject v = videos.get(i).getAsJsonObject();
                    JsonObject resourceId = new JsonObject();
                    resourceId.addProperty("kind", "youtube#video");
                    resourceId.addProperty("videoId", v.get("id").getAsString());
                    JsonObject snippet = new JsonObject();
                    snippet.addProperty("playlistId", q.get("playlistId"));
                    snippet.addProperty("title", v.getAsJsonObject("snippet").get("title").getAsString());
                    snippet.addProperty("position", videos.size() - 1 - i);
                    snippet.add("resourceId", resourceId);
                    items.add(playlistItem("UP" + v.get("id").getAsString(), snippet, v.getAsJsonObject("status")));
                }
            }
            for (JsonElement e : readOr("youtube/playlistItems.json", new JsonArray()).getAsJsonArray())
                if (e.getAsJsonObject().getAsJsonObject("snippet").get("playlistId").getAsString().equals(q.get("playlistId")))
                    items.add(e);
            JsonArray selected = new JsonArray();
            for (JsonElement e : items) selected.add(parts(e.getAsJsonObject(), parts));
            sendJson(ex, 200, list("youtube#playlistItemListResponse", selected, q));
        } else if (resource.equals("playlistItems") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray stored = readOr("youtube/playlistItems.json", new JsonArray()).getAsJsonArray();
            JsonObject snippet = body.getAsJsonObject("snippet");
            // Any position the client sent in the snippet is overwritten by the count of stored
            // items already in that playlist, so an insert always goes at the end. The real API
            // instead places the item at a requested position. The item's title is also not filled
            // in from the video, as the real service does.
            int position = 0;
            for (JsonElement e : stored)
                if (e.getAsJsonObject().getAsJsonObject("snippet").get("playlistId").equals(snippet.get("playlistId")))
                    position++;
            snippet.addProperty("position", position);
            snippet.addProperty("publishedAt", date(new Date()));
            snippet.addProperty("channelId", channel.get("id").getAsString());
            JsonObject item = playlistItem("PI" + id(20), snippet, body.getAsJsonObject("status"));
            stored.add(item);
            write("youtube/playlistItems.json", stored);
            sendJson(ex, 200, parts(item, parts));
        } else if (resource.equals("videos") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (String id : q.getOrDefault("id", "").split(","))
                for (JsonElement e : videos)
                    if (e.getAsJsonObject().get("id").getAsString().equals(id))
                        items.add(parts(video(e.getAsJsonObject(), base), parts));
            sendJson(ex, 200, list("youtube#videoListResponse", items, q));
        } else {
            // Any other resource of the real API, such as search or playlists, and any other
            // method on the resources above, gets a 404 error here.
            youtubeError(ex, 404, "Not found: " + method + " " + path);
        }
    }

    /** The resumable upload: the POST with the metadata opens a session, PUTs bring the bytes. */
    void upload(HttpExchange ex, String method, Map<String, String> q, String base, JsonObject channel,
                JsonArray videos, List<String> parts) throws IOException {
        if (method.equals("POST") && "resumable".equals(q.get("uploadType"))) {
            byte[] metadata = body(ex);
            JsonObject video = metadata.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
            Upload u = new Upload();
            u.video = video;
            video.addProperty("id", id(11));
            u.file = new File(data, "youtube/" + video.get("id").getAsString() + ".mp4");
            u.file.getParentFile().mkdirs();
            new FileOutputStream(u.file).close();
            String uploadId = id(24);
            uploads.put(uploadId, u);
            ex.getResponseHeaders().set("Location", base + "/upload/youtube/v3/videos?uploadType=resumable&upload_id="
                    + uploadId + "&part=" + q.getOrDefault("part", ""));
            send(ex, 200, "text/plain", "");
            return;
        }
        Upload u = uploads.get(q.get("upload_id"));
        if (!method.equals("PUT") || u == null) {
            youtubeError(ex, 404, "No such upload session");
            return;
        }
        // Content-Range: "bytes first-last/total", "bytes */total" or a total of "*" while unknown
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        byte[] bytes = body(ex);
        long total = -1;
        if (range != null && !range.endsWith("/*")) total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (range != null && !range.startsWith("bytes */")) {
            long first = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (first == u.received) {
                try (FileOutputStream out = new FileOutputStream(u.file, true)) {
                    out.write(bytes);
                }
                u.received += bytes.length;
            }
        } else if (range == null) {
            try (FileOutputStream out = new FileOutputStream(u.file)) {
                out.write(bytes);
            }
            u.received = total = bytes.length;
        }
        if (total < 0 || u.received < total) {
            if (u.received > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (u.received - 1));
            send(ex, 308, "text/plain", "");
            return;
        }
        uploads.values().remove(u);
        JsonObject video = u.video;
        JsonObject snippet = video.has("snippet") ? video.getAsJsonObject("snippet") : new JsonObject();
        // publishedAt, channelId and channelTitle are always overwritten with the local channel
        // and the time the last chunk arrived, whatever the metadata held.
        snippet.addProperty("publishedAt", date(new Date()));
        snippet.addProperty("channelId", channel.get("id").getAsString());
        snippet.addProperty("channelTitle", channel.get("title").getAsString());
        if (!snippet.has("title")) snippet.addProperty("title", "unknown");
        if (!snippet.has("categoryId")) snippet.addProperty("categoryId", "22");
        video.add("snippet", snippet);
        JsonObject status = video.has("status") ? video.getAsJsonObject("status") : new JsonObject();
        // The stored video is marked uploaded at once and is never processed, and its statistics
        // stay at zero.
        status.addProperty("uploadStatus", "uploaded");
        if (!status.has("privacyStatus")) status.addProperty("privacyStatus", "public");
        video.add("status", status);
        JsonObject statistics = new JsonObject();
        for (String s : new String[] {"viewCount", "likeCount", "dislikeCount", "favoriteCount", "commentCount"})
            statistics.addProperty(s, "0");
        video.add("statistics", statistics);
        video.addProperty("kind", "youtube#video");
        videos.add(video);
        write("youtube/videos.json", videos);
        sendJson(ex, 200, parts(video(video, base), parts));
    }

    /** A stored video with its thumbnails, which point at this server. */
    JsonObject video(JsonObject stored, String base) {
        JsonObject v = stored.deepCopy();
        JsonObject thumbnails = new JsonObject();
        int[][] sizes = {{120, 90}, {320, 180}, {480, 360}};
        String[] names = {"default", "medium", "high"};
        for (int i = 0; i < names.length; i++) {
            JsonObject t = new JsonObject();
            // Every video and every thumbnail size get the same one image from the data folder,
            // and only the three sizes default, medium and high are listed.
            t.addProperty("url", base + "/youtube/thumbnail.png");
            t.addProperty("width", sizes[i][0]);
            t.addProperty("height", sizes[i][1]);
            thumbnails.add(names[i], t);
        }
        v.getAsJsonObject("snippet").add("thumbnails", thumbnails);
        return v;
    }

    JsonObject playlistItem(String id, JsonObject snippet, JsonObject status) {
        JsonObject item = new JsonObject();
        item.addProperty("kind", "youtube#playlistItem");
        item.addProperty("id", id);
        item.add("snippet", snippet);
        JsonObject details = new JsonObject();
        details.add("videoId", snippet.getAsJsonObject("resourceId").get("videoId"));
        item.add("contentDetails", details);
        JsonObject s = status != null ? status : new JsonObject();
        if (!s.has("privacyStatus")) s.addProperty("privacyStatus", "public");
        item.add("status", s);
        return item;
    }

    /** Only the parts that the request names, as the API does. */
    JsonObject parts(JsonObject resource, List<String> parts) {
        // Unlike the real API, which puts an etag on every resource, this keeps only kind, id and
        // the named parts, so replies carry no etag.
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : resource.entrySet())
            if (e.getKey().equals("kind") || e.getKey().equals("id") || parts.contains(e.getKey()))
                o.add(e.getKey(), e.getValue());
        return o;
    }

    /** A page of a list reply: maxResults items from the offset that pageToken carries. */
    JsonObject list(String kind, JsonArray items, Map<String, String> q) {
        // Page tokens here are decimal offsets into the item list, whereas the real YouTube Data
        // API hands out opaque tokens, so a token taken from the real service fails to parse and
        // the request ends in a 500 reply. maxResults is also not capped at 50 as the real API
        // caps it. For example, with five items, maxResults=2 and pageToken=2, the page holds
        // items 2 and 3, nextPageToken is "4" and prevPageToken is "0".
        int max = Integer.parseInt(q.getOrDefault("maxResults", "" + YOUTUBE_PAGE));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        JsonArray page = new JsonArray();
        for (int i = from; i < items.size() && i < from + max; i++) page.add(items.get(i));
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", kind);
        if (from + max < items.size()) reply.addProperty("nextPageToken", "" + (from + max));
        if (from > 0) reply.addProperty("prevPageToken", "" + Math.max(0, from - max));
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", items.size());
        pageInfo.addProperty("resultsPerPage", max);
        reply.add("pageInfo", pageInfo);
        reply.add("items", page);
        return reply;
    }

    void youtubeError(HttpExchange ex, int code, String message) throws IOException {
        // The real API's error body also carries an errors array (with reason and domain) and a
        // status string; here the error holds only the code and the message, so client code that
        // reads the reason finds none.
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        sendJson(ex, code, reply);
    }

    // ---------------------------------------------------------------------------------------
    // GalleZo store: items in store/items.json, their files under store/

    synchronized JsonObject storeLatest(String base, Map<String, String> form) throws IOException, ParseException {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : read("store/items.json").getAsJsonArray())
            if (!form.containsKey("type") || e.getAsJsonObject().get("type").getAsString().equals(form.get("type")))
                items.add(e.getAsJsonObject());
        // newest first by date_rank, then by id
        items.sort((a, b) -> {
            int c = b.get("date_rank").getAsString().compareTo(a.get("date_rank").getAsString());
            return c != 0 ? c : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
        });
        JsonArray page = new JsonArray();
        for (JsonObject o : items) {
            if (form.containsKey("bottomDateRank")) {
                long rank = parseDate(o.get("date_rank").getAsString()).getTime();
                long bottomRank = Long.parseLong(form.get("bottomDateRank"));
                if (rank > bottomRank || (rank == bottomRank && o.get("id").getAsLong() >= Long.parseLong(form.get("bottomId"))))
                    continue;
            }
            if (page.size() < STORE_PAGE) page.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("root_url", base + "/store/");
        reply.add("store_items", page);
        return reply;
    }

    synchronized JsonObject objectUpload(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, List<byte[]>> files = new HashMap<>();
        Map<String, String> form = requestForm(ex, q, files);
        JsonArray items = read("store/items.json").getAsJsonArray();
        long id = 0;
        for (JsonElement e : items) id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
        id++;
        JsonArray photos = new JsonArray();
        List<byte[]> uploaded = files.getOrDefault("photos", new ArrayList<>());
        for (int i = 0; i < uploaded.size(); i++) {
            String name = "photos/" + id + "-" + (i + 1) + ".png";
            File f = new File(data, "store/" + name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), uploaded.get(i));
            photos.add(name);
        }
        String uid = form.getOrDefault("uid", "");
        JsonObject user = new JsonObject();
        user.addProperty("id", (uid.hashCode() & 0x7fffffff) + 1);
        user.addProperty("sid", uid);
        Date now = new Date();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", form.get("title"));
        item.addProperty("content", "");
        item.addProperty("type", Integer.parseInt(form.getOrDefault("type", "0")));
        item.addProperty("coins", Integer.parseInt(form.getOrDefault("coins", "0")));
        item.add("project", null);
        item.add("video", null);
        item.addProperty("score", 0);
        item.addProperty("comment_count", 0);
        item.addProperty("view_count", 0);
        item.addProperty("date_created", date(now));
        item.addProperty("date_rank", date(now));
        item.addProperty("date_created_string", date(now).substring(0, 10));
        item.add("user", user);
        item.add("photos", photos);
        item.add("thumbnails", photos.deepCopy());
        items.add(item);
        write("store/items.json", items);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("store_item", item);
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // Requests and replies

    /** The query, plus the body's fields when it is a form; file parts go into files. */
    Map<String, String> requestForm(HttpExchange ex, Map<String, String> q, Map<String, List<byte[]>> files)
            throws IOException {
        Map<String, String> form = new LinkedHashMap<>(q);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(ex);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(form(new String(body, StandardCharsets.UTF_8)));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
            int at = text.indexOf(boundary);
            while (at >= 0) {
                int start = at + boundary.length();
                int next = text.indexOf("\r\n" + boundary, start);
                if (text.startsWith("--", start) || next < 0) break;
                String part = text.substring(start + 2, next);
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
                byte[] content = Arrays.copyOfRange(body, start + 2 + split + 4, next);
                if (headers.contains("filename=") && files != null)
                    files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                else if (!headers.contains("filename="))
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                at = next + 2;
            }
        }
        return form;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(new ByteArrayInputStream(in.readAllBytes()));
        return in.readAllBytes();
    }

    void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json", json.toString());
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String ext = extension(f.getName());
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "mp3", "audio/mpeg",
                "mp4", "video/mp4", "zip", "application/zip", "html", "text/html; charset=utf-8",
                "json", "application/json").getOrDefault(ext, "application/octet-stream");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Data folder

    JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    JsonElement readOr(String name, JsonElement empty) throws IOException {
        return new File(data, name).exists() ? read(name) : empty;
    }

    void write(String name, JsonElement json) throws IOException {
        File f = new File(data, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (gson.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    String id(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String date(Date d) {
        return dateFormat().format(d);
    }

    static Date parseDate(String s) throws ParseException {
        return dateFormat().parse(s);
    }
}
