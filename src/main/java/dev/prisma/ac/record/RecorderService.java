/*
 * Keeps one in-memory recording session per player UUID and writes each session's lines to a CSV
 * file under a records folder. start opens a session seeded with the rotation header, the record
 * methods queue lines on it, and flushAll or stop drains the queue and appends it to the file.
 * Rotation rows advance the session tick, while aim, movement, placement, input and vehicle rows
 * carry the current tick and a tag. Each tag's header line is queued once, just before its first
 * row. File names use an 8-hex-digit HMAC of the UUID under a persisted random salt instead of the
 * UUID itself.
 */
package dev.prisma.ac.record;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.util.Clock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RecorderService {

    /**
     * Local time to the second, so two starts for the same label and player within one second
     * yield the same file name, and their lines land in one file through append.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Columns of the untagged rotation rows written by record; it is the first line of every file.
     */
    private static final String HEADER =
            "tick,yaw,pitch,deltaYaw,deltaPitch,onGround,inCombat,sensLocked,sensPercent,targetAngle";

    private final File folder;

    /**
     * Key for anonymousId, fixed for the life of the service, so each UUID maps to the same
     * file-name id.
     */
    private final byte[] salt;

    public static final String SALT_FILE = "record-salt.txt";

    /**
     * Keyed by player UUID; a second start for the same UUID replaces the entry.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public static final String AIM_HEADER = "#AIM tick,target,eyeX,eyeY,eyeZ,earlyX,earlyY,earlyZ,lateX,"
            + "lateY,lateZ,width,height,yaw,pitch,hitAgo,players,near,nearAngle,nearDistance,"
            + "nearEarlyX,nearEarlyY,nearEarlyZ,nearLateX,nearLateY,nearLateZ,nearWidth,"
            + "nearHeight,click,mobs,mob,mobAngle,mobDistance,mobEarlyX,mobEarlyY,mobEarlyZ,"
            + "mobLateX,mobLateY,mobLateZ,mobWidth,mobHeight";

    /**
     * Range passed to the nearest-to-crosshair lookups in AimRecorder.
     */
    public static final double NEAR_DISTANCE = 8.0;

    private static final String MOVEMENT_HEADER = "#MOVE tick,deltaX,deltaY,deltaZ,groundTrusted,"
            + "predictable,reason,allowed,actual,offset,claimedGround,groundStart,groundEnd,maxUp,"
            + "verticalOffset,downwardOffset,ticks";

    private static final String PLACE_HEADER =
            "#PLACE tick,clientTick,blockX,blockY,blockZ,face,cursorX,cursorY,cursorZ,inside,"
            + "feetX,feetY,feetZ,yaw,pitch,forward,strafe,jump,sneak,sprint,onGround,sensQuantum";

    private static final String INPUT_HEADER =
            "#INPUT tick,clientTick,source,forward,strafe,jump,sneak,sprint,onGround,feetX,feetY,"
            + "feetZ,offsetX,offsetZ,ticksSincePlace";

    public static final String VEHICLE_HEADER =
            "#VEHICLE tick,clientTick,x,y,z,yaw,pitch,onGround,paddleLeft,paddleRight,forward,"
            + "strafe,type,control,ground,supportedAgo,waterAgo,bounceAgo,mountedAgo,correctedAgo,"
            + "pushedAgo,ping";

    public RecorderService(File pluginFolder) {
        this.folder = new File(pluginFolder, "records");
        // mkdirs is only tried when the folder is missing, and failing to create it aborts
        // construction.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException(Lang.t(
                    "Impossibile creare ",
                    "Unable to create ") + folder.getAbsolutePath());
        }
        this.salt = loadSalt(new File(pluginFolder, SALT_FILE));
    }

    private static byte[] loadSalt(File file) {
        if (file.isFile()) {
            try {
                byte[] read = HexFormat.of().parseHex(
                        Files.readString(file.toPath(), StandardCharsets.UTF_8).trim());
                // A stored salt is used only if it parses as hex and is at least 16 bytes;
                // anything else falls through to a new 32-byte salt.
                if (read.length >= 16) {
                    return read;
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // file corrotto o troncato: ne si genera uno nuovo
            }
        }
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        try {
            // The hex text is saved so the same salt, and so the same anonymous ids, carry over to
            // the next start.
            Files.writeString(file.toPath(), HexFormat.of().formatHex(fresh)
                    + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // salvataggio fallito: il sale resta in memoria e i nomi del giro
            // saranno comunque consistenti fino al prossimo riavvio
        }
        return fresh;
    }

    public String anonymousId(UUID uuid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            // HMAC of the UUID's string form; only the first 4 bytes are kept, so distinct players
            // can share a file-name id.
            byte[] hash = mac.doFinal(uuid.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 4);   // 8 caratteri esadecimali
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Per-player buffer where lines wait in pending until a flush writes them; the header flags
     * make each tagged header appear once per file.
     */
    private static final class Session {
        final File file;
        final Queue<String> pending = new ConcurrentLinkedQueue<>();
        /**
         * Advanced only by rotation rows; every other row copies its current value.
         */
        long tick;
        boolean movementHeaderWritten;
        boolean aimHeaderWritten;
        boolean placeHeaderWritten;
        boolean inputHeaderWritten;
        boolean vehicleHeaderWritten;
        /**
         * MIN_VALUE means no block placement yet, which leaves ticksSincePlace empty in input
         * rows.
         */
        long lastPlaceClientTick = Long.MIN_VALUE;

        Session(File file) {
            this.file = file;
        }
    }

    public File start(PlayerData data, String label) {
        // Strips every character outside letters, digits, underscore and hyphen; for example, "my
        // test!" becomes "mytest".
        String safeLabel = label.replaceAll("[^a-zA-Z0-9_-]", "");
        String fileName = safeLabel + "_" + anonymousId(data.getUuid()) + "_"
                + LocalDateTime.now().format(STAMP) + ".csv";
        File file = new File(folder, fileName);
        Session session = new Session(file);
        // The file itself is created by the first flush, not here.
        session.pending.add(HEADER);
        sessions.put(data.getUuid(), session);
        return file;
    }

    public File stop(UUID uuid) {
        // Removed before flushing, so record calls arriving afterwards find no session and are
        // dropped.
        Session session = sessions.remove(uuid);
        if (session == null) {
            return null;
        }
        flush(session);
        return session.file;
    }

    public boolean isRecording(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public void recordAim(UUID uuid, String payload) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return;
        }
        if (!session.aimHeaderWritten) {
            session.pending.add(AIM_HEADER);
            session.aimHeaderWritten = true;
        }
        session.pending.add("#AIM " + session.tick + "," + payload);
    }

    public void recordMovement(PlayerData data, MovementUpdate update,
                               Prediction prediction) {
        Session session = sessions.get(data.getUuid());
        // Rows are skipped when there is no prediction, and a null reason is written as "-".
        if (session == null || prediction == null) {
            return;
        }
        if (!session.movementHeaderWritten) {
            session.pending.add(MOVEMENT_HEADER);
            session.movementHeaderWritten = true;
        }
        session.pending.add("#MOVE " + session.tick + ","
                + update.getDeltaX() + "," + update.getDeltaY() + "," + update.getDeltaZ() + ","
                + data.isGroundTrusted() + "," + prediction.isPredictable() + ","
                + (prediction.getReason() == null ? "-" : prediction.getReason()) + ","
                + prediction.getAllowed() + "," + prediction.getActual() + ","
                + prediction.getOffset() + "," + update.isOnGround() + ","
                + prediction.isGroundAtStart() + "," + prediction.isGroundAtEnd() + ","
                + prediction.getMaxUp() + "," + prediction.getVerticalOffset() + ","
                + prediction.getDownwardOffset() + "," + prediction.getTicks());
    }

    public void recordPlace(PlayerData data, int face, float cx, float cy, float cz,
                            int bx, int by, int bz, int inside) {
        Session session = sessions.get(data.getUuid());
        if (session == null) {
            return;
        }
        if (!session.placeHeaderWritten) {
            session.pending.add(PLACE_HEADER);
            session.placeHeaderWritten = true;
        }
        MovementContext c = data.getContext();
        double[] feet = data.getPacketPosition();
        // Saved before the row so later input rows can report how many client ticks have passed
        // since this placement.
        session.lastPlaceClientTick = data.getClientTick();
        // A missing packet position leaves the three feet fields empty.
        session.pending.add("#PLACE " + session.tick + "," + data.getClientTick() + ","
                + bx + "," + by + "," + bz + "," + face + ","
                + cx + "," + cy + "," + cz + "," + inside + ","
                + (feet == null ? "" : feet[0]) + "," + (feet == null ? "" : feet[1])
                + "," + (feet == null ? "" : feet[2]) + ","
                + c.yaw + "," + c.pitch + "," + c.inputForward + "," + c.inputSideways
                + "," + c.inputJump + "," + c.packetSneaking + "," + c.packetSprinting
                + "," + data.isOnGround() + "," + data.getSensitivity().getQuantum());
    }

    public void recordInput(PlayerData data, String source) {
        Session session = sessions.get(data.getUuid());
        if (session == null) {
            return;
        }
        if (!session.inputHeaderWritten) {
            session.pending.add(INPUT_HEADER);
            session.inputHeaderWritten = true;
        }
        MovementContext c = data.getContext();
        double[] feet = data.getPacketPosition();
        long clientTick = data.getClientTick();
        // offsetX and offsetZ are the position minus its floor, so 12.3 gives about 0.3 and -0.25
        // gives 0.75; ticksSincePlace is clientTick minus the last placement's client tick.
        session.pending.add("#INPUT " + session.tick + "," + clientTick + "," + source
                + "," + c.inputForward + "," + c.inputSideways + "," + c.inputJump
                + "," + c.packetSneaking + "," + c.inputSprint + "," + data.isOnGround()
                + "," + (feet == null ? "" : feet[0]) + "," + (feet == null ? "" : feet[1])
                + "," + (feet == null ? "" : feet[2])
                + ","
                + (feet == null ? "" : feet[0] - Math.floor(feet[0]))
                + ","
                + (feet == null ? "" : feet[2] - Math.floor(feet[2]))
                + ","
                + (session.lastPlaceClientTick == Long.MIN_VALUE ? ""
                        : (clientTick - session.lastPlaceClientTick)));
    }

    public void recordVehicle(PlayerData data, double x, double y, double z,
                              float yaw, float pitch, boolean onGround) {
        Session session = sessions.get(data.getUuid());
        if (session == null) {
            return;
        }
        if (!session.vehicleHeaderWritten) {
            session.pending.add(VEHICLE_HEADER);
            session.vehicleHeaderWritten = true;
        }
        MovementContext c = data.getContext();
        // One clock read, so all six ago columns are measured from the same instant.
        long now = Clock.millis();
        /* Le colonne stanno sempre (schema costante): quando un segnale e'
         * assente il campo resta vuoto. */
        boolean paddles = c.paddleFresh;
        boolean keys = c.inputKnown;
        session.pending.add("#VEHICLE " + session.tick + "," + data.getClientTick() + ","
                + x + "," + y + "," + z + "," + yaw + "," + pitch + "," + onGround + ","
                + (paddles ? String.valueOf(c.paddleLeft) : "") + ","
                + (paddles ? String.valueOf(c.paddleRight) : "") + ","
                + (keys ? String.valueOf(c.inputForward) : "") + ","
                + (keys ? String.valueOf(c.inputSideways) : "") + ","
                + c.vehicleTypeName + "," + c.vehicleControl + "," + c.vehicleGround
                + "," + ago(now, c.vehicleSupportedAt) + "," + ago(now, c.vehicleWaterAt)
                + "," + ago(now, c.vehicleBounceAt) + "," + ago(now, c.vehicleMountedAt)
                + "," + ago(now, c.vehicleCorrectedAt) + "," + ago(now, c.vehiclePushedAt)
                + "," + data.getTransactionPing());
    }

    private static String ago(long now, long at) {
        // An at of 0 marks an event that never happened and gives an empty field; otherwise it is
        // the elapsed milliseconds, so now 5000 and at 4200 give 800.
        return at == 0 ? "" : String.valueOf(now - at);
    }

    public void record(PlayerData data, RotationUpdate update) {
        Session session = sessions.get(data.getUuid());
        if (session == null) {
            return;
        }
        // Post-increment: this row shows the old tick, and rows recorded afterwards carry the new
        // value. The (int) cast drops the fraction of the sensitivity percent, so 99.9 becomes 99.
        session.pending.add(session.tick++
                + "," + update.getTo().getX()
                + "," + update.getTo().getY()
                + "," + update.getDeltaYaw()
                + "," + update.getDeltaPitch()
                + "," + data.isOnGround()
                + "," + data.isInCombat(3000L)
                + "," + data.getSensitivity().isLocked()
                + "," + (int) data.getSensitivity().getPercent()
                + "," + data.angleToTarget(update.getTo().getX(), update.getTo().getY()));
    }

    public void flushAll() {
        for (Session session : sessions.values()) {
            flush(session);
        }
    }

    private void flush(Session session) {
        // Locking on the session keeps a stop and a concurrent flushAll from draining the same
        // queue and writing interleaved chunks.
        synchronized (session) {
            flushLocked(session);
        }
    }

    private void flushLocked(Session session) {
        if (session.pending.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        String line;
        // Drains until poll returns null, so lines added while the loop runs can still go into
        // this write.
        while ((line = session.pending.poll()) != null) {
            builder.append(line).append(System.lineSeparator());
        }
        try {
            // CREATE with APPEND makes the first flush create the file and later flushes add to
            // its end.
            Files.write(session.file.toPath(),
                    builder.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write surfaces as an IllegalStateException naming the file.
            throw new IllegalStateException(Lang.t(
                    "Scrittura fallita su ",
                    "Write failed on ") + session.file.getName(), e);
        }
    }

    public void stopAll() {
        // Iterating a ConcurrentHashMap key view while stop removes entries is allowed, and each
        // session is flushed as it is removed.
        for (UUID uuid : sessions.keySet()) {
            stop(uuid);
        }
    }
}
