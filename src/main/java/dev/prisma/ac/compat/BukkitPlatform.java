/*
 * Binds the anticheat's platform-neutral services to a running Bukkit or Paper server by
 * forwarding to the owning plugin and the Bukkit API. Players and worlds are looked up by UUID on
 * each call and wrapped in fresh handles, or null when the player is offline. A flag passes host
 * policy (vanish, then a cancellable API event) before the shared code acts on it. The proxy
 * verdict and the server tick rate are cached in volatile fields, and the static loadSettings
 * feeds the config into Settings and the Floodgate bridge.
 */
package dev.prisma.ac.compat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.Settings;
import dev.prisma.ac.api.PrismaFlagEvent;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.combat.AuraBotCheck;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.ml.AimModel;
import dev.prisma.ac.platform.BlockWorld;
import dev.prisma.ac.platform.ConfigView;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.record.RecorderService;
import dev.prisma.ac.staff.test.AuraBot;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ServerTickManager;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The Bukkit/Paper implementation of {@link Platform}. */
public final class BukkitPlatform extends Platform {

    /**
     * Every service is fetched through the plugin when it is asked for, not copied at
     * construction, so a reloaded config or replaced service is seen.
     */
    private final PrismaPlugin plugin;

    public BukkitPlatform(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    // --- server services -----------------------------------------------------------------

    @Override public Logger logger() { return plugin.getLogger(); }
    @Override public File dataFolder() { return plugin.getDataFolder(); }
    @Override public boolean isRunning() { return plugin.isEnabled(); }
    @Override public Settings settings() { return plugin.getSettings(); }
    /**
     * Wraps the plugin's current config in a new view on every call.
     */
    @Override public ConfigView config() { return new BukkitConfigView(plugin.getConfig()); }
    @Override public String name() { return "bukkit"; }
    /**
     * A task submitted while the plugin is disabled is dropped without being scheduled.
     */
    @Override public void runSync(Runnable task) {
        if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, task);
    }
    @Override public void runAsync(Runnable task) {
        if (plugin.isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    // --- the game -------------------------------------------------------------------------

    @Override public PlayerHandle player(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p == null ? null : new BukkitPlayerHandle(p);
    }
    @Override public BlockWorld world(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        // The world is the player's current one at call time; a view kept after the player changes
        // world still points at the old world.
        return p == null ? null : new BukkitBlockWorld(p.getWorld());
    }

    // --- the bus: host policy in front of the shared API -----------------------------------

    @Override public boolean allowFlag(PlayerData data, Check check, String info, boolean punishable) {
        // Host policy first: vanished players are never flagged.
        if (plugin.getVanish() != null && plugin.getVanish().isVanished(data.getUuid())) return false;
        // With no listeners no event object is built, which keeps flagging cheap.
        if (!PrismaFlagEvent.hasListeners()) return true;
        PrismaFlagEvent event = new PrismaFlagEvent(
            Bukkit.getPlayer(data.getUuid()), data.getUuid(), data.getName(),
            check.getName(), check.getCategory(), info, data.getTotalVl(), punishable);
        plugin.getServer().getPluginManager().callEvent(event);
        // A listener that cancels the event suppresses the flag.
        return !event.isCancelled();
    }
    @Override public void handleViolation(PlayerData data, Check check, String info) {
        plugin.handleViolation(data, check, info);
    }
    @Override public void sendDebug(PlayerData data, String message) {
        plugin.sendDebug(data, message);
    }

    // --- services with Bukkit implementations ------------------------------------------------

    @Override public RecorderService recorder() { return plugin.getRecorder(); }
    @Override public AimModel aimModel() { return plugin.getModel(); }
    @Override public AuraBotCheck.Bot testBot(UUID player) { return AuraBot.of(player); }
    @Override public boolean onUpdateSign(PacketReceiveEvent event, PlayerData data) {
        return plugin.getModCheck() != null && plugin.getModCheck().onUpdateSign(event, data);
    }

    @Override public boolean behindProxy() {
        // The volatile field is read once into a local, where null means not yet probed; two
        // threads making the first call together can each run the probe.
        Boolean cached = proxy;
        if (cached == null) {
            cached = BukkitProxy.behindProxy();
            proxy = cached;
        }
        return cached;
    }
    /**
     * Lazily filled proxy verdict, null until the first behindProxy call.
     */
    private volatile Boolean proxy;

    /** Pollable tick rate (250 ms cache), frozen/stepping/sprinting reported as -1.
     *  Detected once: a server without the API answers 20.0 forever after the first miss. */
    private volatile boolean tickApi = true;
    /**
     * The last reported rate, returned unchanged within 250 ms of tickRateAt.
     */
    private volatile double tickRate = 20.0;
    private volatile long tickRateAt;
    @Override public double tickRate() {
        if (!tickApi) return 20.0;
        long now = System.nanoTime();
        // Calls 100 ms and 300 ms after a refresh return the cached value and re-query the server,
        // respectively.
        if (now - tickRateAt < 250_000_000L) return tickRate;
        try {
            ServerTickManager ticks = Bukkit.getServerTickManager();
            // A frozen, stepping or sprinting server reports -1 instead of a rate, so callers can
            // tell an irregular tick from a slow one.
            tickRate = (ticks.isFrozen() || ticks.isStepping() || ticks.isSprinting())
                ? -1.0 : ticks.getTickRate();
        } catch (Throwable missing) {
            // Any failure, such as the tick-manager API being absent, turns the query off for the
            // rest of the process.
            tickApi = false;
            tickRate = 20.0;
        }
        // Stamped after a failure too, although tickApi already short-circuits later calls.
        tickRateAt = now;
        return tickRate;
    }

    /** Push the plugin config into the settings tree and set up the Floodgate bridge. */
    public static void loadSettings(Settings settings, FileConfiguration config) {
        settings.load(new BukkitConfigView(config));
        // The locator looks Floodgate up each time it runs, so it returns a class loader only
        // while that plugin is installed and enabled, and null otherwise.
        Floodgate.locator = () -> {
            Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
            return floodgate != null && floodgate.isEnabled() ? floodgate.getClass().getClassLoader() : null;
        };
        // Probes the proxy configuration afresh, because this static method cannot use the
        // instance cache.
        Floodgate.load(new BukkitConfigView(config), BukkitProxy.behindProxy());
    }
}
