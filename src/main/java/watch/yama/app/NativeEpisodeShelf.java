/*
 * Builds the vertical playback screen: a player stage on top and, below it, a scrolling panel with
 * the up-next queue, the show and episode titles, metadata and a description. The constructor
 * places the stage and the scroller, then bind fills the panel from a NativeEpisodeQueue, and bind
 * can be called again to rebuild it. On each layout pass onMeasure decides whether the panel is
 * shown, and otherwise stretches the stage to the full height. immersive() forces that full-stage
 * layout. Taps go out through the browse and play callbacks, with each card passing its episode to
 * play.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeEpisodeShelf extends LinearLayout {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private final NativeHomeActivity host;
    private final View stage;
    private final JSONObject movie, current;
    private final Consumer<JSONObject> play;
    private final Runnable browse;
    private final ScrollView scroller;
    private final LinearLayout body;
    private boolean immersive;

    NativeEpisodeShelf(NativeHomeActivity host, View stage, JSONObject movie, JSONObject current,
                       NativeEpisodeQueue queue, Runnable browse, Consumer<JSONObject> play) {
        super(host);
        this.host = host; this.stage = stage; this.movie = movie; this.current = current;
        this.play = play; this.browse = browse;
        setOrientation(VERTICAL);
        setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        setBackgroundColor(0xFF0C1319);
        // The height of 0 is only a starting value, because onMeasure rewrites it on every pass
        // before the children are measured.
        addView(stage, new LayoutParams(MATCH, 0));
        scroller = new ScrollView(host);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        // Weight 1 lets the scroller take whatever height the stage leaves.
        addView(scroller, new LayoutParams(MATCH, 0, 1));
        body = new LinearLayout(host);
        body.setOrientation(VERTICAL);
        body.setPaddingRelative(dp(16), dp(14), dp(16), dp(20));
        body.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1D201F, 0xFF10171C, 0xFF0C1319}));
        scroller.addView(body);
        bind(queue);
    }

    /**
     * Only a real change triggers a new layout, which runs onMeasure again to hide or show the
     * details panel.
     */
    void immersive(boolean value) {
        if (immersive == value) return;
        immersive = value;
        requestLayout();
    }

    // The details panel is only shown in portrait and outside immersive mode.
    @Override protected void onMeasure(int width, int height) {
        int parentWidth = View.MeasureSpec.getSize(width);
        int parentHeight = View.MeasureSpec.getSize(height);
        boolean details = !immersive && parentHeight > parentWidth && parentWidth > 0;
        scroller.setVisibility(details ? VISIBLE : GONE);
        ViewGroup.LayoutParams frame = stage.getLayoutParams();
        // In portrait the stage gets the smaller of 60% of the height and 52dp plus the larger of
        // 304dp and a 16:9 frame. At a density of 1, a 400 by 800 screen gives min(480, 52 +
        // max(304, 225)) = 356. Otherwise the stage takes the full height.
        frame.height = details
                ? Math.min(Math.round(parentHeight * .60f), dp(52) + Math.max(dp(304), Math.round(parentWidth * 9f / 16f)))
                : parentHeight;
        // The stage height must be set before this call so the new value is used in this same
        // pass.
        super.onMeasure(width, height);
    }

    /**
     * Clears the panel first so repeated calls don't stack views, and a null queue leaves out the
     * queue section.
     */
    void bind(NativeEpisodeQueue queue) {
        body.removeAllViews();
        if (queue != null) addQueue(queue);
        String show = NativeTitles.localized(movie, "title", host.language());
        // Extra top space is added only when the queue section sits above the title.
        TextView title = label(show, 24, 0xFFFAF6ED, true); title.setPaddingRelative(0, queue == null ? 0 : dp(20), 0, 0);
        ViewCompat.setAccessibilityHeading(title, true); body.addView(title, new LayoutParams(MATCH, WRAP));
        host.addTitleMetadata(body, movie);
        if (current != null) {
            String episode = NativeTitles.localized(current, "title", host.language());
            // The episode name is skipped when it is empty or equal to the show title, so the same
            // heading isn't shown twice.
            if (!episode.isEmpty() && !episode.equals(show)) {
                TextView name = label(episode, 17, 0xFFFAF6ED, true); name.setPaddingRelative(0, dp(12), 0, 0);
                body.addView(name, new LayoutParams(MATCH, WRAP));
            }
        }
        // The episode description is preferred and the show description is the fallback. Nothing
        // is added when both are empty.
        String detail = current == null ? "" : NativeTitles.localized(current, "description", host.language());
        if (detail.isEmpty()) detail = NativeTitles.localized(movie, "description", host.language());
        if (!detail.isEmpty()) {
            TextView description = label(detail, 16, 0xFFC3CCCE, false); description.setLineSpacing(dp(2), 1);
            description.setPaddingRelative(0, dp(8), 0, 0); body.addView(description, new LayoutParams(MATCH, WRAP));
        }
    }

    private void addQueue(NativeEpisodeQueue queue) {
        LinearLayout heading = new LinearLayout(host);
        // On screens narrower than 340dp, or with a font scale over 1.2, the heading text stacks
        // above the button instead of sitting beside it.
        boolean compact = getResources().getConfiguration().screenWidthDp < 340
                || getResources().getConfiguration().fontScale > 1.2f;
        heading.setOrientation(compact ? VERTICAL : HORIZONTAL);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        body.addView(heading, new LayoutParams(MATCH, WRAP));
        LinearLayout copy = new LinearLayout(host);
        copy.setOrientation(VERTICAL);
        heading.addView(copy, compact ? new LayoutParams(MATCH, WRAP) : new LayoutParams(0, WRAP, 1));
        copy.addView(label(tr("اوس روانه برخه", "در حال پخش", "Now playing"), 14, 0xFFE7C786, false));
        copy.addView(label(position(current), 20, 0xFFFAF6ED, true));
        String watchlist = tr("نورې برخې", "قسمت\u200cهای بیشتر", "More episodes");
        Button all = new Button(host);
        all.setText(watchlist); all.setContentDescription(watchlist); all.setAllCaps(false);
        all.setTextSize(15); all.setTextColor(0xFFF5DFAC); all.setMinWidth(0); all.setMinimumWidth(0);
        all.setMinHeight(dp(48)); all.setPaddingRelative(dp(13), 0, dp(13), 0);
        Drawable icon = NativePlayback.browseIcon(dp(19));
        icon.setColorFilter(new PorterDuffColorFilter(
                0xFFF5DFAC, PorterDuff.Mode.SRC_IN));
        all.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        all.setCompoundDrawablePadding(dp(7));
        all.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                NativeStyle.surface(0xFF302E26, 0xFF9A8055, dp(10), dp(1)), null));
        // The button plays nothing; it only runs the browse callback.
        NativeStyle.type(all, true); all.setOnClickListener(v -> browse.run());
        heading.addView(all, new LayoutParams(WRAP, WRAP));
        // With no upcoming episodes, a note replaces the strip and the method returns early.
        // laterInOtherAudio picks between the language note and the latest-episode note.
        if (queue.upcoming.isEmpty()) {
            String empty = queue.laterInOtherAudio
                    ? tr("ورپسې برخې لا په دې ژبه نه دي خپرې شوې.", "قسمت\u200cهای بعدی هنوز به این زبان در دسترس نیستند.", "Later episodes aren’t available in this audio language yet.")
                    : tr("تاسې وروستۍ شته برخه ګورئ.", "شما در حال تماشای آخرین قسمت موجود هستید.", "You’re on the latest available episode.");
            TextView note = label(empty, 15, 0xFFC3CCCE, false);
            note.setPaddingRelative(0, dp(10), 0, 0); body.addView(note); return;
        }
        TextView up = label(tr("ورپسې برخې", "قسمت\u200cهای بعدی", "Up next"), 16, 0xFFFAF6ED, true); up.setPaddingRelative(0, dp(12), 0, dp(7));
        body.addView(up);
        HorizontalScrollView strip = new HorizontalScrollView(host); strip.setHorizontalScrollBarEnabled(false); strip.setFillViewport(false);
        body.addView(strip, new LayoutParams(MATCH, WRAP));
        LinearLayout row = new LinearLayout(host); strip.addView(row);
        // Card width is 54% of the screen width in dp, clamped to 175..270dp. A 400dp screen gives
        // 216dp, and a 600dp screen caps at 270dp.
        int cardWidth = dp(Math.min(270, Math.max(175, Math.round(getResources().getConfiguration().screenWidthDp * .54f))));
        for (JSONObject episode : queue.upcoming) {
            // Height follows 16:9 but never drops below 108dp, so at a density of 1 a 216-pixel
            // card is 122 pixels high.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, Math.max(dp(108), Math.round(cardWidth * 9f / 16f)));
            // Only cards after the first get a start margin, so the row begins flush.
            if (row.getChildCount() != 0) params.setMarginStart(dp(10));
            row.addView(card(episode), params);
        }
    }

    /**
     * Builds one tappable card with stacked artwork, a darkening scrim, a play badge and a
     * caption. Accessibility reads the whole card as one item, and a tap hands its episode to
     * play.
     */
    private View card(JSONObject episode) {
        FrameLayout card = new FrameLayout(host);
        card.setBackground(NativeStyle.surface(0xFF1B2429, 0xFF495050, dp(10), dp(1)));
        card.setClipToOutline(true);
        String label = position(episode);
        String name = NativeTitles.localized(episode, "title", host.language());
        card.setContentDescription(name.isEmpty() ? label : label + ", " + name);
        card.setOnClickListener(v -> play.accept(episode));
        card.setFocusable(true);
        card.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x55E6C883), null, null));
        String image = NativeTitles.text(episode, "image");
        // Show art is tried as image, then portraitImage, then heroImage. The episode image is
        // layered on top only when it is present and different, so the same picture is never added
        // twice.
        String background = NativeTitles.text(movie, "image");
        if (background.isEmpty()) background = NativeTitles.text(movie, "portraitImage");
        if (background.isEmpty()) background = NativeTitles.text(movie, "heroImage");
        if (!background.isEmpty()) addArt(card, background);
        if (!image.isEmpty() && !image.equals(background)) addArt(card, image);
        View scrim = new View(host);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x1804080D, 0x4A04080D, 0xFA04080D}));
        // Added after the art so it darkens the art and keeps the caption readable.
        card.addView(scrim, new FrameLayout.LayoutParams(MATCH, MATCH));
        ImageView badge = new ImageView(host);
        badge.setImageResource(android.R.drawable.ic_media_play);
        badge.setImageTintList(ColorStateList.valueOf(0xFFFFF8E6));
        badge.setPadding(dp(4), dp(4), dp(4), dp(4));
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        badge.setBackground(NativeStyle.surface(0xB8080D13, 0x59FFFFFF, dp(16), dp(1)));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END);
        badgeParams.setMarginEnd(dp(7)); badgeParams.topMargin = dp(7);
        card.addView(badge, badgeParams);
        LinearLayout caption = new LinearLayout(host);
        caption.setOrientation(VERTICAL);
        caption.setPaddingRelative(dp(10), dp(4), dp(10), dp(7));
        // The caption and badge are hidden from accessibility because the card's own content
        // description already carries the position and name.
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        caption.addView(label(label, 14, 0xFFFFDF9B, true));
        if (!name.isEmpty()) {
            TextView title = label(name, 16, Color.WHITE, true); title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END); caption.addView(title);
        }
        card.addView(caption, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        return card;
    }

    private void addArt(FrameLayout card, String url) {
        ImageView art = new ImageView(host);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The view is attached to the card before the host loads the URL into it.
        card.addView(art, new FrameLayout.LayoutParams(MATCH, MATCH)); host.artwork(art, url);
    }

    private TextView label(String text, int sp, int color, boolean strong) {
        TextView view = new TextView(host); view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        NativeStyle.type(view, strong); view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); return view;
    }

    /**
     * A missing season or episode number defaults to 1, and both are formatted through
     * NativeEpisodeFinder.number.
     */
    private String position(JSONObject episode) {
        String season = NativeEpisodeFinder.number(host, episode.optInt("seasonNumber", 1));
        String number = NativeEpisodeFinder.number(host, episode.optInt("episodeNumber", 1));
        return tr("پړاو " + season + " · برخه " + number, "فصل " + season + " · قسمت " + number,
                "Season " + season + " · Episode " + number);
    }

    /**
     * Delegates to the host for density conversion and for choosing among the three translations.
     */
    private int dp(int value) { return host.dp(value); }
    private String tr(String ps, String fa, String en) { return host.tr(ps, fa, en); }
}
