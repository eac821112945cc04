package watch.yama.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web shell's link policy. */
@RunWith(RobolectricTestRunner.class)
public class UrlPolicyTest {
  @Test
  public void internalMeansHttpsOnTheSiteOutsideStudio() {
    assertTrue(UrlPolicy.isInternal("https://www.yama.watch/about"));
    assertTrue(UrlPolicy.isInternal("https://help.yama.watch:443/"));
    assertFalse(UrlPolicy.isInternal("http://www.yama.watch/about"));
    assertFalse(UrlPolicy.isInternal("https://studio.yama.watch/"));
    assertFalse(UrlPolicy.isInternal("https://x.studio.yama.watch/"));
    assertFalse(UrlPolicy.isInternal("https://notyama.watch/"));
    assertFalse(UrlPolicy.isInternal("https://user@www.yama.watch/"));
    assertFalse(UrlPolicy.isInternal("https://www.yama.watch:8443/"));
    assertFalse(UrlPolicy.isInternal("/relative"));
  }

  @Test
  public void titleAndPlaybackLinks() {
    assertTrue(UrlPolicy.isNativeTitleLink("https://www.yama.watch/series/x/season-2/episode-10"));
    assertTrue(UrlPolicy.isNativeTitleLink("https://yama.watch/#watch=abc"));
    assertFalse(UrlPolicy.isNativeTitleLink("https://help.yama.watch/movies/x"));
    assertFalse(UrlPolicy.isNativeTitleLink("https://www.yama.watch/series/x/season-0/episode-1"));
    assertTrue(UrlPolicy.isTitlePlayback("https://www.yama.watch/movies/x?a=1&play=1"));
    assertTrue(UrlPolicy.isTitlePlayback("https://www.yama.watch/series/x#watch=y&trailer=1"));
    assertFalse(UrlPolicy.isTitlePlayback("https://www.yama.watch/series/x?play=1"));
    assertFalse(UrlPolicy.isTitlePlayback("https://www.yama.watch/movies/x?play=10"));
  }

  @Test
  public void viewerTabsInstallLinksAndOutsideDestinations() {
    assertTrue(UrlPolicy.isNativeViewerTab("https://www.yama.watch/?lang=fa#my-list"));
    assertFalse(UrlPolicy.isNativeViewerTab("https://www.yama.watch/?lang=de"));
    assertTrue(UrlPolicy.isNativeViewerTab("https://www.yama.watch/live-tv/"));
    assertFalse(UrlPolicy.isNativeViewerTab("https://www.yama.watch/collections/x?page=0"));
    assertTrue(UrlPolicy.isAndroidInstallLink("https://www.yama.watch/android/releases/app-1.apk"));
    assertFalse(UrlPolicy.isAndroidInstallLink("https://www.yama.watch/android/releases/x/app.apk"));
    assertTrue(UrlPolicy.isExternalAllowed("http://example.org/"));
    assertTrue(UrlPolicy.isExternalAllowed("mailto:a@b?subject=x"));
    assertTrue(UrlPolicy.isExternalAllowed("tel:+1%20(555)%20010-0000;ext=12"));
    assertFalse(UrlPolicy.isExternalAllowed("mailto:@b"));
    assertFalse(UrlPolicy.isExternalAllowed("tel:+1#frag"));
    assertFalse(UrlPolicy.isExternalAllowed("javascript:alert(1)"));
    assertFalse(UrlPolicy.isExternalAllowed("https://example.org/\u0007"));
  }
}
