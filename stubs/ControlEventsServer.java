/*
 * Stand-in for the web server of the device that ControlEvents watches, with its CGI script
 * cgi-bin/controlevents.cgi. Start: java stubs/ControlEventsServer.java PORT EVENTS_FILE WEB_FOLDER
 * It answers on this machine's loopback only. The events file, one "<number> <text>" line an
 * event, oldest first, is read afresh on every request: "?All" sends every line, "?N" the lines
 * numbered N or more. Its bytes are sent unchanged, each line ending in \r\n. Every other path is
 * a file under WEB_FOLDER, or 404.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ControlEventsServer {
  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
  }

  static HttpServer start(int port, Path eventsFile, Path webFolder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      byte[] body;
      try {
        String path = exchange.getRequestURI().getPath();
        body = path.equals("/cgi-bin/controlevents.cgi")
            ? events(Files.readAllBytes(eventsFile), exchange.getRequestURI().getQuery())
            : Files.readAllBytes(webFolder.resolve(path.substring(1)));
      } catch (Exception e) {
        body = null;
      }
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  // One byte per char, so the bytes pass unchanged.
  private static byte[] events(byte[] file, String query) {
    Integer first = query.equals("All") ? null : Integer.valueOf(query);
    StringBuilder out = new StringBuilder();
    for (String line : new String(file, StandardCharsets.ISO_8859_1).split("\r?\n")) {
      String number = line.split(" ")[0];
      if (line.isEmpty() || first != null
          && (!number.matches("\\d+") || Integer.parseInt(number) < first)) continue;
      out.append(line).append("\r\n");
    }
    return out.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
