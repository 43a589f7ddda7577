/*
 * Tracks the crystal entities the server sends to one player and judges that player's attack and
 * place packets against them, flagging crystal combat that a human client could not produce. The
 * spawn, move, destroy and respawn callbacks maintain the live crystal map and a map of recently
 * removed ids. The attack, swing, pong, slot-change and place callbacks raise per-tick flags and
 * queue aim and placement records. The TICK_END signal runs endTick, which judges queued aims with
 * ray tests and resets the per-tick state, while tickMain judges each placement once its use stamp
 * is closed. Violations feed two buffers, hardScore and aimScore, which call fail once they exceed
 * their settings.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TickTape;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transaction sequence numbers stamped on each spawn and compared with the client's
 * acknowledgements show whether the client could have seen a crystal before hitting it.
 */
public final class AutoCrystalCheck extends Check {

    /**
     * Per-entity record; seqAtSpawn is 0 for a reused id, which turns off every acknowledgement
     * test because those tests require seqAtSpawn > 0.
     */
    private static final class Crystal {

        final int id;
        volatile double x, y, z;
        volatile double oldX, oldY, oldZ;
        volatile long movedAt;
        final long seqAtSpawn;
        final long spawnedAt;
        /**
         * Stays -1 until onPong sees a sequence at or above seqAtSpawn, then holds the client tick
         * in which that happened.
         */
        volatile long seenWindow = -1;
        /**
         * Client tick of the player's own placement, or -1 when this crystal was not matched to
         * one.
         */
        final long placeWindow;
        volatile boolean attacked;

        Crystal(int id, double x, double y, double z, long seqAtSpawn, long spawnedAt, long placeWindow) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.oldX = x;
            this.oldY = y;
            this.oldZ = z;
            this.seqAtSpawn = seqAtSpawn;
            this.spawnedAt = spawnedAt;
            this.placeWindow = placeWindow;
        }

        // Hitbox as {minX, minY, minZ, maxX, maxY, maxZ} around the crystal's position.
        static double[] box(double x, double y, double z) {
            // A box 2 wide and 2 tall with its base at y; for example (10, 64, -3) gives {9, 64,
            // -4, 11, 66, -2}.
            return new double[]{x - 1.0, y, z - 1.0, x + 1.0, y + 2.0, z + 1.0};
        }
    }

    /**
     * Snapshot taken at attack time and judged in endTick, once the post-tick rotation is known;
     * oldBox is set only if the crystal moved within the last second.
     */
    private static final class Aim {

        final double[] box;
        final double[] oldBox;
        final double feetX, feetY, feetZ;
        final float preYaw, prePitch;

        Aim(double[] box, double[] oldBox, double feetX, double feetY, double feetZ, float preYaw, float prePitch) {
            this.box = box;
            this.oldBox = oldBox;
            this.feetX = feetX;
            this.feetY = feetY;
            this.feetZ = feetZ;
            this.preYaw = preYaw;
            this.prePitch = prePitch;
        }
    }

    /**
     * The flagged fields record which late-arriving issues onPlaceClick already reported, so that
     * tickMain does not report them a second time.
     */
    private static final class Placement {

        final TickTape.UseStamp stamp;
        final long createdAt;
        boolean flaggedSwap;
        boolean flaggedPong;
        boolean flaggedItem;

        Placement(TickTape.UseStamp stamp, long createdAt) {
            this.stamp = stamp;
            this.createdAt = createdAt;
        }
    }

    /**
     * Live crystals keyed by entity id.
     */
    private final Map<Integer, Crystal> crystals = new ConcurrentHashMap<>();
    /**
     * Entity id to removal time in ms, so that an attack on a crystal destroyed a moment ago is
     * not mistaken for a guessed id.
     */
    private final Map<Integer, Long> gone = new ConcurrentHashMap<>();
    /**
     * Entity id to client tick of the player's own placement; onCrystalSpawn consumes each entry,
     * and housekeeping drops entries older than 200 ticks.
     */
    private final Map<Integer, Long> ownPlaced = new ConcurrentHashMap<>();
    /**
     * Highest entity id seen spawning; an attack on any id above it targets an entity the client
     * was never sent.
     */
    private volatile int maxSpawnedId;
    /**
     * {target id, ms} pairs for attacks on ids never sent, held at most 16 deep, so that a later
     * spawn with that id can be reported as guessed.
     */
    private final ArrayDeque<long[]> predicted = new ArrayDeque<>();

    /**
     * At most 8 aims are queued per tick; any extra hits in the same tick go unjudged for aim.
     */
    private final List<Aim> aims = new ArrayList<>(2);
    /**
     * The flags below cover a single client tick and are all cleared in endTick.
     */
    private boolean crystalHitThisTick;
    private boolean pongFlaggedThisTick;
    private boolean slotFlaggedThisTick;
    private boolean sawSwing;
    private boolean sawDig;
    private boolean sawAttack;
    private boolean sawUse;
    /**
     * Last closed tick containing a missed click; a reaction sample is clean only if this is not
     * later than the crystal's placement tick.
     */
    private long lastStrayWindow = Long.MIN_VALUE;
    private int housekeeping;

    /**
     * Reaction samples as {reaction ticks, delay from placement, clean 1 or 0}.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    private final List<Placement> placements = new ArrayList<>(4);
    /**
     * The last place click, kept so onCrystalPlaced can take the click's tick when the block
     * coordinates match.
     */
    private TickTape.UseStamp lastPlaceStamp;
    private int lastPlaceX;
    private int lastPlaceY;
    private int lastPlaceZ;

    private double hardScore;
    private double aimScore;

    public AutoCrystalCheck(PlayerData data) {
        super(data, "Combat", "autocrystal");
    }

    public void onEntitySpawn(int entityId) {
        if (entityId > maxSpawnedId) {
            maxSpawnedId = entityId;
        }
    }

    public void onCrystalSpawn(int id, double x, double y, double z) {
        long now = Clock.millis();
        // Removing the entry means a placement tick is attached to at most one spawn.
        Long placeWindow = ownPlaced.remove(id);
        // An id already in crystals or gone is a reuse, so it gets seqAtSpawn 0 instead of the
        // latest sent transaction sequence.
        boolean known = crystals.containsKey(id) || gone.containsKey(id);
        Crystal crystal = new Crystal(id, x, y, z,
                known ? 0 : data.getTransactions().lastSentSeq(), now,
                placeWindow == null ? -1 : placeWindow);
        // Replaces any earlier record for the same id.
        crystals.put(id, crystal);
        gone.remove(id);

        // An attack on this id arrived before the spawn was sent: the client guessed it.
        Iterator<long[]> it = predicted.iterator();
        // Every queued attack on this id is consumed, and each one reports how many ms earlier it
        // arrived.
        while (it.hasNext()) {
            long[] p = it.next();
            if (p[0] == id) {
                it.remove();
                if (judgeAck()) {
                    hard(Lang.t("A: colpo al cristallo ", "A: hit on crystal ") + id
                            + Lang.t(" arrivato ", " arrived ") + (now - p[1])
                            + Lang.t(" ms PRIMA che il server lo spedisse (id indovinato)",
                    " ms BEFORE the server sent it (guessed id)"));
                }
            }
        }

        // Only when more than 512 are tracked, crystals spawned over 10 minutes ago (600000 ms)
        // are dropped.
        if (crystals.size() > 512) {
            crystals.values().removeIf(c -> now - c.spawnedAt > 600_000L);
        }
    }

    public void onEntityMove(int id, double dx, double dy, double dz) {
        Crystal crystal = crystals.get(id);
        if (crystal != null) {
            // Relative moves add the deltas to the stored position, so every earlier move must
            // have been applied for the result to be right.
            moveTo(crystal, crystal.x + dx, crystal.y + dy, crystal.z + dz);
        }
    }

    public void onEntityTeleport(int id, double x, double y, double z) {
        Crystal crystal = crystals.get(id);
        if (crystal != null) {
            moveTo(crystal, x, y, z);
        }
    }

    private static void moveTo(Crystal crystal, double x, double y, double z) {
        // The previous position is kept so that an attack within 1000 ms of the move can also be
        // judged against the old hitbox.
        crystal.oldX = crystal.x;
        crystal.oldY = crystal.y;
        crystal.oldZ = crystal.z;
        crystal.x = x;
        crystal.y = y;
        crystal.z = z;
        crystal.movedAt = Clock.millis();
    }

    public void onEntityDestroy(int[] ids) {
        if (ids == null) {
            return;
        }
        long now = Clock.millis();
        for (int id : ids) {
            // Only ids that were tracked crystals enter gone.
            if (crystals.remove(id) != null) {
                gone.put(id, now);
            }
        }
        pruneGone(now);
    }

    public void onRespawn() {
        long now = Clock.millis();
        // Every live crystal becomes gone on respawn, and the queued guesses and aims are dropped
        // with them.
        for (Integer id : crystals.keySet()) {
            gone.put(id, now);
        }
        crystals.clear();
        predicted.clear();
        aims.clear();
        pruneGone(now);
    }

    private void pruneGone(long now) {
        // Pruning only starts above 256 entries: those older than 5000 ms are removed, and if more
        // than 1024 still remain the map is cleared.
        if (gone.size() > 256) {
            gone.values().removeIf(at -> now - at > 5000L);
            if (gone.size() > 1024) {
                gone.clear();
            }
        }
    }

    public boolean isCrystal(int id) {
        return crystals.containsKey(id) || gone.containsKey(id);
    }

    /**
     * Returns true only when a test asked to cancel and the cancel setting is at least 0.5, which
     * holds for the default of 1.0.
     */
    public boolean onAttackPacket(int target) {
        Crystal crystal = crystals.get(target);
        boolean tick = judgeTick();
        boolean cancel = false;
        long window = data.getClientTick();
        TickTape tape = data.getTickTape();
        if (crystal != null) {
            crystalHitThisTick = true;
            long acked = data.getTransactions().ackedSeq();
            // Example: a crystal spawned at sequence 120 and hit while the client has acknowledged
            // only 118 means the client attacked before it processed the spawn.
            if (judgeAck() && crystal.seqAtSpawn > 0 && acked < crystal.seqAtSpawn) {
                hard(Lang.t("A: colpo al cristallo prima che il client potesse vederlo (conferma ",
                        "A: crystal hit before the client could see it (confirmed ") + acked + " < "
                        + crystal.seqAtSpawn + ")");
                cancel = true;
            }
            if (tick) {
                if (tape.usedThisTick()) {
                    hard(Lang.t("B: cristallo colpito dopo un uso nello stesso tick (piazza e rompi)",
                            "B: crystal hit after a use in the same tick (place and break)"));
                    cancel = true;
                }
                if (tape.movedThisTick() && !data.recentlyTeleported() && !data.isInVehicle()) {
                    hard(Lang.t("C: cristallo colpito dopo il pacchetto di movimento (aura post)",
                            "C: crystal hit after the movement packet (post aura)"));
                    cancel = true;
                }
                if (!data.recentlyTeleported() && !data.isInVehicle() && aims.size() < 8) {
                    Vec2f rotation = data.getRotation();
                    // The old hitbox is used only if the crystal moved less than 1000 ms ago.
                    boolean moved = Clock.millis() - crystal.movedAt < 1000L;
                    aims.add(new Aim(Crystal.box(crystal.x, crystal.y, crystal.z),
                            moved ? Crystal.box(crystal.oldX, crystal.oldY, crystal.oldZ) : null,
                            data.getLastX(), data.getLastY(), data.getLastZ(),
                            rotation.getX(), rotation.getY()));
                }
                // Only the first hit on an own-placed crystal that the client has acknowledged is
                // sampled. Example: placed in tick 100, acknowledged in tick 102 and hit in tick
                // 102 gives reaction 0 and delay 2.
                if (crystal.placeWindow >= 0 && !crystal.attacked && crystal.seenWindow >= 0) {
                    boolean clean = lastStrayWindow <= crystal.placeWindow && !strayNow();
                    sample(window - crystal.seenWindow, window - crystal.placeWindow, clean);
                }
            }
            // Set after the tests, so later hits on this crystal are never sampled.
            crystal.attacked = true;
        } else if (maxSpawnedId > 0 && target > maxSpawnedId && !gone.containsKey(target)) {
            predicted.addLast(new long[]{target, Clock.millis()});
            while (predicted.size() > 16) {
                predicted.pollFirst();
            }
            if (tick && tape.usedThisTick()) {
                hard(Lang.t("B: colpo a un'entita' mai spedita al client, dopo un uso nello"
                        + " stesso tick (id indovinato)", "B: hit on an entity never sent to the"
                        + " client, after a use in the same tick (guessed id)"));
                cancel = true;
            }
        } else if (tick && tape.usedThisTick()) {
            cancel = true;
        }
        return cancel && setting("cancel", 1.0) >= 0.5;
    }

    public void onAttackSwing(int entityId, boolean mainArm) {
        // isCrystal also covers gone ids, so an off-hand swing after hitting a crystal destroyed a
        // moment ago is still flagged.
        if (!mainArm && judgeTick() && isCrystal(entityId)) {
            hard(Lang.t("B: colpo al cristallo senza lo swing della mano principale subito dopo",
                    "B: crystal hit without the main-hand swing right after"));
        }
    }

    public void onItemMoveAfterAttack() {
        if (crystalHitThisTick && judgeTick()) {
            hard(Lang.t("B: oggetti spostati (menu, F o Q) dopo il colpo al cristallo nello"
                    + " stesso tick", "B: items moved (menu, F or Q) after the crystal hit in the"
                    + " same tick"));
        }
    }

    public void onPong(long seq) {
        long window = data.getClientTick();
        // Each crystal whose spawn sequence this pong covers is marked as seen in the current
        // client tick, but only the first time.
        for (Crystal crystal : crystals.values()) {
            if (crystal.seenWindow < 0 && crystal.seqAtSpawn > 0 && seq >= crystal.seqAtSpawn) {
                crystal.seenWindow = window;
            }
        }
        // Reported at most once per tick, however many pongs follow the hit.
        if (crystalHitThisTick && !pongFlaggedThisTick && judgeTick()) {
            pongFlaggedThisTick = true;
            hard(Lang.t("C: colpo al cristallo fuori dal tick (un PONG e' arrivato dopo il"
                    + " colpo, prima della fine del tick)", "C: crystal hit outside the tick (a"
                    + " PONG arrived after the hit, before the end of the tick)"));
        }
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case SWING -> sawSwing = true;
            case DIG_START -> sawDig = true;
            case ATTACK -> sawAttack = true;
            case USE -> sawUse = true;
            case SLOT_CHANGE -> {
                // Slot changes are judged only for client protocol 769 or higher, and at most once
                // per tick.
                if (crystalHitThisTick && !slotFlaggedThisTick && judgeTick()
                        && data.getClientProtocol() >= 769) {
                    slotFlaggedThisTick = true;
                    hard(Lang.t("B: cambio slot dopo il colpo al cristallo nello stesso tick",
                            "B: slot change after the crystal hit in the same tick"));
                }
            }
            case TICK_END -> endTick();
            default -> {
            }
        }
    }

    // A dig or a swing without attack/use this tick counts as a missed click.
    private boolean strayNow() {
        return sawDig || (sawSwing && !sawAttack && !sawUse);
    }

    private void endTick() {
        // The tick one below the current client tick is treated as the one being closed.
        long closed = data.getClientTick() - 1;
        if (strayNow()) {
            lastStrayWindow = closed;
        }
        if (!aims.isEmpty()) {
            Vec2f post = data.getRotation();
            // Every aim is judged against the rotation at tick end as its post rotation, alongside
            // the rotation stored at attack time.
            for (Aim aim : aims) {
                judgeAim(aim, post.getX(), post.getY());
            }
            aims.clear();
        }
        crystalHitThisTick = false;
        pongFlaggedThisTick = false;
        slotFlaggedThisTick = false;
        sawSwing = false;
        sawDig = false;
        sawAttack = false;
        sawUse = false;
        // Every 20 ticks, guesses older than 2 s, gone ids older than 5 s and own placements more
        // than 200 ticks old are dropped.
        if (++housekeeping >= 20) {
            housekeeping = 0;
            long now = Clock.millis();
            while (!predicted.isEmpty() && now - predicted.peekFirst()[1] > 2000L) {
                predicted.pollFirst();
            }
            gone.values().removeIf(at -> now - at > 5000L);
            ownPlaced.values().removeIf(w -> closed - w > 200);
        }
    }

    /**
     * Tests run in order: a ray to the current box within reach plus slack, then a ray to the old
     * box, then a ray out to 8 blocks to catch reach, and finally the smallest miss distance.
     * Example: reach 3.0 and slack 0.3 give a limit of 3.3, so a hit at 4.1 fails the first two
     * tests and is reported at 4.1 blocks.
     */
    private void judgeAim(Aim aim, float postYaw, float postPitch) {
        MovementContext c = data.getContext();
        double[] eyes = eyeHeights(c);
        // Falls back to 3.0 when the entity range attribute is not positive.
        double reach = c.attrEntityRange > 0 ? c.attrEntityRange : 3.0;
        // Both the post and pre rotations are tried, and the player's three eye heights are all
        // passed to the ray test.
        float[][] rotations = {{postYaw, postPitch}, {aim.preYaw, aim.prePitch}};
        double slack = setting("reachSlack", 0.3);
        if (TickTape.boxRay(aim.feetX, aim.feetY, aim.feetZ, eyes, rotations, aim.box,
                reach + slack) >= 0) {
            aimOk();
            return;
        }
        if (aim.oldBox != null && TickTape.boxRay(aim.feetX, aim.feetY, aim.feetZ, eyes, rotations,
                aim.oldBox, reach + slack) >= 0) {
            aimOk();
            return;
        }
        double far = TickTape.boxRay(aim.feetX, aim.feetY, aim.feetZ, eyes, rotations,
                aim.box, 8.0);
        // A non-negative result is a hit distance; a negative result means the ray missed.
        if (far >= 0) {
            aimBad(Lang.t("D: cristallo colpito a ", "D: crystal hit at ") + round(far)
                    + Lang.t(" blocchi (portata ", " blocks (reach ") + round(reach) + ")");
            return;
        }
        double miss = TickTape.boxMiss(aim.feetX, aim.feetY, aim.feetZ, eyes, rotations,
                aim.box, reach);
        // The smaller miss of the two boxes is used, so a crystal that just moved is not judged
        // only at its new position.
        if (aim.oldBox != null) {
            miss = Math.min(miss, TickTape.boxMiss(aim.feetX, aim.feetY, aim.feetZ, eyes, rotations,
                    aim.oldBox, reach));
        }
        if (miss > setting("aimMiss", 0.1)) {
            aimBad(Lang.t("D: cristallo colpito fuori dal mirino (il raggio passa a ",
                    "D: crystal hit off the crosshair (the ray misses it by ") + round(miss)
                    + Lang.t(" blocchi)", " blocks)"));
        } else {
            aimOk();
        }
    }

    // Flags when every recent own crystal was hit in its appearance tick with no missed clicks,
    // across at least two distinct placement delays.
    private void sample(long reaction, long delay, boolean clean) {
        // The window is the reactionSamples setting (default 24) but never fewer than 10, and
        // nothing is judged until the window is full.
        int size = Math.max(10, (int) setting("reactionSamples", 24.0));
        samples.addLast(new long[]{reaction, delay, clean ? 1 : 0});
        while (samples.size() > size) {
            samples.pollFirst();
        }
        if (samples.size() < size) {
            return;
        }
        Map<Long, Integer> delays = new HashMap<>();
        for (long[] s : samples) {
            // A single sample that was not hit in its appearance tick, or that had a missed click,
            // stops the test for this round.
            if (s[0] != 0 || s[2] == 0) {
                return;
            }
            delays.merge(s[1], 1, Integer::sum);
        }
        int values = 0;
        for (int count : delays.values()) {
            // A delay value counts only if it occurs at least 3 times. Example: 24 samples split
            // 12 at delay 2 and 12 at delay 3 give two values, so the check fails.
            if (count >= 3) {
                values++;
            }
        }
        if (values >= 2) {
            // Samples are cleared, and fail is called directly, bypassing the hardScore buffer.
            samples.clear();
            fail("F: " + size + Lang.t(" cristalli propri colpiti tutti nel tick stesso in cui"
                    + " sono comparsi, senza", " own crystals all hit in the same tick they appeared,"
                    + " without") + Lang.t(" click a vuoto, anche quando la comparsa si spostava"
                    + " (ritardi dal piazzamento ", " missed clicks, even when the appearance"
                    + " timing shifted (delays from placement ") + delays.keySet() + Lang.t(" tick)",
                    " ticks)"));
        }
    }

    public boolean onPlaceClick(TickTape.UseStamp stamp, int blockX, int blockY, int blockZ) {
        // The click is stored before any early return so that onCrystalPlaced can still match it.
        lastPlaceStamp = stamp;
        lastPlaceX = blockX;
        lastPlaceY = blockY;
        lastPlaceZ = blockZ;
        if (stamp == null || !stamp.isModern() || !judgeAck()) {
            return false;
        }
        boolean tick = judgeTick();
        boolean bad = false;
        String cursor = cursorProblem(stamp);
        if (cursor != null) {
            hard(Lang.t("E: cristallo piazzato con ", "E: crystal placed with ") + cursor);
            bad = true;
        }
        // Handled outside the judgeTick branch, so it is tested whenever judgeAck holds.
        if (stamp.isSequenceZero()) {
            hard(Lang.t("E: piazzamento con numero di sequenza 0 (il client parte da 1)",
                    "E: placement with sequence number 0 (the client starts from 1)"));
            bad = true;
        }
        Placement placement = new Placement(stamp, Clock.millis());
        // The remaining tests depend on tick order; swap, item and pong issues found here are
        // marked on the placement so tickMain skips them.
        if (tick) {
            if (stamp.isOffWithoutMain()) {
                hard(Lang.t("E: cristallo piazzato con la mano sinistra senza il click della"
                        + " principale subito prima", "E: crystal placed with the off hand without"
                        + " the main-hand click right before"));
                bad = true;
            }
            if (stamp.isDifferentHit()) {
                hard(Lang.t("E: due punti cliccati diversi nello stesso tick (il mirino e' uno"
                        + " per tick)", "E: two different clicked points in the same tick (there"
                        + " is one crosshair per tick)"));
                bad = true;
            }
            if (stamp.isSandwich()) {
                hard(Lang.t("E: uso, cambio slot e piazzamento nello stesso tick (swap silenzioso)",
                        "E: use, slot change and placement in the same tick (silent swap)"));
                bad = true;
            }
            if (stamp.isAfterMove() && !stamp.isTeleportBefore()
                    && !data.recentlyTeleported() && !data.isInVehicle()) {
                hard(Lang.t("C: cristallo piazzato dopo il pacchetto di movimento (aura post)",
                        "C: crystal placed after the movement packet (post aura)"));
                bad = true;
            }
            if (swapAfter(stamp)) {
                placement.flaggedSwap = true;
                hard(Lang.t("E: cambio slot dopo il piazzamento nello stesso tick (swap silenzioso",
                        "E: slot change after the placement in the same tick (silent swap")
                        + (stamp.isSwapBack() ? Lang.t(" e ritorno", " and back") : "") + ")");
                bad = true;
            }
            if (stamp.isInventoryAfter()) {
                placement.flaggedItem = true;
                hard(Lang.t("E: oggetti spostati (menu, F o Q) dopo il piazzamento nello"
                        + " stesso tick", "E: items moved (menu, F or Q) after the placement in"
                        + " the same tick"));
                bad = true;
            }
            if (stamp.isPongAfter()) {
                placement.flaggedPong = true;
                hard(Lang.t("C: cristallo piazzato fuori dal tick (un PONG e' arrivato dopo il"
                        + " click)", "C: crystal placed outside the tick (a PONG arrived after"
                        + " the click)"));
                bad = true;
            }
        }
        // Every placement that passes the early return is queued for tickMain, which drops it
        // unjudged if judgeTick is false by then.
        placements.add(placement);
        return bad && setting("cancel", 1.0) >= 0.5;
    }

    public void onCrystalPlaced(int entityId, int blockX, int blockY, int blockZ) {
        TickTape.UseStamp stamp = lastPlaceStamp;
        // The click's tick is used only when the placed block matches the last click exactly;
        // otherwise the current client tick is used.
        long window = stamp != null && lastPlaceX == blockX && lastPlaceY == blockY
                && lastPlaceZ == blockZ ? stamp.getWindow() : data.getClientTick();
        // Once the map holds more than 64 entries it is cleared outright.
        if (ownPlaced.size() > 64) {
            ownPlaced.clear();
        }
        ownPlaced.put(entityId, window);
    }

    public void tickMain() {
        if (placements.isEmpty()) {
            return;
        }
        long now = Clock.millis();
        Iterator<Placement> it = placements.iterator();
        while (it.hasNext()) {
            Placement placement = it.next();
            TickTape.UseStamp s = placement.stamp;
            // A stamp that is still open is kept until it closes, but is dropped unjudged after
            // 2000 ms.
            if (!s.isClosed()) {
                if (now - placement.createdAt > 2000L) {
                    it.remove();
                }
                continue;
            }
            it.remove();
            if (!judgeTick()) {
                continue;
            }
            // Issues that arrived after onPlaceClick ran are reported here, once each.
            if (!placement.flaggedSwap && swapAfter(s)) {
                hard(Lang.t("E: cambio slot dopo il piazzamento nello stesso tick (swap silenzioso",
                        "E: slot change after the placement in the same tick (silent swap")
                        + (s.isSwapBack() ? Lang.t(" e ritorno", " and back") : "") + ")");
            }
            if (!placement.flaggedItem && s.isInventoryAfter()) {
                hard(Lang.t("E: oggetti spostati (menu, F o Q) dopo il piazzamento nello"
                        + " stesso tick", "E: items moved (menu, F or Q) after the placement in"
                        + " the same tick"));
            }
            if (!placement.flaggedPong && s.isPongAfter()) {
                hard(Lang.t("C: cristallo piazzato fuori dal tick (un PONG e' arrivato dopo il"
                        + " click)", "C: crystal placed outside the tick (a PONG arrived after"
                        + " the click)"));
            }
            if (!data.recentlyTeleported() && !data.isInVehicle() && !s.isTeleportInWindow()) {
                MovementContext c = data.getContext();
                double[] eyes = eyeHeights(c);
                // Block reach falls back to 4.5 when the attribute is not positive, plus 0.1 of
                // tolerance.
                double reach = (c.attrBlockRange > 0 ? c.attrBlockRange : 4.5) + 0.1;
                // When the ray misses the clicked block, the miss distance is measured against its
                // unit box using the same two rotations.
                if (TickTape.blockRay(s, eyes, reach) < 0) {
                    double[] box = {s.getX(), s.getY(), s.getZ(),
                            s.getX() + 1.0, s.getY() + 1.0, s.getZ() + 1.0};
                    double miss = TickTape.boxMiss(s.getEyeBaseX(), s.getEyeBaseY(),
                            s.getEyeBaseZ(), eyes, new float[][]{
                                {s.getPostYaw(), s.getPostPitch()},
                                {s.getPreYaw(), s.getPrePitch()}
                            }, box, reach);
                    if (miss > setting("aimMiss", 0.1)) {
                        aimBad(Lang.t("D: cristallo piazzato senza guardare il blocco (il raggio"
                                + " passa a ", "D: crystal placed without looking at the block"
                                + " (the ray misses it by ") + round(miss)
                                + Lang.t(" blocchi)", " blocks)"));
                    }
                } else {
                    aimOk();
                }
            }
            // Every placement judged here lowers hardScore, whether or not it was flagged.
            hardOk();
        }
    }

    private boolean swapAfter(TickTape.UseStamp s) {
        if (!s.isSlotAfter()) {
            return false;
        }
        // A slot change after the placement counts if another action followed it, or for any
        // client at protocol 769 or higher.
        return s.isActionAfterSlot() || data.getClientProtocol() >= 769;
    }

    // Returns a description of an implausible cursor position, or null if it looks legitimate.
    private String cursorProblem(TickTape.UseStamp s) {
        double[] eyes = eyeHeights(data.getContext());
        if (s.isExactFaceCentre(eyes)) {
            return Lang.t("il punto esatto al centro della faccia (",
                    "the exact point at the centre of the face (")
                    + s.getCursorX() + ", " + s.getCursorY() + ", " + s.getCursorZ() + ")";
        }
        // When the client claims the inside flag, only the eye test decides; the face test is
        // skipped.
        if (Boolean.TRUE.equals(s.getInside())) {
            return eyeInside(s, data.getContext().attrScale) ? null
                    : Lang.t("il flag \"dentro il blocco\" senza avere gli occhi nel blocco",
                    "the \"inside block\" flag without the eyes being inside the block");
        }
        // A block that changed within the transaction ping plus 300 ms is excused from the face
        // test.
        if (data.blockChangedRecently(s.getX(), s.getY(), s.getZ(),
                Math.max(0, data.getTransactionPing()) + 300L)) {
            return null;
        }
        if (!s.isCursorOnFace(1.0e-4)) {
            return Lang.t("un punto che non sta sulla faccia cliccata (",
                    "a point that is not on the clicked face (")
                    + s.getCursorX() + ", " + s.getCursorY() + ", " + s.getCursorZ()
                    + Lang.t(", faccia ", ", face ") + s.getFace() + ")";
        }
        return null;
    }

    static boolean eyeInside(TickTape.UseStamp s, double scale) {
        double fx = s.getEyeBaseX();
        double fy = s.getEyeBaseY();
        double fz = s.getEyeBaseZ();
        // A non-finite eye base returns true, so the inside flag goes unflagged.
        if (!Double.isFinite(fx) || !Double.isFinite(fy) || !Double.isFinite(fz)) {
            return true;
        }
        // k is the scale but never below 1.0; m widens the block by 0.35 on every side.
        double k = Math.max(1.0, scale > 0 ? scale : 1.0);
        double m = 0.35;
        if (fx < s.getX() - m || fx > s.getX() + 1.0 + m
                || fz < s.getZ() - m || fz > s.getZ() + 1.0 + m) {
            return false;
        }
        // Example: a block at y 64 with fy 63 and k 1 gives 64.97 ≥ 64 and 62.95 ≤ 65, so the eyes
        // count as inside.
        return fy + 1.62 * k + m >= s.getY() && fy + 0.3 * Math.min(1.0, k) - m <= s.getY() + 1.0;
    }

    // Eye heights for standing, sneaking and swimming/crawling poses, scaled by the player's size.
    static double[] eyeHeights(MovementContext c) {
        // A non-positive scale falls back to 1.0; scale 0.5 gives {0.81, 0.635, 0.2}.
        double scale = c.attrScale > 0 ? c.attrScale : 1.0;
        return new double[]{1.62 * scale, 1.27 * scale, 0.4 * scale};
    }

    private boolean judgeAck() {
        // Every test requires the check to be enabled and the client not to be a Bedrock client.
        return isEnabled() && !data.isBedrockClient();
    }

    private boolean judgeTick() {
        int protocol = data.getClientProtocol();
        // Tick-order tests also need tick-end support, a client protocol from 768 to 774 inclusive
        // and the tickOrder setting at 0.5 or more.
        return judgeAck() && data.supportsTickEnd() && protocol >= 768 && protocol <= 774
                && setting("tickOrder", 1.0) >= 0.5;
    }

    private synchronized void hard(String info) {
        // Each violation adds 1; with the default maxBuffer of 1.0 the second one in a row without
        // decay calls fail and resets the score to 0.
        hardScore += 1.0;
        data.debug("&7autocrystal: " + info);
        if (hardScore > setting("maxBuffer", 1.0)) {
            hardScore = 0.0;
            fail(info);
        }
    }

    private synchronized void hardOk() {
        hardScore = Math.max(0.0, hardScore - setting("reward", 0.02));
    }

    private synchronized void aimBad(String info) {
        aimScore += 1.0;
        data.debug("&7autocrystal: " + info + " (" + round(aimScore) + ")");
        // With the default of 3.0, the fourth bad aim in a row without decay calls fail.
        if (aimScore > setting("aimMaxBuffer", 3.0)) {
            aimScore = 0.0;
            fail(info);
        }
    }

    private synchronized void aimOk() {
        // A good aim decays both buffers, so it also offsets hard violations.
        aimScore = Math.max(0.0, aimScore - setting("aimDecay", 0.05));
        hardScore = Math.max(0.0, hardScore - setting("reward", 0.02));
    }

    private static double round(double value) {
        // Rounds to two decimals, for example 3.14159 becomes 3.14.
        return Math.round(value * 100.0) / 100.0;
    }
}
