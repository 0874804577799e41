// Stand-in for MediaPipe Tasks (not served here): a keypoint in coordinates normalized to the image.
package com.google.mediapipe.tasks.components.containers;

/**
 * Only x and y here; MediaPipe's NormalizedKeypoint also offers optional label() and score().
 */
public final class NormalizedKeypoint {
  private final float x;
  private final float y;

  public NormalizedKeypoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public float x() {
    return x;
  }

  public float y() {
    return y;
  }
}
