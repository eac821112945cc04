/*
 * Builds the catalogue screens of the native home activity as plain Android views from the
 * catalogue JSON: the home page with its hero, shelves, live TV row and library rows, the
 * filterable browse grid, the saved list, and the title detail page with seasons and episodes.
 * Each entry point (home, browse, savedList, detail) builds a new view tree. It reads titles,
 * settings and user progress through the activity and calls back into it to play, open, save or
 * download. State that must outlive those trees is kept in string-keyed fields and passes through
 * saveState and restoreState: scroll offsets, list positions, chosen seasons, the hero slug, the
 * search query and the browse filters. A built home page and the fetched live channels are each
 * reused for up to five minutes.
 */
package watch.yama.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCatalogue {
    private final NativeHomeActivity activity;
    /**
     * Scroll offsets in pixels that survive view rebuilds. The key "home" holds the home page's
     * vertical offset, and keys of the form "shelf:<rtl>:<kind>" hold each horizontal track's
     * offset.
     */
    private final Map<String, Integer> scrollOffsets = new HashMap<>();
    /**
     * Season number last shown on each title's detail page, keyed by slug. Season chip clicks and
     * selectEpisode write it, and detail reads it before falling back to the resume episode's
     * season.
     */
    private final Map<String, Integer> seasonSelections = new HashMap<>();
    /**
     * First visible adapter position and that row's top offset for each ListView key ("browse",
     * "saved", "detail:<slug>"). retainListPosition reads and updates both maps, and browse
     * filters clear the "browse" entries so a new result set starts at the top.
     */
    private final Map<String, Integer> listRows = new HashMap<>(), listTops = new HashMap<>();
    /**
     * heroSlug is the hero title shown last, so a rebuilt or rotated home page keeps it.
     * previousQuery is the live browse search text. browseCategory is a category id or rowKey and
     * browseLanguage an audio code; an empty string means no filter for either.
     */
    private String heroSlug = "", previousQuery = "", browseCategory = "", browseLanguage = "";
    /**
     * browseFilter indexes BrowsePage.types, 0 to 4, where 0 means every content type. browseSort
     * indexes sortNames, 0 to 3, where 0 means relevance. restoreState and restoreBrowseOptions
     * clamp both into these ranges.
     */
    private int browseFilter, browseSort;

    private static final int BG = 0xFF08131A, SURFACE = 0xFF101B22, LINE = 0xFF394345;
    private static final int INK = 0xFFF8F2E8, MUTED = 0xFFB6C0C3, GOLD = 0xFFD7B66E;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Five minutes. A cached home page is reused only while younger than this, and cached live
     * channels older than this trigger a background refetch while the old cards stay visible.
     */
    private static final long HOME_FRESH_MS = 300000L;

    /**
     * Snapshot of one built home page plus the inputs it was built from. home(true) reuses it only
     * while the catalogue object, language and configuration still match. The continuing and saved
     * containers are the only parts renderHomeLibrary empties and refills, so the library shelves
     * can change without rebuilding the rest of the page.
     */
    private static final class HomePage {
        final ScrollView scroll;
        final LinearLayout continuing, saved;
        final List<JSONObject> movies;
        final JSONObject catalogue;
        final String locale;
        final Configuration layout;
        /**
         * elapsedRealtime is monotonic, so changing the device clock cannot make a cached page
         * look younger or older than it is.
         */
        final long created = SystemClock.elapsedRealtime();
        /**
         * Set when saved or watched titles changed after the page was built, and cleared by
         * renderHomeLibrary. Repeated change notifications before a redraw therefore collapse into
         * a single redraw.
         */
        boolean libraryChanged;

        HomePage(ScrollView scroll, LinearLayout continuing, LinearLayout saved,
                List<JSONObject> movies, NativeHomeActivity activity) {
            this.scroll = scroll;
            this.continuing = continuing;
            this.saved = saved;
            this.movies = movies;
            // The catalogue reference is stored, not its contents, and home compares it by
            // identity. Any new catalogue object invalidates the cache even when its JSON is
            // equal.
            catalogue = activity.catalog();
            locale = activity.language();
            // A copy of the configuration, later compared with equals. Rotation, a width change or
            // a new font scale therefore forces a full rebuild instead of reusing views sized for
            // the old layout.
            layout = new Configuration(activity.getResources().getConfiguration());
        }
    }
    private HomePage homePage;
    private WeakReference<LinearLayout> liveTrack;
    private JSONArray liveChannels;
    private long liveFetchedAt;
    private boolean loadingLive;

    NativeCatalogue(NativeHomeActivity activity) { this.activity = activity; }
    /**
     * Drops the cached home page so the next call to home rebuilds every shelf from the current
     * catalogue.
     */
    void invalidateHome() { homePage = null; }
    /**
     * Marks the cached page dirty and, if it is on screen, posts one redraw; a second call before
     * that runs returns at the flag check. The posted task checks again that the page is still the
     * cached one, still dirty and still attached, because home may have replaced or already
     * redrawn it. A detached page keeps the flag, and home redraws its library when it is reused.
     */
    void homeLibraryChanged() {
        HomePage page = homePage;
        if (page == null || page.libraryChanged) return;
        page.libraryChanged = true;
        if (page.scroll.isAttachedToWindow()) page.scroll.post(() -> {
            if (page == homePage && page.libraryChanged && page.scroll.isAttachedToWindow())
                renderHomeLibrary(page);
        });
    }
    String query() { return previousQuery; }

    /**
     * Collects everything needed to rebuild the catalogue screens after the activity is recreated.
     * Each position map goes in as a nested bundle of ints under its own key, which restoreState
     * merges back.
     */
    Bundle saveState() {
        Bundle state = new Bundle();
        saveBrowseOptions(state); state.putString("query", previousQuery);
        state.putInt("filter", browseFilter); state.putString("hero", heroSlug);
        state.putBundle("scroll", pack(scrollOffsets));
        state.putBundle("rows", pack(listRows));
        state.putBundle("tops", pack(listTops));
        state.putBundle("seasons", pack(seasonSelections));
        return state;
    }
    /**
     * A null bundle leaves every field unchanged. Map values are merged rather than replaced, so
     * entries recorded since construction survive unless the bundle holds the same key.
     */
    void restoreState(Bundle state) {
        if (state == null) return;
        previousQuery = state.getString("query", "");
        restoreBrowseOptions(state);
        // A bundle without "filter" gives 0, meaning all types. Stored values outside 0 to 4 are
        // clamped so they cannot index past BrowsePage.types.
        browseFilter = Math.max(0, Math.min(4, state.getInt("filter")));
        heroSlug = state.getString("hero", "");
        unpack(state.getBundle("scroll"), scrollOffsets);
        unpack(state.getBundle("rows"), listRows);
        unpack(state.getBundle("tops"), listTops);
        unpack(state.getBundle("seasons"), seasonSelections);
    }
    /**
     * Writes each entry as an int under its own key; an empty map gives an empty bundle, which
     * unpack then treats as nothing to restore.
     */
    private static Bundle pack(Map<String, Integer> values) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Integer> value : values.entrySet())
            bundle.putInt(value.getKey(), value.getValue());
        return bundle;
    }
    /**
     * A missing bundle is ignored. Keys present in the bundle overwrite entries already in the map
     * and other keys are left alone.
     */
    private static void unpack(Bundle bundle, Map<String, Integer> values) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) values.put(key, bundle.getInt(key));
    }
    /**
     * Restores a ListView to its last recorded row and offset, then keeps recording. The saved
     * values are read now, before the post, so the scroll listener installed inside the post
     * cannot overwrite them first. Deferring to the post lets the adapter and header be attached,
     * so getCount covers the current contents.
     */
    private void retainListPosition(AbsListView list, String key) {
        final int first = listRows.getOrDefault(key, 0);
        final int top = listTops.getOrDefault(key, 0);
        list.post(() -> {
            // Nothing is restored when the list was at the very top. The row is clamped into
            // range: a saved row 40 on a list that now has 12 positions, header included, lands on
            // 11.
            if (first > 0 || top != 0)
                list.setSelectionFromTop(Math.max(0, Math.min(first, list.getCount() - 1)), top);
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int state) {}
                public void onScroll(AbsListView view, int start, int count, int total) {
                    // Before the first layout there are no children and nothing meaningful to
                    // record, so the stored values stay as they were.
                    if (view.getChildCount() == 0) return;
                    listRows.put(key, start);
                    // The first child's top minus the top padding is the same offset
                    // setSelectionFromTop takes back. It is usually zero or negative when that row
                    // is partly scrolled off.
                    listTops.put(key, view.getChildAt(0).getTop() - view.getPaddingTop());
                }
            });
        });
    }

    private int dp(float v) { return activity.dp(v); }
    private String tr(String ps, String fa, String en) { return activity.tr(ps, fa, en); }
    /**
     * Reads the language-specific variant of a field for the current UI language. tr maps the UI
     * language to one of the three codes, for example "fa-AF" in a Dari interface.
     */
    private String local(JSONObject item, String key) { return NativeTitles.localized(item, key, tr("ps", "fa-AF", "en")); }
    // Right-to-left layouts show Eastern Arabic digits.
    private String number(int value) {
        // Converts each ASCII digit by adding its offset from '0' to U+06F0. In a right-to-left
        // UI, 2024 becomes the four characters U+06F2 U+06F0 U+06F2 U+06F4, and a minus sign
        // passes through unchanged. Left-to-right interfaces get the plain decimal string.
        String digits = Integer.toString(value);
        return activity.isRtl() ? digits.chars().collect(StringBuilder::new,
                (out, c) -> out.append(c >= '0' && c <= '9'
                        ? (char) (c + 0x6f0 - '0') : (char) c),
                StringBuilder::append).toString() : digits;
    }
    /**
     * Always returns an object. A missing catalogue or settings block yields an empty one, so
     * every caller's optBoolean and optInt defaults take effect.
     */
    private JSONObject settings() { JSONObject c = activity.catalog(); JSONObject s = c == null ? null : c.optJSONObject("settings"); return s == null ? new JSONObject() : s; }
    private List<JSONObject> movies() { JSONObject c = activity.catalog(); return NativeTitles.items(c == null ? null : c.optJSONArray("movies")); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    private void pad(View v, int h, int top, int bottom) { v.setPaddingRelative(dp(h), dp(top), dp(h), dp(bottom)); }
    private void space(LinearLayout parent, int height) { parent.addView(new View(activity), MATCH, dp(height)); }
    /**
     * A stroke of 0 means no border, and any other value is a colour drawn 1dp wide. A fully
     * transparent border colour therefore cannot be requested.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    /**
     * Clipping to the outline makes children such as images follow the rounded corners instead of
     * drawing square over them.
     */
    private void rounded(View v, int fill, int radius, int stroke) { v.setBackground(shape(fill, radius, stroke)); v.setClipToOutline(true); }
    /**
     * Wraps the rounded shape in a ripple with no mask, so the ripple is bounded by that shape. It
     * replaces any earlier background and click listener and makes the view focusable for keyboard
     * and D-pad users.
     */
    private void click(View v, int fill, int radius, int stroke, Runnable action) {
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337F8D90), shape(fill, radius, stroke), null));
        v.setOnClickListener(ignored -> action.run()); v.setFocusable(true);
    }
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView t = new TextView(activity); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        NativeStyle.type(t, bold);
        return t;
    }
    private void lines(TextView text, int max) { text.setMaxLines(max); text.setEllipsize(TextUtils.TruncateAt.END); }
    /**
     * Buttons are at least 48dp tall. Primary ones are filled with the accent colour and use the
     * dark background colour for text, while secondary ones are outlined. Minimum widths are
     * zeroed so weighted rows can shrink them below the platform default.
     */
    private Button action(String text, boolean primary, Runnable run) {
        Button b = new Button(activity); b.setAllCaps(false); b.setText(text); b.setTextSize(15); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); NativeStyle.type(b, true); b.setTextColor(primary ? BG : INK);
        pad(b, 12, 4, 4); click(b, primary ? GOLD : 0xFF19232A, 12, primary ? 0 : LINE, run); return b;
    }
    /**
     * Stacks buttons vertically when the screen is under 335dp wide or the font scale is 1.35 or
     * more, where side-by-side labels would truncate. addAction reads the orientation chosen here
     * to pick its layout params.
     */
    private LinearLayout actionRow() {
        LinearLayout row = row();
        int compact = activity.getResources().getConfiguration().screenWidthDp;
        if (compact < 335 || activity.getResources().getConfiguration().fontScale >= 1.35f)
            row.setOrientation(LinearLayout.VERTICAL);
        return row;
    }
    /**
     * In vertical rows each view gets the full width with an 8dp gap above it. In horizontal rows
     * every view gets weight 1, so they share the width equally, with an 8dp start gap. first
     * suppresses the gap on the leading view.
     */
    private void addAction(LinearLayout row, View view, boolean first) {
        if (row.getOrientation() == LinearLayout.VERTICAL) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
            if (!first) p.topMargin = dp(8);
            row.addView(view, p);
        } else {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
            if (!first) p.setMarginStart(dp(8));
            row.addView(view, p);
        }
    }
    /**
     * Sets the layout direction from the activity's language rather than the device locale, so
     * mirroring always matches the text being shown.
     */
    private LinearLayout screen() {
        LinearLayout v = column(); v.setBackgroundColor(BG); v.setLayoutDirection(activity.isRtl()
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); return v;
    }
    /**
     * Marks the title as an accessibility heading on API 28 and above, so screen readers can jump
     * between sections.
     */
    private void sectionTitle(LinearLayout parent, String text) {
        TextView t = label(text, 21, INK, true); if (Build.VERSION.SDK_INT >= 28) t.setAccessibilityHeading(true);
        pad(t, 16, 15, 9); parent.addView(t, MATCH, WRAP);
    }

    private String title(JSONObject movie) { return local(movie, "title"); }
    private String facts(JSONObject movie) {
        List<String> parts = new ArrayList<>();
        for (String key : new String[]{"year", "category", "language"}) {
            String value = NativeTitles.text(movie, key); if (!value.isEmpty()) parts.add(value);
        }
        return TextUtils.join("  \u00b7  ", parts);
    }
    /**
     * resume picks the continue-watching wording, and false picks the start-watching wording.
     */
    private String watchLabel(boolean resume) { return resume
            ? tr("\u06a9\u062a\u0644\u0648 \u062a\u0647 \u062f\u0648\u0627\u0645 \u0648\u0631\u06a9\u0693\u0626", "\u0627\u062f\u0627\u0645\u0647\u0654 \u062a\u0645\u0627\u0634\u0627", "Continue watching")
            : tr("\u0648\u06ab\u0648\u0631\u0626", "\u062a\u0645\u0627\u0634\u0627 \u06a9\u0646\u06cc\u062f", "Watch now"); }
    /**
     * Records the season and list row a detail page should open on for this episode. count starts
     * at 1 and counts the episodes before the target in the same season, so it ends as the
     * target's index plus one; the detail header occupies position 0. If the id never matches,
     * count ends one past the season's length and retainListPosition clamps it.
     */
    void selectEpisode(String slug, JSONObject episode, JSONObject m) {
        int season = episode.optInt("seasonNumber", 1); seasonSelections.put(slug, season);
        int count = 1; for (JSONObject e : NativeTitles.orderedEpisodes(m)) {
            if (e.optInt("seasonNumber", 1) != season) continue;
            if (NativeTitles.text(e, "id").equals(NativeTitles.text(episode, "id"))) break;
            count++;
        }
        listRows.put("detail:" + slug, count); listTops.put("detail:" + slug, 0);
    }
    /**
     * Picks the episode a play action should use. It returns null for films and unreleased series.
     * Otherwise it tries the activity's linked episode, then the resume episode if playable, then
     * the first playable episode in order, and returns null when none can play.
     */
    JSONObject selectedEpisode(JSONObject movie) {
        if (!NativeTitles.series(movie) || !NativeTitles.released(movie)) return null;
        JSONObject linked = activity.linkedEpisode(movie); if (linked != null) return linked;
        JSONObject resume = activity.resumeEpisode(movie); if (NativeTitles.playable(resume)) return resume;
        for (JSONObject episode : NativeTitles.orderedEpisodes(movie)) if (NativeTitles.playable(episode)) return episode;
        return null;
    }
    /**
     * A title is ready when it is released and the thing actually played is playable: the episode
     * for a series and the title itself for a film.
     */
    private boolean ready(JSONObject movie, JSONObject episode) {
        return NativeTitles.released(movie) && NativeTitles.playable(NativeTitles.series(movie) ? episode : movie);
    }
    /**
     * Images are decorative by default. Callers that make one clickable switch accessibility back
     * on and give it a description.
     */
    private ImageView image() { ImageView i = new ImageView(activity); i.setScaleType(ImageView.ScaleType.CENTER_CROP); i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); rounded(i, SURFACE, 9, 0); return i; }
    // Loads artwork only for cards that have scrolled into view.
    private void loadShelfImages(LinearLayout track, List<ImageView> images, int itemWidth) {
        // Each ImageView's tag holds its URL. A list slot is set to null once its load is
        // requested, so no image loads twice, and remaining counts the slots still pending.
        View.OnAttachStateChangeListener loader = new View.OnAttachStateChangeListener() {
            private final Rect visible = new Rect();
            private int remaining = images.size();
            private final ViewTreeObserver.OnPreDrawListener draw = () -> {
                // The listener runs before every frame while the track is attached, so scrolling
                // reveals new cards. getLocalVisibleRect returns false when the track is entirely
                // off screen, and then nothing loads.
                if (!track.getLocalVisibleRect(visible) || remaining <= 0) return true;
                // In right-to-left layout the first card sits at the right edge, so the visible
                // span is mirrored before it is divided into card slots.
                boolean rtl = track.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int left = rtl ? track.getWidth() - visible.right : visible.left;
                int right = rtl ? track.getWidth() - visible.left : visible.right;
                // Worked example: with itemWidth 300 px and a visible span from 450 to 1350, first
                // is 1 and last is (1350 + 299) / 300 = 5, so cards 1 to 4 load. Partly visible
                // cards count.
                int first = Math.max(0, left / itemWidth);
                int last = Math.min(images.size(), (right + itemWidth - 1) / itemWidth);
                for (int index = first; index < last; index++) {
                    ImageView image = images.get(index);
                    if (image == null) continue;
                    images.set(index, null); remaining--;
                    activity.artwork(image, (String) image.getTag());
                }
                // Once every card has been requested, the loader removes its pre-draw listener and
                // then itself, so it stops running on each frame and is not re-added on the next
                // attach.
                if (remaining == 0) {
                    onViewDetachedFromWindow(track); track.removeOnAttachStateChangeListener(this);
                }
                return true;
            };
            public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnPreDrawListener(draw);
            }
            // A ViewTreeObserver that is no longer alive throws when used, so removal is skipped
            // in that case.
            public void onViewDetachedFromWindow(View view) {
                if (view.getViewTreeObserver().isAlive())
                    view.getViewTreeObserver().removeOnPreDrawListener(draw);
            }
        };
        track.addOnAttachStateChangeListener(loader);
        // Attach callbacks fire only on later attaches, so a track that is already attached starts
        // the pre-draw listener directly.
        if (track.isAttachedToWindow()) loader.onViewAttachedToWindow(track);
    }
    /**
     * Returns the first non-empty argument, or the empty string when all are empty. Arguments must
     * not be null because isEmpty is called on each.
     */
    private static String first(String... values) {
        for (String value : values) if (!value.isEmpty()) return value;
        return "";
    }
    /**
     * Wide art prefers heroImage, then image, then portraitImage. Non-wide art asks for image
     * twice, which simply falls through to portraitImage when image is empty.
     */
    private String artwork(JSONObject movie, boolean wide) {
        return first(NativeTitles.text(movie, wide ? "heroImage" : "image"),
                NativeTitles.text(movie, "image"), NativeTitles.text(movie, "portraitImage"));
    }
    /**
     * Uses 16:9 of the screen width, less 34dp of side margins outside the detail page, clamped to
     * 112 to 370dp. At density 1 on a 400 px screen, the home hero is round(366 × 9 / 16) = 206 px
     * tall.
     */
    private int heroHeight(boolean detail) {
        int width = activity.getResources().getDisplayMetrics().widthPixels - dp(detail ? 0 : 34);
        return Math.max(dp(112), Math.min(dp(370), Math.round(width * 9f / 16f)));
    }
    private void buttonIcon(Button button, String icon, int color) {
        button.setCompoundDrawablesRelative(NativeNavIcon.drawable(activity, icon, color, 16), null, null, null);
        button.setCompoundDrawablePadding(dp(5));
    }
    private ImageView mark(float alpha) {
        ImageView view = new ImageView(activity); NativeStyle.brandMark(view); view.setAlpha(alpha);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view;
    }
    /**
     * Returns an empty list when the showOriginalBadge setting is false. Otherwise it takes up to
     * four non-empty labels from the badges array. The original flag adds the configured label
     * only when the title has no badges key at all, so an empty badges array suppresses it.
     */
    private List<String> badges(JSONObject movie) {
        List<String> values = new ArrayList<>();
        if (!settings().optBoolean("showOriginalBadge", true)) return values;
        for (JSONObject badge : NativeTitles.items(movie.optJSONArray("badges"))) {
            String label = NativeTitles.text(badge, "label"); if (!label.isEmpty() && values.size() < 4) values.add(label);
        }
        if (!movie.has("badges") && movie.optBoolean("original")) {
            String original = NativeTitles.text(settings(), "originalBadgeLabel"); if (!original.isEmpty()) values.add(original);
        }
        return values;
    }
    private View badge(String label) {
        LinearLayout badge = row(); pad(badge, 8, 2, 2);
        rounded(badge, 0xF21A1B18, 18, 0xFF65543B); badge.addView(mark(0.65f), dp(15), dp(15));
        TextView text = label(label, 12, 0xFFE6CD91, true); lines(text, 1);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP, WRAP); p.setMarginStart(dp(5));
        badge.addView(text, p); return badge;
    }

    /**
     * Builds the large feature block used as the home hero (fullWidth false) and as the detail
     * header (fullWidth true). It returns the watch button so detail can rebind it when the shown
     * season changes. On screens at least 720dp wide with a font scale under 1.4, art and text sit
     * side by side in a 52:48 split instead of stacked.
     */
    private Button addFeature(LinearLayout parent, JSONObject movie, boolean fullWidth) {
        LinearLayout container = column(); rounded(container, SURFACE, fullWidth ? 0 : 20,
                fullWidth ? 0 : 0xFF3B3E35); LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(MATCH, WRAP);
        if (!fullWidth) { wrap.setMargins(dp(16), dp(12), dp(16), dp(24)); container.setPadding(dp(1), dp(1), dp(1), dp(1)); }
        parent.addView(container, wrap);
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 720
                && activity.getResources().getConfiguration().fontScale < 1.4f;
        FrameLayout visual = new FrameLayout(activity);
        if (wide) {
            container.setOrientation(LinearLayout.HORIZONTAL); container.setGravity(Gravity.CENTER_VERTICAL);
            int width = activity.getResources().getConfiguration().screenWidthDp - (fullWidth ? 0 : 34);
            // Side-by-side art takes 52% of the width at 16:9, capped at 360dp. For example, an
            // 800dp screen on the home hero gives round(766 × 0.52 × 9 / 16) = 224dp.
            int height = dp(Math.min(360, Math.round(width * 0.52f * 9f / 16f)));
            container.addView(visual, new LinearLayout.LayoutParams(0, height, 0.52f));
        } else container.addView(visual, MATCH, heroHeight(fullWidth));
        ImageView art = image(); art.setScaleType(ImageView.ScaleType.FIT_CENTER); art.setBackgroundColor(0xFF05080B);
        art.setTag(R.id.native_art_original, true);
        // Only the detail page uses a linked episode. When one exists it supplies both the artwork
        // and the heading, and the title's own art and name are fallbacks.
        JSONObject episode = fullWidth ? activity.linkedEpisode(movie) : null;
        activity.artwork(art, first(NativeTitles.text(episode, "image"), artwork(movie, !fullWidth))); visual.addView(art, MATCH, MATCH);
        // The home hero's art opens the title page and is announced by the title name. On the
        // detail page it stays a decorative image.
        if (!fullWidth) {
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            art.setContentDescription(title(movie)); art.setOnClickListener(ignored -> activity.openTitle(NativeTitles.text(movie, "slug")));
        }
        List<String> badges = badges(movie);
        if (!fullWidth && !badges.isEmpty()) {
            LinearLayout list = column(); list.setGravity(Gravity.END);
            FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.END);
            position.setMargins(dp(12), 0, dp(12), dp(12)); visual.addView(list, position);
            for (String value : badges) list.addView(badge(value));
        }

        LinearLayout content = column();
        pad(content, wide ? 24 : fullWidth ? 20 : 16, fullWidth ? 16 : 20, fullWidth ? 12 : 20);
        if (wide) container.addView(content, new LinearLayout.LayoutParams(0, WRAP, 0.48f));
        else container.addView(content, MATCH, WRAP);

        if (fullWidth && NativeTitles.series(movie)) {
            // Counts distinct season numbers across all episodes, playable or not, with a missing
            // season number counting as season 1.
            int seasons = (int) NativeTitles.items(movie.optJSONArray("episodes")).stream()
                    .map(e -> e.optInt("seasonNumber", 1)).distinct().count();
            String summary = tr("\u0633\u0631\u06cc\u0627\u0644", "\u0633\u0631\u06cc\u0627\u0644", "Series");
            if (seasons > 0) summary += "  \u00b7  " + tr(number(seasons) + (seasons == 1
                    ? " \u067e\u0693\u0627\u0648" : " \u067e\u0693\u0627\u0648\u0648\u0646\u0647"), number(seasons) + " \u0641\u0635\u0644",
                    number(seasons) + (seasons == 1 ? " season" : " seasons"));
            TextView kicker = label(summary, 14, GOLD, true);
            content.addView(kicker);
        }
        if (fullWidth) for (String value : badges) content.addView(badge(value), WRAP, WRAP);

        LinearLayout titleRow = row(); titleRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (!fullWidth) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(20), dp(20));
            p.setMarginEnd(dp(9)); titleRow.addView(mark(0.5f), p);
        }
        // The per-title percentage wins when positive, then the global setting, then 100.
        int titlePercent = movie.optInt("heroTitleSizePercent", 0);
        if (titlePercent <= 0) titlePercent = settings().optInt("heroTitleSizePercent", 100);
        // The default size is 7.5% of the width clamped to 30–40sp. Screens wider than 680dp use
        // 3.4% clamped to 32–58sp as the base instead. Example: 400dp gives 30sp, and 1000dp gives
        // a base of 34sp. The hero applies the percentage and clamps to 22–64sp, while the detail
        // page always uses the default size.
        int defaultSize = Math.max(30, Math.min(40, Math.round(activity.getResources()
                .getConfiguration().screenWidthDp * 0.075f)));
        int baseSize = activity.getResources().getConfiguration().screenWidthDp > 680
                ? Math.max(32, Math.min(58, Math.round(activity.getResources()
                .getConfiguration().screenWidthDp * 0.034f))) : defaultSize;
        int titleSize = fullWidth ? defaultSize : Math.max(22, Math.min(64,
                Math.round(baseSize * titlePercent / 100f)));
        TextView heading = label(episode == null ? title(movie) : first(local(episode,
                "title"), title(movie)), titleSize, INK, true);
        lines(heading, 3); if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        titleRow.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        content.addView(titleRow, MATCH, WRAP);

        String tagline = local(movie, "tagline");
        // The home hero falls back to the description when there is no tagline. The detail page
        // shows only a real tagline, because description prints the full text below.
        if (!fullWidth && tagline.isEmpty()) tagline = local(movie, "description");
        if (!tagline.isEmpty()) {
            LinearLayout detailRow = row(); pad(detailRow, 0, 8, 0);
            if (!fullWidth) { View line = new View(activity); line.setBackgroundColor(0xFF655C42); detailRow.addView(line, dp(1), dp(27)); }
            TextView note = label(tagline, fullWidth && !wide ? 14 : 16, fullWidth ? MUTED : 0xFFEAD7AA, false);
            lines(note, fullWidth ? 3 : 2);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
            if (!fullWidth) p.setMarginStart(dp(9)); detailRow.addView(note, p);
            content.addView(detailRow, MATCH, WRAP);
        }

        if (!fullWidth) addMetadata(content, movie);
        JSONObject selected = selectedEpisode(movie); ready(movie, selected);
        LinearLayout actions = actionRow(); pad(actions, 0, 16, 0); content.addView(actions, MATCH, WRAP);
        // The button starts with no text and a no-op action. bindWatch then sets its label,
        // enabled state, icon and real click handler from the selected episode.
        Button watch = action("", true, () -> {}); bindWatch(watch, movie, selected, fullWidth);
        if (fullWidth) {
            // The detail page always stacks the watch button at full width, whatever orientation
            // actionRow picked for the screen.
            actions.setOrientation(LinearLayout.VERTICAL); addAction(actions, watch, true);
            LinearLayout secondary = actionRow(); pad(secondary, 0, 8, 0);
            if (settings().optBoolean("showMyList", true)) addAction(secondary, saveButton(movie, false), true);
            if (settings().optBoolean("commentsEnabled", true)) {
                String label = tr("\u0646\u0638\u0631\u0648\u0646\u0647", "\u0646\u0638\u0631\u0627\u062a", "Comments");
                // When a save button already sits in a horizontal row, comments become a 48dp icon
                // button with a tooltip. Otherwise they become a full labelled button.
                if (secondary.getOrientation() == LinearLayout.HORIZONTAL && secondary.getChildCount() > 0) {
                    ImageButton icon = new ImageButton(activity); icon.setImageDrawable(NativeNavIcon.drawable(activity, "board", INK, 20));
                    icon.setContentDescription(label); if (Build.VERSION.SDK_INT >= 26) icon.setTooltipText(label);
                    click(icon, SURFACE, 12, LINE, () -> activity.showDiscussion(movie));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(48), dp(48)); p.setMarginStart(dp(8));
                    secondary.addView(icon, p);
                } else {
                    Button comments = action(label, false, () -> activity.showDiscussion(movie));
                    buttonIcon(comments, "board", INK); addAction(secondary, comments, secondary.getChildCount() == 0);
                }
            }
            if (secondary.getChildCount() > 0) content.addView(secondary, MATCH, WRAP);
            addDetailDownload(content, movie, episode);
        } else {
            addAction(actions, watch, true);
            Button more = action(tr("\u0646\u0648\u0631 \u0645\u0639\u0644\u0648\u0645\u0627\u062a", "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u06cc\u0634\u062a\u0631", "More info"), false,
                    () -> activity.openTitle(NativeTitles.text(movie, "slug")));
            buttonIcon(more, "info", INK); addAction(actions, more, false);
            if (settings().optBoolean("showMyList", true)) {
                boolean stacked = actions.getOrientation() == LinearLayout.VERTICAL;
                Button save = saveButton(movie, !stacked);
                if (stacked) addAction(actions, save, false);
                else {
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(48), dp(48));
                    p.setMarginStart(dp(8)); actions.addView(save, p);
                }
            }
        }
        // On home-hero layouts that are stacked and narrow (360dp or less), short (under 620dp),
        // or at font scale 1.2 or more, the action row moves to directly below the title, ahead of
        // the tagline and metadata.
        if (!fullWidth && !wide && (activity.getResources().getConfiguration().screenWidthDp <= 360
                || activity.getResources().getConfiguration().fontScale >= 1.2f
                || activity.getResources().getConfiguration().screenHeightDp < 620)) {
            content.removeView(actions); content.addView(actions, content.indexOfChild(titleRow) + 1);
        }
        return watch;
    }
    /**
     * Adds nothing for unreleased titles. A film, or a chosen episode, gets a single button that
     * opens downloads when it is released and downloadable. A series with no chosen episode
     * collects every released downloadable episode and opens a picker over them. When there are
     * none, no button is added.
     */
    private void addDetailDownload(LinearLayout content, JSONObject item, JSONObject episode) {
        if (!NativeTitles.released(item)) return;
        String label = tr("\u0689\u0627\u0648\u0646\u0644\u0648\u0689", "\u062f\u0627\u0646\u0644\u0648\u062f", "Download"); Runnable action;
        if (episode != null || !NativeTitles.series(item)) {
            JSONObject t = episode == null ? item : episode;
            if (!NativeTitles.released(t) || !downloadable(t)) return;
            if (episode != null) label = tr("\u0628\u0631\u062e\u0647 \u0689\u0627\u0648\u0646\u0644\u0648\u0689 \u06a9\u0693\u0626", "\u062f\u0627\u0646\u0644\u0648\u062f \u0642\u0633\u0645\u062a", "Download episode");
            action = () -> activity.openDownloads(item, episode);
        } else {
            List<JSONObject> transfers = new ArrayList<>();
            for (JSONObject entry : NativeTitles.orderedEpisodes(item)) if (NativeTitles.released(entry)
                    && downloadable(entry)) transfers.add(entry);
            if (transfers.isEmpty()) return;
            label = tr("\u0628\u0631\u062e\u06d0 \u0689\u0627\u0648\u0646\u0644\u0648\u0689 \u06a9\u0693\u0626",
                    "\u062f\u0627\u0646\u0644\u0648\u062f \u0642\u0633\u0645\u062a\u200c\u0647\u0627", "Download episodes");
            action = () -> {
                // selectedEpisode runs when the button is tapped, so the picker opens on whichever
                // episode is current at that moment rather than when the page was built.
                AlertDialog dialog = NativeEpisodeFinder.create(activity, item, transfers,
                        selectedEpisode(item), false, selected -> activity.openDownloads(item, selected));
                dialog.setTitle(tr("\u062f \u0689\u0627\u0648\u0646\u0644\u0648\u0689 \u0644\u067e\u0627\u0631\u0647 \u0628\u0631\u062e\u0647 \u0648\u067c\u0627\u06a9\u0626",
                        "\u06cc\u06a9 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f",
                        "Choose an episode to download")); dialog.show();
            };
        }
        Button download = action(label, false, action); download.setTextColor(GOLD);
        buttonIcon(download, "download", GOLD); LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(WRAP, WRAP); p.topMargin = dp(8); content.addView(download, p);
    }

    /**
     * The home hero always shows the short watch word. On the detail page an unplayable item shows
     * the coming-soon text. Otherwise the linked episode gets the plain watch word, an episode
     * with more than 5000 ms played shows resume, and any other episode shows play. spoken adds
     * the season and episode for screen readers and stays null in every other case.
     */
    private void bindWatch(Button button, JSONObject movie, JSONObject episode, boolean detail) {
        boolean playable = ready(movie, episode);
        String text = !detail ? tr("\u0648\u06ab\u0648\u0631\u0626", "\u062a\u0645\u0627\u0634\u0627 \u06a9\u0646\u06cc\u062f", "Watch")
                : playable ? watchLabel(activity.position(movie, episode) > 0)
                : tr("\u0689\u06d0\u0631 \u0698\u0631", "\u0628\u0647\u200c\u0632\u0648\u062f\u06cc", "Coming soon");
        String spoken = null;
        if (detail && playable && episode != null) {
            if (episode == activity.linkedEpisode(movie)) text = tr("\u0648\u06ab\u0648\u0631\u0626", "\u062a\u0645\u0627\u0634\u0627", "Watch");
            else if (activity.position(movie, episode) > 5000) text = tr("\u062f\u0648\u0627\u0645", "\u0627\u062f\u0627\u0645\u0647", "Resume");
            else text = tr("\u067e\u06cc\u0644", "\u0634\u0631\u0648\u0639", "Play");
            spoken = text + " \u00b7 " + seasonLabel(episode.optInt("seasonNumber", 1)) + " \u00b7 " + episodeLabel(episode);
        }
        button.setText(text); button.setContentDescription(spoken); NativeStyle.type(button, true);
        buttonIcon(button, "play", BG); button.setEnabled(playable); button.setAlpha(playable ? 1f : 0.55f);
        // The detail page plays exactly the bound episode. The hero resolves its episode again at
        // click time, so it follows progress made after the hero was built.
        button.setOnClickListener(ignored -> activity.play(movie, detail ? episode : selectedEpisode(movie)));
    }
    /**
     * With secondary true, the button is a compact 48dp square showing a check or a plus; with
     * false, it is a labelled button with an icon. bind runs at creation, after every toggle and
     * on each attach, so a change made elsewhere shows when the view returns.
     */
    private Button saveButton(JSONObject movie, boolean secondary) {
        String slug = NativeTitles.text(movie, "slug"); Button button = action("", false, () -> {});
        Runnable bind = () -> {
            boolean saved = activity.saved(slug); String text = tr(saved
                            ? "\u0644\u0647 \u0644\u06d0\u0633\u062a \u0685\u062e\u0647 \u0644\u0631\u06d0 \u06a9\u0693\u0626"
                            : "\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a \u062a\u0647 \u0648\u0631\u0632\u06cc\u0627\u062a \u06a9\u0693\u0626",
                    saved ? "\u062d\u0630\u0641 \u0627\u0632 \u0641\u0647\u0631\u0633\u062a" : "\u0627\u0641\u0632\u0648\u062f\u0646 \u0628\u0647 \u0641\u0647\u0631\u0633\u062a",
                    saved ? "Remove from list" : "Add to my list");
            button.setContentDescription(text); button.setSelected(saved);
            if (secondary) {
                button.setText(saved ? "\u2713" : "+"); button.setTextSize(saved ? 21 : 28); pad(button, 0, 0, 0);
                button.setGravity(Gravity.CENTER); button.setTextColor(0xFFE7D19B); button.setTypeface(Typeface.DEFAULT);
                button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x447F8D90), shape(0xFF0D1519, 12,
                        saved ? GOLD : 0xFF61543B), null));
            } else {
                button.setText(tr("\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a", "\u0641\u0647\u0631\u0633\u062a \u0645\u0646", "My List")); NativeStyle.type(button, true);
                buttonIcon(button, saved ? "check" : "plus", GOLD);
            }
        };
        bind.run(); button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { bind.run(); }
            public void onViewDetachedFromWindow(View view) {}
        });
        button.setOnClickListener(ignored -> { activity.toggleSaved(slug); bind.run(); }); return button;
    }
    /**
     * Adds a scrolling row of year, age rating, runtime or episode count, and quality. Only
     * indexes 1 and 3 (age and quality) are styled as chips. An age of "G", "all" or "all ages" in
     * any case becomes the localised all-ages text. Empty values are skipped, and if all four are
     * empty nothing is added.
     */
    void addMetadata(LinearLayout parent, JSONObject movie) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row(); pad(row, 0, 12, 0); scroll.addView(row);
        String audience = NativeTitles.text(movie, "ageRating");
        if (audience.matches("(?i)all ages|all|g"))
            audience = tr("\u067c\u0648\u0644 \u0639\u0645\u0631\u0648\u0646\u0647", "\u0647\u0645\u0647\u0654 \u0633\u0646\u06cc\u0646", "All ages");
        String runtime = displayDuration(NativeTitles.text(movie, "duration"));
        // For a series the duration is replaced by the total number of episodes, playable or not.
        // A series with no episodes shows nothing in that slot.
        if (NativeTitles.series(movie)) {
            int count = NativeTitles.items(movie.optJSONArray("episodes")).size();
            runtime = count == 0 ? "" : tr(number(count) + (count == 1 ? " \u0628\u0631\u062e\u0647" : " \u0628\u0631\u062e\u06d0"),
                    number(count) + " \u0642\u0633\u0645\u062a", number(count) + (count == 1 ? " episode" : " episodes"));
        }
        String[] values = {digits(NativeTitles.text(movie, "year")), digits(audience), runtime,
                NativeTitles.text(movie, "quality")};
        for (int i = 0; i < values.length; i++) {
            if (values[i].isEmpty()) continue;
            boolean chip = i == 1 || i == 3;
            TextView fact = label(values[i], chip ? 12 : 14, i == 3 ? 0xFFE3C987 : MUTED, chip);
            fact.setGravity(Gravity.CENTER);
            if (chip) {
                rounded(fact, i == 3 ? 0xFF21251F : 0xFF19242B, 8, i == 3 ? 0xFF544B34 : LINE);
                pad(fact, 8, 1, 1); fact.setMinHeight(dp(26));
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP, WRAP);
            if (row.getChildCount() > 0) p.setMarginStart(dp(8)); row.addView(fact, p);
        }
        if (row.getChildCount() > 0) parent.addView(scroll, MATCH, WRAP);
    }
    /**
     * Applies the same digit mapping as number to an arbitrary string, leaving every non-digit
     * character as it is. Left-to-right interfaces return the input unchanged.
     */
    private String digits(String source) {
        if (!activity.isRtl()) return source; StringBuilder out = new StringBuilder();
        for (char c : source.toCharArray()) out.append(c >= '0' && c <= '9' ? (char)(c + 0x6f0 - '0') : c);
        return out.toString();
    }
    /**
     * Rewrites durations only in right-to-left interfaces. Each number followed by h or m becomes
     * a localised part, so "1h 45m" yields parts for 1 hour and 45 minutes, joined with the local
     * word for "and". Only the exact text "1" takes the singular, so "01" is plural. A string with
     * no matches is just digit-converted.
     */
    String displayDuration(String source) {
        if (source.isEmpty() || !activity.isRtl()) return source;
        Matcher units = Pattern.compile("(\\d+)\\s*([hm])", Pattern.CASE_INSENSITIVE).matcher(source);
        List<String> parts = new ArrayList<>();
        while (units.find()) {
            String n = units.group(1);
            boolean hour = "h".equalsIgnoreCase(units.group(2));
            parts.add(digits(n) + " " + (hour
                    ? tr("1".equals(n) ? "\u0633\u0627\u0639\u062a" : "\u0633\u0627\u0639\u062a\u0647", "\u0633\u0627\u0639\u062a", "h")
                    : tr("1".equals(n) ? "\u062f\u0642\u06cc\u0642\u0647" : "\u062f\u0642\u06cc\u0642\u06d0", "\u062f\u0642\u06cc\u0642\u0647", "min")));
        }
        return parts.isEmpty() ? digits(source) : TextUtils.join(
                tr(" \u0627\u0648 ", " \u0648 ", " "), parts);
    }

    /**
     * Adds nothing unless the announcement is enabled and has text. The row is always laid out
     * right to left, and the size setting is clamped to 12–24 and applied as sp.
     */
    private void addAnnouncement(LinearLayout parent, int margin) {
        JSONObject settings = settings();
        if (!settings.optBoolean("announcementEnabled")
                || NativeTitles.text(settings, "announcementText").isEmpty()) return;
        LinearLayout row = row(); row.setGravity(Gravity.CENTER); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        pad(row, 14, 9, 9); rounded(row, 0xFF1D1B15, 12, 0xFF443E2E);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.setMargins(dp(margin), dp(12), dp(margin), dp(8)); parent.addView(row, p);
        row.setMinimumHeight(dp(48)); row.addView(mark(0.65f), dp(18), dp(18));
        TextView text = label(NativeTitles.text(settings, "announcementText"),
                Math.max(12, Math.min(24, settings.optInt("announcementTextSizePx", 12))), 0xFFD5C9AB, false);
        text.setTextDirection(View.TEXT_DIRECTION_RTL); text.setGravity(Gravity.CENTER); pad(text, 7, 0, 0);
        row.addView(text, WRAP, WRAP);
    }

    /**
     * Reuses the cached page only when asked to and when the catalogue object, language and
     * configuration are unchanged and it is under five minutes old; pending library changes are
     * then redrawn first. Otherwise it builds the page in this order: announcement, hero, a
     * continue-watching slot, live TV, top ten, published rows, home categories, and a saved slot.
     */
    View home(boolean reuse) {
        HomePage cached = homePage;
        if (reuse && cached != null && cached.catalogue == activity.catalog()
                && cached.locale.equals(activity.language())
                && cached.layout.equals(activity.getResources().getConfiguration())
                && SystemClock.elapsedRealtime() - cached.created < HOME_FRESH_MS) {
            if (cached.libraryChanged) renderHomeLibrary(cached);
            return cached.scroll;
        }
        // The cache is cleared even when reuse is false, so building an uncached page never leaves
        // an older cached one to be returned later.
        invalidateHome();
        List<JSONObject> all = movies(); LinearLayout page = screen();
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
        page.setBackgroundColor(Color.TRANSPARENT); scroll.addView(page);
        int[] colors = {0xFF12252C, BG, 0xFF071118};
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        JSONObject settings = settings(); addAnnouncement(page, 16);
        if (all.isEmpty()) {
            empty(page, tr("\u062a\u0631 \u0627\u0648\u0633\u0647 \u06a9\u0648\u0645 \u0627\u062b\u0631 \u0646\u0634\u062a\u0647.",
                    "\u0647\u0646\u0648\u0632 \u0627\u062b\u0631\u06cc \u0645\u0646\u062a\u0634\u0631 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.",
                    "No titles have been published yet."));
            // With no titles the page still offers live TV. No HomePage is recorded, so the next
            // call rebuilds.
            liveShelf(page); return scroll;
        }

        List<JSONObject> hero = new ArrayList<>(); Map<String, List<JSONObject>> rows = new HashMap<>();
        // The hero list starts with the first featured title, or the first title if none is
        // featured. It then adds every other featured or trending title in catalogue order. The
        // same pass groups titles by rowId for the category shelves.
        JSONObject first = all.get(0); for (JSONObject movie : all) if (movie.optBoolean("featured")) { first = movie; break; }
        hero.add(first); for (JSONObject movie : all) {
            if (movie != first && (movie.optBoolean("featured") || movie.optBoolean("trending"))) hero.add(movie);
            String rowId = NativeTitles.text(movie, "rowId");
            if (!rowId.isEmpty()) rows.computeIfAbsent(rowId, ignored -> new ArrayList<>()).add(movie);
        }
        // Keeps the previously shown hero when its slug is still among the candidates, and
        // otherwise starts at index 0. heroSlug is rewritten either way so saved state matches
        // what is on screen.
        int selected = 0; for (int i = 0; i < hero.size(); i++)
            if (heroSlug.equals(NativeTitles.text(hero.get(i), "slug"))) { selected = i; break; }
        heroSlug = NativeTitles.text(hero.get(selected), "slug");
        LinearLayout heroView = column(); page.addView(heroView, MATCH, WRAP);
        addFeature(heroView, hero.get(selected), false);
        if (hero.size() > 1 && settings.optBoolean("heroRotationEnabled", true))
            rotate(heroView, hero, selected, settings.optInt("heroRotationSeconds", 10));

        // This container is placed above live TV but filled later by renderHomeLibrary, once the
        // HomePage that owns it exists.
        LinearLayout continuing = column(); page.addView(continuing, MATCH, WRAP);
        liveShelf(page);

        if (settings.optBoolean("showTopTen", true)) {
            // Scores are computed once into a map because the comparator would otherwise call
            // popularity on each comparison. Ties in score go to the newer year, and the top ten
            // are taken from a sorted copy so the catalogue order is left untouched.
            List<JSONObject> top = new ArrayList<>(all);
            Map<JSONObject, Integer> scores = new HashMap<>();
            for (JSONObject item : all) scores.put(item, popularity(item));
            top.sort((x, y) -> {
                int scoreOrder = Integer.compare(scores.get(y), scores.get(x));
                return scoreOrder != 0 ? scoreOrder : Integer.compare(y.optInt("year"), x.optInt("year"));
            });
            String rowTitle = first(NativeTitles.text(settings, "topTenTitle"), tr("\u063a\u0648\u0631\u0647 \u0627\u062b\u0631\u0648\u0646\u0647",
                    "\u0622\u062b\u0627\u0631 \u0628\u0631\u06af\u0632\u06cc\u062f\u0647", "Top 10"));
            shelf(page, rowTitle, top.subList(0, Math.min(10, top.size())), "top", null);
        }

        LinearLayout publishedRows = column(); page.addView(publishedRows, MATCH, WRAP);
        showPublishedShelves(publishedRows, all);

        // Categories are sorted by ascending sortOrder. List.sort is stable, so categories with
        // equal order keep their catalogue order.
        List<JSONObject> categories = new ArrayList<>(NativeTitles.items(activity.catalog().optJSONArray("categories")));
        categories.sort(Comparator.comparingInt(item -> item.optInt("sortOrder", 0)));
        for (JSONObject category : categories) {
            List<JSONObject> files = rows.get(NativeTitles.text(category, "id"));
            // Categories not flagged for the home page, or with no titles in rows, are skipped. So
            // is one category whose title equals a fixed string.
            if (!category.optBoolean("showOnHomepage") || files == null || files.isEmpty()) continue;
            String name = NativeTitles.text(category, "title");
            if (name.isEmpty() || name.equals("\u0644\u0646\u0689\u06d0 \u0648\u06cc\u0689\u06cc\u0648\u06ab\u0627\u0646\u06d0")) continue;
            // Inside a category, higher sortOrder comes first and then newer year. The list held
            // in rows is sorted in place.
            files.sort((x, y) -> {
                int r = Integer.compare(y.optInt("sortOrder"), x.optInt("sortOrder"));
                return r != 0 ? r : Integer.compare(y.optInt("year"), x.optInt("year"));
            });
            // The seed hashes the catalogue's shuffleSeed joined with the category id, for example
            // "abc:drama". The shuffled order is therefore the same on every rebuild of the same
            // catalogue, differs between categories, and changes when the seed changes.
            if ("shuffle".equals(NativeTitles.text(category, "itemOrder"))) Collections.shuffle(files,
                    new Random((NativeTitles.text(activity.catalog(), "shuffleSeed") + ":"
                            + NativeTitles.text(category, "id")).hashCode()));
            // A limit of 0, or one at least as large as the list, shows every title in the
            // category.
            int limit = category.optInt("itemLimit", 0);
            shelf(page, name, limit > 0 && limit < files.size() ? files.subList(0, limit) : files,
                    "category", category);
        }
        LinearLayout saved = column(); page.addView(saved, MATCH, WRAP);
        HomePage page2 = new HomePage(scroll, continuing, saved, all, activity);
        renderHomeLibrary(page2);
        // Only catalogues of 200 titles or fewer are cached, so larger home pages are rebuilt on
        // every call.
        if (reuse && all.size() <= 200) homePage = page2;

        space(page, 20);
        // The saved offset is applied after layout through post, because scrollTo before the
        // content is measured would be clamped to zero. Every later scroll overwrites the "home"
        // entry.
        int previous = scrollOffsets.getOrDefault("home", 0);
        scroll.setOnScrollChangeListener((ignored, x, y, oldX, oldY) -> scrollOffsets.put("home", y));
        if (previous > 0) scroll.post(() -> scroll.scrollTo(0, previous));
        return scroll;
    }

    /**
     * The flag is cleared first, so a homeLibraryChanged call during the redraw marks the page
     * dirty again instead of being lost.
     */
    private void renderHomeLibrary(HomePage page) {
        page.libraryChanged = false;
        LinearLayout content = (LinearLayout) page.scroll.getChildAt(0);
        int oldY = page.scroll.getScrollY();
        // Keeps the first visible shelf in place while the library shelves change height.
        if (oldY > 0) for (int index = 0; index < content.getChildCount(); index++) {
            // The first child whose bottom lies below the scroll position is the topmost visible
            // one. If it is one of the library containers, no anchor is used; the loop stops at it
            // either way.
            View view = content.getChildAt(index);
            if (view.getBottom() <= oldY || view.getHeight() == 0) continue;
            if (view != page.continuing && view != page.saved) {
                int offset = oldY - view.getTop();
                // Worked example: with oldY at 900 and the anchor's top at 800, offset is 100. If
                // the continuing shelf above grows by 300, the anchor's top becomes 1100 and the
                // page scrolls to 1200. The move is skipped if the user scrolled between the
                // redraw and the next frame.
                OneShotPreDrawListener.add(page.scroll, () -> {
                    if (page.scroll.getScrollY() == oldY)
                        page.scroll.scrollTo(0, view.getTop() + offset);
                });
            }
            break;
        }
        page.continuing.removeAllViews(); page.saved.removeAllViews();
        JSONObject values = settings();
        List<JSONObject> watching = new ArrayList<>(); List<JSONObject> savedItems = new ArrayList<>();
        Set<String> savedIds = activity.savedTitleIds();
        for (JSONObject item : page.movies) {
            JSONObject episode = NativeTitles.series(item) ? activity.resumeEpisode(item) : null;
            // Films need a playback position. Series need a resume episode that is ready and has a
            // position, so a series with no resume episode never appears here.
            if ((!NativeTitles.series(item) || episode != null)
                    && ready(item, episode) && activity.position(item, episode) > 0) watching.add(item);
            if (savedIds.contains(NativeTitles.text(item, "id"))) savedItems.add(item);
        }
        if (values.optBoolean("showContinueWatching", true) && !watching.isEmpty()) {
            // Sorts by last-watched time, newest first. Titles with no recorded time count as 0
            // and sink to the end.
            if (watching.size() > 1) {
                Map<String, Long> recent = activity.lastWatched();
                watching.sort((x, y) -> Long.compare(
                        recent.getOrDefault(NativeTitles.text(y, "id"), 0L),
                        recent.getOrDefault(NativeTitles.text(x, "id"), 0L)));
            }
            String title = NativeTitles.text(values, "continueWatchingTitle");
            // An empty configured title, or one equal to a fixed string, is replaced by the
            // localised continue-watching label.
            if (title.isEmpty() || "\u06a9\u062a\u0644\u0648 \u062a\u0647 \u062f\u0648\u0627\u0645 \u0648\u0631\u06a9\u0693\u0626".equals(title)) title = watchLabel(true);
            shelf(page.continuing, title, watching, "continue", null);
        }

        // When nothing is saved, the heading still shows above an empty-state card whose button
        // opens browse.
        if (values.optBoolean("showMyList", true)) {
            String title = first(NativeTitles.text(values, "myListTitle"), tr("\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a", "\u0641\u0647\u0631\u0633\u062a \u0645\u0646", "My List"));
            if (!savedItems.isEmpty()) shelf(page.saved, title, savedItems, "saved", null);
            else {
                shelfHeading(page.saved, title, "", null);
                LinearLayout empty = column(); pad(empty, 16, 12, 12); rounded(empty, SURFACE, 14, LINE);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP); p.setMargins(dp(16), 0, dp(16), dp(10));
                page.saved.addView(empty, p);
                empty.addView(label(tr("\u0633\u062a\u0627\u0633\u06d0 \u0644\u06d0\u0633\u062a \u062a\u0634 \u062f\u06cc",
                        "\u0641\u0647\u0631\u0633\u062a \u0634\u0645\u0627 \u062e\u0627\u0644\u06cc \u0627\u0633\u062a", "Your list is empty"), 18, INK, true));
                TextView hint = label(tr("\u062f \u0627\u062b\u0631 \u0645\u0639\u0644\u0648\u0645\u0627\u062a \u067e\u0631\u0627\u0646\u06cc\u0632\u0626 \u0627\u0648 \u00ab\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a\u00bb \u0648\u0648\u0647\u0626.",
                        "\u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u06cc\u06a9 \u0627\u062b\u0631\u060c \u0622\u0646 \u0631\u0627 \u0628\u0647 \u0641\u0647\u0631\u0633\u062a \u062e\u0648\u062f \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f.",
                        "Open a title and select My List to save it here."), 14, MUTED, false);
                pad(hint, 0, 4, 10); empty.addView(hint);
                empty.addView(action(tr("\u0627\u062b\u0631\u0648\u0646\u0647 \u0648\u06ab\u0648\u0631\u0626",
                        "\u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0622\u062b\u0627\u0631", "Browse titles"), false,
                        activity::openBrowse), WRAP, WRAP);
            }
        }
    }
    /**
     * Shows the cached rows at once, then loads fresh ones; the callback ignores the same cached
     * list object. The weak reference lets a finished request skip a home page that has already
     * been discarded. Results are also dropped if the activity is destroyed or the UI language
     * changed since the request.
     */
    private void showPublishedShelves(LinearLayout destinationView, List<JSONObject> catalogue) {
        Map<String, JSONObject> movies = new HashMap<>();
        for (JSONObject item : catalogue) movies.put(NativeTitles.text(item, "slug"), item);
        String locale = tr("ps", "fa-AF", "en");
        WeakReference<LinearLayout> destination = new WeakReference<>(destinationView);
        List<NativeHomeRows.Row> cached = NativeHomeRows.cached(locale);
        Consumer<List<NativeHomeRows.Row>> show = rows -> {
            LinearLayout output = destination.get();
            if (output == null || activity.isDestroyed() || !locale.equals(tr("ps", "fa-AF", "en"))) return;
            output.removeAllViews();
            for (NativeHomeRows.Row row : rows) {
                List<JSONObject> items = new ArrayList<>();
                // Rows reference titles by slug. Slugs missing from this catalogue are dropped,
                // and a row left empty is skipped.
                for (String slug : row.slugs) { JSONObject item = movies.get(slug); if (item != null) items.add(item); }
                if (items.isEmpty()) continue;
                // The row's presentation fields become a JSONObject that shelf reads like a
                // category. upcoming is stored as the text "true" or "false", which optBoolean in
                // org.json accepts.
                Map<String, String> presentation = new HashMap<>();
                presentation.put("cardType", row.cardType); presentation.put("cardSize", row.cardSize);
                presentation.put("collectionPath", row.collectionPath); presentation.put("seeAllLabel", row.seeAllLabel);
                presentation.put("upcoming", String.valueOf(row.upcoming));
                presentation.put("publishedCount", row.countLabel); presentation.put("subtitle", row.subtitle);
                LinearLayout direction = column();
                // A row may force its own layout direction. Any other value inherits the page's
                // direction.
                if ("rtl".equals(row.direction)) direction.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                if ("ltr".equals(row.direction)) direction.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                output.addView(direction, MATCH, WRAP);
                shelf(direction, row.title, items, "collection:" + row.id, new JSONObject(presentation));
            }
        };
        if (!cached.isEmpty()) show.accept(cached);
        NativeHomeRows.load(locale, rows -> { if (rows != cached) show.accept(rows); });
    }

    /**
     * Builds a heuristic score by adding weights. For example, a title that is trending, playable,
     * has a videoUrl, a non-placeholder image and a description scores 12 + 5 + 5 + 3 + 1 = 26.
     * Episodes add at most 4, and an image path containing a certain fixed marker earns no image
     * points.
     */
    private int popularity(JSONObject item) {
        String image = NativeTitles.text(item, "image"); List<JSONObject> episodes = NativeTitles.items(item.optJSONArray("episodes"));
        boolean playable = NativeTitles.released(item) && (NativeTitles.series(item)
                ? episodes.stream().anyMatch(NativeTitles::playable) : NativeTitles.playable(item));
        return (item.optBoolean("trending") ? 12 : 0) + (item.optBoolean("featured") ? 10 : 0)
                + (playable ? 5 : 0) + (item.optBoolean("original") ? 3 : 0)
                + ((NativeTitles.text(item, "videoUrl").isEmpty()
                && NativeTitles.text(item, "videoEmbedUrl").isEmpty()) ? 0 : 5)
                + (image.isEmpty() || image.contains("card-rider.") ? 0 : 3)
                + (NativeTitles.text(item, "portraitImage").isEmpty()
                || image.equals(NativeTitles.text(item, "portraitImage")) ? 0 : 1)
                + (NativeTitles.text(item, "description").isEmpty() ? 0 : 1)
                + (NativeTitles.text(item, "duration").isEmpty() ? 0 : 1)
                + Math.min(4, episodes.size());
    }

    private void shelfHeading(LinearLayout parent, String name, String action, Runnable actionClick) {
        shelfHeading(parent, name, action, actionClick, "");
    }
    /**
     * An empty action leaves only the accent bar and heading. A null actionClick shows the action
     * text as plain muted text, while a clickable one gets a 48dp touch target. A non-empty
     * countLabel is shown above the action text.
     */
    private void shelfHeading(LinearLayout parent, String name, String action, Runnable actionClick, String countLabel) {
        LinearLayout row = row(); pad(row, 16, 4, 12); parent.addView(row, MATCH, WRAP);
        View accent = new View(activity); accent.setBackgroundColor(0xFFD3B577); row.addView(accent, dp(2), dp(30));
        TextView heading = label(name, 21, INK, true); lines(heading, 2); pad(heading, 10, 0, 0);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        row.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1)); if (action.isEmpty()) return;
        TextView see = label(action, 13, actionClick == null ? MUTED : 0xFFC4AA71, false);
        LinearLayout actionColumn = column(); actionColumn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(actionColumn, WRAP, WRAP);
        if (!countLabel.isEmpty()) {
            TextView count = label(countLabel, 13, MUTED, false);
            count.setMaxWidth(dp(137)); actionColumn.addView(count, WRAP, WRAP);
        }
        see.setGravity(Gravity.CENTER); see.setMaxLines(2); see.setMaxWidth(dp(137));
        actionColumn.addView(see, WRAP, WRAP);
        if (actionClick != null) {
            see.setMinHeight(dp(48)); pad(see, 4, 0, 0);
            see.setOnClickListener(ignored -> actionClick.run()); see.setFocusable(true);
        }
    }

    /**
     * Draws cached channels immediately and refetches when there are none or they are over five
     * minutes old. liveTrack always points at the newest track, so a response that arrives later
     * fills the shelf currently on screen.
     */
    private void liveShelf(LinearLayout parent) {
        FrameLayout banner = NativeStyle.broadcastBanner(activity);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.setMargins(dp(16), 0, dp(16), dp(10));
        parent.addView(banner, p);
        LinearLayout caption = column(); caption.setGravity(Gravity.CENTER_VERTICAL);
        caption.setMinimumHeight(dp(74)); banner.addView(caption, MATCH, WRAP);
        shelfHeading(caption, tr("\u0698\u0648\u0646\u062f\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646",
                        "\u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0632\u0646\u062f\u0647", "Live TV"),
                tr("\u067c\u0648\u0644 \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646\u064a \u0686\u06cc\u0646\u0644\u0648\u0646\u0647",
                        "\u0647\u0645\u0647\u0654 \u0634\u0628\u06a9\u0647\u200c\u0647\u0627", "All TV channels"), activity::openLive);
        LinearLayout track = scrollTrack(parent, "live");
        liveTrack = new WeakReference<>(track);
        if (liveChannels != null) channelCards(track, liveChannels);
        if (liveChannels == null
                || SystemClock.elapsedRealtime() - liveFetchedAt > HOME_FRESH_MS)
            loadLiveShelf();
        space(parent, 22);
    }
    /**
     * The loading text appears only when no channels are cached, so a background refresh leaves
     * the old cards in place. loadingLive allows one request at a time, and both callbacks clear
     * it.
     */
    private void loadLiveShelf() {
        LinearLayout destination = liveTrack.get();
        if (destination != null && liveChannels == null) {
            destination.removeAllViews();
            TextView loading = label(tr("\u0686\u06cc\u0646\u0644\u0648\u0646\u0647 \u067e\u0648\u0631\u062a\u0647 \u06a9\u06d0\u0696\u064a\u2026",
                    "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u0628\u06a9\u0647\u200c\u0647\u0627\u2026", "Loading channels\u2026"),
                    15, MUTED, false);
            pad(loading, 8, 8, 8); destination.addView(loading);
        }
        if (loadingLive) return;
        loadingLive = true;
        activity.api("GET", "/api/live-tv", null, response -> {
            loadingLive = false;
            JSONArray channels = response.optJSONArray("channels");
            // A response without a channels array is treated like a network error.
            if (channels == null) { liveShelfFailed(); return; }
            liveChannels = channels; liveFetchedAt = SystemClock.elapsedRealtime();
            LinearLayout current = liveTrack.get();
            if (current != null) channelCards(current, channels);
        }, error -> { loadingLive = false; liveShelfFailed(); });
    }
    /**
     * The retry button replaces the track only when no channels have ever loaded. After a failed
     * refresh, the stale cards stay.
     */
    private void liveShelfFailed() {
        LinearLayout destination = liveTrack.get();
        if (destination == null || liveChannels != null) return;
        destination.removeAllViews();
        destination.addView(action(tr("\u0686\u06cc\u0646\u0644\u0648\u0646\u0647 \u0628\u06cc\u0627 \u067e\u0648\u0631\u062a\u0647 \u06a9\u0693\u0626",
                "\u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u0648\u0628\u0627\u0631\u0647\u0654 \u0634\u0628\u06a9\u0647\u200c\u0647\u0627",
                "Retry loading channels"), false, this::loadLiveShelf));
    }
    private void channelCards(LinearLayout track, JSONArray channels) {
        track.removeAllViews();
        // Cards are half the screen width minus 16dp, clamped to 164–218dp, with a 16:9 height. A
        // 400dp screen gives 184dp by 103dp.
        int width = dp(Math.min(218, Math.max(164, activity.getResources().getConfiguration().screenWidthDp / 2 - 16)));
        for (JSONObject channel : NativeTitles.items(channels)) {
            String name = NativeTitles.localized(channel, "name", activity.language());
            FrameLayout logo = new FrameLayout(activity);
            NativeStyle.channelLogo(activity, logo, channel, name);
            logo.setContentDescription(name);
            logo.setFocusable(true);
            logo.setOnClickListener(ignored -> activity.playLive(channel));
            logo.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33E7C786), null,
                    new ColorDrawable(Color.WHITE)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, width * 9 / 16);
            p.setMarginEnd(dp(10)); track.addView(logo, p);
        }
        // An empty channel array shows a message instead of leaving a blank track.
        if (channels.length() == 0) {
            TextView empty = label(tr("\u0627\u0648\u0633 \u0698\u0648\u0646\u062f\u06cc \u0686\u06cc\u0646\u0644 \u0646\u0634\u062a\u0647.",
                    "\u0641\u0639\u0644\u0627\u064b \u0634\u0628\u06a9\u0647\u0654 \u0632\u0646\u062f\u0647\u200c\u0627\u06cc \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.",
                    "No live channels are available yet."), 15, MUTED, false);
            pad(empty, 8, 8, 8); track.addView(empty);
        }
    }

    /**
     * The offset key includes the direction, because right-to-left and left-to-right offsets
     * differ for the same position. Two shelves with the same kind and name share one offset. The
     * listener is installed only after the restore.
     */
    private LinearLayout scrollTrack(LinearLayout parent, String kind) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false); pad(scroll, 16, 0, 2); LinearLayout track = row();
        track.setGravity(Gravity.TOP | Gravity.START); scroll.addView(track); parent.addView(scroll, MATCH, WRAP);
        String key = "shelf:" + activity.isRtl() + ":" + kind;
        Integer x = scrollOffsets.get(key);
        scroll.post(() -> { if (x != null) scroll.scrollTo(x, 0);
            scroll.setOnScrollChangeListener((ignored, newX, y, oldX, oldY) -> scrollOffsets.put(key, newX));
        }); return track;
    }
    // Rotates the hero only while it is visible, unfocused and animations or touch exploration allow it.
    private void rotate(LinearLayout hero, List<JSONObject> movies, int start, int delay) {
        // The interval setting is clamped to 5–120 seconds.
        final int[] current = {start}; long milliseconds = Math.max(5, Math.min(120, delay)) * 1000L;
        Runnable next = new Runnable() { public void run() {
            if (!hero.isAttachedToWindow()) return;
            AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // All conditions must hold: the window has focus, no child of the hero has focus, some
            // of the hero is on screen, touch exploration is off, and the animator duration scale
            // is above zero. When any fails, the hero stays put for this tick.
            if (hero.hasWindowFocus() && !hero.hasFocus()
                    && hero.getGlobalVisibleRect(new Rect())
                    && (accessibility == null || !accessibility.isTouchExplorationEnabled())
                    && Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f) {
                // Advances with wraparound, so after the last candidate comes index 0. heroSlug
                // follows, so a rebuild resumes on the shown title.
                current[0] = (current[0] + 1) % movies.size(); heroSlug = NativeTitles.text(movies.get(current[0]),
                        "slug"); hero.removeAllViews(); addFeature(hero, movies.get(current[0]), false);
            }
            // Rescheduled even when the rotation was skipped, so the conditions are checked again
            // after the next interval.
            hero.postDelayed(this, milliseconds);
        }};
        // The timer runs only while the hero is attached: each attach schedules the first tick and
        // each detach cancels it.
        hero.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { view.postDelayed(next, milliseconds); }
            public void onViewDetachedFromWindow(View view) { view.removeCallbacks(next); }
        });
    }
    /**
     * Builds one horizontal shelf of title cards. It works out a count label and an optional
     * see-all action first. Upcoming categories are handed to upcomingShelf; everything else is
     * sized from the card type and size settings and gets lazily loaded artwork.
     */
    private void shelf(LinearLayout parent, String name, List<JSONObject> movies, String kind,
                       JSONObject category) {
        JSONObject settings = settings();
        // A published count supplied by the category replaces the computed label, such as "3
        // titles".
        String countText = first(NativeTitles.text(category, "publishedCount"),
                number(movies.size()) + " " + tr(movies.size() == 1 ? "\u0627\u062b\u0631" : "\u0627\u062b\u0631\u0648\u0646\u0647",
                        "\u0627\u062b\u0631", movies.size() == 1 ? "title" : "titles"));
        String categoryId = NativeTitles.text(category, "id");
        String collectionPath = NativeTitles.text(category, "collectionPath");
        Runnable showAll = null;
        // A collection path takes precedence over a category id. With neither, the count text is
        // shown as a plain label instead of a see-all link.
        if (!collectionPath.isEmpty())
            showAll = () -> activity.openCollection(collectionPath);
        else if (!categoryId.isEmpty()) showAll = () -> {
            selectBrowse(categoryId, "");
            activity.openFilteredBrowse();
        };
        String action = showAll == null ? countText : first(
                NativeTitles.text(category, "seeAllLabel"), tr("\u067c\u0648\u0644 \u0648\u06ab\u0648\u0631\u0626",
                        "\u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0647\u0645\u0647", "See all"));
        if (category != null && (category.optBoolean("upcoming")
                || NativeHomeRows.upcomingCategory(name, NativeTitles.text(category, "slug"))))
        {
            upcomingShelf(parent, name, action, showAll, movies);
            return;
        }
        shelfHeading(parent, name, action, showAll, showAll == null ? "" : countText);
        String shelfSubtitle = NativeTitles.text(category, "subtitle");
        if (!shelfSubtitle.isEmpty() && !shelfSubtitle.equals(name)) {
            TextView subtitle = label(shelfSubtitle, 14, MUTED, false);
            lines(subtitle, 2); pad(subtitle, 18, 0, 9); parent.addView(subtitle, MATCH, WRAP);
        }
        LinearLayout track = scrollTrack(parent, kind + ":" + name);
        String cardType = category == null ? "" : NativeTitles.text(category, "cardType");
        String cardSize = category == null ? "" : NativeTitles.text(category, "cardSize");
        if (cardType.isEmpty() || "inherit".equals(cardType)) cardType = NativeTitles.text(settings, "defaultCardType");
        if (cardSize.isEmpty() || "inherit".equals(cardSize)) cardSize = NativeTitles.text(settings, "defaultCardSize");
        // Worked example for a 400dp screen, medium landscape cards at 100%: min(400 × 0.74, 310)
        // = 296, at least 180, at most 400 × 0.84 = 336, giving 296dp wide and 296 × 9 / 16 ≈
        // 167dp tall. Portrait cards are 3:2 tall instead.
        boolean portraitStyle = "portrait".equals(cardType), resumeStyle = "continue".equals(kind);
        // The ranking shelf always uses landscape cards. Its width is set separately, at 68% of
        // the screen capped at 290dp.
        boolean rankingStyle = "top".equals(kind); if (rankingStyle) portraitStyle = false;
        int sizePreset = "small".equals(cardSize) ? 0 : "large".equals(cardSize) ? 2 : 1;
        float[] screenPart = portraitStyle ? new float[]{0.48f, 0.56f, 0.64f} : new float[]{0.62f, 0.74f, 0.84f};
        int[] maximum = portraitStyle ? new int[]{205, 235, 275} : new int[]{255, 310, 355};
        int maximumWidth = activity.getResources().getConfiguration().screenWidthDp;
        int percent = category == null ? 0 : category.optInt("cardWidthPercent", 0);
        if (percent <= 0) percent = settings.optInt("cardWidthPercent", 100);
        float scale = percent / 100f * ("compact".equals(cardType) ? 0.9f : 1f);
        int width = dp(Math.min(maximumWidth * (portraitStyle ? 0.64f : 0.84f),
                Math.max(portraitStyle ? 165 : 180,
                        Math.min(maximumWidth * screenPart[sizePreset], maximum[sizePreset]) * scale)));
        int heightPercent = category == null ? 0 : category.optInt("landscapeHeightPercent", 0);
        if (heightPercent <= 0) heightPercent = settings.optInt("landscapeHeightPercent", 100);
        if (rankingStyle) width = dp(Math.min(290, Math.round(maximumWidth * 0.68f)));
        int mediaHeight = portraitStyle ? width * 3 / 2
                : Math.round(width * 9f / 16f * heightPercent / 100f);
        List<ImageView> shelfImages = new ArrayList<>(movies.size());
        for (int index = 0; index < movies.size(); index++) {
            JSONObject movie = movies.get(index);
            LinearLayout card = column(); Runnable open = () -> activity.openTitle(NativeTitles.text(movie, "slug"));
            // Held in a one-element array so the click lambdas can read it. The episode is
            // resolved once when the shelf is built and only on continue-watching shelves.
            final JSONObject[] resume = {resumeStyle ? selectedEpisode(movie) : null};
            card.setOnClickListener(ignored -> open.run()); card.setFocusable(true);
            card.setContentDescription(title(movie)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, WRAP);
            p.setMarginEnd(dp(12)); track.addView(card, p);
            FrameLayout media = new FrameLayout(activity); rounded(media, SURFACE, 12, 0);
            card.addView(media, MATCH, mediaHeight); ImageView poster = image();
            poster.setBackgroundColor(SURFACE);
            String source = portraitStyle ? first(NativeTitles.text(movie, "portraitImage"), artwork(movie, false))
                    : artwork(movie, false); poster.setTag(source); shelfImages.add(poster); media.addView(poster, MATCH, MATCH);
            if (rankingStyle) {
                TextView number = label(number(index + 1), 17, 0xFFE4C782, true);
                number.setGravity(Gravity.CENTER); number.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                rounded(number, 0xED080D11, 7, 0xFF77674A);
                FrameLayout.LayoutParams numberPosition = new FrameLayout.LayoutParams(
                        dp(32), dp(32), Gravity.TOP | Gravity.START);
                numberPosition.setMarginStart(dp(10)); numberPosition.topMargin = dp(10);
                media.addView(number, numberPosition);
            }
            if (resumeStyle) {
                NativeNavIcon play = new NativeNavIcon(activity, "play", INK); rounded(play, 0xD9132027, 24, 0x55798788);
                play.setPadding(dp(7), dp(7), dp(7), dp(7));
                media.addView(play, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
                // The play overlay starts playback when the title is ready, and otherwise opens
                // the title page.
                media.setOnClickListener(ignored -> { if (ready(movie, resume[0])) activity.play(movie, resume[0]);
                else open.run(); });
                media.setFocusable(true);
                media.setContentDescription(watchLabel(true) + " \u00b7 " + title(movie)
                        + (resume[0] == null ? "" : " \u00b7 " + episodeLabel(resume[0])));
                ImageButton remove = new ImageButton(activity);
                String removeLabel = tr("\u0644\u0647 \u06a9\u062a\u0644\u0648 \u062f\u0648\u0627\u0645 \u0685\u062e\u0647 \u0644\u0631\u06d0 \u06a9\u0693\u0626",
                        "\u062d\u0630\u0641 \u0627\u0632 \u0627\u062f\u0627\u0645\u0647\u0654 \u062a\u0645\u0627\u0634\u0627",
                        "Remove from Continue Watching");
                remove.setContentDescription(removeLabel + " \u00b7 " + title(movie));
                if (Build.VERSION.SDK_INT >= 26) remove.setTooltipText(removeLabel);
                remove.setImageDrawable(NativeNavIcon.drawable(activity, "close", INK, 18));
                click(remove, 0xD9132027, 24, 0x55798788, () -> activity.removeFromContinue(movie));
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                        dp(48), dp(48), Gravity.TOP | Gravity.END); closeParams.setMarginEnd(dp(3));
                closeParams.topMargin = dp(3); media.addView(remove, closeParams);
                // Worked example: 30 minutes into 60 fills half the card width. The bar never
                // exceeds 96% and is at least 4dp, so a barely started title still shows progress.
                long position = activity.position(movie, resume[0]), duration = activity.playbackDuration(movie, resume[0]);
                if (position > 0 && duration > 0) {
                    View rail = new View(activity); rail.setBackgroundColor(0x99505A5B);
                    media.addView(rail, new FrameLayout.LayoutParams(MATCH, dp(3), Gravity.BOTTOM));
                    View value = new View(activity); value.setBackgroundColor(GOLD);
                    int progressWidth = Math.max(dp(4), Math.round(Math.min(0.96f, position / (float) duration)
                            * width));
                    media.addView(value, new FrameLayout.LayoutParams(progressWidth, dp(3),
                            Gravity.BOTTOM | Gravity.START));
                }
            }
            TextView movieTitle = label(title(movie), 16, INK, true); lines(movieTitle, 2); pad(movieTitle, 1, 7, 0);
            card.addView(movieTitle, MATCH, WRAP);
            if (rankingStyle) {
                List<String> itemBadges = badges(movie);
                if (!itemBadges.isEmpty()) card.addView(badge(itemBadges.get(0)), WRAP, WRAP);
            }
            if (NativeTitles.series(movie)) {
                String counts = resumeStyle && resume[0] != null ? episodeLabel(resume[0]) : seriesCounts(movie);
                if (!counts.isEmpty()) { TextView meta = label(counts, 14, MUTED, false); lines(meta, 1); card.addView(meta, MATCH, WRAP); }
            }
        }
        // The slot width passed to the loader includes the 12dp end margin, so slot boundaries
        // line up with where cards actually sit.
        loadShelfImages(track, shelfImages, dp(12) + width); space(parent, 32);
    }

    /**
     * Builds an upcoming-titles band with a framed heading and wide 16:9 cards. Each card shows a
     * type line, the title, a trailer button when a trailer URL resolves, and a details button.
     */
    private void upcomingShelf(LinearLayout parent, String title, String actionLabel,
            Runnable showAll, List<JSONObject> movies) {
        LinearLayout band = column(); band.setBackgroundColor(0xFF0C1117);
        parent.addView(band, MATCH, WRAP);

        LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); pad(row, 16, 12, 10);
        band.addView(row, MATCH, WRAP);
        LinearLayout heading = row(); heading.setGravity(Gravity.CENTER_VERTICAL);
        rounded(heading, 0xFF15222A, 5, 0xFF8A7854);
        row.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        FrameLayout medal = new FrameLayout(activity);
        medal.addView(mark(0.88f), new FrameLayout.LayoutParams(dp(24), dp(28), Gravity.CENTER));
        heading.addView(medal, dp(43), dp(46));
        TextView label = label(title, 22, GOLD, true); lines(label, 2); pad(label, 6, 3, 3);
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        heading.addView(label, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView action = label(actionLabel, 13, GOLD, false); action.setGravity(Gravity.CENTER);
        action.setMaxWidth(dp(112)); pad(action, 8, 2, 2); if (showAll != null) {
            action.setMinHeight(dp(48)); action.setOnClickListener(ignored -> showAll.run());
            action.setFocusable(true); }
        row.addView(action, WRAP, WRAP);

        LinearLayout track = scrollTrack(band, "upcoming:" + title);
        int cardWidth = dp(Math.min(390, Math.round(activity.getResources().getConfiguration().screenWidthDp * 0.84f)));
        List<ImageView> shelfImages = new ArrayList<>(movies.size());
        for (JSONObject movie : movies) {
            Runnable open = () -> activity.openTitle(NativeTitles.text(movie, "slug"));
            LinearLayout card = column(); rounded(card, 0xFF151C23, 13, 0xFF394047);
            LinearLayout.LayoutParams cardPosition = new LinearLayout.LayoutParams(cardWidth, WRAP);
            cardPosition.setMarginEnd(dp(14)); track.addView(card, cardPosition);
            ImageView poster = image(); poster.setBackgroundColor(0xFF0A1017);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setTag(R.id.native_art_original, true);
            poster.setTag(artwork(movie, true)); shelfImages.add(poster);
            card.addView(poster, MATCH, cardWidth * 9 / 16);
            poster.setOnClickListener(ignored -> open.run()); poster.setFocusable(true);
            poster.setContentDescription(title(movie));
            poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            LinearLayout info = column(); pad(info, 15, 12, 15); card.addView(info, MATCH, WRAP);
            String type = switch (NativeTitles.text(movie, "contentType")) {
                case "series" -> tr("\u0633\u0631\u06cc\u0627\u0644", "\u0633\u0631\u06cc\u0627\u0644", "Series");
                case "documentary" -> tr("\u0645\u0633\u062a\u0646\u062f", "\u0645\u0633\u062a\u0646\u062f", "Documentary");
                case "short" -> tr("\u0644\u0646\u0689 \u0641\u0644\u0645", "\u0641\u0644\u0645 \u06a9\u0648\u062a\u0627\u0647", "Short film");
                default -> tr("\u0641\u0644\u0645", "\u0641\u0644\u0645", "Movie"); };
            // Only the first genre is shown, cut at either an Arabic comma or an ASCII comma. It
            // is omitted when it repeats the type word.
            String genre = local(movie, "category").split("[\u060c,]", 2)[0].trim();
            String typeLine = genre.isEmpty() || genre.equalsIgnoreCase(type)
                    ? type : type + "  \u00b7  " + genre;
            info.addView(label(typeLine, 14, 0xFFD1BD90, false), MATCH, WRAP);
            TextView name = label(title(movie), 18, GOLD, true); lines(name, 2);
            pad(name, 0, 3, 6); info.addView(name, MATCH, WRAP);
            LinearLayout actions = actionRow(); info.addView(actions, MATCH, WRAP);
            // A trailer needs both a title id and a trailer URL that NativeSources resolves to a
            // non-empty media URL.
            boolean trailer = !NativeTitles.text(movie, "id").isEmpty()
                    && !NativeSources.mediaUrl(NativeTitles.text(movie, "trailerUrl")).isEmpty();
            if (trailer) {
                Button watch = action(tr("\u067c\u0631\u06cc\u0644\u0631 \u0648\u06ab\u0648\u0631\u0626",
                                "\u062a\u0645\u0627\u0634\u0627\u06cc \u062a\u0631\u06cc\u0644\u0631", "Watch trailer"), true,
                        () -> activity.playTrailer(movie));
                buttonIcon(watch, "play", BG); addAction(actions, watch, true);
            }
            Button details = outlineButton(tr("\u0646\u0648\u0631 \u0645\u0639\u0644\u0648\u0645\u0627\u062a",
                    "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u06cc\u0634\u062a\u0631", "More info"), open);
            // The details button is treated as first, with no leading gap, when no trailer button
            // precedes it.
            buttonIcon(details, "info", GOLD); addAction(actions, details, !trailer);
        }
        loadShelfImages(track, shelfImages, dp(14) + cardWidth);
        space(band, 18); space(parent, 14);
    }

    private void empty(LinearLayout parent, String text) {
        TextView message = label(text, 16, MUTED, false); pad(message, 20, 30, 22);
        message.setGravity(Gravity.CENTER); parent.addView(message, MATCH, WRAP);
    }
    /**
     * Counts only playable episodes and the seasons they belong to. Returns an empty string for
     * films and for series with nothing playable yet.
     */
    private String seriesCounts(JSONObject item) {
        if (!NativeTitles.series(item)) return "";
        Set<Integer> seasons = new HashSet<>(); int count = 0;
        for (JSONObject episode : NativeTitles.items(item.optJSONArray("episodes"))) {
            if (NativeTitles.playable(episode)) { seasons.add(episode.optInt("seasonNumber", 1)); count++; }
        }
        if (count == 0) return "";
        String seasonText = number(seasons.size()), episodeText = number(count);
        return tr(seasonText + (seasons.size() == 1 ? " \u067e\u0693\u0627\u0648" : " \u067e\u0693\u0627\u0648\u0648\u0646\u0647") + " \u00b7 "
                        + episodeText + (count == 1 ? " \u0628\u0631\u062e\u0647" : " \u0628\u0631\u062e\u06d0"),
                seasonText + " \u0641\u0635\u0644 \u00b7 " + episodeText + " \u0642\u0633\u0645\u062a", seasonText
                        + (seasons.size() == 1 ? " season" : " seasons") + " \u00b7 "
                        + episodeText + (count == 1 ? " episode" : " episodes"));
    }

    /**
     * Writes only the category, language and sort. The type filter and query are saved separately
     * by saveState.
     */
    void saveBrowseOptions(Bundle state) {
        state.putString("browseCategory", browseCategory);
        state.putString("browseLanguage", browseLanguage);
        state.putInt("browseSort", browseSort);
    }
    void restoreBrowseOptions(Bundle state) {
        browseCategory = state.getString("browseCategory", "");
        browseLanguage = state.getString("browseLanguage", "");
        // The sort index is clamped to the four sort choices.
        browseSort = Math.max(0, Math.min(3, state.getInt("browseSort")));
    }
    private String titleCount(int count) {
        String value = number(count);
        return tr(value + (count == 1 ? " \u0627\u062b\u0631" : " \u0627\u062b\u0631\u0648\u0646\u0647"), value + " \u0627\u062b\u0631",
                value + (count == 1 ? " title" : " titles"));
    }
    /**
     * The header is added as a non-selectable header view, so it scrolls with the grid. Rows are
     * not clickable themselves; their cards handle clicks.
     */
    private ListView catalogueRows(LinearLayout box, LinearLayout header, Tiles list) {
        ListView rows = new ListView(activity); rows.setItemsCanFocus(true); rows.setDivider(null);
        rows.setSelector(new ColorDrawable(Color.TRANSPARENT)); rows.setVerticalScrollBarEnabled(false);
        pad(rows, 16, 0, 18); rows.setClipToPadding(false); header.setFocusableInTouchMode(true);
        rows.addHeaderView(header, null, false); rows.setAdapter(list); box.addView(rows, MATCH, MATCH); return rows;
    }
    /**
     * The custom My List title is used only where tr picks its first argument, and the other
     * languages always get the default. The small eyebrow shows only when that custom title
     * differs from the default. The counter is hidden on screens 350dp or narrower.
     */
    private void browseIntro(LinearLayout header, boolean saved, int count) {
        LinearLayout intro = row(); intro.setGravity(Gravity.CENTER_VERTICAL);
        pad(intro, 0, 16, 15); header.addView(intro, MATCH, WRAP);
        LinearLayout copy = column(); intro.addView(copy, new LinearLayout.LayoutParams(0, WRAP, 1));
        String savedFallback = tr("\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a", "\u0641\u0647\u0631\u0633\u062a \u0645\u0646", "My List");
        String savedHeading = tr(first(NativeTitles.text(settings(), "myListTitle"), savedFallback),
                savedFallback, savedFallback);
        if (saved && !savedFallback.equals(savedHeading)) {
            LinearLayout label = row(); label.addView(mark(0.7f), dp(17), dp(17));
            TextView eyebrow = label(savedFallback, 13, GOLD, true); pad(eyebrow, 6, 0, 0);
            label.addView(eyebrow, WRAP, WRAP); copy.addView(label, MATCH, WRAP);
        }
        TextView title = label(saved ? savedHeading : tr("\u06a9\u062a\u0644\u0627\u06ab", "\u0641\u0647\u0631\u0633\u062a", "Catalogue"), 32, INK, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true); copy.addView(title, MATCH, WRAP);
        if (activity.getResources().getConfiguration().screenWidthDp > 350) {
            LinearLayout counter = column(); counter.setGravity(Gravity.CENTER); pad(counter, 9, 0, 0);
            intro.addView(counter, WRAP, WRAP);
            TextView value = label(number(count), 25, GOLD, true);
            TextView unit = label(tr(count == 1 ? "\u0627\u062b\u0631" : "\u0627\u062b\u0631\u0648\u0646\u0647", "\u0627\u062b\u0631",
                    count == 1 ? "title" : "titles"), 13, MUTED, false);
            counter.addView(value, WRAP, WRAP); counter.addView(unit, WRAP, WRAP);
        }
    }
    private Button outlineButton(String text, Runnable run) {
        // Builds the button through action, then click replaces its background with a tinted
        // outline while keeping the same click handler.
        Button button = action(text, false, run); click(button, 0x151D2B33, 10, LINE, run);
        button.setTextSize(14); button.setMinimumHeight(dp(48)); return button;
    }
    /**
     * grow gives the view weight 1 with zero width, so it absorbs the free space. Otherwise the
     * view wraps its content.
     */
    private void nextControl(LinearLayout parent, View view, boolean grow, int start) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(grow ? 0 : WRAP, WRAP, grow ? 1 : 0);
        p.setMarginStart(dp(start)); parent.addView(view, p);
    }
    private LinearLayout scrollingStrip(LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row(); scroller.addView(row); parent.addView(scroller, MATCH, WRAP); return row;
    }
    private LinearLayout emptyCollection(String icon, String heading, String body,
                                         String action, Runnable run) {
        LinearLayout panel = column(); panel.setGravity(Gravity.CENTER);
        // The saved-list variant is taller and gets a browse icon on its button.
        panel.setMinimumHeight(dp("saved".equals(icon) ? 322 : 220)); pad(panel, 20, 22, 22);
        GradientDrawable border = shape(0x99101A21, 18, 0); border.setStroke(dp(1), 0x637B6946, dp(5), dp(4));
        panel.setBackground(border);
        FrameLayout mark = new FrameLayout(activity); rounded(mark, 0x1AC8A45F, 18, 0x4ADBBA77);
        mark.addView(new NativeNavIcon(activity, icon, GOLD), new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        panel.addView(mark, dp(60), dp(60)); TextView title = label(heading, 23, INK, true);
        pad(title, 0, 11, 3); title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        panel.addView(title, MATCH, WRAP); TextView text = label(body, 15, MUTED, false); pad(text, 0, 0, 16);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); panel.addView(text, MATCH, WRAP);
        Button call = action(action, true, run); if ("saved".equals(icon)) buttonIcon(call, "browse", BG); panel.addView(call, WRAP, WRAP);
        return panel;
    }

    /**
     * One instance per browse call. build indexes every title once, so refresh only filters and
     * sorts in memory. The selections themselves live in the outer fields, so they survive leaving
     * and rebuilding the page.
     */
    private final class BrowsePage {
        final LinearLayout box = screen(), header = column(), filters = column();
        EditText search; Button clearQuery, language, sort, reset;
        final List<Button> categoryButtons = new ArrayList<>();
        final List<LinearLayout> typeCells = new ArrayList<>();
        TextView summary, resultGroup; View emptyPanel; ListView list;
        final List<JSONObject> source = movies();
        final Map<String, String> searchIndex = new HashMap<>(), categories = new LinkedHashMap<>();
        final Map<String, List<String>> searchNames = new HashMap<>();
        final Map<String, JSONObject> categoryData = new HashMap<>();
        final Map<String, Set<String>> audio = new HashMap<>(); final List<String> languages = new ArrayList<>();
        final String[] types = {"", "movie", "series", "short", "documentary"}, sortNames = {
                tr("\u063a\u0648\u0631\u0647 \u0627\u062b\u0631\u0648\u0646\u0647 \u0644\u0648\u0645\u0693\u06cc", "\u0622\u062b\u0627\u0631 \u0628\u0631\u06af\u0632\u06cc\u062f\u0647", "Featured first"),
                tr("\u0646\u0648\u064a \u062e\u067e\u0627\u0631\u0647 \u0634\u0648\u064a", "\u062a\u0627\u0632\u0647 \u0645\u0646\u062a\u0634\u0631 \u0634\u062f\u0647", "Newest releases"),
                tr("\u062f \u062e\u067e\u0631\u06d0\u062f\u0648 \u06a9\u0627\u0644", "\u0633\u0627\u0644 \u0627\u0646\u062a\u0634\u0627\u0631", "Release year"),
                tr("\u062f \u0646\u0648\u0645 \u0644\u0647 \u0645\u062e\u06d0", "\u0628\u0647 \u062a\u0631\u062a\u06cc\u0628 \u0646\u0627\u0645", "Title A\u2013Z")};
        final Tiles tiles = new Tiles();
        View build() { JSONObject c = activity.catalog();
            // The indexes are keyed by title id, so two titles sharing an id overwrite each
            // other's entries.
            for (JSONObject item : source) { String id = NativeTitles.text(item, "id");
                List<String> names = NativeTitles.searchNames(item); searchNames.put(id, names);
                searchIndex.put(id, NativeTitles.searchable(item, names));
                Set<String> values = availableAudio(item); audio.put(id, values); }
            // The TreeSet removes duplicate audio codes across titles. Slot 0 is the empty "all
            // languages" choice, and only the codes after it are sorted by their localised names.
            Set<String> languageCodes = new TreeSet<>(); for (Set<String> values : audio.values()) languageCodes.addAll(values);
            languages.add(""); languages.addAll(languageCodes);
            Collator audioCollator = Collator.getInstance(Locale.forLanguageTag(tr("ps", "fa-AF", "en")));
            languages.subList(1, languages.size()).sort((x, y) -> audioCollator.compare(audioName(x), audioName(y)));
            categories.put("", tr("\u067c\u0648\u0644\u06d0 \u06a9\u067c\u06ab\u0648\u0631\u06cd", "\u0647\u0645\u0647\u0654 \u062f\u0633\u062a\u0647\u200c\u0647\u0627", "All categories"));
            for (JSONObject category : NativeTitles.items(c.optJSONArray("categories"))) {
                String id = NativeTitles.text(category, "id"), title = NativeTitles.text(category, "title");
                if (!id.isEmpty() && !title.isEmpty()) { categories.put(id, title); categoryData.put(id, category); }
            }
            // When the catalogue defines no categories, only the "all" entry exists. Choices are
            // then derived from each title's rowKey, with the row title or genre as the label.
            if (categories.size() == 1) for (JSONObject item : source) {
                String title = NativeTitles.text(item, "rowTitle");
                if (title.isEmpty()) title = NativeTitles.text(item, "category");
                if (!title.isEmpty()) categories.put(rowKey(item), title);
            }
            // Selections that no longer exist in this catalogue fall back to no filter, so refresh
            // cannot filter on a stale id.
            if (!categories.containsKey(browseCategory)) browseCategory = "";
            if (!languages.contains(browseLanguage)) browseLanguage = "";
            addAnnouncement(header, 0);
            browseIntro(header, false, source.size());
            LinearLayout tools = row(); header.addView(tools, MATCH, WRAP);
            Button atar = outlineButton(tr("\u0622\u062a\u0631", "\u0622\u062a\u0631", "\u0100tar"), activity::openAtar);
            Button live = outlineButton(tr("\u0698\u0648\u0646\u062f\u06cc \u067c\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646",
                    "\u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0632\u0646\u062f\u0647", "Live TV"), activity::openLive);
            buttonIcon(atar, "atar", GOLD); buttonIcon(live, "live", GOLD);
            nextControl(tools, atar, false, 0); nextControl(tools, live, false, 8);
            space(header, 12); rounded(filters, 0xFF0F1920, 14, LINE); pad(filters, 12, 12, 12);
            header.addView(filters, MATCH, WRAP); addSearch(); addChoices();
            LinearLayout toolbar = row(); pad(toolbar, 0, 16, 14); header.addView(toolbar, MATCH, WRAP);
            LinearLayout copy = row(); toolbar.addView(copy, new LinearLayout.LayoutParams(0, WRAP, 1));
            if (activity.getResources().getConfiguration().fontScale > 1.3f) copy.setOrientation(LinearLayout.VERTICAL);
            resultGroup = label("", 13, MUTED, true); lines(resultGroup, 2);
            resultGroup.setMaxWidth(dp(Math.max(100, activity.getResources().getConfiguration().screenWidthDp / 3)));
            copy.addView(resultGroup, WRAP, WRAP);
            summary = label("", 13, MUTED, true); summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); nextControl(copy, summary, false, 8);
            reset = outlineButton(tr("\u0686\u0627\u06bc\u06ab\u0631\u0648\u0646\u0647 \u067e\u0627\u06a9 \u06a9\u0693\u0626",
                    "\u067e\u0627\u06a9\u200c\u06a9\u0631\u062f\u0646 \u0641\u06cc\u0644\u062a\u0631\u0647\u0627", "Clear filters"), this::clear);
            nextControl(toolbar, reset, false, 4);
            emptyPanel = emptyCollection("search", tr("\u0647\u06d0\u0685 \u0627\u062b\u0631 \u0648\u0646\u0647 \u0645\u0648\u0646\u062f\u0644 \u0634\u0648",
                            "\u0639\u0646\u0648\u0627\u0646\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f", "No titles found"),
                    tr("\u0628\u0644\u0647 \u06a9\u067c\u06ab\u0648\u0631\u064a\u060c \u0698\u0628\u0647 \u06cc\u0627 \u062f \u0644\u067c\u0648\u0646 \u06a9\u0644\u06cc\u0645\u0647 \u0648\u0627\u0632\u0645\u0648\u06cc\u0626.",
                            "\u062f\u0633\u062a\u0647\u060c \u0632\u0628\u0627\u0646 \u06cc\u0627 \u0639\u0628\u0627\u0631\u062a \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.",
                            "Try a different category, language or search term."),
                    tr("\u067c\u0648\u0644 \u0627\u062b\u0631\u0648\u0646\u0647 \u0648\u069a\u0627\u06cc\u0626", "\u0646\u0645\u0627\u06cc\u0634 \u0647\u0645\u0647\u0654 \u0622\u062b\u0627\u0631",
                            "Show all titles"), this::clear); header.addView(emptyPanel, MATCH, WRAP); tiles.showMovieFacts = false; list = catalogueRows(box, header, tiles); refresh(); retainListPosition(list, "browse");
            return box; }
        private void addSearch() { LinearLayout row = row(); filters.addView(row, MATCH, WRAP); LinearLayout field = row(); rounded(field, 0xFF0A131A, 10, LINE); pad(field, 10, 0, 0);
            row.addView(field, new LinearLayout.LayoutParams(0, WRAP, 1)); field.addView(new NativeNavIcon(activity, "search", MUTED), dp(20), dp(20));
            // Search is single-line with a search action key. Its text starts from previousQuery
            // with the cursor at the end.
            search = new EditText(activity); search.setId(R.id.native_browse_query); search.setSingleLine(true); search.setInputType(InputType.TYPE_CLASS_TEXT); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setTextSize(16); search.setTextColor(INK); search.setHintTextColor(MUTED); search.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); search.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); search.setBackgroundColor(Color.TRANSPARENT); search.setMinimumHeight(dp(50)); pad(search, 8, 2, 2);
            search.setHint(tr("\u0646\u0648\u0645 \u06cc\u0627 \u0698\u0627\u0646\u0631 \u0648\u0644\u067c\u0648\u0626", "\u062c\u0633\u062a\u062c\u0648\u06cc \u0646\u0627\u0645 \u06cc\u0627 \u0698\u0627\u0646\u0631", "Search title or genre")); NativeStyle.type(search, false);
            search.setContentDescription(tr("\u062f \u0628\u0634\u067e\u0693 \u06a9\u062a\u0644\u0627\u06ab \u0644\u067c\u0648\u0646", "\u062c\u0633\u062a\u062c\u0648 \u062f\u0631 \u0641\u0647\u0631\u0633\u062a \u0622\u062b\u0627\u0631", "Search the catalogue")); field.addView(search, new LinearLayout.LayoutParams(0, WRAP, 1)); search.setText(previousQuery); search.setSelection(search.length());
            clearQuery = outlineButton("\u00d7", () -> search.setText("")); clearQuery.setTextSize(20); pad(clearQuery, 0, 0, 0);
            clearQuery.setContentDescription(tr("\u0644\u067c\u0648\u0646 \u067e\u0627\u06a9 \u06a9\u0693\u0626", "\u067e\u0627\u06a9\u200c\u06a9\u0631\u062f\u0646 \u062c\u0633\u062a\u062c\u0648", "Clear search")); click(clearQuery, 0, 8, 0, () -> search.setText("")); field.addView(clearQuery, dp(48), dp(48));
            space(filters, 12); LinearLayout controls = row(); rounded(controls, 0xFF141E24, 12, LINE); pad(controls, 12, 10, 12); filters.addView(controls, MATCH, WRAP);
            if (activity.getResources().getConfiguration().screenWidthDp < 350
                    || activity.getResources().getConfiguration().fontScale > 1.3f) controls.setOrientation(LinearLayout.VERTICAL);
            // The dialog lists every language, with the empty "all" choice first, and marks the
            // current selection. Picking one stores it and refreshes at once.
            language = outlineButton("", () -> { String[] labels = new String[languages.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = languageLabel(languages.get(i));
                new AlertDialog.Builder(activity).setTitle(activity.audioLanguageLabel()).setSingleChoiceItems(labels,
                                languages.indexOf(browseLanguage), (dialog, index) -> {
                            browseLanguage = languages.get(index); dialog.dismiss(); refresh(); }).show(); });
            sort = outlineButton("", () -> new AlertDialog.Builder(activity).setTitle(tr("\u062a\u0631\u062a\u06cc\u0628", "\u062a\u0631\u062a\u06cc\u0628", "Sort by"))
                            .setSingleChoiceItems(sortNames, browseSort, (dialog, index) -> {
                                browseSort = index; dialog.dismiss(); refresh(); }).show());
            filterField(controls, activity.audioLanguageLabel(), language, true);
            filterField(controls, tr("\u062a\u0631\u062a\u06cc\u0628", "\u062a\u0631\u062a\u06cc\u0628", "Sort by"), sort, false);
            // Each keystroke updates previousQuery and refreshes the results, so there is no
            // separate submit step.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                public void afterTextChanged(Editable value) {}
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    previousQuery = value.toString(); if (list != null) refresh(); } });
            // The search key only hides the keyboard, because the results are already current.
            // Returning true consumes the action.
            search.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true; }); }
        /**
         * A labelled column holding a button with a trailing down arrow. The label is hidden from
         * accessibility because updateFilterLabels folds it into the button's description.
         */
        private void filterField(LinearLayout row, String heading, Button button, boolean first) {
            LinearLayout field = column();
            addAction(row, field, first); TextView label = label(heading, 13, MUTED, true);
            pad(label, 0, 0, 6); field.addView(label, MATCH, WRAP);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setCompoundDrawablesRelative(null, null,
                    NativeNavIcon.drawable(activity, "down", MUTED, 14), null);
            button.setCompoundDrawablePadding(dp(4)); pad(button, 8, 4, 4);
            button.setSingleLine(false); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END); field.addView(button, MATCH, WRAP);
        }
        private String languageLabel(String code) {
            return code.isEmpty() ? tr("\u067c\u0648\u0644\u06d0 \u0698\u0628\u06d0", "\u0647\u0645\u0647\u0654 \u0632\u0628\u0627\u0646\u200c\u0647\u0627", "All languages") : audioName(code);
        }
        /**
         * Refreshes the button texts and their spoken descriptions from the current selections.
         * The language button turns the accent colour while a language filter is active.
         */
        private void updateFilterLabels() {
            language.setSelected(!browseLanguage.isEmpty());
            language.setTextColor(browseLanguage.isEmpty() ? INK : GOLD);
            language.setText(languageLabel(browseLanguage)); sort.setText(sortNames[browseSort]);
            language.setContentDescription(activity.audioLanguageLabel() + " \u00b7 " + language.getText());
            sort.setContentDescription(tr("\u062a\u0631\u062a\u06cc\u0628", "\u062a\u0631\u062a\u06cc\u0628", "Sort by") + " \u00b7 " + sort.getText());
            NativeStyle.type(language, true); NativeStyle.type(sort, true); }
        /**
         * Each type cell holds its text at index 0 and an underline view at index 1. refresh
         * colours them by those indexes. Categories keep their LinkedHashMap order, starting with
         * "all".
         */
        private void addChoices() {
            String[] labels = {tr("\u067c\u0648\u0644 \u0627\u062b\u0631\u0648\u0646\u0647", "\u0647\u0645\u0647\u0654 \u0622\u062b\u0627\u0631", "All titles"),
                    tr("\u0641\u0644\u0645\u0648\u0646\u0647", "\u0641\u0644\u0645\u200c\u0647\u0627", "Movies"),
                    tr("\u0633\u0631\u06cc\u0627\u0644\u0648\u0646\u0647", "\u0633\u0631\u06cc\u0627\u0644\u200c\u0647\u0627", "Series"),
                    tr("\u0644\u0646\u0689 \u0641\u0644\u0645\u0648\u0646\u0647", "\u0641\u0644\u0645\u200c\u0647\u0627\u06cc \u06a9\u0648\u062a\u0627\u0647", "Short films"),
                    tr("\u0645\u0633\u062a\u0646\u062f\u0648\u0646\u0647", "\u0645\u0633\u062a\u0646\u062f\u0647\u0627", "Documentaries")};
            space(filters, 10); LinearLayout typeRow = scrollingStrip(filters);
            for (int i = 0; i < types.length; i++) { final int index = i; LinearLayout cell = column();
                cell.setGravity(Gravity.CENTER); typeCells.add(cell); nextControl(typeRow, cell, false, i == 0 ? 0 : 20);
                TextView text = label(labels[i], 15, INK, true); text.setGravity(Gravity.CENTER);
                text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); text.setMinimumHeight(dp(46));
                pad(text, 6, 0, 0); cell.addView(text, MATCH, WRAP);
                View underline = new View(activity); cell.addView(underline, MATCH, dp(2));
                click(cell, 0, 2, 0, () -> { browseFilter = index; refresh(); });
                cell.setContentDescription(labels[i]); }
            View divider = new View(activity); divider.setBackgroundColor(LINE);
            filters.addView(divider, MATCH, dp(1)); space(filters, 12); LinearLayout categoryRow = scrollingStrip(filters);
            for (Map.Entry<String, String> category : categories.entrySet()) {
                String id = category.getKey(); Button button = outlineButton(category.getValue(), () -> {
                    browseCategory = id; refresh(); }); button.setTag(id);
                nextControl(categoryRow, button, false, categoryButtons.isEmpty() ? 0 : 8);
                categoryButtons.add(button); }
        }
        /**
         * Uses the rowId when present. Otherwise it builds "legacy-" plus the lowercased row title
         * or genre, so a row title of "Drama" gives "legacy-drama".
         */
        private String rowKey(JSONObject item) { return first(NativeTitles.text(item, "rowId"),
                "legacy-" + first(NativeTitles.text(item, "rowTitle"), NativeTitles.text(item, "category"))
                        .toLowerCase(Locale.ROOT)); }
        /**
         * Clearing non-empty text fires the text watcher, which refreshes. Otherwise refresh is
         * called directly, so it runs exactly once. The grid then returns to its first row.
         */
        private void clear() { browseCategory = ""; browseLanguage = ""; browseFilter = 0; browseSort = 0;
            if (search.length() > 0) search.setText(""); else refresh(); list.setSelection(0); }
        private int score(JSONObject item) { return (item.optBoolean("featured") ? 12 : 0)
                + (item.optBoolean("trending") ? 8 : 0) + (item.optBoolean("original") ? 4 : 0); }
        /**
         * The normalised query splits on single spaces, and every term must appear as a substring
         * of the title's search text. Titles without a contentType count as movies for the type
         * filter.
         */
        private void refresh() { String query = NativeTitles.normalize(previousQuery);
            String[] terms = query.isEmpty() ? new String[0] : query.split(" ");
            List<JSONObject> result = new ArrayList<>(); Map<String, Integer> titleRanks = new HashMap<>();
            for (JSONObject item : source) { String itemId = NativeTitles.text(item, "id");
                if (browseFilter != 0 && !types[browseFilter].equals(first(NativeTitles.text(item,
                        "contentType"), "movie"))) continue;
                if (!browseCategory.isEmpty() && !browseCategory.equals(rowKey(item))) continue;
                if (!browseLanguage.isEmpty() && !audio.get(itemId).contains(browseLanguage)) continue;
                String itemSearch = searchIndex.get(itemId);
                boolean match = true; for (String term : terms) if (!itemSearch.contains(term)) { match = false; break; }
                // Title ranks are computed only when a query is present and the sort is by
                // relevance, the only case that reads them.
                if (match) { result.add(item); if (!query.isEmpty() && browseSort == 0)
                    titleRanks.put(itemId, NativeTitles.titleRank(searchNames.get(itemId), query)); } }
            Collator languageCollator = Collator.getInstance(Locale.forLanguageTag(
                    tr("ps", "fa-AF", "en")));
            // For relevance: better title rank first, then the featured, trending and original
            // weight, then newer year. Remaining ties in every mode fall through to a collator
            // comparison of titles in the UI language.
            result.sort((first, second) -> { if (browseSort == 0) { int rank = query.isEmpty() ? 0
                    : Integer.compare(titleRanks.get(NativeTitles.text(second, "id")),
                    titleRanks.get(NativeTitles.text(first, "id")));
                    if (rank != 0) return rank; int weight = Integer.compare(score(second), score(first));
                    if (weight != 0) return weight; return Integer.compare(
                            second.optInt("year"), first.optInt("year")); }
                // Release dates, or years when a date is missing, compare as strings in descending
                // order. This orders ISO-style dates correctly. A date and a bare year compare by
                // their text prefix.
                if (browseSort == 1) { int date = first(NativeTitles.text(second, "releaseDate"), NativeTitles.text(second, "year")).compareTo(
                        first(NativeTitles.text(first, "releaseDate"), NativeTitles.text(first, "year")));
                    if (date != 0) return date; }
                if (browseSort == 2) { int chronological = Integer.compare(second.optInt("year"), first.optInt("year"));
                    if (chronological != 0) return chronological; }
                return languageCollator.compare(title(first), title(second)); });
            // Card styling follows the selected category's settings. For "all" or a derived legacy
            // key there is no category data, and the global defaults apply.
            tiles.presentation(categoryData.get(browseCategory)); tiles.entries = result; tiles.notifyDataSetChanged();
            for (int i = 0; i < typeCells.size(); i++) { LinearLayout cell = typeCells.get(i);
                boolean selected = i == browseFilter; cell.setSelected(selected);
                ((TextView) cell.getChildAt(0)).setTextColor(selected ? GOLD : MUTED);
                cell.getChildAt(1).setBackgroundColor(selected ? GOLD : Color.TRANSPARENT); }
            for (Button category : categoryButtons) { boolean selected = browseCategory.equals(category.getTag());
                category.setSelected(selected); category.setTextColor(selected ? GOLD : MUTED); category.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337F8D90),
                        shape(selected ? 0x22C8A45F : 0, 24, selected ? 0x917D6947 : LINE), null)); }
            summary.setText(titleCount(result.size()));
            resultGroup.setText(browseCategory.isEmpty() ? tr("\u0628\u0634\u067e\u0693 \u06a9\u062a\u0644\u0627\u06ab", "\u0641\u0647\u0631\u0633\u062a \u06a9\u0627\u0645\u0644", "Full catalogue") : categories.get(browseCategory));
            NativeStyle.type(summary, true); NativeStyle.type(resultGroup, false);
            // The clear button shows only when some filter, a non-relevance sort or a query is
            // active.
            reset.setVisibility(browseFilter != 0 || !browseCategory.isEmpty()
                    || !browseLanguage.isEmpty() || browseSort != 0 || !previousQuery.isEmpty()
                    ? View.VISIBLE : View.GONE);
            clearQuery.setVisibility(previousQuery.isEmpty() ? View.GONE : View.VISIBLE);
            emptyPanel.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE); updateFilterLabels();
        }
    }
    /**
     * A query different from the stored one resets the grid's saved position, so new results start
     * at the top. A null query keeps both the query and the position.
     */
    View browse(String query) {
        if (query != null && !query.equals(previousQuery)) {
            previousQuery = query; listRows.remove("browse"); listTops.remove("browse");
        }
        return new BrowsePage().build();
    }
    /**
     * The code is normalised by NativeSources.audioCode before filtering. All other filters are
     * reset.
     */
    void selectAudioLanguage(String code) {
        selectBrowse("", code == null ? "" : NativeSources.audioCode(code));
    }
    /**
     * Resets every filter, then selects the Series cell for true or the Movies cell for false.
     */
    void selectBrowseType(boolean series) {
        selectBrowse("", "");
        browseFilter = series ? 2 : 1;
    }
    /**
     * Resets the query, type and sort, applies the given category and language, and forgets the
     * grid's scroll position.
     */
    private void selectBrowse(String category, String language) {
        previousQuery = "";
        browseFilter = 0;
        browseSort = 0;
        browseCategory = category;
        browseLanguage = language;
        listRows.remove("browse");
        listTops.remove("browse");
    }
    /**
     * Only playable entries contribute: the episodes of a series or the film itself. Codes keep
     * first-seen order without duplicates.
     */
    private Set<String> availableAudio(JSONObject item) {
        Set<String> languages = new LinkedHashSet<>();
        List<JSONObject> entries = NativeTitles.series(item)
                ? NativeTitles.items(item.optJSONArray("episodes")) : Collections.singletonList(item);
        for (JSONObject entry : entries) if (NativeTitles.playable(entry))
            languages.addAll(NativeSources.audioLanguages(item, entry));
        return languages;
    }
    String audioSummary(JSONObject item) {
        List<String> names = new ArrayList<>();
        for (String code : availableAudio(item)) names.add(audioName(code));
        return TextUtils.join(" \u00b7 ", names);
    }
    /**
     * Codes without a case here are shown as the raw code.
     */
    String audioName(String code) { return switch (code) {
        case "ps" -> tr("\u067e\u069a\u062a\u0648", "\u067e\u0634\u062a\u0648", "Pashto"); case "fa-AF" -> tr("\u062f\u0631\u064a", "\u062f\u0631\u06cc", "Dari");
        case "fa" -> tr("\u0641\u0627\u0631\u0633\u064a", "\u0641\u0627\u0631\u0633\u06cc", "Persian"); case "en" -> tr("\u0627\u0646\u06ab\u0644\u06cc\u0633\u064a", "\u0627\u0646\u06af\u0644\u06cc\u0633\u06cc", "English");
        case "hi" -> tr("\u0647\u0646\u062f\u064a", "\u0647\u0646\u062f\u06cc", "Hindi"); case "ur" -> tr("\u0627\u0631\u062f\u0648", "\u0627\u0631\u062f\u0648", "Urdu");
        case "ar" -> tr("\u0639\u0631\u0628\u064a", "\u0639\u0631\u0628\u06cc", "Arabic"); case "tr" -> tr("\u062a\u0631\u06a9\u064a", "\u062a\u0631\u06a9\u06cc", "Turkish");
        default -> code; }; }
    /**
     * Saved titles appear in catalogue order, not in the order they were saved. Ids that no longer
     * match any title are ignored.
     */
    View savedList() {
        Set<String> ids = activity.savedTitleIds(); List<JSONObject> saved = new ArrayList<>();
        for (JSONObject item : movies()) if (ids.contains(NativeTitles.text(item, "id"))) saved.add(item);
        LinearLayout box = screen(); LinearLayout header = column();
        addAnnouncement(header, 0); browseIntro(header, true, saved.size());
        if (saved.isEmpty()) header.addView(emptyCollection("saved",
                tr("\u062e\u067e\u0644\u06d0 \u062e\u0648\u069a\u06d0 \u062f\u0644\u062a\u0647 \u0648\u0633\u0627\u062a\u0626",
                        "\u0639\u0644\u0627\u0642\u0647\u200c\u0645\u0646\u062f\u06cc\u200c\u0647\u0627\u06cc\u062a\u0627\u0646 \u0631\u0627 \u0627\u06cc\u0646\u062c\u0627 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f",
                        "Keep your favorites here"),
                tr("\u062f \u0627\u062b\u0631 \u0645\u0639\u0644\u0648\u0645\u0627\u062a \u067e\u0631\u0627\u0646\u06cc\u0632\u0626 \u0627\u0648 \u00ab\u0632\u0645\u0627 \u0644\u06d0\u0633\u062a\u00bb \u0648\u0648\u0647\u0626\u060c \u0686\u06d0 \u0648\u0631\u0648\u0633\u062a\u0647 \u06cc\u06d0 \u067e\u0647 \u0627\u0633\u0627\u0646\u06cd \u0648\u0645\u0648\u0645\u0626.",
                        "\u0635\u0641\u062d\u0647\u0654 \u06cc\u06a9 \u0639\u0646\u0648\u0627\u0646 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f \u0648 \u00ab\u0641\u0647\u0631\u0633\u062a \u0645\u0646\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f \u062a\u0627 \u0628\u0639\u062f\u0627\u064b \u0622\u0646 \u0631\u0627 \u067e\u06cc\u062f\u0627 \u06a9\u0646\u06cc\u062f.",
                        "Open a title and tap My List to find it here later."),
                tr("\u06a9\u062a\u0644\u0627\u06ab \u0648\u06ab\u0648\u0631\u0626", "\u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0641\u0647\u0631\u0633\u062a \u0622\u062b\u0627\u0631",
                        "Browse catalogue"), activity::openBrowse), MATCH, WRAP);
        Tiles adapter = new Tiles(); adapter.entries = saved; ListView list = catalogueRows(box, header, adapter);
        retainListPosition(list, "saved"); return box;
    }
    private String episodeLabel(JSONObject episode) {
        // A missing episode number reads as episode 1.
        String number = number(episode.optInt("episodeNumber", 1));
        return tr(number + " \u0628\u0631\u062e\u0647", "\u0642\u0633\u0645\u062a " + number, "Episode " + number);
    }
    private String seasonLabel(int season) { String value = number(season);
        return tr(value + " \u067e\u0693\u0627\u0648", "\u0641\u0635\u0644 " + value, "Season " + value); }
    /**
     * An item counts as downloadable with a native download object or a non-empty downloadOptions
     * array.
     */
    private boolean downloadable(JSONObject media) { return media != null && (media.optJSONObject("nativeDownload") != null
            || media.optJSONArray("downloadOptions") != null && media.optJSONArray("downloadOptions").length() > 0); }

    /**
     * Adds the metadata chips, the description, any content advisory and a box of facts. For
     * series the description is clamped to three lines with a read-more toggle, and the facts sit
     * behind a button.
     */
    private void description(LinearLayout header, JSONObject movie) {
        LinearLayout copy = column(); pad(copy, 20, 2, 16); header.addView(copy, MATCH, WRAP); addMetadata(copy, movie);
        String description = local(movie, "description");
        if (!description.isEmpty()) { TextView text = label(description, 16, INK, false);
            text.setLineSpacing(dp(2), 1); pad(text, 0, 12, 8); copy.addView(text, MATCH, WRAP);
            if (NativeTitles.series(movie)) {
                lines(text, 3);
                String more = tr("\u0646\u0648\u0631 \u0648\u0644\u0648\u0644\u0626", "\u0628\u06cc\u0634\u062a\u0631 \u0628\u062e\u0648\u0627\u0646\u06cc\u062f", "Read more"),
                        less = tr("\u0644\u0696 \u0648\u069a\u0627\u06cc\u0626", "\u0646\u0645\u0627\u06cc\u0634 \u06a9\u0645\u062a\u0631", "Show less");
                Button expand = action(more, false, () -> {}); expand.setVisibility(View.GONE); copy.addView(expand, WRAP, WRAP);
                // After each layout the toggle shows when the text is expanded or its last line is
                // ellipsised. A short description therefore never shows the button.
                text.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    Layout layout = text.getLayout(); boolean expanded = text.getMaxLines() == Integer.MAX_VALUE;
                    boolean truncated = layout != null && layout.getLineCount() > 0
                            && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
                    expand.setVisibility(expanded || truncated ? View.VISIBLE : View.GONE); });
                // expanded here means the click is about to expand. An unlimited line count
                // expands the text, and three lines collapses it; the label switches to match.
                expand.setOnClickListener(view -> { boolean expanded = text.getMaxLines() != Integer.MAX_VALUE;
                    lines(text, expanded ? Integer.MAX_VALUE : 3); expand.setText(expanded ? less : more);
                    expand.setSelected(expanded); }); } }
        String warnings = local(movie, "contentWarnings");
        if (!warnings.isEmpty()) { TextView warning = label(tr("\u062f \u0645\u0646\u0681\u067e\u0627\u0646\u06ab\u06d0 \u062e\u0628\u0631\u062f\u0627\u0631\u06cc",
                        "\u0647\u0634\u062f\u0627\u0631 \u0645\u062d\u062a\u0648\u0627", "Content advisory") + " \u00b7 " + warnings,
                    14, 0xFFD7BF98, false); pad(warning, 0, 4, 8); copy.addView(warning); }
        LinearLayout detailsBox = column(); rounded(detailsBox, 0xFF10191F, 12, 0xFF333C40);
        String originalTitle = NativeTitles.text(movie, "originalTitle");
        // The original title is listed only when it differs from the localised one; an empty value
        // is then dropped by fact.
        if (!originalTitle.equals(title(movie)))
            fact(detailsBox, tr("\u0627\u0635\u0644\u064a \u0646\u0648\u0645", "\u0646\u0627\u0645 \u0627\u0635\u0644\u06cc", "Original title"), originalTitle);
        fact(detailsBox, tr("\u062f \u062e\u067e\u0631\u06d0\u062f\u0648 \u0646\u06d0\u067c\u0647", "\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u062a\u0634\u0627\u0631", "Release date"),
                digits(NativeTitles.text(movie, "releaseDate")));
        // At most the first eight cast names are listed, joined with a localised comma.
        List<String> cast = NativeTitles.castNames(movie, activity.language()); fact(detailsBox, tr("\u0644\u0648\u0628\u063a\u0627\u0693\u064a",
                "\u0628\u0627\u0632\u06cc\u06af\u0631\u0627\u0646", "Cast"), TextUtils.join(tr("\u060c ", "\u060c ", ", "), cast.subList(0, Math.min(8, cast.size()))));
        fact(detailsBox, tr("\u0689\u0627\u06cc\u0631\u06a9\u067c\u0631", "\u06a9\u0627\u0631\u06af\u0631\u062f\u0627\u0646", "Director"), NativeTitles.text(movie, "director"));
        fact(detailsBox, tr("\u06a9\u067c\u06ab\u0648\u0631\u064a", "\u062f\u0633\u062a\u0647\u200c\u0628\u0646\u062f\u06cc", "Category"), NativeTitles.text(movie, "rowTitle"));
        fact(detailsBox, tr("\u0698\u0627\u0646\u0631\u0648\u0646\u0647", "\u0698\u0627\u0646\u0631\u0647\u0627", "Genres"), NativeTitles.text(movie, "category"));
        fact(detailsBox, activity.audioLanguageLabel(), audioSummary(movie));
        fact(detailsBox, tr("\u0633\u067c\u0648\u0689\u06cc\u0648", "\u0627\u0633\u062a\u0648\u062f\u06cc\u0648", "Studio"), NativeTitles.text(movie, "studio"));
        // With no facts at all, neither the toggle nor the box is added.
        if (detailsBox.getChildCount() == 0) return; if (NativeTitles.series(movie)) {
            Button extra = action(tr("\u062f \u0633\u0631\u06cc\u0627\u0644 \u0646\u0648\u0631 \u0645\u0639\u0644\u0648\u0645\u0627\u062a",
                    "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u06cc\u0634\u062a\u0631 \u0633\u0631\u06cc\u0627\u0644", "More series information"), false, () -> {});
            buttonIcon(extra, "info", GOLD);
            extra.setOnClickListener(view -> { boolean open = detailsBox.getVisibility() != View.VISIBLE;
                detailsBox.setVisibility(open ? View.VISIBLE : View.GONE); extra.setSelected(open); });
            copy.addView(extra, MATCH, WRAP); detailsBox.setVisibility(View.GONE); }
        LinearLayout.LayoutParams boxPosition = new LinearLayout.LayoutParams(MATCH, WRAP);
        boxPosition.topMargin = dp(8); copy.addView(detailsBox, boxPosition);
    }
    /**
     * Empty values add nothing. Each row after the first gets a 1dp divider above it.
     */
    private void fact(LinearLayout box, String name, String value) {
        if (value.isEmpty()) return; if (box.getChildCount() > 0) {
            View divider = new View(activity); divider.setBackgroundColor(0xFF263238);
            box.addView(divider, MATCH, dp(1)); }
        LinearLayout row = row(); row.setGravity(Gravity.TOP | Gravity.START);
        pad(row, 12, 8, 8); box.addView(row, MATCH, WRAP);
        TextView key = label(name, 13, MUTED, false); row.addView(key, dp(82), WRAP);
        TextView text = label(value, 14, INK, false);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
    }

    /**
     * The detail page is a ListView whose header holds the feature and description, with episodes
     * as rows. Seasons sit in a TreeMap, so the chips appear in ascending season order. Films get
     * an empty EpisodeRows, so the list shows only the header.
     */
    View detail(JSONObject movie) {
        LinearLayout box = screen(); LinearLayout header = column();
        Button watch = addFeature(header, movie, true); description(header, movie); ListView list =
                new ListView(activity); list.setVerticalScrollBarEnabled(false); list.setItemsCanFocus(true);
        list.setDividerHeight(0); list.setSelector(shape(0, 0, 0)); list.setCacheColorHint(Color.TRANSPARENT); box.addView(list, MATCH, MATCH);
        list.addHeaderView(header, null, false); Map<Integer, List<JSONObject>> seasons = new TreeMap<>();
        for (JSONObject episode : NativeTitles.orderedEpisodes(movie)) seasons.computeIfAbsent(
                episode.optInt("seasonNumber", 1), ignored -> new ArrayList<>()).add(episode);
        if (NativeTitles.series(movie)) {
            if (!seasons.isEmpty()) {
                String slug = NativeTitles.text(movie, "slug"); JSONObject resume = selectedEpisode(movie);
                // The season shown is the remembered one for this slug. Otherwise it is the season
                // of the episode play would use, otherwise the lowest season. A remembered season
                // that no longer exists also falls back to the lowest.
                int selected = seasonSelections.getOrDefault(slug, resume == null
                        ? seasons.keySet().iterator().next() : resume.optInt("seasonNumber", 1));
                if (!seasons.containsKey(selected)) selected = seasons.keySet().iterator().next();
                sectionTitle(header, tr("\u0628\u0631\u062e\u06d0", "\u0642\u0633\u0645\u062a\u200c\u0647\u0627", "Episodes"));
                HorizontalScrollView seasonScroller = new HorizontalScrollView(activity); seasonScroller.setHorizontalScrollBarEnabled(false);
                pad(seasonScroller, 16, 0, 8); LinearLayout seasonBar = row(); seasonScroller.addView(seasonBar); header.addView(seasonScroller, MATCH, WRAP);
                EpisodeRows episodes = new EpisodeRows(movie); episodes.entries = seasons.get(selected); list.setAdapter(episodes);
                // The watch button is rebound to the episode NativeTitles.watchInSeason picks
                // inside the shown season, so it matches the visible list.
                JSONObject watchEpisode = NativeTitles.watchInSeason(episodes.entries, resume); bindWatch(watch, movie, watchEpisode, true);
                final int shownSeason = selected; Map<Integer, Button> chips = new LinkedHashMap<>();
                for (int key : seasons.keySet()) {
                    Button chip = action(seasonLabel(key), false, () -> {});
                    chips.put(key, chip); chip.setSelected(shownSeason == key);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP, WRAP); p.setMarginEnd(dp(7));
                    seasonBar.addView(chip, p);
                    // Switching a season remembers it, swaps the adapter's entries, rebinds the
                    // watch button and restyles every chip.
                    chip.setOnClickListener(ignored -> { seasonSelections.put(slug, key); episodes.entries = seasons.get(key);
                        episodes.notifyDataSetChanged(); JSONObject next = NativeTitles.watchInSeason(episodes.entries, resume);
                        bindWatch(watch, movie, next, true); chips.forEach((k, button) -> styleSeason(button, key == k)); });
                    styleSeason(chip, selected == key);
                    // After layout, the selected chip is scrolled toward the centre of its bar.
                    // The left edge is clamped at 0.
                    if (selected == key) seasonScroller.post(() -> seasonScroller.scrollTo(Math.max(0,
                            chip.getLeft() - (seasonScroller.getWidth() - chip.getWidth()) / 2), 0)); }
                // A find-episode button appears for series with more than eight episodes. Its
                // dialog is dismissed if the list detaches, and that hook is removed again on
                // dismiss.
                if (movie.optJSONArray("episodes").length() > 8) {
                    String finderLabel = NativeEpisodeFinder.label(activity);
                    Button findEpisode = outlineButton(finderLabel, () -> {
                        AlertDialog dialog = NativeEpisodeFinder.create(activity, movie, episodes.entries, resume, false, chosen -> {
                            int position = episodes.entries.indexOf(chosen);
                            if (position >= 0) list.setSelectionFromTop(list.getHeaderViewsCount() + position, 0); });
                        View.OnAttachStateChangeListener close = new View.OnAttachStateChangeListener() {
                            public void onViewAttachedToWindow(View view) {} public void onViewDetachedFromWindow(View view) { dialog.dismiss(); } };
                        list.addOnAttachStateChangeListener(close);
                        dialog.setOnDismissListener(ignored -> list.removeOnAttachStateChangeListener(close)); dialog.show();
                    });
                    header.addView(findEpisode, MATCH, WRAP); }
                // Series with seasons return here. Only a series with no episodes continues below
                // and shows the empty message.
                retainListPosition(list, "detail:" + slug); return box; }
            empty(header, tr("\u0628\u0631\u062e\u06d0 \u0628\u0647 \u0698\u0631 \u0648\u0631\u0632\u06cc\u0627\u062a\u06d0 \u0634\u064a.",
                    "\u0642\u0633\u0645\u062a\u200c\u0647\u0627 \u0628\u0647\u200c\u0632\u0648\u062f\u06cc \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.",
                    "Episodes will appear here when available.")); list.setAdapter(
                            new EpisodeRows(movie));
        } else list.setAdapter(new EpisodeRows(movie));
        retainListPosition(list, "detail:" + NativeTitles.text(movie, "slug")); return box;
    }
    /**
     * Selected chips get the accent border and bright text, and others a muted style. The
     * background is rebuilt on every call.
     */
    private void styleSeason(Button button, boolean selected) { button.setSelected(selected);
        button.setTextColor(selected ? 0xFFEFDAAB : MUTED); button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x447F8D90), shape(selected ? 0xFF252B25 : 0xFF0D1B22, 32,
                        selected ? 0xFFD3B577 : 0xFF393C32), null)); }

    /**
     * Lays titles out as a grid by making each ListView row hold columns() cards. Sizing comes
     * from a category's settings or the global defaults through presentation. Summaries are cached
     * per slug for the adapter's lifetime.
     */
    private final class Tiles extends BaseAdapter {
        List<JSONObject> entries = Collections.emptyList();
        String cardType, cardSize; int widthPercent, heightPercent;
        final Map<String, String> summaries = new HashMap<>();
        boolean showMovieFacts = true;
        Tiles() { presentation(null); }
        void presentation(JSONObject category) {
            JSONObject settings = settings();
            cardType = cardOption(category, "cardType", settings.optString("defaultCardType", "landscape"));
            cardSize = cardOption(category, "cardSize", settings.optString("defaultCardSize", "medium"));
            widthPercent = sizeOption(category, "cardWidthPercent", settings.optInt("cardWidthPercent", 100));
            heightPercent = sizeOption(category, "landscapeHeightPercent", settings.optInt("landscapeHeightPercent", 100));
        }
        private String cardOption(JSONObject category, String key, String fallback) {
            String value = NativeTitles.text(category, key);
            return value.isEmpty() || "inherit".equals(value) ? fallback : value;
        }
        private int sizeOption(JSONObject category, String key, int fallback) {
            int value = category == null ? 0 : category.optInt(key);
            // A positive category value wins over the fallback, and the result is clamped to
            // 50–180%.
            return Math.max(50, Math.min(180, value > 0 ? value : fallback));
        }
        /**
         * Worked example: a 400dp screen with medium landscape cards at 100% uses base 150, giving
         * (400 − 32 + 12) / 162 = 2 columns. An 800dp screen raises the base to the 210 minimum
         * and gives 780 / 222 = 3. Screens 350dp or narrower always use one column.
         */
        private int columns() {
            int width = activity.getResources().getConfiguration().screenWidthDp;
            if (width <= 350) return 1;
            boolean compactScreen = width <= 680;
            boolean portrait = "portrait".equals(cardType);
            int base = compactScreen ? (portrait ? 140 : 150) : (portrait ? 165 : 190);
            if ("large".equals(cardSize)) base = compactScreen ? (portrait ? 210 : 260) : (portrait ? 205 : 245);
            else if ("small".equals(cardSize)) base = compactScreen ? (portrait ? 100 : 108) : (portrait ? 135 : 155);
            base = Math.max(compactScreen ? 105 : 210, Math.round(widthPercent * base / 100f
                    * ("compact".equals(cardType) ? .9f : 1f)));
            return Math.max(1, Math.min(compactScreen ? 2 : 6, (width - 32 + 12) / (base + 12)));
        }
        /**
         * Row count rounded up, so 7 titles in 2 columns make 4 rows.
         */
        public int getCount() { int count = columns(); return (entries.size() + count - 1) / count; }
        /**
         * Returns the first title of the row.
         */
        public JSONObject getItem(int position) { return entries.get(position * columns()); }
        /**
         * Rows are never enabled, so the list does not treat them as items; each card has its own
         * click handler.
         */
        public long getItemId(int position) { return position; } public boolean isEnabled(int position) { return false; }
        public boolean areAllItemsEnabled() { return false; }
        /**
         * A recycled row is reused as is when its card count matches. Otherwise it is rebuilt,
         * which happens after a change in column count.
         */
        public View getView(int rowIndex, View recycled, ViewGroup parent) {
            int available = parent.getWidth() > 0 ? parent.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int count = columns();
            int cardWidth = (available - parent.getPaddingLeft() - parent.getPaddingRight() - (count - 1) * dp(12)) / count;
            LinearLayout row = recycled == null ? row() : (LinearLayout) recycled;
            row.setGravity(Gravity.TOP | Gravity.START);
            if (row.getChildCount() != count) { row.removeAllViews();
                for (int column = 0; column < count; column++) {
                    LinearLayout card = column(); card.setGravity(Gravity.TOP | Gravity.START);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
                    if (column > 0) p.setMarginStart(dp(12)); row.addView(card, p);
                    // The image starts 1 px tall as a placeholder. Each bind sets the real height
                    // for the current card type.
                    ImageView image = image(); rounded(image, SURFACE, 12, LINE); card.addView(image, MATCH, 1);
                    TextView title = label("", 15, INK, true); pad(title, 1, 7, 0); lines(title, 2);
                    card.addView(title, MATCH, WRAP); TextView meta = label("", 12, MUTED, false);
                    lines(meta, 2); card.addView(meta, MATCH, WRAP); } }
            pad(row, 0, 0, 20);
            boolean portrait = "portrait".equals(cardType), compact = "compact".equals(cardType);
            int mediaHeight = portrait ? cardWidth * 3 / 2 : compact ? cardWidth * 2 / 3
                    : Math.round(cardWidth * 9f / 16f * heightPercent / 100f);
            for (int column = 0; column < count; column++) { LinearLayout card = (LinearLayout) row.getChildAt(column);
                // Empty slots in the last row are made invisible, not gone, so they still take up
                // space and the visible cards keep their width.
                int itemIndex = rowIndex * count + column; card.setVisibility(itemIndex < entries.size() ? View.VISIBLE : View.INVISIBLE);
                if (itemIndex >= entries.size()) continue; JSONObject movie = entries.get(itemIndex);
                ImageView image = (ImageView) card.getChildAt(0); ViewGroup.LayoutParams mediaSize = image.getLayoutParams();
                if (mediaSize.height != mediaHeight) { mediaSize.height = mediaHeight; image.setLayoutParams(mediaSize); }
                // Artwork reloads only when a recycled card shows a different source. The old
                // drawable is cleared first so the previous title's image does not linger.
                String source = portrait ? first(NativeTitles.text(movie, "portraitImage"), artwork(movie, false))
                        : artwork(movie, false); if (!source.equals(image.getTag())) { image.setTag(source);
                    image.setImageDrawable(null); activity.artwork(image, source); }
                String name = title(movie), slug = NativeTitles.text(movie, "slug"),
                        summary = summaries.computeIfAbsent(slug, ignored -> {
                            if (NativeTitles.series(movie)) return seriesCounts(movie);
                            if (!showMovieFacts) return "";
                            List<String> facts = new ArrayList<>(2);
                            String year = digits(NativeTitles.text(movie, "year"));
                            String duration = displayDuration(NativeTitles.text(movie, "duration"));
                            if (!year.isEmpty()) facts.add(year); if (!duration.isEmpty()) facts.add(duration);
                            return TextUtils.join(" \u00b7 ", facts); });
                // Text and typeface are applied only when the title changed, which avoids extra
                // work on recycled rows.
                TextView title = (TextView) card.getChildAt(1); if (!name.contentEquals(title.getText())) {
                    title.setText(name); NativeStyle.type(title, true);
                }
                TextView meta = (TextView) card.getChildAt(2); if (!summary.contentEquals(meta.getText())) {
                    meta.setText(summary); NativeStyle.type(meta, false);
                }
                meta.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
                click(card, compact ? SURFACE : 0, 12, compact ? LINE : 0,
                        () -> activity.openTitle(slug)); card.setContentDescription(summary.isEmpty()
                        ? name : name + ", " + summary); }
            return row;
        }
    }

    /**
     * One row per episode of the shown season. A row is enabled only when the title is released
     * and that episode is playable, and each row is bound with its predecessor so gaps in
     * numbering can be noted.
     */
    private final class EpisodeRows extends BaseAdapter {
        List<JSONObject> entries = Collections.emptyList();
        private final JSONObject movie;
        private final boolean released;
        EpisodeRows(JSONObject movie) { this.movie = movie; released = NativeTitles.released(movie); }
        public int getCount() { return entries.size(); }
        public JSONObject getItem(int position) { return entries.get(position); }
        public long getItemId(int position) { return position; }
        public boolean isEnabled(int position) { return released && NativeTitles.playable(getItem(position)); }
        public boolean areAllItemsEnabled() { return false; }
        public View getView(int index, View recycled, ViewGroup parent) {
            EpisodeCard card = recycled == null ? new EpisodeCard() : (EpisodeCard) recycled;
            card.bind(getItem(index), isEnabled(index), index > 0 ? getItem(index - 1) : null);
            return card;
        }

        /**
         * One episode row: a clickable play area with thumbnail, progress bar and three lines of
         * text, plus a download button. The views are built once and rebound on recycling.
         */
        private final class EpisodeCard extends LinearLayout {
            JSONObject episode;
            final LinearLayout play = row();
            final ImageView still = image();
            final NativeNavIcon glyph = new NativeNavIcon(activity, "play", INK);
            final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            final TextView name = label("", 15, GOLD, true);
            final TextView subtitle = label("", 15, INK, true);
            final TextView info = label("", 13, MUTED, false);
            final ImageButton download = new ImageButton(activity);

            EpisodeCard() {
                super(NativeCatalogue.this.activity);
                setGravity(Gravity.CENTER_VERTICAL); pad(this, 16, 4, 4);
                addView(play, new LinearLayout.LayoutParams(0, WRAP, 1)); pad(play, 10, 9, 9);
                click(play, SURFACE, 14, LINE, () -> activity.play(movie, episode));
                FrameLayout thumb = new FrameLayout(activity); rounded(thumb, BG, 8, 0);
                int screen = activity.getResources().getConfiguration().screenWidthDp;
                // The thumbnail is 32% of the screen width less 84dp, clamped to 80–132dp. A 400dp
                // screen gives about 101dp at 16:9.
                int width = dp(Math.max(80f, Math.min(132f, (screen - 84) * 0.32f)));
                play.addView(thumb, width, Math.round(width * 9 / 16f));
                thumb.addView(still, MATCH, MATCH);
                pad(glyph, 6, 6, 6); rounded(glyph, 0xC80A1217, 16, 0);
                thumb.addView(glyph, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
                progress.setMax(1000); progress.setProgressTintList(ColorStateList.valueOf(GOLD));
                progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xBB53626A));
                progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                thumb.addView(progress, new FrameLayout.LayoutParams(MATCH, dp(4), Gravity.BOTTOM));
                LinearLayout copy = column(); LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, WRAP, 1);
                copyParams.setMarginStart(dp(11)); play.addView(copy, copyParams);
                lines(name, 2); lines(subtitle, 2); lines(info, 2);
                copy.addView(name, MATCH, WRAP); copy.addView(subtitle, MATCH, WRAP); copy.addView(info, MATCH, WRAP);
                download.setImageDrawable(NativeNavIcon.drawable(activity, "download", GOLD, 20));
                click(download, SURFACE, 12, LINE, () -> activity.openDownloads(movie, episode));
                LinearLayout.LayoutParams control = new LinearLayout.LayoutParams(dp(48), dp(48));
                control.setMarginStart(dp(6)); addView(download, control);
            }

            /**
             * Repoints the row at an episode and updates every child view to match it. The play
             * area and download button read the episode field when tapped, so rebinding also
             * redirects their actions.
             */
            void bind(JSONObject value, boolean available, JSONObject preceding) {
                episode = value;
                String source = first(NativeTitles.text(episode, "image"), artwork(movie, false));
                if (!source.equals(still.getTag())) { still.setTag(source); still.setImageDrawable(null); activity.artwork(still, source); }
                play.setEnabled(available); play.setAlpha(available ? 1f : 0.67f);
                // Progress is read only for available episodes, and the duration only when a
                // position exists. Otherwise the bar stays hidden.
                long position = available ? activity.position(movie, episode) : 0L;
                long duration = position > 0L ? activity.playbackDuration(movie, episode) : 0L;
                String ordinal = episodeLabel(episode);
                String title = local(episode, "title");
                String line = ordinal;
                // Watched takes priority over resume, so a finished episode never shows as
                // resumable.
                if (activity.watched(movie, episode))
                    line = line + " \u00b7 " + tr("\u06a9\u062a\u0644 \u0634\u0648\u06d0", "\u062a\u0645\u0627\u0634\u0627\u0634\u062f\u0647", "Watched");
                else if (position > 0L)
                    line = line + " \u00b7 " + tr("\u062f\u0648\u0627\u0645", "\u0627\u062f\u0627\u0645\u0647", "Resume");
                name.setText(line); name.setTextColor(available ? GOLD : MUTED); NativeStyle.type(name, true);
                // The episode title is shown on its own line only when it is non-empty and differs
                // from the ordinal label.
                boolean hasTitle = !title.isEmpty() && !ordinal.equals(title);
                subtitle.setText(title); NativeStyle.type(subtitle, true);
                subtitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
                String details = available ? local(episode, "description")
                        : tr("\u0689\u06d0\u0631 \u0698\u0631", "\u0628\u0647\u200c\u0632\u0648\u062f\u06cc", "Coming soon");
                // A note about missing episodes before this one goes ahead of the description.
                String gap = NativeEpisodeFinder.gap(activity, preceding, episode);
                // The gap note is prepended to the description, on its own line when both exist.
                if (!gap.isEmpty()) details = gap + (details.isEmpty() ? "" : "\n" + details);
                info.setText(details); NativeStyle.type(info, false);
                info.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
                glyph.setVisibility(available ? View.VISIBLE : View.GONE);
                progress.setVisibility(duration > 0L ? View.VISIBLE : View.GONE);
                // Progress is in thousandths and capped at full. For example, 20 of 50 minutes
                // gives 400.
                if (duration > 0L) progress.setProgress(Math.round(Math.min(1f, (float) position / duration) * 1000f));
                // Unavailable rows add their coming-soon text to the spoken description. Available
                // rows add only the gap note, if there is one.
                String extra = available ? (gap.isEmpty() ? "" : " \u00b7 " + gap) : " \u00b7 " + details;
                play.setContentDescription(line + (hasTitle ? " \u00b7 " + title : "") + extra);
                // Download shows only for available episodes that have download data. Its spoken
                // label includes the episode number.
                download.setVisibility(available && downloadable(episode) ? View.VISIBLE : View.GONE);
                download.setContentDescription(tr("\u0628\u0631\u062e\u0647 \u0689\u0627\u0648\u0646\u0644\u0648\u0689 \u06a9\u0693\u0626",
                        "\u062f\u0627\u0646\u0644\u0648\u062f \u0642\u0633\u0645\u062a", "Download episode") + " "
                        + number(episode.optInt("episodeNumber", 1)));
            }
        }
    }
}
