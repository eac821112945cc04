/*
 * Robolectric tests of the download flow. openOptions opens a title, taps Download and waits for
 * the options sheet, which shows either the formats the site reports or an error. pickFolder
 * answers the folder picker with a temporary folder through LocalDocumentsProvider. runService
 * builds and starts DownloadService by hand, because Robolectric only records a started service
 * and does not run it. Progress is read from the DownloadQueue entries stored in
 * DownloadService.PREFS.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import watch.yama.stub.LocalDocumentsProvider;

/** Downloads: the options sheet from yt-dlp, the transfer, the list's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * Set by openOptions and used by queue and pickFolder, so both work only after openOptions has
   * run.
   */
  private NativeHomeActivity activity;

  private View sheet() {
    // Read again on each call, because the sheet shown after a download starts is a newer dialog
    // than the options sheet.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog.getWindow().getDecorView();
  }

  private static List<String> items(Spinner spinner) {
    List<String> out = new ArrayList<>();
    // Collects every adapter item's text so the test can search all spinners' choices at once.
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(String.valueOf(spinner.getAdapter().getItem(i)));
    return out;
  }

  private List<DownloadQueue.Entry> queue() {
    // Reads the queue from preferences on every call, so each wait sees the latest saved state.
    return DownloadQueue.read(activity.getSharedPreferences(DownloadService.PREFS, Activity.MODE_PRIVATE));
  }

  private View openOptions(String slug) throws Exception {
    Site.english();
    activity = Site.launch();
    activity.openTitle(slug);
    Site.tap(Site.screen(activity), "Download");
    // Waits for either the ready sheet or the error text, so that the failing source in
    // aSourceThatFailsShowsTheError also returns.
    Site.await("the options", () -> Site.find(sheet(), "Start download") != null
        || Site.find(sheet(), "could not provide") != null);
    return sheet();
  }

  /** Answers the system folder picker with a local folder, as the viewer would pick one. */
  private File pickFolder() throws Exception {
    // Takes the intent that the Start download tap recorded; it must be the document-tree picker.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    File folder = Files.createTempDirectory("picked").toFile();
    Uri tree = LocalDocumentsProvider.tree(folder);
    // The result carries read, write and persistable grant flags, as a real picker's answer would.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    return folder;
  }

  /** The system starts the foreground service that DownloadService.start asked for. */
  private void runService() {
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertNotNull("the download service was asked for", started);
    // Creates the service from the recorded intent and delivers one start command, with flags 0
    // and start id 1.
    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
  }

  @Test
  public void theOptionsComeFromYtDlpAndTheFileLandsInThePickedFolder() throws Exception {
    View options = openOptions("kabul-nights");
    List<Spinner> spinners = Site.all(options, Spinner.class);
    List<String> all = new ArrayList<>();
    for (Spinner spinner : spinners) all.addAll(items(spinner));
    // The list's text is the failure message, so a missing choice shows everything that was
    // offered.
    assertTrue(all.toString(), all.containsAll(List.of("MP4", "MKV", "360p", "180p", "Pashto", "Persian")));
    Site.tap(options, "Start download");
    File folder = pickFolder();
    // Before the service runs, the entry stays queued.
    assertEquals("queued", queue().get(0).state());
    runService();
    Site.await("the download", () -> !queue().isEmpty() && "complete".equals(queue().get(0).state()));
    File[] saved = folder.listFiles();
    assertEquals(1, saved.length);
    assertTrue(saved[0].getName().endsWith(".mp4"));
    // A saved file of more than 10,000 bytes shows that real content was written, not an empty
    // file.
    assertTrue(saved[0].length() > 10_000);
    Site.await("the list's open action", () -> Site.find(sheet(), "Open saved file") != null);
  }

  @Test
  public void aQueuedDownloadIsCancelledAndRetried() throws Exception {
    View options = openOptions("kabul-nights");
    Site.tap(options, "Start download");
    pickFolder();
    Site.await("the list", () -> Site.find(sheet(), "Cancel") != null);
    // The service has not been started, so the cancel hits a download that is still queued.
    Site.tap(sheet(), "Cancel");
    assertEquals("cancelled", queue().get(0).state());
    Site.await("retry", () -> Site.find(sheet(), "Retry") != null);
    Site.tap(sheet(), "Retry");
    // anyMatch checks for any entry in the queued state, whether retry reused the entry or added a
    // new one.
    Site.await("queued again", () -> queue().stream().anyMatch(entry -> "queued".equals(entry.state())));
    runService();
    Site.await("the retried download", () -> queue().stream().anyMatch(entry -> "complete".equals(entry.state())));
  }

  @Test
  public void aSourceThatFailsShowsTheError() throws Exception {
    View options = openOptions("old-city");
    // This title's source fails, so the sheet shows the error and a Retry action instead of the
    // options.
    assertNotNull(Site.find(options, "This host could not provide a download."));
    assertNotNull(Site.find(options, "Retry"));
  }
}
