/*
 * Replays each client movement through PlayerPhysics from a stored predicted state, and judges the
 * move by how far the closest candidate lands from the position the client reported. run wraps
 * judge, which either skips the move with a reason and resyncs the state from the client, or
 * builds Search objects that try combinations of keys, pose, sneak slowdown, item use, attack
 * slowdowns, jump blocking, pending pushes, Riptide forces and bounce. The best candidate is then
 * adopted with the client's position and becomes the start of the next move. Fields such as
 * searchPoses, searchRiptides and swimEyeBefore are written by judge and read by the Search
 * constructor, so they must be set before each Search is built. Use-item callbacks feed
 * decideRelease, which judge runs once per move, and every result goes to Stats, a ring-buffer
 * trail and the optional trace, edge and yaw listeners.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;

public final class ExactEngine {

    // scarto oltre il quale lo stato si riallinea alla posizione del client
    private static final double RESYNC_OFFSET = 0.1;
    // soglia di riallineamento quando ci sono spinte in attesa
    private static final double PUSH_ALIGN = 0.001;
    /**
     * Offset above which the fallback searches (unconfirmed client edits, block toggles, late
     * pushes) are tried, and above which uncertain cases such as a pose change, an effect edge or
     * a swim guess are skipped instead of judged; a late-push match is accepted only at or below
     * it.
     */
    private static final double LOOSE_TRY = 0.01;
    // scarto sotto il quale un candidato combacia
    private static final double SWIM_TIE = 1e-6;
    /**
     * Tick limit handed to EdgeTiming.ticksToFall when measuring how close the player is to
     * falling off an edge.
     */
    private static final int EDGE_TICKS = 6;
    /**
     * Moves after each resync that are simulated and adopted but not judged; judge lowers it at
     * the end of each adopted move, so with 3 the fourth move after the resync is the first judged
     * one.
     */
    private static final int WARMUP = 3;
    // margine per ogni entita' che spinge, fino a MAX_PUSHERS
    private static final double PUSH_PER_ENTITY = 0.05;
    private static final int MAX_PUSHERS = 4;

    // margine di errore concesso dalle entita' che spingono
    private double pushSlack;
    // spingitori visti di recente e quando
    private int heldPushers;
    /**
     * Time of the last move that reported pushers; heldPushers only grows while new reports arrive
     * within hold of it.
     */
    private long heldPushersAt;
    // entita' SOLIDE a contatto (barca, shulker): l'engine non le simula
    private long heldSolidAt;

    // motivi del motore di prima che questo motore gestisce da se'
    private static final Set<String> HANDLED = Set.of(
        "acqua", "lava", "scala", "ragnatela", "neve polverosa", "cespuglio", "miele", "rimbalzo",
        "blocco speciale", "impalcatura", "scaffolding",
        "water", "ladder", "cobweb", "powder snow", "berry bush", "honey", "bounce", "special block",
        "riallineamento", "realignment", "levitazione", "levitation", "colonna di bolle", "bubble column");

    /**
     * Predicted physics state at the end of the last adopted move, with the client's reported
     * position. Null before the first move and after an engine error, and judge then resyncs
     * instead of judging.
     */
    private PlayerPhysics.State state;
    private int warmup;
    /**
     * Set to 11 on resync while the jump delay is unknown; each adopted move lowers it, and it
     * clears at once when the best prediction ends with a delay of 10. While positive, jump hints
     * mark the delay as uncertain.
     */
    private int jumpUnknown;
    /**
     * True only when KEYS_121 is set and the client protocol is 767; then keys are enumerated by
     * keyCandidates, the start jump delay is zeroed, ties are kept for any pose, jump blocking is
     * not tried and no yaw sample is measured.
     */
    private boolean keysUnknown;

    /**
     * Outcome of one move. Results from skip carry zero offsets and a reason; judged results carry
     * a null reason, and their public mutable fields are filled by judge after construction.
     */
    public static final class Result {
        public final boolean judged;
        public final double offset;
        public final double horizontal;
        public final double vertical;
        public final String reason;
        public final String variant;
        // terra dichiarata dal client diversa da quella prevista
        public final boolean groundMismatch;
        /**
         * Moves since pushes were last pending, capped at 1000; Stats shows it when it is 20 or
         * less.
         */
        public final int sincePush;
        public String jumpHint;
        public boolean special;
        public boolean riptide;
        public boolean riptideLaunch;
        public boolean riptidePushed;
        /**
         * Horizontal error after push slack, and predicted horizontal displacement from the
         * previous state; set on judged results only.
         */
        public double errX, errZ, predX, predZ;

        Result(boolean judged, double offset, double horizontal, double vertical, String reason, String variant, boolean groundMismatch,
               int sincePush) {
            this.judged = judged;
            this.offset = offset;
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.reason = reason;
            this.variant = variant;
            this.groundMismatch = groundMismatch;
            this.sincePush = sincePush;
        }

        /**
         * Unjudged result with no offset and no variant.
         */
        static Result skip(String reason, int sincePush) {
            return new Result(false, 0, 0, 0, reason, null, false, sincePush);
        }
    }

    // partenze alternative nello stesso punto con velocita' diversa
    private List<PlayerPhysics.State> sameSpot = Collections.emptyList();
    /**
     * Cap on how many same-spot alternatives a Search keeps in ties.
     */
    private static final int MAX_SAME_SPOT = 4;
    /**
     * Per-axis distance under which two candidate end positions count as the same place.
     */
    private static final double SAME_PLACE = 1e-7;
    /**
     * Most idle, unsent ticks put before a move when keys are unknown.
     */
    private static final int MAX_UNSENT = 2;
    /**
     * Squared distance an unsent idle tick may move, 0.0002 in straight distance, before
     * unsentStill rejects it.
     */
    private static final double UNSENT_MOVE_SQ = 4e-8;
    /**
     * Read once from the prisma.physics121 system property; combined with client protocol 767 it
     * turns keysUnknown on.
     */
    private static final boolean KEYS_121 = Boolean.getBoolean("prisma.physics121");
    /**
     * Moves since the last resync, capped at 1000; jump hints mention it only below 100.
     */
    private int sinceResync = 1000;
    /**
     * Client's sneak flag on the previous move. run updates it only after judge, so inside judge a
     * difference from base.shift means sneak just changed and both slowdowns are tried.
     */
    private boolean prevShift;
    /**
     * Sneak-change counter seen at the end of the previous move; a different counter now makes the
     * unsent-tick search also try the opposite shift.
     */
    private int sneakChangesAtMove;
    /**
     * Geometric pose memory: 0 unknown (after resync), 1 standing, 2 crawling, as written by
     * notePose.
     */
    private int lastPose;
    /**
     * Pose hint for outside readers: reset to 0 at each judge, then 2 after a fitted swim, 3 when
     * both poses are possible, otherwise the pose found by crawlFit.
     */
    public volatile int crawlPose;
    private boolean prevPacketSprinting;
    /**
     * Set when sprint starts while crawling and cleared when sprint stops or the winning pose is
     * not a dry crawl; while set, dry crawl poses are searched without sprint.
     */
    private boolean crawlSprintBlocked;
    /**
     * Crawl values the next Search tries, chosen by judge from crawlFit and lastPose.
     */
    private boolean[] searchPoses = { false };
    private boolean crawlNoSprint;
    /**
     * Shared candidate arrays handed to every Search and PoseTry; they must never be written to.
     */
    private static final boolean[] ALWAYS_SLOW = { true };
    private static final boolean[] ONLY_FALSE = { false };
    private static final boolean[] ONLY_TRUE = { true };
    private static final boolean[] FALSE_TRUE = { false, true };
    /**
     * Offset of the sample points used by waterAround, waterAtFeet and eyeInWater.
     */
    private static final double SWIM_MARGIN = 0.00025;
    /**
     * Milliseconds the server must have reported not swimming before an unknown previous swim is
     * ruled out.
     */
    private static final long SWIM_SERVER_QUIET = 1500L;
    // 0 = incerto, 1 = asciutto, 2 = nuoto
    private int lastSwim;
    /**
     * Start position of the previous move; hasLastFrom marks it valid only when that move was a
     * single tick, since only then is it one tick before the next start.
     */
    private double lastFromX;
    private double lastFromY;
    private double lastFromZ;
    private boolean hasLastFrom;
    /**
     * Eye height of the winning pose on the previous move, NaN when unknown, in which case
     * eyeBefore requires the three pose heights to agree.
     */
    private float lastEye = Float.NaN;
    /**
     * True when that pose came from a spin search without crawling; then the eye test is rechecked
     * at crawl eye height.
     */
    private boolean lastEyeSpin;
    private boolean swimSprintPrev;
    /**
     * Three-valued water tests for the current search, null meaning undecided; poseTries turns
     * null into trying both swim states.
     */
    private Boolean swimEyeBefore;
    private boolean swimEyeSpin;
    private Boolean swimFeet;
    private boolean swimAttack;
    /**
     * Whether the previous move may have been swimming; when true, poses are tried both as already
     * swimming and not.
     */
    private boolean swimWasPossible;
    /**
     * Ticks simulated so far, counting each move as at least one; used to time placements and to
     * stamp vfp26Tick.
     */
    private long engineTicks;
    /**
     * Last value of edits.places(); a change counts as a block placement for the edge listener.
     */
    private int seenPlaces;

    /**
     * Scale and weaving from the last judged context, kept for resync, which has no context of its
     * own.
     */
    private double seenScale = 1.0;
    private boolean seenWeaving;

    /**
     * One pose combination for a Search: was means the previous move was swimming, crawl and
     * crouchBox pick the hitbox, swim the swimming rules, visualCrawl a dry crawl, slows the sneak
     * slowdowns to try, noSprint drops sprint, and spin marks the Riptide spin poses.
     */
    private static final class PoseTry {
        final boolean was;
        final boolean crawl;
        final boolean crouchBox;
        final boolean swim;
        final boolean visualCrawl;
        final boolean[] slows;
        final boolean noSprint;
        final boolean spin;

        /**
         * Non-spin pose.
         */
        PoseTry(boolean was, boolean crawl, boolean crouchBox, boolean swim, boolean visualCrawl, boolean[] slows,
                boolean noSprint) {
            this(was, crawl, crouchBox, swim, visualCrawl, slows, noSprint, false);
        }

        PoseTry(boolean was, boolean crawl, boolean crouchBox, boolean swim, boolean visualCrawl, boolean[] slows,
                boolean noSprint, boolean spin) {
            this.was = was;
            this.crawl = crawl;
            this.crouchBox = crouchBox;
            this.swim = swim;
            this.visualCrawl = visualCrawl;
            this.slows = slows;
            this.noSprint = noSprint;
            this.spin = spin;
        }
    }

    public Stats getStats() { return stats; }

    /**
     * Physics protocol refreshed from PlayerData each move; it gates the 26.x search (774 only),
     * the trident bubble rule, and the bounce rest in resync (below 776).
     */
    private int physicsProtocol = 774;

    // movimenti che devono combaciare solo con le regole 26.x prima di adottarle
    static final int VFP26_CONFIRMS = 3;
    /**
     * Exact matches that only the 26.x rules explained; nothing in this class resets it.
     */
    private int vfp26Count;
    /**
     * State the 26.x rules would have produced after the last counted move, carried into the next
     * move as its alternative start; dropped when the current state's position differs from it.
     */
    private PlayerPhysics.State vfp26Chain;
    private boolean vfp26ChainCeiling;
    /**
     * State to use once the 26.x rules are adopted; judge applies it right after adopt and clears
     * it.
     */
    private PlayerPhysics.State vfp26Adopt;

    /**
     * Set once enough moves confirm the 26.x rules; nothing in this class clears it, and later Env
     * objects are built with it.
     */
    private volatile boolean vfp26;
    private volatile String vfp26Note;
    private volatile long vfp26Tick = -1;

    /**
     * Output of releaseForces: true when the returned forces are a guess rather than a sure
     * launch.
     */
    private boolean releaseGuess;

    public boolean isVfp26() { return vfp26; }

    public long getVfp26Tick() { return vfp26Tick; }

    public String getVfp26Note() { return vfp26Note; }

    /**
     * Optional static hook called with every result and its move, including skips and engine
     * errors.
     */
    public static volatile BiConsumer<Result, MovementUpdate> TRACE;
    /**
     * Length of the per-move debug ring buffer.
     */
    private static final int TRAIL = 16;

    /**
     * Callbacks fired from run after each move: onShiftStart gets the timing from edgeTiming or
     * -1, onPlace fires when the edit count changes, onShiftRelease gets engine ticks since the
     * last placement capped at 1000 or -1, and onJump gets the jump timing.
     */
    public interface EdgeListener {
        void onShiftStart(int k);
        void onPlace();
        void onShiftRelease(int k);
        void onJump(int k);
    }

    /**
     * Single reused sample handed to the yaw listener each move; values that were not measured are
     * NaN, and clean marks a key push large enough to measure.
     */
    public static final class YawSample {
        public float yaw, forward, strafe;
        public boolean keysKnown;
        public boolean judged;
        public boolean clean;
        public double accel, error, gap;
    }

    public interface YawListener {
        void onMove(YawSample sample);
    }

    private EdgeListener edgeListener;

    /**
     * Engine tick of the last observed placement, Long.MIN_VALUE before any.
     */
    private long lastPlaceTick = Long.MIN_VALUE;
    /**
     * Edge timings for this move; run resets shiftK to -1 and jumped to false, then edgeTiming
     * inside judge may set them.
     */
    private int shiftK;
    private int jumpK;
    private boolean jumped;
    private YawListener yawListener;

    public void setEdgeListener(EdgeListener listener) {
        this.edgeListener = listener;
    }

    private final YawSample yawSample = new YawSample();
    /**
     * fitYaw thresholds: an error below FIT_EXACT gives a zero gap, key pushes under FIT_MIN_ACCEL
     * are too small to measure, the observed push must be within FIT_SCALE of the predicted
     * length, and a turn must leave at most FIT_REST of the error or FIT_REST_ABS.
     */
    private static final double FIT_EXACT = 1e-5;
    private static final double FIT_MIN_ACCEL = 0.004;
    private static final double FIT_SCALE = 0.05;
    private static final double FIT_REST = 0.1;
    private static final double FIT_REST_ABS = 0.0001;
    /**
     * Client's ground claim on the previous move, used by bounceRest and by the unsent-tick check.
     */
    private boolean prevClaimGround;
    /**
     * Judged results stay flagged special while this is positive: a special winner sets 3, and
     * each judged move lowers it, covering that move and the next two judged ones.
     */
    private int specialTicks;

    public void setYawListener(YawListener listener) {
        this.yawListener = listener;
    }

    private int sincePush = 1000;
    private boolean lastUsing;
    /**
     * Time the using-item flag last flipped; within hold both using states are searched.
     */
    private long usingChangedAt;
    /**
     * Dolphin, weaving, leather-boots and soul-speed flags as bits; -1 until first seen, so the
     * first reading does not count as a change.
     */
    private int envBits = -1;
    private long envChangedAt;
    /**
     * Time of the last external use signal, treated like a using-item flip.
     */
    private volatile long useSignalAt;
    private volatile Result last;
    private final ClientEdits edits = new ClientEdits();
    /**
     * Static, so only the first engine error in the whole process is logged.
     */
    private static volatile boolean bugLogged;
    private final Stats stats = new Stats();

    public void onUseSignal() { this.useSignalAt = Clock.millis(); }

    // forze del tridente quando la mano non e' nota
    private static final float[] UNKNOWN_FORCES = { 1.5F, 2.25F, 3.0F };
    /**
     * Single zero force: the search runs without a Riptide launch.
     */
    private static final float[] NO_FORCES = { 0.0F };
    /**
     * Milliseconds a decided release may launch, extended by hold.
     */
    private static final long SPIN_WINDOW = 1000L;
    // uso troppo breve per caricare il tridente
    private static final int SHORT_USE = 8;

    /**
     * Use tracking: useTickEnds counts tick ends since onUseItem (capped at 1000, -1 when not
     * using); onReleaseUse copies it into releaseTicks with the hand and arms releasePending, and
     * a tick end before the next decision sets releaseTickEnd.
     */
    private volatile boolean riptideModel;
    private volatile boolean useOff;
    private volatile int useTickEnds = -1;
    private volatile boolean releasePending;
    private volatile int releaseTicks = -1;
    private volatile boolean releaseOff;
    private volatile boolean releaseTickEnd;
    private volatile long heldChangedAt;
    /**
     * Decision made by decideRelease: decidedFor is the move it was made for, decidedForces the
     * launch forces (null means no launch), decidedGuess whether they are a guess, and
     * decidedUntil and decidedPing the window end and ping used.
     */
    private MovementUpdate decidedFor;
    private float[] decidedForces;
    private boolean decidedGuess;
    private long decidedUntil;
    private long decidedPing;
    /**
     * End of the current Riptide window; judge copies decidedUntil here when the model is on and a
     * release has forces.
     */
    private long riptideUntil;
    /**
     * Set once a bounce candidate wins during a spin, so the rest of that spin stops trying
     * bounce.
     */
    private boolean spinBounced;
    private long spinPoseAt;
    /**
     * Per-move Riptide settings read by the Search constructor; judge resets them every move
     * before filling them.
     */
    private float[] searchRiptides = NO_FORCES;
    private boolean searchRiptideGuess;
    private boolean searchSpin;
    private boolean searchBounce;

    public void setRiptideModel(boolean on) { this.riptideModel = on; }

    public boolean riptideModel() { return this.riptideModel; }

    /**
     * Starts counting tick ends for a new use.
     */
    public void onUseItem(boolean offHand) {
        this.useOff = offHand;
        this.useTickEnds = 0;
    }

    /**
     * Counts a tick end for an ongoing use, and marks a pending release as having crossed a tick
     * end, which makes releaseForces treat it as a guess.
     */
    public void onTickEnd() {
        int e = this.useTickEnds;
        if (e >= 0) this.useTickEnds = Math.min(1000, e + 1);
        if (this.releasePending) this.releaseTickEnd = true;
    }

    /**
     * Captures how many tick ends the use lasted and which hand, then stops the count; the release
     * is consumed by the next decideRelease.
     */
    public void onReleaseUse() {
        this.releaseTicks = this.useTickEnds;
        this.releaseOff = this.useOff;
        this.releaseTickEnd = false;
        this.releasePending = true;
        this.useTickEnds = -1;
    }

    // Decide una volta per movimento se il rilascio dell'uso puo' essere un lancio Riptide
    public void decideRelease(PlayerData data, MovementUpdate u) {
        // Earlier decisions are cleared first, so a move with no pending release ends with no
        // forces.
        this.decidedFor = u;
        this.decidedForces = null;
        this.decidedGuess = false;
        this.decidedUntil = 0;
        this.decidedPing = 0;
        boolean released = this.releasePending;
        this.releasePending = false;
        if (!released) return;
        int relTicks = this.releaseTicks;
        boolean relOff = this.releaseOff;
        boolean relTickEnd = this.releaseTickEnd;
        // Refreshed here because releaseForces tests water with physicsProtocol.
        this.physicsProtocol = data.getPhysicsProtocol();
        long now = Clock.millis();
        long ping = Math.max(0, data.getTransactionPing());
        // Window is ping plus 300 ms; with ping 50 the forces stay valid until now + 1000 + 350
        // ms.
        long hold = ping + 300L;
        CollisionSnapshot w = PlayerPhysics.playerView(data.getCollisionSnapshot(), data.getPhysicsProtocol());
        // Start of this move is the reported position minus its delta.
        float[] forces = releaseForces(data, data.getContext(), w, Math.max(1, u.getTicks()),
                u.getX() - u.getDeltaX(), u.getY() - u.getDeltaY(), u.getZ() - u.getDeltaZ(),
                lastFromX, lastFromY, lastFromZ, hasLastFrom, now, hold, relTicks, relOff, relTickEnd);
        if (forces != null) {
            this.decidedForces = forces;
            this.decidedGuess = releaseGuess;
            this.decidedUntil = now + SPIN_WINDOW + hold;
            this.decidedPing = ping;
        }
    }

    public boolean releaseMayLaunch() { return this.decidedForces != null; }

    public boolean releaseSure() { return this.decidedForces != null && !this.decidedGuess; }

    // La scadenza si accorcia del ping oltre maxPing
    public long releaseUntil(long maxPing) {
        // Example: with decidedPing 400 and maxPing 250 the window ends 150 ms earlier; at or
        // below maxPing it is unchanged.
        return this.decidedUntil - Math.max(0L, this.decidedPing - maxPing);
    }

    // Spinta massima tra le forze decise
    public float releasePush() {
        float max = 0;
        if (this.decidedForces != null) for (float f : this.decidedForces) max = Math.max(max, f);
        return max;
    }

    /**
     * Makes trident hand forces uncertain for hold plus 150 ms.
     */
    public void onHeldItemMaybeChanged() { this.heldChangedAt = Clock.millis(); }

    public Result getLast() { return this.last; }
    public ClientEdits clientEdits() { return this.edits; }

    private final double[] trailY = new double[TRAIL];
    private final double[] trailDy = new double[TRAIL];
    private final double[] trailOffset = new double[TRAIL];
    private final int[] trailTicks = new int[TRAIL];
    private final int[] trailDelayBefore = new int[TRAIL];
    private final int[] trailDelayAfter = new int[TRAIL];
    private final int[] trailBits = new int[TRAIL];
    private final String[] trailWhat = new String[TRAIL];
    // h = corsa vera, predH/errH = previsto e scarto
    private final double[] trailH = new double[TRAIL];
    private final double[] trailPredH = new double[TRAIL];
    private final double[] trailErrH = new double[TRAIL];
    private final float[] trailForward = new float[TRAIL];
    private final float[] trailSideways = new float[TRAIL];
    private final double[] trailPush = new double[TRAIL];
    private int trailNext;
    private long trailCount;


    /**
     * Handles one move: counts ticks, spots new placements and prepares the yaw sample, then after
     * judging publishes the result to the trace hook, last, Stats and the trail, and fires shift
     * and jump edges. before keeps the pre-judge state for the trail.
     */
    public Result run(PlayerData data, MovementUpdate u) {
        PlayerPhysics.State before = state;
        engineTicks += Math.max(1, u.getTicks());
        int places = edits.places();
        EdgeListener edge = edgeListener;
        if (places != seenPlaces) {
            seenPlaces = places;
            lastPlaceTick = engineTicks;
            if (edge != null) edge.onPlace();
        }
        shiftK = -1;
        jumped = false;
        YawListener yawWatch = yawListener;
        if (yawWatch != null) {
            MovementContext yc = data.getContext();
            YawSample ys = yawSample;
            ys.yaw = yc.yaw;
            ys.forward = yc.inputForward;
            ys.strafe = yc.inputSideways;
            // Keys count as known only for modern, non-Bedrock clients that sent the input packet.
            ys.keysKnown = data.isModernClient() && yc.inputKnown && !data.isBedrockClient();
            ys.judged = false;
            ys.clean = false;
            // Stay NaN unless fitYaw measures them.
            ys.accel = ys.error = ys.gap = Double.NaN;
        }
        Result result;
        try { result = judge(data, u); }
        catch (RuntimeException bug) {
            // via lo stato, il prossimo giro riallinea, e si logga una volta sola
            state = null;
            result = Result.skip(Lang.t("errore del motore (", "engine error (") + bug.getClass().getSimpleName() + ")", sincePush);
            if (!bugLogged) {
                bugLogged = true;
                Platform plugin = Platform.get();
                if (plugin != null) plugin.logger().log(Level.WARNING,
                        Lang.t("motore esatto: errore (una volta sola)", "exact engine: error (logged only once)"), bug);
            }
        }
        BiConsumer<Result, MovementUpdate> trace = TRACE;
        if (trace != null) trace.accept(result, u);
        this.last = result;
        stats.record(result);
        // Written after judge, so the trail pairs the state before the move with the adopted one.
        trail(data, u, before, result);
        if (yawWatch != null) {
            this.yawSample.judged = result.judged;
            yawWatch.onMove(this.yawSample);
        }
        // Shift edges compare with prevShift, which is only updated below, after judge has used
        // it.
        final boolean s = data.getContext().packetSneaking;
        if (edge != null) {
            if (s && !prevShift) {
                edge.onShiftStart(shiftK);
            } else if (!s && prevShift) {
                // Example: a placement 5 engine ticks ago reports 5; no placement yet reports -1;
                // long gaps cap at 1000.
                edge.onShiftRelease(lastPlaceTick == Long.MIN_VALUE ? -1
                    : (int) Math.min(1000L, engineTicks - lastPlaceTick));
            }
            if (jumped) edge.onJump(jumpK);
        }
        prevShift = s;
        sneakChangesAtMove = data.getContext().sneakChanges;
        // Saved last, so the next move's bounce-rest and unsent checks see this move's claim.
        prevClaimGround = u.isOnGround();
        return result;
    }

    // Conta i movimenti spiegati solo dalle regole 26.x (lava o soffitto) e le adotta dopo VFP26_CONFIRMS
    private void countVfp26(PlayerData data, MovementUpdate u, Search search, PlayerPhysics.Input[] bases,
                            CollisionSnapshot seen, int mode, boolean zero, boolean[] slows, boolean[] usings, float[] useSpeeds,
                            int attackSlows, boolean[] blocks, List<PendingVelocity[]> options) {
        // The chain from the previous move is consumed here and only set again below while more
        // confirmations are needed.
        PlayerPhysics.State chain = this.vfp26Chain;
        boolean chainCeiling = this.vfp26ChainCeiling;
        this.vfp26Chain = null;
        this.vfp26ChainCeiling = false;
        // Runs only on physics protocol 774, before the rules are adopted, with a best candidate
        // from sent ticks, and when there is a chain or the best touched fluid or bounced off a
        // ceiling.
        if (this.vfp26 || physicsProtocol != 774 || search.best == null || search.unsent
            || chain == null && !search.best.fluid && !search.best.bounceCeiling) return;
        PlayerPhysics.Env env = search.env;
        boolean lava = PlayerPhysics.touchingLava(state, env.scale, seen, env.protocol)
            || PlayerPhysics.touchingLava(search.best.after, env.scale, seen, env.protocol);
        // A chain only applies when it starts where the current state is.
        if (chain != null && (chain.x != state.x || chain.y != state.y || chain.z != state.z)) {
            chain = null;
            chainCeiling = false;
        }
        if (!lava && chain == null && !search.best.bounceCeiling) return;
        // Copy of the current rules with vfp26 switched on.
        PlayerPhysics.Env rulesVfp = withSpeed(env, env.speed);
        rulesVfp.vfp26 = true;
        PlayerPhysics.Result alt;
        // Exact normal match: the same candidate must also be exact under 26.x rules, otherwise
        // the move is not counted further.
        if (search.offset <= 1e-6) {
            alt = search.rerunWith(rulesVfp);
            if (alt == null || Math.abs(alt.after.x - u.getX()) > 1e-6 || Math.abs(alt.after.y - u.getY()) > 1e-6
                || Math.abs(alt.after.z - u.getZ()) > 1e-6) return;
        } else {
            // Inexact normal match: search again under 26.x rules, from the chain when there is
            // one; the finally block restores state because Search reads it.
            PlayerPhysics.State keep = state;
            Search other;
            try {
                if (chain != null) state = chain;
                other = new Search(u, rulesVfp, bases, seen, mode, zero, slows, usings, useSpeeds, attackSlows,
                    blocks, search.ticks);
                other.run(options);
            } finally {
                state = keep;
            }
            // The 26.x search must give an exact, in-model answer with no bubble or Riptide doubt.
            if (other.best == null || other.bubbleOut != null || other.riptideOut != null || other.riptideGuess
                || other.offset > 1e-6) return;
            alt = other.best;
            double dx = alt.after.x - search.best.after.x;
            double dy = alt.after.y - search.best.after.y;
            double dz = alt.after.z - search.best.after.z;
            // Counts only when the 26.x answer lands more than 1e-6 from the normal best, in lava,
            // off a ceiling or along a ceiling chain.
            if ((lava || alt.bounceCeiling || chainCeiling) && Math.sqrt(dx * dx + dy * dy + dz * dz) > 1e-6) vfp26Count++;
        }
        // Only lava or a ceiling bounce keep the chain alive.
        if (!lava && !alt.bounceCeiling) return;
        // State the 26.x rules predict, without velocity realignment, placed at the client's
        // position.
        PlayerPhysics.State next = adopted(alt, u, false);
        if (vfp26Count < VFP26_CONFIRMS) {
            this.vfp26Chain = next;
            this.vfp26ChainCeiling = alt.bounceCeiling;
            return;
        }
        // Enough confirmations: the rules are adopted and judge replaces the adopted state with
        // next.
        this.vfp26 = true;
        this.vfp26Adopt = next;
        this.vfp26Tick = engineTicks;
        this.vfp26Note = Lang.t("regole 26.x (ViaFabricPlus?)", "26.x rules (ViaFabricPlus?)");
        data.debug("&7physics &f" + vfp26Note + Lang.t(" &8dopo ", " &8after ") + VFP26_CONFIRMS
            + Lang.t(" tick (lava o soffitto)", " ticks (lava or ceiling)"));
    }

    /**
     * Judges one move. It first rejects moves the model cannot cover, then searches candidates and
     * fallbacks, skips when an uncertain case still fits badly, and finally adopts the best
     * candidate as the start of the next move.
     */
    private Result judge(PlayerData data, MovementUpdate u) {
        // Same-spot starts from the previous move are used once; sameSpot is refilled only at the
        // end of an adopted move.
        List<PlayerPhysics.State> sameSpotStarts = sameSpot;
        sameSpot = Collections.emptyList();
        physicsProtocol = data.getPhysicsProtocol();
        MovementContext c = data.getContext();
        long now = Clock.millis();
        if (this.decidedFor != u) decideRelease(data, u); // rilascio non ancora deciso per questo movimento
        // Cleared so the next move decides afresh.
        this.decidedFor = null;
        float[] relForces = this.decidedForces;
        boolean relGuess = this.decidedGuess;
        long relUntil = this.decidedUntil;

        boolean riptideOn = this.riptideModel;
        // Riptide search settings reset every move, then filled below only for a fresh release.
        this.searchRiptides = NO_FORCES;
        this.searchRiptideGuess = false;
        this.searchSpin = false;
        this.searchBounce = false;
        if (c.spinPose) this.spinPoseAt = now;


        boolean sprintPrev = this.prevPacketSprinting;
        // The previous move's start and eye height are read before being replaced with this move's
        // values.
        double oldFromX = this.lastFromX, oldFromY = this.lastFromY, oldFromZ = this.lastFromZ;
        boolean oldFrom = this.hasLastFrom;
        float oldEye = this.lastEye;
        boolean oldEyeSpin = this.lastEyeSpin;
        double fromX = u.getX() - u.getDeltaX();
        double fromY = u.getY() - u.getDeltaY();
        double fromZ = u.getZ() - u.getDeltaZ();
        this.lastFromX = fromX;
        this.lastFromY = fromY;
        this.lastFromZ = fromZ;
        // Only a single-tick move's start is trusted as the position one tick before the next
        // move.
        this.hasLastFrom = u.getTicks() <= 1;
        this.lastEye = Float.NaN;
        this.lastEyeSpin = false;
        final boolean sprintStart = c.packetSprinting && !this.prevPacketSprinting;
        this.prevPacketSprinting = c.packetSprinting;
        // Sprint off clears the crawl block; starting sprint while crawling sets it.
        if (!c.packetSprinting) this.crawlSprintBlocked = false;
        else if (sprintStart && c.crawling) this.crawlSprintBlocked = true;
        this.crawlPose = 0;
        this.seenScale = c.attributesKnown ? c.attrScale : 1.0;
        this.seenWeaving = c.weaving;
        List<PendingVelocity> pushes = data.getPendingVelocities().active();
        // 0 while pushes are pending, otherwise counts moves up to 1000.
        sincePush = pushes.isEmpty() ? Math.min(1000, sincePush + 1) : 0;

        // Uncertainty window in ms: ping plus 300, for example 380 for a ping of 80.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;

        if (c.usingItem != this.lastUsing) {
            this.lastUsing = c.usingItem;
            this.usingChangedAt = now;
        }
        // A flip of any of these four flags opens a hold-long window in which moves are skipped.
        int bits = (c.dolphinsGrace ? 1 : 0) | (c.weaving ? 2 : 0) | (c.leatherBoots ? 4 : 0) | (c.soulSpeed ? 8 : 0);
        if (bits != this.envBits) {
            if (this.envBits != -1) this.envChangedAt = now;
            this.envBits = bits;
        }

        this.keysUnknown = KEYS_121 && data.getClientProtocol() == 767;
        // Runs before the state is replaced, so timings come from the previous adopted state.
        edgeTiming(data, c, u, now);

        // Contact time with solid entities; moves are skipped for hold ms after it.
        if (c.nearbyHardColliders > 0) this.heldSolidAt = now;

        CollisionSnapshot w = PlayerPhysics.playerView(data.getCollisionSnapshot(), data.getPhysicsProtocol());
        boolean sureLaunch = false;
        // A decided release hands its forces to the search and opens the spin window; sureLaunch
        // only when the forces are not a guess.
        if (riptideOn && relForces != null) {
            this.searchRiptides = relForces;
            this.searchRiptideGuess = relGuess;
            this.riptideUntil = relUntil;
            this.spinBounced = false;
            sureLaunch = !relGuess;
        }
        boolean inSpin = riptideOn && now <= this.riptideUntil;

        String reason = null;
        Prediction p = data.getPrediction();
        String oldReason = p == null ? "?" : p.getReason();
        // The old engine's skip is honoured unless its reason is one this engine models.
        boolean oldSkip = p == null || !p.isPredictable() && !HANDLED.contains(oldReason);
        // durante il giro del tridente conta il motivo venuto dopo il tridente
        if (oldSkip && p != null && inSpin && PlayerPhysics.bubblesModeled(physicsProtocol)
            && Lang.t("tridente", "trident").equals(oldReason)) {
            String after = data.getAfterTridentReason();
            oldSkip = after != null && !HANDLED.contains(after);
            oldReason = after;
        }
        // Elytra worn now or recently, or gliding recently.
        boolean elytra = c.elytraWorn || MovementContext.recent(c.lastElytraWornAt, hold)
            || MovementContext.recent(c.lastGlideAt, hold);
        // First matching reason wins, and any reason leads to a resync below. Modern clients need
        // the input packet, while other clients are judged only when keysUnknown lets keys be
        // enumerated; moves of more than three ticks are not replayed; changing attributes are
        // rejected because envOf uses only their max values.
        if (oldSkip) reason = Lang.t("motore di prima: ", "old engine: ") + oldReason;
        else if (inSpin && elytra) reason = Lang.t("Riptide con le elitre", "Riptide with elytra");
        else if (data.recentlyTeleported()) reason = Lang.t("teletrasporto", "teleport");
        else if (data.isModernClient() ? !c.inputKnown : !keysUnknown)
            reason = Lang.t("client senza il pacchetto dei tasti (prima della 1.21.2)", "client without the input packet (before 1.21.2)");
        else if (data.isBedrockClient()) reason = "bedrock";
        else if (c.lowPoseNotSwimming && !(inSpin && c.spinPose)) reason = Lang.t("posa bassa (plana o dorme)", "low pose (gliding or sleeping)");
        else if (Math.abs(c.attrGravityMax - c.attrGravityMin) > 1e-9) reason = Lang.t("gravita' che cambia", "changing gravity");
        else if (Math.abs(c.attrWaterEffMax - c.attrWaterEffMin) > 1e-9
            || Math.abs(c.attrMoveEffMax - c.attrMoveEffMin) > 1e-9) reason = Lang.t("efficienza che cambia", "changing efficiency");
        else if (MovementContext.recent(c.lastGeyserAt, 1500L)) reason = "geyser";
        else if (Math.abs(c.attrFrictionModMax - c.attrFrictionModMin) > 1e-9
            || Math.abs(c.attrAirDragModMax - c.attrAirDragModMin) > 1e-9
            || Math.abs(c.attrBouncinessMax - c.attrBouncinessMin) > 1e-9) {
            reason = Lang.t("attrito o rimbalzo che cambia", "changing friction or bounciness");
        }
        else if (now - this.envChangedAt < hold) reason = Lang.t("effetto o stivali appena cambiati", "effect or boots just changed");
        else if (u.getTicks() > 3) reason = Lang.t("tick saltati", "skipped ticks");
        else if (MovementContext.recent(this.heldSolidAt, hold)) reason = Lang.t("entita' solida a contatto (barca, shulker)", "solid entity in contact (boat, shulker)");

        // margine per le entita' che spingono, graduato fino a MAX_PUSHERS
        int pushers = c.nearbyPushers;
        if (pushers > 0) {
            // Within hold the count only grows; after a quiet period it restarts from the current
            // report.
            this.heldPushers = (now - this.heldPushersAt <= hold) ? Math.max(this.heldPushers, pushers) : pushers;
            this.heldPushersAt = now;
        }
        int inContact = (now - this.heldPushersAt <= hold) ? this.heldPushers : 0;
        // Example: 2 pushers give 0.05 × 2 + 0.001 = 0.101; 6 pushers are capped at 4 for 0.201;
        // none gives 0.
        this.pushSlack = inContact > 0 ? PUSH_PER_ENTITY * Math.min(MAX_PUSHERS, inContact) + PUSH_ALIGN : 0;

        // A missing snapshot or one older than 250 ms is not used for collisions.
        if (reason == null && (w == null || now - w.builtAt > 250)) reason = Lang.t("mondo non fotografato", "world not snapshotted");
        if (reason == null && changedNear(w, u, now, hold)) reason = Lang.t("blocco appena cambiato", "block just changed");

        // Acknowledged transactions let the edit tracker learn which client edits the server has
        // answered.
        edits.clientAnswered(data.getTransactions().ackedSeq(), now);

        if (reason == null && state != null) {
            double scale = c.attributesKnown ? c.attrScale : 1.0;
            double half = 0.3 * scale;
            // Hitbox of the current state, 0.6 × scale wide and 1.8 × scale tall; at scale 1 it
            // spans x ± 0.3 and y to y + 1.8.
            double[] box = new double[] { state.x - half, state.y, state.z - half,
                state.x + half, state.y + 1.8 * scale, state.z + half };
            if (edits.revertedInto(w, box, now)) reason = Lang.t("blocco rimesso dal server (il client esce dal blocco)", "block put back by the server (the client moves out of the block)");
        }

        // Every skip resyncs, so the next move starts from the client's position.
        if (reason != null) {
            resync(u, w);
            return Result.skip(reason, sincePush);
        }
        if (state == null) {
            resync(u, w);
            return Result.skip(Lang.t("riallineamento", "realignment"), sincePush);
        }

        // Rules from the context attributes, plus flags the context does not carry.
        PlayerPhysics.Env env = envOf(data, c);
        env.vfp26 = this.vfp26;
        env.flowChangedAfter = now - hold;
        env.bubbles = true;
        env.mayFly = data.canFlyLegitimately() || data.couldFlyRecently(hold);
        // effetto verticale appena cambiato: si provano anche le regole di prima
        MovementContext.VerticalEffects fx = c.verticalEffects;
        // Effect edge: an effect change within hold, or the time from 150 ms before the levitation
        // end until hold after it.
        boolean fxEdge = (fx.changedAt != 0
            && now - fx.changedAt < hold)
            || now > c.levitationEndsAt - 150L && now - c.levitationEndsAt < hold;
        List<PlayerPhysics.Env> fxOthers = effectAlternatives(env, fx, fxEdge);

        // Candidate dimensions: keys (18 or 6 combinations when unknown), input mode, using state,
        // use speeds, sneak slowdown, 0 to 4 attack slowdowns, and jump blocking, tried only with
        // jump held on the ground.
        PlayerPhysics.Input base = keysOf(c);
        PlayerPhysics.Input[] bases = keysUnknown ? keyCandidates(base) : new PlayerPhysics.Input[] {base};
        int clientProtocol = data.getClientProtocol();
        boolean legacyInput = clientProtocol > 0 && clientProtocol < 770;
        int mode = legacyInput ? 2 : 0;
        boolean zero = !legacyInput;
        // uso dell'oggetto appena cambiato: si provano entrambi gli stati
        boolean useUncertain = now - usingChangedAt < hold || now - useSignalAt < hold;
        boolean[] usings = useUncertain ? new boolean[] { c.usingItem, !c.usingItem } : new boolean[] { c.usingItem };
        // Clients below 774 use a fixed use speed of 0.2, and an empty or missing list falls back
        // to it.
        float[] useSpeeds = clientProtocol > 0 && clientProtocol < 774 ? new float[] { 0.2F } : c.useSpeeds;
        if (useSpeeds == null || useSpeeds.length == 0) useSpeeds = new float[] { 0.2F };
        boolean[] slows = (base.shift != prevShift) ? new boolean[] { base.shift, prevShift } : new boolean[] { base.shift };
        int attackSlows = Math.max(0, Math.min(4, data.getAttackSlowCount()));
        int ticks = Math.max(1, u.getTicks());
        boolean[] blocks = !keysUnknown && base.jump && state.onGround ? new boolean[] { false, true } : new boolean[] { false };

        // World with confirmed client edits applied; unconfirmed ones are only tried as a
        // fallback.
        CollisionSnapshot seen = edits.apply(w, now, false);
        Boolean crawlFit = PlayerPhysics.crawlFit(state, env.scale, seen);
        // crawlFit true gives 2, false gives 1, unknown keeps the last pose.
        int pose = crawlFit == null ? this.lastPose : (crawlFit ? 2 : 1);
        // posa incerta o cambiata: si cercano entrambe
        boolean bothPoses = pose == 0 || this.lastPose != 0 && pose != this.lastPose;
        this.searchPoses = bothPoses ? new boolean[] { false, true } : new boolean[] { pose == 2 };
        this.crawlNoSprint = this.crawlSprintBlocked || sprintStart;
        // Swim inputs read by poseTries: previous sprint, attack, water at the feet, and whether
        // the eyes were in water at the previous start.
        this.swimSprintPrev = sprintPrev;
        this.swimAttack = attackSlows > 0;
        this.swimFeet = PlayerPhysics.waterAtFeet(fromX, fromY, fromZ, seen, SWIM_MARGIN);
        this.swimEyeBefore = oldFrom
            ? eyeBefore(oldFromX, oldFromY, oldFromZ, oldEye, env.scale, seen) : null;
        // After a spin pose whose recorded eye height was dry, the crawl eye height is also
        // checked; if that is not surely dry the eye test becomes unknown and poseTries adds
        // no-sprint variants.
        this.swimEyeSpin = oldFrom && oldEyeSpin && Boolean.FALSE.equals(this.swimEyeBefore)
            && !Boolean.FALSE.equals(eyeBefore(oldFromX, oldFromY, oldFromZ,
                PlayerPhysics.eyeHeight(env.scale, true, false), env.scale, seen));
        if (this.swimEyeSpin) this.swimEyeBefore = null;
        boolean serverDry = c.serverSwimChangedAt != 0 && !c.serverSwimming && now - c.serverSwimChangedAt > SWIM_SERVER_QUIET;
        // The previous move may have been swimming if it was fitted as swimming, or, when unknown
        // and the server has not settled on dry, if water is not surely absent at the state or the
        // previous start.
        this.swimWasPossible = this.lastSwim == 2 || this.lastSwim == 0 && !serverDry && (
            !Boolean.FALSE.equals(PlayerPhysics.touchingWater(this.state, env.scale, true, false, seen, env.protocol))
            || oldFrom && !Boolean.FALSE.equals(PlayerPhysics.waterAtFeet(oldFromX, oldFromY, oldFromZ, seen, SWIM_MARGIN)));
        this.crawlPose = this.lastSwim == 2 ? 2
            : bothPoses ? 3
            : this.swimWasPossible && pose != 2 ? 3
            : pose;
        // Spin poses are tried within the window or shortly after a spin pose; a bounce only once
        // per spin and near living entities.
        this.searchSpin = riptideOn && (inSpin || MovementContext.recent(this.spinPoseAt, hold));
        this.searchBounce = inSpin && !this.spinBounced && MovementContext.recent(c.livingNearAt, hold);
        // The constructor reads the fields set above, so they must be ready first.
        Search search = new Search(u, env, bases, seen, mode, zero, slows, usings, useSpeeds,
                attackSlows, blocks, ticks);

        // Push options: none, each push alone, and each pair; 3 pushes give 1 + 3 + 3 = 7 options.
        List<PendingVelocity[]> options = new ArrayList<>();
        options.add(new PendingVelocity[0]);
        for (int i = 0; i < pushes.size(); i++) {
            options.add(new PendingVelocity[]{pushes.get(i)});
            for (int j = i + 1; j < pushes.size(); j++)
                options.add(new PendingVelocity[]{pushes.get(i), pushes.get(j)});
        }

        search.run(options);
        // Alternative effect rules are tried until one gives an exact match; a better one also
        // replaces env for the later searches.
        for (PlayerPhysics.Env other : fxOthers) {
            if (search.best != null && search.offset <= 1e-6) break;
            Search alt = new Search(u, other, bases, seen, mode, zero,
                slows, usings, useSpeeds, attackSlows, blocks, ticks);
            alt.run(options);
            if (alt.best != null && (search.best == null || alt.offset < search.offset)) {
                search = alt;
                env = other;
            }
        }
        // velocita' che cambia: si prova il minimo e il punto intermedio che meglio spiega il movimento
        double speedMin = Math.min(c.attrSpeedMin, c.attrSpeed);
        // When speed is changing, the lower speed is tried, then an interpolated one. fit projects
        // the observed error onto the shift between the two predictions: if the low speed moves
        // the prediction 0.02 along x and the client is 0.005 further that way, fit is 0.25 and
        // the speed is attrSpeed minus a quarter of the gap.
        if (c.attrSpeed - speedMin > 1e-9 && search.best != null && search.offset > 0.0001) {
            Search low = new Search(u, withSpeed(env, speedMin), bases, seen, mode, zero,
                slows, usings, useSpeeds, attackSlows, blocks, ticks);
            low.run(options);
            if (low.best != null) {
                double dx = low.best.after.x - search.best.after.x;
                double dz = low.best.after.z - search.best.after.z;
                double ex = u.getX() - search.best.after.x;
                double ez = u.getZ() - search.best.after.z;
                double len2 = dx * dx + dz * dz;
                double fit = len2 > 1e-12 ? Math.max(0.0, Math.min(1.0, (ex * dx + ez * dz) / len2)) : 0.0;
                Search best = low.offset < search.offset ? low : search;
                if (fit > 0.0 && fit < 1.0) {
                    Search mid = new Search(u, withSpeed(env, c.attrSpeed + (speedMin - c.attrSpeed) * fit), bases, seen,
                        mode, zero, slows, usings, useSpeeds, attackSlows, blocks, ticks);
                    mid.run(options);
                    if (mid.best != null && mid.offset < best.offset) best = mid;
                }
                search = best;
            }
        }
        // fermo su un blocco rimbalzante: si prova anche la partenza appoggiata
        PlayerPhysics.State bounceRest = bounceRest(seen);
        // state is swapped only if the rest start wins; otherwise it is restored.
        if (bounceRest != null) {
            PlayerPhysics.State saved = state;
            state = bounceRest;
            Search rest = new Search(u, env, bases, seen, mode, zero,
                slows, usings, useSpeeds, attackSlows, blocks, ticks);
            rest.run(options);
            if (rest.best != null && rest.offset < search.offset) search = rest;
            else state = saved;
        }
        if (!sameSpotStarts.isEmpty() && search.offset > SWIM_TIE) {
            // stesso punto con velocita' diversa: si prova da ogni partenza alternativa
            PlayerPhysics.State start = state;
            // Each alternative start from the previous move's ties is tried; state ends at
            // whichever won.
            for (PlayerPhysics.State alt : sameSpotStarts) {
                state = alt;
                Search other = new Search(u, env, bases, seen, mode, zero,
                    slows, usings, useSpeeds,
                    attackSlows, blocks, ticks);
                other.run(options);
                if (other.best != null && other.offset < search.offset) {
                    search = other;
                    start = alt;
                }
            }
            state = start;
        }

        // tasti sconosciuti: si provano tick da fermo non inviati prima del movimento
        if (this.keysUnknown && ticks == 1 && search.best != null && search.offset > SWIM_TIE) {
            // When sneak changed since the last move, unsent ticks are also tried with the
            // opposite shift.
            boolean shiftChanged = c.sneakChanges != this.sneakChangesAtMove;
            // Adds one, then two idle ticks before the move; stops at a near-exact match or when a
            // tick count yields no still candidate.
            for (int extra = 1; extra <= MAX_UNSENT && search.offset > SWIM_TIE; extra++) {
                boolean anyStill = false;
                for (int i = 0; i < (shiftChanged ? 2 : 1); i++) {
                    boolean otherShift = i == 1;
                    Search more = new Search(u, env, bases, seen, mode, zero,
                        otherShift ? new boolean[] { !base.shift } : slows, usings, useSpeeds,
                        attackSlows, blocks, ticks + extra);
                    more.unsent = true;
                    if (otherShift) more.idleShift = !base.shift;
                    more.run(options);
                    if (more.best != null) {
                        anyStill = true;
                        if (more.offset < search.offset) {
                            String held = !otherShift ? "" : base.shift ? "-shift" : "+shift";
                            more.variant = more.variant + Lang.t("+" + extra + "fermi" + held, "+" + extra + "still" + held);
                            search = more;
                        }
                    }
                }
                if (!anyStill) break;
            }
        }

        // modifiche del client non ancora confermate
        if (search.offset > LOOSE_TRY && edits.hasMaybe(now)) {
            // apply with true adds unconfirmed edits; a different snapshot object means there were
            // some to try.
            CollisionSnapshot maybe = edits.apply(w, now, true);
            if (maybe != seen) {
                Search alt = new Search(u, env, bases, maybe, mode, zero,
                    slows, usings, useSpeeds, attackSlows, blocks, ticks);
                alt.run(options);
                if (alt.best != null && alt.offset < search.offset) {
                    search = alt;
                    seen = maybe;
                }
            }
        }
        if (search.offset > LOOSE_TRY && edits.hasToggle(now)) {
            // Confirmed edits plus pending toggles.
            CollisionSnapshot toggled = edits.applyToggles(edits.apply(w, now, false), now);
            if (toggled != seen) {
                Search alt = new Search(u, env, bases, toggled, mode, zero,
                    slows, usings, useSpeeds, attackSlows, blocks, ticks);
                alt.run(options);
                if (alt.best != null && alt.offset < search.offset) {
                    search = alt;
                    seen = toggled;
                }
            }
        }

        // No candidate: resync and report why the last candidate left the model, if any.
        if (search.best == null) {
            resync(u, w);
            return Result.skip(search.outReason == null ? Lang.t("nessun candidato", "no candidate") : search.outReason, sincePush);
        }
        // A bubble column outside the model skips the move whatever the offset.
        if (search.bubbleOut != null) {
            resync(u, w);
            return Result.skip(search.bubbleOut, sincePush);
        }

        // spinte recenti fuori dalla finestra di questo movimento
        if (search.offset > LOOSE_TRY) {
            // Recent pushes outside this move's window are tried one at a time; a match within
            // LOOSE_TRY is adopted with realignment but returned unjudged.
            List<PendingVelocity[]> loose = new ArrayList<>();
            for (PendingVelocity pv : data.getPendingVelocities().recent()) {
                if (!pushes.contains(pv)) loose.add(new PendingVelocity[]{pv});
            }
            if (!loose.isEmpty()) {
                Search late = new Search(u, env, bases, seen, mode, zero,
                    slows, usings, useSpeeds, attackSlows, blocks, ticks);
                late.run(loose);
                if (late.best != null && late.offset < search.offset && late.offset <= LOOSE_TRY) {
                    late.notePushes(data);
                    noteTick(late, pose, sprintStart);
                    adopt(late.best, u, late.offset, true);
                    return new Result(false, late.offset, 0, 0,
                        Lang.t("spinta fuori dalla finestra delle transazioni", "push outside the transaction window"),
                        late.variant, false, sincePush);
                }
            }
        }

        // Uncertain cases that still do not fit within LOOSE_TRY are skipped rather than judged.
        if (bothPoses && search.offset > LOOSE_TRY) {
            resync(u, w);
            return Result.skip(Lang.t("cambio di posa (striscia)", "pose change (crawling)"), sincePush);
        }
        if (fxEdge && search.offset > LOOSE_TRY) {
            resync(u, w);
            return Result.skip(Lang.t("effetto che cambia (levitazione o caduta lenta)", "changing effect (levitation or slow falling)"), sincePush);
        }
        // A swim guess is only skipped once warmup is over.
        if (search.swimGuess && search.offset > LOOSE_TRY && warmup == 0) {
            resync(u, w);
            return Result.skip(Lang.t("inizio o fine del nuoto", "swimming start or end"), sincePush);
        }
        if (search.riptideOut != null && search.offset > LOOSE_TRY) {
            resync(u, w);
            return Result.skip(search.riptideOut, sincePush);
        }
        if (search.riptideGuess && search.offset > LOOSE_TRY) {
            resync(u, w);
            return Result.skip(Lang.t("lancio Riptide fuori modello", "Riptide launch out of model"), sincePush);
        }

        // Runs before adopt, while state is still this move's start, which it needs for the lava
        // test and its own search.
        countVfp26(data, u, search, bases, seen, mode, zero, slows, usings, useSpeeds, attackSlows, blocks, options);
        noteTick(search, pose, sprintStart);

        PlayerPhysics.Result best = search.best;
        double bestOffset = search.offset;
        String bestVariant = search.variant;
        // Pushes that explain the move closely are marked as matched at this move index.
        if (bestOffset <= LOOSE_TRY) search.notePushes(data);

        // errore orizzontale oltre il margine delle spinte, verticale grezzo
        double ex = slack(u.getX() - best.after.x);
        double ey = u.getY() - best.after.y;
        double ez = slack(u.getZ() - best.after.z);
        // Predicted horizontal displacement; state is still the start of the move here.
        double predX = best.after.x - state.x;
        double predZ = best.after.z - state.z;

        boolean judged = warmup == 0;
        String jumpHint = null;
        // A rise more than 0.3 above the prediction with a poor match gets a hint listing jump
        // key, ground, delay, skipped ticks and a recent resync.
        if (ey > 0.3 && bestOffset > RESYNC_OFFSET) {
            jumpHint = Lang.t("salto non previsto: tasto ", "unexpected jump: key ")
                + (keysUnknown ? "?" : base.jump ? Lang.t("si", "yes") : "no")
                + Lang.t(", terra ", ", ground ") + (state.onGround ? Lang.t("si", "yes") : "no")
                + Lang.t(", attesa ", ", delay ") + state.noJumpDelay
                + (jumpUnknown > 0 ? Lang.t(" incerta", " uncertain") : "")
                + (search.ticks > 1 ? ", " + search.ticks + Lang.t(" tick insieme", " ticks at once") : "")
                + (sinceResync < 100 ? Lang.t(", ripartito ", ", resynced ") + sinceResync + Lang.t(" mov. fa", " moves ago") : "");
        }
        if (sinceResync < 1000) sinceResync++;

        if (this.yawListener != null) fitYaw(search, best, u, judged, search.ticks);

        boolean riptideTick = riptideOn && now <= this.riptideUntil;
        // Yaw samples during a spin are not clean; a winning bounce is used up for the rest of the
        // spin.
        if (riptideTick) {
            this.yawSample.clean = false;
            this.yawSample.gap = Double.NaN;
            if (search.bestBounce) this.spinBounced = true;
        }

        // Velocity is realigned to the client when unjudged or when the offset exceeds 0.1, or
        // 0.001 with pushes pending; an offset of 0.05 without pushes keeps the predicted
        // velocity.
        boolean align = !judged || bestOffset > (pushes.isEmpty() ? RESYNC_OFFSET : PUSH_ALIGN);
        adopt(best, u, bestOffset, align);
        if (this.vfp26Adopt != null) {
            state = this.vfp26Adopt;
            this.vfp26Adopt = null;
        }
        // Ties become next move's alternative starts, adopted with the same align choice.
        if (!search.ties.isEmpty()) {
            sameSpot = new ArrayList<>(search.ties.size());
            for (PlayerPhysics.Result tie : search.ties) sameSpot.add(adopted(tie, u, align));
        }
        if (warmup > 0) warmup--;
        // A delay of 10 after the move settles the uncertain delay.
        if (jumpUnknown > 0) jumpUnknown = best.after.noJumpDelay == 10 ? 0 : jumpUnknown - 1;
        // Ground claim mismatch is not reported during a spin.
        boolean groundMismatch = !riptideTick && u.isOnGround() != best.after.onGround;
        // Warmup moves return unjudged with their errors.
        if (!judged) return new Result(false, bestOffset, Math.sqrt(ex * ex + ez * ez), ey, Lang.t("riallineamento", "realignment"), bestVariant, groundMismatch, sincePush);
        Result judgedResult = new Result(true, bestOffset, Math.sqrt(ex * ex + ez * ez), ey, null, bestVariant, groundMismatch, sincePush);
        judgedResult.jumpHint = jumpHint;
        judgedResult.riptide = riptideTick;
        judgedResult.riptideLaunch = riptideTick && sureLaunch;
        judgedResult.riptidePushed = riptideTick && search.bestRiptide > 0.0F;
        judgedResult.errX = ex;
        judgedResult.errZ = ez;
        judgedResult.predX = predX;
        judgedResult.predZ = predZ;
        // A special block keeps results flagged for this and the next two judged moves.
        if (best.special) this.specialTicks = 3;
        judgedResult.special = this.specialTicks > 0;
        if (this.specialTicks > 0) this.specialTicks--;
        return judgedResult;
    }

    private void adopt(PlayerPhysics.Result best, MovementUpdate u, double offset, boolean align) {
        state = adopted(best, u, align);
    }

    /**
     * Builds the next start state from a candidate. With align, velocity absorbs the error scaled
     * by the candidate's per-axis align factors; without it, only the part of the horizontal error
     * that push slack forgave enters velocity.
     */
    private PlayerPhysics.State adopted(PlayerPhysics.Result best, MovementUpdate u, boolean align) {
        PlayerPhysics.State next = best.after.copy();
        if (align) {
            // Example: the client 0.02 ahead on x with alignX 0.5 adds 0.01 to vx.
            next.vx += (u.getX() - best.after.x) * best.alignX;
            next.vy += (u.getY() - best.after.y) * best.alignY;
            next.vz += (u.getZ() - best.after.z) * best.alignZ;
            // slowFallFlip is added when the client's vertical direction disagrees with the
            // candidate's slow-fall falling state, unless the candidate was falling yet moved up.
            if (best.slowFallFlip != 0 && best.alignY != 0
                && !(best.slowFallFalling && best.dy > 0)
                && (u.getDeltaY() <= 0) != best.slowFallFalling) next.vy += best.slowFallFlip;
            // il client e' salito sopra la previsione a terra: non e' piu' a terra
            if (next.onGround && !u.isOnGround() && u.getY() - best.after.y > 0.001) {
                next.onGround = false;
                next.onGroundNoBlocks = false;
                next.hasSupport = false;
            }
        } else if (pushSlack > 0) {
            // Example: pushSlack 0.101 and rx 0.15 leave 0.049 after slack, so 0.101 × alignX
            // enters vx.
            double rx = u.getX() - best.after.x;
            double rz = u.getZ() - best.after.z;
            // la parte dell'errore coperta dal margine delle spinte entra nella velocita'
            next.vx += (rx - slack(rx)) * best.alignX;
            next.vz += (rz - slack(rz)) * best.alignZ;
        }
        // la posizione viene sempre dal client
        next.x = u.getX();
        next.y = u.getY();
        next.z = u.getZ();
        return next;
    }

    // Stima di quanto lo yaw del client differisce da quello dichiarato, rigirando il candidato migliore
    private void fitYaw(Search search, PlayerPhysics.Result best, MovementUpdate u, boolean judged, int ticks) {
        YawSample ys = this.yawSample;
        PlayerPhysics.Input keys = search.bestBase;
        // Needs the keys the best candidate used; unknown keys give no sample.
        if (keys == null || this.keysUnknown) return;
        ys.forward = keys.forward;
        ys.strafe = keys.strafe;
        // Only judged single-tick moves with keys pressed, no push option, no push slack, no
        // special block, no wall contact and a vertical match within 0.001 are measured.
        if (!judged || ticks != 1 || keys.forward == 0 && keys.strafe == 0) return;
        if (search.bestOption.length > 0) return;
        if (this.pushSlack > 0 || best.special || this.specialTicks > 0) return;
        if (best.after.horizontalCollision || Math.abs(u.getY() - best.after.y) > 0.001) return;

        double hx = u.getX() - best.after.x;
        double hz = u.getZ() - best.after.z;
        double error = Math.sqrt(hx * hx + hz * hz);
        ys.error = error;

        // Same candidate with no keys; the difference is the push the keys added this tick.
        PlayerPhysics.Result still = search.rerun(0, true);
        if (still == null) return;
        double px = best.after.x - still.after.x;
        double pz = best.after.z - still.after.z;
        double accel = Math.sqrt(px * px + pz * pz);
        ys.accel = accel;
        // spinta dei tasti troppo piccola per misurare l'angolo
        if (accel < FIT_MIN_ACCEL) return;
        ys.clean = true;
        // Already exact: the gap is 0.
        if (error < FIT_EXACT) { ys.gap = 0; return; }

        double ox = u.getX() - still.after.x;
        double oz = u.getZ() - still.after.z;
        // la spinta osservata deve avere circa la stessa lunghezza di quella prevista
        if (Math.abs(Math.sqrt(ox * ox + oz * oz) / accel - 1.0) > FIT_SCALE) return;
        // Signed angle from the predicted key push to the observed push, from the cross and dot
        // products; predicted (1, 0) and observed (0, 1) give 90 degrees.
        double turn = Math.toDegrees(Math.atan2(px * oz - pz * ox, px * ox + pz * oz));
        // Rerun with the yaw turned by that angle; the gap is kept only if the turn explains the
        // error.
        PlayerPhysics.Result turned = search.rerun((float) turn, false);
        if (turned == null) return;
        double rx = u.getX() - turned.after.x;
        double rz = u.getZ() - turned.after.z;
        // la rotazione vale solo se spiega quasi tutto l'errore
        if (Math.sqrt(rx * rx + rz * rz) <= Math.max(FIT_REST_ABS, FIT_REST * error))
            ys.gap = turn;
    }

    // Tutte le combinazioni di tasti quando il client non le invia
    static PlayerPhysics.Input[] keyCandidates(PlayerPhysics.Input known) {
        // con lo sprint si va solo avanti
        float[] forwards = known.sprinting ? new float[] { 1f }
            : new float[] { 1f, 0f, -1f };
        float[] strafes = { 0f, 1f, -1f };
        // 6 candidates when sprinting, 18 otherwise, each a copy of the known input with only
        // forward, strafe and jump replaced.
        PlayerPhysics.Input[] out = new PlayerPhysics.Input[forwards.length * strafes.length * 2];
        int n = 0;
        for (float f : forwards) for (float st : strafes) for (int j = 0; j < 2; j++) {
            PlayerPhysics.Input in = known.copy();
            in.forward = f;
            in.strafe = st;
            in.jump = j == 1;
            out[n++] = in;
        }
        return out;
    }

    /**
     * Short label: W or S for forward, A or D for strafe, J for jump, - for none.
     */
    private static String keysLabel(PlayerPhysics.Input in) {
        return (in.forward > 0 ? "W" : in.forward < 0 ? "S" : "")
            + (in.strafe > 0 ? "A" : in.strafe < 0 ? "D" : "")
            + (in.jump ? "J" : "")
            + (in.forward == 0 && in.strafe == 0 && !in.jump ? "-" : "");
    }

    // Toglie dall'errore il margine concesso dalle entita' che spingono
    private double slack(double error) {
        double s = pushSlack;
        if (s <= 0) return error;
        // Example: with pushSlack 0.101, an error of -0.15 becomes -0.049 and an error of 0.05
        // becomes 0.
        return Math.signum(error) * Math.max(0.0, Math.abs(error) - s);
    }

    // Forze di lancio possibili per il rilascio, con 0 in testa (nessun lancio); null se il lancio e' escluso
    private float[] releaseForces(PlayerData data, MovementContext c, CollisionSnapshot w, int ticks, double fromX,
                                  double fromY, double fromZ, double oldFromX, double oldFromY, double oldFromZ, boolean oldFrom, long now,
                                  long hold, int relTicks, boolean relOff, boolean relTickEnd) {
        // Reset first, so a null return leaves it false.
        releaseGuess = false;
        // A release that crossed a tick end before its move is a guess.
        boolean guess = relTickEnd;
        int protocol = data.getClientProtocol();
        // With a known use length on client protocol 768 or higher, a use of 8 tick ends or fewer
        // rules out a launch from 774 and is a guess below it; an unknown length or older client
        // is a guess.
        if (relTicks >= 0 && protocol > 0 && protocol >= 768) {
            if (relTicks <= SHORT_USE) {
                if (protocol >= 774) return null;
                guess = true;
            }
        } else {
            guess = true;
        }
        MovementContext.RiptideHands hands = c.riptideHands;
        // Hands are uncertain shortly after a held-item change (hold + 150 ms) or a change in the
        // trident hand data (hold).
        boolean handsUncertain = MovementContext.recent(heldChangedAt, hold + 150L)
            || MovementContext.recent(hands.changedAt, hold);
        float[] forces;
        // Known hand and certain hands: only that hand's force counts, and none rules out a
        // launch. Otherwise both hands are tried, and with no force at all the unknown set is used
        // only when hands are uncertain.
        if (relTicks >= 0 && !handsUncertain) {
            forces = handForces(hands, relOff);
            if (forces == null) return null;
        } else {
            guess = true;
            forces = handForces(hands, null);
            if (forces == null) {
                if (!handsUncertain) return null;
                forces = UNKNOWN_FORCES;
            }
        }
        // A NaN force means an unknown strength.
        for (float f : forces) {
            if (Float.isNaN(f)) guess = true;
        }
        // Surely dry at release rules out the launch; unknown wetness makes it a guess.
        Boolean wet = wetAtRelease(c, w, ticks, fromX, fromY, fromZ, oldFromX, oldFromY, oldFromZ, oldFrom, now, hold);
        if (Boolean.FALSE.equals(wet)) return null;
        if (wet == null) guess = true;
        // Slot 0 stays 0 for the no-launch case and forces follow without duplicates: {2.25, 2.25}
        // gives {0, 2.25}.
        float[] out = new float[forces.length + 1];
        int n = 1;
        for (float f : forces) {
            boolean dup = false;
            for (int i = 1; i < n; i++) dup |= Float.compare(out[i], f) == 0;
            if (!dup) out[n++] = f;
        }
        boolean unknown = false;
        for (int i = 1; i < n; i++) unknown |= Float.isNaN(out[i]);
        // NaN forces are replaced by the unknown forces, again without duplicates: {NaN, 3.0}
        // gives {0, 3.0, 1.5, 2.25}.
        if (unknown) {
            // forza ignota: al suo posto le forze possibili
            float[] known = new float[n + UNKNOWN_FORCES.length];
            int m = 1;
            for (int i = 1; i < n; i++) {
                if (!Float.isNaN(out[i])) known[m++] = out[i];
            }
            for (float f : UNKNOWN_FORCES) {
                boolean dup = false;
                for (int i = 1; i < m; i++) dup |= Float.compare(known[i], f) == 0;
                if (!dup) known[m++] = f;
            }
            out = known;
            n = m;
        }
        releaseGuess = guess;
        return Arrays.copyOf(out, n);
    }

    /**
     * Forces of the trident hands, limited to one hand when off is given; a hand counts only with
     * a trident of nonzero force that does not break. Null when no hand qualifies.
     */
    private static float[] handForces(MovementContext.RiptideHands hands, Boolean off) {
        float[] out = new float[2];
        int n = 0;
        for (int h = 0; h < 2; h++) {
            boolean offHand = h == 1;
            if (off == null || off.booleanValue() == offHand) {
                float f = hands.force(offHand);
                if (hands.trident(offHand) && f != 0.0F && !hands.breaks(offHand)) out[n++] = f;
            }
        }
        return n == 0 ? null : Arrays.copyOf(out, n);
    }

    /**
     * Water or rain at release, three-valued: TRUE if either is surely present, FALSE only when
     * both are surely absent, else null. Multi-tick moves test their own start; single-tick moves
     * test the previous move's start when it is trusted.
     */
    private Boolean wetAtRelease(MovementContext c, CollisionSnapshot w, int ticks, double fromX, double fromY,
                                 double fromZ, double oldFromX, double oldFromY, double oldFromZ, boolean oldFrom, long now, long hold) {
        double scale = c.attributesKnown ? c.attrScale : 1.0;
        Boolean water;
        if (ticks >= 2) water = waterAround(fromX, fromY, fromZ, scale, w);
        else if (oldFrom) water = waterAround(oldFromX, oldFromY, oldFromZ, scale, w);
        else water = null;
        Boolean rain = c.rain.rainAt(fromX, fromY, fromZ, 0.6 * scale, 1.8 * scale, now, hold);
        if (Boolean.TRUE.equals(water) || Boolean.TRUE.equals(rain)) return Boolean.TRUE;
        if (Boolean.FALSE.equals(water) && Boolean.FALSE.equals(rain)) return Boolean.FALSE;
        return null;
    }

    // Acqua attorno al punto per tutte le sagome e i piccoli spostamenti; null se non e' concorde
    private Boolean waterAround(double x, double y, double z, double scale, CollisionSnapshot w) {
        if (w == null) return null;
        Boolean out = null;
        PlayerPhysics.State s = new PlayerPhysics.State();
        // Crawl, crouch and standing hitboxes, each at nine points: the centre and the eight
        // corners of a cube offset by SWIM_MARGIN, where bits 0, 1 and 2 of i - 1 pick the sign on
        // x, y and z.
        for (int box = 0; box < 3; box++) {
            for (int i = 0; i < 9; i++) {
                int b = i - 1;
                s.x = x + (i == 0 ? 0.0 : (b & 1) == 0 ? -SWIM_MARGIN : SWIM_MARGIN);
                s.y = y + (i == 0 ? 0.0 : (b & 2) == 0 ? -SWIM_MARGIN : SWIM_MARGIN);
                s.z = z + (i == 0 ? 0.0 : (b & 4) == 0 ? -SWIM_MARGIN : SWIM_MARGIN);
                Boolean in = PlayerPhysics.touchingWater(s, scale, box == 0, box == 1, w, physicsProtocol);
                // Any unknown or disagreeing sample makes the whole answer null.
                if (in == null || out != null && !in.equals(out)) return null;
                out = in;
            }
        }
        return out;
    }

    /**
     * Remembers the fitted pose for the next move and updates the crawl sprint block.
     */
    private void notePose(boolean crawled, boolean visualCrawl, boolean sprintStart) {
        lastPose = crawled ? 2 : 1;
        if (!visualCrawl) crawlSprintBlocked = false;
        else if (sprintStart) crawlSprintBlocked = true;
    }

    /**
     * Records what the winner says about the next move: a fresh non-spin pose gives its crawl
     * value, otherwise the geometric pose is kept; swim is left unknown during warmup or when swim
     * and dry candidates fit equally well; the eye height is kept for the next eye test.
     */
    private void noteTick(Search s, int geoPose, boolean sprintStart) {
        PoseTry p = s.bestPose;
        notePose(!p.was && !p.spin ? p.crawl : geoPose == 2, p.visualCrawl, sprintStart);
        lastSwim = p.swim ? 2 : 1;
        if (warmup > 0 || Math.abs(s.swimOffset - s.dryOffset) <= 1e-6) lastSwim = 0;
        lastEye = PlayerPhysics.eyeHeight(s.env.scale, p.crawl, p.crouchBox);
        lastEyeSpin = searchSpin && !p.crawl;
    }

    // Occhi in acqua alla partenza; con altezza ignota deve valere per tutte le pose
    private static Boolean eyeBefore(double x, double y, double z, float eye, double scale, CollisionSnapshot w) {
        if (!Float.isNaN(eye)) return PlayerPhysics.eyeInWater(x, y, z, eye, w, SWIM_MARGIN);
        Boolean out = null;
        float[] eyes = { PlayerPhysics.eyeHeight(scale, true, false), PlayerPhysics.eyeHeight(scale, false, true),
            PlayerPhysics.eyeHeight(scale, false, false) };
        // With no recorded height, crawl, crouch and standing eye heights must all agree.
        for (int i = 0; i < eyes.length; i++) {
            Boolean in = PlayerPhysics.eyeInWater(x, y, z, eyes[i], w, SWIM_MARGIN);
            if (in == null || i > 0 && !in.equals(out)) return null;
            out = in;
        }
        return out;
    }

    // E logico a tre valori
    private static Boolean both(Boolean a, Boolean b) {
        if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) return Boolean.FALSE;
        return a != null && b != null ? Boolean.TRUE : null;
    }

    /**
     * One search over candidate inputs for a fixed rule set, world view and tick count, starting
     * from the engine's current state. It keeps the lowest-offset result and the inputs that
     * produced it, so rerun and rerunWith can replay it, plus ties at the same spot with different
     * velocity.
     */
    private final class Search {

        private final MovementUpdate u;
        private final PlayerPhysics.Env env;
        private final PlayerPhysics.Input[] bases;
        private PlayerPhysics.Input base;
        private final CollisionSnapshot w;
        private final int mode;
        private final boolean zero;
        private final boolean[] slows;
        private final boolean[] crawls;
        private final boolean noCrawlSprint;
        private final PoseTry[] poses;
        /**
         * swimGuess marks that swimming had to be guessed; swimOffset and dryOffset are the best
         * offsets among swim and non-swim poses.
         */
        boolean swimGuess;
        double swimOffset = Double.MAX_VALUE, dryOffset = Double.MAX_VALUE;
        /**
         * Hitbox forced to crouch at the start; then only slowed candidates are tried.
         */
        private final boolean forcedCrouch;
        private final boolean[] usings;
        private final float[] useSpeeds;
        private final int attackSlows;
        private final boolean[] blocks;
        private final int ticks;
        /**
         * riptides and bounces are loop values; curRiptide and curBounce hold the current ones for
         * simulate.
         */
        private final float[] riptides;
        private final boolean[] bounces;
        private float curRiptide;
        private boolean curBounce;

        /**
         * Set from a guessed release, or when a spin pose meets skipped ticks.
         */
        boolean riptideGuess;

        /**
         * Out-of-model reason from a Riptide, bounce or spin candidate.
         */
        String riptideOut;
        private float bestRiptide;
        boolean bestBounce;

        // tick da fermo non inviati prima del movimento
        boolean unsent;
        // shift tenuto nei tick non inviati, se diverso dai tasti
        Boolean idleShift;

        PlayerPhysics.Result best;
        String variant;

        /**
         * Best offset so far, starting above any real value.
         */
        double offset = Double.MAX_VALUE;
        /**
         * Reason from the latest out-of-model candidate; bubbleOut only from bubble columns.
         */
        String outReason;
        String bubbleOut;
        PendingVelocity[] bestOption = new PendingVelocity[0];
        /**
         * Inputs of the best candidate, kept so it can be replayed.
         */
        private PlayerPhysics.Input bestBase;
        PoseTry bestPose;
        private boolean bestSlow;
        private boolean bestUsing;
        private int bestK;
        private int bestHits;
        private boolean bestBlocked;
        private boolean bestIdleHeld;
        // candidati nello stesso punto del migliore ma con velocita' diversa
        final List<PlayerPhysics.Result> ties = new ArrayList<>(2);

        /**
         * Marks every push of the winning option as matched at this move.
         */
        void notePushes(PlayerData data) {
            for (PendingVelocity pv : bestOption)
                pv.noteExactMove(data.getMoveIndex());
        }

        Search(MovementUpdate u, PlayerPhysics.Env env, PlayerPhysics.Input[] bases, CollisionSnapshot w, int mode, boolean zero,
               boolean[] slows, boolean[] usings, float[] useSpeeds, int attackSlows, boolean[] blocks, int ticks) {
            this.u = u;
            this.env = env;
            this.bases = bases;
            this.base = bases[0];
            this.w = w;
            this.mode = mode;
            this.zero = zero;
            // Computed from the engine's current state, so callers that try another start set
            // state before building the Search.
            this.forcedCrouch = PlayerPhysics.forcedCrouch(ExactEngine.this.state, env.scale, w);
            this.slows = forcedCrouch ? new boolean[] { true } : slows;
            this.crawls = ExactEngine.this.searchPoses;
            this.noCrawlSprint = ExactEngine.this.crawlNoSprint;
            this.riptides = ExactEngine.this.searchRiptides;
            this.riptideGuess = ExactEngine.this.searchRiptideGuess;
            this.bounces = ExactEngine.this.searchBounce ? FALSE_TRUE : ONLY_FALSE;
            this.poses = poseTries();
            this.usings = usings;
            this.useSpeeds = useSpeeds;
            this.attackSlows = attackSlows;
            this.blocks = blocks;
            this.ticks = ticks;
        }

        // Pose da provare: nuoto precedente, striscia, nuoto, e le pose del giro del tridente
        private PoseTry[] poseTries() {
            List<PoseTry> out = new ArrayList<>(4);
            // was is true only when the last move was fitted as swimming, both values when
            // swimming was possible, false otherwise; a previous swim forces the crawl box.
            boolean[] wasSet = ExactEngine.this.lastSwim == 2 ? ONLY_TRUE
                : ExactEngine.this.swimWasPossible ? FALSE_TRUE : ONLY_FALSE;
            for (boolean was : wasSet)
            for (boolean crawl : was ? ONLY_TRUE : crawls) {
                boolean crouchBox = !crawl && (ExactEngine.this.prevShift || forcedCrouch);
                // Water touch for this hitbox, null when undecided.
                Boolean water = PlayerPhysics.touchingWater(ExactEngine.this.state, env.scale, crawl, crouchBox, w, env.protocol);
                boolean wet = Boolean.TRUE.equals(water);
                boolean[] swims = ONLY_FALSE;
                // Swimming is tried only when wet and sprinting on the previous move.
                if (wet && ExactEngine.this.swimSprintPrev) {
                    // gia' a nuoto, oppure occhi e piedi in acqua; se incerto si provano entrambi
                    Boolean rule = was ? Boolean.TRUE
                        : both(ExactEngine.this.swimEyeBefore, ExactEngine.this.swimFeet);
                    // An unknown rule, or a yes while attacking, tries both swim states.
                    if (rule == null || rule && ExactEngine.this.swimAttack) {
                        swims = FALSE_TRUE;
                        this.swimGuess = true;
                    } else if (rule) swims = ONLY_TRUE;
                }
                for (boolean swim : swims) {
                    boolean[] sl;
                    if (swim) sl = ONLY_FALSE;
                    else if (crawl && wet) {
                        // Wet crawl: sneak slowdown depends on whether a crouch box would fit,
                        // with both tried when unknown.
                        Boolean crouchFits = PlayerPhysics.crouchFits(ExactEngine.this.state, env.scale, w);
                        sl = crouchFits == null ? FALSE_TRUE : !crouchFits ? ONLY_FALSE : forcedCrouch ? ONLY_TRUE : slows;
                    } else sl = crawl ? (water == null ? FALSE_TRUE : ALWAYS_SLOW) : slows;
                    // Sprint is dropped for a dry crawl after a crawl sprint start, and for wet
                    // non-swim poses whose eyes were dry.
                    boolean noSprint = crawl && !wet && this.noCrawlSprint
                        || wet && !swim && Boolean.FALSE.equals(ExactEngine.this.swimEyeBefore);
                    boolean crouch = !crawl && crouchBox;
                    out.add(new PoseTry(was, crawl, crouch, swim, crawl && !wet, sl, noSprint));
                    // After a spin an extra no-sprint variant is added.
                    if (wet && !swim && ExactEngine.this.swimEyeSpin)
                        out.add(new PoseTry(was, crawl, !crawl && crouchBox, false, crawl && !wet, sl, true));
                }
            }
            // Spin poses use the crawl box, with sneak slowdown tried if any other pose had it,
            // plus a swimming spin pose if any pose could swim.
            if (ExactEngine.this.searchSpin) {
                boolean anySwim = false;
                boolean anySlow = false;
                for (PoseTry t : out) {
                    anySwim |= t.swim;
                    for (boolean b : t.slows) anySlow |= b;
                }
                out.add(new PoseTry(false, true, false, false, false,
                        anySlow ? FALSE_TRUE : ONLY_FALSE, false, true));
                if (anySwim)
                    out.add(new PoseTry(false, true, false, true, false, ONLY_FALSE, false, true));
            }
            return out.toArray(new PoseTry[0]);
        }

        /**
         * Tries every key candidate in turn; the best persists across them.
         */
        void run(List<PendingVelocity[]> options) {
            for (PlayerPhysics.Input keys : this.bases) {
                this.base = keys;
                runKeys(options);
            }
        }

        /**
         * Nested loops over Riptide force, bounce, push option, pose, slowdown, using state, use
         * speed, attack hits and jump blocking; every combination is simulated.
         */
        private void runKeys(List<PendingVelocity[]> options) {
        for (float riptide : this.riptides) {
        this.curRiptide = riptide;
        for (boolean bounce : this.bounces) {
        this.curBounce = bounce;
        for (PendingVelocity[] option : options) {
            for (PoseTry pose : this.poses) for (boolean slow : pose.slows) for (boolean using : this.usings)
                for (int k = 0; k < (using ? this.useSpeeds.length : 1); k++)
                for (int hits = 0; hits <= this.attackSlows; hits++)
                for (boolean blocked : this.blocks) {
                    one(option, pose, slow, using, k, hits, blocked, false);
                    // con tick saltati il salto puo' essere tenuto anche nei tick da fermo
                    if (this.ticks > 1 && this.base.jump) one(option, pose, slow, using, k, hits, blocked, true);
                }
            }
        }
        }}

        /**
         * Simulates one candidate and keeps it if its offset beats the best; otherwise it may
         * become a tie.
         */
        private void one(PendingVelocity[] option, PoseTry pose, boolean slow,
                         boolean using, int k, int hits, boolean blocked, boolean idleHeld) {
            // Swimming with skipped ticks is not replayed; such a pose only records why.
            if (this.ticks > 1 && (pose.swim || pose.was)) {
                if (pose.swim) this.swimGuess = true;
                this.outReason = Lang.t("nuoto con tick saltati", "swimming with skipped ticks");
                return;
            }
            if (this.ticks > 1 && pose.spin) this.riptideGuess = true;
            PlayerPhysics.Result r = simulate(this.base, option, pose, slow, using, k, hits, blocked, idleHeld);
            if (r == null) return;
            if (r.outOfModel != null) {
                this.outReason = r.outOfModel;
                if (r.bubbleOut) this.bubbleOut = r.outOfModel;
                if (this.curRiptide > 0.0F || this.curBounce || pose.spin)
                    this.riptideOut = r.outOfModel;
                return;
            }
            // Offset is the 3D distance to the reported position after push slack on x and z.
            double ex = slack(u.getX() - r.after.x);
            double ey = u.getY() - r.after.y;
            double ez = slack(u.getZ() - r.after.z);
            double off = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (pose.swim) this.swimOffset = Math.min(this.swimOffset, off);
            else this.dryOffset = Math.min(this.dryOffset, off);
            if (off < this.offset) {
                // restano solo i pari nello stesso punto del nuovo migliore con velocita' diversa
                this.ties.removeIf(t -> !samePlace(t, r) || sameVelocity(t, r));
                // The old best becomes a tie when keys are unknown, or the poses differ in
                // swimming, or in crawling with a bubble column involved.
                if (this.best != null && (ExactEngine.this.keysUnknown || otherPose(this.bestPose, pose, this.best, r)))
                    tie(this.best, r);
                this.offset = off;
                this.best = r;
                this.bestOption = option;
                this.bestBase = this.base;
                this.bestPose = pose;
                this.bestSlow = slow;
                this.bestUsing = using;
                this.bestK = k;
                this.bestHits = hits;
                this.bestBlocked = blocked;
                this.bestIdleHeld = idleHeld;
                this.bestRiptide = this.curRiptide;
                this.bestBounce = this.curBounce;
                // Label of the winning candidate, used in stats, trail and traces.
                this.variant = variantOf(pose, slow).label()
                    + (ExactEngine.this.keysUnknown ? "+" + keysLabel(this.base) : "")
                    + (this.curRiptide > 0.0F ? Lang.t("+tridente", "+trident") + (this.riptides.length > 2 ? "x" + this.curRiptide : "") : "")
                    + (this.curBounce ? Lang.t("+rimbalzo", "+bounce") : "")
                    + (pose.spin ? Lang.t("+giro", "+spin") : "")
                    + (idleHeld ? Lang.t("+fermocolsalto", "+idlejump") : "")
                    + (option.length == 1 ? Lang.t("+spinta", "+push") : option.length > 1 ? Lang.t("+spinte", "+pushes") : "")
                    + (using ? "+uso" + (this.useSpeeds[k] != 0.2F ? "x" + this.useSpeeds[k] : "") : "")
                    + (hits > 0 ? Lang.t("+colpo", "+hit") + (hits > 1 ? "x" + hits : "") : "");
            } else if (this.best != null && (ExactEngine.this.keysUnknown || otherPose(this.bestPose, pose, this.best, r)))
                tie(r, this.best);
        }

        private boolean otherPose(PoseTry a, PoseTry b, PlayerPhysics.Result ra, PlayerPhysics.Result rb) {
            return a.swim != b.swim || a.crawl != b.crawl && (ra.bubbled || rb.bubbled);
        }

        /**
         * Adds r as an alternative when there is room, it sits at the winner's spot, and its
         * velocity differs from the winner's and from every stored tie.
         */
        private void tie(PlayerPhysics.Result r, PlayerPhysics.Result winner) {
            if (this.ties.size() >= MAX_SAME_SPOT
                || !samePlace(r, winner) || sameVelocity(r, winner)) return;
            for (PlayerPhysics.Result t : this.ties) if (sameVelocity(t, r)) return;
            this.ties.add(r);
        }

        private boolean samePlace(PlayerPhysics.Result a, PlayerPhysics.Result b) {
            return Math.abs(a.after.x - b.after.x) <= SAME_PLACE
                && Math.abs(a.after.y - b.after.y) <= SAME_PLACE
                && Math.abs(a.after.z - b.after.z) <= SAME_PLACE;
        }

        private boolean sameVelocity(PlayerPhysics.Result a, PlayerPhysics.Result b) {
            return Math.abs(a.after.vx - b.after.vx) <= 1e-9
                && Math.abs(a.after.vy - b.after.vy) <= 1e-9
                && Math.abs(a.after.vz - b.after.vz) <= 1e-9;
        }

        // Ripete il candidato migliore con altre regole
        PlayerPhysics.Result rerunWith(PlayerPhysics.Env rules) {
            if (this.best == null || this.bestBase == null) return null;
            // Restores the winning Riptide and bounce values, which later loop steps may have
            // changed.
            this.curRiptide = this.bestRiptide;
            this.curBounce = this.bestBounce;
            PlayerPhysics.Result r = simulate(this.bestBase.copy(), this.bestOption, this.bestPose, this.bestSlow,
                this.bestUsing, this.bestK, this.bestHits, this.bestBlocked, this.bestIdleHeld, rules);
            return r == null || r.outOfModel != null ? null : r;
        }

        // Ripete il candidato migliore con lo yaw girato; still toglie i tasti
        PlayerPhysics.Result rerun(float turn, boolean still) {
            if (this.best == null || this.bestBase == null)
                return null;
            PlayerPhysics.Input keys = this.bestBase.copy();
            keys.yaw += turn;
            if (still) {
                keys.forward = 0;
                keys.strafe = 0;
                keys.jump = false;
            }
            this.curRiptide = this.bestRiptide;
            this.curBounce = this.bestBounce;
            PlayerPhysics.Result r = simulate(keys, this.bestOption, this.bestPose, this.bestSlow,
                this.bestUsing, this.bestK, this.bestHits, this.bestBlocked, !still && this.bestIdleHeld);
            return r == null || r.outOfModel != null ? null : r;
        }

        private PlayerPhysics.Variant variantOf(PoseTry pose, boolean slow) {
            return variantOf(pose, slow, ExactEngine.this.prevShift);
        }

        /**
         * Crouch hitbox when not crawling and shift was held before, or crouch is forced.
         */
        private PlayerPhysics.Variant variantOf(PoseTry pose, boolean slow, boolean shiftBefore) {
            return new PlayerPhysics.Variant(
                this.mode, this.zero, slow, !pose.crawl && (shiftBefore || this.forcedCrouch),
                pose.crawl, pose.swim);
        }

        private PlayerPhysics.Result simulate(PlayerPhysics.Input keys, PendingVelocity[] option, PoseTry pose, boolean slow,
                                              boolean using, int k, int hits, boolean blocked, boolean idleHeld) {
            return simulate(keys, option, pose, slow, using, k, hits, blocked, idleHeld, this.env);
        }

        /**
         * Replays a candidate tick by tick from a copy of the engine state. The first tick uses
         * the current variant; later ticks use one whose shift comes from idleShift or the keys
         * when the ticks are unsent.
         */
        private PlayerPhysics.Result simulate(PlayerPhysics.Input keys, PendingVelocity[] option, PoseTry pose, boolean slow,
                                              boolean using, int k, int hits, boolean blocked, boolean idleHeld,
                                              PlayerPhysics.Env rules) {
            PlayerPhysics.Variant v = variantOf(pose, slow);
            PlayerPhysics.Variant later = this.unsent
                ? variantOf(pose, slow, this.idleShift != null ? this.idleShift : keys.shift)
                : v;
            PlayerPhysics.State s = ExactEngine.this.state.copy();
            // With unknown keys the jump delay starts at 0.
            if (ExactEngine.this.keysUnknown) s.noJumpDelay = 0;
            PlayerPhysics.Result r = null;
            // A bounce reverses and scales velocity by -0.2 before the first tick.
            if (this.curBounce) {
                s.vx *= -0.2;
                s.vy *= -0.2;
                s.vz *= -0.2;
            }
            // i tick prima dell'ultimo sono da fermo; spinte, lancio e colpi entrano nell'ultimo
            for (int t = 0; t < ticks; t++) {
                // SET pushes replace velocity and the others add to it, in option order.
                if (t == ticks - 1) for (PendingVelocity pv : option) {
                    if (pv.kind == PendingVelocity.Kind.SET) {
                        s.vx = pv.x;
                        s.vy = pv.y;
                        s.vz = pv.z;
                    } else {
                        s.vx += pv.x;
                        s.vy += pv.y;
                        s.vz += pv.z;
                    }
                }
                PlayerPhysics.Input in = keys.copy();
                if (pose.noSprint) in.sprinting = false;
                in.usingItem = using;
                in.useSpeed = using ? this.useSpeeds[k] : 0.2F;
                in.riptide = t == ticks - 1 ? this.curRiptide : 0.0F;
                in.jumpBlocked = blocked && t == ticks - 1;
                // Idle ticks: no movement keys, jump only if held while idle, jump blocked, and
                // shift from idleShift when given.
                if (t < ticks - 1) {
                    in.forward = 0;
                    in.strafe = 0;
                    in.jump = idleHeld;
                    in.jumpBlocked = true;
                    if (this.idleShift != null) in.shift = this.idleShift;
                } else for (int h = 0; h < hits; h++) {
                    s.vx *= 0.6;
                    s.vz *= 0.6;
                }
                r = PlayerPhysics.tick(s, in, rules, t == 0 ? v : later, w);
                if (r.outOfModel != null) break;
                // An unsent idle tick that moved or changed its ground claim discards the
                // candidate.
                if (this.unsent && t < ticks - 1 && !unsentStill(r.after)) return null;
                s = r.after;
            }
            return r;
        }

        // un tick non inviato deve restare fermo e con la stessa terra dichiarata
        private boolean unsentStill(PlayerPhysics.State s) {
            double dx = s.x - ExactEngine.this.state.x;
            double dy = s.y - ExactEngine.this.state.y;
            double dz = s.z - ExactEngine.this.state.z;
            return dx * dx + dy * dy + dz * dz <= UNSENT_MOVE_SQ && s.onGround == ExactEngine.this.prevClaimGround;
        }

    }

    // Partenza appoggiata su un blocco rimbalzante quando il client dichiarava terra
    private PlayerPhysics.State bounceRest(CollisionSnapshot w) {
        // Only when the state is airborne but the client claimed ground, with |vy| at most 0.0785,
        // and the feet sit on a bouncing block top.
        if (state == null || state.onGround || !prevClaimGround || Math.abs(state.vy) > 0.0785) return null;
        int[] cell = restingOnBounce(w, state.x, state.y, state.z);
        if (cell == null) return null;
        PlayerPhysics.State s = state.copy();
        s.onGround = true;
        s.vy = 0.0;
        s.fallDistance = 0.0;
        s.hasSupport = true;
        s.supportX = cell[0];
        s.supportY = cell[1];
        s.supportZ = cell[2];
        s.onGroundNoBlocks = false;
        return s;
    }

    /**
     * Copy of every listed Env field with speed replaced; callers also pass env.speed to get a
     * plain copy before changing another field.
     */
    private static PlayerPhysics.Env withSpeed(PlayerPhysics.Env env, double speed) {
        PlayerPhysics.Env e = new PlayerPhysics.Env();
        e.speed = speed;
        e.sneakSpeed = env.sneakSpeed;
        e.jumpStrength = env.jumpStrength;
        e.gravity = env.gravity;
        e.stepHeight = env.stepHeight;
        e.scale = env.scale;
        e.jumpBoost = env.jumpBoost;
        e.weaving = env.weaving;
        e.waterEfficiency = env.waterEfficiency;
        e.movementEfficiency = env.movementEfficiency;
        e.dolphinsGrace = env.dolphinsGrace;
        e.leatherBoots = env.leatherBoots;
        e.soulSpeed = env.soulSpeed;
        e.protocol = env.protocol;
        e.frictionModifier = env.frictionModifier;
        e.airDragModifier = env.airDragModifier;
        e.bounciness = env.bounciness;
        e.levitation = env.levitation;
        e.slowFalling = env.slowFalling;
        e.slowFallRule = env.slowFallRule;
        e.fastLava = env.fastLava;
        e.flowChangedAfter = env.flowChangedAfter;
        e.bubbles = env.bubbles;
        e.mayFly = env.mayFly;
        e.vfp26 = env.vfp26;
        return e;
    }

    // Regole alternative: effetti di prima del cambio e, su 768-769, le due regole della caduta lenta
    private static List<PlayerPhysics.Env> effectAlternatives(PlayerPhysics.Env env, MovementContext.VerticalEffects fx,
                                                              boolean edge) {
        List<PlayerPhysics.Env> others = new ArrayList<>(3);
        List<PlayerPhysics.Env> states = new ArrayList<>(2);
        states.add(env);
        // Effects from before the change, when they differ.
        if (edge && (fx.levitationBefore != fx.levitation || fx.slowFallingBefore != fx.slowFalling)) {
            PlayerPhysics.Env before = withSpeed(env, env.speed);
            before.levitation = fx.levitationBefore;
            before.slowFalling = fx.slowFallingBefore;
            others.add(before);
            states.add(before);
        }
        // On physics 768 and 769, each rule set with slow falling and levitation below 0 gets a
        // copy whose slowFallRule is 2 or 1, chosen by fallingBeforeMove.
        if (env.protocol == 768 || env.protocol == 769) {
            for (PlayerPhysics.Env s : states) {
                if (s.slowFalling && s.levitation < 0) {
                    PlayerPhysics.Env rule = withSpeed(s, s.speed);
                    rule.slowFallRule = PlayerPhysics.fallingBeforeMove(s) ? 2 : 1;
                    others.add(rule);
                }
            }
        }
        return others;
    }

    // Cella del blocco rimbalzante su cui i piedi poggiano esattamente, o null
    private static int[] restingOnBounce(CollisionSnapshot w, double x, double y, double z) {
        int bx = CollisionSnapshot.floor(x);
        // Cell 0.2 below the feet; its flag 16 must be set.
        int by = CollisionSnapshot.floor(y - 0.20000000298023224);
        int bz = CollisionSnapshot.floor(z);
        CellInfo below = w.get(bx, by, bz);
        if (below == null || !below.has(16)) return null;
        // maxY di ogni box (6 valori per box)
        for (int i = 4; i < below.boxes.length; i += 6) {
            // Feet within 1e-6 of a box top.
            if (Math.abs(by + below.boxes[i] - y) < 1e-6) return new int[] { bx, by, bz };
        }
        return null;
    }

    /**
     * Rules from context attributes; gravity, efficiencies, friction, air drag and bounciness take
     * their max values, and judge skips moves where max and min differ. Jump boost is the
     * amplifier minus 1.
     */
    private static PlayerPhysics.Env envOf(PlayerData data, MovementContext c) {
        PlayerPhysics.Env env = new PlayerPhysics.Env();
        env.speed = c.attrSpeed;
        env.sneakSpeed = c.attrSneak;
        env.jumpStrength = c.attrJump;
        env.gravity = c.attrGravityMax;
        env.stepHeight = c.attrStep;
        env.scale = c.attributesKnown ? c.attrScale : 1.0;
        env.jumpBoost = c.jumpBoostAmplifier - 1;
        env.weaving = c.weaving;
        env.waterEfficiency = c.attrWaterEffMax;
        env.movementEfficiency = c.attrMoveEffMax;
        env.dolphinsGrace = c.dolphinsGrace;
        env.leatherBoots = c.leatherBoots;
        env.soulSpeed = c.soulSpeed;
        env.protocol = data.getPhysicsProtocol();
        env.frictionModifier = c.attrFrictionModMax;
        env.airDragModifier = c.attrAirDragModMax;
        env.bounciness = c.attrBouncinessMax;
        MovementContext.VerticalEffects fx = c.verticalEffects;
        env.levitation = fx.levitation;
        env.slowFalling = fx.slowFalling;
        env.fastLava = c.fastLava;
        return env;
    }

    /**
     * Input from the client's reported keys, sprint, sneak, item use and rotation.
     */
    private static PlayerPhysics.Input keysOf(MovementContext c) {
        PlayerPhysics.Input base = new PlayerPhysics.Input();
        base.forward = c.inputForward;
        base.strafe = c.inputSideways;
        base.jump = c.inputJump;
        base.shift = c.packetSneaking;
        base.sprinting = c.packetSprinting;
        base.usingItem = c.usingItem;
        base.yaw = c.yaw;
        base.pitch = c.pitch;
        return base;
    }

    // Tick mancanti alla caduta dal bordo quando inizia lo shift o parte un salto
    private void edgeTiming(PlayerData data, MovementContext c, MovementUpdate u, long now) {
        // Only for a grounded state, a single-tick move and known keys from a modern non-Bedrock
        // client.
        if (edgeListener == null || state == null || !state.onGround || u.getTicks() > 1 || keysUnknown
            || !data.isModernClient() || !c.inputKnown || data.isBedrockClient()) return;
        boolean shiftStart = c.packetSneaking && !prevShift;
        // A jump is a held jump key with no ground claim and a rise of more than 0.3 above the
        // state.
        boolean jump = c.inputJump && !u.isOnGround() && u.getY() - state.y > 0.3;
        if (!shiftStart && !jump) return;
        CollisionSnapshot w = PlayerPhysics.playerView(data.getCollisionSnapshot(), data.getPhysicsProtocol());
        if (w == null || now - w.builtAt > 250L) return;
        CollisionSnapshot seen = edits.apply(w, now, false);
        PlayerPhysics.Env env = envOf(data, c);
        env.vfp26 = vfp26;
        env.flowChangedAfter = now - (Math.max(0, data.getTransactionPing()) + 300L);
        env.bubbles = true;
        env.mayFly = data.canFlyLegitimately()
            || data.couldFlyRecently(Math.max(0, data.getTransactionPing()) + 300L);
        Boolean crawl = PlayerPhysics.crawlFit(state, env.scale, seen);
        // Crawling or swimming poses are not timed.
        if ((crawl == null ? lastPose == 2 : crawl.booleanValue()) || lastSwim == 2) return;
        int protocol = data.getClientProtocol();
        boolean legacyInput = protocol > 0 && protocol < 770;
        // Variant with the same input mode as judge and both remaining flags false.
        PlayerPhysics.Variant rules = new PlayerPhysics.Variant(legacyInput ? 2 : 0, !legacyInput, false, false);
        int ticksToFall = EdgeTiming.ticksToFall(state, keysOf(c), env, rules, seen, EDGE_TICKS);
        if (shiftStart) shiftK = EdgeTiming.shiftK(ticksToFall);
        if (jump) {
            jumped = true;
            jumpK = EdgeTiming.jumpK(ticksToFall);
        }
    }

    // Riparte dalla posizione del client con una velocita' stimata dal movimento
    private void resync(MovementUpdate u, CollisionSnapshot w) {
        // Drops the same-spot starts.
        sameSpot = Collections.emptyList();
        PlayerPhysics.State s = new PlayerPhysics.State();
        s.x = u.getX();
        s.y = u.getY();
        s.z = u.getZ();
        boolean ground = u.isOnGround();
        // Velocity estimated from the move: horizontal delta times a ground or air drag; vertical
        // is a fixed ground value, or in the air the delta minus 0.08 times 0.98.
        double drag = ground ? 0.546000063419342 : 0.9100000262260437;
        s.vx = u.getDeltaX() * drag;
        s.vz = u.getDeltaZ() * drag;
        s.vy = ground ? -0.0784000015258789 : (u.getDeltaY() - 0.08) * 0.9800000190734863;
        // Below physics 776, resting on a bouncing block sets vy to 0.
        if (ground && w != null && physicsProtocol < 776 && restingOnBounce(w, s.x, s.y, s.z) != null) s.vy = 0.0;
        if (w != null) {
            double width = 0.6F * (float) seenScale;
            double height = 1.8F * (float) seenScale;
            // If the previous start was stuck in blocks, velocity is reset; restartStuck then
            // adjusts for being stuck at the new position.
            if (PlayerPhysics.stuckAt(w, u.getX() - u.getDeltaX(), u.getY() - u.getDeltaY(), u.getZ() - u.getDeltaZ(),
                width, height) != 0) {
                s.vx = 0.0;
                s.vz = 0.0;
                s.vy = -0.0784000015258789;
            }
            PlayerPhysics.restartStuck(s, PlayerPhysics.stuckAt(w, s.x, s.y, s.z, width, height), seenWeaving);
        }
        s.onGround = ground;
        state = s;
        // The next three adopted moves go unjudged, pose and swim memories become unknown, and the
        // jump delay is marked uncertain.
        warmup = WARMUP;
        sinceResync = 0;
        jumpUnknown = 11;
        lastPose = 0;
        lastSwim = 0;
    }

    /**
     * Writes one slot of the ring buffer and advances it; after 16 moves the oldest slot is
     * overwritten.
     */
    private void trail(PlayerData data, MovementUpdate u, PlayerPhysics.State before, Result r) {
        int i = trailNext;
        MovementContext c = data.getContext();
        trailY[i] = u.getY();
        trailDy[i] = u.getDeltaY();
        trailTicks[i] = u.getTicks();
        trailOffset[i] = r.offset;
        trailDelayBefore[i] = before == null ? -1 : before.noJumpDelay;
        trailDelayAfter[i] = state == null ? -1 : state.noJumpDelay;
        // Flags: 1 client ground, 2 jump key, 4 and 8 engine ground before and after, 16 judged,
        // 32 movement keys, 64 stuck before, 128, 256 and 512 sprint packet, server and key, 1024
        // sneak.
        trailBits[i] = (u.isOnGround() ? 1 : 0) | (c.inputJump ? 2 : 0) | (before != null && before.onGround ? 4 : 0)
            | (state != null && state.onGround ? 8 : 0) | (r.judged ? 16 : 0)
            | (c.inputForward == 0.0F && c.inputSideways == 0.0F ? 0 : 32)
            | (before != null && before.stuckY != 0.0 ? 64 : 0) | (c.packetSprinting ? 128 : 0)
            | (c.sprinting ? 256 : 0) | (c.inputSprint ? 512 : 0) | (c.packetSneaking ? 1024 : 0);
        trailWhat[i] = r.judged ? r.variant : r.reason;
        trailH[i] = u.getDeltaXZ();
        trailPredH[i] = r.judged ? Math.sqrt(r.predX * r.predX + r.predZ * r.predZ) : -1.0;
        trailErrH[i] = r.horizontal;
        trailForward[i] = c.inputForward;
        trailSideways[i] = c.inputSideways;
        trailPush[i] = pushSlack;
        trailNext = (i + 1) % TRAIL;
        trailCount++;
    }

    private static String yesNo(int bits, int bit) {
        return (bits & bit) != 0 ? Lang.t("si", "yes") : "no";
    }

    /**
     * Lines from oldest to newest, labelled from -(n - 1) up to 0 for the newest.
     */
    public List<String> trailLines() {
        List<String> out = new ArrayList<>();
        int n = (int) Math.min(TRAIL, trailCount);
        for (int k = n; k >= 1; k--) {
            int i = Math.floorMod(trailNext - k, TRAIL);
            int b = trailBits[i];
            out.add(String.format(Locale.ROOT,
                Lang.t("    %3d y=%.4f dy=%+.4f tick=%d terra(client)=%s salto=%s tasti=%s | motore: terra %s->%s attesa %d->%d",
                    "    %3d y=%.4f dy=%+.4f tick=%d ground(client)=%s jump=%s keys=%s | engine: ground %s->%s delay %d->%d")
                    + Lang.t(" incastro=%s | %s %.4f %s", " stuck=%s | %s %.4f %s"), -k + 1,
                trailY[i], trailDy[i], trailTicks[i],
                (b & 1) != 0 ? Lang.t("si", "yes") : "no", (b & 2) != 0 ? Lang.t("si", "yes") : "no",
                (b & 0x20) != 0 ? Lang.t("si", "yes") : "no", (b & 4) != 0 ? Lang.t("si", "yes") : "no",
                (b & 8) != 0 ? Lang.t("si", "yes") : "no", trailDelayBefore[i],
                trailDelayAfter[i], (b & 0x40) != 0 ? Lang.t("si", "yes") : "no",
                (b & 0x10) != 0 ? Lang.t("giudicato", "judged") : Lang.t("non giudicato", "not judged"),
                trailOffset[i], trailWhat[i]) + String.format(Locale.ROOT,
                Lang.t(" | oriz. %.4f previsto %s errore %.4f | avanti %+.0f lato %+.0f | sprint pacchetto %s server %s tasto %s | sneak %s | spinte %.3f",
                    " | horiz. %.4f predicted %s error %.4f | forward %+.0f side %+.0f | sprint packet %s server %s key %s | sneak %s | pushes %.3f"),
                trailH[i],
                trailPredH[i] < 0.0 ? "-" : String.format(Locale.ROOT, "%.4f", trailPredH[i]),
                trailErrH[i], trailForward[i], trailSideways[i],
                yesNo(b, 128), yesNo(b, 256), yesNo(b, 512), yesNo(b, 1024), trailPush[i]));
        }
        return out;
    }

    // Blocco cambiato da poco attorno alla posizione
    private static boolean changedNear(CollisionSnapshot w, MovementUpdate u, long now, long hold) {
        // 3 × 5 × 3 cells: x and z from one below to one above, y from two below to two above the
        // position's cell.
        int x0 = CollisionSnapshot.floor(u.getX()) - 1;
        int y0 = CollisionSnapshot.floor(u.getY()) - 2;
        int z0 = CollisionSnapshot.floor(u.getZ()) - 1;
        for (int x = x0; x <= x0 + 2; x++) {
            for (int y = y0; y <= y0 + 4; y++) {
                for (int z = z0; z <= z0 + 2; z++) {
                    long at = w.changedAt(x, y, z);
                    if (at != 0L && now - at < hold) return true;
                }
            }
        }
        return false;
    }

    /**
     * Running counts over all results; every method synchronizes on the instance.
     */
    public static final class Stats {
        /**
         * Offset bucket bounds; the extra last bucket holds offsets of 0.5 and above.
         */
        public static final double[] BUCKETS = { 0.0001, 0.001, 0.01, 0.03, 0.1, 0.5 };
        private long ticks;
        private long judged;
        private long riptideJudged;
        private final long[] buckets = new long[BUCKETS.length + 1];
        private final Map<String, Long> reasons = new LinkedHashMap<>();
        private final Map<String, Long> variants = new LinkedHashMap<>();
        private double maxOffset;
        private final Deque<String> worst = new ArrayDeque<>();

        /**
         * Unjudged results count by reason, keeping at most 40 distinct reasons; judged ones fill
         * a bucket, count variants under 0.001, track the maximum, and keep the five latest
         * offsets of 0.01 or more, newest first.
         */
        synchronized void record(Result r) {
            ticks++;
            if (!r.judged) {
                String key = r.reason == null ? "?" : r.reason;
                if (reasons.size() < 40 || reasons.containsKey(key)) reasons.merge(key, 1L, Long::sum);
                return;
            }
            judged++;
            if (r.riptide) riptideJudged++;
            int i = 0;
            // primo secchio sopra lo scarto
            while (i < BUCKETS.length && r.offset >= BUCKETS[i]) i++;
            // Example: 0.005 passes 0.0001 and 0.001 and stops at 0.01, landing in bucket 2, shown
            // as <0.01.
            buckets[i]++;
            if (r.variant != null && r.offset < 0.001) variants.merge(r.variant, 1L, Long::sum);
            maxOffset = Math.max(maxOffset, r.offset);
            if (r.offset >= 0.01) {
                worst.addFirst(String.format(Locale.ROOT,
                    Lang.t("%.4f (or %.4f, vert %+.4f) %s%s", "%.4f (hor %.4f, vert %+.4f) %s%s"),
                    r.offset, r.horizontal, r.vertical, r.variant,
                    r.sincePush <= 20
                        ? Lang.t(" spinta ", " push ") + r.sincePush + Lang.t(" tick fa", " ticks ago") : ""));
                while (worst.size() > 5) worst.removeLast();
            }
        }

        public synchronized long ticks() { return ticks; }

        public synchronized long judged() { return judged; }

        public synchronized long riptideJudged() { return riptideJudged; }

        public synchronized Map<String, Long> reasons() { return new LinkedHashMap<>(reasons); }

        /**
         * Summary: counts, bucket percentages, maximum offset, top 4 variants, top 5 reasons, then
         * the worst list.
         */
        public synchronized List<String> lines() {
            List<String> out = new ArrayList<>();
            out.add(Lang.t("&7Tick visti: &f", "&7Ticks seen: &f") + ticks + Lang.t(" &7giudicati: &f", " &7judged: &f")
                + judged + (ticks > 0L ? " &8(" + Math.round(judged * 100.0 / ticks) + "%)" : ""));
            if (judged > 0L) {
                StringBuilder sb = new StringBuilder(Lang.t("&7Scarti: ", "&7Offsets: "));
                String[] labels = { "<0.0001", "<0.001", "<0.01", "<0.03", "<0.1", "<0.5", ">=0.5" };
                for (int i = 0; i < buckets.length; i++) {
                    if (buckets[i] > 0L) {
                        // Percentage with one decimal: 37 of 200 judged gives round(185) / 10 =
                        // 18.5.
                        sb.append("&f").append(labels[i]).append(" &7")
                            .append(Math.round(buckets[i] * 1000.0 / judged) / 10.0).append("%  ");
                    }
                }
                out.add(sb.toString().trim());
                out.add(Lang.t("&7Scarto massimo: &f", "&7Max offset: &f")
                    + String.format(Locale.ROOT, "%.4f", maxOffset));
            }
            if (!variants.isEmpty()) out.add(Lang.t("&7Varianti che combaciano: &f", "&7Matching variants: &f") + top(variants, 4));
            if (!reasons.isEmpty()) out.add(Lang.t("&7Non giudicati: &f", "&7Not judged: &f") + top(reasons, 5));
            for (String w : worst) out.add("&8  " + w);
            return out;
        }

        /**
         * Top n entries by count, highest first, as key xcount.
         */
        private static String top(Map<String, Long> map, int n) {
            List<Map.Entry<String, Long>> list = new ArrayList<>(map.entrySet());
            list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(n, list.size()); i++) {
                if (i > 0) sb.append(", ");
                sb.append(list.get(i).getKey()).append(" x").append(list.get(i).getValue());
            }
            return sb.toString();
        }
    }

}
