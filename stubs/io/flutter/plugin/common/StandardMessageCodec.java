// Stand-in for Flutter's StandardMessageCodec: values pass as the types it hands to Android.
package io.flutter.plugin.common;

/**
 * Final here, unlike Flutter's, which can be subclassed.
 */
public final class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
