/*
 * Runs one HTTP request per AsyncTask, retrying failed connections, and delivers the response body
 * or null to a Callback on the main thread. The static execute builds a Request and starts it.
 * doInBackground builds the URL and calls openUrl up to MAX_TRY times with a pause between
 * failures, and onPostExecute passes the result on. Each Request holds one task at a time, and
 * calling execute again cancels the running task first.
 */
package com.ralteza.free4u.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Request {

  private static final String TAG = "Request";

  /**
   * Number of attempts; each IOException is followed by a 2000 ms sleep, so a request that fails
   * every time waits about 10 seconds beyond its timeouts.
   */
  private static final int MAX_TRY = 5;

  /**
   * Applied to both connect and read, in milliseconds.
   */
  private static final int TIMEOUT = 30000;

  public static enum HttpMethod {
    GET, POST
  }

  public static interface Callback {
    void onComplete(String data);
  }

  private final String mUrl;
  private final RequestParams mParams;
  private final Callback mCallback;
  private final HttpMethod mMethod;

  private AsyncRequestTask mAsyncRequestTask;

  public class AsyncRequestTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
      URL url = null;
      final String sendArgs = mParams.toString();

      try {
        // GET appends the params text to the query string, while POST sends the same text as the
        // body in openUrl.
        if (mMethod == HttpMethod.GET) {
          url = new URL(mUrl + "?" + mParams.toString());
        } else {
          url = new URL(mUrl);
        }
      } catch (MalformedURLException e) {
      }

      // A malformed URL leaves url null, so every try is skipped and the task reports null.
      if (url != null) {
        String result = null;

        for (int i = 0; i < MAX_TRY; i++) {
          try {
            result = openUrl(url, sendArgs, mMethod);
          } catch (IOException e) {
            e.printStackTrace();

            try {
              Thread.sleep(2000);
            } catch (InterruptedException e1) {
            }
            continue;
          }

          // Any response, including the body of an error status, counts as success and ends the
          // loop; only an IOException triggers a retry.
          return result;
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      Log.v(TAG, "result =" + result);
      if (mCallback != null) {
        mCallback.onComplete(result);
      }
    }
  }

  public Request(String url, RequestParams params, HttpMethod method, Callback callback) {
    this.mUrl = url;
    this.mParams = params;
    this.mCallback = callback;
    this.mMethod = method;
  }

  public static final Request execute(String url, RequestParams params, HttpMethod method, Callback callback) {
    Request request = new Request(url, params, method, callback);
    request.execute();
    return request;
  }

  public void execute() {
    if (mAsyncRequestTask != null) {
      mAsyncRequestTask.cancel(true);
    }
    mAsyncRequestTask = new AsyncRequestTask();
    mAsyncRequestTask.execute();
  }

  public void cancel() {
    if (mAsyncRequestTask != null) {
      mAsyncRequestTask.cancel(true);
    }
  }

  private static String openUrl(URL url, String params, HttpMethod method) throws IOException {
    BufferedReader br = null;
    try {
      final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setReadTimeout(TIMEOUT);
      conn.setConnectTimeout(TIMEOUT);

      if (method == HttpMethod.POST) {
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();

        // Send request...
        final BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
        out.write(params.getBytes());
        out.flush();
        out.close();
      }

      // A non-200 status reads the error stream instead, falling back to an empty stream when
      // there is none, so the caller gets the error body or an empty string rather than an
      // exception.
      if (conn.getResponseCode() == 200) {
        br = new BufferedReader(new InputStreamReader(conn.getInputStream()), 512);
      } else {
        final InputStream errorStream = conn.getErrorStream();
        br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])), 512);
      }

      char[] cbuf = new char[512];
      int readLen;

      StringBuilder sb = new StringBuilder();
      while ((readLen = br.read(cbuf)) != -1) {
        sb.append(cbuf, 0, readLen);
      }

      conn.disconnect();
      return sb.toString();
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
