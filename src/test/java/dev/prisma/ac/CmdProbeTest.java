package dev.prisma.ac;

import org.junit.jupiter.api.Test;

class CmdProbeTest extends StaffHarness {
    @Test
    void probe() throws Exception {
        StringBuilder sb = new StringBuilder();
        run("join Alice op", "join Bob", "join Carl");
        String[] script = java.nio.file.Files.readAllLines(java.nio.file.Path.of("/tmp/cmdx/probe.txt")).toArray(new String[0]);
        for (String l : script) {
            if (l.startsWith("sleep ")) { pause(Long.parseLong(l.substring(6))); continue; }
            if (l.startsWith("file ")) { sb.append("=== ").append(l).append('\n').append(file(l.substring(5))).append('\n'); continue; }
            if (l.startsWith("speed ")) { sb.append(speed(l.substring(6))); continue; }
            if (l.startsWith("config ")) { String[] p = l.substring(7).replace("\\n", "\n").split("=>"); config(p[0], p[1]); continue; }
            sb.append(">>> ").append(l).append('\n').append(run(l)).append('\n');
        }
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/cmdx/probe.out"), sb.toString());
    }
}
