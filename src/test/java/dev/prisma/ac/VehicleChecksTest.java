package dev.prisma.ac;

import org.junit.jupiter.api.Test;

class VehicleChecksTest extends CheckHarness {
    private final StringBuilder all = new StringBuilder();

    private void t(String... lines) {
        String[] l = new String[lines.length + 3];
        System.arraycopy(lines, 0, l, 0, lines.length);
        l[lines.length] = "tickend Bob"; l[lines.length + 1] = "tick 1"; l[lines.length + 2] = "pong Bob";
        all.append(run(l)).append('\n');
    }

    private void dump(String name) {
        System.out.println("=====" + name);
        all.toString().lines().filter(l -> l.contains("failed") || l.contains("WARN") || l.contains("ERROR") || l.contains("Summoned") || l.contains("Admin: ")&&!l.contains("[packet]")&&!l.contains("timer buffer")).forEach(System.out::println);
    }

    private void go(String type, String... setup) throws Exception {
        ready("Bob");
        String sp = run("as Admin /prisma debug Bob", "spawn " + type + " 10.5 64 2.5");
        String id = sp.replaceAll("(?s).*entity id (\\d+).*", "$1");
        all.append(run(setup));
        all.append(run("ride Bob " + id, "tick 3"));
        Thread.sleep(1100);
        for (int i = 1; i <= 25; i++) t("vehicle Bob 10.5 " + (64 + 0.035 * i * (i + 1)) + " " + (2.5 + i * 0.1));
        all.append(run("tick 2"));
    }

    @Test void boat() throws Exception { go("oak_boat"); dump("boat"); }
    @Test void pig() throws Exception { go("pig"); dump("pig"); }
    @Test void strider() throws Exception { go("strider"); dump("strider"); }
    @Test void horse() throws Exception { go("horse"); dump("horse"); }
}
