/*
 * Tests the two embedded WebView pages, NativeProviderVideo and NativeYouTubeScene, from the Java
 * side: the HTML passed to loadDataWithBaseURL, and the scripts the app evaluates. The WebView
 * runs no script here, so answer waits until the app evaluates a known read expression and then
 * feeds a JSON reply to its callback. The test then checks the route or the next command the app
 * sent. Launching goes through Site as in the player tests, and close destroys the started
 * activities after each test.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Java side of the two embedded pages' contract: the page is loaded with its tokens filled,
 * and the page's answers drive the players (the WebView runs no script here, so the test answers
 * as the page would).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProviderPagesTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * These must match the app's evaluated scripts character for character, since answer compares
   * them with equals.
   */
  private static final String READ_PLAYER = "typeof readPlayer==='function'?readPlayer():null";
  private static final String READ_SCENE = "typeof scene==='undefined'?null:scene.read()";

  /**
   * Waits for the first WebView of the given type on screen and returns its shadow, which records
   * loads and evaluated scripts.
   */
  private static ShadowWebView page(NativeHomeActivity activity, Class<? extends WebView> type) throws Exception {
    Site.await("the embedded page", () -> !Site.all(Site.screen(activity), type).isEmpty());
    return shadowOf(Site.all(Site.screen(activity), type).get(0));
  }

  /** Waits for the app to ask the page, then answers as the page would. */
  private static void answer(ShadowWebView page, String script, String reply) throws Exception {
    // Matching on the last evaluated script means the reply goes only to the read the test
    // expects, not to an earlier command.
    Site.await("the app to read the page", () -> script.equals(page.getLastEvaluatedJavascript()));
    // Idling after the reply lets the app act on it before the caller asserts.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
    ShadowLooper.idleMainLooper();
  }

  private ActivityController<NativeHomeActivity> play(String link) throws Exception {
    Site.english();
    ActivityController<NativeHomeActivity> controller =
        Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    return controller;
  }

  @Test
  public void theProviderPageIsFilledAndItsEndPlaysTheNextEpisode() throws Exception {
    ActivityController<NativeHomeActivity> controller =
        play("https://www.yama.watch/series/mountain-road/season-2/episode-1?play=1");
    NativeHomeActivity activity = controller.get();
    // Autoplay of the next episode is turned on before the page's end is reported; commit writes
    // it synchronously so the app sees it.
    activity.getSharedPreferences("native.ui", 0).edit().putBoolean("episode.autoplayNext", true).commit();
    ShadowWebView page = page(activity, NativeProviderVideo.class);
    ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
    // The base URL and the embed's origin parameter must agree: the parameter is the
    // percent-encoded base without its trailing slash.
    assertEquals("https://watch.yama.app.preview/", loaded.baseUrl);
    assertTrue(loaded.data.contains("var youtube = true;"));
    assertTrue(loaded.data.contains("src=\"https://www.youtube-nocookie.com/embed/Mr2Spring01?enablejsapi=1&amp;"
        + "origin=https%3A%2F%2Fwatch.yama.app.preview&amp;"));
    // The first reply, whose last two values are 12.5 and 60, leaves the route on the current
    // episode; the second, with 60 and 60, moves it to mr-s2e2.
    answer(page, READ_PLAYER, "[false,true,1,12.5,60]");
    assertEquals("mr-s2e1", Site.route(controller).getString("episode"));
    answer(page, READ_PLAYER, "[false,true,0,60,60]");
    assertEquals("the end plays the next episode", "mr-s2e2", Site.route(controller).getString("episode"));
  }

  @Test
  public void aProviderThatNeverLoadsShowsTheErrorAfterThirtySeconds() throws Exception {
    NativeHomeActivity activity = play("https://www.yama.watch/series/mountain-road/season-2/episode-1?play=1").get();
    ShadowWebView page = page(activity, NativeProviderVideo.class);
    // The same reply is given before and after 31 seconds of looper time, and only the later one
    // brings up the error and the open-provider action.
    answer(page, READ_PLAYER, "[false,false,-1,0,0]");
    // find falls back to substring matching, so this short prefix rules out any form of the error
    // text.
    assertTrue(Site.find(Site.screen(activity), "Couldn’t play") == null);
    ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
    answer(page, READ_PLAYER, "[false,false,-1,0,0]");
    assertNotNull(Site.find(Site.screen(activity), "Couldn’t play this stream."));
    assertNotNull(Site.find(Site.screen(activity), "Open provider player"));
  }

  @Test
  public void theSceneIsFilledAndItsReadyAnswerSetsTheClipWindow() throws Exception {
    NativeHomeActivity activity = play("https://www.yama.watch/atar?title=old-city&scene=bazaar").get();
    ShadowWebView page = page(activity, NativeYouTubeScene.class);
    ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
    assertEquals("https://watch.yama.app.preview/", loaded.baseUrl);
    assertTrue(loaded.data.contains("videoId: 'OldCityWalk'"));
    // The scene page is filled with the scene's video id and a start of 12.
    assertTrue(loaded.data.contains("start: 12,"));
    answer(page, READ_SCENE, "[1,60000,12000,false,false,false,-1,0]");
    // The window starts at the clip's 12 s and lasts its 8 s; the offset is window-relative.
    List<String> commands = List.of(page.getLastEvaluatedJavascript());
    assertTrue(commands.toString(), commands.get(0).contains("scene.bounds(12000,20000,0,"));
  }
}
