package dev.prisma.ac;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Harness for the staff jobs: waiting for async replies, the plugin's files, a flagged player. */
abstract class StaffHarness extends Harness {

    /** Runs the lines, then ticks while real time passes until the output holds text (3 s at most). */
    protected String await(String text, String... lines) {
        StringBuilder out = new StringBuilder(run(lines));
        for (long end = System.currentTimeMillis() + 3000; !out.toString().contains(text) && System.currentTimeMillis() < end; ) {
            pause(20);
            out.append('\n').append(run("tick 1"));
        }
        assertTrue(out.toString().contains(text), () -> "expected '" + text + "' in:\n" + out);
        return out.toString();
    }

    /** A file of the plugin's folder, "" while it is missing. */
    protected String file(String name) {
        Path p = dir.resolve("plugins/PrismaAC").resolve(name);
        try {
            return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Replaces text in config.yml (each pair: old, new), then /prisma reload. */
    protected void config(String... pairs) {
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        try {
            String text = Files.readString(config, StandardCharsets.UTF_8);
            for (int i = 0; i < pairs.length; i += 2) {
                assertTrue(text.contains(pairs[i]), pairs[i]);
                text = text.replace(pairs[i], pairs[i + 1]);
            }
            Files.writeString(config, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        expect("Config, punishments and model reloaded.", "/prisma reload");
    }

    /** Ticks until the plugin's file holds text (3 s at most), then returns it. */
    protected String awaitFile(String name, String text) {
        for (long end = System.currentTimeMillis() + 3000; !file(name).contains(text) && System.currentTimeMillis() < end; ) {
            pause(20);
            run("tick 1");
        }
        String now = file(name);
        assertTrue(now.contains(text), () -> "expected '" + text + "' in " + name + ":\n" + now);
        return now;
    }

    /** The player runs 3 blocks a tick: the speed check flags it. Returns the output. */
    protected String speed(String name) {
        run("confirm " + name, "loaded " + name);
        pause(350); // past the hold after the join teleport
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 4; i++) out.append(run("move " + name + " 0.5 64 " + (0.5 + i * 3) + " ground", "tickend " + name, "tick 1"));
        return out.toString();
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
