/*
 * Tests the player's quality badge and its picker dialog on the videos that the site serves.
 * play() opens a movie through a deep link with ?play=1 and waits until the player is ready. The
 * picker is then found as the latest dialog and searched by label. One test switches first to a
 * track within the source and then to another source. The other checks the message shown when only
 * one quality exists.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The player's quality badge and picker, on the stand-in's real tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeQualityControlTest {
  @After
  public void close() {
    Site.close();
  }

  private NativeHomeActivity play(String slug) throws Exception {
    Site.english();
    NativeHomeActivity activity = Site.launch();
    // Calling onNewIntent directly delivers the deep link to the running activity without a
    // controller.
    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yama.watch/movies/" + slug + "?play=1")));
    Site.await("the video", () -> Site.player(activity) != null
        && Site.player(activity).getPlaybackState() == Player.STATE_READY);
    return activity;
  }

  private static View row(View sheet, String label) {
    View found = Site.find(sheet, label);
    // A label may sit in a child TextView; its parent is the row that holds the description and
    // the check icon.
    return found instanceof android.widget.TextView ? (View) found.getParent() : found;
  }

  private static View badge(NativeHomeActivity activity) {
    // The badge is found by its description prefix, since the quality after the dot changes.
    return Site.find(Site.screen(activity), "Quality · ");
  }

  @Test
  public void thePickerListsSourcesAndTracksAndSwitchesThem() throws Exception {
    NativeHomeActivity activity = play("kabul-nights");
    // The badge lists the tracks only after the player reports that video tracks are supported.
    Site.await("the quality tracks", () -> Site.player(activity).getCurrentTracks().isTypeSupported(C.TRACK_TYPE_VIDEO));
    badge(activity).performClick();
    Dialog picker = ShadowDialog.getLatestDialog();
    assertTrue(picker instanceof NativeQualityControl.Picker);
    View sheet = picker.getWindow().getDecorView();
    assertNotNull(Site.find(sheet, "Video source"));
    assertNotNull(Site.find(sheet, "Choose quality"));
    assertNotNull(Site.find(sheet, "360p"));
    // The playing source is the marked one.
    View active = row(sheet, "HD · HLS");
    assertTrue(active.getContentDescription().toString().endsWith("Selected"));
    assertEquals(1, Site.all(active, ImageView.class).size());
    View other = row(sheet, "180p · MP4");
    assertEquals(0, Site.all(other, ImageView.class).size());
    Site.tap(sheet, "360p");
    assertTrue(!picker.isShowing());
    // Choosing 360p adds one track override instead of changing the source, and the picker closes.
    assertEquals(1, Site.player(activity).getTrackSelectionParameters().overrides.size());

    badge(activity).performClick();
    // A source row replaces the media item, so the URI below changes to the MP4 at 180.
    Site.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "180p · MP4");
    Site.await("the other source", () -> Site.player(activity) != null
        && Site.player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("clip.mp4?q=180")
        && Site.player(activity).getPlaybackState() == Player.STATE_READY);
    // The switch cleared the video; the badge comes back with the new source.
    Site.await("the badge again", () -> badge(activity) != null && badge(activity).isShown());
  }

  @Test
  public void aSingleQualityShowsTheFallback() throws Exception {
    // This title has just one quality, so the picker shows the message in place of a list.
    NativeHomeActivity activity = play("two-rivers");
    Site.await("the badge", () -> badge(activity) != null);
    badge(activity).performClick();
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertNotNull(Site.find(sheet, "This video has one available quality."));
  }
}
