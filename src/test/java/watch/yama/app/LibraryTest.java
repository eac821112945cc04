/*
 * Robolectric tests of My List, continue watching and saved positions. One test uses a guest who
 * saves and watches through deep links and then sees home change. The other uses a signed-in
 * viewer whose records are pushed to the site's sync endpoint as if from another device, then
 * shown by the app. Changes made on this device are read back from the site, including a change
 * the site refuses because it rests on an outdated version.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** My List, continue watching and saved positions: on home at once, and synced with the site for a signed-in viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * A base-36 nanosecond stamp, so each run uses an account name no earlier run has used.
   */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * Takes key/value pairs in turn and sends each as a new record with baseVersion 0; the pair's
   * index makes each mutationId unique.
   */
  private static JSONObject push(String cookie, String account, Object... pairs) throws Exception {
    JSONArray mutations = new JSONArray();
    for (int i = 0; i < pairs.length; i += 2) {
      mutations.put(new JSONObject().put("key", pairs[i]).put("value", pairs[i + 1]).put("baseVersion", 0)
          .put("mutationId", "other-device-" + i));
    }
    return Site.call("POST", "/api/viewer/sync", cookie,
        new JSONObject().put("expectedAccountId", account).put("mutations", mutations));
  }

  @Test
  public void anotherDevicesListAndProgressShowHereAndThisDevicesChangesGoBack() throws Exception {
    String account = "lina" + RUN;
    // Site.session gives the cookie for this account, used both for direct site calls and by the
    // app.
    String cookie = Site.session(account);
    long now = System.currentTimeMillis();
    push(cookie, account,
        "yama-cinema:my-list", "[\"two-rivers\"]",
        "yama-cinema:progress:two-rivers", "600",
        "yama-cinema:resume:two-rivers", new JSONObject().put("episodeId", JSONObject.NULL).put("position", 600)
            .put("duration", "1h 30m").put("label", "").toString(),
        "yama-cinema:watch-history:two-rivers", new JSONObject().put("movieId", "two-rivers")
            .put("episodeId", JSONObject.NULL).put("position", 600).put("duration", 5400)
            .put("completed", false).put("updatedAt", now).toString());
    // Putting the cookie in the WebView cookie store signs the app in as the same viewer.
    android.webkit.CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", cookie);
    Site.english();
    NativeHomeActivity activity = Site.launch();
    // The list comes from the sync, so the test waits until the app's saved ids include the pushed
    // title.
    Site.await("the synced list", () -> activity.savedTitleIds().contains("two-rivers"));
    Site.await("continue watching", () -> Site.find(Site.screen(activity), "Continue watching") != null);
    Site.await("the My List row", () -> Site.find(Site.screen(activity), "My List") != null);
    Site.tap(Site.screen(activity), "My List");
    Site.await("the saved title", () -> Site.find(Site.screen(activity), "Two Rivers") != null);

    // Removing the title is a change on top of the pushed record, version 1. The wait below
    // expects the site's record to become "[]" at version 2.
    activity.toggleSaved("two-rivers");
    Site.await("the change on the site", () -> {
      try {
        JSONArray records = Site.call("GET", "/api/viewer/sync", cookie, null).getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
          JSONObject record = records.getJSONObject(i);
          if ("yama-cinema:my-list".equals(record.getString("key"))) {
            // Stops at the list's record and reports whether this device's change is there yet.
            return "[]".equals(record.getString("value")) && record.getLong("version") == 2;
          }
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    });
    assertTrue(activity.savedTitleIds().isEmpty());
    activity.openHome();
    assertNotNull("home's list is emptied", Site.find(Site.screen(activity), "Your list is empty"));
    // The synced progress of 600 seconds is returned in milliseconds: 600 × 1000 = 600_000.
    assertTrue(activity.position(new JSONObject().put("id", "two-rivers"), null) == 600_000);

    // Another device changes the list again; this device's next change rests on the version before
    // it, so the site refuses it and this device takes the other's list.
    Site.call("POST", "/api/viewer/sync", cookie, new JSONObject().put("expectedAccountId", account)
        .put("mutations", new JSONArray().put(new JSONObject().put("key", "yama-cinema:my-list")
            .put("value", "[\"old-city\"]").put("baseVersion", 2).put("mutationId", "other-device-again"))));
    // This toggle rests on version 2 while the site is at version 3, so the site refuses it and
    // the app takes over the other device's list.
    activity.toggleSaved("two-rivers");
    Site.await("the other device's list", () -> activity.savedTitleIds().contains("old-city"));
    assertEquals(Set.of("old-city"), activity.savedTitleIds());
    // Waits three seconds so that any further push has time to reach the site before the version
    // is checked.
    Site.settle(3000);
    JSONObject list = Site.call("GET", "/api/viewer/sync", cookie, null).getJSONArray("records").getJSONObject(0);
    assertEquals("yama-cinema:my-list", list.getString("key"));
    // The version is still 3, so the refused change added no version on the site.
    assertEquals(3, list.getLong("version"));
  }

  @Test
  public void homeShowsAGuestsOwnListAndWatchingTheNextTimeItIsShown() throws Exception {
    Site.english();
    ActivityController<NativeHomeActivity> controller =
        Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    NativeHomeActivity activity = controller.get();
    // A new guest has nothing saved or watched, so home shows the empty-list text and no continue
    // row.
    Site.await("home's empty list", () -> Site.find(Site.screen(activity), "Your list is empty") != null);
    assertNull(Site.find(Site.screen(activity), "Continue watching"));

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yama.watch/movies/old-city")));
    Site.tap(Site.screen(activity), "Add to my list");
    // Back from the title's page returns to home, which is shown again and now has the saved
    // title.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("home", Site.route(controller).getString("screen"));
    assertNull("the list has a title", Site.find(Site.screen(activity), "Your list is empty"));

    // The play=1 query opens the title and starts playback.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yama.watch/movies/two-rivers?play=1")));
    Site.await("playback", () -> Site.player(activity) != null && Site.player(activity).isPlaying());
    Site.player(activity).seekTo(5_300);
    // Waits until playback is past 5 seconds, so there is a position worth keeping before the
    // player closes.
    Site.await("a position past 5 s", () -> Site.player(activity).getCurrentPosition() > 5_000);
    // Back closes the player, then the title's page.
    activity.getOnBackPressedDispatcher().onBackPressed();
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("home", Site.route(controller).getString("screen"));
    // Home, shown again after the player and the title's page close, now has a Continue watching
    // row.
    assertNotNull(Site.find(Site.screen(activity), "Continue watching"));
  }
}
