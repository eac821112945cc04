/*
 * Reaches NativeHomeActivity's public members through the screens that use them: the collection
 * page and back, the trailer button, audio picks carried over to the next episode, resuming a
 * series after an episode ends, and rendering home twice while offline. Before each test, start()
 * launches the activity as the launcher would. open() sends a deep link to the activity that is
 * already running. Most checks read the route JSON from Site.route and then wait for the matching
 * screen content.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import androidx.media3.common.Player;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The members NativeHomeActivity's callers use, each through the screen that calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeHomeActivityMembersTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * Both fields are set again in start() for each test, so no test sees another test's activity.
   */
  private ActivityController<NativeHomeActivity> controller;
  private NativeHomeActivity activity;

  @Before
  public void start() throws Exception {
    Site.english();
    controller = Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    activity = controller.get();
  }

  private void open(String link) {
    // newIntent sends the link to the existing activity, the same way the system does for a
    // running single instance.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }

  @Test
  public void seeAllOpensTheCollectionPageAndBackReturnsHome() throws Exception {
    Site.tap(Site.screen(activity), "See all");
    assertEquals("collection", Site.route(controller).getString("screen"));
    Site.await("the collection page", () -> Site.find(Site.screen(activity), "Available titles") != null);
    assertNotNull(Site.find(Site.screen(activity), "Old City"));
    // Back goes through the dispatcher, so the activity's own back callback decides the route.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("home", Site.route(controller).getString("screen"));
  }

  @Test
  public void theTrailerButtonPlaysTheTrailerOfAnUpcomingTitle() throws Exception {
    Site.tap(Site.screen(activity), "Watch trailer");
    JSONObject route = Site.route(controller);
    // The trailer uses the play route with the upcoming title's slug instead of a separate trailer
    // screen.
    assertEquals("play", route.getString("screen"));
    assertEquals("long-winter", route.getString("slug"));
    Site.await("the trailer", () -> Site.player(activity) != null
        && Site.player(activity).getPlaybackState() == Player.STATE_READY);
    // The URI suffix shows that the trailer source was loaded, not the feature.
    assertTrue(Site.player(activity).getCurrentMediaItem().localConfiguration.uri.toString()
        .endsWith("/api/drive/LongWinterTrailer01"));
  }

  @Test
  public void anAudioPickSurvivesIntoTheNextEpisodesRoute() throws Exception {
    open("https://www.yama.watch/series/mountain-road/season-1/episode-1?play=1");
    Site.await("two audio tracks", () -> Site.player(activity) != null
        && Site.player(activity).getCurrentTracks().getGroups().size() >= 3);
    Site.tap(Site.screen(activity), "Playback settings");
    Site.pick("Audio");
    Site.pick("Persian");
    // Choosing Persian is stored in the route as "fa", so it can follow later navigation.
    assertEquals("fa", Site.route(controller).getString("audio"));
    Site.tap(Site.screen(activity), "Next episode");
    JSONObject route = Site.route(controller);
    assertEquals("mr-s1e2", route.getString("episode"));
    // The next episode's route keeps the same audio pick.
    assertEquals("fa", route.getString("audio"));
  }

  @Test
  public void aFinishedEpisodeResumesTheSeriesAtThePlayersNextEpisode() throws Exception {
    // The deep link asks for the fa-AF audio and plays at once, so the episode can reach
    // STATE_ENDED.
    open("https://www.yama.watch/series/mountain-road/season-1/episode-1?audio=fa-AF&play=1");
    Site.await("the episode to end", () -> Site.player(activity) != null
        && Site.player(activity).getPlaybackState() == Player.STATE_ENDED);
    JSONObject series = null;
    // Searches the loaded catalogue by slug for the series object that resumeEpisode takes.
    for (int i = 0; i < activity.catalog().getJSONArray("movies").length(); i++) {
      JSONObject movie = activity.catalog().getJSONArray("movies").getJSONObject(i);
      if ("mountain-road".equals(movie.getString("slug"))) series = movie;
    }
    // The player's next episode in Dari is episode 3; episode 2 has no Dari audio.
    assertEquals("mr-s1e3", activity.resumeEpisode(series).getString("id"));
  }

  @Test
  public void homeRenderedTwiceKeepsOneNoticeAndItsPadding() throws Exception {
    // The launcher activity from start() is torn down first, so only the offline launch below is
    // on screen.
    controller.pause().stop().destroy();
    // The flag is reset in finally, so a failed assertion cannot leave it set for the tests that
    // follow.
    Site.start().offline = true;
    try {
      ActivityController<NativeHomeActivity> offline =
          Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
      NativeHomeActivity again = offline.get();
      Site.await("the offline notice", () -> Site.find(Site.screen(again), "Saved catalogue · offline") != null);
      ScrollView home = Site.all(Site.screen(again), ScrollView.class).get(0);
      // Waiting lets layout and insets settle before the bottom padding is recorded.
      Site.settle(300);
      int padding = home.getPaddingBottom();
      // Going to Browse and back to Home renders home a second time.
      Site.tap(Site.screen(again), "Browse");
      Site.tap(Site.screen(again), "Home");
      Site.settle(300);
      // The same ScrollView instance must be reused, and its padding must not grow with each
      // render.
      assertEquals(home, Site.all(Site.screen(again), ScrollView.class).get(0));
      assertEquals(padding, home.getPaddingBottom());
      View column = home.getChildAt(0);
      int notices = 0;
      // Only visible labels are counted, so a hidden leftover notice would not make the count
      // fail.
      for (View label : Site.all(column, android.widget.TextView.class)) {
        if (label.getVisibility() == View.VISIBLE
            && ((android.widget.TextView) label).getText().toString().startsWith("Saved catalogue")) notices++;
      }
      assertEquals(1, notices);
    } finally {
      Site.start().offline = false;
    }
  }
}
