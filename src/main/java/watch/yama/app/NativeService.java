/*
 * Makes JSON API calls against a fixed web origin and loads artwork into ImageViews. api() checks
 * the path and runs the request on a background pool. It sends the WebView cookies, copies any
 * Set-Cookie headers back into the same cookie jar, and posts the parsed JSON or an error message
 * to the main thread. artwork() attaches a binding to the view. On the first pre-draw where the
 * view is attached and visible, the binding picks a size bucket and an address, then shows a
 * bitmap from the memory cache or joins or starts an ArtworkRequest. Requests read through a disk
 * store that every instance shares, and a map merges concurrent loads of the same address.
 */
package watch.yama.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class NativeService {

    static final String ORIGIN = "https://www.yama.watch";
    /**
     * Static and single-threaded, so credentialed calls from every instance run one at a time in
     * the order they are submitted.
     */
    private static final ExecutorService identities = Executors.newSingleThreadExecutor();
    /**
     * Holds in-flight disk or network loads keyed by full address, so a second caller for the same
     * address waits on the first task instead of downloading again.
     */
    private static final ConcurrentMap<String, FutureTask<byte[]>> encodedImages = new ConcurrentHashMap<>();
    /**
     * Matches only movie artwork paths whose last segment is one of four card kinds with an image
     * extension; only these can receive the size=card query.
     */
    private static final Pattern CARD_ART = Pattern.compile("/api/media/movies/[^/]+/(?:poster|portrait|hero|thumbnail)-[^/]+\\.(?:avif|webp|png|jpe?g)$", Pattern.CASE_INSENSITIVE);
    /**
     * Created from the cache directory of the first view passed to artwork(), then shared by every
     * instance.
     */
    private static NativeArtworkStore artworkDisk;
    /**
     * Volatile so worker threads see close() promptly and stop before posting further callbacks.
     */
    private volatile boolean closed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    /**
     * A concrete ThreadPoolExecutor so that unsubscribe can pull a still-queued request back out
     * with remove().
     */
    private final ThreadPoolExecutor pictures = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * The budget is counted in bytes because sizeOf returns each bitmap's allocation size; a 640
     * by 640 bitmap at four bytes per pixel costs 1,638,400 bytes, so about ten fit in 16 MiB.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Keys are the same "edge address" strings used by the memory cache; each entry is the one
     * in-flight request for that key.
     */
    private final Map<String, ArtworkRequest> pending = new HashMap<>();

    boolean hasViewerSession() {
        return hasCookie("__Host-yama_viewer");
    }

    boolean hasDiscussionGuest() {
        return hasCookie("yama_guest");
    }

    private boolean hasCookie(String name) {
        CookieManager jar = cookieJar();
        if (jar == null) return false;
        String cookies = jar.getCookie(ORIGIN + "/");
        if (cookies == null) return false;
        for (String part : cookies.split(";")) {
            String cookie = part.trim();
            // Matching on "name=" keeps a longer cookie name with the same prefix from counting,
            // and the length check rejects a cookie whose value is empty.
            if (cookie.startsWith(name + "=") && cookie.length() > name.length() + 1) return true;
        }
        return false;
    }

    private static CookieManager cookieJar() {
        try {
            // getInstance can throw when WebView is unavailable; null lets callers continue
            // without cookies.
            return CookieManager.getInstance();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    void api(String method, String path, JSONObject body, Consumer<JSONObject> ok, Consumer<String> fail) {
        if (closed) return;
        // The path must start with /api/ and contain no backslash or '#', which keeps the
        // concatenated address on ORIGIN's API path.
        if (!path.startsWith("/api/") || path.contains("\\") || path.contains("#")) {
            fail.accept("Invalid request");
            return;
        }
        // Because && binds tighter than ||, the endsWith check applies only to the /api/shorts/
        // case; these calls go to the single identities thread, so their cookie reads and writes
        // stay in order.
        boolean credentials = path.startsWith("/api/discussions")
                || path.startsWith("/api/viewer/") || path.startsWith("/api/shorts/") && path.endsWith("/likes");
        (credentials ? identities : requests).execute(() -> {
            if (closed) return;
            HttpURLConnection conn = null;
            try {
                String address = ORIGIN + path;
                conn = (HttpURLConnection) new URL(address).openConnection();
                // Redirects are not followed, so a 3xx arrives as a non-success status and its
                // body is treated as an error.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestMethod(method);
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "YamaWatchAndroid/0.4.9");
                CookieManager jar = cookieJar();
                // A credentialed call fails rather than go out without cookies, while other calls
                // proceed with no Cookie header.
                if (jar == null && credentials) {
                    main.post(() -> {
                        if (!closed) fail.accept("Android WebView is required to verify this account");
                    });
                    return;
                }
                String cookies = jar == null ? null : jar.getCookie(address);
                if (cookies != null && !cookies.isEmpty()) conn.setRequestProperty("Cookie", cookies);
                if (!method.equals("GET")) conn.setRequestProperty("Origin", ORIGIN);
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The exact byte count is sent as Content-Length instead of the body being
                    // buffered or chunked.
                    conn.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = conn.getOutputStream()) { out.write(data); }
                }
                int status = conn.getResponseCode();
                // This runs before the status check, so Set-Cookie values from error responses are
                // stored and flushed too.
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    if (jar != null && "Set-Cookie".equalsIgnoreCase(field.getKey())) {
                        for (String cookie : field.getValue()) jar.setCookie(address, cookie);
                        jar.flush();
                    }
                }
                boolean success = status >= 200 && status < 300;
                // The success body is capped at 32 << 20 = 33,554,432 bytes and the error body at
                // 64 KiB; going over throws, and the catch reports it as "Connection unavailable".
                String raw = new String(read(success ? conn.getInputStream() : conn.getErrorStream(), success ? 32 << 20 : 64 * 1024), StandardCharsets.UTF_8);
                if (success) {
                    // An empty success body is parsed as an empty object, so ok always receives a
                    // JSONObject.
                    JSONObject json = new JSONObject(raw.isEmpty() ? "{}" : raw);
                    main.post(() -> {
                        if (!closed) ok.accept(json);
                    });
                } else {
                    String error = apiError(method, path, status, raw);
                    main.post(() -> {
                        if (!closed) fail.accept(error);
                    });
                }
            } catch (Exception e) {
                // Any failure is reported with the same generic message, including bad JSON, an
                // oversized body or a timeout.
                main.post(() -> {
                    if (!closed) fail.accept("Connection unavailable");
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Returns the "error" string from a JSON body, else "HTTP <status>": a 404 with {"error":"Not
     * found"} gives "Not found", and a 502 with an HTML body gives "HTTP 502".
     */
    static String apiError(String method, String path, int status, String response) {
        String fallback = "HTTP " + status;
        // The reply pattern needs a positive id with no leading zero, so
        // /api/discussions/12/replies matches and /api/discussions/0/replies does not.
        if (status >= 500 && status < 600 && "POST".equals(method)
                && ("/api/discussions".equals(path)
                || path.matches("/api/discussions/[1-9][0-9]*/replies"))) {
            // Server errors when posting to a discussion report only the status.
            return fallback;
        }
        try {
            return new JSONObject(response).optString("error", fallback);
        } catch (JSONException ignored) {
            return fallback;
        }
    }

    private static byte[] read(InputStream stream, int limit) throws IOException {
        // getErrorStream can return null, which becomes an empty body here.
        if (stream == null) return new byte[0];
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // The limit is checked before each write, so the collected bytes never exceed it.
                if (out.size() + n > limit) throw new IOException("Response too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    void artwork(ImageView view, String url) {
        if (closed) return;
        String address = url == null ? "" : url.startsWith("/") && !url.startsWith("//") ? ORIGIN + url : url;
        ArtworkBinding previous = (ArtworkBinding) view.getTag(R.id.native_art_url);
        if (previous != null) {
            // A repeat call for the same address is ignored while that image is shown or the view
            // is still being watched; a different address also clears the bitmap it showed.
            if (previous.address.equals(address) && (previous.isDisplayed(view) || previous.observing)) return;
            previous.unbind(view);
            if (!previous.address.equals(address) && previous.isDisplayed(view)) view.setImageDrawable(null);
        }
        // The tag is cleared before the https check, so a null or non-https url leaves the view
        // with no binding.
        view.setTag(R.id.native_art_url, null);
        if (!address.startsWith("https://")) return;
        if (artworkDisk == null) artworkDisk = new NativeArtworkStore(view.getContext().getCacheDir());
        ArtworkBinding binding = new ArtworkBinding(view, address);
        view.setTag(R.id.native_art_url, binding);
        view.addOnAttachStateChangeListener(binding);
        // A view that is already attached gets no attach callback for this new listener, so the
        // callback is invoked directly.
        if (view.isAttachedToWindow()) binding.onViewAttachedToWindow(view);
    }

    /** Asks for the card-sized variant of trusted card artwork when the view is small enough. */
    static String artworkAddress(String address, int requestedEdge, float density, boolean original) {
        // The card size is asked for unless the edge is unknown or exceeds both 512 px and 252 dp:
        // at density 3 an edge of 600 gives a card (600 ≤ 756), while at density 2 it keeps the
        // original (600 > 504).
        if (original || requestedEdge <= 0 || requestedEdge > 512 && requestedEdge > 252f * density) return address;
        Uri uri = Uri.parse(address);
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
        String path = uri.getPath();
        if (!DownloadPolicy.trustedOrigin(origin) || path == null || !CARD_ART.matcher(path).matches()
                || uri.getQueryParameterNames().contains("size")) return address;
        return uri.buildUpon().appendQueryParameter("size", "card").build().toString();
    }

    static int artworkEdge(int width, int height) {
        // Rounds the larger side up to a bucket so views of similar size share cache keys: 300 by
        // 200 gives 384, 1000 by 10 gives 1440, and zero gives 192.
        int measured = Math.max(width, height);
        if (measured <= 192) return 192;
        if (measured <= 384) return 384;
        if (measured <= 640) return 640;
        return measured <= 960 ? 960 : 1440;
    }

    /** Loads artwork through the disk cache and decodes it bounded by the given edge. */
    Bitmap fetchImage(String address, int edge) {
        // Blocks on the calling pool thread. Bytes that fail to decode are dropped from disk so
        // the next load downloads again, and any failure returns null.
        try {
            byte[] data = encodedImage(address);
            Bitmap image = NativeArtworkDecoder.decode(data, edge);
            if (image == null) artworkDisk.remove(address);
            return image;
        } catch (OutOfMemoryError e) {
            // Emptying the memory cache frees bitmaps so later decodes have room.
            images.evictAll();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] encodedImage(String address) throws Exception {
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            NativeArtworkStore.Entry stored = artworkDisk.read(address);
            if (stored != null && stored.freshUntil() > System.currentTimeMillis()) return stored.bytes();
            return downloadArtwork(address, stored);
        });
        // The first caller runs the task on its own thread, and later callers block on get() for
        // the same result.
        FutureTask<byte[]> current = encodedImages.putIfAbsent(address, task);
        if (current != null) return current.get();
        try {
            task.run();
            return task.get();
        } finally {
            // The two-argument remove deletes only this caller's task, so a load that starts after
            // this one finishes creates a new task and rechecks the disk.
            encodedImages.remove(address, task);
        }
    }

    /**
     * Sends the stored validators so the server can answer 304, in which case the stored bytes are
     * reused.
     */
    private byte[] downloadArtwork(String address, NativeArtworkStore.Entry stored) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (stored != null) {
                if (!stored.etag().isEmpty()) conn.setRequestProperty("If-None-Match", stored.etag());
                if (stored.modified() > 0) conn.setIfModifiedSince(stored.modified());
            }
            int status = conn.getResponseCode();
            // A client error other than timeout (408) or rate limit (429) deletes the disk entry
            // and fails with no stale fallback.
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                // A client error never falls back to the stale copy.
                stored = null;
                artworkDisk.remove(address);
                throw new IOException("Artwork unavailable");
            }
            boolean reused = status == 304 && stored != null;
            byte[] data = reused ? stored.bytes() : read(conn.getInputStream(), 8 << 20);
            String policy = conn.getHeaderField("Cache-Control");
            policy = policy == null ? "" : policy.toLowerCase(Locale.ROOT);
            // A response marked private or no-store is returned but not stored, and any older copy
            // is removed.
            if (policy.contains("private") || policy.contains("no-store")) { artworkDisk.remove(address); return data; }
            String etag = conn.getHeaderField("ETag");
            long modified = conn.getLastModified();
            if (reused && etag == null) etag = stored.etag();
            if (reused && modified <= 0) modified = stored.modified();
            // Stale use is refused under must-revalidate or no-cache; a 304 without Cache-Control
            // keeps the stored entry's setting.
            boolean mayUseStale = !policy.contains("must-revalidate") && !policy.contains("no-cache")
                    && (!reused || !policy.isEmpty() || stored.allowStale());
            artworkDisk.save(address, new NativeArtworkStore.Entry(data, etag == null ? "" : etag, modified,
                    freshness(policy, conn.getExpiration(), System.currentTimeMillis()), mayUseStale));
            return data;
        } catch (IOException e) {
            // getInputStream throws for 5xx statuses, so server errors, timeouts and oversized
            // bodies fall back to the stored copy when it allows stale use.
            if (stored != null && stored.allowStale()) return stored.bytes();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    static long freshness(String policy, long expires, long now) {
        // The first max-age that parses wins and is clamped to 0–7 days: max-age=3600 gives now +
        // 3,600,000 ms, and max-age=10000000 is cut to 604,800 seconds.
        if (policy.contains("no-cache")) return now;
        long day = 24L * 60 * 60 * 1000;
        for (String directive : policy.split(",")) {
            String part = directive.trim();
            if (part.startsWith("max-age=")) {
                try {
                    long seconds = Long.parseLong(part.substring(8).replace("\"", ""));
                    return now + Math.max(0, Math.min(seconds, 7 * day / 1000)) * 1000;
                } catch (NumberFormatException ignored) {}
            }
        }
        // Without max-age, an Expires time is capped at seven days ahead; with neither, the entry
        // is fresh for one day.
        return expires > 0 ? Math.min(expires, now + 7 * day) : now + day;
    }

    void close() {
        // Interrupts this instance's request and picture threads and drops waiting entries;
        // callbacks already posted see closed and return.
        closed = true;
        pending.clear();
        requests.shutdownNow();
        pictures.shutdownNow();
        images.evictAll();
    }

    private final class ArtworkRequest implements Runnable {
        /**
         * Weak keys let views that are no longer used be collected while their load is still
         * running.
         */
        final Set<ImageView> targets = Collections.newSetFromMap(new WeakHashMap<>());
        final String address;
        final String key;
        final int edge;

        ArtworkRequest(String address, String key, int edge) {
            this.address = address;
            this.key = key;
            this.edge = edge;
        }

        @Override
        public void run() {
            if (closed) return;
            Bitmap image = fetchImage(address, edge);
            main.post(() -> {
                // The result is used, and cached, only while this request is still registered for
                // its key and the service is open.
                if (closed || !pending.remove(key, this)) return;
                if (image != null) images.put(key, image);
                for (ImageView view : targets) {
                    ArtworkBinding binding = (ArtworkBinding) view.getTag(R.id.native_art_url);
                    // Each view is checked against its current key, since it may have been rebound
                    // or unsubscribed while the load ran.
                    if (binding != null && key.equals(binding.key)) {
                        if (image != null) {
                            binding.display(image);
                        } else {
                            // Forget the failed key and stop watching this view.
                            binding.key = null;
                            // With key null and observing stopped, this view makes no new attempt
                            // until it is attached again or rebound.
                            binding.stopObserving();
                        }
                    }
                }
            });
        }
    }

    /**
     * Tracks one view's image: attaching starts pre-draw checks, the first visible frame starts
     * the load, display stops the checks, and detaching leaves any shared request.
     */
    private final class ArtworkBinding implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        final ImageView view;
        final String address;
        final Rect visible = new Rect();
        String key;
        /**
         * A weak reference, so the identity check can tell whether this binding's bitmap is still
         * shown without keeping the bitmap alive.
         */
        WeakReference<Bitmap> displayed;
        boolean observing;

        ArtworkBinding(ImageView view, String address) {
            this.view = view;
            this.address = address;
        }

        @Override
        public void onViewAttachedToWindow(View ignored) {
            // Skips observing when this binding's image is still on the view, as when a row
            // scrolls back into view.
            if (closed || observing || isDisplayed(view)) return;
            observing = true;
            view.getViewTreeObserver().addOnPreDrawListener(this);
            // Request a frame so the pre-draw visibility check runs.
            view.postInvalidateOnAnimation();
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
            stopObserving();
            unsubscribe();
        }

        private void stopObserving() {
            // Removing a listener from an observer that is no longer alive throws, hence the
            // isAlive check.
            if (observing && view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(this);
            observing = false;
        }

        void unbind(ImageView view) {
            onViewDetachedFromWindow(view);
            view.removeOnAttachStateChangeListener(this);
        }

        private void unsubscribe() {
            ArtworkRequest old = pending.get(key);
            if (old != null) {
                old.targets.remove(view);
                // pictures.remove fails once the request has started, so a running request stays
                // in pending, completes and caches its bitmap.
                if (old.targets.isEmpty() && pictures.remove(old)) pending.remove(key);
            }
            key = null;
        }

        @Override
        public boolean onPreDraw() {
            if (closed) { stopObserving(); return true; }
            // A hidden or fully clipped view gives up its request so off-screen rows do not hold
            // pool slots; returning true always lets the frame draw.
            if (!view.isShown() || !view.getLocalVisibleRect(visible) || visible.isEmpty()) {
                if (key != null) unsubscribe();
                return true;
            }
            // A non-null key means this view has already joined a request for its current size.
            if (key != null) return true;
            int edge = artworkEdge(view.getWidth(), view.getHeight());
            String source = artworkAddress(address, Math.max(view.getWidth(), view.getHeight()),
                    view.getResources().getDisplayMetrics().density,
                    Boolean.TRUE.equals(view.getTag(R.id.native_art_original)));
            // The edge is part of the key because the same source decoded at different bounds
            // yields different bitmaps, e.g. "384 " followed by the card address.
            key = edge + " " + source;
            Bitmap cached = images.get(key);
            if (cached != null) { display(cached); return true; }
            ArtworkRequest request = pending.get(key);
            if (request == null) {
                request = new ArtworkRequest(source, key, edge);
                pending.put(key, request);
                request.targets.add(view);
                pictures.execute(request);
            } else {
                request.targets.add(view);
            }
            return true;
        }

        boolean isDisplayed(ImageView view) {
            Drawable drawable = view.getDrawable();
            return displayed != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == displayed.get();
        }

        void display(Bitmap image) {
            stopObserving();
            view.setImageBitmap(image);
            Drawable installed = view.getDrawable();
            // The installed drawable's bitmap is recorded rather than the argument, since that is
            // what isDisplayed compares against.
            displayed = installed instanceof BitmapDrawable ? new WeakReference<>(((BitmapDrawable) installed).getBitmap()) : null;
        }
    }
}
