package watch.yama.app;

import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import watch.yama.stub.StandInSite;

/** Test helper: the stand-in site, a signed-in viewer, and waiting for the app's async work. */
final class Site {
  private Site() {}

  static StandInSite start() throws Exception {
    return StandInSite.start();
  }

  /** Signs a viewer in through the stand-in's sign-in page and puts its cookie in the shared jar. */
  static void signIn(String name) throws Exception {
    start();
    HttpURLConnection connection = (HttpURLConnection) new URL(NativeService.ORIGIN + "/account/sign-in").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write(("name=" + name).getBytes(StandardCharsets.UTF_8));
    connection.getResponseCode();
    List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
    for (String cookie : cookies) CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", cookie);
    connection.disconnect();
  }

  static void signOut() {
    CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", "__Host-yama_viewer=; Max-Age=0; Path=/; Secure");
  }

  /** Runs the main looper until the condition holds, for up to ten seconds. */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      // The looper's clock moves with real time, so delayed work comes due as on a device.
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    assertTrue("timed out waiting for " + what, condition.getAsBoolean());
  }
}
