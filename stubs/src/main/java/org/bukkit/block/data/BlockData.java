// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.util.VoxelShape;

/**
 * A block's material and state properties; the implementation also implements the mixins the
 * material implies (doors, trapdoors, gates, fluid levels, waterlogging ...). Equal when material
 * and properties are equal.
 */
public interface BlockData extends Cloneable {

    /** The default state of a block material (Material#createBlockData). */
    static BlockData create(Material material) { return BlockStates.create(material); }

    Material getMaterial();

    /** Like the game's state string: minecraft:oak_door[facing=north,half=lower,open=false]. */
    String getAsString();

    /** The collision boxes of this state in block-local coordinates (0..1); at is where it stands. */
    VoxelShape getCollisionShape(Location at);

    BlockData clone();
}
