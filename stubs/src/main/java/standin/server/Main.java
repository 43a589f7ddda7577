// Stand-in for a Paper server (see README): the command line, the console and the 20 tick/s loop.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * java standin.server.Main [--dir DIR] [--no-packetevents] [--with worldguard,floodgate,viaversion]:
 * starts the server in DIR (default ./run), with those stand-in plugins too, then runs the console
 * lines read from standard input between ticks until "stop" or the end of the input.
 */
public final class Main {
    private static final String END = new String("end of input");
    private static final long TICK = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        boolean packetEvents = true;
        StandInServer server = new StandInServer(System.out::println);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = new File(args[++i]);
            else if (args[i].equals("--no-packetevents")) packetEvents = false;
            else if (args[i].equals("--with") && i + 1 < args.length) server.with(args[++i].split(","));
            else {
                System.err.println("Usage: java standin.server.Main [--dir DIR] [--no-packetevents] [--with worldguard,floodgate,viaversion]");
                System.exit(2);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread main = Thread.currentThread();
        AtomicBoolean hooked = new AtomicBoolean();
        Thread hook = new Thread(() -> {
            hooked.set(true);
            lines.add("stop");
            try {
                main.join(10_000);
            } catch (InterruptedException ignored) {
                // exiting anyway
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        server.start(dir, packetEvents, null);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the input is gone: same as its end
            }
            lines.add(END);
        }, "Console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime() + TICK;
        while (server.isRunning()) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == END) server.stop();
            else if (line != null) server.run(line);
            else {
                server.tick(1);
                next += TICK;
                if (System.nanoTime() - next > 40 * TICK) next = System.nanoTime() + TICK; // far behind: skip, as a server does
            }
        }
        if (!hooked.get()) {
            Runtime.getRuntime().removeShutdownHook(hook);
            System.exit(0);
        }
    }
}
