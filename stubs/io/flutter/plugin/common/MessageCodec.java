// Stand-in for Flutter's MessageCodec: messages pass in-process as objects, so it encodes nothing.
package io.flutter.plugin.common;

/**
 * Declares no methods, unlike Flutter's encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {}
