/* Stand-in for the Flutter embedding (a host these machines lack): plain and in-process, only the members the app calls. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's messenger. No Dart runs here: whatever plays Dart's part (the start, a test) sets
 * {@link #dartSide} to receive the app's calls, and calls the app through {@link #callFromDart}.
 */
public class DartExecutor implements BinaryMessenger {
    /** Plays Dart's part for every engine. */
    public interface DartSide {
        void onAppCall(DartExecutor executor, String channel, MethodCall call, MethodChannel.Result reply);

        default void onEntrypoint(DartExecutor executor, DartEntrypoint entrypoint) {
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    public static DartSide dartSide;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The entrypoint this executor was asked to run; null until then. */
    public DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        entrypoint = dartEntrypoint;
        DartSide side = dartSide;
        if (side != null) side.onEntrypoint(this, dartEntrypoint);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) side.onAppCall(this, channel, call, callback);
        else if (callback != null) callback.notImplemented();
    }

    /** Dart's call on a channel: a channel with no handler answers notImplemented, as a missing plugin does. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
}
