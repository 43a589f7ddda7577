package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.function.Consumer;

/**
 * Flags a snap: a still tick, then a single tick that turns yaw from outside the target's hitbox
 * to inside it. Each snap adds 1 to a score that decays on every judged tick, and fail fires once
 * the score passes buffer.
 */
public final class StillSnapCheck extends Check {

    private final ClientEntityView view;

    /** Stato del tick in corso: occhi alla prima mossa, rotazione e clic accumulati. */
    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private float yawThisTick;
    private boolean clickThisTick;

    /** Tick precedente e istante dell'ultimo fine tick in millisecondi. */
    private float yawBefore;
    private boolean clickBefore;
    private boolean beforeJudgeable;
    private long lastTickMs;

    /** Tick consecutivi con cadenza regolare da client. */
    private int steady;

    /** Punteggio che decade a ogni tick giudicato. */
    private double score;

    /** Sessione dell'avviso: scatti, clic e tick giudicati dall'ultimo azzeramento. */
    private int runEvents;
    private int runClicks;
    private int runTicks;

    /** Soglia di near[1] oltre la quale lo scatto sul vicino fuori combattimento non conta. */
    private static final double NO_HIT_ANGLE = 1.0;

    /** Sink di diagnostica (solo test): i messaggi degli scatti rilevati. */
    public static volatile Consumer<String> testTrace;

    /** Gancio di test: chiamato a ogni tick giudicato. */
    public static volatile Runnable testJudged;

    public StillSnapCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "stillsnap");
        this.view = view;
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // Yaw deltas add up within the tick.
        yawThisTick += update.getDeltaYaw();
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case MOVE:
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY() + eyeHeight();
                    eyeZ = data.getLastZ();
                }
                break;
            case ATTACK:
            case SWING:
                // attacco o swing: un clic nel tick
                clickThisTick = true;
                break;
            case TICK_END:
            case PACKET_TICK:
                try {
                    endTick();
                    // Only a PACKET_TICK with value 0 is uncertain; the value of TICK_END is
                    // ignored.
                    if (signal.getValue() == 0 && signal.getType() == PacketSignal.Type.PACKET_TICK) {
                        // Confine di tick incerto: questo tick non fa da precedente
                        // e la cadenza riparte da zero.
                        beforeJudgeable = false;
                        steady = 0;
                    }
                } finally {
                    // Per-tick state is cleared even if endTick throws.
                    moveSeen = false;
                    yawThisTick = 0.0f;
                    clickThisTick = false;
                }
                break;
            default:
                break;
        }
    }

    private double eyeHeight() {
        double scale = data.getContext().attrScale > 0.0 ? data.getContext().attrScale : 1.0;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    /** Fine tick: aggiorna cadenza e tick precedente, poi giudica la coppia di tick. */
    private void endTick() {
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY() + eyeHeight();
            eyeZ = data.getLastZ();
        }
        // Cadenza da client: l'intervallo fra due fine tick.
        long now = Clock.millis();
        long gap = now - lastTickMs;
        lastTickMs = now;
        // Counts consecutive ticks spaced 20 to 85 ms apart. The first tick sees a gap from
        // lastTickMs 0, so the count starts at zero.
        steady = gap >= (long) setting("minGapMs", 20) && gap <= (long) setting("maxGapMs", 85)
                ? steady + 1 : 0;
        float turn = yawThisTick;
        float before = yawBefore;
        boolean clicked = clickThisTick || clickBefore; // clic in questo tick o in quello prima
        boolean hadBefore = beforeJudgeable;
        // The previous-tick values are updated before the early return, so the pair chain
        // continues even through unjudged ticks.
        yawBefore = turn;
        clickBefore = clickThisTick;
        beforeJudgeable = judgeable();
        // Both ticks of the pair must be judgeable, after steadyTicks regular ticks (20 by
        // default).
        if (!beforeJudgeable || !hadBefore || steady < (int) setting("steadyTicks", 20)) return;
        judge(turn, before, clicked);
    }

    /** Il verdetto: in combattimento il bersaglio dell'ultimo attacco, altrimenti il più vicino
     *  al mirino entro raggio. */
    private void judge(float turn, float before, boolean clicked) {
        if (!view.isAcking()) return;
        boolean combat = data.isInCombat((long) setting("combatWindow", 3000));
        boolean counts = true; // lo scatto sul vicino conta solo se il click lo conferma
        int id;
        if (combat) {
            // In combat the last attacked entity is used whether or not it is near the crosshair,
            // and the snap counts without a click.
            id = data.getLastAttackedEntityId();
        } else {
            double engage = setting("engageDistance", 6.0);
            if (engage <= 0.0) return;
            double[] near = view.nearestToCrosshair(eyeX, eyeY, eyeZ,
                    data.getRotation().getX(), data.getRotation().getY(), engage);
            if (near == null) return; // nessuno in raggio, nessun giudizio
            id = (int) near[0];
            // Out of combat a snap counts only with a click and near[1] within NO_HIT_ANGLE.
            counts = clicked && near[1] <= NO_HIT_ANGLE;
        }
        double[] shown = view.displayCenter(id);
        // posizione mostrata sconosciuta o troppo sparsa: niente giudizio
        if (shown == null || shown[3] > setting("maxSpread", 1.0)) return;
        double[] dims = view.boxDims(id);
        if (dims == null) return;
        double half = dims[0] / 2.0;
        double minX = Math.min(shown[0], shown[4]) - half;
        double maxX = Math.max(shown[0], shown[4]) + half;
        double minY = Math.min(shown[1], shown[5]);
        double maxY = Math.max(shown[1], shown[5]) + dims[1];
        double minZ = Math.min(shown[2], shown[6]) - half;
        double maxZ = Math.max(shown[2], shown[6]) + half;
        double nx = clamp(eyeX, minX, maxX);
        double ny = clamp(eyeY, minY, maxY);
        double nz = clamp(eyeZ, minZ, maxZ);
        // distanza dal punto più vicino della hitbox
        double flat = Math.hypot(nx - eyeX, nz - eyeZ);
        double reach = Math.sqrt(flat * flat + (ny - eyeY) * (ny - eyeY));
        // The check uses horizontal distance only, so standing inside or above the box footprint
        // skips the tick.
        if (flat < setting("minDistance", 0.5)) return;
        // maxDistance applies only in combat; out of combat engageDistance already limits the
        // search.
        if (combat && reach > setting("maxDistance", 6.0)) return;
        runTicks++;
        Runnable judged = testJudged;
        if (judged != null) judged.run();
        // ogni giudizio scala il punteggio, scatto o no
        score = Math.max(0.0, score - 1.0 / Math.max(1.0, setting("decayTicks", 300)));
        if (score == 0.0) {
            runEvents = 0;
            runClicks = 0;
            runTicks = 0;
        }
        // low and high are the angular extent of the box's four corners around the centre bearing,
        // wrapped to -180..180.
        double centre = bearing((minX + maxX) / 2.0 - eyeX, (minZ + maxZ) / 2.0 - eyeZ);
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (int c = 0; c < 4; c++) {
            double off = MathUtil.wrapDegrees((float) (bearing(
                    ((c & 1) == 0 ? minX : maxX) - eyeX,
                    ((c & 2) == 0 ? minZ : maxZ) - eyeZ) - centre));
            low = Math.min(low, off);
            high = Math.max(high, off);
        }
        float yawEnd = data.getRotation().getX();    // lo sguardo ha già il nuovo yaw
        float yawStart = yawEnd - turn;
        double startOff = outside(MathUtil.wrapDegrees((float) (centre - yawStart)), low, high);
        double endOff = outside(MathUtil.wrapDegrees((float) (centre - yawEnd)), low, high);
        // Angle from the start yaw to the nearest point of the hitbox; the turn must cover
        // closeRatio of it.
        double toPoint = MathUtil.wrapDegrees((float) (bearing(nx - eyeX, nz - eyeZ) - yawStart));
        if (counts && snap(startOff, endOff, turn, before, toPoint, setting("minAngle", 4.0),
                setting("stillRatio", 0.1), setting("closeRatio", 0.7))) {
            score += 1.0;
            runEvents++;
            if (clicked) runClicks++;
            trace(Lang.t("&7stillsnap scatto ", "&7stillsnap snap ") + MathUtil.round(turn, 1)
                    + Lang.t(" da fuori ", " from outside ") + MathUtil.round(startOff, 1)
                    + Lang.t(" tick prima ", " tick before ") + MathUtil.round(before, 2)
                    + Lang.t(" punteggio ", " score ") + MathUtil.round(score, 2));
            // With buffer 4, roughly five snaps close together are needed before fail.
            if (score > setting("buffer", 4.0)) {
                String info = Lang.t("vista ferma, poi un solo tick fin dentro la hitbox: ",
                        "still view, then one tick all the way into the hitbox: ")
                        + runEvents + Lang.t(" volte in ", " times in ") + runTicks
                        + Lang.t(" tick (ultimo ", " ticks (last ")
                        + Math.round(Math.abs(turn)) + Lang.t(" gradi, ", " degrees, ")
                        + runClicks + Lang.t(" con un clic nel tick o in quello prima)",
                        " with a click in the tick or the one before)");
                score = 0.0; // dopo l'avviso la sessione riparte da zero
                runEvents = 0;
                runClicks = 0;
                runTicks = 0;
                fail(info);
            }
        }
    }

    /** La regola: lo yaw parte FUORI dalla hitbox, il tick prima era vista ferma, e il tick dello
     *  scatto lo porta dentro la hitbox. */
    public static boolean snap(double startOff, double endOff, double turn, double before,
                               double toPoint, double minAngle, double stillRatio, double closeRatio) {
        // For example, startOff 20, turn 18, endOff 0, before 1 and toPoint 22 pass: 1 <= 1.8 and
        // 18 >= 15.4.
        if (Math.abs(startOff) < minAngle) return false; // partenza troppo vicina alla hitbox
        if (turn * startOff <= 0.0) return false;        // la rotazione non va verso il bersaglio
        if (endOff != 0.0) return false;                 // a fine tick lo yaw non e dentro la hitbox
        return Math.abs(before) <= stillRatio * Math.abs(turn)     // vista ferma prima
                && Math.abs(turn) >= closeRatio * Math.abs(toPoint); // la corsa copre quasi tutto l'angolo
    }

    /** Distanza angolare dello yaw dal bordo della hitbox (0 se dentro). */
    private static double outside(double toCentre, double low, double high) {
        // The result is signed and says on which side of the box the yaw lies; snap needs the turn
        // to have the same sign.
        if (toCentre + low > 0.0) return toCentre + low;
        if (toCentre + high < 0.0) return toCentre + high;
        return 0.0;
    }

    /** Ciò che vale per i due lati: client agganciato al clock, pulito in quel tick. */
    private boolean judgeable() {
        // Serve un confine di tick affidabile: fine tick di un client moderno, o tick da
        // pacchetti agganciato al clock.
        boolean clock = (data.supportsTickEnd() && data.isModernClient())
                || (data.isPacketTickClient() && data.hasTickClock() && data.isTickViewSettled());
        if (!isEnabled() || !clock) return false;
        if (data.isBedrockClient()) return false;
        if (data.viewTurnedByServer() || data.isInVehicle() || data.isGliding()
                || data.isSpectator() || data.getCinematic().isCinematic()
                || data.getContext().riptiding) return false;
        // Outside combat this is true whenever engageDistance is positive.
        return data.isInCombat((long) setting("combatWindow", 3000))
                || setting("engageDistance", 6.0) > 0.0; // con l'engagement basta che esista un bersaglio
    }

    private void trace(String message) {
        data.debug(message);
        Consumer<String> sink = testTrace;
        if (sink != null) sink.accept(message);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Yaw in Minecraft's convention: 0 faces +Z and 90 faces -X.
     */
    private static double bearing(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }
}
