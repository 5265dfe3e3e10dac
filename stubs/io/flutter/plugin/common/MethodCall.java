/* Stand-in for the Flutter embedding (a host these machines lack): plain and in-process, only the members the app calls. */
package io.flutter.plugin.common;

import java.util.Map;

/** A call on a channel: the method's name and its arguments (a map, or any single value). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The named argument of a map argument; null when absent or when the arguments are no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        return null;
    }
}
