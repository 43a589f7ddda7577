package dev.prisma.ac.data;

import dev.prisma.ac.util.Clock;

/**
 * A value that, when it moves in the unfavourable direction (down when keeping the highest, up
 * otherwise), keeps reporting its previous more lenient value for a hold window.
 *
 * With a confirm source the hold is released once the change is confirmed, and a known status
 * stretches the hold to at least {@link #PENDING_CAP_MS}.
 */
public final class HeldValue {

    /**
     * Reports the status of a change made at the given millis.
     */
    @FunctionalInterface
    public interface Confirm {
        StateSync.Status status(long changedAtMillis);
    }

    /**
     * Minimum hold once a confirm source has reported a known status.
     */
    public static final long PENDING_CAP_MS = 1500;

    /**
     * Picks the lenient direction: higher values when true, lower values when false.
     */
    private final boolean keepHighest;
    private double current;
    private double held;
    private long changedAt;
    /**
     * Starts released, so get returns current until the first unfavourable update.
     */
    private boolean released = true;
    private StateSync.Status lastStatus = StateSync.Status.UNKNOWN;

    public HeldValue(double initial, boolean keepHighest) {
        this.keepHighest = keepHighest;
        this.current = initial;
        this.held = initial;
    }

    public synchronized void update(double value, long holdMs) {
        update(value, holdMs, null);
    }

    public synchronized void update(double value, long holdMs, Confirm confirm) {
        // Refresh the status of a held change first: a confirmed change releases the hold.
        if (confirm != null && !released && Clock.millis() - changedAt <= maxHold(holdMs)) {
            lastStatus = confirm.status(changedAt);
            if (lastStatus == StateSync.Status.CONFIRMED) released = true;
        }
        double effective = get(holdMs);
        boolean worse = keepHighest ? value < effective : value > effective;
        // A new hold starts when none is active, or when the held value is no more lenient than
        // the new one. With keepHighest, held 5, current 10 and value 8, the hold restarts with
        // held 10.
        if (worse && (!active(holdMs) || (keepHighest ? !(held > value) : !(held < value)))) {
            held = effective;
            changedAt = Clock.millis();
            released = false;
            lastStatus = confirm == null ? StateSync.Status.UNKNOWN : confirm.status(changedAt);
            // A freshly started hold is never treated as already confirmed.
            if (lastStatus == StateSync.Status.CONFIRMED) lastStatus = StateSync.Status.PENDING;
        }
        current = value;
    }

    public synchronized double get(long holdMs) {
        if (!active(holdMs)) return current;
        return keepHighest ? Math.max(current, held) : Math.min(current, held);
    }

    /** Whether a hold is still in effect. */
    private boolean active(long holdMs) {
        return !released && Clock.millis() - changedAt <= maxHold(holdMs);
    }

    private long maxHold(long holdMs) {
        // An unknown status uses holdMs as given. A known status stretches it, so 500 becomes
        // 1500.
        return lastStatus == StateSync.Status.UNKNOWN ? holdMs : Math.max(holdMs, PENDING_CAP_MS);
    }
}
