/*
 * Checks three static rules of NativeService against fixed inputs: the freshness deadline from a
 * Cache-Control value and an Expires time, the error text chosen for a failed API call, and the
 * edge length that artwork is requested at.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeServiceRulesTest {
  /**
   * NOW is an arbitrary millisecond clock value and DAY is 24 hours in milliseconds.
   */
  private static final long NOW = 1_000_000L, DAY = 86_400_000L;

  @Test
  public void freshnessFollowsCacheControlThenExpires() {
    assertEquals(NOW, NativeService.freshness("no-cache, max-age=60", 0, NOW));
    assertEquals(NOW + 60_000, NativeService.freshness("public, max-age=60", 0, NOW));
    // A max-age beyond seven days is capped at NOW plus 7 DAY; with no usable directive, an
    // Expires 30 days out is capped the same way, and a missing Expires gives one DAY.
    assertEquals(NOW + 7 * DAY, NativeService.freshness("max-age=99999999", 0, NOW));
    assertEquals(NOW + 5000, NativeService.freshness("max-age=x", NOW + 5000, NOW));
    assertEquals(NOW + 7 * DAY, NativeService.freshness("", NOW + 30 * DAY, NOW));
    assertEquals(NOW + DAY, NativeService.freshness("", 0, NOW));
  }

  @Test
  public void apiErrorShowsTheServersMessageElseTheStatus() {
    assertEquals("Slow down", NativeService.apiError("GET", "/api/movies", 429, "{\"error\":\"Slow down\"}"));
    assertEquals("HTTP 502", NativeService.apiError("GET", "/api/movies", 502, "<html>"));
    // This POST with status 500 gets the status text even though its body has an error field,
    // while the 400 POST below shows its message.
    assertEquals("HTTP 500", NativeService.apiError("POST", "/api/discussions/4/replies", 500, "{\"error\":\"db\"}"));
    assertEquals("Too long", NativeService.apiError("POST", "/api/discussions", 400, "{\"error\":\"Too long\"}"));
  }

  @Test
  public void artworkEdgesAreBucketed() {
    assertEquals(192, NativeService.artworkEdge(100, 150));
    assertEquals(640, NativeService.artworkEdge(300, 500));
    assertEquals(1440, NativeService.artworkEdge(2000, 10));
  }
}
