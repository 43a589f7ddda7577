package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.CrawlPose;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.Vec2f;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Follows each jump from take-off to a few ticks after landing, finds the first tick a critical
 * hit is possible, and records how many ticks the hit lands from that tick. Index 0 with the
 * crosshair already on the target for minReady ticks counts as robotic; enough robotic results in
 * the recent window raise the buffer.
 */
public final class SmartCritCheck extends Check {

    /**
     * Marks a tick with no attack, so an entity id equal to Integer.MIN_VALUE would read as no
     * attack.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private static final long UNKNOWN = Long.MIN_VALUE;

    /**
     * The histogram covers index -6 to 5: index - MIN_INDEX is clamped to 0..11, so anything below
     * -6 lands in bucket 0 and anything above 5 in bucket 11.
     */
    private static final int MIN_INDEX = -6;
    private static final int HISTOGRAM = 12;

    private final ClientEntityView view;

    // ---- evento del tick in corso (azzerato da endTick) ----
    private int attackedThisTick = NONE;
    private boolean swungThisTick;
    private boolean slotChangedThisTick;
    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private int movesThisTick;
    private double tickDy;
    private boolean tickGround;

    // ultimo tick con un clic (attacco, swing o cambio slot): da qui riparte la carica
    private long lastResetTick = -1000L;

    // cambi di postura del client
    private long lastSneakChangeTick = -1000L;
    private boolean sneaking;

    // ---- fisica / salto ----
    private double prevDy = Double.NaN;
    private boolean prevGround = true;
    private boolean phase;
    private long jumpTick;
    private long firstCrit = Long.MIN_VALUE;
    private long landTick = Long.MIN_VALUE;
    private final Map<Integer, Integer> ready = new HashMap<>();
    private long firstValid = Long.MIN_VALUE;
    private final Set<Integer> validOn = new HashSet<>();

    // ---- colpo del salto in corso ----
    private long hitTick = Long.MIN_VALUE;
    private int hitTarget;
    private long hitReset;
    private int hitReady;
    private boolean hitKnown;
    private boolean hitOn;
    private double[] look;
    private double[] eyes;
    private double range;

    private final boolean[] recent = new boolean[128];
    private int recentPos;
    private int recentCount;

    /** Sink di diagnostica (solo test): preso il giudizio per ciascun colpo. */
    public static volatile Consumer<String> testTrace;

    // Diagnostica per la taratura: conteggi e distribuzione degli indici.
    private int totalAttempts;
    private int totalRobotic;
    private int attemptsAtFirstFlag = -1;
    private final int[] histogram = new int[HISTOGRAM];

    public SmartCritCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "smartcrit");
        this.view = view;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case ATTACK:
                // Only the first attack of a tick is kept; later attacks in the same tick are
                // ignored.
                if (attackedThisTick == NONE) attackedThisTick = signal.getValue();
                break;
            case SWING:
                swungThisTick = true;
                break;
            case SLOT_CHANGE:
                slotChangedThisTick = true;
                break;
            case SNEAK_STATE: {
                // Cambio di postura segnalato dal pacchetto: registra il tick del cambio.
                boolean now = signal.getValue() == 1;
                if (now != sneaking) {
                    sneaking = now;
                    lastSneakChangeTick = data.getClientTick();
                }
                break;
            }
            case MOVE:
                // The eye position comes from the first move of the tick, before later moves in
                // the same tick shift it.
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY(); // del piede: aggiunta l'altezza occhi a ogni uso
                    eyeZ = data.getLastZ();
                }
                break;
            case TICK_END:
                // Fine tick esplicita dal client: confine certo.
                endTick(true);
                break;
            case PACKET_TICK:
                // Confine di tick stimato dai pacchetti: certo solo se il segnale vale 1.
                endTick(signal.getValue() == 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMovement(MovementUpdate update) {
        movesThisTick++;
        tickDy = update.getDeltaY();
        tickGround = update.isOnGround();
    }

    private void endTick(boolean certain) {
        long tick = data.getClientTick();
        int attacked = attackedThisTick;
        boolean swung = swungThisTick;
        boolean clicked = attacked != NONE || swung || slotChangedThisTick;
        // These are read before the finally block runs, so a click in this tick does not reset its
        // own charge. resetBefore is still the previous click.
        long resetBefore = lastResetTick;
        // No move arrived this tick, so the current position is used instead.
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY();
            eyeZ = data.getLastZ();
        }
        // Allinea la postura allo stato visto dalla rete.
        boolean packetSneak = data.getContext().packetSneaking;
        if (packetSneak != sneaking) {
            sneaking = packetSneak;
            lastSneakChangeTick = tick;
        }
        try {
            // An uncertain tick boundary or an unjudgeable state ends the current jump.
            boolean ok = certain && judgeable();
            if (phase && !ok) endPhase();
            // Only one hit per jump is recorded; once hitTick is set, later attacks in the phase
            // are ignored.
            if (phase && hitTick == Long.MIN_VALUE) {
                boolean critTick = firstCrit != Long.MIN_VALUE && tick >= firstCrit && landTick == Long.MIN_VALUE;
                // Primo tick critico con l'attacco gia carico.
                boolean valid = critTick && firstValid == Long.MIN_VALUE
                        && tick - resetBefore >= fullCharge();
                // Tick senza colpo ne swing, in combattimento: conta da quanto il mirino e sul bersaglio.
                boolean follow = attacked == NONE && landTick == Long.MIN_VALUE && !swung
                        && data.isInCombat((long) setting("combatWindow", 10000));
                // sight sets eyes, look and range here, before any of aimed or inReach use them.
                if (attacked != NONE || valid || follow) {
                    sight(tick);
                    Map<Integer, List<double[]>> candidates = view.candidates();
                    if (valid) {
                        firstValid = tick;
                        for (Map.Entry<Integer, List<double[]>> entry : candidates.entrySet()) {
                            if (inReach(entry.getValue())) validOn.add(entry.getKey());
                        }
                    }
                    if (attacked != NONE) {
                        List<double[]> boxes = candidates.get(attacked);
                        hitTick = tick;
                        hitTarget = attacked;
                        hitReset = resetBefore;
                        // Stores how many ticks the crosshair had been on this target before the
                        // hit.
                        hitReady = ready.getOrDefault(attacked, 0);
                        // When the view has no boxes for the target, judgeHit skips the hit.
                        hitKnown = boxes != null;
                        hitOn = boxes != null && inReach(boxes);
                        // Tick critico gia noto: il colpo si giudica subito.
                        if (firstCrit != Long.MIN_VALUE) {
                            judgeHit();
                            endPhase();
                        }
                    } else if (follow) {
                        // conta i tick col mirino sull'entita
                        for (Map.Entry<Integer, List<double[]>> entry : candidates.entrySet()) {
                            if (aimed(entry.getValue())) ready.merge(entry.getKey(), 1, Integer::sum);
                        }
                    }
                }
            }
            // Runs after the hit logic, so a phase started on this tick's take-off only judges
            // hits from the next tick on.
            applyMove(tick, ok);
        } finally {
            // A click resets the charge even if judging throws, and the reset counts only for
            // later ticks.
            if (clicked) lastResetTick = tick; // un clic azzera la carica
            attackedThisTick = NONE;
            swungThisTick = false;
            slotChangedThisTick = false;
            moveSeen = false;
            movesThisTick = 0;
        }
    }

    private boolean judgeable() {
        if (!isEnabled() || !data.hasTickClock() || !data.isTickViewSettled() || !view.isAcking()) return false;
        if (data.recentlyTeleported() || data.isTeleportPending() || data.isInVehicle()
                || data.canFlyLegitimately() || data.isGliding() || data.isInLiquid()
                || data.isSpectator() || data.isBedrockClient()) return false;
        MovementContext c = data.getContext();
        if (c.creative || c.riptiding || c.lowPose || c.inWeb || c.blind || c.velocityPending) return false;
        // Nessun giudizio in posa strisciante.
        if (CrawlPose.of(data) != 0) return false;
        if (c.onClimbableNowOrRecently() || c.inWaterNowOrRecently()) return false;
        // Soffitto, levitazione e caduta lenta recenti alterano la fisica del salto.
        return !MovementContext.recent(c.ceilingAt, 500) && !MovementContext.recent(c.lastLevitationAt, 1000)
                && !MovementContext.recent(c.lastSlowFallingAt, 1000);
    }

    private void applyMove(long tick, boolean ok) {
        MovementContext c = data.getContext();
        // Exactly one movement update is needed. With zero or several moves the gravity prediction
        // no longer holds, so the phase ends.
        boolean single = movesThisTick == 1;
        double dy = tickDy;
        boolean ground = tickGround;
        double tolerance = setting("tolerance", 0.01);
        if (phase) {
            if (landTick != Long.MIN_VALUE) {
                // After landing the phase lasts lateTicks ticks, or ends as soon as a move is
                // airborne again.
                if (tick - landTick >= (long) setting("lateTicks", 2)
                        || (movesThisTick > 0 && !ground)) {
                    endPhase(); // pochi tick dopo l'atterraggio ammessi, poi e fine
                }
            } else if (!single) {
                endPhase();
            } else if (ground) {
                landTick = tick;
            } else if (Double.isNaN(prevDy)
                    || Math.abs(dy - ((prevDy - c.attrGravityMax) * 0.9800000190734863)) >= tolerance) {
                endPhase(); // la caduta non segue la gravita attesa
            } else if (dy < 0.0 && firstCrit == Long.MIN_VALUE) {
                firstCrit = tick + 1L; // primo tick critico: quello dopo la prima discesa
                if (hitTick != Long.MIN_VALUE) {
                    judgeHit(); // il colpo c'era gia quando il critico si e fatto certo
                    endPhase();
                }
            }
            if (phase && tick - jumpTick > (long) setting("maxTicks", 40)) endPhase();
        }
        // Jump velocity is attrJump plus 0.1 per amplifier level, with a negative amplifier
        // counting as 0. For example, 0.42 with amplifier 1 gives 0.52.
        double jump = c.attrJump + 0.1 * Math.max(0, c.jumpBoostAmplifier);
        // Take-off means the last move was on the ground and this single move is airborne at jump
        // velocity. Any phase still open is dropped.
        if (ok && single && !ground && prevGround && Math.abs(dy - jump) < tolerance) {
            endPhase(); // un salto appena iniziato riparte pulito
            phase = true;
            jumpTick = tick;
        }
        // NaN makes the next airborne tick end the phase unless this tick had exactly one move.
        prevDy = single ? dy : Double.NaN;
        // A tick with no move keeps the previous ground state.
        if (movesThisTick > 0) prevGround = ground;
    }

    private void endPhase() {
        phase = false;
        firstCrit = Long.MIN_VALUE;
        landTick = Long.MIN_VALUE;
        hitTick = Long.MIN_VALUE;
        hitKnown = false;
        hitOn = false;
        firstValid = Long.MIN_VALUE;
        validOn.clear();
        ready.clear();
    }

    /**
     * Full charge in ticks is 20 / attack speed, rounded to nearest with .5 going down, plus
     * chargeMargin. Speed 4 gives ceil(4.5) = 5; speed 1.6 gives ceil(12.0) = 12. A speed of zero
     * or below falls back to 4.
     */
    private long fullCharge() {
        MovementContext c = data.getContext();
        double speed = c.attrAttackSpeed > 0.0 ? c.attrAttackSpeed : 4.0;
        float ticks = (float) (20.0 / speed);
        return (long) Math.ceil(ticks - 0.5f) + (long) setting("chargeMargin", 0.0);
    }

    private void sight(long tick) {
        MovementContext c = data.getContext();
        double scale = c.attrScale > 0.0 ? c.attrScale : 1.0;
        range = c.attrEntityRange > 0.0 ? c.attrEntityRange : 3.0;
        // Subito dopo un cambio di postura valgono entrambe le altezze degli occhi.
        eyes = tick - lastSneakChangeTick <= 3
                ? new double[] {1.62 * scale, 1.27 * scale}
                : new double[] {(sneaking ? 1.27 : 1.62) * scale};
        Vec2f rotation = data.getRotation();
        look = HitboxMath.look(rotation.getX(), rotation.getY());
    }

    /**
     * The ray may hit any box, grown by onMargin, from any eye height. A non-negative entry counts
     * as aimed, and distance is not checked.
     */
    private boolean aimed(List<double[]> boxes) {
        double margin = setting("onMargin", 0.03);
        for (double eye : eyes) {
            for (double[] box : boxes) {
                if (HitRaycast.rayBoxEntry(eyeX, eyeY + eye, eyeZ, look[0], look[1], look[2], grow(box, margin)) >= 0.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Il raggio entra nella hitbox ristretta, entro la portata, da ogni altezza degli occhi. */
    private boolean inReach(List<double[]> boxes) {
        double margin = setting("onMargin", 0.03);
        for (double[] box : boxes) {
            // The box is shrunk by onMargin. Every eye height must enter it within range, and one
            // box meeting that is enough.
            double[] inner = grow(box, -margin);
            boolean every = true;
            for (double eye : eyes) {
                double t = HitRaycast.rayBoxEntry(eyeX, eyeY + eye, eyeZ, look[0], look[1], look[2], inner);
                if (t < 0.0 || t > range) {
                    every = false;
                    break;
                }
            }
            if (every) return true;
        }
        return false;
    }

    /**
     * Index meaning: (a) a negative count of ticks before firstCrit; (b) ticks since full charge;
     * (c) ticks since firstValid, which needs the target in reach on that tick.
     */
    private void judgeHit() {
        if (!hitKnown) return;
        boolean charged = hitTick - hitReset >= fullCharge();
        long index;
        if (hitTick < firstCrit) {
            // (a) colpo prima del tick critico, carico e sul bersaglio.
            if (!charged || !hitOn) return;
            index = hitTick - firstCrit;
        } else if (!charged) {
            // (b) colpo non carico dal tick critico in poi: indice dalla carica piena.
            if (!hitOn) return;
            index = hitTick - (hitReset + fullCharge());
        } else {
            if (firstValid == Long.MIN_VALUE || firstValid > hitTick || !validOn.contains(hitTarget)) return;
            index = hitTick - firstValid;
        }
        // Only index 0 can be robotic, and only with at least minReady ticks of crosshair on the
        // target.
        boolean robot = index == 0 && hitReady >= (int) setting("minReady", 2);
        totalAttempts++;
        if (robot) totalRobotic++;
        // For example, index 0 goes to bucket 6 and index -10 to bucket 0.
        histogram[(int) Math.max(0L, Math.min(HISTOGRAM - 1, index - MIN_INDEX))]++;
        Consumer<String> sink = testTrace;
        if (sink != null) {
            // Il verdetto per i test e le tarature.
            sink.accept((robot ? "ROBOT " : Lang.t("umano ", "human ")) + "index=" + index
                    + " ready=" + hitReady + " charge=" + (hitTick - hitReset));
        }
        data.debug("&7smartcrit " + Lang.t("tentativo: indice ", "attempt: index ") + index
                + Lang.t(", mirino sul bersaglio da ", ", crosshair on the target for ") + hitReady
                + " tick" + (robot ? " &c(ROBOT)" : ""));
        // Ring of the last 128 results; recentCount never exceeds 128.
        recent[recentPos] = robot;
        recentPos = (recentPos + 1) % recent.length;
        recentCount = Math.min(recentCount + 1, recent.length);
        // Finestra degli ultimi tentativi.
        int window = Math.max(4, Math.min(recent.length, (int) setting("window", 64)));
        if (recentCount < window) return;
        int robots = 0;
        // Walks back from the newest result; floorMod keeps negative positions inside the ring.
        for (int i = 1; i <= window; i++) {
            if (recent[Math.floorMod(recentPos - i, recent.length)]) robots++;
        }
        if (robots >= (int) setting("minRobotic", 58)) {
            // Il lotto si consuma: il flag successivo richiede una finestra nuova.
            recentCount = 0;
            // Records the attempt count only at the first flag.
            if (attemptsAtFirstFlag < 0) attemptsAtFirstFlag = totalAttempts;
            increaseBuffer(1.0, setting("maxBuffer", 0.5),
                    Lang.t("colpo trattenuto fino al primo tick critico del salto in ",
                            "hit held back to the first critical tick of the jump in ")
                            + robots + Lang.t(" degli ultimi ", " of the last ") + window
                            + Lang.t(" tentativi (criticals automatici)", " attempts (automatic criticals)"));
        } else if (!robot) {
            // Un tentativo umano riduce il buffer di una frazione della finestra.
            decreaseBuffer(setting("reward", 0.5) / window);
        }
    }

    /**
     * Box layout is {minX, minY, minZ, maxX, maxY, maxZ}; a negative m shrinks the box.
     */
    private static double[] grow(double[] b, double m) {
        return new double[] {b[0] - m, b[1] - m, b[2] - m, b[3] + m, b[4] + m, b[5] + m};
    }

    /** @return {totale tentativi, robotici, tentativi al primo flag (-1 = mai)} — per la taratura. */
    public int[] getStats() {
        return new int[] {totalAttempts, totalRobotic, attemptsAtFirstFlag};
    }

    /** Profilo diagnostico: distribuzione di tutti gli indici. */
    public int[] getHistogram() {
        // Returns a copy, so callers cannot change the counts.
        return histogram.clone();
    }
}
