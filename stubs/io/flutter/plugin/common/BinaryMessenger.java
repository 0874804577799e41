// Stand-in for the Flutter engine's BinaryMessenger: messages are the objects Flutter's standard codec
// hands to Android (no binary codec); a null reply means "not handled".
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }
}
