// Stand-in for MediaPipe Tasks (not served here): the model a task runs.
package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

public final class BaseOptions {
  public final ByteBuffer modelAssetBuffer;

  private BaseOptions(ByteBuffer modelAssetBuffer) {
    this.modelAssetBuffer = modelAssetBuffer;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ByteBuffer modelAssetBuffer;

    public Builder setModelAssetBuffer(ByteBuffer modelAssetBuffer) {
      this.modelAssetBuffer = modelAssetBuffer;
      return this;
    }

    /**
     * Builds with no model buffer set, which MediaPipe's build rejects.
     */
    public BaseOptions build() {
      return new BaseOptions(modelAssetBuffer);
    }
  }
}
