/*
 * Reads the device's ANDROID_ID and the app's package name from a Context, and builds a request
 * signature as the lowercase hex MD5 of six fields joined in a fixed order.
 */
package com.ralteza.free4u.sdk;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getPackageName(Context context) {
    return context.getPackageName();
  }

  public static String generateSig(String platform, String userId, String time, String deviceId, String taskId, String appId) {
    // The fields are joined with no separator, so the receiver must join them in this same order:
    // platform, userId, time, deviceId, taskId, appId.
    return md5FromApps(platform + userId + time + deviceId + taskId + appId);
  }

  public static String md5FromApps(String text) {
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      // BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits; signum 1 keeps a
      // digest with its top bit set positive.
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
