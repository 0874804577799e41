// Stand-in for Flutter's EventChannel: Dart's "listen" and "cancel" come as method calls on the channel,
// and each event goes back to Dart as an envelope ([event], [code, message, details], or null at the end).
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    EventSink sink = new EventSink() {
      @Override
      public void success(Object event) {
        messenger.send(name, Collections.singletonList(event), null);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails), null);
      }

      @Override
      public void endOfStream() {
        messenger.send(name, null, null);
      }
    };
    // Keeps no active-stream state, unlike Flutter, which cancels an earlier listener before a new
    // listen and answers a cancel with an error when nothing is listening.
    new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, sink);
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
      } else {
        result.notImplemented();
        return;
      }
      result.success(null);
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }
}
