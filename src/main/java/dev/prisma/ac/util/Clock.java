package dev.prisma.ac.util;

/**
 * L'orologio del plugin: un solo punto da cui leggere il tempo.
 */
public final class Clock {

    private Clock() {
    }

    /** Millisecondi di calendario (epoch): vanno bene anche per le scadenze dei ban. */
    public static long millis() {
        return System.currentTimeMillis();
    }

    /** Nanosecondi monotoni, solo per misurare intervalli. */
    public static long nanos() {
        return System.nanoTime();
    }
}
