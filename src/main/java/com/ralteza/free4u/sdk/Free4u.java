/*
 * Sends a one-time completion report for the user and task stored in SharedPreferences.
 * reportFinishTask reads the stored IDs, adds device, package, platform and timestamp, signs them
 * with Util.generateSig and hands them to Request, whose callback runs after the background work
 * ends. A stored send_to_server flag, set only when the server answers OK, makes later calls
 * return early. Callers such as ReferrerReceiver must therefore store the user and task IDs before
 * calling.
 */
package com.ralteza.free4u.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class Free4u {

  private static final String TAG = "Vendor-Free4u";

  private static final String RESPONSE_OK = "OK";

  static boolean DEBUG = false;

  public static interface ReportCallback {
    void onComplete(boolean hasError);
  }

  public static final void reportFinishTask(final Context context, final ReportCallback callback) {

    if (DEBUG) {
      Log.v(TAG, "start reportFinishTask");
    }

    // This and the next two early exits return without invoking the callback, so callers cannot
    // count on onComplete always firing.
    if (hasSendToServer(context)) {
      Log.v(TAG, "this record has send to server before");
      return;
    }

    final String userId = getUserId(context);
    if (TextUtils.isEmpty(userId)) {
      if (DEBUG) {
        Log.v(TAG, "user id is empty");
      }
      return;
    }

    final String taskId = getTaskId(context);
    if (TextUtils.isEmpty(taskId)) {
      if (DEBUG) {
        Log.v(TAG, "task id is empty");
      }
      return;
    }

    final String deviceId = Util.getDeviceId(context);
    final String appId = Util.getPackageName(context);
    final String platform = Config.DEFAULT_PLATFORM;
    final String time = String.valueOf(System.currentTimeMillis());

    final RequestParams params = new RequestParams();
    params.put(Config.DEVICE_ID, deviceId);
    params.put(Config.APP_ID, appId);
    params.put(Config.PLATFORM, platform);
    params.put(Config.USER_ID, userId);
    params.put(Config.TASK_ID, taskId);
    params.put(Config.TIME, time);

    // The signature covers the same six values sent as parameters, in the order passed here.
    final String sig = Util.generateSig(platform, userId, time, deviceId, taskId, appId);
    params.put(Config.SIG, sig);

    Request.execute(Config.URL_CALLBACK_APP, params, Request.HttpMethod.GET, new Request.Callback() {
      @Override
      public void onComplete(String response) {

        // response is null when every request attempt failed
        if (RESPONSE_OK.equals(response)) {
          // Only an exact OK body marks the record as sent; any other body, or null after all
          // retries, leaves the flag unset so that a later call tries again.
          context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(Config.SEND_TO_SERVER, true).commit();
        }

        if (callback != null){
          callback.onComplete(!RESPONSE_OK.equals(response));
        }
      }
    });

  }

  public static void setDebug(boolean DEBUG) {
    Free4u.DEBUG = DEBUG;
  }

  private static String getUserId(Context context) {
    SharedPreferences sp = context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
    return sp.getString(Config.USER_ID, null);
  }

  private static String getTaskId(Context context) {
    SharedPreferences sp = context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
    return sp.getString(Config.TASK_ID, null);
  }

  private static boolean hasSendToServer(Context context) {
    SharedPreferences sp = context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
    return sp.getBoolean(Config.SEND_TO_SERVER, false);
  }
}
