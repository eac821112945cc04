/*
 * Derives display text, episode order, release and playability checks, and search keys from title
 * records held as org.json objects. Episodes are sorted by season, sort order and number, and
 * watchInSeason walks that order using playable, which itself requires released. Search runs text
 * through normalize, collects names with searchNames and scores them with titleRank, while
 * searchable joins names and metadata into one normalized string for broader matching. Every
 * method is static and keeps no state, so calls may come in any order.
 */
package watch.yama.app;

import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stateless title rules used by the native browser, player, and search adapter. */
final class NativeTitles {
  private NativeTitles() {}

  static String text(JSONObject object, String key) {
    // The isNull test catches both a missing key and an explicit JSON null before optString runs,
    // so callers only ever test isEmpty.
    return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
  }

  static List<JSONObject> items(JSONArray array) {
    // Collections.emptyList cannot be modified, so callers must copy this result before adding to
    // it.
    if (array == null) return Collections.emptyList();
    // Entries that are not objects are skipped, so a mixed array yields only its objects.
    List<JSONObject> out = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null) out.add(item);
    }
    return out;
  }

  static List<JSONObject> orderedEpisodes(JSONObject t) {
    List<JSONObject> episodes = items(t.optJSONArray("episodes"));
    // A missing season defaults to 1, sortOrder to 0 and episodeNumber to 1; e.g. season 1 episode
    // 3 sorts before season 2 episode 1. List.sort is stable, so full ties keep their array order.
    episodes.sort(
        Comparator.comparingInt((JSONObject e) -> e.optInt("seasonNumber", 1))
            .thenComparingInt(e -> e.optInt("sortOrder", 0))
            .thenComparingInt(e -> e.optInt("episodeNumber", 1)));
    return episodes;
  }

  /** Watch one season by default: the viewer's resume point if present and playable, otherwise its first playable episode. */
  static JSONObject watchInSeason(List<JSONObject> orderedEpisodes, JSONObject resumeEpisode) {
    // contains relies on JSONObject's equals, which is identity, so the resume object must be the
    // same instance taken from this list. If nothing is playable the result is null.
    if (resumeEpisode != null && orderedEpisodes.contains(resumeEpisode) && playable(resumeEpisode)) return resumeEpisode;
    for (JSONObject episode : orderedEpisodes) if (playable(episode)) return episode;
    return null;
  }

  static boolean series(JSONObject t) { return "series".equals(text(t, "contentType")); }

  static String localized(JSONObject t, String field, String locale) {
    // Translations are consulted for every field except title, and for title only when the locale
    // is "en"; e.g. field "title" with locale "ps" goes straight to the top-level value. An empty
    // translation falls back to the top-level value.
    if (!"title".equals(field) || "en".equals(locale)) {
      JSONObject translations = t.optJSONObject("translations");
      String value = text(translations == null ? null : translations.optJSONObject(locale), field);
      if (!value.isEmpty()) return value;
    }
    return text(t, field);
  }

  static boolean released(JSONObject t) {
    if (t == null) return false;
    String raw = text(t, "releaseDate");
    // A title without a release date counts as released.
    if (raw.isEmpty()) return true;
    // Rewrites a trailing "Z" to "+0000" and "+04:30" to "+0430" so the Z pattern letter can parse
    // the offset.
    raw = raw.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
    // Formats are tried in order, each in UTC and non-lenient; a date-only value means midnight
    // UTC.
    for (String pattern : new String[] {"yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(raw, position);
      // The whole string must be consumed, so trailing text makes that pattern fail and moves on
      // to the next one.
      if (date != null && position.getIndex() == raw.length()) return date.getTime() <= System.currentTimeMillis();
    }
    // A date that matches no pattern counts as unreleased, so the title stays hidden.
    return false;
  }

  static boolean playable(JSONObject t) {
    if (!released(t)) return false;
    if (!text(t, "videoUrl").isEmpty() || !text(t, "videoEmbedUrl").isEmpty()) return true;
    // Any playback source with a non-empty url is enough.
    for (JSONObject source : items(t.optJSONArray("playbackSources"))) if (!text(source, "url").isEmpty()) return true;
    return false;
  }

  static long durationMillis(String text) {
    // Adds up every number-and-unit pair; e.g. "1h 30m" gives 3600 + 1800 = 5400 s, which is
    // 5,400,000 ms. Text with no pairs gives 0.
    Matcher m = Pattern.compile("(\\d{1,5})\\s*([hms])", Pattern.CASE_INSENSITIVE).matcher(text);
    long seconds = 0;
    while (m.find()) {
      long n = Long.parseLong(m.group(1));
      String u = m.group(2).toLowerCase(Locale.ROOT);
      seconds += n * ("h".equals(u) ? 3600 : "m".equals(u) ? 60 : 1);
    }
    return seconds * 1000;
  }

  static String normalize(String raw) {
    // NFKD splits accented letters into a base letter plus marks, which the \p{M} step then
    // removes. Three letter code points are mapped onto shared forms, one is deleted, and the
    // zero-width non-joiner becomes a space. Runs of punctuation and whitespace collapse into one
    // space; e.g. "Café-Noir!" becomes "cafe noir".
    String s = Normalizer.normalize(raw, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT)
        .replaceAll("\\p{M}+", "")
        .replace('\u064a', '\u06cc').replace('\u0649', '\u06cc').replace('\u0643', '\u06a9')
        .replace("\u0640", "").replace('\u200c', ' ').replaceAll("[\\p{P}\\s]+", " ").trim();
    StringBuilder out = new StringBuilder(s.length());
    // Rewrites any Unicode decimal digit as its ASCII digit, so digits from other scripts match
    // typed ASCII ones.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int d = Character.digit(c, 10);
      out.append(d < 0 ? c : (char) ('0' + d));
    }
    return out.toString();
  }

  static List<String> searchNames(JSONObject title) {
    // The set removes duplicate normalized names and keeps them in priority order; all blank
    // entries collapse into a single "", which is then removed.
    LinkedHashSet<String> values = new LinkedHashSet<>();
    values.add(normalize(text(title, "title")));
    values.add(normalize(text(title, "originalTitle")));
    values.add(normalize(text(title, "englishTitle")));
    values.add(normalize(text(title.optJSONObject("canonicalDetails"), "title")));
    JSONObject translations = title.optJSONObject("translations");
    if (translations != null) for (String locale : new String[] {"ps", "fa-AF", "en"}) values.add(normalize(text(translations.optJSONObject(locale), "title")));
    values.remove("");
    return new ArrayList<>(values);
  }

  static int titleRank(List<String> names, String query) {
    // Returns 3 at the first exact match, otherwise 2 if any name starts with the query, otherwise
    // 1 if any name contains it, otherwise 0. The query must already be normalized.
    int rank = 0;
    for (String name : names) {
      if (name.equals(query)) return 3;
      if (name.startsWith(query)) rank = 2;
      else if (rank == 0 && name.contains(query)) rank = 1;
    }
    return rank;
  }

  static String searchable(JSONObject title) {
    return searchable(title, searchNames(title));
  }

  /**
   * Takes names the caller has already computed so searchNames need not run twice. The final
   * normalize also trims the leading space added by the first append.
   */
  static String searchable(JSONObject title, List<String> precomputedNames) {
    StringBuilder all = new StringBuilder();
    for (String value : precomputedNames) all.append(' ').append(value);
    for (String key : new String[] {"category", "year", "language", "director"}) all.append(' ').append(text(title, key));
    for (String key : new String[] {"cast", "tags", "secondaryGenres"}) {
      JSONArray array = title.optJSONArray(key);
      if (array != null) for (int i = 0; i < array.length(); i++) all.append(' ').append(array.optString(i));
    }
    return normalize(all.toString());
  }

  static List<String> castNames(JSONObject title, String locale) {
    List<String> out = new ArrayList<>();
    // Prefers the structured cast under catalogueMetadata, reading the field named by the locale
    // itself, or originalName for "en", and falling back to originalName. The top-level cast array
    // is used only when that yields no names.
    for (JSONObject member : items(title.optJSONObject("catalogueMetadata") == null ? null : title.optJSONObject("catalogueMetadata").optJSONArray("cast"))) {
      String name = text(member, "en".equals(locale) ? "originalName" : locale);
      if (name.isEmpty()) name = text(member, "originalName");
      if (!name.isEmpty()) out.add(name);
    }
    if (out.isEmpty()) {
      JSONArray names = title.optJSONArray("cast");
      for (int i = 0; names != null && i < names.length(); i++) {
        String name = names.optString(i, "").trim();
        if (!name.isEmpty()) out.add(name);
      }
    }
    return out;
  }

}
