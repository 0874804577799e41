// Stand-in for MediaPipe Tasks (not served here): how a vision task is fed.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
  /**
   * Only IMAGE exists here; MediaPipe's RunningMode also has VIDEO and LIVE_STREAM.
   */
  IMAGE
}
