/*
 * Checks under Robolectric that the app's theme, four font resources and the StartupView cover
 * work inside a plain AppCompatActivity. After show and one idle of the main looper, the cover
 * must be visible with a logo whose drawable has a real width. After dismiss and one second of
 * looper time, the callback must have run and the cover must be GONE. findImage searches the
 * cover's view tree for that logo.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The app's theme, fonts and drawables load, and the startup cover shows in an activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupViewTest {
  @Test
  public void coverShowsWithTheAppResourcesAndHides() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
    activity.setTheme(R.style.Theme_YamaWatch);
    for (int font : new int[] {R.font.geist_regular, R.font.geist_bold, R.font.naskh_regular, R.font.naskh_bold}) {
      // getFont returns null when a font can't be loaded, so each of the four must resolve.
      assertNotNull(ResourcesCompat.getFont(activity, font));
    }
    FrameLayout root = new FrameLayout(activity);
    StartupView cover = new StartupView(activity);
    root.addView(cover);
    activity.setContentView(root);
    cover.show();
    // Runs the work that show posted to the main thread before its state is checked.
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, cover.getVisibility());
    ImageView logo = findImage(cover);
    assertNotNull(logo.getDrawable());
    // A positive intrinsic width rules out an empty or unresolved drawable.
    assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
    // A one-element array lets the lambda set a flag that the test can read afterwards.
    boolean[] done = {false};
    cover.dismiss(() -> done[0] = true);
    // Advances the looper clock by one second so that delayed hide work runs before the checks.
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(done[0]);
    assertEquals(View.GONE, cover.getVisibility());
  }

  /**
   * Depth-first, in child order: returns the view itself if it is an ImageView, otherwise the
   * first one found among its descendants, or null if there is none.
   */
  private static ImageView findImage(View view) {
    if (view instanceof ImageView) return (ImageView) view;
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ImageView found = findImage(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
