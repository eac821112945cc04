/*
 * Drives the whole app through Site. Each test launches NativeHomeActivity in English from the
 * launcher, delivers a site link with play=1 as a VIEW intent, and then waits on the Media3 player
 * or the embedded provider page. Taps go through Site.tap and Site.pick, which idle the main
 * looper. Site.await polls for up to ten seconds while real time moves the looper clock. close
 * runs after each test, so the activities that Site started are destroyed and their players
 * released before the next test.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.Player;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The player: transport, gestures, settings, chapters, next episode, resume, picture in picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
  @After
  public void close() {
    // Ends every activity Site started in this test, releasing their players while the application
    // still exists.
    Site.close();
  }

  private ActivityController<NativeHomeActivity> controller;
  private NativeHomeActivity activity;

  /**
   * Launching from the launcher first waits for the catalogue, so the deep link arrives through
   * newIntent after it has loaded.
   */
  private void play(String link) throws Exception {
    Site.english();
    controller = Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    activity = controller.get();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }

  private void awaitPlaying() throws InterruptedException {
    // The player is looked up again on each poll, because it is found through the PlayerView on
    // screen and is null until that view exists.
    Site.await("playback", () -> Site.player(activity) != null && Site.player(activity).isPlaying());
  }

  @Test
  public void transportGesturesAndTheSettingsSheet() throws Exception {
    play("https://www.yama.watch/movies/kabul-nights?play=1");
    awaitPlaying();
    Site.tap(Site.screen(activity), "Pause");
    assertFalse(Site.player(activity).getPlayWhenReady());
    Site.tap(Site.screen(activity), "Play");
    assertTrue(Site.player(activity).getPlayWhenReady());

    // Holding the picture plays faster until the finger lifts.
    View picture = Site.all(Site.screen(activity), NativePlayerGestures.class).get(0);
    long down = SystemClock.uptimeMillis();
    // The DOWN is held for 600 ms of looper time with no UP; the speed is 2x by then, and returns
    // to 1x once the UP at 700 ms is dispatched.
    picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    assertEquals(2f, Site.player(activity).getPlaybackParameters().speed, 0f);
    picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 100, 100, 0));
    ShadowLooper.idleMainLooper();
    assertEquals(1f, Site.player(activity).getPlaybackParameters().speed, 0f);

    // A single tap brings the controls back.
    down = SystemClock.uptimeMillis();
    picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
    // A 50 ms press counts as a tap; the 500 ms idle lets the controls reappear before the
    // settings button is tapped.
    picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    Site.tap(Site.screen(activity), "Playback settings");
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // Each group must be shown in the sheet's decor view; the group name is also the assertion
    // message.
    for (String group : new String[] {"Source", "Audio", "Subtitles", "Quality", "Playback speed"}) {
      assertNotNull(group, Site.find(sheet, group));
    }
    // The first pick opens the speed group and the second chooses 1.5× from the list it brings up.
    Site.pick("Playback speed");
    Site.pick("1.5×");
    assertEquals(1.5f, Site.player(activity).getPlaybackParameters().speed, 0f);
  }

  @Test
  public void skipIntroJumpsPastTheIntro() throws Exception {
    play("https://www.yama.watch/movies/kabul-nights?play=1");
    Site.await("the skip button", () -> {
      View skip = Site.find(Site.screen(activity), "Skip intro");
      return skip != null && skip.isShown();
    });
    long before = Site.player(activity).getCurrentPosition();
    Site.tap(Site.screen(activity), "Skip intro");
    // The position is read before the tap and must be under 5000 ms; after skipping it must be at
    // least 5000 ms.
    assertTrue(before < 5000);
    assertTrue(Site.player(activity).getCurrentPosition() >= 5000);
  }

  @Test
  public void upNextPlaysTheNextEpisode() throws Exception {
    play("https://www.yama.watch/series/mountain-road/season-1/episode-1?play=1");
    Site.await("the up-next card", () -> {
      View next = Site.find(Site.screen(activity), "Watch next episode");
      return next != null && next.isShown();
    });
    Site.tap(Site.screen(activity), "Watch next episode");
    // The last route in the activity's history names the next episode right after the tap, before
    // its media is checked below.
    assertEquals("mr-s1e2", Site.route(controller).getString("episode"));
    // The wait ends only when the current media item's uri ends with the clip path played for the
    // next episode.
    Site.await("the next episode", () -> Site.player(activity) != null
        && Site.player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/clip.mp4"));
  }

  @Test
  public void theEpisodeDrawerPlaysThePickedEpisode() throws Exception {
    play("https://www.yama.watch/series/mountain-road/season-1/episode-1?play=1");
    awaitPlaying();
    Site.tap(Site.screen(activity), "Episodes");
    View drawer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // The drawer's rows arrive asynchronously, so the test waits for the Snow row before picking
    // it.
    Site.await("the season's episodes", () -> Site.find(drawer, "Snow") != null);
    Site.pick("Snow");
    assertEquals("mr-s1e3", Site.route(controller).getString("episode"));
  }

  @Test
  public void aWatchedPositionIsResumed() throws Exception {
    play("https://www.yama.watch/series/mountain-road/season-2/episode-1?play=1");
    Site.await("the provider page", () -> !Site.all(Site.screen(activity), NativeProviderVideo.class).isEmpty());
    ShadowWebView page = shadowOf(Site.all(Site.screen(activity), NativeProviderVideo.class).get(0));
    Site.await("the app to read the page", () -> page.getLastEvaluatedJavascript() != null
        && page.getLastEvaluatedJavascript().contains("readPlayer"));
    // The reply goes to the callback of the last evaluated script, which the wait made sure is the
    // readPlayer read. Its fourth value, 30, comes back as start=30 when the page is opened again.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("[false,true,1,30,60]");
    ShadowLooper.idleMainLooper();
    // Going back and opening the same link again rebuilds the provider page, and its loaded data
    // must carry the position read before.
    activity.getOnBackPressedDispatcher().onBackPressed();
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.yama.watch/series/mountain-road/season-2/episode-1?play=1")));
    Site.await("the provider page again", () -> !Site.all(Site.screen(activity), NativeProviderVideo.class).isEmpty());
    String reopened = shadowOf(Site.all(Site.screen(activity), NativeProviderVideo.class).get(0))
        .getLastLoadDataWithBaseURL().data;
    assertTrue(reopened.contains("start=30"));
  }

  @Test
  public void leavingWhilePlayingGoesIntoPictureInPictureAndKeepsPlaying() throws Exception {
    play("https://www.yama.watch/movies/kabul-nights?play=1");
    awaitPlaying();
    // userLeaving while playing puts the activity in picture in picture, and the pause that
    // follows leaves playWhenReady set and the player READY.
    controller.userLeaving();
    assertTrue(activity.isInPictureInPictureMode());
    controller.pause();
    assertTrue(Site.player(activity).getPlayWhenReady());
    assertEquals(Player.STATE_READY, Site.player(activity).getPlaybackState());
  }
}
