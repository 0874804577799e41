// Stand-in for MediaPipe Tasks (not served here): a detection's category and score.
package com.google.mediapipe.tasks.components.containers;

public final class Category {
  /**
   * This stub's Category holds only a score; MediaPipe's also has index(), categoryName() and
   * displayName().
   */
  private final float score;

  public Category(float score) {
    this.score = score;
  }

  public float score() {
    return score;
  }
}
