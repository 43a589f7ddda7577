// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.waypoint;

import com.github.retrooper.packetevents.resources.ResourceLocation;

public class WaypointIcon {
    public static final ResourceLocation ICON_STYLE_DEFAULT = ResourceLocation.minecraft("default");

    private final ResourceLocation style;
    private final Integer color;

    /** color is an RGB value, or null for the client's own choice. */
    public WaypointIcon(ResourceLocation style, Integer color) {
        this.style = style;
        this.color = color;
    }

    public ResourceLocation getStyle() {
        return style;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return style + (color == null ? "" : " #" + Integer.toHexString(color));
    }
}
