/*
 * Flags inventory and container behaviour from click, input, rotation and attack events, and tags
 * each reason with a letter in its message. Server open and close calls keep the current container
 * id, its acknowledgement marker and a map of per-window deadlines. onClick tests each click
 * against that map, time in a portal, movement keys held under one input sequence, and shift-click
 * streaks. onRotation and onAttack flag activity while an acknowledged container is shown. When
 * none is shown and a window 0 click was never followed by a close, they start a throttled
 * crafting-grid query. The buffer rises through increaseBuffer and falls through decay and a small
 * reward for clean clicks.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.TransactionTracker;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.util.Clock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public final class InventoryCheck extends Check {

    /**
     * Id of the container the server last opened, or -1 after a close.
     */
    private volatile int containerId = -1;

    /**
     * Marker sent with the open. containerVisible waits for its acknowledgement, and 0 means no
     * marker was sent.
     */
    private volatile int openMarker;

    /**
     * Deadline stored for a window while it is open. No clock value exceeds it, so an open window
     * never expires.
     */
    private static final long OPEN = Long.MAX_VALUE;

    /**
     * Maps a window id to the last millisecond a click in it is accepted. The value is OPEN while
     * the window is open and a grace deadline after a server close; a client close removes the
     * entry.
     */
    private final ConcurrentHashMap<Integer, Long> windows = new ConcurrentHashMap<>();

    /**
     * Until an open is seen, clicks in unknown or expired windows are flagged only after learnMs
     * has passed since creation.
     */
    private volatile boolean openSeen;

    private final long createdAt = Clock.millis();

    /**
     * inputSeq counts changes in movement keys. anchorTick and anchorInputSeq hold the tick and
     * sequence of the first click made under the current keys, and Long.MIN_VALUE means there is
     * no anchor.
     */
    private int inputSeq;
    private long anchorTick = Long.MIN_VALUE;
    private int anchorInputSeq;
    private float lastInputForward;
    private float lastInputSideways;
    private boolean lastInputJump;

    /**
     * Tick of the last counted QUICK_MOVE click, and how many consecutive ticks have had one.
     */
    private long lastStealTick = Long.MIN_VALUE;
    private int stealStreak;

    private long lastDecayAt;

    /**
     * Set by a click in window 0. Any open or close, a respawn, a teleport or a forced close
     * clears it. The time and tick of that click gate the carry probe.
     */
    private volatile boolean inventoryUsed;
    private volatile long inventoryClickAt;
    private volatile long inventoryClickTick;

    /**
     * Time of the last grid query, used to allow at most one query per second.
     */
    private volatile long lastGridProbe;

    /**
     * When non-null, this replaces the platform grid lookup. It runs on the calling thread and
     * passes no player to close.
     */
    public static volatile ToIntFunction<PlayerData> testGrid;

    public InventoryCheck(PlayerData data) {
        super(data, "Inventory", "inventory");
    }

    /**
     * A new open clears window 0 use and the steal streak, and marks the window OPEN.
     */
    public void onServerOpen(int windowId, int marker) {
        inventoryUsed = false;
        containerId = windowId;
        openMarker = marker;
        stealStreak = 0;
        lastStealTick = Long.MIN_VALUE;
        openSeen = true;
        windows.put(windowId, OPEN);
    }

    public void onOpenAcked(long clientTick) {
    }

    public int getOpenMarker() {
        return openMarker;
    }

    /**
     * Closing sets a grace deadline instead of removing the window, so clicks still in flight are
     * accepted.
     */
    public void onServerClose() {
        inventoryUsed = false;
        int id = containerId;
        containerId = -1;
        if (id >= 0) {
            closeLater(id);
        }
    }

    public void onServerClose(int windowId) {
        inventoryUsed = false;
        if (containerId == windowId) {
            containerId = -1;
        }
        closeLater(windowId);
    }

    /**
     * Grace is twice the transaction ping plus closeGraceMs; a 50 ms ping with the default 400
     * gives 500 ms. computeIfPresent leaves windows that were never opened unknown.
     */
    private void closeLater(int windowId) {
        long grace = 2L * Math.max(0, data.getTransactionPing())
                + (long) setting("closeGraceMs", 400.0);
        windows.computeIfPresent(windowId, (k, v) -> Clock.millis() + grace);
    }

    public void onClientClose() {
        inventoryUsed = false;
        containerId = -1;
        anchorTick = Long.MIN_VALUE;
    }

    public void onClientClose(int windowId) {
        // Removing the entry makes later clicks in this window count as unknown.
        windows.remove(windowId);
        onClientClose();
    }

    /**
     * A container counts as shown only after its marker is acknowledged and openSettleMs (150 by
     * default) has passed since then.
     */
    private boolean containerVisible() {
        if (containerId < 0) {
            return false;
        }
        TransactionTracker tx = data.getTransactions();
        long ack = openMarker == 0 ? 0L : tx.markerAckTime(openMarker);
        return ack != 0L && Clock.millis() - ack > setting("openSettleMs", 150.0);
    }

    /**
     * The buffer drains by elapsed seconds times decayPerSecond; 10 s at 0.05 removes 0.5. The
     * first call only records the time.
     */
    private void decay() {
        long now = Clock.millis();
        if (lastDecayAt != 0L && now > lastDecayAt) {
            decreaseBuffer((now - lastDecayAt) / 1000.0 * setting("decayPerSecond", 0.05));
        }
        lastDecayAt = now;
    }

    public void onInput(float forward, float sideways, boolean jump) {
        // Only a change in keys bumps inputSeq, so holding the same keys keeps one sequence.
        if (forward != lastInputForward || sideways != lastInputSideways
                || jump != lastInputJump) {
            inputSeq++;
            lastInputForward = forward;
            lastInputSideways = sideways;
            lastInputJump = jump;
        }
    }

    public void onRespawn() {
        inventoryUsed = false;
    }

    public void onClick(int windowId, String clickType, int slot) {
        // Window 0 use is recorded even when the check is disabled, so the carry probe still sees
        // it.
        if (windowId == 0) {
            inventoryUsed = true;
            inventoryClickAt = Clock.millis();
            inventoryClickTick = data.getClientTick();
        }
        if (!isEnabled()) {
            return;
        }
        decay();
        MovementContext c = data.getContext();
        boolean flagged = false;

        if (windowId != 0 && !data.isBedrockClient()) {
            Long until = windows.get(windowId);
            boolean unknown = until == null;
            boolean expired = until != null && Clock.millis() > until;
            // Check E needs either an open seen before or learnMs (120 s by default) since
            // creation. The window must also be unknown or past its grace deadline.
            if ((openSeen || Clock.millis() - createdAt
                    > (long) setting("learnMs", 120_000.0))
                    && (unknown || expired)) {
                flagged = true;
                increaseBuffer(1.0, setting("maxBuffer", 3.0),
                        Lang.t("E: click (" + clickType + ") nella finestra ",
                                "E: click (" + clickType + ") in window ") + windowId
                        + Lang.t(" che il server non ha aperto",
                        " that the server never opened"));
            }
        }

        long inPortal = c.portalSince;
        // Check D flags a click made after at least portalMs (800 by default) inside a portal.
        if (inPortal > 0L && data.isModernClient() && !data.isBedrockClient()
                && !data.recentlyTeleported()
                && Clock.millis() - inPortal >= (long) setting("portalMs", 800.0)) {
            flagged = true;
            increaseBuffer(1.0, setting("maxBuffer", 3.0),
                    Lang.t("D: click nell'inventario (", "D: inventory click (")
                    + clickType + Lang.t(") da ", ") after ")
                    + (Clock.millis() - inPortal) + Lang.t(" ms dentro un portale"
                            + " del Nether (il client chiude le",
                    " ms inside a Nether portal (the client closes")
                    + Lang.t(" schermate da solo)", " screens on its own)"));
        }

        // In creative, in a vehicle or without tick-end support, the key anchor is dropped and the
        // method ends. Checks A and C and the reward are skipped.
        if (c.creative || data.isInVehicle() || !data.supportsTickEnd()) {
            anchorTick = Long.MIN_VALUE;
            return;
        }
        long tick = data.getClientTick();

        boolean keys = c.inputKnown
                && (c.inputForward != 0.0f || c.inputSideways != 0.0f || c.inputJump);
        if (keys) {
            // Check A flags a click made keyTicks or more after the anchor with the same keys
            // still held. Example: anchor at tick 100 and a click at 103 with the default 3. A
            // flag does not move the anchor, so later clicks under the same keys flag too.
            boolean sameKeys = anchorTick != Long.MIN_VALUE
                    && anchorInputSeq == inputSeq;
            if (sameKeys && tick - anchorTick >= (long) setting("keyTicks", 3.0)
                    && data.isMovingHorizontally()
                    && !data.recentlyTeleported() && !data.recentlyPushed()
                    && !data.isGliding() && !c.inWaterNowOrRecently()) {
                flagged = true;
                increaseBuffer(1.0, setting("maxBuffer", 3.0),
                        Lang.t("A: click nell'inventario camminando (",
                                "A: inventory click while walking (") + clickType + ", "
                        + (tick - anchorTick) + " tick)");
            }
            if (!sameKeys) {
                anchorTick = tick;
                anchorInputSeq = inputSeq;
            }
        } else {
            anchorTick = Long.MIN_VALUE;
        }

        // Check C counts at most one shift-click per tick. A click on the next tick extends the
        // streak and a gap restarts it at 1. With the default 10, clicks on ticks 200 to 209 flag
        // on the tenth, and the streak resets.
        if (windowId > 0 && windowId == containerId
                && clickType.equals("QUICK_MOVE") && tick != lastStealTick) {
            stealStreak = (tick == lastStealTick + 1L) ? stealStreak + 1 : 1;
            lastStealTick = tick;
            int need = (int) setting("stealTicks", 10.0);
            if (stealStreak >= need) {
                stealStreak = 0;
                flagged = true;
                increaseBuffer(1.0, setting("maxBuffer", 3.0),
                        "C: " + need + Lang.t(" tick di fila con uno shift-click"
                                        + " (stealer)",
                                " ticks in a row with a shift-click (stealer)"));
            }
        }
        // The reward only applies to clicks that get past the early return above.
        if (!flagged) {
            decreaseBuffer(setting("reward", 0.05));
        }
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // A teleport clears window 0 use before the enabled test, so this happens even when the
        // check is disabled.
        if (data.recentlyTeleported()) {
            inventoryUsed = false;
        }
        if (!isEnabled() || data.recentlyTeleported() || data.isInVehicle()) {
            return;
        }
        // Rotation size is the sum of the absolute yaw and pitch deltas, in degrees.
        double moved = Math.abs(update.getDeltaYaw()) + Math.abs(update.getDeltaPitch());
        // With no container shown, a turn can only point to an inventory left open.
        if (!containerVisible()) {
            if (moved > setting("minRotation", 1.0) && inventoryLeftOpen()) {
                suspectCarry(Lang.t("si gira (", "turns (") + MathUtil.round(moved, 2)
                        + Lang.t(" gradi)", " degrees)"));
            }
            return;
        }
        decay();
        if (moved > setting("minRotation", 1.0)) {
            increaseBuffer(1.0, setting("maxBuffer", 3.0),
                    Lang.t("B: si gira con un contenitore aperto (",
                            "B: turns with a container open (")
                    + MathUtil.round(moved, 2) + Lang.t(" gradi)", " degrees)"));
        }
    }

    @Override
    public void onAttack() {
        if (!isEnabled()) {
            return;
        }
        if (!containerVisible()) {
            if (inventoryLeftOpen()) {
                suspectCarry("colpisce");
            }
            return;
        }
        decay();
        // An attack adds 1.5, against 1.0 for a turn.
        increaseBuffer(1.5, setting("maxBuffer", 3.0),
                Lang.t("B: attacca con un contenitore aperto",
                        "B: attacks with a container open"));
    }

    /**
     * Needs carryMs (250 by default) since the last window 0 click. Where tick ends are supported,
     * at least one later client tick is also required.
     */
    private boolean inventoryLeftOpen() {
        if (!inventoryUsed || data.getContext().creative || data.isBedrockClient()
                || data.isInVehicle()) {
            return false;
        }
        if (Clock.millis() - inventoryClickAt < (long) setting("carryMs", 250.0)) {
            return false;
        }
        return !data.supportsTickEnd() || data.getClientTick() > inventoryClickTick;
    }

    private void suspectCarry(String what) {
        long now = Clock.millis();
        // The probe time is set before the query, so an empty or failed query still waits a full
        // second.
        if (now - lastGridProbe < 1000L) {
            return;
        }
        lastGridProbe = now;
        ToIntFunction<PlayerData> probe = testGrid;
        if (probe != null) {
            judgeCarry(probe.applyAsInt(data), what, null);
            return;
        }
        Platform plugin = Platform.get();
        if (plugin == null || !plugin.isRunning()) {
            return;
        }
        // The player lookup and the grid read are handed to runSync, and judgeCarry runs inside
        // that task.
        plugin.runSync(() -> {
            PlayerHandle player = plugin.player(data.getUuid());
            if (player == null || !player.isOnline()) {
                return;
            }
            judgeCarry(player.craftingGridItems(), what, player);
        });
    }

    private void judgeCarry(int items, String what, PlayerHandle player) {
        // inventoryUsed is tested again because it may have been cleared while the query was
        // pending.
        if (items <= 0 || !inventoryUsed) {
            return;
        }
        increaseBuffer(setting("carryWeight", 2.0), setting("maxBuffer", 3.0),
                "F: " + what + Lang.t(" con ", " with ") + items
                + Lang.t(" oggetti nella griglia 2x2 e l'inventario"
                        + " mai chiuso (MoreCarry)",
                " items in the 2x2 grid and the inventory never closed (MoreCarry)"));
        // With carryClose at 0.5 or more, the inventory is closed and the flag cleared. Only the
        // platform path can do this, since the probe passes no player.
        if (player != null && setting("carryClose", 1.0) >= 0.5) {
            player.closeInventory();
            inventoryUsed = false;
        }
    }
}
