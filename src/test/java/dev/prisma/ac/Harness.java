package dev.prisma.ac;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests: a stand-in server in a fresh folder with the plugin from target/classes,
 * spoken to with console lines and directives, as an admin would.
 */
public abstract class Harness {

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
        if (server.isRunning()) server.stop();
    }

    /** Runs each line (console command or directive) and returns what it printed. */
    protected String run(String... lines) {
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
}
