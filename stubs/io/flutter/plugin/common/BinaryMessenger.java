// Stand-in for Flutter's BinaryMessenger: method calls pass as objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call as Dart does; a channel with no handler never replies. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
