package dev.sytetia.plus.androidalarmmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the alarms' intents and hands each to the Dart callback dispatcher that runs in the
 * background isolate of its {@link FlutterBackgroundExecutor}. Alarms that arrive before that
 * isolate is ready are held until {@link #onInitialized()}.
 */
public class AlarmService extends Service {
  /**
   * Static, so alarms held by one instance outlive it; this list is also the lock for the
   * executor.
   */
  private static final List<Intent> alarmQueue = new ArrayList<>();
  private static FlutterBackgroundExecutor flutterBackgroundExecutor;

  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (alarmQueue) {
      if (flutterBackgroundExecutor == null) {
        flutterBackgroundExecutor = new FlutterBackgroundExecutor();
      }
    }
    // Starts the isolate; its readiness is reported through onInitialized.
    flutterBackgroundExecutor.startBackgroundIsolate(getApplicationContext());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    synchronized (alarmQueue) {
      // The check and the add share the lock with the drain in onInitialized, so no alarm is
      // queued after the drain has run.
      if (!flutterBackgroundExecutor.isRunning()) {
        alarmQueue.add(intent);
        return START_NOT_STICKY;
      }
    }
    flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, null);
    return START_NOT_STICKY;
  }

  /** Called once the background isolate is ready: runs the alarms held until then. */
  public static void onInitialized() {
    synchronized (alarmQueue) {
      for (Intent intent : alarmQueue) {
        flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, null);
      }
      // Cleared only after all held alarms have been handed over.
      alarmQueue.clear();
    }
  }

  /** The next start of the service starts a new isolate; alarms still held go with this one. */
  @Override
  public void onDestroy() {
    synchronized (alarmQueue) {
      // The next onCreate builds a new executor rather than reusing this one.
      flutterBackgroundExecutor = null;
      alarmQueue.clear();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
