// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private EnumSet<Action> actions;
    private List<PlayerInfo> entries;

    /**
     * Nothing is read from the event here, so getActions and getEntries give null; PacketEvents
     * decodes both from the packet.
     */
    public WrapperPlayServerPlayerInfoUpdate(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<Action> getActions() {
        return actions;
    }

    public List<PlayerInfo> getEntries() {
        return entries;
    }

    public void setEntries(List<PlayerInfo> entries) {
        this.entries = entries;
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, PlayerInfo... entries) {
        this(actions, new ArrayList<>(Arrays.asList(entries)));
    }

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME
    }

    /** One tab-list row; display name and chat session as given (null for none). */
    public static class PlayerInfo {
        private final UserProfile gameProfile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;
        /**
         * The display name and chat session are bare Objects here; PacketEvents types them as an
         * Adventure Component and a RemoteChatSession.
         */
        private final Object displayName;
        private final Object chatSession;

        public PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode, Object displayName,
                          Object chatSession) {
            this.gameProfile = gameProfile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.chatSession = chatSession;
        }

        public UserProfile getGameProfile() {
            return gameProfile;
        }

        public UUID getProfileId() {
            return gameProfile == null ? null : gameProfile.getUUID();
        }

        public boolean isListed() {
            return listed;
        }

        public int getLatency() {
            return latency;
        }

        public GameMode getGameMode() {
            return gameMode;
        }

        public Object getDisplayName() {
            return displayName;
        }

        public Object getChatSession() {
            return chatSession;
        }

        @Override
        public String toString() {
            return gameProfile == null ? "?" : gameProfile.getName() + "/" + gameProfile.getUUID();
        }
    }
}
