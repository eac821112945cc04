/*
 * Merges concurrent session checks into one read: callers queue success and failure callbacks, and
 * the single in-flight read answers all of them. invalidate bumps a revision so that a result from
 * an older revision is dropped and the read is repeated.
 */
package watch.yama.app;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ViewerSessionCheck {
  interface Read {
    void start(Consumer<JSONObject> success, Consumer<String> failure);
  }

  private final Read read;
  private final Consumer<JSONObject> confirmed;
  private final List<Consumer<JSONObject>> successes = new ArrayList<>();
  private final List<Consumer<String>> failures = new ArrayList<>();
  private boolean reading;
  private int revision;

  ViewerSessionCheck(Read read, Consumer<JSONObject> confirmed) {
    this.read = read;
    this.confirmed = confirmed;
  }

  int revision() {
    return revision;
  }

  void invalidate() {
    revision++;
  }

  /**
   * Joins the read already in flight; a new read starts only when none is pending.
   */
  void check(Consumer<JSONObject> success, Consumer<String> failure) {
    successes.add(success);
    failures.add(failure);
    if (!reading) {
      start();
    }
  }

  private void start() {
    reading = true;
    int requested = revision;
    read.start(session -> {
      // A result from before an invalidate is discarded and the read is repeated, leaving queued
      // callbacks waiting.
      if (requested != revision) {
        start();
        return;
      }
      JSONObject user = session.optJSONObject("user");
      // Fails when the user key is missing, or when a non-null user lacks a non-empty id; an
      // explicit null user passes, giving null to confirmed.
      if (!session.has("user")
          || (!session.isNull("user") && (user == null || user.optString("id").isEmpty()))) {
        failed("Couldn’t verify the account");
        return;
      }
      // Callbacks are copied and the state is reset before notifying, so a callback may call check
      // again and start a fresh read.
      List<Consumer<JSONObject>> waitingSuccess = new ArrayList<>(successes);
      reset();
      confirmed.accept(user);
      for (Consumer<JSONObject> callback : waitingSuccess) {
        callback.accept(session);
      }
    }, error -> {
      if (requested != revision) {
        start();
        return;
      }
      failed(error);
    });
  }

  private void failed(String message) {
    List<Consumer<String>> waitingFailure = new ArrayList<>(failures);
    reset();
    for (Consumer<String> callback : waitingFailure) {
      callback.accept(message);
    }
  }

  private void reset() {
    reading = false;
    successes.clear();
    failures.clear();
  }
}
