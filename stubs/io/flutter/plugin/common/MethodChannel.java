// Stand-in for the Flutter engine's MethodChannel: a named channel on one end of an engine's
// messenger. invokeMethod reaches the handler set on the other end; the answer reaches [result].
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * Codec ignored; Flutter's encodes with it.
   */
  public MethodChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
    this(messenger, name);
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback != null ? callback : IGNORED);
  }

  private static final Result IGNORED =
      new Result() {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
      };

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
