/*
 * Fetches the public catalogue homepage, extracts its shelf sections into immutable Row objects
 * and hands them to callers on the main thread. load() caches rows per normalized locale, merges
 * concurrent requests into one fetch and throttles refetches. fetchDocument() is shared with
 * loadCollection() and enforces status, size and time limits. parseRows() filters sections and
 * links, and publicPath() validates every href it reads.
 */
package watch.yama.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Public catalogue shelves, parsed from the homepage. */
final class NativeHomeRows {
  private static final String HOME = "https://www.yama.watch/";
  /**
   * Accepts 1 to 180 letters, combining marks, digits, underscores or hyphens; used for both row
   * ids and item slugs.
   */
  private static final Pattern SLUG = Pattern.compile("[\\p{L}\\p{M}\\p{N}_-]{1,180}");
  /**
   * Captures the row id from a style rule that hides a smart row at widths up to 639px; such rows
   * are dropped on the phone.
   */
  private static final Pattern HIDDEN_ON_PHONE = Pattern.compile(
      "@media\\s*\\(\\s*max-width\\s*:\\s*639px\\s*\\)\\s*\\{\\s*\\["
          + "data-smart-row=\"([^\"]+)\"\\]\\s*\\{\\s*display\\s*:\\s*none\\s*!important", Pattern.CASE_INSENSITIVE);
  private static final int MAX_BYTES = 2 * 1024 * 1024, TOTAL_TIMEOUT_MS = 10_000;

  /**
   * Nested holder, so the threads, handler and cache are created only when first used.
   */
  private static final class Loader {
    static final Handler ui = new Handler(Looper.getMainLooper());
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    static final Map<String, Entry> cache = new HashMap<>();
  }
  /**
   * retryAfter starts at 0, so the first load for a locale always fetches; waiting holds callbacks
   * until the running fetch finishes.
   */
  private static final class Entry { List<Row> rows = Collections.emptyList(); long retryAfter; final List<Consumer<List<Row>>> waiting = new ArrayList<>(); }

  static final class Row {
    final String id, title, direction;
    final String cardType, cardSize, countLabel, subtitle, collectionPath, seeAllLabel;
    final boolean upcoming;
    final List<String> slugs;
    Row(String id, String title, String direction, String cardType, String cardSize, String countLabel,
        String subtitle, String collectionPath, String seeAllLabel, boolean upcoming, Set<String> slugs) {
      this.id = id; this.title = title; this.direction = direction; this.cardType = cardType; this.cardSize = cardSize; this.countLabel = countLabel;
      this.subtitle = subtitle; this.collectionPath = collectionPath; this.seeAllLabel = seeAllLabel; this.upcoming = upcoming;
      // Copies the set so the order of first appearance is kept and later changes to the caller's
      // set cannot reach the row.
      this.slugs = Collections.unmodifiableList(new ArrayList<>(slugs));
    }
  }

  /**
   * Never fetches; returns an empty list when load has not stored anything under this exact key,
   * and load only stores under "en", "fa-AF" or "ps".
   */
  static List<Row> cached(String locale) {
    synchronized (Loader.cache) { Entry entry = Loader.cache.get(locale); return entry == null ? Collections.emptyList() : entry.rows; }
  }

  static void load(String requestedLocale, Consumer<List<Row>> onUiThread) {
    // Any other value, including null, falls back to "ps".
    String locale = "en".equals(requestedLocale) || "fa-AF".equals(requestedLocale) ? requestedLocale : "ps";
    synchronized (Loader.cache) {
      Entry entry = Loader.cache.computeIfAbsent(locale, key -> new Entry());
      // Inside the throttle window the stored rows are posted without a request, even if they are
      // still empty after a failure.
      if (SystemClock.elapsedRealtime() < entry.retryAfter) { List<Row> cached = entry.rows; Loader.ui.post(() -> onUiThread.accept(cached)); return; }
      entry.waiting.add(onUiThread);
      // Only the first waiter starts a fetch; later callers just join the list and receive the
      // same result.
      if (entry.waiting.size() > 1) return;
    }
    Loader.worker.execute(() -> {
      List<Row> loaded = null;
      // Any failure leaves loaded null, so the rows already stored are kept.
      try { loaded = fetch(locale); } catch (IOException ignored) { } catch (RuntimeException ignored) { }
      List<Row> latest; List<Consumer<List<Row>>> callbacks;
      synchronized (Loader.cache) { Entry entry = Loader.cache.get(locale); if (loaded != null) entry.rows = loaded;
        // Success waits 300 s before the next fetch, failure only 30 s.
        entry.retryAfter = SystemClock.elapsedRealtime() + (loaded != null ? 300_000 : 30_000);
        latest = entry.rows; callbacks = new ArrayList<>(entry.waiting); entry.waiting.clear(); }
      // Callbacks were copied and cleared under the lock, so they run outside it and a new load
      // can start a fresh batch.
      Loader.ui.post(() -> { for (Consumer<List<Row>> callback : callbacks) callback.accept(latest); });
    });
  }
  /**
   * A 404 or 410 reply and a page without catalogue markup both count as failures here.
   */
  private static List<Row> fetch(String locale) throws IOException {
    Document document = fetchDocument(HOME, locale);
    if (document == null || document.selectFirst("main.catalogue-main,main .catalogue-shell,section.catalogue-row") == null)
      throw new IOException("Homepage has no catalogue");
    return parseRows(document);
  }

  /**
   * Shares the single worker thread with load(), so requests run one at a time; a 404 or 410
   * reaches loaded as a null document.
   */
  static void loadCollection(String path, String locale, Consumer<Document> loaded, Runnable failure) {
    Loader.worker.execute(() -> {
      try {
        // Drops the base URL's trailing slash, so path must begin with "/".
        Document document = fetchDocument(HOME.substring(0, HOME.length() - 1) + path, locale);
        Loader.ui.post(() -> loaded.accept(document));
      } catch (IOException | RuntimeException ignored) {
        Loader.ui.post(failure);
      }
    });
  }

  private static Document fetchDocument(String url, String locale) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx status ends in the IOException below.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(8000);
    connection.setRequestProperty("Accept", "text/html");
    connection.setRequestProperty("Accept-Language", locale);
    connection.setRequestProperty("Cookie", "yama-interface-language=" + locale);
    connection.setRequestProperty("User-Agent", "YamaWatchAndroid");
    long deadline = SystemClock.elapsedRealtime() + TOTAL_TIMEOUT_MS;
    // The watchdog disconnects after 10 s even while connecting or waiting for headers, which the
    // loop's deadline check cannot cover.
    ScheduledFuture<?> watchdog = Loader.deadlines.schedule(connection::disconnect, TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    try {
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) return null;
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("Public page unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream(65536)) {
        byte[] buffer = new byte[16384]; int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops once total bytes would exceed 2 MiB or the deadline has passed between reads.
          if (SystemClock.elapsedRealtime() > deadline || out.size() + read > MAX_BYTES)
            throw new IOException("Public page exceeds limit");
          out.write(buffer, 0, read);
        }
        // Always decodes as UTF-8; the URL becomes the base for resolving relative links.
        return Jsoup.parse(out.toString(StandardCharsets.UTF_8.name()), url);
      }
    } finally { watchdog.cancel(false); connection.disconnect(); }
  }

  /**
   * Matches the slug exactly, ignoring case, or the trimmed title against a fixed set of phrases
   * that includes English "coming soon" and "upcoming".
   */
  static boolean upcomingCategory(String title, String slug) {
    return "coming-soon".equalsIgnoreCase(slug) || "upcoming".equalsIgnoreCase(slug)
        || title.trim().matches("(?iu)\u0689[\u06d0\u06cc]\u0631\\s*\u0698\u0631|\u0698\u0631\\s*\u0631\u0627\u0681\u064a|\u0631\u0627\u062a\u0644\u0648\u0646\u06a9\u064a(?:\\s+\u0627\u062b\u0631\u0648\u0646\u0647)?|coming[\\s-]*soon|upcoming");
  }

  /** Parses rows from raw HTML with the same rules as the homepage fetch. */
  static List<Row> parse(String html) {
    return parseRows(Jsoup.parse(html, HOME));
  }

  /**
   * Hidden ids are gathered from every style block first, because a rule may appear after the
   * section it hides.
   */
  private static List<Row> parseRows(Document document) {
    Set<String> hiddenOnPhone = new HashSet<>();
    for (Element style : document.select("style")) {
      Matcher matcher = HIDDEN_ON_PHONE.matcher(style.data());
      while (matcher.find()) hiddenOnPhone.add(matcher.group(1));
    }
    List<Row> rows = new ArrayList<>(); Set<String> ids = new HashSet<>();
    // data-smart-row wins; the id is taken from a "smart:" element id only when that attribute is
    // empty.
    for (Element section : document.select("section[data-smart-row],section[id^=smart:]")) {
      String id = section.attr("data-smart-row").trim();
      if (id.isEmpty() && section.id().startsWith("smart:")) id = section.id().substring("smart:".length());
      // The id joins ids only after its row is added, so a skipped section does not block a later
      // valid one with the same id.
      if (!SLUG.matcher(id).matches() || hiddenOnPhone.contains(id) || ids.contains(id)
          || section.hasAttr("hidden") || "true".equals(section.attr("aria-hidden"))) continue;
      Element title = section.selectFirst(".catalogue-row-heading h2,h2");
      if (title == null || title.text().trim().isEmpty()) continue;
      String direction = section.attr("dir");
      // Anything other than exactly "rtl" or "ltr" becomes empty.
      if (!"rtl".equals(direction) && !"ltr".equals(direction)) direction = "";
      Set<String> slugs = new LinkedHashSet<>();
      // Only valid movie or series links count; the slug is the last segment, and the linked set
      // drops repeats.
      for (Element link : section.select("a[href]")) {
        String path = publicPath(link.attr("href"));
        if (path.startsWith("/movies/") || path.startsWith("/series/")) {
          slugs.add(path.substring(path.lastIndexOf('/') + 1));
        }
      }
      // Shelves without any validated item are skipped.
      if (slugs.isEmpty()) continue;
      Element count = section.selectFirst(".shelf-count");
      // Unknown or missing classes default to "landscape" and "inherit".
      String cardType = section.hasClass("card-type-portrait") ? "portrait"
          : section.hasClass("card-type-compact") ? "compact" : "landscape";
      String cardSize = section.hasClass("card-size-small") ? "small"
          : section.hasClass("card-size-large") ? "large"
              : section.hasClass("card-size-medium") ? "medium" : "inherit";
      Element subtitle = section.selectFirst(".shelf-heading-copy p");
      Element seeAll = section.selectFirst(".shelf-actions a.catalogue-row-link[href]");
      String collectionPath = seeAll == null ? "" : publicPath(seeAll.attr("href"));
      // A "see all" link that is not a collection keeps its label but loses its path.
      if (!collectionPath.startsWith("/collections/")) collectionPath = "";
      rows.add(new Row(id, title.text(), direction, cardType, cardSize,
          count == null ? "" : count.text(), subtitle == null ? "" : subtitle.text(),
          collectionPath, seeAll == null ? "" : seeAll.text(),
          section.hasClass("upcoming-shelf"), slugs)); ids.add(id);
    }
    return Collections.unmodifiableList(rows);
  }

  /** Returns the two-segment public path of a same-site link, or an empty string. */
  static String publicPath(String href) {
    try {
      URI uri = URI.create(href.trim());
      if (uri.isAbsolute()) {
        String host = uri.getHost();
        // Absolute links must be https, without user info, on the default or 443 port and on one
        // of two allowed hosts.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
            || uri.getPort() != -1 && uri.getPort() != 443
            || !"www.yama.watch".equalsIgnoreCase(host) && !"yama.watch".equalsIgnoreCase(host)) return "";
      } else if (!href.startsWith("/") || uri.getRawAuthority() != null || href.startsWith("//")) return "";
      String path = uri.getPath();
      // Two segments are checked on the raw path, with an optional trailing slash; query and
      // fragment are ignored. Example: "/movies/abc/" passes, "/movies/a/b" does not.
      if (path == null || !uri.getRawPath().matches("/[^/]+/[^/]+/?")) return "";
      // "/movies/abc/" becomes "/movies/abc".
      if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
      String[] parts = path.split("/", -1);
      // Checks the decoded path, so "/movies/a%2Fb" passes the raw test but decodes to four parts
      // and is rejected.
      return parts.length == 3 && SLUG.matcher(parts[2]).matches() ? path : "";
    } catch (IllegalArgumentException ignored) {
      return "";
    }
  }

  /**
   * Static helpers only; no instances.
   */
  private NativeHomeRows() {
  }
}
