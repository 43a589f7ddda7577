package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.aim.IdleAimGate;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;

import java.util.function.Consumer;

/**
 * AfkMacroCheck: flags anti-AFK macros.
 *
 * Each tick feeds the view, position, held keys and hand use to an {@link AfkMacroDetector}, which
 * reports one of these rules:
 *  - period: actions starting at an exactly repeated interval;
 *  - closed: actions that keep coming back exactly to where they started;
 *  - shape: view turns identical tick by tick;
 *  - spin: the view turning by the same step for spinTicks ticks;
 *  - random: one-axis view snaps out of combat, off the mouse grid or with the other axis exactly still.
 */
public final class AfkMacroCheck extends Check {

    /** Test hook: receives {rule, detail} for every flag. */
    public static volatile Consumer<double[]> testEvents;
    /**
     * Window passed to IdleAimGate.judged on every tick.
     */
    private static final long COMBAT_WINDOW = 3000L;

    private final AfkMacroDetector detector = new AfkMacroDetector();
    private boolean collided;
    private boolean hand;
    private boolean wasDamaged;
    private boolean launched;

    public AfkMacroCheck(PlayerData data) {
        super(data, "World", "afkmacro");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (update.isHorizontalCollision()) {
            // Collision is latched until tick end, so several movements in one tick count once.
            collided = true;
        }
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        PacketSignal.Type type = signal.getType();
        if (type == PacketSignal.Type.TICK_END) {
            endTick();
        } else if (type == PacketSignal.Type.SWING
                || type == PacketSignal.Type.ATTACK
                || type == PacketSignal.Type.USE
                || type == PacketSignal.Type.DIG_START
                || type == PacketSignal.Type.DROP) {
            // Any of these signals during a tick counts as hand use for that tick.
            hand = true;
        }
    }

    private void endTick() {
        // The latched flags are taken and cleared, so each tick reports only its own events.
        boolean collision = collided;
        boolean usedHand = hand;
        collided = false;
        hand = false;

        // Only the first tick of recent damage counts as a hit.
        boolean damaged = data.recentlyDamaged();
        // If recentlyDamaged holds over ticks 5 to 8, only tick 5 is a hit. A new hit needs a tick
        // without damage in between.
        boolean hit = damaged && !wasDamaged;
        // This is updated before the gate below, so an unjudged span does not produce a stale hit
        // later.
        wasDamaged = damaged;

        MovementContext ctx = data.getContext();
        if (!judgeable(ctx)) {
            // After a reset the detector's next tick only anchors its state, so motion across the
            // unjudged span is never measured.
            detector.reset();
            launched = false;
            return;
        }

        // After a push the player stays counted as pushed until landing.
        boolean pushedNow = data.recentlyPushed();
        if (pushedNow) {
            launched = true;
        } else if (data.isOnGround()) {
            // Once launched, the player stays pushed while airborne and stops counting as pushed
            // only on ground.
            launched = false;
        }
        // Displacement that is not the player's own doing.
        boolean pushed = pushedNow || launched || ctx.nearbyPushers > 0
                || MovementContext.recent(ctx.lastPistonAt, 1500L)
                || MovementContext.recent(ctx.lastEntitySupportAt, 1000L);

        // Held movement keys as a bitmask; none when the input is unknown.
        int keys = 0;
        // Unknown input leaves the mask at 0, the same as holding no keys.
        if (ctx.inputKnown) {
            if (ctx.inputForward > 0) keys |= AfkMacroDetector.KEY_FORWARD;
            else if (ctx.inputForward < 0) keys |= AfkMacroDetector.KEY_BACK;
            if (ctx.inputSideways > 0) keys |= AfkMacroDetector.KEY_LEFT;
            else if (ctx.inputSideways < 0) keys |= AfkMacroDetector.KEY_RIGHT;
            if (ctx.inputJump) keys |= AfkMacroDetector.KEY_JUMP;
        }

        // Settings are read again every tick and clamped to floors. A periodN of 3 becomes 5, and
        // turnWeight is kept within 1 to 100.
        detector.periodN = Math.max(5, (int) setting("periodN", 20.0));
        detector.closedScore = Math.max(10, (int) setting("closedScore", 60.0));
        detector.turnWeight = Math.max(1, Math.min(100, (int) setting("turnWeight", 3.0)));
        detector.shapeN = Math.max(3, (int) setting("shapes", 8.0));
        detector.spinN = Math.max(100, (int) setting("spinTicks", 600.0));
        detector.randomN = Math.max(10, (int) setting("randomSnaps", 40.0));
        detector.pureN = Math.max(50, (int) setting("pureSnaps", 200.0));

        SensitivityResolver sens = data.getSensitivity();
        boolean aimJudged = IdleAimGate.judged(data, COMBAT_WINDOW);
        int rule = detector.tick(data.getRotation().getX(), data.getRotation().getY(),
                data.getLastX(), data.getLastY(), data.getLastZ(),
                collision, keys, ctx.packetSneaking, usedHand, pushed, hit,
                sens.getQuantum(), sens.getUncertainty(), aimJudged);
        if (rule != AfkMacroDetector.NONE) flag(rule, detector.detail);
    }

    /* Only modern, non-Bedrock clients whose view and movement are their own: no vehicle, fluid,
       bubble column, teleport, server-turned view, cinematic camera, spectator, gliding, riptide or death. */
    private boolean judgeable(MovementContext ctx) {
        if (!(isEnabled() && data.supportsTickEnd() && data.isModernClient() && !data.isBedrockClient())) {
            return false;
        }
        if (data.isInVehicle() || MovementContext.recent(ctx.lastVehicleAt, 1000L)) return false;
        if (data.isInLiquid() || ctx.inWaterNowOrRecently() || MovementContext.recent(ctx.lastWaterAt, 1000L)
                || ctx.inBubbleColumn || MovementContext.recent(ctx.lastBubbleAt, 1000L)
                || MovementContext.recent(ctx.lastLavaAt, 1000L)) return false;
        if (data.recentlyTeleported() || data.viewTurnedByServer() || data.getCinematic().isCinematic()) {
            return false;
        }
        return !data.isSpectator() && !data.wasSpectatorRecently(2000L)
                && !data.isGliding() && !ctx.riptiding && !ctx.dead;
    }

    private void flag(int rule, double detail) {
        Consumer<double[]> sink = testEvents;
        // The volatile hook is read once into a local, so clearing it concurrently cannot fail
        // between the test and the call.
        if (sink != null) sink.accept(new double[]{rule, detail});
        String why;
        switch (rule) {
            case AfkMacroDetector.PERIOD:
                why = Lang.t("azioni ripetute ogni ", "actions repeated every ") + (long) detail
                        + Lang.t(" tick esatti, ", " ticks exactly, ") + detector.periodN
                        + Lang.t(" volte di fila", " times in a row");
                break;
            case AfkMacroDetector.CLOSED:
                why = Lang.t("ogni azione torna esattamente al punto di partenza (punteggio ",
                        "every action comes back exactly where it started (score ") + (long) detail + ")";
                break;
            case AfkMacroDetector.SHAPE:
                why = detector.shapeN + Lang.t(" giri di visuale identici tick per tick (",
                        " turns of the view identical tick by tick (") + (long) detail
                        + Lang.t(" tick ciascuno)", " ticks each)");
                break;
            case AfkMacroDetector.RANDOM:
                why = Lang.t("visuale girata a scatti casuali fuori dal combattimento: ",
                        "view turned in random snaps out of combat: ") + (long) detail + (detector.randomPure
                        ? Lang.t(" scatti di fila in un tick, su un asse solo con l'altro fermo esatto",
                        " snaps in a row of one tick, on one axis only with the other exactly still")
                        : Lang.t(" scatti di fila in un tick, su un asse solo e fuori dalla griglia del mouse",
                        " snaps in a row of one tick, on one axis only and off the mouse grid"));
                break;
            default:
                // SPIN: detail is the step in degrees per tick
                why = Lang.t("visuale che gira dello stesso passo per ", "view turning by the same step for ")
                        + detector.spinN + Lang.t(" tick (", " ticks (") + Math.round(detail * 1000) / 1000.0
                        + Lang.t(" gradi a tick)", " degrees per tick)");
                break;
        }
        increaseBuffer(1.0, 0.5, Lang.t("macro anti-AFK: ", "anti-AFK macro: ") + why);
    }
}
