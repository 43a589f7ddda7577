// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player. Everything that reaches the player (chat, kick, an opened inventory) goes to
 * {@link #output} as one line "NAME: text".
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    /** Where lines for players go; the stand-in server sets it (default: standard output). */
    public static volatile Consumer<String> output = System.out::println;
    /** Called after a player was kicked (already offline); the stand-in server removes it. */
    public static volatile Consumer<Player> kickHook;

    private final PermissibleBase perms = new PermissibleBase(this, this::isOp);
    private final Spigot spigot = new Spigot();
    private final Map<UUID, Set<Plugin>> hiddenBy = new HashMap<>();
    private final Map<Long, BlockData> clientBlocks = new HashMap<>();
    private boolean online = true;
    private boolean op;
    private boolean flying, allowFlight, sneaking, sprinting, sleepingIgnored;
    /**
     * Stays 0 until setPing is called; Bukkit reports the latency measured on the connection.
     */
    private int ping;
    private int foodLevel = 20;
    private int viewDistance = 10;
    private String displayName;
    /**
     * Never assigned in this stub, so getPlayerWeather always gives null; Bukkit returns a
     * WeatherType once a player weather has been set.
     */
    private Object playerWeather;
    /**
     * A fixed loopback address until setAddress is called; Bukkit reports the connection's remote
     * address.
     */
    private InetSocketAddress address = new InetSocketAddress("127.0.0.1", 50000);
    /**
     * Each player starts with its own new Scoreboard; on Bukkit, every player starts on the
     * server's main scoreboard.
     */
    private Scoreboard scoreboard = new Scoreboard();

    /** A player called name with that UUID, online, standing at loc; the caller adds it to the world and server. */
    public Player(Location loc, String name, UUID uuid) { super(loc, name, uuid); }

    // --- output -------------------------------------------------------------------------------

    /** Sends one line to this player's client: printed as "NAME: text", colour codes stripped. */
    public void receive(String text) {
        for (String line : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "").split("\n", -1)) output.accept(getName() + ": " + line);
    }

    @Override public void sendMessage(String message) { receive(message); }

    public void kickPlayer(String reason) {
        if (!online) return;
        receive("[kick] " + (reason == null ? "" : reason));
        // Unlike Bukkit, no PlayerKickEvent or PlayerQuitEvent fires: the kick just prints its
        // line, marks the player offline and calls kickHook.
        online = false;
        Consumer<Player> hook = kickHook;
        if (hook != null) hook.accept(this);
    }

    /** The open inventory is shown as one line: title and each filled slot with name, amount and lore. */
    @Override protected void opened(InventoryView view) {
        StringBuilder sb = new StringBuilder("[inventory] ").append(view.getTitle()).append(" (").append(view.getTopInventory().getSize()).append(')');
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            sb.append(" | ").append(i).append(": ").append(meta != null && meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name());
            if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
            if (meta != null && meta.hasLore()) sb.append(" (").append(String.join(" / ", meta.getLore())).append(')');
        }
        receive(sb.toString());
    }

    public Spigot spigot() { return spigot; }

    /** The clickable chat text this player received, oldest first: {plain text, command it runs}. */
    public final java.util.List<String[]> chatClicks = new java.util.concurrent.CopyOnWriteArrayList<>();

    private void clickable(BaseComponent... components) {
        for (BaseComponent c : components) {
            net.md_5.bungee.api.chat.ClickEvent e = c.getClickEvent();
            if (e != null && e.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND) chatClicks.add(new String[]{c.toPlainText(), e.getValue()});
            if (c.getExtra() != null) clickable(c.getExtra().toArray(new BaseComponent[0]));
        }
        while (chatClicks.size() > 200) chatClicks.remove(0);
    }

    /** The Spigot side of the player: component chat. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            clickable(components);
            receive(BaseComponent.toLegacyText(components));
        }
        /** Chat and system lines as chat, the action bar marked as such. */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            clickable(components);
            String text = BaseComponent.toLegacyText(components);
            receive(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
        }
    }

    /** Title and subtitle on one line; the timings (ticks) are not shown. */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("[title] " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    // --- connection, permissions --------------------------------------------------------------

    @Override public boolean isOnline() { return online; }
    /** Online and alive. */
    @Override public boolean isValid() { return online && super.isValid(); }
    /** Marks the player gone (quit) or back. */
    public void setOnline(boolean online) { this.online = online; }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }
    public InetSocketAddress getAddress() { return address; }
    public void setAddress(InetSocketAddress address) { this.address = address; }

    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isPermissionSet(String name) { return perms.isPermissionSet(name); }
    @Override public boolean hasPermission(String name) { return perms.hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perms.addAttachment(plugin, name, value); }
    @Override public void removeAttachment(PermissionAttachment attachment) { perms.removeAttachment(attachment); }

    public String getDisplayName() { return displayName == null ? getName() : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    // --- movement state -----------------------------------------------------------------------

    /** Creative and spectator may fly; spectators always do, survival and adventure stop. */
    @Override public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent fires, so unlike on Bukkit, the change cannot be cancelled.
        super.setGameMode(mode);
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
    }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly");
        this.flying = flying;
    }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public void setSleepingIgnored(boolean ignored) { sleepingIgnored = ignored; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int chunks) { viewDistance = chunks; }
    /** Null while the player sees the world's own weather. */
    public Object getPlayerWeather() { return playerWeather; }

    /** Sneaking only counts off the ground-flight; gliding, riptide and swimming come first. */
    @Override public Pose getPose() {
        Pose living = super.getPose();
        if (living != Pose.STANDING) return living;
        return sneaking && !flying ? Pose.SNEAKING : Pose.STANDING;
    }
    /** 0.6 wide; 1.8 tall standing, 1.5 sneaking, 0.6 swimming/gliding/riptide, 0.2 dying; times the scale. */
    @Override public double getHeight() {
        double h = switch (getPose()) {
            case SNEAKING -> 1.5;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.6;
            case SLEEPING, DYING -> 0.2;
            default -> 1.8;
        };
        return h * getAttribute(org.bukkit.attribute.Attribute.SCALE).getValue();
    }
    @Override public double getEyeHeight() {
        double e = switch (getPose()) {
            case SNEAKING -> 1.27;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4;
            case SLEEPING, DYING -> 0.2;
            default -> 1.62;
        };
        return e * getAttribute(org.bukkit.attribute.Attribute.SCALE).getValue();
    }

    /** A plugin teleport: PlayerTeleportEvent first (when a server runs), which may cancel or redirect it. */
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (Bukkit.getServer() != null) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            to = event.getTo();
        }
        return super.teleport(to);
    }

    // --- what the client sees -----------------------------------------------------------------

    public boolean canSee(Entity entity) { return !hiddenBy.containsKey(entity.getUniqueId()); }
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity != this) hiddenBy.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>()).add(plugin);
    }
    /** Visible again once every plugin that hid it showed it. */
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hiddenBy.get(entity.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) hiddenBy.remove(entity.getUniqueId());
    }
    public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }

    /** Makes the client show data at loc (the world stays as it is). */
    public void sendBlockChange(Location loc, BlockData data) { sendBlock(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), data.clone()); }
    public void sendBlockChanges(Collection<BlockState> states) {
        for (BlockState s : states) sendBlock(s.getX(), s.getY(), s.getZ(), s.getBlockData());
    }
    /** Goes out as a block change packet, through PacketEvents' send listeners as on a server. */
    private void sendBlock(int x, int y, int z, BlockData data) {
        clientBlocks.put(key(x, y, z), data);
        var type = data.getMaterial().isAir() ? null : com.github.retrooper.packetevents.protocol.world.states.type.StateTypes.getByName(data.getMaterial().name());
        com.github.retrooper.packetevents.ServerHooks.send(this, new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange(
                new com.github.retrooper.packetevents.util.Vector3i(x, y, z), type == null ? 0 : type.createBlockState().getGlobalId()), false);
    }
    /** Resends a block entity; the client shows its block as it is. */
    public void sendBlockUpdate(Location loc, TileState state) { sendBlockChange(loc, state.getBlockData()); }
    /** What the client was last sent for that block by the methods above, or null if nothing. */
    public BlockData getClientBlock(int x, int y, int z) { return clientBlocks.get(key(x, y, z)); }

    /** Resends the inventory; there is no client here, the contents already are the truth. */
    public void updateInventory() {
    }
    /** Resends the command tree; nothing to do without a client. */
    public void updateCommands() {
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    @Override public String toString() { return "Player{" + getName() + "}"; }
}
