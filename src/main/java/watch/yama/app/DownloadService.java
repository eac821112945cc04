/*
 * Runs queued media downloads in an Android foreground service, at most two at a time, and keeps
 * each job's state in SharedPreferences through DownloadQueue. The static start, cancel and forget
 * methods are called from outside; they share the static inFlight map and the running service
 * reference with the instance. start writes a queued entry and starts or wakes the service, and
 * schedule hands queued entries to worker threads running runDownload. Each worker downloads
 * through DownloadEngine, copies the result into the user's document tree with export, then posts
 * finish to the main thread, which records the outcome and schedules the next entry. When nothing
 * is in flight the service shuts down, and recover marks leftover pending entries as interrupted.
 */
package watch.yama.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DownloadService extends Service {
    /**
     * Notification id used by both startForeground and notify, so each refresh replaces the
     * foreground notice instead of adding a new one.
     */
    private static final int NOTIFICATION = 300;
    private static final String CHANNEL = "yama_downloads";
    /**
     * Queue age after which a job's stored URL is resolved again before downloading; a job queued
     * 45 s ago is refreshed, one queued 10 s ago with no staged files is not.
     */
    private static final long REFRESH_AFTER_MS = 30_000L;
    static final String PREFS = "yama_downloads";
    // These run for the process lifetime, independent of whichever screen started them.
    private static final Map<String, Transfer> inFlight = new LinkedHashMap<>();
    /**
     * Running instance, set in onStartCommand and cleared in shutdown or onDestroy; static callers
     * reach schedule, stop and refreshNotification only through it.
     */
    private static DownloadService service;
    /**
     * True from the start request until onStartCommand runs; it blocks duplicate start requests
     * and stops recover from marking the just-queued job as interrupted.
     */
    private static boolean startRequested;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only after startForeground succeeds; refreshNotification posts nothing before that.
     */
    private boolean foreground;

    /**
     * Entries that DownloadQueue reports as pending but that no transfer in this process holds are
     * left over from an earlier run, so they become interrupted, keeping their percent and queue
     * time. Skipped while a service runs or is starting, because its queued entries are
     * legitimately waiting. Preferences are rewritten only when at least one entry changed.
     */
    static void recover(SharedPreferences preferences) {
        if (startRequested || service != null) return;
        List<DownloadQueue.Entry> entries = DownloadQueue.read(preferences);
        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            DownloadQueue.Entry entry = entries.get(i);
            if (entry.pending() && !inFlight.containsKey(entry.job().id)) {
                entries.set(
                        i,
                        new DownloadQueue.Entry(entry.job(), "interrupted", entry.percent(), entry.queuedAt()));
                changed = true;
            }
        }
        if (changed) DownloadQueue.save(preferences, entries);
    }

    /**
     * A job already in flight is ignored. recover runs before the new entry is written, so only
     * older leftovers are marked interrupted. If the service is running it schedules at once;
     * otherwise the service is started, and if that throws, the job is recorded as failed and the
     * exception reaches the caller.
     */
    static void start(Context context, DownloadJob job) {
        if (inFlight.containsKey(job.id)) return;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        recover(preferences);
        long now = System.currentTimeMillis();
        DownloadQueue.update(preferences, job, "queued", 0, now);
        if (service != null) {
            service.schedule();
            return;
        }
        // A start already requested will pick up this queued entry when onStartCommand calls
        // schedule.
        if (startRequested) return;
        startRequested = true;
        try {
            ContextCompat.startForegroundService(
                    context, new Intent(context, DownloadService.class));
        } catch (RuntimeException failure) {
            startRequested = false;
            DownloadQueue.update(preferences, job, "failed", 0, now);
            throw failure;
        }
    }

    /**
     * A running transfer is stopped with reason cancelled, once only and only while a service
     * exists. Otherwise a matching queued entry is marked cancelled and its staging directory is
     * deleted on a background thread; entries in other states are left unchanged.
     */
    static void cancel(Context context, String jobId) {
        Transfer active = inFlight.get(jobId);
        if (active != null) {
            if (active.stopReason == null && service != null) service.stop(active, "cancelled");
            return;
        }
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (DownloadQueue.Entry entry : DownloadQueue.read(preferences)) {
            if (!entry.job().id.equals(jobId) || !"queued".equals(entry.state())) continue;
            DownloadQueue.update(preferences, entry.job(), "cancelled", 0, entry.queuedAt());
            Context appContext = context.getApplicationContext();
            new Thread(
                            () -> delete(directory(appContext, jobId)),
                            "yama-download-cleanup")
                    .start();
            // The notification lists pending entries, so it is rebuilt to drop the cancelled one.
            if (service != null) service.refreshNotification();
            return;
        }
    }

    /**
     * Removes a finished or stopped entry and its staging files; does nothing while the job is in
     * flight or when DownloadQueue.remove reports nothing removed.
     */
    static void forget(Context context, String jobId) {
        if (inFlight.containsKey(jobId)) return;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!DownloadQueue.remove(preferences, jobId)) return;
        Context appContext = context.getApplicationContext();
        new Thread(() -> delete(directory(appContext, jobId)), "yama-download-cleanup").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; low importance keeps frequent progress updates
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(
                            new NotificationChannel(
                                    CHANNEL,
                                    "Yama Watch downloads",
                                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static reference is set first so a start call arriving during this method reaches
        // schedule rather than requesting another start.
        service = this;
        startRequested = false;
        try {
            // startForeground must follow startForegroundService; schedule may call shutdown
            // straight away when nothing is queued.
            startForeground(NOTIFICATION, notification());
            foreground = true;
            schedule();
        } catch (RuntimeException ignored) {
            // The foreground start was rejected; stop rather than run in the background.
            shutdown();
        }
        // Not sticky, so a killed service is not restarted; its leftover entries are marked
        // interrupted by the next recover.
        return START_NOT_STICKY;
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shared builder: ongoing, alerts once, and a tap opens NativeHomeActivity with showDownloads
     * set; FLAG_UPDATE_CURRENT reuses request code 301.
     */
    private NotificationCompat.Builder notice() {
        Intent openDownloads = new Intent(this, NativeHomeActivity.class)
                .putExtra("showDownloads", true);
        PendingIntent open =
                PendingIntent.getActivity(
                        this,
                        301,
                        openDownloads,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_yama_watch)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
    }

    /**
     * With no pending entries only a plain title is shown. With one, its title, status and a
     * progress bar appear; the bar is indeterminate unless the entry is downloading with a nonzero
     * percent, so downloading at 0% still spins. With several, up to five inbox lines are shown,
     * using the first entry's locale, and the count text uses inFlight size, so waiting entries
     * are not counted.
     */
    private Notification notification() {
        List<DownloadQueue.Entry> active = new ArrayList<>();
        for (DownloadQueue.Entry entry : DownloadQueue.read(preferences())) {
            if (entry.pending()) active.add(entry);
        }
        if (active.isEmpty())
            return notice().setContentTitle("Yama Watch").build();
        DownloadQueue.Entry first = active.get(0);
        DownloadStrings strings = new DownloadStrings(first.job().locale);
        if (active.size() == 1) {
            return notice()
                    .setContentTitle(first.job().title)
                    .setContentText(strings.status(first.state()))
                    .setProgress(
                            100,
                            first.percent(),
                            !"downloading".equals(first.state()) || first.percent() == 0)
                    .build();
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (DownloadQueue.Entry entry : active.subList(0, Math.min(active.size(), 5))) {
            String status =
                    "downloading".equals(entry.state())
                            ? entry.percent() + "%"
                            : strings.status(entry.state());
            style.addLine(entry.job().title + " · " + status);
        }
        return notice()
                .setContentTitle(strings.downloads())
                .setContentText(strings.activeDownloads(inFlight.size()))
                .setStyle(style)
                .build();
    }

    /**
     * Skipped before the service is foreground and, on API 33 and later, when notification
     * permission is not granted.
     */
    private void refreshNotification() {
        if (!foreground
                || Build.VERSION.SDK_INT >= 33
                        && ContextCompat.checkSelfPermission(
                                        this, android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) return;
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    }

    /**
     * Walks entries in stored order, starting queued ones until two are in flight. The first
     * concurrent transfer gets 8 fragments, a second one 4; with three queued and none running,
     * the first gets 8, the second 4 and the third waits until a finish calls schedule again. Each
     * entry is marked downloading before its thread starts.
     */
    private void schedule() {
        for (DownloadQueue.Entry entry : DownloadQueue.read(preferences())) {
            if (inFlight.size() >= 2) break;
            if (!"queued".equals(entry.state())) continue;
            Transfer transfer = new Transfer(entry, inFlight.isEmpty() ? 8 : 4);
            inFlight.put(entry.job().id, transfer);
            update(transfer, "downloading", 0);
            new Thread(() -> runDownload(transfer), "yama-download-" + entry.job().id).start();
        }
        if (inFlight.isEmpty()) shutdown();
        else refreshNotification();
    }

    /**
     * Keeps the entry's original queuedAt so a status write does not change its queue time.
     */
    private void update(Transfer transfer, String state, int percent) {
        DownloadQueue.update(
                preferences(),
                transfer.entry.job(),
                state,
                percent,
                transfer.entry.queuedAt());
    }

    /**
     * stopReason is set before the engine is asked to cancel, so checkRunning and the posted
     * progress callbacks see the stop.
     */
    private void stop(Transfer transfer, String reason) {
        transfer.stopReason = reason;
        stopEngine(transfer);
    }

    /**
     * Retries every 100 ms on the main handler until the engine accepts the cancel or finish has
     * removed this transfer from inFlight.
     */
    private void stopEngine(Transfer transfer) {
        String jobId = transfer.entry.job().id;
        if (inFlight.get(jobId) != transfer) return;
        // Keep asking the engine to cancel while this exact transfer is still active.
        if (DownloadEngine.cancel(jobId)) return;
        main.postDelayed(() -> stopEngine(transfer), 100);
    }

    /**
     * Resolves a fresh URL through the engine when the media reference is valid; any failure falls
     * back to the stored job.url.
     */
    private String currentUrl(DownloadJob job) {
        if (DownloadPolicy.validReference(job.mediaKind, job.mediaId)) {
            try {
                return DownloadEngine.source(job.mediaKind, job.mediaId).getString("url");
            } catch (Exception ignored) {
                // Fall back to the stored link when the item cannot be resolved again.
            }
        }
        return job.url;
    }

    /**
     * Uses app-specific external storage when available, else internal storage, with one
     * subdirectory per job id.
     */
    private static File directory(Context context, String jobId) {
        File base = context.getExternalFilesDir("downloads");
        if (base == null) base = new File(context.getFilesDir(), "downloads");
        return new File(base, jobId);
    }

    /**
     * Runs on the worker thread. state stays failed unless export succeeds. Progress is throttled
     * to once a second and clamped to 0–99, leaving 100 for the saving step; all queue writes are
     * posted to the main thread. The finally block releases the wake lock and posts finish with
     * the saved URI, or an empty string when nothing was saved.
     */
    private void runDownload(Transfer transfer) {
        DownloadJob job = transfer.entry.job();
        PowerManager.WakeLock wakeLock =
                getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YamaWatch:download");
        File directory = directory(this, job.id);
        String state = "failed";
        Uri fileUri = null;
        try {
            // The six-hour timeout bounds how long the wake lock can be held if release is never
            // reached.
            wakeLock.acquire(6 * 60 * 60 * 1_000L);
            transfer.checkRunning();
            if (!directory.exists() && !directory.mkdirs()) throw new Exception("Storage unavailable");
            String[] existing = directory.list();
            // Files left in the staging directory mean an earlier attempt's partial output, which
            // triggers a URL refresh.
            boolean canResume = existing != null && existing.length > 0;
            boolean refresh =
                    canResume
                            || System.currentTimeMillis() - transfer.entry.queuedAt()
                            >= REFRESH_AFTER_MS;
            String url = refresh ? currentUrl(job) : job.url;
            transfer.checkRunning();
            DownloadEngine.Progress progress =
                    percent -> {
                        long now = SystemClock.elapsedRealtime();
                        if (now - transfer.lastProgress < 1_000) return;
                        transfer.lastProgress = now;
                        // Example: 99.6 rounds to 100 and is clamped to 99.
                        int value = Math.max(0, Math.min(99, Math.round(percent)));
                        main.post(
                                () -> {
                                    // A stopped transfer's row is not set back to downloading by a
                                    // late progress post.
                                    if (transfer.stopReason != null) return;
                                    update(transfer, "downloading", value);
                                    refreshNotification();
                                });
                    };
            DownloadEngine.download(this, job, directory, url, transfer.fragments, progress);
            transfer.checkRunning();
            main.post(
                    () -> {
                        if (transfer.stopReason != null) return;
                        update(transfer, "saving", 100);
                        refreshNotification();
                    });
            fileUri = export(directory, transfer);
            state = "complete";
            // The staged copy is deleted only after export has written every file.
            delete(directory);
        } catch (Exception ignored) {
            // Failed and interrupted transfers keep staged files for a later attempt; only a
            // cancelled one discards them.
            if ("cancelled".equals(transfer.stopReason)) delete(directory);
        } finally {
            if (wakeLock.isHeld()) wakeLock.release();
            Uri savedFile = fileUri;
            String finalState = state;
            main.post(() -> finish(transfer, finalState, savedFile == null ? "" : savedFile.toString()));
        }
    }

    /**
     * Copies staged files named video.* into the tree chosen in job.folder, named fileStem(title)
     * plus the original suffix. Empty, non-file, .part, .ytdl and .temp. files are skipped, as is
     * anything that is neither a media extension nor a subtitle or lyric sidecar. On any failure,
     * stop, or when no media file was written, every document created so far is deleted and the
     * exception rethrown.
     */
    private Uri export(File directory, Transfer transfer) throws Exception {
        DownloadJob job = transfer.entry.job();
        transfer.checkRunning();
        Uri treeUri = Uri.parse(job.folder);
        Uri parent =
                DocumentsContract.buildDocumentUriUsingTree(
                        treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        File[] files = directory.listFiles();
        if (files == null) throw new Exception("Missing output");
        List<Uri> createdDocuments = new ArrayList<>();
        Uri savedMedia = null;
        try {
            for (File file : files) {
                if (!file.isFile() || !file.getName().startsWith("video.") || file.length() == 0)
                    continue;
                if (file.getName().endsWith(".part") || file.getName().endsWith(".ytdl")) continue;
                if (file.getName().contains(".temp.")) continue;
                // Example: video.en.vtt gives suffix .en.vtt, which fails the media pattern but
                // matches the sidecar pattern.
                String suffix = file.getName().substring("video".length());
                boolean media =
                        suffix.matches("\\.(mp4|mkv|webm|m4a|aac|opus|ogg|mp3|wav|flac)");
                // Subtitle and lyric sidecars are exported next to the media file.
                if (!media
                        && !suffix.matches(
                                "\\.[A-Za-z0-9_.-]+\\.(srt|vtt|ass|ttml|srv1|srv2|srv3|json3|lrc)")) {
                    continue;
                }
                String type =
                        suffix.endsWith(".mp4")
                                ? "video/mp4"
                                : suffix.endsWith(".mkv")
                                ? "video/x-matroska"
                                : suffix.endsWith(".webm")
                                ? "video/webm"
                                : job.audioOnly && media
                                ? "audio/*"
                                : "application/octet-stream";
                Uri document =
                        DocumentsContract.createDocument(
                                getContentResolver(),
                                parent,
                                type,
                                DownloadPolicy.fileStem(job.title) + suffix);
                if (document == null) throw new Exception("Cannot create file");
                createdDocuments.add(document);
                try (FileInputStream input = new FileInputStream(file);
                        OutputStream output =
                                getContentResolver().openOutputStream(document, "w")) {
                    if (output == null) throw new Exception("Cannot write file");
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checking per 64 KiB chunk lets a cancel interrupt a long copy.
                        transfer.checkRunning();
                        output.write(buffer, 0, read);
                    }
                }
                // With several media files, the last one in listing order becomes the returned
                // URI.
                if (media) savedMedia = document;
            }
            transfer.checkRunning();
            if (savedMedia == null) throw new Exception("Missing video");
            return savedMedia;
        } catch (Exception exception) {
            for (Uri document : createdDocuments) {
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), document);
                } catch (Exception ignored) {
                    // Cleanup must not hide the original storage failure.
                }
            }
            throw exception;
        }
    }

    /**
     * Deletes children depth-first because File.delete cannot remove a non-empty directory;
     * failures are ignored.
     */
    private static void delete(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) delete(child);
        directory.delete();
    }

    /**
     * Runs on the main thread. Removing the job from inFlight also ends any stopEngine retries. A
     * result other than complete is replaced by the stop reason, so a stopped transfer records
     * cancelled or interrupted rather than failed; percent is 100 only when complete.
     */
    private void finish(Transfer transfer, String state, String savedTo) {
        inFlight.remove(transfer.entry.job().id);
        if (!"complete".equals(state) && transfer.stopReason != null) {
            state = transfer.stopReason;
        }
        DownloadQueue.update(
                preferences(),
                new DownloadQueue.Entry(
                        transfer.entry.job(),
                        state,
                        "complete".equals(state) ? 100 : 0,
                        transfer.entry.queuedAt(),
                        savedTo));
        if (service != null) service.schedule();
    }

    /**
     * service is cleared before recover because recover returns early while a service is
     * registered.
     */
    private void shutdown() {
        service = null;
        foreground = false;
        recover(preferences());
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void interruptDownloads() {
        // Stop every running transfer as interrupted; only cancelled transfers lose their staged files.
        for (Transfer transfer : inFlight.values()) {
            if (transfer.stopReason == null) stop(transfer, "interrupted");
        }
    }

    /**
     * Called when the system's foreground-service time limit is reached; running transfers are
     * interrupted before the service stops.
     */
    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        interruptDownloads();
        shutdown();
    }

    @Override
    public void onDestroy() {
        // Only the instance still registered does this cleanup, since shutdown already did it
        // otherwise.
        if (service == this) {
            interruptDownloads();
            service = null;
            foreground = false;
            recover(preferences());
        }
        super.onDestroy();
    }

    /**
     * Per-job state shared by the main thread and the worker; stopReason is volatile because it is
     * written on the main thread and read on the worker, while lastProgress is used only by the
     * worker's progress callback.
     */
    private static final class Transfer {
        final DownloadQueue.Entry entry;
        final int fragments;
        volatile String stopReason;
        long lastProgress;

        Transfer(DownloadQueue.Entry entry, int fragments) {
            this.entry = entry;
            this.fragments = fragments;
        }

        /**
         * The InterruptedException lands in runDownload's catch like any other failure, and finish
         * then substitutes the stop reason.
         */
        void checkRunning() throws InterruptedException {
            if (stopReason != null) throw new InterruptedException();
        }
    }
}
