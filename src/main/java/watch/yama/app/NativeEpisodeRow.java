/*
 * Lays out one episode row as a 16:9 thumbnail beside a text column, and bind fills it from a
 * series and an episode record. The thumbnail stacks the number tile, the series artwork and the
 * episode artwork in that order, so each later layer covers the ones beneath. The text views are
 * hidden from accessibility, and bind writes one combined content description on the row itself.
 * The constructor fixes the layout once; bind only sets text, images, state and background.
 */
package watch.yama.app;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class NativeEpisodeRow extends LinearLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final NativeHomeActivity host; private final TextView numberTile, metadata, title, annotation, status;
    private final ImageView seriesArt, episodeArt;

    NativeEpisodeRow(NativeHomeActivity host) {
        super(host);
        this.host = host;
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setPaddingRelative(dp(10), dp(9), dp(10), dp(9));
        setMinimumHeight(dp(82));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setForeground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x33e7c786), null,
                NativeStyle.surface(0xffffffff, 0, dp(9), 0)));
        FrameLayout thumbnail = new FrameLayout(host);
        thumbnail.setBackground(NativeStyle.surface(0xff26343e, 0, dp(6), 0));
        thumbnail.setClipToOutline(true); thumbnail.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Screens under 360 dp use a 72 dp thumbnail, others 92 dp; the height keeps 16:9, so 72
        // gives round(40.5) = 41 dp and 92 gives round(51.75) = 52 dp.
        int thumbWidth = getResources().getConfiguration().screenWidthDp < 360 ? 72 : 92;
        addView(thumbnail, dp(thumbWidth), dp(Math.round(thumbWidth * 9f / 16f)));
        numberTile = label(20); numberTile.setGravity(android.view.Gravity.CENTER);
        numberTile.setTextAlignment(TEXT_ALIGNMENT_CENTER); numberTile.setTextColor(0xffe7c786);
        thumbnail.addView(numberTile, MATCH, MATCH);
        seriesArt = image(thumbnail); episodeArt = image(thumbnail);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(VERTICAL); content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LayoutParams contentParams = new LayoutParams(0, WRAP, 1); contentParams.setMarginStart(dp(11));
        addView(content, contentParams);
        metadata = label(13); metadata.setTextColor(0xffe7c786);
        title = label(16); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        annotation = label(13); annotation.setTextColor(0xffc3ccce);
        status = label(13); status.setTextColor(0xffe7c786);
        content.addView(metadata, MATCH, WRAP); content.addView(title, MATCH, WRAP); content.addView(annotation, MATCH, WRAP);
        // Under 390 dp wide or above 1.15 font scale the status goes below the annotation inside
        // the column; otherwise it sits at the row's end, capped at 68 dp wide.
        if (getResources().getConfiguration().screenWidthDp < 390
                || getResources().getConfiguration().fontScale > 1.15f) {
            content.addView(status, MATCH, WRAP);
        } else {
            LayoutParams statusParams = new LayoutParams(WRAP, WRAP); statusParams.setMarginStart(dp(6));
            status.setMaxWidth(dp(68)); addView(status, statusParams);
        }
    }

    private int dp(int value) { return host.dp(value); }
    private TextView label(int sp) {
        TextView view = new TextView(host); view.setTextSize(sp);
        view.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        view.setTextAlignment(TEXT_ALIGNMENT_VIEW_START); view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        view.setTextColor(0xfffaf6ed); view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return view;
    }
    private ImageView image(FrameLayout parent) {
        ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        parent.addView(image, MATCH, MATCH); return image;
    }
    /**
     * Empty text hides the view with GONE so it takes no space in the column.
     */
    private static void write(TextView view, String value, boolean bold) {
        view.setText(value); NativeStyle.type(view, bold); view.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    }

    void bind(JSONObject series, JSONObject episode, boolean current, boolean playing, String note,
              boolean disambiguated) {
        boolean playable = NativeTitles.playable(episode);
        boolean watched = host.watched(series, episode);
        // Only playable episodes read a saved position; others count as 0 and so never show a
        // resume time.
        long saved = playable ? host.position(series, episode) : 0;
        String seasonNumber = NativeEpisodeFinder.number(host, episode.optInt("seasonNumber", 1));
        String episodeNumber = NativeEpisodeFinder.number(host, episode.optInt("episodeNumber", 1));
        String labelText = host.tr("پړاو " + seasonNumber + " · برخه " + episodeNumber,
                "فصل " + seasonNumber + " · قسمت " + episodeNumber,
                "Season " + seasonNumber + " · Episode " + episodeNumber);
        String duration = host.displayDuration(NativeTitles.localized(episode, "duration", host.language()));
        if (!duration.isEmpty()) labelText += " · " + duration;
        String title = NativeTitles.localized(episode, "title", host.language());
        // Order decides: unplayable wins, then the current episode while playing, then a
        // non-current episode that is watched or has at most 5 seconds saved gets Watch; anything
        // else, including the current episode when paused, gets Resume.
        String nextAction = !playable ? host.tr("ژر راځي", "به‌زودی", "Coming soon")
                : (current && playing) ? host.tr("روانه ده", "در حال پخش", "Now playing")
                : (!current && (watched || saved <= 5000)) ? host.tr("وګورئ", "تماشا", "Watch")
                : host.tr("دوام", "ادامه", "Resume");
        String annotationText = watched ? host.tr("✓ کتل شوې", "✓ تماشاشده", "✓ Watched") : "";
        // Unwatched episodes past 5 seconds show a resume time instead; for example 3,725,000 ms
        // is 3725 s and prints 1:02:05, while 65,000 ms prints 1:05.
        if (!watched && saved > 5000) {
            long seconds = saved / 1000;
            Locale locale = Locale.forLanguageTag(host.language());
            String elapsed = seconds >= 3600
                    ? String.format(locale, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format(locale, "%d:%02d", seconds / 60, seconds % 60);
            annotationText = host.tr("له " + elapsed + " څخه دوام", "ادامه از " + elapsed,
                    "Resume from " + elapsed);
        }
        if (!TextUtils.isEmpty(note)) annotationText = annotationText.isEmpty() ? note : annotationText + "\n" + note;
        write(numberTile, episodeNumber, true);
        String seriesImage = NativeTitles.text(series, "image");
        // Series art falls back from image to portraitImage to heroImage.
        if (seriesImage.isEmpty()) seriesImage = NativeTitles.text(series, "portraitImage");
        if (seriesImage.isEmpty()) seriesImage = NativeTitles.text(series, "heroImage");
        String episodeImage = NativeTitles.text(episode, "image");
        host.artwork(seriesArt, seriesImage);
        // When the episode image equals the series image, the episode layer gets an empty path so
        // the same picture is not passed to both layers.
        host.artwork(episodeArt, episodeImage.equals(seriesImage) ? "" : episodeImage);
        // With a title, the season and episode label moves to the small metadata line above it;
        // without one the label fills the title slot and metadata is hidden.
        write(metadata, title.isEmpty() ? "" : labelText, false);
        write(this.title, title.isEmpty() ? labelText : title, true);
        write(status, nextAction, true);
        write(annotation, annotationText, false);
        setEnabled(playable); setActivated(current);
        // Current rows get a warm fill with a 2 dp gold border, disambiguated rows a blue-grey
        // fill with a 2 dp grey border, other rows a dark fill with a 1 dp border.
        setBackground(NativeStyle.surface(current ? 0xff322c22 : disambiguated ? 0xff20303b : 0xff17232d,
                current ? 0xffe7c786 : disambiguated ? 0xffc3ccce : 0xff35444f,
                dp(9), dp(current || disambiguated ? 2 : 1)));
        String description = labelText + (title.isEmpty() ? "" : ", " + title) + ", " + nextAction;
        // The current-episode marker is added only when not playing, since the action then already
        // reads Now playing.
        if (current && !playing) {
            description += ", " + host.tr("اوسنۍ برخه", "قسمت کنونی", "Current episode");
        }
        setContentDescription(annotationText.isEmpty() ? description : description + ", " + annotationText);
    }

}
