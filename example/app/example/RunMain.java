package app.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: plays a script of Dart-side lines through the plugins, inside Robolectric's sandbox. */
public final class RunMain {
  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("usage: RunMain SCRIPT (one JSON object a line)");
      System.exit(2);
    }
    System.setProperty("runmain.script", args[0]);
    Result result = new JUnitCore().run(SandboxedStart.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Robolectric leaves a non-daemon looper thread running: exit explicitly.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
