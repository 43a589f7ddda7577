package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resource-pack handshake coherence ({@code resourcepack}).
 * <p>
 * A: {@code SUCCESSFULLY_LOADED} without {@code DOWNLOADED} after {@code ACCEPTED}.
 * B: {@code SUCCESSFULLY_LOADED} sooner than {@code minLoadMs} after the pack was sent.
 */
public final class ResourcePackCheck extends Check
{

	// Answer action codes.
	public static final int SUCCESSFULLY_LOADED = 0;
	public static final int DECLINED = 1;
	public static final int FAILED_DOWNLOAD = 2;
	public static final int ACCEPTED = 3;
	public static final int DOWNLOADED = 4;
	public static final int INVALID_URL = 5;
	public static final int FAILED_RELOAD = 6;
	public static final int DISCARDED = 7;
	/** Marks a pack sent by the server (handled by {@link #onPush}); also returned for unknown names. */
	public static final int PUSH = -1;

	/** Lowest client protocol that is judged. */
	public static final int MIN_PROTOCOL = 767;

	/** Most packs tracked at once; the oldest is dropped beyond it. */
	public static final int MAX_PACKS = 32;

	/** Key used for packs without an id. */
	public static final UUID NO_ID = new UUID(0L, 0L);

	private static final class Pack
	{
		/** When the pack was sent, -1 if never seen. */
		long pushAt = -1;

		/** When the pack was accepted, -1 if not accepted. */
		long acceptedAt = -1;

		/** {@code DOWNLOADED} received after the last {@code ACCEPTED}. */
		boolean downloaded;

		/** Already flagged since the last {@code ACCEPTED}. */
		boolean flagged;
	}

	/**
	 * Insertion order keeps the first key the oldest created; get does not reorder it. Guarded by
	 * the synchronized onPush and onAnswer.
	 */
	private final Map<UUID, Pack> packs = new LinkedHashMap<>();

	public ResourcePackCheck(PlayerData data)
	{
		super(data, "Packet", "resourcepack");
	}

	/** Maps an action name to its code, {@link #PUSH} for null or unknown names. */
	public static int action(String name)
	{
		if (name == null)
		{
			return PUSH;
		}

		switch (name)
		{
			case "SUCCESSFULLY_LOADED":
				return SUCCESSFULLY_LOADED;

			case "DECLINED":
				return DECLINED;

			case "FAILED_DOWNLOAD":
				return FAILED_DOWNLOAD;

			case "ACCEPTED":
				return ACCEPTED;

			case "DOWNLOADED":
				return DOWNLOADED;

			case "INVALID_URL":
				return INVALID_URL;

			case "FAILED_RELOAD":
				return FAILED_RELOAD;

			case "DISCARDED":
				return DISCARDED;

			default:
				return PUSH;
		}
	}

	public synchronized void onPush(UUID id,
									long now
	)
	{
		// A resend overwrites the send time, so check B measures from the latest send.
		this.pack(id).pushAt = now;
	}

	public synchronized void onAnswer(UUID id,
									  int action,
									  long now
	)
	{
		final Pack p = this.pack(id);

		switch (action)
		{
			case SUCCESSFULLY_LOADED:
				this.loaded(id, p, now);
				break;

			case ACCEPTED:
				// A new attempt for this pack: reset download state and rearm the flag.
				p.acceptedAt = now;
				p.downloaded = false;
				p.flagged = false;
				break;

			case DOWNLOADED:
				// Counts only after an ACCEPTED.
				if (p.acceptedAt >= 0)
				{
					p.downloaded = true;
				}
				break;

			default:
				// Any other answer ends the attempt.
				p.acceptedAt = -1;
				p.downloaded = false;
				break;
		}
	}

	private void loaded(UUID id,
						Pack p,
						long now
	)
	{
		// Flagged makes at most one fail per ACCEPTED. A load before any ACCEPTED, or after
		// another answer ended the attempt, is not judged.
		if (p.acceptedAt < 0 || p.flagged || !judged())
		{
			return;
		}

		// The first eight characters of the UUID string name the pack in the message.
		final String pack = id.toString().substring(0, 8);

		// Check A: loaded without being downloaded.
		if (!p.downloaded)
		{
			p.flagged = true;
			this.fail("A: " + Lang.t(
					"SUCCESSFULLY_LOADED senza DOWNLOADED (pack ",
					"SUCCESSFULLY_LOADED without DOWNLOADED (pack "
					)
							+ pack + ", " + (now - p.acceptedAt) + Lang.t(
					" ms dopo ACCEPTED): un client vero carica il pack solo dopo averlo scaricato, anche dalla cache",
					" ms after ACCEPTED): a real client loads the pack only after downloading it, from the cache too"
					));
			return;
		}

		// Check B: loaded too soon after the pack was sent (off unless minLoadMs > 0).
		final long min = (long) this.setting("minLoadMs", 0);

		// Only a send recorded at or before this acceptance counts. With minLoadMs 1000, sent at 0
		// and loaded at 600, B fails with 600 ms.
		if (min > 0 && p.pushAt >= 0 && p.pushAt <= p.acceptedAt)
		{
			final long since = now - p.pushAt;

			if (since < min)
			{
				p.flagged = true;
				this.fail("B: SUCCESSFULLY_LOADED " + since + Lang.t(
						" ms dopo l'invio del pack (pack ",
						" ms after the pack was sent (pack "
						) + pack + Lang.t(
						"; la schermata di caricamento dura almeno 1000 ms)",
						"; the loading screen lasts at least 1000 ms)"
						));
			}
		}
	}

	/** Judged only when enabled, for Java clients at {@link #MIN_PROTOCOL} or above. */
	private boolean judged()
	{
		final int protocol = this.data.getClientProtocol();
		return this.isEnabled() && protocol >= MIN_PROTOCOL && !this.data.isBedrockClient();
	}

	/** Gets or creates the entry for a pack, evicting the oldest when full. */
	private Pack pack(UUID id)
	{
		// Null ids all share the NO_ID entry.
		final UUID key = id == null ? NO_ID : id;
		Pack p = this.packs.get(key);

		if (p == null)
		{
			// Eviction happens only when a new pack is added: the 33rd distinct pack drops the
			// first one inserted.
			if (this.packs.size() >= MAX_PACKS)
			{
				final Iterator<UUID> oldest = this.packs.keySet().iterator();
				oldest.next();
				oldest.remove();
			}

			p = new Pack();
			this.packs.put(key, p);
		}

		return p;
	}

	/**
	 * Holds resource-pack events that arrive before the player's check exists,
	 * and replays them into it later.
	 */
	public static final class Early
	{
		/** Most events held per player; beyond it the player's events are dropped. */
		public static final int MAX_EVENTS = 64;
		/** Most players held at once. */
		public static final int MAX_PLAYERS = 512;
		/** Age after which held entries may be pruned. */
		public static final long MAX_AGE_MS = 120_000L;

		private record Event(UUID pack, int action, long at)
		{
		}

		private static final class Held
		{
			final long since;
			final ArrayDeque<Event> events = new ArrayDeque<>();
			boolean lost;

			Held(long since)
			{
				this.since = since;
			}
		}

		/**
		 * Shared by all players, keyed by player UUID.
		 */
		private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

		private Early()
		{
		}

		/** Holds an event ({@link #PUSH} or an answer action) for {@code player}. */
		public static void hold(UUID player,
								UUID pack,
								int action,
								long now
		)
		{
			if (player == null)
			{
				return;
			}

			Held h = HELD.get(player);

			if (h == null)
			{
				// The cap applies only to new players; events for players already held still get
				// added.
				if (HELD.size() >= MAX_PLAYERS)
				{
					// Full: drop stale entries, give up if still full.
					prune(now);
					if (HELD.size() >= MAX_PLAYERS)
					{
						return;
					}
				}

				// computeIfAbsent makes concurrent first holds for one player share a single Held.
				h = HELD.computeIfAbsent(player, k -> new Held(now));
			}

			synchronized (h)
			{
				// Once lost, the player stays lost until replay or forget removes the entry, and
				// replay then applies nothing.
				if (h.lost)
				{
					return;
				}

				if (h.events.size() >= MAX_EVENTS)
				{
					// An incomplete sequence cannot be replayed: drop it all.
					h.events.clear();
					h.lost = true;
					return;
				}

				// Events keep their arrival time, so replayed timings match when the events
				// happened.
				h.events.add(new Event(pack, action, now));
			}
		}

		/** Replays the held events of {@code player} into {@code check}, in order, and forgets them. */
		public static void replay(UUID player, ResourcePackCheck check)
		{
			if (player == null || HELD.isEmpty())
			{
				return;
			}

			// Removed before replaying, so events are replayed at most once, and lost entries are
			// dropped too.
			final Held h = HELD.remove(player);

			if (h == null || check == null)
			{
				return;
			}

			synchronized (h)
			{
				if (h.lost)
				{
					return;
				}

				for (Event e : h.events)
				{
					if (e.action() == PUSH)
					{
						check.onPush(e.pack(), e.at());
					}
					else
					{
						check.onAnswer(e.pack(), e.action(), e.at());
					}
				}
			}
		}

		public static void forget(UUID player)
		{
			if (player != null)
			{
				HELD.remove(player);
			}
		}

		public static int size()
		{
			return HELD.size();
		}

		public static void clear()
		{
			HELD.clear();
		}

		static void prune(long now)
		{
			// Age counts from the entry's creation, not its last event, and pruning runs only when
			// the map is full.
			HELD.entrySet().removeIf(e -> now - e.getValue().since > MAX_AGE_MS);
		}
	}
}
