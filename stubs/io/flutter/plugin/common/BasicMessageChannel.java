// Stand-in for Flutter's BasicMessageChannel over the in-process messenger.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;

  /**
   * Ignores the codec, unlike Flutter, which encodes and decodes every message with it.
   */
  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public void setMessageHandler(MessageHandler<T> handler) {
    // A handler's exception propagates here, unlike Flutter, which logs it and replies null.
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handler.onMessage((T) message, reply::reply));
  }

  @SuppressWarnings("unchecked")
  public void send(T message, Reply<T> callback) {
    messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
