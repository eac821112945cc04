/*
 * Builds the downloads screen as a list adapter. `update()` sorts the queue entries and splits
 * them into in-progress, saved and history groups, each preceded by a heading string that carries
 * its count. It then either rebuilds the list or rebinds the visible rows in place when row
 * identities are unchanged. The constructor indexes poster images from an optional catalogue,
 * keyed by kind and id, and rows fall back to that index when a job has no image. Each row is a
 * reusable card whose buttons send taps to the `Actions` callbacks, choosing the action from the
 * entry's state at tap time.
 */
package watch.yama.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Items are of two kinds: String headings, which are view type 0 and disabled, and
 * `DownloadQueue.Entry` rows, which are view type 1 and clickable.
 */
final class DownloadLibrary extends BaseAdapter {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Callbacks the rows invoke; `artwork` is asked to load the given image into the given view.
     */
    interface Actions {
        void retry(DownloadJob job);
        void cancel(DownloadJob job);
        void forget(DownloadJob job);
        void open(DownloadQueue.Entry item);
        void folder(DownloadJob job);
        void artwork(ImageView target, String image);
    }

    private final Context context;
    private final DownloadStrings text;
    private final Actions actions;
    private final NumberFormat number;
    /**
     * Maps "kind:id" keys to artwork images; it is filled only in the constructor and read by
     * `bind()` when a job has no image of its own.
     */
    private final Map<String, String> posters = new HashMap<>();
    final ListView list;
    /**
     * Current rows in display order; `update()` replaces its contents wholesale.
     */
    private final List<Object> items = new ArrayList<>();

    DownloadLibrary(Context context, DownloadStrings text, Actions actions, JSONObject catalogue) {
        this.context = context;
        this.text = text;
        this.actions = actions;
        // Locale-aware integer formatting for counts, percentages and quality heights, so digits
        // follow `text.locale`.
        number = NumberFormat.getIntegerInstance(Locale.forLanguageTag(text.locale));
        list = new ListView(context);
        list.setSelector(android.R.color.transparent);
        list.setDivider(null);
        list.setItemsCanFocus(true);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setAdapter(this);
        // A null catalogue leaves the poster index empty; each movie is indexed with its own
        // artwork, and each episode with artwork derived from both its movie and itself.
        if (catalogue != null) {
            for (JSONObject movie : NativeTitles.items(catalogue.optJSONArray("movies"))) {
                indexPoster(movie, NativeHomeActivity.downloadArtwork(movie, null));
                for (JSONObject episode : NativeTitles.items(movie.optJSONArray("episodes"))) {
                    indexPoster(episode, NativeHomeActivity.downloadArtwork(movie, episode));
                }
            }
        }
    }

    /**
     * Only sources that carry a `nativeDownload` reference and a non-empty image are indexed; a
     * later source with the same key overwrites an earlier one.
     */
    private void indexPoster(JSONObject source, String image) {
        JSONObject ref = source.optJSONObject("nativeDownload");
        if (ref != null && !image.isEmpty()) {
            posters.put(ref.optString("kind") + ":" + ref.optString("id"), image);
        }
    }

    /**
     * Sorts the caller's list in place, so the list passed in must be mutable. If the old items
     * were the heading "In progress · 1" and entry A, and a new poll gives the same heading and
     * entry A at a higher percent, the shape is unchanged and only the visible rows rebind.
     */
    void update(List<DownloadQueue.Entry> sourceItems) {
        sourceItems.sort(DownloadQueue::compareForDisplay);
        List<Object> nextItems = new ArrayList<>();
        group(nextItems, text.word("In progress", "روان ډاونلوډونه", "در حال دانلود"), sourceItems, 0);
        group(nextItems, text.word("Saved", "خوندي شوي", "ذخیره‌شده"), sourceItems, 1);
        group(nextItems, text.word("Download history", "د ډاونلوډونو مخینه", "تاریخچهٔ دانلود"), sourceItems, 2);
        // With no entries at all, a single placeholder string is shown; being a String, it renders
        // as a disabled heading.
        if (nextItems.isEmpty()) {
            nextItems.add(text.word("No downloads yet", "تر اوسه ډاونلوډ نشته", "هنوز دانلودی وجود ندارد"));
        }
        // Entries compare by job id, so progress changes alone don't count as a reshape. Headings
        // compare by text, which includes the count, so moving an entry between groups forces a
        // full refresh.
        boolean sameShape = nextItems.size() == items.size();
        for (int i = 0; sameShape && i < nextItems.size(); i++) {
            Object before = items.get(i);
            Object after = nextItems.get(i);
            if (before instanceof DownloadQueue.Entry && after instanceof DownloadQueue.Entry) {
                sameShape = ((DownloadQueue.Entry) before).job().id
                        .equals(((DownloadQueue.Entry) after).job().id);
            } else {
                sameShape = before.equals(after);
            }
        }
        // The items are replaced before either branch, so both `getView` and the in-place rebind
        // read the new list.
        items.clear();
        items.addAll(nextItems);
        if (!sameShape) {
            notifyDataSetChanged();
            return;
        }
        // Same rows in the same order: rebind the visible rows in place.
        int first = list.getFirstVisiblePosition();
        // The `first + i` bound stops the loop if the ListView holds more children than items
        // remain. Only `LibraryRow` children at entry positions are rebound; headings are left
        // alone because their text is unchanged.
        for (int i = 0; i < list.getChildCount() && first + i < items.size(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof LibraryRow && items.get(first + i) instanceof DownloadQueue.Entry) {
                ((LibraryRow) child).bind((DownloadQueue.Entry) items.get(first + i));
            }
        }
    }

    /**
     * Appends the entries whose category equals `kind` (0 pending, 1 state "complete", 2 anything
     * else), keeping the sorted order. It then inserts the heading at the group's start, so three
     * pending entries give "In progress  ·  3" followed by those three. An empty group adds
     * nothing.
     */
    private void group(List<Object> output, String title, List<DownloadQueue.Entry> all, int kind) {
        int start = output.size();
        int count = 0;
        for (DownloadQueue.Entry item : all) {
            int itemKind = item.pending() ? 0 : "complete".equals(item.state()) ? 1
                    : 2;
            if (itemKind != kind) {
                continue;
            }
            output.add(item);
            count++;
        }
        if (count > 0) {
            output.add(start, title + "  ·  " + number.format(count));
        }
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * Ids are positions, so they shift whenever rows are inserted or removed.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public int getViewTypeCount() { return 2; }
    /**
     * Headings are the only String items; `isEnabled` depends on this split, so only entry rows
     * take clicks or focus.
     */
    @Override public int getItemViewType(int position) { return getItem(position) instanceof String ? 0 : 1; }
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public boolean isEnabled(int position) { return getItemViewType(position) == 1; }

    /**
     * A recycled view is reused only when it has the class this position needs; otherwise a fresh
     * heading or row is built.
     */
    @Override public View getView(int position, View reuse, ViewGroup parent) {
        Object source = getItem(position);
        if (source instanceof String) {
            TextView heading = reuse instanceof TextView ? (TextView) reuse
                    : label(15, 0xffe7c786);
            heading.setPaddingRelative(dp(2), dp(13), dp(2), dp(8));
            assign(heading, (String) source, true);
            // Marks headings for accessibility so screen readers can jump between the groups.
            ViewCompat.setAccessibilityHeading(heading, true);
            return heading;
        }
        LibraryRow row = reuse instanceof LibraryRow ? (LibraryRow) reuse
                : new LibraryRow();
        row.bind((DownloadQueue.Entry) getItem(position));
        return row;
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, 12 at density 2.75
     * gives 33.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private TextView label(int size, int color) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(size);
        return view;
    }

    private Button button() {
        Button button = new Button(context);
        // TextView and View keep separate minimum sizes, so both width setters and both height
        // setters are called to hold a 48dp touch target.
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(4), dp(12), dp(4));
        // Clearing the tint keeps the theme from recolouring the custom ripple background set
        // below.
        button.setBackgroundTintList(null);
        button.setTextColor(0xffe7c786);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x24ffffff),
                NativeStyle.surface(0xff1a282e, 0xff435052, dp(9), dp(1)),
                null));
        return button;
    }

    /**
     * Skips the write when the text is unchanged, so frequent progress rebinds don't reset text or
     * restyle the view; `NativeStyle.type` runs only on a real change.
     */
    private void assign(TextView target, String value, boolean bold) {
        if (TextUtils.equals(target.getText(), value)) {
            return;
        }
        target.setText(value);
        NativeStyle.type(target, bold);
        target.setIncludeFontPadding(true);
    }

    /**
     * A card built once and reused across entries. `bind()` swaps in the entry, and the click
     * listeners read `current` when tapped, so they always act on the latest bound entry.
     */
    private final class LibraryRow extends LinearLayout {
        final ImageView image = new ImageView(context);
        final TextView title = label(17, 0xfffaf6ed);
        final TextView status = label(14, 0xffc3ccce);
        final TextView format = label(12, 0xffc3ccce);
        final ProgressBar progress = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        final Button primary = button();
        final Button more;
        /**
         * The last image passed to `actions.artwork`; it starts null, so the first bind always
         * requests artwork, even for an empty string.
         */
        String boundImage;
        DownloadQueue.Entry current;

        LibraryRow() {
            super(context);
            more = button();
            setOrientation(VERTICAL);
            setPadding(0, 0, 0, dp(8));
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            card.setPadding(dp(12), dp(12), dp(12), dp(10));
            card.setBackground(NativeStyle.surface(0xff12202a, 0xff293a44,
                    dp(14), dp(1)));
            addView(card, new LayoutParams(MATCH, WRAP));
            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(top, new LayoutParams(MATCH, WRAP));
            FrameLayout poster = new FrameLayout(context);
            poster.setBackground(NativeStyle.surface(0xff23313a, 0, dp(8), 0));
            poster.setClipToOutline(true);
            // The poster is decorative, so it and its children are hidden from accessibility.
            poster.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // The icon is added before the image, and FrameLayout draws later children on top, so
            // loaded artwork covers the icon.
            poster.addView(new NativeNavIcon(context, "download", 0xffa99369),
                    new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
            top.addView(poster, dp(77), dp(58));
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(VERTICAL);
            LayoutParams detail = new LayoutParams(0, WRAP, 1);
            detail.setMarginStart(dp(11));
            top.addView(copy, detail);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(title);
            copy.addView(status);
            copy.addView(format);
            progress.setProgressTintList(ColorStateList.valueOf(0xffe7c786));
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xffe7c786));
            progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(progress, new LayoutParams(MATCH, dp(12)));
            LinearLayout actionRow = new LinearLayout(context);
            actionRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            actionRow.setPaddingRelative(0, dp(4), 0, 0);
            card.addView(actionRow, new LayoutParams(MATCH, WRAP));
            // Mirrors the label `bind()` picks: pending entries cancel, complete ones open, and
            // all others retry.
            primary.setOnClickListener(ignored -> {
                if (current.pending()) actions.cancel(current.job());
                else if ("complete".equals(current.state())) actions.open(current);
                else actions.retry(current.job());
            });
            actionRow.addView(primary, new LayoutParams(WRAP, WRAP));
            assign(more, "⋮", true);
            more.setTextSize(21);
            // The menu is built on each tap. "Open folder" appears only for a complete entry with
            // a saved file; "remove" always appears. The job is captured when the menu opens, so a
            // rebind before the choice doesn't change its target.
            more.setOnClickListener(ignored -> {
                DownloadJob job = current.job();
                PopupMenu menu = new PopupMenu(context, more);
                if ("complete".equals(current.state()) && !current.savedFile().isEmpty()) {
                    menu.getMenu().add(text.openFolder()).setOnMenuItemClickListener(item -> {
                        actions.folder(job);
                        return true;
                    });
                }
                menu.getMenu().add(text.remove()).setOnMenuItemClickListener(item -> {
                    actions.forget(job);
                    return true;
                });
                menu.show();
            });
            LayoutParams menuButton = new LayoutParams(dp(48), WRAP);
            menuButton.setMarginStart(dp(6));
            actionRow.addView(more, menuButton);
        }

        void bind(DownloadQueue.Entry entry) {
            current = entry;
            DownloadJob job = entry.job();
            // The job's own image wins; otherwise the poster index is looked up by
            // "mediaKind:mediaId", with an empty string when nothing matches.
            String poster = job.image.isEmpty()
                    ? posters.getOrDefault(job.mediaKind + ":" + job.mediaId, "")
                    : job.image;
            // Artwork is requested only when the image changes, so repeated progress rebinds don't
            // reload it.
            if (!poster.equals(boundImage)) {
                actions.artwork(image, poster);
                boundImage = poster;
            }
            assign(title, job.title, true);
            String state = entry.state();
            boolean complete = "complete".equals(state);
            boolean active = "downloading".equals(state);
            boolean indeterminate = "saving".equals(state);
            String statusText;
            switch (state) {
                case "downloading":
                    // The percent shown is clamped to 0–100, so 104 displays as 100% and -3 as 0%.
                    statusText = text.word("Downloading", "ډاونلوډېږي",
                            "در حال دانلود") + " · "
                            + number.format(Math.min(100,
                            Math.max(0, entry.percent())))
                            + "%";
                    break;
                case "complete":
                    statusText = text.word("Downloaded", "ډاونلوډ شوی",
                            "دانلود شده");
                    break;
                case "queued":
                    statusText = text.word("Queued", "په کتار کې", "در صف");
                    break;
                case "failed":
                    statusText = text.word("Download failed",
                            "ډاونلوډ ناکام شو", "دانلود ناکام شد");
                    break;
                case "interrupted":
                    statusText = text.word("Interrupted", "درېدلی",
                            "متوقف شد");
                    break;
                // States without a fixed label are delegated to `text.status`.
                default:
                    statusText = text.status(state);
                    break;
            }
            assign(status, statusText, false);
            // Green for complete, amber for retryable entries, and grey for everything else.
            status.setTextColor(complete ? 0xffa5d7b6
                    : entry.retryable() ? 0xffe6b894 : 0xffc3ccce);
            // A container of "mp4" with height 1080 gives "MP4 · 1080p"; audio-only jobs show only
            // the audio label.
            String formatText = job.audioOnly
                    ? text.audioOnly()
                    : job.container.toUpperCase(Locale.ROOT);
            if (!job.audioOnly && job.qualityHeight > 0) {
                formatText += " · " + number.format(job.qualityHeight) + "p";
            }
            assign(format, formatText, false);
            // A determinate bar while downloading, an indeterminate one while saving, and hidden
            // in every other state.
            progress.setVisibility(active || indeterminate ? VISIBLE : GONE);
            progress.setIndeterminate(indeterminate);
            if (active) {
                progress.setProgress(entry.percent());
            }
            String action;
            if (entry.pending()) {
                action = text.cancel();
            } else if (complete) {
                // A complete entry without a saved file path is labelled as opening the folder
                // rather than a file.
                action = entry.savedFile().isEmpty() ? text.openFolder()
                        : text.openFile();
            } else {
                action = text.retry();
            }
            // The primary button shows for pending, complete, retryable or cancelled entries; a
            // failed entry that isn't retryable hides it.
            primary.setVisibility(entry.pending() || complete
                    || entry.retryable() || "cancelled".equals(state)
                    ? VISIBLE : GONE);
            assign(primary, action, true);
            primary.setContentDescription(action + " · " + job.title);
            // The overflow menu is hidden while the download is pending.
            more.setVisibility(entry.pending() ? GONE : VISIBLE);
            more.setContentDescription(text.word("More options",
                    "نور انتخابونه", "گزینه‌های بیشتر")
                    + " · " + job.title);
        }
    }
}
