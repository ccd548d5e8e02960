/*
 * Runs the SDK under Robolectric against a local HTTP server that is started once for the whole
 * class. Referrer broadcasts are delivered by idling the main looper, and background requests are
 * awaited by polling while idling that looper. Results are checked through SharedPreferences,
 * callbacks and the debug log. The server's base URL is put in the free4u.base_url system property
 * before any test runs.
 */
package com.ralteza.free4u.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Jobs 1 to 4, as an app runs them, against the vendor server's stand-in from stubs/.
@RunWith(RobolectricTestRunner.class)
public class Free4uTest {

  /**
   * Static because startServer runs once and every test reuses the same server.
   */
  private static String sBaseUrl;

  private Context mContext;
  private SharedPreferences mPrefs;

  @BeforeClass
  public static void startServer() throws Exception {
    // Binding port 0 lets the OS pick a free port; the socket is closed again so the server can
    // bind that port.
    final ServerSocket socket = new ServerSocket(0);
    final int port = socket.getLocalPort();
    socket.close();
    // Reflection is needed because a class in the unnamed package can't be imported from a named
    // package; main returns once the server is started.
    Class.forName("Free4uServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port});
    sBaseUrl = "http://127.0.0.1:" + port + "/api/";
    System.setProperty("free4u.base_url", sBaseUrl);
  }

  @Before
  public void setUp() {
    mContext = RuntimeEnvironment.getApplication();
    mPrefs = mContext.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
    // A fixed ANDROID_ID makes Util.getDeviceId return a known value.
    Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
  }

  private void sendReferrer(String referrer) {
    mContext.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    // Idling the main looper runs the receiver before the caller's assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls until done or until millis have passed, idling the looper so main-thread callbacks can
   * run; on timeout it returns quietly and the caller's assertion decides the result.
   */
  private static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
    final long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  @Test
  public void signedReferrerIsStoredAndReportedOnce() throws Exception {
    // The referrer sig is the MD5 of a salt followed by the task id and then the user id, here
    // "T7" then "U42".
    final String referrer = "from=ralteza&user_id=U42&task_id=T7&sig=" + Util.md5FromApps("SIG_SALT_PLACEHOLDER" + "T7" + "U42");
    // The referrer is URL-encoded twice, and the test expects the user and task ids to come
    // through both layers intact.
    sendReferrer(URLEncoder.encode(URLEncoder.encode(referrer, "UTF-8"), "UTF-8"));
    assertEquals("U42", mPrefs.getString(Config.USER_ID, null));
    assertEquals("T7", mPrefs.getString(Config.TASK_ID, null));

    // Waits up to 30 s for SEND_TO_SERVER, which the test expects to be set once the report
    // succeeds.
    idleUntil(() -> mPrefs.getBoolean(Config.SEND_TO_SERVER, false), 30000);
    assertTrue(mPrefs.getBoolean(Config.SEND_TO_SERVER, false));

    final AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
    // A second report must not call back within 500 ms, so a null here shows it was not sent
    // again.
    Free4u.reportFinishTask(mContext, hasError -> sent.set(hasError));
    idleUntil(() -> sent.get() != null, 500);
    assertNull(sent.get());
  }

  @Test
  public void referrerWithWrongSigOrFromStoresNothing() throws Exception {
    final String sig = Util.md5FromApps("SIG_SALT_PLACEHOLDER" + "T7" + "U42");
    // The task id is T8 while the sig was built for T7, so the check must reject it.
    sendReferrer(URLEncoder.encode("from=ralteza&user_id=U42&task_id=T8&sig=" + sig, "UTF-8"));
    // Only from=ralteza is expected to be accepted, even when the sig is correct.
    sendReferrer(URLEncoder.encode("from=other&user_id=U42&task_id=T7&sig=" + sig, "UTF-8"));
    // "%zz" is not a valid escape, so decoding this referrer fails.
    sendReferrer("from=ralteza&user_id=U%zz&task_id=T7&sig=" + sig);
    assertFalse(mPrefs.contains(Config.USER_ID));
    assertFalse(mPrefs.contains(Config.TASK_ID));
  }

  @Test
  public void reportWithoutTaskSendsNothingAndDebugLogsWhy() throws Exception {
    // Only a user id is stored, so the report has no task id to send.
    mPrefs.edit().putString(Config.USER_ID, "U42").commit();
    final AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
    Free4u.setDebug(true);
    Free4u.reportFinishTask(mContext, hasError -> sent.set(hasError));
    Free4u.setDebug(false);
    idleUntil(() -> sent.get() != null, 500);
    assertNull(sent.get());
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vendor-Free4u")) {
      // The reason is expected as a VERBOSE entry under the Vendor-Free4u tag.
      logged |= item.type == Log.VERBOSE && item.msg.equals("task id is empty");
    }
    assertTrue(logged);
  }

  @Test
  public void postRequestReachesServerAndAnswerComesBack() throws Exception {
    final String time = "1700000000000";
    final RequestParams params = new RequestParams();
    // The space, '&' and '=' in these values check that the body is encoded and decoded correctly;
    // the server computes the sig over the decoded values.
    params.put(Config.DEVICE_ID, "dev 1");
    params.put(Config.APP_ID, "com.example.app");
    params.put(Config.PLATFORM, Config.DEFAULT_PLATFORM);
    params.put(Config.USER_ID, "U&42");
    params.put(Config.TASK_ID, "T=7");
    params.put(Config.TIME, time);
    // The sig covers the raw values, in the same order that generateSig joins them.
    params.put(Config.SIG, Util.generateSig(Config.DEFAULT_PLATFORM, "U&42", time, "dev 1", "T=7", "com.example.app"));
    final AtomicReference<String> answer = new AtomicReference<String>();
    Request.execute(sBaseUrl + "callback/app", params, Request.HttpMethod.POST, data -> answer.set(data));
    idleUntil(() -> answer.get() != null, 30000);
    assertEquals("OK", answer.get());
  }

  @Test
  public void requestGivesEmptyBodyOrNullWhenItFails() throws Exception {
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Status 204 with length -1 sends no response body.
    server.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
    server.start();
    final AtomicReference<String> answer = new AtomicReference<String>();
    Request.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/", new RequestParams(), Request.HttpMethod.GET, data -> answer.set(data));
    idleUntil(() -> answer.get() != null, 5000);
    server.stop(0);
    // A response with no body reaches the callback as "" rather than null.
    assertEquals("", answer.get());

    // A port that was bound and then released has no listener, so the connection is refused and
    // the callback receives null.
    final ServerSocket socket = new ServerSocket(0);
    socket.close();
    final AtomicReference<Boolean> failed = new AtomicReference<Boolean>();
    Request.execute("http://127.0.0.1:" + socket.getLocalPort() + "/", new RequestParams(), Request.HttpMethod.GET, data -> failed.set(data == null));
    idleUntil(() -> failed.get() != null, 30000);
    assertEquals(Boolean.TRUE, failed.get());
  }
}
