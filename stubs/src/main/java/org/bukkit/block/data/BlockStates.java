// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.type.BubbleColumn;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.block.data.type.Scaffolding;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** The block states behind BlockData: properties in a sorted map, one class per set of mixins. */
class BlockStates implements BlockData {
    private final Material material;
    private TreeMap<String, String> properties = new TreeMap<>();

    BlockStates(Material material) { this.material = material; }

    /**
     * Picks the class by material name, and each class sets only the properties below; Paper gives
     * every material its full set, so stairs here carry only waterlogged, with no facing, half or
     * shape.
     */
    static BlockData create(Material m) {
        String n = m.name();
        if (m == Material.WATER || m == Material.LAVA) return new Fluid(m);
        if (n.endsWith("_TRAPDOOR")) return new TrapDoorData(m);
        if (n.endsWith("_DOOR")) return new DoorData(m);
        if (n.endsWith("_FENCE_GATE")) return new GateData(m);
        if (m == Material.BUBBLE_COLUMN) return new Bubbles(m);
        if (m == Material.SCAFFOLDING) return new ScaffoldingData(m);
        if (m == Material.RESPAWN_ANCHOR) return new Anchor(m);
        for (String part : new String[] {"_SLAB", "_STAIRS", "_WALL", "_FENCE", "_PANE", "IRON_BARS", "CHEST", "LADDER",
                "SEA_PICKLE", "_SIGN", "CONDUIT", "POINTED_DRIPSTONE", "MANGROVE_ROOTS", "BIG_DRIPLEAF", "LIGHTNING_ROD",
                "SCULK_SENSOR", "SCULK_SHRIEKER", "SCULK_VEIN", "CAMPFIRE", "LIGHT", "GLOW_LICHEN"}) {
            if (n.endsWith(part) || n.equals(part)) return new WaterloggedData(m);
        }
        return new BlockStates(m);
    }

    @Override public Material getMaterial() { return material; }

    protected String get(String key) { return properties.get(key); }
    protected void set(String key, Object value) { properties.put(key, String.valueOf(value).toLowerCase(Locale.ROOT)); }

    /** Like the game's state string: minecraft:oak_door[facing=north,half=lower,open=false]. */
    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!properties.isEmpty()) {
            sb.append('[');
            for (Map.Entry<String, String> e : properties.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append(',');
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    /** Shapes here do not depend on neighbours, so at is not read. */
    @Override public VoxelShape getCollisionShape(Location at) {
        List<BoundingBox> boxes = new ArrayList<>();
        shape(boxes);
        return new VoxelShape(boxes);
    }

    /** Adds this state's boxes. */
    protected void shape(List<BoundingBox> out) {
        String n = material.name();
        if (material == Material.LADDER) { box(out, 0, 0, 0.8125, 1, 1, 1); return; }
        if (!material.isSolid() || material == Material.POWDER_SNOW) return;
        if (n.endsWith("_CARPET")) box(out, 0, 0, 0, 1, 0.0625, 1);
        else if (n.endsWith("_SLAB")) box(out, 0, 0, 0, 1, 0.5, 1);
        else if (n.endsWith("_STAIRS")) { box(out, 0, 0, 0, 1, 0.5, 1); box(out, 0, 0.5, 0, 1, 1, 0.5); }
        else if (n.endsWith("_FENCE") || n.endsWith("_WALL")) box(out, 0.375, 0, 0.375, 0.625, 1.5, 0.625);
        else if (n.endsWith("_PANE") || material == Material.IRON_BARS) box(out, 0.4375, 0, 0.4375, 0.5625, 1, 0.5625);
        else if (n.endsWith("CHEST")) box(out, 0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375);
        else if (n.endsWith("_BED")) box(out, 0, 0, 0, 1, 0.5625, 1);
        else if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) box(out, 0.25, 0, 0.25, 0.75, 0.5, 0.75);
        else if (n.endsWith("CAMPFIRE")) box(out, 0, 0, 0, 1, 0.4375, 1);
        else if (material == Material.CACTUS || material == Material.HONEY_BLOCK) box(out, 0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375);
        else if (material == Material.SOUL_SAND) box(out, 0, 0, 0, 1, 0.875, 1);
        else if (material == Material.DIRT_PATH || material == Material.FARMLAND) box(out, 0, 0, 0, 1, 0.9375, 1);
        else if (material == Material.LILY_PAD) box(out, 0.0625, 0, 0.0625, 0.9375, 0.09375, 0.9375);
        else if (material == Material.ENCHANTING_TABLE) box(out, 0, 0, 0, 1, 0.75, 1);
        else if (material == Material.STONECUTTER) box(out, 0, 0, 0, 1, 0.5625, 1);
        else if (material == Material.DAYLIGHT_DETECTOR) box(out, 0, 0, 0, 1, 0.375, 1);
        else if (material == Material.END_PORTAL_FRAME) box(out, 0, 0, 0, 1, 0.8125, 1);
        else box(out, 0, 0, 0, 1, 1, 1);
    }

    protected static void box(List<BoundingBox> out, double x1, double y1, double z1, double x2, double y2, double z2) {
        out.add(new BoundingBox(x1, y1, z1, x2, y2, z2));
    }

    @Override public BlockStates clone() {
        try {
            BlockStates copy = (BlockStates) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    @Override public boolean equals(Object o) {
        return o instanceof BlockStates d && d.material == material && d.properties.equals(properties);
    }
    @Override public int hashCode() { return material.hashCode() * 31 + properties.hashCode(); }
    @Override public String toString() { return getAsString(); }

    static class WaterloggedData extends BlockStates implements Waterlogged {
        WaterloggedData(Material m) { super(m); set("waterlogged", false); }
        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(get("waterlogged")); }
        @Override public void setWaterlogged(boolean waterlogged) { set("waterlogged", waterlogged); }
    }

    static final class Fluid extends BlockStates implements Levelled {
        Fluid(Material m) { super(m); set("level", 0); }
        @Override public int getLevel() { return Integer.parseInt(get("level")); }
        @Override public void setLevel(int level) {
            if (level < 0 || level > 15) throw new IllegalArgumentException("Level must be 0-15");
            set("level", level);
        }
        @Override public int getMaximumLevel() { return 15; }
    }

    /** Open/closed, facing north. */
    abstract static class Opening extends BlockStates implements Openable {
        Opening(Material m) {
            super(m);
            set("facing", "north");
            set("open", false);
        }
        @Override public boolean isOpen() { return Boolean.parseBoolean(get("open")); }
        @Override public void setOpen(boolean open) { set("open", open); }
    }

    static final class DoorData extends Opening implements Door {
        DoorData(Material m) { super(m); set("half", "lower"); set("hinge", "left"); set("powered", false); }
        @Override public Half getHalf() { return get("half").equals("upper") ? Half.TOP : Half.BOTTOM; }
        @Override public void setHalf(Half half) { set("half", half == Half.TOP ? "upper" : "lower"); }
        /**
         * Ignores facing and hinge, which the game's door shape depends on.
         */
        @Override protected void shape(List<BoundingBox> out) {
            if (isOpen()) box(out, 0, 0, 0, 0.1875, 1, 1); else box(out, 0, 0, 0.8125, 1, 1, 1);
        }
    }

    static final class TrapDoorData extends Opening implements TrapDoor {
        TrapDoorData(Material m) { super(m); set("half", "bottom"); set("powered", false); set("waterlogged", false); }
        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(get("waterlogged")); }
        @Override public void setWaterlogged(boolean waterlogged) { set("waterlogged", waterlogged); }
        @Override public Half getHalf() { return get("half").equals("top") ? Half.TOP : Half.BOTTOM; }
        @Override public void setHalf(Half half) { set("half", half); }
        /**
         * Fixed to facing north; the game turns the open shape with facing.
         */
        @Override protected void shape(List<BoundingBox> out) {
            if (isOpen()) box(out, 0, 0, 0.8125, 1, 1, 1);
            else if (getHalf() == Half.TOP) box(out, 0, 0.8125, 0, 1, 1, 1);
            else box(out, 0, 0, 0, 1, 0.1875, 1);
        }
    }

    static final class GateData extends Opening implements Gate {
        GateData(Material m) { super(m); set("in_wall", false); set("powered", false); }
        @Override protected void shape(List<BoundingBox> out) {
            if (!isOpen()) box(out, 0, 0, 0.375, 1, 1.5, 0.625);
        }
    }

    static final class Bubbles extends BlockStates implements BubbleColumn {
        Bubbles(Material m) { super(m); set("drag", true); }
        @Override public boolean isDrag() { return Boolean.parseBoolean(get("drag")); }
        @Override public void setDrag(boolean drag) { set("drag", drag); }
    }

    static final class ScaffoldingData extends WaterloggedData implements Scaffolding {
        ScaffoldingData(Material m) { super(m); set("bottom", false); set("distance", 0); }
        @Override public boolean isBottom() { return Boolean.parseBoolean(get("bottom")); }
        @Override public void setBottom(boolean bottom) { set("bottom", bottom); }
        @Override public int getDistance() { return Integer.parseInt(get("distance")); }
        @Override public void setDistance(int distance) {
            if (distance < 0 || distance > 7) throw new IllegalArgumentException("Distance must be 0-7");
            set("distance", distance);
        }
        /** The top plate one stands on; a bottom piece also has its lower plate. */
        @Override protected void shape(List<BoundingBox> out) {
            box(out, 0, 0.875, 0, 1, 1, 1);
            if (isBottom()) box(out, 0, 0, 0, 1, 0.125, 1);
        }
    }

    static final class Anchor extends BlockStates implements RespawnAnchor {
        Anchor(Material m) { super(m); set("charges", 0); }
        @Override public int getCharges() { return Integer.parseInt(get("charges")); }
        @Override public int getMaximumCharges() { return 4; }
        @Override public void setCharges(int charges) {
            if (charges < 0 || charges > 4) throw new IllegalArgumentException("Charges must be 0-4");
            set("charges", charges);
        }
    }
}
