/*
 * Two end-to-end checks on the home screen. In the first, tapping a channel on the home strip
 * starts a live HLS stream in the guide. In the second, the Ātar feed plays a scene, saves a like
 * and moves to the next scene after a real drag gesture. Both drive the screen through the Site
 * helpers and wait for each result, because loading and playback finish asynchronously.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.media3.common.Player;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The live TV guide with inline playback, and the Ātar scene feed with likes and paging. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveAndAtarTest {
  @After
  public void close() {
    // Runs after every test, so each test starts from a fresh launch rather than from the state
    // the previous test left behind.
    Site.close();
  }

  @Test
  public void aChannelFromTheHomeStripPlaysInTheGuide() throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    // The channel name is matched as text, so this wait passes only once the live strip has been
    // filled with its channels.
    Site.await("the live strip", () -> Site.find(Site.screen(activity), "Yama News") != null);
    Site.tap(Site.screen(activity), "Yama News");
    // Site.player is read again on each poll because the player may not exist yet when the tap
    // returns; STATE_READY means the stream has loaded, not only that a media item was set.
    Site.await("the live stream", () -> Site.player(activity) != null
        && Site.player(activity).getPlaybackState() == Player.STATE_READY);
    assertTrue(Site.player(activity).isCurrentMediaItemLive());
    // The URI suffix shows that the News tile chose the news playlist and not some other channel's
    // stream.
    assertTrue(Site.player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/live/news.m3u8"));
    Site.await("the other channel", () -> Site.find(Site.screen(activity), "Yama Music") != null);
  }

  @Test
  public void scenesPlayTakeALikeAndPageWithASwipe() throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    Site.tap(Site.screen(activity), "Ātar");
    // "1 / 4" is the position label for the first scene of four; the wait also requires the player
    // to be actually playing, not just prepared.
    Site.await("the first scene", () -> Site.find(Site.screen(activity), "1 / 4") != null
        && Site.player(activity) != null && Site.player(activity).isPlaying());
    // The like button stays disabled until its count has loaded, so clicking before this wait
    // could send a like with no known starting count.
    Site.await("the like count", () -> {
      View like = Site.find(Site.screen(activity), "Like · ");
      return like != null && like.isEnabled();
    });
    Button like = (Button) Site.find(Site.screen(activity), "Like · ");
    // All non-digits are stripped from the description, e.g. "Like · 12" becomes "12", and 12
    // becomes the base for the expected "Remove like · 13".
    int before = Integer.parseInt(like.getContentDescription().toString().replaceAll("\\D", ""));
    like.performClick();
    // Enabled and selected together mean the server call has returned and the button has switched
    // to its liked state.
    Site.await("the saved like", () -> like.isEnabled() && like.isSelected());
    assertEquals("Remove like · " + (before + 1), like.getContentDescription().toString());

    View pager = Site.all(Site.screen(activity), NativeScenePager.class).get(0);
    // The horizontal position stays at the centre for every event, so the gesture is purely
    // vertical.
    float x = pager.getWidth() / 2f;
    // The swipe starts on the playing clip and moves up by more than a quarter of the pager.
    float from = pager.getHeight() * 0.45f, to = pager.getHeight() * 0.05f;
    // All events share this down time, which is how MotionEvent ties the moves and the up to one
    // gesture.
    long down = SystemClock.uptimeMillis();
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
    // Ten moves 30 ms apart each cover a tenth of the travel, e.g. step 5 is at 0.45h − 0.20h =
    // 0.25h, so the pager sees a steady drag rather than a jump.
    for (int step = 1; step <= 10; step++) {
      pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 30L, MotionEvent.ACTION_MOVE, x,
          from + (to - from) * step / 10f, 0));
    }
    // The up event comes 30 ms after the last move, at the final position, which ends the drag at
    // 0.05h.
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, x, to, 0));
    // Idling the main looper for a second lets the settle animation and the page change run before
    // the label is checked.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Site.await("the second scene", () -> Site.find(Site.screen(activity), "2 / 4") != null);
  }
}
