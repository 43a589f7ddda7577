/*
 * Test base for the staff tests: edits config.yml by plain text replacement and reloads, and makes
 * a player trip the speed check. Every old string must be present in the file, so a test fails at
 * once if the shipped config no longer holds the text it expects to change.
 */
package dev.prisma.ac;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Harness for the staff jobs: waiting for async replies, the plugin's files, a flagged player. */
abstract class StaffHarness extends Harness {

    /** Replaces text in config.yml (each pair: old, new), then /prisma reload. */
    protected void config(String... pairs) {
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        try {
            String text = Files.readString(config, StandardCharsets.UTF_8);
            for (int i = 0; i < pairs.length; i += 2) {
                // A missing old string fails the test here, not later on with a setting that
                // silently never changed.
                assertTrue(text.contains(pairs[i]), pairs[i]);
                // String.replace changes every occurrence, not just the first.
                text = text.replace(pairs[i], pairs[i + 1]);
            }
            Files.writeString(config, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // The full reload message is expected, so a failed reload stops the test.
        expect("Config, punishments and model reloaded.", "/prisma reload");
    }

    /** The player runs 3 blocks a tick: the speed check flags it. Returns the output. */
    protected String speed(String name) {
        // confirm and loaded make the player ready to move before the check looks at him.
        run("confirm " + name, "loaded " + name);
        pause(350); // past the hold after the join teleport
        StringBuilder out = new StringBuilder();
        // Four steps of 3 blocks each, to z = 3.5, 6.5, 9.5, 12.5, each ended as one client tick.
        for (int i = 1; i <= 4; i++) out.append(run("move " + name + " 0.5 64 " + (0.5 + i * 3) + " ground", "tickend " + name, "tick 1"));
        return out.toString();
    }
}
