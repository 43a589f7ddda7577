/*
 * Holds one player's state and fans each event from the packet listeners and server tasks out to
 * that player's checks. The handle and on methods first update the shared state, then run every
 * check's hook through dispatch, or one check through guard, so a throwing check is logged once
 * per class and never stops the rest. A move goes through a fixed pipeline: velocity queue,
 * riptide window, prediction engine, exact engine, recorder, checks, velocity grading, mitigation,
 * and only then the new base. Client ticks advance by one of three clocks, depending on protocol
 * and on tick ends; each closes with a tick signal.
 */
package dev.prisma.ac.data;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.aim.AimFactorCheck;
import dev.prisma.ac.check.aim.AimHeuristicCheck;
import dev.prisma.ac.check.aim.AimInvalidCheck;
import dev.prisma.ac.check.aim.AimModelCheck;
import dev.prisma.ac.check.aim.AimNoiseCheck;
import dev.prisma.ac.check.aim.AimPatternCheck;
import dev.prisma.ac.check.aim.AimPerfectRotationCheck;
import dev.prisma.ac.check.aim.AimQuantizationCheck;
import dev.prisma.ac.check.aim.AimRestCheck;
import dev.prisma.ac.check.aim.AimRnnCheck;
import dev.prisma.ac.check.aim.AimRoundingCheck;
import dev.prisma.ac.check.aim.AimSmoothingCheck;
import dev.prisma.ac.check.aim.AimSnapCheck;
import dev.prisma.ac.check.aim.AimTargetCheck;
import dev.prisma.ac.check.aim.DerpCheck;
import dev.prisma.ac.check.aim.FixedRangeCheck;
import dev.prisma.ac.check.aim.HugeTurnCheck;
import dev.prisma.ac.check.aim.MultiRotationCheck;
import dev.prisma.ac.check.combat.AimAssistCheck;
import dev.prisma.ac.check.combat.AuraBotCheck;
import dev.prisma.ac.check.combat.AutoAnchorCheck;
import dev.prisma.ac.check.combat.AutoArmorCheck;
import dev.prisma.ac.check.combat.AutoClickerCheck;
import dev.prisma.ac.check.combat.AutoCrystalCheck;
import dev.prisma.ac.check.combat.AutoTotemCheck;
import dev.prisma.ac.check.combat.AutoWeaponCheck;
import dev.prisma.ac.check.combat.BacktrackCheck;
import dev.prisma.ac.check.combat.CriticalsCheck;
import dev.prisma.ac.check.combat.DroppedAttackCheck;
import dev.prisma.ac.check.combat.HandNoClipCheck;
import dev.prisma.ac.check.combat.HitFlickCheck;
import dev.prisma.ac.check.combat.HitboxCheck;
import dev.prisma.ac.check.combat.InventoryCheck;
import dev.prisma.ac.check.combat.JumpResetCheck;
import dev.prisma.ac.check.combat.KeepSprintCheck;
import dev.prisma.ac.check.combat.KillAuraCheck;
import dev.prisma.ac.check.combat.KillAuraReactionCheck;
import dev.prisma.ac.check.combat.LockPointCheck;
import dev.prisma.ac.check.combat.LureCheck;
import dev.prisma.ac.check.combat.MaceCheck;
import dev.prisma.ac.check.combat.MultiActionCheck;
import dev.prisma.ac.check.combat.ProjectileAimCheck;
import dev.prisma.ac.check.combat.ReachCheck;
import dev.prisma.ac.check.combat.SilentAuraCheck;
import dev.prisma.ac.check.combat.SmartCritCheck;
import dev.prisma.ac.check.combat.StillSnapCheck;
import dev.prisma.ac.check.combat.SuperKnockbackCheck;
import dev.prisma.ac.check.combat.SwitchAuraCheck;
import dev.prisma.ac.check.combat.TriggerBotCheck;
import dev.prisma.ac.check.combat.VehicleOneHitCheck;
import dev.prisma.ac.check.combat.VelocityCheck;
import dev.prisma.ac.check.movement.AntiCactusCheck;
import dev.prisma.ac.check.movement.BoatFlyCheck;
import dev.prisma.ac.check.movement.BoatPhysicsCheck;
import dev.prisma.ac.check.movement.ClutchCheck;
import dev.prisma.ac.check.movement.ElytraCheck;
import dev.prisma.ac.check.movement.FastClimbCheck;
import dev.prisma.ac.check.movement.FastFallCheck;
import dev.prisma.ac.check.movement.FlyCheck;
import dev.prisma.ac.check.movement.HighJumpCheck;
import dev.prisma.ac.check.movement.HorsePhysicsCheck;
import dev.prisma.ac.check.movement.JesusCheck;
import dev.prisma.ac.check.movement.LongJumpCheck;
import dev.prisma.ac.check.movement.LowHopCheck;
import dev.prisma.ac.check.movement.MountSpeedCheck;
import dev.prisma.ac.check.movement.MoveFixCheck;
import dev.prisma.ac.check.movement.NoClipCheck;
import dev.prisma.ac.check.movement.NoFallCheck;
import dev.prisma.ac.check.movement.NoSaddleCheck;
import dev.prisma.ac.check.movement.NoSlowCheck;
import dev.prisma.ac.check.movement.NoWebCheck;
import dev.prisma.ac.check.movement.PhysicsCheck;
import dev.prisma.ac.check.movement.PigPhysicsCheck;
import dev.prisma.ac.check.movement.PredictionCheck;
import dev.prisma.ac.check.movement.RiptidePhysicsCheck;
import dev.prisma.ac.check.movement.SimulationCheck;
import dev.prisma.ac.check.movement.SpeedCheck;
import dev.prisma.ac.check.movement.SprintCheck;
import dev.prisma.ac.check.movement.StepCheck;
import dev.prisma.ac.check.movement.StrafeCheck;
import dev.prisma.ac.check.movement.StriderPhysicsCheck;
import dev.prisma.ac.check.movement.TimerCheck;
import dev.prisma.ac.check.packet.AutoRespawnCheck;
import dev.prisma.ac.check.packet.BadPacketsCheck;
import dev.prisma.ac.check.packet.BlinkCheck;
import dev.prisma.ac.check.packet.FakeLagCheck;
import dev.prisma.ac.check.packet.FastUseCheck;
import dev.prisma.ac.check.packet.PacketLimitCheck;
import dev.prisma.ac.check.packet.PingSpoofCheck;
import dev.prisma.ac.check.packet.ResourcePackCheck;
import dev.prisma.ac.check.world.AbortBreakingCheck;
import dev.prisma.ac.check.world.AfkMacroCheck;
import dev.prisma.ac.check.world.AirPlaceCheck;
import dev.prisma.ac.check.world.AutoFishCheck;
import dev.prisma.ac.check.world.BaritoneCheck;
import dev.prisma.ac.check.world.BreakCheck;
import dev.prisma.ac.check.world.EdgeTimingCheck;
import dev.prisma.ac.check.world.GodBridgeCheck;
import dev.prisma.ac.check.world.NukerCheck;
import dev.prisma.ac.check.world.ScaffoldCheck;
import dev.prisma.ac.compat.Floodgate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.ReplayBuffer;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.mitigation.PlayerMitigation;
import dev.prisma.ac.modcheck.ModCheck;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.physics.ExactEngine;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.prediction.PredictionEngine;
import dev.prisma.ac.record.AimRecorder;
import dev.prisma.ac.record.RecorderService;
import dev.prisma.ac.util.Clock;
import lombok.Getter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Everything known about one player: the state the packet listeners and the server tasks feed in,
 * the checks, and the dispatch that drives their hooks. Packet handlers run on the player's netty
 * thread and the tasks on the main thread, so shared scalars are volatile, as in MovementContext.
 */
public final class PlayerData {

    /** The server's protocol, set by PacketEventsHook at start-up; 774 (1.21.11) until then. */
    public static volatile int serverProtocol = 774;

    /** Protocols: 768 = 1.21.2 (tick end and keys), 47 = 1.8, 769 = 1.21.4 (PLAYER_LOADED). */
    private static final int MODERN = 768, LEGACY_MAX = 47, LOADED_PACKET = 769;
    /** Tick ends count as supported while the last one is this recent. */
    private static final long TICK_END_STALE_MS = 1000L;
    /** A packet tick further than this from the previous one skipped client ticks: uncertain. */
    private static final long PACKET_TICK_GAP_MS = 100L;
    /** An exact-engine offset up to this confirms the move (PhysicsCheck's default tolerance). */
    private static final double EXACT_TOLERANCE = 0.003;
    /** The first knocked move is velocity plus one tick of input (sprint jump included). */
    private static final double EARLY_H_TOL = 0.35;
    /** A spear seen this recently still explains a stab. */
    private static final long STAB_GRACE_MS = 500L;
    /** Sent teleports stop counting as pending after this long without a confirm. */
    private static final long TELEPORT_EXPIRE_MS = 5000L;
    /** Hurt immunity after a hit (10 ticks): a second hit inside it may not slow. */
    private static final long HURT_IMMUNITY_MS = 500L;

    /**
     * Static, so it is shared by every player: a failing check class produces one warning per run,
     * not one per player.
     */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();

    // --- identity ---------------------------------------------------------------------------
    @Getter private final UUID uuid;
    @Getter private final String name;
    /**
     * -1 until setEntityId is called.
     */
    private volatile int entityId = -1;
    /**
     * A Boolean, so that null can mean Floodgate has not been asked yet.
     */
    private volatile Boolean bedrock;
    /**
     * -1 means unknown. setClientProtocol ignores values of zero or below, so once a protocol is
     * known it never returns to unknown.
     */
    private volatile int clientProtocol = -1;

    // --- owned components (Lombok getters) ---------------------------------------------------
    @Getter private final MovementContext context = new MovementContext();
    @Getter private final TransactionTracker transactions = new TransactionTracker();
    @Getter private final TickTape tickTape = new TickTape(this);
    @Getter private final ClientEntityView entityView = new ClientEntityView();
    @Getter private final SeenEntities seenEntities = new SeenEntities();
    @Getter private final StateSync stateSync = new StateSync();
    @Getter private final CheckGate gate = new CheckGate();
    @Getter private final CinematicDetector cinematic = new CinematicDetector();
    @Getter private final SensitivityResolver sensitivity = new SensitivityResolver();
    @Getter private final ExactEngine exactEngine = new ExactEngine();
    @Getter private final PendingVelocity.Queue pendingVelocities = new PendingVelocity.Queue();
    @Getter private final PlayerMitigation mitigation = new PlayerMitigation();
    @Getter private final ReplayBuffer replay = new ReplayBuffer();
    @Getter private volatile Prediction prediction;
    @Getter private volatile CollisionSnapshot collisionSnapshot;
    private final PredictionEngine predictionEngine = new PredictionEngine();
    private final RiptideWindow riptideWindow = new RiptideWindow();
    /**
     * Built at the end of the constructor, after the check list, and driven only from
     * handlePacketSignal.
     */
    private final AimRecorder aimRecorder;
    /**
     * Registration order is dispatch order for every hook.
     */
    private final List<Check> checks;

    // --- checks: those with a caller-facing getter, and those PlayerData drives itself --------
    @Getter private final AuraBotCheck auraBotCheck;
    @Getter private final AutoAnchorCheck autoAnchorCheck;
    @Getter private final AutoArmorCheck autoArmorCheck;
    @Getter private final AutoCrystalCheck autoCrystalCheck;
    @Getter private final AutoTotemCheck autoTotemCheck;
    @Getter private final AutoWeaponCheck autoWeaponCheck;
    @Getter private final BacktrackCheck backtrackCheck;
    @Getter private final CriticalsCheck criticalsCheck;
    @Getter private final HandNoClipCheck handNoClipCheck;
    @Getter private final HitboxCheck hitboxCheck;
    @Getter private final InventoryCheck inventoryCheck;
    @Getter private final JumpResetCheck jumpResetCheck;
    @Getter private final KeepSprintCheck keepSprintCheck;
    @Getter private final LureCheck lureCheck;
    @Getter private final MaceCheck maceCheck;
    @Getter private final MultiActionCheck multiActionCheck;
    @Getter private final ReachCheck reachCheck;
    @Getter private final SuperKnockbackCheck superKnockbackCheck;
    @Getter private final TriggerBotCheck triggerBotCheck;
    @Getter private final VehicleOneHitCheck vehicleOneHitCheck;
    @Getter private final VelocityCheck velocityCheck;
    @Getter private final AntiCactusCheck antiCactusCheck;
    @Getter private final BoatPhysicsCheck boatPhysicsCheck;
    @Getter private final HorsePhysicsCheck horsePhysicsCheck;
    @Getter private final MountSpeedCheck mountSpeedCheck;
    @Getter private final NoSaddleCheck noSaddleCheck;
    @Getter private final PigPhysicsCheck pigPhysicsCheck;
    @Getter private final StriderPhysicsCheck striderPhysicsCheck;
    @Getter private final AutoRespawnCheck autoRespawnCheck;
    @Getter private final BadPacketsCheck badPacketsCheck;
    @Getter private final BlinkCheck blinkCheck;
    @Getter private final FakeLagCheck fakeLagCheck;
    @Getter private final PacketLimitCheck packetLimitCheck;
    @Getter private final PingSpoofCheck pingSpoofCheck;
    @Getter private final ResourcePackCheck resourcePackCheck;
    @Getter private final AbortBreakingCheck abortBreakingCheck;
    @Getter private final AirPlaceCheck airPlaceCheck;
    @Getter private final AutoFishCheck autoFishCheck;
    @Getter private final BaritoneCheck baritoneCheck;
    @Getter private final BreakCheck breakCheck;
    @Getter private final GodBridgeCheck godBridgeCheck;
    @Getter private final NukerCheck nukerCheck;
    @Getter private final ScaffoldCheck scaffoldCheck;
    @Getter private final ModCheck modCheck;
    /**
     * Kept only to call them directly: the timer from flying packets and tick ends, elytra from
     * onStartGlide, boat fly from vehicle moves, and the riptide model inside handleMovement.
     */
    private final TimerCheck timerCheck;
    private final ElytraCheck elytraCheck;
    private final BoatFlyCheck boatFlyCheck;
    private final RiptidePhysicsCheck riptidePhysicsCheck;

    /** Cheap and side-effect free: start-up probes build one only to list the checks. */
    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        ClientEntityView v = entityView;
        // The number is only an initial capacity; the list grows if more checks are added.
        List<Check> l = new ArrayList<>(102);
        // Aim
        add(l, new AimFactorCheck(this));
        add(l, new AimHeuristicCheck(this));
        add(l, new AimInvalidCheck(this));
        add(l, new AimModelCheck(this));
        add(l, new AimNoiseCheck(this));
        add(l, new AimPatternCheck(this));
        add(l, new AimPerfectRotationCheck(this));
        add(l, new AimQuantizationCheck(this));
        add(l, new AimRestCheck(this));
        add(l, new AimRnnCheck(this));
        add(l, new AimRoundingCheck(this));
        add(l, new AimSmoothingCheck(this));
        add(l, new AimSnapCheck(this));
        add(l, new AimTargetCheck(this));
        add(l, new DerpCheck(this));
        // v is the player's own ClientEntityView, so every check that takes it reads the same
        // tracked entities.
        add(l, new FixedRangeCheck(this, v));
        add(l, new HugeTurnCheck(this, v));
        add(l, new MultiRotationCheck(this));
        // Combat (the reaction check shares the assist instance)
        AimAssistCheck assist = add(l, new AimAssistCheck(this));
        auraBotCheck = add(l, new AuraBotCheck(this));
        autoAnchorCheck = add(l, new AutoAnchorCheck(this));
        autoArmorCheck = add(l, new AutoArmorCheck(this));
        add(l, new AutoClickerCheck(this));
        autoCrystalCheck = add(l, new AutoCrystalCheck(this));
        autoTotemCheck = add(l, new AutoTotemCheck(this));
        autoWeaponCheck = add(l, new AutoWeaponCheck(this));
        backtrackCheck = add(l, new BacktrackCheck(this, v));
        criticalsCheck = add(l, new CriticalsCheck(this));
        add(l, new DroppedAttackCheck(this, v));
        handNoClipCheck = add(l, new HandNoClipCheck(this));
        add(l, new HitFlickCheck(this));
        hitboxCheck = add(l, new HitboxCheck(this));
        inventoryCheck = add(l, new InventoryCheck(this));
        jumpResetCheck = add(l, new JumpResetCheck(this));
        keepSprintCheck = add(l, new KeepSprintCheck(this));
        add(l, new KillAuraCheck(this));
        add(l, new KillAuraReactionCheck(this, v, assist));
        add(l, new LockPointCheck(this, v));
        lureCheck = add(l, new LureCheck(this, v));
        maceCheck = add(l, new MaceCheck(this));
        multiActionCheck = add(l, new MultiActionCheck(this));
        add(l, new ProjectileAimCheck(this, v));
        reachCheck = add(l, new ReachCheck(this));
        add(l, new SilentAuraCheck(this));
        add(l, new SmartCritCheck(this, v));
        add(l, new StillSnapCheck(this, v));
        superKnockbackCheck = add(l, new SuperKnockbackCheck(this));
        add(l, new SwitchAuraCheck(this));
        triggerBotCheck = add(l, new TriggerBotCheck(this, v));
        vehicleOneHitCheck = add(l, new VehicleOneHitCheck(this));
        velocityCheck = add(l, new VelocityCheck(this));
        // Movement (MoveFix registers itself on the exact engine built above)
        antiCactusCheck = add(l, new AntiCactusCheck(this));
        boatFlyCheck = add(l, new BoatFlyCheck(this));
        boatPhysicsCheck = add(l, new BoatPhysicsCheck(this));
        add(l, new ClutchCheck(this));
        elytraCheck = add(l, new ElytraCheck(this));
        add(l, new FastClimbCheck(this));
        add(l, new FastFallCheck(this));
        add(l, new FlyCheck(this));
        add(l, new HighJumpCheck(this));
        horsePhysicsCheck = add(l, new HorsePhysicsCheck(this));
        add(l, new JesusCheck(this));
        add(l, new LongJumpCheck(this));
        add(l, new LowHopCheck(this));
        mountSpeedCheck = add(l, new MountSpeedCheck(this));
        add(l, new MoveFixCheck(this));
        add(l, new NoClipCheck(this));
        add(l, new NoFallCheck(this));
        noSaddleCheck = add(l, new NoSaddleCheck(this));
        add(l, new NoSlowCheck(this));
        add(l, new NoWebCheck(this));
        add(l, new PhysicsCheck(this));
        pigPhysicsCheck = add(l, new PigPhysicsCheck(this));
        add(l, new PredictionCheck(this));
        riptidePhysicsCheck = add(l, new RiptidePhysicsCheck(this));
        add(l, new SimulationCheck(this));
        add(l, new SpeedCheck(this));
        add(l, new SprintCheck(this));
        add(l, new StepCheck(this));
        add(l, new StrafeCheck(this));
        striderPhysicsCheck = add(l, new StriderPhysicsCheck(this));
        timerCheck = add(l, new TimerCheck(this));
        add(l, timerCheck.deficit()); // owned by TimerCheck, registered, never built twice
        // Packet
        autoRespawnCheck = add(l, new AutoRespawnCheck(this));
        badPacketsCheck = add(l, new BadPacketsCheck(this));
        blinkCheck = add(l, new BlinkCheck(this));
        fakeLagCheck = add(l, new FakeLagCheck(this));
        add(l, new FastUseCheck(this));
        packetLimitCheck = add(l, new PacketLimitCheck(this));
        pingSpoofCheck = add(l, new PingSpoofCheck(this));
        resourcePackCheck = add(l, new ResourcePackCheck(this));
        // World (EdgeTiming registers itself on the exact engine)
        abortBreakingCheck = add(l, new AbortBreakingCheck(this));
        add(l, new AfkMacroCheck(this));
        airPlaceCheck = add(l, new AirPlaceCheck(this));
        autoFishCheck = add(l, new AutoFishCheck(this));
        baritoneCheck = add(l, new BaritoneCheck(this));
        breakCheck = add(l, new BreakCheck(this));
        add(l, new EdgeTimingCheck(this));
        godBridgeCheck = add(l, new GodBridgeCheck(this));
        nukerCheck = add(l, new NukerCheck(this));
        scaffoldCheck = add(l, new ScaffoldCheck(this));
        // Client
        modCheck = add(l, new ModCheck(this));
        // Wrapping the list keeps callers of getChecks from changing the dispatch order or the set
        // of checks.
        checks = Collections.unmodifiableList(l);
        aimRecorder = new AimRecorder(this, v);
    }

    /**
     * Returns its argument so that registering a check and keeping a field for it happen in one
     * expression.
     */
    private static <T extends Check> T add(List<Check> list, T check) {
        list.add(check);
        return check;
    }

    /** Every check in a stable order (category by category), each name once. */
    public List<Check> getChecks() {
        return checks;
    }

    // === dispatch ================================================================================

    /** Runs a hook on every check; checks gate themselves, and one failing never stops the rest. */
    private void dispatch(Consumer<Check> hook) {
        for (Check check : checks) {
            try {
                // Catching Throwable also stops Errors, such as a stack overflow inside one check,
                // from ending the loop for the checks after it.
                hook.accept(check);
            } catch (Throwable error) {
                broken(check, error);
            }
        }
    }

    /** Runs one direct call on a check or helper, isolated like the dispatch loops. */
    private static void guard(Object owner, Runnable call) {
        try {
            call.run();
        } catch (Throwable error) {
            broken(owner, error);
        }
    }

    /** Logs a failing hook once per class, so a broken check cannot flood the log. */
    private static void broken(Object owner, Throwable error) {
        Platform platform = Platform.get();
        // Keyed by simple class name, so two classes that share a simple name also share one
        // warning.
        String who = owner.getClass().getSimpleName();
        // With no platform yet, nothing is logged and the name is not recorded, because add is
        // never reached. The first failure after start-up still gets its warning.
        if (platform != null && BROKEN.add(who)) {
            platform.logger().log(Level.WARNING, Lang.t("errore in " + who + " (segnalato una volta sola)",
                    "error in " + who + " (logged only once)"), error);
        }
    }

    /** Forwards a packet signal to the exact engine, every check and the aim recorder. */
    public void handlePacketSignal(PacketSignal signal) {
        PacketSignal.Type type = signal.getType();
        // The exact engine hears about use and release before any check receives the signal.
        if (type == PacketSignal.Type.USE || type == PacketSignal.Type.RELEASE_USE) exactEngine.onUseSignal();
        if (type == PacketSignal.Type.RELEASE_USE) exactEngine.onReleaseUse();
        dispatch(check -> check.onPacketSignal(signal));
        // The aim recorder gets the signal last, after every check.
        guard(aimRecorder, () -> aimRecorder.onPacketSignal(signal));
    }

    /** A block the server placed for this player (WorldListener), to every check. */
    public void handleBlockPlace(PlaceInfo info) {
        dispatch(check -> check.onBlockPlace(info));
    }

    /** A melee hit as the server measured it (WorldListener), to every check. */
    public void handleAttackContext(AttackInfo info) {
        dispatch(check -> check.onAttackContext(info));
    }

    // === identity, client version ================================================================

    public PlayerHandle getHandle() {
        Platform platform = Platform.get();
        return platform == null ? null : platform.player(uuid);
    }

    public int getEntityId() { return entityId; }
    public void setEntityId(int id) { entityId = id; }

    /** Geyser/Floodgate, asked once on first use (never in the constructor). */
    public boolean isBedrockClient() {
        Boolean known = bedrock;
        // The answer is cached in the field, so Floodgate is asked again only while the field is
        // still null.
        if (known == null) bedrock = known = Floodgate.isBedrock(uuid);
        return known;
    }

    public int getClientProtocol() { return clientProtocol; }

    public void setClientProtocol(int protocol) {
        if (protocol > 0) clientProtocol = protocol;
    }

    /** The protocol whose physics apply: the client's when known, else the server's. */
    public int getPhysicsProtocol() {
        int p = clientProtocol;
        // Before the client's protocol is known this returns serverProtocol, which is 774 until
        // start-up sets it.
        return p > 0 ? p : serverProtocol;
    }

    /** 1.21.2+: tick end and keys. */
    public boolean isModernClient() { return clientProtocol >= MODERN; }

    /** 1.8 (through ViaVersion): every flying packet is a tick. */
    public boolean isLegacyCombatClient() {
        int p = clientProtocol;
        // An unknown protocol (-1) fails both this test and the packet-tick one, so such a player
        // counts as neither kind.
        return p > 0 && p <= LEGACY_MAX;
    }

    /** 1.9 to 1.21.1: a flying packet closes its tick one packet later. */
    public boolean isPacketTickClient() {
        int p = clientProtocol;
        // For example, 47 is legacy, 48 through 767 are packet-tick, and 768 and above are modern.
        return p > LEGACY_MAX && p < MODERN;
    }

    /**
     * An accepted spear stab explains a hit: the spear is held, or was seen within
     * STAB_GRACE_MS. A lunge only counts with the Lunge spear held right now.
     */
    public static boolean acceptStab(boolean heldSpear, long spearSeenAt, long now, boolean lunge) {
        if (heldSpear) return true;
        // With the spear not held: seen 300 ms ago and not a lunge gives true; seen 600 ms ago
        // gives false. spearSeenAt of 0 means never seen, and a lunge is always false here.
        return !lunge && spearSeenAt != 0 && now - spearSeenAt <= STAB_GRACE_MS;
    }

    /** One handled rotation: its sequence, the client tick it arrived in and its angles. */
    public static final class Rot {
        public final int seq;
        public final long tick;
        public final float yaw;
        public final float pitch;

        Rot(int seq, long tick, float yaw, float pitch) {
            this.seq = seq;
            this.tick = tick;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    // === movement ================================================================================

    private volatile boolean hasPosition;
    private volatile double lastX, lastY, lastZ;
    private volatile double lastDeltaXZ;
    private volatile long moveIndex;
    private volatile long lastMoveAt;
    /**
     * Not volatile: both the count and the deque are read and written only while holding the
     * recentPositions lock.
     */
    private int unsampledMoves;
    /**
     * Holds up to 64 entries of {x, y, z, timeMs}, emptied by drainRecentPositions.
     */
    private final ArrayDeque<double[]> recentPositions = new ArrayDeque<>();
    /**
     * The last raw packet position, kept apart from the lastX/lastY/lastZ base, which teleports
     * and respawns can move.
     */
    private volatile double[] packetPosition;
    private volatile float packetYaw = Float.NaN, packetPitch = Float.NaN;
    private volatile boolean onGround, claimedGround;
    private volatile boolean inAir;
    private volatile long takeoffAt;
    private volatile double takeoffY, airRise, dropBelowTakeoff;
    private volatile int standingNotClaimedTicks;
    private volatile int positionMovesThisTick, movePacketsThisTick;
    /**
     * Total 3D distance covered by the position moves since the last tick reset; onTickEnd reads
     * it when a tick held more than one move.
     */
    private double tickDistance;
    /**
     * Counts tick ends since the previous move; handleMovement turns it into the number of ticks
     * the frame covers.
     */
    private int tickEndsSinceMove;
    private volatile int attackSlowCount;
    private volatile boolean attackSlowCertain;
    private volatile boolean inRiptide, windowJudged, windowLaunch;
    private long duplicateFlyings, samePositionRotations;

    /**
     * One accepted position (Y first, as the listener passes it): prediction, exact engine,
     * grading, dispatch, mitigation, in the order their readers need.
     */
    public void handleMovement(double y, double x, double z, boolean onGround, boolean horizontalCollision) {
        // One clock read serves the whole move, so every timestamp taken for it agrees.
        long now = Clock.millis();
        // Recorded before the base test, so even the first move after a respawn stores its ground
        // claim.
        claimedGround = onGround;
        if (!hasPosition) {
            // No base to measure from (first move, respawn): only remember it.
            setBase(x, y, z);
            lastMoveAt = now;
            tickEndsSinceMove = 0;
            return;
        }
        double dx = x - lastX, dy = y - lastY, dz = z - lastZ, dxz = Math.hypot(dx, dz);
        // The first measured move after creation gets index 1; a base-only move never advances it.
        moveIndex++; // "this move" for PredictionEngine, ExactEngine and JumpReset
        lastMoveAt = now;
        synchronized (recentPositions) {
            // Once 64 undrained moves are held, the oldest is dropped, so the history never grows
            // past 64.
            if (recentPositions.size() >= 64) recentPositions.removeFirst();
            recentPositions.addLast(new double[]{x, y, z, now});
            unsampledMoves++;
        }
        positionMovesThisTick++;
        // The horizontal and vertical parts combine into a 3D step: dx=3, dz=4, dy=0 gives dxz=5
        // and adds 5.
        tickDistance += Math.sqrt(dxz * dxz + dy * dy);
        lastDeltaXZ = dxz;
        trackAirtime(y, dy, onGround, now);
        entityView.setViewer(x, z);
        // A ground move clears the glide-start flag at once, without waiting for it to expire in
        // isGlidingPacket.
        if (onGround) glidingPacket = false;
        // With tick ends the frame covers the ticks closed since the previous move.
        boolean exact = supportsTickEnd() && tickEndsSinceMove > 0;
        // With live tick ends and two closed since the last move, ticks=2 and exact=true. With
        // none closed, ticks=1 and exact=false. The count is capped at 20 after a long stall.
        int ticks = exact ? Math.min(tickEndsSinceMove, 20) : 1;
        tickEndsSinceMove = 0;
        MovementUpdate u = new MovementUpdate(dx, dy, dz, dxz, onGround, x, y, z, horizontalCollision, ticks, exact);

        // The velocity queue is advanced against the transaction state before anything below reads
        // it.
        pendingVelocities.tick(transactions);
        if (transactions.isWorking()) {
            // A move that already matches a velocity whose transaction the client has not acked is
            // early knockback. The ping spoof check gets the velocity and the gap between its
            // sequence and the acked one.
            PendingVelocity early = pendingVelocities.findEarly(dx, dy, dz, transactions,
                    pingSpoofCheck.earlyTolerance(), EARLY_H_TOL);
            if (early != null) guard(pingSpoofCheck, () -> pingSpoofCheck.onEarlyKnockback(early,
                    early.getBeforeSeq() - transactions.ackedSeq()));
        }

        // Riptide: decide the release for this move (run() would otherwise decide it itself),
        // then the window, which the prediction reads.
        guard(exactEngine, () -> {
            // The riptide model flag must be set before decideRelease, which runs under that
            // model.
            exactEngine.setRiptideModel(riptidePhysicsCheck.modelOn());
            exactEngine.decideRelease(this, u);
            if (exactEngine.releaseMayLaunch()) {
                riptideWindow.onRelease(exactEngine.releaseSure(), exactEngine.riptideModel(),
                        exactEngine.releaseUntil(RiptideWindow.MAX_PING), context.riptideSamples);
                // A new release starts a new window, so the judged and launch flags gathered over
                // the previous window are cleared.
                windowJudged = false;
                windowLaunch = false;
            }
        });
        // Updated before the prediction runs, because the prediction reads the window.
        inRiptide = riptideWindow.update(context.riptiding, context.riptideSamples, now,
                transactions.lastSentSeq(), transactions.ackedSeq());

        Prediction p = null;
        ExactEngine.Result r = null;
        // Only runtime exceptions are caught here. A failing engine leaves p or r null, and the
        // rest of the move still runs without it.
        try {
            p = predictionEngine.run(this, u);
        } catch (RuntimeException error) {
            broken(predictionEngine, error);
        }
        prediction = p; // stored before the exact engine, which reads it
        try {
            r = exactEngine.run(this, u);
        } catch (RuntimeException error) {
            broken(exactEngine, error);
        }
        // Only a judged tick with an offset within 0.003 counts: 0.002 confirms the move, and
        // 0.004 does not.
        boolean consistent = r != null && r.judged && r.offset <= EXACT_TOLERANCE;
        if (r != null && riptideWindow.isOpen()) {
            boolean pushed = r.riptidePushed || r.riptideLaunch;
            riptideWindow.onExactTick(consistent, pushed);
            // The flags build up over every tick of the window, so exactJudgedOff judges the whole
            // window and not a single tick.
            windowJudged |= r.judged;
            windowLaunch |= consistent && pushed;
        }
        if (p != null && consistent) {
            p.confirmedByExactEngine();
            // What the old engine could not predict, the exact one replayed.
            if (!p.isPredictable()) p.explainedByExactEngine(Lang.t("spiegato dal motore esatto", "explained by the exact engine"));
        }
        RecorderService recorder = recorder();
        // The recorder receives the prediction even when it is null after an engine failure.
        if (recorder != null) recorder.recordMovement(this, u, p);

        dispatch(check -> check.onMovement(u));
        // Grading comes after the checks have seen the move that closes these velocities.
        gradeClosing();
        // After the checks, so this move's flags keep it from becoming a safe spot.
        mitigation.afterMovement(u, p, r, now);
        // Bad-packets sees the new position and this move's deltas before the base moves to it.
        guard(badPacketsCheck, () -> badPacketsCheck.onPosition(x, y, z, dxz, dy));
        // The base moves only at the very end, so every step above measured from the previous
        // position.
        setBase(x, y, z);
        // handleAttack increases these between moves; they are cleared here so each move describes
        // only the hits made since the one before.
        attackSlowCount = 0;
        attackSlowCertain = false;
    }

    private void setBase(double x, double y, double z) {
        lastX = x;
        lastY = y;
        lastZ = z;
        hasPosition = true;
    }

    /**
     * takeoffY is the base before the first airborne move. Leaving the ground from y=64, a rise to
     * 64.4 gives airRise 0.4, and a later fall to 63 gives dropBelowTakeoff 1.0. Both reset on any
     * ground move.
     */
    private void trackAirtime(double y, double dy, boolean ground, long now) {
        if (ground) {
            inAir = false;
            airRise = 0;
            dropBelowTakeoff = 0;
        } else {
            if (!inAir) {
                inAir = true;
                takeoffAt = now;
                takeoffY = lastY;
            }
            airRise = Math.max(airRise, y - takeoffY);
            dropBelowTakeoff = Math.max(dropBelowTakeoff, takeoffY - y);
        }
        // Standing still on a block while claiming air.
        standingNotClaimedTicks = !ground && dy == 0 && context.supportedByBlock ? standingNotClaimedTicks + 1 : 0;
    }

    /** Grades the velocities that close now, then lets the queue drop them. */
    private void gradeClosing() {
        // These are the velocities whose window closes now. The velocity check grades them, and
        // jump-reset sees the same list.
        List<PendingVelocity> closing = pendingVelocities.closing();
        if (!closing.isEmpty()) {
            guard(velocityCheck, () -> velocityCheck.gradeClosing(closing));
            guard(jumpResetCheck, () -> jumpResetCheck.onClosing(closing));
        }
        pendingVelocities.cleanup();
        // After cleanup, velocityPending stays true only while some velocity remains ungraded.
        context.velocityPending = pendingVelocities.hasUngraded();
    }

    private static RecorderService recorder() {
        Platform platform = Platform.get();
        return platform == null ? null : platform.recorder();
    }

    public double getLastX() { return lastX; }
    public double getLastY() { return lastY; }
    public double getLastZ() { return lastZ; }
    public long getMoveIndex() { return moveIndex; }

    public long millisSinceMove() {
        long at = lastMoveAt;
        // Returns Long.MAX_VALUE before the first move, so "recent move" tests fail instead of
        // reading a huge negative age.
        return at == 0 ? Long.MAX_VALUE : Clock.millis() - at;
    }

    public int getUnsampledMoves() {
        synchronized (recentPositions) {
            // Read under the same lock as drainRecentPositions, so the count always matches the
            // deque.
            return unsampledMoves;
        }
    }

    /** The {x, y, z, timeMs} of the moves since the previous call. */
    public List<double[]> drainRecentPositions() {
        synchronized (recentPositions) {
            // Callers get a copy; the internal deque and the counter are reset in the same locked
            // step.
            List<double[]> out = new ArrayList<>(recentPositions);
            recentPositions.clear();
            unsampledMoves = 0;
            return out;
        }
    }

    /**
     * A fresh array is stored each time, so a reader of the volatile field always sees one
     * consistent triple.
     */
    public void rememberPacketPosition(double x, double y, double z) { packetPosition = new double[]{x, y, z}; }

    public boolean isSamePacketPosition(double x, double y, double z) {
        double[] p = packetPosition;
        return p != null && p[0] == x && p[1] == y && p[2] == z;
    }

    public boolean isDuplicateMove(double x, double y, double z, float yaw, float pitch) {
        // Yaw and pitch start as NaN, and NaN never equals anything, so no move counts as a
        // duplicate before a rotation has been remembered.
        return isSamePacketPosition(x, y, z) && packetYaw == yaw && packetPitch == pitch;
    }

    public double[] getPacketPosition() {
        double[] p = packetPosition;
        // Returns a copy, so a caller cannot change the stored position.
        return p == null ? null : p.clone();
    }

    /** Move packets in this tick, teleport replies left out; the timer judges more than one. */
    public void countMovePacket(boolean teleportReply) {
        if (!teleportReply) movePacketsThisTick++;
    }

    public void noteFlyingKind(boolean duplicate, boolean samePosWithRotation) {
        if (duplicate) duplicateFlyings++;
        if (samePosWithRotation) samePositionRotations++;
    }

    public void setOnGround(boolean ground) { onGround = ground; }
    public boolean isOnGround() { return onGround; }
    public boolean isClaimedGround() { return claimedGround; }

    /** A ground claim the server's sample backs. */
    public boolean isGroundTrusted() {
        MovementContext c = context;
        // A ground claim is trusted when a block supports the player now, or did so within the
        // hold (80 ms ping gives 380 ms), or when riding a vehicle the server saw supported.
        return claimedGround && (c.supportedByBlock || MovementContext.recent(c.lastSupportedAt, hold())
                || isInVehicle() && c.vehicleSupported);
    }

    public boolean isMovingHorizontally() {
        // Needs more than 0.01 horizontal movement in the last move, and that move no older than
        // 150 ms.
        return lastDeltaXZ > 0.01 && Clock.millis() - lastMoveAt <= 150;
    }

    public int getPositionMovesThisTick() { return positionMovesThisTick; }
    public int getStandingNotClaimedTicks() { return standingNotClaimedTicks; }

    public long getMillisSinceTakeoff() {
        long at = takeoffAt;
        return at == 0 ? Long.MAX_VALUE : Clock.millis() - at;
    }

    public double getAirRise() { return airRise; }
    public double getDropBelowTakeoff() { return dropBelowTakeoff; }

    // --- level loading ---
    private volatile boolean levelLoaded = true; // data made at plugin enable is already in the world
    private volatile long levelResetAt;

    /** The client reported the level loaded (or the server's 60-tick wait ran out). */
    public boolean isLevelLoaded() {
        int p = clientProtocol;
        // True once the loaded flag is set; or when the known protocol is below 769, which sends
        // no PLAYER_LOADED; or 3000 ms after the reset. An unknown protocol (-1) waits for the
        // packet or the timeout.
        return levelLoaded || p > 0 && p < LOADED_PACKET || Clock.millis() - levelResetAt > 3000L;
    }

    public void onPlayerLoaded() { levelLoaded = true; }

    // --- server-sampled flags ---
    private volatile boolean canFly, gliding, inLiquid, verticalEffect, spectator;
    private volatile long lastCouldFlyAt, lastSpectatorAt, glideStartAt;
    private volatile boolean glidingPacket;

    public void updateMovementFlags(boolean canFly, boolean gliding, boolean inLiquid, boolean verticalEffect,
                                    boolean spectator) {
        long now = Clock.millis();
        this.canFly = canFly;
        this.gliding = gliding;
        this.inLiquid = inLiquid;
        this.verticalEffect = verticalEffect;
        this.spectator = spectator;
        // Each sample that allows flight refreshes the stamp, so couldFlyRecently measures from
        // the last such sample.
        if (canFly) lastCouldFlyAt = now;
        if (spectator) lastSpectatorAt = now;
    }

    public boolean canFlyLegitimately() { return canFly; }
    public boolean isGliding() { return gliding; }
    public boolean isInLiquid() { return inLiquid; }
    public boolean hasVerticalEffect() { return verticalEffect; }
    public boolean isSpectator() { return spectator; }

    public void markCouldFly(long now) { lastCouldFlyAt = now; }

    public boolean couldFlyRecently(long windowMs) {
        long at = lastCouldFlyAt;
        return at != 0 && Clock.millis() - at <= windowMs;
    }

    public void markSpectator(long now) { lastSpectatorAt = now; }

    public boolean wasSpectatorRecently(long windowMs) {
        long at = lastSpectatorAt;
        // A player who is a spectator right now counts whatever the window.
        return spectator || at != 0 && Clock.millis() - at <= windowMs;
    }

    /** START_FLYING_WITH_ELYTRA sent; dropped on a ground move or once the server never agreed. */
    public boolean isGlidingPacket() {
        // With a 100 ms ping, a glide start the server has not confirmed as gliding expires 400 ms
        // later.
        if (glidingPacket && !gliding && Clock.millis() - glideStartAt > hold()) glidingPacket = false;
        return glidingPacket;
    }

    public void onStartGlide() {
        // Read before glidingPacket is set, so the elytra check can tell a repeated start from a
        // fresh one.
        boolean already = gliding || glidingPacket;
        guard(elytraCheck, () -> elytraCheck.onStartGlide(claimedGround, already));
        glidingPacket = true;
        glideStartAt = Clock.millis();
    }

    // --- riptide, attack slow ---
    public boolean inRiptideWindow() { return inRiptide; }
    public boolean riptideLaunchConfirmed() { return riptideWindow.serverLaunched(); }

    /** The exact engine judged the window's ticks and none fit a launch. */
    public boolean exactJudgedOff() { return exactEngine.riptideModel() && windowJudged && !windowLaunch; }

    public int getAttackSlowCount() { return attackSlowCount; }
    public boolean isAttackSlowCertain() { return attackSlowCertain; }

    // === rotation ================================================================================

    private volatile Vec2f rotation = new Vec2f(0f, 0f);
    private volatile boolean rotationKnown;
    private volatile int rotationSeq;
    private final Rot[] recentRotations = new Rot[16];
    private int recentRotationCount;
    private volatile long lastLookAt;
    private volatile boolean quantizationBroken;

    /** A finite rotation: sensitivity, cinematic camera, recorder, then the checks. */
    public void handleRotation(Vec2f to) {
        Vec2f from = rotation;
        boolean first = !rotationKnown;
        rotation = to;
        rotationKnown = true;
        int seq = ++rotationSeq;
        synchronized (recentRotations) {
            // Shifts the ring one slot so the newest rotation sits at index 0; the oldest of the
            // 16 falls off the end.
            System.arraycopy(recentRotations, 0, recentRotations, 1, recentRotations.length - 1);
            // Stamped with the current client tick, which rotationsForAction compares against.
            recentRotations[0] = new Rot(seq, clientTick, to.getX(), to.getY());
            recentRotationCount = Math.min(recentRotations.length, recentRotationCount + 1);
        }
        // The first rotation has no real predecessor, only the default.
        if (first) return;
        // lastLookAt moves only when yaw or pitch actually changes.
        if (from.getX() != to.getX() || from.getY() != to.getY()) lastLookAt = Clock.millis();
        RotationUpdate u = new RotationUpdate(this, from, to);
        // The pitch step of the mouse: not from server or vehicle turns, the cinematic filter
        // or the clamp at ±90.
        float step = Math.abs(u.getDeltaPitch());
        // The larger absolute pitch of the two ends; a step that touches ±90 is excluded below
        // because the clamp distorts it.
        float magnitude = Math.max(Math.abs(from.getY()), Math.abs(to.getY()));
        boolean broken = false;
        if (step > 0f && magnitude < 90f && !viewTurnedByServer() && !isInVehicle() && !cinematic.isCinematic()) {
            broken = sensitivity.feed(step, magnitude);
        }
        // Written on every rotation, so a rotation that skips the feed resets the flag to false.
        quantizationBroken = broken;
        // The cinematic detector runs after the feed, so its verdict for this rotation gates the
        // feed only from the next rotation on.
        guard(cinematic, () -> cinematic.process(u));
        RecorderService recorder = recorder();
        if (recorder != null) recorder.record(this, u);
        dispatch(check -> check.onRotation(u));
    }

    public Vec2f getRotation() { return rotation; }
    public int getRotationSeq() { return rotationSeq; }

    /** Newest first. */
    public Rot[] getRecentRotations() {
        synchronized (recentRotations) {
            Rot[] out = new Rot[recentRotationCount];
            // Copies only the slots filled so far, newest first; before 16 rotations the result is
            // shorter.
            System.arraycopy(recentRotations, 0, out, 0, out.length);
            return out;
        }
    }

    /** The rotation with the action's sequence and the next one (same tick with tick ends). */
    public List<float[]> rotationsForAction(int rotationSeq, long clientTick) {
        List<float[]> out = new ArrayList<>(2);
        boolean tickEnds = supportsTickEnd();
        for (Rot r : getRecentRotations()) {
            // For sequence 7 at tick 100 this returns rotation 7, and also rotation 8 when tick
            // ends are off or rotation 8 was stamped with tick 100. Rotation 8 from tick 101 is
            // left out.
            if (r.seq == rotationSeq || r.seq == rotationSeq + 1 && (!tickEnds || r.tick == clientTick)) {
                out.add(new float[]{r.yaw, r.pitch});
            }
        }
        return out;
    }

    public void rememberPacketRotation(float yaw, float pitch) {
        packetYaw = yaw;
        packetPitch = pitch;
    }

    public long sinceLastLook() {
        long at = lastLookAt;
        return at == 0 ? Long.MAX_VALUE : Clock.millis() - at;
    }

    public boolean isQuantizationBroken() { return quantizationBroken; }

    // === combat, target, tracked entities ========================================================

    private volatile long lastAttack, hitsSeen;
    private volatile int lastAttackedEntityId = -1;
    private volatile long attacksBlockedUntil;
    private volatile boolean attackPacketSeen;
    private volatile long lastLungeAt, lastUseItemAt;
    private volatile float targetYaw, targetPitch;
    private volatile long targetUntil;
    private volatile Target target;
    /**
     * Entity id to the last known feet position, built from spawn, move and remove packets.
     */
    private final Map<Integer, double[]> tracked = new ConcurrentHashMap<>();

    /** The target centre pushed by the server task, with the tracked feet at that moment. */
    private record Target(int id, double x, double y, double z, double[] feet, long at) {
    }

    /** A real attack (not a bot or lure hit), after the ATTACK signal. */
    public void handleAttack(int entityId) {
        long now = Clock.millis();
        // 0 when the target changes, so a switched target counts as a first hit for the
        // hurt-immunity test.
        long previousOnTarget = entityId == lastAttackedEntityId ? lastAttack : 0;
        if (entityId != lastAttackedEntityId) {
            // A new target drops the previous one's pushed centre and held angles.
            clearTarget();
            lastAttackedEntityId = entityId;
        }
        lastAttack = now;
        hitsSeen++;
        attackSlowCount++;
        // A sure slow: sprinting on both sides, a living target that is no vehicle or crystal,
        // and out of the hurt immunity of an earlier hit.
        MovementContext c = context;
        // Both sprint views must agree, and the target must be tracked, not the ridden vehicle,
        // not a vehicle or crystal, and hit at least 500 ms after the previous hit on it.
        if (c.packetSprinting && c.sprinting && tracked.containsKey(entityId) && entityId != c.vehicleId
                && !vehicleOneHitCheck.isVehicle(entityId) && !autoCrystalCheck.isCrystal(entityId)
                && (previousOnTarget == 0 || now - previousOnTarget >= HURT_IMMUNITY_MS)) {
            attackSlowCertain = true;
        }
        replay.attack();
        // Only when the seen-entity set is complete can an entity outside it be reported as
        // unknown.
        if (seenEntities.isComplete() && !seenEntities.canTarget(entityId, now, hold())) {
            guard(badPacketsCheck, () -> badPacketsCheck.onAttackUnknown(entityId));
        }
        dispatch(Check::onAttack);
    }

    public boolean isInCombat(long windowMs) {
        long at = lastAttack;
        return at != 0 && Clock.millis() - at <= windowMs;
    }

    public long getLastAttack() { return lastAttack; }
    public long getHitsSeen() { return hitsSeen; }
    public int getLastAttackedEntityId() { return lastAttackedEntityId; }

    /** Angles from the eye to the target centre, valid for holdMs. */
    public void updateTarget(float yaw, float pitch, long holdMs) {
        targetYaw = yaw;
        targetPitch = pitch;
        // Holding 500 ms keeps these angles valid until 500 ms from now, unless a fresh pushed
        // target takes over.
        targetUntil = Clock.millis() + holdMs;
    }

    public void pushTargetPosition(int entityId, double x, double y, double z) {
        double[] feet = tracked.get(entityId);
        // Records the tracked feet at push time, so angleToTarget can later shift the centre by
        // how far those feet have moved; the feet may be null for an untracked id.
        target = new Target(entityId, x, y, z, feet, Clock.millis());
    }

    public void clearTarget() {
        target = null;
        targetUntil = 0;
    }

    public boolean hasTarget() {
        return angleToTarget(rotation.getX(), rotation.getY()) >= 0;
    }

    /** Degrees between this look and the direction to the target; negative without a target. */
    public double angleToTarget(float yaw, float pitch) {
        long now = Clock.millis();
        Target t = target;
        // The pushed centre is used only for the last attacked entity, within 1000 ms of the push,
        // and once this player has a base.
        if (t != null && t.id == lastAttackedEntityId && now - t.at <= 1000L && hasPosition) {
            // The tracked moves since the push carry the centre along between task runs.
            double[] feet = tracked.get(t.id);
            boolean moved = feet != null && t.feet != null;
            // A centre pushed at z=10 while the feet were at 9.5, with the feet now at 10.5, is
            // read as z=11.
            double dx = t.x + (moved ? feet[0] - t.feet[0] : 0) - lastX;
            double dy = t.y + (moved ? feet[1] - t.feet[1] : 0) - (lastY + eyeHeight());
            double dz = t.z + (moved ? feet[2] - t.feet[2] : 0) - lastZ;
            // Yaw follows atan2(-dx, dz): a target straight along +z gives 0, one along -x gives
            // 90. Pitch is positive when the target is below the eye.
            return angleBetween(yaw, pitch, (float) Math.toDegrees(Math.atan2(-dx, dz)),
                    (float) Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz))));
        }
        // Without a usable pushed centre, the stored angles count until their hold runs out; after
        // that the result is -1.
        if (now <= targetUntil) return angleBetween(yaw, pitch, targetYaw, targetPitch);
        return -1;
    }

    private double eyeHeight() {
        MovementContext c = context;
        double scale = c.attrScale > 0 ? c.attrScale : 1.0;
        // Eye height is 0.4 in a low pose, 1.27 when sneaking and 1.62 otherwise, times the scale
        // attribute; a scale of 0 or less counts as 1.
        return (c.lowPose ? 0.4 : c.packetSneaking ? 1.27 : 1.62) * scale;
    }

    private static double angleBetween(float yaw1, float pitch1, float yaw2, float pitch2) {
        double[] a = look(yaw1, pitch1), b = look(yaw2, pitch2);
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        // The dot product is clamped to [-1, 1] first, because rounding can push it just outside,
        // and acos would then return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }

    private static double[] look(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // The unit look vector: yaw 0 and pitch 0 point along +z, and pitch 90 points straight
        // down.
        return new double[]{-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)};
    }

    public void onTrackedSpawn(int id, double x, double y, double z) {
        // At 4096 entries the whole map is cleared rather than evicted one by one; entities from
        // before reappear only when they spawn again.
        if (tracked.size() >= 4096) tracked.clear();
        tracked.put(id, new double[]{x, y, z});
    }

    public void onTrackedMove(int id, double a, double b, double c, boolean relX, boolean relY, boolean relZ) {
        // Only ids already known are updated. Each axis is either added to the old value or
        // replaced, according to its own relative flag.
        tracked.computeIfPresent(id, (k, p) -> new double[]{relX ? p[0] + a : a, relY ? p[1] + b : b, relZ ? p[2] + c : c});
    }

    public void onTrackedRemove(int id) { tracked.remove(id); }
    public void clearTracked() { tracked.clear(); }

    /** True only the first time a standalone ATTACK packet arrives. */
    public synchronized boolean markAttackPacketSeen() {
        // Synchronized, so exactly one caller ever sees true.
        if (attackPacketSeen) return false;
        attackPacketSeen = true;
        return true;
    }

    public synchronized void blockAttacks(long millis) {
        // Taking the maximum means a shorter block never cuts an existing longer one short.
        attacksBlockedUntil = Math.max(attacksBlockedUntil, Clock.millis() + millis);
    }

    public boolean areAttacksBlocked() { return Clock.millis() < attacksBlockedUntil; }
    public long getAttackBlockRemaining() { return Math.max(0, attacksBlockedUntil - Clock.millis()); }

    public boolean lungedRecently(long windowMs) {
        long at = lastLungeAt;
        return at != 0 && Clock.millis() - at <= windowMs;
    }

    /** The digging action's name; a STAB with the Lunge spear in hand is a lunge. */
    public void onDigPacket(String action) {
        long now = Clock.millis();
        // Passing lunge as true means only a Lunge spear held at this moment counts; the grace
        // period does not apply.
        if ("STAB".equals(action) && acceptStab(context.heldSpearLunge, context.spearSeenAt, now, true)) {
            lastLungeAt = now;
        }
    }

    public void onSwingPacket() { replay.swing(); }
    public void onUseItemPacket() { lastUseItemAt = Clock.millis(); }
    public long getLastUseItemAt() { return lastUseItemAt; }

    public void onHeldItemMaybeChanged() {
        exactEngine.onHeldItemMaybeChanged();
        context.heldItemChangedAt = Clock.millis();
    }

    // === ticks, transactions, ping ===============================================================

    private volatile long clientTick;
    private volatile int flyingSeq;
    private volatile long lastTickEndAt;
    private volatile boolean sawTickEnd;
    private long flyingsSinceTickEnd;
    /**
     * Ring of the last 16 flying-packet times, indexed by flyingCount & 15.
     */
    private final long[] flyingTimes = new long[16];
    private volatile int flyingCount;
    private volatile boolean pendingPacketTick, tickBroken, lastPacketTickCertain;
    private volatile long lastPacketTickAt;
    private volatile int certainRun;
    /**
     * 256 slots indexed by seq & 255. Each slot keeps the full sequence, so a lookup can tell when
     * the slot has been reused.
     */
    private final long[] pongSeqs = new long[256];
    private final int[] pongTicks = new int[256];
    private volatile int transactionPing;

    /** Every flying packet, duplicates included: timer, flying sequence, tick-end watchdog. */
    public void handleTickPacket(boolean repeat) {
        flyingTimes[flyingCount & 15] = Clock.millis();
        flyingCount++;
        flyingSeq++;
        guard(timerCheck, () -> timerCheck.onTickPacket(repeat));
        long n = ++flyingsSinceTickEnd;
        // After the first tick end this reports the moves since the latest one; before any tick
        // end it reports the moves made without one.
        if (sawTickEnd) guard(badPacketsCheck, () -> badPacketsCheck.onMovesAfterLastTickEnd((int) Math.min(n, Integer.MAX_VALUE)));
        else guard(badPacketsCheck, () -> badPacketsCheck.onMoveWithoutTickEnd(n));
    }

    /** CLIENT_TICK_END of a modern client; TICK_END goes out last, with the tick just closed. */
    public void onTickEnd() {
        lastTickEndAt = Clock.millis();
        sawTickEnd = true;
        flyingsSinceTickEnd = 0;
        tickEndsSinceMove++;
        // The closed number is captured before the increment, so the helper checks and the
        // TICK_END signal get the tick that just ended.
        long closed = clientTick;
        clientTick = closed + 1;
        guard(tickTape, tickTape::onTickEnd);
        exactEngine.onTickEnd();
        clientTickCommon();
        guard(multiActionCheck, () -> multiActionCheck.onTickEnd(closed));
        guard(vehicleOneHitCheck, () -> vehicleOneHitCheck.onTickEnd(closed));
        guard(abortBreakingCheck, () -> abortBreakingCheck.onTickEnd(closed));
        guard(noSaddleCheck, noSaddleCheck::onTickEnd);
        guard(scaffoldCheck, scaffoldCheck::onTickEnd);
        guard(breakCheck, breakCheck::onTickEnd);
        int moves = movePacketsThisTick;
        // Only a tick with two or more move packets reaches the timer, which gets the count and
        // the distance covered.
        if (moves > 1) {
            double distance = tickDistance;
            guard(timerCheck, () -> {
                timerCheck.onMultipleMoves(moves);
                timerCheck.onSplitMove(distance, moves);
            });
        }
        if (pendingVelocities.tickEnd(transactions)) gradeClosing();
        // The counters are cleared before the signal goes out, so checks reacting to TICK_END
        // already see the next tick's zeros.
        resetTickCounters();
        handlePacketSignal(new PacketSignal(PacketSignal.Type.TICK_END, (int) closed));
    }

    /** 1.8: every flying packet is a tick. */
    public void onLegacyTick() {
        clientTick++;
        clientTickCommon();
        resetTickCounters();
        handlePacketSignal(new PacketSignal(PacketSignal.Type.LEGACY_TICK, 1));
    }

    public void onPacketMove() { pendingPacketTick = true; }
    public boolean hasPendingPacketTick() { return pendingPacketTick; }

    /** Closes the pending tick: 1 = certain, 0 = ticks may have been skipped or merged. */
    public void onPacketTick() {
        pendingPacketTick = false;
        long now = Clock.millis();
        // The first boundary is always uncertain. A later one is certain only if nothing broke the
        // tick and it follows the previous boundary within 100 ms; after 130 ms it is 0.
        boolean certain = !tickBroken && lastPacketTickAt != 0 && now - lastPacketTickAt <= PACKET_TICK_GAP_MS;
        tickBroken = false;
        lastPacketTickAt = now;
        lastPacketTickCertain = certain;
        // Counts consecutive certain boundaries; one uncertain boundary resets it, which holds
        // isTickViewSettled back until the run rebuilds.
        certainRun = certain ? certainRun + 1 : 0;
        clientTick++;
        clientTickCommon();
        resetTickCounters();
        handlePacketSignal(new PacketSignal(PacketSignal.Type.PACKET_TICK, certain ? 1 : 0));
    }

    /** The tick is dropped, not closed, so the next boundary is uncertain. */
    public void cancelPendingPacketTick() {
        pendingPacketTick = false;
        tickBroken = true;
    }

    /** An action (use, place, interact) outside any flying tick breaks the packet-tick count. */
    public void onTickAction() {
        int n = flyingCount;
        // With no flying packet yet, lastFlying is 0, so the gap is huge and the action breaks the
        // count unless a tick is pending.
        long lastFlying = n == 0 ? 0 : flyingTimes[(n - 1) & 15];
        if (!pendingPacketTick && Clock.millis() - lastFlying > PACKET_TICK_GAP_MS) tickBroken = true;
    }

    private void clientTickCommon() {
        entityView.onClientTick();
        // Every 128 client ticks the entity view is pruned, including entities more than 160
        // blocks from the base once a base exists.
        if ((clientTick & 127) == 0) {
            guard(entityView, () -> {
                entityView.prune();
                if (hasPosition) entityView.pruneFar(lastX, lastZ, 160.0);
            });
        }
    }

    private void resetTickCounters() {
        positionMovesThisTick = 0;
        movePacketsThisTick = 0;
        tickDistance = 0;
    }

    /** Stamps taken during tick N read N; it is already advanced when a tick signal goes out. */
    public long getClientTick() { return clientTick; }
    public int getFlyingSeq() { return flyingSeq; }

    public boolean supportsTickEnd() {
        long at = lastTickEndAt;
        return at != 0 && Clock.millis() - at <= TICK_END_STALE_MS;
    }

    /** Tick ends, or flying packets locked to the 50 ms cadence for 1.8 and packet-tick clients. */
    public boolean hasTickClock() {
        if (supportsTickEnd()) return true;
        if (!isLegacyCombatClient() && !isPacketTickClient()) return false;
        int n = flyingCount;
        if (n < 16) return false;
        long newest = flyingTimes[(n - 1) & 15], oldest = flyingTimes[n & 15], span = newest - oldest;
        // The ring must be full. Its oldest slot is index n & 15, the next one to be overwritten.
        // The 15 gaps must average 35 to 70 ms, so a span of 525 to 1050 ms, and the newest packet
        // must be no older than 150 ms.
        return Clock.millis() - newest <= 150 && span >= 15 * 35 && span <= 15 * 70;
    }

    public boolean isTickCertain() {
        return supportsTickEnd() || isLegacyCombatClient() || lastPacketTickCertain;
    }

    /** The entity view steps with the ticks: settled after its interpolation steps of certain ticks. */
    public boolean isTickViewSettled() {
        return supportsTickEnd() || isLegacyCombatClient() || certainRun >= ClientEntityView.STEPS;
    }

    public void recordPongTick(long pongSeq) {
        int i = (int) (pongSeq & 255);
        synchronized (pongSeqs) {
            pongSeqs[i] = pongSeq;
            // Stamps the pong with the tick it arrived in, truncated to int.
            pongTicks[i] = (int) clientTick;
        }
    }

    /** The client tick a pong arrived in, or -1 when no longer known. */
    public int pongTick(long pongSeq) {
        int i = (int) (pongSeq & 255);
        synchronized (pongSeqs) {
            // -1 once a pong 256 sequences later has taken the slot.
            return pongSeqs[i] == pongSeq ? pongTicks[i] : -1;
        }
    }

    public int getTransactionPing() { return transactionPing; }
    public void setTransactionPing(int ping) { transactionPing = ping; }

    /** The usual hold: ping (negative as 0) plus 300 ms. */
    private long hold() {
        // A 120 ms ping gives 420 ms; an unset or negative ping gives 300 ms.
        return Math.max(0, transactionPing) + 300L;
    }

    // === teleport, velocity, world resync, session, vehicle ======================================

    private record Teleport(int id, double x, double y, double z, boolean relX, boolean relY, boolean relZ,
                            boolean turn, long at) {
    }

    private final ConcurrentLinkedDeque<Teleport> teleports = new ConcurrentLinkedDeque<>();
    private volatile long lastTeleport, lastViewTurnAt, teleportConfirmTick = -1;
    private volatile boolean teleportReply;
    private volatile long lastVelocityAt, lastPushAt, lastVehicleMoveAt;
    private volatile boolean inVehicle;
    private final Map<Long, Long> resyncs = new ConcurrentHashMap<>();
    private final Map<Long, Long> blockChanges = new ConcurrentHashMap<>();

    public void onTeleportSent(int id, double x, double y, double z, boolean relX, boolean relY, boolean relZ,
                               float yaw, float pitch, boolean relYaw, boolean relPitch) {
        long now = Clock.millis();
        // A turn unless yaw and pitch are both relative with a zero change, which leaves the view
        // as it was.
        boolean turn = !relYaw || yaw != 0f || !relPitch || pitch != 0f;
        // At most 16 teleports are held; the oldest is dropped first.
        if (teleports.size() >= 16) teleports.pollFirst();
        teleports.addLast(new Teleport(id, x, y, z, relX, relY, relZ, turn, now));
        lastTeleport = now;
    }

    /** True only for a pending teleport of this player; the movement base moves to its target. */
    public boolean onTeleportConfirm(int id) {
        Teleport match = null;
        for (Teleport t : teleports) {
            if (t.id == id) {
                match = t;
                break;
            }
        }
        if (match == null) return false;
        // The confirm also settles every older teleport.
        for (Iterator<Teleport> it = teleports.iterator(); it.hasNext(); ) {
            Teleport t = it.next();
            it.remove();
            if (t == match) break;
        }
        long now = Clock.millis();
        teleportConfirmTick = clientTick;
        // Below protocol 777, the next move packet is marked a teleport reply; takeTeleportReply
        // hands the flag out once.
        teleportReply = getPhysicsProtocol() < 777;
        lastTeleport = now;
        if (match.turn) lastViewTurnAt = now;
        // A relative teleport needs an existing base to resolve against; an absolute one always
        // sets it. With relY, lastY 64 and y 1, the base Y becomes 65.
        if (hasPosition || !match.relX && !match.relY && !match.relZ) {
            setBase(match.relX ? lastX + match.x : match.x, match.relY ? lastY + match.y : match.y,
                    match.relZ ? lastZ + match.z : match.z);
        }
        return true;
    }

    public boolean takeTeleportReply() {
        // Read and cleared together, so only the first caller after a confirm sees true.
        boolean reply = teleportReply;
        teleportReply = false;
        return reply;
    }

    /** Server rotations and unreadable teleports: a teleport and a view turn. */
    public void setLastTeleport(long now) {
        lastTeleport = now;
        lastViewTurnAt = now;
    }

    public boolean isTeleportPending() { return pendingTeleport(false); }

    private boolean pendingTeleport(boolean turnOnly) {
        long now = Clock.millis();
        for (Teleport t : teleports) {
            // A teleport sent more than 5000 ms ago stops counting, even if it stays in the deque.
            if (now - t.at <= TELEPORT_EXPIRE_MS && (!turnOnly || t.turn)) return true;
        }
        return false;
    }

    public long getTeleportConfirmTick() { return teleportConfirmTick; }

    public boolean recentlyTeleported() {
        return isTeleportPending() || MovementContext.recent(lastTeleport, hold());
    }

    /** A server turn of the view: unconfirmed, or confirmed within the hold. */
    public boolean viewTurnedByServer() {
        return pendingTeleport(true) || MovementContext.recent(lastViewTurnAt, hold());
    }

    /** The own ENTITY_VELOCITY has left; the listener sends its transaction right after. */
    public void handleServerVelocity(double vx, double vy, double vz) {
        // SET velocity: it stays pending in the queue until grading closes it.
        pendingVelocities.add(PendingVelocity.Kind.SET, vx, vy, vz, transactions);
        context.velocityPending = true;
        lastVelocityAt = Clock.millis();
        guard(backtrackCheck, backtrackCheck::onKnockback);
    }

    public void handleServerExplosion(double x, double y, double z) {
        // Explosions queue as ADD, a push on top of current motion, unlike the SET of a direct
        // velocity.
        pendingVelocities.add(PendingVelocity.Kind.ADD, x, y, z, transactions);
        context.velocityPending = true;
        lastPushAt = Clock.millis();
    }

    /** A hit brings an unmodelable vertical boost. */
    public boolean recentlyDamaged() {
        // The window is the hold plus 200 ms: 500 ms at zero ping, 600 ms at 100 ms ping.
        return MovementContext.recent(lastVelocityAt, hold() + 200) || pendingVelocities.hasUngraded();
    }

    public boolean recentlyPushed() {
        long h = hold();
        return MovementContext.recent(lastVelocityAt, h + 200) || MovementContext.recent(lastPushAt, h + 200)
                || context.nearbyPushers > 0 || MovementContext.recent(context.lastPistonAt, h);
    }

    private static long pack(int x, int y, int z) {
        // x takes 26 bits from bit 38, z 26 bits from bit 12, and y the low 12 bits; x=1, y=2, z=3
        // gives (1 << 38) | (3 << 12) | 2.
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFFL);
    }

    /** The client's own edit: the matching BLOCK_CHANGE is its resync, not a world change. */
    public void expectResync(int x, int y, int z) {
        long now = Clock.millis();
        // Above 256 entries, stamps older than 2000 ms are swept before the new one is added.
        if (resyncs.size() > 256) resyncs.values().removeIf(at -> now - at > 2000L);
        resyncs.put(pack(x, y, z), now);
    }

    public boolean consumeResync(int x, int y, int z) {
        // Removed on lookup, so each expected resync matches one BLOCK_CHANGE at most, and only
        // within 2000 ms.
        Long at = resyncs.remove(pack(x, y, z));
        return at != null && Clock.millis() - at <= 2000L;
    }

    public void markBlockChange(int x, int y, int z) {
        long now = Clock.millis();
        if (blockChanges.size() > 512) {
            // Above 512 entries, stamps older than 10 s are swept; if more than 2048 remain, the
            // map is emptied.
            blockChanges.values().removeIf(at -> now - at > 10_000L);
            if (blockChanges.size() > 2048) blockChanges.clear();
        }
        blockChanges.put(pack(x, y, z), now);
    }

    public boolean blockChangedRecently(int x, int y, int z, long windowMs) {
        Long at = blockChanges.get(pack(x, y, z));
        return at != null && Clock.millis() - at <= windowMs;
    }

    /** JOIN_GAME and RESPAWN: a new world, so position, teleports, velocities and tick state go. */
    public void onRespawnPacket(boolean joinGame) {
        // hasPosition false makes the next move only set the base; packetPosition null stops it
        // being taken for a duplicate.
        hasPosition = false;
        packetPosition = null;
        teleports.clear();
        pendingVelocities.clear();
        context.velocityPending = false;
        context.dead = false;
        resetTickCounters();
        tickEndsSinceMove = 0;
        attackSlowCount = 0;
        attackSlowCertain = false;
        inAir = false;
        glidingPacket = false;
        // Clearing levelLoaded starts the wait that isLevelLoaded times from levelResetAt.
        levelLoaded = false;
        levelResetAt = Clock.millis();
        guard(badPacketsCheck, badPacketsCheck::resetActionStates);
    }

    /** PlayerJoinEvent (not for players already online at enable). */
    public void onJoin() {
        levelLoaded = false;
        levelResetAt = Clock.millis();
        guard(badPacketsCheck, badPacketsCheck::resetActionStates);
    }

    /** A finite client VEHICLE_MOVE; each vehicle check filters its own mount. */
    public void handleVehicleMove(double x, double y, double z, float yaw) {
        lastVehicleMoveAt = Clock.millis();
        guard(boatFlyCheck, () -> boatFlyCheck.onVehicleMove(x, y, z));
        guard(boatPhysicsCheck, () -> boatPhysicsCheck.onVehicleMove(x, y, z, yaw));
        guard(horsePhysicsCheck, () -> horsePhysicsCheck.onVehicleMove(x, y, z, yaw));
        guard(pigPhysicsCheck, () -> pigPhysicsCheck.onVehicleMove(x, y, z, yaw));
        guard(striderPhysicsCheck, () -> striderPhysicsCheck.onVehicleMove(x, y, z, yaw));
        guard(noSaddleCheck, noSaddleCheck::onVehicleMove);
    }

    public void setInVehicle(boolean riding) { inVehicle = riding; }

    /** The server's flag, the sampled vehicle, or a vehicle move this instant. */
    public boolean isInVehicle() {
        // A vehicle move within the last 250 ms counts as riding, even before the server flag or
        // the sampled vehicle id catches up.
        return inVehicle || context.vehicleId >= 0 || MovementContext.recent(lastVehicleMoveAt, 250);
    }

    public void setCollisionSnapshot(CollisionSnapshot snapshot) { collisionSnapshot = snapshot; }

    public String getAfterTridentReason() { return predictionEngine.getAfterTridentReason(); }

    // === flags, VL, debug, replay ================================================================

    private final Object vlLock = new Object();
    /**
     * Not volatile: every read and write of these totals goes through vlLock.
     */
    private double totalVl, punishVl;
    private volatile long lastAimFlag;
    @Getter private final Set<UUID> debugViewers = ConcurrentHashMap.newKeySet();

    public void addVl(double weight) {
        synchronized (vlLock) {
            totalVl += weight;
        }
    }

    public void addPunishVl(double weight) {
        synchronized (vlLock) {
            punishVl += weight;
        }
    }

    /** Both scores decay; a huge amount zeroes them. */
    public void decayVl(double amount) {
        synchronized (vlLock) {
            totalVl = Math.max(0, totalVl - amount);
            // Both totals are clamped at 0, so decaying more than a total holds just leaves it at
            // zero.
            punishVl = Math.max(0, punishVl - amount);
        }
    }

    public double getTotalVl() {
        synchronized (vlLock) {
            return totalVl;
        }
    }

    public double getPunishVl() {
        synchronized (vlLock) {
            return punishVl;
        }
    }

    public void noteAimFlag(long now) { lastAimFlag = now; }
    public long getLastAimFlag() { return lastAimFlag; }

    /** Called on every buffer change, so it costs nothing while nobody watches. */
    public void debug(String message) {
        if (debugViewers.isEmpty()) return;
        Platform platform = Platform.get();
        if (platform != null) platform.sendDebug(this, message);
    }

    public boolean isDebug() { return !debugViewers.isEmpty(); }

    /** In the finally of every flying packet. */
    public void recordReplayTick() {
        MovementContext c = context;
        Vec2f r = rotation;
        Prediction p = prediction;
        // Packs ground, sprint, sneak, using and vehicle into one byte of ReplayBuffer bits.
        int flags = (onGround ? ReplayBuffer.GROUND : 0) | (c.packetSprinting ? ReplayBuffer.SPRINT : 0)
                | (c.packetSneaking ? ReplayBuffer.SNEAK : 0) | (c.usingItem ? ReplayBuffer.USING : 0)
                | (isInVehicle() ? ReplayBuffer.VEHICLE : 0);
        // Stores an offset of 0 when no prediction exists, and the client tick truncated to int.
        replay.tick(Clock.millis(), lastX, lastY, lastZ, r.getX(), r.getY(), (byte) flags,
                p == null ? 0f : (float) p.getOffset(), (int) clientTick);
    }
}
