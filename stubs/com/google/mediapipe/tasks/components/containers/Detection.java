// Stand-in for MediaPipe Tasks (not served here): one detected object.
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;
import java.util.List;
import java.util.Optional;

public final class Detection {
  private final List<Category> categories;
  private final RectF boundingBox;
  private final List<NormalizedKeypoint> keypoints;

  /**
   * Public here; MediaPipe builds a Detection through static create methods instead.
   */
  public Detection(List<Category> categories, RectF boundingBox, List<NormalizedKeypoint> keypoints) {
    this.categories = categories;
    this.boundingBox = boundingBox;
    this.keypoints = keypoints;
  }

  public List<Category> categories() {
    return categories;
  }

  public RectF boundingBox() {
    return boundingBox;
  }

  public Optional<List<NormalizedKeypoint>> keypoints() {
    return Optional.ofNullable(keypoints);
  }
}
