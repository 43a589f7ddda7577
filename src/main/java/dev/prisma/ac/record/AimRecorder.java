/*
 * Builds one comma-separated aim sample per tick for a player whose recording is active, and hands
 * it to the recorder service. Packet signals drive it: the first MOVE of a tick fixes the eye
 * position, ATTACK or SWING marks a click, and a tick-end signal writes the sample and clears both
 * per-tick flags. Each row holds the eye position, the last attacked entity's shown box, the
 * rotation, and one nearest-to-crosshair block each for players and mobs. Absent data becomes a
 * fixed run of empty fields, so the column count still matches AIM_HEADER.
 */
package dev.prisma.ac.record;

import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

public final class AimRecorder {

    private final PlayerData data;
    private final ClientEntityView view;
    /**
     * Set by the first MOVE of a tick, so later MOVE signals in the same tick leave the captured
     * eye position alone.
     */
    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private boolean clickThisTick;

    public AimRecorder(PlayerData data, ClientEntityView view) {
        this.data = data;
        this.view = view;
    }

    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY() + eyeHeight();
                    eyeZ = data.getLastZ();
                }
            }
            case ATTACK, SWING -> clickThisTick = true;
            case TICK_END, PACKET_TICK -> {
                try {
                    endTick();
                } finally {
                    moveSeen = false;
                    clickThisTick = false;
                }
            }
            default -> { }
        }
    }

    private double eyeHeight() {
        // A non-positive attribute scale falls back to 1.0; for example, scale 0.5 while sneaking
        // gives 1.27 * 0.5 = 0.635.
        double scale = data.getContext().attrScale > 0 ? data.getContext().attrScale : 1.0;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    private void endTick() {
        // With no MOVE this tick, the eye is taken from the last known position at tick end
        // instead.
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY() + eyeHeight();
            eyeZ = data.getLastZ();
        }
        record(data.getRotation().getX(), data.getRotation().getY());
    }

    private void record(float yaw, float pitch) {
        Platform plugin = Platform.get();
        // Nothing is built unless the platform, its recorder and an active session for this player
        // all exist.
        if (plugin == null || plugin.recorder() == null
                || !plugin.recorder().isRecording(data.getUuid())) {
            return;
        }
        int id = data.getLastAttackedEntityId();
        // Entity boxes are only queried while the view reports isAcking; otherwise the box fields
        // stay empty.
        double[] shown = view.isAcking() ? view.displayCenter(id) : null;
        double[] dims = shown == null ? null : view.boxDims(id);

        StringBuilder sb = new StringBuilder(160);
        sb.append(id).append(',').append(round(eyeX)).append(',').append(round(eyeY))
                .append(',').append(round(eyeZ));
        if (shown != null && dims != null) {
            // Six of the shown values are written, skipping index 3; the eight empty fields below
            // keep the same column count, six coordinates plus width and height.
            for (int i : new int[] {0, 1, 2, 4, 5, 6}) {
                sb.append(',').append(round(shown[i]));
            }
            sb.append(',').append(round(dims[0])).append(',').append(round(dims[1]));
        } else {
            sb.append(",,,,,,,,");
        }
        sb.append(',').append(yaw).append(',').append(pitch);

        long lastHit = data.getLastAttack();
        double[] near = view.isAcking()
                ? view.nearestToCrosshair(eyeX, eyeY, eyeZ, yaw, pitch, RecorderService.NEAR_DISTANCE)
                : null;
        // hitAgo is milliseconds since the last attack, or -1 when none was recorded, which
        // appendNear writes as an empty field.
        appendNear(sb, lastHit > 0 ? Clock.millis() - lastHit : -1,
                view.isAcking(), near,
                near == null ? null : view.displayCenter((int) near[0]),
                near == null ? null : view.boxDims((int) near[0]));

        sb.append(',').append(clickThisTick ? 1 : 0);

        // Ogni mob nel mirino, anche mai attaccato.
        double[] mob = view.isAcking()
                ? view.nearestMobToCrosshair(eyeX, eyeY, eyeZ, yaw, pitch,
                        RecorderService.NEAR_DISTANCE) : null;
        appendNearest(sb, view.isAcking(), mob,
                mob == null ? null : view.displayCenter((int) mob[0]),
                mob == null ? null : view.boxDims((int) mob[0]));
        // The service puts its own tick counter in front of this payload.
        plugin.recorder().recordAim(data.getUuid(), sb.toString());
    }

    // near: entity pointed at, reported even if not the one attacked.
    public static void appendNear(StringBuilder sb, long hitAgo, boolean known,
                                  double[] near, double[] shown, double[] dims) {
        // Always adds the hitAgo field, left empty for negative values, followed by the same block
        // appendNearest writes.
        sb.append(',');
        if (hitAgo >= 0) {
            sb.append(hitAgo);
        }
        appendNearest(sb, known, near, shown, dims);
    }

    public static void appendNearest(StringBuilder sb, boolean known,
                                     double[] near, double[] shown, double[] dims) {
        sb.append(',');
        if (known) {
            // The first field is near[3] as an int, or 0 when nothing was found, and it is left
            // empty when known is false.
            sb.append(near == null ? 0 : (int) near[3]);
        }
        if (near != null && shown != null && dims != null) {
            // near[0] is the entity id, and near[1] and near[2] are written to two decimals; the
            // eleven empty fields below stand for the id, those two values, six coordinates and
            // two dimensions.
            sb.append(',').append((int) near[0])
                    .append(',').append(Math.round(near[1] * 100) / 100.0)
                    .append(',').append(Math.round(near[2] * 100) / 100.0);
            for (int i : new int[] {0, 1, 2, 4, 5, 6}) {
                sb.append(',').append(round(shown[i]));
            }
            sb.append(',').append(round(dims[0])).append(',').append(round(dims[1]));
        } else {
            sb.append(",,,,,,,,,,,");
        }
    }

    private static double round(double v) {
        // Rounds to five decimals; for example, 1.234567 becomes 1.23457.
        return Math.round(v * 100000.0) / 100000.0;
    }
}
