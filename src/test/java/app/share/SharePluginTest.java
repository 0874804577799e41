/*
 * Drives the share plugin through Host: each test feeds lines that set up the device, such as
 * installed packages and manifest metadata, or that send channel and pigeon messages, then checks
 * the lines Host logged, such as replies and launched intents. Every share must be answered, even
 * one that is refused. The tests expect a share to answer true only when the metadata carries the
 * app id and the target package is installed.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.example.Host;
import java.util.ArrayList;
import java.util.List;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
  /**
   * A well-formed image share: one argument, a list of the same four fields that ShareData takes,
   * with the title first.
   */
  private static final String IMAGE = "{'message':'dev.flutter.pigeon.ShareHostApi.shareImage','args':[['T','D','https://x/a.jpg','']]}";

  /**
   * Each call builds a new Host, so nothing carries over between runs.
   */
  private static Host run(String... lines) throws Exception {
    Host host = new Host(false);
    for (String line : lines) {
      host.run(line);
    }
    return host;
  }

  @Test
  public void installCheckFollowsTheDevice() throws Exception {
    // The same query answers false, then true once the package is installed, and an unknown method
    // answers notImplemented.
    Host host = run("{'channel':'share','method':'isXHSAppInstalled'}", "{'install':'com.xingin.xhs'}",
        "{'channel':'share','method':'isXHSAppInstalled'}", "{'channel':'share','method':'other'}");
    assertEquals(List.of("share isXHSAppInstalled -> false", "share isXHSAppInstalled -> true",
        "share other -> notImplemented"), host.lines);
  }

  @Test
  public void imageNoteReachesTheApp() throws Exception {
    Host host = run("{'metaData':{'XHS_APP_ID':'id1'}}", "{'install':'com.xingin.xhs'}", IMAGE);
    assertEquals("dev.flutter.pigeon.ShareHostApi.shareImage -> [true]", host.lines.get(0));
    // The second line is the launched intent: a SEND with an image type, addressed to the
    // installed package and carrying the title T.
    assertTrue(host.lines.get(1), host.lines.get(1).matches(
        "intent #Intent;action=android.intent.action.SEND;type=image/\\*;.*package=com.xingin.xhs;.*TITLE=T;end"));
  }

  @Test
  public void sharesAnswerFalseUntilRegisteredAndInstalled() throws Exception {
    // Neither condition is enough on its own: metadata without the install, or the install without
    // the app id, both answer false and log nothing else.
    assertEquals(List.of("dev.flutter.pigeon.ShareHostApi.shareImage -> [false]"),
        run("{'metaData':{'XHS_APP_ID':'id1'}}", IMAGE).lines);
    assertEquals(List.of("dev.flutter.pigeon.ShareHostApi.shareImage -> [false]"),
        run("{'metaData':{}}", "{'install':'com.xingin.xhs'}", IMAGE).lines);
  }

  @Test
  public void videoNoteNeedsItsUrl() throws Exception {
    // An empty fourth field makes the video share refuse; a file URL in that field lets it
    // through.
    Host host = run("{'metaData':{'XHS_APP_ID':'id1'}}", "{'install':'com.xingin.xhs'}",
        "{'message':'dev.flutter.pigeon.ShareHostApi.shareVideo','args':[['V',null,'','']]}",
        "{'message':'dev.flutter.pigeon.ShareHostApi.shareVideo','args':[['V',null,'','file:///v.mp4']]}");
    assertEquals("dev.flutter.pigeon.ShareHostApi.shareVideo -> [false]", host.lines.get(0));
    assertEquals("dev.flutter.pigeon.ShareHostApi.shareVideo -> [true]", host.lines.get(1));
    assertTrue(host.lines.get(2).contains("type=video/*;"));
  }

  @Test
  public void refusedOrOverlappingSharesStillAnswer() throws Exception {
    Host host = run("{'metaData':{'XHS_APP_ID':'id1'}}", "{'install':'com.xingin.xhs'}",
        "{'message':'dev.flutter.pigeon.ShareHostApi.shareImage','args':[['T','D','','']]}");
    assertEquals(List.of("dev.flutter.pigeon.ShareHostApi.shareImage -> [false]"), host.lines);
    // Calls the implementation directly, without Host; idling the main looper after init and again
    // after the calls lets queued main-thread work finish before the answers are checked.
    ShareHostApiImpl api = new ShareHostApiImpl();
    api.init(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
    List<Object> answers = new ArrayList<>();
    Function1<Result<Boolean>, Unit> answer = result -> {
      answers.add(result);
      return Unit.INSTANCE;
    };
    // Expected answers in call order: false for the image, true for the video that follows
    // straight after, both delivered as Success.
    api.shareImage(new ShareData("T", "D", "https://x/a.jpg", ""), answer);
    api.shareVideo(new ShareData("V", null, "", "file:///v.mp4"), answer);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[Success(false), Success(true)]", answers.toString());
  }

  @Test
  public void malformedShareIsAnErrorReply() throws Exception {
    // A one-field argument list makes reading the later fields fail, and the test expects an error
    // reply naming IndexOutOfBoundsException instead of a crash.
    Host host = run("{'message':'dev.flutter.pigeon.ShareHostApi.shareImage','args':[['T']]}");
    assertTrue(host.lines.get(0), host.lines.get(0).startsWith(
        "dev.flutter.pigeon.ShareHostApi.shareImage -> [\"IndexOutOfBoundsException\""));
  }
}
