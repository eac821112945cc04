/*
 * Builds a full-screen scene reader in which a cropped, dimmed backdrop image and a gradient veil
 * sit beneath a chrome column holding a heading, a pager and a footer. The activity calls show for
 * each item and passes its neighbours. show reloads the backdrop only when the image source
 * changes and builds a Slide for the current item. It also gives the pager a factory that builds
 * preview slides for the item before or after. Each Slide places its player, scrollable details,
 * action buttons and optional swipe hint either side by side or stacked, depending on window size.
 * show then updates the counter, progress bar and footer, and returns the like button so the
 * caller can update it with likeState.
 */
package watch.yama.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Builds the reader surface; activity state and data loading remain outside. */
final class NativeSceneLayout extends FrameLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Palette used throughout: PAPER is the primary text colour, MUTED marks secondary labels such
     * as the purpose line and counter, GOLD fills the progress bar and the watch button, and INK
     * is the root background.
     */
    private static final int PAPER = 0xfff7f4eb, MUTED = 0xffb7c1c6, GOLD = 0xffe8c987, INK = 0xff0a1117;
    /**
     * The owning activity provides the language, translations, dp conversion, layout direction and
     * artwork loading, and it is the context for the views built here.
     */
    private final NativeHomeActivity host;
    private final ImageView backdrop;
    private final LinearLayout chrome;
    /**
     * counter holds the sequence text and progress bar and stays hidden unless show gets more than
     * one item; footer stays hidden until showFooter has a neighbour to show.
     */
    private final LinearLayout heading, footer, counter;
    /**
     * Package-visible status column; the constructor puts it inside the pager and showStatus adds
     * it back there.
     */
    final LinearLayout status;
    private final TextView purpose, sequence;
    /**
     * The clip level runs from 0 to 10000 and sets how much of the gold fill is drawn from the
     * start edge; show keeps it proportional to index + 1 over total.
     */
    private final ClipDrawable position;
    private final Button home;
    private final NativeScenePager middle;
    /**
     * backdropUrl holds the last requested source so that repeated shows of the same image skip
     * the reload; entryIndex is the first index shown and stays -1 until then.
     */
    private String backdropUrl; private int entryIndex = -1;
    /**
     * Becomes true as soon as show gets an index other than the first one and is never reset, so
     * only slides built before the first move get the swipe hint.
     */
    private boolean advanced;

    /**
     * The backdrop, the veil and the chrome are added in that z-order; inside chrome the pager has
     * weight 1, so it takes whatever height the heading and footer leave.
     */
    NativeSceneLayout(NativeHomeActivity activity) {
        super(activity);
        host = activity; setLayoutDirection(activity.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        setBackgroundColor(INK);
        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Because && binds tighter than ||, compact means at most 640dp wide, or at most 900dp
        // wide in portrait; an 800dp portrait window is compact, an 800dp landscape window is not.
        var dimensions = getResources().getConfiguration(); boolean compact = dimensions.screenWidthDp <= 640 || dimensions.screenWidthDp <= 900 && dimensions.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Scaling to 1.04 pushes the image edges slightly past the frame, and compact screens get
        // a fainter backdrop.
        backdrop.setAlpha(compact ? .15f : .2f); backdrop.setScaleX(1.04f); backdrop.setScaleY(1.04f);
        // Desaturation and blur apply only to wider screens, and the blur also needs API 31, where
        // RenderEffect is available.
        if (!compact) {
            var amber = new ColorMatrix(); amber.setSaturation(.72f);
            backdrop.setColorFilter(new ColorMatrixColorFilter(amber));
            if (Build.VERSION.SDK_INT >= 31) backdrop.setRenderEffect(RenderEffect.createBlurEffect(dp(8), dp(8), Shader.TileMode.CLAMP));
        }
        backdrop.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(backdrop, new LayoutParams(MATCH, MATCH));
        var veil = new View(activity);
        int[] tones = compact ? new int[]{0x770a1117, 0x440a1117, 0xc90a1117, 0xfa0a1117, 0xff0a1117} : new int[]{0x990a1117, 0x3d0a1117, 0xd90a1117, 0xff0a1117};
        var veilTones = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, tones);
        // Before API 29 the stops are spaced evenly; from API 29 the offsets place them
        // explicitly, for example at 0, 12%, 41%, 72% and 100% of the height on compact screens.
        if (Build.VERSION.SDK_INT >= 29) veilTones.setColors(tones, compact ? new float[]{0f, .12f, .41f, .72f, 1f} : new float[]{0f, .29f, .74f, 1f});
        veil.setBackground(veilTones);
        addView(veil, new LayoutParams(MATCH, MATCH));
        chrome = column(); addView(chrome, new LayoutParams(MATCH, MATCH));
        heading = row();
        heading.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff131c21, 0xec10181e}));
        chrome.addView(heading, new LinearLayout.LayoutParams(MATCH, WRAP));
        var brand = new FrameLayout(activity);
        brand.setBackground(gradient(GradientDrawable.Orientation.TL_BR, 0xff3d3021,
                0xff201c19, 0x62e8c987, 15));
        brand.addView(new NativeNavIcon(activity, "atar", 0xffffd78d),
                new FrameLayout.LayoutParams(dp(29), dp(29), Gravity.CENTER));
        heading.addView(brand, new LinearLayout.LayoutParams(dp(43), dp(43)));
        var copy = column();
        // Weight 1 with zero width lets the title block take the width left between the brand
        // mark, the counter and the home chip.
        LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(0, WRAP, 1);
        copyLayout.setMarginStart(dp(9)); heading.addView(copy, copyLayout);
        var name = label(tr("آتر", "آتر", "Ātar"), 27, PAPER, true);
        name.setMinHeight(dp(30));
        oneLine(name);
        if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
        copy.addView(name);
        purpose = label(tr("د فلمونو او سریالونو صحنې", "صحنه\u200cهایی از فلم\u200cها و سریال\u200cها", "Scenes from movies and series"), 13, MUTED, false);
        purpose.setMaxLines(2); copy.addView(purpose);
        purpose.setMinHeight(dp(18));
        counter = column(); counter.setVisibility(GONE);
        // 45dp is only the starting width of the counter; show widens it to fit the measured
        // sequence text.
        heading.addView(counter, margin(dp(45), WRAP, 12));
        // The direction is forced to left-to-right so that "3 / 12" keeps its order inside
        // right-to-left layouts.
        sequence = label("", 13, MUTED, false); sequence.setTextDirection(View.TEXT_DIRECTION_LTR);
        sequence.setGravity(Gravity.CENTER); counter.addView(sequence);
        var progress = new View(activity);
        position = new ClipDrawable(shape(GOLD, 0, 1), Gravity.START, ClipDrawable.HORIZONTAL);
        // The faint track layer is drawn under the clipped gold fill, so the part left unfilled
        // still shows as a bar.
        progress.setBackground(new LayerDrawable(new Drawable[]{shape(0x2be0d1b7, 0, 1), position}));
        progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        counter.addView(progress, top(MATCH, dp(2), 4));
        // The home chip is shown only when the root onMeasure decides the layout is expanded.
        home = chip(tr("کور", "خانه", "Home"), PAPER, 0, 0x33d6d1bc, 24); home.setOnClickListener(view -> host.openHome());
        heading.addView(home, margin(WRAP, WRAP, 8));

        // Zero height with weight 1 makes the pager fill the space between the heading and the
        // footer.
        middle = new NativeScenePager(activity); chrome.addView(middle, new LinearLayout.LayoutParams(MATCH, 0, 1));
        status = column(); status.setGravity(Gravity.CENTER);
        middle.addView(status, new FrameLayout.LayoutParams(MATCH, MATCH));
        footer = column(); footer.setVisibility(GONE); chrome.addView(footer, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * Shows the item at index of total. before and after are the neighbours or null, and each one
     * decides whether the pager may page that way. screen is the player placed in the slide.
     * details and comments are click actions, and a null comments also removes the comments button
     * from this slide and from the preview slides. page receives -1 or +1. Returns the like button
     * so the caller can pass it to likeState.
     */
    Button show(JSONObject item, JSONObject before, JSONObject after, int index, int total, int positionOffset,
            NativeClipPlayer screen, Runnable details,
                Runnable comments, IntConsumer page) {
        // A missing image falls back to the portrait; the same fallback is used in previewStage
        // and showFooter.
        String source = NativeTitles.text(item, "image"); if (source.isEmpty()) source = NativeTitles.text(item, "portrait");
        // The old drawable is cleared before artwork is asked to load the new source.
        if (!source.equals(backdropUrl)) { backdropUrl = source; backdrop.setImageDrawable(null); host.artwork(backdrop, source); }
        // The first index shown is remembered; after entering at 4, a later show at 5 sets
        // advanced, and no later slide is given a hint.
        if (entryIndex < 0) entryIndex = index; if (index != entryIndex) advanced = true;
        // The hint also needs a next item, so at index 9 of total 10 the test 10 < 10 fails and no
        // hint is shown.
        boolean showPreview = !advanced && index + 1 < total;
        Slide slide = buildSlide(item, screen, details, comments, comments != null, showPreview);
        // For a positive offset the factory builds the after preview, otherwise the before
        // preview. Preview slides get a static stage, no click actions and no hint, and they show
        // the comments button without a listener whenever the current slide has one.
        middle.show(slide, before != null, after != null, slide::allowsPageFrom, offset ->
                offset > 0 ? buildSlide(after, previewStage(after), null, null, comments != null, false)
                        : buildSlide(before, previewStage(before), null, null, comments != null, false), page);
        counter.setVisibility(total > 1 ? VISIBLE : GONE);
        // For index 2 of total 12 the text is "3 / 12", where "3" is bold in PAPER and the rest
        // keeps the MUTED label colour.
        String number = number(index + 1); SpannableString progress = new SpannableString(number + " / " + number(total));
        progress.setSpan(new ForegroundColorSpan(PAPER), 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progress.setSpan(new StyleSpan(Typeface.BOLD), 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sequence.setText(progress);
        // The width is the measured text rounded up plus 2dp, but never less than 45dp.
        LinearLayout.LayoutParams counterLayout = (LinearLayout.LayoutParams) counter.getLayoutParams();
        // Locale numerals measure differently; fit the counter to their real width.
        counterLayout.width = Math.max(dp(45), (int) Math.ceil(Layout.getDesiredWidth(progress, sequence.getPaint())) + dp(2));
        counter.setLayoutParams(counterLayout);
        // A level of 10000 means full; index 2 of total 8 gives round(10000 × 3 / 8) = 3750, which
        // is three-eighths filled.
        position.setLevel(Math.round(10000f * (index + 1) / total));
        // The footer teases the next item, or the previous one when there is no next item.
        showFooter(after != null ? after : before, index, total, page);
        return slide.actions.like;
    }

    /**
     * Hands the reset to the pager's resetMotion and has no other effect here.
     */
    void cancelPaging() { middle.resetMotion(); }

    /**
     * Builds a static stage for neighbouring slides: the poster fills everything above a dark 60dp
     * bar at the bottom, which matches the 60dp transport height that Slide reserves under the
     * picture.
     */
    private View previewStage(JSONObject item) {
        FrameLayout stage = new FrameLayout(host);
        var poster = new ImageView(host); poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams posterLayout = new FrameLayout.LayoutParams(MATCH, MATCH);
        posterLayout.bottomMargin = dp(60); stage.addView(poster, posterLayout);
        String source = NativeTitles.text(item, "image"); if (source.isEmpty()) source = NativeTitles.text(item, "portrait");
        host.artwork(poster, source);
        var transport = new View(host); transport.setBackgroundColor(0xff10171d);
        stage.addView(transport, new FrameLayout.LayoutParams(MATCH, dp(60), Gravity.BOTTOM));
        return stage;
    }

    /**
     * Builds the details column (title, meta row, tagline) and the action row for item, then wraps
     * them with screen in a Slide. allowComments decides whether the comments button exists,
     * comments decides whether it reacts to clicks, and hinted adds the swipe hint.
     */
    private Slide buildSlide(JSONObject item, View screen, Runnable details, Runnable comments, boolean allowComments,
                             boolean hinted) {
        var content = column(); content.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // standaloneShort is checked before series, so an item flagged as both is labelled as a
        // short film.
        String kind = item.optBoolean("standaloneShort")
                ? tr("لنډ فلم", "فلم کوتاه", "Short film")
                : item.optBoolean("series") ? tr("سریال", "سریال", "Series") : tr("فلم", "فلم", "Movie");
        String year = NativeTitles.text(item, "year");
        // A numeric year is written again in locale numerals; a year that does not parse, such as
        // a range, is kept as given.
        try { if (!year.isEmpty()) year = number(Integer.parseInt(year)); } catch (NumberFormatException ignored) {}
        String category = NativeTitles.text(item, "category");
        var meta = row();
        meta.addView(label(kind, 14, 0xffedce93, false));
        // Each non-empty part gets a dot in front of it, and empty parts are skipped so that no
        // stray separators appear.
        for (String part : new String[]{year, category}) if (!part.isEmpty()) {
            var dot = new View(host); dot.setBackground(shape(0xff8d999e, 0, 2));
            meta.addView(dot, margin(dp(3), dp(3), 8));
            var value = label(part, 14, 0xffbdc5c6, false); oneLine(value);
            meta.addView(value, margin(WRAP, WRAP, 8));
        }
        var title = label(title(item), titleSize(), PAPER, true);
        // Tighter letter spacing is used only for English titles.
        if ("en".equals(host.language())) title.setLetterSpacing(-.038f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); content.addView(title);
        content.addView(meta, top(MATCH, WRAP, 3));
        // A tagline in translatedTaglines keyed by the current language is preferred, and the
        // plain tagline is the fallback.
        String tagline = NativeTitles.text(item.optJSONObject("translatedTaglines"), host.language());
        if (tagline.isEmpty()) tagline = NativeTitles.text(item, "tagline");
        if (!tagline.isEmpty()) { var line = label(tagline, 16, 0xffd3d9d8, false); line.setMaxLines(2); line.setEllipsize(TextUtils.TruncateAt.END); content.addView(line, top(MATCH, WRAP, 6)); }

        var actions = new ActionRow();
        String playLabel = item.optBoolean("standaloneShort") ? tr("بشپړ لنډ فلم", "فلم کوتاه کامل", "Full short")
                : !item.optBoolean("series") ? tr("بشپړ فلم", "فلم کامل", "Full movie") : tr("بشپړ سریال", "سریال کامل", "Full series");
        // Giving chip the GOLD fill selects the wider padding and bold type, and the background is
        // then replaced by a gradient inside a ripple.
        Button watch = chip(playLabel, 0xff16150f, GOLD, 0xfff1d59d, 14); watch.setBackground(new RippleDrawable(ColorStateList.valueOf(0x442f240c), gradient(GradientDrawable.Orientation.TL_BR, 0xfff1d798, 0xffdcb874, 0xfff1d59d, 14), null)); watch.setTextSize(16); icon(watch, "play", 0xff16150f, 17);
        // Without details, the watch button has no click listener. Its content description copies
        // the text so the full label is still read when the text is ellipsized.
        if (details != null) watch.setOnClickListener(view -> details.run()); watch.setContentDescription(watch.getText()); watch.setSingleLine(true);
        watch.setEllipsize(TextUtils.TruncateAt.END); actions.watch = watch; actions.addView(watch, new LinearLayout.LayoutParams(WRAP, WRAP));
        // The like chip shows "…" until likeState gives it a count. When the button is selected,
        // the state list swaps to the stroked fill.
        Button like = chip("…", PAPER, 0xff182128, 0x22e3ddd1, 14); var likeFill = new StateListDrawable(); likeFill.addState(new int[]{android.R.attr.state_selected}, shape(0xff222a34, 0x80c4a66f, 14)); likeFill.addState(new int[]{}, shape(0xff182128, 0x22e3ddd1, 14)); like.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30e7c786), likeFill, null)); icon(like, "heart", PAPER, 19);
        like.setContentDescription(tr("خوښول", "پسندیدن", "Like")); actions.like = like; like.setMaxWidth(dp(110)); like.setSingleLine(true);
        like.setEllipsize(TextUtils.TruncateAt.END);
        actions.addView(like, margin(WRAP, WRAP, 6));
        if (allowComments) {
            String commentLabel = tr("نظرونه", "نظرها", "Comments");
            // ActionRow may clear this button's text on narrow rows, and commentsLabel keeps the
            // text so it can be put back.
            Button talk = chip(commentLabel, PAPER, 0xff18262e, 0x38e3ebe3, 24);
            talk.setPaddingRelative(dp(13), dp(4), dp(13), dp(4));
            icon(talk, "comments", PAPER, 19);
            talk.setContentDescription(commentLabel); if (comments != null) talk.setOnClickListener(view -> comments.run());
            oneLine(talk); actions.comments = talk; actions.commentsLabel = commentLabel;
            actions.addView(talk, margin(WRAP, WRAP, 6));
        }
        return new Slide(screen, content, actions, hinted);
    }

    /**
     * Places the player, the action row, the scrolling details and the optional hint in one of two
     * modes: columns, with the player beside the details, or stacked, with the player above the
     * actions and the details below them.
     */
    private final class Slide extends ViewGroup {
        final View player; final ScrollView details; final ActionRow actions; final SwipeHint hint;
        /**
         * These values are computed in onMeasure and read by onLayout, so a layout pass depends on
         * the measure pass before it.
         */
        int edge, gap, bodyInset, split; boolean columns;
        Slide(View screen, LinearLayout body, ActionRow controls, boolean showHint) {
            super(host); player = screen; actions = controls; details = new ScrollView(host);
            details.setVerticalScrollBarEnabled(false); details.addView(body);
            screen.setBackground(shape(0xff070d10, 0x25e3dbc2, 14)); screen.setClipToOutline(true);
            // The order in which children are added is also their drawing order, so the hint, when
            // present, is drawn last.
            addView(screen); addView(controls); addView(details);
            hint = showHint ? new SwipeHint() : null; if (hint != null) addView(hint);
        }

        /**
         * Decides whether a gesture at (x, y) in slide coordinates may page in direction. It
         * refuses once the player has moved to another parent. Inside the player, the player
         * decides, given y relative to its top. Anywhere else paging is allowed, unless the touch
         * is on details that can still scroll that way.
         */
        boolean allowsPageFrom(float x, float y, int direction) {
            if (player.getParent() != this) return false;
            if (contains(player, x, y)) return ((NativeClipPlayer) player).allowsPagingAt(y - player.getTop());
            // Text that can still scroll in this direction keeps the gesture.
            return !contains(details, x, y) || !details.canScrollVertically(direction);
        }

        /**
         * The bounds are half-open, so a point exactly on the right or bottom edge falls outside
         * the view.
         */
        private boolean contains(View view, float x, float y) {
            return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Columns are used when the slide is landscape and at least 550dp wide, or wider than
            // 900dp in either orientation.
            columns = landscape && width >= dp(550) || width > dp(900); edge = edge();
            // Short landscape windows (at most 550dp high) use a 19dp gap; otherwise the gap is 4%
            // of the width, clamped to 28 to 72dp.
            gap = landscape && host.getResources().getConfiguration().screenHeightDp <= 550
                    ? dp(19) : Math.max(dp(28), Math.min(dp(72), Math.round(width * .04f)));
            // available is the width minus both edges, minus the gap in columns, and never less
            // than 1.
            bodyInset = columns ? 0 : dp(4); int available = Math.max(1, width - edge * 2 - (columns ? gap : 0));
            // In columns the details take 40.8% of the available width in short landscape and
            // 30.7% otherwise; with 1000px available that is 307px for details and 693px for the
            // stage.
            float detailsFraction = landscape && host.getResources().getConfiguration().screenHeightDp <= 550 ? .408f : .307f;
            int detailsWidth = columns ? Math.round(available * detailsFraction)
                    : Math.max(1, available - bodyInset * 2);
            int stageWidth = columns ? Math.max(1, available - detailsWidth) : available;
            // The actions are measured first because their height limits how tall the stage can
            // be.
            actions.measure(exact(detailsWidth), atMost(height));
            int controlsHeight = actions.getMeasuredHeight(), hintHeight = 0;
            if (hint != null) {
                hint.measure(atMost(detailsWidth), atMost(height));
                hintHeight = hint.getMeasuredHeight() + dp(8);
                // In columns the hint is dropped when the height cannot hold the hint, the
                // controls and another 72dp.
                if (columns && height < hintHeight + controlsHeight + dp(72)) hintHeight = 0;
                hint.setVisibility(hintHeight > 0 ? VISIBLE : GONE);
            }
            // The 16:9 picture is clamped on phones; the 60dp transport sits below it.
            int picture = Math.round(stageWidth * 9f / 16f);
            // The stage cap is 41% of the screen height, kept between 200dp and 448dp; a screen
            // 800dp high gives 328dp.
            int screenHeight = dp(host.getResources().getConfiguration().screenHeightDp);
            int minimumStage = dp(200), preferredLimit = dp(448);
            int maximumStage = Math.max(minimumStage, Math.min(preferredLimit, Math.round(screenHeight * .41f)));
            // Only stacked layouts clamp the picture; a 340dp-wide stage gives 191dp, which is
            // raised to 200dp.
            if (!columns) picture = Math.min(Math.max(minimumStage, picture), maximumStage);
            int wantedStage = dp(60) + picture;
            // In columns the stage is kept within the slide height less the 2dp top offset. When
            // stacked it also leaves room for the controls, the hint and 58dp.
            int stageHeight = columns
                    ? Math.min(height - dp(2), wantedStage)
                    : Math.min(wantedStage, height - controlsHeight - hintHeight - dp(58));
            stageHeight = Math.max(1, stageHeight);
            // The player is measured only while it is still a child of this slide.
            if (player.getParent() == this) player.measure(exact(stageWidth), exact(stageHeight));
            // split is the bottom of the player, 2dp from the top plus the stage height, and
            // stacked layout starts the actions below it.
            split = dp(2) + stageHeight;
            details.getChildAt(0).setPaddingRelative(0, 0, 0, dp(4));
            int columnHeight = columns ? height : height - split;
            // The details get what is left of their column after the controls, the hint and 12dp
            // or 24dp of spacing. AT_MOST keeps short text short.
            int detailsHeight = columnHeight - controlsHeight - hintHeight - dp(columns ? 12 : 24);
            details.measure(exact(detailsWidth), atMost(Math.max(1, detailsHeight)));
            setMeasuredDimension(width, height);
        }

        /**
         * Negative sizes are raised to 0 before building a spec.
         */
        private int exact(int value) { return MeasureSpec.makeMeasureSpec(Math.max(0, value), MeasureSpec.EXACTLY); }
        private int atMost(int value) { return MeasureSpec.makeMeasureSpec(Math.max(0, value), MeasureSpec.AT_MOST); }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int playerWidth = player.getMeasuredWidth(), playerHeight = player.getMeasuredHeight();
            int detailsWidth = details.getMeasuredWidth(), detailsHeight = details.getMeasuredHeight();
            int detailsLeft = edge + bodyInset;
            if (columns) {
                // In right-to-left layouts the player moves to the right and the details to the left.
                int screenLeft = host.isRtl() ? getWidth() - edge - playerWidth : edge;
                // In columns the details start 4dp from the top and the actions start at 12dp plus
                // the details height, which leaves an 8dp gap between them.
                detailsLeft = host.isRtl() ? edge : edge + playerWidth + gap;
                if (player.getParent() == this) player.layout(screenLeft, dp(2), screenLeft + playerWidth, dp(2) + playerHeight);
                details.layout(detailsLeft, dp(4), detailsLeft + detailsWidth, dp(4) + detailsHeight);
                int actionsTop = dp(12) + detailsHeight;
                actions.layout(detailsLeft, actionsTop, detailsLeft + detailsWidth, actionsTop + actions.getMeasuredHeight());
            } else {
                // When stacked, the actions start 12dp below split and the details start 10dp
                // below the actions.
                if (player.getParent() == this) player.layout(edge, dp(2), edge + playerWidth, dp(2) + playerHeight);
                int actionsTop = split + dp(12);
                int detailTop = actionsTop + actions.getMeasuredHeight() + dp(10);
                actions.layout(detailsLeft, actionsTop, detailsLeft + detailsWidth, actionsTop + actions.getMeasuredHeight());
                details.layout(detailsLeft, detailTop, detailsLeft + detailsWidth, detailTop + detailsHeight);
            }
            // The hint is centred on the details column and its bottom sits 4dp above the bottom
            // of the slide.
            if (hint != null && hint.getVisibility() == VISIBLE) {
                int hintLeft = detailsLeft + (detailsWidth - hint.getMeasuredWidth()) / 2;
                int hintBottom = getHeight() - dp(4);
                hint.layout(hintLeft, hintBottom - hint.getMeasuredHeight(), hintLeft + hint.getMeasuredWidth(), hintBottom);
            }
        }

        @Override protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(MATCH, WRAP); }
    }

    /**
     * A row that adapts the like and comments labels and the watch width to the available space,
     * then measures as a normal LinearLayout. buildSlide always sets watch and like before the
     * first measure.
     */
    private final class ActionRow extends LinearLayout {
        Button watch, like, comments; String commentsLabel;
        ActionRow() { super(host); setGravity(Gravity.START | Gravity.CENTER_VERTICAL); setBaselineAligned(false); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec);
            // The tag set by likeState holds the count; until it is set the tag is not a String
            // and the "…" text stays.
            if (like.getTag() instanceof String count) {
                // The full text is "Like 12" or "Liked 12", depending on the selected state. It is
                // used only when the row is at least 368dp wide and the text fits within the like
                // button's maximum width less its compound padding; otherwise only the count is
                // shown.
                String text = count, full = (like.isSelected() ? tr("خوښ شو", "پسندیده شد", "Liked")
                        : tr("خوښول", "پسندیدن", "Like")) + " " + count;
                int padding = like.getMaxWidth() - like.getCompoundPaddingLeft() - like.getCompoundPaddingRight();
                if (available >= dp(368) && Math.ceil(Layout.getDesiredWidth(full, like.getPaint())) <= padding) text = full;
                // Setting the text only when it changes avoids requesting another layout from
                // inside measure.
                if (!text.contentEquals(like.getText())) like.setText(text);
            }
            // An UNSPECIFIED width lets each button report its natural width, which for like is
            // still limited by its maximum width.
            int exact = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // reserved includes the 6dp start margin that sits in front of each button after
            // watch.
            like.measure(exact, heightSpec); int reserved = like.getMeasuredWidth() + dp(6);
            if (comments != null) {
                // Narrow rows show the comments button as an icon only.
                float scale = getResources().getConfiguration().fontScale;
                // The threshold grows with the font scale; at scale 1.3 the label is dropped below
                // 385dp.
                boolean compact = available < dp(Math.round(296 * scale));
                String label = compact ? "" : commentsLabel;
                if (!label.contentEquals(comments.getText())) comments.setText(label);
                int horizontal = dp(compact ? 14 : 13);
                if (comments.getPaddingStart() != horizontal)
                    comments.setPaddingRelative(horizontal, dp(4), horizontal, dp(4));
                int iconGap = compact ? 0 : dp(5);
                if (comments.getCompoundDrawablePadding() != iconGap)
                    comments.setCompoundDrawablePadding(iconGap);
                comments.measure(exact, heightSpec);
                reserved += comments.getMeasuredWidth() + dp(6);
            }
            // The watch button takes whatever width the other buttons leave.
            int watchWidth = Math.max(dp(48), available - reserved);
            if (watch.getMaxWidth() != watchWidth) watch.setMaxWidth(watchWidth);
            // The normal measure runs after the new labels and maximum widths are in place.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private final class SwipeHint extends LinearLayout {
        /**
         * played makes the motion start at most once for each hint, including across later focus
         * changes.
         */
        final NativeNavIcon arrows; private boolean played; private ObjectAnimator motion;
        SwipeHint() {
            super(host); setGravity(Gravity.CENTER);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            arrows = new NativeNavIcon(host, "swipeUp", 0xffeccd86);
            addView(arrows, new LinearLayout.LayoutParams(dp(16), dp(21)));
            var cue = label(tr("پورته یې کش کړئ", "به بالا بکشید", "Swipe up"), 14, 0xffe7dcc6, false);
            oneLine(cue); addView(cue, margin(WRAP, WRAP, 6));
        }

        /**
         * Losing window focus hides the hint and stops the motion; after it has played once,
         * regaining focus only makes the hint visible again.
         */
        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            setAlpha(hasFocus ? 1f : 0f);
            if (hasFocus) startMotion(); else stopMotion();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (hasWindowFocus()) startMotion();
        }

        /**
         * played is set before the animator check, so when the system disables animation no motion
         * is attempted again.
         */
        private void startMotion() {
            if (played || getVisibility() != VISIBLE) return;
            played = true;
            // API 26 and later ask ValueAnimator directly; older versions read the global duration
            // scale and treat a missing value as 1.
            boolean systemAllowsMotion = Build.VERSION.SDK_INT >= 26
                    ? ValueAnimator.areAnimatorsEnabled()
                    : Settings.Global.getFloat(host.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
            if (!systemAllowsMotion) return;
            // One nudge, played three times in all.
            motion = ObjectAnimator.ofFloat(arrows, View.TRANSLATION_Y,
                    0f, -dp(4), 0f, 0f);
            // After a 360ms delay, three runs of 1450ms follow. The four keyframes split each run
            // into thirds: the arrows rise 4dp, come back, then rest.
            motion.setStartDelay(360); motion.setDuration(1450); motion.setRepeatCount(2);
            motion.start();
        }

        private void stopMotion() {
            // The translation is reset after cancelling, so a stopped nudge does not leave the
            // arrows raised.
            if (motion != null) { motion.cancel(); motion = null; }
            arrows.setTranslationY(0f);
        }

        @Override protected void onDetachedFromWindow() { stopMotion(); super.onDetachedFromWindow(); }
    }

    /**
     * Stores count in the tag for ActionRow, writes it as the text, and picks the colour and
     * filled or outline heart from active. The button's selected state, which controls the "Liked"
     * wording and the selected background, is left unchanged.
     */
    static void likeState(Button like, String count, boolean active) {
        int color = active ? 0xffead09a : 0xffe9ebea;
        like.setTag(count); like.setText(count); like.setTextColor(color);
        like.setCompoundDrawablesRelative(NativeNavIcon.drawable(like.getContext(),
                active ? "heartFilled" : "heart", color, 19), null, null, null);
    }

    // Shows the adjacent scene as a teaser plus previous/next paging buttons.
    private void showFooter(JSONObject item, int index, int total, IntConsumer page) {
        // The footer is rebuilt from scratch on every call, and a null item only hides it.
        footer.removeAllViews();
        footer.setVisibility(item == null ? GONE : VISIBLE);
        if (item == null) return;
        var divider = new View(host); divider.setBackgroundColor(0x18d9e3e2);
        footer.addView(divider, new LinearLayout.LayoutParams(MATCH, dp(1)));
        var bar = row(); int side = edge(); bar.setPaddingRelative(side, dp(5), side, dp(8));
        footer.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        var target = row(); target.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); target.setMinimumHeight(dp(48));
        // On the last item the teaser points back with direction -1, and everywhere else it points
        // forward; at index 9 of total 10 it reads as the previous one.
        String intent = index == total - 1 ? tr("مخکینۍ ویډیو", "ویدیوی قبلی", "Previous short")
                : tr("ورپسې", "بعدی", "Up next");
        target.setContentDescription(intent + " · " + title(item)); target.setFocusable(true);
        target.setBackground(background(Color.TRANSPARENT, Color.TRANSPARENT, 5));
        int direction = index == total - 1 ? -1 : 1;
        target.setOnClickListener(view -> page.accept(direction));
        LinearLayout.LayoutParams targetLayout = new LinearLayout.LayoutParams(0, WRAP, 1);
        targetLayout.setMarginEnd(dp(12)); bar.addView(target, targetLayout);
        var image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(shape(0xff17212a, 0, 7)); image.setClipToOutline(true);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // On screens at most 640dp high the thumbnail is 53 by round(53 × 10 / 16) = 33dp; taller
        // screens use 61 by 38dp.
        int smallestHeight = host.getResources().getConfiguration().screenHeightDp;
        int landscapeWidth, landscapeHeight;
        if (smallestHeight <= 640) {
            landscapeWidth = 53; landscapeHeight = Math.round(landscapeWidth * 10f / 16f);
        } else { landscapeWidth = 61; landscapeHeight = 38; }
        target.addView(image, new LinearLayout.LayoutParams(dp(landscapeWidth), dp(landscapeHeight)));
        String source = NativeTitles.text(item, "image"); if (source.isEmpty()) source = NativeTitles.text(item, "portrait");
        host.artwork(image, source);
        var captions = column(); target.addView(captions, margin(WRAP, WRAP, 9));
        var kind = label(intent, 13, GOLD, false); oneLine(kind); captions.addView(kind);
        var next = label(title(item), 15, PAPER, true); oneLine(next); captions.addView(next);
        var nav = row(); nav.setBackground(shape(0xff141d23, 0x22e3ddcf, 26));
        nav.setClipToOutline(true); bar.addView(nav, new LinearLayout.LayoutParams(WRAP, WRAP));
        // Previous is enabled when index > 0 and next when index + 1 < total, so both are dimmed
        // when total is 1.
        nav.addView(pageButton(false, index > 0, page), new LinearLayout.LayoutParams(dp(48), dp(48)));
        var divide = new View(host); divide.setBackgroundColor(0x18ffffff);
        nav.addView(divide, new LinearLayout.LayoutParams(dp(1), dp(28)));
        nav.addView(pageButton(true, index + 1 < total, page), new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Paging here is vertical, so forward uses the down icon and sends +1. A disabled button is
     * drawn at 32% alpha.
     */
    private ImageButton pageButton(boolean forward, boolean enabled, IntConsumer page) {
        var button = new ImageButton(host, null, android.R.attr.borderlessButtonStyle);
        button.setImageDrawable(NativeNavIcon.drawable(host, forward ? "down" : "up", PAPER, 17));
        button.setScaleType(ImageView.ScaleType.CENTER); button.setBackground(background(Color.TRANSPARENT, Color.TRANSPARENT, 24));
        button.setContentDescription(forward ? tr("بله صحنه", "صحنه\u0654 بعدی", "Next scene") : tr("مخکینۍ صحنه", "صحنه\u0654 قبلی", "Previous scene"));
        button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .32f);
        button.setOnClickListener(view -> page.accept(forward ? 1 : -1));
        return button;
    }

    /**
     * Empties the pager and adds the status column back into it, then hides the footer and counter
     * until the next show.
     */
    void showStatus() {
        middle.clear();
        middle.addView(status, new FrameLayout.LayoutParams(MATCH, MATCH));
        footer.setVisibility(GONE); counter.setVisibility(GONE);
    }

    /**
     * The English title is used only in "en", and only when it is not empty.
     */
    private String title(JSONObject item) {
        String english = NativeTitles.text(item, "englishTitle");
        return "en".equals(host.language()) && !english.isEmpty() ? english : NativeTitles.text(item, "title");
    }

    /**
     * In portrait, 400dp gives round(28.6) = 29sp; in landscape, 900dp gives round(31.5) = 32sp,
     * within the 25 to 43 range.
     */
    private int titleSize() {
        var metrics = getResources().getConfiguration();
        // Title size follows the window width, bounded per orientation.
        if (metrics.orientation == Configuration.ORIENTATION_LANDSCAPE)
            return Math.max(25, Math.min(43, Math.round(metrics.screenWidthDp * .035f)));
        return Math.max(29, Math.min(48, Math.round(metrics.screenWidthDp * .0715f)));
    }

    private int dp(int value) { return host.dp(value); }
    /**
     * There are three tiers: short landscape, windows at most 900dp wide, and wider windows. 400dp
     * gives a 15dp edge and 1200dp gives 60dp.
     */
    private int edge() {
        var metrics = getResources().getConfiguration();
        if (metrics.orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.screenHeightDp <= 550)
            return dp(Math.max(16, Math.min(40, Math.round(metrics.screenWidthDp * .03f))));
        if (metrics.screenWidthDp <= 900) return dp(Math.max(14, Math.min(24, Math.round(metrics.screenWidthDp * .038f))));
        return dp(Math.max(24, Math.min(88, Math.round(metrics.screenWidthDp * .05f))));
    }
    private String tr(String ps, String fa, String en) { return host.tr(ps, fa, en); }
    /**
     * Grouping is turned off so a year such as 2019 prints without a separator, but still in the
     * numerals of the current language.
     */
    private String number(int value) {
        var format = NumberFormat.getIntegerInstance(Locale.forLanguageTag(host.language()));
        format.setGroupingUsed(false); return format.format(value);
    }
    private LinearLayout row() { var value = new LinearLayout(host); value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); return value; }
    private LinearLayout column() { var value = new LinearLayout(host); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView value = new TextView(host); value.setText(text); value.setTextSize(sp); value.setTextColor(color); value.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); NativeStyle.type(value, bold); return value;
    }
    private void oneLine(TextView label) { label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); }
    /**
     * The stroke is 1dp unless it is transparent, in which case no width is given.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        return NativeStyle.surface(fill, stroke, dp(radius), stroke == Color.TRANSPARENT ? 0 : dp(1));
    }
    private GradientDrawable gradient(GradientDrawable.Orientation orientation, int first, int last, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable(orientation, new int[]{first, last});
        value.setCornerRadius(dp(radius)); value.setStroke(dp(1), stroke); return value;
    }
    private RippleDrawable background(int fill, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x30e7c786),
                shape(fill, stroke, radius), null);
    }

    /**
     * A GOLD fill selects the wider 14dp padding and bold type; every chip keeps a 48dp minimum in
     * both directions.
     */
    private Button chip(String text, int color, int fill, int stroke, int radius) {
        Button value = new Button(host, null, android.R.attr.borderlessButtonStyle);
        value.setAllCaps(false); value.setText(text); value.setTextSize(15); value.setTextColor(color);
        value.setLetterSpacing(0f); value.setMinWidth(dp(48)); value.setMinimumWidth(dp(48));
        value.setMinHeight(dp(48)); value.setMinimumHeight(dp(48));
        value.setPaddingRelative(dp(fill == GOLD ? 14 : 9), dp(4), dp(fill == GOLD ? 14 : 9), dp(4));
        value.setBackground(background(fill, stroke, radius)); NativeStyle.type(value, fill == GOLD); return value;
    }

    /**
     * The icon gap drops to 0 when the button has no text.
     */
    private void icon(Button button, String name, int color, int size) {
        button.setCompoundDrawablesRelative(NativeNavIcon.drawable(host, name, color, size), null, null, null);
        button.setCompoundDrawablePadding(button.getText().length() == 0 ? 0 : dp(5));
    }

    private LinearLayout.LayoutParams margin(int width, int height, int start) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(width, height);
        value.setMarginStart(dp(start)); return value;
    }

    private LinearLayout.LayoutParams top(int width, int height, int value) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        result.topMargin = dp(value); return result;
    }

    /**
     * Expanded means at least 981dp wide, or wider than tall, under 500dp high and at least 550dp
     * wide; 800 by 400dp qualifies. The heading changes are made before super.onMeasure, so this
     * pass already uses them. The purpose line is hidden when the window is both narrow and short.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        boolean expanded = width >= dp(981) || (width > height && height < dp(500) && width >= dp(550));
        home.setVisibility(expanded ? VISIBLE : GONE);
        int side = edge();
        heading.setPaddingRelative(side, dp(expanded ? 4 : 10), side, dp(expanded ? 4 : 8));
        purpose.setVisibility(width < dp(550) && height < dp(420) ? GONE : VISIBLE);
        super.onMeasure(widthSpec, heightSpec);
    }
}
