/*
 * Runs an in-app video player screen. It wraps one ExoPlayer at a time and can fall back to an
 * embedded provider view when no direct source can play or the embed is preferred. open() resets
 * the session, picks the sources and the start position, builds the view tree in build(), and then
 * starts the chosen source, opens the provider or shows the error notice. Asynchronous results and
 * player listeners check requestId and the current player instance, so work from a replaced load
 * is ignored. Two main-thread loops, tick for ExoPlayer and readProvider for the provider view,
 * keep position, seek bar, chapter prompts and saved progress current. stop() saves progress and
 * drops every view, after which stage is null and most methods return early.
 */
package watch.yama.app;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.PathParser;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class NativePlayback {
    /**
     * Colour for the play and pause glyph strokes and fills, which sit on the light gold fill that
     * control() gives the play button; every other glyph is drawn in white.
     */
    private static final int INK = 0xff0a131a;
    private static final int GOLD = 0xffe6c883;
    /**
     * Short aliases so the many LayoutParams constructors below stay readable; FrameLayout and
     * LinearLayout share these constant values.
     */
    private static final int WRAP = FrameLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = FrameLayout.LayoutParams.MATCH_PARENT;

    /**
     * Vector icons as path data. Each constant is parsed once by PathParser when the enum is
     * initialised, and every TransportIcon that draws it reuses the same Path object.
     */
    private enum Glyph {
        CLOSE("M6 6l12 12M18 6L6 18"),
        PLAY("M8 5.5v13L18 12Z"),
        PAUSE("M8 5v14M16 5v14"),
        BACK("M7.5 7.5h-4v-4M4.4 7.3A11 11 0 1 1 3 17"),
        FORWARD("M20.5 7.5h4v-4M23.6 7.3A11 11 0 1 0 25 17"),
        SETTINGS("M3 9v6M7 6v12M11 3.5v17M15 7v4M15 17v2M19 5v4M19 15v2"),
        VOLUME("M4 10v4h4l5 4V6l-5 4zM16.5 9a4.5 4.5 0 0 1 0 6M19 6.5a8 8 0 0 1 0 11"),
        MUTED("M4 10v4h4l5 4V6l-5 4zM17 9l4 6M21 9l-4 6"),
        FULL("M9 4H4v5M15 4h5v5M9 20H4v-5M15 20h5v-5"),
        EXIT("M9 4v5H4M15 4v5h5M9 20v-5H4M15 20v-5h5"),
        BROWSE("M5.5 4.5h13q2 0 2 2V12q0 2-2 2h-13q-2 0-2-2V6.5q0-2 2-2zM5.5 17.5h13M8.5 21h7"),
        EPISODES("M4 5h16v5H4zM4 14h16v5H4zM8 6.5l2 1.2L8 9M8 15.5l2 1.2L8 18"),
        PREVIOUS("M18 5.5v13L8 12zM5.5 5.5v13"),
        NEXT("M6 5.5v13l10-6.5zM18.5 5.5v13");

        final Path path;

        Glyph(String data) {
            path = PathParser.createPathFromPathData(data);
        }
    }

    private final NativeHomeActivity host;
    private final MediaSource.Factory mediaSources;
    /**
     * All scheduled work (tick, readProvider, auto-hide, feedback dismissal, source recovery,
     * autoplay of the next episode) runs on the main looper, so every field here is read and
     * written from one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so the same Runnable can be cancelled with removeCallbacks before
     * it is posted again.
     */
    private final Runnable dismissGestureFeedback = this::clearGestureFeedback;
    /**
     * Polls the ExoPlayer about every 850 ms. It stops by not reposting itself once there is no
     * ready player or playback has ended. First ready, seeking back from the end, and replay each
     * remove and repost it, so only one loop runs at a time.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ready || video == null || ended) return;
            // While the user drags the seek bar, the player position is not read, so the bar and
            // clock keep showing the preview value chosen by the finger.
            if (!dragging) {
                positionMs = Math.max(0L, video.getCurrentPosition());
                durationMs = Math.max(0L, video.getDuration());
                if (durationMs > 0L) {
                    // Progress is per-mille of the duration. For example, 90 000 ms into a 3 600
                    // 000 ms title gives 25, and the min() keeps a position that overshoots the
                    // duration at 1000. The buffered percentage (0 to 100) is multiplied by 10 to
                    // fit the same 0 to 1000 scale.
                    seek.setProgress((int) Math.min(1_000L, positionMs * 1_000L / durationMs));
                    seek.setSecondaryProgress(video.getBufferedPercentage() * 10);
                }
                displayTime(positionMs);
                updateChapterPrompts();
            }
            // Saves progress only after the position has moved at least five seconds from the last
            // save, in either direction, so regular playback writes roughly every five seconds and
            // a seek back also triggers a save.
            if (!live && Math.abs(positionMs - lastSaved) >= 5_000L) persist();
            reflectState();
            main.postDelayed(this, 850L);
        }
    };
    /**
     * Polls the provider view every 500 ms. The read is asynchronous and the next poll is only
     * scheduled from inside its callback, so at most one read is in flight and a callback that
     * returns early ends the loop.
     */
    private final Runnable readProvider = new Runnable() {
        @Override
        public void run() {
            NativeProviderVideo current = providerVideo;
            if (current == null) return;
            // state holds: failed, loaded, player state, position (s), duration (s)
            current.read(state -> {
                // A reply that arrives after the provider view was replaced or closed is dropped
                // without rescheduling, which ends that polling chain.
                if (providerVideo != current) return;
                if (state != null && state.optBoolean(0)) {
                    error();
                    return;
                }
                boolean loaded = state != null && state.optBoolean(1);
                // Thirty seconds since provider() opened the view without a loaded report counts
                // as a failure; providerOpened is set just before the first poll is posted.
                if (!loaded && SystemClock.elapsedRealtime() - providerOpened > 30_000L) {
                    error();
                    return;
                }
                if (loaded) spinner.setVisibility(View.GONE);
                // A null state maps to -1, which matches none of the codes tested below, so
                // nothing is treated as playing or ended.
                int playback = state == null ? -1 : state.optInt(2, -1);
                // Only a provider flagged youtube reports usable playback codes. Codes 1 and 3
                // count as playing here, and code 0 is handled as the end below.
                providerPlaying = current.youtube
                        && (playback == 1 || playback == 3);
                // Position and duration come in seconds and are rounded to milliseconds; for
                // example, a duration of 1 234.5 becomes 1 234 500. At the end (code 0), the
                // position is pinned to the duration so the saved progress reads as complete.
                if (current.youtube && state != null && state.optDouble(4, 0) > 0) {
                    durationMs = Math.round(state.optDouble(4) * 1_000D);
                    positionMs = playback == 0 ? durationMs
                            : Math.round(state.optDouble(3, 0) * 1_000D);
                    // The save at the end is forced even if the position moved less than five
                    // seconds, so finishing is always recorded when persist's own checks allow it.
                    if (Math.abs(positionMs - lastSaved) >= 5_000L || playback == 0) {
                        persist();
                    }
                    stage.setKeepScreenOn(playback == 1 || playback == 3);
                    // The ended flag makes the end-of-video handling run once rather than on every
                    // poll after the end. It is cleared again when the code reports playing (1).
                    if (playback == 0 && !ended) {
                        ended = true;
                        JSONObject next = nextEpisode();
                        // The next episode starts on its own only when the autoplay setting is on,
                        // no sheet is open and the activity is at least resumed. Otherwise polling
                        // simply continues.
                        if (next != null && NativeEpisodeDrawer.autoplayEnabled(host)
                                && choiceDialog == null && host.getLifecycle()
                                        .getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            playEpisode(next);
                            // Returns without posting the next poll; the loop for this provider
                            // view ends here.
                            return;
                        }
                    } else if (playback == 1) {
                        ended = false;
                    }
                }
                main.postDelayed(this, 500L);
            });
        }
    };
    /**
     * Held as a field so reveal(), dragging and dialogs can cancel a pending auto-hide.
     */
    private final Runnable hideControls = this::hide;

    /**
     * Root of the player view tree. It is null whenever no session is open, and many methods use
     * that as their "not open" check.
     */
    private FrameLayout stage;
    private FrameLayout picture;
    /**
     * Artwork shown behind the video until its first frame renders. It is null for live channels
     * or when no artwork URL exists.
     */
    private ImageView startupPoster;
    private PlayerView surface;
    /**
     * The embedded provider view while provider playback is active. When non-null, the chrome
     * overlay is kept GONE and the header layout changes.
     */
    private NativeProviderVideo providerVideo;
    private LinearLayout header;
    private FrameLayout chrome;
    private LinearLayout transport;
    private LinearLayout bottom;
    private Button providerSwitch;
    private ScrollView noticeScroll;
    private LinearLayout notice;
    private ProgressBar spinner;
    /**
     * The sheet currently on screen, if any. While it is set, gestures, chapter prompts and
     * auto-hide are suppressed and the chrome is forced invisible.
     */
    private Dialog choiceDialog;
    private NativeChapterOverlay chapterOverlay;
    private NativeQualityControl qualityControl;
    private NativePlayerGestures pictureGestures;
    private NativePlayerChapters chapters;
    /**
     * The current ExoPlayer, replaced on every load. Listeners compare against it to ignore events
     * from released players.
     */
    private ExoPlayer video;
    /**
     * The player whose speed was raised by a press-and-hold; compared in endPictureBoost so the
     * old speed is restored only on that same instance.
     */
    private ExoPlayer boostedPlayer;

    private JSONObject movie;
    private JSONObject episode;
    private String embedUrl;
    private List<NativeSources> sources;
    /**
     * Index into sources of the source being played; kept within range by the choice lists, which
     * only offer existing indices.
     */
    private int selected;
    private boolean live;
    private boolean trailer;
    /**
     * The desired play-when-ready state. It is handed to each new player, follows the player's own
     * changes, and also gates auto-hiding of the controls.
     */
    private boolean autoplay;
    /**
     * True from the current player's first STATE_READY until clearVideo; most controls and
     * gestures do nothing while it is false.
     */
    private boolean ready;
    /**
     * Set when playback reaches the end. Taps then replay, and seekTo before the end reopens
     * playback in a paused state.
     */
    private boolean ended;
    private boolean dragging;
    private boolean fullscreen;
    private boolean pip;
    private boolean canUseProvider;
    private boolean providerPlaying;
    private boolean muted;
    private boolean holdHintSeen;
    private boolean windowedHeader;
    private boolean compactFooter;
    /**
     * True when the current source is HLS, either declared or detected from its path; passed to
     * NativeMediaTracks when it works out the quality label.
     */
    private boolean adaptiveSource;
    private float pictureRatio = 16f / 9f;
    private float playbackRate = 1f;
    /**
     * Speed in effect before a hold boost, restored when the hold ends.
     */
    private float restingRate;
    private long providerOpened;
    /**
     * Direct MP4 URL kept in reserve while an HLS stream loads. It is tried once after an HLS
     * failure and then cleared, so recovery cannot loop.
     */
    private String mp4Fallback = "";
    private long positionMs;
    /**
     * Position last passed to savePosition; persist() skips a save when positionMs still equals
     * it.
     */
    private long lastSaved;
    private long durationMs;
    /**
     * Incremented by startSelected, provider and stop. Callbacks capture the value and act only
     * while it still matches.
     */
    private int requestId;
    /**
     * Orientation and system-bar state recorded on entering fullscreen and restored on leaving it.
     */
    private int previousOrientation;
    private int oldSystemUi;
    private int previouslyVisibleBars;
    private int oldBarsBehavior;
    private NativeEpisodeQueue episodeQueue;
    private NativeEpisodeShelf episodeShelf;

    private TextView clock;
    private Locale clockLocale;
    private TextView scrubTime;
    private TextView gestureFeedback;
    private SeekBar seek;
    private LinearLayout footerActions;
    private ImageButton toggle, sound, previousButton, browseButton, nextButton, tracks, full, headerFull;
    private Button headerEpisodes;

    /**
     * mediaSources may be null, in which case prepareVideo leaves the ExoPlayer builder's default
     * media source factory in place.
     */
    NativePlayback(NativeHomeActivity host, MediaSource.Factory mediaSources) {
        this.host = host;
        this.mediaSources = mediaSources;
    }

    NativePlayback(NativeHomeActivity host) {
        this(host, null);
    }

    /**
     * Opens a normal title or episode; closing goes back through host::back and fullscreen is
     * toggled in place.
     */
    View open(JSONObject movie, JSONObject episode, boolean live) {
        return open(movie, episode, live, host::back, null, false);
    }

    /**
     * Opens a live channel inline. The caller supplies close and expand actions; a non-null expand
     * makes the footer fullscreen button call it and drops the title block from the header.
     */
    View openLiveInline(JSONObject channel, Runnable close, Runnable expand) {
        return open(channel, null, true, close, expand, false);
    }

    View openTrailer(JSONObject movie) {
        return open(movie, null, false, host::back, null, true);
    }

    /**
     * Resets the session, works out sources, resume position, episode queue and chapters, builds
     * the views, and then chooses between the error notice, the provider view and direct playback.
     * The return value is the view to display.
     */
    private View open(JSONObject movie, JSONObject episode, boolean live,
                      Runnable close, Runnable expandExternally, boolean trailer) {
        // Ends any previous session first, so its progress is saved and its player released before
        // these fields are overwritten.
        stop();
        this.movie = movie;
        this.episode = episode;
        this.live = live;
        this.trailer = trailer;
        // Chooses the object whose sources are played: a trailer source for trailers, otherwise
        // the episode when one is given, otherwise the title itself.
        JSONObject media = trailer ? NativeSources.trailerSource(movie)
                : episode == null ? movie : episode;
        String originalLanguage = NativeTitles.text(movie, "language");
        String preferredAudio = host.titleAudio(movie);
        sources = NativeSources.choices(media, live,
                tr("\u0627\u0635\u0644\u064a \u063a\u0696", "\u0635\u062f\u0627\u06cc \u0627\u0635\u0644\u06cc",
                        "Original source"), originalLanguage,
                host::audioName);
        embedUrl = NativeSources.mediaUrl(NativeTitles.text(media, "videoEmbedUrl"));
        // The provider fallback is possible only for non-live media with an embed URL.
        canUseProvider = !live && !embedUrl.isEmpty();
        // Live channels and trailers always start at 0. Otherwise the host's saved position is
        // used, with negative values clamped to 0.
        positionMs = live || trailer ? 0L : Math.max(0L, host.position(movie, episode));
        lastSaved = positionMs;
        durationMs = 0L;
        // Live channels always start on the first source; other media pick the source that best
        // matches the preferred audio language.
        selected = live ? 0
                : NativeSources.preferredIndex(sources, preferredAudio, media);
        autoplay = true;
        episodeQueue = episode == null || live ? null : new NativeEpisodeQueue(
                movie, episode, host.titleAudio(movie));
        double introEnd = media.optDouble("introEndSeconds", 0);
        double creditsStart = media.optDouble("creditsStartSeconds", 0);
        // Chapters exist only for non-live playback of an episode, or of a title with a positive
        // intro end. For example, a film with introEndSeconds 0 gets none, so no chapter overlay
        // is built.
        chapters = live || !(episode != null || introEnd > 0)
                ? null : new NativePlayerChapters(introEnd, creditsStart);
        build(close, expandExternally);
        // Non-live, non-trailer playback is wrapped in an episode shelf, and the shelf is returned
        // in place of the bare stage.
        if (!live && !trailer) episodeShelf = new NativeEpisodeShelf(
                host, stage, movie, episode, episodeQueue,
                this::chooseEpisode, this::playEpisode);
        // For unreleased media, the source list is emptied and the provider is disabled, so
        // error() shows only its message with no retry, switch or provider buttons.
        if (!live && !trailer && (!NativeTitles.released(movie)
                || !NativeTitles.released(media))) {
            sources.clear();
            canUseProvider = false;
            error();
        } else if (sources.isEmpty() || canUseProvider
                && NativeSources.prefersEmbeddedPrimary(media, preferredAudio,
                        originalLanguage)) {
            if (canUseProvider) provider();
            else error();
        } else {
            startSelected();
        }
        return episodeShelf == null ? stage : episodeShelf;
    }

    /**
     * Builds the view tree afresh for each session. The order in which views are added sets their
     * stacking: picture, gesture layer, chrome (transport and footer), header, gesture feedback,
     * spinner and notice, with the chapter overlay placed just under the spinner.
     */
    private void build(Runnable close, Runnable expandExternally) {
        clockLocale = Locale.forLanguageTag(host.language());
        pictureRatio = 16f / 9f;
        windowedHeader = false;
        compactFooter = false;
        stage = new FrameLayout(host);
        // The stage follows the app language's direction, while the non-live header, footer,
        // transport and seek bar are forced left-to-right so time and skip controls keep their
        // positions.
        stage.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        stage.setBackgroundColor(Color.BLACK);
        picture = new FrameLayout(host);
        stage.addView(picture, new FrameLayout.LayoutParams(MATCH, MATCH));
        startupPoster = null;
        if (!live) {
            // Fills the picture with the title or episode artwork at 80% opacity while the stream
            // starts. It is hidden from accessibility because it is decoration.
            String posterUrl = NativeHomeActivity.downloadArtwork(movie, episode);
            if (!posterUrl.isEmpty()) {
                startupPoster = new ImageView(host);
                startupPoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                startupPoster.setAlpha(.8f);
                startupPoster.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                picture.addView(startupPoster, new FrameLayout.LayoutParams(MATCH, MATCH));
                host.artwork(startupPoster, posterUrl);
            }
        }
        if (!live) {
            // Motion event splitting is turned off so a second finger cannot start a separate
            // touch on another child while the gesture layer is tracking a press or hold.
            stage.setMotionEventSplittingEnabled(false);
            pictureGestures = new NativePlayerGestures(host,
                    new NativePlayerGestures.Actions() {
                @Override
                public void tap() {
                    // A tap does nothing while in picture-in-picture, while a sheet is open or
                    // while the notice is shown.
                    if (pip || choiceDialog != null
                            || noticeScroll.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    // Normally a tap goes through stage.performClick to show or hide the controls.
                    // When the video is ready and paused, a tap resumes playback instead.
                    if (!ready || ended || video == null
                            || video.getPlayWhenReady()) {
                        stage.performClick();
                    } else {
                        togglePlayback();
                    }
                }

                @Override
                public void skip(boolean forward) {
                    // Double-tap skips are ignored unless a seekable item is ready and no end
                    // state, pip, drag, sheet or notice is active.
                    if (!ready || video == null || !video.isCurrentMediaItemSeekable()
                            || ended
                            || pip || dragging || choiceDialog != null
                            || noticeScroll.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    NativePlayback.this.skip(forward ? 10_000 : -10_000);
                    String label = forward ? tr("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u06d0 \u0645\u062e\u06a9\u06d0",
                            "\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u062c\u0644\u0648",
                            "Forward 10 s")
                            : tr("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u06d0 \u0634\u0627\u062a\u0647",
                            "\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u0639\u0642\u0628",
                            "Back 10 s");
                    // Feedback sits on the side that was tapped, vertically centred, and
                    // disappears after 700 ms.
                    showGestureFeedback(label, label,
                            (forward ? Gravity.RIGHT : Gravity.LEFT)
                                    | Gravity.CENTER_VERTICAL, 700L);
                }

                @Override public void beginBoost() { beginPictureBoost(); }

                @Override public void endBoost() { endPictureBoost(); }
            });
            stage.addView(pictureGestures, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        chrome = new FrameLayout(host);
        stage.addView(chrome, new FrameLayout.LayoutParams(MATCH, MATCH));
        // A stage click toggles the controls. Until the video is ready it only ever reveals them,
        // so the loading chrome cannot be hidden.
        stage.setOnClickListener(ignored -> {
            if (noticeScroll.getVisibility() == View.VISIBLE || pip) return;
            if (chrome.getVisibility() == View.VISIBLE && ready) hide();
            else reveal();
        });

        header = new LinearLayout(host);
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xdb080f15, 0}));
        header.setLayoutDirection(live ? stage.getLayoutDirection() : View.LAYOUT_DIRECTION_LTR);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(2), dp(8), dp(2));
        stage.addView(header, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));
        header.addView(control(Glyph.CLOSE, tr("\u062a\u0693\u0644", "\u0628\u0633\u062a\u0646", "Close player"), false,
                ignored -> close.run()), row(dp(48), dp(48)));
        // The title block appears only when there is no external expand action, which means it is
        // left out for inline live channels.
        if (expandExternally == null) {
            LinearLayout names = new LinearLayout(host);
            names.setOrientation(LinearLayout.VERTICAL);
            names.setLayoutDirection(stage.getLayoutDirection());
            names.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            TextView mainTitle = label(16, true);
            NativeStyle.type(mainTitle, true);
            mainTitle.setText(NativeTitles.localized(movie, live ? "name" : "title", host.language()));
            mainTitle.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            mainTitle.setSingleLine(true);
            mainTitle.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(mainTitle, row(WRAP, WRAP));
            if (episode != null) {
                // Season and episode numbers fall back to 1 when missing and are clamped to at
                // least 1, so a stored 0 is shown as 1.
                String season = NativeEpisodeFinder.number(host,
                        Math.max(1, episode.optInt("seasonNumber", 1)));
                String number = NativeEpisodeFinder.number(host,
                        Math.max(1, episode.optInt("episodeNumber", 1)));
                TextView info = label(13, false);
                NativeStyle.type(info, false);
                info.setTextColor(0xffdec68d);
                info.setText(tr("\u067e\u0693\u0627\u0648 " + season + " \u00b7 \u0628\u0631\u062e\u0647 " + number,
                        "\u0641\u0635\u0644 " + season + " \u00b7 \u0642\u0633\u0645\u062a " + number,
                        "Season " + season + " \u00b7 Episode " + number));
                info.setSingleLine(true);
                info.setEllipsize(TextUtils.TruncateAt.END);
                names.addView(info, row(WRAP, WRAP));
            }
            // Zero width with weight 1 lets the titles take whatever header space is left and
            // ellipsize instead of pushing the buttons off screen.
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(0, WRAP, 1);
            nameParams.setMargins(dp(8), 0, dp(8), 0);
            header.addView(names, nameParams);
        }
        headerEpisodes = null;
        if (episode != null) {
            headerEpisodes = new Button(host, null,
                    android.R.attr.borderlessButtonStyle);
            headerEpisodes.setAllCaps(false);
            headerEpisodes.setTextSize(15);
            headerEpisodes.setSingleLine(true);
            headerEpisodes.setTextColor(0xfffaf6ed);
            headerEpisodes.setGravity(Gravity.CENTER);
            headerEpisodes.setLayoutDirection(stage.getLayoutDirection());
            headerEpisodes.setMinWidth(dp(48));
            headerEpisodes.setMinimumWidth(dp(48));
            headerEpisodes.setPaddingRelative(dp(12), 0, dp(12), 0);
            headerEpisodes.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    new TransportIcon(Glyph.EPISODES, dp(24)), null, null, null);
            // Ripple over a rounded panel; the null mask means the ripple is bounded by the panel
            // background.
            headerEpisodes.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x36ffffff),
                    panel(0xe810161d, 0x33ffffff, 12), null));
            NativeStyle.type(headerEpisodes, true);
            headerEpisodes.setContentDescription(tr("\u062f \u0628\u0631\u062e\u0648 \u0644\u06d0\u0633\u062a",
                    "\u0641\u0647\u0631\u0633\u062a \u0642\u0633\u0645\u062a\u200c\u0647\u0627",
                    "Episodes"));
            headerEpisodes.setOnClickListener(ignored -> chooseEpisode());
            header.addView(headerEpisodes, row(WRAP, dp(48)));
        }
        headerFull = null;
        if (!live) {
            headerFull = control(Glyph.FULL, tr("\u0628\u0634\u067e\u0693\u0647 \u067e\u0631\u062f\u0647",
                    "\u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647", "Fullscreen"),
                    false, ignored -> setFullscreen(!fullscreen));
            header.addView(headerFull, row(dp(48), dp(48)));
        }
        if (!live) {
            // The quality control exists only for non-live sessions. The chapter overlay below
            // uses its button, which works because chapters are never created for live channels.
            qualityControl = new NativeQualityControl(host, chrome, header,
                    this::chooseQuality);
        }

        transport = new LinearLayout(host);
        transport.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        transport.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams transportParams = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER);
        chrome.addView(transport, transportParams);
        if (!live) transport.addView(control(Glyph.BACK,
                tr("\u0644\u0633 \u062b\u0627\u0646\u06cc\u06d0 \u0634\u0627\u062a\u0647",
                        "\u062f\u0647 \u062b\u0627\u0646\u06cc\u0647 \u0639\u0642\u0628", "Back ten seconds"), true,
                ignored -> skip(-10_000)), row(dp(48), dp(48)));
        // The play/pause toggle is the only PLAY-styled button, so control() gives it the gold
        // fill; reflectState later switches its glyph and description.
        toggle = control(Glyph.PLAY, tr("\u063a\u0696\u0648\u0644", "\u067e\u062e\u0634", "Play"), true,
                ignored -> togglePlayback());
        // The centre button is larger (64 dp) with 12 dp margins on each side of the 48 dp skip
        // buttons.
        LinearLayout.LayoutParams playParams = row(dp(64), dp(64));
        playParams.setMargins(dp(12), 0, dp(12), 0);
        transport.addView(toggle, playParams);
        if (!live) transport.addView(control(Glyph.FORWARD,
                tr("\u0644\u0633 \u062b\u0627\u0646\u06cc\u06d0 \u0645\u062e\u06a9\u06d0",
                        "\u062f\u0647 \u062b\u0627\u0646\u06cc\u0647 \u062c\u0644\u0648", "Forward ten seconds"), true,
                ignored -> skip(10_000)), row(dp(48), dp(48)));

        bottom = new LinearLayout(host);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(12), 0, dp(12), dp(4));
        bottom.setLayoutDirection(live ? stage.getLayoutDirection()
                : View.LAYOUT_DIRECTION_LTR);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0, 0xc203070b, 0xf203070b}));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                MATCH, WRAP, Gravity.BOTTOM);
        chrome.addView(bottom, bottomParams);

        // Floating time label shown above the thumb while dragging. Its top-left gravity is the
        // origin for the translations that updateScrubPreview applies.
        scrubTime = label(16, true);
        scrubTime.setTextDirection(View.TEXT_DIRECTION_LTR);
        scrubTime.setFontFeatureSettings("tnum");
        scrubTime.setPadding(dp(14), dp(5), dp(14), dp(5));
        scrubTime.setBackground(panel(0xe5101b22, 0x55e6c883, 16));
        scrubTime.setVisibility(View.GONE);
        scrubTime.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        chrome.addView(scrubTime, new FrameLayout.LayoutParams(
                WRAP, WRAP, Gravity.TOP | Gravity.LEFT));

        seek = new SeekBar(host);
        // A max of 1000 makes progress a per-mille of the duration, which tick, the seek listener
        // and updateScrubPreview all assume.
        seek.setMax(1000);
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setProgressTintList(ColorStateList.valueOf(GOLD));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x50eceff1));
        seek.setSecondaryProgressTintList(ColorStateList.valueOf(0xa6eceff1));
        seek.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable thumb = panel(GOLD, 0xffffffff, 8);
        thumb.setSize(dp(15), dp(15));
        seek.setThumb(thumb);
        seek.setThumbOffset(dp(7));
        seek.setContentDescription(tr("\u062f \u0648\u06cc\u0689\u06cc\u0648 \u0648\u062e\u062a",
                "\u0632\u0645\u0627\u0646 \u0648\u06cc\u062f\u06cc\u0648", "Playback position"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starting a drag cancels any hold boost, stops auto-hide and suppresses chapter
            // prompts (chapterCue returns NONE while dragging).
            @Override public void onStartTrackingTouch(SeekBar bar) {
                cancelPictureGesture();
                dragging = true;
                main.removeCallbacks(hideControls);
                updateChapterPrompts();
                scrubTime.setVisibility(View.VISIBLE);
                updateScrubPreview(positionMs);
            }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Programmatic setProgress calls from tick are ignored. During a drag only the
                // preview updates; other user changes, such as keyboard or accessibility
                // adjustments, seek at once. For example, value 250 on a 2 400 000 ms title
                // previews 600 000 ms.
                if (!user || !ready || durationMs <= 0L) return;
                long previewPosition = value * durationMs / 1000L;
                displayTime(previewPosition);
                if (dragging) updateScrubPreview(previewPosition);
                if (!dragging) seekTo(previewPosition);
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // The real seek happens once on release, using the final progress value.
                if (ready && durationMs > 0L) seekTo(bar.getProgress() * durationMs / 1000L);
                dragging = false;
                scrubTime.setVisibility(View.GONE);
                // The transport is shown again after a drag unless the error notice owns the
                // screen.
                if (ready && noticeScroll.getVisibility() != View.VISIBLE) {
                    transport.setVisibility(View.VISIBLE);
                }
                reveal();
            }
        });
        // Live channels have no seek bar; the bar is still created because tick, the listeners and
        // error() reference it.
        if (!live) bottom.addView(seek, row(MATCH, dp(48)));

        footerActions = new LinearLayout(host);
        footerActions.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(footerActions, row(MATCH, dp(48)));
        // Created with an empty description; setMuted right after fills in the icon and
        // description and applies the mute state carried over from the last session.
        sound = control(Glyph.VOLUME, "", false, ignored -> setMuted(!muted));
        footerActions.addView(sound, row(dp(48), dp(48)));
        setMuted(muted);
        clock = label(13, false);
        clock.setTextDirection(live ? View.TEXT_DIRECTION_FIRST_STRONG
                : View.TEXT_DIRECTION_LTR);
        clock.setTextColor(0xffd5dde2);
        clock.setFontFeatureSettings("tnum");
        clock.setSingleLine(true);
        clock.setGravity(Gravity.CENTER_VERTICAL);
        clock.setPaddingRelative(dp(6), 0, dp(2), 0);
        // Live channels show a fixed "Live now" label with a dot; on-demand media start at a
        // formatted zero that displayTime later extends with the duration.
        clock.setText(live ? tr("\u0627\u0648\u0633 \u0698\u0648\u0646\u062f\u06cc",
                "\u0627\u06a9\u0646\u0648\u0646 \u0632\u0646\u062f\u0647", "Live now") : formatTime(0));
        if (live) {
            GradientDrawable liveDot = new GradientDrawable();
            liveDot.setShape(GradientDrawable.OVAL);
            liveDot.setColor(0xffedbd6c);
            liveDot.setBounds(0, 0, dp(7), dp(7));
            clock.setCompoundDrawablesRelative(liveDot, null, null, null);
            clock.setCompoundDrawablePadding(dp(7));
            clock.setTextColor(0xfff0d7a4);
        }
        NativeStyle.type(clock, false);
        footerActions.addView(clock, new LinearLayout.LayoutParams(0, WRAP, 1));
        // Previous, browse and next buttons exist only for episodes and are created together.
        // placeControls and footerActionWidth rely on previousButton and browseButton being
        // non-null whenever nextButton is.
        if (episode != null) {
            previousButton = control(Glyph.PREVIOUS,
                    tr("\u0645\u062e\u06a9\u06cc\u0646\u06cd \u0628\u0631\u062e\u0647",
                            "\u0642\u0633\u0645\u062a \u0642\u0628\u0644\u06cc", "Previous episode"), false,
                    ignored -> {
                        // episodeQueue is non-null here because an episode is playing, and this
                        // session is never live at that point.
                        if (episodeQueue.previous != null) playEpisode(episodeQueue.previous);
                    });
            footerActions.addView(previousButton, row(dp(48), dp(48)));
            browseButton = control(Glyph.BROWSE, tr("\u062f \u0628\u0631\u062e\u0648 \u0644\u06d0\u0633\u062a",
                    "\u0641\u0647\u0631\u0633\u062a \u0642\u0633\u0645\u062a\u200c\u0647\u0627", "Episodes"),
                    false, ignored -> chooseEpisode());
            footerActions.addView(browseButton, row(dp(48), dp(48)));
            nextButton = control(Glyph.NEXT,
                    tr("\u0631\u0627\u062a\u0644\u0648\u0646\u06a9\u06d0 \u0628\u0631\u062e\u0647",
                            "\u0642\u0633\u0645\u062a \u0628\u0639\u062f\u06cc", "Next episode"), false, ignored -> {
                        JSONObject next = nextEpisode();
                        if (next != null) playEpisode(next);
                    });
            updateEpisodeButtons();
            footerActions.addView(nextButton, row(dp(48), dp(48)));
        }
        tracks = control(Glyph.SETTINGS, tr("\u062f \u067e\u0644\u06cc\u0631 \u0627\u0645\u0633\u062a\u0646\u06d0",
                "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u062e\u0634", "Playback settings"), false,
                ignored -> chooseTrack());
        footerActions.addView(tracks, row(dp(48), dp(48)));
        full = control(Glyph.FULL, tr("\u0628\u0634\u067e\u0693\u0647 \u067e\u0631\u062f\u0647",
                "\u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647", "Fullscreen"), false, ignored -> {
            if (expandExternally != null) expandExternally.run();
            else setFullscreen(!fullscreen);
        });
        footerActions.addView(full, row(dp(48), dp(48)));
        // The footer stacks the seek bar above the actions by default; placeControls switches it
        // to a single row when height is short.
        bottom.setOrientation(LinearLayout.VERTICAL);
        // Layout is redone on any stage layout pass. The header and footer listeners react only to
        // height changes, because placeControls itself changes child sizes and would otherwise
        // keep triggering itself.
        stage.addOnLayoutChangeListener((view, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (view == stage) placeControls();
        });
        header.addOnLayoutChangeListener((view, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (view == header && bottom - top != oldBottom - oldTop) {
                placeControls();
            }
        });
        bottom.addOnLayoutChangeListener((view, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The lambda's bottom parameter shadows the field, so the field is reached through
            // this.bottom.
            if (view == this.bottom && bottom - top != oldBottom - oldTop) {
                placeControls();
            }
        });
        if (!live) {
            gestureFeedback = label(14, true);
            NativeStyle.type(gestureFeedback, true);
            gestureFeedback.setTextColor(0xfff7e0a6);
            gestureFeedback.setGravity(Gravity.CENTER);
            gestureFeedback.setPadding(dp(12), dp(4), dp(12), dp(4));
            gestureFeedback.setBackground(panel(0xf010171b, 0x66e8c67b, 22));
            gestureFeedback.setVisibility(View.GONE);
            // A polite live region makes screen readers announce skip, speed and hint messages as
            // they appear.
            gestureFeedback.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            stage.addView(gestureFeedback, new FrameLayout.LayoutParams(
                    WRAP, WRAP, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }

        spinner = new ProgressBar(host);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        stage.addView(spinner, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));

        notice = new LinearLayout(host);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(16), dp(14), dp(16), dp(14));
        noticeScroll = new ScrollView(host);
        noticeScroll.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        noticeScroll.setBackground(pill(0xee101c24));
        noticeScroll.setVerticalScrollBarEnabled(false);
        noticeScroll.addView(notice);
        noticeScroll.setVisibility(View.GONE);
        FrameLayout.LayoutParams noticeParams =
                new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER);
        noticeParams.setMargins(dp(16), dp(56), dp(16), dp(8));
        stage.addView(noticeScroll, noticeParams);
        if (chapters != null) {
            chapterOverlay = new NativeChapterOverlay(host, movie, chrome,
                    header, bottom, transport, qualityControl.button, () -> {
                        if (chapterCue() == NativePlayerChapters.Cue.INTRO) {
                            seekTo(chapters.introEnd);
                            reveal();
                        }
                    }, () -> {
                        // Play-next acts only if a next episode exists and the cue is still NEXT,
                        // so a late tap after seeking away does nothing.
                        JSONObject next = nextEpisode();
                        if (next != null && chapterCue()
                                == NativePlayerChapters.Cue.NEXT) playEpisode(next);
                    }, () -> {
                        chapters.dismissNext();
                        reveal();
                    });
            // Inserted at the spinner's index, so it sits above the chrome but under the spinner
            // and the notice.
            stage.addView(chapterOverlay, stage.indexOfChild(spinner),
                    new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        // Transport is hidden, seeking disabled and settings hidden until startSelected or the
        // first STATE_READY decide what applies.
        transport.setVisibility(View.INVISIBLE);
        seek.setEnabled(false);
        tracks.setVisibility(View.GONE);
    }

    // Holding the picture plays at double speed until released.
    private void beginPictureBoost() {
        // A boost starts only on a ready, playing, non-live player that accepts speed changes, and
        // only while no drag, sheet, notice, pip or end state is active.
        if (video == null || !ready || !video.isPlaying()
                || !video.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)
                || pip || live || ended || dragging || choiceDialog != null
                || noticeScroll.getVisibility() == View.VISIBLE) {
            return;
        }
        // Records which player was boosted and its speed. Setting holdHintSeen stops the hold hint
        // in hide() from ever showing once the user has found the gesture.
        boostedPlayer = video;
        restingRate = video.getPlaybackParameters().speed;
        holdHintSeen = true;
        video.setPlaybackSpeed(2f);
        hide();
        String speedText = tr("\u0648\u06cc\u0689\u06cc\u0648 \u067e\u0647 \u062f\u0648\u0647 \u0628\u0631\u0627\u0628\u0631\u0647 \u0686\u067c\u06a9\u062a\u06cc\u0627 \u0686\u0644\u06d0\u0696\u064a",
                "\u067e\u062e\u0634 \u0628\u0627 \u0633\u0631\u0639\u062a \u062f\u0648\u0628\u0631\u0627\u0628\u0631",
                "Playing at double speed");
        // A lifetime of 0 keeps the 2× badge visible until endPictureBoost clears it.
        showGestureFeedback(tr("\u06f2\u00d7", "\u06f2\u00d7", "2\u00d7"), speedText,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0L);
    }

    private void endPictureBoost() {
        if (boostedPlayer == null) return;
        // If the player was replaced during the hold, the old speed is not applied to the new one;
        // the new player keeps the playbackRate it was prepared with.
        if (boostedPlayer == video) video.setPlaybackSpeed(restingRate);
        boostedPlayer = null;
        clearGestureFeedback();
        updateChapterPrompts();
    }

    private void clearGestureFeedback() {
        main.removeCallbacks(dismissGestureFeedback);
        if (gestureFeedback != null) gestureFeedback.setVisibility(View.GONE);
    }

    private void cancelPictureGesture() {
        if (pictureGestures != null) pictureGestures.cancel();
        clearGestureFeedback();
    }

    /**
     * Places a transient badge over the picture. It measures the badge itself, because the
     * vertical position depends on the measured height before layout.
     */
    private void showGestureFeedback(String visibleText, String accessibleText,
                                     int gravity, long lifetimeMs) {
        if (gestureFeedback == null) return;
        gestureFeedback.setText(visibleText);
        int inset = dp(14);
        // Width limit is the chrome width minus a 14 dp inset on each side, never below 0.
        int allowedWidth = Math.max(0, chrome.getWidth() - inset * 2);
        gestureFeedback.measure(
                View.MeasureSpec.makeMeasureSpec(allowedWidth,
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int topInset = chrome.getTop();
        // Centred badges sit in the middle of the chrome: with the chrome at top 100, height 600
        // and a badge 40 high, the top margin is 100 + 280 = 380. Top badges go 10 dp below the
        // header when it is visible, otherwise 10 dp below the chrome top.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            topInset += Math.max(0, (chrome.getHeight()
                    - gestureFeedback.getMeasuredHeight()) / 2);
        } else {
            if (header.getVisibility() == View.VISIBLE) {
                topInset = Math.max(topInset, header.getBottom());
            }
            topInset += dp(10);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                WRAP, WRAP, (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                        | Gravity.TOP);
        params.setMargins(inset, topInset, inset, 0);
        gestureFeedback.setLayoutParams(params);
        gestureFeedback.setContentDescription(accessibleText);
        gestureFeedback.setVisibility(View.VISIBLE);
        // Any earlier dismissal is cancelled so each new message gets its full lifetime; a
        // lifetime of 0 leaves it up until cleared.
        main.removeCallbacks(dismissGestureFeedback);
        if (lifetimeMs > 0L) main.postDelayed(dismissGestureFeedback, lifetimeMs);
    }

    /**
     * Loads sources[selected] from scratch. The new request id makes pending resolutions and old
     * player listeners inert.
     */
    private void startSelected() {
        int id = ++requestId;
        clearVideo();
        mp4Fallback = "";
        ready = false;
        ended = false;
        if (startupPoster != null) startupPoster.setVisibility(View.VISIBLE);
        noticeScroll.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        setChromeVisibility(View.VISIBLE);
        transport.setVisibility(View.INVISIBLE);
        seek.setEnabled(false);
        stage.setKeepScreenOn(false);
        // The settings button starts visible only when there is a choice of source; updateTracks
        // adjusts it once tracks are known.
        tracks.setVisibility(sources.size() > 1 ? View.VISIBLE : View.GONE);
        NativeSources choice = sources.get(selected);
        // Sources flagged aparat are first resolved through the host API into an HLS URL and a
        // direct MP4 URL.
        if (choice.aparat) {
            host.api("GET", NativeSources.aparatPath(choice.url), null,
                    resolved -> {
                        // A reply for a superseded request, or one arriving after stop(), is
                        // ignored.
                        if (requestId != id || stage == null) return;
                        String hls = NativeSources.aparatMedia(
                                NativeTitles.text(resolved, "url"), ".m3u8");
                        String fallback = NativeSources.aparatMedia(
                                NativeTitles.text(resolved, "mp4Url"), ".mp4");
                        if (hls.isEmpty() && fallback.isEmpty()) {
                            error();
                            return;
                        }
                        // With both URLs, HLS plays and the MP4 is kept for recovery. With only
                        // the MP4, it plays directly and there is nothing in reserve. With
                        // neither, the error notice is shown above.
                        mp4Fallback = hls.isEmpty() ? "" : fallback;
                        loadVideo(hls.isEmpty() ? fallback : hls, !hls.isEmpty(), id);
                    }, ignored -> {
                        if (requestId == id && stage != null) error();
                    });
        } else {
            loadVideo(choice.url, choice.hls, id);
        }
    }

    /**
     * Exceptions thrown while building or preparing the player go through the same recovery path
     * as playback errors.
     */
    private void loadVideo(String source, boolean declaredHls, int id) {
        clearVideo();
        try {
            prepareVideo(source, declaredHls, id);
        } catch (RuntimeException failed) {
            // Passes whatever video now holds: null if building failed before assignment,
            // otherwise the new player. In both cases recoverSource's identity check matches.
            recoverSource(id, video);
        }
    }

    /**
     * Recovery is posted so it runs after the current listener or call returns. capture() keeps
     * the position reached, so the MP4 fallback resumes there; without a fallback the error notice
     * is shown.
     */
    private void recoverSource(int id, ExoPlayer failedPlayer) {
        main.post(() -> {
            if (requestId != id || video != failedPlayer || stage == null) return;
            capture();
            if (mp4Fallback.isEmpty()) error();
            else {
                String direct = mp4Fallback;
                mp4Fallback = "";
                loadVideo(direct, false, id);
            }
        });
    }

    /**
     * Creates and wires a fresh player for one URL, replacing the surface, and starts loading at
     * positionMs with the current mute, speed and autoplay settings.
     */
    private void prepareVideo(String source, boolean declaredHls, int id) {
        ExoPlayer.Builder builder = new ExoPlayer.Builder(host);
        if (mediaSources != null) builder.setMediaSourceFactory(mediaSources);
        ExoPlayer player = builder.build();
        // Assigned before the listener is added, so the listener's video == player checks hold for
        // this load.
        video = player;
        String preferredAudio = host.titleAudio(movie);
        // The preferred audio language is applied only to non-live media, and only when the host
        // has one for this title.
        if (!live && !preferredAudio.isEmpty()) {
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                            .setPreferredAudioLanguage(preferredAudio).build());
        }
        String path = Uri.parse(source).getPath();
        // HLS is assumed when declared or when the URL path ends in .m3u8 in any case; a path like
        // /a/Master.M3U8 with a query string still counts.
        adaptiveSource = declaredHls || path != null
                && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
        updateQuality();
        // The second argument enables audio focus handling only when not muted, so a muted player
        // does not take focus from other audio.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), !muted);
        player.setVolume(muted ? 0 : 1);
        // ExoPlayer pauses itself when audio becomes noisy, such as headphones being unplugged;
        // onPlayWhenReadyChanged then reflects that pause.
        player.setHandleAudioBecomingNoisy(true);
        // A bare PlayerView with its own controller and buffering indicator disabled; this class
        // draws all controls. It is added at index 0, under the poster.
        surface = new PlayerView(host);
        surface.setUseController(false);
        surface.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        surface.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        surface.setFocusable(false);
        surface.setClickable(false);
        surface.setPlayer(player);
        picture.addView(surface, 0, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Events from a player that has since been replaced, or from an older request, are
                // ignored.
                if (requestId != id || video != player) return;
                if (state == Player.STATE_BUFFERING) {
                    // The buffering spinner is suppressed in picture-in-picture, where the window
                    // is too small for overlays.
                    if (!pip) spinner.setVisibility(View.VISIBLE);
                    return;
                }
                spinner.setVisibility(View.GONE);
                if (state == Player.STATE_READY) {
                    boolean firstReady = !ready;
                    ready = true;
                    ended = false;
                    durationMs = Math.max(0L, player.getDuration());
                    // On the first ready, a saved position at or past the end restarts from 0. For
                    // example, a saved 3 600 000 on a 3 600 000 ms title plays from the start
                    // instead of ending at once.
                    if (firstReady && !live && durationMs > 0L
                            && positionMs >= durationMs) {
                        positionMs = 0L;
                        player.seekTo(0L);
                    }
                    seek.setEnabled(!live && player.isCurrentMediaItemSeekable()
                            && durationMs > 0L);
                    transport.setVisibility(View.VISIBLE);
                    updateTracks();
                    // Reveals the chrome and starts tick once per load; removing the callback
                    // first prevents a second tick loop.
                    if (firstReady) {
                        reveal();
                        main.removeCallbacks(tick);
                        main.post(tick);
                    }
                    reflectState();
                } else if (state == Player.STATE_ENDED) {
                    // A live stream reaching its end is shown as an error. The call is posted so
                    // it runs after listener dispatch, and only if the same player is still
                    // current.
                    if (live) {
                        main.post(() -> {
                            if (video == player) error();
                        });
                        return;
                    }
                    // At the end, the position is pinned to the duration and saved. autoplay is
                    // cleared so the controls stay up and auto-hide stays off.
                    durationMs = Math.max(durationMs, player.getDuration());
                    positionMs = durationMs;
                    persist();
                    autoplay = false;
                    ended = true;
                    stage.setKeepScreenOn(false);
                    main.removeCallbacks(hideControls);
                    reflectState();
                    displayTime(positionMs);
                    seek.setProgress(1000);
                    reveal();
                    JSONObject next = nextEpisode();
                    // Autoplay to the next episode requires a next episode, that play-when-ready
                    // is still set and the autoplay setting is on. The posted check repeats these
                    // conditions and adds visibility, pip and sheet state, which may have changed
                    // since.
                    if (next != null && player.getPlayWhenReady()
                            && NativeEpisodeDrawer.autoplayEnabled(host)) {
                        main.post(() -> {
                            boolean visible = host.getLifecycle()
                                    .getCurrentState()
                                    .isAtLeast(Lifecycle.State.RESUMED);
                            if (video == player && player.getPlayWhenReady()
                                    && ended && visible && !pip
                                    && choiceDialog == null) {
                                playEpisode(next);
                            }
                        });
                    }
                }
            }

            // The poster is hidden only when the first frame actually renders, so no black gap
            // appears while loading.
            @Override public void onRenderedFirstFrame() {
                if (video == player && startupPoster != null) {
                    startupPoster.setVisibility(View.GONE);
                }
            }

            @Override public void onVideoSizeChanged(VideoSize size) {
                if (video != player || size.width <= 0 || size.height <= 0) return;
                updateQuality();
                // Display ratio counts non-square pixels: 1440×1080 with a pixel ratio of 4/3
                // gives 1920/1080 ≈ 1.78. placeControls uses it for the windowed picture height.
                pictureRatio = size.width * size.pixelWidthHeightRatio / size.height;
                placeControls();
            }

            @Override public void onTracksChanged(Tracks tracks) {
                if (video == player) updateTracks();
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                // A hold boost ends whenever playback stops, for example on buffering or a pause.
                if (!playing && video == player) cancelPictureGesture();
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo before,
                                                Player.PositionInfo after,
                                                int reason) {
                // Seek jumps update positionMs at once, so chapter prompts respond without waiting
                // for the next tick.
                if (video == player
                        && reason == Player.DISCONTINUITY_REASON_SEEK) {
                    cancelPictureGesture();
                    positionMs = Math.max(0L, after.positionMs);
                    updateChapterPrompts();
                }
            }

            @Override
            public void onTrackSelectionParametersChanged(
                    TrackSelectionParameters parameters) {
                if (video == player) updateQuality();
            }

            @Override public void onPlayWhenReadyChanged(boolean play, int reason) {
                if (video != player) return;
                // autoplay follows every change of play-when-ready, whatever its cause; any pause
                // reveals the controls.
                autoplay = play;
                reflectState();
                if (!play) reveal();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Playback errors use the same recovery as exceptions thrown while preparing.
                recoverSource(id, player);
            }
        });
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(source));
        if (declaredHls) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Non-live media start at the resume position; live media start at the stream's default
        // position.
        if (!live && positionMs > 0L) player.setMediaItem(item.build(), positionMs);
        else player.setMediaItem(item.build());
        // The chosen speed carries over to each new source or fallback within the session.
        if (!live) player.setPlaybackSpeed(playbackRate);
        player.prepare();
        // autoplay may be false, for example after a pause, in which case the new player loads but
        // stays paused.
        player.setPlayWhenReady(autoplay);
    }

    /**
     * Clamps the target to [0, duration], or only below at 0 when the duration is unknown. For
     * example, 650 000 on a 600 000 ms title seeks to 600 000.
     */
    private void seekTo(long value) {
        cancelPictureGesture();
        if (video == null || live) return;
        positionMs = Math.max(0L, durationMs > 0L ? Math.min(durationMs, value) : value);
        // Seeking back before the end reopens playback in a paused state and restarts tick, which
        // had stopped at the end.
        if (ended && positionMs < durationMs) {
            ended = false;
            autoplay = false;
            video.pause();
            noticeScroll.setVisibility(View.GONE);
            transport.setVisibility(View.VISIBLE);
            main.removeCallbacks(tick);
            main.post(tick);
            reveal();
        }
        video.seekTo(positionMs);
        updateChapterPrompts();
    }

    /**
     * Uses the player's live position rather than positionMs, which can be up to one tick stale.
     * video is set here, since ready is cleared before clearVideo drops the player.
     */
    private void skip(int offsetMs) {
        if (!ready || live || ended) return;
        seekTo(video.getCurrentPosition() + offsetMs);
        displayTime(positionMs);
        reveal();
    }

    private void togglePlayback() {
        if (!ready || video == null) return;
        // After the end, the toggle acts as "watch again".
        if (ended) {
            replay();
            return;
        }
        if (video.getPlayWhenReady() && !ended) {
            pause();
            reveal();
        } else {
            autoplay = true;
            video.play();
            reflectState();
            reveal();
        }
    }

    /**
     * ended is cleared before seekTo, so seekTo's reopen branch, which pauses the player, does not
     * run and play() starts from 0.
     */
    private void replay() {
        if (video == null) return;
        ended = false;
        autoplay = true;
        seekTo(0L);
        video.play();
        noticeScroll.setVisibility(View.GONE);
        transport.setVisibility(View.VISIBLE);
        main.removeCallbacks(tick);
        main.post(tick);
        reveal();
    }

    /**
     * Hands the episode to the host. If fullscreen was on and this object now holds the requested
     * episode but is no longer fullscreen, fullscreen is turned back on; stop() always leaves
     * fullscreen.
     */
    private void playEpisode(JSONObject next) {
        boolean expanded = fullscreen;
        host.play(movie, next);
        if (expanded && stage != null && !fullscreen && episode != null
                && NativeTitles.text(episode, "id")
                        .equals(NativeTitles.text(next, "id"))) {
            setFullscreen(true);
        }
    }

    private JSONObject nextEpisode() {
        return episodeQueue == null ? null : episodeQueue.next();
    }

    /**
     * Records a new audio language for the title only if it looks like a language code such as
     * "fa", "eng" or "pt-BR", is not "und" and differs from the current preference. The episode
     * queue and shelf are rebuilt so following episodes use it.
     */
    private void rememberEpisodeAudio(String language) {
        if (episode == null || episodeQueue == null || language == null) return;
        String audio = NativeSources.audioCode(language);
        if (!audio.matches("[a-z]{2,3}(-[A-Z]{2})?") || "und".equals(audio)
                || audio.equals(host.titleAudio(movie))) return;
        host.rememberPlayerAudio(movie, audio);
        episodeQueue = new NativeEpisodeQueue(movie, episode, audio);
        if (episodeShelf != null) episodeShelf.bind(episodeQueue);
        updateEpisodeButtons();
    }

    /**
     * Next and previous are disabled and dimmed to 38% when the queue has no neighbour in that
     * direction.
     */
    private void updateEpisodeButtons() {
        if (nextButton == null || episodeQueue == null) return;
        nextButton.setEnabled(nextEpisode() != null);
        nextButton.setAlpha(nextButton.isEnabled() ? 1f : .38f);
        previousButton.setEnabled(episodeQueue.previous != null);
        previousButton.setAlpha(previousButton.isEnabled() ? 1f : .38f);
    }

    private void reflectState() {
        if (stage == null) return;
        // "Playing" means the player wants to play and has not ended. Buffering still counts, so
        // the screen stays on while loading.
        boolean playing = video != null && !ended && video.getPlayWhenReady();
        stage.setKeepScreenOn(playing);
        icon(toggle, playing ? Glyph.PAUSE : Glyph.PLAY);
        toggle.setContentDescription(ended
                ? tr("\u0628\u06cc\u0627 \u0648\u06ab\u0648\u0631\u0626",
                        "\u062a\u0645\u0627\u0634\u0627\u06cc \u062f\u0648\u0628\u0627\u0631\u0647", "Watch again")
                : (playing ? tr("\u062f\u0631\u0648\u0644", "\u0645\u06a9\u062b", "Pause")
                        : tr("\u063a\u0696\u0648\u0644", "\u067e\u062e\u0634", "Play")));
    }

    /**
     * Live channels keep their fixed label. Otherwise the clock shows position alone until the
     * duration is known, then "position / duration".
     */
    private void displayTime(long value) {
        if (live) return;
        clock.setText(formatTime(value) + (durationMs > 0L
                ? "  /  " + formatTime(durationMs) : ""));
    }

    /**
     * Negative inputs show as zero, and the hour field appears only from one hour. For example, 3
     * 725 000 ms gives 1:02:05 and 65 000 ms gives 1:05. The session locale sets the digits.
     */
    private String formatTime(long value) {
        long totalSeconds = Math.max(0L, value / 1000L);
        if (totalSeconds >= 3_600L) {
            return String.format(clockLocale, "%d:%02d:%02d",
                    totalSeconds / 3_600L, totalSeconds / 60L % 60L, totalSeconds % 60L);
        }
        return String.format(clockLocale, "%d:%02d",
                totalSeconds / 60L, totalSeconds % 60L);
    }

    /**
     * Counts supported audio, video and text tracks across all groups. For non-live media the
     * settings button is always shown here; live channels hide it only when there is at most one
     * source, audio and video track and no subtitles.
     */
    private void updateTracks() {
        if (video == null || tracks == null) return;
        updateQuality();
        int audio = 0;
        int visual = 0;
        int text = 0;
        for (Tracks.Group group : video.getCurrentTracks().getGroups()) {
            for (int slot = 0; slot < group.length; slot++) {
                if (!group.isTrackSupported(slot)) continue;
                if (group.getType() == C.TRACK_TYPE_AUDIO) audio++;
                if (group.getType() == C.TRACK_TYPE_VIDEO) visual++;
                if (group.getType() == C.TRACK_TYPE_TEXT) text++;
            }
        }
        tracks.setVisibility(live && sources.size() <= 1 && audio <= 1
                && visual <= 1 && text <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns NONE whenever the overlay would get in the way (pip, drag, hold boost, sheet,
     * notice) or playback is not ready, so render() hides the prompts.
     */
    private NativePlayerChapters.Cue chapterCue() {
        if (chapters == null || !ready || video == null || pip || dragging
                || boostedPlayer != null || choiceDialog != null
                || noticeScroll.getVisibility() == View.VISIBLE) {
            return NativePlayerChapters.Cue.NONE;
        }
        return chapters.cue(positionMs, durationMs, ended,
                nextEpisode() != null, video.isCurrentMediaItemSeekable());
    }

    private void updateChapterPrompts() {
        if (chapterOverlay != null) {
            chapterOverlay.render(chapterCue(), nextEpisode());
        }
    }

    /**
     * The selected index is checked against the source list, because sources can be replaced or
     * emptied while a player still exists.
     */
    private void updateQuality() {
        if (qualityControl == null || video == null || sources == null
                || selected >= sources.size()) return;
        String active = NativeMediaTracks.currentQuality(host, video,
                adaptiveSource, sources.get(selected).quality);
        qualityControl.update(active);
        qualityControl.button.setEnabled(ready);
        // An open quality picker is updated in place when the active quality changes.
        if (choiceDialog instanceof NativeQualityControl.Picker) {
            ((NativeQualityControl.Picker) choiceDialog).updateCurrent(active);
        }
    }

    /**
     * Builds the quality sheet from two parts: alternative sources with distinct quality names,
     * shown only when there is more than one, and the player's own video tracks. When both are
     * empty, a message explains whether tracks are still loading or only one quality exists.
     */
    private void chooseQuality() {
        if (video == null || live || sources.isEmpty()) return;
        List<NativePlaybackSheet.Group> groups = new ArrayList<>();
        NativePlaybackSheet.Group videoSources = new NativePlaybackSheet.Group(
                tr("\u062f \u0648\u06cc\u0689\u06cc\u0648 \u0646\u0633\u062e\u0647",
                        "\u0646\u0633\u062e\u0647\u0654 \u0648\u06cc\u062f\u06cc\u0648", "Video source"));
        List<String> sourceQualities = NativeSources.qualitySources(sources, selected,
                NativeTitles.text(movie, "language"),
                tr("\u0627\u0635\u0644\u064a \u06a9\u06cc\u0641\u06cc\u062a",
                        "\u06a9\u06cc\u0641\u06cc\u062a \u0627\u0635\u0644\u06cc", "Original quality"));
        for (int index = 0; index < sourceQualities.size(); index++) {
            // Sources that qualitySources gives an empty name are skipped, but index still maps to
            // the same entry in sources.
            if (sourceQualities.get(index).isEmpty()) continue;
            int target = index;
            videoSources.add(sourceQualities.get(index), index == selected,
                    () -> chooseSource(target));
        }
        if (videoSources.names.size() > 1) groups.add(videoSources);
        NativePlaybackSheet.Group playerQuality = new NativePlaybackSheet.Group(
                tr("\u06a9\u06cc\u0641\u06cc\u062a \u0648\u067c\u0627\u06a9\u0626",
                        "\u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u06cc\u0641\u06cc\u062a", "Choose quality"));
        NativeMediaTracks.append(host, video, C.TRACK_TYPE_VIDEO,
                playerQuality.names, playerQuality.actions);
        if (!playerQuality.names.isEmpty()) groups.add(playerQuality);
        String fallback = "";
        if (groups.isEmpty()) {
            boolean loading = video.getCurrentTracks().getGroups().isEmpty();
            fallback = loading ? tr("\u0648\u06cc\u0689\u06cc\u0648 \u0686\u0645\u062a\u0648 \u06a9\u06d0\u0696\u064a\u2026",
                            "\u0648\u06cc\u062f\u06cc\u0648 \u0622\u0645\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f\u2026",
                            "Loading video\u2026")
                    : tr("\u062f\u0627 \u0648\u06cc\u0689\u06cc\u0648 \u067e\u0647 \u06cc\u0648\u0647 \u06a9\u06cc\u0641\u06cc\u062a \u0634\u062a\u0647.",
                    "\u0627\u06cc\u0646 \u0648\u06cc\u062f\u06cc\u0648 \u0628\u0627 \u06cc\u06a9 \u06a9\u06cc\u0641\u06cc\u062a \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a.",
                    "This video has one available quality.");
        }
        String currentQuality = NativeMediaTracks.currentQuality(host, video,
                adaptiveSource, sources.get(selected).quality);
        showChoices(new NativeQualityControl.Picker(host, chrome, fullscreen,
                currentQuality, groups, fallback));
    }

    /**
     * Switching keeps the current position. A choice made after the end restarts from 0, and one
     * made while not ready or ended turns autoplay on. Choosing the current source while ready
     * does nothing.
     */
    private void chooseSource(int target) {
        if (selected == target && ready) return;
        if (ready && !ended && video != null) {
            positionMs = Math.max(0L, video.getCurrentPosition());
        }
        if (ended) positionMs = 0L;
        if (!ready || ended) autoplay = true;
        String titleLanguage = NativeTitles.text(movie, "language");
        String newSource = sources.get(target).language.isEmpty()
                ? titleLanguage : sources.get(target).language;
        String oldSource = sources.get(selected).language.isEmpty()
                ? titleLanguage : sources.get(selected).language;
        // Languages fall back to the title language when a source has none. A real change of
        // language code is remembered for the following episodes.
        if (!newSource.isEmpty() && !NativeSources.audioCode(newSource)
                .equals(NativeSources.audioCode(oldSource))) {
            rememberEpisodeAudio(newSource);
        }
        selected = target;
        startSelected();
    }

    /**
     * Collects sources, audio, subtitle and quality tracks, and speed into one settings sheet;
     * nothing opens when every group is empty.
     */
    private void chooseTrack() {
        List<NativePlaybackSheet.Group> groups = new ArrayList<>();
        if (sources.size() > 1) {
            NativePlaybackSheet.Group playerSource = new NativePlaybackSheet.Group(
                    tr("\u0633\u0631\u0686\u06cc\u0646\u0647", "\u0645\u0646\u0628\u0639 \u067e\u062e\u0634", "Source"));
            for (int index = 0; index < sources.size(); index++) {
                int target = index;
                playerSource.add(sources.get(index).label,
                        index == selected, () -> chooseSource(target));
            }
            groups.add(playerSource);
        }
        if (video != null) {
            addTracks(groups, C.TRACK_TYPE_AUDIO, tr("\u063a\u0696", "\u0635\u062f\u0627", "Audio"));
            addTracks(groups, C.TRACK_TYPE_TEXT, tr("\u0641\u0631\u0639\u064a \u0644\u06cc\u06a9\u0646\u06d0",
                    "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633", "Subtitles"));
            addTracks(groups, C.TRACK_TYPE_VIDEO, tr("\u06a9\u06cc\u0641\u06cc\u062a",
                    "\u06a9\u06cc\u0641\u06cc\u062a", "Quality"));
            if (!live && ready) {
                NativePlaybackSheet.Group speed = new NativePlaybackSheet.Group(
                        tr("\u062f \u06a9\u062a\u0644\u0648 \u0686\u067c\u06a9\u062a\u06cc\u0627",
                                "\u0633\u0631\u0639\u062a \u067e\u062e\u0634", "Playback speed"));
                for (float value : new float[] {.5f, .75f, 1f, 1.25f, 1.5f, 1.75f, 2f}) {
                    // Whole values lose their decimals: 1f becomes "1×", while 1.5f becomes
                    // "1.5×".
                    String speedLabel = value == (int) value
                            ? Integer.toString((int) value) + "\u00d7"
                            : Float.toString(value) + "\u00d7";
                    // The entry matching the session speed is marked current; choosing one sets
                    // both the stored rate and the live player.
                    speed.add(speedLabel, value == playbackRate, () -> {
                        playbackRate = value;
                        if (video != null) video.setPlaybackSpeed(value);
                    });
                }
                groups.add(speed);
            }
        }
        if (groups.isEmpty()) return;
        showChoices(new NativePlaybackSheet(host,
                tr("\u062f \u067e\u0644\u06cc\u0631 \u0627\u0645\u0633\u062a\u0646\u06d0",
                        "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u062e\u0634", "Playback settings"), groups));
    }

    private void addTracks(List<NativePlaybackSheet.Group> groups, int type,
                           String title) {
        NativePlaybackSheet.Group group =
                new NativePlaybackSheet.Group(title);
        NativeMediaTracks.append(host, video, type, group.names, group.actions,
                this::rememberEpisodeAudio);
        if (!group.names.isEmpty()) groups.add(group);
    }

    /**
     * Shows a sheet in place of any open one and keeps the chrome hidden while it is up. The call
     * returns early once the session is closed or the activity is finishing.
     */
    private void showChoices(Dialog dialog) {
        cancelPictureGesture();
        if (stage == null || host.isFinishing() || host.isDestroyed()) return;
        if (choiceDialog != null) choiceDialog.dismiss();
        main.removeCallbacks(hideControls);
        choiceDialog = dialog;
        setChromeVisibility(View.INVISIBLE);
        // The listener acts only if this dialog is still current, so dismissing a replaced or
        // stopped dialog neither clears a newer one nor reveals the controls.
        dialog.setOnDismissListener(closed -> {
            if (choiceDialog != dialog) return;
            choiceDialog = null;
            reveal();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setLayoutDirection(stage.getLayoutDirection());
        }
    }

    private void chooseEpisode() {
        List<JSONObject> episodes = NativeTitles.orderedEpisodes(movie);
        if (episodes.isEmpty()) return;
        boolean youtube = providerVideo != null && providerVideo.youtube;
        showChoices(new NativeEpisodeDrawer(host, movie, episodes, episode,
                isPlaying() || providerPlaying, fullscreen,
                video != null || youtube, chosen -> {
                    // Picking another episode plays it. Picking the current one resumes a paused
                    // or ended player, or starts a paused youtube provider.
                    if (!NativeTitles.text(chosen, "id")
                            .equals(NativeTitles.text(episode, "id"))) {
                        playEpisode(chosen);
                    } else if (ready && video != null
                            && (ended || !video.getPlayWhenReady())) {
                        togglePlayback();
                    } else if (providerVideo != null && providerVideo.youtube
                            && !providerPlaying) {
                        providerVideo.playMedia();
                    }
                }));
    }

    /**
     * Tears down playback, keeping the reached position, and shows a notice. Its buttons depend on
     * what is left: retry when any source exists, a source choice when there are several, and the
     * provider when an embed URL is usable.
     */
    private void error() {
        if (stage == null) return;
        capture();
        clearVideo();
        autoplay = false;
        spinner.setVisibility(View.GONE);
        transport.setVisibility(View.INVISIBLE);
        seek.setEnabled(false);
        stage.setKeepScreenOn(false);
        notice.removeAllViews();
        setChromeVisibility(View.VISIBLE);
        TextView message = label(16, true);
        message.setText(tr("\u0648\u06cc\u0689\u06cc\u0648 \u0648\u0646\u0647 \u0686\u0644\u06d0\u062f\u0647.",
                "\u0648\u06cc\u062f\u06cc\u0648 \u067e\u062e\u0634 \u0646\u0634\u062f.",
                "Couldn\u2019t play this stream."));
        NativeStyle.type(message, true);
        message.setGravity(Gravity.CENTER);
        notice.addView(message, row(WRAP, WRAP));
        if (!sources.isEmpty()) {
            addNoticeButton(tr("\u0628\u06cc\u0627 \u0647\u0685\u0647",
                            "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", "Try again"),
                    ignored -> { autoplay = true; startSelected(); });
        }
        if (sources.size() > 1) {
            addNoticeButton(tr("\u0628\u0644\u0647 \u0633\u0631\u0686\u06cc\u0646\u0647",
                            "\u0645\u0646\u0628\u0639 \u062f\u06cc\u06af\u0631", "Choose another source"),
                    ignored -> chooseTrack());
        }
        if (canUseProvider) {
            addNoticeButton(tr("\u067e\u0647 \u0627\u0635\u0644\u064a \u067e\u0644\u06cc\u0631 \u06a9\u06d0 \u0648\u06ab\u0648\u0631\u0626",
                            "\u067e\u062e\u0634 \u0628\u0627 \u067e\u062e\u0634\u200c\u06a9\u0646\u0646\u062f\u0647\u0654 \u0627\u0635\u0644\u06cc",
                            "Open provider player"),
                    ignored -> provider());
        }
        noticeScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the embedded provider view at the current position. The failure callback acts
     * only while this request is current and a provider view exists.
     */
    private void provider() {
        int id = ++requestId;
        capture();
        clearVideo();
        noticeScroll.setVisibility(View.GONE);
        try {
            providerVideo = new NativeProviderVideo(host, embedUrl, positionMs, () -> {
                if (id == requestId && providerVideo != null) error();
            });
        } catch (IOException ignored) {
            error();
            return;
        }
        if (startupPoster != null) startupPoster.setVisibility(View.GONE);
        picture.addView(providerVideo, new FrameLayout.LayoutParams(MATCH, MATCH));
        // canUseProvider is false for live sessions, so the gesture layer exists here. It is
        // hidden so touches reach the provider view.
        pictureGestures.setVisibility(View.GONE);
        setChromeVisibility(View.VISIBLE);
        header.setBackgroundColor(0xff0a1219);
        if (!sources.isEmpty()) {
            Button switchButton = chip(tr("\u0628\u0644\u0647 \u0633\u0631\u0686\u06cc\u0646\u0647",
                            "\u0645\u0646\u0628\u0639 \u062f\u06cc\u06af\u0631", "Switch source"),
                    tr("\u0628\u0644\u0647 \u0633\u0631\u0686\u06cc\u0646\u0647",
                            "\u0645\u0646\u0628\u0639 \u062f\u06cc\u06af\u0631", "Switch source"),
                    ignored -> {
                        if (sources.size() == 1) chooseSource(0);
                        else chooseTrack();
                    });
            header.addView(switchButton, row(WRAP, dp(48)));
            providerSwitch = switchButton;
        }
        spinner.setVisibility(View.VISIBLE);
        ended = false;
        providerOpened = SystemClock.elapsedRealtime();
        placeControls();
        main.post(readProvider);
    }

    void resumeSurface() {
        if (providerVideo != null) providerVideo.resumeSurface();
    }

    private void addNoticeButton(String label, View.OnClickListener action) {
        Button button = chip(label, label, action);
        button.setTextColor(GOLD);
        LinearLayout.LayoutParams params = row(WRAP, dp(48));
        params.topMargin = dp(6);
        notice.addView(button, params);
    }

    /**
     * Lays out the picture, gesture layer, chrome and chapter overlay as one vertical viewport. In
     * portrait windowed mode, or when a provider is shown, they sit below a solid header. The
     * footer is made compact on short screens. Live sessions and unmeasured stages are skipped.
     */
    private void placeControls() {
        if (stage == null || bottom == null || pictureRatio <= 0
                || stage.getHeight() <= 0 || stage.getWidth() <= 0 || live) return;
        int stageHeight = stage.getHeight();
        int stageWidth = stage.getWidth();
        View decor = host.getWindow().getDecorView();
        // Windowed means a portrait (or square) window outside fullscreen and pip.
        boolean windowed = decor.getHeight() >= decor.getWidth()
                && !fullscreen && !pip;
        if (headerEpisodes != null) {
            boolean desiredIconOnly = pip || !fullscreen && windowed;
            // The episodes button text is changed only when the icon-only state must change, which
            // avoids a relayout on every pass.
            if ((headerEpisodes.length() > 0) != !desiredIconOnly) {
                String description = tr("\u0646\u0648\u0631\u06d0 \u0628\u0631\u062e\u06d0",
                        "\u0642\u0633\u0645\u062a\u200c\u0647\u0627\u06cc \u0628\u06cc\u0634\u062a\u0631",
                        "More episodes");
                headerEpisodes.setText(desiredIconOnly ? "" : description);
                headerEpisodes.setCompoundDrawablePadding(
                        desiredIconOnly ? 0 : dp(6));
                headerEpisodes.setContentDescription(desiredIconOnly
                        ? tr("\u062f \u0628\u0631\u062e\u0648 \u0644\u06d0\u0633\u062a",
                        "\u0641\u0647\u0631\u0633\u062a \u0642\u0633\u0645\u062a\u200c\u0647\u0627",
                        "Episodes") : description);
            }
        }
        if (windowedHeader != windowed) {
            windowedHeader = windowed;
            // The solid header background and forced visibility are applied only when the windowed
            // state flips; setChromeVisibility keeps the header visible while windowed.
            if (windowed || providerVideo != null) header.setBackgroundColor(0xff0a1219);
            else header.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xdb080f15, 0}));
            header.setVisibility(pip ? View.INVISIBLE
                    : windowed || providerVideo != null ? View.VISIBLE : chrome.getVisibility());
        }
        // In windowed or provider mode, the media starts below the header: at least 52 dp, at most
        // a third of the stage. At a density of 3 with a 150 px header this gives 156 px.
        int topInset = windowed || providerVideo != null
                ? Math.min(stageHeight / 3, Math.max(dp(52), header.getMeasuredHeight())) : 0;
        int available = stageHeight - topInset;
        // Windowed height is the picture height for the stage width, at least 304 dp and within
        // the space left. For a 1080×2200 px stage at density 3 and ratio 1.78: available 2044,
        // width/ratio 607, raised to 912; mediaTop = 156 + (2044 − 912) / 2 = 722.
        int mediaHeight = windowed
                ? Math.min(available, Math.max(dp(304), Math.round(stageWidth / pictureRatio)))
                : available;
        int mediaTop = topInset + (available - mediaHeight) / 2;
        positionViewport(picture, mediaTop, mediaHeight);
        if (pictureGestures != null) positionViewport(pictureGestures, mediaTop, mediaHeight);
        if (spinner != null) {
            // The spinner stays centred by gravity and is shifted by translation onto the middle
            // of the media area.
            spinner.setTranslationY(mediaTop + mediaHeight / 2f - stageHeight / 2f);
        }
        positionViewport(chrome, mediaTop, mediaHeight);
        if (chapterOverlay != null) {
            positionViewport(chapterOverlay, mediaTop, mediaHeight);
        }
        // The footer is compact when not in pip and either the media is under 268 dp tall, or the
        // stage is at least 560 dp wide, not windowed and the media is under 500 dp tall.
        boolean compactHeight = !pip && (mediaHeight < dp(268)
                || stageWidth >= dp(560) && !windowed && mediaHeight < dp(500));
        if (previousButton != null) {
            // Previous is shown only on stages at least 680 dp wide. Browse is hidden below 384
            // dp, or when compact and windowed.
            previousButton.setVisibility(stageWidth >= dp(680)
                    ? View.VISIBLE : View.GONE);
            browseButton.setVisibility(compactHeight && windowed
                    || stageWidth < dp(384) ? View.GONE : View.VISIBLE);
        }
        // Footer params are rebuilt only when compactness flips or the compact width would change,
        // which keeps the footer's layout listener from looping.
        if (compactFooter != compactHeight
                || compactHeight && footerActions.getLayoutParams().width
                != footerActionWidth(stageWidth)) {
            compactFooter = compactHeight;
            bottom.setOrientation(compactHeight
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            seek.setLayoutParams(compactHeight
                    ? new LinearLayout.LayoutParams(0, dp(48), 1)
                    : row(MATCH, dp(44)));
            footerActions.setLayoutParams(row(
                    compactHeight ? footerActionWidth(stageWidth) : MATCH, dp(48)));
        }
        full.setVisibility(compactHeight && windowed ? View.GONE : View.VISIBLE);
    }

    /**
     * Width for the action row in a compact footer: sound and settings, plus fullscreen when not
     * windowed, plus the visible episode buttons, each 48 dp, plus 94 dp for the clock, capped at
     * the stage width minus 84 dp. For example, six buttons give 382 dp.
     */
    private int footerActionWidth(int stageWidth) {
        int visibleActions = 2 + (windowedHeader ? 0 : 1);
        if (nextButton != null) {
            visibleActions += 1;
            if (previousButton.getVisibility() == View.VISIBLE) visibleActions += 1;
            if (browseButton.getVisibility() == View.VISIBLE) visibleActions += 1;
        }
        return Math.min(stageWidth - dp(84), visibleActions * dp(48) + dp(94));
    }

    /**
     * Parameters are left alone when already correct, so repeated passes do not request another
     * layout.
     */
    private void positionViewport(View view, int top, int height) {
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.topMargin == top && params.height == height) return;
        params.gravity = Gravity.TOP;
        params.topMargin = top;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Centres the time label over the thumb in chrome coordinates, kept 4 dp from both edges and
     * 10 dp above the bar's middle. For example, a seek bar 20 px into the chrome with 24 px
     * padding, an 800 px track and progress 500 gives a marker at 444; a 100 px label moves to
     * 394.
     */
    private void updateScrubPreview(long previewPosition) {
        scrubTime.setText(formatTime(previewPosition));
        scrubTime.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int[] tracker = new int[2];
        int[] overlay = new int[2];
        seek.getLocationInWindow(tracker);
        chrome.getLocationInWindow(overlay);
        int trackWidth = Math.max(0, seek.getWidth()
                - seek.getPaddingLeft() - seek.getPaddingRight());
        int marker = tracker[0] - overlay[0] + seek.getPaddingLeft()
                + Math.round(seek.getProgress() * trackWidth / 1_000f);
        int labelWidth = scrubTime.getMeasuredWidth();
        scrubTime.setTranslationX(Math.max(dp(4), Math.min(
                chrome.getWidth() - labelWidth - dp(4), marker - labelWidth / 2)));
        scrubTime.setTranslationY(Math.max(0, tracker[1] - overlay[1]
                + seek.getHeight() / 2 - scrubTime.getMeasuredHeight() - dp(10)));
    }

    /**
     * An open sheet forces the controls hidden. With a provider view, the chrome overlay is always
     * GONE. The header stays visible in windowed layout unless in pip.
     */
    private void setChromeVisibility(int desiredVisibility) {
        if (choiceDialog != null) desiredVisibility = View.INVISIBLE;
        chrome.setVisibility(providerVideo == null ? desiredVisibility : View.GONE);
        header.setVisibility(!pip && windowedHeader
                ? View.VISIBLE : desiredVisibility);
        updateChapterPrompts();
    }

    /**
     * Auto-hide is skipped unless playback is ready, meant to play and not being dragged, and no
     * sheet or notice is shown.
     */
    private void hide() {
        if (stage == null || !ready || !autoplay || dragging || ended
                || choiceDialog != null
                || noticeScroll.getVisibility() == View.VISIBLE) {
            return;
        }
        // Controls stay up while a keyboard or remote has focus in them, and whenever touch
        // exploration is on, so screen-reader users are not left without controls.
        if (!chrome.isInTouchMode() && chrome.hasFocus()) return;
        AccessibilityManager accessibility =
                (AccessibilityManager) host.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility != null
                && accessibility.isTouchExplorationEnabled()) return;
        setChromeVisibility(View.INVISIBLE);
        // The first time controls hide during playback that can change speed, a 3.5 s hint about
        // holding for 2× is shown, once per session.
        if (!holdHintSeen && pictureGestures != null && video != null
                && video.isPlaying() && video.isCommandAvailable(
                        Player.COMMAND_SET_SPEED_AND_PITCH)
                && pictureGestures.hasWindowFocus()) {
            holdHintSeen = true;
            String hint = tr("\u062f \u062f\u0648\u0647 \u0628\u0631\u0627\u0628\u0631\u0647 \u0686\u067c\u06a9\u062a\u06cc\u0627 \u0644\u067e\u0627\u0631\u0647 \u067e\u0631 \u0648\u06cc\u0689\u06cc\u0648 \u06ab\u0648\u062a\u0647 \u0648\u0646\u06cc\u0633\u0626",
                    "\u0628\u0631\u0627\u06cc \u0633\u0631\u0639\u062a \u062f\u0648\u0628\u0631\u0627\u0628\u0631\u060c \u0627\u0646\u06af\u0634\u062a\u200c\u062a\u0627\u0646 \u0631\u0627 \u0631\u0648\u06cc \u0648\u06cc\u062f\u06cc\u0648 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f",
                    "Hold the picture for 2\u00d7 speed");
            showGestureFeedback(hint, hint,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL, 3_500L);
        }
    }

    /**
     * Shows the controls and schedules auto-hide after four seconds only while playing toward a
     * non-ended point. During a hold boost the 2× badge is kept.
     */
    private void reveal() {
        if (stage == null || pip) return;
        if (boostedPlayer == null) clearGestureFeedback();
        setChromeVisibility(View.VISIBLE);
        main.removeCallbacks(hideControls);
        if (ready && autoplay && !ended) main.postDelayed(hideControls, 4_000L);
    }

    /**
     * Mute is kept across loads: audio focus is given up while muted and taken again on unmute,
     * with the volume set to 0 or 1 to match.
     */
    void setMuted(boolean value) {
        muted = value;
        if (video != null) {
            video.setAudioAttributes(video.getAudioAttributes(), !muted);
            video.setVolume(muted ? 0 : 1);
        }
        if (sound != null) {
            icon(sound, muted ? Glyph.MUTED : Glyph.VOLUME);
            sound.setContentDescription(muted
                    ? tr("\u063a\u0696 \u0686\u0627\u0644\u0627\u0646 \u06a9\u0693\u0626",
                    "\u0648\u0635\u0644 \u0635\u062f\u0627", "Unmute")
                    : tr("\u063a\u0696 \u0628\u0646\u062f \u06a9\u0693\u0626",
                    "\u0642\u0637\u0639 \u0635\u062f\u0627", "Mute"));
        }
    }

    boolean isMuted() { return muted; }

    boolean isPlaying() { return video != null && ready && video.isPlaying(); }

    /**
     * Hides the controls and spinner on entering pip, lays out again for the pip window, and
     * reveals the controls on leaving it.
     */
    void pipMode(boolean enabled) {
        cancelPictureGesture();
        if (stage == null) return;
        pip = enabled;
        if (episodeShelf != null) episodeShelf.immersive(fullscreen || pip);
        placeControls();
        if (enabled) {
            setChromeVisibility(View.INVISIBLE);
            spinner.setVisibility(View.GONE);
        } else {
            reveal();
        }
    }

    /**
     * Returns true when the back press only leaves fullscreen, so the caller does not close the
     * player.
     */
    boolean onBack() {
        if (!fullscreen) return false;
        setFullscreen(false);
        return true;
    }

    /**
     * Enters or leaves fullscreen. Non-live media lock to sensor landscape and later restore the
     * earlier orientation. System bars are hidden with the insets controller where available, or
     * with legacy UI flags otherwise.
     */
    private void setFullscreen(boolean value) {
        if (fullscreen == value) return;
        cancelPictureGesture();
        View decor = host.getWindow().getDecorView();
        fullscreen = value;
        if (episodeShelf != null) episodeShelf.immersive(fullscreen || pip);
        if (!live) {
            if (value) {
                previousOrientation = host.getRequestedOrientation();
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                host.setRequestedOrientation(previousOrientation);
            }
        }
        placeControls();
        if (Build.VERSION.SDK_INT >= 30 && decor.getWindowInsetsController() != null) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (value) {
                WindowInsets insets = decor.getRootWindowInsets();
                // Records which of the status and navigation bars were visible, so only those are
                // shown again. Missing insets count as all bars visible.
                previouslyVisibleBars = 0;
                for (int bar : new int[] {WindowInsets.Type.statusBars(),
                        WindowInsets.Type.navigationBars()}) {
                    if (insets == null || insets.isVisible(bar)) previouslyVisibleBars |= bar;
                }
                oldBarsBehavior = controller.getSystemBarsBehavior();
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else {
                controller.setSystemBarsBehavior(oldBarsBehavior);
                controller.show(previouslyVisibleBars);
            }
        } else {
            if (value) {
                oldSystemUi = decor.getSystemUiVisibility();
                decor.setSystemUiVisibility(oldSystemUi | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                decor.setSystemUiVisibility(oldSystemUi);
            }
        }
        showExpandedControl(value);
    }

    /**
     * Keeps the footer and header fullscreen buttons in step with the expanded state and re-shows
     * the controls.
     */
    void showExpandedControl(boolean expanded) {
        if (stage == null || full == null) return;
        String description = expanded
                ? tr("\u0628\u0634\u067e\u0693\u0647 \u067e\u0631\u062f\u0647 \u0628\u0646\u062f\u0647 \u06a9\u0693\u0626",
                "\u062e\u0631\u0648\u062c \u0627\u0632 \u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647",
                "Exit fullscreen")
                : tr("\u0628\u0634\u067e\u0693\u0647 \u067e\u0631\u062f\u0647",
                "\u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647", "Fullscreen");
        for (ImageButton button : new ImageButton[] {full, headerFull}) {
            if (button == null) continue;
            icon(button, expanded ? Glyph.EXIT : Glyph.FULL);
            button.setContentDescription(description);
        }
        reveal();
    }

    void pause() {
        cancelPictureGesture();
        autoplay = false;
        // A youtube provider is paused in place. Any other provider view is closed and replaced by
        // a Play notice that reopens it through provider() at positionMs.
        if (providerVideo != null) {
            if (providerVideo.youtube) {
                providerVideo.pauseMedia();
            } else {
                clearVideo();
                spinner.setVisibility(View.GONE);
                notice.removeAllViews();
                addNoticeButton(tr("\u063a\u0696\u0648\u0644", "\u067e\u062e\u0634", "Play"),
                        ignored -> provider());
                noticeScroll.setVisibility(View.VISIBLE);
            }
        }
        // The player position is read before pausing, and then saved through persist, so leaving
        // the screen keeps progress.
        if (video != null && !ended) {
            capture();
            video.pause();
        }
        persist();
        main.removeCallbacks(hideControls);
        reflectState();
    }

    /**
     * Copies only positive values from the player, so a player that still reports 0 or an unknown
     * duration does not erase the resume point.
     */
    private void capture() {
        if (live || !ready || video == null || ended) return;
        long playerPosition = video.getCurrentPosition();
        if (playerPosition > 0L) positionMs = playerPosition;
        long playerDuration = video.getDuration();
        if (playerDuration > 0L) durationMs = playerDuration;
    }

    /**
     * Saves only for on-demand, non-trailer media with a known duration, and only when the
     * position has changed since the last save.
     */
    private void persist() {
        if (live || trailer || movie == null
                || durationMs <= 0L || positionMs == lastSaved) return;
        host.savePosition(movie, episode, positionMs, durationMs, nextEpisode());
        lastSaved = positionMs;
    }

    /**
     * Tears down the current provider view or ExoPlayer and everything tied to it: prompts,
     * quality button, gestures, open sheet and scheduled loops. The surface is detached from the
     * player before the player is released.
     */
    private void clearVideo() {
        if (chapterOverlay != null) {
            chapterOverlay.render(NativePlayerChapters.Cue.NONE, null);
        }
        if (qualityControl != null) {
            qualityControl.button.setVisibility(View.GONE);
        }
        cancelPictureGesture();
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
        main.removeCallbacks(tick);
        main.removeCallbacks(hideControls);
        ready = false;
        if (providerVideo != null) {
            NativeProviderVideo old = providerVideo;
            providerVideo = null;
            providerPlaying = false;
            main.removeCallbacks(readProvider);
            picture.removeView(old);
            old.close();
            // The gradient header comes back only when not windowed; the windowed layout keeps its
            // solid bar.
            if (!windowedHeader) {
                header.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0xdb080f15, 0}));
            }
            if (providerSwitch != null) {
                header.removeView(providerSwitch);
                providerSwitch = null;
            }
            pictureGestures.setVisibility(View.VISIBLE);
            placeControls();
        }
        if (surface != null) {
            surface.setPlayer(null);
            picture.removeView(surface);
            surface = null;
        }
        if (video != null) {
            ExoPlayer old = video;
            video = null;
            old.release();
        }
    }

    /**
     * Ends the session. requestId is incremented before the stage check, so callbacks from any
     * earlier request are ignored even if no stage was built.
     */
    void stop() {
        requestId++;
        if (stage == null) return;
        if (choiceDialog != null) {
            // The reference is cleared before dismissing, so the dialog's dismiss listener finds a
            // mismatch and does not reveal controls on a closing session.
            Dialog dialog = choiceDialog;
            choiceDialog = null;
            dialog.dismiss();
        }
        dragging = false;
        // Progress is captured and saved while the player still exists, and fullscreen is left
        // while stage is still set, before clearVideo and the nulling below.
        capture();
        persist();
        if (fullscreen) setFullscreen(false);
        clearVideo();
        stage.setKeepScreenOn(false);
        if (startupPoster != null) {
            // Loads an empty URL into the poster view before dropping it.
            host.artwork(startupPoster, "");
            startupPoster = null;
        }
        stage = null;
        chapters = null;
        chapterOverlay = null;
        qualityControl = null;
        header = null;
        pictureGestures = null;
        gestureFeedback = null;
        movie = null;
        episode = null;
        sources = null;
        sound = null;
        episodeQueue = null;
        episodeShelf = null;
        previousButton = null;
        browseButton = null;
        nextButton = null;
        ended = false;
        pip = false;
        canUseProvider = false;
    }

    private String tr(String pashto, String farsi, String english) {
        return host.tr(pashto, farsi, english);
    }

    /**
     * Converts density-independent pixels to pixels through the host.
     */
    private int dp(float value) {
        return host.dp(value);
    }

    private LinearLayout.LayoutParams row(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private GradientDrawable pill(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(28));
        return drawable;
    }

    private GradientDrawable panel(int color, int stroke, int radius) {
        return NativeStyle.surface(color, stroke, dp(radius), dp(1));
    }

    /**
     * Builds an icon button. The play glyph gets a gold fill; circular transport buttons get a
     * dark translucent fill; close and episodes get a solid dark fill; others have no fill. The
     * second panel is the ripple mask, so the ripple keeps the rounded shape.
     */
    private ImageButton control(Glyph glyph, String description,
                                 boolean circle, View.OnClickListener action) {
        ImageButton button = new ImageButton(host, null,
                android.R.attr.borderlessButtonStyle);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.CENTER);
        boolean primary = glyph == Glyph.PLAY;
        boolean useCloseStyle = glyph == Glyph.CLOSE || glyph == Glyph.EPISODES;
        int fill = primary ? 0xffead091 : circle ? 0xb8091117
                : useCloseStyle ? 0xff17232d : 0;
        int stroke = primary ? 0xa1ffdf97 : circle || useCloseStyle ? 0x33ffffff : 0;
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x36ffffff),
                panel(fill, stroke, circle ? 40 : 12),
                panel(0xffffffff, 0, circle ? 40 : 12)));
        button.setContentDescription(description);
        button.setOnClickListener(action);
        icon(button, glyph);
        return button;
    }

    private void icon(ImageButton button, Glyph glyph) {
        // The glyph is cached in the view tag, so a repeated reflectState or setMuted does not
        // create a new drawable when nothing changed.
        if (button.getTag() == glyph) return;
        button.setTag(glyph);
        boolean large = glyph == Glyph.PLAY || glyph == Glyph.PAUSE;
        // Play, pause and the skip glyphs draw at 28 dp; all others at 23 dp.
        boolean seekIcon = glyph == Glyph.BACK || glyph == Glyph.FORWARD;
        button.setImageDrawable(new TransportIcon(glyph,
                dp(large || seekIcon ? 28 : 23)));
    }

    /**
     * Shares the player's icon drawing with other screens.
     */
    static Drawable browseIcon(int size) {
        return new TransportIcon(Glyph.BROWSE, size);
    }

    static Drawable jumpIcon(boolean forward, int size) {
        return new TransportIcon(forward ? Glyph.FORWARD : Glyph.BACK, size);
    }

    static Drawable settingsIcon(int size) {
        return new TransportIcon(Glyph.SETTINGS, size);
    }

    /**
     * Draws a Glyph at any size by scaling its path grid to the bounds; stroke width and text size
     * are in grid units and scale with it.
     */
    private static final class TransportIcon extends Drawable {
        private final Paint paint;
        private final Glyph glyph;
        private final int edge;

        TransportIcon(Glyph glyph, int edge) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.glyph = glyph;
            this.edge = edge;
            // Play and pause use the dark ink colour against the gold button; every other glyph is
            // white.
            paint.setColor(glyph == Glyph.PLAY || glyph == Glyph.PAUSE
                    ? INK : Color.WHITE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(8f);
        }

        @Override public int getIntrinsicWidth() { return edge; }
        @Override public int getIntrinsicHeight() { return edge; }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            boolean instantSeek = glyph == Glyph.BACK || glyph == Glyph.FORWARD;
            // Seek glyphs are drawn on a 28-unit grid, the rest on 24.
            float vector = instantSeek ? 28f : 24f;
            int saved = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / vector, bounds.height() / vector);
            // Play is the only filled path; all other glyphs are drawn as strokes.
            paint.setStyle(glyph == Glyph.PLAY ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawPath(glyph.path, paint);
            if (instantSeek) {
                paint.setStyle(Paint.Style.FILL);
                // Skip icons also show "10", centred at grid point (14, 18) of the 28-unit grid.
                canvas.drawText("10", 14f, 18f, paint);
            }
            if (glyph == Glyph.SETTINGS) {
                // The settings glyph gets two gold knobs on its sliders; the paint goes back to
                // white afterwards because the same Paint draws every frame.
                paint.setColor(0xffe7c786);
                canvas.drawCircle(15f, 14f, 1.8f, paint);
                canvas.drawCircle(19f, 12f, 1.8f, paint);
                paint.setColor(Color.WHITE);
            }
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Plain white label used for titles, clock, time preview and messages; bold uses the default
     * typeface's bold style.
     */
    private TextView label(int size, boolean bold) {
        TextView text = new TextView(host);
        text.setTextSize(size);
        text.setTextColor(Color.WHITE);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    /**
     * Pill-shaped text button with its minimum sizes cleared, so it wraps its label instead of
     * taking the platform's default button size.
     */
    private Button chip(String label, String description, View.OnClickListener action) {
        Button button = new Button(host);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        NativeStyle.type(button, true);
        button.setTextColor(Color.WHITE);
        button.setContentDescription(description);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(pill(0xd223303a));
        button.setOnClickListener(action);
        return button;
    }
}
