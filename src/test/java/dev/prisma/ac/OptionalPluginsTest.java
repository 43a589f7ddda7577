/*
 * Checks that the optional region, Bedrock and protocol plugins feed the plugin. Without the
 * Bedrock plugin, a Bedrock join is not reported as Bedrock. The server is then stopped, the
 * config is edited to map a region to movement, and a new server is started with the three
 * plugins. The test then checks that the zone tracks the player's position, that Bedrock is
 * detected and that the old protocol is reported.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionalPluginsTest extends Harness {

    @Test
    void worldGuardRegionsFloodgateAndViaVersionReachThePlugin() throws Exception {
        // Without Floodgate a Bedrock UUID alone is not Bedrock (bedrock.mode auto, no proxy).
        assertFalse(run("join Steve bedrock", "/prisma test Steve bot").contains("plays from Bedrock"));
        // Stopped first, so the new server reads the edited region setting at startup.
        server.stop();
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        Files.writeString(config, Files.readString(config).replace("  regions: {}", "  regions:\n    arena: movement"));
        server = new StandInServer();
        server.with("worldguard", "floodgate", "viaversion");
        // Starts in the same directory with the plugin's compiled classes.
        server.start(dir.toFile(), true, List.of(new File("target/classes")));
        assertTrue(String.join("\n", server.output()).contains("Zones: WorldGuard regions active."));

        // The region spans -2..2 in x and z and y 60..70, which contains the spawn point.
        run("region arena world -2 60 -2 2 70 2", "join Bob", "join Steve bedrock", "join Old protocol 47", "tickend Old", "tick 20");
        expect("zone region arena without movement", "/prisma info Bob");
        // Twelve steps of 0.25 take x to 3.5, beyond the region's edge at x 2.
        for (int i = 1; i <= 12; i++) run("move Bob " + (0.5 + i * 0.25) + " 64 0.5", "tick 1");
        assertFalse(run("tick 10", "/prisma info Bob").contains("zone region arena"));

        expect("Steve plays from Bedrock (Geyser)", "/prisma test Steve bot");
        expect("Client: protocol 47 (1.8 via ViaVersion)", "/prisma info Old");
    }
}
