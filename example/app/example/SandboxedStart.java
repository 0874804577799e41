package app.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test (its name matches no surefire include): what RunMain does inside the sandbox. */
@RunWith(RobolectricTestRunner.class)
public class SandboxedStart {
  @Test
  public void run() throws Exception {
    Host host = new Host(true);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("runmain.script")))) {
      if (!line.isBlank() && !line.startsWith("#")) {
        System.out.println("> " + line);
        host.run(line);
      }
    }
  }
}
