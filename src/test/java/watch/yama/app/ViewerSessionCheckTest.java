/*
 * Plain JUnit tests of ViewerSessionCheck with no Android runtime. The reader handed to the check
 * only records its success and failure callbacks, so each test decides when and how every read
 * completes. The tests show that overlapping checks share one read and one answer, and that a user
 * is confirmed (or null on sign-out). They also show that a user without an id fails, and that an
 * invalidated read is quietly repeated.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class ViewerSessionCheckTest {
  private final List<Consumer<JSONObject>> reads = new ArrayList<>();
  private final List<Consumer<String>> readFailures = new ArrayList<>();
  private final List<Object> confirmed = new ArrayList<>();
  /**
   * Each call to the reader adds one entry to reads and one to readFailures at the same index, so
   * reads.size() counts the reads started.
   */
  private final ViewerSessionCheck check = new ViewerSessionCheck(
      (ok, fail) -> { reads.add(ok); readFailures.add(fail); }, confirmed::add);

  @Test
  public void overlappingChecksShareOneReadAndItsAnswer() throws Exception {
    List<Object> answers = new ArrayList<>();
    check.check(answers::add, answers::add);
    check.check(answers::add, answers::add);
    assertEquals(1, reads.size());
    // Completing the single shared read answers both waiting checks and confirms the user object
    // itself.
    reads.get(0).accept(new JSONObject("{\"user\":{\"id\":\"u1\"}}"));
    assertEquals(2, answers.size());
    assertEquals("u1", ((JSONObject) confirmed.get(0)).optString("id"));
    check.check(answers::add, answers::add);
    // Once a read has answered, the next check starts a new read instead of reusing that answer.
    assertEquals("a later check reads again", 2, reads.size());
  }

  @Test
  public void aSignedOutAnswerConfirmsNullAndAUserWithoutIdFails() throws Exception {
    List<Object> answers = new ArrayList<>();
    check.check(answers::add, answers::add);
    reads.get(0).accept(new JSONObject("{\"user\":null}"));
    // {"user":null} confirms null (signed out) rather than failing.
    assertNull(confirmed.get(0));
    check.check(answers::add, answers::add);
    reads.get(1).accept(new JSONObject("{\"user\":{}}"));
    // answers.get(0) came from the first check; the user with no id sends the second check this
    // failure message, and nothing more is confirmed.
    assertEquals("Couldn’t verify the account", answers.get(1));
    assertEquals(1, confirmed.size());
  }

  @Test
  public void anInvalidatedReadIsRepeatedBeforeAnyoneHearsIt() throws Exception {
    List<Object> answers = new ArrayList<>();
    check.check(answers::add, answers::add);
    check.invalidate();
    // This failure belongs to the read made before invalidate, so it is dropped and a fresh read
    // starts instead.
    readFailures.get(0).accept("Connection unavailable");
    assertEquals(0, answers.size());
    assertEquals(2, reads.size());
    reads.get(1).accept(new JSONObject("{\"user\":null}"));
    assertEquals(1, answers.size());
  }
}
