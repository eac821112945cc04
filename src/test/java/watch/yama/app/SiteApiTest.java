/*
 * Robolectric tests of NativeService's API client and artwork cache against the site that Site
 * starts. call turns the service's callback-style api into a blocking call that returns one
 * JSONObject. The artwork test stores an image on disk and then swaps in a stale copy with the
 * same ETag. It then checks that a 304 keeps the swapped bytes and renews freshness. The error
 * test checks that a server-side rejection message reaches the failure callback.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's API client against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class SiteApiTest {
  private static JSONObject call(NativeService service, String method, String path, JSONObject body) throws Exception {
    AtomicReference<Object> answer = new AtomicReference<>();
    // Both the success and failure callbacks write into the same reference, so whichever fires
    // first ends the wait below.
    service.api(method, path, body, answer::set, answer::set);
    Site.await(method + " " + path, () -> answer.get() != null);
    // Failures arrive as a String, and are wrapped as {"failed": message} so every caller reads a
    // JSONObject.
    if (answer.get() instanceof String) return new JSONObject().put("failed", answer.get());
    return (JSONObject) answer.get();
  }

  /**
   * Base 36 keeps the suffix short (a nanoTime of 1296 gives "100"), so each JVM run signs in
   * under a new writer name.
   */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  @Test
  public void staleArtworkIsRevalidatedWithItsEtag() throws Exception {
    Site.start();
    NativeService service = new NativeService();
    String address = NativeService.ORIGIN + "/api/media/movies/old-city/hero-1.png";
    // The first load stores the image with its validators; artwork() sets up the disk store.
    service.artwork(new android.widget.ImageView(org.robolectric.RuntimeEnvironment.getApplication()), address);
    android.graphics.Bitmap fresh = service.fetchImage(address, 640);
    assertEquals(640, fresh.getWidth());
    java.lang.reflect.Field disk = NativeService.class.getDeclaredField("artworkDisk");
    disk.setAccessible(true);
    // The receiver is null because the field is static.
    NativeArtworkStore store = (NativeArtworkStore) disk.get(null);
    NativeArtworkStore.Entry kept = store.read(address);
    // Strong HTTP validators are quoted strings, so a stored ETag starts with a double quote.
    assertTrue(kept.etag().startsWith("\""));
    // A stale copy with the same validator but other bytes: a 304 keeps those bytes.
    android.graphics.Bitmap small = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    small.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    store.save(address, new NativeArtworkStore.Entry(png.toByteArray(), kept.etag(), 0, 0, true));
    // A width of 8 rather than 640 shows that the swapped cached bytes were reused, not downloaded
    // again.
    assertEquals("answered 304", 8, service.fetchImage(address, 640).getWidth());
    assertTrue(store.read(address).freshUntil() > System.currentTimeMillis());
  }

  @Test
  public void anErrorBodysMessageReachesTheCaller() throws Exception {
    Site.signIn("writer" + RUN);
    JSONObject answer = call(new NativeService(), "POST", "/api/discussions",
        new JSONObject().put("slug", "kabul-nights").put("body", "  "));
    // The body is only spaces, and the site's error text comes back through the failure path that
    // call wraps.
    assertEquals("Write something first", answer.getString("failed"));
  }
}
