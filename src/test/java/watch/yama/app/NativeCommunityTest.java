/*
 * Runs the community screens against the site's API. Covered: posting to a title's discussion,
 * refusing an empty post, the unread-reply badge and inbox, board rooms, the Ātar comments sheet
 * and signing out. Server state is shared between tests, so every viewer name and post body
 * carries the RUN suffix. Each test creates its own data through Site.call and Site.session, then
 * drives the activity and waits for the result on screen.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Title discussions, the board, the replies inbox, Ātar comments and the account page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeCommunityTest {
  @After
  public void close() {
    Site.close();
  }

  /**
   * A base-36 timestamp gives each run distinct names and bodies, so text searches cannot match
   * posts left by an earlier run.
   */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  private static ActivityController<NativeHomeActivity> launch(String viewer) throws Exception {
    Site.english();
    // A null viewer skips sign-in, so tests that set a session cookie themselves launch with that
    // session.
    if (viewer != null) Site.signIn(viewer + RUN);
    return Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  private static void write(View screen, String text) throws InterruptedException {
    // Takes the first text field in the given view, which is the composer on these screens and
    // sheets.
    EditText field = Site.all(screen, EditText.class).get(0);
    field.setText(text);
    View send = Site.find(screen, "Send");
    send.performClick();
  }

  @Test
  public void aSignedInViewerPostsToATitlesDiscussion() throws Exception {
    NativeHomeActivity activity = launch("amina").get();
    activity.openTitle("kabul-nights");
    Site.tap(Site.screen(activity), "Comments");
    Site.await("the composer", () -> !Site.all(Site.screen(activity), EditText.class).isEmpty());
    write(Site.screen(activity), "A night to remember " + RUN);
    // The cleared composer shows the send finished; a visible post alone could also be an
    // optimistic local copy.
    Site.await("the post from the server", () -> Site.find(Site.screen(activity), "A night to remember " + RUN) != null
        && Site.all(Site.screen(activity), EditText.class).get(0).getText().length() == 0);
    // Reads back from the API so the post is confirmed on the server, not only on screen.
    JSONObject stored = Site.call("GET", "/api/discussions?slug=kabul-nights", null, null);
    assertTrue(stored.getJSONArray("posts").toString().contains("A night to remember " + RUN));
    // Index 0 is expected to be the new post, and its author must carry the signed-in viewer's
    // name.
    assertEquals("amina" + RUN, stored.getJSONArray("posts").getJSONObject(0).getJSONObject("author").getString("name"));
  }

  @Test
  public void anEmptyPostIsRefused() throws Exception {
    NativeHomeActivity activity = launch("bahar").get();
    activity.openTitle("two-rivers");
    Site.tap(Site.screen(activity), "Comments");
    Site.await("the composer", () -> !Site.all(Site.screen(activity), EditText.class).isEmpty());
    write(Site.screen(activity), "   ");
    // A blank body is caught before any request is sent, and the viewer sees this message instead.
    assertEquals("Write something first.", ShadowToast.getTextOfLatestToast());
    // The API is sent a blank body directly, to show that the server refuses it too, with status
    // 400.
    JSONObject refused = Site.call("POST", "/api/discussions", Site.session("bahar" + RUN),
        new JSONObject().put("slug", "two-rivers").put("body", " "));
    assertEquals(400, refused.getInt("status"));
  }

  @Test
  public void aReplyRaisesTheAuthorsUnreadBadgeAndTheInboxOpensThePost() throws Exception {
    String author = Site.session("bashir" + RUN);
    // The author's post goes into the "requests" room, and its id is kept to check the route that
    // the inbox opens.
    long post = Site.call("POST", "/api/discussions", author,
        new JSONObject().put("room", "requests").put("body", "Please add more documentaries " + RUN))
        .getJSONObject("post").getLong("id");
    // A second viewer replies, which is what should give the author one unread reply.
    Site.call("POST", "/api/discussions/" + post + "/replies", Site.session("zala" + RUN),
        new JSONObject().put("body", "Seconded " + RUN));
    // The author's session cookie is set on the origin before launch, so the home screen opens as
    // that viewer without signing in.
    CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", author);
    ActivityController<NativeHomeActivity> controller = launch(null);
    NativeHomeActivity activity = controller.get();
    Site.await("the unread badge", () -> {
      View bell = Site.find(Site.screen(activity), "Notifications · 1 unread");
      return bell != null && bell.isShown();
    });
    Site.tap(Site.screen(activity), "Notifications");
    Site.await("the inbox item", () -> Site.find(Site.screen(activity), "Seconded " + RUN) != null);
    Site.tap(Site.screen(activity), "Seconded " + RUN);
    // Opening an inbox item should route to the board, in the post's room, with that post's id.
    JSONObject route = Site.route(controller);
    assertEquals("board", route.getString("screen"));
    assertEquals("requests", route.getString("room"));
    assertEquals(post, route.getLong("post"));
    Site.await("the post", () -> Site.find(Site.screen(activity), "Please add more documentaries " + RUN) != null);
    // Opening the post marks the reply as read, so no "unread" label remains anywhere on the
    // screen.
    Site.await("the receipt read", () -> Site.find(Site.screen(activity), "unread") == null);
  }

  @Test
  public void switchingRoomsShowsThatRoomsPosts() throws Exception {
    // The post is made by another viewer in the "ideas" room, so it can appear only after
    // switching to that room.
    Site.call("POST", "/api/discussions", Site.session("dawood" + RUN),
        new JSONObject().put("room", "ideas").put("body", "Offline subtitles " + RUN));
    ActivityController<NativeHomeActivity> controller = launch("esmat");
    NativeHomeActivity activity = controller.get();
    Site.tap(Site.screen(activity), "Community");
    assertEquals("board", Site.route(controller).getString("screen"));
    Site.tap(Site.screen(activity), "Ideas");
    assertEquals("ideas", Site.route(controller).getString("room"));
    Site.await("the room's posts", () -> Site.find(Site.screen(activity), "Offline subtitles " + RUN) != null);
  }

  @Test
  public void theAtarCommentsSheetPostsAndReportsItsDismissOnce() throws Exception {
    NativeHomeActivity activity = launch("farid").get();
    JSONObject scene = new JSONObject().put("slug", "mountain-road").put("title", "Mountain Road");
    // The counter records each call to the callback that showAtarComments receives.
    int[] changed = {0};
    Dialog sheet = activity.showAtarComments(scene, () -> changed[0]++);
    assertNotNull(sheet);
    assertTrue(sheet.isShowing());
    // Opening the sheet must not fire the callback; only dismissal does.
    assertEquals(0, changed[0]);
    View content = sheet.getWindow().getDecorView();
    Site.await("the composer", () -> !Site.all(content, EditText.class).isEmpty());
    write(content, "That tunnel scene " + RUN);
    Site.await("the comment", () -> Site.find(content, "That tunnel scene " + RUN) != null);
    sheet.dismiss();
    // The pause lets the first dismissal finish before the second one is tried.
    Site.settle(100);
    sheet.dismiss();
    // The second dismiss must not fire the callback again, so the count stays at 1.
    assertEquals(1, changed[0]);
  }

  @Test
  public void theAccountPageSignsOutThroughTheSite() throws Exception {
    String cookie = Site.session("gul" + RUN);
    CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", cookie);
    ActivityController<NativeHomeActivity> controller = launch(null);
    NativeHomeActivity activity = controller.get();
    Site.tap(Site.screen(activity), "Account");
    // The account page shows the viewer's name once the session from the cookie has been checked.
    Site.await("the viewer", () -> Site.find(Site.screen(activity), "gul" + RUN) != null);
    Site.tap(Site.screen(activity), "Sign out");
    // Sign out opens the site's sign-out page in another activity instead of ending the session
    // natively.
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://www.yama.watch/account/sign-out", page.getDataString());
    // What the site's sign-out page does in the shell: the session ends and its cookie goes.
    Site.call("GET", "/account/sign-out", cookie, null);
    // Max-Age=0 removes the viewer cookie, as the site's response would inside the shell.
    CookieManager.getInstance().setCookie(NativeService.ORIGIN + "/", "__Host-yama_viewer=; Path=/; Max-Age=0; Secure");
    // Pausing and resuming brings the home activity back to the front, where it checks the session
    // again and should now find none.
    controller.pause().resume();
    Site.await("signed out", () -> Site.find(Site.screen(activity), "Not signed in") != null);
    assertNull(Site.find(Site.screen(activity), "gul" + RUN));
  }
}
