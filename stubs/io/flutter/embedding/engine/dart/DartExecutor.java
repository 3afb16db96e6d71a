// Stand-in for the Flutter engine's DartExecutor. There is no Dart VM: an entrypoint or a callback
// runs the "Dart program" registered under its name, Java code handed the Dart end of this
// engine's messenger. Messages pass between the two ends as Java objects, with no byte encoding.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
  private static final Map<String, Consumer<BinaryMessenger>> PROGRAMS = new ConcurrentHashMap<>();

  private final End platformEnd = new End();
  private final End dartEnd = new End();

  public DartExecutor() {
    platformEnd.other = dartEnd;
    dartEnd.other = platformEnd;
  }

  /**
   * Not Flutter's: the stand-in's registry, how tests and tries play the Dart half. Registers the
   * program run for the entrypoint or callback [name]; null removes it.
   */
  public static void registerDartProgram(String name, Consumer<BinaryMessenger> program) {
    if (program == null) PROGRAMS.remove(name);
    else PROGRAMS.put(name, program);
  }

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  /**
   * Each call runs the program again; Flutter's executor ignores any run after the first.
   */
  public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    run(entrypoint.dartEntrypointFunctionName);
  }

  public void executeDartCallback(DartCallback callback) {
    run(callback.callbackHandle.callbackName);
  }

  private void run(String name) {
    Consumer<BinaryMessenger> program = PROGRAMS.get(name);
    // Runs synchronously on the caller's thread, unlike a Flutter isolate.
    if (program != null) program.accept(dartEnd);
  }

  /** Called as the engine is destroyed: no handler on either end stays. */
  public void onDetachedFromJNI() {
    platformEnd.handlers.clear();
    dartEnd.handlers.clear();
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    platformEnd.setMethodCallHandler(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    platformEnd.send(channel, call, result);
  }

  /** One end of the engine's channels: the platform's or Dart's. */
  private static final class End implements BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    End other;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) handlers.remove(channel);
      else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
      // Delivered synchronously, unlike Flutter's asynchronous message passing.
      MethodChannel.MethodCallHandler handler = other.handlers.get(channel);
      if (handler == null) result.notImplemented();
      else handler.onMethodCall(call, result);
    }
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
  }

  public static class DartCallback {
    public final AssetManager androidAssetManager;
    public final String pathToBundle;
    public final FlutterCallbackInformation callbackHandle;

    public DartCallback(
        AssetManager androidAssetManager,
        String pathToBundle,
        FlutterCallbackInformation callbackHandle) {
      this.androidAssetManager = androidAssetManager;
      this.pathToBundle = pathToBundle;
      this.callbackHandle = callbackHandle;
    }
  }
}
