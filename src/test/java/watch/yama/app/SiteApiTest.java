package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    service.api(method, path, body, answer::set, answer::set);
    Site.await(method + " " + path, () -> answer.get() != null);
    if (answer.get() instanceof String) return new JSONObject().put("failed", answer.get());
    return (JSONObject) answer.get();
  }

  private static final String RUN = Long.toString(System.nanoTime(), 36);

  private static JSONObject mutation(String key, String value, long base) throws Exception {
    return new JSONObject().put("expectedAccountId", "sync" + RUN).put("mutations", new org.json.JSONArray()
        .put(new JSONObject().put("key", key).put("value", value).put("baseVersion", base).put("mutationId", "m" + base)));
  }

  @Test
  public void aSyncedRecordReachesASecondDeviceAndAStaleOneIsRefused() throws Exception {
    Site.signIn("sync" + RUN);
    String key = "yama-cinema:my-list";
    JSONObject first = call(new NativeService(), "POST", "/api/viewer/sync", mutation(key, "[\"kabul-nights\"]", 0));
    assertTrue(first.getJSONArray("results").getJSONObject(0).getBoolean("applied"));
    JSONObject read = call(new NativeService(), "GET", "/api/viewer/sync", null);
    assertEquals("sync" + RUN, read.getString("accountId"));
    JSONObject record = read.getJSONArray("records").getJSONObject(0);
    assertEquals("[\"kabul-nights\"]", record.getString("value"));
    assertEquals(1, record.getLong("version"));
    JSONObject stale = call(new NativeService(), "POST", "/api/viewer/sync", mutation(key, "[]", 0));
    JSONObject result = stale.getJSONArray("results").getJSONObject(0);
    assertFalse(result.getBoolean("applied"));
    assertEquals("[\"kabul-nights\"]", result.getJSONObject("record").getString("value"));
    assertTrue(NativeLibrary.validServerRecord(result.getJSONObject("record")));
  }

  @Test
  public void aLikeCountsOncePerViewer() throws Exception {
    String path = "/api/shorts/two-rivers-" + RUN + "/likes";
    Site.signIn("fan" + RUN);
    JSONObject liked = new JSONObject().put("liked", true);
    call(new NativeService(), "PUT", path, liked);
    JSONObject again = call(new NativeService(), "PUT", path, liked);
    assertTrue(again.getBoolean("liked"));
    assertEquals(1, again.getInt("count"));
    Site.signIn("friend" + RUN);
    assertFalse(call(new NativeService(), "GET", path, null).getBoolean("liked"));
    assertEquals(2, call(new NativeService(), "PUT", path, liked).getInt("count"));
  }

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
    NativeArtworkStore store = (NativeArtworkStore) disk.get(null);
    NativeArtworkStore.Entry kept = store.read(address);
    assertTrue(kept.etag().startsWith("\""));
    // A stale copy with the same validator but other bytes: a 304 keeps those bytes.
    android.graphics.Bitmap small = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    small.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    store.save(address, new NativeArtworkStore.Entry(png.toByteArray(), kept.etag(), 0, 0, true));
    assertEquals("answered 304", 8, service.fetchImage(address, 640).getWidth());
    assertTrue(store.read(address).freshUntil() > System.currentTimeMillis());
  }

  @Test
  public void anErrorBodysMessageReachesTheCaller() throws Exception {
    Site.signIn("writer" + RUN);
    JSONObject answer = call(new NativeService(), "POST", "/api/discussions",
        new JSONObject().put("slug", "kabul-nights").put("body", "  "));
    assertEquals("Write something first", answer.getString("failed"));
  }

  @Test
  public void theCatalogueLoads() throws Exception {
    Site.start();
    JSONObject catalogue = call(new NativeService(), "GET", "/api/movies", null);
    assertTrue(catalogue.getJSONArray("movies").length() >= 5);
    assertTrue(catalogue.getJSONObject("settings").has("commentsEnabled"));
  }
}
