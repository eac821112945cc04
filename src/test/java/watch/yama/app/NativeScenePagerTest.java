/*
 * Exercises NativeScenePager in a plain Robolectric activity by giving it one clickable slide, a
 * gate and a builder for neighbour slides, then dispatching synthetic vertical drags. The show
 * helper records each offset the builder is asked for in built and each page the pager reports in
 * pages. It then lays the pager out at 360 by 600, so drag distances are pixel distances. Each
 * test checks which page, if any, a drag produced, and whether the current slide is back at zero
 * translation with a single child left.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Swipe paging between Ātar scenes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NativeScenePagerTest {
  private Activity activity;
  private NativeScenePager pager;
  private View slide;
  /**
   * Offsets handed to the page callback, in order; comparing with List.of checks both how many
   * pages were reported and their direction.
   */
  private final List<Integer> pages = new ArrayList<>();
  /**
   * Offsets the builder was asked for; a drag that the gate or a missing side refuses must leave
   * this empty.
   */
  private final List<Integer> built = new ArrayList<>();

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    pager = new NativeScenePager(activity);
    FrameLayout root = new FrameLayout(activity);
    // Under mdpi these sizes are pixels, so the drags below are measured against a 600 pixel
    // height.
    root.addView(pager, new FrameLayout.LayoutParams(360, 600));
    activity.setContentView(root);
    ShadowLooper.idleMainLooper();
  }

  private void show(boolean before, boolean after, NativeScenePager.Gate gate) {
    // The slide takes DOWN itself, as the clip player does; the pager must intercept the drag.
    slide = new View(activity);
    slide.setClickable(true);
    pager.show(slide, before, after, gate, offset -> {
      built.add(offset);
      return new View(activity);
    }, pages::add);
    pager.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    pager.layout(0, 0, 360, 600);
  }

  /**
   * Sends one DOWN, ten evenly spaced MOVEs 40 ms apart and, when release is set, an UP at 440 ms;
   * for 500 to 200 each move steps 30 pixels. Idling the looper for a second lets any settle
   * animation finish before the assertions.
   */
  private void drag(float from, float to, boolean release) {
    long down = SystemClock.uptimeMillis();
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 180, from, 0));
    for (int step = 1; step <= 10; step++) {
      float y = from + (to - from) * step / 10f;
      pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 40L, MotionEvent.ACTION_MOVE, 180, y, 0));
    }
    if (release) pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 440, MotionEvent.ACTION_UP, 180, to, 0));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  @Test
  public void aLongDragUpPagesForwardAndAShortOneSettlesBack() {
    show(true, true, (x, y, direction) -> true);
    // A 50 pixel upward drag reports no page, and the slide returns to zero translation.
    drag(500, 450, true);
    assertEquals(List.of(), pages);
    assertEquals(0f, slide.getTranslationY(), 0f);
    assertEquals("the peek is dropped", 1, pager.getChildCount());
    // A 300 pixel upward drag pages forward to offset 1, and the builder was called once, for
    // offset 1.
    drag(500, 200, true);
    assertEquals(List.of(1), pages);
    assertEquals("the next slide was built once", List.of(1), built);
  }

  @Test
  public void aMissingSideOrAClosedGateDoesNotPage() {
    show(true, false, (x, y, direction) -> true);
    // With no slide after the current one, this upward drag neither builds nor pages.
    drag(500, 100, true);
    // show is called again, replacing the slide; this gate admits only negative directions, so the
    // next upward drag is refused while the downward drag below pages to -1.
    show(true, true, (x, y, direction) -> direction < 0);
    drag(500, 100, true);
    assertEquals(List.of(), pages);
    assertEquals(List.of(), built);
    drag(100, 500, true);
    assertEquals(List.of(-1), pages);
  }

  @Test
  public void aRefusedPageSettlesBack() {
    show(true, true, (x, y, direction) -> true);
    drag(500, 100, true);
    // The page was offered, but nothing called show() with a new slide.
    assertEquals(List.of(1), pages);
    // With no new slide shown, the original slide goes back to zero translation and the peeked
    // neighbour is removed.
    assertEquals(0f, slide.getTranslationY(), 0f);
    assertEquals(1, pager.getChildCount());
  }

  @Test
  public void resetMotionDuringADragPagesNothing() {
    show(true, true, (x, y, direction) -> true);
    // No UP is sent, so the slide is left translated in the middle of the gesture.
    drag(500, 200, false);
    assertTrue(slide.getTranslationY() < 0);
    pager.resetMotion();
    long now = SystemClock.uptimeMillis();
    // After resetMotion this UP produces no page, and the slide is back at zero.
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180, 200, 0));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(List.of(), pages);
    assertEquals(0f, slide.getTranslationY(), 0f);
  }
}
