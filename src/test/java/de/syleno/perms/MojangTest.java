/*
 * Points both Mojang resolvers at the server that MojangStandIn.start serves from stubs/names.txt,
 * through the mojang.api.url system property. It then checks one lookup in each direction and that
 * an unknown name or UUID throws.
 */
package de.syleno.perms;

import de.syleno.perms.global.mojang.NameToUUIDResolver;
import de.syleno.perms.global.mojang.UUIDToNameResolver;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.MojangStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MojangTest {

    @Test
    void namesAndUuidsAreLookedUpBothWays() throws Exception {
        // The String returned by start becomes the property, so it is set before any resolver
        // runs.
        System.setProperty("mojang.api.url", MojangStandIn.start(0, new File("stubs/names.txt")));
        UUID bob = UUID.fromString("22222222-2222-4222-8222-222222222222");
        // The lower-case "bob" resolves, and the name lookup returns "Bob", so names match
        // regardless of case and come back in their stored spelling.
        assertEquals(bob, new NameToUUIDResolver().resolve("bob"));
        assertEquals("Bob", new UUIDToNameResolver().resolve(bob));
        assertThrows(Exception.class, () -> new NameToUUIDResolver().resolve("Nobody"));
        assertThrows(Exception.class, () -> new UUIDToNameResolver().resolve(UUID.randomUUID()));
    }
}
