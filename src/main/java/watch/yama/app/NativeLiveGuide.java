/*
 * Builds and runs a live TV screen: it fetches the channel list from "/api/live-tv", draws a
 * banner, a 16:9 video stage and a selectable channel list, and plays the selected channel inline
 * through NativePlayback. The inline video view can be moved into a fullscreen dialog and back.
 * The route JSON is mutated in place to hold selectedLiveId, liveMuted and liveTuned, so the
 * caller's navigation object keeps the selection and mute state. open() must run before anything
 * else. stop() releases the player, drops the views and bumps generation so pending responses are
 * ignored. pause() and resume() defer tuning while the host is in the background.
 */
package watch.yama.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.PathParser;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeLiveGuide {
    private static final int PAGE = 0xFF08141B, PANEL = 0xFF10212A, MUTED = 0xFFB5C3C6;
    private static final int GOLD = 0xFFE7C787, RULE = 0xFF304047, PAPER = 0xFFF8F2E7;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final NativeHomeActivity host;
    private final NativePlayback player;
    /**
     * The filtered channels, kept parallel to channelRows: the row at index i is built from
     * channels.get(i), and markSelected depends on this pairing.
     */
    private final List<JSONObject> channels = new ArrayList<>();
    private final List<LinearLayout> channelRows = new ArrayList<>();
    private ScrollView page;
    private LinearLayout body;
    private FrameLayout stage;
    private TextView title;
    private Dialog fullscreen;
    private View video;
    /**
     * route is the caller's navigation object and is written back into. selected is always an
     * entry of channels, or null after stop().
     */
    private JSONObject route, selected;
    // Bumped on every load and stop so that late responses are ignored.
    private int generation;
    /**
     * background is true between pause() and resume(). tuneOnResume records a start that was
     * requested while in the background.
     */
    private boolean muted, background, tuneOnResume;

    NativeLiveGuide(NativeHomeActivity activity) { host = activity; player = new NativePlayback(activity); }

    /**
     * Wraps a bare id into a new route that holds only channelId. Because liveTuned is absent,
     * load() defaults it to true, so a matched id starts playing at once.
     */
    View open(String channelId) {
        JSONObject seed = new JSONObject();
        set(seed, "channelId", channelId);
        return open(seed);
    }

    View open(JSONObject navigation) {
        // Releases any previous player and invalidates a pending load before the new page replaces
        // the old one.
        stop();
        route = navigation == null ? new JSONObject() : navigation;
        muted = route.optBoolean("liveMuted", false);
        page = new ScrollView(host);
        page.setBackgroundColor(PAGE);
        page.setVerticalScrollBarEnabled(false);
        page.setFillViewport(true);
        page.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        body = column();
        // This is only the initial padding; arrangeGuide replaces it once the guide is drawn.
        int side = host.getResources().getConfiguration().screenWidthDp <= 512 ? 14 : 22;
        body.setPadding(dp(side), dp(12), dp(side), dp(44));
        page.addView(body);
        load();
        return page;
    }

    private void load() {
        // The token is captured so that both callbacks can tell whether a newer load() or stop()
        // happened meanwhile.
        int token = ++generation;
        body.removeAllViews();
        ProgressBar loading = new ProgressBar(host);
        loading.setContentDescription(tr("\u0686\u06cc\u0646\u0644\u0648\u0646\u0647 \u0686\u0645\u062a\u0648 \u06a9\u06d0\u0696\u064a\u2026",
                "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0634\u0628\u06a9\u0647\u200c\u0647\u0627\u2026",
                "Loading channels\u2026"));
        loading.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        LinearLayout.LayoutParams spin = box(dp(32), dp(32));
        spin.topMargin = dp(45); spin.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(loading, spin);
        host.api("GET", "/api/live-tv", null, response -> {
            if (token != generation) return;
            JSONArray all = response.optJSONArray("channels");
            // A response without a channels array is treated as a load failure, which shows the
            // "Try again" state rather than "no channels".
            if (all == null) { empty(false); return; }
            channels.clear();
            // Entries with an empty id or name are dropped, so every row has a usable id for
            // selection and a label.
            for (JSONObject item : NativeTitles.items(all))
                if (!NativeTitles.text(item, "id").isEmpty() && !NativeTitles.text(item, "name").isEmpty()) channels.add(item);
            if (channels.isEmpty()) { empty(true); return; }
            selected = channels.get(0);
            // selectedLiveId, written on every tap or start, takes precedence over the original
            // channelId. Reopening the same route therefore restores the last channel watched.
            String requested = route.optString("channelId", ""), chosen = route.optString("selectedLiveId", requested);
            // An array is used so that the lambda can set the flag.
            boolean[] exact = {false};
            // The matched item from the raw array is mapped back to the filtered entry with the
            // same id, so selected stays an element of channels. The second callback shows a toast
            // only when the route carried a non-empty channelId.
            NativeChannels.openLinkedChannel(chosen, all, item -> {
                String id = NativeTitles.text(item, "id");
                for (JSONObject known : channels) if (id.equals(NativeTitles.text(known, "id"))) { selected = known; exact[0] = true; break; }
            }, () -> { if (!requested.isEmpty()) Toast.makeText(host, tr("\u0686\u06cc\u0646\u0644 \u0648\u0646\u0647 \u0645\u0648\u0646\u062f\u0644 \u0634\u0648",
                    "\u0634\u0628\u06a9\u0647 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f", "Channel unavailable"), Toast.LENGTH_SHORT).show(); });
            drawGuide();
            // Playback starts automatically only when the requested channel was matched and
            // liveTuned allows it. Example: open("abc") with "abc" present means liveTuned is
            // missing, defaults to true, and start() runs, or is deferred if the host is in the
            // background.
            if (exact[0] && route.optBoolean("liveTuned", !requested.isEmpty())) {
                if (background) tuneOnResume = true; else start();
            }
        }, error -> { if (token == generation) empty(false); });
    }

    /**
     * Rebuilds the whole guide: banner and title, a workspace that holds the stage and the listing
     * panel, and one row per channel. It then lays them out for the current width and shows the
     * cover.
     */
    private void drawGuide() {
        body.removeAllViews();
        channelRows.clear();
        FrameLayout heroFrame = NativeStyle.broadcastBanner(host);
        body.addView(heroFrame, MATCH, WRAP);
        LinearLayout heroText = column();
        heroText.setPadding(dp(16), dp(14), dp(16), dp(14));
        heroFrame.addView(heroText, MATCH, WRAP);
        LinearLayout kicker = row();
        heroText.addView(kicker);
        kicker.addView(glyph("broadcast", GOLD), box(dp(22), dp(22)));
        TextView eyebrow = label(tr("\u0698\u0648\u0646\u062f\u06cc \u067c\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646",
                "\u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0632\u0646\u062f\u0647", "Live TV"), 15, GOLD, true);
        LinearLayout.LayoutParams eyebrowSize = box(WRAP, WRAP); eyebrowSize.setMarginStart(dp(9));
        kicker.addView(eyebrow, eyebrowSize);
        // Title size is 3% of the screen width in dp, clamped to 26..42. For example, 1000dp gives
        // 30, and 600dp gives 18, which is raised to 26.
        title = label(name(selected), Math.max(26, Math.min(42, Math.round(host.getResources().getConfiguration().screenWidthDp * 0.030f))), PAPER, true);
        heading(title);
        append(heroText, title, 4);
        LinearLayout workspace = column();
        workspace.setGravity(Gravity.TOP | Gravity.START);
        append(body, workspace, 14);
        // The stage always takes its parent's width and forces a 16:9 height. For example, 640px
        // wide gives 360px tall.
        stage = new FrameLayout(host) {
            @Override protected void onMeasure(int width, int height) {
                int parent = MeasureSpec.getSize(width);
                super.onMeasure(MeasureSpec.makeMeasureSpec(parent, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(parent * 9f / 16f), MeasureSpec.EXACTLY));
            }
        };
        stage.setBackground(shape(0xFF080A0C, 0xFF463D2D, 15));
        stage.setClipToOutline(true);
        stage.setLayoutDirection(page.getLayoutDirection());
        workspace.addView(stage, box(MATCH, WRAP));
        LinearLayout listing = column();
        listing.setBackground(shape(PANEL, RULE, 16));
        workspace.addView(listing, box(MATCH, WRAP));
        LinearLayout listHeader = row();
        listing.addView(listHeader);
        TextView channelTitle = label(tr("\u067c\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646\u064a \u0686\u06cc\u0646\u0644\u0648\u0646\u0647",
                "\u0634\u0628\u06a9\u0647\u200c\u0647\u0627\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646\u06cc",
                "TV channels"), 18, PAPER, true);
        heading(channelTitle);
        listHeader.addView(channelTitle);
        View listRule = new View(host);
        listRule.setBackgroundColor(RULE);
        LinearLayout.LayoutParams ruleSize = new LinearLayout.LayoutParams(0, dp(1), 1);
        ruleSize.setMarginStart(dp(12));
        listHeader.addView(listRule, ruleSize);
        ScrollView listScroll = new ScrollView(host) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                // When the list can scroll in either direction, the ancestors, including the outer
                // page ScrollView, are told not to steal this gesture. Drags inside the list then
                // scroll the list rather than the page.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (canScrollVertically(-1) || canScrollVertically(1)))
                    getParent().requestDisallowInterceptTouchEvent(true);
                return super.dispatchTouchEvent(event);
            }
            @Override protected void onMeasure(int width, int height) {
                // Side by side, the list height is capped at 57% of the screen height, no more
                // than 512dp. For example, 800dp gives 456dp. Stacked, the parent's own spec is
                // passed through.
                int wanted = workspace.getOrientation() == LinearLayout.HORIZONTAL
                        ? MeasureSpec.makeMeasureSpec(dp(Math.min(512, Math.round(getResources().getConfiguration().screenHeightDp * 0.57f))), MeasureSpec.AT_MOST) : height;
                super.onMeasure(width, wanted);
            }
        };
        listScroll.setVerticalScrollBarEnabled(false);
        append(listing, listScroll, 13);
        LinearLayout list = column();
        listScroll.addView(list);
        // Rows are built once here. arrangeGuide only moves them between row containers.
        for (JSONObject item : channels) channelRows.add(stationRow(item));
        arrangeGuide(workspace, listing, list, host.getResources().getConfiguration().screenWidthDp);
        // The listener re-runs the layout whenever the page's pixel width changes, for example on
        // rotation or resize, converting pixels back to dp.
        page.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (v == page && right - left != oldRight - oldLeft && right > left)
                arrangeGuide(workspace, listing, list, Math.round((right - left) / v.getResources().getDisplayMetrics().density));
        });
        markSelected();
        cover();
    }

    /**
     * Chooses padding, orientation and column count from a width in dp. It rebuilds the grid of
     * rows only when the column count changes.
     */
    private void arrangeGuide(LinearLayout workspace, LinearLayout listing, LinearLayout list, int width) {
        // Side padding is 14 up to 512dp; above that it is 3.2% of the width, clamped to 16..40.
        // For example, 1000dp gives 32.
        int side = width <= 512 ? 14 : Math.max(16, Math.min(40, Math.round(width * 0.032f)));
        int panelPad = width <= 512 ? 12 : 16;
        body.setPadding(dp(side), dp(14), dp(side), dp(44));
        // Above 832dp the stage and the list sit side by side, with the stage taking all remaining
        // width through weight 1.
        boolean horizontal = width > 832;
        workspace.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        stage.setLayoutParams(horizontal ? new LinearLayout.LayoutParams(0, WRAP, 1) : box(MATCH, WRAP));
        listing.setPadding(dp(panelPad), dp(panelPad), dp(panelPad), dp(panelPad));
        int contentWidth = width - side * 2;
        // Side by side, the list panel is 27% of the content width, clamped to 256..368dp. For
        // example, width 1000 gives content 936, which yields 253 and is raised to 256.
        LinearLayout.LayoutParams listingSize = horizontal
                ? box(dp(Math.max(256, Math.min(368, Math.round(contentWidth * 0.27f)))), WRAP) : box(MATCH, WRAP);
        if (horizontal) listingSize.setMarginStart(dp(Math.max(16, Math.min(32, Math.round(width * 0.023f)))));
        else listingSize.topMargin = dp(16);
        listing.setLayoutParams(listingSize);
        int listWidth = contentWidth - panelPad * 2;
        // A stacked grid fits n cells of 192dp with 7dp gaps when n*192+(n-1)*7 <= listWidth, that
        // is n <= (listWidth+7)/199. Width 800 gives side 26, content 748 and listWidth 716, so 3
        // columns. Width 400 gives listWidth 348, so 1 column.
        int columns = horizontal ? 1 : Math.max(1, (listWidth + 7) / 199);
        // The tag stores the last column count; the first call finds null. Padding and params
        // above are still updated when the grid is kept.
        if (Integer.valueOf(columns).equals(list.getTag())) return;
        list.setTag(columns);
        list.removeAllViews();
        LinearLayout current = null;
        for (int index = 0; index < channelRows.size(); index++) {
            if (index % columns == 0) { current = row(); append(list, current, index == 0 ? 0 : 7); }
            LinearLayout item = channelRows.get(index);
            // A view can have only one parent, so each row is detached from its previous row
            // container before being added again.
            if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, WRAP, 1);
            if (index % columns != 0) size.setMarginStart(dp(7));
            current.addView(item, size);
        }
        // Blank spacers pad the last row so that every cell keeps the same weighted width. For
        // example, 5 channels in 3 columns gives 1 blank, and 6 channels gives 0.
        int blanks = (columns - channelRows.size() % columns) % columns;
        for (int blank = 0; blank < blanks; blank++) {
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, 1, 1);
            size.setMarginStart(dp(7));
            current.addView(new View(host), size);
        }
    }

    /**
     * Builds one channel cell. Child order is logo (0), name (1) and check icon (2), and
     * markSelected depends on that order.
     */
    private LinearLayout stationRow(JSONObject item) {
        LinearLayout row = row();
        row.setPadding(dp(9), dp(7), dp(9), dp(7));
        row.setMinimumHeight(dp(56));
        row.setFocusable(true);
        row.setContentDescription(name(item));
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        FrameLayout logo = new FrameLayout(host);
        // floorMod keeps the hue in 0..359 even for negative hash codes, so each id gets a stable
        // tint behind its logo.
        int tone = Math.floorMod(id(item).hashCode(), 360);
        int top = Color.HSVToColor(new float[]{tone, 0.46f, 0.30f});
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, 0xFF0B151C});
        fill.setCornerRadius(dp(6));
        logo.setBackground(fill);
        logo.setClipToOutline(true);
        NativeStyle.channelLogo(host, logo, item, name(item));
        // Logo width is 9% of the screen width in dp, clamped to 76..96, with a 16:9 height. For
        // example, 1000dp gives 90 by 51.
        int logoWidth = Math.max(76, Math.min(96, Math.round(host.getResources().getConfiguration().screenWidthDp * 0.090f)));
        row.addView(logo, box(dp(logoWidth), dp(Math.round(logoWidth * 9f / 16f))));
        TextView name = label(name(item), 16, PAPER, true);
        // The row already carries the name as its content description, so the inner label is
        // hidden to avoid it being read twice.
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams nameSize = new LinearLayout.LayoutParams(0, WRAP, 1);
        nameSize.setMarginStart(dp(12));
        row.addView(name, nameSize);
        row.addView(new NativeNavIcon(host, "check", GOLD), box(dp(17), dp(17)));
        row.setOnClickListener(ignored -> {
            // Tapping the channel that is already playing does not restart it; the page only
            // scrolls back to the top.
            if (video == null || !id(item).equals(id(selected))) {
                // releasePlayer runs before selected changes so that the player's current mute
                // state is saved and the old video leaves the stage or dialog.
                releasePlayer(); selected = item; set(route, "selectedLiveId", id(item)); title.setText(name(item)); NativeStyle.type(title, true); markSelected(); start();
            }
            page.smoothScrollTo(0, 0);
        });
        return row;
    }

    private void markSelected() {
        for (int index = 0; index < channelRows.size(); index++) {
            LinearLayout row = channelRows.get(index);
            // Comparison is by id, using the parallel index into channels, to decide which row is
            // highlighted and shows the check icon.
            boolean active = id(selected).equals(id(channels.get(index)));
            row.setSelected(active);
            row.setBackground(ripple(active ? 0xFF2A322E : 0xFF192931, active ? 0xFF8A7854 : Color.TRANSPARENT, 10));
            ((TextView) row.getChildAt(1)).setTextColor(active ? GOLD : PAPER);
            row.getChildAt(2).setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the idle placeholder: artwork, a shading gradient, a central play control, a mute
     * toggle, a live label and a fullscreen control.
     */
    private void cover() {
        // stop() nulls stage, so a late redraw after teardown does nothing.
        if (stage == null || selected == null) return;
        stage.removeAllViews();
        stage.setContentDescription(null);
        FrameLayout cover = new FrameLayout(host);
        cover.setBackgroundColor(0xFF09151C);
        FrameLayout.LayoutParams coverSize = at(MATCH, MATCH, Gravity.CENTER);
        coverSize.setMargins(dp(1), dp(1), dp(1), dp(1));
        stage.addView(cover, coverSize);
        String logo = NativeTitles.text(selected, "logoUrl");
        ImageView art = logo.isEmpty() ? new ImageView(host) : art(logo);
        // With no logoUrl, the app's brand image is shown instead.
        if (logo.isEmpty()) { art.setImageResource(R.mipmap.yama_watch_brand); art.setScaleType(ImageView.ScaleType.FIT_CENTER); }
        art.setAlpha(0.88f);
        cover.addView(art, at(MATCH, MATCH, Gravity.CENTER));
        View shade = new View(host);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0x00000000, 0xE607090B}));
        cover.addView(shade, at(MATCH, MATCH, Gravity.CENTER));
        FrameLayout center = control("play", tr("\u0698\u0648\u0646\u062f\u06cd \u062e\u067e\u0631\u0648\u0646\u0647 \u0648\u06ab\u0648\u0631\u0626",
                "\u062a\u0645\u0627\u0634\u0627\u06cc \u0632\u0646\u062f\u0647", "Watch live"), true, this::start);
        cover.addView(center, at(dp(62), dp(62), Gravity.CENTER));
        LinearLayout lower = row();
        lower.setLayoutDirection(page.getLayoutDirection());
        FrameLayout.LayoutParams lowerSize = at(MATCH, WRAP, Gravity.BOTTOM); lowerSize.setMargins(dp(6), 0, dp(6), dp(5));
        cover.addView(lower, lowerSize);
        // The toggle only changes the stored flag and redraws the cover. The player receives the
        // flag through setMuted at the next start().
        FrameLayout mute = control(muted ? "muted" : "volume", muteLabel(), false, () -> { muted = !muted; set(route, "liveMuted", muted); cover(); });
        lower.addView(mute, box(dp(48), dp(48)));
        TextView status = label("\u25cf  " + tr("\u0698\u0648\u0646\u062f\u06cd \u062e\u067e\u0631\u0648\u0646\u0647",
                "\u067e\u062e\u0634 \u0632\u0646\u062f\u0647", "Live now"), 13, 0xFFF0D7A4, true);
        LinearLayout.LayoutParams statusSize = new LinearLayout.LayoutParams(0, WRAP, 1); statusSize.setMarginStart(dp(6));
        lower.addView(status, statusSize);
        lower.addView(control("expand", tr("\u0628\u0634\u067e\u0693\u0647 \u067e\u0631\u062f\u0647",
                "\u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647", "Fullscreen"), false, () -> { start(); if (video != null) expand(); }), box(dp(48), dp(48)));
    }

    private String muteLabel() {
        return muted
                ? tr("\u063a\u0696 \u0686\u0627\u0644\u0627\u0646 \u06a9\u0693\u0626", "\u0631\u0648\u0634\u0646 \u06a9\u0631\u062f\u0646 \u0635\u062f\u0627", "Unmute")
                : tr("\u063a\u0696 \u0628\u0646\u062f \u06a9\u0693\u0626", "\u062e\u0627\u0645\u0648\u0634 \u06a9\u0631\u062f\u0646 \u0635\u062f\u0627", "Mute");
    }

    /**
     * Builds a round icon button. primary selects the filled style and a 28dp icon instead of
     * 20dp. The "play" key uses NativeNavIcon, and every other key uses glyph.
     */
    private FrameLayout control(String key, String label, boolean primary, Runnable action) {
        FrameLayout button = new FrameLayout(host);
        int fill = primary ? 0xFFC7A45F : 0xC0181B20, outline = primary ? 0xFFE9CF96 : 0x45FFFFFF;
        button.setBackground(ripple(fill, outline, 40));
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setOnClickListener(ignored -> action.run());
        View symbol = "play".equals(key) ? new NativeNavIcon(host, "play", 0xFF1A1711) : glyph(key, PAPER);
        button.addView(symbol, at(dp(primary ? 28 : 20), dp(primary ? 28 : 20), Gravity.CENTER));
        return button;
    }

    private void start() {
        // The video check prevents a second player being opened over one that is already running.
        if (selected == null || stage == null || video != null) return;
        if (background) { tuneOnResume = true; return; }
        player.setMuted(muted);
        // The first callback dismisses fullscreen if it is open, and the dismiss listener returns
        // the video to the stage. Otherwise it releases the player, clears liveTuned and shows the
        // cover again. The second callback opens fullscreen.
        video = player.openLiveInline(selected, () -> {
            if (fullscreen != null) fullscreen.dismiss();
            else { releasePlayer(); set(route, "liveTuned", false); cover(); }
        }, this::expand);
        set(route, "selectedLiveId", id(selected));
        set(route, "liveTuned", true);
        // Removes the cover so that the video is the stage's only child.
        stage.removeAllViews();
        stage.addView(video, at(MATCH, MATCH, Gravity.CENTER));
    }

    /**
     * Moves the live video view from the stage into a fullscreen dialog. Called while the dialog
     * is open, it closes the dialog instead.
     */
    private void expand() {
        // A dialog cannot be shown for a finishing or destroyed activity.
        if (video == null || stage == null || host.isFinishing() || host.isDestroyed()) return;
        if (fullscreen != null) { fullscreen.dismiss(); return; }
        Dialog dialog = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout screen = new FrameLayout(host);
        screen.setBackgroundColor(0xFF000000);
        screen.setLayoutDirection(stage.getLayoutDirection());
        dialog.setContentView(screen);
        dialog.setOnDismissListener(ignored -> {
            // Dismissals of a dialog that is no longer current are ignored. releasePlayer clears
            // fullscreen before it dismisses, so the video is not put back on the stage.
            if (fullscreen != dialog) return;
            fullscreen = null;
            player.showExpandedControl(false);
            if (video != null && stage != null) { screen.removeView(video); stage.addView(video, at(MATCH, MATCH, Gravity.CENTER)); }
        });
        // If the window token is no longer valid, nothing has moved yet, so the video simply stays
        // on the stage.
        try { dialog.show(); } catch (WindowManager.BadTokenException ignored) { return; }
        // fullscreen is set only after show() succeeds, and only then is the video moved across.
        fullscreen = dialog;
        stage.removeView(video);
        screen.addView(video, at(MATCH, MATCH, Gravity.CENTER));
        player.showExpandedControl(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(MATCH, MATCH);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // System bars are hidden, and a swipe brings them back only temporarily.
            WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(window, window.getDecorView());
            controls.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controls.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Tears down the current playback; it does nothing when no video exists.
     */
    private void releasePlayer() {
        if (video == null) return;
        // The user may change mute inside the player's own controls, so the player's value is read
        // back and saved to the route.
        muted = player.isMuted();
        set(route, "liveMuted", muted);
        // The field is cleared before dismiss so that the dismiss listener returns early.
        if (fullscreen != null) { Dialog old = fullscreen; fullscreen = null; old.dismiss(); }
        // The video may be on the stage or in the dialog, so it is removed from whichever parent
        // holds it.
        if (video.getParent() instanceof ViewGroup) ((ViewGroup) video.getParent()).removeView(video);
        player.stop();
        video = null;
    }
    /**
     * Saves the mute state and pauses the player while keeping the video view. Any start()
     * requested after this is deferred.
     */
    void pause() { background = true; if (video != null) { muted = player.isMuted(); set(route, "liveMuted", muted); player.pause(); } }
    /**
     * Clears the background flag and runs a start that was deferred while in the background.
     */
    void resume() { background = false; if (tuneOnResume) { tuneOnResume = false; start(); } }
    void stop() {
        // Any response still in flight from load() now fails its token check.
        generation++;
        releasePlayer();
        tuneOnResume = false;
        selected = null;
        // Nulling stage and selected makes the guards in cover(), start() and expand() return
        // early after teardown.
        stage = null;
        page = null;
        body = null;
        route = null;
        channels.clear();
        channelRows.clear();
    }

    /**
     * Shows an empty or error state. noChannels selects the "no live channels" text with a button
     * back home. Otherwise a load-failure text is shown with a retry that runs load() again under
     * a new generation.
     */
    private void empty(boolean noChannels) {
        body.removeAllViews();
        LinearLayout empty = column();
        empty.setGravity(Gravity.CENTER);
        empty.setMinimumHeight(dp(288));
        body.addView(empty);
        empty.addView(glyph("broadcast", GOLD), box(dp(40), dp(40)));
        TextView message = label(tr("\u0698\u0648\u0646\u062f\u06cc \u067c\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646",
                "\u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0632\u0646\u062f\u0647", "Live TV"), 30, PAPER, true);
        message.setGravity(Gravity.CENTER); heading(message); append(empty, message, 10);
        TextView details = label(noChannels
                ? tr("\u062a\u0631 \u0627\u0648\u0633\u0647 \u0647\u06d0\u0685 \u0698\u0648\u0646\u062f\u06cc \u0686\u06cc\u0646\u0644 \u0646\u0634\u062a\u0647.",
                        "\u0647\u0646\u0648\u0632 \u0647\u06cc\u0686 \u0634\u0628\u06a9\u06c0 \u0632\u0646\u062f\u0647\u200c\u0627\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.",
                        "No live channels are available yet.")
                : tr("\u0686\u06cc\u0646\u0644\u0648\u0646\u0647 \u067e\u0648\u0631\u062a\u0647 \u0646\u0647 \u0634\u0648\u0644. \u062e\u067e\u0644\u0647 \u0627\u0693\u06cc\u06a9\u0647 \u0648\u06ab\u0648\u0631\u0626.",
                        "\u0634\u0628\u06a9\u0647\u200c\u0647\u0627 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0646\u0634\u062f\u0646\u062f. \u0627\u062a\u0635\u0627\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.",
                        "Couldn\u2019t load the channels. Check your connection."), 16, MUTED, false);
        details.setGravity(Gravity.CENTER); append(empty, details, 9);
        Button action = new Button(host); action.setAllCaps(false); action.setMinHeight(dp(48)); action.setMinimumHeight(dp(48));
        action.setText(noChannels
                ? tr("\u06a9\u062a\u0644\u0627\u06ab \u062a\u0647 \u0633\u062a\u0646\u06d0\u062f\u0644",
                        "\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0641\u0647\u0631\u0633\u062a \u0622\u062b\u0627\u0631", "Back to catalogue")
                : tr("\u0628\u06cc\u0627 \u0647\u0685\u0647 \u0648\u06a9\u0693\u0626",
                        "\u062f\u0648\u0628\u0627\u0631\u0647 \u06a9\u0648\u0634\u0634 \u06a9\u0646\u06cc\u062f", "Try again"));
        action.setTextColor(GOLD);
        NativeStyle.type(action, true);
        action.setPadding(dp(16), dp(5), dp(16), dp(5)); action.setBackground(ripple(PANEL, RULE, 9));
        action.setOnClickListener(ignored -> { if (noChannels) host.openHome(); else load(); });
        LinearLayout.LayoutParams actionSize = box(WRAP, WRAP); actionSize.topMargin = dp(12); empty.addView(action, actionSize);
    }

    /**
     * Uses the host's current language to choose the localized "name" value.
     */
    private String name(JSONObject item) {
        return NativeTitles.localized(item, "name", host.language());
    }
    private String id(JSONObject item) { return NativeTitles.text(item, "id"); }
    /**
     * Ignores a null target and turns JSONException into an unchecked exception so that lambdas
     * can call it.
     */
    private static void set(JSONObject item, String key, Object value) {
        if (item == null) return; try { item.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }
    /**
     * host.tr chooses among the three language variants.
     */
    private String tr(String pashto, String dari, String english) { return host.tr(pashto, dari, english); }
    /**
     * Converts dp to pixels through the host.
     */
    private int dp(int value) { return host.dp(value); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(host); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Baseline alignment is off so that icons and text of different heights center vertically
     * instead of lining up on text baselines.
     */
    private LinearLayout row() { LinearLayout layout = new LinearLayout(host); layout.setBaselineAligned(false); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private LinearLayout.LayoutParams box(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    private FrameLayout.LayoutParams at(int width, int height, int gravity) { return new FrameLayout.LayoutParams(width, height, gravity); }
    private void append(LinearLayout parent, View child, int top) { LinearLayout.LayoutParams size = box(MATCH, WRAP); size.topMargin = dp(top); parent.addView(child, size); }
    /**
     * The accessibility heading flag exists only on API 28 and above.
     */
    private void heading(View view) { if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true); }
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(text); view.setTextSize(size); view.setTextColor(color);
        // FIRST_STRONG lets mixed right-to-left and left-to-right names take their direction from
        // their first strong character.
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); NativeStyle.type(view, bold);
        return view;
    }
    /**
     * A transparent stroke gets width 0, so no outline is drawn.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) { return NativeStyle.surface(fill, stroke, dp(radius), stroke == Color.TRANSPARENT ? 0 : dp(1)); }
    /**
     * The ripple is drawn over the rounded shape, so its color appears on press and focus inside
     * the control's own background.
     */
    private RippleDrawable ripple(int fill, int stroke, int radius) { return new RippleDrawable(ColorStateList.valueOf(0x33EAC981), shape(fill, stroke, radius), null); }

    /**
     * The image is decorative, so it is hidden from accessibility. host.artwork loads the URL into
     * it.
     */
    private ImageView art(String url) { ImageView view = new ImageView(host); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); host.artwork(view, url); return view; }
    private View glyph(String key, int color) {
        // Any key not matched here, including "volume", falls through to the last path.
        String data = "tv".equals(key) ? "M5 5h14a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2ZM8 21h8"
                : "broadcast".equals(key) ? "M12 12h.01M7.8 7.8a6 6 0 0 0 0 8.4m8.4-8.4a6 6 0 0 1 0 8.4M5 5a10 10 0 0 0 0 14M19 5a10 10 0 0 1 0 14"
                : "expand".equals(key) ? "M3 9V3h6m6 0h6v6m0 6v6h-6m-6 0H3v-6"
                : "muted".equals(key) ? "M3 9h4l5-4v14l-5-4H3ZM16 9l5 6m0-6-5 6"
                : "M3 9h4l5-4v14l-5-4H3ZM16 8a6 6 0 0 1 0 8m2-11a10 10 0 0 1 0 14";
        Path shapePath = PathParser.createPathFromPathData(data);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // Paths use a 24x24 viewport, scaled to the view's smaller side.
        View view = new View(host) { @Override protected void onDraw(Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            canvas.save(); canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f); canvas.scale(size / 24f, size / 24f);
            canvas.drawPath(shapePath, paint);
            // The broadcast icon adds a filled center dot. The shared paint is switched back to
            // stroke afterwards because later draws reuse it.
            if ("broadcast".equals(key)) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 12, 2, paint); paint.setStyle(Paint.Style.STROKE); }
            canvas.restore();
        }};
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }
}
