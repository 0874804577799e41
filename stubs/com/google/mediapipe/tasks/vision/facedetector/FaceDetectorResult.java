// Stand-in for MediaPipe Tasks (not served here): what a face detection found.
package com.google.mediapipe.tasks.vision.facedetector;

import com.google.mediapipe.tasks.components.containers.Detection;
import java.util.List;

/**
 * This stub's result holds detections only; MediaPipe's FaceDetectorResult also reports
 * timestampMs().
 */
public final class FaceDetectorResult {
  private final List<Detection> detections;

  FaceDetectorResult(List<Detection> detections) {
    this.detections = detections;
  }

  public List<Detection> detections() {
    return detections;
  }
}
