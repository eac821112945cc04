/*
 * Shows one title's episodes in a modal sheet, with a chip per season, a number-jump form, a
 * scrolling episode list and an autoplay toggle. The constructor groups the ordered episodes by
 * season and picks the starting season. onCreate builds the views and then calls selectSeason,
 * which swaps the shared episodes list, restyles the chips and scrolls to the current episode. The
 * adapter, the click handler and jump all index that same episodes list, and the adapter also
 * reads jumpPosition. A pre-draw listener checks each requested scroll once and reapplies it if
 * the row is off screen. Tapping a playable row dismisses the sheet and passes that episode to the
 * choose callback.
 */
package watch.yama.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeEpisodeDrawer extends ComponentDialog {
    /**
     * Opaque ARGB colours: BASE fills the close button and inactive chips, PANEL fills the sheet,
     * and LINE draws borders and dividers.
     */
    private static final int BASE = 0xFF16232B;
    private static final int PANEL = 0xFF0D171F;
    private static final int LINE = 0xFF43505A;
    /**
     * Boolean in the "native.ui" preferences; autoplayEnabled reads it with a default of false and
     * the footer checkbox writes it.
     */
    private static final String AUTOPLAY_KEY = "episode.autoplayNext";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final NativeHomeActivity host;
    private final JSONObject movie;
    private final JSONObject current;
    private final boolean playing;
    private final boolean fullscreen;
    private final boolean canAutoAdvance;
    private final Consumer<JSONObject> choose;
    /**
     * A TreeMap keyed by season number, so chips come out in ascending season order; each list
     * keeps the order given by the constructor's ordered argument.
     */
    private final TreeMap<Integer, List<JSONObject>> seasons = new TreeMap<>();
    private int season;
    /**
     * Always seasons.get(season); the adapter, the row click handler and jump all index into this
     * list, so it must be swapped before notifyDataSetChanged.
     */
    private List<JSONObject> episodes;
    private LinearLayout panel;
    private LinearLayout header;
    private HorizontalScrollView tabStrip;
    private LinearLayout chips;
    private LinearLayout jumpForm;
    private EditText number;
    private TextView jumpStatus;
    /**
     * Index in episodes of the row highlighted by the last successful jump, or -1 for none;
     * selectSeason resets it because indexes differ between seasons.
     */
    private int jumpPosition = -1;
    private ListView list;
    private CheckBox autoplay;
    /**
     * Row index that checkAnchorAfterLayout still has to confirm as visible, or -1 when no scroll
     * is pending.
     */
    private int pendingAnchor = -1;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return episodes.size(); }
        @Override public JSONObject getItem(int position) { return episodes.get(position); }
        @Override public long getItemId(int position) { return position; }
        // Returning false makes ListView ask isEnabled for each row, so rows that are not playable
        // cannot be clicked.
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) { return NativeTitles.playable(getItem(position)); }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            // Recycled rows are rebound in place; a new row is built only when no NativeEpisodeRow
            // is offered for reuse.
            NativeEpisodeRow row = reused instanceof NativeEpisodeRow
                    ? (NativeEpisodeRow) reused : new NativeEpisodeRow(host);
            JSONObject item = getItem(position);
            // The gap is computed from the previous row's episode, and the first row passes null
            // as that neighbour.
            row.bind(movie, item, isCurrent(item), playing,
                    NativeEpisodeFinder.gap(host, position == 0 ? null : getItem(position - 1), item),
                    position == jumpPosition);
            return row;
        }
    };

    NativeEpisodeDrawer(NativeHomeActivity host, JSONObject movie, List<JSONObject> ordered,
            JSONObject current, boolean playing, boolean fullscreen, boolean canAutoAdvance,
            Consumer<JSONObject> choose) {
        // The ordered list must hold at least one episode, because with no seasons the firstKey
        // call below throws.
        super(host);
        this.host = host;
        this.movie = movie;
        this.current = current;
        this.playing = playing;
        this.fullscreen = fullscreen;
        this.canAutoAdvance = canAutoAdvance;
        this.choose = choose;
        // An episode without seasonNumber counts as season 1; for example, seasons 1, 1 and 2 give
        // {1: [a, b], 2: [c]}.
        for (JSONObject episode : ordered) seasons.computeIfAbsent(
                episode.optInt("seasonNumber", 1), ignored -> new ArrayList<>()).add(episode);
        season = current.optInt("seasonNumber", 1);
        // If the current episode's season has no entries, the sheet opens on the lowest season
        // number instead.
        if (!seasons.containsKey(season)) season = seasons.firstKey();
        episodes = seasons.get(season);
    }

    /**
     * Static, so callers can read the saved choice without opening the drawer; it is false until
     * the checkbox is first changed.
     */
    static boolean autoplayEnabled(NativeHomeActivity activity) {
        return activity.getSharedPreferences("native.ui", Activity.MODE_PRIVATE)
                .getBoolean(AUTOPLAY_KEY, false);
    }

    /**
     * Every view is created and assigned to its field before setContentView, because the root's
     * onMeasure touches panel, number, header, tabStrip and autoplay. selectSeason runs last
     * because it needs the chips, the jump views and the list.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);
            // The keyboard starts hidden, and adjust-resize shrinks the window when it opens,
            // which is what lets onMeasure see the reduced height.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The decor no longer pads for system bars, so the insets listener below pads the root
            // itself.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        // Chooses the sheet shape on every measure. On a portrait phone 400 dp wide and 800 dp
        // tall, it uses a bottom sheet of full width and min(800, min(720, max(350, 624))) = 624
        // dp height. In landscape at 900 by 400 dp, it uses a side sheet with 8 dp insets,
        // min(430, max(306, 450)) = 430 dp width and 400 − 16 = 384 dp height.
        FrameLayout root = new FrameLayout(host) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxWidth = Math.max(0, MeasureSpec.getSize(widthSpec)
                        - getPaddingLeft() - getPaddingRight());
                int maxHeight = Math.max(0, MeasureSpec.getSize(heightSpec)
                        - getPaddingTop() - getPaddingBottom());
                boolean sideSheet = host.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE || maxWidth >= dp(700);
                LayoutParams panelParams = (LayoutParams) panel.getLayoutParams();
                int inset = sideSheet ? dp(8) : 0;
                panelParams.setMargins(inset, inset, inset, 0);
                panelParams.gravity = sideSheet
                        ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                int availableWidth = maxWidth - inset * 2;
                int targetWidth = sideSheet
                        ? Math.min(dp(430), Math.max(dp(306), maxWidth / 2)) : maxWidth;
                panelParams.width = sideSheet
                        ? Math.max(0, Math.min(availableWidth, targetWidth)) : maxWidth;
                int availableHeight = maxHeight - inset * 2;
                int targetHeight = sideSheet ? availableHeight
                        : Math.max(dp(350), Math.round(maxHeight * 0.78f));
                panelParams.height = sideSheet ? Math.max(0, targetHeight)
                        : Math.min(maxHeight, Math.min(dp(720), targetHeight));
                // With the keyboard leaving little room, hide the static chrome so the
                // jump field stays visible.
                boolean keyboardExpanded = maxHeight < dp(230) && number.hasFocus();
                header.setVisibility(keyboardExpanded ? GONE : VISIBLE);
                tabStrip.setVisibility(keyboardExpanded ? GONE : VISIBLE);
                autoplay.setVisibility(keyboardExpanded ? GONE : VISIBLE);
                // The parent measure runs after the panel's params and the chrome visibility are
                // updated, so both take effect in this same pass.
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        // A fixed LTR root makes Gravity.END always mean the right edge for the side sheet, while
        // the panel below follows the host's direction.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Only taps on the dimmed area around the panel reach this listener.
        root.setOnClickListener(v -> dismiss());
        // The backdrop only dismisses the drawer; it is hidden from accessibility services.
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Padding the root by the bar, cutout and keyboard insets keeps the sheet clear of them;
        // the insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        panel = new LinearLayout(host);
        panel.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(NativeStyle.surface(PANEL, LINE, dp(18), dp(1)));
        // Clip the content to the rounded background.
        panel.setClipToOutline(true);
        // A click on the sheet itself must not run the dismiss callback attached to its FrameLayout parent.
        panel.setClickable(true);
        // Keep initial focus inside the panel.
        panel.setFocusableInTouchMode(true);
        panel.setPadding(dp(1), dp(1), dp(1), dp(1));
        // These params are only a starting point, because onMeasure rewrites their size, margins
        // and gravity on every pass.
        root.addView(panel, new FrameLayout.LayoutParams(MATCH, MATCH));
        addHeader();
        addSeasonTabs();
        addJump();
        list = new ListView(host);
        list.setId(android.R.id.list);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(6));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setPadding(dp(10), dp(5), dp(10), dp(8));
        list.setClipToPadding(false);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter);
        // When the listener returns false, that frame is skipped so a corrected scroll can be
        // drawn instead.
        list.getViewTreeObserver().addOnPreDrawListener(this::checkAnchorAfterLayout);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Playability is checked again here even though isEnabled already filters rows, and
            // the sheet is dismissed before the callback runs.
            JSONObject selected = episodes.get(position);
            if (!NativeTitles.playable(selected)) return;
            dismiss();
            choose.accept(selected);
        });
        // Zero height with weight 1 lets the list take whatever height the header, tabs, jump form
        // and footer leave.
        panel.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        addFooter();
        setContentView(root);
        panel.requestFocus();
        selectSeason(season);
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // Stretching the window to full size makes the root's measure specs cover the whole
        // screen; the panel's own size is then set in onMeasure.
        window.setLayout(MATCH, MATCH);
        // When the player is full screen, the dialog window hides its own system bars as well.
        if (fullscreen) {
            WindowCompat.getInsetsController(window, window.getDecorView()).hide(
                    WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Builds the title and heading column with a close button at the end, followed by a divider.
     * The heading text is also used as the pane title for accessibility.
     */
    private void addHeader() {
        header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(dp(16), dp(6), dp(10), dp(5));
        LinearLayout titles = new LinearLayout(host);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView movieView = label(NativeTitles.localized(movie, "title", host.language()), 14,
                0xffe7c786, true);
        movieView.setSingleLine(true);
        movieView.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(movieView);
        // host.tr picks one of the three localized strings for the current language.
        String heading = host.tr("برخې", "قسمت‌ها", "Episodes");
        TextView headingView = label(heading, 22, 0xfffaf6ed, true);
        ViewCompat.setAccessibilityHeading(headingView, true);
        titles.addView(headingView);
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP, 1f));
        ImageButton close = new ImageButton(host);
        close.setImageDrawable(NativeNavIcon.drawable(host, "close", 0xfffaf6ed, 20));
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setContentDescription(host.tr("د برخو لېست بند کړئ", "بستن فهرست قسمت‌ها",
                "Close episode list"));
        close.setBackground(ripple(BASE, LINE, 24));
        close.setOnClickListener(view -> dismiss());
        // A 48 dp square keeps the close button at a usable touch-target size.
        header.addView(close, dp(48), dp(48));
        panel.addView(header, MATCH, WRAP);
        divider();
        ViewCompat.setAccessibilityPaneTitle(panel, heading);
    }

    /**
     * Adds one chip per season key in ascending order. Each chip's tag holds its season number,
     * which selectSeason compares to find the active chip.
     */
    private void addSeasonTabs() {
        tabStrip = new HorizontalScrollView(host);
        tabStrip.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(host);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        chips.setPaddingRelative(dp(12), dp(3), dp(8), dp(4));
        for (Integer value : seasons.keySet()) {
            // Inside this loop, the local String named number hides the EditText field of the same
            // name.
            String number = NativeEpisodeFinder.number(host, value);
            Button chip = button(host.tr("پړاو " + number, "فصل " + number, "Season " + number));
            chip.setTag(value);
            chip.setOnClickListener(view -> selectSeason(value));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
            params.setMarginEnd(dp(7));
            chips.addView(chip, params);
        }
        tabStrip.addView(chips);
        panel.addView(tabStrip, MATCH, WRAP);
    }

    private void addJump() {
        jumpForm = new LinearLayout(host);
        jumpForm.setGravity(Gravity.CENTER_VERTICAL);
        jumpForm.setPaddingRelative(dp(14), 0, dp(12), dp(3));
        String jump = NativeEpisodeFinder.label(host);
        TextView jumpLabel = label(jump, 14, 0xffc3ccce, false);
        jumpForm.addView(jumpLabel, new LinearLayout.LayoutParams(0, WRAP, 1f));
        number = new EditText(host);
        number.setId(android.R.id.input);
        number.setContentDescription(host.tr("د برخې شمېره", "شمارهٔ قسمت", "Episode number"));
        jumpLabel.setLabelFor(android.R.id.input);
        number.setSingleLine(true);
        // Accepts ASCII digits plus two other script digit sets; jump converts the text with
        // NativeTitles.normalize before parsing.
        number.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩"));
        // Setting only the raw input type asks for a numeric keyboard without replacing the digits
        // key listener set above.
        number.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        number.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Ten digits can exceed Integer.MAX_VALUE (2147483647); for example, 9999999999 makes
        // parseInt throw, and jump then reports "not listed".
        number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        number.setGravity(Gravity.CENTER);
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        number.setTextColor(0xfffaf6ed);
        number.setTextSize(16);
        number.setPadding(0, 0, 0, 0);
        number.setBackground(NativeStyle.surface(0xff091118, LINE, dp(9), dp(1)));
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(dp(64), dp(44));
        numberParams.setMarginStart(dp(4));
        numberParams.setMarginEnd(dp(8));
        jumpForm.addView(number, numberParams);
        number.setOnEditorActionListener((view, actionId, event) -> {
            // Both GO and DONE trigger the jump; any other action returns false and gets the
            // default editor handling.
            if (actionId != EditorInfo.IME_ACTION_GO
                    && actionId != EditorInfo.IME_ACTION_DONE) return false;
            jump();
            return true;
        });
        Button go = button(host.tr("لاړ شئ", "برو", "Go"));
        go.setTextColor(0xffe7c786);
        go.setBackground(ripple(0xff332f23, 0xff79633d, 10));
        go.setOnClickListener(view -> jump());
        jumpForm.addView(go, WRAP, WRAP);
        panel.addView(jumpForm, MATCH, WRAP);
        // The status line stays hidden until the first jump result; the live region setting lets
        // later results be announced.
        jumpStatus = label("", 14, 0xffe7c786, false);
        // Jump results are announced as status updates.
        jumpStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        jumpStatus.setPaddingRelative(dp(14), 0, dp(14), dp(4));
        jumpStatus.setVisibility(View.GONE);
        panel.addView(jumpStatus, MATCH, WRAP);
    }

    private void addFooter() {
        divider();
        autoplay = new CheckBox(host);
        autoplay.setText(host.tr("بله برخه په خپله پیل شي",
                "پخش خودکار قسمت بعدی", "Autoplay next episode"));
        // When auto-advance is not possible, the label is dimmed and the checkbox is disabled.
        autoplay.setTextColor(canAutoAdvance ? 0xfffaf6ed : 0xffc3ccce);
        autoplay.setTextSize(15);
        autoplay.setPaddingRelative(dp(8), dp(3), dp(8), dp(3));
        autoplay.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0xffe7c786, 0xffc3ccce}));
        autoplay.setMinHeight(dp(48));
        autoplay.setEnabled(canAutoAdvance);
        // Only shown as checked when auto-advance is possible.
        autoplay.setChecked(canAutoAdvance && autoplayEnabled(host));
        NativeStyle.type(autoplay, true);
        // The listener is attached after setChecked, so showing the initial state does not write
        // it back to preferences.
        autoplay.setOnCheckedChangeListener((view, checked) -> host.getSharedPreferences(
                "native.ui", Activity.MODE_PRIVATE).edit().putBoolean(AUTOPLAY_KEY, checked).apply());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.setMarginStart(dp(12));
        params.setMarginEnd(dp(12));
        panel.addView(autoplay, params);
    }

    /**
     * Switches the shared state first, then restyles the chips, resets the jump form, refreshes
     * the adapter and finally scrolls. It scrolls to the current episode if this season contains
     * it, and otherwise to the first row.
     */
    private void selectSeason(int value) {
        season = value;
        jumpPosition = -1;
        episodes = seasons.get(value);
        for (int index = 0; index < chips.getChildCount(); index++) {
            Button chip = (Button) chips.getChildAt(index);
            // Casting the tag to Integer and comparing it with the int season unboxes it, so this
            // is a numeric comparison.
            boolean active = ((Integer) chip.getTag()) == season;
            chip.setSelected(active);
            chip.setTextColor(active ? 0xffe7c786 : 0xfffaf6ed);
            chip.setBackground(ripple(active ? 0xff322d21 : BASE, active ? 0xff927743 : LINE, 24));
            // Posted so the chip has its laid-out size; the rectangle request then scrolls the tab
            // strip to show the active chip immediately.
            if (active) chip.post(() -> chip.requestRectangleOnScreen(
                    new Rect(0, 0, chip.getWidth(), chip.getHeight()), true));
        }
        number.setText("");
        jumpStatus.setVisibility(View.GONE);
        // The jump form appears only for seasons with at least 8 episodes, so a 7-episode season
        // hides it.
        jumpForm.setVisibility(episodes.size() < 8 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        int anchor = 0;
        for (int index = 0; index < episodes.size(); index++) if (isCurrent(episodes.get(index))) {
            anchor = index;
            break;
        }
        scrollToEpisode(anchor);
    }

    /**
     * setSelectionFromTop alone may not land before layout, so the target is also recorded for
     * checkAnchorAfterLayout to verify.
     */
    private void scrollToEpisode(int position) {
        pendingAnchor = position;
        list.setSelectionFromTop(position, 0);
    }

    /**
     * Returns true to let the frame draw whenever no scroll is pending or the list has no rows or
     * height yet. A row counts as visible when its top is inside the padded area and its bottom
     * fits or it is taller than that area. With height 600 and padding 5 and 8, the area is 5 to
     * 592, so a row at 100 to 250 passes. Each pending target is retried at most once, since
     * pendingAnchor is cleared before the check.
     */
    private boolean checkAnchorAfterLayout() {
        if (pendingAnchor < 0 || list.getChildCount() == 0 || list.getHeight() == 0) return true;
        int target = pendingAnchor;
        pendingAnchor = -1;
        View child = list.getChildAt(target - list.getFirstVisiblePosition());
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        if (child != null && child.getTop() >= top && child.getTop() < bottom
                && (child.getBottom() <= bottom || child.getHeight() > bottom - top)) return true;
        // The row is not in view yet: reapply the selection and skip this frame.
        list.setSelectionFromTop(target, 0);
        return false;
    }

    /**
     * Text that fails to parse becomes -1, and the wanted > 0 guard sends that case and 0 to the
     * "not listed" branch. Among rows with the same episodeNumber the first wins, and a row
     * without one matches nothing, because optInt gives 0.
     */
    private void jump() {
        int wanted;
        try {
            wanted = Integer.parseInt(NativeTitles.normalize(number.getText().toString()));
        } catch (NumberFormatException ignored) {
            wanted = -1;
        }
        for (int index = 0; wanted > 0 && index < episodes.size(); index++) {
            if (episodes.get(index).optInt("episodeNumber") != wanted) continue;
            int found = index;
            jumpPosition = found;
            // The adapter is refreshed so the row at jumpPosition is drawn highlighted.
            adapter.notifyDataSetChanged();
            String found_label = NativeEpisodeFinder.number(host, wanted);
            showJumpStatus(host.tr("برخه " + found_label, "قسمت " + found_label, "Episode " + found_label));
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden and focus moves to the list before scrolling, so onMeasure
            // shows the header, tabs and checkbox again.
            if (imm != null) imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
            list.requestFocus();
            scrollToEpisode(found);
            return;
        }
        // A failed jump clears any earlier highlight and returns focus to the field so the user
        // can retype.
        jumpPosition = -1;
        adapter.notifyDataSetChanged();
        showJumpStatus(host.tr("دا شمېره د دې پړاو د برخو په لېست کې نشته.",
                "این شماره در فهرست قسمت‌های این فصل نیست.",
                "This episode number is not listed in this season."));
        number.requestFocus();
    }

    /**
     * Makes the status line visible, sets its text and reapplies the regular text style through
     * NativeStyle.type.
     */
    private void showJumpStatus(String value) {
        jumpStatus.setVisibility(View.VISIBLE);
        jumpStatus.setText(value);
        NativeStyle.type(jumpStatus, false);
    }

    /**
     * Decides which row is marked as current and where selectSeason anchors the scroll; when
     * current has an empty id, only the identical object matches.
     */
    private boolean isCurrent(JSONObject item) {
        // The same object, or an item with the same non-empty id.
        return item == current || !NativeTitles.text(current, "id").isEmpty()
                && NativeTitles.text(current, "id").equals(NativeTitles.text(item, "id"));
    }

    private void divider() {
        View line = new View(host);
        line.setBackgroundColor(LINE);
        panel.addView(line, MATCH, dp(1));
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Direction follows the first strong character, so a title in either script aligns by its
        // own text.
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        NativeStyle.type(view, bold);
        return view;
    }

    /**
     * The minimum sizes are set through both the TextView setters and the View setters, so each
     * measure path keeps buttons at least 50 by 44 dp.
     */
    private Button button(String text) {
        Button button = new Button(host);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinWidth(dp(50));
        button.setMinimumWidth(dp(50));
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPaddingRelative(dp(13), dp(2), dp(13), dp(2));
        NativeStyle.type(button, true);
        return button;
    }

    /**
     * With a null mask, the ripple is clipped to the rounded surface drawable, and every ripple
     * here uses the same translucent colour.
     */
    private RippleDrawable ripple(int fill, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x55e7c786),
                NativeStyle.surface(fill, stroke, dp(radius), dp(1)), null);
    }

    /**
     * Converts through the host activity, so all sizes in the sheet follow the host's density
     * scaling.
     */
    private int dp(int value) {
        return host.dp(value);
    }
}
