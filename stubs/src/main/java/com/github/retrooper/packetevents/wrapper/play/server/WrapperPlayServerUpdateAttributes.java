// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.attribute.Attribute;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public class WrapperPlayServerUpdateAttributes extends PacketWrapper<WrapperPlayServerUpdateAttributes> {
    private int entityId;
    private List<Property> properties;

    /**
     * Nothing is read from the event here, so the id is 0 and getProperties gives null;
     * PacketEvents decodes the attribute list from the packet.
     */
    public WrapperPlayServerUpdateAttributes(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerUpdateAttributes(int entityId, List<Property> properties) {
        super(PacketType.Play.Server.UPDATE_ATTRIBUTES);
        this.entityId = entityId;
        this.properties = properties;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** One attribute's base value and its modifiers as given. */
    public static class Property {
        private final Attribute attribute;
        private final double value;
        private final List<?> modifiers;

        public Property(Attribute attribute, double value, List<?> modifiers) {
            this.attribute = attribute;
            this.value = value;
            this.modifiers = modifiers;
        }

        public Attribute getAttribute() {
            return attribute;
        }

        public double getValue() {
            return value;
        }

        public List<?> getModifiers() {
            return modifiers;
        }

        @Override
        public String toString() {
            return attribute + "=" + value;
        }
    }
}
