package watch.yama.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main(): runs AppStart under Robolectric outside surefire; exits non-zero when the start fails. */
public final class AppLauncher {
  private AppLauncher() {}

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("start.link", args[0]);
    Result result = JUnitCore.runClasses(AppStart.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.out.println("start: " + (result.wasSuccessful() ? "OK" : "FAILED"));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
