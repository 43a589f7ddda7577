/*
 * Holds one lazily loaded RnnModel for the process, plus one background worker for scoring tasks.
 * model() tries the bundled load under LOCK until it succeeds or fails once; a failure is
 * remembered in failed, so later calls return null without retrying. start stores the logger,
 * triggers the load and creates the executor if none exists. stop shuts the executor down and
 * clears it, after which submit runs tasks on the caller's thread.
 */
package dev.prisma.ac.ml.rnn;

import dev.prisma.ac.gui.Lang;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Punto unico dell'RNN: carica la rete una sola volta e la rende disponibile.
 * Le analisi girano su un thread dedicato con coda limitata; quelle in eccesso
 * vengono scartate.
 */
public final class RnnService {

    private static final Object LOCK = new Object();
    /**
     * Volatile so model() can return an already loaded network without taking the lock.
     */
    private static volatile RnnModel model;
    private static volatile boolean failed;
    private static volatile ThreadPoolExecutor executor;

    private static volatile Logger logger;

    private RnnService() {
    }

    public static void start(Logger log) {
        // Set before the load so a load failure is logged here rather than printed to stderr.
        logger = log;
        RnnModel m = model();
        if (m != null && log != null) {
            log.info(String.format(Lang.t(
                    "Rete aim di MX caricata: %,d pesi, soglia %.3f", "MX aim network loaded: %,d weights, threshold %.3f"),
                    m.getParameters(), m.getThreshold()));
        }
        // Holding the lock keeps concurrent start calls from creating two executors.
        synchronized (LOCK) {
            if (executor != null) {
                return;
            }
            // One thread with a 30-second keep-alive and core timeout, so an idle worker exits and
            // is recreated on the next task; daemon threads do not hold the JVM open.
            ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(256), r -> {
                Thread t = new Thread(r, "PrismaAC-rnn");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }, new ThreadPoolExecutor.DiscardPolicy());
            ex.allowCoreThreadTimeOut(true);
            executor = ex;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (executor != null) {
                // shutdownNow interrupts the running task and discards queued ones.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    public static RnnModel model() {
        RnnModel m = model;
        // Unlocked fast path, rechecked inside the lock so only one thread performs the load.
        if (m != null || failed) {
            return m;
        }
        synchronized (LOCK) {
            if (model == null && !failed) {
                try {
                    model = RnnModel.loadBundled();
                } catch (Exception ex) {
                    // Set before logging, so a broken model is never reloaded.
                    failed = true;
                    Logger log = logger;
                    String msg = Lang.t(
                            "Rete aim di MX non caricata, il check 'rnn' resta spento: ",
                            "MX aim network not loaded, the 'rnn' check stays off: ") + ex.getMessage();
                    if (log != null) {
                        log.warning(msg);
                    } else {
                        System.err.println(msg);
                    }
                }
            }
            return model;
        }
    }

    public static void submit(Runnable task) {
        ThreadPoolExecutor ex = executor;
        // Before start or after stop, the task runs synchronously on the caller's thread.
        if (ex == null) {
            task.run();
            return;
        }
        try {
            ex.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }
}
