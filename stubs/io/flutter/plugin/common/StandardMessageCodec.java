// Stands in for Flutter's Android embedding (io.flutter.plugin.common.StandardMessageCodec): values travel as the
// maps, lists and plain values the codec would deliver, handed through without byte encoding.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
