/*
 * Shows one of two prompts over the player, chosen by the current chapter cue: a skip-intro button
 * or an up-next card for the following episode. `render` records the cue, toggles which prompt is
 * visible and fills the card from the next-episode JSON. `place` then positions the visible prompt
 * beside the player controls. Layout-change listeners call `place` again whenever the overlay,
 * header, footer or quality view change bounds. Taps are handed to the `skip`, `next` and
 * `dismiss` callbacks, and the overlay never hides itself; visibility changes only through
 * `render`.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeChapterOverlay extends FrameLayout {
    /** `place` also writes it as the intro button's width. */
    private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final NativeHomeActivity host;
    private final JSONObject movie;
    private final View chrome;
    private final View header;
    private final View footer;
    private final View transport;
    private final View quality;
    private final Button intro;
    private final LinearLayout card;
    private final LinearLayout play;
    private final ImageView art;
    private final TextView identity;
    private final TextView action;
    /**
     * Last cue passed to `render`. `place` reads it to pick the surface to move, and does nothing
     * while it is `NONE`.
     */
    private NativePlayerChapters.Cue cue = NativePlayerChapters.Cue.NONE;
    /**
     * Episode object currently shown in the card. It is compared by reference, so a repeated
     * `render` with the same object skips rebinding text and artwork, while an equal but different
     * object is bound again.
     */
    private JSONObject bound;

    NativeChapterOverlay(
        NativeHomeActivity host,
        JSONObject movie,
        View chrome,
        View header,
        View footer,
        View transport,
        View quality,
        Runnable skip,
        Runnable next,
        Runnable dismiss
    ) {
        super(host);
        this.host = host;
        this.movie = movie;
        this.chrome = chrome;
        this.header = header;
        this.footer = footer;
        this.transport = transport;
        this.quality = quality;

        intro = new Button(host, null, android.R.attr.borderlessButtonStyle);
        intro.setAllCaps(false);
        intro.setText(host.tr("\u0633\u0631\u06cc\u0632\u0647 \u062a\u06d0\u0631\u0647 \u06a9\u0693\u0626", "رد کردن مقدمه", "Skip intro"));
        intro.setTextSize(15);
        intro.setTextColor(0xFFF0D99C);
        NativeStyle.type(intro, true);
        // `setMinHeight` is the TextView minimum and `setMinimumHeight` the View minimum; both are
        // set so the button is at least 44dp tall.
        intro.setMinHeight(dp(44));
        intro.setMinimumHeight(dp(44));
        intro.setPadding(dp(13), 0, dp(13), 0);
        intro.setBackground(background(0xED0C151B, 0x88E3C785, 8));
        intro.setOnClickListener(view -> skip.run());
        addView(intro, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        card = new LinearLayout(host);
        // Mirrors the card to the host's reading direction, so the close button sits at the end
        // side.
        card.setLayoutDirection(host.isRtl()
            ? android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(6), dp(3), dp(4), dp(3));
        card.setBackground(NativeStyle.surface(0xF50C151B, 0x66E3C785, dp(12), dp(1)));

        play = new LinearLayout(host);
        play.setGravity(Gravity.CENTER_VERTICAL);
        play.setMinimumHeight(dp(44));
        play.setFocusable(true);
        play.setOnClickListener(view -> next.run());
        // Transparent fill and stroke, so only the ripple shows when pressed.
        play.setBackground(background(0x0010191F, 0x00000000, 8));
        // Width 0 with weight 1 lets the play area take everything left after the fixed 44dp close
        // button.
        card.addView(play, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        art = new ImageView(host);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        art.setClipToOutline(true);
        art.setBackground(NativeStyle.surface(0xFF25323A, 0, dp(6), 0));
        // 68×44dp thumbnail; `place` hides it when the card is narrower than 262dp.
        play.addView(art, dp(68), dp(44));

        LinearLayout copy = new LinearLayout(host);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPaddingRelative(dp(6), 0, dp(4), 0);
        play.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Labels are hidden from accessibility; `render` gives `play` one combined content
        // description instead.
        copy.addView(label("\u25b6  " + host.tr("\u0648\u0631\u067e\u0633\u06d0", "قسمت بعدی", "Up next"), 12, 0xFFE7C786, true));
        identity = label("", 14, 0xFFFAF6ED, true);
        identity.setSingleLine();
        identity.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(identity);
        action = label(host.tr("بله برخه وګورئ", "تماشای قسمت بعدی", "Watch next episode"), 14, 0xFF11191D, true);
        action.setBackground(NativeStyle.surface(0xFFEAD091, 0, dp(5), 0));
        action.setPadding(dp(7), dp(3), dp(7), dp(3));
        copy.addView(action, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        Button close = new Button(host, null, android.R.attr.borderlessButtonStyle);
        close.setText("\u00D7");
        close.setTextSize(24);
        close.setTextColor(0xFFF2E8D5);
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription(host.tr("د بلې برخې وړاندیز پټ کړئ", "بستن پیشنهاد قسمت بعدی", "Dismiss next episode"));
        close.setOnClickListener(view -> dismiss.run());
        card.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        addView(card, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Starts with both prompts gone; with `NONE`, `place` returns at once.
        render(NativePlayerChapters.Cue.NONE, null);

        // One listener shared by all four views, so any resize or header/footer change re-runs the
        // placement.
        OnLayoutChangeListener align = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place();
        addOnLayoutChangeListener(align);
        quality.addOnLayoutChangeListener(align);
        header.addOnLayoutChangeListener(align);
        footer.addOnLayoutChangeListener(align);
    }

    /**
     * Binding happens only for `NEXT` with a new non-null episode; a null `next` keeps the
     * previous binding. Season and episode default to 1. For example, season 2, episode 5 with
     * title "Pilot" gives "Season 2 · Episode 5 · Pilot" in the English variant, or just the code
     * when the title is empty.
     */
    void render(NativePlayerChapters.Cue active, JSONObject next) {
        cue = active;
        intro.setVisibility(cue == NativePlayerChapters.Cue.INTRO ? View.VISIBLE : View.GONE);
        card.setVisibility(cue == NativePlayerChapters.Cue.NEXT ? View.VISIBLE : View.GONE);
        if (cue == NativePlayerChapters.Cue.NEXT && next != null && next != bound) {
            bound = next;
            String season = NativeEpisodeFinder.number(host, next.optInt("seasonNumber", 1));
            String number = NativeEpisodeFinder.number(host, next.optInt("episodeNumber", 1));
            String code = host.tr("پړاو " + season + " · برخه " + number,
                "فصل " + season + " · قسمت " + number, "Season " + season + " · Episode " + number);
            String title = NativeTitles.localized(next, "title", host.language());
            String label = title.isEmpty() ? code : code + " · " + title;
            identity.setText(label);
            NativeStyle.type(identity, true);
            play.setContentDescription(action.getText() + " · " + label);
            String image = NativeTitles.text(next, "image");
            // Falls back to the movie's own image when the episode has none.
            host.artwork(art, image.isEmpty() ? NativeTitles.text(movie, "image") : image);
        }
        // Called even when nothing was rebound, because a cue change alone switches which surface
        // must be positioned.
        place();
    }

    void place() {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the width and height are 0, so this waits for the layout
        // listener to call again.
        if (cue == NativePlayerChapters.Cue.NONE || width <= 0 || height <= 0) return;
        View surface = cue == NativePlayerChapters.Cue.NEXT ? card : intro;
        boolean visible = chrome.getVisibility() == View.VISIBLE;
        int margin = dp(12);
        // With the controls shown on a small screen, the prompt moves beside the header or the transport.
        boolean landscape = visible && (height < dp(280) || (width < dp(780) && height < dp(520)));
        // The up-next card is capped at 370dp and at the width minus both side margins; the intro
        // button wraps its text. A 320dp-wide overlay gives 320 − 24 = 296dp.
        int desiredWidth = cue == NativePlayerChapters.Cue.NEXT
            ? Math.min(dp(370), width - margin * 2) : WRAP_CONTENT;
        int gravity;
        int top = 0;
        // While the controls are shown, the prompt clears the footer plus 8dp; otherwise it keeps
        // the 12dp margin.
        int bottom = visible ? footer.getHeight() + dp(8) : margin;
        if (landscape) {
            // Header bottom in the overlay's coordinates, floored at 0 when the header lies above
            // the overlay.
            int occupiedTop = Math.max(0, header.getBottom() - getTop());
            // Top edge of the transport when it is vertically centred. With a height of 360dp and
            // a transport of 120dp this is 120dp; a header ending at 50dp leaves a 70dp gap, which
            // is enough for the top placement below.
            int center = (height - transport.getHeight()) / 2;
            int gap = center - occupiedTop;
            if (gap >= dp(54)) {
                gravity = Gravity.TOP | Gravity.RIGHT;
                top = occupiedTop + dp(4);
                bottom = 0;
                if (cue == NativePlayerChapters.Cue.NEXT) {
                    // Leaves room for the quality view and three margins, never narrower than
                    // 104dp.
                    desiredWidth = Math.min(desiredWidth,
                        Math.max(dp(104), width - quality.getWidth() - margin * 3));
                }
            } else {
                // No room under the header, so the prompt sits vertically centred at the right,
                // beside the transport.
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                bottom = 0;
                if (cue == NativePlayerChapters.Cue.NEXT) {
                    // Half the space outside the transport minus a margin. For a 700dp width and a
                    // 400dp transport this is 150 − 12 = 138dp.
                    desiredWidth = Math.min(desiredWidth,
                        Math.max(dp(104), (width - transport.getWidth()) / 2 - margin));
                }
            }
        } else {
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        if (cue == NativePlayerChapters.Cue.NEXT) {
            // The thumbnail needs at least 262dp; the compact layout also drops the "watch next"
            // chip to save height.
            art.setVisibility(desiredWidth >= dp(262) ? View.VISIBLE : View.GONE);
            action.setVisibility(landscape ? View.GONE : View.VISIBLE);
        }
        // A bottom margin applies only when the prompt is anchored to the bottom.
        if (gravity != (Gravity.BOTTOM | Gravity.RIGHT)) bottom = 0;
        FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // `setLayoutParams` requests a new layout, which fires this overlay's layout listener and
        // calls `place` again. Writing only on a change stops that from repeating forever.
        if (parameters.width != desiredWidth || parameters.gravity != gravity
            || parameters.topMargin != top || parameters.bottomMargin != bottom || parameters.rightMargin != margin) {
            parameters.width = desiredWidth;
            parameters.gravity = gravity;
            parameters.topMargin = top;
            parameters.bottomMargin = bottom;
            parameters.rightMargin = margin;
            surface.setLayoutParams(parameters);
        }
    }

    private int dp(int value) {
        return host.dp(value);
    }

    /**
     * Press ripple in translucent gold over a rounded surface; the radius and the 1dp stroke are
     * converted to pixels.
     */
    private RippleDrawable background(int color, int stroke, int radius) {
        return new RippleDrawable(
            ColorStateList.valueOf(0x33E7C786),
            NativeStyle.surface(color, stroke, dp(radius), dp(1)),
            null
        );
    }

    /**
     * Labels are excluded from accessibility because their parent carries the spoken description.
     */
    private TextView label(String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        NativeStyle.type(view, strong);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }
}
