// Stand-in for the Flutter engine's messenger: carries messages in-process between the plugins and the
// Dart side. Each end is a BinaryMessenger; what one end sends reaches the handler that the other end
// registered under that channel name, and a channel without a handler answers null (notImplemented).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartMessenger implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
  /** The other end: the Dart side for the plugins' messenger, and the plugins' side for it. */
  public final DartMessenger peer;

  public DartMessenger() {
    peer = new DartMessenger(this);
  }

  private DartMessenger(DartMessenger peer) {
    this.peer = peer;
  }

  /**
   * Flutter's DartMessenger takes a ByteBuffer and passes it through the engine; this stub runs
   * the peer's handler at once on the calling thread, so it may reply before send returns.
   */
  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    BinaryReply reply = callback != null ? callback : r -> {};
    BinaryMessageHandler handler = peer.handlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
