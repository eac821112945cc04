/*
 * Builds the on-video overlay for a clip player: a centered start badge, a loading indicator, an
 * error panel with a retry button, a bottom bar with play, ten-second jump, seek, clock, sound and
 * fullscreen controls, and a corner audio-and-subtitles button. Each control only forwards taps to
 * the callbacks passed in; the class never touches the player itself. The player side reports back
 * through state(), which sets visibility and enabled flags from seven booleans, and through
 * progress(), which moves the seek bar and clock unless the user is dragging. Labels come from
 * host.tr in three languages, and sizes come from host.dp.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.IntConsumer;

final class NativeClipControls extends FrameLayout {
    /**
     * PAPER colors text and plain icons. GOLD fills the accent play button and tints the badge
     * name and its spinner.
     */
    private static final int PAPER = 0xffecedeb, GOLD = 0xffe9cb8d;
    /**
     * Height of the bottom bar in dp. The error panel and the divider line are placed from it, and
     * centeredOnVideo's 30dp margin is half of it.
     */
    static final int BAR_DP = 60;
    private final NativeHomeActivity host;
    private final ImageButton play, backTen, forwardTen, sound, full, tracks;
    final SeekBar seek;
    private final TextView clock, tapHint, startLabel;
    private final LinearLayout notice, startBadge;
    /**
     * Package-visible and visible by default; no method in this class changes its visibility.
     */
    final LinearLayout loading;
    /**
     * Two formats are needed because seconds must pad to two digits while minutes must not.
     * Grouping is off on both, so a long clip shows 125 minutes without a separator.
     */
    private final NumberFormat minutes, seconds;
    private final String playLabel, resumeLabel;
    /**
     * Last whole-second values drawn by time(); the starting value of -1 makes the first call
     * always render. clockSeconds also picks between the Play and Resume labels in state().
     */
    private int clockSeconds = -1, durationSeconds = -1;
    /**
     * True between the start and end of a touch drag. progress() ignores player updates meanwhile,
     * so the thumb does not jump back under the finger.
     */
    private boolean dragging;

    NativeClipControls(NativeHomeActivity host, boolean youtube, int durationMs,
                       Runnable playPause, Runnable volume, Runnable fullscreen,
                       IntConsumer seekTo, Runnable showTracks) {
        super(host);
        this.host = host;
        // The host's language tag sets the locale used to format the clock's numbers.
        Locale locale = Locale.forLanguageTag(host.language());
        minutes = NumberFormat.getIntegerInstance(locale);
        seconds = NumberFormat.getIntegerInstance(locale);
        minutes.setGroupingUsed(false);
        seconds.setMinimumIntegerDigits(2);
        seconds.setGroupingUsed(false);
        playLabel = host.tr("پیل کړئ", "پخش", "Play");
        resumeLabel = host.tr("دوام ورکړئ", "ادامه", "Resume");
        String loadingLabel = host.tr("لنډه ویډیو چمتو کېږي…", "در حال بارگیری…", "Loading…");

        startLabel = text(playLabel, 11);
        startBadge = brandBadge(startLabel, false);
        addView(startBadge, centeredOnVideo(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // YouTube clips get the branded badge with a spinner; other clips get the plain loading
        // pill.
        loading = youtube ? brandBadge(text(loadingLabel, 11), true) : loadingPill();
        addView(loading, centeredOnVideo(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        notice = new LinearLayout(host);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setBackgroundColor(0xff0c1116);
        TextView error = text(host.tr("دا صحنه ونه چلېده.", "این صحنه پخش نشد.",
                "This scene couldn’t play."), 16);
        error.setGravity(Gravity.CENTER);
        notice.addView(error);
        Button again = new Button(host, null, android.R.attr.borderlessButtonStyle);
        again.setAllCaps(false);
        again.setTextColor(PAPER);
        again.setTextSize(15);
        again.setText(host.tr("بیا هڅه", "تلاش دوباره", "Try again"));
        NativeStyle.type(again, true);
        again.setContentDescription(host.tr("صحنه بیا پورته کړئ",
                "بارگیری دوباره\u0654 صحنه", "Retry scene"));
        again.setPadding(dp(18), 0, dp(18), 0);
        again.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35ffffff),
                NativeStyle.surface(0xff11191f, 0x38ffffff, dp(99), dp(1)), null));
        // Retry runs the same callback as the play button.
        again.setOnClickListener(v -> playPause.run());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
        retryParams.topMargin = dp(8);
        notice.addView(again, retryParams);
        LayoutParams noticeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The panel stops at the top of the bar, so the controls stay visible and usable over an
        // error.
        noticeParams.bottomMargin = dp(BAR_DP);
        addView(notice, noticeParams);

        LinearLayout controls = new LinearLayout(host);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0xff10171d);
        controls.setPaddingRelative(dp(3), 0, dp(3), 0);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, dp(BAR_DP), Gravity.BOTTOM));
        View rule = new View(host);
        rule.setBackgroundColor(0x17ffffff);
        LayoutParams ruleParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1), Gravity.BOTTOM);
        // A 1dp line with a bottom margin of BAR_DP - 1 lands on the top row of the bar. It is
        // added after the bar so it draws over it.
        ruleParams.bottomMargin = dp(BAR_DP - 1);
        addView(rule, ruleParams);

        play = icon(playPause, true);
        // Jumps are computed from the seek bar's progress, not from the player. Back clamps at
        // zero, so from 4,000 ms it seeks to 0.
        backTen = icon(() -> seekTo.accept(Math.max(0, seekPosition() - 10_000)), false);
        backTen.setImageDrawable(NativePlayback
                .jumpIcon(false, dp(21)));
        backTen.setContentDescription(host.tr("لس ثانیې شاته", "ده ثانیه عقب", "Back ten seconds"));
        // Forward clamps to the seek bar's max, which only works if that max is kept in the same
        // milliseconds as the progress.
        forwardTen = icon(() -> seekTo.accept(Math.min(seekLimit(),
                seekPosition() + 10_000)), false);
        forwardTen.setImageDrawable(NativePlayback
                .jumpIcon(true, dp(21)));
        forwardTen.setContentDescription(host.tr("لس ثانیې مخکې", "ده ثانیه جلو",
                "Forward ten seconds"));
        for (ImageButton button : new ImageButton[]{play, backTen, forwardTen})
            controls.addView(button, buttonSize());

        FrameLayout time = new FrameLayout(host);
        // Zero width with weight 1 gives the time area all bar width left after the 48dp buttons.
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        timeParams.setMarginStart(dp(2));
        timeParams.setMarginEnd(dp(2));
        controls.addView(time, timeParams);
        seek = new SeekBar(host);
        // Forced left-to-right so progress fills from the left in right-to-left languages too.
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setProgressTintList(ColorStateList.valueOf(0xffe7c181));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x40dce4e4));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(dp(9), dp(9));
        thumb.setColor(0xfff5d697);
        seek.setThumb(thumb);
        seek.setSplitTrack(false);
        // The 20dp top padding pushes the track below the clock, which overlays the top 29dp of
        // the same frame.
        seek.setPadding(dp(5), dp(20), dp(5), 0);
        seek.setContentDescription(host.tr("په صحنه کې وخت وټاکئ",
                "انتخاب زمان صحنه", "Seek within scene"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar sb) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                dragging = false;
                seekTo.accept(sb.getProgress());
            }
            // Programmatic changes from progress() are skipped because that path redraws the clock
            // itself. User changes made outside a touch drag, such as keyboard or accessibility
            // adjustments, seek at once. The clock is redrawn from the new value and the bar's
            // max.
            @Override public void onProgressChanged(SeekBar sb, int p, boolean byUser) {
                if (!byUser) return;
                time(p, sb.getMax());
                // While dragging, the seek is committed on release.
                if (!dragging) seekTo.accept(p);
            }
        });
        time.addView(seek, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        clock = text("", 12);
        clock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Left-to-right direction keeps "elapsed / total" in order inside right-to-left text.
        clock.setTextDirection(View.TEXT_DIRECTION_LTR);
        clock.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        clock.setSingleLine(true);
        clock.setEllipsize(TextUtils.TruncateAt.END);
        clock.setPaddingRelative(dp(3), 0, dp(3), 0);
        time.addView(clock, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(29), Gravity.TOP));
        tapHint = text(host.tr("پر ویډیو ټک وکړئ.", "روی ویدیو بزنید.",
                "Tap the video to start."), 13);
        tapHint.setTextColor(0xfff0d7a4);
        tapHint.setGravity(Gravity.CENTER);
        // A polite live region makes screen readers announce the hint when preview shows it.
        tapHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        time.addView(tapHint, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        sound = icon(volume, false);
        full = icon(fullscreen, false);
        controls.addView(sound, buttonSize());
        controls.addView(full, buttonSize());

        tracks = icon(showTracks, false);
        // Clears the PAPER tint that icon() set, so the settings icon keeps its own colors.
        tracks.setImageTintList(null);
        tracks.setImageDrawable(NativePlayback.settingsIcon(dp(23)));
        tracks.setContentDescription(host.tr("غږ او فرعي لیکنې", "صدا و زیرنویس", "Audio and subtitles"));
        tracks.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40ffffff),
                new InsetDrawable(NativeStyle.surface(0xeb12191d, 0x66c7a86b, dp(12), dp(1)), dp(5)), null));
        // Sits on the root frame at the top end corner, outside the bar, and stays hidden until
        // showTracks(true).
        addView(tracks, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
        showTracks(false);
        // Draws an initial 0:00 clock against the full duration. It also sets clockSeconds to 0,
        // so the start badge reads Play rather than Resume.
        time(0, durationMs);
    }

    /**
     * Builds the rounded branded card used for the start prompt and for YouTube loading. pending
     * swaps the play glyph beside the label for a spinner. The card is forced left-to-right and
     * hidden from accessibility services along with its children.
     */
    private LinearLayout brandBadge(TextView label, boolean pending) {
        LinearLayout badge = new LinearLayout(host);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), dp(6), dp(10), dp(6));
        badge.setMinimumWidth(dp(132));
        badge.setMinimumHeight(dp(66));
        GradientDrawable skin = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff26323a, 0xff101b22});
        skin.setCornerRadius(dp(17));
        skin.setStroke(dp(1), 0x9ce8c974);
        badge.setBackground(skin);
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ImageView mark = new ImageView(host);
        NativeStyle.brandMark(mark);
        badge.addView(mark, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout text = new LinearLayout(host);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLayout =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A left margin is enough here because the badge is forced left-to-right.
        textLayout.leftMargin = dp(9);
        badge.addView(text, textLayout);

        TextView name = text("YAMA", 13);
        NativeStyle.type(name, true);
        name.setTextColor(GOLD);
        name.setLetterSpacing(.13f);
        text.addView(name);

        LinearLayout status = new LinearLayout(host);
        status.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(status);

        if (pending) {
            ProgressBar progress = new ProgressBar(host);
            progress.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
            status.addView(progress, new LinearLayout.LayoutParams(dp(11), dp(11)));
        } else {
            ImageView icon = new ImageView(host);
            icon.setImageResource(androidx.media3.ui.R.drawable.exo_icon_play);
            icon.setColorFilter(PAPER);
            status.addView(icon, new LinearLayout.LayoutParams(dp(10), dp(10)));
        }
        label.setPadding(dp(4), 0, 0, 0);
        status.addView(label);
        return badge;
    }

    private LinearLayout loadingPill() {
        LinearLayout box = new LinearLayout(host);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(16), dp(9), dp(16), dp(9));
        box.setBackground(NativeStyle.surface(0xeb0b1017, 0x36ffffff, dp(99), dp(1)));
        ProgressBar spinner = new ProgressBar(host);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffe7c181));
        box.addView(spinner, new LinearLayout.LayoutParams(dp(16), dp(16)));
        TextView label = text(host.tr("صحنه چمتو کېږي…", "در حال بارگیری صحنه…",
                "Loading scene…"), 14);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        gap.setMarginStart(dp(10));
        box.addView(label, gap);
        return box;
    }

    /**
     * In a FrameLayout, a centered child moves up by its bottom margin. A 30dp margin, half the
     * bar, centers the child in the video area above the bar. For a 300dp overlay, that area spans
     * 0 to 240dp with its middle at 120dp, and the child's center moves from 150 to 120dp.
     */
    private FrameLayout.LayoutParams centeredOnVideo(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        params.bottomMargin = dp(30);
        return params;
    }

    private int dp(int value) { return host.dp(value); }

    private TextView text(String value, int size) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextColor(PAPER);
        view.setTextSize(size);
        NativeStyle.type(view, false);
        return view;
    }

    private LinearLayout.LayoutParams buttonSize() {
        return new LinearLayout.LayoutParams(dp(48), dp(48));
    }

    /**
     * The accent variant has a gold face with a faint ring and a dark glyph; the plain variant has
     * a transparent face and a PAPER glyph. Face and ripple mask share the same 6dp inset, so the
     * ripple stays inside the circle. In a 48dp slot, the 13dp padding leaves a 22dp glyph.
     */
    private ImageButton icon(Runnable action, boolean accent) {
        ImageButton button = new ImageButton(host, null, android.R.attr.borderlessButtonStyle);
        int inset = dp(6);
        GradientDrawable face = NativeStyle.surface(accent ? GOLD : 0,
                accent ? 0x33ffffff : 0, dp(99), accent ? dp(1) : 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x38ffffff),
                new InsetDrawable(face, inset), new InsetDrawable(
                NativeStyle.surface(0xffffffff, 0, dp(99), 0), inset)));
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageTintList(ColorStateList.valueOf(accent ? 0xff16191a : PAPER));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Jump targets read these values, so they are only as current as the last progress() call or
     * user move.
     */
    private int seekPosition() { return seek.getProgress(); }
    private int seekLimit() { return seek.getMax(); }

    void showTracks(boolean available) {
        tracks.setVisibility(available ? VISIBLE : GONE);
    }

    void state(boolean needsTap, boolean preview, boolean error, boolean ready,
               boolean playing, boolean muted, boolean fullscreen) {
        notice.setVisibility(error ? VISIBLE : GONE);
        // The badge shows only with no error, no preview and nothing playing, and when either a
        // tap is needed or the clip is ready. For example, needsTap with ready false still shows
        // it.
        startBadge.setVisibility(!error && !preview && !playing
                && (needsTap || ready) ? VISIBLE : GONE);
        // Resume appears once the clock has reached at least one whole second.
        startLabel.setText(clockSeconds > 0 ? resumeLabel : playLabel);
        tapHint.setVisibility(preview ? VISIBLE : GONE);
        clock.setVisibility(preview ? GONE : VISIBLE);
        seek.setVisibility(preview ? INVISIBLE : VISIBLE);
        backTen.setVisibility(preview ? GONE : VISIBLE);
        forwardTen.setVisibility(preview ? GONE : VISIBLE);

        // Pause shows only while playing without an error and when ready or in preview. Playing
        // while not yet ready still shows Play.
        boolean showPause = playing && (ready || preview) && !error;
        play.setImageResource(showPause
                ? androidx.media3.ui.R.drawable.exo_icon_pause
                : androidx.media3.ui.R.drawable.exo_icon_play);
        play.setContentDescription(showPause ? host.tr("تم کړئ", "مکث", "Pause") : playLabel);
        sound.setImageResource(muted ? R.drawable.native_scene_muted
                : R.drawable.native_scene_sound);
        // Descriptions name the action, so a muted player reads Unmute.
        sound.setContentDescription(host.tr(muted ? "غږ چالان" : "بې غږه",
                muted ? "با صدا" : "بی\u200cصدا", muted ? "Unmute" : "Mute"));
        full.setImageResource(fullscreen ? androidx.media3.ui.R.drawable.exo_icon_fullscreen_exit
                : androidx.media3.ui.R.drawable.exo_icon_fullscreen_enter);
        full.setContentDescription(fullscreen ? host.tr("بشپړه پرده بنده کړئ",
                "خروج از تمام\u200cصفحه", "Exit fullscreen")
                : host.tr("بشپړه پرده", "تمام\u200cصفحه", "Fullscreen"));

        // Seek and jumps need a ready, error-free, non-preview player. Play also works while a tap
        // is needed or in preview. Sound needs only ready and no error. Fullscreen and tracks are
        // never disabled here.
        setAvailable(seek, ready && !error && !preview);
        setAvailable(play, !error && (ready || needsTap || preview));
        setAvailable(backTen, ready && !error && !preview);
        setAvailable(forwardTen, ready && !error && !preview);
        setAvailable(sound, ready && !error);
    }

    private static void setAvailable(View view, boolean available) {
        view.setEnabled(available);
        // Disabled controls keep their place and are dimmed to 45% opacity.
        view.setAlpha(available ? 1f : .45f);
    }

    /**
     * Both values are milliseconds. During a drag the whole update is dropped, so neither the
     * thumb nor the clock moves.
     */
    void progress(int position, int duration) {
        if (dragging) return;
        seek.setProgress(position);
        time(position, duration);
    }

    /**
     * Works in whole seconds and returns early when neither value changed, so ticks within the
     * same second do not rebuild the text. For 65,400 ms of 180,000 ms it stores 65 and 180 and
     * shows 1:05 / 3:00.
     */
    private void time(int positionMs, int durationMs) {
        int current = positionMs / 1000;
        int total = durationMs / 1000;
        if (current == clockSeconds && total == durationSeconds) return;
        clockSeconds = current;
        durationSeconds = total;
        String elapsed = stamp(current);
        SpannableString value = new SpannableString(elapsed + " / " + stamp(total));
        // The total is drawn in a dimmer color than the elapsed time.
        value.setSpan(new ForegroundColorSpan(0xffb0b9bf), elapsed.length(), value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        clock.setText(value);
    }

    /**
     * Minutes have no upper bound, so 3,725 seconds prints as 62:05.
     */
    private String stamp(int totalSeconds) {
        return minutes.format(totalSeconds / 60) + ":" + seconds.format(totalSeconds % 60);
    }
}
