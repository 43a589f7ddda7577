/*
 * Turns client plugin messages, from both the configuration and the play phase, into per-player
 * ChannelSession records and judges each session with SpoofRules once a short wait has passed. The
 * packet listener and the join/quit handlers fill two maps, sessions and tracked, and a
 * half-second main-thread timer reads them. The timer makes the first decision, adds the modcheck
 * outcome once, checks for later changes and drops orphaned sessions. Findings fire once per rule
 * per player; they are counted, and in alert mode they notify staff and may add the player to the
 * watchlist. Counters go to a tab-separated stats file, and session dumps are appended
 * asynchronously to channels.log.
 */
package dev.prisma.ac.client;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.compat.BukkitProxy;
import dev.prisma.ac.compat.Floodgate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.DataFiles;
import dev.prisma.ac.staff.Watchlist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Legge i plugin message custom di ogni client, ne ricava brand e canali e li
 * valuta con le regole di client-brand. Ogni sessione tiene la sequenza degli
 * eventi, scritta in channels.log insieme al giudizio delle regole.
 *
 * config.yml, sezione client-brand:
 *   mode: observe      off | observe | alert
 *   log: true          scrive channels.log (rotazione a 5 MB)
 *   decideSeconds: 2   attesa prima del giudizio (da 0.5 a 10)
 *   watch: true        mette in watchlist i riscontri FORTE
 *
 * In observe le regole vengono contate e registrate senza avvisi; in alert
 * avvisano lo staff.
 */
public final class ClientChannelService extends PacketListenerAbstract implements Listener {

    /**
     * Formats in the server's default zone; used for log headers and for the statsSince stamp.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Checked before each append, so the log can go past this size by one batch before it is
     * rotated.
     */
    private static final long LOG_MAX_BYTES = 5L * 1024 * 1024;
    /**
     * A session with no tracked entry is removed by tick once it is older than this, 120 seconds.
     */
    private static final long ORPHAN_MS = 120_000;

    /** Come si comporta con i brand custom. */
    public enum Mode {
        OFF, OBSERVE, ALERT;

        /**
         * Accepts English or Italian words, trimmed and case-insensitive; null, empty or unknown
         * text falls back to OBSERVE, so " Avvisa " gives ALERT and "xyz" gives OBSERVE.
         */
        public static Mode parse(String raw) {
            switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
                case "off":
                case "spento":
                    return OFF;
                case "alert":
                case "avvisa":
                    return ALERT;
                case "observe":
                case "osserva":
                default:
                    return OBSERVE;
            }
        }
    }

    /**
     * Per-player state that lives from join to quit; fired holds rule names already acted on, so
     * each rule acts at most once per stay, and findings keeps them in the order they fired.
     */
    private static final class Tracked {
        final long joinedAt;
        boolean modcheckDone;
        final Set<String> fired = new TreeSet<>();
        final List<SpoofRules.Finding> findings = new ArrayList<>(2);
        String modcheck;

        Tracked(long joinedAt) {
            this.joinedAt = joinedAt;
        }
    }

    private final PrismaPlugin plugin;

    /**
     * sessions can gain an entry before the join event because packets come first; tracked only
     * holds players between join and quit, and a session with no tracked entry counts as orphaned.
     */
    private final Map<UUID, ChannelSession> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    /**
     * Keyed by "brand | sorted channels", one count per decided session; at most 2000 distinct
     * keys are kept.
     */
    private final Map<String, Integer> combos = new ConcurrentHashMap<>();
    private final Map<String, Integer> ruleCounts = new ConcurrentHashMap<>();
    /**
     * Written by resetStats and loadStats, and read by the asynchronous save, hence volatile.
     */
    private volatile String statsSince;

    private final File logFile;
    private final File statsFile;
    /**
     * Serialises the asynchronous appends so that one task's size check, rotation and write cannot
     * interleave with another's.
     */
    private final Object logLock = new Object();

    private boolean proxy;

    /**
     * load can swap these while the packet listener and the timer read them, so each is volatile
     * and tick takes one snapshot of rules.
     */
    private volatile SpoofRules rules = new SpoofRules();
    private volatile Mode mode = Mode.OBSERVE;
    private volatile boolean log = true;
    private volatile boolean watch = true;
    private volatile long decideMs = 2000;

    public ClientChannelService(PrismaPlugin plugin) {
        // MONITOR priority: packets are only read here, never changed or cancelled.
        super(PacketListenerPriority.MONITOR);
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "channels.log");
        this.statsFile = DataFiles.pick(plugin.getDataFolder(), "channel-stats.txt");
    }

    public void load(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("client-brand");
        // Bad expressions are only logged; the new rule set still replaces the old one.
        SpoofRules fresh = SpoofRules.from(section);
        for (String error : fresh.getErrors()) {
            plugin.getLogger().warning(Lang.t(
                    "[canali] espressione non valida in client-brand: ",
                    "[canali] invalid expression in client-brand: ") + error);
        }
        this.rules = fresh;
        // With no client-brand section, parse(null) gives OBSERVE, and log and watch stay true.
        this.mode = Mode.parse(section == null ? null : section.getString("mode", "observe"));
        this.log = section == null || section.getBoolean("log", true);
        this.watch = section == null || section.getBoolean("watch", true);
        // Clamped to 0.5–10 seconds and turned into milliseconds: 0.2 gives 500, 30 gives 10000,
        // and a missing key gives 2000.
        this.decideMs = (long) (Math.max(0.5, Math.min(10,
                section == null ? 2 : section.getDouble("decideSeconds", 2))) * 1000);
        Floodgate.reset();
    }

    public void enable() {
        this.proxy = BukkitProxy.behindProxy();
        loadStats();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        PacketEvents.getAPI().getEventManager().registerListener(this);
        long now = System.currentTimeMillis();
        // Players already online get fresh tracked entries, and their sessions are marked decided
        // at once, so tick goes straight to the modcheck and change checks for them and makes no
        // first evaluation.
        for (Player p : Bukkit.getOnlinePlayers()) {
            tracked.put(p.getUniqueId(), new Tracked(now));
            ChannelSession s = sessions.computeIfAbsent(p.getUniqueId(), k -> new ChannelSession(now));
            s.decide();
        }
        // tick runs every 10 server ticks, half a second at 20 TPS; the stats save runs off the
        // main thread every 6000 ticks, five minutes.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::saveStats, 6000L, 6000L);
    }

    public void disable() {
        // The last save runs on the calling thread, so counts gathered since the last timed save
        // are not lost.
        saveStats();
    }

    public Mode getMode() {
        return mode;
    }

    // --- registrazione dei pacchetti -------------------------------------------------------

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // In OFF nothing is recorded, so sessions only hold packets from times when the mode was
        // something else.
        if (mode == Mode.OFF) {
            return;
        }
        try {
            // Plugin messages are handled in both phases; the configuration-end ack only stamps
            // the session, because the decision delay is counted from it.
            boolean configPhase = event.getPacketType() == PacketType.Configuration.Client.PLUGIN_MESSAGE;
            boolean playPhase = event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE;
            String phase;
            String channel;
            byte[] data;
            if (configPhase) {
                WrapperConfigClientPluginMessage w = new WrapperConfigClientPluginMessage(event);
                phase = "config";
                channel = w.getChannelName();
                data = w.getData();
            } else if (playPhase) {
                WrapperPlayClientPluginMessage w = new WrapperPlayClientPluginMessage(event);
                phase = "play";
                channel = w.getChannelName();
                data = w.getData();
            } else if (event.getPacketType() == PacketType.Configuration.Client.CONFIGURATION_END_ACK) {
                UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
                if (uuid != null) {
                    session(uuid).configEnd(System.currentTimeMillis());
                }
                return;
            } else {
                return;
            }
            UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
            if (uuid == null || channel == null) {
                return;
            }
            // Packets from a user with no UUID yet, or with no channel name, are dropped above;
            // everything else goes through record.
            record(session(uuid), phase, channel, data, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            // un pacchetto malformato viene ignorato
        }
    }

    /** Elabora un messaggio di canale e lo aggiunge alla sessione. */
    public static void record(ChannelSession s, String phase, String channel,
                              byte[] data, long now) {
        String name = Payloads.clean(channel);
        switch (Payloads.kind(channel)) {
            case BRAND:
                s.brand(phase, Payloads.readString(data), now);
                break;
            case REGISTER:
                s.register(phase, name, Payloads.splitChannels(data), now);
                break;
            case UNREGISTER:
                s.unregister(phase, name, Payloads.splitChannels(data), now);
                break;
            case COMMON_REGISTER: {
                List<String> list = Payloads.commonRegister(data);
                s.register(phase, name, list != null ? list : Payloads.splitChannels(data), now);
                break;
            }
            default:
                s.other(phase, name, data == null ? 0 : data.length, now);
                break;
        }
    }

    /**
     * computeIfAbsent makes creation atomic when packet threads and the join handler race for the
     * same UUID.
     */
    private ChannelSession session(UUID uuid) {
        // i pacchetti possono arrivare prima della join
        return sessions.computeIfAbsent(uuid, k -> new ChannelSession(System.currentTimeMillis()));
    }

    // --- ciclo di vita e decisione ---------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        long now = System.currentTimeMillis();
        // A rejoin replaces tracked, which clears fired, but it keeps any session already filled
        // by pre-join packets.
        tracked.put(uuid, new Tracked(now));
        sessions.computeIfAbsent(uuid, k -> new ChannelSession(now));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // A packet that arrives after quit can create the session again through session(); the
        // orphan sweep in tick removes it after 120 seconds.
        UUID uuid = event.getPlayer().getUniqueId();
        tracked.remove(uuid);
        sessions.remove(uuid);
    }

    /** Ogni mezzo secondo: decisioni, modcheck, guardia sui cambi, pulizia. */
    private void tick() {
        if (mode == Mode.OFF) {
            return;
        }
        long now = System.currentTimeMillis();
        // One snapshot, so a load during the loop cannot mix two rule sets within a single pass.
        SpoofRules r = rules;
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Tracked t = tracked.get(uuid);
            ChannelSession s = sessions.get(uuid);
            // Players seen before the join event ran, or after quit, are skipped until both
            // entries exist.
            if (t == null || s == null) {
                continue;
            }
            SpoofRules.Context ctx = context(uuid);
            if (!s.isDecided()) {
                // The wait runs from the later of join and configuration end: joined at 1000 ms,
                // config ended at 1800 ms, decideMs 2000 gives a decision on the first tick at or
                // after 3800 ms.
                long from = Math.max(t.joinedAt, s.getConfigEndAt());
                if (now - from < decideMs) {
                    continue;
                }
                // Marked decided before evaluation, so each session is judged and counted once;
                // the continue puts the modcheck and change checks off to the next tick.
                s.decide();
                List<SpoofRules.Finding> found = r.evaluate(s, ctx);
                count(s, r);
                act(player, t, found);
                writeSession(player, s, ctx, found);
                continue;
            }
            // esito del modcheck, valutato una sola volta
            if (!t.modcheckDone && plugin.getModCheck() != null) {
                // A null outcome means the modcheck has no result yet; it is asked again each tick
                // until a view comes back, and after that never again.
                SpoofRules.ModcheckView view = plugin.getModCheck().outcome(uuid);
                if (view != null) {
                    t.modcheckDone = true;
                    t.modcheck = view.anything() ? view.describe() : Lang.t("niente", "none");
                    SpoofRules.Finding f = r.evaluateModcheck(s, view, ctx);
                    if (f != null) {
                        act(player, t, Collections.singletonList(f));
                    }
                    writeLine(player, "modcheck: " + t.modcheck
                            + (f == null ? "" : " -> " + verb() + f));
                }
            }
            // evaluateChanges is called every tick and may keep returning the same rule; the fired
            // check stops both the repeated action and the repeated log line.
            SpoofRules.Finding change = r.evaluateChanges(s, ctx);
            if (change != null && !t.fired.contains(change.rule)) {
                act(player, t, Collections.singletonList(change));
                writeLine(player, Lang.t("dopo l'ingresso: ", "after joining: ") + verb() + change);
            }
        }
        // niente fuga di memoria se una sessione sopravvive al suo giocatore
        sessions.entrySet().removeIf(e -> !tracked.containsKey(e.getKey())
                && now - e.getValue().getFirstAt() > ORPHAN_MS);
    }

    private SpoofRules.Context context(UUID uuid) {
        SpoofRules.Context ctx = new SpoofRules.Context();
        // A UUID whose upper 64 bits are zero is treated as Bedrock-style; floodgate is left null
        // for every other UUID.
        ctx.bedrockUuid = uuid.getMostSignificantBits() == 0;
        ctx.floodgate = ctx.bedrockUuid ? Floodgate.isFloodgatePlayer(uuid) : null;
        return ctx;
    }

    /**
     * Built from the current mode, so log lines read "flagged" only in ALERT mode.
     */
    private String verb() {
        return mode == Mode.ALERT ? Lang.t("segnalato ", "flagged ")
                : Lang.t("avrebbe segnalato ", "would have flagged ");
    }

    /**
     * Rule counts grow in every mode, once per rule per player; notices and the watchlist apply
     * only in ALERT, and the watchlist only for FORTE findings when watch is on, staff exists, the
     * player lacks prisma.bypass and is neither watched nor dismissed.
     */
    private void act(Player player, Tracked t, List<SpoofRules.Finding> found) {
        for (SpoofRules.Finding f : found) {
            if (!t.fired.add(f.rule)) {
                continue;
            }
            t.findings.add(f);
            ruleCounts.merge(f.rule, 1, Integer::sum);
            if (mode != Mode.ALERT) {
                continue;
            }
            PlayerData data = plugin.getDataManager() == null ? null
                    : plugin.getDataManager().get(player.getUniqueId());
            if (data != null) {
                plugin.sendNotice(data, "Brand " + f.rule, f.text);
            }
            if (watch && f.strength == SpoofRules.Strength.FORTE
                    && plugin.getStaff() != null && !player.hasPermission("prisma.bypass")) {
                Watchlist wl = plugin.getStaff().getWatchlist();
                if (wl.isEnabled() && !wl.isWatched(player.getUniqueId())
                        && !wl.isDismissed(player.getUniqueId())) {
                    wl.add(player.getName(), "PrismaAC",
                            Lang.t("brand e canali: ", "brand and channels: ") + f.rule);
                }
            }
        }
    }

    /**
     * Ignored channels are dropped and the rest sorted, so the same set in any order gives one
     * key, e.g. "vanilla | a b"; keys over 400 characters are cut to 400 plus "...".
     */
    private void count(ChannelSession s, SpoofRules r) {
        String brand = s.getBrand() == null ? Lang.t("(nessun brand)", "(no brand)") : s.getBrand();
        TreeSet<String> sorted = new TreeSet<>(s.channels(r::ignored));
        String key = brand + " | " + (sorted.isEmpty() ? Lang.t("(nessun canale)", "(no channels)")
                : String.join(" ", sorted));
        if (key.length() > 400) {
            key = key.substring(0, 400) + "...";
        }
        // After 2000 distinct keys, new combinations are no longer counted, while existing ones
        // keep growing.
        if (combos.size() < 2000 || combos.containsKey(key)) {
            combos.merge(key, 1, Integer::sum);
        }
    }

    // --- consultazione -----------------------------------------------------------------------

    public List<String> statsLines() {
        // Gives a header, the join total, the 15 most frequent combinations in descending order,
        // and the rule counts in map order.
        List<String> out = new ArrayList<>();
        out.add(Lang.t("&7Brand e canali, modalita' &f", "&7Brand and channels, mode &f") + mode.name().toLowerCase(Locale.ROOT)
                + (mode == Mode.OBSERVE ? Lang.t(" &8(le regole contano, nessun avviso)", " &8(rules are counted, no alerts)") : "")
                + (proxy ? Lang.t(" &e(dietro un proxy)", " &e(behind a proxy)") : "")
                + Lang.t(" &8- dal ", " &8- since ") + (statsSince == null ? "?" : statsSince));
        List<Map.Entry<String, Integer>> list = new ArrayList<>(combos.entrySet());
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // Summing the combos gives the number of decided sessions counted since statsSince, minus
        // those lost to the 2000-key cap.
        int total = 0;
        for (Map.Entry<String, Integer> e : list) {
            total += e.getValue();
        }
        out.add(Lang.t("&7Ingressi: &f", "&7Joins: &f") + total + Lang.t(" &7combinazioni diverse: &f", " &7distinct combinations: &f") + list.size());
        for (int i = 0; i < Math.min(15, list.size()); i++) {
            out.add("&f" + list.get(i).getValue() + "x &7" + list.get(i).getKey());
        }
        if (ruleCounts.isEmpty()) {
            out.add(Lang.t("&7Regole: &fnessuna e' scattata", "&7Rules: &fnone triggered"));
        } else {
            StringBuilder sb = new StringBuilder(Lang.t("&7Regole", "&7Rules")
                    + (mode == Mode.ALERT ? "" : Lang.t(" (avrebbero segnalato)", " (would have flagged)")) + ": ");
            ruleCounts.forEach((k, v) -> sb.append("&f").append(k).append(" &7").append(v).append("  "));
            out.add(sb.toString().trim());
        }
        out.add(Lang.t("&8Dettaglio di un giocatore: /prisma canali <giocatore>; tutto in ", "&8Details for one player: /prisma channels <player>; everything in ") + "channels.log");
        return out;
    }

    /**
     * Needs a session; tracked may be missing for a player who has only sent pre-join packets, and
     * then no modcheck line is shown.
     */
    public List<String> playerLines(UUID uuid) {
        ChannelSession s = sessions.get(uuid);
        Tracked t = tracked.get(uuid);
        List<String> out = new ArrayList<>();
        if (s == null) {
            out.add(Lang.t("&7Nessun pacchetto custom registrato per questo giocatore.", "&7No custom packets recorded for this player."));
            return out;
        }
        out.addAll(infoLines(uuid));
        if (!s.getChanges().isEmpty()) {
            out.add(Lang.t("&7Cambi dopo l'ingresso: &f", "&7Changes after joining: &f") + String.join("; ", s.getChanges()));
        }
        out.add(Lang.t("&7Sequenza (formato del banco, src/banco/canali):", "&7Sequence (bench format, src/banco/canali):"));
        for (String line : s.getSequence()) {
            out.add("&8  " + line);
        }
        if (t != null && t.modcheck != null) {
            out.add("&8  # modcheck: " + t.modcheck);
        }
        return out;
    }

    /** Due righe: brand e canali, e il verdetto delle regole. */
    public List<String> infoLines(UUID uuid) {
        List<String> out = new ArrayList<>(2);
        ChannelSession s = sessions.get(uuid);
        if (s == null) {
            return out;
        }
        List<String> channels = s.channels(rules::ignored);
        String brand = s.getBrand();
        out.add("&7Brand: &f" + (brand == null ? Lang.t("nessuno", "none") : brand)
                + (s.getBrands().size() > 1 ? Lang.t(" &8(prima: ", " &8(earlier: ")
                        + String.join(", ", s.getBrands()) + ")" : "")
                + Lang.t(" &7canali: &f", " &7channels: &f") + channels.size()
                + (channels.isEmpty() ? "" : " &8(" + shorten(String.join(", ", channels), 200) + ")"));
        Tracked t = tracked.get(uuid);
        String verdict;
        if (!s.isDecided()) {
            // decideMs is shown in seconds as a double: 2000 prints as 2.0.
            verdict = Lang.t("&7in attesa (si decide ", "&7pending (decided ") + decideMs / 1000.0 + Lang.t(" s dopo l'ingresso)", " s after joining)");
        } else if (t == null || t.findings.isEmpty()) {
            verdict = Lang.t("&anessuna regola", "&ano rules");
        } else {
            List<String> parts = new ArrayList<>();
            for (SpoofRules.Finding f : t.findings) {
                parts.add(f.rule);
            }
            verdict = (mode == Mode.ALERT ? "&e" : Lang.t("&7avrebbe segnalato: &e", "&7would have flagged: &e")) + String.join(", ", parts);
        }
        out.add(Lang.t("&7Brand e canali: ", "&7Brand and channels: ") + verdict
                + (mode == Mode.OBSERVE ? Lang.t(" &8(modalita' observe)", " &8(observe mode)") : ""));
        return out;
    }

    /**
     * Counters are cleared at once and the empty state is saved off the main thread, with a new
     * since stamp.
     */
    public void resetStats() {
        combos.clear();
        ruleCounts.clear();
        statsSince = TIME.format(Instant.now());
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveStats);
    }

    // --- persistenza delle statistiche ------------------------------------------------------

    private void loadStats() {
        // Defaults to now, and is replaced when the file has a since or dal header.
        statsSince = TIME.format(Instant.now());
        if (!statsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(statsFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("# since ") || line.startsWith("# dal ")) {
                    // The space searched for from index 2 is the one after the keyword, so "# dal
                    // X" and "# since X" both give X.
                    statsSince = line.substring(line.indexOf(' ', 2) + 1).trim();
                    continue;
                }
                // The limit of 3 keeps the whole key in parts[2], even if it holds another tab.
                String[] parts = line.split("\t", 3);
                if (parts.length < 3) {
                    continue;
                }
                int n = Integer.parseInt(parts[0].trim());
                // The kind may be English or Italian; any other kind is loaded as a combination.
                Map<String, Integer> target = parts[1].equals("rule") || parts[1].equals("regola") ? ruleCounts : combos;
                target.put(parts[2], n);
            }
        } catch (IOException | RuntimeException broken) {
            plugin.getLogger().warning("[canali] " + statsFile.getName()
                    + Lang.t(" illeggibile: si riparte da zero", " unreadable: starting from zero"));
        }
    }

    /**
     * Called from asynchronous timers, after a reset and on disable; the maps are copied first,
     * then written with English headers and kinds that loadStats reads back.
     */
    private void saveStats() {
        List<String> lines = new ArrayList<>();
        lines.add("# since " + statsSince);
        lines.add("# joins<TAB>kind<TAB>brand | channels (written by PrismaAC, /prisma channels)");
        // The LinkedHashMap copy freezes the entries, so the main thread can keep merging while
        // lines are built.
        new LinkedHashMap<>(combos).forEach((k, v) -> lines.add(v + "\tcombo\t" + k));
        new LinkedHashMap<>(ruleCounts).forEach((k, v) -> lines.add(v + "\trule\t" + k));
        try {
            Files.createDirectories(statsFile.getParentFile().toPath());
            Files.write(statsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException broken) {
            plugin.getLogger().warning(Lang.t("[canali] non riesco a scrivere ", "[canali] cannot write ") + statsFile.getName() + ": " + broken);
        }
    }

    // --- channels.log --------------------------------------------------------------------------

    private void writeSession(Player player, ChannelSession s, SpoofRules.Context ctx,
                              List<SpoofRules.Finding> found) {
        // Skipped when logging is off; counts and actions in tick do not depend on it.
        if (!log) {
            return;
        }
        PlayerData data = plugin.getDataManager() == null ? null
                : plugin.getDataManager().get(player.getUniqueId());
        // -1 when player data is missing; printed as "?".
        int protocol = data == null ? -1 : data.getClientProtocol();
        List<String> lines = new ArrayList<>();
        lines.add("=== " + TIME.format(Instant.now()) + " " + player.getName()
                + " (" + player.getUniqueId() + ")" + Lang.t(" protocollo ", " protocol ") + (protocol < 0 ? "?" : protocol)
                + (ctx.bedrockUuid ? " bedrock" + (ctx.floodgate == null ? ""
                        : ctx.floodgate ? " (floodgate)" : Lang.t(" (NON floodgate)", " (NOT floodgate)")) : "")
                + (proxy ? " proxy" : ""));
        String brand = s.getBrand();
        // The brand phase is shown only when a brand exists; the rule list uses verb(), so it
        // reads the same way as the stats output for the current mode.
        lines.add("brand: " + (brand == null ? Lang.t("nessuno", "none") : brand + " (" + s.getBrandPhase() + ")")
                + Lang.t(" | canali registrati: ", " | registered channels: ") + s.getRegistered().size()
                + Lang.t(" | altri canali: ", " | other channels: ") + s.getOther().size()
                + Lang.t(" | regole: ", " | rules: ") + (found.isEmpty() ? Lang.t("nessuna", "none") : verb() + found));
        for (String line : s.getSequence()) {
            lines.add("  " + line);
        }
        append(lines);
    }

    /**
     * One timestamped line in the form "time name + text", used for the modcheck outcome and for
     * changes after joining.
     */
    private void writeLine(Player player, String text) {
        if (log) {
            append(Collections.singletonList(TIME.format(Instant.now())
                    + " " + player.getName() + " + " + text));
        }
    }

    /**
     * Each batch is written on its own asynchronous task, so the order of batches in the file is
     * not guaranteed; rotation keeps only one older file and overwrites any channels.log.1 already
     * there.
     */
    private void append(List<String> lines) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (logLock) {
                try {
                    Files.createDirectories(logFile.getParentFile().toPath());
                    if (logFile.isFile() && logFile.length() > LOG_MAX_BYTES) {
                        Files.move(logFile.toPath(),
                                new File(logFile.getParentFile(), "channels.log.1").toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.write(logFile.toPath(), lines, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException broken) {
                    plugin.getLogger().warning(Lang.t("[canali] non riesco a scrivere ", "[canali] cannot write ") + "channels.log: " + broken);
                }
            }
        });
    }

    /**
     * Cuts to max characters and adds "...", so the result can be max + 3 long.
     */
    private static String shorten(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
