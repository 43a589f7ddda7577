// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A world position; reads and writes the world's block at x,y,z. */
public class Block {
    private final World world;
    private final int x, y, z;

    /** The block at x,y,z of world (World#getBlockAt makes these). */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(BlockFace face) { return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }
    public Material getType() { return getBlockData().getMaterial(); }
    public void setType(Material type) { setBlockData(type.createBlockData()); }
    public BlockState getState() { return BlockState.of(this); }

    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    /** No collision: air, fluids, plants, open gates ... */
    public boolean isPassable() { return getCollisionShape().getBoundingBoxes().isEmpty(); }
    /** The collision boxes in block-local coordinates (0..1). */
    public VoxelShape getCollisionShape() { return getBlockData().getCollisionShape(getLocation()); }
    /** The world-space box around the collision shape; an empty box at the block's corner if it has none. */
    public BoundingBox getBoundingBox() {
        BoundingBox out = null;
        for (BoundingBox b : getCollisionShape().getBoundingBoxes()) out = out == null ? b : out.union(b);
        return (out == null ? new BoundingBox() : out).shift(x, y, z);
    }

    /**
     * The share of this block one tick of digging by player breaks, as the game computes it: tool
     * speed / hardness / 30, or / 100 without the right tool; a fifth off the ground or under water.
     * Unbreakable blocks give 0, instant ones 1.
     */
    public float getBreakSpeed(org.bukkit.entity.Player player) {
        Material type = getType();
        // Hardness is guessed from the material name here, while Bukkit uses each block's own
        // hardness and also counts tool tiers, enchantments and effects in the break speed.
        float hardness = hardness(type.name());
        if (hardness < 0 || type.isAir() || isLiquid()) return 0;
        if (hardness == 0) return 1;
        String tool = player.getInventory().getItemInMainHand().getType().name();
        String n = type.name();
        boolean wood = n.contains("OAK_") || n.equals("BOOKSHELF") || n.contains("CHEST") || n.equals("BARREL");
        // Only axes on wood (and swords on cobweb) count as the right tool here, so a block marked
        // stone always divides by 100, even with a pickaxe; in Bukkit a fitting pickaxe makes it
        // divide by 30 and speeds up digging.
        boolean stone = hardness >= 1.5f && !wood || n.endsWith("_ORE") || n.contains("IRON_");
        float speed = 1;
        if (wood && tool.endsWith("_AXE")) speed = tool.startsWith("WOODEN_") ? 2 : tool.startsWith("IRON_") ? 6 : 9;
        if (type == Material.COBWEB && tool.endsWith("_SWORD")) speed = 15;
        if (!player.isOnGround()) speed /= 5;
        if (player.isInWater()) speed /= 5;
        return speed / hardness / (stone ? 100 : 30);
    }

    private static float hardness(String n) {
        if (n.equals("BEDROCK") || n.equals("BARRIER") || n.equals("END_PORTAL_FRAME") || n.equals("COMMAND_BLOCK")
                || n.equals("LIGHT") || n.equals("STRUCTURE_VOID") || n.startsWith("END_")) return -1;
        if (n.equals("OBSIDIAN")) return 50;
        if (n.equals("ANCIENT_DEBRIS")) return 30;
        if (n.startsWith("DEEPSLATE_") && n.endsWith("_ORE")) return 4.5f;
        if (n.endsWith("_ORE") || n.equals("DEEPSLATE") || n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR")) return 3;
        if (n.contains("OAK_") || n.contains("CHEST") || n.equals("BARREL") || n.endsWith("_WALL")) return 2;
        if (n.equals("STONE") || n.endsWith("STAIRS") || n.endsWith("_SLAB") || n.equals("BOOKSHELF")) return 1.5f;
        if (n.endsWith("_WOOL")) return 0.8f;
        if (n.equals("GRASS_BLOCK") || n.equals("FARMLAND") || n.equals("DIRT_PATH")) return 0.6f;
        if (n.equals("DIRT") || n.endsWith("ICE") || n.equals("SOUL_SAND") || n.equals("SOUL_SOIL") || n.equals("HAY_BLOCK")) return 0.5f;
        if (n.equals("NETHERRACK") || n.equals("CACTUS") || n.equals("LADDER")) return 0.4f;
        if (n.contains("GLASS") || n.equals("GLOWSTONE")) return 0.3f;
        if (n.endsWith("_LEAVES") || n.endsWith("_BED")) return 0.2f;
        if (n.equals("SNOW") || n.endsWith("_CARPET")) return 0.1f;
        if (n.equals("COBWEB")) return 4;
        return n.equals("TNT") || n.equals("SLIME_BLOCK") || n.contains("VINE") || n.contains("SEAGRASS") || n.equals("LILY_PAD") ? 0 : 1;
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + System.identityHashCode(world); }
    @Override public String toString() { return "Block{" + x + "," + y + "," + z + " " + getType() + "}"; }
}
