package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;

/**
 * Detects held movement: after a silence of at least minHoldMs between tick ends, a burst of tick ends
 * arrives close together. Each closed burst is recorded with whether a hit, use or dig came in its last
 * tick and whether PING replies were answered during the silence.
 *
 * A: across a sample of bursts, too many end with the action in the last tick (FakeLag).
 * B: several long bursts within a span with PING replies in between: the client was receiving while
 * holding back its own packets (Blink).
 */
public final class BlinkCheck extends Check {

    /**
     * This is a sentinel for "no tick end seen yet". The first tick end only records its time.
     */
    private static final long NONE = -2305843009213693952L;

    private long lastTickEndNs = NONE;
    private boolean inBurst;
    private long silenceStartNs;
    private long burstStartNs;
    private int burstTicks;
    private boolean silencePong;
    private int ticksAfterPong;
    private int actionTickIndex = -1;

    // Path A.
    private final boolean[] actionRing = new boolean[8];
    private int holdsInSample;
    private double bufferA;

    // Path B: times of recent long bursts with PING replies in between.
    private final long[] blinks = new long[8];
    private int blinkIndex;

    private int totalHolds;
    private int actionHolds;   // of these, a hit or use in the last tick of the burst
    private int interleavedHolds; // of these, PING replies in between
    private int longHolds;         // of these, PING replies in between and a silence of at least blinkMs

    public BlinkCheck(PlayerData data) {
        super(data, "Packet", "blink");
    }

    // Needs the tick end signal of a modern Java client.
    private boolean judgeable() {
        return data.isModernClient() && data.supportsTickEnd() && !data.isBedrockClient();
    }
    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case TICK_END -> onTickEnd();
            case ATTACK, USE, DIG_START -> {
                // Actions outside a burst are ignored. The index is reset each time a burst opens.
                if (!inBurst) return;
                actionTickIndex = burstTicks; // the action goes out after these TICK_ENDs, hence index = count
            }
            default -> { }
        }
    }

    // Marks a PING reply whose PING was sent during the silence before the current burst.
    public void onPong(long sentNs) {
        if (!inBurst || silencePong) return;
        // The PING must have been sent strictly inside the silence, after the tick end before it
        // and before the burst's first tick end.
        if (sentNs <= silenceStartNs || sentNs >= burstStartNs) return;
        silencePong = true;
        ticksAfterPong = 0;
    }

    private void onTickEnd() {
        long now = Clock.nanos();
        long last = lastTickEndNs;
        lastTickEndNs = now;
        // When the check is disabled or the client cannot be judged, an open burst is dropped
        // without closeBurst, so it is never recorded.
        if (last == NONE || !judgeable() || !isEnabled()) {
            inBurst = false;
            return;
        }
        long gap = now - last;
        long burstGapNs = (long) (setting("burstGapMs", 25) * 1_000_000.0);
        long minHoldNs = (long) (setting("minHoldMs", 250) * 1_000_000.0);
        if (inBurst) {
            // Tick ends no more than burstGapMs apart (25 ms by default) extend the current burst.
            if (gap <= burstGapNs) {
                burstTicks++;
                if (silencePong) ticksAfterPong++;
                return;
            }
            // A wider gap closes the burst. The same tick end can then open a new one if the gap
            // is at least minHoldMs.
            closeBurst();
            inBurst = false;
        }
        // Only a gap of at least minHoldMs opens a burst.
        if (gap < minHoldNs) return;
        inBurst = true;
        // The silence runs from the previous tick end to this one.
        silenceStartNs = last;
        burstStartNs = now;
        burstTicks = 1;
        silencePong = false;
        ticksAfterPong = 0;
        actionTickIndex = -1;
    }

    private void closeBurst() {
        // Bursts shorter than minBurstTicks are not counted in any statistic.
        if (burstTicks < (int) setting("minBurstTicks", 4)) return;
        double silenceMs = (burstStartNs - silenceStartNs) / 1e6;
        // True when the action came after burstTicks - 1 tick ends, that is, within the final
        // tick. For example, an action after 3 tick ends in a 4-tick burst counts.
        boolean actionAtEnd = actionTickIndex == burstTicks - 1;
        boolean interleaved = silencePong && ticksAfterPong >= (int) setting("minTicksAfterPong", 2);
        totalHolds++;
        if (actionAtEnd) actionHolds++;
        if (interleaved) interleavedHolds++;

        data.debug(Lang.t("&7blink: raffica di ", "&7blink: burst of ") + burstTicks
                + Lang.t(" tick dopo ", " ticks after ") + Math.round(silenceMs) + " ms"
                + (actionAtEnd ? Lang.t(" &ccolpo nell'ultimo tick", " &chit in the last tick") : "")
                + (interleaved ? Lang.t(" &crisposte ai PING in mezzo", " &cPING replies in between") : ""));

        // Not judged right after a teleport or in a vehicle.
        if (data.recentlyTeleported() || data.isInVehicle()) return;

        // A: in each sample of bursts, count those with the action in the last tick.
        actionRing[holdsInSample++ % actionRing.length] = actionAtEnd;
        // The sample is clamped to 3..8. holdsInSample goes back to 0 after every sample, so each
        // sample fills the ring from index 0.
        int sample = Math.max(3, Math.min(actionRing.length, (int) setting("sampleHolds", 5)));
        if (holdsInSample >= sample) {
            int hot = 0;
            for (int i = 0; i < sample; i++) if (actionRing[i]) hot++;
            holdsInSample = 0;
            int need = (int) setting("minActionHolds", 3);
            if (hot >= need) {
                bufferA += 1.0;
                // With the defaults, two hot samples flag unless a cold sample in between takes
                // rewardA 0.5 off the buffer.
                if (bufferA > setting("maxBufferA", 1.0)) {
                    bufferA = 0.0;
                    fail("A: in " + hot + Lang.t(" raffiche su ", " bursts out of ") + sample
                            + Lang.t(" il colpo (o l'uso) sta nell'ultimo tick",
                            " the hit (or use) comes in the last tick")
                            + Lang.t(" trattenuto (FakeLag: i pacchetti partono quando serve il colpo)",
                            " of the held burst (FakeLag: the packets go out when the hit is needed)"));
                }
            } else {
                bufferA = Math.max(0.0, bufferA - setting("rewardA", 0.5));
            }
        }

        // B: long bursts with PING replies in between, counted within blinkSpanMs.
        if (!interleaved || silenceMs < setting("blinkMs", 1500)) return;
        longHolds++;

        long nowMs = Clock.millis();
        blinks[blinkIndex] = nowMs;
        blinkIndex = (blinkIndex + 1) % blinks.length;
        long window = (long) setting("blinkSpanMs", 60_000);
        int inWindow = 0;
        // Zero marks an empty slot. Only the last 8 long bursts are kept, so inWindow is at most
        // 8.
        for (long t : blinks) if (t != 0 && nowMs - t <= window) inWindow++;
        int needBlinks = (int) setting("minBlinks", 2);
        if (inWindow >= needBlinks) {
            Arrays.fill(blinks, 0L); // start counting again after a flag
            fail("B: " + inWindow + Lang.t(" raffiche di almeno ", " bursts of at least ")
                    + Math.round(setting("blinkMs", 1500) / 1000.0)
                    + Lang.t(" s con le risposte ai PING in mezzo: il client riceveva mentre tratteneva i suoi pacchetti",
                    " s with PING replies in between: the client was receiving while holding back its packets")
                    + " (Blink)");
        }
    }

    /** { raffiche trattenute, di cui col colpo o l'uso nell'ultimo tick, di cui con le risposte ai PING in mezzo, di cui lunghe con le risposte in mezzo }. */
    public int[] getStats() {
        // The order is total, with the action in the last tick, with PING replies in between, and
        // long with replies in between.
        return new int[]{ totalHolds, actionHolds, interleavedHolds, longHolds };
    }
}
