/*
 * Resolves a UUID to the current name: the UUID's dashes are removed for the profile path, and the
 * name member is read. The system property replaces this base address too, so when it is set both
 * lookups go to the same host.
 */
package de.syleno.perms.global.mojang;

import java.util.UUID;

/**
 * Looks a player's name up by UUID through Mojang's session server.
 */
public class UUIDToNameResolver {

  public String resolve(UUID uniqueId) throws Exception {
    String baseUrl = System.getProperty(NameToUUIDResolver.BASE_URL_PROPERTY, "https://sessionserver.mojang.com");
    return NameToUUIDResolver.getProfile(baseUrl + "/session/minecraft/profile/" + uniqueId.toString().replace("-", "")).get("name").getAsString();
  }
}
