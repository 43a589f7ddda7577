// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.ServerHooks;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.bukkit.entity.Player;

public class PlayerManager {
    public User getUser(Object player) {
        return ServerHooks.user(player);
    }

    public int getPing(Object player) {
        return ((Player) player).getPing();
    }

    public void sendPacket(Object player, PacketWrapper<?> packet) {
        ServerHooks.send(player, packet, false);
    }

    public void sendPacketSilently(Object player, PacketWrapper<?> packet) {
        ServerHooks.send(player, packet, true);
    }
}
