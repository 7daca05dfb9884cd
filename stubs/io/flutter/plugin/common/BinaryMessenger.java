// Stand-in for Flutter's BinaryMessenger, which no registry here serves: the link between a channel
// and the host (Flutter's engine and Dart). Calls are handed over as MethodCall objects, not encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Delivers a native call on the channel to the host. */
    void send(String channel, MethodCall call);

    /** Names the handler that takes the host's calls on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
