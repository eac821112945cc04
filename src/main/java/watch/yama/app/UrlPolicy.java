/*
 * Classifies absolute URL strings for the embedded WebView: which may load inside it, which open
 * native title, viewer or install screens, and which may be handed to outside apps. Every check
 * starts with parse, which rejects blank, relative or malformed input and input containing control
 * characters. The site checks then pass through isInternal, which requires HTTPS in web form on
 * the root host or one of its subdomains, outside the studio host tree. The title, viewer and
 * install checks further narrow this to the bare root host or its www host and match the raw path,
 * query and fragment against fixed patterns.
 */
package watch.yama.app;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

/**
 * Keeps the packaged watch surface on the site's own domain, excluding Studio hosts.
 */
final class UrlPolicy {
  static final String HOME_URL = "https://www.yama.watch/";
  /**
   * Matches e.g. "/movies/x", "/series/x/" and "/series/x/season-2/episode-10"; season and episode
   * numbers cannot start with 0.
   */
  static final String TITLE_PATH = "/(?:movies/[^/]+|series/[^/]+(?:/season-[1-9][0-9]*/episode-[1-9][0-9]*)?)/?";
  static final String SERIES_DETAIL_PATH = "/series/[^/]+/?";
  /**
   * Matches the whole fragment, e.g. "watch=abc" or "watch=abc&trailer=1".
   */
  static final String WATCH_FRAGMENT = "watch=[^&]+(?:&trailer=1)?";
  private static final String ROOT_HOST = "yama.watch";
  private static final String STUDIO_HOST = "studio.yama.watch";

  private UrlPolicy() {}

  /** Returns true only for site URLs that the embedded WebView may navigate to. */
  static boolean isInternal(String value) {
    URI uri = parse(value);
    if (uri == null || !isWebUri(uri) || !"https".equalsIgnoreCase(uri.getScheme())) return false;
    // isWebUri has already ensured the host is non-null; lowercasing makes the suffix comparisons
    // exact.
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    // Studio hosts also pass isPublicHost, so they need a separate exclusion.
    return isPublicHost(host) && !isStudioHost(host);
  }

  /** Identifies site episode or title-detail URLs that should become a native media session. */
  static boolean isTitlePlayback(String value) {
    if (!isInternal(value)) return false;
    URI uri = parse(value);
    if (!ROOT_HOST.equalsIgnoreCase(uri.getHost()) && !"www.yama.watch".equalsIgnoreCase(uri.getHost())) {
      return false;
    }
    String path = uri.getRawPath();
    String query = uri.getRawQuery();
    if (path == null || !path.matches(TITLE_PATH)) return false;
    String fragment = uri.getRawFragment();
    // A watch fragment is enough, even on a series detail path.
    if (fragment != null && fragment.matches(WATCH_FRAGMENT)) return true;
    // Otherwise play=1 must be an exact query parameter on a path other than a bare series detail;
    // e.g. "/movies/x?a=1&play=1" passes, while "/series/x?play=1" and "play=10" do not.
    return !path.matches(SERIES_DETAIL_PATH)
        && query != null
        && Arrays.asList(query.split("&")).contains("play=1");
  }

  /** Returns true for public HTTPS site title or playback-trigger URLs that require native handling. */
  static boolean isNativeTitleLink(String value) {
    if (!isInternal(value)) return false;
    URI uri = parse(value);
    if (!ROOT_HOST.equalsIgnoreCase(uri.getHost()) && !"www.yama.watch".equalsIgnoreCase(uri.getHost())) {
      return false;
    }
    String path = uri.getRawPath();
    if (path == null) return false;
    // Any title path qualifies with no play flag; the root page qualifies only with a watch
    // fragment.
    if (path.matches(TITLE_PATH)) return true;
    String fragment = uri.getRawFragment();
    return (path.isEmpty() || "/".equals(path)) && fragment != null && fragment.matches(WATCH_FRAGMENT);
  }

  /** Returns true for public native-viewer root tabs, rather than HTML pages or detail routes. */
  static boolean isNativeViewerTab(String value) {
    if (!isInternal(value)) return false;
    URI uri = parse(value);
    if (!ROOT_HOST.equalsIgnoreCase(uri.getHost()) && !"www.yama.watch".equalsIgnoreCase(uri.getHost())) return false;
    String path = uri.getRawPath();
    if (path == null || path.isEmpty() || "/".equals(path)) {
      String query = uri.getRawQuery();
      // A root-tab query is allowed only when it is exactly one lang parameter with a listed
      // value.
      if (query != null && !query.matches("lang=(ps|fa|fa-AF|en)")) return false;
      String fragment = uri.getRawFragment();
      return fragment == null || fragment.isEmpty() || "top".equals(fragment) || "browse".equals(fragment)
          || "search".equals(fragment) || "my-list".equals(fragment);
    }
    // A collection path is treated as a tab only when NativeCollectionPage.requestPath returns a
    // non-empty value for it.
    if (path.startsWith("/collections/")) return !NativeCollectionPage.requestPath(value).isEmpty();
    return path.matches("/(atar|shorts|community|live-tv|account|movies|series|pashto|dari)/?");
  }

  static boolean isAndroidInstallLink(String value) {
    if (!isInternal(value)) return false;
    URI uri = parse(value);
    if (!ROOT_HOST.equalsIgnoreCase(uri.getHost()) && !"www.yama.watch".equalsIgnoreCase(uri.getHost())) return false;
    String path = uri.getRawPath();
    // && binds tighter than ||, so the null check guards matches; e.g.
    // "/android/releases/app-1.apk" passes.
    return "/android".equals(path) || "/android/".equals(path)
        || path != null && path.matches("/android/releases/[^/]+\\.apk");
  }

  /** Returns true for external web, mailto and tel destinations that may be opened. */
  static boolean isExternalAllowed(String value) {
    URI uri = parse(value);
    if (uri == null) return false;
    // parse accepts only absolute URIs, so the scheme is non-null here.
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    // Plain http is allowed here, unlike for internal navigation.
    if ("https".equals(scheme) || "http".equals(scheme)) return isWebUri(uri);

    String specific = uri.getSchemeSpecificPart();
    // Non-web schemes are rejected when they carry a fragment.
    if (specific == null || specific.isEmpty() || uri.getFragment() != null) return false;
    if ("mailto".equals(scheme)) {
      String address = specific.split("\\?", 2)[0];
      // Only the text before "?" is checked, and it needs characters on both sides of "@"; e.g.
      // "mailto:a@b?subject=x" passes.
      return uri.isOpaque() && !address.startsWith("//") && address.indexOf('@') > 0 && !address.endsWith("@");
    }
    if ("tel".equals(scheme)) {
      // e.g. "tel:+1 (555) 010-0000;ext=12" passes.
      return uri.isOpaque() && specific.matches("\\+?[0-9][0-9().*# -]*(;ext=[0-9]+)?");
    }
    return false;
  }

  private static URI parse(String value) {
    if (value == null || value.trim().isEmpty()) return null;
    try {
      // URI.create throws IllegalArgumentException on bad syntax, which becomes null below.
      URI uri = URI.create(value);
      if (!uri.isAbsolute() || containsControlCharacter(uri.getSchemeSpecificPart())) return null;
      return uri;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private static boolean isWebUri(URI uri) {
    String scheme = uri.getScheme();
    boolean secure = "https".equalsIgnoreCase(scheme);
    if ((!secure && !"http".equalsIgnoreCase(scheme))
        || uri.isOpaque()
        || uri.getHost() == null
        || uri.getRawUserInfo() != null
        || uri.getRawAuthority().endsWith(":")) {
      return false;
    }
    int port = uri.getPort();
    // Only the scheme's default port is allowed, whether implied or written out; e.g. https with
    // ":443" passes, while ":8443" fails.
    return port == -1 || port == (secure ? 443 : 80);
  }

  private static boolean isPublicHost(String host) {
    // The leading "." requires a real label boundary, so a host that merely ends with the same
    // letters does not match.
    return ROOT_HOST.equals(host) || host.endsWith("." + ROOT_HOST);
  }

  private static boolean isStudioHost(String host) {
    return STUDIO_HOST.equals(host) || host.endsWith("." + STUDIO_HOST);
  }

  private static boolean containsControlCharacter(String value) {
    if (value == null) return false;
    for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return true;
    return false;
  }
}
