// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block: where it is and its data when taken; update() writes it back. */
public class BlockState {
    private final World world;
    private final int x, y, z;
    private BlockData data;

    /** A snapshot of data at x,y,z in world. */
    public BlockState(World world, int x, int y, int z, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data.clone();
    }

    /** The snapshot of a block: a TileState for block-entity blocks. */
    static BlockState of(Block block) {
        BlockData data = block.getBlockData();
        return hasBlockEntity(data.getMaterial())
                ? new Tile(block.getWorld(), block.getX(), block.getY(), block.getZ(), data)
                : new BlockState(block.getWorld(), block.getX(), block.getY(), block.getZ(), data);
    }

    private static boolean hasBlockEntity(Material type) {
        String n = type.name();
        for (String part : new String[] {"CHEST", "BARREL", "SHULKER_BOX", "SPAWNER", "VAULT", "HOPPER", "LECTERN", "BELL",
                "ENCHANTING_TABLE", "DAYLIGHT_DETECTOR", "BEACON", "CONDUIT", "COMMAND_BLOCK", "SIGN", "HEAD", "SKULL",
                "BANNER", "_BED", "END_PORTAL", "END_GATEWAY", "CAMPFIRE", "SCULK_SENSOR", "SCULK_SHRIEKER", "COMPARATOR",
                "MOVING_PISTON"}) {
            if (n.contains(part) && !n.equals("END_PORTAL_FRAME")) return true;
        }
        return false;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getBlock() { return world.getBlockAt(x, y, z); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }
    public void setType(Material type) { data = type.createBlockData(); }

    /** Writes the snapshot back to the world. */
    public boolean update() {
        getBlock().setBlockData(data);
        return true;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "{" + x + "," + y + "," + z + " " + data.getAsString().toLowerCase(Locale.ROOT) + "}";
    }

    /** The state of a block-entity block. */
    static final class Tile extends BlockState implements TileState {
        Tile(World world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }
    }
}
