// Stand-in for the Flutter engine's FlutterInjector: no registry serves Flutter's embedding, and
// its engine cannot run on the JVM. Only the members that the app calls.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
  private static final FlutterInjector INSTANCE = new FlutterInjector();
  private final FlutterLoader loader = new FlutterLoader();

  private FlutterInjector() {}

  public static FlutterInjector instance() {
    return INSTANCE;
  }

  public FlutterLoader flutterLoader() {
    return loader;
  }
}
