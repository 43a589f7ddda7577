package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlaceInfo;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TickTape;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Scaffold: controlli sul cursore, sulla geometria del piazzamento, sulle
 * rotazioni del click e sull'ordine dei pacchetti nel tick del click.
 */
public final class ScaffoldCheck extends Check {

    public ScaffoldCheck(PlayerData data) {
        super(data, "Scaffold", "scaffold");
    }

    private boolean placedThisTick;
    private long lastPlacePos = Long.MIN_VALUE;
    private int lastPlaceFace = -1;
    private float lastCursorX = Float.NaN;
    private float lastCursorY = Float.NaN;
    private float lastCursorZ = Float.NaN;

    /**
     * NaN until the first rotation delta is seen.
     */
    private float lastPlaceDeltaYaw = Float.NaN;
    private int lastPlaceRotationSeq = -1;
    private int repeatStreak;
    /**
     * Five-bit history of exact-center hits, used by N.
     */
    private int centerBits;

    // Numero di attese forzate concesse a un click la cui rotazione non e'
    // ancora arrivata, prima di chiuderne il giudizio.
    private static final int LATE_WAITS = 16;

    private static final int PROTOCOL_1_21_4 = 769;
    private static final int PROTOCOL_1_11 = 315;

    public void onPlacementPacket(int faceId, float cx, float cy, float cz, int bx, int by, int bz) {
        // -1 marks the inside flag as unknown.
        onPlacementPacket(faceId, cx, cy, cz, bx, by, bz, -1);
    }

    public void onPlacementPacket(int faceId, float cx, float cy, float cz, int bx, int by, int bz,
                                  int inside) {
        if (!isEnabled() || data.isBedrockClient()) {
            return;
        }
        if (!Float.isFinite(cx) || !Float.isFinite(cy) || !Float.isFinite(cz)) {
            increaseBuffer(3.0, setting("maxBuffer", 10.0), Lang.t("E: cursore non numerico", "E: non-numeric cursor"));
            return;
        }
        // Il cursore non puo' uscire da [0, 1.5] su nessun asse; la
        // tolleranza lascia passare gli arrotondamenti di un paio di ULP.
        double eps = Math.ulp(1f) * 2;
        // Out-of-range cursors are still stamped and still go through F. Only non-finite ones
        // return early.
        if (cx < -eps || cy < -eps || cz < -eps || cx > 1.5 + eps || cy > 1.5 + eps || cz > 1.5 + eps) {
            increaseBuffer(3.0, setting("maxBuffer", 10.0), Lang.t("E: cursore fuori dal blocco (", "E: cursor outside the block (")
                    + MathUtil.round(cx, 3) + ", " + MathUtil.round(cy, 3) + ", " + MathUtil.round(cz, 3) + ")");
        }

        // Uno stamp per click, ritrovato poi da stamp() per il blocco piazzato.
        stamps.add(new Click(bx, by, bz, faceId, cx, cy, cz, inside,
                data.getRotationSeq(), data.getFlyingSeq(), data.getClientTick(), Clock.millis()));
        // Bounds the queue at 32 clicks by dropping the oldest.
        while (stamps.size() > 32) {
            stamps.poll();
        }

        // F: piu' piazzamenti diversi nello stesso tick.
        if (data.supportsTickEnd()) {
            long pos = key(bx, by, bz);
            // The first placement always counts as different, because the MIN_VALUE position and
            // NaN cursors never compare equal. Resending the identical click in one tick is not
            // flagged.
            boolean different = pos != lastPlacePos || faceId != lastPlaceFace
                    || cx != lastCursorX || cy != lastCursorY || cz != lastCursorZ;
            if (placedThisTick && different && !data.getContext().creative) {
                increaseBuffer(2.0, setting("maxBuffer", 10.0),
                        Lang.t("F: piu' piazzamenti nello stesso tick", "F: several placements in the same tick"));
            }
            placedThisTick = true;
            lastPlacePos = pos;
            lastPlaceFace = faceId;
            lastCursorX = cx;
            lastCursorY = cy;
            lastCursorZ = cz;
        }
    }

    public void onTickEnd() {
        placedThisTick = false;
    }

    /** Un click ricevuto dal client, con i contatori del momento in cui e' arrivato. */
    private static final class Click {
        final int x, y, z, face;
        final float cx, cy, cz;
        final int inside, rotationSeq, flyingSeq;
        final long clientTick, at;

        Click(int x, int y, int z, int face, float cx, float cy, float cz,
              int inside, int rotationSeq, int flyingSeq, long clientTick, long at) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.inside = inside;
            this.rotationSeq = rotationSeq;
            this.flyingSeq = flyingSeq;
            this.clientTick = clientTick;
            this.at = at;
        }
    }

    private final ConcurrentLinkedQueue<Click> stamps = new ConcurrentLinkedQueue<>();

    /**
     * Ritrova lo stamp del click nella coda e lo copia dentro il
     * {@link PlaceInfo}.
     */
    public void stamp(PlaceInfo info, int bx, int by, int bz) {
        stamp(info, bx, by, bz, null);
    }

    /**
     * Se il tick tape ha il click dello stesso blocco, i dati vengono da li'
     * e la coda viene solo consumata; altrimenti si usa la coda.
     */
    public void stamp(PlaceInfo info, int bx, int by, int bz, TickTape.UseStamp tape) {
        if (tape != null && tape.getX() == bx && tape.getY() == by && tape.getZ() == bz) {
            // The tape supplies the data, but the matching queued click is still drained into a
            // throwaway PlaceInfo. This keeps the queue from holding clicks already served by the
            // tape.
            stampFromQueue(new PlaceInfo(0, false, false, false, false, false), bx, by, bz);
            // Maps the tape's flag to the int form: null becomes -1, true becomes 1, false becomes
            // 0.
            Boolean in = tape.getInside();
            info.withStamp(tape.getRotationSeq(), tape.getFlyingSeq(), tape.getWindow());
            info.withClick(tape.getFace(), tape.getCursorX(), tape.getCursorY(), tape.getCursorZ(),
                    in == null ? -1 : (in ? 1 : 0));
            return;
        }
        stampFromQueue(info, bx, by, bz);
    }

    private void stampFromQueue(PlaceInfo info, int bx, int by, int bz) {
        long now = Clock.millis();
        boolean found = false;
        // This first pass only looks. If nothing matches within 3000 ms, the queue is left
        // untouched.
        for (Click st : stamps) {
            if (st.x == bx && st.y == by && st.z == bz && now - st.at < 3000) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        Click st;
        // Polls from the head up to the first match, so every older click is discarded along with
        // it, including ones for other blocks.
        while ((st = stamps.poll()) != null) {
            if (st.x == bx && st.y == by && st.z == bz && now - st.at < 3000) {
                info.withStamp(st.rotationSeq, st.flyingSeq, st.clientTick);
                info.withClick(st.face, st.cx, st.cy, st.cz, st.inside);
                return;
            }
        }
    }

    @Override
    public void onBlockPlace(PlaceInfo info) {
        if (!isEnabled() || data.recentlyTeleported() || data.isInVehicle()
                || data.getContext().creative || data.isBedrockClient()) {
            return;
        }

        double weight = 0.0;
        StringBuilder reason = new StringBuilder();
        if (info.hasGeometry() && info.getAgainstBox() != null && !info.isScaffolding()) {
            double[] box = info.getAgainstBox();
            double[] eyes = eyeRange(info);
            double t = setting("movementThreshold", 0.03);
            // C: la faccia cliccata non e' visibile dalla posizione degli occhi.
            if (!info.isIrregularShape() && hiddenFace(info, box, eyes, t)) {
                weight += 3;
                reason.append(Lang.t("C: faccia nascosta ", "C: hidden face "));
            }
            // D: distanza dagli occhi al blocco oltre il range consentito.
            double best = Double.MAX_VALUE;
            for (double eye : info.getEyeHeights()) {
                best = Math.min(best, distanceToBox(info.getFeetX(), info.getFeetY() + eye, info.getFeetZ(), box));
            }
            double maxReach = info.getRange()
                    + Math.hypot(t, t) + setting("rangeSlack", 0.0);
            if (best > maxReach) {
                weight += 3;
                reason.append(Lang.t("D: distanza=", "D: distance=")).append(MathUtil.round(best, 2)).append(' ');
            }
            // E: cursore fuori da [0, 1] (o [0, 1.5] per le forme estese).
            double[] cursor = info.getCursor();
            if (cursor != null) {
                // Extended shapes may report up to 1.5 on an axis.
                double max = info.isExtendedShape() ? 1.5 : 1.0;
                double up = Math.ulp(1f) * 2;
                double down = 1e-7;
                // The lower tolerance of 1e-7 is tighter than the two-ULP upper tolerance.
                if (cursor[0] < -down || cursor[1] < -down || cursor[2] < -down
                        || cursor[0] > max + up || cursor[1] > max + up || cursor[2] > max + up) {
                    weight += 3;
                    reason.append(Lang.t("E: cursore fuori ", "E: cursor outside "));
                }
            }

            weight += judgeCursor(info, box, eyes, t, reason);
        }

        // H: sul bordo senza sneak mentre ci si muove.
        if (info.isOnSneakBorder() && !info.isSneaking() && info.hasMovedRecently()) {
            weight += 1;
            reason.append("H: safewalk ");
        }

        // I: lo stesso delta di yaw ripetuto da un piazzamento all'altro.
        PlayerData.Rot[] recent = data.getRecentRotations();
        // Runs only once per new rotation. Several placements that share the same latest rotation
        // are compared only once.
        if (recent.length >= 2 && recent[0].seq != lastPlaceRotationSeq) {
            lastPlaceRotationSeq = recent[0].seq;
            float deltaYaw = recent[0].yaw - recent[1].yaw;
            if (Math.abs(deltaYaw) > setting("repeatMinYaw", 5.0)
                    && !Float.isNaN(lastPlaceDeltaYaw)
                    && Math.abs(deltaYaw - lastPlaceDeltaYaw) < 1e-4f) {
                // Counts consecutive repeats. With the default of 2, three placements in a row
                // need the same yaw delta, within 1e-4 and above 5 degrees, which the message
                // reports as x3.
                repeatStreak++;
                if (repeatStreak >= (int) setting("repeatStreak", 2.0)) {
                    weight += 1;
                    reason.append(Lang.t("I: rotazione ripetuta x", "I: repeated rotation x")).append(repeatStreak + 1).append(' ');
                }
            } else {
                // Any delta that is small, first or different resets the streak.
                repeatStreak = 0;
            }
            lastPlaceDeltaYaw = deltaYaw;
        }

        if (weight > 0) {
            increaseBuffer(weight, setting("maxBuffer", 10.0), reason.toString().trim());
        } else {
            decreaseBuffer(setting("reward", 1.0));
        }
    }

    public void checkRotation(PlaceInfo info) {
        checkRotation(info, false);
    }

    /**
     * Giudica le rotazioni del click una sola volta; restituisce false se
     * il giudizio va rimandato perche' le rotazioni del click non sono ancora arrivate.
     */
    public boolean checkRotation(PlaceInfo info, boolean force) {
        if (info.isRotationJudged()) {
            return true;
        }
        boolean done = judgeRotation(info, force);
        if (done) {
            info.markRotationJudged();
        }
        return done;
    }

    /**
     * Giudica l'ordine dei pacchetti nel tick del click, dal tick tape;
     * restituisce false se il tick non e' ancora chiuso e non si forza.
     */
    public boolean judgeOrder(PlaceInfo info, boolean force) {
        if (info.isOrderJudged()) {
            return true;
        }
        TickTape.UseStamp s = info.getTape();
        if (s == null || info.isOrderExempt() || !isEnabled() || !s.isModern()) {
            // Marked as judged before every early exit, so each click is judged for order at most
            // once.
            info.markOrderJudged();
            return true;
        }
        // Without force, waits for the tape's tick to close. With force, it judges whatever the
        // tape holds.
        if (!s.isClosed() && !force) {
            return false;
        }
        info.markOrderJudged();
        if (!s.isJudgeable() || data.isInVehicle() || data.recentlyTeleported()
                || data.getContext().creative || data.isBedrockClient()) {
            return true;
        }
        if (s.isTeleportBefore() || s.isTeleportInWindow()) {
            return true;
        }

        double weight = 0.0;
        StringBuilder reason = new StringBuilder();
        // J: il piazzamento arriva dopo il movimento dello stesso tick.
        if (s.isAfterMove()) {
            weight += setting("postWeight", 3.0);
            reason.append(Lang.t("J: piazzato dopo il movimento del tick ", "J: placed after the tick's movement "));
        }
        // K: uso dell'oggetto in aria dopo un piazzamento riuscito.
        if (s.isUseItemAfter() && info.isBlockItem()) {
            weight += setting("useAfterWeight", 3.0);
            reason.append(Lang.t("K: uso in aria dopo un piazzamento riuscito ", "K: use in the air after a successful placement "));
        }
        // L: slot cambiato solo per il click e poi rimesso com'era.
        int protocol = data.getClientProtocol();
        // Only counted for clients at protocol 769 or above.
        if (s.isSwapBack() && protocol >= PROTOCOL_1_21_4) {
            weight += setting("swapBackWeight", 2.0);
            reason.append("L: slot ").append(s.getSlotAtClick())
                    .append(Lang.t(" solo per il click, poi di nuovo ", " only for the click, then back to "))
                    .append(s.getSlotBefore())
                    .append(' ');
        }
        // O: piazzamento senza swing.
        if (!s.isSwingAfter() && info.isBlockItem() && data.getPhysicsProtocol() < 777) {
            // Only counted when the physics protocol is below 777.
            weight += setting("noSwingWeight", 1.5);
            reason.append(Lang.t("O: piazzato senza swing ", "O: placed without swing "));
        }
        // P: piu' di un movimento nel tick del piazzamento.
        if (s.getMovesInWindow() > 1) {
            weight += setting("extraMoveWeight", 2.0);
            reason.append("P: ").append(s.getMovesInWindow())
                    .append(Lang.t(" movimenti nel tick del piazzamento ", " moves in the placement tick "));
        }

        if (weight > 0.0) {
            increaseBuffer(weight, setting("maxBuffer", 10.0), reason.toString().trim());
        }
        return true;
    }

    private boolean judgeRotation(PlaceInfo info, boolean force) {
        if (!isEnabled() || !info.hasGeometry() || info.isScaffolding() || data.isInVehicle()
                || data.recentlyTeleported() || data.getContext().creative || data.isBedrockClient()) {
            return true;
        }
        double[] box = info.getAgainstBox();
        if (box == null) {
            return true;
        }
        // Il raggio si prova contro il cubo pieno che contiene il blocco.
        double[] full = {Math.floor(box[0]), Math.floor(box[1]), Math.floor(box[2]),
                Math.floor(box[0]) + 1, Math.floor(box[1]) + 1, Math.floor(box[2]) + 1};
        double[] eyes = eyeRange(info);
        double t = setting("movementThreshold", 0.03);
        // Giocatore dentro il blocco: nessun giudizio.
        if (info.getFeetX() + t > full[0] && info.getFeetX() - t < full[3]
                && info.getFeetZ() + t > full[2] && info.getFeetZ() - t < full[5]
                && info.getFeetY() + eyes[1] + t > full[1] && info.getFeetY() + eyes[0] - t < full[4]) {
            return true;
        }
        if (!info.isStamped()) {
            return true;
        }

        int seq = info.getRotationSeq();
        // Sui client moderni con tick end il click si chiude col client tick,
        // sugli altri coi contatori di rotazioni e movimenti.
        boolean exactClock = data.isModernClient() && data.supportsTickEnd();
        // Closed means a later client tick has arrived, or a newer rotation or movement on clients
        // without the exact clock.
        boolean closed = exactClock
                ? data.getClientTick() > info.getClientTick()
                : data.getRotationSeq() > seq || data.getFlyingSeq() > info.getFlyingSeq();

        if (exactClock && !closed) {
            if (!force) {
                return false;
            }
            // Forced before the client tick closes, with no rotation or movement since the click.
            // The judgment closes only once lateWait() reaches LATE_WAITS. If a rotation or
            // movement has arrived, the code falls through and judges now.
            if (data.getRotationSeq() <= seq && data.getFlyingSeq() <= info.getFlyingSeq()) {
                return info.lateWait() >= LATE_WAITS;
            }
        }

        if (!closed && !force) {
            return false;
        }
        if (!exactClock && closed && !force && !info.isClosedSeen()) {
            // Senza client tick si aspetta ancora un giro dopo la chiusura.
            info.markClosedSeen();
            return false;
        }

        // Rotazioni attorno al click: da una prima a due dopo.
        PlayerData.Rot[] all = data.getRecentRotations();
        List<PlayerData.Rot> list = new ArrayList<>(4);
        for (PlayerData.Rot r : all) {
            // Keeps at most four rotations, from seq - 1 to seq + 2, then sorts them by seq
            // because the recent array is not assumed to be ordered.
            if (r.seq >= seq - 1 && r.seq <= seq + 2) {
                list.add(r);
            }
        }
        if (list.isEmpty()) {
            return true;
        }
        list.sort((first, second) -> Integer.compare(first.seq, second.seq));
        int count = list.size();

        // A: tutte le rotazioni del click guardano lontano dalla faccia.
        double minAngle = Double.MAX_VALUE;
        for (PlayerData.Rot r : list) {
            minAngle = Math.min(minAngle, faceAngle(info, r.yaw, r.pitch));
        }
        if (minAngle > setting("maxAngle", 90.0)) {
            increaseBuffer(3.0, setting("maxBuffer", 10.0),
                    Lang.t("A: angolo=", "A: angle=") + MathUtil.round(minAngle, 1) + Lang.t(" con tutte le rotazioni del click", " with every rotation of the click"));
            // Returning here means a click that fails A is never also charged with B.
            return true;
        }

        double reach = info.getRange() + setting("rayExtra", 0.1);
        for (double eye : info.getEyeHeights()) {
            double ox = info.getFeetX(), oy = info.getFeetY() + eye, oz = info.getFeetZ();
            // Si provano anche yaw e pitch incrociati fra rotazioni vicine.
            for (int i = 0; i < count; i++) {
                // j runs over i and i + 1. Each rotation is tried alone, and each adjacent pair is
                // tried with yaw and pitch swapped in both directions.
                for (int j = i; j < Math.min(count, i + 2); j++) {
                    PlayerData.Rot a = list.get(i);
                    PlayerData.Rot b = list.get(j);
                    if (rayHits(ox, oy, oz, a.yaw, b.pitch, reach, full)
                            || rayHits(ox, oy, oz, b.yaw, a.pitch, reach, full)) {
                        // Q and R are only checked once a looser ray has already hit.
                        strictAim(info, all, full, reach);
                        return true;
                    }
                }
            }
        }

        // B: nessuna rotazione del click colpisce il blocco.
        increaseBuffer(2.0, setting("maxBuffer", 10.0),
                Lang.t("B: piazzato senza guardare il blocco", "B: placed without looking at the block"));
        return true;
    }

    /**
     * Controllo stretto sui client moderni: la rotazione esatta del tick del
     * click deve colpire il blocco (Q) e passare vicino al punto cliccato (R).
     */
    private void strictAim(PlaceInfo info, PlayerData.Rot[] all, double[] full, double reach) {
        if (!data.isModernClient() || !data.supportsTickEnd()
                || data.getClientTick() <= info.getClientTick()
                || setting("strict", 1.0) < 0.5) {
            return;
        }
        PlayerData.Rot exact = exactRotation(all, info.getRotationSeq(), info.getClientTick());
        if (exact == null) {
            return;
        }
        double m = setting("strictMargin", 0.01);
        // The cube is grown by strictMargin on every side, so a ray grazing an edge still counts
        // as a hit.
        double[] grown = {
                full[0] - m, full[1] - m, full[2] - m,
                full[3] + m, full[4] + m, full[5] + m
        };
        boolean hit = false;
        double bestErr = Double.MAX_VALUE;
        // The raw cursor is only used for full cubes when the player is not flagged inside the
        // block.
        boolean cursorKnown = info.hasRawClick() && info.isFullCube()
                && info.getInsideBlock() != 1;
        for (double eye : info.getEyeHeights()) {
            double ox = info.getFeetX(), oy = info.getFeetY() + eye, oz = info.getFeetZ();
            if (rayHits(ox, oy, oz, exact.yaw, exact.pitch, reach, grown)) {
                hit = true;
                if (cursorKnown) {
                    bestErr = Math.min(bestErr,
                            cursorError(info, full, ox, oy, oz, exact.yaw, exact.pitch));
                }
            }
        }
        if (!hit) {
            increaseBuffer(setting("strictWeight", 3.0), setting("maxBuffer", 10.0),
                    Lang.t("Q: la rotazione del tick del click non guarda il blocco", "Q: the rotation of the click tick does not look at the block"));
            return;
        }
        // R: il punto cliccato e' distante dalla retta di sguardo.
        if (cursorKnown && bestErr != Double.MAX_VALUE
                && bestErr > setting("cursorTolerance", 0.01)) {
            increaseBuffer(setting("cursorWeight", 2.0), setting("maxBuffer", 10.0),
                    Lang.t("R: punto cliccato fuori dal raggio (", "R: clicked point off the ray (") + MathUtil.round(bestErr, 3) + Lang.t(" blocchi)", " blocks)"));
        }
    }

    static double faceAngle(PlaceInfo info, float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // Look direction for yaw and pitch in degrees: yaw 0 looks toward +z, yaw 90 toward -x,
        // and positive pitch looks down.
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);
        // The face normal is negated, so the result is the angle between the look and the inward
        // normal. For example, on the top face (0, 1, 0), looking straight down at pitch 90 gives
        // 0 degrees.
        double nx = -info.getFaceX(), ny = -info.getFaceY(), nz = -info.getFaceZ();
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-9) {
            // A zero face vector gives angle 0, so A can never fire for it.
            return 0;
        }
        double cos = (dx * nx + dy * ny + dz * nz) / len;
        // Clamping keeps rounding from pushing cos past ±1, where acos would return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /**
     * La rotazione del tick del click: la prima dopo il click con lo stesso
     * client tick, altrimenti quella col seq del click.
     */
    static PlayerData.Rot exactRotation(PlayerData.Rot[] all, int clickSeq, long clickTick) {
        PlayerData.Rot after = null;
        PlayerData.Rot at = null;
        for (PlayerData.Rot r : all) {
            if (r.seq > clickSeq && r.tick == clickTick
                    && (after == null || r.seq < after.seq)) {
                // Prefers the earliest rotation after the click that shares its client tick.
                // Otherwise it takes the rotation whose seq equals the click's, or null if there
                // is none.
                after = r;
            }
            if (r.seq == clickSeq) {
                at = r;
            }
        }
        return after != null ? after : at;
    }

    /**
     * Distanza fra la retta di sguardo e il punto cliccato; se il punto sta
     * dietro gli occhi, la distanza dagli occhi.
     */
    static double cursorError(PlaceInfo info, double[] full, double ox, double oy,
                              double oz, float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);
        // The clicked point in world space is the corner of the full cube plus the raw cursor.
        double vx = full[0] + info.getRawCursorX() - ox,
                vy = full[1] + info.getRawCursorY() - oy,
                vz = full[2] + info.getRawCursorZ() - oz;
        double along = vx * dx + vy * dy + vz * dz;
        if (along <= 0) {
            return Math.sqrt(vx * vx + vy * vy + vz * vz);
        }
        // The direction has unit length, so the length of v × d is the perpendicular distance from
        // the point to the ray.
        double cx = vy * dz - vz * dy, cy = vz * dx - vx * dz, cz = vx * dy - vy * dx;
        return Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    /**
     * Controlli sul cursore grezzo di un cubo pieno: cursore fuori dal
     * piano della faccia (M) e cursore ripetutamente al centro esatto (N).
     */
    private double judgeCursor(PlaceInfo info, double[] box, double[] eyes,
                               double t, StringBuilder reason) {
        if (!info.hasRawClick() || !info.isFullCube() || info.getInsideBlock() == 1
                || info.isScaffolding()) {
            return 0;
        }
        float cx = info.getRawCursorX(), cy = info.getRawCursorY(), cz = info.getRawCursorZ();
        double eps = Math.ulp(1f) * 2;
        if (cx < -eps || cy < -eps || cz < -eps || cx > 1 + eps || cy > 1 + eps || cz > 1 + eps) {
            // A cursor outside [0, 1] is left to E and is not judged here.
            return 0;
        }
        // Giocatore dentro il blocco: nessun giudizio.
        if (info.getFeetX() + t > box[0] && info.getFeetX() - t < box[3]
                && info.getFeetZ() + t > box[2] && info.getFeetZ() - t < box[5]
                && info.getFeetY() + eyes[1] + t > box[1] && info.getFeetY() + eyes[0] - t < box[4]) {
            return 0;
        }

        int face = info.getRawFace();
        double weight = 0;
        double off = faceAxisError(face, cx, cy, cz);
        if (off > setting("planeTolerance", 0.0001)) {
            weight += 3;
            reason.append(Lang.t("M: cursore fuori dalla faccia (", "M: cursor outside the face (")).append(MathUtil.round(cx, 3)).append(", ")
                    .append(MathUtil.round(cy, 3)).append(", ").append(MathUtil.round(cz, 3)).append(") ");
        }

        // Il centro esatto conta solo coi cursori float e se gli occhi non
        // sono allineati al centro della faccia; si tiene una finestra degli
        // ultimi 5 piazzamenti.
        int protocol = data.getClientProtocol();
        // An unknown protocol (negative) is treated as sending float cursors.
        boolean floatCursor = protocol < 0 || protocol >= PROTOCOL_1_11;
        boolean center = floatCursor && off <= setting("planeTolerance", 0.0001)
                && exactCenter(face, cx, cy, cz)
                && !eyesOnFaceCentre(info, face);
        // Five-bit history of the last placements, newest in bit 0. For example, center, not,
        // center, center gives 0b1011, a streak of 3. Only the current placement being centred can
        // trigger N.
        centerBits = ((centerBits << 1) | (center ? 1 : 0)) & 0x1F;
        int streak = Integer.bitCount(centerBits);
        if (center && streak >= (int) setting("centerStreak", 3.0)) {
            weight += 2;
            reason.append(Lang.t("N: cursore al centro esatto della faccia (", "N: cursor at the exact center of the face (")).append(streak).append("/5) ");
        }
        return weight;
    }

    /**
     * Vero se gli occhi stanno a mezzo blocco sui due assi della faccia,
     * cosi' che guardarne il centro sia naturale.
     */
    static boolean eyesOnFaceCentre(PlaceInfo info, int face) {
        boolean x = halfBlock(info.getFeetX());
        boolean z = halfBlock(info.getFeetZ());
        boolean y = false;
        for (double eye : info.getEyeHeights()) {
            // The height matches if any eye height lands on a half block.
            y |= halfBlock(info.getFeetY() + eye);
        }
        switch (face) {
            // Faces 0 and 1 lie in y planes, 2 and 3 in z planes, and 4 and 5 in x planes,
            // matching faceAxisError.
            case 0:
            case 1:
                return x && z;
            case 2:
            case 3:
                return x && y;
            case 4:
            case 5:
                return y && z;
            default:
                return false;
        }
    }

    private static boolean halfBlock(double v) {
        // True when the fractional part is 0.5 within 1e-6. For example, 12.5 and -3.5 both count.
        return Math.abs(v - Math.floor(v) - 0.5) < 1e-6;
    }

    /** Di quanto il cursore esce dal piano della faccia. */
    static double faceAxisError(int face, float cx, float cy, float cz) {
        switch (face) {
            case 0:
                return Math.abs(cy);
            case 1:
                return Math.abs(cy - 1);
            case 2:
                return Math.abs(cz);
            case 3:
                return Math.abs(cz - 1);
            case 4:
                return Math.abs(cx);
            case 5:
                return Math.abs(cx - 1);
            default:
                return 0.0;
        }
    }

    /** Vero se le due componenti del cursore sul piano della faccia valgono 0.5. */
    static boolean exactCenter(int face, float cx, float cy, float cz) {
        switch (face) {
            case 0:
            case 1:
                // Exact float equality: any cursor component other than exactly 0.5f fails.
                return cx == 0.5f && cz == 0.5f;
            case 2:
            case 3:
                return cx == 0.5f && cy == 0.5f;
            case 4:
            case 5:
                return cy == 0.5f && cz == 0.5f;
            default:
                return false;
        }
    }

    private static double[] eyeRange(PlaceInfo info) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double e : info.getEyeHeights()) {
            min = Math.min(min, e);
            max = Math.max(max, e);
        }
        // With no eye heights this returns {MAX_VALUE, -MAX_VALUE}.
        return new double[]{min, max};
    }

    /** La faccia e' nascosta se anche con la tolleranza gli occhi stanno dietro il suo piano. */
    static boolean hiddenFace(PlaceInfo info, double[] box, double[] eyes, double t) {
        double minX = info.getFeetX() - t, maxX = info.getFeetX() + t;
        double minY = info.getFeetY() + eyes[0] - t, maxY = info.getFeetY() + eyes[1] + t;
        double minZ = info.getFeetZ() - t, maxZ = info.getFeetZ() + t;
        // The eye volume, widened by t and spanning every eye height, overlaps the block. A face
        // is never judged hidden from inside.
        if (maxX > box[0] && minX < box[3] && maxY > box[1] && minY < box[4] && maxZ > box[2] && minZ < box[5]) {
            return false;
        }
        int fx = info.getFaceX(), fy = info.getFaceY(), fz = info.getFaceZ();
        // For each face direction, the face is hidden only if even the nearest edge of the widened
        // eye volume lies past the face's plane.
        if (fz < 0) return minZ > box[2];
        if (fz > 0) return maxZ < box[5];
        if (fx > 0) return maxX < box[3];
        if (fx < 0) return minX > box[0];
        if (fy > 0) return maxY < box[4];
        if (fy < 0) return minY > box[1];
        return false;
    }

    static double distanceToBox(double x, double y, double z, double[] box) {
        // Per axis, the gap outside the box, or 0 inside it. For example, x = 2.5 with box x in
        // [0, 1] gives dx = 1.5.
        double dx = Math.max(Math.max(box[0] - x, 0.0), x - box[3]);
        double dy = Math.max(Math.max(box[1] - y, 0.0), y - box[4]);
        double dz = Math.max(Math.max(box[2] - z, 0.0), z - box[5]);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static boolean rayHits(double ox, double oy, double oz, float yaw, float pitch, double reach, double[] box) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);
        // Starting tMin at 0 ignores boxes behind the eyes, and tMax caps the hit at reach.
        double tMin = 0.0, tMax = reach;
        double[] o = {ox, oy, oz};
        double[] d = {dx, dy, dz};
        for (int axis = 0; axis < 3; axis++) {
            double min = box[axis], max = box[axis + 3];
            // On an axis the ray runs parallel to, the origin must already lie within the box's
            // slab.
            if (Math.abs(d[axis]) < 1e-12) {
                if (o[axis] < min || o[axis] > max) return false;
            } else {
                double t1 = (min - o[axis]) / d[axis];
                double t2 = (max - o[axis]) / d[axis];
                if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) return false;
            }
        }
        return true;
    }

    private static long key(int x, int y, int z) {
        // Packs the position into one long: x keeps its low 26 bits at bit 38, z its low 26 bits
        // at bit 12 and y its low 12 bits at the bottom. For example (1, 2, 3) gives (1L << 38) |
        // (3 << 12) | 2.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
