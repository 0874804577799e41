// Stand-in for MediaPipe Tasks (not served here). No served package runs a TFLite face model on the JVM,
// so this detector runs no model: a face is the box around the pixels that differ from the image's
// background (its top-left corner colour), scored by how much of that box differs, and kept at or above
// the minimum confidence. Its keypoints (eyes, nose, mouth) sit at fixed places in the box.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector {
  /** How far (summed over R, G and B) a pixel's colour must be from the background's to count. */
  private static final int COLOUR_DISTANCE = 48;
  /**
   * This stub gives four keypoints per face, while MediaPipe's face detector reports six,
   * including the two ear tragions.
   */
  private static final float[][] KEYPOINTS = {{0.3f, 0.35f}, {0.7f, 0.35f}, {0.5f, 0.55f}, {0.5f, 0.75f}};

  private final FaceDetectorOptions options;
  private boolean closed;

  private FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
    if (options.baseOptions.modelAssetBuffer == null || options.baseOptions.modelAssetBuffer.capacity() == 0) {
      throw new IllegalArgumentException("empty model");
    }
    return new FaceDetector(options);
  }

  public FaceDetectorResult detect(MPImage image) {
    if (closed) {
      throw new IllegalStateException("FaceDetector is closed");
    }
    Bitmap bitmap = image.bitmap;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int background = pixels[0];
    int left = width, top = height, right = -1, bottom = -1, differing = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pixel = pixels[y * width + x];
        if (Math.abs(Color.red(pixel) - Color.red(background)) + Math.abs(Color.green(pixel) - Color.green(background))
            + Math.abs(Color.blue(pixel) - Color.blue(background)) > COLOUR_DISTANCE) {
          differing++;
          left = Math.min(left, x);
          top = Math.min(top, y);
          right = Math.max(right, x + 1);
          bottom = Math.max(bottom, y + 1);
        }
      }
    }
    // This list never holds more than one detection here, unlike MediaPipe, which reports each
    // face it finds.
    List<Detection> detections = new ArrayList<>();
    float score = differing == 0 ? 0 : differing / (float) ((right - left) * (bottom - top));
    if (differing > 0 && score >= options.minDetectionConfidence) {
      List<NormalizedKeypoint> keypoints = new ArrayList<>();
      for (float[] point : KEYPOINTS) {
        keypoints.add(new NormalizedKeypoint((left + point[0] * (right - left)) / width,
            (top + point[1] * (bottom - top)) / height));
      }
      List<Category> categories = new ArrayList<>();
      categories.add(new Category(score));
      detections.add(new Detection(categories, new RectF(left, top, right, bottom), keypoints));
    }
    return new FaceDetectorResult(detections);
  }

  public void close() {
    closed = true;
  }

  public static final class FaceDetectorOptions {
    final BaseOptions baseOptions;
    final float minDetectionConfidence;
    final RunningMode runningMode;

    private FaceDetectorOptions(Builder builder) {
      baseOptions = builder.baseOptions;
      minDetectionConfidence = builder.minDetectionConfidence;
      runningMode = builder.runningMode;
    }

    public static Builder builder() {
      return new Builder();
    }

    /**
     * This builder lacks MediaPipe's setMinSuppressionThreshold, setResultListener and
     * setErrorListener.
     */
    public static final class Builder {
      private BaseOptions baseOptions;
      private float minDetectionConfidence = 0.5f;
      private RunningMode runningMode = RunningMode.IMAGE;

      public Builder setBaseOptions(BaseOptions baseOptions) {
        this.baseOptions = baseOptions;
        return this;
      }

      public Builder setMinDetectionConfidence(Float minDetectionConfidence) {
        this.minDetectionConfidence = minDetectionConfidence;
        return this;
      }

      public Builder setRunningMode(RunningMode runningMode) {
        this.runningMode = runningMode;
        return this;
      }

      public FaceDetectorOptions build() {
        return new FaceDetectorOptions(this);
      }
    }
  }
}
