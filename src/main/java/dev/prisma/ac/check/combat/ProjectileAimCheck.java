/*
 * Judges projectile shots from bows, crossbows, tridents and thrown items by checking whether the
 * player's rotation matches a ballistic aim that leads a target's recent motion. Use and release
 * signals decide when a shot counts, and fill records the launch point and the shooter's motion.
 * judgeShot then picks a target, scores 420 aim variants per shot through solveAim and lowArc, and
 * adds shots at moving targets to a window. Signal A flags when the variant chosen on one window
 * still fits the next window with a small median error; signal B counts shots aimed at a target's
 * new direction just after it turns. The scratch arrays px/py/pz, state and sol are overwritten by
 * every solve, so the calls must run one at a time.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class ProjectileAimCheck extends Check {

    /**
     * Kind codes from kindOf; 0 means nothing judgeable is held. KIND_THROWN and KIND_PEARL are
     * declared further down, and pearls are judged as KIND_THROWN.
     */
    private static final int BOW = 1;
    private static final int CROSSBOW = 2;
    private static final int TRIDENT = 3;

    /**
     * HISTORY is the number of ages per position track. An age-0 variant with the widest lead span
     * (5) reads age 5, and judgeFlip at age 1 reads age 7, so eight slots are enough.
     */
    private static final int HISTORY = 8;
    private static final int AGES = 3;
    private static final int LEADS = 7;
    private static final double[] HEIGHTS = {0.1, 0.3, 0.5, 0.7, 0.9};

    // ages * leads * shooter * order * heights
    public static final int VARIANTS = 84 * HEIGHTS.length;

    private static final int MAX_CANDIDATES = 3;

    private final ClientEntityView view;
    private long lastUseItemSeen;
    private int usingKind;
    private long useStartTick;
    private long useStartMs;
    private boolean crossbowLoaded;

    /**
     * -2^62 places the last throw far in the past, so the first pearl passes the 1000 ms gap and
     * the first shot passes the 300 ms slot gap, while now minus this value still fits in a long.
     */
    private long lastPearlMs = -4611686018427387904L;

    private long lastSlotChangeMs = -4611686018427387904L;

    /**
     * Positions at the last two tick ends, with [0] the newest; fill takes their difference as the
     * shooter's per-tick velocity. ends counts up to 2, so fill knows when both slots are valid.
     */
    private final double[] endX = new double[2];
    private final double[] endY = new double[2];
    private final double[] endZ = new double[2];
    private int ends;

    /**
     * A shot waiting for the next tick end, so that it is judged with the rotation as it stands
     * then.
     */
    private boolean pending;
    private final Shot pendingShot = new Shot();
    private final Shot shot = new Shot();

    /**
     * One row per windowed shot and one column per variant, holding that shot's bestErr. It is
     * resized when the "shots" setting changes.
     */
    private double[][] window = new double[8][VARIANTS];
    private int windowShots;

    /**
     * Variant picked from the previous full window, or -1 before any window has completed.
     */
    private int chosen = -1;

    private int flipShots;
    private int flipHits;

    /**
     * Buffers for signal 0 (A) and signal 1 (B), raised by suspicious and lowered by clean.
     */
    private final double[] score = new double[2];

    /**
     * Two position tracks of HISTORY ages each, indexed base + age with base 0 or HISTORY;
     * positions fills both.
     */
    private final double[] px = new double[2 * HISTORY];
    private final double[] py = new double[2 * HISTORY];
    private final double[] pz = new double[2 * HISTORY];

    private final double[] err = new double[VARIANTS];
    private final double[] bestErr = new double[VARIANTS];

    private static final double DRAG = 0.99;
    private static final double LN_DRAG = Math.log(DRAG);
    private static final double SCAN_STEP = Math.toRadians(2.0);
    private static final double MAX_THETA = Math.toRadians(80.0);

    /**
     * Output of solveAim as [yaw, pitch] in degrees.
     */
    private final double[] sol = new double[2];

    /**
     * Warm start shared by consecutive solves as [launch angle in radians, flight ticks]; a NaN
     * angle means no guess.
     */
    private final double[] state = new double[2];

    /**
     * Optional sinks used by trace and judgeShot; each is read once into a local so it cannot
     * change between the null check and the call.
     */
    public static volatile Consumer<String> testTrace;

    public static volatile Consumer<double[]> testShots;

    public ProjectileAimCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "projectileaim");
        this.view = view;
    }

    /**
     * Launch point (eye position) and the shooter's per-tick motion for a single shot.
     */
    private static final class Shot {
        int kind;
        double x, y, z;
        double ux, uy, uz;

        void copy(Shot o) {
            kind = o.kind;
            x = o.x;
            y = o.y;
            z = o.z;
            ux = o.ux;
            uy = o.uy;
            uz = o.uz;
        }
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        // Tick-end signals both flush a deferred shot and shift the position history. The shot is
        // judged first, so it still uses the motion fill captured earlier.
        switch (signal.getType()) {
            case USE -> onUse();
            case RELEASE_USE -> onRelease();
            // Switching slots cancels a charging or loaded weapon and any deferred shot. The time
            // is kept so that fill skips shots for 300 ms.
            case SLOT_CHANGE -> {
                usingKind = 0;
                crossbowLoaded = false;
                pending = false;
                lastSlotChangeMs = Clock.millis();
            }
            case TICK_END, PACKET_TICK, LEGACY_TICK -> {

                // A deferred shot is judged with the rotation at this tick end, not the rotation
                // at the moment of use.
                if (pending) {
                    pending = false;
                    judgeShot(pendingShot, data.getRotation().getX(), data.getRotation().getY());
                }
                endX[1] = endX[0];
                endY[1] = endY[0];
                endZ[1] = endZ[0];
                endX[0] = data.getLastX();
                endY[0] = data.getLastY();
                endZ[0] = data.getLastZ();
                if (ends < 2) {
                    ends++;
                }
            }
            default -> {
            }
        }
    }

    private void onUse() {
        long at = data.getLastUseItemAt();
        // The same use timestamp arriving again is ignored, so one item use is counted only once.
        if (at == lastUseItemSeen) {
            return;
        }
        lastUseItemSeen = at;
        long now = Clock.millis();

        int kind = kindOf(data.getContext().heldItemType);
        switch (kind) {
            case BOW, TRIDENT -> startUse(kind, now);
            // A loaded crossbow fires on this use and clears the loaded flag; an unloaded one
            // starts charging instead.
            case CROSSBOW -> {
                if (crossbowLoaded) {
                    crossbowLoaded = false;
                    usingKind = 0;
                    shotAtUse(CROSSBOW, now);
                } else {
                    startUse(kind, now);
                }
            }
            case KIND_THROWN -> shotAtUse(KIND_THROWN, now);
            // Pearls are limited to one judged throw per 1000 ms and are then judged with
            // thrown-item speed and gravity.
            case KIND_PEARL -> {

                if (now - lastPearlMs < 1000L) {
                    return;
                }
                lastPearlMs = now;
                shotAtUse(KIND_THROWN, now);
            }
            default -> usingKind = 0;
        }
    }

    private void startUse(int kind, long now) {
        usingKind = kind;
        useStartTick = data.getClientTick();
        useStartMs = now;
    }

    private void onRelease() {
        // usingKind is cleared before the checks, so a release is counted once, and nothing counts
        // if the player switched to another item kind while charging.
        int kind = usingKind;
        usingKind = 0;
        if (kind == 0 || !kindStillHeld(kind)) {
            return;
        }
        long ticks = data.getClientTick() - useStartTick;
        long ms = Clock.millis() - useStartMs;
        switch (kind) {
            case BOW -> {

                // Only fully drawn bows are judged, because speedOf assumes 3.0. Clients that are
                // modern and support tick end are timed in ticks (21). Others need 1150 ms, and
                // packet-tick clients also need 22 ticks.
                boolean full = data.supportsTickEnd() && data.isModernClient()
                        ? ticks >= 21 : ms >= 1150 && (!data.isPacketTickClient() || ticks >= 22);
                if (full) {
                    shotNow(BOW);
                }
            }
            case TRIDENT -> {
                // The trident needs 10 ticks, or 550 ms when the client has no tick-end signal.
                // The && binds before ||, so the time fallback applies only to those clients.
                if (ticks >= 10 || !data.supportsTickEnd() && ms >= 550) {
                    shotNow(TRIDENT);
                }
            }
            case CROSSBOW -> {
                // A long enough crossbow charge only marks it loaded; the shot is judged on the
                // next use.
                if (ticks >= 25 || !data.supportsTickEnd() && ms >= 1300) {
                    crossbowLoaded = true;
                }

            }
            default -> {
            }
        }
    }

    private boolean kindStillHeld(int kind) {
        return kindOf(data.getContext().heldItemType) == kind;
    }

    private void shotAtUse(int kind, long now) {
        if (!fill(shot, kind)) {
            return;
        }

        // Clients with a non-negative protocol below 767 are judged right away; every other value,
        // negative ones included, is deferred to the next tick end.
        int protocol = data.getClientProtocol();
        if (protocol >= 0 && protocol < 767) {
            judgeShot(shot, data.getRotation().getX(), data.getRotation().getY());
        } else {
            pendingShot.copy(shot);
            pending = true;
        }
    }

    private void shotNow(int kind) {
        if (!fill(shot, kind)) {
            return;
        }
        judgeShot(shot, data.getRotation().getX(), data.getRotation().getY());
    }

    /**
     * Returns false when the shot must not be judged. Otherwise it writes the launch point and
     * shooter motion into s.
     */
    private boolean fill(Shot s, int kind) {
        if (!judgeable()) {
            return false;
        }
        long now = Clock.millis();

        long changed = data.getContext().heldItemChangedAt;
        // Within 300 ms of a held-item change or a slot change, the shot is skipped.
        if (now - changed < 300 || now - lastSlotChangeMs < 300) {
            return false;
        }
        s.kind = kind;
        s.x = data.getLastX();

        // The launch height is eye height minus 0.1 above the player's last y.
        s.y = data.getLastY() + eyeHeight() - 0.1;
        s.z = data.getLastZ();

        if (ends >= 2) {
            s.ux = endX[0] - endX[1];
            // On the ground, vertical motion is taken as zero, so step-ups do not count as shooter
            // motion.
            s.uy = data.isOnGround() ? 0.0 : endY[0] - endY[1];
            s.uz = endZ[0] - endZ[1];

            // A jump larger than 1.5 blocks in any axis between two tick ends discards the whole
            // motion vector and leaves a still shooter.
            if (Math.abs(s.ux) > 1.5 || Math.abs(s.uy) > 1.5 || Math.abs(s.uz) > 1.5) {
                s.ux = 0.0;
                s.uy = 0.0;
                s.uz = 0.0;
            }
        } else {
            s.ux = 0.0;
            s.uy = 0.0;
            s.uz = 0.0;
        }
        return true;
    }

    private boolean judgeable() {
        if (!isEnabled() || data.isBedrockClient() || !view.isAcking()) {
            return false;
        }

        return !data.viewTurnedByServer() && !data.isInVehicle() && !data.isGliding()
                && !data.isSpectator() && !data.getContext().riptiding;
    }

    private double eyeHeight() {
        // A non-positive scale attribute falls back to 1. For example, sneaking at scale 0.5 gives
        // 1.27 × 0.5 = 0.635.
        double scale = data.getContext().attrScale > 0.0 ? data.getContext().attrScale : 1.0;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    private static int kindOf(String item) {
        if (item == null) {
            return 0;
        }
        return switch (item) {
            case "BOW" -> BOW;
            case "CROSSBOW" -> CROSSBOW;
            case "TRIDENT" -> TRIDENT;
            case "SNOWBALL", "EGG", "BLUE_EGG", "BROWN_EGG" -> KIND_THROWN;
            case "ENDER_PEARL" -> KIND_PEARL;
            default -> 0;
        };
    }

    private static double speedOf(int kind) {
        return switch (kind) {
            case BOW -> 3.0;
            case CROSSBOW -> 3.15;
            case TRIDENT -> 2.5;
            // The default value of 1.5 covers KIND_THROWN, which is also how pearls are judged.
            default -> 1.5;
        };
    }

    private static double gravityOf(int kind) {
        return kind == KIND_THROWN ? 0.03 : 0.05;
    }

    private static final int KIND_THROWN = 4;
    private static final int KIND_PEARL = 5;

    private void judgeShot(Shot s, float yaw, float pitch) {
        // Near-vertical pitch is skipped, since yaw carries almost no aim there.
        if (Math.abs(pitch) > 85.0F) {
            return;
        }
        double maxDistance = s.kind == KIND_THROWN ? setting("maxThrownDistance", 50.0) : setting("maxDistance", 80.0);
        double minDistance = setting("minDistance", 15.0);
        double v = speedOf(s.kind);
        double g = gravityOf(s.kind);
        double cosPitch = Math.cos(Math.toRadians(pitch));
        int self = data.getEntityId();
        // Thrown items are solved with drag applied before gravity (order flag set); other kinds
        // are solved the other way round.
        boolean gravityFirst = s.kind == KIND_THROWN;

        double[] st = state;

        int[] ids = new int[MAX_CANDIDATES];
        double[] quick = new double[MAX_CANDIDATES];
        double[] heights = new double[MAX_CANDIDATES];
        int found = 0;

        // First pass: entities in range and within 25° of yaw get a quick no-lead solve at half of
        // dims[1] above the shown y. The angular gap scales yaw by cos pitch, and gaps above 16°
        // are dropped.
        for (int id : view.ids()) {
            if (id == self) {
                continue;
            }
            double[] shown = view.displayCenter(id);
            double[] dims = shown == null ? null : view.boxDims(id);

            if (dims == null) {
                continue;
            }
            double dx = shown[0] - s.x;
            double dz = shown[2] - s.z;

            double distance = Math.hypot(dx, dz);
            if (distance < minDistance || distance > maxDistance) {
                continue;
            }

            if (Math.abs(wrap(bearing(dx, dz) - yaw)) > 25.0) {
                continue;
            }

            px[0] = shown[0];
            py[0] = shown[1];
            pz[0] = shown[2];
            st[0] = Double.NaN;
            st[1] = 0.0;
            if (!solveAim(s, v, g, 0, 0, 0, 0, 0, 0.5 * dims[1], false, gravityFirst, st)) {
                continue;
            }
            double gap = Math.hypot(wrap(yaw - sol[0]) * cosPitch, pitch - sol[1]);
            if (gap > 16.0) {
                continue;
            }

            // Insertion into the three best gaps, kept sorted. For example, with quick = [2, 5, 9]
            // and gap 4, at stops at 1, 9 drops off and the list becomes [2, 4, 5]. An at of 3
            // means the list is full and the gap is worse than all three.
            int at = found;
            while (at > 0 && quick[at - 1] > gap) {
                at--;
            }
            if (at >= MAX_CANDIDATES) {

                continue;
            }
            for (int k = Math.min(found, MAX_CANDIDATES - 1); k > at; k--) {
                ids[k] = ids[k - 1];
                quick[k] = quick[k - 1];
                heights[k] = heights[k - 1];
            }
            ids[at] = id;
            quick[at] = gap;
            heights[at] = dims[1];
            if (found < MAX_CANDIDATES) {
                found++;
            }
        }
        if (found == 0) {
            return;
        }

        int bestId = Integer.MIN_VALUE;
        double best = Double.MAX_VALUE;
        double second = Double.MAX_VALUE;
        double bestHeight = 0.0;
        double bestDistance = 0.0;

        // Second pass: each candidate gets the full variant scan, and its smallest error ranks it.
        // bestErr keeps the winner's 420 errors.
        for (int k = 0; k < found; k++) {
            int id = ids[k];
            if (!positions(id)) {

                continue;
            }
            computeErrors(s, v, g, heights[k], yaw, pitch, cosPitch, err);
            double min = Double.MAX_VALUE;
            for (double e : err) {
                min = Math.min(min, e);
            }
            if (min < best) {
                second = best;
                best = min;
                bestId = id;
                bestHeight = heights[k];
                bestDistance = Math.hypot(px[0] - s.x, pz[0] - s.z);
                System.arraycopy(err, 0, bestErr, 0, VARIANTS);
            } else if (min < second) {
                second = min;
            }
        }
        if (bestId == Integer.MIN_VALUE || best > setting("maxShotError", 6.0)) {

            return;
        }
        // The shot is dropped when the runner-up is not clearly worse. For example, best 1.0 gives
        // a threshold of max(2, 3) = 3, so a second of 2.5 rejects the shot. A lone candidate
        // leaves second at MAX_VALUE and passes.
        if (second < Math.max(setting("ambiguity", 2.0), best * 3.0)) {

            return;
        }
        // The history is reloaded for the winner because later candidates overwrote px/py/pz
        // during the second pass.
        if (!positions(bestId)) {
            return;
        }

        // lead is the angle between the no-lead aim and the aim using the 3-tick velocity at ages
        // 0–3. change compares that aim with the one using the velocity at ages 4–7. st is not
        // reset between these solves, so each one warm-starts from the previous one.
        double lead = 0.0;
        double change = 0.0;
        st[0] = Double.NaN;
        st[1] = 0.0;
        if (solveAim(s, v, g, 0, 0, 0, 0, 0, 0.5 * bestHeight, false, gravityFirst, st)) {
            double noneYaw = sol[0];
            double nonePitch = sol[1];
            double cos = Math.cos(Math.toRadians(nonePitch));
            if (solveAim(s, v, g, 0, 0, (px[0] - px[3]) / 3, (py[0] - py[3]) / 3, (pz[0] - pz[3]) / 3,
                    0.5 * bestHeight, false, gravityFirst, st)) {
                lead = Math.hypot(wrap(noneYaw - sol[0]) * cos, nonePitch - sol[1]);
                double nowYaw = sol[0];
                double nowPitch = sol[1];
                if (solveAim(s, v, g, 0, 0, (px[4] - px[7]) / 3, (py[4] - py[7]) / 3, (pz[4] - pz[7]) / 3,
                        0.5 * bestHeight, false, gravityFirst, st)) {
                    change = Math.hypot(wrap(nowYaw - sol[0]) * cos, nowPitch - sol[1]);
                }
            }
        }

        // Only shots where leading matters and the target's motion changed count as moving. Only
        // those reach the window.
        boolean moving = lead >= setting("minLead", 1.5) && change >= setting("minChange", 1.0);

        // The best errors with and without lead are computed only for the testShots record.
        double withLead = Double.MAX_VALUE;
        double withoutLead = Double.MAX_VALUE;
        for (int i = 0; i < VARIANTS; i++) {
            if (leadOf(i) == 0) {
                withoutLead = Math.min(withoutLead, bestErr[i]);
            } else {
                withLead = Math.min(withLead, bestErr[i]);
            }
        }

        int flip = judgeFlip(s, v, g, bestHeight, yaw);

        Consumer<double[]> shots = testShots;
        if (shots != null) {
            shots.accept(new double[] {
                    s.kind, bestDistance, lead, withLead, withoutLead,
                    moving ? 1.0 : 0.0, flip >= 0 ? 1.0 : 0.0, flip > 0 ? 1.0 : 0.0, change
            });
        }
        if (moving) {
            addToWindow();
        }
    }

    /**
     * Loads both tracks for an entity: age 0 from the displayed centre (entries 0–2 and 4–6) and
     * ages 1–7 from pairs of stale boxes. Fails unless there are 14 boxes and every age 1–7 is
     * present with matching ages in both boxes of its pair.
     */
    private boolean positions(int id) {
        double[] shown = view.displayCenter(id);
        if (shown == null) {
            return false;
        }
        px[0] = shown[0];
        py[0] = shown[1];
        pz[0] = shown[2];
        px[HISTORY] = shown[4];
        py[HISTORY] = shown[5];
        pz[HISTORY] = shown[6];

        List<double[]> boxes = view.staleBoxes(id, 1, HISTORY - 1);
        if (boxes.size() < 2 * (HISTORY - 1)) {
            return false;
        }

        boolean[] have = new boolean[HISTORY];
        for (int k = 0; k + 1 < boxes.size(); k += 2) {
            double[] l = boxes.get(k);
            double[] e = boxes.get(k + 1);
            int age = (int) l[0];

            if (age < 1 || age > HISTORY - 1 || (int) e[0] != age) {
                continue;
            }
            // x and z are midpoints of box entries 1/4 and 3/6; y is entry 2.
            px[HISTORY + age] = (l[1] + l[4]) / 2.0;
            py[HISTORY + age] = l[2];
            pz[HISTORY + age] = (l[3] + l[6]) / 2.0;
            px[age] = (e[1] + e[4]) / 2.0;
            py[age] = e[2];
            pz[age] = (e[3] + e[6]) / 2.0;
            have[age] = true;
        }
        for (int age = 1; age < HISTORY; age++) {
            if (!have[age]) {
                return false;
            }
        }
        return true;
    }

    private static int index(int age, int lead, int shooter, int order, int height) {
        // For example, index(1, 3, 0, 1, 2) = ((((1·7+3)·2+0)·2+1)·5)+2 = 207, and leadOf(207) =
        // 207/20 % 7 = 3.
        return (((age * LEADS + lead) * 2 + shooter) * 2 + order) * HEIGHTS.length + height;
    }

    private static int leadOf(int index) {
        return (index / (HEIGHTS.length * 4)) % LEADS;
    }

    private void computeErrors(Shot s, double v, double g, double boxHeight, float yaw, float pitch,
                               double cosPitch, double[] out) {
        // Both tracks write the same index, so each slot ends up with the smaller error of the two
        // tracks; slots that never solve stay at MAX_VALUE.
        Arrays.fill(out, Double.MAX_VALUE);

        boolean still = s.ux == 0.0 && s.uy == 0.0 && s.uz == 0.0;

        double[] st = state;
        st[0] = Double.NaN;
        st[1] = 0.0;
        for (int c = 0; c < 2; c++) {
            int base = c == 0 ? 0 : HISTORY;
            for (int a = 0; a < AGES; a++) {
                for (int l = 0; l < LEADS; l++) {
                    // Lead codes 1–2 use a 1-tick velocity, 3–4 a 3-tick average and 5–6 a 5-tick
                    // average. Even codes also lead vertically, which matches the "3D" names. The
                    // velocity runs from age a back to age a + span.
                    int span = l == 0 ? 0 : l <= 2 ? 1 : l <= 4 ? 3 : 5;
                    double vx = 0.0;
                    double vy = 0.0;
                    double vz = 0.0;
                    if (span > 0) {
                        vx = (px[base + a] - px[base + a + span]) / span;
                        vz = (pz[base + a] - pz[base + a + span]) / span;
                        if (l % 2 == 0) {
                            vy = (py[base + a] - py[base + a + span]) / span;
                        }
                    }
                    // A still shooter makes the shooter flag irrelevant, so only sh = 0 is solved
                    // and is then copied into the sh = 1 slots.
                    for (int sh = 0; sh < (still ? 1 : 2); sh++) {
                        for (int o = 0; o < 2; o++) {
                            for (int h = 0; h < HEIGHTS.length; h++) {
                                if (!solveAim(s, v, g, base, a, vx, vy, vz,
                                        HEIGHTS[h] * boxHeight, sh == 1, o == 1, st)) {
                                    // After a failed solve the angle guess is cleared, so the next
                                    // lowArc does not bracket around a stale value.
                                    st[0] = Double.NaN;
                                    continue;
                                }
                                double e = Math.hypot(wrap(yaw - sol[0]) * cosPitch, pitch - sol[1]);
                                int i = index(a, l, sh, o, h);
                                if (e < out[i]) {
                                    out[i] = e;
                                }
                            }
                        }
                    }

                    if (still) {
                        for (int o = 0; o < 2; o++) {
                            for (int h = 0; h < HEIGHTS.length; h++) {
                                out[index(a, l, 1, o, h)] = out[index(a, l, 0, o, h)];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds yaw and pitch for a target at age `age` of track `base`, raised by lift. When the
     * target moves, or the shooter flag applies to a moving shooter, it repeats up to 6 times:
     * flight time t moves the target by its velocity times t and moves the shooter's inherited
     * motion back by its drag-decayed reach. It stops when t changes by less than 0.02 ticks.
     */
    private boolean solveAim(Shot s, double v, double g, int base, int age,
                             double vx, double vy, double vz, double lift, boolean shooter,
                             boolean gravityFirst, double[] st) {
        double tx = px[base + age] - s.x;
        double ty = py[base + age] + lift - s.y;
        double tz = pz[base + age] - s.z;
        boolean moves = shooter && (s.ux != 0.0 || s.uy != 0.0 || s.uz != 0.0);
        boolean iterate = moves || vx != 0.0 || vy != 0.0 || vz != 0.0;

        double t = iterate && st[1] > 0.0 ? st[1] : 0.0;
        double dx = tx;
        double dy = ty;
        double dz = tz;
        for (int it = 0; it < 6; it++) {
            if (t > 0.0) {
                // The reach is the sum of DRAG^k over t ticks, times DRAG when drag comes first.
                // For example, t = 10 gives (1 − 0.99^10)/0.01 ≈ 9.56.
                double reach = moves
                        ? (gravityFirst ? DRAG : 1.0) * (1.0 - Math.pow(DRAG, t)) / (1.0 - DRAG)
                        : 0.0;
                dx = tx + vx * t - s.ux * reach;
                dy = ty + vy * t - (moves ? s.uy * reach : 0.0);
                dz = tz + vz * t - s.uz * reach;
            }
            double d = Math.hypot(dx, dz);
            // Targets closer than 1 block horizontally, and unreachable ones, fail.
            if (d < 1.0 || !lowArc(d, dy, v, g, gravityFirst, st)) {
                return false;
            }
            if (!iterate || Math.abs(st[1] - t) < 0.02) {
                break;
            }
            t = st[1];
        }
        sol[0] = bearing(dx, dz);
        // The sign is flipped, so an upward launch angle gives a negative pitch.
        sol[1] = -Math.toDegrees(st[0]);
        return true;
    }

    /**
     * Finds the lowest launch angle θ above the line of sight where height() is zero and stores θ
     * with its flight ticks in st. At θ = line, d·tanθ equals h, so the residual is −g·fall ≤ 0,
     * and the root lies above it.
     */
    private static boolean lowArc(double d, double h, double v, double g,
                                  boolean gravityFirst, double[] st) {
        double line = Math.atan2(h, d);

        double lo = Double.NaN;
        double hi = 0.0;
        double flo = 0.0;
        double fhi = 0.0;
        double guess = st[0];

        if (!Double.isNaN(guess)) {
            // The code tries a bracket around the previous angle with half-widths 0.004, 0.012 and
            // 0.036 rad; the next width, 0.108, ends the loop.
            for (double w = 0.004; w < 0.05; w *= 3.0) {
                double a = Math.max(line, guess - w);
                double b = guess + w;
                double fa = height(a, d, h, v, g, gravityFirst);
                double fb = height(b, d, h, v, g, gravityFirst);
                if (fa < 0.0 && fb > 0.0) {
                    lo = a;
                    hi = b;
                    flo = fa;
                    fhi = fb;
                    break;
                }
            }
        }

        // Without a bracket, it scans upward in 2° steps from the line angle to 80°. The first
        // step with a positive residual brackets the lowest root. A NaN residual means the range
        // runs beyond the drag limit and fails.
        if (Double.isNaN(lo)) {
            double a = line;
            double fa = height(a, d, h, v, g, gravityFirst);
            if (Double.isNaN(fa)) {
                return false;
            }
            while (true) {
                double b = a + SCAN_STEP;
                if (b > MAX_THETA) {
                    return false;
                }
                double fb = height(b, d, h, v, g, gravityFirst);
                if (Double.isNaN(fb)) {
                    return false;
                }
                if (fb > 0.0) {
                    lo = a;
                    hi = b;
                    flo = fa;
                    fhi = fb;
                    break;
                }
                a = b;
                fa = fb;
            }
        }

        double theta = 0.5 * (lo + hi);
        int side = 0;
        // Regula falsi with the Illinois change: the function value at an endpoint that stays put
        // twice is halved. A secant point outside the bracket falls back to the midpoint. At most
        // 60 steps are taken.
        for (int k = 0; k < 60; k++) {
            theta = (lo * fhi - hi * flo) / (fhi - flo);
            if (!(theta > lo && theta < hi)) {
                theta = 0.5 * (lo + hi);
            }
            double f = height(theta, d, h, v, g, gravityFirst);
            if (Math.abs(f) < 1.0e-7 || hi - lo < 1.0e-10) {
                break;
            }
            if (f > 0.0) {
                hi = theta;
                fhi = f;
                if (side == -1) {
                    flo *= 0.5;
                }
                side = -1;
            } else {
                lo = theta;
                flo = f;
                if (side == 1) {
                    fhi *= 0.5;
                }
                side = 1;
            }
        }

        double ticks = flightTicks(theta, d, v, gravityFirst);
        if (Double.isNaN(ticks)) {
            return false;
        }
        st[0] = theta;
        st[1] = ticks;
        return true;
    }

    /**
     * Horizontal travel after n ticks is v·cosθ·(1 − DRAG^n)/(1 − DRAG), times DRAG when drag
     * comes first; solving for n gives log(rn)/log(DRAG). For example, d = 30, v = 3, θ = 0 gives
     * rn = 0.9 and about 10.48 ticks. An rn ≤ 0 means the range exceeds the limit of 100·v·cosθ.
     */
    private static double flightTicks(double theta, double d, double v, boolean gravityFirst) {
        double c = Math.cos(theta);
        if (c < 1.0e-6) {
            return Double.NaN;
        }
        double rn = 1.0 - (1.0 - DRAG) * d / (v * c * (gravityFirst ? DRAG : 1.0));
        if (rn <= 1.0e-9) {
            return Double.NaN;
        }
        return Math.log(rn) / LN_DRAG;
    }

    /**
     * Vertical miss at the time the projectile covers d. Both velocity components decay by the
     * same drag, so the launch term is d·tanθ, and fall is gravity's drop in units of g over the
     * non-integer tick count n, for either order.
     */
    private static double height(double theta, double d, double h, double v, double g,
                                 boolean gravityFirst) {
        double c = Math.cos(theta);
        if (c < 1.0e-6) {
            return Double.NaN;
        }
        double rn = 1.0 - (1.0 - DRAG) * d / (v * c * (gravityFirst ? DRAG : 1.0));
        if (rn <= 1.0e-9) {
            return Double.NaN;
        }
        double n = Math.log(rn) / LN_DRAG;
        double fall;
        if (gravityFirst) {

            double s1 = (1.0 - DRAG * rn) / (1.0 - DRAG);
            fall = DRAG * (n + 1.0 - s1) / (1.0 - DRAG);
        } else {
            double s = (1.0 - rn) / (1.0 - DRAG);
            fall = (n - s) / (1.0 - DRAG);
        }
        return d * Math.tan(theta) - g * fall - h;
    }

    private void addToWindow() {
        // The window size is the "shots" setting clamped to 4–32. A change of size clears the
        // window and the chosen variant.
        int size = Math.max(4, Math.min(32, (int) setting("shots", 8.0)));
        if (window.length != size) {
            window = new double[size][VARIANTS];
            windowShots = 0;
            chosen = -1;
        }
        System.arraycopy(bestErr, 0, window[windowShots], 0, VARIANTS);
        windowShots++;
        if (windowShots < size) {
            return;
        }
        // On a full window, the variant with the smallest median error is picked, skipping no-lead
        // variants. The previous pick is then scored on this new window, so the check is made on
        // shots that did not choose it.
        windowShots = 0;

        double best = Double.MAX_VALUE;
        int bestIndex = -1;
        double[] values = new double[size];
        for (int i = 0; i < VARIANTS; i++) {
            if (leadOf(i) == 0) {

                continue;
            }
            double m = median(i, size, values);
            if (m < best) {
                best = m;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            return;
        }
        int previous = chosen;
        chosen = bestIndex;
        double again = previous >= 0 ? median(previous, size, values) : Double.NaN;
        double limit = setting("maxError", 0.3);
        trace(Lang.t("&7projectileaim A ", "&7projectileaim A ") + size
                + Lang.t(" tiri, scarto mediano ", " shots, median error ")
                + MathUtil.round(best, 3) + " (" + describe(bestIndex) + ")"
                + (previous >= 0 ? Lang.t(", con la scelta di prima ", ", on the previous choice ")
                + MathUtil.round(again, 3) : ""));
        // The first full window only sets chosen.
        if (previous < 0) {
            return;
        }
        if (again <= limit) {
            suspicious(0, setting("maxBuffer", 1.0),
                    Lang.t("A: mira balistica con anticipo esatto in " + size
                            + " tiri (scarto mediano " + MathUtil.round(again, 2) + " gradi, "
                            + describe(previous) + ")",
                            "A: ballistic aim with exact lead on " + size + " shots (median error "
                                    + MathUtil.round(again, 2) + " degrees, " + describe(previous) + ")"));
        } else {
            clean(0, setting("decay", 0.5));
        }
    }

    private double median(int i, int size, double[] values) {
        for (int k = 0; k < size; k++) {
            values[k] = window[k][i];
        }
        Arrays.sort(values);
        // With an even size the two middle values are averaged; for example, size 8 averages
        // values[3] and values[4].
        return size % 2 == 1 ? values[size / 2] : 0.5 * (values[size / 2 - 1] + values[size / 2]);
    }

    /**
     * Splits an index back into its fields with the same strides as index(); for example, 207
     * decodes as age 1, lead v3, no shooter, gravity first, height 0.5.
     */
    private static String describe(int index) {
        int h = index % HEIGHTS.length;
        int o = (index / HEIGHTS.length) % 2;
        int sh = (index / (HEIGHTS.length * 2)) % 2;
        int l = leadOf(index);
        int a = index / (HEIGHTS.length * 4 * LEADS);
        return Lang.t("eta' ", "age ") + a + ", " + LEAD_NAMES[l]
                + (sh == 1 ? Lang.t(", con il tiratore", ", with the shooter") : "")
                + (o == 1 ? Lang.t(", gravita' prima", ", gravity first") : "")
                + Lang.t(", altezza ", ", height ") + HEIGHTS[h];
    }

    private static final String[] LEAD_NAMES = {
            "-", "v1", "v1 3D", "v3", "v3 3D", "v5", "v5 3D"
    };

    /**
     * Returns -1 when no target direction change gives a distinct lead, 0 when one does but the
     * player did not aim at it, and 1 when the yaw is within maxErr of the new-direction aim and
     * at least minGap closer to it than to the old-direction aim.
     */
    private int judgeFlip(Shot s, double v, double g, double boxHeight, float yaw) {
        double minChange = 0.12;
        double minGap = setting("minFlipGap", 2.0);
        double maxErr = setting("maxFlipError", 0.8);

        boolean flip = false;
        boolean anticipated = false;
        boolean still = s.ux == 0.0 && s.uy == 0.0 && s.uz == 0.0;
        double[] st = state;
        double lift = 0.5 * boxHeight;

        for (int c = 0; c < 2 && !anticipated; c++) {
            int base = c == 0 ? 0 : HISTORY;
            for (int a = 0; a <= 1 && !anticipated; a++) {

                // The newest 1-tick horizontal velocity is compared with a 3-tick average from
                // ages a+3 to a+6. A turn needs a velocity difference of at least 0.12 and a new
                // speed of at least 0.1 blocks per tick.
                double nx = px[base + a] - px[base + a + 1];
                double nz = pz[base + a] - pz[base + a + 1];
                double ox = (px[base + a + 3] - px[base + a + 6]) / 3.0;
                double oz = (pz[base + a + 3] - pz[base + a + 6]) / 3.0;
                if (Math.hypot(nx - ox, nz - oz) < minChange || Math.hypot(nx, nz) < 0.1) {
                    continue;
                }

                for (int sh = 0; sh < (still ? 1 : 2) && !anticipated; sh++) {
                    for (int o = 0; o < 2 && !anticipated; o++) {

                        st[0] = Double.NaN;
                        st[1] = 0.0;
                        if (!solveAim(s, v, g, base, a, 0, 0, 0, lift, sh == 1, o == 1, st)) {
                            continue;
                        }
                        double noneYaw = sol[0];

                        if (!solveAim(s, v, g, base, a, nx, 0, nz, lift, sh == 1, o == 1, st)) {
                            continue;
                        }
                        double freshYaw = sol[0];
                        if (!solveAim(s, v, g, base, a, ox, 0, oz, lift, sh == 1, o == 1, st)) {
                            continue;
                        }
                        double oldYaw = sol[0];

                        // A turn only counts when the new-direction and old-direction aims differ
                        // by at least 3° and the new aim is at least minGap from the no-lead aim.
                        if (Math.abs(wrap(freshYaw - oldYaw)) < 3.0) {
                            continue;
                        }

                        if (Math.abs(wrap(freshYaw - noneYaw)) < minGap) {
                            continue;
                        }
                        flip = true;

                        double dNew = Math.abs(wrap(yaw - freshYaw));
                        double dOld = Math.abs(wrap(yaw - oldYaw));
                        if (dNew <= maxErr && dOld - dNew >= minGap) {
                            anticipated = true;
                        }
                    }
                }
            }
        }
        if (!flip) {
            return -1;
        }

        // Counts only shots that had a turn. After `size` such shots (at least 3), hits of
        // minFlips or more raise signal B and fewer decay it.
        int size = Math.max(3, (int) setting("flipShots", 6.0));
        flipShots++;
        if (anticipated) {
            flipHits++;
        }
        if (flipShots >= size) {
            int hits = flipHits;
            flipShots = 0;
            flipHits = 0;
            trace(Lang.t("&7projectileaim B nuova direzione ", "&7projectileaim B new direction ")
                    + hits + "/" + size);
            if (hits >= (int) setting("minFlips", 5.0)) {
                suspicious(1, setting("maxBuffer", 1.0),
                        Lang.t("B: anticipo sulla nuova direzione del bersaglio subito dopo il cambio in "
                                        + hits + "/" + size + " tiri",
                                "B: lead on the target's new direction right after the change on " + hits + "/"
                                        + size + " shots"));
            } else {
                clean(1, setting("decay", 0.5));
            }
        }
        return anticipated ? 1 : 0;
    }

    /**
     * With the defaults maxBuffer 1 and decay 0.5, one suspicious window gives a score of 1. The
     * next one fails even after a clean in between, since 0.5 + 1 = 1.5 > 1. The score resets on
     * failure.
     */
    private void suspicious(int signal, double limit, String info) {
        score[signal]++;
        if (score[signal] > limit) {
            score[signal] = 0.0;
            fail(info);
        }
    }

    private void clean(int signal, double decay) {
        score[signal] = Math.max(0.0, score[signal] - decay);
    }

    private void trace(String message) {
        data.debug(message);
        Consumer<String> sink = testTrace;
        if (sink != null) {
            sink.accept(message);
        }
    }

    /**
     * Yaw toward an offset: +z gives 0 and −x gives 90.
     */
    private static double bearing(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Maps an angle into [−180, 180). Java's % keeps the sign, so −190 becomes 170 and 350 becomes
     * −10.
     */
    private static double wrap(double a) {
        a %= 360.0;
        if (a >= 180.0) {
            a -= 360.0;
        }
        if (a < -180.0) {
            a += 360.0;
        }
        return a;
    }
}
