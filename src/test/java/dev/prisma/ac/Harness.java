/*
 * Gives each test its own StandInServer, started before the test in a temporary folder with
 * target/classes in its plugin list and stopped afterwards if it is still running. Tests talk to
 * it only through run, which clears the captured output, feeds each line in order and joins what
 * was printed. expect, await and awaitFile build on run; the last two tick the server every 20 ms
 * of real time until the text appears or 3 s pass. file reads what the plugin wrote under
 * plugins/PrismaAC in that folder.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests: a stand-in server in a fresh folder with the plugin from target/classes,
 * spoken to with console lines and directives, as an admin would.
 */
public abstract class Harness {

    /**
     * JUnit fills this with a new, empty folder for each test, so files written in one test never
     * reach another.
     */
    @TempDir
    protected Path dir;
    protected StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        server.start(dir.toFile(), true, List.of(new File("target/classes")));
    }

    @AfterEach
    void stopServer() {
        // The check lets a test stop the server itself, as the staff log test does, without a
        // second stop here.
        if (server.isRunning()) server.stop();
    }

    /** Runs each line (console command or directive) and returns what it printed. */
    protected String run(String... lines) {
        // Clearing first makes the return value hold only what these lines printed, not output
        // left from earlier calls.
        server.clearOutput();
        for (String line : lines) server.run(line);
        return String.join("\n", server.output());
    }

    /** Runs the lines and asserts that the output holds the text. */
    protected String expect(String text, String... lines) {
        String out = run(lines);
        assertTrue(out.contains(text), () -> "expected '" + text + "' in:\n" + out);
        return out;
    }

    /** The printed lines that contain the text. */
    protected List<String> lines(String out, String text) {
        return out.lines().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    /** Runs the lines, then ticks while real time passes until the output holds text (3 s at most). */
    protected String await(String text, String... lines) {
        StringBuilder out = new StringBuilder(run(lines));
        // Stops as soon as the gathered text holds the target, or after 3 s. Each round waits 20
        // ms, then runs one tick and appends its output.
        for (long end = System.currentTimeMillis() + 3000; !out.toString().contains(text) && System.currentTimeMillis() < end; ) {
            pause(20);
            out.append('\n').append(run("tick 1"));
        }
        // The loop just ends on timeout; this assert after it is what fails the test.
        assertTrue(out.toString().contains(text), () -> "expected '" + text + "' in:\n" + out);
        return out.toString();
    }

    /** A file of the plugin's folder, "" while it is missing. */
    protected String file(String name) {
        Path p = dir.resolve("plugins/PrismaAC").resolve(name);
        try {
            // A missing file and a read error both give an empty string, so awaitFile keeps
            // retrying instead of failing at once.
            return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Ticks while real time passes until the plugin's file holds text (3 s at most), then returns it. */
    protected String awaitFile(String name, String text) {
        for (long end = System.currentTimeMillis() + 3000; !file(name).contains(text) && System.currentTimeMillis() < end; ) {
            pause(20);
            run("tick 1");
        }
        String now = file(name);
        assertTrue(now.contains(text), () -> "expected '" + text + "' in " + name + ":\n" + now);
        return now;
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
