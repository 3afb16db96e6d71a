// Stand-in for the Flutter engine's BinaryMessenger: one end of an engine's channels, the
// platform's or Dart's. What a MethodChannel sets or sends on one end reaches the other end as
// Java objects, with no byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Puts the handler of [channel] on this end; null removes it. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Hands [call] to the other end's handler of [channel]; with none, answers notImplemented. */
  void send(String channel, MethodCall call, MethodChannel.Result result);
}
