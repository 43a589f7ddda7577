// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** Packet types by phase and side; constants compare by identity and carry their names. */
public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /**
         * Only the listed packets exist; other PacketEvents types, such as the chat message, have
         * no constant here.
         */
        public enum Client implements PacketTypeCommon {
            ANIMATION, ATTACK, CLICK_WINDOW, CLICK_WINDOW_BUTTON, CLIENT_STATUS, CLIENT_TICK_END, CLOSE_WINDOW,
            CRAFT_RECIPE_REQUEST, CREATIVE_INVENTORY_ACTION, EDIT_BOOK, ENTITY_ACTION, HELD_ITEM_CHANGE,
            INTERACT_ENTITY, KEEP_ALIVE, NAME_ITEM, PICK_ITEM, PICK_ITEM_FROM_BLOCK, PICK_ITEM_FROM_ENTITY,
            PLAYER_ABILITIES, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING, PLAYER_FLYING, PLAYER_INPUT,
            PLAYER_LOADED, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLUGIN_MESSAGE,
            PONG, PUNCH, RESOURCE_PACK_STATUS, SPECTATE, STEER_BOAT, TAB_COMPLETE, TELEPORT_CONFIRM,
            UPDATE_SIGN, USE_ITEM, VEHICLE_MOVE;

            @Override
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
            ACKNOWLEDGE_BLOCK_CHANGES, BLOCK_ACTION, BLOCK_CHANGE, BLOCK_ENTITY_DATA, CHANGE_GAME_STATE,
            CHUNK_BATCH_BEGIN, CHUNK_DATA, CLOSE_WINDOW, DESTROY_ENTITIES, ENTITY_ANIMATION, ENTITY_EFFECT,
            ENTITY_EQUIPMENT, ENTITY_HEAD_LOOK, ENTITY_METADATA, ENTITY_POSITION_SYNC, ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_TELEPORT, ENTITY_VELOCITY, EXPLOSION, HELD_ITEM_CHANGE,
            HURT_ANIMATION, JOIN_GAME, KEEP_ALIVE, MAP_CHUNK_BULK, MULTI_BLOCK_CHANGE, OPEN_HORSE_WINDOW,
            OPEN_SIGN_EDITOR, OPEN_WINDOW, PING, PLAYER_ABILITIES, PLAYER_INFO_REMOVE, PLAYER_INFO_UPDATE,
            PLAYER_POSITION_AND_LOOK, PLAYER_ROTATION, REMOVE_ENTITY_EFFECT, RESOURCE_PACK_SEND, RESPAWN,
            SET_PASSENGERS, SPAWN_ENTITY, SPAWN_PLAYER, UNLOAD_CHUNK, UPDATE_ATTRIBUTES, VEHICLE_MOVE, WAYPOINT;

            @Override
            public String getName() {
                return name();
            }
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        public enum Client implements PacketTypeCommon {
            CONFIGURATION_END_ACK, PLUGIN_MESSAGE, RESOURCE_PACK_STATUS;

            @Override
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
            RESOURCE_PACK_SEND;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
