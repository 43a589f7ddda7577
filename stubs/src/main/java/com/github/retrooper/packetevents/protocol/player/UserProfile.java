// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserProfile {
    private final UUID uuid;
    private final String name;
    private final List<TextureProperty> textureProperties;

    public UserProfile(UUID uuid, String name) {
        this(uuid, name, new ArrayList<>());
    }

    public UserProfile(UUID uuid, String name, List<TextureProperty> textureProperties) {
        this.uuid = uuid;
        this.name = name;
        this.textureProperties = textureProperties;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<TextureProperty> getTextureProperties() {
        return textureProperties;
    }
}
