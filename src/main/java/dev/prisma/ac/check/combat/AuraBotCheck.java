package dev.prisma.ac.check.combat;

import com.github.retrooper.packetevents.protocol.player.User;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Judges attacks on an invisible bot during a test: records where the client
 * was looking at the moment of the attack and classifies each hit as out of
 * view, aimed at nothing, covered by another entity or unknown.
 */
public final class AuraBotCheck extends Check {

    public AuraBotCheck(PlayerData data) {
        super(data, "Combat", "aurabot");
    }

    /**
     * Each rotation is cast from all three heights above the player position. Any height reaching
     * the bot counts as in view.
     */
    private static final double[] EYES = {1.62, 1.27, 0.4};
    /**
     * Bot boxes grow by this much on every side for the view test only. Cover entities are tested
     * without it.
     */
    static final double VIEW_MARGIN = 0.5;

    /**
     * An entity covers the bot only if the ray enters it within this ray parameter.
     */
    static final double COVER_REACH = 6.0;
    private static final long MAX_WAIT_MS = 1500;
    private static final int MAX_FLAGS_PER_TEST = 3;

    /** True only between beginTest and endTest. */
    private volatile boolean testing;

    private int swings, realAttacks, botHits;
    private int outOfView, empty, covered, unknown;

    /** Flags raised during the current test. */
    private int flagsThisTest;

    public synchronized void beginTest() {
        pending.clear();
        swings = realAttacks = botHits = 0;
        outOfView = empty = covered = unknown = 0;
        flagsThisTest = 0;
        buffer = 0.0;
        testing = true;
    }

    /** Judges the remaining hits, closes the test and returns
     * {outOfView, empty, covered, unknown, airSwings}, all in terms of this test. */
    public synchronized int[] endTest() {
        while (!pending.isEmpty()) judge(pending.pollFirst());
        testing = false;
        return counts();
    }

    public synchronized int[] counts() {
        return new int[]{outOfView, empty, covered, unknown, airSwings()};
    }

    private int airSwings() {
        // Swings not matched by a real or bot attack. For example, 5 swings, 1 attack and 2 bot
        // hits give 2. It never goes below 0.
        return Math.max(0, swings - realAttacks - botHits);
    }

    /** Ping-aware window length used to look back at the bot's boxes. */
    public static long window(int ping) {
        // For example, ping 50 gives 800 and ping 300 gives 1000. Ping takes over above 100.
        return Math.max(800L, ping + 700L);
    }

    /** Empty hits only count if they are at least twice the air swings. */
    public static int effectiveEmpty(int empty, int airSwings) {
        // For example, 4 empty against 2 air swings counts 4, while 3 against 2 counts 0. With no
        // air swings any empty hit counts.
        return empty >= 2 * airSwings ? empty : 0;
    }

    /** Final verdict: 2 on two out-of-view hits, one out-of-view plus one empty, or three empty; 1 on any single one. */
    public static int verdict(int outOfView, int empty) {
        if (outOfView >= 2 || (outOfView >= 1 && empty >= 1) || empty >= 3) return 2;
        return (outOfView + empty >= 1) ? 1 : 0;
    }

    /**
     * Victim-side judgment:
     * <ul>
     * <li>{@link Hit#OUT_OF_VIEW}: no ray from any eye height hits the bot's boxes.</li>
     * <li>{@link Hit#COVERED}: the bot is in view and another entity lies on the ray within reach.</li>
     * <li>{@link Hit#EMPTY}: the bot is in view and no other entity is on the ray;
     * without the overhead-only guarantee this becomes {@link Hit#UNKNOWN}.</li>
     * </ul>
     */
		public static Hit classify(double ex, double ey, double ez, List<float[]> rotations,
							   List<double[]> botBoxes, List<double[]> entities,
							   boolean overheadOnly) {
		Hit hit = classify(ex, ey, ez, rotations, botBoxes, entities);
		// An empty result stands only when the bot stayed overhead-only.
		if (hit == Hit.EMPTY && !overheadOnly) return Hit.UNKNOWN;
		return hit;
	}

	public static Hit classify(double ex, double ey, double ez, List<float[]> rotations,
							   List<double[]> botBoxes, List<double[]> entities) {
        // Without rotations or bot boxes nothing can be judged.
        if (rotations == null || rotations.isEmpty() || botBoxes == null || botBoxes.isEmpty()) {
            return Hit.UNKNOWN;
        }
        boolean atBot = false, coveredByEntity = false;
        for (float[] r : rotations) {
            double[] look = HitboxMath.look(r[0], r[1]);
            for (double eye : EYES) {
                double y = ey + eye;
                boolean onBot = false;
                for (double[] box : botBoxes) {
                    if (HitRaycast.rayBoxEntry(ex, y, ez, look[0], look[1], look[2],
                            inflate(box, VIEW_MARGIN)) >= 0) {
                        onBot = true;
						break;
                    }
                }
                // Cover is checked only on rays that reach the bot. One covered ray from any
                // rotation or height makes the hit COVERED. OUT_OF_VIEW needs every ray to miss.
                if (!onBot) continue;
                atBot = true;
                for (double[] ent : entities) {
                    double t = HitRaycast.rayBoxEntry(ex, y, ez, look[0], look[1], look[2], ent);
                    // A negative entry is treated as a miss.
                    if (t >= 0 && t <= COVER_REACH) {
                        coveredByEntity = true;
						break;
                    }
                }
            }
        }
        if (!atBot) return Hit.OUT_OF_VIEW;
        return coveredByEntity ? Hit.COVERED : Hit.EMPTY;
    }

    public enum Hit {
        OUT_OF_VIEW,
        EMPTY,
        COVERED,
        UNKNOWN
    }

	/** Data frozen when logging a hit; classification is delayed to a later tick. */
	private static final class Pending {
		final long at;
		final int rotationSeq;
		final long clientTick;
		final double x, y, z;
		final List<double[]> bot;
		final List<double[]> others;
		final boolean overhead;
		/** Legacy ticks seen since the hit: judged after two. */
		int legacyTicks;

		Pending(long at, int rotationSeq, long clientTick, double x, double y, double z,
				List<double[]> bot, List<double[]> others, boolean overhead) {
			this.at = at;
			this.rotationSeq = rotationSeq;
			this.clientTick = clientTick;
			this.x = x;
			this.y = y;
			this.z = z;
			this.bot = bot;
			this.others = others;
			this.overhead = overhead;
		}
	}

	/**
	 * Provider of a bot's data for the victim-side judgment.
	 */
	public interface Bot {
		int entityId();
		/** Whether the bot stayed overhead-only inside the window. */
		boolean overheadOnly(long fromMs, long toMs);
		/** Bot boxes within the window. */
		List<double[]> boxes(long fromMs, long toMs);
		void onHit(User user, long ms);
		/** Other boxes that can cover the bot. */
		List<double[]> others();
	}
	private final ArrayDeque<Pending> pending = new ArrayDeque<>();

    /**
     * Records an attack on the bot; classification is delayed until a later tick.
     */
	public void onBotAttack(Bot bot) {
		long now = Clock.millis();
		// A negative ping is treated as 0.
		int ping = Math.max(0, data.getTransactionPing());
		List<double[]> inWindow = bot.boxes(now - window(ping), now);
		boolean floorShot = bot.overheadOnly(now - window(ping), now);
		// Copied so that adding the view candidates below leaves the bot's own list untouched.
		List<double[]> others = new ArrayList<>(bot.others());
		for (List<double[]> boxes : data.getEntityView().candidates().values()) {
			for (double[] b : boxes) others.add(inflate(b, 0.2));
		}
		// Position, rotation sequence and client tick are frozen at the attack, so a later
		// judgment uses hit-time state.
		Pending p = new Pending(now, data.getRotationSeq(), data.getClientTick(),
				data.getLastX(), data.getLastY(), data.getLastZ(),
						inWindow, others, floorShot);
		// The box and entity gathering runs outside the lock. Only the counters and the queue are
		// guarded.
		synchronized (this) {
			botHits++;
			pending.addLast(p);
			while (pending.size() > 40) judge(pending.pollFirst());
		}
	}

	public boolean isTesting() {
		return testing;
	}

	@Override
    public void onPacketSignal(PacketSignal signal) {
        if (!testing) return;
		var t = signal.getType();
		if (t == PacketSignal.Type.SWING || t == PacketSignal.Type.ATTACK) {
			synchronized (this) {
				if (t == PacketSignal.Type.SWING) swings++;
				else realAttacks++;
			}
			return;
		}
		if (t != PacketSignal.Type.TICK_END && t != PacketSignal.Type.LEGACY_TICK) return;
		synchronized (this) {
			if (pending.isEmpty()) return;
			long now = Clock.millis();
			Iterator<Pending> it = pending.iterator();
			while (it.hasNext()) {
				Pending p = it.next();
				boolean fire;
				// A TICK_END judges every waiting hit. Legacy ticks judge a hit after its second
				// legacy tick or once 1500 ms have passed.
				if (t == PacketSignal.Type.TICK_END) {
					fire = true;
				} else {
					fire = ++p.legacyTicks >= 2 || now - p.at > MAX_WAIT_MS;
				}
				if (fire) {
					it.remove();
					judge(p);
				}
			}
		}
    }

	private void judge(Pending p) {
		// Rotations are looked up at judgment time with the sequence and tick captured at the hit.
		List<float[]> rots = data.rotationsForAction(p.rotationSeq, p.clientTick);
			Hit hit = classify(p.x, p.y, p.z, rots, p.bot, p.others, p.overhead);
        data.debug(Lang.t("&7aurabot: colpo al bot -> ", "&7aurabot: hit on the bot -> ") + hit);
        switch (hit) {
            case OUT_OF_VIEW -> {
                outOfView++;
                flag(1.0, Lang.t("colpito il bot invisibile fuori dal mirino (", "hit the invisible bot out of view (") + outOfView + Lang.t(" volte)", " times)"));
            }
            case EMPTY -> {
                empty++;
                // The empty count rises either way, but a flag needs enough empty hits over the
                // air swings.
                if (effectiveEmpty(empty, airSwings()) > 0) {
                    flag(setting("emptyWeight", 0.4), Lang.t("colpito il bot invisibile mirando il vuoto (", "hit the invisible bot while aiming at nothing (") + empty
						+ Lang.t(" volte, ", " times, ") + airSwings() + Lang.t(" swing a vuoto)", " air swings)"));
                }
            }
            // Covered and unknown hits are only counted and never flag.
            case COVERED -> covered++;
            default -> unknown++;
        }
    }

    /** Raises the buffer; the count of flags in a test is limited. */
	private void flag(double weight, String info) {
		if (!isEnabled() || flagsThisTest >= MAX_FLAGS_PER_TEST) return;
		double before = buffer;
		increaseBuffer(weight, setting("maxBuffer", 1.0), info);
		// A call counts toward the limit only when the buffer ends below before + weight. The 1e-9
		// absorbs rounding.
		if (buffer < before + weight - 1e-9) flagsThisTest++;
	}

    public static double[] inflate(double[] b, double by) {
        // Box layout is min x, y, z, then max x, y, z. Each side moves out by "by", so every
        // extent grows by 2 * by.
        return new double[]{b[0] - by, b[1] - by, b[2] - by, b[3] + by, b[4] + by, b[5] + by};
    }
}
