package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The site is one origin: every check that names it accepts the same hosts. */
@RunWith(RobolectricTestRunner.class)
public class OneOriginTest {
  @Test
  public void theApiOriginIsTrustedSoCardArtIsAskedForAtCardSize() {
    assertEquals(NativeSources.ORIGIN, NativeService.ORIGIN);
    assertTrue(DownloadPolicy.trustedOrigin(NativeService.ORIGIN));
    String art = NativeService.ORIGIN + "/api/media/movies/m1/poster-1.webp";
    assertEquals(art + "?size=card", NativeService.artworkAddress(art, 300, 2f, false));
  }

  @Test
  public void downloadSourcesOnTheSiteItselfAreRefused() {
    assertFalse(DownloadPolicy.safeSource(NativeService.ORIGIN + "/media/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://yama.watch/a.mp4"));
  }
}
