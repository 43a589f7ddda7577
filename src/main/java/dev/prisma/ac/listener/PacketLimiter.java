/*
 * Counts every incoming packet per player on the PacketEvents receive path and gives a verdict
 * before the server handles it. onPacketReceive finds or creates the player's State and reloads
 * Limits from Settings at most once per second. It classifies the packet with kindOf, measures
 * creative packets by buffer size, and passes everything to judge, which updates the State's
 * sliding window and per-type counters. A KICK closes the State, so every later packet from that
 * player is cancelled, while kick removes the player on the server thread and then closes the
 * channel. onQuit and prune drop States.
 */
package dev.prisma.ac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.Settings;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Rate-limiting dei pacchetti in ingresso, prima che arrivino al thread del server. Conta tutti i
 * pacchetti su una finestra media di alcuni secondi e, per i tipi limitati, quelli di ogni secondo;
 * gli oggetti della creativa oltre una dimensione massima vengono bloccati. Il verdetto puo' essere
 * una segnalazione, un blocco del pacchetto o l'espulsione del giocatore.
 */
public final class PacketLimiter extends PacketListenerAbstract implements Listener {
    private final PrismaPlugin plugin;

    public enum Verdict { PASS, REPORT, BLOCK, KICK }

    /** Limiti per tipo, riletti dalle impostazioni al massimo una volta al secondo. */
    public static final class Limits {
        public double maxPerSecond = 500;   // tutti i pacchetti, in media sulla finestra
        public int averageSeconds = 7;      // finestra della media
        public boolean kick = true;
        public double kickFactor = 4;
        public int creativeMaxBytes = 65536; // dimensione massima di un pacchetto della creativa
        public final Map<String, Double> perSecond = new HashMap<>();

        public Limits() {
            perSecond.put("click", 100.0);
            perSecond.put("button", 20.0);
            perSecond.put("payload", 100.0);
            perSecond.put("tab", 60.0);
            perSecond.put("book", 4.0);
            perSecond.put("sign", 5.0);
            perSecond.put("creative", 60.0);
            perSecond.put("recipe", 20.0);
            perSecond.put("name", 30.0);
            perSecond.put("pick", 30.0);
        }

        /**
         * Maps each per-type key to the settings entry it is read from; from iterates over this
         * map, so a kind missing here keeps its constructor default.
         */
        static final Map<String, String> KEYS = Map.of(
                "click", "clickPerSecond", "button", "buttonPerSecond",
                "payload", "payloadPerSecond", "tab", "tabCompletePerSecond",
                "book", "bookPerSecond", "sign", "signPerSecond",
                "creative", "creativePerSecond", "recipe", "recipePerSecond",
                "name", "anvilPerSecond", "pick", "pickPerSecond");

        /**
         * Builds a fresh Limits on each call and clamps values: maxPerSecond at least 100,
         * averageSeconds 1 to 30 (never more than the 30-slot window in State), kickFactor at
         * least 1.
         */
        static Limits from(Settings s) {
            Limits l = new Limits();
            l.maxPerSecond = Math.max(100, s.getCheckValue(CHECK, "maxPerSecond", l.maxPerSecond));
            l.averageSeconds = (int) Math.max(1, Math.min(30, s.getCheckValue(CHECK, "averageSeconds", 7)));
            // Any setting of 0.5 or more turns kicking on; the default 1 turns it on.
            l.kick = s.getCheckValue(CHECK, "kick", 1) >= 0.5;
            l.kickFactor = Math.max(1, s.getCheckValue(CHECK, "kickFactor", l.kickFactor));
            int creativeMax = (int) s.getCheckValue(CHECK, "creativeMaxBytes", l.creativeMaxBytes);
            // A zero or negative size turns the creative size check off, since no buffer size can
            // exceed Integer.MAX_VALUE.
            l.creativeMaxBytes = creativeMax <= 0 ? Integer.MAX_VALUE : creativeMax;
            for (Map.Entry<String, String> e : KEYS.entrySet())
                l.perSecond.put(e.getKey(), s.getCheckValue(CHECK, e.getValue(), l.perSecond.get(e.getKey())));
            return l;
        }
    }

    /** Conteggi a finestra mobile, un contatore per secondo, senza allocazioni a regime. */
    public static final class Window {
        private final long[] seconds;
        private final int[] counts;
        public Window(int size) {
            seconds = new long[size];
            counts = new int[size];
            // Long.MIN_VALUE marks a slot that has never held a second, so add skips it however
            // far back the span reaches.
            Arrays.fill(seconds, Long.MIN_VALUE);
        }
        /** Registra un pacchetto al secondo dato e restituisce quelli degli ultimi {@code span} secondi. */
        public int add(long second, int span) {
            int n = counts.length;
            // Ring slot for this second: with 30 slots, second 100 lands in slot 10 and second 130
            // reuses it, so the stale count from second 100 is cleared first.
            int i = (int) Math.floorMod(second, (long) n);
            if (seconds[i] != second) { seconds[i] = second; counts[i] = 0; }
            counts[i]++;
            // Span is capped at the ring length; with span 7 at second 100 the sum covers slots
            // holding seconds 94 to 100, and slots stamped with a later second are left out.
            int s = Math.min(span, n);
            int sum = 0;
            for (int j = 0; j < n; j++) {
                long at = seconds[j];
                if (at != Long.MIN_VALUE && at <= second && second - at < s) sum += counts[j];
            }
            return sum;
        }
    }

    /**
     * Per-player limiter state, created on the first packet with a known UUID and kept until quit
     * or prune.
     */
    public static final class State {
        final Window all = new Window(30);
        final Map<String, long[]> perType = new HashMap<>(); // {secondo, conteggio}
        /**
         * Once a kick sets this it stays set, and judge and onPacketReceive block everything
         * after.
         */
        volatile boolean closed;
        /**
         * Updated on each packet; prune compares it with the current time.
         */
        volatile long lastSeen;
    }

    /** Il verdetto, indipendente da Bukkit. Oltre il tetto medio: espulsione se abilitata, altrimenti
     *  segnalazione. Per i tipi limitati: blocco oltre il limite al secondo, espulsione oltre
     *  {@code kickFactor} volte il limite.
     */
    public static Verdict judge(State state, String kind, int bytes, long nowMs, Limits limits, StringBuilder why) {
        if (state.closed) return Verdict.BLOCK;
        long second = Math.floorDiv(nowMs, 1000L);
        int total = state.all.add(second, limits.averageSeconds);
        // Window budget: 500 per second times 7 seconds gives 3500, so the 3501st packet within 7
        // seconds goes over.
        double budget = limits.maxPerSecond * limits.averageSeconds;
        boolean over = false;
        if (total > budget) {
            why.append(total).append(Lang.t(" pacchetti in ", " packets in ")).append(limits.averageSeconds)
                    .append(Lang.t(" s (limite ", " s (limit ")).append((long) budget).append(")");
            if (limits.kick) { state.closed = true; return Verdict.KICK; }
            // Without kicking, the per-type limits still apply; a packet they let through is
            // reported.
            over = true;
        }
        // Packet types without a kind only feed the total window.
        if (kind == null) return over ? Verdict.REPORT : Verdict.PASS;

        // Size is checked before the per-type counter, so an oversized creative packet is blocked
        // without counting toward the creative per-second limit.
        if (kind.equals("creative") && bytes > limits.creativeMaxBytes) {
            if (over) why.append("; ");
            why.append(Lang.t("oggetto della creativa di ", "creative item of ")).append(bytes / 1024)
                    .append(Lang.t(" KB (limite ", " KB (limit ")).append(limits.creativeMaxBytes / 1024).append(" KB)");
            return Verdict.BLOCK;
        }
        Double limit = limits.perSecond.get(kind);
        // A missing or non-positive limit leaves the kind unlimited per second.
        if (limit == null || limit <= 0) return over ? Verdict.REPORT : Verdict.PASS;
        long[] counter = state.perType.computeIfAbsent(kind, k -> new long[]{Long.MIN_VALUE, 0});
        // Per-type counters use fixed whole seconds, not the sliding window: the count restarts
        // when the second changes.
        if (counter[0] != second) { counter[0] = second; counter[1] = 0; }
        counter[1]++;
        // Kick is tested before block: with book limit 4 and kickFactor 4, the 5th to 16th books
        // in one second are blocked and the 17th kicks. Reaching here with kicking on means over
        // is false, so no separator is needed.
        if (counter[1] > limit * limits.kickFactor && limits.kick) {
            why.append(counter[1]).append(Lang.t(" pacchetti '", " packets '")).append(label(kind))
                    .append(Lang.t("' in un secondo (limite ", "' in one second (limit ")).append(limit.longValue()).append(")");
            state.closed = true;
            return Verdict.KICK;
        }
        if (counter[1] > limit) {
            if (over) why.append("; ");
            why.append(Lang.t("troppi pacchetti '", "too many packets '")).append(label(kind)).append("': ")
                    .append(counter[1]).append(Lang.t(" in un secondo (limite ", " in one second (limit ")).append(limit.longValue()).append(")");
            return Verdict.BLOCK;
        }
        return over ? Verdict.REPORT : Verdict.PASS;
    }

    /** Tipo limitato del pacchetto in ingresso, null per tutti gli altri. */
    public static String kindOf(PacketTypeCommon t) {
        if (t == PacketType.Play.Client.CLICK_WINDOW) return "click";
        if (t == PacketType.Play.Client.CLICK_WINDOW_BUTTON) return "button";
        if (t == PacketType.Play.Client.PLUGIN_MESSAGE) return "payload";
        if (t == PacketType.Play.Client.TAB_COMPLETE) return "tab";
        if (t == PacketType.Play.Client.EDIT_BOOK) return "book";
        if (t == PacketType.Play.Client.UPDATE_SIGN) return "sign";
        if (t == PacketType.Play.Client.CREATIVE_INVENTORY_ACTION) return "creative";
        if (t == PacketType.Play.Client.CRAFT_RECIPE_REQUEST) return "recipe";
        if (t == PacketType.Play.Client.NAME_ITEM) return "name";
        // The three pick-item packets share one 'pick' counter and limit.
        if (t == PacketType.Play.Client.PICK_ITEM || t == PacketType.Play.Client.PICK_ITEM_FROM_BLOCK
                || t == PacketType.Play.Client.PICK_ITEM_FROM_ENTITY) return "pick";
        return null;
    }

    static String label(String kind) {
        // Localized display names for report and kick messages; unknown kinds are shown as their
        // raw key.
        return switch (kind) {
            case "click" -> Lang.t("click nell'inventario", "inventory click");
            case "button" -> Lang.t("pulsanti dei blocchi", "block buttons");
            case "payload" -> Lang.t("messaggi dei plugin", "plugin messages");
            case "tab" -> Lang.t("completamento comandi", "command completion");
            case "book" -> Lang.t("libri", "books");
            case "sign" -> Lang.t("cartelli", "signs");
            case "creative" -> Lang.t("oggetti della creativa", "creative items");
            case "recipe" -> Lang.t("ricette", "recipes");
            case "name" -> Lang.t("nome all'incudine", "anvil name");
            case "pick" -> "pick block";
            default -> kind;
        };
    }

    /**
     * Touched from the packet listener, onQuit and prune, hence a concurrent map.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole object on reload, so each call to judge sees one consistent set of
     * limits.
     */
    private volatile Limits limits = new Limits();
    /**
     * Starts at 0, so the first packet loads limits from Settings.
     */
    private volatile long limitsAt;

    public PacketLimiter(PrismaPlugin plugin) {
        super(PacketListenerPriority.LOWEST);
        this.plugin = plugin;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        User user = event.getUser();
        UUID uuid = user == null ? null : user.getUUID();
        if (uuid == null) return; // identita' non ancora nota

        Settings settings = plugin.getSettings();
        if (!settings.isCheckEnabled(CHECK)) return;

        // computeIfAbsent can create a new State for a player who already quit; prune removes it
        // later.
        State state = states.computeIfAbsent(uuid, k -> new State());
        if (state.closed) { event.setCancelled(true); return; } // gia' espulso: scarta tutto
        long now = Clock.millis();
        state.lastSeen = now;
        // The field is read once more below and passed to judge, so a reload on another thread
        // cannot mix limits within one verdict.
        if (now - limitsAt > 1000) { limits = Limits.from(settings); limitsAt = now; }

        // Per la creativa conta solo la dimensione leggibile del buffer, senza decodificarlo.
        String kind = kindOf(event.getPacketType());
        int bytes = 0;
        if ("creative".equals(kind)) {
            try {
                bytes = ByteBufHelper.readableBytes(event.getByteBuf());
            } catch (Throwable ignored) {
                // With an unreadable buffer the size counts as 0, so the packet only goes through
                // the per-second limit.
                bytes = 0;
            }
        }

        StringBuilder why = new StringBuilder();
        Verdict verdict = judge(state, kind, bytes, now, limits, why);
        // A PASS needs no name lookup or report.
        if (verdict == Verdict.PASS) return;

        PlayerData data = plugin.getDataManager().get(uuid);
        // The name comes from PlayerData when present, otherwise from the PacketEvents user.
        String name = data != null ? data.getName() : user.getName();
        // REPORT lets the packet through; BLOCK and KICK cancel it.
        if (verdict == Verdict.BLOCK || verdict == Verdict.KICK) event.setCancelled(true);
        if (verdict == Verdict.KICK) kick(user, uuid, name, why.toString());
        if (data != null) {
            String prefix = verdict == Verdict.KICK ? Lang.t("espulso: ", "kicked: ")
                    : verdict == Verdict.BLOCK ? Lang.t("bloccato: ", "blocked: ") : "";
            // Reports are keyed by kind, with 'totale' for packets outside the limited types.
            data.getPacketLimitCheck().report(kind == null ? "totale" : kind, prefix + why);
        }
    }

    /** Espulsione: kick sul thread del server, poi chiusura forzata della connessione dopo 3 secondi. */
    private void kick(User user, UUID uuid, String name, String why) {
        plugin.getLogger().warning("[anti-crash] " + name + Lang.t(" espulso: ", " kicked: ") + why);
        // The Bukkit kick runs on the server thread, and the player is looked up again there
        // because they may have left meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.kickPlayer(Lang.t("Troppi pacchetti (protezione anti-crash)",
                    "Too many packets (anti-crash protection)"));
        });
        // Closes the channel 3 seconds later from a JDK delayed executor, whether or not the kick
        // went through.
        CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS).execute(() -> {
            try {
                user.closeConnection();
            } catch (Throwable ignored) {
                // canale gia' chiuso
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Drops the state at once; packets arriving after this create a fresh State.
        states.remove(e.getPlayer().getUniqueId());
    }

    /** Rimuove gli stati inattivi da oltre un minuto di giocatori non piu' online. */
    public void prune() {
        long now = Clock.millis();
        // Both conditions are required: an online player's state is kept however long it was idle.
        states.entrySet().removeIf(e -> now - e.getValue().lastSeen > 60_000
                && Bukkit.getPlayer(e.getKey()) == null);
    }

    /**
     * Settings section for every value read in Limits.from and for the enabled flag.
     */
    private static final String CHECK = "packetlimit";
}
