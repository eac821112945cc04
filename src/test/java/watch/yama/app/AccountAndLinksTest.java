/*
 * Robolectric tests that drive NativeHomeActivity through the Site helper. Each test launches the
 * activity against the site, acts through taps, new intents or direct calls on the activity, and
 * then waits with Site.await until the expected text or state appears. The tests cover the account
 * page (session, guest import, licences), a signed-in viewer, switching the interface language and
 * its layout direction, deep links from https and yama-watch addresses, and artwork served from
 * the memory and disk caches.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account page, the viewer session, the interface language, deep links and artwork. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountAndLinksTest {
  /**
   * Runs after every test, so whatever Site set up for one test is closed before the next one
   * starts.
   */
  @After
  public void close() {
    Site.close();
  }

  /**
   * The nanosecond clock in base 36, appended to viewer names so that each run signs in under a
   * name no earlier run has used.
   */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  @Test
  public void theAccountPageShowsTheSessionImportsGuestDataAndTheLicences() throws Exception {
    // Sets English before the launch so the labels searched for below are English;
    // theInterfaceLanguageSwitches skips this and finds Pashto instead.
    Site.english();
    NativeHomeActivity activity = Site.launch();
    activity.openAccount();
    // The sign-in state arrives as an answer after the page is built, so the test waits for the
    // text rather than asserting it at once.
    Site.await("the session answer", () -> Site.find(Site.screen(activity), "Not signed in") != null);
    Site.tap(Site.screen(activity), "Import guest data");
    // The WebView that holds the old guest storage runs no script here, so the import gives up.
    ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
    // The curly apostrophe has to match the app's text exactly; with a straight quote, find would
    // never match and the wait would not end with a match.
    Site.await("the import's report", () -> Site.find(Site.screen(activity), "Couldn’t import guest data.") != null);
    Site.tap(Site.screen(activity), "Open-source licences");
    // The licences open in a dialog, so their text is looked for in the latest dialog's window and
    // not in the activity's screen.
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertNotNull(Site.find(sheet, "GNU GENERAL PUBLIC LICENSE"));
  }

  @Test
  public void aSignedInViewersSessionIsConfirmed() throws Exception {
    // The viewer signs in before the launch, so the account page finds an existing session.
    Site.signIn("hamid" + RUN);
    Site.english();
    NativeHomeActivity activity = Site.launch();
    activity.openAccount();
    Site.await("the viewer", () -> Site.find(Site.screen(activity), "hamid" + RUN) != null);
    assertNotNull(Site.find(Site.screen(activity), "Signed in"));
    assertNotNull(Site.find(Site.screen(activity), "Sign out"));
  }

  /** The screen's own content, whose direction the app sets from its language. */
  private static View shown(NativeHomeActivity activity) {
    // The first child of the content frame is the app's own top view, and that view's layout
    // direction is what the assertions check.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void theInterfaceLanguageSwitches() throws Exception {
    NativeHomeActivity activity = Site.launch();
    // Without Site.english the app starts in Pashto, so a Pashto label is found on the first
    // screen.
    assertNotNull("Pashto first", Site.find(Site.screen(activity), "کور"));
    assertEquals("Pashto is right to left", View.LAYOUT_DIRECTION_RTL, shown(activity).getLayoutDirection());
    activity.openAccount();
    Site.tap(Site.screen(activity), "دری");
    // The tap on the Dari choice is checked in two places: the activity's current language and the
    // "locale" entry in the "native.ui" preferences.
    assertEquals("fa-AF", activity.language());
    assertEquals("fa-AF", activity.getSharedPreferences("native.ui", 0).getString("locale", ""));
    assertNotNull(Site.find(Site.screen(activity), "زبان برنامه"));
    assertEquals("Dari is right to left", View.LAYOUT_DIRECTION_RTL, shown(activity).getLayoutDirection());
    Site.tap(Site.screen(activity), "English");
    assertNotNull(Site.find(Site.screen(activity), "Interface language"));
    assertEquals("English is left to right", View.LAYOUT_DIRECTION_LTR, shown(activity).getLayoutDirection());
  }

  @Test
  public void siteAndDownloadLinksOpenTheirScreens() throws Exception {
    Site.english();
    // The launcher intent starts the app as a phone would; the controller is kept so that later
    // links can be delivered with newIntent.
    ActivityController<NativeHomeActivity> controller =
        Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    // The season and episode numbers in the path become the episode id "mr-s1e2", and the audio
    // query is carried into the route unchanged.
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://yama.watch/series/mountain-road/season-1/episode-2?audio=fa-AF")));
    JSONObject route = Site.route(controller);
    assertEquals("detail", route.getString("screen"));
    assertEquals("mr-s1e2", route.getString("episode"));
    assertEquals("fa-AF", route.getString("audio"));
    // The www host is accepted as well, and the room query reaches the route.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yama.watch/community?room=ideas")));
    assertEquals("ideas", Site.route(controller).getString("room"));
    // A link on any other host leaves the route on the "board" screen it already showed.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/movies/kabul-nights")));
    assertEquals("ignored", "board", Site.route(controller).getString("screen"));
    // The custom-scheme download link opens the download options dialog, which the test waits for
    // through its "Start download" button.
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("yama-watch://download?kind=movie&id=kabul-nights&locale=en")));
    Site.await("the download options", () -> ShadowDialog.getLatestDialog() != null
        && Site.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Start download") != null);
  }

  @Test
  public void artworkLoadsThroughTheMemoryAndDiskCaches() throws Exception {
    NativeHomeActivity activity = Site.launch();
    // A site-relative path; the key checked at the end shows that the app prefixes it with
    // NativeService.ORIGIN.
    String address = "/api/media/movies/two-rivers/portrait-1.jpg";
    ImageView first = new ImageView(activity);
    ImageView second = new ImageView(activity);
    FrameLayout holder = new FrameLayout(activity);
    // Both views are 200 by 300 pixels; as noted below, views this small ask for the card-sized
    // art.
    holder.addView(first, 200, 300);
    holder.addView(second, 200, 300);
    ((FrameLayout) activity.findViewById(android.R.id.content)).addView(holder);
    activity.artwork(first, address);
    Site.await("the artwork", () -> first.getDrawable() instanceof BitmapDrawable);
    activity.artwork(second, address);
    // Robolectric draws a frame only after a layout request, not after an invalidate alone.
    second.requestLayout();
    // The second view is served from memory: the very same bitmap.
    Site.await("the cached artwork", () -> second.getDrawable() instanceof BitmapDrawable);
    // Identity (==) rather than equals: the second view must hold the very Bitmap object that the
    // first one loaded.
    assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap() == ((BitmapDrawable) second.getDrawable()).getBitmap());
    // The disk store is a private static field, so it is read by reflection and get(null) needs no
    // instance.
    java.lang.reflect.Field disk = NativeService.class.getDeclaredField("artworkDisk");
    disk.setAccessible(true);
    // A small view asks for the card-sized art, which the disk cache keeps under that address.
    assertNotNull(((NativeArtworkStore) disk.get(null)).read(NativeService.ORIGIN + address + "?size=card"));
  }
}
