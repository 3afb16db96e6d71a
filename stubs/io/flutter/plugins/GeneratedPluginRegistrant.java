// Stand-in for the registrant that the Flutter tool generates from the app's pubspec: no plugin
// package is part of this build, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {}
}
