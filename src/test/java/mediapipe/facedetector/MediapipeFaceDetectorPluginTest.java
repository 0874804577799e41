/*
 * Tests drive the face-detector plugin through a Host that takes one call string at a time and
 * records one result line per call in host.lines, either a value or "error CODE: message". call
 * builds each message and run feeds the messages in order to a fresh Host, so each test starts
 * with no initialized detector. png draws test images into a per-test temporary folder. Call order
 * matters: detection only succeeds after a successful initialize and before dispose.
 */
package mediapipe.facedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.example.Host;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediapipeFaceDetectorPluginTest {
  private static final String CHANNEL = "ns_mediapipe_face_detector";
  /**
   * This is the box of png's dark square: x covers 10..19, so left=10 and width=20-10=10, and y
   * covers 5..19, so top=5 and height=20-5=15.
   */
  private static final String BOX = "boundingBox={height=15.0, left=10.0, top=5.0, width=10.0}";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Single quotes stand in for JSON quotes, and args is pasted raw, so callers pass literal text
   * such as "null", "{}" or an object.
   */
  private static String call(String method, String args) {
    return "{'channel':'" + CHANNEL + "','method':'" + method + "','args':" + args + "}";
  }

  /**
   * All lines run on the same Host in the given order, and the results accumulate in host.lines in
   * that order.
   */
  private static Host run(String... lines) throws Exception {
    Host host = new Host(false);
    for (String line : lines) {
      host.run(line);
    }
    return host;
  }

  /** A 40x30 PNG, white, with a dark 10x15 square at (10, 5) when asked for. */
  private String png(boolean square) throws Exception {
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 40; x++) {
      for (int y = 0; y < 30; y++) {
        // The pixel at (0,0) stays white outside the square, so the detector's background colour
        // is white and only the 150 dark pixels differ from it.
        image.setRGB(x, y, square && x >= 10 && x < 20 && y >= 5 && y < 20 ? 0x202020 : 0xFFFFFF);
      }
    }
    // newFile creates an empty file, and ImageIO then fills it. The errors test relies on such
    // untouched empty files as undecodable inputs.
    File file = tmp.newFile();
    ImageIO.write(image, "png", file);
    return file.getPath();
  }

  @Test
  public void initializeCopiesTheBundledModelOnce() throws Exception {
    Host host = run(call("initialize", "null"));
    assertEquals(List.of(CHANNEL + " initialize -> true"), host.lines);
    File model = new File(host.context.getCacheDir(), "mediapipe_models/blaze_face_short_range.tflite");
    // The first initialize must have written the bundled model under the cache directory; its
    // bytes start with this marker text.
    assertTrue(new String(Files.readAllBytes(model.toPath())).startsWith("Placeholder"));
    // The cached copy is overwritten so the second initialize can show whether it copies again.
    // Still reading "kept" afterwards proves an existing copy is reused.
    Files.write(model.toPath(), "kept".getBytes());
    host.run(call("initialize", "{'minDetectionConfidence':1}"));
    assertEquals(CHANNEL + " initialize -> true", host.lines.get(1));
    assertEquals("kept", new String(Files.readAllBytes(model.toPath())));
  }

  @Test
  public void detectFaceBoxesTheSquare() throws Exception {
    Host host = run(call("initialize", "{}"), call("detectFace", "{'imagePath':'" + png(true) + "'}"));
    // The score is 1.0 because all 10*15=150 pixels inside the box are dark. The regex also
    // requires exactly four keypoints with coordinates in 0..1.
    assertTrue(host.lines.get(1), host.lines.get(1).matches(
        CHANNEL + " detectFace -> \\{faces=\\[\\{" + BOX.replace("{", "\\{") + ", keyPoints=\\[(\\{x=0\\.[0-9]+, y=0\\.[0-9]+\\}(, )?){4}\\], score=1\\.0\\}\\], hasFace=true\\}"));
  }

  @Test
  public void detectFaceFromBytesBoxesTheSquare() throws Exception {
    Host host = run(call("initialize", "{}"), call("detectFaceFromBytes", "{'imageBytes':{'$bytes':'" + png(true) + "'}}"));
    // Only the box and the face flag are checked here; the keypoints and score were already pinned
    // by the path-based test.
    assertTrue(host.lines.get(1), host.lines.get(1).contains(BOX) && host.lines.get(1).endsWith("hasFace=true}"));
  }

  @Test
  public void plainImageHasNoFace() throws Exception {
    Host host = run(call("initialize", "{}"), call("detectFace", "{'imagePath':'" + png(false) + "'}"));
    // An all-white image has no pixel that differs from its corner, so the face list comes back
    // empty.
    assertEquals(CHANNEL + " detectFace -> {faces=[], hasFace=false}", host.lines.get(1));
  }

  @Test
  public void disposeEndsDetection() throws Exception {
    Host host = run(call("initialize", "{}"), call("dispose", "null"), call("detectFace", "{'imagePath':'" + png(true) + "'}"));
    // dispose answers true, and a later detection fails as if initialize had never run.
    assertEquals(List.of(CHANNEL + " initialize -> true", CHANNEL + " dispose -> true",
        CHANNEL + " detectFace -> error NOT_INITIALIZED: Face detector not initialized"), host.lines);
  }

  @Test
  public void errorsNameTheirCause() throws Exception {
    String square = png(true);
    // The failing initializations come before the good one. Any later error therefore comes from
    // argument or image checks, not NOT_INITIALIZED. An empty temp file used as the model yields
    // the detector's "empty model" message through INIT_FAILED.
    Host host = run(call("detectFaceFromBytes", "{'imageBytes':{'$bytes':'" + square + "'}}"),
        call("initialize", "{'modelPath':'/no/model.tflite'}"),
        call("initialize", "{'modelPath':'" + tmp.newFile() + "'}"),
        call("initialize", "{}"),
        call("detectFace", "{}"),
        call("detectFaceFromBytes", "{'imageBytes':'text'}"),
        call("detectFace", "{'imagePath':'" + tmp.newFile() + "'}"),
        call("detectFaceFromBytes", "{'imageBytes':{'$bytes':'" + tmp.newFile() + "'}}"));
    assertEquals(List.of(
        CHANNEL + " detectFaceFromBytes -> error NOT_INITIALIZED: Face detector not initialized",
        CHANNEL + " initialize -> error MODEL_NOT_FOUND: Model file not found: /no/model.tflite",
        CHANNEL + " initialize -> error INIT_FAILED: empty model",
        CHANNEL + " initialize -> true",
        CHANNEL + " detectFace -> error INVALID_ARGUMENT: imagePath is required",
        CHANNEL + " detectFaceFromBytes -> error INVALID_ARGUMENT: imageBytes is required"), host.lines.subList(0, 6));
    // Only the prefix is pinned because the decode message continues with a cause text that the
    // test does not fix.
    assertTrue(host.lines.get(6).startsWith(CHANNEL + " detectFace -> error INVALID_IMAGE: Failed to decode image: "));
    assertEquals(CHANNEL + " detectFaceFromBytes -> error INVALID_IMAGE: Failed to decode image bytes", host.lines.get(7));
  }
}
