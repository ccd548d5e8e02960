/*
 * Parses a JSON body into an error code and data: a positive error_code is kept, otherwise data is
 * read; null input sets code 1 and any JSON failure sets code 2.
 */
package com.ralteza.free4u.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
  private static final int ERROR_CODE_NULL = 1;
  private static final int ERROR_CODE_JSON = 2;

  private int mErrorCode = 0;
  private String mData;

  public Response(String response) {

    if (response != null) {
      try {
        final JSONObject json = new JSONObject(response);
        int errorCode = json.getInt("error_code");
        // A zero or negative error_code counts as success, so hasError is false and getData
        // returns the data string.
        if (errorCode > 0) {
          mErrorCode = errorCode;
        } else {
          mData = json.getString("data");
        }
      } catch (JSONException e) {
        e.printStackTrace();
        mErrorCode = ERROR_CODE_JSON;
      }
    } else {
      mErrorCode = ERROR_CODE_NULL;
    }
  }

  public boolean hasError() {
    return mErrorCode != 0;
  }

  public String getData() {
    return mData;
  }
}
