/*
 * Runs a full-screen feed of clips fetched from /api/shorts, one NativeClipPlayer at a time, and
 * also hands out a live guide view. atar(route) works out the wanted slug and sceneId from the
 * route, then either reuses a feed loaded under a minute ago or fetches a new one; showFeed and
 * renderScene then build the player and layout for sceneIndex. stop() bumps a generation counter
 * so late API replies are dropped, and it writes the playing position back into the route object
 * the caller passed. Position, play state and mute carry across clips through savedTime,
 * savedPlaying and muted. An open comments sheet blocks paging and can put off a skip until it
 * closes.
 */
package watch.yama.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.source.MediaSource;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native full-screen scene feed, one clip at a time, plus the live channel guide.
 */
final class NativeChannels {
  private final NativeHomeActivity host;
  private final MediaSource.Factory sceneSources;
  private NativeLiveGuide liveGuide;
  private NativeSceneLayout scene;
  private LinearLayout body;
  private NativeClipPlayer player;
  private JSONArray clips;
  private boolean commentsEnabled;
  /**
   * Elapsed-realtime stamp of the last successful feed load; atar compares it with FEED_REUSE_MS
   * to decide whether to fetch again.
   */
  private long feedLoadedAt;
  private Dialog commentsSheet;
  /**
   * Set when the player rejects a clip while the comments sheet is open; the sheet's close
   * callback then performs the skip. releaseClip clears it.
   */
  private boolean skipAfterComments;
  private int sceneIndex;
  /**
   * Start position handed to the next NativeClipPlayer. releaseClip captures it, and renderScene
   * resets it to 0 when moving to a different clip.
   */
  private int savedTime;
  private Button likeButton;
  /**
   * Slugs with a like PUT in flight. While a slug is here, readLike skips its GET and the click
   * listener refuses a second toggle.
   */
  private final Set<String> savingLikes = new HashSet<>();
  private boolean savedPlaying = true;
  private boolean muted = true;
  private boolean background;
  /**
   * The caller's route object, kept by reference and changed in place: openComments is removed and
   * rememberScene writes scene fields into it.
   */
  private JSONObject sceneRoute;
  /**
   * Bumped by stop(). loadClips captures it as a token and ignores any reply whose token no longer
   * matches.
   */
  private int generation;
  /**
   * sceneSlug and sceneId name the scene to show. visibleSlug is the slug on screen, or empty when
   * none, and is used to drop like replies for clips that have gone.
   */
  private String sceneSlug = "";
  private String visibleSlug = "";
  private String sceneId = "";

  /**
   * A feed loaded less than 60 seconds ago is shown again without a new request.
   */
  private static final long FEED_REUSE_MS = 60_000L;

  /**
   * Calls open with the first channel whose "id" equals requestedId, or unavailable when none
   * matches. A null or empty id calls neither callback.
   */
  static void openLinkedChannel(
      String requestedId,
      JSONArray channels,
      Consumer<JSONObject> open,
      Runnable unavailable) {
    if (requestedId == null || requestedId.isEmpty()) return;
    for (JSONObject channel : NativeTitles.items(channels)) {
      if (requestedId.equals(NativeTitles.text(channel, "id"))) { open.accept(channel); return; }
    }
    unavailable.run();
  }

  NativeChannels(NativeHomeActivity host) { this(host, null); }

  /** An optional media source factory for scene playback; may be null. */
  NativeChannels(NativeHomeActivity host, MediaSource.Factory sceneSources) {
    this.host = host;
    this.sceneSources = sceneSources;
  }

  View atar() { return atar(new JSONObject()); }
  View atar(JSONObject route) {
    // stop() runs first so the outgoing clip is saved into its own route and pending loads become
    // stale before sceneRoute is replaced.
    stop();
    sceneRoute = route;
    String requestedSlug = NativeTitles.text(route, "slug");
    String requestedSceneId = NativeTitles.text(route, "sceneId");
    // A new slug, or the same slug with a different sceneId, starts from 0 and playing. For
    // example, a route with slug "a" and sceneId "" while "a"/"x" is current counts as a change.
    // An empty slug keeps the previous scene.
    if (!requestedSlug.isEmpty()
        && (!requestedSlug.equals(sceneSlug) || !requestedSceneId.equals(sceneId))) {
      sceneSlug = requestedSlug;
      sceneId = requestedSceneId;
      savedTime = 0;
      savedPlaying = true;
    }
    // Saved playback is restored only when the route's slug matches the current one. With an empty
    // requested slug and a non-empty sceneSlug the check fails, so sceneTime is ignored.
    if (route.has("sceneTime") && requestedSlug.equals(sceneSlug)) {
      savedTime = Math.max(0, route.optInt("sceneTime"));
      savedPlaying = route.optBoolean("scenePlaying", true);
      muted = route.optBoolean("sceneMuted", true);
    }
    scene = new NativeSceneLayout(host);
    body = scene.status;
    // Reuse needs loaded clips that are still fresh and still contain the requested scene. For
    // example, loaded at 100000 ms and opened at 150000 ms is reused; opened at 170000 ms is
    // fetched again.
    boolean reusableScene =
        clips != null
            && SystemClock.elapsedRealtime() - feedLoadedAt < FEED_REUSE_MS
            && (requestedSlug.isEmpty() || findScene(requestedSlug, requestedSceneId) >= 0);
    if (reusableScene) showFeed();
    else loadClips(generation);
    return scene;
  }

  private void loadClips(int token) {
    loading(tr(
        "\u0635\u062d\u0646\u06d0 \u0686\u0645\u062a\u0648 \u06a9\u06d0\u0696\u064a\u2026",
        "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0635\u062d\u0646\u0647\u200c\u0647\u0627\u2026",
        "Loading scenes\u2026"));
    host.api("GET", "/api/shorts?runtime=player", null, response -> {
      // A reply that arrives after stop() or a newer atar has a stale token and is dropped.
      if (token != generation) return;
      clips = response.optJSONArray("clips");
      // A reply without a "clips" array shows the error view with a retry. commentsEnabled
      // defaults to true when the server omits it.
      if (clips == null) { loadError(() -> loadClips(token)); return; }
      commentsEnabled = response.optBoolean("commentsEnabled", true);
      feedLoadedAt = SystemClock.elapsedRealtime();
      showFeed();
    }, error -> { if (token == generation) loadError(() -> loadClips(token)); });
  }

  /**
   * Returns the index of the first clip with a matching slug, where an empty sceneIdentity accepts
   * any sceneId, or -1. Needs clips to be non-null.
   */
  private int findScene(String slug, String sceneIdentity) {
    for (int index = 0; index < clips.length(); index++) {
      JSONObject candidate = clips.optJSONObject(index);
      if (slug.equals(NativeTitles.text(candidate, "slug"))
          && (sceneIdentity.isEmpty() || sceneIdentity.equals(NativeTitles.text(candidate, "sceneId")))) return index;
    }
    return -1;
  }

  private void showFeed() {
    if (clips.length() == 0) {
      empty(tr(
          "\u0627\u0648\u0633 \u06a9\u0648\u0645\u0647 \u0635\u062d\u0646\u0647 \u0646\u0634\u062a\u0647.",
          "\u0641\u0639\u0644\u0627\u064b \u0635\u062d\u0646\u0647\u200c\u0627\u06cc \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.",
          "No scenes are available yet."));
      return;
    }
    int requestedIndex = findScene(sceneSlug, sceneId);
    // An unknown scene falls back to the first clip.
    sceneIndex = Math.max(0, requestedIndex);
    JSONObject clip = clips.optJSONObject(sceneIndex);
    // For an automaticMovie clip restored without a sceneId, the route's saved segment (start,
    // duration, sample) is copied onto the clip so the same segment plays again.
    if (clip != null
        && clip.optBoolean("automaticMovie")
        && sceneRoute.has("sceneStart")
        && sceneSlug.equals(NativeTitles.text(clip, "slug"))
        && sceneId.isEmpty()) {
      try {
        clip.put("start", sceneRoute.getInt("sceneStart"));
        if (sceneRoute.has("sceneDuration")) clip.put("duration", sceneRoute.getInt("sceneDuration"));
        clip.put("automaticMovieSample", sceneRoute.opt("sceneSample"));
      } catch (JSONException ignored) { /* The server sample remains the fallback. */ }
    }
    // Comments open by themselves only when the linked scene was really found and comments are
    // enabled both by the server and in settings. takeLinkedComments also uses up the request.
    boolean autoOpen =
        clip != null
            && takeLinkedComments(
                sceneRoute,
                NativeTitles.text(clip, "slug"),
                requestedIndex >= 0 && commentsEnabled && host.setting("commentsEnabled", true));
    // Direction 0 keeps savedTime when the shown clip is the same one that was requested.
    renderScene(0);
    if (autoOpen) openSceneComments(clip);
  }

  /**
   * Removes openComments from the route every time, so a linked request fires at most once.
   * Returns true only when it was requested, is available, and the clip slug is non-empty and
   * equals the route's slug.
   */
  static boolean takeLinkedComments(JSONObject route, String clipSlug, boolean available) {
    boolean requested = route.optBoolean("openComments", false);
    route.remove("openComments");
    return requested && available && !clipSlug.isEmpty()
        && clipSlug.equals(NativeTitles.text(route, "slug"));
  }

  private void renderScene(int direction) {
    JSONObject clip = clips.optJSONObject(sceneIndex);
    // The outgoing player is released first so its position lands in savedTime before the check
    // below decides whether to keep it.
    releaseClip();
    if (clip == null) { loadError(() -> loadClips(generation)); return; }
    String slug = NativeTitles.text(clip, "slug");
    String identity = NativeTitles.text(clip, "sceneId");
    if (direction != 0 || !slug.equals(sceneSlug) || !identity.equals(sceneId)) {
      savedTime = 0;
      savedPlaying = true;
    }
    sceneId = identity;
    sceneSlug = slug;
    visibleSlug = slug;
    // The player's callbacks page through change, copy its mute state into muted, and ask
    // skipIneligible to drop this exact clip.
    player = new NativeClipPlayer(host, clip, muted, savedTime, savedPlaying,
        this::change, () -> { if (player != null) muted = player.muted(); },
        () -> skipIneligible(clip), sceneSources);
    // With comments disabled, a null opener is passed to the layout.
    Runnable openComments = commentsEnabled && host.setting("commentsEnabled", true)
        ? () -> openSceneComments(clip) : null;
    IntConsumer pager = this::change;
    // The neighbours at sceneIndex - 1 and + 1 are null at the ends of the feed, because
    // optJSONObject returns null out of range.
    likeButton = scene.show(clip, clips.optJSONObject(sceneIndex - 1),
        clips.optJSONObject(sceneIndex + 1), sceneIndex, clips.length(), direction, player,
        () -> host.openTitle(slug), openComments, pager);
    // When the app is in the background, the new clip is paused before it loads.
    if (background) player.pauseClip();
    player.load();
    readLike(slug, likeButton);
  }

  private void openSceneComments(JSONObject clip) {
    // Guards against a second sheet and against opening before a player or route exists.
    if (commentsSheet != null || player == null || sceneRoute == null) return;
    scene.cancelPaging();
    // The captured player lets the close callback ignore a sheet that belonged to an earlier clip.
    NativeClipPlayer playerForSheet = player;
    playerForSheet.setCommentsOpen(true);
    commentsSheet = host.showAtarComments(findMovie(clip), () -> {
      // releaseClip nulls commentsSheet before dismissing, so a dismissal it causes returns here
      // without skipping or resuming.
      if (playerForSheet != player || commentsSheet == null) return;
      commentsSheet = null;
      sceneRoute.remove("openComments");
      if (skipAfterComments) skipIneligible(clip);
      else playerForSheet.setCommentsOpen(false);
    });
    // If the host shows no sheet, the player leaves the comments-open state at once.
    if (commentsSheet == null) playerForSheet.setCommentsOpen(false);
  }

  /**
   * Prefers the catalog movie with the same slug, and the same id when the clip has one; otherwise
   * returns the clip itself.
   */
  private JSONObject findMovie(JSONObject clip) {
    JSONObject catalog = host.catalog();
    JSONArray movies = catalog == null ? null : catalog.optJSONArray("movies");
    String slug = NativeTitles.text(clip, "slug");
    String id = NativeTitles.text(clip, "id");
    for (JSONObject movie : NativeTitles.items(movies)) {
      if (slug.equals(NativeTitles.text(movie, "slug"))
          && (id.isEmpty() || id.equals(NativeTitles.text(movie, "id")))) return movie;
    }
    return clip;
  }

  private void change(int direction) {
    // Paging is ignored with no feed, in the background, or while comments are open.
    if (clips == null || background || commentsSheet != null) return;
    int next = sceneIndex + direction;
    // Moves past either end are ignored rather than wrapped; for example, index 0 with direction
    // -1 stays put.
    if (next < 0 || next >= clips.length()) return;
    sceneIndex = next;
    renderScene(direction);
  }

  /** Removes the current clip when the player rejects it, then shows the next one. */
  private void skipIneligible(JSONObject clip) {
    // The identity check makes a late callback for a clip that was already removed or replaced do
    // nothing.
    if (clips == null || clips.optJSONObject(sceneIndex) != clip) return;
    if (commentsSheet != null) { skipAfterComments = true; return; }
    releaseClip();
    // Removal shifts later clips down, so the next clip takes this index. Clearing sceneSlug and
    // sceneId makes renderScene start it from 0.
    clips.remove(sceneIndex);
    visibleSlug = "";
    sceneSlug = "";
    sceneId = "";
    if (clips.length() == 0) {
      empty(tr(
          "\u0627\u0648\u0633 \u06a9\u0648\u0645\u0647 \u0635\u062d\u0646\u0647 \u0646\u0634\u062a\u0647.",
          "\u0641\u0639\u0644\u0627\u064b \u0635\u062d\u0646\u0647\u200c\u0627\u06cc \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.",
          "No scenes are available yet."));
      return;
    }
    // Clamps when the last clip was removed; for example, 3 clips at index 2 become 2 clips at
    // index 1.
    sceneIndex = Math.min(sceneIndex, clips.length() - 1);
    renderScene(0);
  }

  private void readLike(String slug, Button control) {
    // The button stays disabled until a reply arrives. While a PUT for the slug is in flight, the
    // PUT's reply rebinds it instead.
    control.setEnabled(false);
    if (savingLikes.contains(slug)) return;
    host.api("GET", "/api/shorts/" + Uri.encode(slug) + "/likes", null, state -> {
      // Applied only if this button is still current and its slug is still on screen.
      if (control == likeButton && slug.equals(visibleSlug)) bindLike(slug, state);
    }, error -> {
      if (control == likeButton && slug.equals(visibleSlug)) likeError(slug, control);
    });
  }

  private void bindLike(String slug, JSONObject state) {
    Button control = likeButton;
    if (control == null) return;
    // A reply is accepted only if "liked" is a real Boolean and "count" is present and
    // non-negative; a missing count reads as -1 and shows the error state.
    if (!(state.opt("liked") instanceof Boolean) || state.optLong("count", -1L) < 0) {
      likeError(slug, control);
      return;
    }
    boolean liked = state.optBoolean("liked");
    String count = number(state.optLong("count"));
    NativeSceneLayout.likeState(control, count, liked);
    control.setContentDescription((liked
        ? tr("\u062e\u0648\u069a\u0648\u0646\u0647 \u0644\u0631\u06d0 \u06a9\u0693\u0626",
            "\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u067e\u0633\u0646\u062f", "Remove like")
        : tr("\u062e\u0648\u069a\u0648\u0644", "\u067e\u0633\u0646\u062f\u06cc\u062f\u0646", "Like"))
        + " \u00b7 " + count);
    control.setSelected(liked);
    control.setEnabled(true);
    // The click sends the opposite of the liked value captured at bind time, and the PUT reply
    // rebinds from the server's state.
    control.setOnClickListener(clicked -> {
      if (!savingLikes.add(slug)) return;
      control.setEnabled(false);
      JSONObject body = new JSONObject();
      try { body.put("liked", !liked); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      host.api("PUT", "/api/shorts/" + Uri.encode(slug) + "/likes", body, saved -> {
        savingLikes.remove(slug);
        if (slug.equals(visibleSlug)) bindLike(slug, saved);
      }, error -> {
        savingLikes.remove(slug);
        // Uses the current likeButton, since the clicked control may have been replaced by then.
        if (slug.equals(visibleSlug) && likeButton != null) likeError(slug, likeButton);
      });
    });
  }

  private void likeError(String slug, Button control) {
    // Turns the button into a retry control that runs readLike again on the same slug.
    control.setTag(null);
    control.setEnabled(true);
    control.setText(tr("\u0628\u06cc\u0627 \u0647\u0685\u0647",
        "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", "Retry likes"));
    control.setContentDescription(control.getText());
    control.setOnClickListener(clicked -> readLike(slug, control));
  }

  View live() { return live(new JSONObject()); }
  View live(String requestedChannelId) {
    // Wraps the id under "channelId" and goes through the route overload.
    JSONObject route = new JSONObject();
    try { route.put("channelId", requestedChannelId); }
    catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    return live(route);
  }
  View live(JSONObject route) {
    // Stops any scene or earlier guide first, so only one view owns playback; a guide created in
    // the background starts paused.
    stop();
    liveGuide = new NativeLiveGuide(host);
    if (background) liveGuide.pause();
    return liveGuide.open(route);
  }

  // ----------------------------------------------------------------
  // Common states
  // ----------------------------------------------------------------

  private void loading(String text) {
    // Needs scene and body from atar. The text serves as both the spinner's content description
    // and an accessibility announcement.
    scene.showStatus();
    body.removeAllViews();
    ProgressBar indicator = new ProgressBar(host);
    indicator.setContentDescription(text);
    indicator.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
    LinearLayout.LayoutParams size = spaced(dp(32), dp(32), 48);
    size.gravity = Gravity.CENTER_HORIZONTAL;
    body.addView(indicator, size);
    body.announceForAccessibility(text);
  }

  private void empty(String text) {
    scene.showStatus();
    body.removeAllViews();
    TextView label = label(text, 18, MUTED, false);
    label.setGravity(Gravity.CENTER);
    pad(label, 20, 44, 20, 12);
    body.addView(label);
  }

  private void loadError(Runnable retry) {
    // Reuses empty for the message, then appends a retry button that runs the given action.
    empty(tr("\u067e\u0627\u06bc\u0647 \u067e\u0648\u0631\u062a\u0647 \u0646\u0647 \u0634\u0648\u0647.",
        "\u0635\u0641\u062d\u0647 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0646\u0634\u062f.",
        "This page couldn\u2019t load."));
    Button again = action(tr(
        "\u0628\u06cc\u0627 \u0647\u0685\u0647",
        "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647",
        "Try again"), false);
    again.setOnClickListener(clicked -> retry.run());
    LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    size.gravity = Gravity.CENTER_HORIZONTAL;
    body.addView(again, size);
  }

  /** Saves the visible scene, its position and comment state into the scene route. */
  void rememberScene() {
    // Writes nothing until a clip is on screen with a live player. openComments is written only
    // while the sheet is showing, so showFeed can reopen it.
    if (sceneRoute == null || visibleSlug.isEmpty() || player == null) return;
    try {
      if (commentsSheet != null && commentsSheet.isShowing()) sceneRoute.put("openComments", true);
      sceneRoute.put("slug", visibleSlug);
      sceneRoute.put("sceneId", sceneId);
      JSONObject clip = clips.optJSONObject(sceneIndex);
      if (clip != null && clip.optBoolean("automaticMovie")) {
        sceneRoute.put("sceneStart", clip.optInt("start"));
        // Segment fields are written for automaticMovie clips, with duration defaulting to 30.
        // Otherwise they are removed, so an old segment is not applied to another clip.
        sceneRoute.put("sceneDuration", clip.optInt("duration", 30));
        sceneRoute.put("sceneSample", clip.opt("automaticMovieSample"));
      } else {
        sceneRoute.remove("sceneStart");
        sceneRoute.remove("sceneDuration");
        sceneRoute.remove("sceneSample");
      }
      sceneRoute.put("sceneTime", player.elapsed());
      sceneRoute.put("scenePlaying", player.wantsPlay());
      sceneRoute.put("sceneMuted", player.muted());
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }

  // ----------------------------------------------------------------
  // Lifecycle
  // ----------------------------------------------------------------

  private void releaseClip() {
    // The sheet field is cleared before dismiss so the sheet's callback exits early. Player state
    // is captured before close so the next render can resume it.
    skipAfterComments = false;
    Dialog open = commentsSheet;
    commentsSheet = null;
    if (open != null) open.dismiss();
    if (player == null) return;
    savedTime = player.elapsed();
    savedPlaying = player.wantsPlay();
    muted = player.muted();
    player.close(); player = null;
  }

  void stop() {
    // rememberScene must run before releaseClip, which nulls the player it reads. The generation
    // bump then invalidates in-flight loads.
    if (scene != null) scene.cancelPaging();
    rememberScene();
    releaseClip();
    if (liveGuide != null) { liveGuide.stop(); liveGuide = null; }
    sceneRoute = null;
    generation++;
    visibleSlug = "";
    likeButton = null;
    body = null;
    scene = null;
  }
  void pause() {
    if (scene != null) scene.cancelPaging();
    // The background flag also blocks paging, and makes later renderScene and live calls start
    // paused.
    background = true;
    if (player != null) player.pauseClip();
    if (liveGuide != null) liveGuide.pause();
  }
  void resume() {
    background = false;
    if (player != null) player.resumeClip();
    if (liveGuide != null) liveGuide.resume();
  }

  // ----------------------------------------------------------------
  // Small builders
  // ----------------------------------------------------------------

  private int dp(int value) { return host.dp(value); }

  private String tr(String pashto, String farsi, String english) {
    return host.tr(pashto, farsi, english);
  }

  private String number(long value) {
    // Groups digits with the fa-AF locale for the first two languages and en otherwise.
    return NumberFormat.getIntegerInstance(
        Locale.forLanguageTag(tr("fa-AF", "fa-AF", "en"))).format(value);
  }

  private void pad(View view, int start, int top, int end, int bottom) {
    view.setPaddingRelative(dp(start), dp(top), dp(end), dp(bottom));
  }

  /**
   * Width and height are used as given; only the top margin is converted from dp.
   */
  private LinearLayout.LayoutParams spaced(int width, int height, int top) {
    LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(width, height);
    value.topMargin = dp(top);
    return value;
  }

  private TextView label(String text, int size, int color, boolean bold) {
    TextView view = new TextView(host);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    NativeStyle.type(view, bold);
    return view;
  }

  /**
   * A filled button uses GOLD for both fill and stroke with BG text; otherwise PANEL fill, RULE
   * stroke and PAPER text.
   */
  private Button action(String text, boolean filled) {
    Button button = quiet(text);
    button.setTextColor(filled ? BG : PAPER);
    button.setBackground(surface(
        filled ? GOLD : PANEL,
        filled ? GOLD : RULE,
        12));
    return button;
  }

  private Button quiet(String text) {
    Button button = new Button(host, null, android.R.attr.borderlessButtonStyle);
    button.setText(text);
    button.setTextSize(15);
    button.setTextColor(GOLD);
    NativeStyle.type(button, true);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    pad(button, 6, 4, 6, 4);
    return button;
  }

  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(fill);
    value.setCornerRadius(dp(radius));
    // A transparent stroke colour means no border is drawn.
    if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
    return value;
  }

  private RippleDrawable surface(int fill, int stroke, int radius) {
    // Wraps the shape in a ripple with a fixed translucent ripple colour and no mask.
    return new RippleDrawable(ColorStateList.valueOf(0x33E6C682), shape(fill, stroke, radius), null);
  }

  /**
   * ARGB colour constants shared by the builders above.
   */
  private static final int GOLD = 0xFFE6C682;
  private static final int PAPER = 0xFFF4F1E8;
  private static final int MUTED = 0xFFB3BEC2;
  private static final int PANEL = 0xFF15222A;
  private static final int RULE = 0xFF31404A;
  private static final int BG = 0xFF0A131A;
}
