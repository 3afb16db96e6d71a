// Stand-in for the Flutter engine's FlutterLoader: there are no Flutter assets to load here.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
  /** The folder name under which Flutter packs the app's Dart bundle into the APK's assets. */
  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
