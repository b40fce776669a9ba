package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Mojang's public profile lookups, on the loopback address: a name to its profile
 * (/users/profiles/minecraft/NAME) and a profile id to its name (/session/minecraft/profile/ID),
 * answered from a names file holding a name and a UUID a line. Unknown names and ids get 404.
 */
public final class MojangStandIn {

  /**
   * Starts the server on the given port (0 for any free one) and returns its base address.
   */
  public static String start(int port, File namesFile) throws IOException {
    Map<String, String> ids = new LinkedHashMap<>();
    for (String line : Files.readAllLines(namesFile.toPath(), StandardCharsets.UTF_8)) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length == 2) ids.put(parts[0], parts[1].replace("-", "").toLowerCase());
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/users/profiles/minecraft/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
      String found = ids.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
      answer(exchange, found == null ? null : ids.get(found), found);
    });
    server.createContext("/session/minecraft/profile/", exchange -> {
      // Answers only the id and name; Mojang's session profile also carries a properties list,
      // such as the skin textures.
      String id = exchange.getRequestURI().getPath().substring("/session/minecraft/profile/".length()).replace("-", "").toLowerCase();
      String found = ids.keySet().stream().filter(name -> ids.get(name).equals(id)).findFirst().orElse(null);
      answer(exchange, id, found);
    });
    server.start();
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  private static void answer(HttpExchange exchange, String id, String name) throws IOException {
    if (name == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Args: port, names file.
   */
  public static void main(String[] args) throws IOException {
    System.out.println("[mojang] " + start(Integer.parseInt(args[0]), new File(args[1])));
  }
}
