// Stand-in for MediaPipe Tasks (not served here): an image handed to a task.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class MPImage {
  /**
   * The public bitmap field exists only in this stub; MediaPipe's MPImage yields its Bitmap
   * through BitmapExtractor.extract.
   */
  public final Bitmap bitmap;

  MPImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
}
