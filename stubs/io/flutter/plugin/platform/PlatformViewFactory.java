// Stand-in for Flutter's PlatformViewFactory: the engine calls create when Dart shows a view of its type.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
  /**
   * Drops the codec, which Flutter keeps for getCreateArgsCodec.
   */
  protected PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}
