package dev.prisma.ac.check;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;
import java.io.File;
import java.nio.file.*;
import java.util.*;

class PwExploreTest {
    @Test
    void explore() throws Exception {
        for (String name : Files.readString(Path.of("/tmp/pw/list")).trim().split(",")) {
            Path d = Files.createTempDirectory("pw");
            StandInServer server = new StandInServer();
            server.start(d.toFile(), true, List.of(new File("target/classes")));
            server.clearOutput();
            long t0 = System.currentTimeMillis();
            for (String line : Files.readAllLines(Path.of("/tmp/pw/" + name + ".txt"))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.startsWith("repeat ") ? line.split(" ", 3) : null;
                int n = parts == null ? 1 : Integer.parseInt(parts[1]);
                for (int i = 0; i < n; i++)
                    for (String l : (parts == null ? line : parts[2]).split(";")) {
                        String x = l.trim().replace("{i}", String.valueOf(i));
                        if (x.startsWith("sleep ")) Thread.sleep(Long.parseLong(x.substring(6).trim()));
                        else if (x.startsWith("sync")) { long ms = 1000 - System.currentTimeMillis() % 1000; Thread.sleep(ms); }
                        else server.run(x);
                    }
            }
            List<String> out = server.output();
            out.add("TIME " + (System.currentTimeMillis() - t0));
            Files.write(Path.of("/tmp/pw/" + name + ".out"), out);
            server.stop();
        }
    }
}
