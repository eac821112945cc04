/*
 * Plain JUnit checks of DownloadPolicy's static validators: reference kinds and ids, the locale
 * fallback, source URLs, format selectors, subtitle ids and file stems. Each group sets accepted
 * inputs beside refused ones, so a test marks both sides of a rule.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DownloadPolicyTest {
  @Test
  public void referencesAndLocales() {
    assertTrue(DownloadPolicy.validReference("episode", "s1-e2_x"));
    // "series" is refused as a kind even with a plain id; a slash or an empty id is refused for a
    // movie.
    assertFalse(DownloadPolicy.validReference("series", "abc"));
    assertFalse(DownloadPolicy.validReference("movie", "a/b"));
    assertFalse(DownloadPolicy.validReference("movie", ""));
    assertEquals("fa-AF", DownloadPolicy.locale("fa-AF"));
    // A locale outside the supported ones falls back to "ps".
    assertEquals("ps", DownloadPolicy.locale("de"));
  }

  @Test
  public void sourcesMustBePublicHttpsOnTheDefaultPort() {
    assertTrue(DownloadPolicy.safeSource("https://media.example.org/a.mp4"));
    // An explicit 443 counts as the default port. Another port, user info, a loopback address,
    // localhost with a trailing dot, a .local name and a single-label host are all refused.
    assertTrue(DownloadPolicy.safeSource("https://media.example.org:443/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("http://media.example.org/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://media.example.org:8443/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://user@media.example.org/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://127.0.0.1/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://localhost./a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://box.local/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://intranet/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://x.chatgpt.site/a.mp4"));
  }

  @Test
  public void formatSelectorsSubtitlesAndFileNames() {
    // At most two ids joined by one "+"; a trailing plus, three parts, a bracketed filter and a
    // leading dot are refused.
    assertTrue(DownloadPolicy.formatSelector("137+140"));
    assertTrue(DownloadPolicy.formatSelector("hls-720"));
    assertFalse(DownloadPolicy.formatSelector("137+"));
    assertFalse(DownloadPolicy.formatSelector("1+2+3"));
    assertFalse(DownloadPolicy.formatSelector("bestvideo[height<=720]"));
    assertFalse(DownloadPolicy.formatSelector(".hidden"));
    assertTrue(DownloadPolicy.subtitleId("fa-AF"));
    assertFalse(DownloadPolicy.subtitleId("en.vtt"));
    // The colon and slash are removed: "A: B/C" becomes "A BC". A name with nothing left falls
    // back to "Film Hall".
    assertEquals("A BC", DownloadPolicy.fileStem("A: B/C"));
    assertEquals("Film Hall", DownloadPolicy.fileStem("///"));
  }
}
