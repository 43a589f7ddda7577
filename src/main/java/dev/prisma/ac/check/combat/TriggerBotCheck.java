/*
 * Measures how soon the player attacks after the crosshair enters an in-reach entity's hitbox.
 * Packet signals are collected per tick, and at tick end they are snapshotted and reset. judge
 * then casts the look ray from one or two eye heights against every candidate box, grown by
 * several margins. For each entity, an opportunity opens when the ray enters after at least
 * minOffTicks ticks clearly off. This also needs the attack cooldown to be recharged and the box
 * to be well inside reach. An opportunity ends in one of three ways. A hit on that entity records
 * its latency. A hit elsewhere or an air swing drops it with no result. Leaving or timing out
 * records it as ignored. evaluate judges each batch of sampleSize outcomes by the share of instant
 * hits and the number of near-miss air swings.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.CrawlPose;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.Vec2f;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TriggerBotCheck extends Check {

    /**
     * Marks a tick with no attack; it is compared against entity ids.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private final ClientEntityView view;

    /**
     * stato per entità candidata, riusato tra tick
     */
    private static final class State {
        int offTicks;      // ticks consecutivi con il mirino chiaramente fuori
        boolean open;      // occasione aperta in attesa dell'esito
        /**
         * Tick the opportunity opened; a later hit's latency is its own tick minus this.
         */
        long entryTick;
    }

    /**
     * Keyed by entity id. Trimmed to the current candidates in each judge, and emptied whenever
     * the tick is not judgeable.
     */
    private final Map<Integer, State> states = new HashMap<>();

    /* segnali del tick corrente */
    private int attackedThisTick = NONE;
    private boolean swungThisTick;
    /**
     * un cambio slot conta come reset del cooldown anche senza attacco
     */
    private boolean slotChangedThisTick;
    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private boolean digging;
    /**
     * tick dell'ultimo attacco, swing o cambio slot
     */
    private long lastResetTick = -1000;
    /* tick dell'ultimo cambio di sneak */
    private long lastSneakChangeTick = -1000;
    private boolean sneaking;
    /**
     * contatori del campione corrente
     */
    private int instant, late, ignored, nearMisses;

    public TriggerBotCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "triggerbot");
        this.view = view;
    }

    @Override
    public void onPacketSignal(PacketSignal s) {
        switch (s.getType()) {
            case ATTACK -> {
                // Only the first attack of a tick is kept.
                if (attackedThisTick == NONE) {
                    attackedThisTick = s.getValue();
                }
            }
            case SWING -> swungThisTick = true;
            case SLOT_CHANGE -> slotChangedThisTick = true;
            case DIG_START -> digging = true;
            case DIG_END -> digging = false;
            case SNEAK_STATE -> {
                boolean p = s.getValue() == 1;
                if (p != sneaking) {
                    sneaking = p;
                    lastSneakChangeTick = data.getClientTick();
                }
            }
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY();
                    eyeZ = data.getLastZ();
                }
            }
            case TICK_END, PACKET_TICK -> endTick();
            default -> {
            }
        }
    }

    private void endTick() {
        long tick = data.getClientTick();
        // The tick's signals are copied before the finally block clears them.
        int attacked = attackedThisTick;
        boolean swung = swungThisTick;
        boolean clicked = attacked != NONE || swung || slotChangedThisTick;
        long lastReset = lastResetTick;

        // With no MOVE this tick, the eye falls back to the last known position at tick end.
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY();
            eyeZ = data.getLastZ();
        }
        /* fallback: segue lo sneak anche dallo stato del contesto di movimento */
        boolean pk = data.getContext().packetSneaking;
        if (pk != sneaking) {
            sneaking = pk;
            lastSneakChangeTick = tick;
        }

        try {
            if (!judgeable()) {
                states.clear();
                return;
            }
            judge(tick, attacked, swung, lastReset);
        } finally {
            // Runs in finally, so even a skipped tick counts as a cooldown reset. It is updated
            // only after judge has used the previous reset tick.
            if (clicked) {
                lastResetTick = tick;
            }
            attackedThisTick = NONE;
            swungThisTick = false;
            slotChangedThisTick = false;
            moveSeen = false;
        }
    }

    private boolean judgeable() {
        if (!isEnabled() || !data.hasTickClock() || !data.isTickViewSettled() || !view.isAcking()) {
            return false;
        }
        if (data.recentlyTeleported() || data.isInVehicle() || data.canFlyLegitimately()
                || data.isGliding() || data.isInLiquid() || data.isSpectator()) {
            return false;
        }
        MovementContext c = data.getContext();
        if (c.creative || c.riptiding || c.lowPose) {
            return false;
        }
        return data.isInCombat((long) setting("combatWindow", 10000.0));
    }

    private void judge(long tick, int attacked, boolean swung, long lastReset) {
        MovementContext c = data.getContext();

        double scale = c.attrScale > 0 ? c.attrScale : 1.0;
        double reach = c.attrEntityRange > 0 ? c.attrEntityRange : 3.0;
        /* nei 3 tick dopo un cambio di sneak si provano entrambe le altezze degli occhi */
        double[] eyeOffsets = (tick - lastSneakChangeTick <= 3)
                ? new double[]{1.62 * scale, 1.27 * scale}
                : new double[]{(sneaking ? 1.27 : 1.62) * scale};
        /* altezza degli occhi nelle pose distese */
        eyeOffsets = CrawlPose.eyes(data, eyeOffsets, scale);
        Vec2f rot = data.getRotation();
        double[] look = HitboxMath.look(rot.getX(), rot.getY());

        // quiete minima: periodo di attacco arrotondato più un tick, almeno quietTicks
        double attackSpeed = c.attrAttackSpeed > 0 ? c.attrAttackSpeed : 4.0;
        double cooldown = 20.0 / attackSpeed;
        // Attack speed 4 gives a cooldown of 5, and ceil + 1 = 6, so with quietTicks 6 the limit
        // is 6. Attack speed 1.6 gives 12.5, so the limit becomes 14.
        double quietLimit = Math.max(Math.ceil(cooldown) + 1.0, setting("quietTicks", 6.0));
        boolean charged = tick - lastReset >= quietLimit;

        /* margini: mirino sulla hitbox, mirino chiaramente fuori, swing vicino */
        double onMargin = setting("onMargin", 0.03);
        double offMargin = setting("offMargin", 0.10);
        int needOffTicks = (int) setting("minOffTicks", 3.0);
        int ignorePeriod = (int) setting("ignoreTicks", 6.0);
        double nearMissMargin = setting("nearMiss", 0.60);

        Map<Integer, List<double[]>> all = view.candidates();
        // Drops state for entities that are no longer candidates.
        states.keySet().retainAll(all.keySet());

        // An air swing: a swing with no attack in the tick and no digging under way.
        boolean attackFree = swung && attacked == NONE && !digging;
        boolean nearMissCounted = false;

        for (Map.Entry<Integer, List<double[]>> e : all.entrySet()) {
            int id = e.getKey();
            List<double[]> boxes = e.getValue();
            double minDist = Double.MAX_VALUE;
            double maxDist = 0.0;
            // Nearest and farthest distances are taken over every eye height and box of the
            // entity.
            for (double ey : eyeOffsets) {
                double originY = eyeY + ey;
                for (double[] box : boxes) {
                    double d = distanceToBox(eyeX, originY, eyeZ, box);
                    minDist = Math.min(minDist, d);
                    maxDist = Math.max(maxDist, d);
                }
            }
            // Entities beyond reach plus the near-miss margin lose any open opportunity and their
            // off streak, and get no new state.
            if (minDist > reach + nearMissMargin) {
                State far = states.get(id);
                if (far != null) {
                    far.open = false;
                    far.offTicks = 0;
                }
                continue;
            }
            // Even the farthest point must sit 0.20 inside reach; with reach 3 that is 2.8.
            boolean wellInside = maxDist <= reach - 0.20;

            boolean looking = false;
            boolean clearlyOff = true;
            boolean nmBox = false;
            for (double ey : eyeOffsets) {
                double originY = eyeY + ey;
                for (double[] box : boxes) {
                    // Looking means the ray enters the box grown by onMargin no farther than
                    // reach; a negative entry means no hit.
                    double t = HitRaycast.rayBoxEntry(eyeX, originY, eyeZ, look[0], look[1], look[2], grow(box, onMargin));
                    if (t >= 0 && t <= reach) {
                        looking = true;
                    }
                    if (clearlyOff) {
                        // Tested only while still off, since one hit on the box grown by offMargin
                        // is enough to clear the flag.
                        double u = HitRaycast.rayBoxEntry(eyeX, originY, eyeZ, look[0], look[1], look[2], grow(box, offMargin));
                        if (u >= 0 && u <= reach + offMargin) {
                            clearlyOff = false;
                        }
                    }
                    // swing a vuoto con il raggio vicino a questa hitbox
                    if (attackFree && !nmBox) {
                        double v = HitRaycast.rayBoxEntry(eyeX, originY, eyeZ, look[0], look[1], look[2], grow(box, nearMissMargin));
                        if (v >= 0 && v <= reach + nearMissMargin) {
                            nmBox = true;
                        }
                    }
                }
            }

            State st = states.computeIfAbsent(id, k -> new State());

            if (st.open) {
                if (attacked == id) {
                    // With entry at tick 100 and a hit at 103, the latency is 3, which counts as
                    // late under the default instantTicks of 2.
                    record((int) (tick - st.entryTick));
                    st.open = false;
                } else if (attacked != NONE || attackFree) {
                    // colpo su un altro bersaglio o swing a vuoto: l'occasione si chiude senza esito
                    st.open = false;
                } else if (clearlyOff || tick - st.entryTick >= ignorePeriod) {
                    // An opportunity that opened at tick 100 and went clearly off at tick 101
                    // records nothing under the default of 3.
                    if (tick - st.entryTick >= (int) setting("minOnTicks", 3.0)) {
                        record(-1);
                    }
                    st.open = false;
                }
            } else if (looking && st.offTicks >= needOffTicks && charged && wellInside) {
                if (attacked == id) {
                    /* colpo nello stesso tick in cui il mirino entra: latenza 0 */
                    record(0);
                } else if (attacked == NONE && !attackFree) {
                    // Opens only in a quiet tick; an attack elsewhere or an air swing on the entry
                    // tick leaves it closed.
                    st.open = true;
                    st.entryTick = tick;
                }
            }

            if (clearlyOff && wellInside) {
                // The off streak only grows while the whole entity is well inside reach, so an
                // entity that drifts toward the edge of reach restarts its streak.
                st.offTicks++;
            } else if (!clearlyOff) {
                st.offTicks = 0;
            } else {
                st.offTicks = 0;
            }

            // At most one near miss is counted per tick, and only when the ray misses the entity's
            // box at onMargin but passes within nearMissMargin.
            if (attackFree && !nearMissCounted && nmBox && !looking) {
                nearMisses++;
                nearMissTotal++;
                nearMissCounted = true;
            }
        }

        evaluate();
    }

    private void record(int latency) {
        String label;
        if (latency < 0) {
            ignored++;
            label = Lang.t("&aignorata", "&aignored");
        } else if (latency <= (int) setting("instantTicks", 2.0)) {
            instant++;
            label = Lang.t("&cistantanea (", "&cinstant (") + latency + Lang.t(" tick)", " ticks)");
        } else {
            late++;
            label = Lang.t("&ain ritardo (", "&adelayed (") + latency + Lang.t(" tick)", " ticks)");
        }
        // Latencies 0 to 9 use their own slot, 10 and above share slot 10, and ignored uses the
        // last slot; a latency of 14 goes to min(14, 10) = 10.
        int index = latency < 0 ? histogram.length - 1 : Math.min(latency, histogram.length - 2);
        histogram[index]++;
        data.debug(Lang.t("&7triggerbot occasione: ", "&7triggerbot opportunity: ") + label + " &8(" + instant + "/"
                + late + "/" + ignored + Lang.t(", swing vicini ", ", near misses ") + nearMisses + ")");
    }

    /**
     * 0-9 | 10+ | ignorate — cumulati, non si resettano coi campioni
     */
    private static final int[] HISTOGRAM = new int[12];
    /**
     * Twelve slots, sized from the static array; per-instance and never reset by evaluate.
     */
    private final int[] histogram = new int[HISTOGRAM.length];

    /**
     * swing a vuoto vicini a una hitbox, cumulati
     */
    private int nearMissTotal;

    public int getNearMissTotal() {
        return nearMissTotal;
    }

    public int[] getHistogram() {
        // Returns a copy, so callers can't change the counts.
        return histogram.clone();
    }

    /**
     * With sampleSize 12 and 9 instant hits, the ratio is 0.75, which meets the default. If near
     * misses are at most 2, the buffer rises. All sample counters are cleared after every full
     * sample.
     */
    private void evaluate() {
        int total = instant + late + ignored;
        int sampleSize = (int) setting("sampleSize", 12.0);
        if (total < sampleSize) {
            return;
        }
        double ratio = (double) instant / total;
        if (ratio >= setting("instantRatio", 0.75) && nearMisses <= (int) setting("maxNearMisses", 2.0)) {
            increaseBuffer(1.0, setting("maxBuffer", 1.5),
                    "A: " + instant + "/" + total + Lang.t(" colpi nel tick in cui il mirino entra nella hitbox, ",
                            " hits on the tick the crosshair enters the hitbox, ") + nearMisses
                            + Lang.t(" swing a vuoto vicini", " near-miss air swings"));
        } else {
            decreaseBuffer(setting("reward", 0.5));
        }
        instant = 0;
        late = 0;
        ignored = 0;
        nearMisses = 0;
    }

    /**
     * Boxes are laid out as minX, minY, minZ, maxX, maxY, maxZ; m widens each side.
     */
    private static double[] grow(double[] box, double m) {
        return new double[]{box[0] - m, box[1] - m, box[2] - m, box[3] + m, box[4] + m, box[5] + m};
    }

    private static double distanceToBox(double ox, double oy, double oz, double[] box) {
        // Each axis distance is zero when the point lies within the box span on that axis. An
        // origin at x = 5 against a box spanning 0 to 3 gives dx = 2.
        double dx = Math.max(Math.max(box[0] - ox, 0.0), ox - box[3]);
        double dy = Math.max(Math.max(box[1] - oy, 0.0), oy - box[4]);
        double dz = Math.max(Math.max(box[2] - oz, 0.0), oz - box[5]);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /* [istantanei, ritardati, ignorati, swing vicini] */
    public int[] getSample() {
        return new int[]{instant, late, ignored, nearMisses};
    }

    public long getLastResetTick() {
        return lastResetTick;
    }
}
