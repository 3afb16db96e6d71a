// Stand-in for the Flutter engine's callback table: a handle names a Dart callback that
// DartExecutor.executeDartCallback runs (a program registered with DartExecutor.registerDartProgram).
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
  private static final Map<Long, String> CALLBACKS = new ConcurrentHashMap<>();

  public final String callbackName;

  private FlutterCallbackInformation(String callbackName) {
    this.callbackName = callbackName;
  }

  /** Not Flutter's: part of the stand-in's registry; names the callback behind [handle]. */
  public static void registerCallback(long handle, String callbackName) {
    CALLBACKS.put(handle, callbackName);
  }

  /** The callback registered under [handle], else null. */
  public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
    String name = CALLBACKS.get(handle);
    return name == null ? null : new FlutterCallbackInformation(name);
  }
}
