/*
 * Fetches and checks a download source description from a server endpoint, then drives the
 * YoutubeDL and FFmpeg libraries to inspect formats and run downloads. inspect() and download()
 * both call init() first and build on the shared options from base(). inspect() may also trigger a
 * library engine update, limited to once a week by a timestamp kept in SharedPreferences. The
 * process id given to each execute call is the same id that cancel() later uses to stop the run.
 */
package watch.yama.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;

import org.json.JSONObject;

final class DownloadEngine {
    /**
     * Receives the percent value from the library's progress callback during download().
     */
    interface Progress { void update(float percent); }

    private DownloadEngine() {}

    /**
     * This runs on every inspect and download call, and the class monitor keeps concurrent callers
     * from initialising the libraries at the same time.
     */
    static synchronized void init(Context ctx) throws Exception {
        YoutubeDL.getInstance().init(ctx.getApplicationContext());
        FFmpeg.getInstance().init(ctx.getApplicationContext());
    }

    static JSONObject source(String kind, String id) throws Exception {
        if (!DownloadPolicy.validReference(kind, id)) throw new Exception("Invalid video");
        URL url = new URL("https://www.yama.watch/api/native-download/" + kind + "/" + id);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Because redirects are not followed, a 3xx response fails the 200 check below instead of
        // being chased to another host.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (c.getResponseCode() != 200) throw new Exception("Video unavailable");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                // The size check happens before each write, so a body of exactly 65536 bytes is
                // accepted and one byte more throws.
                while ((read = in.read(buffer)) != -1) {
                    // Responses are capped at 64 KiB
                    if (out.size() + read > 65536) throw new Exception("Invalid response");
                    out.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // optInt gives 0 for a missing version, so an absent field fails. The reply must
                // also echo the requested kind and id.
                if (json.optInt("version") != 1 || !kind.equals(json.optString("kind")) || !id.equals(json.optString("id")) || !DownloadPolicy.safeSource(json.optString("url"))) throw new Exception("Invalid source");
                return json;
            }
        } finally { c.disconnect(); }
    }

    /**
     * These options are shared by inspection and download: user config is ignored, only a single
     * item is taken, and timeouts and retries are bounded.
     */
    static YoutubeDLRequest base(String source) {
        return new YoutubeDLRequest(source).addOption("--ignore-config").addOption("--no-playlist")
            .addOption("--remote-components", "ejs:github").addOption("--no-warnings")
            .addOption("--socket-timeout", "15").addOption("--retries", "3").addOption("--fragment-retries", "3");
    }

    /**
     * The process id lets cancel() stop the metadata run, and stdout is parsed as one JSON
     * document into a DownloadCatalog.
     */
    static DownloadCatalog inspect(Context ctx, String source, String processId) throws Exception {
        init(ctx); updateEngine(ctx, source);
        YoutubeDLRequest request = base(source).addOption("--dump-single-json").addOption("--skip-download");
        return new DownloadCatalog(new JSONObject(YoutubeDL.getInstance().execute(request, processId, null).getOut()));
    }

    /**
     * This shares the class monitor with init(), so an update never overlaps library
     * initialisation.
     */
    private static synchronized void updateEngine(Context ctx, String source) {
        if (!DownloadPolicy.safeSource(source)) return;
        SharedPreferences p = ctx.getSharedPreferences("yama_downloads", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Attempt an engine update at most once every seven days
        if (now - p.getLong("engineUpdateAttempt", 0) < 604800000L) return;
        // The timestamp is saved before the attempt, so a failed or throwing update still waits
        // seven days, and the exception is swallowed so inspection continues.
        p.edit().putLong("engineUpdateAttempt", now).apply();
        try { YoutubeDL.getInstance().updateYoutubeDL(ctx.getApplicationContext(), YoutubeDL.UpdateChannel._STABLE); } catch (Exception ignored) {}
    }

    /**
     * The output is a directory, and files are named video.<ext> inside it. job.id becomes the
     * process id for cancel().
     */
    static void download(Context ctx, DownloadJob job, File output, String source, int fragments, Progress progress) throws Exception {
        init(ctx);
        YoutubeDLRequest request = base(source).addOption("--newline").addOption("--continue")
            .addOption("--concurrent-fragments", Integer.toString(fragments))
            .addOption("--abort-on-unavailable-fragments").addOption("-f", job.selector)
            .addOption("-o", new File(output, "video.%(ext)s").getAbsolutePath());
        // Audio-only jobs extract audio. Otherwise streams are merged and remuxed into the
        // container, which DownloadJob limits to mp4 or mkv.
        if (job.audioOnly) request.addOption("-x");
        else request.addOption("--merge-output-format", job.container).addOption("--remux-video", job.container);
        if (!job.subtitle.isEmpty()) request.addOption(job.automaticSubtitle ? "--write-auto-subs" : "--write-subs")
            .addOption("--sub-langs", job.subtitle);
        // The Kotlin callback must return Unit, and the eta and output line are ignored.
        YoutubeDL.getInstance().execute(request, job.id, (p, eta, line) -> { progress.update(p); return Unit.INSTANCE; });
    }

    /**
     * Returns the library's result for the id passed to execute, either a job id or an inspect
     * process id.
     */
    static boolean cancel(String id) { return YoutubeDL.getInstance().destroyProcessById(id); }
}
