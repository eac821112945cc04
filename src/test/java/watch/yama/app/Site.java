package watch.yama.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import watch.yama.stub.StandInSite;

/** Test helper: the stand-in site, a signed-in viewer, and waiting for the app's async work. */
final class Site {
  private Site() {}

  static StandInSite start() throws Exception {
    return StandInSite.start();
  }

  /** Signs a viewer in through the stand-in's sign-in page; returns the viewer's Set-Cookie. */
  static String session(String name) throws Exception {
    start();
    HttpURLConnection connection = (HttpURLConnection) new URL(NativeService.ORIGIN + "/account/sign-in").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write(("name=" + name).getBytes(StandardCharsets.UTF_8));
    connection.getResponseCode();
    String cookie = connection.getHeaderField("Set-Cookie");
    connection.disconnect();
    return cookie;
  }

  /** Signs a viewer in and puts its cookie in the app's shared jar, as the web sign-in does. */
  static void signIn(String name) throws Exception {
    CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", session(name));
  }

  /** Another device's request to the site, with the given viewer's cookie. */
  static org.json.JSONObject call(String method, String path, String cookie, org.json.JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(NativeService.ORIGIN + path).openConnection();
    connection.setRequestMethod(method);
    if (cookie != null) connection.setRequestProperty("Cookie", cookie.split(";")[0]);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    connection.disconnect();
    return new org.json.JSONObject(text).put("status", status);
  }

  /** Starts the app from its launcher against the stand-in site and waits for the catalogue. */
  static ActivityController<NativeHomeActivity> launch(Intent intent) throws Exception {
    ActivityController<NativeHomeActivity> controller = open(intent);
    await("the catalogue", () -> controller.get().catalog() != null);
    return controller;
  }

  private static final List<ActivityController<?>> opened = new ArrayList<>();

  /** Starts the app against the stand-in site without waiting; close() ends it after the test. */
  static ActivityController<NativeHomeActivity> open(Intent intent) throws Exception {
    start();
    Device.setUp();
    ActivityController<NativeHomeActivity> controller =
        Robolectric.buildActivity(NativeHomeActivity.class, intent).setup().visible();
    opened.add(controller);
    return controller;
  }

  /**
   * Ends the activities a test started, as the system would, so their players are released while
   * the test's application still exists.
   */
  static void close() {
    for (ActivityController<?> controller : opened) {
      if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }
    opened.clear();
    ShadowLooper.idleMainLooper();
  }

  /** Chooses English for the app's interface, as the language menu does. */
  static void english() {
    RuntimeEnvironment.getApplication().getSharedPreferences("native.ui", 0).edit().putString("locale", "en").commit();
  }

  static NativeHomeActivity launch() throws Exception {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
  }

  /** The content area under the header, where screens are drawn. */
  static View screen(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  /** The first shown view whose text or description is the given text, else contains it, or null. */
  static View find(View root, String text) {
    View exact = find(root, text, true);
    return exact != null ? exact : find(root, text, false);
  }

  private static View find(View root, String text, boolean exact) {
    if (root.getVisibility() != View.VISIBLE) return null;
    CharSequence label = root instanceof TextView ? ((TextView) root).getText() : null;
    CharSequence description = root.getContentDescription();
    for (CharSequence value : new CharSequence[] {label, description}) {
      if (value != null && (exact ? value.toString().equals(text) : value.toString().contains(text))) return root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text, exact);
        if (found != null) return found;
      }
    }
    return null;
  }

  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
    }
    return out;
  }

  /** Taps the view (or the nearest clickable parent) showing the text. */
  static void tap(View root, String text) throws InterruptedException {
    // Lists build their rows in the next layout pass.
    ShadowLooper.idleMainLooper();
    View view = find(root, text);
    assertTrue("nothing shows " + text, view != null);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** The activity's history of routes (read directly: saving state would stop the activity). */
  @SuppressWarnings("unchecked")
  static org.json.JSONArray history(ActivityController<NativeHomeActivity> controller) throws Exception {
    java.lang.reflect.Field field = NativeHomeActivity.class.getDeclaredField("history");
    field.setAccessible(true);
    return new org.json.JSONArray((List<org.json.JSONObject>) field.get(controller.get()));
  }

  static org.json.JSONObject route(ActivityController<NativeHomeActivity> controller) throws Exception {
    org.json.JSONArray history = history(controller);
    return history.getJSONObject(history.length() - 1);
  }

  /** Picks the row showing the text in the list of the dialog on top. */
  static void pick(String text) throws InterruptedException {
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertTrue("no dialog is open", dialog != null && dialog.isShowing());
    View decor = dialog.getWindow().getDecorView();
    for (android.widget.ListView list : all(decor, android.widget.ListView.class)) {
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        View row = list.getAdapter().getView(i, null, list);
        if (find(row, text) != null) {
          list.performItemClick(row, i, i);
          ShadowLooper.idleMainLooper();
          return;
        }
      }
    }
    tap(decor, text);
  }

  static androidx.media3.common.Player player(Activity activity) {
    List<androidx.media3.ui.PlayerView> views = all(screen(activity), androidx.media3.ui.PlayerView.class);
    return views.isEmpty() ? null : views.get(0).getPlayer();
  }

  /** Runs the main looper for a while, as time passes on a device. */
  static void settle(long millis) throws InterruptedException {
    long until = System.currentTimeMillis() + millis;
    await("time to pass", () -> System.currentTimeMillis() >= until);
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
