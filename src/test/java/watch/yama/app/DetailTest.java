/*
 * One Robolectric test that opens a series page directly with openTitle and works through its
 * controls in order: read more, the facts section, the jump-to-episode dialog and the season tabs.
 * Every check looks for episode or crew text from the site's data: "Departure" in season one,
 * "Thaw" as episode 6, and "The Pass" and "The Last Stop" in season two.
 */
package watch.yama.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A series' detail page: seasons, episodes, jump to episode, read more and facts. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so the episode list below the page's header is laid out.
@Config(qualifiers = "w360dp-h2400dp-mdpi")
public class DetailTest {
  @After
  public void close() {
    Site.close();
  }

  @Test
  public void seasonsEpisodesJumpReadMoreAndFacts() throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    activity.openTitle("mountain-road");
    View page = Site.screen(activity);
    Site.await("season one", () -> Site.find(page, "Departure") != null);
    Site.tap(page, "Read more");
    // Read more expands the text but does not show the facts; the crew name appears only after
    // "More series information" is tapped.
    assertNotNull(Site.find(page, "Show less"));
    assertNull(Site.find(page, "Farid Sultani"));
    Site.tap(page, "More series information");
    assertNotNull(Site.find(page, "Farid Sultani"));
    assertNotNull("the category fact", Site.find(page, "Category"));

    Site.tap(page, "Jump to episode");
    Dialog finder = ShadowDialog.getLatestDialog();
    // Typing 6 narrows the jump dialog; picking "Episode 6" scrolls the episode list, so the test
    // waits for that episode's title to appear inside the list.
    Site.all(finder.getWindow().getDecorView(), EditText.class).get(0).setText("6");
    Site.pick("Episode 6");
    ListView list = Site.all(page, ListView.class).get(0);
    Site.await("episode 6 in view", () -> Site.find(list, "Thaw") != null);

    Site.tap(page, "Season 2");
    // The season tab replaces the list: a season-two title appears and the season-one title is
    // gone.
    Site.await("season two", () -> Site.find(page, "The Pass") != null && Site.find(page, "Departure") == null);
    // An unreleased episode is listed but not playable.
    assertNotNull(Site.find(page, "The Last Stop"));
  }
}
