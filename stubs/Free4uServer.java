// Stand-in for the vendor's API server, which can't be reached from here: not the vendor's code.
// Serves /api/callback/app on 127.0.0.1 and answers OK to a report that carries all seven
// parameters with a sig made as Util.generateSig makes it; anything else gets an error.
// Start: java stubs/Free4uServer.java PORT, then run the SDK with -Dfree4u.base_url=http://127.0.0.1:PORT/api/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Free4uServer {

  private static final String[] KEYS = {"platform", "user_id", "time", "device_id", "task_id", "app_id"};

  public static void main(String[] args) throws IOException {
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/callback/app", Free4uServer::callbackApp);
    server.start();
    System.out.println("Free4uServer listening on http://127.0.0.1:" + args[0] + "/api/");
  }

  private static void callbackApp(HttpExchange exchange) throws IOException {
    final String query = "POST".equals(exchange.getRequestMethod())
        ? new String(exchange.getRequestBody().readAllBytes(), "UTF-8") : exchange.getRequestURI().getRawQuery();
    final Map<String, String> params = new HashMap<String, String>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      final int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    final StringBuilder signed = new StringBuilder();
    for (String key : KEYS) {
      signed.append(params.get(key));
    }
    final boolean ok = params.keySet().containsAll(Arrays.asList(KEYS)) && md5(signed.toString()).equals(params.get("sig"));
    if (ok) {
      System.out.println("Free4uServer accepted report " + params);
    }
    final byte[] body = (ok ? "OK" : "ERROR: missing parameter or wrong sig").getBytes("UTF-8");
    exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
    final OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static String md5(String text) throws IOException {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }
}
