/*
 * Stateless checks and normalisers for download requests. They cover reference kind and id
 * patterns, an exact origin allow-list, a locale fallback, a source-URL filter, format and
 * subtitle id patterns, and file-name stems. Each method returns a verdict or a cleaned value
 * without touching shared state.
 */
package watch.yama.app;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class DownloadPolicy {
    static final int PROTOCOL = 1;

    private DownloadPolicy() {}

    static boolean validReference(String kind, String id) {
        return ("movie".equals(kind) || "episode".equals(kind))
                && id != null && id.matches("[A-Za-z0-9_-]{1,200}");
    }

    static boolean trustedOrigin(String origin) {
        return "https://www.yama.watch".equals(origin)
                || "https://yama.watch".equals(origin);
    }

    /**
     * Any unlisted or null locale falls back to "ps".
     */
    static String locale(String requested) {
        return "en".equals(requested) || "fa-AF".equals(requested)
                ? requested : "ps";
    }

    /**
     * Accepts only https URLs of at most 4096 characters, with no user info, a default or 443
     * port, and a dotted host. The host must not be numeric, end in a reserved local suffix, or
     * belong to the excluded domains. A malformed URI throws `IllegalArgumentException`, which
     * yields false.
     */
    static boolean safeSource(String value) {
        if (value == null || value.length() > 4096) return false;
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            // Strips a trailing root dot so a fully qualified host meets the same suffix rules.
            String name = host.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
            return name.contains(".") && !name.contains(":")
                    && !name.matches("[0-9.]+")
                    && !name.matches(".*(?:^|\\.)(?:localhost|local|internal|test|invalid)$")
                    && !name.equals("yama.watch")
                    && !name.endsWith(".yama.watch")
                    && !name.endsWith(".chatgpt.site");
        } catch (IllegalArgumentException failure) {
            return false;
        }
    }

    static boolean formatId(String id) {
        return id != null
                && id.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,99}");
    }

    static boolean subtitleId(String id) {
        return id != null
                && id.matches("[A-Za-z0-9_][A-Za-z0-9_-]{0,59}");
    }

    static boolean formatSelector(String selector) {
        if (selector == null) return false;
        // The -1 limit keeps empty parts, so "a+" yields an empty id that fails `formatId`; at
        // most two ids may be joined by '+'.
        String[] ids = selector.split("\\+", -1);
        return ids.length <= 2 && ids.length > 0
                && Arrays.stream(ids).allMatch(DownloadPolicy::formatId);
    }

    static String fileStem(String title) {
        String cleaned = title == null ? ""
                : title.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim();
        return cleaned.isEmpty() ? "Film Hall"
                : cleaned.substring(0, Math.min(cleaned.length(), 100));
    }
}
