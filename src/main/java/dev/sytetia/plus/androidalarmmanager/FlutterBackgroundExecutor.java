package dev.sytetia.plus.androidalarmmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A headless {@code FlutterEngine} used to run the alarm callback dispatcher Dart isolate for
 * {@link AlarmService}. The dispatcher callback and the invocation of the alarm callbacks are
 * decoupled via a {@link MethodChannel}.
 */
public class FlutterBackgroundExecutor implements MethodChannel.MethodCallHandler {
  private static final String TAG = "FlutterBackgroundExecutor";
  private FlutterEngine backgroundFlutterEngine;
  private MethodChannel backgroundChannel;
  // Indicates whether the Dart side has reported that it is ready to handle callbacks.
  private final AtomicBoolean isCallbackDispatcherReady = new AtomicBoolean(false);

  private static final String CALLBACK_HANDLE_KEY = "callback_handle";

  public static void setCallbackDispatcher(@NonNull Context context, long callbackHandle) {
    SharedPreferences prefs =
        context.getSharedPreferences(
            "dev.sytetia.plus.android_alarm_manager_plugin", Context.MODE_PRIVATE);
    // The handle is read back from this same file and key when the isolate is started without an
    // explicit handle.
    prefs.edit().putLong(CALLBACK_HANDLE_KEY, callbackHandle).apply();
  }

  /** Returns whether or not the background Dart isolate is ready. */
  public boolean isRunning() {
    return isCallbackDispatcherReady.get();
  }

  /** Called once the Dart isolate ({@code backgroundFlutterEngine}) has finished initializing. */
  private void onInitialized() {
    // The flag is set before AlarmService is notified, so isRunning() is already true by the time
    // AlarmService reacts.
    isCallbackDispatcherReady.set(true);
    AlarmService.onInitialized();
  }

  @Override
  public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
    String method = call.method;
    try {
      // If the Dart side just started up and is ready to handle callbacks
      if (method.equals("AlarmService.initialized")) {
        onInitialized();
        result.success(true);
        return;
      }

      // Any method other than "AlarmService.initialized" is answered as not implemented.
      result.notImplemented();
    } catch (PluginRegistrantException e) {
      result.error("error", "AlarmManager error: " + e.getMessage(), null);
    }
  }

  public void startBackgroundIsolate(@NonNull Context context) {
    if (!isRunning()) {
      SharedPreferences p =
          context.getSharedPreferences(
              "dev.sytetia.plus.android_alarm_manager_plugin", Context.MODE_PRIVATE);
      // The preferences file name must match the one in setCallbackDispatcher; if no handle was
      // ever stored, 0 is passed on.
      startBackgroundIsolate(context, p.getLong(CALLBACK_HANDLE_KEY, 0));
    }
  }

  /**
   * Starts running a background Dart isolate within this {@code FlutterBackgroundExecutor}.
   *
   * <p>The given {@code callbackHandle} maps to a {@code FlutterCallbackInformation} object that
   * describes the Dart callback to run in the new isolate.
   *
   * <p>If the background isolate is already started when this method is invoked, then nothing
   * happens.
   */
  public void startBackgroundIsolate(@NonNull Context context, long callbackHandle) {
    // A non-null engine means a start was already attempted, so a second call returns before
    // creating another engine.
    if (backgroundFlutterEngine != null) {
      Log.e(TAG, "Background isolate already started");
      return;
    }
    Log.i(TAG, "Starting AlarmService...");

    // Check to see if the isolate is already running.
    if (isRunning()) {
      return;
    }

    backgroundFlutterEngine = new FlutterEngine(context);
    String appBundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath();
    AssetManager assets = context.getAssets();

    FlutterCallbackInformation flutterCallback =
        FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
    if (flutterCallback == null) {
      Log.e(TAG, "Fatal: failed to find callback");
      return;
    }
    DartExecutor executor = backgroundFlutterEngine.getDartExecutor();
    // The channel and its handler are registered before the Dart callback runs, so the
    // "AlarmService.initialized" call from the new isolate has a receiver.
    initializeMethodChannel(executor);
    DartExecutor.DartCallback dartCallback =
        new DartExecutor.DartCallback(assets, appBundlePath, flutterCallback);

    executor.executeDartCallback(dartCallback);
  }

  /**
   * Executes the desired Dart callback in a background Dart isolate.
   *
   * <p>The given {@code intent} contains a handle to the Dart callback that will be executed, as
   * well as optional arguments that get passed to the callback function. If the "params" argument
   * can not be converted to a JSON object, an {@link IllegalArgumentException} is thrown.
   *
   * <p>If {@code signalWhenFinished} is not null, it will be counted down once the Dart side has
   * answered the call.
   */
  public void executeDartCallbackInBackgroundIsolate(
      @NonNull Intent intent, final CountDownLatch signalWhenFinished) {
    // Grab the handle for the callback associated with this alarm.
    long callbackHandle = intent.getLongExtra("callbackHandle", 0);

    String params = intent.getStringExtra("params");

    JSONObject json = null;
    // A null or empty "params" extra sends null in place of the JSON object.
    if (!TextUtils.isEmpty(params)) {
      try {
        json = new JSONObject(params);
      } catch (JSONException e) {
        throw new IllegalArgumentException("Can not convert 'params' to JsonObject", e);
      }
    }

    // With no latch, the call is sent without a result callback and nothing waits for the Dart
    // reply.
    MethodChannel.Result result = null;
    if (signalWhenFinished != null) {
      // Every reply, whether success, error or notImplemented, counts the latch down once, so a
      // waiting thread is released whatever the Dart side answers.
      result =
          new MethodChannel.Result() {
            @Override
            public void success(Object result) {
              signalWhenFinished.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
              signalWhenFinished.countDown();
            }

            @Override
            public void notImplemented() {
              signalWhenFinished.countDown();
            }
          };
    }

    // Handle the alarm event in the Dart isolate.
    backgroundChannel.invokeMethod(
        "invokeAlarmManagerCallback",
        new Object[] {
          callbackHandle, intent.getIntExtra("id", -1), json
        },
        result);
  }

  /** Initialize the background method channel. */
  private void initializeMethodChannel(BinaryMessenger messenger) {
    // The Dart side must listen on this exact channel name with the JSON codec; the handle, id and
    // JSONObject are encoded by that codec.
    backgroundChannel =
        new MethodChannel(
            messenger,
            "dev.sytetia.plus/android_alarm_manager_background",
            JSONMethodCodec.INSTANCE);
    backgroundChannel.setMethodCallHandler(this);
  }
}
