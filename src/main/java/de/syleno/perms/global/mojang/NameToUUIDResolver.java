/*
 * Resolves a player name to a UUID with one HTTP GET and reads the profile JSON with Gson.
 * getProfile is shared with UUIDToNameResolver, so both get the same timeouts and the same failure
 * on any answer other than 200.
 */
package de.syleno.perms.global.mojang;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Looks a player's UUID up by name through Mojang's API. The system property "mojang.api.url"
 * gives another base address for both lookups.
 */
public class NameToUUIDResolver {

  static final String BASE_URL_PROPERTY = "mojang.api.url";

  public UUID resolve(String name) throws Exception {
    String id = getProfile(System.getProperty(BASE_URL_PROPERTY, "https://api.mojang.com") + "/users/profiles/minecraft/" + name).get("id").getAsString();
    // The id comes without dashes, and the pattern splits its 32 characters 8-4-4-4-12, e.g.
    // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. An id that
    // does not match is left unchanged, and UUID.fromString then throws.
    return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
  }

  /**
   * Throws for an answer without a profile (204 or 404).
   */
  static JsonObject getProfile(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Five seconds each for connecting and for reading, so a service that hangs fails the lookup
    // instead of blocking the caller.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IllegalStateException("No profile at " + url + " (" + connection.getResponseCode() + ")");
    }
    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, JsonObject.class);
    }
  }
}
