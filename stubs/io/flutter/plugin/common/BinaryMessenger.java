// Stands in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger): the link between the
// app's channels and the Dart side. This stand-in passes message objects through instead of encoded bytes.
package io.flutter.plugin.common;

/**
 * Flutter's interface also has TaskQueue overloads and makeBackgroundTaskQueue, absent here.
 */
public interface BinaryMessenger {
    /** Sends a message from the app towards Dart on the named channel; the reply (maybe null) goes to callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or, with null, clears) the app-side handler of messages that Dart sends on the named channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
