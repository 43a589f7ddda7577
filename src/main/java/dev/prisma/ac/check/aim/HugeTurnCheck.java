package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.function.Consumer;

/**
 * Aim.HugeTurn - gira la vista di moltissimi gradi in un solo tick durante il combattimento,
 * con due fini riconoscibili: andare avanti e indietro in due tick di fila, oppure saltare da
 * fuori fin dentro la hitbox dell'ultimo bersaglio colpito e restarci anche il tick dopo.
 */
public final class HugeTurnCheck extends Check {

    /**
     * Turns above half a circle are never counted as big, because isBig caps the turn at this
     * value.
     */
    private static final double HALF_TURN = 180.0;

    private final ClientEntityView view;

    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private double yawThisTick;
    private double yawBefore;
    private boolean beforeJudged;
    /** In attesa del tick dopo uno scatto sul bersaglio, per vedere se la vista ci resta. */
    private boolean landed;
    private double landedTurn;
    private double landedOff;
    private long lastTickMs;
    private int steady;

    private double score;

    // contatori per il rendiconto, non per il giudizio
    private int runBack;
    private int runOnto;
    private int runTicks;

    /** Seam di test: riceve ogni traccia. */
    public static volatile Consumer<String> testTrace;
    /** Seam di test: chiamato ad ogni giudizio (tutti i gate passati). */
    public static volatile Runnable testJudged;

    public HugeTurnCheck(PlayerData data, ClientEntityView view) {
        super(data, "Aim", "hugeturn");
        this.view = view;
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // Sums the unwrapped yaw change of every rotation in the tick. For example, +60 then +50
        // gives 110.
        yawThisTick += (double) update.getTo().getX() - (double) update.getFrom().getX();
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    // The eye is fixed at the first MOVE of the tick. Later moves in the same tick
                    // do not shift it.
                    eyeY = data.getLastY() + eyeHeight();
                    eyeZ = data.getLastZ();
                }
            }
            case TICK_END, PACKET_TICK -> {
                try {
                    // endTick runs before the reset in finally, so the judgement sees the full yaw
                    // sum of this tick.
                    endTick();
                    // A PACKET_TICK with value 0 drops the pending turn and landing. It also
                    // restarts the steady count, so judging waits for a full run of regular ticks
                    // again.
                    if (signal.getValue() == 0 && signal.getType() == PacketSignal.Type.PACKET_TICK) {
                        forget();
                        steady = 0;
                    }
                } finally {
                    // reset in finally: un'eccezione nel giudizio non deve riversare il giro del
                    // tick nel prossimo
                    moveSeen = false;
                    yawThisTick = 0.0;
                }
            }
        }
    }

    /** Altezza d'occhio, scalata dall'attributo di scala quando presente. */
    private double eyeHeight() {
        double scale = data.getContext().attrScale > 0 ? data.getContext().attrScale : 1.0;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    private void forget() {
        beforeJudged = false;
        landed = false;
    }

    private void endTick() {
        // Without a MOVE this tick, the eye falls back to the last known position.
        if (!moveSeen) {
            // solo giro: l'occhio è quello dell'ultimo pacchetto di posizione conosciuto
            eyeX = data.getLastX();
            eyeY = data.getLastY() + eyeHeight();
            eyeZ = data.getLastZ();
        }
        long now = Clock.millis();
        // On the first tick lastTickMs is 0, so the gap is huge and steady starts from 0.
        long gap = now - lastTickMs;
        lastTickMs = now;
        // si giudica solo dopo una serie di tick arrivati ad intervalli regolari
        steady = gap >= (long) setting("minGapMs", 20.0) && gap <= (long) setting("maxGapMs", 85.0) ? steady + 1 : 0;
        if (judgeable() && steady >= (int) setting("steadyTicks", 20.0)) judge(yawThisTick);
        else forget();
    }

    private void judge(double turn) {
        runTicks++;
        Runnable judged = testJudged;
        if (judged != null) judged.run();
        // Score decays by 1/decayTicks per judged tick, so 1200 judged ticks shed one point. The
        // max keeps a zero or negative setting from dividing by zero.
        score = Math.max(0.0, score - 1.0 / Math.max(1.0, setting("decayTicks", 1200)));
        // Once the score fully decays, the report counters restart, so they describe only the
        // current run.
        if (score == 0.0) { runBack = 0; runOnto = 0; runTicks = 0; }

        SensitivityResolver sens = data.getSensitivity();
        double big = threshold(setting("bigYaw", 90),
                setting("bigCounts", 600),
                sens.isLocked() ? sens.getQuantum() : -1.0);
        // The previous tick's state is read before it is overwritten. Landed is cleared, so a
        // landing counts only on the very next judged tick.
        double before = yawBefore;
        boolean hadBefore = beforeJudged;
        boolean wasLanded = landed;
        yawBefore = turn;
        beforeJudged = true;
        landed = false;

        double[] span = span(turn);
        String last = null;
        // il tick prima la vista è saltata sul bersaglio da fuori, e ora ci è rimasta
        if (wasLanded && span != null && span[1] == 0.0) {
            runOnto++;
            last = Math.round(Math.abs(landedTurn)) + Lang.t(" gradi in un tick da ", " degrees in one tick from ")
                    + Math.round(Math.abs(landedOff))
                    + Lang.t(" gradi fuori fin dentro la hitbox, e ci resta", " degrees outside into the hitbox, and it stays there");
        }
        // If both patterns hit in one tick, both counters rise, but the back-and-forth message
        // replaces the landing one.
        boolean back = hadBefore && thereAndBack(before, turn, big);
        if (back) {
            runBack++;
            last = Lang.t("girata e ritorno, ", "there and back, ") + Math.round(before)
                    + Lang.t(" e poi ", " and then ") + Math.round(turn)
                    + Lang.t(" gradi in due tick di fila", " degrees in two ticks in a row");
        }
        // A back-and-forth tick never arms a new landing.
        if (!back && span != null && span[2] <= setting("maxDistance", 6.0)) {
            // lo scatto sul bersaglio si conferma solo al tick dopo
            if (ontoTarget(span[0], span[1], turn, big, setting("offMin", 45.0))) {
                landed = true;
                landedTurn = turn;
                landedOff = span[0];
            }
        }
        // Only a hit adds to the score. With buffer 1.0 a second hit gives about 1.999 and fails.
        if (last == null) return;

        score += 1.0;
        trace("&7hugeturn " + last + Lang.t(" punteggio ", " score ") + MathUtil.round(score, 2));
        if (score > setting("buffer", 1.0)) {
            String info = Lang.t("giri enormi in un tick in combattimento: ", "huge one-tick turns in combat: ") + runBack + Lang.t(" girate e ritorno, ", " there and back, ")
                    + runOnto + Lang.t(" scatti sul bersaglio in ", " snaps onto the target in ") + runTicks
                    + Lang.t(" tick (ultimo: ", " ticks (last: ") + last + ")";
            score = 0.0; runBack = 0; runOnto = 0; runTicks = 0;
            fail(info);
        }
    }

    /** {fuori all'inizio, fuori alla fine, distanza} rispetto all'ultimo bersaglio colpito, o null. */
    private double[] span(double turn) {
        // Returns null when the view is not acking or the shown position is missing or spread out.
        // It also returns null when the box is unknown or the eye is closer than minDistance.
        if (!view.isAcking()) return null;
        int id = data.getLastAttackedEntityId();
        double[] d = view.displayCenter(id);
        if (d == null || d[3] > setting("maxSpread", 1.0)) return null; // nessuna posizione mostrata affidabile
        double[] bd = view.boxDims(id);
        if (bd == null) return null;
        double hw = bd[0] / 2.0;
        // The box spans both shown positions, widened by half the width. Vertically it runs from
        // the lower foot up to the higher foot plus the height.
        double minX = Math.min(d[0], d[4]) - hw, maxX = Math.max(d[0], d[4]) + hw;
        double minY = Math.min(d[1], d[5]), maxY = Math.max(d[1], d[5]) + bd[1];
        double minZ = Math.min(d[2], d[6]) - hw, maxZ = Math.max(d[2], d[6]) + hw;
        // punto della hitbox più vicino all'occhio
        double cx = clamp(eyeX, minX, maxX);
        double cy = clamp(eyeY, minY, maxY);
        double cz = clamp(eyeZ, minZ, maxZ);
        double dx = cx - eyeX, dz = cz - eyeZ;
        double flat = Math.hypot(dx, dz);
        if (flat < setting("minDistance", 0.5)) return null; // dentro o addosso: angoli degeneri
        // Corner bearings are taken relative to the centre bearing, so lo and hi bound the box's
        // angular sector around it.
        double centre = bearing((minX + maxX) / 2.0 - eyeX, (minZ + maxZ) / 2.0 - eyeZ);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int c = 0; c < 4; c++) {
            double y = wrap(bearing(((c & 1) == 0 ? minX : maxX) - eyeX,
                    ((c & 2) == 0 ? minZ : maxZ) - eyeZ) - centre);
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        double yawEnd = data.getRotation().getX();
        // Yaw at the start of the tick, rebuilt from the end yaw and the summed turn.
        double yawStart = yawEnd - turn;
        return new double[]{
                outside(wrap(centre - yawStart), lo, hi),
                outside(wrap(centre - yawEnd), lo, hi),
                Math.sqrt(flat * flat + (cy - eyeY) * (cy - eyeY))};
    }

    // ---------------------------------------------------------- pure geometry (tested)

    /** Soglia di una girata grande, in gradi: il massimo tra i gradi fissi e i conteggi di mouse
     *  moltiplicati per il quantum, quando il quantum è noto. */
    public static double threshold(double bigYaw, double bigCounts, double quantum) {
        // Example: bigYaw 90 and bigCounts 600 with quantum 0.2 gives max(90, 120) = 120. Quantum
        // -1 or bigCounts 0 leaves 90.
        return quantum > 0 && bigCounts > 0 ? Math.max(bigYaw, bigCounts * quantum) : bigYaw;
    }

    /** Avanti e indietro: due giri grandi in tick adiacenti, di segno opposto. */
    public static boolean thereAndBack(double before, double turn, double big) {
        // The product is negative only for opposite signs, so a zero turn never counts.
        return isBig(before, big) && isBig(turn, big) && before * turn < 0.0;
    }

    /** Scatto sul bersaglio: giro grande, partito almeno offMin gradi fuori e finito dentro. */
    public static boolean ontoTarget(double startOff, double endOff, double turn, double big, double offMin) {
        return isBig(turn, big) && Math.abs(startOff) >= offMin && endOff == 0.0;
    }

    private static boolean isBig(double turn, double big) {
        double a = Math.abs(turn);
        return a >= big && a <= HALF_TURN;
    }

    /** di quanto un angolo (già riferito al centro) resta fuori dal settore [lo,hi], con segno. */
    private static double outside(double off, double lo, double hi) {
        // off is centre minus yaw. The result is positive past lo and negative past hi. Example:
        // lo -10, hi 10, off 30 gives 20.
        if (off + lo > 0) return off + lo;
        if (off + hi < 0) return off + hi;
        return 0.0;
    }

    // ---------------------------------------------------------- gate

    private boolean judgeable() {
        // A tick end from a modern client is required, or a settled packet tick clock.
        boolean clock = (data.supportsTickEnd() && data.isModernClient())
                || (data.isPacketTickClient() && data.hasTickClock() && data.isTickViewSettled());
        if (!isEnabled() || !clock || data.isBedrockClient()) return false;
        if (data.viewTurnedByServer() || data.isInVehicle() || data.isGliding()
                || data.isSpectator() || data.getCinematic().isCinematic()
                || data.getContext().riptiding) return false;
        return data.isInCombat((long) setting("combatWindow", 3000.0));
    }

    private void trace(String line) {
        data.debug(line);
        Consumer<String> sink = testTrace;
        if (sink != null) sink.accept(line);
    }

    // ---------------------------------------------------------- math

    /** Wrap nel dominio [-180, 180). */
    private static double wrap(double d) {
        // Java % keeps the sign of the dividend. So wrap(190) = -170, wrap(-190) = 170 and
        // wrap(180) = -180.
        double w = d % 360.0;
        if (w >= 180.0) w -= 360.0;
        else if (w < -180.0) w += 360.0;
        return w;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Gradi legacy del vettore (dx,dz): 0 = +Z, 90 = -X. */
    private static double bearing(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }
}
