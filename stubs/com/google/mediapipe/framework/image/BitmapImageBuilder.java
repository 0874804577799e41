// Stand-in for MediaPipe Tasks (not served here): builds an MPImage from a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapImageBuilder {
  private final Bitmap bitmap;

  public BitmapImageBuilder(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public MPImage build() {
    return new MPImage(bitmap);
  }
}
