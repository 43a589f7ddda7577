// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: worlds, online players, the players it has seen, plugins, scheduler, commands, bans.
 * The stand-in server creates it, adds worlds and players as they come and go, and ticks it.
 */
public class Server {
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BanList<?> nameBans = new BanList<>(this);
    private final ServerTickManager tickManager = new ServerTickManager();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Spigot spigot = new Spigot();
    private volatile int viewDistance = 10;

    // ---- worlds

    public void addWorld(World world) { worlds.put(world.getName(), world); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID uid) {
        for (World w : getWorlds()) if (w.getUID().equals(uid)) return w;
        return null;
    }
    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int chunks) { viewDistance = chunks; }

    public Entity getEntity(UUID uuid) {
        for (World w : getWorlds()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }

    // ---- players

    /** A player joined: online, and remembered by name from now on. */
    public void addPlayer(Player player) {
        seen.put(player.getUniqueId(), player.getName());
        if (!online.contains(player)) online.add(player);
    }
    public void removePlayer(Player player) { online.remove(player); }

    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online)); }

    public Player getPlayer(UUID uuid) {
        for (Player p : online) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online player whose name starts with it most closely. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                best = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return best;
    }

    /** A player by UUID, online or not; the name is null for one never seen. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = getPlayer(uuid);
        return p != null ? p : new Known(uuid, seen.get(uuid));
    }

    /** A player seen before with this name (any case), else null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> e : seen.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return new Known(e.getKey(), e.getValue());
        }
        return null;
    }

    private final class Known implements OfflinePlayer {
        private final UUID uuid;
        private final String name;

        Known(UUID uuid, String name) { this.uuid = uuid; this.name = name; }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public boolean isOnline() { return getPlayer(uuid) != null; }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(uuid); }
        @Override public int hashCode() { return uuid.hashCode(); }
    }

    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        // Only name bans exist here, and asking for IP bans throws, while Bukkit's server also
        // returns an IP ban list.
        if (type != BanList.Type.NAME) throw new IllegalArgumentException("Only name bans here");
        return (T) nameBans;
    }

    // ---- plugins, tasks, commands

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public SimpleCommandMap getCommandMap() { return commandMap; }
    public ServerTickManager getServerTickManager() { return tickManager; }
    public UnsafeValues getUnsafe() { return unsafe; }

    /** Sends the command tree again to every online player. */
    public void syncCommands() {
        for (Player p : online) p.updateCommands();
    }

    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand c ? c : null;
    }

    /** Runs the command line (no slash); an unknown command is told to the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventory(holder, size, title);
    }

    /** The block tags by key ("blocks" registry); other registries have no tags here. */
    @SuppressWarnings("unchecked")
    public <T> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) {
        // Only the "blocks" registry with Material has tags here, so every other registry gives
        // null, while Bukkit also serves registries such as "items" and "fluids".
        if (!registry.equals("blocks") || type != Material.class) return null;
        for (Tag<?> t : Tag.BLOCK_TAGS) if (t.getKey().equals(key)) return (Tag<T>) t;
        return null;
    }

    public Spigot spigot() { return spigot; }

    /** spigot.yml and Paper's global config, read from the server folder when present. */
    public static class Spigot {
        private final YamlConfiguration spigotConfig = read(new File("spigot.yml"));
        private final YamlConfiguration paperConfig = read(new File("config", "paper-global.yml"));

        private static YamlConfiguration read(File file) {
            return file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        }

        public YamlConfiguration getSpigotConfig() { return spigotConfig; }
        public YamlConfiguration getPaperConfig() { return paperConfig; }
    }
}
