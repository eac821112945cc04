/*
 * Turns a title's JSON into a list of playable sources and picks among them by audio language.
 * mediaUrl screens every URL first: it keeps absolute https links and resolves root-relative paths
 * against ORIGIN. choices then builds one entry per distinct URL from the primary stream and the
 * playbackSources array. audioDeclarations entries can override the language of any source id, and
 * audioCode folds language spellings into short codes so that preferredIndex, audioLanguages and
 * qualitySources compare like with like. youtubeId and trailerSource sort a trailer link into the
 * videoUrl or videoEmbedUrl keys that the rest of the code reads.
 */
package watch.yama.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSources {

    /**
     * Root-relative media paths resolve against this origin, so the result always carries its
     * host.
     */
    static final String ORIGIN = "https://www.yama.watch";
    final String sourceId;
    final String url;
    final String label;
    final String language;
    final String quality;
    final String format;
    final boolean aparat;
    final boolean hls;

    NativeSources(
            String sourceId,
            String url,
            String label,
            String language,
            String quality,
            String format,
            boolean aparat,
            boolean hls
    ) {
        this.sourceId = sourceId;
        this.url = url;
        this.label = label;
        this.language = language;
        this.quality = quality;
        this.format = format;
        this.aparat = aparat;
        this.hls = hls;
    }
    /**
     * Returns "" for blank, unparseable or rejected input, so callers test isEmpty() instead of
     * catching. Absolute URLs must be https with a host and no user info. Relative input counts
     * only when it starts with a single slash: "//host/x" has no scheme, so it is not absolute and
     * is rejected here.
     */
    static String mediaUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            URI parsed = URI.create(raw.trim());
            if (parsed.isAbsolute()) {
                if ("https".equalsIgnoreCase(parsed.getScheme())
                        && parsed.getHost() != null
                        && parsed.getRawUserInfo() == null) {
                    return parsed.toASCIIString();
                }
                return "";
            }
            // This checks the untrimmed raw, so leading whitespace before the slash rejects the
            // path even though parsing used the trimmed text.
            if (raw.startsWith("/") && !raw.startsWith("//")) {
                URI url = URI.create(ORIGIN).resolve(parsed);
                return "https".equalsIgnoreCase(url.getScheme())
                        && url.getRawUserInfo() == null
                        ? url.toASCIIString() : "";
            }
        } catch (IllegalArgumentException ignored) {}
        return "";
    }
    /**
     * Keeps the screened URL only when it points at the Aparat host or one of its subdomains, on
     * the default port, with a path ending in suffix (case-insensitive). getHost is non-null here
     * because mediaUrl only returns URLs that have a host.
     */
    static String aparatMedia(String raw, String suffix) {
        String url = mediaUrl(raw);
        if (url.isEmpty()) return "";
        URI parsed = URI.create(url);
        String host = parsed.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("aparat.com") || host.endsWith(".aparat.com"))
                && parsed.getPort() == -1
                && parsed.getPath().toLowerCase(Locale.ROOT).endsWith(suffix)
                ? url : "";
    }
    /**
     * Recognises a proxied Aparat path on the origin's two hosts, on port 443 or the default. For
     * example, "/api/aparat/abc123" resolved by mediaUrl gives "/api/aparat/abc123" back, while a
     * 2-character id or a different host gives "". value must already be parseable, because
     * URI.create throws on bad syntax.
     */
    static String aparatPath(String value) {
        URI url = URI.create(value);
        String path = url.getRawPath();
        return "https".equalsIgnoreCase(url.getScheme())
                && url.getRawUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443)
                && ("www.yama.watch".equalsIgnoreCase(url.getHost())
                || "yama.watch".equalsIgnoreCase(url.getHost()))
                && path != null
                && path.matches("/api/aparat/[a-zA-Z0-9]{3,32}")
                ? path : "";
    }
    /**
     * With this overload the fallback language is the item's own language, and language codes
     * become labels unchanged.
     */
    static List<NativeSources> choices(JSONObject item, boolean live, String primaryLabel) {
        return choices(item, live, primaryLabel, NativeTitles.text(item, "language"),
                language -> language);
    }
    /**
     * Entries are keyed by screened URL in a LinkedHashMap. A playback source with the same URL as
     * an earlier one replaces it in the same position, which keeps the primary entry first. The
     * result is empty when no URL survives mediaUrl.
     */
    static List<NativeSources> choices(JSONObject item, boolean live, String primaryLabel,
            String fallbackLanguage, Function<String, String> languageNamer) {
        LinkedHashMap<String, NativeSources> options = new LinkedHashMap<>();
        String primary = mediaUrl(
                NativeTitles.text(item, live ? "streamUrl" : "videoUrl"));
        if (!primary.isEmpty()) {
            // The primary is flagged as Aparat only if it is a proxied path on the origin.
            boolean aparat = !aparatPath(primary).isEmpty();
            String format = NativeTitles.text(item, "videoFormat");
            String primaryLanguage = NativeTitles.text(item, "language");
            String primaryAudio = effectiveLanguage(item, "primary",
                    primaryLanguage.isEmpty() ? fallbackLanguage : primaryLanguage);
            options.put(primary, new NativeSources("primary", primary, primaryLabel,
                    primaryAudio,
                    NativeTitles.text(item, "quality"), format, aparat,
                    live || "hls".equals(format)));
        }
        // Live items use only the stream URL. Alternatives are ignored for them.
        JSONArray alternatives = live ? null : item.optJSONArray("playbackSources");
        if (alternatives == null) return new ArrayList<>(options.values());
        for (int i = 0; i < alternatives.length(); i++) {
            JSONObject option = alternatives.optJSONObject(i);
            String url = mediaUrl(NativeTitles.text(option, "url"));
            if (url.isEmpty()) continue;
            String id = NativeTitles.text(option, "id");
            // A declaration for this option's id wins over the option's own language field.
            String language = effectiveLanguage(item, id,
                    NativeTitles.text(option, "language"));
            String quality = NativeTitles.text(option, "quality");
            String audio = localizedAudio(language, languageNamer);
            String label;
            if (audio.isEmpty()) label = quality;
            else if (quality.isEmpty()) label = audio;
            else label = audio + " \u00b7 " + quality;
            NativeSources existing = options.get(url);
            String format = NativeTitles.text(option, "format");
            // Once either entry for a URL is marked HLS, the URL stays HLS.
            boolean hls = "hls".equals(format) || existing != null && existing.hls;
            // Blank language or quality on a duplicate URL keeps the earlier entry's value instead
            // of erasing it.
            options.put(url, new NativeSources(id, url, label.isEmpty() ? primaryLabel : label,
                    language.isEmpty() && existing != null ? existing.language : language,
                    quality.isEmpty() && existing != null ? existing.quality : quality, format,
                    !aparatPath(url).isEmpty(), hls));
        }
        return new ArrayList<>(options.values());
    }
    /**
     * Maps known codes, names and escaped non-Latin spellings of a language to one short code
     * after NativeTitles.normalize. Unknown values come back trimmed but otherwise unchanged, and
     * null gives "".
     */
    static String audioCode(String value) {
        if (value == null) return "";
        switch (NativeTitles.normalize(value)) {
            case "fa": case "fas": case "per": case "farsi": case "persian":
            case "\u0641\u0627\u0631\u0633\u06cc":
                return "fa";
            case "fa af": case "prs": case "dari": case "\u062f\u0631\u06cc":
                return "fa-AF";
            case "ps": case "pus": case "pashto": case "\u067e\u0634\u062a\u0648":
            case "\u067e\u069a\u062a\u0648":
                return "ps";
            case "en": case "eng": case "english": case "\u0627\u0646\u06af\u0644\u06cc\u0633\u06cc":
            case "\u0627\u0646\u06ab\u0644\u06cc\u0633\u064a":
                return "en";
            case "tr": case "tur": case "turkish": case "\u062a\u0631\u06a9\u064a":
            case "\u062a\u0631\u06a9\u06cc":
                return "tr";
            case "ar": case "ara": case "arabic": case "\u0639\u0631\u0628\u064a":
            case "\u0639\u0631\u0628\u06cc":
                return "ar";
            case "ur": case "urd": case "urdu": case "\u0627\u0631\u062f\u0648":
                return "ur";
            case "hi": case "hin": case "hindi": case "\u0647\u0646\u062f\u064a":
            case "\u0647\u0646\u062f\u06cc":
                return "hi";
            default:
                return value.trim();
        }
    }
    /**
     * Splits a language list on the listed punctuation or the word "and", then names each part.
     * When the namer returns the code unchanged, as the identity namer does, the original text is
     * shown instead. For example, "Farsi / English" gives "Farsi · English".
     */
    private static String localizedAudio(String languages,
            Function<String, String> languageNamer) {
        StringBuilder labels = new StringBuilder();
        for (String raw : languages.split("(?i)[,\u060c;/|\u00b7+&]|\\band\\b")) {
            if (raw.trim().isEmpty()) continue;
            String code = audioCode(raw);
            String label = languageNamer.apply(code);
            if (labels.length() > 0) labels.append(" \u00b7 ");
            labels.append(label.equals(code) ? raw.trim() : label);
        }
        return labels.toString();
    }
    /**
     * Collects every language declared in audioDeclarations for sourceId, without duplicates and
     * in first-seen order, and joins them with ", ". If sourceId is empty or nothing matches,
     * fallback is returned untouched.
     */
    private static String effectiveLanguage(JSONObject movie, String sourceId,
            String fallback) {
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        for (JSONObject item : NativeTitles.items(
                movie.optJSONArray("audioDeclarations"))) {
            if (!sourceId.isEmpty() && sourceId.equals(NativeTitles.text(item, "sourceId"))) {
                addLanguages(codes, NativeTitles.text(item, "language"));
            }
        }
        if (codes.isEmpty()) return fallback;
        StringBuilder result = new StringBuilder();
        for (String code : codes) {
            if (result.length() > 0) result.append(", ");
            result.append(code);
        }
        return result.toString();
    }
    /**
     * Returns the sourceId of the first declaration whose language has the same code as audio, or
     * "" when none matches.
     */
    private static String declaredSource(JSONObject movie, String audio) {
        String target = audioCode(audio);
        if (target.isEmpty()) return "";
        for (JSONObject item : NativeTitles.items(
                movie.optJSONArray("audioDeclarations"))) {
            if (target.equals(audioCode(NativeTitles.text(item, "language")))) {
                return NativeTitles.text(item, "sourceId");
            }
        }
        return "";
    }
    /**
     * Builds the set of audio codes a title offers. It covers every playback source with a URL and
     * a language, plus the primary language when there is an embed URL or the primary video URL is
     * not already among those sources.
     */
    static Set<String> audioLanguages(JSONObject movie, JSONObject source) {
        LinkedHashSet<String> languages = new LinkedHashSet<>();
        boolean primaryInAudio = false;
        String primaryUrl = NativeTitles.text(source, "videoUrl");
        for (JSONObject item : NativeTitles.items(source.optJSONArray("playbackSources"))) {
            String url = NativeTitles.text(item, "url");
            if (url.isEmpty()) continue;
            String language = effectiveLanguage(source, NativeTitles.text(item, "id"),
                    NativeTitles.text(item, "language"));
            if (language.isEmpty()) continue;
            // The primary URL is counted as covered only when its matching source also has a
            // language.
            primaryInAudio = primaryInAudio || url.equals(primaryUrl);
            addLanguages(languages, language);
        }
        if (!NativeTitles.text(source, "videoEmbedUrl").isEmpty()
                || !primaryUrl.isEmpty() && !primaryInAudio) {
            String primary = NativeTitles.text(source, "language");
            // If the source has no language of its own, the movie's language is used as the
            // fallback.
            addLanguages(languages, effectiveLanguage(source, "primary",
                    primary.isEmpty() ? NativeTitles.text(movie, "language") : primary));
        }
        return languages;
    }
    private static void addLanguages(Set<String> languages, String value) {
        // Splitting on the same separators as localizedAudio lets joined lists such as "fa, en"
        // add each code separately.
        for (String raw : value.split("(?i)[,\u060c;/|\u00b7+&]|\\band\\b")) {
            if (!raw.trim().isEmpty()) languages.add(audioCode(raw));
        }
    }
    /**
     * A declared source for the requested audio takes precedence. If that id is absent from
     * choices, the method falls back to matching by language.
     */
    static int preferredIndex(List<NativeSources> choices, String audio,
            JSONObject movie) {
        String sourceId = declaredSource(movie, audio);
        if (!sourceId.isEmpty()) {
            for (int i = 0; i < choices.size(); i++) {
                if (sourceId.equals(choices.get(i).sourceId)) return i;
            }
        }
        return preferredIndex(choices, audio);
    }
    /**
     * Applies only to titles that have an embed URL and no direct videoUrl. In that case a
     * declaration decides, and otherwise the primary's effective languages are checked for the
     * requested code.
     */
    static boolean prefersEmbeddedPrimary(JSONObject movie, String audio,
            String fallbackLanguage) {
        if (audio.isEmpty()
                || NativeTitles.text(movie, "videoEmbedUrl").isEmpty()
                || !NativeTitles.text(movie, "videoUrl").isEmpty()) return false;

        String sourceId = declaredSource(movie, audio);
        if (!sourceId.isEmpty()) return "primary".equals(sourceId);

        LinkedHashSet<String> languages = new LinkedHashSet<>();
        String primaryLanguage = NativeTitles.text(movie, "language");
        addLanguages(languages, effectiveLanguage(movie, "primary",
                primaryLanguage.isEmpty() ? fallbackLanguage : primaryLanguage));
        return languages.contains(audioCode(audio));
    }
    /**
     * Returns the first choice whose language list contains the requested code, or 0 when audio is
     * blank or nothing matches. Callers therefore always get a valid index for a non-empty list.
     */
    static int preferredIndex(List<NativeSources> choices, String audio) {
        if (audio == null || audio.isEmpty()) return 0;
        String target = audioCode(audio);
        for (int i = 0; i < choices.size(); i++) {
            String language = choices.get(i).language;
            for (String raw : language.split("(?i)[,\u060c;/|\u00b7+&]|\\band\\b")) {
                if (target.equals(audioCode(raw))) return i;
            }
        }
        return 0;
    }
    /**
     * Builds one label per choice and leaves the label blank for choices whose audio differs from
     * the applied choice's audio. applied must index into choices. Blank or "Original" quality
     * shows as fallbackName, and any format other than auto is appended in upper case.
     */
    static List<String> qualitySources(List<NativeSources> choices, int applied,
            String fallbackLanguage, String fallbackName) {
        List<String> labels = new ArrayList<>();
        String selectedAudio = audioCode(choices.get(applied).language.isEmpty()
                ? fallbackLanguage : choices.get(applied).language);
        for (NativeSources choice : choices) {
            String audio = audioCode(choice.language.isEmpty()
                    ? fallbackLanguage : choice.language);
            String label = "";
            if (selectedAudio.equalsIgnoreCase(audio)) {
                label = choice.quality.isEmpty()
                        || choice.quality.equalsIgnoreCase("Original")
                        ? fallbackName : choice.quality;
                if (!choice.format.isEmpty()
                        && !choice.format.equalsIgnoreCase("auto")) {
                    label += " \u00b7 " + choice.format.toUpperCase(Locale.ROOT);
                }
            }
            labels.add(label);
        }
        List<String> result = new ArrayList<>(labels);
        // Repeated non-blank labels get their 1-based position appended. For example, two "720p"
        // entries at indexes 0 and 1 become "720p · 1" and "720p · 2".
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (!label.isEmpty()
                    && Collections.frequency(labels, label) > 1) {
                result.set(i, label + " \u00b7 " + (i + 1));
            }
        }
        return result;
    }
    /**
     * Accepts short links, where the whole path is the id, and the listed YouTube hosts with
     * /embed, /shorts, /live, /v or /watch?v=. The id must be 11 characters from [A-Za-z0-9_-].
     */
    static String youtubeId(String raw) {
        String value = mediaUrl(raw);
        if (value.isEmpty()) return "";
        URI url = URI.create(value);
        String host = url.getHost().toLowerCase(Locale.ROOT)
                .replaceFirst("^www\\.", "");
        String path = url.getPath();
        String id;
        if (host.equals("youtu.be")) {
            id = path.replaceFirst("^/", "");
        } else if (host.matches("(?:m\\.|music\\.)?youtube\\.com|youtube-nocookie\\.com")) {
            if (path.matches("/(?:embed|shorts|live|v)/[^/]+/?")) {
                // For a path such as "/embed/abc", split gives "", "embed" and "abc", so index 2
                // is the id.
                id = path.split("/")[2];
            } else if (path.equals("/watch")) {
                id = queryValue(url, "v");
            } else {
                return "";
            }
        } else {
            return "";
        }
        return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
    }

    /**
     * Returns the first raw, still percent-encoded value whose name matches exactly, or "" when
     * the URL has no query or no match.
     */
    private static String queryValue(URI url, String name) {
        String query = url.getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            }
        }
        return "";
    }
    /**
     * Sorts a trailer link into the same videoUrl and videoEmbedUrl keys that a movie source uses.
     * An unusable link yields an empty object.
     */
    static JSONObject trailerSource(JSONObject movie) {
        JSONObject trailer = new JSONObject();
        String raw = mediaUrl(NativeTitles.text(movie, "trailerUrl"));
        if (raw.isEmpty()) return trailer;
        URI url = URI.create(raw);
        String host = url.getHost().toLowerCase(Locale.ROOT)
                .replaceFirst("^www\\.", "");
        String path = url.getPath();
        try {
            if (!youtubeId(raw).isEmpty()) {
                trailer.put("videoEmbedUrl", raw);
            } else if (host.equals("drive.google.com")) {
                String id;
                if (path.matches("/file/d/[A-Za-z0-9_-]{10,200}(?:/.*)?")) {
                    // "/file/d/ID/view" splits into "", "file", "d", "ID" and so on, so index 3 is
                    // the file id.
                    id = path.split("/")[3];
                } else {
                    id = queryValue(url, "id");
                }
                if (id.matches("[A-Za-z0-9_-]{10,200}")) {
                    trailer.put("videoUrl", "/api/drive/" + id);
                    trailer.put("videoEmbedUrl", "https://drive.google.com/file/d/"
                            + id + "/preview");
                }
            } else if (host.matches("(?:m\\.)?aparat\\.com")
                    && path.matches("/v/[A-Za-z0-9]{3,32}/?")) {
                trailer.put("videoUrl", "/api/aparat/" + path.split("/")[2]);
            } else if (host.matches("t\\.me|telegram\\.(?:me|dog)")) {
                // A "/s/" prefix is dropped, so "/s/chan/5" becomes "/chan/5" before the embed
                // query is added.
                trailer.put("videoEmbedUrl", "https://t.me"
                        + path.replaceFirst("^/s/", "/") + "?embed=1&mode=tme&dark=1");
            } else {
                // Any other screened https or origin link is treated as a direct video.
                trailer.put("videoUrl", raw);
            }
        } catch (JSONException error) {
            // The checked JSONException is rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(error);
        }
        return trailer;
    }
}
