package dev.prisma.ac.check;

import dev.prisma.ac.Harness;
import org.junit.jupiter.api.Test;

class MovementChecksTest extends Harness {
    private final StringBuilder all = new StringBuilder();
    private long pace;

    private String t(String... lines) throws Exception {
        String[] l = new String[lines.length + 3];
        System.arraycopy(lines, 0, l, 0, lines.length);
        l[lines.length] = "tickend Bob"; l[lines.length + 1] = "tick 1"; l[lines.length + 2] = "pong Bob";
        String out = run(l);
        all.append(out).append('\n');
        if (out.contains("Bob: [packet] PLAYER_POSITION_AND_LOOK")) all.append(run("confirm Bob")).append('\n');
        if (pace > 0) Thread.sleep(pace);
        return out;
    }

    private void ready() throws Exception {
        java.nio.file.Path cfg = dir.resolve("plugins/PrismaAC/config.yml");
        java.nio.file.Files.writeString(cfg, java.nio.file.Files.readString(cfg).replace("  setback: true\n", "  setback: false\n"));
        run("/prisma reload");
        run("join Admin op", "join Bob", "tick 5", "confirm Bob", "as Admin /prisma debug Bob", "tick 20");
        t("move Bob 0.5 64 0.5 ground");
        Thread.sleep(400);
    }

    private void dump(String name) {
        System.out.println("=====" + name);
        all.toString().lines().filter(l -> l.contains("failed") || l.contains("WARN") || l.contains("ERROR") || l.contains("Bob: [packet] PLAYER_POSITION_AND_LOOK") || l.contains("Admin: ")&&!l.contains("[packet]")&&!l.contains("timer buffer")).forEach(System.out::println);
    }

    private void shaft(int x, int depth) { for (int y = 63; y > 63 - depth; y--) run("block " + x + " " + y + " 0 air"); }

    @Test void legitWalk() throws Exception {
        ready();
        pace = 50;
        double v = 0, z = 0.5;
        run("input Bob forward");
        for (int i = 0; i < 25; i++) { v += 0.098; z += v; v *= 0.546; t("move Bob 0.5 64 " + z + " ground"); }
        run("input Bob");
        for (int i = 0; i < 8; i++) { z += v; v *= 0.546; t("move Bob 0.5 64 " + z + " ground"); }
        dump("legit");
    }

    @Test void movefix() throws Exception {
        ready();
        pace = 50;
        double v = 0, z = 0.5;
        run("input Bob forward");
        for (int i = 0; i < 25; i++) { v += 0.098; z += v; v *= 0.546; t("move Bob " + (z) + " 64 0.5 ground"); }
        dump("movefix");
    }

    @Test void run15() throws Exception {
        ready();
        for (int i = 1; i <= 14; i++) t("move Bob 0.5 64 " + (0.5 + i * 1.5) + " ground");
        dump("run15");
    }

    @Test void noslow() throws Exception {
        ready();
        run("give Bob bow", "use Bob", "tick 3");
        for (int i = 1; i <= 15; i++) t("move Bob 0.5 64 " + (0.5 + i * 0.3) + " ground");
        dump("noslow");
    }

    @Test void lowhop() throws Exception {
        ready();
        for (int j = 0; j < 8; j++) { t("move Bob 0.5 64.2 " + (0.6 + j * 0.3) + " air"); t("move Bob 0.5 64 " + (0.75 + j * 0.3) + " ground"); t("move Bob 0.5 64 " + (0.9 + j * 0.3) + " ground"); }
        dump("lowhop");
    }

    @Test void fastfall() throws Exception {
        ready();
        shaft(0, 12);
        for (int i = 1; i <= 10; i++) t("move Bob 0.5 " + (64 - i) + " 0.5 air");
        dump("fastfall");
    }

    @Test void nofall() throws Exception {
        ready();
        shaft(0, 12);
        double y = 64, v = 0;
        for (int i = 1; i <= 12; i++) { v = (v - 0.08) * 0.98; y += v; t("move Bob 0.5 " + y + " 0.5 ground"); }
        dump("nofall");
    }

    @Test void strafe() throws Exception {
        ready();
        double y = 64, v = 0.42, x = 0.5, z = 0.5;
        for (int i = 0; i < 11; i++) { y += v; v = (v - 0.08) * 0.98; if (i % 2 == 0) z += 0.25; else x += 0.25; t("move Bob " + x + " " + y + " " + z + " air"); }
        dump("strafe");
    }

    @Test void clutch() throws Exception {
        ready();
        run("give Bob water_bucket");
        for (int s = 0; s < 4; s++) {
            int x = s * 3;
            shaft(x, 6);
            t("move Bob " + (x + 0.5) + " 64 0.5 0 0 ground");
            t("move Bob " + (x + 0.5) + " 64 0.5 0 0 ground");
            double y = 64, v = 0;
            int i = 0;
            while (true) {
                v = (v - 0.08) * 0.98; y += v; i++;
                boolean land = y <= 58; if (land) y = 58;
                float pitch = i == 10 ? 90 : i == 11 ? 20 : 0;
                if (i == 10) t("move Bob " + (x + 0.5) + " " + y + " 0.5 0 " + pitch + (land ? " ground" : " air"), "use Bob");
                else t("move Bob " + (x + 0.5) + " " + y + " 0.5 0 " + pitch + (land ? " ground" : " air"));
                if (land) break;
            }
            for (int k = 0; k < 3; k++) t("move Bob " + (x + 0.5) + " 58 " + (0.5 + (k + 1) * 0.01) + " 0 20 ground");
        }
        dump("clutch");
    }
}
