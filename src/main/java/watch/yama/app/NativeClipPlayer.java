/*
 * Plays one clip inside a feed page, either through an embedded YouTube scene or through an
 * ExoPlayer, and limits playback to a window that NativeClipWindow computes once the source
 * duration is known. load() starts each attempt, and clearMedia() increments the generation
 * counter so that callbacks from an earlier player, embed or API request see a stale token and
 * return early. ExoPlayer sources are first prepared with every track disabled to read the
 * duration, then set again with clipping bounds, restored tracks and an attached PlayerView.
 * YouTube state is polled every 200 or 450 ms through readYouTube. A 25-second timeout, an
 * optional alternate source, an HLS-to-progressive fallback and a skip callback decide what
 * happens when a source cannot play, and the host drives the lifecycle through pauseClip,
 * resumeClip, setCommentsOpen and close.
 */
package watch.yama.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeClipPlayer extends FrameLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Time a source has to become playable. The timer is re-armed when embed buffering grows or
     * the viewer taps the embed, and when it fires it runs prepareTimedOut.
     */
    private static final int PREPARE_TIMEOUT_MS = 25_000;
    /**
     * Applied only after a window exists. Passing !muted as the audio-focus flag means a muted
     * clip does not request audio focus.
     */
    private static final AudioAttributes SCENE_AUDIO = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();

    private final NativeHomeActivity host;
    private final JSONObject clip;
    private final String url;
    private final String type;
    private final boolean youtube;
    /**
     * For YouTube clips, a nativeSource of type hls or file supplies a direct URL that load()
     * tries first. In every other case nativeUrl is empty.
     */
    private final boolean nativeHls;
    private final String nativeUrl;
    /**
     * Runs instead of an error when an automaticMovie clip on its primary source has no usable
     * window. It waits in deferredSkip while comments are open or the player is suspended.
     */
    private final Runnable skipIneligible;
    private final MediaSource.Factory mediaSources;

    private final NativeClipControls controls;
    private final View busy;
    private final SeekBar progress;
    private final ImageView poster;
    private final View surfaceTouch;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NativeYouTubeScene embed;
    private ExoPlayer media;
    private PlayerView surface;
    private Dialog fullscreen;
    private AlertDialog trackDialog;
    private boolean muted;

    /**
     * Play intent only: actual playback also requires that the player is not suspended and
     * comments are closed (see shouldPlay).
     */
    private boolean wantsPlay;
    private boolean available;
    /**
     * In this mode the scene waits for a tap on the embed itself. surfaceTouch is hidden so
     * touches reach the embed, and tappedProvider records an ACTION_UP there.
     */
    private boolean directTap;
    private boolean tappedProvider;
    private boolean embedReady;
    private boolean embedPlayed;
    /**
     * Set by viewer taps; it lets a later player-state-2 report from the embed be kept rather than
     * treated as a stop.
     */
    private boolean viewerRequestedPlay;
    /**
     * Last buffered fraction the embed reported. It starts at -1 so the first report always counts
     * as progress.
     */
    private double lastBuffer = -1;
    private boolean restoreOnResume;
    private boolean failed;
    private boolean commentsOpen;
    /**
     * A skip that is owed but held until comments close and the player is resumed.
     */
    private boolean deferredSkip;
    private boolean suspended;
    private boolean disposed;
    private boolean usingAlternate;
    private boolean alternateFailed;
    /**
     * Incremented by every clearMedia. Asynchronous callbacks capture it as a token and do nothing
     * once it no longer matches.
     */
    private int generation;
    private int elapsed;
    /**
     * Null until a duration is known. Its presence gates seeking, volume, and progress updates.
     */
    private NativeClipWindow window;
    private final Runnable timeout = this::prepareTimedOut;

    private final Runnable readEmbed = this::readYouTube;
    /**
     * Refreshes the progress bar every 160 ms while an ExoPlayer is available. It stops
     * rescheduling itself when any guard fails and is restarted on STATE_READY.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || failed || suspended || !available || media == null) return;
            elapsed = window.clampOffset(media.getCurrentPosition());
            controls.progress(elapsed, window.length());
            handler.postDelayed(this, 160);
        }
    };

    /**
     * Builds the poster, the touch layer and the controls; no media opens until load(). A negative
     * starting elapsed is raised to 0 and later clamped into the clip window.
     */
    NativeClipPlayer(NativeHomeActivity host, JSONObject clip, boolean muted, int elapsed,
                     boolean wantsPlay, IntConsumer change, Runnable volumeChanged,
                     Runnable skipIneligible, MediaSource.Factory mediaSources) {
        super(host);
        this.host = host;
        this.clip = clip;
        this.skipIneligible = skipIneligible;
        this.mediaSources = mediaSources;
        this.muted = muted;
        this.wantsPlay = wantsPlay;
        this.elapsed = Math.max(0, elapsed);

        JSONObject source = clip.optJSONObject("source");
        url = NativeTitles.text(source, "url");
        type = NativeTitles.text(source, "type");
        youtube = type.equals("youtube");
        // Only YouTube clips read nativeSource. For other clips primarySource is null and
        // nativeUrl stays empty.
        JSONObject primarySource = youtube ? clip.optJSONObject("nativeSource") : null;
        String secondaryType = NativeTitles.text(primarySource, "type");
        nativeHls = "hls".equals(secondaryType);
        nativeUrl = (nativeHls || "file".equals(secondaryType))
                ? NativeSources.mediaUrl(NativeTitles.text(primarySource, "url"))
                : "";

        setBackgroundColor(0xFF070D10);
        poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(poster, mediaFrame());
        String image = NativeTitles.text(clip, "image");
        if (!image.isEmpty()) host.artwork(poster, image);
        surfaceTouch = new View(host);
        surfaceTouch.setOnClickListener(view -> {
            toggle();
        });
        surfaceTouch.setContentDescription(host.tr("صحنه", "صحنه", "Scene"));
        surfaceTouch.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        GestureDetector gesture = new GestureDetector(host, new GestureDetector.SimpleOnGestureListener() {
            // onDown returns true so the detector keeps receiving the rest of the gesture. Single
            // taps go through performClick, so the click listener handles them.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent event) {
                surfaceTouch.performClick();
                return true;
            }
            @Override public boolean onFling(MotionEvent first, MotionEvent last, float velocityX,
                                             float velocityY) {
                // A fling pages the feed only if it moves at least 45 dp vertically, its vertical
                // speed is at least its horizontal speed, and the player is not fullscreen. An
                // upward fling (negative velocityY) sends +1 and a downward one sends -1, posted
                // and dropped if the player was closed in between.
                if (fullscreen != null || first == null
                        || Math.abs(last.getY() - first.getY()) < host.dp(45)
                        || Math.abs(velocityY) < Math.abs(velocityX)) return false;
                int direction = velocityY < 0 ? 1 : -1;
                handler.post(() -> {
                    if (!disposed) change.accept(direction);
                });
                return true;
            }
        });
        surfaceTouch.setOnTouchListener((view, event) -> gesture.onTouchEvent(event));
        addView(surfaceTouch, mediaFrame());

        // The clip's duration in seconds, defaulting to 30, is passed to the controls in
        // milliseconds. The mute action flips the flag, notifies the host, then applies and
        // restyles.
        controls = new NativeClipControls(host, youtube, clip.optInt("duration", 30) * 1000,
                this::toggle, () -> {
            this.muted = !this.muted;
            volumeChanged.run();
            applyVolume();
            styleControls();
        }, this::toggleFullscreen, this::seekTo, this::chooseTracks);
        busy = controls.loading;
        progress = controls.seek;
        addView(controls, new FrameLayout.LayoutParams(MATCH, MATCH));
        styleControls();
    }

    /**
     * Ignored until a window exists. The position is clamped by the window and sent to whichever
     * backend is installed: the embed or the ExoPlayer.
     */
    private void seekTo(int position) {
        if (!available || window == null) {
            return;
        }
        elapsed = window.clampOffset(position);
        if (embed != null) {
            embed.seek(elapsed);
        } else if (media != null) {
            media.seekTo(elapsed);
        }
        controls.progress(elapsed, window.length());
    }

    /**
     * Each call first tears down the previous attempt, so retries and fallbacks start with a fresh
     * generation. While suspended it only sets restoreOnResume and returns. Sources are tried in
     * this order: nativeUrl unless it already failed, the YouTube embed, Aparat through the API,
     * then url directly (as HLS when the type is hls).
     */
    void load() {
        clearMedia();
        disposed = false;
        failed = false;
        busy.setVisibility(VISIBLE);
        progress.setVisibility(VISIBLE);
        poster.setVisibility(VISIBLE);
        styleControls();
        if (suspended) {
            restoreOnResume = true;
            busy.setVisibility(GONE);
            return;
        }
        int token = generation;
        // The timeout is not armed while comments are open; setCommentsOpen arms it when they
        // close.
        if (!commentsOpen) handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
        usingAlternate = !alternateFailed && !nativeUrl.isEmpty();
        if (usingAlternate) {
            open(nativeUrl, nativeHls, token, "");
        } else if (youtube) {
            openYouTube(token);
        } else if (type.equals("aparat")) {
            // Aparat URLs must be this API path with a 3 to 32 character alphanumeric id. Anything
            // else fails without a request.
            if (!url.matches("/api/aparat/[a-zA-Z0-9]{3,32}")) {
                error();
                return;
            }
            host.api("GET", url, null, response -> {
                if (generation != token || disposed || failed) return;
                String hls = NativeSources.aparatMedia(NativeTitles.text(response, "url"), ".m3u8");
                String progressive = NativeSources.aparatMedia(NativeTitles.text(response, "mp4Url"), ".mp4");
                if (hls.isEmpty() && progressive.isEmpty()) {
                    error();
                } else {
                    // HLS is preferred. When both URLs exist, the mp4 becomes the progressive
                    // fallback that playbackFailed retries with.
                    open(hls.isEmpty() ? progressive : hls, !hls.isEmpty(), token,
                            hls.isEmpty() ? "" : progressive);
                }
            }, error -> {
                if (generation == token && !disposed) error();
            });
        } else {
            open(url, type.equals("hls"), token, "");
        }
    }

    private boolean shouldPlay() {
        return wantsPlay && !suspended && !commentsOpen;
    }

    private void openYouTube(int token) {
        try {
            // The scene's failure callback raises an error only if this attempt is still current.
            embed = new NativeYouTubeScene(host, () -> {
                if (token == generation && !disposed) error();
            });
            // Returns false so the embed still handles the touch. An ACTION_UP during directTap
            // marks tappedProvider and restarts the timeout.
            embed.setOnTouchListener((view, event) -> {
                if (directTap && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tappedProvider = true;
                    handler.removeCallbacks(timeout);
                    handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
                }
                return false;
            });
            // Inserted at index 0, so it lies beneath the poster, the touch layer and the controls
            // until the poster is hidden.
            addView(embed, 0, mediaFrame());
            embed.open(url, clip.optInt("start"));
            // When play is not wanted no loading is expected, so the timeout and the spinner are
            // cleared.
            if (!wantsPlay) {
                handler.removeCallbacks(timeout);
                busy.setVisibility(GONE);
            }
            handler.post(readEmbed);
        } catch (IOException | RuntimeException ignored) {
            error();
        }
    }

    /**
     * Reads the embed state asynchronously and reschedules only while the same embed is installed,
     * so clearing or replacing the embed ends the loop. The delay is 200 ms while playback is
     * wanted and 450 ms otherwise.
     */
    private void readYouTube() {
        NativeYouTubeScene current = embed;
        if (current == null || suspended || disposed || failed) return;
        current.read(state -> {
            if (embed != current || suspended || disposed || failed) return;
            if (state != null) updateYouTube(current, state);
            if (embed == current) handler.postDelayed(readEmbed, shouldPlay() ? 200 : 450);
        });
    }

    /**
     * Reads the embed state array by index. Index 0 is a status (negative fails, 0 not ready yet),
     * 1 a duration, 2 a position, 3 to 5 flags, 6 a player state and 7 a buffered fraction.
     */
    private void updateYouTube(NativeYouTubeScene current, JSONArray state) {
        int status = state.optInt(0);
        if (status < 0) { error(); return; }
        if (status == 0) return;
        // The first ready report applies the current play intent once.
        if (!embedReady) {
            embedReady = true;
            current.playing(shouldPlay());
        }
        int playerState = state.optInt(6);
        // In player state 3, while waiting to play, buffered growth of more than 0.002 pushes the
        // timeout back. For example, going from 0.100 to 0.103 re-arms it, but 0.101 does not.
        if (playerState == 3 && shouldPlay() && !directTap) {
            double bufferedFraction = state.optDouble(7, -1);
            if (bufferedFraction > lastBuffer + .002) {
                lastBuffer = bufferedFraction;
                handler.removeCallbacks(timeout);
                handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
            }
        }
        // After the embed has played, a player-state-2 report while play is wanted, but not newly
        // requested by the viewer, counts as a stop. The intent is dropped and the poster returns.
        if (embedPlayed && playerState == 2 && shouldPlay() && !viewerRequestedPlay) {
            wantsPlay = false;
            embedPlayed = false;
            current.playing(false);
            poster.setVisibility(VISIBLE);
            busy.setVisibility(GONE);
            styleControls();
        }
        // Flag 4 while play is wanted: if the viewer already tapped the embed, the attempt fails;
        // otherwise playback is handed to the viewer.
        if (state.optBoolean(4) && shouldPlay()) {
            if (tappedProvider) {
                error();
                return;
            }
            awaitViewerStart();
        }

        long duration = state.optLong(1);
        // The window is resolved once per attempt, from the first positive duration. This branch
        // returns early, so progress updates begin with the next poll.
        if (window == null && duration > 0) {
            window = NativeClipWindow.resolve(clip.optInt("start"), clip.optInt("duration", 30),
                    duration, clip.optBoolean("automaticMovie"), clip.has("sceneId"),
                    clip.optDouble("automaticMovieSample"));
            if (window == null) {
                noWindow(generation);
                return;
            }
            elapsed = window.clampOffset(elapsed);
            progress.setMax(window.length());
            // Starts the embed right away only if play is wanted and no direct tap is pending.
            current.bounds(window, elapsed, shouldPlay() && !directTap, muted);
            if (directTap && shouldPlay()) current.awaitTap();
            available = true;
            controls.progress(elapsed, window.length());
            styleControls();
            return;
        }

        // While flag 3 is off the poster is shown, unless a direct tap is pending.
        if (!directTap && !state.optBoolean(3)) poster.setVisibility(VISIBLE);
        // In directTap mode nothing updates until flag 5 is also set, and the first such report
        // leaves directTap mode.
        if (window != null && state.optBoolean(3) && !(directTap && !state.optBoolean(5))) {
            if (directTap) setDirectTap(false);
            // Flag 5 marks actual playback. Clearing viewerRequestedPlay lets a later
            // player-state-2 report stop playback through the check above.
            if (state.optBoolean(5)) {
                viewerRequestedPlay = false;
                embedPlayed = true;
            }
            if (!shouldPlay() || state.optBoolean(5)) {
                handler.removeCallbacks(timeout);
                busy.setVisibility(GONE);
                poster.setVisibility(shouldPlay() ? GONE : VISIBLE);
            }
            // The embed reports an absolute position, so the window start is subtracted before
            // clamping.
            elapsed = window.clampOffset(state.optLong(2) - window.start);
            controls.progress(elapsed, window.length());
        }
    }

    /**
     * A ready embed that was asked to play but never played is handed to the viewer instead of
     * failing. Every other timeout becomes an error.
     */
    private void prepareTimedOut() {
        if (embed != null && embedReady && shouldPlay() && !directTap && !embedPlayed) {
            awaitViewerStart();
        } else {
            error();
        }
    }

    /**
     * If the viewer asked to play, the scene switches to waiting for a tap on the embed itself.
     * Otherwise the play intent is dropped and the poster is shown.
     */
    private void awaitViewerStart() {
        handler.removeCallbacks(timeout);
        busy.setVisibility(GONE);
        if (viewerRequestedPlay) {
            setDirectTap(true);
            embed.awaitTap();
            poster.setVisibility(GONE);
        } else {
            wantsPlay = false;
            embed.playing(false);
            poster.setVisibility(VISIBLE);
            styleControls();
        }
    }

    /**
     * Hiding surfaceTouch lets touches reach the embed beneath it. tappedProvider resets on every
     * switch.
     */
    private void setDirectTap(boolean enabled) {
        directTap = enabled;
        tappedProvider = false;
        surfaceTouch.setVisibility(enabled ? GONE : VISIBLE);
        if (enabled) busy.setVisibility(GONE);
        styleControls();
    }

    /**
     * Synchronous failures while building the player go through the same fallback path as playback
     * errors.
     */
    private void open(String address, boolean hls, int token, String progressiveFallback) {
        try {
            prepareTitle(address, hls, token, progressiveFallback);
        } catch (RuntimeException failure) {
            playbackFailed(token, address, progressiveFallback, failure.getClass().getSimpleName());
        }
    }

    /**
     * Two-phase start. First the plain item is prepared muted, with video, audio and text
     * disabled, so only the timeline loads. Then onTimelineChanged computes the window and sets
     * the item again with clipping, restored tracks and a surface.
     */
    private void prepareTitle(String address, boolean hls, int token,
                               String progressiveFallback) {
        String mediaUrl = NativeSources.mediaUrl(address);
        if (mediaUrl.isEmpty()) { error(); return; }
        Uri uri = Uri.parse(mediaUrl);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (hls) {
            // Force HLS handling regardless of the URL's extension.
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(host)
                .setEnableDecoderFallback(true);
        // Small buffers: 3 to 20 s, with 1 s needed to start and 2 s after a rebuffer, capped at
        // 16,777,216 bytes.
        DefaultLoadControl buffer = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3_000, 20_000, 1_000, 2_000)
                .setTargetBufferBytes(16 * 1024 * 1024).build();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(host, renderers)
                .setLoadControl(buffer);
        if (mediaSources != null) builder.setMediaSourceFactory(mediaSources);
        ExoPlayer player = builder.build();
        media = player;
        player.setVolume(0f);
        TrackSelectionParameters playbackTracks = player.getTrackSelectionParameters();
        player.setTrackSelectionParameters(playbackTracks.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        player.addListener(new Player.Listener() {
            @Override public void onTimelineChanged(Timeline timeline, int reason) {
                // Only the first non-placeholder timeline of the current attempt is used; once
                // window is set, later timeline changes do nothing.
                if (!current(token, player) || window != null || timeline.isEmpty()) return;
                Timeline.Window source = timeline.getWindow(0, new Timeline.Window());
                if (source.isPlaceholder) return;
                // Live or dynamic sources have no fixed duration to clip, so they go to noWindow.
                if (source.isLive() || source.isDynamic) { noWindow(token); return; }
                long duration = source.getDurationMs();
                // A duration that is not positive, such as an unset one, waits for a later
                // timeline.
                if (duration <= 0) return;
                // An alternate source that ends before the requested clip cannot serve it.
                if (usingAlternate && !clip.optBoolean("automaticMovie")
                        && duration + 50
                        < (clip.optLong("start")
                        + clip.optLong("duration", 30)) * 1000L) {
                    // Example: a start of 100 s and a duration of 30 s need 130000 ms. A 129900 ms
                    // source gives 129950 < 130000 and is rejected.
                    noWindow(token);
                    return;
                }
                // An automaticMovie clip on a source that cannot seek has no usable window.
                if (!source.isSeekable && clip.optBoolean("automaticMovie")) { noWindow(token); return; }
                window = NativeClipWindow.resolve(clip.optInt("start", 0),
                        clip.optInt("duration", 30), duration,
                        clip.optBoolean("automaticMovie"), clip.has("sceneId"),
                        clip.optDouble("automaticMovieSample"));
                if (window == null) { noWindow(token); return; }
                elapsed = window.clampOffset(elapsed);
                progress.setMax(window.length());
                MediaItem.ClippingConfiguration bounds = new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(window.start).setEndPositionMs(window.end).build();
                // The item replacement is posted, and the token check repeats because a newer
                // attempt may have started in between.
                handler.post(() -> {
                if (!current(token, player)) return;
                try {
                // With clipping from window.start, positions are relative to the clip, so elapsed
                // is passed as an offset into it.
                player.setMediaItem(item.setClippingConfiguration(bounds).build(), elapsed);
                // Tracks stayed disabled while the duration was probed; restore them
                // and attach the video surface now that the clip window is known.
                player.setTrackSelectionParameters(playbackTracks);
                surface = (PlayerView) host.getLayoutInflater()
                        .inflate(R.layout.native_atar_video, NativeClipPlayer.this, false);
                surface.setPlayer(player);
                addView(surface, 0, mediaFrame());
                // Repeat-one loops the clipped window.
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                applyVolume();
                handler.removeCallbacks(timeout);
                if (!commentsOpen) handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
                player.prepare();
                player.setPlayWhenReady(shouldPlay());
                } catch (RuntimeException failure) {
                    playbackFailed(token, address, progressiveFallback,
                            failure.getClass().getSimpleName());
                }
                });
            }
            @Override public void onPlaybackStateChanged(int playerState) {
                if (!current(token, player)) return;
                // Before a surface exists the player is only reading the duration. A READY state
                // with no window and no positive duration means the source cannot be clipped.
                if (surface == null) {
                    if (playerState == Player.STATE_READY && window == null
                            && player.getDuration() <= 0) {
                        noWindow(token);
                    }
                    return;
                }
                // Ready after the clipped item is set: controls become available and the progress
                // tick restarts, after any pending tick is removed.
                if (playerState == Player.STATE_READY) {
                    available = true;
                    handler.removeCallbacks(timeout);
                    busy.setVisibility(GONE);
                    handler.removeCallbacks(tick);
                    tick.run();
                    styleControls();
                } else if (playerState == Player.STATE_BUFFERING && wantsPlay) {
                    busy.setVisibility(VISIBLE);
                }
            }
            @Override public void onRenderedFirstFrame() {
                if (current(token, player) && surface != null) poster.setVisibility(GONE);
            }
            @Override public void onTracksChanged(Tracks tracks) {
                if (current(token, player)) {
                    // The track button appears only once a surface is attached and the tracks
                    // offer languages.
                    controls.showTracks(surface != null && NativeMediaTracks.hasLanguages(tracks));
                }
            }
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
                if (!current(token, player) || surface == null) return;
                // Only audio-focus loss and audio becoming noisy update the intent, so the
                // controls match the pause. Viewer toggles set wantsPlay themselves.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
                    wantsPlay = ready;
                    styleControls();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (!current(token, player)) return;
                playbackFailed(token, address, progressiveFallback, error.getErrorCodeName());
            }
        });
        player.setMediaItem(item.build());
        player.prepare();
    }
    private boolean current(int token, ExoPlayer player) {
        return !disposed && !failed && token == generation && media == player;
    }

    /**
     * Runs posted, after the failing callback returns. It retries once with the progressive
     * fallback if one exists and differs from the failed address. The retry passes an empty
     * fallback, so a second failure raises an error, and clearMedia's new generation becomes the
     * retry's token.
     */
    private void playbackFailed(int token, String address, String progressiveFallback, String code) {
        handler.post(() -> {
            if (generation != token || disposed || failed) return;
            Log.w("YamaClipPlayer", "Cannot prepare " + type + " scene (" + code + ")");
            if (!progressiveFallback.isEmpty() && !progressiveFallback.equals(address)) {
                clearMedia();
                handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
                open(progressiveFallback, false, generation, "");
            } else {
                error();
            }
        });
    }

    /**
     * Only automaticMovie clips on their primary source are skipped. Other cases raise an error,
     * which on the alternate source means moving on to the next source.
     */
    private void noWindow(int token) {
        handler.post(() -> {
            if (generation != token || disposed) return;
            if (!usingAlternate && clip.optBoolean("automaticMovie")) {
                clearMedia();
                if (commentsOpen || suspended) deferredSkip = true;
                else skipIneligible.run();
            }
            else error();
        });
    }

    /**
     * The embed always receives the mute state. The ExoPlayer receives it only after its window is
     * set, since before that it is a muted duration probe.
     */
    private void applyVolume() {
        if (embed != null) embed.volume(muted);
        if (media == null || window == null) return;
        media.setAudioAttributes(SCENE_AUDIO, !muted);
        media.setHandleAudioBecomingNoisy(!muted);
        media.setVolume(muted ? 0f : 1f);
    }

    /**
     * On a failed clip a tap retries from scratch. It clears alternateFailed so the alternate
     * source is tried again, and marks the play as viewer-requested.
     */
    private void toggle() {
        if (disposed) return;
        if (failed) {
            alternateFailed = false;
            wantsPlay = true;
            viewerRequestedPlay = true;
            load();
            return;
        }
        wantsPlay = !wantsPlay;
        viewerRequestedPlay = wantsPlay;
        // A new play resets the embed's played flag and buffer baseline, so stop detection and
        // timeout extension start fresh.
        if (embed != null && wantsPlay) {
            embedPlayed = false;
            lastBuffer = -1;
        }
        if (surface != null && media != null) media.setPlayWhenReady(shouldPlay());
        if (embed != null) {
            if (!wantsPlay) {
                if (directTap) setDirectTap(false);
                poster.setVisibility(VISIBLE);
            }
            embed.playing(shouldPlay());
            // While the poster still covers the embed, the spinner and the timeout follow the new
            // intent.
            if (poster.getVisibility() == VISIBLE) {
                handler.removeCallbacks(timeout);
                busy.setVisibility(shouldPlay() ? VISIBLE : GONE);
                if (shouldPlay()) handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
            }
        }
        styleControls();
    }

    private void styleControls() {
        // The first flag is true only for a YouTube embed that is not yet available, not failed,
        // not on the alternate source and not wanted to play.
        controls.state(youtube && !usingAlternate && !failed && !available && !wantsPlay, directTap, failed,
                available, wantsPlay, muted, fullscreen != null);
    }

    /**
     * Moves this view into a fullscreen dialog and back. The parent, index, layout params and
     * outline clipping are saved, and the dismiss listener restores them; a stale dialog's
     * dismissal does nothing because of the identity check.
     */
    private void toggleFullscreen() {
        if (fullscreen != null) {
            fullscreen.dismiss();
            return;
        }
        if (!(getParent() instanceof ViewGroup) || host.isFinishing() || host.isDestroyed()) return;
        ViewGroup origin = (ViewGroup) getParent();
        int index = origin.indexOfChild(this);
        ViewGroup.LayoutParams originalSize = getLayoutParams();
        boolean clipOutline = getClipToOutline();
        Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout screen = new FrameLayout(host);
        screen.setLayoutDirection(getLayoutDirection());
        screen.setBackgroundColor(0xFF000000);
        dialog.setContentView(screen);
        dialog.setOnDismissListener(value -> {
            if (fullscreen != dialog) return;
            fullscreen = null;
            screen.removeView(this);
            setClipToOutline(clipOutline);
            if (!disposed && !host.isDestroyed()) {
                // Math.min keeps the saved index valid if siblings were removed while fullscreen.
                origin.addView(this, Math.min(index, origin.getChildCount()), originalSize);
                styleControls();
            }
        });
        // If show() throws BadTokenException the view has not been moved and fullscreen is unset,
        // so returning leaves everything as it was.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            return;
        }
        fullscreen = dialog;
        setClipToOutline(false);
        origin.removeView(this);
        screen.addView(this, new FrameLayout.LayoutParams(MATCH, MATCH));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(MATCH, MATCH);
            WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                    window, window.getDecorView());
            bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            bars.hide(WindowInsetsCompat.Type.systemBars());
        }
        styleControls();
    }

    /**
     * Media layers leave the same 60 dp at the bottom that onMeasure adds below the 16:9 area.
     */
    private FrameLayout.LayoutParams mediaFrame() {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.TOP | Gravity.START);
        layout.bottomMargin = host.dp(60);
        return layout;
    }

    /**
     * The feed may page only for touches within the touch layer's vertical bounds, and only when
     * comments, a direct tap and fullscreen are all inactive.
     */
    boolean allowsPagingAt(float y) {
        return !disposed && !commentsOpen && !directTap && fullscreen == null
                && y >= surfaceTouch.getTop() && y < surfaceTouch.getBottom();
    }
    int elapsed() { return elapsed; }
    boolean wantsPlay() { return wantsPlay; }
    boolean muted() { return muted; }

    /**
     * Opening comments pauses playback through shouldPlay. Closing them may run a deferred skip
     * first, then re-arms the timeout only if the clip is still waiting to start.
     */
    void setCommentsOpen(boolean open) {
        if (commentsOpen == open || disposed) return;
        commentsOpen = open;
        if (surface != null && media != null) media.setPlayWhenReady(shouldPlay());
        if (!open && consumeDeferredSkip()) return;
        if (embed != null) {
            if (directTap && shouldPlay()) embed.awaitTap();
            else embed.playing(shouldPlay());
        }
        handler.removeCallbacks(timeout);
        // The re-arm needs no failure and no suspension. The clip must also be unavailable or have
        // an embed under a visible poster, a YouTube clip must want play, and a direct tap must
        // already have happened on the embed.
        if (!open && !failed && !suspended
                && (!available || (embed != null && poster.getVisibility() == VISIBLE))
                && (!youtube || wantsPlay) && (!directTap || tappedProvider)) {
            handler.postDelayed(timeout, PREPARE_TIMEOUT_MS);
        }
    }

    /**
     * Runs the held skip only once the player is resumed, comments are closed and the player is
     * not disposed, and reports whether it ran.
     */
    private boolean consumeDeferredSkip() {
        if (!deferredSkip || suspended || commentsOpen || disposed) return false;
        deferredSkip = false;
        skipIneligible.run();
        return true;
    }

    /**
     * Releases the player entirely and keeps the position so resumeClip can rebuild it through
     * load. A failed clip keeps its error state and does not set restoreOnResume.
     */
    void pauseClip() {
        if (suspended || disposed) return;
        suspended = true;
        if (failed) return;
        // The position is read before clearMedia releases the player.
        if (available && media != null) elapsed = window.clampOffset(media.getCurrentPosition());
        restoreOnResume = true;
        clearMedia();
        poster.setVisibility(VISIBLE);
        busy.setVisibility(GONE);
    }

    void resumeClip() {
        if (!suspended || disposed) return;
        suspended = false;
        // A pending skip takes priority over restoring. If the skip cannot run yet, deferredSkip
        // stays set and nothing loads.
        if (consumeDeferredSkip() || deferredSkip) return;
        if (restoreOnResume) {
            restoreOnResume = false;
            load();
        }
    }

    /**
     * A failure on the alternate source marks it failed and reloads along the normal path. Any
     * other failure is final until the viewer taps.
     */
    private void error() {
        if (disposed) return;
        if (usingAlternate) {
            alternateFailed = true;
            usingAlternate = false;
            load();
        } else {
            failed = true;
            clearMedia();
            poster.setVisibility(VISIBLE);
            busy.setVisibility(GONE);
            progress.setProgress(0);
            styleControls();
        }
    }

    /**
     * Only one dialog opens at a time, and a choice runs only if the same player is still
     * installed, since clearMedia replaces it.
     */
    private void chooseTracks() {
        ExoPlayer current = media;
        if (!available || current == null || trackDialog != null) return;
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        NativeMediaTracks.append(host, current, false, names, actions);
        if (names.isEmpty()) return;
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(host.tr("غږ او فرعي لیکنې", "صدا و زیرنویس", "Audio and subtitles"))
                .setItems(names.toArray(new String[0]), (choice, which) -> {
                    if (media == current) actions.get(which).run();
                }).create();
        trackDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (trackDialog == dialog) trackDialog = null;
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setLayoutDirection(getLayoutDirection());
        }
    }
    /**
     * Retires the current attempt. The generation bump and removal of pending runnables come
     * before the embed and player go away. Fields are nulled before the old surface is detached
     * and the player released, and failures there are logged, not thrown.
     */
    private void clearMedia() {
        if (trackDialog != null) {
            trackDialog.dismiss();
            trackDialog = null;
        }
        controls.showTracks(false);
        generation++;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(readEmbed);
        if (directTap) setDirectTap(false);
        embedPlayed = false;
        embedReady = false;
        lastBuffer = -1;
        if (embed != null) {
            NativeYouTubeScene old = embed;
            embed = null;
            removeView(old);
            old.close();
        }
        available = false;
        window = null;

        PlayerView oldSurface = surface;
        ExoPlayer oldPlayer = media;
        surface = null;
        media = null;
        if (oldSurface != null) {
            try { oldSurface.setPlayer(null); }
            catch (RuntimeException ignored) {
                Log.w("YamaClipPlayer", "Could not detach the retired video surface");
            }
            removeView(oldSurface);
        }
        if (oldPlayer != null) {
            try { oldPlayer.release(); }
            catch (RuntimeException ignored) {
                Log.w("YamaClipPlayer", "Could not release the retired decoder");
            }
        }
    }

    /**
     * disposed is set first, so the fullscreen dismiss listener does not reattach the view and
     * pending callbacks do nothing.
     */
    void close() {
        disposed = true;
        deferredSkip = false;
        if (fullscreen != null) fullscreen.dismiss();
        restoreOnResume = false;
        poster.setVisibility(VISIBLE);
        busy.setVisibility(GONE);
        clearMedia();
    }

    /**
     * Unless the player is fullscreen or the height is fixed, the height is 16:9 of the width plus
     * 60 dp, limited by the spec. For example, a width of 1080 px gives 608 px plus 60 dp.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (fullscreen != null || MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int preferred = Math.round(MeasureSpec.getSize(widthSpec) * 9f / 16f)
                + host.dp(60);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                resolveSize(preferred, heightSpec), MeasureSpec.EXACTLY));
    }
}
