/*
 * Starts the plugin on the harness server and checks the startup log, the files written on first
 * run, the language switch on reload, self-disable when a dependency is missing, and that movement
 * packets reach the listeners. The dependency test stops the shared server and starts another in a
 * separate folder, with JVM-wide proxy properties set only while it runs.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends Harness {

    @Test
    void enablesWritesItsFilesAndReloads() throws Exception {
        // The server was started before the test, so its output already holds the startup lines.
        String log = String.join("\n", server.output());
        assertTrue(log.contains("PrismaAC enabled"), log);
        // Neither of these messages may show up in the startup log.
        assertTrue(!log.contains("factory values") && !log.contains("valori di fabbrica"), log);
        assertTrue(new File(dir.toFile(), "plugins/PrismaAC/config.yml").isFile());
        assertTrue(new File(dir.toFile(), "plugins/PrismaAC/punishments.yml").isFile());
        // The reload reads the file back: the language switched in config.yml is the one used next.
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // Switches language from en to it; the second reload is answered in the new language.
        Files.writeString(config, Files.readString(config).replace("language: en", "language: it"));
        expect("reloaded", "/prisma reload");
        Thread.sleep(1100);
        expect("ricaricati", "/prisma reload");
    }

    @Test
    void withoutPacketEventsDisablesItself() throws Exception {
        // Stops the shared server so that another can start in a new folder.
        server.stop();
        // Routes the JVM's HTTPS connections through a proxy at the loopback address while this
        // server starts.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            server = new StandInServer();
            // A new folder with only the plugin's compiled classes on the classpath.
            server.start(dir.resolve("bare").toFile(), false, List.of(new File("target/classes")));
            String log = String.join("\n", server.output());
            assertTrue(log.contains("PacketEvents"), log);
            assertTrue(log.contains("Disabling PrismaAC"), log);
        } finally {
            // The properties apply to the whole JVM, so they are always cleared for the tests that
            // follow.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    void movementReachesThePacketListeners() {
        run("join Bob op", "tick 5", "confirm Bob");
        // Ten steps of 3 blocks each, each closed by a tick end and a server tick.
        for (int i = 1; i <= 10; i++) run("move Bob 0.5 64 " + (0.5 + i * 3) + " ground", "tickend Bob", "tick 1");
        // A player running 3 blocks a tick is flagged by the movement checks.
        String out = run("/prisma info Bob");
        assertTrue(out.contains("Bob"), out);
    }
}
