package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ping spoof detection ({@code pingspoof}).
 * <p>
 * A: a keepalive answered well after the transaction sent right behind it.
 * B: knockback applied before answering a ping that was sent before it.
 */
public final class PingSpoofCheck extends Check
{

	/**
	 * Keepalive id to {send time, transaction marker}; a marker of 0 means no transaction was
	 * paired.
	 */
	private final Map<Long, long[]> pending = new ConcurrentHashMap<>();
	private volatile long lastRealRtt = -1;
	private volatile long lastDeclaredRtt = -1;
	private volatile boolean holding;
	private volatile int judged;
	private volatile int late;

	private double bufferB;
	// Far in the past, yet safe from overflow in now - lastEarlyAt.
	private volatile long lastEarlyAt = -4611686018427387904L;
	private volatile int early;

	public PingSpoofCheck(PlayerData data)
	{
		super(data, "Packet", "pingspoof");
	}

	/** Pairs a keepalive with the transaction marker sent right after it. */
	public void onKeepAliveSent(long id, long now, int marker)
	{
		this.pending.put(id, new long[]{now, marker});
		// Pruning starts only above 32 entries and drops those older than 120 s, so the map can
		// stay above 32 while all are recent.
		if (this.pending.size() > 32)
		{
			this.pending.values().removeIf(p -> now - p[0] > 120_000);
		}
	}

	public void onKeepAliveResponse(long id, long now)
	{

		final long[] sent = this.pending.remove(id);

		if (sent == null || !this.judgeable())
		{
			return;
		}

		final long declared = now - sent[0];
		this.lastDeclaredRtt = declared;

		// An ack time of 0 is read as the transaction not being acknowledged.
		final long ack = sent[1] == 0 ? 0 : this.data.getTransactions().markerAckTime((int) sent[1]);
		this.judged++;

		if (ack == 0)
		{ // no acknowledged transaction to compare with: reward.
			this.holding = false;
			this.decreaseBuffer(this.setting("reward", 0.5));
			return;
		}

		// The transaction sent after the keepalive gives the real round trip.
		this.lastRealRtt = Math.max(0, ack - sent[0]);
		// Sent at 0, transaction acked at 80, keepalive answered at 300: real 80, declared 300,
		// late 220, over the default 100.
		final long lateMs = now - ack; // how long the keepalive answer trailed the transaction

		if (lateMs < (long) this.setting("minLateMs", 100))
		{
			this.holding = false;
			this.decreaseBuffer(this.setting("reward", 0.5));
			return;
		}

		this.late++;
		this.holding = true;

		this.increaseBuffer(1, this.setting("maxBuffer", 2), Lang.t(
				"keepalive trattenuto: risposta ",
				"keepalive held back: reply ")
				+ lateMs
				+ Lang.t(" ms DOPO la transazione partita subito dietro (ping dichiarato ",
						" ms AFTER the transaction sent right behind it (declared ping ")
				+ declared + Lang.t(" ms, vero ", " ms, real ") + this.lastRealRtt + " ms)");
	}

	public double earlyTolerance()
	{
		return this.setting("earlyTolerance", 0.001);
	}

	/**
	 * Knockback applied before the pings sent ahead of it were answered. The B buffer
	 * halves every {@code halfLifeBMs} between occurrences.
	 */
	public void onEarlyKnockback(PendingVelocity v, long unanswered)
	{

		if (!this.judgeable())
		{
			return;
		}

		this.early++;

		final long now = Clock.millis();
		// Floored at 1000 ms so a tiny or zero setting cannot make the decay extreme.
		final double halfLife = Math.max(1000.0, this.setting("halfLifeBMs", 30_000.0));
		// The first event decays the initial far-past buffer to 0 and gives 1, not above the
		// default 1.0. A second event 30 s later at a 30 s half-life gives 0.5 + 1 = 1.5 and
		// fails.
		this.bufferB = this.bufferB * Math.pow(0.5, Math.max(0, now - this.lastEarlyAt) / halfLife) + 1;
		this.lastEarlyAt = now;

		final String info = Lang.t("B: knockback applicato prima di rispondere al PING partito prima di lui (",
				"B: knockback applied before answering the PING sent before it (")
		+ unanswered + Lang.t(" PING senza risposta, ~", " PINGs unanswered, ~") + (unanswered * 50)
		+ Lang.t(" ms trattenuti)", " ms held back)");

		this.data.debug("&7pingspoof buffer B: " + MathUtil.round(this.bufferB, 2) + " " + info);

		if (this.bufferB > this.setting("maxBufferB", 1.0))
		{
			this.bufferB = 0;
			this.fail(info);
		}
	}

	/** True for {@code heldMs} after the last early knockback. */
	public boolean pingsHeld(long now)
	{
		// False until the first early knockback, since lastEarlyAt starts far in the past.
		return this.isEnabled() && now - this.lastEarlyAt < (long) this.setting("heldMs", 30_000);
	}

	/** While keepalives are held back, uses the measured RTT instead of the declared one when lower. */
	public int correctedPing(int declared)
	{
		// useRealPing works as a switch: at 0.5 or more the lower RTT is used.
		return this.holding && this.lastRealRtt >= 0
				&& this.setting("useRealPing", 1.0) >= 0.5 && this.isEnabled()
				? (int) Math.min(declared, this.lastRealRtt) : declared;
	}

	private boolean judgeable()
	{
		// Players whose UUID has zero high bits are never judged.
		return this.isEnabled() && this.data.getTransactions().isWorking()
				&& this.data.getUuid().getMostSignificantBits() != 0;
	}

	/** {@code judged, late, declaredRtt, realRtt, earlyKnockbacks}. */
	public long[] getStats()
	{
		return new long[]{this.judged, this.late, this.lastDeclaredRtt, this.lastRealRtt, this.early};
	}

	public boolean isHolding()
	{
		return this.holding;
	}

}
