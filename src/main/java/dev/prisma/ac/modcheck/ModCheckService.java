/*
 * Runs a staged client check for each player by placing a fake sign near the top of the world
 * above them, sending it up to nine configured keys at a time, opening and closing its editor, and
 * then restoring the real block. tick() decides when a player is ready and sends each batch.
 * onUpdateSign() matches the client's reply against the recent signs by position and expiry, then
 * records found clients, protections, blocked translations or recycled replies, and either moves
 * to the next batch or finishes. Timeouts and empty replies go through noAnswer(), which retries
 * after a pause until the configured count is used up. Per-player State lives in a concurrent map
 * and is changed only while holding that State's monitor, because ticks, packets and join, quit
 * and recheck calls all reach it. On a first detection, report() runs the configured console
 * command and an optional kick or ban, which ActionGuard limits per client.
 */
package dev.prisma.ac.modcheck;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.client.SpoofRules;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.Banwave;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.StaffPunishments;
import dev.prisma.ac.util.ConsoleCommands;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Sends the detection sign to every player and reads the answer.
 */
public final class ModCheckService implements Listener {

    /**
     * Pause before resending after a timeout or an empty reply; noAnswer() stores it in nextAt.
     */
    private static final long RETRY_DELAY_MS = 30_000L;
    /**
     * Batch n covers keys n*9 up to n*9+8. For example, 20 keys give batches 0, 1 and 2, the last
     * with two keys, and batch 3 finishes the check.
     */
    private static final int KEYS_PER_SIGN = 9;
    /**
     * Pause after a usable reply before the next batch is sent.
     */
    private static final long NEXT_BATCH_MS = 1_500L;
    /**
     * A player counts as active if their last look change was at most this long ago.
     */
    private static final long LOOK_WINDOW_MS = 200L;
    /**
     * How long a sent sign can still be matched to a reply, which lets late replies count.
     */
    private static final long STALE_MS = 60_000L;
    /**
     * Leaving within this time after a sign was sent, with no reply yet, logs a warning.
     */
    private static final long QUIT_WINDOW_MS = 5_000L;

    /**
     * Clients below this protocol are skipped. An unknown protocol (zero or less) still goes
     * ahead.
     */
    private static final int PROTOCOL_1_20 = 763;
    /** Da questo protocollo del server il testo del cartello si manda in formato NBT. */
    private static final int PROTOCOL_1_21_5 = 770;

    private final PrismaPlugin plugin;
    private final DataManager dataManager;
    /**
     * Source of the random characters in token() and nonce().
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Created on join, by trackOnline or by recheck, and removed on quit. tick() ignores online
     * players that have no entry here.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    /**
     * Each flag lets logOnce write its kind of message a single time for the whole service, across
     * all players.
     */
    private final AtomicBoolean loggedEmpty = new AtomicBoolean();
    private final AtomicBoolean loggedFormat = new AtomicBoolean();
    private final AtomicBoolean loggedTimeout = new AtomicBoolean();

    /**
     * Replaced as a whole by load() and volatile so that other threads see the new list. tick()
     * reads it once per pass.
     */
    private volatile List<SignProbe.Key> keys = Collections.emptyList();
    /**
     * Blank means no command: runCommand returns without doing anything.
     */
    private volatile String command = "";

    // Salvaguardia contro l'effetto domino: una chiave che un resource pack traduce
    // tradirebbe mezzo server. Se supera la soglia si ferma da sola e basta.
    private final ActionGuard guard = new ActionGuard();
    /**
     * Time of the last suspension notice per client name, which limits those notices to one per
     * hour per client.
     */
    private final Map<String, Long> suspendedNoticeAt = new ConcurrentHashMap<>();

    /**
     * Limite per client di quante persone diverse possono farlo scattare entro
     * un'ora. Oltre, si sospetta un resource pack e si ferma l'azione automatica.
     */
    public static final class ActionGuard {

        /**
         * Client name mapped to the players it was found on, each with the time they were last
         * noted.
         */
        private final Map<String, Map<UUID, Long>> found = new ConcurrentHashMap<>();

        /** Segna quel giocatore per quel client e dice quanti ne ha scoperti in un'ora. */
        public int note(String client, UUID player, long now) {
            // Entries older than one hour (3,600,000 ms) are pruned first, so the count covers
            // only the last hour.
            Map<UUID, Long> seen = found.computeIfAbsent(client, k -> new ConcurrentHashMap<>());
            seen.values().removeIf(at -> now - at > 3_600_000L);
            // The same player again only refreshes their time and does not raise the count.
            seen.put(player, now);
            return seen.size();
        }

        /** @return se l'azione automatica e' ancora permessa per quel giocatore */
        public boolean allows(String client, UUID player, long now, int max) {
            // With max 3, players A, B and C within an hour are allowed and D makes 4, so D is
            // denied. D is still noted, because note() runs before the comparison. When max is
            // zero or less the check short-circuits, and no player is noted at all.
            return max <= 0 || note(client, player, now) <= max;
        }
    }

    /** Id globale dello stato del cartello, calcolato al primo invio. */
    private int signState = -1;

    /**
     * Characters drawn at random for token() and nonce().
     */
    private static final String ALPHABET =
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * A sign already placed for one player. until is send time plus STALE_MS, batch is the batch
     * index at send time, and evaluated is set once so that a duplicate reply is ignored.
     */
    private static final class Sent {
        final SignProbe probe;
        final Vector3i pos;
        final long until;
        final int batch;
        /** Risposta gia' valutata. */
        boolean evaluated;

        Sent(SignProbe probe, Vector3i pos, long until, int batch) {
            this.probe = probe;
            this.pos = pos;
            this.until = until;
            this.batch = batch;
        }
    }

    /**
     * Progress of one player's check. Read and written only while synchronized on the instance,
     * except for the volatile fields.
     */
    private static final class State {
        /**
         * Base for the delaySeconds wait in tick().
         */
        final long joinedAt;
        /**
         * Index of the next batch of keys. It advances only on a usable reply.
         */
        int batch;
        /**
         * Failed sends in the current batch; reset to zero when the batch advances.
         */
        int attempts;
        /** Risposte arrivate col cartello vuoto. */
        int empties;
        /**
         * Earliest time the next sign may go out. It combines with joinedAt in tick().
         */
        long nextAt;
        /**
         * Once set, tick() skips the player until a new State replaces this one.
         */
        boolean finished;
        /** Ricontrollo a comando: salta l'attesa e la condizione dei movimenti. */
        boolean force;
        /**
         * The sign awaiting its reply right now; null when none is pending. Older signs stay in
         * sent.
         */
        SignProbe probe;
        Vector3i probePos;
        /**
         * Start of both the reply timeout and the quit window.
         */
        long sentAt;
        /**
         * Ultimi cartelli messi e non ancora scaduti. Un buffer perche'
         * sotto lag le risposte viaggiano piu' lente del cartello che segue.
         */
        final ArrayDeque<Sent> sent = new ArrayDeque<>(4);
        /** Quello che e' stato gia' riferito: niente ripasso se la chiave resta. */
        final Set<String> reported = new HashSet<>();
        /** Il comando di azione una volta sola. */
        boolean commandRan;
        /** Il giocatore sta guardando i titoli di coda dell'End. */
        volatile boolean credits;
        /** Client trovati, per il riepilogo. */
        String found;
        /** Protezioni viste: nascondono le mod ma NON sono cheat. */
        String protection;
        /** Traduzioni bloccate: e' un'impronta, non un'accusa di cheat. */
        boolean blocked;
        /** Si avvisa delle traduzioni bloccate una volta sola per giocatore. */
        boolean blockedNotified;
        /** Risposta riciclata (AutoSign o pacchetto inventato). */
        boolean incoherent;
        /** Si avvisa di quella risposta: una volta sola per giocatore. */
        boolean incoherentNotified;
        /** Nome della versione del client, per i messaggi in console. */
        String clientName = "?";
        /** Ultimo esito, restituito da describe(). */
        volatile String summary = Lang.t("in attesa", "waiting");

        State(long now) {
            this.joinedAt = now;
        }
    }

    /**
     * Registers the credits listener. Any failure is swallowed, so the service still runs, and
     * credits then never becomes true.
     */
    public ModCheckService(PrismaPlugin plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        try {
            PacketEvents.getAPI().getEventManager().registerListener(new CreditsWatch());
        } catch (Throwable ignored) {
        }
    }

    /** Memorizza i titoli di coda. Valutato sul thread di rete: solo un booleano. */
    private final class CreditsWatch extends PacketListenerAbstract {

        CreditsWatch() {
            // MONITOR priority only observes packets after other listeners.
            super(PacketListenerPriority.MONITOR);
        }

        @Override
        public void onPacketSend(PacketSendEvent event) {
            // Without a UUID the player's State can't be looked up.
            if (event.getUser() == null || event.getUser().getUUID() == null) {
                return;
            }
            PacketTypeCommon type = event.getPacketType();
            if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
                WrapperPlayServerChangeGameState w = new WrapperPlayServerChangeGameState(event);
                // Only a WIN_GAME reason with a value above 0.5 turns credits on.
                if (w.getReason() == WrapperPlayServerChangeGameState.Reason.WIN_GAME
                        && w.getValue() > 0.5f) {
                    setCredits(event.getUser().getUUID(), true);
                }
            } else if (type == PacketType.Play.Server.RESPAWN
                    || type == PacketType.Play.Server.JOIN_GAME) {
                // A respawn or a new login ends the credits.
                setCredits(event.getUser().getUUID(), false);
            }
        }
    }

    /**
     * Does nothing if the player has no State yet.
     */
    private void setCredits(UUID uuid, boolean on) {
        State s = states.get(uuid);
        if (s != null) {
            s.credits = on;
        }
    }

    /**
     * Lines that SignProbe.Key.parse rejects (null) are dropped without notice. The keys list is
     * swapped in one assignment.
     */
    public void load(FileConfiguration config) {
        List<SignProbe.Key> parsed = new ArrayList<>();
        for (String line : config.getStringList("checks.modcheck.keys")) {
            SignProbe.Key key = SignProbe.Key.parse(line);
            if (key != null) {
                parsed.add(key);
            }
        }
        keys = parsed;
        command = config.getString("checks.modcheck.command", "");
    }

    /** Riprende i giocatori gia' online quando il plugin si carica a server acceso. */
    public void trackOnline() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // putIfAbsent keeps the progress of players who already have a State.
            states.putIfAbsent(p.getUniqueId(), new State(now));
        }
    }

    /**
     * Ricontrollo a comando: riparte da capo senza attesa, tenendo i cartelli
     * ancora in giro e lo stato dei titoli di coda.
     */
    public void recheck(UUID uuid) {
        // The new State starts at batch 0 with no attempts. Its reported set and commandRan flag
        // are also new, so an earlier finding can be reported again and the command can run again.
        State s = new State(System.currentTimeMillis());
        s.force = true;
        s.summary = Lang.t("in attesa: ricontrollo richiesto", "waiting: recheck requested");
        State old = states.get(uuid);
        if (old != null) {
            synchronized (old) {
                // Copying sent keeps replies to signs still in flight matchable.
                s.sent.addAll(old.sent);
                s.credits = old.credits;
            }
        }
        // From here on, later ticks and replies use only the new State.
        states.put(uuid, s);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // A join always starts the check over.
        states.put(event.getPlayer().getUniqueId(), new State(System.currentTimeMillis()));
    }

    /** Avvisa in console se il giocatore esce subito dopo il cartello. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Removed before anything else, so no tick or reply can use it after the quit.
        State s = states.remove(event.getPlayer().getUniqueId());
        if (s == null) {
            return;
        }
        synchronized (s) {
            // Warns only if a sign is still awaiting its reply and was sent less than
            // QUIT_WINDOW_MS ago.
            if (s.probe != null && System.currentTimeMillis() - s.sentAt < QUIT_WINDOW_MS) {
                plugin.getLogger().warning("[modcheck] " + event.getPlayer().getName()
                        + Lang.t(" e' uscito subito dopo il cartello di controllo (client ",
                                " left right after the check sign (client ")
                        + s.clientName + ", server " + serverVersionName()
                        + Lang.t("). Se capita spesso, spegni ", "). If this happens often, turn off ")
                        + Lang.t("checks.modcheck e segnalalo.", "checks.modcheck and report it."));
            }
        }
    }

    /**
     * Returns "-" for players without a State.
     */
    public String describe(UUID uuid) {
        State s = states.get(uuid);
        return s == null ? "-" : s.summary;
    }

    /**
     * L'esito in dati, per le regole di SpoofRules. Solo a controllo concluso.
     */
    public SpoofRules.ModcheckView outcome(UUID uuid) {
        // Returns null while the check is still running or when the player is unknown.
        State s = states.get(uuid);
        if (s == null) {
            return null;
        }
        synchronized (s) {
            if (!s.finished) {
                return null;
            }
            // Removes the "client found: " prefix, so "client found: X, Y" becomes "X, Y".
            String found = s.found == null ? null : s.found.replace(Lang.t("client trovato: ", "client found: "), "");
            return new SpoofRules.ModcheckView(found, s.protection, s.blocked, s.incoherent);
        }
    }

    /**
     * Each call walks the online players and applies a fixed chain of gates, where each failing
     * gate either waits (summary only) or finishes the check. When a sign is pending it checks the
     * timeout; otherwise it sends the next batch once the delay, activity and container conditions
     * allow it.
     */
    public void tick() {
        List<SignProbe.Key> all = keys;
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            State s = states.get(player.getUniqueId());
            if (s == null) {
                continue;
            }
            // Players without PlayerData are left for a later tick.
            PlayerData data = dataManager.get(player.getUniqueId());
            if (data == null) {
                continue;
            }

            // Held while the State is checked and a sign is sent, so a reply being handled at the
            // same time can't interleave.
            synchronized (s) {
                if (s.finished) {
                    continue;
                }
                ModCheck check = data.getModCheck();
                // Not finished, only paused: if the check is turned back on later, it resumes from
                // where it stopped.
                if (!check.enabled()) {
                    s.summary = Lang.t("spento (check disattivato o giocatore esente)",
                            "off (check disabled or player exempt)");
                    continue;
                }
                if (all.isEmpty()) {
                    s.summary = Lang.t("spento (nessuna chiave in checks.modcheck.keys)",
                            "off (no keys in checks.modcheck.keys)");
                    continue;
                }

                // Durante i titoli di coda dell'End non si manda il cartello.
                if (s.credits && s.probe == null) {
                    // Credits only block a new sign. A sign already pending still runs to its
                    // timeout.
                    s.summary = Lang.t("in attesa: titoli di coda dell'End", "waiting: End credits");
                    continue;
                }

                // Example: with timeoutSeconds 4 and a ping of 150 ms, the timeout is 4000 + 300 =
                // 4300 ms. A negative ping counts as 0.
                if (s.probe != null) {
                    // Il timeout cresce col ping.
                    long timeout = (long) (check.value("timeoutSeconds", 4) * 1000)
                            + 2L * Math.max(0, data.getTransactionPing());
                    if (now - s.sentAt > timeout) {
                        // Clearing the probe before noAnswer lets the next tick send again once
                        // nextAt passes.
                        s.probe = null; // resta in s.sent: una risposta in ritardo si valuta ancora
                        noAnswer(s, data, check, now, false);
                    }
                    // No new sign goes out while one is pending.
                    continue;
                }

                // Example: after joining at t with delaySeconds 8, the first send waits until
                // t+8000. After a batch reply, nextAt (reply + 1500 ms) usually wins.
                long readyAt = Math.max(
                        s.joinedAt + (long) (check.value("delaySeconds", 8) * 1000),
                        s.nextAt);
                // A recheck ignores the waiting time.
                if (!s.force && now < readyAt) {
                    continue;
                }

                // Values below 0.5 mean silent mode, which pauses the check without finishing it.
                if (check.value("challenge", 1) < 0.5) {
                    s.summary = Lang.t("spento (modalita' silenziosa: silent: true)",
                            "off (silent mode: silent: true)");
                    continue;
                }

                // Players with the permission, or whose UUID has zero high bits, are finished at
                // once without a sign.
                if (player.hasPermission("prisma.bypass") || player.getUniqueId().getMostSignificantBits() == 0L) {
                    finish(s, Lang.t("saltato (bypass o Bedrock)", "skipped (bypass or Bedrock)"));
                    continue;
                }

                // No retry is counted while the connection is not ready.
                User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
                if (user == null) {
                    // si riprova al prossimo giro senza contare un tentativo
                    s.summary = Lang.t("in attesa: connessione non ancora pronta",
                            "waiting: connection not ready yet");
                    continue;
                }

                // Sotto la 1.20 il controllo si salta.
                int protocol = clientProtocol(data, user);
                // Stored for later console messages and for the quit warning.
                s.clientName = clientName(protocol);
                // Only a known protocol below PROTOCOL_1_20 finishes the check here.
                if (protocol > 0 && protocol < PROTOCOL_1_20) {
                    finish(s, Lang.t("saltato (client ", "skipped (client ")
                            + s.clientName + Lang.t(", serve la 1.20 o successivo)", ", needs 1.20 or later)"));
                    continue;
                }

                // A dead player or any open container only delays the sign; it does not count as a
                // try.
                if (player.isDead() || !noContainer(player)) {
                    s.summary = Lang.t("in attesa: ", "waiting: ") + (player.isDead()
                            ? Lang.t("morto", "dead") : Lang.t("contenitore aperto", "container open"));
                    continue;
                }

                // A maxWaitSeconds of 0 turns off overdue. Example: with maxWait at 30 s and
                // readyAt passed 31 s ago, the sign is sent even to an idle player.
                long maxWait = (long) (check.value("maxWaitSeconds", 0) * 1000);
                boolean active = data.sinceLastLook() <= LOOK_WINDOW_MS || movementKeysDown(data);
                boolean overdue = maxWait > 0 && now - readyAt > maxWait;
                if (!active && !overdue && !s.force) {
                    s.summary = Lang.t("in attesa: mouse e tasti fermi (schermata aperta o AFK)",
                            "waiting: mouse and keys idle (screen open or AFK)");
                    continue;
                }

                // Example: batch 2 starts at key 18. If a reload left fewer keys than from, the
                // check finishes with what it has found.
                int from = s.batch * KEYS_PER_SIGN;
                if (from >= all.size()) {
                    finish(s, conclusion(s));
                    continue;
                }
                // Copied, because subList is only a view of the shared list.
                List<SignProbe.Key> part = all.subList(from, Math.min(all.size(), from + KEYS_PER_SIGN));
                // Force covers one send only. Later batches of a recheck wait for nextAt and for
                // activity again.
                s.force = false;
                send(player, user, s, new SignProbe(new ArrayList<>(part), token(), nonce()), now);
            }
        }
    }

    /**
     * Il protocollo del client: quello salvato nei dati del giocatore,
     * altrimenti quello di PacketEvents.
     */
    private static int clientProtocol(PlayerData data, User user) {
        // A positive protocol stored in PlayerData takes priority over the PacketEvents version.
        int protocol = data.getClientProtocol();
        if (protocol > 0) {
            return protocol;
        }
        ClientVersion cv = user.getClientVersion();
        // Returns -1 when neither source knows the protocol, which later counts as unknown.
        return cv == null ? -1 : cv.getProtocolVersion();
    }

    /** Il nome di lancio del gioco per un protocollo (1.20.5, e via dicendo). */
    private static String clientName(int protocol) {
        // Returns "?" for an unknown protocol. If the protocol is above that of the matched
        // release, a "+" is added. Otherwise, or on any error, it returns the plain "protocol N".
        if (protocol <= 0) {
            return "?";
        }
        try {
            ClientVersion cv = ClientVersion.getById(protocol);
            if (cv != null && cv != ClientVersion.UNKNOWN) {
                // Protocollo piu' nuovo della versione trovata: si aggiunge "+".
                return cv.getReleaseName() + (protocol > cv.getProtocolVersion() ? "+" : "");
            }
        } catch (Throwable ignored) {
        }
        return Lang.t("protocollo ", "protocol ") + protocol;
    }

    private static String serverVersionName() {
        try {
            // Returns "?" if the server version can't be read.
            return PacketEvents.getAPI().getServerManager().getVersion().getReleaseName();
        } catch (Throwable error) {
            return "?";
        }
    }

    /** Tasti di movimento premuti, se l'input del client e' noto. */
    private static boolean movementKeysDown(PlayerData data) {
        // Returns false when the client input is not known.
        MovementContext c = data.getContext();
        return c.inputKnown && (c.inputForward != 0.0F || c.inputSideways != 0.0F || c.inputJump);
    }

    /** Nessun contenitore aperto: solo l'inventario del giocatore. */
    private static boolean noContainer(Player player) {
        // Only the player's own crafting or creative inventory counts as no container. Any error
        // counts as a container being open, so the player keeps waiting.
        try {
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            return top == InventoryType.CRAFTING || top == InventoryType.CREATIVE;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * "prisma-" followed by 8 random characters from ALPHABET, drawn again for each probe.
     */
    private String token() {
        StringBuilder sb = new StringBuilder("prisma-");
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * "~" followed by 6 random characters from ALPHABET.
     */
    private String nonce() {
        StringBuilder sb = new StringBuilder("~");
        for (int i = 0; i < 6; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * Must be called while holding s. It records the probe in s, then sends the fake sign and
     * immediately restores the real block.
     */
    private void send(Player player, User user, State s, SignProbe probe, long now) {
        World world = player.getWorld();
        Location feet = player.getLocation();

        // Dal tetto del mondo si scende fino al primo blocco d'aria, al massimo 16 passi.
        int y = world.getMaxHeight() - 1;
        // Starts at maxHeight-1 and steps down while the block is not air, for at most 16 steps,
        // never moving below the feet Y plus 5. Example: with maxHeight 320, feet at 64 and solid
        // blocks everywhere, the search ends at y=303.
        for (int i = 0; i < 16 && y - 1 > feet.getBlockY() + 4
                && !world.getBlockAt(feet.getBlockX(), y, feet.getBlockZ()).getType().isAir(); i++) {
            y--;
        }
        Location at = new Location(world, feet.getBlockX(), y, feet.getBlockZ());
        // Saved before any packet, so the finally block can put it back.
        BlockData real = at.getBlock().getBlockData();
        Vector3i pos = new Vector3i(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        ServerVersion server = PacketEvents.getAPI().getServerManager().getVersion();
        // The sign text format depends on the server protocol, not on the client's.
        boolean nbtText = server.getProtocolVersion() >= PROTOCOL_1_21_5;

        // The state is set before the packets, so a failed send below can finish it in the usual
        // way.
        s.probe = probe;
        s.probePos = pos;
        s.sentAt = now;
        // Il piu' recente in testa; se ne tengono al massimo quattro.
        s.sent.addFirst(new Sent(probe, pos, now + STALE_MS, s.batch));
        // Caps the buffer at four signs.
        while (s.sent.size() > 4) {
            s.sent.removeLast();
        }
        s.summary = Lang.t("controllo in corso", "check in progress");

        try {
            // Computed once from the default oak sign state for the server's version, then reused
            // for every player.
            if (signState < 0) {
                signState = WrappedBlockState.getDefaultState(server.toClientVersion(), StateTypes.OAK_SIGN).getGlobalId();
            }
            // The block must exist before its entity data and its editor.
            user.sendPacketSilently(new WrapperPlayServerBlockChange(pos, signState));
            user.sendPacketSilently(new WrapperPlayServerBlockEntityData(pos, BlockEntityTypes.SIGN, probe.nbt(nbtText)));
            user.sendPacketSilently(new WrapperPlayServerOpenSignEditor(pos, true));
            // Window 0 is closed right after the editor opens.
            user.sendPacketSilently(new WrapperPlayServerCloseWindow(0));
        } catch (Throwable error) {
            // A send error finishes the check with no retries.
            finish(s, Lang.t("errore nell'invio del cartello (vedi console)",
                    "error sending the sign (see console)"));
            plugin.getLogger().warning(
                    Lang.t("[modcheck] invio del cartello a ", "[modcheck] sending the sign to ")
                            + player.getName() + Lang.t(" fallito: ", " failed: ") + error);
            // The finally block below still runs after this return.
            return;
        } finally {
            // Il blocco vero torna subito al client.
            player.sendBlockChange(at, real);
        }
    }

    /**
     * Counts a failed try. When attempts exceed retries the check finishes; otherwise the next try
     * is scheduled after RETRY_DELAY_MS.
     */
    private void noAnswer(State s, PlayerData data, ModCheck check, long now, boolean empty) {
        s.attempts++;
        if (empty) {
            s.empties++;
        }
        // Example: with retries 1, the first failure makes attempts 1, which is not above 1, so it
        // retries. The second failure makes attempts 2 and finishes the check.
        if (s.attempts > (int) check.value("retries", 1)) {
            String what = s.empties > 0 ? Lang.t("cartello vuoto", "empty sign")
                    : Lang.t("nessuna risposta", "no response");
            // Quello che ha gia' trovato vince sempre su "nessuna risposta".
            finish(s, s.found == null && !s.blocked ? what : conclusion(s));
            // The message depends on whether any try came back empty.
            String info = s.empties > 0
                    ? Lang.t("il client ha aperto il cartello ma senza testo: non ha applicato i dati del cartello ",
                            "the client opened the sign but without text: it did not apply the sign data ")
                    + Lang.t("(formato, versione o ViaVersion), oppure una mod svuota i cartelli",
                            "(format, version or ViaVersion), or a mod empties signs")
                    : Lang.t("nessuna risposta al controllo del client (mod che blocca i cartelli, lag o client Bedrock)",
                            "no response to the client check (mod blocking signs, lag or Bedrock client)");
            // alertNoResponse defaults to 0, so by default this goes only to the player's debug
            // output.
            if (check.value("alertNoResponse", 0) >= 0.5) {
                plugin.sendNotice(data, "Client modcheck", info);
            } else {
                data.debug("&7modcheck: " + info);
            }
            // Empty signs and timeouts each have their own once-only flag.
            logOnce(s.empties > 0 ? loggedEmpty : loggedTimeout, data, s, info);
            return;
        }
        // tick() won't send again before this time.
        s.nextAt = now + RETRY_DELAY_MS;
        s.summary = Lang.t("in attesa: nuovo tentativo tra ", "waiting: retrying in ")
                + (RETRY_DELAY_MS / 1000) + " s ("
                + (empty ? Lang.t("cartello tornato vuoto", "sign came back empty")
                         : Lang.t("nessuna risposta", "no response")) + ")";
    }

    /** La console si riempirebbe da righe uguali se l'errore si ripetesse a ogni tentativo. */
    private void logOnce(AtomicBoolean flag, PlayerData data, State s, String info) {
        // compareAndSet lets exactly one caller write the message, even with concurrent calls.
        if (flag.compareAndSet(false, true)) {
            plugin.getLogger().info("[modcheck] " + data.getName() + ": " + info
                    + " | client " + s.clientName + ", server " + serverVersionName()
                    + Lang.t(". (Scritto solo la prima volta; il dettaglio ", ". (Written only the first time; the detail ")
                    + Lang.t("per giocatore e' in /prisma info.)", "per player is in /prisma info.)"));
        }
    }

    /** Tutto quello che si e' trovato sul client, mod e protezioni insieme. */
    private static String conclusion(State s) {
        // The order of precedence is found client, then protection, blocked translations, recycled
        // reply and clean. Protection is added after a found client when both exist.
        String main = s.found != null ? s.found
                : s.protection != null
                ? Lang.t("protezione trovata: ", "protection found: ") + s.protection
                        + Lang.t(" (non e' un cheat)", " (not a cheat)")
                : s.blocked ? Lang.t("traduzioni bloccate", "translations blocked")
                : s.incoherent ? Lang.t("risposta riciclata (AutoSign?)", "recycled response (AutoSign?)")
                : Lang.t("pulito (nessuna mod che si tradisce)", "clean (no mod gave itself away)");
        return s.found != null && s.protection != null
                ? main + Lang.t("; protezione: ", "; protection: ") + s.protection : main;
    }

    /**
     * Clearing probe stops a pending timeout. Entries stay in sent, so a late reply can still
     * update the summary.
     */
    private static void finish(State s, String summary) {
        s.finished = true;
        s.force = false;
        s.probe = null;
        s.summary = summary;
    }

    /**
     * Valuta l'UpdateSign di un giocatore.
     *
     * @return true se la risposta riguarda un nostro cartello
     */
    public boolean onUpdateSign(PacketReceiveEvent event, PlayerData data) {
        // Returns false when the player has no State or when no recent sign matches, and true when
        // the reply belongs to one of this service's signs.
        State s = states.get(data.getUuid());
        if (s == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        ModCheck check = data.getModCheck();

        WrapperPlayClientUpdateSign w;
        // A line longer than the protocol allows makes the wrapper throw.
        try {
            w = new WrapperPlayClientUpdateSign(event);
        } catch (Throwable tooLong) {
            // Una riga oltre il limite del protocollo: il pacchetto non si legge,
            // la risposta si attribuisce all'ultimo cartello inviato.
            String names;
            List<String> clients;
            synchronized (s) {
                // Without a readable position, only the newest sign is considered.
                Sent last = s.sent.peekFirst();
                if (last == null || now > last.until || last.evaluated) {
                    // Returns false if there is no sign or it has expired. Returns true, doing
                    // nothing, if it was already evaluated.
                    return last != null && now <= last.until;
                }
                last.evaluated = true;
                // Every client in that probe is named, because the oversized line can't show which
                // one answered.
                names = Lang.t("uno fra ", "one of ") + last.probe.clientNames()
                        + Lang.t(" (riga del cartello oltre 384 caratteri)", " (sign line over 384 characters)");
                clients = splitNames(last.probe.clientNames());
                s.reported.add(names);
                s.found = s.found == null
                        ? Lang.t("client trovato: ", "client found: ") + names
                        : s.found + ", " + names;
                // The check advances only if that sign is the one still pending.
                if (s.probe == last.probe) {
                    s.batch++;
                    s.attempts = 0;
                    s.nextAt = now + NEXT_BATCH_MS;
                    // Same end-of-keys test as in tick(): batch times KEYS_PER_SIGN at or past the
                    // key count.
                    if (s.batch * KEYS_PER_SIGN >= keys.size()) {
                        finish(s, conclusion(s));
                    } else {
                        s.summary = Lang.t("controllo in corso", "check in progress");
                        s.probe = null;
                    }
                } else if (s.finished) {
                    // A late result after the check finished still updates the summary.
                    s.summary = conclusion(s);
                }
            }
            // Runs outside the lock, like the alerts in the normal path.
            report(s, data, check, Lang.t("client trovato: ", "client found: ") + names, clients);
            return true;
        }

        Vector3i at = w.getBlockPosition();
        String[] lines = w.getTextLines();

        // Lo stato si aggiorna sotto lock; avvisi e comandi partono fuori.
        String report = null;
        // Collected under the lock and used after it is released.
        List<String> reportClients = new ArrayList<>();
        String notice = null;
        boolean notifyBlocked = false;
        boolean notifyIncoherent = false;
        synchronized (s) {
            // La risposta non e' per forza dell'ultimo cartello: si cerca, nella stessa
            // posizione, il primo non scaduto con cui combacia; altrimenti il piu' recente.
            Sent chosen = null;
            SignProbe.Result r = null;
            Sent newest = null;
            // sent runs newest first, so newest is the first unexpired sign at this position.
            for (Sent x : s.sent) {
                if (!x.pos.equals(at) || now > x.until) {
                    continue;
                }
                if (newest == null) {
                    newest = x;
                }
                // The first sign at this position whose evaluation is coherent wins.
                SignProbe.Result rr = x.probe.evaluate(lines);
                if (!rr.incoherent) {
                    chosen = x;
                    r = rr;
                    break;
                }
            }
            // No unexpired sign at this position: the reply is not for this service.
            if (newest == null) {
                return false;
            }
            // If no sign at this position gave a coherent result, the newest one is used with its
            // incoherent result.
            if (chosen == null) {
                chosen = newest;
                r = newest.probe.evaluate(lines);
            }
            // A duplicate reply to the same sign is claimed but ignored.
            if (chosen.evaluated) {
                return true;
            }
            chosen.evaluated = true;
            // True only if the reply answers the sign that is pending right now.
            boolean current = s.probe != null && chosen.probe == s.probe;
            // An empty or malformed late reply is dropped without counting a failed try.
            if (!current && (r.empty || r.formatError)) {
                return true;
            }

            // An empty reply to the pending sign counts as a failed try.
            if (current && r.empty) {
                s.probe = null;
                noAnswer(s, data, check, now, true);
                return true;
            }

            // A format error finishes the check at once, because retrying would get the same
            // format.
            if (current && r.formatError) {
                finish(s, Lang.t("formato del cartello non adatto al client (vedi console)",
                        "sign format not suited to the client (see console)"));
                logOnce(loggedFormat, data, s, Lang.t("il client ha rimandato il testo del cartello come JSON grezzo: ",
                        "the client sent the sign text back as raw JSON: ")
                        + Lang.t("formato sbagliato per la sua versione (manca la conversione di ViaVersion?)",
                                "wrong format for its version (missing ViaVersion conversion?)"));
                return true;
            }

            // Il riciclo pesa piu' del resto: le mod che sembra mostrare non contano.
            if (r.incoherent) {
                // Each of the two notify flags fires only the first time for this State.
                s.incoherent = true;
                notifyIncoherent = !s.incoherentNotified;
                s.incoherentNotified = true;
            } else if (!r.detected.isEmpty()) {
                // Solo le mod non ancora segnalate.
                List<String> fresh = new ArrayList<>();
                for (String d : r.detected) {
                    // reported.add returns false for names already seen, so each name is reported
                    // once per State.
                    if (s.reported.add(d)) {
                        fresh.add(d);
                    }
                }
                if (!fresh.isEmpty()) {
                    String names = String.join(", ", fresh);
                    s.found = s.found == null
                            ? Lang.t("client trovato: ", "client found: ") + names
                            : s.found + ", " + names;
                    // Late replies are marked in the report text.
                    report = Lang.t("client trovato", "client found")
                            + (current ? "" : Lang.t(" (risposta in ritardo)", " (late response)"))
                            + ": " + names;
                    // Il nome del client per l'azione: si taglia cio' che viene dopo " (".
                    for (String d : fresh) {
                        // Example: "X (details)" becomes "X". With cut > 0, a name that starts
                        // with " (" is kept whole.
                        int cut = d.indexOf(" (");
                        reportClients.add(cut > 0 ? d.substring(0, cut) : d);
                    }
                }
            } else if (r.blocked) {
                // Counted only when the reply is coherent and names no client.
                s.blocked = true;
                notifyBlocked = !s.blockedNotified;
                s.blockedNotified = true;
            }

            // Protections are read even when clients were also found, but never from an incoherent
            // reply.
            if (!r.incoherent && !r.notices.isEmpty()) {
                List<String> fresh = new ArrayList<>();
                for (String d : r.notices) {
                    if (s.reported.add(d)) {
                        fresh.add(d);
                    }
                }
                if (!fresh.isEmpty()) {
                    String names = String.join(", ", fresh);
                    // Protections add up across batches, separated by commas.
                    s.protection = s.protection == null ? names : s.protection + ", " + names;
                    notice = Lang.t("protezione trovata: ", "protection found: ") + names
                            + Lang.t(" (nasconde le mod: non e' un cheat, non e' una prova)",
                                    " (hides mods: not a cheat, not proof)");
                }
            }

            // Una risposta in ritardo fa avanzare il controllo solo se nel frattempo non e' partito altro.
            if (!current && (s.finished || s.probe != null || chosen.batch != s.batch)) {
                // A late reply advances only if the check is not finished, no sign is pending and
                // the reply's batch is still the current one. Example: batch 1 timed out and the
                // retry has not gone out yet, so a late batch-1 reply moves the check on to batch
                // 2.
                if (s.finished) {
                    s.summary = conclusion(s);
                }
            } else {
                // Advancing resets the try count and waits NEXT_BATCH_MS before the next sign.
                s.batch++;
                s.attempts = 0;
                s.nextAt = now + NEXT_BATCH_MS;
                if (s.batch * KEYS_PER_SIGN >= keys.size()) {
                    finish(s, conclusion(s));
                } else {
                    s.summary = Lang.t("controllo in corso", "check in progress");
                    s.probe = null;
                }
            }
        }

        // alertProtection defaults to 1, so protections alert staff unless it is set below 0.5.
        if (notice != null) {
            if (check.value("alertProtection", 1) >= 0.5) {
                plugin.sendNotice(data, "Client modcheck", notice);
            } else {
                data.debug("&7modcheck: " + notice);
            }
        }

        // Only one message goes out per reply, in this order: found client, recycled reply,
        // blocked translations, clean sign. No clean-sign line is logged if a protection notice
        // was already sent.
        if (report != null) {
            report(s, data, check, report, reportClients);
        } else if (notifyIncoherent) {
            String info = Lang.t("risposta al cartello riciclata: AutoSign o pacchetto inventato ",
                    "recycled sign response: AutoSign or forged packet ")
                    + Lang.t("(client modificato, ma non dice quale: non e' una prova)",
                            "(modified client, but it does not say which: not proof)");
            if (check.value("alertProtection", 1) >= 0.5) {
                plugin.sendNotice(data, "Client modcheck", info);
            } else {
                data.debug("&7modcheck: " + info);
            }
        } else if (notifyBlocked) {
            String info = Lang.t("traduzioni bloccate: mod anti-rilevamento o protezione di un cheat (non e' una prova)",
                    "translations blocked: anti-detection mod or a cheat's protection (not proof)");
            if (check.value("alertProtection", 1) >= 0.5) {
                plugin.sendNotice(data, "Client modcheck", info);
            } else {
                data.debug("&7modcheck: " + info);
            }
        } else if (notice == null) {
            data.debug(Lang.t("&7modcheck: cartello pulito", "&7modcheck: clean sign"));
        }
        return true;
    }

    /**
     * La scoperta si riferisce sempre in modo uguale: segnalazione del check,
     * poi comando e azione automatica.
     */
    private void report(State s, PlayerData data, ModCheck check, String info, List<String> clients) {
        // The check's report runs on every new finding, but the command and the action run only
        // once per State.
        check.report(info);
        // Comando e azione una volta sola per stato.
        boolean run;
        synchronized (s) {
            run = !s.commandRan;
            s.commandRan = true;
        }
        if (run) {
            runCommand(data);
            runAction(data, check, clients);
        }
    }

    /** Divide un elenco di nomi separati da ", ". */
    private static List<String> splitNames(String joined) {
        // Blank pieces are skipped and each name is trimmed.
        List<String> out = new ArrayList<>();
        for (String part : joined.split(", ")) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    /** Kick (action 1) o ban automatico, con un limite di giocatori per ora per ogni client. */
    private void runAction(PlayerData data, ModCheck check, List<String> clients) {
        // Rounded from the config: 0 or less does nothing, 1 kicks, and any other positive value
        // bans.
        int action = (int) Math.round(check.value("action", 0));
        if (action <= 0 || clients.isEmpty() || !plugin.isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // By default, at most 3 different players per hour per client.
        int max = (int) Math.round(check.value("actionMaxPerHour", 3));
        for (String client : clients) {
            // If any client is over its limit, no action is taken for this player. Clients earlier
            // in the list have already been noted by then.
            if (!guard.allows(client, data.getUuid(), now, max)) {
                Long last = suspendedNoticeAt.get(client);
                // The suspension notice goes out at most once per hour per client.
                if (last == null || now - last > 3_600_000L) {
                    suspendedNoticeAt.put(client, now);
                    plugin.sendNotice(data, "Client modcheck",
                            Lang.t("azione automatica SOSPESA per ", "automatic action SUSPENDED for ")
                            + client + Lang.t(": trovato su ", ": found on ")
                            + Lang.t("piu' di ", "more than ") + max
                            + Lang.t(" giocatori diversi in un'ora. Quasi sempre e' un resource pack che ",
                                    " different players in an hour. It is almost always a resource pack that ")
                            + Lang.t("traduce la sua chiave: controlla e togli la chiave da checks.modcheck.keys",
                                    "translates its key: check it and remove the key from checks.modcheck.keys"));
                }
                return;
            }
        }
        String what = String.join(", ", clients);
        // The ban reason id defaults to "client".
        String reasonId = plugin.getConfig().getString("checks.modcheck.punishReason", "client");

        // Le punizioni girano sul thread principale.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have left or been given the bypass before this task ran.
            Player player = Bukkit.getPlayer(data.getUuid());
            if (player == null || player.hasPermission("prisma.bypass") || plugin.getStaff() == null) {
                return;
            }
            StaffPunishments punish = plugin.getStaff().getPunishments();
            String label = action == 1 ? "kick" : "ban";
            // The line records time, player, clients, kind of action and whether it was a dry run.
            String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " | "
                    + player.getName() + " | Client modcheck | " + what + " | " + label
                    + (plugin.getPunishments().isDryRun()
                    ? Lang.t(" | PROVA A VUOTO", " | DRY RUN") : Lang.t(" | ESEGUITA", " | EXECUTED"));
            // Every action is logged, dry runs included.
            plugin.getPunishments().log(line);

            // In dry-run mode, only a console line is written and nothing is applied.
            if (plugin.getPunishments().isDryRun()) {
                plugin.getLogger().info(Lang.t("[prova a vuoto] modcheck: avrei applicato ",
                        "[dry run] modcheck: would have applied ") + label
                        + Lang.t(" a ", " to ")
                        + player.getName() + " (" + what + ")");
                return;
            }
            String error;
            if (action == 1) {
                error = punish.kick(player.getName(), Lang.t("Client non consentito: ", "Client not allowed: ")
                        + what, "PrismaAC", "modcheck");
            } else {
                // Con un motivo di ban configurato e la banwave attiva, il ban passa dalla banwave.
                PunishReason reason = punish.getReason(reasonId);
                Banwave wave = plugin.getStaff().getBanwave();
                // A ban reason and an active banwave hand the player to the banwave, with no
                // immediate ban.
                if (reason != null && wave.isEnabled()
                        && reason.getType() == PunishReason.Type.BAN) {
                    wave.offerReason(player.getUniqueId(), player.getName(), reason, "modcheck, " + what);
                    return;
                }
                // Without a configured reason the ban lasts 30 days: 30L × 86,400,000 =
                // 2,592,000,000 ms. That is above the int maximum of 2,147,483,647, so the long
                // literal is needed.
                error = reason != null
                        ? punish.apply(player.getName(), reason, "PrismaAC")
                        : punish.ban(player.getName(), Lang.t("Client di cheat: ", "Cheat client: ") + what,
                        30L * 86_400_000L, "PrismaAC", "client");
            }
            // A non-null result is the error text from the failed punishment.
            if (error != null) {
                plugin.getLogger().warning("[modcheck] " + label + Lang.t(" di ", " of ")
                        + player.getName() + Lang.t(" non applicato: ", " not applied: ") + error);
            }
        });
    }

    /** Il comando di console configurato, col nome del giocatore. */
    private void runCommand(PlayerData data) {
        // The volatile field is read once, so a reload during the call can't change it halfway.
        String cmd = command;
        if (cmd == null || cmd.trim().isEmpty() || !plugin.isEnabled()) {
            return;
        }
        // A null result means the command line could not be built, and nothing runs.
        String line = ConsoleCommands.withPlayer(cmd, data.getName(), plugin.getLogger(), "modcheck");
        if (line == null) {
            return;
        }
        // The command is dispatched from the server's main thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
    }
}
