// Stand-in for the Flutter engine: no Dart VM runs here. Its DartExecutor runs the "Dart programs"
// that tests and tries register (DartExecutor.registerDartProgram) in place of Dart code.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterRenderer renderer = new FlutterRenderer();

  /**
   * Ignores context; Flutter's would start the native engine.
   */
  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public FlutterRenderer getRenderer() {
    return renderer;
  }

  /** Detaches every channel handler on both ends; nothing reaches this engine afterwards. */
  public void destroy() {
    dartExecutor.onDetachedFromJNI();
  }
}
