/*
 * Cross-checks that NativeSources, NativeService, DownloadPolicy, UrlPolicy, NativeCollectionPage
 * and NativeHomeRows agree on the one site origin. The two origin constants must be equal, and
 * links built on the origin must pass both origin checks. Download sources on the site must still
 * be refused. Where it can, each test builds its input from the origin constant, so a change to
 * ORIGIN exercises every check together.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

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
    // Because the origin is trusted, artwork on it is asked for with size=card for a 300 wide slot
    // at density 2.
    assertEquals(art + "?size=card", NativeService.artworkAddress(art, 300, 2f, false));
  }

  @Test
  public void aSiteLinkPassesBothOfTheDeepLinkChecks() {
    Uri link = Uri.parse(NativeService.ORIGIN + "/movies/kabul-nights?play=1");
    assertTrue(DownloadPolicy.trustedOrigin("https://" + link.getHost()));
    assertTrue(UrlPolicy.isInternal(link.toString()));
    // The host form without the www prefix must pass both checks as well.
    assertTrue(DownloadPolicy.trustedOrigin("https://yama.watch") && UrlPolicy.isInternal("https://yama.watch/"));
  }

  @Test
  public void relativePagesAndCollectionLinksStayOnTheSite() {
    // NativeHomeActivity.openProvider gives a relative path the site's host.
    assertTrue(UrlPolicy.isInternal(UrlPolicy.HOME_URL + "account/sign-in"));
    assertTrue(UrlPolicy.HOME_URL.startsWith(NativeService.ORIGIN));
    // NativeCollectionPage builds its links on the site's origin, which NativeHomeRows reads back.
    String link = NativeService.ORIGIN + NativeCollectionPage.requestPath("/collections/drama?page=2");
    // The path built by requestPath on the origin reads back without its page query, and the same
    // link counts as a native viewer tab.
    assertEquals("/collections/drama", NativeHomeRows.publicPath(link));
    assertTrue(UrlPolicy.isNativeViewerTab(link));
  }

  @Test
  public void downloadSourcesOnTheSiteItselfAreRefused() {
    // Sources under ORIGIN or the bare host are refused for download, even though the origin
    // itself is trusted.
    assertFalse(DownloadPolicy.safeSource(NativeService.ORIGIN + "/media/a.mp4"));
    assertFalse(DownloadPolicy.safeSource("https://yama.watch/a.mp4"));
  }
}
