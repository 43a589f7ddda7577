/*
 * Maps a world position to a cached CellInfo for the physics model. cell() returns fixed cells for
 * out-of-range heights, unloaded chunks and air, and otherwise looks the block up in static caches
 * shared by every instance, filling misses through compute(). compute() flattens collision boxes
 * into six doubles per box and passes block properties to the CellInfo factories. For doors,
 * trapdoors and gates, linkToggle() also caches the opposite open state and links the two cells.
 * paperShapes is cleared on the first missing-method error, after which shapes come from the block
 * in the world.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.platform.Platform;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.BubbleColumn;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Scaffolding;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.util.BoundingBox;

/**
 * Live world blocks mapped onto {@link CellInfo}s. Cells are cached per material for
 * single-state blocks and per block data otherwise, so shapes are not rebuilt on every read.
 */
public final class BukkitBlocks implements BlockSource {

    /**
     * Once false, linkToggle() stops linking, because the fallback shape read returns the block in
     * the world, not the flipped state.
     */
    private static volatile boolean paperShapes = true;
    private static final Map<Material, CellInfo> SIMPLE = new ConcurrentHashMap<>();
    /**
     * Per material: true when its default block data has no bracketed properties, i.e. one state.
     */
    private static final Map<Material, Boolean> SINGLE_STATE = new ConcurrentHashMap<>();
    private static final Map<BlockData, CellInfo> STATES = new ConcurrentHashMap<>();

    private final World world;

    public BukkitBlocks(World world) {
        this.world = world;
    }

    @Override
    public CellInfo cell(int x, int y, int z) {
        // Heights outside the build range count as air; x >> 4 gives the chunk coordinate, e.g. x
        // = -1 lies in chunk -1.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return CellInfo.AIR;
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return CellInfo.UNLOADED;
        Material type = world.getType(x, y, z);
        if (type.isAir()) return CellInfo.AIR;
        CellInfo simple = SIMPLE.get(type);
        if (simple != null) return simple;
        // Every block of a single-state material shares one cell, computed from the first block
        // read.
        if (SINGLE_STATE.computeIfAbsent(type, BukkitBlocks::singleState)) {
            return SIMPLE.computeIfAbsent(type, m -> compute(world.getBlockData(x, y, z),
                    new Location(world, x, y, z)));
        }
        BlockData data = world.getBlockData(x, y, z);
        CellInfo info = STATES.get(data);
        if (info == null) {
            info = compute(data, new Location(world, x, y, z));
            // Complex cells other than verified scaffolding are neither cached nor linked, so they
            // are recomputed on each read.
            if (!info.has(CellInfo.COMPLEX) || info.has(CellInfo.SCAFFOLDING)) {
                // Re-read after publish: concurrent misses converge on whichever instance won.
                STATES.putIfAbsent(data, info);
                info = STATES.get(data);
                linkToggle(data, info, new Location(world, x, y, z));
            }
        }
        return info;
    }

    /**
     * Links a door, trapdoor or fence gate state with the same state opened or closed, so an
     * unconfirmed toggle can swap one for the other.
     */
    private static void linkToggle(BlockData data, CellInfo info, Location at) {
        if (!paperShapes || info.toggled != null) return;
        Material type = data.getMaterial();
        // Iron doors and trapdoors cannot be toggled by hand.
        if (type == Material.IRON_DOOR || type == Material.IRON_TRAPDOOR) return;
        if (!(data instanceof Door)
                && !(data instanceof TrapDoor)
                && !(data instanceof Gate)) return;
        // The cached key is cloned before flipping, because mutating a BlockData that keys STATES
        // would break later lookups.
        Openable open = (Openable) data.clone();
        open.setOpen(!open.isOpen());
        BlockData other = open;
        CellInfo cell = STATES.get(other);
        if (cell == null) {
            cell = compute(other, at);
            // If the flipped state is complex, or shapes fell back during compute(), the pair
            // stays unlinked.
            if (!paperShapes || cell.has(CellInfo.COMPLEX)) return;
            STATES.putIfAbsent(other, cell);
            cell = STATES.get(other);
        }
        // Door halves: +1 from the bottom half to the top one, -1 back; 0 for other blocks.
        int half = data instanceof Door d
                ? (d.getHalf() == Bisected.Half.BOTTOM ? 1 : -1) : 0;
        CellInfo.linkToggle(info, cell, half);
    }

    private static boolean singleState(Material type) {
        try {
            // Properties of a block data string appear in brackets; no bracket means the material
            // has one state.
            String text = type.createBlockData().getAsString();
            return text.indexOf('[') < 0;
        } catch (Throwable notABlock) {
            // Non-block materials are treated as stateful so cell() takes the checked slow path.
            return false;
        }
    }

    private static CellInfo compute(BlockData data, Location at) {
        double[] boxes;
        try {
            Collection<BoundingBox> shape = null;
            if (paperShapes) {
                try {
                    // Reads the shape of the given data at this location, so the flipped toggle
                    // state can be measured without placing it.
                    shape = data.getCollisionShape(at).getBoundingBoxes();
                } catch (NoSuchMethodError spigot) {
                    paperShapes = false;
                    if (Platform.running()) Platform.get().logger().info(
                            "Physics: Spigot server, block shapes read with Block#getCollisionShape");
                }
            }
            // The fallback reads the block currently in the world, whatever data was passed.
            if (shape == null) shape = at.getBlock().getCollisionShape().getBoundingBoxes();
            // Six doubles per box, e.g. two boxes give twelve entries.
            boxes = new double[shape.size() * 6];
            int i = 0;
            for (BoundingBox b : shape) {
                boxes[i++] = b.getMinX();
                boxes[i++] = b.getMinY();
                boxes[i++] = b.getMinZ();
                boxes[i++] = b.getMaxX();
                boxes[i++] = b.getMaxY();
                boxes[i++] = b.getMaxZ();
            }
        } catch (Throwable unknown) {
            // Any failure while reading shapes makes the cell a full unit cube.
            boxes = CellInfo.FULL.boxes;
        }

        boolean waterlogged = data instanceof Waterlogged w && w.isWaterlogged();
        Material type = data.getMaterial();
        // Only water and lava carry a level; everything else passes -1.
        int level = (type == Material.WATER || type == Material.LAVA) && data instanceof Levelled l
                ? l.getLevel()
                : -1;
        boolean open = data instanceof Openable o && o.isOpen();
        if (data instanceof Scaffolding s) {
            return CellInfo.scaffolding(boxes, waterlogged,
                    s.isBottom() && s.getDistance() != 0);
        }
        // 1 for a drag (downward) column, 0 for an upward one, -1 when the block is not a bubble
        // column.
        int drag = data instanceof BubbleColumn bubble
                ? (bubble.isDrag() ? 1 : 0) : -1;
        return CellInfo.fromName(type.name(), boxes, waterlogged, level, open, drag);
    }
}
