package dev.prisma.ac.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The persistent staff list, stored in `staff.txt` with one entry per line
 * (`<uuid> <name> <appointedBy> <date>`). Members are appointed by an operator
 * (`/prisma staff`); lines starting with `#` are comments.
 */
public final class StaffRoster {

    /** One appointed staff member. */
    public record Member(UUID uuid, String name, String by, String since) {}

    private final File file;
    private final Logger logger;
    /**
     * Insertion order is kept, so list() and the saved file follow the order of appointment or
     * loading. A put() on an existing key, as in rename(), keeps the entry's position.
     */
    private final Map<UUID, Member> members = new LinkedHashMap<>();

    public StaffRoster(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "staff.txt");
        this.logger = logger;
    }

    /** Reads `staff.txt`; a missing file is an empty roster. */
    public synchronized void load() {
        // The map is cleared first so that a reload drops members no longer in the file. A missing
        // or unreadable file leaves the roster empty.
        members.clear();
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Fields are separated by whitespace, and missing trailing fields become "?". Only
                // a malformed uuid causes a line to be rejected.
                String[] parts = trimmed.split("\\s+");
                try {
                    // A malformed uuid throws IllegalArgumentException, which is caught below.
                    // When a uuid appears twice, the later line replaces the earlier entry.
                    UUID uuid = UUID.fromString(parts[0]);
                    members.put(uuid, new Member(uuid,
                            parts.length > 1 ? parts[1] : "?",
                            parts.length > 2 ? parts[2] : "?",
                            parts.length > 3 ? parts[3] : "?"));
                } catch (IllegalArgumentException badLine) {
                    logger.warning("staff.txt: line ignored: " + trimmed);
                }
            }
        } catch (IOException error) {
            logger.warning("Cannot read staff.txt: " + error.getMessage());
        }
    }

    /**
     * The whole file is rewritten from memory, so comments or ignored lines added by hand are lost
     * on the first change. A write failure is only logged, and the in-memory change remains.
     */
    private void save() {
        List<String> lines = new ArrayList<>();
        lines.add("# PrismaAC staff appointed by an operator (/prisma staff add|remove|list).");
        lines.add("# uuid name appointed-by date");
        for (Member m : members.values()) {
            lines.add(m.uuid() + " " + m.name() + " " + m.by() + " " + m.since());
        }
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException error) {
            logger.warning("Cannot write staff.txt: " + error.getMessage());
        }
    }

    public synchronized boolean contains(UUID uuid) {
        return members.containsKey(uuid);
    }

    /** Appoints a uuid; false when it was already on the roster (nothing changed). */
    public synchronized boolean add(UUID uuid, String name, String by) {
        // Nothing is written when the uuid is already present.
        if (members.containsKey(uuid)) {
            return false;
        }
        // Whitespace in the appointer's name becomes underscores so that it stays one field when
        // the file is read back. The date is written as yyyy-MM-dd.
        members.put(uuid, new Member(uuid, name, by.replaceAll("\\s+", "_"),
                LocalDate.now().toString()));
        save();
        return true;
    }

    /** Removes a member by uuid, else by name; returns the member that was removed, if any. */
    public synchronized Member remove(UUID uuid, String name) {
        // A uuid match wins. The name fallback is case-insensitive and removes only the first
        // match in roster order.
        Member removed = uuid == null ? null : members.remove(uuid);
        if (removed == null && name != null) {
            for (Member m : new ArrayList<>(members.values())) {
                if (m.name().equalsIgnoreCase(name)) {
                    removed = members.remove(m.uuid());
                    break;
                }
            }
        }
        if (removed != null) {
            save();
        }
        return removed;
    }

    public synchronized List<Member> list() {
        // Returns a snapshot, so later roster changes do not appear in it.
        return new ArrayList<>(members.values());
    }

    /** Keeps the recorded name fresh when a member's name changes. */
    public synchronized void rename(UUID uuid, String name) {
        Member m = members.get(uuid);
        // The file is saved only on a real change. The comparison is case-sensitive, so a change
        // of case alone is stored.
        if (m != null && !m.name().equals(name)) {
            members.put(uuid, new Member(uuid, name, m.by(), m.since()));
            save();
        }
    }
}
