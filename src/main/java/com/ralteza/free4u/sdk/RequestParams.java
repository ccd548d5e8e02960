/*
 * Holds request parameters in the order they were first put and renders them as one string of
 * UTF-8 URL-encoded key=value pairs joined by '&'; putting an existing key replaces its value but
 * keeps its first position.
 */
package com.ralteza.free4u.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

  private final Map<String, String> mParams = new LinkedHashMap<String, String>();

  public void put(String key, String value) {
    mParams.put(key, value);
  }

  // key=value&key=value, each URL-encoded as UTF-8: the GET query or the POST form body
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : mParams.entrySet()) {
        // The separator goes before every pair but the first, so an empty map renders as an empty
        // string.
        if (sb.length() > 0) {
          sb.append('&');
        }
        // URLEncoder.encode throws NullPointerException on a null key or value, so every put needs
        // non-null arguments.
        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }
}
