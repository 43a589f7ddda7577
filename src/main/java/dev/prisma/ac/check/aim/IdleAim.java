package dev.prisma.ac.check.aim;

import dev.prisma.ac.data.SensitivityResolver;

/**
 * Riconoscimento puro delle virate della vista fuori dal combattimento: raccoglie ogni virata
 * (mosse, percorso, assi, passi in griglia o fuori) e tiene un quantum di sessione fidato,
 * adottato, confermato o smentito dai passi delle virate stesse.
 */
public final class IdleAim {

    public static final int GAP = 3;            // tick fermi per chiudere una virata
    public static final double MIN_PATH = 1.0;  // un giro che muove meno e' rumore, non una virata

    public static final int SMALL = 0;
    public static final int SNAP = 1;
    public static final int HAND = 2;

    public static final int GRID_UNKNOWN = 0;   // niente quantum, o passo non giudicabile
    public static final int GRID_ON = 1;
    public static final int GRID_OFF = 2;

    public static final int AXIS_BOTH = 0;
    public static final int AXIS_YAW = 1;       // muove solo lo yaw
    public static final int AXIS_PITCH = 2;

    public static final double PITCH_CLAMP = 89.99;
    public static final double MIN_DELTA = 0.02;
    public static final double MAX_YAW = 360.0;

    /** Divisore del quantum per la griglia fine alternativa. */
    public static final double SPY_RESOLUTION = 8.0;

    /** Scarto relativo entro cui due quantum valgono come lo stesso. */
    public static final double SAME_QUANTUM = 0.001;

    private static final double MIN_UNCERTAINTY = 1e-06;

    // esito dell'ultima virata chiusa
    public int kind;
    public int axis;
    public int grid;
    public int moves;
    public double path;
    public double netYaw;
    public double netPitch;
    public int stepsOn;
    public int stepsOff;
    public long startTick;
    /** Il quantum fidato è cambiato in questo tick. */
    public boolean gridChanged;

    private long t;

    private boolean have;
    private float pYaw;
    private float pPitch;

    /** quantum di sessione fidato; NaN = nessuno. */
    private double tq = Double.NaN;
    private double tUnc;
    /** Il quantum fidato è stato smentito e scartato. */
    private boolean dropped;
    private double droppedQ;
    /** Dopo lo scarto si è visto un momento senza quantum. */
    private boolean sawUnlock;

    private boolean inTurn;
    private int still;
    private int curMoves;
    private double curPath;
    private double curYaw;
    private double curPitch;
    private boolean onlyYaw;
    private boolean onlyPitch;
    private int curOn;
    private int curOff;
    /** Quantum candidato, giudicato in parallelo sulla virata in corso; -1 = nessuno. */
    private double candQ = -1.0;
    private double candUnc;
    private int candOn;
    private int candOff;
    private long curStart;

    /**
     * Un tick di vista. Ritorna true se in questo tick si chiude una virata.
     */
    public boolean tick(float yaw, float pitch, double quantum, double uncertainty, boolean sensed) {
        // t advances even on ticks that are not sensed, so it counts every tick.
        t++;
        gridChanged = false;
        // The quantum is followed before the sensed check, so it keeps tracking the resolver while
        // the view is not sensed.
        adopt(quantum, uncertainty);
        if (!sensed) {
            // Losing the view abandons the current turn without a result. The next sensed tick
            // only sets a new baseline.
            have = false;
            inTurn = false;
            return false;
        }
        if (!have) {
            have = true;
            pYaw = yaw;
            pPitch = pitch;
            return false;
        }
        boolean ended = false;
        double dy = (double) yaw - pYaw;
        double dp = (double) pitch - pPitch;
        if (dy == 0.0 && dp == 0.0) {
            // A turn closes on the third still tick in a row, and that tick returns true.
            if (inTurn && ++still >= GAP) {
                finish();
                ended = true;
            }
        } else {
            if (!inTurn) begin();
            still = 0;
            curMoves++;
            curPath += Math.abs(dy) + Math.abs(dp);
            curYaw += dy;
            curPitch += dp;
            // One move with a pitch change clears onlyYaw until the next begin().
            onlyYaw &= dp == 0.0;
            onlyPitch &= dy == 0.0;
            int v = verdict(dy, dp, pYaw, yaw, pPitch, pitch, tq, tUnc);
            if (v == GRID_ON) curOn++;
            else if (v == GRID_OFF) curOff++;
            if (candQ > 0) {
                int c = verdict(dy, dp, pYaw, yaw, pPitch, pitch, candQ, candUnc);
                if (c == GRID_ON) candOn++;
                else if (c == GRID_OFF) candOff++;
            }
            // quantum fidato smentito: almeno due passi fuori griglia, più di quelli in griglia
            if (!Double.isNaN(tq) && curMoves >= 2 && curOff >= 2 && curOff > curOn) drop();
        }
        pYaw = yaw;
        pPitch = pitch;
        return ended;
    }

    /** La virata in corso ha già più mosse e un percorso non trascurabile. */
    public boolean handTurnRunning() {
        return inTurn && curMoves >= 2 && curPath >= MIN_PATH;
    }

    public void reset() {
        have = false;
        inTurn = false;
    }

    public long now() {
        return t;
    }

    public double trustedQuantum() {
        return tq;
    }

    private void begin() {
        inTurn = true;
        still = 0;
        curMoves = 0;
        curPath = 0;
        curYaw = 0;
        curPitch = 0;
        onlyYaw = true;
        onlyPitch = true;
        curOn = 0;
        curOff = 0;
        candOn = 0;
        candOff = 0;
        curStart = t;
    }

    private void finish() {
        inTurn = false;
        // A path under MIN_PATH is SMALL whatever the move count. One move with a path of 1 or
        // more is a SNAP.
        int kind = curPath < MIN_PATH ? SMALL : curMoves == 1 ? SNAP : HAND;
        int axis = onlyYaw ? AXIS_YAW : onlyPitch ? AXIS_PITCH : AXIS_BOTH;
        // A single off-grid step marks the whole turn off.
        int grid = curOff > 0 ? GRID_OFF : curOn > 0 ? GRID_ON : GRID_UNKNOWN;
        moves = curMoves;
        path = curPath;
        netYaw = curYaw;
        netPitch = curPitch;
        stepsOn = curOn;
        stepsOff = curOff;
        startTick = curStart;
        this.kind = kind;
        this.axis = axis;
        this.grid = grid;

        // solo una virata a mano tutta in griglia sul candidato lo rende fidato
        if (candQ > 0 && kind == HAND && candOn >= 2 && candOff == 0) {
            trust(candQ, candUnc);
        }
    }

    /** Segue il quantum riportato dal resolver, con un quantum diverso che resta candidato
     *  finché una virata non lo conferma. */
    private void adopt(double q, double uncertainty) {
        boolean live = q > 0;
        // Floor on the uncertainty: q 0.15 gives at least 1.5e-7.
        double unc = live ? Math.max(uncertainty, q * MIN_UNCERTAINTY) : 0;
        // After a drop, the same quantum returns only as a candidate until a moment without a
        // quantum is seen. A different quantum, or any quantum after that moment, is trusted at
        // once.
        if (dropped) {
            if (!live) {
                sawUnlock = true;
                candQ = -1.0;
            } else if (!sawUnlock && !(Math.abs(q - droppedQ) > SAME_QUANTUM * droppedQ)) {
                // lo stesso quantum appena smentito: solo candidato
                candQ = q;
                candUnc = unc;
            } else {
                trust(q, unc);
            }
            return;
        }
        if (!live) {
            candQ = -1.0;
            return;
        }
        if (Double.isNaN(tq)) {
            trust(q, unc);
        } else if (Math.abs(q - tq) > SAME_QUANTUM * tq) {
            candQ = q;
            candUnc = unc;
        } else {
            // Within the tolerance, the trusted value follows the new reading.
            tq = q;
            tUnc = unc;
            candQ = -1.0;
        }
    }

    private void trust(double q, double unc) {
        tq = q;
        tUnc = unc;
        dropped = false;
        sawUnlock = false;
        candQ = -1.0;
        curOn = 0;
        curOff = 0;
        gridChanged = true;
    }

    private void drop() {
        droppedQ = tq;
        tq = Double.NaN;
        dropped = true;
        sawUnlock = false;
        candQ = -1.0;
        gridChanged = true;
    }

    // ---------------------------------------------------------- il verdetto: puro, testabile

    /** Un passo di vista rispetto al quantum: in griglia, fuori griglia, o non giudicabile. */
    static int verdict(double dy, double dp, float fromYaw, float toYaw, float fromPitch, float toPitch,
                              double q, double unc) {
        // The negated test also sends a NaN quantum to unknown.
        if (!(q > 0)) return GRID_UNKNOWN;
        int verdict = 0;
        double ap = Math.abs(dp);
        // Steps that touch the pitch clamp are not judged.
        if (ap >= MIN_DELTA && Math.abs(fromPitch) < PITCH_CLAMP && Math.abs(toPitch) < PITCH_CLAMP) {
            verdict = axisVerdict(ap, Math.max(Math.abs(fromPitch), Math.abs(toPitch)), q, unc);
        }
        double ay = Math.abs(dy);
        if (ay >= MIN_DELTA && ay <= MAX_YAW) {
            int yaw = axisVerdict(ay, Math.max(Math.abs(fromYaw), Math.abs(toYaw)), q, unc);
            // An off-grid verdict on either axis wins over an on-grid one.
            if (verdict == GRID_OFF || yaw == GRID_OFF) verdict = GRID_OFF;
            else if (verdict == GRID_ON || yaw == GRID_ON) verdict = GRID_ON;
        }
        return verdict;
    }

    static int axisVerdict(double delta, double magnitude, double q, double unc) {
        // griglia fine: se nemmeno questa si distingue dal rumore, il passo non dice nulla
        double scoped = q / SPY_RESOLUTION;
        double scopedSlack = SensitivityResolver.fitSlack(delta, magnitude, scoped, unc / SPY_RESOLUTION);
        // Example: q 0.16 gives a fine grid of 0.02. A slack above 0.0025 leaves the step unknown.
        if (scoped < 8.0 * scopedSlack) return GRID_UNKNOWN;
        if (fits(delta, q, SensitivityResolver.fitSlack(delta, magnitude, q, unc))) return GRID_ON;
        // fuori dal quantum ma sulla griglia fine: non giudicabile
        if (fits(delta, scoped, scopedSlack)) return GRID_UNKNOWN;
        return GRID_OFF;
    }

    private static boolean fits(double delta, double q, double slack) {
        double abs = Math.abs(delta);
        // Nearest multiple. Delta 0.47 with q 0.15 gives k 3 and a residual of 0.02.
        long k = Math.round(abs / q);
        return Math.abs(abs - k * q) <= slack;
    }
}
