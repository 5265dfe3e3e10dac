/* Stand-in for the Flutter embedding (a host these machines lack): plain and in-process, only the members the app calls. */
package io.flutter.plugin.common;

/** Carries calls between the app's channels and Dart, without encoding them. */
public interface BinaryMessenger {
    /** The handler for Dart's calls on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends the app's call to Dart; the reply, if any, comes back through the callback. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
