package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.DataFiles;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Staff watchlist ({@code /prisma watch}): a persistent set of players the staff wants to
 *  keep an eye on. Staff is told when a watched player joins, the player is recorded while
 *  online and gets an AURABOT test now and then during combat.
 *  Removing a player marks them as dismissed, so the automatic watch (alt accounts) does not
 *  put them back. Entries are stored in watchlist.yml. */
public final class Watchlist implements Listener {

    /** One watched player. */
    public record Entry(UUID uuid, String name, String by, String reason, long since) { }

    /**
     * Dates are printed in the server's default time zone.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final PrismaPlugin plugin;
    private final File file;
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    private final Set<UUID> dismissed = ConcurrentHashMap.newKeySet();
    // recordings STARTED by this service (never adopt a recording we did not start)
    private final Map<UUID, Long> ourRecordings = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBot = new HashMap<>();

    private boolean enabled = true;
    private boolean record = true;
    private boolean discord = true;
    /**
     * The defaults are 5 minutes between bot tests, 60 minutes per recording and 14 days of kept
     * traces.
     */
    private long botEveryMs = 5 * 60_000L;
    private long recordMaxMs = 60 * 60_000L;
    private long recordKeepMs = 14 * 86_400_000L;

    public Watchlist(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.file = DataFiles.pick(plugin.getDataFolder(), "watchlist.yml");
    }

    /** Apply config.yml settings. */
    public void load(FileConfiguration cfg) {
        enabled = cfg.getBoolean("watchlist.enabled", true);
        record = cfg.getBoolean("watchlist.record", true);
        discord = cfg.getBoolean("watchlist.discord", true);
        // 0 or less disables the periodic bot test (tick() checks for <= 0), e.g. 2.5 minutes
        // gives 150000 ms.
        botEveryMs = (long) (Math.max(0, cfg.getDouble("watchlist.botEveryMinutes", 5)) * 60_000);
        // At least one minute, so a recording is never closed at once.
        recordMaxMs = (long) (Math.max(1, cfg.getDouble("watchlist.recordMinutes", 60)) * 60_000);
        // At least one day, e.g. 14 days gives 1209600000 ms.
        recordKeepMs = (long) (Math.max(1, cfg.getDouble("watchlist.recordKeepDays", 14))
                * 24 * 3600 * 1000);
    }

    /** Read the data file; an unreadable file is logged and treated as empty. */
    public void loadFile() {
        // Cleared first, so a reload drops entries no longer in the file; a missing file leaves
        // both sets empty.
        entries.clear();
        dismissed.clear();
        if (!file.isFile()) return;
        YamlConfiguration yml;
        try {
            yml = DataYaml.load(file, DataFiles.Kind.WATCHED);
        } catch (Exception error) {
            plugin.getLogger().severe(Lang.t("Non riesco a leggere ", "Cannot read ") + file.getName()
                    + ": " + error.getMessage());
            // With an empty configuration the loops below add nothing.
            yml = new YamlConfiguration();
        }
        ConfigurationSection root = yml.getConfigurationSection("watched");
        if (root != null) {
            for (String key : root.getKeys(false)) {
                try {
                    // Keys that are not valid UUIDs throw here and are skipped.
                    UUID uuid = UUID.fromString(key);
                    ConfigurationSection s = root.getConfigurationSection(key);
                    if (s == null) continue;
                    entries.put(uuid, new Entry(uuid, s.getString("name", "?"),
                            s.getString("by", "?"), s.getString("reason", ""), s.getLong("since", 0)));
                } catch (IllegalArgumentException ignored) { }
            }
        }
        // Malformed dismissed ids are skipped one by one without dropping the rest.
        for (String id : yml.getStringList("dismissed")) {
            try { dismissed.add(UUID.fromString(id)); } catch (IllegalArgumentException ignored) { }
        }
    }

    private void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().setHeader(List.of(
                Lang.t("PrismaAC: lista sorvegliati (/prisma watch). Si puo' modificare a mano a server spento.",
                       "PrismaAC: watched players list (/prisma watch). It can be edited by hand while the server is off."),
                Lang.t("dismissed: tolti dallo staff, la sorveglianza automatica (account secondari) non li rimette.",
                       "dismissed: removed by staff, the automatic watch (alt accounts) does not add them back.")));
        for (Entry e : entries.values()) {
            String path = "watched." + e.uuid();
            yml.set(path + ".name", e.name());
            yml.set(path + ".by", e.by());
            yml.set(path + ".reason", e.reason());
            yml.set(path + ".since", e.since());
        }
        // Stored as strings so loadFile() can parse them back with UUID.fromString.
        List<String> out = new ArrayList<>();
        for (UUID u : dismissed) out.add(u.toString());
        yml.set("dismissed", out);
        try {
            // On failure only a warning is logged and the in-memory state is kept.
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning(file.getName() + Lang.t(" non salvato: ", " not saved: ")
                    + e.getMessage());
        }
    }

    /** enable(): load the file, register the events, start timers and resume recordings for
     *  the watched players already online. */
    public void enable() {
        loadFile();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First tick after 200 ticks (10 s at 20 TPS), then every second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 200L, 20L);
        // This uses recordKeepMs, so load(cfg) must run before enable().
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::deleteOldRecordings);
        // Players already online are picked up here, since no join event will fire for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isWatched(p.getUniqueId())) startWatching(p);
        }
    }

    // ===== queries =====

    public boolean isEnabled() { return enabled; }
    /**
     * When the watchlist is disabled, nobody counts as watched, but the entries are kept.
     */
    public boolean isWatched(UUID uuid) { return uuid != null && enabled && entries.containsKey(uuid); }
    public boolean isDismissed(UUID uuid) { return uuid != null && dismissed.contains(uuid); }
    public Entry entry(UUID uuid) { return uuid == null ? null : entries.get(uuid); }

    public Collection<Entry> list() {
        List<Entry> out = new ArrayList<>(entries.values());
        // Newest entries come first.
        out.sort((a, b) -> Long.compare(b.since(), a.since()));
        return out;
    }

    // ===== add / remove =====

    /** Null on success, otherwise a ready-to-send error line. The name must be resolvable to
     *  a UUID (online or in a known name cache). */
    public String add(String name, String by, String reason) {
        UUID uuid = resolve(name);
        if (uuid == null) {
            return Lang.t("Giocatore sconosciuto: ", "Unknown player: ") + name
                    + Lang.t(" (deve essere entrato di recente).", " (they must have joined recently).");
        }
        Player online = Bukkit.getPlayer(uuid);
        // The online name is preferred so the stored name has the player's own spelling.
        String real = online != null ? online.getName() : name;
        boolean already = entries.containsKey(uuid);
        // Re-adding replaces the entry, resetting who added the player, the reason and the date.
        entries.put(uuid, new Entry(uuid, real, by, reason == null ? "" : reason,
                System.currentTimeMillis()));
        dismissed.remove(uuid); // on the list again → not dismissed anymore
        save();
        // Recording only starts for a new entry; re-adding someone already watched does not
        // restart it.
        if (!already && online != null && enabled) startWatching(online);
        return null;
    }

    /** Removes from the watchlist AND dismisses the player (so the automatic alt-watch does
     *  not put them straight back). Returns the removed entry, or null. */
    public Entry remove(String name) {
        UUID uuid = resolve(name);
        Entry removed = uuid == null ? null : entries.remove(uuid);
        // This covers a name that resolves to another UUID or to none, matching the stored name
        // case-insensitively.
        if (removed == null) { // fall back to the stored name
            for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
                Entry e = it.next();
                // Only the first match is removed.
                if (e.name().equalsIgnoreCase(name)) { removed = entries.remove(e.uuid()); break; }
            }
        }
        if (removed != null) {
            dismissed.add(removed.uuid());
            save();
            // Removal closes the recording without telling staff where the trace went.
            stopRecording(removed.uuid(), false);
            lastBot.remove(removed.uuid());
        }
        return removed;
    }

    /** Forgets that this service started a recording for the player. */
    public void forgetRecording(UUID uuid) {
        ourRecordings.remove(uuid);
    }

    /** UUID for a watchlist name: online, then Bukkit's offline cache, then the watchlist
     *  itself, then the punishments and alt-account name caches. */
    public UUID uuidOf(String name) {
        return resolve(name);
    }

    private UUID resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        try { // the server's own offline cache, looked up by name since not every server has it
            // Called through reflection because the method may not exist on this server; any
            // failure falls through to the next source.
            Object cached = Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class)
                    .invoke(null, name);
            if (cached instanceof OfflinePlayer p) return p.getUniqueId();
        } catch (Throwable ignored) { }
        for (Entry e : entries.values()) {
            if (e.name().equalsIgnoreCase(name)) return e.uuid();
        }
        if (plugin.getStaff() != null) {
            UUID known = plugin.getStaff().getPunishments().knownUuid(name);
            if (known != null) return known;
            // This is the last source and may return null.
            return plugin.getStaff().getAlts().uuidOf(name);
        }
        return null;
    }

    // ===== join notification =====

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Entry e = entries.get(player.getUniqueId());
        if (!enabled || e == null) return;
        // The entry keeps its adder, reason and date and only takes the new name.
        if (!e.name().equals(player.getName())) { // renamed: keep the entry current
            entries.put(e.uuid(), new Entry(e.uuid(), player.getName(), e.by(), e.reason(), e.since()));
            save();
        }
        // announce and start recording one tick later
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during that tick.
            if (player.isOnline()) {
                announce(player, e);
                startWatching(player);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Staff are told about the trace only if the player is still on the list.
        stopRecording(event.getPlayer().getUniqueId(), entries.containsKey(event.getPlayer().getUniqueId()));
        lastBot.remove(event.getPlayer().getUniqueId());
    }

    private void announce(Player player, Entry e) {
        String reason = e.reason().isBlank() ? "" : " &7(" + e.reason() + "&7)";
        String line = "&6[S] &e" + player.getName()
                + Lang.t(" &7e' entrato: e' nella lista sorvegliati", " &7joined: they are on the watchlist")
                + reason + Lang.t(" &8da ", " &8by ") + e.by() + ", "
                + DATE.format(Instant.ofEpochMilli(e.since()));
        if (plugin.getStaff() != null) {
            plugin.getStaff().getAlerts().report(null, true, line);
            if (discord) {
                plugin.getStaff().getDiscord().info(Lang.t("[Sorvegliato] ", "[Watched] ") + player.getName()
                        + Lang.t(" e' entrato", " joined")
                        + (e.reason().isBlank() ? "" : " (" + e.reason() + ")"));
            }
        }
    }

    // ===== recordings =====

    private void startWatching(Player player) {
        if (!enabled || !record || plugin.getRecorder() == null) return;
        PlayerData data = plugin.getDataManager().get(player.getUniqueId());
        // A recording started elsewhere is never taken over, and is not tracked in ourRecordings.
        if (data == null || plugin.getRecorder().isRecording(player.getUniqueId())) return;
        plugin.getRecorder().start(data, "watched");
        ourRecordings.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /** Stop OUR recording for the player and, when tell is set, tell staff where the trace
     *  went. */
    private void stopRecording(UUID uuid, boolean tell) {
        // Only recordings tracked in ourRecordings are stopped.
        if (ourRecordings.remove(uuid) == null || plugin.getRecorder() == null) return;
        File saved = plugin.getRecorder().stop(uuid);
        if (!tell || saved == null || plugin.getStaff() == null) return;
        Entry e = entries.get(uuid);
        plugin.getStaff().getAlerts().report(null, true, "&6[S] &e"
                + (e == null ? uuid : e.name()) + Lang.t(" &7traccia salvata in &frecords/", " &7trace saved in &frecords/")
                + saved.getName());
    }

    // ===== periodic =====

    /** Every second: close recordings that reached the max length and let online watched
     *  players run an AURABOT during combat, at most one per botEveryMs each. */
    private void tick() {
        long now = System.currentTimeMillis();
        // A copy is iterated because stopRecording removes entries from ourRecordings.
        for (Map.Entry<UUID, Long> r : new ArrayList<>(ourRecordings.entrySet())) {
            // This runs before the enabled check, so over-long recordings are closed even while
            // the watchlist is disabled.
            if (now - r.getValue() > recordMaxMs) stopRecording(r.getKey(), true);
        }
        if (!enabled || botEveryMs <= 0 || entries.isEmpty() || plugin.getStaff() == null) return;
        if (!plugin.getSettings().isCheckEnabled("aurabot") || plugin.getSettings().isSilent()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!entries.containsKey(player.getUniqueId())) continue;
            PlayerData data = plugin.getDataManager().get(player.getUniqueId());
            // Only players in combat within the last 5 s are tested.
            if (data == null || !data.isInCombat(5_000)) continue;
            Long last = lastBot.get(player.getUniqueId());
            // The rate limit is per player; the first run happens as soon as the player is in
            // combat.
            if (last != null && now - last < botEveryMs) continue;
            String refusal = plugin.getStaff().getTests().start(
                    "bot", player, null, true);
            // only count a started run; a refused one retries after ~30s
            lastBot.put(player.getUniqueId(), refusal == null ? now : now - botEveryMs + 30_000);
        }
    }

    /** Delete watchlist recordings older than recordKeepDays; runs on enable. */
    private void deleteOldRecordings() {
        File dir = new File(plugin.getDataFolder(), "records");
        // Only watched-player traces (either file prefix, .csv only) are considered, and other
        // recordings are left alone.
        File[] files = dir.listFiles((d, n) -> (n.startsWith("watched_") || n.startsWith("sorvegliato_"))
                && n.endsWith(".csv"));
        // listFiles returns null when the folder is missing or unreadable.
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - recordKeepMs;
        int deleted = 0;
        for (File f : files) {
            // Only successful deletions are counted.
            if (f.lastModified() < cutoff && f.delete()) deleted++;
        }
        if (deleted > 0) {
            plugin.getLogger().info(Lang.t("Cancellate ", "Deleted ") + deleted
                    + Lang.t(" tracce di sorvegliati piu' vecchie di ", " watched-player traces older than ")
                    + (recordKeepMs / 86_400_000L) + Lang.t(" giorni.", " days."));
        }
    }

    // ===== display helpers =====

    /** Watchlist status text for a player (reason, who added them and when), or null if not
     *  watched. */
    public String describe(UUID uuid) {
        Entry e = entry(uuid);
        if (e == null) return null;
        return Lang.t("&6si' &7", "&6yes &7") + (e.reason().isBlank() ? "" : "(" + e.reason() + ") ")
                + Lang.t("&8da ", "&8by ") + e.by() + ", " + DATE.format(Instant.ofEpochMilli(e.since()));
    }

    /** Lines for the watchlist listing: bullets colored by online status. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Entry e : list()) {
            boolean online = Bukkit.getPlayer(e.uuid()) != null;
            out.add((online ? "&a● " : "&8● ") + "&f" + e.name()
                    + (e.reason().isBlank() ? "" : " &7- " + e.reason())
                    + " &8(" + e.by() + ", " + DATE.format(Instant.ofEpochMilli(e.since())) + ")");
        }
        return out;
    }
}
