// Stand-in for the Flutter engine's JSON codec: messages pass as Java objects here, so it encodes
// nothing; it only names the codec a channel asks for.
package io.flutter.plugin.common;

public final class JSONMethodCodec {
  public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

  private JSONMethodCodec() {}
}
