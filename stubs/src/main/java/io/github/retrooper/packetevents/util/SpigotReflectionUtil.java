// Stand-in for PacketEvents (see README): only what Prisma calls.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.ServerHooks;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public final class SpigotReflectionUtil {
    private SpigotReflectionUtil() {
    }

    /** The server's next entity id, from the counter its entities use. */
    public static int generateEntityId() {
        return Entity.nextEntityId();
    }

    /** The skin properties of the player's profile (those its connection logged in with). */
    public static List<TextureProperty> getUserProfile(Object player) {
        User user = ServerHooks.user(player);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.getProfile().getTextureProperties());
    }
}
