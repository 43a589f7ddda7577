package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.util.Clock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packet rate limit violations ({@code packetlimit}).
 */
public final class PacketLimitCheck extends Check
{

	/**
	 * Last report time in ms for each kind; entries are never removed.
	 */
	private final Map<String, Long> lastReport = new ConcurrentHashMap<>();

	public PacketLimitCheck(PlayerData data)
	{
		super(data, "Packet", "packetlimit");
	}

	/** Fails with {@code info}, at most once per second for each {@code kind}. */
	public void report(String kind, String info)
	{

		final long now = Clock.millis();
		final Long last = this.lastReport.get(kind);

		// With reports at 0, 500 and 1000 ms, only those at 0 and 1000 fail.
		if (last != null && now - last < 1000)
		{
			return;
		}

		this.lastReport.put(kind, now);
		this.fail(info);
	}

}
