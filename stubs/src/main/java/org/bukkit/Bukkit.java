// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The one server, and static shortcuts to it. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Set once by the stand-in server at start (again only after a null, for tests). */
    public static void setServer(Server s) {
        // Passing null clears the server so a later call can set it again, while Bukkit's
        // setServer throws once any server is set, whatever is passed.
        if (server != null && s != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = s;
    }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static int getViewDistance() { return server.getViewDistance(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return server.getBanList(type); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static <T> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) { return server.getTag(registry, key, type); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static ServerTickManager getServerTickManager() { return server.getServerTickManager(); }
    public static Server.Spigot spigot() { return server.spigot(); }
}
