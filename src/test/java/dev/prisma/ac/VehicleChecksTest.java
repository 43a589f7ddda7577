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
        String sp = run("as Admin /prisma debug Bob", "spawn " + type);
        String id = sp.replaceAll("(?s).*entity id (\\d+).*", "$1");
        all.append(run(setup));
        all.append(run("ride Bob " + id, "tick 3"));
        Thread.sleep(1100);
        for (int i = 1; i <= 25; i++) t("vehicle Bob 10.5 " + (64 + 0.035 * i * (i + 1)) + " " + (2.5 + i * 0.1));
        all.append(run("tick 2"));
    }

    @Test void pig() throws Exception { go("pig 10.5 64 2.5 saddled", "give Bob carrot_on_a_stick"); dump("pig"); }
    @Test void strider() throws Exception { go("strider 10.5 64 2.5 saddled", "give Bob warped_fungus_on_a_stick"); dump("strider"); }
    @Test void horse() throws Exception { go("horse 10.5 64 2.5 saddled"); dump("horse"); }
    @Test void horseRun() throws Exception {
        ready("Bob");
        String sp = run("as Admin /prisma debug Bob", "spawn horse 10.5 64 2.5 saddled");
        String id = sp.replaceAll("(?s).*entity id (\\d+).*", "$1");
        all.append(run("ride Bob " + id, "tick 3"));
        Thread.sleep(1100);
        for (int i = 1; i <= 100; i++) t("vehicle Bob 10.5 64 " + (2.5 + i * 1.0));
        dump("horseRun");
    }
}
