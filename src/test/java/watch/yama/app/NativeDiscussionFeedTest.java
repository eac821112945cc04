/*
 * Plain JVM tests for the pure logic in NativeDiscussionFeed: paging and refresh merging, merging
 * replies with their previews and checking reply continuity, and the poll delay and room list.
 * Pages are built as JSON with "posts" and "hasMore", just as the feed accepts them.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeDiscussionFeedTest {
  /**
   * Builds a page with the given ids, newest first, plus the flag telling whether older posts
   * remain.
   */
  private static JSONObject page(boolean hasMore, long... ids) throws Exception {
    JSONArray posts = new JSONArray();
    for (long id : ids) posts.put(new JSONObject().put("id", id));
    return new JSONObject().put("posts", posts).put("hasMore", hasMore);
  }

  private static List<Long> ids(NativeDiscussionFeed feed) {
    List<Long> out = new ArrayList<>();
    for (JSONObject post : feed.posts()) out.add(post.optLong("id"));
    return out;
  }

  @Test
  public void pagesAppendOlderPostsAndARefreshKeepsThemWhileItOverlaps() throws Exception {
    NativeDiscussionFeed feed = new NativeDiscussionFeed();
    // The second argument is false for a refresh and true for appending an older page; with more
    // to load, the cursor is the oldest id, 8.
    feed.accept(page(true, 9, 8), false);
    assertEquals(8, feed.cursor());
    // The last page reports no more posts, so the cursor drops to 0.
    feed.accept(page(false, 7, 6), true);
    assertEquals(List.of(9L, 8L, 7L, 6L), ids(feed));
    assertEquals(0, feed.cursor());
    // Post 9 is in both the refresh and the list, so the refresh is placed in front and 8, 7 and 6
    // stay.
    feed.accept(page(true, 10, 9), false);
    assertEquals(List.of(10L, 9L, 8L, 7L, 6L), ids(feed));
    // None of 12 and 11 is in the list, so the older posts are dropped and the cursor restarts at
    // 11.
    feed.accept(page(true, 12, 11), false);
    assertEquals("no overlap drops older pages", List.of(12L, 11L), ids(feed));
    assertEquals(11, feed.cursor());
  }

  @Test
  public void repliesMergeAndContinuityIsChecked() throws Exception {
    JSONArray preview = new JSONArray("[{\"id\":3,\"body\":\"p\"}]");
    List<JSONObject> detail = List.of(new JSONObject("{\"id\":2}"), new JSONObject("{\"id\":3,\"body\":\"d\"}"));
    // Reply 3 appears in both lists, and the merged list takes the preview's body "p" over the
    // detail's "d".
    List<JSONObject> merged = NativeDiscussionFeed.mergeReplies(detail, preview, 2);
    assertEquals(2, merged.size());
    assertEquals("p", merged.get(1).optString("body"));
    // Before holds replies 4 and 5; the next state keeps reply 5, so continuity holds. The last
    // one starts at 6 with nothing shared, so it is lost.
    JSONObject before = new JSONObject("{\"replyCount\":5,\"replies\":[{\"id\":4},{\"id\":5}]}");
    assertFalse(NativeDiscussionFeed.lostReplyContinuity(before,
        new JSONObject("{\"replyCount\":7,\"replies\":[{\"id\":5},{\"id\":6},{\"id\":7}]}")));
    assertTrue(NativeDiscussionFeed.lostReplyContinuity(before,
        new JSONObject("{\"replyCount\":7,\"replies\":[{\"id\":6},{\"id\":7}]}")));
  }

  @Test
  public void pollingBacksOffAndRoomsAreListed() {
    // The delay starts at 8 s and doubles with each step, so step 3 is 8000 × 2³ = 64000 ms.
    assertEquals(8_000, NativeDiscussionFeed.delay(false, 0));
    assertEquals(64_000, NativeDiscussionFeed.delay(false, 3));
    // With the first flag true and step 9 the result is 120000 ms.
    assertEquals(120_000, NativeDiscussionFeed.delay(true, 9));
    // Only listed room names are accepted, so "random" is refused.
    assertTrue(NativeDiscussionFeed.room("ideas"));
    assertFalse(NativeDiscussionFeed.room("random"));
  }
}
