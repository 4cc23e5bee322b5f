// Stands in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartMessenger): the BinaryMessenger
// of the engine. No Dart VM runs; a test or a script plays the Dart side through the public methods below.
//
// Usage (Kotlin; `activity` is a FlutterActivity such as MainActivity after Robolectric's setup()):
//   val dart = activity.flutterEngine.dartExecutor.binaryMessenger          // a DartMessenger
//   val reply = dart.invokeMethod("com.talretix.player/game", "game.updateAuthToken", mapOf("TOKEN" to ""))
//   reply.isAnswered / reply.isSuccess / reply.value / reply.isNotImplemented
//   reply.errorCode                                                         // set when the app answered error(...)
//   val events = dart.listen("com.talretix.player/game_events", null)       // an EventStream
//   events.values (success values) / events.events (DartEvent: kind "success"|"error"|"endOfStream", value,
//     errorCode, errorMessage, errorDetails) / events.listenReply
//   dart.cancel("com.talretix.player/game_events")                          // a MethodReply
//   dart.callsToDart                                                        // DartCall: channel, method, arguments
//   dart.createPlatformView("com.talretix.unity/surface", 1, null)          // the factory's create, view added to
//   dart.disposePlatformView(1)                                             //   the FlutterView; later its dispose
//   dart.setObserver(observer)                                              // observer sees calls and events live
// Arguments are passed as StandardMessageCodec would deliver them: null, maps, lists, String, Boolean, Integer
// (Long above 32 bits), Double, byte[]. Handlers run on the calling thread; an app that answers later (posting to
// the main looper) fills the reply then, so idle the main looper before reading it. Events sent by the app while
// Dart isn't listening on that channel are dropped, as on a device.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventStream> streams = new ConcurrentHashMap<>();
    private final List<DartCall> callsToDart = new CopyOnWriteArrayList<>();
    private volatile Observer observer;

    // ---- The app's side (BinaryMessenger) ----

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        EventStream stream = streams.get(channel);
        // A MethodCall message counts as a call to Dart and any other message as an event
        // envelope, whereas Flutter's messenger forwards every message to the engine as bytes
        // without looking inside.
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            DartCall dartCall = new DartCall(channel, call.method, call.arguments);
            callsToDart.add(dartCall);
            Observer current = observer;
            if (current != null) current.onCallToDart(dartCall);
            // No Dart handler answers here: the caller sees notImplemented, as with a missing Dart handler.
            if (callback != null) callback.reply(null);
            return;
        }
        if (stream == null) return;
        DartEvent event = DartEvent.fromEnvelope(message);
        stream.events.add(event);
        if (event.kind.equals("endOfStream")) {
            streams.remove(channel, stream);
        }
        Observer current = observer;
        if (current != null) current.onEvent(channel, event);
    }

    // ---- The Dart side ----

    /** Invokes method on the named MethodChannel, as Dart's invokeMethod does. */
    public MethodReply invokeMethod(String channel, String method, Object arguments) {
        MethodReply reply = new MethodReply();
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            // Dart would get a MissingPluginException: no handler is registered on the channel.
            reply.answer(null);
            return reply;
        }
        handler.onMessage(new MethodCall(method, arguments), reply::answer);
        return reply;
    }

    /** Listens on the named EventChannel; the stream collects the events the app sends until cancel or its end. */
    public EventStream listen(String channel, Object arguments) {
        EventStream stream = new EventStream();
        streams.put(channel, stream);
        stream.listenReply = invokeMethod(channel, "listen", arguments);
        return stream;
    }

    /** Cancels the Dart listener of the named EventChannel. */
    public MethodReply cancel(String channel) {
        streams.remove(channel);
        return invokeMethod(channel, "cancel", null);
    }

    /** Shows a platform view of viewType with the given id, as Dart does when a platform-view widget appears. */
    public MethodReply createPlatformView(String viewType, int id, Object params) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("viewType", viewType);
        arguments.put("params", params);
        return invokeMethod(PlatformViewsController.CHANNEL, "create", arguments);
    }

    /** Disposes the platform view with the given id, as Dart does when its widget goes away. */
    public MethodReply disposePlatformView(int id) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        return invokeMethod(PlatformViewsController.CHANNEL, "dispose", arguments);
    }

    /** Every method call the app invoked towards Dart, in order. */
    public List<DartCall> getCallsToDart() {
        return callsToDart;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public interface Observer {
        void onCallToDart(DartCall call);

        void onEvent(String channel, DartEvent event);
    }

    /** The app's answer to one Dart method call. */
    public static final class MethodReply {
        private volatile boolean answered;
        private volatile boolean notImplemented;
        private volatile boolean success;
        private volatile Object value;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile Object errorDetails;

        /**
         * A second answer is taken here, whereas Flutter's messenger throws IllegalStateException
         * when a reply is submitted twice.
         */
        void answer(Object envelope) {
            if (envelope == null) {
                notImplemented = true;
            } else {
                List<?> values = (List<?>) envelope;
                if (values.size() == 1) {
                    success = true;
                    value = values.get(0);
                } else {
                    errorCode = (String) values.get(0);
                    errorMessage = (String) values.get(1);
                    errorDetails = values.get(2);
                }
            }
            answered = true;
        }

        public boolean isAnswered() { return answered; }

        public boolean isNotImplemented() { return notImplemented; }

        public boolean isSuccess() { return success; }

        public Object getValue() { return value; }

        public String getErrorCode() { return errorCode; }

        @Override
        public String toString() {
            if (!answered) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            if (success) return "success " + value;
            return "error " + errorCode + ": " + errorMessage + (errorDetails == null ? "" : " " + errorDetails);
        }
    }

    /** What Dart receives on one EventChannel it listens on. */
    public static final class EventStream {
        private final List<DartEvent> events = new CopyOnWriteArrayList<>();
        private volatile MethodReply listenReply;

        public List<DartEvent> getEvents() { return events; }

        /** The values of the success events, in order. */
        public List<Object> getValues() {
            List<Object> values = new java.util.ArrayList<>();
            for (DartEvent event : events) {
                if (event.kind.equals("success")) values.add(event.value);
            }
            return values;
        }

        public MethodReply getListenReply() { return listenReply; }
    }

    /** One event on an EventChannel: kind "success" (value), "error" (code, message, details) or "endOfStream". */
    public static final class DartEvent {
        public final String kind;
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        private DartEvent(String kind, Object value, String errorCode, String errorMessage, Object errorDetails) {
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        static DartEvent fromEnvelope(Object envelope) {
            if (envelope == null) return new DartEvent("endOfStream", null, null, null, null);
            List<?> values = (List<?>) envelope;
            if (values.size() == 1) return new DartEvent("success", values.get(0), null, null, null);
            return new DartEvent("error", null, (String) values.get(0), (String) values.get(1), values.get(2));
        }

        @Override
        public String toString() {
            if (kind.equals("success")) return "success " + value;
            if (kind.equals("error")) return "error " + errorCode + ": " + errorMessage;
            return kind;
        }
    }

    /** One method call the app invoked towards Dart. */
    public static final class DartCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        DartCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }
}
