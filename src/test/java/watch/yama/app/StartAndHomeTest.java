/*
 * Robolectric tests of how NativeHomeActivity starts on a 360x640 dp xhdpi screen: offline with no
 * saved catalogue, in maintenance mode, and normally with its home shelves. Tests find views by
 * their English text, so each one selects English before opening the activity. Site state that a
 * test changes (the offline flag or the settings JSON) is restored in a finally block, so later
 * tests meet a working site. The @After method closes the site after every test.
 */
package watch.yama.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import watch.yama.stub.StandInSite;

/** The start (catalogue, offline, maintenance, retry) and the home page's shelves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndHomeTest {
  @After
  public void close() {
    Site.close();
  }

  @Test
  public void offlineWithoutACopyOffersRetryWhichLoadsOnceTheSiteIsBack() throws Exception {
    StandInSite site = Site.start();
    site.offline = true;
    NativeHomeActivity activity;
    try {
      Site.english();
      activity = Site.open(new android.content.Intent(android.content.Intent.ACTION_MAIN)).get();
      // activity is assigned inside try, so a final copy is needed for the lambda.
      NativeHomeActivity started = activity;
      Site.await("the connection error", () ->
          Site.find(Site.screen(started), "Couldn’t load the catalogue. Check your connection.") != null);
      // With no saved catalogue, the error screen still offers a way to the downloads.
      assertNotNull(Site.find(Site.screen(activity), "Open Downloads"));
    } finally {
      // Clearing the flag before the tap below makes the retry reach a site that answers.
      site.offline = false;
    }
    Site.tap(Site.screen(activity), "Try again");
    // Another final copy for the lambda, which waits until both the catalogue object and its Top
    // 10 shelf exist.
    NativeHomeActivity loaded = activity;
    Site.await("the catalogue", () -> loaded.catalog() != null && Site.find(Site.screen(loaded), "Top 10") != null);
  }

  @Test
  public void maintenanceShowsTheSitesMessageAndKeepsTheAccountReachable() throws Exception {
    // The test changes the returned settings object in place and expects the site to serve that
    // change.
    JSONObject settings = Site.start().settings();
    settings.put("maintenanceMode", true);
    try {
      Site.english();
      NativeHomeActivity activity = Site.launch();
      Site.await("the maintenance message", () ->
          Site.find(Site.screen(activity), "Yama Watch is being updated. Please come back soon.") != null);
      // No Top 10 shelf shows that the catalogue is held back while maintenance is on.
      assertNull(Site.find(Site.screen(activity), "Top 10"));
      activity.openAccount();
      Site.await("the account page", () -> Site.find(Site.screen(activity), "Interface language") != null);
    } finally {
      settings.put("maintenanceMode", false);
    }
  }

  @Test
  public void homeShowsHeroLiveTopTenCategoriesAndPublishedShelves() throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    // One wait per label means a failure names the missing shelf.
    for (String shown : new String[] {"Kabul Nights", "Yama News", "Top 10", "Drama", "Coming soon"}) {
      Site.await(shown, () -> Site.find(Site.screen(activity), shown) != null);
    }
    // Documentaries is not a home category; its shelf comes from the site's home page.
    Site.await("the published shelf", () -> Site.find(Site.screen(activity), "Documentaries") != null);
  }
}
