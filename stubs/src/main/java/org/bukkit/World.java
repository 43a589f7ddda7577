// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A flat world: stone below y=64 and air above, except where a block was changed; and the
 * entities in it. A chunk is loaded while a player of this world is within view distance of it,
 * or after loadChunk.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int GROUND = 64;

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, BlockData> changed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Set<Long> forcedChunks = ConcurrentHashMap.newKeySet();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final BlockData stone = Material.STONE.createBlockData();
    private final BlockData air = Material.AIR.createBlockData();
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean storm;
    private volatile Consumer<Chunk> refreshHandler;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // The UID here is fixed by the world's name, so two worlds with one name get the same UID;
        // Bukkit worlds keep their UID in the world's saved data.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isUltraWarm() { return environment == Environment.NETHER; }
    public boolean isRespawnAnchorWorks() { return environment == Environment.NETHER; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public int getViewDistance() { return Bukkit.getServer() == null ? 10 : Bukkit.getViewDistance(); }
    public WorldBorder getWorldBorder() { return border; }
    /**
     * Always 0.5, 64, 0.5 here, while Bukkit returns the spawn point stored for the world.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getGameRuleValue(GameRule<T> rule) {
        Object v = gameRules.get(rule);
        return v == null ? rule.defaultValue() : (T) v;
    }
    public synchronized <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    // ---- blocks

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private BlockData dataAt(int x, int y, int z) {
        BlockData d = changed.get(key(x, y, z));
        if (d != null) return d;
        return y >= getMinHeight() && y < GROUND ? stone : air;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }
    public BlockData getBlockData(int x, int y, int z) { return dataAt(x, y, z).clone(); }
    public Material getType(int x, int y, int z) { return dataAt(x, y, z).getMaterial(); }

    /** Outside the height range nothing changes. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        BlockData natural = y < GROUND ? stone : air;
        if (data.equals(natural)) changed.remove(key(x, y, z));
        else changed.put(key(x, y, z), data.clone());
    }
    public void setType(int x, int y, int z, Material type) { setBlockData(x, y, z, type.createBlockData()); }

    /** The top block of the column that counts for the height map (motion blocking: solid or fluid). */
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material m = getType(x, y, z);
            // Every height map other than WORLD_SURFACE counts as MOTION_BLOCKING here, unlike
            // Bukkit, where OCEAN_FLOOR and MOTION_BLOCKING_NO_LEAVES leave out fluids or leaves.
            boolean counts = map == HeightMap.WORLD_SURFACE ? !m.isAir()
                    : m.isSolid() || m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
            if (counts) return y;
        }
        return getMinHeight();
    }
    public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    /**
     * Whether a block's collision shape or a hard-bodied entity (boat, raft, minecart, shulker,
     * happy ghast) overlaps the box; touching faces do not.
     */
    public boolean hasCollisionsIn(BoundingBox box) {
        for (Entity e : entities) {
            String type = e.getType().name();
            boolean hard = type.contains("BOAT") || type.contains("RAFT") || type.contains("MINECART")
                    || type.equals("SHULKER") || type.equals("HAPPY_GHAST");
            if (hard && e.getBoundingBox().overlaps(box)) return true;
        }
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++) {
            for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                for (int y = (int) Math.floor(box.getMinY()) - 1; y <= (int) Math.floor(box.getMaxY()); y++) {
                    for (BoundingBox part : getBlockAt(x, y, z).getCollisionShape().getBoundingBoxes()) {
                        if (part.shift(x, y, z).overlaps(box)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first block the ray hits within maxDistance, walking the cells it crosses. Blocks are hit
     * by their collision boxes; with ignorePassableBlocks false, a block without collision (grass,
     * a torch ...) is hit as a whole cell. Fluids count as the mode says.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        if (direction.lengthSquared() == 0 || maxDistance <= 0) return null;
        Vector d = direction.clone().normalize();
        Vector from = start.toVector();
        double[] o = {from.getX(), from.getY(), from.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        int[] cell = {(int) Math.floor(o[0]), (int) Math.floor(o[1]), (int) Math.floor(o[2])};
        int[] step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            delta[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(v[i]);
            next[i] = v[i] > 0 ? (cell[i] + 1 - o[i]) / v[i] : v[i] < 0 ? (o[i] - cell[i]) / -v[i] : Double.POSITIVE_INFINITY;
        }
        double t = 0;
        while (t <= maxDistance) {
            RayTraceResult hit = hitIn(cell[0], cell[1], cell[2], from, d, maxDistance, fluids, ignorePassableBlocks);
            if (hit != null) return hit;
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
        }
        return null;
    }

    private RayTraceResult hitIn(int x, int y, int z, Vector from, Vector dir, double max,
                                 FluidCollisionMode fluids, boolean ignorePassable) {
        Block block = getBlockAt(x, y, z);
        BlockData data = block.getBlockData();
        Material m = data.getMaterial();
        List<BoundingBox> boxes = new ArrayList<>();
        if (m == Material.WATER || m == Material.LAVA) {
            boolean source = !(data instanceof Levelled l) || l.getLevel() == 0;
            if (fluids == FluidCollisionMode.ALWAYS || fluids == FluidCollisionMode.SOURCE_ONLY && source) {
                boxes.add(new BoundingBox(0, 0, 0, 1, 1, 1));
            }
        } else if (!m.isAir()) {
            boxes.addAll(block.getCollisionShape().getBoundingBoxes());
            if (boxes.isEmpty() && !ignorePassable) boxes.add(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        RayTraceResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BoundingBox b : boxes) {
            RayTraceResult r = b.shift(x, y, z).rayTrace(from, dir, max);
            if (r == null) continue;
            double dist = r.getHitPosition().distanceSquared(from);
            if (dist < bestDistance) {
                bestDistance = dist;
                best = new RayTraceResult(r.getHitPosition(), block);
            }
        }
        return best;
    }

    // ---- chunks

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }

    /** Keeps the chunk loaded with no player near. */
    public void loadChunk(int cx, int cz) { forcedChunks.add(chunkKey(cx, cz)); }
    public void unloadChunk(int cx, int cz) { forcedChunks.remove(chunkKey(cx, cz)); }

    public boolean isChunkLoaded(int cx, int cz) {
        if (forcedChunks.contains(chunkKey(cx, cz))) return true;
        int view = getViewDistance();
        for (Entity e : entities) {
            if (!(e instanceof Player)) continue;
            Location at = e.getLocation();
            if (Math.abs((at.getBlockX() >> 4) - cx) <= view && Math.abs((at.getBlockZ() >> 4) - cz) <= view) return true;
        }
        return false;
    }

    /** What the server does to send a chunk again to the players who see it. */
    public void setChunkRefreshHandler(Consumer<Chunk> handler) { this.refreshHandler = handler; }

    public boolean refreshChunk(int cx, int cz) {
        if (!isChunkLoaded(cx, cz)) return false;
        Consumer<Chunk> h = refreshHandler;
        if (h != null) h.accept(getChunkAt(cx, cz));
        return true;
    }

    // ---- entities

    /** The server adds entities it creates; Entity#remove takes them out. */
    public void addEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    /** Entities whose boxes overlap the box reaching x, y, z from the location. */
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z,
                at.getX() + x, at.getY() + y, at.getZ() + z), null);
    }
    public Collection<Entity> getNearbyEntities(BoundingBox box) { return getNearbyEntities(box, null); }
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    /** Creates the entity, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, boolean randomizeData, Consumer<? super T> function) {
        // randomizeData is ignored here, and no spawn event is fired, unlike Bukkit, where true
        // gives the entity its usual random setup (equipment, age and so on) and spawning fires a
        // spawn event.
        Location at = location.clone();
        at.setWorld(this);
        T entity = type.cast(EntityType.of(type).create(at));
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }
    public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, true, null); }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
