// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

/** An entity kind; the parent chain says what it is an instance of (e.g. living_entity). */
public class EntityType {
    private final ResourceLocation name;
    private final EntityType parent;

    public EntityType(ResourceLocation name, EntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    public ResourceLocation getName() {
        return name;
    }

    public EntityType getParent() {
        return parent;
    }

    public boolean isInstanceOf(EntityType other) {
        for (EntityType t = this; t != null; t = t.parent) {
            if (t == other) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
