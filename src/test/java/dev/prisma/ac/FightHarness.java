/*
 * Builds the console scripts that the fight and inventory tests feed to the server. seq and each
 * flatten strings and string arrays into one ordered list of lines, ticks wraps packets in Bob's
 * per-tick framing, and look formats angles. spawn and paced send lines through run from the base
 * harness.
 */
package dev.prisma.ac;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

/** Helpers for the aim and combat check tests: spawned targets, Bob's client ticks, scripts. */
abstract class FightHarness extends CheckHarness {

    /** Spawns the entity at "x y z" and returns its id. */
    protected String spawn(String type, String at) {
        // The regex keeps only the digits after "with entity id". If the output holds no such
        // line, replaceAll matches nothing and the whole output comes back instead of an id.
        return run("spawn " + type + " " + at).replaceAll("(?s).*Summoned new \\S+ with entity id (\\d+).*", "$1");
    }

    /** Lines and line arrays, in order, as one script. */
    protected static String[] seq(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            // An array part is spliced in element by element. Any part that is neither a String[]
            // nor a String throws ClassCastException.
            if (p instanceof String[] a) out.addAll(List.of(a));
            else out.add((String) p);
        }
        return out.toArray(new String[0]);
    }

    /** The line, or lines, for each round 0..n-1. */
    protected static String[] each(int n, IntFunction<?> lines) {
        List<String> out = new ArrayList<>();
        // lines.apply returns a plain Object, so seq gets it as one part: a String adds one line
        // and a String[] adds its elements. For example, each(2, i -> "look Bob " + i) gives look
        // Bob 0, then look Bob 1.
        for (int i = 0; i < n; i++) out.addAll(List.of(seq(lines.apply(i))));
        return out.toArray(new String[0]);
    }

    /** n client ticks of Bob: a server tick, Bob answers its ping, sends the packets, ends the tick. */
    protected static String[] ticks(int n, String... packets) {
        return times(n, seq("tick 1", "pong Bob", packets, "tickend Bob"));
    }

    /** Runs the lines with tick ends ms apart, as a client at real speed sends them. */
    protected String paced(long ms, String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        long last = System.currentTimeMillis();
        for (String line : lines) {
            if (line.startsWith("tickend")) {
                // Sleeps only for what is left of the interval since the previous tick end: with
                // ms = 50 and 30 ms already spent running lines, it sleeps 20. Math.max turns a
                // slow stretch into no sleep rather than a negative one.
                Thread.sleep(Math.max(0, ms - (System.currentTimeMillis() - last)));
                last = System.currentTimeMillis();
            }
            out.append(run(line)).append('\n');
        }
        return out.toString();
    }

    /** A look of Bob with the angles printed the same way on every machine. */
    protected static String look(double yaw, double pitch) {
        // Locale.ROOT always prints a dot as the decimal mark, so look(1.5, 0) gives look Bob
        // 1.500000 0.000000 under any default locale.
        return String.format(Locale.ROOT, "look Bob %.6f %.6f", yaw, pitch);
    }
}
