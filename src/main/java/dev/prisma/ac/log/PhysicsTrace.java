/*
 * Builds a text record of one player's movement state and appends it to a per-player log file: a
 * timestamped header with the info text and ping, the exact engine's trail lines, and the
 * collision cells around the feet. write() builds the whole string on the calling thread and
 * passes only the finished text to the platform's async runner. append() handles every write under
 * one shared lock, rotates the file once it passes the size limit, and logs only the first I/O
 * failure.
 */
package dev.prisma.ac.log;

import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.physics.CellInfo;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Traccia di movimento del player: righe del trail dell'engine esatto +
 * blocchi attorno ai piedi, in append su physics/<player>.log nella
 * cartella del plugin (ruotato in .old.log oltre MAX_BYTES).
 */
public final class PhysicsTrace {

    /**
     * Checked before each write, so a file can grow past this by up to one payload before it is
     * rotated.
     */
    private static final long MAX_BYTES = 2_000_000L;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * One lock for all players' files, so a rotation and an append never run at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * Touched only inside LOCK; once it is set, later failures go unreported for the rest of the
     * process.
     */
    private static boolean errorLogged;

    private PhysicsTrace() {
    }

    /**
     * Costruisce la traccia sul thread chiamante e la scrive su thread async.
     * Non fa nulla se il plugin non e' attivo.
     */
    public static void write(PlayerData data, String info) {
        Platform plugin = Platform.get();
        if (plugin == null || !plugin.isRunning()) return;
        String nl = System.lineSeparator();
        StringBuilder buf = new StringBuilder(4096);
        buf.append(LocalDateTime.now().format(STAMP))
                .append(" physics ").append(info)
                .append(" | ping ").append(data.getTransactionPing()).append(" ms").append(nl);
        for (String line : data.getExactEngine().trailLines()) buf.append(line).append(nl);
        buf.append(blocksAround(data)).append(nl);
        File file = new File(new File(plugin.dataFolder(), "physics"), data.getName() + ".log");
        // The async task captures only this string, the file and the plugin, so it never reads
        // PlayerData after write() returns.
        String payload = buf.toString();
        plugin.runAsync(() -> append(plugin, file, payload));
    }

    /** Celle con collisione attorno ai piedi (dx/dz -1..+1, dy -1..+2) con
     *  l'altezza massima dei box; "blocks: -" senza posizione o snapshot. */
    private static String blocksAround(PlayerData data) {
        double[] f = data.getPacketPosition();
        CollisionSnapshot cs = data.getCollisionSnapshot();
        if (f == null || cs == null) return "    blocks: -";
        // Floored block coordinates: feet at y=64.0 give by=64, so dy=-1 checks block 63, the one
        // underfoot; the loops scan 3×4×3 = 36 cells.
        int bx = CollisionSnapshot.floor(f[0]);
        int by = CollisionSnapshot.floor(f[1]);
        int bz = CollisionSnapshot.floor(f[2]);
        StringBuilder sb = new StringBuilder("    blocks (feet x=")
                .append(String.format(Locale.ROOT, "%.3f y=%.3f z=%.3f", f[0], f[1], f[2])).append("):");
        int filled = 0;
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    CellInfo c = cs.get(bx + dx, by + dy, bz + dz);
                    if (c == null || c.boxes == null || c.boxes.length == 0) continue;
                    // Starts at 0, so a box whose top is below 0 still prints as 0. A cell with
                    // one box topping out at 0.5 appends "0,-1,0=<name>^0.500".
                    double h = 0;
                    // box da 6 valori: l'indice 4 e' la y massima
                    for (int i = 0; i < c.boxes.length; i += 6)
                        h = Math.max(h, c.boxes[i + 4]);
                    sb.append(' ').append(dx).append(',').append(dy).append(',').append(dz)
                            .append('=').append(c.name)
                            .append(String.format(Locale.ROOT, "^%.3f", h));
                    filled++;
                }
            }
        }
        // " none" means none of the 36 cells had collision boxes.
        return filled == 0 ? sb.append(" none").toString() : sb.toString();
    }

    private static void append(Platform plugin, File file, String text) {
        synchronized (LOCK) {
            try {
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                // length() is 0 for a file that does not exist yet, so the first write skips
                // rotation.
                if (file.length() > MAX_BYTES) {
                    // Keeps one earlier generation: "Steve.log" becomes "Steve.old.log", and an
                    // older .old.log is deleted first.
                    File rotated = new File(parent, file.getName().replace(".log", ".old.log"));
                    if (rotated.exists() && !rotated.delete()) {
                        throw new IOException("cannot delete " + rotated);
                    }
                    if (!file.renameTo(rotated)) {
                        throw new IOException("cannot rename " + file);
                    }
                }
                try (Writer writer = new OutputStreamWriter(
                        new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
            } catch (IOException error) {
                if (!errorLogged) {
                    errorLogged = true;
                    plugin.logger().log(Level.WARNING,
                            Lang.t("traccia di physics non scritta (una volta sola)",
                                    "physics trace not written (logged only once)"), error);
                }
            }
        }
    }
}
