/*
 * Bundles the staff-side anti-cheat services and ties them to the plugin's lifecycle. The
 * constructor builds each service and installs the audit trail as the shared StaffAudit instance.
 * enable() applies config through load(), starts the flag log, audit and stats, registers the
 * packet and Bukkit listeners, and schedules the repeating ticks that flush, sample and prune
 * them. Flags come in through onFlag and punishments through onPunish, while quits clear
 * per-player state. disable() stops the flag log, audit and replays.
 */
package dev.prisma.ac.staff;

import com.github.retrooper.packetevents.PacketEvents;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.listener.ExtraPacketListener;
import dev.prisma.ac.listener.MountSampler;
import dev.prisma.ac.listener.PacketLimiter;
import dev.prisma.ac.listener.ZoneService;
import dev.prisma.ac.log.DataFiles;
import dev.prisma.ac.log.FlagLog;
import dev.prisma.ac.log.FlagStats;
import dev.prisma.ac.log.ReplayService;
import dev.prisma.ac.log.StaffAudit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Owns the staff-help services: flag log, staff audit trail, flag stats, replays, zones and
 *  the packet limiter. load() applies their config settings; disable() shuts them down. */
public final class StaffTools implements Listener {

    private final PrismaPlugin plugin;
    private final FlagLog flagLog;
    private final StaffAudit audit;
    private final FlagStats stats;
    private final ReplayService replays;
    private final ZoneService zones;
    private final PacketLimiter limiter;

    // config-backed settings, replaced on load
    private volatile boolean consoleFlags;
    /**
     * Volatile so that threads reading these through the getters see the values last written by
     * load(); the defaults apply only until load() runs.
     */
    private volatile long groupWindowMs = 5000;
    private volatile boolean alertButtons = true;
    private volatile double warnPercent = 20.0;

    public StaffTools(PrismaPlugin plugin) {
        this.plugin = plugin;
        // Every file-backed service is rooted in the plugin's data folder.
        File dir = plugin.getDataFolder();
        this.flagLog = new FlagLog(dir, plugin.getLogger());
        this.audit = new StaffAudit(dir, plugin.getLogger());
        // audit notifications also go to the Discord "info" channel
        audit.setNotifier(line -> {
            // getStaff() is checked each time a line is sent rather than once, because the staff
            // object may not exist yet when the constructor runs.
            if (plugin.getStaff() != null) plugin.getStaff().getDiscord().info(line);
        });
        // Makes this audit reachable through StaffAudit.get(); disable() clears it again.
        StaffAudit.install(audit);
        this.stats = new FlagStats(DataFiles.pick(new File(dir, "flags"), "false-positives.log"));
        this.replays = new ReplayService(plugin, dir);
        this.zones = new ZoneService(plugin);
        this.limiter = new PacketLimiter(plugin);
    }

    public void enable() {
        // Config is applied before the services start, so they begin with the configured settings
        // rather than the defaults.
        load(plugin.getConfig());
        flagLog.start();
        audit.start();
        stats.load(System.currentTimeMillis());

        // The limiter is registered both as a packet listener here and as a Bukkit event listener
        // below.
        PacketEvents.getAPI().getEventManager().registerListener(limiter);
        PacketEvents.getAPI().getEventManager().registerListener(new ExtraPacketListener(plugin.getDataManager()));

        MountSampler mounts = new MountSampler(plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, mounts::tick, 20L, 2L); // 100ms
        Bukkit.getPluginManager().registerEvents(limiter, plugin);

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Delays and periods are in server ticks, 20 per second: zones tick every 0.5s and alert
        // groups flush every 0.5s. The flag log flushes every 2s, and replays and the limiter are
        // pruned every 60s.
        Bukkit.getScheduler().runTaskTimer(plugin, zones::tick, 20L, 10L);
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getStaff() != null) plugin.getStaff().getAlerts().flushGroups();
        }, 10L, 10L);
        Bukkit.getScheduler().runTaskTimer(plugin, flagLog::flushAsync, 40L, 40L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::sampleOnline, 20L, 400L);
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            replays.tick();
            limiter.prune();
        }, 1200L, 1200L);
    }

    /** Apply the config-backed services settings; called at enable(). */
    public void load(FileConfiguration cfg) {
        flagLog.configure(cfg.getBoolean("logs.enabled", true),
                cfg.getInt("logs.keepDays", 30), cfg.getInt("logs.maxLinesPerPlayer", 20000));
        consoleFlags = cfg.getBoolean("logs.console", false);
        audit.configure(cfg.getBoolean("audit.enabled", true), cfg.getInt("audit.keepDays", 365),
                cfg.getBoolean("audit.discord", true),
                cfg.getDouble("audit.apiLongSeconds", 60),
                cfg.getDouble("audit.apiSummaryMinutes", 10));
        // Negative values are clamped to 0, and seconds become milliseconds: 2.5 gives 2500, and
        // -3 gives 0, which is a zero-length window.
        groupWindowMs = (long) (Math.max(0, cfg.getDouble("alert-group-seconds", 5)) * 1000);
        alertButtons = cfg.getBoolean("alert-buttons", true);
        // Clamped to at least 1, so a configured 0 or 0.5 becomes 1.
        warnPercent = Math.max(1, cfg.getDouble("stats.warnPercent", 20.0));
        replays.load(cfg);
        zones.load(cfg);
    }

    public void disable() {
        flagLog.shutdown();
        audit.shutdown();
        // Clears the shared instance only if it is still this audit, so an audit installed later
        // by another instance is not removed.
        if (StaffAudit.get() == audit) StaffAudit.install(null);
        replays.shutdown();
    }

    /** Records a check flag in the flag log and the stats. */
    public void onFlag(PlayerData data, Check check, String detail) {
        Player player = Bukkit.getPlayer(data.getUuid());
        // An offline player is logged with "-" as the world.
        String world = player == null ? "-" : player.getWorld().getName();
        long now = System.currentTimeMillis();
        flagLog.record(data.getUuid(), data.getName(), new FlagLog.Entry(now, check.getName(),
                check.getCategory(), data.getTotalVl(), data.getTransactionPing(), world, detail));
        // The flag log entry and the stats use the same timestamp, now.
        stats.onFlag(check.getName(), check.getCategory(), data.getUuid(), detail, now);
        // This goes to the server console only when logs.console is set, in addition to the flag
        // log.
        if (consoleFlags) plugin.getLogger().info(
                "[flag] " + data.getName() + " -> " + check.getName() + " (" + detail + ")");
    }

    /** Every 20s: passes the online players to the stats and keeps the flag log's name cache
     *  fresh. */
    private void sampleOnline() {
        java.util.List<UUID> online = new java.util.ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.add(p.getUniqueId());
            flagLog.remember(p.getUniqueId(), p.getName());
        }
        // The name cache is refreshed on the same pass that builds the UUID list, so both use the
        // same snapshot of online players.
        stats.sampleOnline(online, System.currentTimeMillis());
    }

    /** Saves the player's replay and forgets their stats and alert state. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        PlayerData data = plugin.getDataManager().get(event.getPlayer().getUniqueId());
        // Without loaded player data there is nothing to save as a replay, but the stats and
        // alerts below are still forgotten.
        if (data != null) {
            replays.onQuit(data);
        }
        stats.forget(event.getPlayer().getUniqueId());
        if (plugin.getStaff() != null) plugin.getStaff().getAlerts().forget(event.getPlayer().getUniqueId());
    }

    /** Hook for punishments: passes them to the replay service, resolving the UUID by name
     *  when it is missing. */
    public void onPunish(UUID uuid, String name, String reason, String by, boolean ban) {
        // If the name is not in the flag log's cache, uuid stays null and is passed on as null.
        if (uuid == null) uuid = flagLog.uuidOf(name);
        replays.onPunish(uuid, name, reason, by, ban);
    }

    /** UUID for a flag-log lookup: online, then the flag log's name cache, then the
     *  punishments' name cache. */
    public UUID resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        // getPlayerExact matches only an exact online name; otherwise the lookup falls through to
        // the caches.
        if (online != null) return online.getUniqueId();
        UUID uuid = flagLog.uuidOf(name);
        // The punishments cache is consulted only when staff services exist, so the result can be
        // null when no source knows the name.
        if (uuid == null && plugin.getStaff() != null) {
            uuid = plugin.getStaff().getPunishments().knownUuid(name);
        }
        return uuid;
    }

    // ---- accessors ----

    public StaffAudit getAudit() { return audit; }
    public FlagLog getFlagLog() { return flagLog; }
    public FlagStats getStats() { return stats; }
    public ReplayService getReplays() { return replays; }
    public ZoneService getZones() { return zones; }
    public long getGroupWindowMs() { return groupWindowMs; }
    public boolean isAlertButtons() { return alertButtons; }
    public double getWarnPercent() { return warnPercent; }
}
