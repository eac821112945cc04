/*
 * Builds track-choice menus for an ExoPlayer. It collects the supported tracks of one type from
 * the current Tracks and turns each Format into a readable name. It then appends entries to a
 * labels list and an actions list whose positions always match. The first entry of each type is
 * Off for text or Auto otherwise, and it clears overrides; every later entry pins one track with a
 * TrackSelectionOverride. The marked entry starts with CHECK, and the combined menu re-prefixes
 * each label with its category while keeping that mark in front. currentQuality reads the same
 * overrides and the rendered video size to name what is playing.
 */
package watch.yama.app;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class NativeMediaTracks {
    /**
     * A label that matches this whole pattern, ignoring case, is dropped as generic: one of a
     * fixed set of words, optionally followed by separators and digits, such as "Audio 2" or
     * "track_3".
     */
    private static final Pattern GENERIC = Pattern.compile("(audio|video|subtitles?|captions?|cc|unknown|und|undefined|track|default|\u063a\u0696|\u0635\u062f\u0627|\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633|\u0641\u0631\u0639\u064a \u0644\u06cc\u06a9\u0646\u06d0)([ _-]*\\d+)?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Prefix that marks the selected entry; the combined menu strips it, inserts the category and
     * puts it back at the front.
     */
    private static final String CHECK = "✓  ";

    private NativeMediaTracks() {
    }

    /**
     * Returns true when there is a choice worth showing: any supported text track, or at least two
     * supported audio tracks across all groups. Video is ignored, and empty Tracks give false.
     */
    static boolean hasLanguages(Tracks tracks) {
        int audio = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                if (group.getType() == C.TRACK_TYPE_TEXT) return true;
                // The audio count runs over every group, and the pre-increment makes the second
                // supported audio track return true.
                if (group.getType() == C.TRACK_TYPE_AUDIO && ++audio > 1) return true;
            }
        }
        return false;
    }

    /**
     * Builds one menu covering audio, then video if includeQuality, then text. Actions go straight
     * into the shared list while labels pass through a scratch list first, so the two lists stay
     * index-aligned.
     */
    static void append(NativeHomeActivity host, ExoPlayer player, boolean includeQuality,
                       List<String> labels, List<Runnable> actions) {
        for (int type : new int[]{C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT}) {
            if (type == C.TRACK_TYPE_VIDEO && !includeQuality) continue;
            // A fresh list per type lets each label be rewritten with its category before it
            // reaches labels.
            List<String> selected = new ArrayList<>();
            append(host, player, type, selected, actions);
            String category = type == C.TRACK_TYPE_AUDIO
                    ? host.tr("\u063a\u0696", "\u0635\u062f\u0627", "Audio")
                    : type == C.TRACK_TYPE_VIDEO
                    ? host.tr("\u06a9\u06cc\u0641\u06cc\u062a", "\u06a9\u06cc\u0641\u06cc\u062a", "Quality")
                    : host.tr("\u0641\u0631\u0639\u064a \u0644\u06cc\u06a9\u0646\u06d0", "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633", "Subtitles");
            for (String label : selected) {
                // For example, "✓  English" becomes "✓  " + category + " · English", so the check
                // stays first.
                boolean current = label.startsWith(CHECK);
                String value = current ? label.substring(CHECK.length()) : label;
                labels.add((current ? CHECK : "") + category + " · " + value);
            }
        }
    }

    /**
     * Same as the full overload, with no audio-preference callback.
     */
    static void append(NativeHomeActivity host, ExoPlayer player, int type,
                       List<String> labels, List<Runnable> actions) {
        append(host, player, type, labels, actions, null);
    }

    /**
     * Appends one Auto/Off entry and then one entry per track, each paired with its action. It
     * adds nothing when no track qualifies, or when audio or video has a single track, because
     * there is nothing to choose.
     */
    static void append(NativeHomeActivity host, ExoPlayer player, int type,
                       List<String> labels, List<Runnable> actions, Consumer<String> audioPreference) {
        List<Track> tracks = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                // A video track with neither height nor bitrate has an empty label, so it is left
                // out of the menu.
                if (type != C.TRACK_TYPE_VIDEO || !videoLabel(format).isEmpty()) tracks.add(new Track(group, index, format));
            }
        }
        // Subtitles are listed even with a single track so they can be turned off.
        boolean optional = type == C.TRACK_TYPE_TEXT;
        if (tracks.isEmpty() || (!optional && tracks.size() == 1)) return;
        // Video is listed tallest first, for example 1080p, 720p, 480p. Other types keep group
        // order.
        if (type == C.TRACK_TYPE_VIDEO) tracks.sort(Comparator.comparingInt((Track track) -> track.format.height).reversed());

        // Language names and numbers follow host.language(). Grouping is off, so large numbers
        // print without separators.
        Locale locale = Locale.forLanguageTag(host.language());
        NumberFormat numbers = NumberFormat.getIntegerInstance(locale);
        numbers.setGroupingUsed(false);
        // active stays -1 when no track is marked, which puts the check on the Auto/Off entry.
        // Only the first marked track counts.
        int active = -1;
        // A first pass fills nameCounts so the second pass knows which names repeat before it
        // writes any label.
        Map<String, Integer> nameCounts = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (int index = 0; index < tracks.size(); index++) {
            Track item = tracks.get(index);
            // Track numbers are 1-based positions in this possibly sorted list, not indices within
            // a group.
            String name = trackLabel(host, item.format, type, locale, numbers, index + 1);
            names.add(name);
            nameCounts.put(name, nameCounts.getOrDefault(name, 0) + 1);
            TrackSelectionOverride override = player.getTrackSelectionParameters().overrides.get(item.group.getMediaTrackGroup());
            // Text tracks report their actual selection; other types are checked only when overridden.
            boolean selected = optional
                    ? item.group.isTrackSelected(item.index)
                    : override != null && override.trackIndices.contains(item.index);
            if (selected && active == -1) active = index;
        }
        labels.add((active == -1 ? CHECK : "") + (optional ? host.tr("\u0628\u0646\u062f", "\u062e\u0627\u0645\u0648\u0634", "Off") : host.tr("\u0627\u0648\u062a\u0648\u0645\u0627\u062a", "\u062e\u0648\u062f\u06a9\u0627\u0631", "Auto")));
        // For text, this clears overrides and disables the type (Off). For audio and video, it
        // clears overrides and re-enables the type, which leaves the choice to the track selector
        // (Auto).
        actions.add(() -> player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, optional).build()));
        for (int index = 0; index < tracks.size(); index++) {
            Track item = tracks.get(index);
            String label = names.get(index);
            // Duplicate names get the video bitrate and the track number appended.
            if (nameCounts.get(label) > 1) {
                // The height check keeps a bitrate-only video label, which already ends in kbps,
                // from repeating the value.
                if (type == C.TRACK_TYPE_VIDEO && item.format.height > 0 && item.format.bitrate > 0) {
                    label += " · " + Math.round(item.format.bitrate / 1_000f) + " kbps";
                }
                label += " · " + trackNumber(host, numbers, index + 1);
            }
            labels.add((index == active ? CHECK : "") + label);
            actions.add(() -> {
                // Choosing a track re-enables its type, undoing Off, and replaces any override for
                // this type with one that pins exactly this track.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(new TrackSelectionOverride(item.group.getMediaTrackGroup(), item.index)).build());
                // Only audio choices report their language, and only when a callback was given and
                // the format carries a language.
                if (type == C.TRACK_TYPE_AUDIO && audioPreference != null && item.format.language != null)
                    audioPreference.accept(item.format.language);
            });
        }
    }

    /** Names the locked video track, the playing quality, or Auto with the current height. */
    static String currentQuality(NativeHomeActivity host, ExoPlayer player, boolean groupAdaptive, String originalLabel) {
        // Counts the supported video tracks that have a label. A single-track override on the
        // track being scanned returns that track's label at once.
        int profiles = 0;
        String singleProfile = "";
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            TrackSelectionOverride override = player.getTrackSelectionParameters().overrides.get(group.getMediaTrackGroup());
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                String candidate = videoLabel(group.getTrackFormat(index));
                if (candidate.isEmpty()) continue;
                if (override != null && override.trackIndices.size() == 1 && override.trackIndices.contains(index)) return candidate;
                profiles++;
                singleProfile = candidate;
            }
        }
        // The rendered height wins, so a 720-pixel surface gives "720p". Otherwise the label of
        // the current video format is used, when there is one.
        String current = player.getVideoSize().height > 0 ? player.getVideoSize().height + "p" : "";
        if (current.isEmpty() && player.getVideoFormat() != null) current = videoLabel(player.getVideoFormat());
        // With exactly one profile nothing can switch, so the playing size, or else that profile's
        // label, is shown without Auto.
        if (profiles == 1) {
            return current.isEmpty() ? singleProfile : current;
        }
        // This is reached only with zero profiles. An empty original label, or "Original" in any
        // case, is replaced by host.tr text.
        if (!groupAdaptive && profiles <= 1) return current.isEmpty()
                ? (originalLabel.isEmpty() || originalLabel.equalsIgnoreCase("Original") ? host.tr("\u0627\u0635\u0644\u064a \u06a9\u06cc\u0641\u06cc\u062a", "\u06a9\u06cc\u0641\u06cc\u062a \u0627\u0635\u0644\u06cc", "Original quality") : originalLabel)
                : current;
        // Otherwise the result is Auto, with the playing height appended when known, such as Auto
        // + " · 720p".
        String auto = host.tr("\u0627\u0648\u062a\u0648\u0645\u0627\u062a", "\u062e\u0648\u062f\u06a9\u0627\u0631", "Auto");
        return current.isEmpty() ? auto : auto + " · " + current;
    }

    /**
     * Height wins over bitrate: 1080 gives "1080p". With height 0 and 2,499,600 bps,
     * Math.round(2499.6) gives "2500 kbps". With neither, the result is "", which callers treat as
     * unusable.
     */
    private static String videoLabel(Format format) {
        return format.height > 0 ? format.height + "p" : format.bitrate > 0 ? Math.round(format.bitrate / 1_000f) + " kbps" : "";
    }

    /**
     * For audio and text, the name combines the language's display name with the format's own
     * label. The label is dropped when it is generic or only repeats the language, the track
     * number is the fallback, and audio gets its roles and channels appended.
     */
    private static String trackLabel(NativeHomeActivity host, Format format, int type, Locale locale, NumberFormat numbers, int index) {
        if (type == C.TRACK_TYPE_VIDEO) return videoLabel(format);
        String explicit = format.label == null ? "" : format.label.trim();
        // Generic names such as "Audio 2" add nothing beyond the track number.
        if (GENERIC.matcher(explicit).matches()) explicit = "";
        // Underscores become hyphens so a tag like "pt_BR" parses as BCP 47. An empty or "und"
        // language yields no name.
        String tag = format.language == null ? "" : format.language.trim().replace('_', '-');
        Locale parsed = Locale.forLanguageTag(tag);
        // The display name is in the app locale; for example, tag "de" under an English locale
        // gives "German".
        String language = parsed.getLanguage().isEmpty() || "und".equalsIgnoreCase(parsed.getLanguage())
                ? "" : parsed.getDisplayName(locale);
        // A name identical to its ISO code can be replaced by the same name in the
        // active app locale without losing information.
        if (!language.isEmpty() && !explicit.isEmpty() && (explicit.equalsIgnoreCase(language)
                || explicit.equalsIgnoreCase(tag) || explicit.equalsIgnoreCase(parsed.getDisplayName(parsed))
                || explicit.equalsIgnoreCase(parsed.getDisplayName(Locale.ENGLISH)))) explicit = "";
        // For example, language "English" with label "Director's cut" gives "English · Director's
        // cut", while a label of "en" or "English" leaves just "English".
        String label = language.isEmpty() ? explicit : explicit.isEmpty() ? language : language + " · " + explicit;
        if (label.isEmpty()) label = trackNumber(host, numbers, index);
        if (type == C.TRACK_TYPE_AUDIO) {
            if ((format.roleFlags & C.ROLE_FLAG_COMMENTARY) != 0) label += " · " + host.tr("\u062a\u0628\u0635\u0631\u0647", "\u062a\u0641\u0633\u06cc\u0631", "Commentary");
            if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) label += " · " + host.tr("\u063a\u0696\u06cc\u0632\u0647 \u062a\u0634\u0631\u06cc\u062d", "\u062a\u0648\u0636\u06cc\u062d \u0635\u0648\u062a\u06cc", "Audio description");
            // Two channels are named Stereo. Any other positive count prints as a number plus
            // host.tr's unit text, for example 6 for 5.1 audio.
            if (format.channelCount == 2) label += " · " + host.tr("\u0633\u067c\u06d0\u0631\u06cc\u0648", "\u0627\u0633\u062a\u0631\u06cc\u0648", "Stereo");
            else if (format.channelCount > 0) label += " · " + numbers.format(format.channelCount) + " " + host.tr("\u0686\u06cc\u0646\u0644", "\u06a9\u0627\u0646\u0627\u0644", "ch");
        }
        return label;
    }

    private static String trackNumber(NativeHomeActivity host, NumberFormat numbers, int index) {
        return host.tr("\u067c\u0631\u06cc\u06a9", "\u062a\u0631\u06a9", "Track") + " " + numbers.format(index);
    }

    /**
     * Holds a group and a position within it, so an action can build its override after the list
     * has been sorted.
     */
    private static final class Track {
        final Tracks.Group group;
        final int index;
        final Format format;

        Track(Tracks.Group group, int index, Format format) {
            this.group = group;
            this.index = index;
            this.format = format;
        }
    }
}
