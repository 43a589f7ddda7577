/*
 * Tracks which entity ids the client has seen spawn as boats, rafts or minecarts, and judges how
 * many attack packets a player sends at one of them within a single client tick. onEntitySpawn,
 * onEntityDestroy and onRespawn keep the id set current. onAttackPacket counts hits per client
 * tick, raises the buffer at most once per tick, and tells the caller whether to cancel the hit.
 * onTickEnd stamps the time that the next tick's gap is measured from and rewards ticks that had
 * hits but no case.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VehicleOneHitCheck extends Check {

    /**
     * When the set reaches this size it is cleared completely rather than trimmed, so tracking
     * restarts from empty.
     */
    private static final int MAX_VEHICLES = 4096;

    private final Set<Integer> vehicles = ConcurrentHashMap.newKeySet();

    /**
     * Clock time of the last onTickEnd; zero until the first tick end, which makes the gap
     * effectively unbounded.
     */
    private long tickEndAt;

    /**
     * Client tick that count, allowed, gapMs and caseThisTick describe; starting at Long.MIN_VALUE
     * makes the first attack always open a new tick.
     */
    private long countTick = Long.MIN_VALUE;
    private int count;
    private int allowed;
    private long gapMs;
    private boolean caseThisTick;

    public VehicleOneHitCheck(PlayerData data) {
        super(data, "Combat", "vehicleonehit");
    }

    private boolean judged() {

        return isEnabled() && data.supportsTickEnd()
                && !data.isBedrockClient() && !data.isLegacyCombatClient();
    }

    public static boolean isVehicleType(String key) {
        if (key == null) return false;
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("boat") || k.contains("raft") || k.contains("minecart");
    }

    public void onEntitySpawn(int id, String typeKey) {
        if (isVehicleType(typeKey)) {
            if (vehicles.size() >= MAX_VEHICLES) vehicles.clear();
            vehicles.add(id);
        } else {
            // A non-vehicle spawning under a tracked id drops it, so a reused id stops counting as
            // a vehicle.
            vehicles.remove(id);
        }
    }

    public void onEntityDestroy(int[] ids) {
        if (ids == null) return;
        for (int id : ids) vehicles.remove(id);
    }

    public void onRespawn() {
        vehicles.clear();
    }

    public boolean isVehicle(int id) {
        return vehicles.contains(id);
    }

    public boolean onAttackPacket(int id) {
        // Untracked ids and unjudged players return before touching the counters, so those hits
        // are never cancelled here.
        if (!vehicles.contains(id) || !judged()) return false;
        long now = Clock.millis();
        long tick = data.getClientTick();
        if (tick != countTick) {
            countTick = tick;
            count = 0;
            caseThisTick = false;
            // Example: tick end at 1000 ms and first hit at 1030 ms gives gapMs 30, so
            // allowedHits(30, 50, 10) = 1 + floor(80 / 10) = 9.
            gapMs = tickEndAt == 0L ? Long.MAX_VALUE / 4
                    : Math.max(0L, now - tickEndAt);
            allowed = allowedHits(gapMs, setting("slackMs", 50), setting("minClickMs", 10));
        }
        count++;
        // With that gap the threshold is max(8, 9) = 9, so the tenth hit in the tick raises the
        // buffer.
        int threshold = Math.max((int) setting("minAttacks", 8), allowed);
        if (count > threshold && !caseThisTick) {
            caseThisTick = true;

            // A gap above 100000 ms is the no-tick-end-yet value and is shown as "?".
            increaseBuffer(1.0, setting("maxBuffer", 1.0),
                    "A: " + count + Lang.t(" colpi a un veicolo nello stesso tick (",
                            " hits on a vehicle in the same tick (")
                            + (gapMs > 100_000 ? "?" : Long.toString(gapMs))
                            + Lang.t(" ms dal tick prima: al massimo ",
                            " ms since the previous tick: at most ")
                            + threshold + Lang.t(" click)", " clicks)"));
        }

        // Cancelling does not depend on the threshold: with the default of 1 every hit after the
        // first in a tick is cancelled, and zero or less turns cancelling off.
        int cancelAbove = (int) setting("cancelAbove", 1);
        return cancelAbove > 0 && count > cancelAbove;
    }

    /**
     * Each click needs at least perClick ms of the gap plus slack, plus one free hit; with gap 0
     * and defaults that is 1 + floor(50 / 10) = 6. The 100000 cap keeps the huge first-tick gap
     * inside int range.
     */
    public static int allowedHits(long gapMs, double slackMs, double minClickMs) {
        double time = Math.max(0.0, gapMs + Math.max(0.0, slackMs));
        double perClick = Math.max(1.0, minClickMs);
        return (int) Math.min(100_000, 1 + Math.floor(time / perClick));
    }

    public void onTickEnd(long tick) {
        tickEndAt = Clock.millis();

        // Only the tick whose hits were counted is rewarded, and only if it produced no case.
        if (tick == countTick && count > 0 && !caseThisTick && judged()) {
            decreaseBuffer(setting("reward", 0.05));
        }
    }

    /**
     * Not reset at tick end, so this is the hit count of the most recently counted tick.
     */
    public int lastTickCount() {
        return count;
    }
}
