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

  @Test
  public void theCatalogueLoads() throws Exception {
    Site.start();
    JSONObject catalogue = call(new NativeService(), "GET", "/api/movies", null);
    assertTrue(catalogue.getJSONArray("movies").length() >= 5);
    assertTrue(catalogue.getJSONObject("settings").has("commentsEnabled"));
  }
}
