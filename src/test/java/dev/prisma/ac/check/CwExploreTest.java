package dev.prisma.ac.check;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;
import java.io.File;
import java.nio.file.*;
import java.util.*;

class CwExploreTest {
    @Test
    void explore() throws Exception {
        for (String name : Files.readString(Path.of("/tmp/cw/list")).trim().split(",")) {
            Path d = Files.createTempDirectory("cw");
            StandInServer server = new StandInServer();
            server.start(d.toFile(), true, List.of(new File("target/classes")));
            server.clearOutput(); long t0 = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(); String z = "0", a = "0";
            for (String line : Files.readAllLines(Path.of("/tmp/cw/" + name + ".txt"))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (line.startsWith("sleep ")) { Thread.sleep(Long.parseLong(line.substring(6).trim())); continue; }
                if (line.startsWith("repeat ")) { // repeat N a;b;c  with {i} substitution
                    String[] p = line.split(" ", 3);
                    for (int i = 0; i < Integer.parseInt(p[1]); i++)
                        for (String l : p[2].split(";")) {
                            String x = l.trim().replace("{i}", String.valueOf(i)).replace("{z}", z).replace("{a}", a);
                            if (x.startsWith("sleep ")) Thread.sleep(Long.parseLong(x.substring(6).trim()));
                            else try { server.run(x); } catch (Exception e) { sb.append("EXC ").append(e).append('\n'); }
                        }
                    continue;
                }
                if (line.equals("set a")) { a = z; continue; }
                if (line.equals("set bot")) { List<String> o = server.output(); String l = o.stream().filter(q -> q.startsWith("Bob: [packet] SPAWN_ENTITY")).reduce((u, v) -> v).get(); z = l.replaceAll(".*entityId=(\\d+).*", "$1"); continue; }
                line = line.replace("{z}", z).replace("{a}", a);
                try { server.run(line); } catch (Exception e) { sb.append("EXC ").append(e).append('\n'); }
                if (line.startsWith("spawn")) { List<String> o = server.output(); String l = o.stream().filter(q -> q.contains("Summoned")).reduce((u, v) -> v).get(); z = l.substring(l.lastIndexOf(' ') + 1); }
            }
            sb.append("ELAPSED ").append(System.currentTimeMillis() - t0).append("\n");
            for (String l : server.output()) sb.append(l).append('\n');
            if (server.isRunning()) server.stop();
            Files.writeString(Path.of("/tmp/cw/" + name + ".out"), sb.toString());
        }
    }
}
