/*
 * Finds, for the episode now playing, the playable episode just before it and up to three after
 * it, preferring episodes that carry the chosen audio language. Everything is computed once in the
 * constructor from the title's ordered episodes, and callers then read the fields or next().
 */
package watch.yama.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class NativeEpisodeQueue {
    final List<JSONObject> upcoming = new ArrayList<>(3);
    JSONObject previous;
    boolean laterInOtherAudio;

    NativeEpisodeQueue(JSONObject movie, JSONObject current, String audioLanguage) {
        // With no current episode or an unreleased title, the list stays empty, previous stays
        // null and the flag stays false.
        if (current == null || !NativeTitles.released(movie)) return;
        String currentId = NativeTitles.text(current, "id");
        String language = NativeSources.audioCode(audioLanguage);
        List<JSONObject> ordered = NativeTitles.orderedEpisodes(movie);
        List<JSONObject> later = new ArrayList<>(3);
        boolean available = false;
        boolean after = false;
        JSONObject priorAny = null;
        JSONObject priorInAudio = null;
        for (JSONObject episode : ordered) {
            if (!NativeTitles.playable(episode)) continue;
            // An empty language code makes every episode match.
            boolean inAudio = language.isEmpty() || NativeSources.audioLanguages(movie, episode).contains(language);
            available |= inAudio;
            if (NativeTitles.text(episode, "id").equals(currentId)) {
                after = true;
                // Set when the current id is met, so it is the last matching playable episode
                // ordered before it.
                previous = priorInAudio;
            } else if (after) {
                if (later.size() < 3) later.add(episode);
                if (inAudio && upcoming.size() < 3) upcoming.add(episode);
            } else {
                priorAny = episode;
                if (inAudio) priorInAudio = episode;
            }
        }
        // No episode has the preferred audio: ignore the language filter.
        if (!available && after) {
            previous = priorAny;
            upcoming.addAll(later);
        }
        // True only when later episodes exist but none of them has the chosen audio.
        laterInOtherAudio = upcoming.isEmpty() && !later.isEmpty();
    }

    JSONObject next() { return upcoming.isEmpty() ? null : upcoming.get(0); }
}
