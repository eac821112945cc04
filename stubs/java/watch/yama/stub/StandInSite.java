/*
 * STAND-IN, not the product: a small HTTPS server that takes the place of the site (www.yama.watch,
 * its media hosts and an outside download host) on this machine. A hosts entry points those names
 * at 127.0.0.1, and it speaks TLS on port 443 with the test certificate in stubs/tls. It serves
 * the catalogue in stubs/site/catalogue.json, HTML home and collection pages built from it, the
 * media and artwork in stubs/site/media, and stores what the app writes (library sync, likes,
 * discussions, sessions) so that it reads back. Sign-in belongs to the site's Google account
 * flow, which is not rebuilt: a plain page sets the viewer cookie for a name.
 */
package watch.yama.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's API, page and media requests from the catalogue file and the files under the
 * stubs folder, and keeps everything the app writes (sessions, sync records, likes, posts, replies
 * and read marks) only in in-memory maps on this one object, so all of it is gone once the process
 * stops, whereas the site keeps these between visits. The catalogue is read once when the object
 * is built, so edits to that file after start have no effect until the process starts again.
 */
public final class StandInSite {
    private static final Pattern RECORD_KEY = Pattern.compile("yama-cinema:(my-list|(progress|series-last|"
            + "progress-duration|progress-label|watch-history|resume):[A-Za-z0-9_-]{1,128})");
    private static final int PAGE = 50, POSTS = 10, SHELF = 2;
    private static StandInSite running;

    private final File root;
    private final JSONObject data;
    private HttpsServer server;
    /** While set, every request is dropped unanswered, as when the site is down. */
    public volatile boolean offline;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, TreeMap<String, JSONObject>> records = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<Long, Set<String>> readReplies = new HashMap<>();
    private long nextId = 1;

    private StandInSite(File root) throws IOException {
        this.root = root;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(root, "site/catalogue.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Starts the site once per class loader; later calls return the running one. */
    public static synchronized StandInSite start() throws IOException {
        if (running != null) return running;
        StandInSite site = new StandInSite(new File(System.getProperty("stubs.dir", "stubs")));
        site.listen(Integer.getInteger("stand-in.port", 443));
        running = site;
        return site;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in site: https://www.yama.watch/ on 127.0.0.1:"
                + Integer.getInteger("stand-in.port", 443) + " (Ctrl-C stops it)");
    }

    /** The catalogue's settings, as the site's admin would change them. */
    public synchronized JSONObject settings() {
        return data.optJSONObject("settings");
    }

    private void listen(int port) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(new File(root, "tls/site.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    // ---- Dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        if (offline) {
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            Matcher match;
            if (path.equals("/api/movies")) {
                json(exchange, 200, catalogue());
            } else if (path.equals("/api/live-tv")) {
                json(exchange, 200, object("channels", data.optJSONArray("liveChannels")));
            } else if (path.equals("/api/shorts")) {
                json(exchange, 200, object("clips", data.optJSONArray("clips"),
                        "commentsEnabled", settings().optBoolean("commentsEnabled", true)));
            } else if ((match = Pattern.compile("/api/shorts/([^/]+)/likes").matcher(path)).matches()) {
                likes(exchange, method, decode(match.group(1)));
            } else if ((match = Pattern.compile("/api/aparat/([A-Za-z0-9]{3,32})").matcher(path)).matches()) {
                JSONObject media = data.optJSONObject("aparat").optJSONObject(match.group(1));
                if (media == null) error(exchange, 404, "Not found");
                else json(exchange, 200, media);
            } else if (path.equals("/api/viewer/session")) {
                String viewer = viewer(exchange);
                json(exchange, 200, object("user", viewer == null ? JSONObject.NULL
                        : object("id", viewer, "isOwner", false)));
            } else if (path.equals("/api/viewer/sync")) {
                sync(exchange, method);
            } else if ((match = Pattern.compile("/api/native-download/(movie|episode)/([A-Za-z0-9_-]{1,200})")
                    .matcher(path)).matches()) {
                download(exchange, match.group(1), match.group(2));
            } else if (path.startsWith("/api/discussions")) {
                discussions(exchange, method, path);
            } else if ((match = Pattern.compile("/api/media/movies/([^/]+)/(poster|portrait|hero|thumbnail)-[^/]+\\.(png|jpe?g|webp|avif)")
                    .matcher(path)).matches()) {
                artwork(exchange, new File(root, "site/media/art/" + match.group(2) + "-" + match.group(1)
                        + "." + match.group(3)));
            } else if ((match = Pattern.compile("/api/media/live/([a-z]+)\\.png").matcher(path)).matches()) {
                artwork(exchange, new File(root, "site/media/art/live-" + match.group(1) + ".png"));
            } else if (path.startsWith("/api/drive/")) {
                // Any path under /api/drive/ gets the same local clip, because the rest of the
                // path is ignored here, while the site serves the file that the path names.
                file(exchange, new File(root, "site/media/clip.mp4"));
            } else if ((match = Pattern.compile("/media/live/([a-z]+)\\.m3u8").matcher(path)).matches()) {
                // The channel name that the pattern captures is ignored, so every live channel
                // gets the same playlist. That playlist cycles forever over the same three local
                // segments, each marked as a discontinuity, instead of carrying a channel's own
                // stream.
                live(exchange);
            } else if (path.startsWith("/media/") && !path.contains("..")) {
                file(exchange, new File(root, "site" + decode(path)));
            } else if (path.equals("/")) {
                html(exchange, home(locale(exchange)));
            } else if ((match = Pattern.compile("/collections/([a-z0-9-]+)/?").matcher(path)).matches()) {
                collection(exchange, match.group(1));
            } else if (path.startsWith("/account/")) {
                account(exchange, method, path);
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (JSONException e) {
            error(exchange, 400, "Invalid request");
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject catalogue() throws JSONException {
        return object("movies", data.getJSONArray("movies"), "settings", settings(),
                "categories", data.getJSONArray("categories"), "shuffleSeed", data.optString("shuffleSeed"));
    }

    // ---- Identity ----

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int at = part.indexOf('=');
                if (at > 0) out.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
        }
        return out;
    }

    private synchronized String viewer(HttpExchange exchange) {
        String token = cookies(exchange).get("__Host-yama_viewer");
        return token == null ? null : sessions.get(token);
    }

    /** "viewer:<id>" for a signed-in viewer, "guest:<id>" for a discussion guest, else null. */
    private String identity(HttpExchange exchange) {
        String viewer = viewer(exchange);
        if (viewer != null) return "viewer:" + viewer;
        String guest = cookies(exchange).get("yama_guest");
        return guest == null || guest.isEmpty() ? null : "guest:" + guest;
    }

    private void account(HttpExchange exchange, String method, String path) throws IOException {
        if (path.equals("/account/sign-in") && "POST".equals(method)) {
            Map<String, String> form = query(new String(body(exchange), StandardCharsets.UTF_8));
            String name = form.getOrDefault("name", "").trim().replaceAll("[^A-Za-z0-9_-]", "");
            if (form.containsKey("guest")) {
                exchange.getResponseHeaders().add("Set-Cookie", "yama_guest=" + UUID.randomUUID()
                        + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
            } else if (!name.isEmpty()) {
                String token = UUID.randomUUID().toString();
                synchronized (this) {
                    sessions.put(token, name);
                }
                exchange.getResponseHeaders().add("Set-Cookie", "__Host-yama_viewer=" + token
                        + "; Path=/; Secure; HttpOnly; SameSite=Lax");
            }
            exchange.getResponseHeaders().add("Location", "/account");
            exchange.sendResponseHeaders(303, -1);
        } else if (path.equals("/account/sign-in")) {
            html(exchange, "<!doctype html><html><head><meta charset=utf-8><title>Sign in</title></head><body>"
                    + "<p>Stand-in for the site's Google sign-in.</p><form method=post action=/account/sign-in>"
                    + "<input name=name placeholder=\"Viewer name\"><button>Sign in</button>"
                    + "<button name=guest value=1>Continue as a guest</button></form></body></html>");
        } else if (path.equals("/account/sign-out")) {
            String token = cookies(exchange).get("__Host-yama_viewer");
            synchronized (this) {
                if (token != null) sessions.remove(token);
            }
            exchange.getResponseHeaders().add("Set-Cookie", "__Host-yama_viewer=; Path=/; Max-Age=0; Secure; HttpOnly");
            exchange.getResponseHeaders().add("Location", "/account");
            exchange.sendResponseHeaders(303, -1);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    // ---- Library sync ----

    private void sync(HttpExchange exchange, String method) throws IOException, JSONException {
        String account = viewer(exchange);
        if (account == null) {
            error(exchange, 401, "Sign in to sync");
            return;
        }
        synchronized (this) {
            TreeMap<String, JSONObject> stored = records.computeIfAbsent(account, key -> new TreeMap<>());
            if ("GET".equals(method)) {
                String after = query(exchange.getRequestURI().getRawQuery()).getOrDefault("after", "");
                JSONArray page = new JSONArray();
                String last = null;
                for (JSONObject record : (after.isEmpty() ? stored : stored.tailMap(after, false)).values()) {
                    if (page.length() == PAGE) break;
                    page.put(record);
                    last = record.getString("key");
                }
                boolean more = last != null && stored.higherKey(last) != null && page.length() == PAGE;
                json(exchange, 200, object("accountId", account, "records", page,
                        "nextCursor", more ? last : JSONObject.NULL));
                return;
            }
            JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
            if (!account.equals(request.optString("expectedAccountId"))) {
                error(exchange, 409, "Account changed");
                return;
            }
            JSONArray results = new JSONArray();
            for (int i = 0; i < request.getJSONArray("mutations").length(); i++) {
                JSONObject mutation = request.getJSONArray("mutations").getJSONObject(i);
                String key = mutation.getString("key");
                if (!RECORD_KEY.matcher(key).matches()) {
                    error(exchange, 400, "Invalid record");
                    return;
                }
                JSONObject current = stored.getOrDefault(key,
                        object("key", key, "value", JSONObject.NULL, "version", 0, "updatedAt", 0));
                // A mutation applies only on top of the version it was made from.
                boolean applied = mutation.optLong("baseVersion", -1) == current.getLong("version");
                if (applied) {
                    current = object("key", key, "value", mutation.opt("value"),
                            "version", current.getLong("version") + 1, "updatedAt", System.currentTimeMillis());
                    stored.put(key, current);
                }
                results.put(object("mutationId", mutation.optString("mutationId"), "applied", applied,
                        "record", current));
            }
            json(exchange, 200, object("accountId", account, "results", results));
        }
    }

    // ---- Ātar likes ----

    private void likes(HttpExchange exchange, String method, String slug) throws IOException, JSONException {
        String who = identity(exchange);
        if (who == null && "PUT".equals(method)) {
            // A visitor with neither cookie becomes a guest, as the site does.
            String guest = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "yama_guest=" + guest
                    + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
            who = "guest:" + guest;
        }
        synchronized (this) {
            Set<String> fans = likes.computeIfAbsent(slug, key -> new HashSet<>());
            if ("PUT".equals(method)) {
                JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
                if (request.getBoolean("liked")) fans.add(who);
                else fans.remove(who);
            }
            json(exchange, 200, object("liked", who != null && fans.contains(who), "count", fans.size()));
        }
    }

    // ---- Downloads ----

    private void download(HttpExchange exchange, String kind, String id) throws IOException, JSONException {
        String url = data.optJSONObject("downloads").optString(kind + ":" + id, "");
        String title = "";
        for (int i = 0; i < data.getJSONArray("movies").length(); i++) {
            JSONObject movie = data.getJSONArray("movies").getJSONObject(i);
            if (kind.equals("movie") && id.equals(movie.optString("id"))) title = movie.optString("englishTitle");
            JSONArray episodes = movie.optJSONArray("episodes");
            for (int j = 0; episodes != null && j < episodes.length(); j++) {
                if (kind.equals("episode") && id.equals(episodes.getJSONObject(j).optString("id"))) {
                    title = movie.optString("englishTitle") + " · " + episodes.getJSONObject(j).optString("title");
                }
            }
        }
        if (url.isEmpty() || title.isEmpty()) error(exchange, 404, "Not found");
        else json(exchange, 200, object("version", 1, "kind", kind, "id", id, "url", url, "title", title));
    }

    // ---- Discussions ----

    private void discussions(HttpExchange exchange, String method, String path) throws IOException, JSONException {
        String who = identity(exchange);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher replies = Pattern.compile("/api/discussions/([1-9][0-9]*)/replies").matcher(path);
        synchronized (this) {
            if (path.equals("/api/discussions") && "GET".equals(method)) {
                String slug = query.getOrDefault("slug", ""), room = query.getOrDefault("room", "");
                long before = Long.parseLong(query.getOrDefault("before", "0"));
                JSONArray page = new JSONArray();
                boolean more = false;
                for (int i = posts.size() - 1; i >= 0; i--) {
                    JSONObject post = posts.get(i);
                    if (!(slug.isEmpty() ? room.equals(post.optString("room")) : slug.equals(post.optString("slug")))
                            || before > 0 && post.getLong("id") >= before) continue;
                    if (page.length() == POSTS) {
                        more = true;
                        break;
                    }
                    page.put(view(post, 3));
                }
                json(exchange, 200, object("posts", page, "hasMore", more));
            } else if (path.equals("/api/discussions") && "POST".equals(method)) {
                JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
                String text = written(exchange, who, request);
                if (text == null) return;
                String slug = request.optString("slug"), room = request.optString("room");
                if (slug.isEmpty() && !List.of("general", "ideas", "requests").contains(room)) {
                    error(exchange, 400, "Choose a discussion");
                    return;
                }
                JSONObject post = object("id", nextId++, "author", author(who), "by", who, "body", text,
                        "createdAt", System.currentTimeMillis(), "replies", new JSONArray());
                if (slug.isEmpty()) post.put("room", room);
                else post.put("slug", slug);
                posts.add(post);
                json(exchange, 201, object("post", view(post, 3)));
            } else if (replies.matches()) {
                JSONObject post = null;
                for (JSONObject item : posts) if (item.getLong("id") == Long.parseLong(replies.group(1))) post = item;
                if (post == null) {
                    error(exchange, 404, "Not found");
                } else if ("GET".equals(method)) {
                    json(exchange, 200, object("replies", post.getJSONArray("replies")));
                } else {
                    String text = written(exchange, who,
                            new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)));
                    if (text == null) return;
                    JSONObject reply = object("id", nextId++, "postId", post.getLong("id"), "author", author(who),
                            "by", who, "body", text, "createdAt", System.currentTimeMillis());
                    post.getJSONArray("replies").put(reply);
                    json(exchange, 201, object("reply", reply, "post", view(post, 3)));
                }
            } else if (path.equals("/api/discussions/inbox")) {
                JSONArray items = new JSONArray();
                int unread = 0;
                for (int i = posts.size() - 1; who != null && i >= 0; i--) {
                    JSONObject post = posts.get(i);
                    if (!who.equals(post.optString("by"))) continue;
                    JSONArray list = post.getJSONArray("replies");
                    for (int j = list.length() - 1; j >= 0; j--) {
                        JSONObject reply = list.getJSONObject(j);
                        if (who.equals(reply.optString("by"))) continue;
                        boolean read = readReplies.getOrDefault(reply.getLong("id"), Set.of()).contains(who);
                        if (!read) unread++;
                        items.put(object("id", reply.getLong("id"), "postId", post.getLong("id"),
                                "slug", post.optString("slug"), "room", post.optString("room"),
                                "title", titleOf(post.optString("slug")), "author", reply.get("author"),
                                "body", reply.getString("body"), "read", read));
                    }
                }
                json(exchange, 200, object("items", items, "unread", unread));
            } else if (path.equals("/api/discussions/inbox/read") && "POST".equals(method)) {
                if (who == null) {
                    error(exchange, 401, "Sign in first");
                    return;
                }
                long id = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)).getLong("id");
                readReplies.computeIfAbsent(id, key -> new HashSet<>()).add(who);
                int unread = 0;
                for (JSONObject post : posts) {
                    if (!who.equals(post.optString("by"))) continue;
                    JSONArray list = post.getJSONArray("replies");
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject reply = list.getJSONObject(j);
                        if (!who.equals(reply.optString("by"))
                                && !readReplies.getOrDefault(reply.getLong("id"), Set.of()).contains(who)) unread++;
                    }
                }
                json(exchange, 200, object("unread", unread));
            } else {
                error(exchange, 404, "Not found");
            }
        }
    }

    /** The trimmed text of a post or reply, or null after answering why it was refused. */
    private String written(HttpExchange exchange, String who, JSONObject request) throws IOException {
        String text = request.optString("body").trim();
        if (who == null) error(exchange, 401, "Sign in to post");
        else if (text.isEmpty()) error(exchange, 400, "Write something first");
        else if (text.length() > 2000) error(exchange, 400, "Too long");
        else return text;
        return null;
    }

    private JSONObject author(String who) throws JSONException {
        return object("name", who.startsWith("viewer:") ? who.substring(7) : "Guest");
    }

    /** A post as the app reads it: its reply count and its newest replies, oldest first. */
    private JSONObject view(JSONObject post, int preview) throws JSONException {
        JSONArray all = post.getJSONArray("replies");
        JSONArray latest = new JSONArray();
        for (int i = Math.max(0, all.length() - preview); i < all.length(); i++) latest.put(all.get(i));
        JSONObject out = new JSONObject(post.toString());
        out.remove("by");
        return out.put("replies", latest).put("replyCount", all.length());
    }

    private String titleOf(String slug) throws JSONException {
        for (int i = 0; i < data.getJSONArray("movies").length(); i++) {
            JSONObject movie = data.getJSONArray("movies").getJSONObject(i);
            if (slug.equals(movie.optString("slug"))) return movie.optString("englishTitle");
        }
        return "";
    }

    // ---- Pages ----

    /** ?locale= first, then the interface-language cookie the app sends. */
    private static String locale(HttpExchange exchange) {
        String chosen = query(exchange.getRequestURI().getRawQuery()).getOrDefault("locale",
                cookies(exchange).getOrDefault("yama-interface-language", "ps"));
        return "en".equals(chosen) || "fa-AF".equals(chosen) ? chosen : "ps";
    }

    private String name(JSONObject movie, String locale) {
        JSONObject translated = movie.optJSONObject("translations") == null ? null
                : movie.optJSONObject("translations").optJSONObject(locale);
        String title = translated == null ? "" : translated.optString("title");
        return escape(title.isEmpty() ? movie.optString("title") : title);
    }

    private List<JSONObject> titlesIn(String category) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray movies = data.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (category.equals(movies.getJSONObject(i).optString("rowId"))) out.add(movies.getJSONObject(i));
        }
        return out;
    }

    private static String link(JSONObject movie) {
        return ("series".equals(movie.optString("contentType")) ? "/series/" : "/movies/") + movie.optString("slug");
    }

    private synchronized String home(String locale) throws JSONException {
        StringBuilder page = new StringBuilder("<!doctype html><html lang=\"" + locale + "\"><head><meta charset=utf-8>"
                + "<title>Yama Watch</title></head><body><main class=\"catalogue-main\">");
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            List<JSONObject> titles = titlesIn(category.optString("id"));
            // The app draws the categories shown on the homepage itself; the page adds the others.
            if (titles.isEmpty() || category.optBoolean("showOnHomepage")) continue;
            page.append("<section class=\"catalogue-row card-type-").append(category.optString("cardType", "landscape"))
                    .append(category.optBoolean("upcoming") ? " upcoming-shelf" : "")
                    .append("\" data-smart-row=\"").append(category.optString("id")).append("\" dir=\"")
                    .append("en".equals(locale) ? "ltr" : "rtl").append("\"><div class=\"catalogue-row-heading\"><h2>")
                    .append(escape(category.optString("title"))).append("</h2><span class=\"shelf-count\">")
                    .append(titles.size()).append("</span></div>");
            if (!category.optString("collectionPath").isEmpty()) {
                page.append("<div class=\"shelf-actions\"><a class=\"catalogue-row-link\" href=\"")
                        .append(category.optString("collectionPath")).append("\">")
                        .append(escape(category.optString("seeAllLabel", "See all"))).append("</a></div>");
            }
            for (JSONObject movie : titles) {
                page.append("<a href=\"").append(link(movie)).append("\">").append(name(movie, locale)).append("</a>");
            }
            page.append("</section>");
        }
        return page.append("</main></body></html>").toString();
    }

    private void collection(HttpExchange exchange, String slug) throws IOException, JSONException {
        JSONObject category = null;
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (("/collections/" + slug).equals(categories.getJSONObject(i).optString("collectionPath"))) {
                category = categories.getJSONObject(i);
            }
        }
        if (category == null) {
            error(exchange, 404, "Not found");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String locale = locale(exchange);
        List<JSONObject> titles = titlesIn(category.optString("id"));
        int pages = Math.max(1, (titles.size() + SHELF - 1) / SHELF);
        int number = Math.max(1, Math.min(pages, Integer.parseInt(query.getOrDefault("page", "1"))));
        String base = "/collections/" + slug + ("en".equals(locale) ? "?locale=en" : "");
        String self = base + (number > 1 ? ("en".equals(locale) ? "&" : "?") + "page=" + number : "");
        StringBuilder page = new StringBuilder("<!doctype html><html lang=\"" + locale + "\"><head><meta charset=utf-8>"
                + "<link rel=\"canonical\" href=\"https://www.yama.watch" + self + "\"><title>"
                + escape(category.optString("title")) + "</title></head><body><main class=\"discovery-content\">"
                + "<section class=\"discovery-intro\"><h1>" + escape(category.optString("title")) + "</h1><p>"
                + escape(category.optString("subtitle")) + "</p><span class=\"collection-count\">" + titles.size()
                + "</span></section><nav class=\"discovery-language-switch\">"
                + "<a href=\"/collections/" + slug + "\"" + ("en".equals(locale) ? "" : " aria-current=\"page\"") + ">پښتو</a>"
                + "<a href=\"/collections/" + slug + "?locale=en\"" + ("en".equals(locale) ? " aria-current=\"page\"" : "")
                + ">English</a></nav><section class=\"discovery-section\"><h2 id=\"available-titles\">"
                + ("en".equals(locale) ? "Available titles" : "شته اثار") + "</h2><div class=\"discovery-grid\">");
        for (JSONObject movie : titles.subList((number - 1) * SHELF, Math.min(titles.size(), number * SHELF))) {
            page.append("<a class=\"discovery-card\" href=\"").append(link(movie)).append("\"><img src=\"")
                    .append(movie.optString("image")).append("\" alt=\"\"><strong>").append(name(movie, locale))
                    .append("</strong><span>").append(movie.optInt("year")).append("</span></a>");
        }
        page.append("</div></section><nav class=\"discovery-pagination\">");
        String join = "en".equals(locale) ? "&" : "?";
        if (number > 1) page.append("<a rel=\"prev\" href=\"").append(base).append(number > 2 ? join + "page=" + (number - 1) : "").append("\">‹</a>");
        if (number < pages) page.append("<a rel=\"next\" href=\"").append(base).append(join).append("page=").append(number + 1).append("\">›</a>");
        html(exchange, page.append("</nav></main></body></html>").toString());
    }

    // ---- Media ----

    /** A live playlist: a three-segment window that moves every two seconds over the segments. */
    private void live(HttpExchange exchange) throws IOException {
        long sequence = System.currentTimeMillis() / 2000;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence + "\n");
        for (long i = sequence; i < sequence + 3; i++) {
            // Each segment restarts its timestamps, so each is its own discontinuity.
            if (i > sequence) playlist.append("#EXT-X-DISCONTINUITY\n");
            playlist.append("#EXTINF:2.000000,\n/media/hls/v180_").append(i % 3).append(".ts\n");
        }
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void artwork(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            error(exchange, 404, "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String tag;
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            tag = hex.append('"').toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Headers headers = exchange.getResponseHeaders();
        headers.add("ETag", tag);
        headers.add("Cache-Control", "public, max-age=60");
        if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    /** A file with single-range support, as a CDN answers progressive media. */
    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            error(exchange, 404, "Not found");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".vtt") ? "text/vtt" : "video/mp4";
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (match == null || !match.matches() || match.group(1).isEmpty() && match.group(2).isEmpty()) {
            send(exchange, 200, type, bytes);
            return;
        }
        long start, end;
        if (match.group(1).isEmpty()) {
            start = Math.max(0, bytes.length - Long.parseLong(match.group(2)));
            end = bytes.length - 1;
        } else {
            start = Long.parseLong(match.group(1));
            end = match.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(match.group(2)));
        }
        if (start >= bytes.length || start > end) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + bytes.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(bytes, (int) start, part, 0, part.length);
        send(exchange, 206, type, part);
    }

    // ---- Plumbing ----

    private static JSONObject object(Object... pairs) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int at = part.indexOf('=');
            if (at > 0) out.put(decode(part.substring(0, at)), decode(part.substring(at + 1)));
            else if (!part.isEmpty()) out.put(decode(part), "");
        }
        return out;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            json(exchange, status, object("error", message));
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (head || bytes.length == 0) return;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
