/*
 * Robolectric tests of the browse screen's filters and of the search dialog. Each test launches in
 * English, drives the widgets directly with setText, taps and performItemClick, and then waits for
 * text on screen or for the route reported by Site.route. The search test also checks that opening
 * a result closes the dialog, and that back shows a new dialog that still holds the query.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Browse (text, type tabs, audio language) and the search dialog with its way back. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so results below the filters are laid out.
@Config(qualifiers = "w360dp-h2400dp-mdpi")
public class BrowseAndSearchTest {
  /**
   * Runs after every test, so whatever Site set up is closed before the next test.
   */
  @After
  public void close() {
    Site.close();
  }

  @Test
  public void browseFiltersByTextTypeAndAudio() throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    Site.tap(Site.screen(activity), "Browse");
    EditText query = activity.findViewById(R.id.native_browse_query);
    // The results change after the text changes, so the test waits for both the match and the
    // missing non-match.
    query.setText("river");
    Site.await("the match", () -> Site.find(Site.screen(activity), "Two Rivers") != null
        && Site.find(Site.screen(activity), "Kabul Nights") == null);
    // Clears the text so that the type tab alone decides which titles are shown.
    query.setText("");
    Site.tap(Site.screen(activity), "Series");
    Site.await("series only", () -> Site.find(Site.screen(activity), "Mountain Road") != null
        && Site.find(Site.screen(activity), "Two Rivers") == null);
    // Resets the type tab so the audio filter below is tested on all titles.
    Site.tap(Site.screen(activity), "All titles");
    // The filter's button label includes its current value, "All languages", so that full text is
    // what is tapped.
    Site.tap(Site.screen(activity), "Audio language · All languages");
    Site.pick("Dari");
    // Old City, Two Rivers (a Dari source) and Mountain Road (a Dari episode); not Kabul Nights.
    Site.await("Dari titles", () -> Site.find(Site.screen(activity), "3 titles") != null
        && Site.find(Site.screen(activity), "Two Rivers") != null
        && Site.find(Site.screen(activity), "Kabul Nights") == null);
  }

  @Test
  public void aSearchResultOpensTheTitleAndBackReturnsToTheSearch() throws Exception {
    Site.english();
    ActivityController<NativeHomeActivity> controller =
        Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    NativeHomeActivity activity = controller.get();
    Site.tap(Site.screen(activity), "Search");
    Dialog search = ShadowDialog.getLatestDialog();
    View panel = search.getWindow().getDecorView();
    // The search field is the first EditText in the dialog's panel.
    Site.all(panel, EditText.class).get(0).setText("mountain");
    Site.await("the result", () -> Site.find(panel, "Mountain Road") != null);
    ListView results = Site.all(panel, ListView.class).get(0);
    // Clicks row 0, which is the "Mountain Road" result the test waited for.
    results.performItemClick(results.getChildAt(0), 0, 0);
    // Runs the main looper's queued work so that the route change and the dialog's dismissal
    // happen before the assertions.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertEquals("detail", Site.route(controller).getString("screen"));
    assertEquals("mountain-road", Site.route(controller).getString("slug"));
    assertTrue(!search.isShowing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    Dialog again = ShadowDialog.getLatestDialog();
    // Back brings up a different Dialog object, not the dismissed one shown again, and the query
    // typed earlier is restored into it.
    assertTrue(again != search && again.isShowing());
    assertEquals("mountain", Site.all(again.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    // optString with a null fallback: a missing slug shows that the route has left the title's
    // page.
    assertNull(Site.route(controller).optString("slug", null));
  }
}
