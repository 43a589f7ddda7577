/*
 * Binds the generic anti-xray core to a Bukkit server: the overridden hooks give the core world,
 * chunk, block and player lookups, and the event handlers feed it player movements and block
 * changes. Players are tracked by UUID, world name and an environment code on join, world change
 * and respawn, and dropped on quit. Breaks, explosions, burning, falling blocks and pistons are
 * turned into coordinate lists for the core's changed. The floor methods work out a per-player
 * floor from position, game mode and permission and hand it to the core to apply.
 */
package dev.prisma.ac.esp;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.compat.BukkitConfigView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class AntiXrayService extends AntiXrayCore<World> implements Listener {

    private final PrismaPlugin plugin;

    public AntiXrayService(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        // Wraps the Bukkit config so the core reads it through its own view.
        load(new BukkitConfigView(config));
    }

    @Override
    protected boolean occluding(String name) {
        // Names that Bukkit resolves to a block use its occlusion flag; anything else falls back
        // to the heuristics table.
        Material m = Material.matchMaterial(name);
        return m != null && m.isBlock() ? m.isOccluding() : BlockTable.Heuristics.occluding(name);
    }

    @Override
    protected String worldName(World world) {
        return world.getName();
    }

    @Override
    protected boolean chunkLoaded(World world, int cx, int cz) {
        return world.isChunkLoaded(cx, cz);
    }

    @Override
    protected String blockName(World world, int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType().name();
    }

    @Override
    protected List<Object[]> playersIn(World world) {
        // Each entry is {UUID, block x, block z}, the layout the core reads.
        List<Object[]> out = new ArrayList<>();
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            out.add(new Object[] { player.getUniqueId(), loc.getBlockX(), loc.getBlockZ() });
        }
        return out;
    }

    @Override
    protected int viewDistance() {
        return org.bukkit.Bukkit.getViewDistance();
    }

    @Override
    protected void sendReal(World world, UUID uuid, List<int[]> blocks) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        List<org.bukkit.block.BlockState> states = new ArrayList<>(blocks.size());
        List<org.bukkit.block.TileState> tiles = new ArrayList<>();
        for (int[] b : blocks) {
            org.bukkit.block.BlockState state = world.getBlockAt(b[0], b[1], b[2]).getState();
            states.add(state);
            if (b[3] != 0 && state instanceof org.bukkit.block.TileState tile) tiles.add(tile);
        }
        // All block changes go out in one batch before any tile update.
        player.sendBlockChanges(states);
        // tile entity data is sent separately after the block changes
        for (org.bukkit.block.TileState tile : tiles) player.sendBlockUpdate(tile.getLocation(), tile);
    }

    @Override
    protected void resendChunk(World world, int cx, int cz) {
        // Resends the whole chunk to clients.
        world.refreshChunk(cx, cz);
    }

    @Override
    protected World worldOf(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? null : player.getWorld();
    }

    @Override
    protected int[] blockOf(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? null : new int[] { player.getLocation().getBlockX(), player.getLocation().getBlockZ() };
    }

    @Override
    protected boolean mainThread() {
        return Bukkit.isPrimaryThread();
    }

    // 0 = overworld, 1 = nether, 2 = end
    private static int env(World w) {
        // Any environment other than nether or end counts as overworld.
        return switch (w.getEnvironment()) {
            case NETHER -> 1;
            case THE_END -> 2;
            default -> 0;
        };
    }

    private void track(Player player) {
        World w = player.getWorld();
        track(player.getUniqueId(), w.getName(), env(w));
    }

    /**
     * LOWEST runs this before higher-priority join listeners; the other handlers use MONITOR and
     * run after the rest.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        track(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        track(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // The world is taken from the respawn location, and the event is skipped when that
        // location has no world.
        World w = event.getRespawnLocation().getWorld();
        if (w != null) track(event.getPlayer().getUniqueId(), w.getName(), env(w));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        quit(event.getPlayer().getUniqueId());
    }

    /**
     * Registers every currently online player, for players whose join event has already passed.
     */
    public void trackOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) track(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        worldUnloaded(event.getWorld().getName());
    }

    /**
     * Cancelled placements are ignored, as in all the block handlers here with ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block b = event.getBlockPlaced();
        placed(b.getWorld().getName(), b.getX(), b.getY(), b.getZ(), b.getType().name());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        chunkUnloaded(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        changed(event.getBlock().getWorld(), List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        changed(event.getBlock().getWorld(), event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        changed(event.getLocation().getWorld(), event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        changed(event.getBlock().getWorld(), List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFall(EntityChangeBlockEvent event) {
        changed(event.getBlock().getWorld(), List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Collects the moved blocks, each block's neighbour in the piston direction, and the block
        // beside the piston in that direction; overlapping positions are passed on as is.
        List<Block> all = new ArrayList<>(event.getBlocks());
        for (Block b : event.getBlocks()) all.add(b.getRelative(event.getDirection()));
        all.add(event.getBlock().getRelative(event.getDirection()));
        changed(event.getBlock().getWorld(), all);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same collection as for extension, using the retract event's direction.
        List<Block> all = new ArrayList<>(event.getBlocks());
        for (Block b : event.getBlocks()) all.add(b.getRelative(event.getDirection()));
        all.add(event.getBlock().getRelative(event.getDirection()));
        changed(event.getBlock().getWorld(), all);
    }

    private void changed(World world, Collection<Block> blocks) {
        // Positions are plain {x, y, z} triples, without the flag sendReal reads.
        List<int[]> positions = new ArrayList<>(blocks.size());
        for (Block b : blocks) positions.add(new int[] { b.getX(), b.getY(), b.getZ() });
        // super selects the core's overload instead of recursing into this method.
        super.changed(world, positions);
    }

    private int computeFloor(Player player, Location at, double extra) {
        World world = at.getWorld();
        // Integer.MIN_VALUE when the location has no world; spectators and holders of the bypass
        // permission pass seesAll, and only the NORMAL environment is passed as the overworld
        // flag.
        if (world == null) return Integer.MIN_VALUE;
        boolean seesAll = player.getGameMode() == GameMode.SPECTATOR || player.hasPermission("prisma.xray.bypass");
        return computeFloor(world.getName(), world.getEnvironment() == World.Environment.NORMAL,
                world.getMinHeight(), at.getY(), seesAll, extra);
    }

    public void updateFloor(Player player, double extra) {
        // No-op while the core is inactive; uses the player's current location and block x and z.
        if (!isActive()) return;
        Location at = player.getLocation();
        applyFloor(player.getUniqueId(), player.getWorld(), computeFloor(player, at, extra), at.getBlockX(),
                at.getBlockZ());
    }

    public void updateFloor(Player player) {
        updateFloor(player, 0.0);
    }

    public int setFloorSilently(Player player, Location at) {
        // Computes the floor at the given location rather than the current one, with no extra, and
        // returns the core's result.
        return applyFloorSilently(player.getUniqueId(), computeFloor(player, at, 0.0));
    }

    public int getFloor(Player player) {
        return getFloor(player.getUniqueId());
    }

    public void refreshNear(Player player, Location center) {
        // Passes the centre's block x and z to the core's UUID-based overload.
        refreshNear(player.getUniqueId(), center.getWorld(), center.getBlockX(), center.getBlockZ());
    }

}
