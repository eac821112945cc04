/*
 * Tests for MainActivity, the WebView shell, against what the shell is handed or asked. One test
 * follows a site path from the native home into the shell. One checks how the shell's
 * WebViewClient routes each kind of link. One checks that the startup cover hides once the page
 * reports itself ready, or once a time limit passes. The helpers build the activity from a VIEW
 * intent, reach the Robolectric shadow of its WebView and call shouldOverrideUrlLoading with a
 * request built by hand.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The web shell for the site's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * The extra marks the launch as coming from the native provider; setup() takes the activity
   * through create, start and resume so the WebView is attached before the test reads it.
   */
  private static MainActivity shell(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("nativeProvider", true);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private static ShadowWebView web(MainActivity activity) {
    // The shadow records the last loaded URL, the client and the last script evaluated, which is
    // all the tests here inspect.
    return shadowOf((WebView) activity.findViewById(R.id.web_view));
  }

  /**
   * Returns the client's answer: false means the WebView loads the URL itself, and true means the
   * shell handled it, either by starting something else or by blocking it.
   */
  private static boolean navigate(MainActivity activity, String url) {
    WebView view = activity.findViewById(R.id.web_view);
    WebViewClient client = web(activity).getWebViewClient();
    // The request claims a main-frame GET with a user gesture and no redirect, so the routing is
    // tested as if the user had tapped a link.
    return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test
  public void aSitePageFromANativeScreenOpensInTheShell() throws Exception {
    Site.english();
    NativeHomeActivity home = Site.launch();
    // The path is resolved against the site origin, so "/about" should become the full https URL
    // checked below.
    home.openProvider("/about");
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://www.yama.watch/about", started.getDataString());
    // Building the shell from the captured intent repeats what the system would do, and shows that
    // the shell loads the URL it was given.
    MainActivity shell = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    assertEquals("https://www.yama.watch/about", web(shell).getLastLoadedUrl());
  }

  @Test
  public void linksAreRoutedByThePolicy() {
    MainActivity shell = shell("https://www.yama.watch/series/mountain-road");
    // The start URL is never handed back, or the two would loop.
    assertFalse(navigate(shell, "https://www.yama.watch/series/mountain-road"));
    // Returning false for a site page lets the WebView load it in place, so no activity should
    // have been started.
    assertFalse("site pages load here", navigate(shell, "https://www.yama.watch/about"));
    assertNull(shadowOf(shell).getNextStartedActivity());

    // A non-web scheme is handed out as a plain ACTION_VIEW intent that carries the same data.
    assertTrue(navigate(shell, "mailto:help@example.org"));
    Intent outside = shadowOf(shell).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("mailto:help@example.org", outside.getDataString());

    // An intent: URL is consumed (true) but nothing is started, so the page cannot launch
    // components through it.
    assertTrue("blocked", navigate(shell, "intent://evil#Intent;end"));
    assertNull(shadowOf(shell).getNextStartedActivity());

    // A movie page has a native screen, so the shell passes the URL to NativeHomeActivity and then
    // finishes itself.
    assertTrue(navigate(shell, "https://www.yama.watch/movies/kabul-nights"));
    Intent back = shadowOf(shell).getNextStartedActivity();
    assertEquals(NativeHomeActivity.class.getName(), back.getComponent().getClassName());
    assertEquals("https://www.yama.watch/movies/kabul-nights", back.getDataString());
    assertTrue(shell.isFinishing());
  }

  @Test
  public void theCoverLiftsWhenThePageIsReadyOrAfterTheLimit() {
    MainActivity ready = shell("https://www.yama.watch/about");
    View cover = Site.all(ready.findViewById(R.id.root), StartupView.class).get(0);
    WebView view = ready.findViewById(R.id.web_view);
    // Committing a visible page is what starts the ready check: the shell evaluates the page-state
    // script and waits for its callback.
    web(ready).getWebViewClient().onPageCommitVisible(view, "https://www.yama.watch/about");
    assertEquals(StartupPageState.SCRIPT, web(ready).getLastEvaluatedJavascript());
    // A "false" answer keeps the cover up; the 300 ms idle gives any pending retry or fade time to
    // run before visibility is checked.
    web(ready).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    assertEquals(View.VISIBLE, cover.getVisibility());
    // A "true" answer hides the cover within the next second of looper time.
    web(ready).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(View.GONE, cover.getVisibility());

    // This second shell never gets a page event or script answer, so only the startup limit can
    // hide its cover.
    MainActivity stuck = shell("https://www.yama.watch/about");
    View stuckCover = Site.all(stuck.findViewById(R.id.root), StartupView.class).get(0);
    assertEquals(View.VISIBLE, stuckCover.getVisibility());
    // One second past the limit leaves room for the hide to run after the timer fires.
    ShadowLooper.idleMainLooper(MainActivity.STARTUP_LIMIT_MS + 1000, TimeUnit.MILLISECONDS);
    assertEquals(View.GONE, stuckCover.getVisibility());
  }
}
