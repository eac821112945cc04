package watch.yama.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a source offers for download, read from `yt-dlp --dump-single-json`: its formats, audio
 * languages and subtitles. yt-dlp's conventions hold: a null codec is unknown, "none" is absent,
 * and direct files carry no height. Video goes into mp4 or mkv, the containers DownloadJob allows.
 */
final class DownloadCatalog {
    static final class Subtitle {
        final String language;
        final boolean automatic;

        Subtitle(String language, boolean automatic) {
            this.language = language;
            this.automatic = automatic;
        }

        @Override
        public String toString() {
            return automatic ? language + " (auto)" : language;
        }
    }

    private static final class Format {
        final String id, ext, language;
        final boolean video, audio;
        final int height;
        final double rate;

        Format(JSONObject format) {
            id = NativeTitles.text(format, "format_id");
            ext = NativeTitles.text(format, "ext");
            language = NativeTitles.text(format, "language");
            video = !"none".equals(NativeTitles.text(format, "vcodec"));
            audio = !"none".equals(NativeTitles.text(format, "acodec"));
            height = Math.max(0, format.optInt("height"));
            rate = format.optDouble("tbr", 0);
        }

        boolean fits(String container) {
            // mkv takes any stream; mp4 only what yt-dlp already delivers as mp4.
            return "mkv".equals(container) || "mp4".equals(ext);
        }
    }

    final List<Subtitle> subtitles = new ArrayList<>();
    final String thumbnail;
    private final List<Format> formats = new ArrayList<>();

    DownloadCatalog(JSONObject info) {
        thumbnail = NativeTitles.text(info, "thumbnail");
        JSONArray list = info.optJSONArray("formats");
        // A single-format source may come without a formats array.
        if (list == null && info.has("format_id")) list = new JSONArray().put(info);
        for (JSONObject item : NativeTitles.items(list)) {
            Format format = new Format(item);
            if (DownloadPolicy.formatId(format.id) && (format.video || format.audio)) formats.add(format);
        }
        addSubtitles(info.optJSONObject("subtitles"), false);
        addSubtitles(info.optJSONObject("automatic_captions"), true);
    }

    private void addSubtitles(JSONObject tracks, boolean automatic) {
        if (tracks == null) return;
        for (Iterator<String> keys = tracks.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (DownloadPolicy.subtitleId(id)) subtitles.add(new Subtitle(id, automatic));
        }
    }

    List<String> containers() {
        List<String> out = new ArrayList<>();
        for (String container : new String[] {"mp4", "mkv"}) {
            for (Format format : formats) {
                if (format.video && format.fits(container)) {
                    out.add(container);
                    break;
                }
            }
        }
        return out;
    }

    boolean hasAudio() {
        for (Format format : formats) if (format.audio) return true;
        return false;
    }

    /** Every audio language offered, "" for the default track; never empty. */
    List<String> languages() {
        return languages(null, true);
    }

    List<String> languages(String container, boolean audioOnly) {
        List<String> out = new ArrayList<>();
        for (Format format : formats) {
            if (format.audio && !out.contains(format.language)
                    && (audioOnly || deliverable(format, container))) out.add(format.language);
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    /** Whether this audio can come with video in the container: muxed, or merged onto video. */
    private boolean deliverable(Format audio, String container) {
        for (Format format : formats) {
            if (format.video && format.fits(container) && (format == audio || !format.audio)) return true;
        }
        return false;
    }

    /** Distinct heights, tallest first, that the container offers with this audio; 0 is unknown. */
    List<Integer> heights(String container, String audioLanguage) {
        List<Integer> out = new ArrayList<>();
        for (Format format : formats) {
            if (format.video && format.fits(container) && !out.contains(format.height)
                    && pick(false, container, format.height, audioLanguage) != null) {
                out.add(format.height);
            }
        }
        out.sort((a, b) -> Integer.compare(b, a));
        return out;
    }

    /** One or two concrete format ids joined by "+"; throws when nothing matches. */
    String select(boolean audioOnly, String container, int height, String language) {
        String selector = pick(audioOnly, container, height, language);
        if (selector == null || !DownloadPolicy.formatSelector(selector)) {
            throw new IllegalArgumentException("No format matches");
        }
        return selector;
    }

    private String pick(boolean audioOnly, String container, int height, String language) {
        Format bestAudio = null, bestMuxed = null, bestVideo = null;
        boolean anyAudio = hasAudio();
        for (Format format : formats) {
            boolean spoken = format.audio && format.language.equals(language);
            if (spoken && !format.video && better(format, bestAudio)) bestAudio = format;
            if (!format.video || !format.fits(container) || format.height != height) continue;
            if (spoken && better(format, bestMuxed)) bestMuxed = format;
            if (!format.audio && better(format, bestVideo)) bestVideo = format;
        }
        if (audioOnly) {
            // Audio is extracted from a muxed file when there is no separate audio stream.
            Format source = bestAudio != null ? bestAudio : bestAudioIn(language);
            return source == null ? null : source.id;
        }
        if (bestMuxed != null) return bestMuxed.id;
        if (bestVideo != null && bestAudio != null) return bestVideo.id + "+" + bestAudio.id;
        // A source without any audio is saved as video only.
        return bestVideo != null && !anyAudio ? bestVideo.id : null;
    }

    private Format bestAudioIn(String language) {
        Format best = null;
        for (Format format : formats) {
            if (format.audio && format.language.equals(language) && better(format, best)) best = format;
        }
        return best;
    }

    private static boolean better(Format candidate, Format current) {
        return current == null || candidate.rate > current.rate;
    }
}
