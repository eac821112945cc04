/*
 * Checks NativeCatalogueCache, which stores the catalogue JSON on disk and returns it through a
 * callback. The tests confirm that only known fields are kept. They also confirm that a copy in
 * maintenance mode, or one without movies, reads back as nothing.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeCatalogueCacheTest {
  /**
   * The callback may arrive on another thread and be posted to the main looper, so this polls up
   * to 200 times, 10 ms apart, for about 2 s. It returns null both when the cache delivered null
   * and when it never called back.
   */
  private JSONObject read(NativeCatalogueCache cache) throws Exception {
    AtomicReference<JSONObject> result = new AtomicReference<>();
    // A one-element array gives the lambda a flag it can change, since locals captured by lambdas
    // must be effectively final.
    boolean[] called = {false};
    cache.read(value -> { result.set(value); called[0] = true; });
    for (int i = 0; i < 200 && !called[0]; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
    return result.get();
  }

  @Test
  public void keepsTheCatalogueFieldsAndMaintenanceClearsIt() throws Exception {
    File dir = Files.createTempDirectory("cat").toFile();
    NativeCatalogueCache cache = new NativeCatalogueCache(dir);
    // "extra" is not a catalogue field, so the stored copy should drop it while keeping movies and
    // settings.
    cache.save(new JSONObject("{\"movies\":[{\"slug\":\"a\"}],\"settings\":{},\"extra\":1}"));
    JSONObject stored = read(cache);
    assertEquals("a", stored.getJSONArray("movies").getJSONObject(0).getString("slug"));
    assertEquals(false, stored.has("extra"));
    // A save with maintenanceMode set replaces the earlier copy, so the next read finds nothing.
    cache.save(new JSONObject("{\"movies\":[],\"settings\":{\"maintenanceMode\":true}}"));
    assertNull(read(cache));
  }

  @Test
  public void aCopyWithoutMoviesIsNoCopy() throws Exception {
    File dir = Files.createTempDirectory("cat").toFile();
    NativeCatalogueCache cache = new NativeCatalogueCache(dir);
    // Settings alone, without a movies array, are not stored as a usable copy.
    cache.save(new JSONObject("{\"settings\":{}}"));
    assertNull(read(cache));
  }
}
