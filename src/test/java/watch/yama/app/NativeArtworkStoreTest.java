/*
 * Checks NativeArtworkStore, a file cache of image bytes together with their HTTP validators and
 * freshness fields. The tests save entries, read them back and look at the files on disk. They
 * also check when a read counts as a miss: an unknown key, an entry older than 30 days or an empty
 * payload. A final test checks that the oldest files are pruned once more than 320 are saved.
 */
package watch.yama.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeArtworkStoreTest {
  @Test
  public void entriesRoundTripAndOldOrOversizedOnesAreMisses() throws Exception {
    File dir = Files.createTempDirectory("art").toFile();
    NativeArtworkStore store = new NativeArtworkStore(dir);
    // Entry fields, in order: bytes, ETag, modified time, fresh-until time and whether a stale
    // copy may still be used.
    store.save("https://a/x.png", new NativeArtworkStore.Entry(new byte[] {1, 2, 3}, "\"e1\"", 42, 99, true));
    NativeArtworkStore.Entry read = store.read("https://a/x.png");
    assertArrayEquals(new byte[] {1, 2, 3}, read.bytes());
    assertEquals("\"e1\"", read.etag());
    assertEquals(42, read.modified());
    assertEquals(99, read.freshUntil());
    assertTrue(read.allowStale());
    assertNull(store.read("https://a/other.png"));
    // Entries are stored as files under the versioned "native-art-v1" folder, one file per saved
    // URL.
    File[] files = new File(dir, "native-art-v1").listFiles();
    assertEquals(1, files.length);
    // Moving the file's modification time back 31 days makes it older than the 30-day limit that
    // the next read enforces.
    assertTrue(files[0].setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
    assertNull("older than 30 days", store.read("https://a/x.png"));
    // Saving an empty payload must not give later reads a hit, even though a file may be written.
    store.save("https://a/y.png", new NativeArtworkStore.Entry(new byte[0], "", 0, 0, false));
    assertNull("an empty payload is a miss", store.read("https://a/y.png"));
    store.remove("https://a/y.png");
  }

  @Test
  public void theOldestFilesGoPastTheCountLimit() throws Exception {
    File dir = Files.createTempDirectory("art").toFile();
    NativeArtworkStore store = new NativeArtworkStore(dir);
    // One more save than the limit should prune a single old file, leaving 320.
    for (int i = 0; i < 321; i++) {
      store.save("https://a/" + i, new NativeArtworkStore.Entry(new byte[] {1}, "", 0, 0, false));
    }
    assertEquals(320, new File(dir, "native-art-v1").listFiles().length);
  }
}
