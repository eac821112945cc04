/*
 * Builds and drives the download dialogs: a picker that offers formats once a media source has
 * been inspected in the background, a progress list of stored jobs that refreshes when preferences
 * change, and a licence sheet. Each sheet replaces the previous one through sheet(), which
 * dismisses the old dialog and then points footer, folderLabel and the other per-sheet fields at
 * the new one. clearSheet() resets those fields and bumps a generation counter, so late background
 * results and folder-picker callbacks are dropped. Saving needs a tree URI with a persisted write
 * grant; jobs are built as JSON and handed to DownloadService.
 */
package watch.yama.app;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Owns the download sheets and their state. */
final class DownloadController {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    /**
     * Registered in the constructor, so the controller has to be created before the activity
     * reaches the started state, as the AndroidX result API requires.
     */
    private final ActivityResultLauncher<Uri> folderPicker;
    /**
     * A single worker thread, so inspections run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The dialog this controller currently owns, or null when none is shown; clearSheet only
     * resets state for this exact instance.
     */
    private Dialog dialog;
    private TextView folderLabel;
    private LinearLayout footer;
    /**
     * One-shot continuation for the folder picker. It is consumed by the result callback and
     * cleared with the sheet, so it never runs against a replaced sheet.
     */
    private Consumer<String> afterFolderSelection;
    /**
     * Set by showProgress and unregistered in clearSheet, so at most one listener is registered at
     * a time.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener observer;
    /**
     * Id of the inspection still running, so that clearSheet can cancel it through DownloadEngine.
     */
    private String inspectId;
    /**
     * Incremented every time a sheet is cleared. Background work captures the value at launch and
     * applies its result only if the value has not changed.
     */
    private int generation;
    /**
     * Set once by close(); after that prepare returns at once and pending callbacks do nothing.
     */
    private boolean closed;
    private DownloadStrings text = new DownloadStrings("ps");
    /**
     * Created lazily, and only when the host is not a NativeHomeActivity; it is released in
     * close().
     */
    private NativeService fallbackArtwork;

    DownloadController(AppCompatActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("yama_downloads", Context.MODE_PRIVATE);
        // Queue recovery runs before any sheet reads the stored jobs.
        DownloadService.recover(prefs);
        folderPicker = activity.registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            // The continuation is taken and cleared first, so a later picker result cannot run it
            // a second time.
            Consumer<String> next = afterFolderSelection;
            afterFolderSelection = null;
            // A null URI means the user backed out; the stored folder and the label stay as they
            // were.
            if (uri == null) return;
            try {
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                prefs.edit().putString("folder", uri.toString()).apply();
                if (folderLabel != null) {
                    folderLabel.setText(text.changeFolder());
                    NativeStyle.type(folderLabel, true);
                }
            } catch (SecurityException denied) {
                Toast.makeText(activity, text.folderDenied(), Toast.LENGTH_LONG).show();
                return;
            }
            // Resumes the waiting action (start or retry) only while the controller is open and a
            // sheet is still visible.
            if (next != null && !closed && dialog != null && dialog.isShowing()) next.accept(uri.toString());
        });
    }

    /**
     * A folder counts only when a persisted grant with write access exists for exactly the same
     * URI string. For an empty value the method returns false without querying the resolver.
     */
    private boolean canWriteFolder(String uri) {
        if (uri.isEmpty()) return false;
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && uri.equals(permission.getUri().toString())) return true;
        }
        return false;
    }

    /**
     * The continuation is stored before launching, because the result arrives later through the
     * callback registered in the constructor. The picker opens at the current folder only if that
     * folder is still writable; otherwise it gets null and the system chooses where to start.
     */
    private void pickFolder(Consumer<String> next) {
        afterFolderSelection = next;
        try {
            String current = prefs.getString("folder", "");
            folderPicker.launch(canWriteFolder(current) ? Uri.parse(current) : null);
        }
        catch (ActivityNotFoundException missing) {
            afterFolderSelection = null;
            Toast.makeText(activity, text.folderDenied(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A stored "folder" preference takes priority, and saved is used only when none is stored. For
     * example, a retry falls back to the job's own folder only on a fresh install. If the folder
     * cannot be written, the picker runs and next receives the newly granted URI.
     */
    private void withSaveFolder(String saved, Consumer<String> next) {
        String folder = prefs.getString("folder", saved);
        if (canWriteFolder(folder)) next.accept(folder);
        else pickFolder(next);
    }

    /**
     * The button is kept in folderLabel so the picker callback can change its text. Clicking it
     * passes no continuation, so choosing a folder there only saves it.
     */
    private TextView folderButton() {
        boolean hasFolder = canWriteFolder(prefs.getString("folder", ""));
        folderLabel = button(hasFolder ? text.changeFolder() : text.folder(), () -> pickFolder(null));
        return folderLabel;
    }

    void prepare(String kind, String id, String language) {
        prepare(kind, id, language, "");
    }

    /**
     * Returns quietly for an invalid reference or a closed controller. Otherwise it swaps in the
     * strings for the given language, opens a loading sheet, and runs both the source lookup and
     * the inspection on the executor. The results come back on the UI thread.
     */
    void prepare(String kind, String id, String language, String artwork) {
        if (closed || !DownloadPolicy.validReference(kind, id)) return;
        text = new DownloadStrings(language);
        LinearLayout body = sheet(text.title());
        body.addView(label(text.loading(), false));
        // Results are dropped if the sheet was replaced or closed meanwhile.
        int expected = generation;
        // A random id lets clearSheet cancel this particular inspection if the sheet goes away
        // first.
        String analysis = "inspect-" + UUID.randomUUID();
        inspectId = analysis;
        executor.execute(() -> {
            try {
                JSONObject source = DownloadEngine.source(kind, id);
                DownloadCatalog catalog = DownloadEngine.inspect(activity.getApplicationContext(), source.getString("url"),
                        analysis);
                activity.runOnUiThread(() -> {
                    // choices replaces the loading sheet only if no sheet change happened since
                    // launch, checked by comparing the generation.
                    if (!closed && expected == generation && dialog != null && dialog.isShowing()) choices(source, catalog, artwork);
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (closed || expected != generation || dialog == null || !dialog.isShowing()) return;
                    body.removeAllViews();
                    body.addView(label(text.unavailable(), false));
                    // Retry calls prepare again with the same arguments, which opens a new sheet
                    // with a new generation and inspection id.
                    body.addView(button(text.retry(), () -> prepare(kind, id, language, artwork)));
                });
            }
        });
    }

    /**
     * Builds the option spinners from the catalog. The start button reads their state only when it
     * is pressed, after a folder has been secured.
     */
    private void choices(JSONObject source, DownloadCatalog catalog, String artwork) {
        inspectId = null;
        LinearLayout body = sheet(source.optString("title", text.title()));
        List<String> formats = catalog.containers();
        boolean video = !formats.isEmpty();
        List<String> modes = new ArrayList<>();
        // Mode entries are ordered with video first and audio second. Example: containers [mp4,
        // webm] with audio gives [video, audio only], so position 1 means audio only. With no
        // containers, audioOnly comes from !video whatever the position.
        if (video) modes.add(catalog.hasAudio() ? text.video() : text.videoOnly());
        if (catalog.hasAudio()) modes.add(text.audioOnly());
        Spinner mode = spinner(body, text.mode(), modes);
        List<String> formatLabels = new ArrayList<>();
        for (String format : formats) formatLabels.add(format.toUpperCase(Locale.ROOT));
        Spinner format = spinner(body, text.format(), formatLabels);
        Spinner quality = spinner(body, text.quality(), Collections.singletonList(text.original()));
        List<String> languages = catalog.languages();
        List<String> languageLabels = new ArrayList<>();
        for (String item : languages) languageLabels.add(text.language(item));
        Spinner audio = spinner(body, text.audio(), languageLabels);
        List<String> subtitleChoices = new ArrayList<>();
        subtitleChoices.add(text.none());
        for (DownloadCatalog.Subtitle subtitle : catalog.subtitles) subtitleChoices.add(subtitle.toString());
        Spinner subtitle = spinner(body, text.subtitles(), subtitleChoices);
        // The subtitle row is hidden when there are no subtitles. Its spinner still holds only
        // "none" at index 0, so no subtitle is chosen.
        if (catalog.subtitles.isEmpty()) ((View) subtitle.getParent()).setVisibility(View.GONE);
        // Shared between refresh and the start action. When it is not empty, it lists the heights
        // in the same order as the quality spinner's entries.
        List<Integer> heights = new ArrayList<>();
        // Recomputes the languages and heights that the chosen container and mode allow.
        // Audio-only always uses "mkv" as the container. Math.max(0, ...) covers a position of -1
        // when nothing is selected yet.
        Runnable refresh = () -> {
            boolean audioOnly = !video || mode.getSelectedItemPosition() == 1;
            String container = audioOnly ? "mkv" : formats.get(Math.max(0, format.getSelectedItemPosition()));
            String selectedAudio = languages.get(Math.max(0, audio.getSelectedItemPosition()));
            List<String> nextLanguages = catalog.languages(container, audioOnly);
            // The list is changed in place because the start action reads the same instance. The
            // adapter is rebuilt only when the list differs, and the previously chosen language is
            // kept if it is still offered; otherwise position 0 is used.
            if (!languages.equals(nextLanguages)) {
                languages.clear();
                languages.addAll(nextLanguages);
                List<String> labels = new ArrayList<>();
                for (String item : languages) labels.add(text.language(item));
                audio.setAdapter(adapter(labels));
                audio.setSelection(Math.max(0, languages.indexOf(selectedAudio)));
            }
            // Read again because the adapter may have just been replaced.
            String audioLanguage = languages.get(Math.max(0, audio.getSelectedItemPosition()));
            ((View) audio.getParent()).setVisibility(languages.size() > 1 ? View.VISIBLE : View.GONE);
            ((View) format.getParent()).setVisibility(audioOnly ? View.GONE : View.VISIBLE);
            ((View) quality.getParent()).setVisibility(audioOnly ? View.GONE : View.VISIBLE);
            List<Integer> next = audioOnly ? Collections.emptyList() : catalog.heights(container, audioLanguage);
            // Returning early when the heights are unchanged leaves the user's quality choice
            // alone.
            if (heights.equals(next)) return;
            int preferredIndex = quality.getSelectedItemPosition();
            // The preference is kept as a height value, not a position. Example: heights [1080,
            // 720, 480] at position 1 gives 720; if the new list is [720, 480], the selection
            // becomes index 0. A height that is no longer listed gives indexOf -1, which becomes
            // 0.
            int preferred = preferredIndex >= 0 && preferredIndex < heights.size() ? heights.get(preferredIndex) : -1;
            heights.clear();
            heights.addAll(next);
            List<String> labels = new ArrayList<>();
            for (int height : heights) labels.add(height > 0 ? height + "p" : text.original());
            // An empty heights list still shows a single "original" entry, so the spinner is never
            // empty; the start action then uses height 0.
            if (labels.isEmpty()) labels.add(text.original());
            quality.setAdapter(adapter(labels));
            quality.setSelection(Math.max(0, heights.indexOf(preferred)));
        };
        // Only mode, format and audio change which options are available, so quality and subtitle
        // get no listener.
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) { refresh.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        mode.setOnItemSelectedListener(changed);
        format.setOnItemSelectedListener(changed);
        audio.setOnItemSelectedListener(changed);
        // Fills the dependent spinners right away. Later calls from the listeners are cheap
        // because of the equality checks.
        refresh.run();
        body.addView(folderButton());
        body.addView(label(text.hint(), false));
        // The folder is resolved first, so if the picker has to run, the spinner state is read
        // after the user returns. Any failure, such as a JSON error or an index out of range, ends
        // in the start-failed toast instead of a crash.
        TextView start = button(text.start(), () -> withSaveFolder("", folder -> {
            try {
                boolean audioOnly = !video || mode.getSelectedItemPosition() == 1;
                String selectedFormat = audioOnly ? "mkv" : formats.get(format.getSelectedItemPosition());
                // Height 0 is sent for audio-only jobs and when the catalog listed no heights.
                int height = audioOnly || heights.isEmpty() ? 0 : heights.get(quality.getSelectedItemPosition());
                String selector = catalog.select(audioOnly, selectedFormat, height, languages.get(audio.getSelectedItemPosition()));
                DownloadCatalog.Subtitle selectedSubtitle = subtitle.getSelectedItemPosition() > 0
                        ? catalog.subtitles.get(subtitle.getSelectedItemPosition() - 1) : null;
                JSONObject request = new JSONObject()
                        .put("jobId", UUID.randomUUID().toString())
                        .put("title", source.optString("title", "Yama Watch"))
                        .put("url", source.getString("url"))
                        .put("image", artwork.isEmpty() ? catalog.thumbnail : artwork)
                        .put("qualityHeight", height)
                        .put("mediaKind", source.getString("kind"))
                        .put("mediaId", source.getString("id"))
                        .put("selector", selector)
                        .put("container", selectedFormat)
                        .put("audioOnly", audioOnly)
                        .put("subtitle", selectedSubtitle == null ? "" : selectedSubtitle.language)
                        .put("automaticSubtitle", selectedSubtitle != null && selectedSubtitle.automatic)
                        .put("folder", folder)
                        .put("locale", text.locale);
                DownloadJob job = new DownloadJob(request);
                // Notification permission is asked before the service starts, and then the picker
                // sheet is replaced by the job list.
                requestNotifications();
                DownloadService.start(activity, job);
                showProgress();
            } catch (Exception malformed) {
                Toast.makeText(activity, text.startFailed(), Toast.LENGTH_LONG).show();
            }
        }));
        start.setTextColor(0xFF081119);
        start.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x25000000),
                NativeStyle.surface(0xFFE7C786, 0, dp(12), 0), null));
        footer.addView(start);
        footer.setVisibility(View.VISIBLE);
    }

    void showProgress(String language) {
        text = new DownloadStrings(language);
        showProgress();
    }

    /**
     * Recovers the queue, then opens a fixed-height sheet so the library list fills it and scrolls
     * on its own. It also wires the library's user actions to DownloadService and to the file and
     * folder openers.
     */
    void showProgress() {
        DownloadService.recover(prefs);
        LinearLayout body = sheet(text.downloads(), true);
        DownloadLibrary library = new DownloadLibrary(activity, text, new DownloadLibrary.Actions() {
            @Override public void artwork(ImageView image, String url) {
                // Artwork is loaded through the host activity when possible; otherwise one shared
                // fallback service is used.
                if (activity instanceof NativeHomeActivity) ((NativeHomeActivity) activity).artwork(image, url);
                else {
                    if (fallbackArtwork == null) fallbackArtwork = new NativeService();
                    fallbackArtwork.artwork(image, url);
                }
            }
            @Override public void cancel(DownloadJob job) {
                DownloadService.cancel(activity, job.id);
            }
            @Override public void retry(DownloadJob job) {
                DownloadController.this.retry(job);
            }
            @Override public void open(DownloadQueue.Entry item) {
                // A finished job with a saved file opens that file; otherwise its folder is
                // opened.
                if (!item.savedFile().isEmpty()) openFile(item.job(), item.savedFile());
                else openFolder(item.job());
            }
            @Override public void folder(DownloadJob job) {
                openFolder(job);
            }
            @Override public void forget(DownloadJob job) {
                // Removing a job goes through a confirmation dialog, and only the positive button
                // calls DownloadService.forget.
                new AlertDialog.Builder(activity)
                        .setTitle(text.remove())
                        .setMessage(text.word("Your saved file stays in its folder.",
                                "\u062e\u0648\u0646\u062f\u064a \u0634\u0648\u06cc \u0641\u0627\u06cc\u0644 \u0628\u0647 \u067e\u0647 \u062e\u067e\u0644\u06d0 \u067e\u0648\u069a\u06cd \u06a9\u06d0 \u067e\u0627\u062a\u06d0 \u0634\u064a.",
                                "\u0641\u0627\u06cc\u0644 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u062f\u0631 \u067e\u0648\u0634\u0647 \u0628\u0627\u0642\u06cc \u0645\u06cc\u200c\u0645\u0627\u0646\u062f."))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(text.remove(), (ignored, which) -> DownloadService.forget(activity, job.id))
                        .show();
            }
        }, activity instanceof NativeHomeActivity ? ((NativeHomeActivity) activity).catalog() : null);
        // Full height works here because fixed sheets place the body directly in the root, not
        // inside a ScrollView.
        body.addView(library.list, new LinearLayout.LayoutParams(MATCH, MATCH));
        footer.addView(folderButton());
        footer.setVisibility(View.VISIBLE);
        // Reacts only to changes of the "jobs" key. The listener is registered after the list
        // exists and is followed by one direct update, so the list is filled even before any
        // change.
        observer = (storage, key) -> {
            if ("jobs".equals(key)) library.update(DownloadQueue.read(prefs));
        };
        prefs.registerOnSharedPreferenceChangeListener(observer);
        library.update(DownloadQueue.read(prefs));
    }

    /**
     * Opens the root document of the job's tree URI in a folder viewer. A malformed URI, a lost
     * permission or no handling app each end in a toast.
     */
    private void openFolder(DownloadJob job) {
        try {
            Uri tree = Uri.parse(job.folder);
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(document, DocumentsContract.Document.MIME_TYPE_DIR)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (SecurityException | IllegalArgumentException | ActivityNotFoundException ignored) {
            Toast.makeText(activity, text.openFailed(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the job from its own JSON with only the folder replaced, after the same folder
     * check that the start button uses.
     */
    private void retry(DownloadJob job) {
        withSaveFolder(job.folder, folder -> {
            try {
                DownloadJob retry = new DownloadJob(job.json().put("folder", folder));
                requestNotifications();
                DownloadService.start(activity, retry);
            } catch (Exception malformed) {
                Toast.makeText(activity, text.startFailed(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openFile(DownloadJob job, String file) {
        // Only content URIs are opened; any other value, null included, is ignored without a
        // message.
        if (file == null || !file.startsWith("content://")) return;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(file), job.audioOnly ? "audio/*" : "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity, text.openFailed(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a fixed summary label, then the bundled licence text read fully into memory as UTF-8.
     * If the asset cannot be read, only the summary is shown.
     */
    void showLicences() {
        LinearLayout body = sheet("Open-source licences");
        body.addView(label("Yama Watch Android download preview · GPL-3.0\n\nDownload engine: youtubedl-android 0.18.1 (project contributors), yt-dlp and FFmpeg. Corresponding source is provided beside the APK. The download interface is Yama Watch’s own interface.", false));
        try (InputStream input = activity.getAssets().open("GPL-3.0.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            TextView licence = label(output.toString("UTF-8"), false);
            licence.setTextIsSelectable(true);
            body.addView(licence);
        } catch (Exception ignored) { }
    }

    /**
     * Does anything only on API 33 or later. The "asked" flag is written before the request, so
     * the prompt appears at most once even if the user denies it.
     */
    private void requestNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED || prefs.getBoolean("notificationAsked", false)) return;
        prefs.edit().putBoolean("notificationAsked", true).apply();
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 303);
    }

    private LinearLayout sheet(String title) { return sheet(title, false); }

    /**
     * Dismisses the current sheet first, which clears its state, then builds a new dialog with a
     * header, a body and an initially hidden footer, and returns the body for callers to fill.
     * Every locale other than "en" gets right-to-left layout.
     */
    private LinearLayout sheet(String title, boolean fixedHeight) {
        dismiss();
        Dialog next = new Dialog(activity);
        dialog = next;
        next.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(!"en".equals(text.locale) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF12151C);
        background.setCornerRadius(dp(24));
        background.setStroke(dp(1), 0xFF363D44);
        root.setBackground(background);
        root.setClipToOutline(true);
        ViewCompat.setAccessibilityPaneTitle(root, title);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(dp(12), dp(6), dp(10), dp(6));
        ImageView brand = new ImageView(activity);
        brand.setImageResource(R.drawable.ic_yama_watch);
        brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(brand, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView heading = label("YAMA WATCH · " + title, true);
        heading.setTextSize(15);
        heading.setPaddingRelative(dp(8), dp(4), dp(6), dp(4));
        ViewCompat.setAccessibilityHeading(heading, true);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView close = button("×", this::dismiss);
        close.setTextSize(22);
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription(text.word("Close downloads",
                "\u0689\u0627\u0648\u0646\u0644\u0648\u0689\u0648\u0646\u0647 \u0628\u0646\u062f \u06a9\u0693\u0626",
                "\u0628\u0633\u062a\u0646 \u062f\u0627\u0646\u0644\u0648\u062f\u0647\u0627"));
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        View separator = new View(activity);
        separator.setBackgroundColor(0xFF363D44);
        root.addView(separator, new LinearLayout.LayoutParams(MATCH, dp(1)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setScrollIndicators(0);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(6), dp(16), dp(18));
        // Fixed-height sheets give the body the remaining space directly; other sheets wrap it in
        // a ScrollView so long content can scroll.
        if (fixedHeight) root.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1));
        else {
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
            scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        }
        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), 0, dp(16), dp(14));
        footer.setVisibility(View.GONE);
        root.addView(footer);
        next.setContentView(root);
        next.setCanceledOnTouchOutside(true);
        // The listener passes its own dialog, so a late dismissal of a replaced dialog cannot
        // clear the newer sheet.
        next.setOnDismissListener(ignored -> clearSheet(next));
        next.show();
        // The window is sized after show(). Width is the screen width minus 24dp, capped at 480dp.
        // Example: 1080px at density 3 gives min(1008, 1440) = 1008.
        Window window = next.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int inset = metrics.widthPixels > dp(24) ? metrics.widthPixels - dp(24) : metrics.widthPixels;
            int width = Math.min(inset, dp(480));
            int parentHeight = activity.getWindow().getDecorView().getHeight();
            // Fixed sheets use 82% of the activity's height, capped at 720dp. Example: 2000px at
            // density 3 gives min(2160, 1640) = 1640. Before layout the decor height is 0, and the
            // sheet then wraps its content.
            int height = fixedHeight && parentHeight > 0
                    ? Math.min(dp(720), Math.round(parentHeight * 0.82f)) : WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.68f;
            attributes.y = dp(8);
            window.setAttributes(attributes);
        }
        return body;
    }

    private TextView label(String value, boolean title) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(title ? 0xFFE5BB65 : 0xFFF6F4EF);
        view.setTextSize(title ? 19 : 14);
        view.setPadding(0, dp(10), 0, dp(10));
        NativeStyle.type(view, title);
        return view;
    }

    /**
     * Adapts a Runnable to a click listener.
     */
    private TextView button(String value, Runnable action) {
        return button(value, view -> action.run());
    }

    /**
     * Builds a full-width button with a 12dp top margin and a 48dp minimum height. The theme tint
     * is cleared so the custom rippled background shows.
     */
    private TextView button(String value, View.OnClickListener action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        NativeStyle.type(button, true);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFE7C786);
        button.setMinWidth(0);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setMinimumHeight(dp(48));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF1E2126);
        drawable.setCornerRadius(dp(10));
        drawable.setStroke(dp(1), 0xFF6E5B35);
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x24FFFFFF), drawable, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        button.setOnClickListener(action);
        button.setFocusable(true);
        return button;
    }

    /**
     * Caption and spinner share a group, which is why callers hide a whole row through
     * getParent(). The generated id lets the caption name the spinner for accessibility.
     */
    private Spinner spinner(LinearLayout body, String name, List<String> values) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        Spinner spinner = new Spinner(activity);
        spinner.setId(View.generateViewId());
        spinner.setContentDescription(name);
        spinner.setMinimumHeight(dp(48));
        spinner.setAdapter(adapter(values));
        TextView caption = label(name, false);
        caption.setLabelFor(spinner.getId());
        group.addView(caption);
        group.addView(spinner);
        body.addView(group);
        return spinner;
    }

    private ArrayAdapter<String> adapter(List<String> values) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Converts dp to pixels with the current density and rounds to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns true only when a visible dialog was closed. clearSheet runs before dismiss(), so the
     * dismiss listener's own clearSheet call finds dialog already changed and returns.
     */
    boolean dismiss() {
        Dialog current = dialog;
        if (current == null) return false;
        boolean visible = current.isShowing();
        clearSheet(current);
        if (visible) current.dismiss();
        return visible;
    }

    /**
     * Acts only for the dialog currently owned. It bumps the generation, cancels any running
     * inspection and drops all per-sheet references and listeners.
     */
    private void clearSheet(Dialog current) {
        if (dialog != current) return;
        dialog = null;
        generation++;
        if (inspectId != null) DownloadEngine.cancel(inspectId);
        inspectId = null;
        folderLabel = null;
        footer = null;
        afterFolderSelection = null;
        if (observer != null) prefs.unregisterOnSharedPreferenceChangeListener(observer);
        observer = null;
    }

    /**
     * Ends the controller for good: closes the sheet, interrupts queued or running inspections and
     * releases the fallback artwork service.
     */
    void close() {
        closed = true;
        dismiss();
        executor.shutdownNow();
        if (fallbackArtwork != null) fallbackArtwork.close();
    }
}
