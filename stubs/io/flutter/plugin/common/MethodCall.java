// Stands in for Flutter's Android embedding (io.flutter.plugin.common.MethodCall): a method name and its
// arguments (null, a map, a list or a plain value, as Flutter's StandardMessageCodec delivers them).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key in a map argument; null without arguments; ClassCastException for other arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter's MethodCall also reads JSONObject arguments; here any non-map throws.
        throw new ClassCastException("MethodCall arguments are not a map: " + arguments.getClass().getName());
    }

    public boolean hasArgument(String key) {
        if (arguments == null) {
            return false;
        }
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        }
        throw new ClassCastException("MethodCall arguments are not a map: " + arguments.getClass().getName());
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
