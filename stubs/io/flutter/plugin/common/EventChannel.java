// Stands in for Flutter's Android embedding (io.flutter.plugin.common.EventChannel). Dart's "listen" and "cancel"
// calls reach the stream handler; events travel as envelopes ([event], [code, message, details], null for the end).
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new StreamRequestHandler(handler));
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

    private final class StreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private Sink activeSink;

        StreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                // A second listen replaces the first stream, as Flutter cancels it before listening again.
                if (activeSink != null) {
                    activeSink = null;
                    handler.onCancel(null);
                }
                activeSink = new Sink();
                // An exception from onListen reaches the caller here; Flutter catches it, clears
                // the sink and replies with an error envelope.
                handler.onListen(call.arguments, activeSink);
                reply.reply(Collections.singletonList(null));
            } else if (call.method.equals("cancel")) {
                if (activeSink == null) {
                    reply.reply(Arrays.asList("error", "No active stream to cancel", null));
                    return;
                }
                activeSink = null;
                // Likewise an onCancel exception propagates here, where Flutter replies with an
                // error envelope.
                handler.onCancel(call.arguments);
                reply.reply(Collections.singletonList(null));
            } else {
                reply.reply(null);
            }
        }

        private final class Sink implements EventSink {
            private boolean ended;

            @Override
            public void success(Object event) {
                if (ended || activeSink != this) return;
                messenger.send(name, Collections.singletonList(event), null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (ended || activeSink != this) return;
                messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails), null);
            }

            @Override
            public void endOfStream() {
                if (ended || activeSink != this) return;
                ended = true;
                messenger.send(name, null, null);
            }
        }
    }
}
