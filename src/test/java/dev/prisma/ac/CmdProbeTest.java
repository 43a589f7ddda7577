package dev.prisma.ac;

import org.junit.jupiter.api.Test;

class CmdProbeTest extends StaffHarness {
    @Test
    void probe() throws Exception {
        StringBuilder sb = new StringBuilder();
        run("join Alice op", "join Bob", "join Carl");
        config("minScore: 4.0", "minScore: 0.5", "notifyScore: 25.0", "notifyScore: 0.5", "enabled: false\n  everyMinutes", "enabled: true\n  everyMinutes");
        sb.append(speed("Bob"));
        String[] script = java.nio.file.Files.readAllLines(java.nio.file.Path.of("/tmp/cmdx/probe.txt")).toArray(new String[0]);
        for (String l : script) {
            if (l.startsWith("sleep ")) { pause(Long.parseLong(l.substring(6))); continue; }
            sb.append(">>> ").append(l).append('\n').append(run(l)).append('\n');
        }
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/cmdx/probe.out"), sb.toString());
    }
}
