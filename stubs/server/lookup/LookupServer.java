/*
 * Stand-in for the app's own caller-ID server, which is not part of this repository. It answers
 * GET /api/lookup?phone=<E.164> for a request with its bearer token (else 401) from a data file of
 * phone,name,spamReports,verified rows: 200 {"callerId":{"name":..,"spamReports":n,"verified":b}},
 * name null and 0 reports for an unknown number. Uses only the JDK's HTTP server.
 * Start: java stubs/server/lookup/LookupServer.java PORT TOKEN [stubs/server/lookup/callers.csv]
 */
package lookup;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class LookupServer {
  private LookupServer() {}

  public static void main(String[] args) throws IOException {
    Path data = Path.of(args.length > 2 ? args[2] : "stubs/server/lookup/callers.csv");
    HttpServer server = start(Integer.parseInt(args[0]), args[1], data);
    System.out.println("lookup server on http://localhost:" + server.getAddress().getPort());
  }

  /** Serves on the given port of this machine's loopback (0: any free port). */
  public static HttpServer start(int port, String token, Path data) throws IOException {
    Map<String, String[]> callers = new HashMap<>();
    for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
      String[] f = line.split(",", -1);
      if (f.length == 4 && f[0].startsWith("+")) callers.put(f[0], f);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/lookup", exchange -> {
      int status = 401;
      String body = "{\"error\":\"unauthorized\"}";
      if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("authorization"))) {
        String[] c = callers.get(param(exchange.getRequestURI().getRawQuery(), "phone"));
        status = 200;
        body = "{\"callerId\":{\"name\":" + (c == null || c[1].isEmpty() ? "null" : quote(c[1]))
            + ",\"spamReports\":" + (c == null ? 0 : Integer.parseInt(c[2].trim()))
            + ",\"verified\":" + (c != null && Boolean.parseBoolean(c[3].trim())) + "}}";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("content-type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  private static String param(String query, String name) {
    if (query == null) return null;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
