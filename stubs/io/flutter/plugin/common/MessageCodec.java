// Stands in for Flutter's Android embedding (io.flutter.plugin.common.MessageCodec). Messages pass through the
// stand-in's messenger as objects, so a codec here only names the message type.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
