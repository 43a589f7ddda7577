/*
 * Turns the packets a player's connection receives and sends into calls on that player's
 * PlayerData, its MovementContext and its many checks. For an inbound packet the player is looked
 * up by UUID and the client protocol is resolved if still unknown. A pending packet tick is then
 * settled, and one branch per packet type decodes the wrapper and notifies the data. Hits from
 * INTERACT_ENTITY and from the standalone ATTACK packet share one pipeline that may cancel the
 * packet. Outbound packets feed pings, knockback, block changes, windows, teleports and entity
 * tracking, often through after-send tasks so the state is recorded only once the packet has left.
 * Reflective lookups for the ATTACK wrapper and for ViaVersion are cached in static volatile
 * fields shared by every player.
 */
package dev.prisma.ac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.HashedStack;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSteerBoat;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAcknowledgeBlockChanges;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerExplosion;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenHorseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import dev.prisma.ac.check.combat.AuraBotCheck;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TransactionTracker;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Feeds inbound and outbound packets into {@link PlayerData}. */
public final class RotationListener extends PacketListenerAbstract {

    /**
     * Source of per-player state; wherever a lookup here returns null the player is not tracked
     * and the packet is passed on untouched.
     */
    private final DataManager dataManager;

    // block offset of each clicked face, indexed by face id
    private static final int[][] FACE_NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /**
     * The manager is the only instance state; the reflection caches are static, and everything
     * else lives in each player's PlayerData.
     */
    public RotationListener(DataManager dataManager) {
        super(PacketListenerPriority.LOW);
        this.dataManager = dataManager;
    }

    /**
     * Entry point for client packets. It returns early without a user, a UUID or a PlayerData,
     * does three per-packet steps, then runs at most one type branch. Some branches cancel the
     * event so the server never handles the packet.
     */
    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // A packet from a connection with no user or no UUID yet cannot be tied to a player, so it
        // is ignored.
        UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
        if (uuid == null) return;
        PlayerData data = dataManager.get(uuid);
        if (data == null) return;

        PacketTypeCommon type = event.getPacketType();
        // Refreshed on every packet, before any branch, so the tracker always holds the connection
        // that sent the latest packet.
        data.getTransactions().setUser(event.getUser());
        // A negative protocol means unresolved; resolveClientVersion leaves it unset when no
        // source gives a positive value, so this is retried on each packet until it succeeds.
        if (data.getClientProtocol() < 0) resolveClientVersion(event, data, uuid);
        // A pending packet tick is settled by whatever packet comes next: a USE_ITEM cancels it,
        // and any other packet completes it. This runs before the branches so they see the settled
        // state.
        if (data.hasPendingPacketTick()) {
            if (type == PacketType.Play.Client.USE_ITEM) data.cancelPendingPacketTick();
            else data.onPacketTick();
        }

        // onPong returns a non-negative sequence only for a pong the tracker recognises as its
        // own. Only those pongs are cancelled and fanned out to the checks; any other pong passes
        // to the server unchanged.
        if (type == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
            long pongSeq = data.getTransactions().onPong(pong.getId());
            if (pongSeq >= 0) {
                event.setCancelled(true);
                data.recordPongTick(pongSeq);
                data.getTickTape().onPong();
                data.getAutoCrystalCheck().onPong(pongSeq);
                // The entity view gets the tracker's current minimum round trip before the
                // acknowledgement for this sequence is applied to it.
                data.getEntityView().setMinRtt(data.getTransactions().minRttMs());
                data.getEntityView().onAck(pongSeq);
                data.getBacktrackCheck().onAck(data.getTransactions().ackedSentNanos());
                data.getBlinkCheck().onPong(data.getTransactions().ackedSentNanos());
                // Compared with the raw pong id rather than the sequence; the marker comes from
                // sendMarker in the OPEN_WINDOW and OPEN_HORSE_WINDOW send branches.
                if (pong.getId() == data.getInventoryCheck().getOpenMarker())
                    data.getInventoryCheck().onOpenAcked(data.getClientTick());
                data.getAutoFishCheck().onPong(pong.getId(), data.getClientTick());
                // A negative value means the pong arrived in order; otherwise it is the newer
                // sequence already acknowledged, reported together with this one.
                long newer = data.getTransactions().outOfOrderAgainst();
                if (newer >= 0) data.getBadPacketsCheck().onPongOutOfOrder(pongSeq, newer);
                // Only a positive count of pings passed over by this pong is reported.
                int skipped = data.getTransactions().skippedByLast();
                if (skipped > 0) data.getBadPacketsCheck().onPongSkipped(pongSeq, skipped);
            }

        } else if (type == PacketType.Play.Client.UPDATE_SIGN) {
            // The platform decides whether the sign edit is consumed; when no platform is present
            // the packet always reaches the server.
            Platform plugin = Platform.get();
            if (plugin != null && plugin.onUpdateSign(event, data)) event.setCancelled(true);

        } else if (type == PacketType.Play.Client.TELEPORT_CONFIRM) {
            int id = new WrapperPlayClientTeleportConfirm(event).getTeleportId();
            // replyFollows is true for physics protocols below 777. The tape hears of the confirm
            // only when onTeleportConfirm accepts the id, while the bad-packets check hears of
            // every confirm.
            boolean replyFollows = data.getPhysicsProtocol() < 777;
            if (data.onTeleportConfirm(id)) data.getTickTape().onTeleportConfirm(replyFollows);
            data.getBadPacketsCheck().onTeleportConfirm(id, replyFollows);

        } else if (type == PacketType.Play.Client.STEER_BOAT) {
            // The paddle flags are stored with paddleFresh set; the next VEHICLE_MOVE clears the
            // flag whether or not its position is usable.
            WrapperPlayClientSteerBoat steer = new WrapperPlayClientSteerBoat(event);
            MovementContext context = data.getContext();
            context.paddleLeft = steer.isLeftPaddleTurning();
            context.paddleRight = steer.isRightPaddleTurning();
            context.paddleFresh = true;

        } else if (type == PacketType.Play.Client.VEHICLE_MOVE) {
            WrapperPlayClientVehicleMove move = new WrapperPlayClientVehicleMove(event);
            Vector3d pos = move.getPosition();
            // A null or non-finite position skips both the vehicle handling and the recording, but
            // the paddle state below is still marked consumed.
            if (pos != null && Double.isFinite(pos.getX()) && Double.isFinite(pos.getY())
                    && Double.isFinite(pos.getZ())) {
                data.handleVehicleMove(pos.getX(), pos.getY(), pos.getZ(), move.getYaw());
                Platform plugin = Platform.get();
                if (plugin != null && plugin.recorder() != null) {
                    plugin.recorder().recordVehicle(data, pos.getX(), pos.getY(), pos.getZ(),
                            move.getYaw(), move.getPitch(), move.isOnGround());
                }
            }
            // the paddle state has been consumed by this vehicle move
            data.getContext().paddleFresh = false;

        } else if (type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_FLYING) {
            // The finally block makes the tick bookkeeping and the replay tick run even when
            // handleFlying returns early for a duplicate or a non-finite value, or throws. Legacy
            // combat clients take precedence over packet-tick clients; a client that is neither
            // gets only the replay tick.
            try {
                handleFlying(event, data);
            } finally {
                if (data.isLegacyCombatClient()) data.onLegacyTick();
                else if (data.isPacketTickClient()) data.onPacketMove();
                data.recordReplayTick();
            }

        } else if (type == PacketType.Play.Client.PLAYER_INPUT) {
            // For a client that is not modern only the shift flag is used. sneakChanges counts
            // real transitions, so a repeated state adds nothing. inputKnown is cleared so the
            // movement values are not relied on, and the early return skips every check below.
            WrapperPlayClientPlayerInput input = new WrapperPlayClientPlayerInput(event);
            if (!data.isModernClient()) {
                // older clients behind ViaVersion: only the sneak state is trusted
                if (input.isShift() != data.getContext().packetSneaking) data.getContext().sneakChanges++;
                data.getContext().packetSneaking = input.isShift();
                data.getContext().inputKnown = false;
                recordInput(data, "via");
                return;
            }
            // Each axis nets two opposed keys to -1, 0 or 1; for example, forward and backward
            // held together give 1 - 1 = 0, and left alone gives sideways = 1.
            float forward = (input.isForward() ? 1f : 0f) - (input.isBackward() ? 1f : 0f);
            float sideways = (input.isLeft() ? 1f : 0f) - (input.isRight() ? 1f : 0f);
            data.getContext().inputForward = forward;
            data.getContext().inputSideways = sideways;
            data.getContext().inputKnown = true;
            data.getContext().packetSneaking = input.isShift();
            data.getContext().inputJump = input.isJump();
            // The sprint flag is read inside a try; if the wrapper cannot read it, inputSprint
            // keeps its previous value, and that value is what the knockback check receives below.
            try {
                data.getContext().inputSprint = input.isSprint();
            } catch (Throwable ignored) {
            }
            data.getInventoryCheck().onInput(forward, sideways, input.isJump());
            data.getAutoArmorCheck().onInput(forward, sideways, input.isJump());
            data.getSuperKnockbackCheck().onInput(forward, data.getContext().inputSprint);
            data.getJumpResetCheck().onInput(input.isJump());
            recordInput(data, "input");

        } else if (type == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            // The slot the client selected is passed as the signal value and to the tape and
            // saddle checks; the held-item flag is raised first.
            WrapperPlayClientHeldItemChange wrapper = new WrapperPlayClientHeldItemChange(event);
            data.onHeldItemMaybeChanged();
            data.getAbortBreakingCheck().onSlotChange();
            data.getAutoFishCheck().onSlotChange();
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SLOT_CHANGE, wrapper.getSlot()));
            data.getTickTape().onSlotChange(wrapper.getSlot());
            data.getNoSaddleCheck().onSlotChange(wrapper.getSlot());

        } else if (type == PacketType.Play.Client.ENTITY_ACTION) {
            WrapperPlayClientEntityAction wrapper = new WrapperPlayClientEntityAction(event);
            WrapperPlayClientEntityAction.Action action = wrapper.getAction();
            // Sprint and sneak actions update the context flags and emit a signal whose value is 1
            // for start and 0 for stop. The sneak cases bump sneakChanges only when the flag
            // actually flips, as in the input branch.
            if (action == WrapperPlayClientEntityAction.Action.START_SPRINTING) {
                data.getContext().packetSprinting = true;
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SPRINT_STATE, 1));
            } else if (action == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) {
                data.getContext().packetSprinting = false;
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SPRINT_STATE, 0));
            } else if (action == WrapperPlayClientEntityAction.Action.START_SNEAKING) {
                if (!data.getContext().packetSneaking) data.getContext().sneakChanges++;
                data.getContext().packetSneaking = true;
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SNEAK_STATE, 1));
                recordInput(data, "action");
            } else if (action == WrapperPlayClientEntityAction.Action.STOP_SNEAKING) {
                if (data.getContext().packetSneaking) data.getContext().sneakChanges++;
                data.getContext().packetSneaking = false;
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SNEAK_STATE, 0));
                recordInput(data, "action");
            } else if (action == WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA) {
                data.onStartGlide();
            }
            // The bad-packets check sees every entity action. The jump boost is passed every time,
            // but the flag is true only for a horse jump, and only that action reaches the horse
            // physics check.
            data.getBadPacketsCheck().onEntityAction(
                    action == WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE,
                    wrapper.getJumpBoost());
            if (action == WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE)
                data.getHorsePhysicsCheck().onRidingJump(wrapper.getJumpBoost());

        } else if (type == PacketType.Play.Client.SPECTATE) {
            // Spectating carries no payload for the signal, so its value is 0.
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SPECTATE, 0));

        } else if (type == PacketType.Play.Client.PLAYER_ABILITIES) {
            WrapperPlayClientPlayerAbilities wrapper = new WrapperPlayClientPlayerAbilities(event);
            // The client's claimed flying state is encoded as 1 or 0.
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.ABILITIES_FLIGHT,
                    wrapper.isFlying() ? 1 : 0));

        } else if (type == PacketType.Play.Client.CLICK_WINDOW) {
            // A click can move the held item, so the flag and the tape are updated before the
            // packet is even decoded.
            data.onHeldItemMaybeChanged();
            data.getTickTape().onWindowClick();
            WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(event);
            // offhand clicks in the player inventory: slot 45, or a SWAP with button 40
            boolean offhand = click.getWindowId() == 0
                    && (click.getSlot() == 45
                    || (click.getWindowClickType() == WrapperPlayClientClickWindow.WindowClickType.SWAP
                    && click.getButton() == 40));
            if (offhand) {
                MovementContext ctx = data.getContext();
                // Movement counts only when the input is known, so clients that are not modern
                // always report not moving here; with forward = 1 and no jump, a modern client
                // reports moving.
                boolean moving = ctx.inputKnown
                        && (ctx.inputForward != 0 || ctx.inputSideways != 0 || ctx.inputJump);
                data.getAutoTotemCheck().onOffhandClick(moving);
            }
            // A click type the wrapper cannot name is passed as "?" so that name() is never called
            // on null.
            data.getInventoryCheck().onClick(click.getWindowId(),
                    click.getWindowClickType() == null ? "?" : click.getWindowClickType().name(),
                    click.getSlot());
            // Armor slots are looked up only for window 0, the player's own inventory; clicks in
            // any other window pass -1.
            data.getAutoArmorCheck().onWindowClick(click.getWindowId(),
                    click.getWindowId() == 0 ? filledArmorSlot(click) : -1);

        } else if (type == PacketType.Play.Client.CLOSE_WINDOW) {
            // When the window id cannot be read, the check's no-argument variant records the close
            // anyway.
            try {
                data.getInventoryCheck().onClientClose(
                        new WrapperPlayClientCloseWindow(event).getWindowId());
            } catch (Throwable unreadable) {
                data.getInventoryCheck().onClientClose();
            }

        } else if (type == PacketType.Play.Client.CLIENT_STATUS) {
            // Only a respawn request matters; any other status, or one that cannot be decoded, is
            // ignored.
            try {
                if (new WrapperPlayClientClientStatus(event).getAction()
                        == WrapperPlayClientClientStatus.Action.PERFORM_RESPAWN) {
                    data.getAutoRespawnCheck().onRespawnRequest();
                    data.getInventoryCheck().onRespawn();
                }
            } catch (Throwable ignored) {
            }

        } else if (type == PacketType.Play.Client.PLAYER_LOADED) {
            // The loaded notice goes straight to the player data, with no decoding.
            data.onPlayerLoaded();

        } else if (type == PacketType.Play.Client.CLIENT_TICK_END) {
            // the tick end is only trusted from modern clients
            if (data.isModernClient()) data.onTickEnd();

        } else if (type == PacketType.Play.Client.ANIMATION || isPunch(type)) {
            // The break check hears of every swing, including offhand ones. mainHand defaults to
            // true, so a PUNCH or an unreadable ANIMATION counts as main hand. Offhand swings skip
            // the three main-hand notifications but still reach the signal and the tape with value
            // 1.
            data.getBreakCheck().onSwing();
            boolean mainHand = true;
            if (type == PacketType.Play.Client.ANIMATION) {
                try {
                    mainHand = new WrapperPlayClientAnimation(event).getHand() != InteractionHand.OFF_HAND;
                } catch (Throwable ignored) {
                }
            }
            if (mainHand) {
                data.onSwingPacket();
                data.getMultiActionCheck().onSwing();
                data.getAbortBreakingCheck().onSwing();
            }
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.SWING, mainHand ? 0 : 1));
            data.getTickTape().onSwing(mainHand ? 0 : 1);

        } else if (type == PacketType.Play.Client.USE_ITEM) {
            // The use is recorded before the hand is read, and the USE signal carries 0 for either
            // hand. Only the tape, the exact engine and the fish check learn which hand was used.
            data.onUseItemPacket();
            data.getMultiActionCheck().onUse(Lang.t("uso di un oggetto", "using an item"));
            data.onTickAction();
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.USE, 0));
            // useHand stays 0, main hand, unless the wrapper reads OFF_HAND; a read that throws
            // leaves it at 0.
            int useHand = 0;
            try {
                if (new WrapperPlayClientUseItem(event).getHand() == InteractionHand.OFF_HAND) useHand = 1;
            } catch (Throwable ignored) {
            }
            data.getTickTape().onUseItem(useHand);
            data.getExactEngine().onUseItem(useHand == 1);
            data.getAutoFishCheck().onUseItem(useHand == 1, data.getClientTick());
            // The packet is decoded again here for its sequence; if that read throws, the sequence
            // check simply does not run.
            try {
                data.getBadPacketsCheck().onSequence(Lang.t("uso", "use"),
                        new WrapperPlayClientUseItem(event).getSequence());
            } catch (Throwable ignored) {
            }

        } else if (type == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            // Placement counts as a use before the packet is decoded, so even malformed placements
            // reach the multi-action check and, at the end, the USE signal.
            data.getMultiActionCheck().onUse(Lang.t("piazzamento", "placement"));
            data.onTickAction();
            WrapperPlayClientPlayerBlockPlacement place = new WrapperPlayClientPlayerBlockPlacement(event);
            Vector3i pos = place.getBlockPosition();
            Vector3f cursor = place.getCursorPosition();
            int faceId = place.getFaceId();
            // Face ids outside 0..5 would index past FACE_NORMALS, so they are reported instead. A
            // null position or cursor skips the block work without a report.
            if (faceId < 0 || faceId > 5) {
                data.getBadPacketsCheck().onInvalidFace(faceId);
            } else if (pos != null && cursor != null) {
                // both the clicked block and its neighbour on the clicked face may change
                int[] n = FACE_NORMALS[faceId];
                data.expectResync(pos.getX(), pos.getY(), pos.getZ());
                data.expectResync(pos.getX() + n[0], pos.getY() + n[1], pos.getZ() + n[2]);
                // The sequence stays -1 when the wrapper cannot read it, and the edit notes carry
                // that -1.
                int placeSeq = -1;
                try {
                    placeSeq = place.getSequence();
                } catch (Throwable ignored) {
                }
                // One timestamp is shared by both notes below, so the neighbour and the clicked
                // block carry the same time.
                long noteAt = Clock.millis();
                // The neighbour on the clicked face is noted with kind 2 for either hand; the
                // clicked block itself gets kind 3 only for the main hand.
                data.getExactEngine().clientEdits().note(2,
                        pos.getX() + n[0], pos.getY() + n[1], pos.getZ() + n[2],
                        noteAt, placeSeq);
                boolean mainHand = true;
                try {
                    mainHand = place.getHand() != InteractionHand.OFF_HAND;
                } catch (Throwable ignored) {
                }
                if (mainHand) data.getExactEngine().clientEdits().note(3,
                        pos.getX(), pos.getY(), pos.getZ(), noteAt, placeSeq);
                // inside is a three-way value: -1 when unknown (null, empty or unreadable), 1 for
                // true and 0 for false; the tape receives null for -1.
                int inside = -1;
                try {
                    Optional<Boolean> in = place.getInsideBlock();
                    if (in != null && in.isPresent()) inside = in.get() ? 1 : 0;
                } catch (Throwable ignored) {
                }
                data.getScaffoldCheck().onPlacementPacket(faceId,
                        cursor.getX(), cursor.getY(), cursor.getZ(),
                        pos.getX(), pos.getY(), pos.getZ(), inside);
                // Recording is optional and happens only when both the platform and its recorder
                // are present.
                Platform recPlugin = Platform.get();
                if (recPlugin != null && recPlugin.recorder() != null)
                    recPlugin.recorder().recordPlace(data, faceId,
                            cursor.getX(), cursor.getY(), cursor.getZ(),
                            pos.getX(), pos.getY(), pos.getZ(), inside);
                data.getBaritoneCheck().onBlockClick(pos.getX(), pos.getY(), pos.getZ(), faceId);
                data.getGodBridgeCheck().onBlockClick(pos.getX(), pos.getY(), pos.getZ(), faceId);
                // Hand and sequence are read in a single try, so if getHand throws, the sequence
                // stays -1 as well, even when it was readable.
                int placeHand = 0;
                int sequence = -1;
                try {
                    if (place.getHand() == InteractionHand.OFF_HAND) placeHand = 1;
                    sequence = place.getSequence();
                } catch (Throwable ignored) {
                }
                data.getTickTape().onUseItemOn(pos.getX(), pos.getY(), pos.getZ(), faceId,
                        cursor.getX(), cursor.getY(), cursor.getZ(),
                        inside < 0 ? null : inside == 1, placeHand, sequence);
            }
            // This sits outside the face test, so invalid faces and placements without a position
            // still have their sequence checked.
            try {
                data.getBadPacketsCheck().onSequence(Lang.t("piazzamento", "placement"),
                        place.getSequence());
            } catch (Throwable ignored) {
            }
            // Every placement packet ends in a USE signal, whatever the face test decided.
            data.handlePacketSignal(new PacketSignal(PacketSignal.Type.USE, 0));

        } else if (type == PacketType.Play.Client.PLAYER_DIGGING) {
            // an action PacketEvents cannot read is taken as a STAB
            String digAction = "";
            // digAction is "" when the action is null and "STAB" when reading it throws;
            // onDigPacket receives that string before the typed fields are read.
            try {
                DiggingAction a = new WrapperPlayClientPlayerDigging(event).getAction();
                digAction = a == null ? "" : a.name();
            } catch (Throwable unknownAction) {
                digAction = "STAB";
            }
            data.onDigPacket(digAction);
            // A second decode yields the typed action, the position and, further down, the face
            // and sequence.
            WrapperPlayClientPlayerDigging dig = new WrapperPlayClientPlayerDigging(event);
            DiggingAction action = dig.getAction();
            Vector3i digPos = dig.getBlockPosition();
            // START opens a dig and CANCELLED or FINISHED closes it in the multi-action check;
            // among the other cases only the STAB fallback counts as an attack.
            if (action == DiggingAction.START_DIGGING) {
                data.getMultiActionCheck().onDigPacket(true);
            } else if (action == DiggingAction.CANCELLED_DIGGING
                    || action == DiggingAction.FINISHED_DIGGING) {
                data.getMultiActionCheck().onDigPacket(false);
            } else if ("STAB".equals(digAction)) {
                // a stab counts as an attack
                data.getMultiActionCheck().onEntityAttack();
            }
            // A null action or position skips all the block work; the tape entry and the signal at
            // the end still run.
            if (action != null && digPos != null) {
                if (action == DiggingAction.START_DIGGING
                        || action == DiggingAction.CANCELLED_DIGGING
                        || action == DiggingAction.FINISHED_DIGGING) {
                    // Only the three dig actions that touch the block expect the server to resend
                    // it.
                    data.expectResync(digPos.getX(), digPos.getY(), digPos.getZ());
                }
                // FINISHED, or START in creative, is a sure break; a survival START only a possible one
                if (action == DiggingAction.FINISHED_DIGGING
                        || action == DiggingAction.START_DIGGING) {
                    // A sure break is noted as kind 0 and a possible one as kind 1; for example, a
                    // survival START gives kind 1, and a creative START or any FINISHED gives kind
                    // 0.
                    boolean sure = action == DiggingAction.FINISHED_DIGGING
                            || data.getContext().creative;
                    int digSeq = -1;
                    try {
                        digSeq = dig.getSequence();
                    } catch (Throwable ignored) {
                    }
                    data.getExactEngine().clientEdits().note(sure ? 0 : 1,
                            digPos.getX(), digPos.getY(), digPos.getZ(),
                            Clock.millis(), digSeq);
                }
                // The break check receives every action that has a position, under the action's
                // enum name.
                data.getBreakCheck().onDig(action.name(),
                        digPos.getX(), digPos.getY(), digPos.getZ());
                if (action == DiggingAction.SWAP_ITEM_WITH_OFFHAND) {
                    // an offhand swap is a held-item change
                    data.getAbortBreakingCheck().onSlotChange();
                    data.getAutoFishCheck().onSlotChange();
                    data.getExactEngine().onHeldItemMaybeChanged();
                } else {
                    // Every action other than the offhand swap goes to the abort-breaking check
                    // with its position.
                    data.getAbortBreakingCheck().onDig(action.name(),
                            digPos.getX(), digPos.getY(), digPos.getZ());
                }
                if (action == DiggingAction.START_DIGGING
                        || action == DiggingAction.FINISHED_DIGGING) {
                    // The nuker check gets start and finish digs with the clicked face, a start
                    // flag and the last packet position.
                    data.getNukerCheck().onDigPacket(digPos.getX(), digPos.getY(), digPos.getZ(),
                            dig.getBlockFaceId(), action == DiggingAction.START_DIGGING,
                            data.getPacketPosition());
                }
                if (action == DiggingAction.START_DIGGING) {
                    data.getBaritoneCheck().onDigStart(digPos.getX(), digPos.getY(), digPos.getZ(),
                            dig.getBlockFaceId());
                }
                // These item actions are passed with the position and face they carry.
                if (action == DiggingAction.DROP_ITEM
                        || action == DiggingAction.DROP_ITEM_STACK
                        || action == DiggingAction.RELEASE_USE_ITEM
                        || action == DiggingAction.SWAP_ITEM_WITH_OFFHAND) {
                    data.getBadPacketsCheck().onItemAction(action.name(),
                            digPos.getX(), digPos.getY(), digPos.getZ(), dig.getBlockFaceId());
                }
                // Only START and FINISHED are sequence-checked here, and this read is not wrapped
                // in a try.
                if (action == DiggingAction.START_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
                    data.getBadPacketsCheck().onSequence(Lang.t("scavo", "digging"), dig.getSequence());
                }
            }
            // The tape code is 1 for START, 2 for an offhand swap or either drop, and 0 for
            // everything else, including a null action.
            data.getTickTape().onDig(action == DiggingAction.START_DIGGING ? 1
                    : action == DiggingAction.SWAP_ITEM_WITH_OFFHAND
                    || action == DiggingAction.DROP_ITEM || action == DiggingAction.DROP_ITEM_STACK ? 2 : 0);
            // Release-use, drop, dig start and dig end each map to one signal; DIG_END carries 1
            // for finished and 0 for cancelled. Other actions emit no signal.
            if (action == DiggingAction.RELEASE_USE_ITEM) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.RELEASE_USE, 0));
            } else if (action == DiggingAction.DROP_ITEM || action == DiggingAction.DROP_ITEM_STACK) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.DROP, 0));
            } else if (action == DiggingAction.START_DIGGING) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.DIG_START, 0));
            } else if (action == DiggingAction.CANCELLED_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.DIG_END,
                        action == DiggingAction.FINISHED_DIGGING ? 1 : 0));
            }

        } else if (type == PacketType.Play.Client.INTERACT_ENTITY) {
            // Attacks go through the shared pipeline. Any other interaction is a right-click: on
            // the test bot it is cancelled with no report, otherwise it counts as a use.
            WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
            if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                onAttack(event, data, uuid, wrapper.getEntityId());
            } else {
                AuraBotCheck.Bot bot = testBot(uuid);   // right-click on a bot
                if (bot != null && bot.entityId() == wrapper.getEntityId()) {
                    event.setCancelled(true);
                    return;
                }
                // The multi-action check gets a localized description of the use.
                data.getMultiActionCheck().onUse(Lang.t("click destro su un'entita'", "right-clicking an entity"));
                data.onTickAction();
                // A right-click on an entity emits a USE signal, and the tape records it as a
                // non-attack interaction with the target id.
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.USE, 0));
                data.getTickTape().onInteract(false, wrapper.getEntityId());
            }

        } else if (isAttack(type)) {
            // 26.x clients send hits as a standalone ATTACK packet
            int entityId = attackEntityId(event);
            // Integer.MIN_VALUE is the sentinel from attackEntityId for an unreadable packet; such
            // a hit is neither handled nor cancelled.
            if (entityId == Integer.MIN_VALUE) return;
            // The notice is logged only when markAttackPacketSeen returns true.
            if (data.markAttackPacketSeen()) {
                Platform plugin = Platform.get();
                if (plugin != null) plugin.logger().info(data.getName()
                        + Lang.t(": i colpi arrivano come pacchetto ATTACK (client 26.x), letti dai check",
                                ": hits arrive as ATTACK packets (26.x client), read by the checks"));
            }
            onAttack(event, data, uuid, entityId);
        }
    }

    /** The shared attack pipeline: bots, lures, hit checks. */
    private static void onAttack(PacketReceiveEvent event, PlayerData data, UUID uuid, int entityId) {
        // A hit on the test bot or on the lure returns at once, so no other check sees it. Both
        // are cancelled, so the server never applies those hits.
        AuraBotCheck.Bot bot = testBot(uuid);   // a hit on a bot: cancel and report
        if (bot != null && bot.entityId() == entityId) {
            event.setCancelled(true);
            data.getAuraBotCheck().onBotAttack(bot);
            bot.onHit(event.getUser(), Clock.millis());
            return;
        }
        // The lure is matched by entity id alone, after the bot test.
        if (entityId == data.getLureCheck().getLureId()) {
            event.setCancelled(true);
            data.getLureCheck().onLureHit();
            return;
        }
        // All the hit checks below run even after an earlier one cancels, so each one sees every
        // ordinary hit.
        data.getMultiActionCheck().onEntityAttack();
        data.getAbortBreakingCheck().onEntityAttack();
        if (data.getCriticalsCheck().onAttackPacket(entityId)) event.setCancelled(true);
        if (data.getAutoCrystalCheck().onAttackPacket(entityId)) event.setCancelled(true);
        if (data.getVehicleOneHitCheck().onAttackPacket(entityId)) event.setCancelled(true);
        data.getTickTape().onInteract(true, entityId);
        data.handlePacketSignal(new PacketSignal(PacketSignal.Type.ATTACK, entityId));
        // Every check has been told of the hit before the blocked test, so a blocked attack is
        // still recorded while the server never sees it.
        data.handleAttack(entityId);
        // blocked attacks never reach the server
        if (data.areAttacksBlocked()) event.setCancelled(true);
    }

    /** Records an input change with the platform's recorder, if it runs. */
    private static void recordInput(PlayerData data, String source) {
        // A no-op when the platform or its recorder is absent; source names the path that changed
        // the input: "via", "input" or "action".
        Platform plugin = Platform.get();
        if (plugin != null && plugin.recorder() != null) plugin.recorder().recordInput(data, source);
    }

    /** The platform's test bot for this player, or null. */
    private static AuraBotCheck.Bot testBot(UUID uuid) {
        // Null when no platform is loaded; callers then compare no bot at all.
        Platform plugin = Platform.get();
        return plugin == null ? null : plugin.testBot(uuid);
    }

    // === protocol 26.x: ATTACK as a standalone packet =====

    private static boolean isAttack(PacketTypeCommon type) {
        // Matched by the packet type's name, so no ATTACK constant is needed in PacketType; PUNCH
        // is matched the same way.
        return type != null && "ATTACK".equals(type.getName());
    }

    // -- reflective reader of the ATTACK wrapper, disabled after its first failure --
    private static volatile Method attackGetEntityId;
    /**
     * Cached wrapper constructor; the getter above is assigned before it, so a non-null
     * constructor means the getter is set too.
     */
    private static volatile Constructor<?> attackWrapper;
    /**
     * Once set this stays true for the life of the process; every later ATTACK from any player
     * returns the sentinel with no retry and no further log.
     */
    private static volatile boolean attackUnreadable;

    /**
     * The attack's target, read through reflection since the PacketEvents on
     * the server may lack the wrapper. The first failure is logged once and
     * disables the reader; Integer.MIN_VALUE means unreadable.
     */
    private static int attackEntityId(PacketReceiveEvent event) {
        // After a failure the reader never tries again.
        if (attackUnreadable) return Integer.MIN_VALUE;
        try {
            // The class and its members are looked up only while the constructor is unset. Because
            // both fields are volatile and the getter is written first, a thread that sees the
            // constructor also sees the getter.
            if (attackWrapper == null) {
                Class<?> wrapper = Class.forName(
                        "com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack");
                attackGetEntityId = wrapper.getMethod("getEntityId");
                attackWrapper = wrapper.getConstructor(PacketReceiveEvent.class);
            }
            // A wrapper is built per packet; the cast unboxes the result, so a non-int return
            // throws a ClassCastException and lands in the handler below.
            return (int) attackGetEntityId.invoke(attackWrapper.newInstance(event));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            // Any failure, including one thrown by the getter itself and wrapped by invoke,
            // disables the reader for every player.
            attackUnreadable = true;
            Platform plugin = Platform.get();
            if (plugin != null) plugin.logger().warning(Lang.t(
                    "Pacchetto ATTACK (client 26.x) illeggibile con questa PacketEvents (serve la 2.14+): "
                            + "i colpi dei client 26.x non si vedono. ",
                    "ATTACK packet (26.x clients) unreadable with this PacketEvents (2.14+ needed): "
                            + "hits of 26.x clients are not seen. ") + error);
            return Integer.MIN_VALUE;
        }
    }

    /** First armor slot (5..8) the click fills, or -1. */
    private static int filledArmorSlot(WrapperPlayClientClickWindow click) {
        // The hashed slots are tried first. A readable, non-empty map decides alone: it returns
        // the first armor slot in the map's iteration order that holds an item, or -1 without
        // looking at the item stacks.
        try {
            Map<Integer, Optional<HashedStack>> hashed = click.getHashedSlots();
            if (hashed != null && !hashed.isEmpty()) {
                for (Map.Entry<Integer, Optional<HashedStack>> e : hashed.entrySet()) {
                    int s = e.getKey();
                    // A present Optional means the slot now holds something; an empty one means
                    // the click cleared it. For example {6: present} gives 6.
                    if (s >= 5 && s <= 8 && e.getValue() != null && e.getValue().isPresent()) return s;
                }
                return -1;
            }
        } catch (Throwable ignored) {
            // no readable hashed slots: fall back to the item stacks
        }
        // The fallback is reached only when the hashed map is null, empty or unreadable.
        try {
            Optional<Map<Integer, ItemStack>> slots = click.getSlots();
            if (slots == null || !slots.isPresent()) return -1;
            for (Map.Entry<Integer, ItemStack> e : slots.get().entrySet()) {
                int s = e.getKey();
                // A null or empty stack does not count as filling the slot; any error while
                // reading gives -1.
                if (s >= 5 && s <= 8 && e.getValue() != null && !e.getValue().isEmpty()) return s;
            }
            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static boolean isPunch(PacketTypeCommon type) {
        // A null type never matches either name test.
        return type != null && "PUNCH".equals(type.getName());
    }

    // -- ViaVersion reflection, resolved once --
    private static volatile boolean viaChecked;
    /**
     * A null here means ViaVersion could not be found; the player-version method may still be set,
     * but it is used only while the API getter is non-null.
     */
    private static volatile Method viaGetApi;
    private static volatile Method viaPlayerVersion;

    /**
     * Asks ViaVersion (reflectively: it is an optional dependency) which
     * client version is behind this player, falling back to the version
     * PacketEvents reports.
     */
    private static void resolveClientVersion(PacketReceiveEvent event, PlayerData data, UUID uuid) {
        // -1 means no protocol found so far.
        int protocol = -1;
        // The classes are looked up at most until viaChecked is set, which happens after the
        // attempt whether it worked or not.
        if (!viaChecked) {
            try {
                Class<?> via = Class.forName("com.viaversion.viaversion.api.Via");
                Class<?> api = Class.forName("com.viaversion.viaversion.api.ViaAPI");
                viaGetApi = via.getMethod("getAPI");
                viaPlayerVersion = api.getMethod("getPlayerVersion", UUID.class);
            } catch (Throwable absent) {
                viaGetApi = null;
            }
            viaChecked = true;
        }
        if (viaGetApi != null) {
            try {
                // getAPI is static, hence the null receiver; a result that is not an Integer
                // leaves the protocol at -1.
                Object value = viaPlayerVersion.invoke(viaGetApi.invoke(null), uuid);
                if (value instanceof Integer) protocol = (Integer) value;
            } catch (Throwable ignored) {
                protocol = -1;
            }
        }
        // A zero or negative answer from ViaVersion falls back to the version PacketEvents
        // reports.
        if (protocol <= 0) {
            try {
                ClientVersion version = event.getUser().getClientVersion();
                if (version != null && version.getProtocolVersion() > 0) {
                    protocol = version.getProtocolVersion();
                }
            } catch (Throwable ignored) {
            }
        }
        if (protocol <= 0) return;   // unknown yet: ask again on a later packet
        // Once set to a positive value the protocol is no longer negative, so this method is not
        // called again for the player and the notice below is logged at most once.
        data.setClientProtocol(protocol);
        if (!data.isModernClient()) {
            Platform plugin = Platform.get();
            if (plugin != null) plugin.logger().info(data.getName()
                    + Lang.t(" entra con un client vecchio (protocollo ", " joins with an old client (protocol ")
                    + protocol + (data.isLegacyCombatClient() ? ", 1.8" : "")
                    + Lang.t("): fine del tick e tasti di ViaVersion ignorati.",
                    "): ViaVersion's tick end and inputs ignored."));
        }
    }

    /**
     * Handles the four flying packets in a fixed order. The ground flag, the bad-packets check and
     * the tick bookkeeping see every packet; duplicates stop after that. A non-finite position
     * stops before the rotation handling. The packet position and rotation are remembered for
     * comparison with the next packet.
     */
    private void handleFlying(PacketReceiveEvent event, PlayerData data) {
        WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
        // whether this flying is the reply to a confirmed teleport
        boolean teleportReply = data.takeTeleportReply();
        // The ground flag is set before the duplicate test, so even an identical resend updates
        // it.
        data.setOnGround(wrapper.isOnGround());
        // The bad-packets check sees every flying packet, duplicates included, with the raw yaw
        // and pitch.
        data.getBadPacketsCheck().onFlying(wrapper.hasRotationChanged(),
                wrapper.getLocation().getYaw(), wrapper.getLocation().getPitch());

        // identical resends carry no new state and must not count as moves
        boolean duplicate = false;
        boolean samePosition = false;
        // Both tests compare against what the player data remembers from the previous packet.
        // samePosition needs a position, and a full duplicate needs a position and a rotation.
        if (wrapper.hasPositionChanged()) {
            Vector3d pos = wrapper.getLocation().getPosition();
            samePosition = data.isSamePacketPosition(pos.getX(), pos.getY(), pos.getZ());
            if (wrapper.hasRotationChanged()) {
                duplicate = data.isDuplicateMove(pos.getX(), pos.getY(), pos.getZ(),
                        wrapper.getLocation().getYaw(), wrapper.getLocation().getPitch());
            }
        }
        // The tick flag is true for a duplicate or for a new rotation at the same position; for
        // example, a position-and-rotation packet at unchanged coordinates with a new yaw gives
        // true here but is not a duplicate, so it continues below.
        data.handleTickPacket(duplicate || (samePosition && wrapper.hasRotationChanged()));
        data.noteFlyingKind(duplicate, samePosition && wrapper.hasRotationChanged());
        if (duplicate) return;

        // a packet repeating the last position is not counted as a move packet
        if (!samePosition) data.countMovePacket(teleportReply);
        data.handlePacketSignal(new PacketSignal(PacketSignal.Type.MOVE, 0));
        // true marks a rotation-only packet; a position-only or bare flying packet gives false.
        data.getTickTape().onMove(!wrapper.hasPositionChanged() && wrapper.hasRotationChanged());
        if (wrapper.hasRotationChanged()) {
            float packetYaw = wrapper.getLocation().getYaw();
            float packetPitch = wrapper.getLocation().getPitch();
            // Only finite angles reach the context; non-finite ones are still remembered and
            // reported as NOT_A_NUMBER further down.
            if (Float.isFinite(packetYaw) && Float.isFinite(packetPitch)) {
                data.getContext().yaw = packetYaw;
                data.getContext().pitch = packetPitch;
                data.getContext().yawKnown = true;
            }
        }

        // Only a new position is handled. A non-finite one raises NOT_A_NUMBER and returns, so it
        // is never remembered, and the rotation of the same packet is skipped.
        if (wrapper.hasPositionChanged() && !samePosition) {
            Vector3d position = wrapper.getLocation().getPosition();
            if (!Double.isFinite(position.getX()) || !Double.isFinite(position.getY())
                    || !Double.isFinite(position.getZ())) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.NOT_A_NUMBER, 0));
                return;
            }
            // Remembered before handleMovement, so the next packet's same-position test compares
            // against this one.
            data.rememberPacketPosition(position.getX(), position.getY(), position.getZ());
            // The horizontal collision flag defaults to false when the wrapper cannot read it.
            boolean collision = false;
            try {
                collision = wrapper.isHorizontalCollision();
            } catch (Throwable ignored) {
            }
            // Note the argument order: y comes first, then x and z.
            data.handleMovement(position.getY(), position.getX(), position.getZ(),
                    wrapper.isOnGround(), collision);
        }

        if (wrapper.hasRotationChanged()) {
            float yaw = wrapper.getLocation().getYaw();
            float pitch = wrapper.getLocation().getPitch();
            // The rotation is remembered even when it is non-finite; only the handling below
            // branches on that.
            data.rememberPacketRotation(yaw, pitch);
            if (Float.isNaN(yaw) || Float.isNaN(pitch) || Float.isInfinite(yaw) || Float.isInfinite(pitch)) {
                data.handlePacketSignal(new PacketSignal(PacketSignal.Type.NOT_A_NUMBER, 0));
            } else {
                data.handleRotation(new Vec2f(yaw, pitch));
            }
        }
    }

    /**
     * Entry point for server packets. Each branch looks up the player and does nothing when there
     * is no data. Work that must follow delivery is queued as an after-send task, with the values
     * it needs copied out first.
     */
    @Override
    public void onPacketSend(PacketSendEvent event) {
        UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
        if (uuid == null) return;

        if (event.getPacketType() == PacketType.Play.Server.ACKNOWLEDGE_BLOCK_CHANGES) {
            // an acknowledged sequence resolves the client's predicted block edits
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                try {
                    // The acknowledged sequence is passed together with the next transaction
                    // sequence, the last sent plus one; an unreadable packet is ignored.
                    int sequence = new WrapperPlayServerAcknowledgeBlockChanges(event).getSequence();
                    data.getExactEngine().clientEdits().serverAck(sequence,
                            data.getTransactions().lastSentSeq() + 1L);
                } catch (Throwable ignored) {
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.PING) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                WrapperPlayServerPing ping = new WrapperPlayServerPing(event);
                // The ping is recorded at encode time and again, by id, once it is on the wire.
                // The id and the tracker are captured so the after-send task needs no further
                // lookup.
                data.getTransactions().onPingSent(ping.getId());
                data.getBacktrackCheck().onPingSent(Clock.nanos());
                int pingId = ping.getId();
                TransactionTracker tracker = data.getTransactions();
                // stamp the moment the ping actually left
                event.getTasksAfterSend().add(
                        () -> tracker.onPingOnWire(pingId, Clock.nanos()));
            }

        } else if (event.getPacketType() == PacketType.Play.Server.EXPLOSION) {
            // explosion knockback is applied once sent, followed by a transaction
            PlayerData data = dataManager.get(uuid);
            if (data == null) return;
            WrapperPlayServerExplosion explosion = new WrapperPlayServerExplosion(event);
            Vector3d knockback = explosion.getKnockback();
            // A knockback that is null or zero on every axis is skipped. Otherwise the handling
            // and a transaction run after the explosion has been sent, the transaction going out
            // right behind it.
            if (knockback != null && (knockback.getX() != 0 || knockback.getY() != 0 || knockback.getZ() != 0)) {
                double ex = knockback.getX(), ey = knockback.getY(), ez = knockback.getZ();
                event.getTasksAfterSend().add(() -> {
                    data.handleServerExplosion(ex, ey, ez);
                    data.getTransactions().send();
                });
            }

        } else if (event.getPacketType() == PacketType.Play.Server.BLOCK_CHANGE) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                Vector3i pos = new WrapperPlayServerBlockChange(event).getBlockPosition();
                // A change the client's own dig or placement expected is consumed and not marked;
                // any other single-block change is marked. Multi-block changes below are always
                // marked.
                if (pos != null && !data.consumeResync(pos.getX(), pos.getY(), pos.getZ())) {
                    data.markBlockChange(pos.getX(), pos.getY(), pos.getZ());
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                WrapperPlayServerMultiBlockChange.EncodedBlock[] blocks =
                        new WrapperPlayServerMultiBlockChange(event).getBlocks();
                if (blocks != null) {
                    for (WrapperPlayServerMultiBlockChange.EncodedBlock b : blocks) {
                        data.markBlockChange(b.getX(), b.getY(), b.getZ());
                    }
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.OPEN_WINDOW) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                int windowId = new WrapperPlayServerOpenWindow(event).getContainerId();
                // The marker transaction goes out only after the window packet, so its pong,
                // matched in the PONG branch, shows when the client has the window open.
                event.getTasksAfterSend().add(() -> {
                    int marker = data.getTransactions().sendMarker();
                    data.getInventoryCheck().onServerOpen(windowId, marker);
                });
            }

        } else if (event.getPacketType() == PacketType.Play.Server.OPEN_HORSE_WINDOW) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                int windowId = new WrapperPlayServerOpenHorseWindow(event).getWindowId();
                // Same as the plain window open, using the horse window's id.
                event.getTasksAfterSend().add(() -> {
                    int marker = data.getTransactions().sendMarker();
                    data.getInventoryCheck().onServerOpen(windowId, marker);
                });
            }

        } else if (event.getPacketType() == PacketType.Play.Server.CLOSE_WINDOW) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                // When the window id cannot be read, the no-argument close is recorded instead.
                try {
                    data.getInventoryCheck().onServerClose(
                            new WrapperPlayServerCloseWindow(event).getWindowId());
                } catch (Throwable unreadable) {
                    data.getInventoryCheck().onServerClose();
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.SPAWN_ENTITY ||
                event.getPacketType() == PacketType.Play.Server.SPAWN_PLAYER ||
                event.getPacketType() == PacketType.Play.Server.ENTITY_RELATIVE_MOVE ||
                event.getPacketType() == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION ||
                event.getPacketType() == PacketType.Play.Server.ENTITY_TELEPORT ||
                event.getPacketType() == PacketType.Play.Server.ENTITY_POSITION_SYNC ||
                event.getPacketType() == PacketType.Play.Server.DESTROY_ENTITIES) {
            // entity tracking straight from the server's packets
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                try {
                    trackEntityPacket(event, event.getPacketType(), data);
                } catch (Throwable ignored) {
                    // an unreadable packet must never break the send
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.RESPAWN
                || event.getPacketType() == PacketType.Play.Server.JOIN_GAME) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                // A respawn or join clears the tracked entities and the entity view, so no entity
                // state from before carries over; only a join resets the seen-entity record.
                data.onRespawnPacket(event.getPacketType() == PacketType.Play.Server.JOIN_GAME);
                data.clearTracked();
                data.getEntityView().clear();
                data.getTickTape().onRespawn();
                data.getAutoCrystalCheck().onRespawn();
                data.getVehicleOneHitCheck().onRespawn();
                if (event.getPacketType() == PacketType.Play.Server.JOIN_GAME)
                    data.getSeenEntities().onJoinGame();
            }

        } else if (event.getPacketType() == PacketType.Play.Server.HELD_ITEM_CHANGE) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                // A slot forced by the server is told to the bad-packets check and the exact
                // engine, and to the tape when the slot can be read.
                data.getBadPacketsCheck().onServerSlot();
                data.getExactEngine().onHeldItemMaybeChanged();
                try {
                    data.getTickTape().onServerSlot(
                            new WrapperPlayServerHeldItemChange(event).getSlot());
                } catch (Throwable unreadable) {
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.PLAYER_ABILITIES) {
            // the server allowed or set flight: note when the player could fly
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                WrapperPlayServerPlayerAbilities abilities = new WrapperPlayServerPlayerAbilities(event);
                // Either allowed or active flight stamps the time the player could fly.
                if (abilities.isFlightAllowed() || abilities.isFlying())
                    data.markCouldFly(Clock.millis());
            }

        } else if (event.getPacketType() == PacketType.Play.Server.CHANGE_GAME_STATE) {
            // game mode 3 is spectator
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                WrapperPlayServerChangeGameState state = new WrapperPlayServerChangeGameState(event);
                if (state.getReason() == WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE
                        && Math.round(state.getValue()) == 3) {
                    data.markSpectator(Clock.millis());
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.VEHICLE_MOVE) {
            // the server corrected the vehicle
            PlayerData data = dataManager.get(uuid);
            // Only the time of the correction is stored, in the movement context.
            if (data != null) data.getContext().vehicleCorrectedAt = Clock.millis();

        } else if (event.getPacketType() == PacketType.Play.Server.PLAYER_ROTATION) {
            // no position data: only the rotation changed
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                // A rotation-only packet is timed as a teleport, and the tape is told of it.
                data.setLastTeleport(Clock.millis());
                data.getTickTape().onServerRotation();
            }

        } else if (event.getPacketType() == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            PlayerData data = dataManager.get(uuid);
            if (data != null) {
                try {
                    WrapperPlayServerPlayerPositionAndLook tp =
                            new WrapperPlayServerPlayerPositionAndLook(event);
                    // Each axis and angle carries its own relative flag, so a teleport can mix
                    // absolute and relative coordinates.
                    data.onTeleportSent(tp.getTeleportId(),
                            tp.getX(), tp.getY(), tp.getZ(),
                            tp.isRelativeFlag(RelativeFlag.X),
                            tp.isRelativeFlag(RelativeFlag.Y),
                            tp.isRelativeFlag(RelativeFlag.Z),
                            tp.getYaw(), tp.getPitch(),
                            tp.isRelativeFlag(RelativeFlag.YAW),
                            tp.isRelativeFlag(RelativeFlag.PITCH));
                } catch (Throwable unreadable) {
                    // unreadable: at least note that a teleport happened
                    data.setLastTeleport(Clock.millis());
                }
            }

        } else if (event.getPacketType() == PacketType.Play.Server.ENTITY_VELOCITY) {
            PlayerData data = dataManager.get(uuid);
            if (data == null) return;
            WrapperPlayServerEntityVelocity wrapper = new WrapperPlayServerEntityVelocity(event);
            // A velocity for the player's vehicle only stamps the push time. Velocities for any
            // other entity that is not the player are ignored.
            if (wrapper.getEntityId() == data.getContext().vehicleId) {
                // the server pushed the player's vehicle
                data.getContext().vehiclePushedAt = Clock.millis();
                return;
            }
            if (wrapper.getEntityId() != data.getEntityId()) return;
            Vector3d velocity = wrapper.getVelocity();
            double vx = velocity.getX(), vy = velocity.getY(), vz = velocity.getZ();
            // Applied only after the packet is sent, and immediately followed by a transaction.
            event.getTasksAfterSend().add(() -> {
                data.handleServerVelocity(vx, vy, vz);
                // a transaction right after the velocity marks when the client received it
                data.getTransactions().send();
            });
        }
    }

    // === entity tracking from the server's packets ===========================

    /** Tracks spawns, moves and removals from the server's own entity packets. */
    private static void trackEntityPacket(PacketSendEvent event, PacketTypeCommon type, PlayerData data) {
        // Spawns are tracked only for players and living entities; other entity types are ignored.
        // Relative moves pass deltas with all three relative flags true, and the position sync
        // passes an absolute position.
        if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            WrapperPlayServerSpawnEntity w = new WrapperPlayServerSpawnEntity(event);
            Vector3d p = w.getPosition();
            // Both arms track the same way; a player entity is handled before the living test.
            if (w.getEntityType() == EntityTypes.PLAYER) {
                // players may arrive as a regular entity spawn
                data.onTrackedSpawn(w.getEntityId(), p.getX(), p.getY(), p.getZ());
            } else if (EntityTrackListener.isLiving(w.getEntityType())) {
                data.onTrackedSpawn(w.getEntityId(), p.getX(), p.getY(), p.getZ());
            }
        } else if (type == PacketType.Play.Server.SPAWN_PLAYER) {
            WrapperPlayServerSpawnPlayer w = new WrapperPlayServerSpawnPlayer(event);
            Vector3d p = w.getPosition();
            data.onTrackedSpawn(w.getEntityId(), p.getX(), p.getY(), p.getZ());
        } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE) {
            WrapperPlayServerEntityRelativeMove w = new WrapperPlayServerEntityRelativeMove(event);
            // The deltas are passed with every axis flagged relative.
            data.onTrackedMove(w.getEntityId(), w.getDeltaX(), w.getDeltaY(), w.getDeltaZ(), true, true, true);
        } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION) {
            WrapperPlayServerEntityRelativeMoveAndRotation w = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
            // Same as the plain relative move; the rotation is not used.
            data.onTrackedMove(w.getEntityId(), w.getDeltaX(), w.getDeltaY(), w.getDeltaZ(), true, true, true);
        } else if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
            WrapperPlayServerEntityTeleport w = new WrapperPlayServerEntityTeleport(event);
            // each axis may be relative, as the packet's flags say
            Vector3d p = w.getPosition();
            boolean rx = false, ry = false, rz = false;
            try {
                RelativeFlag f = w.getRelativeFlags();
                // Flags that are absent or unreadable leave every axis absolute.
                if (f != null) { rx = f.has(RelativeFlag.X); ry = f.has(RelativeFlag.Y); rz = f.has(RelativeFlag.Z); }
            } catch (Throwable ignored) {
            }
            data.onTrackedMove(w.getEntityId(), p.getX(), p.getY(), p.getZ(), rx, ry, rz);
        } else if (type == PacketType.Play.Server.ENTITY_POSITION_SYNC) {
            WrapperPlayServerEntityPositionSync w = new WrapperPlayServerEntityPositionSync(event);
            Vector3d p = w.getValues().getPosition();
            // always an absolute position
            data.onTrackedMove(w.getId(), p.getX(), p.getY(), p.getZ(), false, false, false);
        } else if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            WrapperPlayServerDestroyEntities w = new WrapperPlayServerDestroyEntities(event);
            // Each id in a destroy packet is removed on its own.
            for (int id : w.getEntityIds()) data.onTrackedRemove(id);
        }
    }

}
