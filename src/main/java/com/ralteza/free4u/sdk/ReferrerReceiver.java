/*
 * Handles the referrer broadcast: it decodes the referrer extra, splits it into key-value pairs,
 * and accepts it only when from equals Config.FROM and sig equals Util.md5FromApps of a fixed
 * prefix followed by task_id and user_id. Accepted IDs are written to the shared preferences
 * before Free4u.reportFinishTask runs, which reads them back from there.
 */
package com.ralteza.free4u.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver {
  private static final String TAG = "ReferrerReceiver";

  @Override
  public void onReceive(final Context context, Intent intent) {
    Log.v(TAG, "onReceive");

    String referrer = intent.getStringExtra("referrer");

    if (referrer != null) {
      try {
        referrer = URLDecoder.decode(referrer, "UTF-8");
        // A string that still has no & after one decode is treated as encoded twice: a%253Db
        // decodes once to a%3Db, which has no &, so it is decoded again to a=b. If decoding
        // throws, the exception is only logged and referrer keeps its last decoded value.
        if (!referrer.contains("&")) {
          referrer = URLDecoder.decode(referrer, "UTF-8");
        }
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        e.printStackTrace();
      }

      Log.v(TAG, "referrer=" + referrer);

      HashMap<String, String> param = parseReferrer(referrer);
      if (!param.isEmpty()) {
        String userId = param.get("user_id");
        String from = param.get("from");
        String taskId = param.get("task_id");
        String sig = param.get("sig");

        Log.v(TAG, "from=" + from);
        Log.v(TAG, "userId=" + userId);
        Log.v(TAG, "taskId=" + taskId);
        Log.v(TAG, "sig=" + sig);

        // A missing task_id or user_id is concatenated as the text null, so the check still runs
        // without throwing.
        final String crossCheckSig = Util.md5FromApps("SIG_SALT_PLACEHOLDER" + taskId + userId);

        if (from != null && from.equals(Config.FROM) && crossCheckSig.equals(sig)) {
          context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE).edit().putString(Config.USER_ID, userId).commit();
          context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE).edit().putString(Config.TASK_ID, taskId).commit();
          Log.v(TAG, "put in sharedPref");

          Free4u.reportFinishTask(context, new Free4u.ReportCallback() {
            @Override
            public void onComplete(boolean hasError) {
              if (hasError) {
                Log.v(TAG, "has error");
              } else {
                Log.v(TAG, "success send to free4u server!");
              }
            }
          });
        }
      }
    }
  }

  private static HashMap<String, String> parseReferrer(String referrer) {
    final HashMap<String, String> param = new HashMap<String, String>();
    if (referrer != null) {
      final String[] pairs = referrer.split("&");
      for (String pair : pairs) {
        final String[] keyValue = pair.split("=");
        // Pairs with no = or with more than one = are dropped, as is a=, because split discards
        // the trailing empty part; a repeated key keeps its last value.
        if (keyValue.length == 2) {
          param.put(keyValue[0], keyValue[1]);
        }
      }
    }
    return param;
  }
}
