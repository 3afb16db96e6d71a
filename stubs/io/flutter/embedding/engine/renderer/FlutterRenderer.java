// Stand-in for the Flutter engine's renderer: it records the surface it is given and draws nothing.
package io.flutter.embedding.engine.renderer;

import android.view.Surface;

public class FlutterRenderer {
  private Surface surface;
  private int width;
  private int height;

  public void startRenderingToSurface(Surface surface, boolean onlySwap) {
    this.surface = surface;
  }

  public void surfaceChanged(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void stopRenderingToSurface() {
    surface = null;
  }
}
