/*
 * Keeps a viewer's saved list, playback progress, resume points and watch history in
 * SharedPreferences, with one store per account id and a separate guest store, and syncs the
 * account store with the server endpoint. Each record lives under a "value:" key. In an account
 * scope every local change also stamps a "pending:" key with a fresh UUID, and "version:" keys
 * hold the last server version seen. sync pulls server pages at most once a minute and then pushes
 * pending mutations in batches. Every request captures epoch, and account switches or close bump
 * it so late callbacks are dropped.
 */
package watch.yama.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local library state (My List, progress, history) kept per account and synced with the server. */
final class NativeLibrary {
    private static final String PREFIX = "yama-cinema:";
    private static final String LIST = PREFIX + "my-list";
    private static final String ENDPOINT = "/api/viewer/sync";
    private static final String VALUE = "value:";
    private static final String VERSION = "version:";
    private static final String PENDING = "pending:";
    private static final String IMPORTED = "imported-pre-native-guest-storage";
    /**
     * Ids are 1 to 128 letters, digits, underscores or hyphens; id() turns anything else into the
     * empty string, which callers treat as no item.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Together with LIST, these are the only record keys validKey accepts, so imported and server
     * data cannot introduce other keys into the store.
     */
    private static final Pattern RECORD = Pattern.compile(PREFIX
            + "(progress|series-last|progress-duration|progress-label|watch-history|resume):[A-Za-z0-9_-]{1,128}");
    /**
     * Also reused as the back-off delay after a failed request.
     */
    private static final long PULL_INTERVAL_MS = 60_000L;

    private final NativeHomeActivity host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels any queued sync before a new one is
     * posted.
     */
    private final Runnable scheduled = this::sync;
    private SharedPreferences data;
    private String scope = "";
    /**
     * busy marks a running pull/push chain so sync does not start a second one; foreground decides
     * whether periodic pulls are scheduled.
     */
    private boolean busy, foreground;
    /**
     * Incremented on every account switch and on close; async callbacks compare their captured
     * value to this one and ignore results from an earlier scope.
     */
    private int epoch;
    private Runnable listener;
    private NativeGuestImport legacyImport;
    /**
     * elapsedRealtime of the last completed pull; 0 means no pull yet, which forces sync to pull.
     */
    private long lastPull;
    /**
     * elapsedRealtime before which no request starts; queue delays every sync until at least this
     * moment.
     */
    private long retryAfter;

    NativeLibrary(NativeHomeActivity host) {
        this.host = host;
        // Starts in the guest store with an empty scope until account() switches it.
        data = storage("");
    }

    /**
     * An empty id selects the guest file; any other id gets its own file, so accounts never read
     * each other's records.
     */
    private SharedPreferences storage(String userId) {
        return host.getSharedPreferences(
                userId.isEmpty() ? "yama.library.guest" : "yama.library.user." + userId, 0);
    }

    int epoch() { return epoch; }

    void onChange(Runnable value) { listener = value; }

    /**
     * Entering the foreground syncs at once, which does nothing in guest scope; leaving only
     * cancels the queued sync, not a request already in flight.
     */
    void setForeground(boolean value) {
        foreground = value;
        if (value) sync();
        else { handler.removeCallbacks(scheduled); }
    }

    /**
     * Waits until one interval after the last pull: if the last pull was 45 s ago the delay is
     * 15000 ms, and an overdue pull gets 0. queue may stretch this to retryAfter.
     */
    private void scheduleNextPull() {
        if (!foreground) return;
        queue(Math.max(0, lastPull + PULL_INTERVAL_MS - SystemClock.elapsedRealtime()));
    }

    /**
     * Bumping epoch makes callbacks of in-flight requests stale, and the empty scope stops queue
     * and sync from scheduling anything.
     */
    void close() {
        epoch++;
        busy = false;
        scope = "";
        handler.removeCallbacks(scheduled);
        listener = null;
        if (legacyImport != null) legacyImport.cancel();
    }

    void account(JSONObject user) { account(user, false); }

    /**
     * The same scope only re-syncs. Otherwise the store is swapped and all sync state is reset
     * before the first sync of the new scope.
     */
    void account(JSONObject user, boolean guestMayBecomeAccountCache) {
        String next = id(user);
        if (next.equals(scope)) {
            if (!next.isEmpty()) sync();
            return;
        }
        // Guest data moves only on a switch from guest to a signed-in account, and only when the
        // caller allows it.
        boolean transferGuest = guestMayBecomeAccountCache && scope.isEmpty() && !next.isEmpty();
        // Keeps the guest store, because data is replaced a few lines below.
        SharedPreferences guest = data;
        // The epoch changes before the store is swapped, so responses meant for the previous scope
        // fail current() instead of writing into the new store.
        epoch++;
        if (legacyImport != null) legacyImport.cancel();
        scope = next;
        data = storage(scope);
        busy = false;
        retryAfter = 0;
        lastPull = 0;
        handler.removeCallbacks(scheduled);
        if (transferGuest) {
            // scope is already the account here, so write() gives every transferred value a
            // pending marker and the sync at the end pushes it to the server.
            SharedPreferences.Editor target = data.edit();
            SharedPreferences.Editor source = guest.edit();
            for (Map.Entry<String, ?> item : guest.getAll().entrySet()) {
                String storedKey = item.getKey();
                // Only string "value:" entries are moved; any other entry, such as the import
                // flag, stays in the guest store.
                if (!storedKey.startsWith(VALUE) || !(item.getValue() instanceof String rawValue)) continue;
                String record = storedKey.substring(VALUE.length());
                // Keys that fail validKey are skipped before removal and so remain in the guest
                // store.
                if (!validKey(record)) continue;
                // Guest values only fill keys the account store knows nothing about.
                if (!data.contains(storedKey) && !data.contains(VERSION + record)
                        && !data.contains(PENDING + record))
                    write(target, record, rawValue);
                // The guest copy is removed even when the account already had the key, so the
                // account value wins and the guest value is dropped.
                source.remove(storedKey);
            }
            // Guest values are dropped only once the account copy is committed.
            if (target.commit()) source.apply();
        }
        // For a switch to guest this returns at once, because sync needs a non-empty scope.
        sync();
    }

    /** Whether the guest store may still import the legacy guest records. */
    boolean canImportGuest() {
        // True only in guest scope, with no import running and the import flag still unset.
        return scope.isEmpty() && legacyImport == null
                && !data.getBoolean(IMPORTED, false);
    }

    /** Imports the legacy guest records once; reports the number of changes, or -1. */
    void importLegacyGuest(Consumer<Integer> callback) {
        if (!canImportGuest()) {
            callback.accept(-1);
            return;
        }
        // The import finishes asynchronously; the callback rechecks epoch and scope because the
        // account may have changed meanwhile, and reports -1 then or when no records came back.
        int startedEpoch = epoch;
        legacyImport = new NativeGuestImport(host, records -> {
            legacyImport = null;
            final int result;
            if (startedEpoch != epoch || !scope.isEmpty() || records == null) result = -1;
            else {
                result = mergeLegacyGuest(records);
                // The change listener runs only when the merge actually added something.
                if (result > 0 && listener != null) listener.run();
            }
            callback.accept(result);
        });
        legacyImport.start();
    }

    /**
     * Collects the title ids (the part after the last colon) of the per-title records already in
     * the guest store, leaving out the list. A legacy record for any of those ids is skipped
     * whatever its group, so stored per-title data is never mixed with legacy data.
     */
    private int mergeLegacyGuest(Map<String, String> records) {
        Set<String> newLegacy = new HashSet<>();
        for (String storedKey : data.getAll().keySet()) {
            if (!storedKey.startsWith(VALUE + PREFIX) || LIST.equals(storedKey.substring(VALUE.length()))) continue;
            newLegacy.add(storedKey.substring(storedKey.lastIndexOf(':') + 1));
        }
        SharedPreferences.Editor target = data.edit();
        int changes = 0;
        for (Map.Entry<String, String> row : records.entrySet()) {
            String key = row.getKey();
            String serialized = row.getValue();
            if (!validLegacyRecord(key, serialized)) continue;
            // The legacy list is appended after the current saved ids in order. It stops at 200
            // ids or when the serialized list would exceed 16 KiB, and the id that crossed that
            // size is removed again; changes counts the added ids.
            if (LIST.equals(key)) {
                LinkedHashSet<String> ids = savedIds();
                int before = ids.size();
                try {
                    JSONArray incoming = new JSONArray(serialized);
                    for (int i = 0; i < incoming.length() && ids.size() < 200; i++) {
                        String id = incoming.getString(i);
                        if (ids.add(id) && new JSONArray(ids).toString().length() > 16 * 1024) {
                            ids.remove(id);
                            break;
                        }
                    }
                } catch (JSONException ignored) {
                    continue;
                }
                if (ids.size() > before) {
                    changes += ids.size() - before;
                    target.putString(VALUE + LIST, new JSONArray(ids).toString());
                }
                continue;
            }
            // Legacy records are written with putString directly, so they never get pending
            // markers.
            if (newLegacy.contains(key.substring(key.lastIndexOf(':') + 1))) continue;
            target.putString(VALUE + key, serialized);
            changes++;
        }
        // Marks the import as done together with the merged records.
        return target.putBoolean(IMPORTED, true).commit() ? changes : -1;
    }

    /**
     * Shared by legacy import and server records. The key must pass validKey; the group is the
     * text between PREFIX and the last colon, so "yama-cinema:progress:abc" gives "progress", and
     * a value like "95.5" passes it (at most 24 chars, 0 to 172800 seconds).
     */
    static boolean validLegacyRecord(String key, String value) {
        if (!validKey(key) || value == null) return false;
        try {
            if (LIST.equals(key)) {
                if (value.length() > 16 * 1024) return false;
                JSONArray list = new JSONArray(value);
                if (list.length() > 200) return false;
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < list.length(); i++) {
                    Object item = list.get(i);
                    // Every entry must be a valid id string and appear once; one duplicate rejects
                    // the whole list.
                    if (!(item instanceof String id) || !ID.matcher(id).matches()
                            || !ids.add(id)) return false;
                }
                return true;
            }
            String group = key.substring(PREFIX.length(), key.lastIndexOf(':'));
            return switch (group) {
                case "progress" -> value.length() <= 24
                        && seconds(Double.parseDouble(value));
                case "series-last" -> ID.matcher(value).matches();
                case "progress-duration" -> value.length() <= 100;
                case "progress-label" -> value.length() <= 200;
                case "resume" -> {
                    // "null" is the tombstone that removeFromContinue and savePosition write when
                    // there is nothing to resume.
                    if ("null".equals(value)) yield true;
                    if (value.length() > 1024) yield false;
                    JSONObject item = new JSONObject(value);
                    // JSONObject.get throws on a missing field, and the catch below turns that
                    // into false.
                    yield validEpisode(item) && number(item, "position")
                            && item.get("duration") instanceof String duration && duration.length() <= 100
                            && item.get("label") instanceof String label && label.length() <= 200;
                }
                case "watch-history" -> {
                    if (value.length() > 1024) yield false;
                    JSONObject item = new JSONObject(value);
                    // Position may exceed the positive duration by at most one second, and
                    // updatedAt must be a positive whole number no larger than 2^53 - 1, the
                    // largest integer a double holds exactly.
                    yield item.get("movieId") instanceof String movieId
                            && ID.matcher(movieId).matches() && validEpisode(item)
                            && number(item, "position") && number(item, "duration")
                            && item.getDouble("duration") > 0
                            && item.getDouble("position") <= item.getDouble("duration") + 1
                            && item.get("completed") instanceof Boolean
                            && item.get("updatedAt") instanceof Number number
                            && number.doubleValue() == number.longValue()
                            && item.getLong("updatedAt") > 0
                            && item.getLong("updatedAt") <= 9_007_199_254_740_991L;
                }
                default -> false;
            };
        } catch (JSONException | NumberFormatException error) {
            return false;
        }
    }

    /**
     * The episodeId field must exist and be either JSON null or a valid id.
     */
    private static boolean validEpisode(JSONObject item) throws JSONException {
        return item.has("episodeId") && (item.isNull("episodeId")
                || item.get("episodeId") instanceof String value
                && ID.matcher(value).matches());
    }

    private static boolean number(JSONObject item, String field) throws JSONException {
        return item.get(field) instanceof Number && seconds(item.getDouble(field));
    }

    /**
     * Accepts 0 to 172800 seconds (48 hours), the same limit millis and savePosition apply.
     */
    private static boolean seconds(double value) {
        return value >= 0 && value <= 172_800;
    }

    boolean saved(JSONObject movie) { return savedIds().contains(id(movie)); }

    /**
     * Removes a saved id, or otherwise appends it if fewer than 200 are saved. It returns false
     * with nothing stored for an empty id or a list over 16 KiB, which keeps the list within
     * validLegacyRecord's limits. queue(0) pushes the change at once for accounts.
     */
    boolean toggle(JSONObject movie) {
        String id = id(movie);
        if (id.isEmpty()) return false;
        LinkedHashSet<String> ids = savedIds();
        if (!ids.remove(id)) {
            if (ids.size() >= 200) return false;
            ids.add(id);
        }
        String serialized = new JSONArray(ids).toString();
        if (serialized.length() > 16 * 1024) return false;
        SharedPreferences.Editor edit = data.edit();
        write(edit, LIST, serialized);
        edit.apply();
        queue(0);
        return true;
    }

    /**
     * Unparsable stored JSON gives an empty set and invalid entries are dropped; the saved order
     * is kept.
     */
    LinkedHashSet<String> savedIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            JSONArray saved = new JSONArray(data.getString(VALUE + LIST, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                String movieId = saved.optString(i);
                if (ID.matcher(movieId).matches()) ids.add(movieId);
            }
        } catch (JSONException ignored) {
        }
        return ids;
    }

    // Writes a null resume tombstone and deletes the title's progress keys;
    // both go through the synced write path.
    void removeFromContinue(JSONObject movie) {
        String id = id(movie);
        if (id.isEmpty()) return;
        SharedPreferences.Editor edit = data.edit();
        // The tombstone overrides series-last in resumeEpisode and makes position return 0 for a
        // title without episodes.
        write(edit, key("resume", id), "null");
        for (String group : List.of("progress", "progress-duration", "progress-label",
                "series-last")) write(edit, key(group, id), null);
        edit.apply();
        queue(0);
    }

    long position(JSONObject movie, JSONObject episode) {
        String mediaId = id(movie);
        String unitId = episode == null ? mediaId : id(episode);
        if (mediaId.isEmpty() || unitId.isEmpty()) return 0;
        String resume = read("resume", mediaId);
        if (resume != null) {
            JSONObject persisted = object(resume);
            if (persisted != null && (episode == null || unitId.equals(persisted.optString("episodeId")))) {
                return millis(persisted.optDouble("position", 0));
            }
            // For a title without an episode, a null resume tombstone means no position.
            if (episode == null && "null".equals(resume)) return 0;
        }
        try {
            // Missing progress reads as "0", and millis also returns 0 for out-of-range seconds.
            return millis(Double.parseDouble(
                    data.getString(VALUE + key("progress", unitId), "0")));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /** Returns whether the watch history marks this episode as completed. */
    boolean watched(JSONObject movie, JSONObject episode) {
        // History is keyed by episode id, and both the movie id and the episode id must match the
        // stored row.
        JSONObject history = object(read("watch-history", id(episode)));
        return history != null && id(movie).equals(history.optString("movieId"))
                && id(episode).equals(history.optString("episodeId"))
                && history.optBoolean("completed");
    }

    /** Prefers the duration recorded in the watch history over the title's listed duration. */
    long playbackDuration(JSONObject movie, JSONObject episode) {
        JSONObject target = episode != null ? episode : movie;
        JSONObject history = object(read("watch-history", id(target)));
        if (history != null && id(movie).equals(history.optString("movieId"))) {
            long millis = millis(history.optDouble("duration", 0));
            if (millis > 0) return millis;
        }
        return NativeTitles.durationMillis(NativeTitles.text(target, "duration"));
    }

    /**
     * Keeps the latest updatedAt per movie across all history rows: two episodes of one series
     * saved at 1000 and 2000 give 2000.
     */
    Map<String, Long> lastWatched() {
        Map<String, Long> result = new HashMap<>();
        String prefix = VALUE + key("watch-history", "");
        for (Map.Entry<String, ?> entry : data.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix) || !(entry.getValue() instanceof String row)) continue;
            JSONObject record = object(row);
            if (record == null) continue;
            String id = record.optString("movieId");
            long at = record.optLong("updatedAt", 0);
            if (at > 0 && ID.matcher(id).matches()) result.merge(id, at, Math::max);
        }
        return result;
    }

    JSONObject resumeEpisode(JSONObject series) {
        if (series == null) return null;
        String movieId = id(series);
        // An existing resume record decides; series-last is used only without one.
        String persisted = read("resume", movieId);
        JSONObject resume = object(persisted);
        // A "null" tombstone does not parse, so it yields "" and series-last is never consulted;
        // series-last applies only when no resume value exists at all.
        String episodeId = persisted == null ? read("series-last", movieId)
                : resume == null ? "" : resume.optString("episodeId");
        if (episodeId == null || episodeId.isEmpty()) return null;
        // Only an episode that is still playable is returned.
        for (JSONObject candidate : NativeTitles.items(series.optJSONArray("episodes"))) {
            if (episodeId.equals(id(candidate)) && NativeTitles.playable(candidate)) return candidate;
        }
        return null;
    }

    /** The next playable episode after the given one. */
    private static JSONObject following(JSONObject series, String completedEpisodeId) {
        boolean found = false;
        for (JSONObject candidate : NativeTitles.orderedEpisodes(series)) {
            if (found && NativeTitles.playable(candidate)) return candidate;
            if (completedEpisodeId.equals(id(candidate))) found = true;
        }
        return null;
    }

    /**
     * Ignores invalid ids, durations outside 0 to 48 hours and non-positive positions; the
     * position is clamped to the duration.
     */
    void savePosition(JSONObject movie, JSONObject episode, long milliseconds, long durationMilliseconds,
                      JSONObject next) {
        String mediaId = id(movie);
        String unitId = episode == null ? mediaId : id(episode);
        if (mediaId.isEmpty() || unitId.isEmpty() || durationMilliseconds <= 0
                || durationMilliseconds > 172_800_000L || milliseconds <= 0) return;
        double duration = durationMilliseconds / 1000.0;
        double position = Math.min(milliseconds, durationMilliseconds) / 1000.0;
        // Completion starts at the later of 10 s before the end and 95 percent: a 600 s episode
        // completes at max(590, 570) = 590 s, a 100 s one at max(90, 95) = 95 s.
        double completed = Math.max(duration - 10.0, duration * 0.95);
        boolean complete = position >= completed;
        // Incomplete playback of 5 s or less is not recorded at all.
        if (!complete && milliseconds <= 5_000) return;
        // A finished episode moves resume to the one the player plays next, else to the
        // following one, or to null after the last.
        JSONObject resumeEpisode = complete && episode != null
                ? next != null ? next : following(movie, unitId) : episode;
        String label = clipped(NativeTitles.text(resumeEpisode, "title"), 200);
        String durationLabel = clipped(
                NativeTitles.text(resumeEpisode != null ? resumeEpisode : movie, "duration"), 100);
        String progress = Double.toString(position);

        SharedPreferences.Editor edit = data.edit();
        // The finished unit's own progress is deleted.
        write(edit, key("progress", unitId), complete ? null : progress);
        if (episode != null) {
            write(edit, key("series-last", mediaId), resumeEpisode == null ? null : id(resumeEpisode));
            // After a completed episode the series progress becomes 0.01 s, which millis reads as
            // 10 ms, rather than the old position.
            write(edit, key("progress", mediaId), resumeEpisode == null ? null
                    : complete ? "0.01" : progress);
            write(edit, key("progress-duration", mediaId), resumeEpisode == null ? null : durationLabel);
            write(edit, key("progress-label", mediaId), resumeEpisode == null ? null : label);
        }
        // Once an episode's history says completed, a later partial rewatch keeps it completed; a
        // movie's flag reflects only this save.
        boolean watched = (episode != null && watched(movie, episode)) || complete;
        JSONObject history = json("movieId", mediaId, "episodeId", episode == null ? null : unitId,
                "position", position, "duration", duration, "completed", watched,
                "updatedAt", System.currentTimeMillis());
        write(edit, key("watch-history", unitId), history.toString());
        // When finished with nothing left to resume, the resume record becomes a null tombstone.
        String resumePayload = complete && resumeEpisode == null ? "null" : json(
                "episodeId", resumeEpisode == null ? null : id(resumeEpisode),
                "position", complete ? 0.01 : position, "duration", durationLabel,
                "label", label).toString();
        write(edit, key("resume", mediaId), resumePayload);
        edit.apply();
        // Each call cancels and reposts the sync, so a burst of saves less than 1.5 s apart leads
        // to one sync.
        queue(1500);
    }

    /**
     * Writing an unchanged value is a no-op and leaves no pending marker. In an account scope each
     * change gets a fresh UUID mutation id that replaces any unsent one for the key, and a null
     * value deletes the record but is still marked pending so the deletion is pushed.
     */
    private void write(SharedPreferences.Editor edit, String storedKey, String value) {
        if (Objects.equals(data.getString(VALUE + storedKey, null), value)) return;
        set(edit, storedKey, value);
        if (!scope.isEmpty()) edit.putString(PENDING + storedKey, UUID.randomUUID().toString());
    }

    /**
     * Stores or deletes the raw value without touching pending markers; pull and push use it to
     * apply server values.
     */
    private static void set(SharedPreferences.Editor edit, String storedKey, String value) {
        if (value == null) edit.remove(VALUE + storedKey);
        else edit.putString(VALUE + storedKey, value);
    }

    private String read(String group, String id) {
        return data.getString(VALUE + key(group, id), null);
    }

    private static String key(String group, String id) {
        return PREFIX + group + ":" + id;
    }

    private static String id(JSONObject item) {
        String id = NativeTitles.text(item, "id");
        return ID.matcher(id).matches() ? id : "";
    }

    private static boolean validKey(String storedKey) {
        return LIST.equals(storedKey) || RECORD.matcher(storedKey).matches();
    }

    /**
     * Converts seconds to rounded milliseconds: 95.5 gives 95500, while 0, negatives or more than
     * 48 hours give 0.
     */
    private static long millis(double seconds) {
        return seconds <= 0 || seconds > 172_800 ? 0 : Math.round(seconds * 1000);
    }

    /**
     * Cuts by UTF-16 char count.
     */
    private static String clipped(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    private static JSONObject object(String text) {
        if (text == null) return null;
        try { return new JSONObject(text); }
        catch (JSONException error) { return null; }
    }

    /**
     * Takes alternating key and value arguments; a null value becomes JSONObject.NULL so the key
     * is still present, and a JSONException such as a rejected NaN becomes an
     * IllegalArgumentException.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                result.put((String) values[i], values[i + 1] == null ? JSONObject.NULL : values[i + 1]);
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Guest scope never schedules. The delay is raised to the end of the back-off: with retryAfter
     * 20 s ahead, queue(0) waits 20000 ms.
     */
    private void queue(long delay) {
        if (scope.isEmpty()) return;
        handler.removeCallbacks(scheduled);
        handler.postDelayed(scheduled, Math.max(delay, retryAfter - SystemClock.elapsedRealtime()));
    }

    /**
     * Inside the back-off window this only re-queues for retryAfter. Otherwise busy stays set
     * until the pull/push chain ends or fails.
     */
    void sync() {
        if (scope.isEmpty() || busy) return;
        if (SystemClock.elapsedRealtime() < retryAfter) { queue(0); return; }
        busy = true;
        // Pull at most once per interval; in between, only push pending changes.
        if (lastPull != 0 && SystemClock.elapsedRealtime() - lastPull < PULL_INTERVAL_MS) {
            push(epoch);
        } else {
            pull(epoch, "");
        }
    }

    /**
     * Besides the epoch, the response must name the account id currently in scope.
     */
    private boolean current(int requestEpoch, JSONObject response) {
        return requestEpoch == epoch && scope.equals(response.optString("accountId"));
    }

    /**
     * Checks the record shape; the value must be JSON null or a string that validLegacyRecord
     * accepts for that key.
     */
    static boolean validServerRecord(JSONObject row) {
        if (row == null || !row.has("value") || !(row.opt("key") instanceof String storedKey)) return false;
        Object value = row.opt("value");
        // version and updatedAt must be whole, non-negative, JSON-safe integers.
        for (String field : List.of("version", "updatedAt")) {
            Object item = row.opt(field);
            if (!(item instanceof Number number)) return false;
            double value0 = number.doubleValue();
            if (value0 != Math.floor(value0)
                    || value0 < 0 || value0 > 9_007_199_254_740_991d) return false;
        }
        return validKey(storedKey) && (value == JSONObject.NULL
                || value instanceof String serialized
                    && validLegacyRecord(storedKey, serialized));
    }

    /**
     * Stale epochs are ignored. In the background only retryAfter is set, and the next sync call
     * respects it.
     */
    private void failure(int requestEpoch) {
        if (requestEpoch != epoch) return;
        busy = false;
        // Back off for one interval before the next attempt.
        retryAfter = SystemClock.elapsedRealtime() + PULL_INTERVAL_MS;
        if (foreground) queue(PULL_INTERVAL_MS);
    }

    /**
     * Clears busy for current-epoch responses from another account, without starting a back-off.
     */
    private void stop(int requestEpoch) {
        if (requestEpoch == epoch) busy = false;
    }

    /**
     * Follows nextCursor page by page with busy held throughout; after the last page it records
     * the pull time and pushes.
     */
    private void pull(int requestEpoch, String after) {
        String path = ENDPOINT + (after.isEmpty() ? "" : "?after=" + Uri.encode(after));
        host.api("GET", path, null, response -> {
            if (!current(requestEpoch, response)) { stop(requestEpoch); return; }
            JSONArray rows = response.optJSONArray("records"); if (rows == null) { failure(requestEpoch); return; }
            SharedPreferences.Editor edit = data.edit();
            boolean changed = false;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // One invalid row aborts the page before apply, so none of its rows are stored.
                if (!validServerRecord(row)) { failure(requestEpoch); return; }
                String storedKey = row.optString("key");
                long version = row.optLong("version", -1);
                long known = data.getLong(VERSION + storedKey, 0);
                // Rows with a lower version, or the same version while a local edit is pending,
                // are skipped so the unsent edit survives. A higher server version overwrites the
                // local value and drops its pending marker.
                if (!validKey(storedKey) || version < 1 || version < known
                        || (version == known && data.contains(PENDING + storedKey))) continue;
                String value = row.isNull("value") ? null : row.optString("value");
                if (!Objects.equals(data.getString(VALUE + storedKey, null), value)) changed = true;
                set(edit, storedKey, value);
                edit.putLong(VERSION + storedKey, version).remove(PENDING + storedKey);
            }
            edit.apply();
            if (changed && listener != null) listener.run();
            // The listener may have switched accounts, so the chain stops if the epoch moved.
            if (requestEpoch != epoch) return;
            String cursor = response.isNull("nextCursor") ? "" : response.optString("nextCursor");
            if (!cursor.isEmpty()) {
                // Each page must advance the cursor, so a stalled response cannot loop.
                if (!validKey(cursor) || cursor.compareTo(after) <= 0) { failure(requestEpoch); return; }
                pull(requestEpoch, cursor);
            }
            else { lastPull = SystemClock.elapsedRealtime(); push(requestEpoch); }
        }, error -> failure(requestEpoch));
    }

    /**
     * Sends at most 20 pending mutations per request and keeps the body under 32 KiB; the mutation
     * that crosses the size limit is removed and waits for a later push.
     */
    private void push(int requestEpoch) {
        JSONArray mutations = new JSONArray();
        // Map each reported result to the exact mutation that was transmitted.
        // A local overwrite may consume the pending marker before the response
        // arrives, so the response cannot rebuild this relationship later.
        JSONObject expectedByMutation = new JSONObject();
        for (Map.Entry<String, ?> entry : data.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PENDING)) continue;
            String storedKey = entry.getKey().substring(PENDING.length());
            String mutationId = entry.getValue().toString();
            // A null value sends a deletion; baseVersion is the last server version seen, or 0 if
            // none.
            mutations.put(json("key", storedKey, "value", data.getString(VALUE + storedKey, null),
                    "baseVersion", data.getLong(VERSION + storedKey, 0), "mutationId", mutationId));
            if (json("expectedAccountId", scope, "mutations", mutations).toString()
                    .getBytes(StandardCharsets.UTF_8).length > 32 * 1024) {
                mutations.remove(mutations.length() - 1); break;
            }
            try { expectedByMutation.put(mutationId, storedKey); }
            catch (JSONException error) { throw new IllegalArgumentException(error); }
            if (mutations.length() == 20) break;
        }
        // With nothing to send the chain ends and the next periodic pull is scheduled.
        if (mutations.length() == 0) {
            busy = false;
            scheduleNextPull();
            return;
        }
        host.api("POST", ENDPOINT, json("expectedAccountId", scope, "mutations", mutations), response -> {
            if (!current(requestEpoch, response)) { stop(requestEpoch); return; }
            JSONArray results = response.optJSONArray("results");
            // Any missing or extra result fails the whole batch.
            if (results == null || results.length() != mutations.length()) { failure(requestEpoch); return; }
            SharedPreferences.Editor edit = data.edit();
            boolean changed = false;
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                JSONObject row = result == null ? null : result.optJSONObject("record");
                if (!validServerRecord(row) || !(result.opt("applied") instanceof Boolean)) {
                    failure(requestEpoch);
                    return;
                }
                String storedKey = row.optString("key");
                String mutationId = result.optString("mutationId");
                String pending = data.getString(PENDING + storedKey, null);
                long version = row.optLong("version", -1);
                // The result must belong to a mutation sent in this batch for the same key.
                if (!storedKey.equals(expectedByMutation.optString(mutationId, ""))) {
                    failure(requestEpoch);
                    return;
                }
                // Removing the id stops a second result from claiming the same mutation.
                expectedByMutation.remove(mutationId);
                // Results older than the known version change nothing.
                if (version < data.getLong(VERSION + storedKey, 0)) continue;
                edit.putLong(VERSION + storedKey, version);
                // A newer local edit made since sending keeps its value and pending marker.
                if (pending != null && !pending.equals(mutationId) && result.optBoolean("applied")) continue;
                String value = row.isNull("value") ? null : row.optString("value");
                if (!Objects.equals(data.getString(VALUE + storedKey, null), value)) changed = true;
                set(edit, storedKey, value);
                edit.remove(PENDING + storedKey);
            }
            edit.apply();
            busy = false;
            if (changed && listener != null) listener.run();
            if (requestEpoch != epoch) return;
            // Mutations left over from a full batch, or made during the request, are pushed again
            // after 2.3 s; a pull waits for the interval.
            if (data.getAll().keySet().stream().anyMatch(key -> key.startsWith(PENDING))) queue(2300);
            else scheduleNextPull();
        }, error -> failure(requestEpoch));
    }
}
