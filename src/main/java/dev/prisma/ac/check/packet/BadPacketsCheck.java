package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups the "impossible packet" checks that each detect something a legitimate client does not send:
 * repeated slots or sprint/sneak states, slots or block faces that do not exist, sequences that do not rise,
 * ignored teleport rotations, out-of-order PING replies and similar. Each sub-check can be turned off on its own.
 */
public final class BadPacketsCheck extends Check {

    /**
     * -1 means no known slot, so the first slot change after a join, a reset or a server slot
     * change is never a duplicate.
     */
    private int lastSlot = -1;
    private boolean sprinting;
    private boolean sneaking;
    /**
     * Until a first state has arrived, sprinting and sneaking hold no real value, so no repeat is
     * judged.
     */
    private boolean sprintKnown;
    private boolean sneakKnown;

    public BadPacketsCheck(PlayerData data) {
        super(data, "BadPackets", "badpackets");
    }

    public void resetActionStates() {
        // Forget the last known sprint/sneak/slot state and the last sequence, so the next ones are not
        // taken as repeats.
        sprintKnown = false;
        sneakKnown = false;
        lastSlot = -1;
        lastSequence = -1;
        // Starts the grace window in onSequence. Non-rising sequences that arrive within it are
        // not judged.
        sequenceResetAt = Clock.millis();
    }
    private int lastSequence = -1;
    private long sequenceResetAt;
    private long lastSequenceAt;
    private int sequenceHits;
    // Actions with a sequence on a modern client carry an increasing number: a sequence that does not rise
    // (the same twice in a row, or a lower one) is not the real next action. Bedrock clients are left out.
    public void onSequence(String action, int sequence) {
        if (!isEnabled() || !data.isModernClient() || data.isBedrockClient()) return;
        int previous = lastSequence;
        lastSequence = sequence;
        // A negative previous value means no sequence has been seen since the last reset, so the
        // first one is always accepted. lastSequence has already taken the new value, so a lower
        // one becomes the new baseline. For example, with 5, 3, 4, only the 3 is judged.
        if (previous < 0 || sequence > previous) return; // valid and rising sequence
        long now = Clock.millis();
        // Right after a reset of the action states a non-rising sequence is not judged.
        if (now - sequenceResetAt < graceWindow()) return;
        // A hit counts on top of the last one only if it comes within sequenceWindowMs of it. A
        // longer gap restarts the count at 1. With the defaults, two non-rising sequences within
        // 60 s flag, and the count then goes back to 0.
        if (now - lastSequenceAt < (long) setting("sequenceWindowMs", 60_000)) sequenceHits++;
        else sequenceHits = 1;
        lastSequenceAt = now;
        String detail = action + Lang.t(" con sequenza ", " with sequence ") + sequence + Lang.t(" dopo la ", " after ") + previous;
        int needed = (int) setting("sequenceCount", 2);
        if (sequenceHits >= needed) {
            sequenceHits = 0;
            flag("sequence", detail);
        } else {
            data.debug("&7badpackets " + detail + " (" + sequenceHits + Lang.t(" di ", " of ") + needed + ")");
        }
    }
    // When a teleport with an absolute rotation is sent, remember the rotation it set: the first movement
    // after the confirmation is expected to carry that same rotation. A client that replies with its own
    // rotation instead is ignoring it (NoRotate).
    private final Map<Integer, float[]> teleportRotations = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so the trim below drops the oldest teleport ids first.
     * At most 20 rotations wait for a confirmation.
     */
    private float[] expectedRotation; // pending rotation to check the next movement against
    private long lastRotateAt;
    private int rotateHits;
    public synchronized void onTeleportSent(int id, float yaw, float pitch, boolean absoluteRotation) {
        // Without an absolute, finite rotation with pitch in -90..90, no rotation is expected. An
        // older entry under the same id is dropped as well, so it cannot match this teleport.
        if (!absoluteRotation || !Float.isFinite(yaw) || !Float.isFinite(pitch) || pitch < -90 || pitch > 90) {
            teleportRotations.remove(id);
            return;
        }
        teleportRotations.put(id, new float[] {yaw, pitch});
        while (teleportRotations.size() > 20) teleportRotations.remove(teleportRotations.keySet().iterator().next());
    }

    // Default confirmation path: a movement with the reply is assumed to follow.
    public synchronized void onTeleportConfirm(int id) {
        onTeleportConfirm(id, true);
    }

    public synchronized void onTeleportConfirm(int id, boolean replyFollows) {
        // Each id is judged at most once. An id with no stored rotation yields null, which also
        // clears any expectation still pending.
        expectedRotation = teleportRotations.remove(id);
        if (!replyFollows) expectedRotation = null; // no movement follows with a rotation to judge
    }

    public synchronized void onFlying(boolean hasRotation, float yaw, float pitch) {
        float[] expected = expectedRotation;
        if (expected == null) return;
        // This is cleared before the early returns, so a movement that is not judged does not pass
        // the expectation on to the next one.
        expectedRotation = null; // only the first movement after the confirmation is judged

        if (!isEnabled() || !hasRotation || data.isLegacyCombatClient() || data.isBedrockClient() || Float.isFinite(yaw) == false || !Float.isFinite(pitch)) return;

        // Not judged in a vehicle or shortly after leaving one.
        long now = Clock.millis();
        if (data.isInVehicle() || now - data.getContext().lastVehicleAt < graceWindow()) return;

        // The yaw difference is wrapped into 0..180 so that turns across 0/360 count as small. For
        // example, 359.5 against 0.5 gives (359 + 540) % 360 = 179, minus 180 is -1, which gives
        // 1.
        double yawDiff = Math.abs(((yaw - expected[0]) % 360.0 + 540.0) % 360.0 - 180.0);
        double pitchDiff = Math.abs(pitch - expected[1]);
        if (yawDiff < 0.01 && pitchDiff < 0.01) return; // replied with the rotation it was given

        // This is the same windowed counter as for sequences, with a default window of 10 minutes.
        if (now - lastRotateAt < (long) setting("rotateWindowMs", 600_000)) rotateHits++;
        else rotateHits = 1;
        lastRotateAt = now;

        String detail = Lang.t("rotazione del teletrasporto ignorata (NoRotate): mandata ",
                "teleport rotation ignored (NoRotate): sent ") + round1(yaw) + "/" + round1(pitch)
                + Lang.t(", imposta ", ", set ") + round1(expected[0]) + "/" + round1(expected[1]);
        int needed = (int) setting("rotateCount", 2);
        if (rotateHits >= needed) {
            rotateHits = 0;
            flag("rotate", detail);
        } else {
            data.debug("&7badpackets " + detail + " (" + rotateHits + Lang.t(" di ", " of ") + needed + ")");
        }
    }

    private static String round1(float v) {
        // Rounds to one decimal, for example 12.34 gives 123 / 10.0 = 12.3.
        return String.valueOf(Math.round(v * 10.0) / 10.0);
    }

    // The server set the held slot: the client's next slot change is not a repeat.
    public void onServerSlot() {
        lastSlot = -1;
    }

    // Block interaction with a face that does not exist.
    public void onInvalidFace(int realFace) {
        if (isEnabled()) {
            flag("face", Lang.t("faccia del blocco inesistente=", "nonexistent block face=") + realFace);
        }
    }

    // A horse jump must carry a boost within 0..maxJumpBoost; any other action must carry none.
    public void onEntityAction(boolean horseJump, int jumpBoost) {
        if (!isEnabled()) return;
        if (horseJump) {
            // The bound is inclusive: a boost equal to maxJumpBoost (100 by default) passes.
            if (jumpBoost < 0 || jumpBoost > setting("maxJumpBoost", 100)) {
                flag("jumpBoost", Lang.t("salto a cavallo=", "horse jump=") + jumpBoost);
            }
        } else if (jumpBoost != 0) {
            flag("jumpBoost", "jumpBoost=" + jumpBoost + Lang.t(" in un'azione che non e' un salto a cavallo", " in an action that is not a horse jump"));
        }
    }

    // Item actions carry no block: any position or face other than zero is malformed.
    public void onItemAction(String action, int x, int y, int z, int face) {
        if (!isEnabled() || data.isLegacyCombatClient() || data.isBedrockClient()) return;
        // An item action with position and face all zero is the well-formed case.
        if (x == 0 && y == 0 && z == 0 && face == 0) return;
        flag("digAction", action + Lang.t(" con blocco ", " with block ") + x + "," + y + ","
                + z + Lang.t(" faccia ", " face ") + face);
    }

    // A reply to a PING that arrives after the reply to a newer one. Only repeats within the window flag.
    // Not applied to Bedrock clients.
    private long lastPongOrderAt;
    private int pongOrderHits;

    public void onPongOutOfOrder(long sequenceId, long lastId) {
        if (!isEnabled() || data.isBedrockClient()) return;
        long now = Clock.millis();
        if (now - lastPongOrderAt < (long) setting("pongOrderWindowMs", 30_000)) pongOrderHits++;
        else pongOrderHits = 1;
        lastPongOrderAt = now;
        String detail = Lang.t("risposta al PING ", "reply to PING ") + sequenceId
                + Lang.t(" arrivata dopo quella del ", " arrived after the one for ") + lastId;
        int needed = (int) setting("pongOrderCount", 2);
        if (pongOrderHits >= needed) {
            pongOrderHits = 0;
            flag("pongOrder", detail);
        } else {
            data.debug("&7badpackets " + detail + " (" + pongOrderHits + Lang.t(" di ", " of ") + needed + ")");
        }
    }

    // A reply to a PING that skips earlier, unanswered ones. Only repeats within the window flag.
    private long lastPongSkipAt;
    private int pongSkipHits;

    public void onPongSkipped(long sequenceId, int skipped) {
        if (!isEnabled() || data.isBedrockClient()) return;
        long now = Clock.millis();
        if (now - lastPongSkipAt < (long) setting("pongSkipWindowMs", 60_000)) pongSkipHits++;
        else pongSkipHits = 1;
        lastPongSkipAt = now;
        String detail = Lang.t("risposta al PING ", "reply to PING ") + sequenceId
                + Lang.t(" saltandone ", " skipping ") + skipped + Lang.t(" prima", " earlier ones");
        // Clamped to at least 1, so a count setting of 0 or less still needs one hit.
        int needed = Math.max(1, (int) setting("pongSkipCount", 2));
        if (pongSkipHits >= needed) {
            pongSkipHits = 0;
            flag("pongSkip", detail);
        } else {
            data.debug("&7badpackets " + detail + " (" + pongSkipHits + Lang.t(" di ", " of ") + needed + ")");
        }
    }

    // Hit on an entity the client does not have. Only repeats within the window flag.
    private long lastUnknownAt;
    private int unknownHits;

    public void onAttackUnknown(int targetId) {
        if (!isEnabled()) return;
        long now = Clock.millis();
        if (now - lastUnknownAt < (long) setting("attackUnknownWindowMs", 20_000)) unknownHits++;
        else unknownHits = 1;
        lastUnknownAt = now;
        String detail = Lang.t("colpo all'entita' ", "hit on entity ") + targetId
                + Lang.t(" che il client non ha", " that the client does not have");
        int needed = Math.max(1, (int) setting("attackUnknownCount", 3));
        if (unknownHits >= needed) {
            unknownHits = 0;
            flag("attackUnknown", detail + " (" + needed + Lang.t(" volte)", " times)"));
        } else {
            data.debug("&7badpackets " + detail + " (" + unknownHits + Lang.t(" di ", " of ") + needed + ")");
        }
    }

    // Clients on protocol 768 and above send a tick end signal: movements without any flag once the count
    // reaches tickEndMoves, then again every tickEndRepeatMoves. Bedrock clients are left out.
    public void onMoveWithoutTickEnd(long consecutive) {
        if (!isEnabled() || data.isBedrockClient() || data.getClientProtocol() < 768) return; // 768 = 1.21.2
        // tickEndMoves is floored at 20 and the repeat at the first count. With the defaults,
        // flags come at 200, 2600, 5000 and so on.
        long first = Math.max(20, (long) setting("tickEndMoves", 200));
        long repeat = Math.max(first, (long) setting("tickEndRepeatMoves", 2400));
        if (consecutive == first || (consecutive > first && (consecutive - first) % repeat == 0)) {
            flag("tickEnd", consecutive + Lang.t(" movimenti senza nessuna fine del tick (client 1.21.2+, protocollo ",
                    " movements without any tick end (client 1.21.2+, protocol ") + data.getClientProtocol() + ")");
        }
    }

    public void onMovesAfterLastTickEnd(int moves) {
        if (!isEnabled() || data.isBedrockClient() || data.getClientProtocol() < 768) return;
        // The client sent the tick end before and then stopped sending it.
        long first = Math.max(10, (long) setting("tickEndStopMoves", 40));
        long repeat = Math.max(first, (long) setting("tickEndRepeatMoves", 2400));
        if (moves == first || (moves > first && (moves - first) % repeat == 0)) {
            flag("tickEnd", moves + Lang.t(" movimenti dopo l'ultima fine del tick (smessa di mandare, protocollo ",
                    " movements after the last tick end (stopped sending it, protocol ") + data.getClientProtocol() + ")");
        }
    }

    // Positions outside the world flag at once; oversized moves in one tick flag only when repeated within
    // the window, and not while teleporting, in a vehicle, gliding, riptiding, allowed to fly or pushed.
    public void onPosition(double x, double y, double z, double deltaXZ, double deltaY) {
        if (!isEnabled()) return;
        // Out-of-range coordinates flag on the first packet, with no window and no exemptions.
        if (Math.abs(x) > 3.0e7 || Math.abs(z) > 3.0e7) {
            flag("position", Lang.t("posizione fuori dal mondo", "position outside the world"));
            return;
        }
        if (Math.abs(y) > 2.0e7) {
            flag("position", Lang.t("posizione fuori dal mondo", "position outside the world"));
            return;
        }
        if (data.recentlyTeleported()
                || data.isInVehicle()
                || data.isGliding() || data.isGlidingPacket()
                || data.getContext().riptiding
                || data.canFlyLegitimately()
                || data.recentlyPushed()) return;

        double maxMove = setting("maxMove", 20);
        // The vertical limit is twice the horizontal one: with maxMove 20, up to 40 blocks of
        // deltaY pass.
        if (deltaXZ > maxMove || Math.abs(deltaY) > maxMove * 2) {
            long now = Clock.millis();
            String detail = Lang.t("spostamento di ", "move of ") + Math.round(Math.max(deltaXZ, Math.abs(deltaY)))
                    + Lang.t(" blocchi in un tick", " blocks in one tick");
            if (now - lastBigMoveAt < (long) setting("bigMoveWindowMs", 10_000)) bigMoves++;
            else bigMoves = 1;
            lastBigMoveAt = now;
            if (bigMoves >= (int) setting("bigMoveCount", 2)) {
                bigMoves = 0;
                flag("position", detail);
            } else {
                data.debug("&7badpackets " + detail + " (" + bigMoves + Lang.t(" di ", " of ") + (int) setting("bigMoveCount", 2) + ")");
            }
        }
    }

    private long lastBigMoveAt;
    private int bigMoves;

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (!isEnabled()) return;
        switch (signal.getType()) {
            case SLOT_CHANGE -> {
                // The hotbar has slots 0-8.
                if (signal.getValue() < 0 || signal.getValue() > 8) {
                    flag("slot", Lang.t("slot inesistente=", "nonexistent slot=") + signal.getValue());
                    // An out-of-range slot is not stored, so the next valid slot is compared with
                    // the last valid one.
                    break;
                }
                if (signal.getValue() == lastSlot) {
                    flag("slot", Lang.t("slot duplicato=", "duplicate slot=") + signal.getValue());
                }
                // A duplicate is still stored, so three equal slots in a row flag twice.
                lastSlot = signal.getValue();
            }
            case SPRINT_STATE -> {
                // The same state sent twice in a row is a repeat.
                boolean sprint = signal.getValue() == 1;
                if (sprintKnown && sprint == sprinting) {
                    flag("sprint", Lang.t("sprint ripetuto=", "repeated sprint=") + sprint);
                }
                sprinting = sprint;
                sprintKnown = true;
            }
            case SNEAK_STATE -> {
                boolean sneak = signal.getValue() == 1;
                if (sneakKnown && sneak == sneaking) {
                    flag("sneak", Lang.t("sneak ripetuto=", "repeated sneak=") + sneak);
                }
                sneaking = sneak;
                sneakKnown = true;
            }
            case SPECTATE -> {
                // Spectate is allowed within the grace window after leaving spectator mode.
                if (!data.isSpectator() && !data.wasSpectatorRecently(graceWindow())) {
                    flag("spectate", Lang.t("spectate fuori dalla modalita' spettatore", "spectate outside spectator mode"));
                }
            }
            case ABILITIES_FLIGHT -> {
                if (signal.getValue() == 1
                        && !data.canFlyLegitimately()
                        && !data.couldFlyRecently(graceWindow())) {
                    flag("flight", Lang.t("volo dichiarato senza permesso", "flight declared without permission"));
                }
            }
            case NOT_A_NUMBER -> flag("nan", Lang.t("rotazione o posizione non numerica", "non-numeric rotation or position"));
            case ATTACK -> {
                // The entityId >= 0 test keeps a negative id from ever counting as a self-hit.
                if (signal.getValue() == data.getEntityId() && data.getEntityId() >= 0) {
                    flag("selfHit", Lang.t("attacco a se stesso", "attack on itself"));
                }
            }
            default -> { }
        }
    }

    private long graceWindow() {
        // Example: a ping of 300 ms gives 2 * 300 + 500 = 1100 ms, which is above the default
        // 1000. A negative ping counts as 0, giving 500, so graceMs decides.
        long base = (long) setting("graceMs", 1000);
        // At least graceMs, stretched to twice the transaction ping plus 500 ms.
        return Math.max(base, 2L * Math.max(0, data.getTransactionPing()) + 500L);
    }

    private void flag(String check, String detail) {
        // Each sub-check has its own check<Type> setting: when off it only writes a debug line.
        String key = "check" + Character.toUpperCase(check.charAt(0)) + check.substring(1);
        if (setting(key, 1) < 0.5) {
            data.debug("&7badpackets " + check + Lang.t(" (spento): ", " (off): ") + detail);
            return;
        }
        fail(check + ": " + detail);
    }
}
