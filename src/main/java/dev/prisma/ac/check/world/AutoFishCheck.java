package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * Fishing — A: auto-fishing detected from the reaction time between a bite
 * and the reel-in.
 *
 * Each bite is tagged with a marker; once the client acknowledges it, the
 * following rod use is timed in client ticks (or in milliseconds on clients
 * without a tick counter). A window of samples flags consistently fast or
 * always identical reactions, unless the window also contains an early pull
 * or a missed bite.
 */
public final class AutoFishCheck extends Check {

    private static final int MAX_WINDOW = 64;
    private static final long STALE_MS = 4000;

    /** Resolve verdicts mixed into the sample buffer next to tick values >= 0. */
    static final int EARLY = -1;
    static final int MISSED = -2;
    static final int LEGACY_FAST = -3;
    static final int LEGACY_SLOW = -4;

    // tick deltas at or below this may come from a stalled tick counter
    private static final long STALL_TICKS = 1L;
    private static final int MAX_TICKS = 63;

    private int marker;
    private boolean rodMain;
    private boolean rodOff;
    private long biteAt;
    private boolean acked;
    private long ackTick;
    private long ackAt;
    private boolean lured;

    private final int[] window = new int[MAX_WINDOW];
    private int size;
    private int head;

    public AutoFishCheck(PlayerData data) {
        super(data, "World", "autofish");
    }

    /** Bite tracking is wanted only while enabled and for non-Bedrock clients. */
    public boolean wantsBite() {
        return isEnabled() && !data.isBedrockClient();
    }

    public synchronized void onBite(int marker, boolean rodMain, boolean rodOff) {
        lured = false;
        // Marker 0 means no pending bite. A bite with the rod in neither hand clears any earlier
        // bite instead of keeping it.
        if (marker == 0 || (!rodMain && !rodOff)) {
            this.marker = 0;
            return;
        }

        this.marker = marker;
        this.rodMain = rodMain;
        this.rodOff = rodOff;
        biteAt = Clock.millis();
        acked = false;
    }

    /** Acknowledgement of the bite marker: stores the client tick and time. */
    public synchronized void onPong(int id, long clientTick) {
        // Only the first acknowledgement of the current marker counts; stale or repeated pongs
        // cannot move the ack tick.
        if (marker == 0 || id != marker || acked) {
            return;
        }
        acked = true;
        ackTick = clientTick;
        ackAt = Clock.millis();
    }

    /**
     * @param clientTick the client tick at which this use packet arrived,
     *                   compared against the tick of the acknowledgement.
     */
    public void onUseItem(boolean offHand, long clientTick) {
        int sample;

        synchronized (this) {
            // A use from the hand without the rod leaves the bite pending.
            if (marker == 0 || (offHand ? !rodOff : !rodMain)) {
                return;
            }

            // Cleared before the stale check, so every bite yields at most one sample and a late
            // use still consumes it.
            marker = 0;

            long now = Clock.millis();

            if (now - biteAt > STALE_MS) {
                return;
            }

            if (!acked) {
                // use arrived before the bite was acknowledged
                sample = EARLY;
            } else if (data.supportsTickEnd()) {
                // Clamped to 0..10000, so a counter that runs backwards reads as 0 and the cast
                // below cannot overflow.
                long delta = Math.max(0L, Math.min(10000L, clientTick - ackTick));

                if (delta <= STALL_TICKS && now - ackAt > setting("stallMs", 150.0)) {
                    // tick counter did not advance although time passed: unusable sample
                    return;
                }

                sample = (int) delta;
            } else {
                // no tick counter: classify the reaction by elapsed milliseconds
                sample = (now - ackAt < setting("legacyFastMs", 30.0)) ? LEGACY_FAST : LEGACY_SLOW;
            }
        }

        record(sample);
    }

    /** A slot change discards the pending bite. */
    public synchronized void onSlotChange() {
        marker = 0;
    }

    /** Marks the line as lured. */
    public synchronized void onLured() {
        lured = true;
    }

    /** The fishing ended: clears the pending bite and the lured state. */
    public synchronized void onFishingOver() {
        marker = 0;
        lured = false;
    }

    /** A pending bite was missed: recorded as a missed-bite verdict. */
    public void onMissed() {
        boolean pending;

        synchronized (this) {
            pending = marker != 0;
            marker = 0;
            lured = false;
        }

        if (pending) {
            record(MISSED);
        }
    }

    /** Reel-in while the line was lured: recorded as an early pull. */
    public void onReelIn() {
        boolean early;

        synchronized (this) {
            early = lured;
            lured = false;
            marker = 0;
        }

        if (early) {
            record(EARLY);
        }
    }

    private void record(int sample) {
        if (!isEnabled()) {
            return;
        }
        double add = 0.0;
        String info = null;

        synchronized (this) {
            window[head] = sample;
            // Ring buffer: head is the next write slot, and size stops growing at 64 once old
            // samples are overwritten.
            head = (head + 1) % MAX_WINDOW;
            size = Math.min(size + 1, MAX_WINDOW);

            // The configured window is bounded to 4..64 slots.
            int windowSize = (int) Math.max(4, Math.min(MAX_WINDOW, setting("window", 16.0)));

            // Until the window fills, the method returns without scoring or decaying the buffer.
            if (size < windowSize) {
                return;
            }

            int fastMax = (int) setting("fastTicks", 0.0);
            int[] hist = new int[MAX_TICKS + 1];
            int fast = 0;
            int verdicts = 0;
            int tickSamples = 0;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;

            for (int i = 0; i < windowSize; i++) {
                // Walks backwards from the newest sample; with head 0, i = 0 reads slot 63.
                int sample2 = window[(head - 1 - i + MAX_WINDOW) % MAX_WINDOW];

                if (sample2 >= 0) {
                    tickSamples++;
                    // Tick values above 63 share the last bucket.
                    hist[Math.min(sample2, MAX_TICKS)]++;
                    min = Math.min(min, sample2);
                    max = Math.max(max, sample2);

                    if (sample2 <= fastMax) {
                        fast++;
                    }
                } else if (sample2 == LEGACY_FAST) {
                    fast++;
                } else if (sample2 == EARLY || sample2 == MISSED) {
                    verdicts++;
                }
            }

            int peak = 0;

            // Strict comparison keeps the lowest tick on ties; the peak stays 0 when no tick
            // samples exist.
            for (int value = 1; value <= MAX_TICKS; value++) {
                if (hist[value] > hist[peak]) {
                    peak = value;
                }
            }

            // The defaults require 15 of 16 reactions within 0 ticks. LEGACY_FAST counts as fast.
            boolean arm1 = fast >= setting("fastNeed", 15.0);
            // all samples are tick values and most share the same tick
            boolean arm3 = tickSamples == windowSize && hist[peak] >= setting("sameNeed", 16.0);

            // any early pull or missed bite in the window prevents scoring
            if (verdicts == 0 && (arm1 || arm3)) {
                // Each arm that fires adds 1, so one window adds at most 2.0.
                add = (arm1 ? 1.0 : 0.0) + (arm3 ? 1.0 : 0.0);
                info = (arm1 ? Lang.t("reazioni entro " + fastMax + " tick: " + fast + " su " + windowSize,
                        "reactions within " + fastMax + " ticks: " + fast + " of " + windowSize) : "")
                        + (arm1 && arm3 ? ", " : "")
                        + (arm3 ? Lang.t(hist[peak] + " reazioni su " + windowSize + " sempre a " + peak + " tick",
                        hist[peak] + " reactions of " + windowSize + " always at " + peak + " ticks") : "")
                        + (tickSamples > 0 ? Lang.t(" (tick " + min + "-" + max + ")",
                        " (ticks " + min + "-" + max + ")") : "")
                        + Lang.t(", nessun tiro anticipato o abboccata persa",
                        ", no early pull or missed bite");
            }
        }

        if (add > 0.0) {
            increaseBuffer(add, setting("maxBuffer", 3.0), info);
        } else {
            // Every full window that does not score decays the buffer, including windows blocked
            // by a verdict.
            decreaseBuffer(setting("decay", 0.25));
        }
    }
}
