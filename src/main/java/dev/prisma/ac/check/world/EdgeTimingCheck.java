/*
 * Watches edge timing during bridging and parkour through callbacks from the exact physics engine,
 * which the constructor registers this check with. A shift cycle runs onShiftStart, then any
 * onPlace, then onShiftRelease, and a release is judged only if a block was placed in the cycle.
 * Each judged event writes a robotic-or-not flag into a ring sized by the window setting, and once
 * the ring is full enough a count of robotic entries at or above a threshold raises the buffer and
 * empties that ring.
 */
package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.physics.ExactEngine;

import java.util.Arrays;
import java.util.function.Consumer;

public final class EdgeTimingCheck extends Check implements ExactEngine.EdgeListener {

    private final boolean[] eagle = new boolean[32];
    private int eagleCount;
    private int eagleNext;

    private final boolean[] parkour = new boolean[32];
    private int parkourCount;
    private int parkourNext;

    /**
     * Minus one means no shift cycle is being tracked.
     */
    private int cycleK = -1;
    private boolean cyclePlaced;

    /**
     * Static hook that, when set, receives {kind, k, sincePlace} for each judged event: kind 0 for
     * a release and 1 for a jump, which sends -1 for sincePlace.
     */
    public static volatile Consumer<int[]> testEvents;

    public EdgeTimingCheck(PlayerData data) {
        super(data, "World", "edgetiming");
        data.getExactEngine().setEdgeListener(this);
    }

    @Override
    public void onShiftStart(int k) {
        // A k of -1 or above maxK ends any open cycle, so its release is ignored.
        if (!isEnabled() || k == -1 || k > (int) setting("maxK", 3)) {
            cycleK = -1;
            return;
        }
        cycleK = k;
        cyclePlaced = false;
    }

    @Override
    public void onPlace() {
        if (cycleK >= 0) {
            cyclePlaced = true;
        }
    }

    @Override
    public void onShiftRelease(int sincePlace) {
        int k = cycleK;
        boolean placed = cyclePlaced;
        // The cycle is closed before any early return, so each shift cycle is judged at most once.
        cycleK = -1;
        if (!isEnabled() || k < 0 || !placed || sincePlace < 0) {
            return;
        }
        Consumer<int[]> sink = testEvents;
        if (sink != null) sink.accept(new int[]{0, k, sincePlace});
        // Robotic means shifting at k 0 and releasing within maxRelease ticks of the place.
        boolean robotic = k == 0 && sincePlace <= (int) setting("maxRelease", 1);
        eagle[eagleNext] = robotic;
        eagleNext = (eagleNext + 1) % window();
        eagleCount = Math.min(window(), eagleCount + 1);
        judge(eagle, eagleCount, (int) setting("minRobotic", 8), "Eagle", Lang.t("shift solo all'ultimo tick prima del bordo e rilasciato subito dopo il blocco", "shift only in the last tick before the edge and released right after the block"));
    }

    @Override
    public void onJump(int k) {
        if (!isEnabled() || k == -1 || k > (int) setting("maxK", 3)) {
            return;
        }
        Consumer<int[]> sink = testEvents;
        if (sink != null) sink.accept(new int[]{1, k, -1});
        // With parkourCombatOnly on, the default, jumps count only within combatMs of combat; the
        // test hook above has already received the event.
        if (setting("parkourCombatOnly", 1) >= 0.5 && !data.isInCombat((long) setting("combatMs", 10000))) {
            return;
        }
        parkour[parkourNext] = k == 0;
        parkourNext = (parkourNext + 1) % window();
        parkourCount = Math.min(window(), parkourCount + 1);
        judge(parkour, parkourCount, (int) setting("parkourMinRobotic", 10), "Parkour", Lang.t("salto sempre nell'ultimo tick prima del bordo", "jump always in the last tick before the edge"));
    }

    private int window() {
        // Clamped to between 2 and the ring length of 32, default 10.
        return Math.max(2, Math.min(eagle.length, (int) setting("window", 10)));
    }

    private void judge(boolean[] ring, int count, int minRobotic, String what, String why) {
        int n = window();
        // Nothing is judged until the ring holds a full window; with window 10 and minRobotic 8, 8
        // robotic of 10 flags.
        if (count < n) {
            return;
        }
        int robotic = 0;
        for (int i = 0; i < n; i++) robotic += ring[i] ? 1 : 0;
        if (robotic < minRobotic) {
            return;
        }
        increaseBuffer(1.0, 0.5, what + ": " + why + " (" + robotic + "/" + n + ")");
        Arrays.fill(ring, false);
        // Resetting the count makes the next judgement wait for a fresh full window.
        if (ring == eagle) eagleCount = 0; else parkourCount = 0;
    }
}
