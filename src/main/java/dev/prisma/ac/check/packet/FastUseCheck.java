package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

/**
 * Flags use packets repeated at the same short tick interval for too long ({@code fastuse}).
 * <p>
 * Uses are grouped per client tick (closed by {@code TICK_END}); an interval below
 * 4 ticks kept identical for many uses in a row fills the buffer.
 */
public final class FastUseCheck extends Check
{

	/**
	 * -1 means no use seen yet, so the first use only records its tick and measures no interval.
	 */
	private long lastUseTick = -1;
	private long lastInterval = -1;
	private int sameInterval;
	private boolean usedThisTick;
	private long tick;
	private boolean tickEndKnown;

	public FastUseCheck(PlayerData data)
	{
		super(data, "Packet", "fastuse");
	}

	@Override
	public void onPacketSignal(PacketSignal signal)
	{
		switch (signal.getType())
		{
			case USE:
				usedThisTick = true;
				break;

			case TICK_END:
				tickEndKnown = true;

				if (usedThisTick)
				{
					// Several USE packets in one tick count as one use, at the index of the tick
					// that TICK_END closes.
					onUseTick(tick);
				}

				usedThisTick = false;
				// Ticks are counted only by TICK_END, so intervals are in client ticks.
				tick++;
				break;

			default:
				break;
		}
	}

	private void onUseTick(long t)
	{
		if (!isEnabled() || !tickEndKnown)
		{
			// While disabled, the last use tick still moves forward, so enabling later measures
			// from a recent use.
			lastUseTick = t;
			return;
		}

		if (lastUseTick >= 0)
		{
			final long interval = t - lastUseTick;

			// Same short interval as the previous use: the streak grows.
			if (interval < 4 && interval == lastInterval)
			{
				sameInterval++;
			}
			else
			{
				// A new short interval starts the streak at 1 (this use); an interval of 4 or more
				// ticks clears it.
				sameInterval = interval < 4 ? 1 : 0;

				// The streak is broken: reward.
				decreaseBuffer(setting("reward", 0.1));
			}
			lastInterval = interval;

			// Using every tick needs a longer streak than any other short interval.
			final int needed = interval == 1
					? (int) setting("everyTickUses", 60) : (int) setting("sameIntervalUses", 16);

			if (interval < 4 && sameInterval >= needed)
			{
				// At 20 ticks a second, an interval of 2 gives 10 uses/s.
				final double perSecond = 20.0 / interval;

				increaseBuffer(1, setting("maxBuffer", 2), Lang.t("uso ogni ", "use every ")
						+ interval + Lang.t(" tick per ", " tick for ") + sameInterval
						+ Lang.t(" volte di fila (", " times in a row (") + Math.round(perSecond)
						+ Lang.t("/s, vanilla tenendo premuto: 5/s)", "/s, vanilla holding the key: 5/s)"));

				// After a flag the streak starts over.
				sameInterval = 0;
			}
		}

		lastUseTick = t;
	}

}
