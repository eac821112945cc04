/*
 * Keeps one offline copy of the catalogue JSON in a single atomic file, with all disk work on one
 * background thread shared by every instance. Because that executor runs tasks in submission
 * order, a clear or save queued after another takes effect after it. Reads hand their result back
 * on the main thread.
 */
package watch.yama.app;

import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Single-slot offline copy of the public catalogue. */
final class NativeCatalogueCache {
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicFile file;

    NativeCatalogueCache(final File directory) {
        file = new AtomicFile(new File(directory, "public-catalogue-v1.json"));
    }

    void read(final Consumer<JSONObject> callback) {
        io.execute(() -> {
            JSONObject value = null;
            // An oversized file, a read failure, unparseable JSON or a document without a movies
            // array all give the callback null.
            if (file.getBaseFile().length() <= MAX_BYTES) try {
                JSONObject candidate = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
                if (candidate.optJSONArray("movies") != null) value = candidate;
            } catch (final IOException | JSONException ignored) {}
            final JSONObject result = value;
            main.post(() -> callback.accept(result));
        });
    }

    void save(final JSONObject catalogue) {
        final JSONObject settings = catalogue.optJSONObject("settings");
        // A catalogue flagged for maintenance is not stored, and the existing copy is removed
        // instead of being overwritten.
        if (settings != null && settings.optBoolean("maintenanceMode")) {
            clear();
            return;
        }
        io.execute(() -> {
            FileOutputStream stream = null;
            try {
                final JSONObject stored = new JSONObject();
                // Only these four keys are persisted; any other top-level fields are dropped.
                for (final String key : new String[]{"movies", "settings", "categories", "shuffleSeed"}) {
                    if (catalogue.has(key)) stored.put(key, catalogue.get(key));
                }
                final byte[] bytes = stored.toString().getBytes(StandardCharsets.UTF_8);
                // The limit is checked on the serialized UTF-8 bytes, and an oversized catalogue
                // also deletes the previous copy, so read never returns an older one.
                if (bytes.length > MAX_BYTES) {
                    file.delete();
                    return;
                }
                stream = file.startWrite();
                stream.write(bytes);
                file.finishWrite(stream);
            } catch (final IOException | JSONException ignored) {
                if (stream != null) file.failWrite(stream);
            }
        });
    }

    void clear() { io.execute(file::delete); }
}
