/*
 * Stores download jobs as a JSON array under one SharedPreferences key and orders them for
 * display. Each change reads the whole list, edits it and saves it: update replaces the entry with
 * the same job id and inserts it by queue time, and remove drops only finished entries. Save trims
 * older cancelled rows and deletes the legacy single-job keys. Entry pairs a job with its state,
 * percent, queue time and saved file path.
 */
package watch.yama.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Orders persisted downloads and keeps only the most recent cancelled rows. */
final class DownloadQueue {
    static final String KEY = "jobs";
    static final int CONCURRENT_JOBS = 2;
    private static final int RECENT_CANCELLED = 20;

    private DownloadQueue() {}

    /**
     * Active rows (downloading, saving) come first, then queued, then finished. Pending groups are
     * ordered oldest first by queuedAt, and finished rows newest first.
     */
    static int compareForDisplay(Entry left, Entry right) {
        int group = Integer.compare(left.displayGroup(), right.displayGroup());
        if (group != 0) return group;
        return left.pending()
            ? Long.compare(left.queuedAt(), right.queuedAt())
            : Long.compare(right.queuedAt(), left.queuedAt());
    }

    static List<Entry> read(SharedPreferences preferences) {
        var jobs = new ArrayList<Entry>();
        try {
            if (preferences.contains(KEY)) {
                var array = new JSONArray(preferences.getString(KEY, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    // A malformed row is skipped on its own, so one bad entry does not hide the
                    // others.
                    try {
                        var object = array.getJSONObject(i);
                        jobs.add(new Entry(new DownloadJob(object), object.getString("state"),
                            object.optInt("percent"), object.optLong("queuedAt"),
                            object.optString("savedFile")));
                    } catch (Exception ignored) {
                    }
                }
            } else if (preferences.contains("job")) {
                // Legacy single-job format; save() removes these keys.
                jobs.add(new Entry(new DownloadJob(new JSONObject(preferences.getString("job", ""))),
                    preferences.getString("status", "interrupted"), preferences.getInt("progress", 0), 0));
            }
        } catch (Exception ignored) {
        }
        return jobs;
    }

    static void update(SharedPreferences preferences, DownloadJob job, String state, int percent, long queuedAt) {
        update(preferences, new Entry(job, state, percent, queuedAt));
    }

    static void update(SharedPreferences preferences, Entry updated) {
        var jobs = read(preferences);
        jobs.removeIf(job -> job.job().id.equals(updated.job().id));
        int index = 0;
        while (index < jobs.size() && jobs.get(index).queuedAt() <= updated.queuedAt()) index++;
        jobs.add(index, updated);
        save(preferences, jobs);
    }

    static boolean remove(SharedPreferences preferences, String id) {
        var jobs = read(preferences);
        // Pending entries are never removed. When nothing matches, the method returns false
        // without writing.
        if (!jobs.removeIf(job -> !job.pending() && id.equals(job.job().id))) return false;
        save(preferences, jobs);
        return true;
    }

    static void save(SharedPreferences preferences, List<Entry> jobs) {
        var array = new JSONArray();
        long cancelled = jobs.stream().filter(Entry::cancelled).count();
        // With 25 cancelled rows, remaining is 5, so the first five cancelled rows in list order
        // are dropped. These are the oldest when the list was built by update.
        int remaining = (int) Math.max(0, cancelled - RECENT_CANCELLED);
        try {
            for (var job : jobs) {
                if (job.cancelled() && remaining > 0) {
                    remaining--;
                    continue;
                }
                var object = job.job().json().put("state", job.state()).put("percent", job.percent())
                    .put("queuedAt", job.queuedAt());
                // An empty path is not written, and read's optString turns the missing field back
                // into an empty string.
                if (!job.savedFile().isEmpty()) object.put("savedFile", job.savedFile());
                array.put(object);
            }
            // The legacy keys are removed in the same edit, so read uses the legacy branch only
            // until the first save.
            preferences.edit().putString(KEY, array.toString()).remove("job").remove("status").remove("progress").apply();
        } catch (JSONException e) {
            throw new IllegalStateException("Could not save download state", e);
        }
    }

    record Entry(DownloadJob job, String state, int percent, long queuedAt, String savedFile) {
        Entry(DownloadJob job, String state, int percent, long queuedAt) {
            this(job, state, percent, queuedAt, "");
        }

        boolean pending() {
            return "queued".equals(state) || "downloading".equals(state) || "saving".equals(state);
        }

        boolean retryable() {
            return "failed".equals(state) || "interrupted".equals(state);
        }

        private boolean cancelled() {
            return "cancelled".equals(state);
        }

        /**
         * Group values match the display order: 0 for active, 1 for queued and 2 for every other
         * state.
         */
        private int displayGroup() {
            if ("queued".equals(state)) return 1;
            return pending() ? 0 : 2;
        }
    }
}
