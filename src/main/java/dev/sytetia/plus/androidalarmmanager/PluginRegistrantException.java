package dev.sytetia.plus.androidalarmmanager;

/** Thrown when the plugins of the background isolate cannot be registered. */
class PluginRegistrantException extends RuntimeException {
  /**
   * Carries no details; the message is always the same.
   */
  public PluginRegistrantException() {
    super("PluginRegistrantCallback is not set.");
  }
}
